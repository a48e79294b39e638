package com.dormelio.jinx;

import com.dormelio.util.ObjectPool;
import com.dormelio.util.log.LogSupport;

/**
 * A message: a packet that also names the channel it travels on and the command it carries.
 * Messages are kept in a pool of their own, like packets.
 */
public class MessageEvent
   extends PacketEvent
{
   // Pool for messages.
   private static ObjectPool messagePool = ObjectPool.getInstance(MessageEvent.class);

   private byte channel = 0;
   private byte command = 0;

   // Allocates a message from the pool.
   private static MessageEvent alloc()
   {
      return (MessageEvent)messagePool.alloc();
   }

   /**
    * Returns a new MessageEvent from the object pool. The message takes the content as its
    * own and disposes it in dispose().
    *
    * @param source The source object of the new event.
    * @param src The source address.
    * @param dst The destination address.
    * @param grp The group address.
    * @param pri The priority.
    * @param chnl The channel.
    * @param cmd The command.
    * @param content The payload.
    *
    * @return A newly initialized MessageEvent.
    */
   public static MessageEvent getInstance(final Object source,
                                          final short src, final short dst,
                                          final short grp, final byte pri,
                                          final byte chnl, final byte cmd,
                                          final ProtocolBuffer content)
   {
      final MessageEvent e = alloc();
      e.packetInitInstance(source, src, dst, grp, pri, content);
      e.channel = chnl;
      e.command = cmd;
      return e;
   }

   /**
    * Returns a new MessageEvent from the object pool, with a payload built from the given
    * array.
    *
    * @return A newly initialized MessageEvent.
    */
   public static MessageEvent getInstance(final Object source,
                                          final short src, final short dst,
                                          final short grp, final byte pri,
                                          final byte chnl, final byte cmd,
                                          final byte[] payload)
   {
      final MessageEvent e = alloc();
      e.packetInitInstance(source, src, dst, grp, pri, payload);
      e.channel = chnl;
      e.command = cmd;
      return e;
   }

   /**
    * Gets the channel of this message.
    *
    * @return The channel id.
    */
   public byte getChannel()
   {
      return channel;
   }

   /**
    * Gets the command of this message.
    *
    * @return The command code.
    */
   public byte getCommand()
   {
      return command;
   }

   // Clones this message; the copy gets its own copy of the content.
   public Object clone()
   {
      try {
         final MessageEvent copy = alloc();
         cloneInto(copy);
         copy.channel = channel;
         copy.command = command;
         return copy;
      } catch (final Exception ex) {
         LogSupport.exception(this, "clone", ex, true);
         return null;
      }
   }

   public String toString(final boolean verbose)
   {
      return "MessageEvent, channel: " + channel + ", command: " + command + ", " +
             super.toString(verbose);
   }
}
