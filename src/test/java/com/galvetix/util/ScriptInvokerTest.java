/*
 * Tests ScriptInvoker, which runs a named function from a script file and loads the file again
 * when its modification time differs from the one it loaded. The steps build on each other: every
 * edit comes with a changed time to force a reload. The last step puts back the loaded time and
 * expects the a*b function.
 */
package com.galvetix.util;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScriptInvokerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void callsAFunctionAndReloadsTheChangedFile() throws Exception {
        File f = tmp.newFile("calc.js");
        IOUtil.writeStringToFile(f, "function calc(a, b) { return a + '-' + b; }\nfunction only1() { return 1; }", "UTF8");
        ScriptInvoker si = new ScriptInvoker(f.getPath());
        // In JavaScript, + with a string concatenates, so x and 2 give x-2.
        assertEquals("x-2", si.exec("calc", new Object[] {"x", 2}));
        // Numbers come back as a Number whose concrete type depends on the engine, hence intValue.
        assertEquals(1, ((Number) si.exec("only1", new Object[0])).intValue());

        IOUtil.writeStringToFile(f, "function calc(a, b) { return a * b; }", "UTF8");
        f.setLastModified(f.lastModified() - 10000); // any change of time reloads
        assertEquals(12, ((Number) si.exec("calc", new Object[] {3, 4})).intValue());
        try {
            si.exec("only1", new Object[0]); // the new file's engine has no only1
            fail();
        } catch (NoSuchMethodException expected) {
        }

        // loaded is the time of the version the invoker last loaded.
        long loaded = f.lastModified();
        IOUtil.writeStringToFile(f, "function calc( {", "UTF8");
        f.setLastModified(f.lastModified() - 20000);
        try {
            // The broken script makes the reload fail with ScriptException.
            si.exec("calc", new Object[] {1, 1});
            fail();
        } catch (javax.script.ScriptException expected) {
        }
        assertTrue(f.delete());
        // A deleted file makes exec return null instead of throwing.
        assertNull(si.exec("calc", new Object[] {1, 1}));
        IOUtil.writeStringToFile(f, "function calc(a, b) { return a * b; }", "UTF8");
        f.setLastModified(loaded); // back with the time it had when it was loaded
        assertEquals(6, ((Number) si.exec("calc", new Object[] {2, 3})).intValue());
    }
}
