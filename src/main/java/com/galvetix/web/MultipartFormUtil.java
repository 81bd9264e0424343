/*
 * Posts a HashMap of form values to an HttpURLConnection as multipart/form-data and returns the
 * response status. The overload with a temp directory first writes the whole body to a temp file
 * so its exact length can be set for fixed-length streaming; the other writes straight to the
 * connection. Both read the response body through without keeping it. writeMultipartForm turns
 * FileData entries into file parts and String or String[] entries into text parts.
 */
package com.galvetix.web;

import com.galvetix.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MultipartFormUtil {

	public static int FILE_BUFFER_SIZE = 4096;
	/**
	 * Each post appends the current time in milliseconds to make its boundary.
	 */
	public static String BOUNDARY = "----------galvetix0ZhDswEdGfGsdEqAbxXdAEGdste2gEGSetstTesDeaDr";
	/**
	 * Cap on response bytes read when the server gives no positive Content-Length.
	 */
	public static int MAX_CONTENT_LENGTH = 5 * 1024 * 1024;

	public static int actionPostMultipartFormResultString(HttpURLConnection con, HashMap hmParam, String strEncoding, File fTmpDir) throws IOException {
        String strBoundary = BOUNDARY+System.currentTimeMillis();
        con.setDoOutput(true);
        con.setRequestProperty("Content-type", "multipart/form-data; boundary="+strBoundary);
    	InputStream isRes = null;
    	OutputStream osReq = null;
		// The temp file is deleted in the finally block whether or not the post succeeds.
		File fTmpFile = File.createTempFile("mpfd", ".tmp", fTmpDir);
		FileOutputStream fosTmpFile = null;
		FileInputStream fisTmpFile = null;
		try {
			fosTmpFile = new FileOutputStream(fTmpFile);
			writeMultipartForm( fosTmpFile, hmParam, strEncoding, strBoundary);
			// Closed before measuring, so every buffered byte is counted in the length.
			IOUtil.flushAndClose(fosTmpFile);
			con.setFixedLengthStreamingMode(fTmpFile.length());
			fisTmpFile = new FileInputStream(fTmpFile);
			osReq = con.getOutputStream();
			IOUtil.inToOut(fisTmpFile, osReq);
			// Only the status code is returned; the body is read up to Content-Length, or
			// MAX_CONTENT_LENGTH when none is given, and the text is dropped.
			isRes = con.getInputStream();
			if(con.getContentLength()>0){
				IOUtil.readFromInputStreamUntilEOF(isRes, con.getContentLength(), strEncoding);
			} else {
				IOUtil.readFromInputStreamUntilEOF(isRes, MAX_CONTENT_LENGTH, strEncoding);
			}
			return con.getResponseCode();
		} finally {
			IOUtil.flushAndClose(fosTmpFile);
			IOUtil.flushAndClose(osReq);
			IOUtil.close(isRes);
			IOUtil.close(fisTmpFile);
			fTmpFile.delete();
		}
	}
	public static int actionPostMultipartFormResultString(HttpURLConnection con, HashMap hmParam, String strEncoding) throws IOException {
        String strBoundary = BOUNDARY+System.currentTimeMillis();
        con.setDoOutput(true);
        con.setRequestProperty("Content-type", "multipart/form-data; boundary="+strBoundary);
    	InputStream isRes = null;
    	OutputStream osReq = null;
		try {
			// No streaming mode is set here, so HttpURLConnection buffers the whole body in memory
			// before sending it.
			osReq = con.getOutputStream();
			writeMultipartForm( osReq, hmParam, strEncoding, strBoundary);
			isRes = con.getInputStream();
			if(con.getContentLength()>0){
				IOUtil.readFromInputStreamUntilEOF(isRes, con.getContentLength(), strEncoding);
			} else {
				IOUtil.readFromInputStreamUntilEOF(isRes, MAX_CONTENT_LENGTH, strEncoding);
			}
			return con.getResponseCode();
		} finally {
			IOUtil.flushAndClose(osReq);
			IOUtil.close(isRes);
		}
	}

	/**
	 * マルチパートフォームの書き込みをします
	 */
	private static void writeMultipartForm( OutputStream out, HashMap hmParam, String strEncoding, String strboundary ) throws IOException {
		byte[] arBuf = new byte[FILE_BUFFER_SIZE];
		String strCRLF = "\r\n";
		// Parts come out in the HashMap's iteration order; each part starts with --boundary and
		// CRLF.
		for (Iterator iter = hmParam.entrySet().iterator(); iter.hasNext();) {
			Map.Entry item = (Map.Entry) iter.next();
			Object obj = item.getValue();
			if (obj instanceof FileData) {
				out.write(("--" + strboundary + strCRLF).getBytes(strEncoding));
				StringBuffer addTxt = new StringBuffer();
				FileData fdata = (FileData) obj;
				addTxt.append("Content-Disposition: form-data; ");
				addTxt.append("name=\"").append((String)item.getKey()).append("\"; ");
				addTxt.append("filename=\"").append(fdata.getFileName()).append("\"").append(strCRLF);
				addTxt.append("Content-Type: ").append(fdata.getContentType()).append(strCRLF);
				addTxt.append(strCRLF);
				byte[] arCRLF = strCRLF.getBytes();
				// Headers are encoded in strEncoding, so a non-ASCII file name is sent in that
				// charset.
				out.write(addTxt.toString().getBytes(strEncoding));
				// A file part is always sent with its closing CRLF, even when the file is missing;
				// its content is then empty. A read or write failure part way fails the post.
				if(!fdata.hasBinaryData()){
					File f = fdata.getFile();
					FileInputStream fi = null;
					if(f.isFile()){
						try{
							fi = new FileInputStream(f);
							int nLen;
							while( (nLen=fi.read(arBuf,0,arBuf.length))!=-1)
							{
								out.write(arBuf,0,nLen);
							}
							arCRLF = "\r\n".getBytes();
							out.write(arCRLF, 0, arCRLF.length);
						}finally{
				        	IOUtil.close(fi);
						}
					} else {
						arCRLF = "\r\n".getBytes();
						out.write(arCRLF, 0, arCRLF.length);
					}
				} else {
					// hasBinaryData means the bytes are already cached, so getData() returns them
					// without reading or deleting the file.
					byte[] arData = fdata.getData();
					out.write(arData);
					arCRLF = "\r\n".getBytes();
					out.write(arCRLF, 0, arCRLF.length);
				}
			} else {
				// A String[] gives one text part per element under the same name; a String gives
				// one part.
				String[] vals = null;
				if (obj instanceof String[]) {
					vals = (String[])obj;
				}
				if (obj instanceof String) {
					vals = new String[] {(String)obj};
				}
				// other value types are skipped
				if (vals != null) {
					for (int i = 0; i < vals.length; i++) {
						out.write(("--" + strboundary + strCRLF).getBytes(strEncoding));
						StringBuffer addTxt = new StringBuffer();
						addTxt.append("Content-Disposition: form-data; ");
						addTxt.append("name=\"").append((String)item.getKey()).append("\"").append(strCRLF);
						addTxt.append(strCRLF);
						addTxt.append(vals[i]).append(strCRLF);
						out.write(addTxt.toString().getBytes(strEncoding));
					}
				}
			}
		}
		// Closing delimiter, written with no CRLF after it.
		out.write(("--" + strboundary + "--").getBytes(strEncoding));
	}

}
