package com.dormelio.jinx;

import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncIOListener;
import com.dormelio.util.ObjectPool;
import com.dormelio.util.PooledObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.zip.Checksum;

/**
 * A variable length byte buffer made of a chain of pooled ByteBlocks. Bytes are written at the
 * end, read at any index and consumed from the front; whole lists can be prepended or appended
 * without copying. Each block holds its bytes between its start and length marks.
 * <p>
 * A list is not synchronized: one owner at a time. Disposing the list returns its blocks to their
 * pools.
 * </p>
 */
public class ByteList extends PooledObject implements AsyncIOListener {
	/** Pool of list objects; the blocks come from each list's BytePool */
	private static ObjectPool listPool = ObjectPool.getInstance(ByteList.class);

	/** Pool that new blocks are taken from */
	private BytePool pool;

	/** First and last blocks of the chain */
	private ByteBlock first = null;
	private ByteBlock last = null;

	/** Generation of the first block when it was linked */
	private long firstGen = -1;

	/** Number of bytes in the list */
	private int length = 0;

	/** State of an asynchronous transfer: endpoint, listener, next block to write */
	private AsyncEndpoint ioEndpoint = null;
	private ProtocolIOListener ioListener = null;
	private ByteBlock ioBlock = null;

	/** Bytes of an asynchronous read not yet started, and bytes of the read in progress */
	private int ioLeft = 0;
	private int ioPending = 0;

	/**
	 * Gets an empty list drawing blocks from the given pool.
	 * 
	 * @param pool
	 *            the block pool
	 * @return the list
	 */
	static ByteList getInstance(BytePool pool) {
		ByteList list = (ByteList) listPool.alloc();
		list.pool = pool;
		return list;
	}

	@Override
	public void poCleanup() {
		release();
		pool = null;
		ioEndpoint = null;
		ioListener = null;
		ioBlock = null;
	}

	/**
	 * Returns every block to its pool and empties the list.
	 */
	private void release() {
		boolean trace = DebugFlags.BYTELIST_CHECK.show();
		for (ByteBlock b = first; b != null;) {
			ByteBlock next = b.getNext();
			if (trace)
				b.lastDispose = new Exception("disposed by ByteList");
			b.decRefCount();
			b = next;
		}
		first = last = null;
		firstGen = -1;
		length = 0;
	}

	/**
	 * Links a block at the end of the chain, without changing the length.
	 */
	private void link(ByteBlock b) {
		b.setNext(null);
		if (last == null) {
			first = b;
			firstGen = b.poGetGeneration();
		} else
			last.setNext(b);
		last = b;
	}

	/**
	 * Makes sure the last block has room for at least one byte.
	 * 
	 * @return the last block
	 */
	private ByteBlock tail() {
		if (last == null || last.length == last.data.length)
			link(pool.getBlock());
		return last;
	}

	/**
	 * Unlinks the first block from the chain.
	 * 
	 * @return the removed block
	 */
	private ByteBlock unlinkFirst() {
		ByteBlock b = first;
		first = b.getNext();
		firstGen = b.nextGen;
		if (first == null)
			last = null;
		b.setNext(null);
		return b;
	}

	/**
	 * Gets the number of bytes in the list.
	 * 
	 * @return the length
	 */
	public int getLength() {
		return length;
	}

	/**
	 * Checks whether the list holds data.
	 * 
	 * @return <code>true</code> if the list is not empty
	 */
	public boolean isValid() {
		return length > 0;
	}

	/**
	 * Writes one byte at the end of the list.
	 * 
	 * @param b
	 *            the byte, in the low 8 bits
	 */
	public void write(int b) {
		ByteBlock blk = tail();
		blk.data[blk.length++] = (byte) b;
		length++;
	}

	/**
	 * Writes bytes at the end of the list.
	 * 
	 * @param buf
	 *            the source
	 * @param off
	 *            the offset of the first byte
	 * @param len
	 *            the number of bytes
	 * @throws IOException
	 *             never, for the callers that treat the list as a stream
	 */
	public void write(byte[] buf, int off, int len) throws IOException {
		while (len > 0) {
			ByteBlock blk = tail();
			int n = Math.min(len, blk.data.length - blk.length);
			System.arraycopy(buf, off, blk.data, blk.length, n);
			blk.length += n;
			length += n;
			off += n;
			len -= n;
		}
	}

	/**
	 * Reads the byte at an index, leaving the list unchanged.
	 * 
	 * @param idx
	 *            the index from the front of the list
	 * @return the byte as 0 to 255, or -1 past the end
	 */
	public int read(int idx) {
		if (idx < 0 || idx >= length)
			return -1;
		ByteBlock b = first;
		while (idx >= b.length - b.start) {
			idx -= b.length - b.start;
			b = b.getNext();
		}
		return b.data[b.start + idx] & 0xff;
	}

