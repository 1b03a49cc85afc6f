package com.talrabex.video.db;

import com.fleetradar.ann_util.Table;

import java.util.Date;

/**
 * Операция архива: запись файла на носитель, чтение для просмотра, удаление.
 */
@Table("video_archive_operation")
public class VideoArchiveOperation {
	public int id;
	public int videoFileId;
	public VA_OperationType type;
	public VA_OperationStatus status;
	public int userId;
	public String fullPath;
	public Date operDate;
	public int selectedStorageId;
	public String msg;

	public VideoArchiveOperation() {
	}

	/** A copy of the operation's own fields. */
	protected VideoArchiveOperation(VideoArchiveOperation vao) {
		id = vao.id;
		videoFileId = vao.videoFileId;
		type = vao.type;
		status = vao.status;
		userId = vao.userId;
		fullPath = vao.fullPath;
		operDate = vao.operDate;
		selectedStorageId = vao.selectedStorageId;
		msg = vao.msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
