/*
 * Adds the JDBC 4 parameter setters to TdsPreparedStatement2: row ids, national strings and
 * streams, clobs, blobs, SQLXML, and the overloads that take a long length or no length. Each
 * setter hands off to inherited setString, setBytes, setObject, setNull, setParameter or the
 * int-length stream setters. Long lengths above Integer.MAX_VALUE are rejected with state 01000,
 * and the overloads without a length pass -1. The national variants pick their path from
 * connection.unicode. The statement counts as closed once connection is null, and that test also
 * guards the poolable flag.
 */
package com.inet.tds;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;

/**
 * This class implement only the methods of the JDBC 4 specification.
 *
 */
public class TdsPreparedStatement extends TdsPreparedStatement2 implements PreparedStatement {

    /**
     * Private and only used by setPoolable and isPoolable, both of which throw once the statement
     * is closed.
     */
    private boolean poolable = true;

    /**
     * @param connection
     * @param sql
     * @throws SQLException
     */
    TdsPreparedStatement( TdsConnection connection, String sql ) throws SQLException {
        super( connection, sql );
    }

    /**
     * @param connection
     * @param sql
     * @param type
     * @param concurrency
     * @param preparingOption
     * @throws SQLException
     */
    TdsPreparedStatement( TdsConnection connection, String sql, int type,
            int concurrency, int preparingOption ) throws SQLException {
        // preparingOption is passed on unchanged; TdsFactory supplies 2 from its
        // type-and-concurrency factory method and the caller's own value from the other one.
        super( connection, sql, type, concurrency, preparingOption );
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        // A null RowId is bound as a typed NULL with Types.ROWID instead of raising an error.
        if (x==null) {
            super.setNull(parameterIndex,  java.sql.Types.ROWID);
            return;
        }
        // For this driver's RowIdImpl, the stored key object is bound with setObject. Any other
        // RowId falls back to its getBytes() bound as binary.
        if (x instanceof RowIdImpl) {
            Object key=((RowIdImpl)x).value;
            setObject(parameterIndex, key);
            return;
        }
        setBytes(parameterIndex, x.getBytes());
    }

    @Override
    public void setNString(int parameterIndex, String value) throws SQLException {
        // With connection.unicode the value is bound as NVARCHAR with length 0; otherwise it
        // becomes an ordinary setString.
        if (connection.unicode)
            setParameter( parameterIndex, value, 0, java.sql.Types.NVARCHAR );
        else
            setString(parameterIndex, value);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value,
            long length) throws SQLException {
        // The unicode path passes type code -22348 with length 0 and drops the given length. The
        // other path casts the long length to int for setCharacterStream.
        if (connection.unicode)
            setParameter( parameterIndex, value, 0, -22348 );
        else
            setCharacterStream(parameterIndex, value, (int) length);
    }

