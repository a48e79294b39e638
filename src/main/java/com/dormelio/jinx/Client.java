package com.dormelio.jinx;

import com.dormelio.util.log.LogSupport;

import java.io.DataInputStream;

/**
 * A conference client: a connection whose messages travel through a Connector. Control messages
 * (channel 0) update the client list, groups, properties and channels; data on an active channel
 * goes to that channel's data listener.
 */
public class Client extends Connection
{
   /** The connector below this client, or null when not connected. */
   protected Connector connector = null;

   private ConferenceName conference = null;


   public void setConferenceName(ConferenceName name)
   { conference = name; }


   public ConferenceName getConferenceName()
   { return conference; }


   @Override
   public short getAddress()
   {
      Connector c = connector;
      return (c == null) ? super.getAddress() : c.getAddress();
   }


   @Override
   protected void sendMessage(MessageEvent msg)
   {
      Connector c = connector;

      if (c == null)
         super.sendMessage(msg);
      else
         c.onMessage(msg);
   }


   /**
    * Takes one message from the connector, which disposes the message and its payload on return.
    */
   @Override
   public void onMessage(MessageEvent msg)
   {
      DataInputStream in = null;

      try
      {
         if (msg.getChannel() == 0)
         {
            in = msg.read();
            onControl(msg.getCommand(), msg.getSourceAddress(), in);
         } else
         {
            Channel ch = getChannel(msg.getChannel());

            if (ch != null && ch.isActive())
               ch.receive(new ChannelDataEvent(ch, msg.getCommand(), msg.getSourceAddress(),
                                               msg.getDestinationAddress(), msg.getContent()));
         }
      } catch (Exception ex)
      {
         LogSupport.exception(this, "onMessage", ex, true);
      } finally
      {
         try
         {
            if (in != null)
               in.close();
         } catch (Exception ex)
         {
            LogSupport.exception(this, "onMessage", ex, true);
         }
      }
   }


   /**
    * Transmit reports come back up once the transport has sent what preceded them; a client
    * keeps no record of them, so they are only logged.
    */
   @Override
   public void onTransmitStatus(TransmitStatusEvent e)
   {
      if (DebugFlags.MESSAGES.show())
         LogSupport.message(this, "onTransmitStatus", "Transmit status " + e);
   }


   /**
    * A disconnection ends the session: channels are deactivated and dropped, and the client list
    * is cleared.
    */
   @Override
   public void connectionStatusChanged(ConnectionEvent e)
   {
      if (DebugFlags.CONNECTION.show())
         LogSupport.message(this, "connectionStatusChanged", "Connection status " + e);

      if (e.getAction() == 3)
      {
         dropChannels();
         resetProperties();
      }
   }


   /**
    * Listens for the channel's id on the connector and tells the channel's listener.
    */
   @Override
   public void activateChannel(Channel ch)
   {
      Connector c = connector;

      try
      {
         if (c != null)
            c.addMessageListener(ch.getID(), this);
         ch.setActive(true);
      } catch (Exception ex)
      {
         LogSupport.exception(this, "activateChannel", ex, true);
      }
   }


   @Override
   public void deactivateChannel(Channel ch)
   {
      Connector c = connector;

      if (c != null)
         c.removeMessageListener(ch.getID(), this);
      ch.setActive(false);
   }


   /**
    * Clears the client list (members and groups leave, each with its events) and resets its
    * global properties.
    */
   protected void resetProperties()
   {
      ClientList list = getClientList();

      list.getManager().clientClear();
      list.resetProperties();
   }
}
