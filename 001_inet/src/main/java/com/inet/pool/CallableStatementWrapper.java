/*
 * Forwards each CallableStatement call on a pooled proxy to the driver statement held in the
 * inherited statement field, after first calling checkOpen on the inherited owning connection. The
 * methods fall into three groups: OUT parameter reads by 1-based position, parameter reads and
 * writes by name, and registration of OUT parameters. No method keeps state of its own, so every
 * value set, registered or read lives in the wrapped driver statement. Callers follow the usual
 * JDBC order: register OUT parameters, run the statement, then read the values back and check
 * wasNull after each read.
 */
package com.inet.pool;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Declared abstract, so only a subclass can be created; the connection and statement fields used
 * by every method here are inherited from PreparedStatementWrapper or above.
 */
public abstract class CallableStatementWrapper extends PreparedStatementWrapper implements CallableStatement
{

    /**
     * Creates new instance
     * 
     * @param con connection
     * @param statement base statement
     */
    public CallableStatementWrapper( AbstractProxyConnection con, CallableStatement statement, String name )
    {
        // Requiring a CallableStatement in this constructor is what keeps the cast to
        // CallableStatement in each method below from failing, as long as the inherited statement
        // field is not replaced later.
        super( con, statement, name );
    }

    /**
     * Each method in this class takes the same two steps: checkOpen runs first, so any
     * SQLException it throws stops the call before the driver statement is touched, and then the
     * call goes straight to the wrapped statement, whose result or exception reaches the caller
     * unchanged. Index-based getters such as this one read OUT parameters by their 1-based
     * position in the call, so index 1 is the first question mark.
     */
    @Override
    public Array getArray( int i ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getArray( i );
    }

    @Override
    public BigDecimal getBigDecimal( int arg0 ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getBigDecimal( arg0 );
    }

    /**
     * The second argument is a scale that the driver applies to the returned value; this overload
     * is deprecated in the JDBC interface in favour of the one-argument form and is forwarded as
     * it stands.
     */
    @Override
    public BigDecimal getBigDecimal( int arg0, int arg1 ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getBigDecimal( arg0, arg1 );
    }

    @Override
    public Blob getBlob( int i ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getBlob( i );
    }

    /**
     * For primitive getters such as this one, JDBC returns false or zero when the parameter is SQL
     * NULL, so a caller has to follow with wasNull to tell NULL from a real false or 0.
     */
    @Override
    public boolean getBoolean( int arg0 ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getBoolean( arg0 );
    }

    @Override
    public byte getByte( int arg0 ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getByte( arg0 );
    }

    @Override
    public byte[] getBytes( int arg0 ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getBytes( arg0 );
    }

    @Override
    public Clob getClob( int i ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getClob( i );
    }

    /**
     * The Calendar lets the driver build the date in that calendar's time zone; without one, JDBC
     * has the driver use the default zone, and the argument is passed on as given.
     */
    @Override
    public Date getDate( int i, Calendar arg1 ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getDate( i, arg1 );
    }

    @Override
    public Date getDate( int arg0 ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getDate( arg0 );
    }

    @Override
    public double getDouble( int arg0 ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getDouble( arg0 );
    }

    @Override
    public float getFloat( int arg0 ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getFloat( arg0 );
    }

    @Override
    public int getInt( int arg0 ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getInt( arg0 );
    }

    @Override
    public long getLong( int arg0 ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getLong( arg0 );
    }

    /**
     * The raw Map links SQL user-defined type names to the Java classes that should hold their
     * values; it is passed on as given, so how unknown or missing entries are handled is left to
     * the driver.
     */
    @Override
    public Object getObject( int i, Map arg1 ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getObject( i, arg1 );
    }

    @Override
    public Object getObject( int arg0 ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getObject( arg0 );
    }

    @Override
    public Ref getRef( int i ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getRef( i );
    }

    @Override
    public short getShort( int arg0 ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getShort( arg0 );
    }

    @Override
    public String getString( int arg0 ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getString( arg0 );
    }

    @Override
    public Time getTime( int i, Calendar arg1 ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getTime( i, arg1 );
    }

    @Override
    public Time getTime( int arg0 ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getTime( arg0 );
    }

    @Override
    public Timestamp getTimestamp( int i, Calendar arg1 ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getTimestamp( i, arg1 );
    }

    @Override
    public Timestamp getTimestamp( int arg0 ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getTimestamp( arg0 );
    }

    /**
     * The arguments are the parameter position, a java.sql.Types code and a scale, the number of
     * digits after the decimal point for NUMERIC or DECIMAL results; registration has to happen
     * before the statement runs for the getters above to have a value to return.
     */
    @Override
    public void registerOutParameter( int arg0, int arg1, int arg2 ) throws SQLException
    {
        connection.checkOpen();
        ( (CallableStatement)statement ).registerOutParameter( arg0, arg1, arg2 );
    }

    @Override
    public void registerOutParameter( int arg0, int arg1 ) throws SQLException
    {
        connection.checkOpen();
        ( (CallableStatement)statement ).registerOutParameter( arg0, arg1 );
    }

