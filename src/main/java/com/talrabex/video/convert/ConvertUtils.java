/*
 * Chooses a demuxer for a video file by scoring a 2048-byte head sample against a fixed list of
 * formats, and wraps external batch scripts that extract, clip, screenshot and DASH-package video.
 * Each wrapper builds a command string with quoted absolute paths and hands it to runCmd, most of
 * them from the "bat" folder under the application config path. runCmd starts the process with
 * errors merged into its output, drains that output on a LogStreamReader thread, and by default
 * waits up to 15 minutes, throwing if the exit value is not zero.
 */
package com.talrabex.video.convert;

import com.fleetradar.Global;
import com.talrabex.video.VideoStorageHolder;
import com.talrabex.video.convert.impl.AVICodec;
import com.talrabex.video.convert.impl.DAVCodec;
import com.talrabex.video.convert.impl.DAV_DAHUACodec;
import com.talrabex.video.convert.impl.DAV_DHIICodec;
import com.talrabex.video.convert.impl.EverfocusAVRFool;
import com.talrabex.video.convert.impl.HikvisionCodec;
import com.talrabex.video.convert.impl.MP4Codec;
import com.talrabex.video.convert.impl.ParkCityNew;
import com.talrabex.video.convert.impl.ParkCityTestwell;
import com.talrabex.video.convert.impl.TSCodec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConvertUtils {
	private static final Logger log = LoggerFactory.getLogger(ConvertUtils.class);

	/**
	 * Reads at most 2048 bytes from the start of the file and returns the whole backing array, so
	 * the result is always 2048 long and any bytes past what was read stay zero.
	 */
	public static byte[] readSample(File file) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		FileChannel fc = fis.getChannel();
		ByteBuffer buffer = ByteBuffer.allocate(2048);
		fc.read(buffer);
		buffer.flip();
		fc.close();
		fis.close();
		return buffer.array();
	}

	/**
	 * Order decides ties: getDecoder keeps a new format only on a strictly higher score, so with
	 * equal scores the earlier entry wins.
	 */
	public static IVideoFormat[] formats = {
			new EverfocusAVRFool(),
			new MP4Codec(),
			new AVICodec(),
			new DAVCodec(),
			new DAV_DHIICodec(),
			new DAV_DAHUACodec(),
			new TSCodec(),
			new HikvisionCodec(),
			new ParkCityNew(),
			new ParkCityTestwell() 
				};
	
	/**
	 * Returns null for files under 1,000,000 bytes or when no format scores above 0; with scores
	 * 0, 40, 40, 70 it returns the format that scored 70, and with 0, 40, 40 it returns the first
	 * 40.
	 */
	public static IVideoFormat getDecoder(File file) throws IOException {
		if (file.length()<1000000) {
			return null;
		}
		
		byte[] sample = readSample(file);
		IVideoFormat res = null;
		int maxScore = 0;
		for (IVideoFormat decoder : formats) {
			int score = decoder.probeScore(sample, file);
			log.info(decoder.getClass().getSimpleName()+" score="+score);
			if (score > maxScore) {
				maxScore = score;
				res = decoder;
			}
		}
		return res;
	}

	/**
	 * Runs detection over a fixed list of local paths and prints each file name with the chosen
	 * format's class name or "not found".
	 */
	public static void main(String[] args) throws IOException {
		String[] files = {
				"e:\\dvr\\operator\\xxx_ch1_2016.01.28.09.15.53_2016.01.28.09.16.15_R_FF.dav",
				"e:\\dvr\\operator\\xxx_ch1_2015.12.14.09.49.39_2015.12.14.09.49.45_R_FF.dav",
				"e:\\dvr\\operator\\185307-185324.h264",
				"e:\\dvr\\operator\\184659-184717.h264",
				"e:\\dvr\\operator\\MDVR_ID-1234_CH1_B_2015-03-26_12-48-31_E_2015-03-26_12-48-54_N_S1.avi",
				"e:\\dvr\\Bak_20151217_11241413.h264",
				"e:\\dvr\\nis.dvr\\main_ch0000000f_160621-1710_160621-1716.avr",
				"e:\\dvr\\G5M_2388.MP4",
				"e:\\dvr\\operator\\out_mdvr_ch01.mp4",
				"e:\\dvr\\nis.dvr\\main_ch00000001_160621-1710_160621-1718\\main_ch00000001_160621-1710_160621-1718.avr",
		};
		for(String name:files) {
			File file = new File(name);
			System.out.println(file.getName());
			IVideoFormat dec = getDecoder(file);
			if (dec!=null) {
				System.out.println("===> "+dec.getClass().getSimpleName());
			}else{
				System.out.println("===> not found");
			}
		}
		
	}
	
	public static File ffmpegExtractVideo(File fileSrc, String fileExt) throws Exception {
		// The output sits beside the source with its extension replaced, so "a.dav" with ".h264"
		// gives "a.h264"; fileExt must include the dot.
		File file = new File(FilenameUtils.removeExtension(fileSrc.getAbsolutePath())+fileExt);
		String cmd = "ffmpeg_extract.bat \""+fileSrc.getAbsolutePath()+"\" \""+file.getAbsolutePath()+"\"";
		File runDir = new File(Global.getAppConfigPath(),"bat");
		runCmd(runDir, cmd);
		return file;
	}

	public static void ffmpegExtractScreenshot(File fileSrc, File filePict, String timestamp) throws Exception {
		// The timestamp goes in unquoted, and runCmd splits on whitespace, so it must be a single
		// token.
		String cmd = "ffmpeg_screenshot.bat "+timestamp+" \""+fileSrc.getAbsolutePath()+"\" \""+filePict.getAbsolutePath()+"\"";
		File runDir = new File(Global.getAppConfigPath(),"bat");
		runCmd(runDir, cmd);
	}

	public static void ffmpegClip(File fileSrc, File fileClip, String timeStart, String timeEnd) throws Exception {
		// Start and end times are unquoted tokens and must contain no whitespace.
		String cmd = "ffmpeg_clip.bat "+timeStart+" "+timeEnd+" \""+fileSrc.getAbsolutePath()+"\" \""+fileClip.getAbsolutePath()+"\"";
		File runDir = new File(Global.getAppConfigPath(),"bat");
		runCmd(runDir, cmd);
	}

	public static void mp4boxClip(File fileSrc, File fileClip, String timeStart, String timeEnd) throws Exception {
		String cmd = "mp4box_clip.bat "+timeStart+" "+timeEnd+" \""+fileSrc.getAbsolutePath()+"\" \""+fileClip.getAbsolutePath()+"\"";
		File runDir = new File(Global.getAppConfigPath(),"bat");
		runCmd(runDir, cmd);
	}

	/**
	 * Runs the script inside the source's folder with bare file names, then rewrites the .mpd it
	 * wrote so the segment file is referenced by a web path.
	 */
	public static File mp4boxPlusDash(File fileSrc) throws Exception {
		String nameNoExt = FilenameUtils.removeExtension(fileSrc.getAbsolutePath());
		File fileTemp = new File(nameNoExt+".mp4");
		// The script path is absolute because the working directory here is the source folder, not
		// the bat folder.
		String cmd = Global.getAppConfigPath()+"\\bat\\mp4box_plusdash.bat \""+fileSrc.getName()+"\" \""+fileTemp.getName()+"\"";
		File workDir = fileSrc.getParentFile();
		runCmd(workDir, cmd);
		
		File fileMPD = new File(nameNoExt+".mpd");
		String text = FileUtils.readFileToString(fileMPD, "utf-8");
		File fileDash = new File(nameNoExt+"_dashinit.mp4");
		String name = fileDash.getName();
		String fullName = "/video/"+Global.relative(VideoStorageHolder.vsView, fileDash);
		fullName = fullName.replace('\\', '/');
		// Replaces every occurrence of the bare name, so a relative path x\a_dashinit.mp4 ends up
		// as "/video/x/a_dashinit.mp4".
		text = text.replace(name, fullName);
		FileUtils.writeStringToFile(fileMPD, text, "utf-8");
		return fileMPD;
	}

	public static File mp4boxExtractVideo(File fileSrc, String fileExt) throws Exception {
		// Same naming as ffmpegExtractVideo: source path without its extension plus fileExt.
		File file = new File(FilenameUtils.removeExtension(fileSrc.getAbsolutePath())+fileExt);
		String cmd = "mp4box_extract.bat \""+fileSrc.getAbsolutePath()+"\" \""+file.getAbsolutePath()+"\"";
		File runDir = new File(Global.getAppConfigPath(),"bat");
		runCmd(runDir, cmd);
		return file;
	}

	public static void davConvert(File fileSrc, File fileDest) throws Exception {
		String cmd = "dav_convert.bat \""+fileSrc.getAbsolutePath()+"\" \""+fileDest.getAbsolutePath()+"\"";
		File runDir = new File(Global.getAppConfigPath(),"bat");
		runCmd(runDir, cmd);
	}

	/**
	 * Always waits for the process, so a nonzero exit surfaces as an exception.
	 */
	public static List<String> runCmd(File workDir, String cmd) throws Exception {
		return runCmd(workDir, cmd, true);
	}


	public static  List<String> runCmd(File workDir, String cmd,boolean waitForExit) throws Exception {
		// Batch files are run through the cmd interpreter with /c, since a process cannot start a
		// .bat directly.
		if (cmd.contains(".bat")){
			cmd = "cmd /c "+cmd;
		}
		String [] args = cmd.split("\\s");
		ProcessBuilder builder = new ProcessBuilder(args).directory(workDir);
		builder.redirectErrorStream(true);//Объединяем поток ошибок и ввода
		Process process = builder.start();
		InputStream is = process.getInputStream();
		LogStreamReader logReader = new LogStreamReader(is, "UTF-8");
		log.info("Run cmd:"+String.join(" ", args));
		// Reading on a separate thread keeps the child's output pipe drained, so a child printing
		// a lot does not block while this thread waits for it.
		Thread thread = new Thread(logReader,"LogStreamReader ");
		thread.start();

		// Without waiting, the returned list is the one the reader thread is still filling.
		if (waitForExit) {
			process.waitFor(15, TimeUnit.MINUTES);
			// kill a process that exceeded the timeout so its exit value can be read
			if (process.isAlive()) {
				process.destroyForcibly().waitFor();
			}
			int exitValue = process.exitValue();
			log.info("exitValue=" + exitValue);
			// the reader ends at the end of the output; wait for it before its list is read
			thread.join();
			if (exitValue != 0) {
				// The error message carries every captured output line joined with tabs.
				String textOut = String.join("\t ", logReader.res);
				throw new Exception(" ExitValue=" + exitValue + ", for cmd=" + cmd + ", out=" + textOut);
			}
		}
		return logReader.res;
	}


	
}
