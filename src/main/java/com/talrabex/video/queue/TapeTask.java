package com.talrabex.video.queue;

import com.talrabex.video.db.VideoArchiveOperation;

import java.io.File;

/**
 * Описание задачи
 */
public class TapeTask {
	public int taskId;
	// штрих код носителя
	public String tapeId;
	// файл на жестком диске
	public File fileDisk;
	// файл на носителе
	public File fileTape;
	// альтернативный файл на спец носителе
	public File fileTapeBackup;
	// описание действия
	public String command;
	/**
	 * volatile because takeList reads the state of a main task from another thread.
	 */
	public volatile TapeTaskState state;
	public long timeQueue;
	public String runner;
	public String error;
	/**
	 * A task with a main task is not taken from the queue until that main task is COMPLETE.
	 */
	public TapeTask mainTape;
	// для внутренней задачи
	public int userID;
	public VideoArchiveOperation vArchiveOperation;
}
