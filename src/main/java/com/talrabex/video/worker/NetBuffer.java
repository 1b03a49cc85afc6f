package com.talrabex.video.worker;

import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Буферы одного сетевого соединения, берутся из пула NetServer.poolNetBuffers.
 */
public class NetBuffer {
	// первое чтение запроса: заголовок STRT, длина и начало JSON
	public ByteBuffer dbuf = ByteBuffer.allocate(64 * 1024);
	public CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
	public CharsetEncoder encoder = StandardCharsets.UTF_8.newEncoder();
	// заголовок ответа: STRT и длина
	public ByteBuffer bout_head = ByteBuffer.allocate(8);
}
