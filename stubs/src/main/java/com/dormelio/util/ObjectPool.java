/*
 * Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
 */
package com.dormelio.util;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * A pool of {@link PooledObject}s of one class, kept as a free list linked through poNext.
 * alloc() reuses a free object (bumping its generation) or makes a new one through create();
 * dispose() on the object cleans it up and links it back. Pooling is switched off (objects are
 * made and dropped, never reused) by the system property
 * <code>com.dormelio.util.ObjectPool.disabled=true</code>. Subclasses may override create() for
 * classes without a no-argument constructor.
 */
public class ObjectPool {
	private static final Map<Class<?>, ObjectPool> pools = new HashMap<>();

	private final Class<?> cls;
	private final boolean recycle = isEnabled();
	private PooledObject free;

	protected ObjectPool(Class<?> cls) {
		this.cls = cls;
	}

	/**
	 * @param cls
	 *            a PooledObject class with a no-argument constructor
	 * @return the shared pool for that class
	 */
	public static ObjectPool getInstance(Class<?> cls) {
		synchronized (pools) {
			return pools.computeIfAbsent(cls, ObjectPool::new);
		}
	}

	/**
	 * @return true unless pooling is switched off by the system property
	 */
	public static boolean isEnabled() {
		return !Boolean.getBoolean("com.dormelio.util.ObjectPool.disabled");
	}

	/**
	 * Makes a new instance of this pool's class.
	 * 
	 * @return the new object
	 */
	protected PooledObject create() {
		return (PooledObject) newInstance(cls);
	}

	static Object newInstance(Class<?> cls) {
		try {
			Constructor<?> c = cls.getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance();
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException("cannot create " + cls.getName(), ex);
		}
	}

	/**
	 * Hands out a free object, or a new one when none is free. Either way poInit has been called.
	 * 
	 * @return the object
	 */
	public PooledObject alloc() {
		PooledObject o;
		synchronized (this) {
			o = free;
			if (o != null) {
				free = o.poNext;
				o.poGeneration++;
				o.poDisposed = false;
			}
		}
		if (o == null) {
			o = create();
			o.poPool = this;
		}
		o.poNext = null;
		o.poInit();
		return o;
	}

	/**
	 * Cleans up a disposed object and puts it on the free list. A second dispose is ignored.
	 */
	void free(PooledObject o) {
		synchronized (this) {
			if (o.poDisposed)
				return;
			o.poDisposed = true;
		}
		o.poCleanup();
		if (recycle) {
			synchronized (this) {
				o.poNext = free;
				free = o;
			}
		}
	}
}
