/*
 * Recognises raw DHAV streams and converts each one into a single camera-1 DASH output. probeScore
 * gives 1 for a .dav extension and 100 when the sample starts with the DHAV magic. demux converts
 * the stream to MP4, extracts the video with MP4Box, packages it for DASH and deletes each
 * intermediate after use. A conversion under one million bytes is treated as bad and yields an
 * empty list.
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

public class DAVCodec implements IVideoFormat {
	public static final String MAGIC = "DHAV";
	public static final byte[] MAGIC_BYTES = MAGIC.getBytes();

	public DAVCodec() {
	}

	@Override
	public int probeScore(byte[] sample, File file) throws IOException {
		int score = 0;

		// check extension
		if ("dav".equalsIgnoreCase(FilenameUtils.getExtension(file.getName()))) {
			score++;
		}

		// This needs more than four bytes, so a sample of exactly four bytes earns no magic
		// points.
		if (sample.length > MAGIC_BYTES.length) {
			byte[] head = Arrays.copyOfRange(sample, 0, MAGIC_BYTES.length);
			if (Arrays.equals(head, MAGIC_BYTES)) {
				score += 100;
			}
		}

		return score;
	}

	@Override
	public List<VideoCamMP4File> demux(File file) throws Exception {
		File dashDir = new File(FilenameUtils.removeExtension(file.getAbsolutePath()) + "_dash");
		FileUtils.forceMkdir(dashDir);

		List<VideoCamMP4File> listRec = new ArrayList<>();
		VideoCamMP4File rec = new VideoCamMP4File();
		rec.cam = 1;
		rec.file = file;

		// split dav to mp4
		File rawFile = new File(dashDir, "ch1.mp4");
		ConvertUtils.davConvert(file, rawFile);
		// The record is only added after this check, so a too-small conversion returns an empty
		// list rather than a record that points at the source.
		if (rawFile.length() < 1000 * 1000) {
			// bad file
			return listRec;
		}

		listRec.add(rec);

		// fix
		File fixFile = ConvertUtils.mp4boxExtractVideo(rawFile, ".h264");
		// delete old
		FileUtils.deleteQuietly(rawFile);

		// completeMP4
		File mpdFile = ConvertUtils.mp4boxPlusDash(fixFile);
		// delete old
		FileUtils.deleteQuietly(fixFile);

		rec.file = mpdFile;

		return listRec;
	}

	/**
	 * Manual check that sets the config path, prints scores for a non-DAV sample and a DAV sample,
	 * then demuxes the DAV.
	 */
	public static void main(String[] args) throws Exception {
		Global.setAppConfigPath("e:\\ppdk2\\config.video");
		DAVCodec codec = new DAVCodec();

		File file1 = new File("e:\\dvr\\Bak_20151217_11241413.h264"); // h264, not dav
		byte[] sample = ConvertUtils.readSample(file1);
		System.out.println("score=" + codec.probeScore(sample, file1));

		File file2 = new File("e:\\dvr\\user1\\xxx_ch1_2016.01.28.09.15.53_2016.01.28.09.16.15_R_FF.dav");
		sample = ConvertUtils.readSample(file2);
		System.out.println("score=" + codec.probeScore(sample, file2));

		codec.demux(file2);
	}

}
