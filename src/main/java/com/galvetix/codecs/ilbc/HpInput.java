package com.galvetix.codecs.ilbc;

/*----------------------------------------------------------------*
 *  high-pass filter of the encoder input
 *---------------------------------------------------------------*/

public class HpInput implements Constants {

  /**
   * Second-order high-pass over len samples: the zeros first, then the poles. mem holds the
   * last two inputs (mem[0], mem[1]) and the last two outputs (mem[2], mem[3]).
   */
  public static void hpInput(float[] In, int len, float[] Out, float[] mem) {
    for (int i = 0; i < len; i++) {
      float o = hpi_zero_coefsTbl[0] * In[i];
      o += hpi_zero_coefsTbl[1] * mem[0];
      o += hpi_zero_coefsTbl[2] * mem[1];
      mem[1] = mem[0];
      mem[0] = In[i];
      Out[i] = o;
    }
    for (int i = 0; i < len; i++) {
      Out[i] -= hpi_pole_coefsTbl[1] * mem[2];
      Out[i] -= hpi_pole_coefsTbl[2] * mem[3];
      mem[3] = mem[2];
      mem[2] = Out[i];
    }
  }
}
