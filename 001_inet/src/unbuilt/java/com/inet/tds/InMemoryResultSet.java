/*
 * Holds rows as Object arrays in memory and serves them through the JDBC ResultSet interface, and
 * also acts as its own ResultSetMetaData. Rows are appended with addRow and then read by moving a
 * single int cursor with next, previous, absolute, relative, first or last. Values are fetched
 * with getObject, getString or the numeric getters, which parse each value's toString. The cursor
 * holds a zero-based row index or one of two negative sentinels, and each navigation method leaves
 * it either on a row or on a sentinel. Name-based getters uppercase the name and map it to a
 * one-based index through the column names, which are uppercased at construction. Updates,
 * streams, dates, LOBs and most metadata queries throw SQLException.
 */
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
 * In Memory ResultSet implementation
 */
final class InMemoryResultSet implements ResultSet, ResultSetMetaData
{
    /**
     * Uppercased column names; the position in this array plus one is the JDBC column index used
     * by the name-based getters and getColumnName.
     */
    private String[] columnNames;
    /**
     * Raw list whose elements are Object[] rows; getObject and setObjectAt cast each element back
     * to Object[] and index it by column.
     */
    private ArrayList rows = new ArrayList();
    /**
     * Both sentinels are negative so they never collide with a real zero-based row index. Because
     * BEFORE_FIRST is -1, decrementing from row 0 or calling last() on an empty list lands on it
     * naturally.
     */
    private static final int CURSOR_AFTER_LAST = -2,
                             CURSOR_BEFORE_FIRST = -1;
    /**
     * Zero-based index into rows, or CURSOR_BEFORE_FIRST or CURSOR_AFTER_LAST. A new result set
     * starts before the first row, so a first next() call moves it to row 0.
     */
    private int cursor = CURSOR_BEFORE_FIRST;
    
    /**
     * Creates an in-memory result set
     * @param colNames the names of the columns
     */
    InMemoryResultSet(String[] colNames) {
        // The field points at the caller's array itself, so the loop below uppercases the caller's
        // array in place as well.
        columnNames = colNames;
        // Names are uppercased here and lookup names are uppercased by each by-name method, so
        // "id", "Id" and "ID" all match a column created as "id". A null name in the array throws
        // NullPointerException at this point.
        for (int i=0;i<colNames.length;i++) columnNames[i] = colNames[i].toUpperCase();
    }
    
    /**
     * Internally used to add new rows to the result set 
     * @param row the contents of the row
     */
    final void addRow(Object[] row) {
        // The array reference is stored as is, with no check that its length matches the column
        // count. Rows may be added after navigation has started; the cursor is not adjusted, so a
        // cursor parked at CURSOR_AFTER_LAST stays there.
        rows.add(row);
    }

    /**
     * getConcurrency and getFetchDirection throw through throwUnsupportedOperation, which raises
     * the same SQLException as throwUnsupported. The return after it only satisfies the compiler,
     * which cannot see that the helper never returns.
     */
    public final int getConcurrency() throws SQLException {
        throwUnsupportedOperation();
        return 0;
    }

    public final int getFetchDirection() throws SQLException {
        throwUnsupportedOperation();
        return 0;
    }
    /**
     * Always returns 0
     * @see java.sql.ResultSet#getFetchSize()
     */
    public final int getFetchSize() {
        return 0;
    }

    
    public final int getRow() {
        // JDBC row numbers are one-based, so the zero-based cursor 0 reports row 1. Both sentinels
        // report 0, the JDBC value for "no current row".
        if (cursor == CURSOR_BEFORE_FIRST || cursor==CURSOR_AFTER_LAST) return 0;
        else return cursor + 1;
    }

    /**
     * Always returns ResultSet.TYPE_SCROLL_INSENSITIVE;
     * @see java.sql.ResultSet#getType()
     */
    public final int getType() {
        return ResultSet.TYPE_SCROLL_INSENSITIVE;
    }

    
    public final void afterLast() {
        // Unlike next or absolute, afterLast and beforeFirst set the sentinel even when rows is
        // empty.
        cursor = CURSOR_AFTER_LAST;
    }

    public final void beforeFirst() {
        cursor = CURSOR_BEFORE_FIRST;
    }

