/*
 * Seeds the database and folders with archive operations that look interrupted, then starts the
 * worker so its start-up recovery picks them up. The setup covers four cases: a NEW write whose
 * file is still in load, a PROCESS write whose file already sits in limbo, a NEW write aimed at a
 * locked storage, and a READ left NEW. The tests wait for each operation to finish and compare
 * bytes. The server starts only after every row and file exists, so recovery sees all four at
 * once.
 */
package com.talrabex.video;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Operations left unfinished when the server stopped, restored at the next start. */
class RecoveryTest {
	static TestServer server;
	/**
	 * Relative folder expected for files of providing video 1 and its 2020-01-15 card, with the
	 * registration number written in Latin letters.
	 */
	static final String REL = "vf/2020/A123BC77/20200115/";
	/**
	 * Bytes written during setup, compared with the stored copies once recovery has finished.
	 */
	static byte[] inLoad, inLimbo, onLocked;

	@BeforeAll
	static void start() throws Exception {
		// Built without start, so the rows and files are in place before the worker begins.
		server = new TestServer("recovery");
		server.insertProvidingVideo(1);
		server.insertStorage(1, "tape1", 10_000_000_000L);
		// Storage 1 is locked, so the write for file 53 has to end up on storage 2.
		server.update("UPDATE video_storage SET is_lock = true WHERE id = 1");
		server.insertStorage(2, "tape2", 10_000_000_000L);
		// NEW, its file still in vs.load
		inLoad = ArchiveTest.newFile(server.load.resolve("a/one.mp4"), 1500);
		server.insertVideoFile(51, 1, server.load.resolve("a/one.mp4").toString(), 1500);
		operation(51, "NEW", 2);
		// PROCESS, its file already moved into limbo
		inLimbo = ArchiveTest.newFile(server.limbo.resolve(REL + "two~52.mp4"), 1600);
		// The row still names the load path, but the file exists only in limbo under its storage
		// name two~52.mp4, so recovery must find it there.
		server.insertVideoFile(52, 1, server.load.resolve("a/two.mp4").toString(), 1600);
		operation(52, "PROCESS", 2);
		// NEW on the locked storage: the drive thread moves it to another storage
		onLocked = ArchiveTest.newFile(server.load.resolve("a/three.mp4"), 1700);
		server.insertVideoFile(53, 1, server.load.resolve("a/three.mp4").toString(), 1700);
		operation(53, "NEW", 1);
		// a READ left NEW: its file is on tape2
		server.insertStoredFile(54, 1, 2, REL + "four~54.mp4", 1);
		server.update("INSERT INTO video_archive_operation (video_file_id, type, status, user_id, full_path, msg) VALUES (54, 'READ', 'NEW', 7, 'x', '')");
		server.start();
	}

	/**
	 * Inserts a WRITE operation row for the given file, status and chosen storage, with fixed
	 * user_id, full_path and msg.
	 */
	static void operation(int videoFileId, String status, int storageId) throws Exception {
		server.update("INSERT INTO video_archive_operation (video_file_id, type, status, user_id, full_path, selected_storage_id, msg)"
				+ " VALUES (?, 'WRITE', ?, 7, 'x', ?, '')", videoFileId, status, storageId);
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	@Test
	void unfinishedWritesAreRestoredAndComplete() throws Exception {
		// The log line counts four restored and four started operations (files 51 to 54); the wait
		// lasts up to 30 seconds.
		TestServer.waitFor(() -> server.log().contains("Восстановлено 4 операций, было запущено 4"), 30);
		// ArchiveTest's wait helpers read its static server field, so that field is set to this
		// server first.
		ArchiveTest.server = server;
		ArchiveTest.awaitWritten(51);
		ArchiveTest.awaitWritten(52);
		// The stored name gets ~id before the extension, so one.mp4 of file 51 becomes one~51.mp4.
		assertArrayEquals(inLoad, Files.readAllBytes(server.ltfs.resolve("tape2/" + REL + "one~51.mp4")));
		assertArrayEquals(inLimbo, Files.readAllBytes(server.ltfs.resolve("tape2/" + REL + "two~52.mp4")));
	}

	@Test
	void unfinishedReadIsQueuedAgain() throws Exception {
		// When the status reaches COMPLETE, the read has copied the file into the view folder
		// under the same relative path.
		TestServer.waitFor(() -> "COMPLETE".equals(server.value("SELECT status FROM video_archive_operation WHERE video_file_id = 54")), 30);
		assertArrayEquals(Files.readAllBytes(server.ltfs.resolve("tape2/" + REL + "four~54.mp4")),
				Files.readAllBytes(server.view.resolve(REL + "four~54.mp4")));
	}

	@Test
	void writeOnABlockedStorageIsRescheduledToAnother() throws Exception {
		ArchiveTest.server = server;
		ArchiveTest.awaitWritten(53);
		Path stored = server.ltfs.resolve("tape2/" + REL + "three~53.mp4");
		assertArrayEquals(onLocked, Files.readAllBytes(stored));
		// Both the file row and the archive log name storage 2, not the locked storage 1 chosen at
		// first.
		assertEquals(2, server.value("SELECT storage_id FROM video_file WHERE id = 53"));
		assertEquals(2, server.value("SELECT selected_storage_id FROM video_archive_log WHERE video_file_id = 53"));
		assertTrue(Files.notExists(server.ltfs.resolve("tape1/" + REL + "three~53.mp4")));
	}
}
