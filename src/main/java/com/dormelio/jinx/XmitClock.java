package com.dormelio.jinx;

/**
 * A transmit clock limits transmits to a maximum number of bytes per second. It tracks the time at
 * which the transmit bandwidth becomes available again and books transmit time against it.
 */
public abstract class XmitClock {
	/**
	 * Bandwidth in bytes per second.
	 */
	protected volatile long speed;

	/**
	 * Creates a clock with the specified bandwidth.
	 * 
	 * @param bandwidth
	 *            maximum bytes-per-second the clock accommodates
	 */
	protected XmitClock(long bandwidth) {
		speed = bandwidth;
	}

	/**
	 * Sets the bandwidth of this clock. Bookings already made keep their times.
	 * 
	 * @param bandwidth
	 *            maximum bytes-per-second the clock accommodates
	 */
	public void setSpeed(long bandwidth) {
		speed = bandwidth;
	}

	/**
	 * Gets the time at which the bandwidth is available again.
	 * 
	 * @return the availability time in milliseconds
	 */
	public abstract long getAvailability();

	/**
	 * Books the transmit time of a number of bytes, starting at the later of now and the current
	 * availability.
	 * 
	 * @param now
	 *            current time in milliseconds
	 * @param nBytes
	 *            the number of bytes to transmit
	 * @return the new availability time in milliseconds
	 */
	public abstract long schedule(long now, int nBytes);
}
