package com.inet.ora;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;

/**
 * JDBC 4.0 layer over OraResultSet2. The result set is read-only: every update method throws.
 * National-character getters reuse the ordinary getters and wrap national CLOBs as NClob.
 */
public final class OraResultSet extends OraResultSet2 implements ResultSet
{
    /**
     * Fixed at construction, so later changes to the connection's holdability do not affect an
     * existing result set.
     */
    private final int holdability;

    public OraResultSet()
    {
        // Without a statement there is no connection to copy from, so cursors are held over commit
        // by default.
        this.holdability = ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }
    
    public OraResultSet( OraStatement2 stmt, ColumnBuffer columns, CachedStatement cachedStatement )
    {
        super( stmt, columns, cachedStatement );
        // Copied once from the statement's connection at creation time.
        this.holdability = stmt.connection.holdability;
    }
    
    /**
     * JDBC 4.0
     * 
     * {@inheritDoc}
     */
    public final RowId getRowId( int columnIndex ) throws SQLException
    {
        // Both forms are read: the bytes back RowId.getBytes, and the object lets setRowId bind
        // the value back unchanged. A null in either one gives null.
        byte[] raw = super.getBytes( columnIndex );
        Object rowid = super.getObject( columnIndex );
        if( raw == null || rowid == null )
        {
            return null;
        }
        return new RowIdImpl( raw, rowid );
    }

    /**
     * JDBC 4.0
     * 
     * {@inheritDoc}
     */
    public final RowId getRowId( String columnLabel ) throws SQLException
    {
        // findColumn maps the label to the index passed on to the index overload; the other label
        // overloads work the same way.
        return getRowId( super.findColumn( columnLabel ) );
    }

    /**
     * JDBC 4.0
     * 
     * {@inheritDoc}
     */
    public final void updateRowId( int colIndex, RowId rowId ) throws SQLException
    {
        // All update methods fail with the same message, since this result set cannot be updated.
        throw OraDriver.exceptionFactory.createConnectionMessageError( connection, "This resultset is not updatable." );
    }
    
    /**
     * JDBC 4.0
     * 
     * {@inheritDoc}
     */
    public final void updateRowId( String name, RowId rowId ) throws SQLException
    {
        throw OraDriver.exceptionFactory.createConnectionMessageError( connection, "This resultset is not updatable." );
    }
    
    /**
     * JDBC 4.0
     */
    public final int getHoldability() 
    {
        return holdability;
    }
    
    /**
     * JDBC 4.0
     */
    public final boolean isClosed()
    {
        // Reads only the inherited closed flag.
        return closed;
    }
    
    /**
     * Update NChar/NVarChar/NLong columns. Not supported, this result set is not updatable.
     * 
     * @param colIndex  the column to set
     * @param value     the value to set
     * @throws SQLException if the columns can't be updated
     */
    public final void updateNString( int colIndex, String value ) throws SQLException
    {
        throw OraDriver.exceptionFactory.createConnectionMessageError( connection, "This resultset is not updatable." );
    }

    /**
     * Update NChar/NVarChar/NLong columns. Not supported, this result set is not updatable.
     * 
     * @param name      the column to set
     * @param value     the value to set
     * @throws SQLException if the columns can't be updated
     */
    public final void updateNString( String name, String value ) throws SQLException
    {
        throw OraDriver.exceptionFactory.createConnectionMessageError( connection, "This resultset is not updatable." );
    }
    
    /**
     * Update NClob columns. Not supported, this result set is not updatable.
     * 
     * @param colIndex  the column to set
     * @param value     the value to set
     * @throws SQLException if the columns can't be updated
     */
    public final void updateNClob( int colIndex, NClob value ) throws SQLException
    {
        throw OraDriver.exceptionFactory.createConnectionMessageError( connection, "This resultset is not updatable." );
    }

    /**
     * Update NClob columns. Not supported, this result set is not updatable.
     * 
     * @param name      the column to set
     * @param value     the value to set
     * @throws SQLException if the columns can't be updated
     */
    public final void updateNClob( String name, NClob value ) throws SQLException
    {
        throw OraDriver.exceptionFactory.createConnectionMessageError( connection, "This resultset is not updatable." );
    }

    /**
     * {@inheritDoc}
     */
    public final NClob getNClob( int i ) throws SQLException
    {
        // SQL NULL stays null rather than being wrapped.
        Clob clob = getClob( i );
        if( clob == null )
        {
            return null;
        }
        return new NClobWrapper( clob );
    }
    
    /**
     * {@inheritDoc}
     */
    public final NClob getNClob( String columnLabel ) throws SQLException
    {
        return getNClob( super.findColumn( columnLabel ) );
    }
    
    /**
     * {@inheritDoc}
     */
    public final SQLXML getSQLXML( int columnIndex )
    throws SQLException
    {
        // The XML is read as text, and a null column gives null rather than an empty SQLXML.
        String data = super.getString( columnIndex );
        if( data == null )
        {
            return null;
        }
        return new OraSQLXML( data );
    }

