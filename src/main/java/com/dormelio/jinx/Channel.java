package com.dormelio.jinx;

/**
 * A named channel of a connection. Its id is -1 until the server defines it; the control channel
 * has id 0. Channel.onChannelData sends; its ChannelDataListener receives.
 */
public class Channel implements ChannelDataListener
{
   private Connection connection;
   private String name;
   private byte priority;
   private volatile byte id = -1;
   private volatile boolean active = false;
   private JinxProtocol protocol = null;
   private ChannelListener chnListener;
   private ChannelDataListener dataListener;

   protected Channel(Connection con, String nm, byte pri, ChannelListener cl, ChannelDataListener dl)
   {
      connection = con;
      name = nm;
      priority = pri;
      chnListener = cl;
      dataListener = dl;
   }

   public String getName()
   {
      return name;
   }

   public byte getPriority()
   {
      return priority;
   }

   public byte getID()
   {
      return id;
   }

   void setID(byte chnl)
   {
      id = chnl;
   }

   public boolean isActive()
   {
      return active;
   }

   public JinxProtocol getProtocol()
   {
      return protocol;
   }

   public void setProtocol(JinxProtocol proto)
   {
      protocol = proto;
   }

   /**
    * Sends the event's command and payload to its destination on this channel. The payload is
    * handed on with the message and must not be used afterwards.
    */
   public void onChannelData(ChannelDataEvent e)
   {
      if (!active)
         throw new IllegalStateException("Channel " + name + " is not active.");

      connection.send(id, e.getCommand(), priority, e.getDestinationAddress(), e.getContent());
   }

   /**
    * Marks the channel active or inactive and tells its listener of a change.
    */
   void setActive(boolean on)
   {
      if (active == on)
         return;

      active = on;
      if (chnListener == null)
         return;

      if (on)
         chnListener.activateChannel(this);
      else
         chnListener.deactivateChannel(this);
   }

   /**
    * Hands received data to the data listener.
    */
   void receive(ChannelDataEvent e)
   {
      if (dataListener != null)
         dataListener.onChannelData(e);
   }

   public String toString()
   {
      return "Channel[" + name + "=" + id + ", pri=" + priority + (active ? ", active]" : "]");
   }
}
