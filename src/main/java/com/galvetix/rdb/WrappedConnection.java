package com.galvetix.rdb;

import java.sql.Connection;
import java.sql.ResultSet;

/**
 * The joint between a connection wrapper (rdb.ConnectionWrapper, jdbc.ConnectionWrapper), the
 * statement and result-set wrappers it hands out, and the ConnectionManager that pools it.
 */
public interface WrappedConnection extends Connection {
	/**
	 * Called by StatementWrapper.close() so that close() of the connection does not close it again.
	 */
	public void callbackCloseStatement(StatementWrapper sw);

	public void callbackCloseResultSet(ResultSetWrapper rsw);

	/**
	 * Wraps and registers a result set, so that close() of the connection closes it.
	 */
	public ResultSetWrapper createResultSetWrapper(ResultSet res);

	public Connection getSourceConnection();

	public void removeConnection();

	public void closeConnection();

	public String getDebugString();
}
