package com.inet.pool;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

/**
 * A class that wraps another Connection and provides the functionality to
 * reuse it. It keeps the original Connection away from the caller in order to
 * prevent that a closed connection can be used. A connection also restores
 * values that have been changed by the caller.
 * <p>
 * Failover is supported as soon as a FailoverListener has been added. It will
 * not restore any other states of the connection than open Statements and
 * their values (Parameter).
 * </p>
 * Starting or ending a local transaction is not possible while this connection
 * participates in a distributed transaction.
 */
public class ProxyConnection implements Connection {
	/**
	 * Has this connection been closed.
	 */
	private boolean closed;

	/**
	 * Original catalog which had been set at the moment this connection was
	 * created. The reason why it must be held is to restore this value after
	 * ending using this Connection. Reusing a Connection returned from the
	 * ConnectionPool needs the same state as before the last use.
	 */
	private String originalCatalog;

	/**
	 * Original isolation which had been set at the moment this connection was
	 * created. The reason why it must be held is to restore this value after
	 * ending using this Connection. Reusing a Connection returned from the
	 * ConnectionPool needs the same state as before the last use.
	 */
	private int originalIsolation = -1;

	/**
	 * Original read-only state, captured on the first change so it can be
	 * restored after ending using this Connection.
	 */
	private Boolean originalReadOnly;

	/**
	 * Is this connection broken.
	 */
	private boolean broken;

	/**
	 * Is this connection currently active.
	 */
	boolean active;

	/**
	 * Is Failover enabled for this Connection. As soon as a
	 * FailoverListener has been added the Failover mode is active.
	 */
	boolean failoverEnabled;

	/**
	 * Collection of the statements, that must be able to restore.
	 */
	Map statements = Collections.synchronizedMap( new WeakHashMap() );

	/**
	 * Wrapped Connection.
	 */
	public Connection connection;

	/**
	 * Pool that has created this connection.
	 */
	PooledConnectionImpl pool;

	/**
	 * Pool key to identify the connection.
	 */
	String poolKey;

	/**
	 * Array of FailoverListener to be notified.
	 */
	private FailoverListener[] failoverListeners;

	/**
	 * Is this connection used in a distributed transaction.
	 */
	public boolean distributed;

	/**
	 * Only already open connections can be used.
	 * @throws SQLException is thrown if the connection is already closed.
	 */
	void checkOpen() throws SQLException {
		// The first case is a close by the caller. A null connection with closed still false means
		// the pool has taken the physical connection back.
		if( closed ) {
			throw new SQLException( "Connection has already been closed.", "08S01" );
		} else if( connection == null ) {
			throw new SQLException( "Connection is closed because a new connection was requested from the same javax.sql.PooledConnection.", "08S01" );
		}
	}

	/**
	 * Read the sqlstate of the SQLExcetion and try to reconnect if enabled.
	 * @param se SQLException
	 * @return true, if a reconnected was exceucted
	 */
	boolean checkFailover( SQLException se ) {
		// With failover on, only 08S01 triggers a reconnect. With failover off, 08S01 or S1T00
		// only marks the connection broken, so close() reports an error instead of returning it to
		// the pool.
		boolean retry = false;
		String sqlState = se.getSQLState();
		if( failoverEnabled ) {
			// handle forced close
			if( "08S01".equals( sqlState ) ) {
				retry = reconnect();
			}
		} else {
			// mark the connection as broken
			if( "S1T00".equals( sqlState ) || "08S01".equals( sqlState ) ) {
				broken = true;
			}
		}
		return retry;
	}

	/**
	 * Create a new ProxyConnection as wrapper of a standard java.sql.Connection.
	 * @param connection A connection to use.
	 */
	public ProxyConnection( Connection connection, PooledConnectionImpl pool, String poolKey) {
		this.connection = connection;
		this.pool = pool;
		this.poolKey = poolKey;
	}

	/**
	 * sync call for adding FailoverListener
	 * @param listener FailoverListener to add
	 */
	public synchronized void addFailoverListener( FailoverListener listener ) {
		if( failoverListeners == null ) {
			// Adding any listener turns failover on.
			failoverListeners = new FailoverListener[]{ listener };
		} else {
			FailoverListener[] newListener = new FailoverListener[failoverListeners.length + 1];
			System.arraycopy( failoverListeners, 0, newListener, 0, failoverListeners.length );
			newListener[newListener.length - 1] = listener;
			failoverListeners = newListener;
		}
		failoverEnabled = true;
	}

