/*
 * Checks ByteList streams drawn from a BytePool: writing through an output stream, reading back
 * without consuming, reading a bounded stream that consumes, and using a stream after close. job()
 * runs the whole sequence and returns its findings as one string, so the same checks run twice:
 * here with pooling on, and through main in a child JVM started with
 * com.dormelio.util.ObjectPool.disabled=true. The last test breaks block links on purpose to see
 * what ByteBlock.validate reports.
 */
package com.dormelio.jinx;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ByteListStreamTest {
	/**
	 * Writes 1201 bytes through an output stream, reads them back without consuming, then reads
	 * part of a 700-byte consuming stream. Returns what it saw and whether closed streams were
	 * handed out again.
	 */
	static String job() throws IOException {
		ByteList list = new BytePool((byte) 1).getList();
		ByteListOutputStream out = list.getOutputStream();
		byte[] data = new byte[1200];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		out.write(data, 0, data.length);
		// write(-1) stores the low byte, which reads back as -1 in back[1200].
		out.write(-1);
		out.close();
		ByteListOutputStream out2 = list.getOutputStream();
		// Opened and closed only to see whether the pool hands out the first stream again.
		out2.close();

		ByteListInputStream all = list.getInputStream();
		byte[] back = new byte[2000];
		int n = all.readNBytes(back, 0, back.length);
		// 1200 bytes plus one more make 1201, after which read() returns -1 for end of stream.
		boolean same = n == 1201 && back[1199] == data[1199] && back[1200] == -1 && all.read() == -1;
		all.close();
		// Still 1201, so the unbounded input stream did not consume.
		int kept = list.getLength();

		ByteListInputStream head = list.getInputStream(700);
		int avail = head.available();
		head.skipNBytes(100);
		// After skipping 100 bytes, the next is data[100], which is 100.
		int at100 = head.read();
		head.close();
		String closed;
		try {
			head.read();
			closed = "readable";
		} catch (IOException ex) {
			closed = ex.getMessage();
		}
		ByteListInputStream again = list.getInputStream();
		// Pooling on reuses closed streams ("true/true"); pooling off does not ("false/false").
		String reuse = (again == all || again == head) + "/" + (out2 == out);
		again.close();
		// The length 501 is 1201 - 700, so all 700 bytes were consumed though only 101 were read;
		// read(0) is the old byte 700, (byte) 700 = 188.
		return same + " " + kept + " " + avail + " " + at100 + " " + list.getLength() + " " + list.read(0) + " "
				+ closed + " " + reuse;
	}

	public static void main(String[] args) throws IOException {
		System.out.print(job());
	}

	@Test
	void streamsWriteAndReadAListWithPoolingOnAndOff() throws Exception {
		assertEquals("true 1201 700 100 501 188 Stream is closed. true/true", job(), "pooling on");

		// The child uses this JVM's java binary and class path, and the property turns pooling
		// off.
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Dcom.dormelio.util.ObjectPool.disabled=true",
				ByteListStreamTest.class.getName());
		// Merging stderr makes any stack trace show in the compared output.
		pb.redirectErrorStream(true);
		Process p = pb.start();
		// All output is read before waitFor, so the child cannot block on a full pipe.
		String outText = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(20, TimeUnit.SECONDS));
		assertEquals("true 1201 700 100 501 188 Stream is closed. false/false", outText, "pooling off");
	}

	@Test
	void validateCatchesABlockReusedAfterDispose() {
		BytePool pool = new BytePool((byte) 0);
		ByteBlock a = pool.getBlock();
		ByteBlock b = pool.getBlock();
		a.setNext(b);
		long gen = a.poGetGeneration();
		a.validate(gen, 0, 1);

		// Dropping b's only reference frees it while a still links to it.
		b.decRefCount();
		RuntimeException ex = assertThrows(RuntimeException.class, () -> a.validate(gen, 0, 1));
		assertTrue(ex.getMessage().startsWith("invalid block 1"), ex.getMessage());
		assertSame(b, pool.getBlock(), "the freed block is handed out again");
		ex = assertThrows(RuntimeException.class, () -> a.validate(gen, 0, 1));
		// Reuse moved b's generation one past the one a's link records.
		assertTrue(ex.getMessage().contains("expected generation=" + (b.poGetGeneration() - 1)), ex.getMessage());

		a.setNext(b);
		a.incRefCount();
		ex = assertThrows(RuntimeException.class, () -> a.validate(gen, 0, 1));
		assertTrue(ex.getMessage().startsWith("Decreasing ref-count in ByteBlock 1"), ex.getMessage());
	}
}
