package com.dormelio.jinx;

import com.dormelio.util.IndirectObjectPool;
import com.dormelio.util.IndirectPoolProxy;
import com.dormelio.util.IndirectPooledObject;
import com.dormelio.util.ObjectPool;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Implements a byte list stream that uses an IndirectPooledObject to create a java.io.OutputStream interface to a
 * ByteList object.
 * <p>
 * This pooled implementation requires correct usage by client code. The stream must be closed after finishing
 * operations.
 * </p>
 */
public class ByteListOutputStream extends OutputStream implements IndirectPooledObject {
	/**
	 * Same lazy pool setup as ByteListInputStream. Once pooling is found disabled, unpooled stays
	 * set for good.
	 */
	private static Object poolLock = new Object();
	private static volatile IndirectObjectPool pool = null;
	private static boolean unpooled = false;

	/** The ByteList for this stream */
	private ByteList list;

	/** Listener of close events */
	private ByteListCloseListener closeListener = null;

	/** Proxy pointer */
	private IndirectPoolProxy proxy;

	/**
	 * Allocates an instance of this class.
	 * 
	 * @return a pooled or, if pooling is disabled, a new instance
	 */
	private static ByteListOutputStream alloc() {
		if (unpooled) {
			return new ByteListOutputStream();
		} else {
			if (pool == null) {
				synchronized (poolLock) {
					if (ObjectPool.isEnabled()) {
						if (pool == null) {
							pool = new IndirectObjectPool(ByteListOutputStream.class);
						}
					} else {
						unpooled = true;
						return new ByteListOutputStream();
					}
				}
			}
			return (ByteListOutputStream) pool.alloc();
		}
	}

	/**
	 * Returns a byte list stream for writing data to the specified ByteList.
	 * 
	 * @param byteList
	 *            the ByteList to accept written data
	 * @return the stream
	 */
	public static ByteListOutputStream getInstance(ByteList byteList) {
		ByteListOutputStream s = alloc();
		s.setByteList(byteList);
		return s;
	}

	/**
	 * Sets the byte list that this stream writes.
	 * 
	 * @param byteList
	 *            the list to receive the data
	 */
	private void setByteList(ByteList byteList) {
		list = byteList;
	}

	public void poInit() {
		// Nothing needed here
	}

	public void poCleanup() {
		// Clears the list and listener so a reused stream starts with no target or listener.
		list = null;
		closeListener = null;
	}

	public void poSetProxy(IndirectPoolProxy proxy) {
		this.proxy = proxy;

	}

	/**
	 * Sets the close listener to be notified of close events.
	 * 
	 * @param listener
	 *            the listener to set
	 */
	public void setCloseListener(ByteListCloseListener listener) {
		closeListener = listener;
	}

	@Override
	public void write(int b) throws IOException {
		// Writes go straight to the list with no buffering, so flush has nothing to do.
		list.write(b);
	}

	@Override
	public void write(byte[] buf, int off, int len) throws IOException {
		list.write(buf, off, len);
	}

	public ByteList getByteList() {
		return list;
	}

	@Override
	public void close() throws IOException {
		super.close();
		// The listener is told before the stream goes back to the pool, while getByteList() still
		// returns the list.
		if (closeListener != null) {
			closeListener.streamClosed(this);
		}
		// After dispose this instance may be handed to another caller, so it must not be used
		// again.
		if (proxy != null) {
			proxy.dispose();
		}
	}
}
