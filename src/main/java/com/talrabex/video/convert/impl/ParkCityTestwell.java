/*
 * Recognises files that start with "Teswell " and skips their first 512 bytes. It then reads the
 * rest in passes of up to 32 KiB. Each pass's first 64 bytes are a chunk header whose byte 8 gives
 * the camera, and the bytes after that header go to that camera's stream in a FileStreamsHolder.
 * Each stream is then converted through ConvertUtils and the intermediate files are deleted.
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
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class ParkCityTestwell implements IVideoFormat {

    public final static String MAGIC = "Teswell ";
    public final static byte[] MAGIC_BYTES = MAGIC.getBytes();

    /**
     * An "h264" extension adds 1 and the 8-byte magic at offset 0 adds 100, so the score is 0, 1,
     * 100 or 101. The sample must be longer than 8 bytes.
     */
    @Override
    public int probeScore(byte[] sample, File file) throws IOException {
        int score = 0;
        if ("h264".equalsIgnoreCase(FilenameUtils.getExtension(file.getName()))) {
            score++;
        }
        if(sample.length > MAGIC_BYTES.length) {
            byte[] head = Arrays.copyOfRange(sample, 0, MAGIC_BYTES.length);
            if(Arrays.equals(head, MAGIC_BYTES)) {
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

        byte[] buf = new byte[64];
        // Each loop pass treats whatever one read returns, up to 32768 bytes, as exactly one
        // chunk.
        ByteBuffer buffer = ByteBuffer.allocateDirect(32*1024);
        // The first 512 bytes are never read by demux.
        long pos = 512;

        try {
            fc.position(pos);
            int numRead;
            while ((numRead = fc.read(buffer)) > 0) {
                buffer.flip();
                // A final read shorter than 64 bytes makes this get throw
                // BufferUnderflowException.
                buffer.get(buf); // 64-byte chunk header, camera index at offset 8

                // Signed byte plus 1, so index 0 maps to camera 1.
                int cam = buf[8] + 1;
                pos = pos + numRead;

                // The buffer's position is past the 64 header bytes when it is handed to write.
                fsHolder.write(cam, buffer);
                buffer.clear();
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
     * Demuxes the first fixed file before probing it, then probes a second file.
     */
    public static void main(String[] args) throws Exception {
        Global.setAppConfigPath("e:\\ppdk2\\config.video");
        ParkCityTestwell pcw = new ParkCityTestwell();
        File file1 = new File("e:\\dvr\\Bak_20151217_11241413.h264");
        byte[] sample = ConvertUtils.readSample(file1);
        pcw.demux(file1);
        System.out.println("score=" + pcw.probeScore(sample, file1));
        File file2 = new File("e:\\dvr\\user1\\184659-184717.h264");
        sample = ConvertUtils.readSample(file2);
        System.out.println("score=" + pcw.probeScore(sample, file2));
    }
}
