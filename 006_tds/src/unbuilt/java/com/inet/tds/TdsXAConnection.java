package com.inet.tds;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * This class is to perform MSDTC (Microsoft Distributed Transaction Coordinator) operation on SQL Server 7.0 and higher.
 * 
 * @see DTCDataSource
 */
class TdsXAConnection extends com.inet.pool.BasePooledConnection implements XAConnection, XAResource {

	/**
	 * The enlisted TDS connection.
	 */
	private TdsConnection tdsConnection;
	/**
	 * The data source that was passed as ctor parameter.
	 */
	private DTCDataSource dataSource;
	/**
	 * To know if we connect to SQL Server 7.0 or a later version.
	 */
	private boolean isServer7;
	/**
	 * The recovered Xids.
	 */
	private Xid[] recoveredXids;
	/**
	 * If this connection was closed.
	 */
	private boolean closed;
	/**
	 * The cookie from MSDTC to identify this connection in a distributed transaction.
	 */
	private byte[] enlistedCookie;
	/**
	 * To identify the resource manager.
	 */
	private String resourceKey;
	/**
	 * If a connection object was given to the connection pool while the connection is still enlisted in a Distributed Transaction.
	 */
	private Connection pendingConnection;
	/**
	 * static hashtable that holds, per resource key and Xid, the connections ended on SQL Server 7.0.
	 */
	private static Hashtable enlistments = new Hashtable();
	/**
	 * The connection the user works on.
	 */
	private com.inet.pool.ConnectionHandle pooledConnection;
	/**
	 * static hashtable to hold the control connections per server and port.
	 */
	static Hashtable connectionsByHost = new Hashtable();
	/**
	 * The internal SQL commands to work with MSDTC.
	 */
	String[] sqlCommands = {
	/*0*/"{?=call master..xp_xa_start(?,?)}",
	/*1*/"{?=call master..xp_xa_end(?,?)}",
	/*2*/"{?=call master..xp_xa_forget(?,?)}",
	/*3*/"{?=call master..xp_xa_recover(?,?)}",
	/*4*/"{?=call master..xp_xa_prepare(?,?)}",
	/*5*/"{?=call master..xp_xa_commit(?,?)}",
	/*6*/"{?=call master..xp_xa_rollback(?,?)}" };

	/**
	 * See {@link XAResource#getTransactionTimeout()}.
	 */
	int transactionTimeout;

	/**
	 * Constructor, that initializes the connection (first tds connection used by this data source).
	 * @param ds
	 * @param info 
	 * @throws SQLException
	 */
	TdsXAConnection( DTCDataSource ds, Properties info ) throws SQLException {
		super( null, info );
		this.dataSource = ds;
		// check version
		this.tdsConnection = (TdsConnection) ds.connect( "jdbc:inetdae", info );
		// Server versions 6 and below are rejected before any XA work.
		if ( this.tdsConnection.serverInfo.majorVersion <= 6 ) {
			try {
				this.tdsConnection.close();
			} catch ( Exception ign ) {}
			throw new SQLException( "[TDS Driver]The DTCDataSource works with SQL Server 7.0 or higher, only.", "S1000" );
		}
		this.isServer7 = this.tdsConnection.serverInfo.majorVersion == 7;
		// init resource key;
		this.resourceKey = ( ds.getServerName() ).toLowerCase() + ';' + ds.getPort();
		String systemDatabase = (String) info.get( "systemDatabase" );
		if ( systemDatabase != null ) {
			for ( int i = 0; i < sqlCommands.length; i++ ) {
				// Replaces the "master" in each command with the given database, because
				// characters 8 to 13 hold that word. For example "{?=call
				// master..xp_xa_start(?,?)}" with systemDatabase "sys" becomes "{?=call
				// sys..xp_xa_start(?,?)}".
				sqlCommands[i] = sqlCommands[i].substring( 0, 8 ) + systemDatabase + sqlCommands[i].substring( 14 );
			}
		}
	}

	//--------------------------------------------------------------------------------
	// XAConnection implementation
	//--------------------------------------------------------------------------------

