// Stand-in replacement for the maker's network library (com.dormelio.net), written from its callers.
package com.dormelio.net;

import com.dormelio.util.log.LogSupport;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Asynchronous reads and writes over a non-blocking socket channel. A begin method moves what
 * it can at once and returns true when that was all; otherwise it returns false and one shared
 * daemon selector thread finishes the transfer and tells the listener. One read and one write
 * may be pending at a time.
 */
public class AsyncEndpoint {
    private static Selector selector = null;
    private static final ConcurrentLinkedQueue<AsyncEndpoint> changed =
        new ConcurrentLinkedQueue<AsyncEndpoint>();

    private final SocketChannel channel;
    // Pending operations, guarded by this
    private Op reading = null;
    private Op writing = null;

    /** One read or write in progress. */
    private static final class Op {
        final boolean read;
        final ByteBuffer buf;
        final AsyncIOListener lst;
        IOException reason = null;

        Op(boolean read, ByteBuffer buf, AsyncIOListener lst) {
            this.read = read;
            this.buf = buf;
            this.lst = lst;
        }

        /** @return true when all bytes have moved */
        boolean transfer(SocketChannel ch) throws IOException {
            while (buf.hasRemaining()) {
                int n = read ? ch.read(buf) : ch.write(buf);
                if (n < 0) {
                    throw new EOFException();
                }
                if (n == 0) {
                    return false;
                }
            }
            return true;
        }
    }

    /** @param channel a connected socket channel; it is switched to non-blocking mode */
    public AsyncEndpoint(SocketChannel channel) throws IOException {
        this.channel = channel;
        channel.configureBlocking(false);
    }

    /**
     * Read len bytes into b at off.
     * @return true when all were read at once, else false and lst.readComplete follows
     */
    public boolean beginReadFully(byte[] b, int off, int len, AsyncIOListener lst)
        throws IOException
    {
        return begin(new Op(true, ByteBuffer.wrap(b, off, len), lst));
    }

    /**
     * Write len bytes of b from off.
     * @return true when all were written at once, else false and lst.writeComplete follows
     */
    public boolean beginWriteFully(byte[] b, int off, int len, AsyncIOListener lst)
        throws IOException
    {
        return begin(new Op(false, ByteBuffer.wrap(b, off, len), lst));
    }

    /** Close the channel; pending operations end with an AsynchronousCloseException. */
    public void close() throws IOException {
        List<Op> ends = new ArrayList<Op>(2);
        try {
            channel.close();
        } finally {
            synchronized (this) {
                reading = step(reading, -1, 0, ends);
                writing = step(writing, -1, 0, ends);
            }
            finish(ends);
        }
    }

    private boolean begin(Op op) throws IOException {
        synchronized (this) {
            if ((op.read ? reading : writing) != null) {
                throw new IllegalStateException((op.read ? "Read" : "Write") + " already pending");
            }
            if (op.transfer(channel)) {
                return true;
            }
            if (op.read) {
                reading = op;
            } else {
                writing = op;
            }
        }
        Selector s = selector();
        changed.add(this);
        s.wakeup();
        return false;
    }

    private static synchronized Selector selector() throws IOException {
        if (selector == null) {
            final Selector s = Selector.open();
            Thread t = new Thread(() -> loop(s), "AsyncEndpoint");
            t.setDaemon(true);
            t.start();
            selector = s;
        }
        return selector;
    }

    /** Selector thread: apply new interests, then serve the ready channels. */
    private static void loop(Selector s) {
        while (true) {
            try {
                s.select();
                for (AsyncEndpoint ep; (ep = changed.poll()) != null; ) {
                    ep.update(s);
                }
                for (Iterator<SelectionKey> it = s.selectedKeys().iterator(); it.hasNext(); ) {
                    SelectionKey k = it.next();
                    it.remove();
                    ((AsyncEndpoint) k.attachment()).service(k);
                }
            } catch (IOException x) {
                LogSupport.exception(AsyncEndpoint.class, "loop", x, true);
            }
        }
    }

    private int interest() {
        return (reading == null ? 0 : SelectionKey.OP_READ)
            | (writing == null ? 0 : SelectionKey.OP_WRITE);
    }

    private void update(Selector s) {
        List<Op> ends = new ArrayList<Op>(2);
        synchronized (this) {
            try {
                SelectionKey k = channel.keyFor(s);
                if (k == null) {
                    channel.register(s, interest(), this);
                } else {
                    k.interestOps(interest());
                }
            } catch (ClosedChannelException | CancelledKeyException x) {
                reading = step(reading, -1, 0, ends);
                writing = step(writing, -1, 0, ends);
            }
        }
        finish(ends);
    }

    private void service(SelectionKey k) {
        List<Op> ends = new ArrayList<Op>(2);
        synchronized (this) {
            int ready = k.isValid() ? k.readyOps() : -1;
            reading = step(reading, ready, SelectionKey.OP_READ, ends);
            writing = step(writing, ready, SelectionKey.OP_WRITE, ends);
            if (k.isValid()) {
                k.interestOps(interest());
            }
        }
        finish(ends);
    }

    /**
     * Continue op when its ready bit is set (ready -1: the channel is gone, so fail it).
     * @return op while still pending, null when it ended (then it is added to ends)
     */
    private Op step(Op op, int ready, int bit, List<Op> ends) {
        if (op == null || (ready != -1 && (ready & bit) == 0)) {
            return op;
        }
        try {
            if (ready == -1) {
                throw new AsynchronousCloseException();
            }
            if (!op.transfer(channel)) {
                return op;
            }
        } catch (IOException x) {
            op.reason = x;
        }
        ends.add(op);
        return null;
    }

    /** Tell the listeners of ended operations, outside the lock. */
    private void finish(List<Op> ends) {
        for (Op op : ends) {
            try {
                if (op.read) {
                    op.lst.readComplete(op.reason);
                } else {
                    op.lst.writeComplete(op.reason);
                }
            } catch (RuntimeException x) {
                LogSupport.exception(this, "finish", x, true);
            }
        }
    }
}
