/*
 * Reports disk space and a file-timestamp precision check for each folder that SystemInfo lists
 * for checking. getAllDiskInfo builds one DiskInfo per folder, and each constructor runs the
 * timestamp probe once. getInfo then measures space on every call and answers in one of two ways.
 * In the SystemChecker "all" mode it returns a full list of items. In the other alert modes it
 * returns at most one item, and it uses the SystemChecker notified-item store so that a condition
 * is not reported again. The main methods are standalone console probes of the file-system APIs
 * and are not used by getInfo.
 */
package com.galvetix.util.system;

import java.io.File;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.spi.FileSystemProvider;
import java.util.ArrayList;

import javax.swing.filechooser.FileSystemView;

public class DiskInfo extends SystemInfoCategory
{
  /**
   * The 1-based position of the folder in the check list, used only in the display name; the third
   * folder becomes "Disk 3".
   */
  private final short  index;
  private final File   folder;
  /**
   * Result of checkFileSystemResolution, computed once at construction and reused by every later
   * getInfo call.
   */
  private final boolean resolution;

  DiskInfo(SystemInfo impl, short i, String target)
  {
    super(impl);
    this.index = i;
    this.folder = new File(target);
    // The probe creates and deletes temporary files inside target, so an unwritable or missing
    // folder makes resolution false.
    this.resolution = checkFileSystemResolution(folder);
  }

  /**
   * Builds the array in the same order as getCheckFolders, numbering the folders from 1; an empty
   * folder list gives an empty array.
   */
  public static DiskInfo[] getAllDiskInfo(SystemInfo sys)
  {
    String[] folders = sys.getCheckFolders();
    DiskInfo[] infos = new DiskInfo[folders.length];
    for (int i = 0; i < folders.length; i++)
    {
      infos[i]  = new DiskInfo(sys, (short)(i+1), folders[i]);
    }
    return infos;
  }

  public String getName()
  {
    return "Disk "+index;
  }

  public SystemInfoItem[] getInfo(SystemChecker system)
  {
    final byte alertInfo = system.alertInfo;
    ArrayList infoList = new ArrayList();

    //Disk Free Space
    long v_used = 0, v_free, v_max = -1;
    v_free = folder.getUsableSpace();
    // If the path does not name a partition, File returns 0 for both sizes, so v_used is 0, the
    // product below is 0 and the status stays normal.
    v_max  = folder.getTotalSpace();
    v_used = v_max - v_free;
      int status = 0;
      // The thresholds scale the total size. With a 500 GB total and a warning factor of 0.8, the
      // limit is 400 GB, so 450 GB used is a warning. With a critical factor of 0.9, the limit
      // becomes 450 GB, which is not below 450, so the status stays WARNING.
      if (v_max * system.getPhysicalMemoryWarningThreshold() < v_used)
      {
          status = (v_max * system.getPhysicalMemoryCriticalThreshold() < v_used) ? SystemInfo.STATUS_CRITICAL : SystemInfo.STATUS_WARNING;
      }

    // In the non-"all" modes a normal disk returns null at once, and at most one item comes back
    // per call.
    if (alertInfo != SystemChecker.AL_STATUS_ALL)
    {
        if (status == SystemInfo.STATUS_NORMAL) { return null; } //OK

      SystemInfoItem old = system.getNotifiedItem(this, "Usable Space");
      SystemInfoItem item;
      // The first alert for this disk is reported in the warning-and-critical mode, and otherwise
      // only when it is critical. A warning in another mode falls through to the timestamp check
      // without being recorded.
      if (old == null)
      {
          if (alertInfo == SystemChecker.AL_STATUS_WARNING_CRITICAL || status == SystemInfo.STATUS_CRITICAL)
          {
              item = new SystemInfoItem(this, "Usable Space", toValueStr(system, v_free), (byte)status);
        system.setNotifiedItem(item);
        return new SystemInfoItem[]{item};
      }
      }
      else
      {
          // Once an item has been recorded, only an escalation from non-critical to critical is
          // reported again, and the stored item is replaced so the next call compares against it.
          if (old.status != SystemInfo.STATUS_CRITICAL && status == SystemInfo.STATUS_CRITICAL)
        {
          item = new SystemInfoItem(this, "Usable Space", toValueStr(system, v_free), (byte)status);
          system.setNotifiedItem(item);
          return new SystemInfoItem[]{item};
        }
      }

      // Reached only when space is not normal and no space item was returned. A bad resolution is
      // reported once, as critical, and is never repeated while its notified item exists.
      if (resolution) { return null; }
      old = system.getNotifiedItem(this, "Timestamp Resolution");
      if (old == null)
      {
        item = new SystemInfoItem(this, "Timestamp Resolution", "NG", SystemInfo.STATUS_CRITICAL);
        system.setNotifiedItem(item);
        return new SystemInfoItem[]{item};
      } else {
          return null;
      }
    }
    // Full report in the fixed order Path, resolution, usable, free and total. Free Space uses
    // getFreeSpace, which can exceed usable space because it is not limited to what this VM may
    // write.
    infoList.add(new SystemInfoItem(this, "Path", folder.getAbsolutePath()));
    infoList.add(new SystemInfoItem(this, "Timestamp Resolution", (resolution ? "GOOD" : "NG"), (resolution ? SystemInfo.STATUS_NORMAL : SystemInfo.STATUS_CRITICAL)));
    infoList.add(new SystemInfoItem(this, "Usable Space", toValueStr(system, v_free), (byte)status));
    infoList.add(new SystemInfoItem(this, "Free Space", toValueStr(system, folder.getFreeSpace())));
    infoList.add(new SystemInfoItem(this, "Total Space", toValueStr(system, v_max)));

    //result
    SystemInfoItem[] result = new SystemInfoItem[infoList.size()];
    infoList.toArray(result);
    return result;
  }


