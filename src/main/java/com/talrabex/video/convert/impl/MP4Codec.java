/*
 * Recognises files whose bytes 4–7 read "ftyp" and converts them as one camera-1 recording. It
 * copies the file to "<name>_dash/ch1.mp4", extracts the video with
 * ConvertUtils.mp4boxExtractVideo, builds the DASH output with mp4boxPlusDash, and deletes each
 * intermediate.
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

public class MP4Codec implements IVideoFormat {

    public final static String MAGIC = "ftyp";
    public final static byte[] MAGIC_BYTES = MAGIC.getBytes();

    /**
     * A "mp4" extension adds 1 and a match adds 100, so the score is 0, 1, 100 or 101. A sample of
     * 5 to 7 bytes does not throw: copyOfRange pads the missing bytes with zeros, so the compare
     * fails.
     */
    @Override
    public int probeScore(byte[] sample, File file) throws IOException {
        int score = 0;
        if ("mp4".equalsIgnoreCase(FilenameUtils.getExtension(file.getName()))) {
            score++;
        }
        if(sample.length > MAGIC_BYTES.length) {
            byte[] head = Arrays.copyOfRange(sample, 4, 4 + MAGIC_BYTES.length);
            if(Arrays.equals(head, MAGIC_BYTES)) {
                score = score + 100;
            }
        }
        return score;
    }

    /**
     * The record starts out pointing at the input and ends pointing at the manifest; any failing
     * step throws out before the list is returned.
     */
    @Override
    public List<VideoCamMP4File> demux(File file) throws Exception {
        File dashDir = new File(FilenameUtils.removeExtension(file.getAbsolutePath()) + "_dash");
        FileUtils.forceMkdir(dashDir);

        List<VideoCamMP4File> listRec = new ArrayList<>();
        VideoCamMP4File rec = new VideoCamMP4File();
        rec.cam = 1;
        rec.file = file;
        listRec.add(rec);

        File rawFile = new File(dashDir, "ch1.mp4");
        FileUtils.copyFile(file, rawFile);

        File fixFile = ConvertUtils.mp4boxExtractVideo(rawFile, ".h264");
        FileUtils.deleteQuietly(rawFile);

        File mpdFile = ConvertUtils.mp4boxPlusDash(fixFile);
        FileUtils.deleteQuietly(fixFile);

        rec.file = mpdFile;

        return listRec;
    }

    /**
     * Probes a fixed non-MP4 file and an MP4 file, then demuxes the MP4 one.
     */
    public static void main(String[] args) throws Exception {
        Global.setAppConfigPath("e:\\ppdk2\\config.video");
        MP4Codec codec = new MP4Codec();
        File file1 = new File("e:\\dvr\\Bak_20151217_11241413.h264");
        byte[] sample = ConvertUtils.readSample(file1);
        System.out.println("score=" + codec.probeScore(sample, file1));
        File file2 = new File("e:\\dvr\\G5M_2388.MP4");
        sample = ConvertUtils.readSample(file2);
        System.out.println("score=" + codec.probeScore(sample, file2));
        codec.demux(file2);
    }
}
