/*
 * Wraps one driver result set res so that a close made through the wrapper also calls back the
 * connection wrapper cw. Every other ResultSet call goes straight to res with its arguments and
 * result unchanged: cursor movement, column reads, row updates, metadata, warnings and unwrapping.
 * The class keeps no state of its own beyond the two final references. Closing comes in two forms:
 * close() closes res and then calls cw.callbackCloseResultSet(this), while closeResultSet() closes
 * only res.
 */
package com.galvetix.rdb;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Hands every ResultSet call to the driver's result set, and tells cw when it is closed. Shared by
 * rdb.ConnectionWrapper and jdbc.ConnectionWrapper.
 */
public class ResultSetWrapper implements ResultSet {
	/**
	 * Connection wrapper that receives the close callback. Only close() uses it. It must be
	 * non-null for close() to finish, and it is reached only after res has already been closed.
	 */
	protected final WrappedConnection cw;
	/**
	 * The driver's result set that receives every call. Being final, the wrapper never switches to
	 * another result set, and every value read through it is exactly what the driver returns.
	 */
	protected final ResultSet res;

	public ResultSetWrapper(WrappedConnection cw, ResultSet res) {
		// Neither argument is checked here. A null res fails on the first forwarded call; a null
		// cw fails only when close() calls back.
		this.cw = cw;
		this.res = res;
	}

	/**
	 * Closes the result set without calling back, for the connection wrapper's own close().
	 */
	public void closeResultSet() throws SQLException {
		// If res.close() throws, the exception reaches the caller as it is, and nothing about cw
		// changes, since cw is never touched here.
		res.close();
	}

	public void close() throws SQLException {
		// res is closed first. If that throws, the callback below does not run and cw is not told,
		// so a failed close leaves things as cw last saw them.
		res.close();
		// Passes this wrapper rather than res, so cw is handed the same object that its callers
		// hold.
		cw.callbackCloseResultSet(this);
	}

	public boolean absolute(int row) throws SQLException {
		// Under JDBC, a positive row counts from the start and a negative one from the end, e.g.
		// -1 is the last row. This needs a scrollable result set type from the driver.
		return res.absolute(row);
	}

	public void afterLast() throws SQLException {
		// Moves past the last row, so a following previous() lands on the last row.
		res.afterLast();
	}

	public void beforeFirst() throws SQLException {
		// Moves before the first row, the same position a new result set starts in, so a following
		// next() lands on row 1.
		res.beforeFirst();
	}

	public void cancelRowUpdates() throws SQLException {
		// Discards update values set on the current row that have not yet been written by
		// updateRow.
		res.cancelRowUpdates();
	}

	public void clearWarnings() throws SQLException {
		res.clearWarnings();
	}

	public void deleteRow() throws SQLException {
		// Deletes the current row in both res and the database, as the driver does it.
		res.deleteRow();
	}

	public int findColumn(String columnLabel) throws SQLException {
		// Gives the 1-based index that the driver matches to the label.
		return res.findColumn(columnLabel);
	}

	public boolean first() throws SQLException {
		return res.first();
	}

	public Array getArray(String columnLabel) throws SQLException {
		return res.getArray(columnLabel);
	}

