package com.inet.tds;

import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * CallableStatement returned by ObjectFactory. All behavior comes from TdsCommand.
 */
class BaseCallableStatement extends TdsCommand implements CallableStatement {

	BaseCallableStatement(TdsConnection con, String sql) throws SQLException {
		super(con, sql);
	}

	/**
	 * Creates a CallableStatement.
	 *
	 * @param con    is the connection object to use
	 * @param sql    is the SQL-Statement with the procedure call
	 * @param rsType the ResultSet type
	 * @param rsCon  the ResultSet concurrency
	 * @throws SQLException
	 */
	BaseCallableStatement(TdsConnection con, String sql, int rsType, int rsCon) throws SQLException {
		// The ResultSet type and concurrency are passed through unchanged.
		super(con, sql, rsType, rsCon);
	}
}
