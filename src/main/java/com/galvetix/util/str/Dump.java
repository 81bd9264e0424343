/*
 * Holds the package's logger, taken from the common Dump class, and a cached debug flag that
 * setLogger refreshes with each new logger.
 */
package com.galvetix.util.str;

import org.apache.log4j.Logger;

public class Dump {
    static Logger out = com.galvetix.util.Dump.getLogger();

    static boolean DEBUG = out.isDebugEnabled();

    public static void setLogger(Logger out) {
        Dump.out = out;
        Dump.DEBUG = out.isDebugEnabled();
    }    
}
