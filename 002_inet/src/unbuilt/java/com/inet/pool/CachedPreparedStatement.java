/*
 * Wraps a PreparedStatement reached through a proxy connection, passing each JDBC call on to it
 * and keeping a copy of every bound value in the parameters vector, by parameter index. Every
 * method first calls connection.checkOpen, then calls the wrapped statement. Each setter records
 * its value only after the wrapped call returns. The three execute methods set the connection's
 * busy flag for the length of the call. On an SQLException they ask connection.handleSQLException
 * whether to run the same statement once more. Result sets and metadata go through
 * PoolDriver.factory, so callers get wrapped objects tied to this connection.
 */
package com.inet.pool;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Vector;

/**
 * The CachedPreparedStatement wraps a PreparedStatement of a proxy connection and
 * remembers the parameter values that are set.
 *
 */
public abstract class CachedPreparedStatement extends ProxyStatement implements PreparedStatement {

    /**
     * Store all Parameters of this Statement.
     */
    Vector parameters = new Vector( 2 );

    /**
     * The sql of the original preparation.
     */
    String sql;

    /**
     * Save a parameter value.
     *
     * @param o the value
     * @param i the index of the value (starts with 1)
     */
    private void setParameter( Object o, int i ) {
        // Turns the 1-based JDBC index into a 0-based vector slot, so index 3 goes to slot 2. An
        // index of 0 or below gives a negative slot, and Vector.set then throws
        // ArrayIndexOutOfBoundsException.
        i--;
        // first make room in the parametervector
        if( parameters.size() <= i ) {
            // setSize fills the new slots with null. Setting index 5 first on an empty vector
            // gives size 5, with slots 0 to 3 null and slot 4 set. A gap looks the same as a value
            // bound with setNull.
            parameters.setSize( i + 1 );
        }
        // Overwrites any earlier value at this slot, so only the latest value for each parameter
        // is kept.
        parameters.set( i, o );
    }

    /**
     * Save the sql statement.
     *
     * @param connection the proxy connection
     * @param statement the assigned statement
     * @param sql the used sql statement
     */
    public CachedPreparedStatement( ProxyConnection connection, PreparedStatement statement, String sql ) {
        super( connection, statement );
        // The SQL text is stored as given, with no check for null.
        this.sql = sql;
    }

    /** {@inheritDoc} */
    @Override
    public void addBatch() throws SQLException {
        // The batch goes only to the wrapped statement. Nothing is recorded, and the parameters
        // vector is left unchanged.
        connection.checkOpen();
        ( (PreparedStatement) statement ).addBatch();
    }

    /** {@inheritDoc} */
    @Override
    public void clearParameters() throws SQLException {
        // Only the values bound in the wrapped statement are cleared. The recorded parameters
        // vector keeps its entries.
        connection.checkOpen();
        ( (PreparedStatement) statement ).clearParameters();
    }

    /** {@inheritDoc} */
    @Override
    public boolean execute() throws SQLException {
        // checkOpen runs before the try, so a closed connection fails without touching busy.
        connection.checkOpen();
        try {
            // busy is set inside the try so the finally block clears it on every exit, including a
            // rethrow.
            connection.busy = true;
            return ( (PreparedStatement) statement ).execute();
        } catch( SQLException ex ) {
            // When handleSQLException returns true, the same wrapped statement runs exactly once
            // more. If the retry throws, that exception propagates with no further handling. busy
            // stays true during the retry, because the finally block runs after it.
            if( connection.handleSQLException( ex ) ) {
                return ( (PreparedStatement) statement ).execute();
            }
            // When no retry is allowed, the original exception reaches the caller unchanged.
            throw ex;
        } finally {
            connection.busy = false;
        }
    }

