package com.galvetix.codecs.ilbc;

/*----------------------------------------------------------------*
 *  pitch enhancer of the decoder: each 80-sample block is
 *  smoothed towards its neighbouring pitch cycles
 *---------------------------------------------------------------*/

public class Enhancer implements IlbcDef, Constants {

  /**
   * Stores in index[idx] the position of the element of array nearest to value (squared
   * error); the first of equal ones wins.
   */
  static void NearestNeighbor(int[] index, int idx, float[] array, float value,
                              int arlength) {
    float crit = array[0] - value;
    float bestcrit = crit * crit;
    index[idx] = 0;
    for (int i = 1; i < arlength; i++) {
      crit = array[i] - value;
      crit = crit * crit;
      if (crit < bestcrit) {
        bestcrit = crit;
        index[idx] = i;
      }
    }
  }

  /**
   * corr[corrOff+i] = sum over j of seq1[off1+i+j]*seq2[off2+j], for i = 0..dim1-dim2.
   */
  static void mycorr1(float[] corr, int corrOff, float[] seq1, int off1, int dim1,
                      float[] seq2, int off2, int dim2) {
    for (int i = 0; i <= dim1 - dim2; i++) {
      float sum = 0.0f;
      for (int j = 0; j < dim2; j++) {
        sum += seq1[off1 + i + j] * seq2[off2 + j];
      }
      corr[corrOff + i] = sum;
    }
  }

  /**
   * Upsamples the dim1 values of seq1 by ENH_UPS0 with the polyphase filters (2*hfl+1 taps),
   * taking zeros outside the sequence; the filters are shortened when the sequence is shorter
   * than they are.
   */
  static void enh_upsample(float[] useq1, float[] seq1, int dim1, int hfl) {
    int filterlength = 2 * hfl + 1;
    int phaseStart = 0;
    if (filterlength > dim1) {
      int hfl2 = dim1 / 2;
      phaseStart = hfl - hfl2;
      hfl = hfl2;
    }
    int phaseStride = filterlength;
    filterlength = 2 * hfl + 1;

    int pu = 0;
    // Outputs whose filter reaches before the first value.
    for (int i = hfl; i < filterlength; i++) {
      for (int j = 0; j < ENH_UPS0; j++) {
        int pp = j * phaseStride + phaseStart;
        float sum = 0.0f;
        for (int k = 0; k <= i; k++) {
          sum += seq1[i - k] * polyphaserTbl[pp + k];
        }
        useq1[pu++] = sum;
      }
    }
    // Full inner products.
    for (int i = filterlength; i < dim1; i++) {
      for (int j = 0; j < ENH_UPS0; j++) {
        int pp = j * phaseStride + phaseStart;
        float sum = 0.0f;
        for (int k = 0; k < filterlength; k++) {
          sum += seq1[i - k] * polyphaserTbl[pp + k];
        }
        useq1[pu++] = sum;
      }
    }
    // Outputs whose filter reaches past the last value.
    for (int q = 1; q <= hfl; q++) {
      for (int j = 0; j < ENH_UPS0; j++) {
        int pp = j * phaseStride + phaseStart + q;
        float sum = 0.0f;
        for (int k = 0; k < filterlength - q; k++) {
          sum += seq1[dim1 - 1 - k] * polyphaserTbl[pp + k];
        }
        useq1[pu++] = sum;
      }
    }
  }

  /**
   * Finds, at quarter-sample resolution, the segment near estSegPos that correlates best with
   * the block at centerStartPos, stores its start in updStartPos[upd] and writes the segment,
   * interpolated, to seg[segOff..segOff+ENH_BLOCKL-1].
   */
  static void refiner(float[] seg, int segOff, float[] updStartPos, int upd, float[] idata,
                      int idatal, int centerStartPos, float estSegPos,
                      IlbcDecInst dec) {
    float[] vect = dec.vect;
    float[] corrVec = dec.corrVec;
    float[] corrVecUps = dec.corrVecUps;

    int estSegPosRounded = (int) (estSegPos - 0.5);
    int searchSegStartPos = estSegPosRounded - ENH_SLOP;
    if (searchSegStartPos < 0) {
      searchSegStartPos = 0;
    }
    int searchSegEndPos = estSegPosRounded + ENH_SLOP;
    if (searchSegEndPos + ENH_BLOCKL >= idatal) {
      searchSegEndPos = idatal - ENH_BLOCKL - 1;
    }
    int corrdim = searchSegEndPos - searchSegStartPos + 1;

    mycorr1(corrVec, 0, idata, searchSegStartPos, corrdim + ENH_BLOCKL - 1,
        idata, centerStartPos, ENH_BLOCKL);
    enh_upsample(corrVecUps, corrVec, corrdim, ENH_FL0);
    int tloc = 0;
    float maxv = corrVecUps[0];
    for (int i = 1; i < ENH_UPS0 * corrdim; i++) {
      if (corrVecUps[i] > maxv) {
        tloc = i;
        maxv = corrVecUps[i];
      }
    }

    updStartPos[upd] = (float) searchSegStartPos + (float) tloc / (float) ENH_UPS0 + 1.0f;
    int tloc2 = tloc / ENH_UPS0;
    if (tloc > tloc2 * ENH_UPS0) {
      tloc2++;
    }
    // The samples around the segment, zero where they fall outside idata.
    int st = searchSegStartPos + tloc2 - ENH_FL0;
    for (int i = 0; i < ENH_VECTL; i++) {
      int s = st + i;
      vect[i] = (s >= 0 && s < idatal) ? idata[s] : 0.0f;
    }
    int fraction = tloc2 * ENH_UPS0 - tloc;

    mycorr1(seg, segOff, vect, 0, ENH_VECTL, polyphaserTbl, (2 * ENH_FL0 + 1) * fraction,
        2 * ENH_FL0 + 1);
  }

