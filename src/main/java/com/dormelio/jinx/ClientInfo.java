package com.dormelio.jinx;

/**
 * One member of a ClientList: its name, display name, address and group, and its client-scope
 * properties. A name that starts with a space marks a member that is not visible.
 */
public class ClientInfo extends PropertyStore
{
   private String name;
   private String displayName;
   private short address;
   private short groupID = -32767;
   private boolean me;
   /**
    * 0 new, 1 reserved, 2 valid, 3 removed; set by ClientList.
    */
   private volatile byte state = 0;


   public ClientInfo(Connection connection, String name, short addr, boolean isMe)
   {
      super(connection,CLIENT_SCOPE,addr);
      this.name = name;
      this.displayName = name;
      this.address = addr;
      this.me = isMe;
   }


   public String getName()
   { return name; }


   /**
    * The unique name shown for this client; starts as its name.
    */
   public String getDisplayName()
   { return displayName; }


   void setDisplayName(String disp)
   { displayName = disp; }


   public short getAddress()
   { return address; }


   public short getGroupID()
   { return groupID; }


   void setGroupID(short id)
   { groupID = id; }


   /**
    * Returns true if this entry is our own client.
    */
   public boolean isMe()
   { return me; }


   /**
    * Address 0 is the server.
    */
   public boolean isServer()
   { return address == 0; }


   public boolean isVisible()
   { return !name.startsWith(" "); }


   byte getState()
   { return state; }


   void setState(byte st)
   { state = st; }


   public String toString()
   { return "ClientInfo[" + name + "(" + address + ") '" + displayName + "' group " + groupID + "]"; }
}
