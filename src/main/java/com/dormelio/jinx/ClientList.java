package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.ShortList;
import com.dormelio.util.StringComparator;
import com.dormelio.util.log.LogSupport;

import java.beans.PropertyChangeListener;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Maintains the client list.
 */

public class ClientList extends PropertyStore implements Iterable<ClientInfo>
{

    /** Default property owner address. */
    public static final short DEFAULT_OWNER = -1;

    /** The comparator for clients. */
    private Comparator<String> comparator = new StringComparator(false, 1);

    /** The connection we're in.*/
    private Connection connection = null;

    /** The client list. */
    private TreeMap<String,ClientInfo> byName = new TreeMap<String,ClientInfo>(comparator);

    /** Clients by address. */
    private HashMap<Short,ClientInfo> byAddr = new HashMap<Short,ClientInfo>();

    /** Clients by visible name. */
    private TreeMap<String,ClientInfo> visible = new TreeMap<String,ClientInfo>(comparator);

    /** Display name map. */
    private HashMap<String,String> display = new HashMap<String,String>();

    /** Reverse display name map. */
    private HashMap<String,String> revDisp = new HashMap<String,String>();

    /** This client. */
    private ClientInfo me = null;

    /** Defaults for client property retrieval. */
    private DefaultPropertyStore defaultClientProps;

    /** Defaults for new group property retrieval. */
    private DefaultPropertyStore defaultGroupProps;

    /** Map from property name to property scope. */
    private HashMap<String,Byte> scopeMap = new HashMap<String,Byte>();

    /** The groups by ID. */
    private HashMap<Short,ClientGroup> groups = new HashMap<Short,ClientGroup>();

    /** Lock for use when changing the group list. */
    private Object groupLock = new Object();

    /** List of registered listeners. */
    private ArrayList<ClientListener> listeners = new ArrayList<ClientListener>();

    /** Lock for use when changing the listeners list. */
    private Object listenerLock = new Object();


    /**
     * Constructs a ClientList when not attached to a connection.
     */
    public ClientList()
    {
        // With no real connection, a placeholder whose handlers do nothing is handed to the base
        // store. That gives this list and its two default stores a connection to hold.
        super(new Connection() {
                    public void  onMessage(MessageEvent e) {}
                    public void  activateChannel(com.dormelio.jinx.Channel ch) { }
                    public void  deactivateChannel(com.dormelio.jinx.Channel ch) { }
                    public void  onTransmitStatus(TransmitStatusEvent e) { }
                    public void  connectionStatusChanged(ConnectionEvent e) { }
                });

        // super.getConnection() is called here, not getConnection(). This class overrides that
        // method to return the connection field, which is still null at this point. The base store
        // holds the placeholder connection passed to it above.
        connection = super.getConnection();

        defaultClientProps = new DefaultPropertyStore(connection, CLIENT_SCOPE);
        defaultGroupProps = new DefaultPropertyStore(connection, GROUP_SCOPE);
    }


    /**
     * Constructs a new <code>ClientList</code> for use with a connection.
     * 
     * @param connection
     *            the connection that owns this list
     */
    public ClientList(Connection connection)
    {
        super(connection);

        this.connection = connection;

        defaultClientProps = new DefaultPropertyStore(connection, CLIENT_SCOPE);
        defaultGroupProps = new DefaultPropertyStore(connection, GROUP_SCOPE);
    }


    /**
     * Returns basic list info.
     * 
     * @return basic list info
     */
    public String toString()
    {
        return "ClientList: " + byName;
    }


    /**
     * Adds a listener to this list.
     * 
     * @param lst
     *            the listener to add
     */
    public void addClientListener(ClientListener lst)
    {
        Debug.lockEnter(this, "addClientListener", "listenerLock", listenerLock);

        synchronized (listenerLock) {
            // A copy is changed and swapped in, so fireAddClient and fireRemoveClient can loop
            // over the current list without the lock. Adding a listener that is already present
            // changes nothing.
            ArrayList<ClientListener> newListeners = new ArrayList<ClientListener>(listeners);

            if (!newListeners.contains(lst)) {
                newListeners.add(lst);
                listeners = newListeners;
            }
        }

        Debug.lockLeave(this, "addClientListener", "listenerLock", listenerLock);
    }


    /**
     * Removes a listener from this list.
     * 
     * @param lst
     *            the listener to remove
     */
    public void removeClientListener(ClientListener lst)
    {
        Debug.lockEnter(this, "removeClientListener", "listenerLock", listenerLock);

        synchronized (listenerLock) {
            // Removing a listener that is not registered changes nothing, and the list is not
            // replaced.
            ArrayList<ClientListener> newListeners = new ArrayList<ClientListener>(listeners);

            if (newListeners.contains(lst)) {
                newListeners.remove(lst);
                listeners = newListeners;
            }
        }

        Debug.lockLeave(this, "removeClientListener", "listenerLock", listenerLock);
    }


    /**
     * Gets the current list of registered client listeners.
     * 
     * @return the list of listeners
     */
    public ClientListener[] getClientListeners()
    {
        ClientListener[] array = null;

        synchronized (listenerLock) {
            // Filled under the lock; the returned array belongs to the caller, and later
            // registrations do not show in it.
            array = new ClientListener[listeners.size()];
            array = listeners.toArray(array);
        }

        return array;
    }


    /**
     * Notify listeners of an added client.
     * 
     * @param who
     *            the client being added
     */
    void fireAddClient(ClientInfo who)
    {
        ClientEvent e = new ClientEvent(this, who.getAddress(), who.getName(), who.isMe());

        if (DebugFlags.CLIENTS.show())
            LogSupport.message(this, "fireAddClient", "Adding " + e);

        // Loops over whatever list was current on entry. A listener added or removed meanwhile
        // swaps in a new list and does not disturb this loop. An exception from one listener is
        // logged, and the rest are still called.
        for (ClientListener lst : listeners)
            try {
                lst.onAddClient(e);
            } catch (Exception ex) {
                LogSupport.message(this, "fireAddClient", "In onAddClient from " + lst);
                LogSupport.exception(this, "fireAddClient", ex, true);
            }
    }


    /**
     * Notify listeners of a removed client.
     * 
     * @param who
     *            the client being removed
     */
    void fireRemoveClient(ClientInfo who)
    {
        ClientEvent e = new ClientEvent(this, who.getAddress(), who.getName(), who.isMe());

        if (DebugFlags.CLIENTS.show())
            LogSupport.message(this, "fireRemoveClient", "Removing " + e);

        // Same rules as fireAddClient: a snapshot of the listeners, and a failing listener does
        // not stop the others.
        for (ClientListener lst : listeners) {
            try {
                lst.onRemoveClient(e);
            } catch (Exception ex) {
                LogSupport.message(this, "fireRemoveClient", "In onRemoveClient from " + lst);
                LogSupport.exception(this, "fireRemoveClient", ex, true);
            }
        }
    }


