// Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
package com.dormelio.util.event;

/** Gives data of a declared type and tells listeners when it changes. */
public interface DataProvider {
    /** @return the current data, an instance of {@link #getType()} */
    Object getData();

    /** @return the type of the data */
    Class<?> getType();

    void addDataChangeListener(DataChangeListener l);

    void removeDataChangeListener(DataChangeListener l);
}
