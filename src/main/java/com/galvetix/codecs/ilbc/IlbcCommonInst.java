package com.galvetix.codecs.ilbc;

/**
 * Scratch buffers shared by the encoder and decoder stages. They hold nothing between calls, so
 * one instance may serve an encoder and a decoder used by the same thread.
 */
public class IlbcCommonInst implements IlbcDef {
  /* lsf2a: polynomial evaluation */
  float[] a = new float[LPC_HALFORDER + 1];
  float[] b = new float[LPC_HALFORDER + 1];
  float[] p = new float[LPC_HALFORDER];
  float[] q = new float[LPC_HALFORDER];
  float[] a1 = new float[LPC_HALFORDER];
  float[] a2 = new float[LPC_HALFORDER];
  float[] b1 = new float[LPC_HALFORDER];
  float[] b2 = new float[LPC_HALFORDER];

  /* stateSearchW and AbsQuantW: filter history plus 2*state_short_len samples */
  float[] tmpb = new float[LPC_FILTERORDER + 2 * STATE_SHORT_LEN_30MS];
  float[] numerator = new float[LPC_FILTERORDER + 1];
  float[] foutbuf = new float[LPC_FILTERORDER + 2 * STATE_SHORT_LEN_30MS];
  int[] fout = new int[1];
  float[] dtmp = new float[1];
  float[] syntOutBuf = new float[LPC_FILTERORDER + STATE_SHORT_LEN_30MS];
  float[] xq = new float[1];
  int[] index = new int[1];

  /* stateConstructW */
  float[] tmpbufS = new float[LPC_FILTERORDER + 2 * STATE_SHORT_LEN_30MS];
  float[] numeratorS = new float[LPC_FILTERORDER + 1];
  float[] foutbufS = new float[LPC_FILTERORDER + 2 * STATE_SHORT_LEN_30MS];
  int[] foutS = new int[1];

  /* iCBConstruct and getCBvec */
  float[] cbGain = new float[CB_NSTAGES];
  float[] cbvec = new float[SUBL];
  float[] cbTmpbuf = new float[CB_MEML];
  float[] cbTempbuff2 = new float[CB_MEML + CB_FILTERLEN + 1];

  /* LPCdecode */
  float[] lsftmp = new float[LPC_FILTERORDER];
  float[] lp = new float[LPC_FILTERORDER + 1];
}
