// Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
package com.dormelio.util.io;

import java.io.Closeable;
import java.io.IOException;

/** Random-access reading of big-endian data, as java.io.RandomAccessFile reads it. */
public interface RandomDataInput extends Closeable {
    byte readByte() throws IOException;

    short readShort() throws IOException;

    int readInt() throws IOException;

    long readLong() throws IOException;

    void readFully(byte[] b) throws IOException;

    /** Move the read position. */
    void seek(long pos) throws IOException;

    /** @return the read position */
    long getFilePointer() throws IOException;

    /** @return the number of bytes readable now */
    long length() throws IOException;

    /** @return the number of bytes the input will hold once complete */
    long getExpectedLength() throws IOException;

    /** @return the monitor that callers hold over a sequence of seeks and reads */
    Object getReadLock();
}
