/*
 * Checks shared properties declared on a ConferenceServer in global, client and group scope, as
 * seen by two joined clients, Ann and Bob, who are both placed in one group, "Room". setUp
 * declares the three properties before the server starts and before anyone joins. It then waits
 * until each client's list has size 3 and names the room as its group. The server subclass counts
 * SET_PROPERTIES commands into changeSets, so a test can check how many messages a change set
 * produced. Listeners made by heard append "name@owner old>new" strings to one list, which tests
 * compare in arrival order.
 */
package com.dormelio.jinx;

import static com.dormelio.jinx.MembershipTest.await;
import static com.dormelio.jinx.PropertyAccessAPI.*;
import static org.junit.jupiter.api.Assertions.*;

import com.dormelio.jinx.server.ConferenceServer;
import com.dormelio.jinx.server.ExampleMain;

import java.beans.PropertyChangeListener;
import java.io.DataInputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Shared properties of each scope, declared on the stand-in server, over two attached clients. */
class SharedPropertyTest {
	/**
	 * Number of SET_PROPERTIES commands the server has received from clients; read after a commit
	 * to check that the whole change set came as one message.
	 */
	final AtomicInteger changeSets = new AtomicInteger();
	final ConferenceServer server = new ConferenceServer() {
		@Override
		protected void onClientControl(byte cmd, short from, DataInputStream in) throws Exception {
			// The count is taken before super handles the command, so a command that super refuses
			// or fails on is still counted.
			if (cmd == ControlProtocol.SET_PROPERTIES)
				changeSets.incrementAndGet();
			super.onClientControl(cmd, from, in);
		}
	};
	final ClientList s = server.getClientList();
	/**
	 * Copy-on-write lists, because client event threads add to heard while the test thread reads
	 * its size, and tearDown walks clients.
	 */
	final List<AttachableClient> clients = new CopyOnWriteArrayList<>();
	final List<String> heard = new CopyOnWriteArrayList<>();
	AttachableClient ann, bob;
	ClientList a, b;
	short room;

	@BeforeEach
	void setUp() throws Exception {
		// All three declarations happen on the server list before start, so they exist before
		// either client attaches.
		s.declareSharedProperty("topic", GLOBAL_SCOPE, new PropertyValue("none"));
		s.declareSharedProperty("hand", CLIENT_SCOPE, new PropertyValue(false));
		s.declareSharedProperty("mood", GROUP_SCOPE, new PropertyValue("calm"));
		server.start();
		ann = join("Ann");
		bob = join("Bob");
		a = ann.getClientList();
		b = bob.getClientList();
		room = server.createGroup("Room", false);
		server.joinGroup(room, ann.getAddress(), bob.getAddress());
		// MembershipTest.await polls the condition; the tests start only once both clients see all
		// three entries and the room as their own group.
		await(() -> a.size() == 3 && b.size() == 3 && a.getMyGroupID() == room && b.getMyGroupID() == room);
	}

	@AfterEach
	void tearDown() {
		server.stop();
		// Each client that join registered is hung up here, even one that joined partway through a
		// failed test.
		clients.forEach(AttachableClient::hangup);
	}

	/**
	 * Records the client in clients so tearDown can hang it up.
	 */
	AttachableClient join(String name) throws Exception {
		AttachableClient c = ExampleMain.join(server.getPort(), name);
		clients.add(c);
		return c;
	}

	/** A client's or group's property, or null while the entry or its defaults have not arrived. */
	static Object hand(ClientList l, short addr) {
		// get gives null for an address the list doesn't know yet, and hand then returns null,
		// which await conditions use to keep waiting.
		ClientInfo ci = l.get(addr);
		return ci == null ? null : ci.getProperty("hand");
	}

	static Object mood(ClientList l, short id) {
		ClientGroup g = l.getClientGroup(id);
		return g == null ? null : g.getProperty("mood");
	}

