/*
 * Adds the JDBC 4.0 setter variants to the prepared statement by turning each one into a setter
 * already provided by OraPreparedStatement2. RowId, NString, SQLXML and national stream values
 * become ordinary object, byte, string or character-stream bindings. Reader-based Clob and NClob
 * values may be wrapped in OraClob, and Blob streams are wrapped in BlobImpl. The long-length
 * ASCII, binary and character stream setters reject values above Integer.MAX_VALUE before
 * narrowing to int, and every overload without a length passes -1 to the base stream setter.
 * setPoolable and isPoolable share the poolable flag, and both require the statement to be open.
 */
package com.inet.ora;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Types;

public final class OraPreparedStatement extends OraPreparedStatement2 implements PreparedStatement
{
    /**
     * Prepared statements start poolable, unlike OraStatement, whose flag starts false.
     */
    private boolean poolable = true;
    
    public OraPreparedStatement( OraConnection connection, String sql ) throws SQLException
    {
        super( connection, sql );
    }

    /**
     * JDBC 4.0
     * 
     * {@inheritDoc}
     */
    public final void setRowId( int i, RowId rowId ) throws SQLException
    {
        // A null RowId is bound as SQL NULL with type ROWID instead of being passed on.
        if( rowId == null )
        {
            super.setNull( i, Types.ROWID );
        }
        else
        {
            // A RowIdImpl carries the value object the driver read, so that object is rebound
            // directly; any other RowId implementation is bound by its byte form.
            if( rowId instanceof RowIdImpl )
            {
                super.setObject( i, ((RowIdImpl) rowId).object );
            }
            else
            {
                super.setBytes( i, rowId.getBytes() );
            }
        }
    }
    
    /**
     * JDBC 4.0
     * 
     * {@inheritDoc}
     */
    public final void setNString( int i, String s ) throws SQLException
    {
        // National strings use the same binding as ordinary strings.
        setString( i, s );
    }
    
    /**
     * JDBC 4.0
     * 
     * {@inheritDoc}
     */
    public final void setNCharacterStream( int i, Reader stream, long length )
            throws SQLException
    {
        setCharacterStream( i, stream, (int) length );
    }
    
    /**
     * JDBC 4.0
     * 
     * {@inheritDoc}
     */
    public final void setNClob( int parameterIndex , NClob value) throws SQLException 
    {
        // A null NClob is bound as NULL with type VARCHAR.
        if( value == null )
        {
            setNull( parameterIndex, Types.VARCHAR );
        }
        else
        {
            // For PL/SQL, or when the connection's useLob accepts this length, the NClob object
            // itself is bound. Otherwise its whole content is fetched with getSubString(1, length)
            // and bound as a plain string.
            if( plsql || connection.useLob( plsql, (int) value.length() ) )
            {
                // Marks the statement as holding a stream-type binding.
                hasStreams = true;
                // Binding slots are 0-based, hence parameterIndex - 1.
                bindings.setParam( parameterIndex - 1, 16, value, 0, Types.NCLOB, 0 );
            }
            else
            {
                setString( parameterIndex, value.getSubString( 1, (int) value.length() ) );
            }
        }
    }
    
    /**
     * JDBC 4.0
     * 
     * {@inheritDoc}
     */
    public final void setClob( int i , Reader stream, long length) throws SQLException 
    {
        // A null reader is forwarded to the character-stream setter with length -1 instead of
        // being wrapped.
        if( stream == null )
        {
            super.setCharacterStream( i, stream, -1 );
        }
        else
        {
            // A non-null reader is wrapped in an OraClob and bound through the Clob setter.
            setClob( i, new OraClob( stream, length ) );
        }
    }
    
    /**
     * JDBC 4.0
     * 
     * {@inheritDoc}
     */
    public final void setBlob( int i, InputStream inputStream, long length )
            throws SQLException
    {
        // Any Throwable raised while wrapping or binding, runtime errors included, is turned into
        // a connection error.
        try
        {
            if( inputStream == null )
            {
                super.setBinaryStream( i, inputStream, -1 );
            }
            else
            {
                setBlob( i, new BlobImpl( inputStream, (int) length ) );
            }
        }
        catch( Throwable th )
        {
            throw OraDriver.exceptionFactory.createConnectionError( connection, th );
        }
    }
    
    /**
     * JDBC 4.0
     * 
     * {@inheritDoc}
     */
    public final void setNClob( int i , Reader reader, long length) throws SQLException 
    {
        if( reader == null )
        {
            setNull( i, Types.VARCHAR );
        }
        else
        {
            // Only the connection's useLob answer chooses the path here, whereas the NClob-object
            // overload also takes the LOB path whenever plsql is set.
            if( connection.useLob( plsql, (int) length ) )
            {
                hasStreams = true;
                bindings.setParam( i - 1, 16, new OraClob( reader, length ), 0, Types.NCLOB, 0 );
            }
            else
            {
                // The short path buffers up to length characters. For example, with length 10 and
                // a reader that returns 4 and then 6 characters, it takes two reads; a reader that
                // ends after 7 characters binds a 7-character string.
                char[] buf = new char[(int) length];
                int count = 0;
                try
                {
                    // a single read may return fewer characters than requested
                    int read;
                    // Stops when the buffer is full or read returns 0 or -1; with length 0 the
                    // loop never runs, and an empty string is bound.
                    while( count < buf.length && (read = reader.read( buf, count, buf.length - count )) > 0 )
                    {
                        count += read;
                    }
                }
                catch( IOException e )
                {
                    // IO failures while reading the reader surface as connection errors.
                    throw OraDriver.exceptionFactory.createConnectionError( connection, e );
                }
                setString( i, new String( buf, 0, count ) );
            }
        }
    }
    
