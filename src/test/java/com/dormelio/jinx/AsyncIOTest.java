/*
 * Exercises asynchronous ProtocolBuffer and AsyncWriteBuffer transfers between two AsyncEndpoints
 * joined by a loopback TCP connection. Each test gets a fresh connected pair from open() and has
 * it closed by close(). Completion is observed through Done, which serves as both listener kinds
 * and records the finished operation's kind and reason behind a one-shot latch. A call that
 * returns true counts as finished at once, so its listener is not awaited. The tests fill the
 * small socket buffers so that writes have to wait, then start reads and check that every byte
 * arrives in order.
 */
package com.dormelio.jinx;

import static org.junit.jupiter.api.Assertions.*;

import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncIOListener;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** ProtocolBuffer and AsyncWriteBuffer I/O over AsyncEndpoints on a loopback socket channel. */
class AsyncIOTest {
	/**
	 * Header prefixed to every framed payload; readers pass HDR.length so these bytes are read as
	 * the start of each frame.
	 */
	static final byte[] HDR = TransportTest.bytes(10, 9);

	ServerSocketChannel ss;
	/**
	 * a wraps the connecting channel and b the accepted one; bytes written on either are read on
	 * the other.
	 */
	AsyncEndpoint a, b;

	/** Completion of one asynchronous operation. */
	static final class Done implements ProtocolIOListener, AsyncIOListener {
		/**
		 * One-shot, so each Done serves exactly one operation; a second completion would only
		 * overwrite kind and reason.
		 */
		final CountDownLatch latch = new CountDownLatch(1);
		volatile String kind;
		volatile IOException reason;

		/**
		 * kind and reason are set before the count-down, so a thread released by await sees both.
		 */
		void done(String k, IOException r) {
			kind = k;
			reason = r;
			latch.countDown();
		}

		public void protocolWriteComplete(IOException r) {
			done("write", r);
		}

		public void protocolReadComplete(IOException r) {
			done("read", r);
		}

		public void writeComplete(IOException r) {
			done("write", r);
		}

		public void readComplete(IOException r) {
			done("read", r);
		}

		/** Waits for the listener unless the operation finished at once; returns its reason. */
		IOException await(String k, boolean atOnce) throws InterruptedException {
			// A true return from writeTo, readFrom or flush means the work finished synchronously,
			// so the listener is not expected to fire and waiting would time out.
			if (atOnce)
				return null;
			// The five-second bound turns a lost callback into a failure instead of a hang.
			assertTrue(latch.await(5, TimeUnit.SECONDS), k + " not completed");
			// Catches a read listener fired for a write, or the reverse.
			assertEquals(k, kind);
			return reason;
		}
	}

	@BeforeEach
	void open() throws IOException {
		InetAddress lo = InetAddress.getLoopbackAddress();
		ss = ServerSocketChannel.open();
		// small buffers, so a large write cannot finish while nobody reads
		ss.setOption(StandardSocketOptions.SO_RCVBUF, 8192);
		// Port 0 lets the system pick a free loopback port.
		ss.bind(new InetSocketAddress(lo, 0));
		SocketChannel ca = SocketChannel.open();
		ca.setOption(StandardSocketOptions.SO_SNDBUF, 8192);
		ca.setOption(StandardSocketOptions.SO_RCVBUF, 8192);
		ca.connect(ss.getLocalAddress());
		// A single thread can connect and then accept, because the completed connection waits in
		// the backlog.
		SocketChannel cb = ss.accept();
		cb.setOption(StandardSocketOptions.SO_SNDBUF, 8192);
		a = new AsyncEndpoint(ca);
		b = new AsyncEndpoint(cb);
	}

	@AfterEach
	void close() throws IOException {
		a.close();
		b.close();
		ss.close();
	}

