package com.inet.pool;

import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;
import javax.sql.XADataSource;

/**
 * All connections stored in the Pool are wrapped in this class so that a reference to the
 * Connection can be get and some information to decide when the connection is to be closed.
 */
class PoolEntry implements ConnectionEventListener {
  PooledConnection connection;
  boolean active = true;
  /**
   * Starts at creation time and is updated each time the connection is handed back through
   * connectionClosed.
   */
  long lastUsed = System.currentTimeMillis();
  PoolManager manager;
  Object dataSource;

  PoolEntry(PoolManager manager, Object dataSource) {
    this.manager = manager;
    this.dataSource = dataSource;
  }

  void openConnection() throws SQLException {
    // Any data source that is not a ConnectionPoolDataSource is cast to XADataSource, so any other
    // type throws ClassCastException.
    if (dataSource instanceof ConnectionPoolDataSource) {
      connection = ((ConnectionPoolDataSource)dataSource).getPooledConnection();
    } else {
      connection = ((XADataSource)dataSource).getXAConnection();
    }
    connection.addConnectionEventListener(this);
  }

  public void connectionClosed(ConnectionEvent event) {
		// Events from a connection other than the current one are ignored, including all events
		// after discardConnection sets it to null.
		if (connection == event.getSource()) {
      lastUsed = System.currentTimeMillis();
      active = false;
      synchronized (manager.lock) {
        // Wakes one thread waiting on the manager's lock.
        manager.lock.notify();
      }
    }
  }

  public void connectionErrorOccurred(ConnectionEvent event) {
		if (connection == event.getSource()) {
      discardConnection();
    }
  }

  /**
   * The Connection was not usable any longer, so the connection will be closed and removed from the Pool.
   */
  void discardConnection() {
    // Close failures are swallowed so the entry is always cleared and a waiter is always notified.
    try {
      connection.close();
    } catch (Throwable t) {}
    connection = null;
    active = false;
    dataSource = null;
    synchronized (manager.lock) {
      manager.lock.notify();
    }
  }
}
