/*
 * Checks the rules ClientList keeps while its ClientManager applies client and group updates, with
 * MembershipTest.Recorder collecting listener events as strings. Each test starts from a new
 * offline Client whose own address is 5, so an entry at 5 stands for the local client. The tests
 * cover numbering of duplicate display names, reserving then committing, clearing everything when
 * the local client is removed, and refusing group ids or names already in use.
 */
package com.dormelio.jinx;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules of ClientList, driven through its ClientManager on an offline client of address 5. */
class ClientListTest {
	ClientList list;
	ClientManager mgr;
	/**
	 * Records listener events in the order they fire.
	 */
	MembershipTest.Recorder rec = new MembershipTest.Recorder();

	@BeforeEach
	void setUp() {
		Client me = new Client();
		me.setAddress((short) 5);
		list = me.getClientList();
		mgr = list.getManager();
		list.addClientListener(rec);
	}

	@Test
	void duplicateDisplayNamesGetANumber() {
		mgr.clientAdd("ann@a", "Ann", (short) 1, (short) 0);
		mgr.clientReserve("Ann", (short) 2, (short) 0);
		// Reserved "Ann" at 2 clashes with Ann at 1, so the commit shows "Ann #2".
		mgr.clientCommit((short) 2);
		assertEquals("Ann #2", list.get((short) 2).getDisplayName());
		assertSame(list.get((short) 2), list.getVisible("Ann #2"));

		// Coming back, the same name keeps its numbered display name.
		mgr.clientRemove((short) 2);
		mgr.clientReserve("Ann", (short) 3, (short) 0);
		// Address 3 shows "Ann #2" while only reserved.
		assertEquals("Ann #2", list.get((short) 3).getDisplayName());
	}

	@Test
	void onlyAReservedEntryIsCommitted() {
		mgr.clientReserve("bob", (short) 2, (short) 0);
		// A reservation is found by address but fires nothing until committed.
		assertNotNull(list.get((short) 2));
		assertEquals(List.of(), rec.seen);
		mgr.clientCommit((short) 2);
		assertEquals(List.of("add bob"), rec.seen);
		// A second commit throws and adds no event.
		assertThrows(IllegalStateException.class, () -> mgr.clientCommit((short) 2));
		assertEquals(List.of("add bob"), rec.seen);
	}

	@Test
	void removingYourselfClearsEverything() {
		mgr.clientAdd("me", null, (short) 5, (short) 0);
		mgr.clientAdd("bob", null, (short) 2, (short) 0);
		mgr.clientAdd("cid", null, (short) 3, (short) 0);
		mgr.groupCreate((short) 1, "Room", false);
		mgr.groupJoin((short) 1, (short) 5);
		assertTrue(list.getMyClient().isMe());

		mgr.clientRemove((short) 3);
		assertNull(list.get((short) 3));
		assertEquals(2, list.size());

		// Removing address 5 empties everything; the recorded order shows leaving the group ("join
		// me>0"), deleting it, then removing the others and the local client last.
		mgr.clientRemove((short) 5);
		assertEquals(0, list.size());
		assertEquals(0, list.getVisibleSize());
		assertEquals(0, list.getGroupCount());
		assertNull(list.getMyClient());
		assertEquals(List.of("add me", "add bob", "add cid", "create Room", "join me>1", "remove cid",
				"join me>0", "delete Room", "remove bob", "remove me"), rec.seen);
	}

	@Test
	void clearingGoesOnWhenDeletingAGroupFails() {
		// fireDeleteGroup throws on every call; the five-second limit fails the test if clearing
		// does not return.
		Client me = new Client() {
			@Override
			protected void fireDeleteGroup(ClientGroup grp) {
				throw new IllegalStateException("refused");
			}
		};
		me.setAddress((short) 5);
		ClientList l = me.getClientList();
		ClientManager m = l.getManager();
		m.clientAdd("me", null, (short) 5, (short) 0);
		m.groupCreate((short) 1, "Room", false);
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> m.clientRemove((short) 5));
		// The group is gone despite the failing listener.
		assertEquals(0, l.getGroupCount());
	}

	@Test
	void groupNameClashesAreRefused() {
		mgr.groupCreate((short) 1, "Room", false);
		// The same name under another id is refused, as is another name under an id in use.
		assertThrows(IllegalArgumentException.class, () -> mgr.groupCreate((short) 2, "Room", true));
		assertThrows(IllegalArgumentException.class, () -> mgr.groupCreate((short) 1, "Hall", true));
		mgr.groupCreate((short) 2, "Hall", true);
		assertThrows(IllegalArgumentException.class, () -> mgr.groupRename((short) 2, "Room"));
		assertEquals("Hall", list.getClientGroup((short) 2).getName());
		// Renaming a group to its own name is allowed and still recorded.
		mgr.groupRename((short) 2, "Hall");
		assertEquals(2, list.getGroupCount());
		assertEquals(List.of("create Room", "create Hall", "rename Hall>Hall"), rec.seen);
	}
}
