/*
 * Runs the worker in its default disk mode, where each storage is a folder under vs.ltfs. The
 * tests check volume listing, automatic adding, formatting, deletion of stored files with their
 * operations and view copies, workspace sizes, folder search, and the import-folder commands. All
 * tests share one server, one database and one set of folders, so rows and files one test leaves
 * behind can be seen by the others.
 */
package com.talrabex.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Storages in disk mode and the folder commands. */
class StorageTest {
	/**
	 * Relative folder for providing video 1 and the 2020-01-15 card that insertProvidingVideo
	 * creates.
	 */
	static final String REL = "vf/2020/A123BC77/20200115/";
	static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		server = new TestServer("storage").start();
		server.insertProvidingVideo(1);
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/**
	 * Keys each volume from getVols by its name, which is the folder's full path.
	 */
	static Map<String, JsonNode> vols() throws Exception {
		Map<String, JsonNode> map = new HashMap<>();
		for (JsonNode vol : server.send("{\"act\":\"getVols\"}").get("vols")) map.put(vol.get("name").asText(), vol);
		return map;
	}

	@Test
	void volsAddAutoAndFormat() throws Exception {
		Path tape1 = server.insertStorage(1, "tape1", 5_000);
		// tape2 and tape3 exist only as folders with no storage row, yet getVols lists them beside
		// tape1.
		FileUtils.writeByteArrayToFile(server.ltfs.resolve("tape2/a/x.bin").toFile(), new byte[2000]);
		Files.createDirectories(server.ltfs.resolve("tape3"));

		Map<String, JsonNode> vols = vols();
		assertEquals(3, vols.size());
		JsonNode tape2 = vols.get(server.ltfs.resolve("tape2").toString());
		assertEquals("OK", tape2.get("status").asText());
		// tape2's used space is exactly its single 2000-byte file.
		assertEquals(2000, tape2.get("totalSpace").asLong() - tape2.get("freeSpace").asLong());

		// Sent twice, but only three rows remain, so the second call adds no duplicates for
		// folders already registered.
		server.send("{\"act\":\"addAuto\",\"userId\":7}");
		server.send("{\"act\":\"addAuto\",\"userId\":7}");
		List<List<Object>> rows = server.rows("SELECT storage, free_space, total_space FROM video_storage ORDER BY id");
		assertEquals(3, rows.size());
		// tape1's row keeps the values it was inserted with, while the added rows get sizes
		// measured from the disk.
		assertEquals(List.of(tape1.toString(), 5_000L, 5_000L), rows.get(0));
		assertTrue((Long) rows.get(1).get(1) > 0 && (Long) rows.get(2).get(2) > 0);

		FileUtils.writeByteArrayToFile(tape1.resolve("old/y.bin").toFile(), new byte[3000]);
		// Content and access dates are set so that formatting has something to clear.
		server.update("UPDATE video_storage SET last_write = now(), last_access = now() WHERE id = 1");
		JsonNode reply = server.send("{\"act\":\"formatVols\",\"userId\":7,\"videoStorageId\":1}");
		assertEquals(tape1.toString(), reply.get("storage").asText());
		assertEquals(0, reply.get("usedSpace").asLong());
		assertEquals(reply.get("freeSpace").asLong(), reply.get("totalSpace").asLong());
		assertEquals(0, tape1.toFile().list().length);
		List<Object> row = server.rows("SELECT free_space, used_space, total_space, last_write, last_access FROM video_storage WHERE id = 1").get(0);
		assertEquals(List.of(reply.get("freeSpace").asLong(), 0L, reply.get("totalSpace").asLong()), row.subList(0, 3));
		// Formatting sets used_space to 0, free space to total, and last_write and last_access to
		// null.
		assertNull(row.get(3));
		assertNull(row.get(4));
	}

