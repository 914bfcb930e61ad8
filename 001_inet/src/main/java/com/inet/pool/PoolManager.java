package com.inet.pool;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.XADataSource;

/**
 * Server side connection pool maintenance tools.
 */
public class PoolManager {

  /**
   * Shared by PoolDriver; dispose() does nothing for this instance.
   */
  private static final PoolManager defaultManager = new PoolManager();

  /**
   * Parallel to pools: the SlotTracker at index i belongs to the data source at index i. Both are
   * changed together under the lock on this.
   */
  private Vector dataSources = new Vector();

  Vector pools = new Vector(); //SlotTracker

  /**
   * Seconds, while inactiveTimeout and loginTimeout are kept in milliseconds (10 * 60 * 1000 =
   * 600000 ms).
   */
  int idleTimeout = 600;

  long inactiveTimeout = 10 * 60 * 1000L;

  /**
   * Zero means no limit on connections per pool.
   */
  private int maxPoolSize = 0;

  private long loginTimeout = 10 * 1000L;

  private int initialPoolSize = 0;

  private static final Class[] NO_CLASSES = new Class[0];

  private static final Object[] NO_ARGS = new Object[0];

  private static final Class[] STRING_CLASS_ARGS = new Class[]{ classForName( "java.lang.String" ) };

  private static final String[] INITIAL_POOL_SIZE_KEYS = { "initialPoolSize" };

  private static final String[] MAX_POOL_SIZE_KEYS = { "maxPoolSize" };

  private static final String[] LOGIN_TIMEOUT_KEYS = { "loginTimeout" };

  /**
   * Set to null by dispose(); obtainConnection rejects every request from then on.
   */
  IdleTimeoutThread maintenance = new IdleTimeoutThread( this );

  /**
   * Gets a connection from the shared pool. If the data source has not been passed before, a
   * new pool is created for it. Plain DataSources are not pooled.
   * @param spec JNDI name of the data source
   * @return The pooled Connection.
   * @throws java.sql.SQLException
   */
  public Connection getConnection( String spec ) throws java.sql.SQLException {

    try {
      // Failures from the lookup and from obtaining the connection both leave through
      // SQLException.create.
      Object datasource = new InitialContext().lookup( spec );
      return obtainConnection( datasource );
    } catch( Exception e ) {
      throw SQLException.create( e );
    }
  }

  /**
   * Gets a connection from the shared pool. If the data source has not been passed before, a
   * new pool is created for it.
   * @param datasource the data source of the pool
   * @return The pooled Connection
   */
  public Connection getConnection( XADataSource datasource ) {
    return obtainConnection( datasource );
  }

  /**
   * Gets a connection from the shared pool. If the data source has not been passed before, a
   * new pool is created for it.
   * @param datasource the data source of the pool
   * @return The pooled Connection
   */
  public Connection getConnection( ConnectionPoolDataSource datasource ) {
    return obtainConnection( datasource );
  }

  /**
   * Gets a connection from the data source. Plain DataSources are not pooled.
   * @param datasource the data source
   * @return The Connection
   */
  public Connection getConnection( DataSource datasource ) {
    return obtainConnection( datasource );
  }

