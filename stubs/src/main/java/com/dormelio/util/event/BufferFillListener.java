// Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
package com.dormelio.util.event;

import java.util.EventListener;

/** Follows a buffer being filled: reset to empty, each write, and the end of the fill. */
public interface BufferFillListener extends EventListener {
    /** The buffer was emptied, filling starts over. */
    void onBufferReset(BufferFillEvent e);

    /** Bytes were appended; {@link BufferFillEvent#getLastBuffer()} holds them. */
    void onBufferWrite(BufferFillEvent e);

    /** Filling ended, completely ({@link BufferFillEvent#DONE}) or by an error ({@link BufferFillEvent#ERROR}). */
    void onBufferDone(BufferFillEvent e);
}
