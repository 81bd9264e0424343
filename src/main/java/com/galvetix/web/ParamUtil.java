/*
 * Turns request parameters into a HashMap whose values are String[], String or FileData, and back.
 * Multipart bodies are split line by line: file parts stream into temp files under TEMP_DIR, text
 * parts collect in memory, each with the CRLF before the next boundary cut off. Query strings are
 * parsed into and built from the same maps, and setVals copies map values onto a target's public
 * instance fields, using a per-class field list kept in a shared cache.
 */
package com.galvetix.web;

import com.galvetix.util.IOUtil;
import com.galvetix.util.NetUtil;
import com.galvetix.util.ReflectUtil;
import com.galvetix.util.StringUtil;
import com.galvetix.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

public class ParamUtil {
	
	/**
	 * Text part cap: past 5*1024*1024 = 5242880 bytes the value is dropped and left empty.
	 */
	public static int MAXMEMORY_READ = 5 * 1024 * 1024;
	/**
	 * File part cap: past 1000*1024*1024 bytes the parse fails with IOException.
	 */
	public static int MAXFILE_READ = 1000 * 1024 * 1024;
	
	/**
	 * While null, File.createTempFile puts upload files in the system default temp directory.
	 */
	private static File TEMP_DIR = null;
	
	/**
	 * Fields setVals may write: public, not static, and not named in the array from the class's
	 * optional static no-arg dontset() method.
	 */
	public static class ParamClassInfo {
		protected final Field[] fields;
		public ParamClassInfo(Class target) {
			 ArrayList list = new ArrayList();
			 Field[] arField = target.getFields();
			 String[] dontsets = null;
			 try {
				 dontsets = (String[])target.getMethod("dontset", Util.CLASS_EMPTY_ARY).invoke(null, Util.OBJECT_EMPTY_ARY);
			 } catch (Exception e ) {
			 }
			 int nFieldModifier;
			 for (int i = 0; i < arField.length; i++) {
				 Field f = arField[i];
				 nFieldModifier = f.getModifiers();
				 if ( 
				 	 0 != (nFieldModifier & Modifier.PUBLIC)
					 && 0 == (nFieldModifier & Modifier.STATIC)
					 && Util.getArrayIndexOf(dontsets, f.getName()) < 0
				) {
					 list.add(f);
				 }
			 }
			 fields = new Field[list.size()];
			 list.toArray(fields);
		}
	}
	/**
	 * Keyed by Class; inside setVals every read and write holds the lock on this map.
	 */
	public static HashMap hmParamClassInfoChache = new HashMap();