	/**
	 * See {@link XAConnection#getConnection}.
	 */
	public Connection getConnection() throws SQLException {
		dataSource.log( "[TDS Driver]XA_CONNECTION_GET" );
		if ( closed ) {
			throw new SQLException( "XAConnection has already been closed.", "08S01" );
		}
		// A closed connection is replaced only when it is not in a distributed transaction, and
		// the replacement is enlisted again with the stored cookie.
		if ( this.tdsConnection.isClosed() && ( !this.tdsConnection.inDistributedTransaction ) ) { // Get a new TDS connection if the tds connection has been closed already.
			if ( dataSource == null ) {
				throw new SQLException( "Connection was closed from Server or Network.", "08S01" );
			}
			tdsConnection = (TdsConnection) dataSource.connect( "jdbc:inetdae", properties );
			if ( enlistedCookie != null ) {
				enlistSession( enlistedCookie );
			}
		}
		pooledConnection = new com.inet.pool.ConnectionHandle( tdsConnection, this, properties.getProperty( "poolurl" ) );
		// Each call creates a new handle, which copies the current distributed-transaction state.
		pooledConnection.inDistributedTransaction = tdsConnection.inDistributedTransaction;
		return pooledConnection;
	}

	/**
	 * Closes all relative data.
	 */
	public void close() {
		dataSource.log( "[TDS Driver]XA_CONNECTION_CLOSE" );
		// The closed flag is set before closing, so getConnection refuses even if the close
		// throws. That exception is ignored.
		closed = true;
		try {
			tdsConnection.close();
		} catch ( Exception ign ) {}
	}

	/**
	 * See {@link XAConnection#getXAResource}.
	 */
	public XAResource getXAResource() {
		return this;
	}

	//--------------------------------------------------------------------------------
	// BasePooledConnection implementation
	//--------------------------------------------------------------------------------

	/**
	 * Returns the connection to the pool. <br>
	 * On SQL Server 7.0 the release is deferred while the connection is enlisted in a Distributed Transaction.
	 * @see com.inet.pool.ConnectionHandle#close
	 * @param c The connection to release.
	 * @throws SQLException If a fault occurs.
	 */
	@Override
	public void releaseConnection( Connection c ) throws SQLException {
		dataSource.log( "[TDS Driver]XA_CONNECTION_FREE" );
		// On SQL Server 7.0 an enlisted connection is not returned to the pool yet. delistSession
		// releases it once the transaction is over.
		if ( ( !isServer7 ) || enlistedCookie == null ) { // Not SQL Server 7.0 or not in a Distributed Transaction
			super.releaseConnection( c );
		} else { // We need to reset the connection when the Distributed Transaction is over
			pendingConnection = c;
		}
	}

	//--------------------------------------------------------------------------------
	// XAResource implementation
	//--------------------------------------------------------------------------------

	/**
	 * See {@link XAResource#start}.
	 */
	public void start( Xid xid, int flags ) throws XAException {
		if ( dataSource.isLogging() )
			dataSource.log( "[TDS Driver]XA_START (" + xid + ',' + Integer.toHexString( flags ) + ")" );
		executeCommand( 0, xid, flags );
	}

	/**
	 * See {@link XAResource#end}.
	 */
	public void end( Xid xid, int flags ) throws XAException {
		if ( dataSource.isLogging() )
			dataSource.log( "[TDS Driver]XA_END (" + xid + ',' + Integer.toHexString( flags ) + ")" );
		executeCommand( 1, xid, flags );
	}

	/**
	 * See {@link XAResource#forget}.
	 */
	public void forget( Xid xid ) throws XAException {
		if ( dataSource.isLogging() )
			dataSource.log( "[TDS Driver]XA_FORGET (" + xid + ")" );
		executeCommand( 2, xid, 0 );
	}

	/**
	 * See {@link XAResource#recover}.
	 */
	public synchronized Xid[] recover( int flags ) throws XAException {
		if ( dataSource.isLogging() )
			dataSource.log( "[TDS Driver]XA_RECOVER (" + Integer.toHexString( flags ) + ")" );
		// recover is synchronized because the result is handed over through the shared
		// recoveredXids field.
		executeCommand( 3, null, flags );
		return recoveredXids;
	}

	/**
	 * See {@link XAResource#prepare}.
	 */
	public int prepare( Xid xid ) throws XAException {
		if ( dataSource.isLogging() )
			dataSource.log( "[TDS Driver]XA_PREPARE (" + xid + ")" );
		// The procedure's non-negative return value is passed on as the prepare vote.
		return executeCommand( 4, xid, 0 );
	}

