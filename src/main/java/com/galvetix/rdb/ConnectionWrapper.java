/*
 * Wraps a JDBC driver connection obtained through a ConnectionManager, so callers receive
 * statement and result set wrappers registered on this object instead of raw driver objects. Most
 * delegating methods try the driver call once. On SQLException they run close(), ask the manager
 * for a connection again through getConnection(), and repeat the call on the field con. close()
 * only closes the registered wrappers and hands this object back to the manager. The driver
 * connection itself is closed by closeConnection(), which finalization also calls. The field con
 * and the two tracking lists are the state every method shares, and each list is guarded by its
 * own monitor.
 */
package com.galvetix.rdb;

import com.galvetix.util.Util;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Every statement-producing method registers its wrapper through addStatementWrapper before
 * returning it, so each statement handed out stays reachable from close().
 */
public class ConnectionWrapper implements WrappedConnection {
	/**
	 * Not final: getConnection reads it back after the manager call, removeConnection and
	 * closeConnection set it to null, and the retry paths reassign it.
	 */
	protected Connection con;
	protected final ConnectionManager cmn;
	/**
	 * Holds registered StatementWrapper objects, including prepared and callable ones. close()
	 * casts each element to StatementWrapper, so only those may be added. Guarded by synchronizing
	 * on the list itself.
	 */
	protected final ArrayList vecSt = new ArrayList();
	/**
	 * Holds registered ResultSetWrapper objects, filled through createResultSetWrapper or
	 * addResultSetWrapper and drained by close(). Guarded by its own monitor.
	 */
	protected final ArrayList vecRes = new ArrayList();
	/**
	 * Holds the last value passed to setAutoCommit and starts at false. commit and rollback
	 * consult this flag instead of the driver.
	 */
	protected boolean bAutoCommit = false;
	/**
	 * Stack captured at construction, kept only when the manager reports debug enabled, so
	 * getDebugString can show where this wrapper was created. Null otherwise.
	 */
	protected final StackTraceElement[] ste;
	/**
	 * Wall-clock milliseconds at construction, printed as a Date by getDebugString.
	 */
	protected final long timeOpened;

	public ConnectionWrapper(ConnectionManager cmn, Connection con) {
		this.cmn = cmn;
		this.con = con;
		if(this.cmn.isDebugEnabled()){
			// A new Throwable captures the current call stack without being thrown; its first
			// frame is this constructor.
			ste = new Throwable().getStackTrace();
		}else{
			ste = null;
		}
		
		timeOpened = System.currentTimeMillis();
	}

	/**
	 * Builds text of the form "Connection:" followed by con's string form and the opening date,
	 * then one line per captured stack frame. With debug off at construction, only the first line
	 * appears.
	 */
	public String getDebugString(){
		StringBuffer buf = new StringBuffer();
		
		buf.append("Connection:");
		// Appends the current con, so after removeConnection or a successful closeConnection this
		// prints null.
		buf.append(con);
		buf.append(new Date(timeOpened).toString());
		buf.append("\n");
		
		// ste is null when debug was off at construction, so the frame lines are skipped.
		if(ste != null){
			for(int i = 0; i < ste.length; i++){
				buf.append(ste[i]);
				buf.append("\n");
			}	
		}
		return buf.toString();
	}
	
	
	public Connection getSourceConnection() {
		return con;
	}

	/**
	 * Releases this wrapper to the manager instead of closing the driver connection. Result sets
	 * are closed before statements. Any Throwable from a single close is swallowed so the
	 * remaining ones still get closed, and both lists end empty.
	 */
	public void close() throws SQLException {
		synchronized (vecRes) {
			for (int i = 0; i < vecRes.size(); i++) {
				try { ((ResultSetWrapper) vecRes.get(i)).closeResultSet(); }
				catch (Throwable t) { }
			}
			vecRes.clear();
		}
	
		synchronized (vecSt) {
			for (int i = 0; i < vecSt.size(); i++) {
				try { ((StatementWrapper) vecSt.get(i)).closeStatement(); }
				catch (Throwable t) { }
			}
			vecSt.clear();
		}
		// Runs only after both lists are cleared, so the manager receives the wrapper with nothing
		// registered.
		cmn.callbackReleaseConnection(this);
	}

