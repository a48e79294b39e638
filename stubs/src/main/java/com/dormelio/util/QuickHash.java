// Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
package com.dormelio.util;

import java.util.zip.Checksum;

/**
 * A quick 16-bit checksum (Fletcher-16: two running sums modulo 255, the second in the high byte).
 * Feeding the bytes in pieces gives the same value as hashing them at once.
 */
public class QuickHash implements Checksum
{
    private int sum1 = 0;
    private int sum2 = 0;

    /** Returns the checksum of all of data. */
    public static long hash(byte[] data)
    {
        QuickHash h = new QuickHash();
        h.update(data, 0, data.length);
        return h.getValue();
    }

    public void update(int b)
    {
        sum1 = (sum1 + (b & 0xff)) % 255;
        sum2 = (sum2 + sum1) % 255;
    }

    public void update(byte[] b, int off, int len)
    {
        for (int i = off; i < off + len; i++)
            update(b[i]);
    }

    public long getValue()
    {
        return (sum2 << 8) | sum1;
    }

    public void reset()
    {
        sum1 = 0;
        sum2 = 0;
    }
}
