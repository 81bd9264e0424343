/*
 * Converts between LP filter coefficients and line spectral frequencies. a2lsf forms the sum and
 * difference polynomials, removes their trivial roots and locates each root by stepping a
 * frequency grid and refining around sign changes. lsf2a rebuilds the coefficients by pushing a
 * short excitation through cascaded second-order sections set from the frequencies. Both work in
 * scratch arrays held by the encoder or common instance, so calls sharing an instance cannot
 * overlap.
 */
package com.galvetix.codecs.ilbc;

/*----------------------------------------------------------------*
 *  conversion from lpc coefficients to lsf coefficients
 *---------------------------------------------------------------*/

public class Lsf implements IlbcDef {


  public static void a2lsf(float[]odata,
                           int ooff,
                           float[]idata,
                           IlbcEncInst iLBCenc_inst) 
  {
    float steps[]={(float)0.00635,(float)0.003175,(float)0.0015875,(float)0.00079375};
    float step;
    float omega;
    float old_omega;
    float hlp, hlp1, hlp2, hlp3, hlp5;
    float[] pq_coef;

    int step_idx;
    int lsp_index;
    int i;

    float[] p = iLBCenc_inst.p;
    float[] q = iLBCenc_inst.q;
 
	float[] p_pre =iLBCenc_inst.p_pre;
	float[] q_pre =iLBCenc_inst.q_pre;

    float[] old_p =iLBCenc_inst.old_p;
    float[] old_q =iLBCenc_inst.old_q;

    float[] old=iLBCenc_inst.old;

    /* convert from AR coefficients to LSP coefficients */
    
    for (i=0; i<LPC_HALFORDER; i++) {
      p[i] =- 1.0f*(idata[i + 1] + idata[LPC_FILTERORDER - i]);
      q[i] =idata[LPC_FILTERORDER - i] - idata[i + 1];
    }
    
    /* line spectral frequencies are not changed */
    p_pre[0] = -1.0f - p[0];
    // Each running step divides out one trivial root, and the halved last term is added below as a
    // plain constant.
    p_pre[1] = -p_pre[0] - p[1];
    p_pre[2] = -p_pre[1] - p[2];
    p_pre[3] = -p_pre[2] - p[3];
    p_pre[4] = -p_pre[3] - p[4];
    p_pre[4] /= 2.0f;
    
    q_pre[0] = 1.0f - q[0];
    q_pre[1] = q_pre[0] - q[1];
    q_pre[2] = q_pre[1] - q[2];
    q_pre[3] = q_pre[2] - q[3];
    q_pre[4] = q_pre[3] - q[4];
    q_pre[4] /= 2.0f;
    
    omega = 0.0f;
    old_omega = 0.0f;
    old_p[0]=FLOAT_MAX;
    old_q[0]=FLOAT_MAX;

    /* find the 10 roots, alternating between the two polynomials;
       each root is located by refining the step size 4 times */

    for (lsp_index=0; lsp_index<LPC_FILTERORDER; lsp_index++) {

      // Even indices search the sum polynomial and odd indices the difference polynomial, so
      // stored frequencies alternate between the two.
      if ((lsp_index&0x00000001)==0) {
        pq_coef = p_pre;
        old = old_p;
      } else {
        pq_coef = q_pre;
        old = old_q;
      }

      step_idx = 0;
      step = steps[step_idx];

      while (step_idx < LSF_NUMBER_OF_STEPS) {
        /* evaluate the polynomial at the current frequency */
        hlp = (float)Math.cos(omega*TWO_PI);
        // hlp is cos(2*pi*omega), and hlp1 to hlp5 evaluate the deflated polynomial as a series in
        // that cosine by recursion.
        hlp1 = 2.0f*hlp + pq_coef[0];
        hlp2 = 2.0f*hlp*hlp1 - 1.0f + pq_coef[1];
        hlp3 = 2.0f*hlp*hlp2 - hlp1 + pq_coef[2];
        hlp5 = hlp*(2.0f*hlp*hlp3 - hlp2 + pq_coef[3]) - hlp3 + pq_coef[4];

        // A sign change against the stored value, or omega reaching 0.5, moves to a finer level.
        // There omega backs up by the next step, half the last one, and rescans the interval.
        if (((hlp5*old[0])<=0.0) || (omega>=0.5)) {
          if (step_idx==LSF_NUMBER_OF_STEPS-1) {
            if (Math.abs(hlp5)>=Math.abs(old[0])) {
              odata[ooff+lsp_index] = omega-step;
            } else {
              odata[ooff+lsp_index] = omega;
            }
            // The flipped huge reference lets this polynomial's next search pass the root just
            // found. omega returns to the coarse point saved at the first refinement, and the
            // other polynomial starts there.
            old[0] = old[0]>=0.0 ? -FLOAT_MAX : FLOAT_MAX;
            omega = old_omega;
            step_idx = LSF_NUMBER_OF_STEPS;
          } else {
            /* sign change found: go back and try with a smaller step */
            if (step_idx==0) {
              old_omega = omega;
            }
            step_idx++;
            omega -= steps[step_idx];
            step = steps[step_idx];
          }
        } else {
          old[0] = hlp5;
          omega += step;
        }
      }
    }
    
    for (i=0;i<LPC_FILTERORDER;i++){
      odata[ooff+i]*=TWO_PI;
    }  
  }
  



