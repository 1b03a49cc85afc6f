/*
 * Handles DHAV streams that sit behind a 1024-byte header beginning with "DAHUA". probeScore
 * awards 100 only when the file starts with DAHUA and DHAV appears at offset 1024; the extension
 * earns nothing. demux copies everything after the header into a temporary video.dav and converts
 * that copy to MP4. It then extracts the video with MP4Box, packages it for DASH, and removes each
 * intermediate once used, returning one camera-1 record.
 */
package com.talrabex.video.convert.impl;

import com.fleetradar.Global;
import com.talrabex.video.convert.ConvertUtils;
import com.talrabex.video.convert.IVideoFormat;
import com.talrabex.video.convert.VideoCamMP4File;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class DAV_DAHUACodec implements IVideoFormat {
	public static final String MAGIC = "DAHUA";
	public static final byte[] MAGIC_BYTES = MAGIC.getBytes();

	public static final String MAGIC2 = "DHAV";
	public static final byte[] MAGIC2_BYTES = MAGIC2.getBytes();

	public DAV_DAHUACodec() {
	}

	@Override
	public int probeScore(byte[] sample, File file) throws IOException {
		int score = 0;

		if (sample.length > MAGIC_BYTES.length) {
			byte[] head = Arrays.copyOfRange(sample, 0, MAGIC_BYTES.length);
			// This stays all zeros when the file is too short to read, so the second comparison
			// then fails.
			byte[] head2 = new byte[MAGIC2_BYTES.length];

			// The file must reach past the header plus the signature; 1040 leaves 16 bytes beyond
			// offset 1024.
			if (file.length() > 1040) {
				try (RandomAccessFile fis = new RandomAccessFile(file, "r")) {
					fis.seek(1024);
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

		// strip the 1024-byte header
		File davFile = new File(dashDir, "video.dav");
		try (FileInputStream fis = FileUtils.openInputStream(file)) {
			try (FileOutputStream fos = FileUtils.openOutputStream(davFile)) {
				long size = file.length() - 1024;
				// This skips the first 1024 input bytes and copies the remaining length minus
				// 1024; for example, a 5000-byte file gives a 3976-byte video.dav.
				IOUtils.copyLarge(fis, fos, 1024, size);
			}
		}

		VideoCamMP4File rec = new VideoCamMP4File();
		rec.cam = 1;
		rec.file = file;

		List<VideoCamMP4File> listRec = new ArrayList<>();
		listRec.add(rec);

		// split dav to mp4
		File rawFile = new File(dashDir, "ch1.mp4");
		// The stripped copy, which begins at the DHAV data, is converted instead of the original.
		ConvertUtils.davConvert(davFile, rawFile);
		// delete dav
		FileUtils.deleteQuietly(davFile);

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
		DAV_DAHUACodec codec = new DAV_DAHUACodec();

		File file1 = new File("e:\\dvr\\Bak_20151217_11241413.h264"); // h264, not dav
		byte[] sample = ConvertUtils.readSample(file1);
		System.out.println("score=" + codec.probeScore(sample, file1));

		File file2 = new File("e:\\dvr\\user1\\xxx_ch1_2016.01.28.09.15.53_2016.01.28.09.16.15_R_FF.dav");
		sample = ConvertUtils.readSample(file2);
		System.out.println("score=" + codec.probeScore(sample, file2));

		codec.demux(file2);
	}

}
