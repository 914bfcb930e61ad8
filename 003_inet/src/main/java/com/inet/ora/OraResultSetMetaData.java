/*
 * Reports result column metadata from a ColumnBuffer through the inherited ColumnMetaData, and
 * adds JDBC 4.0 unwrap support and one type override. getColumnType answers Types.NCLOB for the
 * national-character CLOB case and defers to the inherited mapping for every other column.
 */
package com.inet.ora;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

public final class OraResultSetMetaData extends ColumnMetaData implements ResultSetMetaData
{
    public OraResultSetMetaData( OraConnection connection, ColumnBuffer columns )
    {
        super( connection, columns );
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
    public final int getColumnType( int column ) throws SQLException
    {
        // Metadata columns are 1-based while ColumnBuffer is 0-based; an out-of-range column makes
        // ColumnBuffer throw an SQLException before any type test.
        int type = columns.getType( column - 1 );
        int extra = columns.getCsForm( column - 1 );
        // CLOB column in the national character set
        if( type == 112 && extra == 2 )
        {
            return Types.NCLOB;
        }
        else
        {
            return super.getColumnType( column );
        }
    }
}
