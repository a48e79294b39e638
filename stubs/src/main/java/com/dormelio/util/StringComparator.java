// Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
package com.dormelio.util;

import java.util.Comparator;

/**
 * Compares strings, with or without regard to case, in ascending (order 1) or descending
 * (order -1) order.
 */
public class StringComparator implements Comparator<String>
{
    private final boolean caseSensitive;
    private final int order;

    public StringComparator(boolean caseSensitive, int order)
    {
        this.caseSensitive = caseSensitive;
        this.order = order;
    }

    public int compare(String a, String b)
    {
        int c = caseSensitive ? a.compareTo(b) : a.compareToIgnoreCase(b);
        return (order < 0) ? -c : c;
    }
}
