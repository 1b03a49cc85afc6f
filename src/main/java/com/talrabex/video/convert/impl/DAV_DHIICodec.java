/*
 * Handles DHAV streams that sit behind a 384 KiB header beginning with "DHII". probeScore awards
 * 100 when the file begins with DHII and DHAV appears at offset 393216; the extension is not
 * scored. demux converts the whole file to MP4, extracts the video with MP4Box, packages it for
 * DASH and removes the intermediates. It returns one camera-1 record, or an empty list when the
 * conversion comes out under 1024 bytes.
 */
package com.talrabex.video.convert.impl;

import com.fleetradar.Global;
import com.talrabex.video.convert.ConvertUtils;
import com.talrabex.video.convert.IVideoFormat;
import com.talrabex.video.convert.VideoCamMP4File;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class DAV_DHIICodec implements IVideoFormat {
	public static final String MAGIC = "DHII";
	public static final byte[] MAGIC_BYTES = MAGIC.getBytes();

	// expected at offset 393216 (384kb)
	public static final String MAGIC2 = "DHAV";
	public static final byte[] MAGIC2_BYTES = MAGIC2.getBytes();

	public DAV_DHIICodec() {
	}

	@Override
	public int probeScore(byte[] sample, File file) throws IOException {
		int score = 0;

		if (sample.length > MAGIC_BYTES.length) {
			byte[] head = Arrays.copyOfRange(sample, 0, MAGIC_BYTES.length);
			// This stays all zeros unless the file is long enough to read, so short files never
			// match.
			byte[] head2 = new byte[MAGIC2_BYTES.length];

			// The offset is only read for files larger than 388 KiB (397312 bytes), which leaves
			// room past the four-byte signature at 384 KiB.
			if (file.length() > 388 * 1024) {
				try (RandomAccessFile fis = new RandomAccessFile(file, "r")) {
					fis.seek(384 * 1024);
					fis.read(head2, 0, MAGIC2_BYTES.length);
				}
			}

			if (Arrays.equals(head, MAGIC_BYTES) && Arrays.equals(head2, MAGIC2_BYTES)) {
				score += 100;
			}
		}

		return score;
	}

	@Override
	public List<VideoCamMP4File> demux(File file) throws Exception {
		File dashDir = new File(FilenameUtils.removeExtension(file.getAbsolutePath()) + "_dash");
		FileUtils.forceMkdir(dashDir);

		VideoCamMP4File rec = new VideoCamMP4File();
		rec.cam = 1;
		rec.file = file;

		List<VideoCamMP4File> listRec = new ArrayList<>();
		listRec.add(rec);

		// split dav to mp4
		File rawFile = new File(dashDir, "ch1.mp4");
		// The whole file, header included, is handed to the converter; no bytes are stripped
		// first.
		ConvertUtils.davConvert(file, rawFile);
		// if file size < 1kb then skip it
		if (rawFile.length() < 1024) {
			// The record was added before conversion, so it is removed here and an empty list is
			// returned.
			listRec.clear();
			return listRec;
		}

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
	 * Manual check that sets the config path, prints two probe scores, then demuxes the second
	 * file.
	 */
	public static void main(String[] args) throws Exception {
		Global.setAppConfigPath("e:\\ppdk2\\config.video");
		DAV_DHIICodec codec = new DAV_DHIICodec();

		File file1 = new File("e:\\dvr\\Bak_20151217_11241413.h264"); // h264, no dav
		byte[] sample = ConvertUtils.readSample(file1);
		System.out.println("score=" + codec.probeScore(sample, file1));

		File file2 = new File("e:\\dvr\\user1\\xxx_ch1_2016.01.28.09.15.53_2016.01.28.09.16.15_R_FF.dav");
		sample = ConvertUtils.readSample(file2);
		System.out.println("score=" + codec.probeScore(sample, file2));

		codec.demux(file2);
	}

}
