/*
 * Keeps the email package's logger and a cached debug flag; setLogger swaps the logger and
 * refreshes that flag with it.
 */
package com.galvetix.admintool.email;

import org.apache.log4j.Logger;

public class Dump {

    static boolean DEBUG = false;
    static Logger out = com.galvetix.util.Dump.getLogger();
    static {
        DEBUG = out.isDebugEnabled();
    }
    public static void setLogger(Logger l) {
        Dump.out = l;
        DEBUG = Dump.out.isDebugEnabled();
    }
}
