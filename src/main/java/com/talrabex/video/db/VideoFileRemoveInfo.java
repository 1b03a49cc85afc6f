/*
 * A record of a video file removed from its storage, stored as a video_file_remove_info row.
 */
package com.talrabex.video.db;

import com.fleetradar.ann_util.Table;

import java.util.Date;

/**
 * Сведения об удаленном с носителя видеофайле.
 */
@Table("video_file_remove_info")
public class VideoFileRemoveInfo {
	public int id;
	public int videoFileId;
	public int providingVideoId;
	public String regNum;
	public int storageId;
	public String video;
	public long sizeFile;
	public int userId;
	public Date removeDate;

	public VideoFileRemoveInfo() {
	}

	/**
	 * Copies the file's storage, path and size and the video's registration number, and sets
	 * removeDate to the current time; id is not set and stays 0.
	 */
	public VideoFileRemoveInfo(VideoFile vFile, ProvidingVideo pv, int userId) {
		videoFileId = vFile.id;
		providingVideoId = pv.id;
		regNum = pv.regNum;
		storageId = vFile.storageId;
		video = vFile.video;
		sizeFile = vFile.sizeFile;
		this.userId = userId;
		removeDate = new Date();
	}
}