    /**
     * Returns the connection.
     * 
     * @return the connection
     */
    @Override
    public Connection getConnection()
    {
        return connection;
    }


    /**
     * Returns the client manager.
     * 
     * @return the client manager for this client list
     */
    protected ClientManager getManager()
    {
        // Each call returns a new adapter that forwards the ClientManager callbacks to this list's
        // private methods.
        return new ClientManager()
        {
            public void clientClear()
            {
                clear();
            }

            public void clientAdd(String nm, String disp, short addr, short grp)
            {
                add(nm, disp, addr, grp);
            }

            public void clientReserve(String nm, short addr, short grp)
            {
                // No display name is passed, so reserve() reuses a remembered one or derives a
                // unique one.
                reserve(nm, null, addr, grp);
            }

            public void clientCommit(short addr)
            {
                commit(addr);
            }

            public void clientRemove(short addr)
            {
                remove(addr);
            }

            public void groupCreate(short id, String nm, boolean tmp)
            {
                createGroup(id, nm, tmp);
            }

            public void groupDelete(short id)
            {
                deleteGroup(id);
            }

            public void groupRename(short id, String nm)
            {
                renameGroup(id, nm);
            }

            public void groupJoin(short id, short addr)
            {
                joinGroup(id, addr);
            }

            public void clientSendPropertyDefs(short addr)
            {
                sendPropertyDefs(addr);
            }

            public void clientSendProperties(short addr)
            {
                sendProperties(addr);
            }

            public void setDftClientProp(PropertyChangeSet cset, short id, short from, PropertyValue val)
            {
                defaultClientProps.onSetProperty(cset, id, from, val);
            }

            public void setDftGroupProp(PropertyChangeSet cset, short id, short from, PropertyValue val)
            {
                defaultGroupProps.onSetProperty(cset, id, from, val);
            }
        };
    }


    /**
     * Returns the ClientGroup for the given ID.
     * 
     * @param id
     *            the unique ID for the group
     * @return the ClientGroup or <code>null</code> if the ID does not define a
     *         valid group
     */
    public ClientGroup getClientGroup(short id)
    {
        return groups.get(ShortList.get(id));
    }


    /**
     * Returns the ClientGroup for the given name.
     * 
     * @param name
     *            the name of the group
     * @return the ClientGroup with the given name or <code>null</code> if no
     *         group with that name is found
     */
    public ClientGroup getClientGroup(String name)
    {
        // null is treated as an empty name, so it matches only a group whose name is empty. A
        // group whose name is null is never matched.
        if (name == null)
            name = "";

        for ( Iterator<ClientGroup> i = groups.values().iterator(); i.hasNext(); ) {
            ClientGroup grp = i.next();

            if (name.equals(grp.getName()))
                return grp;
        }

        return null;
    }


    /**
     * Returns all of the known groups.
     * 
     * @return an iterator of the known groups
     */
    public Iterator<ClientGroup> groupIterator()
    {
        return groups.values().iterator();
    }


    /**
     * Returns the total number of groups in the list.
     * 
     * @return the total of groups
     */
    public int getGroupCount()
    {
        return groups.size();
    }


    /**
     * Creates a new group. This method is called by the <code>ClientManager</code>.
     * 
     * @param id
     *            the unique ID for the new group
     * @param name
     *            the name of the new group
     * @param isTransient
     *            <code>true</code> if the group is transient
     * @throws IllegalArgumentException
     *             if the given information defines an invalid group
     */
    private void createGroup(short id, String name, boolean isTransient)
    {
        // The group is built before taking the lock. If a check below throws, it is never stored
        // or announced.
        ClientGroup newGrp = new ClientGroup(connection, id, name, isTransient);

        Debug.lockEnter(this, "createGroup", "groupLock", groupLock);

        try {
            synchronized (groupLock) {
                for ( Iterator<ClientGroup> i = groupIterator(); i.hasNext(); ) {
                    ClientGroup grp = i.next();

                    // A duplicate ID or name throws before the group map is touched. The name
                    // check only runs when at least one group exists.
                    if (id == grp.getGroupID())
                        throw new IllegalArgumentException("Client group id " + id
                                + " already exists.");

                    if (name.equals(grp.getName()))
                        throw new IllegalArgumentException("Client group named '" + name
                                + "' already exists.");
                }

                // Groups are copied and swapped like the client maps, so groupIterator() walks a
                // snapshot.
                HashMap<Short,ClientGroup> newGroups = new HashMap<Short,ClientGroup>(groups);

                newGroups.put(ShortList.get(id), newGrp);
                groups = newGroups;
            }
        } finally {
            Debug.lockLeave(this, "createGroup", "groupLock", groupLock);
        }

        // Both steps run outside the lock. Listeners hear of the group before the group defaults
        // are copied onto it.
        connection.fireCreateGroup(newGrp);
        defaultGroupProps.copy(newGrp);
    }


    /**
     * Deletes an existing group. This method is called by the
     * <code>ClientManager</code>.
     * 
     * @param id
     *            the ID of the group to be deleted
     */
    private void deleteGroup(short id)
    {
        ClientGroup grp = getClientGroup(id);

        if (grp != null) {
            // Members are moved to group 0 one by one, each firing a join event, before the
            // group's properties are reset and its deletion announced.
            for ( ClientInfo ci : grp ) {
                joinGroup((short) 0, ci.getAddress());
            }

            grp.resetProperties();
            connection.fireDeleteGroup(grp);
        }

        // The ID is removed from the map even when no group had it.
        Debug.lockEnter(this, "deleteGroup", "groupLock", groupLock);

        synchronized (groupLock) {
            HashMap<Short,ClientGroup> groupsCopy = new HashMap<Short,ClientGroup>(groups);

            groupsCopy.remove(ShortList.get(id));
            groups = groupsCopy;
        }

        Debug.lockLeave(this, "deleteGroup", "groupLock", groupLock);
    }


