package com.dormelio.jinx;

/**
 * A bandwidth limit with its transmit clock. The limit is kept in bits per second, or in bytes
 * per second when so constructed; the clock always works in bytes per second and follows every
 * change of the limit.
 */
public class BandwidthLimit {
	/** The limit, in the units chosen at construction */
	private long limit;

	/** True if the limit is in bits per second */
	private boolean bits;

	/** The clock that books transmit time against this limit */
	private XmitClock clock;

	/**
	 * Creates a bandwidth limit.
	 * 
	 * @param limit
	 *            the limit
	 * @param bits
	 *            <code>true</code> if the limit is in bits per second, <code>false</code> for bytes per second
	 */
	public BandwidthLimit(long limit, boolean bits) {
		this.limit = limit;
		this.bits = bits;
		clock = new XmitClock32(toBytes(limit));
	}

	/**
	 * Converts a limit to the clock's bytes per second, never below one byte per second.
	 */
	private long toBytes(long value) {
		return Math.max(1, bits ? value / 8 : value);
	}

	/**
	 * Gets the limit.
	 * 
	 * @return the limit, in the units chosen at construction
	 */
	public long getLimit() {
		return limit;
	}

	/**
	 * Sets the limit; the clock's speed follows.
	 * 
	 * @param limit
	 *            the new limit, in the units chosen at construction
	 */
	public void setLimit(long limit) {
		this.limit = limit;
		clock.setSpeed(toBytes(limit));
	}

	/**
	 * Gets the transmit clock of this limit.
	 * 
	 * @return the clock, working in bytes per second
	 */
	public XmitClock getXmitClock() {
		return clock;
	}
}
