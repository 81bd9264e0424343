package com.galvetix.stubs;

import com.galvetix.admintool.system.SystemInfoCommand;
import com.galvetix.net.sip.sv.SIPsvListener;

/**
 * Example of the SIP server host's part, run with the SIP stand-ins: sets the listener with
 * nativepath (the folder holding os.arch/libbrlic.so) and path.work, then asks SystemInfoCommand.
 * Run: java --add-opens ... -cp CLASSPATH com.galvetix.stubs.SipHostExample NATIVEFOLDER WORKFOLDER [request]
 * (without a request it prints get("process") and get("java")).
 */
public class SipHostExample {

    public static void main(String[] args) {
        SIPsvListener.listener = new SIPsvListener();
        SIPsvListener.listener.env.setProperty("nativepath", args[0]);
        SIPsvListener.listener.env.setProperty("path.work", args[1]);
        SystemInfoCommand cmd = new SystemInfoCommand();
        if (args.length > 2) {
            System.out.print(cmd.get(args[2]));
        } else {
            System.out.print(cmd.get("process"));
            System.out.print(cmd.get("java"));
        }
    }
}
