/*
 * Wraps a driver ResultSet so that each method defined here first calls checkOpen() on the owning
 * pooled connection and then forwards to the held result set, returning the driver's value
 * unchanged. The constructor stores the connection, the statement that produced the rows and the
 * delegate, and this class keeps no other state and caches nothing. Two methods do more than
 * forward: getStatement returns the stored pool statement, and getMetaData passes the driver's
 * metadata through PoolDriver.factory together with the same connection. The class is abstract, so
 * a concrete subclass supplies any ResultSet methods not defined here.
 */
package com.inet.pool;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A wrapper for {@code java.sql.ResultSet}
 */
public abstract class GuardedResultSet implements ResultSet
{
    /**
     * the parent connection
     */
    AbstractProxyConnection connection;

    /**
     * The statement of this resultset
     */
    private PoolStatementBase statement;

    /**
     * The resultSet instance
     */
    public ResultSet resultSet;

    /**
     * Create a wrapper instance providing guarded access to a resultset
     * 
     * @param connection The parent connection
     * @param statement The statement that produced the resultset
     * @param resultSet The resultset to guard
     */
    GuardedResultSet( final AbstractProxyConnection connection, final PoolStatementBase statement, final ResultSet resultSet )
    {
        super();
        // Callers must pass a non-null connection and result set, because every method below calls
        // connection.checkOpen() and all of them except getStatement then call the delegate; none
        // of the three arguments is checked here.
        this.connection = connection;
        // The statement is kept only so that getStatement can return it, and no other method in
        // this class reads it.
        this.statement = statement;
        // Every wrapper method forwards to this delegate after the connection check, but code that
        // calls methods on this public field directly goes to the driver without that check.
        this.resultSet = resultSet;
    }

    /**
     * Row numbers follow the JDBC rules of the delegate. For example, absolute(1) moves to the
     * first row, absolute(-1) to the last row, and absolute(0) to before the first row. The
     * wrapper adds only the connection check ahead of the move.
     */
    @Override
    public boolean absolute( final int row ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.absolute( row );
    }

    /**
     * Moves the cursor past the last row, so that a following previous() lands on the last row.
     * Like the other cursor moves, this one needs a scrollable result set in the driver.
     */
    @Override
    public void afterLast() throws SQLException
    {
        connection.checkOpen();
        resultSet.afterLast();
    }

    @Override
    public void beforeFirst() throws SQLException
    {
        connection.checkOpen();
        resultSet.beforeFirst();
    }

    @Override
    public void cancelRowUpdates() throws SQLException
    {
        connection.checkOpen();
        resultSet.cancelRowUpdates();
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        connection.checkOpen();
        resultSet.clearWarnings();
    }

    /**
     * Closing goes through the same connection check as every other call and then closes only the
     * delegate. The stored statement and the connection are not touched here.
     */
    @Override
    public void close() throws SQLException
    {
        connection.checkOpen();
        resultSet.close();
    }

    @Override
    public void deleteRow() throws SQLException
    {
        connection.checkOpen();
        resultSet.deleteRow();
    }

    /**
     * Column lookup is left to the driver. For a name such as "ID" it returns the 1-based index
     * the driver resolves, and that index can be passed to any of the int-indexed getters and
     * updaters below.
     */
    @Override
    public int findColumn( final String columnName ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.findColumn( columnName );
    }

    @Override
    public boolean first() throws SQLException
    {
        connection.checkOpen();
        return resultSet.first();
    }

    @Override
    public Array getArray( final int i ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getArray( i );
    }

    @Override
    public Array getArray( final String colName ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getArray( colName );
    }

    /**
     * Streams, readers, Blobs and Clobs are returned as the driver produced them, without a
     * wrapper, so later reads from them are not preceded by any connection check.
     */
    @Override
    public InputStream getAsciiStream( final int columnIndex ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getAsciiStream( columnIndex );
    }

    @Override
    public InputStream getAsciiStream( final String columnName ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getAsciiStream( columnName );
    }

    @Override
    public BigDecimal getBigDecimal( final int columnIndex ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getBigDecimal( columnIndex );
    }

    @Override
    public BigDecimal getBigDecimal( final String columnName, final int scale ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getBigDecimal( columnName, scale );
    }

    @Override
    public BigDecimal getBigDecimal( final String columnName ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getBigDecimal( columnName );
    }

