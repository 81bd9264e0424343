package com.galvetix.codecs.ilbc;

/*----------------------------------------------------------------*
 *  decoding of the start state
 *---------------------------------------------------------------*/

public class StateConstructW implements IlbcDef, Constants {


  /**
   * Decoder side of stateSearchW. Dequantizes len samples and filters them time-reversed through
   * the filter whose numerator is the reversed denominator. Then reverses back and folds the tail.
   */
  public static void stateConstructW( int idxForMax, 
                               int[] idxVec, 
                               float[]syntDenum,int syntDenumOff,
                               float[] Out,int oni,
                               int len,
                               IlbcCommonInst iLBCcommon_inst) {
    int k;
    float numerator;
  	int i;
	float temp;

    float[]  sampleVal = iLBCcommon_inst.tmpbufS;
    float[]  sampleMa = iLBCcommon_inst.numeratorS;
    float[]  sampleAr =iLBCcommon_inst.foutbufS;
    int []   Sfo = iLBCcommon_inst.foutS;

	int sari;

    // Undoes the encoder's 4.5 / 10^x scaling.
    numerator = (float)Math.pow(10.0,state_frgqTbl[idxForMax])/(float)4.5;

    for (i=0;i<10;i++) {
      sampleVal[i] = (float)0.0;
      sampleAr[i] = (float)0.0;
    }

    for (i=10;i-->0;)sampleMa[i] = syntDenum[syntDenumOff + 10-i];

	sampleMa[10] = syntDenum[syntDenumOff + 0];

    Sfo[0] = 10;

    k=len;
    for (i=0;i<k;i++) {
      // Reading idxVec backwards reverses time.
      sampleVal[Sfo[0] + i] = numerator*state_sq3Tbl[idxVec[k-i-1]];
    }
    for (i=len;i<(2*len);i++) {
      sampleVal[Sfo[0] + i] = (float)0.0;
    }
    Filter.ZeroPoleFilter(sampleVal,Sfo[0],sampleMa,syntDenum,syntDenumOff,2*len,10,sampleAr,Sfo[0]);

	sari=Sfo[0]+len-1;
	temp=2 * len - 1;
	for (i=0;i<len;i++) {
      // Out[i] = y[len-1-i] + y[2len-1-i], so the buffers need 10 + 2*len entries.
      Out[oni + i] = sampleAr[sari - i] + sampleAr [Sfo[0] + (int)temp - i];
    }
  }

}