	/**
	 * sync call for removing FailoverListener
	 * @param listener FailoverListener to remove
	 */
	public synchronized void removeFailoverListener( FailoverListener listener ) {
		// Listeners are matched by identity; a listener that is not registered leaves the array
		// unchanged.
		if( failoverListeners == null ) {
			return;
		}
		for( int i = 0; i < failoverListeners.length; i++ ) {
			if( failoverListeners[i] == listener ) {
				FailoverListener[] newListener = new FailoverListener[failoverListeners.length - 1];
				if( i > 0 ) {
					System.arraycopy( failoverListeners, 0, newListener, 0, i );
				}
				if( i < failoverListeners.length - 1 ) {
					System.arraycopy( failoverListeners, i + 1, newListener, i, failoverListeners.length - i - 1 );
				}
				failoverListeners = newListener;
			}
		}
		// Failover is turned off only once no listener is left.
		if( failoverListeners.length == 0 ) {
			failoverEnabled = false;
		}
	}

	/**
	 * Fire the event to the FailoverListener registered at this connection.
	 * @param type FailoverEvent.FO_*
	 * @param exception Exception case of FailoverEvent.FO_ERROR
	 * @return true, to continue the reconnection
	 */
	private boolean fireFailoverEvent( int type, Exception exception ) {
		// With no listeners this returns false, so reconnect() sends nothing further and gives up
		// at once.
		if( failoverListeners == null || failoverListeners.length == 0 ) {
			return false;
		}
		FailoverEvent evt;
		if( exception == null ) {
			evt = new FailoverEvent( this, type );
		} else {
			evt = new FailoverEvent( this, exception );
		}
		// notify the listeners and finally return if one has called to continue
		boolean retry = false;
		// The array is cloned so that listeners added or removed while events are being delivered
		// do not change this loop. Each change to the list installs a new array instead of editing
		// the old one.
		FailoverListener[] fo = failoverListeners.clone();
		for( int i = 0; i < fo.length; i++ ) {
			// The listener is called before the || check, so every listener receives the event
			// even after an earlier one has asked to continue.
			retry = fo[i].handleFailoverEvent( evt ) || retry;
		}
		return retry;
	}
	
	/**
	 * Restore the internal state of this connection.
	 * @return false, if a reconnected was not possible
	 */
	private boolean reconnect() {
		DriverManager.println( "[Pool Driver][Connection Failover] Broken Connection was detected. Send FailoverEvent.FO_BEGIN to all (" + failoverListeners.length + ") FailoverListener of this Connection" );
		// Event types 1, 2 and 3 are sent as FO_BEGIN, FO_END and FO_ERROR, matching the log
		// messages around each call.
		boolean retry = fireFailoverEvent( 1, null );
		// Each pass through this loop is a complete attempt. It ends either with a successful
		// restore or when no listener asks to continue after an FO_ERROR.
		while( retry ) {
			Connection newCon = null;
			try {
				DriverManager.println( "[Pool Driver][Connection Failover] At least one FailoverListener decided to start reconnection" );
				DriverManager.println( "[Pool Driver][Connection Failover] try to reconnect" );
				connection = newCon = pool.driver.connect( pool.properties.getProperty( "url" ), pool.properties );
				DriverManager.println( "[Pool Driver][Connection Failover] reconnect succeeded" );
				// The pool gets the new physical connection too, so later pool operations use the
				// reconnected one.
				pool.connection = connection;
				// Only statements still held as keys in the weak map are restored. Each wrapper
				// gets a new underlying statement, so callers can keep using the wrapper objects
				// they already hold.
				for( Iterator iter = statements.keySet().iterator(); iter.hasNext(); ) {
					PooledStatement psw = (PooledStatement)iter.next();
					Statement stmnt;
					if( psw instanceof CallableStatementWrapper ) {
						String sql = ((CallableStatementWrapper)psw).sql;
						DriverManager.println( "[Pool Driver][Connection Failover] try to restore CallableStatement:" + sql );
						stmnt = connection.prepareCall( sql, psw.resultSetType, psw.resultSetConcurrency, psw.holdability );
						psw.statement = stmnt;
						Vector v = ((CallableStatementWrapper)psw).parameterValues;
						// Recorded parameter values are replayed by position. JDBC parameter
						// indexes start at 1, so vector element 0 becomes parameter 1.
						for( int i = 0; i < v.size(); i++ ) {
							((CallableStatement)stmnt).setObject( i + 1, v.get( i ) );
						}
						DriverManager.println( "[Pool Driver][Connection Failover] restore Callable Statement succeeded" );
					} else if( psw instanceof RecordingPreparedStatement ) {
						String sql = ((RecordingPreparedStatement)psw).sql;
						DriverManager.println( "[Pool Driver][Connection Failover] try to restore PreparedStatement:" + sql );
						stmnt = connection.prepareStatement( sql, psw.resultSetType, psw.resultSetConcurrency, psw.holdability );
						psw.statement = stmnt;
						Vector v = ((RecordingPreparedStatement)psw).parameterValues;
						for( int i = 0; i < v.size(); i++ ) {
							((PreparedStatement)stmnt).setObject( i + 1, v.get( i ) );
						}
						DriverManager.println( "[Pool Driver][Connection Failover] restore PreparedStatement succeeded" );
					} else {
						DriverManager.println( "[Pool Driver][Connection Failover] try to restore Statement" );
						// Plain statements are recreated with the driver's default type and
						// concurrency, and no state is carried over.
						stmnt = connection.createStatement();
						psw.statement = stmnt;
						DriverManager.println( "[Pool Driver][Connection Failover] restore Statement succeeded" );
					}
				}
				DriverManager.println( "[Pool Driver][Connection Failover] finished restoring the Connection and Statements." );
				DriverManager.println( "[Pool Driver][Connection Failover] send FailoverEvent.FO_END to all FailoverListener." );
				// The result of FO_END is ignored; the restore counts as successful either way.
				fireFailoverEvent( 2, null );
				return true;
			} catch( Exception e ) {
				DriverManager.println( "[Pool Driver][Connection Failover]reconnect failed. Send FailoverEvent.FO_ERROR to all FailoverListener. Exception: " + e.getMessage() );
				// Any failure, including one while restoring a single statement, sends FO_ERROR.
				// If a listener asks to continue, the next pass reconnects from scratch.
				retry = fireFailoverEvent( 3, e );
				if( retry && newCon != null ) {
					try {
						newCon.close();
					} catch( SQLException ignore ) {
						// the connection is discarded anyway
					}
				}
			}
		}
		DriverManager.println( "[Pool Driver][Connection Failover] reconnection aborted" );
		return false;
	}

