package com.galvetix.codecs.ilbc;

/**
 * Static encoder routines: initEncode sets up an encoder instance for one frame mode, and
 * iLBC_encode turns blockl input samples into one frame of no_of_bytes bytes.
 */
public class IlbcEncode implements IlbcDef, Constants {

  /**
   * Accepts only mode 20 or 30; any other value throws, but only after mode is already stored.
   * Returns no_of_bytes: 50 for 30, 38 for 20.
   */
  public static int initEncode(IlbcEncInst iLBCenc_inst, int mode) throws Exception {
    iLBCenc_inst.mode = mode;
    if (mode == 30) {
      iLBCenc_inst.blockl = BLOCKL_30MS;
      iLBCenc_inst.nsub = NSUB_30MS;
      iLBCenc_inst.nasub = NASUB_30MS;
      iLBCenc_inst.lpc_n = LPC_N_30MS;
      iLBCenc_inst.no_of_bytes = NO_OF_BYTES_30MS;
      iLBCenc_inst.no_of_words = NO_OF_WORDS_30MS;
      iLBCenc_inst.state_short_len = STATE_SHORT_LEN_30MS;
      iLBCenc_inst.ULP_inst = ULP_30msTbl;
    } else if (mode == 20) {
      iLBCenc_inst.blockl = BLOCKL_20MS;
      iLBCenc_inst.nsub = NSUB_20MS;
      iLBCenc_inst.nasub = NASUB_20MS;
      iLBCenc_inst.lpc_n = LPC_N_20MS;
      iLBCenc_inst.no_of_bytes = NO_OF_BYTES_20MS;
      iLBCenc_inst.no_of_words = NO_OF_WORDS_20MS;
      iLBCenc_inst.state_short_len = STATE_SHORT_LEN_20MS;
      iLBCenc_inst.ULP_inst = ULP_20msTbl;
    } else {
      throw new Exception("mode was neither 30 nor 20");
    }

    for (int i = 0; i < LPC_FILTERORDER; i++) {
      iLBCenc_inst.anaMem[i] = 0.0f;
      // Like the decoder, the first frame interpolates from the mean LSF set.
      iLBCenc_inst.lsfold[i] = lsfmeanTbl[i];
      iLBCenc_inst.lsfdeqold[i] = lsfmeanTbl[i];
    }
    for (int i = 0; i < LPC_LOOKBACK + BLOCKL_MAX; i++) {
      iLBCenc_inst.lpc_buffer[i] = 0.0f;
    }
    for (int i = 0; i < 4; i++) {
      iLBCenc_inst.hpimem[i] = 0.0f;
    }
    return iLBCenc_inst.no_of_bytes;
  }

  /**
   * Picks the start state: the pair of subframes (start-1, start) with the most residual energy,
   * the frame's first and last 5 samples faded in and out and the pairs weighted towards the
   * middle. Returns start, 1..nsub-1.
   */
  static int FrameClassify(IlbcEncInst iLBCenc_inst, float[] residual) {
    final float[] ssqEn_win = {0.8f, 0.9f, 1.0f, 0.9f, 0.8f};
    final float[] sampEn_win = {1.0f / 6.0f, 2.0f / 6.0f, 3.0f / 6.0f, 4.0f / 6.0f,
        5.0f / 6.0f};
    float[] fssqEn = iLBCenc_inst.fssqEn;
    float[] bssqEn = iLBCenc_inst.bssqEn;
    int nsub = iLBCenc_inst.nsub;

    // fssqEn[n] is the energy of subframe n with its first 5 samples faded in, bssqEn[n] the
    // same with its last 5 faded out; the frame's first subframe has no back and its last no
    // front value.
    for (int n = 0; n < NSUB_MAX; n++) {
      fssqEn[n] = 0.0f;
      bssqEn[n] = 0.0f;
    }
    for (int n = 0; n < nsub; n++) {
      int pp = n * SUBL;
      for (int l = 0; l < SUBL; l++) {
        float x = residual[pp + l];
        if (n < nsub - 1) {
          fssqEn[n] += (l < 5) ? sampEn_win[l] * x * x : x * x;
        }
        if (n > 0) {
          bssqEn[n] += (l >= SUBL - 5) ? sampEn_win[SUBL - l - 1] * x * x : x * x;
        }
      }
    }

    int l = (iLBCenc_inst.mode == 20) ? 1 : 0;
    float max_ssqEn = (fssqEn[0] + bssqEn[1]) * ssqEn_win[l];
    int max_ssqEn_n = 1;
    for (int n = 2; n < nsub; n++) {
      l++;
      if ((fssqEn[n - 1] + bssqEn[n]) * ssqEn_win[l] > max_ssqEn) {
        max_ssqEn = (fssqEn[n - 1] + bssqEn[n]) * ssqEn_win[l];
        max_ssqEn_n = n;
      }
    }
    return max_ssqEn_n;
  }

