/*
 * Accepts client connections on the configured video-storage host and port. Each connection is
 * handed, with a buffer borrowed from a shared soft-reference pool, to a cached pool of daemon
 * threads that runs NewServerRunner. setup must be called before serveThreaded, because setup
 * creates the executor that serveThreaded submits to.
 */
package com.talrabex.video.worker;

import com.talrabex.video.VideoStorageHolder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.commons.pool2.BaseObjectPool;
import org.apache.commons.pool2.impl.SoftReferenceObjectPool;

/**
 * Сервер NET для работы с сервером
 */
public class NetServer {
	/**
	 * Soft references let the garbage collector reclaim idle pooled buffers when memory runs
	 * short.
	 */
	public static BaseObjectPool<NetBuffer> poolNetBuffers = new SoftReferenceObjectPool<>(new NetBufferFactory());
	private static ExecutorService es = null;

	public static ServerSocketChannel setup() throws IOException {
		BasicThreadFactory factory = new BasicThreadFactory.Builder().namingPattern("net_thread-%d").daemon(true).build();
		es = Executors.newCachedThreadPool(factory);

		final ServerSocketChannel ssc = ServerSocketChannel.open();
		final InetSocketAddress isa = new InetSocketAddress(VideoStorageHolder.vsHost, VideoStorageHolder.vsPort);
		ssc.socket().bind(isa);
		return ssc;
	}

	public static void serveThreaded(final ServerSocketChannel ssc) throws IOException {
		// Blocks until one client connects; each call serves exactly one connection.
		SocketChannel sc = ssc.accept();
		try {
			NetBuffer netBuf = poolNetBuffers.borrowObject();
			es.submit(new NewServerRunner(sc, netBuf));
		} catch (IOException e) {
			throw e;
		} catch(Exception e) {
			throw new RuntimeException("Unable to borrow buffer from pool" + e.toString());
		}
	}
}
