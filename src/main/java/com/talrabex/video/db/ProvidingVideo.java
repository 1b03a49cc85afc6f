/*
 * A row of providing_video: a set of video for one registration number, with its loading date and
 * user.
 */
package com.talrabex.video.db;

import com.fleetradar.ann_util.Table;

/**
 * Предоставленное видео (по регистрационному номеру).
 */
@Table("providing_video")
public class ProvidingVideo {
	public int id;
	public String regNum;
	public String loadingDate;
	public int userId;
}