  /**
   * Checked exceptions, SQLException included, are thrown without a throws clause through
   * sneakyThrow0.
   */
  private Connection obtainConnection( Object datasource ) {
    try {
      SlotTracker pooling = null;
      if( maintenance == null ) {
        throw new java.sql.SQLException( "PoolManager was dispose." );
      }
      if( !( datasource instanceof ConnectionPoolDataSource || datasource instanceof XADataSource ) ) {
        // plain DataSources are not pooled by this manager
        synchronized( datasource ) {
          return ( (DataSource)datasource ).getConnection();
        }
      }
      boolean created = false;
      // The lookup and the registration happen under one lock, so two threads never create two
      // pools for equal data sources.
      synchronized( this ) {
        int index = dataSources.indexOf( datasource );
        if( index >= 0 ) {
          pooling = (SlotTracker)pools.elementAt( index );
        }
        if( pooling == null ) {
          pooling = new SlotTracker( datasource );
          dataSources.addElement( datasource );
          pools.addElement( pooling );
          created = true;
        }
      }
      // Only the thread that created the pool fills it, and it does so outside the manager lock.
      if( created ) {
        fillInitialPool( datasource, pooling );
      }    
      // If connections are waiting to be reused, use one of those.
      if( ( pooling.size <= 0 ) ) {
        Connection reuse = takeFreeConnection( pooling );
        if( reuse != null ) {
          return reuse;
        }
      }
      // There are no connections that can been reused, so we create a new one
      // if we are allowed to do so.
      PooledConnectionHolder holder = new PooledConnectionHolder( pooling, datasource );
      int limit = readIntProperty( datasource, "getMaxPoolSize", MAX_POOL_SIZE_KEYS, maxPoolSize );
      // The data source gives seconds, for example 30 becomes 30000 ms. A value of zero or less
      // falls back to the manager's loginTimeout, which is 10000 ms by default.
      long timeout = readIntProperty( datasource, "getLoginTimeout", LOGIN_TIMEOUT_KEYS, 0 ) * 1000L;
      if( timeout <= 0 ) {
        timeout = loginTimeout;
      }
      synchronized( pooling ) {
        // we have to check the pool limit and add the new
        // pooled connection to the pool atomically
        if( limit != 0 ) {
          if( limit <= pooling.allocated.size() ) {
            // If the limit has been reached, we have to wait until
            // a connection has been released to the pool.
            long start = System.currentTimeMillis();
            long waitingTime = 0;
            // A timeout of 0, which setLoginTimeout(0) allows, waits without bound, and wait(0)
            // waits until notified.
            while( waitingTime < timeout || timeout == 0 ) {
              if( limit == 0 || limit > pooling.allocated.size() ) {
                break;
              }
              try {
                // The waiter count goes up before the wait and is lowered in finally, so an
                // interrupt cannot leave it raised.
                pooling.size++;
                // Waits only the remaining time; for example 10000 ms with 4000 ms already passed
                // waits 6000 ms.
                pooling.wait( timeout <= 0 ? 0 : timeout - waitingTime );
              } catch( InterruptedException e ) {
                throw SQLException.create( e );
              } finally {
                pooling.size--;
              }
              // A connection released while waiting is handed out, and the holder created above is
              // never added.
              Connection reuse = takeFreeConnection( pooling );
              if( reuse != null ) {
                return reuse;
              }
              waitingTime = System.currentTimeMillis() - start;
            }
          }
          if( limit <= pooling.allocated.size() ) {
            // The message shows whole seconds, so 10000 ms shows as 10 s.
            throw new java.sql.SQLException( "[Pool Manager]A timeout occured while trying to login. Use PoolManager.setLoginTimeout() or DataSource.setLoginTimeout() to increase the timeout or check your server. The timeout is currently set to " + timeout / 1000 + " s.", "S1T00" );
          }
        }
        // The new PooledConnectionHolder is added before the connection is built,
        // so that it counts against the pool limit.
        // While more than 50 connections are being built, a free connection is used instead if one appears.
        pooling.allocated.addElement( holder );
        // pooling.limit counts connections being built. wait(1) releases the monitor so finishing
        // builders can lower it.
        while( pooling.limit > 50 ) {
          Connection reuse = takeFreeConnection( pooling );
          if( reuse != null ) {
            pooling.allocated.remove( holder );
            return reuse;
          }
          try {
            pooling.wait( 1 );
          } catch( InterruptedException e ) {
            pooling.allocated.remove( holder );
            throw SQLException.create( e );
          }
        }
        // Raised under the same lock that added the holder, and lowered in the finally block
        // below.
        pooling.limit++;
      }
      // Now we create a new database connection.
      // If this fails, the reserved holder is removed from the pool again.
      try {
        // Runs outside the pool lock so a slow login does not block other threads on this pool.
        holder.connect();
        DriverManager.println( "Count of connections in pool: " + pooling.allocated.size() );
        return holder.pooledConnection.getConnection();
      } catch( java.sql.SQLException x ) {
        pooling.allocated.remove(holder );
        throw x;
      } finally {
        synchronized( pooling ) {
          // decrease the count of connections in creation
          pooling.limit--;
        }
      }
    } catch( Throwable t ) {
      throw sneakyThrow0( t );
    }
  }

