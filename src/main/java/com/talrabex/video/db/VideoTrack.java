package com.talrabex.video.db;

import com.fleetradar.ann_util.Table;

import java.util.Date;

/**
 * Точка трека предоставленного видео (база навигации).
 */
@Table("video_track")
public class VideoTrack {
	public int id;
	public int providingVideoId;
	public double lon;
	public double lat;
	public Date teleTime;
}
