package com.inet.pool;

/**
 * A Connection of the PoolDriver that can reconnect after a failover (transparent application
 * failover). PoolManager casts a Connection to this type to register FailoverListeners.
 */
public interface TAFConnection {

  /**
   * Adds a FailoverListener that is informed about every failover of this Connection.
   * @param listener the listener to add
   */
  void addFailoverListener( FailoverListener listener );

  /**
   * Removes a FailoverListener added with addFailoverListener.
   * @param listener the listener to remove
   */
  void removeFailoverListener( FailoverListener listener );

  /**
   * @return the registered FailoverListeners or null
   */
  FailoverListener[] getFailoverListener();

  /**
   * Removes all FailoverListeners.
   */
  void removeAllFailoverListener();
}
