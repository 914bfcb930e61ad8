/*
 * Wraps a JDBC Statement for a pooled proxy connection and routes each call through that
 * connection. Most non-executing calls run checkOpen first. The execute methods instead call
 * extendTimeout with the cached query timeout, set the connection's active flag for the length of
 * the driver call, and pass any SQLException to handleSqlException before rethrowing it. Result
 * sets from executeQuery and getResultSet are wrapped by the factory in PoolDriver, tying them to
 * both the connection and this statement.
 */
package com.inet.pool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 *  Base proxy for Statement objects that checks the pool connection before delegating each call.
 */
public abstract class PoolStatementBase implements Statement {

	/**
	 * Proxy connection shared with the result sets created here; getConnection hands back this
	 * proxy rather than the driver's connection.
	 */
	AbstractProxyConnection connection;

	Statement statement;

	/**
	 * The three result set fields are copied from the driver once in the constructor; if a read
	 * throws, that field and the ones after it keep 0.
	 */
	int resultSetType;

	int resultSetConcurrency;

	int resultSetHoldability;

	/**
	 * Seconds last accepted by setQueryTimeout, 0 until then; each execute variant passes it to
	 * extendTimeout before running.
	 */
	int queryTimeout;

	PoolStatementBase(AbstractProxyConnection connection, Statement statement) {
		this.connection = connection;
		this.statement = statement;
		// Registers the statement with the connection before reading driver properties, so it is
		// recorded even if those reads fail; only the key is used, the value is null.
		connection.statements.put(this, null);
		// A failing property read is swallowed so the proxy is still built; e.g. if
		// getResultSetConcurrency throws, resultSetType holds the driver's value while concurrency
		// and holdability stay 0.
		try {
			resultSetType = statement.getResultSetType();
			resultSetConcurrency = statement.getResultSetConcurrency();
			resultSetHoldability = statement.getResultSetHoldability();
		} catch (SQLException e) {
			// ok
		}
    }

	@Override
	public void addBatch(String sql) throws SQLException {
		connection.checkOpen();
		statement.addBatch(sql);
	}

	@Override
	public void cancel() throws SQLException {
		connection.checkOpen();
		statement.cancel();
		// markBroken runs only if the driver's cancel returned without throwing, so a cancelled
		// statement flags the whole pooled connection.
		connection.markBroken();
	}

	@Override
	public void clearBatch() throws SQLException {
		connection.checkOpen();
		statement.clearBatch();
	}

	@Override
	public void clearWarnings() throws SQLException {
		connection.checkOpen();
		statement.clearWarnings();
	}

	@Override
	public void close() throws SQLException {
		// No checkOpen here, so a statement can still be closed after its connection has been
		// closed.
		statement.close();
	}

	@Override
	public boolean execute(String sql) throws SQLException {
		// The timeout is extended before the try block, so if extendTimeout throws, active is
		// never set and handleSqlException is not called.
		connection.extendTimeout(queryTimeout);
		try {
			// active is true only while the driver call runs; the finally block resets it on
			// success and on failure alike.
			connection.active = true;
			return statement.execute(sql);
		} catch (SQLException e) {
			// The exception goes to the connection first and is then rethrown unchanged to the
			// caller.
			connection.handleSqlException(e);
			throw e;
		} finally {
			connection.active = false;
		}
	}

