package com.inet.tds;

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
 * A read-only, scrollable ResultSet over rows of Object[] held in memory, which also acts as its
 * own ResultSetMetaData. Rows are added with addRow, and values are read by 1-based index or by
 * case-insensitive column name. All update, stream, date/time and LOB methods throw SQLException,
 * and so do most metadata methods.
 */
class ArrayResultSet implements ResultSet, ResultSetMetaData
{
	private String[] columnNames;

	private ArrayList rows = new ArrayList();

	/**
	 * Both sentinels are negative, so they can never clash with a row index. They also differ from
	 * each other, so the two ends of the set can be told apart.
	 */
	private final static int AFTER_LAST = -2;

	private final static int BEFORE_FIRST = -1;

	/**
	 * This is either a 0-based index into rows or one of the two negative sentinels. It starts
	 * before the first row so that the first next() reaches index 0.
	 */
	private int cursor = BEFORE_FIRST;

	ArrayResultSet(String[] colNames)
	{
		// The caller's array is kept as is, not copied, so the loop below uppercases the caller's
		// own names in place. The caller will see uppercase names after construction.
		columnNames = colNames;
		for (int i = 0; i < colNames.length; i++)
		{
			// Names are stored in uppercase because every label lookup uppercases its argument
			// before comparing. This is what makes lookups by name case-insensitive.
			columnNames[i] = colNames[i].toUpperCase();
		}
	}

	final void addRow(Object[] rowValues)
	{
		// The array is stored by reference. Later writes by the caller to the same array show
		// through getObject. Each row should hold at least getColumnCount() values, because
		// getObject indexes the row directly.
		rows.add(rowValues);
	}

	public int getConcurrency() throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	public int getFetchDirection() throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	/**
	 * All rows are already in memory, so no fetch size applies. In JDBC, 0 means no hint.
	 */
	public int getFetchSize()
	{
		return 0;
	}

	public int getRow()
	{
		// The cursor is 0-based while JDBC row numbers are 1-based, so index 2 is reported as row
		// 3. Both sentinel positions report 0, as JDBC uses for "no current row".
		if (cursor == BEFORE_FIRST || cursor == AFTER_LAST) return 0;
		else return cursor + 1;
	}

	public int getType()
	{
		// Rows live in an in-memory list, so the cursor can move to any position in either
		// direction.
		return ResultSet.TYPE_SCROLL_INSENSITIVE;
	}

	public void afterLast()
	{
		cursor = AFTER_LAST;
	}

	public void beforeFirst()
	{
		cursor = BEFORE_FIRST;
	}

	public void cancelRowUpdates() throws SQLException
	{
		throwUnsupported();
	}

	public void clearWarnings()
	{
	}

	/**
	 * There is nothing to release, so rows stay readable after close.
	 */
	public void close()
	{		
	}

	public void deleteRow() throws SQLException
	{
		throwUnsupported();
	}

	public void insertRow() throws SQLException
	{
		throwUnsupported();
	}

	public void moveToCurrentRow() throws SQLException
	{
		throwUnsupported();
	}

	public void moveToInsertRow() throws SQLException
	{
		throwUnsupported();
	}

	public void refreshRow() throws SQLException
	{
		throwUnsupported();
	}

	public void updateRow() throws SQLException
	{
		throwUnsupported();
	}

	/**
	 * Moves the cursor to the first row in this result set. The row specified
	 * will become the current row.
	 * 
	 * @return True if the first row was successfully retrieved; false otherwise.
	 */
	public boolean first()
	{
		// On an empty set the cursor is left where it was, and false is returned.
		if (rows.size() > 0)
		{
			cursor = 0;
			return true;
		}
		else
			return false;
	}

	/**
	 * Answers whether this result set's cursor is after the end of the last
	 * row.
	 * 
	 * @return True if the cursor is positioned after the last row; false
	 *         otherwise.
	 */
	public boolean isAfterLast()
	{
		if (cursor == AFTER_LAST)
			return true;
		else
			return false;
	}

