/*
 * Wraps a driver ResultSet. Every cursor move, read and update first runs the open check of the
 * pooled connection wrapper this object was created from, then forwards to the driver's result set
 * with its arguments unchanged. The check targets the connection, not this result set or its
 * statement, so all driver state lives only in the wrapped object: cursor position, pending
 * updates and wasNull. Only two calls return pool objects instead of driver ones: getStatement
 * returns the PoolStatement given at construction, and getMetaData wraps the driver metadata
 * through the driver's factory. The class is abstract, so any ResultSet methods not declared here
 * must come from a subclass.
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
 * A ResultSet Wrapper for the connection pool.
 */
public abstract class PoolResultSet implements ResultSet
{

    /**
     * the connection
     */
    ConnectionWrapper connection;

    /**
     * The statement
     */
    private PoolStatement statement;

    /**
     * The original ResultSet
     */
    public ResultSet resultSet;

    /**
     * Create a new pool ResultSet.
     *
     * @param connection the connection
     * @param statement the statement
     * @param resultSet the resultSet to proxy
     */
    PoolResultSet( ConnectionWrapper connection,  PoolStatement statement, ResultSet resultSet)
    {
        // No argument is checked. A null connection makes every method fail with
        // NullPointerException at the open check, and a null resultSet fails in each forwarding
        // call once the check passes.
        this.connection = connection;
        this.statement = statement;
        this.resultSet = resultSet;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean absolute( int row ) throws SQLException
    {
        // Row numbers follow JDBC: 1 is the first row and negative values count from the end, so
        // absolute(-1) moves to the last row. The value reaches the driver untouched.
        connection.checkOpen();
        return resultSet.absolute( row );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void afterLast() throws SQLException
    {
        // Positioning calls return nothing, so they can fail only through the open check or an
        // SQLException from the driver.
        connection.checkOpen();
        resultSet.afterLast();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beforeFirst() throws SQLException
    {
        connection.checkOpen();
        resultSet.beforeFirst();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancelRowUpdates() throws SQLException
    {
        // This discards updates made on the current row inside the driver's result set; the
        // wrapper holds no copy of them, so nothing here needs resetting.
        connection.checkOpen();
        resultSet.cancelRowUpdates();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearWarnings() throws SQLException
    {
        connection.checkOpen();
        resultSet.clearWarnings();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws SQLException
    {
        // The open check runs before the driver's close, so if the check throws, this call ends
        // without closing the driver's result set.
        connection.checkOpen();
        resultSet.close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteRow() throws SQLException
    {
        connection.checkOpen();
        resultSet.deleteRow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int findColumn( String columnLabel ) throws SQLException
    {
        // The driver alone resolves the label, including case and duplicate labels; the returned
        // 1-based index works with the index overloads below.
        connection.checkOpen();
        return resultSet.findColumn( columnLabel );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean first() throws SQLException
    {
        connection.checkOpen();
        return resultSet.first();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Array getArray( int columnIndex ) throws SQLException
    {
        // Each index overload and label overload is a separate forward rather than one calling the
        // other, so each reaches the driver's matching overload.
        connection.checkOpen();
        return resultSet.getArray( columnIndex );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Array getArray( String columnLabel ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getArray( columnLabel );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getAsciiStream( int columnIndex ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getAsciiStream( columnIndex );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getAsciiStream( String columnLabel ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getAsciiStream( columnLabel );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BigDecimal getBigDecimal( int columnIndex ) throws SQLException
    {
        // Numeric getters return whatever the driver converts the column to; the wrapper does no
        // scaling or rounding.
        connection.checkOpen();
        return resultSet.getBigDecimal( columnIndex );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BigDecimal getBigDecimal( String columnLabel, int scale) throws SQLException
    {
        // The deprecated scale form passes the scale as given; for example, scale 2 asks the
        // driver for two digits after the decimal point.
        connection.checkOpen();
        return resultSet.getBigDecimal( columnLabel, scale );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BigDecimal getBigDecimal( String columnLabel ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getBigDecimal( columnLabel );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BigDecimal getBigDecimal( int columnIndex, int scale ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getBigDecimal( columnIndex, scale );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getBinaryStream( String columnLabel ) throws SQLException
    {
        // Streams come straight from the driver, so they follow the driver's cursor rather than
        // anything in this wrapper.
        connection.checkOpen();
        return resultSet.getBinaryStream( columnLabel );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getBinaryStream( int columnIndex ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getBinaryStream( columnIndex );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Blob getBlob( String columnLabel ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getBlob( columnLabel );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Blob getBlob( int columnIndex ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getBlob( columnIndex );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getBoolean( int columnIndex ) throws SQLException
    {
        // For SQL NULL a JDBC driver returns false here; wasNull then tells that apart from a
        // stored false.
        connection.checkOpen();
        return resultSet.getBoolean( columnIndex );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getBoolean( String columnLabel ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getBoolean( columnLabel );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte getByte( int columnIndex ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getByte( columnIndex );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte getByte( String columnLabel ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getByte( columnLabel );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getBytes( String columnLabel ) throws SQLException
    {
        // The driver's array is passed on as returned, with no copy added by the wrapper.
        connection.checkOpen();
        return resultSet.getBytes( columnLabel );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getBytes( int columnIndex ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getBytes( columnIndex );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Reader getCharacterStream( String columnLabel ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getCharacterStream( columnLabel );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Reader getCharacterStream( int columnIndex ) throws SQLException
    {
        // The Reader is the driver's own; the wrapper neither buffers it nor closes it.
        connection.checkOpen();
        return resultSet.getCharacterStream( columnIndex );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Clob getClob( String columnLabel ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getClob( columnLabel );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Clob getClob( int columnIndex ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getClob( columnIndex );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getConcurrency() throws SQLException
    {
        // Concurrency and type reflect the driver's result set, which JDBC ties to the options the
        // producing statement was created with.
        connection.checkOpen();
        return resultSet.getConcurrency();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCursorName() throws SQLException
    {
        connection.checkOpen();
        return resultSet.getCursorName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getDate( String columnLabel, Calendar cal ) throws SQLException
    {
        // The Calendar goes to the driver, which uses it to build the date; the wrapper neither
        // reads nor changes it.
        connection.checkOpen();
        return resultSet.getDate( columnLabel, cal );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getDate( int columnIndex, Calendar cal ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getDate( columnIndex, cal );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getDate( String columnLabel ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getDate( columnLabel );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getDate( int columnIndex ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getDate( columnIndex );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getDouble( int columnIndex ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getDouble( columnIndex );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getDouble( String columnLabel ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getDouble( columnLabel );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFetchDirection() throws SQLException
    {
        // Fetch hints are read from and written to the driver's values directly; the wrapper keeps
        // no copy that could disagree with them.
        connection.checkOpen();
        return resultSet.getFetchDirection();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getFetchSize() throws SQLException
    {
        connection.checkOpen();
        return resultSet.getFetchSize();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float getFloat( String columnLabel ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getFloat( columnLabel );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float getFloat( int columnIndex ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getFloat( columnIndex );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getInt( int columnIndex ) throws SQLException
    {
        // Integer reads do no narrowing or range checks in the wrapper; the driver's conversion
        // handles column values that do not fit.
        connection.checkOpen();
        return resultSet.getInt( columnIndex );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getInt( String columnLabel ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getInt( columnLabel );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLong( int columnIndex ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getLong( columnIndex );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getLong( String columnLabel ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getLong( columnLabel );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        // The driver's metadata is fetched first and then wrapped by PoolDriver.factory together
        // with this connection wrapper, so callers get the pool's type rather than the driver's.
        connection.checkOpen();
        ResultSetMetaData meta = resultSet.getMetaData();
        // instantiate in driver
        return PoolDriver.factory.createPoolResultSetMetaData( connection, meta );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getObject( String columnLabel ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getObject( columnLabel );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getObject( String columnLabel, Map<String, Class<?>> map ) throws SQLException
    {
        // The type map is forwarded unchanged, and the driver uses it for user-defined types.
        connection.checkOpen();
        return resultSet.getObject( columnLabel, map );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getObject( int columnIndex, Map<String, Class<?>> map ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getObject( columnIndex, map );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getObject( int columnIndex ) throws SQLException
    {
        // The driver picks the Java type of the returned object from the column's SQL type.
        connection.checkOpen();
        return resultSet.getObject( columnIndex );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Ref getRef( int columnIndex ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getRef( columnIndex );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Ref getRef( String columnLabel ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getRef( columnLabel );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRow() throws SQLException
    {
        // Row numbers are the driver's own; per JDBC, 0 means there is no current row.
        connection.checkOpen();
        return resultSet.getRow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getShort( String columnLabel ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getShort( columnLabel );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getShort( int columnIndex ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getShort( columnIndex );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Statement getStatement() throws SQLException
    {
        // Returns the PoolStatement stored at construction instead of asking the driver, so
        // callers stay on the pool's statement object. It is null if none was passed in.
        connection.checkOpen();
        return statement;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getString( int columnIndex ) throws SQLException
    {
        // Strings are passed through with no trimming or conversion.
        connection.checkOpen();
        return resultSet.getString( columnIndex );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getString( String columnLabel ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getString( columnLabel );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Time getTime( String columnLabel ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getTime( columnLabel );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Time getTime( int columnIndex, Calendar cal ) throws SQLException
    {
        // The Calendar variants of getTime and getTimestamp are passed through in the same way as
        // getDate.
        connection.checkOpen();
        return resultSet.getTime( columnIndex, cal );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Time getTime( int columnIndex ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getTime( columnIndex );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Time getTime( String columnLabel, Calendar cal ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getTime( columnLabel, cal );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Timestamp getTimestamp( String columnLabel, Calendar cal ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getTimestamp( columnLabel, cal );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Timestamp getTimestamp( int columnIndex, Calendar cal ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getTimestamp( columnIndex, cal );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Timestamp getTimestamp( String columnLabel ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getTimestamp( columnLabel );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Timestamp getTimestamp( int columnIndex ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getTimestamp( columnIndex );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getType() throws SQLException
    {
        connection.checkOpen();
        return resultSet.getType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("deprecation")
    public InputStream getUnicodeStream( int columnIndex ) throws SQLException
    {
        // getUnicodeStream is deprecated in ResultSet, and the annotation only silences the
        // warning for forwarding to it.
        connection.checkOpen();
        return resultSet.getUnicodeStream( columnIndex );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("deprecation")
    public InputStream getUnicodeStream( String columnLabel ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getUnicodeStream( columnLabel );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        // Warnings come only from the driver's result set; the wrapper adds none, and
        // clearWarnings clears that same chain.
        connection.checkOpen();
        return resultSet.getWarnings();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void insertRow() throws SQLException
    {
        // JDBC requires the cursor to be on the insert row first, set by moveToInsertRow. The
        // wrapper does not track this, so the driver enforces it.
        connection.checkOpen();
        resultSet.insertRow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAfterLast() throws SQLException
    {
        // These position tests read the driver's cursor, which every navigation method in this
        // class moves directly.
        connection.checkOpen();
        return resultSet.isAfterLast();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isBeforeFirst() throws SQLException
    {
        connection.checkOpen();
        return resultSet.isBeforeFirst();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFirst() throws SQLException
    {
        connection.checkOpen();
        return resultSet.isFirst();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLast() throws SQLException
    {
        connection.checkOpen();
        // Per JDBC, isLast may make the driver read ahead to check for a following row, which can
        // be costly on forward-only result sets.
        return resultSet.isLast();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean last() throws SQLException
    {
        // Per JDBC this returns false for an empty result set, because there is no last row to
        // move to.
        connection.checkOpen();
        return resultSet.last();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void moveToCurrentRow() throws SQLException
    {
        connection.checkOpen();
        resultSet.moveToCurrentRow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void moveToInsertRow() throws SQLException
    {
        // The driver remembers the position that moveToCurrentRow returns to; the wrapper stores
        // no position of its own.
        connection.checkOpen();
        resultSet.moveToInsertRow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean next() throws SQLException
    {
        // The open check runs on every row, so a loop over next stops with SQLException at the
        // first call after the check starts failing.
        connection.checkOpen();
        return resultSet.next();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean previous() throws SQLException
    {
        connection.checkOpen();
        return resultSet.previous();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void refreshRow() throws SQLException
    {
        connection.checkOpen();
        resultSet.refreshRow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean relative( int rows ) throws SQLException
    {
        // relative counts from the current row: from row 5, relative(-2) moves to row 3, and the
        // driver computes the result.
        connection.checkOpen();
        return resultSet.relative( rows );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean rowDeleted() throws SQLException
    {
        // The driver answers the row-state flags, and they depend on whether it detects deletes,
        // inserts and updates.
        connection.checkOpen();
        return resultSet.rowDeleted();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean rowInserted() throws SQLException
    {
        connection.checkOpen();
        return resultSet.rowInserted();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean rowUpdated() throws SQLException
    {
        connection.checkOpen();
        return resultSet.rowUpdated();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFetchDirection( int direction ) throws SQLException
    {
        // The direction constant is forwarded without validation, so the driver rejects any value
        // it does not support.
        connection.checkOpen();
        resultSet.setFetchDirection( direction );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFetchSize( int rows ) throws SQLException
    {
        connection.checkOpen();
        resultSet.setFetchSize( rows );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateAsciiStream( int columnIndex, InputStream x, int length ) throws SQLException
    {
        // Stream updaters pass the int length as given, and the driver, not this wrapper, reads
        // the stream.
        connection.checkOpen();
        resultSet.updateAsciiStream( columnIndex, x, length );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateAsciiStream( String columnLabel, InputStream x, int length ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateAsciiStream( columnLabel, x, length );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateBigDecimal( int columnIndex, BigDecimal x ) throws SQLException
    {
        // Updates change only the driver's current-row or insert-row buffer; nothing reaches the
        // database until updateRow or insertRow is called.
        connection.checkOpen();
        resultSet.updateBigDecimal( columnIndex, x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateBigDecimal( String columnLabel, BigDecimal x) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateBigDecimal( columnLabel, x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateBinaryStream( String columnLabel, InputStream x, int length ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateBinaryStream( columnLabel, x, length );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateBinaryStream( int columnIndex, InputStream x, int length ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateBinaryStream( columnIndex, x, length );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateBoolean( int columnIndex, boolean x ) throws SQLException
    {
        // Each updater has an index form and a label form, and each forwards to the matching
        // driver method.
        connection.checkOpen();
        resultSet.updateBoolean( columnIndex, x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateBoolean( String columnLabel, boolean x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateBoolean( columnLabel, x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateByte( String columnLabel, byte x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateByte( columnLabel, x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateByte( int columnIndex, byte x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateByte( columnIndex, x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateBytes( String columnLabel, byte[] x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateBytes( columnLabel, x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateBytes( int columnIndex, byte[] x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateBytes( columnIndex, x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateCharacterStream( String columnLabel, Reader reader, int length ) throws SQLException
    {
        // The driver consumes the Reader when it applies the update; the wrapper never reads or
        // closes it.
        connection.checkOpen();
        resultSet.updateCharacterStream( columnLabel, reader, length );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateCharacterStream( int columnIndex, Reader x, int length ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateCharacterStream( columnIndex, x, length );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateDate( String columnLabel, Date x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateDate( columnLabel, x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateDate( int columnIndex, Date x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateDate( columnIndex, x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateDouble( int columnIndex, double x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateDouble( columnIndex, x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateDouble( String columnLabel, double x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateDouble( columnLabel, x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateFloat( int columnIndex, float x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateFloat( columnIndex, x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateFloat( String columnLabel, float x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateFloat( columnLabel, x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateInt( int columnIndex, int x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateInt( columnIndex, x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateInt( String columnLabel, int x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateInt( columnLabel, x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateLong( int columnIndex, long x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateLong( columnIndex, x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateLong( String columnLabel, long x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateLong( columnLabel, x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateNull( String columnLabel ) throws SQLException
    {
        // Sets the column to SQL NULL in the driver's row buffer, using the same index or label
        // rules as the other updaters.
        connection.checkOpen();
        resultSet.updateNull( columnLabel );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateNull( int columnIndex ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateNull( columnIndex );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateObject( int columnIndex, Object x, int scaleOrLength ) throws SQLException
    {
        // scaleOrLength is forwarded unchanged; JDBC reads it as digits after the decimal point
        // for decimal values and as a length for streams and readers.
        connection.checkOpen();
        resultSet.updateObject( columnIndex, x, scaleOrLength );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateObject( String columnLabel, Object x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateObject( columnLabel, x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateObject( String columnLabel, Object x, int scaleOrLength ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateObject( columnLabel, x, scaleOrLength );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateObject( int columnIndex, Object x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateObject( columnIndex, x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateRow() throws SQLException
    {
        // Writes the pending column updates of the current row through the driver's result set.
        // The open check comes first, so nothing is sent once the check fails.
        connection.checkOpen();
        resultSet.updateRow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateShort( int columnIndex, short x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateShort( columnIndex, x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateShort( String columnLabel, short x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateShort( columnLabel, x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateString( String columnLabel, String x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateString( columnLabel, x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateString( int columnIndex, String x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateString( columnIndex, x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateTime( int columnIndex, Time x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateTime( columnIndex, x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateTime( String columnLabel, Time x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateTime( columnLabel, x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateTimestamp( int columnIndex, Timestamp x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateTimestamp( columnIndex, x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateTimestamp( String columnLabel, Timestamp x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateTimestamp( columnLabel, x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean wasNull() throws SQLException
    {
        // Only meaningful right after a getter. Each getter here forwards exactly one driver read,
        // so the answer refers to the last value read through this wrapper.
        connection.checkOpen();
        return resultSet.wasNull();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getURL( int columnIndex ) throws SQLException
    {
        // The driver does the URL conversion, and a column value it cannot turn into a URL raises
        // SQLException from there.
        connection.checkOpen();
        return resultSet.getURL( columnIndex );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getURL( String columnLabel ) throws SQLException
    {
        connection.checkOpen();
        return resultSet.getURL( columnLabel );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateArray( int columnIndex, Array x ) throws SQLException
    {
        // Array, Ref, Clob and Blob values reach the driver exactly as the caller passes them.
        connection.checkOpen();
        resultSet.updateArray( columnIndex, x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateArray( String columnLabel, Array x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateArray( columnLabel, x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateRef( int columnIndex, Ref x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateRef( columnIndex, x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateRef( String columnLabel, Ref x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateRef( columnLabel, x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateClob( int columnIndex, Clob x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateClob( columnIndex, x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateClob( String columnLabel, Clob x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateClob( columnLabel, x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateBlob( int columnIndex, Blob x ) throws SQLException
    {
        connection.checkOpen();
        resultSet.updateBlob( columnIndex, x );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateBlob( String columnLabel, Blob x ) throws SQLException
    {
        // Like every other forward in this class, it adds no state and leaves all row and cursor
        // handling to the wrapped result set.
        connection.checkOpen();
        resultSet.updateBlob( columnLabel, x );
    }


}
