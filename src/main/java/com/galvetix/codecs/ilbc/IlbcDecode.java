/*
 * Turns packed speech frames into output samples, keeping every buffer and filter memory for this
 * in a decoder instance that persists between calls. initDecode must run first: it picks the
 * frame-size parameters and bit-allocation table for a 20 or 30 mode and resets the history.
 * iLBC_decode then reads a frame's fields from the byte array and checks them. A valid frame goes
 * through Decode to rebuild the excitation residual, and a rejected or lost frame gets a
 * concealment residual instead. The residual then goes through optional enhancement, subframe
 * synthesis filtering and a high-pass stage, and the frame's filters are saved for the next call.
 */
package com.galvetix.codecs.ilbc;

public class IlbcDecode implements IlbcDef, Constants {

  /**
   * Returns blockl so the caller knows how many samples each decoded frame yields. mode is stored
   * before it is checked, so a rejected mode is still left in the instance when the exception is
   * thrown.
   */
  public static int initDecode(IlbcDecInst iLBCdec_inst,
      int mode, int use_enhancer) throws Exception {
    iLBCdec_inst.mode       = mode;

    // ULP_inst picked here supplies every bit count that iLBC_decode reads from the bitstream, so
    // it must match the frame-size parameters set alongside it.
    if (mode==30) {
      iLBCdec_inst.blockl       = BLOCKL_30MS;
      iLBCdec_inst.nsub         = NSUB_30MS;
      iLBCdec_inst.nasub        = NASUB_30MS;
      iLBCdec_inst.lpc_n        = LPC_N_30MS;
      iLBCdec_inst.no_of_bytes  = NO_OF_BYTES_30MS;
      iLBCdec_inst.no_of_words  = NO_OF_WORDS_30MS;
      iLBCdec_inst.state_short_len = STATE_SHORT_LEN_30MS;
      iLBCdec_inst.ULP_inst        = ULP_30msTbl;
    } else if (mode==20) {
      iLBCdec_inst.blockl       = BLOCKL_20MS;
      iLBCdec_inst.nsub         = NSUB_20MS;
      iLBCdec_inst.nasub        = NASUB_20MS;
      iLBCdec_inst.lpc_n        = LPC_N_20MS;
      iLBCdec_inst.no_of_bytes  = NO_OF_BYTES_20MS;
      iLBCdec_inst.no_of_words  = NO_OF_WORDS_20MS;
      iLBCdec_inst.state_short_len = STATE_SHORT_LEN_20MS;
      iLBCdec_inst.ULP_inst        = ULP_20msTbl;
    } else {
      throw new Exception("mode was neither 30 nor 20");
    }
    /* Initialization of the state */

    for (int i=0; i<LPC_FILTERORDER; i++ ){
      iLBCdec_inst.syntMem[i]=0.0f;
      // Before any frame is decoded, the previous-frame LSF vector holds the table mean rather
      // than zeros.
      iLBCdec_inst.lsfdeqold[i]=lsfmeanTbl[i];
    }

    for (int i=0; i<NSUB_MAX*(LPC_FILTERORDER+1); i++ ){
      iLBCdec_inst.old_syntdenum[i]=0.0f;
    }
    // Each of the NSUB_MAX filter slots, spaced LPC_FILTERORDER+1 apart, becomes the denominator
    // 1, 0, 0, ... until a decoded frame overwrites old_syntdenum.
    for (int i=0; i<NSUB_MAX; i++ ) {
      iLBCdec_inst.old_syntdenum[i*(LPC_FILTERORDER+1)]=1.0f;
    }

    // 20 is the smallest lag the non-enhancer branch of iLBC_decode ever searches, which runs 20
    // to 119.
    iLBCdec_inst.last_lag=20;

    iLBCdec_inst.prevLag=120;
    iLBCdec_inst.per=0.0f;
    iLBCdec_inst.consPLICount=0;
    iLBCdec_inst.prevPLI=0;
    // prevLpc starts as the same 1, 0, 0, ... denominator.
    iLBCdec_inst.prevLpc[0]=1.0f;
    for (int i=0; i<LPC_FILTERORDER; i++ ) {
      iLBCdec_inst.prevLpc[i+1]=0.0f;
    }
    for (int i=0; i<BLOCKL_MAX; i++ ) {
      iLBCdec_inst.prevResidual[i]=0.0f;
    }

    iLBCdec_inst.seed=777;

    /* HP Filter memory initialization */
    for (int i=0; i<4; i++ ) {
      iLBCdec_inst.hpomem[i]=0.0f;
    }
    iLBCdec_inst.use_enhancer = use_enhancer;

    /* ENH buffer */
    for (int i=0; i<ENH_BUFL; i++ ) {
      iLBCdec_inst.enh_buf[i] = 0.0f;
    }

    for (int i=0; i<ENH_NBLOCKS_TOT; i++ ) {
      iLBCdec_inst.enh_period[i] = (float)40.0;
    }
    iLBCdec_inst.prev_enh_pl=0;

    return iLBCdec_inst.blockl;
  }

