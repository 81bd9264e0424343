/*
 * High-pass filters encoder input through HpOutput.hpFilter, using the input filter's own zero and
 * pole tables.
 */
package com.galvetix.codecs.ilbc;

/*----------------------------------------------------------------*
 *  high-pass filter of the encoder input
 *---------------------------------------------------------------*/

public class HpInput implements Constants {

  /**
   * mem carries four samples of state between calls, so consecutive frames must share one array.
   */
  public static void hpInput(float[] In, int len, float[] Out, float[] mem) {
    HpOutput.hpFilter(In, len, Out, mem, hpi_zero_coefsTbl, hpi_pole_coefsTbl);
  }
}
