package com.galvetix.codecs.ilbc;

/*----------------------------------------------------------------*
 *  LPC routines for the encoder
 *---------------------------------------------------------------*/
public class LPCencode implements IlbcDef, Constants {

  /*----------------------------------------------------------------*
   *  lpc encoder
   *---------------------------------------------------------------*/

  public static void lpcencode(float[] syntdenum, float[] weightdenum, int[] lpc_idx, 
                               float[] in,IlbcEncInst iLBCenc_inst, IlbcCommonInst iLBCcommon_inst) {
    // LPC analysis writes its LSF sets straight into the encoder's lsf array, and the
    // interpolation below reads them from there.
    float[] lsf =iLBCenc_inst.lsf;

    // Dequantized sets land in lsfdeq. The stability check below runs on these only, not on the
    // unquantized lsf sets.
    float[] lsfdeq=iLBCenc_inst.lsfdeq;
 
	
    /* LPC analysis */

    SimpleAnalysis(lsf, in, iLBCenc_inst);

    /* quantization */

    SimplelsfQ(lsfdeq, lpc_idx, lsf, iLBCenc_inst.lpc_n);

    
    /* check for stability of lsf coefficients */

    Helpfun.LSF_check(lsfdeq, LPC_FILTERORDER, iLBCenc_inst.lpc_n);


    /* Generate the synthesis and weighted LP parameters */

    SimpleInterpolateLSF(syntdenum,weightdenum,
                         lsf, lsfdeq, iLBCenc_inst.lsfold, iLBCenc_inst.lsfdeqold,
                         LPC_FILTERORDER, iLBCenc_inst, iLBCcommon_inst); 
  }

  /**
   * Appends the new block to a 300-sample history and derives lpc_n LSF sets of 10 values each,
   * with set k at lsf[k*10]. Every window is 240 samples long. All but the last start at sample 0;
   * the last starts at 60, so it ends at the newest sample.
   */
  public static void SimpleAnalysis(float[] lsf, 
                                    float[] in, 
                                    IlbcEncInst iLBCenc_inst) {
    int k;
    float[] temp = iLBCenc_inst.temp;
    float[] lp1 = iLBCenc_inst.lp1;
    float[] lp2 = iLBCenc_inst.lp2;
    float[] r = iLBCenc_inst.r;
    int shift;
	int hpi, ini;

    // The new block fills the tail of the buffer. blockl 240 gives shift 60, and blockl 160 gives
    // shift 140.
    shift = LPC_LOOKBACK+BLOCKL_MAX-iLBCenc_inst.blockl;

    for(k=0;k<iLBCenc_inst.blockl;k++){
      iLBCenc_inst.lpc_buffer[shift+k] = in[k];
    }

    for(k=0;k<iLBCenc_inst.lpc_n;k++){
      
      if(k<(iLBCenc_inst.lpc_n-1)){
        /* windowing */
        Helpfun.window(temp, lpc_winTbl, iLBCenc_inst.lpc_buffer, 0, BLOCKL_MAX);
      } else {
		  // 60 + 240 = 300, so this window covers exactly the newest 240 samples.
        /* No lookahead, last window is assymetric */
        Helpfun.window(temp, lpc_asymwinTbl, iLBCenc_inst.lpc_buffer, LPC_LOOKBACK, BLOCKL_MAX);
      }

      /* Calculate autocorrelation from windowed residual */
      /* and disable very low frequencies by a window     */

      Helpfun.autocorr(r, temp, BLOCKL_MAX, LPC_FILTERORDER);
      // The lag window covers the 11 lags 0..10 and is applied to r in place.
      Helpfun.window(r, r, lpc_lagwinTbl, 0, LPC_FILTERORDER+1);

      /* Calculate the LP filter coefficients from the     */
      /* autocorrelation using Levinson-Durbin algorithm */
		
      Helpfun.levdurb(lp1, temp, r, LPC_FILTERORDER);
	  /* store lp coefficients tentatively in lp2[] */
      Helpfun.bwexpand(lp2, 0, lp1, LPC_CHIRP_SYNTDENUM, LPC_FILTERORDER+1);

      /* Calculate the LSF's corresponding to the LP coefficients */
      /* Note, LSFs are packed into a matrix index from 0 and up   */
      Lsf.a2lsf(lsf, k * LPC_FILTERORDER, lp2, iLBCenc_inst);
    }

    /* Update the lookahead buffer */

	hpi=0;
	// This equals blockl, so the last shift samples move to the front (240..299 when blockl is
	// 240). That leaves room for the next block at offset shift.
	ini=LPC_LOOKBACK+BLOCKL_MAX-shift;
    for(k=0;k<shift;k++){
		iLBCenc_inst.lpc_buffer[hpi++] = iLBCenc_inst.lpc_buffer[ini++];
    }
  }

