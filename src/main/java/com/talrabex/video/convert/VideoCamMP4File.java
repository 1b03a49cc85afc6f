/*
 * Pairs a camera number with the file holding that camera's demuxed stream.
 */
package com.talrabex.video.convert;

import java.io.File;

public class VideoCamMP4File {
	public int cam;
	public File file;
}
