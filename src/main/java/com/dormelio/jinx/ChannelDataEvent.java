package com.dormelio.jinx;

import java.io.DataInputStream;
import java.util.EventObject;

/**
 * Data on a channel: a protocol command, the sender and destination addresses and a payload. The
 * payload of a received event belongs to the message it came in and is valid only during the
 * listener's onChannelData call.
 */
public class ChannelDataEvent extends EventObject
{
   private byte command;
   private short from;
   private short to;
   private ProtocolBuffer content;

   /**
    * An event to send: the sender is the sending connection's address.
    *
    * @param dest a client address, or -2 for every client
    */
   public ChannelDataEvent(Object src, byte cmd, short dest, ProtocolBuffer data)
   {
      this(src, cmd, (short) -32767, dest, data);
   }

   public ChannelDataEvent(Object src, byte cmd, short from, short dest, ProtocolBuffer data)
   {
      super(src);
      command = cmd;
      this.from = from;
      to = dest;
      content = data;
   }

   public byte getCommand()
   {
      return command;
   }

   public short getSourceAddress()
   {
      return from;
   }

   public short getDestinationAddress()
   {
      return to;
   }

   public ProtocolBuffer getContent()
   {
      return content;
   }

   public DataInputStream read()
   {
      return content.readPayload();
   }
}
