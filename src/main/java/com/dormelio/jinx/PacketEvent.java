package com.dormelio.jinx;

import com.dormelio.util.ObjectPool;
import com.dormelio.util.PooledObject;
import com.dormelio.util.log.LogSupport;

import java.io.DataInputStream;

/**
 * An event describing a packet of information. Packets contain a
 * ProtocolBuffer which stores the data to be transmitted. A reusable
 * pool of Packet objects is maintained for greatest efficiency.
 *
 */
public class PacketEvent
   extends PooledObject
   implements Cloneable
{
   // Pool for events.
   private static Object packetPoolLock = new Object();
   /**
    * Created on the first alloc() and shared by every event. clone() also draws from it.
    */
   private static volatile ObjectPool packetPool = null;

   // Addresses default to the invalid address.
   private Object source = null;
   /**
    * -32767 marks an unset address, the same value NetworkTransceiver assigns after a hangup.
    */
   private short from = -32767;
   private short to = -32767;
   private short group = -32767;
   private byte priority = 2;
   private ProtocolBuffer buffer = null;

   /**
    * This method will be called by the Factory that manages this
    * object's data storage and retrieval.
    *
    */

   public void poInit()
   {
      super.poInit();
   }

   /**
    * This method will be called by the Factory that manages this
    * object's data storage and retrieval.
    *
    */
   public void poCleanup()
   {
      // Only references are cleared here. The buffer is disposed by dispose(), not by cleanup, and
      // the addresses and priority keep their old values until the next init.
      source = null;
      buffer = null;
   }

   // Allocates an event from the pool.
   private static PacketEvent alloc()
   {
      // The pool is created at most once, with a second check under the lock for threads that race
      // past the first.
      if (packetPool == null) {
         synchronized (packetPoolLock) {
            if (packetPool == null) {
               packetPool = ObjectPool.getInstance(PacketEvent.class);
            }
         }
      }
      return (PacketEvent)packetPool.alloc();
   }

   /**
    * Returns a new PacketEvent from the object pool, with the
    * given source and state.
    *
    * @param source The source object of the new event.
    * @param src The source address of the packet.
    * @param dst The destination address of the packet.
    * @param grp The group this packet is destined for.
    * @param pri This packet's priority flags.
    * @param payload The outbound payload of the packet.
    *
    * @return A newly created PacketEvent.
    */
   public static PacketEvent newInstance(final Object source,
                                         final short src, final short dst,
                                         final short grp, final byte pri,
                                         final byte[] payload)
   {
      final PacketEvent e = alloc();
      e.packetInitInstance(source, src, dst, grp, pri, payload);
      return e;
   }

   /**
    * Called internally to initialized a packet instance.
    *
    * @param source The source object of this packet.
    *
    * @param src The source address of this packet.
    *
    * @param dst The destination address of this packet.
    *
    * @param grp The group address this packet is addressed to.
    *
    * @param pri The priority of this packet.
    *
    * @param payload The payload of this packet.
    */
   protected void packetInitInstance(final Object source,
                                     final short src, final short dst,
                                     final short grp, final byte pri,
                                     final byte[] payload)
   {
      this.source = source;
      from = src;
      to = dst;
      group = grp;
      priority = pri;
      // The buffer is built from the given array.
      buffer = ProtocolBuffer.getInstance(payload);
   }

   /**
    * Returns a new PacketEvent from the object pool, with the
    * given source and state.
    *
    * @param source The source object of the new event.
    * @param src The source address of the packet.
    * @param dst The destination address of the packet.
    * @param grp The group this packet is destined for.
    * @param pri This packet's priority flags.
    * @param payload The outbound payload of the packet.
    * @param off The offset into the byte array of the real payload.
    * @param len The length of the real payload in the byte array.
    *
    * @return A newly created PacketEvent.
    */
   public static PacketEvent newInstance(final Object source,
                                         final short src, final short dst,
                                         final short grp, final byte pri,
                                         final byte[] payload,
                                         final int off, final int len)
   {
      final PacketEvent e = alloc();
      e.packetInitInstance(source, src, dst, grp, pri, payload, off, len);
      return e;
   }

   /**
    * Called internally to initialized a packet instance.
    *
    * @param source The source object of this packet.
    *
    * @param src The source address of this packet.
    *
    * @param dst The destination address of this packet.
    *
    * @param grp The group address this packet is addressed to.
    *
    * @param pri The priority of this packet.
    *
    * @param payload The payload of this packet.
    *
    * @param off The offset into the byte array of the real payload.
    *
    * @param len The length of the real payload in the byte array.
    */
   protected void packetInitInstance(final Object source,
                                     final short src, final short dst,
                                     final short grp, final byte pri,
                                     final byte[] payload,
                                     final int off, final int len)
   {
      this.source = source;
      from = src;
      to = dst;
      group = grp;
      priority = pri;
      // Only len bytes starting at off are taken as the payload.
      buffer = ProtocolBuffer.getInstance(payload, off, len);
   }

   /**
    * Returns a new PacketEvent from the object pool, with the
    * given source and state.
    *
    * @param source The source object of the new event.
    * @param src The source address of the packet.
    * @param dst The destination address of the packet.
    * @param grp The group this packet is destined for.
    * @param pri This packet's priority flags.
    * @param payload The outbound payload of the packet.
    *
    * @return A newly created PacketEvent.
    */
   public static PacketEvent newInstance(final Object source,
                                         final short src, final short dst,
                                         final short grp, final byte pri,
                                         final ProtocolBuffer payload)
   {
      final PacketEvent e = alloc();
      e.packetInitInstance(source, src, dst, grp, pri, payload);
      return e;
   }

   /**
    * Called internally to initialized a packet instance.
    *
    * @param source The source object of this packet.
    *
    * @param src The source address of this packet.
    *
    * @param dst The destination address of this packet.
    *
    * @param grp The group address this packet is addressed to.
    *
    * @param pri The priority of this packet.
    *
    * @param payload The payload of this packet.
    */
   protected void packetInitInstance(final Object source,
                                     final short src, final short dst,
                                     final short grp, final byte pri,
                                     final ProtocolBuffer payload)
   {
      this.source = source;
      from = src;
      to = dst;
      group = grp;
      priority = pri;
      // The event takes the given buffer as its own and disposes it in dispose().
      // NetworkTransceiver clears its reference after handing it over.
      buffer = payload;
   }

   /**
    * Gets the source of this event.
    *
    * @return the source object.
    */
   public Object getSource()
   {
      return source;
   }

   /**
    * Sets the source of this event.
    *
    * @param obj a new source object.
    */
   public void setSource(final Object obj)
   {
      source = obj;
   }

   /**
    * Gets the source address of this packet.
    *
    * @return The source address of this packet.
    */
   public short getSourceAddress()
   {
      return from;
   }

   /**
    * Gets the destination address of this packet.
    *
    * @return The destination address of this packet.
    */
   public short getDestinationAddress()
   {
      return to;
   }

   /**
    * Gets the group address of this packet.
    *
    * @return The group address of this packet.
    */
   public short getGroupID()
   {
      return group;
   }

   /**
    * Gets the priority of this packet.
    *
    * @return A byte of flags containing miscellaneous information
    * related to this packet.
    */
   public byte getPriority()
   {
      return priority;
   }

   /**
    * Gets the ProtocolBuffer that makes up the content of this
    * packet.
    *
    * @return The ProtocolBuffer object that holds the payload of
    * this packet.
    */
   public ProtocolBuffer getContent()
   {
      return buffer;
   }

   /**
    * Removes the content from the event. This call passes ownership
    * of the buffer to the caller. This method returns the packet
    * payload, and marks the payload empty. Only use this if you
    * have good reason to shunt the buffer out in some useful manner.
    *
    * @return The contents of this packet.
    */
   public ProtocolBuffer removeContent()
   {
      final ProtocolBuffer buf = buffer;
      // Clearing the field means a later dispose() leaves the removed buffer alone. The caller
      // must dispose it.
      buffer = null;
      return buf;
   }

   /**
    * Return a DataInputStream suitable for reading the payload of
    * the packet in this event.
    *
    * @return A DataInputStream over the payload.
    */
   public DataInputStream read()
   {
      // Requires content. After removeContent() the buffer is null.
      return buffer.readPayload();
   }

   // Clones this event.
   public Object clone()
   {
      try {
         // Draws from packetPool directly, so the pool must already exist from an earlier alloc().
         final PacketEvent copy = (PacketEvent)packetPool.alloc();
         cloneInto(copy);
         return copy;
      } catch (final Exception ex) {
         LogSupport.exception(this, "clone", ex, true);
         return null;
      }
   }

   // Fill in this event with data...
   protected void cloneInto(final PacketEvent copy)
   {
      copy.source = source;
      copy.from = from;
      copy.to = to;
      copy.group = group;
      copy.priority = priority;
      // The buffer is cloned, not shared, because each event disposes its own buffer.
      copy.buffer = (ProtocolBuffer)buffer.clone();
   }

   // Destroys the previous buffer content if present, returns the
   // object to the pool.
   public void dispose()
   {
      // The buffer is disposed before the event goes back to the pool, so a reused event never
      // holds a stale buffer.
      if (buffer != null) {
         buffer.dispose();
         buffer = null;
      }
      super.dispose();
   }

   public String toString()
   {
      return toString(false);
   }

   public String toString(final boolean verbose)
   {
      String str = "PacketEvent, source: " + source + ", " +
                   "from: " + from + ", " +
                   "to: " + to + ", " +
                   "group: " + group + ", " +
                   "priority: " + priority;
      if (verbose) {
         try {
            // Verbose output reads a 5-byte leading block: id(1), left(2), chnl(1), cmd(1). This
            // matches the offset-5 split in NetworkTransceiver.run(). len is what follows, for
            // example a size of 12 gives len 7.
            final DataInputStream istr = buffer.readPayload();
            final byte msgID = istr.readByte();
            final short left = istr.readShort();
            final byte chnl = istr.readByte();
            final byte cmd = istr.readByte();
            final int len = buffer.getSize() - NetworkConnector.HEADER_LENGTH;
            istr.close();
            str += "[id=" + msgID + ",left=" + left + ",chnl=" + chnl +
             ",cmd=" + cmd + ",len=" + len + "]";
         } catch (final Throwable ex) {
            // A payload shorter than 5 bytes fails here and is shown in the string instead of
            // being thrown.
            str += "[Exception reading header - " + ex + "]";
         }
      }
      return str;
   }
}
