package com.galvetix.sound;

import static org.junit.Assert.*;

import com.galvetix.codecs.ilbc.IlbcCommonInst;
import com.galvetix.codecs.ilbc.IlbcDecInst;
import com.galvetix.codecs.ilbc.IlbcDecode;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IlbcTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** 1 s of a voiced sound: 220 Hz harmonics shaped by two formants, faded in. */
  static short[] voiced() {
    short[] s = new short[8000];
    for (int i = 0; i < s.length; i++) {
      double v = 0;
      for (int h = 1; h * 220 < 3600; h++) {
        double f = h * 220;
        double a = 1 / (1 + Math.pow((f - 700) / 250, 2)) + 0.6 / (1 + Math.pow((f - 1800) / 350, 2));
        v += a * Math.sin(2 * Math.PI * f * i / 8000 + 0.3 * h * h);
      }
      s[i] = (short) (4000 * Math.min(1, i / 800.0) * v);
    }
    return s;
  }

  /** SNR in dB of out (delayed by delay samples) against ref, over the first n samples of ref. */
  static double snr(short[] ref, short[] out, int delay, int n) {
    double s = 0, e = 0;
    for (int i = 0; i < n; i++) {
      s += ref[i] * (double) ref[i];
      e += Math.pow(ref[i] - out[i + delay], 2);
    }
    return 10 * Math.log10(s / e);
  }

  File pcm(String name, short[] samples) throws Exception {
    ByteBuffer b = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
    b.asShortBuffer().put(samples);
    File f = tmp.newFile(name);
    Files.write(f.toPath(), b.array());
    return f;
  }

  static short[] read(File f) throws Exception {
    byte[] b = Files.readAllBytes(f.toPath());
    short[] s = new short[b.length / 2];
    ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
    return s;
  }

  /** ILBC_test's round trip in both modes; the decoded speech lags the input by the enhancer delay. */
  @Test
  public void roundTripInBothModes() throws Exception {
    short[] in = voiced();
    File input = pcm("in.pcm", in);
    for (int mode : new int[] {30, 20}) {
      File bits = new File(tmp.getRoot(), mode + ".bit");
      File out = new File(tmp.getRoot(), mode + ".pcm");
      ILBC_test.main(new String[] {"" + mode, input.getPath(), bits.getPath(), out.getPath()});
      int blockl = mode * 8;
      int frames = in.length / blockl;
      assertEquals(frames * (mode == 30 ? 50 : 38), bits.length());
      short[] dec = read(out);
      assertEquals(frames * blockl, dec.length);
      // measured 11.0 dB (30 ms), 10.5 dB (20 ms); the two high-pass filters alone allow 11.2
      double snr = snr(in, dec, mode == 30 ? 80 : 40, dec.length - 80);
      assertTrue(mode + " ms: " + snr, snr > 8);
    }
  }

  /**
   * Frames lost in the channel file are concealed, not silent, as by a decoder told the frame is
   * lost; a frame whose last bit is set is treated as lost.
   */
  @Test
  public void lostFramesAreConcealed() throws Exception {
    short[] in = voiced();
    File input = pcm("in.pcm", in);
    short[] channel = new short[33];
    Arrays.fill(channel, (short) 1);
    channel[20] = 0;
    channel[21] = 0;
    File bits = new File(tmp.getRoot(), "30.bit");
    File out = new File(tmp.getRoot(), "30.pcm");
    ILBC_test.main(new String[] {"30", input.getPath(), bits.getPath(), out.getPath(),
        pcm("channel", channel).getPath()});
    short[] dec = read(out);
    for (int f = 20; f <= 21; f++) {
      double e = 0;
      for (int i = f * 240; i < (f + 1) * 240; i++) {
        e += dec[i] * (double) dec[i];
      }
      assertTrue("frame " + f, Math.sqrt(e / 240) > 500);
    }

    // Two decoders with the same history: one is told frame 20 is lost, the other gets it with
    // its last bit set.
    byte[] stream = Files.readAllBytes(bits.toPath());
    IlbcDecInst lost = new IlbcDecInst();
    IlbcDecInst badBit = new IlbcDecInst();
    IlbcDecode.initDecode(lost, 30, 1);
    IlbcDecode.initDecode(badBit, 30, 1);
    IlbcCommonInst com = new IlbcCommonInst();
    for (int f = 0; f <= 20; f++) {
      byte[] frame = Arrays.copyOfRange(stream, f * 50, f * 50 + 50);
      if (f == 20) {
        frame[49] |= 1;
      }
      IlbcDecode.iLBC_decode(lost.decblock, frame, lost, com, f < 20 ? 1 : 0);
      IlbcDecode.iLBC_decode(badBit.decblock, frame, badBit, com, 1);
    }
    assertArrayEquals(lost.decblock, badBit.decblock, 0f);
    for (int i = 0; i < 240; i++) {
      assertEquals((short) lost.decblock[i], dec[20 * 240 + i]);
    }
  }

  /** IlbcEncoder and IlbcDecoder at nonzero positions of one stream of back-to-back frames. */
  @Test
  public void adaptersAtNonzeroPositions() throws Exception {
    short[] in = voiced();
    for (int mode : new int[] {30, 20}) {
      int blockl = mode * 8;
      int nb = mode == 30 ? 50 : 38;
      int frames = in.length / blockl;
      IlbcEncoder enc = new IlbcEncoder(mode);
      IlbcEncoder ref = new IlbcEncoder(mode);
      byte[] stream = new byte[3 + frames * nb];
      byte[] one = new byte[nb];
      for (int f = 0; f < frames; f++) {
        assertEquals(nb, enc.encode(in, f * blockl, stream, 3 + f * nb));
        ref.encode(Arrays.copyOfRange(in, f * blockl, (f + 1) * blockl), one);
        assertArrayEquals(one, Arrays.copyOfRange(stream, 3 + f * nb, 3 + (f + 1) * nb));
      }
      IlbcDecoder dec = new IlbcDecoder(mode);
      short[] out = new short[5 + frames * blockl];
      for (int f = 0; f < frames; f++) {
        assertEquals(blockl, dec.decode(stream, 3 + f * nb, out, 5 + f * blockl));
      }
      double snr = snr(in, Arrays.copyOfRange(out, 5, out.length), mode == 30 ? 80 : 40,
          frames * blockl - 80);
      assertTrue(mode + " ms: " + snr, snr > 8);
    }
    try {
      new IlbcEncoder(25);
      fail();
    } catch (Exception expected) {
    }
  }
}
