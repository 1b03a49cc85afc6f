/*
 * Calls the worker's static helpers and queue classes directly, with no server. The tests cover
 * storage file names and folders, how the tape queue hands tasks to runners, the size check on
 * stored files, block padding, and folding numbered track points into ranges.
 */
package com.talrabex.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrabex.video.convert.impl.EverfocusAVRFool;
import com.talrabex.video.db.ProvidingVideo;
import com.talrabex.video.db.VideoCard;
import com.talrabex.video.db.VideoFile;
import com.talrabex.video.gis.TrkPt;
import com.talrabex.video.gis.TrkPtCluster;
import com.talrabex.video.queue.TapeRunner;
import com.talrabex.video.queue.TapeTask;
import com.talrabex.video.queue.TapeTaskList;
import com.talrabex.video.queue.TapeTaskState;
import com.talrabex.video.queue.TapeWorkRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the archive jobs rest on: storage paths, the drive queue, file checks, track labels. */
class RulesTest {
	/**
	 * Builds a card with only its date range set, which is all these tests give the lookup.
	 */
	static VideoCard card(String begin, String end) {
		VideoCard c = new VideoCard();
		c.dateBegin = Timestamp.valueOf(begin);
		c.dateEnd = Timestamp.valueOf(end);
		return c;
	}

	@Test
	void storagePathOfAFile() {
		// Expected results: the part before the date stamp is cut, as is the part from _File on.
		// An existing ~id is replaced, and ~id goes before the extension, or at the end when there
		// is no extension.
		assertEquals("20200115100000~5.mp4", VideoStorageHolder.clearAndStampIdFileName("ExternDisk1_ch2_20200115100000.mp4", 5));
		assertEquals("cam~7.avi", VideoStorageHolder.clearAndStampIdFileName("cam_File01_x.avi", 7));
		assertEquals("clip~9.mp4", VideoStorageHolder.clearAndStampIdFileName("clip~3.mp4", 9));
		assertEquals("noext~2", VideoStorageHolder.clearAndStampIdFileName("noext", 2));
		// Each Cyrillic letter maps to Latin letters, here Щ to SHH and Я to JA, while digits and
		// dashes stay.
		assertEquals("Azh5-SHHJA", VideoStorageHolder.cyr2lat("Аж5-ЩЯ"));

		ProvidingVideo pv = new ProvidingVideo();
		pv.regNum = "А123ВС77";
		VideoFile file = new VideoFile();
		file.id = 5;
		file.video = "/load/in/clip.mp4";
		file.dateBegin = Timestamp.valueOf("2021-03-02 10:00:00");
		file.dateEnd = Timestamp.valueOf("2021-03-02 10:10:00");
		VideoCard first = card("2020-01-15 00:00:00", "2020-01-15 23:59:59");
		VideoCard covering = card("2021-03-01 00:00:00", "2021-03-03 00:00:00");
		// The file's times on 2021-03-02 lie inside the second card, so that card is chosen.
		assertSame(covering, VideoStorageHolder.findVideoCard(List.of(first, covering), file));
		// The folder is vf, then the year, then the Latin registration number, then the card's
		// start date. If no card covers the file, the only card given is still used (20200115).
		// With no cards the file's own date is used (20210302).
		assertEquals(new File("vf/2021/A123BC77/20210301/clip~5.mp4"), VideoStorageHolder.getDescriptionFilePath(pv, List.of(first, covering), file));
		assertEquals(new File("vf/2020/A123BC77/20200115/clip~5.mp4"), VideoStorageHolder.getDescriptionFilePath(pv, List.of(first), file));
		assertEquals(new File("vf/2021/A123BC77/20210302/clip~5.mp4"), VideoStorageHolder.getDescriptionFilePath(pv, List.of(), file));
	}

	/**
	 * A writeB task for the given tape label; main is the task it has to wait for.
	 */
	static TapeTask task(String tape, TapeTask main) {
		TapeTask t = new TapeTask();
		t.tapeId = tape;
		t.mainTape = main;
		t.command = "writeB";
		return t;
	}

	@Test
	void driveQueueGivesEachTapeToOneRunner() {
		// mapLabel2Drv is static, so it is cleared before and after the test to keep other drive
		// assignments out.
		TapeRunner.mapLabel2Drv.clear();
		TapeTaskList queue = new TapeTaskList();
		TapeTask a1 = queue.addTask(task("A", null));
		TapeTask b1 = queue.addTask(task("B", null));
		TapeTask a2 = queue.addTask(task("A", null));
		TapeTask waiting = queue.addTask(task("C", a1));
		TapeTask lost = queue.addTask(task(null, null));

		// R1 takes both tape A tasks in order; during this call the task with no tape is set to
		// ERROR and dropped from the queue.
		assertEquals(List.of(a1, a2), queue.takeList("R1", null, false));
		assertEquals(TapeTaskState.ERROR, lost.state);
		assertFalse(queue.existTaskId(lost.taskId));
		// Tape B goes to a second runner. R3 gets nothing yet, because the tape C task waits on
		// a1, which is not complete.
		assertEquals(List.of(b1), queue.takeList("R2", null, false));
		assertEquals(List.of(), queue.takeList("R3", null, false));
		a1.state = TapeTaskState.COMPLETE;
		// Once a1 is COMPLETE, the task that waits on it becomes available.
		assertEquals(List.of(waiting), queue.takeList("R3", null, false));
		TapeRunner.mapLabel2Drv.clear();
	}

	@Test
	void storedFileCheckAndBlockPadding(@TempDir Path dir) throws Exception {
		File f = Files.write(dir.resolve("x"), new byte[1000]).toFile();
		// An expected size of 0 accepts an existing file of any size. A different size, or a
		// missing file, fails.
		assertTrue(TapeWorkRunner.checkFile(f, 1000));
		assertTrue(TapeWorkRunner.checkFile(f, 0));
		assertFalse(TapeWorkRunner.checkFile(f, 1024));
		assertFalse(TapeWorkRunner.checkFile(dir.resolve("none").toFile(), 0));

		// Sizes round up to a multiple of the block: 136 becomes 160 for a block of 32. An exact
		// multiple stays as it is, unless the flag is true, which adds one more block (160 becomes
		// 192).
		assertEquals(160, EverfocusAVRFool.padToSize(136, 32, false));
		assertEquals(160, EverfocusAVRFool.padToSize(160L, 32L, false));
		assertEquals(192, EverfocusAVRFool.padToSize(160, 32, true));
	}

	@Test
	void clusterLabelsFoldIntoRuns() {
		TrkPtCluster cluster = new TrkPtCluster();
		// Eight points carry num labels with gaps, forming the runs 1-3, 5, 7-9 and 12.
		for (String n : new String[] {"1", "2", "3", "5", "7", "8", "9", "12"}) {
			TrkPt pt = new TrkPt(1, 1, null);
			pt.setProp("num", n);
			cluster.addToCluster(pt);
		}
		// Consecutive numbers fold into ranges. With a limit of 6 the text stops after 5, adds
		// ",..." and the last label; with 40 everything fits.
		assertEquals("1-3, 5,..., 12", cluster.getPropsNum("num", 6));
		assertEquals("1-3, 5, 7-9, 12", cluster.getPropsNum("num", 40));
	}
}
