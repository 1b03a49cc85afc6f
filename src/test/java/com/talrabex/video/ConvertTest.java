/*
 * Builds sample files in ten container formats from one H.264 stream made by ffmpeg, puts them
 * directly on tape1 with video_file rows, requests a download of all of them, and checks that each
 * gets a DASH folder in view with one manifest per camera and about SECONDS of video. start must
 * run first: it makes the raw stream and splits it into access units, which every builder reuses.
 * A second test feeds an MP4 made of only an ftyp header and zero padding, and expects the
 * decoder's error text in the operation message.
 */
package com.talrabex.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Every decoder of ConvertUtils.formats converts a file of its own format, read back through the
 * server. The files are built here from ffmpeg's H.264 output in each format's framing.
 */
class ConvertTest {
	static final String REL = "vf/2020/A123BC77/20200115/";
	static final int SECONDS = 5;
	static TestServer server;
	static Path tape;
	static List<byte[]> frames;

	@BeforeAll
	static void start() throws Exception {
		// Sets the file copy to symbolic links; at the end the view copy of mp4~101.mp4 must be a
		// symbolic link.
		server = new TestServer("convert", "vs.fileCopy=symbolic-link").start();
		server.insertProvidingVideo(1);
		tape = server.insertStorage(1, "tape1", 10_000_000_000L);
		Path raw = server.dir.resolve("raw.h264");
		// Makes five seconds of a 640x360 test pattern at 25 fps with a keyframe every 25 frames,
		// at qp 16 (each sample built from it must exceed 1,000,000 bytes). An access unit
		// delimiter is inserted before each frame so that accessUnits can cut on it.
		TestServer.ffmpeg("-f", "lavfi", "-i", "testsrc2=size=640x360:rate=25", "-t", String.valueOf(SECONDS), "-c:v", "libx264",
				"-preset", "ultrafast", "-qp", "16", "-g", "25", "-pix_fmt", "yuv420p", "-bsf:v", "h264_metadata=aud=insert", "-f", "h264", raw.toString());
		frames = accessUnits(Files.readAllBytes(raw));
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/** The Annex-B stream cut before each access unit delimiter (00 00 00 01 09). */
	static List<byte[]> accessUnits(byte[] raw) {
		// Looks for a 4-byte start code followed by a NAL header whose low five bits are 9. Each
		// piece runs from one delimiter to the next, and the last runs to the end. Starting the
		// scan at 1 keeps the first piece non-empty when the stream opens with a delimiter. A
		// delimiter behind a 3-byte start code is not matched.
		List<byte[]> list = new ArrayList<>();
		int start = 0;
		for (int i = 1; i + 4 < raw.length; i++) {
			if (raw[i] == 0 && raw[i + 1] == 0 && raw[i + 2] == 0 && raw[i + 3] == 1 && (raw[i + 4] & 0x1F) == 9) {
				list.add(Arrays.copyOfRange(raw, start, i));
				start = i;
			}
		}
		list.add(Arrays.copyOfRange(raw, start, raw.length));
		return list;
	}

	static boolean isKey(byte[] frame) {
		// True when a 3-byte start code comes before a NAL of type 5. A 4-byte code matches as
		// well, since its last three bytes are 00 00 01.
		for (int i = 0; i + 4 < frame.length; i++) {
			if (frame[i] == 0 && frame[i + 1] == 0 && frame[i + 2] == 1 && (frame[i + 3] & 0x1F) == 5) return true;
		}
		return false;
	}

	/**
	 * A little-endian buffer of fixed size; writing past that size throws BufferOverflowException.
	 */
	static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	static byte[] all(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) out.writeBytes(p);
		return out.toByteArray();
	}

	/**
	 * Remuxes the raw stream at 25 fps into the named ffmpeg format, without re-encoding.
	 */
	static byte[] ffmpegFile(String format) throws Exception {
		Path out = server.dir.resolve("sample." + format);
		TestServer.ffmpeg("-r", "25", "-f", "h264", "-i", server.dir.resolve("raw.h264").toString(), "-c:v", "copy", "-f", format, out.toString());
		return Files.readAllBytes(out);
	}

