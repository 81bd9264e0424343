/*
 * Holds the codec's fixed sizes and tuning values as interface constants, so the encoder, decoder
 * and state classes that implement it use them unqualified. Their buffers are sized with the _MAX
 * values, so one instance fits both the 20 ms and the 30 ms mode.
 */
package com.galvetix.codecs.ilbc;

/**
 * Codec constants of RFC 3951 (frame sizes, LPC, codebook, enhancer and bit stream settings).
 */
public interface IlbcDef {

  /* general codec settings */
  float FS = 8000.0f;
  int BLOCKL_20MS = 160;
  int BLOCKL_30MS = 240;
  int BLOCKL_MAX = 240;
  int NSUB_20MS = 4;
  int NSUB_30MS = 6;
  int NSUB_MAX = 6;
  int NASUB_20MS = 2;
  int NASUB_30MS = 4;
  int NASUB_MAX = 4;
  int SUBL = 40;
  /**
   * Two subframes; the scalar quantized part takes 58 or 57 samples, and the remaining 22 or 23
   * are coded by codebook search.
   */
  int STATE_LEN = 80;
  int STATE_SHORT_LEN_30MS = 58;
  int STATE_SHORT_LEN_20MS = 57;

  /* LPC settings */
  int LPC_FILTERORDER = 10;
  float LPC_CHIRP_SYNTDENUM = 0.9025f;
  float LPC_CHIRP_WEIGHTDENUM = 0.4222f;
  int LPC_LOOKBACK = 60;
  int LPC_N_20MS = 1;
  int LPC_N_30MS = 2;
  int LPC_N_MAX = 2;
  int LPC_ASYMDIFF = 20;
  float LPC_BW = 60.0f;
  float LPC_WN = 1.0001f;
  int LSF_NSPLIT = 3;
  int LSF_NUMBER_OF_STEPS = 4;
  int LPC_HALFORDER = LPC_FILTERORDER / 2;

  /* codebook settings */
  int CB_NSTAGES = 3;
  int CB_EXPAND = 2;
  int CB_MEML = 147;
  int CB_FILTERLEN = 2 * 4;
  int CB_HALFFILTERLEN = 4;
  /**
   * ICBSearch searches the filtered codebook in 34 lags, starting 17 before the best plain lag.
   */
  int CB_RESRANGE = 34;
  /**
   * Candidates with a gain magnitude of at least 1.3 are rejected, and the first stage's gain is
   * clamped to 0..1.3.
   */
  float CB_MAXGAIN = 1.3f;

  /* enhancer */
  int ENH_BLOCKL = 80;
  int ENH_BLOCKL_HALF = ENH_BLOCKL / 2;
  int ENH_HL = 3;
  int ENH_SLOP = 2;
  int ENH_PLOCSL = 20;
  int ENH_OVERHANG = 2;
  int ENH_UPS0 = 4;
  int ENH_FL0 = 3;
  int ENH_VECTL = ENH_BLOCKL + 2 * ENH_FL0;
  int ENH_CORRDIM = 2 * ENH_SLOP + 1;
  int ENH_NBLOCKS = BLOCKL_MAX / ENH_BLOCKL;
  int ENH_NBLOCKS_EXTRA = 5;
  int ENH_NBLOCKS_TOT = 8;
  /**
   * 8 * 80 = 640 samples.
   */
  int ENH_BUFL = ENH_NBLOCKS_TOT * ENH_BLOCKL;
  float ENH_ALPHA0 = 0.05f;

  /* down sampling */
  int FILTERORDER_DS = 7;
  int DELAY_DS = 3;
  int FACTOR_DS = 2;

  /* bit stream */
  int NO_OF_BYTES_20MS = 38;
  /**
   * The byte counts are twice the word counts: 38 = 2 * 19 and 50 = 2 * 25.
   */
  int NO_OF_BYTES_30MS = 50;
  int NO_OF_WORDS_20MS = 19;
  int NO_OF_WORDS_30MS = 25;
  int STATE_BITS = 3;
  int BYTE_LEN = 8;
  int ULP_CLASSES = 3;

  /* help parameters */
  float FLOAT_MAX = 1.0e37f;
  float EPS = 2.220446e-016f;
  float PI = 3.14159265358979323846f;
  int MIN_SAMPLE = -32768;
  int MAX_SAMPLE = 32767;
  float TWO_PI = 6.283185307f;
  float PI2 = 0.159154943f;
}
