package com.galvetix.codecs.ilbc;

/**
 * Decoder state. The public fields hold the mode setup and what carries over from frame to frame;
 * the package-private arrays are per-frame scratch buffers sized for the 30 ms mode.
 */
public class IlbcDecInst implements IlbcDef {
  public int mode;        /* Flag for frame size mode */
  public int blockl;      /* Block length of frame size mode */
  public int nsub;        /* Number of subframes */
  public int nasub;       /* Number of analysis subframes */
  public int no_of_bytes; /* Number of bytes per frame */
  public int no_of_words; /* Number of words per frame */
  public int lpc_n;       /* Number of interpolated lpc vectors (1 or 2) */
  public int state_short_len; /* Length of the scalar quantized part of the start state */
  public IlbcUlpInst ULP_inst; /* ULP bit allocation of the mode */

  public float[] syntMem = new float[LPC_FILTERORDER];   /* synthesis filter state */
  public float[] lsfdeqold = new float[LPC_FILTERORDER]; /* last LSF set of the previous frame */

  public int last_lag;    /* pitch lag from the enhancer, used by the PLC */

  /* PLC state */
  public int prevLag;
  public int consPLICount;
  public int prevPLI;
  public int prev_enh_pl;
  public float[] prevLpc = new float[LPC_FILTERORDER + 1];
  public float[] prevResidual = new float[NSUB_MAX * SUBL];
  public float per;
  public long seed;

  public float[] old_syntdenum = new float[(LPC_FILTERORDER + 1) * NSUB_MAX];
  public float[] hpomem = new float[4]; /* output HP filter state */

  /* enhancer state */
  public int use_enhancer;
  public float[] enh_buf = new float[ENH_BUFL];
  public float[] enh_period = new float[ENH_NBLOCKS_TOT];

  /** Output of one decoded block, before the conversion to 16-bit samples. */
  public float[] decblock = new float[BLOCKL_MAX];

  /* iLBC_decode and Decode */
  float[] data = new float[BLOCKL_MAX];
  float[] lsfdeq = new float[LPC_FILTERORDER * LPC_N_MAX];
  float[] PLCresidual = new float[BLOCKL_MAX];
  float[] PLClpc = new float[LPC_FILTERORDER + 1];
  float[] zeros = new float[BLOCKL_MAX];
  float[] one = new float[LPC_FILTERORDER + 1];
  /**
   * One-element arrays serve as out-parameters.
   */
  int[] idxForMax = new int[1];
  int[] start = new int[1];
  int[] pos = new int[1];
  int[] lastpart = new int[1];
  int[] idxVec = new int[STATE_LEN];
  int[] gain_index = new int[NASUB_MAX * CB_NSTAGES];
  int[] extra_gain_index = new int[CB_NSTAGES];
  int[] cb_index = new int[NASUB_MAX * CB_NSTAGES];
  int[] extra_cb_index = new int[CB_NSTAGES];
  int[] lsf_i = new int[LSF_NSPLIT * LPC_N_MAX];
  int[] state_first = new int[1];
  int[] last_bit = new int[1];
  int[] pbyte = new int[1];
  float[] weightdenum = new float[(LPC_FILTERORDER + 1) * NSUB_MAX];
  float[] syntdenum = new float[(LPC_FILTERORDER + 1) * NSUB_MAX];
  float[] decresidual = new float[BLOCKL_MAX];
  float[] reverseDecresidual = new float[BLOCKL_MAX];
  float[] mem = new float[CB_MEML];

  /* doThePLC */
  float[] gain = new float[1];
  float[] maxcc = new float[1];
  float[] gain_comp = new float[1];
  float[] maxcc_comp = new float[1];
  float[] per2 = new float[1];
  float[] max_per = new float[1];
  float[] randvec = new float[BLOCKL_MAX];

  /* enhancer */
  float[] plc_pred = new float[ENH_BLOCKL];
  float[] lpState = new float[6];
  float[] downsampled = new float[(ENH_NBLOCKS * ENH_BLOCKL + 120) / 2];
  float[] sseq = new float[(2 * ENH_HL + 1) * ENH_BLOCKL];
  float[] surround = new float[ENH_BLOCKL];
  float[] wt = new float[2 * ENH_HL + 1];
  float[] blockStartPos = new float[2 * ENH_HL + 1];
  int[] lagBlock = new int[2 * ENH_HL + 1];
  float[] plocs2 = new float[ENH_PLOCSL];
  float[] vect = new float[ENH_VECTL];
  float[] corrVec = new float[ENH_CORRDIM];
  float[] corrVecUps = new float[ENH_CORRDIM * ENH_UPS0];
}