    /**
     * Renames a group. This method is called by the <code>ClientManager</code>.
     * 
     * @param id
     *            the ID of the group to be renamed
     * @param nm
     *            the group's new name
     */
    private void renameGroup(short id, String nm)
    {
        String old = null;
        ClientGroup grp = null;

        Debug.lockEnter(this, "renameGroup", "groupLock", groupLock);

        try {
            synchronized (groupLock) {
                grp = groups.get(ShortList.get(id));

                if (grp == null)
                    throw new IllegalArgumentException("Group " + id + " does not exist.");

                old = grp.getName();

                // The group's own current name is skipped, so renaming a group to its present name
                // is allowed. A name held by another group throws and leaves the old name
                // unchanged.
                for ( ClientGroup cg : groups.values() )
                    if (cg != grp && nm.equals(cg.getName()))
                        throw new IllegalArgumentException("Group '" + nm
                                + "' already exists.");

                grp.setName(nm);
            }
        } finally {
            Debug.lockLeave(this, "renameGroup", "groupLock", groupLock);
        }

        // old is the name before the change, read under the lock.
        connection.fireRenameGroup(grp, old);
    }


    /**
     * Moves a client to a group. This method is called by the
     * <code>ClientManager</code>.
     * 
     * @param id
     *            the ID of the group to be joined
     * @param addr
     *            the address of the client that joins the group
     */
    private void joinGroup(short id, short addr)
    {
        ClientInfo ci = get(addr);

        if (ci == null)
            return;

        // An unknown address, or a move to the group the client is already in, returns with no
        // event.
        if (ci.getGroupID() == id)
            return;

        ClientGroup grp;
        ClientGroup prev;

        Debug.lockEnter(this, "joinGroup", "groupLock", groupLock);

        synchronized (groupLock) {
            // Either group may be null if no group has that ID; the join event still fires with
            // it.
            grp = getClientGroup(id);
            prev = getClientGroup(ci.getGroupID());

            ci.setGroupID(id);
        }

        Debug.lockLeave(this, "joinGroup", "groupLock", groupLock);

        connection.fireJoinGroup(ci, prev, grp);
    }


    /**
     * Adds a client entry to the list. This method is called by the
     * <code>ClientManager</code>.
     * 
     * @param name
     *            the client name
     * @param disp
     *            the client's "visible" name, or <code>null</code>
     * @param addr
     *            the client address
     * @param grp
     *            the ID of the client's initial group
     */
    private void add(String name, String disp, short addr, short grp)
    {
        // Reserve followed at once by commit, so a display name given here is used as is rather
        // than derived.
        reserve(name, disp, addr, grp);
        commit(addr);
    }


    /**
     * Reserves a client entry in the list. This method is called by the
     * <code>ClientManager</code>.
     * 
     * @param name
     *            the reserved client's name
     * @param disp
     *            the client's visible name
     * @param addr
     *            the address of the reserved client
     * @param grp
     *            the ID of the client's initial group
     */
    private void reserve(String name, String disp, short addr, short grp)
    {
        // State codes used in this list are 1 reserved, 2 valid and 3 removed. A reserved entry
        // can already be found by get() and is iterated, but no add event fires and no defaults
        // are copied until commit().
        boolean isMe = false;

        if (DebugFlags.CLIENTS.show())
            LogSupport.message(this, "reserve", "Reserving " + name + " on client list");

        if (addr == connection.getAddress())
            isMe = true;

        ClientInfo info = new ClientInfo(connection, name, addr, isMe);

        // The display name is settled before taking the lock. An explicit disp wins. Otherwise the
        // one remembered in display from an earlier reservation of this name is reused. Otherwise
        // the ClientInfo keeps the name it started with.
        info.setGroupID(grp);

        // Determine the display name.
        if (disp != null) {
            // The caller supplied the display name.
            info.setDisplayName(disp);
        } else if (display.containsKey(name)) {
            // Previously declared key, re-use name.
            info.setDisplayName(display.get(name));
        }

        Debug.lockEnter(this, "reserve", null, this);

        synchronized (this) {

            // Remember our own entry.
            if (isMe)
                me = info;

            // Create new client maps.
            TreeMap<String,ClientInfo> byNameCopy = new TreeMap<String,ClientInfo>(byName);
            // The client maps are copied, changed and swapped in whole, never changed in place. An
            // iterator from iterator() or visibleIterator() keeps walking the snapshot it started
            // on while entries are added or removed.
            HashMap<Short,ClientInfo> byAddrCopy = new HashMap<Short,ClientInfo>(byAddr);

            // Reserving a name or address already present replaces that entry in the copy. The
            // older ClientInfo is dropped without a remove event.
            byNameCopy.put(name, info);
            byAddrCopy.put(ShortList.get(addr), info);

            byName = byNameCopy;
            byAddr = byAddrCopy;

            // Update the visible name maps if the client is visible.
            if (info.isVisible()) {
                // Create new visible map.
                TreeMap<String,ClientInfo> visibleCopy = new TreeMap<String,ClientInfo>(visible);

                // Determine visible name for this "visible" client.
                if (disp == null) {
                    // No display name supplied, start from the client's
                    // display name.
                    String base = info.getDisplayName();
                    int index = 1;

                    disp = base;

                    // While display name is taken by another, try adding
                    // numeric suffixes.
                    String check;

                    // revDisp maps each taken display name to the client name holding it. A
                    // candidate is free if no one holds it, or if this same client name held it
                    // before, so a returning client keeps its old display name. index starts at 1
                    // and is raised before use, so the first suffix tried is " #2". With base
                    // "Ann" held by another name, the tries are "Ann", "Ann #2", "Ann #3".
                    while ((check = revDisp.get(disp)) != null && !check.equals(name)) {
                        index++;
                        disp = base + " #" + Integer.toString(index);
                        // The client's own display name follows each candidate, so it ends up
                        // equal to the key stored in visible and revDisp below.
                        info.setDisplayName(disp);
                    }
                }

                // Store visible names.
                display.put(name, disp);
                // Both directions are recorded so later reservations see this display name as held
                // by this client name. remove() leaves these maps as they are, so the holder keeps
                // its claim after leaving.
                revDisp.put(disp, name);

                // Store visible client with unique visible name.
                visibleCopy.put(disp, info);

                visible = visibleCopy;
            }

            // Reserved state.
            info.setState((byte) 1);
        }

        Debug.lockLeave(this, "reserve", null, this);
    }


    /**
     * Commits a reserved client entry, making it completely valid. This method
     * is called on the <code>ClientManager</code>.
     * 
     * @param addr
     *            the address of the reserved client
     */
    private void commit(short addr)
    {
        ClientInfo ci = get(addr);

        if (ci == null)
            return;

        if (DebugFlags.CLIENTS.show())
            LogSupport.message(this, "commit", "Committing " + ci.getName()
                    + " on client list");

        // Only a reserved entry may be committed, so a second commit throws rather than firing a
        // second add event. An unknown address has already been ignored above. After this check,
        // listeners are told of the client before the client defaults are copied onto it.
        if (ci.getState() != 1)
            throw new IllegalStateException("Commit of client " + ci.getName()
                    + " when not in the Reserved state.");

        // Valid state.
        ci.setState((byte) 2);

        // Fire add listeners

        fireAddClient(ci);

        // Preset properties
        defaultClientProps.copy(ci);
    }


