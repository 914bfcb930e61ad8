/*
 * Implements XAConnection and XAResource by running each XA verb as a call to one of the
 * master..xp_xa_* extended procedures on the SQL Server. Each XAResource method logs its arguments
 * and passes callXa an index into procedures, the Xid and the flags. callXa packs the Xid with
 * xidToBytes, runs the call on the connection that openConnection chooses and maps negative return
 * codes to XAException through checkError. It then updates enlistment: start enlists conn with the
 * returned id, and later calls delist it. Under SQL Server 7.0, the static xidTable and
 * connectionsByHost are shared by all instances, and release of a freed handle is deferred until
 * delist.
 */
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
 *  This class is an implemenation of XAConnection and XAResource
 *  that uses the MSDTC extended procedures of the SQL Server.
 */
class DTCXAConnection extends com.inet.pool.c implements XAConnection,
        XAResource {

    private DTCDataSource dataSource;
    /**
     * Filled by callXa for op 3 and returned by recover; recover is synchronized so two recovers
     * on one object cannot overwrite the array between the fill and the return.
     */
    private Xid[] recovered;
    /**
     * Set by close and checked by getConnection, so no new handle is handed out after close.
     */
    private boolean closed;
    /**
     * Id returned by xp_xa_start and sent on conn by enlist; null means not enlisted, and enlist
     * refuses a second id while it is set.
     */
    private byte[] enlistedId;
    /**
     * Lowercased server name, ";" and port, e.g. "Db1" and 1433 give "db1;1433"; isSameRM compares
     * it and xidTable is partitioned by it.
     */
    private String serverKey;
    /**
     * Connection handed to a(Connection) while a SQL Server 7.0 enlistment is open; held here
     * until delist passes it to super.a.
     */
    private Connection physicalConn;
    /**
     * Static map from serverKey to a map from Xid to a Vector of DTCXAConnection objects that
     * ended work on that Xid; all access is synchronized on this table.
     */
    private static Hashtable xidTable = new Hashtable();
    /**
     * Static cache from the "host" property to the connection that openConnection uses for
     * procedure calls; guarded by synchronizing on itself.
     */
    static Hashtable connectionsByHost = new Hashtable();

    /**
     *  constructor of XA Connection.
     */
    DTCXAConnection(DTCDataSource dataSource, Properties props)
            throws SQLException {
        super(null, props);
        this.dataSource = dataSource;
        conn = (a) dataSource.connect("jdbc:inetdae", props);
        // A value of 6 or less is refused, and the connection is closed first so it is not left
        // open when the constructor throws.
        if (conn.char_.for_ <= 6) {
            conn.close();
            throw new SQLException("[TDS Driver]The DTCDataSource works with SQL Server 7.0 or higher, only.");
        }
        // True only for exactly 7; it selects the xidTable bookkeeping at end, the shared
        // connections in openConnection and the deferred free in a(Connection).
        isVersion7 = conn.char_.for_ == 7;
        serverKey = dataSource.getServerName().toLowerCase() + ";" + dataSource.getPort();
    }

    private a conn;
    private boolean isVersion7; // connected to a SQL Server 7.0

    /**
     *  returns a connection handle for the physical connection.
     */
    public Connection getConnection() throws SQLException {
        dataSource.a("[TDS Driver]XA_CONNECTION_GET");
        if (closed) {
            throw new SQLException("XAConnection has already been closed.");
        }
        // A connection closed by the server is replaced by a new one opened with the inherited do_
        // properties before it is wrapped.
        if (conn.isClosed()) {
            if (dataSource == null) {
                throw new SQLException("Connection was closed from Server or Network.", "08S01");
            }
            conn = (a) dataSource.connect("jdbc:inetdae", do_);
        }
        // Every call wraps the same conn in a new com.inet.pool.a with this object as owner and
        // the "poolurl" property.
        return new com.inet.pool.a(conn, this, do_.getProperty("poolurl"));
    }

    /**
     *  close connection.
     */
    public void close() {
        dataSource.a("[TDS Driver]XA_CONNECTION_CLOSE");
        // closed is set before the close attempt, so getConnection fails afterwards even if
        // conn.close throws; that exception is ignored.
        closed = true;
        try {
            conn.close();
        } catch (Exception e) {
        }
    }

    /**
     *  returns a XAResource, this object is part of nearly
     *  all methods that do XA calls. In our case this is us.
     */
    public XAResource getXAResource() {
        return this;
    }

    /**
     *  frees a connection.
     */
    public void a(Connection conn) throws SQLException {
        dataSource.a("[TDS Driver]XA_CONNECTION_FREE");
        // While a SQL Server 7.0 enlistment is open, the connection is parked in physicalConn
        // instead of being freed, because delist must still run on it.
        if (isVersion7 && enlistedId != null) {
            physicalConn = conn;
        } else {
            super.a(conn);
        }
    }

    /**
     *  starts a XA transaction.
     *
     */
    public void start(Xid xid, int flags) throws XAException {
        // The message is only built when dataSource.a() returns true.
        if (dataSource.a()) {
            dataSource.a("[TDS Driver]XA_START (" + xid + ',' + Integer.toHexString(flags) + ")");
        }
        callXa(0, xid, flags);
    }

    /**
     *  ends a XA transaction.
     *
     */
    public void end(Xid xid, int flags) throws XAException {
        if (dataSource.a()) {
            dataSource.a("[TDS Driver]XA_END (" + xid + ',' + Integer.toHexString(flags) + ")");
        }
        callXa(1, xid, flags);
    }

    /**
     *  forgets a XA transaction.
     *
     */
    public void forget(Xid xid) throws XAException {
        if (dataSource.a()) {
            dataSource.a("[TDS Driver]XA_FORGET (" + xid + ")");
        }
        callXa(2, xid, 0);
    }

    /**
     *  recovers a XA transaction.
     *
     */
    public synchronized Xid[] recover(int flags) throws XAException {
        if (dataSource.a()) {
            dataSource.a("[TDS Driver]XA_RECOVER (" + Integer.toHexString(flags) + ")");
        }
        // Op 3 passes a null Xid; callXa then sets no input for parameter 2 and reads it back as
        // the packed list of Xids.
        callXa(3, null, flags);
        return recovered;
    }

    /**
     *  prepares a XA transaction.
     */
    public int prepare(Xid xid) throws XAException {
        if (dataSource.a()) {
            dataSource.a("[TDS Driver]XA_PREPARE (" + xid + ")");
        }
        // A non-negative return code of xp_xa_prepare is returned to the caller unchanged.
        return callXa(4, xid, 0);
    }

    /**
     *  commits a XA transaction.
     *
     */
    public void commit(Xid xid, boolean onePhase) throws XAException {
        if (dataSource.a()) {
            dataSource.a("[TDS Driver]XA_COMMIT (" + xid + ',' + onePhase + ")");
        }
        // onePhase true is sent as flag 1073741824 (0x40000000), false as 0.
        callXa(5, xid, onePhase ? 1073741824 : 0);
    }

    /**
     *  rollback a XA transaction.
     *
     */
    public void rollback(Xid xid) throws XAException {
        if (dataSource.a()) {
            dataSource.a("[TDS Driver]XA_ROLLBACK (" + xid + ")");
        }
        callXa(6, xid, 0);
    }

    /**
     * Stored by setTransactionTimeout and returned by getTransactionTimeout; no other code in this
     * class reads it.
     */
    int timeout;

    /**
     *  returns the transaction time out.
     *
     */
    public int getTransactionTimeout() throws XAException {
        return timeout;
    }

    /**
     *  sets the transaction time out.
     *
     */
    public boolean setTransactionTimeout(int timeout) throws XAException {
        this.timeout = timeout;
        return true;
    }

    /**
     *  is a XA object the same as another one.
     *
     */
    public boolean isSameRM(XAResource xar) throws XAException {
        // Any other XAResource implementation is a different resource manager; two of these match
        // when server name (ignoring case) and port match.
        if (!(xar instanceof DTCXAConnection)) {
            return false;
        }
        return serverKey.equals(((DTCXAConnection) xar).serverKey);
    }

    /**
     * The order is fixed: callXa's op is the index, so 0 start, 1 end, 2 forget, 3 recover, 4
     * prepare, 5 commit and 6 rollback; each takes a return code, Xid bytes and flags.
     */
    String[] procedures = {
            "{?=call master..xp_xa_start(?,?)}",
            "{?=call master..xp_xa_end(?,?)}",
            "{?=call master..xp_xa_forget(?,?)}",
            "{?=call master..xp_xa_recover(?,?)}",
            "{?=call master..xp_xa_prepare(?,?)}",
            "{?=call master..xp_xa_commit(?,?)}",
            "{?=call master..xp_xa_rollback(?,?)}"
    };

    private int callXa(int op, // index into procedures
                       Xid xid, // second parameter for SQL or null
                       int value) // third parameter for SQL (flags)
            throws XAException {
        CallableStatement stmt = null;
        try {
            stmt = openConnection().prepareCall(procedures[op]);
            stmt.registerOutParameter(1, Types.INTEGER);
            // Recover has no Xid input, so parameter 2 is only registered as output below.
            if (op != 3) {
                stmt.setBytes(2, xidToBytes(xid));
            }
            stmt.setInt(3, value);
            // Parameter 2 is output for start (the id to enlist with) and for recover (the packed
            // Xids).
            switch (op) {
                case 0: // start
                case 3: // recover
                    stmt.registerOutParameter(2, Types.VARBINARY);
                    break;
            }
            stmt.execute();
            // A negative code makes checkError throw; otherwise rc is returned, being the vote for
            // prepare and the Xid count for recover.
            int rc = stmt.getInt(1);
            if (rc < 0) {
                checkError(rc, xid);
            }
            switch (op) {
                case 0: // start
                    enlist(stmt.getBytes(2));
                    break;
                case 1: // end
                    // On later servers end delists at once; under SQL Server 7.0 the connection
                    // stays enlisted until commit, rollback or forget.
                    if (!isVersion7) {
                        delist();
                        break;
                    }
                    // Records this object under serverKey and Xid, without duplicates, so a later
                    // commit, rollback or forget through any instance on the same server can
                    // delist it.
                    synchronized (xidTable) {
                        Hashtable byXid = (Hashtable) xidTable.get(serverKey);
                        if (byXid == null) {
                            byXid = new Hashtable();
                            xidTable.put(serverKey, byXid);
                        }
                        Vector v = (Vector) byXid.get(xid);
                        if (v == null) {
                            v = new Vector();
                            byXid.put(xid, v);
                        }
                        if (!v.contains(this)) {
                            v.add(this);
                        }
                    }
                    break;
                case 2: // forget
                case 5: // commit
                case 6: // rollback
                    // Removes the Xid entry and delists every recorded connection; a missing entry
                    // is only logged, not treated as an error.
                    if (isVersion7) {
                        synchronized (xidTable) {
                            Hashtable byXid = (Hashtable) xidTable.get(serverKey);
                            if (byXid == null) {
                                dataSource.a("[TDS Driver]Identifer not found: " + serverKey);
                                break;
                            }
                            Vector v = (Vector) byXid.get(xid);
                            if (v == null) {
                                dataSource.a("[TDS Driver]Identifer not found: " + xid);
                                break;
                            }
                            byXid.remove(xid);
                            for (int i = 0; i < v.size(); i++) {
                                ((DTCXAConnection) v.elementAt(i)).delist();
                            }
                        }
                    }
                    break;
                case 3: // recover
                    // Each record is 4 format bytes, a global-id length byte and a branch length
                    // byte, followed by the data, as in xidToBytes; e.g. lengths 8 and 4 make an
                    // 18-byte record, so the next one starts 18 bytes later.
                    byte[] buf = stmt.getBytes(2);
                    recovered = new Xid[rc];
                    int off = 0;
                    for (int i = 0; i < rc; i++) {
                        recovered[i] = new l(buf, off);
                        off += 6 + buf[off + 4] + buf[off + 5];
                    }
                    break;
            }
            return rc;
        } catch (javax.transaction.xa.XAException ae) {
            throw ae;
        } catch (Exception e) {
            dataSource.if_(e);
            throw new XAException(e.toString());
        } finally {
            // The statement is closed on every path, and a close failure is ignored so it cannot
            // replace the result or the first exception.
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                }
            }
        }
    }

    void enlist(byte[] id) throws Exception {
        // Under SQL Server 7.0, a start with the same id (per l.a) keeps the existing enlistment;
        // any other second start fails with XAER_PROTO.
        if (enlistedId != null) {
            if (isVersion7) {
                if (l.a(id, enlistedId)) {
                    return;
                }
                XAException e = new XAException("The SQL Server 7.0 supports only one Distributed Transaction per Connection. You need to complete the Transaction first.");
                e.errorCode = XAException.XAER_PROTO;
                throw e;
            }
            XAException e = new XAException("Connection is already enlist in a Distributed Transaction.");
            e.errorCode = XAException.XAER_PROTO;
            throw e;
        }
        // The two calls on conn and the aD change run under conn's lock as one unit; enlistedId is
        // set only after they succeed, so a failure leaves this object unenlisted.
        synchronized (conn) {
            conn.a((byte) 14, id);
            conn.a(null, null, null);
            conn.aD = false;
        }
        enlistedId = id;
    }

    void delist() throws SQLException {
        // Same exchange as enlist but with a.i in place of the id, and aD is set back to true.
        synchronized (conn) {
            conn.a((byte) 14, a.i);
            conn.a(null, null, null);
            conn.aD = true;
        }
        enlistedId = null;
        // Frees a handle whose release a(Connection) deferred during the enlistment.
        if (physicalConn != null) {
            dataSource.a("[TDS Driver]XA_CONNECTION_FREE_2");
            super.a(physicalConn);
            physicalConn = null;
        }
    }

    /**
     * Layout is format id in bytes 0-3, low byte first, the two lengths in bytes 4 and 5, then
     * global id and branch; e.g. format 0x1234 with lengths 3 and 2 gives 11 bytes starting 34 12
     * 00 00 03 02. A null id part throws XAER_INVAL.
     */
    private byte[] xidToBytes(Xid xid) throws XAException {
        int formatId = xid.getFormatId();
        byte[] transactionId = xid.getGlobalTransactionId();
        byte[] branchId = xid.getBranchQualifier();
        if (transactionId == null || branchId == null) {
            XAException e = new XAException("Invalid Xid." +
                    '(' + xid + ')');
            e.errorCode = XAException.XAER_INVAL;
            throw e;
        }
        byte[] buf = new byte[6 + transactionId.length + branchId.length];
        buf[0] = (byte) (formatId & 0xFF);
        buf[1] = (byte) (formatId >>> 8 & 0xFF);
        buf[2] = (byte) (formatId >>> 16 & 0xFF);
        buf[3] = (byte) (formatId >>> 24 & 0xFF);
        buf[4] = (byte) transactionId.length;
        buf[5] = (byte) branchId.length;
        System.arraycopy(transactionId, 0, buf, 6, transactionId.length);
        System.arraycopy(branchId, 0, buf, 6 + transactionId.length, branchId.length);
        return buf;
    }

    private void checkError(int errorCode, Xid param)
            throws XAException {
        if (errorCode >= 0) {
            return;
        }
        String message1;
        // Only the low 16 bits choose the message; for -1 the high 16 bits go into the text and
        // errorCode is cut to them, e.g. 0xFFFBFFFF gives "Internal Proxy Error:-5" and code -1.
        switch ((short) errorCode) {
            case -1:
                message1 = "Internal Proxy Error:" + (errorCode >> 16);
                errorCode = (short) errorCode;
                break;
            case -2:
                message1 = "Asynchronous operation already outstanding.";
                break;
            case -3:
                message1 = "A MSDTC error occurred in the transaction branch";
                break;
            case -4:
                message1 = "The Xid is not valid.";
                break;
            case -5:
                message1 = "Invalid arguments were given.";
                break;
            case -6:
                message1 = "Routine was invoked in an inproper context.";
                break;
            case -7:
                message1 = "MSDTC on server is unavailable.";
                break;
            case -8:
                message1 = "The Xid already exists.";
                break;
            case -9:
                message1 = "The MSDTC is doing work outside global transaction.";
                break;
            default:
                message1 = String.valueOf(errorCode);
                break;
        }
        // The Xid is appended to the message, and the exception is reported to dataSource.if_
        // before it is thrown.
        XAException e = new XAException(message1 + '(' + param + ')');
        e.errorCode = errorCode;
        dataSource.if_(e);
        throw e;
    }

    private a openConnection() throws SQLException {
        // Under SQL Server 7.0, when conn is null, or when conn.M is true, procedures run on a
        // connection shared per "host" value; a cached one with M true or closed is replaced by a
        // new connect.
        if (isVersion7 || conn == null || conn.M) {
            synchronized (connectionsByHost) {
                a conn1 = (a) connectionsByHost.get(do_.getProperty("host", ""));
                if (conn1 != null && conn1.M) {
                    conn1 = null;
                }
                if (conn1 == null || conn1.isClosed()) {
                    conn1 = (a) dataSource.connect("jdbc:inetdae", do_);
                    connectionsByHost.put(do_.getProperty("host", ""), conn1);
                }
                return conn1;
            }
        }
        return conn;
    }
}
