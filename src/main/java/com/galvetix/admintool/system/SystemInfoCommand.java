/*
 * Answers info requests with system information text from one shared SystemInfo, built on first
 * use. get calls initStatic on every request, so the first caller pays for setup.
 */
package com.galvetix.admintool.system;

import com.galvetix.license.LicenseClient;
import com.galvetix.net.sip.management.plugins.x.infox;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.util.Dump;
import com.galvetix.util.StringUtil;
import com.galvetix.util.system.SystemInfo;

import java.util.Properties;

public class SystemInfoCommand implements infox.InfoXInterface {

    protected static SystemInfo sysinfo;

    /**
     * Setup runs only while sysinfo is null. The license client is initialised only when a
     * listener and its nativepath both exist, logging to log/nlib.log under path.work. sysinfo is
     * created either way.
     */
    public static synchronized void initStatic() {
        if (sysinfo == null) {
            if (SIPsvListener.listener != null) {
                String nativepath = SIPsvListener.listener.env.getStr("nativepath");
                if (nativepath != null) {
                    nativepath = StringUtil.removeBack(nativepath, "/amd64");
                    Properties prop = new Properties();
                    prop.setProperty("log.file", SIPsvListener.listener.env.getStr("path.work")
                            + "/log/nlib.log");
                    LicenseClient.initialize(nativepath, prop, Dump.getLogger(),
                            SIPsvListener.listener.timer);
                }
            }
            sysinfo = new SystemInfo(StringUtil.EMPTY_STR_ARRAY);
        }
    }

    public SystemInfoCommand() {
    }

    public String get(String req) {
        initStatic();
        // Only the exact string "process" picks process info; any other value, null included, gets
        // Java info.
        if ("process".equals(req)) {
            return sysinfo.getProcessInfo().getInfoString();
        }
        return sysinfo.getJavaInfo().getInfoString();
    }
}
