package com.galvetix.codecs.ilbc;

/*----------------------------------------------------------------*
 *  LP synthesis filter.
 *---------------------------------------------------------------*/

public   class SyntFilter implements IlbcDef {


  /**
   * In-place 10th-order all-pole filter; a[ai] is not read. For the first 10 samples, missing past
   * outputs come from mem, with mem[9] the newest. Afterwards mem holds the last 10 outputs, so
   * len must be at least 10.
   */
  static void syntFilter(
        float[] Out, int oi,          /* (i/o) Signal to be filtered */
        float[] a, int ai,           /* (i) LP parameters */
        int len,                        /* (i) Length of signal */
        float[] mem                       /* (i/o) Filter state */
        )
  {
    int i, j;
    int sfi;
	int ofi, arI;
	int aj;

    sfi = oi;

    /* first samples: past output partly taken from the filter state */
    for (i=0; i<LPC_FILTERORDER; i++) {
      ofi = oi+i-1;
      arI=ai + 1;
      for (j=i; j>0; j--) {
        Out[sfi] -= a[arI++] * Out[ofi--];
      }
      aj=LPC_FILTERORDER-1;
	  arI=ai + i + 1;
      for (j=LPC_FILTERORDER; j>i; j--) {
        Out[sfi] -= a[arI++] * mem[aj--];
      }

      sfi++;
    }
    for (i=LPC_FILTERORDER; i<len; i++) {
      ofi=oi+i-1;
      arI=ai + 1;

      for (j=0; j<LPC_FILTERORDER; j++) {
        Out[sfi] -= a[arI++] * Out[ofi--];
      }
      sfi++;
    }
    ofi = oi+len-LPC_FILTERORDER;
    for (j=0; j<LPC_FILTERORDER; j++) {
      mem[j] = Out[ofi+j];
    }
  }
}
