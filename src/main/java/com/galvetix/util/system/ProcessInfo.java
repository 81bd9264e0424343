/*
 * Reports facts about the running JVM process as one category of system information: PID, start
 * time, user, working directory, resident and peak resident memory, and committed virtual memory
 * when it can be read. getInfo builds these items only when the checker's alert level asks for
 * every status. The PID and start time are looked up once and then cached in fields. The RSS
 * values come from native methods. The PID and committed size are read by reflection, and any
 * exception during that lookup gives -1.
 */
package com.galvetix.util.system;

import com.galvetix.util.StringUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ProcessInfo extends SystemInfoCategory {

  /**
   * -2 means the PID has not been looked up yet, and -1 means the lookup failed; getPid only
   * retries below -1, so a failure is cached and never retried.
   */
  private long pid = -2;
  /**
   * 0 means the start time has not been looked up yet, so a lookup that returns 0 is repeated on
   * every call.
   */
  private long startTime = 0;

  ProcessInfo(SystemInfo si) {
    super(si);
  }

  public String getName() {
    return "Process Information";
  }

  public SystemInfoItem[] getInfo(SystemChecker sc) {
    // On warning-only or critical-only passes there is nothing to report, so this returns null,
    // which getInfoStr turns into "".
    if (sc.alertInfo != SystemChecker.AL_STATUS_ALL) {
      return null;
    }

    ArrayList<SystemInfoItem> alInfo = new ArrayList<SystemInfoItem>();

    long pid = getPid();
    // A failed PID lookup (-1) is shown as the checker's NaN text and marked critical.
    alInfo.add(new SystemInfoItem(this, "PID", pid < 0 ? sc.getNaN() : String.valueOf(pid), pid < 0 ? SystemInfo.STATUS_CRITICAL : SystemInfo.STATUS_NORMAL));

    DateFormat dateFormat = sc.getDateTimeFormat();
    // The checker's DateFormat is one static instance shared by all callers, and SimpleDateFormat
    // is not thread-safe, so it is locked while formatting.
    synchronized (dateFormat) {
      alInfo.add(new SystemInfoItem(this, "Start Time", getStartTimeStr(dateFormat)));
    }
    alInfo.add(new SystemInfoItem(this, "User", getUser()));
    alInfo.add(new SystemInfoItem(this, "Work Directory", System.getProperty("user.dir")));
    alInfo.add(new SystemInfoItem(this, "RSS", toValueStr(sc, getRss())));
    alInfo.add(new SystemInfoItem(this, "Peak RSS", toValueStr(sc, getPeakRss())));
    long commitValue = getCommittedVirtualMemorySize();
    // The item is left out when the size is unknown (-1) or zero.
    if (commitValue > 0) {
      alInfo.add(new SystemInfoItem(this, "Commit Size", toValueStr(sc, commitValue)));
    }

    SystemInfoItem[] ret = new SystemInfoItem[alInfo.size()];
    alInfo.toArray(ret);
    return ret;
  }

  /**
   * Returns the peak resident set size.
   */
  public long getPeakRss() {
    return getPeakRss0();
  }

  private static native long getPeakRss0();

  /** Returns the resident set size. */
  public long getRss() {
    return getRss0();
  }

  private static native long getRss0();

  /** Returns the committed virtual memory size, or -1 if it is unavailable. */
  public long getCommittedVirtualMemorySize() {
    try {
      OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
      // The method is found by name on the bean's runtime class, so it works only where the
      // platform's implementation exposes it. Its result is turned into text and parsed back with
      // -1 as the fallback.
      Method cvm = operatingSystemMXBean.getClass().getMethod("getCommittedVirtualMemorySize");
      cvm.setAccessible(true);
      return StringUtil.toLong(String.valueOf(cvm.invoke(operatingSystemMXBean)), -1L);
    } catch (Exception e) {
      return -1;
    }
  }

  public String getStartTimeStr(DateFormat dateFormat) {
    return dateFormat.format(new Date(getStartTime()));
  }

  public long getStartTime() {
    if (startTime == 0) {
      startTime = lookupStartTime();
    }
    return startTime;
  }

  private long lookupStartTime() {
    RuntimeMXBean mx = ManagementFactory.getRuntimeMXBean();
    return mx.getStartTime();
  }

  /** Returns the process ID. */
  public long getPid() {
    if (pid < -1) {
      pid = lookupPid();
    }
    return pid;
  }

  public String getUser() {
    return System.getProperty("user.name");
  }

  private long lookupPid() {
    try {
      RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
      // Reads a private field named "jvm" of the runtime bean's implementation class and calls its
      // getProcessId. A missing field or method, or denied access, throws and yields -1.
      Field jvm = runtime.getClass().getDeclaredField("jvm");
      jvm.setAccessible(true);
      Object mgmt = jvm.get(runtime);
      Method getProcessId = mgmt.getClass().getDeclaredMethod("getProcessId");
      getProcessId.setAccessible(true);
      Number ret = (Number) getProcessId.invoke(mgmt);
      return ret.longValue();
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * Prints the JVM start time and the current time, then exits.
   */
  public static void main(String[] args) throws Exception {
    RuntimeMXBean mx = ManagementFactory.getRuntimeMXBean();
    System.out.println(new Date(mx.getStartTime()));
    System.out.println(new Date(System.currentTimeMillis()));
    System.exit(0);
  }
}