	/**
	 * Detaches the driver connection without closing it. Afterwards closeConnection and finalize
	 * have nothing to close, and delegating methods need con to be set again before use.
	 */
	public synchronized void removeConnection(){
		con = null;
	}
	
	/**
	 * con is cleared only when close returns normally. A Throwable from close is swallowed and
	 * leaves con set.
	 */
	public synchronized void closeConnection(){
		try{
			if(con != null) {
				con.close();
				con = null;
			}
		}catch(Throwable t){ }
	}

	// Object

	public void finalize() throws Throwable{
		// Closes a still-attached driver connection when the wrapper is collected; after
		// removeConnection this does nothing.
		closeConnection();
	}

	// Connection Manager

	protected Connection getConnection() throws SQLException {
		// Returns the field con as it stands after cmn.getConnection(this) returns, not a value
		// from that call. Any Exception becomes an SQLException whose message is the cause's stack
		// text and whose own stack trace is emptied, so the cause's frames appear once, in the
		// message.
		try{
			cmn.getConnection(this);
			return con;
		}catch(Exception e){
			SQLException t = new SQLException(Util.getStackString(e));
			t.setStackTrace(new StackTraceElement[0]);
			throw t;
		}
	}

	/**
	 * Drops the wrapper from tracking so close() will not close it again. ArrayList.remove matches
	 * by equals, removes only the first match and does nothing if the wrapper is absent.
	 */
	public void callbackCloseResultSet(ResultSetWrapper wrap) {
		synchronized (vecRes){
			vecRes.remove(wrap);
		}
	}

	public void callbackCloseStatement(StatementWrapper wrap) {
		synchronized (vecSt){
			vecSt.remove(wrap);
		}
	}

	/**
	 * Called by each statement-producing method after wrapping, which ties the statement's
	 * lifetime to close().
	 */
	public void addStatementWrapper(StatementWrapper wrap) {
		synchronized (vecSt) {
			vecSt.add(wrap);
		}
	}

	public void addResultSetWrapper(ResultSetWrapper wrap) {
		synchronized (vecRes) {
			vecRes.add(wrap);
		}
	}

	/**
	 * Wraps a driver result set and registers it in one step so close() can reach it.
	 */
	public ResultSetWrapper createResultSetWrapper(ResultSet res) {
		ResultSetWrapper rWrap = new ResultSetWrapper(this, res);
		addResultSetWrapper(rWrap);
		return rWrap;
	}

	/**
	 * Always throws. The message is the SQL text, a colon, then what Util.getStackString returns
	 * for the cause; for sql "SELECT 1" it starts with "SELECT 1:". The stack trace is emptied as
	 * in getConnection.
	 */
	static public void throwSQLException(Throwable e, String sql)
	throws SQLException {
		SQLException t = new SQLException(sql + ":" + Util.getStackString(e));
		t.setStackTrace(new StackTraceElement[0]);
		throw t;
	}

	// Connection

	/**
	 * createStatement
	 *
	 * @return Statement
	 * @exception SQLException
	 */
	public Statement createStatement() throws SQLException {
		// If the first driver call fails, close() closes every statement and result set this
		// wrapper handed out earlier, not only this call's, before reconnecting. Unlike the
		// prepare methods, failures during the retry propagate as they are, without the SQL text.
		Statement st = null;
		try {
			st = con.createStatement();
		}
		catch (SQLException ex) {
			close();
			con = getConnection();
			st = con.createStatement();
		}
		// Reached with a driver statement from either the first or the retried attempt.
		StatementWrapper stWrap = new StatementWrapper(this, st);
		addStatementWrapper(stWrap);
		return stWrap;
	}