	/**
	 * The owner comes from getPropertyOwner on the event source; a client-scope change by client 5
	 * is logged as "hand@5 false>true".
	 */
	PropertyChangeListener heard(ClientList l) {
		return e -> heard.add(e.getPropertyName() + "@" + l.getPropertyOwner(e.getSource()) + " " + e.getOldValue() + ">" + e.getNewValue());
	}

	@Test
	void changesGoThroughTheServerToEveryClient() throws Exception {
		// Before any change, both clients must see the same declarations, scopes and initial
		// values.
		for (ClientList l : List.of(a, b)) {
			assertTrue(l.isPropertyDefined("hand") && l.isPropertyShared("mood") && !l.isPropertyDefined("x"));
			assertEquals(List.of(GLOBAL_SCOPE, CLIENT_SCOPE, GROUP_SCOPE),
					List.of(l.getPropertyScope("topic"), l.getPropertyScope("hand"), l.getPropertyScope("mood")));
			assertEquals("none", l.getProperty("topic"));
			for (ClientInfo ci : l)
				assertEquals(false, ci.getProperty("hand"));
			assertEquals("calm", mood(l, room));
		}
		// One listener for topic alone in global scope, and one each for every property of client
		// and group scope; all three write to heard.
		b.addPropertyChangeListener("topic", GLOBAL_SCOPE, heard(b));
		b.addPropertyChangeListener(CLIENT_SCOPE, heard(b));
		b.addPropertyChangeListener(GROUP_SCOPE, heard(b));

		// Three changes in one change set travel as one message; the client's own values wait for the relay.
		PropertyChangeSet cset = ann.getPropertyChangeSet();
		a.setProperty(cset, "topic", "news");
		a.getMyClient().setProperty(cset, "hand", true);
		a.getMyGroup().setProperty(cset, "mood", "busy");
		assertEquals("none", a.getProperty("topic"));
		cset.commit();
		short aa = ann.getAddress();
		// Ann's own group value is part of the condition because her change reaches her only after
		// the server relays it.
		await(() -> heard.size() == 3 && a.getMyGroup().getProperty("mood").equals("busy"));
		// Events come in the order the changes were added to the change set; the global and group
		// events report -32767 as owner, and the client event reports Ann's address.
		assertEquals(List.of("topic@-32767 none>news", "hand@" + aa + " false>true", "mood@-32767 calm>busy"), heard);
		assertEquals(true, a.getMyClient().getProperty("hand"));
		assertEquals("news", a.getProperty("topic"));
		// Three changes, one SET_PROPERTIES command.
		assertEquals(1, changeSets.get());

		// A newcomer gets the current values; the template listener reaches its new entry.
		ClientList c = join("Cid").getClientList();
		// The fourth event is Bob's client-scope listener firing for Cid's new entry, logged as
		// null>false when its default arrives.
		await(() -> c.size() == 4 && heard.size() == 4 && "busy".equals(mood(c, room)));
		assertEquals("news", c.getProperty("topic"));
		assertEquals(true, hand(c, aa));
		assertEquals(false, hand(c, bob.getAddress()));
		// No change set here, so the change is sent at once.
		c.getMyClient().setProperty("hand", true);
		short ca = c.getMyAddress();
		await(() -> heard.size() == 5);
		assertEquals(List.of("hand@" + ca + " null>false", "hand@" + ca + " false>true"), heard.subList(3, 5));
	}

