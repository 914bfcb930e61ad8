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
 * The PoolManager is responsible for creating and removing connections in pools.
 * 
 * There is one connection pool per datasource. The connection is returned with the close() method to its pool.<br>
 * <br>
 * Example:<br>
 * <code><pre>
 *    // try to get a datasource from the context
 *   Context myCtx = new InitialContext();
 *   javax.sql.ConnectionPoolDataSource ds =  (javax.sql.ConnectionPoolDataSource) myCtx.lookup("myDatasource");
 *   // get a pooled connection
 *   Connection conn = PoolManager.getDefault().getConnection(ds);
 *   // work with connection
 *   // you have now delivered the connection to pool
 *   conn.close();
 * </pre></code> With this concept a connection close is only a pool delivery. The real connection stays open in the pool.<br>
 */
public class PoolManager
{
	// Count of tries to switch to an other host by the executeFailover method in the pool manager
  private static int failoverCount = 5;
  // max. time out in seconds to switch to an other host by the executeFailover method in the pool manager
  private static int failoverTimeout = 60;

	// Datasources that have a pool, at the same index as their pool in pools.
	private Vector poolKeys = new Vector();
	/**
	 * pools and poolKeys are parallel: index i of one belongs to index i of the other, so both are
	 * changed together under the manager lock.
	 */
	Vector pools = new Vector();// ConnectionGroup

	// Time in seconds to remove an inactiv connection
	int maxIdleTime = 10 * 60; // 10 min
	// time in milliseconds to check inactive connections
	long inactiveTimeout = 10 * 60 * 1000; // 10 min

	// The maximum of un parallel connections in the datasource
	private int maxPoolSize = 0; // unlimited
	// Time in milliseconds to prevent a hanging login that is not established with max pool size
	private long loginTimeout = 10 * 1000;
  // Initial start pool size per datasource
	private int initialPoolSize = 0;
  
  private static final Class[] EMPTY_CLASSES = new Class[0];
	private static final Object[] EMPTY_ARGS = new Object[0];
	/**
	 * The parameter list of getProperty(String), used by readIntProperty.
	 */
	private static final Class[] PROPERTY_PARAM_TYPES = new Class[]{PoolManager.stringClass==null?(stringClass=loadClass( "java.lang.String" )):PoolManager.stringClass};
	/**
	 * Each of these arrays is passed directly as the argument list of getProperty, so it holds
	 * exactly one property name.
	 */
	private static final String[] INITIAL_POOL_SIZE_PROPERTY = new String[]{"initialPoolSize"};
	private static final String[] MAX_POOL_SIZE_PROPERTY = new String[]{"maxPoolSize"};
	private static final String[] LOGIN_TIMEOUT_PROPERTY = new String[]{"loginTimeout"};
  

	/** Singleton */
	private static final PoolManager INSTANCE = new PoolManager();

	/**
	 * Get or create a JDBC {@link Connection} from the pool of the datasource.
	 * @param ds The pool Datasource.
	 * @return A pooled connection
	 */
	public Connection getConnection( XADataSource ds ) {
		try {
			return getPooledConnection( ds );
		} catch( java.sql.SQLException e ) {
			// rethrow hands the SQLException on unchanged although this method declares no throws
			// clause.
			throw rethrow( e );
		}
	}

	/**
	 * Get or create a JDBC {@link Connection} from the pool of the datasource.
	 * @param ds The pool Datasource.
	 * @return A pooled connection
	 */
	public Connection getConnection( ConnectionPoolDataSource ds ) {
		try {
			return getPooledConnection( ds );
		} catch( java.sql.SQLException e ) {
			throw rethrow( e );
		}
	}

	/**
	 * Get a JDBC {@link Connection} from a datasource. A datasource that is neither a ConnectionPoolDataSource nor an
	 * XADataSource is not pooled, its getConnection() is called synchronized on the datasource.
	 * @param ds The Datasource.
	 * @return A connection
	 */
	public Connection getConnection( DataSource ds ) {
		try {
			return getPooledConnection( ds );
		} catch( java.sql.SQLException e ) {
			throw rethrow( e );
		}
	}

