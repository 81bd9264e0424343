package com.galvetix.codecs.ilbc;

/**
 * Encoder state. The public fields hold the mode setup; the package-private arrays are per-frame
 * scratch buffers sized for the 30 ms mode (240 samples, 6 subframes).
 */
public class IlbcEncInst implements IlbcDef {
  public int mode;        /* Flag for frame size mode */
  public int blockl;      /* Block length of frame size mode */
  public int nsub;        /* Number of subframes */
  public int nasub;       /* Number of analysis subframes */
  public int no_of_bytes; /* Number of bytes per frame */
  public int no_of_words; /* Number of words per frame */
  public int lpc_n;       /* Number of interpolated lpc vectors (1 or 2) */
  public int state_short_len; /* Length of quantized state for small residual
			 array in residual buffer */

  /* ULP bit allocation tables */
  public int[][] lsf_bits = new int[6][5];

  /**
   * In these tables the last index is the ULP class, as in the decoder's reads.
   */
  public int[] start_bits = new int[5];
  public int[] startfirst_bits = new int[5];
  public int[] scale_bits = new int[5];
  public int[] state_bits = new int[5];
  public int[][] extra_cb_index2 = new int[3][5];
  public int[][] extra_cb_gain = new int[3][5];
  public int[][][] cb_index2 = new int[6][3][5];
  public int[][][] cb_gain = new int[6][3][5];

  /**
   * Field initializers run in textual order, so this must stay below the arrays it is built from;
   * moved above them, it would receive null.
   */
  public IlbcUlpInst ULP_inst = new IlbcUlpInst(
      lsf_bits, start_bits, startfirst_bits,
      scale_bits, state_bits, extra_cb_index2,
      extra_cb_gain, cb_index2, cb_gain);

  public float[] anaMem = new float[LPC_FILTERORDER];   /* Analysis filter memory */
  public float[] lsfold = new float[LPC_FILTERORDER];   /* Old LSF for interpolation */
  public float[] lsfdeqold = new float[LPC_FILTERORDER];/* Old LSF for interpolation */
  public float[] lpc_buffer = new float[LPC_LOOKBACK + BLOCKL_MAX]; /* Analysis buffer */
  public float[] hpimem = new float[4]; /* Initial filter memory for HP filterin encoder */
  public float[] block = new float[BLOCKL_MAX];

  float[] data=new float[240];
  float[] residual=new float[240];
  float[] reverseResidual=new float[240];
  /**
   * One-element arrays serve as out-parameters.
   */
  int[] start=new int[1];
  int[] start2=new int[1];
  int[] idxForMax=new int[1];
  int[] idxVec=new int[80];
  float[] reverseDecresidual=new float[240];
  float[] mem=new float[147];
  int[] pos=new int[1];
  /**
   * 4 analysis subframes times 3 stages = 12.
   */
  int[] gain_index=new int[12];
  int[] extra_gain_index=new int[3];
  int[] cb_index=new int[12];
  int[] extra_cb_index=new int[3];
  int[] lsf_i=new int[6];
  int[] pbytes_index=new int[1];
  int[] state_first=new int[1];
  int[] firstpart=new int[1];
  float[] weightState=new float[10];
  /**
   * 6 subframes times 11 coefficients = 66.
   */
  float[] syntdenum=new float[66];
  float[] weightdenum=new float[66];
  float[] decresidual=new float[240];
  float[] tempbuff2=new float[155];
  float[] fssqEn=new float[6];
  float[] bssqEn=new float[6];
  /**
   * Two LSF sets of 10, for lpc_n = 2.
   */
  float[] lsf=new float[20];
  float[] lsfdeq=new float[20];
  float[] temp=new float[240];
  float[] lp1=new float[11];
  float[] lp2=new float[11];
  float[] r=new float[11];
  float[] lp=new float[11];
  float[] lsftmp=new float[10];
  float[] p=new float[5];
  float[] q=new float[5];
  float[] p_pre=new float[5];
  float[] q_pre=new float[5];
  float[] old_p=new float[1];
  float[] old_q=new float[1];
  float[] old=new float[1];
  int[] best_index=new int[1];
  float[] max_measure=new float[1];
  float[] gain=new float[1];
  float[] gains=new float[3];
  float[] target=new float[40];
  float[] buf=new float[207];
  float[] invenergy=new float[256];
  float[] energy=new float[256];
  float[] cbvectors = new float [147];
  float[] cvec = new float [40];
  float[] aug_vec = new float [40];
}
