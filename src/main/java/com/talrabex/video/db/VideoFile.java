package com.talrabex.video.db;

import com.fleetradar.ann_util.Table;

import java.util.Date;

/**
 * Видеофайл предоставленного видео; video - исходный путь, после записи путь относительно носителя.
 */
@Table("video_file")
public class VideoFile {
	public int id;
	public int providingVideoId;
	public int storageId;
	public String video;
	public long sizeFile;
	public Date dateBegin;
	public Date dateEnd;
	public Date dateWrite;
	public Date lastRead;
}