    /**
     * Throws SQLException
     * @see java.sql.ResultSet#cancelRowUpdates()
     */
    public final void cancelRowUpdates() throws SQLException {
        throwUnsupported();
    }

    /**
     * Does nothing 
     * @see java.sql.ResultSet#clearWarnings()
     */
    public final void clearWarnings() {
    }

    /**
     * Does nothing 
     * @see java.sql.ResultSet#close()
     */
    public final void close() {
    }

    /**
     * Throws SQLException
     * @see java.sql.ResultSet#deleteRow()
     */
    public final void deleteRow() throws SQLException {
        throwUnsupported();
    }

    /**
     * Throws SQLException
     * @see java.sql.ResultSet#insertRow()
     */
    public final void insertRow() throws SQLException {
        throwUnsupported();
    }

    /**
     * Throws SQLException
     * @see java.sql.ResultSet#moveToCurrentRow()
     */
    public final void moveToCurrentRow() throws SQLException {
        throwUnsupported();
    }

    /**
     * Throws SQLException
     * @see java.sql.ResultSet#moveToInsertRow()
     */
    public final void moveToInsertRow() throws SQLException {
        throwUnsupported();
    }

    /**
     * Throws SQLException
     * @see java.sql.ResultSet#refreshRow()
     */
    public final void refreshRow() throws SQLException {
        throwUnsupported();
    }

    /**
     * Throws SQLException
     * @see java.sql.ResultSet#updateRow()
     */
    public final void updateRow() throws SQLException {
        throwUnsupported();
    }

    
    public final boolean first() {
        // On an empty list the cursor is left wherever it was and false is returned.
        if (this.rows.size() > 0) {
            cursor = 0;
            return true;
        }
        return false;
    }

    
    public final boolean isAfterLast() {
        // This is true only for the explicit sentinel; on an empty list, next() also moves the
        // cursor here.
        if (cursor == CURSOR_AFTER_LAST) return true;
        else return false;
    }

    
    public final boolean isBeforeFirst() {
        if (cursor == CURSOR_BEFORE_FIRST) return true;
        else return false;
    }

    
    public final boolean isFirst() {
        // Compares against the zero-based index 0, so it holds only while the cursor sits on a
        // real first row; an empty list can never reach index 0.
        if (cursor == 0) return true;
        else return false;
    }

    
    public final boolean isLast() {
        // The cursor >= 0 guard matters for an empty list: there size() - 1 is -1, which equals
        // CURSOR_BEFORE_FIRST and would otherwise report true.
        if (cursor >= 0 && cursor == rows.size() - 1) return true;
        else return false;
    }

    
    public final boolean last() {
        // For an empty list this yields -1, which is CURSOR_BEFORE_FIRST, so no separate empty
        // branch is needed before returning false.
        this.cursor = this.rows.size() - 1;
        if (this.rows.size() > 0) return true;
        else return false;
    }

    
    public final boolean next() {
        // Once past the end, the cursor is not incremented again, so repeated next() calls keep
        // returning false instead of running up toward 0.
        if (this.cursor != CURSOR_AFTER_LAST) this.cursor++;
        // Trace with two rows: -1 to 0 gives true, 0 to 1 gives true, 1 to 2 is clamped to
        // AFTER_LAST and gives false. With no rows the first call goes from -1 to 0, which is
        // already >= size, so it returns false at once.
        if (this.cursor >= this.rows.size()) cursor = CURSOR_AFTER_LAST;
        if (this.rows.size() > 0 && this.cursor != CURSOR_AFTER_LAST) return true;
        else return false;
    }

    
    public final boolean previous() {
        // Setting the cursor to size() before decrementing makes previous() from after-last land
        // on the last row. Example with 3 rows: 3 becomes 2.
        if (this.cursor == CURSOR_AFTER_LAST) this.cursor = this.rows.size();
        this.cursor--;
        // Without this clamp, previous() from BEFORE_FIRST would give -2, which is the AFTER_LAST
        // sentinel; clamping keeps it before the first row.
        if (this.cursor < 0) cursor = CURSOR_BEFORE_FIRST;
        if (this.rows.size() > 0 && this.cursor != CURSOR_BEFORE_FIRST) return true;
        else return false;
    }

