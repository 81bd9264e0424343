/*
 * Wraps a JDBC connection obtained through a ConnectionManager and tracks every statement and
 * result set wrapper it hands out, so they can all be closed together. Most methods that use con
 * call it first. If that call throws SQLException, the wrapper runs close(), asks the manager for
 * a connection again, and repeats the call once. close() does not end the physical connection: it
 * closes the tracked result sets, then the statements, then hands this wrapper back through
 * callbackReleaseConnection. callbackCloseResultSet and callbackCloseStatement each remove one
 * wrapper from its list.
 */
package com.galvetix.jdbc;

import com.galvetix.rdb.CallableStatementWrapper;
import com.galvetix.rdb.PreparedStatementWrapper;
import com.galvetix.rdb.ResultSetWrapper;
import com.galvetix.rdb.StatementWrapper;
import com.galvetix.rdb.WrappedConnection;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public class ConnectionWrapper implements WrappedConnection
{
    /**
     * Physical connection. removeConnection and closeConnection set it to null, and the retry
     * paths refresh it from getConnection after a failed call.
     */
    protected Connection con;
    /**
     * Manager asked in getConnection and told at the end of close(); its debug flag decides
     * whether the creation stack is kept.
     */
    protected final ConnectionManager cmn;
    /**
     * Raw list of handed-out StatementWrapper objects. Every access locks this list itself, not
     * the wrapper.
     */
    protected final ArrayList vecSt = new ArrayList();
    /**
     * Raw list of handed-out ResultSetWrapper objects, guarded the same way by locking the list.
     */
    protected final ArrayList vecRes = new ArrayList();
    /**
     * Last mode passed to setAutoCommit, starting false. commit and rollback read this flag
     * instead of asking the driver.
     */
    protected boolean bAutoCommit = false;

    /**
     * Stack at construction, kept only when the manager has debug enabled, so getDebugString can
     * show where this wrapper was created.
     */
    protected final StackTraceElement[] ste;
    /**
     * Creation time in epoch milliseconds, printed by getDebugString.
     */
    protected final long timeOpened;

    public ConnectionWrapper(ConnectionManager cmn)
    {
        this.cmn = cmn;
        if (cmn.isDebugEnabled()) {
            ste = new Throwable().getStackTrace();
        } else {
            ste = null;
        }
        timeOpened = System.currentTimeMillis();
    }

    /**
     * Writes "Connection:", then con, then the open time with no separator between them, and then
     * one stack frame per line if ste was captured. With debug off, only that first line appears.
     */
    public String getDebugString() {
    	StringBuffer sb = new StringBuffer();
        sb.append("Connection:");
        sb.append(con);
        sb.append( (new java.util.Date(timeOpened)).toString() );
        sb.append("\n");
        if (ste != null) {
            for (int i=0; i<ste.length; i++) {
                sb.append(ste[i]);
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Hands out the raw connection, which bypasses the retry and tracking logic. It is null after
     * removeConnection or closeConnection.
     */
    public Connection getSourceConnection() { return con; }

    /**
     * Releases the logical connection. Result set wrappers are closed before statement wrappers.
     * Any Throwable from one close is ignored so the rest still run, and both lists are emptied
     * before the manager is told. The retry paths call this too, so a reconnect also closes every
     * wrapper already handed out from this connection.
     */
    public void close() throws SQLException {
        synchronized  (vecRes)
		{
	        for (int i = 0; i < vecRes.size(); i++) {
	            try {
	                ( (ResultSetWrapper) vecRes.get(i)).closeResultSet();
	            }
	            catch (Throwable ex1) {
	                ;
	            }
	        }
	        vecRes.clear();
        }

        synchronized (vecSt) {
            for (int i = 0; i < vecSt.size(); i++) {
                try {

                    ( (StatementWrapper) vecSt.get(i)).closeStatement();
                }
                catch (Throwable ex) {
                    ;
                }
            }
            vecSt.clear();
        }

        // Runs only after both lists have been emptied.
        cmn.callbackReleaseConnection(this);
    }

    /**
     * Drops the reference without closing it, unlike closeConnection.
     */
    public synchronized void removeConnection() {
        con = null;
    }

    /**
     * con is set to null only after close() returns normally. Any Throwable is swallowed, which
     * leaves con as it was.
     */
    public synchronized void closeConnection() {
        try {
            if (con != null) {
                con.close();
                con = null;
            }
        }
        catch (Throwable ex) {
            ;
        }
    }

    /**
     * Closes the physical connection when the garbage collector finalizes this wrapper.
     */
    public void finalize() throws Throwable {
        closeConnection();
    }



    /**
     * Returns the con field after passing this wrapper to cmn.getConnection. Nothing here assigns
     * con, so the result is whatever that call left in the field. Any exception becomes an
     * SQLException whose message is the original stack text and whose own stack is empty.
     */
    protected Connection getConnection() throws SQLException {
        try {
            cmn.getConnection(this);
            return con;
        }
        catch (Exception ex) {
            SQLException sex = new SQLException(com.galvetix.util.Util.getStackString(ex));
            sex.setStackTrace(new StackTraceElement[0]);
            throw sex;
        }
    }

    /**
     * Removal goes by equals(); a wrapper not in the list is ignored.
     */
    public void callbackCloseResultSet(ResultSetWrapper rsw) {
        synchronized (vecRes) {
            vecRes.remove(rsw);
        }
    }

    public void callbackCloseStatement(StatementWrapper sw) {
        synchronized (vecSt) {
            vecSt.remove(sw);
        }
    }

    public void addStatementWrapper(StatementWrapper sw) {
        synchronized (vecSt) {
            vecSt.add(sw);
        }
    }

    public void addResultSetWrapper(ResultSetWrapper rsw) {
        synchronized  (vecRes) {
            vecRes.add(rsw);
        }
    }

    /**
     * Registers the new wrapper so that close() will close it.
     */
    public ResultSetWrapper createResultSetWrapper(ResultSet res) {
        ResultSetWrapper rsw = new ResultSetWrapper(this, res);
        addResultSetWrapper(rsw);
        return rsw;
    }

    /**
     * Always throws. The message is the SQL text, a colon, and the stack text of th, so a failed
     * "SELECT 1" yields a message starting "SELECT 1:". The stack is emptied so that only the
     * message carries the trace.
     */
    public static void throwSQLException(Throwable th, String sql) throws SQLException
    {
        SQLException sex = new SQLException(sql + ":" + com.galvetix.util.Util.getStackString(th));
        sex.setStackTrace(new StackTraceElement[0]);
        throw sex;
    }



    // implement java.sql.Connection



    public Statement createStatement() throws SQLException
    {
        Statement st = null;
        try {
            // On SQLException the method reconnects and tries once more. A second failure
            // propagates unchanged here, without going through throwSQLException.
            st = con.createStatement();
        }
        catch (SQLException ex1) {
            close();
            con = getConnection();
            st = con.createStatement();
        }

        // Wrapping and registration happen only once a statement has been obtained, so close()
        // will reach it.
        StatementWrapper sw = new StatementWrapper(this, st);
        addStatementWrapper(sw);
        return sw;
    }


    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        PreparedStatement ps = null;
        try {
            ps = con.prepareStatement(sql);
        }
        catch (SQLException ex1) {
            // Unlike createStatement, any failure in the retry, including one from getConnection,
            // is rethrown through throwSQLException with the SQL as message prefix.
            try {
                close();
                con = getConnection();
                ps = con.prepareStatement(sql);
            }
            catch (Exception ex2) {
                throwSQLException(ex2, sql);
            }
        }

        PreparedStatementWrapper psw = new PreparedStatementWrapper(this, ps);
        addStatementWrapper(psw);
        return psw;
    }


    public CallableStatement prepareCall(String sql) throws SQLException
    {
        CallableStatement cs = null;
        try {
            // Same one-retry scheme as prepareStatement(String), with the same SQL-prefixed error
            // on a second failure.
            cs = con.prepareCall(sql);
        }
        catch (SQLException ex1) {
            try {
                close();
                con = getConnection();
                cs = con.prepareCall(sql);
            }
            catch (Exception ex2) {
                throwSQLException(ex2, sql);
            }
        }

        CallableStatementWrapper csw = new CallableStatementWrapper(this, cs);
        addStatementWrapper(csw);
        return csw;
    }


    public String nativeSQL(String sql) throws SQLException {
        try {
            return con.nativeSQL(sql);
        }
        catch (SQLException ex1) {
            try {
                close();
                con = getConnection();
                return con.nativeSQL(sql);
            }
            catch (Exception ex2) {
                throwSQLException(ex2, sql);
                // Never reached, because throwSQLException always throws; the compiler still needs
                // a return.
                return null;
            }
        }
    }


    public void setAutoCommit(boolean autoCommit) throws SQLException {
        // Stored before the driver call, so the flag holds the requested mode even if both
        // attempts throw.
        bAutoCommit = autoCommit;
        try {
            con.setAutoCommit(autoCommit);
        }
        catch (SQLException ex1) {
            close();
            con = getConnection();
            // The retry applies the mode again on the connection just fetched.
            con.setAutoCommit(autoCommit);
        }

    }


    public boolean getAutoCommit() throws SQLException
    {
        try {
            return con.getAutoCommit();
        }
        catch (SQLException ex1) {
            close();
            con = getConnection();
            return con.getAutoCommit();
        }

    }



    public void commit() throws SQLException
    {
        // With autocommit requested, commit is skipped entirely. Otherwise it goes straight to con
        // with no retry.
        if (!bAutoCommit) {
            con.commit();
        }
    }

    public void rollback() throws SQLException
    {
        // Skipped under autocommit like commit, and likewise not retried.
        if (!bAutoCommit) {
            con.rollback();
        }
    }

    public boolean isClosed() throws SQLException
    {
        try {
            // If isClosed itself throws, the method reconnects, and the answer then comes from the
            // new connection.
            return con.isClosed();
        }
        catch (SQLException ex1) {
            close();
            con = getConnection();
            return con.isClosed();
        }
    }



    public DatabaseMetaData getMetaData() throws SQLException
    {
        try {
            return con.getMetaData();
        }
        catch (SQLException ex1) {
            close();
            con = getConnection();
            return con.getMetaData();
        }
    }


    public void setReadOnly(boolean b) throws SQLException
    {
        try {
            con.setReadOnly(b);
        }
        catch (SQLException ex1) {
            close();
            con = getConnection();
            con.setReadOnly(b);
        }
    }


    public boolean isReadOnly() throws SQLException
    {
        try {
            return con.isReadOnly();
        }
        catch (SQLException ex1) {
            close();
            con = getConnection();
            return con.isReadOnly();
        }
    }



    public void setCatalog(String catalog) throws SQLException
    {
        try {
            con.setCatalog(catalog);
        }
        catch (SQLException ex1) {
            close();
            con = getConnection();
            con.setCatalog(catalog);
        }
    }


    public String getCatalog() throws SQLException
    {
        try {
            return con.getCatalog();
        }
        catch (SQLException ex1) {
            close();
            con = getConnection();
            return con.getCatalog();
        }
    }



    public void setTransactionIsolation(int level) throws SQLException
    {
        try {
            con.setTransactionIsolation(level);
        }
        catch (SQLException ex1) {
            close();
            con = getConnection();
            con.setTransactionIsolation(level);
        }
    }


    public int getTransactionIsolation() throws SQLException
    {
        try {
            return con.getTransactionIsolation();
        }
        catch (SQLException ex1) {
            close();
            con = getConnection();
            return con.getTransactionIsolation();
        }
    }



    public SQLWarning getWarnings() throws SQLException
    {
        try {
            return con.getWarnings();
        }
        catch (SQLException ex1) {
            close();
            con = getConnection();
            return con.getWarnings();
        }
    }



    public void clearWarnings() throws SQLException
    {
        try {
            con.clearWarnings();
        }
        catch (SQLException ex1) {
            close();
            // After a failure the method only reconnects; clearWarnings is not called on the new
            // connection.
            con = getConnection();
        }
    }



    public Statement createStatement(int rsType, int rsConcurrency) throws SQLException
    {
        Statement st = null;
        try {
            // Result set type and concurrency are passed unchanged to both attempts. A second
            // failure propagates as thrown.
            st = con.createStatement(rsType, rsConcurrency);
        }
        catch (SQLException ex1) {
            close();
            con = getConnection();
            st = con.createStatement(rsType, rsConcurrency);
        }

        StatementWrapper sw = new StatementWrapper(this, st);
        addStatementWrapper(sw);
        return sw;
    }


    public PreparedStatement prepareStatement(String sql, int rsType, int rsConcurrency)
    throws SQLException
    {
        PreparedStatement ps = null;
        try {
            // Both attempts get the same arguments, and a second failure is rethrown with the SQL
            // as prefix.
            ps = con.prepareStatement(sql, rsType, rsConcurrency);
        }
        catch (SQLException ex1) {
            try {
                close();
                con = getConnection();
                ps = con.prepareStatement(sql, rsType, rsConcurrency);
            }
            catch (Exception ex2) {
                throwSQLException(ex2, sql);
            }
        }

        PreparedStatementWrapper psw = new PreparedStatementWrapper(this, ps);
        addStatementWrapper(psw);
        return psw;
    }


    public CallableStatement prepareCall(String sql, int rsType, int rsConcurrency)
    throws SQLException
    {
        CallableStatement cs = null;
        try {
            cs = con.prepareCall(sql, rsType, rsConcurrency);
        }
        catch (SQLException ex1) {
            try {
                close();
                con = getConnection();
                cs = con.prepareCall(sql, rsType, rsConcurrency);
            }
            catch (Exception ex2) {
                throwSQLException(ex2, sql);
            }
        }

        CallableStatementWrapper csw = new CallableStatementWrapper(this, cs);
        addStatementWrapper(csw);
        return csw;
    }


    public Map getTypeMap() throws SQLException
    {
        try {
            return con.getTypeMap();
        }
        catch (SQLException ex1) {
            close();
            con = getConnection();
            return con.getTypeMap();
        }
    }


    public void setTypeMap(Map map) throws SQLException
    {
        try {
            con.setTypeMap(map);
        }
        catch (SQLException ex1) {
            close();
            con = getConnection();
            con.setTypeMap(map);
        }
    }


    public void setHoldability(int holdability) throws SQLException
    {
        try{
            con.setHoldability(holdability);
        }catch(SQLException e){
            close();
            con = getConnection();
            con.setHoldability(holdability);
        }
    }


    public int getHoldability() throws SQLException
    {
            try{
                return con.getHoldability();
            }catch(SQLException e){
                close();
                con = getConnection();
                return con.getHoldability();
            }
    }


    public Savepoint setSavepoint() throws SQLException
    {
        try{
            return con.setSavepoint();
        } catch(SQLException e1){
            // A retried savepoint is set on the newly fetched connection, after close() has closed
            // all tracked wrappers.
            close();
            con = getConnection();
            return con.setSavepoint();
        }
    }


    public Savepoint setSavepoint(String name) throws SQLException
    {
        try{
            return con.setSavepoint(name);
        } catch(SQLException e1){
            close();
            con = getConnection();
            return con.setSavepoint(name);
        }
    }


    public void rollback(Savepoint savepoint) throws SQLException
    {
        // Goes straight to con, with no retry and no autocommit check.
        con.rollback(savepoint);
    }


    public void releaseSavepoint(Savepoint savepoint) throws SQLException
    {
        // Like rollback(Savepoint), this is passed through without retry.
        con.releaseSavepoint(savepoint);
    }


    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
        throws SQLException
    {
        Statement st = null;
        try{
            // Holdability is passed as well. A failed retry propagates unchanged, as in the other
            // createStatement overloads.
            st=con.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
        } catch(SQLException e1){
            close();
            con = getConnection();
            st=con.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
        }
        StatementWrapper sw = new StatementWrapper(this, st);
        addStatementWrapper(sw);
        return sw;
    }


    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
        throws SQLException
    {
        PreparedStatement ps = null;
        try{
            // Passes all four arguments to both attempts; a second failure is rethrown with the
            // SQL as prefix.
            ps=con.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        } catch(SQLException e){
            try {
                close();
                con = getConnection();
                ps=con.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
            }
            catch (Exception ex2) {
                throwSQLException(ex2, sql);
            }
        }
        PreparedStatementWrapper psw = new PreparedStatementWrapper(this, ps);
        addStatementWrapper(psw);
        return psw;
    }


    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
        throws SQLException
    {
        CallableStatement cs = null;
        try{
           cs=con.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        } catch(SQLException e1){
            try {
                close();
                con = getConnection();
                cs=con.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
            }
            catch (Exception ex2) {
                throwSQLException(ex2, sql);
            }
        }
        CallableStatementWrapper csw = new CallableStatementWrapper(this, cs);
        addStatementWrapper(csw);
        return csw;
    }


    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
        throws SQLException
    {
        PreparedStatement ps = null;
        try{
           ps=con.prepareStatement(sql, autoGeneratedKeys);
        } catch(SQLException e){
            try {
                close();
                con = getConnection();
                ps=con.prepareStatement(sql, autoGeneratedKeys);
            }
            catch (Exception ex2) {
                throwSQLException(ex2, sql);
            }
        }
        PreparedStatementWrapper psw = new PreparedStatementWrapper(this, ps);
        addStatementWrapper(psw);
        return psw;
    }


    public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
        throws SQLException
    {
        PreparedStatement ps = null;
        try{
           // The column index array is handed to the driver as given, on both attempts.
           ps=con.prepareStatement(sql, columnIndexes);
        } catch(SQLException e){
            try {
                close();
                con = getConnection();
                ps=con.prepareStatement(sql, columnIndexes);
            }
            catch (Exception ex2) {
                throwSQLException(ex2, sql);
            }
        }
        PreparedStatementWrapper psw = new PreparedStatementWrapper(this, ps);
        addStatementWrapper(psw);
        return psw;
    }


    public PreparedStatement prepareStatement(String sql, String[] columnNames)
        throws SQLException
    {
        PreparedStatement ps = null;
        try{
           // The column name array is handed to the driver as given, on both attempts.
           ps=con.prepareStatement(sql, columnNames);
        } catch(SQLException e){
            try {
                close();
                con = getConnection();
                ps=con.prepareStatement(sql, columnNames);
            }
            catch (Exception ex2) {
                throwSQLException(ex2, sql);
            }
        }
        PreparedStatementWrapper psw = new PreparedStatementWrapper(this, ps);
        addStatementWrapper(psw);
        return psw;
    }

	public java.sql.Array createArrayOf(String typeName, Object[] elements) throws SQLException
	{
		return null;
	}

	public java.sql.Blob createBlob() throws SQLException
	{
		return null;
	}

	public java.sql.Clob createClob() throws SQLException
	{
		return null;
	}

	public java.sql.NClob createNClob() throws SQLException
	{
		return null;
	}

	public java.sql.SQLXML createSQLXML() throws SQLException
	{
		return null;
	}

	public java.sql.Struct createStruct(String typeName, Object[] attributes) throws SQLException
	{
		return null;
	}

	public Properties getClientInfo() throws SQLException
	{
		return null;
	}

	public String getClientInfo(String name) throws SQLException
	{
		return null;
	}

	public boolean isValid(int timeout) throws SQLException
	{
		return false;
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException
	{
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException
	{
	}

	public boolean isWrapperFor(Class iface) throws SQLException
	{
		return false;
	}

	public Object unwrap(Class iface) throws SQLException
	{
		return null;
	}

	public void setSchema(String schema) throws SQLException
	{
	}

	public String getSchema() throws SQLException
	{
		return null;
	}

	public void abort(Executor executor) throws SQLException
	{
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
	{
	}

	public int getNetworkTimeout() throws SQLException
	{
		return 0;
	}
}
