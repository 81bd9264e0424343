package com.galvetix.admintool;

import com.galvetix.admintool.autosync.PrimarySite;
import com.galvetix.license.LicenseClient;
import com.galvetix.license.form.LicenseStatus;
import com.galvetix.util.Dump;
import com.galvetix.web.Bean;
import com.galvetix.web.GateServlet;

import java.util.Timer;
import java.util.regex.Pattern;

/**
 * The start of the web app: GateServlet.init calls initialize once (init-param "initializer" in
 * WEB-INF/web.xml), after Bean.initStatic has loaded WEB-INF/work/init.properties, whose keys
 * Bean.getProperty gives here. Each area creates and starts its part from those settings, and
 * hands its stop to Bean.setShutdownHook: GateServlet.destroy runs the hooks (Bean.cleanUp), and
 * each hook runs once when the app stops.
 */
public class Initializer {
	public static void initialize(GateServlet servlet) {
		// each area's start goes here
		// autosync: the primary keeps its hourly .upd files in autosync.primary.folder and serves them to
		// the addresses matching autosync.primary.requester; its writer thread ends when the app stops
		PrimarySite primarySite = new PrimarySite(Bean.getProperty("autosync.primary.folder"));
		primarySite.setRequesterPattern(Pattern.compile(Bean.getProperty("autosync.primary.requester")));
		Bean.setShutdownHook(primarySite::finish);
		// licence: the native library (license.native/<os.arch>, or the folder of the system property
		// brlic.path) is loaded once in the JVM; then the licence named license.* for LicenseBean
		if (!LicenseClient.bInit) {
			LicenseClient.initialize(Bean.getProperty("license.native"), System.getProperties(), Dump.getLogger(), new Timer("license", true));
		}
		String licVersion = Bean.getProperty("license.version");
		new LicenseStatus(Bean.getProperty("license.name"), new LicenseClient(Bean.getProperty("license.folder"),
				Bean.getProperty("license.vcode"), Bean.getProperty("license.pcode"), Bean.getProperty("license.number"), licVersion),
				null, Integer.parseInt(Bean.getProperty("license.activationType")), licVersion);
	}
}