	/**
	 * prepareStatement
	 *
	 * @param string String
	 * @return PreparedStatement
	 * @exception SQLException
	 */
	public PreparedStatement prepareStatement(String string) throws SQLException {
		PreparedStatement st = null;
		// Logs the SQL text before the first attempt, only while the manager's debug flag is on.
		if (cmn.isDebugEnabled()) Dump.out.debug(string);
		try {
			st = con.prepareStatement(string);
		}
		catch (SQLException e) {
			try {
				close();
				// Reconnects this wrapper in its own auto-commit mode, bAutoCommit.
				con = getConnection();
				st = con.prepareStatement(string);
			}catch (Exception e2) {
				// Wraps any failure of the retry, including one from getConnection, with the SQL
				// text in front of the message. Because this throws, the wrapping below never runs
				// with st still null.
				throwSQLException(e2, string);
			}
		}
		PreparedStatementWrapper stWrap = new PreparedStatementWrapper(this, st);
		this.addStatementWrapper(stWrap);
		return stWrap;
	}

	/**
	 * prepareCall
	 *
	 * @param string String
	 * @return CallableStatement
	 * @exception SQLException
	 */
	public CallableStatement prepareCall(String string) throws SQLException {
		CallableStatement st = null;
		if (cmn.isDebugEnabled()) Dump.out.debug(string);
		try {
			st = con.prepareCall(string);
		}
		catch (SQLException e) {
			try {
				close();
				con = getConnection();
				st = con.prepareCall(string);
			}
			catch (Exception e2) {
				throwSQLException(e2, string);
			}
		}
		// Callable statements go into the same list as plain ones, so close() treats them alike.
		CallableStatementWrapper stWrap = new CallableStatementWrapper(this, st);
		this.addStatementWrapper(stWrap);
		return stWrap;
	}

	/**
	 * nativeSQL
	 *
	 * @param string String
	 * @return String
	 * @exception SQLException
	 */
	public String nativeSQL(String string) throws SQLException {
		if (cmn.isDebugEnabled()) Dump.out.debug(string);
		try {
			return con.nativeSQL(string);
		}
		catch (SQLException e) {
			try {
				close();
				con = getConnection();
				return con.nativeSQL(string);
			}catch (Exception e2) {
				throwSQLException(e2, string);
			}
			// throwSQLException always throws, so this return only satisfies the compiler.
			return null;
		}
	}

	/**
	 * setAutoCommit
	 *
	 * @param b boolean
	 * @exception SQLException
	 */
	public void setAutoCommit(boolean b) throws SQLException {
		// Stored before the driver call, so the flag holds the new value even when both attempts
		// fail.
		bAutoCommit = b;
		try {
			con.setAutoCommit(b);
		}
		catch (SQLException e) {
			close();
			con = getConnection();
			// The retried call applies the mode to whatever connection getConnection left in con.
			con.setAutoCommit(b);
		}
	}

	/**
	 * getAutoCommit
	 *
	 * @return boolean
	 * @exception SQLException
	 */
	public boolean getAutoCommit() throws SQLException {
		// Asks the driver instead of returning bAutoCommit.
		try {
			return con.getAutoCommit();
		}
		catch (SQLException e) {
			close();
			con = getConnection();
			return con.getAutoCommit();
		}
	}

	/**
	 * commit
	 *
	 * @exception SQLException
	 */
	public void commit() throws SQLException {
		// Skipped whenever bAutoCommit is true. There is no reconnect here, so a driver failure
		// reaches the caller unchanged. With the flag's initial false, the call goes through to
		// the driver.
		if (!bAutoCommit) con.commit();
	}

	/**
	 * rollback
	 *
	 * @exception SQLException
	 */
	public void rollback() throws SQLException {
		// Same guard as commit: with bAutoCommit true nothing is rolled back, and there is no
		// retry.
		if (!bAutoCommit) con.rollback();
	}

