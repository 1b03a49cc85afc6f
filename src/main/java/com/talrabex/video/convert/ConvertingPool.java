/*
 * Runs demux jobs on a shared fixed-size thread pool and records each outcome in the archive
 * operation row identified by vaoId. init must be called before convert, since it creates both the
 * executor and the helper used for the row update. A DecoderThread calls demux and then updates
 * only the status and msg columns: CONVERT when at least one channel file came out, COMPLETE when
 * none did or when demux threw.
 */
package com.talrabex.video.convert;

import com.fleetradar.ann_util.AnnClassHolder;
import com.fleetradar.ann_util.AnnotatedHelper;
import com.fleetradar.db_utils.MConnectionMgr;
import com.fleetradar.utils.DateUtils;
import com.talrabex.video.db.VA_OperationStatus;
import com.talrabex.video.db.VideoArchiveOperation;
import com.talrabex.video.queue.TapeRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sql.DataSource;

public class ConvertingPool {
	public static ExecutorService es = null;
	public static AnnotatedHelper<VideoArchiveOperation> annVAO = null;
	
	/**
	 * numThread bounds how many demux jobs run at once; later jobs wait in the executor's queue.
	 */
	public static void init(int numThread) {
		es = Executors.newFixedThreadPool(numThread);
		annVAO = AnnClassHolder.getAnnClass(VideoArchiveOperation.class);
	}
	
	public static void convert(IVideoFormat decoder, File file, int vaoId,int userId) {
		DecoderThread thread = new DecoderThread(decoder, file, vaoId,userId);
		es.execute(thread);
	}

	
	/**
	 * Holds one queued job; userId is passed through to the record update.
	 */
	public static class DecoderThread implements Runnable{
		IVideoFormat decoder; 
		File file; 
		int vaoId;
		int userId;

		public DecoderThread(IVideoFormat decoder, File file, int vaoId,int userId) {
			this.decoder = decoder; this.file = file; this.vaoId = vaoId;this.userId=userId;
		}

		@Override
		public void run() {
			try {
				DataSource ds = MConnectionMgr.getDataSourceMain();
				long start = System.currentTimeMillis();
				try {
					TapeRunner.println(" decode "+Thread.currentThread().getName()+" < "+decoder.getClass().getSimpleName()+" file: "+file);
					List<VideoCamMP4File> list = decoder.demux(file);
					
					VideoArchiveOperation vao = new VideoArchiveOperation();
					vao.id = vaoId;
					if (list.size() > 0) {
						vao.status = VA_OperationStatus.CONVERT;
						vao.msg = "Успешно";
					}else{
						vao.status = VA_OperationStatus.COMPLETE;
						vao.msg = "Нет каналов для просмотра!";
					}
					// Only the status and msg columns are written; other fields of the new record
					// are not sent.
					annVAO.updateRecord(ds, vao,userId, new String[]{"status","msg"});
				} catch (Exception e) {
					VideoArchiveOperation vao = new VideoArchiveOperation();
					vao.id = vaoId;
					vao.status = VA_OperationStatus.COMPLETE;
					// The failure message names the decoder and carries the exception message.
					vao.msg = "Ошибка при декодировании файла. Декодер:"+decoder.getClass().getSimpleName()+"Error:"+e.getMessage();
					TapeRunner.println(" decode error"+Thread.currentThread().getName()+" < "+decoder.getClass().getSimpleName()+" Exception:"+e.getMessage());
					annVAO.updateRecord(ds, vao,userId, new String[]{"status","msg"});
				}
				// Elapsed time is logged after both the success and the handled failure path.
				TapeRunner.println(" decodeed "+Thread.currentThread().getName()+" < "+decoder.getClass().getSimpleName()+" file: "+file+" time:"+DateUtils.getDurationStr(System.currentTimeMillis() - start));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