	/** Everfocus: 32-byte block headers "hFfE", tag 0x3C, 0x4878, block index, camera at 28; the size at 32. */
	static byte[] everfocus() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int idx = 0;
		for (byte[] frame : frames) {
			for (int cam = 0; cam < 2; cam++) {
				ByteBuffer h = le(36);
				// The index runs from 1 across both cameras, and each frame is written twice, once
				// with camera 0 and once with camera 1.
				h.putInt(0x45664668).putInt(1_600_000_000).putShort((short) 0).putShort((short) 0x3C).put((byte) 0).put((byte) 0)
						.putShort((short) 0x4878).putInt(++idx).putLong(0).put((byte) cam).put((byte) 0x25).putShort((short) 0).putInt(frame.length);
				out.writeBytes(h.array());
				out.writeBytes(frame);
				// Pads the header plus the frame to a multiple of 32. For a 100-byte frame: 136 %
				// 32 = 8, so 24 zero bytes are added; the outer % 32 adds nothing when the total
				// is already a multiple.
				out.writeBytes(new byte[(32 - (36 + frame.length) % 32) % 32]);
			}
		}
		return out.toByteArray();
	}

	/** ParkCity: 2-byte dup, camera, mask 0xFD (0xFC adds 8 bytes), size; two cameras. */
	static byte[] parkCityNew() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < frames.size(); i++) {
			for (int cam = 0; cam < 2; cam++) {
				// Frames with i % 10 == 5 take mask 0xFC and 8 extra bytes of -1, which makes the
				// header 16 bytes instead of 8 and exercises the other header form.
				boolean extra = i % 10 == 5;
				ByteBuffer h = le(extra ? 16 : 8);
				h.putShort((short) 0).put((byte) cam).put((byte) (extra ? 0xFC : 0xFD));
				if (extra) h.putLong(-1L);
				h.putInt(frames.get(i).length);
				out.writeBytes(h.array());
				out.writeBytes(frames.get(i));
			}
		}
		return out.toByteArray();
	}

	/** Testwell: "Teswell " in a 512-byte header, then 32 KiB blocks of a 64-byte header (camera at 8) and data. */
	static byte[] testwell() {
		byte[] raw = all(frames.toArray(new byte[0][]));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(Arrays.copyOf("Teswell ".getBytes(StandardCharsets.US_ASCII), 512));
		// Each 32 KiB block holds a 64-byte zero header and 32,704 data bytes. The joined stream
		// is cut without regard to frame edges, and the last block may be short.
		int chunk = 32 * 1024 - 64;
		for (int pos = 0; pos < raw.length; pos += chunk) {
			byte[] head = new byte[64];
			out.writeBytes(head);
			out.writeBytes(Arrays.copyOfRange(raw, pos, Math.min(raw.length, pos + chunk)));
		}
		return out.toByteArray();
	}

	/** Hikvision: "IMKH" and 36 header bytes, then a program stream whose map gives stream 0xE0 the type 0x1B. */
	static byte[] hikvision() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(Arrays.copyOf("IMKH".getBytes(StandardCharsets.US_ASCII), 40));
		byte[] pack = {0, 0, 1, (byte) 0xBA, 0x44, 0, 4, 0, 4, 1, 1, (byte) 0x89, (byte) 0xC3, (byte) 0xF8};
		byte[] map = {0, 0, 1, (byte) 0xBC, 0, 14, (byte) 0x80, 1, 0, 0, 0, 4, 0x1B, (byte) 0xE0, 0, 0, 0, 0, 0, 0};
		for (int i = 0; i < frames.size(); i++) {
			out.writeBytes(pack);
			if (i == 0) out.writeBytes(map);
			byte[] frame = frames.get(i);
			// PTS in 90 kHz ticks: 3600 per frame at 25 fps, starting at 3600.
			long pts = 3600L * (i + 1);
			// Frames longer than 60,000 bytes are split over several PES packets so that each
			// length fits in 16 bits; only the first packet carries the PTS.
			for (int pos = 0; pos < frame.length; pos += 60000) {
				byte[] part = Arrays.copyOfRange(frame, pos, Math.min(frame.length, pos + 60000));
				boolean first = pos == 0;
				ByteBuffer h = ByteBuffer.allocate(first ? 14 : 9);
				// The PES length counts the bytes after the length field: 3 header bytes plus 5
				// PTS bytes in the first packet, 3 alone in later ones, plus the payload.
				h.putInt(0x1E0).putShort((short) ((first ? 8 : 3) + part.length)).put((byte) 0x80);
				if (first) {
					// Spreads the PTS over five bytes: bits 32-30 under the prefix 0x21, then bits
					// 29-15 and bits 14-0, each group followed by a 1 marker bit.
					h.put((byte) 0x80).put((byte) 5).put((byte) (0x21 | ((pts >> 29) & 0x0E)))
							.putShort((short) (((pts >> 14) & 0xFFFE) | 1)).putShort((short) (((pts << 1) & 0xFFFE) | 1));
				} else {
					h.put((byte) 0).put((byte) 0);
				}
				out.writeBytes(h.array());
				out.writeBytes(part);
			}
		}
		return out.toByteArray();
	}

	/** DHAV frames: header, the extension with size, codec (H.264) and rate, the frame, trailer "dhav" and length. */
	static byte[] dhav() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// i / 25 adds 1 to the lowest field of this packed value every 25 frames.
		int date = (20 << 26) | (1 << 22) | (15 << 17) | (10 << 12);
		for (int i = 0; i < frames.size(); i++) {
			byte[] frame = frames.get(i);
			// The length counts the 24-byte header, the 8-byte extension, the frame and the 8-byte
			// trailer, and the trailer repeats it.
			int length = 24 + 8 + frame.length + 8;
			ByteBuffer h = le(32);
			// isKey chooses 0xFD for keyframes and 0xFC for other frames. The short steps by 40
			// per frame, the size is written as 640/8 = 80 and 360/8 = 45, and the rate as 25.
			h.put("DHAV".getBytes(StandardCharsets.US_ASCII)).put((byte) (isKey(frame) ? 0xFD : 0xFC)).put(new byte[3])
					.putInt(i + 1).putInt(length).putInt(date + i / 25).putShort((short) (i * 40)).put((byte) 8).put((byte) 0)
					.put(new byte[] {(byte) 0x80, 0, 640 / 8, 360 / 8, (byte) 0x81, 0, 2, 25});
			out.writeBytes(h.array());
			out.writeBytes(frame);
			out.writeBytes("dhav".getBytes(StandardCharsets.US_ASCII));
			out.writeBytes(le(4).putInt(length).array());
		}
		return out.toByteArray();
	}

	/**
	 * Pads the magic with zeros up to size bytes and puts the data after it: DAHUA gets 1 KiB and
	 * DHII 384 KiB in front of the same DHAV stream.
	 */
	static byte[] prefixed(String magic, int size, byte[] data) {
		return all(Arrays.copyOf(magic.getBytes(StandardCharsets.US_ASCII), size), data);
	}

	@Test
	void everyFormatIsConvertedToDash() throws Exception {
		Map<String, byte[]> files = new LinkedHashMap<>();
		files.put("mp4~101.mp4", ffmpegFile("mp4"));
		files.put("avi~102.avi", ffmpegFile("avi"));
		files.put("ts~103.ts", ffmpegFile("mpegts"));
		files.put("everfocus~104.avr", everfocus());
		files.put("parkcity~105.h264", parkCityNew());
		files.put("testwell~106.h264", testwell());
		files.put("hikvision~107.ps", hikvision());
		files.put("dhav~108.dav", dhav());
		files.put("dahua~109.dav", prefixed("DAHUA", 1024, dhav()));
		files.put("dhii~110.dav", prefixed("DHII", 384 * 1024, dhav()));
		// Ids run from 101 in insertion order, which LinkedHashMap keeps, so each matches the ~id
		// in its file name.
		int id = 101;
		StringBuilder ids = new StringBuilder();
		for (Map.Entry<String, byte[]> e : files.entrySet()) {
			assertTrue(e.getValue().length > 1_000_000, e.getKey());
			Path file = tape.resolve(REL + e.getKey());
			Files.createDirectories(file.getParent());
			Files.write(file, e.getValue());
			server.update("INSERT INTO video_file (id, providing_video_id, storage_id, video, size_file) VALUES (?, 1, 1, ?, ?)",
					id, REL + e.getKey(), e.getValue().length);
			ids.append(ids.length() > 0 ? "," : "").append(id++);
		}
		server.send("{\"act\":\"download\",\"userId\":7,\"videoIds\":[" + ids + "]}");
		// Waits, with a limit of 180, until no operation is left in NEW or CONVERTING.
		TestServer.waitFor(() -> server.value("SELECT count(*) FROM video_archive_operation WHERE status IN ('NEW', 'CONVERTING')").equals(0L), 180);

		for (String name : files.keySet()) {
			assertEquals("Успешно", server.value("SELECT o.msg FROM video_archive_operation o JOIN video_file f ON f.id = o.video_file_id WHERE f.video = ?", REL + name), name);
			// The DASH output goes to view under the same relative folder, named after the file
			// without its extension plus _dash, for example mp4~101_dash.
			Path dash = server.view.resolve(REL + name.substring(0, name.lastIndexOf('.')) + "_dash");
			// Only the two-camera builders produce ch1 and ch2; no file may produce a ch3
			// manifest.
			boolean twoCameras = name.startsWith("everfocus") || name.startsWith("parkcity");
			for (String ch : twoCameras ? new String[] {"ch1", "ch2"} : new String[] {"ch1"}) {
				String mpd = Files.readString(dash.resolve(ch + ".mpd"));
				assertTrue(mpd.contains("<BaseURL>/video/" + REL + dash.getFileName() + "/" + ch + "_dashinit.mp4</BaseURL>"), name + mpd);
				// ffmpeg's dhav demuxer finds the frames behind the DHII header from the file's end and may miss the first second
				double missed = name.startsWith("dhii") ? 1 : 0;
				// The expected duration is 5 s within 0.5. For DHII it is 4.5 within 1, which
				// allows 3.5 to 5.5 and covers a missed first second.
				assertEquals(SECONDS - missed / 2, TestServer.duration(dash.resolve(ch + "_dashinit.mp4")), 0.5 + missed / 2, name + " " + ch);
			}
			assertFalse(Files.exists(dash.resolve("ch3.mpd")), name);
		}
		assertTrue(Files.isSymbolicLink(server.view.resolve(REL + "mp4~101.mp4")));
	}

	@Test
	void failedToolShowsItsOutput() throws Exception {
		// An ftyp header padded with zeros to 1,200,000 bytes, with no moov box after it.
		byte[] data = prefixed("\0\0\0\u0018ftypisom", 1_200_000, new byte[0]);
		Path file = tape.resolve(REL + "broken~111.mp4");
		Files.createDirectories(file.getParent());
		Files.write(file, data);
		server.update("INSERT INTO video_file (id, providing_video_id, storage_id, video, size_file) VALUES (111, 1, 1, ?, ?)", REL + "broken~111.mp4", data.length);
		server.send("{\"act\":\"download\",\"userId\":7,\"videoIds\":[111]}");
		// The operation still ends COMPLETE; the tool's own output is carried in msg.
		TestServer.waitFor(() -> "COMPLETE".equals(server.value("SELECT status FROM video_archive_operation WHERE video_file_id = 111")), 60);
		String msg = (String) server.value("SELECT msg FROM video_archive_operation WHERE video_file_id = 111");
		assertTrue(msg.startsWith("Ошибка при декодировании файла. Декодер:MP4Codec") && msg.contains("moov atom not found"), msg);
	}
}
