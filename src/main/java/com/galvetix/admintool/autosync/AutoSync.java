/*
 * Constants for the update-log format shared by both sides: a "t,<millis>" line opens a block of
 * event lines, "f" ends a complete listing, and "c" means more remains.
 */
package com.galvetix.admintool.autosync;

public interface AutoSync {

	public static final char TIME_HEADER = 't';
	public static final String EVENT_UPDATED = "u";
	public static final String EVENT_DELETED = "d";
	/**
	 * All markers are ASCII, so the default charset used by getBytes gives the same bytes as
	 * UTF-8.
	 */
	public static final byte[] CRLF = "\r\n".getBytes();
	public static final String STR_BA_FIN = "f";
	public static final byte[] BA_FIN = STR_BA_FIN.getBytes();
	public static final String STR_BA_CONT = "c";
	public static final byte[] BA_CONT = STR_BA_CONT.getBytes();
	public static final String STR_BA_TIME_HEADER = "t,";
	public static final byte[] BA_TIME_HEADER = STR_BA_TIME_HEADER.getBytes();
	
}
