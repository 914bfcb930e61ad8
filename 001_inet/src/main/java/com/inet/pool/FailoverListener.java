package com.inet.pool;

/**
 * A listener that is informed about the failover of a pooled Connection and decides whether a
 * broken Connection is reconnected.
 * @see PoolManager#addFailoverListener(FailoverListener, java.sql.Connection)
 */
public interface FailoverListener {

  /**
   * Called at the begin, the end and on every error of a failover.
   * @param failoverEvent the event with its type FailoverEvent.FO_BEGIN, FO_END or FO_ERROR
   * @return true if the Connection should be reconnected (again)
   */
  boolean handleFailoverEvent( FailoverEvent failoverEvent );
}
