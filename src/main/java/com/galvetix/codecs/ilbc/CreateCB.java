package com.galvetix.codecs.ilbc;

public class CreateCB implements IlbcDef, Constants {

    /**
     * Convolves lMem samples of mem with cbfiltersTbl, which has 2*CB_HALFFILTERLEN taps. The
     * input is padded with CB_HALFFILTERLEN-1 zeros before and CB_HALFFILTERLEN+1 zeros after, so
     * tempbuff2 needs lMem + 2*CB_HALFFILTERLEN entries.
     */
    public static void filteredCBvecs(IlbcEncInst encInst, float cbvectors[/*MEMLEN*/],
                                      float mem[], int mem_Ptr, int lMem) {
        int j, k;

        float[] tempbuff2 = encInst.tempbuff2;


        /* Set the memory, flipped and zero padded */

        for (j = 0; j < CB_HALFFILTERLEN - 1; j++) {
            tempbuff2[j] = 0.0f;
        }

        for (j = 0; j < lMem; j++) {
            tempbuff2[j + CB_HALFFILTERLEN - 1] = mem[j + mem_Ptr];
        }

        for (j = 0; j < CB_HALFFILTERLEN + 1; j++) {
            tempbuff2[j + lMem + CB_HALFFILTERLEN - 1] = 0.0f;
        }

        /* Create vectors */
        int cbvectorsPtr = 0;
        for (j = 0; j < lMem; j++) {
            cbvectors[cbvectorsPtr + j] = 0.0f;
        }

        for (k = 0; k < lMem; k++) {
            int inPtr = k;
            // Taps are read in reverse, which makes this a true convolution rather than a
            // correlation.
            int coefPtr = 2 * CB_HALFFILTERLEN - 1;
            for (j = 0; j < (2 * CB_HALFFILTERLEN); j++) {
                cbvectors[cbvectorsPtr + k] +=
                        tempbuff2[inPtr++] * cbfiltersTbl[coefPtr--];
            }
        }


    }

    /**
     * Scores augmented codebook vectors for lags low to high against a 40-sample target. Each
     * vector repeats the last lag samples of buffer, and the four samples before the lag boundary
     * blend with the lagged copy using weights 0.2 to 0.8.
     */
    public static void searchAugmentedCB(int low, int high, int stage, int startIndex,
                                         float[] target, float[] buffer, int bufferPtr,
                                         float[] max_measure, int[] best_index, float[] gain,
                                         float[] energy, float[] invenergy) {

        int icount, ilow, j, tmpIndex;
        float nrjRecursive, crossDot, alfa, weighted, measure, ftmp;

        /* Start with the energy of the first (low-5) noninterpolated samples */
        nrjRecursive = 0.0f;
        // This starts with the low-5 samples ending 5 before bufferPtr. After each lag's update,
        // the sum covers the icount-4 samples of the noninterpolated part.
        int pp = bufferPtr - low + 1;
        for (j = 0; j < low - 5; j++) {
            nrjRecursive += buffer[pp] * buffer[pp];
            pp++;
        }
        int ppe = bufferPtr - low;

        /* Compute energy, cross-correlation and search criteria, one lag at the time */
        for (icount = low; icount <= high; icount++) {

            /* Index of the codebook vector used for retrieving energy values */
            tmpIndex = startIndex + icount - 20;
            ilow = icount - 4;

            /* Update the energy recursively */
            nrjRecursive += buffer[ppe] * buffer[ppe];
            ppe--;
            // Lag 20 maps to startIndex, so for example lag 25 is stored at startIndex+5.
            energy[tmpIndex] = nrjRecursive;

            /* Cross dot product for the noninterpolated first part */
            crossDot = 0.0f;
            pp = bufferPtr - icount;
            for (j = 0; j < ilow; j++) {
                crossDot += target[j] * buffer[pp++];
            }

            /* Interpolated part */
            alfa = 0.2f;
            int ppo = bufferPtr - 4;
            int ppi = bufferPtr - icount - 4;
            for (j = ilow; j < icount; j++) {
                weighted = (1.0f - alfa) * buffer[ppo] + alfa * buffer[ppi];
                ppo++;
                ppi++;
                energy[tmpIndex] += weighted * weighted;
                crossDot += target[j] * weighted;
                alfa += 0.2f;
            }

            /* Energy and cross dot product for the remaining samples */
            pp = bufferPtr - icount;
            for (j = icount; j < SUBL; j++) {
                energy[tmpIndex] += buffer[pp] * buffer[pp];
                crossDot += target[j] * buffer[pp++];
            }

            // A tiny bias is added before dividing. Zero energy gives an inverse of 0, so that lag
            // scores 0.
            if (energy[tmpIndex] > 0.0) {
                invenergy[tmpIndex] = 1.0f / (energy[tmpIndex] + EPS);
            } else {
                invenergy[tmpIndex] = 0.0f;
            }

            /* Search criteria depending on the stage */
            if (stage == 0) {
                // At stage 0, a lag with non-positive correlation scores -10000000 and so loses to
                // any lag with positive correlation.
                measure = -10000000.0f;
                if (crossDot > 0.0) {
                    measure = crossDot * crossDot * invenergy[tmpIndex];
                }
            } else {
                measure = crossDot * crossDot * invenergy[tmpIndex];
            }
            /* Calculate corresponding gain */
            ftmp = crossDot * invenergy[tmpIndex];

            /* Check if this is the best measure so far */
            if (measure > max_measure[0] && Math.abs(ftmp) < CB_MAXGAIN) {
                // A lag replaces the best only when its measure beats max_measure[0], which the
                // caller seeds, and its gain magnitude is below 1.3.
                best_index[0] = tmpIndex;
                max_measure[0] = measure;
                gain[0] = ftmp;
            }
        }
    }

    /**
     * Builds the 40-sample augmented vector for lag index in the same way searchAugmentedCB scores
     * it. index must not exceed 40.
     */
    public static void createAugmentedVec(int index, float[] mem, int memPtr,
                                          float[] cbvec) {
        int j;
        float weightTmp, weightTmpDec;
        int ilow = index - 5;

        /* Copy the noninterpolated first part */
        int copyPtr = memPtr - index;
        for (j = 0; j < index; j++) {
            cbvec[j] = mem[copyPtr + j];
        }

        /* Interpolation of two neighbouring cb vectors according to:
         * (1-weight)*mem[...] + weight*mem[...]
         * weight increases from 0.0 to 0.8
         */
        weightTmpDec = 0.2f;
        weightTmp = 0.0f;
        int ppo = memPtr - 5;
        int ppi = memPtr - index - 5;
        // The first weight is 0, so cbvec[index-5] keeps its copied value and only four samples
        // are actually blended.
        for (j = ilow; j < index; j++) {
            cbvec[j] = (1.0f - weightTmp) * mem[ppo] + weightTmp * mem[ppi];
            ppo++;
            ppi++;
            weightTmp += weightTmpDec;
        }

        /* Copy the second noninterpolated part */
        for (j = 0; j < SUBL - index; j++) {
            // The lag segment repeats from its start to fill the remaining 40-index samples.
            cbvec[index + j] = mem[copyPtr + j];
        }
    }
}
