package com.talrabex.video.queue;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Блок задач
 */
public class TapeTaskBlock  {
	// режим работы восстановление|перенос
	public String mode;
	/**
	 * Copy-on-write: iteration works on a snapshot while other threads add or remove.
	 */
	public CopyOnWriteArrayList<TapeTask> list;
	public String mainVol;
}
