package com.inet.pool;

import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;
import javax.sql.XADataSource;

/**
 * This class is the connection holder used for {@link ConnectionPool2}
 */
class PooledConnectionHolder implements ConnectionEventListener
{
  private final ConnectionPool2 pool;
  /**
   * the connection
   */
  PooledConnection pooledConnection;
  /**
   * the time when the connection was used the last time. Used for managing the pool with a thread.
   */
  long lastUsed = System.currentTimeMillis();
  /**
   * ConnectionPoolDataSource or XADataSource
   */
  Object dataSource;

  /**
   * Create a new handler
   * 
   * @param pool
   *          the pool
   * @param dataSource
   *          the data source.
   */
  PooledConnectionHolder( ConnectionPool2 pool, Object dataSource )
  {
    this.pool = pool;
    this.dataSource = dataSource;
  }

  /**
   * open a connection from the ConnectionPoolDataSource or XADataSource and set as {@link #pooledConnection}
   * 
   * @throws SQLException
   *           on error
   */
  void open() throws SQLException
  {
    // Any data source that is not a ConnectionPoolDataSource is cast to XADataSource. Any other
    // type throws ClassCastException.
    if (dataSource instanceof ConnectionPoolDataSource)
    {
      pooledConnection = ((ConnectionPoolDataSource)dataSource).getPooledConnection();
    } else
    {
      pooledConnection = ((XADataSource)dataSource).getXAConnection();
    }
    // Registering this holder means closing the connection returns the holder to the pool, and a
    // connection error discards it.
    pooledConnection.addConnectionEventListener(this);
  }

  /* (non-Javadoc)
   * @see javax.sql.ConnectionEventListener#connectionClosed(javax.sql.ConnectionEvent)
   */
  public void connectionClosed( ConnectionEvent event )
  {
    // Events from a pooled connection other than the current one are ignored.
    if( pooledConnection == event.getSource() )
    {
      // The idle timeout counts from this release, not from when the connection was opened.
      lastUsed = System.currentTimeMillis();
      pool.idle.add( this );
      synchronized( pool )
      {
        // This wakes one thread waiting on the pool's monitor for a free holder.
        pool.notify();
      }
    }
  }

  /* (non-Javadoc)
   * @see javax.sql.ConnectionEventListener#connectionErrorOccurred(javax.sql.ConnectionEvent)
   */
  public void connectionErrorOccurred( ConnectionEvent event )
  {
    if( pooledConnection == event.getSource() )
    {
      discard();
    }
  }

  /**
   * discard the connection (and hopefully close it)
   */
  void discard()
  {
    try
    {
      // Close failures are ignored, so the holder is still released and waiters are still woken.
      pooledConnection.close();
    } catch( Throwable t )
    {
      // ignore
    }
    // After a discard, the holder goes back to idle with a null connection and a null data source.
    pooledConnection = null;
    pool.idle.add( this );
    dataSource = null;
    synchronized( pool )
    {
      pool.notify();
    }
  }
}