    /**
     * JDBC 4.0
     * 
     * {@inheritDoc}
     */
    public final void setSQLXML( int index, SQLXML xmlObject ) throws SQLException
    {
        // A null SQLXML binds NULL with type SQLXML; otherwise its text is bound as an ordinary
        // string.
        if( xmlObject == null )
        {
            super.setNull( index, Types.SQLXML );
        }
        else
        {
            super.setString( index, xmlObject.getString() );
        }
    }
    
    /**
     * JDBC 4.0
     * 
     * {@inheritDoc} 
     */
    public final void setPoolable( boolean poolable ) throws SQLException
    {
        // Both poolable accessors refuse a closed statement with SQLState S1000.
        if( isClosed() )
        {
            throw OraDriver.exceptionFactory.createErrorWithState("PreparedStatement is already closed.", "S1000" );
        }
        this.poolable = poolable;
    }
    
    /**
     * JDBC 4.0
     * 
     * {@inheritDoc} 
     */
    public final boolean isPoolable() throws SQLException 
    {
        if( isClosed() )
        {
            throw OraDriver.exceptionFactory.createErrorWithState("PreparedStatement is already closed.", "S1000" );
        }
        return poolable;
    }
    
    /**
     * JDBC 4.0
     * 
     * {@inheritDoc}
     */
    public final boolean isClosed()
    {
        return closed;
    }
    
    /**
     *             JDBC 4.0
     * 
     * {@inheritDoc}
     */
    public final Object unwrap( Class iface ) throws SQLException 
    {
        // isWrapperFor accepts this class and every superclass or interface it implements, so
        // unwrap(PreparedStatement.class) returns this statement; any other type fails with S1000.
        if( isWrapperFor( iface ) )
        {
            return this;
        }
        throw OraDriver.exceptionFactory.createErrorWithState( getClass().getName()+" does not implements "+iface.getName()+".", "S1000" );
    }
    
    /**
     * JDBC 4.0
     * 
     * {@inheritDoc}
     */
    public final boolean isWrapperFor( Class iface ) 
    {
        return iface.isAssignableFrom( getClass() );
    }
    
    /**
     * JDBC 4.0
     * 
     * {@inheritDoc}
     */
    public final void setAsciiStream( int parameterIndex, InputStream x )  throws SQLException
    {
        // The omitted length is passed on as -1.
        super.setAsciiStream( parameterIndex, x, -1 );
    }
    
    /**
     * JDBC 4.0
     * 
     * {@inheritDoc}
     */
    public final void setAsciiStream( int parameterIndex, InputStream x, long length )  throws SQLException
    {
        // The check comes before the narrowing cast because a larger value would wrap to a
        // negative int; for example, 3000000000L would become -1294967296.
        if( length > Integer.MAX_VALUE )
        {
            throw OraDriver.exceptionFactory.createConnectionStateError( connection, "The length parameter is out of range. The maximum value allowed is " +
                    "Integer.MAX_VALUE", "S1000" );
        }
        super.setAsciiStream( parameterIndex, x, (int) length );
    }
    
    /**
     * JDBC 4.0
     * 
     * {@inheritDoc}
     */
    public final void setBinaryStream( int parameterIndex, InputStream x ) throws SQLException
    {
        super.setBinaryStream( parameterIndex, x, -1 );
    }

    /**
     * JDBC 4.0
     * 
     * {@inheritDoc}
     */
    public final void setBinaryStream( int parameterIndex, InputStream x, long length )  throws SQLException
    {
        if( length > Integer.MAX_VALUE )
        {
            throw OraDriver.exceptionFactory.createConnectionStateError( connection, "The length parameter is out of range. The maximum value allowed is " +
                    "Integer.MAX_VALUE", "S1000" );
        }
        super.setBinaryStream( parameterIndex, x, (int) length );
    }

    /**
     * JDBC 4.0
     * 
     * {@inheritDoc}
     */
    public final void setBlob( int parameterIndex, InputStream inputStream ) throws SQLException
    {
        // Binds the stream as a binary stream of length -1 instead of building a BlobImpl.
        super.setBinaryStream( parameterIndex, inputStream, -1 );
    }
 
    /**
     * JDBC 4.0
     * 
     * {@inheritDoc}
     */
    public final void setCharacterStream( int parameterIndex, Reader reader ) throws SQLException
    {
        super.setCharacterStream( parameterIndex, reader, -1 );
    }
    
    /**
     * JDBC 4.0
     * 
     * {@inheritDoc}
     */
    public final void setCharacterStream( int parameterIndex, Reader reader, long length ) throws SQLException
    {
        if( length > Integer.MAX_VALUE )
        {
            throw OraDriver.exceptionFactory.createConnectionStateError( connection, "The length parameter is out of range. The maximum value allowed is " +
                    "Integer.MAX_VALUE", "S1000" );
        }
        super.setCharacterStream( parameterIndex, reader, (int) length );
    }
    
    /**
     * JDBC 4.0
     * 
     * {@inheritDoc}
     */
    public final void setClob( int parameterIndex, Reader reader ) throws SQLException
    {
        // A Clob reader without a length binds as a character stream of length -1.
        super.setCharacterStream( parameterIndex, reader, -1 );
    }

    /**
     * JDBC 4.0
     * 
     * {@inheritDoc}
     */
    public final void setNCharacterStream( int parameterIndex, Reader value ) throws SQLException
    {
        super.setCharacterStream( parameterIndex, value, -1 );
    }

    /**
     * JDBC 4.0
     * 
     * {@inheritDoc}
     */
    public final void setNClob( int parameterIndex, Reader reader ) throws SQLException
    {
        // Goes through the reader-only national stream setter, so the reader binds as a character
        // stream with length -1.
        setNCharacterStream( parameterIndex, reader );
    }
}
