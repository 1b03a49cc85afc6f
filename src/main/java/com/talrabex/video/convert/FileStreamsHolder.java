/*
 * Splits demuxed data into one output file per camera number under dashFolder, named "ch" + cam +
 * fileExt, opening each file on the first write or transfer for that camera. The LinkedHashMap
 * keeps streams in first-use order, so finish and finishExt list files in the order cameras first
 * appeared. close, finish and finishExt each close every open stream; finish returns just the
 * files, finishExt pairs each with its camera number.
 */
package com.talrabex.video.convert;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FileStreamsHolder {
	File dashFolder;
	String fileExt;
	Map<Integer, StreamIO> mapStreams;

	public FileStreamsHolder(File dashFolder, String fileExt) {
		this.dashFolder = dashFolder;
		this.fileExt = fileExt;
		this.mapStreams = new LinkedHashMap<Integer, StreamIO>();
	}

	/**
	 * Camera 3 with ".h264" writes to "ch3.h264"; returns the byte count of a single channel
	 * write.
	 */
	public int write(int cam, ByteBuffer buf) throws IOException {
		StreamIO streamIO = mapStreams.get(cam);
		if (streamIO == null) {
			File file = new File(dashFolder, "ch" + cam + fileExt);
			streamIO = new StreamIO(cam, file);
			mapStreams.put(cam, streamIO);
		}
		return streamIO.write(buf);
	}

	/**
	 * Copies bytes from src at position straight into the camera's file through the channel; the
	 * returned count can be smaller than count.
	 */
	public long transferTo(int cam, FileChannel src, long position, long count	) throws IOException {
		StreamIO streamIO = mapStreams.get(cam);
		if (streamIO == null) {
			File file = new File(dashFolder, "ch" + cam + fileExt);
			streamIO = new StreamIO(cam, file);
			mapStreams.put(cam, streamIO);
		}
		return streamIO.transferTo(src, position, count);
	}

	public void close() throws IOException {
		for (StreamIO streamIO : mapStreams.values()) {
			streamIO.close();
		}
	}

	public List<File> finish() throws IOException {
		List<File> list = new ArrayList<File>();
		for (StreamIO streamIO : mapStreams.values()) {
			streamIO.close();
			list.add(streamIO.file);
		}
		return list;
	}

	public List<VideoCamMP4File> finishExt() throws IOException {
		List<VideoCamMP4File> list = new ArrayList<VideoCamMP4File>();
		for (StreamIO streamIO : mapStreams.values()) {
			streamIO.close();
			VideoCamMP4File rec = new VideoCamMP4File();
			rec.cam = streamIO.cam;
			rec.file = streamIO.file;
			list.add(rec);
		}
		return list;
	}


	public static class StreamIO {
		public int cam;
		public File file;
		public FileOutputStream fos;
		public FileChannel fc;
		
		public StreamIO(int cam, File file) throws IOException {
			this.cam = cam;
			this.file = file;
			// Opening a FileOutputStream truncates any existing file of the same name.
			fos = new FileOutputStream(file);
			fc = fos.getChannel();
		}
		public int write(ByteBuffer buf) throws IOException {
			return fc.write(buf);
		}
		public long	transferTo(FileChannel src, long position, long count) throws IOException {
			return src.transferTo(position, count, fc);
		}
		public void close() throws IOException {
			fc.close();fos.close();
		}
	}
}
