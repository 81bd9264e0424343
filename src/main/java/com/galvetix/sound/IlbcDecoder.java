/*
 * Puts an iLBC decoder instance behind the Decoder interface. The constructor initializes decoder
 * state for the given mode, and each decode call turns one encoded frame into blockl 16-bit
 * samples with the received flag always set to 1. Dec_Inst carries state from one call to the
 * next, so one instance must be fed a stream's frames in order. Decoded floats are clamped to the
 * 16-bit range and then truncated to short.
 */
package com.galvetix.sound;

import com.galvetix.codecs.ilbc.IlbcCommonInst;
import com.galvetix.codecs.ilbc.IlbcDecInst;
import com.galvetix.codecs.ilbc.IlbcDecode;
import com.galvetix.codecs.ilbc.IlbcDef;

public class IlbcDecoder implements Decoder, IlbcDef {
	protected IlbcDecInst Dec_Inst = new IlbcDecInst();
	protected IlbcCommonInst Com_inst = new IlbcCommonInst();
	protected final int mode;
	/**
	 * Scratch buffer of NO_OF_BYTES_30MS bytes, allocated on the first offset decode and reused
	 * afterwards.
	 */
	public byte[] srcTmp = null;

	/**
	 * A fixed 50-byte encoded frame that main passes to the decoder.
	 */
	public final static byte[] SILENT_DATA = {
			(byte) 0xff, (byte) 0xa6, (byte) 0x3f, (byte) 0xfa, (byte) 0x63, (byte) 0x20,
			(byte) 0x14,
			20, 0, 0, 0, 0, 0, 0, 0,
			7, 0, 1, 0x42, 0x10, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-14, -123, 1, 0x62, -59, -112, 0x10, 0, 0, 0x01, 0x41, 0x41, 0x61, 0x61, 0x58, 0x56 };

	/**
	 * Any exception from initDecode propagates, so no decoder object exists unless initialization
	 * succeeds.
	 */
	public IlbcDecoder(int mode) throws Exception {
		super();
		this.mode = mode;
		IlbcDecode.initDecode(Dec_Inst, this.mode, 1);

	}

	@Override
	public int decode(byte[] src, short[] dst) {
		float[] decblock = Dec_Inst.decblock;

		/* iLBC decoding of one block */
		IlbcDecode.iLBC_decode(decblock, src, Dec_Inst, Com_inst, (short) 1);
		for (int i = 0; i < Dec_Inst.blockl; i++) {
			float tmp = decblock[i];
			if (tmp < -32768.0F)
				tmp = -32768.0F;
			else if (tmp > 32767.0F)
				tmp = 32767.0F;
			dst[i] = (short) tmp;
		}
		return Dec_Inst.blockl;
	}

	@Override
	public int decode(byte[] src, int srcPos, short[] dst, int dstPos) {
		float[] decblock = Dec_Inst.decblock;
		// At srcPos 0 the array is passed as is; otherwise no_of_bytes bytes from srcPos are copied
		// into a reused buffer, so src must hold at least srcPos+no_of_bytes bytes.
		if (srcPos == 0)
			IlbcDecode.iLBC_decode(decblock, src, Dec_Inst, Com_inst, (short) 1);
		else {
			if (srcTmp == null) {
				srcTmp = new byte[NO_OF_BYTES_30MS];
			}
			System.arraycopy(src, srcPos, srcTmp, 0, Dec_Inst.no_of_bytes);
			IlbcDecode.iLBC_decode(decblock, srcTmp, Dec_Inst, Com_inst, (short) 1);

		}
		// Writing starts at dstPos, so dst needs dstPos + blockl slots.
		for (int i = 0; i < Dec_Inst.blockl; i++) {
			float tmp = decblock[i];
			if (tmp < -32768.0F)
				tmp = -32768.0F;
			else if (tmp > 32767.0F)
				tmp = 32767.0F;
			dst[i + dstPos] = (short) tmp;
		}
		return Dec_Inst.blockl;
	}

	/**
	 * Decodes SILENT_DATA twice with one 30 ms decoder, so the printed samples come from the
	 * second call, made after state left by the first, and are shown 24 per line.
	 */
	public static void main(String[] args) throws Exception {
		byte[] src = new byte[240];
		for (int i = 0; i < src.length; i++) {
			src[i] = (byte) 0x80;
		}
		src = SILENT_DATA;
		short[] dst = new short[240];
		int byteDec = 0;
		IlbcDecoder decoder = new IlbcDecoder(30);
		byteDec = decoder.decode(src, dst);
		byteDec = decoder.decode(src, dst);

		System.out.println("byte:" + byteDec);
		for (int i = 0; i < dst.length; i++) {
			// toHexString works on the sign-extended int, so -1 prints as ffffffff.
			System.out.print("0x" + Integer.toHexString(dst[i]));
			if (i % 24 == 24 - 1)
				System.out.println(",");
			else
				System.out.print(',');
		}

	}
}