    /**
     * The String gives the SQL type name, needed for user-defined and REF output parameters where
     * the Types code alone does not say which type is meant.
     */
    @Override
    public void registerOutParameter( int i, int arg1, String name ) throws SQLException
    {
        connection.checkOpen();
        ( (CallableStatement)statement ).registerOutParameter( i, arg1, name );
    }

    /**
     * Reports on the last OUT parameter read from the wrapped statement, so it must be called
     * right after the getter it refers to; since no state is kept in this wrapper, a read made
     * directly on the driver statement in between changes the answer.
     */
    @Override
    public boolean wasNull() throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).wasNull();
    }

    /**
     * The extra type name lets the driver bind NULL to a user-defined or REF parameter whose SQL
     * type the Types code alone does not identify.
     */
    @Override
    public void setNull( int i, int arg1, String name ) throws SQLException
    {
        connection.checkOpen();
        ( (CallableStatement)statement ).setNull( i, arg1, name );
    }

    @Override
    public URL getURL( int parameterIndex ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getURL( parameterIndex );
    }

    /**
     * From here on, parameters are addressed by the name declared for the procedure instead of by
     * position; this wrapper passes names on without checking them, so an unknown name fails only
     * when the driver rejects it. The length is the number of bytes the driver reads from the
     * stream.
     */
    @Override
    public void setAsciiStream( String parameterName, InputStream x, int length ) throws SQLException
    {
        connection.checkOpen();
        ( (CallableStatement)statement ).setAsciiStream( parameterName, x, length );
    }

    @Override
    public void setBigDecimal( String parameterName, BigDecimal x ) throws SQLException
    {
        connection.checkOpen();
        ( (CallableStatement)statement ).setBigDecimal( parameterName, x );
    }

    @Override
    public void setBinaryStream( String parameterName, InputStream x, int length ) throws SQLException
    {
        connection.checkOpen();
        ( (CallableStatement)statement ).setBinaryStream( parameterName, x, length );
    }

    @Override
    public void setBoolean( String parameterName, boolean x ) throws SQLException
    {
        connection.checkOpen();
        ( (CallableStatement)statement ).setBoolean( parameterName, x );
    }

    @Override
    public void setByte( String parameterName, byte x ) throws SQLException
    {
        connection.checkOpen();
        ( (CallableStatement)statement ).setByte( parameterName, x );
    }

    @Override
    public void setBytes( String parameterName, byte[] x ) throws SQLException
    {
        connection.checkOpen();
        ( (CallableStatement)statement ).setBytes( parameterName, x );
    }

    /**
     * Here the length counts characters taken from the Reader, not bytes.
     */
    @Override
    public void setCharacterStream( String parameterName, Reader reader, int length ) throws SQLException
    {
        connection.checkOpen();
        ( (CallableStatement)statement ).setCharacterStream( parameterName, reader, length );
    }

    @Override
    public void setDate( String parameterName, Date x ) throws SQLException
    {
        connection.checkOpen();
        ( (CallableStatement)statement ).setDate( parameterName, x );
    }

    /**
     * As with the getters taking a Calendar, the calendar sets the time zone the driver uses to
     * turn the date into a database value.
     */
    @Override
    public void setDate( String parameterName, Date x, Calendar cal ) throws SQLException
    {
        connection.checkOpen();
        ( (CallableStatement)statement ).setDate( parameterName, x, cal );
    }

    @Override
    public void setDouble( String parameterName, double x ) throws SQLException
    {
        connection.checkOpen();
        ( (CallableStatement)statement ).setDouble( parameterName, x );
    }

    @Override
    public void setFloat( String parameterName, float x ) throws SQLException
    {
        connection.checkOpen();
        ( (CallableStatement)statement ).setFloat( parameterName, x );
    }

    @Override
    public void setInt( String parameterName, int x ) throws SQLException
    {
        connection.checkOpen();
        ( (CallableStatement)statement ).setInt( parameterName, x );
    }

    @Override
    public void setLong( String parameterName, long x ) throws SQLException
    {
        connection.checkOpen();
        ( (CallableStatement)statement ).setLong( parameterName, x );
    }

    @Override
    public void setNull( String parameterName, int sqlType ) throws SQLException
    {
        connection.checkOpen();
        ( (CallableStatement)statement ).setNull( parameterName, sqlType );
    }

    @Override
    public void setNull( String parameterName, int sqlType, String typeName ) throws SQLException
    {
        connection.checkOpen();
        ( (CallableStatement)statement ).setNull( parameterName, sqlType, typeName );
    }

    @Override
    public void setObject( String parameterName, Object x ) throws SQLException
    {
        connection.checkOpen();
        ( (CallableStatement)statement ).setObject( parameterName, x );
    }

    /**
     * targetSqlType is a java.sql.Types code the driver converts x to before sending it.
     */
    @Override
    public void setObject( String parameterName, Object x, int targetSqlType ) throws SQLException
    {
        connection.checkOpen();
        ( (CallableStatement)statement ).setObject( parameterName, x, targetSqlType );
    }

    /**
     * The scale adds the digits after the decimal point for DECIMAL and NUMERIC targets; other
     * target types are left to the driver's own rules.
     */
    @Override
    public void setObject( String parameterName, Object x, int targetSqlType, int scale ) throws SQLException
    {
        connection.checkOpen();
        ( (CallableStatement)statement ).setObject( parameterName, x, targetSqlType, scale );
    }

    @Override
    public void setShort( String parameterName, short x ) throws SQLException
    {
        connection.checkOpen();
        ( (CallableStatement)statement ).setShort( parameterName, x );
    }

    @Override
    public void setString( String parameterName, String x ) throws SQLException
    {
        connection.checkOpen();
        ( (CallableStatement)statement ).setString( parameterName, x );
    }

    @Override
    public void setTime( String parameterName, Time x ) throws SQLException
    {
        connection.checkOpen();
        ( (CallableStatement)statement ).setTime( parameterName, x );
    }

    @Override
    public void setTime( String parameterName, Time x, Calendar cal ) throws SQLException
    {
        connection.checkOpen();
        ( (CallableStatement)statement ).setTime( parameterName, x, cal );
    }

    @Override
    public void setTimestamp( String parameterName, Timestamp x ) throws SQLException
    {
        connection.checkOpen();
        ( (CallableStatement)statement ).setTimestamp( parameterName, x );
    }

    @Override
    public void setTimestamp( String parameterName, Timestamp x, Calendar cal ) throws SQLException
    {
        connection.checkOpen();
        ( (CallableStatement)statement ).setTimestamp( parameterName, x, cal );
    }

    @Override
    public void setURL( String parameterName, URL val ) throws SQLException
    {
        connection.checkOpen();
        ( (CallableStatement)statement ).setURL( parameterName, val );
    }

    /**
     * Name-based getters mirror the index-based ones above and keep the same
     * checkOpen-then-delegate order; the name has to match an OUT parameter of the called
     * procedure, which only the driver checks.
     */
    @Override
    public Array getArray( String parameterName ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getArray( parameterName );
    }

    @Override
    public BigDecimal getBigDecimal( String parameterName ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getBigDecimal( parameterName );
    }

    @Override
    public Blob getBlob( String parameterName ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getBlob( parameterName );
    }

    @Override
    public boolean getBoolean( String parameterName ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getBoolean( parameterName );
    }

    @Override
    public byte getByte( String parameterName ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getByte( parameterName );
    }

    @Override
    public byte[] getBytes( String parameterName ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getBytes( parameterName );
    }

    @Override
    public Clob getClob( String parameterName ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getClob( parameterName );
    }

    @Override
    public Date getDate( String parameterName, Calendar cal ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getDate( parameterName, cal );
    }

    @Override
    public Date getDate( String parameterName ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getDate( parameterName );
    }

    @Override
    public double getDouble( String parameterName ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getDouble( parameterName );
    }

    @Override
    public float getFloat( String parameterName ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getFloat( parameterName );
    }

    @Override
    public int getInt( String parameterName ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getInt( parameterName );
    }

    @Override
    public long getLong( String parameterName ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getLong( parameterName );
    }

    @Override
    public Object getObject( String parameterName ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getObject( parameterName );
    }

    /**
     * The type map works as in the index form, linking SQL type names to Java classes, and reaches
     * the driver without change.
     */
    @Override
    public Object getObject( String parameterName, Map map ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getObject( parameterName, map );
    }

    @Override
    public Ref getRef( String parameterName ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getRef( parameterName );
    }

    @Override
    public short getShort( String parameterName ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getShort( parameterName );
    }

    @Override
    public String getString( String parameterName ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getString( parameterName );
    }

    @Override
    public Time getTime( String parameterName, Calendar cal ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getTime( parameterName, cal );
    }

    @Override
    public Time getTime( String parameterName ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getTime( parameterName );
    }

    @Override
    public Timestamp getTimestamp( String parameterName, Calendar cal ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getTimestamp( parameterName, cal );
    }

    @Override
    public Timestamp getTimestamp( String parameterName ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getTimestamp( parameterName );
    }

    @Override
    public URL getURL( String parameterName ) throws SQLException
    {
        connection.checkOpen();
        return ( (CallableStatement)statement ).getURL( parameterName );
    }

    /**
     * Name-based registration mirrors the index forms above and, like them, has to come before the
     * statement runs.
     */
    @Override
    public void registerOutParameter( String parameterName, int sqlType ) throws SQLException
    {
        connection.checkOpen();
        ( (CallableStatement)statement ).registerOutParameter( parameterName, sqlType );
    }

    @Override
    public void registerOutParameter( String parameterName, int sqlType, int scale ) throws SQLException
    {
        connection.checkOpen();
        ( (CallableStatement)statement ).registerOutParameter( parameterName, sqlType, scale );
    }

    /**
     * The type name serves user-defined and REF output parameters, as in the index-based form.
     */
    @Override
    public void registerOutParameter( String parameterName, int sqlType, String typeName ) throws SQLException
    {
        connection.checkOpen();
        ( (CallableStatement)statement ).registerOutParameter( parameterName, sqlType, typeName );
    }
}
