// Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
package com.dormelio.util.event;

import java.util.EventListener;

/** Listens for changes of a {@link DataProvider}'s data. */
public interface DataChangeListener extends EventListener {
    void dataChanged(DataChangeEvent e);
}
