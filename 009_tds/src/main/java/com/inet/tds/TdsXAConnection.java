/*
 * Serves as both the pooled XA connection and its XA resource for a TDS server, binding each Xid
 * to one physical TdsConnection. start runs a begin script and pushes this resource onto a static
 * per-Xid stack, end parks the branch's connection in connectionsByXid and gives the handle a
 * fresh one, and prepare, commit and rollback walk that stack across every resource enlisted for
 * the Xid, running byte scripts on each one's connection. When the constructor finds or creates
 * the lookup tables in master, start uses a session-binding script keyed by the Xid and commit
 * parks the session token. Idle physical connections come from a static stack kept per data
 * source.
 */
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

public abstract class TdsXAConnection implements XAConnection, XAResource {

  /**
   * Handle given to the caller; its connection field is the physical connection bound right now,
   * and it can be null after close or after a failed replacement in parkConnection.
   */
  private AbstractProxyConnection activeConn;
  /**
   * The handle returned last by getConnection; if it is still the active handle on the next call,
   * a warning is logged and the handle loses its connection.
   */
  private AbstractProxyConnection lastWrapped;
  private XDataSource dataSource;
  private boolean closed;
  /**
   * Per instance: Xids whose branch was parked by end, mapped to the physical connection that
   * still holds that branch's server transaction.
   */
  private Hashtable connectionsByXid = new Hashtable();
  /**
   * Static and keyed by data source; each value is a Stack of TdsConnection that
   * pollIdleConnection pops from.
   */
  private static Hashtable idleConnections = new Hashtable();
  /**
   * Static and keyed by XidImpl; each value is a Stack of the TdsXAConnection instances enlisted
   * by start, and prepare pushes a null on top to mark the Xid prepared.
   */
  private static Hashtable enlistedStacks = new Hashtable();
  /**
   * Static, so recover lists Xids prepared through any instance; prepare adds one entry per
   * enlisted resource and forgetBranch removes one entry per call.
   */
  private static Vector preparedXids = new Vector();
  protected final AbstractPooledConnection pooledConn;
  /**
   * Branch associated with this resource now; while it is set, start accepts only a join or resume
   * of this same Xid.
   */
  private XidImpl currentXid;
  private int flags;
  /**
   * These three scripts are encoded once by the constructor and sent as raw batches, so no SQL
   * text is encoded at transaction time.
   */
  private final byte[] commitScript;
  private final byte[] prepareScript;
  private final byte[] rollbackScript;
  private int timeoutSeconds;

  private static final String beginBranchSql = "WHILE @@TRANCOUNT >0 COMMIT TRAN WHILE @@TRANCOUNT <2 BEGIN TRAN";

  /**
   * Takes a 128-byte parameter built from the Xid. If no token is stored for it, it opens
   * transactions to level 2, gets a bind token and stores it; otherwise it binds to the stored
   * session, and if that fails it gets and stores a new token and binds to that one. Connections
   * that start the same Xid thus share one server transaction.
   */
  private static final String bindSessionSql = "DECLARE @gtrid varbinary(128) SELECT  @gtrid=? DECLARE @sessiontoken varchar(255) SELECT @sessiontoken=sessiontoken FROM master.dbo.sysglobaltransactions WITH (NOLOCK) WHERE gtrid=@gtrid IF @sessiontoken IS NULL BEGIN WHILE @@TRANCOUNT<2 BEGIN TRAN EXEC sp_getbindtoken @sessiontoken OUTPUT INSERT INTO master.dbo.sysglobaltransactions WITH (ROWLOCK)(gtrid,sessiontoken) VALUES(@gtrid,@sessiontoken) END ELSE BEGIN EXEC sp_bindsession @sessiontoken IF @@ERROR>0 BEGIN WHILE @@TRANCOUNT<2 BEGIN TRAN EXEC sp_getbindtoken @sessiontoken OUTPUT UPDATE master.dbo.sysglobaltransactions WITH (ROWLOCK) SET sessiontoken=@sessiontoken WHERE gtrid=@gtrid EXEC sp_bindsession @sessiontoken END END";

