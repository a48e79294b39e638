/*
 * Runs NetworkTransceiver with NetworkConnector over a real loopback socket pair: End a has
 * address 1 and End b has address 2. Each End listens for connection events and for messages on
 * channel 7, and queues them in blocking queues that are polled for up to 5 seconds. A test starts
 * the ends with receive and transmit speeds, then checks state changes, speed negotiation,
 * segmentation and reassembly, transmit status, ping echo, disconnects and byte and packet counts.
 * part disconnects both connectors and closes both sockets after every test.
 */
package com.dormelio.jinx;

import static org.junit.jupiter.api.Assertions.*;

import com.dormelio.net.Endpoint;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Two NetworkTransceivers joined by a TCP connection on 127.0.0.1, each with a NetworkConnector on
 * top, as a host program joins them.
 */
class TransportTest {
	/**
	 * Channel used by every message sent and by each End's listener.
	 */
	static final byte CHNL = 7;
	/** Wire bytes of the receive-bandwidth frame each end sends on enable. */
	static final int BW_FRAME = NetworkTransceiver.HEADER_LENGTH + 4;

	/** A message as it arrived (the connector disposes the event after delivery). */
	record Msg(short src, short dst, short grp, byte pri, byte chnl, byte cmd, byte[] data) {
	}

	/** One end: transceiver over its socket, connector on top, recording what comes up. */
	static final class End implements ConnectionListener, MessageListener {
		final Socket sock;
		final short addr;
		final NetworkTransceiver tx = new NetworkTransceiver(null);
		final NetworkConnector con = new NetworkConnector();
		final BlockingQueue<ConnectionEvent> states = new LinkedBlockingQueue<>();
		final BlockingQueue<Msg> msgs = new LinkedBlockingQueue<>();
		final BlockingQueue<TransmitStatusEvent> status = new LinkedBlockingQueue<>();

		/**
		 * Listeners are added here, before start connects, so the first state change is recorded.
		 */
		End(Socket sock, int addr) throws Exception {
			this.sock = sock;
			this.addr = (short) addr;
			con.setTransceiver(tx);
			con.addConnectionListener(this);
			con.addMessageListener(CHNL, this);
		}

		void start(int recv, int xmit) throws Exception {
			// Connects over the socket with the end's address, a name, and the receive and
			// transmit speeds, then enables.
			tx.connect(new Endpoint(sock), addr, "end" + addr, recv, xmit);
			tx.enable();
		}

		public void connectionStatusChanged(ConnectionEvent e) {
			states.add(e);
		}

		public void onMessage(MessageEvent m) {
			msgs.add(new Msg(m.getSourceAddress(), m.getDestinationAddress(), m.getGroupID(),
				m.getPriority(), m.getChannel(), m.getCommand(), m.getContent().getPayload()));
		}

		public void onTransmitStatus(TransmitStatusEvent e) {
			status.add(e);
		}

		ClientStats stats() {
			return tx.getStatistics();
		}

		/**
		 * Fails if no state change arrives within 5 seconds.
		 */
		ConnectionEvent nextState() throws InterruptedException {
			ConnectionEvent e = states.poll(5, TimeUnit.SECONDS);
			assertNotNull(e, "no state change");
			return e;
		}

		Msg nextMsg() throws InterruptedException {
			Msg m = msgs.poll(5, TimeUnit.SECONDS);
			assertNotNull(m, "no message");
			return m;
		}

		/** Sends a message down the connector. */
		void send(int pri, int cmd, byte[] data) {
			// Always addressed to 2 in group 5, whichever end sends; the source is the sender's
			// own address.
			con.onMessage(MessageEvent.getInstance(this, addr, (short) 2, (short) 5, (byte) pri, CHNL,
				(byte) cmd, data));
		}
	}

	End a, b;