  /**
   * Smooths the middle block of sseq (2*hl+1 blocks) towards the weighted sum of the others,
   * limited so that the change keeps at most alpha0 of the block's energy.
   */
  static void smath(float[] odata, int oOff, float[] sseq, int hl, float alpha0,
                    IlbcDecInst dec) {
    float[] surround = dec.surround;
    float[] wt = dec.wt;

    for (int i = 1; i <= 2 * hl + 1; i++) {
      wt[i - 1] = 0.5f * (1 - (float) Math.cos(2 * PI * i / (2 * hl + 2)));
    }
    wt[hl] = 0.0f;
    for (int i = 0; i < ENH_BLOCKL; i++) {
      surround[i] = sseq[i] * wt[0];
    }
    for (int k = 1; k <= 2 * hl; k++) {
      if (k == hl) {
        continue;
      }
      int ps = k * ENH_BLOCKL;
      for (int i = 0; i < ENH_BLOCKL; i++) {
        surround[i] += sseq[ps + i] * wt[k];
      }
    }

    float w00 = 0.0f;
    float w10 = 0.0f;
    float w11 = 0.0f;
    int cur = hl * ENH_BLOCKL;
    for (int i = 0; i < ENH_BLOCKL; i++) {
      w00 += sseq[cur + i] * sseq[cur + i];
      w11 += surround[i] * surround[i];
      w10 += surround[i] * sseq[cur + i];
    }
    if (Math.abs(w11) < 1.0f) {
      w11 = 1.0f;
    }
    float C = (float) Math.sqrt(w00 / w11);

    // First the surround scaled to the block's energy; if that changes too much, the
    // constrained mix of surround and block.
    float errs = 0.0f;
    for (int i = 0; i < ENH_BLOCKL; i++) {
      odata[oOff + i] = C * surround[i];
      float err = sseq[cur + i] - odata[oOff + i];
      errs += err * err;
    }
    if (errs > alpha0 * w00) {
      if (w00 < 1) {
        w00 = 1;
      }
      float denom = (w11 * w00 - w10 * w10) / (w00 * w00);
      float A;
      float B;
      if (denom > 0.0001) {
        A = (float) Math.sqrt((alpha0 - alpha0 * alpha0 / 4) / denom);
        B = -alpha0 / 2 - A * w10 / w00;
        B = B + 1;
      } else {
        A = 0.0f;
        B = 1.0f;
      }
      for (int i = 0; i < ENH_BLOCKL; i++) {
        odata[oOff + i] = A * surround[i] + B * sseq[cur + i];
      }
    }
  }

