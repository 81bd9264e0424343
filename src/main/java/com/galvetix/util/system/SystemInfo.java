/*
 * Entry point that lazily creates and caches one object per info category, all sharing a single
 * SystemChecker. The getters are synchronized, so concurrent callers receive the same cached
 * instance. Disk info depends on the folder list, so it is dropped whenever the folders change and
 * is rebuilt on the next getDiskInfo call.
 */
package com.galvetix.util.system;

public class SystemInfo {

  public static final byte STATUS_NORMAL = 0;
  public static final byte STATUS_WARNING = 1;
  public static final byte STATUS_CRITICAL = 2;

  /**
   * The checker that every category reaches through its si field.
   */
  protected final SystemChecker checker = new SystemChecker();

  public static String[] CHECK_FOLDERS = new String[] { "." };
  private String[] checkFolders = CHECK_FOLDERS;

  protected ProcessInfo processInfo = null;
  protected JavaInfo javaInfo = null;
  protected DiskInfo[] diskInfo = null;
  protected OsInfo osInfo = null;

  /**
   * A null argument falls back to the CHECK_FOLDERS default.
   */
  public SystemInfo(String[] checkFolders) {
    if (checkFolders == null) {
      checkFolders = CHECK_FOLDERS;
    }
    setCheckFolders(checkFolders);
  }

  public SystemChecker getSystemChecker() {
    return checker;
  }

  public synchronized ProcessInfo getProcessInfo() {
    if (processInfo == null) {
      processInfo = new ProcessInfo(this);
    }
    return processInfo;
  }

  public synchronized JavaInfo getJavaInfo() {
    if (javaInfo == null) {
      javaInfo = new JavaInfo(this);
    }
    return javaInfo;
  }

  public synchronized DiskInfo[] getDiskInfo() {
    if (diskInfo == null) {
      diskInfo = DiskInfo.getAllDiskInfo(this);
    }
    return diskInfo;
  }

  public synchronized OsInfo getOsInfo() {
    if (osInfo == null) {
      osInfo = new OsInfo(this);
    }
    return osInfo;
  }

  public String[] getCheckFolders() {
    return checkFolders;
  }

  public synchronized void setCheckFolders(String[] folders) {
    if (folders != null) {
      // Array equals compares references, so a new array with the same contents still clears the
      // disk cache.
      if (!folders.equals(checkFolders)) {
        diskInfo = null; // re-calc
      }
      checkFolders = folders;
    } else {
      // Null resets to the default array; the cache is kept only if the default was already in
      // use.
      if (checkFolders != CHECK_FOLDERS) {
        diskInfo = null; // re-calc
      }
      checkFolders = CHECK_FOLDERS;
    }
  }

  public static void main(String[] args) {

    System.out.println("fin.");
    System.exit(0);
  }
}
