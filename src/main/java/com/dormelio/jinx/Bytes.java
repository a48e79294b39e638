package com.dormelio.jinx;

/**
 * Cached Byte instances, the byte counterpart of ShortList.
 */
public class Bytes {
	private Bytes() {
	}

	/**
	 * Returns the cached Byte of a value.
	 * 
	 * @param b
	 *            the value
	 * @return the shared Byte instance
	 */
	public static Byte get(byte b) {
		// The JDK keeps every Byte value cached.
		return Byte.valueOf(b);
	}
}
