/*
 * Reads and rewrites properties files under a lock file, keeping a backup file beside each one so
 * that an interrupted write can be recovered. Each locking method takes the lock via
 * SimpleFileLock.waitLock with the inherited timing settings. If that fails, it either deletes the
 * lock file and goes on unlocked when forcetry is set, or throws IOException. A write loads the
 * current content, applies its change, writes the full set to the backup path, deletes the
 * original and renames the backup over it, so between the last two steps only the backup holds the
 * data. Readers therefore rename a lone backup back into place when the original is missing; the
 * darty and InLock methods do so without taking the lock.
 */
package com.galvetix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class PropertiesFileSafeAccess extends FileSafeAccess {


	public PropertiesFileSafeAccess(long waitTimeout, long timeLockFileRemove,
			int checkInterval) {
		super(waitTimeout, timeLockFileRemove, checkInterval);
	}

	public PropertiesFileSafeAccess(long waitTimeout, long timeLockFileRemove,
			int checkInterval, boolean forcetry) {
		super(waitTimeout, timeLockFileRemove, checkInterval, forcetry);
	}


	public boolean saveProperty(String pathName,
	                            String key,
	                            String value,
	                            String comments) throws IOException{
		return saveProperty(pathName, key, value, comments, false);
	}

	public boolean saveProperty(String pathName,
	                            String key,
	                            String value,
	                            String comments,
	                            boolean xml) throws IOException{

		File fileLock = new File(lockFileName(pathName));
		SimpleFileLock simpleFileLock = new SimpleFileLock(fileLock);
		String backupFileName = backupFileName(pathName);
		try{
			// When the lock isn't obtained and forcetry is set, the lock file is deleted and the
			// method proceeds without holding it; unlock still runs in finally.
			if(!simpleFileLock.waitLock(waitTimeout, timeLockFileRemove, checkInterval)){
				if(forcetry){
					fileLock.delete();
				}else{
					throw new IOException("Can not lock file:" + pathName);
				}
			}
			Properties properties = null;
			File originalfile = new File(pathName);
			File backupfile = new File(backupFileName);
			// A null result is treated as no original, so the backup left by an interrupted write
			// is loaded and renamed into place. When an original exists, any leftover backup is
			// stale and is deleted so the write below can use that path.
			properties = Util.loadPropertiesNullIfNotExist(originalfile);
			if(properties == null){
				properties = Util.loadPropertiesNullIfNotExist(backupfile);
				originalfile.delete();
				backupfile.renameTo(originalfile);
			}else{
				backupfile.delete();
			}
			if(properties == null)properties = new Properties();
			// Only this key changes; all other keys of the loaded file are kept.
			properties.setProperty(key, value);
			Util.saveProperties(backupfile, properties, comments, xml);
			originalfile.delete();
			// A false result means the rename failed and the new content remains at the backup
			// path.
			return backupfile.renameTo(originalfile);
		}finally{
			simpleFileLock.unlock();
		}
	}

	public boolean mergeProperties(String pathName,
								   Properties props,
								   String comments) throws IOException{
		return mergeProperties(pathName, props, comments, false);
	}

	public boolean mergeProperties(String pathName,
								   Properties props,
								   String comments,
								   boolean xml) throws IOException{

		File fileLock = new File(lockFileName(pathName));
		SimpleFileLock simpleFileLock = new SimpleFileLock(fileLock);
		String backupFileName = backupFileName(pathName);
		try{
			if(!simpleFileLock.waitLock(waitTimeout, timeLockFileRemove, checkInterval)){
				if(forcetry){
					fileLock.delete();
				}else{
					throw new IOException("Can not lock file:" + pathName);
				}
			}
			Properties properties = null;
			File originalfile = new File(pathName);
			File backupfile = new File(backupFileName);
			properties = Util.loadPropertiesNullIfNotExist(originalfile);
			if(properties == null){
				properties = Util.loadPropertiesNullIfNotExist(backupfile);
				originalfile.delete();
				backupfile.renameTo(originalfile);
			}else{
				backupfile.delete();
			}
			// With no existing file, the caller's props object itself is written; otherwise its
			// entries override same-named keys in the loaded set.
			if(properties == null){
				properties = props;
			}else{
				properties.putAll(props);
			}
			Util.saveProperties(backupfile, properties, comments, xml);
			originalfile.delete();
			return backupfile.renameTo(originalfile);
		}finally{
			simpleFileLock.unlock();
		}
	}

	/**
	 * Uses the same lock, recover and replace steps as saveProperty; keys that are not present are
	 * ignored, and an empty keys array just rewrites the file.
	 */
	public boolean removeProperties(String pathName,
									String[] keys,
									String comments) throws IOException{

		File fileLock = new File(lockFileName(pathName));
		SimpleFileLock simpleFileLock = new SimpleFileLock(fileLock);
		String backupFileName = backupFileName(pathName);
		try{
			if(!simpleFileLock.waitLock(waitTimeout, timeLockFileRemove, checkInterval)){
				if(forcetry){
					fileLock.delete();
				}else{
					throw new IOException("Can not lock file:" + pathName);
				}
			}
			Properties properties = null;
			File originalfile = new File(pathName);
			File backupfile = new File(backupFileName);
			properties = Util.loadPropertiesNullIfNotExist(originalfile);
			if(properties == null){
				properties = Util.loadPropertiesNullIfNotExist(backupfile);
				originalfile.delete();
				backupfile.renameTo(originalfile);
			}else{
				backupfile.delete();
			}
			// A missing file is written back as an empty properties file.
			if(properties == null){
				properties = new Properties();
			}else{
				for (int i = 0;i < keys.length; i++) {
					properties.remove(keys[i]);
				}
			}
			Util.saveProperties(backupfile, properties, comments);
			originalfile.delete();
			return backupfile.renameTo(originalfile);
		}finally{
			simpleFileLock.unlock();
		}
	}

	public boolean saveProperties(String pathName,
	                              Properties props,
	                              String comments) throws IOException{
		return saveProperties(pathName, props, comments, false);
	}

	public boolean saveProperties(String pathName,
	                              Properties props,
	                              String comments,
	                              boolean xml) throws IOException{

		File fileLock = new File(lockFileName(pathName));
		SimpleFileLock simpleFileLock = new SimpleFileLock(fileLock);
		try{
			if(!simpleFileLock.waitLock(waitTimeout, timeLockFileRemove, checkInterval)){
				if(forcetry){
					fileLock.delete();
				}else{
					throw new IOException("Can not lock file:" + pathName);
				}
			}
			// The whole file is replaced by props, and nothing from the old content is merged.
			return savePropertiesInLock(pathName, props, comments, xml);
		}finally{
			simpleFileLock.unlock();
		}
	}

	/**
	 * Takes no lock itself, so callers must already hold it, as saveProperties does. The backup is
	 * deleted first so the new write starts from an empty path; if the final rename fails, the
	 * content stays at the backup path.
	 */
	public boolean savePropertiesInLock(String pathName,
	                              Properties props,
	                              String comments,
	                              boolean xml) throws IOException{
		String backupFileName = backupFileName(pathName);
		File originalfile = new File(pathName);
		File backupfile = new File(backupFileName);
		backupfile.delete();
		Util.saveProperties(backupfile, props, comments, xml);
		originalfile.delete();
		return backupfile.renameTo(originalfile);
	}


	public Properties loadPropertiesNullIfNotExist(File propFile) throws IOException{
		// The lock name is derived from the absolute path of propFile.
		String propFilePathName = propFile.getAbsolutePath();
		File fileLock = new File(lockFileName(propFilePathName));
		SimpleFileLock simpleFileLock = new SimpleFileLock(fileLock);
		try{
			if(!simpleFileLock.waitLock(waitTimeout, timeLockFileRemove, checkInterval)){
				if(forcetry){
					fileLock.delete();
				}else{
					throw new IOException("Can not lock file:" + propFilePathName);
				}
			}
			Properties props = Util.loadPropertiesNullIfNotExist(propFile);
			if(props == null){
				String backupFileName = backupFileName(propFilePathName);
				File backupfile = new File(backupFileName);
				// Recovery from the backup runs only when forcetry is off; with it on, a missing
				// file simply returns null.
				if(!forcetry && backupfile.renameTo(propFile)){
					props = Util.loadPropertiesNullIfNotExist(propFile);
				}
			}
			return props;
		}finally{
			simpleFileLock.unlock();
		}
	}

	public Properties loadPropertiesNullIfNotExist(String propFilePathName) throws IOException{
		File fileLock = new File(lockFileName(propFilePathName));
		SimpleFileLock simpleFileLock = new SimpleFileLock(fileLock);
		try{
			if(!simpleFileLock.waitLock(waitTimeout, timeLockFileRemove, checkInterval)){
				if(forcetry){
					fileLock.delete();
				}else{
					throw new IOException("Can not lock file:" + propFilePathName);
				}
			}
			Properties props = Util.loadPropertiesNullIfNotExist(propFilePathName);
			if(props == null){
				String backupFileName = backupFileName(propFilePathName);
				File backupfile = new File(backupFileName);
				if(!forcetry && backupfile.renameTo(new File(propFilePathName))){
					props = Util.loadPropertiesNullIfNotExist(propFilePathName);
				}
			}
			return props;
		}finally{
			simpleFileLock.unlock();
		}
	}

	/**
	 * Reads without locking, for callers that already hold the lock.
	 */
	public Properties loadPropertiesNullIfNotExistInLock(String propFilePathName) throws IOException{
		return dartyReadPropertiesNullIfNotExist(propFilePathName);
	}


	/**
	 * Reads with no lock at all. If the original is missing and a backup file exists, the backup
	 * is renamed into place and read; the rename result is not checked.
	 */
	public Properties dartyReadPropertiesNullIfNotExist(File propFile) throws IOException{
		Properties props = Util.loadPropertiesNullIfNotExist(propFile);
		if(props == null){
			String propFilePathName = propFile.getAbsolutePath();
			String backupFileName = backupFileName(propFilePathName);
			File backupfile = new File(backupFileName);
			if(backupfile.isFile()){
				backupfile.renameTo(propFile);
				props = Util.loadPropertiesNullIfNotExist(propFile);
			}
		}
		return props;
	}


	public Properties loadPropertiesNullIfNotExistInLock(File propFile) throws IOException{
		return dartyReadPropertiesNullIfNotExist(propFile);
	}


	public Properties dartyReadPropertiesNullIfNotExist(String propFilePathName) throws IOException{
		return dartyReadPropertiesNullIfNotExist(new File(propFilePathName));
	}


	/**
	 * Returns the values PropertiesUtil.getValues reads for keys, taking the lock first. A missing
	 * file is recovered from the backup unless forcetry is set, and null means neither file could
	 * be opened.
	 */
	public String[] readValuesNullIfNotExist(String pathName,
									String[] keys) throws IOException{

		File fileLock = new File(lockFileName(pathName));
		SimpleFileLock simpleFileLock = new SimpleFileLock(fileLock);
		try{
			if(!simpleFileLock.waitLock(waitTimeout, timeLockFileRemove, checkInterval)){
				if(forcetry){
					fileLock.delete();
				}else{
					throw new IOException("Can not lock file:" + pathName);
				}
			}
			FileInputStream in = null;
			try {
				in = new FileInputStream(pathName);
				return PropertiesUtil.getValues(in, keys);
			} catch (FileNotFoundException ex){
				if(! forcetry){
					String backupFileName = backupFileName(pathName);
					File backupfile = new File(backupFileName);
					if (backupfile.renameTo(new File(pathName))) {
						FileInputStream in2 = null;
						try {
							in2 = new FileInputStream(pathName);
							String[] ret = PropertiesUtil.getValues(in2, keys);
							in2.close();
							return ret;
						} catch (FileNotFoundException e) {
							return null;
						} finally {
							IOUtil.close(in2);
						}
					}
					return null;
				} else {
					return null;
				}
			} finally {
				IOUtil.close(in);
			}
		}finally{
			simpleFileLock.unlock();
		}
	}


	/**
	 * Same lookup as readValuesNullIfNotExist but with no lock, and the backup is renamed into
	 * place whatever forcetry says.
	 */
	public String[] dartyReadValuesNullIfNotExist(String propFilePathName,
								String[] keys) throws IOException{
		FileInputStream in = null;
		try {
			in = new FileInputStream(propFilePathName);
			return PropertiesUtil.getValues(in, keys);
		} catch (FileNotFoundException ex){
			String backupFileName = backupFileName(propFilePathName);
			File backupfile = new File(backupFileName);
			if (backupfile.renameTo(new File(propFilePathName))) {
				FileInputStream in2 = null;
				try {
					in2 = new FileInputStream(propFilePathName);
					String[] ret = PropertiesUtil.getValues(in2, keys);
					in2.close();
					return ret;
				} catch (FileNotFoundException e) {
					return null;
				} finally {
					IOUtil.close(in2);
				}
			}
			return null;
		} finally {
			IOUtil.close(in);
		}
	}
}
