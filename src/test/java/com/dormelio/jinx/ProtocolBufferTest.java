/*
 * Checks ProtocolBuffer's behaviour. Each new header goes before the existing content and is
 * consumed again by readHeader, while payload is appended at the end. The buffer splits into
 * 500-byte segments, with a CRC32 over the whole content, and a clone stays intact when pooled
 * blocks are reused. It also covers writing to and reading from streams, and the rule of one open
 * stream per section. Each test turns on list verification through a system property and disposes
 * every buffer it takes.
 */
package com.dormelio.jinx;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ProtocolBufferTest {
	/**
	 * Gives repeatable bytes, i*7+seed cut to a byte; for example n=3, seed=3 gives 3, 10, 17.
	 */
	private static byte[] bytes(int n, int seed) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (i * 7 + seed);
		return b;
	}

	/** Every buffer checks its lists on each call while this flag is on. */
	@BeforeEach
	void verifyLists() {
		// Set before each test so that buffers made in it check their lists, and cleared after it.
		System.setProperty("debug.jinx.bytelist.verify", "true");
	}

	@AfterEach
	void stopVerifying() {
		System.clearProperty("debug.jinx.bytelist.verify");
	}

	@Test
	void headersGoBeforePayloadAndReadHeaderConsumesThem() throws Exception {
		ProtocolBuffer pb = ProtocolBuffer.getInstance(new byte[] { 10, 11, 12 });
		pb.addHeader(new byte[] { 2 });
		DataOutputStream hdr = pb.addHeader();
		hdr.writeShort(0x0102);
		// An open header stream adds nothing until it is closed: the size is one header byte plus
		// three payload bytes.
		assertEquals(4, pb.getSize(), "an open header is not content yet");
		hdr.close();
		DataOutputStream body = pb.addPayload();
		body.writeByte(13);
		body.close();
		// The two-byte header written later sits in front of the earlier one-byte header.
		assertArrayEquals(new byte[] { 1, 2, 2, 10, 11, 12, 13 }, pb.getPayload());

		DataInputStream in = pb.readHeader(2);
		assertEquals(0x0102, in.readShort());
		in.close();
		// readHeader(2) removed two bytes from the front, so the size drops from 7 to 5.
		assertEquals(5, pb.getSize());
		in = pb.readPayload();
		assertEquals(2, in.readByte());
		in.close();
		assertArrayEquals(new byte[] { 2, 10, 11, 12, 13 }, pb.getPayload(), "readPayload consumes nothing");
		pb.dispose();
	}

	@Test
	void splitsInto500ByteSegmentsWithTheSameBytesAndCrc() {
		// 1200 payload bytes plus a 5-byte header make 1205, which at 500 per segment gives 500,
		// 500, 205.
		byte[] payload = bytes(1200, 3);
		ProtocolBuffer pb = ProtocolBuffer.getInstance(payload, 0, payload.length);
		pb.addHeader(new byte[] { 9, 8, 7, 6, 5 });
		byte[] all = pb.getPayload();
		CRC32 crc = new CRC32();
		crc.update(all);
		// getCRC returns the CRC32 as an int, hence the cast.
		assertEquals((int) crc.getValue(), pb.getCRC());
		assertEquals(3, pb.getSegmentCount());

		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		int[] sizes = new int[3];
		for (int i = 0; i < 3; i++) {
			// Each segment is a separate buffer that is read and disposed before the next one is
			// taken.
			ProtocolBuffer seg = pb.getNextSegment();
			sizes[i] = seg.getSize();
			joined.writeBytes(seg.getPayload());
			seg.dispose();
		}
		assertArrayEquals(new int[] { 500, 500, 205 }, sizes);
		assertArrayEquals(all, joined.toByteArray());
		pb.dispose();
	}

	@Test
	void cloneOwnsItsContent() throws Exception {
		ProtocolBuffer pb = ProtocolBuffer.getInstance(bytes(600, 1));
		pb.addHeader(new byte[] { 4, 4 });
		// The clone is taken before pb changes, so the later append and dispose of pb must not
		// reach it.
		ProtocolBuffer copy = (ProtocolBuffer) pb.clone();
		byte[] before = copy.getPayload();
		pb.addPayload(new byte[] { 1 });
		pb.dispose();
		// the freed blocks are handed out again and overwritten
		ProtocolBuffer other = ProtocolBuffer.getInstance(bytes(600, 99));
		other.addHeader(new byte[] { 0, 0 });
		// 600 payload bytes plus two header bytes.
		assertEquals(602, copy.getSize());
		assertArrayEquals(before, copy.getPayload());
		assertArrayEquals(bytes(600, 1), Arrays.copyOfRange(before, 2, 602));

		DataOutputStream open = other.addPayload();
		// Cloning is refused with IllegalStateException while a payload stream is open.
		assertThrows(IllegalStateException.class, other::clone);
		open.close();
		other.dispose();
		copy.dispose();
	}

	@Test
	void writesToAndReadsFromAStream() throws Exception {
		ProtocolBuffer pb = ProtocolBuffer.getInstance(bytes(700, 5));
		pb.addHeader(bytes(40, 2));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pb.writeTo(new DataOutputStream(out));
		assertArrayEquals(pb.getPayload(), out.toByteArray());

		ProtocolBuffer back = ProtocolBuffer.getInstance(new byte[] { 77 });
		// readFrom puts 40 header bytes at the front and 700 payload bytes at the end, around the
		// existing byte 77: 40+1+700 gives 741.
		back.readFrom(new DataInputStream(new ByteArrayInputStream(out.toByteArray())), 40, 700);
		assertEquals(741, back.getSize());
		DataInputStream hdr = back.readHeader(40);
		byte[] h = new byte[40];
		hdr.readFully(h);
		hdr.close();
		assertArrayEquals(bytes(40, 2), h);
		byte[] rest = back.getPayload();
		assertEquals(77, rest[0], "the old content stays after the new header");
		assertArrayEquals(bytes(700, 5), Arrays.copyOfRange(rest, 1, 701), "the payload goes at the end");

		ProtocolBuffer cut = ProtocolBuffer.getInstance();
		// Ten bytes cannot supply 4 plus 20, so the read ends in EOFException.
		assertThrows(EOFException.class,
				() -> cut.readFrom(new DataInputStream(new ByteArrayInputStream(new byte[10])), 4, 20));
		pb.dispose();
		back.dispose();
	}

	@Test
	void oneOpenWritePerSectionAndPayloadTakeover() throws Exception {
		ProtocolBuffer pb = ProtocolBuffer.getInstance(new byte[] { 5 });
		DataOutputStream hdr = pb.addHeader();
		// While a section's stream is open, a second stream is refused with null, and the
		// byte-array additions 6 and 7 are left out, as the final content 1, 5 shows.
		assertNull(pb.addHeader(), "a second header while one is open");
		pb.addHeader(new byte[] { 6 });
		DataOutputStream body = pb.addPayload();
		assertNull(pb.addPayload(), "a second payload while one is open");
		pb.addPayload(new byte[] { 7 });
		hdr.writeByte(1);
		hdr.close();
		body.close();
		assertArrayEquals(new byte[] { 1, 5 }, pb.getPayload());

		ProtocolBuffer tail = ProtocolBuffer.getInstance(new byte[] { 8, 9 });
		// Appends tail's bytes, which stay in pb after tail is disposed.
		pb.addPayload(tail);
		tail.dispose();
		assertArrayEquals(new byte[] { 1, 5, 8, 9 }, pb.getPayload());
		pb.dispose();
	}
}
