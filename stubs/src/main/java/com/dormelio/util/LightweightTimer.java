/*
 * Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
 */
package com.dormelio.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.dormelio.util.log.LogSupport;

/**
 * A one-shot timer that runs a callback after a delay. Timers of one group share a daemon timer
 * thread, so a slow callback only delays timers of its own group.
 */
public class LightweightTimer {
	private static final Map<Byte, ScheduledThreadPoolExecutor> threads = new HashMap<>();

	private final ScheduledThreadPoolExecutor exec;
	private final Runnable callback;
	/** The pending schedule, null once its callback has started or it is cancelled. */
	private ScheduledFuture<?> future;
	/** Counts schedules, so a callback starting late does not clear a newer one. */
	private int generation;

	/**
	 * Creates a timer in group 0.
	 * 
	 * @param callback
	 *            run on the timer thread when the timer fires
	 */
	public LightweightTimer(Runnable callback) {
		this((byte) 0, callback);
	}

	/**
	 * @param group
	 *            the timer group, which selects the timer thread
	 * @param callback
	 *            run on the timer thread when the timer fires
	 */
	public LightweightTimer(byte group, Runnable callback) {
		this.callback = callback;
		synchronized (threads) {
			exec = threads.computeIfAbsent(group, g -> {
				ScheduledThreadPoolExecutor e = new ScheduledThreadPoolExecutor(1, r -> {
					Thread t = new Thread(r, "LightweightTimer-" + g);
					t.setDaemon(true);
					return t;
				});
				e.setRemoveOnCancelPolicy(true);
				return e;
			});
		}
	}

	/**
	 * Schedules the callback to run once after the delay, replacing any pending schedule.
	 * 
	 * @param ms
	 *            the delay in milliseconds
	 */
	public synchronized void scheduleIn(long ms) {
		cancel();
		int g = ++generation;
		future = exec.schedule(() -> fire(g), ms, TimeUnit.MILLISECONDS);
	}

	private void fire(int g) {
		synchronized (this) {
			if (g == generation)
				future = null;
		}
		try {
			callback.run();
		} catch (Throwable t) {
			LogSupport.exception(this, "fire", t, true);
		}
	}

	/**
	 * Cancels a pending schedule. A callback already running is not interrupted.
	 */
	public synchronized void cancel() {
		if (future != null) {
			future.cancel(false);
			future = null;
		}
	}

	/**
	 * @return true from scheduleIn until the callback starts or the timer is cancelled
	 */
	public synchronized boolean isScheduled() {
		return future != null;
	}
}
