// Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
package com.dormelio.util.event;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A thread-safe list of listeners. Firing reaches every listener in the order added; what a
 * listener throws goes to the registry's ThrowableListener and does not stop the others.
 */
public class ListenerRegistry<L> {
    private final CopyOnWriteArrayList<L> listeners = new CopyOnWriteArrayList<L>();
    private final ThrowableListener thrown;

    /** @param thrown told of exceptions and errors thrown by listeners */
    public ListenerRegistry(ThrowableListener thrown) {
        this.thrown = thrown;
    }

    /** Add a listener once; adding it again has no effect. */
    public void add(L l) {
        listeners.addIfAbsent(l);
    }

    /** Remove a listener. */
    public void remove(L l) {
        listeners.remove(l);
    }

    /** Hand every listener to the functor. */
    public void fire(FiringFunctor<L> f) {
        for (L l : listeners) {
            try {
                f.fire(l);
            } catch (Exception x) {
                thrown.exceptionThrown(x);
            } catch (Error x) {
                thrown.errorThrown(x);
            }
        }
    }
}
