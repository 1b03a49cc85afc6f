/*
 * Extends an archive operation with the providing video id, path and size of its file and the name
 * of its storage; each @Deep names the table, column and key field the value is read from.
 */
package com.talrabex.video;

import com.fleetradar.ann_util.Deep;
import com.talrabex.video.db.VideoArchiveOperation;

/**
 * Операция с полями файла и носителя, читаемыми из связанных таблиц; в таблицу операций они не пишутся.
 */
public class VideoArchiveOperationExt extends VideoArchiveOperation {
	@Deep(table = "video_file", column = "providing_video_id", key = "videoFileId")
	public int providingVideoId;
	@Deep(table = "video_file", column = "video", key = "videoFileId")
	public String videoFile;
	@Deep(table = "video_storage", column = "storage", key = "selectedStorageId")
	public String storage;
	@Deep(table = "video_file", column = "size_file", key = "videoFileId")
	public long sizeFile;

	public VideoArchiveOperationExt() {
	}

	/**
	 * Base fields come through super; the four joined fields are copied only when the source is
	 * itself an Ext, otherwise they keep their defaults of 0 or null.
	 */
	public VideoArchiveOperationExt(VideoArchiveOperation vao) {
		super(vao);
		if (vao instanceof VideoArchiveOperationExt) {
			VideoArchiveOperationExt ext = (VideoArchiveOperationExt) vao;
			providingVideoId = ext.providingVideoId;
			videoFile = ext.videoFile;
			storage = ext.storage;
			sizeFile = ext.sizeFile;
		}
	}
}
