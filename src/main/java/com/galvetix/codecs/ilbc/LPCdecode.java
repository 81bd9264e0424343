package com.galvetix.codecs.ilbc;

/*----------------------------------------------------------------*
 *  LPC routines for the decoder
 *---------------------------------------------------------------*/

public class LPCdecode implements IlbcDef, Constants {

  /**
   * Interpolates lsf1 and lsf2[lsf2off..] with weight coef on lsf1 and turns the result into the
   * 11 filter coefficients of a.
   */
  static void LSFinterpolate2a_dec(float[] a, float[] lsf1, float[] lsf2, int lsf2off,
                                   float coef, int length, IlbcCommonInst common) {
    float[] lsftmp = common.lsftmp;
    Helpfun.interpolate(lsftmp, lsf1, lsf2, lsf2off, coef, length);
    Lsf.lsf2a(a, lsftmp, common);
  }

  /**
   * Looks up lpc_n LSF sets from the split codebook: set s uses index[3s..3s+2] and fills
   * lsfdeq[10s..10s+9].
   */
  public static void SimplelsfDEQ(float[] lsfdeq, int[] index, int lpc_n) {
    for (int set = 0; set < lpc_n; set++) {
      int pos = set * LPC_FILTERORDER;
      int cbPos = 0;
      for (int i = 0; i < LSF_NSPLIT; i++) {
        int dim = dim_lsfCbTbl[i];
        int start = cbPos + index[set * LSF_NSPLIT + i] * dim;
        for (int j = 0; j < dim; j++) {
          lsfdeq[pos + j] = lsfCbTbl[start + j];
        }
        pos += dim;
        cbPos += size_lsfCbTbl[i] * dim;
      }
    }
  }

  /**
   * Per-subframe synthesis filters (syntdenum) and weighting filters (weightdenum, bandwidth
   * expanded) from the decoded LSFs, interpolated with the previous frame's last set, which is
   * then replaced.
   */
  public static void DecoderInterpolateLSF(float[] syntdenum, float[] weightdenum,
                                           float[] lsfdeq, int length,
                                           IlbcDecInst iLBCdec_inst, IlbcCommonInst common) {
    float[] lp = common.lp;
    int lpLength = length + 1;
    int pos = 0;
    if (iLBCdec_inst.mode == 30) {
      // Subframe 0 blends the old set with the first; subframes 1..5 blend the first with
      // the second.
      for (int i = 0; i < iLBCdec_inst.nsub; i++) {
        if (i == 0) {
          LSFinterpolate2a_dec(lp, iLBCdec_inst.lsfdeqold, lsfdeq, 0,
              lsf_weightTbl_30ms[0], length, common);
        } else {
          LSFinterpolate2a_dec(lp, lsfdeq, lsfdeq, length,
              lsf_weightTbl_30ms[i], length, common);
        }
        System.arraycopy(lp, 0, syntdenum, pos, lpLength);
        Helpfun.bwexpand(weightdenum, pos, lp, LPC_CHIRP_WEIGHTDENUM, lpLength);
        pos += lpLength;
      }
      System.arraycopy(lsfdeq, length, iLBCdec_inst.lsfdeqold, 0, length);
    } else {
      for (int i = 0; i < iLBCdec_inst.nsub; i++) {
        LSFinterpolate2a_dec(lp, iLBCdec_inst.lsfdeqold, lsfdeq, 0,
            lsf_weightTbl_20ms[i], length, common);
        System.arraycopy(lp, 0, syntdenum, pos, lpLength);
        Helpfun.bwexpand(weightdenum, pos, lp, LPC_CHIRP_WEIGHTDENUM, lpLength);
        pos += lpLength;
      }
      System.arraycopy(lsfdeq, 0, iLBCdec_inst.lsfdeqold, 0, length);
    }
  }
}
