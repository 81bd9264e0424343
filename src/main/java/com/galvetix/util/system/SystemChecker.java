/*
 * Holds the settings shared by the info categories: the alert level that decides which statuses
 * get reported, the placeholder text for unavailable values, the date format, warning and critical
 * thresholds for Java memory, extra memory pools, physical memory and disk space, and whether
 * numbers get commas. Each per-instance field copies its public static default when a checker is
 * constructed, so changing a static default affects only checkers created afterward. The date
 * format is the exception: it is static, so setting it changes it for every checker. The checker
 * also keeps the last notified item for each category and label.
 */
package com.galvetix.util.system;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

class SystemChecker {

  /**
   * Public and read directly by the categories. The default 0 equals AL_STATUS_ALL.
   */
  public byte alertInfo = 0;
  /**
   * Holds at most one item per category and label pair, because setNotifiedItem replaces a match
   * instead of adding it. The list is not synchronized.
   */
  private ArrayList<SystemInfoItem> alNotified = new ArrayList<SystemInfoItem>();

  /**
   * needsEntry maps these levels to statuses: ALL passes every status, WARNING_CRITICAL passes
   * statuses 1 and 2, and CRITICAL passes only 2.
   */
  public static final byte AL_STATUS_ALL = 0;
  public static final byte AL_STATUS_WARNING_CRITICAL = 1;
  public static final byte AL_STATUS_CRITICAL = 2;

  public static String DEFAULT_DATEFORMAT = "EEE MMM dd HH:mm:ss.SSS zzz yyyy";
  /**
   * One instance shared by every checker and thread; ProcessInfo locks on it while formatting.
   */
  public static DateFormat dateFormat = new SimpleDateFormat(DEFAULT_DATEFORMAT);
  public static String DEFAULT_NaN = "---";
  private String NaN = DEFAULT_NaN;
  /**
   * Thresholds are written as fractions between 0 and 1, such as 0.80f.
   */
  public static float JAVA_MEMORY_WARNING_THRESHOLD = 0.80f;
  private float javaMemoryWarningThresold = JAVA_MEMORY_WARNING_THRESHOLD;
  public static float JAVA_MEMORY_CRITICAL_THRESHOLD = 0.95f;
  private float javaMemoryCriticalThreshold = JAVA_MEMORY_CRITICAL_THRESHOLD;
  /**
   * A static array with no per-instance copy, so changes to it are seen by every checker.
   */
  public static String[] JAVAEX_MEMORY_NAME = new String[] { "PS Perm Gen" };
  public static float JAVA_MEMORYEX_WARNING_THRESHOLD = 0.80f;
  private float javaMemoryExWarningThresold = JAVA_MEMORYEX_WARNING_THRESHOLD;
  public static float JAVA_MEMORYEX_CRITICAL_THRESHOLD = 0.95f;
  private float javaMemoryExCriticalThreshold = JAVA_MEMORYEX_CRITICAL_THRESHOLD;
  public static float PHYSICAL_MEMORY_WARNING_THRESHOLD = 0.80f;
  private float physicalMemoryWarningThreshold = PHYSICAL_MEMORY_WARNING_THRESHOLD;
  public static float PHYSICAL_MEMORY_CRITICAL_THRESHOLD = 0.95f;
  private float physicalMemoryCriticalThreshold = PHYSICAL_MEMORY_CRITICAL_THRESHOLD;
  public static float DISK_SPACE_WARNING_THRESHOLD = 0.80f;
  private float diskSpaceWarningThreshold = DISK_SPACE_WARNING_THRESHOLD;
  public static float DISK_SPACE_CRITICAL_THRESHOLD = 0.95f;
  private float diskSpaceCriticalThreshold = DISK_SPACE_CRITICAL_THRESHOLD;
  public static boolean ADD_COMMA = true;
  private boolean addComma = ADD_COMMA;

  /**
   * A linear scan that compares the category by reference and the label with equals. It returns
   * null when nothing has been recorded for the pair.
   */
  public SystemInfoItem getNotifiedItem(SystemInfoCategory sic, String label) {
    for (int i = 0; i < alNotified.size(); i++) {
      SystemInfoItem info = alNotified.get(i);
      if (info.sic == sic && info.label.equals(label)) {
        return info;
      }
    }
    return null;
  }

  /**
   * Overwrites a matching entry in place, keeping its position, and otherwise appends the item.
   */
  public void setNotifiedItem(SystemInfoItem item) {
    for (int i = 0; i < alNotified.size(); i++) {
      SystemInfoItem info = alNotified.get(i);
      if (info.sic == item.sic && info.label.equals(item.label)) {
        alNotified.set(i, item);
        return;
      }
    }
    alNotified.add(item);
  }

  public String getNaN() {
    return NaN;
  }

  public void setNan(String nan) {
    NaN = nan;
  }

  public DateFormat getDateTimeFormat() {
    return dateFormat;
  }

  /**
   * Assigns the static field, so the new format applies to every SystemChecker, not just this one.
   */
  public void setDateTimeFormat(DateFormat dateFormat) {
    SystemChecker.dateFormat = dateFormat;
  }

  public float getJavaMemoryWarningThresold() {
    return javaMemoryWarningThresold;
  }

  public void setJavaMemoryWarningThresold(float javaMemoryWarningThresold) {
    this.javaMemoryWarningThresold = javaMemoryWarningThresold;
  }

  public float getJavaMemoryCriticalThreshold() {
    return javaMemoryCriticalThreshold;
  }

  public void setJavaMemoryCriticalThreshold(float javaMemoryCriticalThreshold) {
    this.javaMemoryCriticalThreshold = javaMemoryCriticalThreshold;
  }

  public float getJavaMemoryExWarningThresold() {
    return javaMemoryExWarningThresold;
  }

  public void setJavaMemoryExWarningThresold(float javaMemoryExWarningThresold) {
    this.javaMemoryExWarningThresold = javaMemoryExWarningThresold;
  }

  public float getJavaMemoryExCriticalThreshold() {
    return javaMemoryExCriticalThreshold;
  }

  public void setJavaMemoryExCriticalThreshold(float javaMemoryExCriticalThreshold) {
    this.javaMemoryExCriticalThreshold = javaMemoryExCriticalThreshold;
  }

  public float getPhysicalMemoryWarningThreshold() {
    return physicalMemoryWarningThreshold;
  }

  public void setPhysicalMemoryWarningThreshold(float physicalMemoryWarningThreshold) {
    this.physicalMemoryWarningThreshold = physicalMemoryWarningThreshold;
  }

  public float getPhysicalMemoryCriticalThreshold() {
    return physicalMemoryCriticalThreshold;
  }

  public void setPhysicalMemoryCriticalThreshold(float physicalMemoryCriticalThreshold) {
    this.physicalMemoryCriticalThreshold = physicalMemoryCriticalThreshold;
  }

  public float getDiskSpaceWarningThreshold() {
    return diskSpaceWarningThreshold;
  }

  public void setDiskSpaceWarningThreshold(float diskSpaceWarningThreshold) {
    this.diskSpaceWarningThreshold = diskSpaceWarningThreshold;
  }

  public float getDiskSpaceCriticalThreshold() {
    return diskSpaceCriticalThreshold;
  }

  public void setDiskSpaceCriticalThreshold(float diskSpaceCriticalThreshold) {
    this.diskSpaceCriticalThreshold = diskSpaceCriticalThreshold;
  }

  public boolean isAddComma() {
    return addComma;
  }

  public void setAddComma(boolean addComma) {
    this.addComma = addComma;
  }
}
