package com.talrabex.video;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;

/**
 * A worker started as its own process with a fresh config folder, working folders and databases
 * on the throwaway PostgreSQL server of scripts/test.sh (VW_TEST_PG_PORT), and a client of its socket.
 */
public class TestServer implements AutoCloseable {
	public static final ObjectMapper JSON = new ObjectMapper();
	public static final Path ROOT = Paths.get("").toAbsolutePath();
	public final Path dir, load, ltfs, limbo, view;
	public final String nginx = "http://localhost/video";
	public final int port;
	private final String dbMain, dbNav;
	private Process process;

	/** extraProps: further lines of config.properties, such as "vs.fileMode=ltfs". */
	public TestServer(String name, String... extraProps) throws Exception {
		dir = Files.createTempDirectory("vw-" + name).toRealPath();
		load = Files.createDirectories(dir.resolve("load"));
		ltfs = Files.createDirectories(dir.resolve("ltfs"));
		limbo = Files.createDirectories(dir.resolve("limbo"));
		view = Files.createDirectories(dir.resolve("view"));
		FileUtils.copyDirectory(ROOT.resolve("config/bat").toFile(), dir.resolve("bat").toFile());
		dir.resolve("bat").toFile().listFiles(f -> f.setExecutable(true));
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			port = s.getLocalPort();
		}
		dbMain = "vw_" + name.toLowerCase() + "_main";
		dbNav = "vw_" + name.toLowerCase() + "_nav";
		createDb(dbMain, "schema.sql");
		createDb(dbNav, "schema-nav.sql");
		List<String> props = new ArrayList<>(List.of("vs.load=" + load, "vs.ltfs=" + ltfs, "vs.limbo=" + limbo,
				"vs.view=" + view, "vs.host=localhost", "vs.host.port=" + port, "vs.nginx=" + nginx,
				"vs.cntDriver=2", "vs.convThread=2", "vs.copyThread=1",
				"db.main.url=" + url(dbMain), "db.main.user=postgres", "db.main.password=",
				"db.nav.url=" + url(dbNav), "db.nav.user=postgres", "db.nav.password="));
		props.addAll(List.of(extraProps));
		Files.write(dir.resolve("config.properties"), props, StandardCharsets.UTF_8);
	}

	private static String url(String db) {
		String pgPort = System.getenv("VW_TEST_PG_PORT");
		if (pgPort == null) throw new IllegalStateException("VW_TEST_PG_PORT is not set: run the tests with scripts/test.sh");
		return "jdbc:postgresql://127.0.0.1:" + pgPort + "/" + db;
	}

	private static void createDb(String db, String schema) throws Exception {
		try (Connection c = DriverManager.getConnection(url("postgres"), "postgres", ""); Statement st = c.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
			st.execute("CREATE DATABASE " + db);
		}
		try (Connection c = DriverManager.getConnection(url(db), "postgres", ""); Statement st = c.createStatement()) {
			st.execute(Files.readString(ROOT.resolve("src/main/resources/" + schema)));
		}
	}

	/** Starts com.talrabex.video.worker.MAIN with this config folder and waits for its socket. */
	public TestServer start(String main, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"),
				"com.talrabex.video.worker." + main, dir.toString()));
		cmd.addAll(List.of(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("out.log").toFile()));
		pb.environment().put("PATH", ROOT.resolve("stubs/bin") + ":" + System.getenv("PATH"));
		process = pb.start();
		waitFor(() -> {
			if (!process.isAlive()) throw new IllegalStateException("server ended: " + log());
			try (Socket s = new Socket("localhost", port)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		}, 30);
		return this;
	}

	public TestServer start() throws Exception {
		return start("VideoWorkerMain");
	}

	public void stop() throws Exception {
		if (process != null && process.isAlive()) {
			process.destroy();
			if (!process.waitFor(15, java.util.concurrent.TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
		}
	}

	/** Stops the server and removes its folder. */
	@Override
	public void close() throws Exception {
		stop();
		FileUtils.deleteQuietly(dir.toFile());
	}

	/** The server's output so far. */
	public String log() throws IOException {
		Path out = dir.resolve("out.log");
		return Files.exists(out) ? Files.readString(out) : "";
	}

	/** Sends a request framed as STRT, length, UTF-8 JSON and reads the reply of the same frame. */
	public JsonNode send(String json) throws Exception {
		byte[] reply = sendRaw(0x53545254, json);
		if (reply == null) throw new IOException("no reply to " + json);
		return JSON.readTree(reply);
	}

	/** The reply's JSON bytes, or null when the server closed the connection without one. */
	public byte[] sendRaw(int head, String json) throws Exception {
		try (Socket s = new Socket("localhost", port)) {
			s.setSoTimeout(120_000);
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			// one write, as the server takes the header from its first read
			java.io.ByteArrayOutputStream frame = new java.io.ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(frame);
			out.writeInt(head);
			out.writeInt(body.length);
			out.write(body);
			s.getOutputStream().write(frame.toByteArray());
			DataInputStream in = new DataInputStream(s.getInputStream());
			int first = in.read();
			if (first < 0) return null;
			byte[] rest = new byte[7];
			in.readFully(rest);
			int len = ((rest[3] & 0xFF) << 24) | ((rest[4] & 0xFF) << 16) | ((rest[5] & 0xFF) << 8) | (rest[6] & 0xFF);
			if (((first << 24) | ((rest[0] & 0xFF) << 16) | ((rest[1] & 0xFF) << 8) | (rest[2] & 0xFF)) != 0x53545254)
				throw new IOException("reply header is not STRT");
			byte[] reply = new byte[len];
			in.readFully(reply);
			return reply;
		}
	}

	public Connection db() throws Exception {
		return DriverManager.getConnection(url(dbMain), "postgres", "");
	}

	public Connection nav() throws Exception {
		return DriverManager.getConnection(url(dbNav), "postgres", "");
	}

	/** Runs an insert, update or delete on the main database. */
	public int update(String sql, Object... params) throws Exception {
		try (Connection c = db(); PreparedStatement ps = prepare(c, sql, params)) {
			return ps.executeUpdate();
		}
	}

	/** The rows of a query on the main database, each as its column values. */
	public List<List<Object>> rows(String sql, Object... params) throws Exception {
		try (Connection c = db()) {
			return rows(c, sql, params);
		}
	}

	public static List<List<Object>> rows(Connection c, String sql, Object... params) throws Exception {
		try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
			List<List<Object>> list = new ArrayList<>();
			while (rs.next()) {
				List<Object> row = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.add(rs.getObject(i));
				list.add(row);
			}
			return list;
		}
	}

	/** The first column of the first row, or null. */
	public Object value(String sql, Object... params) throws Exception {
		List<List<Object>> rows = rows(sql, params);
		return rows.isEmpty() ? null : rows.get(0).get(0);
	}

	private static PreparedStatement prepare(Connection c, String sql, Object... params) throws Exception {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
		return ps;
	}

	/** Providing video ID with reg_num А123ВС77 and a card for 2020-01-15, storage tape1 with 10 GB free. */
	public void insertProvidingVideo(int id) throws Exception {
		update("INSERT INTO providing_video (id, reg_num) VALUES (?, 'А123ВС77')", id);
		update("INSERT INTO video_card (providing_video_id, date_begin, date_end) VALUES (?, '2020-01-15', '2020-01-15 23:59:59')", id);
	}

	/** A storage folder under vs.ltfs and its row. */
	public Path insertStorage(int id, String name, long freeSpace) throws Exception {
		Path tape = Files.createDirectories(ltfs.resolve(name));
		update("INSERT INTO video_storage (id, storage, free_space, used_space, total_space) VALUES (?, ?, ?, 0, ?)",
				id, tape.toString(), freeSpace, freeSpace);
		return tape;
	}

	/** A video file row of 2020-01-15 10:00 for the given path; size is the file's when it exists. */
	public void insertVideoFile(int id, int providingVideoId, String video, long size) throws Exception {
		update("INSERT INTO video_file (id, providing_video_id, storage_id, video, size_file, date_begin, date_end)"
				+ " VALUES (?, ?, 0, ?, ?, '2020-01-15 10:00', '2020-01-15 10:10')", id, providingVideoId, video, size);
	}

	/** A stored file: its row on the storage and, for an H.264 clip, ffmpeg's test picture of the given seconds. */
	public Path insertStoredFile(int id, int providingVideoId, int storageId, String video, int seconds) throws Exception {
		Path file = Paths.get((String) value("SELECT storage FROM video_storage WHERE id = ?", storageId)).resolve(video);
		Files.createDirectories(file.getParent());
		ffmpeg("-f", "lavfi", "-i", "testsrc2=size=640x360:rate=25", "-t", String.valueOf(seconds), "-c:v", "libx264",
				"-preset", "ultrafast", "-qp", "18", "-g", "25", "-pix_fmt", "yuv420p", file.toString());
		update("INSERT INTO video_file (id, providing_video_id, storage_id, video, size_file, date_begin, date_end, date_write)"
				+ " VALUES (?, ?, ?, ?, ?, '2020-01-15 10:00', '2020-01-15 10:10', now())", id, providingVideoId, storageId, video, Files.size(file));
		return file;
	}

	/** Runs ffmpeg quietly with these arguments; fails on its error. */
	public static void ffmpeg(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-nostdin", "-loglevel", "error", "-y"));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) throw new IOException("ffmpeg failed: " + out);
	}

	/** The duration in seconds that ffprobe reads from a media file. */
	public static double duration(Path file) throws Exception {
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.toString()).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		p.waitFor();
		return Double.parseDouble(out);
	}

	/** Polls cond every 200 ms until it holds; fails after the given seconds. */
	public static void waitFor(Callable<Boolean> cond, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!cond.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + seconds + " s");
			Thread.sleep(200);
		}
	}
}
