// Stand-in replacement for the maker's utility library (com.dormelio.util), written from its callers.
package com.dormelio.util.io;

import com.dormelio.util.event.BufferFillEvent;
import com.dormelio.util.event.BufferFillListener;
import com.dormelio.util.event.ListenerRegistry;
import com.dormelio.util.event.ThrowableListener;
import com.dormelio.util.event.URLFillErrorListener;
import com.dormelio.util.log.LogSupport;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Random-access reading of a URL's content. A daemon thread copies the content into a backing
 * temporary file, telling the fill listener of the reset, each write and the end (DONE, or ERROR
 * when fetching failed). Reads of bytes not yet fetched wait for them; reads past the end of a
 * finished fill throw EOFException (or an IOException carrying the fill error).
 */
public class RandomAccessURL implements RandomDataInput {
    private static final int CHUNK = 64 * 1024;

    private final URL url;
    private final URLConnection conn;
    private final File backing;
    private final RandomAccessFile file;
    private final FileChannel channel;
    private final Object readLock = new Object();
    private final Object fillLock = new Object();
    private final ListenerRegistry<BufferFillListener> fillListeners;
    private final ListenerRegistry<URLFillErrorListener> errorListeners;
    private volatile InputStream in;
    private volatile boolean closed;
    // Read position, guarded by readLock
    private long pos;
    // Fill state, guarded by fillLock
    private long filled;
    private long expected = Long.MAX_VALUE;
    private boolean done;
    private Throwable error;

    /**
     * Start fetching the URL.
     *
     * @param url the URL to read
     * @param useCaches passed to URLConnection.setUseCaches
     * @param allowUserInteraction passed to URLConnection.setAllowUserInteraction
     * @param fill told of the fill's progress, or null
     * @param err told of fill errors, or null
     * @throws IOException if the connection or the backing file cannot be made
     */
    public RandomAccessURL(URL url, boolean useCaches, boolean allowUserInteraction,
        BufferFillListener fill, URLFillErrorListener err) throws IOException
    {
        this.url = url;
        conn = url.openConnection();
        conn.setUseCaches(useCaches);
        conn.setAllowUserInteraction(allowUserInteraction);
        backing = File.createTempFile("url", ".tmp");
        backing.deleteOnExit();
        file = new RandomAccessFile(backing, "rw");
        channel = file.getChannel();
        ThrowableListener log = new ThrowableListener() {
            public void exceptionThrown(Exception x) {
                LogSupport.exception(RandomAccessURL.this, "fire", x, true);
            }
            public void errorThrown(Error x) {
                LogSupport.exception(RandomAccessURL.this, "fire", x, true);
            }
        };
        fillListeners = new ListenerRegistry<BufferFillListener>(log);
        errorListeners = new ListenerRegistry<URLFillErrorListener>(log);
        if (fill != null) {
            fillListeners.add(fill);
        }
        if (err != null) {
            errorListeners.add(err);
        }
        Thread t = new Thread(this::fill, "RandomAccessURL(" + url + ")");
        t.setDaemon(true);
        t.start();
    }