	@Override
	public int[] executeBatch() throws SQLException {
		connection.extendTimeout(queryTimeout);
		try {
			connection.active = true;
			return statement.executeBatch();
		} catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		} finally {
			connection.active = false;
		}
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		connection.extendTimeout(queryTimeout);
		try {
			connection.active = true;
			ResultSet rs = statement.executeQuery(sql);
			// The raw result set is wrapped with both the connection and this statement rather
			// than the driver statement.
			return PoolDriver.factory.createPoolResultSet(connection, this, rs);
		} catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		} finally {
			connection.active = false;
		}
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
		connection.extendTimeout(queryTimeout);
		try {
			connection.active = true;
			return statement.executeUpdate(sql);
		} catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		} finally {
			connection.active = false;
		}
	}

	@Override
	public Connection getConnection() {
		return connection;
	}

	@Override
	public int getFetchDirection() throws SQLException {
		connection.checkOpen();
		return statement.getFetchDirection();
	}

	@Override
	public int getFetchSize() throws SQLException {
		connection.checkOpen();
		return statement.getFetchSize();
	}

	@Override
	public int getMaxFieldSize() throws SQLException {
		connection.checkOpen();
		return statement.getMaxFieldSize();
	}

	@Override
	public int getMaxRows() throws SQLException {
		connection.checkOpen();
		return statement.getMaxRows();
	}

	@Override
	public boolean getMoreResults() throws SQLException {
		connection.checkOpen();
		return statement.getMoreResults();
	}

	@Override
	public int getQueryTimeout() throws SQLException {
		// Reads the driver's value, not the cached queryTimeout field.
		connection.checkOpen();
		return statement.getQueryTimeout();
	}

	@Override
	public ResultSet getResultSet() throws SQLException {
		connection.checkOpen();
		ResultSet rs = statement.getResultSet();
		// When there is no current result, for example after an update, null is returned without
		// calling the factory.
		if (rs == null) {
			return null;
        }
		return PoolDriver.factory.createPoolResultSet(connection, this, rs);
	}

	@Override
	public int getResultSetConcurrency() throws SQLException {
		connection.checkOpen();
		return statement.getResultSetConcurrency();
	}

	@Override
	public int getResultSetType() throws SQLException {
		connection.checkOpen();
		return statement.getResultSetType();
	}

	@Override
	public int getUpdateCount() throws SQLException {
		connection.checkOpen();
		return statement.getUpdateCount();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		connection.checkOpen();
		return statement.getWarnings();
	}

	@Override
	public void setCursorName(String name) throws SQLException {
		connection.checkOpen();
		statement.setCursorName(name);
	}

	@Override
	public void setEscapeProcessing(boolean enable) throws SQLException {
		connection.checkOpen();
		statement.setEscapeProcessing(enable);
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		connection.checkOpen();
		statement.setFetchDirection(direction);
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		connection.checkOpen();
		statement.setFetchSize(rows);
	}

	@Override
	public void setMaxFieldSize(int max) throws SQLException {
		connection.checkOpen();
		statement.setMaxFieldSize(max);
	}

	@Override
	public void setMaxRows(int max) throws SQLException {
		connection.checkOpen();
		statement.setMaxRows(max);
	}

	@Override
	public void setQueryTimeout(int seconds) throws SQLException {
		connection.checkOpen();
		statement.setQueryTimeout(seconds);
		// Stored only after the driver accepted the value; if setQueryTimeout(30) succeeds, later
		// executes call extendTimeout(30), while a rejected value leaves the previous one in
		// place.
		queryTimeout = seconds;
	}

	@Override
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		connection.extendTimeout(queryTimeout);
		try {
			connection.active = true;
			return statement.execute(sql, autoGeneratedKeys);
		} catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		} finally {
			connection.active = false;
		}
	}

	@Override
	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		connection.extendTimeout(queryTimeout);
		try {
			connection.active = true;
			return statement.execute(sql, columnIndexes);
		} catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		} finally {
			connection.active = false;
		}
	}

	@Override
	public boolean execute(String sql, String[] columnNames) throws SQLException {
		connection.extendTimeout(queryTimeout);
		try {
			connection.active = true;
			return statement.execute(sql, columnNames);
		} catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		} finally {
			connection.active = false;
		}
	}

	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		connection.extendTimeout(queryTimeout);
		try {
			connection.active = true;
			return statement.executeUpdate(sql, autoGeneratedKeys);
		} catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		} finally {
			connection.active = false;
		}
	}

	@Override
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		connection.extendTimeout(queryTimeout);
		try {
			connection.active = true;
			return statement.executeUpdate(sql, columnIndexes);
		} catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		} finally {
			connection.active = false;
		}
	}

	@Override
	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		connection.extendTimeout(queryTimeout);
		try {
			connection.active = true;
			return statement.executeUpdate(sql, columnNames);
		} catch (SQLException e) {
			connection.handleSqlException(e);
			throw e;
		} finally {
			connection.active = false;
		}
	}

	@Override
	public boolean getMoreResults(int current) throws SQLException {
		connection.checkOpen();
		return statement.getMoreResults(current);
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		connection.checkOpen();
		// Returned as the driver's object, without the factory wrapping that executeQuery and
		// getResultSet apply.
		return statement.getGeneratedKeys();
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		connection.checkOpen();
		return statement.getResultSetHoldability();
	}

	// JDBC 4.1

	@Override
	public void closeOnCompletion() throws SQLException {
		connection.checkOpen();
		statement.closeOnCompletion();
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException {
		connection.checkOpen();
		return statement.isCloseOnCompletion();
	}
}
