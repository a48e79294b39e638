package com.dormelio.jinx;

import com.dormelio.util.IndirectObjectPool;
import com.dormelio.util.IndirectPoolProxy;
import com.dormelio.util.IndirectPooledObject;
import com.dormelio.util.ObjectPool;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A pooled DataInputStream. Closing it closes the underlying stream and returns it to the pool,
 * so it must not be used after close.
 */
public class PooledDataInputStream extends DataInputStream implements IndirectPooledObject {
	private static Object poolLock = new Object();
	private static IndirectObjectPool pool = null;
	private static boolean unpooled = false;

	/** Proxy pointer */
	private IndirectPoolProxy proxy;

	public PooledDataInputStream() {
		super(null);
	}

	/**
	 * Allocates an instance of this class.
	 * 
	 * @return a pooled or, if pooling is disabled, a new instance
	 */
	private static PooledDataInputStream alloc() {
		if (unpooled)
			return new PooledDataInputStream();
		if (pool == null) {
			synchronized (poolLock) {
				if (!ObjectPool.isEnabled()) {
					unpooled = true;
					return new PooledDataInputStream();
				}
				if (pool == null)
					pool = new IndirectObjectPool(PooledDataInputStream.class);
			}
		}
		return (PooledDataInputStream) pool.alloc();
	}

	/**
	 * Gets a data stream reading from the given stream.
	 * 
	 * @param stream
	 *            the underlying stream, closed with this one
	 * @return the data stream
	 */
	public static PooledDataInputStream getInstance(InputStream stream) {
		PooledDataInputStream s = alloc();
		s.in = stream;
		return s;
	}

	public void poInit() {
		// Nothing needed here
	}

	public void poCleanup() {
		in = null;
	}

	public void poSetProxy(IndirectPoolProxy proxy) {
		this.proxy = proxy;
	}

	@Override
	public void close() throws IOException {
		// A second close finds no stream and does nothing.
		if (in != null) {
			InputStream s = in;
			in = null;
			s.close();
			if (proxy != null)
				proxy.dispose();
		}
	}
}
