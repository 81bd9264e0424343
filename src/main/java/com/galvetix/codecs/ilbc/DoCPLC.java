package com.galvetix.codecs.ilbc;

public class DoCPLC implements IlbcDef {

    /*----------------------------------------------------------------*
     *  Packet loss concealment routine. Conceals a residual signal
     *  and LP parameters. If no packet loss, update state.
     *---------------------------------------------------------------*/

    static void doThePLC(
            float[] PLCresidual,    /* concealed residual (out) */
            float[] PLClpc,         /* concealed LP parameters (out) */
            int PLI,                /* packet loss indicator */
            float[] decresidual,    /* decoded residual */
            float[] lpc,            /* decoded lpc (only used for no PL) */
            int lpcPtr,
            int inlag,              /* pitch lag */
            IlbcDecInst iLBCdec_inst /* in/out: decoder instance */
    ) {
        // PLI == 1 marks a lost frame, and any other value is handled as a received frame. blockl
        // samples of output are produced either way.
        float use_gain, pitchfact, max_per_sqrt;
        int pick, randlag, i, j;
        int lag = 20;
        float energy;

        float[] gain = iLBCdec_inst.gain;
        float[] maxcc = iLBCdec_inst.maxcc;
        float[] gain_comp = iLBCdec_inst.gain_comp;
        float[] maxcc_comp = iLBCdec_inst.maxcc_comp;
        float[] per2 = iLBCdec_inst.per2;
        float[] max_per = iLBCdec_inst.max_per;
        float[] randvec = iLBCdec_inst.randvec;

        if (PLI == 1) {

            // This is reset only by a received frame, so the count grows across consecutive
            // losses.
            iLBCdec_inst.consPLICount++;

            /* if previous frame not lost, determine pitch pred. coef */
            if (iLBCdec_inst.prevPLI != 1) {

                /* Maximum 60 samples are tested for pitch predictor */
                lag = inlag - 3;
                // On the first lost frame, the lags from inlag-3 to inlag+3 are tried and the one
                // with the highest cc is kept.
                compCorr(maxcc, gain, max_per, iLBCdec_inst.prevResidual, lag, iLBCdec_inst.blockl, 60);

                /* search the lags around inlag */
                for (i = inlag - 2; i <= inlag + 3; i++) {
                    compCorr(maxcc_comp, gain_comp, per2, iLBCdec_inst.prevResidual, i, iLBCdec_inst.blockl, 60);

                    /* check if criterium are satisfied */
                    if (maxcc_comp[0] > maxcc[0]) {
                        maxcc[0] = maxcc_comp[0];
                        gain[0] = gain_comp[0];
                        lag = i;
                        max_per[0] = per2[0];
                    }
                }

            } else { /* if previous frame lost, use recorded lag and periodicity */

                // Later consecutive losses reuse the lag and periodicity saved by the previous
                // concealed frame.
                lag = iLBCdec_inst.prevLag;
                max_per[0] = iLBCdec_inst.per;
            }

            /* calculate total gain of concealed data */
            use_gain = 1.0f;
            // Fade-out by total lost samples. For example, with blockl 240, the multiplier is 0.9
            // after 2 frames, 0.7 after 3 to 4, 0.5 after 5, and silence from 6.
            if (iLBCdec_inst.consPLICount * iLBCdec_inst.blockl > 1280) {
                use_gain = 0.0f;
            } else if (iLBCdec_inst.consPLICount * iLBCdec_inst.blockl > 960) {
                use_gain = 0.5f;
            } else if (iLBCdec_inst.consPLICount * iLBCdec_inst.blockl > 640) {
                use_gain = 0.7f;
            } else if (iLBCdec_inst.consPLICount * iLBCdec_inst.blockl > 320) {
                use_gain = 0.9f;
            }

            /* mix noise and pitch repeatition according to periodicity */
            max_per_sqrt = (float) Math.sqrt(max_per[0]);
            // The pitch share ramps linearly between sqrt(per) values of 0.4 and 0.7. For example,
            // 0.55 gives 0.5.
            if (max_per_sqrt > 0.7f) {
                pitchfact = 1.0f;
            } else if (max_per_sqrt > 0.4f) {
                pitchfact = (max_per_sqrt - 0.4f) / (0.7f - 0.4f);
            } else {
                pitchfact = 0.0f;
            }

            /* avoid repetition of same pitch cycle */
            randlag = lag;
            // Doubling a short lag lowers audible repetition of a single pitch cycle.
            if (lag < 80) {
                randlag = 2 * lag;
            }

            /* compute concealed residual */
            energy = 0.0f;
            for (i = 0; i < iLBCdec_inst.blockl; i++) {

                /* noise component */
                iLBCdec_inst.seed = ((iLBCdec_inst.seed * 69069) + 1) & (0x80000000 - 1);
                pick = i - (50 + (int) iLBCdec_inst.seed % 70);

                if (pick < 0) {
                    // Negative picks read from the tail of the previous frame's residual.
                    randvec[i] = iLBCdec_inst.prevResidual[iLBCdec_inst.blockl + pick];
                } else {
                    randvec[i] = randvec[pick];
                }

                /* pitch repeatition component */
                pick = i - randlag;
                if (pick < 0) {
                    PLCresidual[i] = iLBCdec_inst.prevResidual[iLBCdec_inst.blockl + pick];
                } else {
                    PLCresidual[i] = PLCresidual[pick];
                }

                /* Attenuate signal and linear combine noise and PLC data */
                if (i < 80) {
                    // Samples are attenuated further as the frame goes on: by 1.0 up to 80, 0.95
                    // up to 160, then 0.9.
                    PLCresidual[i] = use_gain * (pitchfact * PLCresidual[i] + (1.0f - pitchfact) * randvec[i]);
                } else if (i < 160) {
                    PLCresidual[i] = 0.95f * use_gain * (pitchfact * PLCresidual[i] + (1.0f - pitchfact) * randvec[i]);
                } else {
                    PLCresidual[i] = 0.9f * use_gain * (pitchfact * PLCresidual[i] + (1.0f - pitchfact) * randvec[i]);
                }

                energy += PLCresidual[i] * PLCresidual[i];
            } /* end for */

            /* if the energy is low, use only the noise */
            if (Math.sqrt(energy / ((float) iLBCdec_inst.blockl)) < 30.0) {
                // When RMS is under 30, noise alone replaces the output, and it is not scaled by
                // use_gain.
                gain[0] = 0.0f;
                for (i = 0; i < iLBCdec_inst.blockl; i++) {
                    PLCresidual[i] = randvec[i];
                }
            }

            /* use the old LPC */
            for (j = 0; j < (LPC_FILTERORDER + 1); j++) {
                PLClpc[j] = iLBCdec_inst.prevLpc[j];
            }
        } else { /* no packet loss, copy input */

            for (j = 0; j < iLBCdec_inst.blockl; j++) {
                PLCresidual[j] = decresidual[j];
            }
            for (j = 0; j < (LPC_FILTERORDER + 1); j++) {
                PLClpc[j] = lpc[lpcPtr + j];
            }

            // Only a received frame clears the loss count.
            iLBCdec_inst.consPLICount = 0;
        }

        /* update state */
        if (PLI == 1) {
            // The lag and periodicity are saved only on loss, so a following lost frame can reuse
            // them.
            iLBCdec_inst.prevLag = lag;
            iLBCdec_inst.per = max_per[0];
        }

        iLBCdec_inst.prevPLI = PLI;

        /* Save lpc */
        for (j = 0; j < (LPC_FILTERORDER + 1); j++) {
            iLBCdec_inst.prevLpc[j] = PLClpc[j];
        }

        /* Save decoded data */
        for (j = 0; j < iLBCdec_inst.blockl; j++) {
            // Concealed output is saved as history too, so the next concealment continues from it.
            iLBCdec_inst.prevResidual[j] = PLCresidual[j];
        }
    }