    /**
     * Removes all state information about a user. This method is called on the
     * <code>ClientManager</code>.
     * 
     * @param addr
     *            the address of the client being removed
     */
    private void remove(short addr)
    {
        ClientInfo ci = get(addr);

        if (ci == null)
            return;

        // Both names are read before the entry changes; vName is the key the client was stored
        // under in visible.
        String name = ci.getName();
        String vName = ci.getDisplayName();

        if (DebugFlags.CLIENTS.show())
            LogSupport.message(this, "remove", "Removing " + name + " from client list.");

        // Removing our own entry means leaving. The whole list, every group and me are cleared
        // instead of one entry. In the other branch, only a valid (state 2) client is reset and
        // reported; a reserved-only client never got an add event, so it gets no remove event
        // either.
        if (me == ci) {
            // Full cleanup.
            clear();
        } else {
            // Partial cleanup.
            if (ci.getState() == 2) {
                // Reset used properties
                ci.resetProperties();

                // Fire remove listeners
                fireRemoveClient(ci);
            }

            // -32767 marks no group, the same value getMyGroupID() returns when not in a room.
            ci.setGroupID((short) -32767);

            Debug.lockEnter(this, "remove", null, this);

            synchronized (this) {
                // Create copies of name maps.
                TreeMap<String,ClientInfo> byNameCopy = new TreeMap<String,ClientInfo>(byName);
                HashMap<Short,ClientInfo> byAddrCopy = new HashMap<Short,ClientInfo>(byAddr);
                TreeMap<String,ClientInfo> visibleCopy = new TreeMap<String,ClientInfo>(visible);

                // The display name maps are left as they are.
                byNameCopy.remove(name);
                byAddrCopy.remove(ShortList.get(ci.getAddress()));
                // visible holds only visible clients. Removing a missing key does nothing, so no
                // visibility check is needed here.
                visibleCopy.remove(vName);

                byName = byNameCopy;
                byAddr = byAddrCopy;
                visible = visibleCopy;
            }

            Debug.lockLeave(this, "remove", null, this);

            // Removed state.
            ci.setState((byte) 3);
        }
    }


    /**
     * Returns an iterator of the clients.
     * 
     * @return an iterator of all clients
     */
    public Iterator<ClientInfo> iterator()
    {
        // Iterates the current snapshot without locking; entries added or removed afterwards are
        // not seen by this iterator.
        return byName.values().iterator();
    }


    /**
     * Returns an iterator of the visible clients.
     * 
     * @return an iterator of visible clients
     */
    public Iterator<ClientInfo> visibleIterator()
    {
        return visible.values().iterator();
    }


    /**
     * Returns the client with the given local server name, or <code>null<code>
     * if they aren't in the client list.
     * 
     * @param name
     *            the name of the client
     * @return the ClientInfo or <code>null</code>
     */
    public ClientInfo get(String name)
    {
        ClientInfo ci;

        Debug.lockEnter(this, "get", null, this);

        synchronized (this) {
            // The lock guards only the read of the field, since the map itself is swapped, not
            // changed.
            ci = byName.get(name);
        }

        Debug.lockLeave(this, "get", null, this);

        return ci;
    }


    /**
     * Returns the client with the given address, or <code>null<code> if they
     * aren't in the client list.
     * 
     * @param addr
     *            the address of the client
     * @return the ClientInfo or <code>null</code>
     */
    public ClientInfo get(short addr)
    {
        ClientInfo ci;

        Debug.lockEnter(this, "get", null, this);

        synchronized (this) {
            ci = byAddr.get(ShortList.get(addr));
        }

        Debug.lockLeave(this, "get", null, this);

        return ci;
    }


    /**
     * Returns the client which has the given visible name, or <code>null</code>
     * if none of the clients have that name.
     * 
     * @param name
     *            the visible name of the client
     * @return the ClientInfo or <code>null</code>
     */
    public ClientInfo getVisible(String name)
    {
        ClientInfo ci;

        Debug.lockEnter(this, "getVisible", null, this);

        synchronized (this) {
            ci = visible.get(name);
        }

        Debug.lockLeave(this, "getVisible", null, this);

        return ci;
    }


    /**
     * Returns the number of clients.
     * 
     * @return the number of clients
     */
    public int size()
    {
        int count;

        Debug.lockEnter(this, "size", null, this);

        synchronized (this) {
            count = byName.size();
        }

        Debug.lockLeave(this, "size", null, this);

        return count;
    }


    /**
     * Returns the number of visible clients.
     * 
     * @return the number of visible clients
     */
    public int getVisibleSize()
    {
        int count;

        Debug.lockEnter(this, "getVisibleSize", null, this);

        synchronized (this) {
            count = visible.size();
        }

        Debug.lockLeave(this, "getVisibleSize", null, this);

        return count;
    }


    /**
     * Clears the list.
     */
    private void clear()
    {
        // Force all groups to be cleared
        for (Short id : groups.keySet()) {
            // groups is replaced, never changed, so this walks a snapshot and deletes each group
            // once. Its members are moved to group 0 first, and join events fire. An exception
            // from one group is ignored so clearing goes on; the map is emptied below.
            try {
                deleteGroup(id);
            } catch (Exception ex) {
                // Ignore.
            }
        }

        // Force all clients to the removed state
        for ( Iterator<ClientInfo> i = byName.values().iterator(); i.hasNext(); ) {
            ClientInfo ci = i.next();

            // Only valid clients are reset and reported, but every entry, reserved ones included,
            // ends in state 3.
            if (ci.getState() == 2) {
                // Reset used values
                ci.resetProperties();

                // Do remove listeners
                fireRemoveClient(ci);
            }

            ci.setState((byte) 3);
        }

        // Create empty replacement maps
        Debug.lockEnter(this, "clear", null, this);

        // Fresh maps are swapped in rather than the old ones cleared, so iterators over the old
        // ones finish undisturbed. display and revDisp are kept, so display names survive a clear.
        synchronized (this) {
            byName = new TreeMap<String,ClientInfo>(comparator);
            byAddr = new HashMap<Short,ClientInfo>();
            visible = new TreeMap<String,ClientInfo>(comparator);
            groups = new HashMap<Short,ClientGroup>();
            me = null;
        }

        Debug.lockLeave(this, "clear", null, this);
    }


    /**
     * Returns our client entry.
     * 
     * @return our ClientInfo or <code>null</code> if we're not in a room
     */
    public ClientInfo getMyClient()
    {
        return me;
    }