  /**
   * Not synchronized itself; it relies on each Vector call locking on its own. Holders with no
   * pooled connection, or with a closed or failing one, are dropped from allocated and the next is
   * tried.
   */
  private static Connection takeFreeConnection( SlotTracker slot ) {
    while( true ) {
      PooledConnectionHolder pooledConnection;
      try {
        // remove(0) on an empty Vector throws, which is the only way this loop returns null.
        pooledConnection = (PooledConnectionHolder)slot.released.remove( 0 );
      } catch( ArrayIndexOutOfBoundsException e ) {
        return null;
      }
      pooledConnection.lastUsed = System.currentTimeMillis();
      if( pooledConnection.pooledConnection == null ) {
        slot.allocated.remove( pooledConnection );
        continue;
      }
      try {
        Connection conn = pooledConnection.pooledConnection.getConnection();
        if( conn.isClosed() ) {
          DriverManager.println( "A corrupt connection is removed from pool." );
          try {
            pooledConnection.discard();
          } catch( Throwable t ) {
            // we ignore any error
          }
          slot.allocated.remove( pooledConnection );
        } else {
          slot.updateHighWater();
          return conn;
        }
      } catch( Exception e ) {
        // the pooled connection is unusable, drop it
        try {
          pooledConnection.discard();
        } catch( Throwable t ) {
          // we ignore any error
        }
        slot.allocated.remove( pooledConnection );
      }
    }
  }

  /**
   * Closes and removees all pooled connections.
   */
  public void closeAll() {
    while( true ) {
      SlotTracker slot;
      synchronized( this ) {
        if( pools.size() == 0 ) {
          break;
        }
        // Both parallel vectors drop index 0 together; the connections are then discarded outside
        // the manager lock.
        slot = (SlotTracker)pools.remove( 0 );
        dataSources.remove( 0 );
      }
      while( true ) {
        PooledConnectionHolder pooledConnection;
        synchronized( this ) {
          if( slot.allocated.size() == 0 ) {
            break;
          }
          pooledConnection = (PooledConnectionHolder)slot.allocated.remove( 0 );
          slot.released.remove( pooledConnection );
        }
        pooledConnection.discard();
      }
      // allocated is already empty here; this clears released entries that were not also in
      // allocated.
      slot.allocated.removeAllElements();
      slot.released.removeAllElements();
    }
  }

  /**
   * Closes all connections and stops maintenance. The default manager is not disposed.
   * @see #closeAll()
   */
  public void dispose() {
    if( this == defaultManager ) {
      return;
    }
    // Cleared before closing, so requests arriving during closeAll fail instead of creating new
    // pools.
    maintenance = null;
    closeAll();
  }

  /**
   * Closes a connection. If it is a connection of this pool, a connection error is signaled to its pooled connection first.
   * 
   * @param connection
   *          the connection to close
   * @throws java.sql.SQLException
   */
  public void closeConnection( final Connection connection ) throws java.sql.SQLException {
    if( connection instanceof AbstractProxyConnection ) {
      AbstractProxyConnection pc = (AbstractProxyConnection)connection;
      pc.pooledConnection.fireConnectionError( null );
    }
    connection.close();
  }

  /**
   * Count of all allocated connections of all pools, including reserved pending connections and free pooled connections.
   * @return count of connections
   */
  public int getConnectionCount() {
    int count = 0;
    // A snapshot without the manager lock, so the total can lag behind concurrent changes.
    Object[] slots = pools.toArray();
    for( int i = 0; i < slots.length; i++ ) {
      SlotTracker slot = (SlotTracker)slots[i];
      count += slot.allocated.size();
    }
    return count;
  }