	/**
	 * isClosed
	 *
	 * @return boolean
	 * @exception SQLException
	 */
	public boolean isClosed() throws SQLException {
		// If even isClosed throws, the wrapper reconnects and reports on the connection then held
		// in con.
		try {
			return con.isClosed();
		}
		catch (SQLException e) {
			close();
			con = getConnection();
			return con.isClosed();
		}
	}

	/**
	 * getMetaData
	 *
	 * @return DatabaseMetaData
	 * @exception SQLException
	 */
	public DatabaseMetaData getMetaData() throws SQLException {
		// The metadata object comes straight from the driver and is neither wrapped nor
		// registered.
		try {
			return con.getMetaData();
		}
		catch (SQLException e) {
			close();
			con = getConnection();
			return con.getMetaData();
		}
	}

	/**
	 * setReadOnly
	 *
	 * @param b boolean
	 * @exception SQLException
	 */
	public void setReadOnly(boolean b) throws SQLException {
		try {
			con.setReadOnly(b);
		}
		catch (SQLException e) {
			close();
			con = getConnection();
			con.setReadOnly(b);
		}
	}

	/**
	 * isReadOnly
	 *
	 * @return boolean
	 * @exception SQLException
	 */
	public boolean isReadOnly() throws SQLException {
		try {
			return con.isReadOnly();
		}
		catch (SQLException e) {
			close();
			con = getConnection();
			return con.isReadOnly();
		}
	}

	/**
	 * setCatalog
	 *
	 * @param string String
	 * @exception SQLException
	 */
	public void setCatalog(String string) throws SQLException {
		try {
			con.setCatalog(string);
		}
		catch (SQLException e) {
			close();
			con = getConnection();
			con.setCatalog(string);
		}
	}

	/**
	 * getCatalog
	 *
	 * @return String
	 * @exception SQLException
	 */
	public String getCatalog() throws SQLException {
		try {
			return con.getCatalog();
		}
		catch (SQLException e) {
			close();
			con = getConnection();
			return con.getCatalog();
		}
	}

	/**
	 * setTransactionIsolation
	 *
	 * @param level int
	 * @exception SQLException
	 */
	public void setTransactionIsolation(int level) throws SQLException {
		try {
			con.setTransactionIsolation(level);
		}
		catch (SQLException e) {
			close();
			con = getConnection();
			con.setTransactionIsolation(level);
		}
	}

	/**
	 * getTransactionIsolation
	 *
	 * @return int
	 * @exception SQLException
	 */
	public int getTransactionIsolation() throws SQLException {
		try {
			return con.getTransactionIsolation();
		}
		catch (SQLException e) {
			close();
			con = getConnection();
			return con.getTransactionIsolation();
		}
	}

	/**
	 * getWarnings
	 *
	 * @return SQLWarning
	 * @exception SQLException
	 */
	public SQLWarning getWarnings() throws SQLException {
		try {
			return con.getWarnings();
		}
		catch (SQLException e) {
			close();
			con = getConnection();
			return con.getWarnings();
		}
	}

	/**
	 * clearWarnings
	 *
	 * @exception SQLException
	 */
	public void clearWarnings() throws SQLException {
		try {
			con.clearWarnings();
		}
		catch (SQLException e) {
			close();
			con = getConnection();
			return;
		}
	}

