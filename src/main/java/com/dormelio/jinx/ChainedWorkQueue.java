package com.dormelio.jinx;

import com.dormelio.util.WorkQueue;

/**
 * Implements a WorkQueue utilizing PooledRunnable objects. Each queued entry is a chain of runnables that ends at the
 * end marker.
 */
public class ChainedWorkQueue extends WorkQueue {

	/**
	 * Growth step for the ring of chain heads, and its initial capacity.
	 */
	private int sizeDelta = 64;

	private PooledRunnable endMarker = null;

	/**
	 * Circular array of chain heads. Slot frontQueue holds the oldest chain, and nQueues slots
	 * follow it.
	 */
	private PooledRunnable[] queues = null;

	private int frontQueue = 0;

	private int nQueues = 0;

	/**
	 * Cached count of runnables. -1 means stale, and size() recounts.
	 */
	private int size = -1;

	/**
	 * Default constructor
	 */
	public ChainedWorkQueue() {
		queues = new PooledRunnable[sizeDelta];
	}

	public ChainedWorkQueue(int initialSize) {
		sizeDelta = initialSize;
		queues = new PooledRunnable[sizeDelta];
	}

	/**
	 * Sets the runnable that terminates a chain.
	 * 
	 * @param marker
	 *            the end marker
	 */
	public void setEndMarker(PooledRunnable marker) {
		endMarker = marker;
	}

	/**
	 * Schedules work by adding it to the chained collection
	 * 
	 * @param item
	 *            the first runnable of the chain
	 */
	public void schedule(PooledRunnable item) {
		synchronized (lock) {
			if (nQueues <= 0) {
				// With nothing queued, runnables start one by one. The first one startNow refuses
				// becomes the head of a new queued chain, along with the rest of its chain.
				while (item != endMarker) {
					PooledRunnable next = item.getNext();
					if (!startNow(item, false)) {
						frontQueue = 0;
						queues[frontQueue] = item;
						nQueues = 1;
						size = -1;
						break;
					}
					item = next;
				}
			} else {

				// The ring is full. Each entry keeps its index modulo the larger length, so
				// frontQueue stays valid.
				if (nQueues == queues.length) {
					PooledRunnable[] newQueues = new PooledRunnable[nQueues + sizeDelta];
					int i = 0;
					for (i = frontQueue; i < frontQueue + nQueues; i++) {
						newQueues[i % newQueues.length] = queues[i % queues.length];
					}
					queues = newQueues;
				}
				int index = (frontQueue + nQueues) % queues.length;
				queues[index] = item;
				nQueues++;
				size = -1;
			}
		}
	}

	/**
	 * Fetches work from the queue.
	 * 
	 * @return the next runnable, or <code>null</code> if the queue is empty
	 */
	public Runnable getWork() {
		PooledRunnable work = null;
		synchronized (lock) {
			if (nQueues != 0) {
				work = queues[frontQueue];
				PooledRunnable next = work.getNext();
				// Advances within the chain. The slot is freed only when the chain reaches the end
				// marker.
				if (next != endMarker) {
					queues[frontQueue] = next;
				} else {
					queues[frontQueue] = null;
					nQueues--;
					if (nQueues == 0) {
						frontQueue = 0;
					} else {
						frontQueue = (frontQueue + 1) % queues.length;
					}
				}
				// The count is only adjusted when cached. A stale -1 is left for size() to
				// recount.
				if (size > 0)
					size--;
			}
		}
		return work;
	}

	public int size() {
		int s;
		synchronized (lock) {
			if (size < 0) {
				size = 0;

				for (int i = 0; i < nQueues; i++) {
					int index = (frontQueue + i) % queues.length;
					// Walks every chain up to the end marker, so a count costs one step per queued
					// runnable.
					for (PooledRunnable r = queues[index]; r != endMarker; r = r.getNext()) {
						size++;
					}
				}
			}
			s = size;
		}
		return s;
	}
}
