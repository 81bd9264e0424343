/*
 * Puts an iLBC encoder instance behind the Encoder interface. The constructor initializes encoder
 * state for the given mode. Each encode call copies blockl samples into Enc_Inst.block as floats,
 * encodes them, and returns no_of_bytes. Enc_Inst keeps state between calls, so one instance must
 * receive a stream's frames in order.
 */
package com.galvetix.sound;

import com.galvetix.codecs.ilbc.IlbcCommonInst;
import com.galvetix.codecs.ilbc.IlbcDef;
import com.galvetix.codecs.ilbc.IlbcEncInst;
import com.galvetix.codecs.ilbc.IlbcEncode;

public class IlbcEncoder implements Encoder, IlbcDef {
	protected IlbcCommonInst Com_inst = new IlbcCommonInst();
	protected IlbcEncInst Enc_Inst = new IlbcEncInst();
	protected final int mode;
	/**
	 * Scratch buffer of NO_OF_BYTES_30MS bytes, allocated on the first offset encode and reused
	 * afterwards.
	 */
	public byte[] dstTmp = null;

	/**
	 * Any exception from initEncode propagates to the caller.
	 */
	public IlbcEncoder(int mode) throws Exception {
		super();
		this.mode = mode;
		IlbcEncode.initEncode(Enc_Inst, this.mode);

	}

	@Override
	public int encode(short[] src, int srcPos, byte[] dst, int dstPos) {
		// src must hold at least srcPos + blockl samples.
		float[] output = Enc_Inst.block;
		for (int i = 0; i < Enc_Inst.blockl; i++) {
			output[i] = src[i + srcPos];
		}
		// For a nonzero dstPos the frame is encoded into a 50-byte scratch buffer and its
		// no_of_bytes bytes are copied, so dst needs dstPos+no_of_bytes bytes.
		if (dstPos == 0)
			IlbcEncode.iLBC_encode(dst, output, Enc_Inst, Com_inst);
		else {
			if (dstTmp == null) {
				dstTmp = new byte[NO_OF_BYTES_30MS];
			}
			IlbcEncode.iLBC_encode(dstTmp, output, Enc_Inst, Com_inst);
			System.arraycopy(dstTmp, 0, dst, dstPos, Enc_Inst.no_of_bytes);

		}
		return Enc_Inst.no_of_bytes;
	}

	@Override
	public int encode(short[] src, byte[] dst) {
		float[] output = Enc_Inst.block;
		for (int i = 0; i < Enc_Inst.blockl; i++) {
			output[i] = src[i];
		}
		IlbcEncode.iLBC_encode(dst, output, Enc_Inst, Com_inst);
		return Enc_Inst.no_of_bytes;
	}

	/**
	 * Encodes five all-zero frames with one 30 ms encoder and prints only the third output, so it
	 * reflects state built by two earlier frames. Bytes of dst beyond no_of_bytes stay 0 in the
	 * printout of 10 per line.
	 */
	public static void main(String[] args) throws Exception {
		short[] src = new short[240];
		for (int i = 0; i < src.length; i++) {
			src[i] = 0;
		}
		byte[] dst = new byte[240];
		byte[] dst2 = new byte[240];
		int byteEnc = 0;
		IlbcEncoder encoder = new IlbcEncoder(30);
		encoder.encode(src, dst2);
		encoder.encode(src, dst2);
		byteEnc = encoder.encode(src, dst);
		encoder.encode(src, dst2);
		encoder.encode(src, dst2);
		System.out.println("byte:" + byteEnc);
		for (int i = 0; i < dst.length; i++) {
			System.out.print(dst[i]);
			if (i % 10 == 10 - 1)
				System.out.println(",");
			else
				System.out.print(',');
		}

	}
}
