/*
 * Carries one uploaded file part: its name, content type and temporary file, with the file's bytes
 * read into memory only when asked for.
 */
package com.galvetix.web;

import com.galvetix.util.IOUtil;

import java.io.File;
import java.io.IOException;

/**
 * ファイルデータを扱うこのメソッドは
 * リクエストオブジェクトから取り出してFileDataで保持する。
 */
public class FileData {
	
	//ファイル名と、ファイルのコンテンツタイプ
	protected String strFileName, strContentType;
	
	//テンポラリに作成したファイル
	protected File file;
	//バイナリデータでも保持することは可能
	protected byte[] bData;
	
	/**
	 * コンストラクタ
	 */
	public FileData(String strFileName, String strContentType, File file) {
		this.strFileName = strFileName;
		this.strContentType = strContentType;
		this.file = file;
		// A part with no file name and an empty temp file counts as no upload, so that file is
		// deleted at once.
		if ((this.strFileName == null || this.strFileName.length() == 0)
				&& file.isFile()
				&& file.length() == 0) {
			file.delete();
		}
	}
	public String getFileName() {
		return strFileName;
	}
	public String getContentType() {
		return strContentType;
	}
	public File getFile() {
		return file;
	}
	
	public boolean hasBinaryData() {
		return bData != null;
	}
	
	public byte[] getData() {
		return getData(true);
	}
	
	public byte[] getData(boolean bRemoveFile) {
		if (bData == null) {
			// Double-checked lock: one thread reads the file, and later calls return the cached
			// bytes without reading again.
			synchronized ( this ) {
				if (bData == null) {
					try {
						bData = IOUtil.readFromFile(file);
					} catch (IOException e) {
						// A read failure gives null and keeps the file, so a later call reads again.
						return null;
					}
					if (bRemoveFile) {
						file.delete();
					}
				}
			}
		}
		return bData;
	}
}
