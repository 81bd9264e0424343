package com.galvetix.codecs.ilbc;

/*----------------------------------------------------------------*
 *  codebook search with gain quantization (encoder side of
 *  ICBConstruct)
 *---------------------------------------------------------------*/

public class ICBSearch implements IlbcDef, Constants {

  /**
   * Maps stages 2 and 3 of the first subframe into 7 bits: 108..171 to 44..107 and 236..255 to
   * 108..127. Other values stay.
   */
  public static void index_conv_enc(int[] index) {
    for (int k = 1; k < CB_NSTAGES; k++) {
      if ((index[k] >= 108) && (index[k] < 172)) {
        index[k] -= 64;
      } else if (index[k] >= 236) {
        index[k] -= 128;
      }
    }
  }

  /**
   * Nearest of the cblen levels (8, 16 or 32 entries) scaled by maxIn, but at least 0.1, to in.
   * Stores the level in index[indexOff] and returns the quantized gain.
   */
  public static float gainquant(float in, float maxIn, int cblen, int[] index, int indexOff) {
    float scale = maxIn;
    if (scale < 0.1f) {
      scale = 0.1f;
    }
    float[] cb;
    if (cblen == 8) {
      cb = gain_sq3Tbl;
    } else if (cblen == 16) {
      cb = gain_sq4Tbl;
    } else {
      cb = gain_sq5Tbl;
    }
    float minmeasure = 10000000.0f;
    int tindex = 0;
    for (int i = 0; i < cblen; i++) {
      float d = in - scale * cb[i];
      float measure = d * d;
      if (measure < minmeasure) {
        tindex = i;
        minmeasure = measure;
      }
    }
    index[indexOff] = tindex;
    return scale * cb[tindex];
  }

