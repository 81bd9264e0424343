package com.galvetix.admintool.email;

import java.io.File;

/**
 * This class holds attached-file information
 *
 */
public class EmailAttachedFile {

    /**
     * The attachment's name is kept apart from the name of the file on disk.
     */
    public String filename_attache;
    public File file;
}
