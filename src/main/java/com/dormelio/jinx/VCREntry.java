package com.dormelio.jinx;

/**
 * One entry of a VCR file: a message, a marker, an index mark or an
 * annotation, with its recorded time, its sequence number and its place
 * in the file.
 */
public class VCREntry {
    private final long time;
    private final long index;
    private final long offset;
    private final int length;
    private final byte marker;
    private final MessageEvent message;
    private final VCRFile.IndexEntry indexEntry;

    private VCREntry(long ts, long idx, long off, int len, byte mark,
        MessageEvent msg, VCRFile.IndexEntry ie)
    {
        time = ts;
        index = idx;
        offset = off;
        length = len;
        marker = mark;
        message = msg;
        indexEntry = ie;
    }

    /** Create a marker entry.
     *  @param ts the recorded time
     *  @param idx the entry sequence number
     *  @param off the file offset of the entry
     *  @param len the length of the entry in the file
     *  @param marker a VCRFile marker such as VCRFile.VCR_DISCONNECT
     */
    public VCREntry(long ts, long idx, long off, int len, byte marker) {
        this(ts, idx, off, len, marker, null, null);
    }

    /** Create a message entry.
     *  @param ts the recorded time
     *  @param idx the entry sequence number
     *  @param off the file offset of the entry
     *  @param len the length of the entry in the file
     *  @param msg the recorded message
     */
    public VCREntry(long ts, long idx, long off, int len, MessageEvent msg) {
        this(ts, idx, off, len, VCRFile.VCR_MESSAGE, msg, null);
    }

    /** Create an index mark entry.
     *  @param ts the recorded time
     *  @param idx the entry sequence number
     *  @param off the file offset of the entry
     *  @param len the length of the entry in the file
     *  @param ie the index mark
     */
    public VCREntry(long ts, long idx, long off, int len,
        VCRFile.IndexEntry ie)
    {
        this(ts, idx, off, len, VCRFile.VCR_INDEX_MARK, null, ie);
    }

    /** Create an annotation entry, which has no time.
     *  @param off the file offset of the entry
     *  @param len the length of the entry in the file
     */
    public VCREntry(long off, int len) {
        this(-1, -1, off, len, VCRFile.VCR_ANNOTATION, null, null);
    }

    /** @return the recorded time, or -1 for an annotation */
    public long getTime() {
        return time;
    }

    /** @return the VCRFile marker: VCR_MESSAGE, VCR_INDEX_MARK,
     *  VCR_ANNOTATION or a session marker */
    public byte getMarker() {
        return marker;
    }

    /** @return the message of a message entry, else null */
    public MessageEvent getMessage() {
        return message;
    }

    /** @return the index mark of an index mark entry, else null */
    public VCRFile.IndexEntry getIndexEntry() {
        return indexEntry;
    }

    public String toString() {
        return "VCREntry[marker=" + marker + ",time=" + time + ",index=" + index
            + ",off=" + offset + ",len=" + length
            + (message != null ? "," + message : "")
            + (indexEntry != null ? "," + indexEntry : "") + "]";
    }
}
