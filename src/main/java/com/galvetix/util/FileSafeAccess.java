package com.galvetix.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serializes access to a file through a sibling ".lck" lock file. Writes go to a ".bk" file that
 * is then renamed over the target, so a missing target with a ".bk" present is treated as the file
 * itself and restored on demand.
 */
public class FileSafeAccess {
    /** 
     * Access lock timeout
     */
    protected final long waitTimeout;
    /**
     * Timeout to delete lock file  
     */
    protected final long timeLockFileRemove;
    /**
     * Waiting period to check the lock
     */
    protected final int checkInterval;
    /**
     * In the case lock can not be acquired, to delete the lock file.
     */
    protected final boolean forcetry;
    
    public FileSafeAccess(long waitTimeout, long timeLockFileRemove, int checkInterval) {
        this.waitTimeout = waitTimeout;
        this.timeLockFileRemove = timeLockFileRemove;
        this.checkInterval = checkInterval;
        this.forcetry = false;
    }

    public FileSafeAccess(long waitTimeout, long timeLockFileRemove, int checkInterval, boolean forcetry) {
        this.waitTimeout = waitTimeout;
        this.timeLockFileRemove = timeLockFileRemove;
        this.checkInterval = checkInterval;
        this.forcetry = forcetry;
    }
    
    /**
     * Example: "/data/a.txt" gives "/data/a.txt.bk".
     */
    public static String backupFileName(String fullPath) {
        return fullPath + ".bk";
    }
    
    /**
     * Example: "/data/a.txt" gives "/data/a.txt.lck".
     */
    public static String lockFileName(String fullPath) {
        return fullPath + ".lck";
    }
    
    /**
     * Wait to get the file lock file.
     * @param fullPath Path of the file to acquire a lock
     * @throws IOException 
     */
    public SimpleFileLock waitLockEx(String fullPath) throws IOException {
        File lckFile = new File(lockFileName(fullPath));
        SimpleFileLock lock = new SimpleFileLock(lckFile);
        if(lock.waitLock(waitTimeout, timeLockFileRemove, checkInterval)) {
            return lock;
        }else {
            throw new IOException("File lock failed : " + fullPath);
        }
    }
    
    /**
     * Wait to get the file lock file.
     * @param targetFile File to acquire a lock
     * @throws IOException 
     */
    public SimpleFileLock waitFileLockEx(File targetFile) throws IOException {
        SimpleFileLock lock = new SimpleFileLock(targetFile);
        if(lock.waitLock(waitTimeout, timeLockFileRemove, checkInterval)) {
            return lock;
        }else {
            throw new IOException("File lock failed : " + targetFile.getAbsolutePath());
        }
    }
    
    /**
     * Wait to acquire the file lock
     * @param fullPath Path of the file to acquire a lock
     * @return null if failed
     */
    public SimpleFileLock waitLock(String fullPath) {
        File lckFile = new File(lockFileName(fullPath));
        SimpleFileLock lock = new SimpleFileLock(lckFile);
        if(lock.waitLock(waitTimeout, timeLockFileRemove, checkInterval)) {
            return lock;
        }else {
            return null;
        }
    }
    
    /**
     * Wait to acquire the file lock
     * @param targetFile File to acquire a lock
     * @return null if failed
     */
    public SimpleFileLock waitFileLock(File targetFile) {
        SimpleFileLock lock = new SimpleFileLock(targetFile);
        if(lock.waitLock(waitTimeout, timeLockFileRemove, checkInterval)) {
            return lock;
        }else {
            return null;
        }
    }

    /**
     * Release the lock
     * @param lock if null, pass
     */
    public void unlock(SimpleFileLock lock) {
        if(lock != null) {
            lock.unlock();
        }
    }
    
    /**
     * Delete target file
     * @param fullPath Path of the file to be deleted
     * @throws IOException if the file can not be deleted due to the lock being failed
     */
    public void delete(String fullPath) throws IOException{
        File lckFile = new File(lockFileName(fullPath));
        SimpleFileLock lock = new SimpleFileLock(lckFile);
        String bkupName = backupFileName(fullPath);
        try {
            // With forcetry, the lock file is deleted and the deletion proceeds without holding
            // the lock.
            if(!lock.waitLock(waitTimeout, timeLockFileRemove, checkInterval)) {
                if(forcetry) {
                    lckFile.delete();
                }else {
                    throw new IOException("Can not lock file:" + fullPath);
                }
            }
            // The backup is removed too; otherwise exists(), lastModified() and read() would still
            // find it and restore it as the target.
            new File(fullPath).delete();
            new File(bkupName).delete();
        }finally {
            lock.unlock();
        }
    }

