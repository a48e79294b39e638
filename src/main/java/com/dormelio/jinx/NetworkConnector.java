package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.ShortList;
import com.dormelio.util.log.LogSupport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TooManyListenersException;

/**
 * This connector uses a Transceiver to transmit/receive MessageEvent objects
 * to/from a network. The transceiver converts MessageEvent objects to/from
 * PacketEvent objects for network I/O. This class uses informtation in the
 * PacketEvent to assemble/disassemble segmented messages.
 */
public class NetworkConnector extends Connector
{
    /**
     * Length of the segmentation header in bytes.
     */
    public static final int                     HEADER_LENGTH = 5;

    /**
     * Number of priority levels, 0 to 4.
     */
    private static final int                    PRIORITY_LEVELS = 5;

    /**
     * Maximum payload size before the message must be segmented.
     */
    private int                                 segmentationThreshold = 500;

    /**
     * Transceiver taking responsibility for /our/ outbound messages; and
     * producing inbound messages for us.
     */
    private Transceiver                         transceiver = null;

    /**
     * Map of reassembly data stuctures indexed by address.
     * <P>
     * Reassembly information is stored in an array of 5 elements (1 per
     * priority) so that packet streams of different priorities from a single
     * remote client are never merged together.
     */
    private Map<Short,ReassemblyData[]>         reassembly =
        new HashMap<Short,ReassemblyData[]>();

    /**
     * Handler receiving packet and status events from the transceiver.
     */
    private PacketHandler                       handler =
        new PacketHandler();

    /**
     * Message ID counter for each priority level. Starts at 1, is incremented
     * after the last segment of each message and wraps back to 1 after 127.
     */
    private int[]                               messageID = new int[PRIORITY_LEVELS];

    /**
     * True if the next (first) segmentation header has not yet been built.
     */
    private boolean                             first = true;

    /**
     * Timestamp indicating when this client was last connected.
     * This value is only valid if the client is connected.
     */
    private long                                connectedAt = -1;

    /**
     * Synchronization object to prevent outbound packet collision.
     */
    private Object                              transmitLock = new Object();

    /**
     * Keeps recent inbound packet headers for diagnostics. It is dumped to the log when reassembly
     * fails or when a continuation segment arrives with no start.
     */
    private PacketHistory                       history = new PacketHistory(128);

    //==========================================================================

    /**
     * Creates an instance of this class.
     */
    public NetworkConnector()
    {
        // Every priority starts at message ID 1, never 0. The sign of the ID marks first versus
        // continuation segments, and 0 cannot be negated.
        int i = 0;

        while (i < PRIORITY_LEVELS)
            messageID[i++] = 1;

    }

    //==========================================================================

    //--------------------------------------------------------------------------

    @Override
    public void disconnect()
    {
        if (transceiver != null)
            transceiver.disconnect((byte) 1);
    }

    //==========================================================================

    //--------------------------------------------------------------------------

    public void setTransceiver(Transceiver tx)
    {
        // Detach the handler from the old transceiver first so it never receives events from two
        // transceivers at once.
        if (transceiver != null)
        {
            transceiver.removePacketListener(handler);
            transceiver.removeTransceiverListener(handler);
        }

        transceiver = tx;

        if (transceiver != null)
        {
            try
            {
                transceiver.addPacketListener(handler);
            }
            catch (TooManyListenersException ex)    // serious programn error
            {
                // The new transceiver stays assigned, but this connector is not registered as its
                // transceiver listener and so receives none of its status changes.
                LogSupport.exception(this, "setTransceiver", ex, true);
                return;
            }

            transceiver.addTransceiverListener(handler);
        }
    }

    public Transceiver getTransceiver()
    {
        return transceiver;
    }

    @Override
    public short getAddress()
    {
        // -32767 is the same "no address" value that TransceiverAdapter starts with.
        return (transceiver == null) ? -32767 : transceiver.getAddress();
    }

    @Override
    public short getGroupID()
    {
        return (transceiver == null) ? -32767 : transceiver.getGroup();
    }

    @Override
    public void setGroupID(short id)
    {
        // Requires a transceiver to be set; unlike the getters, there is no null check here.
        transceiver.setGroup(id);
    }

    @Override
    public String getName()
    {
        return (transceiver == null) ? null : transceiver.getName();
    }

    @Override
    public long getConnectedMillis()
    {
        // connectedAt is -1 while disconnected, so this reports 0 rather than a negative age.
        return (connectedAt < 0) ? 0 : System.currentTimeMillis() - connectedAt;
    }

    @Override
    public boolean isEnabled()
    {
        return (transceiver == null) ? false : transceiver.isEnabled();
    }

    @Override
    public int getMaxXmitSpeed()
    {
        return (transceiver == null) ? 0 : transceiver.getMaxXmitSpeed();
    }

    //--------------------------------------------------------------------------

