/*
 * Exercises PropertyStore: typed set and get with defaults, change events fired only on real
 * changes, and per-property and store-wide access controllers. It also covers copying shared
 * definitions between stores, reset, change sets that batch shared changes into one SetProperties
 * message, and server string lookups. Shared properties are defined with a numeric id, while local
 * ones live only in the store that set them. Recorder is a Client that turns each outgoing control
 * message into text instead of sending it, and JinxProtocolAdapterTest reuses it.
 */
package com.dormelio.jinx;

import static com.dormelio.jinx.PropertyAccessAPI.*;
import static org.junit.jupiter.api.Assertions.*;

import java.beans.PropertyChangeListener;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class PropertyStoreTest {
	/** A client at a given address whose outgoing control messages are kept as text, "to: message". */
	static class Recorder extends Client {
		/**
		 * Each entry reads "destination: decoded message" and is appended by sendMessage.
		 */
		final List<String> sent = new ArrayList<>();

		Recorder(int addr) {
			setAddress((short) addr);
		}

		/** A server connection whose client list holds itself, as the server keeps it. */
		static Recorder server() {
			// Adds the server's own entry, name " server" at address 0, to its list, then discards
			// the messages that produced, so a test starts with an empty record.
			Recorder s = new Recorder(0);
			s.getClientList().getManager().clientAdd(" server", " server", (short) 0, (short) -32767);
			s.sent.clear();
			return s;
		}

		@Override
		protected void sendMessage(MessageEvent m) {
			// Decodes the message through ControlProtocol's messageToString, then disposes it so
			// it goes back to the pool.
			sent.add(m.getDestinationAddress() + ": " + new ControlProtocol().messageToString(m.getCommand(), m.read()));
			m.dispose();
		}
	}

	final Client conn = new Client();
	final List<String> events = new ArrayList<>();
	/**
	 * Records each change as "name:old>new".
	 */
	final PropertyChangeListener log = e -> events.add(e.getPropertyName() + ":" + e.getOldValue() + ">" + e.getNewValue());

	@Test
	void localPropertiesAreSetReadHeardAndDeleted() {
		PropertyStore store = new PropertyStore(conn);
		List<String> named = new ArrayList<>();
		PropertyChangeListener one = e -> named.add(e.getOldValue() + ">" + e.getNewValue());
		store.addPropertyChangeListener(log);
		store.addPropertyChangeListener("n", one);
		store.setProperty("n", 5);
		store.setProperty("n", 6);
		// Setting the value it already has fires nothing: the expected lists hold a single 5>6.
		store.setProperty("n", 6);
		store.setProperty("s", "x");
		store.setProperty("b", true);
		store.setProperty("c", 'q');
		store.setProperty("y", (byte) 1);
		store.setProperty("h", (short) 2);
		store.setProperty("l", 3L);
		assertEquals(6, store.getProperty("n", 0));
		assertEquals("x", store.getProperty("s", "d"));
		assertTrue(store.getProperty("b", false));
		assertEquals('q', store.getProperty("c", 'd'));
		assertEquals(1, store.getProperty("y", (byte) 0));
		assertEquals(2, store.getProperty("h", (short) 0));
		assertEquals(3L, store.getProperty("l", 0L));
		assertEquals(9, store.getProperty("none", 9));
		assertEquals("d", store.getProperty("none", "d"));
		// The default's type decides the return type, so reading the String under "s" with an int
		// default throws ClassCastException.
		assertThrows(ClassCastException.class, () -> store.getProperty("s", 0));

		store.deleteProperty("n");
		// Deleting an absent property does nothing and fires no event.
		store.deleteProperty("none");
		assertNull(store.getProperty("n"));
		store.removePropertyChangeListener("n", one);
		store.setProperty("n", 1);
		// After its removal the named listener misses the last set, while the general log still
		// hears n:null>1.
		assertEquals(List.of("null>5", "5>6", "6>null"), named);
		assertEquals(List.of("n:null>5", "n:5>6", "s:null>x", "b:null>true", "c:null>q", "y:null>1", "h:null>2",
				"l:null>3", "n:6>null", "n:null>1"), events);
	}

	@Test
	void anAccessControllerRefusesAChange() {
		PropertyStore store = new PropertyStore(new Recorder(5));
		store.setProperty("n", 1);
		store.addPropertyChangeListener(log);
		// The controller records who asked (address 5, the store's connection) and then refuses by
		// yielding false, so no change event follows.
		store.setAccessController("n", (by, e) -> events.add("asked " + by + ":" + e.getOldValue() + ">" + e.getNewValue()) && false);
		store.setProperty("n", 2);
		assertEquals(1, store.getProperty("n", 0));
		// The store's default controller applies where a property has none of its own.
		store.defaultAccess = (by, e) -> false;
		store.setProperty("m", 1);
		store.setProperty("m", 2);
		store.setAccessController("m", (by, e) -> true);
		store.setProperty("m", 3);
		assertEquals(List.of("asked 5:1>2", "m:null>1", "m:1>3"), events);
	}

	@Test
	void copyTakesSharedPropertiesAndResetEmptiesTheStore() {
		// Client-scope stores with ids 3 and 4; shared id 1 is defined only in the source.
		PropertyStore from = new PropertyStore(conn, CLIENT_SCOPE, (short) 3);
		from.defineSharedProperty("shared", (short) 1, new PropertyValue(7));
		from.setProperty("local", 1);
		// A shared property cannot be deleted, so deleting it throws IllegalStateException.
		assertThrows(IllegalStateException.class, () -> from.deleteProperty("shared"));
		PropertyStore to = new PropertyStore(conn, CLIENT_SCOPE, (short) 4);
		to.setProperty("old", 1);
		to.addPropertyChangeListener(log);
		// Copy replaces the target's contents: old and local are gone, and shared arrives with
		// value 7, firing shared:null>7.
		from.copy(to);
		assertNull(to.getProperty("old"));
		assertNull(to.getProperty("local"));
		// An incoming set of id 1 from address 0 changes only the copy; the source keeps 7.
		to.onSetProperty(conn.getPropertyChangeSet(), (short) 1, (short) 0, new PropertyValue(8));
		assertEquals(7, from.getProperty("shared", 0));
		assertEquals(8, to.getProperty("shared", 0));

		to.setProperty("x", 2);
		// Reset removes shared definitions as well, so afterwards id 1 names nothing and the
		// incoming 9 fires no event.
		to.resetProperties();
		assertNull(to.getProperty("shared"));
		assertNull(to.getProperty("x"));
		to.onSetProperty(conn.getPropertyChangeSet(), (short) 1, (short) 0, new PropertyValue(9));
		// Sorted so the check does not depend on the order in which reset fires its events.
		events.sort(null);
		assertEquals(List.of("shared:7>8", "shared:8>null", "shared:null>7", "x:2>null", "x:null>2"), events);
	}

	@Test
	void changesArrivingDuringAResetAreIgnored() {
		PropertyStore store = new PropertyStore(conn, CLIENT_SCOPE, (short) 3);
		store.defineSharedProperty("shared", (short) 1, new PropertyValue(7));
		store.setProperty("n", 1);
		store.addPropertyChangeListener(log);
		boolean[] first = { true };
		// On the first removal event, this listener tries a local set and an incoming shared set;
		// both are ignored, so the store is empty afterwards.
		store.addPropertyChangeListener(e -> {
			if (e.getNewValue() == null && first[0]) {
				first[0] = false;
				store.setProperty("n", 2);
				store.onSetProperty(conn.getPropertyChangeSet(), (short) 1, (short) 0, new PropertyValue(9));
			}
		});
		store.resetProperties();
		assertNull(store.getProperty("n"));
		events.sort(null);
		assertEquals(List.of("n:1>null", "shared:7>null"), events);
		// Once the reset has finished, the store accepts changes again.
		store.setProperty("n", 3);
		assertEquals(3, store.getProperty("n", 0));
	}

	@Test
	void aResetLeavesTheMapsThatReadersWalkUntouched() throws Exception {
		PropertyStore store = new PropertyStore(conn);
		DataOutputStream out = new DataOutputStream(OutputStream.nullOutputStream());
		Thread writer = new Thread(() -> {
			for (int round = 0; round < 200; round++) {
				for (int i = 0; i < 100; i++)
					store.setProperty("p" + i, i);
				store.resetProperties();
			}
		});
		writer.start();
		while (writer.isAlive())
			store.encodeProperties(out);
		writer.join();
	}

	@Test
	void templateListenersAndControllersReachCopies() {
		// Listeners and controllers registered as templates on this store are attached to each
		// store copied from it afterwards.
		DefaultPropertyStore dft = new DefaultPropertyStore(conn, CLIENT_SCOPE);
		dft.defineSharedProperty("hand", (short) 1, new PropertyValue(false));
		dft.defineSharedProperty("mood", (short) 2, new PropertyValue("ok"));
		List<String> named = new ArrayList<>();
		PropertyChangeListener hand = e -> named.add(e.getOldValue() + ">" + e.getNewValue());
		dft.addTemplatePropertyChangeListener(log);
		dft.addTemplatePropertyChangeListener("hand", hand);
		// In copies, mood accepts changes only when they come from address 0.
		dft.setTemplateAccessController("mood", (by, e) -> by == 0);
		PropertyStore ci = new PropertyStore(conn, CLIENT_SCOPE, (short) 3);
		dft.copy(ci);
		PropertyChangeSet cset = conn.getPropertyChangeSet();
		ci.onSetProperty(cset, (short) 1, (short) 3, new PropertyValue(true));
		// Refused because it comes from address 3; the next change from address 0 is accepted.
		ci.onSetProperty(cset, (short) 2, (short) 3, new PropertyValue("bad"));
		ci.onSetProperty(cset, (short) 2, (short) 0, new PropertyValue("fine"));
		assertEquals("fine", ci.getProperty("mood", ""));
		// The hand listener heard the copy create the property (null>false) and then the change to
		// true.
		assertEquals(List.of("null>false", "false>true"), named);
		events.sort(null);
		assertEquals(List.of("hand:false>true", "hand:null>false", "mood:null>ok", "mood:ok>fine"), events);

		// Removal affects only later copies; the hand template remains, so copying into next fires
		// null>false again and named grows to three, while events, whose log was removed, stays at
		// four.
		dft.removeTemplatePropertyChangeListener(log);
		dft.setTemplateAccessController("mood", null);
		PropertyStore next = new PropertyStore(conn, CLIENT_SCOPE, (short) 4);
		dft.copy(next);
		next.onSetProperty(cset, (short) 2, (short) 3, new PropertyValue("bad"));
		assertEquals("bad", next.getProperty("mood", ""));
		assertEquals(4, events.size());
		assertEquals(3, named.size());
	}

	@Test
	void aChangeSetSendsOnceAndIsThenSpent() {
		Recorder client = new Recorder(5);
		PropertyStore store = new PropertyStore(client);
		store.defineSharedProperty("topic", (short) 1, new PropertyValue("a"));
		// Commits the client's current change set first so that the set taken next holds only this
		// test's changes.
		client.getPropertyChangeSet().commit();
		PropertyChangeSet cset = client.getPropertyChangeSet();
		store.setProperty(cset, "topic", "b");
		store.setProperty(cset, "local", 1);
		// A shared change made through a set waits for commit, so topic still reads a; the local
		// one applies at once and is never sent.
		assertEquals("a", store.getProperty("topic", ""));
		assertEquals(1, store.getProperty("local", 0));
		assertEquals(List.of(), client.sent);
		cset.commit();
		cset.commit();
		// The second commit sends nothing, and a committed set refuses further changes with
		// IllegalStateException.
		assertEquals(List.of("0: SetProperties\n   global(1)=String b"), client.sent);
		assertThrows(IllegalStateException.class, () -> store.setProperty(cset, "topic", "c"));
	}

	@Test
	void serverPropsFallBackToTheBundleThenTheKey() {
		PropertyStore global = conn.getClientList();
		String key = JinxServerProps.SESSION_PLURAL_TITLE;
		// With nothing set, lookup returns the bundle's string; a value set in the global store
		// overrides it.
		assertEquals(ResourceBundle.getBundle("com.dormelio.jinx.Strings").getString(key), JinxServerProps.get(global, key));
		global.setProperty(key, "Meetings");
		assertEquals("Meetings", JinxServerProps.get(global, key));
		// A key in neither place yields text from the key: widget for Label.widget, and with a
		// null store Server.version.
		assertEquals("widget", JinxServerProps.get(global, "Label.widget"));
		assertEquals("Server.version", JinxServerProps.get(null, JinxServerProps.SERVER_VERSION));
		// Only a global-scope store is accepted; a group-scope store throws
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class,
				() -> JinxServerProps.get(new PropertyStore(conn, GROUP_SCOPE, (short) 1), key));
	}
}