	/**
	 * createStatement
	 *
	 * @param resultSetType int
	 * @param resultSetConcurrency int
	 * @return Statement
	 * @exception SQLException
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		// Follows the no-argument createStatement, passing type and concurrency unchanged on both
		// attempts.
		Statement st = null;
		try {
			st = con.createStatement(resultSetType, resultSetConcurrency);
		}
		catch (SQLException e) {
			close();
			con = getConnection();
			st = con.createStatement(resultSetType, resultSetConcurrency);
		}
		StatementWrapper stWrap = new StatementWrapper(this, st);
		this.addStatementWrapper(stWrap);
		return stWrap;
	}

	/**
	 * prepareStatement
	 *
	 * @param string String
	 * @param resultSetType int
	 * @param resultSetConcurrency int
	 * @return PreparedStatement
	 * @exception SQLException
	 */
	public PreparedStatement prepareStatement(String string, int resultSetType, int resultSetConcurrency) throws SQLException {
		// This overload logs nothing in debug mode, unlike the single-argument prepareStatement.
		// Retry failures are still wrapped with the SQL text.
		PreparedStatement st = null;
		try {
			st = con.prepareStatement(string, resultSetType, resultSetConcurrency);
		}
		catch (SQLException e) {
			try {
				close();
				con = getConnection();
				st = con.prepareStatement(string, resultSetType, resultSetConcurrency);
			}
			catch (Exception e2) {
				throwSQLException(e2, string);
			}
		}
		PreparedStatementWrapper stWrap = new PreparedStatementWrapper(this, st);
		this.addStatementWrapper(stWrap);
		return stWrap;
	}

	/**
	 * prepareCall
	 *
	 * @param string String
	 * @param resultSetType int
	 * @param resultSetConcurrency int
	 * @return CallableStatement
	 * @exception SQLException
	 */
	public CallableStatement prepareCall(String string, int resultSetType, int resultSetConcurrency) throws SQLException {
		CallableStatement st = null;
		try {
			st = con.prepareCall(string, resultSetType, resultSetConcurrency);
		}
		catch (SQLException e) {
			try {
				close();
				con = getConnection();
				st = con.prepareCall(string, resultSetType, resultSetConcurrency);
			}
			catch (Exception e2) {
				throwSQLException(e2, string);
			}
		}
		CallableStatementWrapper stWrap = new CallableStatementWrapper(this, st);
		this.addStatementWrapper(stWrap);
		return stWrap;
	}

	/**
	 * getTypeMap
	 *
	 * @return Map
	 * @exception SQLException
	 */
	public Map getTypeMap() throws SQLException {
		try {
			return con.getTypeMap();
		}
		catch (SQLException e) {
			close();
			con = getConnection();
			return con.getTypeMap();
		}
	}

	/**
	 * setTypeMap
	 *
	 * @param map Map
	 * @exception SQLException
	 */
	public void setTypeMap(Map map) throws SQLException {
		try {
			con.setTypeMap(map);
		}
		catch (SQLException e) {
			close();
			con = getConnection();
			con.setTypeMap(map);
		}
	}

	/**
	 * setHoldability
	 *
	 * @param holdability int
	 * @exception SQLException
	 */
	public void setHoldability(int holdability) throws SQLException {
		try {
			con.setHoldability(holdability);
		}
		catch (SQLException e) {
			close();
			con = getConnection();
			con.setHoldability(holdability);
		}
	}

	/**
	 * getHoldability
	 *
	 * @return int
	 * @exception SQLException
	 */
	public int getHoldability() throws SQLException {
		try {
			return con.getHoldability();
		}
		catch (SQLException e) {
			close();
			con = getConnection();
			return con.getHoldability();
		}
	}

	/**
	 * setSavepoint
	 *
	 * @return Savepoint
	 * @exception SQLException
	 */
	public Savepoint setSavepoint() throws SQLException {
		// A savepoint returned after a reconnect belongs to the connection obtained during the
		// retry.
		try {
			return con.setSavepoint();
		}
		catch (SQLException e) {
			close();
			con = getConnection();
			return con.setSavepoint();
		}
	}

	/**
	 * setSavepoint
	 *
	 * @param string String
	 * @return Savepoint
	 * @exception SQLException
	 */
	public Savepoint setSavepoint(String string) throws SQLException {
		try {
			return con.setSavepoint(string);
		}
		catch (SQLException e) {
			close();
			con = getConnection();
			return con.setSavepoint(string);
		}
	}

	/**
	 * rollback
	 *
	 * @param savepoint Savepoint
	 * @exception SQLException
	 */
	public void rollback(Savepoint savepoint) throws SQLException {
		// No reconnect-and-retry here, unlike most methods; a driver SQLException reaches the
		// caller unchanged.
		con.rollback(savepoint);
	}