  /**
   * mode 1 asks for a normal decode, but it is lowered to 0 when the unpacked fields are out of
   * range. Mode 0 produces a concealed frame. All work arrays are taken from the instance, so
   * nothing is allocated per call and the instance must not be shared by concurrent calls.
   */
  public static void iLBC_decode(
      float[]   decblock,     /* output */
      byte[]   bytes,        /* input */
      IlbcDecInst iLBCdec_inst, /* (i/o) the decoder state structure */
      IlbcCommonInst common,
      int       mode       /* 0: bad packet, PLC,
			 1: normal */
  ) {
    float[] data=iLBCdec_inst.data;
    float[] lsfdeq=iLBCdec_inst.lsfdeq;
    float[] PLCresidual=iLBCdec_inst.PLCresidual;
    float[] PLClpc=iLBCdec_inst.PLClpc;
    float[] zeros=iLBCdec_inst.zeros;
    float[] one=iLBCdec_inst.one;

    int[] idxForMax=iLBCdec_inst.idxForMax;
    int[] start=iLBCdec_inst.start;
    int[] pos=iLBCdec_inst.pos;
    int[] lastpart=iLBCdec_inst.lastpart;
    int[] idxVec=iLBCdec_inst.idxVec;
    int[] gain_index=iLBCdec_inst.gain_index;
    int[] extra_gain_index=iLBCdec_inst.extra_gain_index;
    int[] cb_index=iLBCdec_inst.cb_index;
    int[] extra_cb_index=iLBCdec_inst.extra_cb_index;
    int[] lsf_i=iLBCdec_inst.lsf_i;
    int[] state_first=iLBCdec_inst.state_first;
    int[] last_bit=iLBCdec_inst.last_bit;
    int[] pbyte=iLBCdec_inst.pbyte;

    float[] weightdenum=iLBCdec_inst.weightdenum;
    float[] syntdenum=iLBCdec_inst.syntdenum;
    float[] decresidual=iLBCdec_inst.decresidual;

    if(mode>0) { /*the data are good */

      /* decode data */

      pos[0]=0;

      /* Set everything to zero since we don't want to rely on the
	   initialization of the variables
       */

      for (int i=0;i<LSF_NSPLIT*LPC_N_MAX;i++) lsf_i[i]=0;
      // Each index is assembled by packcombine over the three class passes below, each pass adding
      // the bits for that class to the value already stored.
      start[0]=0;
      state_first[0]=0;
      idxForMax[0]=0;
      for (int i=0;i<iLBCdec_inst.state_short_len;i++)
        idxVec[i]=0;
      for (int i=0;i<CB_NSTAGES;i++)
        extra_cb_index[i]=0;
      for (int i=0;i<CB_NSTAGES;i++)
        extra_gain_index[i]=0;
      for (int i=0;i<iLBCdec_inst.nasub;i++)
        for (int j=0;j<CB_NSTAGES;j++)
          cb_index[i*CB_NSTAGES+j]=0;
      for (int i=0;i<iLBCdec_inst.nasub;i++)
        for (int j=0;j<CB_NSTAGES;j++)
          gain_index[i*CB_NSTAGES+j]=0;

      /* loop over the 3 ULP classes */

      pbyte[0]=0;
      // Within each class the fields are read in a fixed order: LSF, start, state_first, scale,
      // state samples, extra codebook indices, extra gains, codebook indices, gains. pbyte and pos
      // advance strictly in read order, so reordering these reads would misalign every later
      // field.
      for (int j=0;j<ULP_CLASSES;j++){
        /* LSF */
        for (int k=0;k<LSF_NSPLIT*iLBCdec_inst.lpc_n;k++){
          // unpack puts the requested number of bits into lastpart[0] and moves pbyte/pos on.
          // packcombine then merges that piece into lsf_i[k].
          Packing.unpack( bytes, pbyte, lastpart,
              iLBCdec_inst.ULP_inst.lsf_bits[k][j], pos);
          Packing.packcombine(lsf_i, k,
              lastpart[0], iLBCdec_inst.ULP_inst.lsf_bits[k][j]);
        }
        /* Start position and state information */

        Packing.unpack( bytes, pbyte, lastpart,
            iLBCdec_inst.ULP_inst.start_bits[j], pos);
        Packing.packcombine(start, 0,
            lastpart[0], iLBCdec_inst.ULP_inst.start_bits[j]);

        Packing.unpack( bytes, pbyte, lastpart,
            iLBCdec_inst.ULP_inst.startfirst_bits[j], pos);
        Packing.packcombine(state_first, 0,
            lastpart[0], iLBCdec_inst.ULP_inst.startfirst_bits[j]);

        Packing.unpack( bytes, pbyte, lastpart,
            iLBCdec_inst.ULP_inst.scale_bits[j], pos);
        Packing.packcombine(idxForMax, 0,
            lastpart[0], iLBCdec_inst.ULP_inst.scale_bits[j]);
        // One state index is read per short-state sample, state_short_len in all.
        for (int k=0;k<iLBCdec_inst.state_short_len;k++) {
          Packing.unpack( bytes, pbyte, lastpart,
              iLBCdec_inst.ULP_inst.state_bits[j], pos);
          Packing.packcombine(idxVec, k,
              lastpart[0], iLBCdec_inst.ULP_inst.state_bits[j]);
        }
        /* Extra codebook indices and gains for the start state */

        for (int k=0;k<CB_NSTAGES;k++) {
          Packing.unpack( bytes, pbyte, lastpart,
              iLBCdec_inst.ULP_inst.extra_cb_index[k][j], pos);
          Packing.packcombine(extra_cb_index, k,
              lastpart[0], iLBCdec_inst.ULP_inst.extra_cb_index[k][j]);
        }
        for (int k=0;k<CB_NSTAGES;k++) {
          Packing.unpack( bytes, pbyte, lastpart,
              iLBCdec_inst.ULP_inst.extra_cb_gain[k][j], pos);
          Packing.packcombine(extra_gain_index, k,
              lastpart[0], iLBCdec_inst.ULP_inst.extra_cb_gain[k][j]);
        }
        /* The CB and gain indices */

        for (int k=0;k<iLBCdec_inst.nasub;k++) {
          for (int l=0;l<CB_NSTAGES;l++) {
            Packing.unpack( bytes, pbyte, lastpart,
                iLBCdec_inst.ULP_inst.cb_index[k][l][j], pos);
            // Codebook indices are stored flat as subframe*CB_NSTAGES+stage. For example, subframe
            // 1 at stage 2 lands at CB_NSTAGES+2.
            Packing.packcombine(cb_index, k*CB_NSTAGES+l,
                lastpart[0], iLBCdec_inst.ULP_inst.cb_index[k][l][j]);
          }
        }
        for (int k=0;k<iLBCdec_inst.nasub;k++) {
          for (int l=0;l<CB_NSTAGES;l++) {
            Packing.unpack( bytes, pbyte, lastpart,
                iLBCdec_inst.ULP_inst.cb_gain[k][l][j], pos);
            Packing.packcombine(gain_index, k*CB_NSTAGES+l,
                lastpart[0], iLBCdec_inst.ULP_inst.cb_gain[k][l][j]);
          }
        }
      }
      /* read last_bit; a set last bit marks the frame as bad */
      Packing.unpack( bytes, pbyte, last_bit, 1, pos);

      // start must lie in 1..3 for mode 20 and in 1..5 for mode 30. For example, start=4 in mode
      // 20, start=0, or a set last_bit all switch the frame to concealment.
      if (start[0]<1)
        mode=0;
      if ((iLBCdec_inst.mode==20) && (start[0]>3))
        mode=0;
      if ((iLBCdec_inst.mode==30) && (start[0]>5))
        mode=0;
      if (last_bit[0]==1)
        mode=0;
    }
    if (mode==1) { /* the data are good */
      /* decode the lsf */
      ICBConstruct.index_conv_dec(cb_index);
      LPCdecode.SimplelsfDEQ(lsfdeq, lsf_i, iLBCdec_inst.lpc_n);
      Helpfun.LSF_check(lsfdeq, LPC_FILTERORDER, iLBCdec_inst.lpc_n);
      LPCdecode.DecoderInterpolateLSF(syntdenum, weightdenum,
          lsfdeq, LPC_FILTERORDER, iLBCdec_inst, common);

      Decode(iLBCdec_inst, common, decresidual, start, idxForMax,
          idxVec, syntdenum, cb_index, gain_index,
          extra_cb_index, extra_gain_index, state_first);

      /* PLC */
      DoCPLC.doThePLC( PLCresidual, PLClpc, 0, decresidual,
          syntdenum, (LPC_FILTERORDER+1)*(iLBCdec_inst.nsub-1),
          iLBCdec_inst.last_lag, iLBCdec_inst);

      for (int i=0; i<iLBCdec_inst.blockl; i++) {
        decresidual[i] = PLCresidual[i];
      }

    }
    if (mode==0) { /* the data are corrupted */
      // The concealment call gets an all-zero residual and the 1, 0, 0, ... filter with flag 1.
      // Its result can therefore come only from last_lag and the state held in the instance.
      for(int i=0;i<BLOCKL_MAX;i++)
        zeros[i] = 0;
      one[0]=1;
      for(int i=0;i<LPC_FILTERORDER;i++)
        one[i+1] = 0;
      start[0]=0;
      DoCPLC.doThePLC(PLCresidual, PLClpc, 1, zeros, one,
          0, iLBCdec_inst.last_lag, iLBCdec_inst);

      for(int i=0; i<iLBCdec_inst.blockl; i++)
        decresidual[i] = PLCresidual[i];

      /* replace the filter with the PLC filter */

      int stridePLClpc=LPC_FILTERORDER+1;
      // Every subframe slot gets the concealment filter. Synthesis below, and old_syntdenum for
      // the next frame, then use it.
      for(int i=0;i<iLBCdec_inst.nsub;i++)
        for(int j=0;j<stridePLClpc;j++)
          syntdenum[i*stridePLClpc+j] = PLClpc[j];
    }
    // The lag returned by the enhancer becomes last_lag for the next frame's concealment.
    if (iLBCdec_inst.use_enhancer == 1) { /* Enhancer activated */

      /* Run the enhancer and keep the lag it returns */
      iLBCdec_inst.last_lag=Enhancer.enhancerInterface( data,
          decresidual, iLBCdec_inst);

      /* Filter the data in the main loop if the enhancer is enabled */
      if (iLBCdec_inst.mode==20) {
        // Subframe i of the enhanced data is filtered with the current frame's filter i-1, so the
        // output trails the filters by one subframe. Subframe 0 therefore uses the previous
        // frame's last filter, slot nsub-1 of old_syntdenum.
        int j=0;
        SyntFilter.syntFilter(data, j*SUBL, iLBCdec_inst.old_syntdenum,
            (j+iLBCdec_inst.nsub-1)*(LPC_FILTERORDER+1), SUBL, iLBCdec_inst.syntMem);
        for(int i=1;i<iLBCdec_inst.nsub;i++) {
          SyntFilter.syntFilter(data, i*SUBL, syntdenum,
              (i-1)*(LPC_FILTERORDER+1), SUBL, iLBCdec_inst.syntMem);
        }
      } else if (iLBCdec_inst.mode==30) {
        // In mode 30 the trail is two subframes: data subframes 0 and 1 use old slots nsub-2 and
        // nsub-1, and subframe i uses current filter i-2.
        for(int i=0;i<2;i++) {
          SyntFilter.syntFilter(data, i*SUBL, iLBCdec_inst.old_syntdenum,
              (i+iLBCdec_inst.nsub-2)*(LPC_FILTERORDER+1),SUBL, iLBCdec_inst.syntMem);
        }
        for(int i=2;i<iLBCdec_inst.nsub;i++) {
          SyntFilter.syntFilter(data, i*SUBL, syntdenum, (i-2)*(LPC_FILTERORDER+1),
              SUBL, iLBCdec_inst.syntMem);
        }
      }
    } else { /* Enhancer not activated */
      // Each lag compares the 80 residual samples starting at 160 with the 80 starting at 160-lag.
      // For example, lag 20 compares 160..239 with 140..219. Because the test is strict, ties keep
      // the smaller lag.
      int lag1 = 20;
      float corr1, corr2;

      /* Find the lag with the best correlation */
      corr1 = Enhancer.xCorrCoef(decresidual, 160, decresidual,
          160-(lag1),80);

      for(int i=21;i<120;i++) {
        corr2 = Enhancer.xCorrCoef(decresidual, 160, decresidual,
            160-(i),80);

        if (corr2>corr1){
          corr1=corr2;
          lag1=i;
        }
      }

      iLBCdec_inst.last_lag = lag1;

      // Without the enhancer there is no delay: each subframe is filtered in place with its own
      // current filter. syntMem carries the filter state across subframes and frames.
      for(int i=0;i<iLBCdec_inst.blockl;i++) {
        data[i] = decresidual[i];
      }

      for(int i=0;i<iLBCdec_inst.nsub;i++) {
        SyntFilter.syntFilter(data, i*SUBL, syntdenum, i*(LPC_FILTERORDER+1),
            SUBL, iLBCdec_inst.syntMem);
      }
    }

    /* High pass filtering on output */

    HpOutput.hpOutput(data, iLBCdec_inst.blockl,
        decblock, iLBCdec_inst.hpomem);

    /* Set up state */

    for(int i=0; i<iLBCdec_inst.nsub*(LPC_FILTERORDER+1); i++)
      iLBCdec_inst.old_syntdenum[i]=syntdenum[i];

    // old_syntdenum, just copied, supplies the trailing subframes' filters on the next enhancer
    // call. prev_enh_pl records whether this frame was concealed.
    iLBCdec_inst.prev_enh_pl=0;

    if (mode==0) { /* the data is bad (PLC) */
      iLBCdec_inst.prev_enh_pl=1;
    }
  }

