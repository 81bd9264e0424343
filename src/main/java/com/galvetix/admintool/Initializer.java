package com.galvetix.admintool;

import com.galvetix.web.GateServlet;

/**
 * The start of the web app: GateServlet.init calls initialize once (init-param "initializer" in
 * WEB-INF/web.xml), after Bean.initStatic has loaded WEB-INF/work/init.properties, whose keys
 * Bean.getProperty gives here. Each area creates and starts its part from those settings, and
 * hands its stop to Bean.setShutdownHook: GateServlet.destroy runs the hooks (Bean.cleanUp), once
 * for each GateServlet in web.xml, so a hook must bear a second call.
 */
public class Initializer {
	public static void initialize(GateServlet servlet) {
		// each area's start goes here
	}
}
