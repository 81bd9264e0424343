/*
 * Static JDBC helpers: one opens a direct connection from prefixed properties, others close
 * resources quietly, and one escapes text for SQL string literals.
 */
package com.galvetix.jdbc;

import com.galvetix.util.StringUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class DbUtil
{
	public static Connection getConnection(String name, Properties props)
	throws SQLException
	{
		// Opens the connection with autocommit on.
		return getConnection(name, props, true);
	}

	public static Connection getConnection(String name, Properties props, boolean bAutoCommit)
	throws SQLException
	{
		String prefix = name + ".";
		int prelen = prefix.length();

		// Both "<name>.driver" and "<name>.url" must be present, since calling trim on a missing
		// value throws NullPointerException.
		String clsDrv = props.getProperty(prefix+"driver").trim();
		String url = props.getProperty(prefix+"url").trim();

        try {
			// Driver classes whose names start with "interbase" are instantiated as well as
			// loaded.
			if (clsDrv.startsWith("interbase")) {
				Class.forName(clsDrv).newInstance();
			} else {
				Class.forName(clsDrv);
			}
        }
        catch (Exception ex)
        {
        	// Any loading failure becomes an SQLException naming the class and the prefix name.
        	throw new SQLException("JDBC Driver not found :" + clsDrv + ";Name:" + name);
        }

        // copy the properties under "<name>." with the prefix stripped
        Properties conProps = new Properties();
        for (Iterator it = props.entrySet().iterator(); it.hasNext();) {
        	Map.Entry en = (Map.Entry)it.next();
			String key = (String)en.getKey();
			// For name "db1", the key "db1.user" is passed as "user". The driver and url entries
			// are copied too.
			if ( key.startsWith(prefix) ) {
				conProps.setProperty(key.substring(prelen), ((String)en.getValue()).trim());
			}
        }

		Connection connection = DriverManager.getConnection(url, conProps);
		// Applied after connecting, so the caller receives the requested mode.
		connection.setAutoCommit(bAutoCommit);

		return connection;
	}


    public static void close(Statement st, ResultSet res) {
        // The result set is closed before its statement. Each step skips null and ignores any
        // Throwable.
        try { if (res != null)    res.close(); } catch (Throwable t) {}
        try { if (st != null)    st.close(); } catch (Throwable t) {}
    }



    public static void close(Connection con) {
        if (con == null)    return;
        try { con.close();} catch (Throwable t) {}
    }

    /**
     * Doubles single quotes first, then backslashes. null gives "", "it's" gives "it''s", and a\b
     * gives a\\b. The quote step adds no backslashes, so nothing is doubled twice.
     */
    public static String toDbString(String str) {
    	if (str == null)	return "";
    	StringBuilder sb = new StringBuilder(str);
        StringUtil.replace(sb, "'", "''");
        StringUtil.replace(sb, "\\", "\\\\");
        return sb.toString();
    }


}