	/**
	 * See {@link XAResource#commit}.
	 */
	public void commit( Xid xid, boolean onePhase ) throws XAException {
		if ( dataSource.isLogging() )
			dataSource.log( "[TDS Driver]XA_COMMIT (" + xid + ',' + onePhase + ")" );
		// One-phase commit is passed to the procedure as the TMONEPHASE flag.
		executeCommand( 5, xid, onePhase ? XAResource.TMONEPHASE : 0 );
	}

	/**
	 * See {@link XAResource#rollback}.
	 */
	public void rollback( Xid xid ) throws XAException {
		if ( dataSource.isLogging() )
			dataSource.log( "[TDS Driver]XA_ROLLBACK (" + xid + ")" );
		executeCommand( 6, xid, 0 );
	}

	/**
	 * See {@link XAResource#getTransactionTimeout}.
	 */
	public int getTransactionTimeout() throws XAException {
		return transactionTimeout;
	}

	/**
	 * See {@link XAResource#setTransactionTimeout}.
	 */
	public boolean setTransactionTimeout( int seconds ) throws XAException {
		// The comparison always holds, so any value is accepted and true is returned.
		return ( transactionTimeout = seconds ) == seconds;
	}

	/**
	 * See {@link XAResource#isSameRM}.
	 */
	public boolean isSameRM( XAResource xares ) throws XAException {
		if ( !( xares instanceof TdsXAConnection ) )
			return false;
		return this.resourceKey.equals( ( (TdsXAConnection) xares ).resourceKey );
	}

	//--------------------------------------------------------------------------------
	// Helpers
	//--------------------------------------------------------------------------------

	/**
	 * Executes the internal command of MSDTC support
	 * @param index The index of command
	 * @param xid
	 * @param flag
	 * @return Returns the value taken from the stored procedure execution.
	 * @throws XAException
	 */
	private int executeCommand( int index, Xid xid, int flag ) throws XAException {
		int result = 0;
		CallableStatement cstmt = null;
		try {
			cstmt = getControlConnection().prepareCall( sqlCommands[index] );
			cstmt.registerOutParameter( 1, Types.INTEGER );
			// recover takes no Xid. Its second parameter is only an output.
			if ( index != 3 )
				cstmt.setBytes( 2, encodeXid( xid ) );
			cstmt.setInt( 3, flag );
			switch ( index ) {
				case 3:
				case 0:
					// start returns the MSDTC cookie and recover returns the packed Xid list in
					// parameter 2.
					cstmt.registerOutParameter( 2, Types.VARBINARY );
					break;
			}
			cstmt.execute();
			result = cstmt.getInt( 1 );
			// A negative return value stops processing here, so no enlistment or delistment
			// happens for a failed command.
			if ( result < 0 )
				throwMsdtcError( result, xid );
			switch ( index ) { // Additional information needed for this command
				case 0: // Add the cookie to the connection and enlist the connection at SQL Server
					byte[] cookie = cstmt.getBytes( 2 );
					if ( cookie == null )
						throw new XAException( "Cookie from MSDTC is null.[" + result + ']' + '(' + xid + ')' );
					enlist( cookie );
					break;
				case 1: // Delist this session when not SQL Server 7.0 or add it to a list, if this is SQL Server 7.0
					// On SQL Server 7.0 the session stays enlisted after end. It is remembered per
					// resource key and Xid, at most once per Xid, and delisted when forget, commit
					// or rollback arrives for that Xid.
					if ( isServer7 ) {
						synchronized ( enlistments ) {
							Hashtable enlistById = (Hashtable) enlistments.get( resourceKey );
							if ( enlistById == null ) {
								enlistments.put( resourceKey, enlistById = new Hashtable() );
							}
							Vector enlistmentList = (Vector) enlistById.get( xid );
							if ( enlistmentList == null ) {
								enlistById.put( xid, enlistmentList = new Vector() );
							}
							if ( !enlistmentList.contains( this ) ) {
								enlistmentList.add( this );
							}
						}
					} else {
						delistSession();
					}
					break;
				case 2: // XA_FORGET
				case 5: // XA_COMMIT
				case 6: // XA_ROLLBACK
					// Every connection that ended this Xid is delisted, even a different
					// XAConnection of the same resource key. An unknown key or Xid is only logged,
					// and the break leaves the switch.
					if ( isServer7 ) { // Delist all connections that were registered for this Xid in end.
						synchronized ( enlistments ) {
							Hashtable enlistById = (Hashtable) enlistments.get( resourceKey );
							if ( enlistById == null ) {
								dataSource.log( "[TDS Driver]Identifer not found: " + resourceKey );
								break;
							}
							Vector enlistmentList = (Vector) enlistById.get( xid );
							if ( enlistmentList == null ) {
								dataSource.log( "[TDS Driver]Identifer not found: " + xid );
								break;
							}
							enlistById.remove( xid );
							for ( int i = 0; i < enlistmentList.size(); i++ ) {
								( (TdsXAConnection) enlistmentList.elementAt( i ) ).delistSession();
							}
						}
					}
					break;
				case 3: // XA_RECOVER
					byte[] xids = cstmt.getBytes( 2 );
					this.recoveredXids = new Xid[result];
					int index1 = 0;
					for ( int i = 0; i < result; i++ ) {
						this.recoveredXids[i] = new TdsXid( xids, index1 );
						// Each record is a 6-byte header and then gtrid and bqual, whose lengths
						// are in header bytes 4 and 5. With lengths 3 and 2 the next record starts
						// 11 bytes later. The result value is taken as the number of records.
						index1 += 6 + xids[index1 + 4] + xids[index1 + 5];
					}
					break;
			}
		} catch ( XAException x ) {
			throw x;
		} catch ( Exception x ) {
			dataSource.logException( x );
			throw new XAException( x.toString() );
		} finally {
			if ( cstmt != null ) {
				try {
					cstmt.close();
				} catch ( Exception ign ) {}
			}
		}
		return result;
	}

