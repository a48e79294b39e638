/*
 * Checks that message and packet events carry their addresses, channel, command and content. Clone
 * gives an independent copy of the content, and dispose returns both the event and its buffer to
 * pools that the next getInstance draws from. It also covers toString(true), which decodes a
 * segment header from the content and reports an error when the content is too short.
 */
package com.dormelio.jinx;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;

import org.junit.jupiter.api.Test;

class PacketEventTest {
	/** A segment as NetworkConnector writes it: id, segments left, channel, command, then data. */
	private static final byte[] SEGMENT = { 7, 0, 0, 4, 9, 'a', 'b', 'c' };

	@Test
	void messageCarriesItsFieldsClonesAndReturnsToThePool() throws Exception {
		MessageEvent m = MessageEvent.getInstance("src", (short) 1, (short) 2, (short) 3, (byte) 1, (byte) 4,
				(byte) 9, SEGMENT);
		assertEquals("MessageEvent, channel: 4, command: 9, PacketEvent, source: src, from: 1, to: 2, group: 3, "
				+ "priority: 1[id=7,left=0,chnl=4,cmd=9,len=3]", m.toString(true));
		// Without the argument, toString leaves out the decoded segment header.
		assertFalse(m.toString().contains("[id="));

		MessageEvent c = (MessageEvent) m.clone();
		assertNotSame(m.getContent(), c.getContent());
		assertEquals(m.toString(true), c.toString(true));
		ProtocolBuffer content = m.getContent();
		m.dispose();
		assertNull(m.getContent());
		assertNull(m.getSource());
		MessageEvent n = MessageEvent.getInstance("next", (short) 5, (short) 6, (short) 7, (byte) 2, (byte) 1,
				(byte) 2, ProtocolBuffer.getInstance(new byte[] { 1, 2 }));
		// The pool hands back the same object and the same buffer, so any reference kept after
		// dispose sees the next message's data.
		assertSame(m, n, "a disposed message is handed out again");
		assertEquals(5, n.getSourceAddress());
		assertEquals(1, n.getChannel());
		assertSame(content, n.getContent(), "its buffer went back to the pool too");

		DataInputStream in = c.read();
		byte[] got = new byte[SEGMENT.length];
		in.readFully(got);
		in.close();
		assertArrayEquals(SEGMENT, got, "the clone keeps its own copy");
		c.dispose();
		n.dispose();
	}

	@Test
	void packetEventsAndTheirContent() {
		// Content is taken from offset 6, length 3, of the array, so the payload is 1, 2, 3.
		PacketEvent p = PacketEvent.newInstance(null, (short) 1, (short) -2, (short) 0, (byte) 3,
				new byte[] { 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6 }, 6, 3);
		assertArrayEquals(new byte[] { 1, 2, 3 }, p.getContent().getPayload());
		// Three bytes are fewer than a segment header needs, so reading the header fails and
		// toString reports the EOFException in its place.
		assertTrue(p.toString(true).endsWith("priority: 3[Exception reading header - java.io.EOFException]"),
				"a payload shorter than a segment header");

		PacketEvent c = (PacketEvent) p.clone();
		assertEquals(PacketEvent.class, c.getClass());
		assertEquals(-2, c.getDestinationAddress());
		// removeContent detaches the buffer so that the event's dispose leaves it alone; the
		// caller then owns it and disposes it itself.
		ProtocolBuffer kept = p.removeContent();
		p.dispose();
		assertArrayEquals(new byte[] { 1, 2, 3 }, kept.getPayload(), "removed content outlives the event");
		assertArrayEquals(new byte[] { 1, 2, 3 }, c.getContent().getPayload());
		kept.dispose();
		c.dispose();
	}
}
