/*
 * Checks PropertyValue's binary encoding against ControlProtocol's for each supported kind: boxed
 * primitives, String, primitive arrays and String arrays. Each value must decode back to an equal
 * raw value with no bytes left over, and each coder must read the other's output. Values that
 * cannot be shared are refused before anything is written, and malformed input is refused by both
 * decoders.
 */
package com.dormelio.jinx;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.util.Date;

import org.junit.jupiter.api.Test;

class PropertyValueTest {
	/**
	 * One value of each kind, with negative numbers and non-ASCII characters, plus a 1000-element
	 * array.
	 */
	static final PropertyValue[] ALL = {
		new PropertyValue(Boolean.TRUE), new PropertyValue(Byte.valueOf((byte) -7)),
		new PropertyValue(Character.valueOf('\u00e9')), new PropertyValue(Short.valueOf((short) -300)),
		new PropertyValue(Integer.valueOf(70000)), new PropertyValue(Long.valueOf(-1L << 40)),
		new PropertyValue(Float.valueOf(1.5f)), new PropertyValue(Double.valueOf(-2.25)),
		new PropertyValue("h\u00e9llo"),
		new PropertyValue(new boolean[] { true, false }), new PropertyValue(new byte[] { 1, -2 }),
		new PropertyValue(new char[] { 'a', '\u20ac' }), new PropertyValue(new short[] { 3, -4 }),
		new PropertyValue(new int[] { 5, -6 }), new PropertyValue(new long[] { 7, -8 }),
		new PropertyValue(new float[] { 9.5f }), new PropertyValue(new double[] { -10.5 }),
		new PropertyValue(new String[] { "x", "" }), new PropertyValue(new int[1000]) };

	static byte[] encode(PropertyValue v) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		v.encode(new DataOutputStream(bytes));
		return bytes.toByteArray();
	}

	static DataInputStream in(byte[] b) {
		return new DataInputStream(new ByteArrayInputStream(b));
	}

	@Test
	void everyKindRoundTripsThroughEncodeAndDecode() throws Exception {
		for (PropertyValue v : ALL) {
			DataInputStream in = in(encode(v));
			PropertyValue back = PropertyValue.decode(in);
			// No bytes left over shows that decode consumed exactly what encode wrote.
			assertEquals(0, in.available(), v.toString());
			assertEquals(v.toString(), back.toString());
			assertTrue(java.util.Objects.deepEquals(v.rawValue(), back.rawValue()), v.toString());
		}
		// For the large array, toString gives only the element type and the length.
		assertEquals("Integer Array [1000]", ALL[ALL.length - 1].toString());
		// A boxed Integer[] passed as Object is encoded as int[], so decoding returns int[].
		PropertyValue boxed = new PropertyValue((Object) new Integer[] { 5, -6 });
		assertArrayEquals(new int[] { 5, -6 }, (int[]) PropertyValue.decode(in(encode(boxed))).rawValue());
	}

	@Test
	void controlProtocolCodingMatchesTheValueCoding() throws Exception {
		for (PropertyValue v : ALL) {
			Serializable raw = (Serializable) v.rawValue();
			assertTrue(ControlProtocol.validatePropertyValue(raw));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			ControlProtocol.encodePropertyValue(out, raw);
			out.close();
			// ObjectInputStream reads the stream header that ObjectOutputStream wrote, and the
			// DataInputStream around it then reads the value's primitive data.
			DataInputStream in = new DataInputStream(
					new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
			PropertyValue back = PropertyValue.decode(in);
			assertTrue(java.util.Objects.deepEquals(raw, back.rawValue()), v.toString());
			assertTrue(java.util.Objects.deepEquals(raw, ControlProtocol.decodePropertyValue(in(encode(v)))),
					v.toString());
		}
		long[] big = { 1, 2, 3 };
		// 3000 longs: 1, 2, 3 followed by zeros.
		big = java.util.Arrays.copyOf(big, 3000);
		assertArrayEquals(big, (long[]) ControlProtocol.decodePropertyValue(in(encode(new PropertyValue(big)))));
	}

	@Test
	void unshareableValuesAreRefused() throws Exception {
		// ControlProtocol refuses Integer[] even though PropertyValue accepts it boxed; null, Date
		// and Object[] are refused too.
		for (Serializable s : new Serializable[] { null, new Integer[] { 1 }, new Date(), new Object[0] })
			assertFalse(ControlProtocol.validatePropertyValue(s));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.flush();
		// Keeps the size of the stream header so the check after the refused encode can show it
		// wrote nothing.
		int header = bytes.size();
		assertThrows(IllegalArgumentException.class, () -> ControlProtocol.encodePropertyValue(out, new Date()));
		out.flush();
		assertEquals(header, bytes.size());

		// A local-only value may hold any object but is not shareable; encoding it throws an
		// IOException that names its class.
		PropertyValue local = PropertyValue.getLocalOnlyValue(new Date());
		assertFalse(local.isShareable());
		IOException e = assertThrows(IOException.class, () -> encode(local));
		assertTrue(e.getMessage().contains("java.util.Date"));
	}

	@Test
	void badCodingIsRefusedByBothDecoders() {
		// PropertyValue refuses each of these inputs with an IOException and ControlProtocol with
		// a JinxException.
		byte[][] bad = { { 0 }, { 0x0a }, { 0x10, 0, 0, 0, 1, 0x0b, 0 }, { 0x10, -1, -1, -1, -1, 4 } };
		for (byte[] b : bad) {
			assertThrows(IOException.class, () -> PropertyValue.decode(in(b)));
			assertThrows(JinxException.class, () -> ControlProtocol.decodePropertyValue(in(b)));
		}
		// A length far beyond the data ends at the data, without allocating the declared length.
		byte[] huge = { 0x10, 0x7f, -1, -1, -1, 4, 0, 0, 0, 1 };
		assertThrows(EOFException.class, () -> PropertyValue.decode(in(huge)));
		assertThrows(EOFException.class, () -> ControlProtocol.decodePropertyValue(in(huge)));
	}
}