    /*----------------------------------------------------------------*
     *  Compute cross correlation and pitch gain for pitch prediction
     *  of last subframe at given lag.
     *---------------------------------------------------------------*/

    static void compCorr(float[] cc, float[] gc, float[] pm, float[] buffer, int lag, int bLen, int sRange) {
        int i;
        if (bLen - sRange - lag < 0) {
            // The range is clipped so the lagged reads stay inside buffer. For example, bLen 160
            // with lag 120 limits sRange from 60 to 40.
            sRange = bLen - lag;
        }
        float corr = 0.0f;
        float energyLag = 0.0f;
        float energy = 0.0f;
        /* Calculate correlation and energy */
        for (i = 0; i < sRange; i++) {
            corr += buffer[bLen - sRange + i] * buffer[bLen - sRange + i - lag];
            energyLag += buffer[bLen - sRange + i - lag] * buffer[bLen - sRange + i - lag];
            energy += buffer[bLen - sRange + i] * buffer[bLen - sRange + i];
        }
        /* Normalize */
        if (energyLag > 0.0) {
            // cc, gc and pm are single-element out arrays, all set to 0 when the lagged segment
            // has no energy.
            cc[0] = corr * corr / energyLag;
            gc[0] = Math.abs(corr / energyLag);
            pm[0] = Math.abs(corr) / ((float) Math.sqrt(energyLag) * (float) Math.sqrt(energy));
        } else {
            cc[0] = 0.0f;
            gc[0] = 0.0f;
            pm[0] = 0.0f;
        }
    }
}