    private void fireOnPacket(PacketEvent packet)
    {
        if (transceiver != null)
        {
            if (DebugFlags.PACKETS.show())
                LogSupport.message(this, "fireOnPacket",
                    "Xmit packet - " + packet.toString(true));

            try
            {
                // Failures are logged and not rethrown, so one failing segment does not stop the
                // remaining segments of a message from being sent.
                transceiver.onPacket(packet);
            }
            catch (Exception ex)
            {
                LogSupport.exception(this, "fireOnPacket", ex, true);
            }
        }
    }

    //==========================================================================

    @Override
    public void onMessage(MessageEvent message)
    {
        ProtocolBuffer  payload = message.getContent();

        if (DebugFlags.MESSAGES.show())
            LogSupport.message("Xmit chnl=" + message.getChannel() +
                    ", to=" + message.getDestinationAddress() +
                    ", size=" + payload.getSize() + ", cmd=" + message.getCommand());

        Debug.lockEnter(this, "onMessage", "transmitLock", transmitLock);

        // The lock covers the whole message so segments of concurrent messages never interleave.
        // It also keeps messageID and first consistent between header writes.
        synchronized (transmitLock)
        {
            // A payload of exactly segmentationThreshold bytes is segmented; only smaller ones go
            // out as a single packet.
            if (payload.getSize() < segmentationThreshold)
            {
                // An unsegmented message is sent as the packet itself, with a header saying zero
                // segments follow.
                addSegmentHeader(payload, 0, message);
                fireOnPacket(message);              // not segmented
            }
            else
                segment(message);                   // needs segmentation
        }

        Debug.lockLeave(this, "onMessage", "transmitLock", transmitLock);
    }

    //--------------------------------------------------------------------------

    @Override
    public void onTransmitStatus(TransmitStatusEvent event)
    {
        Debug.lockEnter(this, "transmitComplete", "transmitLock", transmitLock);

        // Status forwarding shares transmitLock so it is serialized with outbound sends.
        synchronized (transmitLock)
        {
            try
            {
                if (transceiver != null)
                    transceiver.onTransmitStatus(event);
            }
            catch (Exception ex)
            {
                LogSupport.exception(this, "transmitComplete", ex, true);
            }
        }

        Debug.lockLeave(this, "transmitComplete", "transmitLock", transmitLock);
    }

    //==========================================================================

    //--------------------------------------------------------------------------

    private void segment(MessageEvent msg)
    {
        ProtocolBuffer  buf = msg.getContent();
        int             nSegments = buf.getSegmentCount();
        PacketEvent     packet;

        if (DebugFlags.PACKETS.show())
            LogSupport.message(this, "segment", "buf=" + buf);

        // Counting down makes the header's "left" field the number of segments still to follow.
        // For example, 3 segments carry 2, 1 and 0, and only the 0 ends the message.
        for (int i = nSegments - 1; i >= 0; i--)
        {
            packet = PacketEvent.newInstance(this, msg.getSourceAddress(),
                    msg.getDestinationAddress(), msg.getGroupID(), msg.getPriority(),
                    buf.getNextSegment());

            addSegmentHeader(packet.getContent(), i, msg);

            fireOnPacket(packet);
        }

        // Each segment was copied into its own packet, so the original message is released once
        // all of them are sent.
        msg.dispose();
    }

    //--------------------------------------------------------------------------

    private void addSegmentHeader(ProtocolBuffer buf, int left, MessageEvent msg)
    {
        DataOutputStream    out = buf.addHeader();
        byte                pri = msg.getPriority();

        /*
         * The five bytes of segmentation header are:
         *
         *  1 byte  message ID (positive on the first segment of a message,
         *          negated on every following segment)
         *  2 bytes number of segments still to follow
         *  1 byte  channel
         *  1 byte  command
         */

        try
        {
            // Only the first header after a completed message carries the positive ID. Every later
            // one carries its negation until a header with left == 0 resets first.
            if (first)
            {
                out.writeByte(messageID[pri]);      /* positive message ID */
                first = false;
            }
            else
                out.writeByte(-messageID[pri]);     /* negative message ID */

            // The receiver reads this back with readShort, so left must stay at or below 32767 to
            // arrive as a positive count.
            out.writeShort(left);
            out.writeByte(msg.getChannel());
            out.writeByte(msg.getCommand());

            out.close();
        }
        catch (Exception ex)
        {
            LogSupport.exception(this, "addSegmentHeader", ex, true);
        }

        // The ID advances even if writing the header failed, so the next message still gets a
        // fresh ID.
        if (left == 0)
        {
            messageID[pri] += 1;                    // increment for next message

            // Wrapping to 1 keeps the ID within a signed byte (1..127) and its negation within
            // -127..-1.
            if (messageID[pri] > Byte.MAX_VALUE)
                messageID[pri] = 1;

            first = true;
        }
    }

    //==========================================================================

    //--------------------------------------------------------------------------