    @Override
    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        if (value == null) {
            setParameter( parameterIndex, null, 0, java.sql.Types.CLOB );
            return;
        }
        // Both branches stream the clob's reader with value.length() cast to int. Type code -22348
        // is used when the connection is non-null and unicode, and -12348 in every other case.
        if (connection != null && connection.unicode)
            setParameter( parameterIndex, value.getCharacterStream(), (int) value.length(), -22348 );
        else
            setParameter( parameterIndex, value.getCharacterStream(), (int) value.length(), -12348 );
    }

    @Override
    public void setClob( int parameterIndex, Reader reader, long length)
        throws SQLException {
      // A non-null reader goes through the long-length setCharacterStream, which rejects lengths
      // above Integer.MAX_VALUE.
      if (reader == null) {
            setNull(parameterIndex, java.sql.Types.CLOB);
            return;
      }
      setCharacterStream(parameterIndex, reader, length);
    }

    @Override
    public void setBlob( int parameterIndex, InputStream inputStream, long length)
            throws SQLException {
        if( inputStream == null ) {
            setBlob( parameterIndex, ( Blob ) null );
            return;
        }
        // The stream is wrapped in a TdsBlob of the given length. Because an IOException is not an
        // SQLException, the factory wraps it in a TdsWrappedSQLException.
        try {
            setBlob( parameterIndex, new TdsBlob( inputStream, length ) );
        } catch( IOException e ) {
            throw TdsDriver.factory.createException( connection, e );
        }
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader, long length)
        throws SQLException {
      if (reader == null) {
            setNull(parameterIndex, java.sql.Types.NCLOB);
            return;
      }
      // Uses the same connection.unicode choice as setNCharacterStream.
      setNCharacterStream(parameterIndex, reader, length);
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML xmlObject)
            throws java.sql.SQLException {
      if (xmlObject == null) {
            super.setNull(parameterIndex, java.sql.Types.SQLXML);
            return;
      }
      // The XML is read once as text and bound as an ordinary string parameter.
      setString(parameterIndex, xmlObject.getString());
    }

    /**
     * {@inheritDoc}
     */
    public void setPoolable( boolean poolable ) throws SQLException {
        if( isClosed() ) {
            throw TdsDriver.factory.createException( connection, "PreparedStatement is already closed.", "01000" );
        }
        this.poolable = poolable;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isPoolable() throws SQLException {
        if( isClosed() ) {
            throw TdsDriver.factory.createException( connection, "PreparedStatement is already closed.", "01000" );
        }
        return poolable;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isClosed()  {
        // Closed depends only on connection being null; no separate flag is kept.
        if( connection == null ) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if( isWrapperFor( iface ) ) {
            return ( T ) this;
        }
        throw TdsDriver.factory.createException( connection, this.getClass().getName() + " does not implements " + iface.getName() + ".", "01000" );
    }

    /**
     * {@inheritDoc}
     */
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isAssignableFrom( getClass() );
    }

    public void setAsciiStream( int parameterIndex, InputStream x, long length ) throws SQLException {
        // The check runs before the cast, because for example 3000000000L would wrap to the int
        // -1294967296.
        if( length > Integer.MAX_VALUE ) {
            throw TdsDriver.factory.createException( connection, "The length parameter is out of range. The maximum value allowed is Integer.MAX_VALUE", "01000" );
        }
        setAsciiStream( parameterIndex, x, ( int ) length );
    }

    public void setAsciiStream( int parameterIndex, InputStream x ) throws SQLException {
        // -1 marks the length as unknown to the int-length overload.
        setAsciiStream( parameterIndex, x, -1 );
    }

    public void setBinaryStream( int parameterIndex, InputStream x, long length ) throws SQLException {
        if( length > Integer.MAX_VALUE ) {
            throw TdsDriver.factory.createException( connection, "The length parameter is out of range. The maximum value allowed is Integer.MAX_VALUE", "01000" );
        }
        setBinaryStream( parameterIndex, x, ( int ) length );
    }

    public void setBinaryStream( int parameterIndex, InputStream x ) throws SQLException {
        setBinaryStream( parameterIndex, x, -1 );
    }

    public void setBlob( int parameterIndex, InputStream x ) throws SQLException {
        // Without a length, the stream is bound as a binary stream rather than wrapped in a
        // TdsBlob.
        setBinaryStream( parameterIndex, x, -1 );
    }

    public void setCharacterStream( int parameterIndex, Reader x, long length ) throws SQLException {
        if( length > Integer.MAX_VALUE ) {
            throw TdsDriver.factory.createException( connection, "The length parameter is out of range. The maximum value allowed is Integer.MAX_VALUE", "01000" );
        }
        setCharacterStream( parameterIndex, x, ( int ) length );
    }

    public void setCharacterStream( int parameterIndex, Reader x ) throws SQLException {
        setCharacterStream( parameterIndex, x, -1 );
    }

    public void setClob( int parameterIndex, Reader reader ) throws SQLException {
        setCharacterStream( parameterIndex, reader, -1 );
    }

    public void setNCharacterStream( int parameterIndex, Reader value ) throws SQLException {
        // -1L passes the range check, which only tests the upper bound, and reaches the unicode or
        // plain character-stream path.
        setNCharacterStream( parameterIndex, value, -1L );
    }

    public void setNClob( int parameterIndex, Reader reader ) throws SQLException {
        setNCharacterStream( parameterIndex, reader, -1L );
    }

}
