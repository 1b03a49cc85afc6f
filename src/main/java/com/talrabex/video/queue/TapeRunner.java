/*
 * Holds the process-wide tape queue state in static fields: the shared task list, the driver
 * workers, and the tape-label-to-driver map that TapeTaskList consults to bind each tape to one
 * driver. Lookup and removal methods are synchronized on the class and search the shared list
 * first, then each driver in turn. checkAndRunThreadDrv tops the driver count up to
 * VideoStorageHolder.vsCntDrv or restarts stopped drivers.
 */
package com.talrabex.video.queue;

import com.talrabex.video.VideoStorageHolder;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TapeRunner {
	private static final Logger log = LoggerFactory.getLogger(TapeRunner.class);

	// общий список
	public static TapeTaskList taskList = new TapeTaskList();
	// список работающих драйверов
	public static CopyOnWriteArrayList<TapeWorkRunner> drvList = new CopyOnWriteArrayList<TapeWorkRunner>();
	// таблица связки ленты и драйвра
	public static ConcurrentHashMap<String, String> mapLabel2Drv = new ConcurrentHashMap<String, String>();
	/**
	 * Reference point for the elapsed times printed by println, taken when the class is
	 * initialized.
	 */
	public static long startMain = System.currentTimeMillis();

	public static void createFiles(File dir, int cnt) throws IOException {
		for (int i = 1; i <= cnt; i++) {
			// Zero-padded names: i = 7 gives video007.txt, and each file holds its own name; cnt
			// below 1 writes nothing.
			String name = String.format("video%03d.txt", i);
			File file = new File(dir, name);
			FileUtils.write(file, name, "UTF-8");
			log.info(name);
		}
	}

	public static void println(String s) {
		long now = System.currentTimeMillis();
		// Elapsed milliseconds padded to eight digits, so 1234 ms prints as 00001234.
		String elapsed = String.format("%08d", now - startMain);
		log.info(Thread.currentThread().getName() + " [" + elapsed + "]: " + s);
	}

	/**
	 * Описание задания на работу
	 */
	public static class RecWork {
		public File file;
		public String tapeId;
	}

	/**
	 * Завершение работы фоновых процессов
	 */
	public static void shutdown() {
		for (TapeWorkRunner twr : drvList) {
			// Only switches each driver's mode; it does not wait for their threads to stop.
			twr.setMode(TapeWorkRunner.WORK_MODE.SHUTDOWN);
		}
	}

	/**
	 * Проверка списка запушенных потоков, в случае ошибки
	 */
	public static synchronized void checkAndRunThreadDrv() {
		if (drvList.size() < VideoStorageHolder.vsCntDrv) {

			// With vsCntDrv = 4 and one driver in the list, three are created, named DRV@1 to
			// DRV@3.
			int remaining = VideoStorageHolder.vsCntDrv - drvList.size();
			for (int i = 0; i < remaining; i++) {
				TapeWorkRunner twr = new TapeWorkRunner("DRV@" + (i + 1));
				drvList.add(twr);
				println("Started " + twr.runner);
				new Thread(twr).start();
			}
		} else {
			// запушить упавшіе потоки
			for (TapeWorkRunner runner : drvList) {
				// A driver reporting isRunning false gets a fresh thread on the same runner
				// object, which keeps its state.
				if(!runner.isRunning) {
					println("Started again " + runner);
					new Thread(runner).start();
				}
			}
		}
	}

	public static synchronized boolean existTaskId(int taskId) {
		if (taskList.existTaskId(taskId))
			return true;
		for (TapeWorkRunner runner : drvList) {
			if (runner.existTaskId(taskId))
				return true;
		}
		return false;
	}

	public static synchronized TapeTask getTaskId(int taskId) {
		TapeTask task = taskList.getTaskId(taskId);
		if (task != null)
			return task;
		for (TapeWorkRunner runner : drvList) {
			task = runner.getTaskId(taskId);
			if (task != null)
				return task;
		}
		// Null here when neither the queue nor any driver holds the id.
		return task;
	}

	public static synchronized boolean removeTask(TapeTask task) {
		boolean res = taskList.removeTask(task);
		for (TapeWorkRunner runner : drvList) {
			// Non-short-circuit | so every driver's removeTask is called even after one has
			// removed the task; res is true if any removal succeeded.
			res = res | runner.removeTask(task);
		}
		log.info("removeTask task.id" + task.tapeId + " res=" + res);
		return res;

	}

}
