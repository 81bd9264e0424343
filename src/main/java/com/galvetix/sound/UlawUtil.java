package com.galvetix.sound;

import com.galvetix.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * G.711 u-law.
 */
public class UlawUtil {

	private static final int BIAS = 0x84;

	private static final int CLIP = 32635;

	public static byte fromPcm16(short pcm16) {
		int pcm = pcm16;
		int sign = 0;
		if (pcm < 0) {
			sign = 0x80;
			pcm = -pcm;
		}
		if (pcm > CLIP) {
			pcm = CLIP;
		}
		pcm += BIAS;
		// The segment is the position of the highest set bit among bits 7 to 14.
		int exponent = 7;
		for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1) {
			exponent--;
		}
		int mantissa = (pcm >> (exponent + 3)) & 0x0F;
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}

	/**
	 * An 8-bit WAV sample is unsigned, 128 being silence.
	 */
	public static byte pcm2Ulaw(byte pcm8) {
		return fromPcm16((short) (((pcm8 & 0xff) - 128) << 8));
	}

	static short toPcm16(byte ulaw) {
		int u = ~ulaw & 0xff;
		int exponent = (u >> 4) & 0x07;
		int sample = ((((u & 0x0F) << 3) + BIAS) << exponent) - BIAS;
		return (short) ((u & 0x80) != 0 ? -sample : sample);
	}

	/**
	 * Reads u-law bytes and yields each as a 16-bit little-endian PCM sample, so it returns twice
	 * as many bytes as it reads.
	 */
	public static class Pcm16InputStream extends InputStream {

		InputStream org;

		private int high = -1;

		public Pcm16InputStream(InputStream ulawIs) {
			this.org = ulawIs;
		}

		@Override
		public int read() throws IOException {
			if (high >= 0) {
				int h = high;
				high = -1;
				return h;
			}
			int u = org.read();
			if (u < 0)
				return u;
			short pcm16 = toPcm16((byte) u);
			high = (pcm16 >> 8) & 0xff;
			return pcm16 & 0xff;
		}

		@Override
		public void close() {
			IOUtil.close(org);
		}
	}
}
