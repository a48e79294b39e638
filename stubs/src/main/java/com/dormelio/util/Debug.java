// Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
package com.dormelio.util;

import com.dormelio.util.log.LogSupport;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Debugging helpers. Lock tracing: lockEnter/lockLeave log through LogSupport while the
 * DebugFlag "&lt;package&gt;.locks" is on, where &lt;package&gt; is the last part of the package of
 * the caller's class (for com.dormelio.jinx classes, "jinx.locks").
 */
public final class Debug
{
    private Debug()
    {
    }

    /** Traces that who, in method, is about to take the lock named name. */
    public static void lockEnter(Object who, String method, String name, Object lock)
    {
        if (locks(who).show())
            LogSupport.message(who, method, "entering " + lockName(name, lock) + " on " + Thread.currentThread().getName());
    }

    /** Traces that who, in method, has released the lock named name. */
    public static void lockLeave(Object who, String method, String name, Object lock)
    {
        if (locks(who).show())
            LogSupport.message(who, method, "leaving " + lockName(name, lock) + " on " + Thread.currentThread().getName());
    }

    /** Returns the stack trace of t as printed by printStackTrace. */
    public static String getStackTrace(Throwable t)
    {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    private static DebugFlag locks(Object who)
    {
        String pkg = who.getClass().getPackageName();
        return DebugFlag.get(pkg.substring(pkg.lastIndexOf('.') + 1) + ".locks");
    }

    private static String lockName(String name, Object lock)
    {
        return (name == null ? "" : name + " ") + "(" + lock.getClass().getName() + "@"
            + Integer.toHexString(System.identityHashCode(lock)) + ")";
    }
}
