/*
 * Covers three timing parts: RecvWindow acknowledgement and window resizing, ChainedWorkQueue
 * running chains of PooledRunnable, and AppointmentScheduler running work in time order while
 * Appointment keeps statistics. chain links Step objects through setNext, ending at a given
 * marker. rec logs each step's name and thread to synchronized lists, and awaitLog polls until the
 * log grows. Latch-blocking steps keep workers busy so that later chains queue and their order can
 * be seen.
 */
package com.dormelio.jinx;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TimingTest {
	@Test
	void recvWindowAcksBySizeAndByTimerAndResizes() throws Exception {
		BlockingQueue<Integer> acks = new LinkedBlockingQueue<>();
		Object ctx = new Object();
		// The callback gets the window and the context; it acks and queues the count, or -1 if the
		// context isn't ctx. These arguments give a starting size of 2000.
		RecvWindow w = new RecvWindow(200, 1000, 4000, (win, c) -> acks.add(c == ctx ? win.ack() : -1), ctx);
		assertEquals(2000, w.getWindowSize());
		w.recv(600);
		w.recv(500);
		// 600 + 500 = 1100 is over half of 2000, so it is acked at once.
		assertEquals(1100, acks.poll(), "over half the window: acked at once");
		assertEquals(1550, w.getWindowSize(), "halfway to the first ack's 1100");
		assertNull(acks.poll(250, TimeUnit.MILLISECONDS), "the ack stopped the timer");

		long t = System.currentTimeMillis();
		// 100 is under half the window, so only the timer acks it.
		w.recv(100);
		assertEquals(100, acks.poll(2, TimeUnit.SECONDS));
		assertTrue(System.currentTimeMillis() - t >= 95, "acked by the timer after half the delay");
		// 1275 is the mean of 1550 and 1000, so the rate taken from this slow ack counts as 1000.
		assertEquals(1275, w.getWindowSize(), "a slow rate is held at the minimum");
		w.recv(4000);
		assertEquals(4000, acks.poll());
		// 2637 is the mean of 1275 and 4000, rounded down, so the fast rate counts as 4000.
		assertEquals(2637, w.getWindowSize(), "a fast rate is held at the maximum");
		// Nothing received since the last ack, so ack returns 0.
		assertEquals(0, w.ack());
		assertEquals(2637, w.getWindowSize(), "an empty ack keeps the size");
	}

	/** A runnable link of a chain. */
	static class Step extends PooledRunnable {
		final Runnable r;

		Step(Runnable r) {
			this.r = r;
		}

		public void run() {
			r.run();
		}
	}

	/**
	 * Builds from the back, so chain(end, x, y) runs x, then y, then end; with no steps it returns
	 * end itself.
	 */
	private static PooledRunnable chain(PooledRunnable end, Runnable... steps) {
		PooledRunnable head = end;
		for (int i = steps.length - 1; i >= 0; i--) {
			Step s = new Step(steps[i]);
			s.setNext(head);
			head = s;
		}
		return head;
	}

	/**
	 * Blocks for at most 5 seconds, so a latch that is never released can't hold a worker forever;
	 * interruption is rethrown unchecked.
	 */
	private static Runnable await(CountDownLatch l) {
		return () -> {
			try {
				l.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException ex) {
				throw new IllegalStateException(ex);
			}
		};
	}

	private final List<String> log = Collections.synchronizedList(new ArrayList<>());
	private final List<Thread> threads = Collections.synchronizedList(new ArrayList<>());

	private Runnable rec(String name) {
		return () -> {
			threads.add(Thread.currentThread());
			log.add(name);
		};
	}

	/**
	 * Polls every 10 ms, at most 200 times (about 2 seconds), and returns quietly on timeout so
	 * the assertion that follows reports the failure.
	 */
	private void awaitLog(int n) throws InterruptedException {
		for (int i = 0; i < 200 && log.size() < n; i++)
			Thread.sleep(10);
	}

	@Test
	void chainedWorkQueueRunsEachChainInOrderOnAWorker() throws Exception {
		ChainedWorkQueue q = new ChainedWorkQueue();
		PooledRunnable end = new Step(rec("end"));
		q.setEndMarker(end);
		CountDownLatch hold = new CountDownLatch(1), go = new CountDownLatch(1);
		try {
			// all four workers busy, one of them until go
			q.schedule(chain(end, await(hold), await(hold), await(hold), await(go)));
			// The first chain is taken up by a worker at once, so nothing is queued.
			assertEquals(0, q.size());
			q.schedule(chain(end, rec("b1"), rec("b2"), rec("b3")));
			q.schedule(chain(end, rec("c1"), rec("c2")));
			// Queued steps are counted one by one: 3 + 2 = 5.
			assertEquals(5, q.size());
			go.countDown();
			awaitLog(5);
			assertEquals(List.of("b1", "b2", "b3", "c1", "c2"), log);
			assertEquals(0, q.size());
			// All five steps ran on one worker thread, never the test thread.
			assertEquals(1, threads.stream().distinct().count());
			assertNotSame(Thread.currentThread(), threads.get(0));
		} finally {
			hold.countDown();
		}
	}

	@Test
	void chainedWorkQueueKeepsTheOrderWhenItsRingWrapsAndGrows() throws Exception {
		// The argument 2 is small next to the seven steps queued below, which the test relies on
		// to make the ring wrap and grow.
		ChainedWorkQueue q = new ChainedWorkQueue(2);
		CountDownLatch hold = new CountDownLatch(1), go = new CountDownLatch(1), started = new CountDownLatch(1),
				g1 = new CountDownLatch(1);
		try {
			// A null end in place of an end marker.
			q.schedule(chain(null, await(hold), await(hold), await(hold), await(go)));
			q.schedule(chain(null, () -> {
				started.countDown();
				await(g1).run();
				log.add("x1");
			}));
			q.schedule(chain(null, rec("y1")));
			go.countDown();
			// The x chain is running and blocked on g1, so y and every later chain queue up behind
			// it.
			assertTrue(started.await(2, TimeUnit.SECONDS));
			q.schedule(chain(null, rec("z1"), rec("z2")));
			q.schedule(chain(null, rec("w1")));
			q.schedule(chain(null, rec("v1"), rec("v2")));
			q.schedule(chain(null, rec("u1")));
			// y1, z1, z2, w1, v1, v2 and u1: seven queued steps.
			assertEquals(7, q.size());
			g1.countDown();
			awaitLog(8);
			assertEquals(List.of("x1", "y1", "z1", "z2", "w1", "v1", "v2", "u1"), log);
		} finally {
			// Released in finally so blocked workers finish even when an assertion fails.
			hold.countDown();
			g1.countDown();
		}
	}

	@Test
	void appointmentsRunInTimeOrderAndKeepStatistics() throws Exception {
		// A shared scheduler, so statistics are cleared first to count only these appointments.
		AppointmentScheduler s = AppointmentScheduler.getInstance();
		Appointment.clearStats();
		long now = System.currentTimeMillis();
		long[] late = new long[1];
		CountDownLatch done = new CountDownLatch(4);
		Runnable[] work = new Runnable[4];
		// Two appointments share the 40 ms slot; the expected log keeps them in booking order,
		// followed by 60 and then 80.
		long[] at = { now + 80, now + 40, now + 40, now + 60 };
		String[] names = { "late", "early1", "early2", "boom" };
		for (int i = 0; i < 4; i++) {
			int k = i;
			// Each run records its lateness d, keeps the largest in late[0], and tags its log
			// entry " early" if it ran before its time; the fourth throws, and the appointment
			// after it must still run.
			work[i] = () -> {
				long d = System.currentTimeMillis() - at[k];
				synchronized (late) {
					late[0] = Math.max(late[0], d);
				}
				log.add(names[k] + (d >= 0 ? "" : " early"));
				done.countDown();
				if (k == 3)
					throw new IllegalStateException("boom");
			};
		}
		// A time already past gives 0 and books nothing, so "due" never reaches the log.
		assertEquals(0, s.schedule(rec("due"), now - 1), "due work is not booked");
		for (int i = 0; i < 4; i++)
			assertEquals(at[i], s.schedule(work[i], at[i]));
		assertEquals(4, Appointment.getCount(), "counted when booked");
		assertTrue(done.await(2, TimeUnit.SECONDS));
		assertEquals(List.of("early1", "early2", "boom", "late"), log);
		assertEquals(0, Appointment.getMin(), "none ran early");
		// The reported maximum lateness lies between 0 and the largest that the work itself saw,
		// and the delta between that maximum and four times it, for four appointments.
		assertTrue(Appointment.getMax() >= 0 && Appointment.getMax() <= late[0], Appointment.getMax() + " " + late[0]);
		assertTrue(Appointment.getDelta() >= Appointment.getMax() && Appointment.getDelta() <= 4 * late[0]);
	}
}