	/**
	 * Look up the datasource with the given JNDI name and get or create a JDBC {@link Connection} from its pool.
	 * @param url JNDI name of the datasource
	 * @return A pooled connection
	 * @throws SQLException if a database access error occurs
	 */
	public Connection getConnection( String url ) throws java.sql.SQLException {
		try {
			InitialContext ctx = new InitialContext();
			Object ds = ctx.lookup( url );
			return getPooledConnection( ds );
		} catch( Exception e ) {
			// Lookup failures such as NamingException and connection failures are both wrapped as
			// this package's SQLException.
			throw SQLException.wrap( e );
		}
	}

	/**
	 * Get a JDBC {@link Connection} from the pool of the datasource or create a new one.
	 * 
	 * @param ds The pool Datasource.
	 * @return A pooled connection
	 * @throws SQLException if a database access error occurs
	 */
	private Connection getPooledConnection( Object ds ) throws java.sql.SQLException {
		// dispose sets eventListener to null; from then on every request fails here.
		if( eventListener == null )
			throw new java.sql.SQLException( "PoolManager was dispose." );
		// this is not our pool because we work only for ConnectionPoolDataSource and XADataSource
		if( !( ds instanceof ConnectionPoolDataSource ) && !(ds instanceof XADataSource) ) {

			synchronized( ds ) { // only that we never get a connection from two threads at the same time
				return ((DataSource)ds).getConnection();
			}
		}
		ConnectionGroup pds = null;
		boolean newPool = false;
		// Lookup and insert share one lock, so two threads asking for a new datasource end up with
		// the same ConnectionGroup; keys match by equals.
		synchronized( this ) {// create or get the pool by ds
			int idx = poolKeys.indexOf( ds );
			if( idx >= 0 ) {
				pds = (ConnectionGroup) pools.elementAt( idx );
			}
			if( pds == null ) {
				newPool = true;
				pds = new ConnectionGroup( ds );
				poolKeys.addElement( ds );
				pools.addElement( pds );
			}
		}
		// Only the thread that created the pool starts the filler; it opens connections in the
		// background while this request goes on.
		if( newPool ) {
      ConnectionGroup model = pds;
      int size = readIntProperty( ds,"getInitialPoolSize",INITIAL_POOL_SIZE_PROPERTY,this.initialPoolSize );
      if(size>0){
        new Thread(new PoolFiller(1,ds,model,size,this)).start();
      }
			// now it is a bit risky: other Threads would take a connection from the new pool that is empty.
		}

		Connection con;
		// shortcut: if no thread is waiting for this pool take a free connection without synchronization

		if( pds.limit <= 0 && ( con = takeFreeConnection( pds ) ) != null ) {
			return con;
		}
		// Created before the limit check; it only joins the pool's connections once there is room.
		PooledConnection ph = new PooledConnection( pds, ds );
		
		// Values from the datasource override the manager defaults and are read again on every
		// request.
		int max = readIntProperty( ds,"getMaxPoolSize",MAX_POOL_SIZE_PROPERTY,this.maxPoolSize );
		
		// The datasource gives seconds; 0 or a missing value falls back to the manager's
		// loginTimeout in milliseconds, e.g. 30 becomes 30000.
		long timeout = readIntProperty( ds,"getLoginTimeout",LOGIN_TIMEOUT_PROPERTY,0)*1000L;
		if(timeout<=0){
			 timeout = loginTimeout;
		}
		
		// get a connection from free pool and solve limit problem
		synchronized( pds ) {
			// look if the pool is limited
			if( max != 0 ) {
				// limit is set
				if( max <= pds.connections.size() ) {
					// too many connections
					// wait until a connection is freed or the timeout is over

					long t0 = System.currentTimeMillis();
					long wait = 0;
					while( (wait < timeout || timeout == 0) && max != 0 && max <= pds.connections.size() ) {
						try {
							// limit is raised before waiting and lowered in finally, so it counts
							// exactly the threads inside wait, also on interrupt.
							pds.limit++;

							// Waits only for the time left, e.g. timeout 10000 with 4000 elapsed
							// waits at most 6000; wait releases the pds lock so returned
							// connections can wake it.
							pds.wait( timeout <= 0 ? 0 : timeout - wait );
						} catch( InterruptedException ioe ) {
							throw SQLException.wrap( ioe );
						} finally {
							pds.limit--;
						}
						// A woken thread may still find no idle connection; it then loops with the
						// remaining time.
						if( ( con = takeFreeConnection( pds ) ) != null ) {
							return con;
						}
						wait = System.currentTimeMillis() - t0;
					}

					// The loop ended by timeout while the pool was still full.
					if( max <= pds.connections.size() ) {

						throw new java.sql.SQLException(
								"[Pool Manager]"
					+"A timeout occured while trying to login. Use PoolManager.setLoginTimeout() or DataSource.setLoginTimeout() to increase the timeout or check your server. The timeout is currently set to "
					+  ( timeout / 1000 ) + " s.", "S1T00");
					}
				}// max condition
			}
			
			// Added under the lock so it counts against max before the physical open, which
			// happens outside the lock.
			pds.connections.addElement( ph );
			// not more than 50 connections of one pool are created at the same time,
			// the other threads take a freed connection or wait
			while(pds.count > 50){
				if( ( con = takeFreeConnection( pds ) ) != null ) {
					// The placeholder is withdrawn because an idle connection is used instead.
					pds.connections.remove(ph);
					return con;
				}
				try{
					// The short wait releases the lock so opens in progress can finish and lower
					// count.
					pds.wait(1);
				} catch (InterruptedException ioe){
					pds.connections.remove(ph);
					throw SQLException.wrap( ioe );
					 
				}
			}
			// count is the number of opens in progress; the finally below lowers it whether the
			// open succeeds or fails.
			pds.count++;
		}// snyc connections limit
		
		try {
			// Opened outside the pds lock so a slow login does not block other threads of this
			// pool.
			ph.open();
			
			DriverManager.println( "Count of connections in pool: " + pds.connections.size() );
			return con = ph.connection.getConnection(); // return a pooled connection
		} catch( java.sql.SQLException sqle ) {
			// The failed entry must leave connections, or it would keep counting toward max.
			pds.connections.remove(ph);// remove the corrupt connection from pool.
			throw sqle;
		}finally{
			synchronized( pds ) {
				pds.count--;
			}
		}
	}

