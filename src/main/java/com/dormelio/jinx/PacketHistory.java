/*
 * Records inbound packet headers in a fixed-size ring made of parallel arrays, one per header
 * field. add writes into the slot at next and moves next on modulo the capacity, while count stops
 * at the capacity. toString starts from the oldest slot, and dump logs that text. Both add and
 * toString lock the instance, so a dump never sees a half-written entry.
 */
package com.dormelio.jinx;

import com.dormelio.util.StringUtils;
import com.dormelio.util.log.LogSupport;

/**
 * A ring of the most recent inbound packet headers, dumped to the log for diagnosis.
 */
public class PacketHistory
{
    /**
     * Slot i of every array together forms one entry.
     */
    private long[]                      time;
    private short[]                     src;
    private short[]                     dst;
    private byte[]                      pri;
    private int[]                       len;
    private byte[]                      id;
    private short[]                     left;
    private byte[]                      chnl;
    private byte[]                      cmd;

    /** Next slot to fill. */
    private int                         next = 0;

    /** Number of slots filled, up to the capacity. */
    private int                         count = 0;

    /**
     * The size must be at least 1, because add takes next modulo the array length.
     */
    public PacketHistory(int size)
    {
        time = new long[size];
        src = new short[size];
        dst = new short[size];
        pri = new byte[size];
        len = new int[size];
        id = new byte[size];
        left = new short[size];
        chnl = new byte[size];
        cmd = new byte[size];
    }

    /**
     * Records a packet and its segment header, replacing the oldest entry when full.
     */
    public synchronized void add(PacketEvent packet, byte msgID, short nLeft, byte channel, byte command)
    {
        ProtocolBuffer  buf = packet.getContent();

        time[next] = System.currentTimeMillis();
        src[next] = packet.getSourceAddress();
        dst[next] = packet.getDestinationAddress();
        pri[next] = packet.getPriority();
        // A packet without content is recorded with length 0.
        len[next] = (buf == null) ? 0 : buf.getSize();
        id[next] = msgID;
        left[next] = nLeft;
        chnl[next] = channel;
        cmd[next] = command;

        // With capacity 4, five adds leave next at 1 and count at 4, so the fifth add has
        // overwritten slot 0.
        next = (next + 1) % time.length;
        count = Math.min(count + 1, time.length);
    }

    /**
     * Logs the recorded entries, oldest first.
     */
    public void dump()
    {
        LogSupport.message(this, "dump", toString());
    }

    @Override
    public synchronized String toString()
    {
        StringBuilder   sb = new StringBuilder("Packet history (" + count + "):");

        // The oldest slot is next minus count, wrapped: next 1 and count 4 give slot 1, while next
        // 2 and count 2 give slot 0.
        for (int n = 0, i = (next - count + time.length) % time.length; n < count;
             n++, i = (i + 1) % time.length)
            sb.append("\n  ").append(StringUtils.formatTimeStamp(time[i]))
              .append(" src=").append(src[i]).append(" dst=").append(dst[i])
              .append(" pri=").append(pri[i]).append(" id=").append(id[i])
              .append(" left=").append(left[i]).append(" chnl=").append(chnl[i])
              .append(" cmd=").append(cmd[i]).append(" len=").append(len[i]);

        return sb.toString();
    }
}
