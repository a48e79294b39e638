package com.dormelio.jinx;

import java.io.IOException;

/**
 * Listener for the completion of an asynchronous protocol read or write.
 */
public interface ProtocolIOListener {
	/**
	 * Called when a write has finished.
	 * 
	 * @param reason
	 *            <code>null</code> on success, else the exception that stopped the write
	 */
	void protocolWriteComplete(IOException reason);

	/**
	 * Called when a read has finished.
	 * 
	 * @param reason
	 *            <code>null</code> on success, else the exception that stopped the read
	 */
	void protocolReadComplete(IOException reason);
}
