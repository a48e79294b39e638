/*
 * Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
 */
package com.dormelio.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import com.dormelio.util.log.LogSupport;

/**
 * A priority queue served by its own daemon thread, started by the first process() call. Items
 * are handed to a {@link QueuedProcessor} most urgent first (priority 0), in arrival order within
 * a priority. Before each item the {@link PriorityScheduler} says how long to wait; the wait is
 * asked once per item, and a more urgent arrival may go first. Items waiting longer than the
 * increment interval count one priority more urgent per interval waited. idle() is called when the queue runs
 * empty after processing, and also before a delay if setIdleWhenDelayed(true). The idle task
 * runs every IDLE_TASK_INTERVAL ms while the queue runs.
 */
public class MTPriorityQueue {
	/** Period of the idle task (ms). */
	private static final long IDLE_TASK_INTERVAL = 1000;

	private final String name;
	private final QueuedProcessor proc;
	private final PriorityScheduler sched;
	private final Object lock = new Object();

	private ArrayDeque<Entry>[] levels;
	private int count = 0;
	private byte dftPri = 0;
	private long incInterval = 0;
	private long stackSize = 0;
	private ThreadGroup group = null;
	private boolean idleWhenDelayed = false;
	private Runnable idleTask = null;
	private Thread thread = null;
	private boolean stopping = false;
	private boolean stopped = false;

	/** The head item whose delay has been asked, and when it may go. */
	private Entry pending = null;
	private long due = 0;
	/** Items processed since the last idle() (queue thread only). */
	private boolean dirty = false;

	private static final class Entry {
		final Object o;
		/** When the entry was queued. */
		final long time;

		Entry(Object o, long time) {
			this.o = o;
			this.time = time;
		}
	}

	/**
	 * @param name
	 *            the name of the queue thread
	 * @param proc
	 *            processes the items
	 * @param sched
	 *            paces the items
	 */
	public MTPriorityQueue(String name, QueuedProcessor proc, PriorityScheduler sched) {
		this.name = name;
		this.proc = proc;
		this.sched = sched;
		setPriorityRange((byte) 8);
	}

	/**
	 * Sets the number of priorities, 0 to n-1. Queued items keep their order; those beyond the new
	 * range move to the default priority.
	 */
	@SuppressWarnings("unchecked")
	public void setPriorityRange(byte n) {
		synchronized (lock) {
			ArrayDeque<Entry>[] old = levels;
			levels = new ArrayDeque[n];
			for (int i = 0; i < n; i++)
				levels[i] = new ArrayDeque<>();
			if (old != null)
				for (int i = 0; i < old.length; i++)
					levels[level(i)].addAll(old[i]);
		}
	}

	/** Sets the priority given to items whose priority is out of range. */
	public void setDefaultPriority(byte pri) {
		dftPri = pri;
	}

	/** Sets how long (ms) an item waits before moving up one priority; 0 for never. */
	public void setPriorityIncrementInterval(long ms) {
		incInterval = ms;
	}

	/** Sets the stack size of the queue thread (0 for the default). */
	public void setThreadStackSize(long size) {
		stackSize = size;
	}

	/** Sets the thread group of the queue thread (null for the caller's). */
	public void setThreadGroup(ThreadGroup grp) {
		group = grp;
	}

	/** Whether idle() is also called before waiting out a scheduler delay. */
	public void setIdleWhenDelayed(boolean b) {
		idleWhenDelayed = b;
	}

	/** Sets the task run periodically on the queue thread. */
	public void setIdleTask(Runnable task) {
		idleTask = task;
	}

	private int level(int pri) {
		return pri >= 0 && pri < levels.length ? pri : Math.min(dftPri, levels.length - 1);
	}

	/**
	 * Queues an item. After stop() the item is discarded at once.
	 * 
	 * @param o
	 *            the item
	 * @param pri
	 *            its priority, 0 the most urgent
	 */
	public void process(Object o, byte pri) {
		synchronized (lock) {
			if (!stopping) {
				levels[level(pri)].add(new Entry(o, System.currentTimeMillis()));
				count++;
				if (thread == null) {
					thread = new Thread(group, this::run, name, stackSize);
					thread.setDaemon(true);
					thread.start();
				}
				lock.notifyAll();
				return;
			}
		}
		proc.discard(o);
	}

