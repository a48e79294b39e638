package com.dormelio.jinx;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A group of clients with its group-scope properties. Membership is each ClientInfo's group id,
 * so iterating a group walks the connection's client list for the members it holds now.
 */
public class ClientGroup extends PropertyStore implements Iterable<ClientInfo>
{
   private short id;
   private volatile String name;
   private boolean isTransient;


   public ClientGroup(Connection connection, short id, String name, boolean isTransient)
   {
      super(connection,GROUP_SCOPE,id);
      this.id = id;
      this.name = name;
      this.isTransient = isTransient;
   }


   public short getGroupID()
   { return id; }


   public String getName()
   { return name; }


   void setName(String nm)
   { name = nm; }


   /**
    * A transient group is meant to last only while it has members.
    */
   public boolean isTransient()
   { return isTransient; }


   /**
    * Iterates a snapshot of the members, so members may move while it is walked.
    */
   public Iterator<ClientInfo> iterator()
   {
      ArrayList<ClientInfo> members = new ArrayList<ClientInfo>();

      for (ClientInfo ci : getConnection().getClientList())
         if (ci.getGroupID() == id)
            members.add(ci);

      return members.iterator();
   }


   public String toString()
   { return "ClientGroup[" + name + "(" + id + ")" + (isTransient ? " transient]" : "]"); }
}
