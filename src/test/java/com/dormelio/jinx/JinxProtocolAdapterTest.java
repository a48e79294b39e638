/*
 * Checks that an adapter subclass registers its channels and properties in its constructor and
 * gains a version property read from a properties file named after the class. It then checks that
 * a server keeps that version fixed against both a local set and a change sent by a client. It
 * also checks that the adapter's responder requests each channel on join. An anonymous subclass
 * inherits the nearest version file, while a protocol with no file gets no version property at
 * all.
 */
package com.dormelio.jinx;

import static com.dormelio.jinx.PropertyAccessAPI.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/** A protocol as an application defines it; AdapterTestProtocolVer.properties lies beside it. */
class AdapterTestProtocol extends JinxProtocolAdapter {
	/**
	 * Definition order matters: getChannels and getProperties report in the order defined here,
	 * with the version property placed first.
	 */
	AdapterTestProtocol() {
		defineChannel("chat", (byte) 2);
		defineChannel("files", (byte) 5);
		defineProperty("topic", GLOBAL_SCOPE, "none");
		defineProperty("hand", CLIENT_SCOPE, false);
		// The access controller admits a change to size only when it is requested by address 0.
		defineProperty("size", GROUP_SCOPE, 3L, (by, e) -> by == 0);
	}
}

class JinxProtocolAdapterTest {
	static final String VERSION = "_protocol.com.dormelio.jinx.AdapterTestProtocolVer";

	@Test
	void aProtocolDefinesChannelsPropertiesAndAFixedVersion() throws Exception {
		AdapterTestProtocol proto = new AdapterTestProtocol();
		assertEquals("[chat(2), files(5)]", proto.getChannels().toString());
		assertEquals(5, proto.getChannel("files").getPriority());
		assertNull(proto.getChannel("video"));
		assertEquals(VERSION, proto.getVersionProperty());
		assertEquals("2.1", proto.getProtocolVersion());
		List<String> names = new ArrayList<>();
		for (JinxProtocolProp p : proto.getProperties())
			names.add(p.getName() + "/" + p.getScope() + "=" + p.getDefaultValue());
		// Each entry reads name/scope=default; the expected text shows CLIENT_SCOPE as 0,
		// GLOBAL_SCOPE as 1 and GROUP_SCOPE as 2.
		assertEquals(List.of(VERSION + "/1=String 2.1", "topic/1=String none", "hand/0=Boolean false", "size/2=Long 3"), names);

		// A server declares the protocol's properties with their controllers; no change reaches the version.
		PropertyStoreTest.Recorder server = PropertyStoreTest.Recorder.server();
		ClientList list = server.getClientList();
		Map<String, Short> ids = new TreeMap<>();
		for (JinxProtocolProp p : proto.getProperties()) {
			// Declaring returns the short id under which the property is encoded; the ids are kept
			// by name to build the incoming message below.
			ids.put(p.getName(), list.declareSharedProperty(p.getName(), p.getScope(), p.getDefaultValue()));
			if (p.getAccess() != null)
				list.setPropertyAccessController(p.getName(), p.getAccess());
		}
		// Cleared so that only messages caused by the sets and the incoming message below remain
		// to be checked.
		server.sent.clear();
		list.setProperty(VERSION, "9.9");
		list.setProperty("topic", "news");
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Builds a SetProperties body by hand as if client 5 had sent it: one global entry for the
		// version, followed by a zero short.
		server.encodeProperty(out, GLOBAL_SCOPE, (short) 0, ids.get(VERSION), new PropertyValue("9.9"));
		out.writeShort(0);
		server.onSetProperties((short) 5, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals("2.1", list.getProperty(VERSION, ""));
		// Only the topic change is sent, to address -2; neither the local set of the version nor
		// the one arriving from address 5 moves it from 2.1.
		assertEquals(List.of("-2: SetProperties\n   global(" + ids.get("topic") + ")=String news"), server.sent);
	}

	@Test
	void getResponderJoinsEveryChannelOfTheProtocol() throws Exception {
		AdapterTestProtocol proto = new AdapterTestProtocol();
		ProtocolResponder r = proto.getResponder();
		assertInstanceOf(DefaultProtocolResponder.class, r);
		PropertyStoreTest.Recorder client = new PropertyStoreTest.Recorder(5);
		// Joining with a null second argument still requests both channels, each addressed to 0.
		r.join(client, null);
		assertEquals(List.of("0: RequestChannel - chat", "0: RequestChannel - files"), client.sent);
		assertSame(proto, r.getChannel("files").getProtocol());
	}

	@Test
	void theVersionComesFromTheNearestClassWithAFile() {
		// The empty anonymous subclass has no version file of its own, so the lookup reaches
		// AdapterTestProtocol's file.
		JinxProtocolAdapter sub = new AdapterTestProtocol() {};
		assertEquals(VERSION, sub.getVersionProperty());
		ControlProtocol control = new ControlProtocol();
		assertNull(control.getVersionProperty());
		assertEquals(List.of(), control.getProperties());
		assertEquals("[control(1)]", control.getChannels().toString());
		// With no decoding for command 7, messageToString reports the command number and the count
		// of remaining bytes.
		assertEquals("cmd=7, 3 bytes of data.",
				sub.messageToString((byte) 7, new DataInputStream(new ByteArrayInputStream(new byte[3]))));
	}
}
