package com.dormelio.jinx;

import com.dormelio.util.log.LogSupport;

/**
 * Extends the JInX Client class for use in an attached mode.
 */
public class AttachableClient extends Client {
	/**
	 * Create an unconfigured client.
	 */
	public AttachableClient() {
	}

	/**
	 * Create a client and set the specified conference to access.
	 * 
	 * @param name
	 *            the requested conference
	 */
	public AttachableClient(ConferenceName name) {
		setConferenceName(name);
	}

	/**
	 * Attach this client to an existing transceiver.
	 * 
	 * @param tx
	 *            the existing transceiver
	 */
	public void attach(Transceiver tx) {
		NetworkConnector nc = new NetworkConnector();
		nc.setTransceiver(tx);

		//
		// Register with the connector to receive notifications
		//
		connector = nc;
		connector.addConnectionListener(this);
		try {
			// If registration fails, the connector is dropped so hangup() does nothing.
			connector.addMessageListener((byte) 0, this);
		} catch (Exception ex) {
			LogSupport.exception(this, "call", ex, true);
			connector = null;
		}
	}

	@Override
	public Connection.Type getConnectionType() {
		return Connection.Type.ONLINE_CLIENT;
	}

	public void hangup() {
		if (connector != null) {
			// Properties are reset before disconnecting, while the connector is still set.
			resetProperties();

			connector.disconnect();

			//
			// Drop the reference to the connector.
			//
			connector = null;
		}
	}
}