    /** Fill thread: copy the URL content to the backing file. */
    private void fill() {
        byte[] buf = new byte[CHUNK];
        long at = 0;
        try {
            in = conn.getInputStream();
            long len = conn.getContentLengthLong();
            synchronized (fillLock) {
                if (len >= 0) {
                    expected = len;
                }
            }
            fireFill(BufferFillEvent.RESET, 0, null, 0);
            int n;
            while (!closed && (n = in.read(buf)) >= 0) {
                ByteBuffer b = ByteBuffer.wrap(buf, 0, n);
                while (b.hasRemaining()) {
                    channel.write(b, at + b.position());
                }
                at += n;
                synchronized (fillLock) {
                    filled = at;
                    fillLock.notifyAll();
                }
                fireFill(BufferFillEvent.WRITE, at, buf, n);
            }
            if (!closed) {
                end(null);
                fireFill(BufferFillEvent.DONE, at, null, -1);
            }
        } catch (IOException x) {
            if (!closed) {
                end(x);
                fireFillError(3, x, "Error reading " + url + ": " + x, 0);
                fireFill(BufferFillEvent.ERROR, at, null, -1);
            }
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException x) {
                // already ended
            }
        }
    }

    private void end(Throwable x) {
        synchronized (fillLock) {
            error = x;
            done = true;
            expected = filled;
            fillLock.notifyAll();
        }
    }

    private void fireFill(int type, long cur, byte[] buf, int n) {
        final BufferFillEvent e = new BufferFillEvent(this, type, cur, getExpectedLength(), buf, n);
        fillListeners.fire(l -> {
            if (type == BufferFillEvent.RESET) {
                l.onBufferReset(e);
            } else if (type == BufferFillEvent.WRITE) {
                l.onBufferWrite(e);
            } else {
                l.onBufferDone(e);
            }
        });
    }

    /** Tell the URLFillErrorListeners of an error in fetching or in the fetched data. */
    public void fireFillError(int severity, Throwable cause, String message, int code) {
        errorListeners.fire(l -> l.urlFillError(url, severity, cause, message, code));
    }

    public void addURLFillErrorListener(URLFillErrorListener l) {
        errorListeners.add(l);
    }

    public void removeURLFillErrorListener(URLFillErrorListener l) {
        errorListeners.remove(l);
    }

    /** @return true once the whole content has been fetched or fetching failed */
    public boolean isFillComplete() {
        synchronized (fillLock) {
            return done;
        }
    }

    /** @return the failure that ended fetching, or null */
    public Throwable getFillError() {
        synchronized (fillLock) {
            return error;
        }
    }

    /** @return the temporary file holding the fetched bytes */
    public File getBackingFile() {
        return backing;
    }

    /** Read n bytes at the read position, waiting until they have been fetched. */
    private ByteBuffer read(int n) throws IOException {
        synchronized (readLock) {
            synchronized (fillLock) {
                while (filled < pos + n && !done && !closed) {
                    try {
                        fillLock.wait();
                    } catch (InterruptedException x) {
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException("Waiting for " + url);
                    }
                }
                if (filled < pos + n && !closed) {
                    if (error != null) {
                        throw new IOException("Fetching " + url + " failed", error);
                    }
                    throw new EOFException();
                }
            }
            ByteBuffer b = ByteBuffer.allocate(n);
            while (b.hasRemaining()) {
                if (channel.read(b, pos + b.position()) < 0) {
                    throw new EOFException();
                }
            }
            pos += n;
            b.flip();
            return b;
        }
    }

    public byte readByte() throws IOException {
        return read(1).get();
    }

    public short readShort() throws IOException {
        return read(2).getShort();
    }

    public int readInt() throws IOException {
        return read(4).getInt();
    }

    public long readLong() throws IOException {
        return read(8).getLong();
    }

    public void readFully(byte[] b) throws IOException {
        read(b.length).get(b);
    }

    public void seek(long p) throws IOException {
        if (p < 0) {
            throw new IOException("Negative seek offset");
        }
        synchronized (readLock) {
            pos = p;
        }
    }

    public long getFilePointer() {
        synchronized (readLock) {
            return pos;
        }
    }

    /** @return the number of bytes fetched so far */
    public long length() {
        synchronized (fillLock) {
            return filled;
        }
    }

    /** @return the content length, Long.MAX_VALUE while unknown, the fetched length once done */
    public long getExpectedLength() {
        synchronized (fillLock) {
            return expected;
        }
    }

    public Object getReadLock() {
        return readLock;
    }

    /** Stop fetching, release the backing file and delete it. */
    public void close() throws IOException {
        closed = true;
        synchronized (fillLock) {
            fillLock.notifyAll();
        }
        InputStream i = in;
        try {
            if (i != null) {
                i.close();
            }
        } finally {
            file.close();
            backing.delete();
        }
    }

    public String toString() {
        return "RandomAccessURL[" + url + "]";
    }
}
