package com.inet.ora;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Map;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.sql.RowSet;
import javax.sql.RowSetEvent;
import javax.sql.RowSetListener;

/**
 * A connected <code>RowSet</code> implementation.
 * <p>
 * All <code>ResultSet</code> methods are delegated to the
 * <code>ResultSet</code> produced by the last call to <code>execute</code>.
 * Parameter values passed to the set{X}(...) methods are stored by position
 * and bound to the statement when <code>execute</code> is called.
 * <p>
 * The connection is either supplied to <code>execute(Connection)</code>,
 * looked up by JNDI data source name, or opened from a JDBC URL.
 */
public class JDBCRowSet implements RowSet
{
    /* The possible types of event that are used when firing the RowSetEvents */
    private static final int CURSOR_MOVED = 1;
    /**
     * These values only need to be distinct; notifyListeners switches on them.
     */
    private static final int ROW_CHANGED = 2;
    private static final int ROWSET_CHANGED = 3;

    private String command;

    private String dataSourceName;

    private String username;

    private Connection connection;
    private Statement statement;
    private ResultSet resultSet;

    /**
     * Null until the first listener is added; notifyListeners checks for that.
     */
    private Vector listeners;

    private String url;

    private Map typeMap;
    private transient String password;
    private Vector params = new Vector(); // parameter values, kept at their positions

    /**
     * Scroll-insensitive by default, so absolute, first, last and previous work. Under JDBC, a
     * forward-only type makes those throw.
     */
    private int resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;
    /**
     * Read-only by default. The update, insert and delete methods need CONCUR_UPDATABLE set
     * through setConcurrency before execute().
     */
    private int resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
    private boolean readOnly = false;
    /**
     * A value of -1 marks "not set" for these limits and for transactionIsolation.
     */
    private int queryTimeout = -1;
    private int maxRows = -1;
    private int maxFieldSize = -1;
    /**
     * Applied to every statement that execute() creates.
     */
    private boolean escapeProcessing = true;
    private int transactionIsolation = -1;

    // Used to check if a result set has been created.
    private void checkResultSet() throws SQLException
    {
	// Guards every delegated call, so use before execute() or after close() fails with
	// SQLException instead of NullPointerException.
	if (resultSet == null)
	    throw OraDriver.exceptionFactory.createError("[JDBCRowSet] No ResultSet avaiable.");
    }

    // Used to check if a statement is available.
    private void checkStatement() throws SQLException
    {
	// The statement is null before the first execute(), after close() and after setCommand().
	if (statement == null)
	    throw OraDriver.exceptionFactory
		    .createError("[JDBCRowSet] Missing call to execute().");
    }

    // ResultSet methods

    public boolean absolute(int row) throws SQLException
    {
	checkResultSet();
	return resultSet.absolute(row);
    }

    /**
     * Sets this <code>JDBCRowSet</code> object's cursor to the end of the row
     * set, just after the last row.
     * 
     * @throws SQLException
     *             if an error occurs
     */
    public void afterLast() throws SQLException
    {
	checkResultSet();
	resultSet.afterLast();
	// Listeners are told only after the move succeeded. An SQLException from the result set skips
	// the notice.
	notifyListeners(CURSOR_MOVED);
    }

    /**
     * Sets this <code>JDBCRowSet</code> object's cursor to the front of the
     * row set, just before the first row.
     * 
     * @throws SQLException
     *             if an error occurs
     */
    public void beforeFirst() throws SQLException
    {
	checkResultSet();
	resultSet.beforeFirst();
	notifyListeners(CURSOR_MOVED);
    }

    /**
     * Undoes all updates made to the current row of this <code>JDBCRowSet</code>
     * object.
     * 
     * @throws SQLException
     *             if an error occurs
     */
    public void cancelRowUpdates() throws SQLException
    {
	checkResultSet();
	resultSet.cancelRowUpdates();
    }

    /**
     * Clears the warnings reported on this <code>JDBCRowSet</code> object.
     * 
     * @throws SQLException
     *             if an error occurs
     */
    public void clearWarnings() throws SQLException
    {
	checkResultSet();
	resultSet.clearWarnings();
    }

    /**
     * Closes this <code>JDBCRowSet</code> object and releases any resources
     * it was using. No exceptions thrown from close are propogated.
     */
    public void close()
    {
	// Each close has its own catch, so one failure, or a null field when nothing was opened, does
	// not keep the later resources open. The order is result set, statement, connection, the
	// reverse of how execute() creates them.
	try
	{
	    resultSet.close();
	}
	catch (Exception e)
	{
	}
	resultSet = null;
	try
	{
	    statement.close();
	}
	catch (Exception e)
	{
	}
	statement = null;
	try
	{
	    connection.close();
	}
	catch (Exception e)
	{
	}
	// With all three fields null, later cursor and column calls fail in checkResultSet. The next
	// getConnection() opens a fresh connection from the name or URL.
	connection = null;
	// ROWSET_CHANGED is sent even when nothing was open.
	notifyListeners(ROWSET_CHANGED);
    }

    /**
     * Deletes the current row from this <code>JDBCRowSet</code> object and
     * also deletes the row from the underlying data source.
     * 
     * @throws SQLException
     *             if an error occurs
     */
    public void deleteRow() throws SQLException
    {
	checkResultSet();
	resultSet.deleteRow();
	// ROW_CHANGED is sent only after the delete reached the underlying result set.
	notifyListeners(ROW_CHANGED);
    }

    /**
     * Returns the column number of the column whose name matches the supplied
     * string.
     * 
     * @param name
     * @return returns the column number of the column whose name matches the
     *         supplied string
     * @throws SQLException
     */
    public int findColumn(String name) throws SQLException
    {
	checkResultSet();
	return resultSet.findColumn(name);
    }

    /**
     * Sets this <code>JDBCRowSet</code> object's cursor to the first row in
     * the row set.
     * 
     * @return <code>true</code> if row set is on a valid row; <code>false</code>
     *         if there are no rows in the row set
     * @throws SQLException
     *             if an error occurs
     */
    public boolean first() throws SQLException
    {
	checkResultSet();
	boolean ret = resultSet.first();
	// Listeners are told even when ret is false, for example first() on an empty result.
	notifyListeners(CURSOR_MOVED);
	return ret;
    }

    public java.sql.Array getArray(int i) throws SQLException
    {
	checkResultSet();
	return resultSet.getArray(i);
    }

    public java.sql.Array getArray(String colName) throws SQLException
    {
	checkResultSet();
	return resultSet.getArray(colName);
    }

    public java.io.InputStream getAsciiStream(int columnIndex) throws SQLException
    {
	checkResultSet();
	return resultSet.getAsciiStream(columnIndex);
    }

