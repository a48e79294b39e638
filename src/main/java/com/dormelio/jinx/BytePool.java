package com.dormelio.jinx;

import com.dormelio.util.ObjectPool;
import com.dormelio.util.PooledObject;

/**
 * Pool of fixed-size ByteBlocks, and the source of the ByteLists built from them. The pool type
 * chooses the block size: type 0 holds small blocks for protocol headers, type 1 holds blocks of
 * one 500-byte segment for payload.
 */
public class BytePool extends ObjectPool {
	/** Block size of each pool type */
	private static final int[] BLOCK_SIZES = { 32, 500 };

	/** Size of the blocks of this pool */
	private int blockSize;

	/**
	 * Creates a pool of blocks.
	 * 
	 * @param type
	 *            0 for header blocks, 1 for payload blocks
	 */
	public BytePool(byte type) {
		super(ByteBlock.class);
		blockSize = BLOCK_SIZES[type];
	}

	@Override
	protected PooledObject create() {
		return new ByteBlock(blockSize);
	}

	/**
	 * Gets an empty list that takes its blocks from this pool.
	 * 
	 * @return the list
	 */
	public ByteList getList() {
		return ByteList.getInstance(this);
	}

	/**
	 * Gets an empty block.
	 * 
	 * @return the block
	 */
	ByteBlock getBlock() {
		return (ByteBlock) alloc();
	}
}