	/**
	 * Enlists the connection to the Distributed Transaction.
	 * @param cookie
	 * @throws Exception
	 */
	private void enlist( byte[] cookie ) throws Exception {
		if ( enlistedCookie != null ) { // The connection is already enlisted
			if ( isServer7 ) { // SQL Server 7 does not support different cookies inside a transaction
				// Since end does not delist on SQL Server 7.0, a later start for the same
				// transaction can deliver the cookie already in use. It is accepted without
				// sending it again.
				if ( TdsXid.bytesEqual( cookie, enlistedCookie ) )
					return; // Same cookie is ok
				XAException x = new XAException( "The SQL Server 7.0 supports only one Distributed Transaction per Connection. "
						+ "You need to complete the Transaction first." );
				x.errorCode = XAException.XAER_PROTO;
				throw x;
			}
			XAException x = new XAException( "Connection is already enlist in a Distributed Transaction." );
			x.errorCode = XAException.XAER_PROTO;
			throw x;
		}
		if ( tdsConnection != null ) {
			enlistSession( cookie );
		}
		// The cookie is kept even without a TDS connection, so that getConnection can enlist a new
		// connection with it.
		enlistedCookie = cookie;
	}

	/**
	 * Enlist a session in a distributed transaction.
	 * @param cookie
	 * @throws SQLException
	 */
	private void enlistSession( byte[] cookie ) throws SQLException {
		synchronized ( tdsConnection ) {
			tdsConnection.sendPacket( (byte) 0x0E, cookie );
			// The state flags are set only after the response has been read. If sending or reading
			// throws, they stay unchanged.
			tdsConnection.readResponse( null, null, null );
			tdsConnection.autoCommitAllowed = false;
			tdsConnection.inDistributedTransaction = true;
			if ( pooledConnection != null ) {
				pooledConnection.inDistributedTransaction = true;
			}
		}
	}

	/**
	 * Delist a session from a distributed transaction.
	 * @throws SQLException
	 */
	private void delistSession() throws SQLException {
		synchronized ( tdsConnection ) {
			// Sending the no-transaction cookie ends the enlistment. Autocommit is allowed again
			// afterwards.
			tdsConnection.sendPacket( (byte) 0x0E, TdsConnection.NO_TRANSACTION_COOKIE );
			tdsConnection.readResponse( null, null, null );
			tdsConnection.autoCommitAllowed = true;
			tdsConnection.inDistributedTransaction = false;
			if ( pooledConnection != null ) {
				pooledConnection.inDistributedTransaction = false;
			}
		}
		// The session is no longer enlisted
		enlistedCookie = null;
		// Check whether we need to free the pending connection, because the user has given it back to the pool.
		if ( pendingConnection != null ) {
			dataSource.log( "[TDS Driver]XA_CONNECTION_FREE_2" );
			super.releaseConnection( pendingConnection );
			pendingConnection = null;
		}
	}