	/**
	 * Takes idle entries until one is usable; entries that are closed or fail are dropped from
	 * connections. Returns null when none are left.
	 */
	private static Connection takeFreeConnection( ConnectionGroup pds ) {
		for( ;; ) { // return
			PooledConnection ph;
			try {
				// Vector.remove(0) on an empty list throws ArrayIndexOutOfBoundsException, which
				// here signals that no idle connection exists.
				ph = (PooledConnection) pds.idleConnections.remove( 0 );
			} catch( ArrayIndexOutOfBoundsException e ) { // no free connection
				return null;
			}
			ph.lastUsed = System.currentTimeMillis(); // init the time

			if( ph.connection == null ) {
				// the pooled connection is already closed, we take the next

				pds.connections.remove( ph );

				continue;
			}
			try {
				Connection con = ph.connection.getConnection();
				if( con.isClosed() ) {
					DriverManager.println( "A corrupt connection is removed from pool." );
					try {
						// the connection is corrupt, errors on closing the pooled connection are ignored
						ph.close();
					} catch( Throwable ioe ) {
					}
					// close pool connection and take next
					pds.connections.remove( ph );

					continue;
				}
				pds.updatePeak();// performance profiling
				return con;
			} catch( Exception sqle ) {
				try {
					ph.close();
				} catch( Throwable ioe ) {
				}
				pds.connections.remove( ph );// close pool connection and take the next
				continue;
			}
		}
	}

	/**
	 * Close all connection from all pools.
	 * <p>
	 * Afterwards new pools are created on demand like the PoolManager was new created.
	 */
	public void closeAll() {
		// Each pool is detached together with its key under the lock, so a later request for the
		// same datasource builds a fresh pool.
		PooledConnection realCon;
		for( ;; ) {
			ConnectionGroup pds;

			synchronized( this ) {
				if( pools.size() == 0 )
					return;
				pds = (ConnectionGroup) pools.remove( 0 );
				poolKeys.remove( 0 );
			}
			for( ;; ) {
				synchronized( this ) {
					if( pds.connections.size() == 0 ) {
						break;
					}
					// Taken out of both lists under the lock, then closed after the lock is
					// released.
					realCon = (PooledConnection) pds.connections.remove( 0 );
					pds.idleConnections.remove( realCon );
				}
				realCon.close();
			}
			pds.connections.removeAllElements();
			pds.idleConnections.removeAllElements();
		}
	}