    /** {@inheritDoc} */
    @Override
    public ResultSet executeQuery() throws SQLException {
        connection.checkOpen();
        try {
            connection.busy = true;
            // The name ps holds the driver's raw ResultSet. It is never returned directly.
            ResultSet ps = ( (PreparedStatement) statement ).executeQuery();
            // The factory gets both the connection and this statement as owner of the result set
            // it creates.
            return PoolDriver.factory.createResultSet( connection, this, ps );
        } catch( SQLException ex ) {
            if( connection.handleSQLException( ex ) ) {
                // The retry path wraps its result the same way, so both paths return a
                // factory-made result set.
                ResultSet ps = ( (PreparedStatement) statement ).executeQuery();
                return PoolDriver.factory.createResultSet( connection, this, ps );
            }
            throw ex;
        } finally {
            connection.busy = false;
        }
    }

    /** {@inheritDoc} */
    @Override
    public int executeUpdate() throws SQLException {
        connection.checkOpen();
        try {
            connection.busy = true;
            // The update count is returned unchanged. The retry below follows the same rules as
            // execute.
            return ( (PreparedStatement) statement ).executeUpdate();
        } catch( SQLException ex ) {
            if( connection.handleSQLException( ex ) ) {
                return ( (PreparedStatement) statement ).executeUpdate();
            }
            throw ex;
        } finally {
            connection.busy = false;
        }
    }

