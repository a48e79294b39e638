package com.dormelio.jinx;

/**
 * Listener told when a ByteListOutputStream is closed.
 */
public interface ByteListCloseListener {
	/**
	 * Called when the stream is closed, before it returns to its pool.
	 * 
	 * @param stream
	 *            the closed stream; its byte list is still attached
	 */
	void streamClosed(ByteListOutputStream stream);
}
