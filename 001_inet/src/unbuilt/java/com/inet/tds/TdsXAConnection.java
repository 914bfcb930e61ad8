package com.inet.tds;

import com.inet.pool.AbstractPooledConnection;
import com.inet.pool.AbstractProxyConnection;
import com.inet.pool.PoolDriver;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

import javax.sql.ConnectionEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/*
 * A TDS XA-Connection connects the resource-manager with the application
 * server.
 */
public abstract class TdsXAConnection implements XAConnection, XAResource {

	/**
	 * The proxy connection currently handed out to the application.
	 */
    private AbstractProxyConnection currentConnection;

	/**
	 * The proxy connection last returned by getConnection.
	 */
    private AbstractProxyConnection lastConnection;

	/**
	 * The dataSource that created this TdsXAConnection.
	 */
	private XDataSource dataSource;

	/**
	 * Set to <CODE>true</CODE> if this connection was closed. A closed
	 * TdsXAConnection cannot be used anymore.
	 */
	private boolean closed;

	/**
	 * The physical connections that were parked by end() for a transaction
	 * branch, by their Xid. They are looked up again by prepare, commit,
	 * rollback and forget.
	 */
	private Hashtable connectionsByXid = new Hashtable();

	/**
	 * Stacks of idle physical connections, keyed by data source.
	 */
	private static Hashtable idleConnections = new Hashtable();

	/**
	 * Stacks of the TdsXAConnections enlisted in a global transaction, keyed
	 * by Xid.
	 */
	private static Hashtable enlistedByXid = new Hashtable();

	/**
	 * The Xids of prepared transactions that were not yet committed or
	 * rolled back.
	 */
	private static Vector recoveryXids = new Vector();

	/**
	 * The underlying pooled connection. This will propagate connection
	 * events.
	 */
    protected final AbstractPooledConnection poolConnection;

	/**
	 * The Xid of the transaction branch currently associated with this
	 * resource.
	 */
	private TdsXid currentXid;

	private int counter;

    /**
     * Pre-encoded once in the constructor so prepare, commit and rollback send fixed bytes. With
     * the server tables in place this holds archiveSessionSql, otherwise commitSql.
     */
    private final byte[] commitBytes;

    private final byte[] prepareBytes;

    private final byte[] rollbackBytes;

	/**
	 * Only stored and read back by getTransactionTimeout; no method of this class applies it to
	 * the server.
	 */
	private int transactionTimeout;

	/**
	 * Commits whatever is open, then nests two levels. prepareSql commits down to one level, which
	 * leaves the outer transaction open for commit or rollback.
	 */
	private final static String startTransactionSql = "WHILE @@TRANCOUNT >0 COMMIT TRAN WHILE @@TRANCOUNT <2 BEGIN TRAN";

	private final static String xaStartSql = "DECLARE @gtrid varbinary(64) SELECT  @gtrid=? DECLARE @sessiontoken varchar(255) SELECT @sessiontoken=sessiontoken FROM master.dbo.sysglobaltransactions WITH (NOLOCK) WHERE gtrid=@gtrid IF @sessiontoken IS NULL BEGIN WHILE @@TRANCOUNT<2 BEGIN TRAN EXEC sp_getbindtoken @sessiontoken OUTPUT INSERT INTO master.dbo.sysglobaltransactions WITH (ROWLOCK)(gtrid,sessiontoken) VALUES(@gtrid,@sessiontoken) END ELSE BEGIN EXEC sp_bindsession @sessiontoken IF @@ERROR>0 BEGIN WHILE @@TRANCOUNT<2 BEGIN TRAN EXEC sp_getbindtoken @sessiontoken OUTPUT UPDATE master.dbo.sysglobaltransactions WITH (ROWLOCK) SET sessiontoken=@sessiontoken WHERE gtrid=@gtrid EXEC sp_bindsession @sessiontoken END END";

	private final static String commitSql = "WHILE @@TRANCOUNT >0 COMMIT TRAN"; //$NON-NLS-1$

