package com.inet.pool;

/**
 * This class does the maintenance of the connection pool
 */
class PoolMaintenanceTask implements Runnable
{
  /**
   * The pool manager
   */
  private PoolManager manager;
  private final static String[] maxIdleTimeArgs = new String[]{"maxIdleTime"};
  private final static String[] minPoolSizeArgs = new String[]{"minPoolSize"};

  /**
   * create the task and start the thread.
   * 
   * @param manager
   *          the manager of the pools
   */
  PoolMaintenanceTask( PoolManager manager )
  {
    this.manager = manager;
    // The thread runs as a low-priority daemon, so it never keeps the JVM alive. If setting
    // priority or daemon fails, the failure is ignored and the thread still starts.
    Thread thread = new Thread(this, "PoolManager");
    try
    {
      thread.setPriority(Thread.MIN_PRIORITY);
    } catch (Exception ex)
    {
      // ignore
    }
    try
    {
      thread.setDaemon(true);
    } catch (Exception ex)
    {
      // ignore
    }
    thread.start();
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Runnable#run()
   */
  public void run()
  {
    try
    {
      Thread.sleep(1000); // wait a while
    } catch (Throwable t)
    {
      // ignore
    }
    Thread.yield(); // go in backgroundmode (if possible)
    // The stop condition is checked only once per cycle, so stopping can take up to one full
    // sleep.
    while (manager.monitor != null) // as long not stopped
    {
      // Idle times are read in seconds and converted to milliseconds. For example, 60 s becomes
      // 60000 ms.
      long maxIdleTime = manager.defaultMaxIdle * 1000L;
      for (int i = 0; i < manager.connectionPools.size(); i++)
      // for each pool definition
      {
        ConnectionPool2 pool = (ConnectionPool2)manager.connectionPools.elementAt(i);
        for (int j = 0; j < pool.idle.size(); j++)
        // for all connections in the pool
        {
          PooledConnectionHolder holder;
          try
          {
            holder = (PooledConnectionHolder)pool.idle.elementAt(j);
          } catch (ArrayIndexOutOfBoundsException ex)
          {
            break; // the idle list shrank meanwhile
          }
          long maxIdle = manager.readSetting(holder.dataSource, "getMaxIdleTime", maxIdleTimeArgs, manager.defaultMaxIdle) * 1000L;
          // A maximum idle time of 0 or less means the connection never expires and does not
          // shorten the sleep.
          if (maxIdle > 0) // check only when is not forever valid
          {
            if (maxIdleTime > maxIdle)
            {
              maxIdleTime = maxIdle;
            }// set max sleep time to shortest idle time
            // A connection is discarded only while the pool holds more than minPoolSize
            // connections. For example, with a minimum of 2 and 3 connections, one may go.
            if (manager.readSetting(holder.dataSource, "getMinPoolSize", minPoolSizeArgs, 0) < pool.connections.size() // not the last connection
                && holder.lastUsed + maxIdle < System.currentTimeMillis()
            // connection idles longer as allowed
            )
            {
              boolean doDiscard = false;
              synchronized( pool )
              {
                // check again in synchronized to be sure (race condition)
                if (maxIdle > 0 && holder.lastUsed + maxIdle < System.currentTimeMillis())
                {
                  doDiscard = pool.idle.removeElement(holder);
                }
              }
              // The discard runs outside the lock, so closing the connection does not block the
              // pool.
              if (doDiscard)
              {
                j--; // the next element moved into this slot
                holder.discard();
              }
            }
          }
        }
      }
      if (maxIdleTime <= 0)
      {
        // If no positive idle time is found, 10 minutes is used, which gives a 60 s sleep.
        maxIdleTime = 10 * 60 * 1000;
      }
      try
      {
        // Each pool is checked ten times per shortest idle time. For example, 300000 ms gives a
        // pass every 30 s.
        Thread.sleep(maxIdleTime / 10);
      } catch (Exception ex)
      {
        // ignore
      }
    }
  }

}