  /*----------------------------------------------------------------*
   *  lsf quantizer
   *---------------------------------------------------------------*/

  public static void SimplelsfQ(float decoded_lsfs[], /* dequantized lsf coefficients   */
							    int[] index,          /* quantization index */
                                float in[],         /* vector to quantize */
                                int lpc_n  )        /* number of lsf sets to quantize */
  {
    /* Quantize first LSF with memoryless split VQ */
    Helpfun.SplitVQ(decoded_lsfs, 0, index, 0, in, 0, lsfCbTbl, 
                    LSF_NSPLIT, dim_lsfCbTbl, size_lsfCbTbl);

    // Each set takes 3 split indices, so the second set uses index[3..5] and decoded_lsfs[10..19].
    // Any lpc_n other than 2 quantizes one set.
    if(lpc_n==2){
      /* Quantize second LSF with memoryless split VQ */
      Helpfun.SplitVQ(decoded_lsfs, LPC_FILTERORDER, index, LSF_NSPLIT, in, LPC_FILTERORDER, lsfCbTbl,
                      LSF_NSPLIT, dim_lsfCbTbl, size_lsfCbTbl);
    }
  }

  /*----------------------------------------------------------------*
   *  lsf interpolator and conversion from lsf to a coefficients
   *---------------------------------------------------------------*/

