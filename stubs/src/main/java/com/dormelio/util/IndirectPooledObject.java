/*
 * Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
 */
package com.dormelio.util;

/**
 * An object pooled through an {@link IndirectObjectPool}, for classes that cannot extend
 * {@link PooledObject}. Each one is held by an {@link IndirectPoolProxy}; disposing the proxy
 * returns the object to its pool.
 */
public interface IndirectPooledObject {
	/** Called each time the object is handed out. */
	void poInit();

	/** Called when the object goes back to the pool. */
	void poCleanup();

	/**
	 * Gives the object the proxy that holds it in the pool.
	 * 
	 * @param proxy
	 *            the proxy, whose dispose() returns the object
	 */
	void poSetProxy(IndirectPoolProxy proxy);
}