    /**
     * Returns our client name.
     * 
     * @return our client name or <code>null</code> if we aren't in a room
     */
    public String getMyName()
    {
        // me is read once into a local so a concurrent clear() cannot null it between the check
        // and the use.
        ClientInfo ci = me;

        if (ci == null)
            return null;

        return ci.getName();
    }


    /**
     * Returns our visible name.
     * 
     * @return our visible name
     */
    public String getMyDisplayName()
    {
        ClientInfo ci = me;

        if (ci == null)
            return null;

        return ci.getDisplayName();
    }


    /**
     * Returns our local client address.
     * 
     * @return our local address or -32767 if we aren't in a room
     */
    public short getMyAddress()
    {
        ClientInfo ci = me;

        // -32767 is the not-in-a-room value, also used as the no-group ID.
        if (ci == null)
            return -32767;

        return ci.getAddress();
    }


    /**
     * Returns the group we belong to.
     * 
     * @return our group or <code>null</code> if we aren't in a room
     */
    public ClientGroup getMyGroup()
    {
        // With no own entry this looks up -32767, giving null unless a group was created with that
        // ID.
        return groups.get(ShortList.get(getMyGroupID()));
    }


    /**
     * Returns our group's ID.
     * 
     * @return our group's ID or -32767 if we aren't in a room
     */
    public short getMyGroupID()
    {
        ClientInfo ci = me;

        if (ci == null)
            return -32767;

        return ci.getGroupID();
    }


    /**
     * Returns <code>true</code> if we are running on the server.
     * 
     * @return <code>true</code> if we are running on the server
     */
    public boolean isServer()
    {
        ClientInfo ci = me;

        if (ci == null)
            return false;

        return ci.isServer();
    }


    // ---------------- Defaults ----------------

    /**
     * Returns the default for the given client-scoped property. New clients
     * are initialized from these defaults.
     * 
     * @param prop
     *            the name of the application-defined property
     * @return the default for the given client-scoped property
     * @throws IllegalArgumentException
     *             if the property is not defined as a client scoped property
     */
    public Object getClientPropertyDefault(String prop)
    {
        // getPropertyScope throws for an undeclared name, so that case reports an unknown property
        // rather than the message below.
        if (getPropertyScope(prop) != CLIENT_SCOPE)
            throw new IllegalArgumentException("No shared per-client property '" + prop
                    + "'");

        return defaultClientProps.getProperty(prop);
    }


    /**
     * Sets the default for the given client-scoped property.
     * 
     * @param prop
     *            the name of the application-defined property
     * @param value
     *            the new value for the property
     * @throws IllegalArgumentException
     *             if the property is not defined as a client scoped property
     */
    public void setClientPropertyDefault(String prop, PropertyValue value)
    {
        if (getPropertyScope(prop) != CLIENT_SCOPE)
            throw new IllegalArgumentException("No shared per-client property '" + prop
                    + "'");

        defaultClientProps.setProperty(prop, value);
    }


    /**
     * Sets the default for the given client-scoped property.
     * 
     * @param prop
     *            the name of the application-defined property
     * @param value
     *            the new value for the property
     * @throws IllegalArgumentException
     *             if the property is not defined as a client scoped property
     */
    public void setClientPropertyDefault(PropertyChangeSet changeSet, String prop,
            PropertyValue value)
    {
        if (getPropertyScope(prop) != CLIENT_SCOPE)
            throw new IllegalArgumentException("No shared per-client property '" + prop
                    + "'");

        defaultClientProps.setProperty(changeSet, prop, value);
    }


    /**
     * Returns the default for the given group-scoped property. New groups are
     * initialized from these defaults.
     * 
     * @param prop
     *            the name of the application-defined property
     * @return the default for the given group-scoped property
     * @throws IllegalArgumentException
     *             if the property is not defined as a group scoped property
     */
    public Object getGroupPropertyDefault(String prop)
    {
        if (getPropertyScope(prop) != GROUP_SCOPE)
            throw new IllegalArgumentException("No shared per-group property '" + prop
                    + "'");

        return defaultGroupProps.getProperty(prop);
    }


    /**
     * Sets the default for the given group-scoped property.
     * 
     * @param prop
     *            the name of the application-defined property
     * @param value
     *            the new value for the property
     * @throws IllegalArgumentException
     *             if the property is not defined as a group scoped property
     */
    public void setGroupPropertyDefault(String prop, PropertyValue value)
    {
        if (getPropertyScope(prop) != GROUP_SCOPE)
            throw new IllegalArgumentException("No shared per-group property '" + prop
                    + "'");

        defaultGroupProps.setProperty(prop, value);
    }


    /**
     * Sets the default for the given group-scoped property.
     * 
     * @param prop
     *            the name of the application-defined property
     * @param value
     *            the new value for the property
     * @throws IllegalArgumentException
     *             if the property is not defined as a group scoped property
     */
    public void setGroupPropertyDefault(PropertyChangeSet changeSet, String prop,
            PropertyValue value)
    {
        if (getPropertyScope(prop) != GROUP_SCOPE)
            throw new IllegalArgumentException("No shared per-group property '" + prop
                    + "'");

        defaultGroupProps.setProperty(changeSet, prop, value);
    }


    /**
     * Returns <code>true</code> if the <i>name</i> has been defined as the
     * name of an application-defined property.
     * 
     * @param name
     *            the name of the property being checked
     * @return <code>true</code> if the property has been defined
     */
    public boolean isPropertyDefined(String name)
    {
        return scopeMap.containsKey(name);
    }


    /**
     * Returns the scope of the application-defined property <i>name</i>.
     * 
     * @param name
     *            the name of the property
     * @return the property scope: 0 (client), 1 (global) or 2 (group)
     */
    public byte getPropertyScope(String name)
    {
        Byte scope = scopeMap.get(name);

        if (scope != null)
            return scope.byteValue();

        throw new IllegalArgumentException("Unknown property '" + name + "'");
    }


    /**
     * Returns <code>true</code> if the property <i>name</i> is a shared
     * property.
     * 
     * @param name
     *            the property to test
     * @return <code>true</code> if the property is shared
     */
    public boolean isPropertyShared(String name)
    {
        // Shared if any of the global store, the client defaults or the group defaults marks the
        // name shared.
        return isShared(name) || defaultClientProps.isShared(name)
                || defaultGroupProps.isShared(name);
    }


