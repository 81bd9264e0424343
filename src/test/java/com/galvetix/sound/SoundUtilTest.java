/*
 * Checks SoundUtil's WAV and u-law conversions and PcmUtil's helpers against javax.sound.sampled.
 * Each test makes a sine sweep, has the JDK encode it or write a WAV, runs the code under test,
 * then decodes the result with the JDK, comparing bytes or samples within a tolerance. The static
 * helpers build JDK formats and streams at 8 kHz mono, and le32 reads raw header fields.
 */
package com.galvetix.sound;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioFormat.Encoding;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Checks the conversions against the JDK's own WAV reader, writer and G.711 codecs. */
public class SoundUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A 8 kHz sine sweep, 100 Hz to 3 kHz, 16-bit little-endian. */
    static byte[] sweep(int samples) {
        byte[] b = new byte[samples * 2];
        double phase = 0;
        for (int i = 0; i < samples; i++) {
            // The phase adds up the instantaneous frequency, which rises linearly from 100 Hz
            // toward 3000 Hz, so the signal never jumps; the amplitude of 20000 stays below 32767.
            phase += 2 * Math.PI * (100 + 2900.0 * i / samples) / 8000;
            int v = (int) (20000 * Math.sin(phase));
            // Low byte first, giving 16-bit little-endian samples.
            b[2 * i] = (byte) v;
            b[2 * i + 1] = (byte) (v >> 8);
        }
        return b;
    }

    static byte[] javaConvert(AudioInputStream in, Encoding enc, int bits) throws Exception {
        // The frame size bits/8 gives 1 byte for 8-bit encodings and 2 for 16-bit ones; the frame
        // rate is 8000 and the order little-endian.
        AudioFormat f = new AudioFormat(enc, 8000, bits, 1, bits / 8, 8000, false);
        return AudioSystem.getAudioInputStream(f, in).readAllBytes();
    }

    static AudioInputStream pcm16(byte[] data) {
        AudioFormat f = new AudioFormat(8000, 16, 1, true, false);
        // Two bytes per frame, so the frame count is half the byte count.
        return new AudioInputStream(new ByteArrayInputStream(data), f, data.length / 2);
    }

    File javaWav(String name, AudioInputStream in) throws Exception {
        File f = new File(tmp.getRoot(), name);
        AudioSystem.write(in, AudioFileFormat.Type.WAVE, f);
        return f;
    }

    static int le32(byte[] b, int off) {
        // Masking each byte avoids sign extension before the shifts.
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }

    @Test
    public void rawUlawToWavsMatchesTheJdkDecodingSampleForSample() throws Exception {
        // 4000 samples, half a second at 8 kHz.
        byte[] ulaw = javaConvert(pcm16(sweep(4000)), Encoding.ULAW, 8);
        File raw = tmp.newFile("in.ul");
        Files.write(raw.toPath(), ulaw);

        File ulWav = new File(tmp.getRoot(), "ul.wav");
        SoundUtil.ulawToUlawWav(raw, ulWav);
        AudioInputStream ulIn = AudioSystem.getAudioInputStream(ulWav);
        assertEquals(Encoding.ULAW, ulIn.getFormat().getEncoding());
        // The JDK's decoding of SoundUtil's u-law WAV must equal SoundUtil's own PCM WAV sample
        // for sample.
        byte[] expectedPcm = javaConvert(ulIn, Encoding.PCM_SIGNED, 16);

        File pcmWav = new File(tmp.getRoot(), "pcm.wav");
        SoundUtil.ulawToWav(raw, pcmWav);
        AudioInputStream pcmIn = AudioSystem.getAudioInputStream(pcmWav);
        assertEquals(Encoding.PCM_SIGNED, pcmIn.getFormat().getEncoding());
        assertEquals(16, pcmIn.getFormat().getSampleSizeInBits());
        assertArrayEquals(expectedPcm, pcmIn.readAllBytes());

        byte[] header = Files.readAllBytes(pcmWav.toPath());
        // The offsets fit a 12-byte RIFF header, an 18-byte fmt body ending at 38, and a fact
        // chunk whose count sits at 46; the data size at 54 is 4000 samples times 2 bytes, which
        // is 8000.
        assertEquals("fact chunk counts samples, not bytes", 4000, le32(header, 46));
        assertEquals(8000, le32(header, 54));
        SoundUtil.WavHeader h = SoundUtil.readWavHeader(new FileInputStream(pcmWav));
        assertEquals(1, h.formatID);
        assertEquals(2, h.blocksize);
        assertEquals(8000, h.length);
    }

    @Test
    public void everyMonoWavFormatBecomesRawUlaw() throws Exception {
        byte[] pcm = sweep(2000);
        byte[] ulawFromJdk = javaConvert(pcm16(pcm), Encoding.ULAW, 8);
        File[] wavs = {
            javaWav("p16.wav", pcm16(pcm)),
            javaWav("p8.wav", AudioSystem.getAudioInputStream(new AudioFormat(Encoding.PCM_UNSIGNED, 8000, 8, 1, 1, 8000, false), pcm16(pcm))),
            javaWav("a.wav", AudioSystem.getAudioInputStream(new AudioFormat(Encoding.ALAW, 8000, 8, 1, 1, 8000, false), pcm16(pcm))),
            javaWav("u.wav", new AudioInputStream(new ByteArrayInputStream(ulawFromJdk), new AudioFormat(Encoding.ULAW, 8000, 8, 1, 1, 8000, false), 2000)),
        };
        // a chunk after the data must not be copied
        Files.write(wavs[3].toPath(), "LIST\4\0\0\0abcd".getBytes("ISO-8859-1"), java.nio.file.StandardOpenOption.APPEND);
        // PCM16 and u-law give the JDK's own u-law exactly; 8-bit PCM and A-law stay within their quantization
        boolean[] exact = {true, false, false, true};
        for (int k = 0; k < wavs.length; k++) {
            SoundUtil.WavHeader h = SoundUtil.readWavHeader(new FileInputStream(wavs[k]));
            assertEquals(wavs[k].getName(), 1, h.channel);
            File out = new File(tmp.getRoot(), k + ".ul");
            SoundUtil.wavToUlaw(wavs[k], out);
            byte[] ul = Files.readAllBytes(out.toPath());
            // One u-law byte per sample for every input format, and the appended LIST chunk adds
            // nothing.
            assertEquals(wavs[k].getName(), 2000, ul.length);
            AudioFormat uf = new AudioFormat(Encoding.ULAW, 8000, 8, 1, 1, 8000, false);
            byte[] back = javaConvert(new AudioInputStream(new ByteArrayInputStream(ul), uf, ul.length), Encoding.PCM_SIGNED, 16);
            if (exact[k]) {
                assertArrayEquals(wavs[k].getName(), ulawFromJdk, ul);
                continue;
            }
            DataInputStream a = new DataInputStream(new ByteArrayInputStream(back)), b = new DataInputStream(new ByteArrayInputStream(pcm));
            for (int i = 0; i < 2000; i++) {
                // DataInputStream reads big-endian, so the bytes are reversed to recover the
                // little-endian samples.
                int orig = Short.reverseBytes(b.readShort());
                int d = Math.abs(Short.reverseBytes(a.readShort()) - orig);
                // The allowed error grows with amplitude: a sample of 16000 may be off by
                // 16000/16+300, which is 1300.
                assertTrue(wavs[k].getName() + " sample " + i + " off by " + d, d <= Math.abs(orig) / 16 + 300);
            }
        }
    }

    @Test
    public void stereoAnd16kHzAreRejected() throws Exception {
        AudioFormat stereo = new AudioFormat(8000, 16, 2, true, false);
        AudioFormat wide = new AudioFormat(16000, 16, 1, true, false);
        for (AudioFormat f : new AudioFormat[] {stereo, wide}) {
            // 400 bytes hold 100 stereo 16-bit frames of 4 bytes each; for 16 kHz mono only 200 of
            // them are counted.
            File wav = javaWav("bad.wav", new AudioInputStream(new ByteArrayInputStream(new byte[400]), f, 100));
            try {
                SoundUtil.wavToUlaw(wav, new File(tmp.getRoot(), "bad.ul"));
                fail(f.toString());
            } catch (UnsupportedAudioFileException expected) {
            }
        }
        // A header that does not begin with RIFF gives null rather than an exception.
        assertNull(SoundUtil.readWavHeader(new ByteArrayInputStream("RIFX".getBytes())));
    }

    @Test
    public void volumeSumsPairDifferences() {
        assertEquals(2500, PcmUtil.getVolume(new byte[] {1, 3, 5, 2}, 0, 4));
        // Consecutive differences |10-0|+|4-10| are 16, and 16*1000/3 is 5333 in integer division.
        assertEquals(5333, PcmUtil.getVolume(new short[] {0, 10, 4}, 0, 3));
        short[] loud = new short[300];
        for (int i = 0; i < loud.length; i++) {
            loud[i] = (short) (i % 2 == 0 ? 32767 : -32768);
        }
        // 299 steps of 65535 each; the expected value is computed in long because 299*65535*1000
        // exceeds the int range.
        assertEquals(299L * 65535 * 1000 / 300, PcmUtil.getVolume(loud, 0, 300));
    }

    @Test
    public void ulawStreamKeepsSamplesWhole() throws Exception {
        byte[] pcm = sweep(500);
        // a piped source that hands out 3 bytes per read
        InputStream odd = new FilterInputStream(new ByteArrayInputStream(pcm)) {
            public int read(byte[] b, int off, int len) throws IOException {
                // Each read returns at most 3 bytes, so a 16-bit sample is split across reads and
                // the converter must hold the odd byte for the next one.
                return super.read(b, off, Math.min(len, 3));
            }
        };
        // Compared with the JDK's u-law of the same PCM.
        assertArrayEquals(javaConvert(pcm16(pcm), Encoding.ULAW, 8), new PcmUtil.UlawInputStreamFromPCM16(odd).readAllBytes());
    }
}
