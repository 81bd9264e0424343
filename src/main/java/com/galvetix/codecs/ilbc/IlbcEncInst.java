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

  float[] data=new float[BLOCKL_MAX];
  float[] residual=new float[BLOCKL_MAX];
  float[] reverseResidual=new float[BLOCKL_MAX];
  /**
   * One-element arrays serve as out-parameters.
   */
  int[] start=new int[1];
  int[] start2=new int[1];
  int[] idxForMax=new int[1];
  int[] idxVec=new int[STATE_LEN];
  float[] reverseDecresidual=new float[BLOCKL_MAX];
  float[] mem=new float[CB_MEML];
  int[] pos=new int[1];
  int[] gain_index=new int[NASUB_MAX * CB_NSTAGES];
  int[] extra_gain_index=new int[CB_NSTAGES];
  int[] cb_index=new int[NASUB_MAX * CB_NSTAGES];
  int[] extra_cb_index=new int[CB_NSTAGES];
  int[] lsf_i=new int[LSF_NSPLIT * LPC_N_MAX];
  int[] pbytes_index=new int[1];
  int[] state_first=new int[1];
  int[] firstpart=new int[1];
  float[] weightState=new float[LPC_FILTERORDER];
  float[] syntdenum=new float[NSUB_MAX * (LPC_FILTERORDER + 1)];
  float[] weightdenum=new float[NSUB_MAX * (LPC_FILTERORDER + 1)];
  float[] decresidual=new float[BLOCKL_MAX];
  float[] tempbuff2=new float[155];
  float[] fssqEn=new float[NSUB_MAX];
  float[] bssqEn=new float[NSUB_MAX];
  float[] lsf=new float[LPC_FILTERORDER * LPC_N_MAX];
  float[] lsfdeq=new float[LPC_FILTERORDER * LPC_N_MAX];
  float[] temp=new float[BLOCKL_MAX];
  float[] lp1=new float[LPC_FILTERORDER + 1];
  float[] lp2=new float[LPC_FILTERORDER + 1];
  float[] r=new float[LPC_FILTERORDER + 1];
  float[] lp=new float[LPC_FILTERORDER + 1];
  float[] lsftmp=new float[LPC_FILTERORDER];
  float[] p=new float[LPC_HALFORDER];
  float[] q=new float[LPC_HALFORDER];
  float[] p_pre=new float[LPC_HALFORDER];
  float[] q_pre=new float[LPC_HALFORDER];
  float[] old_p=new float[1];
  float[] old_q=new float[1];
  float[] old=new float[1];
  int[] best_index=new int[1];
  float[] max_measure=new float[1];
  float[] gain=new float[1];
  float[] gains=new float[CB_NSTAGES];
  float[] target=new float[SUBL];
  float[] buf=new float[207];
  float[] invenergy=new float[256];
  float[] energy=new float[256];
  float[] cbvectors = new float [CB_MEML];
  float[] cvec = new float [SUBL];
  float[] aug_vec = new float [SUBL];
}