    protected void txOnPacket(PacketEvent packet)
    {
        // Reassembly state is keyed by sender address, then indexed by priority. Priority must be
        // 0..4, the length of the per-sender array.
        Short                   key = ShortList.get(packet.getSourceAddress());
        ReassemblyData[]        rdSet = this.reassembly.get(key);
        ReassemblyData          rd = null;
        ProtocolBuffer          content = packet.getContent();
        byte                    pri = packet.getPriority();
        // Fields are read in the same order addSegmentHeader writes them.
        DataInputStream         hdr = content.readHeader(HEADER_LENGTH);

        byte                    msgID;
        short                   left;
        byte                    chnl;
        byte                    cmd;

        try
        {
            msgID = hdr.readByte();
            left = hdr.readShort();
            chnl  = hdr.readByte();
            cmd = hdr.readByte();
        }
        catch (Exception ex)
        {
            // A packet whose header cannot be read is dropped.
            LogSupport.exception(this, "onPacket", ex, true);
            return;
        }
        finally
        {
            try
            {
                hdr.close();
            }
            catch (Exception ex)
            {
                LogSupport.exception(this, "onPacket", ex, true);
            }
        }

        // Add to recent message history for diagnostic purposes

        history.add(packet, msgID, left, chnl, cmd);

        // Locate any reassembly data we've stored for this sender's address

        if (rdSet != null)
            rd = rdSet[pri];

        if (rd != null)                     // we were assembling a message
        {
            try
            {
                // merge consumes the segment whether or not it completes the message, hence the
                // return below.
                rd.merge(packet, msgID, left);

                if (rd.isDone() == true)
                {
                    fireOnMessage(rd.getMessage());

                    rd = null;
                    rdSet[pri] = null;
                }

                return;
            }
            catch (JinxProtocolException ex)
            {
                // On a protocol error the partial message is discarded. Execution then falls
                // through, treating this packet as a fresh single or first segment.
                LogSupport.exception(this, "onPacket", ex, false);
                history.dump();

                rd = null;
                rdSet[pri] = null;
            }
        }
        else if (msgID < 0)         // continuation segment without a start
        {
            // The packet is dropped either way; only a transceiver with address 0 logs it.
            if (transceiver.getAddress() == 0)
            {
                LogSupport.error(this, "txOnPacket", "Missing message start packet.");
                history.dump();
            }

            return;
        }

        //  No message assembly is in progress. Both of the following cases
        //  (single packet and first in multiple) continue on from here.

        if (left == 0)                      // not segmented
        {
            // removeContent hands the payload to the new message instead of leaving it with the
            // packet.
            MessageEvent    msg = MessageEvent.getInstance(this,
                packet.getSourceAddress(), packet.getDestinationAddress(),
                packet.getGroupID(), packet.getPriority(), chnl, cmd,
                packet.removeContent());

            fireOnMessage(msg);                             // single packet
        }
        else                                // first in a segmented set
        {
            // The per-priority array is created only when a sender first starts a segmented
            // message.
            if (rdSet == null)
            {
                rdSet = new ReassemblyData[PRIORITY_LEVELS];
                reassembly.put(key, rdSet);
            }

            rd = new ReassemblyData(packet, msgID, left, chnl, cmd);
            rdSet[pri] = rd;
        }
    }

    //--------------------------------------------------------------------------

    protected void txTransmitComplete(TransmitStatusEvent event)
    {
        // A status not yet marked complete is marked and handed back to the transceiver. One
        // already complete is forwarded to this connector's own listeners.
        if (event.isTransmitComplete() == false)
        {
            event.setTransmitComplete();                    // forward it now!
            transceiver.onTransmitStatus(event);
        }
        else
            fireOnTransmitStatus(event);
    }

    //--------------------------------------------------------------------------

    protected void txStatusChanged(TransceiverEvent event)
    {
        Transceiver	tx = event.getTransceiver();

        switch (event.getAction())
        {
        case 2:                                             // connected!
            connectedAt = System.currentTimeMillis();
            break;

        case 3:                                             // disconnected
            // Partial messages from before the disconnect are discarded so they cannot merge with
            // segments received after reconnecting.
            reassembly.clear();
            connectedAt = -1;
            break;

        default:
            break;
        }

        fireConnectionStatusChanged(
                tx.getAddress(), tx.getName(),
                event.getAction(), event.getPreviousState(), event.getReason(), tx);
    }

    //==========================================================================

    /**
     * Local listener class forwarding packet, transmit status and
     * transceiver status events from the transceiver to this connector.
     */
    class PacketHandler implements PacketListener, TransceiverListener
    {
        //----------------------------------------------------------------------

        @Override
        public void onPacket(PacketEvent packet)
        {
            if (DebugFlags.PACKETS.show())
                LogSupport.message(this, "onPacket","Recv packet - " + packet.toString(true));

            txOnPacket(packet);
        }

        //----------------------------------------------------------------------

        @Override
        public void onTransmitStatus(TransmitStatusEvent event)
        {
            txTransmitComplete(event);
        }

        //----------------------------------------------------------------------

        @Override
        public void transceiverStatusChanged(TransceiverEvent event)
        {
            txStatusChanged(event);
        }
    }
}