  private static final String commitTranSql = "WHILE @@TRANCOUNT >0 COMMIT TRAN";
  /**
   * Used as the prepare script: it commits only the nested level opened by the begin script and
   * leaves one transaction open.
   */
  private static final String commitNestedSql = "WHILE @@TRANCOUNT >1 COMMIT TRAN";

  /**
   * The script to save the bind token of an open transaction, commit all open transactions,
   * unbind the session and record the token for a later cleanup.
   */

  private static final String parkSessionSql =
      "DECLARE @sessiontoken varchar(255) " +
          "IF @@TRANCOUNT>0 EXEC sp_getbindtoken @sessiontoken OUTPUT " +
          "WHILE @@TRANCOUNT >0 COMMIT TRAN " +
          "EXEC sp_bindsession NULL " +
          "IF @sessiontoken IS NOT NULL INSERT INTO master.dbo.sysglobaltransactionsold WITH (ROWLOCK)(sessiontoken) VALUES(@sessiontoken)";

  /**
   * Rolls back every level and also unbinds the session, which matters after bindSessionSql bound
   * it.
   */
  private static final String rollbackAllSql = "WHILE @@TRANCOUNT >0 ROLLBACK TRAN EXEC sp_bindsession NULL";

  TdsXAConnection(XDataSource dataSource, Properties props) throws SQLException {
    pooledConn = PoolDriver.factory.createPooledConn(null, props, null);
    this.dataSource = dataSource;
    // This connection serves only the setup below and is closed once the scripts are encoded.
    TdsConnection tdsConn = acquireConnection();
    // create the lookup tables once if needed; failures are only reported if the tables are not available
    synchronized (dataSource) {
    // transactionManaged is set before the attempt and read under the lock on dataSource, so only
    // the first instance per data source runs the setup, even when that setup fails.
    if (!dataSource.transactionManaged) {
      dataSource.transactionManaged = true;
      try { // create the tables in master if they do not exist yet
        synchronized (tdsConn) {
          tdsConn.sendRawBytes(TdsConnection.tokenSqlBatch,
              tdsConn.encodeString("if not exists (SELECT * FROM master.dbo.sysobjects WHERE id = object_id('master.dbo.sysglobaltransactions')) " +
                  "BEGIN " +
                  "CREATE TABLE master.dbo.sysglobaltransactions(gtrid varbinary(128) NOT NULL,sessiontoken varchar(255) NOT NULL) " +
                  "ALTER TABLE master.dbo.sysglobaltransactions WITH NOCHECK ADD CONSTRAINT gtrid PRIMARY KEY CLUSTERED(gtrid) " +
                  "END " +
                  "if not exists (SELECT * FROM master.dbo.sysobjects WHERE id = object_id('master.dbo.sysglobaltransactionsold')) " +
                  "BEGIN " +
                  "CREATE TABLE master.dbo.sysglobaltransactionsold(sessiontoken varchar(255) NOT NULL) " +
                  "END"), null);
          TdsStatement st = null;
          tdsConn.readResponse(st, null, null);
          // Reached only if the create batch was sent and its response read without an exception,
          // so xaEnlisted means the tables are usable; it selects bindSessionSql in start and
          // parkSessionSql for commit.
          dataSource.xaEnlisted = true;
          // clean up old tokens; a failure here does not matter as long as the tables exist
          String cleanup =
              "DELETE FROM master.dbo.sysglobaltransactions WHERE sessiontoken IN " +
                  "(SELECT sessiontoken FROM master.dbo.sysglobaltransactionsold) " +
                  "DELETE FROM master.dbo.sysglobaltransactionsold";
          // Deletes the stored Xid rows whose tokens parkSessionSql recorded as old, then empties
          // the old-token table.
          tdsConn.sendRawBytes(TdsConnection.tokenSqlBatch, tdsConn.encodeString(cleanup), null);
          st = TdsDriver.factory.createStatement(tdsConn);
          // Only this cleanup response is read with a statement carrying a 30-second timeout; the
          // create batch above is read with a null statement.
          st.setQueryTimeout(30);
          tdsConn.readResponse(st, null, null);
        }
      }
      catch (Exception lookupFailure) {
        // A failure after xaEnlisted is set, such as in the cleanup, is dropped silently; only a
        // failure to set up the tables is printed.
        if (!dataSource.xaEnlisted) {
          lookupFailure.printStackTrace();
        }
      }
    }
    }
    // With the tables, commit ends every level and records the session token for a later cleanup;
    // without them it only commits every level.
    commitScript = tdsConn.encodeString(dataSource.xaEnlisted ? parkSessionSql :
        commitTranSql);
    prepareScript = tdsConn.encodeString(commitNestedSql);
    rollbackScript = tdsConn.encodeString(rollbackAllSql);
    closeQuietly(tdsConn);
  }

