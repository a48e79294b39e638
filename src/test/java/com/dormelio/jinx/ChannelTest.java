/*
 * Runs protocol responders against a ConferenceServer on loopback, with clients joined through
 * ExampleMain, and checks channel acquisition, ids, priorities, routing of data and release. Talk
 * records each activation, deactivation and data event as a string in seen, which the tests poll
 * with MembershipTest.await because the events arrive asynchronously. A responder built on
 * TalkProtocol holds both its channels, while one built on a name holds a single channel with no
 * protocol. Other tests use an offline Client to show that a channel held already is skipped, and
 * exercise the notable-event listener list alone.
 */
package com.dormelio.jinx;

import static com.dormelio.jinx.MembershipTest.await;
import static org.junit.jupiter.api.Assertions.*;

import com.dormelio.jinx.server.ConferenceServer;
import com.dormelio.jinx.server.ExampleMain;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** A protocol of two channels (priorities lie in 0..4, the connector's range). */
class TalkProtocol extends JinxProtocolAdapter {
	TalkProtocol() {
		// Priorities 2 and 4, the values the assertions read back from the channels.
		defineChannel("chat", (byte) 2);
		defineChannel("files", (byte) 4);
	}
}

/** Channels joined through protocol responders by clients of the stand-in server over loopback. */
class ChannelTest {
	/** A responder as an application extends it, recording its channels' states and data. */
	static class Talk extends DefaultProtocolResponder implements ChannelListener, ChannelDataListener {
		/**
		 * Copy-on-write, so the test thread can read while listener threads append.
		 */
		final List<String> seen = new CopyOnWriteArrayList<>();
		Talk(JinxProtocol p) { super(p); setChannelListener(this); setChannelDataListener(this); }
		Talk(String name) { super(name); setChannelListener(this); setChannelDataListener(this); }
		public void activateChannel(Channel ch) { seen.add("on " + ch.getName()); }
		public void deactivateChannel(Channel ch) { seen.add("off " + ch.getName()); }
		public void onChannelData(ChannelDataEvent e) {
			try {
				// Each data entry reads "command source>destination text", with the payload read
				// as the one UTF string data() writes.
				seen.add(e.getCommand() + " " + e.getSourceAddress() + ">" + e.getDestinationAddress() + " " + e.read().readUTF());
			} catch (IOException ex) {
				// A failed read is recorded, not thrown, so it shows up as a mismatch in seen.
				seen.add(ex.toString());
			}
		}
	}

	/**
	 * The payload is one UTF string; cmd becomes the event's command byte and to its destination,
	 * where the tests pass -2 for data meant for the whole channel.
	 */
	static ChannelDataEvent data(Object src, int cmd, short to, String text) throws IOException {
		ProtocolBuffer buf = ProtocolBuffer.getInstance();
		DataOutputStream out = buf.addPayload();
		out.writeUTF(text);
		out.close();
		return new ChannelDataEvent(src, (byte) cmd, to, buf);
	}

	@Test
	void dataOnAProtocolChannelReachesTheClientsHoldingIt() throws Exception {
		AtomicInteger releases = new AtomicInteger();
		// Counts RELEASE_CHANNEL messages before the normal handling, so the test can wait for the
		// releases sent on leave.
		ConferenceServer server = new ConferenceServer() {
			@Override
			protected void onClientControl(byte cmd, short from, DataInputStream in) throws Exception {
				if (cmd == ControlProtocol.RELEASE_CHANNEL)
					releases.incrementAndGet();
				super.onClientControl(cmd, from, in);
			}
		};
		server.start();
		AttachableClient ann = null, bob = null, cid = null;
		try {
			ann = ExampleMain.join(server.getPort(), "Ann");
			bob = ExampleMain.join(server.getPort(), "Bob");
			cid = ExampleMain.join(server.getPort(), "Cid");
			TalkProtocol proto = new TalkProtocol();
			// a and b share one protocol object; c gets only the name "chat".
			Talk a = new Talk(proto), b = new Talk(proto), c = new Talk("chat");
			a.join(ann, null);
			b.join(bob, null);
			// Despite the second argument, c ends up with chat, as the later assertions check.
			c.join(cid, "ignored");
			// a and b each activate two channels, c one.
			await(() -> a.seen.size() == 2 && b.seen.size() == 2 && c.seen.size() == 1);
			assertEquals(List.of("on chat", "on files"), a.seen);

			// Every channel of the protocol carries it; a name has one id for every client.
			Channel chat = a.getChannel("chat");
			// With no name, getChannel returns chat, the first channel defined.
			assertSame(chat, a.getChannel());
			assertSame(chat, ann.getChannel("chat"));
			assertSame(proto, chat.getProtocol());
			assertSame(proto, b.getChannel("files").getProtocol());
			assertEquals(4, b.getChannel("files").getPriority());
			assertNull(c.getChannel().getProtocol());
			assertEquals(2, c.getChannel().getPriority());
			assertEquals(chat.getID(), b.getChannel("chat").getID());
			// c joined by name without the protocol and still got chat's id.
			assertEquals(chat.getID(), c.getChannel().getID());
			assertNotEquals(chat.getID(), a.getChannel("files").getID());

			String an = ann.getAddress() + ">", bn = bob.getAddress() + ">";
			// Cid holds no files channel, so this reaches only Bob, as b's third entry.
			a.sendDataOnChannel("files", data(ann, 3, (short) -2, "f"));
			await(() -> b.seen.size() == 3);
			short bobAddr = bob.getAddress(), annAddr = ann.getAddress();
			a.sendDataOnChannel("chat", data(ann, 4, bobAddr, "to Bob"));
			// Bob and Cid get this; Ann does not, as a.seen grows only with Bob's answer.
			a.sendDataOnChannel("chat", data(ann, 5, (short) -2, "all"));
			// Bob's answer comes after anything the server sent Ann before it.
			await(() -> b.seen.size() == 5);
			b.sendDataOnChannel("chat", data(bob, 6, annAddr, "back"));
			await(() -> a.seen.size() == 3 && c.seen.size() == 2);
			// Bob's three data entries, in the order Ann sent them.
			assertEquals(List.of("3 " + an + "-2 f", "4 " + an + bobAddr + " to Bob", "5 " + an + "-2 all"), b.seen.subList(2, 5));
			assertEquals(List.of("on chat", "5 " + an + "-2 all"), c.seen);
			assertEquals("6 " + bn + annAddr + " back", a.seen.get(2));

			// Leaving releases and deactivates every channel; data no longer reaches Bob.
			b.leave(null);
			// Deactivation is seen as soon as leave returns, while the server's releases are
			// awaited.
			assertEquals(List.of("off chat", "off files"), b.seen.subList(5, 7));
			// One release for each of Bob's two channels.
			await(() -> releases.get() == 2);
			assertNull(bob.getChannel("chat"));
			assertNull(b.getChannel());
			a.sendDataOnChannel("chat", data(ann, 7, (short) -2, "late"));
			await(() -> c.seen.size() == 3);
			// Bob's seven entries are two activations, three data and two deactivations; "late"
			// added none.
			assertEquals(7, b.seen.size());

			// Joining again gives the same id.
			Talk b2 = new Talk("chat");
			b2.join(bob, null);
			await(() -> b2.getChannel().isActive());
			assertEquals(chat.getID(), b2.getChannel().getID());
		} finally {
			// The server stops first, then whichever clients joined are hung up.
			server.stop();
			for (AttachableClient x : new AttachableClient[] { ann, bob, cid })
				if (x != null)
					x.hangup();
		}
	}

	@Test
	void aResponderSkipsAChannelItCannotAcquireAndRefusesUnknownNames() throws Exception {
		Client offline = new Client();
		// The client holds chat itself, at priority 1, before the responder joins.
		Channel held = offline.acquireChannel("chat", (byte) 1, null, null);
		Talk t = new Talk(new TalkProtocol());
		t.join(offline, "chat");
		// chat could not be acquired, so the responder lacks it and getChannel() yields files
		// instead.
		assertNull(t.getChannel("chat"));
		assertNull(t.getChannel(null));
		assertSame(offline.getChannel("files"), t.getChannel());
		ChannelDataEvent e = data(offline, 1, (short) -2, "x");
		// Sending on a name the responder does not hold is refused.
		assertThrows(IllegalArgumentException.class, () -> t.sendDataOnChannel("chat", e));
		// The refused send left the content with the test, which frees it.
		e.getContent().dispose();
		t.leave(null);
		// leave releases only what the responder acquired; the directly held chat remains.
		assertNull(offline.getChannel("files"));
		assertSame(held, offline.getChannel("chat"));
	}

	@Test
	void notableEventsReachEachListenerOnceAndAThrowingOneStopsNoOther() {
		Talk t = new Talk("chat");
		List<String> heard = new ArrayList<>();
		NotableEventListener bad = e -> {
			heard.add("bad");
			throw new IllegalStateException("thrown on purpose");
		};
		NotableEventListener good = e -> heard.add(e.getCategory() + "=" + e.getData() + (e.getSource() == t ? "" : "?"));
		t.addNotableEventListener(bad);
		t.addNotableEventListener(good);
		// Added twice yet heard once per fire, and the null listener is ignored.
		t.addNotableEventListener(good);
		t.addNotableEventListener(null);
		t.fireNotableEventListeners("joined", 7);
		t.removeNotableEventListener(bad);
		// A second removal of the same listener changes nothing.
		t.removeNotableEventListener(bad);
		t.fireNotableEventListeners("left", null);
		// "bad" is heard only for "joined", good still hears it after bad threw, and the event's
		// source is t.
		assertEquals(List.of("bad", "joined=7", "left=null"), heard);
	}
}
