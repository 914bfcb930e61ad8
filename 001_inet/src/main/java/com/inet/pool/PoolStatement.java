package com.inet.pool;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Proxy for a Statement object that also creates pool result sets for the queries done by this statement.
 */
final class PoolStatement extends PoolStatementBase {

	/**
	 * Adds no state of its own. The base class registers and wraps the statement.
	 */
	public PoolStatement(AbstractProxyConnection connection, Statement statement) {
		super(connection, statement);
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.Statement#isClosed()
	 */
	@Override
	public final boolean isClosed() throws SQLException {
		// isClosed goes through checkOpen first, but reports the statement as closed instead of throwing
		// when the connection is closed. The physical answer is reached only while the connection is open.
		try {
			connection.checkOpen();
		} catch (SQLException e) {
			return true;
		}
		return statement.isClosed();
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.Wrapper#unwrap(java.lang.Class)
	 */
	@Override
	public final Object unwrap(Class type) throws SQLException {
		// Delegates to the physical statement, so it can return the driver's object rather than
		// this proxy.
		connection.checkOpen();
		return statement.unwrap(type);
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
	 */
	@Override
	public final boolean isWrapperFor(Class type) throws SQLException {
		connection.checkOpen();
		return statement.isWrapperFor(type);
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.Statement#isPoolable()
	 */
	@Override
	public final boolean isPoolable() throws SQLException {
		connection.checkOpen();
		return statement.isPoolable();
	}

	/*
	 * (non-Javadoc)
	 * @see java.sql.Statement#setPoolable(boolean)
	 */
	@Override
	public final void setPoolable(boolean poolable) throws SQLException {
		connection.checkOpen();
		statement.setPoolable(poolable);
	}

}
