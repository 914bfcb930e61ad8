package com.inet.tds;

import java.sql.Statement;

/**
 * Statement type returned by ObjectFactory for both plain and typed statements.
 */
class StatementImpl2 extends TdsStatement implements Statement {

    /**
     * @param con The parent connection.
     */
    StatementImpl2(TdsConnection con) {
		super(con);
	}

	/**
	 * Creates a Statement with the given ResultSet type and concurrency.
	 *
	 * @param con               The parent connection.
	 * @param resultSetType        The result set type.
	 * @param resultSetConcurrency The concurrency.
	 */
	StatementImpl2(final TdsConnection con, final int resultSetType, final int resultSetConcurrency) {
		// Type and concurrency are passed through unchanged.
		super(con, resultSetType, resultSetConcurrency);
	}
}