	public void clearWarnings() throws SQLException {
		checkOpen();
		connection.clearWarnings();
	}

	public synchronized void close() throws SQLException {
		// A repeated close, or a close after the pool took the connection back, does nothing.
		if( closed || this.connection == null ) {
			return;
		}
		// closed is set before any reset work, so the proxy stays closed even if the reset below
		// throws.
		closed = true;

		// A broken or still active connection is not reset. It is reported to the pool as an
		// error, and for an active one the caller also gets an exception after the report.
		if( broken || active ) { // close connections that where not correcly closed
			connection = null;
			pool.fireConnectionError( new SQLException() );
			pool = null;
			if( active ) {
				throw new SQLException( "[Pool Driver]Connection is active currently and can not return to the pool." );
			}
		} else {
			try {
				DriverManager.println( "[Pool Driver]ProxyConnection.close" );
				// if this was not a distributed transaction, then roll it back, before the
				// isolation, which a driver may refuse to change inside a transaction
				if( !distributed && !connection.getAutoCommit() ) {
					connection.rollback();
					connection.setAutoCommit( true );
				}

				// restore the state of the connection
				if( originalIsolation != -1 ) {
					connection.setTransactionIsolation( originalIsolation );
				}

				if( originalReadOnly != null ) {
					connection.setReadOnly( originalReadOnly.booleanValue() );
				}

				// null means setCatalog was never called on this proxy.
				if( originalCatalog != null ) {
					connection.setCatalog( originalCatalog );
				}

				connection.clearWarnings();
			} catch( Throwable t ) {
				throw ExceptionWrapper.wrap( t );
			} finally {
				// The physical connection goes back to the pool and the pool reference is dropped
				// even when a reset step failed; the wrapped exception is still thrown.
				Connection con = connection;
				connection = null;
				pool.fireConnectionClosed( con );
				pool = null;
			}
		}
	}

	public void commit() throws SQLException {
		checkOpen();
		assertNotDistributed();

		connection.commit();
	}

	public Statement createStatement() throws SQLException {
		checkOpen();
		// Statements are wrapped so that they refer back to this proxy instead of exposing the
		// driver's statement.
		Statement s = connection.createStatement();
		return new PooledStatement( this, s );
	}

