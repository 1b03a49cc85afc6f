/*
 * Starts the tape worker from a configuration directory given as the first argument. Startup
 * follows a fixed order: logging, config.properties, the bundled version file, storage folders,
 * converting and copy thread counts, the shutdown hook, then the data source. A background thread
 * then restores unfinished archive operations while the tape queue check and an endless accept
 * loop start. The version, copy-thread count and copy-service map are also written into
 * VideoWorkerMain's static fields, so callers that go through that class see the same values.
 * getNetCopyService lazily builds one scheduled pool per user.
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
import com.talrabex.video.db.VideoFile;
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
 *  Тестер
 * */
public class VideoTesterMain {
	private static final Logger log = LoggerFactory.getLogger(VideoTesterMain.class);

	public static boolean 					vsDebug = false;
	public static int                  numCopyThread = 1;      // переносов одновременно на пользователя
	/**
	 * Stays null until main assigns it, so a getNetCopyService call before that throws
	 * NullPointerException.
	 */
	public static ConcurrentHashMap<Integer, ScheduledExecutorService> mapNetCopyService = null;   // отдельные пулы служб для каждого пользователя

	public static String version;
	public static String buildDate;

	public static void main(String[] args) throws Exception  {
		// With no arguments the process exits with status -1 before anything is initialised.
		if(args.length == 0) {
			System.out.println("Нет параметра с каталогом настроек.");
			System.exit(-1);
		}

		// The canonical path makes a relative argument absolute and removes "..", so every later
		// use sees the same directory.
		String configDir = new File(args[0]).getCanonicalPath();
		Global.setAppConfigPath(configDir);
		// Set before initLogs so the logback configuration can refer to it when it is parsed.
		System.setProperty("app.log", configDir);
		initLogs();

		// загрузить настройки
		SystemConfig.sysProp  = new ConfigFile(new File(configDir, "config.properties"));

		// прочитать файл с версиями
		try {
			Properties props = new Properties();
			// If the resource is absent, getResourceAsStream returns null and Properties.load
			// throws, which the catch below turns into fallback values.
			try (InputStream in = VideoTesterMain.class.getClassLoader().getResourceAsStream("video-worker.version")) {
				props.load(in);
			}
			version = props.getProperty("version");
			// build.date holds epoch milliseconds. A missing or non-numeric value makes
			// Long.parseLong throw, and the catch then also overwrites a version already read, so
			// getVersion returns "error [n/a]".
			buildDate = Global.formatDateTimeS(new Date(Long.parseLong(props.getProperty("build.date"))));
		} catch(Exception e){
			log.error("Ошибка при разборе версии.", e);
			version = "error";
			buildDate = "n/a";
		}
		// NewServerRunner answers getVersion from VideoWorkerMain
		VideoWorkerMain.version = version;
		VideoWorkerMain.buildDate = buildDate;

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

		// The chained assignment stores one count in both classes, so per-user pools built through
		// either class get the same number of threads.
		numCopyThread = VideoWorkerMain.numCopyThread = Global.parseInt(SystemConfig.sysProp.getProperty("vs.copyThread"), 1);
		log.info("numCopyThread={}", numCopyThread);
		// The map must exist before the recovery thread or the network server can reach
		// getNetCopyService, which VideoStorageHolder calls on VideoWorkerMain.
		mapNetCopyService = VideoWorkerMain.mapNetCopyService = new ConcurrentHashMap<>();

		// обработчик для закрытия
		Thread shutdownThread = new Thread(new ShutdownHandler());
		// The hook also runs when System.exit is called, for example the exit with -1 above.
		Runtime.getRuntime().addShutdownHook(shutdownThread);

		// инициализируем базу
		System.setProperty("java.naming.factory.initial", "com.fleetradar.db_utils.FakeInitialContextFactory");
		// The JNDI factory property is set just before this call, so any InitialContext created
		// while building the data source uses that factory.
		MConnectionMgr.createDataSource(configDir);

		log.info("Net: {}:{}", VideoStorageHolder.vsHost, VideoStorageHolder.vsPort);

		// When the second argument equals genConverted in any letter case, one VideoFile record is
		// read by id before startup continues.
		if(args.length > 1 && args[1].equalsIgnoreCase("genConverted")) {
			DataSource dataSource = MConnectionMgr.getDataSourceMain(); // основное соединение с базой
			AnnotatedHelper<VideoFile> annVideoFile = AnnClassHolder.getAnnClass(VideoFile.class);
			int videoFileId = 7243;
			VideoFile vFile = annVideoFile.selectRecord(dataSource, new SqlParamBuilder("id", videoFileId));
		}

		// Recovery runs on its own non-daemon thread, so the tape check and the network server
		// start without waiting for it; nothing joins this thread.
		Thread thread = new Thread( () ->  {
			try {
				AnnotatedHelper<VideoArchiveOperationExt> ann = AnnClassHolder.getAnnClass(VideoArchiveOperationExt.class);

				DataSource dataSource = MConnectionMgr.getDataSourceMain(); // основное соединение с базой

				// The builder negates a bracket of three status tests, so the query selects
				// operations whose status is none of COMPLETE, CONVERT and ERROR, in ascending id
				// order.
				List<VideoArchiveOperationExt> list = ann.selectRecordsDeep(dataSource,
						new SqlParamBuilder().and().
							notBracketOpen().and("status", VA_OperationStatus.COMPLETE).or("status", VA_OperationStatus.CONVERT).or("status", VA_OperationStatus.ERROR).
						bracketClose().orderBy("id"), null);

				if(list.size() > 0) {
					log.info("=====================================================");
					log.info("Восстановление {} заданий", list.size());

					// run adds up restoreTask's return values. For example, if 5 operations are
					// found and restoreTask returns 1 for three of them, the summary logs 5 and 3.
					int run = 0;
					for (VideoArchiveOperationExt vao : list) {
						try {
							log.info("Попытка восстановления операции id:" + vao.id + " файл: " + vao.videoFile + " состояние: " + vao.status);
							run += VideoStorageHolder.restoreTask(vao);
						} catch(Exception ex){
							log.info("Ошибка на операции id:" + vao.id + " файл: " + vao.videoFile + " состояние: " + vao.status);
							// Rethrowing stops the loop at the first failing operation. Later
							// operations are not attempted, and the outer catch logs the error in
							// place of the summary.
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

		// A bind failure throws out of main after the recovery thread and the tape check have
		// already started.
		final ServerSocketChannel ssc = NetServer.setup();
		// The loop has no exit; main ends only when serveThreaded throws.
		while (true) {
			NetServer.serveThreaded(ssc);
		}
	}

	/**
	 * The cast runs outside the try, so an SLF4J binding other than logback throws
	 * ClassCastException out of main.
	 */
	private static void initLogs() {
		// assume SLF4J is bound to logback in the current environment
		LoggerContext lc = (LoggerContext)LoggerFactory.getILoggerFactory();
		try {
			JoranConfigurator configurator = new JoranConfigurator();
			configurator.setContext(lc);
			// Call context.reset() to clear any previous configuration, e.g. default
			// configuration. For multi-step configuration, omit calling context.reset().
			lc.reset();
			try (InputStream is = VideoTesterMain.class.getClassLoader().getResourceAsStream("logback.xml")) {
				configurator.doConfigure(is);
			}
		} catch(Exception je) {
			// Configuration errors are only printed to standard error; startup continues
			// regardless.
			System.err.println(je);
		}
	}

	/**
	 * создание службы передачи данных
	 */
	static ScheduledExecutorService createNetCopyService(Integer userId){
		// Thread names carry the user id and a counter starting at 1, for example user 12 gives
		// "net_transfer_thread u=12-1". As daemon threads, they do not keep the JVM alive.
		BasicThreadFactory factory = new BasicThreadFactory.Builder().namingPattern("net_transfer_thread u=" + userId + "-%d").daemon(true).build();

		// The pool size is taken from numCopyThread when the pool is created; later changes to the
		// field do not resize pools that already exist.
		return Executors.newScheduledThreadPool(numCopyThread, factory);
	}

	public static ScheduledExecutorService getNetCopyService(Integer userId){
		// ConcurrentHashMap.computeIfAbsent creates at most one pool per userId even under
		// concurrent calls, and later calls return that same pool. A null userId throws
		// NullPointerException.
		return mapNetCopyService.computeIfAbsent(userId, k -> createNetCopyService(k));
	}

	public static String getVersion() {
		// Before main reads the version file, both fields are null and this returns "null [null]".
		return version + " [" + buildDate + "]";
	}
}