    @Override
    public BigDecimal getBigDecimal( final int columnIndex, final int scale ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getBigDecimal( columnIndex, scale );
    }

    @Override
    public InputStream getBinaryStream( final String columnName ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getBinaryStream( columnName );
    }

    @Override
    public InputStream getBinaryStream( final int columnIndex ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getBinaryStream( columnIndex );
    }

    @Override
    public Blob getBlob( final String colName ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getBlob( colName );
    }

    @Override
    public Blob getBlob( final int i ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getBlob( i );
    }

    @Override
    public boolean getBoolean( final int columnIndex ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getBoolean( columnIndex );
    }

    @Override
    public boolean getBoolean( final String columnName ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getBoolean( columnName );
    }

    @Override
    public byte getByte( final int columnIndex ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getByte( columnIndex );
    }

    @Override
    public byte getByte( final String columnName ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getByte( columnName );
    }

    @Override
    public byte[] getBytes( final String columnName ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getBytes( columnName );
    }

    @Override
    public byte[] getBytes( final int columnIndex ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getBytes( columnIndex );
    }

    @Override
    public Reader getCharacterStream( final String columnName ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getCharacterStream( columnName );
    }

    @Override
    public Reader getCharacterStream( final int columnIndex ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getCharacterStream( columnIndex );
    }

    @Override
    public Clob getClob( final String colName ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getClob( colName );
    }

    @Override
    public Clob getClob( final int i ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getClob( i );
    }

    @Override
    public int getConcurrency() throws SQLException
    {
        connection.checkOpen();
        return resultSet.getConcurrency();
    }

    @Override
    public String getCursorName() throws SQLException
    {
        connection.checkOpen();
        return resultSet.getCursorName();
    }

    /**
     * The Calendar goes straight to the driver, which uses it to build the date when the column
     * holds no time zone of its own. The wrapper neither reads nor changes it, and the same holds
     * for the Time and Timestamp overloads that take a Calendar.
     */
    @Override
    public Date getDate( final String columnName, final Calendar cal ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getDate( columnName, cal );
    }

    @Override
    public Date getDate( final int columnIndex, final Calendar cal ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getDate( columnIndex, cal );
    }

    @Override
    public Date getDate( final String columnName ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getDate( columnName );
    }

    @Override
    public Date getDate( final int columnIndex ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getDate( columnIndex );
    }

    @Override
    public double getDouble( final int columnIndex ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getDouble( columnIndex );
    }

    @Override
    public double getDouble( final String columnName ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getDouble( columnName );
    }

    @Override
    public int getFetchDirection() throws SQLException
    {
        connection.checkOpen();
        return resultSet.getFetchDirection();
    }

    /**
     * The fetch size is read back from the delegate, because this class stores nothing itself.
     * After setFetchSize(100) through the wrapper, this returns whatever the driver kept for that
     * hint.
     */
    @Override
    public int getFetchSize() throws SQLException
    {
        connection.checkOpen();
        return resultSet.getFetchSize();
    }

    @Override
    public float getFloat( final String columnName ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getFloat( columnName );
    }

    @Override
    public float getFloat( final int columnIndex ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getFloat( columnIndex );
    }

    @Override
    public int getInt( final int columnIndex ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getInt( columnIndex );
    }

    @Override
    public int getInt( final String columnName ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getInt( columnName );
    }

    @Override
    public long getLong( final int columnIndex ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getLong( columnIndex );
    }

    @Override
    public long getLong( final String columnName ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getLong( columnName );
    }

    /**
     * The driver's metadata is not handed out directly. PoolDriver.factory builds a pool-side
     * object from it and from this same connection, so the metadata object the caller gets is tied
     * to the connection as well. The factory is called again on each call, because this class
     * caches nothing.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        connection.checkOpen();
        ResultSetMetaData original = resultSet.getMetaData();
        return PoolDriver.factory.createPoolResultSetMetaData(connection, original);
    }

    @Override
    public Object getObject( final String columnName ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getObject( columnName );
    }

    /**
     * The raw Map relates SQL type names to Java classes for custom type mapping, as JDBC defines,
     * and it is passed to the driver unchanged.
     */
    @Override
    public Object getObject( final String colName, final Map map ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getObject( colName, map );
    }