	/**
	 * Discards every queued item.
	 */
	public void clear() {
		drop(-1);
	}

	/**
	 * Stops the queue, discarding items less urgent than pri, and waits up to timeout ms for the
	 * rest to be processed; whatever is then left is discarded. Called on the queue thread, it
	 * returns at once and the thread ends when the kept items are done.
	 */
	public void stop(byte pri, long timeout) {
		Thread t;
		synchronized (lock) {
			stopping = true;
			t = thread;
		}
		drop(pri);
		if (t == Thread.currentThread())
			return;
		if (t != null) {
			try {
				t.join(timeout);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
		stop(false);
	}

	/**
	 * Stops the queue at once, discarding every queued item.
	 * 
	 * @param wait
	 *            true to wait for the queue thread to finish its current item
	 */
	public void stop(boolean wait) {
		Thread t;
		synchronized (lock) {
			stopping = stopped = true;
			t = thread;
			lock.notifyAll();
		}
		drop(-1);
		if (wait && t != null && t != Thread.currentThread()) {
			try {
				t.join();
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Discards the items of priorities after keep. */
	private void drop(int keep) {
		List<Object> dropped = new ArrayList<>();
		synchronized (lock) {
			for (int l = keep + 1; l < levels.length; l++) {
				for (Entry e : levels[l])
					dropped.add(e.o);
				count -= levels[l].size();
				levels[l].clear();
			}
			lock.notifyAll();
		}
		for (Object o : dropped)
			proc.discard(o);
	}

	private static final int PROCESS = 0, IDLE = 1, TASK = 2, EXIT = 3;

	private void run() {
		long nextTask = System.currentTimeMillis() + IDLE_TASK_INTERVAL;
		for (;;) {
			int action;
			Entry item = null;
			synchronized (lock) {
				for (;;) {
					long now = System.currentTimeMillis();
					if (stopped || (stopping && count == 0)) {
						action = dirty && !stopped ? IDLE : EXIT;
						break;
					}
					if (idleTask != null && !stopping && now >= nextTask) {
						nextTask = now + IDLE_TASK_INTERVAL;
						action = TASK;
						break;
					}
					// Each level is in arrival order, so its head is its most aged entry: the
					// best entry is the head with the lowest aged priority, the oldest on a tie.
					ArrayDeque<Entry> q = null;
					Entry head = null;
					int pri = 0;
					for (int l = 0; l < levels.length; l++) {
						Entry e = levels[l].peek();
						if (e == null)
							continue;
						int p = incInterval > 0 ? (int) Math.max(0, l - (now - e.time) / incInterval) : l;
						if (head == null || p < pri || (p == pri && e.time < head.time)) {
							q = levels[l];
							head = e;
							pri = p;
						}
					}
					long wait;
					if (head == null) {
						if (dirty) {
							action = IDLE;
							break;
						}
						wait = idleTask != null ? nextTask - now : 0;
					} else {
						if (head != pending) {
							pending = head;
							due = now + sched.getProcessDelay(pri, head.o, now);
						}
						if (now >= due) {
							item = q.poll();
							count--;
							pending = null;
							action = PROCESS;
							break;
						}
						if (idleWhenDelayed && dirty) {
							action = IDLE;
							break;
						}
						wait = due - now;
						if (idleTask != null && !stopping)
							wait = Math.min(wait, nextTask - now);
					}
					try {
						lock.wait(wait);
					} catch (InterruptedException ex) {
						stopping = stopped = true;
					}
				}
			}
			try {
				switch (action) {
				case EXIT:
					return;
				case IDLE:
					dirty = false;
					proc.idle();
					break;
				case TASK:
					idleTask.run();
					break;
				default:
					dirty = true;
					sched.processingNotify(item.o);
					proc.process(item.o, this);
				}
			} catch (Throwable t) {
				LogSupport.exception(this, "run", t, true);
			}
		}
	}
}
