package com.galvetix.codecs.ilbc;

/*----------------------------------------------------------------*
 *  all-pole, all-zero and pole-zero filters, and the
 *  low-pass decimation used by the enhancer
 *---------------------------------------------------------------*/

public class Filter implements IlbcDef {

  /**
   * In-place all-pole filter over InOut[off..off+lengthInOut-1]. The orderCoef samples before off
   * are the filter state and stay unchanged; Coef[coefOff] is taken as 1 and not read.
   */
  public static void AllPoleFilter(float[] InOut, int off, float[] Coef, int coefOff,
                                   int lengthInOut, int orderCoef) {
    for (int n = off; n < off + lengthInOut; n++) {
      for (int k = 1; k <= orderCoef; k++) {
        InOut[n] -= Coef[coefOff + k] * InOut[n - k];
      }
    }
  }

  /**
   * All-zero filter: Out[outOff+n] = sum of Coef[k]*In[inOff+n-k], k = 0..orderCoef, so the
   * orderCoef samples before inOff are read as the state.
   */
  public static void AllZeroFilter(float[] In, int inOff, float[] Coef, int lengthInOut,
                                   int orderCoef, float[] Out, int outOff) {
    for (int n = 0; n < lengthInOut; n++) {
      float o = Coef[0] * In[inOff + n];
      for (int k = 1; k <= orderCoef; k++) {
        o += Coef[k] * In[inOff + n - k];
      }
      Out[outOff + n] = o;
    }
  }

  /**
   * All-zero section with ZeroCoef, then the all-pole section with PoleCoef[poleOff..], in
   * place on Out. Both read orderCoef samples of state before their offsets.
   */
  public static void ZeroPoleFilter(float[] In, int inOff, float[] ZeroCoef,
                                    float[] PoleCoef, int poleOff, int lengthInOut,
                                    int orderCoef, float[] Out, int outOff) {
    AllZeroFilter(In, inOff, ZeroCoef, lengthInOut, orderCoef, Out, outOff);
    AllPoleFilter(Out, outOff, PoleCoef, poleOff, lengthInOut, orderCoef);
  }

  /**
   * Low-pass filters lengthIn samples of In from inOff with the FILTERORDER_DS taps of Coef and
   * keeps every FACTOR_DS-th output, starting at DELAY_DS. Samples before inOff come from
   * state (newest last); one more output is made from the last samples with zeros after them.
   */
  public static void DownSample(float[] In, int inOff, float[] Coef, int lengthIn,
                                float[] state, float[] Out) {
    int outPos = 0;
    for (int i = DELAY_DS; i < lengthIn; i += FACTOR_DS) {
      float o = 0.0f;
      int c = 0;
      int stop = (i < FILTERORDER_DS) ? i + 1 : FILTERORDER_DS;
      for (int j = 0; j < stop; j++) {
        o += Coef[c++] * In[inOff + i - j];
      }
      int s = FILTERORDER_DS - 2;
      for (int j = i + 1; j < FILTERORDER_DS; j++) {
        o += Coef[c++] * state[s--];
      }
      Out[outPos++] = o;
    }
    // The tail: positions past the input see only its last samples.
    for (int i = lengthIn + FACTOR_DS; i < lengthIn + DELAY_DS; i += FACTOR_DS) {
      float o = 0.0f;
      int c = i - lengthIn;
      for (int j = 0; j < FILTERORDER_DS - (i - lengthIn); j++) {
        o += Coef[c++] * In[inOff + lengthIn - 1 - j];
      }
      Out[outPos++] = o;
    }
  }
}
