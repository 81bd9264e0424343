package com.galvetix.util.security;

import org.apache.log4j.Logger;

/**
 * <B>Class overview</B><br>
 * This class is for setting logger. 
 * 
 */
public class Dump {
    /**
     * logger
     */
    static Logger out = com.galvetix.util.Dump.getLogger();

    /**
     * DEBUG flag
     */
    static boolean DEBUG = out.isDebugEnabled();

    /**
     * set logger and maintain DEBUG flag
     * 
     * @param out logger
     */
    public static void setLogger(Logger out) {
        // DEBUG caches the logger's level, so both must change together; a null logger throws
        // NullPointerException here.
        Dump.out = out;
        Dump.DEBUG = out.isDebugEnabled();
    }
}
