/*
 * Holds a query result in memory as a list of Object arrays and exposes it through both the JDBC
 * ResultSet and ResultSetMetaData interfaces from one object. Rows come either from copying every
 * row of another result set, which is then closed, or from a caller that supplies column names and
 * appends rows with addRow. One cursor index, with two negative sentinels for before-first and
 * after-last, is moved by the navigation methods and read by getObject, which all working value
 * getters go through. A getter therefore succeeds only after next, first, last, absolute, relative
 * or previous has landed on a row. Typed getters convert the stored object through its string
 * form, and lookups by name upper-case the name and map it to a 1-based position. Updates,
 * streams, dates and most metadata calls throw SQLException, while the stream-based update
 * overloads with no throws clause have empty bodies.
 */
package com.inet.ora;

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
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * A read-only {@link ResultSet} that keeps all rows in memory and serves as its own
 * {@link ResultSetMetaData}. Column names are stored in upper case.
 */
class MemoryResultSet implements ResultSet, ResultSetMetaData 
{
	/**
	 * Upper-case column names in column order; position i here matches position i of every row
	 * array, and the metadata methods read the same array.
	 */
	private String[] columnNames;

	/**
	 * Each element is an Object[] with one entry per column, kept in insertion order; the list
	 * index is the 0-based row number used by rowIndex.
	 */
	private ArrayList rows = new ArrayList();

	/**
	 * Both sentinels are negative so they can never equal a real 0-based row index; after-last is
	 * -2 rather than a value past the end, so its meaning does not shift when rows are added.
	 */
	private final static int AFTER_LAST = -2;

	private final static int BEFORE_FIRST = -1;

	/**
	 * Either a 0-based index into rows or one of the two sentinels; every navigation method ends
	 * by leaving it in one of these states.
	 */
	private int rowIndex = BEFORE_FIRST;

	/**
	 * Keeps a reference to the caller's array and upper-cases its entries in place, so the caller
	 * sees the changed names too. Rows must be added afterwards through addRow, each with as many
	 * entries as there are names.
	 */
	MemoryResultSet(String[] columnNames)
	{
		this.columnNames = columnNames;
		for(int i=0; i<columnNames.length; i++)
		{
			this.columnNames[i] = columnNames[i].toUpperCase();
		}
	}
	
    /**
     * Creates a {@link MemoryResultSet} from a normal {@link ResultSet}. The source resultset
     * is closed and can't be used anymore.
     */
    MemoryResultSet(ResultSet source) throws SQLException
    {
        // Names are read before any row is fetched, so the column count fixes the length of every
        // copied row array.
        ResultSetMetaData info = source.getMetaData();
        int columnCount = info.getColumnCount();
        columnNames = new String[columnCount];
		for(int i=0; i<columnNames.length; i++)
		{
			// The column name, not the label, is taken, so an alias given in the query only shows
			// up here if the source driver reports it as the name.
			columnNames[i] = info.getColumnName(i+1).toUpperCase();
		}
        // If next or getObject fails part way, the exception still propagates, but the finally
        // block closes the source first.
        try
        {
        while(source.next())
        {
        	Object[] row = new Object[columnCount];
        	for(int i=0; i<row.length; i++)
        	{
        		// Values are kept exactly as the source driver returns them; the typed getters
        		// later convert them through toString.
        		row[i] = source.getObject(i+1);
        	}
        	addRow(row);
        }
        }
        finally
        {
        // Once all rows are copied, a failing close does not make the result any less complete.
        try
        {
            source.close();
        }
        catch(SQLException ex)
        {
        	// close should be done, but if close fails we can still
        	// return a valid result
        }
        }
    }
     
    /**
     * Starts with no column names and no rows.
     */
    public MemoryResultSet()
    {
    	columnNames=null;
    }

    /**
     * The array is stored as given, so later changes to it by the caller show up in this result
     * set. Row length is not checked against the column count.
     */
    final void addRow(Object[] row)
	{
		rows.add(row);
	}

	public int getConcurrency() throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public int getFetchDirection() throws SQLException {
		throw new SQLException("unsupported method call");
	}

	/**
	 * Rows are already in memory, so fetch size has no meaning here; setFetchSize is likewise
	 * ignored.
	 */
	public int getFetchSize() {
		return 0;
	}

	/**
	 * Converts the 0-based index to the 1-based JDBC row number, for example rowIndex 0 gives row
	 * 1; both sentinel positions report 0.
	 */
	public int getRow() {
		if (rowIndex == BEFORE_FIRST || rowIndex == AFTER_LAST)
			return 0;
		return rowIndex + 1;
	}

