package com.talrabex.video.queue;

/**
 * NEW is set by addTask. takeList checks only for COMPLETE, when it decides whether a task's main
 * task is done.
 */
public enum TapeTaskState {
	// задание в очереди
	NEW, 
	// задание зарезервировано для обработки одним драйвером (возможно растянуться на несколько лент)
	LOCK, 
	WORK,
	ERROR, COMPLETE
}