	/**
	 * The bind token is taken before committing, because it exists only while a transaction is
	 * open. The token is recorded in sysglobaltransactionsold so the constructor's cleanup on a
	 * later first use deletes the matching sysglobaltransactions row.
	 */
	private final static String archiveSessionSql = "DECLARE @sessiontoken varchar(255) IF @@TRANCOUNT>0 EXEC sp_getbindtoken @sessiontoken OUTPUT WHILE @@TRANCOUNT >0 COMMIT TRAN EXEC sp_bindsession NULL IF @sessiontoken IS NOT NULL INSERT INTO master.dbo.sysglobaltransactionsold WITH (ROWLOCK)(sessiontoken) VALUES(@sessiontoken)";

	/**
	 * Leaves exactly one level open; see startTransactionSql.
	 */
	private final static String prepareSql = "WHILE @@TRANCOUNT >1 COMMIT TRAN"; //$NON-NLS-1$

	/**
	 * Rolls back every level and unbinds the session so the connection no longer shares the global
	 * transaction.
	 */
	private final static String rollbackSql = "WHILE @@TRANCOUNT >0 ROLLBACK TRAN EXEC sp_bindsession NULL";

	/**
	 * Create a new TdsXAConnection. Once per data source this sets up the
	 * tables for global transactions on the server and removes outdated
	 * session tokens.
	 *
	 * @param dataSource
	 *            the creating dataSource
	 * @param connectionProperties
	 *            the java.sql.Connection properties for the new connection
	 */
	TdsXAConnection(XDataSource dataSource, Properties connectionProperties) throws SQLException {
		// Must come before openConnection, which connects with poolConnection.properties.
		// dataSource must also be set first, because pollIdleConnection looks it up.
		poolConnection = PoolDriver.factory.createPooledConn(null, connectionProperties,
				null);
		this.dataSource = dataSource;
		TdsConnection initialConnection = openConnection();
		// The flag is set before the setup runs, so only the first TdsXAConnection of a data
		// source tries it, even when it fails.
		synchronized (dataSource) {
		if (!dataSource.transactionManaged) {
			dataSource.transactionManaged = true;
			try {
				synchronized (initialConnection) {
					initialConnection
							.sendRequest(
									(byte) 1,
									initialConnection
											.encodeSql(
													"if not exists (SELECT * FROM master.dbo.sysobjects WHERE id = object_id('master.dbo.sysglobaltransactions')) BEGIN " + //$NON-NLS-1$
															"CREATE TABLE master.dbo.sysglobaltransactions(gtrid varbinary(128) NOT NULL,sessiontoken varchar(255) NOT NULL) " + //$NON-NLS-1$
															"ALTER TABLE master.dbo.sysglobaltransactions WITH NOCHECK ADD CONSTRAINT gtrid PRIMARY KEY CLUSTERED(gtrid) " + //$NON-NLS-1$
															"END " + //$NON-NLS-1$
															"if not exists (SELECT * FROM master.dbo.sysobjects WHERE id = object_id('master.dbo.sysglobaltransactionsold')) BEGIN " + //$NON-NLS-1$
															"CREATE TABLE master.dbo.sysglobaltransactionsold(sessiontoken varchar(255) NOT NULL) " + //$NON-NLS-1$
															"END"), //$NON-NLS-1$
									null);

					initialConnection
							.readResults(
									null,
									null, null);

					// Reached only when the table setup succeeded. If it threw, xaEnlisted stays
					// false and the plain nested-transaction SQL is used without a server-side
					// session binding.
					dataSource.xaEnlisted = true;
					initialConnection.sendRequest((byte) 1, initialConnection.encodeSql("DELETE FROM master.dbo.sysglobaltransactions WHERE sessiontoken IN (SELECT sessiontoken FROM master.dbo.sysglobaltransactionsold) DELETE FROM master.dbo.sysglobaltransactionsold"), null); //$NON-NLS-1$
					TdsStatement2 stmt = TdsDriver.connectionFactory
							.createStatement(initialConnection);
					// The cleanup is read through this statement so that it runs with a 30 second
					// query timeout.
					stmt.setQueryTimeout(30);
					initialConnection
							.readResults(stmt, null, null);

				}
			} catch (Exception e) {
				// Only a failed table setup is printed. A failed cleanup after xaEnlisted was set
				// is silently ignored.
				if (!dataSource.xaEnlisted) {
					e.printStackTrace();
				}
			}
		}
		}
		commitBytes = initialConnection
				.encodeSql(dataSource.xaEnlisted ? archiveSessionSql : commitSql);
		prepareBytes = initialConnection.encodeSql(prepareSql);
		rollbackBytes = initialConnection.encodeSql(rollbackSql);
		// The initial connection is only needed for setup and encoding.
		closeQuietly(initialConnection);
	}

