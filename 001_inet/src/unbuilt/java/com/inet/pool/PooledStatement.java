package com.inet.pool;

import java.sql.Statement;

/**
 * PoolStatement object implements a plain Statement.
 */
final class PooledStatement extends PoolStatementBase {

    /**
     * create a PoolStatement
     * @param conn the AbstractProxyConnection
     * @param st the insider Statement
     */
    public PooledStatement( AbstractProxyConnection conn, Statement st ) {
        // Adds no behavior of its own; all Statement handling comes from PoolStatementBase.
        super( conn, st );
    }
}
