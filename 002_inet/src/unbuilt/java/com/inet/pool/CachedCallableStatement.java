package com.inet.pool;

import java.sql.CallableStatement;

/**
 * The CachedCallableStatement wraps a CallableStatement of a proxy connection.
 *
 */
class CachedCallableStatement extends CallableStatementBase {

    /**
     * Save a callable statement for a special connection.
     *
     * @param connection the connection impl
     * @param statement the statement to wrap
     * @param sql the SQL statement
     */
    CachedCallableStatement( ProxyConnection connection, CallableStatement statement, String sql ) {
        // Adds nothing to CallableStatementBase. The connection, statement and SQL are passed
        // straight through.
        super( connection, statement, sql );
    }
}