	/**
	 * Returns this connection, which is its own XAResource.
	 *
	 * @return this
	 */
	public XAResource getXAResource() {
		return this;
	}

	/**
	 * Create a JDBC <code>Connection</code> for the underlying XAConnection.
	 * If a proxy from a previous call is still open, a new proxy on the same
	 * physical connection is returned.
	 *
	 * @return a JDBC Connection object
	 * @exception SQLException
	 *                If this XAConnection was closed or no connection could
	 *                be established.
	 */
	public Connection getConnection() throws SQLException {
		this.dataSource.log("XA_CONNECTION_GET",
				(TdsConnection) null);
		if (closed) {
			throw TdsDriver.connectionFactory.createSQLException(null,
					"XAConnection has already been closed.", "0S801"); //$NON-NLS-1$
		}
		// A proxy still holding a physical connection gives that connection up to a new proxy. The
		// old proxy's link is cleared, so the old handle cannot touch it any more. The warning is
		// logged only when the old proxy came from getConnection rather than from start.
		if (currentConnection != null && currentConnection.connection != null) {
			if (currentConnection == lastConnection) {
				dataSource
						.logException(
								new SQLWarning(
										"[TDS Driver]The last wrapped connection was not closed by the user; it has been closed now."),
								(TdsConnection) null);
			}
			AbstractProxyConnection newProxy = PoolDriver.factory
					.createPConnection(currentConnection.connection,
							poolConnection,
							poolConnection.properties.getProperty("poolurl")); //$NON-NLS-1$
			// Keeps a handle fetched inside a global transaction part of that transaction.
			newProxy.isDistributedTransaction = currentConnection.isDistributedTransaction;
			currentConnection.connection = null;
			currentConnection = newProxy;
			lastConnection = currentConnection;
			return currentConnection;
		}
		AbstractProxyConnection newProxy = PoolDriver.factory.createPConnection(openConnection(),
				poolConnection,
				poolConnection.properties.getProperty("poolurl")); //$NON-NLS-1$
		currentConnection = newProxy;
		lastConnection = newProxy;
		return newProxy;
	}

	/**
	 * calls lowlevel close when application closes this XA Connection. after
	 * this call no further method is allowed to access this connection.
	 */
	public void close() {
		dataSource.log(
				"XA_CONNECTION_CLOSE", (TdsConnection) null);
		closed = true;
		// Failures are ignored, including when no proxy was ever handed out, so the idle pool
		// below is still drained.
		try {
			currentConnection.connection.close();
			currentConnection.connection = null;
		} catch (Exception e) {
		}
		try {
			TdsConnection pooledConnection;
			// The idle stack is shared per data source. This closes idle connections that any
			// TdsXAConnection of that data source left there.
			while ((pooledConnection = pollIdleConnection()) != null) {
				pooledConnection.close();
			}
		} catch (Exception e2) {
		}
	}

