package com.inet.pool;

import java.sql.ResultSetMetaData;

/**
 * PooledResultSetMetaData empty Class it is used to wrap all handed out ResultSetMetaData
 */
public final class PooledResultSetMetaData extends PoolResultSetMetaDataBase {


    /**
     * Creates a new PooledResultSetMetaData
     *
     * @param conn PooledConnection for check open
     * @param rsmd inside ResultSetMetaData
     */
    PooledResultSetMetaData( AbstractProxyConnection conn, ResultSetMetaData rsmd ) {
        // Adds no behavior; everything comes from PoolResultSetMetaDataBase.
        super( conn, rsmd );

    }

}
