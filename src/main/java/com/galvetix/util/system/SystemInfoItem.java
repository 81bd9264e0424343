/*
 * Immutable record of one reported value: the owning category, a label, display text, a status
 * byte from SystemInfo's STATUS constants, and a comment. The shorter constructors set the status
 * to normal and the comment to "".
 */
package com.galvetix.util.system;

public class SystemInfoItem {

  /**
   * SystemChecker matches notified items by this reference together with the label.
   */
  public final SystemInfoCategory sic;
  public final String label;
  public final String value;
  public final byte status;
  public final String comment;

  public SystemInfoItem(SystemInfoCategory sic, String label, String value) {
    this.sic = sic;
    this.label = label;
    this.value = value;
    this.status = SystemInfo.STATUS_NORMAL;
    this.comment = "";
  }

  public SystemInfoItem(SystemInfoCategory sic, String label, String value, byte status) {
    this.sic = sic;
    this.label = label;
    this.value = value;
    this.status = status;
    this.comment = "";
  }

  public SystemInfoItem(SystemInfoCategory sic, String label, String value, byte status, String comment) {
    this.sic = sic;
    this.label = label;
    this.value = value;
    this.status = status;
    this.comment = comment;
  }

  /**
   * The id uses the name of the category passed in, not sic. For example, a ProcessInfo with label
   * "PID" gives "Process Information.PID".
   */
  public String getId(SystemInfoCategory category) {
    return category.getName() + '.' + label;
  }
}
