package com.dormelio.jinx;

import com.dormelio.util.log.LogSupport;

/**
 * Runs work at booked times on its own daemon thread. Each booking is a pooled Appointment, kept
 * in a list ordered by time; bookings for the same time run in the order they were made.
 */
public class AppointmentScheduler {
	private static AppointmentScheduler instance = null;

	/** Earliest booked appointment; the rest follow through getNext() */
	private Appointment first = null;

	/**
	 * Gets the shared scheduler, starting its thread on first use.
	 * 
	 * @return the scheduler
	 */
	public static synchronized AppointmentScheduler getInstance() {
		if (instance == null) {
			instance = new AppointmentScheduler();
			Thread t = new Thread(instance::loop, "AppointmentScheduler");
			t.setDaemon(true);
			t.start();
		}
		return instance;
	}

	private AppointmentScheduler() {
	}

	/**
	 * Books work to run at the given time. Work that is already due is not booked: the caller
	 * does it at once.
	 * 
	 * @param work
	 *            the work to run
	 * @param time
	 *            the time in milliseconds
	 * @return 0 if the time has come, else the booked time
	 */
	public long schedule(Runnable work, long time) {
		if (time <= System.currentTimeMillis())
			return 0;
		Appointment appt = Appointment.getInstance(work, time);
		synchronized (this) {
			Appointment prev = null;
			Appointment a = first;
			while (a != null && a.getSchedule() <= time) {
				prev = a;
				a = (Appointment) a.getNext();
			}
			appt.setNext(a);
			if (prev == null) {
				// A new earliest appointment shortens the thread's wait.
				first = appt;
				notify();
			} else
				prev.setNext(appt);
		}
		return time;
	}

	/**
	 * The scheduler thread: waits for the earliest appointment and runs it.
	 */
	private void loop() {
		while (true) {
			Appointment appt = null;
			synchronized (this) {
				try {
					long now = System.currentTimeMillis();
					if (first == null)
						wait();
					else if (first.getSchedule() > now)
						wait(first.getSchedule() - now);
					else {
						appt = first;
						first = (Appointment) appt.getNext();
						appt.setNext(null);
					}
				} catch (InterruptedException ex) {
					LogSupport.exception(this, "run", ex, true);
				}
			}
			// Runs outside the lock so the work may book further appointments. The appointment
			// returns itself to its pool.
			if (appt != null)
				appt.run();
		}
	}
}