    public java.io.InputStream getAsciiStream(String columnName) throws SQLException
    {
	checkResultSet();
	return resultSet.getAsciiStream(columnName);
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException
    {
	checkResultSet();
	return resultSet.getBigDecimal(columnIndex);
    }

    public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException
    {
	checkResultSet();
	return resultSet.getBigDecimal(columnName, scale);
    }

    public BigDecimal getBigDecimal(String columnName) throws SQLException
    {
	checkResultSet();
	return resultSet.getBigDecimal(columnName);
    }

    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
    {
	checkResultSet();
	return resultSet.getBigDecimal(columnIndex, scale);
    }

    public java.io.InputStream getBinaryStream(String columnName) throws SQLException
    {
	checkResultSet();
	return resultSet.getBinaryStream(columnName);
    }

    public java.io.InputStream getBinaryStream(int columnIndex) throws SQLException
    {
	checkResultSet();
	return resultSet.getBinaryStream(columnIndex);
    }

    public Blob getBlob(String colName) throws SQLException
    {
	checkResultSet();
	return resultSet.getBlob(colName);
    }

    public Blob getBlob(int i) throws SQLException
    {
	checkResultSet();
	return resultSet.getBlob(i);
    }

    public boolean getBoolean(int columnIndex) throws SQLException
    {
	checkResultSet();
	return resultSet.getBoolean(columnIndex);
    }

    public boolean getBoolean(String columnName) throws SQLException
    {
	checkResultSet();
	return resultSet.getBoolean(columnName);
    }

    public byte getByte(int columnIndex) throws SQLException
    {
	checkResultSet();
	return resultSet.getByte(columnIndex);
    }

    public byte getByte(String columnName) throws SQLException
    {
	checkResultSet();
	return resultSet.getByte(columnName);
    }

    public byte[] getBytes(String columnName) throws SQLException
    {
	checkResultSet();
	return resultSet.getBytes(columnName);
    }

    public byte[] getBytes(int columnIndex) throws SQLException
    {
	checkResultSet();
	return resultSet.getBytes(columnIndex);
    }

    public java.io.Reader getCharacterStream(String columnName) throws SQLException
    {
	checkResultSet();
	return resultSet.getCharacterStream(columnName);
    }

    public java.io.Reader getCharacterStream(int columnIndex) throws SQLException
    {
	checkResultSet();
	return resultSet.getCharacterStream(columnIndex);
    }

    public Clob getClob(String colName) throws SQLException
    {
	checkResultSet();
	return resultSet.getClob(colName);
    }

    public Clob getClob(int i) throws SQLException
    {
	checkResultSet();
	return resultSet.getClob(i);
    }

    /**
     * Returns a value indicating whether this <code>JDBCRowSet</code> object
     * can be updated.
     * 
     * @return an <code>int</code> indicating the concurrency of this <code>JDBCRowSet</code>
     *         object; one of <code>ResultSet.CONCUR_READ_ONLY</code> or <code>ResultSet.CONCUR_UPDATABLE</code>
     * @throws SQLException
     *             if an error occurs
     */
    public int getConcurrency() throws SQLException
    {
	checkResultSet();
	return resultSet.getConcurrency();
    }

    /**
     * Returns the name of the SQL cursor used by the underlying
     * <code>ResultSet</code>.
     * 
     * @return a <code>String</code> object with the name of this JDBC <code>JDBCRowSet</code>
     *         object's SQL cursor
     * @throws SQLException
     *             if an error occurs
     */
    public String getCursorName() throws SQLException
    {
	checkResultSet();
	return resultSet.getCursorName();
    }

    public java.sql.Date getDate(String columnName, java.util.Calendar cal) throws SQLException
    {
	checkResultSet();
	return resultSet.getDate(columnName, cal);
    }

    public java.sql.Date getDate(int columnIndex, java.util.Calendar cal) throws SQLException
    {
	checkResultSet();
	return resultSet.getDate(columnIndex, cal);
    }

    public java.sql.Date getDate(String columnName) throws SQLException
    {
	checkResultSet();
	return resultSet.getDate(columnName);
    }

    public java.sql.Date getDate(int columnIndex) throws SQLException
    {
	checkResultSet();
	return resultSet.getDate(columnIndex);
    }

    public double getDouble(int columnIndex) throws SQLException
    {
	checkResultSet();
	return resultSet.getDouble(columnIndex);
    }

    public double getDouble(String columnName) throws SQLException
    {
	checkResultSet();
	return resultSet.getDouble(columnName);
    }

    /**
     * Returns the fetch direction for this <code>JDBCRowSet</code> object.
     * 
     * @return an <code>int</code> indicating the current fetch direction for
     *         this <code>JDBCRowSet</code> object
     * @see #setFetchDirection
     * @throws SQLException
     *             if an error occurs
     */
    public int getFetchDirection() throws SQLException
    {
	checkResultSet();
	return resultSet.getFetchDirection();
    }

    /**
     * Returns the fetch size for this <code>JDBCRowSet</code> object.
     * 
     * @return the fetch size of the underlying <code>ResultSet</code>
     * @see #setFetchSize
     * @throws SQLException
     *             if an error occurs
     */
    public int getFetchSize() throws SQLException
    {
	checkResultSet();
	return resultSet.getFetchSize();
    }

    public float getFloat(String columnName) throws SQLException
    {
	checkResultSet();
	return resultSet.getFloat(columnName);
    }

    public float getFloat(int columnIndex) throws SQLException
    {
	checkResultSet();
	return resultSet.getFloat(columnIndex);
    }

    public int getInt(int columnIndex) throws SQLException
    {
	checkResultSet();
	return resultSet.getInt(columnIndex);
    }

    public int getInt(String columnName) throws SQLException
    {
	checkResultSet();
	return resultSet.getInt(columnName);
    }

    public long getLong(int columnIndex) throws SQLException
    {
	checkResultSet();
	return resultSet.getLong(columnIndex);
    }

    public long getLong(String columnName) throws SQLException
    {
	checkResultSet();
	return resultSet.getLong(columnName);
    }

    /**
     * Retrieves the <code>ResultSetMetaData</code> object for this <code>JDBCRowSet</code>
     * object, which contains information about the columns in this <code>JDBCRowSet</code>
     * object.
     * 
     * @return the <code>ResultSetMetaData</code> of the underlying <code>ResultSet</code>
     * @throws SQLException
     *             if an error occurs
     */
    public ResultSetMetaData getMetaData() throws SQLException
    {
	checkResultSet();
	return resultSet.getMetaData();
    }

    public Object getObject(String columnName) throws SQLException
    {
	checkResultSet();
	return resultSet.getObject(columnName);
    }

    public Object getObject(String columnName, java.util.Map map) throws SQLException
    {
	checkResultSet();
	return resultSet.getObject(columnName, map);
    }

    public Object getObject(int i, java.util.Map map) throws SQLException
    {
	checkResultSet();
	return resultSet.getObject(i, map);
    }

    public Object getObject(int columnIndex) throws SQLException
    {
	checkResultSet();
	return resultSet.getObject(columnIndex);
    }

    public Ref getRef(int i) throws SQLException
    {
	checkResultSet();
	return resultSet.getRef(i);
    }

    public Ref getRef(String colName) throws SQLException
    {
	checkResultSet();
	return resultSet.getRef(colName);
    }

    /**
     * Returns the current row number of this <code>JDBCRowSet</code> object.
     * 
     * @return an <code>int</code> indicating the row number (where the first
     *         row is <code>1</code>), or <code>0</code> if there is no
     *         current row
     */
    public int getRow() throws SQLException
    {
	checkResultSet();
	return resultSet.getRow();
    }

    public short getShort(String columnName) throws SQLException
    {
	checkResultSet();
	return resultSet.getShort(columnName);
    }

    public short getShort(int columnIndex) throws SQLException
    {
	checkResultSet();
	return resultSet.getShort(columnIndex);
    }

    /**
     * Returns the <code>Statement</code> object created by the last call to
     * this object's <code>execute</code> method.
     * 
     * @return a <code>Statement</code> object created from this <code>JDBCRowSet</code>
     *         object's connection
     * @throws SQLException
     *             if <code>execute</code> has not been called
     */
    public Statement getStatement() throws SQLException
    {
	checkStatement();
	return statement;
    }

    public String getString(int columnIndex) throws SQLException
    {
	checkResultSet();
	return resultSet.getString(columnIndex);
    }

    public String getString(String columnName) throws SQLException
    {
	checkResultSet();
	return resultSet.getString(columnName);
    }

    public java.sql.Time getTime(String columnName) throws SQLException
    {
	checkResultSet();
	return resultSet.getTime(columnName);
    }

    public java.sql.Time getTime(int columnIndex, java.util.Calendar cal) throws SQLException
    {
	checkResultSet();
	return resultSet.getTime(columnIndex, cal);
    }

    public java.sql.Time getTime(int columnIndex) throws SQLException
    {
	checkResultSet();
	return resultSet.getTime(columnIndex);
    }

    public java.sql.Time getTime(String columnName, java.util.Calendar cal) throws SQLException
    {
	checkResultSet();
	return resultSet.getTime(columnName, cal);
    }

    public java.sql.Timestamp getTimestamp(String columnName, java.util.Calendar cal)
	    throws SQLException
    {
	checkResultSet();
	return resultSet.getTimestamp(columnName, cal);
    }

    public java.sql.Timestamp getTimestamp(int columnIndex, java.util.Calendar cal)
	    throws SQLException
    {
	checkResultSet();
	return resultSet.getTimestamp(columnIndex, cal);
    }

    public java.sql.Timestamp getTimestamp(String columnName) throws SQLException
    {
	checkResultSet();
	return resultSet.getTimestamp(columnName);
    }

    public java.sql.Timestamp getTimestamp(int columnIndex) throws SQLException
    {
	checkResultSet();
	return resultSet.getTimestamp(columnIndex);
    }

    /**
     * Retrieves the type of the underlying <code>ResultSet</code>.
     * 
     * @return an <code>int</code> indicating the type of this <code>JDBCRowSet</code>
     *         object; one of <code>ResultSet.TYPE_FORWARD_ONLY</code>,
     *         <code>ResultSet.TYPE_SCROLL_INSENSITIVE</code>, or <code>ResultSet.TYPE_SCROLL_SENSITIVE</code>
     * @throws SQLException
     *             if an error occurs
     */
    public int getType() throws SQLException
    {
	checkResultSet();
	return resultSet.getType();
    }

    public java.io.InputStream getUnicodeStream(int columnIndex) throws SQLException
    {
	checkResultSet();
	return resultSet.getUnicodeStream(columnIndex);
    }

    public java.io.InputStream getUnicodeStream(String columnName) throws SQLException
    {
	checkResultSet();
	return resultSet.getUnicodeStream(columnName);
    }

    public SQLWarning getWarnings() throws SQLException
    {
	checkResultSet();
	return resultSet.getWarnings();
    }

    /**
     * Inserts the contents of the insert row into this <code>JDBCRowSet</code>
     * object and into the database. The cursor must be on the insert row when
     * this method is called.
     * 
     * @throws SQLException
     *             if an error occurs
     */
    public void insertRow() throws SQLException
    {
	checkResultSet();
	resultSet.insertRow();
	notifyListeners(ROW_CHANGED);
    }

    /**
     * Returns <code>true</code> if this <code>JDBCRowSet</code> object's
     * cursor is after the last row in the row set.
     * 
     * @return <code>true</code> if the cursor is after the last row; <code>false</code>
     *         if not, including when there are no rows in the row set
     * @throws SQLException
     *             if an error occurs
     */
    public boolean isAfterLast() throws SQLException
    {
	checkResultSet();
	return resultSet.isAfterLast();
    }

    /**
     * Returns <code>true</code> if this <code>JDBCRowSet</code> object's
     * cursor is before the first row in the row set.
     * 
     * @return <code>true</code> if the cursor is before the first row; <code>false</code>
     *         if not, including when there are no rows in the row set
     * @throws SQLException
     *             if an error occurs
     */
    public boolean isBeforeFirst() throws SQLException
    {
	checkResultSet();
	return resultSet.isBeforeFirst();
    }

    /**
     * Returns <code>true</code> if this <code>JDBCRowSet</code> object's
     * cursor is on the first row of the row set.
     * 
     * @return <code>true</code> if the cursor is on the first row; <code>false</code>
     *         if not, including when there are no rows in the row set
     * @throws SQLException
     *             if an error occurs
     */
    public boolean isFirst() throws SQLException
    {
	checkResultSet();
	return resultSet.isFirst();
    }

    /**
     * Returns <code>true</code> if the cursor for this <code>JDBCRowSet</code>
     * object is on the last row of this row set.
     * 
     * @return <code>true</code> if the cursor is on the last row; <code>false</code>
     *         if not, including when there are no rows in the row set
     * @throws SQLException
     *             if an error occurs
     */
    public boolean isLast() throws SQLException
    {
	checkResultSet();
	return resultSet.isLast();
    }

    /**
     * Moves this <code>JDBCRowSet</code> object's cursor to the last row in
     * the row set.
     * 
     * @return <code>true</code> if the cursor is on a valid row; <code>false</code>
     *         if there are no rows in the rowset
     * @throws SQLException
     *             if an error occurs
     */
    public boolean last() throws SQLException
    {
	checkResultSet();
	boolean ret = resultSet.last();
	notifyListeners(CURSOR_MOVED);
	return ret;
    }

    /**
     * Moves the cursor for this <code>JDBCRowSet</code> object to the current
     * row. The current row is the row the cursor was on when the method
     * <code>moveToInsertRow</code> was called to move the cursor to the
     * insert row.
     * 
     * @throws SQLException
     *             if an error occurs
     */
    public void moveToCurrentRow() throws SQLException
    {
	checkResultSet();
	resultSet.moveToCurrentRow();
    }

    /**
     * Moves this <code>JDBCRowSet</code> object's cursor to the insert row.
     * The current cursor position is remembered while the cursor is positioned
     * on the insert row.
     * 
     * @throws SQLException
     *             if an error occurs
     * @see #moveToCurrentRow
     */
    public void moveToInsertRow() throws SQLException
    {
	checkResultSet();
	resultSet.moveToInsertRow();
    }

    /**
     * Moves the cursor down one row from its current position.
     * 
     * @return <code>true</code> if the new current row is valid; <code>false</code>
     *         if no more rows
     * @throws SQLException
     *             if an error occurs
     */
    public boolean next() throws SQLException
    {
	checkResultSet();
	boolean ret = resultSet.next();
	notifyListeners(CURSOR_MOVED);
	return ret;
    }

    /**
     * Moves the cursor back one row in the row set.
     * 
     * @return <code>true</code> if the new current row is valid; <code>false</code>
     *         if there are no more rows
     * @throws SQLException
     *             if an error occurs
     */
    public boolean previous() throws SQLException
    {
	checkResultSet();
	boolean ret = resultSet.previous();
	notifyListeners(CURSOR_MOVED);
	return ret;
    }

    /**
     * Refreshes the current row with its most recent value in the database.
     * 
     * @throws SQLException
     *             if an error occurs
     */
    public void refreshRow() throws SQLException
    {
	checkResultSet();
	resultSet.refreshRow();
    }

    /**
     * Moves the cursor a relative number of rows, either positive or negative.
     * 
     * @param rows
     *            an <code>int</code> indicating the number of rows to move the
     *            cursor, starting at the current row. A positive number moves
     *            the cursor forward; a negative number moves the cursor
     *            backward.
     * @return <code>true</code> if the cursor moved to a position in this row
     *         set; <code>false</code> if the cursor is before the first row
     *         or after the last row
     * @throws SQLException
     *             if an error occurs
     */
    public boolean relative(int rows) throws SQLException
    {
	checkResultSet();
	return resultSet.relative(rows);
    }

    /**
     * Returns <code>true</code> if the current row has been deleted and
     * deletions are detected by the underlying <code>ResultSet</code>.
     * 
     * @return <code>true</code> if a row has been deleted and deletions are
     *         detected
     * @throws SQLException
     *             if an error occurs
     */
    public boolean rowDeleted() throws SQLException
    {
	checkResultSet();
	return resultSet.rowDeleted();
    }

    /**
     * Returns <code>true</code> if the current row has been inserted. The
     * value returned depends on whether or not the data source can detect
     * inserted rows.
     * 
     * @return <code>true</code> if the current row is not the insert row and
     *         an inserted row is detected; <code>false</code> otherwise
     * @throws SQLException
     *             if an error occurs
     */
    public boolean rowInserted() throws SQLException
    {
	checkResultSet();
	return resultSet.rowInserted();
    }

    /**
     * Returns <code>true</code> if the current row has been updated and
     * updates are detected by the underlying <code>ResultSet</code>.
     * 
     * @return <code>true</code> if this row has been visibly updated and
     *         updates are detected; <code>false</code> otherwise
     * @throws SQLException
     *             if an error occurs
     */
    public boolean rowUpdated() throws SQLException
    {
	checkResultSet();
	return resultSet.rowUpdated();
    }

    /**
     * Gives a hint as to the direction in which the rows in this <code>JDBCRowSet</code>
     * object will be processed.
     * 
     * @param direction
     *            an <code>int</code> specifying the suggested fetch direction;
     *            one of <code>ResultSet.FETCH_FORWARD</code>, <code>ResultSet.FETCH_REVERSE</code>,
     *            or <code>ResultSet.FETCH_UNKNOWN</code>
     * @see #getFetchDirection
     * @throws SQLException
     *             if an error occurs
     */
    public void setFetchDirection(int direction) throws SQLException
    {
	checkResultSet();
	resultSet.setFetchDirection(direction);
    }

    /**
     * Gives the JDBC driver a hint as to the number of rows that should be
     * fetched from the database when more rows are needed.
     * 
     * @param rows
     *            the number of rows to fetch
     * @see #getFetchSize
     * @throws SQLException
     *             if an error occurs or the number of rows specified is
     *             negative
     */
    public void setFetchSize(int rows) throws SQLException
    {
	checkResultSet();
	resultSet.setFetchSize(rows);
    }

    public void updateAsciiStream(int columnIndex, java.io.InputStream x, int length)
	    throws SQLException
    {
	checkResultSet();
	resultSet.updateAsciiStream(columnIndex, x, length);
    }

    public void updateAsciiStream(String columnName, java.io.InputStream x, int length)
	    throws SQLException
    {
	checkResultSet();
	resultSet.updateAsciiStream(columnName, x, length);
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException
    {
	checkResultSet();
	resultSet.updateBigDecimal(columnIndex, x);
    }

    public void updateBigDecimal(String columnName, BigDecimal x) throws SQLException
    {
	checkResultSet();
	resultSet.updateBigDecimal(columnName, x);
    }

    public void updateBinaryStream(String columnName, java.io.InputStream x, int length)
	    throws SQLException
    {
	checkResultSet();
	resultSet.updateBinaryStream(columnName, x, length);
    }

    public void updateBinaryStream(int columnIndex, java.io.InputStream x, int length)
	    throws SQLException
    {
	checkResultSet();
	resultSet.updateBinaryStream(columnIndex, x, length);
    }

    public void updateBoolean(int columnIndex, boolean x) throws SQLException
    {
	checkResultSet();
	resultSet.updateBoolean(columnIndex, x);
    }

    public void updateBoolean(String columnName, boolean x) throws SQLException
    {
	checkResultSet();
	resultSet.updateBoolean(columnName, x);
    }

    public void updateByte(String columnName, byte x) throws SQLException
    {
	checkResultSet();
	resultSet.updateByte(columnName, x);
    }

    public void updateByte(int columnIndex, byte x) throws SQLException
    {
	checkResultSet();
	resultSet.updateByte(columnIndex, x);
    }

    public void updateBytes(String columnName, byte x[]) throws SQLException
    {
	checkResultSet();
	resultSet.updateBytes(columnName, x);
    }

    public void updateBytes(int columnIndex, byte x[]) throws SQLException
    {
	checkResultSet();
	resultSet.updateBytes(columnIndex, x);
    }

    public void updateCharacterStream(String columnName, java.io.Reader x, int length)
	    throws SQLException
    {
	checkResultSet();
	resultSet.updateCharacterStream(columnName, x, length);
    }

    public void updateCharacterStream(int columnIndex, java.io.Reader x, int length)
	    throws SQLException
    {
	checkResultSet();
	resultSet.updateCharacterStream(columnIndex, x, length);
    }

    public void updateDate(String columnName, java.sql.Date x) throws SQLException
    {
	checkResultSet();
	resultSet.updateDate(columnName, x);
    }

    public void updateDate(int columnIndex, java.sql.Date x) throws SQLException
    {
	checkResultSet();
	resultSet.updateDate(columnIndex, x);
    }

    public void updateDouble(int columnIndex, double x) throws SQLException
    {
	checkResultSet();
	resultSet.updateDouble(columnIndex, x);
    }

    public void updateDouble(String columnName, double x) throws SQLException
    {
	checkResultSet();
	resultSet.updateDouble(columnName, x);
    }

    public void updateFloat(int columnIndex, float x) throws SQLException
    {
	checkResultSet();
	resultSet.updateFloat(columnIndex, x);
    }

    public void updateFloat(String columnName, float x) throws SQLException
    {
	checkResultSet();
	resultSet.updateFloat(columnName, x);
    }

    public void updateInt(int columnIndex, int x) throws SQLException
    {
	checkResultSet();
	resultSet.updateInt(columnIndex, x);
    }

    public void updateInt(String columnName, int x) throws SQLException
    {
	checkResultSet();
	resultSet.updateInt(columnName, x);
    }

    public void updateLong(int columnIndex, long x) throws SQLException
    {
	checkResultSet();
	resultSet.updateLong(columnIndex, x);
    }

    public void updateLong(String columnName, long x) throws SQLException
    {
	checkResultSet();
	resultSet.updateLong(columnName, x);
    }

    public void updateNull(String columnName) throws SQLException
    {
	checkResultSet();
	resultSet.updateNull(columnName);
    }

    public void updateNull(int columnIndex) throws SQLException
    {
	checkResultSet();
	resultSet.updateNull(columnIndex);
    }

    public void updateObject(int columnIndex, Object x, int scale) throws SQLException
    {
	checkResultSet();
	resultSet.updateObject(columnIndex, x, scale);
    }

    public void updateObject(String columnName, Object x) throws SQLException
    {
	checkResultSet();
	resultSet.updateObject(columnName, x);
    }

    public void updateObject(String columnName, Object x, int scale) throws SQLException
    {
	checkResultSet();
	resultSet.updateObject(columnName, x, scale);
    }

    public void updateObject(int columnIndex, Object x) throws SQLException
    {
	checkResultSet();
	resultSet.updateObject(columnIndex, x);
    }

    public void updateRow() throws SQLException
    {
	checkResultSet();
	resultSet.updateRow();
	notifyListeners(ROW_CHANGED);
    }

    public void updateShort(int columnIndex, short x) throws SQLException
    {
	checkResultSet();
	resultSet.updateShort(columnIndex, x);
    }

    public void updateShort(String columnName, short x) throws SQLException
    {
	checkResultSet();
	resultSet.updateShort(columnName, x);
    }

    public void updateString(String columnName, String x) throws SQLException
    {
	checkResultSet();
	resultSet.updateString(columnName, x);
    }

    public void updateString(int columnIndex, String x) throws SQLException
    {
	checkResultSet();
	resultSet.updateString(columnIndex, x);
    }

    public void updateTime(int columnIndex, java.sql.Time x) throws SQLException
    {
	checkResultSet();
	resultSet.updateTime(columnIndex, x);
    }

    public void updateTime(String columnName, java.sql.Time x) throws SQLException
    {
	checkResultSet();
	resultSet.updateTime(columnName, x);
    }

    public void updateTimestamp(int columnIndex, java.sql.Timestamp x) throws SQLException
    {
	checkResultSet();
	resultSet.updateTimestamp(columnIndex, x);
    }

    public void updateTimestamp(String columnName, java.sql.Timestamp x) throws SQLException
    {
	checkResultSet();
	resultSet.updateTimestamp(columnName, x);
    }

    public boolean wasNull() throws SQLException
    {
	checkResultSet();
	return resultSet.wasNull();
    }

    /**
     * Fills this <code>JDBCRowSet</code> object with data.
     * <P>
     * Opens the connection if necessary, creates a <code>Statement</code>
     * (or a <code>PreparedStatement</code> if parameters have been set),
     * binds the stored parameters and executes the command. The resulting
     * <code>ResultSet</code> backs this row set until the next execution.
     * 
     * @throws SQLException
     *             if an error occurs obtaining or executing the statement
     */
    public void execute() throws SQLException
    {
	// A connection is opened from the data source name or URL only if none is held, so a
	// connection given to execute(Connection) is used as it is.
	getConnection(); // make sure that the connection has been initialized
	// This local shadows the field. Until the assignment after the query, getStatement() and
	// clearParameters() still see the previous statement. If prepare or executeQuery throws, both
	// the statement and resultSet fields keep their old values.
	Statement statement;
	ResultSet resultSet;
	// A PreparedStatement is used only when at least one parameter slot exists. A command with
	// placeholders but no stored parameters goes through a plain Statement.
	if (params.size() > 0)
	    statement = connection.prepareStatement(command, resultSetType, resultSetConcurrency);
	else
	    statement = connection.createStatement(resultSetType, resultSetConcurrency);
	try
	{
	// A value of -1 means never set and leaves the driver's default. A value of 0 is passed on and
	// means no limit under JDBC.
	if (maxRows >= 0)
	    statement.setMaxRows(maxRows);
	if (queryTimeout >= 0)
	    statement.setQueryTimeout(queryTimeout);
	if (maxFieldSize >= 0)
	    statement.setMaxFieldSize(maxFieldSize);
	statement.setEscapeProcessing(escapeProcessing);
	if (params.size() > 0)
	{
	    PreparedStatement stmt = (PreparedStatement) statement;
	    Object[] params = getParams();
	    // Slots that were never set are left as null by Vector.setSize. They take the plain branch
	    // and are bound with setObject(i + 1, null). Example: after only setInt(3, 7), parameters
	    // 1 and 2 are bound as null and parameter 3 as 7.
	    for (int i = 0; i < params.length; i++)
	    {
		Object val = params[i];
		// Each stored slot is either a plain value, bound with setObject, or an Object[] written
		// by one of the typed setters. Two-element entries are {null, sqlType},
		// {date/time/timestamp, Calendar}, {Reader, length} or {value, sqlType}. Three-element
		// entries are {null, sqlType, typeName}, {InputStream, length, streamTag} or {value,
		// sqlType, scale}. An Object[] passed to setObject(int, Object) is decoded the same way,
		// because its type is all this test sees.
		if (!(val instanceof Object[]))
		    stmt.setObject(i + 1, val); // must be single object param
		else
		{
		    Object[] params2 = (Object[]) val;
		    int len = params2.length;
		    // Both leading elements are read before the length is checked, so every encoded entry
		    // needs at least two elements or this throws ArrayIndexOutOfBoundsException.
		    Object val1 = params2[0];
		    Object val2 = params2[1];
		    if (len == 2)
		    {
			if (val1 == null)
			    stmt.setNull(i + 1, ((Number) val2).intValue());
			else if (val1 instanceof java.sql.Date || val1 instanceof java.sql.Time
				|| val1 instanceof java.sql.Timestamp)
			{
			    // A date, time or timestamp in a two-element entry comes from the Calendar
			    // overloads or from setObject with a target type, so any other second element
			    // is rejected here.
			    if (val2 instanceof Calendar)
			    {
				if (val1 instanceof java.sql.Time)
				    stmt.setTime(i + 1, (java.sql.Time) val1, (Calendar) val2);
				else if (val1 instanceof java.sql.Timestamp)
				    stmt.setTimestamp(i + 1, (java.sql.Timestamp) val1, (Calendar) val2);
				else
				    stmt.setDate(i + 1, (java.sql.Date) val1, (Calendar) val2);
			    }
			    else if (val2 instanceof Number)
				stmt.setObject(i + 1, val1, ((Number) val2).intValue());
			    else
				throw OraDriver.exceptionFactory
					.createError("[JDBCRowSet] Unable to deduce param type.");
			}
			else if (val1 instanceof Reader)
			    stmt.setCharacterStream(i + 1, (Reader) val1, ((Number) val2).intValue());
			else if (val2 instanceof Number)
			    stmt.setObject(i + 1, val1, ((Number) val2).intValue());
		    }
		    else if (len == 3)
		    {
			Object val3 = params2[2];
			if (val1 == null)
			    stmt.setNull(i + 1, ((Number) val2).intValue(), (String) val3);
			else if (val1 instanceof InputStream)
			{
			    int length = ((Number) val2).intValue();
			    // The tag is UNICODE_STREAM_TYPE (0), BINARY_STREAM_TYPE (1) or ASCII_STREAM_TYPE
			    // (2), written by the stream setters. These cases and those constants must stay in
			    // step.
			    switch (((Number) val3).intValue())
			    {
			    case 0:
				stmt.setUnicodeStream(i + 1, (InputStream) val1, length);
				break;
			    case 1:
				stmt.setBinaryStream(i + 1, (InputStream) val1, length);
				break;
			    case 2:
				stmt.setAsciiStream(i + 1, (InputStream) val1, length);
				break;
			    default:
				throw OraDriver.exceptionFactory
					.createErrorWithState(
						"[JDBCRowSet] Unable to deduce parameter type.",
						"S1000");
			    }
			}
			else if (val2 instanceof Number && val3 instanceof Number)
			    stmt.setObject(i + 1, val1, ((Number) val2).intValue(), ((Number) val3)
				    .intValue());
			else
			    throw OraDriver.exceptionFactory.createErrorWithState(
				    "[JDBCRowSet] Unable to deduce param type.", "S1000");
		    }
		}
	    }
	    resultSet = ((PreparedStatement) statement).executeQuery();
	}
	else
	    resultSet = statement.executeQuery(command);
	}
	catch (SQLException e)
	{
	    try
	    {
		statement.close();
	    }
	    catch (SQLException ignored)
	    {
	    }
	    throw e;
	}
	if (this.statement != null)
	{
	    try
	    {
		this.statement.close(); // also closes its result set
	    }
	    catch (SQLException e)
	    {
	    }
	}
	this.resultSet = resultSet;
	this.statement = statement;
	// Listeners hear ROWSET_CHANGED only after both fields refer to the new statement and result.
	notifyListeners(ROWSET_CHANGED);
    }

    /**
     * Uses the given connection from now on and executes the command on it.
     * The previous connection of this row set is not closed.
     * 
     * @param conn
     *            the Connection to use from this point forward; must be current
     *            and open
     * @throws SQLException
     *             if the command cannot be executed or the connection is
     *             unusable
     */
    public void execute(Connection conn) throws SQLException
    {
	// getConnection() returns a held connection unchanged, so the stored transaction isolation,
	// type map and read-only flag are not applied to conn. From here on close() closes conn as
	// well.
	this.connection = conn;
	execute();
    }

    public String getCommand()
    {
	return command;
    }

    public String getDataSourceName()
    {
	return dataSourceName;
    }

    public boolean getEscapeProcessing()
    {
	return escapeProcessing;
    }

    /**
     * Once a statement exists, its own value is reported. Before that, the stored value is
     * reported, or 0 while it is unset (-1).
     */
    public int getMaxFieldSize() throws SQLException
    {
	if (statement != null)
	    return statement.getMaxFieldSize();
	if (maxFieldSize >= 0)
	    return maxFieldSize;
	return 0;
    }

    public int getMaxRows() throws SQLException
    {
	// Before execute(), the stored value is reported, or 0 when unset. Example: setMaxRows(50)
	// before execute() gives 50, and after execute() the statement reports the 50 it was given.
	if (statement != null)
	    return statement.getMaxRows();
	if (maxRows >= 0)
	    return maxRows;
	return 0;
    }

    public String getPassword()
    {
	return password;
    }

    /**
     * Once a statement exists, its own timeout is reported; otherwise the stored value, or 0 while
     * unset.
     */
    public int getQueryTimeout() throws SQLException
    {
	if (statement != null)
	    return statement.getQueryTimeout();
	if (queryTimeout >= 0)
	    return queryTimeout;
	return 0;
    }

    public java.util.Map getTypeMap() throws SQLException
    {
	// An open connection's map wins; otherwise this is the map kept for the next connection.
	if (connection != null)
	    return connection.getTypeMap();
	return typeMap;
    }

    public boolean isReadOnly()
    {
	return readOnly;
    }

    public void addRowSetListener(RowSetListener listener)
    {
	if (listeners == null)
	    listeners = new Vector();
	// There is no duplicate check. A listener added twice is notified twice and must be removed
	// twice.
	listeners.addElement(listener);
    }

    public void removeRowSetListener(RowSetListener listener)
    {
	if (listeners != null)
	    listeners.remove(listener);
    }

    public void clearParameters() throws SQLException
    {
	// Clears both the open prepared statement and the stored slots. With no slots left, the next
	// execute() uses a plain Statement.
	if (statement instanceof PreparedStatement)
	    ((PreparedStatement) statement).clearParameters();
	params.removeAllElements();
    }

    public void setArray(int i, java.sql.Array x)
    {
	// Indexes are 1-based. The list grows with null slots up to the index, and setting the same
	// index again overwrites it. Example: on an empty list, setArray(4, a) makes the size 4 with a
	// in element 3. An index of 0 or below makes setElementAt throw
	// ArrayIndexOutOfBoundsException.
	if (i > params.size())
	    params.setSize(i);
	params.setElementAt(x, i - 1);
    }

    public void setAsciiStream(int parameterIndex, java.io.InputStream x, int length)
    {
	// Stored as {stream, length, ASCII tag}; execute() binds it with setAsciiStream.
	Object value = new Object[3];
	((Object[]) value)[0] = x;
	((Object[]) value)[1] = new Integer(length);
	((Object[]) value)[2] = ASCII_STREAM_TYPE;
	if (parameterIndex > params.size())
	    params.setSize(parameterIndex);
	params.setElementAt(value, parameterIndex - 1);
    }

    public void setBinaryStream(int parameterIndex, java.io.InputStream x, int length)
    {
	// Stored as {stream, length, binary tag}; execute() binds it with setBinaryStream.
	Object value = new Object[3];
	((Object[]) value)[0] = x;
	((Object[]) value)[1] = new Integer(length);
	((Object[]) value)[2] = BINARY_STREAM_TYPE;
	if (parameterIndex > params.size())
	    params.setSize(parameterIndex);
	params.setElementAt(value, parameterIndex - 1);
    }

    public void setBigDecimal(int parameterIndex, BigDecimal x)
    {
	if (parameterIndex > params.size())
	    params.setSize(parameterIndex);
	params.setElementAt(x, parameterIndex - 1);
    }

    public void setBlob(int i, Blob x)
    {
	if (i > params.size())
	    params.setSize(i);
	params.setElementAt(x, i - 1);
    }

    public void setBoolean(int parameterIndex, boolean x)
    {
	if (parameterIndex > params.size())
	    params.setSize(parameterIndex);
	// Primitives are boxed because the Vector holds objects; execute() binds them through
	// setObject.
	params.setElementAt(new Boolean(x), parameterIndex - 1);
    }

    public void setByte(int parameterIndex, byte x)
    {
	if (parameterIndex > params.size())
	    params.setSize(parameterIndex);
	params.setElementAt(new Byte(x), parameterIndex - 1);
    }

    public void setBytes(int parameterIndex, byte[] x)
    {
	if (parameterIndex > params.size())
	    params.setSize(parameterIndex);
	params.setElementAt(x, parameterIndex - 1);
    }

    /**
     * These tags are the third element of stream entries and are matched by the switch in
     * execute(), so their values must not change independently.
     */
    static private Integer UNICODE_STREAM_TYPE = new Integer(0);
    static private Integer BINARY_STREAM_TYPE = new Integer(1);
    static private Integer ASCII_STREAM_TYPE = new Integer(2);

    public void setUnicodeStream(int parameterIndex, java.io.InputStream x, int length)
    {
	// Stored as {stream, length, unicode tag}; execute() binds it with setUnicodeStream.
	Object value = new Object[3];
	((Object[]) value)[0] = x;
	((Object[]) value)[1] = new Integer(length);
	((Object[]) value)[2] = UNICODE_STREAM_TYPE;
	if (parameterIndex > params.size())
	    params.setSize(parameterIndex);
	params.setElementAt(value, parameterIndex - 1);
    }

    public void setCharacterStream(int parameterIndex, java.io.Reader reader, int length)
    {
	// Stored as {reader, length}; execute() recognises it by the Reader in the first element.
	Object value = new Object[2];
	((Object[]) value)[0] = reader;
	((Object[]) value)[1] = new Integer(length);
	if (parameterIndex > params.size())
	    params.setSize(parameterIndex);
	params.setElementAt(value, parameterIndex - 1);
    }

    public void setClob(int i, Clob x)
    {
	if (i > params.size())
	    params.setSize(i);
	params.setElementAt(x, i - 1);
    }

    public void setCommand(String cmd) throws SQLException
    {
	// Changing the command closes the current statement and drops all stored parameters.
	// Parameters must therefore be set after setCommand, not before.
	command = cmd;
	if (statement != null)
	    statement.close();
	statement = null;
	params.removeAllElements();
    }

    public void setConcurrency(int concurrency)
    {
	// Takes effect at the next execute(); the current result set keeps its concurrency.
	resultSetConcurrency = concurrency;
    }

    public void setDataSourceName(String name)
    {
	dataSourceName = name;
	// Clearing the URL makes getConnection() use the JNDI name. An already open connection is not
	// affected.
	url = null;
    }

    public void setDate(int parameterIndex, java.sql.Date x)
    {
	if (parameterIndex > params.size())
	    params.setSize(parameterIndex);
	params.setElementAt(x, parameterIndex - 1);
    }

    public void setDate(int parameterIndex, java.sql.Date x, Calendar cal)
    {
	// The Calendar in the second element routes this entry to setDate with that Calendar.
	Object value = new Object[2];
	((Object[]) value)[0] = x;
	((Object[]) value)[1] = cal;
	if (parameterIndex > params.size())
	    params.setSize(parameterIndex);
	params.setElementAt(value, parameterIndex - 1);
    }

    public void setDouble(int parameterIndex, double x)
    {
	if (parameterIndex > params.size())
	    params.setSize(parameterIndex);
	params.setElementAt(new Double(x), parameterIndex - 1);
    }

    public void setEscapeProcessing(boolean enable)
    {
	// Takes effect at the next execute().
	escapeProcessing = enable;
    }

    public void setFloat(int parameterIndex, float x)
    {
	if (parameterIndex > params.size())
	    params.setSize(parameterIndex);
	params.setElementAt(new Float(x), parameterIndex - 1);
    }

    public void setInt(int parameterIndex, int x)
    {
	if (parameterIndex > params.size())
	    params.setSize(parameterIndex);
	params.setElementAt(new Integer(x), parameterIndex - 1);
    }

    public void setLong(int parameterIndex, long x)
    {
	if (parameterIndex > params.size())
	    params.setSize(parameterIndex);
	params.setElementAt(new Long(x), parameterIndex - 1);
    }

    public void setMaxFieldSize(int max)
    {
	maxFieldSize = max;
    }

    public void setMaxRows(int max)
    {
	maxRows = max;
    }

    public void setNull(int paramIndex, int sqlType, String typeName)
    {
	// A null first element marks SQL NULL. The type name is kept as the third element for the
	// three-argument setNull.
	Object value = new Object[3];
	((Object[]) value)[0] = null;
	((Object[]) value)[1] = new Integer(sqlType);
	((Object[]) value)[2] = typeName;
	if (paramIndex > params.size())
	    params.setSize(paramIndex);
	params.setElementAt(value, paramIndex - 1);
    }

    public void setNull(int parameterIndex, int sqlType)
    {
	// Stored as {null, sqlType}; execute() binds it with the two-argument setNull.
	Object value = new Object[2];
	((Object[]) value)[0] = null;
	((Object[]) value)[1] = new Integer(sqlType);
	if (parameterIndex > params.size())
	    params.setSize(parameterIndex);
	params.setElementAt(value, parameterIndex - 1);
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType)
    {
	// Stored as {x, targetSqlType}; execute() binds it with setObject and that type.
	Object value = new Object[2];
	((Object[]) value)[0] = x;
	((Object[]) value)[1] = new Integer(targetSqlType);
	if (parameterIndex > params.size())
	    params.setSize(parameterIndex);
	params.setElementAt(value, parameterIndex - 1);
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType, int scale)
    {
	// Stored as {x, targetSqlType, scale}. Both numbers are read back as Number, or execute()
	// rejects the entry.
	Object value = new Object[3];
	((Object[]) value)[0] = x;
	((Object[]) value)[1] = new Integer(targetSqlType);
	((Object[]) value)[2] = new Integer(scale);
	if (parameterIndex > params.size())
	    params.setSize(parameterIndex);
	params.setElementAt(value, parameterIndex - 1);
    }

    /**
     * Stored as given. If x is itself an Object[], execute() decodes it as an encoded entry
     * instead of binding it whole.
     */
    public void setObject(int parameterIndex, Object x)
    {
	if (parameterIndex > params.size())
	    params.setSize(parameterIndex);
	params.setElementAt(x, parameterIndex - 1);
    }

    public void setPassword(String password)
    {
	// Used only when a new connection is opened, together with the user name.
	this.password = password;
    }

    public void setQueryTimeout(int seconds)
    {
	queryTimeout = seconds;
    }

    public void setReadOnly(boolean readOnly) throws SQLException
    {
	// Assigned first, so the flag is kept even if the open connection rejects it, and it is
	// applied to every connection opened later.
	this.readOnly = readOnly;
	if (connection != null)
	    connection.setReadOnly(readOnly);
    }

    public void setRef(int i, Ref x)
    {
	if (i > params.size())
	    params.setSize(i);
	params.setElementAt(x, i - 1);
    }

    public void setShort(int parameterIndex, short x)
    {
	if (parameterIndex > params.size())
	    params.setSize(parameterIndex);
	params.setElementAt(new Short(x), parameterIndex - 1);
    }

    public void setString(int parameterIndex, String x)
    {
	if (parameterIndex > params.size())
	    params.setSize(parameterIndex);
	params.setElementAt(x, parameterIndex - 1);
    }

    public void setTime(int parameterIndex, java.sql.Time x)
    {
	if (parameterIndex > params.size())
	    params.setSize(parameterIndex);
	params.setElementAt(x, parameterIndex - 1);
    }

    public void setTime(int parameterIndex, java.sql.Time x, Calendar cal)
    {
	// The Calendar in the second element routes this entry to setTime with that Calendar.
	Object value = new Object[2];
	((Object[]) value)[0] = x;
	((Object[]) value)[1] = cal;
	if (parameterIndex > params.size())
	    params.setSize(parameterIndex);
	params.setElementAt(value, parameterIndex - 1);
    }

    public void setTimestamp(int parameterIndex, java.sql.Timestamp x, Calendar cal)
    {
	// The Calendar in the second element routes this entry to setTimestamp with that Calendar.
	Object value = new Object[2];
	((Object[]) value)[0] = x;
	((Object[]) value)[1] = cal;
	if (parameterIndex > params.size())
	    params.setSize(parameterIndex);
	params.setElementAt(value, parameterIndex - 1);
    }

    public void setTimestamp(int parameterIndex, java.sql.Timestamp x)
    {
	if (parameterIndex > params.size())
	    params.setSize(parameterIndex);
	params.setElementAt(x, parameterIndex - 1);
    }

    /**
     * Returns the transaction isolation property for this row set's
     * <code>Connection</code> object, or
     * <code>Connection.TRANSACTION_READ_COMMITTED</code> if none has been set.
     * 
     * @return an <code>int</code> indicating the transaction isolation level,
     *         which must be one of the following:
     *         <ul>
     *         <li><code>Connection.TRANSACTION_NONE</code>
     *         <li><code>Connection.TRANSACTION_READ_UNCOMMITTED</code>
     *         <li><code>Connection.TRANSACTION_READ_COMMITTED</code>
     *         <li><code>Connection.TRANSACTION_REPEATABLE_READ</code>
     *         <li><code>Connection.TRANSACTION_SERIALIZABLE</code>
     *         </ul>
     * @see #setTransactionIsolation
     */
    public int getTransactionIsolation()
    {
	// A value of -1 means never set. It is reported as READ_COMMITTED without asking the
	// connection, and getConnection() then leaves the connection's level as it is.
	if (transactionIsolation == -1)
	    return Connection.TRANSACTION_READ_COMMITTED;
	return transactionIsolation;
    }

    /**
     * Sets the transaction isolation property for this row set's <code>Connection</code>
     * object to the given constant. It is applied to the current connection,
     * if any, and to connections opened later.
     * 
     * @param level
     *            one of the following <code>Connection</code> constants:
     *            <code>Connection.TRANSACTION_READ_UNCOMMITTED</code>,
     *            <code>Connection.TRANSACTION_READ_COMMITTED</code>,
     *            <code>Connection.TRANSACTION_REPEATABLE_READ</code>, or
     *            <code>Connection.TRANSACTION_SERIALIZABLE</code>.
     * @see #getTransactionIsolation
     * @throws SQLException
     *             if the connection rejects the level
     */
    public void setTransactionIsolation(int level) throws SQLException
    {
	// The field is assigned before the connection call, so it keeps the new level even if the
	// connection rejects it. The level is also applied again to connections opened later.
	this.transactionIsolation = level;
	if (connection != null)
	    connection.setTransactionIsolation(level);
    }

    public void setType(int type)
    {
	// Takes effect at the next execute(); the current result set keeps its type.
	resultSetType = type;
    }

    // applied to the current connection, and again when getConnection() opens one
    public void setTypeMap(java.util.Map map) throws SQLException
    {
	typeMap = map;
	if (connection != null)
	    connection.setTypeMap(map);
    }

    /**
     * Returns the URL of the open connection, or the configured URL if no
     * connection is open.
     * 
     * @return the JDBC URL
     * @throws java.sql.SQLException
     *             if a database access error occurs
     */
    public String getUrl() throws SQLException
    {
	if (connection == null)
	    return url;
	// The open connection's metadata URL can differ from the configured url, for example when the
	// connection came from JNDI or execute(Connection).
	return connection.getMetaData().getURL();
    }

    public void setUrl(String url)
    {
	this.url = url;
	// Clearing the JNDI name makes getConnection() use this URL. An already open connection is not
	// affected.
	dataSourceName = null;
    }

    /**
     * getUsername returns this rowset's username property. The username property
     * identifies the user connecting to the database in a driver-appropriate
     * manner.
     * 
     * @return the user name
     */
    public String getUsername()
    {
	return username;
    }

    /**
     * setUsername sets this rowset's user name property to the given string.
     * 
     * @param username
     *            a user name string
     */
    public void setUsername(String username)
    {
	// Used only when a new connection is opened; an open connection keeps its login.
	this.username = username;
    }

    // JDBCRowSet methods

    /**
     * Returns this <code>JDBCRowSet</code> object's stored parameter values
     * as an array of <code>Objects</code>, ordered by parameter index.
     * 
     * @return the parameter values stored in this <code>JDBCRowSet</code>
     *         object
     */
    public Object[] getParams()
    {
	// toArray returns a new array, so later setter calls do not change it. The encoded Object[]
	// entries inside it are the same instances as in the list.
	return params.toArray();
    }

    /**
     * Returns this <code>JDBCRowSet</code> object's <code>Connection</code>
     * object. If none is open yet, one is obtained from the JNDI data source
     * name or, failing that, from the URL; <code>null</code> is returned if
     * neither is set.
     * 
     * @return the <code>Connection</code> object that was supplied to this <code>JDBCRowSet</code>
     *         object or one created using the values supplied to it, such as
     *         URL, JNDI name etc
     */
    public Connection getConnection() throws SQLException
    {
	// Sources are tried in order: the open connection, then the JNDI name, then the URL. setUrl
	// and setDataSourceName clear each other, so at most one is configured. With neither, null is
	// returned and nothing is opened.
	if (connection != null)
	    return connection;
	if (dataSourceName != null)
	{
	    try
	    {
		InitialContext ctx = new InitialContext();
		DataSource ds = (DataSource) ctx.lookup(dataSourceName);
		// Without a user name, the no-argument getConnection of the data source is used. The
		// password is passed only together with a user name.
		if (username == null)
		    connection = ds.getConnection();
		else
		    connection = ds.getConnection(username, password);
	    }
	    catch (NamingException ne)
	    {
		// Naming failures become SQLException carrying the naming message, so callers deal with
		// SQLException only.
		throw OraDriver.exceptionFactory
			.createError("[JDBCRowSet] Unable to connect to JNDI - " + ne.getMessage());
	    }
	}
	else if (url != null)
	{
	    connection = DriverManager.getConnection(url, username, password);
	}
	// Settings stored while no connection was open are applied here to each newly opened
	// connection. Isolation is applied only if it was set; the read-only flag always is.
	if (connection != null)
	{
	    if (transactionIsolation != -1)
		connection.setTransactionIsolation(transactionIsolation);
	    if (typeMap != null)
		connection.setTypeMap(typeMap);
	    connection.setReadOnly(readOnly);
	}
	return connection;
    }

    /**
     * Sets the parameters of the given <code>PreparedStatement</code>
     * object to the values currently stored in this <code>JDBCRowSet</code>
     * object.
     * 
     * @param preparedStatement
     *            the <code>PreparedStatement</code> object that will have its
     *            parameters set
     */
    private void bindParameters(PreparedStatement preparedStatement) throws SQLException
    {
	// Decodes the stored slots exactly as the loop in execute() does. The two must change
	// together.
	Object[] params = getParams();
	for (int i = 0; i < params.length; i++)
	{
	    Object val = params[i];
	    if (!(val instanceof Object[]))
		preparedStatement.setObject(i + 1, val); // must be single object param
	    else
	    {
		Object[] params2 = (Object[]) val;
		int len = params2.length;
		Object val1 = params2[0];
		Object val2 = params2[1];
		if (len == 2)
		{
		    if (val1 == null)
			preparedStatement.setNull(i + 1, ((Number) val2).intValue());
		    else if (val1 instanceof java.sql.Date || val1 instanceof java.sql.Time
			    || val1 instanceof java.sql.Timestamp)
		    {
			if (val2 instanceof Calendar)
			{
			    if (val1 instanceof java.sql.Time)
				preparedStatement.setTime(i + 1, (java.sql.Time) val1, (Calendar) val2);
			    else if (val1 instanceof java.sql.Timestamp)
				preparedStatement.setTimestamp(i + 1, (java.sql.Timestamp) val1,
					(Calendar) val2);
			    else
				preparedStatement.setDate(i + 1, (java.sql.Date) val1, (Calendar) val2);
			}
			else
			    throw OraDriver.exceptionFactory
				    .createError("[JDBCRowSet] Unable to deduce param type.");
		    }
		    else if (val1 instanceof Reader)
			preparedStatement.setCharacterStream(i + 1, (Reader) val1, ((Number) val2)
				.intValue());
		    else if (val2 instanceof Number)
			preparedStatement.setObject(i + 1, val1, ((Number) val2).intValue());
		}
		else if (len == 3)
		{
		    Object val3 = params2[2];
		    if (val1 == null)
			preparedStatement.setNull(i + 1, ((Number) val2).intValue(), (String) val3);
		    else if (val1 instanceof InputStream)
		    {
			int length = ((Number) val2).intValue();
			switch (((Number) val3).intValue())
			{
			case 0:
			    preparedStatement.setUnicodeStream(i + 1, (InputStream) val1, length);
			    break;
			case 1:
			    preparedStatement.setBinaryStream(i + 1, (InputStream) val1, length);
			    break;
			case 2:
			    preparedStatement.setAsciiStream(i + 1, (InputStream) val1, length);
			    break;
			default:
			    throw OraDriver.exceptionFactory.createErrorWithState(
				    "[JDBCRowSet] Unable to deduce parameter type.", "S1000");
			}
		    }
		    else if (val2 instanceof Number && val3 instanceof Number)
			preparedStatement.setObject(i + 1, val1, ((Number) val2).intValue(),
				((Number) val3).intValue());
		    else
			throw OraDriver.exceptionFactory.createErrorWithState(
				"[JDBCRowSet] Unable to deduce param type.", "S1000");
		}
	    }
	}
    }

    // Handle a set of listeners.
    // rowSetChanged(..) cursorMoved(..) rowChanged(..)
    private void notifyListeners(int NOTIFICATION_TYPE)
    {
	if (listeners != null && listeners.size() > 0)
	{
	    // One event object, with this row set as source, is shared by all listeners of this
	    // notice.
	    RowSetEvent evt = new RowSetEvent(this);
	    Vector v = (Vector) listeners.clone(); // copy, so listeners may change the list while notified
	    int MAX = v.size();
	    for (int i = 0; i < MAX; i++)
	    {
		RowSetListener rs = (RowSetListener) v.elementAt(i);
		// A listener's exception is caught so the remaining listeners are still called. The cursor
		// move or row change that triggered the notice is neither undone nor reported as failed.
		try
		{
		    switch (NOTIFICATION_TYPE)
		    {
		    case CURSOR_MOVED:
			rs.cursorMoved(evt);
			break;
		    case ROW_CHANGED:
			rs.rowChanged(evt);
			break;
		    case ROWSET_CHANGED:
			rs.rowSetChanged(evt);
			break;
		    }
		}
		catch (Exception e)
		{
		    PrintWriter out;
		    // The trace is written only when DriverManager has a log writer; otherwise the
		    // exception is dropped.
		    if ((out = DriverManager.getLogWriter()) != null)
			e.printStackTrace(out);
		}
	    }
	}
    }

    public URL getURL(int parameterIndex) throws SQLException
    {
	checkResultSet();
	return resultSet.getURL(parameterIndex);
    }

    public URL getURL(String parameterName) throws SQLException
    {
	checkResultSet();
	return resultSet.getURL(parameterName);
    }

    public void updateArray(int columnIndex, Array x) throws SQLException
    {
	checkResultSet();
	resultSet.updateArray(columnIndex, x);
    }

    public void updateArray(String columnName, Array x) throws SQLException
    {
	checkResultSet();
	resultSet.updateArray(columnName, x);
    }

    public void updateBlob(int columnIndex, Blob x) throws SQLException
    {
	checkResultSet();
	resultSet.updateBlob(columnIndex, x);
    }

    public void updateBlob(String columnName, Blob x) throws SQLException
    {
	checkResultSet();
	resultSet.updateBlob(columnName, x);
    }

    public void updateClob(int columnIndex, Clob x) throws SQLException
    {
	checkResultSet();
	resultSet.updateClob(columnIndex, x);
    }

    public void updateClob(String columnName, Clob x) throws SQLException
    {
	checkResultSet();
	resultSet.updateClob(columnName, x);
    }

    public void updateRef(int columnIndex, Ref x) throws SQLException
    {
	checkResultSet();
	resultSet.updateRef(columnIndex, x);
    }

    public void updateRef(String columnName, Ref x) throws SQLException
    {
	checkResultSet();
	resultSet.updateRef(columnName, x);
    }

    // JDBC 4.0 ResultSet methods, delegated like the others

    public int getHoldability() throws SQLException
    {
	checkResultSet();
	return resultSet.getHoldability();
    }

    public Reader getNCharacterStream(int columnIndex) throws SQLException
    {
	checkResultSet();
	return resultSet.getNCharacterStream(columnIndex);
    }

    public Reader getNCharacterStream(String columnLabel) throws SQLException
    {
	checkResultSet();
	return resultSet.getNCharacterStream(columnLabel);
    }

    public NClob getNClob(int columnIndex) throws SQLException
    {
	checkResultSet();
	return resultSet.getNClob(columnIndex);
    }

    public NClob getNClob(String columnLabel) throws SQLException
    {
	checkResultSet();
	return resultSet.getNClob(columnLabel);
    }

    public String getNString(int columnIndex) throws SQLException
    {
	checkResultSet();
	return resultSet.getNString(columnIndex);
    }

    public String getNString(String columnLabel) throws SQLException
    {
	checkResultSet();
	return resultSet.getNString(columnLabel);
    }

    public RowId getRowId(int columnIndex) throws SQLException
    {
	checkResultSet();
	return resultSet.getRowId(columnIndex);
    }

    public RowId getRowId(String columnLabel) throws SQLException
    {
	checkResultSet();
	return resultSet.getRowId(columnLabel);
    }

    public SQLXML getSQLXML(int columnIndex) throws SQLException
    {
	checkResultSet();
	return resultSet.getSQLXML(columnIndex);
    }

    public SQLXML getSQLXML(String columnLabel) throws SQLException
    {
	checkResultSet();
	return resultSet.getSQLXML(columnLabel);
    }

    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
    {
	checkResultSet();
	return resultSet.getObject(columnIndex, type);
    }

    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException
    {
	checkResultSet();
	return resultSet.getObject(columnLabel, type);
    }

    public boolean isClosed() throws SQLException
    {
	return resultSet == null || resultSet.isClosed();
    }

    public boolean isWrapperFor(Class<?> iface)
    {
	return iface.isAssignableFrom(getClass());
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
	if (isWrapperFor(iface))
	    return (T) this;
	throw OraDriver.exceptionFactory.createErrorWithState("[JDBCRowSet] " + getClass().getName() + " does not implement " + iface.getName() + ".", "01000");
    }

    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException
    {
	checkResultSet();
	resultSet.updateAsciiStream(columnIndex, x);
	notifyListeners(ROW_CHANGED);
    }

    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException
    {
	checkResultSet();
	resultSet.updateAsciiStream(columnIndex, x, length);
	notifyListeners(ROW_CHANGED);
    }

    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException
    {
	checkResultSet();
	resultSet.updateAsciiStream(columnLabel, x);
	notifyListeners(ROW_CHANGED);
    }

    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException
    {
	checkResultSet();
	resultSet.updateAsciiStream(columnLabel, x, length);
	notifyListeners(ROW_CHANGED);
    }

    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException
    {
	checkResultSet();
	resultSet.updateBinaryStream(columnIndex, x);
	notifyListeners(ROW_CHANGED);
    }

    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException
    {
	checkResultSet();
	resultSet.updateBinaryStream(columnIndex, x, length);
	notifyListeners(ROW_CHANGED);
    }

    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException
    {
	checkResultSet();
	resultSet.updateBinaryStream(columnLabel, x);
	notifyListeners(ROW_CHANGED);
    }

    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException
    {
	checkResultSet();
	resultSet.updateBinaryStream(columnLabel, x, length);
	notifyListeners(ROW_CHANGED);
    }

    public void updateBlob(int columnIndex, InputStream x) throws SQLException
    {
	checkResultSet();
	resultSet.updateBlob(columnIndex, x);
	notifyListeners(ROW_CHANGED);
    }

    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException
    {
	checkResultSet();
	resultSet.updateBlob(columnIndex, x, length);
	notifyListeners(ROW_CHANGED);
    }

    public void updateBlob(String columnLabel, InputStream x) throws SQLException
    {
	checkResultSet();
	resultSet.updateBlob(columnLabel, x);
	notifyListeners(ROW_CHANGED);
    }

    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException
    {
	checkResultSet();
	resultSet.updateBlob(columnLabel, x, length);
	notifyListeners(ROW_CHANGED);
    }

    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException
    {
	checkResultSet();
	resultSet.updateCharacterStream(columnIndex, x);
	notifyListeners(ROW_CHANGED);
    }

    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException
    {
	checkResultSet();
	resultSet.updateCharacterStream(columnIndex, x, length);
	notifyListeners(ROW_CHANGED);
    }

    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException
    {
	checkResultSet();
	resultSet.updateCharacterStream(columnLabel, x);
	notifyListeners(ROW_CHANGED);
    }

    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException
    {
	checkResultSet();
	resultSet.updateCharacterStream(columnLabel, x, length);
	notifyListeners(ROW_CHANGED);
    }

    public void updateClob(int columnIndex, Reader x) throws SQLException
    {
	checkResultSet();
	resultSet.updateClob(columnIndex, x);
	notifyListeners(ROW_CHANGED);
    }

    public void updateClob(int columnIndex, Reader x, long length) throws SQLException
    {
	checkResultSet();
	resultSet.updateClob(columnIndex, x, length);
	notifyListeners(ROW_CHANGED);
    }

    public void updateClob(String columnLabel, Reader x) throws SQLException
    {
	checkResultSet();
	resultSet.updateClob(columnLabel, x);
	notifyListeners(ROW_CHANGED);
    }

    public void updateClob(String columnLabel, Reader x, long length) throws SQLException
    {
	checkResultSet();
	resultSet.updateClob(columnLabel, x, length);
	notifyListeners(ROW_CHANGED);
    }

    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException
    {
	checkResultSet();
	resultSet.updateNCharacterStream(columnIndex, x);
	notifyListeners(ROW_CHANGED);
    }

    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException
    {
	checkResultSet();
	resultSet.updateNCharacterStream(columnIndex, x, length);
	notifyListeners(ROW_CHANGED);
    }

    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException
    {
	checkResultSet();
	resultSet.updateNCharacterStream(columnLabel, x);
	notifyListeners(ROW_CHANGED);
    }

    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException
    {
	checkResultSet();
	resultSet.updateNCharacterStream(columnLabel, x, length);
	notifyListeners(ROW_CHANGED);
    }

    public void updateNClob(int columnIndex, Reader x) throws SQLException
    {
	checkResultSet();
	resultSet.updateNClob(columnIndex, x);
	notifyListeners(ROW_CHANGED);
    }

    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException
    {
	checkResultSet();
	resultSet.updateNClob(columnIndex, x, length);
	notifyListeners(ROW_CHANGED);
    }

    public void updateNClob(String columnLabel, Reader x) throws SQLException
    {
	checkResultSet();
	resultSet.updateNClob(columnLabel, x);
	notifyListeners(ROW_CHANGED);
    }

    public void updateNClob(String columnLabel, Reader x, long length) throws SQLException
    {
	checkResultSet();
	resultSet.updateNClob(columnLabel, x, length);
	notifyListeners(ROW_CHANGED);
    }

    public void updateNClob(int columnIndex, NClob x) throws SQLException
    {
	checkResultSet();
	resultSet.updateNClob(columnIndex, x);
	notifyListeners(ROW_CHANGED);
    }

    public void updateNClob(String columnLabel, NClob x) throws SQLException
    {
	checkResultSet();
	resultSet.updateNClob(columnLabel, x);
	notifyListeners(ROW_CHANGED);
    }

    public void updateNString(int columnIndex, String x) throws SQLException
    {
	checkResultSet();
	resultSet.updateNString(columnIndex, x);
	notifyListeners(ROW_CHANGED);
    }

    public void updateNString(String columnLabel, String x) throws SQLException
    {
	checkResultSet();
	resultSet.updateNString(columnLabel, x);
	notifyListeners(ROW_CHANGED);
    }

    public void updateRowId(int columnIndex, RowId x) throws SQLException
    {
	checkResultSet();
	resultSet.updateRowId(columnIndex, x);
	notifyListeners(ROW_CHANGED);
    }

    public void updateRowId(String columnLabel, RowId x) throws SQLException
    {
	checkResultSet();
	resultSet.updateRowId(columnLabel, x);
	notifyListeners(ROW_CHANGED);
    }

    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException
    {
	checkResultSet();
	resultSet.updateSQLXML(columnIndex, x);
	notifyListeners(ROW_CHANGED);
    }

    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException
    {
	checkResultSet();
	resultSet.updateSQLXML(columnLabel, x);
	notifyListeners(ROW_CHANGED);
    }

    // JDBC 4.0 parameter setters: stored by position like the others and bound with setObject

    public void setNString(int parameterIndex, String value)
    {
	if (parameterIndex > params.size())
	    params.setSize(parameterIndex);
	params.setElementAt(value, parameterIndex - 1);
    }

    public void setNClob(int parameterIndex, NClob value)
    {
	if (parameterIndex > params.size())
	    params.setSize(parameterIndex);
	params.setElementAt(value, parameterIndex - 1);
    }

    public void setRowId(int parameterIndex, RowId x)
    {
	if (parameterIndex > params.size())
	    params.setSize(parameterIndex);
	params.setElementAt(x, parameterIndex - 1);
    }

    public void setSQLXML(int parameterIndex, SQLXML xmlObject)
    {
	if (parameterIndex > params.size())
	    params.setSize(parameterIndex);
	params.setElementAt(xmlObject, parameterIndex - 1);
    }

    public void setURL(int parameterIndex, URL x)
    {
	if (parameterIndex > params.size())
	    params.setSize(parameterIndex);
	params.setElementAt(x, parameterIndex - 1);
    }

    public void setAsciiStream(int parameterIndex, InputStream x)
    {
	setAsciiStream(parameterIndex, x, -1);
    }

    public void setBinaryStream(int parameterIndex, InputStream x)
    {
	setBinaryStream(parameterIndex, x, -1);
    }

    public void setBlob(int parameterIndex, InputStream x)
    {
	setBinaryStream(parameterIndex, x, -1);
    }

    public void setBlob(int parameterIndex, InputStream x, long length)
    {
	setBinaryStream(parameterIndex, x, (int) length);
    }

    public void setCharacterStream(int parameterIndex, Reader reader)
    {
	setCharacterStream(parameterIndex, reader, -1);
    }

    public void setClob(int parameterIndex, Reader reader)
    {
	setCharacterStream(parameterIndex, reader, -1);
    }

    public void setClob(int parameterIndex, Reader reader, long length)
    {
	setCharacterStream(parameterIndex, reader, (int) length);
    }

    public void setNCharacterStream(int parameterIndex, Reader reader)
    {
	setCharacterStream(parameterIndex, reader, -1);
    }

    public void setNCharacterStream(int parameterIndex, Reader reader, long length)
    {
	setCharacterStream(parameterIndex, reader, (int) length);
    }

    public void setNClob(int parameterIndex, Reader reader)
    {
	setCharacterStream(parameterIndex, reader, -1);
    }

    public void setNClob(int parameterIndex, Reader reader, long length)
    {
	setCharacterStream(parameterIndex, reader, (int) length);
    }

    /**
     * Parameters are bound by their index in execute(), so names are not supported.
     */
    private static SQLException namedParameter()
    {
	return OraDriver.exceptionFactory.createErrorWithState("[JDBCRowSet] Named parameters are not supported.", "0A000");
    }

    public void setAsciiStream(String parameterName, InputStream x) throws SQLException
    {
	throw namedParameter();
    }

    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException
    {
	throw namedParameter();
    }

    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException
    {
	throw namedParameter();
    }

    public void setBinaryStream(String parameterName, InputStream x) throws SQLException
    {
	throw namedParameter();
    }

    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException
    {
	throw namedParameter();
    }

    public void setBlob(String parameterName, Blob x) throws SQLException
    {
	throw namedParameter();
    }

    public void setBlob(String parameterName, InputStream x) throws SQLException
    {
	throw namedParameter();
    }

    public void setBlob(String parameterName, InputStream x, long length) throws SQLException
    {
	throw namedParameter();
    }

    public void setBoolean(String parameterName, boolean x) throws SQLException
    {
	throw namedParameter();
    }

    public void setByte(String parameterName, byte x) throws SQLException
    {
	throw namedParameter();
    }

    public void setBytes(String parameterName, byte[] x) throws SQLException
    {
	throw namedParameter();
    }

    public void setCharacterStream(String parameterName, Reader reader) throws SQLException
    {
	throw namedParameter();
    }

    public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException
    {
	throw namedParameter();
    }

    public void setClob(String parameterName, Clob x) throws SQLException
    {
	throw namedParameter();
    }

    public void setClob(String parameterName, Reader reader) throws SQLException
    {
	throw namedParameter();
    }

    public void setClob(String parameterName, Reader reader, long length) throws SQLException
    {
	throw namedParameter();
    }

    public void setDate(String parameterName, java.sql.Date x) throws SQLException
    {
	throw namedParameter();
    }

    public void setDate(String parameterName, java.sql.Date x, Calendar cal) throws SQLException
    {
	throw namedParameter();
    }

    public void setDouble(String parameterName, double x) throws SQLException
    {
	throw namedParameter();
    }

    public void setFloat(String parameterName, float x) throws SQLException
    {
	throw namedParameter();
    }

    public void setInt(String parameterName, int x) throws SQLException
    {
	throw namedParameter();
    }

    public void setLong(String parameterName, long x) throws SQLException
    {
	throw namedParameter();
    }

    public void setNCharacterStream(String parameterName, Reader value) throws SQLException
    {
	throw namedParameter();
    }

    public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException
    {
	throw namedParameter();
    }

    public void setNClob(String parameterName, NClob value) throws SQLException
    {
	throw namedParameter();
    }

    public void setNClob(String parameterName, Reader reader) throws SQLException
    {
	throw namedParameter();
    }

    public void setNClob(String parameterName, Reader reader, long length) throws SQLException
    {
	throw namedParameter();
    }

    public void setNString(String parameterName, String value) throws SQLException
    {
	throw namedParameter();
    }

    public void setNull(String parameterName, int sqlType) throws SQLException
    {
	throw namedParameter();
    }

    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException
    {
	throw namedParameter();
    }

    public void setObject(String parameterName, Object x) throws SQLException
    {
	throw namedParameter();
    }

    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException
    {
	throw namedParameter();
    }

    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException
    {
	throw namedParameter();
    }

    public void setRowId(String parameterName, RowId x) throws SQLException
    {
	throw namedParameter();
    }

    public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException
    {
	throw namedParameter();
    }

    public void setShort(String parameterName, short x) throws SQLException
    {
	throw namedParameter();
    }

    public void setString(String parameterName, String x) throws SQLException
    {
	throw namedParameter();
    }

    public void setTime(String parameterName, java.sql.Time x) throws SQLException
    {
	throw namedParameter();
    }

    public void setTime(String parameterName, java.sql.Time x, Calendar cal) throws SQLException
    {
	throw namedParameter();
    }

    public void setTimestamp(String parameterName, java.sql.Timestamp x) throws SQLException
    {
	throw namedParameter();
    }

    public void setTimestamp(String parameterName, java.sql.Timestamp x, Calendar cal) throws SQLException
    {
	throw namedParameter();
    }
}
