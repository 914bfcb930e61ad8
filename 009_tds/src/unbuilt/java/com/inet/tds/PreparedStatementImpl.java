/*
 * Concrete prepared statement that forwards both constructor forms to its base; the five-argument
 * form also carries the fetch type, concurrency and prep info value.
 */
package com.inet.tds;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class PreparedStatementImpl extends TdsPreparedStatement2 implements PreparedStatement {

	PreparedStatementImpl(TdsConnection con, String sql, int fetch, int resultConcurrency, int prepInfo) throws SQLException {
		super(con, sql, fetch, resultConcurrency, prepInfo);
	}

	PreparedStatementImpl(TdsConnection con, String sql) throws SQLException {
		super(con, sql);
	}

}
