/*
 * Command-line harness that reads 16-bit little-endian PCM one frame of blockl samples at a time,
 * encodes each frame with iLBC, writes the encoded bytes, then decodes those same bytes and writes
 * the result as PCM. An optional channel file supplies one 16-bit flag per frame: 1 decodes
 * normally, 0 zeroes the encoded buffer and decodes with loss flag 0, and any other value ends the
 * program. The encode and decode helpers convert between byte pairs and the float blocks held
 * inside the encoder and decoder instances. At the end it prints speech length, packet loss
 * percentage and run time relative to real time.
 */
package com.galvetix.sound;

import com.galvetix.codecs.ilbc.IlbcCommonInst;
import com.galvetix.codecs.ilbc.IlbcDecInst;
import com.galvetix.codecs.ilbc.IlbcDecode;
import com.galvetix.codecs.ilbc.IlbcDef;
import com.galvetix.codecs.ilbc.IlbcEncInst;
import com.galvetix.codecs.ilbc.IlbcEncode;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ILBC_test implements IlbcDef {
	/**
	 * Size of encodedData, and the number of bytes zeroed when a frame is marked lost.
	 */
	public static final int ILBCNOOFWORDS_MAX = 50;

	public static void main(String[] args) {
		// Sized for the largest block; each pass fills only Enc_Inst.blockl * 2 bytes.
		byte[] inBuf = new byte[BLOCKL_MAX * 2];
		byte[] encodedData = new byte[ILBCNOOFWORDS_MAX];
		byte[] outBuf = new byte[BLOCKL_MAX * 2];
		byte[] tmp = new byte[2];// 受信データ用
		// Stays 1 (frame received) for every frame when no channel file is given.
		short pli = 1;
		int packetCount = 0;
		int packetLostCount = 0;

		/* Create structs */
		IlbcEncInst Enc_Inst = new IlbcEncInst();
		IlbcDecInst Dec_Inst = new IlbcDecInst();
		IlbcCommonInst Com_inst = new IlbcCommonInst();

		int mode, len;

		long starttime, endtime;
		float extra_cycle;
		FileInputStream ifileid, fChannel = null;
		FileOutputStream efileid, ofileid;

		/* get arguments and open files */
		if (args.length != 4 && args.length != 5) {
			System.out.println("*-----------------------------------------------*");
			System.out.print(" java iLBC_test <20,30> input encoded decoded (channel)\n\n");
			System.out.println("mode    : Frame size for the encoding/decoding");
			System.out.println("                 20 - 20 ms");
			System.out.println("                 30 - 30 ms");
			System.out.println("   input   : Speech for encoder (16-bit pcm file)");
			System.out.println("   encoded : Encoded bit stream");
			System.out.println("   decoded : Decoded speech (16-bit pcm file)");
			System.out.println("   channel : Packet loss pattern, optional (16-bit)");
			System.out.println("                  1 - Packet received correctly");
			System.out.println("                  0 - Packet Lost");
			System.out.print("*-----------------------------------------------*\n\n");
			System.exit(1);
		}
		// A non-numeric mode throws NumberFormatException here, outside the try block.
		mode = Integer.parseInt(args[0]);
		if (mode != 20 && mode != 30) {
			System.out.println("Wrong mode " + args[0] + ", must be 20, or 30");
			System.exit(2);
		}

		try {

			ifileid = new FileInputStream(args[1]);
			efileid = new FileOutputStream(args[2]);
			ofileid = new FileOutputStream(args[3]);

			if (args.length == 5) {
				fChannel = new FileInputStream(args[4]);
			}

			System.out.print("\n*---------------------------------------------------*\n");
			System.out.println("*                                                   *");
			System.out.println("*      iLBC test program                            *");
			System.out.println("*                                                   *");
			System.out.println("*                                                   *");
			System.out.println("*---------------------------------------------------*");
			System.out.print("\nMode           : " + mode + " ms\n");
			System.out.println("Input file     : " + args[1]);
			System.out.println("Encoded file   : " + args[2]);
			System.out.println("Output file    : " + args[3]);
			if (args.length == 5) {
				System.out.println("Channel file   : " + args[4]);
			}

			/* Initialization */
			try {
				IlbcEncode.initEncode(Enc_Inst, mode);
				IlbcDecode.initDecode(Dec_Inst, mode, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}

			starttime = System.currentTimeMillis();

			/* Runtime statistics */

			while (ifileid.read(inBuf, 0, Enc_Inst.blockl * 2) == Enc_Inst.blockl * 2) {
				packetCount++;

				/* encoding */

				len = encode(Enc_Inst, Com_inst, encodedData, inBuf);
				// len is the encoder's no_of_bytes for the chosen mode.
				efileid.write(encodedData, 0, len);

				/* get channel data if provided */
				if (args.length == 5) {
					if (fChannel.read(tmp, 0, 2) == 2) {
						// The flag is read low byte first, so bytes 0x01 0x00 give pli 1 and 0x00
						// 0x00 give pli 0.
						pli = (short) ((((byte) ((0xff) & tmp[1])) << 8) | ((byte) ((0xff) & tmp[0])));
					} else {
						System.out.println("Error. Channel file too short\n");
						System.exit(0);
					}
				} else {
					pli = 1;
				}

				/* iLBC decoding of one block */
				if (pli == 1) {
					len = decode(Dec_Inst, Com_inst, outBuf, encodedData, pli);
				} else if (pli == 0) {
					// The encoded frame has already been written to the file, so clearing it only
					// changes what the decoder sees for a lost frame.
					for (int i = 0; i < ILBCNOOFWORDS_MAX; i++) {
						encodedData[i] = 0;
					}
					len = decode(Dec_Inst, Com_inst, outBuf, encodedData, pli);
					packetLostCount++;
				} else {
					System.out.println("Error in channel file");
					System.out.println("pli=" + pli);
					System.exit(0);
				}
				// len is blockl * 2, one byte pair per decoded sample.
				ofileid.write(outBuf, 0, len);
			}

			endtime = System.currentTimeMillis();
			// Elapsed wall-clock time in seconds.
			extra_cycle = ((float) (endtime - starttime)) / 1000;
			// Speech length is frame count times frame duration; for example, 500 frames at 30 ms
			// give 15.0 seconds.
			float totaltime = (float) (((float) packetCount * mode) / 1000.0);
			System.out.print("\n\nLength of speech file: " + totaltime + "seconds\n");
			// With no complete frame, packetCount is 0 and these float divisions print NaN or
			// Infinity.
			System.out.print("Packet loss          : " + 100.0 * (float) packetLostCount / (float) packetCount + "%\n");
			System.out.print("Time to run iLBC     :");
			System.out.print(extra_cycle + "seconds" + " (" + (100.0F * extra_cycle / totaltime) + "% of realtime)\n\n");

			/* close files */

			ifileid.close();
			efileid.close();
			ofileid.close();

			if (args.length == 5) {
				fChannel.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Builds each signed sample from a little-endian byte pair and stores it as a float in
	 * Enc_Inst.block before encoding into encodedData. For example, 0x34 0x12 gives 4660 and 0xFF
	 * 0xFF gives -1 through the short cast. Returns no_of_bytes.
	 */
	static int encode(IlbcEncInst enc_Inst, IlbcCommonInst com_inst, byte[] encodedData, byte[] inBuf) {
		float[] input = enc_Inst.block;
		for (int i = 0; i < enc_Inst.blockl; i++) {
			input[i] = (short) (((0xff & inBuf[2 * i + 1]) << 8) | (0xff & inBuf[2 * i]));
		}

		IlbcEncode.iLBC_encode(encodedData, input, enc_Inst, com_inst);

		return enc_Inst.no_of_bytes;
	}

	/**
	 * Exits with status 3 when pli is outside 0..1. Otherwise it decodes into Dec_Inst.decblock,
	 * clamps each float to -32768..32767, and writes the samples to outBuf as little-endian pairs.
	 * Returns the byte count, blockl * 2.
	 */
	static int decode(IlbcDecInst Dec_Inst, IlbcCommonInst Com_inst, byte[] outBuf, byte[] encodedData, short pli) {

		float[] decblock = Dec_Inst.decblock;
		if ((pli < 0) || (pli > 1)) {
			System.out.print("\nERROR - Wrong mode - 0, 1 allowed\n");
			System.exit(3);
		}
		/* iLBC decoding of one block */
		IlbcDecode.iLBC_decode(decblock, encodedData, Dec_Inst, Com_inst, pli);
		for (int i = 0; i < Dec_Inst.blockl; i++) {
			float tmp = decblock[i];
			if (tmp < -32768.0F)
				tmp = -32768.0F;
			else if (tmp > 32767.0F)
				tmp = 32767.0F;
			// The short cast truncates toward zero; for example, 1000.7 becomes 1000 (0x03E8) and
			// is written as 0xE8 then 0x03.
			outBuf[2 * i] = (byte) (0xff & (short) tmp);
			outBuf[2 * i + 1] = (byte) (0xff & (short) ((short) tmp >> 8));
		}
		return (Dec_Inst.blockl * 2);

	}
}
