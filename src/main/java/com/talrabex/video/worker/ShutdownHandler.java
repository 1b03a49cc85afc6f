/*
 * Runs as a JVM shutdown hook and stops TapeRunner before exit.
 */
package com.talrabex.video.worker;

import com.talrabex.video.queue.TapeRunner;

public class ShutdownHandler implements Runnable {
	@Override
	public void run() {
		System.out.println("onStop()");
		TapeRunner.shutdown();
	}
}
