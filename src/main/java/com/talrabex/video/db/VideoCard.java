package com.talrabex.video.db;

import com.fleetradar.ann_util.Table;

import java.util.Date;

/**
 * Карточка периода видео предоставленного видео.
 */
@Table("video_card")
public class VideoCard {
	public int providingVideoId;
	public Date dateBegin;
	public Date dateEnd;

	/**
	 * Период карточки покрывает период файла; без конца файла проверяется только начало.
	 */
	public boolean contain(Date begin, Date end) {
		if (begin == null || dateBegin == null || dateEnd == null) return false;
		if (end == null) end = begin;
		return !begin.before(dateBegin) && !end.after(dateEnd);
	}
}
