/*
 * Holds this package's log4j logger and a cached debug flag. The static block takes the logger
 * from com.galvetix.util.Dump, and setLogger swaps it and recomputes DEBUG.
 */
package com.galvetix.xml2.smp;

public class Dump
{
	static org.apache.log4j.Logger out = null;
	static boolean DEBUG = false;

	static
	{
		out = com.galvetix.util.Dump.getLogger();
		DEBUG = out.isDebugEnabled();
	}
	
    public static void setLogger( org.apache.log4j.Logger new_out )
    {
        out   = new_out;
        DEBUG = out.isDebugEnabled();
    }

}