  public static void SimpleInterpolateLSF(float syntdenum[], /* denominator of synthesis filter */
                                          float PweightDenum[], /* denominator of weighting filter */
                                          float lsf[],  /* lsf coefficient vector */
                                          float lsfdeq[],    /* dequantized lsf coefficient */
                                          float lsfold[],    /* lsf from last frame */
                                          float lsfdeqold[], /* dequantized lsf from last frame */
                                          int length,        /* length of lsf vector */
                                          IlbcEncInst iLBCenc_inst,   /* the encoder state structure */
                                          IlbcCommonInst iLBCcommon_inst) {
    int i,j,aptr;
    float lp[] = iLBCenc_inst.lp;

    // syntdenum gets filters from the dequantized LSFs, length+1 = 11 coefficients per subframe,
    // stacked. PweightDenum gets filters from the unquantized LSFs, bandwidth-expanded by 0.4222.
    if(iLBCenc_inst.mode==30) {
      /* sub-frame 1: Interpolation between old and first set of
         LSF coefficients */
      // lp is reused as scratch, so each copy into syntdenum must happen before the next interpolation
      // overwrites it.
      LSFinterpolate2a_enc(lp, lsfdeqold, lsfdeq,0 ,    
                           lsf_weightTbl_30ms[0], length, iLBCenc_inst, iLBCcommon_inst);

      for(i=0;i<length+1;i++){
        syntdenum[i] = lp[i];
      }
      LSFinterpolate2a_enc(lp, lsfold, lsf, 0,
                           lsf_weightTbl_30ms[0], length, iLBCenc_inst, iLBCcommon_inst);

      Helpfun.bwexpand(PweightDenum, 0, lp, LPC_CHIRP_WEIGHTDENUM, length+1);
	  // Offset of subframe 1 in both syntdenum and PweightDenum.
	  aptr = length+1;
      /* sub-frames 2 to 6: interpolation between first set of LSF
         coefficients and second set of LSF coefficients */

      for(j=1;j<iLBCenc_inst.nsub;j++){
        // Interpolates between the first and second set of this frame: lsf2 is the same array read
        // at offset length.
        LSFinterpolate2a_enc(lp, lsfdeq, lsfdeq, length,
                             lsf_weightTbl_30ms[j], length, iLBCenc_inst, iLBCcommon_inst);
        for(i=0;i<length+1;i++){
          syntdenum[i+aptr] = lp[i];
        }
        LSFinterpolate2a_enc(lp, lsf, lsf, length,
                             lsf_weightTbl_30ms[j], 
                             length, iLBCenc_inst, iLBCcommon_inst);
        Helpfun.bwexpand(PweightDenum, aptr, lp, LPC_CHIRP_WEIGHTDENUM, length+1);
        aptr += length+1;
      }
    } else { /* iLBCenc_inst.mode = 20 */
      // With one LSF set per frame, every subframe blends the previous frame's set with the
      // current one, using lsf_weightTbl_20ms.
      aptr = 0;
      /* interpolation between the   set of LSF
         coefficients from previous frame and the
         set of LSF coefficients for the current frame */

      for(i=0;i<iLBCenc_inst.nsub;i++){
        LSFinterpolate2a_enc(lp, lsfdeqold, lsfdeq,0,
                     lsf_weightTbl_20ms[i], length, iLBCenc_inst, iLBCcommon_inst);
        for(j=0;j<length+1;j++){
          syntdenum[j+aptr] = lp[j];
        }
        LSFinterpolate2a_enc(lp, lsfold, lsf, 0,
                     lsf_weightTbl_20ms[i], length, iLBCenc_inst, iLBCcommon_inst);
        Helpfun.bwexpand(PweightDenum, aptr, lp, LPC_CHIRP_WEIGHTDENUM, length+1);
        aptr += length+1;
      } 
    }
 

    /* update memory */

    if(iLBCenc_inst.mode==30) {
		// The second set, at offset length, becomes the history for the next 30 ms frame. In 20 ms
		// mode the only set is kept.
      for(i=0;i<length;i++){
        lsfold[i] = lsf[i+length];
        lsfdeqold[i] = lsfdeq[i+length];
      }
    } else {
      for(i=0;i<length;i++){
        lsfold[i] = lsf[i];
        lsfdeqold[i] = lsfdeq[i];
      }
    }	
  }



  /*----------------------------------------------------------------*
   *  interpolation between two sets of lsf coefficients and
   *  conversion of the result to lpc coefficients
   *---------------------------------------------------------------*/

  public static void LSFinterpolate2a_enc(float a[],     /* lpc coefficients */
                             float lsf1[],  /* first set of lsf coefficients */
                             float lsf2[],  /* second set of lsf coefficients */
                             int lsf2i,  /* offset of the second set of lsf coefficients */
                             float coef,    /* weighting coefficient to use between
                                               lsf1 and lsf2 */
                             long length,    /* length of coefficient vectors */
                             IlbcEncInst iLBCenc_inst,
                             IlbcCommonInst iLBCcommon_inst) {
    // lsf2a rescales its input in place, so interpolating into this scratch buffer leaves lsf1 and
    // lsf2 untouched.
    float[] tmpbuf = iLBCenc_inst.lsftmp;
    /* interpolate LSF */

    Helpfun.interpolate(tmpbuf, lsf1, lsf2, lsf2i, coef, length);
    /* Compute the filter coefficients from the LSF coefficients */

    Lsf.lsf2a(a, tmpbuf, iLBCcommon_inst);
  }

}