	/**
	 * 新しいオブジェクトに値を設定します。
	 */
	public static void setVals(HashMap hmVals, Object target) {
		ParamClassInfo pci = null;
	   	Field field;
	   	Object value;
	   	String fieldname;
		// The field list is built once per class under the cache lock; the field loop then runs
		// outside it.
		synchronized(hmParamClassInfoChache) {
			Class target_class = target.getClass();
			pci = (ParamClassInfo)hmParamClassInfoChache.get(target_class);
			if(pci==null) {
				pci = new ParamClassInfo(target_class);
				hmParamClassInfoChache.put(target_class, pci);
			}
		}
		for(int j=0; j<pci.fields.length; j++) {
			field = pci.fields[j];
			fieldname = field.getName();
			// A field with no key in hmVals gets null, which String.valueOf below turns into the
			// text "null".
			value = hmVals.get(fieldname);
            try
            {
            	// A String[] goes whole into a String[] field; any other field gets only its first
            	// element, converted by ReflectUtil.setField.
            	if(value instanceof String[]) {
               		if(field.getType() == String[].class) {
		            	field.set(target, value);
               		}
               		else {
						ReflectUtil.setField(field, target , ((String[])value)[0]);
					}
               	}
               	else {
               		ReflectUtil.setField(field, target , String.valueOf(value));
               	}
            }
            catch(Exception e)
            {
                // Failures are logged at debug level only and the loop moves on to the next field.
                Dump.out.debug("ParamUtil.setVals() Cannot set the value Class="+target.getClass()+";Field="+field.getName()+";Value="+value);
            }

		}
	}
	public static void setTempFileDir(File dir) {
		TEMP_DIR  = dir;
	}
	/**
	 * Builds name=value pairs joined by &, both sides URL-encoded in strEncoding; each String[]
	 * element is its own pair. For example {a=[1,2], b=x} gives a=1&a=2&b=x, in HashMap order.
	 */
	public static String hashParamToString(HashMap hmVals, String strEncoding) {
		Set set = hmVals.entrySet();
	    StringBuffer sbVals = new StringBuffer(100);
	    Object objValue;
	    Map.Entry item;
	    String name;
	    for (Iterator iter = set.iterator(); iter.hasNext();) {
	      item = (Map.Entry) iter.next();
	      name = (String) item.getKey();
	      name = NetUtil.encodeURLParam(name, strEncoding);
	      objValue = item.getValue();
	      if (objValue instanceof String[]){
	      	String[] vals = (String[])objValue;
	      	for(int i = 0; i < vals.length; i++){
		      	String value = NetUtil.encodeURLParam(vals[i], strEncoding);
			      if (sbVals.length() > 0) {
			        sbVals.append("&");
			      }
			      sbVals.append(name).append("=").append(value);
			    }
	      } else{
	      	String value = NetUtil.encodeURLParam(String.valueOf(objValue), strEncoding);
		      if (sbVals.length() > 0) {
		        sbVals.append("&");
		      }
		      sbVals.append(name).append("=").append(value);
	      }

	    }
	    return sbVals.toString();
	}
	private static String toUnicode(String strIn, String strEncoding) {
		if (strIn == null) {
			return null;
		}
		try {
			// Recovers text whose bytes were decoded as ISO-8859-1 by re-decoding them in
			// strEncoding; an unknown encoding is logged and the input returned as is.
			return new String(strIn.getBytes("8859_1"), strEncoding);
		} catch (UnsupportedEncodingException e) {
			Dump.out.error("", e);
			return strIn;
		}
	}
	/**
	 * Adds each pair to hmVals: a first value is stored as a String, a second turns it into a
	 * two-element String[], later ones extend the array. For example a=1&a=2&b=3 gives a=[1,2] and
	 * b=3.
	 */
	public static void stringToHashParam(String strVals, HashMap hmVals, String strEncoding) {
		String[] vals = StringUtil.separateToArray(strVals, '&');
		int i;
		int indexOf;
		String name, value;
		Object existing;
		String[] newVals;
		for (i = 0; i < vals.length; i++) {
			String str = vals[i].trim();
			indexOf = str.indexOf('=');
			// Pieces with no '=' or starting with '=' are skipped.
			if (indexOf > 0) {
				name = str.substring(0, indexOf);
				value = str.substring(indexOf + 1);
				// Only the value is decoded; the name is kept as written.
				value = NetUtil.decodeParam(value, strEncoding);
				existing = hmVals.get(name);
				if (existing == null) {
					hmVals.put(name, value);
				} else {
					if (existing instanceof String) {
						hmVals.put(name, new String[] { (String) existing, value });
					} else if (existing instanceof String[]) {
						String[] oldVals = (String[]) existing;
						newVals = new String[oldVals.length + 1];
						System.arraycopy(oldVals, 0, newVals, 0, oldVals.length);
						newVals[oldVals.length] = value;
						hmVals.put(name, newVals);
					}
				}
			}
		}
	}
	
	
	/**
	 * 多重パーツもＯＫ
	 */
	public static HashMap createRequestHashMap(HttpServletRequest req, String strEncoding) throws IOException {
		HashMap hmParam = null;
		String strCnType = req.getContentType();
		if(strCnType==null)
		{
		    strCnType = "";
		}
		// A boundary in the content type marks a multipart body; "--" is prefixed because each
		// delimiter line starts with it.
		int nPos = strCnType.indexOf("boundary=");
		if(nPos>=0){
			//マルチパートフォームの場合！！！
			hmParam = parseMultipart("--" +
					strCnType.substring(nPos + "boundary=".length()), 
					req.getInputStream(), strEncoding);
		}else{
			//通常
			hmParam = new HashMap();
		}
		// Container parameters are added after the multipart parts and replace any entry with the
		// same name.
		Enumeration names = req.getParameterNames();
		String key;
		String[] arValues;
		while (names.hasMoreElements()) {
			key = (String) names.nextElement();
			arValues = req.getParameterValues(key);
			for (int i=0;i<arValues.length;i++) {
				// Container strings decoded as ISO-8859-1 are turned back into bytes and decoded
				// with strEncoding.
				arValues[i] = new String(arValues[i].getBytes("8859_1"),strEncoding);
			}
			hmParam.put(key, arValues);
		}
    	return hmParam;
	}
	
