/*
 * Runs an FIR filter over len samples: each output is the sum of a[0..LPC_FILTERORDER] times the
 * current input and the inputs before it. mem stands in for the inputs before the block and is
 * refreshed at the end, so blocks in a row filter as one stream. len must be at least
 * LPC_FILTERORDER.
 */
package com.galvetix.codecs.ilbc;

public class AnaFilter implements IlbcDef {

    static void anaFilter(float[] In, int inPtr, float[] a, int aPtr,
                          int len, float[] Out, int outPtr, float[] mem) {

        int i, j;
        int outPtr_ = outPtr;
        int aPtr_, inPtr_, memPtr_;
        // Early outputs reach back into mem from newest to oldest. For example, for i 0, a[0]
        // takes In[inPtr] and a[1] takes mem[LPC_FILTERORDER-1].
        for (i = 0; i < LPC_FILTERORDER; i++) {
            inPtr_ = i + inPtr;
            aPtr_ = aPtr;
            memPtr_ = LPC_FILTERORDER - 1;

            Out[outPtr_] = 0.0f;
            for (j = 0; j <= i; j++) {
                Out[outPtr_] += a[aPtr_++] * In[inPtr_--];
            }
            for (j = i + 1; j < (LPC_FILTERORDER + 1); j++) {
                Out[outPtr_] += a[aPtr_++] * mem[memPtr_--];
            }
            outPtr_++;
        }
        for (i = LPC_FILTERORDER; i < len; i++) {
            inPtr_ = i + inPtr;
            aPtr_ = aPtr;
            Out[outPtr_] = 0.0f;
            for (j = 0; j < (LPC_FILTERORDER + 1); j++) {
                Out[outPtr_] += a[aPtr_++] * In[inPtr_--];
            }
            outPtr_++;
        }
        for (i = 0; i < LPC_FILTERORDER; i++) {
            mem[i] = In[inPtr + len - LPC_FILTERORDER + i];
        }
    }

}