  /**
   * Count of all allocated connections, including reserved pending connections and free pooled connections.
   * @param datasource data source to check
   * @return count of connections
   */
  public int getConnectionCount( Object datasource ) {
    if( datasource instanceof ConnectionPoolDataSource || datasource instanceof XADataSource ) {
      SlotTracker pooling = null;
      synchronized( this ) {
        int index = dataSources.indexOf( datasource );
        if( index >= 0 ) {
          pooling = (SlotTracker)pools.elementAt( index );
        }
      }
      if( pooling == null ) {
        return 0;
      }
      return pooling.allocated.size();
    }
    return 0;
  }

  /**
   * Count of that allocated but free connections that are in the current pool. This is zero if each pooled connection is used or no connection was used
   * up to now.
   * @return count of unused connection
   */
  public int getFreeConnectionCount() {
    int count = 0;
    Object[] slots = pools.toArray();
    for( int i = 0; i < slots.length; i++ ) {
      SlotTracker slot = (SlotTracker)slots[i];
      count += slot.released.size();
    }
    return count;
  }

  /**
   * Count of that allocated but not used connections that are in the current pool. This is zero if each pooled connection is used or no connection was used
   * until now.
   * @param datasource data source to check
   * @return count of unused connection
   */
  public int getFreeConnectionCount( Object datasource ) {
    if( datasource instanceof ConnectionPoolDataSource || datasource instanceof XADataSource ) {
      SlotTracker pooling = null;
      synchronized( this ) {
        int index = dataSources.indexOf( datasource );
        if( index >= 0 ) {
          pooling = (SlotTracker)pools.elementAt( index );
        }
      }
      if( pooling == null ) {
        return 0;
      }
      int count = 0;
      count += pooling.released.size();
      return count;
    }
    return 0;
  }

  /**
   * Count of currently used connections.
   * @return the number of connections in use
   */
  public int getUsedConnectionCount() {
    int count = 0;
    Object[] slots = pools.toArray();
    for( int i = 0; i < slots.length; i++ ) {
      SlotTracker slot = (SlotTracker)slots[i];
      // Includes holders that are still connecting, since they are in allocated but not in
      // released.
      count += slot.allocated.size() - slot.released.size();
    }
    return count;
  }

  /**
   * Count of currently used connections.
   * @param datasource data source to check
   * @return the number of connections in use
   */
  public int getUsedConnectionCount( Object datasource ) {
    if( datasource instanceof ConnectionPoolDataSource || datasource instanceof XADataSource ) {
      SlotTracker pooling = null;
      synchronized( this ) {
        int index = dataSources.indexOf( datasource );
        if( index >= 0 ) {
          pooling = (SlotTracker)pools.elementAt( index );
        }
      }
      if( pooling == null ) {
        return 0;
      }
      return pooling.allocated.size() - pooling.released.size();
    }
    return 0;
  }

  /**
   * Sets the timeout for pooled connections in seconds.<br/>
   * Not used connections that have not been used for the timeout period will be closed by the connection pool.
   * @param timeout in seconds.
   * @see #setMaxIdleTime(int)
   */
  public synchronized void setPoolTimeout( int timeout ) {
    setMaxIdleTime( timeout );
  }

  /**
   * Gives the timeout for pooled connections in seconds.<br/>
   * Not used connections that have not been used for the timeout period will be closed by the connection pool.
   * @return the timeout in seconds.
   * @see #getMaxIdleTime()
   */
  public int getPoolTimeout() {
    return idleTimeout;
  }

  /**
   * Sets the timeout for pooled connections in seconds.<br/>
   * Not used connections that have not been used for the timeout period will be closed by the connection pool.
   * @param max timeout in seconds.
   */
  public void setMaxIdleTime( int max ) {
    if( max < 0 ) {
      throw new IllegalArgumentException( "[Pool Manager]Negative timeout value" );
    }
    idleTimeout = max;
  }

  /**
   * Gives the timeout for pooled connections in seconds.<br/>
   * Not used connections that have not been used for the timeout period will be closed by the connection pool.
   * @return the timeout in seconds.
   * @see #setMaxIdleTime(int)
   */
  public int getMaxIdleTime() {
    return idleTimeout;
  }

