/*
 * Demultiplexes .avr recordings that interleave video blocks from several cameras. Each block sits
 * behind a 32-byte little-endian header followed by a 4-byte payload length. probeScore returns
 * 100, or 101 with an .avr extension, only when the sample's first header passes checkHeader, and
 * 0 otherwise. demux walks the file and copies each payload into a per-camera raw stream held by
 * FileStreamsHolder, then turns each resulting stream into DASH output with ffmpeg and MP4Box.
 * padToSize keeps block positions on 32-byte boundaries, and getHexString formats header dumps for
 * the debug output.
 */
package com.talrabex.video.convert.impl;

import com.fleetradar.Global;
import com.talrabex.video.convert.ConvertUtils;
import com.talrabex.video.convert.FileStreamsHolder;
import com.talrabex.video.convert.IVideoFormat;
import com.talrabex.video.convert.VideoCamMP4File;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class EverfocusAVRFool implements IVideoFormat {
	public static final String MAGIC = "hFfE";
	public static final byte[] MAGIC_BYTES = MAGIC.getBytes();
	public static final int BLOCK_SIZE = 0x1000000; // 16mb

	/**
	 * The flag is static and mutable, so it switches the debug printout for every instance at
	 * once.
	 */
	public static boolean isDebug = false;

	public EverfocusAVRFool() {
	}

	@Override
	public int probeScore(byte[] sample, File file) throws IOException {
		int score = 0;

		// check extension
		if ("avr".equalsIgnoreCase(FilenameUtils.getExtension(file.getName()))) {
			score++;
		}

		ByteBuffer buffer = ByteBuffer.wrap(sample);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		HeadVideo headV = new HeadVideo();
		headV.read(buffer);

		if (checkHeader(headV)) {
			score += 100;
		} else {
			// An extension match on its own is discarded: without a valid header the result is 0,
			// not 1.
			score = 0;
		}

		return score;
	}

	/**
	 * head must equal the MAGIC bytes read little-endian, and tag/unk3 must form one of three
	 * accepted pairs: 0x3C/0x4878, 0x30/0x4858 or 0x3C/0x4858.
	 */
	public static boolean checkHeader(HeadVideo headV) {
		return (headV.head == 0x45664668// EfFh
				&& ((headV.tag == 0x3C && headV.unk3 == 0x4878)
						|| (headV.tag == 0x30 && headV.unk3 == 0x4858)
						|| (headV.tag == 0x3C && headV.unk3 == 0x4858)));
	}

	@Override
	public List<VideoCamMP4File> demux(File file) throws Exception {
		File dashDir = new File(FilenameUtils.removeExtension(file.getAbsolutePath()) + "_dash");
		FileUtils.forceMkdir(dashDir);

		// create streams for cams
		FileStreamsHolder fsHolder = new FileStreamsHolder(dashDir, ".raw_h264");

		// parse and write
		FileInputStream fis = new FileInputStream(file);
		FileChannel fc = fis.getChannel();
		long sizeFile = fc.size();

		if (isDebug) {
			System.out.println("file=" + file.getAbsolutePath());
		}

		// 64 bytes is enough to hold the 32-byte header and the 4-byte length at offset 32 in one
		// read.
		ByteBuffer buffer = ByteBuffer.allocate(64);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		long pos = 0;
		int numRead;

		int lastNumIdx = 0;

		try {
			fc.position(pos);
			while ((numRead = fc.read(buffer)) > 0) {
				buffer.flip();

				HeadVideo headV = new HeadVideo();
				headV.read(buffer);
				// A block also needs at least 36 bytes read and a non-negative length; anything
				// else is treated as noise and skipped.
				if (checkHeader(headV) && buffer.limit() >= 32 + 4 && buffer.getInt(32) >= 0) {
					// payload size follows the 32-byte header
					int size = buffer.getInt(32);
					long startVideo = pos + 32 + 4;
					// A payload that runs past the end of the file is cut down to what remains,
					// and never below zero.
					if (startVideo + size > sizeFile) {
						size = (int) Math.max(0, sizeFile - startVideo);
					}
					long endVideo = startVideo + size;

					if (isDebug) {
						System.out.println(); // empty
						System.out.println(Global.formatDateTimeS(new Date(headV.timestamp * 1000L)));
						System.out.println(String.format("pos=%07X [%07X]", pos, pos / 32));
						System.out.println("buf=" + getHexString(headV.dump).toUpperCase());
						System.out.println("buf=h  F  f  E  __TIMESTM__ ?? ?? 3C ?? ?? fN 78 48 __NUM_IDX__ _DU1_ _DU2_ _DU3_ _DU4_ CN 25 ?? 00");
						System.out.println("DUP=" + String.format("%07X", headV.dup1) + " " + String.format("%07X", headV.dup2) + " " + String.format("%07X", headV.dup3) + " "
								+ String.format("%07X", headV.dup4) + " ");
						System.out.println("DUX=" + String.format("%07X", pos + headV.dup1 * 32) + " " + String.format("%07X", pos + headV.dup2 * 32 + 32) + " "
								+ String.format("%07X", pos + headV.dup3 * 32 + 32) + " " + String.format("%07X", pos + headV.dup4 * 32 + 32) + " ");

						System.out.println(String.format("transferTo %07X", startVideo) + ", size= " + size + "(" + String.format("%07X", size) + ")");
					}
					// Blocks are expected to carry consecutive idxBlock values; a gap is only
					// reported, and parsing continues.
					if (pos > 0 && lastNumIdx + 1 != headV.idxBlock) {
						System.out.println(String.format("!!! lastNumIdx != headV.idxBlock + 1 = %07X <> %07X", lastNumIdx, headV.idxBlock + 1));
					}
					lastNumIdx = headV.idxBlock;

					// The holder numbers cameras from 1, so camIdx 0 goes to stream 1.
					fsHolder.transferTo(headV.camIdx + 1, fc, startVideo, size);

					// The next header starts at the payload end rounded up to 32; for example, pos
					// 0 with size 100 ends at 136 and continues at 160.
					pos = padToSize(endVideo, 32, false);
				} else {
					// Without a valid header the scan moves forward 16 bytes and tries again.
					pos += 16;
				}

				// The loop stops once fewer than 32 bytes remain, which is too few for another
				// header.
				if (pos + 32 > sizeFile) {
					break;
				}

				fc.position(pos);

				// clear resets the position and limit so the next read fills the buffer from the
				// start.
				buffer.clear();
			}
		} finally {
			fc.close();
			fis.close();
			fsHolder.close();
		}

		// The per-camera raw files are collected only after the finally block has closed the
		// holder.
		List<VideoCamMP4File> listRec = fsHolder.finishExt();
		for (VideoCamMP4File rec : listRec) {
			File rawFile = rec.file;

			// fix
			File fixFile = ConvertUtils.ffmpegExtractVideo(rawFile, ".h264");
			// delete old
			FileUtils.deleteQuietly(rawFile);

			// completeMP4
			File mpdFile = ConvertUtils.mp4boxPlusDash(fixFile);
			// delete old
			FileUtils.deleteQuietly(fixFile);

			rec.file = mpdFile;
		}

		return listRec;
	}

	/**
	 * Rounds pos up to the next multiple of radix; when pos is already aligned, zeroPad true still
	 * adds a full radix, so (64,32,false) gives 64 but (64,32,true) gives 96.
	 */
	public static int padToSize(int pos, int radix, boolean zeroPad) {
		int pSZ = pos % radix;
		if (zeroPad || pSZ > 0) {
			pos += (radix - pSZ);
		}
		return pos;
	}

	/**
	 * Long version of the same rounding, used for file offsets in demux.
	 */
	public static long padToSize(long pos, long radix, boolean zeroPad) {
		long pSZ = pos % radix;
		if (zeroPad || pSZ > 0) {
			pos += (radix - pSZ);
		}
		return pos;
	}

	/**
	 * Manual check that sets the config path, prints the probe score for one .avr file, then
	 * demuxes it.
	 */
	public static void main(String[] args) throws Exception {
		Global.setAppConfigPath("e:\\ppdk2\\config.video");
		EverfocusAVRFool codec = new EverfocusAVRFool();

		File file2 = new File("e:\\dvr\\avr\\qpath\\1_EF_20161101_000000_20161101_235959-4898.avr ");
		byte[] sample = ConvertUtils.readSample(file2);
		System.out.println("score=" + codec.probeScore(sample, file2));

		codec.demux(file2);
	}

	// 32-byte video block header
	public static class HeadVideo {
		int head; // 'EfFh'
		int timestamp; // secs
		short unk1;
		short tag;
		short unk2;
		byte flagNameCam;
		short unk3;
		int idxBlock;
		short dup1;
		short dup2;
		short dup3;
		short dup4;
		byte camIdx;
		byte bc25;

		byte[] dump = new byte[32];

		/**
		 * Reads 30 bytes in field order, with unk2 taking a single byte. It then rewinds to
		 * position 0 and copies 32 bytes into dump, so the header must start at the buffer's
		 * beginning.
		 */
		public void read(ByteBuffer buffer) {
			head = buffer.getInt();
			timestamp = buffer.getInt();

			unk1 = buffer.getShort();
			tag = buffer.getShort();
			unk2 = buffer.get();
			flagNameCam = buffer.get();
			unk3 = buffer.getShort();

			idxBlock = buffer.getInt();

			dup1 = buffer.getShort();
			dup2 = buffer.getShort();
			dup3 = buffer.getShort();
			dup4 = buffer.getShort();

			camIdx = buffer.get();
			bc25 = buffer.get();

			// dump
			buffer.rewind();
			buffer.get(dump, 0, dump.length);
		}

	}

	// 16-byte index record
	public static class HeadIndex {
		short timeOffset;
		short unk0910;
		int startP32;
		int sizeP32;
		byte camIdx;
		byte unk1;
		byte unk2;
		byte unk3;

		byte[] dump = new byte[16];

		/**
		 * Reads the 16-byte record field by field, then rewinds and copies the same 16 bytes into
		 * dump.
		 */
		public void read(ByteBuffer buffer) {
			timeOffset = buffer.getShort();

			unk0910 = buffer.getShort();

			startP32 = buffer.getInt();
			sizeP32 = buffer.getInt();
			camIdx = buffer.get();
			unk1 = buffer.get();
			unk2 = buffer.get();
			unk3 = buffer.get();

			// dump
			buffer.rewind();
			buffer.get(dump, 0, dump.length);
		}
	}

	public static class HeadSunIndex {
		int startP32;
		byte camIdx;
		byte unk1;
		byte unk2;
		byte unk3;

		/**
		 * Reads an 8-byte record: a little- or big-endian int, depending on the buffer's order,
		 * followed by four single bytes.
		 */
		public void read(ByteBuffer buffer) {
			startP32 = buffer.getInt();
			camIdx = buffer.get();
			unk1 = buffer.get();
			unk2 = buffer.get();
			unk3 = buffer.get();

		}
	}

	/*
	 * ********************************** Helpers ***********************************
	 */

	private final static char[] BYTE2HEX = ("000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F202122232425262728292A2B2C2D2E2F303132333435363738393A3B3C3D3E3F404142434445464748494A4B4C4D4E4F505152535455565758595A5B5C5D5E5F606162636465666768696A6B6C6D6E6F707172737475767778797A7B7C7D7E7F808182838485868788898A8B8C8D8E8F909192939495969798999A9B9C9D9E9FA0A1A2A3A4A5A6A7A8A9AAABACADAEAFB0B1B2B3B4B5B6B7B8B9BABBBCBDBEBFC0C1C2C3C4C5C6C7C8C9CACBCCCDCECFD0D1D2D3D4D5D6D7D8D9DADBDCDDDEDFE0E1E2E3E4E5E6E7E8E9EAEBECEDEEEFF0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF").toCharArray();

	/**
	 * Each byte becomes three characters: two hex digits taken from BYTE2HEX at twice the byte's
	 * unsigned value, then a space, so the result ends with a trailing space.
	 */
	public static String getHexString(byte[] bytes) {
		int len = bytes.length;
		char[] chars = new char[len * 3];
		int idx = 0;

		for (int ofs = 0; ofs < len;) {
			int hexIndex = (bytes[ofs++] & 0xff) << 1;
			chars[idx++] = BYTE2HEX[hexIndex++];
			chars[idx++] = BYTE2HEX[hexIndex];
			chars[idx++] = ' ';
		}
		return new String(chars);
	}

}