    /**
     * Write the contents to target file
     * @param fullPath Path of the file to write to 
     * @param content String content
     * @param encode Encoding
     * @return true if succeeded
     * @throws IOException
     */
    public boolean write(String fullPath, String content, String encode) throws IOException{
        return write(fullPath, content, encode, false);
    }
    
    /**
     * Write the contents to target file
     * @param fullPath Path of the file to write to 
     * @param content String content
     * @param encode Encoding
     * @param append true=additional write
     * @return true if succeeded
     * @throws IOException
     */
    public boolean write(String fullPath, String content, String encode, boolean append) throws IOException{
        File lckFile = new File(lockFileName(fullPath));
        SimpleFileLock lock = new SimpleFileLock(lckFile);
        try {
            // With forcetry, the lock file is deleted and the write proceeds without holding the
            // lock.
            if(!lock.waitLock(waitTimeout, timeLockFileRemove, checkInterval)) {
                if(forcetry) {
                    lckFile.delete();
                }else {
                    throw new IOException("Can not lock the file:" + fullPath);
                }
            }
            return writeInLock(fullPath, content, encode, append);
        }finally {
            lock.unlock();
        }
    }
    
    /**
     * Move the file
     * @param fromFile Source File
     * @param toFile Target File
     * @return true if succeeded
     * @throws IOException
     */
    public boolean moveTo(File fromFile, File toFile) throws IOException {
        return moveTo(fromFile, toFile, null);
    }
    
    /**
     * Move the file (previous toFile is moved to backupFile if given, otherwise deleted)
     * @param fromFile Source file
     * @param toFile Destination file
     * @param backupFile Backup file
     * @return true if succeeded
     * @throws IOException
     */
    public boolean moveTo(File fromFile, File toFile, File backupFile) throws IOException{
        // The lock is taken on the destination path, not on the source.
        String fullPath = toFile.getAbsolutePath();
        File lckFile = new File(lockFileName(fullPath));
        SimpleFileLock lock = new SimpleFileLock(lckFile);
        try {
            if(!lock.waitLock(waitTimeout, timeLockFileRemove, checkInterval)) {
                if(forcetry) {
                    lckFile.delete();
                }else {
                    throw new IOException("Can not lock the file:" + fullPath);
                }
            }
            // Moving to the backup is not checked for success; the final move decides the result.
            if(toFile.isFile()) {
                if(backupFile != null) {
                    FileUtil.move(toFile, backupFile);
                }else {
                    toFile.delete();
                }
            }
            return FileUtil.move(fromFile, toFile);
        }finally {
            lock.unlock();
        }
    }
    
    /**
     * Copy to file
     * @param fromFile Source file
     * @param toFile Destination file
     * @throws IOException
     */
    public void copyFrom(File fromFile, File toFile) throws IOException {
        // The lock is taken on the source path; the destination is not locked.
        String fullPath = fromFile.getAbsolutePath();
        File lckFile = new File(lockFileName(fullPath));
        SimpleFileLock lock = new SimpleFileLock(lckFile);
        try {
            if(!lock.waitLock(waitTimeout, timeLockFileRemove, checkInterval)) {
                if(forcetry) {
                    lckFile.delete();
                }else {
                    throw new IOException("Can not lock the file:" + fullPath);
                }
            }
            FileUtil.copy(fromFile, toFile);
        }finally {
            lock.unlock();
        }
    }
    
    /**
     * Write the contents to the file within locks
     * @param fullPath Path of the file to write to 
     * @param content Content
     * @param encode Encoding
     */
    public boolean writeInLock(String fullPath, String content, String encode) throws IOException{        
        return writeInLock(fullPath, content, encode, false);
    }
    
    /**
     * Write the contents to the file within locks
     * @param fullPath Path of the file to write to 
     * @param content Content
     * @param encode Encoding
     */
    public boolean writeInLock(String fullPath, String content, String encode, boolean append) throws IOException{        
        String bkupName = backupFileName(fullPath);
        File f = new File(fullPath) ;
        File bkFile = new File(bkupName);
        // Clears any stale backup before writing the new content into it; an append starts from
        // the current content (the file, or the backup that stands for a missing file).
        if (!append) {
            bkFile.delete();
        } else if (f.isFile()) {
            FileUtil.copy(f, bkFile);
        }
        IOUtil.writeStringToFile(bkFile, content, encode, append);
        f.delete();
        return bkFile.renameTo(f);
    }
    
