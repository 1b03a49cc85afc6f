/*
 * Splits a file of back-to-back records, each made of a 2-byte field, a camera byte, a mask byte,
 * 8 more bytes when the mask is -4, a 4-byte little-endian size, and then the payload. Payloads
 * are appended to per-camera streams in a FileStreamsHolder. Each stream is then converted through
 * ConvertUtils.ffmpegExtractVideo and mp4boxPlusDash, and the intermediate files are deleted.
 */
package com.talrabex.video.convert.impl;

import com.fleetradar.Global;
import com.talrabex.video.convert.ConvertUtils;
import com.talrabex.video.convert.FileStreamsHolder;
import com.talrabex.video.convert.IVideoFormat;
import com.talrabex.video.convert.VideoCamMP4File;
import com.talrabex.video.worker.VideoWorkerMain;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class ParkCityNew implements IVideoFormat {

    /**
     * An "h264" extension adds 1 and is never reset; a pattern match adds 100. The sample must be
     * longer than 16 bytes.
     */
    @Override
    public int probeScore(byte[] sample, File file) throws IOException {
        int score = 0;
        if ("h264".equalsIgnoreCase(FilenameUtils.getExtension(file.getName()))) {
            score++;
        }
        if(sample.length > 16) {
            // Bytes 0–1 must be zero and byte 2 must be 0–15 (a negative byte fails the mask
            // test). Mask 0xFD means no extra block, so the size sits at 4–7 and the first payload
            // bytes at 8–11 must be 00 00 00 01.
            if(sample[0] == 0 && sample[1] == 0 && (sample[2] & 0xF) == sample[2] && (sample[3] == (byte) 0xFD)
                    && sample[8] == 0 && sample[9] == 0 && sample[10] == 0 && sample[11] == 1) {
                score = score + 100;
            }
        }
        return score;
    }

    @Override
    public List<VideoCamMP4File> demux(File file) throws Exception {
        File dashDir = new File(FilenameUtils.removeExtension(file.getAbsolutePath()) + "_dash");
        FileUtils.forceMkdir(dashDir);
        FileStreamsHolder fsHolder = new FileStreamsHolder(dashDir, ".raw");
        FileInputStream fis = new FileInputStream(file);
        FileChannel fc = fis.getChannel();

        byte[] buf = new byte[8];
        // 16 bytes fits the longest header: 4 + 8 extra + 4 size.
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Added to every camera number; nothing here changes it from 0.
        int deltaCam = 0;
        long pos = 0;

        int numRead;
        try {
            // Each pass reads up to 16 bytes from the record start and parses them with relative
            // gets.
            while ((numRead = fc.read(buffer)) > 0) {
                buffer.flip();
                short dup = buffer.getShort();
                // The camera byte is signed, so 0 gives camera 1, 127 gives 128, and 0x80 and
                // above give values of 0 or below.
                int cam = buffer.get() + 1 + deltaCam;
                byte mask = buffer.get();
                if(mask == -4) { // extra 8-byte block before the size
                    buffer.get(buf);
                }
                // If a trailing fragment is shorter than the header, this get throws
                // BufferUnderflowException out of demux after the finally block closes everything.
                int size = buffer.getInt();
                if (size < 0) {
                    break;
                }
                // Payload start = record start + header length, e.g. record at 0x100 with mask -3:
                // header 8, so the payload is at 0x108.
                long startVideo = pos + buffer.position();
                long endVideo = startVideo + size;
                if(VideoWorkerMain.vsDebug)System.out.println(String.format("%07X", pos) + " cam=" + cam + ", size= " + size + "(" + String.format("%07X", size) + "), dup= " + dup + ", mask= " + mask);
                if(mask == -4 && VideoWorkerMain.vsDebug) System.out.println("buf=" + Hex.encodeHexString(buf).toUpperCase());
                fsHolder.transferTo(cam, fc, startVideo, size);
                buffer.clear();
                // The channel is set explicitly so the next header read starts right after this
                // payload.
                fc.position(endVideo);
                pos = endVideo;
            }
        } finally {
            fc.close();
            fis.close();
            fsHolder.close();
        }
        List<VideoCamMP4File> listRec = fsHolder.finishExt();

        for (VideoCamMP4File rec: listRec) {
            File rawFile = rec.file;
            File fixFile = ConvertUtils.ffmpegExtractVideo(rawFile, ".h264");
            FileUtils.deleteQuietly(rawFile);
            File mpdFile = ConvertUtils.mp4boxPlusDash(fixFile);
            FileUtils.deleteQuietly(fixFile);
            rec.file = mpdFile;
        }
        return listRec;
    }

    /**
     * Probes two fixed files and demuxes the second.
     */
    public static void main(String[] args) throws Exception {
        Global.setAppConfigPath("e:\\ppdk2\\config.video");
        ParkCityNew codec = new ParkCityNew();
        File file1 = new File("e:\\dvr\\Bak_20151217_11241413.h264");
        byte[] sample = ConvertUtils.readSample(file1);

        System.out.println("score=" + codec.probeScore(sample, file1));
        File file2 = new File("e:\\dvr\\user1\\184659-184717.h264");
        sample = ConvertUtils.readSample(file2);
        System.out.println("score=" + codec.probeScore(sample, file2));
        codec.demux(file2);
    }
}
