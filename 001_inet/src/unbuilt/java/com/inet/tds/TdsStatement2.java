/*
 * Presents a TdsSession as a JDBC Statement, passing the connection and, optionally, the result
 * set type and concurrency to the session constructors.
 */
package com.inet.tds;

import java.sql.SQLException;
import java.sql.Statement;

class TdsStatement2 extends TdsSession implements Statement {

	TdsStatement2(TdsConnection2 connection) throws SQLException {
		super(connection);
	}

	TdsStatement2(TdsConnection2 connection, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		super(connection, resultSetType, resultSetConcurrency);
	}

}
