package com.dormelio.jinx;

import com.dormelio.util.PooledObject;

/**
 * A pooled Runnable that can be chained to further runnables through the pool link.
 */
public abstract class PooledRunnable extends PooledObject implements Runnable {
	/**
	 * Fetches the next runnable of the chain
	 * 
	 * @return the next runnable, or <code>null</code>
	 */
	public PooledRunnable getNext() {
		return (PooledRunnable) poNext;
	}

	/**
	 * Sets the next runnable of the chain
	 * 
	 * @param next
	 *            the next runnable, or <code>null</code>
	 */
	public void setNext(PooledRunnable next) {
		poNext = next;
	}
}