    /**
     * Declares that the property <i>name</i> of type <i>scope</i> will be
     * considered to be "shared". The property is defined on every existing
     * entity of that scope.
     * 
     * <p>
     * This method must be used only on the server.
     * </p>
     * 
     * @param name
     *            the name of the property being defined
     * @param scope
     *            0 (client), 1 (global) or 2 (group)
     * @param defaultValue
     *            the default value for the property
     * @return the identifier asigned to the property
     */
    public short declareSharedProperty(String name, byte scope, PropertyValue defaultValue)
    {
        // The checks run in order: server side, not yet in the global store or the client or
        // group defaults, then a shareable default value. If any fails, nothing is declared.
        if (!isServer())
            throw new IllegalStateException(
                    "Shared properties may only be declared on the server.");

        if (contains(name) || defaultClientProps.contains(name) || defaultGroupProps.contains(name))
            throw new IllegalArgumentException("Property " + name + " is already declared.");

        if (!defaultValue.isShareable())
            throw new IllegalArgumentException("Default property value for " + name
                    + " is not of a supported type.");

        short id;

        switch (scope) {
            case GLOBAL_SCOPE:
                id = declareSharedProperty(name, defaultValue);
                break;

            case CLIENT_SCOPE:
                id = defaultClientProps.declareSharedProperty(name, defaultValue);

                // Every existing client gets the property with the ID and default just assigned.
                for ( Iterator<ClientInfo> i = byName.values().iterator(); i.hasNext(); ) {
                    ClientInfo ci = i.next();

                    ci.defineSharedProperty(name, id, defaultValue);
                }

                break;

            case GROUP_SCOPE:
                id = defaultGroupProps.declareSharedProperty(name, defaultValue);

                // Every existing group gets the property; groups created later receive the
                // defaults in createGroup.
                for ( Iterator<ClientGroup> i = groups.values().iterator(); i.hasNext(); ) {
                    ClientGroup cg = i.next();

                    cg.defineSharedProperty(name, id, defaultValue);
                }

                break;

            default:
                // An invalid scope throws before scopeMap records anything.
                throw new IllegalArgumentException("Invalid scope: " + scope);
        }

        // Recorded last, so getPropertyScope knows only properties whose declaration succeeded.
        scopeMap.put(name, Bytes.get(scope));

        return id;
    }


    /**
     * Sets the given property's access controller. All current property stores
     * and template stores will have their controller set. This method will use
     * the appropriate controller method for the property's scope.
     * 
     * <p>
     * This method must be used only on the server.
     * </p>
     * 
     * @param name
     *            the name of the property whose controller is being set
     * @param ctl
     *            the property access controller to install
     */
    public void setPropertyAccessController(String name, PropertyAccessController ctl)
    {
        if (!isServer())
            throw new IllegalStateException(
                    "Shared properties may only have access controllers on the server.");

        if (!isPropertyDefined(name))
            throw new IllegalArgumentException("Property '" + name + "' is not defined.");

        if (!isPropertyShared(name))
            throw new IllegalArgumentException("The '"
                    + name
                    + "' property is not shared and may not have an access controller defined for it.");

        // scopeMap only ever holds 0, 1 or 2, so no other case arises here.
        switch (getPropertyScope(name)) {
            case GLOBAL_SCOPE:
                setAccessController(name, ctl);
                break;

            case CLIENT_SCOPE:
                // The template controller is set on the client defaults, then on each current
                // client.
                defaultClientProps.setTemplateAccessController(name, ctl);

                // byAddr holds the same entries as byName, since both are always updated together.
                for ( Iterator<ClientInfo> i = byAddr.values().iterator(); i.hasNext(); ) {
                    ClientInfo ci = i.next();

                    ci.setAccessController(name, ctl);
                }

                break;

            case GROUP_SCOPE:
                defaultGroupProps.setTemplateAccessController(name, ctl);

                for ( Iterator<ClientGroup> i = groups.values().iterator(); i.hasNext(); ) {
                    ClientGroup cg = i.next();

                    cg.setAccessController(name, ctl);
                }

                break;
        }
    }


    /**
     * Sets the given property's default access controller. This method will
     * fail when <i>name</i> is declared to have global scope.
     * 
     * <p>
     * This method must be used only on the server.
     * </p>
     * 
     * @param name
     *            the name of the property whose default controller is being set
     * @param ctl
     *            the property acess controller to install
     */
    public void setPropertyDefaultAccessController(String name,
            PropertyAccessController ctl)
    {
        if (!isServer())
            throw new IllegalStateException(
                    "Shared properties may only have access controllers on the server.");

        if (!isPropertyDefined(name))
            throw new IllegalArgumentException("Property '" + name + "' is not defined.");

        if (!isPropertyShared(name))
            throw new IllegalArgumentException("The '"
                    + name
                    + "' property is not shared and may not have an access controller defined for it.");

        switch (getPropertyScope(name)) {
            case CLIENT_SCOPE:
                defaultClientProps.setAccessController(name, ctl);
                break;

            case GLOBAL_SCOPE:
                // Global properties have no default store, so there is no default controller to
                // set.
                throw new IllegalArgumentException(
                        "The global property '"
                                + name
                                + "' does not have a default value, so a default access controller cannot be set.");

            case GROUP_SCOPE:
                defaultGroupProps.setAccessController(name, ctl);
                break;
        }
    }


    /**
     * Sends property definitions to the given client.
     * 
     * @param to
     *            the address of the client to send the definitions to
     */
    private void sendPropertyDefs(short to)
    {
        ProtocolBuffer buf = ProtocolBuffer.getInstance();

        int count = 0;

        try {
            DataOutputStream str = buf.addPayload();

            // count sums the definitions encoded from the global, client and group stores. With
            // none, the buffer is closed and disposed instead of sent.
            count += encodePropertyDefs(str);
            count += defaultClientProps.encodePropertyDefs(str);
            count += defaultGroupProps.encodePropertyDefs(str);

            // connection takes the stream and buffer only when something was encoded.
            if (count > 0)
                // Send the definitions to the client.
                connection.sendPropertyDef(str, buf, to);
            else {
                str.close();
                buf.dispose();
            }
        } catch (IOException ex) {
            LogSupport.exception(this, "sendPropertyDefs", ex, true);
        }
    }


    /**
     * Sends shared property values to a client.
     * 
     * @param to
     *            the address of the client to send the updates for
     */
    private void sendProperties(short to)
    {
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        int count = 0;

        try {
            DataOutputStream str = buf.addPayload();

            // Encode property values for every other client.
            for ( ClientInfo ci : this ) {
                // The recipient's own client values are not sent back to it.
                if (ci.getAddress() == to)
                    continue;

                count += ci.encodeProperties(str, defaultClientProps);
            }

            // Encode property values for every group.
            for ( Iterator<ClientGroup> i = groupIterator(); i.hasNext(); ) {
                ClientGroup cg = i.next();

                count += cg.encodeProperties(str, defaultGroupProps);
            }

            // Send property updates.
            if (count > 0)
                connection.sendProperty(str, buf, to);
            else {
                str.close();
                buf.dispose();
            }
        } catch (IOException ex) {
            LogSupport.exception(this, "sendProperties", ex, true);
        }
    }


