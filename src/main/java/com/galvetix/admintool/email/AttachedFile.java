/*
 * Pairs a file with its attachment name and a mode, MODE_DELETE by default.
 */
package com.galvetix.admintool.email;

import java.io.File;

public class AttachedFile {
    public File file;
    public String filename_attache;
    public static byte MODE_DELETE = 0;
    public static byte MODE_KEEP = 1;
    public byte mode = MODE_DELETE;
}