	/**
	 * Reports scroll-insensitive because the rows are a fixed snapshot in memory and the cursor
	 * can move both ways.
	 */
	public int getType() {
		return TYPE_SCROLL_INSENSITIVE;
	}

	/**
	 * Works on an empty result too; only the cursor changes.
	 */
	public void afterLast() {
		rowIndex = AFTER_LAST;

	}

	public void beforeFirst() {
		rowIndex = BEFORE_FIRST;
	}

	public void cancelRowUpdates() throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public void clearWarnings() {
	}

	/**
	 * Releases nothing and does not touch the rows or cursor, so the data stays readable after
	 * close.
	 */
	public void close() {
	}

	public void deleteRow() throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public void insertRow() throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public void moveToCurrentRow() throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public void moveToInsertRow() throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public void refreshRow() throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public void updateRow() throws SQLException {
		throw new SQLException("unsupported method call");
	}

	/**
	 * On an empty result the cursor is left where it was and false is returned.
	 */
	public boolean first() {
		if (rows.size() > 0) {
			rowIndex = 0;
			return true;
		} else
			return false;
	}

	public boolean isAfterLast() {
		if (rowIndex == AFTER_LAST)
			return true;
		return false;
	}

	public boolean isBeforeFirst() {
		if (rowIndex == BEFORE_FIRST)
			return true;
		return false;
	}

	public boolean isFirst() {
		if (rowIndex == 0)
			return true;
		return false;
	}

	/**
	 * The size check is needed because on an empty result size - 1 is -1, the same value as
	 * BEFORE_FIRST, which would otherwise make a before-first cursor report as last.
	 */
	public boolean isLast() {
		if (rows.size() > 0 && rowIndex == rows.size() - 1) {
			return true;
		}
		return false;
	}

	/**
	 * On an empty result size - 1 is -1, which equals BEFORE_FIRST, so the cursor lands before the
	 * first row and false is returned; with 3 rows it lands on index 2.
	 */
	public boolean last() {
		rowIndex = rows.size() - 1;
		if (rows.size() > 0) {
			return true;
		}
		return false;
	}

	public boolean next() {
		// After-last must not be incremented: -2 + 1 would become -1 and silently move the cursor
		// back to before-first.
		if (rowIndex != AFTER_LAST)
			rowIndex++;
		// Stepping past the end switches to the sentinel; for example with 2 rows, index 1 becomes
		// 2, which is not a row, so the cursor becomes after-last and stays there on further
		// calls.
		if (rowIndex >= rows.size()) {
			rowIndex = AFTER_LAST;
		}
		if (rows.size() > 0 && rowIndex != AFTER_LAST) {
			return true;
		}
		return false;
	}

	/**
	 * Mirror of next: from after-last the cursor steps back onto the last row, and from the first
	 * row it falls to before-first.
	 */
	public boolean previous() {
		// Treating after-last as position size makes the following decrement land on the last row;
		// with 3 rows, 3 becomes 2. On an empty result 0 becomes -1, which is before-first.
		if (rowIndex == AFTER_LAST)
			rowIndex = rows.size();
		rowIndex--;
		if (rowIndex < 0 ) {
			rowIndex = BEFORE_FIRST;
		}
		if (rows.size() > 0 && rowIndex != BEFORE_FIRST) {
			return true;
		}
		return false;
	}

	public boolean rowDeleted() throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public boolean rowInserted() throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public boolean rowUpdated() throws SQLException {
		throw new SQLException("unsupported method call");
	}

	/**
	 * Always throws, so a caller cannot use it to tell SQL NULL from a returned 0; getObject
	 * returning null is the way to detect a null value.
	 */
	public boolean wasNull() throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public byte getByte(int columnIndex) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	/**
	 * A null value gives 0; any other value is parsed from its toString form, so an unparsable
	 * string raises NumberFormatException rather than SQLException.
	 */
	public double getDouble(int columnIndex) throws SQLException {
		Object value = getObject(columnIndex);
		if (value != null)
			return Double.parseDouble(value.toString());
		else
			return 0;
	}

	public float getFloat(int columnIndex) throws SQLException {
		Object value = getObject(columnIndex);
		if (value != null)
			return Float.parseFloat(value.toString());
		else
			return 0;
	}