	/**
	 * Begin to work on the transaction branch associated with <param>xid</param>
	 *
	 * @param xid
	 *            The global transaction id.
	 * @param flags
	 *            One of: TMNOFLAGS, TMRESUME, TMJOIN
	 * @exception XAException
	 *                If another transaction is active on this resource or
	 *                the branch could not be started.
	 */
	public void start(Xid xid, int flags) throws XAException {
		TdsXid tdsXid = TdsXid.fromXid(xid);
		try {

			// throwInvalidXid always throws, so tdsXid is non-null below.
			if (tdsXid == null) {
				throwInvalidXid(XAException.XAER_NOTA, tdsXid);
			}
			// Only one branch at a time. The same Xid with TMRESUME or TMJOIN is a no-op apart
			// from logging. Any other combination, including TMNOFLAGS with the same Xid, fails
			// with XAER_INVAL.
			if (currentXid != null) {
				if ((flags == XAResource.TMRESUME
						|| flags == XAResource.TMJOIN)
						&& tdsXid.equals(currentXid)) {
					if (dataSource.isLoggingEnabled()) {
						dataSource
								.log(new StringBuffer()
												.append("XA_START (")
												.append(tdsXid)
												.append(',')
												.append(
														Integer
																.toHexString(flags))
												.append(
														") resource manager:").append(this) //$NON-NLS-1$
												.toString(), (TdsConnection) null);
					}
				} else {
					dataSource
							.log(new StringBuffer().append("XA_START (")
											.append(tdsXid)
											.append(',')
											.append(Integer.toHexString(flags))
											.append(") resource manager:") //$NON-NLS-1$
											.append(this).toString(),
									(TdsConnection) null);
					XAException e = new XAException(
							"Multiple transactions are not supported.");
					e.errorCode = XAException.XAER_INVAL;
					throw e;
				}
				return;
			}

			// The branch was parked by end(). Its physical connection still holds the open server
			// transaction, so it is put back into the proxy and no SQL is sent.
			TdsConnection pooledConnection = (TdsConnection) connectionsByXid
					.get(tdsXid);
			if (pooledConnection != null) { //connection is enlisted with given gtrid
				if (currentConnection == null) {
					currentConnection = PoolDriver.factory.createPConnection(
							pooledConnection, poolConnection,
							poolConnection.properties.getProperty("poolurl")); //$NON-NLS-1$
					currentConnection.isDistributedTransaction = true;
				}
				// closeQuietly swallows the exception if the proxy's connection is null.
				if (currentConnection.connection != pooledConnection) {
					closeQuietly((TdsConnection) currentConnection.connection);
					currentConnection.connection = pooledConnection;
					currentConnection.isDistributedTransaction = true;
				}
				currentXid = tdsXid;
				if (dataSource.isLoggingEnabled()) {
					dataSource
							.log(
									new StringBuffer().append("XA_START (")
											.append(tdsXid)
											.append(',')
											.append(
													Integer.toHexString(flags))
											.append(") resource manager:") //$NON-NLS-1$
											.append(this).toString(),
									(TdsConnection) null);
				}
				return;
			}
			// A new branch starts here. getConnection sets currentConnection.
			if (currentConnection == null) {
				getConnection();
			}
			if (currentConnection.connection == null) {
				currentConnection.connection = openConnection();
			}
			TdsConnection connection = (TdsConnection) currentConnection.connection;
			if (currentConnection != null) {
				currentConnection.isDistributedTransaction = true;
				((TdsConnection) currentConnection.connection)
						.localTransactionAllowed = false;
			}
			// The caller's log message is built only when logging is on.
			final String sqlCommand = dataSource.xaEnlisted ? xaStartSql : startTransactionSql;
			if (!dataSource.isLoggingEnabled()) {
				executeXaCall(connection, "", sqlCommand, tdsXid); //$NON-NLS-1$
			} else {
				executeXaCall(
						connection,
						new StringBuffer().append("XA_START (")
								.append(tdsXid).append(',')
								.append(Integer.toHexString(flags))
								.append(") resource manager:")
								.append(this).append(" ").append(connection)
								.toString(), sqlCommand, tdsXid);
			}
			// Enlisting in the shared stack lets prepare, commit and rollback issued through any
			// resource reach this one too.
			pushEnlisted(tdsXid);
			currentXid = tdsXid;
		} catch (Exception e) { //catch, log and throw
			// XAExceptions pass through with their error code. Other failures are wrapped without
			// one.
			if (e instanceof XAException) {
				throw (XAException) e;
			}
			dataSource.logException(e, null);
			throw new XAException(e.getMessage());
		}
	}

