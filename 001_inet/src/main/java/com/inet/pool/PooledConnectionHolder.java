package com.inet.pool;

import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;
import javax.sql.XADataSource;

/**
 * Helper class that stores the instance of the pooled connection and relevant data. It is
 * a wrapper around PooledConnection.
 */
final class PooledConnectionHolder implements ConnectionEventListener {

	/**
	 * Null until connect succeeds, and null again after discard.
	 */
	PooledConnection pooledConnection;

	/**
	 * The time stamp that this connection was last accessed.
	 */
	long lastUsed;

	/**
	 * The pool this connection holder is created for.
	 */
	private final SlotTracker pool;

	/**
	 * The data source that created the connection.
	 */
	private Object dataSource;

	/**
	 * Creates a holder for the given pool and data source.
	 *
	 * @param pool       the owning pool
	 * @param dataSource a ConnectionPoolDataSource or XADataSource
	 */
	PooledConnectionHolder(SlotTracker pool, Object dataSource) {
		lastUsed = System.currentTimeMillis();
		this.pool = pool;
		this.dataSource = dataSource;
	}

	/**
	 * Ask the data source for a new pooled connection.
	 *
	 * @throws SQLException
	 */
	final void connect() throws SQLException {
		// dataSource must be one of the two types. Anything that is not a ConnectionPoolDataSource
		// is cast to XADataSource.
		if (dataSource instanceof ConnectionPoolDataSource) {
			pooledConnection = ((ConnectionPoolDataSource)dataSource).getPooledConnection();
		} else {
			pooledConnection = ((XADataSource)dataSource).getXAConnection();
		}
		// Registers this holder so that it receives close and error events for the new connection.
		pooledConnection.addConnectionEventListener(this);
	}

	/*
	 * (non-Javadoc)
	 * @see javax.sql.ConnectionEventListener#connectionClosed(javax.sql.ConnectionEvent)
	 */
	public final void connectionClosed(ConnectionEvent event) {
		// Events from any other connection are ignored. After discard the field is null, so every
		// event is ignored.
		if (pooledConnection == event.getSource()) {
			lastUsed = System.currentTimeMillis();
			// The holder is added to released before the notify, so a woken waiter can find it.
			// notify needs the pool monitor.
			pool.released.add(this);
			synchronized (pool) {
				pool.notify();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see javax.sql.ConnectionEventListener#connectionErrorOccurred(javax.sql.ConnectionEvent)
	 */
	public final void connectionErrorOccurred(ConnectionEvent event) {
		if (pooledConnection == event.getSource()) {
			discard();
		}
	}

	/**
	 * Close a connection and remove it from the active connection list of the pool.
	 */
	final void discard() {
		// Close failures are swallowed so that the holder is always removed from allocated and
		// waiters are still woken.
		try {
			pooledConnection.close();
		} catch (Throwable t) {
			// ignore
		}
		pooledConnection = null;
		pool.allocated.remove(this);
		dataSource = null;
		synchronized(pool) {
			pool.notify();
		}
	}

	/**
	 * Determines the last time any connection got access to this connection.
	 *
	 * @return the time of the last action
	 */
	final long getLastAccessTime() {
		// Read once into a local, so a concurrent discard cannot null the field between the
		// instanceof check and the cast.
		PooledConnection connection = pooledConnection;
		if (connection instanceof AbstractPooledConnection) {
			long lastUsedTime = ((AbstractPooledConnection)connection).lastUsedTime();
			// Returns the later of the two times. For example, holder 1000 and connection 1500
			// give 1500.
			if (lastUsedTime > lastUsed) {
				return lastUsedTime;
			}
		}
		return lastUsed;
	}

}
