package com.dormelio.jinx;

import java.util.EventObject;

/**
 * A change on a ClientList: a client added or removed, or a group created, deleted, renamed or
 * joined. Client events carry the client's address and name; group events the group's name and
 * id (and for a join the client and the joined group id).
 */
public class ClientEvent extends EventObject
{
   private short address = -32767;
   private String name = null;
   private boolean me = false;
   private short groupID = -32767;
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
      this.name = grp.getName();
      this.groupID = grp.getGroupID();
      this.oldName = oldName;
   }


   /** A join event: who has moved into the group of its group id. */
   public ClientEvent(Object src, ClientInfo who)
   {
      this(src,who.getAddress(),who.getName(),who.isMe());
      this.groupID = who.getGroupID();
   }


   /** The client's name, or the group's name for a group event. */
   public String getName()
   { return name; }

   /** The group's id, or for a join the id joined; -32767 for client events. */
   public short getGroupID()
   { return groupID; }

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
