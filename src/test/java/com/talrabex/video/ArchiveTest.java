/*
 * Runs a TestServer with a single storage, tape1, and drives saveToTape and restartOperation
 * through its request interface, then checks the files on disk and the rows in the database. All
 * tests share that one server and storage, so each uses its own providing video ids and file ids.
 * A written file is expected under ltfs at tape1/REL, with ~ and its file id placed before the
 * extension. awaitWritten is the point where a test syncs with the server: it polls the log until
 * the WRITE is COMPLETE and then expects the operation row to be gone.
 */
package com.talrabex.video;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** saveToTape, the network copy and restartOperation on a running server. */
class ArchiveTest {
	static TestServer server;
	/**
	 * The relative folder every archived file is expected under, for every providing video id
	 * these tests use.
	 */
	static final String REL = "vf/2020/A123BC77/20200115/";

	@BeforeAll
	static void start() throws Exception {
		server = new TestServer("archive").start();
		// One storage of 10,000,000,000 bytes serves every test, so the space checks compare with
		// values read during the test, not with the starting size.
		server.insertStorage(1, "tape1", 10_000_000_000L);
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	static byte[] newFile(Path file, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding with the size makes the content the same each time for a given length.
		new Random(size).nextBytes(data);
		Files.createDirectories(file.getParent());
		Files.write(file, data);
		return data;
	}

	static JsonNode saveToTape(int providingVideoId, String startDate) throws Exception {
		// userId 7 is checked later in providing_video.user_id. The tests pass an empty startDate
		// for local files and a time two seconds ahead for the network file.
		return server.send("{\"act\":\"saveToTape\",\"providingVideoId\":" + providingVideoId + ",\"userId\":7,\"startDate\":\"" + startDate + "\"}");
	}

	/** Waits until the file's write is logged COMPLETE and its operation row is gone. */
	static void awaitWritten(int videoFileId) throws Exception {
		// Polls with a limit of 30 passed to waitFor until there is exactly one COMPLETE WRITE row
		// in the log; by then the operation row must be gone.
		TestServer.waitFor(() -> server.value("SELECT count(*) FROM video_archive_log WHERE video_file_id = ? AND type = 'WRITE' AND status = 'COMPLETE'", videoFileId).equals(1L), 30);
		assertEquals(0L, server.value("SELECT count(*) FROM video_archive_operation WHERE video_file_id = ?", videoFileId));
	}

	@Test
	void saveToTapeMovesTheFileThroughLimboOntoTheStorage() throws Exception {
		server.insertProvidingVideo(1);
		Path src = server.load.resolve("in/clip.mp4");
		// The same 2,000,000 bytes are later subtracted from free_space and added to used_space.
		byte[] data = newFile(src, 2_000_000);
		server.insertVideoFile(5, 1, src.toString(), 2_000_000);
		List<Object> before = server.rows("SELECT free_space, used_space FROM video_storage WHERE id = 1").get(0);

		// The reply lists the sources taken. The source is already gone when the reply arrives,
		// and after the write the limbo copy is gone too.
		JsonNode reply = saveToTape(1, "");
		assertEquals(src.toString(), reply.get("files").asText());
		assertNull(reply.get("error"));
		assertFalse(Files.exists(src));

		awaitWritten(5);
		// The stored name is the source's base name with ~ and the file id placed before the
		// extension: clip.mp4 with id 5 becomes clip~5.mp4.
		Path stored = server.ltfs.resolve("tape1/" + REL + "clip~5.mp4");
		assertArrayEquals(data, Files.readAllBytes(stored));
		assertFalse(Files.exists(server.limbo.resolve(REL + "clip~5.mp4")));
		// The file row now points to storage 1, holds a path relative to that storage and has a
		// write date.
		List<Object> file = server.rows("SELECT storage_id, video, date_write FROM video_file WHERE id = 5").get(0);
		assertEquals(1, file.get(0));
		assertEquals(REL + "clip~5.mp4", file.get(1));
		assertNotNull(file.get(2));
		List<Object> storage = server.rows("SELECT free_space, used_space, last_write FROM video_storage WHERE id = 1").get(0);
		// For example, free space F before the save becomes F - 2,000,000, and used space U
		// becomes U + 2,000,000.
		assertEquals((Long) before.get(0) - 2_000_000, storage.get(0));
		assertEquals((Long) before.get(1) + 2_000_000, storage.get(1));
		assertNotNull(storage.get(2));
		List<Object> pv = server.rows("SELECT loading_date, user_id FROM providing_video WHERE id = 1").get(0);
		assertNotNull(pv.get(0));
		assertEquals(7, pv.get(1));

		// Saving the same video a second time takes nothing: the files list is empty and no
		// operation row is added.
		JsonNode again = saveToTape(1, "");
		assertEquals("", again.get("files").asText());
		assertEquals(0L, server.value("SELECT count(*) FROM video_archive_operation WHERE video_file_id = 5"));
	}

	@Test
	void missingSourceGetsAnErrorWhileTheOtherFilesAreArchivedThenRestarts() throws Exception {
		server.insertProvidingVideo(2);
		Path missing = server.load.resolve("in2/gone.mp4");
		Path present = server.load.resolve("in2/here.mp4");
		newFile(present, 1000);
		server.insertVideoFile(21, 2, missing.toString(), 1000);
		server.insertVideoFile(22, 2, present.toString(), 1000);

		// The missing source gives an error that names it, yet the present file is still archived,
		// and the missing one keeps an operation row in ERROR.
		JsonNode reply = saveToTape(2, "");
		assertEquals("Отсутствует исходный файл: " + missing, reply.get("error").asText());
		assertEquals(present.toString(), reply.get("files").asText());
		awaitWritten(22);
		Object errorId = server.value("SELECT id FROM video_archive_operation WHERE video_file_id = 21 AND status = 'ERROR'");
		assertNotNull(errorId);

		// the file appears in vs.load; a second ERROR operation whose file stays missing can't start
		newFile(missing, 1000);
		server.insertVideoFile(23, 2, server.load.resolve("in2/never.mp4").toString(), 1000);
		// This ERROR row is inserted directly for a file whose source is never created.
		server.update("INSERT INTO video_archive_operation (video_file_id, type, status, user_id, full_path, selected_storage_id) VALUES (23, 'WRITE', 'ERROR', 7, 'x', 1)");
		Object neverId = server.value("SELECT id FROM video_archive_operation WHERE video_file_id = 23");
		// vaoIds is a comma-separated list. Only the ids that could not start are named in the
		// error, here the never-created one, while the other restarts and completes once its
		// source exists.
		JsonNode restart = server.send("{\"act\":\"restartOperation\",\"userId\":7,\"vaoIds\":\"" + errorId + "," + neverId + "\"}");
		assertEquals("Операции ids=(" + neverId + ") не были запущены или были пропущены", restart.get("error").asText());
		awaitWritten(21);
		assertTrue(Files.exists(server.ltfs.resolve("tape1/" + REL + "gone~21.mp4")));
	}

	@Test
	void noStorageWithRoom() throws Exception {
		server.insertProvidingVideo(3);
		Path big = server.load.resolve("in3/big.mp4");
		newFile(big, 1000);
		server.insertVideoFile(31, 3, big.toString(), 1000);
		// With every storage locked none can be used, so the request fails and states the 1000
		// bytes it needs, and the source is left in place.
		server.update("UPDATE video_storage SET is_lock = true");
		try {
			JsonNode reply = saveToTape(3, "");
			assertTrue(reply.get("error").asText().contains("Нет свободного ресурса с требуемым объемом: 1000 bytes"), reply.toString());
			assertTrue(Files.exists(big));
		} finally {
			server.update("UPDATE video_storage SET is_lock = false");
		}
	}

	@Test
	void networkFileIsCopiedIntoLimboAtStartDateThenWritten() throws Exception {
		server.insertProvidingVideo(4);
		String unc = "\\\\server\\share\\clip2.mp4";
		Path src = server.dir.resolve(unc); // the same text is a file name in the server's working folder
		byte[] data = newFile(src, 3000);
		server.insertVideoFile(41, 4, unc, 3000);

		// The start time is two seconds ahead, truncated to whole seconds, in ISO offset form.
		// Until then the operation waits in DOWNLOAD, and the logged oper_date must not be earlier
		// than this time.
		String start = java.time.OffsetDateTime.now().plusSeconds(2).withNano(0).format(java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME);
		JsonNode reply = saveToTape(4, start);
		assertEquals(unc, reply.get("files").asText());
		assertEquals("DOWNLOAD", server.value("SELECT status FROM video_archive_operation WHERE video_file_id = 41"));

		awaitWritten(41);
		assertArrayEquals(data, Files.readAllBytes(server.ltfs.resolve("tape1/" + REL + "clip2~41.mp4")));
		// The network source is copied, not moved, so it is still there after the write.
		assertTrue(Files.exists(src));
		String msg = (String) server.value("SELECT msg FROM video_archive_log WHERE video_file_id = 41");
		assertTrue(msg.startsWith("Загрузка завершена. Скорость: "), msg);
		assertTrue(((java.sql.Timestamp) server.value("SELECT oper_date FROM video_archive_log WHERE video_file_id = 41")).toInstant()
				.compareTo(java.time.OffsetDateTime.parse(start).toInstant()) >= 0);
	}

	@Test
	void refusedCommitPutsTheFileBackForARetry() throws Exception {
		// A deferred constraint trigger raises only at commit and only for file 51, so the save
		// fails after its statements have run; the source must then be back with its bytes
		// unchanged.
		server.update("CREATE FUNCTION refuse() RETURNS trigger LANGUAGE plpgsql AS $$ BEGIN RAISE EXCEPTION 'refused at commit'; END $$");
		server.update("CREATE CONSTRAINT TRIGGER refuse AFTER INSERT ON video_archive_operation DEFERRABLE INITIALLY DEFERRED"
				+ " FOR EACH ROW WHEN (NEW.video_file_id = 51) EXECUTE FUNCTION refuse()");
		server.insertProvidingVideo(5);
		Path local = server.load.resolve("in5/local.mp4");
		byte[] data = newFile(local, 5000);
		server.insertVideoFile(51, 5, local.toString(), 5000);
		try {
			assertTrue(saveToTape(5, "").get("error").asText().contains("refused at commit"));
			assertArrayEquals(data, Files.readAllBytes(local));
		} finally {
			// Once the trigger is dropped, the same request succeeds on retry.
			server.update("DROP TRIGGER refuse ON video_archive_operation");
		}
		assertEquals(local.toString(), saveToTape(5, "").get("files").asText());
		awaitWritten(51);
	}

	@Test
	void savesAtTheSameTimeEachTakeTheirSpace() throws Exception {
		// Four videos, 7 to 10, each get three 1000-byte files with ids pv*10+1 to pv*10+3 (for
		// video 7 these are 71 to 73), and all four are saved from separate threads at once.
		Object free = server.value("SELECT free_space FROM video_storage WHERE id = 1");
		List<Callable<JsonNode>> saves = new ArrayList<>();
		for (int pv = 7; pv <= 10; pv++) {
			server.insertProvidingVideo(pv);
			for (int id = pv * 10 + 1; id <= pv * 10 + 3; id++) {
				Path src = server.load.resolve("in" + pv + "/f" + id + ".mp4");
				newFile(src, 1000);
				server.insertVideoFile(id, pv, src.toString(), 1000);
			}
			int providingVideoId = pv;
			saves.add(() -> saveToTape(providingVideoId, ""));
		}
		// One thread per save lets all requests run together; invokeAll returns once every reply
		// is in.
		ExecutorService users = Executors.newFixedThreadPool(saves.size());
		try {
			for (Future<JsonNode> reply : users.invokeAll(saves)) assertNull(reply.get().get("error"));
		} finally {
			users.shutdown();
		}
		// All 12,000 bytes must come off free_space. This is checked before any write is awaited,
		// so the space is already taken when each reply returns.
		assertEquals((Long) free - 12 * 1000, server.value("SELECT free_space FROM video_storage WHERE id = 1"));
		for (int pv = 7; pv <= 10; pv++)
			for (int id = pv * 10 + 1; id <= pv * 10 + 3; id++) awaitWritten(id);
	}
}
