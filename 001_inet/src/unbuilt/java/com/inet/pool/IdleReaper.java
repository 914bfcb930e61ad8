package com.inet.pool;

import java.util.Vector;

/**
 * Close old idle connection in a thread. This class implements
 * runnable for use in a separate Thread.
 */
class IdleReaper implements Runnable {
  
  /** the PoolManger to use */
  private PoolManager manager;

  /**
   * Create a new IdleReaper and start it as daemon Thread.
   * @param manager PoolManager to use for control.
   */
  IdleReaper( PoolManager manager ) {
    this.manager = manager;
    // Minimum priority and a daemon thread, so the reaper never keeps the JVM alive.
    Thread t = new Thread( this, "PoolManager" );
    try {
      t.setPriority( Thread.MIN_PRIORITY );
    } catch (Exception e) {
    }
    try {
      t.setDaemon( true );
    } catch (Exception e) {
    }
    t.start();
  }

  /**
   * Method run this Thread.
   */
  public void run() {
    // wait a moment before the first check
    try {
      Thread.sleep( 1000 );
    } catch( Throwable e ) {
    }
    Thread.yield();

    while( true ) {
      // sleep initial if nothing to do
      long sleepTime = manager.long_ * 1000L;
      for( int i = 0; i < manager.new_.size(); i++ ) {
        Vector pool = (Vector) manager.new_.elementAt( i );
        for( int j = 0; j < pool.size(); j++ ) {
          PoolEntry entry = (PoolEntry) pool.elementAt( j );
          long idleTime = manager.a( entry.dataSource, "getMaxIdleTime",
              MAX_IDLE_TIME_ARGS, manager.long_ ) * 1000L;
          // A value of zero or less skips idle closing for this entry; the shortest positive idle
          // time also bounds the sleep.
          if( idleTime > 0 ) {
            if( sleepTime > idleTime ) {
              sleepTime = idleTime;
            }
            long minPoolSize = manager.a( entry.dataSource,
                "getMinPoolSize", MIN_POOL_SIZE_ARGS, 0 );
            // Entries are closed only while the pool holds more than minPoolSize entries, and only
            // when free and idle longer than idleTime.
            if( minPoolSize < pool.size() && !entry.inUse
                && entry.lastUsed + idleTime < System.currentTimeMillis() ) {
              boolean closeable = false;
              // check again under the lock before removing the entry
              synchronized( manager ) {
                if( !entry.inUse && idleTime > 0 
                    && entry.lastUsed + idleTime < System.currentTimeMillis() )
                  closeable = pool.removeElement( entry );
              }
              // removeElement returns false if another thread already took the entry out, so each
              // entry is closed once; closing happens outside the lock.
              if( closeable )
                entry.close();
            }
          }
        }
      }

      // sleep a while before next try
      try {
        // Checks ten times per idle period, e.g. an idle time of 300 s gives a check every 30 s.
        Thread.sleep( sleepTime / 10 );
      } catch( Exception e ) {
      }
    }
  }

  private static final String[] MAX_IDLE_TIME_ARGS = { "maxIdleTime" };
  private static final String[] MIN_POOL_SIZE_ARGS = { "minPoolSize" };
  
}
