/*
 * Runs a ConferenceServer on a loopback port with three clients joined through ExampleMain, and
 * checks that every client list converges on the same members and groups. Updates arrive
 * asynchronously, so each check polls with await. A listener on Ann's list records the order of
 * events, from Bob's arrival through group creation, rename and deletion, up to Ann's hangup. The
 * finally block stops the server and hangs up every client that joined, even after a failure.
 */
package com.dormelio.jinx;

import static org.junit.jupiter.api.Assertions.*;

import com.dormelio.jinx.server.ConferenceServer;
import com.dormelio.jinx.server.ExampleMain;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

/** Two attached clients and a latecomer on the stand-in server over loopback. */
class MembershipTest {
	/**
	 * Polls every 5 ms for up to 5 seconds, and fails with "timed out" if the condition is still
	 * false after the deadline.
	 */
	static void await(BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!cond.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(5);
		}
	}

	/** Records every event a client list fires, as short text. */
	static class Recorder implements ClientListener {
		/**
		 * Copy-on-write lets events be added by a thread other than the test's while the test
		 * reads the list.
		 */
		final List<String> seen = new CopyOnWriteArrayList<>();
		public void onAddClient(ClientEvent e) { seen.add("add " + e.getName()); }
		public void onRemoveClient(ClientEvent e) { seen.add("remove " + e.getName()); }
		public void onCreateGroup(ClientEvent e) { seen.add("create " + e.getName()); }
		public void onDeleteGroup(ClientEvent e) { seen.add("delete " + e.getName()); }
		public void onRenameGroup(ClientEvent e) { seen.add("rename " + e.getOldName() + ">" + e.getName()); }
		public void onJoinGroup(ClientEvent e) { seen.add("join " + e.getName() + ">" + e.getGroupID()); }
	}

	/**
	 * Returns null for an unknown member, or when the member's group id names no group in this
	 * list.
	 */
	static String group(ClientList list, String name) {
		ClientInfo ci = list.get(name);
		ClientGroup g = ci == null ? null : list.getClientGroup(ci.getGroupID());
		return g == null ? null : g.getName();
	}

	@Test
	void membersAndGroupsReachEveryClientList() throws Exception {
		ConferenceServer server = new ConferenceServer();
		server.start();
		AttachableClient ann = null, bob = null, cid = null;
		try {
			ann = ExampleMain.join(server.getPort(), "Ann");
			ClientList a = ann.getClientList();
			// A size of 2 means Ann plus the server's own entry, which is listed but not visible.
			await(() -> a.size() == 2);
			Recorder rec = new Recorder();
			// The listener is added only after Ann's list has settled, so the record begins with
			// Bob's arrival.
			a.addClientListener(rec);
			bob = ExampleMain.join(server.getPort(), "Bob");
			ClientList b = bob.getClientList();
			await(() -> a.size() == 3 && b.size() == 3);

			// Each list: both visible members, the server invisible, its own entry marked.
			assertEquals(2, a.getVisibleSize());
			assertEquals(Connection.Type.ONLINE_CLIENT, ann.getConnectionType());
			assertEquals(ann.getAddress(), a.getMyAddress());
			assertEquals("Ann", a.getMyDisplayName());
			assertEquals(bob.getAddress(), a.getVisible("Bob").getAddress());
			assertFalse(a.get((short) 0).isVisible());
			assertEquals(ann.getAddress(), b.get("Ann").getAddress());
			assertFalse(b.get("Ann").isMe());

			short room = server.createGroup("Room", false);
			server.joinGroup(room, ann.getAddress(), bob.getAddress());
			await(() -> "Room".equals(group(a, "Bob")) && "Room".equals(group(b, "Ann")));
			assertEquals(room, b.getMyGroupID());

			// A latecomer is given the groups and members already there.
			cid = ExampleMain.join(server.getPort(), "Cid");
			ClientList c = cid.getClientList();
			await(() -> c.size() == 4 && a.size() == 4);
			assertEquals("Room", group(c, "Ann"));
			assertEquals("Room", group(c, "Bob"));
			// Cid joined after the group was formed and was never added to it, so its own group id
			// is 0.
			assertEquals(0, c.getMyGroupID());

			server.renameGroup(room, "Hall");
			await(() -> "Hall".equals(group(c, "Bob")));
			server.deleteGroup(room);
			// Deleting the group first moves its members back to group 0, as the recorded join
			// events before "delete Hall" show.
			await(() -> a.getGroupCount() == 0 && b.getGroupCount() == 0 && c.getGroupCount() == 0);
			assertEquals(0, b.getMyGroupID());

			// Ann leaves: her own list is cleared at once, the others see her go.
			short annAddr = ann.getAddress();
			ann.hangup();
			// The hangup clears Ann's own list synchronously, so no await is needed here, and her
			// address becomes -32767.
			assertEquals(0, a.size());
			assertNull(a.getMyClient());
			assertEquals(-32767, ann.getAddress());
			await(() -> b.get(annAddr) == null && c.get(annAddr) == null
					&& server.getClientList().get(annAddr) == null);

			// On hangup, Ann's list reports the removal of every entry, including the server's,
			// named " server" with a leading space.
			assertEquals(List.of("add Bob", "create Room", "join Ann>" + room, "join Bob>" + room,
					"add Cid", "rename Room>Hall", "join Ann>0", "join Bob>0", "delete Hall",
					"remove  server", "remove Ann", "remove Bob", "remove Cid"), rec.seen);

			// The server going away clears the remaining lists.
			server.stop();
			await(() -> b.size() == 0 && c.size() == 0);
		} finally {
			// Stopping again in finally shuts the server down even when a failure happened before
			// the first stop.
			server.stop();
			for (AttachableClient x : new AttachableClient[] { ann, bob, cid })
				if (x != null)
					x.hangup();
		}
	}
}
