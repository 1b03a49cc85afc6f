/*
 * Checks the GPX import through a running server into the navigation database, and checks the
 * parser feeding TrkPath and TrkClusterList in memory. The import test first sends two bad
 * requests, one reaching outside the folder and one with a malformed file, and expects each to
 * fail with no rows stored. It then imports two good files and checks the stored rows.
 */
package com.talrabex.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.talrabex.video.gis.GpxParser;
import com.talrabex.video.gis.TrkClusterList;
import com.talrabex.video.gis.TrkPath;
import com.talrabex.video.gis.TrkPt;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

/** GPX tracks: the import into the navigation database and the track classes. */
class GpxTest {
	/**
	 * Each point string is "lat lon time", split on spaces. An ele child is added, so the parser
	 * has to step over an element that is not time.
	 */
	static String gpx(String... points) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><trkseg>\n");
		for (String p : points) {
			String[] v = p.split(" ");
			sb.append("<trkpt lat=\"").append(v[0]).append("\" lon=\"").append(v[1]).append("\"><ele>150</ele><time>").append(v[2]).append("</time></trkpt>\n");
		}
		return sb.append("</trkseg></trk></gpx>\n").toString();
	}

	/**
	 * Counts video_track rows over a navigation connection that is closed after use.
	 */
	static long tracks(TestServer server) throws Exception {
		try (Connection c = server.nav()) {
			return (Long) TestServer.rows(c, "SELECT count(*) FROM video_track").get(0).get(0);
		}
	}

	@Test
	void importGpxTracksAndItsErrors() throws Exception {
		try (TestServer server = new TestServer("gpx").start()) {
			Files.createDirectories(server.load.resolve("trip1"));
			Files.writeString(server.load.resolve("trip1/a.gpx"), gpx("55.75 37.61 2020-01-15T10:00:00Z", "0 37.62 2020-01-15T10:00:05Z"));
			Files.writeString(server.load.resolve("trip1/b.gpx"), gpx("55.76 37.63 2020-01-15T10:00:10Z"));
			Files.writeString(server.load.resolve("trip1/bad.gpx"), "not a track");
			// x.gpx lies outside trip1 and can be reached only as ../x.gpx.
			Files.writeString(server.load.resolve("x.gpx"), gpx("1 1 2020-01-15T10:00:00Z"));

			String request = "{\"act\":\"importGpxTracks\",\"userId\":7,\"providingVideoId\":1,\"folder\":\"trip1\",\"files\":";
			// Each bad request also includes the valid a.gpx, so finding zero rows afterwards
			// shows that the whole import is dropped, not just the bad file.
			for (String files : new String[] {"[\"a.gpx\",\"../x.gpx\"]", "[\"a.gpx\",\"bad.gpx\"]"}) {
				JsonNode error = server.send(request + files + "}");
				assertTrue(error.get("error").asText().startsWith("Ошибка при загрузке треков"), error.toString());
				assertEquals(0L, tracks(server));
			}

			JsonNode reply = server.send(request + "[\"a.gpx\",\"b.gpx\"]}");
			assertNull(reply.get("error"));
			// Three points are reported as imported, but only two rows are stored: the point of
			// a.gpx with latitude 0 is counted but not kept.
			assertEquals(3, reply.get("pointsImported").asInt());
			try (Connection c = server.nav()) {
				List<List<Object>> rows = TestServer.rows(c, "SELECT providing_video_id, lat, lon, tele_time FROM video_track ORDER BY tele_time");
				assertEquals(2, rows.size());
				assertEquals(List.of(1, 55.75, 37.61), rows.get(0).subList(0, 3));
				assertEquals(Instant.parse("2020-01-15T10:00:00Z"), ((Timestamp) rows.get(0).get(3)).toInstant());
				assertEquals(List.of(1, 55.76, 37.63), rows.get(1).subList(0, 3));
			}
		}
	}

	@Test
	void parsedPointsBuildPathsAndClusters() throws Exception {
		GpxParser parser = new GpxParser(new ByteArrayInputStream(gpx("10 20 2020-01-15T10:00:00Z", "10.5 20.5 2020-01-15T10:00:01Z",
				"11 21 2020-01-15T10:00:02Z", "30 40 2020-01-15T10:00:03Z", "30.1 40.1 2020-01-15T10:00:04Z").getBytes(StandardCharsets.UTF_8)));
		TrkPath path = new TrkPath();
		TrkClusterList clusters = new TrkClusterList();
		String[] labels = {"3", "4", "5", "8", "10"};
		TrkPt pt;
		int i = 0;
		while ((pt = parser.nextTrkPt()) != null) {
			pt.setProp("num", labels[i]);
			// Point i == 3 opens a new segment, and a segment break follows i == 1, so the path
			// ends with three segments: [3, 4], [5] and [8, 10].
			if (i == 3) path.addNewSegPt(pt);
			else path.addPt(pt);
			if (i == 1) path.newSegment();
			clusters.addToClusterList(pt, 2.0);
			i++;
		}
		assertEquals(5, i);
		assertEquals(Instant.parse("2020-01-15T10:00:02Z"), path.getAllPoints().get(2) instanceof TrkPt t ? t.getDatetime().toInstant() : null);
		assertEquals(3, path.pathList.size());
		assertEquals(5, path.getCountPoints());
		// In the bounding box x is longitude and y is latitude: lon 20 to 40.1, lat 10 to 30.1.
		assertEquals(20, path.getBBox().minX);
		assertEquals(40.1, path.getBBox().maxX);
		assertEquals(10, path.getBBox().minY);
		assertEquals(30.1, path.getBBox().maxY);

		// With 2.0 the first three points form one cluster and the last two, some 28 units away,
		// form another.
		assertEquals(2, clusters.listCluster.size());
		assertEquals(3, clusters.listCluster.get(0).size());
		assertEquals("3, 4, 5", clusters.listCluster.get(0).getProps("num"));
		// getPropsNum joins consecutive numbers into ranges: 3, 4, 5 becomes 3-5, and adding 8 and
		// 10 gives 3-5, 8, 10, since they do not follow each other.
		assertEquals("3-5", clusters.listCluster.get(0).getPropsNum("num", 20));
		clusters.listCluster.get(0).addToCluster(clusters.listCluster.get(1).listPnt.get(0));
		clusters.listCluster.get(0).addToCluster(clusters.listCluster.get(1).listPnt.get(1));
		assertEquals("3-5, 8, 10", clusters.listCluster.get(0).getPropsNum("num", 20));
	}
}
