package com.talrabex.video.db;

import com.fleetradar.ann_util.Table;

/**
 * Журнал завершенных операций: копия операции на момент записи.
 */
@Table("video_archive_log")
public class VideoArchiveLog extends VideoArchiveOperation {

	public VideoArchiveLog() {
	}

	public VideoArchiveLog(VideoArchiveOperation vao) {
		super(vao);
	}
}
