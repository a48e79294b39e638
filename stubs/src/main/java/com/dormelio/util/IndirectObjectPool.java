/*
 * Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
 */
package com.dormelio.util;

/**
 * A pool of {@link IndirectPooledObject}s of one class. Each object lives in an
 * {@link IndirectPoolProxy} that is recycled through an {@link ObjectPool}.
 */
public class IndirectObjectPool {
	private final ObjectPool proxies;

	/**
	 * @param cls
	 *            an IndirectPooledObject class with a no-argument constructor
	 */
	public IndirectObjectPool(final Class<?> cls) {
		proxies = new ObjectPool(IndirectPoolProxy.class) {
			protected PooledObject create() {
				return new IndirectPoolProxy((IndirectPooledObject) newInstance(cls));
			}
		};
	}

	/**
	 * @return a free or new object, initialized by poInit
	 */
	public Object alloc() {
		return ((IndirectPoolProxy) proxies.alloc()).target;
	}
}
