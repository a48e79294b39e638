// Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
package com.dormelio.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A named debugging flag. {@link #get(String)} returns one flag per key. A flag is on while the
 * system property "debug.&lt;key&gt;" is "true" (for example -Ddebug.jinx.locks=true); the
 * property is read on every query, so a flag may be switched at run time.
 */
public final class DebugFlag
{
    /** Prefix of the system property that switches a flag. */
    private static final String PREFIX = "debug.";

    private static final ConcurrentHashMap<String,DebugFlag> FLAGS = new ConcurrentHashMap<String,DebugFlag>();

    private final String key;

    private DebugFlag(String key)
    {
        this.key = key;
    }

    /** Returns the flag for key, creating it on first use. */
    public static DebugFlag get(String key)
    {
        return FLAGS.computeIfAbsent(key, DebugFlag::new);
    }

    /** True while the flag's system property is "true". */
    public boolean isEnabled()
    {
        return Boolean.getBoolean(PREFIX + key);
    }

    /** True when the output this flag guards should be shown, that is while it is enabled. */
    public boolean show()
    {
        return isEnabled();
    }
}
