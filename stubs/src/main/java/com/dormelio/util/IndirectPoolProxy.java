/*
 * Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
 */
package com.dormelio.util;

/**
 * The pooled holder of one {@link IndirectPooledObject}. Its pool callbacks are passed on to the
 * held object; dispose() returns both to the pool.
 */
public class IndirectPoolProxy extends PooledObject {
	final IndirectPooledObject target;

	IndirectPoolProxy(IndirectPooledObject target) {
		this.target = target;
		target.poSetProxy(this);
	}

	public void poInit() {
		target.poInit();
	}

	public void poCleanup() {
		target.poCleanup();
	}
}