    /**
     * Defines a shared property in the given scope.
     * 
     * @param name
     *            the name of the property to define
     * @param id
     *            the networking identifier to assign to <i>name</i>
     * @param scope
     *            the scope of <i>name</i>
     * @param value
     *            the default value for <i>name</i>
     */
    void onDefineProperty(String name, short id, byte scope, PropertyValue value)
    {
        switch (scope) {
            case GLOBAL_SCOPE:
                // The ID comes from the sender here, unlike declareSharedProperty, which takes it
                // from the store.
                defineSharedProperty(name, id, value);
                break;

            case CLIENT_SCOPE:
                for ( ClientInfo ci : this ) {
                    ci.defineSharedProperty(name, id, value);
                }

                defaultClientProps.defineSharedProperty(name, id, value);
                break;

            case GROUP_SCOPE:
                for ( Iterator<ClientGroup> i = groupIterator(); i.hasNext(); ) {
                    ClientGroup cg = i.next();

                    cg.defineSharedProperty(name, id, value);
                }

                defaultGroupProps.defineSharedProperty(name, id, value);
                break;

            default:
                // An unknown scope is logged, not thrown, and the name is not recorded in
                // scopeMap.
                LogSupport.error(this, "onDefineProperty", "Invalid property scope "
                        + scope);

                return;
        }

        scopeMap.put(name, Bytes.get(scope));
    }


    // ---------------- Scope-based property listeners ----------------

    /**
     * Adds a standard property change listener for the given property scope.
     * Changes to properties of that scope will be reported to the given
     * listener.
     * 
     * @param scope
     *            0 (client), 1 (global) or 2 (group)
     * @param lst
     *            the listener to add
     */
    public void addPropertyChangeListener(byte scope, PropertyChangeListener lst)
    {
        switch (scope) {
            case CLIENT_SCOPE:
                addClientPropertyChangeListener(lst);
                break;

            case GLOBAL_SCOPE:
                addPropertyChangeListener(lst);
                break;

            case GROUP_SCOPE:
                addGroupPropertyChangeListener(lst);
                break;

            default:
                throw new IllegalArgumentException("Invalid property scope: " + scope);
        }
    }


    /**
     * Adds a property change listener for the given property having the given
     * scope. Changes to that property of that scope will be reported to the
     * listener.
     * 
     * @param scope
     *            0 (client), 1 (global) or 2 (group)
     * @param lst
     *            the listener to add
     */
    public void addPropertyChangeListener(String prop, byte scope, PropertyChangeListener lst)
    {
        switch (scope) {
            case CLIENT_SCOPE:
                addClientPropertyChangeListener(prop, lst);
                break;

            case GLOBAL_SCOPE:
                addPropertyChangeListener(prop, lst);
                break;

            case GROUP_SCOPE:
                addGroupPropertyChangeListener(prop, lst);
                break;

            default:
                throw new IllegalArgumentException("Invalid property scope: " + scope);
        }
    }


    /**
     * Removes a standard property change listener for the given property scope.
     * The listener will no longer be used to report changes to properties of
     * that scope.
     * 
     * @param scope
     *            0 (client), 1 (global) or 2 (group)
     * @param lst
     *            the listener to remove
     */
    public void removePropertyChangeListener(byte scope, PropertyChangeListener lst)
    {
        switch (scope) {
            case CLIENT_SCOPE:
                removeClientPropertyChangeListener(lst);
                break;

            case GLOBAL_SCOPE:
                removePropertyChangeListener(lst);
                break;

            case GROUP_SCOPE:
                removeGroupPropertyChangeListener(lst);
                break;

            default:
                throw new IllegalArgumentException("Invalid property scope: " + scope);
        }
    }


    /**
     * Removes a property change listener for the given property having the
     * given scope. The listener will no longer be used to report changes to
     * that property of that scope.
     * 
     * @param scope
     *            0 (client), 1 (global) or 2 (group)
     * @param lst
     *            the listener to remove
     */
    public void removePropertyChangeListener(String prop, byte scope,
            PropertyChangeListener lst)
    {
        switch (scope) {
            case CLIENT_SCOPE:
                removeClientPropertyChangeListener(prop, lst);
                break;

            case GLOBAL_SCOPE:
                removePropertyChangeListener(prop, lst);
                break;

            case GROUP_SCOPE:
                removeGroupPropertyChangeListener(prop, lst);
                break;

            default:
                throw new IllegalArgumentException("Invalid property scope: " + scope);
        }
    }


    /**
     * Adds a property change listener for every client-scoped property.
     * 
     * @param lst
     *            the listener to add
     */
    public void addClientPropertyChangeListener(PropertyChangeListener lst)
    {
        // Registered on the client defaults' template and on every current client.
        defaultClientProps.addTemplatePropertyChangeListener(lst);

        for ( ClientInfo ci : this ) {
            ci.addPropertyChangeListener(lst);
        }
    }


    /**
     * Adds a property change listener for the given client-scoped property.
     * 
     * @param prop
     *            the property to listen to
     * @param lst
     *            the listener to add
     */
    public void addClientPropertyChangeListener(String prop, PropertyChangeListener lst)
    {
        defaultClientProps.addTemplatePropertyChangeListener(prop, lst);

        for ( ClientInfo ci : this ) {
            ci.addPropertyChangeListener(prop, lst);
        }
    }


    /**
     * Removes a property change listener for every client-scoped property.
     * 
     * @param lst
     *            the listener to remove
     */
    public void removeClientPropertyChangeListener(PropertyChangeListener lst)
    {
        defaultClientProps.removeTemplatePropertyChangeListener(lst);

        for ( ClientInfo ci : this ) {
            ci.removePropertyChangeListener(lst);
        }
    }


    /**
     * Removes a property change listener for the given client-scoped property.
     * 
     * @param prop
     *            the property to stop listening to
     * @param lst
     *            the listener to remove
     */
    public void removeClientPropertyChangeListener(String prop,
            PropertyChangeListener lst)
    {
        defaultClientProps.removeTemplatePropertyChangeListener(prop, lst);

        for ( ClientInfo ci : this ) {
            ci.removePropertyChangeListener(prop, lst);
        }
    }


