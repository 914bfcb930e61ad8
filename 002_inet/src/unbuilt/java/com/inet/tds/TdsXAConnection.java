/*
 * Implements an XA resource over TDS connections so a transaction manager can tie one physical
 * connection to each transaction branch and finish it with SQL batches. getConnection hands out
 * proxy wrappers around the current connection. start binds that connection to a branch, either by
 * opening nested transactions or, when the global transaction tables exist, by sharing a bound
 * server session keyed on the Xid. end parks the branch connection in branchConnections and gives
 * the wrapper a fresh one. The static enlistedStacks map gathers the resources started under a
 * Xid, so prepare, commit or rollback on any one of them acts on all of them.
 */
package com.inet.tds;

import com.inet.pool.ConnectionPool;
import com.inet.pool.PoolDriver;
import com.inet.pool.ProxyConnection;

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
     * Wrapper given to the application; its connection field is swapped when a branch is parked or
     * resumed, and getConnection replaces the wrapper with a clone on each later call.
     */
    private ProxyConnection pooledConnection;
    /**
     * Wrapper most recently returned by getConnection; if it is still the live wrapper when
     * another is requested, a warning is logged before the clone takes over.
     */
    private ProxyConnection lastConnection;
    private XDataSource dataSource;
    /**
     * Set by close; getConnection throws once it is true.
     */
    private boolean closed;

    // connections of branches that were ended on this resource, keyed on Xid
    private Hashtable branchConnections = new Hashtable();

    // System controlled stack of free connections
    private static Hashtable idleConnections = new Hashtable();

    // stacks of enlisted resources keyed on Xid
    private static Hashtable enlistedStacks = new Hashtable();

    /**
     * Xids prepared on any resource in this JVM; recover returns a snapshot and removeBranch drops
     * the entry when the branch finishes.
     */
    private static Vector preparedXids = new Vector();
    /**
     * Pool built from the URL properties; it supplies the connect properties and "poolurl" for
     * wrappers and receives the listener registrations.
     */
    protected final ConnectionPool poolHandle;
    private TdsXid currentXid;
    /**
     * Association state: ASSOCIATED after start, PREPARED after prepare, DELISTED after
     * removeBranch on the current branch.
     */
    private int xaState;
    private final int XA_DELISTED = 0;
    private final int XA_PREPARED = 1;
    private final int XA_ASSOCIATED = 2;
    /**
     * Batches encoded once in the constructor with the connection's string encoding; commitSql
     * depends on whether the global transaction tables were set up.
     */
    final private byte[] commitSql;
    final private byte[] prepareSql;
    final private byte[] rollbackSql;
    int transactionTimeout;

    private static final String startTranSql = "WHILE @@TRANCOUNT >0 COMMIT TRAN " + "WHILE @@TRANCOUNT <2 BEGIN TRAN";
    /**
     * Reads the session token stored for the Xid parameter. With none, it opens two transaction
     * levels, gets a bind token and stores it; otherwise it binds to the stored session, and if
     * binding fails it opens a new transaction, stores a fresh token and binds to that. Branches
     * of one global transaction thereby share one server transaction.
     */
    private static final String bindSessionSql =
        "DECLARE @gtrid varbinary(64) SELECT  @gtrid=? " + "DECLARE @sessiontoken varchar(255) "
            + "SELECT @sessiontoken=sessiontoken FROM master.dbo.sysglobaltransactions WITH (NOLOCK) WHERE gtrid=@gtrid "
            + "IF @sessiontoken IS NULL " + "BEGIN " + "WHILE @@TRANCOUNT<2 "
            + "BEGIN TRAN EXEC sp_getbindtoken @sessiontoken OUTPUT "
            + "INSERT INTO master.dbo.sysglobaltransactions WITH (ROWLOCK)(gtrid,sessiontoken) VALUES(@gtrid,@sessiontoken) "
            + "END " + "ELSE " + "BEGIN " + "EXEC sp_bindsession @sessiontoken "
            + "IF @@ERROR>0 " + "BEGIN "
            + "WHILE @@TRANCOUNT<2 "
            + "BEGIN TRAN EXEC sp_getbindtoken @sessiontoken OUTPUT "
            + "UPDATE master.dbo.sysglobaltransactions WITH (ROWLOCK) SET sessiontoken=@sessiontoken WHERE gtrid=@gtrid "
            + "EXEC sp_bindsession @sessiontoken " + "END " + "END";
    private static final String commitAllSql = "WHILE @@TRANCOUNT >0 COMMIT TRAN";
    /**
     * Commit batch when the global tables exist: captures the bind token of the open transaction,
     * commits every level, unbinds the session and records the token as old so a later constructor
     * run deletes its row.
     */
    private static final String cleanupOldSql =
        "DECLARE @sessiontoken varchar(255) " + "IF @@TRANCOUNT>0 EXEC sp_getbindtoken @sessiontoken OUTPUT "
            + "WHILE @@TRANCOUNT >0 COMMIT TRAN " + "EXEC sp_bindsession NULL "
            + "IF @sessiontoken IS NOT NULL "
            + "INSERT INTO master.dbo.sysglobaltransactionsold WITH (ROWLOCK)(sessiontoken) VALUES(@sessiontoken)";

    private static final String nestedCommitSql = "WHILE @@TRANCOUNT >1 COMMIT TRAN";
    /**
     * Rolls back every level and unbinds the session, used whether or not the global tables exist.
     */
    private static final String rollbackAllSql = "WHILE @@TRANCOUNT >0 ROLLBACK TRAN EXEC sp_bindsession NULL";

    /**
     * Creates the pool, borrows a connection, sets up the tracking tables once per data source,
     * encodes the three batches and closes the connection again.
     */
    TdsXAConnection(XDataSource dataSource, Properties url) throws SQLException {
        super();
        this.poolHandle = PoolDriver.factory.createPool(null, url, null);

        final String sessionTableSql =
            "if not exists (SELECT * FROM master.dbo.sysobjects WHERE id = object_id('master.dbo.sysglobaltransactions'))"
                + " BEGIN " + "CREATE TABLE master.dbo.sysglobaltransactions("
                + "gtrid varbinary(128) NOT NULL," + "sessiontoken varchar(255) NOT NULL) "
                + "ALTER TABLE master.dbo.sysglobaltransactions WITH NOCHECK "
                + "ADD CONSTRAINT gtrid PRIMARY KEY CLUSTERED(gtrid) " + "END "
                + "if not exists (SELECT * FROM master.dbo.sysobjects WHERE id = object_id('master.dbo.sysglobaltransactionsold'))"
                + " BEGIN " + "CREATE TABLE master.dbo.sysglobaltransactionsold("
                + "sessiontoken varchar(255) NOT NULL) " + "END";

        // dataSource must be set before openConnection, which reads it to find idle connections
        // and to connect.
        this.dataSource = dataSource;
        TdsConnection con = openConnection();

        // check if we have a sysglobaltransactions table first time only
        if (!dataSource.tablesChecked) {
            // Set before the attempt, so a failure is not retried by later resources on the same
            // data source.
            dataSource.tablesChecked = true;

            try {
                synchronized (con) {
                    con.sendRaw((byte) 1, con.encodeString(sessionTableSql), null);
                    con.processResponse(null, null, null);
                    // Reached only when table creation answered without error; if it threw, start
                    // uses startTranSql and commit uses commitAllSql.
                    dataSource.globalTransactions = true;
                    // Ensure clean slate
                    con.sendRaw((byte) 1,
                        con.encodeString("DELETE FROM master.dbo.sysglobaltransactions WHERE sessiontoken IN "
                            + "(SELECT sessiontoken FROM master.dbo.sysglobaltransactionsold) "
                            + "DELETE FROM master.dbo.sysglobaltransactionsold"), null);
                    // The cleanup response is read through a statement with a 30 second query
                    // timeout.
                    final TdsStatement st = TdsDriver.factory.createStatement(con);
                    st.setQueryTimeout(30);
                    con.processResponse(st, null, null);
                }
            } catch (Exception e) {
                // Only a failure in table creation is printed; a failure in the cleanup step,
                // after globalTransactions is set, is ignored.
                if(!dataSource.globalTransactions) {
                    e.printStackTrace();
                }

            }
        }
        commitSql =
            con.encodeString(!dataSource.globalTransactions ? commitAllSql : cleanupOldSql);
        prepareSql = con.encodeString(nestedCommitSql);
        rollbackSql = con.encodeString(rollbackAllSql);
        closeQuietly(con);
    }

    /* (non-Javadoc)
     * @see javax.sql.XAConnection#getXAResource()
     */
    public XAResource getXAResource() {
        return this;
    }

    /* (non-Javadoc)
     * @see javax.sql.PooledConnection#getConnection()
     */
    public Connection getConnection() throws SQLException {
        dataSource.log("XA_CONNECTION_GET");
        if (closed) {
            throw TdsDriver.factory.createSQLException("XAConnection has already been closed.", "0S801");
        } else {
            // First call, or after releaseConnection or a parked branch left the wrapper empty:
            // wrap a newly opened or idle connection.
            if (pooledConnection == null || pooledConnection.connection == null) {
                pooledConnection =
                    PoolDriver.factory.createProxy(openConnection(), poolHandle,
                        poolHandle.properties.getProperty("poolurl"));
                lastConnection = pooledConnection;
            } else {
                if (pooledConnection == lastConnection) {
                    dataSource.logException(new SQLWarning(
                        "[TDS Driver]The last wrapped connection was not closed by the user; it has been closed now."));
                }
                // clone the connection wrapper.
                final ProxyConnection pc =
                    PoolDriver.factory.createProxy(pooledConnection.connection, poolHandle,
                        poolHandle.properties.getProperty("poolurl"));
                pc.distributed = pooledConnection.distributed;
                pooledConnection.connection = null;
                pooledConnection = pc;
                lastConnection = pooledConnection;
            }

            return pooledConnection;
        }
    }

    /* (non-Javadoc)
     * @see javax.sql.PooledConnection#close()
     */
    public void close() {
        dataSource.log("XA_CONNECTION_CLOSE");
        closed = true;
        try {
            pooledConnection.connection.close();
            pooledConnection.connection = null;
        } catch (Exception e) {

        }
        // Drains this data source's idle stack, closing each connection; errors in either step are
        // ignored.
        try {
            TdsConnection con;
            while ((con = takeIdleConnection()) != null) {
                con.close();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Only one branch at a time may be active on this resource; a branch ended here earlier is
     * resumed on its parked connection, and a new branch is enlisted and started with SQL.
     */
    public void start(Xid xid, int flags) throws XAException {
        final TdsXid tx = TdsXid.from(xid);
        try {

            if (tx == null) {
                throwXidError(XAException.XAER_NOTA, tx);
            }
            if (currentXid != null) {
                // Resuming or joining the branch that is already current only marks it associated
                // again; any other start while a branch is current fails with XAER_INVAL.
                if (flags == TMRESUME || flags == TMJOIN) {
                    if (tx.equals(currentXid)) {
                        if (dataSource.isTracing()) {
                            this.dataSource.log("XA_START (" + tx + ',' + Integer.toHexString(flags)
                                + ") resource manager:" + this);
                        }

                        xaState = XA_ASSOCIATED;
                        return;
                    }
                }

                this.dataSource.log("XA_START (" + tx + ',' + Integer.toHexString(flags) + ") resource manager:"
                    + this);

                final XAException xae = new XAException("Multiple transactions are not supported.");
                xae.errorCode = XAException.XAER_INVAL;
                throw xae;
            }
            // A branch ended on this resource earlier: its parked connection goes back into the
            // wrapper, and the connection the wrapper held is closed.
            TdsConnection con = (TdsConnection)branchConnections.get(tx);
            if (con != null) { // Already enlisted
                if (pooledConnection == null) {
                    pooledConnection =
                        PoolDriver.factory.createProxy(con, poolHandle, poolHandle.properties.getProperty("poolurl"));
                    pooledConnection.distributed = true;
                }
                // Move existing connection to pooled
                if (pooledConnection.connection != con) {
                    TdsConnection oldcon = (TdsConnection)pooledConnection.connection;
                    closeQuietly(oldcon);
                    pooledConnection.connection = con;
                    pooledConnection.distributed = true;
                }
                currentXid = tx;

                if (dataSource.isTracing()) {
                    this.dataSource.log("XA_START (" + tx + ',' + Integer.toHexString(flags) + ") resource manager:"
                        + this);
                }
                xaState = XA_ASSOCIATED;
                return;
            }

            // New branch: make sure a wrapper and a connection exist, push this resource onto the
            // Xid's stack, and turn off autocommit before the start batch.
            if (pooledConnection == null) {
                getConnection();
            }
            if (pooledConnection.connection == null) {
                // reopen previously enlisted connection
                pooledConnection.connection = openConnection();
            }
            con = (TdsConnection)pooledConnection.connection;

            enlistBranch(tx);
            currentXid = tx;
            if (pooledConnection != null) {
                pooledConnection.distributed = true;
                TdsConnection oldcon = (TdsConnection)pooledConnection.connection;
                oldcon.autoCommit = false;
            }

            final String sql = !dataSource.globalTransactions ? startTranSql : bindSessionSql;

            if (dataSource.isTracing()) {
                this.executeWithXid(con, "XA_START (" + tx + ',' + Integer.toHexString(flags) + ") resource manager:"
                    + this + " " + con, sql, tx);
            } else {
                executeWithXid(con, "", sql, tx);
            }

            xaState = XA_ASSOCIATED;
        } catch (Exception e) {
            // XAExceptions pass through with their error codes; other failures are logged and
            // wrapped without one.
            if (e instanceof XAException) {
                throw (XAException)e;
            }

            dataSource.logException(e);
            throw new XAException(e.getMessage());

        }
    }

    public void end(Xid xid, int flags) throws XAException {
        final TdsXid tx = TdsXid.from(xid);
        // Throws XAER_NOTA when the Xid is neither current nor parked here; parkConnection then
        // acts only if it is the current branch.
        final TdsConnection con = lookupConnection(tx);
        if (dataSource.isTracing()) {
            this.dataSource.log("XA_END (" + tx + ',' + Integer.toHexString(flags) + ") resource manager:" + this);
        }

        // shutting down enlistment will happen in commit or rollback so just
        // leave the connection parked for the branch
        parkConnection(tx, con);
    }

    public void forget(Xid xid) throws XAException {
        final TdsXid tx = TdsXid.from(xid);
        // Only checks that the Xid is known here; no SQL is sent.
        final TdsConnection con = lookupConnection(tx);

        if (dataSource.isTracing()) {
            this.dataSource.log("XA_FORGET (" + tx + ") resource manager:" + this);
        }

    }

    public Xid[] recover(int flags) throws XAException {
        if (dataSource.isTracing()) {
            this.dataSource.log("XA_RECOVER (" + Integer.toHexString(flags) + ") resource manager:" + this);
        }
        // Locked so a copy is not taken while another thread adds or removes entries; flags only
        // appear in the trace.
        synchronized (preparedXids) {
            final Xid[] x = new Xid[preparedXids.size()];
            preparedXids.copyInto(x);
            return x;
        }
    }

    public int prepare(Xid xid) throws XAException {
        final TdsXid tx = TdsXid.from(xid);
        XAException xde = null;

        // The stack is shared by every resource started under this Xid, so one call prepares all
        // of them.
        final Stack stack = (Stack)enlistedStacks.get(tx);

        if (stack == null) {
            throwXidError(XAException.XAER_NOTA, tx);
        }

        // a null on top marks a stack that was already prepared
        if (stack.lastElement() == null) {
            return XA_RDONLY;
        }

        // Each enlisted resource runs the nested commit on its branch connection, leaving the
        // outer transaction level open. All are tried; the last failure is thrown afterwards.
        for (int i = 0; i < stack.size(); i++) {
            final TdsXAConnection con = (TdsXAConnection)stack.elementAt(i);
            try {
                final TdsConnection c = con.lookupConnection(tx);
                preparedXids.addElement(tx);
                if (c.driver.isTracing()) {
                    con.executeBytes(c, "XA_PREPARE (" + tx + ") resource manager:" + con + stack, prepareSql);
                } else {
                    con.executeBytes(c, "", prepareSql);
                }
                xaState = XA_PREPARED;
            } catch (XAException e) {
                xde = e;
            }
        }
        // The null marker makes a second prepare return XA_RDONLY, and commit and rollback skip
        // it.
        stack.push(null);
        if (xde != null) {
            throw xde;
        }

        return XA_OK;
    }

    /**
     * onePhase only shows in the trace; without a prior prepare the commit batch ends both
     * transaction levels anyway.
     */
    public void commit(Xid xid, boolean onePhase) throws XAException {
        final TdsXid tx = TdsXid.from(xid);

        XAException xde = null;
        final Stack stack = (Stack)enlistedStacks.get(tx);

        if (stack == null) {
            throwXidError(XAException.XAER_NOTA, tx);
        }

        // Pops every enlisted resource and runs the batch bytes of the resource that got the call
        // on that resource's branch connection.
        while (stack.size() > 0) {
            final TdsXAConnection con = (TdsXAConnection)stack.pop();
            if (con == null) {
                continue; // place holder pushed by prepare
            }
            try {
                final TdsConnection c = con.lookupConnection(tx);
                if (c.driver.isTracing()) {
                    con.executeBytes(c, "XA_COMMIT (" + tx + ',' + onePhase + ") resource manager:" + con + stack + c,
                        commitSql);
                } else {
                    con.executeBytes(c, "", commitSql);
                }

            } catch (XAException e) {
                xde = e;
            }
            // Runs even when the batch failed, so branch state is released either way.
            con.removeBranch(tx);
        }
        // Later calls with this Xid fail with XAER_NOTA.
        enlistedStacks.remove(tx);
        if (xde != null) {
            throw xde;
        }
    }

    public void rollback(Xid xid) throws XAException {
        final TdsXid tx = TdsXid.from(xid);
        XAException xde = null;

        final Stack stack = (Stack)enlistedStacks.get(tx);

        if (stack == null) {
            throwXidError(XAException.XAER_NOTA, tx);
        }

        // Same walk as commit, but with the rollback batch; every branch state is released and the
        // last failure is thrown at the end.
        while (stack.size() > 0) {
            final TdsXAConnection con = (TdsXAConnection)stack.pop();
            if (con == null) {
                continue;
            }
            try {
                final TdsConnection c = con.lookupConnection(tx);
                if (c.driver.isTracing()) {
                    con.executeBytes(c, "XA_ROLLBACK (" + tx + ") resource manager:" + con + stack, rollbackSql);
                } else {
                    con.executeBytes(c, "", rollbackSql);
                }

            } catch (XAException e) {
                xde = e;
            }
            con.removeBranch(tx);
        }
        enlistedStacks.remove(tx);
        if (xde != null) {
            throw xde;
        }
    }

    public int getTransactionTimeout() throws XAException {
        return transactionTimeout;
    }

    /**
     * Stores the value and accepts it; the code here does not send it to the server.
     */
    public boolean setTransactionTimeout(int seconds) throws XAException {
        transactionTimeout = seconds;
        return true;
    }

    public boolean isSameRM(XAResource rm) throws XAException {
        // two resources are the same if they share the data source
        if (!(rm instanceof TdsXAConnection)) {
            return false;
        }
        final TdsXAConnection xac = (TdsXAConnection)rm;
        return this.dataSource.equals(xac.dataSource);
    }

    /**
     * Always throws; only XAER_NOTA gets a message, and the exception is logged before it is
     * thrown.
     */
    private void throwXidError(int errorCode, TdsXid txid) throws XAException {
        String errorString = null;
        XAException xde;

        switch (errorCode) {
            case XAException.XAER_NOTA: {
                errorString = ("The Xid is not valid." + '(' + txid + ')' + " resource manager:" + this);
                xde = new XAException(errorString);
                break;
            }

            default: {
                xde = new XAException();
            }
        }
        xde.errorCode = errorCode;
        dataSource.logException(xde);
        throw xde;
    }

    public void releaseConnection(Connection con) throws SQLException {
        if (con == null) {
            return;
        }

        dataSource.log("XA_CONNECTION_FREE");

        // In a branch the connection is parked under the current Xid; in either case the wrapper
        // is cleared so the next getConnection builds a new one, and the pool is told.
        if (currentXid == null) { // not in distributed transaction so use a
            // free connection
            this.closeQuietly((TdsConnection)con);
        } else {
            parkConnection(currentXid, con);
        }
        pooledConnection = null;
        poolHandle.connectionClosed(con);
    }

    private void executeWithXid(TdsConnection con, String traceString, String sql, final TdsXid tx)
        throws XAException {
        try {

            // With the global tables, the Xid becomes the single parameter of bindSessionSql;
            // otherwise the SQL is sent as a plain batch.
            if (dataSource.globalTransactions) {
                final TdsPreparedStatement2 ps = (TdsPreparedStatement2)con.prepareCall(sql);

                final byte[] globalTransactionId = tx.getGlobalTransactionId();
                final byte[] branchQualifier = tx.getBranchQualifier();
                // Global id in bytes 0 to 63, branch qualifier from byte 64; XA limits each to 64
                // bytes, so both fit, and the unused bytes stay zero.
                final byte[] buf = new byte[128];
                // global transaction id in the first 64 bytes, branch qualifier in the second
                System.arraycopy(globalTransactionId, 0, buf, 0, globalTransactionId.length);
                System.arraycopy(branchQualifier, 0, buf, 64, branchQualifier.length);

                ps.setBytes(1, buf);
                // Holding the connection's lock keeps this request and its response from
                // interleaving with other threads on the same connection.
                synchronized (con) {
                    con.sendParams((byte) 1, ps.sqlBytes, ps.paramDefs, ps.paramData, ps.paramFlags,
                        ps.sqlBytes.length, ps);
                    con.driver.trace(traceString, con);
                    con.driver.trace(sql, con);
                    con.processResponse(null, null, null);
                }

            } else {
                executeBytes(con, traceString, con.encodeString(sql));
            }
        } catch (SQLException e) {
            if (dataSource != null) {
                dataSource.logException(e);
            }

            throw new XAException(e.getMessage());
        }

    }

    private void executeBytes(TdsConnection con, String traceString, byte[] data) throws XAException {
        try {
            synchronized (con) {
                con.sendRaw((byte) 1, data, null);
                con.driver.trace(traceString, con);

                con.processResponse(null, null, null);

            }

            return;
        } catch (SQLException e) {
            if (dataSource != null) {
                dataSource.logException(e);
            }

            throw new XAException(e.getMessage());
        }
    }

    /**
     * Creates the Xid's stack on first use; every later start of a new branch with this Xid pushes
     * onto the same stack.
     */
    private void enlistBranch(TdsXid tx) {
        Stack stack = (Stack)enlistedStacks.get(tx);
        if (stack == null) {
            enlistedStacks.put(tx, stack = new Stack());
        }
        stack.push(this);
    }

    private TdsConnection lookupConnection(TdsXid txid) throws XAException {
        // The current branch lives in the wrapper; an ended branch is found among the parked
        // connections. Otherwise XAER_NOTA is thrown and the null return is never reached.
        if (currentXid != null && txid.equals(currentXid) && pooledConnection != null) {
            return (TdsConnection)pooledConnection.connection;
        } else {
            final TdsConnection xcon = (TdsConnection)branchConnections.get(txid);

            if (xcon != null) {
                return xcon;
            }
            throwXidError(XAException.XAER_NOTA, txid);
            return null;
        }
    }

    private void parkConnection(TdsXid txid, Connection con) {
        // Only the current branch is parked; other Xids are ignored.
        if (!txid.equals(currentXid)) {
            return;
        }
        if (con != null) {
            currentXid = null;
            // If the branch connection is still the wrapper's, the wrapper gets a fresh one so the
            // application keeps a usable handle while the branch waits for commit. If opening
            // fails, the wrapper is left empty and start or getConnection opens one later.
            if (pooledConnection != null && pooledConnection.connection == con) {
                try {
                    pooledConnection.connection = openConnection();
                } catch (SQLException e) {
                    dataSource.logException(e);
                    pooledConnection.connection = null;
                }
            }
            branchConnections.put(txid, con);
        }
    }

    /**
     * For the current branch the connection stays in the wrapper but returns to autocommit and
     * non-distributed use; a parked branch connection is closed instead.
     */
    private void removeBranch(TdsXid tx) {
        if (tx.equals(currentXid)) {
            if (pooledConnection != null) {
                TdsConnection c = (TdsConnection)pooledConnection.connection;
                c.autoCommit = true;
                pooledConnection.distributed = false;
            }

            xaState = XA_DELISTED;
            currentXid = null;
        } else {
            TdsConnection c = (TdsConnection)branchConnections.get(tx);
            if (c != null) {
                c.autoCommit = true;
                closeQuietly(c);
            }
        }
        preparedXids.removeElement(tx);
        branchConnections.remove(tx);

    }

    private TdsConnection openConnection() throws SQLException {
        TdsConnection con;
        // Returns the first idle connection that is still open, dropping closed ones; when none is
        // left, a new connection is made with the pool's properties.
        for (con = takeIdleConnection(); con != null && !con.isClosed(); con = takeIdleConnection()) {
            return con;
        }

        return (TdsConnection)dataSource.connect("jdbc:inetdae", poolHandle.properties);
    }

    private void closeQuietly(TdsConnection con) {
        try {
            con.close();
        } catch (Throwable ignore) {
        }
    }

    private TdsConnection takeIdleConnection() {

        final Stack stack = (Stack)idleConnections.get(dataSource);

        if (stack == null) {
            return null;
        }

        // An empty stack throws on pop, which is turned into a null return.
        try {
            return (TdsConnection)stack.pop();
        } catch (Throwable ignore) {
            return null;
        }
    }

    /* (non-Javadoc)
     * @see javax.sql.PooledConnection#addConnectionEventListener(javax.sql.ConnectionEventListener)
     */
    public void addConnectionEventListener(ConnectionEventListener listener) {
        // Listener registration goes to the pool, which receives the events through
        // releaseConnection.
        this.poolHandle.addConnectionEventListener(listener);
    }

    /* (non-Javadoc)
     * @see javax.sql.PooledConnection#removeConnectionEventListener(javax.sql.ConnectionEventListener)
     */
    public void removeConnectionEventListener(ConnectionEventListener listener) {
        this.poolHandle.removeConnectionEventListener(listener);
    }

}