	@Test
	void delStorageVideoFilesRemovesFileOperationsAndViewCopies() throws Exception {
		server.insertStorage(9, "tape9", 10_000_000_000L);
		// A known used_space lets the later decrease by the file size be checked.
		server.update("UPDATE video_storage SET used_space = 5000000 WHERE id = 9");
		Path stored = server.insertStoredFile(5, 1, 9, REL + "clip~5.mp4", 1);
		long size = Files.size(stored);
		Path other = server.insertStoredFile(6, 1, 9, "vf/other~6.mp4", 1);
		// a finished read with its view copy and DASH folder
		Path view = server.view.resolve(REL + "clip~5.mp4");
		FileUtils.copyFile(stored.toFile(), view.toFile());
		// A view copy and a _dash folder beside it form a finished read's output, which the
		// deletion must also remove.
		FileUtils.writeStringToFile(server.view.resolve(REL + "clip~5_dash/ch1.mpd").toFile(), "<MPD/>", "UTF-8");
		// A READ in CONVERT state for file 5; its id is kept to find its log row after the
		// deletion.
		server.update("INSERT INTO video_archive_operation (video_file_id, type, status, user_id, full_path, msg) VALUES (5, 'READ', 'CONVERT', 7, 'x', '')");
		Object readId = server.value("SELECT id FROM video_archive_operation WHERE video_file_id = 5");

		JsonNode reply = server.send("{\"act\":\"delStorageVideoFiles\",\"userId\":7,\"videoIds\":[5],\"saveRemoveInfo\":true}");
		assertNull(reply.get("error"), reply.toString());
		assertEquals(stored.toString(), reply.get("files").asText());
		// The folders left empty up to the storage root are removed, while vf stays because
		// other~6.mp4 is still in it.
		assertFalse(Files.exists(server.ltfs.resolve("tape9/vf/2020")));
		assertTrue(Files.exists(other));
		// The whole vf tree under view is gone, as it held only this file's copy and DASH folder.
		assertFalse(Files.exists(server.view.resolve("vf")));
		// The operation moves to video_archive_log under the same id, with type DELETE, leaving
		// the operation table empty.
		assertEquals("DELETE", server.value("SELECT type FROM video_archive_log WHERE id = ?", readId));
		assertEquals(0L, server.value("SELECT count(*) FROM video_archive_operation"));
		assertEquals(0L, server.value("SELECT count(*) FROM video_file WHERE id = 5"));
		// With saveRemoveInfo, the provider, registration number, relative path and size of the
		// removed file are kept.
		assertEquals(List.of(1, "А123ВС77", REL + "clip~5.mp4", size),
				server.rows("SELECT providing_video_id, reg_num, video, size_file FROM video_file_remove_info WHERE video_file_id = 5").get(0));
		List<Object> storage = server.rows("SELECT free_space, used_space, last_access FROM video_storage WHERE id = 9").get(0);
		// free_space grows by the file size and used_space shrinks by it, and last_access is set.
		assertEquals(10_000_000_000L + size, storage.get(0));
		assertEquals(5_000_000L - size, storage.get(1));
		assertNotNull(storage.get(2));

		// With saveRemoveInfo false no info row is written; removing the last file under vf still
		// leaves the tape9 folder itself.
		server.send("{\"act\":\"delStorageVideoFiles\",\"userId\":7,\"videoIds\":[6],\"saveRemoveInfo\":false}");
		assertFalse(Files.exists(other));
		assertTrue(Files.isDirectory(server.ltfs.resolve("tape9")));
		assertEquals(0L, server.value("SELECT count(*) FROM video_file_remove_info WHERE video_file_id = 6"));
	}

