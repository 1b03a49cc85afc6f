/*
 * Recognises AVI recordings and turns each one into a single camera-1 DASH output. probeScore adds
 * 1 for an .avi extension and 100 when the sample carries the RIFF/AVI signature, so a real AVI
 * scores 100 or 101. demux copies the input into a sibling directory, extracts the video track
 * with ffmpeg, and packages it with MP4Box for DASH. It deletes each intermediate file once the
 * next step has produced its own.
 */
package com.talrabex.video.convert.impl;

import com.fleetradar.Global;
import com.talrabex.video.convert.ConvertUtils;
import com.talrabex.video.convert.IVideoFormat;
import com.talrabex.video.convert.VideoCamMP4File;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class AVICodec implements IVideoFormat {
	public static final byte[] MAGIC_RIFF_BYTES = "RIFF".getBytes();
	public static final byte[] MAGIC_AVI_BYTES = "AVI ".getBytes();

	public AVICodec() {
	}

	@Override
	public int probeScore(byte[] sample, File file) throws IOException {
		int score = 0;

		// check extension
		if ("avi".equalsIgnoreCase(FilenameUtils.getExtension(file.getName()))) {
			score++;
		}

		// At least 16 bytes are needed so both slices below stay inside the sample; shorter
		// samples can only earn the extension point.
		if (sample.length >= 16) {
			byte[] head_riff = Arrays.copyOfRange(sample, 0, MAGIC_RIFF_BYTES.length);
			// The AVI form tag follows the four-byte RIFF id and the four-byte chunk size, so it
			// sits at offsets 8 to 11.
			byte[] head_avi = Arrays.copyOfRange(sample, 8, 8 + MAGIC_AVI_BYTES.length);

			if (Arrays.equals(head_riff, MAGIC_RIFF_BYTES) && Arrays.equals(head_avi, MAGIC_AVI_BYTES)) {
				score += 100;
			}
		}

		return score;
	}

	@Override
	public List<VideoCamMP4File> demux(File file) throws Exception {
		// For /x/clip.avi this is /x/clip_dash; forceMkdir also succeeds if the directory already
		// exists.
		File dashDir = new File(FilenameUtils.removeExtension(file.getAbsolutePath()) + "_dash");
		FileUtils.forceMkdir(dashDir);

		List<VideoCamMP4File> listRec = new ArrayList<>();
		VideoCamMP4File rec = new VideoCamMP4File();
		rec.cam = 1;
		rec.file = file;
		listRec.add(rec);

		// copy file
		File rawFile = new File(dashDir, "ch1.avi");
		FileUtils.copyFile(file, rawFile);

		// fix
		File fixFile = ConvertUtils.ffmpegExtractVideo(rawFile, ".h264");
		// delete old
		FileUtils.deleteQuietly(rawFile);

		// completeMP4
		File mpdFile = ConvertUtils.mp4boxPlusDash(fixFile);
		// delete old
		FileUtils.deleteQuietly(fixFile);

		// rec.file has held the source until now, so callers receive the packaged result in its
		// place.
		rec.file = mpdFile;

		return listRec;
	}

	/**
	 * Manual check that sets the config path, prints scores for a non-AVI sample and an AVI
	 * sample, then demuxes the AVI.
	 */
	public static void main(String[] args) throws Exception {
		Global.setAppConfigPath("e:\\ppdk2\\config.video");
		AVICodec codec = new AVICodec();

		File file1 = new File("e:\\dvr\\Bak_20151217_11241413.h264"); // h264, not avi
		byte[] sample = ConvertUtils.readSample(file1);
		System.out.println("score=" + codec.probeScore(sample, file1));

		File file2 = new File("e:\\dvr\\user1\\MDVR_ID-1234_CH1_B_2015-03-26_12-48-31_E_2015-03-26_12-48-54_N_S1.avi");
		sample = ConvertUtils.readSample(file2);
		System.out.println("score=" + codec.probeScore(sample, file2));

		codec.demux(file2);
	}

}
