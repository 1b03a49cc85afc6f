/*
 * Starts VideoTesterMain as its own process with the argument genConverted. It checks that
 * getVersion answers with a version and a bracketed date and time. It then files a clip under a
 * network path, saves its providing video to tape and compares the tape copy with the source
 * bytes.
 */
package com.talrabex.video;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** VideoTesterMain, the worker's twin, as its own process. */
class TesterMainTest {
	@Test
	void startsWithGenConvertedAnswersVersionAndCopiesFromTheNetwork() throws Exception {
		try (TestServer server = new TestServer("tester").start("VideoTesterMain", "genConverted")) {
			assertTrue(server.send("{\"act\":\"getVersion\"}").get("version").asText().matches("1\\.0\\.0 \\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d]"));

			server.insertProvidingVideo(4);
			server.insertStorage(1, "tape1", 10_000_000_000L);
			String unc = "\\\\server\\share\\clip2.mp4";
			byte[] data = ArchiveTest.newFile(server.dir.resolve(unc), 3000);
			server.insertVideoFile(41, 4, unc, 3000);
			// Points ArchiveTest's static server at this process, so the ArchiveTest helpers
			// called next run against it.
			ArchiveTest.server = server;
			ArchiveTest.saveToTape(4, "");
			ArchiveTest.awaitWritten(41);
			// The tape copy keeps the source name with "~" and the video file id inserted before
			// the extension: clip2.mp4 with id 41 becomes clip2~41.mp4.
			Path stored = server.ltfs.resolve("tape1/vf/2020/A123BC77/20200115/clip2~41.mp4");
			assertArrayEquals(data, java.nio.file.Files.readAllBytes(stored));
		}
	}
}
