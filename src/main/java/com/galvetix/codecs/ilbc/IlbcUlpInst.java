package com.galvetix.codecs.ilbc;

/**
 * Bit allocation of one frame mode: for every field, the bits it carries in each ULP class (the
 * last index).
 */
public class IlbcUlpInst {
  public final int[][] lsf_bits;
  public final int[] start_bits;
  public final int[] startfirst_bits;
  public final int[] scale_bits;
  public final int[] state_bits;
  public final int[][] extra_cb_index;
  public final int[][] extra_cb_gain;
  public final int[][][] cb_index;
  public final int[][][] cb_gain;

  public IlbcUlpInst(int[][] lsf_bits, int[] start_bits, int[] startfirst_bits,
      int[] scale_bits, int[] state_bits, int[][] extra_cb_index,
      int[][] extra_cb_gain, int[][][] cb_index, int[][][] cb_gain) {
    this.lsf_bits = lsf_bits;
    this.start_bits = start_bits;
    this.startfirst_bits = startfirst_bits;
    this.scale_bits = scale_bits;
    this.state_bits = state_bits;
    this.extra_cb_index = extra_cb_index;
    this.extra_cb_gain = extra_cb_gain;
    this.cb_index = cb_index;
    this.cb_gain = cb_gain;
  }
}
