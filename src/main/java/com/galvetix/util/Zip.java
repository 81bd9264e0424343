package com.galvetix.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 
 *         Zips files and directories, and extracts zip files.
 * 
 */
public class Zip
{
    // -- Const --
    protected final static int EOF = -1;

    /**
     * Compresses a file or a directory into a zip file.
     * 
     * @param fileName
     *            file or directory to compress.
     * @param zipFileName
     *            zip file to create.
     * @exception FileNotFoundException
     *                , ZipException , IOException
     */
    public static void execute(String fileName, String zipFileName)
	    throws FileNotFoundException, ZipException, IOException {
	FileOutputStream fos = null;
	try {
	    fos = new FileOutputStream(zipFileName);
	    ZipOutputStream zos = new ZipOutputStream(fos);
	    File sourceFile = new File(fileName).getAbsoluteFile();
	    // For a directory the entries are relative to its contents, so its own name is left out.
	    // For a single file the parent is the base, so the entry is just the file name.
	    executeSub(sourceFile, zos, sourceFile.isDirectory() ? sourceFile.getAbsolutePath()
		    : sourceFile.getParentFile().getAbsolutePath());
	    zos.finish();
	    zos.close();
	}
	finally {
	    IOUtil.flushAndClose(fos);
	}
    }

    /**
     * Adds a file, or recursively all files of a directory, to the zip.
     * 
     * @param file
     *            file or directory to add.
     * @param zos
     *            ZIP output stream
     * @param baseDir
     *            path removed from the front of the entry names.
     * @exception FileNotFoundException
     *                , ZipException , IOException
     */
    public static void executeSub(File file, ZipOutputStream zos,
	    String baseDir) throws FileNotFoundException, ZipException,
	    IOException {
	// Only files become entries, so empty directories do not appear in the archive.
	if (file.isFile()) {
	    addTargetFile(zos, file, baseDir);
	}
	else if (file.isDirectory()) {
	    // get directory list                               
	    String[] list = file.list();
	    if (list != null) {
		for (int i = 0; i < list.length; i++) {
		    File tmp = new File(file.getAbsolutePath() + '/' + list[i]);
		    executeSub(tmp, zos, baseDir);
		}
	    }
	}
    }

    /**
     * Adds a single file as an entry.
     * 
     * @param zos
     * @param file
     *            File object
     * @param baseDir
     *            path removed from the front of the entry name.
     * @exception FileNotFoundException
     *                , ZipException , IOException
     */
    public static void addTargetFile(ZipOutputStream zos, File file,
	    String baseDir) throws FileNotFoundException, ZipException,
	    IOException {
	FileInputStream fis = null;
	try {
	    fis = new FileInputStream(file);
	    BufferedInputStream bis = new BufferedInputStream(fis);
	    // Backslashes are turned into '/' in both paths so the prefix match also works on Windows
	    // paths. Example: base "C:\w\root" and file "C:\w\root\a\b.txt" give the entry "a/b.txt".
	    String path = StringUtil.replace(file.getPath(), "\\", "/");
	    String base = StringUtil.replace(baseDir, "\\", "/");
	    if (path.startsWith(base)) {
		path = path.substring(base.length());
	    }
	    if (path.startsWith("/")) {
		path = path.substring(1);
	    }
	    ZipEntry entry = new ZipEntry(path);
	    entry.setTime(file.lastModified());
	    zos.putNextEntry(entry);
	    int count = 0;
	    byte[] buf = new byte[1024];
	    while ((count = bis.read(buf, 0, 1024)) != EOF) {
		zos.write(buf, 0, count);
	    }
	    bis.close();
	    zos.closeEntry();
	}
	catch (FileNotFoundException fe) {
	    throw fe;
	}
	catch (ZipException e) {
	    throw e;
	}
	catch (IOException e) {
	    throw e;
	}
	finally {
	    IOUtil.close(fis);
	}
    }

