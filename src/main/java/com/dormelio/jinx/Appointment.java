package com.dormelio.jinx;

import com.dormelio.util.ObjectPool;
import com.dormelio.util.log.LogSupport;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Encapsulates a runnable object with information about its scheduled time.
 * Collects basic statistics on the actual vs. theoretical times scheduled.
 */
public class Appointment extends PooledRunnable {
	/**
	 * Instances are recycled through this pool; poCleanup clears them before reuse.
	 */
	private static ObjectPool pool = ObjectPool.getInstance(Appointment.class);

	/**
	 * Running statistics shared by every Appointment. The average lateness is getDelta() /
	 * getCount().
	 */
	static AtomicLong delta = new AtomicLong(0);
	static AtomicInteger count = new AtomicInteger(0);
	/**
	 * Both start at 0, so min never rises above 0 and max never falls below 0.
	 */
	static volatile long min = 0;
	static volatile long max = 0;

	private Runnable runnable = null;
	private long schedule = -1;

	/**
	 * Default constructor
	 */
	public Appointment() {
		super();
	}

	@Override
	public void poCleanup() {
		runnable = null;
		schedule = -1;
	}

	private void init(Runnable work, long time) {
		runnable = work;
		schedule = time;
		// The count goes up when an appointment is handed out, not when it runs.
		count.getAndIncrement();
	}

	public long getSchedule() {
		return schedule;
	}

	@Override
	public void run() {
		final long now = System.currentTimeMillis();
		// Positive when late, negative when early. For example, scheduled at 1000 and run at 1015
		// gives a delay of 15.
		final long delay = now - schedule;

		delta.getAndAdd(delay);
		synchronized (Appointment.class) {
			if (delay > max)
				max = delay;
			if (delay < min)
				min = delay;
		}

		// Any Throwable is logged and swallowed, so dispose() is always reached.
		try {
			runnable.run();
		} catch (Throwable e) {
			LogSupport.exception(this, "run", e, true);
		}
		// Returns this instance to the pool. It must not be touched after run().
		dispose();
	}

	/**
	 * Fetches an Appointment instance from the pool
	 * 
	 * @param work
	 *            the {@link Runnable} instance to execute
	 * @param time
	 *            the scheduled time in milliseconds
	 * 
	 * @return an Appointment instance
	 */
	public static Appointment getInstance(Runnable work, long time) {
		Appointment appt = (Appointment) pool.alloc();
		appt.init(work, time);
		return appt;
	}

	/**
	 * Get the current aggregate delta
	 * 
	 * @return the sum of all delays in milliseconds
	 */
	public static long getDelta() {
		return delta.get();
	}

	/**
	 * Get the number of scheduled appointments
	 * 
	 * @return the appointment count
	 */
	public static int getCount() {
		return count.get();
	}

	/**
	 * Get the minimum delta value.
	 */
	public static long getMin() {
		return min;
	}

	/**
	 * Get the maximum delta value.
	 */
	public static long getMax() {
		return max;
	}

	/**
	 * Reset the statistics for new collection
	 */
	public static void clearStats() {
		delta.set(0);
		count.set(0);
		min = 0;
		max = 0;
	}
}
