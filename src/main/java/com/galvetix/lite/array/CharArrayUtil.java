package com.galvetix.lite.array;

public class CharArrayUtil {
    /**
     * Writes v in ASCII decimal into buf from off, and returns the offset after the last digit.
     */
    public static int longToBytes(byte[] buf, long v, int off) {
	String s = Long.toString(v);
	for (int i = 0; i < s.length(); i++) {
	    buf[off++] = (byte) s.charAt(i);
	}
	return off;
    }
}