  /**
   * Describes the java.nio file system that owns the file's absolute path, using that file
   * system's own toString text.
   */
  public static String getFileSystemInfo(File file)
  {
    return Paths.get(file.getAbsolutePath()).getFileSystem().toString();
  }

  /**
   * Up to 20 times, the probe creates two temp files with a growing pause (1 to 20 ms) between
   * them and compares their modification times. Any gap that is not a multiple of 10 ms proves
   * finer precision. If all 20 gaps are multiples of 10, or any I/O or interrupt fails, the result
   * is false.
   */
  public static boolean checkFileSystemResolution(File folder)
  {
    try
    {
      for (int i=0;i<20;i++)
      {
      File f1 = null, f2 = null;
      f1 = File.createTempFile("fck", ".tmp", folder);
      Thread.sleep(1+i);
      f2 = File.createTempFile("fck", ".tmp", folder);
      // For example, a gap of 12 ms gives 12 % 10 = 2 and returns true. A gap of 0 or 20 gives 0,
      // and the loop tries again with a longer pause.
      long delta = f2.lastModified() - f1.lastModified();
      // The files are deleted before the test so that an early return leaves nothing behind. If
      // createTempFile throws, the files made so far are not deleted.
      f1.delete();
      f2.delete();
        if (delta % 10 != 0) { return true; }
      }
      return false;
    }
    catch (Exception e)
    {
      //can't determine, can't do anything about it
      return false;
    }
  }



  public static void main(String[] args)
  {
    // Prints the file system of the working directory and then exits the VM.
    FileSystem fs = Paths.get(new File(".").getAbsolutePath()).getFileSystem();
    System.out.println(fs);
    System.out.println("fin.");
    System.exit(0);
  }
    public static void main2(String[] args)
  {
      File target = new File("C:\\");
      File abs = new File(".");
      File root = abs.getAbsoluteFile().getParentFile().getParentFile().getParentFile();
      System.out.println("fin."+root.getFreeSpace());
      System.exit(0);
  }



  public static void main22(String[] args)
  {
    File[] roots;
    FileSystemView fsv;
    // Show the file system roots using FileSystemView
    System.out.println("File system roots returned by FileSystemView.getFileSystemView():");
    // Lists roots as Swing's FileSystemView sees them, then as File.listRoots sees them, with
    // drive flags, access rights and space for each root.
    fsv = FileSystemView.getFileSystemView();
    roots = fsv.getRoots();
    for (int i = 0; i < roots.length; i++)
    {
      System.out.println("Root: " + roots[i]);
    }

    System.out.println("Home directory: " + fsv.getHomeDirectory());

    // Show the file system roots using File
    System.out.println("File system roots returned by File.listRoots():");
    roots = File.listRoots();
    for (int i = 0; i < roots.length; i++)
    {
      System.out.println("Drive: " + roots[i]);
      System.out.println("Display name: " + fsv.getSystemDisplayName(roots[i]));
      System.out.println("Is drive: " + fsv.isDrive(roots[i]));
      System.out.println("Is floppy: " + fsv.isFloppyDrive(roots[i]));
      System.out.println("Readable: " + roots[i].canRead());
      System.out.println("Writable: " + roots[i].canWrite());
      System.out.println("Total space: " + roots[i].getTotalSpace());
      System.out.println("Usable space: " + roots[i].getUsableSpace());
    }
  }

  public static void main11(String[] args)
  {
    FileSystem fileSystem = null;
    FileSystemProvider provider = null;
    Iterable<Path> rootDirs = null;
    // Obtain the file system of the Default storage device
    fileSystem = FileSystems.getDefault();

    // Get file system provider
    provider = fileSystem.provider();
    System.out.println("Provider: " + provider.toString());

    // Check if file system is open
    System.out.println("Open: " + fileSystem.isOpen());

    // Check if file system is read-only
    System.out.println("Read Only: " + fileSystem.isReadOnly());

    // Get list of root directories
    rootDirs = fileSystem.getRootDirectories();

    // Iterate the paths obtained
    System.out.println();
    System.out.println("Root Directories");
    for (Path name: rootDirs)
    {
      System.out.println(name);
    }

    // Get file stores
    Iterable<FileStore> stores = fileSystem.getFileStores();

    // Iterate the file stores obtained
    System.out.println();
    System.out.println("File Stores");
    for (FileStore store: stores)
    {
      System.out.println(store.name());
    }
  }


}
