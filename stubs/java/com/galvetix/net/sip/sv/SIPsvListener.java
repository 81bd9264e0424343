package com.galvetix.net.sip.sv;

import java.util.Properties;
import java.util.Timer;

/**
 * STAND-IN for the SIP server's listener, which can't be had here: only the members its plug-ins
 * use. The host sets the static listener; env holds its settings ("nativepath", "path.work").
 */
public class SIPsvListener {

    public static SIPsvListener listener;

    public final Env env = new Env();
    public final Timer timer = new Timer("SIPsvListener", true);

    public static class Env extends Properties {
        public String getStr(String key) {
            return getProperty(key);
        }
    }
}