	/**
	 * Copies bytes from an index into a buffer, leaving the list unchanged.
	 * 
	 * @param idx
	 *            the index of the first byte
	 * @param buf
	 *            the destination
	 * @param off
	 *            the offset in the destination
	 * @param len
	 *            the number of bytes wanted
	 * @return the number of bytes copied, fewer at the end of the list, or -1 past the end
	 * @throws IOException
	 *             never, for the callers that treat the list as a stream
	 */
	public int read(int idx, byte[] buf, int off, int len) throws IOException {
		if (len <= 0)
			return 0;
		if (idx >= length)
			return -1;
		len = Math.min(len, length - idx);
		ByteBlock b = first;
		while (idx >= b.length - b.start) {
			idx -= b.length - b.start;
			b = b.getNext();
		}
		int done = 0;
		while (done < len) {
			int n = Math.min(len - done, b.length - b.start - idx);
			System.arraycopy(b.data, b.start + idx, buf, off + done, n);
			done += n;
			idx = 0;
			b = b.getNext();
		}
		return done;
	}

	/**
	 * Removes bytes from the front of the list.
	 * 
	 * @param n
	 *            the number of bytes; at most the length is removed
	 */
	public void consume(int n) {
		n = Math.min(n, length);
		length -= n;
		while (n > 0) {
			int avail = first.length - first.start;
			if (n < avail) {
				first.start += n;
				break;
			}
			n -= avail;
			unlinkFirst().decRefCount();
		}
	}

	/**
	 * Moves the content of another list in front of this one. The other list is disposed.
	 * 
	 * @param other
	 *            the list to take
	 */
	public void prepend(ByteList other) {
		if (other.first != null) {
			other.last.setNext(first);
			first = other.first;
			firstGen = other.firstGen;
			if (last == null)
				last = other.last;
			length += other.length;
			other.first = other.last = null;
			other.length = 0;
		}
		other.dispose();
	}

	/**
	 * Moves the content of another list to the end of this one. The other list is disposed.
	 * 
	 * @param other
	 *            the list to take
	 */
	public void append(ByteList other) {
		if (other.first != null) {
			if (last == null) {
				first = other.first;
				firstGen = other.firstGen;
			} else
				last.setNext(other.first);
			last = other.last;
			length += other.length;
			other.first = other.last = null;
			other.length = 0;
		}
		other.dispose();
	}

	/**
	 * Gets a stream that writes at the end of the list.
	 * 
	 * @return the stream; it must be closed
	 */
	public ByteListOutputStream getOutputStream() {
		return ByteListOutputStream.getInstance(this);
	}

	/**
	 * Gets a stream over the first bytes of the list, which are consumed when the stream is
	 * closed.
	 * 
	 * @param n
	 *            the number of bytes
	 * @return the stream; it must be closed
	 */
	public ByteListInputStream getInputStream(int n) {
		return ByteListInputStream.getInstance(this, n, true);
	}

	/**
	 * Gets a stream over the whole list, which is left unchanged.
	 * 
	 * @return the stream; it must be closed
	 */
	public ByteListInputStream getInputStream() {
		return ByteListInputStream.getInstance(this, length, false);
	}

	/**
	 * Gets the number of lists of at most n bytes that extractBlock splits this one into.
	 * 
	 * @param n
	 *            the block size
	 * @return the count, at least 1
	 */
	public int getBlockCount(int n) {
		return Math.max(1, (length + n - 1) / n);
	}

	/**
	 * Removes up to n bytes from the front of the list into a new list. Whole blocks are moved, a
	 * part of a block is copied.
	 * 
	 * @param n
	 *            the maximum number of bytes
	 * @return the new list, drawing from the same pool
	 */
	public ByteList extractBlock(int n) {
		ByteList lst = getInstance(pool);
		n = Math.min(n, length);
		while (n > 0) {
			int avail = first.length - first.start;
			if (avail > n) {
				try {
					lst.write(first.data, first.start, n);
				} catch (IOException ex) {
					// write never throws
				}
				consume(n);
				break;
			}
			lst.link(unlinkFirst());
			lst.length += avail;
			length -= avail;
			n -= avail;
		}
		return lst;
	}

	/**
	 * Computes a checksum over all bytes of the list.
	 * 
	 * @param crc
	 *            the checksum to update
	 * @return the checksum value
	 */
	public int getCRC(Checksum crc) {
		for (ByteBlock b = first; b != null; b = b.getNext())
			crc.update(b.data, b.start, b.length - b.start);
		return (int) crc.getValue();
	}

	/**
	 * Copies the list into new blocks of the same pools.
	 * 
	 * @return the copy
	 */
	@Override
	public Object clone() {
		ByteList copy = getInstance(pool);
		for (ByteBlock b = first; b != null; b = b.getNext())
			copy.link(b.copy());
		copy.length = length;
		return copy;
	}