	/**
	 * Answers whether this result set's cursor is before the first row.
	 * 
	 * @return True if the cursor is positioned before the first row; false
	 *         otherwise.
	 */
	public boolean isBeforeFirst()
	{
		if (cursor == BEFORE_FIRST)
			return true;
		else
			return false;
	}

	/**
	 * Answers whether the cursor is located at the first row in this result set.
	 * 
	 * @return True if the cursor is located at the first row in this result set;
	 *         false otherwise.
	 */
	public boolean isFirst()
	{
		if (cursor == 0)
			return true;
		else
			return false;
	}

	/**
	 * Answers whether the cursor is located at the last row of this result set.
	 * 
	 * @return True if the cursor is located at the last row; false otherwise.
	 */
	public boolean isLast()
	{
		if (rows.size() > 0 && cursor == rows.size() - 1)
			return true;
		else
			return false;
	}

	/**
	 * Moves the cursor to the last row in this result set. The row specified
	 * will become the current row.
	 * 
	 * @return True if the last row was successfully retrieved; false otherwise.
	 */
	public boolean last()
	{
		// On an empty set this stores -1, which equals BEFORE_FIRST. The cursor then reads as
		// before the first row, and the method returns false.
		cursor = rows.size() - 1;
		if (rows.size() > 0)
			return true;
		else
			return false;
	}

	/**
	 * Moves the cursor to the next row in this result set. The row specified
	 * will become the current row.
	 * @return True if the next row was successfully retrieved; false otherwise.
	 */
	public boolean next()
	{
		// From BEFORE_FIRST (-1) the increment lands on index 0. That is why a fresh result set
		// reads from its first row after one next().
		if (cursor == AFTER_LAST) return false;
		cursor++;
		// Moving past the end snaps the cursor to AFTER_LAST instead of leaving it at size.
		// isAfterLast and getObject can then recognise the position. For example, with 3 rows,
		// stepping from index 2 gives 3, which becomes AFTER_LAST, and the call returns false.
		if (cursor >= rows.size())
			cursor = AFTER_LAST;
		if (rows.size() > 0 && cursor != AFTER_LAST)
			return true;
		else
			return false;
	}

	/**
	 * Moves the cursor to the previous row in this result set. The row
	 * specified will become the current row.
	 * 
	 * @return True if the previous row was successfully retrieved; false otherwise.
	 */
	public boolean previous()
	{
		// From index 0 the decrement gives -1. The check below then turns -1, or anything lower,
		// into BEFORE_FIRST, and the call returns false.
		if (cursor == AFTER_LAST) cursor = rows.size();
		cursor--;
		if (cursor < 0)
			cursor = BEFORE_FIRST;
		if (rows.size() > 0 && cursor != BEFORE_FIRST)
			return true;
		else
			return false;
	}

	public boolean rowDeleted() throws SQLException
	{
		throwUnsupported();
		return false;
	}

	public boolean rowInserted() throws SQLException
	{
		throwUnsupported();
		return false;
	}

	public boolean rowUpdated() throws SQLException
	{
		throwUnsupported();
		return false;
	}

	public boolean wasNull() throws SQLException
	{
		throwUnsupported();
		return false;
	}

	public byte getByte(int columnIndex) throws SQLException
	{
		throwUnsupported();
		return 0;
	}

	public double getDouble(int columnIndex) throws SQLException
	{
		// The numeric getters convert through the value's string form, so any stored type whose
		// text parses will work. A null value yields 0. Text that does not parse throws
		// NumberFormatException, which is unchecked and not an SQLException.
		Object obj = this.getObject(columnIndex);
		if (obj != null) return Double.parseDouble(obj.toString());
		else return 0;
	}

	public float getFloat(int columnIndex) throws SQLException
	{
		Object obj = this.getObject(columnIndex);
		if (obj != null) return Float.parseFloat(obj.toString());
		else return 0;
	}

	public int getInt(int columnIndex) throws SQLException
	{
		// For example, an Integer 42 or the String "42" both give 42. A Double 1.5 prints as
		// "1.5", which Integer.parseInt rejects.
		Object obj = this.getObject(columnIndex);
		if (obj != null) return Integer.parseInt(obj.toString());
		else return 0;
	}

