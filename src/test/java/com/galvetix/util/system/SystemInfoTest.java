/*
 * Checks SystemInfo's disk and OS sections on a Linux host, and how SystemChecker's thresholds and
 * alertInfo filter rows by status. Rows are looked up by label, so their order matters only where
 * the key list is compared.
 */
package com.galvetix.util.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class SystemInfoTest {

	static Map<String, SystemInfoItem> byLabel(SystemInfoItem[] items) {
		// Insertion order keeps the rows as SystemInfo gave them; a repeated label keeps its last
		// item.
		Map<String, SystemInfoItem> m = new LinkedHashMap<String, SystemInfoItem>();
		for (SystemInfoItem i : items) {
			m.put(i.label, i);
		}
		return m;
	}

	@Test
	public void eachFolderGetsItsDiskSection() throws Exception {
		File a = Files.createTempDirectory("diska").toFile(), b = Files.createTempDirectory("diskb").toFile();
		SystemInfo si = new SystemInfo(new String[] { a.getPath(), b.getPath() });
		DiskInfo[] disks = si.getDiskInfo();
		assertEquals(2, disks.length);
		for (int i = 0; i < 2; i++) {
			Map<String, SystemInfoItem> r = byLabel(disks[i].getInfo());
			// Sections are named after the folder's position, counting from 1.
			assertEquals("Disk " + (i + 1), disks[i].getName());
			assertEquals((i == 0 ? a : b).getAbsolutePath(), r.get("Path").value);
			// Sizes are printed with the grouping separators of the default locale, as "%,d"
			// gives.
			assertEquals(String.format("%,d", (i == 0 ? a : b).getTotalSpace()), r.get("Total Space").value);
			assertEquals("[Path, Timestamp Resolution, Usable Space, Free Space, Total Space]", r.keySet().toString());
		}
		assertEquals(0, a.list().length); // the resolution probe leaves no file behind
		// Replaces the folder list, so only one section remains.
		si.setCheckFolders(new String[] { a.getPath() });
		assertEquals(1, si.getDiskInfo().length);
	}

	@Test
	public void osRows() throws Exception {
		SystemInfo si = new SystemInfo(null);
		Map<String, SystemInfoItem> r = byLabel(si.getOsInfo().getInfo());
		assertEquals(System.getProperty("os.name"), r.get("OS name").value);
		assertEquals(System.getProperty("os.arch"), r.get("OS architecture").value);
		assertEquals(String.valueOf(Runtime.getRuntime().availableProcessors()), r.get("CPU Cores").value);
		assertNotNull(r.get("Host name"));
		// Strips the separators and splits "used/total" into two numbers.
		String[] mem = r.get("Physical Memory (used/total)").value.replace(",", "").split("/");
		assertTrue(Long.parseLong(mem[0]) < Long.parseLong(mem[1]));
		// The swap row is expected only when /proc/meminfo reports a nonzero SwapTotal.
		boolean swap = Files.readAllLines(Paths.get("/proc/meminfo")).stream().anyMatch(l -> l.matches("SwapTotal: *[1-9].*"));
		assertEquals(swap, r.containsKey("Swap Space (used/total)")); // needs --add-opens jdk.management/com.sun.management.internal
		assertEquals(OsInfo.LINUX, OsInfo.getOs());

		// alert filters: warning and critical (1) report the used memory past its threshold; critical only (2) not a warning
		SystemChecker sc = si.getSystemChecker();
		sc.setPhysicalMemoryWarningThreshold(0f);
		// Used memory is above zero and, as checked above, below total, so it passes the warning
		// threshold of 0 but not the critical one of 1.
		sc.setPhysicalMemoryCriticalThreshold(1f);
		sc.alertInfo = SystemChecker.AL_STATUS_WARNING_CRITICAL;
		SystemInfoItem[] alert = si.getOsInfo().getInfo();
		assertEquals(1, alert.length);
		assertEquals(SystemInfo.STATUS_WARNING, alert[0].status);
		sc.alertInfo = SystemChecker.AL_STATUS_CRITICAL;
		assertEquals(0, si.getOsInfo().getInfo().length);
		// The process section has nothing at critical level either, so its text is empty.
		assertEquals("", si.getProcessInfo().getInfoString()); // nothing to report
		sc.setPhysicalMemoryCriticalThreshold(0f);
		// A critical threshold of 0 now puts the same row at critical.
		assertEquals(SystemInfo.STATUS_CRITICAL, si.getOsInfo().getInfo()[0].status);
	}
}
