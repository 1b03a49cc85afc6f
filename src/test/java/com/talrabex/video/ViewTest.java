/*
 * Runs one server with a tape storage that holds stored file 5, and drives the download, stream,
 * screenshot, clip, restart and delete acts against it. The tests run in a fixed order because
 * each builds on what earlier ones leave behind. Test 1 makes the view copy and DASH folder that
 * tests 3 and 5 read. Tests 2 and 4 add READ rows that test 5 deletes.
 */
package com.talrabex.video;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Reading stored files back into vs.view, their DASH streams and what is made of them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ViewTest {
	static TestServer server;
	/**
	 * The relative folder is shared by the tape, the view folder and the nginx URLs, so every
	 * expected path is built from it.
	 */
	static final String REL = "vf/2020/A123BC77/20200115/";
	/**
	 * The name has Cyrillic letters and a space, and ~5 matches the id of the video file inserted
	 * in start.
	 */
	static final String VIDEO = REL + "Камера 1~5.mp4";
	static Path tape, stored, dash;

	@BeforeAll
	static void start() throws Exception {
		server = new TestServer("view").start();
		server.insertProvidingVideo(1);
		tape = server.insertStorage(1, "tape1", 10_000_000_000L);
		stored = server.insertStoredFile(5, 1, 1, VIDEO, 10);
		// The DASH folder sits beside the view copy, named as the copy without its extension plus
		// _dash.
		dash = server.view.resolve(REL + "Камера 1~5_dash");
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	static JsonNode download(int userId, int videoId) throws Exception {
		return server.send("{\"act\":\"download\",\"userId\":" + userId + ",\"videoIds\":[" + videoId + "]}");
	}

	/**
	 * Only the newest READ row of the file counts, so rows left by earlier downloads of the same
	 * file cannot satisfy the wait.
	 */
	static void awaitRead(int videoFileId, String status) throws Exception {
		TestServer.waitFor(() -> status.equals(server.value(
				"SELECT status FROM video_archive_operation WHERE video_file_id = ? AND type = 'READ' ORDER BY id DESC LIMIT 1", videoFileId)), 60);
	}

	@Test
	@Order(1)
	void downloadCopiesToViewAndConvertsToDash() throws Exception {
		// The reply's files field holds the path on tape, not the path of the view copy.
		assertEquals(stored.toString(), download(7, 5).get("files").asText());
		// A read that ends in conversion stops at CONVERT; test 2 shows that reads without
		// conversion stop at COMPLETE.
		awaitRead(5, "CONVERT");
		assertEquals("Успешно", server.value("SELECT msg FROM video_archive_operation WHERE video_file_id = 5"));
		assertArrayEquals(Files.readAllBytes(stored), Files.readAllBytes(server.view.resolve(VIDEO)));
		assertNotNull(server.value("SELECT last_read FROM video_file WHERE id = 5"));
		assertNotNull(server.value("SELECT last_access FROM video_storage WHERE id = 1"));
		String mpd = Files.readString(dash.resolve("ch1.mpd"));
		// The manifest's BaseURL points under /video/ plus the relative path, so players fetch the
		// init segment from there.
		assertTrue(mpd.contains("<BaseURL>/video/" + REL + "Камера 1~5_dash/ch1_dashinit.mp4</BaseURL>"), mpd);
		assertEquals(10.0, TestServer.duration(dash.resolve("ch1_dashinit.mp4")), 0.5);

		// the view copy exists: the read is done at once
		download(7, 5);
		// The repeated download adds a second row that is already CONVERT instead of reading the
		// file again.
		assertEquals(2L, server.value("SELECT count(*) FROM video_archive_operation WHERE video_file_id = 5 AND status = 'CONVERT'"));
	}

	@Test
	@Order(2)
	void smallOrUnknownFileEndsCompleteWithoutConversion() throws Exception {
		// The 500 000 and 1 200 000 bytes are all zeros. The rows are inserted by hand with SQL
		// because the files are written here rather than by insertStoredFile.
		Path small = tape.resolve(REL + "small~6.mp4");
		FileUtils.writeByteArrayToFile(small.toFile(), new byte[500_000]);
		server.update("INSERT INTO video_file (id, providing_video_id, storage_id, video, size_file) VALUES (6, 1, 1, ?, 500000)", REL + "small~6.mp4");
		Path unknown = tape.resolve(REL + "noise~8.bin");
		FileUtils.writeByteArrayToFile(unknown.toFile(), new byte[1_200_000]);
		server.update("INSERT INTO video_file (id, providing_video_id, storage_id, video, size_file) VALUES (8, 1, 1, ?, 1200000)", REL + "noise~8.bin");
		download(7, 6);
		download(7, 8);
		awaitRead(6, "COMPLETE");
		awaitRead(8, "COMPLETE");
		// The small file still gets its view copy; neither file gets a _dash folder.
		assertTrue(Files.exists(server.view.resolve(REL + "small~6.mp4")));
		assertFalse(Files.exists(server.view.resolve(REL + "small~6_dash")));
		assertFalse(Files.exists(server.view.resolve(REL + "noise~8_dash")));
	}

	@Test
	@Order(3)
	void streamsScreenshotAndClip() throws Exception {
		// The source id is the bare file name, while each URL joins server.nginx with the relative
		// path. The one stream is ch1 from the DASH folder made in test 1.
		JsonNode streams = server.send("{\"act\":\"getVideoStreams\",\"videoName\":\"" + VIDEO + "\",\"videoExt\":\".mpd\"}");
		assertEquals("Камера 1~5.mp4", streams.at("/source/id").asText());
		assertEquals(server.nginx + "/" + VIDEO, streams.at("/source/url").asText());
		assertEquals(1, streams.get("streams").size());
		assertEquals("ch1", streams.at("/streams/0/id").asText());
		assertEquals(server.nginx + "/" + REL + "Камера 1~5_dash/ch1.mpd", streams.at("/streams/0/url").asText());
		JsonNode none = server.send("{\"act\":\"getVideoStreams\",\"videoName\":\"" + REL + "small~6.mp4\",\"videoExt\":\".mpd\"}");
		// A file without a DASH folder still answers, with an empty streams array.
		assertEquals(0, none.get("streams").size());

		String shot = "{\"act\":\"getScreenshot\",\"videoFile\":\"" + VIDEO + "\",\"timestamp\":\"00:00:05\",\"channel\":\"ch1\"}";
		JsonNode picture = server.send(shot);
		// The picture is named from the base name, the channel and the timestamp with its colons
		// turned to underscores, and it is stored in the DASH folder.
		assertEquals(server.nginx + "/" + REL + "Камера 1~5_dash/Камера 1~5_ch1_00_00_05.jpg", picture.at("/source/url").asText());
		Path jpg = dash.resolve("Камера 1~5_ch1_00_00_05.jpg");
		byte[] jpeg = Files.readAllBytes(jpg);
		// 0xFF 0xD8 is the start marker every JPEG file begins with.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		long made = Files.getLastModifiedTime(jpg).toMillis();
		// The pause lets a rewrite of the picture show up as a later modification time. The equal
		// times then show that the second identical request reused the file.
		Thread.sleep(20);
		assertEquals(picture, server.send(shot));
		assertEquals(made, Files.getLastModifiedTime(jpg).toMillis());
		// Both a videoFile and a channel that climb out with ../ must be refused with the
		// invalid-file-name error.
		for (String bad : new String[] {"\"videoFile\":\"../../x\",\"channel\":\"ch1\"", "\"videoFile\":\"" + VIDEO + "\",\"channel\":\"../../../../../../../x\""}) {
			JsonNode error = server.send("{\"act\":\"getScreenshot\"," + bad + ",\"timestamp\":\"00:00:05\"}");
			assertTrue(error.get("error").asText().contains("Недопустимое имя файла: "), error.toString());
		}

		JsonNode clip = server.send("{\"act\":\"getClip\",\"videoFile\":\"" + VIDEO + "\",\"timeStart\":\"00:00:02\",\"timeEnd\":\"00:00:06\",\"channel\":\"ch1\"}");
		assertEquals(server.nginx + "/" + REL + "Камера 1~5_dash/Камера 1~5_ch1_00_00_02-00_00_06.mp4", clip.at("/source/url").asText());
		// A clip from 00:00:02 to 00:00:06 should last 4 seconds, allowing 0.2 seconds either way.
		assertEquals(4.0, TestServer.duration(dash.resolve("Камера 1~5_ch1_00_00_02-00_00_06.mp4")), 0.2);
	}

	@Test
	@Order(4)
	void restartOfAReadQueuesItAgain() throws Exception {
		server.insertStoredFile(7, 1, 1, REL + "other~7.mp4", 2);
		// The READ row is left in ERROR, as a stopped read would be, so that restartOperation has
		// something to queue again.
		server.update("INSERT INTO video_archive_operation (video_file_id, type, status, user_id, full_path, msg) VALUES (7, 'READ', 'ERROR', 7, 'x', 'stopped')");
		Object id = server.value("SELECT id FROM video_archive_operation WHERE video_file_id = 7");
		// vaoIds is sent as a string of operation ids, and success shows as a reply without an
		// error field.
		JsonNode reply = server.send("{\"act\":\"restartOperation\",\"userId\":7,\"vaoIds\":\"" + id + "\"}");
		assertTrue(reply.get("error") == null, reply.toString());
		awaitRead(7, "COMPLETE");
		assertTrue(Files.exists(server.view.resolve(REL + "other~7.mp4")));
	}

	@Test
	@Order(5)
	void userVideoSizeAndDeletingViewCopies() throws Exception {
		// User 8 now reads the file that user 7 already holds in view, so two READ rows share one
		// copy.
		download(8, 5);
		// The expected size is the view copy plus the whole DASH folder, which includes the
		// picture and the clip made in test 3.
		long expected = Files.size(server.view.resolve(VIDEO)) + FileUtils.sizeOfDirectory(dash.toFile());
		assertEquals(expected, server.send("{\"act\":\"userVideoSize\",\"userId\":8}").get("userVideoSize").asLong());

		// two readers share the copy: only the row of user 8 goes
		Object user8 = server.value("SELECT id FROM video_archive_operation WHERE video_file_id = 5 AND user_id = 8");
		// videoIds here carries operation row ids, not video file ids.
		server.send("{\"act\":\"delViewVideoFiles\",\"userId\":8,\"videoIds\":[" + user8 + "]}");
		assertEquals(0L, server.value("SELECT count(*) FROM video_archive_operation WHERE user_id = 8"));
		// The deleted operation keeps its id in video_archive_log, with type DELETE.
		assertEquals("DELETE", server.value("SELECT type FROM video_archive_log WHERE id = ?", user8));
		// The copy stays because user 7's rows still point to it.
		assertTrue(Files.exists(server.view.resolve(VIDEO)));

		List<List<Object>> rest = server.rows("SELECT id FROM video_archive_operation WHERE type = 'READ'");
		StringBuilder ids = new StringBuilder();
		// The ids are joined with commas; the list holds every READ row left from tests 1, 2 and
		// 4.
		for (List<Object> row : rest) ids.append(ids.length() > 0 ? "," : "").append(row.get(0));
		server.send("{\"act\":\"delViewVideoFiles\",\"userId\":7,\"videoIds\":[" + ids + "]}");
		// Every remaining operation was a READ, so none is left.
		assertEquals(0L, server.value("SELECT count(*) FROM video_archive_operation"));
		// The whole vf tree under the view folder goes, but the view folder itself is kept.
		assertFalse(Files.exists(server.view.resolve("vf")));
		assertTrue(Files.isDirectory(server.view));
		assertEquals(0L, server.send("{\"act\":\"userVideoSize\",\"userId\":7}").get("userVideoSize").asLong());
	}
}
