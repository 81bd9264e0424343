package com.galvetix.rdb;

import java.sql.Connection;

/**
 * Connection source for this package. The no-argument getConnection uses the implementation's
 * default auto-commit mode, and the other takes it explicitly.
 */
public interface ConnectionManagerInterface {
	/**
	 * Returns a connection using the default auto-commit setting.
	 * 
	 * @return java.sql.Connection
	 * @exception com.galvetix.rdb.RdbException
	 */
	public Connection getConnection() throws RdbException;

	/**
	 * Returns a connection with the given auto-commit mode.
	 * 
	 * @param bAutoCommit boolean
	 * @return java.sql.Connection
	 * @exception com.galvetix.rdb.RdbException
	 */
	public Connection getConnection(boolean bAutoCommit) throws RdbException;

	/**
	 * Returns the connection count of pooled in ConnectionManager.
	 * 
	 * @return int
	 */
	public int getPooledConnectionCount();

	/**
	 * Returns the connection count of active in ConnectionManager.
	 * 
	 * @return int
	 */
	public int getActiveConnectionCount();

}
