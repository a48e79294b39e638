// Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
package com.dormelio.util.event;

import java.util.EventObject;

/** Tells that the data of a {@link DataProvider} (the source) has changed. */
public class DataChangeEvent extends EventObject {
    public DataChangeEvent(Object source) {
        super(source);
    }
}
