// Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
package com.dormelio.util;

/**
 * A cache of Short objects covering every short value, so map keys built from shorts are not
 * allocated again and again.
 */
public final class ShortList
{
    private static final Short[] CACHE = new Short[65536];

    private ShortList()
    {
    }

    /** Returns the cached Short for s, creating it on first use. */
    public static Short get(short s)
    {
        int i = s & 0xffff;
        Short v = CACHE[i];
        if (v == null)
            CACHE[i] = v = Short.valueOf(s);
        return v;
    }
}
