// Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
package com.dormelio.util.event;

/** Told of what a listener threw while a {@link ListenerRegistry} fired an event. */
public interface ThrowableListener {
    /** @param x the exception a listener threw */
    void exceptionThrown(Exception x);

    /** @param x the error a listener threw */
    void errorThrown(Error x);
}
