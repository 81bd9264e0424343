package com.galvetix.web;

import java.net.InetSocketAddress;
import java.net.URL;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The real web app in Jetty for tests: src/main/webapp with its WEB-INF/web.xml (src/test/webapp
 * laid over it for test JSPs), the test classpath as its classes, on a free loopback port.
 * <pre>
 *   WebAppServer app = WebAppServer.start();
 *   app.url("gate?bean=web.SomeBean&amp;x=1").openConnection() ...
 *   app.stop();   // GateServlet.destroy runs the shutdown hooks
 * </pre>
 * The app shares the statics of the test's classes: each start runs the initializer again, as a
 * fresh class loader would; Bean.initStatic (init.properties,
 * log4j.properties) runs at the first start in the JVM only.
 */
public class WebAppServer {
	private final Server server;
	private final String base;

	private WebAppServer(Server server, String base) {
		this.server = server;
		this.base = base;
	}

	public static WebAppServer start() throws Exception {
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext context = new WebAppContext();
		context.setContextPath("/");
		context.setBaseResource(new ResourceCollection(new String[] { "src/main/webapp", "src/test/webapp" }));
		context.setParentLoaderPriority(true);
		context.setThrowUnavailableOnStartupException(true);
		context.addEventListener(ContainerInitializer.asContextListener(new JettyJasperInitializer()));
		server.setHandler(context);
		GateServlet.bInit = false;
		server.start();
		return new WebAppServer(server, "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/");
	}

	/** path is relative to the app, e.g. "gate?bean=..." */
	public URL url(String path) throws Exception {
		return new URL(base + path);
	}

	public void stop() throws Exception {
		server.stop();
	}
}
