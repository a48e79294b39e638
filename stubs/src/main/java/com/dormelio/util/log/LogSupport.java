// Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
package com.dormelio.util.log;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logging through java.util.logging. Each record is logged on the logger named after the class of
 * the reporting object (or the class itself when a Class is passed), with that class and the given
 * method as its source (LogSupport's own logger when there is no reporting object). message logs at INFO, error at SEVERE, exception at WARNING.
 */
public final class LogSupport
{
    private LogSupport()
    {
    }

    /** Logs an informational message with no named source. */
    public static void message(String msg)
    {
        log(Level.INFO, null, null, msg, null);
    }

    /** Logs an informational message from method of who. */
    public static void message(Object who, String method, String msg)
    {
        log(Level.INFO, who, method, msg, null);
    }

    /** Logs an error message from method of who. */
    public static void error(Object who, String method, String msg)
    {
        log(Level.SEVERE, who, method, msg, null);
    }

    /** Logs t; with trace set its stack trace is logged too, otherwise only its description. */
    public static void exception(Object who, String method, Throwable t, boolean trace)
    {
        exception(who, method, t, trace, null);
    }

    /** As {@link #exception(Object, String, Throwable, boolean)}, prefixed by a note when not null. */
    public static void exception(Object who, String method, Throwable t, boolean trace, String note)
    {
        String msg = (note == null) ? String.valueOf(t) : note + ": " + t;
        log(Level.WARNING, who, method, msg, trace ? t : null);
    }

    private static void log(Level level, Object who, String method, String msg, Throwable t)
    {
        String cls = (who instanceof Class) ? ((Class<?>) who).getName()
            : (who == null) ? LogSupport.class.getName() : who.getClass().getName();
        Logger logger = Logger.getLogger(cls);
        if (!logger.isLoggable(level))
            return;
        LogRecord rec = new LogRecord(level, msg);
        rec.setSourceClassName(cls);
        rec.setSourceMethodName(method);
        rec.setThrown(t);
        rec.setLoggerName(cls);
        logger.log(rec);
    }
}
