/*
 * Pools JDBC connections for one named database configuration, read from properties whose keys
 * start with that name. The constructor reads the settings, clamps the limits so that initial ≤
 * max pooled ≤ max, and opens the initial connections into the idle stock. getConnection takes an
 * idle connection or opens a new one, wraps it, and records the wrapper as active. A released
 * wrapper calls back into callbackReleaseConnection, which either returns the physical connection
 * to the stock or closes it. Every change to the two lists happens inside a synchronized method of
 * this instance.
 */
package com.galvetix.rdb;

import com.galvetix.util.StringUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class ConnectionManager implements ConnectionManagerInterface {
	public boolean isDebugEnabled() {
		return debug;
	}

	protected String driver, url;

	protected String strName;

	protected int initialconnection = 1;

	protected int maxpooledconnection = 3;

	protected int maxconnection = 100;

	/**
	 * Wrappers currently handed out; its size is what maxconnection limits.
	 */
	protected List vecConw = new ArrayList();

	/**
	 * Idle physical connections ready for reuse, always taken from the front.
	 */
	protected List vecConStock = new ArrayList();

	/**
	 * JDBC properties passed to DriverManager: user, password and, when set, charSet.
	 */
	protected Properties p;

	protected boolean debug = true;

	protected boolean bDefaultAutoCommit = false;

	public ConnectionManager(String strName, Properties properties)
			throws RdbException {
		this.strName = strName;

		p = new Properties();
		// A missing user or password becomes an empty string.
		p.setProperty("user", properties.getProperty(strName + ".user", ""));
		p.setProperty("password", properties.getProperty(strName + ".password",
				""));
		String charSet = properties.getProperty(strName + ".charSet");
		if (charSet != null && charSet.length() > 0) {
			p.setProperty("charSet", charSet);
		}

		driver = properties.getProperty(strName + ".driver", "");
		url = properties.getProperty(strName + ".url", "");

		initialconnection = StringUtil.toInt(properties.getProperty(strName
				+ ".initialconnection", String.valueOf(initialconnection)),
				initialconnection);
		maxpooledconnection = StringUtil.toInt(properties.getProperty(strName
				+ ".maxpooledconnection", String.valueOf(maxpooledconnection)),
				maxpooledconnection);
		maxconnection = StringUtil.toInt(properties.getProperty(strName
				+ ".maxconnection", String.valueOf(maxconnection)),
				maxconnection);
		debug = StringUtil.toBoolean(properties.getProperty(strName + ".debug",
				"true"), true);
		bDefaultAutoCommit = StringUtil.toBoolean(properties.getProperty(
				strName + ".autocommit", "false"), false);

		// For example, initialconnection=5 and maxpooledconnection=3 raise maxpooledconnection to
		// 5, and a maxconnection of 4 would then also become 5.
		initialconnection = Math.max(0, initialconnection);
		if (initialconnection > maxpooledconnection) {
			maxpooledconnection = initialconnection;
		}
		if (maxpooledconnection > maxconnection) {
			maxconnection = maxpooledconnection;
		}

		// Opens the initial connections eagerly, so a driver or connect error surfaces as an
		// RdbException from the constructor.
		initConnection();
	}

	public String getName() {
		return strName;
	}

	public void setDefaultAutoCommit(boolean bDefaultAutoCommit) {
		this.bDefaultAutoCommit = bDefaultAutoCommit;
	}

	public int getPooledConnectionCount() {
		return vecConStock.size();
	}

	public int getActiveConnectionCount() {
		return vecConw.size();
	}

	/**
	 * The wrapper leaves the active list before the count is taken, so it never counts against
	 * itself. With maxpooledconnection=3, one other active and one stocked, 2 < 3 and the
	 * connection is stocked; with a null source connection, only the wrapper is dropped.
	 */
	public synchronized void callbackReleaseConnection(WrappedConnection cw) {
		Connection con = cw.getSourceConnection();

		vecConw.remove(cw);
		if (con == null)
			return;

		if (vecConw.size() + vecConStock.size() >= maxpooledconnection) {
			cw.closeConnection();
		} else {
			cw.removeConnection();
			vecConStock.add(con);
		}
	}

	public synchronized void closeAllConnection() {
		// Each close error is swallowed so one broken connection does not stop the rest from being
		// closed.
		for (int i = 0; i < vecConw.size(); i++) {
			try {
				((WrappedConnection) vecConw.get(i)).closeConnection();
			} catch (Throwable ign) {
			}
		}
		vecConw.clear();

		for (int i = 0; i < vecConStock.size(); i++) {
			try {
				((Connection) vecConStock.get(i)).close();
			} catch (Throwable ign) {
			}
		}
		vecConStock.clear();
	}

	public void finalize() throws Throwable {
		closeAllConnection();
	}

	public synchronized void dumpOverMaxConnectionError() {
		try {
			Dump.out.error("Connection count is over "
					+ maxconnection + ".");
			Dump.out.error("Time is " + new Date());
			// A failure for one wrapper is logged and the loop moves on to the next.
			for (int i = 0; i < vecConw.size(); i++) {
				try {
					Dump.out.error(((WrappedConnection) vecConw
							.get(i)).getDebugString());
				} catch (Exception e) {
					Dump.out.error("", e);
				}
			}
		} catch (Exception e) {
			Dump.out.error("", e);
		}
	}

	/**
	 * Returns a connection using the default auto-commit setting.
	 * 
	 * @return Connection
	 * @exception RdbException
	 */
	public synchronized Connection getConnection() throws RdbException {
		return getConnection(bDefaultAutoCommit);
	}

	public synchronized Connection getConnection(boolean bAutoCommit)
			throws RdbException {
		// takeConnection throws before any wrapper exists, so a failed call leaves the active list
		// unchanged. The mode is kept on the wrapper so the reconnecting overload can reopen it in
		// the same mode.
		ConnectionWrapper cw = new ConnectionWrapper(this, takeConnection(bAutoCommit));
		cw.bAutoCommit = bAutoCommit;
		vecConw.add(cw);

		return cw;
	}

	/**
	 * Gives an existing wrapper a new physical connection. Its retry has released it through
	 * close() first, so it is put back into vecConw.
	 */
	public synchronized void getConnection(ConnectionWrapper cw)
			throws RdbException {
		cw.con = takeConnection(cw.bAutoCommit);
		vecConw.add(cw);
	}

	/**
	 * A stocked or new physical connection in the given mode, for a wrapper that the caller adds
	 * to vecConw.
	 */
	protected synchronized Connection takeConnection(boolean bAutoCommit)
			throws RdbException {
		Connection con = null;
		try {
			// Only active wrappers count, not stocked connections: with maxconnection=100 and 100
			// active, the next call logs the dump and throws OVER_MAX_CONNECTIONS.
			if (vecConw.size() >= maxconnection) {
				dumpOverMaxConnectionError();
				throw new RdbException(RdbException.OVER_MAX_CONNECTIONS,
						"Can not connect to the database. Over max connections("
								+ maxconnection + "). See the error log file.");
			}

			if (vecConStock.size() > 0) {
				con = (Connection) vecConStock.get(0);
				vecConStock.remove(0);
				// Setting the mode on a stocked connection also tests it; if that throws, the
				// connection is closed and replaced by a new one.
				try {
					con.setAutoCommit(bAutoCommit);
				} catch (Exception e) {
					DbUtil.closeConnection(con);
					con = newConnection();
					con.setAutoCommit(bAutoCommit);
				}
			} else {
				con = newConnection();
				con.setAutoCommit(bAutoCommit);
			}

			return con;
		} catch (RdbException rdbe) {
			throw rdbe;
		} catch (Throwable e) {
			// A connection opened here that then failed is not handed out, so it is closed.
			DbUtil.closeConnection(con);
			throw new RdbException(RdbException.CONNECT_FAILED,
					"!!!!! getConnection error !!!!!!!", e);
		}
	}

	/**
	 * Standalone check through the ODBC bridge that prints each row of table dt, joined with " ,
	 * ", then commits and closes.
	 */
	public static void main(String[] args) throws Exception {
		Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
		Connection con = DriverManager.getConnection("jdbc:odbc:fire");

		String[][] res = DbUtil.select(con, "select * from dt");

		for (int i = 0; i < res.length; i++) {
			System.out.println(StringUtil.join(res[i], " , "));
		}

		DbUtil.commitAndClose(con);
	}

	protected synchronized void initConnection() throws RdbException {
		for (int i = 0; i < initialconnection; i++) {
			vecConStock.add(newConnection());
		}
	}

	public Connection newConnection() throws RdbException {
		try {
			// Driver class names starting with "interbase" are also instantiated; others are only
			// loaded.
			if (driver.startsWith("interbase")) {
				Class.forName(driver).newInstance();
			} else {
				Class.forName(driver);
			}
		} catch (Throwable e) {
			throw new RdbException(RdbException.INITIALIZE_ERROR,
					"JDBC Driver load error", e);
		}

		try {
			return DriverManager.getConnection(url, p);
		} catch (Throwable e) {
			throw new RdbException(RdbException.CONNECT_FAILED,
					"connection error " + url + ":" + p.getProperty("user"), e);
		}
	}

	public static void close(Connection con) {
		DbUtil.closeConnection(con);
	}

	public static void close(Statement stmt) {
		DbUtil.closeStAndRs(stmt, null);
	}

	public static void close(ResultSet rs) {
		DbUtil.closeStAndRs(null, rs);
	}

	/**
	 * The statement and result set are closed before their connection.
	 */
	public static void close(Connection con, Statement stmt, ResultSet rs) {
		DbUtil.closeStAndRs(stmt, rs);
		DbUtil.closeConnection(con);
	}

}