    /**
     * Get the last modification time of the file
     * @param targetFile Target file
     */
    public long lastModified(File targetFile) {
        // File.lastModified returns 0 for a missing file, so a positive value skips locking.
        long last = targetFile.lastModified();
        if(last > 0) {
            return last;
        }
        String fullPath = targetFile.getAbsolutePath();
        File lckFile = new File(lockFileName(fullPath));
        SimpleFileLock lock = new SimpleFileLock(lckFile);
        try {
            // Without forcetry, a failed lock does not stop the lookup; it goes on unlocked.
            if(!lock.waitLock(waitTimeout, timeLockFileRemove, checkInterval)) {
                if(forcetry) {
                    lckFile.delete();
                }
            }
            // Checked again because another writer may have finished its rename while this call
            // waited.
            last = targetFile.lastModified();
            if(last != 0L) {
                return last;
            }
            File bkFile = new File(backupFileName(fullPath));
            // The target is missing, so a leftover backup is promoted to the target.
            if(!bkFile.renameTo(targetFile)) {
                return 0L;
            }
            return targetFile.lastModified();
        }finally {
            lock.unlock();
        }
    }
    
    /**
     * Get the last modification time of the file
     * @param fullPath Path of the target file
     */
    public long lastModified(String fullPath) {
        File targetFile = new File(fullPath);
        long last = targetFile.lastModified();
        if(last > 0) {
            return last;
        }
        File lckFile = new File(lockFileName(fullPath));
        SimpleFileLock lock = new SimpleFileLock(lckFile);
        try {
            if(!lock.waitLock(waitTimeout, timeLockFileRemove, checkInterval)) {
                if(forcetry) {
                    lckFile.delete();
                }
            }
            last = targetFile.lastModified();
            if(last != 0L) {
                return last;
            }
            File bkFile = new File(backupFileName(fullPath));
            if(!bkFile.renameTo(targetFile)) {
                return 0L;
            }
            return targetFile.lastModified();
        }finally {
            lock.unlock();
        }
    }
    
    /**
     * Check if the file exists
     * @param fullPath Target file
     * @return true if exists
     */
    public boolean exists(String fullPath) {
        File targetFile = new File(fullPath);
        if(targetFile.exists()) {
            return true;
        }
        File f = new File(backupFileName(fullPath));
        if(f.exists()) {
            return true;
        }
        File lckFile = new File(lockFileName(fullPath));
        SimpleFileLock lock = new SimpleFileLock(lckFile);
        try {
            // The lock result is ignored; the check under it runs either way.
            lock.waitLock(waitTimeout, timeLockFileRemove, checkInterval);
            // The backup was already checked without the lock; only the target is checked again
            // here.
            return targetFile.exists();
        }finally {
            lock.unlock();
        }
    }
    
    /**
     * Check if the file exists
     * @param targetFile Target file
     * @return true if exists
     */
    public boolean exists(File targetFile) {
        if(targetFile.exists()) {
            return true;
        }
        String fullPath = targetFile.getAbsolutePath();
        File f = new File(backupFileName(fullPath));
        if(f.exists()) {
            return true;
        }
        File lckFile = new File(lockFileName(fullPath));
        SimpleFileLock lock = new SimpleFileLock(lckFile);
        try {
            // The lock result is ignored; the check under it runs either way.
            lock.waitLock(waitTimeout, timeLockFileRemove, checkInterval);
            return targetFile.exists();
        }finally {
            lock.unlock();
        }
    }

    /**
     * Read the contents within the file
     * @param fullPath Target file
     * @param encode Encoding
     * @return contents
     * @throws IOException
     */
    public String read(String fullPath, String encode) throws IOException{
        File lckFile = new File(lockFileName(fullPath));
        SimpleFileLock lock = new SimpleFileLock(lckFile);
        try {
            if(!lock.waitLock(waitTimeout, timeLockFileRemove, checkInterval)) {
                if(forcetry) {
                    lckFile.delete();
                }else {
                    throw new IOException("Can not lock file:" + fullPath);
                }
            }
            File targetFile = new File(fullPath) ;
            try {
                return IOUtil.readStringFromFile(targetFile, encode);
            }catch(FileNotFoundException e) {
                File backupFile = new File(backupFileName(fullPath));
                if(backupFile.renameTo(targetFile)) {
                    return IOUtil.readStringFromFile(targetFile, encode);
                }
                throw e;
            }
        }finally {
            lock.unlock();
        }
    }
}