  /**
   * Sets the timeout for connections that in signalized as inactive.
   * @param timeout in seconds.
   */
  public synchronized void setInactiveTimeout( int timeout ) {
    if( timeout < 0 ) {
      throw new IllegalArgumentException( "[Pool Manager]Negative timeout value" );
    }
    // 1000L keeps the product in long; for example 3000000 s gives 3000000000 ms.
    inactiveTimeout = timeout * 1000L;
  }

  /**
   * Gets the timeout for connections that in signalized as inactive.<br/>
   * @return the timeout in seconds.
   */
  public int getInactiveTimeout() {
    return (int)( inactiveTimeout / 1000L );
  }

  /**
   * Sets the maximum number of concurrent Connections for each pool.
   * @param max
   */
  public void setMaxConnectionCount( int max ) {
    setMaxPoolSize( max );
  }

  /**
   * Gets the maximum number of concurrent Connections for each pool.
   * @return maximum number
   */
  public int getMaxConnectionCount() {
    return maxPoolSize;
  }

  /**
   * Sets the maximum number of concurrent Connections for each pool.
   * @param max to set
   */
  public void setMaxPoolSize( int max ) {
    if( max < 0 ) {
      throw new IllegalArgumentException( "[Pool Manager]Negative maximum connection count value" );
    }
    maxPoolSize = max;
  }

  /**
   * Gets the maximum number of concurrent Connections for each pool.
   * @return maximum number
   */
  public int getMaxPoolSize() {
    return maxPoolSize;
  }

  /**
   * Sets the maximum number of seconds to wait while trying to connect.
   * @param timeout in seconds
   */
  public void setLoginTimeout( int timeout ) {
    if( timeout < 0 ) {
      throw new IllegalArgumentException( "[Pool Manager]Negative login timeout value" );
    }
    // 0 is accepted and makes waits at the pool limit unbounded when the data source gives no
    // timeout.
    loginTimeout = timeout * 1000L;
  }

  /**
   * Get the maximum number of seconds that the driver will wait for a connection to be created.<br/>
   * @return loginTimeout in seconds
   */
  public int getLoginTimeout() {
    return (int)( loginTimeout / 1000L );
  }

  /**
   * Get the default manager. It is used by the PoolDriver and cannot be disposed.
   * @return The default PoolManager.
   */
  public static PoolManager getDefault() {
    return defaultManager;
  }

  /**
   * Sets the initial pool size of available physical connections in the pool. It is used when a new pool is created
   * and the data source does not define its own initial pool size.
   * <p>
   * The default value is zero (0).
   * @param max the initial pool size
   */
  public void setInitialPoolSize( int max ) {
    // Not range checked; fillInitialPool creates nothing for values of zero or less.
    initialPoolSize = max;
  }

  /**
   * Gets the initial pool size of available physical connections in the pool. It is used when a new pool is created
   * and the data source does not define its own initial pool size.
   * <p>
   * The default value is zero (0).
   * @return the initial pool size
   */
  public int getInitialPoolSize() {
    return initialPoolSize;
  }

  private void fillInitialPool( Object datasource, SlotTracker pooling ) {
    int initValue = readIntProperty( datasource, "getInitialPoolSize", INITIAL_POOL_SIZE_KEYS, initialPoolSize );
    if( initValue > 0 ) {
      // the initial connections are created in a separate thread
      new Thread( new ConnectionFiller( 1, datasource, pooling, initValue, this ) ).start();
    }
  }

  /**
   * Reads an int setting of the data source. If the data source has a method getProperty(String), its value for the keys is used, or the
   * defaultValue if it returns null. Else the value of the getter method is used if it exists, else the defaultValue.
   * @param datasource the datasource to read iformations from
   * @param getterMethodName the getter method name for the settings
   * @param keys the arguments for getProperty
   * @param defaultValue the defaultValue if nothing can be determined yet
   * @return int propertyValue
   */
  static int readIntProperty( Object datasource, String getterMethodName, Object[] keys, int defaultValue ) {
    // If getProperty exists, the keys array is its argument list. A null result keeps the default
    // and skips the getter. A missing method or an unparsable value falls through to the getter.
    int value = defaultValue;
    try {
      Method m = datasource.getClass().getMethod( "getProperty", STRING_CLASS_ARGS );
      Object pValue = m.invoke( datasource, keys );
      if( pValue != null ) {
        value = Integer.parseInt( pValue.toString() );
      }
    } catch( Throwable t ) {
      try {
        Method m = datasource.getClass().getMethod( getterMethodName, NO_CLASSES );
        // The getter must return a Number; anything else, or a missing getter, keeps the default.
        value = ( (Number)m.invoke( datasource, NO_ARGS ) ).intValue();
      } catch( Throwable t2 ) {
        //ignore it
      }
    }
    return value;
  }

