/*
 * Gives xml2 a replaceable log4j logger, initially util.Dump's, plus its cached debug flag.
 */
package com.galvetix.xml2;

import org.apache.log4j.Logger;

public class Dump
{
	static Logger out;
	static boolean DEBUG = false;
	static{
		out = com.galvetix.util.Dump.getLogger();
		DEBUG = out.isDebugEnabled();
	}
	public static void setLogger(Logger logger){
		out = logger;
		DEBUG = out.isDebugEnabled();
	}
}
