/*
 * Recognises files that start with "IMKH" and converts the whole file as one camera-1 recording.
 * It copies the file to "<name>_dash/ch1.ps", runs ConvertUtils.ffmpegExtractVideo, then
 * mp4boxPlusDash, and deletes each intermediate file so that only the manifest output remains with
 * the input.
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

public class HikvisionCodec implements IVideoFormat {

    public final static byte[] MAGIC_IMKH_BYTES = "IMKH".getBytes();

    /**
     * The sample must hold at least 16 bytes, though only the first four are compared. The
     * extension is ignored, so the score is 0 or 100.
     */
    @Override
    public int probeScore(byte[] sample, File file) throws IOException {
        int score = 0;

        if(sample.length >= 16) {
            byte[] head = Arrays.copyOfRange(sample, 0, MAGIC_IMKH_BYTES.length);
            if(Arrays.equals(head, MAGIC_IMKH_BYTES)) {
                score = score + 100;
            }
        }

        return score;
    }

    /**
     * rec.file starts as the input and is replaced by the manifest at the end. If a conversion
     * step throws, the exception propagates and no list is returned.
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

        File rawFile = new File(dashDir, "ch1.ps");
        // Working on a copy leaves the input file untouched when the raw copy is deleted.
        FileUtils.copyFile(file, rawFile);

        File fixFile = ConvertUtils.ffmpegExtractVideo(rawFile, ".h264");
        FileUtils.deleteQuietly(rawFile);

        File mpdFile = ConvertUtils.mp4boxPlusDash(fixFile);
        FileUtils.deleteQuietly(fixFile);

        rec.file = mpdFile;

        return listRec;
    }

    /**
     * Probes two fixed files and demuxes only the second.
     */
    public static void main(String[] args) throws Exception {
        Global.setAppConfigPath("e:\\ppdk2\\config.video");
        HikvisionCodec codec = new HikvisionCodec();
        File file1 = new File("e:\\dvr\\Bak_20151217_11241413.h264");
        byte[] sample = ConvertUtils.readSample(file1);
        System.out.println("score=" + codec.probeScore(sample, file1));
        File file2 = new File("e:\\dvr\\user1\\MDVR_ID-1234_CH1_B_2015-03-26_12-48-31_E_2015-03-26_12-48-54_N_S1.avi");
        sample = ConvertUtils.readSample(file2);
        System.out.println("score=" + codec.probeScore(sample, file2));
        codec.demux(file2);
    }
}