  /**
   * Collects 2*hl+1 pitch-synchronous blocks into sseq: the block at centerStartPos in the
   * middle, hl earlier and hl later ones one pitch period apart each, refined by refiner; a
   * block that would run outside idata stays zero.
   */
  static void getsseq(float[] sseq, float[] idata, int idatal, int centerStartPos,
                      float[] period, float[] plocs, int periodl, int hl, IlbcDecInst dec) {
    float[] blockStartPos = dec.blockStartPos;
    int[] lagBlock = dec.lagBlock;
    float[] plocs2 = dec.plocs2;
    int centerEndPos = centerStartPos + ENH_BLOCKL - 1;

    NearestNeighbor(lagBlock, hl, plocs, 0.5f * (centerStartPos + centerEndPos), periodl);
    blockStartPos[hl] = (float) centerStartPos;
    System.arraycopy(idata, centerStartPos, sseq, ENH_BLOCKL * hl, ENH_BLOCKL);

    for (int q = hl - 1; q >= 0; q--) {
      blockStartPos[q] = blockStartPos[q + 1] - period[lagBlock[q + 1]];
      NearestNeighbor(lagBlock, q, plocs,
          blockStartPos[q] + ENH_BLOCKL_HALF - period[lagBlock[q + 1]], periodl);
      if (blockStartPos[q] - ENH_OVERHANG >= 0) {
        refiner(sseq, q * ENH_BLOCKL, blockStartPos, q, idata, idatal, centerStartPos,
            blockStartPos[q], dec);
      } else {
        fillZero(sseq, q * ENH_BLOCKL);
      }
    }

    for (int i = 0; i < periodl; i++) {
      plocs2[i] = plocs[i] - period[i];
    }
    for (int q = hl + 1; q <= 2 * hl; q++) {
      NearestNeighbor(lagBlock, q, plocs2, blockStartPos[q - 1] + ENH_BLOCKL_HALF, periodl);
      blockStartPos[q] = blockStartPos[q - 1] + period[lagBlock[q]];
      if (blockStartPos[q] + ENH_BLOCKL + ENH_OVERHANG < idatal) {
        refiner(sseq, q * ENH_BLOCKL, blockStartPos, q, idata, idatal, centerStartPos,
            blockStartPos[q], dec);
      } else {
        fillZero(sseq, q * ENH_BLOCKL);
      }
    }
  }

  private static void fillZero(float[] a, int off) {
    for (int i = 0; i < ENH_BLOCKL; i++) {
      a[off + i] = 0.0f;
    }
  }

  /**
   * Normalized cross correlation (t.r)^2/(r.r) of subl samples, 0 when t.r is not positive.
   */
  public static float xCorrCoef(float[] target, int tOff, float[] regressor, int rOff,
                                int subl) {
    float ftmp1 = 0.0f;
    float ftmp2 = 0.0f;
    for (int i = 0; i < subl; i++) {
      ftmp1 += target[tOff + i] * regressor[rOff + i];
      ftmp2 += regressor[rOff + i] * regressor[rOff + i];
    }
    if (ftmp1 > 0.0f) {
      return ftmp1 * ftmp1 / ftmp2;
    }
    return 0.0f;
  }

