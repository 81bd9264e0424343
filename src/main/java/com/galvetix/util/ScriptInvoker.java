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
    protected Invocable invocable = null;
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
            long modified = file.lastModified();
            if (modified == 0) {
                invocable = null;
                lastmodified = 0;
                return null;
            }
            // Any change of timestamp, older or newer, triggers a reload into a fresh engine, so
            // functions from the previous script do not carry over.
            if (lastmodified != modified) {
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
                    invocable = (Invocable)se;
                    // Recorded only after eval succeeds. If eval throws, invocable and lastmodified
                    // keep their previous values and the next call reloads again.
                    lastmodified = modified;
                } catch (FileNotFoundException e) {
                    // The file can vanish between lastModified() and opening it; that is treated
                    // like a missing file.
                    invocable = null;
                    lastmodified = 0;
                    return null;
                } finally {
                    if (fis != null) {
                        fis.close();
                    }
                }
            }
            cur = invocable;
        }
        if (cur == null) {
            return null;
        }
        return cur.invokeFunction(method, bindings);
    }
}
