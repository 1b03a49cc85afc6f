/*
 * Starts the tape-storage worker from a configuration directory given as the first argument. It
 * sets up logging, reads config.properties and a bundled version file, then configures storage
 * folders, converting threads and per-user copy concurrency. It registers a shutdown hook and
 * creates the database data source. It then restores unfinished archive operations on a background
 * thread while starting the tape queue check and an endless loop that accepts network clients.
 * getNetCopyService lazily builds one scheduled pool per user and needs main to have created the
 * map first.
 */
package com.talrabex.video.worker;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import com.fleetradar.Global;
import com.fleetradar.ann_util.AnnClassHolder;
import com.fleetradar.ann_util.AnnotatedHelper;
import com.fleetradar.db_utils.MConnectionMgr;
import com.fleetradar.db_utils.SqlParamBuilder;
import com.fleetradar.settings.ConfigFile;
import com.fleetradar.settings.SystemConfig;
import com.talrabex.video.VideoArchiveOperationExt;
import com.talrabex.video.VideoStorageHolder;
import com.talrabex.video.convert.ConvertingPool;
import com.talrabex.video.db.VA_OperationStatus;
import com.talrabex.video.queue.TapeRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.channels.ServerSocketChannel;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.sql.DataSource;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Приложение, работающее с хранилищем на лентах
 *  Постоянно, работает в двух потоках:
 *  	- поток обработки лент
 *  	- поток ожидания команд для чтения
 * */
public class VideoWorkerMain {
	private static final Logger log = LoggerFactory.getLogger(VideoWorkerMain.class);

	public static boolean 					vsDebug = false;
	public static int                  numCopyThread = 1;      // переносов одновременно на пользователя
	/**
	 * Null until main assigns it; calling getNetCopyService earlier throws NullPointerException.
	 */
	public static ConcurrentHashMap<Integer, ScheduledExecutorService> mapNetCopyService = null;   // отдельные пулы служб для каждого пользователя

	public static String version;
	public static String buildDate;

