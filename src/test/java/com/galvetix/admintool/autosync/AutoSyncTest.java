/*
 * Runs the web app in-process and exercises the autosync primary and secondary over HTTP. start
 * launches the app twice: the first PrimarySite is kept to check that stopping the app ended it,
 * and the second, writing to a temp folder, is shared by every test, along with two data handlers.
 * post feeds lines to that primary and polls the list bean until they are written, returning the
 * block id. Some tests lower the static PrimarySite.MAX_LIST and restore it in finally, because it
 * affects every request.
 */
package com.galvetix.admintool.autosync;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.galvetix.web.Bean;
import com.galvetix.web.WebAppServer;

/** The primary as the Initializer starts it in the real web app, and a secondary following it over HTTP. */
public class AutoSyncTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static WebAppServer app;
	private static PrimarySite first;
	private static PrimarySite primary;

	@BeforeClass
	public static void start() throws Exception {
		// the first start reads init.properties; the second puts the primary into a temp folder
		app = WebAppServer.start();
		// The static primarysite is read after each start; first is kept so
		// appStopEndsThePrimaryThread can check its thread has ended.
		first = PrimaryGetUpdatedListBean.primarysite;
		app.stop();
		Bean.setProperty("autosync.primary.folder", tmp.newFolder("primary").getPath());
		app = WebAppServer.start();
		primary = PrimaryGetUpdatedListBean.primarysite;
		// the first handler returning true answers
		PrimaryGetDataBean.setReturnDataInterface((udid, type, bean) -> {
			// Only type "a" is answered here; returning false passes the request to the catch-all
			// handler below, so type b gives "any:u 1,b".
			if (!type.equals("a")) {
				return false;
			}
			bean.getOutputStream().write(("A:" + udid).getBytes(UTF_8));
			return true;
		});
		PrimaryGetDataBean.setReturnDataInterface((udid, type, bean) -> {
			bean.getOutputStream().write(("any:" + udid + "," + type).getBytes(UTF_8));
			return true;
		});
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
		// app.stop ends the primary thread; join waits up to 5 s before the assertion.
		primary.join(5000);
		assertFalse(primary.isAlive());
	}

	private static String[] get(String path) throws Exception {
		HttpURLConnection con = (HttpURLConnection) app.url(path).openConnection();
		int status = con.getResponseCode();
		// For status 400 and above the body comes from the error stream, which may be null, in
		// which case an empty body is returned.
		try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
			return new String[] { String.valueOf(status), in == null ? "" : new String(in.readAllBytes(), UTF_8) };
		}
	}

	private static String list(long lastid, String filter) throws Exception {
		String[] r = get("gate?bean=admintool.autosync.PrimaryGetUpdatedListBean&lastid=" + lastid + "&filter="
				+ URLEncoder.encode(filter, "UTF-8"));
		// The body is the failure message, so a non-200 answer shows what the server said.
		assertEquals(r[1], "200", r[0]);
		return r[1];
	}

	/** Posts the lines as one batch and waits for the primary to write them; gives the block's id. */
	private static long post(String... lines) throws Exception {
		// One ms before posting, used as lastid so the list query covers blocks written from now
		// on.
		long before = System.currentTimeMillis() - 1;
		for (String line : lines) {
			primary.updatedNotify(line);
		}
		// A block is "t,<id>\r\n" followed by its lines, each ending "\r\n"; waiting for the last
		// line with its line end means the whole batch is written.
		String last = lines[lines.length - 1] + "\r\n";
		for (int i = 0; i < 100; i++) {
			// The last line is quoted as a literal regex, so only that line and its block header
			// come back.
			String body = list(before, Pattern.quote(last.trim()));
			if (body.contains(last)) {
				// The body starts "t,", so the id runs from index 2 to the first '\r';
				// "t,12345\r\n..." gives 12345.
				return Long.parseLong(body.substring(2, body.indexOf('\r')));
			}
			// Up to 100 polls 50 ms apart, about 5 s, before failing.
			Thread.sleep(50);
		}
		throw new AssertionError("not written: " + last);
	}

	@Test
	public void appStopEndsThePrimaryThread() throws Exception {
		first.join(5000);
		assertFalse(first.isAlive());
	}

	@Test
	public void primaryWritesHourlyBlocksAndServesThemAfterLastid() throws Exception {
		long id = post("1-u,alpha", "2-u,grüße β");
		String block = "t," + id + "\r\n1-u,alpha\r\n2-u,grüße β\r\n";
		assertTrue(new String(Files.readAllBytes(new File(primary.getUpdatedFileName(id)).toPath()), UTF_8).contains(block));
		// The answer ends "f" when everything after lastid was sent; lastid id - 1 includes the
		// block, lastid id leaves it out.
		assertEquals(block + "f\r\n", list(id - 1, ""));
		// The filter keeps only the matching lines under the block's header.
		assertEquals("t," + id + "\r\n2-u,grüße β\r\nf\r\n", list(id - 1, "grüße"));
		assertEquals("f\r\n", list(id, ""));

		long id2 = post("3-u,gamma");
		int max = PrimarySite.MAX_LIST;
		PrimarySite.MAX_LIST = 1;
		try {
			// the limit is checked at a header: the first block goes whole, then "c"
			assertEquals(block + "c\r\n", list(id - 1, ""));
		} finally {
			PrimarySite.MAX_LIST = max;
		}
		// With the limit restored, both blocks come in one answer ending "f".
		assertEquals(block + "t," + id2 + "\r\n3-u,gamma\r\nf\r\n", list(id - 1, ""));
	}

	@Test
	public void primaryAnswersErrorsAndRefusesOtherAddresses() throws Exception {
		// Without lastid the bean answers 500.
		assertEquals("500", get("gate?bean=admintool.autosync.PrimaryGetUpdatedListBean&filter=x")[0]);
		// A lastid beyond every block gives only "f".
		assertEquals("f\r\n", list(Long.MAX_VALUE - 1, ""));

		// The static pattern is saved so the primary can be given it back in finally.
		Pattern loopback = PrimarySite.ptnRemoteIPMirror;
		// This pattern does not match the loopback address the test connects from, so both beans
		// answer 404.
		primary.setRequesterPattern(Pattern.compile("10\\..*"));
		try {
			assertEquals("404", get("gate?bean=admintool.autosync.PrimaryGetUpdatedListBean&lastid=0")[0]);
			assertEquals("404", get("gate?bean=admintool.autosync.PrimaryGetDataBean&udid=u&type=a")[0]);
		} finally {
			primary.setRequesterPattern(loopback);
		}
	}

	@Test
	public void dataComesFromTheFirstHandlerThatAnswers() throws Exception {
		// '+' in the query decodes to a space, so udid arrives as "u 1"; type b goes past the
		// first handler.
		assertEquals("any:u 1,b", get("gate?bean=admintool.autosync.PrimaryGetDataBean&udid=u+1&type=b")[1]);
		SecondarySite s = new SecondarySite(tmp.newFolder().getPath(), tmp.getRoot());
		s.close();
		s.setPrimaryURL(app.url("").toString());
		// The secondary sends "&" in udid encoded, so the handler sees "u&1", and type a answers
		// "A:u&1".
		File f = s.downloadFile("u&1", "a");
		assertEquals("A:u&1", new String(Files.readAllBytes(f.toPath()), UTF_8));
	}

	@Test
	public void secondaryFollowsInPriorityOrderAndResumesAfterRestart() throws Exception {
		String folder = tmp.newFolder("secondary").getPath();
		List<String> got = new ArrayList<>();
		// Lines whose command is in row 0 ("d") come before row 1 ("u"); a command in no row, like
		// m, comes last.
		String[][] priority = { { "d" }, { "u" } };
		// '+', '&' and non-ASCII in the filter must reach the primary intact
		String filter = ",(a\\+b|x&y|ü)";

		// 1-u,a+b is not delivered while 5-u,a+b, a later line with the same text after the
		// number, is; 3-u,other fails the filter.
		post("1-u,a+b", "2-d,x&y", "3-u,other", "4-m,x&y", "5-u,a+b", "6-d,ü");
		SecondarySite s = new SecondarySite(folder, tmp.getRoot());
		s.setPrimaryURL(app.url("").toString());
		s.setFilter(filter);
		s.setCommandPriority(priority);
		s.setSecondaryUpadteInterface(line -> got.add(line));
		s.runTimer(); // as its timer does, first after 10 s
		s.close();
		assertEquals(Arrays.asList("2-d,x&y", "6-d,ü", "5-u,a+b", "4-m,x&y"), got);
		// lastid is saved as text in id.txt, so a new secondary on the same folder resumes from
		// it.
		long last = s.lastid;
		assertEquals(String.valueOf(last), new String(Files.readAllBytes(new File(folder, "id.txt").toPath()), UTF_8));

		got.clear();
		post("7-u,a+b");
		post("8-d,x&y");
		SecondarySite s2 = new SecondarySite(folder, tmp.getRoot());
		s2.setPrimaryURL(app.url("").toString());
		s2.setFilter(filter);
		s2.setSecondaryUpadteInterface(line -> got.add(line));
		int max = PrimarySite.MAX_LIST;
		PrimarySite.MAX_LIST = 1;
		try {
			// one block an answer, each ending in "c": the secondary asks again until "f"
			s2.runTimer();
		} finally {
			PrimarySite.MAX_LIST = max;
			s2.close();
		}
		assertEquals(Arrays.asList("7-u,a+b", "8-d,x&y"), got);
	}

	@Test
	public void secondaryTakesAPriorityTableOfMoreThanThreeRows() throws Exception {
		List<String> got = new ArrayList<>();
		post("1-m,rows", "2-x,rows", "3-c,rows", "4-a,rows");
		SecondarySite s = new SecondarySite(tmp.newFolder().getPath(), tmp.getRoot());
		s.setPrimaryURL(app.url("").toString());
		s.setFilter(",rows$");
		// Four rows, with b unused; x is in no row and comes last.
		s.setCommandPriority(new String[][] { { "a" }, { "b" }, { "c" }, { "m" } });
		s.setSecondaryUpadteInterface(line -> got.add(line));
		s.runTimer();
		s.close();
		assertEquals(Arrays.asList("4-a,rows", "3-c,rows", "1-m,rows", "2-x,rows"), got);
	}
}
