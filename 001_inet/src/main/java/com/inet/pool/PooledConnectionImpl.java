package com.inet.pool;

import java.sql.Connection;
import java.sql.Driver;
import java.util.Properties;
import java.util.Vector;

import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 *  Implements a pooled connection that holds a single connection.
 */
final class PooledConnectionImpl extends AbstractPooledConnection implements PooledConnection {

	/**
	 * A list of statement event listeners
	 */
	Vector statementListeners = null;

	/**
	 * Construct a pooled connection
	 *
	 * @param connection a physical connection
	 * @param config     the config used by the connection
	 * @param driver     the Driver that creates the connection
	 */
	PooledConnectionImpl(Connection connection, Properties config, Driver driver) {
		super(connection, config, driver);
	}

	/**
	 * Add a statement event listener; a listener is registered only once.
	 */
	@Override
	public final void addStatementEventListener(StatementEventListener listener) {
		// The list is created on the first add, so it stays null while no listener is registered.
		if (statementListeners == null) {
			statementListeners = new Vector(1);
        }
		// indexOf compares with equals, so a listener equal to one already registered is not added
		// again.
		if (statementListeners.indexOf(listener) < 0) {
			statementListeners.add(listener);
        }
	}

	/**
	 * Remove the statement event listener.
	 */
	@Override
	public final void removeStatementEventListener(StatementEventListener listener) {
		// Removing before any add, or removing an absent listener, does nothing.
		if (statementListeners != null) {
			statementListeners.remove(listener);
        }
	}

}
