/*
 * Runs one worker loop per runner name that copies video files between disk and tape storage and
 * records each step in the database. Each pass pulls newly assigned tasks from TapeRunner.taskList
 * into the local deque, polls one task and runs it as a write (disk to tape) or a read (tape to
 * disk). Operation, file, storage and log records are updated through AnnotatedHelper instances. A
 * write whose storage is blocked or full is moved to another storage by rescheduleOperation. A
 * runner idle for ten minutes stops, and the last runner to stop empties the limbo directory,
 * guarded by a flag shared by all runners.
 */
package com.talrabex.video.queue;

import com.fleetradar.Global;
import com.fleetradar.ann_util.AnnClassHolder;
import com.fleetradar.ann_util.AnnotatedHelper;
import com.fleetradar.db_utils.MConnectionMgr;
import com.fleetradar.db_utils.SqlParamBuilder;
import com.fleetradar.event.exceptions.ThrowableMessage;
import com.fleetradar.settings.SystemConfig;
import com.talrabex.video.VideoArchiveOperationExt;
import com.talrabex.video.VideoStorageHolder;
import com.talrabex.video.convert.ConvertUtils;
import com.talrabex.video.convert.ConvertingPool;
import com.talrabex.video.convert.IVideoFormat;
import com.talrabex.video.db.ProvidingVideo;
import com.talrabex.video.db.VA_OperationStatus;
import com.talrabex.video.db.VideoArchiveLog;
import com.talrabex.video.db.VideoArchiveOperation;
import com.talrabex.video.db.VideoFile;
import com.talrabex.video.db.VideoStorage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TapeWorkRunner implements Runnable {

  private static final Logger log = LoggerFactory.getLogger(TapeWorkRunner.class);

  /**
   * When set, adds a random sleep after each copy: 30 to 35 s for writes and 30 to 65 s for reads,
   * since nextInt excludes its upper bound.
   */
  public static boolean DEMO_SLOW = false;

  /**
   * run only pulls new tasks in WAIT or WORK. An empty local queue turns SHUTDOWN into STOP and
   * WORK into WAIT.
   */
  public enum WORK_MODE {
    WAIT, WORK, STOP, ERROR, SHUTDOWN
  }

  /**
   * Static, so every runner shares it; compareAndSet lets only one runner clean the limbo
   * directory at a time.
   */
  private static AtomicBoolean deletingLimbo = new AtomicBoolean(false);

  /**
   * Bounded at 100000 entries; addAll throws IllegalStateException once the deque is full, which
   * reaches the outer catch in run and stops the runner.
   */
  public LinkedBlockingDeque<TapeTask> list = new LinkedBlockingDeque<TapeTask>(100000);

  public String runner;

  public WORK_MODE work_mode = WORK_MODE.WAIT;

  public TapeWorkRunner(String runner) {
    this.runner = runner;
  }

  /**
   * Volatile because other runners read it when deciding whether all of them have stopped.
   */
  public volatile boolean isRunning = true;

  /**
   * Passed to takeList on every pass and set only when a copy actually starts, so a skipped write
   * leaves it unchanged.
   */
  public String lastTapeId = null;
  public TapeTask curTask = null;

  public TapeWorkRunner(List<TapeTask> list, String runner) {
    addTask(list);
    this.runner = runner;
  }

  public void addTask(List<TapeTask> list) {
    this.list.addAll(list);
  }

  /**
   * Scans the deque linearly; synchronization is on this runner, while run polls the deque without
   * taking that lock.
   */
  public synchronized boolean existTaskId(int taskId) {
    for (TapeTask task : list) {
      if (task.taskId == taskId) {
        return true;
      }
    }
    return false;
  }

  public synchronized TapeTask getTaskId(int taskId) {
    for (TapeTask task : list) {
      if (task.taskId == taskId) {
        return task;
      }
    }
    return null;
  }

  public synchronized boolean removeTask(TapeTask task) {
    return list.remove(task);
  }

  /**
   * Always returns true; only the field changes.
   */
  public boolean setMode(WORK_MODE newMode) {
    this.work_mode = newMode;
    return true;
  }

  @Override
  public void run() {
    isRunning = true;
    AnnotatedHelper<VideoArchiveOperation> annVAO = AnnClassHolder.getAnnClass(VideoArchiveOperation.class);
    AnnotatedHelper<VideoArchiveLog> annVALog = AnnClassHolder.getAnnClass(VideoArchiveLog.class);
    AnnotatedHelper<VideoFile> ahVFile = AnnClassHolder.getAnnClass(VideoFile.class);
    AnnotatedHelper<VideoStorage> annVStorage = AnnClassHolder.getAnnClass(VideoStorage.class);
    AnnClassHolder.getAnnClass(ProvidingVideo.class);
    TapeTask task;
    setMode(WORK_MODE.WAIT);
    // Starts the idle clock at thread start, so a runner that never gets a task stops ten minutes
    // later.
    long lastWork = System.currentTimeMillis();
    try {
      do {

        if (work_mode == WORK_MODE.WAIT || work_mode == WORK_MODE.WORK) {
          // Also passes whether local work is still queued; the log line below is printed only
          // when it is.
          List<TapeTask> listDrv = TapeRunner.taskList.takeList(runner, lastTapeId, list.size() > 0);
          String listTask = listDrv.stream().map(i -> String.valueOf(i.taskId)).collect(Collectors.joining(", "));
          if (list.size() > 0) {
            TapeRunner.println("_" + runner + " list=" + list.size() + " listDrv=" + listDrv.size() + " listDrv.task[" + listTask + "]");
          }
          addTask(listDrv);
        }

        if (list.size() == 0) {
          if (work_mode == WORK_MODE.SHUTDOWN) {
            work_mode = WORK_MODE.STOP;
          }
          if (work_mode == WORK_MODE.WORK) {
            work_mode = WORK_MODE.WAIT;
          }
        }

        // poll does not block and returns null on an empty deque, which sends the loop to the idle
        // branch.
        task = list.poll();
        // In SHUTDOWN mode the polled task is dropped without being run, so the queue drains and
        // the runner reaches its timeout.
        if (task == null || (work_mode == WORK_MODE.SHUTDOWN)) {
          // A runner with nothing to do exits after 600000 ms (10 minutes) measured from lastWork,
          // the end of its last task.
          if ((System.currentTimeMillis() - lastWork) > 600000L) {
            TapeRunner.println("Stopped " + runner + " by timeout...");
            isRunning = false;

            //delete limbo dir
            boolean allShutdown = TapeRunner.drvList.stream().noneMatch(tapeWorkRunner -> tapeWorkRunner.isRunning);
            if (allShutdown && deletingLimbo.compareAndSet(false, true)) {
              TapeRunner.println("Stopped all worker. Cleanup limbo dir.");
              try {
                FileUtils.cleanDirectory(VideoStorageHolder.vsLimbo);
              } finally {
                // Resetting in finally lets a later shutdown clean the directory again, even if
                // this cleanup threw.
                deletingLimbo.set(false);
              }
            }
            return;
          }
          try {
            // Waits 300 to 499 ms between empty polls, which spreads out how often runners query
            // the shared task list.
            Thread.sleep(RandomUtils.nextInt(300, 500));
          } catch (InterruptedException e) {
          }
          continue;
        }

        DataSource ds = MConnectionMgr.getDataSourceMain();
        Date now = new Date();
        task.state = TapeTaskState.WORK;
        VideoArchiveOperation vao = task.vArchiveOperation;
        // Any command with the write prefix copies the file; only "write" and "writeB" get the
        // follow-up status handling below.
        if (task.command.startsWith("write")) {
          VideoFile vFile =
              ahVFile.selectRecord(ds, new SqlParamBuilder("id", vao.videoFileId));
          VideoStorage videoStorage =
              annVStorage.selectRecord(ds, new SqlParamBuilder("id", vao.selectedStorageId));
          // A missing or blocked storage moves the operation elsewhere; continue skips the
          // mapLabel2Drv cleanup and the lastWork reset below.
          if (videoStorage == null || videoStorage.isBlocked()) {
            rescheduleOperation(vao, task, vFile.sizeFile, task.userID);
            continue;
          }

          // В состоянии работа
          if (task.command.startsWith("write") && vao.status == VA_OperationStatus.NEW) {
            vao.status = VA_OperationStatus.PROCESS;
            annVAO.updateRecord(ds, vao, task.userID, new String[] { "status" });
          }

          boolean isNewTapeFile = true;
          // An existing tape file with the expected size counts as already written and is not
          // copied again; a size mismatch is deleted so the copy restarts from scratch.
          if (task.fileTape.exists()) {
            if (checkFile(task.fileTape, vFile.sizeFile)) {
              isNewTapeFile = false;
            } else {
              FileUtils.forceDelete(task.fileTape);
            }
          }

          try {
            if (isNewTapeFile) {
              // A missing source file raises FileNotFoundException, which the catch below turns
              // into an ERROR status and reports with println instead of log.error.
              if (!task.fileDisk.exists()) {
                task.state = TapeTaskState.ERROR;
                task.error = "Файл не существует: " + task.fileDisk;
                throw new FileNotFoundException("Файл не существует: " + task.fileDisk);
              }
              lastTapeId = task.tapeId;
              curTask = task;

              videoStorage.lastWrite = now;
              videoStorage.lastAccess = now;

              // Storage access times are written before the copy starts.
              annVStorage.updateRecord(ds, videoStorage, task.userID, new String[] { "lastWrite", "lastAccess" });

              FileUtils.forceMkdirParent(task.fileTape);
              TapeRunner.println("**" + runner + " > " + task.command + " " + task.fileDisk + " to tape " + task.fileTape);
              long startTime = System.currentTimeMillis();

              // The two-argument commons-io copyFile also keeps the source modification date.
              FileUtils.copyFile(task.fileDisk, task.fileTape);

              if (DEMO_SLOW) {
                try {
                  Thread.sleep(RandomUtils.nextInt(30000, 35000));
                } catch (InterruptedException e) {
                }
              }

              task.state = TapeTaskState.COMPLETE;
              long operTime = System.currentTimeMillis() - startTime;
              // Avoids division by zero on very fast copies. Example: 10485760 bytes in 2000 ms
              // gives 5242880 bytes/s, shown as "5 MB/s (2s)"; the seconds are truncated, so 1500
              // ms shows as 1s.
              if (operTime == 0) {
                operTime = 1;
              }
              long speed = (task.fileDisk.length() * 1000) / operTime;
              TapeRunner.println("**" + runner + " < " + task.command + " to tape " + task.fileTape + " speed="
                  + FileUtils.byteCountToDisplaySize(speed) + "/s (" + (operTime / 1000) + "s)");
            } else {
              task.state = TapeTaskState.COMPLETE;
              TapeRunner.println("**" + runner + " already exist skip " + task.command + " " + task.fileDisk + " to tape " + task.fileTape);
            }
            // "write" only advances the operation to COPY_MAIN. "writeB" finishes it: the disk
            // file is deleted, the operation is logged, then deleted, and the file record is
            // pointed at the tape.
            if (task.command.equals("write")) {
              vao.status = VA_OperationStatus.COPY_MAIN;
              annVAO.updateRecord(ds, vao, task.userID);
            } else if (task.command.equals("writeB")) {

              // deleteQuietly ignores a failed delete, so the operation still completes.
              FileUtils.deleteQuietly(task.fileDisk);
              vao.status = VA_OperationStatus.COMPLETE;
              annVAO.updateRecord(ds, vao, task.userID);

              // The log row is created from the operation before that operation row is deleted.
              VideoArchiveLog vaLog = new VideoArchiveLog(vao);
              annVALog.createRecord(ds, vaLog, task.userID, false);

              annVAO.deleteRecord(ds, vao, task.userID);

              if (isNewTapeFile) {
                videoStorage.lastWrite = now;
                videoStorage.lastAccess = now;
                annVStorage.updateRecord(ds, videoStorage, task.userID, new String[] { "lastWrite", "lastAccess" });
              }

              vFile.storageId = videoStorage.id;
              // Stores the tape file's path relative to the tapeId directory, as computed by
              // Global.relative.
              vFile.video = Global.relative(new File(task.tapeId), task.fileTape);
              vFile.dateWrite = now;
              ahVFile.updateRecord(ds, vFile, task.userID,
                  new String[] { "storageId", "video", "dateWrite" });

            }
          } catch (IOException e) {
            String errorMsg = e.getMessage();
            // Only these two exact messages, Russian and English, count as a full device. The
            // storage is locked and the operation moved; any other wording is treated as a plain
            // error.
            if ("Недостаточно места на диске".equals(errorMsg) || "No space left on device".equals(errorMsg)) {
              log.warn("Недостаточно места на диске: {} для файла:{}", task.tapeId, task.fileDisk.getPath());
              videoStorage.isLock = true;
              annVStorage.updateRecord(ds, videoStorage, task.userID, new String[] { "isLock" });

              rescheduleOperation(vao, task, vFile.sizeFile, task.userID);
              continue;
            } else {
              // Other I/O failures store the exception message on the operation, and the loop
              // moves on to the next task.
              task.state = TapeTaskState.ERROR;
              vao.status = VA_OperationStatus.ERROR;
              vao.setMsg(e.getMessage());
              annVAO.updateRecord(ds, vao, task.userID);

              if(e instanceof FileNotFoundException){
                TapeRunner.println("error " + runner + " > " + task.command + " errorMsg: " + errorMsg);
              } else {
                log.error("Ошибка при копировании на ленту: {} файла:{}", task.tapeId, task.fileDisk.getPath(), e);
              }

            }
          }
        } else if (task.command.equals("read")) {
          try {

            // Falls back to the backup tape file only when the main one is missing and a backup is
            // set.
            if (!task.fileTape.exists() && task.fileTapeBackup != null) {
              task.fileTape = task.fileTapeBackup;
            }
            if (task.fileTape.exists()) {
              // ленту обрабатываем
              lastTapeId = task.tapeId;
              curTask = task;
              TapeRunner.println("**" + runner + " > " + task.command + " tape " + task.fileTape + " to disk " + task.fileDisk.getPath());
              long startTime = System.currentTimeMillis();

              // vs.fileCopy chooses a copy, a symbolic link or a hard link, with "file" as the
              // default; unknown values also copy. Because FileAlreadyExistsException is a
              // FileSystemException, an existing disk file also makes the link branches fall back
              // to a copy.
              String fileCopy = SystemConfig.sysProp.getProperty("vs.fileCopy", "file");

              FileUtils.forceMkdirParent(task.fileDisk);

              if("file".equalsIgnoreCase(fileCopy)){
                FileUtils.copyFile(task.fileTape, task.fileDisk, true);
              } else if("symbolic-link".equalsIgnoreCase(fileCopy)){
                try {
                  Files.createSymbolicLink(task.fileDisk.toPath(), task.fileTape.toPath());
                } catch (UnsupportedOperationException | FileSystemException x) {
                  log.error("Some file systems do not support symbolic links", x);
                  FileUtils.copyFile(task.fileTape, task.fileDisk, true);
                }
              } else if("hard-link".equalsIgnoreCase(fileCopy)){
                try {
                  Files.createLink(task.fileDisk.toPath(), task.fileTape.toPath());
                } catch (UnsupportedOperationException | FileSystemException x) {
                  log.error("Some file systems do not support hard links", x);
                  FileUtils.copyFile(task.fileTape, task.fileDisk, true);
                }
              } else {
                FileUtils.copyFile(task.fileTape, task.fileDisk, true);
              }

              if (DEMO_SLOW) {
                try {
                  Thread.sleep(RandomUtils.nextInt(30000, 65000));
                } catch (InterruptedException e) {
                }
              }

              task.state = TapeTaskState.COMPLETE;
              long operTime = System.currentTimeMillis() - startTime;
              if (operTime == 0) {
                operTime = 1;
              }
              long speed = (task.fileDisk.length() * 1000) / operTime;
              task.state = TapeTaskState.COMPLETE;

              // Marks the file as read now and saves the whole record, not only lastRead.
              VideoFile vFile =
                  ahVFile.selectRecord(ds, new SqlParamBuilder("id", vao.videoFileId));
              vFile.lastRead = now;
              ahVFile.updateRecord(ds, vFile, task.userID);

              // The storage is looked up from the file record's storageId, not from the task's
              // tapeId.
              VideoStorage videoStorage =
                  annVStorage.selectRecord(ds, new SqlParamBuilder("id", vFile.storageId));
              videoStorage.lastAccess = now;
              annVStorage.updateRecord(ds, videoStorage, task.userID);

              TapeRunner.println(
                  "**" + runner + " < " + task.command + " tape " + task.taskId + " to disk " + task.fileDisk.getPath() + " speed="
                      + FileUtils.byteCountToDisplaySize(speed) + "/s(" + (operTime / 1000) + ")");

              // Hands the file to ConvertingPool only when conversion threads are configured and a
              // decoder is found; otherwise the read completes at once.
              IVideoFormat decoder = ConvertUtils.getDecoder(task.fileDisk);
              if ((VideoStorageHolder.vsConvThread > 0) && (decoder != null)) {
                vao.status = VA_OperationStatus.CONVERTING;
                annVAO.updateRecord(ds, vao, task.userID);
                ConvertingPool.convert(decoder, task.fileDisk, vao.id, task.userID);
              } else {
                vao.status = VA_OperationStatus.COMPLETE;
                annVAO.updateRecord(ds, vao, task.userID);
              }
            } else {
              // If neither the tape file nor its backup exists, the error is stored on the
              // operation and no exception is thrown.
              vao.status = VA_OperationStatus.ERROR;
              vao.setMsg("Файл не существует: " + task.fileTape);
              annVAO.updateRecord(ds, vao, task.userID);
            }
          } catch (IOException e) {
            vao.status = VA_OperationStatus.ERROR;
            vao.setMsg(e.getMessage());
            annVAO.updateRecord(ds, vao, task.userID);

            log.error("Ошибка при копировании с ленты: {} файла:{}", task.tapeId, task.fileDisk, e);
          }
        }
        // The tape's entry in mapLabel2Drv is removed only after the last locally queued task;
        // commands that match neither branch also reach this step.
        if (list.size() == 0) {
          TapeRunner.println("mapLabel2Drv remove task.tapeId=" + task.tapeId + " drv=" + runner);
          TapeRunner.mapLabel2Drv.remove(task.tapeId);
        }
        // Each finished task restarts the ten-minute idle clock.
        lastWork = System.currentTimeMillis();
      } while (true);
    } catch (Exception e) {
      // Any exception that escapes a task stops this runner for good, including one from
      // rescheduleOperation or from a database call.
      TapeRunner.println("Stopped " + runner + " by interrupt...");
      e.printStackTrace();
      isRunning = false;
    }
  }

  /**
   * A positive size needs an exact length match, zero accepts any existing file, and a negative
   * size always fails. Example: size 1000 with a 999-byte file returns false.
   */
  public static boolean checkFile(File file, long size) {
    if (file.exists()) {
      if ((size > 0 && file.length() == size) || size == 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Проверить, что есть носитель с требуемым объемом.
   *
   * @throws Exception если свободного носителя нет
   */
  public void rescheduleFile(VideoFile vFile, int userId) throws Exception {
    // Succeeds silently when findVideoStorage returns a storage; nothing is changed, and userId is
    // not read.
    long sizeVideo = vFile.sizeFile;
    VideoStorage videoStorage = VideoStorageHolder.findVideoStorage(sizeVideo);

    if (videoStorage == null) {
      throw new ThrowableMessage("Нет свободного ресурса с требуемым объемом: " + sizeVideo);
    }
  }

  /**
   * Найти другой носитель и перенести на него операцию.
   *
   * @throws Exception если свободного носителя нет
   */
  public void rescheduleOperation(VideoArchiveOperation vao, TapeTask task, long sizeFile, int userId) throws Exception {

    // The storage search comes first, so when no storage has room the exception is thrown before
    // any task or record is changed.
    DataSource ds = MConnectionMgr.getDataSourceMain();
    AnnotatedHelper<VideoArchiveOperation> ahVAO = AnnClassHolder.getAnnClass(VideoArchiveOperation.class);
    VideoStorage videoStorage = VideoStorageHolder.findVideoStorage(sizeFile);
    if (videoStorage == null) {
      throw new ThrowableMessage("Нет свободного ресурса с требуемым объемом: " + sizeFile);
    }

    TapeRunner.removeTask(task);
    // The paired task is found under the negated task id and removed as well.
    TapeTask backupTask = TapeRunner.getTaskId(-task.taskId);
    if (backupTask != null) {
      TapeRunner.removeTask(backupTask);
    }

    vao.selectedStorageId = videoStorage.id;
    ahVAO.updateRecord(ds, vao, userId, new String[] { "selectedStorageId" });

    // The extended copy carries the new storage's name, so restoreTask queues the operation for
    // that storage before the drive threads are checked.
    VideoArchiveOperationExt vaoExt = new VideoArchiveOperationExt(vao);
    vaoExt.storage = videoStorage.storage;
    VideoStorageHolder.restoreTask(vaoExt);
    TapeRunner.checkAndRunThreadDrv();
  }

}
