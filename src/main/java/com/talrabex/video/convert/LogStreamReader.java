/*
 * Collects a process's output lines on its own thread, echoing each to standard output and adding
 * it to res until the stream ends or the thread is interrupted.
 */
package com.talrabex.video.convert;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class LogStreamReader implements Runnable {
	private BufferedReader reader;
	public ArrayList<String> res;
	public volatile boolean terminate;

	public LogStreamReader(InputStream is, String encoding) throws UnsupportedEncodingException {
		this.reader = new BufferedReader(new InputStreamReader(is, encoding));
		this.res = new ArrayList<String>();
		this.terminate = false;
	}

	public void setTerminate() {
		this.terminate = true;
	}

	@Override
	public void run() {
		try {
			String line;
			// readLine blocks, so an interrupt is noticed only between lines.
			while (!Thread.interrupted() && (line = reader.readLine()) != null) {
				System.out.println(line);
				res.add(line);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
