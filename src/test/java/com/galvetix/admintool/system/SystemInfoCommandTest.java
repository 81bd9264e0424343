/*
 * Hosts SystemInfoCommand in a SIPsvListener given a native path and a temp work folder. The test
 * checks the "process" report against this JVM and /proc/self/status, and checks that any other
 * request, null included, gives the Java report. Reports are lines of "label,value,status,comment"
 * with commas inside fields escaped as "\,", which rows splits into a map.
 */
package com.galvetix.admintool.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvetix.license.LicenseClient;
import com.galvetix.net.sip.sv.SIPsvListener;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** SystemInfoCommand as the SIP server (its stand-in) hosts it, with the native stand-in built by the build. */
public class SystemInfoCommandTest {

	static SystemInfoCommand cmd;

	@BeforeClass
	public static void host() throws Exception {
		LicenseClient.bInit = false; // the web app's start may have initialized it in this JVM already
		SIPsvListener.listener = new SIPsvListener();
		// The native path is the folder of the file named by the brlic.path system property.
		SIPsvListener.listener.env.setProperty("nativepath", new File(System.getProperty("brlic.path")).getParent());
		SIPsvListener.listener.env.setProperty("path.work", Files.createTempDirectory("sipwork").toString());
		cmd = new SystemInfoCommand();
	}

	/** label -> {value, status} of the "label,value,status,comment" lines */
	static Map<String, String[]> rows(String info) {
		Map<String, String[]> m = new HashMap<String, String[]>();
		for (String line : info.split("\n")) {
			// Splits on commas not preceded by a backslash, keeping empty trailing fields through
			// -1; "A\,B,1,0," gives 4 fields.
			String[] f = line.split("(?<!\\\\),", -1);
			assertEquals(line, 4, f.length);
			m.put(f[0].replace("\\,", ","), new String[] { f[1].replace("\\,", ","), f[2] });
		}
		return m;
	}

	static long bytes(String v) {
		// Values are printed with digit grouping, so "12,345,678" becomes 12345678.
		return Long.parseLong(v.replace(",", ""));
	}

	static long procStatusBytes(String key) throws Exception {
		for (String l : Files.readAllLines(Paths.get("/proc/self/status"))) {
			if (l.startsWith(key + ":")) {
				// Status lines read like "VmRSS:  123456 kB"; keeping only the digits and
				// multiplying by 1024 gives bytes.
				return Long.parseLong(l.replaceAll("[^0-9]", "")) * 1024;
			}
		}
		throw new AssertionError(key);
	}

	@Test
	public void processGivesRealValuesOfThisProcess() throws Exception {
		Map<String, String[]> r = rows(cmd.get("process"));
		assertEquals(String.valueOf(ProcessHandle.current().pid()), r.get("PID")[0]);
		assertEquals("0", r.get("PID")[1]);
		// Start Time is printed in Date.toString form plus milliseconds, so it must equal the JVM
		// start time exactly.
		long start = new SimpleDateFormat("EEE MMM dd HH:mm:ss.SSS zzz yyyy").parse(r.get("Start Time")[0]).getTime();
		assertEquals(ManagementFactory.getRuntimeMXBean().getStartTime(), start);
		assertEquals(System.getProperty("user.name"), r.get("User")[0]);
		assertEquals(System.getProperty("user.dir"), r.get("Work Directory")[0]);
		long rss = bytes(r.get("RSS")[0]), peak = bytes(r.get("Peak RSS")[0]);
		long procRss = procStatusBytes("VmRSS");
		// RSS must exceed 10 MB and lie within a quarter of the kernel's figure.
		assertTrue(rss + " vs " + procRss, rss > 10_000_000 && Math.abs(rss - procRss) < procRss / 4);
		long procPeak = procStatusBytes("VmHWM"); // the kernel's counters move between reads
		assertTrue(peak + " vs " + procPeak, peak > rss / 2 && Math.abs(peak - procPeak) < procPeak / 4);
		assertTrue(bytes(r.get("Commit Size")[0]) >= rss); // needs --add-opens jdk.management/com.sun.management.internal
	}

	@Test
	public void anyOtherRequestGivesJavaInfo() {
		for (String req : new String[] { "java", "memory", null }) {
			Map<String, String[]> r = rows(cmd.get(req));
			assertEquals(System.getProperty("java.version"), r.get("Version")[0]);
			String[] heap = r.get("Heap Memory (used/total/max)")[0].split(" / ");
			// The value is "used / total / max"; max must match Runtime.maxMemory.
			assertEquals(Runtime.getRuntime().maxMemory(), bytes(heap[2]));
			assertTrue(bytes(heap[0]) <= bytes(heap[1]));
			// At least one memory pool line other than the non-heap one ends " (used/max)".
			assertTrue(r.keySet().toString(), r.keySet().stream().anyMatch(k -> k.endsWith(" (used/max)") && !k.startsWith("Non-heap")));
		}
	}
}
