/*
 * Wraps driver ResultSetMetaData so that the JDBC 4 wrapper methods check the pooled connection
 * before forwarding to the driver object.
 */
package com.inet.pool;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * A wrapper for {@code java.sql.ResultSetMetaData}
 */
public final class PoolResultSetMetaData extends PoolResultSetMetaDataBase
{
    PoolResultSetMetaData( final AbstractProxyConnection connection, final ResultSetMetaData resultSetMetaData )
    {
        super(connection, resultSetMetaData);
    }

    /**
     * Forwarded to the driver, so the driver alone decides what is unwrapped and whether
     * isWrapperFor holds.
     */
    @Override
    public final Object unwrap( final Class iface ) throws SQLException
    {
        connection.checkOpen();
        return metaData.unwrap( iface );
    }

    @Override
    public final boolean isWrapperFor( final Class iface ) throws SQLException
    {
        connection.checkOpen();
        return metaData.isWrapperFor( iface );
    }
}