	public long getLong(int columnIndex) throws SQLException
	{
		Object obj = this.getObject(columnIndex);
		if (obj != null) return Long.parseLong(obj.toString());
		else return 0;
	}

	public short getShort(int columnIndex) throws SQLException
	{
		Object obj = this.getObject(columnIndex);
		if (obj != null) return Short.parseShort(obj.toString());
		else return 0;
	}

	public void setFetchDirection(int direction) throws SQLException
	{
		throwUnsupported();
	}

	public void setFetchSize(int rows) throws SQLException
	{
		throwUnsupported();
	}

	public void updateNull(int columnIndex) throws SQLException
	{
		throwUnsupported();
	}

	/**
	 * Positions the cursor on the given 1-based row. Values below 1 place the
	 * cursor before the first row, values past the end place it after the last
	 * row.
	 * 
	 * @param row
	 * @return True if the cursor is positioned at the row specified; false
	 *         otherwise.
	 */
	public boolean absolute(int row)
	{
		// Converts the 1-based row to the 0-based cursor. With 3 rows, absolute(1) gives index 0
		// and absolute(3) gives index 2. Zero or any negative row goes to BEFORE_FIRST, and
		// absolute(4) goes to AFTER_LAST. Both of those return false.
		cursor = row - 1;
		if (cursor < 0)
			cursor = BEFORE_FIRST;
		if (cursor > rows.size() - 1)
			cursor = AFTER_LAST;
		if (cursor != BEFORE_FIRST && cursor != AFTER_LAST)
			return true;
		else
			return false;
	}

	public boolean getBoolean(int columnIndex) throws SQLException
	{
		Object obj = this.getObject(columnIndex);
		// Boolean.parseBoolean gives true only for the text "true", in any letter case. Every
		// other value, including "1" or "yes", gives false, and null gives false as well.
		if (obj != null) return Boolean.parseBoolean(obj.toString());
		else return false;
	}

	public boolean relative(int rows)
	{
		// The offset is added to the cursor value, with AFTER_LAST counted as one past the last
		// index, and then clamped as in absolute. From BEFORE_FIRST (-1), relative(1) lands on
		// index 0. From index 1, relative(-5) ends at BEFORE_FIRST and returns false.
		if (cursor == AFTER_LAST) cursor = this.rows.size();
		cursor = cursor + rows;
		if (cursor < 0)
			cursor = BEFORE_FIRST;
		if (cursor > this.rows.size() - 1)
			cursor = AFTER_LAST;
		if (cursor != BEFORE_FIRST && cursor != AFTER_LAST)
			return true;
		else
			return false;
	}

	public byte[] getBytes(int columnIndex) throws SQLException
	{
		throwUnsupported();
		return null;
	}

	public void updateByte(int columnIndex, byte x) throws SQLException
	{
		throwUnsupported();
	}

	public void updateDouble(int columnIndex, double x) throws SQLException
	{
		throwUnsupported();
	}

	public void updateFloat(int columnIndex, float x) throws SQLException
	{
		throwUnsupported();
	}

	public void updateInt(int columnIndex, int x) throws SQLException
	{
		throwUnsupported();
	}

	public void updateLong(int columnIndex, long x) throws SQLException
	{
		throwUnsupported();
	}

