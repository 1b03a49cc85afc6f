/*
 * Pool factory for NetServer.poolNetBuffers: create makes a new NetBuffer and wrap puts it in a
 * DefaultPooledObject. No activate, validate or passivate hook is overridden.
 */
package com.talrabex.video.worker;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * Фабрика буферов для пула NetServer.poolNetBuffers.
 */
public class NetBufferFactory extends BasePooledObjectFactory<NetBuffer> {
	@Override
	public NetBuffer create() {
		return new NetBuffer();
	}

	@Override
	public PooledObject<NetBuffer> wrap(NetBuffer netBuffer) {
		return new DefaultPooledObject<>(netBuffer);
	}
}
