package com.dormelio.jinx;

import java.util.EventObject;

/**
 * Buffering status of a VCR file: bytes and recorded milliseconds buffered
 * so far against the totals, and the number of messages processed.
 */
public class VCRBufferEvent extends EventObject {
    private final long nByte;
    private final long tByte;
    private final long nMilli;
    private final long tMilli;
    private final long nMsgs;

    /** Create the event.
     *  @param src the VCR file
     *  @param nByte number of bytes buffered
     *  @param tByte number of bytes being buffered
     *  @param nMilli number of milliseconds buffered
     *  @param tMilli number of milliseconds in buffer
     *  @param nMsgs number of messages processed
     */
    public VCRBufferEvent(VCRFile src, long nByte, long tByte,
        long nMilli, long tMilli, long nMsgs)
    {
        super(src);
        this.nByte = nByte;
        this.tByte = tByte;
        this.nMilli = nMilli;
        this.tMilli = tMilli;
        this.nMsgs = nMsgs;
    }

    /** @return the number of bytes buffered */
    public long getBufferedBytes() {
        return nByte;
    }

    /** @return the number of bytes being buffered */
    public long getTotalBytes() {
        return tByte;
    }

    /** @return the number of recorded milliseconds buffered */
    public long getBufferedMillis() {
        return nMilli;
    }

    /** @return the number of messages processed */
    public long getMessageCount() {
        return nMsgs;
    }

    public String toString() {
        return "VCRBufferEvent[" + nByte + "/" + tByte + " bytes, "
            + nMilli + "/" + tMilli + " ms, " + nMsgs + " msgs]";
    }
}
