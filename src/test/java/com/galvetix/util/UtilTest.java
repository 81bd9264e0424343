/*
 * Checks Util's properties helpers against files in a JUnit temporary folder, its counter-based
 * ids, and its process runners against real sh processes, so a POSIX shell with seq on the path is
 * needed. A missing file gives null from the NullIfNotExist loaders but IllegalStateException from
 * loadProperties and saveProperties.
 */
package com.galvetix.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void propertiesFilesRoundTripAndMissingFiles() throws Exception {
        Properties p = new Properties();
        p.setProperty("path", "%WORK_PATH%/log");
        p.setProperty("name", "caf\u00e9 = 1");
        // The placeholder is replaced before saving, so the reload below must give the already
        // substituted "/w/log".
        Util.replaceValueString(p, "%WORK_PATH%", "/w");
        File f = new File(tmp.getRoot(), "a.properties");
        Util.saveProperties(f, p, "made by a test");
        assertEquals(p, Util.loadPropertiesNullIfNotExist(f));
        assertEquals("/w/log", Util.loadProperties(f.getPath()).getProperty("path"));
        assertTrue(Util.propertiesToString(p, null).contains("caf\\u00E9"));

        File missing = new File(tmp.getRoot(), "none.properties");
        assertNull(Util.loadPropertiesNullIfNotExist(missing));
        assertNull(Util.loadPropertiesNullIfNotExist(missing.getPath()));
        try {
            Util.loadProperties(missing.getPath());
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            // The parent folder does not exist, so saving fails and is reported as
            // IllegalStateException.
            Util.saveProperties(new File(missing, "x.properties"), p, null);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void idsCountUpFromTheEpochSecondsPastStartId() {
        // Ids are seconds since the epoch less STARTID; the five-second margin allows for the
        // clock moving between this line and getId.
        long now = System.currentTimeMillis() / 1000L - Util.STARTID;
        long a = Util.getId(), b = Util.getId();
        assertTrue(a >= now - 5 && a <= now + 5);
        // Two calls within the same second still differ: the second id is exactly one more.
        assertEquals(a + 1, b);
    }

    @Test
    public void execReturnsTheCommandsOutput() throws Exception {
        // Only standard output comes back; the line written to standard error is left out.
        assertEquals("one\ntwo\n", Util.exec(new String[] {"sh", "-c", "echo one; echo two; echo err >&2"}));
        try {
            Util.exec(new String[] {new File(tmp.getRoot(), "no-such-command").getPath()});
            fail();
        } catch (IOException expected) {
        }
    }

    @Test(timeout = 10000)
    public void commandsThatFillAPipeDoNotHang() throws Exception {
        // seq 100000 writes 588,895 bytes to standard error, far more than a pipe buffer usually
        // holds; the 10-second timeout turns a hang into a failure.
        assertEquals("ok\n", Util.exec(new String[] {"sh", "-c", "seq 100000 >&2; echo ok"}));
        File script = tmp.newFile("much.sh");
        IOUtil.writeStringToFile(script, "seq 100000\nseq 100000 >&2\n", "UTF8");
        DebugUtil.runAndDumpError("sh " + script.getPath(), Dump.out); // came back only when done
    }
}
