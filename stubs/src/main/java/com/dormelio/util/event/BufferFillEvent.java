// Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
package com.dormelio.util.event;

import com.dormelio.util.io.RandomAccessURL;

import java.util.EventObject;

/**
 * One step of a buffer fill: the length filled so far, the total expected, and the bytes last
 * appended. A listener that finds the data bad reports it with fireParseError; when the source is
 * a {@link RandomAccessURL} the report reaches its URLFillErrorListeners.
 */
public class BufferFillEvent extends EventObject {
    /** Event types */
    public static final int RESET = 0, WRITE = 1, ERROR = 2, DONE = 3;

    private final int type;
    private final long current;
    private final long total;
    private final byte[] last;
    private final int lastLength;

    /**
     * @param source the buffer being filled
     * @param type one of RESET, WRITE, ERROR, DONE
     * @param current the number of bytes filled
     * @param total the number of bytes expected in all
     * @param last the buffer holding the bytes just written, or null
     * @param lastLength the number of bytes just written, from the start of last
     */
    public BufferFillEvent(Object source, int type, long current, long total,
        byte[] last, int lastLength)
    {
        super(source);
        this.type = type;
        this.current = current;
        this.total = total;
        this.last = last;
        this.lastLength = lastLength;
    }

    public long getCurrentLength() {
        return current;
    }

    public long getTotalLength() {
        return total;
    }

    public byte[] getLastBuffer() {
        return last;
    }

    public int getLastLength() {
        return lastLength;
    }

    /** Report a parse error with its cause to the fill-error listeners of the source. */
    public void fireParseError(int severity, Throwable cause, String message, int code) {
        if (source instanceof RandomAccessURL) {
            ((RandomAccessURL) source).fireFillError(severity, cause, message, code);
        }
    }

    /** Report a parse error to the fill-error listeners of the source. */
    public void fireParseError(int severity, String message, int code) {
        fireParseError(severity, null, message, code);
    }

    public String toString() {
        return "BufferFillEvent[type=" + type + ",current=" + current + ",total=" + total
            + ",last=" + lastLength + "]";
    }
}