	/**
	 * Ends work on the transaction branch. The physical connection is parked
	 * under the Xid until the branch is completed.
	 *
	 * @param xid
	 *            The global transaction id.
	 * @param flags e.g. TMSUSPEND or TMFAIL
	 */
	public void end(Xid xid, int flags) throws XAException {
		TdsXid tdsXid = TdsXid.fromXid(xid);
		// Throws XAER_NOTA when the Xid is neither current nor parked. The flags are only logged,
		// so TMSUSPEND, TMFAIL and TMSUCCESS all park the connection the same way.
		TdsConnection pooledConnection = findConnection(tdsXid);
		if (dataSource.isLoggingEnabled()) {
			dataSource
					.log(new StringBuffer().append("XA_END (")
									.append(tdsXid).append(',')
									.append(Integer.toHexString(flags))
									.append(") resource manager:")
									.append(this).toString(),
							(TdsConnection) null);
		}
		//clear the current connection and its link to the gtrid
		rebindConnection(tdsXid, pooledConnection);
	}

	/**
	 * Forgets a corresponding transaction branch. This only checks that the
	 * Xid is known to this resource.
	 *
	 * @param xid
	 *            The global transaction id.
	 */
	public void forget(Xid xid) throws XAException {
		TdsXid tdsXid = TdsXid.fromXid(xid);
		// Only validates the Xid; nothing is removed.
		findConnection(tdsXid);
		if (dataSource.isLoggingEnabled()) {
			dataSource
					.log(
							new StringBuffer()
									.append("XA_FORGET (")
									.append(tdsXid).append(
											") resource manager:") //$NON-NLS-1$
									.append(this).toString(),
							(TdsConnection) null);
		}
	}

	/**
	 * This method returns the list of transaction ids that were prepared but
	 * not yet committed or rolled back.
	 *
	 * @param flags
	 *            One of XAResource.TMNOFLAGS, TMSTARTRSCAN, TMENDRSCAN
	 * @return a list of Xid, or empty if no transaction is in this state
	 */
	public Xid[] recover(int flags) {
		if (dataSource.isLoggingEnabled()) {
			dataSource
					.log(
							new StringBuffer()
									.append("XA_RECOVER (")
									.append(Integer.toHexString(flags)).append(
											") resource manager:") //$NON-NLS-1$
									.append(this).toString(),
							(TdsConnection) null);
		}
		// Vector methods lock the Vector itself. Holding that lock keeps size() and copyInto
		// consistent, so the array cannot be too short. The list is static and spans all data
		// sources.
		synchronized ( recoveryXids ) {
			final Xid[] xids = new Xid[recoveryXids.size()];
			recoveryXids.copyInto(xids);
			return xids;
		}
	}

	/**
	 * <code>prepare</code> will prepare a transaction. This is the first
	 * operation of a two-phase commit. All enlisted connections are prepared;
	 * a second call for the same Xid returns XA_RDONLY.
	 *
	 * @param xid
	 *            The global transaction id.
	 */
	public int prepare(Xid xid) throws XAException {
		TdsXid tdsXid = TdsXid.fromXid(xid);
		XAException ex = null;
		Stack enlisted = (Stack) enlistedByXid.get(tdsXid);
		if (enlisted == null) {
			throwInvalidXid(XAException.XAER_NOTA, tdsXid);
		}
		// A null on top is the prepared marker. A second prepare sends nothing.
		if (enlisted.lastElement() == null) {
			return XAResource.XA_RDONLY;
		}
		for (int i = 0; i < enlisted.size(); i++) {
			try {
				TdsXAConnection pooledXAConnection = (TdsXAConnection) enlisted
						.elementAt(i);
				TdsConnection connection = pooledXAConnection
						.findConnection(tdsXid);
				// The Xid is recorded before the prepare SQL runs, so recover reports it even if
				// that SQL fails. It is added once per enlisted connection.
				recoveryXids.addElement(tdsXid);
				if (connection.logger.isEnabled()) {
					pooledXAConnection.executeXaBytes(
							connection,
							new StringBuffer().append("XA_PREPARE (")
									.append(tdsXid).append(
											") resource manager:")
									.append(pooledXAConnection).append(enlisted).toString(), prepareBytes); //$NON-NLS-1$
				} else {
					pooledXAConnection.executeXaBytes(connection, "", prepareBytes);
				}
			} catch (XAException e) {
				ex = e;
			}
		}
		// Every connection was tried. The branch is marked prepared even when one failed, and the
		// last failure is rethrown.
		enlisted.push(null); // mark as prepared
		if (ex != null) {
			throw ex;
		}
		// XAResource.XA_OK.
		return 0;
	}

