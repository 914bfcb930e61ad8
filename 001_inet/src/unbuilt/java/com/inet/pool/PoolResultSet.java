/*
 * Adds nothing to GuardedResultSet; its constructor passes all three arguments straight through.
 */
package com.inet.pool;

import java.sql.ResultSet;

final class PoolResultSet extends GuardedResultSet {
	public PoolResultSet(AbstractProxyConnection connection, PoolStatementBase owner, ResultSet resultSet) {
		super(connection, owner, resultSet);
	}
}