    /** {@inheritDoc} */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        // Unlike the execute methods, this call sets no busy flag and has no retry path, so any
        // SQLException goes straight to the caller.
        connection.checkOpen();
        ResultSetMetaData md = ( (PreparedStatement) statement ).getMetaData();
        // Driver metadata is wrapped by the factory together with the connection.
        return PoolDriver.factory.createMetaData( connection, md );
    }

    /** {@inheritDoc} */
    @Override
    public void setArray( int i, Array x ) throws SQLException {
        // Every setter follows this order: check, bind, record. If the wrapped setter throws,
        // setParameter is skipped and the old recorded value stays.
        connection.checkOpen();
        ( (PreparedStatement) statement ).setArray( i, x );
        setParameter( x, i );
    }

    /** {@inheritDoc} */
    @Override
    public void setAsciiStream( int i, InputStream x, int length ) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement) statement ).setAsciiStream( i, x, length );
        // Only the stream reference is recorded, not its bytes or the length. A stream that has
        // already been read stays in the vector as the same object.
        setParameter( x, i );
    }

    /** {@inheritDoc} */
    @Override
    public void setBigDecimal( int i, BigDecimal x ) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement) statement ).setBigDecimal( i, x );
        setParameter( x, i );
    }

    /** {@inheritDoc} */
    @Override
    public void setBinaryStream( int i, InputStream x, int length ) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement) statement ).setBinaryStream( i, x, length );
        // As with the ASCII stream, the length argument is not recorded.
        setParameter( x, i );
    }

    /** {@inheritDoc} */
    @Override
    public void setBlob( int i, Blob x ) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement) statement ).setBlob( i, x );
        setParameter( x, i );
    }

    /** {@inheritDoc} */
    @Override
    public void setBoolean( int i, boolean x ) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement) statement ).setBoolean( i, x );
        // Primitive values are boxed before they are stored. For example, setBoolean(2, true)
        // stores Boolean.TRUE in slot 1.
        setParameter( new Boolean( x ), i );
    }

    /** {@inheritDoc} */
    @Override
    public void setByte( int i, byte x ) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement) statement ).setByte( i, x );
        // The byte is stored as a Byte object, so the vector only ever holds objects.
        setParameter( new Byte( x ), i );
    }

    /** {@inheritDoc} */
    @Override
    public void setBytes( int i, byte[] x ) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement) statement ).setBytes( i, x );
        // The array reference itself is stored, so later changes to the caller's array show in the
        // recorded value.
        setParameter( x, i );
    }

    /** {@inheritDoc} */
    @Override
    public void setCharacterStream( int i, Reader x, int length ) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement) statement ).setCharacterStream( i, x, length );
        // The Reader is stored by reference, and the length is dropped, as with the other streams.
        setParameter( x, i );
    }

    /** {@inheritDoc} */
    @Override
    public void setClob( int i, Clob x ) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement) statement ).setClob( i, x );
        setParameter( x, i );
    }

    /** {@inheritDoc} */
    @Override
    public void setDate( int i, Date x, Calendar cal ) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement) statement ).setDate( i, x, cal );
        // The Calendar is passed to the driver but not recorded. Only the Date value is kept.
        setParameter( x, i );
    }

    /** {@inheritDoc} */
    @Override
    public void setDate( int i, Date x ) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement) statement ).setDate( i, x );
        setParameter( x, i );
    }

    /** {@inheritDoc} */
    @Override
    public void setDouble( int i, double x ) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement) statement ).setDouble( i, x );
        // setDouble(1, 2.5) stores Double 2.5 in slot 0.
        setParameter( new Double( x ), i );
    }

    /** {@inheritDoc} */
    @Override
    public void setFloat( int i, float x ) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement) statement ).setFloat( i, x );
        setParameter( new Float( x ), i );
    }

    /** {@inheritDoc} */
    @Override
    public void setInt( int i, int x ) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement) statement ).setInt( i, x );
        // setInt(3, 7) stores Integer 7 in slot 2, growing the vector to size 3 if it was shorter.
        setParameter( new Integer( x ), i );
    }

    /** {@inheritDoc} */
    @Override
    public void setLong( int i, long x ) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement) statement ).setLong( i, x );
        setParameter( new Long( x ), i );
    }

    /** {@inheritDoc} */
    @Override
    public void setNull( int i, int sqlType, String typeName ) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement) statement ).setNull( i, sqlType, typeName );
        // Both setNull forms record plain null. The SQL type and type name are not kept.
        setParameter( null, i );
    }

    /** {@inheritDoc} */
    @Override
    public void setNull( int i, int sqlType ) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement) statement ).setNull( i, sqlType );
        setParameter( null, i );
    }

    /** {@inheritDoc} */
    @Override
    public void setObject( int i, Object x, int targetSqlType ) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement) statement ).setObject( i, x, targetSqlType );
        // Only the value is recorded. targetSqlType is not kept, so the recorded object keeps its
        // Java type.
        setParameter( x, i );
    }

    /** {@inheritDoc} */
    @Override
    public void setObject( int i, Object x ) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement) statement ).setObject( i, x );
        setParameter( x, i );
    }

    /** {@inheritDoc} */
    @Override
    public void setObject( int i, Object x, int targetSqlType, int scale ) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement) statement ).setObject( i, x, targetSqlType, scale );
        // scale is dropped as well as targetSqlType.
        setParameter( x, i );
    }

    /** {@inheritDoc} */
    @Override
    public void setRef( int i, Ref x ) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement) statement ).setRef( i, x );
        setParameter( x, i );
    }

    /** {@inheritDoc} */
    @Override
    public void setShort( int i, short x ) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement) statement ).setShort( i, x );
        setParameter( new Short( x ), i );
    }

    /** {@inheritDoc} */
    @Override
    public void setString( int i, String x ) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement) statement ).setString( i, x );
        setParameter( x, i );
    }

    /** {@inheritDoc} */
    @Override
    public void setTime( int i, Time x ) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement) statement ).setTime( i, x );
        // The Time value is recorded as given. No Calendar is involved in this form.
        setParameter( x, i );
    }

    /** {@inheritDoc} */
    @Override
    public void setTime( int i, Time x, Calendar cal ) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement) statement ).setTime( i, x, cal );
        setParameter( x, i );
    }

    /** {@inheritDoc} */
    @Override
    public void setTimestamp( int i, Timestamp x, Calendar cal ) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement) statement ).setTimestamp( i, x, cal );
        // The Calendar given here, like the one given to setDate, is used only by the wrapped
        // statement.
        setParameter( x, i );
    }

    /** {@inheritDoc} */
    @Override
    public void setTimestamp( int i, Timestamp x ) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement) statement ).setTimestamp( i, x );
        setParameter( x, i );
    }

    /**
     * {@inheritDoc}
     *
     * @deprecated
     */
    @Override
    public void setUnicodeStream( int i, InputStream x, int length ) throws SQLException {
        connection.checkOpen();
        ( (PreparedStatement) statement ).setUnicodeStream( i, x, length );
        // This deprecated stream setter records the stream reference the same way as the other
        // stream setters.
        setParameter( x, i );
    }

}