  /**
   * Executes a operation performed by runner with an unmodifyable transaction application failover feature.
   * <p>
   * Note: the runnable should throws "Error" only if it can count as critical error/interrupt.
   * 
   * <pre>
   *  // sample query
   *  PoolManager.getDefault().executeFailover(context, new FailoverRunnable() {
   *    public void run( Connection conn ) {
   *      PreparedStatement ps = conn.prepareStatement( "SELECT..." );
   * 
   * ...
   * 
   *        ResultSet rs = ps.executeQuery();
   * 
   * ....
   * 
   *        rs.close();
   *        ps.close();       
   *      }
   *  });
   *  </pre>
   * @see FailoverListener
   * @param context
   * @param runner
   */
  public void executeFailover( ConnectionPoolDataSource context, FailoverRunnable runner ) throws java.sql.SQLException {
    Throwable thrown = null;
    // Another attempt happens only when the failed connection is closed. Otherwise it is rolled
    // back and the loop stops. A failoverCount of zero or less runs nothing and returns normally.
    for( int i = 0; i < failoverCount; i++ ) {
      Connection c = connectWithRetry( context );
      try {
        try {
          c.setAutoCommit( false ); // enter transaction mode
          runner.run( c );
          c.setAutoCommit( true );
          // Clears a failure left by an earlier attempt.
          thrown = null;
          break;
        } catch( Throwable t ) {
          thrown = t;
          try {
            if( !c.isClosed() ) {
              c.rollback();
              c.setAutoCommit( true ); // leave transaction mode, the connection was in a valid state
              break;
            }
          } catch( Exception e ) {
            // the rollback failed, give up
            break;
          }
        }
      } finally {
        try {
          c.close();
        } catch( Exception e ) {
          //ignore any and pass anyway
        }
      }
    }
    // rethrow the last thrown error
    if( thrown == null ) {
      return;
    }
    if( thrown instanceof java.sql.SQLException ) {
      throw (java.sql.SQLException)thrown;
    } else if( thrown instanceof Error ) {
      throw (Error)thrown;
    }
    // Other throwables keep only their message in the SQLException, so their stack trace goes to
    // the log writer.
    PrintWriter logWriter = DriverManager.getLogWriter();
    if( logWriter != null ) {
      thrown.printStackTrace( logWriter );
    }
    throw new java.sql.SQLException( thrown.getMessage(), "S1000" );
  }

  /**
   * The number of retransactions that are trying to restore the last transaction to a new database connection.<br/>
   * Default value is five (5);
   * @param count of tries
   * @see #setFailoverTimeout(int)
   */
  public void setFailoverCount( int count ) {
    failoverCount = count;
  }

  /**
   * The number of retransactions that are trying to restore the last transaction to a new database connection.<br/>
   * Default value is five (5);
   * @return failoverCount
   * @see #getFailoverTimeout()
   */
  public int getFailoverCount() {
    return failoverCount;
  }

  /**
   * Sets the timeout during retries to continue with a unmodifyable transaction application failover feature.
   * @param seconds timeout in seconds
   * @see #setFailoverCount(int)
   */
  public void setFailoverTimeout( int seconds ) {
    failoverTimeout = seconds;
  }

  /**
   * Returns the timeout in seconds during retries to continue with a unmodifyable transaction application failover feature.
   * @return timeout in seconds
   * @see #getFailoverCount()
   */
  public int getFailoverTimeout() {
    return failoverTimeout;
  }

  /**
   * Static, so every manager shares these values even though the setters are instance methods.
   */
  private static int failoverCount = 5;

