/*
 * Static helpers for local files: they read and write lists of text lines in a named charset;
 * copy, move and delete single files or whole directory trees; compare, join, truncate and fill
 * files; percent-encode file names; and prune a directory by timestamp. The tree operations
 * recurse by building each child path as the parent's absolute path plus '/' plus the child name.
 * Each branch ends in the single-file copy or move methods, and most copies stream through a
 * buffer of BYTE_COUNT bytes. move first tries a rename and falls back to copy and delete. Shared
 * static state is BYTE_COUNT, the pass-through character table built in the static block, and a
 * lazily created timestamp comparator.
 */
package com.galvetix.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileUtil
{
	public static int read(File path, byte[] buf, int bufferLen)
	{
		FileInputStream f = null;
		try
		{
			// Only one read call is made, so the result is at most bufferLen bytes from the start
			// of the file and can be fewer. It is -1 for an empty file, and any exception, such as
			// a missing file, yields 0.
			f = new FileInputStream(path);

			return f.read(buf, 0, bufferLen);
		}
		catch(Exception e)
		{
			return 0;
		}
		finally
		{
			IOUtil.close(f);
		}
	}

	public static void readFile(String filename, List lines, String code) throws IOException
	{
		FileInputStream fi = null;
		BufferedReader br = null;
		final String EMPTY = "";

		try
		{
			fi = new FileInputStream(filename);

			br = new BufferedReader(new InputStreamReader(fi, code));

			// 行単位で読み出し
			String line = EMPTY;
			// Lines are decoded with the charset named by code and appended to the caller's list
			// without clearing it first; zero-length lines are dropped.
			while((line=br.readLine()) != null)
			{
				if(line.length() > 0)
				{
					lines.add(line);
				}
			}
		}
		finally
		{
			IOUtil.close(fi);
			IOUtil.close(br);
		}
	}

	public static void writeFile(File path, List lines, String code) throws IOException
	{
		FileOutputStream fout = null;
		try
		{
			fout = new FileOutputStream(path);

			int len = lines.size();

			// The separator is encoded in the same charset as the lines, and it follows every line
			// including the last, so two lines "a","b" give "a\nb\n".
			byte[] separator = "\n".getBytes(code);
			for(int i=0; i < len; i++)
			{
				String line = (String)lines.get(i);

				fout.write(line.getBytes(code));
				fout.write(separator);
			}
		}
		finally
		{
			IOUtil.flushAndClose(fout);
		}
	}

	public static void writeFile(String filename, List lines, String code) throws IOException
	{
		FileOutputStream fout = null;
		try
		{
			// Same as the File overload; opening the stream replaces any existing content.
			fout = new FileOutputStream(filename);

			int len = lines.size();

			byte[] separator = "\n".getBytes(code);
			for(int i=0; i < len; i++)
			{
				String line = (String)lines.get(i);

				fout.write(line.getBytes(code));
				fout.write(separator);
			}
		}
		finally
		{
			IOUtil.flushAndClose(fout);
		}
	}

	public static void copyFolderOrFile(File src, File dest, String[] strExceptWildCard) throws IOException
	{
		// A source whose name matches any pattern is skipped together with its whole subtree. The
		// check runs at every level, including the top-level src itself.
		if(strExceptWildCard != null)
		{
			for(int i=0;i<strExceptWildCard.length;i++)
			{
				if(StringUtilEx.matchWildcardString(src.getName(), strExceptWildCard[i]) )
				{
					return;
				}
			}
		}

		if ( src.isDirectory() )
		{
			if ( !dest.exists() )
			{
				dest.mkdirs();
			}

			File[] children = src.listFiles();

			// listFiles returns null when src cannot be listed, and this loop assumes it did not.
			for(int i = 0; i < children.length; i++)
			{
				File child_src = children[i];
				File child_dest = new File(dest.getAbsolutePath() + '/' + children[i].getName());

				copyFolderOrFile(child_src, child_dest, strExceptWildCard );
			}
		}
		else if(src.isFile())
		{
			copy(src, dest);
		}

	}

	public static void copyFolderOrFile(File src, File dest) throws IOException
	{
		if ( src.isDirectory() )
		{
			// Unlike the overload above, an existing plain file in the way of a directory is
			// deleted so the directory can be created.
			if ( !dest.isDirectory() )
			{
				if(dest.isFile())
				{
					dest.delete();
				}

				dest.mkdirs();
			}

			String[] children = src.list();

			for(int i = 0; i < children.length; i++)
			{
				File child_src = new File(src.getAbsolutePath() + '/' + children[i]);
				File child_dest = new File(dest.getAbsolutePath() + '/' + children[i]);

				copyFolderOrFile(child_src, child_dest);
			}
		}
		else if(src.isFile())
		{
			copy(src, dest);
		}

	}

	public static void copyFilesUnderDir(File srcDir, File destDir) throws IOException
	{
		if ( ! srcDir.isDirectory() )
		{
			return;
		}

		if ( ! destDir.exists() )
		{
			destDir.mkdirs();
		}

		// Only regular files directly inside srcDir are copied; subdirectories are ignored.
		File[] children = srcDir.listFiles();
		for(int i = 0; i < children.length; i++)
		{
			File child_src = children[i];

			if ( child_src.isFile() )
			{
				File child_dest = new File(destDir.getAbsolutePath() + "/" + children[i].getName());

				// An existing target file is removed first, so copy writes into a freshly created
				// file.
				if ( child_dest.isFile() )
				{
					child_dest.delete();
				}

				copy(child_src, child_dest);
			}
		}
	}

	public static void moveFilesUnderDir(File srcDir, File destDir) throws IOException
	{
		if ( ! srcDir.isDirectory() )
		{
			return;
		}


		if ( ! destDir.exists() )
		{
			destDir.mkdirs();
		}

		// Mirrors copyFilesUnderDir but moves each top-level file, so the source files are gone
		// afterwards when the move succeeds.
		File[] children = srcDir.listFiles();
		for(int i = 0; i < children.length; i++)
		{
			File child_src = children[i];

			if ( child_src.isFile() )
			{
				File child_dest = new File(destDir.getAbsolutePath() + "/" + children[i].getName());

				if ( child_dest.isFile() )
				{
					child_dest.delete();
				}

				move(child_src, child_dest);
			}
		}
	}

	public static void copyFolderOrFileWithLastModified(File src, File dest) throws IOException
	{
		if ( src.isDirectory() )
		{
			if ( !dest.exists() )
			{
				dest.mkdirs();
				// The directory timestamp is copied only when the directory is newly created here;
				// an existing destination directory keeps its own.
				dest.setLastModified(src.lastModified());
			}

			File[] children = src.listFiles();

			for(int i = 0; i < children.length; i++)
			{
				File child_src = children[i];
				File child_dest = new File(dest.getAbsolutePath() + '/' + children[i].getName());

				copyFolderOrFileWithLastModified(child_src, child_dest);
			}
		}
		else if(src.isFile())
		{
			copyWithLastModified(src, dest);
		}

	}

	public static void moveOverwriteFolderOrFile(File src, File dest)
	{
		if ( src.isDirectory() )
		{
			if ( !dest.exists() )
			{
				dest.mkdirs();
			}

			// Children are moved before the source directory is deleted, because File.delete
			// removes only empty directories. If any child failed to move, the source directory
			// stays behind.
			File[] children = src.listFiles();

			for(int i = 0; i < children.length; i++)
			{
				File child_src = children[i];
				File child_dest = new File(dest.getAbsolutePath() + '/' + children[i].getName());

				moveOverwriteFolderOrFile(child_src, child_dest);
			}

			src.delete();
		}
		else if(src.isFile())
		{
			try
			{
				// Move failures are ignored, so a caller cannot tell whether each file arrived.
				move(src, dest);
			}
			catch(Exception e) {}
		}

	}

	public static void moveDir(File src, File dest)
	{
		if(src == null ) return;

		File[] children = src.listFiles();
		// A null listing covers a src that is not a directory or cannot be read; in both cases
		// nothing is moved.
		if(children == null ) return;

		if(!dest.isDirectory())
		{
			dest.mkdirs();
		}

		String destDir = dest.getAbsolutePath();

		for(int i = 0; i < children.length; i++)
		{
			File childDest = new File(destDir + '/' + children[i].getName());

			if(children[i].isDirectory())
			{
				// An existing target directory is reused. If one can be neither found nor created,
				// that whole subtree is left in place.
				if( childDest.isDirectory() || childDest.mkdir() )
				{
					moveDir(children[i], childDest);
				}
			}
			else
			{
				// The target file is deleted first so the rename inside move is not blocked by an
				// existing file.
				childDest.delete();
				move(children[i], childDest);
			}
		}

		src.delete();
	}

	public static void copyIfFileExists(String strSrcFile, String strDestFile) throws IOException
	{
		InputStream in = null;
		OutputStream out = null;

		try
		{
			// A missing source, or one that is a directory, is a silent no-op rather than an
			// error.
			if(!(new File(strSrcFile)).isFile())
			{
				return;
			}

			byte[] buff = new byte[BYTE_COUNT];
			in = new FileInputStream(strSrcFile);
			out = new FileOutputStream(strDestFile);

			int len = 0;
			while ((len = in.read(buff)) != -1 )
			{
				out.write(buff, 0, len);
			}
		}
		finally
		{
			IOUtil.flushAndClose(out);
			IOUtil.close(in);
		}
	}

	public static void copyIfFileExists(File src, File dest) throws IOException
	{
		InputStream in = null;
		OutputStream out = null;

		try
		{
			if(!src.isFile())
			{
				return;
			}

			byte[] buff = new byte[BYTE_COUNT];
			in = new FileInputStream(src);
			out = new FileOutputStream(dest);

			int len = 0;
			while ((len = in.read(buff)) != -1 )
			{
				out.write(buff, 0, len);
			}
		}
		finally
		{
			IOUtil.flushAndClose(out);
			IOUtil.close(in);
		}
	}

	public static void copy(String strSrcFile, String strDestFile) throws IOException
	{
		InputStream in = null;
		OutputStream out = null;

		try
		{
			byte[] buff = new byte[BYTE_COUNT];
			in = new FileInputStream(strSrcFile);
			// If the destination cannot be opened, its parent directories are created and the open
			// is retried once. A second failure propagates to the caller.
			try
			{
				out = new FileOutputStream(strDestFile);
			}
			catch(FileNotFoundException e)
			{
				new File(strDestFile).getParentFile().mkdirs();

				out = new FileOutputStream(strDestFile);
			}

			int len = 0;
			while ((len = in.read(buff)) != -1 )
			{
				out.write(buff, 0, len);
			}
		}
		finally
		{
			// Output is flushed and closed before input, in the finally block, so partial copies
			// are still closed on error.
			IOUtil.flushAndClose(out);
			IOUtil.close(in);
		}
	}

	public static void copy(File src, File dest) throws IOException
	{
		InputStream in = null;
		OutputStream out = null;

		try
		{
			in = new FileInputStream(src);
			try
			{
				out = new FileOutputStream(dest);
			}
			catch(FileNotFoundException e)
			{
				dest.getParentFile().mkdirs();

				out = new FileOutputStream(dest);
			}

			byte[] buff = new byte[BYTE_COUNT];

			int len = 0;
			while ((len = in.read(buff)) != -1 )
			{
				out.write(buff, 0, len);
			}
		}
		finally
		{
			IOUtil.flushAndClose(out);
			IOUtil.close(in);
		}
	}

	public static void copyWithLastModified(File src, File dest) throws IOException
	{
		InputStream in = null;
		OutputStream out = null;

		try
		{
			in = new FileInputStream(src);

			out = new FileOutputStream(dest);

			byte[] buff = new byte[BYTE_COUNT];

			int len = 0;
			while ((len = in.read(buff)) != -1 )
			{
				out.write(buff, 0, len);
			}
		}
		finally
		{
			IOUtil.flushAndClose(out);
			IOUtil.close(in);
			// Being in finally, the source timestamp is applied even when copying threw, including
			// to a partially written dest.
			dest.setLastModified(src.lastModified());
		}
	}

	public static void copy(String strSrcFile, String strDestFile, int nBinaryBufSize) throws IOException
	{
		FileInputStream in = null;
		FileOutputStream out = null;

		try
		{
			in = new FileInputStream(strSrcFile);
			out = new FileOutputStream(strDestFile);

			// The input is wrapped in a BufferedInputStream of the given size before
			// IOUtil.inToOut moves the bytes.
			IOUtil.inToOut(new BufferedInputStream(in, nBinaryBufSize), out);
		}
		finally
		{
			IOUtil.close(in);
			IOUtil.flushAndClose(out);
		}
	}

	public static void copy(File src, File dest, int nBinaryBufSize) throws IOException
	{
		FileInputStream in = null;
		FileOutputStream out = null;

		try
		{
			in = new FileInputStream(src);
			out = new FileOutputStream(dest);

			IOUtil.inToOut(new BufferedInputStream(in, nBinaryBufSize), out);
		}
		finally
		{
			IOUtil.close(in);
			IOUtil.flushAndClose(out);
		}
	}

	public static boolean move(File src, File dest)
	{
		// A rename is tried first. Only when it fails is the data copied and the source deleted,
		// and if that copy throws, the partial target is removed and false is returned.
		if(!src.renameTo(dest))
		{
			try
			{
				copy(src, dest);

				src.delete();

				return true;
			}
			catch(IOException e)
			{
				dest.delete();
				return false;
			}
		}
		else
		{
			return true;
		}

	}

	public static void deleteDirOrFile(File src)
	{
		// Recurses depth-first so every child is gone before the directory itself is deleted,
		// since File.delete only removes empty directories.
		if ( src.isDirectory() ) // directory
		{
			File[] children = src.listFiles();
			for (int i = 0; i < children.length; i++)
			{
				deleteDirOrFile(children[i]);
			}
			src.delete();
		}
		else
		{
			src.delete();
		}
	}

	public static void deleteDirOrFile(String path)
	{
		// Same depth-first removal as the File overload, starting from a path string.
		File src = new File(path);

		if(src.isDirectory()) // directory
		{
			File[] children = src.listFiles();
			for (int i = 0; i < children.length; i++)
			{
				deleteDirOrFile(children[i]);
			}
			src.delete();
		}
		else
		{
			src.delete();
		}
	}

	public static void makeEmptyDir(File dir)
	{
		// An existing directory keeps itself and loses all its contents. Otherwise any plain file
		// of that name is removed and the directory, with its parents, is created.
		if(dir.isDirectory()) // directory
		{
			File[] children = dir.listFiles();
			for (int i = 0; i < children.length; i++)
			{
				deleteDirOrFile(children[i]);
			}
		}
		else
		{
			if(dir.isFile())
			{
				dir.delete();
			}

			dir.mkdirs();
		}
	}

	public static void deleteDirIfEmpty(File path)
	{
		if(path.isDirectory())
		{
			File[] children = path.listFiles();
			if(children.length == 0)
			{
				path.delete();
			}
		}
		else
		{
			// When path is not a directory, makeEmptyDir creates an empty directory there,
			// deleting a plain file of that name first.
			makeEmptyDir(path);
		}
	}

	public static String getMimetype(String fileName)
	{
		// The comparison uses the lowercased text that StringUtil.getRightLastOf returns for ".";
		// e.g. "Photo.JPG" maps to "jpg" and so image/jpeg. Anything unlisted falls back to
		// application/octet-stream.
		String lastWord = StringUtil.getRightLastOf(fileName, ".").toLowerCase();

		if("gif".equals(lastWord))
		{
			return "image/gif";
		}
		else if("jpeg".equals(lastWord) || "jpg".equals(lastWord))
		{
			return "image/jpeg";
		}
		else if("txt".equals(lastWord))
		{
			return "text/plain";
		}
		else if("xml".equals(lastWord))
		{
			return "text/xml";
		}
		else if("htm".equals(lastWord) || "html".equals(lastWord))
		{
			return "text/html";
		}
		else if("pdf".equals(lastWord))
		{
			return "application/pdf";
		}
		else
		{
			return "application/octet-stream";
		}
	}

	public static int getLineCount(File path)
	{
		if(!path.isFile()) return 0;

		int nCount = 0;

		FileReader fi = null;
		BufferedReader br = null;
		final String EMPTY = "";

		String line = null;

		try
		{
			// FileReader decodes with the platform default charset. A read error is swallowed, and
			// the count of lines read so far is returned.
			fi = new FileReader(path);

			br = new BufferedReader(fi);

			// 行単位で読み出し
			line = EMPTY;
			while((line = br.readLine()) != null)
			{
				nCount++;
			}
		}
		catch(Exception e)
		{
		}
		finally
		{
			IOUtil.close(fi);
			IOUtil.close(br);
		}

		return nCount;
	}

	public static String readLastLine(File path)
	{
		if(!path.isFile()) return null;
		
		int nCount = 0;
		String lastline=null;

		FileReader fi = null;
		BufferedReader br = null;
		final String EMPTY = "";

		String line = null;

		try
		{
			fi = new FileReader(path);

			br = new BufferedReader(fi);

			line = EMPTY;
			// The whole file is read to keep only the final line. The result is null when path is
			// not a file or has no lines.
			while((line = br.readLine()) != null)
			{
				lastline=line;
				nCount++;
			}
		}
		catch(Exception e)
		{
		}
		finally
		{
			IOUtil.close(fi);
			IOUtil.close(br);
		}

		return lastline;
	}
	
	
	public static void joinFile(File srcFile1, File srcFile2) throws IOException
	{
		FileOutputStream fout = null;
		FileInputStream fin = null;

		try
		{
			// The true flag opens srcFile1 for appending, so srcFile2's bytes are added after its
			// existing content.
			fout = new FileOutputStream(srcFile1, true);
			fin = new FileInputStream(srcFile2);

			IOUtil.inToOut(fin, fout);
		}
		finally
		{
			IOUtil.flushAndClose(fout);
			IOUtil.close(fin);
		}
	}

	public static void joinFile(File dest, File[] srcFile) throws IOException
	{
		FileOutputStream fout = null;

		try
		{
			// dest is truncated first. Each entry that is a regular file is then appended in array
			// order, and non-files are skipped.
			fout = new FileOutputStream(dest);
			FileInputStream fin = null;

			int len = srcFile.length;
			for(int i=0;i<len;i++)
			{
				if(srcFile[i].isFile())
				{
					try
					{
						fin = new FileInputStream(srcFile[i]);
						IOUtil.inToOut(fin, fout);
					}
					catch(IOException e)
					{
						throw e;
					}
					finally
					{
						IOUtil.close(fin);
					}
				}
			}
		}
		catch(IOException e)
		{
			throw e;
		}
		finally
		{
			IOUtil.flushAndClose(fout);
		}
	}


	public static boolean isIdentical(File src1, File src2)
	{
		// Cheap checks come first: differing file-or-not status or differing lengths mean not
		// identical without reading any data.
		if(src1.isFile() != src2.isFile()) return false;

		if(src1.length() != src2.length()) return false;

		FileInputStream fin1 = null;
		FileInputStream fin2 = null;

		try
		{
			fin1 = new FileInputStream(src1);
			fin2 = new FileInputStream(src2);

			final int BUF_SIZE = 512;

			byte[] buf1 = new byte[BUF_SIZE];
			byte[] buf2 = new byte[BUF_SIZE];

			int len1 = 0;
			int len2 = 0;

			while(true)
			{
				len1 = fin1.read(buf1);
				len2 = fin2.read(buf2);

				// The loop ends at the first end-of-stream. Only len1 bytes are compared per
				// chunk, and equal lengths at the end mean both streams ended together.
				if(len1 < 0 || len2 < 0) break;

				for(int i=0; i<len1; i++)
				{
					if(buf1[i] != buf2[i])
					{
						return false;
					}
				}
			}

			return (len1 == len2);
		}
		catch(Exception e)
		{
			// Any exception, such as a directory that cannot be opened as a stream, counts as not
			// identical.
			return false;
		}
		finally
		{
			IOUtil.close(fin1);
			IOUtil.close(fin2);
		}

	}

	public static void reverse(File src, File dest) throws IOException
	{
		InputStream in = null;
		OutputStream out = null;

		try
		{
			in = new FileInputStream(src);
			out = new FileOutputStream(dest);

			byte[] buff = new byte[BYTE_COUNT];

			int len = 0;
			int i = 0;
			while ((len = in.read(buff)) != -1 )
			{
				for(i=0; i < len; i++)
				{
					// XOR with all ones flips every bit, e.g. 0x0F becomes 0xF0; running reverse
					// on its own output restores the original bytes.
					buff[i] = (byte)(buff[i] ^ 0xffffffff);
				}

				out.write(buff, 0, len);
			}
		}
		finally
		{
			IOUtil.flushAndClose(out);
			IOUtil.close(in);
		}
	}

	public static void deleteAllFiles(File dir, java.io.FilenameFilter filter)
	{
		// Recurses into subdirectories and deletes only the files the filter accepts. Directories
		// themselves are never deleted.
		if(!dir.isDirectory()) return;

		String[] children = dir.list();
		String dirPath = dir.getAbsolutePath();

		for (int i = 0; i < children.length; i++)
		{
			File child = new File(dirPath + '/' + children[i]);

			if(child.isDirectory())
			{
				deleteAllFiles(child, filter);
			}
			else if(child.isFile())
			{
				// The filter is called with the containing directory and the bare file name,
				// matching the FilenameFilter contract.
				if(filter.accept(dir, children[i]))
				{
					child.delete();
				}
			}
		}
	}

	public static void cutFromBack(File filePath, int cutLen) throws IOException
	{
		final int fileLen = (int)filePath.length();
		// Truncation never goes below zero: a 100-byte file cut by 30 becomes 70 bytes, and cut by
		// 150 becomes 0 bytes.
		final int len = Math.max(0, fileLen - cutLen);

		RandomAccessFile raf = null;
		try
		{
			raf = new RandomAccessFile(filePath, "rw");
			raf.setLength(len);
		}
		finally
		{
			IOUtil.close(raf);
		}
	}

	public static boolean createJankFile(File f, long capacity)
	{
		final byte[] buf = new byte[1024];

		FileOutputStream fout = null;
		long totalWrote = 0;
		int writeSize = 0;
		try
		{
			fout = new FileOutputStream(f);

			while(totalWrote < capacity)
			{
				// The last chunk is trimmed to what remains: capacity 2500 writes 1024, 1024, then
				// 452 bytes.
				writeSize = (int)Math.min(capacity - totalWrote, buf.length);

				for(int i=0; i<writeSize; i++)
				{
					buf[i] = (byte)(Math.random() * 256);
				}

				fout.write(buf, 0, writeSize);
				fout.flush();

				totalWrote += writeSize;
			}

			fout.close();
			fout = null;

			// The size on disk is checked after close. A mismatch, or any Throwable while writing,
			// deletes the file and returns false.
			if(f.length() == capacity)
			{
				return true;
			}
			else
			{
				f.delete();
				return false;
			}
		}
		catch(Throwable t)
		{
			f.delete();
			return false;
		}
		finally
		{
			IOUtil.flushAndClose(fout);
		}
	}

	public static String[] getFilenameList(File dir, final String strOrgWildCard)
	{
		// Only names directly inside dir are tested, and File.list returns null when dir is not a
		// directory.
		return dir.list( new WildcardFileFilter(strOrgWildCard) );
	}

	public static class WildcardFileFilter implements java.io.FilenameFilter
	{
		/**
		 * The pattern given to StringUtilEx.matchWildcardString for every name; the directory
		 * argument of accept is ignored.
		 */
		public final String strWildCard;
		public WildcardFileFilter(final String strOrgWildCard)
		{
			this.strWildCard = strOrgWildCard;
		}

		public boolean accept(File dir, String filename)
		{
			return StringUtilEx.matchWildcardString(filename, strWildCard);
		}
	}

	///////////////////////////////////////////////////////////////////
	/*
	 * エンコードの必要のない文字を定義
	 */
	private static final char[] dontNeedEncoding;

	static
	{
		// The table holds 37 characters: lowercase a-z, digits 0-9 and '_'. Uppercase letters are
		// therefore escaped by encodeFileName.
		StringBuilder noNeedEncodeCharBuf = new StringBuilder(26 /*alphabet*/ + 10 /*decimal*/ + 1 /* '_' */);

		// a-z
		for(int i='a'; i<='z'; i++)
		{
			noNeedEncodeCharBuf.append( (char)i );
		}

		// 0-9
		for(int i='0'; i<='9'; i++)
		{
			noNeedEncodeCharBuf.append( (char)i );
		}

		// symbol
		noNeedEncodeCharBuf.append('_');

		dontNeedEncoding = new char[noNeedEncodeCharBuf.length()];
		noNeedEncodeCharBuf.toString().getChars(0, noNeedEncodeCharBuf.length(), dontNeedEncoding, 0);
	}

	public static char[] getNoNeedEncodeChars()
	{
		// Returns the table array itself, so a caller that changes its entries changes what
		// encodeFileName lets through.
		return dontNeedEncoding;
	}

	/**
	 * Subtracting this from a lowercase letter gives its uppercase form, used to uppercase hex
	 * digits.
	 */
	private static final int caseDiff = ('a' - 'A');

	public static String encodeFileName(String str, String encoding)
	{
		StringBuffer sb = new StringBuffer(str.length());

		final int ASIZE = 10;
		ByteArrayOutputStream buf = new ByteArrayOutputStream(ASIZE);
		OutputStreamWriter writer;

		try
		{
			writer = new OutputStreamWriter(buf, encoding);
		}
		catch( UnsupportedEncodingException e )	//VMが不正な文字を返した場合にエンコーディングなしに作成
		{
			// An unknown encoding name falls back to a writer using the platform default charset.
			writer = new OutputStreamWriter(buf);
		}

		for ( int i = 0; i < str.length(); i ++ )
		{
			int c = str.charAt( i );
			// Only a-z, 0-9 and '_' pass through unchanged; uppercase letters and every other
			// character are written as %XX bytes in the given encoding.
			if (( Util.getArrayIndexOf(dontNeedEncoding, (char)c) >= 0 ))
			{
				 // 文字コードが０から９までまたはａからｚまで、または_
				if ( c == ' ' )
				{
					c = '+';
				}
				sb.append( (char)c );
			}
			else  //Unicodeとして指定された文字コードをエンコーディングに合わせてバイト列に
			{
				try
				{
					// Each escaped char is encoded alone and the writer is flushed, so buf holds
					// exactly that character's bytes; buf is reset after each one.
					writer.write(c);
					writer.flush();
				}
				catch( IOException e )
				{
					// A char that cannot be written is dropped from the output rather than failing
					// the whole name.
					buf.reset();
					continue;
				}

				byte[] ba = buf.toByteArray();

				for ( int j = 0; j < ba.length; j ++ )
				{
					sb.append( '%' );
					// Each byte becomes two uppercase hex digits: '.' is 0x2E, forDigit gives '2'
					// and 'e', and 'e' is raised to 'E', producing "%2E".
					c = Character.forDigit(( ba[j] >> 4 ) & 0xF, 16 );
					if ( Character.isLetter( c ))
					{
						c -= caseDiff;	//エスケープ文字列の大文字化
					}
					sb.append( (char) c );
					c = Character.forDigit( ba[j] & 0xF, 16 );
					if ( Character.isLetter( c ))
					{
						c -= caseDiff;	//エスケープ文字列の大文字化
					}
					sb.append( (char)c );
				}
				buf.reset();
			}
		}
		return sb.toString();
	}

	public static String decodeFileName(String str, String encoding)
	{
		boolean needToChange = false;
		int numChars   = str.length();
		StringBuffer sb = new StringBuffer( numChars > 500 ? numChars/2 : numChars );
		int	i = 0;

		char c;
		byte[] bytes = null;
		while ( i < numChars )
		{
			c = str.charAt(i);
			switch( c )
			{
				// '+' decodes to a space, mirroring form-style encoding.
				case '+':
				{
					sb.append( ' ' );
					i ++;
					needToChange = true;
				}
				break;

				case '%':
				{
	        /*
	         * Starting with this instance of %, process all
	         * consecutive substrings of the form %xy. Each
	         * substring %xy will yield a byte. Convert all
	         * consecutive  bytes obtained this way to whatever
	         * character(s) they represent in the provided
	         * encoding.
	         */
					try
					{
						//バイト配列が未確保なら確保
						if ( bytes == null )
						{
							// The array is allocated once, at the first '%', sized for the
							// remaining chars; e.g. "a%E3%81%82" has 10 chars with i=1, giving
							// (10-1)/3 = 3 bytes. Later runs start further right and so fit.
							bytes = new byte[ ( numChars - i ) / 3 ];
						}

						//連続する%**の処理
						int pos = 0;
						// i + 2 < numChars keeps substring(i+1, i+3) inside the string; the run
						// stops at a cut-off or non-hex escape, whose '%' is kept as is below.
						while ( ( i + 2 < numChars  ) &&
								( c == '%' ) && Character.digit( str.charAt( i+1 ), 16 ) >= 0 && Character.digit( str.charAt( i+2 ), 16 ) >= 0 )
						{
							bytes[ pos ++ ] = (byte) Integer.parseInt( str.substring( i+1, i+3 ), 16 );
							i += 3;
							if ( i < numChars )
							{
								c = str.charAt( i );
							}
						}

						//文字列末尾まで達して後続情報がなければ、ここまでの文字でbyte配列を処理
						if ( pos > 0 )
						{
							try
							{
								// Consecutive escapes are decoded together so multi-byte
								// characters in the encoding come out whole; an unsupported encoding falls
								// back to the platform default.
								sb.append( new String( bytes, 0, pos, encoding ) );
							}
							catch( Exception e )	//未対応文字コードだればデフォルトのエンコーディングで処理
							{
								sb.append( new String( bytes, 0, pos ) );
							}
							needToChange = true;
						}
						// A '%' left over here was not followed by two hex digits and is copied
						// literally, advancing one char.
						if (( i < numChars ) && ( c == '%' ))
						{
							sb.append( c );
							i ++;
						}
					}
					catch( NumberFormatException e )
					{
						needToChange = true;
					}
				}
				break;

				default:
				{
					sb.append( c );
					i ++;
				}
				break;
			}
		}

		// When nothing was decoded the original string object is returned unchanged.
		return (needToChange? sb.toString() : str );
	}

	public static Comparator getTimestampComparator()
	{
		// The comparator is created at most once under the class lock and then shared by all
		// callers.
		if(timestampComparator != null ) return timestampComparator;

		synchronized(FileTimestampComp.class)
		{
			if(timestampComparator == null)
			{
				timestampComparator = new FileTimestampComp();
			}

			return timestampComparator;
		}
	}

	public static FileTimestampComp timestampComparator = null;

	public static class FileTimestampComp implements Comparator<File>
	{
		public int compare(File oFile1, File oFile2)
		{
			final long lMod_f1 = oFile1.lastModified();
			final long lMod_f2 = oFile2.lastModified();

			// Order is descending by modification time, so the newest file sorts first.
			if(lMod_f1 == lMod_f2 ) return 0;
			else if(lMod_f1 < lMod_f2 ) return 1;
			else return -1;
		}
	}

	/**
	 * 現時点から数えてnKeepCount個残してファイルを削除する
	 */
	public static void deleteOldFiles(File dir, int nKeepCount)
	{
		Comparator c = getTimestampComparator();

		// listFiles returns null when dir is not a readable directory, and then nothing is
		// deleted.
		File[] files = dir.listFiles();
		if( files == null )
		{
			return;
		}
		// With fewer than nKeepCount entries nothing is deleted. With exactly nKeepCount, the loop
		// below has nothing to do.
		if( files.length < nKeepCount )
		{
			return;
		}

		// After the newest-first sort, entries from index nKeepCount onward are the oldest ones;
		// e.g. with 5 entries and nKeepCount 2, the 3 oldest are deleted. A directory among them
		// goes only if it is empty.
		Arrays.sort(files, c);

		for(int i=nKeepCount; i<files.length; i++)
		{
			files[i].delete();
		}
	}

	public static void deleteOlderFiles(File dir, long lastModifiedThreshold)
	{
		final File[] files = dir.listFiles();
		if(files == null )
		{
			return;
		}
		final int length = files.length;

		for(int i=0; i < length; i++)
		{
			// The threshold is strict and in File.lastModified units, milliseconds since the
			// epoch; entries exactly at it are kept.
			if( files[i].lastModified() < lastModifiedThreshold )
			{
				files[i].delete();
			}
		}
	}
	
	
	/**
	 * Public and mutable; the streaming copy methods read it each time they allocate a buffer, so
	 * a change affects later calls.
	 */
	public static int BYTE_COUNT = 2048;

	/* test */
	public static void main(String[] argv) throws Exception
	{
		// TextFile行数取得テスト
		int num=FileUtil.getLineCount(new File("C:/user/work/pbx/temp/a.txt"));
		// Prints the line count of a hard-coded sample file, then a finish marker.
		System.out.println(num);

		System.out.println("fin.");
	}

}
