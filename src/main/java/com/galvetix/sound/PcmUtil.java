/*
 * Provides a rough activity measure built from absolute differences scaled by 1000, plus two
 * InputStream wrappers. The wrappers convert 16-bit little-endian PCM or 8-bit PCM into µ-law
 * bytes through UlawUtil as the stream is read. The 16-bit wrapper turns every two input bytes
 * into one output byte, while the 8-bit wrapper maps bytes one to one.
 */
package com.galvetix.sound;

import com.galvetix.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;

public class PcmUtil {

	/**
	 * Sums the difference within each non-overlapping byte pair and divides by the pair count. For
	 * bytes {10,20,30,25} the total is 10+5=15, giving 15*1000/2 = 7500. A len below 2 divides by
	 * zero.
	 */
	public static int getVolume(byte[] data, int offset, int len) {
		long total = 0;
		final int borderIndex = offset + len;
		for (int i = offset; i < borderIndex - 1; i += 2) {
			total += Math.abs(data[i + 1] - data[i]);
		}
		return (int) (total * 1000 / (len / 2));
	}

	/**
	 * Unlike the array versions that step by 2, this sums all len-1 overlapping neighbour
	 * differences but divides by len. For {0,100,50} the total is 150, giving 150000/3 = 50000. A
	 * len of 0 throws ArithmeticException.
	 */
	public static int getVolume(short[] data, int offset, int len) {
		long total = 0;
		final int borderIndex = offset + len - 1;
		for (int i = offset; i < borderIndex; i++) {
			total += Math.abs(data[i + 1] - data[i]);
		}
		return (int) (total * 1000 / len);
	}

	/**
	 * Same pairwise scheme as the byte version: pairs step by 2 and the divisor is len/2.
	 */
	public static int getVolume(int[] data, int offset, int len) {
		long total = 0;
		final int borderIndex = offset + len;
		for (int i = offset; i < borderIndex - 1; i += 2) {
			total += Math.abs(data[i + 1] - data[i]);
		}
		return (int) (total * 1000 / (len / 2));
	}

	public static class UlawInputStreamFromPCM16 extends InputStream {

		InputStream org;

		public UlawInputStreamFromPCM16(InputStream pcmIs) {
			this.org = pcmIs;
		}

		@Override
		public int read() throws IOException {
			// End of stream on either byte returns -1, so a lone final low byte is dropped.
			int pl = org.read();
			if (pl < 0)
				return pl;
			int ph = org.read();
			if (ph < 0)
				return ph;
			// For example, pl 0x34 and ph 0x12 give 0x1234, and ph 0xFF makes the short negative.
			short pcm16 = (short) ((0xff & pl) + (ph << 8));
			return (0xff & UlawUtil.fromPcm16(pcm16));
		}

		private byte[] buf = null;

		/**
		 * Each output byte needs two input bytes, so size*2 bytes are requested; buf is replaced
		 * only when it is too small.
		 */
		private int readBytes(byte[] b, int off, int size) throws IOException {
			if (buf == null || buf.length < (size * 2)) {
				buf = new byte[size * 2];
			}
			int res = org.read(buf, 0, size * 2);
			if (res < 0)
				return res;
			// An odd count leaves half a sample; its high byte is read here, so pairs stay aligned.
			if ((res & 1) != 0) {
				int ph = org.read();
				if (ph >= 0)
					buf[res++] = (byte) ph;
			}
			// res/2 samples are converted; if the stream ended after an odd byte, that byte is
			// ignored.
			for (int i = 0; i < res / 2; i++) {
				b[off + i] = UlawUtil.fromPcm16((short) ((buf[i * 2] & 0xff) + ((buf[i * 2 + 1] & 0xff) << 8)));
			}
			return res / 2;
		}

		@Override
		public int read(byte[] b) throws IOException {
			return readBytes(b, 0, b.length);
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return readBytes(b, off, len);
		}

		@Override
		public void close() {
			// Closing this stream closes the wrapped PCM stream through IOUtil.close.
			IOUtil.close(org);
		}
	}

	public static class UlawInputStreamFromPCM8 extends InputStream {

		InputStream org;

		public UlawInputStreamFromPCM8(InputStream pcm8is) {
			this.org = pcm8is;
		}

		@Override
		public int read() throws IOException {
			int i8 = org.read();
			if (i8 < 0)
				return i8;
			return (0xff & UlawUtil.pcm2Ulaw((byte) i8));
		}

		private int readBytes(byte[] b, int off, int len) throws IOException {
			// Converts in place in the caller's array; when res is -1 the loop is skipped and -1
			// is returned.
			int res = org.read(b, off, len);
			for (int i = 0; i < res; i++) {
				b[off + i] = UlawUtil.pcm2Ulaw(b[off + i]);
			}
			return res;
		}

		@Override
		public int read(byte[] b) throws IOException {
			return readBytes(b, 0, b.length);
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return readBytes(b, off, len);
		}

		@Override
		public void close() {
			IOUtil.close(org);
		}
	}

}
