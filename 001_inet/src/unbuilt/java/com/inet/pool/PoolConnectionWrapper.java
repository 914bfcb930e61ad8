/*
 * Proxy connection over a physical connection that adds nothing itself; construction passes
 * straight to the base class, which may throw SQLException.
 */
package com.inet.pool;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Proxy connection that wraps a physical connection.
 */
public final class PoolConnectionWrapper extends AbstractProxyConnection {

	public PoolConnectionWrapper(Connection connection, AbstractPooledConnection pooled, String holdability) throws SQLException {
		super(connection, pooled, holdability);
	}

}
