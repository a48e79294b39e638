// Stand-in replacement for the maker's network library (com.dormelio.net), written from its callers.
package com.dormelio.net;

import java.io.IOException;

/** Told when an {@link AsyncEndpoint} read or write that did not finish at once has ended. */
public interface AsyncIOListener {
    /** @param reason null when all bytes were read, else the failure */
    void readComplete(IOException reason);

    /** @param reason null when all bytes were written, else the failure */
    void writeComplete(IOException reason);
}
