package com.dormelio.jinx;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class implements a transmit clock which limits message transmits to
 * a maximum byte-per-second value by introducing unavailable or "blackout"
 * periods between messages when necessary. This clock is thread safe.
 *
 * @see         com.dormelio.jinx.Connector
 * @see         com.dormelio.jinx.NetworkConnector
 */
public class XmitClock32 extends XmitClock
{
    /**
     * Number of nanoseconds in one second.
     */
    private static final long   NANOS_PER_SECOND = 1000000000L;

    /**
     * Bit mask extracting seconds-value from a 64-bit long.
     */
    private static final long   SECS_VALUE_MASK = 0x3FFFFFFFFFFFFFFL;

    /**
     * Bit mask extracting seconds-tag from a 64-bit long.
     */
    private static final long   SECS_TAG_MASK =  0xFC00000000000000L;

    /**
     * Bit mask extracting nanoseconds-value from a 32-bit int.
     */
    private static final int    NANO_VALUE_MASK = 0x3FFFFFF;

    /**
     * Bit mask extracting nanoseconds-tag from a 32-bit int.
     */
    private static final int    NANO_TAG_MASK = 0xFC000000;

    /**
     * Tag increment value.
     */
    private static final int    TAG_INC = 0x4000000;

    /**
     * Maximum nanoseconds value (62500000) expressed as a constant.
     */
    private static final int    MAX_NANO = 62500000;

    /**
     * Current availability time. This value is managed only by the push method.
     */
    private volatile long       secs = 0;

    /**
     * Current availability time. This value is managed only by the push method.
     */
    private AtomicInteger       nano = new AtomicInteger(0);

    //==========================================================================

    /**
     * Creates an instance of this class with the specified bandwidth limit.
     *
     * @param       bandwidth maximum bytes-per-second this clock will accomodate.
     */
    protected XmitClock32(long bandwidth)
    {
        super(bandwidth);
    }

    //==========================================================================

    //--------------------------------------------------------------------------

    @Override
    public long getAvailability()
    {
        // The time is split over two words. secs holds whole seconds, and nano holds the fraction
        // in 16 ns units (62500000 per second); each carries a 6-bit tag in its top bits. The loop
        // re-reads until both tags match, meaning a writer's secs update has caught up with its
        // nano update.
        long    secsSnap = secs;
        int     nanoSnap = nano.get();
        int     prev = -1;

        for (int tag = nanoSnap & NANO_TAG_MASK; (secsSnap & SECS_TAG_MASK) >> 32 != tag;)
        {
            if (prev == tag)            // same tag seen twice; yield
            {
                Thread.yield();
                prev = -1;
            }
            else
                prev = tag;

            secsSnap = secs;
            nanoSnap = nano.get();
            tag = nanoSnap & NANO_TAG_MASK;
        }

        secsSnap &= SECS_VALUE_MASK;
        nanoSnap &= NANO_VALUE_MASK;

        // There are 62500 units per millisecond. For example, secs 5 and nano 31250000 give 5000 +
        // 500 = 5500 ms.
        return secsSnap * 1000 + nanoSnap / (MAX_NANO / 1000);
    }

    //==========================================================================

    //--------------------------------------------------------------------------

    @Override
    public long schedule(long now, int nBytes)
    {
        // speed is in bytes per second; for example, 1500 bytes at 125000 bytes/s is 12000000 ns.
        // push takes an int, so a longer booking is pushed a second at a time.
        long    nanos = nBytes * NANOS_PER_SECOND / speed;
        long    end;

        do
        {
            int     piece = (int) Math.min(nanos, NANOS_PER_SECOND);

            end = push(now, piece);
            nanos -= piece;
        }
        while (nanos > 0);

        return end;
    }

    //--------------------------------------------------------------------------

    /**
     * Schedules the specified amount of transmit time, effectively adding
     * the requested time to the cumulative total.
     *
     * @param       now current time in milliseconds.
     * @param       duration amount of transmit time to schedule in nanoseconds.
     *
     * @return      the time when the schedule request may begin.
     */
    public long push(long now, int duration)
    {
        //  The following code uses a 2-word CAS approach to allow chewing
        //  up (scheduling) bandwidth from multiple threads.

        int     delta = duration + 8 >> 4;

        // delta above is duration rounded to 16 ns units, because >> binds looser than +; 12000000
        // ns becomes 750000. now is converted here into the same seconds-plus-units form.
        long    nowSecs = now / 1000;
        int     nowNanos = (int) ((now % 1000) * (MAX_NANO / 1000));

        // A zero duration still takes one unit, so every request advances the clock.
        if (delta == 0)
            delta = 1;

        while (true)
        {
            long    secsSnap = secs;
            int     nanoSnap = nano.get();

            long    secsVal = secsSnap & SECS_VALUE_MASK;
            int     nanoVal = nanoSnap & NANO_VALUE_MASK;
            boolean tagged = false;
            int     tag = nanoSnap & NANO_TAG_MASK;
            int     ntag = tag;

            long    base_s;
            int     base_n;
            int     prev = -1;

            // Start from whichever is later: now or the current availability.
            if (nowSecs > secsVal)
            {
                base_s = nowSecs;
                base_n = nowNanos;
            }
            else if (nowSecs < secsVal)
            {
                base_s = secsVal;
                base_n = nanoVal;
            }
            else if (nowNanos > nanoVal)
            {
                base_s = nowSecs;
                base_n = nowNanos;
            }
            else
            {
                base_s = secsVal;
                base_n = nanoVal;
            }

            base_n += delta;

            // Carry whole seconds. Any change of seconds bumps the tag so readers can
            // detect the two-word update in progress.
            if (base_n > MAX_NANO)
            {
                ntag = tag + TAG_INC;
                tagged = true;

                base_s += base_n / MAX_NANO;
                base_n = base_n % MAX_NANO;
            }
            else if (base_s != secsVal)
            {
                ntag = tag + TAG_INC;
                tagged = true;
            }

            long    base_ms = base_s * 1000 + base_n / (MAX_NANO / 1000);

            base_n |= ntag;                             // copy tag to nanos
            base_s |= (long) ntag << 32;                // shift tag and copy to secs

            if ((secsSnap & SECS_TAG_MASK) >> 32 != tag)   // tags changing -- conflict
            {
                if (prev == tag)                        // same tag seen twice; yield
                {
                    Thread.yield();
                    prev = -1;
                }
                else
                    prev = tag;
            }
            else
            {
                boolean trying = true;

                while (trying == true)
                {
                    // nano is published first by CAS. secs, if it changed, is written afterwards,
                    // and only then do the tags match again.
                    if (nano.compareAndSet(nanoSnap, base_n) == true)
                    {
                        if (tagged == true)
                            secs = base_s;

                        return base_ms;
                    }

                    tagged = false;                             // reset sec update flag
                    nanoSnap = nano.get();

                    // If another thread won with the same tag and the sum still fits within the
                    // second, add delta on top of its value instead of restarting. secs is not
                    // rewritten on this path.
                    if ((nanoSnap & NANO_TAG_MASK) == (base_n & NANO_TAG_MASK))
                    {
                        if ((nanoSnap & NANO_VALUE_MASK) + delta < MAX_NANO)    // ok to split the difference
                        {
                            base_n = nanoSnap + delta;
                            base_ms = (base_s & SECS_VALUE_MASK) * 1000 +
                                (base_n & NANO_VALUE_MASK) / (MAX_NANO / 1000);

                            continue;
                        }
                    }

                    // Otherwise the outer loop recomputes everything from fresh snapshots.
                    trying = false;
                }
            }
        }
    }
}