	@Test
	void workspaceDirsAndDirSize() throws Exception {
		FileUtils.writeByteArrayToFile(server.load.resolve("w/a.bin").toFile(), new byte[100]);
		FileUtils.writeByteArrayToFile(server.limbo.resolve("w/b.bin").toFile(), new byte[200]);
		FileUtils.writeByteArrayToFile(server.view.resolve("w/c.bin").toFile(), new byte[300]);
		JsonNode ws = server.send("{\"act\":\"getWorkspace\"}");
		// Other tests may leave files in load, so its size is compared with a direct measurement,
		// while limbo and view hold only this test's files.
		assertEquals(FileUtils.sizeOfDirectory(server.load.toFile()), ws.get("usedLoad").asLong());
		assertEquals(200, ws.get("usedLimbo").asLong());
		assertEquals(300, ws.get("usedView").asLong());
		assertTrue(ws.get("freeSpace").asLong() > 0);
		// Empties view again, so the other tests do not see this file.
		FileUtils.deleteQuietly(server.view.resolve("w").toFile());

		FileUtils.writeByteArrayToFile(server.ltfs.resolve("TApe7/z.bin").toFile(), new byte[700]);
		Files.createDirectories(server.ltfs.resolve("other"));
		// Both a full-path prefix and a bare prefix are tried; the match ignores case, since TApe7
		// is found for ta, while other is not listed.
		for (String pattern : new String[] {server.ltfs.resolve("ta").toString(), "ta"}) {
			JsonNode dirs = server.send("{\"act\":\"getDirs\",\"dirPattern\":\"" + pattern + "\"}").get("dirs");
			assertTrue(dirs.size() > 0);
			for (JsonNode dir : dirs) {
				assertTrue(Path.of(dir.get("name").asText()).getFileName().toString().toLowerCase().startsWith("ta"), dir.toString());
				assertEquals("OK", dir.get("status").asText());
			}
			assertTrue(dirs.toString().contains(server.ltfs.resolve("TApe7").toString()));
		}

		// getDirsSize reports one folder's used bytes, here its single 700-byte file, together
		// with the total and free space.
		JsonNode size = server.send("{\"act\":\"getDirsSize\",\"dir\":\"" + server.ltfs.resolve("TApe7") + "\"}").get("dirSize");
		assertEquals(server.ltfs.resolve("TApe7").toString(), size.get("name").asText());
		assertEquals(700, size.get("usedSpace").asLong());
		assertTrue(size.get("totalSpace").asLong() >= size.get("freeSpace").asLong());
		assertEquals("OK", size.get("status").asText());
	}

	@Test
	void netPathFoldersAndFilesForImport() throws Exception {
		// An existing folder gives result true; a missing one gives an error text naming the path.
		assertTrue(server.send("{\"act\":\"checkNetPath\",\"netPath\":\"" + server.load + "\"}").get("result").asBoolean());
		assertEquals("Ресурс недоступен: /no/such", server.send("{\"act\":\"checkNetPath\",\"netPath\":\"/no/such\"}").get("error").asText());

		// changeFolder creates the folder under load; a network path that does not exist is
		// refused with an error.
		server.send("{\"act\":\"changeFolder\",\"folder\":\"trip1\"}");
		assertTrue(Files.isDirectory(server.load.resolve("trip1")));
		JsonNode net = server.send("{\"act\":\"changeFolder\",\"folder\":\"\\\\\\\\server\\\\share\"}");
		assertEquals("Указанный сетевой путь не существует: \\\\server\\share", net.get("error").asText());

		FileUtils.writeByteArrayToFile(server.load.resolve("trip1/A.MP4").toFile(), new byte[10]);
		FileUtils.writeByteArrayToFile(server.load.resolve("trip1/sub/b.mp4").toFile(), new byte[20]);
		FileUtils.writeByteArrayToFile(server.load.resolve("trip1/c.txt").toFile(), new byte[30]);
		// The extension filter ignores case (A.MP4 passes .mp4) and descends into subfolders;
		// paths are relative to the folder and start with a slash. An empty list returns every
		// file.
		assertEquals(Map.of("/A.MP4", 10L, "/sub/b.mp4", 20L), files("[\".mp4\"]"));
		assertEquals(Map.of("/A.MP4", 10L, "/sub/b.mp4", 20L, "/c.txt", 30L), files("[]"));
	}

	/**
	 * Lists trip1 through filesForImport with the given JSON array of extensions, mapping each
	 * relative path to its size.
	 */
	static Map<String, Long> files(String exts) throws Exception {
		Map<String, Long> map = new HashMap<>();
		for (JsonNode f : server.send("{\"act\":\"filesForImport\",\"folder\":\"trip1\",\"fileExt\":" + exts + "}").get("files")) {
			map.put(f.get("file").asText(), f.get("size").asLong());
		}
		return map;
	}
}
