package com.inet.pool;

import java.sql.PreparedStatement;

/**
 * object implements a PreparedStatement
 */
final class PlainPooledPreparedStatement extends PreparedStatementWrapper {

    /**
     * create a PlainPooledPreparedStatement
     * 
     * @param conn PooledConnection necessary for closed handling
     * @param ps the wrapped PreparedStatement
     * @param sql the sql for the current prepared statement
     */
    public PlainPooledPreparedStatement( AbstractProxyConnection conn, PreparedStatement ps, String sql ) {
        // Unlike PooledPreparedStatement, this class fires no statement error or close events
        // itself.
        super( conn, ps, sql );
    }
}
