/*
 * Holds the package logger and a DEBUG flag cached from it at class load; setLogger replaces both.
 */
package com.galvetix.lite;

import org.apache.log4j.Logger;

/**
 * このパッケージで使用するロガーとデバッグ出力の有無を保持する。
 */
public class Dump {

    public static void setLogger(Logger log) {
        out = log;
        DEBUG = out.isDebugEnabled();
    }

    static Logger out;
    static boolean DEBUG = false;
    static {
        out = com.galvetix.util.Dump.getLogger();
        DEBUG = out.isDebugEnabled();
    }

}
