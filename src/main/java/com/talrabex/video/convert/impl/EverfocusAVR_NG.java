/*
 * Recognises and splits a recorder container that is laid out as blocks aligned to 32 bytes, each
 * starting with a little-endian int tag. probeScore reads the sample into a HeadVideo and checks
 * it with checkHeader. demux walks the file from offset 0, reading 64 bytes at each block start
 * and choosing the block length from the tag. It appends the payloads of the two chunk tags to
 * stream 1 of a FileStreamsHolder, then turns each collected stream into a DASH manifest through
 * ConvertUtils. padToSize rounds every next block position up to 32 bytes.
 */
package com.talrabex.video.convert.impl;

import com.fleetradar.Global;
import com.talrabex.video.convert.ConvertUtils;
import com.talrabex.video.convert.FileStreamsHolder;
import com.talrabex.video.convert.IVideoFormat;
import com.talrabex.video.convert.VideoCamMP4File;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class EverfocusAVR_NG implements IVideoFormat {

    public final static String MAGIC = "hFfE";
    public final static byte[] MAGIC_BYTES = MAGIC.getBytes();
    public final static int BLOCK_SIZE = 0x1000000;

    /**
     * Gates the file name, timestamp and hex-dump prints in demux; the per-block position and tag
     * lines print either way.
     */
    public static boolean isDebug = true;

    /**
     * A "avr" extension adds 1, but a header mismatch resets the score to 0, so only 0, 100 or 101
     * come out. HeadVideo.read copies 32 bytes from offset 0, so a sample shorter than that throws
     * BufferUnderflowException.
     */
    @Override
    public int probeScore(byte[] sample, File file) throws IOException {
        int score = 0;
        if ("avr".equalsIgnoreCase(FilenameUtils.getExtension(file.getName()))) {
            score++;
        }
        ByteBuffer buffer = ByteBuffer.wrap(sample);
        // Little-endian, so the bytes "hFfE" read as the int 0x45664668 that checkHeader expects.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        HeadVideo headV = new HeadVideo();
        headV.read(buffer);
        if(checkHeader(headV)) {
            score = score + 100;
        } else {
            score = 0;
        }
        return score;
    }

    /**
     * && binds tighter than ||, so a 0x45664D48 head passes whatever its tag and unk3 are. A
     * 0x45664668 head needs one of the three tag/unk3 pairs, with tag read from offset 10 and unk3
     * from offset 14.
     */
    public static boolean checkHeader(HeadVideo headV) {
        return headV.head == 0x45664668 && //"hFfE"
                (headV.tag == 0x3C && headV.unk3 == 0x4878
                || (headV.tag == 0x30 && headV.unk3 == 0x4858)
                || (headV.tag == 0x3C && headV.unk3 == 0x4858)
                )
                || headV.head == 0x45664D48;
    }

    /**
     * The raw stream and the per-chunk .h264 files go to the sibling directory "<name>_dash",
     * which is created if missing. The returned records point at the manifests built from the
     * collected streams.
     */
    @Override
    public List<VideoCamMP4File> demux(File file) throws Exception {
        File dashDir = new File(FilenameUtils.removeExtension(file.getAbsolutePath()) + "_dash");
        FileUtils.forceMkdir(dashDir);
        FileStreamsHolder fsHolder = new FileStreamsHolder(dashDir, ".raw_h264");
        FileInputStream fis = new FileInputStream(file);
        FileChannel fc = fis.getChannel();
        // Used to stop the walk once fewer than 32 bytes remain after the next block start.
        final long sizeFile = fc.size();

        if (isDebug) System.out.println("file=" + file.getAbsolutePath());

        // 64 bytes covers the 32 that HeadVideo.read needs and the tag and subtag at offsets 0 and
        // 4.
        ByteBuffer buffer = ByteBuffer.allocate(64);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer buffer16 = ByteBuffer.allocate(16);
        buffer16.order(ByteOrder.LITTLE_ENDIAN);

        long pos = 0;
        int tag;

        long posNew = 0;

        int lastNumIdx = 0;

        try {
            fc.position(pos);
            int numRead;
            // A read near the end of the file can return fewer than 64 bytes; the loop ends when a
            // read returns 0 or -1.
            while ((numRead = fc.read(buffer)) > 0) {
                buffer.flip();
                // Absolute get, so the position stays 0 and HeadVideo.read below starts at the
                // tag.
                tag = buffer.getInt(0);
                // The slice runs from position 0, and limit 4 keeps only the tag bytes, which are
                // decoded as text for the log line.
                ByteBuffer bb = buffer.slice();
                bb.limit(4);
                CharBuffer nameB = StandardCharsets.UTF_8.decode(bb);
                String name = nameB.toString();
                buffer.asCharBuffer();

                // pos/32 is the block number in 32-byte units, e.g. pos 0x200 prints [0000010].
                System.out.println(String.format("pos=%07X [%07X]", pos, pos/32));
                System.out.println(String.format("tag=0x%07X %1s", tag, name));
                if(tag == 0x45664D48) { //video header
                    // A video header block takes 512 bytes in all.
                    posNew = pos + 512; //0x200
                    HeadVideo headV = new HeadVideo();
                    headV.read(buffer);
                    if (isDebug) {
                        System.out.println();
                        // The timestamp is taken as seconds. The cast to long comes before "*
                        // 1000", so the millisecond value cannot overflow int.
                        System.out.println(Global.formatDateTimeS(new Date((long)headV.timestamp * 1000)));
                        System.out.println("buf=" + getHexString(headV.dump).toUpperCase());
                    }

                    // Consecutive headers should carry idxBlock values that rise by 1. A gap is
                    // only logged, and the header at offset 0 is not checked.
                    if(pos > 0 && (lastNumIdx+1) != headV.idxBlock) {
                        System.out.println(String.format("!!! lastNumIdx != headV.idxBlock + 1 = %07X <> %07X", lastNumIdx, headV.idxBlock + 1));
                    }

                    lastNumIdx = headV.idxBlock;
                } else if(tag == 0x45664574) {
                    // A 64-byte block of this tag is skipped without being read.
                    posNew = pos + 64;
                } else
                if(tag == 0x45664565) { //video chunk with 0x1C0 header
                    // A 4-byte length follows the 448-byte header, and the payload starts right
                    // after that length.
                    posNew = pos + 448; //0x1C0;

                    buffer16.clear();
                    buffer16.limit(4);
                    // Reading the length moves the channel; the loop end resets it with
                    // fc.position(pos).
                    fc.position(posNew);
                    fc.read(buffer16);
                    buffer16.flip();
                    posNew += 4;
                    final long videoSize = buffer16.getInt(0);
                    // A length with the top bit set reads as negative and stops the walk for the
                    // whole file.
                    if (videoSize < 0) {
                        System.out.println("Invalid chunk size break");
                        break;
                    }
                    System.out.println("video chunk 0x1C0 size=" + videoSize + " info: " + String.format("0x%07X 0x%07X", posNew, (posNew+videoSize)));

                    // Every chunk goes to stream 1, whatever camera it came from.
                    fsHolder.transferTo(1, fc, posNew, videoSize);

                    // Each chunk is also saved on its own, named by its payload offset, e.g.
                    // "0x0000204.h264".
                    FileOutputStream fos = new FileOutputStream(new File(dashDir, String.format("0x%07X", posNew) + ".h264"));
                    FileChannel fco = fos.getChannel();
                    try {
                        fc.transferTo(posNew, videoSize, fco);
                    } finally {
                        fco.close();
                    }

                    posNew += videoSize;
                } else
                if(tag == 0x45664668) { //video chunk with 0x20 header
                    // Same layout as above, but with a 32-byte header before the 4-byte length.
                    posNew = pos + 32; //0x20;

                    buffer16.clear();
                    buffer16.limit(4);
                    fc.position(posNew);
                    fc.read(buffer16);
                    buffer16.flip();
                    posNew += 4;
                    final long videoSize = buffer16.getInt(0);
                    if (videoSize < 0) {
                        System.out.println("Invalid chunk size break");
                        break;
                    }
                    System.out.println("video chunk 0x020 size=" + videoSize + " info: " + String.format("0x%07X 0x%07X", posNew, (posNew+videoSize)));

                    fsHolder.transferTo(1, fc, posNew, videoSize);

                    posNew += videoSize;
                } else
                if(tag == 0x80) {
                    // Blocks tagged 0x80 carry a second tag at offset 4. Only one value is known
                    // (a 192-byte block); any other stops the walk.
                    int subTag = buffer.getInt(4);
                    System.out.println(String.format("subtag=0x%07X", subTag));
                    if(subTag == 0x45664D64) { //name chanel
                        posNew = pos + 192; //0xC0
                        System.out.println("name chanel");
                    } else {
                        System.out.println("Unknown subtag break");
                        break;
                    }
                } else {
                    System.err.println("Unknown tag break");
                    // posNew still holds the previous block's end, which lies at most 32 bytes
                    // below pos. Adding 32 and padding therefore always lands on pos + 32, e.g.
                    // posNew 0x105, pos 0x120, giving 0x125 and then 0x140.
                    posNew += 32;
                }

                // Example: a 0x20-header chunk at 0x40 with length 100 ends at 0x40+32+4+100 =
                // 0xC8, which pads to 0xE0.
                pos = padToSize(posNew, 32, false); //pad 32
                if(pos + 32 > sizeFile) {
                    break;
                }
                fc.position(pos);
                buffer.clear();
            }
        } finally {
            // The holder is closed before finishExt collects its records.
            fc.close();
            fis.close();
            fsHolder.close();
        }

      List<VideoCamMP4File> listRec = fsHolder.finishExt();

        // For each stream: extract, delete the raw file, build the DASH output, then delete the
        // intermediate. rec.file ends up pointing at the manifest.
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
     * Rounds pos up to the next multiple of radix, e.g. 70 with 32 gives 96. An aligned value
     * stays put unless zeroPad is set, in which case 64 becomes 96. A radix of 0 throws
     * ArithmeticException.
     */
    public static int padToSize(int pos, int radix, boolean zeroPad) {
        int pSZ = pos % radix;
        if(zeroPad || (pSZ > 0)) {
            pos += (radix - pSZ);
        }
        return pos;
    }

    public static long padToSize(long pos, long radix, boolean zeroPad) {
        long pSZ = pos % radix;
        if(zeroPad || (pSZ > 0)) {
            pos += (radix - pSZ);
        }
        return pos;
    }

    /**
     * Fields of the first 30 bytes of a video header block, with a raw copy of its first 32 bytes
     * for hex logging.
     */
    public static class HeadVideo {
        int head; short unk1; short tag; short unk2; byte flagNameCam; short unk3; int timestamp; int idxBlock;
        short dup1; short dup2; short dup3; short dup4;
        byte camIdx; byte bc25; byte[] dump = new byte[32];

        /**
         * Relative little-endian reads, in this order: head 0, timestamp 4, unk1 8, tag 10, unk2
         * 12 (one byte), flagNameCam 13, unk3 14, idxBlock 16, dup1–dup4 20–27, camIdx 28, bc25
         * 29. rewind then goes to offset 0, not to where reading began, before the dump copy.
         */
        public void read(ByteBuffer buffer) {
            head = buffer.getInt(); timestamp = buffer.getInt(); unk1 = buffer.getShort(); tag = buffer.getShort(); unk2 = buffer.get();
            flagNameCam = buffer.get(); unk3 = buffer.getShort(); idxBlock = buffer.getInt();
            dup1 = buffer.getShort(); dup2 = buffer.getShort(); dup3 = buffer.getShort(); dup4 = buffer.getShort();
            camIdx = buffer.get(); bc25 = buffer.get();
            buffer.rewind();
            buffer.get(dump, 0, dump.length);
        }
    }

    /**
     * 16-byte record: timeOffset 0, unk0910 2, startP32 4, sizeP32 8, camIdx 12, unk1–unk3 13–15.
     * It is then rewound to offset 0 and copied whole into dump.
     */
    public static class HeadIndex {
        short timeOffset; short unk0910; int startP32; int sizeP32; byte camIdx; byte unk1; byte unk2; byte unk3;
        byte[] dump = new byte[16];

        public void read(ByteBuffer buffer) {
            timeOffset = buffer.getShort(); unk0910 = buffer.getShort(); startP32 = buffer.getInt(); sizeP32 = buffer.getInt();
            camIdx = buffer.get(); unk1 = buffer.get(); unk2 = buffer.get(); unk3 = buffer.get();
            buffer.rewind();
            buffer.get(dump, 0, dump.length);
        }
    }

    /**
     * 8-byte record: startP32 at 0, then camIdx and three single bytes.
     */
    public static class HeadSunIndex {
        int startP32; byte camIdx; byte unk1; byte unk2; byte unk3;

        public void read(ByteBuffer buffer) {
            startP32 = buffer.getInt(); camIdx = buffer.get(); unk1 = buffer.get(); unk2 = buffer.get(); unk3 = buffer.get();
        }
    }

    /**
     * Sets the application config path first, then probes and demuxes one fixed file and prints
     * the records.
     */
    public static void main(String[] args) throws Exception {
        Global.setAppConfigPath("e:\\ppdk2\\config.video");
        EverfocusAVR_NG codec = new EverfocusAVR_NG();
        File file2 = new File("e:\\dvr\\avr\\EF_07262019_143757_000014_235483.avr");
        byte[] sample = ConvertUtils.readSample(file2);
        System.out.println("score=" + codec.probeScore(sample, file2));
        List<VideoCamMP4File> list = codec.demux(file2);
        System.out.println(list);
    }

    /**
     * Two uppercase hex characters for each byte value in order, so value v's pair starts at index
     * 2*v.
     */
    private final static char[] BYTE2HEX = ("000102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F" +
    "202122232425262728292A2B2C2D2E2F303132333435363738393A3B3C3D3E3F404142434445464748494A4B4C4D4E4F" +
    "505152535455565758595A5B5C5D5E5F606162636465666768696A6B6C6D6E6F707172737475767778797A7B7C7D7E7F" +
    "808182838485868788898A8B8C8D8E8F909192939495969798999A9B9C9D9E9FA0A1A2A3A4A5A6A7A8A9AAABACADAEAF" +
    "B0B1B2B3B4B5B6B7B8B9BABBBCBDBEBFC0C1C2C3C4C5C6C7C8C9CACBCCCDCECFD0D1D2D3D4D5D6D7D8D9DADBDCDDDEDF" +
    "E0E1E2E3E4E5E6E7E8E9EAEBECEDEEEFF0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF").toCharArray();

    /**
     * Each byte becomes two characters plus a space, so n bytes give 3*n characters with a
     * trailing space. An empty array gives "". & 0xFF turns a negative byte such as (byte)0xAB
     * into 171, giving index 342.
     */
    public static String getHexString(byte[] bytes) {
        int len = bytes.length;
        char[] chars = new char[len * 3];
        for (int i = 0, j = 0; i < len; ) {
            int hexIndex = (bytes[i++] & 0xFF) << 1;
            chars[j++] = BYTE2HEX[hexIndex++];
            chars[j++] = BYTE2HEX[hexIndex];
            chars[j++] = ' ';
        }
        return new String(chars);
    }
}
