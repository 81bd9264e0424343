/*
 * Reports operating-system facts and physical memory health. It also offers probes for OS type,
 * file and process limits, and how many sockets or threads can be opened. Memory sizes are read by
 * reflection from the platform OperatingSystemMXBean, and -1 marks any value that cannot be read.
 * getInfo uses the SystemChecker alert mode to choose between a full descriptive list and a
 * memory-only alert. The socket and thread tests open real resources, count them and then release
 * them.
 */
package com.galvetix.util.system;

import com.galvetix.util.StringUtil;
import com.galvetix.util.Util;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * OS information
 */
public class OsInfo extends SystemInfoCategory 
{
  // === static settings ===
    public static short ostype = 0; //0 required
    public static final short WINDOWS = 1;
    public static final short LINUX  = 2;
    public static final short UNKOWN = 100;
    public static long TEST_THREADS_SLEEP = (1000 * 60);
  // === end of static settings ===

  OsInfo(SystemInfo impl)
  {
    super(impl);
  }

  public String getName()
  {
    return "OS";
  }

    public static short getOs()
  {
    if (ostype == 0)
    {
      final String name = getOsName();
      // Prefix match on os.name: a name starting with "Win" maps to WINDOWS and one starting with
      // "Linux" maps to LINUX. Every other name, such as "Mac OS X", maps to UNKOWN.
      if (name.startsWith("Win")) { ostype = WINDOWS; } else if (name.startsWith("Linux")) { ostype = LINUX; } else { ostype = UNKOWN; }
    }
    return ostype;
  }

  public byte status(SystemChecker system, long v_used, long v_max)
  {
    // The products are cast to long before comparing. For example, with 16 GB total and a 0.9
    // warning factor, the limit is 14.4 GB, so 15 GB used is a warning.
    if ((long)(v_max * system.getPhysicalMemoryWarningThreshold()) < v_used)
    {
      return ((long)(v_max * system.getPhysicalMemoryCriticalThreshold()) < v_used) ? SystemInfo.STATUS_CRITICAL : SystemInfo.STATUS_WARNING;
    }
    return SystemInfo.STATUS_NORMAL;
  }

  public long totalPhysicalMemory()
  {
    try
    {
      OperatingSystemMXBean osmb = ManagementFactory.getOperatingSystemMXBean();
      return getOsSystemValue(osmb, osmb.getClass(), "getTotalPhysicalMemorySize");
    }
    catch (Exception e) {}
    return -1;
  }

  public long openFilesForLinux()
  {
    try
    {
      // Runs "ulimit -n" in bash and parses its output. An "unlimited" answer, a parse failure or
      // any exec error gives -1.
      String result = Util.exec(new String[]{"/bin/bash", "-c", "ulimit -n"});
      return StringUtil.toLong(result.trim(), -1);
    } catch (Exception e) {
    }
    return -1;
  }

  public long maxThreadsForLinux()
  {
    try
    {
      String result = Util.exec(new String[]{"/bin/bash", "-c", "ulimit -u"});
      return StringUtil.toLong(result.trim(), -1);
    } catch (Exception e) {
    }
    return -1;
  }

  public static String getOsName()
  {
    return System.getProperty("os.name");
  }

  public SystemInfoItem[] getInfo(SystemChecker system)
  {
    final byte alertInfo = system.alertInfo;
      ArrayList infoList = new ArrayList();
    OperatingSystemMXBean osmb = ManagementFactory.getOperatingSystemMXBean();
    final Class clazz = osmb.getClass();
    SystemInfoItem item;
      long v_free = getOsSystemValue(osmb, clazz, "getFreePhysicalMemorySize");
      long v_tot = getOsSystemValue(osmb, clazz, "getTotalPhysicalMemorySize");
      long v_used = v_tot - v_free;
      byte viol = 0;
    // Memory is rated only when both readings are positive. With the value -1 from a failed read,
    // viol stays 0.
    if (v_free > 0 && v_tot >0)
    {
      viol = status(system, v_used, v_tot);
    }
    switch (alertInfo)
    {
        case SystemChecker.AL_STATUS_WARNING_CRITICAL:
            // In both alert modes, unreadable memory returns null. A readable but non-alerting
            // level breaks out of the switch and returns an empty array instead.
            if (v_free <= 0 || v_tot <= 0) { return null; }
            if (viol != SystemInfo.STATUS_WARNING && viol  != SystemInfo.STATUS_CRITICAL) { break; }
            infoList.add(new SystemInfoItem(this, "Physical Memory (used/total)", toValueStr(system, v_used) + "/" + toValueStr(system, v_tot), viol));
            break;
        case SystemChecker.AL_STATUS_CRITICAL:
            if (v_free <= 0 || v_tot <= 0) { return null; }
            if (viol  != SystemInfo.STATUS_CRITICAL) { break; }
            infoList.add(new SystemInfoItem(this, "Physical Memory (used/total)", toValueStr(system, v_used) + "/" + toValueStr(system, v_tot), viol));
            break;
        default:
            String hostName = null;
      try
      {
        hostName = InetAddress.getLocalHost().getHostName();
          }
          catch (Exception e)
      {
          hostName = "localhost";
      }
      infoList.add(new SystemInfoItem(this, "Host name", hostName));

      infoList.add(new SystemInfoItem(this, "OS name", getOsName()));
      infoList.add(new SystemInfoItem(this, "OS verion", System.getProperty("os.version")));
      infoList.add(new SystemInfoItem(this, "OS architecture", System.getProperty("os.arch")));
      infoList.add(new SystemInfoItem(this, "CPU Cores", String.valueOf(availableProcessors())));

      DateFormat dformat = system.getDateTimeFormat();
      // The shared DateFormat is locked because DateFormat instances are not thread-safe and
      // getDateTimeFormat hands out the same object to callers.
      synchronized (dformat)
      {
        infoList.add(new SystemInfoItem(this, "Current Time", dformat.format(new Date())));
      }

          if (v_free > 0 && v_tot > 0)
          {
            item = new SystemInfoItem(this, "Physical Memory (used/total)", toValueStr(system, v_used) + "/" + toValueStr(system, v_tot), viol);
            infoList.add(item);
          }
          // Swap reuses the memory variables and has no status. It is listed only when both
          // readings are positive, so a machine without swap shows no swap entry.
          v_free = getOsSystemValue(osmb, clazz, "getFreeSwapSpaceSize");
          v_tot = getOsSystemValue(osmb, clazz, "getTotalSwapSpaceSize");
          v_used = v_tot - v_free;
          if (v_free > 0 && v_tot >0)
          {
              item = new SystemInfoItem(this, "Swap Space (used/total)", toValueStr(system, v_used)+"/"+toValueStr(system, v_tot));
              infoList.add(item);
          }
    }

    //result
    SystemInfoItem[] result = new SystemInfoItem[infoList.size()];
    infoList.toArray(result);
    return result;
  }