	/**
	 * Commits a transaction branch on all enlisted connections.
	 *
	 * @param xid
	 *            The global transaction id.
	 * @param onePhase
	 *            true if it is a one-phase commit.
	 */
	public void commit(Xid xid, boolean onePhase) throws XAException {
		TdsXid tdsXid = TdsXid.fromXid(xid);
		XAException ex = null;
		Stack enlisted = (Stack) enlistedByXid.get(tdsXid);
		if (enlisted == null) {
			throwInvalidXid(XAException.XAER_NOTA, tdsXid);
		}
		// The whole stack is drained, including the prepared marker. onePhase is only logged, so
		// prepared and unprepared branches both run commitBytes.
		while (enlisted.size() > 0) {
			TdsXAConnection pooledXAConnection = (TdsXAConnection) enlisted.pop();
			if (pooledXAConnection != null) {
				try {
					TdsConnection connection = pooledXAConnection
							.findConnection(tdsXid);

					if (!connection.logger.isEnabled()) {
						pooledXAConnection.executeXaBytes(connection, "", commitBytes);
					} else {
						pooledXAConnection.executeXaBytes(
								connection,
								new StringBuffer().append(
										"XA_COMMIT (").append(tdsXid)
										.append(',').append(onePhase).append(
												") resource manager:")
										.append(pooledXAConnection).append(
												enlisted).append(connection).toString(), commitBytes); //$NON-NLS-1$
					}
				} catch (XAException e) {
					ex = e;
				}
				// clear the link connection<->gtrid
				pooledXAConnection.releaseXid(tdsXid);
			}
		}
		// The branch is dropped even if a commit failed; the last failure is rethrown after it.
		enlistedByXid.remove(tdsXid);
		if (ex != null) {
			throw ex;
		}
	}

	/**
	 * Rollback a transaction branch.
	 *
	 * @param xid
	 *            The global transaction id.
	 */
	public void rollback(Xid xid) throws XAException {
		TdsXid tdsXid = TdsXid.fromXid(xid);
		XAException ex = null;
		Stack enlisted = (Stack) enlistedByXid.get(tdsXid);
		if (enlisted == null) {
			throwInvalidXid(XAException.XAER_NOTA, tdsXid);
		}
		// Drained like commit. Each enlisted resource is released even if its rollback fails.
		while (enlisted.size() > 0) {
			TdsXAConnection pooledXAConnection = (TdsXAConnection) enlisted.pop();
			if (pooledXAConnection != null) {
				try {
					TdsConnection connection = pooledXAConnection
							.findConnection(tdsXid);
					if (!connection.logger.isEnabled()) {
						pooledXAConnection.executeXaBytes(connection, "", rollbackBytes);
					} else {
						pooledXAConnection.executeXaBytes(
								connection,
								new StringBuffer().append(
										"XA_ROLLBACK (").append(tdsXid)
										.append(") resource manager:")
										.append(pooledXAConnection).append(enlisted).toString(), rollbackBytes);//$NON-NLS-1$
					}
				} catch (XAException e) {
					ex = e;
				}
				// clear the link connection<->gtrid
				pooledXAConnection.releaseXid(tdsXid);
			}
		}
		enlistedByXid.remove(tdsXid);
		if (ex != null) {
			throw ex;
		}
	}

	/**
	 * Return the transaction timeout in seconds.
	 *
	 * @return the transaction timeout
	 */
	public int getTransactionTimeout() {
		return transactionTimeout;
	}

	/**
	 * Set the current transaction timeout in seconds.
	 *
	 * @param timeout	the transaction timeout
	 */
	public boolean setTransactionTimeout(int timeout) {
		this.transactionTimeout = timeout;
		return true;
	}

	/**
	 * Indicates whether the current resource manager instance is the same as
	 * the one passed as a parameter.
	 *
	 * @param xa resource manager instance
	 * @return indicates whether the instances are the same
	 */
	public boolean isSameRM(XAResource xa) {
		// Resources over the same data source count as one resource manager.
		if (!(xa instanceof TdsXAConnection)) {
			return false;
		}
		// return true if they are the same resource manager.
		return dataSource.equals(((TdsXAConnection) xa).dataSource);
	}

