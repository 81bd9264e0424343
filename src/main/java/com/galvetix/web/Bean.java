/*
 * Dispatches servlet requests to subclass "beans" and then forwards to a JSP. startBean is the
 * entry point: it runs initStatic once to set up the paths, properties and logger, parses the
 * request into a parameter map stored as a request attribute, and picks a bean by the "bean"
 * parameter or by a Content-Type mapping. The bean is instantiated reflectively, bound to the
 * request, and run through init, checkAuth, execMain/exec, and display. Beans share static state
 * (paths, propBean, logger, shutdown hooks), and per-request state through request attributes.
 * initStatic must run before createBean, because loaderClass supplies the class loader.
 */
package com.galvetix.web;

import com.galvetix.util.Base64Util;
import com.galvetix.util.IOUtil;
import com.galvetix.util.ReflectUtil;
import com.galvetix.util.StringUtil;
import com.galvetix.util.Util;

import java.beans.Beans;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class Bean {
	/**
	 * Guards initStatic so its setup runs once per loaded class. It is set before the path and log
	 * setup, so a failure there is not retried on later calls.
	 */
	private static boolean bInitStatic = false;

	protected String strBeanName = "Bean";

	protected String strJspFileName = null;

	protected boolean bGetAllowed = true;

	/**
	 * Request attribute holding the bean whose execMain returned true, so that the forwarded JSP
	 * can fetch it through getBean.
	 */
	protected static String BEAN_KEY = "^^^BEAN^^KEY^^^^";

	/**
	 * Request attribute holding the parameter map, so that every bean reached through go in one
	 * request sees and edits the same map.
	 */
	protected static String PARAM_KEY = "^^^^^^PARAM_KEY^^^^^^";

	protected static final String PARAM_NAME_BEAN = "bean";

	/**
	 * Request attribute set by go to the name of the dispatching bean and read back by
	 * getSourceBeanName.
	 */
	protected static final String DISPATCH_SOURCE_KEY = "^^^^DISPATCH_SOURCE_KEY^^^^^^^";

	/**
	 * Shared settings loaded from WEB-INF/work/init.properties, which are also copied into the
	 * system properties and pushed into static fields.
	 */
	private static Properties propBean = new Properties();

	private HttpServlet servlet;

	private HttpServletRequest request;

	private HttpServletResponse response;

	/**
	 * Values are String[] for ordinary request parameters; the accessors also accept a plain
	 * String or FileData. This is normally the same map object as the PARAM_KEY attribute.
	 */
	private HashMap hashParams;

	/**
	 * When true, createBean copies matching parameters into this bean's fields through
	 * putParamVals.
	 */
	protected boolean autoMemberSet = false;

	public static Logger out = null;

	private static String strRootAbsolutePath;

	private static String strAppName;

	private static String strWorkAbsolutePath;

	/**
	 * Its class loader is used to instantiate beans and to load classpath resources. initStatic
	 * sets it to the servlet's class, and initPath falls back to Bean.class.
	 */
	private static Class loaderClass;

	/**
	 * startBean lowers the request thread to this priority while a bean runs and restores the
	 * original priority in its finally block.
	 */
	public static int THREAD_PRIORITY = Thread.MIN_PRIORITY;

	/**
	 * Caches the "request-encode" init parameter. If that parameter is absent, enc stays null, so
	 * each call re-reads the parameter and returns "UTF8".
	 */
	public static String enc = null;

	public static ArrayList alShutdownHook = new ArrayList();

	public static Properties propLog = null;

	protected void init() {
	}

	public static void initStatic(final HttpServlet servlet) {
		synchronized (Bean.class) {
			if (bInitStatic) {
				return; //already initialized.
			}
			loaderClass = servlet.getClass();
			// Sets the flag before the work, so a throw in initPath leaves the class marked as
			// initialized.
			bInitStatic = true;

			initPath(servlet);

			propLog = Util.loadPropertiesNullIfNotExist(workPath() + "/log4j.properties");
			// Keys in log4jsys.properties override the same keys in log4j.properties.
			Properties propCustomLog = Util.loadPropertiesNullIfNotExist(workPath() + "/log4jsys.properties");

			if (propLog != null) {
				if (propCustomLog != null)
					propLog.putAll(propCustomLog);

				// The %WORK_PATH% placeholder used in the log config is resolved from the
				// "web.work" system property first, then from the servlet init parameter, then
				// from workPath().
				String strWorkPath = System.getProperty("web.work");
				if (strWorkPath == null || strWorkPath.length() == 0) {
					strWorkPath = servlet.getInitParameter("web.work");
					if (strWorkPath == null || strWorkPath.length() == 0) {
						strWorkPath = workPath();
					}
				}
				Util.replaceValueString(propLog, "%WORK_PATH%", strWorkPath);
				Util.replaceValueString(propLog, "%SYSTEMLOG_APPENDER%", "sysfile");

				// The log configuration is loaded only when log4j.properties exists, but out is
				// taken from Dump in either case.
				com.galvetix.util.Dump.load(propLog, loaderClass.getClassLoader());
			}
			out = com.galvetix.util.Dump.getLogger();
		}
	}

	public static String nihongoTest() {
		return "\u65e5\u672c\u8a9e\u30c6\u30b9\u30c8\u2015\u30fc\uff0d\u3231\uff5e";
	}

	public static String rootPath() {
		return strRootAbsolutePath;
	}

	public static String getAppName() {
		return strAppName;
	}

	public static String workPath() {
		return strWorkAbsolutePath;
	}

	private static String getEncode(HttpServlet servlet) {
		if (enc != null) {
			return enc;
		}
		enc = servlet.getInitParameter("request-encode");
		if (enc == null)
			return "UTF8";
		return enc;
	}

	public String getEncode() {
		return getEncode(servlet);
	}

	public void dumpParams() {
		if (Dump.DEBUG) {
			Dump.out.debug(ParamUtil.hashParamToString(getParams(), getEncode()));
		}
	}

	private static String getMimeBeanName(HttpServlet servlet, String mimetype) {
		if (Dump.DEBUG) {
			Dump.out.debug("mimetype " + mimetype);
		}
		return servlet.getInitParameter("mime-bean:" + mimetype);
	}

	/**
	 * Normalises the "jsp-root" init parameter to have both a leading and a trailing slash, e.g.
	 * "views" becomes "/views/". It defaults to "/jsp/".
	 */
	public static String jspRelativePath(HttpServlet servlet) {
		String strJspRoot = servlet.getInitParameter("jsp-root");
		if (strJspRoot == null) {
			strJspRoot = "/jsp/";
		}
		if (!strJspRoot.startsWith("/")) {
			strJspRoot = "/" + strJspRoot;
		}
		if (!strJspRoot.endsWith("/")) {
			strJspRoot = strJspRoot + "/";
		}
		return strJspRoot;
	}

	/**
	 * getRealPath("") can be empty, so it falls back to "/". Backslashes then become slashes, and
	 * doubled slashes are collapsed before the work path is derived.
	 */
	private static void initPath(HttpServlet servlet) {
		strRootAbsolutePath = servlet.getServletConfig().getServletContext().getRealPath("");

		if (strRootAbsolutePath.length() == 0) {
			strRootAbsolutePath = "/";
		}
		strRootAbsolutePath = StringUtil.replace(strRootAbsolutePath, "\\", "/");
		strRootAbsolutePath = StringUtil.replace(strRootAbsolutePath, "//", "/");

		initPath(strRootAbsolutePath);

	}

	/**
	 * The work path is strAppPath + "/WEB-INF/work", but the app name is read from
	 * strRootAbsolutePath, not from the argument. It is the last path segment once any trailing
	 * slash is removed.
	 */
	protected static void initPath(String strAppPath) {
		strWorkAbsolutePath = strAppPath + "/WEB-INF/work";

		FileInputStream fis = null;
		String strWorkPath;
		strAppName = StringUtil.removeBack(strRootAbsolutePath, "/");
		strAppName = StringUtil.getRightLastOf(strAppName, "/");

		try {
			fis = new FileInputStream(strWorkAbsolutePath + "/init.properties");
			propBean.load(fis);
			strWorkPath = strWorkAbsolutePath;
			strWorkPath = StringUtil.replace(strWorkPath, "\\", "/");
			// After the %WORK_PATH% placeholders in init.properties are replaced, the values are
			// copied into the system properties and written into static fields through
			// ReflectUtil.
			Util.replaceValueString(propBean, "%WORK_PATH%", strWorkPath);

			System.getProperties().putAll(propBean);
			// initPath(String) can be called before initStatic has set loaderClass, so Bean's own
			// class loader is used then.
			if (loaderClass == null) {
				loaderClass = Bean.class;
			}
			ReflectUtil.setStaticField(propBean, loaderClass.getClassLoader(), true);
		} catch (Exception e) {
		} finally {
			// Any failure, including a missing init.properties, is swallowed here. propBean then
			// keeps whatever it already held.
			IOUtil.close(fis);
		}
	}

	public void setBeanName(String strBeanName) {
		this.strBeanName = strBeanName;
	}

	/**
	 * Builds the forward target from the bean name, e.g. "admin.User" with the default root
	 * becomes "/jsp/admin/User.jsp".
	 */
	public void setJspName(String strBeanName) {
		strJspFileName = jspRelativePath(getServlet()) + getResourceName(strBeanName, "jsp");
	}

	public static void setProperty(String key, String value) {
		propBean.setProperty(key, value);
	}

	public static void setAllProperties(Properties prop) {
		propBean.putAll(prop);
	}

	public static Properties getProperties() {
		// Returns a copy, so changes made by callers do not reach the shared propBean.
		return (Properties) propBean.clone();
	}

	public static String getProperty(String key) {
		return propBean.getProperty(key);
	}

	public static String getProperty(String key, String def) {
		return propBean.getProperty(key, def);
	}

	/**
	 * Returns null when the classpath resource is missing or cannot be read. The stream is closed
	 * and nulled inside the try block, so the finally block does not close it twice.
	 */
	public Properties getResourceProperties(String fname) throws IOException {
		InputStream fis = null;
		try {
			fis = loaderClass.getClassLoader().getResourceAsStream(fname);
			if (fis == null) {
				return null;
			}
			Properties prop = new Properties();
			prop.load(fis);
			fis.close();
			fis = null;
			return prop;

		} catch (IOException e) {
			return null;
		} finally {
			IOUtil.close(fis);
		}
	}

	public void sendError(int sc, String msg) throws IOException {
		response.sendError(sc, msg);
	}

	public void sendError(int sc) throws IOException {
		response.sendError(sc);
	}

	public void sendRedirect(String location) throws java.io.IOException {
		response.sendRedirect(location);
	}

	public HttpServlet getServlet() {
		return servlet;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public PrintWriter getWriter() throws IOException {
		return response.getWriter();
	}

	public OutputStream getOutputStream() throws IOException {
		return response.getOutputStream();
	}

	protected void setGetMethod(boolean bValue) {
		this.bGetAllowed = bValue;
	}

	public String getBeanName() {
		return this.strBeanName;
	}

	protected void setAutoMemberFieldFromParam(boolean value) {
		autoMemberSet = value;
	}

	/**
	 * The class name is the "root-package" init parameter plus "." plus the bean name, e.g.
	 * "Login" loads com.galvetix.Login by default. Any throwable is logged and turned into a null
	 * return.
	 */
	public static Bean createBean(String strBeanName, HttpServlet servlet, HttpServletRequest request,
			HttpServletResponse response) {
		try {
			String strPackageName = getPackage(servlet);

			Bean newBean = null;
			if (strBeanName != null) {
				newBean = (Bean) Beans.instantiate(loaderClass.getClassLoader(), strPackageName + "."
						+ strBeanName);
			}

			if (newBean != null) {
				newBean.servlet = servlet;
				newBean.request = request;
				newBean.response = response;
				// Binds the shared parameter map before the autoMemberSet copy below reads it.
				newBean.hashParams = (HashMap) request.getAttribute(PARAM_KEY);
				newBean.setBeanName(strBeanName);
				newBean.setJspName(strBeanName);
			} else {
				Dump.out.error("initiatiate return  bean:" + strBeanName + "=null");
			}
			// When instantiation gave null, this dereference throws, and the catch block below
			// turns it into a null return.
			if (newBean.autoMemberSet)
				newBean.putParamVals(newBean);
			return newBean;
		} catch (Throwable e) {
			Dump.out.error("bean create failed " + strBeanName);
			Dump.out.debug("", e);
		}
		return null;
	}

	/** from bean to bean */
	public void go(String nextBeanName) throws java.io.IOException {
		// The text after the first '&' is merged into the shared parameter map before the
		// dispatch. For example, "Confirm&id=5" adds id=5 and runs Confirm. A leading '&' (pos 0)
		// is not split off.
		request.setAttribute(DISPATCH_SOURCE_KEY, strBeanName);

		int pos = nextBeanName.indexOf('&');
		if (pos > 0) {
			String params = nextBeanName.substring(pos + 1);
			ParamUtil.stringToHashParam(params, hashParams, getEncode());
			nextBeanName = nextBeanName.substring(0, pos);
		}
		go(nextBeanName, servlet, request, response);
	}

	/** name of the bean that dispatched to this one */
	protected String getSourceBeanName() {
		return (String) request.getAttribute(DISPATCH_SOURCE_KEY);
	}

	/** from servlet to bean */
	private static void go(String strBeanName, HttpServlet servlet, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// A null name, meaning no "bean" parameter, falls back to the "default-bean" init
		// parameter.
		if (strBeanName == null) {
			strBeanName = getDefaultBean(servlet);
		}
		Bean newBean = createBean(strBeanName, servlet, request, response);

		if (newBean != null) {
			newBean.hashParams = (HashMap) request.getAttribute(PARAM_KEY);
			newBean.init();

			boolean bCheckAuth = newBean.checkAuth();
			if (!bCheckAuth) {
				if (Dump.out.isDebugEnabled()) {
					Dump.out.debug("Check auth NG.");
				}
				// Thrown as AuthError so that startBean answers with 403 rather than a generic
				// failure.
				throw new AuthError("bean:" + strBeanName + "; check auth:NG");
			}
			if (Dump.DEBUG)
				Dump.out.debug("******** execBean Bean Created. beanname=" + strBeanName);
			newBean.execute();
		} else {
			Dump.out.error(" can not create bean " + strBeanName);
			// If the bean cannot be created, the JSP named after the bean is still shown, with no
			// bean attribute set.
			forward(servlet, request, response, jspRelativePath(servlet) + getResourceName(strBeanName, "jsp"));
		}
	}

	public static void startBean(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		HashMap hashParams = null;
		Bean.initStatic(servlet);

		Thread currentThread = Thread.currentThread();
		int currentPriority = currentThread.getPriority();
		try {

			// bean execution process priority -> THREAD_PRIORITY
			currentThread.setPriority(THREAD_PRIORITY);

			String retContentType = request.getContentType();
			String strMimeBean = null;
			// The init parameter key uses the full Content-Type header, including any parameters,
			// e.g. "mime-bean:text/xml". A mapped bean skips the parameter parsing below.
			if (retContentType != null) {
				strMimeBean = getMimeBeanName(servlet, retContentType);
				if (strMimeBean != null && strMimeBean.length() > 0) {
					// MIME type is enabled
					actionMimeBean(strMimeBean, servlet, request, response);
					return;
				}

			}
			hashParams = ParamUtil.createRequestHashMap(request, getEncode(servlet));

			// Each parameter maps to a String[]. Only the first "bean" value picks the bean.
			Object objBeanName = hashParams.get(PARAM_NAME_BEAN);
			String strNextBeanName = null;

			if (objBeanName != null) {
				String[] ids = (String[]) objBeanName;
				if (ids.length > 0)
					strNextBeanName = ids[0];
			}
			request.setAttribute(Bean.PARAM_KEY, hashParams);

			// These three headers stop HTTP/1.0 and HTTP/1.1 caches from storing the page; the
			// Expires date lies in the past.
			response.setHeader("Pragma", "no-cache"); //HTTP 1.0
			response.setHeader("Cache-Control", "no-cache"); //HTTP 1.1
			response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");

			go(strNextBeanName, servlet, request, response);
		} catch (AuthError e) {
			Dump.out.error("", e);
			response.sendError(403); //forbidden
		} catch (Exception ex) {
			Dump.out.error("", ex);

			// Rethrows IOException and ServletException as they are, and wraps anything else in
			// IOException so that only the declared types escape.
			if (ex instanceof IOException)
				throw (IOException) ex;
			else if (ex instanceof ServletException)
				throw (ServletException) ex;
			else
				throw new IOException("Exception caught.", ex);
		} finally {
			// Temporary upload files are deleted even when the bean failed, and the thread's own
			// priority is restored.
			if (hashParams != null) {
				deleteAllTempFilesInParams(hashParams);
			}

			// bean execution process priority -> initial priority
			currentThread.setPriority(currentPriority);

		}

	}

	/**
	 * Unlike go, this path has no JSP fallback: a missing bean raises IllegalStateException.
	 * Because startBean has not set PARAM_KEY on this path, the bean's map is null unless
	 * something set it earlier on the request.
	 */
	public static void actionMimeBean(String strBeanName, HttpServlet servlet, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		Bean newBean = null;
		if (strBeanName != null) {
			newBean = createBean(strBeanName, servlet, request, response);
		}

		if (newBean == null) {
			throw new IllegalStateException("bean:" + strBeanName + " not found");
		}
		newBean.hashParams = (HashMap) request.getAttribute(PARAM_KEY);
		newBean.init();

		boolean bCheckAuth = newBean.checkAuth();
		if (!bCheckAuth) {
			throw new AuthError("bean:" + strBeanName + " check auto:NG");
		}
		if (Dump.DEBUG)
			Dump.out.debug("actionMimeBean Bean Created. beanname=" + strBeanName);
		newBean.execute();
	}

	private static String getDefaultBean(HttpServlet servlet) {
		return servlet.getInitParameter("default-bean");
	}

	private static String getPackage(HttpServlet servlet) {
		String strRootPackage = servlet.getInitParameter("root-package");
		if (strRootPackage == null) {
			strRootPackage = "com.galvetix";
		}
		return strRootPackage;
	}

	/**
	 * Lets a JSP drive a bean directly. It builds and stores the parameter map if no dispatch made
	 * one, runs init and checkAuth, and returns execMain's result without forwarding.
	 */
	public boolean initJsp(String strBeanName, HttpServlet servlet, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		initStatic(servlet);
		setBeanName(strBeanName);
		this.servlet = servlet;
		this.request = request;
		this.response = response;
		this.hashParams = (HashMap) this.request.getAttribute(PARAM_KEY);
		if (this.hashParams == null) {
			this.hashParams = ParamUtil.createRequestHashMap(this.request, getEncode(servlet));
			this.request.setAttribute(PARAM_KEY, this.hashParams);
		}
		init();
		boolean bCheckAuth = checkAuth();
		if (!bCheckAuth) {
			throw new AuthError("bean:" + strBeanName + "; initJsp() check auth:NG");
		}

		return execMain();
	}

	/**
	 * Turns dots into slashes and appends the extension, e.g. ("a.b", "jsp") gives "a/b.jsp". A
	 * null or empty extension returns the name unchanged.
	 */
	public static String getResourceName(String name, String ext) {
		if (ext != null && ext.length() > 0) {
			name = StringUtil.replace(name, ".", "/");
			name = name + "." + ext;
		}
		return name;
	}

	public String getResourceName(String ext) {
		return getResourceName(strBeanName, ext);
	}

	/**
	 * getHttpSession creates a session when none exists, so the session helpers get null only when
	 * no request is bound.
	 */
	public void setSessionValue(String key, Object value) {
		HttpSession session = getHttpSession();
		if (session == null) {
			// session not supported
			return;
		}
		session.setAttribute(key, value);
	}

	public Object getSessionValue(String key) {
		HttpSession session = getHttpSession();
		if (session == null) {
			// session not supported
			return null;
		}
		return session.getAttribute(key);
	}

	public void removeSessionValue(String key) {
		HttpSession session = getHttpSession();
		if (session == null) {
			// session not supported
			return;
		}
		session.removeAttribute(key);
	}

	protected Enumeration getSessionKeyNames() {
		HttpSession session = getHttpSession();
		if (session == null) {
			// session not supported
			return null;
		}
		return session.getAttributeNames();
	}

	protected void removeAllSessionValues() {
		removeAllSessionValues(getSessionKeyNames());
	}

	/**
	 * The names are copied into a list first, so that removals do not run while the session's
	 * enumeration is being read.
	 */
	protected void removeAllSessionValues(Enumeration e) {
		if (e == null) {
			return;
		}
		ArrayList al = new ArrayList();
		while (e.hasMoreElements()) {
			al.add(e.nextElement());
		}
		for (int i = 0; i < al.size(); i++) {
			removeSessionValue((String) al.get(i));
		}
	}

	/**
	 * Subclasses can override this. The default rejects GET requests, compared case-insensitively,
	 * only after setGetMethod(false).
	 */
	public boolean checkAuth() throws IOException {
		if (!this.bGetAllowed) {
			if ("get".equalsIgnoreCase(request.getMethod())) {
				if (Dump.DEBUG) {
					Dump.out.debug("checkAuth() GET ACTION NOT ALLOW!! AUTH ERROR.");
				}
				return false;
			}
		}
		return true;
	}

	protected HttpSession getHttpSession() {
		HttpServletRequest request = getRequest();
		if (request == null) {
			// no request bound to this bean
			return null;
		}
		return request.getSession(true);
	}

	/**
	 * Meant for the forwarded JSP. It throws unless execute stored a bean under BEAN_KEY.
	 */
	public static Bean getBean(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		Bean bean = (Bean) request.getAttribute(BEAN_KEY);
		if (bean == null) {
			throw new IllegalStateException("Bean not found.");
		}
		return bean;
	}

	/**
	 * Returns def when there is no map, no value, or a value that is not FileData.
	 */
	public FileData getFileDataParam(String key, FileData def) {
		if (this.hashParams == null) {
			return def;
		}
		Object res = this.hashParams.get(key);
		if (res == null) {
			return def;
		}
		if (res instanceof FileData) {
			return (FileData) res;
		}
		if (Dump.DEBUG) {
			Dump.out.debug("param " + key + " is not FileData");
		}
		return def;
	}

	public FileData getFileDataParam(String key) throws IOException {
		if (this.hashParams == null) {
			if (Dump.DEBUG) {
				Dump.out.debug("param " + key + " not found");
			}
			throw new IllegalStateException("param " + key + " not found");
		}
		Object res = this.hashParams.get(key);
		if (res == null) {
			if (Dump.DEBUG) {
				Dump.out.debug("param " + key + " not found");
			}
			throw new IllegalStateException("param " + key + " not found");
		}
		if (res instanceof FileData) {
			return (FileData) res;
		}
		if (Dump.DEBUG) {
			Dump.out.debug("param " + key + " is not FileData");
		}
		throw new IllegalStateException("param " + key + " is not FileData");
	}

	/**
	 * Deletes the file of every FileData value that still exists as a regular file. The result of
	 * delete is ignored.
	 */
	private static void deleteAllTempFilesInParams(HashMap hashParams) {
		Iterator it = hashParams.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			Object value = entry.getValue();
			if (value instanceof FileData) {
				File file = ((FileData) value).getFile();
				if (file != null && file.isFile())
					file.delete();
			}
		}
	}

	public HashMap getParams() {
		return this.hashParams;
	}

	public void setParams(HashMap hashParams) {
		this.hashParams = hashParams;
	}

	public void setParam(String key, Object value) {
		if (this.hashParams == null) {
			this.hashParams = new HashMap();
		}
		this.hashParams.put(key, value);
	}

	public void removeParam(String key) {
		if (this.hashParams == null) {
			return;
		}
		this.hashParams.remove(key);
	}

	/**
	 * For a String[] only the first element is used, e.g. {"a","b"} gives "a" and logs the
	 * duplicate when debug is on. Any other non-null value goes through toString.
	 */
	public static String toStringValue(Object value, String key) {
		if (value instanceof String[]) {
			String[] val = (String[]) value;
			if (val.length > 1 && Dump.DEBUG)
				Dump.out.debug("!!!!parameter " + key + " is duplicated !! " + StringUtil.join(val, ","));
			value = val[0];
		}
		if (value == null) {
			return null;
		}
		return value.toString();
	}

	/**
	 * Throws IllegalStateException when the map or the key is missing. A non-array value such as
	 * FileData comes back as its toString.
	 */
	public String getParam(String key) throws IOException {
		if (this.hashParams == null) {

			throw new IllegalStateException("param " + key + " not found");
		}
		Object value = this.hashParams.get(key);
		if (value == null) {
			if (Dump.DEBUG) {
				Dump.out.debug("param " + key + " not found");
			}
			throw new IllegalStateException("param " + key + " not found");
		}

		String strValue = toStringValue(value, key);
		if (strValue != null) {
			return strValue;
		}
		if (Dump.DEBUG) {
			Dump.out.debug("param " + key + " is not string " + (value != null ? value.getClass().getName() : "null"));
		}
		throw new IllegalStateException("param " + key + " is not string "
				+ (value != null ? value.getClass().getName() : "null"));
	}

	public boolean checkboxOn(String key) {
		if (this.hashParams == null) {
			return false;
		}
		Object value = this.hashParams.get(key);
		if (value == null) {
			return false;
		}

		// True only when the first value is exactly "on", which browsers send for a checked box
		// that has no value attribute.
		return "on".equals(toStringValue(value, key));
	}

	public String getParam(String key, String def) {
		if (this.hashParams == null) {
			return def;
		}
		Object value = this.hashParams.get(key);
		if (value == null) {
			return def;
		}

		value = toStringValue(value, key);
		if (value != null) {
			return (String) value;
		}

		return def;
	}

	/**
	 * A single String is wrapped in a one-element array. Any other type, such as FileData, throws.
	 */
	public String[] getArrayParam(String key) throws IOException {
		if (this.hashParams == null) {
			if (Dump.DEBUG) {
				Dump.out.debug("param " + key + " not found");
			}
			throw new java.lang.IllegalStateException("param " + key + " not found");
		}
		Object value = this.hashParams.get(key);
		if (value == null) {
			if (Dump.DEBUG) {
				Dump.out.debug("param " + key + " not found");
			}
			throw new java.lang.IllegalStateException("param " + key + " not found");
		}
		if (value instanceof String[]) {
			return (String[]) value;
		}
		if (value instanceof String) {
			return new String[] { (String) value };
		}
		if (Dump.DEBUG) {
			Dump.out.debug("param " + key + " is not string array "
					+ (value != null ? value.getClass().getName() : "null"));
		}
		throw new java.lang.IllegalStateException("param " + key + " is not string array "
				+ (value != null ? value.getClass().getName() : "null"));
	}

	public String[] getArrayParam(String key, String[] defaultValue) {
		if (this.hashParams == null) {
			return defaultValue;
		}
		Object value = this.hashParams.get(key);
		if (value == null) {
			return defaultValue;
		}
		if (value instanceof String[]) {
			return (String[]) value;
		}
		if (value instanceof String) {
			return new String[] { (String) value };
		}
		if (Dump.DEBUG) {
			Dump.out.debug("param " + key + " is not string array "
					+ (value != null ? value.getClass().getName() : "null"));
		}
		return defaultValue;
	}

	public void execute() throws IOException {
		// When execMain returns false, no bean is stored and nothing is forwarded, so the response
		// is left to whatever exec did.
		if (execMain()) {
			request.setAttribute(BEAN_KEY, this);
			display();
		}
	}

	/**
	 * This is the single hook shared by execute and initJsp; both run exec through it.
	 */
	protected boolean execMain() throws IOException {
		return exec();
	}

	protected boolean exec() throws IOException {
		return true;
	}

	/** from bean to next jsp */
	public void display() throws IOException {
		forward(servlet, request, response, strJspFileName);
	}

	/**
	 * forward to next jsp file
	 */
	public static void forward(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response,
			String strDestURI) throws IOException {
		try {
			ServletContext context = servlet.getServletContext();
			RequestDispatcher dispatcher = context.getRequestDispatcher(strDestURI);
			if (dispatcher == null) {
				Dump.out.error(" jsp file not found." + strDestURI);
				throw new IllegalStateException("Forward failed. jsp file not found. (" + strDestURI + ")");
			}

			dispatcher.forward(request, response);
		} catch (ServletException e) {
			Throwable t = e;
			// Unwraps nested ServletExceptions until the cause is not a ServletException or is
			// null. The thrown message prefers that root cause's message.
			do {
				t = ((ServletException) t).getRootCause();
			} while (t instanceof ServletException);
			Dump.out.error("servlet exception root cause: " + t, t);
			Dump.out.error("servlet exception : " + e, e);
			throw new IllegalStateException("Forward failed (" + strDestURI + ") :"
					+ ((t == null) ? e.getMessage() : t.getMessage()));
		} catch (IOException e) {
			Dump.out.error("IO exception : ", e);
			throw e;
		}
	}

	public Cookie[] getCookies() {
		return getRequest().getCookies();
	}

	public static void setShutdownHook(ShutdownHook hook) {
		alShutdownHook.add(hook);
	}

	/**
	 * Each hook is removed before it runs. If one throws, the hooks registered before it stay in
	 * the list and are not run.
	 */
	public static void cleanUp() {
		for (int i = alShutdownHook.size() - 1; i >= 0; i--) // hooks run in reverse order of registration, once
		{
			ShutdownHook hook = (ShutdownHook) alShutdownHook.remove(i);
			hook.cleanup();
		}
	}

	public Object putParamVals(Object obj) {
		ParamUtil.setVals(hashParams, obj);
		return obj;
	}

	/**
	 * Expects an "Authorization: Basic <base64>" header, with the scheme matched case-sensitively.
	 * The decoded text is split at the first colon only, so "u:pa:ss" gives user "u" and password
	 * "pa:ss". On a mismatch it sends 401 with a WWW-Authenticate challenge for the realm and
	 * returns false.
	 */
	public boolean execBasicAuthentication(String userName, String password, String realm) throws IOException {
		boolean authorized = false;
		String authorization = request.getHeader("Authorization");
		if (null != authorization) {
			String basic[] = authorization.split(" ");
			if (basic.length > 1 && basic[0].equals("Basic")) {
				Base64Util base64 = new Base64Util();
				// new String(byte[]) decodes the credentials with the platform default charset.
				String decodedAuthorization = new String(base64.decode(basic[1]));
				String userAndPass[] = decodedAuthorization.split(":", 2);
				String username = userAndPass[0], pass = userAndPass.length > 1 ? userAndPass[1] : null;
				if (userName.equals(username) && password.equals(pass)) {
					authorized = true;
				}
			}
		}
		if (!authorized) {
			response.setHeader("WWW-Authenticate", "basic realm=\"" + realm + "\"");
			response.sendError(javax.servlet.http.HttpServletResponse.SC_UNAUTHORIZED);
		}
		return authorized;
	}

	/**
	 * Unchecked, so it can pass through the bean methods. startBean maps it to a 403 response.
	 */
	static class AuthError extends java.lang.IllegalStateException {
		private static final long serialVersionUID = 4909378344588549334L;

		public AuthError(String reason) {
			super(reason);
		}
	}

	/**
	 * Registered through setShutdownHook and run by cleanUp.
	 */
	public static interface ShutdownHook {
		public void cleanup();
	}

	public static interface Err extends HttpServletResponse {
	}

}