	/**
	 * Dispose tells the PoolManager that he must close all connections and dispose all pools. The Pool Manager cannot be used
	 * after a dispose call. A dispose of the {@link #getDefault() default manager} has no effect.
	 * <p>
	 * The connections will be closed.
	 */
	public void dispose() {
		if( this == INSTANCE )
			return; // the dispose on regular manager has no effect
		// Cleared first so new requests fail before the pools are closed.
		eventListener = null;
		closeAll();
	}

	/**
	 * Return a Connection to its pool.
	 * 
	 * @param c The connection that is listed on the Manager as free.
	 */
	public void closeConnection( Connection c ) throws java.sql.SQLException {
		if( c instanceof ConnectionWrapper ) {
			((ConnectionWrapper) c).pool
					.setConnection( null );
		}
		c.close();
	}

	/**
	 * Get connection count of all pools.
	 * 
	 * @return count of used and free connections in all pools.
	 */
	public int getConnectionCount() {
		int sum = 0;
		// Vector.toArray returns a snapshot, so pools may be added or removed while the sum runs.
		Object[] l = pools.toArray();
		for( int i = 0; i < l.length; i++ ) {
			sum += ( (ConnectionGroup) l[i] ).connections.size();
		}
		return sum;
	}

	/**
	 * Get all connections of a specific datasource.
	 * 
	 * @param ds
	 * @return the number of used and free connection to this datasource.
	 */
	public int getConnectionCount( Object ds ) {
		// Only ConnectionPoolDataSource keys are counted; a pool created for an XADataSource
		// reports 0 here.
		if( !( ds instanceof javax.sql.ConnectionPoolDataSource ) ) {
			return 0;
		}
		ConnectionGroup pds = null;
		synchronized( this ) {// get the pool by ds
			int idx = poolKeys.indexOf( ds );
			if( idx >= 0 ) {
				pds = (ConnectionGroup) pools.elementAt( idx );
			}
			if( pds == null ) {
				return 0;// we don't create a pool therefore there is none and there is no conencton.
			}
		}// eof sync manager
		return pds.connections.size();
	}

	/**
	 * Connection that are open but not used.
	 * 
	 * @return the number of all unused connection in all pools.
	 */
	public int getFreeConnectionCount() {
		int sum = 0;
		Object[] l = pools.toArray();
		for( int i = 0; i < l.length; i++ ) {
			sum += ( (ConnectionGroup) l[i] ).idleConnections.size();
		}
		return sum;
	}

	/**
	 * Connection that are open but not used.
	 * 
	 * @param ds
	 * @return the number of not used connections for a particular datasource.
	 */
	public int getFreeConnectionCount( Object ds ) {
		if( !( ds instanceof javax.sql.ConnectionPoolDataSource ) ) {
			return 0;
		}
		ConnectionGroup pds = null;
		synchronized( this ) {// get the pool by ds
			int idx = poolKeys.indexOf( ds );
			if( idx >= 0 ) {
				pds = (ConnectionGroup) pools.elementAt( idx );
			}
			if( pds == null ) {
				return 0;// we don't create a pool therefore there is none and there is no connection.
			}
		}// eof sync manager

		return 0 + pds.idleConnections.size();
	}

	/**
	 * Connections that are used.
	 * 
	 * @return the number of used connection in all pools.
	 */
	public int getUsedConnectionCount() {
		int sum = 0;
		Object[] l = pools.toArray();
		for( int i = 0; i < l.length; i++ ) {
			// Used is all minus idle: 8 connections with 3 idle gives 5.
			sum += ( (ConnectionGroup) l[i] ).connections.size()
					-( (ConnectionGroup) l[i] ).idleConnections.size();
		}
		return sum;
	}

	/**
	 * Used connections are visible at the application.
	 * 
	 * @param ds
	 * @return the number of used connections for the datasource
	 */
	public int getUsedConnectionCount( Object ds ) {
		if( !( ds instanceof javax.sql.ConnectionPoolDataSource ) ) {
			return 0;
		}
		ConnectionGroup pds = null;
		synchronized( this ) {// get the pool by ds
			int idx = poolKeys.indexOf( ds );
			if( idx >= 0 ) {
				pds = (ConnectionGroup) pools.elementAt( idx );
			}
			if( pds == null ) {
				return 0;// we don't create a pool therefore there is none and there is no connection.
			}
		}// eof sync manager
		return pds.connections.size() - pds.idleConnections.size();
	}