  public XAResource getXAResource() {
    return this;
  }

  public Connection getConnection() throws SQLException {
    dataSource.log("XA_CONNECTION_GET", null);
    if (closed) {
      throw TdsDriver.factory.createException(null, "XAConnection has already been closed.", "0S801");
    }
    // No handle yet, or its connection was taken: wrap an idle or newly connected physical
    // connection.
    if (activeConn == null || activeConn.connection == null) {
      AbstractProxyConnection pconn =
          PoolDriver.factory.createPConnection(acquireConnection(), pooledConn, pooledConn.properties.getProperty("poolurl"));
      activeConn = pconn;
      lastWrapped = pconn;
      return pconn;
    }
    if (activeConn == lastWrapped) {
      dataSource.log(new SQLWarning("[TDS Driver]The last wrapped connection was not closed by the user; it has been closed now."), null);
    }
    // The physical connection moves to a new handle and the old handle's reference is cleared, so
    // the old handle cannot reach it; the distributed flag carries over.
    AbstractProxyConnection pconn =
        PoolDriver.factory.createPConnection(activeConn.connection, pooledConn, pooledConn.properties.getProperty("poolurl"));
    pconn.isDistributedTransaction = activeConn.isDistributedTransaction;
    activeConn.connection = null;
    activeConn = pconn;
    lastWrapped = activeConn;
    return activeConn;
  }

  public void close() {
    dataSource.log("XA_CONNECTION_CLOSE", null);
    closed = true;
    // If activeConn or its connection is null, the dereference throws and the empty catch moves
    // straight on to draining idle connections.
    try {
      activeConn.connection.close();
      activeConn.connection = null;
    }
    catch (Exception e) {
    }
    try {
      TdsConnection tdsConnection;
      // Drains and closes the shared idle stack for this data source, including connections other
      // instances of the same data source would have reused.
      while ((tdsConnection = pollIdleConnection()) != null) {
        tdsConnection.close();
      }
    }
    catch (Exception e) {
    }
  }