    @Override
    public Object getObject( final int i, final Map map ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getObject( i, map );
    }

    @Override
    public Object getObject( final int columnIndex ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getObject( columnIndex );
    }

    @Override
    public Ref getRef( final int i ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getRef( i );
    }

    @Override
    public Ref getRef( final String colName ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getRef( colName );
    }

    /**
     * Rows are 1-based, and the driver returns 0 when there is no current row, for example before
     * the first call to next() or after the cursor has moved past the last row.
     */
    @Override
    public int getRow() throws SQLException
    {
        connection.checkOpen();
        return resultSet.getRow();
    }

    @Override
    public short getShort( final String columnName ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getShort( columnName );
    }

    @Override
    public short getShort( final int columnIndex ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getShort( columnIndex );
    }

    /**
     * Returns the statement passed to the constructor, not resultSet.getStatement(), so the caller
     * gets the PoolStatementBase that produced this wrapper rather than the driver's own statement
     * object. Only the connection check is made, and the delegate is not called.
     */
    @Override
    public Statement getStatement() throws SQLException
    {
        connection.checkOpen();
        return statement;
    }

    @Override
    public String getString( final int columnIndex ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getString( columnIndex );
    }

    @Override
    public String getString( final String columnName ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getString( columnName );
    }

    @Override
    public Time getTime( final String columnName ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getTime( columnName );
    }

    @Override
    public Time getTime( final int columnIndex, final Calendar cal ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getTime( columnIndex, cal );
    }

    @Override
    public Time getTime( final int columnIndex ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getTime( columnIndex );
    }

    @Override
    public Time getTime( final String columnName, final Calendar cal ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getTime( columnName, cal );
    }

    @Override
    public Timestamp getTimestamp( final String columnName, final Calendar cal ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getTimestamp( columnName, cal );
    }

    @Override
    public Timestamp getTimestamp( final int columnIndex, final Calendar cal ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getTimestamp( columnIndex, cal );
    }

    @Override
    public Timestamp getTimestamp( final String columnName ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getTimestamp( columnName );
    }

    @Override
    public Timestamp getTimestamp( final int columnIndex ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getTimestamp( columnIndex );
    }

    /**
     * The result set type, such as forward-only or scroll-insensitive, comes from the delegate. It
     * decides whether absolute, relative, previous, first and last are allowed at all.
     */
    @Override
    public int getType() throws SQLException
    {
        connection.checkOpen();
        return resultSet.getType();
    }

    @Override
    public InputStream getUnicodeStream( final int columnIndex ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getUnicodeStream( columnIndex );
    }

    @Override
    public InputStream getUnicodeStream( final String columnName ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getUnicodeStream( columnName );
    }

