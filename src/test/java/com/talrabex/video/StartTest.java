/*
 * Starts one worker with the default config and checks its start-up log, the information commands,
 * and the replies to an unknown act and to a request with the wrong header.
 */
package com.talrabex.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The worker's start and the commands every client needs. */
class StartTest {
	static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		server = new TestServer("start").start();
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	@Test
	void startsWithRealVersionAndAnswersInfoCommands() throws Exception {
		// This line is logged when recovery finds nothing to do, so waiting for it lets start-up
		// reach that point.
		TestServer.waitFor(() -> server.log().contains("Нет заданий для восстановления"), 20);
		// Captures the version and build time from the log, so getVersion can be compared with
		// them.
		Matcher m = Pattern.compile("version module: (1\\.0\\.0 \\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d])").matcher(server.log());
		assertTrue(m.find(), server.log());

		assertEquals(m.group(1), server.send("{\"act\":\"getVersion\"}").get("version").asText());
		assertEquals(server.load.toString(), server.send("{\"act\":\"getLoadPath\"}").get("loadPath").asText());
		// getVideoFolder returns the URL given as vs.nginx in the config.
		assertEquals(server.nginx, server.send("{\"act\":\"getVideoFolder\"}").get("folder").asText());
	}

	@Test
	void unknownActAndWrongHeader() throws Exception {
		JsonNode reply = server.send("{\"act\":\"noSuchAct\"}");
		assertEquals("Неизвестная команда act: noSuchAct", reply.get("error").asText());

		// A header other than STRT gets no reply: the connection closes, so sendRaw returns null.
		assertNull(server.sendRaw(0x58585858, "{\"act\":\"getVersion\"}"));
	}
}