	/**
	 * パラメーターを分解します
	 */
	public static HashMap parseMultipart(String strBoundary, ServletInputStream input, String strEncoding) throws IOException {
		HashMap paramsHash = new HashMap();
		byte[] buf = new byte[1024];
		int nReadNum;
		String strLine = null;
		String strLineLow = null;
		String strName = null;
		String[] strValues = null;
		
	    int nPos;
		// Reads lines of at most 1024 bytes; only content-disposition lines start a part, and the
		// rest are skipped here.
		while((nReadNum = input.readLine(buf, 0, buf.length)) != -1){
			// Strips the LF and a CR before it: for "abc\r\n", nReadNum is 5 and the length is
			// 5-1-1 = 3.
			strLine = new String(buf, 0, nReadNum - 1 - ((nReadNum > 1 && buf[nReadNum - 2]==0x0d)?1:0), strEncoding);
			strLineLow = strLine.toLowerCase();
			if (strLineLow.startsWith("content-disposition")){
				// Positions are found in the lowercased line but the name is cut from the
				// original, so its case is kept.
				nPos = strLineLow.indexOf("name=\"");
				int nPosEnd = strLineLow.indexOf("\"", nPos + "name=\"".length() + 1);
				if (nPos >= 0 && nPosEnd >= 0) {
					strName = strLine.substring(nPos + "name=\"".length(), nPosEnd);
				}else{
					continue;
				}
				//ファイル名もとる
				String strFileName = null;
				String strContentType = null;
				// filename=" is searched from two past the name's closing quote, so the name
				// attribute cannot match it.
				nPos = strLineLow.indexOf("filename=\"", nPosEnd + 2);
				nPosEnd = strLineLow.indexOf("\"", nPos + "filename=\"".length());
				if (nPos >= 0 && nPosEnd >= 0) {
					strFileName = strLine.substring(nPos + "filename=\"".length(), nPosEnd);
				}
				
				// Header lines run until the blank line, which is exactly 2 bytes, CRLF; only
				// Content-Type is kept, lowercased, taken after its first space.
				while((nReadNum = input.readLine(buf, 0, buf.length))!=2 && nReadNum >=0){
					strLine = new String(buf, 0, nReadNum - 1 - ((buf[nReadNum - 2]==0x0d)?1:0), strEncoding);
					strLineLow = strLine.toLowerCase();
					if (strLineLow.startsWith("content-type")){
						nPos = strLineLow.indexOf(" ");
						if (nPos >= 0) {
							strContentType = strLineLow.substring(nPos + 1);
						}
					}
				}
				// Any filename attribute, even an empty one, makes a FileData part backed by a
				// temp file.
				if (strFileName != null)
				{
					if(Dump.DEBUG) Dump.out.debug("binary .. "+strFileName+":"+strContentType);
					paramsHash.put(strName, new FileData(strFileName,strContentType, contentToFile(input, strBoundary)));
				}
				else{
					// Text is decoded with strEncoding and stored as a one-element String[]; a
					// repeated name keeps only its last part.
					String strContent = new String(readContentByteArray(input, strBoundary), strEncoding);
					if(Dump.DEBUG) Dump.out.debug("str content "+strName+":"+strContent);
					strValues = new String[] { strContent };
					paramsHash.put(strName, strValues);
				}
			}			
		}
		return paramsHash;
	}

	
	/**
	 * 指定されたものまで読み込みます
	 * @param input 入力ストリーム
	 * @param strBoundary バウンダリー
	 * @return 内容のバイト配列
	 * @throws IOException
	 */
	private static byte[] readContentByteArray(ServletInputStream input, String strBoundary) throws IOException {
		int nReadNum = 0;
		int nLen = 0;
	    byte[] buf;
	    ByteArrayOutputStream baos = new ByteArrayOutputStream(20*1024);
	    buf = new byte[2048];
	    // Collects lines until one begins with the boundary; the stream ending first is an error.
	    while (true)
	    {
			nReadNum = input.readLine(buf, 0, buf.length);
			if (nReadNum < 0) {
				throw new IOException("unexpected end of part");
			}
		  boolean _isboundaryline = false;
	      if (nReadNum >= strBoundary.length()) {
		        boolean bMatch = true;
		        for (int i = 0; i < strBoundary.length(); i++) {
		          if (strBoundary.charAt(i) != buf[i]) {
		            bMatch = false;
		            break;
		          }
		        }
		        if (bMatch) {
		          _isboundaryline = true;
		        }
		      }
		      
        	  
		      if (_isboundaryline) {
		    	  break;
		      }
		      baos.write(buf, 0, nReadNum);
		      nLen += nReadNum;
		      // Past MAXMEMORY_READ the collected content is thrown away and logged; the value is
		      // empty.
		      if(nLen > MAXMEMORY_READ)
		      {
		    	  baos = new ByteArrayOutputStream();
		    	  Dump.out.error("too large size file uploaded.!!!!");
		    	  break;
		      }
	    }
    
    
      buf = baos.toByteArray();
      // The final two bytes are the CRLF before the boundary and are dropped: "hi\r\n" gives "hi",
      // and under two bytes gives an empty array.
      byte[] bufn = new byte[Math.max(buf.length - 2, 0)];
      System.arraycopy(buf, 0, bufn, 0, bufn.length);

      return bufn;
   }
   
