/*
 * Runs the worker with vs.fileMode=ltfs, where listing and formatting volumes go through the
 * command-line tools that TestServer puts first on the PATH. The tests check the getVols and
 * formatVols replies against the storage rows and folders. A second server points vs.cmd.info at a
 * command that does not exist, to check the error reply.
 */
package com.talrabex.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** vs.fileMode=ltfs: the volumes come from the tape library's tools (their stand-ins in stubs/bin). */
class LtfsTest {
	static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		// One server is shared by every test in the class; stop ends it and deletes its folder.
		server = new TestServer("ltfs", "vs.fileMode=ltfs").start();
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	@Test
	void volsAndFormatThroughTheTools() throws Exception {
		Path tape1 = server.insertStorage(1, "tape1", 1);
		server.insertStorage(2, "tape2", 1);
		// Marking storage 2 as a cartridge archive makes formatVols refuse it at the end of the
		// test.
		server.update("UPDATE video_storage SET is_cartridge_archive = true WHERE id = 2");
		FileUtils.writeByteArrayToFile(tape1.resolve("vf/x.bin").toFile(), new byte[5000]);

		JsonNode vols = server.send("{\"act\":\"getVols\"}").get("vols");
		assertEquals(2, vols.size());
		JsonNode vol = vols.get(0);
		assertEquals(tape1.toString(), vol.get("name").asText());
		assertEquals("Mounted.", vol.get("status").asText());
		assertTrue(vol.get("totalSpace").asLong() >= vol.get("freeSpace").asLong() && vol.get("freeSpace").asLong() > 1L << 20);
		long free = vol.get("freeSpace").asLong();
		// freeSpace must be a whole number of tenths of a GiB, so converting it to GiB, rounding
		// to one decimal and converting back gives the same bytes: 1610612736 is 15 tenths, that
		// is 1.5 GiB, and 1.5 * 2^30 gives 1610612736 again.
		assertEquals(Math.round(Math.round(free * 10.0 / (1L << 30)) / 10.0 * (1L << 30)), free, "a size in GiB with one decimal");

		JsonNode reply = server.send("{\"act\":\"formatVols\",\"userId\":7,\"videoStorageId\":1}");
		assertEquals(tape1.toString(), reply.get("storage").asText());
		// Formatting empties the folder, so the 5000-byte file written above is gone.
		assertEquals(0, tape1.toFile().list().length);
		assertEquals(reply.get("totalSpace").asLong() - reply.get("freeSpace").asLong(), reply.get("usedSpace").asLong());
		// The free space in the reply is also written to the storage row.
		assertEquals(reply.get("freeSpace").asLong(), server.value("SELECT free_space FROM video_storage WHERE id = 1"));

		JsonNode archived = server.send("{\"act\":\"formatVols\",\"userId\":7,\"videoStorageId\":2}");
		assertTrue(archived.get("error").asText().contains("Нельзя форматировать при наличии изъятых носителей."), archived.toString());
	}

	@Test
	void failingInfoToolAnswersErrorAndNoVols() throws Exception {
		// try-with-resources closes this second server even when an assertion fails.
		try (TestServer broken = new TestServer("ltfsbroken", "vs.fileMode=ltfs", "vs.cmd.info=noSuchTool").start()) {
			JsonNode reply = broken.send("{\"act\":\"getVols\"}");
			assertTrue(reply.get("error").asText().startsWith("Ошибка при опросе списка носителей"), reply.toString());
			// Even with the error, the reply still carries a vols array, and it is empty.
			assertEquals(0, reply.get("vols").size());
		}
	}
}