	@BeforeEach
	void join() throws Exception {
		// Backlog of 1 on the loopback address; the client connects before accept, and the try
		// block closes only the listening socket, leaving both connected sockets open.
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Socket s = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort());
			a = new End(s, 1);
			b = new End(ss.accept(), 2);
		}
	}

	@AfterEach
	void part() throws Exception {
		a.con.disconnect();
		b.con.disconnect();
		a.sock.close();
		b.sock.close();
	}

	/**
	 * Polls every 5 ms and fails with the description after 5 seconds.
	 */
	static void await(BooleanSupplier cond, String what) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!cond.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out: " + what);
			Thread.sleep(5);
		}
	}

	/**
	 * Repeatable content; seed 1 gives 1, 32, 63 and so on.
	 */
	static byte[] bytes(int n, int seed) {
		byte[] d = new byte[n];
		for (int i = 0; i < n; i++)
			d[i] = (byte) (i * 31 + seed);
		return d;
	}

	void startBoth() throws Exception {
		a.start(1000000, 1000000);
		b.start(1000000, 1000000);
		// The only packet each end has received so far is the peer's bandwidth frame.
		await(() -> a.stats().getPacketsIn() == 1 && b.stats().getPacketsIn() == 1, "bandwidth frames");
	}

	@Test
	void connectEnableAndNegotiateSpeeds() throws Exception {
		a.start(64000, 500000);
		b.start(200000, 100000);
		for (End e : new End[] { a, b }) {
			// Each end reports action 1 from state 3, then action 2 from state 1 with its own
			// address.
			ConnectionEvent c = e.nextState();
			assertEquals(1, c.getAction());
			assertEquals(3, c.getPreviousState());
			c = e.nextState();
			assertEquals(2, c.getAction());
			assertEquals(1, c.getPreviousState());
			assertEquals(e.addr, c.getAddress());
			assertTrue(e.con.isEnabled());
		}
		// each caps its scheduler at min(own transmit, peer's receive)
		await(() -> a.tx.getMaxXmitSpeed() == 200000 && b.tx.getMaxXmitSpeed() == 64000, "negotiation");
		assertEquals(200000, a.tx.getNegotiatedXmitSpeed());
		assertEquals(64000, b.tx.getNegotiatedXmitSpeed());

		// Going by the results below, the first argument is b's transmit speed (50000, under a's
		// 64000 receive) and the second its receive speed, which lowers a to 30000.
		b.tx.setConnectionSpeed(50000, 30000);
		assertEquals(50000, b.tx.getMaxXmitSpeed());
		await(() -> a.tx.getMaxXmitSpeed() == 30000, "renegotiation");
		assertEquals(30000, a.tx.getNegotiatedXmitSpeed());
	}

	@Test
	void messagesArriveWholeSmallAndSegmented() throws Exception {
		startBoth();
		byte[] small = bytes(100, 1), large = bytes(4321, 2);
		a.send(2, 3, small);
		Msg m = b.nextMsg();
		// The received payload is put into the expected record because record equality compares
		// byte arrays by identity; the content is checked on the next line.
		assertEquals(new Msg((short) 1, (short) 2, (short) 5, (byte) 2, CHNL, (byte) 3, m.data()), m);
		assertArrayEquals(small, m.data());

		a.send(1, 4, large);
		m = b.nextMsg();
		assertEquals(new Msg((short) 1, (short) 2, (short) 5, (byte) 1, CHNL, (byte) 4, m.data()), m);
		assertArrayEquals(large, m.data());
		// 9 segments (8 of 500 bytes), each with its own segment header and frame
		await(() -> b.stats().getPacketsIn() == 11, "segments counted");
		// Besides the bandwidth frame, the small message took one frame of 115 bytes, and the 4321
		// payload bytes took 15 extra bytes for each of the 9 segments.
		assertEquals(BW_FRAME + 115 + 4321 + 9 * 15, b.stats().getBytesIn());
	}

	/** Queues one hand-made segment on a and waits until b has taken it. */
	void segment(int pri, int id, int left, int cmd, String text) throws Exception {
		// Packet count taken before sending, so the wait is for exactly this segment.
		long n = b.stats().getPacketsIn();
		PacketEvent p = PacketEvent.newInstance(this, (short) 1, (short) 2, (short) 0, (byte) pri,
			text.getBytes("US-ASCII"));
		p.getContent().addHeader(new byte[] { (byte) id, (byte) (left >> 8), (byte) left, CHNL, (byte) cmd });
		a.tx.onPacket(p);
		await(() -> b.stats().getPacketsIn() == n + 1, "segment");
	}

	@Test
	void reassemblyKeepsPrioritiesApartAndDropsOrphans() throws Exception {
		startBoth();
		// A lone closing segment with no start: no message comes of it, since the first message
		// read is "hello world".
		segment(2, -9, 0, 9, "orphan");
		// Priorities 2 and 1 interleave; each priority rebuilds its own message, started with id 1
		// and closed with -1.
		segment(2, 1, 1, 1, "hello ");
		segment(1, 1, 1, 2, "one ");
		segment(2, -1, 0, 1, "world");
		segment(1, -1, 0, 2, "two");
		Msg m = b.nextMsg();
		assertEquals("hello world", new String(m.data(), "US-ASCII"));
		assertEquals(2, m.pri());
		assertEquals(1, m.cmd());
		m = b.nextMsg();
		assertEquals("one two", new String(m.data(), "US-ASCII"));
		assertEquals(1, m.pri());
		// a segment of another message discards the partial one and stands on its own
		segment(3, 2, 1, 1, "lost ");
		segment(3, 5, 0, 7, "fresh");
		segment(3, -2, 0, 1, "tail");
		m = b.nextMsg();
		assertEquals("fresh", new String(m.data(), "US-ASCII"));
		assertEquals(7, m.cmd());
		// "tail" finds no partial message left to close, so it yields nothing.
		assertTrue(b.msgs.isEmpty());
	}

	@Test
	void transmitStatusComesBackComplete() throws Exception {
		startBoth();
		a.send(2, 1, bytes(50, 3));
		// Queued after the message on the same channel at priority 2; the listener gets back the
		// same object, marked complete.
		TransmitStatusEvent st = new TransmitStatusEvent(this, CHNL, (byte) 2);
		a.con.onTransmitStatus(st);
		assertSame(st, a.status.poll(5, TimeUnit.SECONDS));
		assertTrue(st.isTransmitComplete());
		// it followed the message queued before it
		assertEquals(2, a.stats().getPacketsOut());
	}

	@Test
	void pingIsAnsweredByEcho() throws Exception {
		startBoth();
		// a's two packets in are b's bandwidth frame and the echo, which is a bare header with no
		// payload.
		a.tx.onControlPacket(new ControlPacket(NetworkTransceiver.OP_PING));
		await(() -> a.stats().getPacketsIn() == 2, "echo");
		assertEquals(BW_FRAME + NetworkTransceiver.HEADER_LENGTH, a.stats().getBytesIn());
		// b counts the ping after queuing its echo, so the echo can arrive first
		await(() -> b.stats().getPacketsIn() == 2, "ping counted");
		// b has sent its bandwidth frame and the echo.
		assertEquals(2, b.stats().getPacketsOut());
	}

	@Test
	void disconnectReportsLocalAndRemoteAndCloses() throws Exception {
		// Global count of transceivers: start adds two and the disconnect removes them.
		int n0 = TransceiverAdapter.getTransceiverCount();
		startBoth();
		assertEquals(n0 + 2, TransceiverAdapter.getTransceiverCount());
		// The state changes from enabling are cleared, so only disconnect events are read.
		a.states.clear();
		b.states.clear();
		a.con.disconnect();
		for (End e : new End[] { a, b }) {
			ConnectionEvent c = e.nextState();
			assertEquals(3, c.getAction());
			assertEquals(2, c.getPreviousState());
			// The end that hung up reports reason 1; the peer told of it reports 2.
			assertEquals(e == a ? 1 : 2, c.getReason());
			// Waits for the transceiver's address to show -32767, the value the connector also
			// reports, and for the socket to close.
			await(() -> e.tx.getAddress() == -32767 && e.sock.isClosed(), "hung up");
			assertEquals(3, e.tx.getState());
			assertEquals(-32767, e.con.getAddress());
			assertEquals(0, e.con.getConnectedMillis());
		}
		assertEquals(n0, TransceiverAdapter.getTransceiverCount());
		// Exactly one state change on each end.
		assertTrue(a.states.isEmpty() && b.states.isEmpty());
	}

	@Test
	void peerGoneWithoutHangupEndsInReason3() throws Exception {
		// a is enabled, while b is connected but never enabled.
		a.start(1000000, 1000000);
		b.tx.connect(new Endpoint(b.sock), b.addr, "b", 1000000, 1000000);
		a.states.clear();
		b.states.clear();
		// never enabled, so no HANGUP frame: the socket just closes
		b.con.disconnect();
		ConnectionEvent c = b.nextState();
		assertEquals(3, c.getAction());
		assertEquals(1, c.getPreviousState());
		assertEquals(1, c.getReason());
		assertTrue(b.sock.isClosed());
		c = a.nextState();
		assertEquals(3, c.getAction());
		assertEquals(3, c.getReason());
		await(() -> a.sock.isClosed(), "socket closed");
		assertEquals(3, a.tx.getState());
	}

	static long[] figures(ClientStats s) {
		return new long[] { s.getBytesIn(), s.getBytesOut(), s.getPacketsIn(), s.getPacketsOut() };
	}

	@Test
	void statsCountBothWaysAndCumulativeIsStable() throws Exception {
		// Taken before starting, so the comparison below covers only this test's traffic.
		long[] before = figures(TransceiverAdapter.getCumulativeStats());
		startBoth();
		a.send(2, 1, bytes(100, 4));
		b.send(2, 1, bytes(300, 5));
		a.nextMsg();
		b.nextMsg();
		// One direction's bytes: the bandwidth frame plus one message with both headers, carrying
		// 100 bytes one way and 300 the other.
		long ab = BW_FRAME + NetworkTransceiver.HEADER_LENGTH + NetworkConnector.HEADER_LENGTH + 100;
		long ba = BW_FRAME + NetworkTransceiver.HEADER_LENGTH + NetworkConnector.HEADER_LENGTH + 300;
		await(() -> a.stats().getBytesIn() == ba && b.stats().getBytesIn() == ab, "stats");
		// Each end counts 2 packets each way: the bandwidth frame and one message.
		assertArrayEquals(new long[] { ba, ab, 2, 2 }, figures(a.stats()));
		assertArrayEquals(new long[] { ab, ba, 2, 2 }, figures(b.stats()));

		long[] cum = figures(TransceiverAdapter.getCumulativeStats());
		// Each byte counts once as out on one end and once as in on the other, so the cumulative
		// in and out both grow by ab + ba, and packets by 4.
		assertArrayEquals(new long[] { before[0] + ab + ba, before[1] + ab + ba, before[2] + 4, before[3] + 4 },
			cum);
		// A second read gives the same figures.
		assertArrayEquals(cum, figures(TransceiverAdapter.getCumulativeStats()));
	}
}
