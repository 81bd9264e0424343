/*
 * Drives the licence dialog over HTTP in an embedded web app, starting one app for the whole class
 * and a fresh licence server for each test, whose URL is written into LicenseClient's static
 * fields. Browser sends requests carrying one session cookie, and lc() adds the licence name and a
 * fixed window id to each dialog request. Each test walks the dialog's pages in order (start, then
 * activate, then onlineactivate, getsignature or forceactivate) within one Browser, because later
 * pages act on what earlier ones set in that session. After the HTTP steps, the static lc() reads
 * the licence status straight from LicenseBean to confirm that nothing became licensed.
 */
package com.galvetix.license.form;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvetix.license.LicenseClient;
import com.galvetix.stubs.LicenseServerStandIn;
import com.galvetix.web.Bean;
import com.galvetix.web.WebAppServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The licence dialog over HTTP in the real web app, against the native and server stand-ins: every activation is refused. */
public class LicenseDialogTest {
	static final String PID = "GX00ADMT00000042"; // starts with license.vcode of init.properties
	/**
	 * REFUSED is the message the dialog shows for each refused activation, and START marks the
	 * start page, which the dialog shows again after a refusal.
	 */
	static final String REFUSED = "License is invalid. (No License)", START = "Enter a new Product ID:";
	static WebAppServer app;
	static String name;
	/**
	 * Replaced before each test, so lastRequest begins unset; productIdIsChecked relies on this to
	 * show that no request was sent.
	 */
	LicenseServerStandIn server;

	@BeforeClass
	public static void startApp() throws Exception {
		app = WebAppServer.start();
		// Read once for the class; every dialog request, the gate request and the status lookup in
		// lc() use this name.
		name = Bean.getProperty("license.name");
	}

	@AfterClass
	public static void stopApp() throws Exception {
		app.stop();
	}

	@Before
	public void startServer() throws Exception {
		server = new LicenseServerStandIn(0);
		// Both URL fields point at this test's server, so neither the first nor the second address
		// sends activation requests anywhere else.
		LicenseClient.LMURL = LicenseClient.LMURL2 = server.getUrl();
	}

	@After
	public void stopServer() {
		// The null check is needed because networkErrorWhenTheServerIsDown stops the server itself
		// and clears the field.
		if (server != null) {
			server.stop();
		}
	}

	/** A host page's call of LicenseBean.setLanguage. */
	public static class SetLanguage extends LicenseBean {
		/**
		 * Sets licname from the name parameter before setLanguage runs, so the language is set for
		 * that licence in the caller's session; the gate request reaches this class by its binary
		 * name.
		 */
		public boolean exec() throws IOException {
			licname = getParam("name");
			setLanguage(getParam("lang"));
			return false;
		}
	}

	/** One browser: keeps the session cookie. */
	static class Browser {
		/**
		 * cookie holds only the name=value part of the last Set-Cookie; status and disposition
		 * always describe the latest response, and tests read them after each call.
		 */
		String cookie, disposition;
		int status;

		String lc(String query) throws Exception {
			// The window id w1 is the same for every call, so all requests from one Browser act on
			// the same dialog.
			return send("lc?" + query + "&name=" + name + "&_wn=w1", null, null, null);
		}