	/** Set the time to keep inactive connections.
	 * @param seconds count of second a connection can idle.
	 */
	public synchronized void setPoolTimeout( int seconds ) {
		setMaxIdleTime( seconds );
	}

	/**
	 * @return the count of second a connection can idle.
	 */
	public int getPoolTimeout() {
		return maxIdleTime;
	}

	/**
	 * The time the pool will keep idle connections.
	 * 
	 * @param seconds idle time in seconds.
	 */
	public void setMaxIdleTime( int seconds ) {
		if( seconds < 0 ) {
			throw new IllegalArgumentException( "[Pool Manager]Negative timeout value" );
		}
		maxIdleTime = seconds;
	}

	/** Get how long the connectio can idle in second.
	 * @return the timeout for maxIdleTime
	 */
	public int getMaxIdleTime() {
		return maxIdleTime;
	}

	/** Set the check time interval  to close inactive (forgotten) connections.
	 * @param seconds check interval in seconds.
	 */
	public synchronized void setInactiveTimeout( int seconds ) {
		if( seconds < 0 ) {
			throw new IllegalArgumentException( "[Pool Manager]Negative timeout value" );
		}
		// Stored in milliseconds, e.g. 120 becomes 120000.
		inactiveTimeout = seconds * 1000L;
	}

	/**
	 * Get the check time interval in seconds to close inactive connections.
	 */
	public int getInactiveTimeout() {
		// Integer division drops any part of a second.
		return (int) ( inactiveTimeout / 1000 );
	}

	/**
	 * Set the maximum of opened connection to the database in one pool. Same as {@link #setMaxPoolSize(int)}.
	 */
	public void setMaxConnectionCount( int max ) {
		setMaxPoolSize( max );
	}

	/**
	 * @return the maximum the connection pool can open in parallel.
	 */
	public int getMaxConnectionCount() {
		return maxPoolSize;
	}

	/**
	 * Set the maximum of opened connection to the databasein one Pool. If a request connection is needed that is too much the
	 * requester Thread will wait for a pooled connection. 0 means unlimited.
	 * 
	 * @param max The parallel count of connection.
	 */
	public void setMaxPoolSize( int max ) {
		if( max < 0 ) {
			throw new IllegalArgumentException( "[Pool Manager]Negative maximum connection count value" );
		}
		maxPoolSize = max;
	}

	/**
	 * @see #setMaxPoolSize(int)
	 * @return the maximum the connection pool has open in parallel.
	 */
	public int getMaxPoolSize() {
		return maxPoolSize;
	}

	/**
	 * The login timeout is the time to wait for a connection if the pool has reached its maximum size.
	 * 
	 * @param seconds used for login timeout.
	 */
	public void setLoginTimeout( int seconds ) {
		if( seconds < 0 ) {
			throw new IllegalArgumentException( "[Pool Manager]Negative login timeout value" );
		}
		// Stored in milliseconds, e.g. 10 becomes 10000.
		loginTimeout = seconds * 1000L;
	}

	/**
	 * @see #setLoginTimeout(int)
	 * @return the login timeout time.
	 */
	public int getLoginTimeout() {
		return (int) ( loginTimeout / 1000 );
	}

	/** @return the default PoolManager.*/
	public static PoolManager getDefault() {
		return INSTANCE;
	}
	/**
	 * Set the initial pool size per datasource. If a new pool is created a thread will start and open the
	 * connections.
	 */
	public void setInitialPoolSize( int initialPoolSize ) {
		// Not range checked; 0 or below means no filler thread is started.
		this.initialPoolSize = initialPoolSize;
	}

	/**
	 * Return the initial pool size
	 */
	public int getInitialPoolSize() {
		return initialPoolSize;
	}

	/** Start a thread that opens the initial connections of a new pool. */
	private void fillPool( Object ds, ConnectionGroup pds ) {
		int size = readIntProperty( ds,"getInitialPoolSize",INITIAL_POOL_SIZE_PROPERTY,initialPoolSize );
		if(size>0){
			new Thread(new PoolFiller(1,ds,pds,size,this)).start();
		}
	}