  /**
   * With a current Xid, only TMJOIN or TMRESUME of that same Xid is accepted, and it does nothing
   * more. An Xid parked by end is reattached, closing the handle's current connection. Otherwise
   * the begin script runs with autocommit off, and this resource is enlisted once it succeeded.
   */
  public void start(Xid xid, int flags) throws XAException {
    TdsConnection tdsConn;
    XidImpl xid2 = null;
    try {
      // raiseInvalidXid always throws, so a null result never reaches the code below.
      xid2 = XidImpl.fromXid(xid);
      if (xid2 == null)
        raiseInvalidXid(XAException.XAER_NOTA, xid2);
      if (currentXid != null) {
        // only a join or resume of the current transaction is allowed
        if (flags != XAResource.TMRESUME && flags != XAResource.TMJOIN || !xid2.equals(currentXid)) {
          dataSource.log("XA_START (" + xid2 + ',' + Integer.toHexString(flags) +
              ") resource manager:" + this, null);
          XAException xae = new XAException("Multiple transactions are not supported.");
          xae.errorCode = XAException.XAER_INVAL;
          throw xae;
        }
        if (dataSource.isLogging()) {
          dataSource.log("XA_START (" + xid2 + ',' + Integer.toHexString(flags) +
              ") resource manager:" + this, null);
        }
        return;
      }
      // An Xid parked by end on this instance is reattached without running a script or enlisting
      // again, since the first start already enlisted it.
      tdsConn = (TdsConnection) connectionsByXid.get(xid2);
      if (tdsConn != null) {
        if (activeConn == null) {
          activeConn = PoolDriver.factory.createPConnection(tdsConn, pooledConn, pooledConn.properties.getProperty("poolurl"));
          activeConn.isDistributedTransaction = true;
        }
        // The handle's previous physical connection is closed before the parked one takes its
        // place, so the handle holds only the branch connection.
        if (activeConn.connection != tdsConn) { // first close the current connection
          closeQuietly((TdsConnection) activeConn.connection);
          activeConn.connection = tdsConn;
          activeConn.isDistributedTransaction = true;
        }
        currentXid = xid2;
        if (dataSource.isLogging()) {
          dataSource.log("XA_START (" + xid2 + ',' + Integer.toHexString(flags) +
              ") resource manager:" + this, null);
        }
        return;
      }
      // create a new connection if there is none assigned
      if (activeConn == null) {
        // getConnection creates the handle and also sets lastWrapped to it.
        getConnection();
      }
      if (activeConn.connection == null)
        activeConn.connection = acquireConnection();
      tdsConn = (TdsConnection) activeConn.connection;
      if (activeConn != null) {
        activeConn.isDistributedTransaction = true;
        ((TdsConnection) activeConn.connection).autoCommit = false;
      }
      String beginScript =
          dataSource.xaEnlisted ? bindSessionSql : beginBranchSql;
      if (dataSource.isLogging()) {
        executeBranchScript(tdsConn, "XA_START (" + xid2 + ',' +
            Integer.toHexString(flags) + ") resource manager:" + this + ' ' + tdsConn, beginScript, xid2);
      }
      else {
        executeBranchScript(tdsConn, "", beginScript, xid2);
      }
      // Enlisting and setting currentXid happen only after the begin script succeeded; if it
      // throws, this resource stays without a current Xid.
      enlistStack(xid2);
      currentXid = xid2;
    }
    catch (Exception t) {
      if (t instanceof XAException) {
        throw (XAException) t;
      }
      dataSource.log((Throwable) t, null);
      throw new XAException(t.getMessage());
    }
  }

  public void end(Xid xid, int flags) throws XAException {
    XidImpl xid2 = XidImpl.fromXid(xid);
    // findConnection throws XAER_NOTA for an Xid this instance does not know, before anything is
    // parked.
    TdsConnection tdsConn = findConnection(xid2);
    if (dataSource.isLogging()) {
      dataSource.log("XA_END (" + xid2 + ',' + Integer.toHexString(flags) +
          ") resource manager:" + this, null);
    }
    // flags is only logged, so every end flag parks the same way; parkConnection does nothing
    // unless xid2 is the current Xid.
    parkConnection(xid2, tdsConn);
  }

  public void forget(Xid xid) throws XAException {
    XidImpl xid2 = XidImpl.fromXid(xid);
    // Only checks that this instance knows the Xid; nothing is removed.
    findConnection(xid2);
    if (dataSource.isLogging())
      dataSource.log("XA_FORGET (" + xid2 + ") resource manager:" + this, null);
  }

  public Xid[] recover(int flags) {
    if (dataSource.isLogging()) {
      dataSource.log("XA_RECOVER (" + Integer.toHexString(flags) +
          ") resource manager:" + this, null);
    }
    Xid[] ret;
    // flags is only logged; the copy is taken under the vector's lock so the returned array does
    // not change with later prepares or commits.
    synchronized (preparedXids) {
      ret = new Xid[preparedXids.size()];
      preparedXids.copyInto(ret);
    }
    return ret;
  }