	public static void main(String[] args) throws Exception  {
		// With no arguments the process exits with status -1 before any setup.
		if(args.length == 0) {
			System.out.println("Нет параметра с каталогом настроек.");
			System.exit(-1);
		}

		// The canonical path turns a relative argument into an absolute one and removes "..", so
		// later uses agree on one directory.
		final String configDir = new File(args[0]).getCanonicalPath();
		Global.setAppConfigPath(configDir);
		// Set before initLogs so the logback configuration can refer to this value while it is
		// parsed.
		System.setProperty("app.log", configDir);
		initLogs();

		// загрузить настройки
		SystemConfig.sysProp  = new ConfigFile(new File(configDir, "config.properties"));

		// прочитать файл с версиями
		try {
			Properties props = new Properties();
			// A missing resource gives a null stream, Properties.load then throws, and the catch
			// supplies the fallback values.
			try (InputStream in = VideoWorkerMain.class.getClassLoader().getResourceAsStream("video-worker.version")) {
				props.load(in);
			}
			version = props.getProperty("version");
			// build.date is parsed as epoch milliseconds. If parsing fails, the catch also
			// replaces a version already read, so getVersion returns "error [n/a]".
			buildDate = Global.formatDateTimeS(new Date(Long.parseLong(props.getProperty("build.date"))));
		} catch(Exception e){
			log.error("Ошибка при разборе версии.", e);
			version = "error";
			buildDate = "n/a";
		}

		log.info("!!!!!!!!! VideoWorker started !!!!!!!!!");
		log.info("version module: " + getVersion());
		log.info("Dir: " + new File(".").getAbsolutePath());
		log.info("Config dir: " + configDir);
		log.debug("Debug message");
		log.trace("Trace message");

		VideoStorageHolder.initVideoServerFolder(SystemConfig.sysProp);
		log.info("vsLtfs="   + VideoStorageHolder.vsLtfs);
		log.info("vsLoad="   + VideoStorageHolder.vsLoad);
		log.info("vsLimbo="  + VideoStorageHolder.vsLimbo);
		log.info("vsView="   + VideoStorageHolder.vsView);

		VideoStorageHolder.vsCntDrv = Global.parseInt(SystemConfig.sysProp.getProperty("vs.cntDriver"), 2);
		log.info("vsCntDrv=" + VideoStorageHolder.vsCntDrv);

		// создаем пулы конвертации
		VideoStorageHolder.vsConvThread = Global.parseInt(SystemConfig.sysProp.getProperty("vs.convThread"), 2);
		log.info("numConvertingThread=" + VideoStorageHolder.vsConvThread);
		ConvertingPool.init(VideoStorageHolder.vsConvThread);

		// Per-user copy pools read this count only when they are created.
		numCopyThread = Global.parseInt(SystemConfig.sysProp.getProperty("vs.copyThread"), 1);
		log.info("numCopyThread={}", numCopyThread);
		// Created before the recovery thread and the network server start, since both can reach
		// getNetCopyService.
		mapNetCopyService = new ConcurrentHashMap<>();

		// обработчик для закрытия
		Thread shutdownThread = new Thread(new ShutdownHandler());
		// The hook also runs on System.exit, so TapeRunner is stopped on that path too.
		Runtime.getRuntime().addShutdownHook(shutdownThread);

		// инициализируем базу
		System.setProperty("java.naming.factory.initial", "com.fleetradar.db_utils.FakeInitialContextFactory");
		// The JNDI factory property set just above makes any InitialContext created during this
		// call use that factory.
		MConnectionMgr.createDataSource(configDir);

		log.info("Net: {}:{}", VideoStorageHolder.vsHost, VideoStorageHolder.vsPort);

		// A non-daemon thread that nobody joins, so recovery overlaps the tape check and the
		// accept loop.
		Thread thread = new Thread( () ->  {
			try {
				AnnotatedHelper<VideoArchiveOperationExt> ann = AnnClassHolder.getAnnClass(VideoArchiveOperationExt.class);

				DataSource dataSource = MConnectionMgr.getDataSourceMain(); // основное соединение с базой

				// The negated bracket selects operations whose status is none of COMPLETE, CONVERT
				// and ERROR, ordered by ascending id.
				List<VideoArchiveOperationExt> list = ann.selectRecordsDeep(dataSource,
						new SqlParamBuilder().and().
							notBracketOpen().and("status", VA_OperationStatus.COMPLETE).or("status", VA_OperationStatus.CONVERT).or("status", VA_OperationStatus.ERROR).
						bracketClose().orderBy("id"), null);

				if(list.size() > 0) {
					log.info("=====================================================");
					log.info("Восстановление {} заданий", list.size());

					// Adds up restoreTask results. For example, 4 operations found with two
					// returning 1 logs 4 and 2.
					int run = 0;
					for (VideoArchiveOperationExt vao : list) {
						try {
							log.info("Попытка восстановления операции id:" + vao.id + " файл: " + vao.videoFile + " состояние: " + vao.status);
							run += VideoStorageHolder.restoreTask(vao);
						} catch(Exception ex){
							log.info("Ошибка на операции id:" + vao.id + " файл: " + vao.videoFile + " состояние: " + vao.status);
							// The first failing operation stops the loop: later ones are skipped,
							// and the outer catch logs the error in place of the summary.
							throw ex;
						}
					}
					log.info("Восстановлено {} операций, было запущено {}", list.size(), run);
					log.info("***=====****");
				} else
					log.info("Нет заданий для восстановления");
			} catch(Exception e){
				log.error("Error", e);
			}
		});
		thread.start();

		TapeRunner.checkAndRunThreadDrv();   // запуск проверки очереди на лентах

		// Binding happens only here, after recovery and the tape check have started, so a bind
		// failure ends main with those already running.
		final ServerSocketChannel ssc = NetServer.setup();
		// The loop has no exit; main ends only when serveThreaded throws.
		while (true) {
			NetServer.serveThreaded(ssc);
		}
	}

	private static void initLogs() {
		// assume SLF4J is bound to logback in the current environment
		LoggerContext lc = (LoggerContext)LoggerFactory.getILoggerFactory();
		try {
			JoranConfigurator configurator = new JoranConfigurator();
			configurator.setContext(lc);
			// Call context.reset() to clear any previous configuration, e.g. default
			// configuration. For multi-step configuration, omit calling context.reset().
			lc.reset();
			try (InputStream is = VideoWorkerMain.class.getClassLoader().getResourceAsStream("logback.xml")) {
				configurator.doConfigure(is);
			}
		} catch(Exception je) {
			// Errors are only printed to standard error, and startup goes on.
			System.err.println(je);
		}
	}

	/**
	 * создание службы передачи данных
	 */
	static ScheduledExecutorService createNetCopyService(Integer userId){
		// Names carry the user id plus a counter starting at 1, for example "net_transfer_thread
		// u=7-1" for user 7. Daemon threads do not keep the JVM alive.
		BasicThreadFactory factory = new BasicThreadFactory.Builder().namingPattern("net_transfer_thread u=" + userId + "-%d").daemon(true).build();

		// The thread count is fixed when the pool is built; changing numCopyThread later leaves
		// existing pools unchanged.
		return Executors.newScheduledThreadPool(numCopyThread, factory);
	}

	public static ScheduledExecutorService getNetCopyService(Integer userId){
		// computeIfAbsent builds at most one pool per userId even when calls race, and returns
		// that same pool afterwards. A null userId throws NullPointerException.
		return mapNetCopyService.computeIfAbsent(userId, k -> createNetCopyService(k));
	}

	public static String getVersion() {
		// Before main reads the version file, this returns "null [null]".
		return version + " [" + buildDate + "]";
	}
}
