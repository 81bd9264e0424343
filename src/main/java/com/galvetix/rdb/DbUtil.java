package com.galvetix.rdb;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class DbUtil {

	/**
	 * Closes the connection, which for a ConnectionWrapper returns it to its pool. null and
	 * failures are ignored.
	 */
	public static void closeConnection(Connection con) {
		if (con == null)
			return;
		try {
			con.close();
		} catch (Throwable t) {
		}
	}

	/**
	 * The result set is closed before its statement. Either may be null, and failures are ignored.
	 */
	public static void closeStAndRs(Statement st, ResultSet rs) {
		try {
			if (rs != null)
				rs.close();
		} catch (Throwable t) {
		}
		try {
			if (st != null)
				st.close();
		} catch (Throwable t) {
		}
	}

	/**
	 * Runs the query and returns its rows, each as the getString() of its columns. The statement is
	 * closed before returning.
	 */
	public static String[][] select(Connection con, String sql) throws SQLException {
		Statement st = null;
		ResultSet rs = null;
		try {
			st = con.createStatement();
			rs = st.executeQuery(sql);
			int cols = rs.getMetaData().getColumnCount();
			List rows = new ArrayList();
			while (rs.next()) {
				String[] row = new String[cols];
				for (int i = 0; i < cols; i++) {
					row[i] = rs.getString(i + 1);
				}
				rows.add(row);
			}
			return (String[][]) rows.toArray(new String[rows.size()][]);
		} finally {
			closeStAndRs(st, rs);
		}
	}

	/**
	 * The connection is closed even when the commit fails; the failure then reaches the caller.
	 */
	public static void commitAndClose(Connection con) throws SQLException {
		try {
			con.commit();
		} finally {
			closeConnection(con);
		}
	}
}