  /**
   * Rebuilds the frame residual outward from a start state. The state region, STATE_LEN samples
   * starting at (start-1)*SUBL, is decoded first. Subframes after the region follow forward in
   * time, then the earlier ones in reversed time. One running subcount walks cb_index and
   * gain_index, so forward subframes consume the first entries and backward subframes the rest.
   */
  static void Decode(
      IlbcDecInst iLBCdec_inst, /* (i/o) Decoder instance */
      IlbcCommonInst common,
      float[] decresidual, /* (o) decoded residual frame */
      int[] start,    /* (i) location for the start state */
      int[] idxForMax, /* (i) quantizer index for the max amplitude */
      int[] idxVec,   /* (i) vector quantization indices */
      float[] syntdenum, /* (i) synthesis filter coefficients */
      int[] cb_index, /* (i) first codebook indices */
      int[] gain_index, /* (i) gain quantization indices */
      int[] extra_cb_index, /* (i) second codebook indices */
      int[] extra_gain_index, /* (i) gain quantization indices */
      int[] state_first /* (i) flag for codebook orientation */
  ) {
    float[] reverseDecresidual=iLBCdec_inst.reverseDecresidual;
    float[] mem=iLBCdec_inst.mem;

    // diff is how many samples of the state region the extra codebook must add to the short
    // quantized state.
    int diff=STATE_LEN - iLBCdec_inst.state_short_len;

    /*** Decoding of the start state ***/

    int meml_gotten;
    int param_ofs;
    // With state_first 1, the short state sits at the region's start and the codebook part follows
    // it. Otherwise the short state is shifted diff samples later. For example, start=2 puts it at
    // SUBL+diff.
    if(state_first[0]==1) {
      param_ofs=(start[0]-1)*SUBL;
    } else {
      param_ofs=(start[0]-1)*SUBL+diff;
    }

    StateConstructW.stateConstructW(idxForMax[0], idxVec, syntdenum,
        (start[0]-1)*(LPC_FILTERORDER+1), decresidual, param_ofs,
        iLBCdec_inst.state_short_len, common);

    // The codebook memory is zeros followed by the short state, so the extension built right after
    // param_ofs+state_short_len sees the state as its latest history.
    if(state_first[0]==1) { /* put adaptive part in the end */

      /* setup memory */

      for(int i=0;i<CB_MEML-(iLBCdec_inst.state_short_len);i++)
        mem[i] = 0;
      for(int i=0;i<iLBCdec_inst.state_short_len;i++)
        mem[CB_MEML-(iLBCdec_inst.state_short_len)+i] =
            decresidual[param_ofs+i];

      /* construct decoded vector */

      ICBConstruct.iCBConstruct(decresidual,
          param_ofs+iLBCdec_inst.state_short_len, extra_cb_index, 0,
          extra_gain_index, 0, mem, CB_MEML-stMemLTbl,
          stMemLTbl, diff, CB_NSTAGES,
          common);

    } else { /* put adaptive part in the beginning */

      /* createing a temporary bigger stat_first vector */

      for(int i=0;i<diff;i++)
        reverseDecresidual[i] = decresidual[(start[0]+1)
            *SUBL-1-(i+iLBCdec_inst.state_short_len)];

      /* setup memory */

      meml_gotten=iLBCdec_inst.state_short_len;
      // The short state is copied into memory back to front, matching the reversed-time target.
      // The diff samples decoded there are copied back, reversed, to sit just before param_ofs.
      for(int i=0;i<meml_gotten;i++){
        mem[CB_MEML-1-i] = decresidual[param_ofs+i];
      }
      for(int i=0;i<CB_MEML-meml_gotten;i++)
        mem[i] = 0;

      /* construct decoded vector */

      ICBConstruct.iCBConstruct(reverseDecresidual, 0, extra_cb_index, 0,
          extra_gain_index, 0, mem, CB_MEML-stMemLTbl,
          stMemLTbl, diff, CB_NSTAGES, common);

      /* get decoded residual from reversed vector */

      for(int i=0;i<diff;i++)
        decresidual[param_ofs-1-i] = reverseDecresidual[i];
    }

    /*** start of decoding of the rest of the data ***/

    int subcount=0;

    /* forward prediction of the subframes after the start state */
    int Nfor=iLBCdec_inst.nsub-start[0]-1;
    // Nfor counts subframes after the state region. For example, nsub 4 and start 1 give 2. The
    // memory starts with the whole region's STATE_LEN samples as the latest history.
    if (Nfor>0) {
      /* setup memory */
      for(int i=0;i<CB_MEML-STATE_LEN;i++)
        mem[i] = 0;
      for(int i=0;i<STATE_LEN;i++)
        mem[CB_MEML-STATE_LEN+i] = decresidual[(start[0]-1)*SUBL+i];

      /* loop over the subframes to decode */
      for(int subframe=0;subframe<Nfor;subframe++) {

        /* construct decoded vector */

        ICBConstruct.iCBConstruct(decresidual, (start[0]+1+subframe)*SUBL,
            cb_index, subcount*CB_NSTAGES, gain_index, subcount*CB_NSTAGES, mem,
            CB_MEML-memLfTbl[subcount], memLfTbl[subcount], SUBL, CB_NSTAGES, common);

        /* update memory */
        for(int i=0;i<CB_MEML-SUBL;i++)
          mem[i] = mem[SUBL+i];
        // After each subframe the memory shifts left by SUBL and appends the new subframe. The
        // next codebook lookup then sees the samples just before it.
        for(int i=0;i<SUBL;i++)
          mem[CB_MEML-SUBL+i] = decresidual[(start[0]+1+subframe)*SUBL+i];

        subcount++;
      }
    }

    /* backward prediction of the subframes before the start state */
    int Nback=start[0]-1;
    // Nback is the number of whole subframes before the state region. They are decoded in reversed
    // time into reverseDecresidual.
    if (Nback>0) {
      /* setup memory */
      meml_gotten = SUBL*(iLBCdec_inst.nsub+1-start[0]);
      // The memory takes, reversed, the samples from the region's start to the frame end,
      // SUBL*(nsub+1-start) of them, limited to CB_MEML. For example, nsub 6 and start 2 give
      // 5*SUBL.
      if(meml_gotten>CB_MEML){
        meml_gotten=CB_MEML;
      }
      for(int i=0;i<meml_gotten;i++)
        mem[CB_MEML-1-i] = decresidual[(start[0]-1)*SUBL+i];
      for(int i=0;i<CB_MEML-meml_gotten;i++)
        mem[i] = 0;

      /* loop over the subframes to decode */
      for(int subframe=0;subframe<Nback;subframe++) {

        /* construct decoded vector */

        ICBConstruct.iCBConstruct(reverseDecresidual, subframe*SUBL,
            cb_index, subcount*CB_NSTAGES, gain_index, subcount*CB_NSTAGES, mem,
            CB_MEML-memLfTbl[subcount], memLfTbl[subcount], SUBL, CB_NSTAGES, common);

        /* update memory */
        for(int i=0;i<CB_MEML-SUBL;i++)
          mem[i] = mem[SUBL+i];
        for(int i=0;i<SUBL;i++)
          mem[CB_MEML-SUBL+i] = reverseDecresidual[subframe*SUBL+i];

        // The final reversal writes SUBL*Nback samples back to front into indices 0 through
        // SUBL*Nback-1. That is exactly the span ending where the state region begins.
        subcount++;
      }

      /* get decoded residual from reversed vector */

      for(int i=0;i<SUBL*Nback;i++)
        decresidual[SUBL*Nback-i-1] = reverseDecresidual[i];
    }
  }
}
