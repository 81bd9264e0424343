package com.galvetix.codecs.ilbc;

/*----------------------------------------------------------------*
 *  help functions: windows, autocorrelation, Levinson-Durbin,
 *  interpolation, bandwidth expansion, quantizers, LSF check
 *---------------------------------------------------------------*/

public class Helpfun implements IlbcDef {

  /**
   * Autocorrelation r[0..order] of the N samples of x.
   */
  public static void autocorr(float[] r, float[] x, int N, int order) {
    for (int lag = 0; lag <= order; lag++) {
      float sum = 0;
      for (int n = 0; n < N - lag; n++) {
        sum += x[n] * x[n + lag];
      }
      r[lag] = sum;
    }
  }

  /**
   * z[i] = x[i] * y[yOff+i] for N samples; z may be x.
   */
  public static void window(float[] z, float[] x, float[] y, int yOff, int N) {
    for (int i = 0; i < N; i++) {
      z[i] = x[i] * y[yOff + i];
    }
  }

  /**
   * Levinson-Durbin recursion: LP coefficients a[0..order] (a[0] = 1) and reflection
   * coefficients k[0..order-1] from the autocorrelation r. A first lag below EPS gives zeros.
   */
  public static void levdurb(float[] a, float[] k, float[] r, int order) {
    a[0] = 1.0f;
    if (r[0] < EPS) {
      for (int i = 0; i < order; i++) {
        k[i] = 0;
        a[i + 1] = 0;
      }
      return;
    }
    k[0] = -r[1] / r[0];
    a[1] = k[0];
    float alpha = r[0] + r[1] * k[0];
    for (int m = 1; m < order; m++) {
      float sum = r[m + 1];
      for (int i = 0; i < m; i++) {
        sum += a[i + 1] * r[m - i];
      }
      k[m] = -sum / alpha;
      alpha += k[m] * sum;
      // Updates the pairs (i+1, m-i) from both ends towards the middle.
      int half = (m + 1) >> 1;
      for (int i = 0; i < half; i++) {
        float t = a[i + 1] + k[m] * a[m - i];
        a[m - i] += k[m] * a[i + 1];
        a[i + 1] = t;
      }
      a[m + 1] = k[m];
    }
  }

  /**
   * out[i] = coef*in1[i] + (1-coef)*in2[in2off+i].
   */
  public static void interpolate(float[] out, float[] in1, float[] in2, int in2off,
                                 float coef, long length) {
    float invcoef = 1.0f - coef;
    for (int i = 0; i < length; i++) {
      out[i] = coef * in1[i] + invcoef * in2[in2off + i];
    }
  }

  /**
   * Bandwidth expansion: out[outOff+i] = coef^i * in[i].
   */
  public static void bwexpand(float[] out, int outOff, float[] in, float coef, int length) {
    float chirp = coef;
    out[outOff] = in[0];
    for (int i = 1; i < length; i++) {
      out[outOff + i] = chirp * in[i];
      chirp *= coef;
    }
  }

  /**
   * Full search of the n_cb vectors of dimension dim at CB[cbOff] for the one nearest to X[xOff]
   * in squared error; the first of equal distances wins.
   */
  static void vq(float[] Xq, int xqOff, int[] index, int indexOff, float[] CB, int cbOff,
                 float[] X, int xOff, int n_cb, int dim) {
    float mindist = FLOAT_MAX;
    int minindex = 0;
    int pos = cbOff;
    for (int j = 0; j < n_cb; j++) {
      float dist = X[xOff] - CB[pos];
      dist *= dist;
      for (int i = 1; i < dim; i++) {
        float t = X[xOff + i] - CB[pos + i];
        dist += t * t;
      }
      if (dist < mindist) {
        mindist = dist;
        minindex = j;
      }
      pos += dim;
    }
    for (int i = 0; i < dim; i++) {
      Xq[xqOff + i] = CB[cbOff + minindex * dim + i];
    }
    index[indexOff] = minindex;
  }

  /**
   * Split vector quantization: the vector is cut into nsplit parts of dim[i] values, each
   * quantized with its own part of CB (cbsize[i] vectors).
   */
  public static void SplitVQ(float[] qX, int qXoff, int[] index, int indexOff,
                             float[] X, int Xoff, float[] CB, int nsplit,
                             int[] dim, int[] cbsize) {
    int cbPos = 0;
    int xPos = 0;
    for (int i = 0; i < nsplit; i++) {
      vq(qX, qXoff + xPos, index, indexOff + i, CB, cbPos, X, Xoff + xPos, cbsize[i], dim[i]);
      xPos += dim[i];
      cbPos += dim[i] * cbsize[i];
    }
  }

  /**
   * Scalar quantization of x with the ascending table cb: index[0] and xq[0] get the nearest level
   * (a tie goes to the lower one).
   */
  public static void sort_sq(float[] xq, int[] index, float x, float[] cb, int cb_size) {
    if (x <= cb[0]) {
      index[0] = 0;
      xq[0] = cb[0];
      return;
    }
    int i = 0;
    while ((x > cb[i]) && i < cb_size - 1) {
      i++;
    }
    if (x > ((cb[i] + cb[i - 1]) / 2)) {
      index[0] = i;
      xq[0] = cb[i];
    } else {
      index[0] = i - 1;
      xq[0] = cb[i - 1];
    }
  }

  /**
   * Keeps NoAn sets of dim LSFs stable: neighbours closer than 50 Hz (0.039) are pushed apart
   * and values are held inside 0.01..3.14, in two passes. Returns 1 when anything changed.
   */
  public static int LSF_check(float[] lsf, int dim, int NoAn) {
    final float eps = 0.039f;
    final float eps2 = 0.0195f;
    final float maxlsf = 3.14f;
    final float minlsf = 0.01f;
    int change = 0;
    for (int n = 0; n < 2; n++) {
      for (int m = 0; m < NoAn; m++) {
        for (int k = 0; k < dim - 1; k++) {
          int pos = m * dim + k;
          if ((lsf[pos + 1] - lsf[pos]) < eps) {
            if (lsf[pos + 1] < lsf[pos]) {
              lsf[pos + 1] = lsf[pos] + eps2;
              lsf[pos] = lsf[pos + 1] - eps2;
            } else {
              lsf[pos] -= eps2;
              lsf[pos + 1] += eps2;
            }
            change = 1;
          }
          if (lsf[pos] < minlsf) {
            lsf[pos] = minlsf;
            change = 1;
          }
          if (lsf[pos] > maxlsf) {
            lsf[pos] = maxlsf;
            change = 1;
          }
        }
      }
    }
    return change;
  }
}
