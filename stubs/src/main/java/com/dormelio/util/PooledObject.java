/*
 * Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
 */
package com.dormelio.util;

/**
 * Base of objects recycled through an {@link ObjectPool}. The pool links free objects through
 * poNext, bumps poGeneration each time it hands an object out again, and sets poDisposed while
 * the object is back in the pool.
 */
public class PooledObject {
	/** Link to the next object: the pool's free list, and chains kept by subclasses. */
	protected PooledObject poNext;

	/** Number of times this object has been reused from its pool. */
	protected long poGeneration;

	/** True from dispose() until the object is handed out again. */
	protected boolean poDisposed;

	/** The pool this object came from, or null for an object made with new. */
	ObjectPool poPool;

	/**
	 * Called by the pool each time the object is handed out. Subclasses reset their state here.
	 */
	public void poInit() {
	}

	/**
	 * Called when the object is disposed. Subclasses drop their references here.
	 */
	public void poCleanup() {
	}

	/**
	 * @return the reuse generation of this object
	 */
	public long poGetGeneration() {
		return poGeneration;
	}

	/**
	 * Allocates another object of the same kind, from the same pool.
	 * 
	 * @return the new object, initialized by poInit
	 */
	public PooledObject dup() {
		return poPool.alloc();
	}

	/**
	 * Cleans the object up and returns it to its pool. The object must not be used afterwards.
	 */
	public void dispose() {
		if (poPool != null) {
			poPool.free(this);
		} else if (!poDisposed) {
			poDisposed = true;
			poCleanup();
		}
	}
}
