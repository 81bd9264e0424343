package com.galvetix.codecs.ilbc;

/*----------------------------------------------------------------*
 *  bit packing and unpacking routines
 *---------------------------------------------------------------*/

public class Packing {

    /*----------------------------------------------------------------*
      * splits an index value into an upper and a lower part
      *---------------------------------------------------------------*/
  public static void packsplit (
        int[] index,int inoff,  /* (i) value to split */
        int[] firstpart,  /* (o) upper part in element 0 */
        int[] rest, int restoff,  /* (o) lower part */
        int bitno_firstpart,          /* (i) number of bits in the
                      upper part */
        int bitno_total               /* (i) total number of bits of
                      the value */
        ) {
    // Example: bitno_total 7, bitno_firstpart 5 and value 91 give upper 91 >> 2 = 22 and lower
    // 91 - 88 = 3. packcombine rebuilds 91.
    int tempInt;

    tempInt = bitno_total-bitno_firstpart;
    firstpart[0] = index[inoff] >> tempInt;
    rest[restoff] = index[inoff] - (firstpart[0] << tempInt);
  
  }


  /*----------------------------------------------------------------*
   *  packs an index value into a bitstream
   *---------------------------------------------------------------*/

  public static void dopack(byte[] bitstream, int[] bitstreamoff, int[] index, int bitno, 
                            int[] bitnooff ) {
    // Bits are ORed in MSB first, so a byte is cleared only when writing starts at its bit 0. A
    // partly filled byte keeps its bits.
    if (bitnooff[0]==0) {
      bitstream[bitstreamoff[0]] = 0;
    }

	int bitsLeft;

    while (bitno > 0) {
      /* check to see if we need more space */
  
      if (bitnooff[0]==8) {
        // A full byte leaves the cursor at bit 8, and the next byte is only cleared once more bits
        // arrive.
        bitstreamoff[0]++;
        bitstream[bitstreamoff[0]] = 0;
		 
        bitnooff[0] = 0;
      }

      bitsLeft = 8-bitnooff[0];
  
      /* put data in the bitstream */  
  
      if (bitno <= bitsLeft) {
        /* fits into present pos*/
        // index[0] must be non-negative and below 2^bitno, or its upper bits land in positions
        // already written.
        bitstream[bitstreamoff[0]] |= (byte)(index[0] << (bitsLeft-bitno));
        bitnooff[0] += bitno;
        bitno = 0;
      } else {
        /* does not fit into present pos */
  
        // Writes the top bitsLeft bits of the value.
        bitstream[bitstreamoff[0]] |= (byte)(index[0] >> (bitno-bitsLeft));
        bitnooff[0] = 8;
        /* clear used bits */
        index[0] -= (index[0] >> (bitno-bitsLeft)) << (bitno-bitsLeft);
        // The caller's index[0] is changed: it now holds only the low bits still to be written.
        bitno -= bitsLeft;
      }
    }
  }

  /*----------------------------------------------------------------*
   *  unpacks an index value from a bitstream
   *---------------------------------------------------------------*/

  public static void unpack(byte[] bitstream, int[] bitstreamoff, int[] index, int bitno, 
                     int[] bitnooff ) {
    int bytePos=bitstreamoff[0];
    int bitsLeft;

    // The result is rebuilt from zero. bitstreamoff and bitnooff form the same in/out cursor as in
    // dopack.
    index[0]=0;

    while (bitno>0) {
      /* move to next int word if needed */
  
      if (bitnooff[0]==8) {
        bitstreamoff[0]++;
        bytePos = bitstreamoff[0];
        bitnooff[0] = 0;
      }

      bitsLeft = 8-bitnooff[0];
  
      if (bitsLeft>=bitno) {
        // Shifting left and masking with 0xFF drops both the consumed bits and the sign extension
        // of the byte. The right shift keeps the next bitno bits. Example: byte 10110110, offset 2
        // and bitno 3 give 110 = 6.
        index[0] += ((bitstream[bytePos]<<bitnooff[0]) & 0xFF) >> (8-bitno);
        bitnooff[0] += bitno;
        bitno=0;
      } else {
        // The rest of the byte goes in at weight bitno - bitsLeft. When bitno is 8 or more, the
        // shift turns leftward.
        if ((8-bitno)>0)
          index[0] += ((bitstream[bytePos]<<bitnooff[0]) & 0xFF) >> (8-bitno);
        else
          index[0] += ((bitstream[bytePos]<<bitnooff[0]) & 0xFF) << bitno-8;
        bitnooff[0] = 8;
        bitno -= bitsLeft;
      }
    }
  }

  /*----------------------------------------------------------------*
   *  appends unpacked bits to a value
   *---------------------------------------------------------------*/

  public static void packcombine(int[] data, int doff, int unpacked_data, int bitno)  {
    /* make room for the new value */
    data[doff]<<=bitno;
    /* add in the new number*/
    data[doff]+=unpacked_data;
  }




}