    /**
     * Always throws SQLException
     * @see java.sql.ResultSet#rowDeleted()
     */
    public final boolean rowDeleted() throws SQLException {
        throwUnsupported();
        return false;
    }

    /**
     * Always throws SQLException
     * @see java.sql.ResultSet#rowInserted()
     */
    public final boolean rowInserted() throws SQLException {
        throwUnsupported();
        return false;
    }

    /**
     * Always throws SQLException
     * @see java.sql.ResultSet#rowUpdated()
     */
    public final boolean rowUpdated() throws SQLException {
        throwUnsupported();
        return false;
    }

    /**
     * Always throws SQLException
     * @see java.sql.ResultSet#wasNull()
     */
    public final boolean wasNull() throws SQLException {
        // Because wasNull throws, callers cannot tell a stored null from a stored zero in the
        // numeric getters. The only way to detect null is getObject or getString, which return
        // null.
        throwUnsupported();
        return false;
    }

    
    public final byte getByte(int columnIndex) throws SQLException {
        throwUnsupported();
        return 0;
    }

    
    public final double getDouble(int columnIndex) throws SQLException {
        // Converts through the value's string form, so a stored Double, BigDecimal or numeric
        // String all parse. A null value yields 0, and text that is not a number throws
        // NumberFormatException rather than SQLException.
        Object obj = getObject(columnIndex);
        if (obj != null) return Double.parseDouble(obj.toString());
        else return 0;
    }

    
    public final float getFloat(int columnIndex) throws SQLException {
        Object obj = getObject(columnIndex);
        if (obj != null) return Float.parseFloat(obj.toString());
        else return 0;
    }

    
    public final int getInt(int columnIndex) throws SQLException {
        Object obj = getObject(columnIndex);
        // Integer.parseInt rejects decimals, so a stored Double 3.0, whose string is "3.0", throws
        // NumberFormatException here, while a stored Integer 42 returns 42. A value beyond the int
        // range also throws.
        if (obj != null) return Integer.parseInt(obj.toString());
        else return 0;
    }

    
    public final long getLong(int columnIndex) throws SQLException {
        Object obj = getObject(columnIndex);
        if (obj != null) return Long.parseLong(obj.toString());
        else return 0;
    }

    
    public final short getShort(int columnIndex) throws SQLException {
        Object obj = getObject(columnIndex);
        // Values outside -32768 to 32767 make Short.parseShort throw NumberFormatException rather
        // than being truncated.
        if (obj != null) return Short.parseShort(obj.toString());
        else return 0;
    }

    
    public final void setFetchDirection(int direction) throws SQLException {
        throwUnsupported();        
    }