  public int availableProcessors()
  {
    return Runtime.getRuntime().availableProcessors();
  }

  /**
   * Calls the named no-argument method on the bean, made accessible because the platform class may
   * not be public. The result is converted through its string form to a long. A missing method,
   * access failure or non-numeric result gives -1.
   */
  public static long getOsSystemValue(OperatingSystemMXBean osmb, Class clazz, String method)
  {
    try
    {
      Method m = clazz.getMethod(method, Util.CLASS_EMPTY_ARY);
      m.setAccessible(true);
      return StringUtil.toLong(String.valueOf(m.invoke(osmb, Util.OBJECT_EMPTY_ARY)), -1);
    }
    catch (Exception e) { }
    return -1;
  }

  /**
   * Opens up to num UDP sockets, counts those that succeed and closes every one before returning.
   * The count is the number that could be held at the same time, and it is 0 when num is 0.
   */
  public static long testSockets(int num)
  {
      DatagramSocket[] socks = new DatagramSocket[num];
    int count = 0;
    for (int i=0;i<num;i++)
    {
      try
      {
        socks[i] = new DatagramSocket();
        count++;
      }
      catch (Throwable t) {}
    }

    for (int i=0;i<num;i++)
    {
      try { if (socks[i] != null) { socks[i].close(); } } catch (Throwable e) {}
    }
    return count;
  }


  public int testThreads(int num)
  {
    return testThreads(num, TEST_THREADS_SLEEP);
  }

  /**
   * Starts up to num threads that each wait on this object for at most timesleep ms. After about
   * 200 ms it counts the active threads in the caller's group and then wakes and joins all of
   * them. It returns the larger of that count and the number started, and -1 if anything outside
   * the inner handlers fails.
   */
  public int testThreads(final int num, final long timesleep)
  {
    try
    {
      final OsInfo lock = this;
        Thread threads[] = new Thread[num];
      Thread t = null;
      int i = 0;
      try
      {
        // The loop sits inside the try, so the first failed start, such as running out of native
        // threads, stops further starts, and i keeps the number reached.
        for (; i<num; i++)
        {
           t = new Thread()
           {
             public void run()
             {
               try {
            synchronized (lock)
            {
              lock.wait(timesleep);
            }
            } catch (Throwable e) {}
             }
           };
           threads[i] = t;
           t.start();
        }
        }
        catch (Throwable tt) {}
        try
        {
          Thread.sleep(50); Thread.sleep(50);
          Thread.sleep(50); Thread.sleep(50);
        }
        catch (Throwable tt) {}

        int thcount = 0;
        try
        {
          thcount = Thread.currentThread().getThreadGroup().activeCount();
          // The count is taken before notifyAll, while the started threads are still waiting.
          // Calling notifyAll lets them finish well before the timeout so the join loop does not
          // block for the full timesleep.
          synchronized (lock) { lock.notifyAll(); }
        }
        catch (Throwable tt) {}
        for (int j=0;j<num;j++)
        {
          try
          {
            // Slots fill in order, so the first null marks the end of the threads actually
            // created.
            if (threads[j] == null) { break; }
            threads[j].join();
          } catch (Exception e) {}
        }
        threads = null; t = null;
        System.gc();
      return Math.max(thcount,i);
    }
        catch (Throwable e) { try { System.gc(); } catch (Throwable tt) {} return -1; }
  }


  public static void main(String[] args)
  {
    // Console check that prints each OS label and value.
    SystemInfo sys = new SystemInfo(null);
    OsInfo os = new OsInfo(sys);
    SystemInfoItem[] infos = os.getInfo();
    for (int i=0;i<infos.length;i++)
    {
      System.out.println(infos[i].label + "\t:\t" + infos[i].value);
    }
    System.out.println("fin.");
    System.exit(0);
  }

}