	/**
	 * Parsing goes through toString, so a BigDecimal of 12.50 becomes the text 12.50, which
	 * Integer.parseInt rejects with NumberFormatException; only values whose text is a plain
	 * integer work here and in getLong and getShort.
	 */
	public int getInt(int columnIndex) throws SQLException {
		Object value = getObject(columnIndex);
		if (value != null)
			return Integer.parseInt(value.toString());
		else
			return 0;
	}

	public long getLong(int columnIndex) throws SQLException {
		Object value = getObject(columnIndex);
		if (value != null)
			return Long.parseLong(value.toString());
		else
			return 0;
	}

	public short getShort(int columnIndex) throws SQLException {
		Object value = getObject(columnIndex);
		if (value != null)
			return Short.parseShort(value.toString());
		else
			return 0;
	}

	public void setFetchDirection(int direction) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	/**
	 * Ignored for the same reason getFetchSize returns 0.
	 */
	public void setFetchSize(int rows) {
	}

	public void updateNull(int columnIndex) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	/**
	 * Takes a 1-based row number; for example with 3 rows, absolute(2) sets index 1 and returns
	 * true, absolute(0) or any negative number goes before-first, and absolute(4) goes after-last.
	 */
	public boolean absolute(int row) {
		rowIndex = row - 1;
		if (rowIndex < 0) {
			rowIndex = BEFORE_FIRST;
		}
		// Checked after the negative case so that on an empty result a cursor already set to -1
		// stays before-first, since -1 is not greater than size - 1, which is also -1.
		if (rowIndex > rows.size() - 1) {
			rowIndex = AFTER_LAST;
		}
		if (rowIndex == BEFORE_FIRST || rowIndex == AFTER_LAST) {
			return false;
		}
		return true;
	}

	/**
	 * True only when the value's text parses as true ignoring case, so a stored number 1 or the
	 * string Y yields false, as does null.
	 */
	public boolean getBoolean(int columnIndex) throws SQLException {
		Object value = getObject(columnIndex);
		return value != null && Boolean.parseBoolean(value.toString());
	}

	/**
	 * The parameter shadows the rows field, which is why the list is reached through this.rows
	 * here. Before-first counts as position -1, so relative(1) from there lands on the first row.
	 */
	public boolean relative(int rows) {
		// Starting from after-last counts as position size, so with 3 rows relative(-1) lands on
		// index 2, the last row; any target outside 0 to size - 1 ends on the matching sentinel
		// and returns false.
		if (rowIndex == AFTER_LAST)
			rowIndex = this.rows.size();
		rowIndex += rows;
		if (rowIndex < 0) {
			rowIndex = BEFORE_FIRST;
		}
		if (rowIndex > this.rows.size() - 1) {
			rowIndex = AFTER_LAST;
		}
		if (rowIndex == BEFORE_FIRST || rowIndex == AFTER_LAST) {
			return false;
		}
		return true;
	}

