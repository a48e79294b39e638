/*
 * Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
 */
package com.dormelio.util;

/**
 * Decides when an {@link MTPriorityQueue} may process its next item. Called on the queue's thread.
 */
public interface PriorityScheduler {
	/**
	 * @param priority
	 *            the item's current priority (0 is the most urgent)
	 * @param obj
	 *            the item at the head of the queue
	 * @param now
	 *            the current time (ms)
	 * @return how long (ms) to wait before the item may be processed; 0 or less for now
	 */
	long getProcessDelay(int priority, Object obj, long now);

	/**
	 * Told of each item just before it is processed.
	 * 
	 * @param obj
	 *            the item
	 */
	void processingNotify(Object obj);
}
