package com.galvetix.net.sip.management.plugins.x;

/**
 * STAND-IN for the SIP server's info plug-in point, which can't be had here: the interface its
 * plug-ins implement.
 */
public class infox {

    public interface InfoXInterface {
        String get(String req);
    }
}
