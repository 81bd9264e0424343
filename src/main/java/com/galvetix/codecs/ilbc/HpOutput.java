package com.galvetix.codecs.ilbc;

/*----------------------------------------------------------------*
 *  high-pass filter of the decoded output
 *---------------------------------------------------------------*/

public class HpOutput implements Constants {

  /**
   * Second-order high-pass over len samples: the zeros first, then the poles. mem holds the
   * last two inputs (mem[0], mem[1]) and the last two outputs (mem[2], mem[3]).
   */
  public static void hpOutput(float[] In, int len, float[] Out, float[] mem) {
    for (int i = 0; i < len; i++) {
      float o = hpo_zero_coefsTbl[0] * In[i];
      o += hpo_zero_coefsTbl[1] * mem[0];
      o += hpo_zero_coefsTbl[2] * mem[1];
      mem[1] = mem[0];
      mem[0] = In[i];
      Out[i] = o;
    }
    for (int i = 0; i < len; i++) {
      Out[i] -= hpo_pole_coefsTbl[1] * mem[2];
      Out[i] -= hpo_pole_coefsTbl[2] * mem[3];
      mem[3] = mem[2];
      mem[2] = Out[i];
    }
  }
}