  /**
   * Appends the block in to the enhancer buffer, estimates the pitch of the new blocks at half
   * rate, smooths the lookahead of a concealed previous frame into the new data, and writes the
   * enhanced output (delayed by 40 samples for 20 ms, 80 for 30 ms) to out. Returns the pitch
   * lag for the PLC.
   */
  public static int enhancerInterface(float[] out, float[] in, IlbcDecInst iLBCdec_inst) {
    float[] enh_buf = iLBCdec_inst.enh_buf;
    float[] enh_period = iLBCdec_inst.enh_period;
    float[] plc_pred = iLBCdec_inst.plc_pred;
    float[] lpState = iLBCdec_inst.lpState;
    float[] downsampled = iLBCdec_inst.downsampled;
    int blockl = iLBCdec_inst.blockl;
    int inLen = ENH_NBLOCKS * ENH_BLOCKL + 120;
    int lag = 0;

    System.arraycopy(enh_buf, blockl, enh_buf, 0, ENH_BUFL - blockl);
    System.arraycopy(in, 0, enh_buf, ENH_BUFL - blockl, blockl);

    int plc_blockl = (iLBCdec_inst.mode == 30) ? ENH_BLOCKL : 40;
    // A 20 ms frame covers one block less, so processing moves one block on.
    int ioffset = (iLBCdec_inst.mode == 20) ? 1 : 0;

    int shift = 3 - ioffset;
    System.arraycopy(enh_period, shift, enh_period, 0, ENH_NBLOCKS_TOT - shift);

    // The filter state is the 6 samples right before the ones to be down sampled.
    int dsStart = (ENH_NBLOCKS_EXTRA + ioffset) * ENH_BLOCKL - 120;
    System.arraycopy(enh_buf, dsStart - 6, lpState, 0, 6);
    Filter.DownSample(enh_buf, dsStart, lpFilt_coefsTbl, inLen - ioffset * ENH_BLOCKL,
        lpState, downsampled);

    // Pitch of each new block at half rate: lags 10..59, stored doubled.
    for (int iblock = 0; iblock < ENH_NBLOCKS - ioffset; iblock++) {
      int pos = 60 + iblock * ENH_BLOCKL_HALF;
      lag = 10;
      float maxcc = xCorrCoef(downsampled, pos, downsampled, pos - lag, ENH_BLOCKL_HALF);
      for (int ilag = 11; ilag < 60; ilag++) {
        float cc = xCorrCoef(downsampled, pos, downsampled, pos - ilag, ENH_BLOCKL_HALF);
        if (cc > maxcc) {
          maxcc = cc;
          lag = ilag;
        }
      }
      enh_period[iblock + ENH_NBLOCKS_EXTRA + ioffset] = (float) lag * 2;
    }

    if (iLBCdec_inst.prev_enh_pl == 1) {
      // The previous frame was concealed: refine its lag on the new data, predict its
      // lookahead backwards from the new frame and cross-fade that into the buffer.
      int inlag = (int) enh_period[ENH_NBLOCKS_EXTRA + ioffset];
      lag = inlag - 1;
      float maxcc = xCorrCoef(in, 0, in, lag, plc_blockl);
      for (int ilag = inlag; ilag <= inlag + 1; ilag++) {
        float cc = xCorrCoef(in, 0, in, ilag, plc_blockl);
        if (cc > maxcc) {
          maxcc = cc;
          lag = ilag;
        }
      }
      enh_period[ENH_NBLOCKS_EXTRA + ioffset - 1] = (float) lag;

      int inPtr = lag - 1;
      int p1 = plc_blockl - 1;
      int start = (lag > plc_blockl) ? plc_blockl : lag;
      for (int isample = start; isample > 0; isample--) {
        plc_pred[p1--] = in[inPtr--];
      }
      int p2 = ENH_BUFL - 1 - blockl;
      for (int isample = plc_blockl - 1 - lag; isample >= 0; isample--) {
        plc_pred[p1--] = enh_buf[p2--];
      }

      // Limits the prediction to twice the RMS of what it replaces, easing over the last 10.
      float ftmp2 = 0.0f;
      float ftmp1 = 0.0f;
      for (int i = 0; i < plc_blockl; i++) {
        ftmp2 += enh_buf[ENH_BUFL - 1 - blockl - i] * enh_buf[ENH_BUFL - 1 - blockl - i];
        ftmp1 += plc_pred[i] * plc_pred[i];
      }
      ftmp1 = (float) Math.sqrt(ftmp1 / (float) plc_blockl);
      ftmp2 = (float) Math.sqrt(ftmp2 / (float) plc_blockl);
      if (ftmp1 > 2.0f * ftmp2 && ftmp1 > 0.0f) {
        for (int i = 0; i < plc_blockl - 10; i++) {
          plc_pred[i] *= 2.0f * ftmp2 / ftmp1;
        }
        for (int i = plc_blockl - 10; i < plc_blockl; i++) {
          plc_pred[i] *= (float) (i - plc_blockl + 10) * (1.0f - 2.0f * ftmp2 / ftmp1)
              / (float) (10) + 2.0f * ftmp2 / ftmp1;
        }
      }

      p1 = ENH_BUFL - 1 - blockl;
      for (int i = 0; i < plc_blockl; i++) {
        ftmp1 = (float) (i + 1) / (float) (plc_blockl + 1);
        enh_buf[p1] *= ftmp1;
        enh_buf[p1] += (1.0f - ftmp1) * plc_pred[plc_blockl - 1 - i];
        p1--;
      }
    }

    if (iLBCdec_inst.mode == 20) {
      for (int iblock = 0; iblock < 2; iblock++) {
        enhancer(out, iblock * ENH_BLOCKL, enh_buf, ENH_BUFL,
            (5 + iblock) * ENH_BLOCKL + 40, ENH_ALPHA0, enh_period, enh_plocsTbl,
            ENH_NBLOCKS_TOT, iLBCdec_inst);
      }
    } else if (iLBCdec_inst.mode == 30) {
      for (int iblock = 0; iblock < 3; iblock++) {
        enhancer(out, iblock * ENH_BLOCKL, enh_buf, ENH_BUFL,
            (4 + iblock) * ENH_BLOCKL, ENH_ALPHA0, enh_period, enh_plocsTbl,
            ENH_NBLOCKS_TOT, iLBCdec_inst);
      }
    }

    return lag * 2;
  }

  /**
   * Enhances the ENH_BLOCKL samples of idata at centerStartPos into odata[oOff..].
   */
  static void enhancer(float[] odata, int oOff, float[] idata, int idatal, int centerStartPos,
                       float alpha0, float[] period, float[] plocs, int periodl,
                       IlbcDecInst dec) {
    getsseq(dec.sseq, idata, idatal, centerStartPos, period, plocs, periodl, ENH_HL, dec);
    smath(odata, oOff, dec.sseq, ENH_HL, alpha0, dec);
  }
}
