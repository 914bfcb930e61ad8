package com.inet.tds;

import java.sql.Statement;

/**
 * Both constructors delegate unchanged to the superclass; this class only binds it to Statement.
 */
class TdsStatement extends af implements Statement {

    /**
     * Creates a statement for the parent connection.
     *
     * @param connection
     *            the parent connection
     */
    TdsStatement(k connection) throws java.sql.SQLException {
        super(connection);
    }

    /**
     * Creates a statement for a connection with the requested result type and
     * concurrency.
     *
     * @param connection
     *            the parent connection
     * @param resultSetType
     *            the result set type.
     * @param resultSetConcurrency
     *            the result set concurrency.
     */
    TdsStatement(k connection, int resultSetType,
            int resultSetConcurrency) throws java.sql.SQLException {
        super(connection, resultSetType, resultSetConcurrency);
    }
}