  /**
   * Encodes one block: high-pass, LPC analysis, residual, start state (scalar quantized plus a
   * codebook-coded extension), then the subframes after and before it by codebook search, and
   * packs all indices in ULP class order as IlbcDecode unpacks them.
   */
  public static void iLBC_encode(byte[] bytes, float[] block, IlbcEncInst iLBCenc_inst,
                                 IlbcCommonInst iLBCcommon_inst) {
    float[] data = iLBCenc_inst.data;
    float[] residual = iLBCenc_inst.residual;
    float[] reverseResidual = iLBCenc_inst.reverseResidual;
    float[] reverseDecresidual = iLBCenc_inst.reverseDecresidual;
    float[] decresidual = iLBCenc_inst.decresidual;
    float[] mem = iLBCenc_inst.mem;
    float[] weightState = iLBCenc_inst.weightState;
    float[] syntdenum = iLBCenc_inst.syntdenum;
    float[] weightdenum = iLBCenc_inst.weightdenum;
    int[] start = iLBCenc_inst.start;
    int[] idxForMax = iLBCenc_inst.idxForMax;
    int[] idxVec = iLBCenc_inst.idxVec;
    int[] gain_index = iLBCenc_inst.gain_index;
    int[] extra_gain_index = iLBCenc_inst.extra_gain_index;
    int[] cb_index = iLBCenc_inst.cb_index;
    int[] extra_cb_index = iLBCenc_inst.extra_cb_index;
    int[] lsf_i = iLBCenc_inst.lsf_i;
    int[] state_first = iLBCenc_inst.state_first;
    int state_short_len = iLBCenc_inst.state_short_len;
    final int stride = LPC_FILTERORDER + 1;

    HpInput.hpInput(block, iLBCenc_inst.blockl, data, iLBCenc_inst.hpimem);

    LPCencode.lpcencode(syntdenum, weightdenum, lsf_i, data, iLBCenc_inst, iLBCcommon_inst);

    for (int n = 0; n < iLBCenc_inst.nsub; n++) {
      AnaFilter.anaFilter(data, n * SUBL, syntdenum, n * stride, SUBL, residual, n * SUBL,
          iLBCenc_inst.anaMem);
    }

    start[0] = FrameClassify(iLBCenc_inst, residual);

    // The quantized state is the more energetic end of the 80-sample pair; the rest of the pair
    // (diff samples) is coded from it.
    int diff = STATE_LEN - state_short_len;
    float en1 = 0.0f;
    float en2 = 0.0f;
    int index = (start[0] - 1) * SUBL;
    for (int i = 0; i < state_short_len; i++) {
      en1 += residual[index + i] * residual[index + i];
      en2 += residual[index + diff + i] * residual[index + diff + i];
    }
    int start_pos;
    if (en1 > en2) {
      state_first[0] = 1;
      start_pos = (start[0] - 1) * SUBL;
    } else {
      state_first[0] = 0;
      start_pos = (start[0] - 1) * SUBL + diff;
    }

    StateSearchW.stateSearchW(iLBCenc_inst, iLBCcommon_inst, residual, start_pos,
        syntdenum, (start[0] - 1) * stride, weightdenum, (start[0] - 1) * stride,
        idxForMax, idxVec, state_short_len, state_first[0]);
    StateConstructW.stateConstructW(idxForMax[0], idxVec, syntdenum, (start[0] - 1) * stride,
        decresidual, start_pos, state_short_len, iLBCcommon_inst);

    for (int i = 0; i < LPC_FILTERORDER; i++) {
      weightState[i] = 0.0f;
    }
    if (state_first[0] == 1) {
      // Extension after the state, predicted forward from it.
      for (int i = 0; i < CB_MEML - state_short_len; i++) {
        mem[i] = 0.0f;
      }
      System.arraycopy(decresidual, start_pos, mem, CB_MEML - state_short_len,
          state_short_len);
      ICBSearch.iCBSearch(iLBCenc_inst, extra_cb_index, 0, extra_gain_index, 0,
          residual, start_pos + state_short_len, mem, CB_MEML - stMemLTbl, stMemLTbl, diff,
          CB_NSTAGES, weightdenum, start[0] * stride, weightState, 0);
      ICBConstruct.iCBConstruct(decresidual, start_pos + state_short_len,
          extra_cb_index, 0, extra_gain_index, 0, mem, CB_MEML - stMemLTbl, stMemLTbl, diff,
          CB_NSTAGES, iLBCcommon_inst);
    } else {
      // Extension before the state, predicted backward in reversed time.
      for (int k = 0; k < diff; k++) {
        reverseResidual[k] = residual[(start[0] + 1) * SUBL - 1 - (k + state_short_len)];
      }
      for (int k = 0; k < state_short_len; k++) {
        mem[CB_MEML - 1 - k] = decresidual[start_pos + k];
      }
      for (int k = 0; k < CB_MEML - state_short_len; k++) {
        mem[k] = 0.0f;
      }
      ICBSearch.iCBSearch(iLBCenc_inst, extra_cb_index, 0, extra_gain_index, 0,
          reverseResidual, 0, mem, CB_MEML - stMemLTbl, stMemLTbl, diff, CB_NSTAGES,
          weightdenum, (start[0] - 1) * stride, weightState, 0);
      ICBConstruct.iCBConstruct(reverseDecresidual, 0, extra_cb_index, 0,
          extra_gain_index, 0, mem, CB_MEML - stMemLTbl, stMemLTbl, diff, CB_NSTAGES,
          iLBCcommon_inst);
      for (int k = 0; k < diff; k++) {
        decresidual[start_pos - 1 - k] = reverseDecresidual[k];
      }
    }

    int subcount = 0;

    // Subframes after the start pair, each predicted from the decoded samples before it.
    int Nfor = iLBCenc_inst.nsub - start[0] - 1;
    if (Nfor > 0) {
      for (int i = 0; i < CB_MEML - STATE_LEN; i++) {
        mem[i] = 0.0f;
      }
      System.arraycopy(decresidual, (start[0] - 1) * SUBL, mem, CB_MEML - STATE_LEN,
          STATE_LEN);
      for (int subframe = 0; subframe < Nfor; subframe++) {
        int sub = (start[0] + 1 + subframe) * SUBL;
        for (int i = 0; i < LPC_FILTERORDER; i++) {
          weightState[i] = 0.0f;
        }
        ICBSearch.iCBSearch(iLBCenc_inst, cb_index, subcount * CB_NSTAGES,
            gain_index, subcount * CB_NSTAGES, residual, sub,
            mem, CB_MEML - memLfTbl[subcount], memLfTbl[subcount], SUBL, CB_NSTAGES,
            weightdenum, (start[0] + 1 + subframe) * stride, weightState, subcount + 1);
        ICBConstruct.iCBConstruct(decresidual, sub, cb_index, subcount * CB_NSTAGES,
            gain_index, subcount * CB_NSTAGES, mem, CB_MEML - memLfTbl[subcount],
            memLfTbl[subcount], SUBL, CB_NSTAGES, iLBCcommon_inst);
        System.arraycopy(mem, SUBL, mem, 0, CB_MEML - SUBL);
        System.arraycopy(decresidual, sub, mem, CB_MEML - SUBL, SUBL);
        subcount++;
      }
    }

    // Subframes before the start pair, coded in reversed time.
    int Nback = start[0] - 1;
    if (Nback > 0) {
      for (int n = 0; n < Nback; n++) {
        for (int k = 0; k < SUBL; k++) {
          reverseResidual[n * SUBL + k] = residual[(start[0] - 1) * SUBL - 1 - n * SUBL - k];
          reverseDecresidual[n * SUBL + k] =
              decresidual[(start[0] - 1) * SUBL - 1 - n * SUBL - k];
        }
      }
      int meml_gotten = SUBL * (iLBCenc_inst.nsub + 1 - start[0]);
      if (meml_gotten > CB_MEML) {
        meml_gotten = CB_MEML;
      }
      for (int k = 0; k < meml_gotten; k++) {
        mem[CB_MEML - 1 - k] = decresidual[(start[0] - 1) * SUBL + k];
      }
      for (int k = 0; k < CB_MEML - meml_gotten; k++) {
        mem[k] = 0.0f;
      }
      for (int subframe = 0; subframe < Nback; subframe++) {
        for (int i = 0; i < LPC_FILTERORDER; i++) {
          weightState[i] = 0.0f;
        }
        ICBSearch.iCBSearch(iLBCenc_inst, cb_index, subcount * CB_NSTAGES,
            gain_index, subcount * CB_NSTAGES, reverseResidual, subframe * SUBL,
            mem, CB_MEML - memLfTbl[subcount], memLfTbl[subcount], SUBL, CB_NSTAGES,
            weightdenum, (start[0] - 2 - subframe) * stride, weightState, subcount + 1);
        ICBConstruct.iCBConstruct(reverseDecresidual, subframe * SUBL,
            cb_index, subcount * CB_NSTAGES, gain_index, subcount * CB_NSTAGES,
            mem, CB_MEML - memLfTbl[subcount], memLfTbl[subcount], SUBL, CB_NSTAGES,
            iLBCcommon_inst);
        System.arraycopy(mem, SUBL, mem, 0, CB_MEML - SUBL);
        System.arraycopy(reverseDecresidual, subframe * SUBL, mem, CB_MEML - SUBL, SUBL);
        subcount++;
      }
      for (int i = 0; i < SUBL * Nback; i++) {
        decresidual[SUBL * Nback - i - 1] = reverseDecresidual[i];
      }
    }

    ICBSearch.index_conv_enc(cb_index);

    pack(bytes, iLBCenc_inst);
  }