	public Statement createStatement( int resultSetType, int resultSetConcurrency ) throws SQLException {
		checkOpen();
		Statement s = connection.createStatement( resultSetType, resultSetConcurrency );
		return new PooledStatement( this, s );
	}

	public boolean getAutoCommit() throws SQLException {
		checkOpen();
		return connection.getAutoCommit();
	}

	public String getCatalog() throws SQLException {
		checkOpen();
		return connection.getCatalog();
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		checkOpen();
		return new ProxyDatabaseMetaData( this, connection.getMetaData() );
	}

	public int getTransactionIsolation() throws SQLException {
		checkOpen();
		return connection.getTransactionIsolation();
	}

	public SQLWarning getWarnings() throws SQLException {
		checkOpen();
		return connection.getWarnings();
	}

	public synchronized boolean isClosed() throws SQLException {
		if( closed || connection == null ) {
			return true;
		}
		boolean isClosed = connection.isClosed();
		if( isClosed == true ) {
			// If the driver reports the physical connection as closed, the proxy is closed as
			// well, so the pool is notified.
			close();
		}
		return isClosed;
	}

	public boolean isReadOnly() throws SQLException {
		checkOpen();
		return connection.isReadOnly();
	}

	public String nativeSQL( String sql ) throws SQLException {
		checkOpen();
		return connection.nativeSQL( sql );
	}

	public CallableStatement prepareCall( String sql ) throws SQLException {
		checkOpen();
		CallableStatement s = connection.prepareCall( sql );
		return new CallableStatementWrapper( this, s, sql );
	}

	public CallableStatement prepareCall( String sql, int resultSetType, int resultSetConcurrency ) throws SQLException {
		checkOpen();
		CallableStatement s = connection.prepareCall( sql, resultSetType, resultSetConcurrency );
		return new CallableStatementWrapper( this, s, sql );
	}

	public PreparedStatement prepareStatement( String sql ) throws SQLException {
		checkOpen();
		PreparedStatement s = connection.prepareStatement( sql );
		return new RecordingPreparedStatement( this, s, sql );
	}

	public PreparedStatement prepareStatement( String sql, int resultSetType, int resultSetConcurrency ) throws SQLException {
		checkOpen();
		PreparedStatement s = connection.prepareStatement( sql, resultSetType, resultSetConcurrency );
		return new RecordingPreparedStatement( this, s, sql );
	}

	public void rollback() throws SQLException {
		checkOpen();
		assertNotDistributed();

		connection.rollback();
	}

	public void setAutoCommit( boolean autoCommit ) throws SQLException {
		checkOpen();

		// Only switching auto-commit on is refused in a distributed transaction; switching it off
		// is allowed.
		if( autoCommit ) {
			assertNotDistributed();
		}

		connection.setAutoCommit( autoCommit );
	}

	public void setCatalog( String catalog ) throws SQLException {
		checkOpen();
		// Only the catalog seen before the first change is kept, so several setCatalog calls still
		// restore the value from before the first one.
		if( originalCatalog == null ) {
			originalCatalog = connection.getCatalog();
		}

		connection.setCatalog( catalog );
	}

	public void setReadOnly( boolean readOnly ) throws SQLException {
		checkOpen();
		if( originalReadOnly == null ) {
			originalReadOnly = Boolean.valueOf( connection.isReadOnly() );
		}

		connection.setReadOnly( readOnly );
	}

	public void setTransactionIsolation( int level ) throws SQLException {
		checkOpen();
		// As with the catalog, the isolation is captured only on the first change.
		if( originalIsolation == -1 ) {
			originalIsolation = connection.getTransactionIsolation();
		}

		connection.setTransactionIsolation( level );
	}

	public Map getTypeMap() throws SQLException {
		checkOpen();
		return connection.getTypeMap();
	}

	public void setTypeMap( Map map ) throws SQLException {
		checkOpen();
		connection.setTypeMap( map );
	}

	protected void finalize() throws Throwable {
		// An abandoned proxy is closed during garbage collection. The JVM ignores any exception
		// thrown here, including the one close() throws for an active connection.
		close();
	}

	private void assertNotDistributed() throws SQLException {
		if( distributed ) {
			throw new SQLException( "[Pool Driver]This connection is participating in a distributed transaction.", "S1000" );
		}
	}

	public Statement createStatement( int resultSetType, int resultSetConcurrency, int resultSetHoldability ) throws SQLException {
		checkOpen();
		Statement s = connection.createStatement( resultSetType, resultSetConcurrency, resultSetHoldability );
		return new PooledStatement( this, s );
	}

