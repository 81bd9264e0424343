/*
 * Reports Java runtime facts and memory health. For each area it compares used against maximum
 * memory to get NORMAL, WARNING or CRITICAL. The areas are the heap (from Runtime), non-heap (from
 * MemoryMXBean) and every memory pool. Pool thresholds apply only to pools named in
 * SystemChecker.JAVAEX_MEMORY_NAME. needsEntry, given the status and the SystemChecker alert mode,
 * decides whether each area becomes an item. The vendor, VM and version entries appear only in the
 * "all" mode. The list and the string buffer are created lazily and shared across the steps.
 */
package com.galvetix.util.system;

import com.galvetix.util.Util;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryManagerMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JavaInfo extends SystemInfoCategory
{
  JavaInfo(SystemInfo impl)
  {
    super(impl);
  }
  public String getName()
  {
    return "Java";
  }

  /**
   * Heap and non-heap rule. If v_max times the warning factor is less than v_used, the critical
   * factor decides between CRITICAL and WARNING. Otherwise the status is NORMAL, including exactly
   * at the limit.
   */
  public byte status(SystemChecker system, long v_used, long v_max)
  {
    if (v_max * system.getJavaMemoryWarningThresold() < v_used) {
      return (v_max * system.getJavaMemoryCriticalThreshold() < v_used) ? SystemInfo.STATUS_CRITICAL : SystemInfo.STATUS_WARNING;
    } else {
        return SystemInfo.STATUS_NORMAL;
    }
  }

  /**
   * The same rule for the listed memory pools, using the separate "Ex" warning and critical
   * factors.
   */
  public byte statusEx(SystemChecker system, long v_used, long v_max)
  {
    if (v_max * system.getJavaMemoryExWarningThresold() < v_used) {
      return (v_max * system.getJavaMemoryExCriticalThreshold() < v_used) ? SystemInfo.STATUS_CRITICAL : SystemInfo.STATUS_WARNING;
    } else {
        return SystemInfo.STATUS_NORMAL;
    }
  }

  public SystemInfoItem[] getInfo(SystemChecker system)
  {
    final byte alertInfo = system.alertInfo;
    ArrayList infoList = null;
    // Identity entries are listed only in the "all" mode, so infoList stays null in the alert
    // modes until some memory area qualifies.
    if (alertInfo == SystemChecker.AL_STATUS_ALL)
    {
      infoList = new ArrayList();
      infoList.add(new SystemInfoItem(this, "Vendor name", System.getProperty("java.vendor")));
      infoList.add(new SystemInfoItem(this, "VM name", System.getProperty("java.vm.name")));
      infoList.add(new SystemInfoItem(this, "Version", System.getProperty("java.version")));
    }


	  MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();

   Runtime runtime = Runtime.getRuntime();
   long v_free = runtime.freeMemory();
   long v_tot = runtime.totalMemory();
   // Used heap is committed memory minus its free part. The percentage is taken against maxMemory,
   // not against the committed total, which is smaller.
   long v_used = v_tot - v_free;
   long v_max = runtime.maxMemory();

    byte status = status(system, v_used, v_max);
    StringBuilder buf = null;

    if (needsEntry(status, alertInfo)) {
      if (infoList == null) { infoList = new ArrayList(); }
      // buf is created here or later and cleared with setLength(0) before each reuse, so every
      // value string starts empty.
      buf = new StringBuilder(100);
      infoList.add(new SystemInfoItem(this, "Heap Memory (used/total/max)",
                                    buf.append(toValueStr(system, v_used))
                                         .append(" / ").append(toValueStr(system, v_tot)).append(" / ").append(toValueStr(system, v_max)).toString(),
                                   status));
    }

      //2. non-heap memory
      final MemoryUsage memoryUsage = memoryMXBean.getNonHeapMemoryUsage();
      v_used = memoryUsage.getUsed();
      v_max = memoryUsage.getMax();
      // MemoryUsage.getMax is -1 when no maximum is defined. A limit can only be checked when a
      // maximum exists. Otherwise only the used amount is shown, as NORMAL.
      if (v_max >= 0)
      {
          status = status(system, v_used, v_max);
          if (needsEntry(status, alertInfo)) {
        if (infoList == null) { infoList = new ArrayList(); }
        if (buf == null) { buf = new StringBuilder(100); } else { buf.setLength(0); }
              infoList.add(new SystemInfoItem(this, "Non-heap Memory (used/max)",
                                      buf.append(toValueStr(system, v_used))
                                           .append(" / ").append(toValueStr(system, v_max)).toString(),
                                     status));
      }
      }
      else
      {
          //unlimited status==0
          if (v_used >= 0 && needsEntry(SystemInfo.STATUS_NORMAL, alertInfo))
          {
              infoList.add(new SystemInfoItem(this, "Non-heap Memory (used)", toValueStr(system, v_used), SystemInfo.STATUS_NORMAL));
          }
      }

      //3. memory pools
      List<MemoryPoolMXBean> list = ManagementFactory.getMemoryPoolMXBeans();
      Iterator<MemoryPoolMXBean> iter = list.iterator();
      MemoryPoolMXBean bean;
      while (iter.hasNext())
      {
          bean = iter.next();
          final MemoryUsage usage = bean.getUsage();
          v_used = usage.getUsed();
          v_max  = usage.getMax();
          if (v_max >= 0)
          {
        String name = bean.getName().trim();
      // Pools outside the JAVAEX_MEMORY_NAME list are always NORMAL, whatever their fill level.
      // Matching uses the trimmed pool name, while the label keeps the raw name.
      status  = Util.getArrayIndexOf(SystemChecker.JAVAEX_MEMORY_NAME, name) >= 0 ? statusEx(system, v_used, v_max):SystemInfo.STATUS_NORMAL;
            if (needsEntry(status, alertInfo))
            {
                if (infoList == null) { infoList = new ArrayList(); }
                if (buf == null) { buf = new StringBuilder(100); } else { buf.setLength(0); }
              infoList.add(new SystemInfoItem(this, bean.getName()+" (used/max)", buf.append(toValueStr(system, v_used)).append(" / ").append(toValueStr(system, v_max)).toString(), status));
            }
          }
          else
          {
              if (needsEntry(SystemInfo.STATUS_NORMAL, alertInfo)) { infoList.add(new SystemInfoItem(this, bean.getName(), toValueStr(system, v_used), SystemInfo.STATUS_NORMAL)); }
          }
      }

    // Null, not an empty array, means there is nothing to report.
    if (infoList == null || infoList.size() == 0) { return null; }
    //result
    SystemInfoItem[] result = new SystemInfoItem[infoList.size()];
    infoList.toArray(result);
    return result;
  }

  public long maxHeapMemory()
  {
    return Runtime.getRuntime().maxMemory(); //maximum memory in VM
  }
  public long totalHeapMemory()
  {
    return Runtime.getRuntime().totalMemory(); //total memory in VM
  }
  public long freeMemory()
  {
    return Runtime.getRuntime().freeMemory(); //free memory in VM
  }

  /**
   * Returns the maximum of the pool named exactly "PS Perm Gen" after trimming. The result is -1
   * when no such pool exists, and also when that pool has no defined maximum.
   */
  public long getMaxPermGenMemory()
  {
    List<MemoryPoolMXBean> list = ManagementFactory.getMemoryPoolMXBeans();
    Iterator<MemoryPoolMXBean> iter = list.iterator();
    MemoryPoolMXBean bean;
    while (iter.hasNext())
    {
      bean = iter.next();
      if ("PS Perm Gen".equals(bean.getName().trim()))
      {
        return bean.getUsage().getMax();
      }
    }
    return -1;
  }

  public static void main(String[] args)
  {
    // Console check that prints each label and value.
    SystemInfo sys = new SystemInfo(null);
    JavaInfo java = new JavaInfo(sys);
    SystemInfoItem[] infos = java.getInfo();
    for (int i=0;i<infos.length;i++)
    {
      System.out.println(infos[i].label + "\t:\t" + infos[i].value);
    }

    List<GarbageCollectorMXBean> gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
    List<MemoryManagerMXBean> memManBeans = ManagementFactory.getMemoryManagerMXBeans();

    System.out.println("fin.");
    System.exit(0);
  }

}