    /**
     * Adds a property change listener for every group-scoped property.
     * 
     * @param lst
     *            the listener to add
     */
    public void addGroupPropertyChangeListener(PropertyChangeListener lst)
    {
        // Registered on the group defaults' template and on every current group.
        defaultGroupProps.addTemplatePropertyChangeListener(lst);

        for ( Iterator<ClientGroup> i = groupIterator(); i.hasNext(); ) {
            ClientGroup cg = i.next();

            cg.addPropertyChangeListener(lst);
        }
    }


    /**
     * Adds a property change listener for the given group-scoped property.
     * 
     * @param prop
     *            the property to listen to
     * @param lst
     *            the listener to add
     */
    public void addGroupPropertyChangeListener(String prop, PropertyChangeListener lst)
    {
        defaultGroupProps.addTemplatePropertyChangeListener(prop, lst);

        for ( Iterator<ClientGroup> i = groupIterator(); i.hasNext(); ) {
            ClientGroup cg = i.next();

            cg.addPropertyChangeListener(prop, lst);
        }
    }


    /**
     * Removes a property change listener for every group-scoped property.
     * 
     * @param lst
     *            the listener to remove
     */
    public void removeGroupPropertyChangeListener(PropertyChangeListener lst)
    {
        defaultGroupProps.removeTemplatePropertyChangeListener(lst);

        for ( Iterator<ClientGroup> i = groupIterator(); i.hasNext(); ) {
            ClientGroup cg = i.next();

            cg.removePropertyChangeListener(lst);
        }
    }


    /**
     * Removes a property change listener for the given group-scoped property.
     * 
     * @param prop
     *            the property to stop listening to
     * @param lst
     *            the listener to remove
     */
    public void removeGroupPropertyChangeListener(String prop,
            PropertyChangeListener lst)
    {
        defaultGroupProps.removeTemplatePropertyChangeListener(prop, lst);

        for ( Iterator<ClientGroup> i = groupIterator(); i.hasNext(); ) {
            ClientGroup cg = i.next();

            cg.removePropertyChangeListener(prop, lst);
        }
    }


    // ---------------- Default Property Listeners ----------------

    /**
     * Adds a standard change listener for changes to the defaults for the level
     * of the given scope.
     * 
     * @param scope
     *            0 (client) or 2 (group)
     * @param lst
     *            the listener to add
     */
    public void addDefaultPropertyChangeListener(byte scope, PropertyChangeListener lst)
    {
        // Global scope has no default store, so only 0 and 2 are accepted.
        switch (scope) {
            case CLIENT_SCOPE:
                defaultClientProps.addPropertyChangeListener(lst);
                break;

            case GROUP_SCOPE:
                defaultGroupProps.addPropertyChangeListener(lst);
                break;

            default:
                throw new IllegalArgumentException("Invalid property scope: " + scope);
        }
    }


    /**
     * Adds a listener for changes to the given property in defaults for the
     * level of the given scope.
     * 
     * @param prop
     *            the name of the property to listen to
     * @param scope
     *            0 (client) or 2 (group)
     * @param lst
     *            the listener to add
     */
    public void addDefaultPropertyChangeListener(String prop, byte scope,
            PropertyChangeListener lst)
    {
        switch (scope) {
            case CLIENT_SCOPE:
                defaultClientProps.addPropertyChangeListener(prop, lst);
                break;

            case GROUP_SCOPE:
                defaultGroupProps.addPropertyChangeListener(prop, lst);
                break;

            default:
                throw new IllegalArgumentException("Invalid property scope: " + scope);
        }
    }


    /**
     * Removes a change listener for changes to the defaults for the level of
     * the given scope. The listener will no longer be notified of such changes.
     * 
     * @param scope
     *            0 (client) or 2 (group)
     * @param lst
     *            the listener to remove
     */
    public void removeDefaultPropertyChangeListener(byte scope,
            PropertyChangeListener lst)
    {
        switch (scope) {
            case CLIENT_SCOPE:
                defaultClientProps.removePropertyChangeListener(lst);
                break;

            case GROUP_SCOPE:
                defaultGroupProps.removePropertyChangeListener(lst);
                break;

            default:
                throw new IllegalArgumentException("Invalid property scope: " + scope);
        }
    }


    /**
     * Removes a change listener for the given property in defaults for the
     * level of the given scope. The listener will no longer be notified of
     * changes to that property.
     * 
     * @param prop
     *            the name of the property to stop listening to
     * @param scope
     *            0 (client) or 2 (group)
     * @param lst
     *            the listener to remove
     */
    public void removeDefaultPropertyChangeListener(String prop, byte scope,
            PropertyChangeListener lst)
    {
        switch (scope) {
            case CLIENT_SCOPE:
                defaultClientProps.removePropertyChangeListener(prop, lst);
                break;

            case GROUP_SCOPE:
                defaultGroupProps.removePropertyChangeListener(prop, lst);
                break;

            default:
                throw new IllegalArgumentException("Invalid property scope: " + scope);
        }
    }


    /**
     * Returns the scope from a property change event's source.
     * 
     * @param src
     *            source of the property change event
     * @return the property scope: 0 (client), 1 (global) or 2 (group)
     * @throws ClassCastException
     *             if <i>src</i> is not a <code>PropertyStore</code>
     */
    public byte getPropertyScope(Object src)
    {
        // A source that is not a PropertyStore throws ClassCastException, as documented.
        return ((PropertyStore) src).getScope();
    }


    /**
     * Return the address of the owner of a property from a property change
     * event's source. If the source is not a client, -32767 is returned.
     * 
     * @param src
     *            source of the property change event
     * @return the client address or -32767 if the source is not a client
     */
    public short getPropertyOwner(Object src)
    {
        // The cast doubles as the type test: any non-client source yields -32767.
        try {
            ClientInfo ci = (ClientInfo) src;

            return ci.getAddress();
        } catch ( ClassCastException ccx ) {
            // Ignore, non-client scoped property.
        }

        return -32767;
    }


    /**
     * Return the group ID of a property from a property change event's source.
     * If the source is not a group, -32767 is returned.
     * 
     * @param src
     *            source of the property change event
     * @return the group id or -32767 if the source is not a group
     */
    public short getPropertyGroup(Object src)
    {
        // The cast doubles as the type test: any non-group source yields -32767.
        try {
            ClientGroup cg = (ClientGroup) src;

            return cg.getGroupID();
        } catch ( ClassCastException ccx ) {
            // Ignore, non-group scoped property.
        }

        return -32767;
    }


    /**
     * Checks for the existance of a default property value in an event source.
     * 
     * @param src
     *            the source of the property change event
     * @return <code>true</code> if the source represents the default for
     *         values for the scope of the property
     */
    public boolean isDefaultPropertyValue(Object src)
    {
        // True for the client and group default stores built in the constructors.
        return src instanceof DefaultPropertyStore;
    }

}