  /**
   * Writes the fields in the order IlbcDecode reads them: for each ULP class the class's top
   * bits of every field, then a zero last bit (a set one marks a bad frame).
   */
  static void pack(byte[] bytes, IlbcEncInst enc) {
    IlbcUlpInst ulp = enc.ULP_inst;
    int[] firstpart = enc.firstpart;
    int[] pbyte = enc.pbytes_index;
    int[] pos = enc.pos;
    pbyte[0] = 0;
    pos[0] = 0;
    for (int j = 0; j < ULP_CLASSES; j++) {
      for (int k = 0; k < 3 * enc.lpc_n; k++) {
        packField(bytes, enc.lsf_i, k, ulp.lsf_bits[k], j, enc);
      }
      packField(bytes, enc.start, 0, ulp.start_bits, j, enc);
      packField(bytes, enc.state_first, 0, ulp.startfirst_bits, j, enc);
      packField(bytes, enc.idxForMax, 0, ulp.scale_bits, j, enc);
      for (int k = 0; k < enc.state_short_len; k++) {
        packField(bytes, enc.idxVec, k, ulp.state_bits, j, enc);
      }
      for (int k = 0; k < CB_NSTAGES; k++) {
        packField(bytes, enc.extra_cb_index, k, ulp.extra_cb_index[k], j, enc);
      }
      for (int k = 0; k < CB_NSTAGES; k++) {
        packField(bytes, enc.extra_gain_index, k, ulp.extra_cb_gain[k], j, enc);
      }
      for (int k = 0; k < enc.nasub; k++) {
        for (int l = 0; l < CB_NSTAGES; l++) {
          packField(bytes, enc.cb_index, k * CB_NSTAGES + l, ulp.cb_index[k][l], j, enc);
        }
      }
      for (int k = 0; k < enc.nasub; k++) {
        for (int l = 0; l < CB_NSTAGES; l++) {
          packField(bytes, enc.gain_index, k * CB_NSTAGES + l, ulp.cb_gain[k][l], j, enc);
        }
      }
    }
    firstpart[0] = 0;
    Packing.dopack(bytes, pbyte, firstpart, 1, pos);
  }

  /**
   * Packs the bits[ulp] top bits of what is left of value[off] (its bits in classes ulp and
   * later) and keeps the rest in value[off] for the later classes.
   */
  private static void packField(byte[] bytes, int[] value, int off, int[] bits, int ulp,
                                IlbcEncInst enc) {
    Packing.packsplit(value, off, enc.firstpart, value, off, bits[ulp],
        bits[ulp] + bits[ulp + 1] + bits[ulp + 2]);
    Packing.dopack(bytes, enc.pbytes_index, enc.firstpart, bits[ulp], enc.pos);
  }
}