	/**
	 * Checks that this list and its blocks were not disposed or reused.
	 * 
	 * @param gen
	 *            the generation of this list recorded by its owner
	 */
	public void validate(long gen) {
		if (poDisposed || poGeneration != gen)
			throw new RuntimeException("invalid ByteList (" + System.identityHashCode(this) + ")["
					+ (poDisposed ? "disposed, " : "") + poGeneration + "], expected generation=" + gen);
		if (first != null)
			first.validate(firstGen, 0, 1);
	}

	/**
	 * Writes all bytes of the list.
	 * 
	 * @param out
	 *            the output
	 * @throws IOException
	 *             if the output fails
	 */
	public void writeTo(DataOutput out) throws IOException {
		for (ByteBlock b = first; b != null; b = b.getNext())
			out.write(b.data, b.start, b.length - b.start);
	}

	/**
	 * Reads bytes from the input onto the end of the list.
	 * 
	 * @param in
	 *            the input
	 * @param n
	 *            the number of bytes
	 * @throws IOException
	 *             if the input fails or ends early
	 */
	public void readFrom(DataInput in, int n) throws IOException {
		while (n > 0) {
			ByteBlock b = tail();
			int k = Math.min(n, b.data.length - b.length);
			in.readFully(b.data, b.length, k);
			b.length += k;
			length += k;
			n -= k;
		}
	}

	/**
	 * Writes all bytes of the list to an endpoint, one block at a time.
	 * 
	 * @param ep
	 *            the endpoint
	 * @param listener
	 *            told through protocolWriteComplete if the write does not finish at once
	 * @return <code>true</code> if all bytes were written by this call
	 * @throws IOException
	 *             if a write cannot be started
	 */
	public boolean writeTo(AsyncEndpoint ep, ProtocolIOListener listener) throws IOException {
		synchronized (this) {
			ioEndpoint = ep;
			ioListener = listener;
			ioBlock = first;
			return writeNext();
		}
	}

	/**
	 * Starts writing the remaining blocks until one is pending or all are written.
	 */
	private boolean writeNext() throws IOException {
		while (ioBlock != null) {
			ByteBlock b = ioBlock;
			ioBlock = b.getNext();
			if (b.length > b.start && !ioEndpoint.beginWriteFully(b.data, b.start, b.length - b.start, this))
				return false;
		}
		ioEndpoint = null;
		ioListener = null;
		return true;
	}

	/**
	 * Reads bytes from an endpoint onto the end of the list.
	 * 
	 * @param ep
	 *            the endpoint
	 * @param n
	 *            the number of bytes
	 * @param listener
	 *            told through protocolReadComplete if the read does not finish at once
	 * @return <code>true</code> if all bytes were read by this call
	 * @throws IOException
	 *             if a read cannot be started
	 */
	public boolean readFrom(AsyncEndpoint ep, int n, ProtocolIOListener listener) throws IOException {
		synchronized (this) {
			ioEndpoint = ep;
			ioListener = listener;
			ioLeft = n;
			ioPending = 0;
			return readNext();
		}
	}

	/**
	 * Starts reading into the tail until a read is pending or all bytes are read.
	 */
	private boolean readNext() throws IOException {
		while (ioLeft > 0) {
			ByteBlock b = tail();
			ioPending = Math.min(ioLeft, b.data.length - b.length);
			ioLeft -= ioPending;
			if (!ioEndpoint.beginReadFully(b.data, b.length, ioPending, this))
				return false;
			commitRead();
		}
		ioEndpoint = null;
		ioListener = null;
		return true;
	}

	/**
	 * Adds the bytes of a finished read to the list.
	 */
	private void commitRead() {
		last.length += ioPending;
		length += ioPending;
		ioPending = 0;
	}

	/**
	 * Completion of a pending block write: goes on with the next blocks.
	 */
	public void writeComplete(IOException reason) {
		ProtocolIOListener listener;
		synchronized (this) {
			// A finished transfer clears ioListener, so it is taken first.
			listener = ioListener;
			if (reason == null) {
				try {
					if (!writeNext())
						return;
				} catch (IOException ex) {
					reason = ex;
				}
			}
			ioListener = null;
			ioEndpoint = null;
			ioBlock = null;
		}
		if (listener != null)
			listener.protocolWriteComplete(reason);
	}

	/**
	 * Completion of a pending block read: goes on with the rest.
	 */
	public void readComplete(IOException reason) {
		ProtocolIOListener listener;
		synchronized (this) {
			listener = ioListener;
			if (reason == null) {
				commitRead();
				try {
					if (!readNext())
						return;
				} catch (IOException ex) {
					reason = ex;
				}
			}
			ioListener = null;
			ioEndpoint = null;
			ioLeft = ioPending = 0;
		}
		if (listener != null)
			listener.protocolReadComplete(reason);
	}

	@Override
	public String toString() {
		int n = 0;
		for (ByteBlock b = first; b != null; b = b.getNext())
			n++;
		return "ByteList[length=" + length + ", blocks=" + n + "]";
	}
}
