/*
 * Encodes a start-state segment of the residual. stateSearchW filters it with a
 * reversed-coefficient numerator over syntDenum, folds the tail back, picks a scale from the peak
 * and scales the samples. AbsQuantW then quantizes each sample with noise shaping by the weighting
 * filter. Results go to scale[0] and idxVec.
 */
package com.galvetix.codecs.ilbc;

/*----------------------------------------------------------------*
 *  predictive noise shaping encoding of scaled start state
 *---------------------------------------------------------------*/



public class StateSearchW implements IlbcDef,Constants {


  public static void stateSearchW(IlbcEncInst iLBCenc_inst,
                                  IlbcCommonInst iLBCcommon_inst,
                                  float[] residual,int residualOff,
                                  float[]syntDenum,int syntDenumOff,
                                  float[]weightDenum,int weightDenumOff,
                                  int[]scale,
                                  int[]idxVec,
                                  int len,
                                  int state_first) {
    int i;
    float maxVal;
    float scal;
    float[] tmpbuf;
    float[] numerator;
    float[] residualLongVec;
    int [] fout;

    tmpbuf = iLBCcommon_inst.tmpb;
    numerator = iLBCcommon_inst.numerator;
    residualLongVec = iLBCcommon_inst.foutbuf;
    fout = iLBCcommon_inst.fout;
        
	float[]dtmp=iLBCcommon_inst.dtmp;

	// State Search
    // Search for best start state

    /* approximate the scaling step for the state vector */

	dtmp[0]=0.0f;
	for(i=LPC_FILTERORDER;i-->0;){
		tmpbuf[i] = 0.0f;
		residualLongVec[i] = 0.0f;
	}

	// The numerator is syntDenum reversed, as in the decoder. The LPC_FILTERORDER leading zeros
	// give the filter empty history.
	for(i=LPC_FILTERORDER;i-->0;)numerator[i] = syntDenum[syntDenumOff + LPC_FILTERORDER-i];
	numerator[LPC_FILTERORDER] = syntDenum[syntDenumOff + 0];

	fout[0]=LPC_FILTERORDER;
	for (i=0;i<len;i++) {
		tmpbuf[fout[0]+i] = residual[residualOff + i];
		tmpbuf[fout[0]+len+i] = 0.0f;
	}
	Filter.ZeroPoleFilter(tmpbuf, fout[0], numerator, syntDenum,syntDenumOff, 2*len, LPC_FILTERORDER, residualLongVec,fout[0]);
    
	// Adding the output past len back onto the first len samples keeps what the filter spread
	// beyond the segment.
	for (i=len;i-->0;){
      residualLongVec[fout[0]+i] += residualLongVec[fout[0]+i+len];
	}    

    maxVal = residualLongVec[fout[0]+0];    

    // The loop keeps the signed sample with the largest square, and its magnitude is taken after.
    for (i=1;i<len;i++) {
      if ((residualLongVec[fout[0]+i]*residualLongVec[fout[0]+i]) >
          (maxVal*maxVal)) {
        maxVal = (residualLongVec[fout[0]+i]);
      }
    }

    if(maxVal<0){
      maxVal *=-1;
	}

    // Example: a peak of 3.2 is raised to 10, so log10 given to sort_sq is 1.
    if(maxVal < 10.0f) {
      maxVal = 10.0f;
	}

    //Quantize the step size

    Helpfun.sort_sq (dtmp,scale,(float)(Math.log(maxVal)/Math.log(10)),state_frgqTbl, 64);

	// scal is the inverse of the decoder's maxVal for the same index, so both sides agree on
	// level.
	scal = (float) 4.5 / (float)Math.pow(10,state_frgqTbl[scale[0]]);
    
    // Scaling of the residual to match the quantization table level

    for (i=0;i<len;i++) {
      residualLongVec[fout[0]+i] *= scal;
	}

    // Quantizing the residual vector
    AbsQuantW (iLBCenc_inst, iLBCcommon_inst, residualLongVec, fout[0], syntDenum,syntDenumOff, weightDenum,weightDenumOff, idxVec, len, state_first);
  }

  /*----------------------------------------------------------------*
   *  encoding of start state
   *---------------------------------------------------------------*/

  public static void AbsQuantW (IlbcEncInst iLBCenc_inst,
                         IlbcCommonInst iLBCcommon_inst,
                         float   in[], int ini,
                         float syntDenum[], int syntDenumOff,
                         float weightDenum[], int weightDenumOff,
                         int out[], int leni,
                         int state_first )
  { 
    int n, k, ioffset, index[];  

    float[] syntOutBuf = iLBCcommon_inst.syntOutBuf;
    float[] xq = iLBCcommon_inst.xq;

    xq[0] = 0.0f;
    index = iLBCcommon_inst.index;       
	 
    for (k=0; k<LPC_FILTERORDER ;k++){
      syntOutBuf[k]=0;
	}

    ioffset=LPC_FILTERORDER; 
    if(state_first==1){
		// Only samples up to the subframe boundary are weighted here. The rest are weighted with
		// the next subframe's filter when the loop reaches the boundary.
		Filter.AllPoleFilter(in,ini,weightDenum,weightDenumOff, SUBL,LPC_FILTERORDER );
    }else{
      Filter.AllPoleFilter(in,ini,weightDenum,weightDenumOff, iLBCenc_inst.state_short_len-SUBL,LPC_FILTERORDER);
    }
    for (n=0;n<leni;n++) {
      
      // The boundary is at SUBL when the state starts the block, otherwise at state_short_len -
      // SUBL.
      if( (state_first==1) && (n==SUBL) ){
        /* switch to the filters of the next subframe */
        syntDenumOff+=LPC_FILTERORDER+1;
        weightDenumOff+=LPC_FILTERORDER+1;

        Filter.AllPoleFilter(in,ini+n,weightDenum,weightDenumOff, leni-n,LPC_FILTERORDER);

      } 
      else if( (state_first == 0) && 
                   (n== (iLBCenc_inst.state_short_len - SUBL) ) ){
        /* switch to the filters of the next subframe */
        syntDenumOff+=LPC_FILTERORDER+1;
        weightDenumOff+=LPC_FILTERORDER+1;

        Filter.AllPoleFilter(in,ini+n,weightDenum,weightDenumOff, leni-n,LPC_FILTERORDER);
        
      }    
      
      // Filtering a zero gives the weighting filter's response to past quantized values only,
      // which is subtracted from the target.
      syntOutBuf[ioffset+n] = 0.0f;
	  
      Filter.AllPoleFilter(syntOutBuf, ioffset+n, weightDenum,weightDenumOff, 1,LPC_FILTERORDER);
      

      Helpfun.sort_sq (xq, index, in[ini+n]-syntOutBuf[ioffset+n], state_sq3Tbl, 8);
      
      out[n] = index[0];
      // The chosen level replaces the zero and is filtered, so later predictions include it.
      syntOutBuf[ioffset+n] = state_sq3Tbl[out[n]];

      Filter.AllPoleFilter(syntOutBuf,ioffset+n, weightDenum,weightDenumOff, 1, LPC_FILTERORDER);

    }
  }
}
