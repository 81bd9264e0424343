/*
 * Tests ConnectionManager against H2 in-memory databases, using a new database name for each test
 * so that tables and passwords stay separate. manager() builds the properties under the "pool."
 * prefix, and each test then checks counts of active and pooled connections, errors, and the
 * physical connections behind ConnectionWrapper. DB_CLOSE_DELAY=-1 keeps an H2 memory database
 * alive after its last connection closes, so a second manager can reach the same database.
 */
package com.galvetix.rdb;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;
import org.junit.Test;

public class ConnectionManagerTest {

    /** A manager named "pool" on an H2 memory database; key/value pairs are added under "pool.". */
    private static ConnectionManager manager(String db, String... keyValues) throws RdbException {
        Properties p = new Properties();
        p.setProperty("pool.driver", "org.h2.Driver");
        p.setProperty("pool.url", "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1");
        p.setProperty("pool.user", "sa");
        p.setProperty("other.maxconnection", "0");
        // keyValues is read in pairs, so an odd count throws at keyValues[i + 1].
        for (int i = 0; i < keyValues.length; i += 2) p.setProperty("pool." + keyValues[i], keyValues[i + 1]);
        return new ConnectionManager("pool", p);
    }

    @Test
    public void poolsFromPrefixedProperties() throws Exception {
        ConnectionManager cm = manager("rdbjobs", "initialconnection", "1", "maxpooledconnection", "1",
                "maxconnection", "2", "autocommit", "true");
        // initialconnection 1 opens one connection when the manager is built, so the pool already
        // holds one.
        assertEquals(1, cm.getPooledConnectionCount());
        Connection a = cm.getConnection();
        assertTrue(a.getAutoCommit());
        a.createStatement().execute("CREATE TABLE t(id INT, name VARCHAR(9))");
        PreparedStatement ps = a.prepareStatement("INSERT INTO t VALUES(?, ?)");
        ps.setInt(1, 1);
        ps.setString(2, "one");
        ps.executeUpdate();
        assertArrayEquals(new String[][] {{"1", "one"}}, DbUtil.select(a, "SELECT id, name FROM t"));

        // The argument turns autocommit off although the property turns it on.
        Connection b = cm.getConnection(false);
        assertFalse(b.getAutoCommit());
        try {
            cm.getConnection();
            fail("third connection over maxconnection 2");
        } catch (RdbException e) {
            assertEquals(RdbException.OVER_MAX_CONNECTIONS, e.getErrorCode());
        }
        // The physical connections are taken out here so that the test can check which ones were
        // really closed.
        Connection physA = ((ConnectionWrapper) a).getSourceConnection();
        Connection physB = ((ConnectionWrapper) b).getSourceConnection();
        a.close(); // b still active fills maxpooledconnection 1: a's connection is closed
        b.close();
        assertTrue(physA.isClosed());
        assertFalse(physB.isClosed());
        assertEquals(0, cm.getActiveConnectionCount());
        // b's physical connection was kept in the pool; closeAllConnection then closes it.
        assertEquals(1, cm.getPooledConnectionCount());
        cm.closeAllConnection();
        assertTrue(physB.isClosed());
    }

    @Test
    public void failedConnectLeavesThePasswordOutOfTheMessage() throws Exception {
        // The first manager creates the rdbpw database with the user sa and an empty password,
        // then closes.
        manager("rdbpw").closeAllConnection();
        try {
            manager("rdbpw", "password", "pw123"); // the database's password is empty
            fail();
        } catch (RdbException e) {
            assertEquals(RdbException.CONNECT_FAILED, e.getErrorCode());
            assertFalse(e.getMessage(), e.getMessage().contains("pw123"));
        }
    }

    @Test
    public void badSqlGivesSQLExceptionAndConnectionStaysActive() throws Exception {
        ConnectionManager cm = manager("rdbbad");
        Connection con = cm.getConnection();
        try {
            con.prepareStatement("SELEKT 1"); // an SQLException, not a StackOverflowError
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage().startsWith("SELEKT 1:"));
        }
        try {
            con.prepareCall("{call NO_SUCH_FUNCTION()}");
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage().startsWith("{call NO_SUCH_FUNCTION()}:"));
        }
        assertEquals(1, cm.getActiveConnectionCount()); // the retried wrapper still counts as active
        assertArrayEquals(new String[][] {{"7"}}, DbUtil.select(con, "SELECT 7"));
        con.close();
        assertEquals(0, cm.getActiveConnectionCount());
    }

    @Test
    public void deadConnectionIsReplacedOnRetry() throws Exception {
        ConnectionManager cm = manager("rdbdead");
        ConnectionWrapper con = (ConnectionWrapper) cm.getConnection();
        Connection dead = con.getSourceConnection();
        // Closing the physical connection under the wrapper; the next query through the wrapper
        // must still succeed on a new physical connection.
        dead.close();
        assertArrayEquals(new String[][] {{"1"}}, DbUtil.select(con, "SELECT 1"));
        assertNotSame(dead, con.getSourceConnection());
        assertEquals(1, cm.getActiveConnectionCount()); // the retried wrapper still counts as active
        // The replacement connection is not taken from the pool.
        assertEquals(0, cm.getPooledConnectionCount());
        con.close();
    }
}
