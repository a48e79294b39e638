// Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
package com.dormelio.util.event;

/** Delivers one event to one listener of a {@link ListenerRegistry}. */
public interface FiringFunctor<L> {
    /** @param listener the listener to deliver to */
    void fire(L listener);
}