	/**
	 * Always throws. Callers that need a return value follow the call with an unreachable return.
	 */
	private void throwInvalidXid(int cause, TdsXid xid) throws XAException {
		XAException ex = new XAException("The Xid is not valid.(" + xid + ") resource manager:" + this);
		ex.errorCode = cause;
		dataSource.logException(ex, null);
		throw ex;
	}

	/*
	 * Release a physical connection: close it if no transaction is active,
	 * otherwise park it under the current Xid.
	 */
	private void releaseConnection(Connection connection) {
		if (connection == null) {
			return;
		}
		dataSource.log(
				"XA_CONNECTION_FREE", (TdsConnection) null);
		{
			// Outside a branch the physical connection is closed. Inside a branch it stays parked
			// under the Xid, which keeps the open server transaction.
			if (currentXid == null) {
				closeQuietly((TdsConnection) connection);
			} else {
				rebindConnection(currentXid, connection);
			}
			currentConnection = null;
			poolConnection.fireConnectionClosed();
		}
	}

	private void executeXaCall(TdsConnection connection, String logMsg, String exec,
			TdsXid xid) throws XAException {
		try {
            // Without the server tables no Xid is sent, only the plain SQL.
            if (!dataSource.xaEnlisted) {
                executeXaBytes(connection, logMsg, connection.encodeSql(exec));
                return;
            }
			TdsPreparedStatement ps = (TdsPreparedStatement) connection
					.prepareCall(exec);
			// Each part is at most 64 bytes, the Xid limits, and shorter parts are zero-padded. A
			// 16-byte gtrid fills bytes 0..15, 16..63 stay zero, and the qualifier starts at byte
			// 64.
			byte[] gtrid_bytes = xid.getGlobalTransactionId();
			byte[] bqual_bytes = xid.getBranchQualifier();

			{
				// gtrid in the first 64 bytes, branch qualifier in the second 64 bytes
				byte[] rdata = new byte[128];
				System.arraycopy(gtrid_bytes, 0, rdata, 0, gtrid_bytes.length);
				System
						.arraycopy(bqual_bytes, 0, rdata, 64,
								bqual_bytes.length);
				/* start transaction or bind session */
				ps.setBytes(1, rdata);
				// Sending the request and reading its results under the connection's lock keeps
				// other users of the same connection from interleaving.
				synchronized (connection) {
					connection
							.sendPreparedRequest(
							   (byte) 1,
							   ps.requestBytes, ps.paramTypes, ps.paramValues, ps.paramOptions, ps.requestBytes.length);
					connection
							.logger
							.log(
							   logMsg,
							   connection);
					connection.logger.log(exec, connection);
					connection
							.readResults(
							   null,
								null, null);
				}
			}
		} catch (SQLException e) {
			if (dataSource != null) {
					dataSource.logException(e, (TdsConnection) null);
			}
			throw new XAException(e.getMessage());
		}
	}

    private void executeXaBytes(TdsConnection connection, String logMsg, byte[] bytes) throws XAException {
        try {
            // Same lock as executeXaCall. A SQLException is logged and surfaces as an XAException
            // without error code.
            synchronized (connection) {
                connection.sendRequest((byte) 1, bytes, null);
                connection.logger.log(logMsg, connection);
                connection.readResults(null, null, null);
            }
        } catch (SQLException e) {
            if (dataSource != null) {
                dataSource.logException(e, (TdsConnection) null);
            }
            throw new XAException(e.getMessage());
        }
    }
	/**
	 * push a TdsXAConnection on the stack of connections associated to the given gtrid.
	 *
	 * @param xid The global transaction id.
	 */
	private void pushEnlisted(TdsXid xid) {
		// The stack is created on first enlistment. It collects every TdsXAConnection that started
		// this Xid.
		Stack enlisted = (Stack) enlistedByXid.get(xid);
		if (enlisted == null) {
			enlisted = new Stack();
			enlistedByXid.put(xid, enlisted);
		}
		enlisted.push(this);
	}