	public PreparedStatement prepareStatement( String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability ) throws SQLException {
		checkOpen();
		PreparedStatement ps = connection.prepareStatement( sql, resultSetType, resultSetConcurrency, resultSetHoldability );
		return new RecordingPreparedStatement( this, ps, sql );
	}

	public PreparedStatement prepareStatement( String sql, int autoGeneratedKeys ) throws SQLException {
		checkOpen();
		PreparedStatement ps = connection.prepareStatement( sql, autoGeneratedKeys );
		return new RecordingPreparedStatement( this, ps, sql );
	}

	public PreparedStatement prepareStatement( String sql, int[] columnIndexes ) throws SQLException {
		checkOpen();
		PreparedStatement ps = connection.prepareStatement( sql, columnIndexes );
		return new RecordingPreparedStatement( this, ps, sql );
	}

	public PreparedStatement prepareStatement( String sql, String[] columnNames ) throws SQLException {
		checkOpen();
		PreparedStatement ps = connection.prepareStatement( sql, columnNames );
		return new RecordingPreparedStatement( this, ps, sql );
	}

	public CallableStatement prepareCall( String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability ) throws SQLException {
		checkOpen();
		CallableStatement cs = connection.prepareCall( sql, resultSetType, resultSetConcurrency, resultSetHoldability );
		return new CallableStatementWrapper( this, cs, sql );
	}

	public int getHoldability() throws SQLException {
		checkOpen();
		return connection.getHoldability();
	}

	public void setHoldability( int holdability ) throws SQLException {
		checkOpen();
		connection.setHoldability( holdability );
	}

	public Savepoint setSavepoint() throws SQLException {
		checkOpen();
		assertNotDistributed();
		return connection.setSavepoint();
	}

	public Savepoint setSavepoint( String name ) throws SQLException {
		checkOpen();
		assertNotDistributed();
		return connection.setSavepoint( name );
	}

	public void rollback( Savepoint savepoint ) throws SQLException {
		checkOpen();
		assertNotDistributed();
		connection.rollback( savepoint );
	}

	public void releaseSavepoint( Savepoint savepoint ) throws SQLException {
		checkOpen();
		assertNotDistributed();
		connection.releaseSavepoint( savepoint );
	}

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        throw new SQLException(Pool.NOTSUPPORTED, "S1000");
    }

    public Blob createBlob() throws SQLException {
        throw new SQLException(Pool.NOTSUPPORTED, "S1000");
    }

    public Clob createClob() throws SQLException {
        throw new SQLException(Pool.NOTSUPPORTED, "S1000");
    }
    
    public NClob createNClob() throws SQLException
	{
		throw new SQLException(Pool.NOTSUPPORTED, "S1000");
	}

    public SQLXML createSQLXML() throws SQLException {
        throw new SQLException(Pool.NOTSUPPORTED, "S1000");
    }
      
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        throw new SQLException(Pool.NOTSUPPORTED, "S1000");
    }

    public Properties getClientInfo() throws SQLException {
        // Client info is not kept: getters return an empty Properties or null, and the setters
        // below do nothing.
        return new Properties();
    }

    public String getClientInfo(String name) throws SQLException {
        return null;
    }

    public boolean isValid(int timeout) throws SQLException {
    	 try {
             // Any failure counts as invalid, including a proxy whose connection field is already
             // null.
             return connection.isValid(timeout);
         } catch (Throwable e) {
             return false;
         }
    }


    public boolean isWrapperFor(Class iface) throws SQLException {
        // This always answers false, in line with unwrap refusing every interface.
        return false;
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException {
    	// client info is not supported
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException {
    	// client info is not supported
    }

    public Object unwrap(Class iface) throws SQLException {
        throw new SQLException(Pool.NOTSUPPORTED, "S1000");
    }

	@Override
	public void setSchema(String schema) throws SQLException 
	{
		throw new SQLException(Pool.NOTSUPPORTED, "S1000");
	}

	@Override
	public String getSchema() throws SQLException
	{
		throw new SQLException(Pool.NOTSUPPORTED, "S1000");
	}

	@Override
	public void abort(Executor executor) throws SQLException
	{
		throw new SQLException(Pool.NOTSUPPORTED, "S1000");
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
	{
		throw new SQLException(Pool.NOTSUPPORTED, "S1000");
	}

	@Override
	public int getNetworkTimeout() throws SQLException
	{
		throw new SQLException(Pool.NOTSUPPORTED, "S1000");
	}
}