	/**
	 * releaseSavepoint
	 *
	 * @param savepoint Savepoint
	 * @exception SQLException
	 */
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		// Delegates directly, like rollback(Savepoint), with no retry.
		con.releaseSavepoint(savepoint);
	}

	/**
	 * createStatement
	 *
	 * @param resultSetType int
	 * @param resultSetConcurrency int
	 * @param resultSetHoldability int
	 * @return Statement
	 * @exception SQLException
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		// Same flow as the two-argument createStatement, with holdability also passed through on
		// both attempts.
		Statement st = null;
		try {
			st = con.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
		}
		catch (SQLException e) {
			close();
			con = getConnection();
			st = con.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
		}
		StatementWrapper stWrap = new StatementWrapper(this, st);
		this.addStatementWrapper(stWrap);
		return stWrap;
	}

	/**
	 * prepareStatement
	 *
	 * @param string String
	 * @param resultSetType int
	 * @param resultSetConcurrency int
	 * @param resultSetHoldability int
	 * @return PreparedStatement
	 * @exception SQLException
	 */
	public PreparedStatement prepareStatement(String string, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		PreparedStatement st = null;
		try {
			st = con.prepareStatement(string, resultSetType, resultSetConcurrency, resultSetHoldability);
		}
		catch (SQLException e) {
			try {
				close();
				con = getConnection();
				st = con.prepareStatement(string, resultSetType, resultSetConcurrency, resultSetHoldability);
			}
			catch (Exception e2) {
				throwSQLException(e2, string);
			}
		}
		PreparedStatementWrapper stWrap = new PreparedStatementWrapper(this, st);
		this.addStatementWrapper(stWrap);
		return stWrap;
	}

	/**
	 * prepareCall
	 *
	 * @param string String
	 * @param resultSetType int
	 * @param resultSetConcurrency int
	 * @param resultSetHoldability int
	 * @return CallableStatement
	 * @exception SQLException
	 */
	public CallableStatement prepareCall(String string, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		// Registered like the other callable overloads; retry failures carry the SQL text in the
		// message.
		CallableStatement st = null;
		try {
			st = con.prepareCall(string, resultSetType, resultSetConcurrency, resultSetHoldability);
		}
		catch (SQLException e) {
			try {
				close();
				con = getConnection();
				st = con.prepareCall(string, resultSetType, resultSetConcurrency, resultSetHoldability);
			}
			catch (Exception e2) {
				throwSQLException(e2, string);
			}
		}
		CallableStatementWrapper stWrap = new CallableStatementWrapper(this, st);
		this.addStatementWrapper(stWrap);
		return stWrap;
	}

	/**
	 * prepareStatement
	 *
	 * @param string String
	 * @param autoGeneratedKeys int
	 * @return PreparedStatement
	 * @exception SQLException
	 */
	public PreparedStatement prepareStatement(String string, int autoGeneratedKeys) throws SQLException {
		PreparedStatement st = null;
		try {
			st = con.prepareStatement(string, autoGeneratedKeys);
		}
		catch (SQLException e) {
			try {
				close();
				con = getConnection();
				st = con.prepareStatement(string, autoGeneratedKeys);
			}
			catch (Exception e2) {
				throwSQLException(e2, string);
			}
		}
		PreparedStatementWrapper stWrap = new PreparedStatementWrapper(this, st);
		this.addStatementWrapper(stWrap);
		return stWrap;
	}

	/**
	 * prepareStatement
	 *
	 * @param string String
	 * @param columnIndexes int[]
	 * @return PreparedStatement
	 * @exception SQLException
	 */
	public PreparedStatement prepareStatement(String string, int[] columnIndexes) throws SQLException {
		// The columnIndexes array is handed to the driver as given on each attempt.
		PreparedStatement st = null;
		try {
			st = con.prepareStatement(string, columnIndexes);
		}
		catch (SQLException e) {
			try {
				close();
				con = getConnection();
				st = con.prepareStatement(string, columnIndexes);
			}
			catch (Exception e2) {
				throwSQLException(e2, string);
			}
		}
		PreparedStatementWrapper stWrap = new PreparedStatementWrapper(this, st);
		this.addStatementWrapper(stWrap);
		return stWrap;
	}

	/**
	 * prepareStatement
	 *
	 * @param string String
	 * @param columnNames String[]
	 * @return PreparedStatement
	 * @exception SQLException
	 */
	public PreparedStatement prepareStatement(String string, String[] columnNames) throws SQLException {
		// Same reconnect-and-wrap flow as the columnIndexes overload, keyed by column names
		// instead.
		PreparedStatement st = null;
		try {
			st = con.prepareStatement(string, columnNames);
		}
		catch (SQLException e) {
			try {
				close();
				con = getConnection();
				st = con.prepareStatement(string, columnNames);
			}
			catch (Exception e2) {
				throwSQLException(e2, string);
			}
		}
		PreparedStatementWrapper stWrap = new PreparedStatementWrapper(this, st);
		this.addStatementWrapper(stWrap);
		return stWrap;
	}

	/**
	 * createArrayOf
	 *
	 * @param string String
	 * @param object Object[]
	 * @return Array
	 * @exception SQLException
	 */
	public Array createArrayOf(String string, Object[] object) throws SQLException {
		return null;
	}

	/**
	 * createBlob
	 *
	 * @return Blob
	 * @exception SQLException
	 */
	public Blob createBlob() throws SQLException {
		return null;
	}

	/**
	 * createClob
	 *
	 * @return Clob
	 * @exception SQLException
	 */
	public Clob createClob() throws SQLException {
		return null;
	}

	/**
	 * createNClob
	 *
	 * @return NClob
	 * @exception SQLException
	 */
	public NClob createNClob() throws SQLException {
		return null;
	}

	/**
	 * createSQLXML
	 *
	 * @return SQLXML
	 * @exception SQLException
	 */
	public SQLXML createSQLXML() throws SQLException {
		return null;
	}

	/**
	 * createStruct
	 *
	 * @param string String
	 * @param object Object[]
	 * @return Struct
	 * @exception SQLException
	 */
	public Struct createStruct(String string, Object[] object) throws SQLException {
		return null;
	}

	/**
	 * getClientInfo
	 *
	 * @return Properties
	 * @exception SQLException
	 */
	public Properties getClientInfo() throws SQLException {
		return null;
	}

	/**
	 * getClientInfo
	 *
	 * @param string String
	 * @return String
	 * @exception SQLException
	 */
	public String getClientInfo(String string) throws SQLException {
		return null;
	}

	/**
	 * isValid
	 *
	 * @param timeout int
	 * @return boolean
	 * @exception SQLException
	 */
	public boolean isValid(int timeout) throws SQLException {
		 return false;
	}

	/**
	 * setClientInfo
	 *
	 * @param properties Properties
	 * @exception SQLClientInfoException
	 */
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
	}

	/**
		* setClientInfo
		*
		* @param name String
		* @param value String
		* @exception SQLClientInfoException
		*/
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
	}

	/**
		* isWrapperFor
		*
		* @param iface Class
		* @return boolean
		* @exception SQLException
		*/
	public boolean isWrapperFor(Class iface) throws SQLException {
		return false;
	}

	/**
	 * unwrap
	 *
	 * @param iface Class
	 * @return Object
	 * @exception SQLException
	 */
	public Object unwrap(Class iface) throws SQLException {
		return null;
	}

	public void setSchema(String string) throws SQLException {
	}

	public String getSchema() throws SQLException {
		return null;
	}

	public void abort(Executor executor) throws SQLException {
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
	}

	public int getNetworkTimeout() throws SQLException {
		return 0;
	}
}