	private static File contentToFile(ServletInputStream input, String strBoundary) throws IOException {
		int nReadNum = 0;
		int nLen = 0;
    	// FileData takes this file; here it is deleted only when reading fails.
    	File fTmp = File.createTempFile("upload", ".tmp", TEMP_DIR);

		FileOutputStream fos = new FileOutputStream(fTmp);
		byte[] buf = new byte[1024];
		try{
			while (true)
			{
				nReadNum = input.readLine(buf, 0, buf.length);
				if (nReadNum < 0) {
					throw new IOException("unexpected end of part");
				}
			  boolean _isboundaryline = false;
		      if (nReadNum >= strBoundary.length()) {
			        boolean bMatch = true;
			        for (int i = 0; i < strBoundary.length(); i++) {
			          if (strBoundary.charAt(i) != buf[i]) {
			            bMatch = false;
			            break;
			          }
			        }
			        if (bMatch) {
			          _isboundaryline = true;
			        }
			      }
			      
	        	  
			      if (_isboundaryline) {
			    	  break;
			      }
			      fos.write(buf, 0, nReadNum);
			      nLen += nReadNum;
			      if(nLen > MAXFILE_READ)
			      {
			    	  Dump.out.error("too large size file uploaded.!!!!");
			    	  throw new IOException("too large size file uploaded.");
			      }
		    }
		}catch(IOException e){
			IOUtil.close(fos);
			fTmp.delete();
			throw e;
		}finally{
			IOUtil.flushAndClose(fos);
		}
		{
		    RandomAccessFile raf = null;
		    try
		    {
		    	raf = new RandomAccessFile(fTmp, "rw");
		    	// Cuts the CRLF written before the boundary: a 1026-byte file becomes 1024 bytes.
		    	raf.setLength(fTmp.length() - 2);
		    }
		    finally
		    {
		    	IOUtil.close(raf);
		    }
		}
		return fTmp;
	}
	



}
