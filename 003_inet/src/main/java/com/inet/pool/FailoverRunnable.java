package com.inet.pool;

import java.sql.Connection;

/** This is the interface that is used to define a Runnable for the executeFailover method in the pool manager.
 *  The Runnable is executed as a database transaction on a connection taken from the pool manager.
 *  If that database connection (with inet PoolDriver) goes down, a new connection is taken from the pool manager and the Runnable is executed again.
 */
public interface FailoverRunnable {

  /** The code of the transaction.
   *  It is called again with a new connection when the database connection (with inet PoolDriver) goes down.
   *  @param con A pooled connection with auto commit switched off
   */
  public abstract void run(Connection con);

}