  public int prepare(Xid xid) throws XAException {
    XidImpl xid2 = null;
    XAException lastException = null;
    Stack stack;
    xid2 = XidImpl.fromXid(xid);
    stack = (Stack) enlistedStacks.get(xid2);
    if (stack == null)
      raiseInvalidXid(XAException.XAER_NOTA, xid2);
    // a null on top of the stack marks an already prepared transaction
    if (stack.lastElement() == null) {
      // A second prepare of the same Xid returns read-only without sending the script again.
      return XAResource.XA_RDONLY;
    }
    for (int i = 0; i < stack.size(); i++) {
      TdsXAConnection enlisted = (TdsXAConnection) stack.elementAt(i);
      try {
        TdsConnection tdsConn = enlisted.findConnection(xid2);
        // The Xid is added before the script runs, so it stays listed for recover even when that
        // resource's prepare fails.
        preparedXids.addElement(xid2);
        if (tdsConn.driver.isLogging()) {
          enlisted.executeBytesScript(tdsConn, "XA_PREPARE (" + xid2 + ") resource manager:" + enlisted + stack, prepareScript);
        }
        else {
          enlisted.executeBytesScript(tdsConn, "", prepareScript);
        }
      }
      catch (XAException e) {
        lastException = e;
      }
    }
    // The prepared marker is pushed even when some resource failed, and only the last failure is
    // thrown.
    stack.push(null);
    if (lastException != null) {
      throw lastException;
    }
    return XAResource.XA_OK;
  }

  /**
   * Pops every entry, including the prepared marker. onePhase is only logged. A failing resource
   * still has its branch forgotten, and the Xid entry is removed either way.
   */
  public void commit(Xid xid, boolean onePhase) throws XAException {
    // Every entry is popped, so resources are handled in reverse enlist order, and the null marker
    // from prepare is skipped.
    XidImpl xid2 = null;
    XAException lastException = null;
    Stack stack;
    xid2 = XidImpl.fromXid(xid);
    stack = (Stack) enlistedStacks.get(xid2);
    if (stack == null)
      raiseInvalidXid(XAException.XAER_NOTA, xid2);
    // commit all, the last exception is thrown, earlier ones are lost
    for (; stack.size() > 0; ) {
      TdsXAConnection enlisted = (TdsXAConnection) stack.pop();
      if (enlisted != null) {
        try {
          TdsConnection tdsConn = enlisted.findConnection(xid2);
          if (tdsConn.driver.isLogging()) {
            enlisted.executeBytesScript(tdsConn, "XA_COMMIT (" + xid2 + ','
                + onePhase + ") resource manager:" + enlisted + stack + tdsConn, commitScript);
          }
          else {
            enlisted.executeBytesScript(tdsConn, "", commitScript);
          }
        }
        catch (XAException e) {
          lastException = e;
        }
        // The branch is forgotten even when its commit failed, so the Xid can never be committed
        // again through this stack.
        enlisted.forgetBranch(xid2);
      }
    }
    // The stack is removed once emptied, so a later commit, rollback or prepare of the same Xid
    // gets XAER_NOTA.
    enlistedStacks.remove(xid2);
    if (lastException != null)
      throw lastException;
  }

  public void rollback(Xid xid) throws XAException {
    XidImpl xid2 = null;
    XAException lastException = null;
    Stack stack;
    xid2 = XidImpl.fromXid(xid);
    stack = (Stack) enlistedStacks.get(xid2);
    // Works as commit does but sends rollbackScript; a branch that is never prepared is rolled
    // back just the same.
    if (stack == null)
      raiseInvalidXid(XAException.XAER_NOTA, xid2);
    // rollback all, the last exception is thrown, earlier ones are lost
    for (; stack.size() > 0; ) {
      TdsXAConnection enlisted = (TdsXAConnection) stack.pop();
      if (enlisted != null) {
        try {
          TdsConnection tdsConn = enlisted.findConnection(xid2);
          if (tdsConn.driver.isLogging()) {
            enlisted.executeBytesScript(tdsConn, "XA_ROLLBACK (" + xid2 + ") " +
                "resource manager:"
                + enlisted + stack, rollbackScript);
          }
          else {
            enlisted.executeBytesScript(tdsConn, "", rollbackScript);
          }
        }
        catch (XAException e) {
          lastException = e;
        }
        enlisted.forgetBranch(xid2);
      }
    }
    enlistedStacks.remove(xid2);
    if (lastException != null)
      throw lastException;
  }

  public int getTransactionTimeout() {
    return timeoutSeconds;
  }

  public boolean setTransactionTimeout(int secs) {
    // The value is stored and returned only; nothing here applies it to the server, and every
    // value is accepted.
    this.timeoutSeconds = secs;
    return true;
  }

