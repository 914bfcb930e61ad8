/*
 * Wraps a driver Statement that ProxyConnection hands out. Every method except getConnection calls
 * connection.checkOpen first and then forwards to the delegate, so the statement cannot be used
 * after its proxy connection has been closed and returned to the pool. executeQuery and
 * getResultSet wrap driver result sets in g with the connection and this proxy. getGeneratedKeys
 * returns the driver's ResultSet unwrapped. ProxyPreparedStatement extends this class and reuses
 * both fields.
 */
package com.inet.pool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * Mimic a statement by calling the actual one.
 */
public class ProxyStatement implements Statement {

	/**
	 * This field is package-private so that ProxyPreparedStatement can cast it to
	 * PreparedStatement. It is never cleared, even after the connection closes.
	 */
	Statement delegate;
	/**
	 * The proxy connection, not the driver's own connection. All open checks go through its closed
	 * flag.
	 */
	ProxyConnection connection;

	/**
	 * The constructor is package-private, so only code in this package, such as ProxyConnection,
	 * creates these proxies.
	 */
	ProxyStatement(ProxyConnection connection, Statement delegate) {
		this.connection = connection;
		this.delegate = delegate;
	}

	public void addBatch(String sql) throws SQLException {
		connection.checkOpen();
		// Batched SQL stays on the driver statement until executeBatch or clearBatch.
		delegate.addBatch(sql);
	}

	public void cancel() throws SQLException {
		connection.checkOpen();
		// cancel also passes through checkOpen, so it cannot be called from another thread after
		// the proxy connection is closed.
		delegate.cancel();
	}

	public void clearBatch() throws SQLException {
		connection.checkOpen();
		delegate.clearBatch();
	}

	public void clearWarnings() throws SQLException {
		connection.checkOpen();
		delegate.clearWarnings();
	}

	public void close() throws SQLException {
		connection.checkOpen();
		// After the connection has closed, this throws 08S01 instead of being ignored.
		// ProxyConnection.close does not track or close its statements.
		delegate.close();
	}

	public boolean execute(String sql) throws SQLException {
		connection.checkOpen();
	    // Only the driver's boolean is returned. Results are fetched through getResultSet, which
	    // wraps them.
	    return delegate.execute(sql);
	}

	public int[] executeBatch() throws SQLException {
		connection.checkOpen();
		return delegate.executeBatch();
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		connection.checkOpen();
		ResultSet rs = delegate.executeQuery(sql);
		// This proxy is passed to g instead of the delegate, alongside the proxy connection.
		return new g(connection, this, rs);
	}

	public int executeUpdate(String sql) throws SQLException {
		connection.checkOpen();
		return delegate.executeUpdate(sql);
	}

	public Connection getConnection() throws SQLException {
		// This returns the proxy, not the driver connection, so callers cannot reach and close the
		// pooled physical connection this way. It skips checkOpen and works even after close.
		return connection;
	}

	public int getFetchDirection() throws SQLException {
    	connection.checkOpen();
        return delegate.getFetchDirection();
    }

    public int getFetchSize() throws SQLException {
    	connection.checkOpen();
        return delegate.getFetchSize();
    }

    public int getMaxFieldSize() throws SQLException {
    	connection.checkOpen();
        return delegate.getMaxFieldSize();
    }

    public int getMaxRows() throws SQLException {
    	connection.checkOpen();
        return delegate.getMaxRows();
    }

    public boolean getMoreResults() throws SQLException {
    	connection.checkOpen();
        // This moves the driver to its next result. Reading that result goes through getResultSet.
        return delegate.getMoreResults();
    }

    public int getQueryTimeout() throws SQLException {
    	connection.checkOpen();
        return delegate.getQueryTimeout();
    }

    public ResultSet getResultSet() throws SQLException {
    	connection.checkOpen();
        ResultSet rs = delegate.getResultSet();
        // A null means the current result is an update count or there are no more results. It is
        // returned without wrapping, so g never receives a null.
        if( rs==null ) return null;
        return new g(connection, this, rs);
    }

    public int getResultSetConcurrency() throws SQLException {
    	connection.checkOpen();
        return delegate.getResultSetConcurrency();
    }

