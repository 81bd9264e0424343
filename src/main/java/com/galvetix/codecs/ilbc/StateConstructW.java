/*
 * Rebuilds a start-state segment on the decoder side from a scale index and per-sample indices. It
 * mirrors the scaling and filtering in the state search.
 */
package com.galvetix.codecs.ilbc;

/*----------------------------------------------------------------*
 *  decoding of the start state
 *---------------------------------------------------------------*/

public class StateConstructW implements IlbcDef, Constants {


  public static void stateConstructW( int idxForMax, 
                               int[] idxVec, 
                               float[]syntDenum,int syntDenumOff,
                               float[] Out,int oni,
                               int len,
                               IlbcCommonInst iLBCcommon_inst) {
    float maxVal;
  	int i;

    float[]  sampleVal = iLBCcommon_inst.tmpbufS;
    float[]  numerator = iLBCcommon_inst.numeratorS;
    float[]  sampleAr =iLBCcommon_inst.foutbufS;
    int []   fout = iLBCcommon_inst.foutS;

	int sari;

    maxVal = (float)Math.pow(10.0,state_frgqTbl[idxForMax])/(float)4.5;

    for (i=0;i<LPC_FILTERORDER;i++) {
      sampleVal[i] = (float)0.0;
      sampleAr[i] = (float)0.0;
    }

    // The numerator is syntDenum with its coefficient order reversed.
    for (i=LPC_FILTERORDER;i-->0;)numerator[i] = syntDenum[syntDenumOff + LPC_FILTERORDER-i];

	numerator[LPC_FILTERORDER] = syntDenum[syntDenumOff + 0];

    fout[0] = LPC_FILTERORDER;

    for (i=0;i<len;i++) {
      // Indices are read last to first, so the filter runs over the state in reverse time.
      sampleVal[fout[0] + i] = maxVal*state_sq3Tbl[idxVec[len-i-1]];
    }
    for (i=len;i<(2*len);i++) {
      sampleVal[fout[0] + i] = (float)0.0;
    }
    Filter.ZeroPoleFilter(sampleVal,fout[0],numerator,syntDenum,syntDenumOff,2*len,LPC_FILTERORDER,sampleAr,fout[0]);

	// Time is reversed again, and the tail from the zero padding is added back onto the first len
	// samples.
	sari=fout[0]+len-1;
	for (i=0;i<len;i++) {
      Out[oni + i] = sampleAr[sari - i] + sampleAr [fout[0] + 2 * len - 1 - i];
    }
  }

}
