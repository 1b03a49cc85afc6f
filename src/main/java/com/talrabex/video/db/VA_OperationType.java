package com.talrabex.video.db;

/**
 * Тип операции архива; хранится в базе по имени.
 */
public enum VA_OperationType {
	WRITE, READ, DELETE
}