	public Array getArray(int columnIndex) throws SQLException {
		// Every column read from here down to getURL hands the label or 1-based index straight to
		// res. Label matching and type conversion are therefore the driver's.
		return res.getArray(columnIndex);
	}

	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		return res.getAsciiStream(columnLabel);
	}

	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		return res.getAsciiStream(columnIndex);
	}

	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return res.getBigDecimal(columnLabel);
	}

	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		// Reading with a fixed scale is deprecated in the JDBC interface. It is forwarded
		// unchanged.
		return res.getBigDecimal(columnLabel, scale);
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		return res.getBigDecimal(columnIndex);
	}

	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		return res.getBigDecimal(columnIndex, scale);
	}

	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		return res.getBinaryStream(columnLabel);
	}

	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		return res.getBinaryStream(columnIndex);
	}

	public Blob getBlob(String columnLabel) throws SQLException {
		return res.getBlob(columnLabel);
	}

	public Blob getBlob(int columnIndex) throws SQLException {
		return res.getBlob(columnIndex);
	}

	public boolean getBoolean(String columnLabel) throws SQLException {
		// Primitive getters such as this one return false or 0 for SQL NULL under JDBC. Callers
		// must check wasNull() right after the read to tell NULL from a real value.
		return res.getBoolean(columnLabel);
	}

	public boolean getBoolean(int columnIndex) throws SQLException {
		return res.getBoolean(columnIndex);
	}

	public byte getByte(String columnLabel) throws SQLException {
		return res.getByte(columnLabel);
	}

	public byte getByte(int columnIndex) throws SQLException {
		return res.getByte(columnIndex);
	}

	public byte[] getBytes(String columnLabel) throws SQLException {
		return res.getBytes(columnLabel);
	}

	public byte[] getBytes(int columnIndex) throws SQLException {
		return res.getBytes(columnIndex);
	}

	public Reader getCharacterStream(String columnLabel) throws SQLException {
		return res.getCharacterStream(columnLabel);
	}

	public Reader getCharacterStream(int columnIndex) throws SQLException {
		return res.getCharacterStream(columnIndex);
	}

	public Clob getClob(String columnLabel) throws SQLException {
		return res.getClob(columnLabel);
	}

	public Clob getClob(int columnIndex) throws SQLException {
		return res.getClob(columnIndex);
	}

	public int getConcurrency() throws SQLException {
		// Reports whether res can be updated, using the driver's concurrency constant.
		return res.getConcurrency();
	}

	public String getCursorName() throws SQLException {
		return res.getCursorName();
	}

	public Date getDate(String columnLabel) throws SQLException {
		return res.getDate(columnLabel);
	}

	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		// Under JDBC, the Calendar supplies the time zone used to build the date when the database
		// value carries none.
		return res.getDate(columnLabel, cal);
	}

	public Date getDate(int columnIndex) throws SQLException {
		return res.getDate(columnIndex);
	}

	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		return res.getDate(columnIndex, cal);
	}

	public double getDouble(String columnLabel) throws SQLException {
		return res.getDouble(columnLabel);
	}

	public double getDouble(int columnIndex) throws SQLException {
		return res.getDouble(columnIndex);
	}

	public int getFetchDirection() throws SQLException {
		// Direction and fetch size are hints that the driver may ignore. Both are read from and
		// set on res.
		return res.getFetchDirection();
	}

	public int getFetchSize() throws SQLException {
		return res.getFetchSize();
	}

	public float getFloat(String columnLabel) throws SQLException {
		return res.getFloat(columnLabel);
	}

	public float getFloat(int columnIndex) throws SQLException {
		return res.getFloat(columnIndex);
	}

	public int getHoldability() throws SQLException {
		return res.getHoldability();
	}

	public int getInt(String columnLabel) throws SQLException {
		return res.getInt(columnLabel);
	}

	public int getInt(int columnIndex) throws SQLException {
		return res.getInt(columnIndex);
	}

	public long getLong(String columnLabel) throws SQLException {
		return res.getLong(columnLabel);
	}

	public long getLong(int columnIndex) throws SQLException {
		return res.getLong(columnIndex);
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		// Returns the driver's own metadata object. Column counts and labels from it match the
		// indexes accepted by the getters here.
		return res.getMetaData();
	}

	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		return res.getNCharacterStream(columnLabel);
	}

	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		return res.getNCharacterStream(columnIndex);
	}

	public NClob getNClob(String columnLabel) throws SQLException {
		return res.getNClob(columnLabel);
	}

	public NClob getNClob(int columnIndex) throws SQLException {
		return res.getNClob(columnIndex);
	}

	public String getNString(String columnLabel) throws SQLException {
		return res.getNString(columnLabel);
	}

	public String getNString(int columnIndex) throws SQLException {
		return res.getNString(columnIndex);
	}

	public Object getObject(String columnLabel) throws SQLException {
		return res.getObject(columnLabel);
	}

	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		return res.getObject(columnLabel, type);
	}

	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
		// The map gives the Java class to use for user-defined SQL types in this one read.
		return res.getObject(columnLabel, map);
	}

	public Object getObject(int columnIndex) throws SQLException {
		return res.getObject(columnIndex);
	}

	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		return res.getObject(columnIndex, type);
	}

	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
		return res.getObject(columnIndex, map);
	}

	public Ref getRef(String columnLabel) throws SQLException {
		return res.getRef(columnLabel);
	}

	public Ref getRef(int columnIndex) throws SQLException {
		return res.getRef(columnIndex);
	}

	public int getRow() throws SQLException {
		// Under JDBC this is 1-based, and 0 when there is no current row, e.g. before the first
		// next().
		return res.getRow();
	}

	public RowId getRowId(String columnLabel) throws SQLException {
		return res.getRowId(columnLabel);
	}

	public RowId getRowId(int columnIndex) throws SQLException {
		return res.getRowId(columnIndex);
	}

	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		return res.getSQLXML(columnLabel);
	}

	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		return res.getSQLXML(columnIndex);
	}

	public short getShort(String columnLabel) throws SQLException {
		return res.getShort(columnLabel);
	}

	public short getShort(int columnIndex) throws SQLException {
		return res.getShort(columnIndex);
	}

	public Statement getStatement() throws SQLException {
		// Returns the statement that res reports, which is the driver's own and not a
		// StatementWrapper. Calls made on it do not pass through this package's wrappers.
		return res.getStatement();
	}

	public String getString(String columnLabel) throws SQLException {
		return res.getString(columnLabel);
	}

	public String getString(int columnIndex) throws SQLException {
		return res.getString(columnIndex);
	}

	public Time getTime(String columnLabel) throws SQLException {
		return res.getTime(columnLabel);
	}

	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		return res.getTime(columnLabel, cal);
	}

	public Time getTime(int columnIndex) throws SQLException {
		return res.getTime(columnIndex);
	}

	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		return res.getTime(columnIndex, cal);
	}

	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return res.getTimestamp(columnLabel);
	}

	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
		return res.getTimestamp(columnLabel, cal);
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return res.getTimestamp(columnIndex);
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		return res.getTimestamp(columnIndex, cal);
	}

	public int getType() throws SQLException {
		return res.getType();
	}

	public URL getURL(String columnLabel) throws SQLException {
		return res.getURL(columnLabel);
	}

	public URL getURL(int columnIndex) throws SQLException {
		return res.getURL(columnIndex);
	}

	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		// getUnicodeStream is deprecated in the JDBC interface. It is forwarded unchanged, so the
		// result depends on the driver.
		return res.getUnicodeStream(columnLabel);
	}

	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		return res.getUnicodeStream(columnIndex);
	}

	public SQLWarning getWarnings() throws SQLException {
		// Only warnings that res has collected are returned; this wrapper adds none.
		return res.getWarnings();
	}

	public void insertRow() throws SQLException {
		// Writes the values set after moveToInsertRow as a new row, as the driver does it.
		res.insertRow();
	}

	public boolean isAfterLast() throws SQLException {
		return res.isAfterLast();
	}

	public boolean isBeforeFirst() throws SQLException {
		return res.isBeforeFirst();
	}

	public boolean isClosed() throws SQLException {
		// Reports the state of res. After either closeResultSet() or close() it shows what the
		// driver reports for the closed result set.
		return res.isClosed();
	}

	public boolean isFirst() throws SQLException {
		return res.isFirst();
	}

	public boolean isLast() throws SQLException {
		return res.isLast();
	}

	public boolean last() throws SQLException {
		return res.last();
	}

	public void moveToCurrentRow() throws SQLException {
		// Leaves the insert row and returns to the row that was current before moveToInsertRow.
		res.moveToCurrentRow();
	}

	public void moveToInsertRow() throws SQLException {
		res.moveToInsertRow();
	}

	public boolean next() throws SQLException {
		// Returns false once the cursor moves past the last row. A loop on it ends after zero
		// iterations for an empty result.
		return res.next();
	}

	public boolean previous() throws SQLException {
		return res.previous();
	}

	public void refreshRow() throws SQLException {
		res.refreshRow();
	}

	public boolean relative(int rows) throws SQLException {
		// rows may be negative to move back. Under JDBC, relative(0) keeps the current row.
		return res.relative(rows);
	}

	public boolean rowDeleted() throws SQLException {
		return res.rowDeleted();
	}

	public boolean rowInserted() throws SQLException {
		return res.rowInserted();
	}

	public boolean rowUpdated() throws SQLException {
		return res.rowUpdated();
	}

	public void setFetchDirection(int direction) throws SQLException {
		res.setFetchDirection(direction);
	}

	public void setFetchSize(int rows) throws SQLException {
		// Under JDBC, 0 leaves the choice of fetch size to the driver.
		res.setFetchSize(rows);
	}

	public void updateArray(String columnLabel, Array x) throws SQLException {
		// Every update method from here down to updateTimestamp only changes the current row or
		// the insert row inside res. Nothing reaches the database until updateRow or insertRow,
		// and cancelRowUpdates discards the changes.
		res.updateArray(columnLabel, x);
	}

	public void updateArray(int columnIndex, Array x) throws SQLException {
		res.updateArray(columnIndex, x);
	}

	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		res.updateAsciiStream(columnLabel, x);
	}

	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
		// The int and long length overloads go to the matching driver overloads, so which forms
		// work depends on the driver.
		res.updateAsciiStream(columnLabel, x, length);
	}

	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		res.updateAsciiStream(columnLabel, x, length);
	}

	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		res.updateAsciiStream(columnIndex, x);
	}

	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
		res.updateAsciiStream(columnIndex, x, length);
	}

	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		res.updateAsciiStream(columnIndex, x, length);
	}

	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
		res.updateBigDecimal(columnLabel, x);
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		res.updateBigDecimal(columnIndex, x);
	}

	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		res.updateBinaryStream(columnLabel, x);
	}

	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
		res.updateBinaryStream(columnLabel, x, length);
	}

	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		res.updateBinaryStream(columnLabel, x, length);
	}

	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		res.updateBinaryStream(columnIndex, x);
	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
		res.updateBinaryStream(columnIndex, x, length);
	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		res.updateBinaryStream(columnIndex, x, length);
	}

	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		res.updateBlob(columnLabel, x);
	}

	public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
		res.updateBlob(columnLabel, inputStream);
	}

	public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
		res.updateBlob(columnLabel, inputStream, length);
	}

	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		res.updateBlob(columnIndex, x);
	}

	public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
		res.updateBlob(columnIndex, inputStream);
	}

	public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
		res.updateBlob(columnIndex, inputStream, length);
	}

	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		res.updateBoolean(columnLabel, x);
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		res.updateBoolean(columnIndex, x);
	}

	public void updateByte(String columnLabel, byte x) throws SQLException {
		res.updateByte(columnLabel, x);
	}

	public void updateByte(int columnIndex, byte x) throws SQLException {
		res.updateByte(columnIndex, x);
	}

	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		res.updateBytes(columnLabel, x);
	}

	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		res.updateBytes(columnIndex, x);
	}

	public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
		res.updateCharacterStream(columnLabel, reader);
	}

	public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
		res.updateCharacterStream(columnLabel, reader, length);
	}

	public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		res.updateCharacterStream(columnLabel, reader, length);
	}

	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		res.updateCharacterStream(columnIndex, x);
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
		res.updateCharacterStream(columnIndex, x, length);
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		res.updateCharacterStream(columnIndex, x, length);
	}

	public void updateClob(String columnLabel, Clob x) throws SQLException {
		res.updateClob(columnLabel, x);
	}

	public void updateClob(String columnLabel, Reader reader) throws SQLException {
		res.updateClob(columnLabel, reader);
	}

	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
		res.updateClob(columnLabel, reader, length);
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException {
		res.updateClob(columnIndex, x);
	}

	public void updateClob(int columnIndex, Reader reader) throws SQLException {
		res.updateClob(columnIndex, reader);
	}

	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
		res.updateClob(columnIndex, reader, length);
	}

	public void updateDate(String columnLabel, Date x) throws SQLException {
		res.updateDate(columnLabel, x);
	}

	public void updateDate(int columnIndex, Date x) throws SQLException {
		res.updateDate(columnIndex, x);
	}

	public void updateDouble(String columnLabel, double x) throws SQLException {
		res.updateDouble(columnLabel, x);
	}

	public void updateDouble(int columnIndex, double x) throws SQLException {
		res.updateDouble(columnIndex, x);
	}

	public void updateFloat(String columnLabel, float x) throws SQLException {
		res.updateFloat(columnLabel, x);
	}

	public void updateFloat(int columnIndex, float x) throws SQLException {
		res.updateFloat(columnIndex, x);
	}

	public void updateInt(String columnLabel, int x) throws SQLException {
		res.updateInt(columnLabel, x);
	}

	public void updateInt(int columnIndex, int x) throws SQLException {
		res.updateInt(columnIndex, x);
	}

	public void updateLong(String columnLabel, long x) throws SQLException {
		res.updateLong(columnLabel, x);
	}

	public void updateLong(int columnIndex, long x) throws SQLException {
		res.updateLong(columnIndex, x);
	}

	public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
		res.updateNCharacterStream(columnLabel, reader);
	}

	public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		res.updateNCharacterStream(columnLabel, reader, length);
	}

	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		res.updateNCharacterStream(columnIndex, x);
	}

	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		res.updateNCharacterStream(columnIndex, x, length);
	}

	public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
		res.updateNClob(columnLabel, nClob);
	}

	public void updateNClob(String columnLabel, Reader reader) throws SQLException {
		res.updateNClob(columnLabel, reader);
	}

	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
		res.updateNClob(columnLabel, reader, length);
	}

	public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
		res.updateNClob(columnIndex, nClob);
	}

	public void updateNClob(int columnIndex, Reader reader) throws SQLException {
		res.updateNClob(columnIndex, reader);
	}

	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
		res.updateNClob(columnIndex, reader, length);
	}

	public void updateNString(String columnLabel, String nString) throws SQLException {
		res.updateNString(columnLabel, nString);
	}

	public void updateNString(int columnIndex, String nString) throws SQLException {
		res.updateNString(columnIndex, nString);
	}

	public void updateNull(String columnLabel) throws SQLException {
		// Sets the column to SQL NULL in the pending row values. Like the other updates, it is
		// written only by updateRow or insertRow.
		res.updateNull(columnLabel);
	}

	public void updateNull(int columnIndex) throws SQLException {
		res.updateNull(columnIndex);
	}

	public void updateObject(String columnLabel, Object x) throws SQLException {
		res.updateObject(columnLabel, x);
	}

	public void updateObject(String columnLabel, Object x, SQLType targetSqlType) throws SQLException {
		res.updateObject(columnLabel, x, targetSqlType);
	}

	public void updateObject(String columnLabel, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
		res.updateObject(columnLabel, x, targetSqlType, scaleOrLength);
	}

	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
		// Under JDBC, scaleOrLength is the digits after the decimal point for decimal values and
		// the length for stream or reader values.
		res.updateObject(columnLabel, x, scaleOrLength);
	}

	public void updateObject(int columnIndex, Object x) throws SQLException {
		res.updateObject(columnIndex, x);
	}

	public void updateObject(int columnIndex, Object x, SQLType targetSqlType) throws SQLException {
		res.updateObject(columnIndex, x, targetSqlType);
	}

	public void updateObject(int columnIndex, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
		res.updateObject(columnIndex, x, targetSqlType, scaleOrLength);
	}

	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
		res.updateObject(columnIndex, x, scaleOrLength);
	}

	public void updateRef(String columnLabel, Ref x) throws SQLException {
		res.updateRef(columnLabel, x);
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException {
		res.updateRef(columnIndex, x);
	}

	public void updateRow() throws SQLException {
		// Writes the pending changes of the current row to the database. It is not usable while
		// the cursor is on the insert row.
		res.updateRow();
	}

	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		res.updateRowId(columnLabel, x);
	}

	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		res.updateRowId(columnIndex, x);
	}

	public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
		res.updateSQLXML(columnLabel, xmlObject);
	}

	public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
		res.updateSQLXML(columnIndex, xmlObject);
	}

	public void updateShort(String columnLabel, short x) throws SQLException {
		res.updateShort(columnLabel, x);
	}

	public void updateShort(int columnIndex, short x) throws SQLException {
		res.updateShort(columnIndex, x);
	}

	public void updateString(String columnLabel, String x) throws SQLException {
		res.updateString(columnLabel, x);
	}

	public void updateString(int columnIndex, String x) throws SQLException {
		res.updateString(columnIndex, x);
	}

	public void updateTime(String columnLabel, Time x) throws SQLException {
		res.updateTime(columnLabel, x);
	}

	public void updateTime(int columnIndex, Time x) throws SQLException {
		res.updateTime(columnIndex, x);
	}

	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
		res.updateTimestamp(columnLabel, x);
	}

	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		res.updateTimestamp(columnIndex, x);
	}

	public boolean wasNull() throws SQLException {
		// Reports whether the last column read on res was SQL NULL. It gives the right answer here
		// because each getter above reads res directly with no other read in between. It must
		// still be called right after the getter it checks.
		return res.wasNull();
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Asks res, so the answer concerns the driver's result set and what it wraps, not this
		// wrapper class.
		return res.isWrapperFor(iface);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// The result comes from res, so using the unwrapped object bypasses this wrapper,
		// including the callback that close() makes to cw.
		return res.unwrap(iface);
	}
}