    /**
     * extract all
     * 
     * @param zipfile
     *            zip file to extract.
     * @param outDir
     *            directory to extract into.
     * @exception IOException
     */
    public static void extractAll(File zipfile, File outDir)
	    throws IOException {
	FileInputStream fis = null;
	ZipInputStream zis = null;
	FileOutputStream fos = null;
	try {
	    fis = new FileInputStream(zipfile);
	    zis = new ZipInputStream(fis);

	    File baseDir = new File(outDir + "/");
	    ZipEntry entry = null;
	    while ((entry = zis.getNextEntry()) != null) {
		if (entry.isDirectory()) {
		    File entryFile = new File(outDir + "/" + entry.getName());
		    // Each entry name is checked before anything is created, so names such as "../x" that
		    // resolve outside outDir raise ZipException.
		    checkInside(baseDir, entryFile, entry.getName());
		    entryFile.mkdirs();
		    long date = entry.getTime();
		    if (date > 0) {
			entryFile.setLastModified(date);
		    }
		}
		else {
		    String outfile = outDir + "/" + entry.getName();
		    File entryFile = new File(outfile);
		    checkInside(baseDir, entryFile, entry.getName());
		    try {
			(new File(StringUtil.getLeftLastOf(StringUtil.replace(outfile, "\\", "/"), "/"))).mkdirs();
			fos = new FileOutputStream(outfile);
			IOUtil.inToOut(zis, fos);
		    }
		    finally {
			IOUtil.flushAndClose(fos);
			// Runs even when writing failed, so a partly written file still gets the entry time.
			entryFile.setLastModified(entry.getTime());
		    }

		}
	    }
	}
	finally {
	    IOUtil.close(fis);
	    IOUtil.close(zis);
	}
    }

    /**
     * Canonical paths resolve ".." and links before comparing. A name that resolves to the base
     * itself is accepted.
     */
    private static void checkInside(File baseDir, File file, String name)
	    throws IOException {
	String base = baseDir.getCanonicalPath();
	String path = file.getCanonicalPath();
	if (path.equals(base)) {
	    return;
	}
	// Adds the separator so that a sibling such as "/out2" is not taken as being inside "/out".
	if (!base.endsWith(File.separator)) {
	    base = base + File.separator;
	}
	if (!path.startsWith(base)) {
	    throw new ZipException("invalid entry name: " + name);
	}
    }

    /**
     * extract a file
     * 
     * @param zipfile
     * @param name
     *            entry name to extract.
     * @param destFile
     * @return true:extracted
     * @throws IOException
     */
    public static boolean extractFile(File zipfile, String name,
	    File destFile) throws IOException {
	FileInputStream fis = null;
	ZipInputStream zis = null;
	FileOutputStream fos = null;
	// -- last modified --
	long lastModified = 0L;
	try {
	    fis = new FileInputStream(zipfile);
	    zis = new ZipInputStream(fis);
	    // destFile is created or emptied before the search, even when no entry matches.
	    fos = new FileOutputStream(destFile);
	    ZipEntry entry = null;
	    while ((entry = zis.getNextEntry()) != null) {
		if (entry.isDirectory()) {
		    continue;
		}
		if (entry.getName().equals(name)) {
		    // On a match this holds the time of the matched entry, which is applied to destFile
		    // afterwards.
		    lastModified = entry.getTime();
		    IOUtil.inToOut(zis, fos);
		    return true;
		}
	    }
	    return false;
	}
	finally {
	    IOUtil.flushAndClose(fos);
	    IOUtil.close(fis);
	    IOUtil.close(zis);
	    if (lastModified > 0L) {
		try {
		    destFile.setLastModified(lastModified);
		}
		catch (Exception e) {
		}
	    }
	}
    }

    /**
     * extract first entry.
     * 
     * @param zipfile
     * @param destFile
     * @return true:extracted
     * 
     */
    public static boolean extractFile(File zipfile, File destFile)
	    throws IOException {
	FileInputStream fis = null;
	ZipInputStream zis = null;
	FileOutputStream fos = null;
	try {
	    fis = new FileInputStream(zipfile);
	    zis = new ZipInputStream(fis);
	    // Copies the first non-directory entry. destFile is created even when the archive has
	    // none.
	    fos = new FileOutputStream(destFile);
	    ZipEntry entry = null;
	    while ((entry = zis.getNextEntry()) != null) {
		if (entry.isDirectory()) {
		    continue;
		}
		IOUtil.inToOut(zis, fos);
		return true;
	    }
	    return false;
	}
	finally {
	    IOUtil.flushAndClose(fos);
	    IOUtil.close(fis);
	    IOUtil.close(zis);
	}
    }

    public static void main(String[] args) throws Exception {

	execute("C:/devuser/work/2015/08/webwork_jp/webroot", "C:/devuser/work/2015/08/webwork_jp/temp.zip");

	System.out.println("fin.");
    }
}