	/**
	 * Returns the connection assigned to the given TdsXid. If this XID does
	 * not belong to a current connection, an XAException is thrown.
	 *
	 * @param xid The global transaction id.
	 * @exception XAException
	 *                If the TdsXid has no connection.
	 */
	private TdsConnection findConnection(TdsXid tdsXid) throws XAException {
		// The active branch wins. If the current Xid matches but no proxy exists, the parked map
		// is tried.
		if (currentXid != null && tdsXid.equals(currentXid)) {
			if (currentConnection != null) {
				return (TdsConnection) currentConnection.connection;
			}
		}
		TdsConnection pooledConnection = (TdsConnection) connectionsByXid
				.get(tdsXid);
		if (pooledConnection != null) {
			return pooledConnection;
		}
		throwInvalidXid(XAException.XAER_NOTA, tdsXid);
		return null; // never
	}

	/**
	 * Unmap this TdsXAConnection from the current transaction and park the underlying connection under the Xid.
	 * This call does not close the logical connection.
	 *
	 * @param tdsXid the TdsXid
	 * @param con the underlying TdsConnection
	 */
	private void rebindConnection(TdsXid tdsXid, Connection con) {
		// Only the active branch can be parked; any other Xid or a null connection is ignored.
		if (!tdsXid.equals(currentXid) || con == null) {
			return;
		}
		currentXid = null;
		if (currentConnection != null
				&& currentConnection.connection == con) {
			// The proxy gets a fresh connection so the application handle works outside the
			// branch. If that fails, the proxy is left empty and getConnection or start opens one
			// later.
			try {
				currentConnection.connection = openConnection();
			} catch (SQLException e) {
				dataSource.logException(e, (TdsConnection) null); //open connection fails
				currentConnection.connection = null;
			}
		}
		connectionsByXid.put(tdsXid, con);
	}

	/**
	 * Remove all references of the given Xid from this TdsXAConnection.
	 *
	 * @param tdsXid the TdsXid
	 */
	private void releaseXid(TdsXid tdsXid) {

		// A branch never ended keeps its connection in the proxy; only local transactions are
		// allowed again. A parked connection is closed instead of being returned to the idle
		// stack.
		if (tdsXid.equals(currentXid)) {
			if (currentConnection != null) {
				((TdsConnection) currentConnection.connection)
						.localTransactionAllowed = true;
				currentConnection.isDistributedTransaction = false;
			}
			currentXid = null;
		} else {
			TdsConnection pooledConnection = (TdsConnection) connectionsByXid
					.get(tdsXid);
			if (pooledConnection != null) {
				pooledConnection.localTransactionAllowed = true;
				// close the connection parked under this Xid
				closeQuietly(pooledConnection);
			}
		}
		recoveryXids.removeElement(tdsXid);
		connectionsByXid.remove(tdsXid);
	}

	// resource handling

	/**
	 * @return an open idle connection or a new connection from the parent datasource
	 */
	private TdsConnection openConnection() throws SQLException {
		TdsConnection conn = pollIdleConnection();

        // A closed idle connection is dropped and a new one connected; the stack is not polled
        // again.
        if (conn != null && !conn.isClosed()) {
            return conn;
        }
        return (TdsConnection) dataSource.connect("jdbc:inetdae", poolConnection.properties);
	}

	private static void closeQuietly(TdsConnection conn) {
		// Throwable is swallowed, so a null connection is accepted.
		try {
			conn.close();
		} catch (Throwable e) {
		}
	}

	/**
	 * @return a connection from the idleConnections pool or null
	 */
	private TdsConnection pollIdleConnection() {
		Stack connections = (Stack) idleConnections.get(dataSource);
		if (connections == null) {
			return null;
		}
		try {
			// pop on an empty stack throws, which is reported as null.
			return (TdsConnection) connections.pop();
		} catch (Throwable e) {
			return null;
		}
	}

    public void addConnectionEventListener(ConnectionEventListener listener) {
        poolConnection.addConnectionEventListener(listener);
    }

    public void removeConnectionEventListener(ConnectionEventListener listener) {
        poolConnection.removeConnectionEventListener(listener);
    }
}
