package com.galvetix.codecs.ilbc;

/*----------------------------------------------------------------*
 *  construction of a vector from its codebook indices and
 *  quantized gains
 *---------------------------------------------------------------*/

public class ICBConstruct implements IlbcDef, Constants {

  /**
   * Undoes index_conv_enc on stages 2 and 3 of the first subframe: 44..107 back to 108..171 and
   * 108..127 back to 236..255. Other values stay.
   */
  public static void index_conv_dec(int[] index) {
    for (int k = 1; k < CB_NSTAGES; k++) {
      if ((index[k] >= 44) && (index[k] < 108)) {
        index[k] += 64;
      } else if ((index[k] >= 108) && (index[k] < 128)) {
        index[k] += 128;
      }
    }
  }

  /**
   * The gain of level index in the table of cblen levels (8, 16 or 32), scaled by |maxIn| but
   * at least 0.1. Any other cblen gives 0.
   */
  public static float gaindequant(int index, float maxIn, int cblen) {
    float scale = Math.abs(maxIn);
    if (scale < 0.1f) {
      scale = 0.1f;
    }
    if (cblen == 8) {
      return scale * gain_sq3Tbl[index];
    } else if (cblen == 16) {
      return scale * gain_sq4Tbl[index];
    } else if (cblen == 32) {
      return scale * gain_sq5Tbl[index];
    }
    return 0.0f;
  }

  /**
   * Builds codebook vector index (cbveclen samples) from the lMem samples of mem at memOff. The
   * sections in index order: plain lags, lags 20..39 with interpolated ends (40-sample vectors
   * only), then the same two from the memory filtered with cbfiltersTbl.
   */
  public static void getCBvec(float[] cbvec, int cbOff, float[] mem, int memOff, int index,
                              int lMem, int cbveclen, IlbcCommonInst common) {
    int plain = lMem - cbveclen + 1;
    int base_size = plain;
    if (cbveclen == SUBL) {
      base_size += cbveclen / 2;
    }
    float[] src;
    int srcOff;
    int k;
    if (index < base_size) {
      src = mem;
      srcOff = memOff;
      k = (index < plain) ? index + cbveclen : 2 * (index - plain) + cbveclen;
    } else {
      // Filtered sections: only the k samples that the vector reads are filtered.
      int fidx = index - base_size;
      k = (fidx < plain) ? fidx + cbveclen : 2 * (fidx - plain) + cbveclen;
      float[] padded = common.cbTempbuff2;
      float[] filtered = common.cbTmpbuf;
      for (int j = 0; j < CB_HALFFILTERLEN; j++) {
        padded[j] = 0.0f;
      }
      System.arraycopy(mem, memOff, padded, CB_HALFFILTERLEN, lMem);
      for (int j = 0; j < CB_HALFFILTERLEN + 1; j++) {
        padded[lMem + CB_HALFFILTERLEN + j] = 0.0f;
      }
      int sFilt = lMem - k;
      int count = (fidx < plain) ? cbveclen : k;
      for (int n = 0; n < count; n++) {
        float sum = 0.0f;
        int pp = sFilt + n + 1;
        for (int j = 0; j < CB_FILTERLEN; j++) {
          sum += padded[pp++] * cbfiltersTbl[CB_FILTERLEN - 1 - j];
        }
        filtered[sFilt + n] = sum;
      }
      src = filtered;
      srcOff = 0;
    }
    if (index < plain || (index >= base_size && index - base_size < plain)) {
      // A plain lag: the cbveclen samples that start k before the end.
      System.arraycopy(src, srcOff + lMem - k, cbvec, cbOff, cbveclen);
      return;
    }
    // Lag k/2 repeated to fill the vector; its last 5 samples before the repeat are blended
    // with the samples one lag earlier, weights 0 to 0.8.
    int ihigh = k / 2;
    int ilow = ihigh - 5;
    System.arraycopy(src, srcOff + lMem - k / 2, cbvec, cbOff, ilow);
    float alfa = 0.0f;
    for (int j = ilow; j < ihigh; j++) {
      cbvec[cbOff + j] = (1.0f - alfa) * src[srcOff + lMem - k / 2 + j]
          + alfa * src[srcOff + lMem - k + j];
      alfa += 0.2f;
    }
    System.arraycopy(src, srcOff + lMem - k + ihigh, cbvec, cbOff + ihigh, cbveclen - ihigh);
  }

  /**
   * Sums nStages gain-scaled codebook vectors into decvector[decOff..decOff+veclen-1]. The first
   * gain uses the 32-level table scaled by 1; each later one the next smaller table scaled by the
   * previous gain.
   */
  public static void iCBConstruct(float[] decvector, int decOff, int[] index, int indexOff,
                                  int[] gain_index, int gainOff, float[] mem, int memOff,
                                  int lMem, int veclen, int nStages, IlbcCommonInst common) {
    float[] gain = common.cbGain;
    float[] cbvec = common.cbvec;

    gain[0] = gaindequant(gain_index[gainOff], 1.0f, 32);
    if (nStages > 1) {
      gain[1] = gaindequant(gain_index[gainOff + 1], Math.abs(gain[0]), 16);
    }
    if (nStages > 2) {
      gain[2] = gaindequant(gain_index[gainOff + 2], Math.abs(gain[1]), 8);
    }

    getCBvec(cbvec, 0, mem, memOff, index[indexOff], lMem, veclen, common);
    for (int j = 0; j < veclen; j++) {
      decvector[decOff + j] = gain[0] * cbvec[j];
    }
    for (int k = 1; k < nStages; k++) {
      getCBvec(cbvec, 0, mem, memOff, index[indexOff + k], lMem, veclen, common);
      for (int j = 0; j < veclen; j++) {
        decvector[decOff + j] += gain[k] * cbvec[j];
      }
    }
  }
}
