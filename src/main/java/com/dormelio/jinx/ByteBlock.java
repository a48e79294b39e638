package com.dormelio.jinx;

import com.dormelio.util.PooledObject;
import com.dormelio.util.log.LogSupport;

/**
 * Fixed length memory block
 */
public class ByteBlock extends PooledObject {
	/**
	 * the byte array
	 */
	byte[] data;

	/**
	 * end index of the data in use
	 */
	short length = 0;

	/**
	 * next active byte pointer
	 */
	short start = 0;

	/**
	 * reference count
	 */
	short ref = 1;

	/**
	 * creation generation for next block in chain
	 */
	long nextGen;

	Exception lastDispose = null;

	ByteBlock(int len) {
		data = new byte[len];
	}

	/**
	 * Fetches the next ByteBlock in the list
	 * 
	 * @return the next block, or <code>null</code>
	 */
	public ByteBlock getNext() {
		return (ByteBlock) poNext;
	}

	/**
	 * Sets the next ByteBlock in the list. This updates the tracked generation property for the link.
	 * 
	 * @param blk
	 *            the next block, or <code>null</code>
	 */
	public void setNext(ByteBlock blk) {
		// -1 marks "no next block". It is compared against the next block's generation in
		// validate.
		if (blk == null)
			nextGen = -1;
		else
			nextGen = blk.poGeneration;
		poNext = blk;
	}

	public void poInit() {
		ref = 1;
		length = 0;
		start = 0;
		nextGen = -1;
	}

	public void poCleanup() {
		//
		// The byte array is kept with the block.
		//
	}

	/**
	 * Increment the reference count
	 */
	public void incRefCount() {
		// The reference count is a short and has no synchronization, so callers serialize access.
		++ref;
	}

	/**
	 * Decrement the reference count. The byte block returns to the pool when
	 * this method leaves the reference count at zero.
	 */
	public void decRefCount() {
		--ref;
		if (ref == 0) {
			dispose();
		}
	}

	/**
	 * Create a copy of this block.
	 * 
	 * @return the copied block
	 */
	public ByteBlock copy() {
		// Only the used range start..length is copied, into the same positions. For example, start
		// 10 and length 50 copy 40 bytes at offset 10.
		ByteBlock copy = (ByteBlock) dup();
		copy.length = length;
		copy.start = start;
		System.arraycopy(data, start, copy.data, copy.start, length - start);
		return copy;
	}

	public void dispose() {
		super.dispose();
	}

	/**
	 * checks the sanity of chained blocks
	 * 
	 * @param gen
	 *            the expected generation of this block
	 * @param idx
	 *            the index of this block in the chain
	 * @param prevRef
	 *            the reference count of the previous block
	 */
	public void validate(long gen, int idx, int prevRef) {
		// Fails if this block was returned to the pool or reused since it was linked.
		if (poDisposed || poGeneration != gen) {
			if (lastDispose != null) {
				LogSupport.exception(this, "validate", lastDispose, true, "last disposed location");
			}
			throw new RuntimeException("invalid block " + idx + " (" + System.identityHashCode(this) + ")["
					+ (poDisposed ? "disposed, " : "") + poGeneration + "], expected generation=" + gen);
		}
		// Reference counts must not fall from one block to the next along a chain.
		if (ref < prevRef) {
			throw new RuntimeException("Decreasing ref-count in ByteBlock " + idx + " ("
					+ System.identityHashCode(this) + ")[" + ref + ", prev=" + prevRef + "]");
		}
		if (getNext() != null) {
			// Recurses once per block, so the stack depth equals the chain length.
			getNext().validate(nextGen, idx + 1, ref);
		}
	}
}