  /*----------------------------------------------------------------*
   *  conversion from line spectral frequencies to lpc coefficients,
   *  also includes some bandwidth expansion
   *---------------------------------------------------------------*/

  public static void lsf2a(float[] a_coef, float[] freq, IlbcCommonInst iLBCcommon_inst)
  {
    int i, j;
  
    float[] a = iLBCcommon_inst.a;
    float[] b = iLBCcommon_inst.b;
    float[] p = iLBCcommon_inst.p;
    float[] q = iLBCcommon_inst.q;

    
    float[] a2 = iLBCcommon_inst.a2;

    float[] a1 = iLBCcommon_inst.a1;
    float[] b1 = iLBCcommon_inst.b1;
    float[] b2 = iLBCcommon_inst.b2;

    for (i=0;i<LPC_FILTERORDER;i++)
      freq[i]*=PI2;
  
    /* check input */
    if((freq[0]<=0.0) || (freq[LPC_FILTERORDER-1]>=0.5)) 
      {
        // A bad end is clamped, and then all frequencies are respaced evenly between the ends.
        // Example: freq[0] clamped to 0.022 with a last value of 0.3 gives incr 0.278/9, about
        // 0.0309.
        if(freq[0]<=0.0)
          {
            freq[0] = 0.022f;
          }
        if(freq[LPC_FILTERORDER-1]>=0.5)
          {
            freq[LPC_FILTERORDER-1]=0.499f;
          }
      
        /*interpolated uniformly */
        float incr=(freq[LPC_FILTERORDER-1]-freq[0])/(LPC_FILTERORDER-1);

        for (i=1; i<LPC_FILTERORDER; i++)
          freq[i]=freq[i-1]+incr;
      }
  
    for (i=0;i<LPC_HALFORDER;i++) {
      a1[i]=0;
      a2[i]=0;
      b1[i]=0;
      b2[i]=0;
      a[i]=0;
      b[i]=0; 
    }
    a[LPC_HALFORDER]=0;
    b[LPC_HALFORDER]=0; 
    for (i=0;i<LPC_HALFORDER;i++){
      p[i]=(float)Math.cos(TWO_PI*freq[2*i]);
      q[i]=(float)Math.cos(TWO_PI*freq[2*i+1]);
    }
    // This pass and the i==0 pass feed chain a 0.25, 0.25 and chain b 0.25, -0.25, which supplies
    // the factors 1 + z^-1 and 1 - z^-1.
    a[0]   = 0.25f;
    b[0]   = 0.25f;
    for (i=0;i<LPC_HALFORDER;i++){
      a[i+1] = a[i] - 2*p[i]*a1[i] + a2[i];
      b[i+1] = b[i] - 2*q[i]*b1[i] + b2[i];
      a2[i]  = a1[i];
      a1[i] = a[i];
      b2[i] = b1[i];
      b1[i] = b[i];
    }
    for (i=0;i<LPC_FILTERORDER;i++){
      /* excitation only at the first sample */
      if(i==0){
        a[0]   = 0.25f;
        b[0]   = -0.25f;
      }        
      else{
        b[0] = 0;
        a[0] = 0;
      }
      for (j=0;j<LPC_HALFORDER;j++){
        a[j+1] = a[j] - 2*p[j]*a1[j] + a2[j];
        b[j+1] = b[j] - 2*q[j]*b1[j] + b2[j];
        a2[j]  = a1[j];
        a1[j] = a[j];
        b2[j] = b1[j];
        b1[j] = b[j];
      }
      // Each pass adds the two chain outputs, giving (P+Q)/2 at the next delay.
      a_coef[i+1] = 2*(a[LPC_HALFORDER] + b[LPC_HALFORDER]);
    }
	a_coef[0] = 1.0f;
  };//END OF lsf2a
};//END OF CLASS
