/*
 * Tests IOUtil stream and file helpers and FileUtil.copy. The cases are byte-exact copying with an
 * odd buffer size, reads and copies limited to a byte count, string files written in a charset and
 * appended to, and close helpers that accept null.
 */
package com.galvetix.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Random;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IOUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fileUtilCopyKeepsEveryByteWhateverTheBufferSize() throws Exception {
        byte[] data = new byte[10000];
        // A fixed seed gives the same data on every run.
        new Random(1).nextBytes(data);
        File src = tmp.newFile("src.bin");
        IOUtil.writeToFile(src, new ByteArrayInputStream(data));
        File dest = new File(tmp.getRoot(), "dest.bin");
        // A 7-byte buffer does not divide 10000 (1428*7 + 4), so the last chunk is partial.
        FileUtil.copy(src, dest, 7);
        assertArrayEquals(data, IOUtil.readFromFile(dest));
    }

    @Test
    public void countedCopyAndReadStopAtTheirLimit() throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream("RIFFdata1234".getBytes("UTF8"));
        assertEquals("RIFF", IOUtil.readFromInputStreamUntilEOF(in, 4, "UTF8"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // All three calls read the same stream. After the 4-byte read, this copies the next 4
        // bytes, data. The next call copies only the 4 bytes that remain, although 100 are
        // allowed.
        IOUtil.inToOut(in, out, 4);
        assertEquals("data", out.toString("UTF8"));
        IOUtil.inToOut(in, out, 100);
        assertEquals("data1234", out.toString("UTF8"));
    }

    @Test
    public void stringFilesAppendAndCloseIsNullSafe() throws Exception {
        File f = new File(tmp.getRoot(), "s.txt");
        IOUtil.writeStringToFile(f, "ä,", "UTF8");
        // true appends to the existing content.
        IOUtil.writeStringToFile(f, "b", "UTF8", true);
        assertEquals("ä,b", IOUtil.readStringFromFile(f, "UTF8"));
        IOUtil.close(null);
        IOUtil.flushAndClose(null);
    }
}
