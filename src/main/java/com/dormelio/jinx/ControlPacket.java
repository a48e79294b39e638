package com.dormelio.jinx;

import com.dormelio.util.log.LogSupport;

import java.io.DataOutputStream;

/**
 * One control frame of a NetworkTransceiver: an op code (NetworkTransceiver.OP_*) and, for
 * OP_RECEIVE_BANDWIDTH, an int. It is queued as it is and turned into wire bytes by getBuffer.
 */
public class ControlPacket
{
   private final byte op;
   private final int value;
   private final boolean hasValue;

   /**
    * A control frame without payload (ping, echo, hangup).
    *
    * @param op The op code.
    */
   public ControlPacket(final byte op)
   {
      this.op = op;
      this.value = 0;
      this.hasValue = false;
   }

   /**
    * A control frame carrying one int (receive bandwidth).
    *
    * @param op The op code.
    * @param value The value sent as payload.
    */
   public ControlPacket(final byte op, final int value)
   {
      this.op = op;
      this.value = value;
      this.hasValue = true;
   }

   /**
    * Gets the number of bytes this frame takes on the wire.
    *
    * @return The frame header plus payload length.
    */
   public int size()
   {
      return NetworkTransceiver.HEADER_LENGTH + (hasValue ? 4 : 0);
   }

   /**
    * Builds the frame: src, dst, grp (shorts), priority, op (bytes), length (short), payload.
    * The destination and group are the "none" address -32767; the priority is 0. The caller
    * disposes the buffer.
    *
    * @param src The address of the sending transceiver.
    *
    * @return A new buffer holding the whole frame.
    */
   public ProtocolBuffer getBuffer(final short src)
   {
      final ProtocolBuffer buf = ProtocolBuffer.getInstance();
      try {
         if (hasValue) {
            final DataOutputStream p = buf.addPayload();
            p.writeInt(value);
            p.close();
         }
         final DataOutputStream h = buf.addHeader();
         h.writeShort(src);
         h.writeShort(-32767);
         h.writeShort(-32767);
         h.writeByte(0);
         h.writeByte(op);
         h.writeShort(hasValue ? 4 : 0);
         h.close();
      } catch (final Exception ex) {
         LogSupport.exception(this, "getBuffer", ex, true);
      }
      return buf;
   }

   public String toString()
   {
      return "ControlPacket, op: " + op + (hasValue ? ", value: " + value : "");
   }
}
