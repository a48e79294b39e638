package com.dormelio.jinx;

/**
 * Traffic counters of a transceiver: bytes and packets in and out, writes to the medium and time
 * connected. accumulate() adds only the traffic another object counted since it was last
 * accumulated, so a running total can be refreshed from its sources any number of times.
 */
public class ClientStats
{
    private long                        bytesIn = 0;
    private long                        bytesOut = 0;
    private long                        packetsIn = 0;
    private long                        packetsOut = 0;
    private long                        sends = 0;
    private long                        connectedMillis = 0;
    private long                        connectedAt = -1;

    /** What has already been added to a total by accumulate(). */
    private long[]                      taken = new long[5];

    //--------------------------------------------------------------------------

    /** Starts the connected time, unless it is already running. */
    public synchronized void connect()
    {
        if (connectedAt < 0)
            connectedAt = System.currentTimeMillis();
    }

    /** Stops the connected time, unless it is not running. */
    public synchronized void disconnect()
    {
        if (connectedAt >= 0)
        {
            connectedMillis += System.currentTimeMillis() - connectedAt;
            connectedAt = -1;
        }
    }

    /** Counts one outbound packet of len bytes. */
    public synchronized void write(int len)
    {
        bytesOut += len;
        packetsOut++;
    }

    /** Counts one write to the medium. */
    public synchronized void send()
    {
        sends++;
    }

    /** Counts one inbound packet of len bytes. */
    public synchronized void read(int len)
    {
        bytesIn += len;
        packetsIn++;
    }

    /**
     * Adds to this object the traffic stats counted since it was last accumulated (into any object).
     */
    public void accumulate(ClientStats stats)
    {
        long[]  now;
        long[]  delta = new long[5];

        synchronized (stats)
        {
            now = stats.values();

            for (int i = 0; i < now.length; i++)
            {
                delta[i] = now[i] - stats.taken[i];
                stats.taken[i] = now[i];
            }
        }

        synchronized (this)
        {
            bytesIn += delta[0];
            bytesOut += delta[1];
            packetsIn += delta[2];
            packetsOut += delta[3];
            sends += delta[4];
        }
    }

    private synchronized long[] values()
    {
        return new long[] { bytesIn, bytesOut, packetsIn, packetsOut, sends };
    }

    //--------------------------------------------------------------------------

    public synchronized long getBytesIn()
    {
        return bytesIn;
    }

    public synchronized long getBytesOut()
    {
        return bytesOut;
    }

    public synchronized long getPacketsIn()
    {
        return packetsIn;
    }

    public synchronized long getPacketsOut()
    {
        return packetsOut;
    }

    /** Time connected in ms, including the current connection. */
    public synchronized long getConnectedMillis()
    {
        return connectedMillis + ((connectedAt < 0) ? 0 : System.currentTimeMillis() - connectedAt);
    }

    @Override
    public synchronized String toString()
    {
        return "in=" + bytesIn + "B/" + packetsIn + "p, out=" + bytesOut + "B/" + packetsOut +
            "p, sends=" + sends + ", connected=" + getConnectedMillis() + "ms";
    }
}
