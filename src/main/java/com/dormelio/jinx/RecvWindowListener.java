package com.dormelio.jinx;

/**
 * Listener of a RecvWindow, told when an acknowledgement is due.
 */
public interface RecvWindowListener {
	/**
	 * Called when enough bytes were received, or the ack timer ran out with bytes outstanding. The
	 * listener calls {@link RecvWindow#ack()} to learn how many bytes to acknowledge.
	 * 
	 * @param window
	 *            the window that wants an ack sent
	 * @param context
	 *            the context given to the window's constructor
	 */
	void sendAck(RecvWindow window, Object context);
}