    public int getResultSetType() throws SQLException {
    	connection.checkOpen();
        return delegate.getResultSetType();
    }

    public int getUpdateCount() throws SQLException {
    	connection.checkOpen();
        // The driver returns -1 when the current result is a result set or none is left.
        return delegate.getUpdateCount();
    }

    public SQLWarning getWarnings() throws SQLException {
    	connection.checkOpen();
        return delegate.getWarnings();
    }

    public void setCursorName(String name) throws SQLException {
    	connection.checkOpen();
        delegate.setCursorName(name);
    }

    public void setEscapeProcessing(boolean enable) throws SQLException {
    	connection.checkOpen();
        delegate.setEscapeProcessing(enable);
    }

    public void setFetchDirection(int direction) throws SQLException {
    	connection.checkOpen();
        delegate.setFetchDirection(direction);
    }

    public void setFetchSize(int rows) throws SQLException {
    	connection.checkOpen();
        delegate.setFetchSize(rows);
    }

    public void setMaxFieldSize(int max) throws SQLException {
    	connection.checkOpen();
        delegate.setMaxFieldSize(max);
    }

    public void setMaxRows(int max) throws SQLException {
    	connection.checkOpen();
        delegate.setMaxRows(max);
    }

    public void setQueryTimeout(int seconds) throws SQLException {
    	connection.checkOpen();
        // The timeout in seconds is forwarded unchanged. Zero means no limit in JDBC.
        delegate.setQueryTimeout(seconds);
    }

    /**
     * @param autoGeneratedKeys
     * @throws java.sql.SQLException if a db error occured
     */
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException{
        connection.checkOpen();
        // The flag, Statement.RETURN_GENERATED_KEYS or NO_GENERATED_KEYS, is passed through. The
        // keys are read with getGeneratedKeys.
        return delegate.execute(sql, autoGeneratedKeys);
    }

    /**
     * @param columnIndexes
     * @throws java.sql.SQLException if a db error occured
     */
    public boolean execute(String sql, int[] columnIndexes) throws SQLException{
        connection.checkOpen();
        return delegate.execute(sql, columnIndexes);
    }

    /**
     * @param columnNames String of columns which must be returned
     * @throws java.sql.SQLException if a db error occured
     */
    public boolean execute(String sql, String[] columnNames) throws SQLException{
        connection.checkOpen();
        return delegate.execute(sql, columnNames);
    }

    /**
     *
     * @param sql
     * @param autoGeneratedKeys The autoKeys of the statement.
     * @throws SQLException If a db error occured
     */
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException{
        connection.checkOpen();
        return delegate.executeUpdate(sql, autoGeneratedKeys);
    }

    /**
     * @param sql
     * @param columnIndexes int[] of columns which must be returned
     * @throws java.sql.SQLException is a db error occured
     */
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException{
        connection.checkOpen();
        return delegate.executeUpdate(sql, columnIndexes);
    }

    /**
     * @param sql
     * @param columnNames String[] of columns which must be returned
     * @throws java.sql.SQLException is a db error occured
     */
    public int executeUpdate(String sql, String[] columnNames) throws SQLException{
        connection.checkOpen();
        return delegate.executeUpdate(sql, columnNames);
    }

    /**
     * @param current
     * @throws java.sql.SQLException if a db error occured
     */
    public boolean getMoreResults(int current) throws SQLException{
        connection.checkOpen();
        // The current argument tells the driver what to do with the open result set before it
        // moves on.
        return delegate.getMoreResults(current);
    }

    /**
     * @throws java.sql.SQLException if a db error occured
     */
    public ResultSet getGeneratedKeys() throws SQLException{
        connection.checkOpen();
        // These keys are not wrapped in g, unlike executeQuery results, so calls on them skip
        // checkOpen.
        return delegate.getGeneratedKeys();
    }

    /**
     * @throws java.sql.SQLException if a db error occured
     */
    public int getResultSetHoldability() throws SQLException{
        connection.checkOpen();
        // The holdability set on the statement is reported by the driver as is.
        return delegate.getResultSetHoldability();
    }
}