	public void updateShort(int columnIndex, short x) throws SQLException
	{
		throwUnsupported();
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException
	{
		throwUnsupported();
	}

	public void updateBytes(int columnIndex, byte[] x) throws SQLException
	{
		throwUnsupported();
	}

	public InputStream getAsciiStream(int columnIndex) throws SQLException
	{
		throwUnsupported();
		return null;
	}

	public InputStream getBinaryStream(int columnIndex) throws SQLException
	{
		throwUnsupported();
		return null;
	}

	public InputStream getUnicodeStream(int columnIndex) throws SQLException
	{
		throwUnsupported();
		return null;
	}

	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException
	{
		throwUnsupported();
	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException
	{
		throwUnsupported();
	}

	public Reader getCharacterStream(int columnIndex) throws SQLException
	{
		throwUnsupported();
		return null;
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException
	{
		throwUnsupported();
	}

	/**
	 * Retrieves the value of the designated column in the current row of this
	 * result set as an Object in the Java programming language.
	 * 
	 * @param columnIndex
	 *            The first column is 1, the second is 2, ...
	 * @return Returns the column value; if the value is SQL NULL, the value
	 *         returned is null
	 * @exception SQLException
	 *                If the cursor is not positioned on a valid row
	 * 
	 */
	public Object getObject(int columnIndex) throws SQLException
	{
		// The sentinel positions carry no row. Reading at one is rejected with an SQLException
		// instead of indexing the list with a negative value.
		if (cursor == BEFORE_FIRST || cursor == AFTER_LAST)
			throw new SQLException("Cursor position is not in a valid row");
		else
		{
			Object[] currentRow = (Object[]) rows.get(cursor);
			// columnIndex is 1-based. A value of 0, or one past the row's length, throws
			// ArrayIndexOutOfBoundsException rather than SQLException.
			return currentRow[columnIndex - 1];
		}
	}

	private void setValueAt(Object value, int columnToChange) throws SQLException
	{
		if (cursor == BEFORE_FIRST || cursor == AFTER_LAST)
			throw new SQLException("Cursor position is not in a valid row");
		else
		{
			Object[] currentRow = (Object[]) rows.get(cursor);
			currentRow[columnToChange - 1] = value;
		}
	}

	public void updateObject(int columnIndex, Object x) throws SQLException
	{
		throwUnsupported();
	}

	public void updateObject(int columnIndex, Object x, int scale) throws SQLException
	{
		throwUnsupported();
	}

	public String getCursorName() throws SQLException
	{
		throwUnsupported();
		return null;
	}

	public String getString(int columnIndex) throws SQLException
	{
		Object obj = this.getObject(columnIndex);
		// Unlike the numeric getters, a null value stays null here and is not turned into a
		// default. Any other value is returned through its toString.
		if (obj != null) return obj.toString();
		else return null;
	}

	public void updateString(int columnIndex, String x) throws SQLException
	{
		throwUnsupported();
	}

	public byte getByte(String columnLabel) throws SQLException
	{
		throwUnsupported();
		return 0;
	}

	/**
	 * colName must already be in uppercase to match the stored names. The result is a 0-based
	 * position in columnNames, or -1 if no column matches.
	 */
	private int indexOfColumn(String colName)
	{
		for (int i = 0; i < columnNames.length; i++)
		{
			if (colName.equals(columnNames[i])) return i;
		}
		return -1;
	}

	public double getDouble(String columnLabel) throws SQLException
	{
		// indexOfColumn is 0-based, so one is added to get the 1-based index that the int overload
		// expects. A column named "PRICE" at position 0 is read as column 1. The other label
		// getters follow the same pattern.
		return getDouble(1 + indexOfColumn(columnLabel.toUpperCase()));
	}

	public float getFloat(String columnLabel) throws SQLException
	{
		return getFloat(1 + indexOfColumn(columnLabel.toUpperCase()));
	}

	public int findColumn(String columnLabel)
	{
		return 1 + indexOfColumn(columnLabel.toUpperCase());
	}

	public int getInt(String columnLabel) throws SQLException
	{
		return getInt(1 + indexOfColumn(columnLabel.toUpperCase()));
	}

	public long getLong(String columnLabel) throws SQLException
	{
		return getLong(1 + indexOfColumn(columnLabel.toUpperCase()));
	}

	public short getShort(String columnLabel) throws SQLException
	{
		return getShort(1 + indexOfColumn(columnLabel.toUpperCase()));
	}

	public void updateNull(String columnLabel) throws SQLException
	{
		throwUnsupported();
	}

	public boolean getBoolean(String columnLabel) throws SQLException
	{
		return getBoolean(1 + indexOfColumn(columnLabel.toUpperCase()));
	}

	public byte[] getBytes(String columnLabel) throws SQLException
	{
		throwUnsupported();
		return null;
	}

	public void updateByte(String columnLabel, byte x) throws SQLException
	{
		throwUnsupported();
	}

	public void updateDouble(String columnLabel, double x) throws SQLException
	{
		throwUnsupported();
	}

	public void updateFloat(String columnLabel, float x) throws SQLException
	{
		throwUnsupported();
	}

	public void updateInt(String columnLabel, int x) throws SQLException
	{
		throwUnsupported();
	}

	public void updateLong(String columnLabel, long x) throws SQLException
	{
		throwUnsupported();
	}

	public void updateShort(String columnLabel, short x) throws SQLException
	{
		throwUnsupported();
	}

	public void updateBoolean(String columnLabel, boolean x) throws SQLException
	{
		throwUnsupported();
	}

	public void updateBytes(String columnLabel, byte[] x) throws SQLException
	{
		throwUnsupported();
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException
	{
		throwUnsupported();
		return null;
	}

	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
	{
		throwUnsupported();
		return null;
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException
	{
		throwUnsupported();
	}

	public URL getURL(int columnIndex) throws SQLException
	{
		throwUnsupported();
		return null;
	}

	public Array getArray(int columnIndex) throws SQLException
	{
		throwUnsupported();
		return null;
	}

	public void updateArray(int columnIndex, Array x) throws SQLException
	{
		throwUnsupported();
	}

	public Blob getBlob(int columnIndex) throws SQLException
	{
		throwUnsupported();
		return null;
	}

	public void updateBlob(int columnIndex, Blob x) throws SQLException
	{
		throwUnsupported();
	}

	public Clob getClob(int columnIndex) throws SQLException
	{
		throwUnsupported();
		return null;
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException
	{
		throwUnsupported();
	}

	public Date getDate(int columnIndex) throws SQLException
	{
		throwUnsupported();
		return null;
	}

	public void updateDate(int columnIndex, Date x) throws SQLException
	{
		throwUnsupported();
	}

	public Ref getRef(int columnIndex) throws SQLException
	{
		throwUnsupported();
		return null;
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException
	{
		throwUnsupported();
	}

	public ResultSetMetaData getMetaData()
	{
		// The class implements ResultSetMetaData itself, so the metadata is this same object. Only
		// getColumnCount and getColumnName answer; the other metadata methods throw.
		return (ResultSetMetaData) this;
	}

	public SQLWarning getWarnings() throws SQLException
	{
		throwUnsupported();
		return null;
	}

	public Statement getStatement() throws SQLException
	{
		throwUnsupported();
		return null;
	}

	public Time getTime(int columnIndex) throws SQLException
	{
		throwUnsupported();
		return null;
	}

	public void updateTime(int columnIndex, Time x) throws SQLException
	{
		throwUnsupported();
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException
	{
		throwUnsupported();
		return null;
	}

	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException
	{
		throwUnsupported();
	}

	public InputStream getAsciiStream(String columnLabel) throws SQLException
	{
		throwUnsupported();
		return null;
	}

	public InputStream getBinaryStream(String columnLabel) throws SQLException
	{
		throwUnsupported();
		return null;
	}

	public InputStream getUnicodeStream(String columnLabel) throws SQLException
	{
		throwUnsupported();
		return null;
	}

	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException
	{
		throwUnsupported();
	}

	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException
	{
		throwUnsupported();
	}

	public Reader getCharacterStream(String columnLabel) throws SQLException
	{
		throwUnsupported();
		return null;
	}

	public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException
	{
		throwUnsupported();
	}

	public Object getObject(String columnLabel) throws SQLException
	{
		return getObject(1 + indexOfColumn(columnLabel.toUpperCase()));
	}

	public void updateObject(String columnLabel, Object x) throws SQLException
	{
		throwUnsupported();
	}

	public void updateObject(String columnLabel, Object x, int scale) throws SQLException
	{
		throwUnsupported();
	}

	public Object getObject(int columnIndex, Map map) throws SQLException
	{
		throwUnsupported();
		return null;
	}

	public String getString(String columnLabel) throws SQLException
	{
		return getString(1 + indexOfColumn(columnLabel.toUpperCase()));
	}

	public void updateString(String columnLabel, String x) throws SQLException
	{
		throwUnsupported();
	}

	public BigDecimal getBigDecimal(String columnLabel) throws SQLException
	{
		throwUnsupported();
		return null;
	}

	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException
	{
		throwUnsupported();
		return null;
	}

	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException
	{
		throwUnsupported();
	}

	public URL getURL(String columnLabel) throws SQLException
	{
		throwUnsupported();
		return null;
	}

	public Array getArray(String columnLabel) throws SQLException
	{
		throwUnsupported();
		return null;
	}

	public void updateArray(String columnLabel, Array x) throws SQLException
	{
		throwUnsupported();
	}

	public Blob getBlob(String columnLabel) throws SQLException
	{
		throwUnsupported();
		return null;
	}

	public void updateBlob(String columnLabel, Blob x) throws SQLException
	{
		throwUnsupported();
	}

	public Clob getClob(String columnLabel) throws SQLException
	{
		throwUnsupported();
		return null;
	}

	public void updateClob(String columnLabel, Clob x) throws SQLException
	{
		throwUnsupported();
	}

	public Date getDate(String columnLabel) throws SQLException
	{
		throwUnsupported();
		return null;
	}

	public void updateDate(String columnLabel, Date x) throws SQLException
	{
		throwUnsupported();
	}

	public Date getDate(int columnIndex, Calendar cal) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	public Ref getRef(String columnLabel) throws SQLException
	{
		throwUnsupported();
		return null;
	}

	public void updateRef(String columnLabel, Ref x) throws SQLException
	{
		throwUnsupported();
	}

	public Time getTime(String columnLabel) throws SQLException
	{
		throwUnsupported();
		return null;
	}

	public void updateTime(String columnLabel, Time x) throws SQLException
	{
		throwUnsupported();
	}

	public Time getTime(int columnIndex, Calendar cal) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	public Timestamp getTimestamp(String columnLabel) throws SQLException
	{
		throwUnsupported();
		return null;
	}

	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException
	{
		throwUnsupported();
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	public Date getDate(String columnLabel, Calendar cal) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	public Time getTime(String columnLabel, Calendar cal) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	public RowId getRowId(int columnIndex) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	public RowId getRowId(String columnLabel) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	public void updateRowId(int columnIndex, RowId x) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	public void updateRowId(String columnLabel, RowId x) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	/**
	 * Holdability is not supported; always throws.
	 */
	public int getHoldability() throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	/**
	 * Not supported; always throws.
	 */
	public boolean isClosed() throws SQLException
	{
		throwUnsupported();
		return false;
	}

	/**
	 * Updates are not supported; always throws.
	 */
	public void updateNString(int columnIndex, String x) throws SQLException
	{
		throwUnsupported();
	}

	/**
	 * Updates are not supported; always throws.
	 */
	public void updateNString(String columnLabel, String x) throws SQLException
	{
		throwUnsupported();
	}

	/**
	 * Updates are not supported; always throws.
	 */
	public void updateNClob(int columnIndex, NClob nClob) throws SQLException
	{
		throwUnsupported();
	}

	/**
	 * Updates are not supported; always throws.
	 */
	public void updateNClob(String columnLabel, NClob nClob) throws SQLException
	{
		throwUnsupported();
	}

	/**
	 * NClob values are not supported; always throws.
	 */
	public NClob getNClob(int columnIndex) throws SQLException
	{
		throwUnsupported();
		return null;
	}

	/**
	 * NClob values are not supported; always throws.
	 */
	public NClob getNClob(String columnLabel) throws SQLException
	{
		throwUnsupported();
		return null;
	}

	/**
	 * SQLXML values are not supported; always throws.
	 */
	public SQLXML getSQLXML(int columnIndex) throws SQLException
	{
		throwUnsupported();
		return null;
	}

	/**
	 * SQLXML values are not supported; always throws.
	 */
	public SQLXML getSQLXML(String columnLabel) throws SQLException
	{
		throwUnsupported();
		return null;
	}

	/**
	 * Wrapping is not supported; always throws.
	 */
	public boolean isWrapperFor(Class iface) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	/**
	 * Wrapping is not supported; always throws.
	 */
	public Object unwrap(Class iface) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	/**
	 * Updates are not supported; always throws.
	 */
	public void updateSQLXML(int columnIndex, SQLXML sqlxml) throws SQLException
	{
		throwUnsupported();
	}

	/**
	 * Updates are not supported; always throws.
	 */
	public void updateSQLXML(String columnLabel, SQLXML sqlxml) throws SQLException
	{
		throwUnsupported();
	}

	/**
	 * Retrieves the value of the designated column in the current row of this
	 * <code>ResultSet</code> object as a <code>String</code>; same as
	 * {@link #getString(int)}.
	 * 
	 * @param columnIndex
	 *            - the first column is 1, the second is 2
	 * @return the column value; if the value is SQL <code>NULL</code>, the
	 *         value returned is <code>null</code>
	 * @throws SQLException
	 *             if the cursor is not positioned on a valid row
	 */
	public String getNString(int columnIndex) throws SQLException
	{

		return getString(columnIndex);
	}

	/**
	 * Retrieves the value of the designated column in the current row of this
	 * <code>ResultSet</code> object as a <code>String</code>; same as
	 * {@link #getString(String)}.
	 * 
	 * @param columnLabel
	 *            - the name of the column from which to retrieve the value
	 * @return the column value; if the value is SQL <code>NULL</code>, the
	 *         value returned is <code>null</code>
	 * @throws SQLException
	 *             if the cursor is not positioned on a valid row
	 */
	public String getNString(String columnLabel) throws SQLException
	{

		return getString(columnLabel);
	}

	/**
	 * Delegates to {@link #getCharacterStream(int)}, which is not supported.
	 */
	public Reader getNCharacterStream(int columnIndex) throws SQLException
	{
		return getCharacterStream(columnIndex);
	}

	/**
	 * Delegates to {@link #getCharacterStream(String)}, which is not supported.
	 */
	public Reader getNCharacterStream(String columnLabel) throws SQLException
	{
		return getCharacterStream(columnLabel);
	}

	/**
	 * Shared by the unsupported methods. Methods that return a value still need a return statement
	 * after this call, because Java does not treat the call as always throwing.
	 */
	private static void throwUnsupported() throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	private static void throwNotSupported() throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	public int getColumnCount()
	{
		return columnNames.length;
	}

	public boolean isAutoIncrement(int column) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	public boolean isCaseSensitive(int column) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	public boolean isSearchable(int column) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	public boolean isCurrency(int column) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	public int isNullable(int column) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	public boolean isSigned(int column) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	public int getColumnDisplaySize(int column) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	public String getColumnLabel(int column) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	public String getColumnName(int column)
	{
		// column is 1-based. The name comes back in the uppercase form the constructor stored.
		return columnNames[column-1];
	}

	public String getSchemaName(int column) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	public int getPrecision(int column) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	public int getScale(int column) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	public String getTableName(int column) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	public String getCatalogName(int column) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	public int getColumnType(int column) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	public String getColumnTypeName(int column) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	public boolean isReadOnly(int column) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	public boolean isWritable(int column) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	public boolean isDefinitelyWritable(int column) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	public String getColumnClassName(int column) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	@Override
	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	@Override
	public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	@Override
	public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	@Override
	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	@Override
	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	@Override
	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	@Override
	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	@Override
	public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	@Override
	public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	@Override
	public void updateClob(int columnIndex, Reader reader) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	@Override
	public void updateClob(String columnLabel, Reader reader) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	@Override
	public void updateNClob(int columnIndex, Reader reader) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	@Override
	public void updateNClob(String columnLabel, Reader reader) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}

	@Override
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException
	{
		throw new SQLException("unsupported method call");
	}
}