	/** Read a int Property from the pool object or from a parameter method of the data source.*/
	static int readIntProperty(Object datasource, String method, Object[] propValue,int defaultValue){
		try{
			int iniSize = defaultValue;
			// Tries getProperty(String) with the name first. If it is missing, throws or gives an
			// unparsable value, the named no-arg getter is used, then defaultValue. A null from
			// getProperty keeps defaultValue without trying the getter.
			Method propMet = datasource.getClass().getMethod( "getProperty",PROPERTY_PARAM_TYPES);
			Object initSizeVal =  propMet.invoke(datasource, propValue);
			if(initSizeVal != null){
				iniSize = Integer.parseInt(initSizeVal.toString());
			}
			return iniSize;
		}catch( Throwable t){
			try{
				int iniSize = defaultValue;
				Method propMet = datasource.getClass().getMethod( method, EMPTY_CLASSES );
				Object initSizeVal =  propMet.invoke(datasource, EMPTY_ARGS);
				// The getter result must be a Number; anything else ends in defaultValue.
				iniSize = ((Number)initSizeVal).intValue();
				return iniSize;
			}catch( Throwable t2){
				return defaultValue;
			}

		}	
	}
  
  /**
   * Non-null means the manager is usable; dispose sets it to null.
   */
  PoolManagerListener eventListener = new PoolManagerListener(this);

  private static Class stringClass;


  private static Class loadClass(String name)
   {
       try
       {
           return Class.forName(name);
       }
       catch( ClassNotFoundException e )
       {
           throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
       }
   }

