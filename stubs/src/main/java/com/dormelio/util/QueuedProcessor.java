/*
 * Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
 */
package com.dormelio.util;

/**
 * Callbacks of an {@link MTPriorityQueue}, all made on the queue's thread except discard, which
 * runs on the thread that drops the item.
 */
public interface QueuedProcessor {
	/**
	 * Processes one queued item.
	 * 
	 * @param o
	 *            the item
	 * @param ctx
	 *            the queue it came from
	 */
	void process(Object o, Object ctx);

	/**
	 * Called when the queue runs empty, or has to wait for a delay, after processing items.
	 */
	void idle();

	/**
	 * Called for each item dropped unprocessed by clear() or stop().
	 * 
	 * @param o
	 *            the dropped item
	 */
	void discard(Object o);
}