    /**
     * Warnings come from the delegate's chain. The clearWarnings method above empties the same
     * chain, because both methods reach the same delegate.
     */
    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        connection.checkOpen();
        return resultSet.getWarnings();
    }

    /**
     * The insert flow runs entirely in the delegate: moveToInsertRow, then update calls for the
     * columns, then insertRow, then moveToCurrentRow to return to the row the cursor held before.
     * Each step makes its own connection check.
     */
    @Override
    public void insertRow() throws SQLException
    {
        connection.checkOpen();
        resultSet.insertRow();
    }

    @Override
    public boolean isAfterLast() throws SQLException
    {
        connection.checkOpen();
        return resultSet.isAfterLast();
    }

    @Override
    public boolean isBeforeFirst() throws SQLException
    {
        connection.checkOpen();
        return resultSet.isBeforeFirst();
    }

    @Override
    public boolean isFirst() throws SQLException
    {
        connection.checkOpen();
        return resultSet.isFirst();
    }

    @Override
    public boolean isLast() throws SQLException
    {
        connection.checkOpen();
        return resultSet.isLast();
    }

    @Override
    public boolean last() throws SQLException
    {
        connection.checkOpen();
        return resultSet.last();
    }

    @Override
    public void moveToCurrentRow() throws SQLException
    {
        connection.checkOpen();
        resultSet.moveToCurrentRow();
    }

    /**
     * Switches the delegate to its staging insert row. Getters and updaters then act on that row
     * until moveToCurrentRow or another cursor move leaves it.
     */
    @Override
    public void moveToInsertRow() throws SQLException
    {
        connection.checkOpen();
        resultSet.moveToInsertRow();
    }

    /**
     * The usual loop is while (next()) with getters inside. Each pass costs one connection check
     * plus the driver's move, and next() returns false once the cursor is after the last row,
     * including at once when there are no rows at all.
     */
    @Override
    public boolean next() throws SQLException
    {
        connection.checkOpen();
        return resultSet.next();
    }

    @Override
    public boolean previous() throws SQLException
    {
        connection.checkOpen();
        return resultSet.previous();
    }

    /**
     * Reloads the current row from the database through the delegate. Any pending update calls on
     * that row are lost, as JDBC defines for refreshRow.
     */
    @Override
    public void refreshRow() throws SQLException
    {
        connection.checkOpen();
        resultSet.refreshRow();
    }

    /**
     * The driver counts the move from the current row. On row 3, relative(2) moves to row 5 and
     * relative(-1) then moves back to row 4, while relative(0) leaves the cursor where it is.
     */
    @Override
    public boolean relative( final int rows ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.relative( rows );
    }

    /**
     * This and the other row-state checks below report what the driver can detect for the current
     * row, and they are passed through unchanged.
     */
    @Override
    public boolean rowDeleted() throws SQLException
    {
        connection.checkOpen();
        return resultSet.rowDeleted();
    }

    @Override
    public boolean rowInserted() throws SQLException
    {
        connection.checkOpen();
        return resultSet.rowInserted();
    }

    @Override
    public boolean rowUpdated() throws SQLException
    {
        connection.checkOpen();
        return resultSet.rowUpdated();
    }

    @Override
    public void setFetchDirection( final int direction ) throws SQLException
    {
        connection.checkOpen();
        resultSet.setFetchDirection( direction );
    }

    /**
     * The fetch size is only a hint to the driver, and 0 lets the driver choose. The value is not
     * kept in this class.
     */
    @Override
    public void setFetchSize( final int rows ) throws SQLException
    {
        connection.checkOpen();
        resultSet.setFetchSize( rows );
    }

    /**
     * The stream and its int length go to the driver as they are. An update like this changes only
     * the current row or the insert row in the delegate, until updateRow or insertRow is called.
     */
    @Override
    public void updateAsciiStream( final int columnIndex, final InputStream x, final int length ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateAsciiStream( columnIndex, x, length );
    }

    @Override
    public void updateAsciiStream( final String columnName, final InputStream x, final int length ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateAsciiStream( columnName, x, length );
    }

    @Override
    public void updateBigDecimal( final int columnIndex, final BigDecimal x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateBigDecimal( columnIndex, x );
    }

    @Override
    public void updateBigDecimal( final String columnName, final BigDecimal x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateBigDecimal( columnName, x );
    }

    @Override
    public void updateBinaryStream( final String columnName, final InputStream x, final int length ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateBinaryStream( columnName, x, length );
    }

    @Override
    public void updateBinaryStream( final int columnIndex, final InputStream x, final int length ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateBinaryStream( columnIndex, x, length );
    }

    @Override
    public void updateBoolean( final int columnIndex, final boolean x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateBoolean( columnIndex, x );
    }

    @Override
    public void updateBoolean( final String columnName, final boolean x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateBoolean( columnName, x );
    }

    @Override
    public void updateByte( final String columnName, final byte x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateByte( columnName, x );
    }

    @Override
    public void updateByte( final int columnIndex, final byte x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateByte( columnIndex, x );
    }

    @Override
    public void updateBytes( final String columnName, final byte[] x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateBytes( columnName, x );
    }

    @Override
    public void updateBytes( final int columnIndex, final byte[] x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateBytes( columnIndex, x );
    }

    @Override
    public void updateCharacterStream( final String columnName, final Reader x, final int length ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateCharacterStream( columnName, x, length );
    }

    @Override
    public void updateCharacterStream( final int columnIndex, final Reader x, final int length ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateCharacterStream( columnIndex, x, length );
    }

    @Override
    public void updateDate( final String columnName, final Date x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateDate( columnName, x );
    }

    @Override
    public void updateDate( final int columnIndex, final Date x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateDate( columnIndex, x );
    }

    @Override
    public void updateDouble( final int columnIndex, final double x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateDouble( columnIndex, x );
    }

    @Override
    public void updateDouble( final String columnName, final double x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateDouble( columnName, x );
    }

    @Override
    public void updateFloat( final int columnIndex, final float x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateFloat( columnIndex, x );
    }

    @Override
    public void updateFloat( final String columnName, final float x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateFloat( columnName, x );
    }

    @Override
    public void updateInt( final int columnIndex, final int x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateInt( columnIndex, x );
    }

    @Override
    public void updateInt( final String columnName, final int x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateInt( columnName, x );
    }

    @Override
    public void updateLong( final int columnIndex, final long x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateLong( columnIndex, x );
    }

    @Override
    public void updateLong( final String columnName, final long x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateLong( columnName, x );
    }

    /**
     * Sets the column to SQL NULL in the pending row, for either the current row or the insert
     * row, and it is written only by updateRow or insertRow.
     */
    @Override
    public void updateNull( final String columnName ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateNull( columnName );
    }

    @Override
    public void updateNull( final int columnIndex ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateNull( columnIndex );
    }

    /**
     * The scale applies to DECIMAL and NUMERIC values. For a BigDecimal of 1.2345 with a scale of
     * 2, the driver is asked to keep two digits after the point.
     */
    @Override
    public void updateObject( final int columnIndex, final Object x, final int scale ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateObject( columnIndex, x, scale );
    }

    @Override
    public void updateObject( final String columnName, final Object x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateObject( columnName, x );
    }

    @Override
    public void updateObject( final String columnName, final Object x, final int scale ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateObject( columnName, x, scale );
    }

    @Override
    public void updateObject( final int columnIndex, final Object x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateObject( columnIndex, x );
    }

    /**
     * Writes the pending update calls on the current row to the database through the delegate.
     * Calling cancelRowUpdates before this discards them instead.
     */
    @Override
    public void updateRow() throws SQLException
    {
        connection.checkOpen();
        resultSet.updateRow();
    }

    @Override
    public void updateShort( final int columnIndex, final short x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateShort( columnIndex, x );
    }

    @Override
    public void updateShort( final String columnName, final short x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateShort( columnName, x );
    }

    @Override
    public void updateString( final String columnName, final String x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateString( columnName, x );
    }

    @Override
    public void updateString( final int columnIndex, final String x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateString( columnIndex, x );
    }

    @Override
    public void updateTime( final int columnIndex, final Time x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateTime( columnIndex, x );
    }

    @Override
    public void updateTime( final String columnName, final Time x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateTime( columnName, x );
    }

    @Override
    public void updateTimestamp( final int columnIndex, final Timestamp x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateTimestamp( columnIndex, x );
    }

    @Override
    public void updateTimestamp( final String columnName, final Timestamp x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateTimestamp( columnName, x );
    }

    /**
     * Every getter here reads the same delegate, so wasNull reports on the last getter called,
     * whether through this wrapper or on the public field. It must therefore follow that getter
     * with no other read in between. For example, getInt returns 0 for a NULL column, and only
     * wasNull tells that 0 apart from a real value.
     */
    @Override
    public boolean wasNull() throws SQLException
    {
        connection.checkOpen();
        return resultSet.wasNull();
    }

    @Override
    public URL getURL( final int columnIndex ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getURL( columnIndex );
    }

    @Override
    public URL getURL( final String columnIndex ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getURL( columnIndex );
    }

    @Override
    public void updateArray( final int columnIndex, final Array x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateArray( columnIndex, x );
    }

    @Override
    public void updateArray( final String columnName, final Array x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateArray( columnName, x );
    }

    @Override
    public void updateRef( final int columnIndex, final Ref x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateRef( columnIndex, x );
    }

    @Override
    public void updateRef( final String columnName, final Ref x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateRef( columnName, x );
    }

    @Override
    public void updateClob( final int columnIndex, final Clob x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateClob( columnIndex, x );
    }

    @Override
    public void updateClob( final String columnName, final Clob x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateClob( columnName, x );
    }

    /**
     * Like the other update methods, this stages the Blob for the current row or the insert row,
     * and the change is written only by updateRow or insertRow.
     */
    @Override
    public void updateBlob( final int columnIndex, final Blob x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateBlob( columnIndex, x );
    }

    @Override
    public void updateBlob( final String columnName, final Blob x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateBlob( columnName, x );
    }
}
