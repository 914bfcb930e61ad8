package com.inet.tds;

import java.sql.CallableStatement;

/**
 * A representation of a callable statement.
 */
class TdsCallableStatement extends al implements CallableStatement {

    /**
     * Constructor that sets the connection parent for this statement and the
     * SQL string.
     *
     * @param connection
     *            the SQL connection
     * @param sql
     *            the prepared SQL statement
     */
    TdsCallableStatement(k connection, String sql) throws java.sql.SQLException {
        // Construction is delegated unchanged to the superclass; this class adds no state of its
        // own.
        super(connection, sql);
    }

    /**
     * Creates a Callable statement for a connection with the requested result
     * type and concurrency.
     *
     * @param connection
     *            the parent connection
     * @param procName
     *            the SQL string of the call
     * @param resultSetType
     *            the result set type.
     * @param resultSetConcurrency
     *            the result set concurrency.
     */
    TdsCallableStatement(k connection, String procName,
            int resultSetType, int resultSetConcurrency) throws java.sql.SQLException {
        // The result set type and concurrency go to the superclass as given, with no checks here.
        super(connection, procName, resultSetType, resultSetConcurrency);
    }

}
