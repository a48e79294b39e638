/*
 * Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
 */
package com.dormelio.util;

import java.util.ArrayDeque;

import com.dormelio.util.log.LogSupport;

/**
 * A pool of daemon worker threads. startNow hands a runnable to an idle worker (starting a new
 * one while fewer than MAX_THREADS exist) or refuses it. A worker that finishes its runnable
 * takes the next one from getWork(), which subclasses implement over their own backlog, and goes
 * idle when it returns null. getWork() is called holding {@link #lock}, which subclasses also
 * hold while they change the backlog, so no work is left queued while a worker sits idle.
 */
public abstract class WorkQueue {
	/** Most worker threads one queue runs. */
	private static final int MAX_THREADS = 4;

	/** Guards the workers and the subclass's backlog. */
	public final Object lock = new Object();

	private final ArrayDeque<Worker> idle = new ArrayDeque<>();
	private int nThreads = 0;

	/**
	 * Starts the work at once on a worker thread, if one is free.
	 * 
	 * @param work
	 *            the runnable
	 * @param wait
	 *            true to wait for a worker to become free rather than refuse
	 * @return true if a worker took the work, false if all were busy
	 */
	public boolean startNow(Runnable work, boolean wait) {
		synchronized (lock) {
			for (;;) {
				Worker w = idle.poll();
				if (w != null) {
					w.work = work;
					lock.notifyAll();
					return true;
				}
				if (nThreads < MAX_THREADS) {
					nThreads++;
					Thread t = new Thread(new Worker(work), getClass().getSimpleName() + "-" + nThreads);
					t.setDaemon(true);
					t.start();
					return true;
				}
				if (!wait)
					return false;
				try {
					lock.wait();
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
					return false;
				}
			}
		}
	}

	/**
	 * Fetches the next backlog item for a worker. Called holding {@link #lock}.
	 * 
	 * @return the next runnable, or null when there is none
	 */
	public abstract Runnable getWork();

	private class Worker implements Runnable {
		Runnable work;

		Worker(Runnable first) {
			work = first;
		}

		public void run() {
			for (;;) {
				Runnable r;
				synchronized (lock) {
					while (work == null) {
						try {
							lock.wait();
						} catch (InterruptedException ex) {
							// stays a worker: it is in the idle list
						}
					}
					r = work;
					work = null;
				}
				try {
					r.run();
				} catch (Throwable t) {
					LogSupport.exception(WorkQueue.this, "run", t, true);
				}
				synchronized (lock) {
					work = getWork();
					if (work == null) {
						idle.push(this);
						// wakes startNow callers waiting for a free worker
						lock.notifyAll();
					}
				}
			}
		}
	}
}
