/*
 * Collects serialized protocol buffers into a pooled 1600-byte array, then hands the filled prefix
 * to an endpoint as one asynchronous write. Instances can be chained through the pool's next link,
 * and the pool is created lazily on the first getInstance call.
 */
package com.dormelio.jinx;

import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncIOListener;
import com.dormelio.util.ObjectPool;
import com.dormelio.util.PooledObject;

import java.io.IOException;

/**
 * Encapsulates a buffer for asynchronous I/O operations.
 */
public class AsyncWriteBuffer extends PooledObject {
	/**
	 * The maximum size for async send requests
	 */
	public static final int MAX_SIZE = 1600;

	private static ObjectPool pool = null;

	private byte[] buffer = new byte[MAX_SIZE];
	private int offset = 0;

	@Override
	public void poCleanup() {
		// The array is kept for reuse; bytes past offset are never sent.
		offset = 0;
	}

	public AsyncWriteBuffer getNext() {
		return (AsyncWriteBuffer) poNext;
	}

	public void setNext(AsyncWriteBuffer next) {
		poNext = next;
	}

	public int remaining() {
		return buffer.length - offset;
	}

	public int size() {
		return offset;
	}

	public boolean isEmpty() {
		return offset == 0;
	}

	public void write(ProtocolBuffer buf) {
		int len = buf.getSize();
		// Appends the whole buffer at offset, shrinking remaining() by its size.
		buf.writeTo(buffer, offset, len);
		offset += len;
	}

	public boolean flush(AsyncEndpoint ep, AsyncIOListener lst) throws IOException {
		// Sends bytes 0 to offset without resetting offset; only poCleanup clears it.
		return ep.beginWriteFully(buffer, 0, offset, lst);
	}

	public static AsyncWriteBuffer getInstance() {
		if (pool == null)
			pool = ObjectPool.getInstance(AsyncWriteBuffer.class);
		return (AsyncWriteBuffer) pool.alloc();
	}
}
