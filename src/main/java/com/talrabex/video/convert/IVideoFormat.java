/*
 * Contract for a container format: score a file's match, then split it into per-camera files.
 */
package com.talrabex.video.convert;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface IVideoFormat {

	public int probeScore(byte[] sample, File file) throws IOException;
	
	List<VideoCamMP4File> demux(File fileSource) throws Exception;
}
