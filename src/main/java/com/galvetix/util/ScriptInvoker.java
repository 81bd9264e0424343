package com.galvetix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * It loads a script file and invokes functions defined in it. The script is
 * reloaded when the file's modification time changes.
 *
 */
public class ScriptInvoker {

    protected final File file;
    protected long lastmodified = 0;
    protected Invocable iv = null;
    protected static ScriptEngineManager manager = new ScriptEngineManager();

    public ScriptInvoker(String path) {
        file = new File(path);
    }

    public Object exec(String method, Object[] bindings) throws Exception {

        // The script this call runs, taken under the lock, so another call cannot clear or
        // replace it between the check and the call.
        final Invocable cur;
        synchronized(this) {
            // lastModified() returns 0 when the file is missing or unreadable, so the loaded
            // script is dropped and the call returns null; the file is loaded again when it is
            // back, even with its old time.
            long i = file.lastModified();
            if (i == 0) {
                iv = null;
                lastmodified = 0;
                return null;
            }
            // Any change of timestamp, older or newer, triggers a reload into a fresh engine, so
            // functions from the previous script do not carry over.
            if (lastmodified != i) {
                FileInputStream fis = null;
                try {
                    // compile
                    fis = new FileInputStream(file);
                    ScriptEngine se = null;
                    // The manager is static and shared by every instance, so engine creation is
                    // serialized on it rather than on this.
                    synchronized(manager) {
                        se = manager.getEngineByName("js");
                    }
                    se.eval(new InputStreamReader(fis));
                    iv = (Invocable)se;
                    // Recorded only after eval succeeds. If eval throws, iv and lastmodified keep
                    // their previous values and the next call reloads again.
                    lastmodified = i;
                } catch (FileNotFoundException e) {
                    // The file can vanish between lastModified() and opening it; that is treated
                    // like a missing file.
                    iv = null;
                    lastmodified = 0;
                    return null;
                } finally {
                    if (fis != null) {
                        fis.close();
                    }
                }
            }
            cur = iv;
        }
        if (cur == null) {
            return null;
        }
        return cur.invokeFunction(method, bindings);
    }
}