  public boolean isSameRM(XAResource xares) {
    if (!(xares instanceof TdsXAConnection)) {
      return false;
    }
    // Any two instances sharing one data source count as the same resource manager.
    return dataSource.equals(((TdsXAConnection) xares).dataSource);
  }

  private void raiseInvalidXid(int errorCode, XidImpl xid2) throws XAException {
    XAException xae = new XAException("The Xid is not valid." + '('
        + xid2 + ") resource manager:" + this);
    // The code is always XAER_NOTA, whatever is passed as errorCode.
    xae.errorCode = XAException.XAER_NOTA;
    dataSource.log(xae, null);
    throw xae;
  }

  private void freeConnection(Connection conn) {
    if (conn == null)
      return;
    dataSource.log("XA_CONNECTION_FREE", null);
    if (currentXid == null) {
      closeQuietly((TdsConnection) conn);
    }
    else {
      boolean borrowed = activeConn != null && activeConn.connection == conn;
      parkConnection(currentXid, conn);
      if (borrowed && activeConn.connection != null)
        closeQuietly((TdsConnection) activeConn.connection);
    }
    activeConn = null;
    pooledConn.fireConnectionClosed();
  }

  /**
   * Without the lookup tables, beginBranchSql is sent as plain text; with them, bindSessionSql is
   * sent with one binary parameter.
   */
  private void executeBranchScript(TdsConnection conn, String msg, String sql, XidImpl xid2) throws XAException {
    TdsPreparedStatement2 stmt;
    try {
      if (!dataSource.xaEnlisted) {
        executeBytesScript(conn, msg, conn.encodeString(sql));
        return;
      }
      // the parameter holds the global transaction id in the first and the branch qualifier in the second 64 bytes
      stmt = (TdsPreparedStatement2) conn.prepareCall(sql);
      byte[] globalTransactionId = xid2.getGlobalTransactionId();
      byte[] branchQualifier = xid2.getBranchQualifier();
      // The global id fills bytes from 0 and the branch qualifier bytes from 64, the rest staying
      // zero; for a 3-byte id and a 2-byte qualifier, bytes 0-2 and 64-65 are set.
      byte[] gtrid = new byte[128];
      System.arraycopy(globalTransactionId, 0, gtrid, 0, globalTransactionId.length);
      System.arraycopy(branchQualifier, 0, gtrid, 64, branchQualifier.length);
      stmt.setBytes(1, gtrid);
      synchronized (conn) {
        // Sending, logging and reading the response happen under the connection's lock, so no
        // other request is interleaved with this batch.
        conn.sendParams(TdsConnection.tokenSqlBatch, stmt.paramValues, stmt.paramScales, stmt.parameterTypes, stmt.paramSet, stmt.paramValues.length);
        conn.driver.log(msg, conn);
        conn.driver.log(sql, conn);
        conn.readResponse(null, null, null);
      }
    }
    catch (SQLException t) {
      if (dataSource != null)
        dataSource.log((Throwable) t, null);
      // Unlike executeBytesScript, this exception keeps its default error code.
      throw new XAException(t.getMessage());
    }
  }

  private void executeBytesScript(TdsConnection conn, String msg, byte[] sql) throws XAException {
    try {
      synchronized (conn) {
        conn.sendRawBytes(TdsConnection.tokenSqlBatch, sql, null);
        conn.driver.log(msg, conn);
        conn.readResponse(null, null, null);
      }
    }
    catch (SQLException t) {
      if (dataSource != null)
        dataSource.log((Throwable) t, null);
      XAException xae = new XAException(t.getMessage());
      // Every SQL failure of a byte script is reported as a resource manager error.
      xae.errorCode = XAException.XAER_RMERR;
      throw xae;
    }
  }

  private void enlistStack(XidImpl xid2) {
    Stack stack;
    // Locking the static table lets two instances enlisting in the same Xid at once push onto a
    // single stack.
    synchronized (enlistedStacks) {
      stack = (Stack) enlistedStacks.get(xid2);
      if (stack == null) {
        enlistedStacks.put(xid2, stack = new Stack());
      }
      stack.push(this);
    }
  }