	/**
	 * Builds HDR followed by the payload; the assertions show that getPayload on the receiving
	 * side returns the header too.
	 */
	static ProtocolBuffer framed(byte[] payload) {
		ProtocolBuffer p = ProtocolBuffer.getInstance(payload);
		p.addHeader(HDR);
		return p;
	}

	/**
	 * Joins two arrays in order, e.g. the 2 bytes of HDR plus 3000 data bytes give 3002 bytes.
	 */
	static byte[] concat(byte[] x, byte[] y) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.writeBytes(x);
		o.writeBytes(y);
		return o.toByteArray();
	}

	@Test
	void writesWaitForTheReaderAndArriveIntact() throws Exception {
		// 256 KiB is far more than the 8192-byte buffers on both ends can hold, so the write stays
		// pending until b reads.
		byte[] big = TransportTest.bytes(256 * 1024, 1);
		ProtocolBuffer out = framed(big);
		Done w = new Done();
		assertFalse(out.writeTo(a, w), "nobody reads yet");

		// b -> a: flush write buffers until one has to wait
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		AsyncWriteBuffer buf;
		Done f = new Done();
		// Each round queues two 700-byte frames and flushes them, repeating until a flush returns
		// false because a is not reading; the 5000-round cap fails the test if the buffers never
		// fill.
		for (int i = 0;; i++) {
			assertTrue(i < 5000, "flush never waited");
			buf = AsyncWriteBuffer.getInstance();
			for (int j = 0; j < 2; j++) {
				ProtocolBuffer p = framed(TransportTest.bytes(700, i + j));
				// Recorded before the write, so sent holds exactly the header and payload bytes
				// queued, in order.
				sent.writeBytes(p.getPayload());
				buf.write(p);
				// The test expects the buffer's bytes to survive disposing p, since they are
				// compared later.
				p.dispose();
			}
			if (!buf.flush(b, f))
				break;
			// A flush that finished at once is done with, so that buffer is freed and a new one
			// taken; the pending one stays in buf.
			buf.dispose();
		}

		ProtocolBuffer in1 = ProtocolBuffer.getInstance(), in2 = ProtocolBuffer.getInstance();
		Done r1 = new Done(), r2 = new Done();
		// Reads start only after both directions are stalled; in1 expects HDR.length header bytes
		// before the big payload, while in2 passes 0 because sent already contains every frame's
		// header.
		boolean at1 = in1.readFrom(b, HDR.length, big.length, r1);
		boolean at2 = in2.readFrom(a, 0, sent.size(), r2);
		// The pending writes can complete only once these reads drain the sockets.
		assertNull(w.await("write", false));
		assertNull(f.await("write", false));
		assertNull(r1.await("read", at1));
		assertNull(r2.await("read", at2));
		assertArrayEquals(concat(HDR, big), in1.getPayload());
		assertArrayEquals(sent.toByteArray(), in2.getPayload());
		// The buffer whose flush was pending is freed only after its completion was awaited.
		buf.dispose();
	}

	@Test
	void readWaitingForItsHeaderGoesOnWithThePayload() throws Exception {
		byte[] data = TransportTest.bytes(3000, 2);
		ProtocolBuffer in = ProtocolBuffer.getInstance();
		Done r = new Done(), w = new Done();
		// Posted with nothing on the wire, so the read has to wait for its header.
		assertFalse(in.readFrom(a, HDR.length, data.length, r), "nothing sent yet");
		// The write's return value is passed as atOnce, so it is awaited only if it went pending;
		// its reason is not checked.
		w.await("write", framed(data).writeTo(b, w));
		assertNull(r.await("read", false));
		assertArrayEquals(concat(HDR, data), in.getPayload());

		// a peer closing ends a waiting read with the reason
		Done r2 = new Done();
		assertFalse(ProtocolBuffer.getInstance().readFrom(a, HDR.length, 10, r2));
		b.close();
		// The failure arrives through the listener as its reason, not as an exception from
		// readFrom.
		assertInstanceOf(EOFException.class, r2.await("read", false));
	}
}
