/*
 * Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
 */
package com.dormelio.util;

/**
 * The granularity of the system clock, measured once as the smallest step between successive
 * changes of System.currentTimeMillis().
 */
public class TimerResolution {
	private static final long RESOLUTION = measure();

	private TimerResolution() {
	}

	/** The smallest of a few clock steps, so a preempted sample does not count. */
	private static long measure() {
		long min = Long.MAX_VALUE, t0 = System.currentTimeMillis(), t1;
		for (int i = 0; i < 5; i++, t0 = t1) {
			while ((t1 = System.currentTimeMillis()) == t0)
				;
			if (i > 0)
				min = Math.min(min, t1 - t0);
		}
		return Math.max(1, min);
	}

	/**
	 * @return the timer resolution in milliseconds (at least 1)
	 */
	public static long get() {
		return RESOLUTION;
	}
}
