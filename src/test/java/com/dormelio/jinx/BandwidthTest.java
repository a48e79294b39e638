/*
 * Tests the rate-limiting pieces: BandwidthLimit with its XmitClock, LimitSet, PacketScheduler and
 * XmitScheduler. The assertions show a clock booking a transfer from the later of now and its
 * availability, advancing by bytes divided by the rate, where a limit built with true counts bits
 * per second and one built with false bytes per second. The other tests check how bookings are
 * credited, charged, bundled, capped and preempted, and that the system property
 * "debug.jinx.bandwidthOff" makes scheduling return no delay. Every expected number below is
 * worked from the rates in its test.
 */
package com.dormelio.jinx;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class BandwidthTest {
	/** A time with a fraction of a second, so bookings carry into the next seconds. */
	private static final long T = 1_700_000_000_600L;

	/**
	 * The time at which the limit's clock is next free.
	 */
	private static long avail(BandwidthLimit l) {
		return l.getXmitClock().getAvailability();
	}

	@Test
	void clockAvailabilityAdvancesByBytesOverSpeed() {
		BandwidthLimit bits = new BandwidthLimit(8000, true);
		XmitClock c = bits.getXmitClock();
		// 8000 bits/s is 1000 bytes/s, so 1500 bytes take 1500 ms.
		assertEquals(T + 1500, c.schedule(T, 1500), "1500 bytes at 1000 bytes/s");
		assertEquals(T + 1500, c.getAvailability());
		// T+10 is before the availability T+1500, so 100 bytes at 1000 bytes/s run from T+1500 to
		// T+1600.
		assertEquals(T + 1600, c.schedule(T + 10, 100), "booked after the time already taken");
		bits.setLimit(16000);
		// At 16000 bits/s, i.e. 2000 bytes/s, 100 bytes take 50 ms after T+1600.
		assertEquals(T + 1650, c.schedule(T, 100), "the clock follows the limit");
		// T+5000 is past the availability T+1650, so the booking starts at T+5000.
		assertEquals(T + 5050, c.schedule(T + 5000, 100), "an idle clock starts from now");
		// At 500 bytes/s, 100 bytes take 200 ms.
		assertEquals(T + 200, new BandwidthLimit(500, false).getXmitClock().schedule(T, 100), "a limit in bytes/s");
	}

	@Test
	void aBookingOverTwoSecondsAdvancesTheClockByItsWholeDuration() {
		XmitClock c = new BandwidthLimit(8000, true).getXmitClock();
		assertEquals(T + 3000, c.schedule(T, 3000), "3000 bytes at 1000 bytes/s");
		assertEquals(T + 3000, c.getAvailability());
	}

	@Test
	void limitSetCreditsTheLimitsAtTheHorizonAndChargesActualBytesBeyondCredit() {
		// a allows 1000 bytes/s and b 2000 bytes/s.
		BandwidthLimit a = new BandwidthLimit(1000, false), b = new BandwidthLimit(2000, false);
		LimitSet set = new LimitSet(new BandwidthLimit[] { a, b });
		// 100 bytes take 100 ms on a and 50 ms on b; the later time, a's, is returned.
		assertEquals(T + 100, set.schedule(T, 100));
		assertEquals(T + 50, avail(b));
		// The actual 100 bytes match the 100 just scheduled, so neither clock moves.
		set.actual(T, 100);
		assertEquals(T + 100, avail(a), "covered by the credit");
		// 150 bytes beyond the credit move a by 150 ms from T+100 and b by 75 ms from T+50.
		set.actual(T, 150);
		assertEquals(T + 250, avail(a));
		assertEquals(T + 125, avail(b));
		// a, the clock furthest out, is booked alone: 100 ms after T+250.
		assertEquals(T + 350, set.schedule(T, 100), "only the limit at the horizon is booked");
		assertEquals(T + 125, avail(b));
		// The credit covers a's 100 bytes, while b, not booked, is charged 50 ms, from T+125 to
		// T+175.
		set.actual(T, 100);
		assertEquals(T + 350, avail(a));
		assertEquals(T + 175, avail(b), "b had no credit");
	}

	@Test
	void packetSchedulerDelaysBundlesAndChargesTheFlush() {
		PacketScheduler s = new PacketScheduler(null);
		// 4000 bits/s is 500 bytes/s.
		s.setBandwidth(4000);
		// The packet carries a 490-byte body; the delays below count it as 500 bytes.
		PacketEvent p = PacketEvent.newInstance(null, (short) 1, (short) 2, (short) 0, (byte) 1, new byte[490]);
		long t0 = System.currentTimeMillis();
		// The range allows for the scheduler reading its own clock shortly after t0.
		long d = s.getProcessDelay(1, p, t0);
		assertTrue(d >= 1000 && d < 1020, "500 bytes at 500 bytes/s: " + d);
		assertEquals(d, s.getProcessDelay(1, p, t0), "the booked time is kept");
		long now = t0 + d;
		assertEquals(0, s.getProcessDelay(1, p, now), "its time has come");
		s.processingNotify(p);
		// After processingNotify the next packet joins that bundle at no delay.
		assertEquals(0, s.getProcessDelay(1, p, now), "bundled with the packet before");
		s.processingNotify(p);
		// With the bundle full, another 500 bytes wait 1000 ms.
		assertEquals(1000, s.getProcessDelay(1, p, now), "the bundle is full");
		s.processingNotify(p);
		s.flush();
		// the flush charged the bundled packet's 500 bytes and 40 of TCP/IP overhead
		assertEquals(2080, s.getProcessDelay(1, p, now + 1000));
		// Priority 0 books its 500 bytes after that, ending at now+4080.
		assertEquals(4080, s.getProcessDelay(0, p, now), "the application's packet books its own time");
		p.dispose();
	}

	@Test
	void shortDelaysAndBandwidthOffAreImmediate() {
		PacketScheduler fast = new PacketScheduler(null);
		fast.setBandwidth(8_000_000);
		PacketEvent p = PacketEvent.newInstance(null, (short) 1, (short) 2, (short) 0, (byte) 1, new byte[490]);
		long now = System.currentTimeMillis();
		// 8,000,000 bits/s is 1,000,000 bytes/s, so 500 bytes take half a millisecond.
		long delay = fast.getProcessDelay(1, p, now);
		// the scheduler books from its own clock read: only a pause between the reads shows
		assertTrue(delay <= System.currentTimeMillis() - now, "short delay not dropped: " + delay);

		PacketScheduler slow = new PacketScheduler(null);
		slow.setBandwidth(4000);
		// Without the property, 1000 bytes at 1000 bytes/s would wait a second.
		XmitScheduler x = new XmitScheduler(() -> {}, new BandwidthLimit[] { new BandwidthLimit(1000, false) });
		// Set only around these calls and cleared in finally, since a leftover system property
		// would switch scheduling off for every later test in this JVM.
		System.setProperty("debug.jinx.bandwidthOff", "true");
		try {
			assertEquals(0, slow.getProcessDelay(1, p, System.currentTimeMillis()));
			assertEquals(0, x.schedule(1000, 0, "off", System.currentTimeMillis()));
		} finally {
			System.clearProperty("debug.jinx.bandwidthOff");
		}
		p.dispose();
	}

	@Test
	void xmitSchedulerGoesAtOnceOrCallsBackAtTheBookedTime() throws Exception {
		Semaphore calls = new Semaphore(0);
		XmitScheduler x = new XmitScheduler(calls::release, new BandwidthLimit[] { new BandwidthLimit(10000, false) });
		long now = System.currentTimeMillis();
		// 10 bytes at 10000 bytes/s take 1 ms, and the 0 returned means send at once.
		assertEquals(0, x.schedule(10, 0, "small", now));
		// 2000 bytes take 200 ms, booked after the 1 ms of "small", giving now+201; with a second
		// argument of 0 no cap applies.
		long at = x.schedule(2000, 0, "big", now);
		assertEquals(now + 201, at);
		// While a callback is pending another schedule is refused, and the message names the
		// pending one.
		IllegalStateException ex = assertThrows(IllegalStateException.class, () -> x.schedule(10, 0, "again", now));
		assertTrue(ex.getMessage().endsWith("by big"), ex.getMessage());
		assertTrue(calls.tryAcquire(2, TimeUnit.SECONDS));
		assertTrue(System.currentTimeMillis() >= at);
		x.complete(System.currentTimeMillis(), 2000);

		long t = System.currentTimeMillis();
		// 20000 bytes would take 2 s, but the cap of 100 sets the callback time to t+100.
		assertEquals(t + 100, x.schedule(20000, 100, "capped", t), "the caller's limit caps the wait");
		assertTrue(calls.tryAcquire(2, TimeUnit.SECONDS));
	}

	@Test
	void anImmediateSendPreemptsTheCallbackAndALaterScheduleRebooksIt() throws Exception {
		Semaphore calls = new Semaphore(0);
		XmitScheduler x = new XmitScheduler(calls::release, new BandwidthLimit[] { new BandwidthLimit(10000, false) });
		long now = System.currentTimeMillis();
		x.schedule(1000, 0, "a", now);
		x.immediate(now, 10);
		assertEquals(now + 200, x.schedule(1000, 0, "b", now), "no conflict once preempted");
		assertTrue(calls.tryAcquire(2, TimeUnit.SECONDS));
		assertTrue(System.currentTimeMillis() >= now + 200, "called back at the new time");
		assertFalse(calls.tryAcquire(150, TimeUnit.MILLISECONDS), "only once");

		now = System.currentTimeMillis();
		long at = x.schedule(1000, 0, "c", now);
		x.immediate(now, 10);
		// Waiting past the callback time plus 150 ms shows that no call comes.
		assertFalse(calls.tryAcquire(at - now + 150, TimeUnit.MILLISECONDS), "a preempted callback is dropped");
		assertEquals(0, x.schedule(10, 0, "d", System.currentTimeMillis()), "and no longer blocks a schedule");
	}
}
