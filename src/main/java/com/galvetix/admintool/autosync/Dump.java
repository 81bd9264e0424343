/*
 * Holds this package's logger and caches whether debug is enabled; setLogger replaces both
 * together.
 */
package com.galvetix.admintool.autosync;

import org.apache.log4j.Logger;

public class Dump {

	static Logger out = com.galvetix.util.Dump.getLogger();
	public static void setLogger(Logger l) {
		out = l;
		DEBUG = out.isDebugEnabled();
	}
	static boolean DEBUG = false;
	static {
		DEBUG = out.isDebugEnabled();
	}
	
	
}
