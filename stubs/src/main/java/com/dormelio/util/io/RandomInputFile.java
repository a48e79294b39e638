// Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
package com.dormelio.util.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/** A RandomAccessFile usable as a RandomDataInput; a local file is always complete. */
public class RandomInputFile extends RandomAccessFile implements RandomDataInput {
    public RandomInputFile(File file, String mode) throws FileNotFoundException {
        super(file, mode);
    }

    public long getExpectedLength() throws IOException {
        return length();
    }

    public Object getReadLock() {
        return this;
    }
}