	@Test
	void accessControllersRefuseChangesEverywhere() throws Exception {
		short aa = ann.getAddress(), ba = bob.getAddress();
		// Controllers get the changer's address and the change event: hand may be changed only by
		// its own client, topic by anyone but Bob, and mood only by a member of that group.
		s.setPropertyAccessController("hand", (by, e) -> by == ((ClientInfo) e.getSource()).getAddress());
		s.setPropertyAccessController("topic", (by, e) -> by != ba);
		s.setPropertyAccessController("mood", (by, e) -> s.get(by).getGroupID() == ((ClientGroup) e.getSource()).getGroupID());
		short hall = server.createGroup("Hall", false);
		// Waits until the new Hall group and its default mood have reached both clients, so a
		// change to it can be tried.
		await(() -> mood(a, hall) != null && mood(b, hall) != null);

		// The first three requests must be refused; the two allowed ones at the end are what await
		// waits for, as a sign that the earlier ones have been handled.
		a.get(ba).setProperty("hand", true);
		b.setProperty("topic", "bob's");
		a.getClientGroup(hall).setProperty("mood", "loud");
		a.getMyClient().setProperty("hand", true);
		b.getMyGroup().setProperty("mood", "busy");
		await(() -> b.get(aa).getProperty("hand", false) && a.getMyGroup().getProperty("mood").equals("busy"));
		// Refused changes leave the old values on both clients and on the server list s.
		for (ClientList l : List.of(a, b, s)) {
			assertEquals(false, hand(l, ba));
			assertEquals("none", l.getProperty("topic"));
			assertEquals("calm", mood(l, hall));
		}
		// A client list may not set a controller, and the server refuses a null default
		// controller.
		assertThrows(IllegalStateException.class, () -> a.setPropertyAccessController("hand", null));
		assertThrows(IllegalArgumentException.class, () -> s.setPropertyDefaultAccessController("topic", null));
	}

	@Test
	void defaultsReachNewMembersAndNewGroups() throws Exception {
		// Only address 0 may change the client default for hand, so Ann's request below is refused
		// while her mood default is accepted.
		s.setPropertyDefaultAccessController("hand", (by, e) -> by == 0);
		a.setClientPropertyDefault("hand", new PropertyValue(true));
		a.setGroupPropertyDefault("mood", new PropertyValue("quiet"));
		await(() -> "quiet".equals(b.getGroupPropertyDefault("mood")));
		assertEquals(false, b.getClientPropertyDefault("hand"));
		assertEquals(false, s.getClientPropertyDefault("hand"));

		// The server's own change applies to Cid, who joins after it, while Bob keeps false; Hall,
		// created after the mood default became "quiet", gets quiet, and the room keeps calm.
		s.setClientPropertyDefault("hand", new PropertyValue(true));
		short hall = server.createGroup("Hall", false);
		AttachableClient cid = join("Cid");
		ClientList c = cid.getClientList();
		short ca = cid.getAddress();
		await(() -> List.of(a, b, c).stream().allMatch(l -> hand(l, ca) != null && mood(l, hall) != null)
				&& "calm".equals(mood(c, room)));
		for (ClientList l : List.of(a, b, c, s)) {
			assertEquals(true, hand(l, ca));
			assertEquals(false, hand(l, bob.getAddress()));
			assertEquals("quiet", mood(l, hall));
			assertEquals("calm", mood(l, room));
		}
		// hand is client-scoped, so it can't take a group default.
		assertThrows(IllegalArgumentException.class, () -> s.setGroupPropertyDefault("hand", new PropertyValue(true)));
	}

	@Test
	void onlyValuesOffTheDefaultAreSentToANewcomer() {
		// Recorder server: each message sent is kept as a string in srv.sent.
		PropertyStoreTest.Recorder srv = PropertyStoreTest.Recorder.server();
		ClientList list = srv.getClientList();
		ClientManager mgr = list.getManager();
		list.declareSharedProperty("hand", CLIENT_SCOPE, new PropertyValue(false));
		// Two clients added straight through the manager, without any network.
		mgr.clientAdd("ann", null, (short) 1, (short) 0);
		mgr.clientAdd("bob", null, (short) 2, (short) 0);
		list.get((short) 1).setProperty("hand", true);
		// Cleared so that only what clientSendProperties sends remains.
		srv.sent.clear();
		mgr.clientSendProperties((short) 3);
		// Only Ann's true goes to address 3; Bob's false equals the default and is left out.
		assertEquals(List.of("3: SetProperties\n   client(1,1)=Boolean true"), srv.sent);
	}
}