	/**
	 * encodes the Xid for byte[] rpc paramaters
	 * @param xid The Xid to encode.
	 * @return A marshalled Xid
	 * @throws XAException
	 */
	private byte[] encodeXid( Xid xid ) throws XAException {
		int formatId = xid.getFormatId();
		byte[] gtrid = xid.getGlobalTransactionId();
		byte[] bqual = xid.getBranchQualifier();
		byte[] buffer;
		if ( gtrid == null || bqual == null ) {
			XAException x = new XAException( "Invalid Xid.(" + xid + ')' );
			x.errorCode = XAException.XAER_INVAL;
			throw x;
		}
		// The layout is a 4-byte formatId with the low byte first, then one length byte each for
		// gtrid and bqual, then the two arrays. For example formatId 0x01020304, a 3-byte gtrid
		// and a 2-byte bqual give 11 bytes starting 04 03 02 01 03 02.
		buffer = new byte[4 + 2 + gtrid.length + bqual.length];
		buffer[0] = (byte) formatId;
		buffer[1] = (byte) ( formatId >> 8 );
		buffer[2] = (byte) ( formatId >> 16 );
		buffer[3] = (byte) ( formatId >> 24 );
		buffer[4] = (byte) gtrid.length;
		buffer[5] = (byte) bqual.length;
		System.arraycopy( gtrid, 0, buffer, 6, gtrid.length );
		System.arraycopy( bqual, 0, buffer, 6 + gtrid.length, bqual.length );
		return buffer;
	}

	/**
	 * Throws an XAException with a readable error number 
	 * @param errcode
	 * @param xid
	 * @throws XAException
	 */
	private void throwMsdtcError( int errcode, Xid xid ) throws XAException {
		if ( errcode >= 0 )
			return;
		String errmsg;
		// Only the low 16 bits are matched against the XAException codes, so a value whose low
		// half is -1 lands in the proxy case below.
		switch ( (short) errcode ) {
		case XAException.XAER_RMFAIL:
			errmsg = "MSDTC on server is unavailable.";
			break;
		case XAException.XAER_OUTSIDE:
			errmsg = "The MSDTC is doing work outside global transaction.";
			break;
		case XAException.XAER_NOTA:
			errmsg = "The Xid is not valid.";
			break;
		case XAException.XAER_RMERR:
			errmsg = "A MSDTC error occurred in the transaction branch";
			break;
		case XAException.XAER_DUPID:
			errmsg = "The Xid already exists.";
			break;
		case XAException.XAER_INVAL:
			errmsg = "Invalid arguments were given.";
			break;
		case XAException.XAER_PROTO:
			errmsg = "Routine was invoked in an inproper context.";
			break;
		case -1: // the upper 16 bits hold the proxy error
			// The upper 16 bits are reported in the text, and the stored errorCode is cut down to
			// the low half. For -65537 the message shows -2 and errorCode becomes -1.
			errmsg = "Internal Proxy Error:" + ( errcode >> 16 );
			errcode = (short) errcode;
			break;
		case XAException.XAER_ASYNC:
			errmsg = "Asynchronous operation already outstanding.";
			break;
		default:
			errmsg = String.valueOf( errcode );
		}
		XAException x = new XAException( errmsg + '(' + xid + ')' );
		x.errorCode = errcode;
		dataSource.logException( x );
		throw x;
	}

	/**
	 * Gets the TDS connection for control commands to the MSDTC.
	 * @return The TDS connection
	 * @throws SQLException
	 */
	private TdsConnection getControlConnection() throws SQLException {
		// A shared control connection per server and port is used on SQL Server 7.0, with no session
		// connection, or while the session is in a local transaction. Otherwise the commands run
		// on the session itself.
		if ( ( isServer7 ) || tdsConnection == null || ( tdsConnection.inTransaction ) ) {
			// Use a separate control connection per server and port that is not in a transaction
			TdsConnection controlConnection = (TdsConnection) connectionsByHost.get( resourceKey );
			if ( controlConnection != null ) {
				// A control connection that is in a transaction is replaced instead of being
				// reused.
				if ( ( controlConnection.inTransaction ) )
					controlConnection = null;
			}
			if ( controlConnection == null || controlConnection.isClosed() ) { // create a new control connection
				controlConnection = (TdsConnection) dataSource.connect( "jdbc:inetdae", properties );
				connectionsByHost.put( resourceKey, controlConnection );
			}
			return controlConnection;
		}
		return tdsConnection;
	}

}