  private TdsConnection findConnection(XidImpl xid2) throws XAException {
    // find the connection, return the active or idle connection or throw error no transaction
    TdsConnection tdsConnection;
    // The current Xid maps to the handle's connection, which can be null; any other Xid must have
    // been parked.
    if (currentXid != null && xid2.equals(currentXid) && activeConn != null)
      return (TdsConnection) activeConn.connection;
    if ((tdsConnection = (TdsConnection) connectionsByXid.get(xid2)) != null) {
      return tdsConnection;
    }
    else {
      raiseInvalidXid(XAException.XAER_NOTA, xid2);
    }
    return null; // make compile happy
  }

  private void parkConnection(XidImpl xid2, Connection conn) {
    // Only the current Xid is parked; any other Xid, or a null connection, leaves everything
    // unchanged.
    if (!xid2.equals(currentXid) || conn == null) {
      return;
    }
    currentXid = null;
    // put into map and replace with another connection
    if (activeConn != null && activeConn.connection == conn) {
      try {
        // The handle gets a fresh connection so the caller keeps a usable handle while the parked
        // connection holds the branch.
        activeConn.connection = acquireConnection();
      }
      catch (SQLException e) {
        // log the failure
        dataSource.log((Throwable) e, null);
        // On failure the handle keeps no connection, and the next getConnection wraps a new one.
        activeConn.connection = null;
      }
    }
    connectionsByXid.put(xid2, conn);
  }

  private void forgetBranch(XidImpl xid2) {
    // The current branch keeps its connection on the handle with autocommit restored; a parked
    // branch's connection is closed instead.
    if (xid2.equals(currentXid)) {
      if (activeConn != null) {
        ((TdsConnection) activeConn.connection).autoCommit = true;
        activeConn.isDistributedTransaction = false;
      }
      currentXid = null;
    }
    else {
      TdsConnection tdsConn = (TdsConnection) connectionsByXid.get(xid2);
      if (tdsConn != null) {
        tdsConn.autoCommit = true;
        closeQuietly(tdsConn);
      }
    }
    // remove the assigned XID so another transaction can be started
    preparedXids.removeElement(xid2);
    // Removing the entry lets the same Xid be started fresh on this instance again.
    connectionsByXid.remove(xid2);
  }

  /**
   * Takes an idle connection for this data source. If no idle connection is
   * available or it is closed, a new connection is created.
   */

  private TdsConnection acquireConnection() throws SQLException {
    TdsConnection tdsConnection = pollIdleConnection();
    if (tdsConnection == null || tdsConnection.isClosed()) {
      // Connects with the pooled properties when the idle stack is empty or its top connection is
      // closed; a closed connection that was popped is simply dropped.
      return (TdsConnection) dataSource.connect("jdbc:inetdae", pooledConn.properties);
    }
    return tdsConnection;
  }

  private static void closeQuietly(TdsConnection tdsConnection) {
    try {
      tdsConnection.close();
    }
    catch (Throwable ignored) {
    }
  }

  /**
   * Returns an idle connection of this data source or null if no
   * connections are available.
   */

  private TdsConnection pollIdleConnection() {
    Stack stack;
    if ((stack = (Stack) idleConnections.get(dataSource)) == null) {
      return null;
    }
    // take an available connection
    try {
      // Popping an empty stack throws, and that is caught, so an empty stack gives null just like
      // a missing one.
      return (TdsConnection) stack.pop();
    }
    catch (Throwable ignored) {
    }
    return null;
  }

  /**
   * Adds a <CODE>ConnectionEventListener</CODE> that will be notified of
   * connection events.
   *
   * @param listener The listener to add.
   */

  public void addConnectionEventListener(ConnectionEventListener listener) {
    pooledConn.addConnectionEventListener(listener);
  }

  /**
   * Removes a <CODE>ConnectionEventListener</CODE> from the set of components
   * that are notified of connection events.
   *
   * @param listener The listener to remove.
   */

  public void removeConnectionEventListener(ConnectionEventListener listener) {
    pooledConn.removeConnectionEventListener(listener);
  }
}
