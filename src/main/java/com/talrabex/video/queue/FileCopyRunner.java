/*
 * Copies one archived video file over the network into a local buffer file, then picks a storage
 * medium for it and hands the operation on. run() records progress on the VideoArchiveOperationExt
 * through the database helper: DOWNLOAD_PROCESS before copying, then ERROR (missing source, no
 * storage with room, or any exception) or PROCESS followed by VideoStorageHolder.restoreTask. The
 * operation object, buffer file and user id come from the constructor, and the operation object is
 * changed in place, so the caller's instance ends with the final status.
 */
package com.talrabex.video.queue;

import com.fleetradar.ann_util.AnnClassHolder;
import com.fleetradar.ann_util.AnnotatedHelper;
import com.fleetradar.db_utils.MConnectionMgr;
import com.fleetradar.db_utils.SqlParamBuilder;
import com.talrabex.video.VideoArchiveOperationExt;
import com.talrabex.video.VideoStorageHolder;
import com.talrabex.video.db.VA_OperationStatus;
import com.talrabex.video.db.VideoArchiveOperation;
import com.talrabex.video.db.VideoFile;
import com.talrabex.video.db.VideoStorage;

import java.io.File;
import java.util.Date;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Копирование файла по сети в буфер и выбор носителя для хранения.
 */
public class FileCopyRunner implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(FileCopyRunner.class);
	public VideoArchiveOperationExt vaoExt;
	public int userId;
	public File limboFile;

	public FileCopyRunner(VideoArchiveOperationExt vaoExt, File limboFile, int userId) {
		super();
		this.vaoExt = vaoExt;
		this.userId = userId;
		this.limboFile = limboFile;
	}

	public void run() {
		try {
			DataSource ds = MConnectionMgr.getDataSourceMain();
			AnnotatedHelper<VideoStorage> ahVS = AnnClassHolder.getAnnClass(VideoStorage.class);
			AnnotatedHelper<VideoFile> ahFile = AnnClassHolder.getAnnClass(VideoFile.class);
			AnnotatedHelper<VideoArchiveOperation> ahVAO = AnnClassHolder.getAnnClass(VideoArchiveOperation.class);
			VideoFile vFile = null;
			Date now = new Date();
			try {
				vaoExt.status = VA_OperationStatus.DOWNLOAD_PROCESS;
				vaoExt.operDate = now;
				vaoExt.userId = userId;
				vaoExt.setMsg("Запущена загрузка в буфер");
				// Persisted before the copy starts so the operation shows as in progress while the
				// copy runs.
				ahVAO.save(ds, vaoExt, userId);
				vFile = ahFile.selectRecord(ds, new SqlParamBuilder("id", vaoExt.videoFileId));
				File fileDisk = new File(vaoExt.fullPath);
				if (fileDisk.exists()) {
					FileUtils.forceMkdirParent(limboFile);
					TapeRunner.println(Thread.currentThread().getName() + " > copy by net " + fileDisk + " to disk "
							+ limboFile);
					long startTime = System.currentTimeMillis();
					FileUtils.copyFile(fileDisk, limboFile);
					// The artificial delay falls inside the measured interval, so the reported
					// speed drops accordingly.
					if (TapeWorkRunner.DEMO_SLOW) {
						// для демо сделаем искусственную задержку
						try {
							Thread.sleep(RandomUtils.nextInt(30000, 35000));
						} catch (InterruptedException ie) {
						}
					}

					long operTime = System.currentTimeMillis() - startTime;
					// Clamped to 1 ms so a very fast copy cannot divide by zero below.
					if (operTime == 0)
						operTime = 1;
					// Bytes per second: 10,000,000 bytes copied in 2,000 ms gives 10,000,000 *
					// 1000 / 2000 = 5,000,000 B/s; the seconds in textSpeed use integer division,
					// so 2,500 ms prints as 2.
					long speed = limboFile.length() * 1000 / operTime;
					String textSpeed = FileUtils.byteCountToDisplaySize(speed)+"/s ("+(operTime/1000)+"c.)";
					TapeRunner.println("%%%" + Thread.currentThread().getName() + " < copy by net " + fileDisk
							+" speed="+textSpeed);
					long sizeVideo = limboFile.length();
					// выбираем носитли на новое хранение
					VideoStorage vStorage = ahVS.selectRecord(ds,
							new SqlParamBuilder("id", vaoExt.selectedStorageId));

					// The storage chosen in advance is kept only if it exists, is not blocked and
					// has free space of at least the buffered size; otherwise VideoStorageHolder
					// searches for a storage that fits sizeVideo.
					if (vStorage == null || vStorage.isBlocked() || 
							vStorage.freeSpace < sizeVideo) {
						// не устраивает носитель
						vStorage = VideoStorageHolder.findVideoStorage(sizeVideo);
					}
					if (vStorage == null) {
						vaoExt.status = VA_OperationStatus.ERROR;
						vaoExt.setMsg("Нет свободного ресурса с требуемым объемом: " + sizeVideo);
						// Only the status and msg columns are written before returning.
						ahVAO.updateRecord(ds, vaoExt, userId,"status","msg");
						return;
					}
					vaoExt.status = VA_OperationStatus.PROCESS;
					vaoExt.setMsg("Загрузка завершена. Скорость: "+textSpeed);
					vaoExt.selectedStorageId = vStorage.id;
					vaoExt.storage = vStorage.storage;
					vaoExt.videoFile = vFile.video;

					// Only status, msg and selectedStorageId are written; storage and videoFile
					// are set on the object for restoreTask, which receives it next.
					ahVAO.updateRecord(ds, vaoExt, userId,"status","msg","selectedStorageId");
					VideoStorageHolder.restoreTask(vaoExt);

				} else {
					String msg = "Отсутствует исходный файл: " + fileDisk.getAbsolutePath();
					vaoExt.status = VA_OperationStatus.ERROR;
					vaoExt.operDate = now;
					vaoExt.userId = userId;
					vaoExt.setMsg(msg);
					// Here the full record is saved, including the operation date and user set
					// just above.
					ahVAO.save(ds, vaoExt, userId);
				}

			} catch (Exception e) {
				// A failure inside, including a failed database call, marks the operation as ERROR
				// with the exception text and rewrites the whole operation record.
				vaoExt.status = VA_OperationStatus.ERROR;
				vaoExt.setMsg(e.getMessage());
				ahVAO.updateRecord(ds, vaoExt, userId);
				ahFile.updateRecord(ds, vFile, userId,"video");
				log.error("Ошибка при копировании файла по сети:{}",vaoExt.fullPath, e);
			}
		} catch (Exception e) {
			// Reached when getting the data source or helpers fails, or when the error-recording
			// writes above themselves throw.
			log.error("FileCopyRunner error", e);
		}
	}
}
