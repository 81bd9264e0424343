package com.galvetix.util;

import java.io.File;

/**
 * This class offers a very simple lock by creating a file.
 * 
 * If the process which has the lock doesn't release it, the next process
 * automatically gets the lock after the lock file has expired.
 * 
 *
 */
public class SimpleFileLock {

	private final File file;
	private boolean locked = false;
	
	public SimpleFileLock(final File file) {
		this.file = file;
	}
	
	/**
	 * You could try to lock from this method. 
	 * @param expire
	 * @return succeed or not
	 */
	public boolean tryLock(final long expire) {
		// locked reflects only the latest attempt. unlock() relies on it, so a failed try leaves
		// the file of another holder in place.
		locked = false;
		
		// If the lock file doesn't exists, create the file and return a lock
		try {
			if(locked = file.createNewFile()) {
				return locked;
			}
		} catch(Exception e) {}
		
		// If lock file exists.
		if(file.isFile()) {
			final long currentTimeInMillis = System.currentTimeMillis();
            // A lock is taken over when it is older than expire, or dated more than 5000 ms in the
            // future. With expire 60000, a file stamped at 10:00:00 is stale after 10:01:00.
            if(file.lastModified() + expire < currentTimeInMillis ||
            	file.lastModified() > currentTimeInMillis + 5000) {
	            file.delete();
	            try {
	            	locked = file.createNewFile();
	            } catch(Exception e) {
	            	Dump.out.debug("", e);
	            }
            }
		} else {
			try {
				locked = file.createNewFile();
			} catch(Exception e) {
            	Dump.out.debug("tryLock faild:" + file.getAbsolutePath(), e);
			}
		}
		return locked;
	}
	
	/**
	 * You could wait to get a lock on the file in the time from this method.
	 * @param timeout
	 * @param expire
	 * @param intervalInMillis
	 * @return succeed or not
	 */
	public boolean waitLock(final long timeout, final long expire, final int intervalInMillis) {
    	final long startTimeMillis = System.currentTimeMillis();

        try {
        	while(!tryLock(expire)) {
        		if(System.currentTimeMillis() - startTimeMillis > timeout) {
        			return false;
        		}
        		// A missing parent directory can never succeed, so waiting stops at once instead
        		// of running until the timeout.
        		if(!file.getAbsoluteFile().getParentFile().isDirectory()) {
        			Dump.out.error("Could not create a lock file (Wrong directory):" + file.getAbsolutePath());
        			return false;
        		}
        		// The timeout is checked only between attempts, so the total wait can exceed it by
        		// up to one interval.
        		Thread.sleep(intervalInMillis);
        	}
        	return true;
        } catch(Exception e) {
        	Dump.out.error("waitLock faild:" + file.getAbsolutePath(), e);
        	return false;
        }
	}

	/**
	 * release the file
	 */
	public void unlock() {
		if(locked) {
			file.delete();
		}
	}
}
