package com.galvetix.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * It write file contents. If the file size reached at defined limit file size,
 * writing file would backup.
 * This class supports only synchronous access.
 *
 */
public class SimpleDumpFileWriter {
	
	public static String ENCODE = "UTF8";
	
    protected final File file;
    protected final File file_back1;
    protected final File file_back2;
    protected final int maxfilesize;
    
    protected String encode = ENCODE;    

    public SimpleDumpFileWriter(String path, int maxfilesize) {
	    file = new File(path);
	    file_back1 = new File(path + ".bak1");
	    file_back2 = new File(path + ".bak2");	    
	    this.maxfilesize = maxfilesize;
    }

    public synchronized void write(byte[] bytes) throws IOException {
	    // The size is checked before writing, so the file can exceed maxfilesize by one write.
	    // With a limit of 1000 and 990 bytes present, a 50-byte write gives 1040, and the rotation
	    // happens on the next call.
	    if(file.length() >= maxfilesize) {
	        // Rotation order: the oldest .bak2 is dropped, .bak1 becomes .bak2, and the current
	        // file becomes .bak1.
	        file_back2.delete();
	        file_back1.renameTo(file_back2);
	        file.renameTo(file_back1);
	    }
	    
	    FileOutputStream out = null;
	    try {
	        out = new FileOutputStream(file, true);
	        out.write(bytes);
	    } finally {
	    	IOUtil.flushAndClose(out);
	    }
    }
    
    public void println(final String str) throws IOException {
    	write((str + "\n").getBytes(encode));
    }
}
