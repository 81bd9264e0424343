/*
 * Base for each info category. It is tied to a SystemInfo whose checker serves as the default for
 * the no-argument getInfo and getInfoString. Subclasses supply the name and the items. The base
 * turns items into comma-separated text and formats numbers, and needsEntry tells subclasses
 * whether a status passes the current alert level.
 */
package com.galvetix.util.system;

import com.galvetix.util.StringUtil;

public abstract class SystemInfoCategory {

  protected final SystemInfo si;

  SystemInfoCategory(SystemInfo si) {
    this.si = si;
  }

  public abstract String getName();

  public abstract SystemInfoItem[] getInfo(SystemChecker sc);

  /**
   * Uses the owning SystemInfo's checker, so its alert level and formatting settings apply.
   */
  public SystemInfoItem[] getInfo() {
    return getInfo(si.getSystemChecker());
  }

  public String getInfoString(SystemChecker sc) {
    return getInfoStr(getInfo(sc));
  }

  public String getInfoString() {
    return getInfoStr(getInfo());
  }

  /**
   * Writes one line per item: label,value,status,comment. Status is written as its number.
   * Capacity is a guess of 30 chars per item plus 50, e.g. 140 for 3 items. A null from an alert
   * pass with nothing to report gives "".
   */
  protected String getInfoStr(SystemInfoItem[] info) {
    if (info == null) { return ""; }
    StringBuilder ret = new StringBuilder(info.length * 30 + 50);
    for (int idx = 0; idx < info.length; idx++) {
      SystemInfoItem item = info[idx];
      ret.append(StringUtil.escapeComma(item.label));
      ret.append(',');
      ret.append(StringUtil.escapeComma(item.value));
      ret.append(',');
      ret.append(item.status);
      ret.append(',');
      ret.append(StringUtil.escapeComma(item.comment));
      ret.append('\n');
    }
    return ret.toString();
  }

  /**
   * Passes the decimal digits to StringUtil.setComma only when the checker's addComma flag is on;
   * otherwise returns the plain digits.
   */
  protected String toValueStr(SystemChecker sc, long value) {
    String valueStr = String.valueOf(value);
    if (sc.isAddComma()) {
      return StringUtil.setComma(valueStr);
    }
    return valueStr;
  }

  /**
   * For example, target WARNING (1) with alertInfo CRITICAL (2) gives false. Any alertInfo other
   * than 1 or 2, including ALL (0), gives true.
   */
  protected static boolean needsEntry(byte target, byte alertInfo) {
    switch (alertInfo) {
    case SystemChecker.AL_STATUS_WARNING_CRITICAL:
      return target == SystemInfo.STATUS_WARNING || target == SystemInfo.STATUS_CRITICAL;
    case SystemChecker.AL_STATUS_CRITICAL:
      return target == SystemInfo.STATUS_CRITICAL;
    default:
      return true;
    }
  }
}
