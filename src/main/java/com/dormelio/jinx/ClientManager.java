package com.dormelio.jinx;

/**
 * The entry points a Connection (or a server) uses to change a ClientList, obtained from
 * ClientList.getManager(). Each call runs the list's own handling, firing its ClientListener
 * and group events.
 */
public interface ClientManager
{
   /** Removes every client and group; used when we leave the conference. */
   public void clientClear();

   /** Adds a client at once (reserve then commit), with the given display name or null. */
   public void clientAdd(String nm, String disp, short addr, short grp);

   /** Reserves a client entry; it becomes valid and is announced on clientCommit. */
   public void clientReserve(String nm, short addr, short grp);

   /** Commits a reserved entry; a commit of an entry not reserved throws IllegalStateException. */
   public void clientCommit(short addr);

   /** Removes a client; removing our own entry clears the whole list. */
   public void clientRemove(short addr);

   /** Creates a group; a clashing id or name throws IllegalArgumentException. */
   public void groupCreate(short id, String nm, boolean tmp);

   /** Deletes a group, moving its members to group 0 first. */
   public void groupDelete(short id);

   /** Renames a group; a name held by another group throws IllegalArgumentException. */
   public void groupRename(short id, String nm);

   /** Moves the client at addr into group id. */
   public void groupJoin(short id, short addr);

   /** Sends the shared property definitions of every scope to addr (DEFINE_PROPERTIES). */
   public void clientSendPropertyDefs(short addr);

   /** Sends the shared values that differ from the defaults to addr (SET_PROPERTIES). */
   public void clientSendProperties(short addr);

   /** Applies a change to a client-scope default (owner DEFAULT_OWNER). */
   public void setDftClientProp(PropertyChangeSet cset, short id, short from, PropertyValue val);

   /** Applies a change to a group-scope default (owner DEFAULT_OWNER). */
   public void setDftGroupProp(PropertyChangeSet cset, short id, short from, PropertyValue val);
}
