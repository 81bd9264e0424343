/*
 * Declares decoding of a byte array into 16-bit samples, either whole or between given offsets.
 */
package com.galvetix.sound;

public interface Decoder {
	public int decode(byte[] src, short[] dst);

	public int decode(byte[] src, int srcPos, short[] dst, int dstPos);
}
