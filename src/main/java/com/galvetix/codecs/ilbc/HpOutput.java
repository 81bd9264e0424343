package com.galvetix.codecs.ilbc;

/*----------------------------------------------------------------*
 *  high-pass filter of the decoded output
 *---------------------------------------------------------------*/

public class HpOutput implements Constants {

  public static void hpOutput(float[] In, int len, float[] Out, float[] mem) {
    hpFilter(In, len, Out, mem, hpo_zero_coefsTbl, hpo_pole_coefsTbl);
  }

  /**
   * Second-order high-pass over len samples: the zeros first, then the poles. mem holds the
   * last two inputs (mem[0], mem[1]) and the last two outputs (mem[2], mem[3]). The encoder's
   * input filter (HpInput) is the same with its own coefficients.
   */
  static void hpFilter(float[] In, int len, float[] Out, float[] mem, float[] zeroCoefs, float[] poleCoefs) {
    for (int i = 0; i < len; i++) {
      float o = zeroCoefs[0] * In[i];
      o += zeroCoefs[1] * mem[0];
      o += zeroCoefs[2] * mem[1];
      mem[1] = mem[0];
      mem[0] = In[i];
      Out[i] = o;
    }
    for (int i = 0; i < len; i++) {
      Out[i] -= poleCoefs[1] * mem[2];
      Out[i] -= poleCoefs[2] * mem[3];
      mem[3] = mem[2];
      mem[2] = Out[i];
    }
  }
}