  /**
   * Encodes lTarget samples of intarget in nStages stages. Memory and target are weighted
   * together; each stage picks the vector with the best normalized correlation (gain below 1.3)
   * from the plain and filtered codebooks, quantizes its gain and removes it from the target.
   * block (0 for the start state's extension, 1.. for subframes) selects search_rangeTbl.
   */
  public static void iCBSearch(IlbcEncInst enc, int[] index, int indexOff,
                               int[] gain_index, int gainOff, float[] intarget, int targetOff,
                               float[] mem, int memOff, int lMem, int lTarget, int nStages,
                               float[] weightDenum, int weightDenumOff, float[] weightState,
                               int block) {
    float[] gains = enc.gains;
    float[] target = enc.target;
    float[] buf = enc.buf;
    float[] invenergy = enc.invenergy;
    float[] energy = enc.energy;
    float[] cbvectors = enc.cbvectors;
    float[] cvec = enc.cvec;
    float[] aug_vec = enc.aug_vec;
    float[] max_measure = enc.max_measure;
    int[] best_index = enc.best_index;
    float[] gain = enc.gain;

    for (int i = 0; i < lTarget; i++) {
      cvec[i] = 0.0f;
    }

    int base_size = lMem - lTarget + 1;
    if (lTarget == SUBL) {
      base_size = lMem - lTarget + 1 + lTarget / 2;
    }

    // Weighting state, memory and target in one buffer, filtered in one go.
    System.arraycopy(weightState, 0, buf, 0, LPC_FILTERORDER);
    System.arraycopy(mem, memOff, buf, LPC_FILTERORDER, lMem);
    System.arraycopy(intarget, targetOff, buf, LPC_FILTERORDER + lMem, lTarget);
    Filter.AllPoleFilter(buf, LPC_FILTERORDER, weightDenum, weightDenumOff,
        lMem + lTarget, LPC_FILTERORDER);

    int end = LPC_FILTERORDER + lMem; /* end of the weighted memory in buf */
    System.arraycopy(buf, end, target, 0, lTarget);
    float tene = 0.0f;
    for (int i = 0; i < lTarget; i++) {
      tene += target[i] * target[i];
    }

    CreateCB.filteredCBvecs(enc, cbvectors, buf, LPC_FILTERORDER, lMem);

    for (int stage = 0; stage < nStages; stage++) {
      int range = search_rangeTbl[block][stage];
      max_measure[0] = -10000000.0f;
      gain[0] = 0.0f;
      best_index[0] = 0;

      // First section, plain lags. Energies are computed at stage 0 only, recursively.
      int ppi = end - lTarget - 1;
      int ppo = end - 1;
      for (int icount = 0; icount < range; icount++) {
        float crossDot = 0.0f;
        int pp = end - lTarget - icount;
        for (int j = 0; j < lTarget; j++) {
          crossDot += target[j] * buf[pp++];
        }
        if (stage == 0) {
          if (icount == 0) {
            energy[0] = 0.0f;
            pp = end - lTarget;
            for (int j = 0; j < lTarget; j++, pp++) {
              energy[0] += buf[pp] * buf[pp];
            }
          } else {
            energy[icount] = energy[icount - 1] + buf[ppi] * buf[ppi] - buf[ppo] * buf[ppo];
            ppo--;
            ppi--;
          }
          invenergy[icount] = energy[icount] > 0.0f ? 1.0f / (energy[icount] + EPS) : 0.0f;
        }
        check(stage, crossDot, invenergy[icount], icount, max_measure, best_index, gain);
      }

      if (lTarget == SUBL) {
        CreateCB.searchAugmentedCB(20, 39, stage, base_size - lTarget / 2, target, buf, end,
            max_measure, best_index, gain, energy, invenergy);
      }

      // The filtered section is searched only in CB_RESRANGE lags around the best so far.
      int base_index = best_index[0];
      int sIndAug = 0;
      int eIndAug = 0;
      int sInd = base_index - CB_RESRANGE / 2;
      int eInd = sInd + CB_RESRANGE;
      if (lTarget == SUBL) {
        if (sInd < 0) {
          sIndAug = 40 + sInd;
          eIndAug = 39;
          sInd = 0;
        } else if (base_index < (base_size - 20)) {
          if (eInd > range) {
            sInd -= (eInd - range);
            eInd = range;
          }
        } else {
          if (sInd < (base_size - 20)) {
            sIndAug = 20;
            sInd = 0;
            eInd = 0;
            eIndAug = 19 + CB_RESRANGE;
            if (eIndAug > 39) {
              eInd = eIndAug - 39;
              eIndAug = 39;
            }
          } else {
            sIndAug = 20 + sInd - (base_size - 20);
            eIndAug = 39;
            sInd = 0;
            eInd = CB_RESRANGE - (eIndAug - sIndAug + 1);
          }
        }
      } else {
        if (sInd < 0) {
          eInd -= sInd;
          sInd = 0;
        }
        if (eInd > range) {
          sInd -= (eInd - range);
          eInd = range;
        }
      }

      int counter = sInd;
      sInd += base_size;
      eInd += base_size;

      if (stage == 0) {
        int pe = base_size;
        energy[pe] = 0.0f;
        int pp = lMem - lTarget;
        for (int j = 0; j < lTarget; j++, pp++) {
          energy[pe] += cbvectors[pp] * cbvectors[pp];
        }
        ppi = lMem - 1 - lTarget;
        ppo = lMem - 1;
        for (int j = 0; j < range - 1; j++) {
          energy[pe + 1] = energy[pe] + cbvectors[ppi] * cbvectors[ppi]
              - cbvectors[ppo] * cbvectors[ppo];
          ppo--;
          ppi--;
          pe++;
        }
      }

      for (int icount = sInd; icount < eInd; icount++) {
        float crossDot = 0.0f;
        int pp = lMem - (counter++) - lTarget;
        for (int j = 0; j < lTarget; j++) {
          crossDot += target[j] * cbvectors[pp++];
        }
        invenergy[icount] = energy[icount] > 0.0f ? 1.0f / (energy[icount] + EPS) : 0.0f;
        check(stage, crossDot, invenergy[icount], icount, max_measure, best_index, gain);
      }

      if ((lTarget == SUBL) && (sIndAug != 0)) {
        CreateCB.searchAugmentedCB(sIndAug, eIndAug, stage, 2 * base_size - 20, target,
            cbvectors, lMem, max_measure, best_index, gain, energy, invenergy);
      }

      index[indexOff + stage] = best_index[0];

      float g = gain[0];
      if (stage == 0) {
        if (g < 0.0f) {
          g = 0.0f;
        }
        if (g > CB_MAXGAIN) {
          g = CB_MAXGAIN;
        }
        g = gainquant(g, 1.0f, 32, gain_index, gainOff + stage);
      } else {
        g = gainquant(g, Math.abs(gains[stage - 1]), stage == 1 ? 16 : 8,
            gain_index, gainOff + stage);
      }

      // The chosen vector, taken from where it was scored.
      int idx = index[indexOff + stage];
      float[] vec;
      int vecOff;
      if (lTarget == (STATE_LEN - enc.state_short_len)) {
        if (idx < base_size) {
          vec = buf;
          vecOff = end - lTarget - idx;
        } else {
          vec = cbvectors;
          vecOff = lMem - lTarget - idx + base_size;
        }
      } else if (idx < base_size) {
        if (idx < (base_size - 20)) {
          vec = buf;
          vecOff = end - lTarget - idx;
        } else {
          CreateCB.createAugmentedVec(idx - base_size + 40, buf, end, aug_vec);
          vec = aug_vec;
          vecOff = 0;
        }
      } else {
        int position = idx - base_size;
        if (position < (base_size - 20)) {
          vec = cbvectors;
          vecOff = lMem - lTarget - idx + base_size;
        } else {
          CreateCB.createAugmentedVec(idx - 2 * base_size + 40, cbvectors, lMem, aug_vec);
          vec = aug_vec;
          vecOff = 0;
        }
      }

      for (int j = 0; j < lTarget; j++) {
        cvec[j] += g * vec[vecOff + j];
        target[j] -= g * vec[vecOff + j];
      }
      gains[stage] = g;
    }

    // Lowers the first gain while the coded energy would still exceed the target's.
    float cene = 0.0f;
    for (int i = 0; i < lTarget; i++) {
      cene += cvec[i] * cvec[i];
    }
    int j = gain_index[gainOff];
    for (int i = gain_index[gainOff]; i < 32; i++) {
      float ftmp = cene * gain_sq5Tbl[i] * gain_sq5Tbl[i];
      if ((ftmp < (tene * gains[0] * gains[0])) && (gain_sq5Tbl[j] < (2.0f * gains[0]))) {
        j = i;
      }
    }
    gain_index[gainOff] = j;
  }

  /**
   * Keeps the candidate when its measure beats the best and its gain is below CB_MAXGAIN. At
   * stage 0 a non-positive correlation never wins.
   */
  private static void check(int stage, float crossDot, float invenergy, int icount,
                            float[] max_measure, int[] best_index, float[] gain) {
    float measure;
    if (stage == 0) {
      measure = -10000000.0f;
      if (crossDot > 0.0f) {
        measure = crossDot * crossDot * invenergy;
      }
    } else {
      measure = crossDot * crossDot * invenergy;
    }
    float ftmp = crossDot * invenergy;
    if ((measure > max_measure[0]) && (Math.abs(ftmp) < CB_MAXGAIN)) {
      best_index[0] = icount;
      max_measure[0] = measure;
      gain[0] = ftmp;
    }
  }
}
