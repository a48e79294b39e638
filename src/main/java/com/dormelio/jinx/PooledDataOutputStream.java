package com.dormelio.jinx;

import com.dormelio.util.IndirectObjectPool;
import com.dormelio.util.IndirectPoolProxy;
import com.dormelio.util.IndirectPooledObject;
import com.dormelio.util.ObjectPool;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A pooled DataOutputStream. Closing it closes the underlying stream and returns it to the pool,
 * so it must not be used after close.
 */
public class PooledDataOutputStream extends DataOutputStream implements IndirectPooledObject {
	private static Object poolLock = new Object();
	private static IndirectObjectPool pool = null;
	private static boolean unpooled = false;

	/** Proxy pointer */
	private IndirectPoolProxy proxy;

	public PooledDataOutputStream() {
		super(null);
	}

	/**
	 * Allocates an instance of this class.
	 * 
	 * @return a pooled or, if pooling is disabled, a new instance
	 */
	private static PooledDataOutputStream alloc() {
		if (unpooled)
			return new PooledDataOutputStream();
		if (pool == null) {
			synchronized (poolLock) {
				if (!ObjectPool.isEnabled()) {
					unpooled = true;
					return new PooledDataOutputStream();
				}
				if (pool == null)
					pool = new IndirectObjectPool(PooledDataOutputStream.class);
			}
		}
		return (PooledDataOutputStream) pool.alloc();
	}

	/**
	 * Gets a data stream writing to the given stream.
	 * 
	 * @param stream
	 *            the underlying stream, closed with this one
	 * @return the data stream
	 */
	public static PooledDataOutputStream getInstance(OutputStream stream) {
		PooledDataOutputStream s = alloc();
		s.out = stream;
		s.written = 0;
		return s;
	}

	public void poInit() {
		// Nothing needed here
	}

	public void poCleanup() {
		out = null;
	}

	public void poSetProxy(IndirectPoolProxy proxy) {
		this.proxy = proxy;
	}

	@Override
	public void close() throws IOException {
		// FilterOutputStream.close works only once per instance, so a reused stream closes here.
		if (out != null) {
			OutputStream s = out;
			out = null;
			s.flush();
			s.close();
			if (proxy != null)
				proxy.dispose();
		}
	}
}
