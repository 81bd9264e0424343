/*
 * Declares encoding of 16-bit samples into a byte array, either whole or between given offsets.
 */
package com.galvetix.sound;

public interface Encoder {
	public int encode(short[] src, byte[] dst);

	public int encode(short[] src, int srcPos, byte[] dst, int dstPos);
}