	public byte[] getBytes(int columnIndex) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public void updateByte(int columnIndex, byte x) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public void updateDouble(int columnIndex, double x) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public void updateFloat(int columnIndex, float x) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public void updateInt(int columnIndex, int x) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public void updateLong(int columnIndex, long x) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public void updateShort(int columnIndex, short x) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public void updateAsciiStream(int columnIndex, InputStream x, int length)
			throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length)
			throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public Reader getCharacterStream(int columnIndex) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length)
			throws SQLException {
		throw new SQLException("unsupported method call");

	}

	/**
	 * The single point through which the value getters read data. The column index is 1-based and
	 * is not range-checked, so 0 or a number above the row length raises
	 * ArrayIndexOutOfBoundsException rather than SQLException.
	 */
	public Object getObject(int columnIndex) throws SQLException {
		if (rowIndex == BEFORE_FIRST || rowIndex == AFTER_LAST)
			throw new SQLException("Cursor position is not in a valid row");
		return ((Object[]) rows.get(rowIndex))[columnIndex - 1];
	}

    /**
     * Sets a value in the current row.
     */
	private void setObject(Object value, int columnIndex) throws SQLException {
		if (rowIndex == BEFORE_FIRST || rowIndex == AFTER_LAST)
			throw new SQLException("Cursor position is not in a valid row");
		((Object[]) rows.get(rowIndex))[columnIndex - 1] = value;
	}

	public void updateObject(int columnIndex, Object x) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public void updateObject(int columnIndex, Object x, int scale)
			throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public String getCursorName() throws SQLException {
		throw new SQLException("unsupported method call");
	}

	/**
	 * Unlike the numeric getters, a null value stays null here instead of becoming a default.
	 */
	public String getString(int columnIndex) throws SQLException {
		Object value = getObject(columnIndex);
		if (value != null)
			return value.toString();
		else
			return null;
	}

	public void updateString(int columnIndex, String x) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public byte getByte(String columnName) throws SQLException {
		throw new SQLException("unsupported method call");
	}
	
	/**
	 * The name must already be upper case. The scan is linear and the first match wins, so with
	 * duplicate names only the first column can be reached by name. The result is 0-based; an
	 * unknown name fails.
	 */
	private int columnIndex(String columnName) throws SQLException
	{
		for(int i=0; i<columnNames.length; i++)
		{
			if( columnName.equals(columnNames[i]) )
			{
				return i;
			}
		}
		throw new SQLException("Invalid column name. <" + columnName + ">", "42S22");
	}

	/**
	 * By-name getters upper-case the name, find its 0-based position, add 1 and call the
	 * index-based getter, so name matching is effectively case-insensitive; an unknown name fails
	 * with SQL state 42S22.
	 */
	public double getDouble(String columnName) throws SQLException {
		return getDouble(1+columnIndex(columnName.toUpperCase()));
	}

	public float getFloat(String columnName) throws SQLException {
		return getFloat(1+columnIndex(columnName.toUpperCase()));
	}

	/**
	 * For example with columns ID and NAME, findColumn("name") upper-cases to NAME, finds position
	 * 1 and returns 2.
	 */
	public int findColumn(String columnName) throws SQLException {
		return 1+columnIndex(columnName.toUpperCase());
	}

	public int getInt(String columnName) throws SQLException {
		return getInt(1+columnIndex(columnName.toUpperCase()));
	}

	public long getLong(String columnName) throws SQLException {
		return getLong(1+columnIndex(columnName.toUpperCase()));
	}

	public short getShort(String columnName) throws SQLException {
		return getShort(1+columnIndex(columnName.toUpperCase()));
	}

	public void updateNull(String columnName) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public boolean getBoolean(String columnName) throws SQLException {
		return getBoolean(1+columnIndex(columnName.toUpperCase()));
	}

	public byte[] getBytes(String columnName) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public void updateByte(String columnName, byte x) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public void updateDouble(String columnName, double x) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public void updateFloat(String columnName, float x) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public void updateInt(String columnName, int x) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public void updateLong(String columnName, long x) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public void updateShort(String columnName, short x) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public void updateBoolean(String columnName, boolean x) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public void updateBytes(String columnName, byte[] x) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public BigDecimal getBigDecimal(int columnIndex, int scale)
			throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x)
			throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public URL getURL(int columnIndex) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public Array getArray(int arg0) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public void updateArray(int arg0, Array arg1) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public Blob getBlob(int arg0) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public void updateBlob(int arg0, Blob arg1) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public Clob getClob(int arg0) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public void updateClob(int arg0, Clob arg1) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public Date getDate(int arg0) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public void updateDate(int arg0, Date arg1) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public Ref getRef(int arg0) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public void updateRef(int arg0, Ref arg1) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	/**
	 * The same object serves as its metadata, so column names reported there are the stored
	 * upper-case names.
	 */
	public ResultSetMetaData getMetaData() {
		return this;
	}

	public SQLWarning getWarnings() throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public Statement getStatement() throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public Time getTime(int arg0) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public void updateTime(int arg0, Time arg1) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public Timestamp getTimestamp(int arg0) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public void updateTimestamp(int arg0, Timestamp arg1) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public InputStream getAsciiStream(String arg0) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public InputStream getBinaryStream(String arg0) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public InputStream getUnicodeStream(String arg0) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public void updateAsciiStream(String arg0, InputStream arg1, int arg2)
			throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public void updateBinaryStream(String arg0, InputStream arg1, int arg2)
			throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public Reader getCharacterStream(String arg0) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public void updateCharacterStream(String arg0, Reader arg1, int arg2)
			throws SQLException {
		throw new SQLException("unsupported method call");

	}

	/**
	 * Same lookup as the other by-name getters; with duplicate names only the first matching
	 * column is returned.
	 */
	public Object getObject(String columnName) throws SQLException {
		return getObject(1+columnIndex(columnName.toUpperCase()));
	}

	public void updateObject(String arg0, Object arg1) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public void updateObject(String arg0, Object arg1, int arg2)
			throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public Object getObject(int arg0, Map arg1) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public String getString(String columnName) throws SQLException {
		return getString(1+columnIndex(columnName.toUpperCase()));
	}

	public void updateString(String arg0, String arg1) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public BigDecimal getBigDecimal(String arg0) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public BigDecimal getBigDecimal(String arg0, int arg1) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public void updateBigDecimal(String arg0, BigDecimal arg1)
			throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public URL getURL(String arg0) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public Array getArray(String arg0) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public void updateArray(String arg0, Array arg1) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public Blob getBlob(String arg0) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public void updateBlob(String arg0, Blob arg1) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public Clob getClob(String arg0) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public void updateClob(String arg0, Clob arg1) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public Date getDate(String arg0) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public void updateDate(String arg0, Date arg1) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public Date getDate(int arg0, Calendar arg1) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public Ref getRef(String arg0) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public void updateRef(String arg0, Ref arg1) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public Time getTime(String arg0) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public void updateTime(String arg0, Time arg1) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public Time getTime(int arg0, Calendar arg1) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public Timestamp getTimestamp(String arg0) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public void updateTimestamp(String arg0, Timestamp arg1) throws SQLException {
		throw new SQLException("unsupported method call");

	}

	public Timestamp getTimestamp(int arg0, Calendar arg1) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public Object getObject(String arg0, Map arg1) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public Date getDate(String arg0, Calendar arg1) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public Time getTime(String arg0, Calendar arg1) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public Timestamp getTimestamp(String arg0, Calendar arg1)
			throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public RowId getRowId(int columnIndex) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public RowId getRowId(String columnName) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public void updateRowId(String columnName, RowId x) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public int getHoldability() throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public boolean isClosed() throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public void updateNString(int columnIndex, String nString) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public void updateNString(String columnLabel, String nString) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public NClob getNClob(int columnIndex) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public NClob getNClob(String columnLabel) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public Object unwrap(Class iface) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
		throw new SQLException("unsupported method call");
	}

	/**
	 * National-character strings are read the same way as ordinary strings, since values are kept
	 * as plain Java objects.
	 */
	public String getNString(int columnIndex) throws SQLException {
		return getString(columnIndex);
	}

	public String getNString(String columnLabel) throws SQLException {
		return getString(columnLabel);
	}

	/**
	 * Delegates to getCharacterStream, which throws, so this always fails as well.
	 */
	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		return getCharacterStream(columnIndex);
	}

	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		return getCharacterStream(columnLabel);
	}

    /**
     * Shared by the metadata methods; because the compiler cannot see that it always throws, each
     * caller still needs a return statement after the call.
     */
    private static void throwUnsupported() throws SQLException
    {
        throw new SQLException("unsupported method call");
    }


    private static void throwUnsupportedAlt() throws SQLException
    {
        throw new SQLException("unsupported method call");
    }

	/**
	 * Taken from the length of the name array, not from the row arrays.
	 */
	public int getColumnCount() {
		return columnNames.length;
	}

	public boolean isAutoIncrement(int column) throws SQLException {
		// Never reached, since the call above always throws; it only satisfies the compiler's
		// requirement for a return value.
		throwUnsupported();
		return false;
	}

	public boolean isCaseSensitive(int column) throws SQLException {
		throwUnsupported();
		return false;
	}

	public boolean isSearchable(int column) throws SQLException {
		throwUnsupported();
		return false;
	}

	public boolean isCurrency(int column) throws SQLException {
		throwUnsupported();
		return false;
	}

	public int isNullable(int column) throws SQLException {
		throwUnsupported();
		return 0;
	}

	public boolean isSigned(int column) throws SQLException {
		throwUnsupported();
		return false;
	}

	public int getColumnDisplaySize(int column) throws SQLException {
		throwUnsupported();
		return 0;
	}

	public String getColumnLabel(int column) throws SQLException {
		throwUnsupported();
		return null;
	}

	/**
	 * Converts the 1-based JDBC column number to the 0-based array position; an out-of-range
	 * number raises ArrayIndexOutOfBoundsException.
	 */
	public String getColumnName(int column) {
		return columnNames[column-1];
	}

	public String getSchemaName(int column) throws SQLException {
		throwUnsupported();
		return null;
	}

	public int getPrecision(int column) throws SQLException {
		throwUnsupported();
		return 0;
	}

	public int getScale(int column) throws SQLException {
		throwUnsupported();
		return 0;
	}

	public String getTableName(int column) throws SQLException {
		throwUnsupported();
		return null;
	}

	public String getCatalogName(int column) throws SQLException {
		throwUnsupported();
		return null;
	}

	public int getColumnType(int column) throws SQLException {
		throwUnsupported();
		return 0;
	}

	public String getColumnTypeName(int column) throws SQLException {
		throwUnsupported();
		return null;
	}

	public boolean isReadOnly(int column) throws SQLException {
		throwUnsupported();
		return false;
	}

	public boolean isWritable(int column) throws SQLException {
		throwUnsupported();
		return false;
	}

	public boolean isDefinitelyWritable(int column) throws SQLException {
		throwUnsupported();
		return false;
	}

	public String getColumnClassName(int column) throws SQLException {
		throwUnsupported();
		return null;
	}

	/**
	 * This and the following stream and reader update overloads have empty bodies: the call
	 * returns normally and the stored rows stay unchanged, unlike the older update methods, which
	 * throw.
	 */
	@Override
	public void updateAsciiStream(int arg0, InputStream arg1) {
		
	}

	@Override
	public void updateAsciiStream(String arg0, InputStream arg1) {
		
	}

	@Override
	public void updateAsciiStream(int arg0, InputStream arg1, long arg2) {
		
	}

	@Override
	public void updateAsciiStream(String arg0, InputStream arg1, long arg2) {
		
	}

	@Override
	public void updateBinaryStream(int arg0, InputStream arg1) {
		
	}

	@Override
	public void updateBinaryStream(String arg0, InputStream arg1) {
		
	}

	@Override
	public void updateBinaryStream(int arg0, InputStream arg1, long arg2) {
		
	}

	@Override
	public void updateBinaryStream(String arg0, InputStream arg1, long arg2) {
		
	}

	@Override
	public void updateBlob(int arg0, InputStream arg1) {
		
	}

	@Override
	public void updateBlob(String arg0, InputStream arg1) {
		
	}

	@Override
	public void updateBlob(int arg0, InputStream arg1, long arg2) {
		
	}

	@Override
	public void updateBlob(String arg0, InputStream arg1, long arg2) {
		
	}

	@Override
	public void updateCharacterStream(int arg0, Reader arg1) {
		
	}

	@Override
	public void updateCharacterStream(String arg0, Reader arg1) {
		
	}

	@Override
	public void updateCharacterStream(int arg0, Reader arg1, long arg2) {
		
	}

	@Override
	public void updateCharacterStream(String arg0, Reader arg1, long arg2) {
		
	}

	@Override
	public void updateClob(int arg0, Reader arg1) {
		
	}

	@Override
	public void updateClob(String arg0, Reader arg1) {
		
	}

	@Override
	public void updateClob(int arg0, Reader arg1, long arg2) {
		
	}

	@Override
	public void updateClob(String arg0, Reader arg1, long arg2) {
		
	}

	@Override
	public void updateNCharacterStream(int arg0, Reader arg1) {
		
	}

	@Override
	public void updateNCharacterStream(String arg0, Reader arg1) {
		
	}

	@Override
	public void updateNCharacterStream(int arg0, Reader arg1, long arg2) {
		
	}

	@Override
	public void updateNCharacterStream(String arg0, Reader arg1, long arg2) {
		
	}

	@Override
	public void updateNClob(int arg0, Reader arg1) {
		
	}

	@Override
	public void updateNClob(String arg0, Reader arg1) {
		
	}

	@Override
	public void updateNClob(int arg0, Reader arg1, long arg2) {
		
	}

	@Override
	public void updateNClob(String arg0, Reader arg1, long arg2) {
		
	}

	/**
	 * JDBC 4.1: the value of getObject, if it is of the given type.
	 */
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		// Reads through the positional getObject, so the same cursor check and 1-based column
		// rules apply.
		Object value = getObject(columnIndex);
		// No conversion is attempted: a stored Integer requested as Long.class fails here with
		// SQLException, while a request for Number.class or Object.class succeeds.
		if (value != null && !type.isInstance(value)) {
			throw new SQLException("Cannot convert " + value.getClass().getName() + " to " + type.getName());
		}
		// Class.cast accepts null, so a null value is returned as null for any requested type.
		return type.cast(value);
	}

	/**
	 * Resolves the name with findColumn, which already returns the 1-based position and
	 * upper-cases the name, so no further adjustment is needed.
	 */
	public <T> T getObject(String columnName, Class<T> type) throws SQLException {
		return getObject(findColumn(columnName), type);
	}
}
