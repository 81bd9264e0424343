/*
 * Decodes G.711 A-law bytes to 16-bit PCM. UlawInputStream re-encodes each decoded sample with
 * UlawUtil.fromPcm16, so an A-law stream becomes a u-law stream of the same byte count.
 */
package com.galvetix.sound;

import com.galvetix.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * G.711 A-law.
 */
public class AlawUtil {

	static short toPcm16(byte alaw) {
		int a = (alaw ^ 0x55) & 0xff;
		int exponent = (a >> 4) & 0x07;
		int mantissa = a & 0x0F;
		// Segment 0 is linear, and higher segments add the implied leading bit 0x100 and shift
		// left. For example, a=0x80 gives exponent 0 and mantissa 0, so the sample is 8.
		int sample = exponent == 0 ? (mantissa << 4) + 8 : ((mantissa << 4) + 0x108) << (exponent - 1);
		// In A-law a set sign bit means positive.
		return (short) ((a & 0x80) != 0 ? sample : -sample);
	}

	/**
	 * Reads A-law bytes and yields one u-law byte for each.
	 */
	public static class UlawInputStream extends InputStream {

		InputStream org;

		public UlawInputStream(InputStream alawIs) {
			this.org = alawIs;
		}

		@Override
		public int read() throws IOException {
			int a = org.read();
			if (a < 0)
				return a;
			return 0xff & UlawUtil.fromPcm16(toPcm16((byte) a));
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int res = org.read(b, off, len);
			for (int i = 0; i < res; i++) {
				b[off + i] = UlawUtil.fromPcm16(toPcm16(b[off + i]));
			}
			return res;
		}

		@Override
		public void close() {
			IOUtil.close(org);
		}
	}
}