    /**
     * {@inheritDoc}
     */
    public final SQLXML getSQLXML( String columnLabel )
    throws SQLException
    {
        return getSQLXML( super.findColumn( columnLabel ) );
    }

    /**
     * {@inheritDoc}
     */
    public final void updateSQLXML(int columnIndex, SQLXML xmlObject)
    throws SQLException
    {
        throw OraDriver.exceptionFactory.createConnectionMessageError( connection, "This resultset is not updatable." );
    }

    /**
     * {@inheritDoc}
     */
    public final void updateSQLXML(String columnLabel, SQLXML xmlObject)
    throws SQLException
    {
        throw OraDriver.exceptionFactory.createConnectionMessageError( connection, "This resultset is not updatable." );    
    }
    
    /**
     * {@inheritDoc}
     */
    public final String getNString( int columnIndex ) throws SQLException
    {
        // There is no separate national-character decoding; the result is the same as getString.
        return getString( columnIndex );
    }

    /**
     * {@inheritDoc}
     */
    public final String getNString( String columnLabel ) throws SQLException
    {
        return getNString( super.findColumn( columnLabel ) );
    }

    /**
     * {@inheritDoc}
     */
    public final Reader getNCharacterStream( int columnIndex ) throws SQLException
    {
        // Returns the same reader as getCharacterStream.
        return super.getCharacterStream( columnIndex );
    }

    /**
     * {@inheritDoc}
     */
    public final Reader getNCharacterStream( String columnLabel ) throws SQLException
    {
        return getNCharacterStream( super.findColumn( columnLabel ) );
    }

    /**
     * Shared by the stream update overloads so that they all fail with the same message.
     */
    private void throwNotUpdatable() throws SQLException
    {
        throw OraDriver.exceptionFactory.createConnectionMessageError( connection, "This resultset is not updatable." );
    }
    
    private void throwNotUpdatableState() throws SQLException
    {
        throw OraDriver.exceptionFactory.createConnectionMessageError( connection, "This resultset is not updatable." );
    }
    
