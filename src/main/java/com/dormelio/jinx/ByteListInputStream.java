package com.dormelio.jinx;

import com.dormelio.util.IndirectObjectPool;
import com.dormelio.util.IndirectPoolProxy;
import com.dormelio.util.IndirectPooledObject;
import com.dormelio.util.ObjectPool;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implements an input stream that reads directly from a ByteList object. This maintains an index that allows multiple
 * ByteListInputStreams to access a single ByteList at the same time.
 * <p>
 * This pooled implementation requires correct usage by client code. The stream must be closed after finishing
 * operations.
 * </p>
 */
public class ByteListInputStream extends InputStream implements IndirectPooledObject {
	/**
	 * Guards lazy pool creation. Once pooling is found disabled, unpooled stays set and later
	 * calls skip the lock.
	 */
	private static Object poolLock = new Object();
	private static volatile IndirectObjectPool pool = null;
	private static boolean unpooled = false;

	/** The ByteList to read data from */
	private ByteList list;

	/** The number of bytes available in the current stream */
	private int remaining;

	/** The number of bytes that will be consumed when the stream is closed */
	private int remove;

	/** The cursor from which the next read will proceed */
	private int cursor;

	/** Proxy pointer */
	private IndirectPoolProxy proxy;

	/**
	 * Called from the pool manager to initialize the pooled entry.
	 * 
	 * @see com.dormelio.util.IndirectPooledObject#poInit()
	 */
	public void poInit() {
		// Nothing needed here
	}

	/**
	 * Clean up the reference to the byte list.
	 * 
	 * @see com.dormelio.util.IndirectPooledObject#poCleanup()
	 */
	public void poCleanup() {
		list = null;
	}

	/**
	 * Sets the proxy for the underlying pooled object.
	 * 
	 * @param proxy
	 *            the new pool manager proxy instace
	 * @see com.dormelio.util.IndirectPooledObject#poSetProxy(com.dormelio.util.IndirectPoolProxy)
	 */
	public void poSetProxy(IndirectPoolProxy proxy) {
		this.proxy = proxy;
	}

	/**
	 * Allocates an instance of this class.
	 * 
	 * @return a pooled or, if pooling is disabled, a new instance
	 */
	private static ByteListInputStream alloc() {
		if (unpooled) {
			return new ByteListInputStream();
		} else {
			if (pool == null) {
				// Double-checked creation, so only one pool is built when several threads arrive
				// together.
				synchronized (poolLock) {
					if (ObjectPool.isEnabled()) {
						if (pool == null) {
							pool = new IndirectObjectPool(ByteListInputStream.class);
						}
					} else {
						unpooled = true;
						return new ByteListInputStream();
					}
				}
			}
			return (ByteListInputStream) pool.alloc();
		}
	}

	/**
	 * Creates a new stream reader for the specified byte list.
	 * 
	 * @param byteList
	 *            the list to read from
	 * @param length
	 *            the length of the stream
	 * @param consume
	 *            <code>true</code> if the data should be deleted at close
	 * 
	 * @return the stream
	 */
	static ByteListInputStream getInstance(ByteList byteList, int length, boolean consume) {
		ByteListInputStream s = alloc();
		s.list = byteList;
		s.remaining = length;
		s.cursor = 0;
		// When consume is false, close leaves the data in the list, so other readers can reread
		// it.
		if (consume) {
			s.remove = length;
		} else {
			s.remove = 0;
		}
		return s;
	}

	@Override
	public int read() throws IOException {
		if (list == null) {
			throw new IOException("Stream is closed.");
		}
		if (remaining == 0) {
			return -1;
		}
		int value = list.read(cursor);
		cursor++;
		remaining--;
		return value;
	}

	@Override
	public int read(byte[] buf, int off, int len) throws IOException {
		int nBytes = 0;

		if (list == null) {
			throw new IOException("Stream is closed.");
		}

		if (remaining == 0) {
			return -1;
		}

		// Reads never go past the stream length. For example, with 5 remaining, a 100-byte request
		// reads at most 5.
		len = Math.min(len, remaining);

		nBytes = list.read(cursor, buf, off, len);
		// A non-positive count leaves the cursor and remaining unchanged.
		if (nBytes > 0) {
			cursor += nBytes;
			remaining -= nBytes;
		}

		return nBytes;
	}

	/**
	 * This override removes the data based on the remove flag, then discards the reference to the array to enforce the
	 * prohibition against additional reading.
	 * 
	 * @see java.io.InputStream#close()
	 */
	@Override
	public void close() {
		if (list != null) {
			if (remove > 0) {
				// The whole requested length is consumed, even if fewer bytes were read.
				list.consume(remove);
			}
			// Nulling the list makes later reads throw and makes a second close a no-op.
			list = null;
			// The proxy is only set through poSetProxy. Without it, close just detaches the list.
			if (proxy != null) {
				proxy.dispose();
			}
		}
	}

	@Override
	public int available() {
		return remaining;
	}

	/**
	 * Returns the ByteList underlying this stream.
	 * 
	 * @return the byte list, or <code>null</code> once closed
	 */
	public ByteList getByteList() {
		return list;
	}
}
