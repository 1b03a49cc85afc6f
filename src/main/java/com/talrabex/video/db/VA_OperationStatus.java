package com.talrabex.video.db;

/**
 * Состояние операции архива; хранится в базе по имени.
 */
public enum VA_OperationStatus {
	NEW, PROCESS, DOWNLOAD, DOWNLOAD_PROCESS, COPY_MAIN, CONVERTING, CONVERT, COMPLETE, ERROR
}
