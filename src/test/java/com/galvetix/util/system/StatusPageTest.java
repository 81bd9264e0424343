/*
 * Starts the web app in this JVM and fetches status.jsp while SystemChecker's thresholds are
 * forced to zero, then checks that each row carries the style of its status. The thresholds are
 * statics the page shares, so they are saved first and restored in finally.
 */
package com.galvetix.util.system;

import static org.junit.Assert.assertTrue;

import com.galvetix.web.WebAppServer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** status.jsp of the web app: SystemInfo's rows through SystemInfoHtmlUtil, styled by status. */
public class StatusPageTest {

	static String row(String label, String color) {
		// (?s) lets .* cross line breaks; the label is quoted so parentheses and slashes match
		// literally, and the cell's style must contain color.
		return "(?s).*>" + java.util.regex.Pattern.quote(label) + "</th><td style=\"[^\"]*" + color + "[^\"]*\" >[^<]+</td>.*";
	}

	@Test
	public void rowsWithStylesByStatus() throws Exception {
		WebAppServer app = WebAppServer.start();
		float jw = SystemChecker.JAVA_MEMORY_WARNING_THRESHOLD, pw = SystemChecker.PHYSICAL_MEMORY_WARNING_THRESHOLD,
				pc = SystemChecker.PHYSICAL_MEMORY_CRITICAL_THRESHOLD;
		try {
			SystemChecker.JAVA_MEMORY_WARNING_THRESHOLD = 0f; // heap: warning
			SystemChecker.PHYSICAL_MEMORY_WARNING_THRESHOLD = 0f; // memory and disk space: critical
			SystemChecker.PHYSICAL_MEMORY_CRITICAL_THRESHOLD = 0f;
			String html;
			try (InputStream in = app.url("status.jsp").openStream()) {
				html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			for (String s : new String[] { "Process Information", "Java", "OS", "Disk 1" }) {
				assertTrue(s, html.contains(">" + s + "</th></tr>"));
			}
			// The app runs in the test's own process, so its PID row shows this JVM's pid.
			assertTrue(html, html.contains(">PID</th><td style=\"padding:2px 8px;\" >" + ProcessHandle.current().pid() + "</td>"));
			assertTrue(html.matches(row("RSS", "padding")) && !html.contains(">RSS</th><td style=\"padding:2px 8px;\" >-"));
			// #ffd700 marks a warning row and #ff6347 a critical one.
			assertTrue(html.matches(row("Heap Memory (used/total/max)", "#ffd700")));
			assertTrue(html.matches(row("Physical Memory (used/total)", "#ff6347")));
			assertTrue(html.matches(row("Usable Space", "#ff6347")));
			assertTrue(html.contains(">Version</th><td style=\"padding:2px 8px;\" >" + System.getProperty("java.version") + "<"));
		} finally {
			SystemChecker.JAVA_MEMORY_WARNING_THRESHOLD = jw;
			SystemChecker.PHYSICAL_MEMORY_WARNING_THRESHOLD = pw;
			SystemChecker.PHYSICAL_MEMORY_CRITICAL_THRESHOLD = pc;
			app.stop();
		}
	}
}
