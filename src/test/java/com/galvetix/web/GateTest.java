/*
 * Runs the real web app once for the whole class and calls GateServlet over HTTP, naming in the
 * bean parameter one of the nested Bean subclasses below. The app runs in this JVM and shares its
 * statics, which lets Upload and Hook report back to the test. Returning false from exec means the
 * bean wrote the response itself; Page returns true and its JSP renders the result.
 */
package com.galvetix.web;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.HashMap;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** GateServlet in the real web.xml, over HTTP; the beans below are what callers write. */
public class GateTest {
	private static WebAppServer app;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		app = WebAppServer.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		app.stop();
	}

	/**
	 * Prints its name, two parameters and the bean that handed over, split by "|"; an absent
	 * parameter prints as "".
	 */
	public static class Echo extends Bean {
		protected boolean exec() throws IOException {
			getResponse().setContentType("text/plain; charset=UTF-8");
			getWriter().print(getBeanName() + "|" + getParam("q", "") + "|" + getParam("extra", "") + "|" + getSourceBeanName());
			return false;
		}
	}

	public static class Go extends Bean {
		protected boolean exec() throws IOException {
			// Hands the request to Echo with an added, URL-encoded parameter; Echo still sees the
			// caller's q.
			go("web.GateTest$Echo&extra=b%20c");
			return false;
		}
	}

	public static class Page extends Bean {
		public String text;

		protected boolean exec() {
			text = "page of " + getBeanName();
			return true;
		}
	}

	/**
	 * The constructor turns on filling public fields from same-named parameters; count is
	 * converted from text to int.
	 */
	public static class Fields extends Bean {
		public String name;
		public int count;

		public Fields() {
			setAutoMemberFieldFromParam(true);
		}

		protected boolean exec() throws IOException {
			getWriter().print(name + " " + count);
			return false;
		}
	}

	/**
	 * Logs in with scope admin and prints a new sync token, or logs out of all scopes when op is
	 * "out".
	 */
	public static class Scope extends ScopeBean {
		protected boolean exec() throws IOException {
			if ("out".equals(getParam("op", ""))) {
				logoutAll();
			} else {
				login("admin");
				initSyncToken();
				getWriter().print(getSyncToken());
			}
			return false;
		}
	}

	public static class Guarded extends ScopeBean {
		/**
		 * Without the admin scope in the session the request gets 403; a missing or wrong sst does
		 * too.
		 */
		public Guarded() {
			setCheckScope("admin");
		}

		protected boolean exec() throws IOException {
			if (checkSyncToken()) {
				getWriter().print("ok");
			}
			return false;
		}
	}

	public static class Auth extends Bean {
		protected boolean exec() throws IOException {
			if (execBasicAuthentication("admin", "secret", "gx")) {
				getWriter().print("welcome");
			}
			return false;
		}
	}

	/**
	 * Set by Upload on a server thread and read by the test after the response has arrived.
	 */
	static String text, fileName;
	static byte[] data;
	static File file;

	public static class Upload extends Bean {
		protected boolean exec() throws IOException {
			text = getParam("text");
			FileData fd = getFileDataParam("file");
			fileName = fd.getFileName();
			file = fd.getFile();
			data = Files.readAllBytes(file.toPath());
			return false;
		}
	}

	static int hookRuns;

	public static class Hook extends Bean {
		protected boolean exec() {
			setShutdownHook(() -> hookRuns++);
			return false;
		}
	}

	private static HttpURLConnection get(String path, String... headers) throws Exception {
		HttpURLConnection con = (HttpURLConnection) app.url(path).openConnection();
		for (String h : headers) {
			// Splits "Name: value" at the first colon and trims the value; connecting waits until
			// the caller asks for a response.
			con.setRequestProperty(h.substring(0, h.indexOf(':')), h.substring(h.indexOf(':') + 1).trim());
		}
		return con;
	}

	private static String body(HttpURLConnection con) throws IOException {
		// Statuses of 400 and above carry their body in the error stream, which may be null and
		// then gives "".
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		return in == null ? "" : new String(in.readAllBytes(), UTF_8);
	}

	@Test
	public void beanGetsDecodedParamsAndGoPassesToAnother() throws Exception {
		// "é日" in UTF-8: the container decodes it as ISO-8859-1, ParamUtil re-decodes it
		HttpURLConnection c = get("gate?bean=web.GateTest$Echo&q=%C3%A9%E6%97%A5");
		assertEquals(200, c.getResponseCode());
		// Called directly, there is no source bean, printed as null.
		assertEquals("web.GateTest$Echo|\u00e9\u65e5||null", body(c));
		// Go hands over with q still "a", adds extra decoded to "b c", and Echo sees Go as its
		// source.
		assertEquals("web.GateTest$Echo|a|b c|web.GateTest$Go", body(get("gate?bean=web.GateTest$Go&q=a")));
	}

	@Test
	public void beansForwardToTheirJspAndUnknownBeansToTheirs() throws Exception {
		assertEquals("page of web.GateTest$Page", body(get("gate?bean=web.GateTest$Page")).trim());
		// web.page names no class, yet a JSP of that name is served.
		assertEquals("page without a bean", body(get("gate?bean=web.page")).trim());
		// Neither a class nor a JSP goes by this name.
		assertEquals(404, get("gate?bean=web.nosuch").getResponseCode());
	}

	@Test
	public void autoMemberFieldsAreFilledFromParams() throws Exception {
		// the fields are set after the bean has its parameters
		assertEquals("abc 7", body(get("gate?bean=web.GateTest$Fields&name=abc&count=7")));
	}

	@Test
	public void scopesAndSyncToken() throws Exception {
		String guarded = "gate?bean=web.GateTest$Guarded";
		assertEquals(403, get(guarded).getResponseCode());
		HttpURLConnection c = get("gate?bean=web.GateTest$Scope");
		String token = body(c);
		// The session cookie is the part of Set-Cookie before its first ';'.
		String cookie = "Cookie: " + c.getHeaderField("Set-Cookie").split(";")[0];
		assertEquals(403, get(guarded, cookie).getResponseCode()); // no sst gives 403, not 500
		// A token that does not match the one Scope printed.
		assertEquals(403, get(guarded + "&sst=s1s2", cookie).getResponseCode());
		c = get(guarded + "&sst=" + token, cookie);
		assertEquals("ok", body(c));
		get("gate?bean=web.GateTest$Scope&op=out", cookie).getResponseCode();
		// After logoutAll the same token and cookie are refused.
		assertEquals(403, get(guarded + "&sst=" + token, cookie).getResponseCode());
	}

	@Test
	public void basicAuthentication() throws Exception {
		String auth = "gate?bean=web.GateTest$Auth";
		assertEquals("welcome", body(get(auth, "Authorization: Basic YWRtaW46c2VjcmV0"))); // admin:secret
		HttpURLConnection c = get(auth, "Authorization: Basic YWRtaW46d3Jvbmc="); // admin:wrong
		assertEquals(401, c.getResponseCode());
		// A failed login gets a challenge naming the realm passed to execBasicAuthentication.
		assertEquals("basic realm=\"gx\"", c.getHeaderField("WWW-Authenticate"));
		assertEquals(401, get(auth).getResponseCode());
	}

	@Test
	public void multipartFormReachesBeanAndTempFileIsGone() throws Exception {
		File f = tmp.newFile("a.bin");
		// Binary content with a CR LF pair inside, which must arrive unchanged through the
		// multipart body.
		Files.write(f.toPath(), new byte[] { 1, 2, 13, 10, 3 });
		HashMap form = new HashMap();
		form.put("text", new String[] { "\u00e9\u65e5" });
		form.put("file", new FileData("a.bin", "application/octet-stream", f));
		HttpURLConnection con = (HttpURLConnection) app.url("gate?bean=web.GateTest$Upload").openConnection();
		assertEquals(200, MultipartFormUtil.actionPostMultipartFormResultString(con, form, "UTF8", tmp.getRoot()));
		assertEquals("\u00e9\u65e5", text);
		assertEquals("a.bin", fileName);
		assertArrayEquals(new byte[] { 1, 2, 13, 10, 3 }, data);
		// The server deletes its temporary copy of the upload once the request is done.
		assertFalse(file.exists());
		assertEquals(1, tmp.getRoot().list().length); // its own temp file is gone too

		con = (HttpURLConnection) app.url("gate?bean=web.GateTest$Guarded").openConnection();
		try {
			MultipartFormUtil.actionPostMultipartFormResultString(con, form, "UTF8");
			fail();
		} catch (IOException e) {
			// The helper throws IOException for the refused post while the connection still
			// reports 403.
			assertEquals(403, con.getResponseCode());
		}
	}

	@Test
	public void multipartNamesTakeTheFormEncodingAndAnOversizedTextIsEmptied() throws Exception {
		// The big part's value is 3071 "x", a CR LF and one more "x", 3074 characters in all,
		// above the limit of 1000 set below; the inner CR LF is not followed by the boundary, so
		// it stays in the value.
		String body = "--b\r\nContent-Disposition: form-data; name=\"\u540d\"\r\n\r\n\u5024\r\n"
			+ "--b\r\nContent-Disposition: form-data; name=\"f\"; filename=\"\u540d.txt\"\r\n\r\nabc\r\n"
			+ "--b\r\nContent-Disposition: form-data; name=\"big\"\r\n\r\n" + "x".repeat(3071) + "\r\nx\r\n"
			+ "--b\r\nContent-Disposition: form-data; name=\"after\"\r\n\r\nok\r\n--b--\r\n";
		// Encoded as Shift_JIS, so the field name, its value and the file name must all be decoded
		// with the form encoding passed to parseMultipart.
		ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes("Shift_JIS"));
		int max = ParamUtil.MAXMEMORY_READ;
		// A static limit shared by every parse, hence restored in finally along with the temp
		// folder.
		ParamUtil.MAXMEMORY_READ = 1000;
		ParamUtil.setTempFileDir(tmp.getRoot());
		HashMap p;
		try {
			// Wraps the byte stream as a servlet stream; isFinished reports true once no bytes
			// remain.
			p = ParamUtil.parseMultipart("--b", new ServletInputStream() {
				public int read() { return in.read(); }
				public boolean isFinished() { return in.available() == 0; }
				public boolean isReady() { return true; }
				public void setReadListener(ReadListener l) { }
			}, "Shift_JIS");
		} finally {
			ParamUtil.MAXMEMORY_READ = max;
			ParamUtil.setTempFileDir(null);
		}
		assertArrayEquals(new String[] { "\u5024" }, (String[]) p.get("\u540d"));
		assertEquals("\u540d.txt", ((FileData) p.get("f")).getFileName());
		assertEquals("abc", new String(((FileData) p.get("f")).getData()));
		// The oversized field keeps its name with an empty value, and parsing goes on to the next
		// part.
		assertArrayEquals(new String[] { "" }, (String[]) p.get("big"));
		assertArrayEquals(new String[] { "ok" }, (String[]) p.get("after"));
	}

	@Test
	public void shutdownHooksRunWhenTheAppStops() throws Exception {
		// A second app, so stopping it leaves the shared one running.
		WebAppServer other = WebAppServer.start();
		try {
			assertEquals(200, ((HttpURLConnection) other.url("gate?bean=web.GateTest$Hook").openConnection()).getResponseCode());
			// The hook does not run while the request is handled.
			assertEquals(0, hookRuns);
		} finally {
			other.stop();
		}
		// both GateServlets (gate, lc) stop, but the hook runs once
		assertEquals(1, hookRuns);
	}
}