		/**
		 * Without a file this is a plain GET; with one, a multipart POST is built in memory, and
		 * setDoOutput makes HttpURLConnection send it as POST.
		 */
		String send(String path, String fileName, byte[] file, String contentType) throws Exception {
			HttpURLConnection con = (HttpURLConnection) app.url(path).openConnection();
			if (cookie != null) {
				con.setRequestProperty("Cookie", cookie);
			}
			if (file != null) { // the iframe's upload form
				// The boundary is fixed, so it must not appear in any uploaded bytes; none of the
				// tests' file contents contain it.
				String b = "----lictest";
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				// These fields repeat the name, window id and page=uploadlicense that the form
				// from selectlicensefile carries.
				for (String[] f : new String[][] { { "name", name }, { "_wn", "w1" }, { "page", "uploadlicense" } }) {
					body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n").getBytes(UTF_8));
				}
				body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
						+ "\"\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes(UTF_8));
				body.write(file);
				body.write(("\r\n--" + b + "--\r\n").getBytes(UTF_8));
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
				con.getOutputStream().write(body.toByteArray());
			}
			// getResponseCode sends the request; for a status of 400 or more getInputStream
			// throws, so the error stream is read instead, and a null error stream gives "".
			status = con.getResponseCode();
			String c = con.getHeaderField("Set-Cookie");
			if (c != null) {
				// Drops the cookie attributes after the first ';', so "JSESSIONID=abc; Path=/" is
				// stored as "JSESSIONID=abc".
				cookie = c.split(";")[0];
			}
			disposition = con.getHeaderField("Content-Disposition");
			try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
				return in == null ? "" : new String(in.readAllBytes(), UTF_8);
			}
		}
	}

	static LicenseClient lc() {
		// Works only because the app runs in this JVM, which the static LMURL assignment also
		// depends on.
		return LicenseBean.getLicenseStatus(name).lc;
	}

	static String message(String text) {
		// Matches only a visible message; the hidden one carries a style attribute, as the cancel
		// test shows.
		return "<div id=\"br_lc_message\" >" + text + "</div>";
	}

	@Test
	public void onlineActivationReachesTheServerAndIsRefused() throws Exception {
		Browser b = new Browser();
		String page = b.send("license.jsp", null, null, null);
		assertTrue(page.contains(LicenseBean.STYLE) && page.contains(LicenseBean.getJs()));
		assertTrue(page.contains("Galvetix.License.start('" + name + "'"));

		String start = b.lc("page=start");
		assertEquals(200, b.status);
		assertTrue(start.contains(START));
		String choice = b.lc("page=activate&pid=" + PID);
		assertTrue(choice, choice.contains("Online Activation") && choice.contains("Galvetix.License.getsignature()"));

		String back = b.lc("page=onlineactivate");
		// The activation request body must begin with the bean and userdata fields, carry the PID
		// and end with the activate operation.
		assertTrue(server.lastRequest, server.lastRequest.startsWith("bean=blicense.web.BLActivate&userdata=")
				&& server.lastRequest.contains(PID) && server.lastRequest.endsWith("&operation=activate"));
		assertTrue(back, back.contains(message(REFUSED)) && back.contains(START));
		// PID.substring(6) is "MT00000042", the part of the ID that the start page shows.
		assertTrue(back.contains("(ID:" + PID.substring(6) + ")")); // the tried ID is now offered to keep
		assertEquals(LicenseClient.STATUS_NO_LICENSE, lc().getStatus());
		assertFalse(lc().enabled());

		// After a refusal, the activated page still shows the refusal and never the success text.
		String activated = b.lc("page=activated");
		assertTrue(activated.contains(REFUSED) && !activated.contains("The license is activated."));
		// pid=keep reuses the ID kept from the refused attempt and leads back to the online
		// activation choice.
		assertTrue(b.lc("page=activate&pid=keep").contains("Online Activation"));
	}

	@Test
	public void productIdIsChecked() throws Exception {
		Browser b = new Browser();
		b.lc("page=start");
		// Eight characters are too short for an ID, so the page reports an invalid ID and shows
		// the start page again.
		String wrong = b.lc("page=activate&pid=GX00ADMT");
		assertTrue(wrong.contains(message("Invalid Product ID")) && wrong.contains(START));
		// right length, another vendor code: refused before any request to the server
		b.lc("page=activate&pid=ZZ00ADMT00000042");
		assertTrue(b.lc("page=onlineactivate").contains(message(REFUSED)));
		assertNull(server.lastRequest);
	}

	@Test
	public void offlineActivationIsRefused() throws Exception {
		Browser b = new Browser();
		b.lc("page=start");
		b.lc("page=activate&pid=" + PID);
		String sig = b.lc("page=getsignature");
		// The signature page loads the file form in an iframe with the same licence name and
		// window id.
		assertTrue(sig, sig.contains("<iframe class=\"br_lc_iframe\" src=\"lc?page=selectlicensefile&name=" + name + "&_wn=w1\">"));
		String file = b.lc("page=downloadsignature");
		// send records the Content-Disposition header, so this checks that the signature comes as
		// a download.
		assertEquals("attachment; filename=\"signature.dat\"", b.disposition);
		assertTrue(file, file.contains(PID));
		String form = b.lc("page=selectlicensefile");
		assertTrue(form.contains("name=\"page\" value=\"uploadlicense\"") && form.contains("type=\"file\""));

		// A made-up file is refused with the usual message and the form is shown again; an empty
		// upload, or the signature file itself, is reported as not a licence file.
		String refused = b.send("lc", "license.dat", "made-up licence".getBytes(UTF_8), "application/octet-stream");
		assertTrue(refused, refused.contains("showmessage('" + REFUSED + "')") && refused.contains("type=\"file\""));
		String invalid = "showmessage('The file is not a license file.')";
		assertTrue(b.send("lc", "", new byte[0], "application/octet-stream").contains(invalid));
		assertTrue(b.send("lc", "signature.dat", file.getBytes(UTF_8), "application/x-compress").contains(invalid));
		assertEquals(LicenseClient.STATUS_NO_LICENSE, lc().getStatus());
	}

	@Test
	public void forcedActivationIsRefusedAndCancelGoesBackToStart() throws Exception {
		Browser b = new Browser();
		b.lc("page=start");
		b.lc("page=activate&pid=" + PID);
		String back = b.lc("page=forceactivate");
		assertTrue(server.lastRequest.contains(PID));
		assertTrue(back.contains(message(REFUSED)) && back.contains(START));
		String cancel = b.lc("page=cancelforceactivate");
		// Cancelling hides the message div and returns to the start page.
		assertTrue(cancel.contains("<div id=\"br_lc_message\" style=\"visibility: hidden;\" >") && cancel.contains(START));
		assertEquals(LicenseClient.STATUS_NO_LICENSE, lc().getStatus());
	}

	@Test
	public void networkErrorWhenTheServerIsDown() throws Exception {
		// The server is stopped and cleared before any dialog request, so the client cannot
		// connect and stopServer skips it.
		server.stop();
		server = null;
		Browser b = new Browser();
		b.lc("page=start");
		b.lc("page=activate&pid=" + PID);
		String back = b.lc("page=onlineactivate");
		assertTrue(back, back.contains(message("Could not reach the license server. Check the network and try again.")));
		assertEquals(LicenseClient.STATUS_NETWORK_ERROR, lc().getStatus());
	}

	@Test
	public void notFound() throws Exception {
		Browser b = new Browser();
		// An unknown licence name gives 404 even for the start page.
		b.send("lc?page=start&name=nosuchlicence", null, null, null);
		assertEquals(404, b.status);
		// Each page asked for before start has been visited in this session gives 404; after
		// start, an unknown page name also gives 404.
		for (String p : new String[] { "activate&pid=" + PID, "onlineactivate", "getsignature", "downloadsignature", "selectlicensefile", "forceactivate", "cancelforceactivate", "activated" }) {
			b.lc("page=" + p);
			assertEquals(p, 404, b.status);
		}
		b.lc("page=start");
		b.lc("page=nosuchpage");
		assertEquals(404, b.status);
	}

	@Test
	public void languageSetForTheLicenceIsUsed() throws Exception {
		// LANG_EN_ONLY is static, so it is turned off only here and restored in finally to keep
		// the other tests English-only.
		LicenseBean.LANG_EN_ONLY = false;
		try {
			Browser b = new Browser();
			// The $ names the nested SetLanguage class, and the request runs in b's session.
			b.send("gate?bean=license.form.LicenseDialogTest$SetLanguage&name=" + name + "&lang=de", null, null, null);
			assertTrue(b.lc("page=start").contains("<h1>Lizenzaktivierung</h1>"));
			// A new Browser has no such session and sees English.
			assertTrue(new Browser().lc("page=start").contains("<h1>License Activation</h1>"));
		} finally {
			LicenseBean.LANG_EN_ONLY = true;
		}
	}
}
