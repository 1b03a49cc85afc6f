package com.talrabex.video.db;

import com.fleetradar.ann_util.Table;

import java.util.Date;

/**
 * Носитель (лента, том LTFS или каталог на диске).
 */
@Table("video_storage")
public class VideoStorage {
	public int id;
	public String storage;
	public long freeSpace;
	public long usedSpace;
	public long totalSpace;
	public Date lastWrite;
	public Date lastAccess;
	public boolean isLock;
	public boolean isCartridgeArchive;

	/**
	 * Носитель заблокирован или изъят.
	 */
	public boolean isBlocked() {
		return isLock || isCartridgeArchive;
	}
}