  private static int failoverTimeout = 60; // 60 seconds

  /**
   * Registers a FailoverListener at the connection.
   * @param listener to register
   * @param conn that is to listen to
   * @throws SQLException if the java.sql.Connection conn is a Connection from a different jdbc driver
   */
  public static void addFailoverListener( FailoverListener listener, Connection conn ) throws SQLException {
    TAFConnection target;
    try {
      target = (TAFConnection)conn;
    } catch( ClassCastException t ) {
      throw new SQLException( "The Connection is not a Connection received from inet PoolDriver.(" + conn + ')', t );
    }
    target.addFailoverListener( listener );
  }

  /**
   * Removes a FailoverListener.
   * @param listener to remove
   * @param conn that is to listen to
   * @throws SQLException if the java.sql.Connection conn is a Connection from a different jdbc driver
   */
  public static void removeFailoverListener( FailoverListener listener, Connection conn ) throws SQLException {
    TAFConnection target;
    try {
      target = (TAFConnection)conn;
    } catch( ClassCastException t ) {
      throw new SQLException( "The Connection is not a Connection received from inet PoolDriver.(" + conn + ')', t );
    }
    target.removeFailoverListener( listener );
  }

  /**
   * Get the registered FailoverListener.
   * @param conn the connection for which the listener are returned
   * @throws SQLException if the java.sql.Connection conn is a Connection from a different jdbc driver
   * @return the listener
   */
  public FailoverListener[] getFailoverListener( Connection conn ) throws SQLException {
    TAFConnection target;
    try {
      target = (TAFConnection)conn;
    } catch( ClassCastException t ) {
      throw new SQLException( "The Connection is not a Connection received from inet PoolDriver.(" + conn + ')', t );
    }
    return target.getFailoverListener();
  }

  /**
   * Removes all FailoverListener.
   * @param conn that is to listen to
   * @throws SQLException if the java.sql.Connection conn is a Connection from a different jdbc driver
   */
  public void removeAllFailoverListener( Connection conn ) throws SQLException {
    TAFConnection target;
    try {
      target = (TAFConnection)conn;
    } catch( ClassCastException t ) {
      throw new SQLException( "The Connection is not a Connection received from inet PoolDriver.(" + conn + ')', t );
    }
    target.removeAllFailoverListener();
  }

  private Connection connectWithRetry( ConnectionPoolDataSource context ) {
    try {
      // Absolute deadline; for example 60 s gives now + 60000 ms.
      long timeout = System.currentTimeMillis() + failoverTimeout * 1000;
      while( true ) {
        try {
          return getConnection( context );
        } catch( Exception se ) {
          // getConnection throws SQLExceptions undeclared, other exceptions are passed on
          if( !( se instanceof java.sql.SQLException ) ) {
            throw se;
          }
          try {
            // One second between attempts. The deadline is checked after the sleep, and a connect
            // attempt can still run past it.
            Thread.sleep( 1000 );
          } catch( Exception ie ) {
            //ignore and pass
          }
          long time = System.currentTimeMillis();
          if( timeout <= time ) {
            throw se;
          }
        }
      }
    } catch( Throwable t ) {
      throw sneakyThrow0( t );
    }
  }


  /**
   * Loads a class by name. A missing class is reported as NoClassDefFoundError.
   * @param name the class name
   * @return the loaded class
   */
  private static Class classForName( final String name ) {
    // Used by the static initializer of STRING_CLASS_ARGS, so a failure here fails loading of
    // PoolManager.
    Class result;
    try {
      try {
        Class loaded = Class.forName( name );
        result = loaded;
      } catch( ClassNotFoundException e ) {
        NoClassDefFoundError error = new NoClassDefFoundError();
        error = (NoClassDefFoundError)error.initCause( e );
        throw error;
      }
    } catch( Throwable t ) {
      throw sneakyThrow0( t );
    }
    return result;
  }

  /**
   * T is inferred as RuntimeException at the call sites, so checked exceptions pass the compiler.
   * The return type only lets callers write "throw", since the method always throws.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow0( Throwable t ) throws T {
    throw (T)t;
  }

  
}