  // throws a checked exception without declaring it, the public getConnection methods have no throws clause
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // Because of erasure the cast is never checked, so any Throwable leaves unchanged; the return
    // type only lets callers write "throw rethrow(e)".
    throw (T) thrown;
  }


  /**
   * Executes the code of a Runnable with a new connection from pool in a webserver enviroment, in the case of failover.<br>
   * The method does following:<br>
   *  A connection object is taken from the pool manager datasource. With this connection an AutoCommit(false) is performed and the Runnable class is executed.<br>
   *  <code>If there was no exception AutoCommit(true) commits the transaction.</code><br>
   *  <code>If there was an exception and the connection is still open a rollback is performed and the exception is thrown.
   *  If the connection was lost the Runnable is executed again with a new connection, up to {@link #getFailoverCount()} times.</code><br>
   *  After completion of the transaction, the connection is returned to the pool manager.
   *  <br>  
   * @param ds Datasource for database connect
   * @param pItem  The body of the transaction, implemented by the application.
   */
  public void executeFailover(ConnectionPoolDataSource ds,FailoverRunnable pItem) throws java.sql.SQLException  {
		// Holds the last failure, reported after the loop.
		Throwable ERR1 = null;
    // failoverCount is static, so every manager shares it; 0 or less returns at once without
    // running pItem.
    for(int j=0;j < failoverCount;j++){
      Connection con = getFailoverConnection(ds);
			try{
				try{
					// With auto commit off the runnable's work is one transaction; turning it back
					// on commits it.
					con.setAutoCommit(false);
					pItem.run(con);
					con.setAutoCommit(true);
					return;
				}catch( Throwable t){
					ERR1 = t;
					// isClosed true counts as a lost connection and the loop retries on a new one;
					// if isClosed or rollback throws, it gives up.
					try{
						// an error on a still open connection is no failover: roll back and give up, a lost connection is retried
						if (!con.isClosed()) {con.rollback();con.setAutoCommit(true);break;}
					}catch(Exception e){break;}
				}
			}finally{
				// Hands the connection back to its pool after success, give-up and retry alike.
				try{ con.close();}catch(Exception e){}
			}
    }
		if( ERR1 != null){
			if(ERR1 instanceof java.sql.SQLException) throw (java.sql.SQLException)ERR1;
			if(ERR1 instanceof Error) throw (Error)ERR1;
			PrintWriter out = DriverManager.getLogWriter();
			if(out!= null) ERR1.printStackTrace(out);
			// Other exceptions are logged if a log writer is set and thrown again as SQLException
			// with state S1000; only the message is kept.
			throw new java.sql.SQLException(ERR1.getMessage(), "S1000");
		}
  }
	/** Defines the count trials for the failover switch. Defaultvalue is 5 trials.
	 * @param count
	 */
	public void setFailoverCount(int count){
		// Static field: changes the count for every manager. Not range checked.
		failoverCount = count;
	}
	/** Defines the count trials for the failover switch. Defaultvalue is 5 trials.
	 * @return The count trials for the failover switch.
	 */
	public int getFailoverCount(){
		return failoverCount;
	}
	/** Defines the timeout for failover in seconds. The Timeout is used for taking the next connection and run the Runnable again on the new connection. 
	 * @param timeout in seconds
	 */
	public void setFailoverTimeout(int timeout){
		// Static field: changes the timeout for every manager.
		failoverTimeout = timeout;
	}
	/** Defines the timeout for failover in seconds. The Timeout is used for taking the next connection and run the Runnable again on the new connection. 
	 * @return The failover timeout in seconds.
	 */
	public int getFailoverTimeout(){
		return failoverTimeout;
	}

	/** Add a FailoverListener to a Connection, that shown the status of the failover to the actual connection 
	 * @param listener With this Listener the connection presents the failover status.
	 * @param connection Connection where the failover is handled. 
	 * @throws SQLException when the connection is not a Connection received from inet PoolDriver.
	 */
	public static void addFailoverListener(FailoverListener listener, Connection connection) throws SQLException {
		// Only TAFConnection instances carry failover listeners; any other type becomes an
		// SQLException with the cast failure as cause.
		TAFConnection c;
		try{
			c = (TAFConnection)connection;
		}catch(ClassCastException e){
			throw new SQLException("The Connection is not a Connection received from inet PoolDriver."+'('+connection+')',e);
		}
		c.addFailoverListener(listener);
	}
	
	/** Remove a FailoverListener to connection, that shown the status of the failover to the actual connection 
	 * @param listener With this Listener the connection presents the failover status.
	 * @param connection Connection where the failover is handled. 
	 * @throws SQLException when the connection is not a Connection received from inet PoolDriver.
	 */
	public static void removeFailoverListener(FailoverListener listener,Connection connection) throws SQLException {
		TAFConnection c;
		try{
			c = (TAFConnection)connection;
		}catch(ClassCastException e){
			throw new SQLException("The Connection is not a Connection received from inet PoolDriver."+'('+connection+')',e);
		}
		c.removeFailoverListener(listener);
	}

	/** returns all registered failover Listeners for the connection 
	 * @param connection Connection where the failover is handled.
	 * @throws SQLException when the connection is not a Connection received from inet PoolDriver.
	 */
	public FailoverListener[] getFailoverListener(Connection connection) throws SQLException {
		TAFConnection c;
		try{
			c = (TAFConnection)connection;
		}catch(ClassCastException e){
			throw new SQLException("The Connection is not a Connection received from inet PoolDriver."+'('+connection+')',e);
		}
		return c.getFailoverListener();
	}

	public void removeAllFailoverListener(Connection connection) throws SQLException{
		TAFConnection c;
		try{
			c = (TAFConnection)connection;
		}catch(ClassCastException e){
			throw new SQLException("The Connection is not a Connection received from inet PoolDriver."+'('+connection+')',e);
		}
		c.removeAllFailoverListener();
	}


  /** Take a database connection from pool in the webserver enviroment. 
   *  If no connection can be taken, it is tried again every second until {@link #getFailoverTimeout()} seconds are over.<br>
   * @param ds Datasource for database connect
   */
  private Connection getFailoverConnection(ConnectionPoolDataSource ds) throws java.sql.SQLException {
    // Seconds to milliseconds in int arithmetic, e.g. the default 60 gives 60000.
    long endTime = System.currentTimeMillis()+this.failoverTimeout*1000;
    for(;;){
      try{
        // Every failure sleeps one second and tries again; the last exception is thrown once the
        // end time has passed, so the total can exceed the timeout by one sleep plus one attempt.
        return getPooledConnection(ds);
      }catch(java.sql.SQLException e){
				// Wait and repeat until the end time
				// maybe there is no backup server and the server is rebooting.
				try{Thread.sleep(1000);}catch(Exception e2){}
        if(endTime <= System.currentTimeMillis())throw e;
      }
    }
  }
}
