/*
 * Recognizes a transport-stream file and turns it into a DASH rendition for camera 1. probeScore
 * rates a file by its extension and its first byte. demux copies the file into a sibling "_dash"
 * folder, extracts the video with ConvertUtils, packages it with mp4boxPlusDash, and returns one
 * record that points at the resulting manifest.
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

public class TSCodec implements IVideoFormat {

	public static final byte[] MAGIC_BYTES = new byte[] { (byte) 0x47 };

	@Override
	public int probeScore(byte[] buf, File file) throws IOException {
		int score = 0;
		String ext = FilenameUtils.getExtension(file.getName());
		if ("ts".equalsIgnoreCase(ext))
			score++;
		// The byte check only runs when the buffer is longer than the magic prefix, so a one-byte
		// buffer is scored on its extension alone.
		if (buf.length > MAGIC_BYTES.length) {
			byte[] check = Arrays.copyOfRange(buf, 0, MAGIC_BYTES.length);
			if (Arrays.equals(check, MAGIC_BYTES)) {
				// A matching first byte outweighs the extension: a .ts file with the marker scores
				// 101, while one without it scores 1.
				score += 100;
			}
		}
		return score;
	}

	@Override
	public List<VideoCamMP4File> demux(File file) throws Exception {
		File dashDir = new File(FilenameUtils.removeExtension(file.getAbsolutePath()) + "_dash");
		FileUtils.forceMkdir(dashDir);
		List<VideoCamMP4File> listRec = new ArrayList<VideoCamMP4File>();
		VideoCamMP4File rec = new VideoCamMP4File();
		rec.cam = 1;
		rec.file = file;
		listRec.add(rec);

		// now work with this file
		File rawFile = new File(dashDir, "ch1.ts");
		// Each intermediate file is deleted once the next step has produced its output.
		FileUtils.copyFile(file, rawFile);
		File fixFile = ConvertUtils.ffmpegExtractVideo(rawFile, ".h264");
		FileUtils.deleteQuietly(rawFile);
		File mpdFile = ConvertUtils.mp4boxPlusDash(fixFile);
		FileUtils.deleteQuietly(fixFile);

		// The record first points at the source and is switched to the manifest only after
		// packaging succeeds.
		rec.file = mpdFile;
		return listRec;
	}

	public static void main(String[] args) throws Exception {
		Global.setAppConfigPath("e:\\ppdk2\\config.video");
		TSCodec codec = new TSCodec();
		File file = new File("e:\\dvr\\c0_170716_290423_7.ts");
		ConvertUtils.readSample(file);
		codec.demux(file);
	}

}