    /**
     *             JDBC 4.0
     * 
     * {@inheritDoc}
     */
    public final Object unwrap( Class iface ) throws SQLException 
    {
        if( isWrapperFor( iface ) )
        {
            return this;
        }
        // Uses the same check as isWrapperFor; only this object itself is returned.
        throw OraDriver.exceptionFactory.createErrorWithState( getClass().getName()+" does not implements "+iface.getName()+".", "01000" );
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
    @Override
    public final Object getObject( int columnIndex ) throws SQLException 
    {
        // JDBC indexes are 1-based and ColumnBuffer is 0-based, so column 1 reads slot 0. An
        // out-of-range index fails in ColumnBuffer, which puts the 1-based index in its message.
        int type = columns.getType( columnIndex - 1 );
        int extra = columns.getCsForm( columnIndex - 1 );
        // CLOB column in the national character set
        if( type == 112 && extra == 2 )
        {
            Clob clob = getClob( columnIndex );
            // A SQL NULL gives null instead of a wrapper around nothing.
            if( clob == null )
            {
                return null;
            }
            else
            {
                // This is the same test as OraResultSetMetaData.getColumnType, so columns reported
                // as NCLOB also come back here as NClob objects.
                return new NClobWrapper( getClob( columnIndex ) );
            }
        }
        else
        {
            // All other columns, including CLOBs in the database character set, keep the
            // superclass mapping.
            return super.getObject( columnIndex );
        }
    }
    
    /**
     * JDBC 4.0 - not supported
     * 
     * {@inheritDoc}
     */
    public final void updateAsciiStream( int columnIndex, InputStream x )  throws SQLException
    {
        throwNotUpdatable();
    }
    
    /**
     * JDBC 4.0 - not supported
     * 
     * {@inheritDoc}
     */
    public final void updateAsciiStream( String columnLabel, InputStream x ) throws SQLException
    {
        throwNotUpdatable();
    }
    
    /**
     * JDBC 4.0 - not supported
     * 
     * {@inheritDoc}
     */
    public final void updateAsciiStream( int columnIndex, InputStream x, long length )  throws SQLException
    {
        throwNotUpdatable();
    }
    
    /**
     * JDBC 4.0
     * 
     * {@inheritDoc}
     */
    public final void updateAsciiStream( String columnLabel, InputStream x, long length ) throws SQLException
    {
        // Fails the same way as the other update overloads.
        throwNotUpdatable();
    }
    
    /**
     * JDBC 4.0 - not supported
     * 
     * {@inheritDoc}
     */
    public final void updateBinaryStream( int columnIndex, InputStream x ) throws SQLException
    {
        throwNotUpdatable();
    }
 
    /**
     * JDBC 4.0 - not supported
     * 
     * {@inheritDoc}
     */
    public final void updateBinaryStream( String columnLabel, InputStream x ) throws SQLException
    {
        throwNotUpdatable();
    }
    
    /**
     * JDBC 4.0 - not supported
     * 
     * {@inheritDoc}
     */
    public final void updateBinaryStream( int columnIndex, InputStream x, long length )  throws SQLException
    {
        throwNotUpdatable();
    }
    
    /**
     * JDBC 4.0 - not supported
     * 
     * {@inheritDoc}
     */
    public final void updateBinaryStream( String columnLabel, InputStream x, long length )  throws SQLException
    {
        throwNotUpdatable();
    }

    /**
     * JDBC 4.0 - not supported
     * 
     * {@inheritDoc}
     */
    public final void updateBlob( int columnIndex, InputStream inputStream ) throws SQLException
    {
        throwNotUpdatable();
    }
 
    /**
     * JDBC 4.0 - not supported
     * 
     * {@inheritDoc}
     */
    public final void updateBlob( String columnLabel, InputStream inputStream ) throws SQLException
    {
        throwNotUpdatable();
    }
    
    /**
     * JDBC 4.0 - not supported
     * 
     * {@inheritDoc}
     */
    public final void updateBlob( int columnIndex, InputStream inputStream, long length ) throws SQLException
    {
        throwNotUpdatable();
    }

    /**
     * JDBC 4.0 - not supported
     * 
     * {@inheritDoc}
     */
    public final void updateBlob( String columnLabel, InputStream inputStream, long length ) throws SQLException
    {
        throwNotUpdatable();
    }
    
    /**
     * JDBC 4.0 - not supported
     * 
     * {@inheritDoc}
     */
    public final void updateCharacterStream( int columnIndex, Reader x ) throws SQLException
    {
        throwNotUpdatable();
    }
    
    /**
     * JDBC 4.0 - not supported
     * 
     * {@inheritDoc}
     */
    public final void updateCharacterStream( String columnLabel, Reader x ) throws SQLException
    {
        throwNotUpdatable();
    }

    /**
     * JDBC 4.0 - not supported
     * 
     * {@inheritDoc}
     */
    public final void updateCharacterStream( int columnIndex, Reader x, long length ) throws SQLException
    {
        throwNotUpdatable();
    }

    /**
     * JDBC 4.0 - not supported
     * 
     * {@inheritDoc}
     */
    public final void updateCharacterStream( String columnLabel, Reader x, long length ) throws SQLException
    {
        throwNotUpdatable();
    }
    
    /**
     * JDBC 4.0 - not supported
     * 
     * {@inheritDoc}
     */
    public final void updateClob( int columnIndex, Reader x ) throws SQLException
    {
        throwNotUpdatable();
    }
    
    /**
     * JDBC 4.0 - not supported
     * 
     * {@inheritDoc}
     */
    public final void updateClob( String columnLabel, Reader x ) throws SQLException
    {
        throwNotUpdatable();
    }

    /**
     * JDBC 4.0 - not supported
     * 
     * {@inheritDoc}
     */
    public final void updateClob( int columnIndex, Reader x, long length ) throws SQLException
    {
        throwNotUpdatable();
    }

    /**
     * JDBC 4.0 - not supported
     * 
     * {@inheritDoc}
     */
    public final void updateClob( String columnLabel, Reader x, long length ) throws SQLException
    {
        throwNotUpdatable();
    }
    
    /**
     * JDBC 4.0 - not supported
     * 
     * {@inheritDoc}
     */
    public final void updateNCharacterStream( int columnIndex, Reader x ) throws SQLException
    {
        throwNotUpdatable();
    }
    
    /**
     * JDBC 4.0 - not supported
     * 
     * {@inheritDoc}
     */
    public final void updateNCharacterStream( String columnLabel, Reader x ) throws SQLException
    {
        throwNotUpdatable();
    }

    /**
     * JDBC 4.0 - not supported
     * 
     * {@inheritDoc}
     */
    public final void updateNCharacterStream( int columnIndex, Reader x, long length ) throws SQLException
    {
        throwNotUpdatable();
    }

    /**
     * JDBC 4.0 - not supported
     * 
     * {@inheritDoc}
     */
    public final void updateNCharacterStream( String columnLabel, Reader x, long length ) throws SQLException
    {
        throwNotUpdatable();
    }
    
    /**
     * JDBC 4.0 - not supported
     * 
     * {@inheritDoc}
     */
    public final void updateNClob( int columnIndex, Reader x ) throws SQLException
    {
        throwNotUpdatable();
    }
    
    /**
     * JDBC 4.0 - not supported
     * 
     * {@inheritDoc}
     */
    public final void updateNClob( String columnLabel, Reader x ) throws SQLException
    {
        throwNotUpdatable();
    }

    /**
     * JDBC 4.0 - not supported
     * 
     * {@inheritDoc}
     */
    public final void updateNClob( int columnIndex, Reader x, long length ) throws SQLException
    {
        throwNotUpdatable();
    }

    /**
     * JDBC 4.0 - not supported
     * 
     * {@inheritDoc}
     */
    public final void updateNClob( String columnLabel, Reader x, long length ) throws SQLException
    {
        throwNotUpdatable();
    }
}