    public final void setFetchSize(int rows) throws SQLException {
        throwUnsupported();
    }

    
    public final void updateNull(int columnIndex) throws SQLException {
        throwUnsupported();
    }

    
    public final boolean absolute(int row) {
        // Converts the one-based JDBC row number to the zero-based cursor. Negative row numbers
        // are not counted from the end; they clamp to before the first row like 0.
        this.cursor = row - 1;
        if (this.cursor < 0) this.cursor = CURSOR_BEFORE_FIRST;
        // Example with 3 rows: absolute(3) gives cursor 2 and returns true, while absolute(4)
        // gives 3, which is greater than 2, so the cursor becomes AFTER_LAST and false is
        // returned. On an empty list even absolute(1) lands after the last row.
        if (this.cursor > this.rows.size() - 1) this.cursor = CURSOR_AFTER_LAST;
        if (this.cursor != CURSOR_BEFORE_FIRST && this.cursor != CURSOR_AFTER_LAST) return true;
        else return false;
    }

    
    public final boolean getBoolean(int columnIndex) throws SQLException {
        Object obj = getObject(columnIndex);
        // Boolean.parseBoolean is true only for "true" in any letter case. Values such as "1",
        // "yes" or the Integer 1 yield false, as does null.
        return obj != null && Boolean.parseBoolean(obj.toString());
    }

    
    /**
     * The parameter named rows shadows the list field, so the list must be reached through
     * this.rows in this method.
     */
    public final boolean relative(int rows) {
        // From after-last the offset is applied to size(), so relative(-1) with 3 rows moves from
        // 3 to 2, the last row. From before-first the base is -1, so relative(2) reaches cursor 1,
        // which is row 2.
        if (this.cursor == CURSOR_AFTER_LAST) this.cursor = this.rows.size();
        this.cursor += rows;
        if (this.cursor < 0) this.cursor = CURSOR_BEFORE_FIRST;
        // Any landing point beyond the end becomes AFTER_LAST and any below zero becomes
        // BEFORE_FIRST, mirroring absolute.
        if (this.cursor > this.rows.size() - 1) this.cursor = CURSOR_AFTER_LAST;
        if (this.cursor != CURSOR_BEFORE_FIRST && this.cursor != CURSOR_AFTER_LAST) return true;
        else return false;
    }

    
    public final byte[] getBytes(int columnIndex) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final void updateByte(int columnIndex, byte x) throws SQLException {
        throwUnsupported();
    }

    
    public final void updateDouble(int columnIndex, double x)
            throws SQLException {
        throwUnsupported();
    }

    
    public final void updateFloat(int columnIndex, float x)
            throws SQLException {
        throwUnsupported();
    }

    
    public final void updateInt(int columnIndex, int x) throws SQLException {
        throwUnsupported();
    }

    
    public final void updateLong(int columnIndex, long x)
            throws SQLException {
        throwUnsupported();
    }

    
    public final void updateShort(int columnIndex, short x)
            throws SQLException {
        throwUnsupported();
    }

    
    public final void updateBoolean(int columnIndex, boolean x)
            throws SQLException {
        throwUnsupported();
    }

    
    public final void updateBytes(int columnIndex, byte[] x)
            throws SQLException {
        throwUnsupported();
    }

    
    public final InputStream getAsciiStream(int columnIndex) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final InputStream getBinaryStream(int columnIndex) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final InputStream getUnicodeStream(int columnIndex) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        throwUnsupported();        
    }

    
    public final void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        throwUnsupported();        
    }

    
    public final Reader getCharacterStream(int columnIndex) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        throwUnsupported();        
    }

    
    public final Object getObject(int columnIndex) throws SQLException {
        // Both sentinels are rejected before indexing, because -1 or -2 passed to rows.get would
        // throw IndexOutOfBoundsException instead of a SQLException.
        if (cursor == CURSOR_BEFORE_FIRST || cursor == CURSOR_AFTER_LAST) {
            throw new SQLException("Cursor position is not in a valid row");
        }
        else {
            Object[] row = (Object[])rows.get(cursor);
            // columnIndex must lie between 1 and the row's length. An index of 0, which the
            // by-name getters produce for an unknown column, reaches row[-1] and throws
            // ArrayIndexOutOfBoundsException.
            return row[columnIndex - 1]; // jdbc columns not zero-based
        }
    }
    
    
    /**
     * Writes directly into the stored row array, under the same cursor rules and one-based
     * indexing as getObject. Because addRow keeps the caller's array, the write is also visible
     * through that array.
     */
    private void setObjectAt(Object value, int columnIndex) throws SQLException {
        if (cursor == CURSOR_BEFORE_FIRST || cursor == CURSOR_AFTER_LAST) {
            throw new SQLException("Cursor position is not in a valid row");
        }
        else {
            Object[] row = (Object[])rows.get(cursor);
            row[columnIndex - 1] = value; // jdbc columns not zero-based
        }
    }

    
    public final void updateObject(int columnIndex, Object x) throws SQLException {
        throwUnsupported();                
    }

    
    public final void updateObject(int columnIndex, Object x, int scale) throws SQLException {
        throwUnsupported();        
    }

    
    public final String getCursorName() throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final String getString(int columnIndex) throws SQLException {
        Object obj = getObject(columnIndex);
        // Returns the value's toString, or null for a null value; getNString delegates here as
        // well.
        if (obj != null) return obj.toString();
        else return null;
    }

    
    public final void updateString(int columnIndex, String x) throws SQLException {
        throwUnsupported();        
    }

    
    public final byte getByte(String columnName) throws SQLException {
        throwUnsupported();
        return 0;
    }

    /**
     * Find a column index
     * @param columnName
     * @return the zero-based column index or -1 if it cannot be found
     */
    private int indexOfColumn(String columnName) {
        // Comparison is exact and case-sensitive, so every caller uppercases the name first. With
        // duplicate names, the first matching position wins.
        for (int i=0;i<columnNames.length;i++) {
            if (columnName.equals(columnNames[i])) return i;
        }
        return -1;
    }
    
    
    public final double getDouble(String columnName) throws SQLException {
        // The zero-based index plus one gives the JDBC index. An unknown name becomes -1 + 1 = 0,
        // which fails inside getObject as described there, and a null name throws
        // NullPointerException at toUpperCase.
        return getDouble(indexOfColumn(columnName.toUpperCase()) + 1);
    }

    
    public final float getFloat(String columnName) throws SQLException {
        return getFloat(indexOfColumn(columnName.toUpperCase()) + 1);
    }

    
    public final int findColumn(String columnName) {
        // An unknown column yields 0 here rather than a SQLException, so callers must check for 0
        // themselves.
        return indexOfColumn(columnName.toUpperCase()) + 1;
    }

    
    public final int getInt(String columnName) throws SQLException {
        return getInt(indexOfColumn(columnName.toUpperCase()) + 1);
    }

    
    public final long getLong(String columnName) throws SQLException {
        return getLong(indexOfColumn(columnName.toUpperCase()) + 1);
    }

    
    public final short getShort(String columnName) throws SQLException {
        return getShort(indexOfColumn(columnName.toUpperCase()) + 1);
    }

    
    public final void updateNull(String columnName) throws SQLException {
        throwUnsupported();        
    }

    
    public final boolean getBoolean(String columnName) throws SQLException {
        return getBoolean(indexOfColumn(columnName.toUpperCase()) + 1);
    }

    
    public final byte[] getBytes(String columnName) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final void updateByte(String columnName, byte x) throws SQLException {
        throwUnsupported();        
    }

    
    public final void updateDouble(String columnName, double x) throws SQLException {
        throwUnsupported();        
    }

    
    public final void updateFloat(String columnName, float x) throws SQLException {
        throwUnsupported();        
    }

    
    public final void updateInt(String columnName, int x) throws SQLException {
        throwUnsupported();        
    }

    
    public final void updateLong(String columnName, long x) throws SQLException {
        throwUnsupported();        
    }

    
    public final void updateShort(String columnName, short x) throws SQLException {
        throwUnsupported();        
    }

    
    public final void updateBoolean(String columnName, boolean x) throws SQLException {
        throwUnsupported();        
    }

    
    public final void updateBytes(String columnName, byte[] x) throws SQLException {
        throwUnsupported();        
    }

    
    public final BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        throwUnsupported();
        return null;
    }

    /**
     * Deprecated - throws SQLException
     * @see java.sql.ResultSet#getBigDecimal(int, int)
     */
    public final BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        throwUnsupported();        
    }

    
    public final URL getURL(int columnIndex) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final Array getArray(int columnIndex) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final void updateArray(int columnIndex, Array x) throws SQLException {
        throwUnsupported();        
    }

    
    public final Blob getBlob(int columnIndex) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final void updateBlob(int columnIndex, Blob x) throws SQLException {
        throwUnsupported();        
    }

    
    public final Clob getClob(int columnIndex) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final void updateClob(int columnIndex, Clob x) throws SQLException {
        throwUnsupported();        
    }

    
    public final Date getDate(int columnIndex) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final void updateDate(int columnIndex, Date x) throws SQLException {
        throwUnsupported();        
    }

    
    public final Ref getRef(int columnIndex) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final void updateRef(int columnIndex, Ref x) throws SQLException {
        throwUnsupported();        
    }

    
    public final ResultSetMetaData getMetaData() {
        // Returns this object, so the metadata shares columnNames with the result set and reports
        // the uppercased names.
        return this;
    }

    
    public final SQLWarning getWarnings() throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final Statement getStatement() throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final Time getTime(int columnIndex) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final void updateTime(int columnIndex, Time x) throws SQLException {
        throwUnsupported();        
    }

    
    public final Timestamp getTimestamp(int columnIndex) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        throwUnsupported();        
    }

    
    public final InputStream getAsciiStream(String columnName) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final InputStream getBinaryStream(String columnName) throws SQLException {
        throwUnsupported();
        return null;
    }

    public final InputStream getUnicodeStream(String columnName) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final void updateAsciiStream(String columnName, InputStream x, int length) throws SQLException {
        throwUnsupported();        
    }

    
    public final void updateBinaryStream(String columnName, InputStream x, int length) throws SQLException {
        throwUnsupported();        
    }

    
    public final Reader getCharacterStream(String columnName) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final void updateCharacterStream(String columnName, Reader reader, int length) throws SQLException {
        throwUnsupported();        
    }

    
    public final Object getObject(String columnName) throws SQLException {
        // Every by-name getter follows this pattern: uppercase the name, find the position, add
        // one, and delegate to the index-based overload. That way the cursor and null handling
        // live in a single place.
        return getObject(indexOfColumn(columnName.toUpperCase()) + 1);
    }

    
    public final void updateObject(String columnName, Object x) throws SQLException {
        throwUnsupported();        
    }

    
    public final void updateObject(String columnName, Object x, int scale) throws SQLException {
        throwUnsupported();        
    }

    
    public final Object getObject(int i, Map map) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final String getString(String columnName) throws SQLException {
        return getString(indexOfColumn(columnName.toUpperCase()) + 1);
    }

    
    public final void updateString(String columnName, String x) throws SQLException {
        throwUnsupported();        
    }


    
    public final BigDecimal getBigDecimal(String columnName) throws SQLException {
        throwUnsupported();
        return null;
    }

    /**
     * Deprecated - Throws SQLException
     * @see java.sql.ResultSet#getBigDecimal(java.lang.String, int)
     */
    public final BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final void updateBigDecimal(String columnName, BigDecimal x) throws SQLException {
        throwUnsupported();        
    }

    
    public final URL getURL(String columnName) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final Array getArray(String columnName) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final void updateArray(String columnName, Array x) throws SQLException {
        throwUnsupported();        
    }

    
    public final Blob getBlob(String columnName) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final void updateBlob(String columnName, Blob x) throws SQLException {
        throwUnsupported();        
    }

    
    public final Clob getClob(String columnName) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final void updateClob(String columnName, Clob x) throws SQLException {
        throwUnsupported();        
    }

    
    public final Date getDate(String columnName) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final void updateDate(String columnName, Date x) throws SQLException {
        throwUnsupported();        
    }

    
    public final Date getDate(int columnIndex, Calendar cal) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final Ref getRef(String columnName) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final void updateRef(String columnName, Ref x) throws SQLException {
        throwUnsupported();        
    }

    
    public final Time getTime(String columnName) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final void updateTime(String columnName, Time x) throws SQLException {
        throwUnsupported();        
    }

    
    public final Time getTime(int columnIndex, Calendar cal) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final Timestamp getTimestamp(String columnName) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final void updateTimestamp(String columnName, Timestamp x) throws SQLException {
        throwUnsupported();        
    }

    
    public final Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final Date getDate(String columnName, Calendar cal) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final Time getTime(String columnName, Calendar cal) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final Timestamp getTimestamp(String columnName, Calendar cal) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final RowId getRowId(int columnIndex) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final RowId getRowId(String columnName) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final void updateRowId(int columnIndex, RowId x) throws SQLException {
        throwUnsupported();        
    }

    
    public final void updateRowId(String columnName, RowId x) throws SQLException {
        throwUnsupported();        
    }

    
    public final int getHoldability() throws SQLException {
        throwUnsupported();
        return 0;
    }

    
    public final boolean isClosed() throws SQLException {
        throwUnsupported();
        return false;
    }

    
    public final void updateNString(int columnIndex, String nString) throws SQLException {
        throwUnsupported();        
    }

    
    public final void updateNString(String columnName, String nString) throws SQLException {
        throwUnsupported();        
    }

    
    public final void updateNClob(int columnIndex, NClob nClob) throws SQLException {
        throwUnsupported();        
    }

    
    public final void updateNClob(String columnName, NClob nClob) throws SQLException {
        throwUnsupported();        
    }

    
    public final NClob getNClob(int columnIndex) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final NClob getNClob(String columnName) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final SQLXML getSQLXML(int columnIndex) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final SQLXML getSQLXML(String columnName) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    /**
     * unwrap and isWrapperFor also throw, so this object cannot be used through the JDBC Wrapper
     * mechanism.
     */
    public final Object unwrap(Class iface) throws SQLException {
        throwUnsupported();
        return null;
    }

    
    public final boolean isWrapperFor(Class iface) throws SQLException {
        throwUnsupported();
        return false;
    }

    
    public final void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
        throwUnsupported();        
    }

    
    public final void updateSQLXML(String columnName, SQLXML xmlObject) throws SQLException {
        throwUnsupported();        
    }

    
    public final String getNString(int columnIndex) throws SQLException {
        // National-character strings have no separate storage here; the same toString-based
        // getString result is returned.
        return getString(columnIndex);
    }

    
    public final String getNString(String columnName) throws SQLException {
        return getString(columnName);
    }

    
    public final Reader getNCharacterStream(int columnIndex) throws SQLException {
        // Delegates to getCharacterStream, which throws, so both N-stream getters end in the
        // unsupported SQLException.
        return getCharacterStream(columnIndex);
    }

    
    public final Reader getNCharacterStream(String columnName) throws SQLException {
        return getCharacterStream(columnName);
    }

    
    private static void throwUnsupported() throws SQLException {
        // The message is the same for every unsupported call, so an exception does not identify
        // which method was invoked.
        throw new SQLException("unsupported method call");
    }

    
    private static void throwUnsupportedOperation() throws SQLException {
        throw new SQLException("unsupported method call");
    }

    // MetaData
    
    public final int getColumnCount() { return columnNames.length; }

    public final boolean isAutoIncrement(int column) throws SQLException { throwUnsupported(); return false; }

    public final boolean isCaseSensitive(int column) throws SQLException { throwUnsupported(); return false; }

    public final boolean isSearchable(int column) throws SQLException  { throwUnsupported(); return false; }

    public final boolean isCurrency(int column) throws SQLException  { throwUnsupported(); return false; }

    public final int isNullable(int column) throws SQLException  { throwUnsupported(); return 0; }

    public final boolean isSigned(int column) throws SQLException  { throwUnsupported(); return false; }

    public final int getColumnDisplaySize(int column) throws SQLException  { throwUnsupported(); return 0; }

    public final String getColumnLabel(int column) throws SQLException  { throwUnsupported(); return null; }

    /**
     * Expects a one-based column number and returns the uppercased name. Column 0 or a number
     * above getColumnCount throws ArrayIndexOutOfBoundsException.
     */
    public final String getColumnName(int column)  { return columnNames[column-1]; }

    public final String getSchemaName(int column) throws SQLException  { throwUnsupported(); return null; }

    public final int getPrecision(int column) throws SQLException  { throwUnsupported(); return 0; }

    public final int getScale(int column) throws SQLException  { throwUnsupported(); return 0; }

    public final String getTableName(int column) throws SQLException  { throwUnsupported(); return null; }

    public final String getCatalogName(int column) throws SQLException  { throwUnsupported(); return null; }

    public final int getColumnType(int column) throws SQLException  { throwUnsupported(); return 0; }

    public final String getColumnTypeName(int column) throws SQLException  { throwUnsupported(); return null; }

    public final boolean isReadOnly(int column) throws SQLException  { throwUnsupported(); return false; }

    public final boolean isWritable(int column) throws SQLException  { throwUnsupported(); return false; }

    public final boolean isDefinitelyWritable(int column) throws SQLException  { throwUnsupported(); return false; }

    public final String getColumnClassName(int column) throws SQLException  { throwUnsupported(); return null; }

	/**
	 * The typed and Map-based getObject overloads throw; the only conversions available are
	 * getString, getBoolean and the numeric getters, which parse toString.
	 */
	@Override
	public final Object getObject(String columnName, Map map) throws SQLException {
		throwUnsupported();
		return null;
	}

	@Override
	public final <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		throwUnsupported();
		return null;
	}

	@Override
	public final <T> T getObject(String columnName, Class<T> type) throws SQLException {
		throwUnsupported();
		return null;
	}

	/**
	 * The long-length stream and LOB update overloads throw, as their int-length counterparts do,
	 * so no overload can change a row.
	 */
	@Override
	public final void updateNCharacterStream(int columnIndex, Reader reader, long length)
			throws SQLException {
		throwUnsupported();
	}

	@Override
	public final void updateNCharacterStream(String columnName, Reader reader, long length)
			throws SQLException {
		throwUnsupported();
	}

	@Override
	public final void updateAsciiStream(int columnIndex, InputStream x, long length)
			throws SQLException {
		throwUnsupported();
	}

	@Override
	public final void updateBinaryStream(int columnIndex, InputStream x, long length)
			throws SQLException {
		throwUnsupported();
	}

	@Override
	public final void updateCharacterStream(int columnIndex, Reader reader, long length)
			throws SQLException {
		throwUnsupported();
	}

	@Override
	public final void updateAsciiStream(String columnName, InputStream x, long length)
			throws SQLException {
		throwUnsupported();
	}

	@Override
	public final void updateBinaryStream(String columnName, InputStream x, long length)
			throws SQLException {
		throwUnsupported();
	}

	@Override
	public final void updateCharacterStream(String columnName, Reader reader, long length)
			throws SQLException {
		throwUnsupported();
	}

	@Override
	public final void updateBlob(int columnIndex, InputStream inputStream, long length)
			throws SQLException {
		throwUnsupported();
	}

	@Override
	public final void updateBlob(String columnName, InputStream inputStream, long length)
			throws SQLException {
		throwUnsupported();
	}

	@Override
	public final void updateClob(int columnIndex, Reader reader, long length)
			throws SQLException {
		throwUnsupported();
	}

	@Override
	public final void updateClob(String columnName, Reader reader, long length)
			throws SQLException {
		throwUnsupported();
	}

	@Override
	public final void updateNClob(int columnIndex, Reader reader, long length)
			throws SQLException {
		throwUnsupported();
	}

	@Override
	public final void updateNClob(String columnName, Reader reader, long length)
			throws SQLException {
		throwUnsupported();
	}

	/**
	 * The length-less stream and LOB update variants throw as well. Row contents can only be
	 * supplied through addRow, or changed through the arrays passed to it.
	 */
	@Override
	public final void updateNCharacterStream(int columnIndex, Reader reader)
			throws SQLException {
		throwUnsupported();
	}

	@Override
	public final void updateNCharacterStream(String columnName, Reader reader)
			throws SQLException {
		throwUnsupported();
	}

	@Override
	public final void updateAsciiStream(int columnIndex, InputStream x)
			throws SQLException {
		throwUnsupported();
	}

	@Override
	public final void updateBinaryStream(int columnIndex, InputStream x)
			throws SQLException {
		throwUnsupported();
	}

	@Override
	public final void updateCharacterStream(int columnIndex, Reader reader)
			throws SQLException {
		throwUnsupported();
	}

	@Override
	public final void updateAsciiStream(String columnName, InputStream x)
			throws SQLException {
		throwUnsupported();
	}

	@Override
	public final void updateBinaryStream(String columnName, InputStream x)
			throws SQLException {
		throwUnsupported();
	}

	@Override
	public final void updateCharacterStream(String columnName, Reader reader)
			throws SQLException {
		throwUnsupported();
	}

	@Override
	public final void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
		throwUnsupported();
	}

	@Override
	public final void updateBlob(String columnName, InputStream inputStream) throws SQLException {
		throwUnsupported();
	}

	@Override
	public final void updateClob(int columnIndex, Reader reader) throws SQLException {
		throwUnsupported();
	}

	@Override
	public final void updateClob(String columnName, Reader reader) throws SQLException {
		throwUnsupported();
	}

	@Override
	public final void updateNClob(int columnIndex, Reader reader) throws SQLException {
		// Like every other update method, this throws SQLException without touching rows or the
		// cursor, so the result set keeps the same position after a failed update.
		throwUnsupported();
	}

	@Override
	public final void updateNClob(String columnName, Reader reader) throws SQLException {
		throwUnsupported();
	}
}
