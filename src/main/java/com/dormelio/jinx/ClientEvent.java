package com.dormelio.jinx;

import java.util.EventObject;

/**
 * A change on a ClientList: a client added or removed, or a group created, deleted, renamed or
 * joined. Client events carry the client's address and name; group events the group (and for a
 * join the client, the previous group and the joined group id).
 */
public class ClientEvent extends EventObject
{
   private short address = -32767;
   private String name = null;
   private boolean me = false;
   private short groupID = -32767;
   private ClientGroup group = null;
   private ClientGroup prevGroup = null;
   private String oldName = null;


   /** A client event. */
   public ClientEvent(Object src, short addr, String name, boolean me)
   {
      super(src);
      this.address = addr;
      this.name = name;
      this.me = me;
   }


   /** A group event (create, delete, rename); oldName is the name before a rename, else null. */
   public ClientEvent(Object src, ClientGroup grp, String oldName)
   {
      super(src);
      this.group = grp;
      this.name = grp.getName();
      this.groupID = grp.getGroupID();
      this.oldName = oldName;
   }


   /** A join event: who moved from prev (or null) to grp (or null, if no group has the id). */
   public ClientEvent(Object src, ClientInfo who, ClientGroup prev, ClientGroup grp)
   {
      this(src,who.getAddress(),who.getName(),who.isMe());
      this.groupID = who.getGroupID();
      this.group = grp;
      this.prevGroup = prev;
   }


   /** The client's address, or -32767 for a group event. */
   public short getAddress()
   { return address; }

   /** The client's name, or the group's name for a group event. */
   public String getName()
   { return name; }

   public boolean isMe()
   { return me; }

   /** The group's id, or for a join the id joined; -32767 for client events. */
   public short getGroupID()
   { return groupID; }

   public ClientGroup getGroup()
   { return group; }

   public ClientGroup getPreviousGroup()
   { return prevGroup; }

   public String getOldName()
   { return oldName; }


   public String toString()
   {
      String s = "ClientEvent[" + name + "(" + (address != -32767 ? address : groupID) + ")";

      if (me)
         s += " me";
      if (address != -32767 && groupID != -32767)
         s += " joins " + groupID;
      if (oldName != null)
         s += " was " + oldName;

      return s + "]";
   }
}
