/*
 * Tests the jdbc:galvetix:connectionpool: URL prefix in front of in-memory H2 databases.
 * DriverManager returns a ConnectionWrapper that tracks its open statements and result sets.
 * Closing it closes those and hands the physical connection back to a ConnectionManager shared by
 * connections to the same URL, which also enforces maxconnection. DB_CLOSE_DELAY=-1 keeps each
 * named database alive between connections. DbUtil's connect, close and escaping helpers are
 * checked separately.
 */
package com.galvetix.jdbc;

import static org.junit.Assert.*;

import com.galvetix.rdb.RdbException;
import com.galvetix.rdb.ResultSetWrapper;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;
import org.junit.Test;

public class DriverTest {

    /** The function behind the H2 alias TWICE. */
    public static int twice(int i) {
        // Must be public static so H2's CREATE ALIAS can call it by class and method name.
        return 2 * i;
    }

    /** A pooled connection through DriverManager; key/value pairs are added to the properties. */
    private static Connection connect(String db, String... keyValues) throws SQLException {
        Properties p = new Properties();
        p.setProperty("driver", "org.h2.Driver");
        p.setProperty("user", "sa");
        p.setProperty("password", "");
        // Pairs are read two at a time; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) p.setProperty(keyValues[i], keyValues[i + 1]);
        // The wrapped H2 URL follows the prefix, while driver, user and password travel in the
        // properties.
        return DriverManager.getConnection("jdbc:galvetix:connectionpool:jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1", p);
    }

    @Test
    public void pooledConnectionRunsTableInsertsQueryAndFunction() throws Exception {
        Connection con = connect("jobs");
        assertTrue(con instanceof ConnectionWrapper);
        Statement st = con.createStatement();
        st.execute("CREATE TABLE item(id INT PRIMARY KEY, name VARCHAR(20))");
        st.execute("CREATE ALIAS TWICE FOR 'com.galvetix.jdbc.DriverTest.twice'");

        PreparedStatement ins = con.prepareStatement("INSERT INTO item VALUES(?, ?)");
        // getConnection on a statement gives the wrapper, not the H2 connection.
        assertSame(con, ins.getConnection());
        String[] names = {"bolt", "nut", "O'Brien washer"};
        for (int i = 0; i < names.length; i++) {
            ins.setInt(1, i + 1);
            ins.setString(2, names[i]);
            assertEquals(1, ins.executeUpdate());
        }
        con.commit();

        PreparedStatement sel = con.prepareStatement("SELECT name FROM item WHERE id > ? ORDER BY id");
        sel.setInt(1, 1);
        ResultSet rs = sel.executeQuery();
        assertTrue(rs instanceof ResultSetWrapper);
        assertTrue(rs.next());
        assertEquals("nut", rs.getString("name"));
        assertTrue(rs.next());
        assertEquals("O'Brien washer", rs.getString(1));
        assertFalse(rs.next());

        // JDBC escape syntax for a function call with a return value; 21 doubled gives 42.
        CallableStatement cs = con.prepareCall("{? = call TWICE(?)}");
        cs.registerOutParameter(1, Types.INTEGER);
        cs.setInt(2, 21);
        cs.execute();
        assertEquals(42, cs.getInt(1));
        con.close();
    }

    @Test
    public void closeClosesOpenStatementsAndReturnsConnectionToPool() throws Exception {
        ConnectionWrapper con = (ConnectionWrapper) connect("close");
        ConnectionManager cm = con.cmn;
        Connection physical = con.getSourceConnection();
        assertEquals(1, cm.getActiveConnectionCount());
        assertEquals(0, cm.getPooledConnectionCount());

        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery("SELECT 1");
        Statement closedByCaller = con.createStatement();
        ResultSet rsClosedByCaller = closedByCaller.executeQuery("SELECT 2");
        rsClosedByCaller.close();
        closedByCaller.close();
        // The statement and result set closed by the caller are no longer in vecSt and vecRes,
        // leaving only st and rs.
        assertEquals(1, con.vecSt.size());
        assertEquals(1, con.vecRes.size());

        // Closing the wrapper closes what is still open but leaves the physical connection open in
        // the pool.
        con.close();
        assertTrue(rs.isClosed());
        assertTrue(st.isClosed());
        assertFalse(physical.isClosed());
        assertEquals(0, cm.getActiveConnectionCount());
        assertEquals(1, cm.getPooledConnectionCount());

        // The same URL gives the same manager and the pooled physical connection back.
        ConnectionWrapper again = (ConnectionWrapper) connect("close");
        assertSame(cm, again.cmn);
        assertSame(physical, again.getSourceConnection());
        again.close();
    }

    @Test
    public void maxconnectionIsEnforced() throws Exception {
        // The limits given on the first connect stay with the manager: the later connects to the
        // same URL pass none and are still limited.
        Connection first = connect("max", "maxpooledconnection", "1", "maxconnection", "1");
        try {
            connect("max");
            fail("second connection over maxconnection 1");
        } catch (RdbException e) {
            assertEquals(RdbException.OVER_MAX_CONNECTIONS, e.getErrorCode());
        }
        first.close();
        // Once first is closed, a connection is available again.
        connect("max").close();
    }

    @Test
    public void badSqlGivesSQLExceptionAndConnectionStaysUsable() throws Exception {
        ConnectionWrapper con = (ConnectionWrapper) connect("bad");
        try {
            con.prepareStatement("SELEKT 1");
            fail();
        } catch (SQLException e) {
            // The message starts with the SQL text followed by ':'.
            assertTrue(e.getMessage().startsWith("SELEKT 1:"));
        }
        // A failed prepare leaves the connection active and usable.
        assertEquals(1, con.cmn.getActiveConnectionCount());
        ResultSet rs = con.createStatement().executeQuery("SELECT 7");
        assertTrue(rs.next());
        assertEquals(7, rs.getInt(1));
        con.close();
        assertEquals(0, con.cmn.getActiveConnectionCount());
    }

    @Test
    public void dbUtilConnectsFromNamedPropertiesClosesAndEscapes() throws Exception {
        Properties p = new Properties();
        // Surrounding spaces are trimmed from the driver and user values; H2 then reports the user
        // as SA.
        p.setProperty("db.driver", " org.h2.Driver ");
        p.setProperty("db.url", "jdbc:h2:mem:dbutil;DB_CLOSE_DELAY=-1");
        p.setProperty("db.user", " sa ");
        // Passing false turns autocommit off.
        Connection con = DbUtil.getConnection("db", p, false);
        assertFalse(con.getAutoCommit());
        assertEquals("SA", con.getMetaData().getUserName());
        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery("SELECT 1");
        DbUtil.close(st, rs);
        assertTrue(rs.isClosed());
        assertTrue(st.isClosed());
        DbUtil.close(con);
        assertTrue(con.isClosed());
        // A null argument is accepted without an exception.
        DbUtil.close(null);

        p.setProperty("db.driver", "no.such.Driver");
        try {
            DbUtil.getConnection("db", p);
            fail();
        } catch (SQLException e) {
            // The message names the missing class and the property prefix.
            assertEquals("JDBC Driver not found :no.such.Driver;Name:db", e.getMessage());
        }

        // Single quotes and backslashes are both doubled, so O'a\b becomes O''a\\b; null becomes
        // an empty string.
        assertEquals("O''a\\\\b", DbUtil.toDbString("O'a\\b"));
        assertEquals("", DbUtil.toDbString(null));
    }
}
