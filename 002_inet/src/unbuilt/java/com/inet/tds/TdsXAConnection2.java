package com.inet.tds;

import com.inet.pool.ConnectionPool;
import com.inet.pool.PoolDriver;
import com.inet.pool.ProxyConnection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.sql.ConnectionEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Connection Class for MS Distributed Transaction
 * Coordinator
 */
abstract class TdsXAConnection2 implements XAConnection, XAResource {

    /**
     * Connection To SQL Server for Execution
     */
    private TdsConnection connection;

    /**
     * DataSource for this connection
     */
    private final DTCDataSource dataSource;

    /**
     * Is connect to Server Version 7
     */
    private boolean isServer7;

    /**
     * Set of in doubt transaction
     */
    private Xid[] recoveredXids;

    /**
     * is connection closed or clear for pool
     */
    private boolean closed;

    /**
     * Cookie for TDS Enlist Message
     */
    private byte[] enlistCookie;

    /**
     * Name of Server
     */
    private final String serverName;

    /**
     * For SQL-Server 7 we maintain some sessions
     */
    private Connection heldConnection;
    /**
     * Shared by all instances and guarded by synchronized(sessions). It maps a lowercased server
     * name to a Hashtable from Xid to a Vector of connections that ended that branch on SQL Server
     * 7. A commit, rollback or forget removes the Xid entry and delists every connection in it.
     */
    private static Hashtable sessions = new Hashtable();

    /**
     * socket for connection to proxy
     */
    private Socket proxySocket;

    /**
     * the connection returned last to caller
     */
    private ProxyConnection poolConnection;

    /**
     * Handshake sent to the DTC proxy after connecting
     */
    private final static byte[] proxyHandshake = new byte[]
            {24, 34, 59, 1, 125, 10, 87, 26, 60, 27, 56, 99, 91, 61, 39, 111};

    /**
     * puffer for command or message
     */
    private byte[] buffer = new byte[1000];
    /**
     * bufferPos is the read/write cursor into buffer. bufferLen is the count of valid received
     * bytes, and readInt and readCookie refuse to read past it.
     */
    private int bufferPos;
    private int bufferLen;

    /**
     * XAResource Transaction Timeout informations
     */
    int transactionTimeout;

    /**
     * Connection Pool
     */
    protected final ConnectionPool pool;

    /**
     * Sole Contructor
     */
    protected TdsXAConnection2(DTCDataSource dataSource, Properties pro) throws java.sql.SQLException {
        // Each XA connection gets its own pool, built from the given properties.
        pool = PoolDriver.factory.createPool(null, pro, null);
        this.dataSource = dataSource;
        // Lowercased so that isSameRM and the sessions map treat names differing only in case as
        // one server.
        serverName = dataSource.getServerName().toLowerCase();
    }


    /**
     * Gets a connection from task or from pool. If task connection not longer
     * exist by recycle or pool, the will be create and add to task
     */
    public Connection getConnection() throws java.sql.SQLException {
        dataSource.log("XA_CONNECTION_GET");
        if (closed)
            throw new java.sql.SQLException("XAConnection has already been closed.", "08S01");
        // Reconnect when there is no connection, or when it is closed and the pool is not in
        // distributed mode. While distributed, the existing connection is kept.
        if (connection == null || (connection.isClosed() && !pool.isDistributed())) {
            if (dataSource == null)
                throw new java.sql.SQLException("Connection was closed from Server or Network.", "08S01");
            connection = (TdsConnection) dataSource.connect("jdbc:inetdae", pool.properties);
            // Versions 6 and below are rejected. Only version 7 sets isServer7. A cookie from an
            // earlier start is enlisted on the fresh connection so it joins the same transaction.
            if (connection.metaData.majorVersion > 6) {
                isServer7 = connection.metaData.majorVersion == 7;
                if (enlistCookie != null)
                    sendEnlist(enlistCookie);
            } else {
                TdsConnection rejected = connection;
                connection = null;
                rejected.close();
                throw new java.sql.SQLException("The DTCDataSource works with SQL Server 7.0 or higher, only.", "01000");
            }
        }
        // A new wrapper is made on every call and remembered, so setAutoCommit only updates the
        // most recently returned one.
        poolConnection = PoolDriver.factory.createProxyConnection(connection, pool, pool.properties.getProperty("poolurl"));
        poolConnection.distributed = pool.isDistributed();
        return poolConnection;
    }


    /**
     * Closes this connection and free action resources (i.e. socket connection)
     */
    public void close() {
        dataSource.log("XA_CONNECTION_CLOSE");
        try {
            // Only Server 7 connections can still be enlisted here, because later versions delist
            // at end(). The short queryTimeout and the swallowed exceptions let close() go on even
            // when the delist fails.
            if (isServer7 && enlistCookie != null) {
                connection.queryTimeout = 100;
                try {
                    sendDelist();
                } catch (Exception x) {
                }
            }
            // Set before closing, so any later sendDelist returns at once.
            closed = true;
            if (proxySocket != null) {
                try {
                    proxySocket.close();
                } catch (Exception x) {
                }
                proxySocket = null;
            }
            connection.close();
        } catch (Exception e) {
        }
    }

    /**
     * Get the XAResource for this XAConnection
     */
    public XAResource getXAResource() {
        return this;
    }

    /**
     * Return SQL Server 7 Connection to Pool if no transaction
     * is active on this connection
     */
    public void releaseConnection(Connection con) throws java.sql.SQLException {
        dataSource.log("XA_CONNECTION_FREE");
        // While a Server 7 connection is enlisted it is held rather than pooled. sendDelist
        // releases it once the transaction completes.
        if (isServer7 && enlistCookie != null)
            heldConnection = con;
        else
            pool.release(con);
    }

    /**
     * Start a distributed transaction
     */
    public void start(Xid xid, int flags) throws XAException {
        TdsXid tdsXid = TdsXid.valueOf(xid);
        if (dataSource.isLogging())
            dataSource.log(new StringBuffer("XA_START (").append(tdsXid).append(',').append(Integer.toHexString(flags)).append(")").toString());
        // Command codes are listed on sendRequest.
        sendRequest(0, tdsXid, flags);
    }

    /**
     * End association of this connection with a transaction branch
     */
    public void end(Xid xid, int flags) throws XAException {
        TdsXid tdsXid = TdsXid.valueOf(xid);
        if (dataSource.isLogging())
            dataSource.log(new StringBuffer("XA_END (").append(tdsXid).append(',').append(Integer.toHexString(flags)).append(")").toString());
        sendRequest(1, tdsXid, flags);
    }

    /**
     * Tell the resource manager to forget about a heuristically completed
     * transaction branch
     */
    public void forget(Xid xid) throws XAException {
        TdsXid tdsXid = TdsXid.valueOf(xid);
        if (dataSource.isLogging())
            dataSource.log(new StringBuffer("XA_FORGET (").append(tdsXid).append(")").toString());
        sendRequest(2, tdsXid, 0);
    }

    /**
     * Obtain a list of prepared transaction branches from a resource manager.
     * The request is sent a second time if the first attempt fails.
     */
    public synchronized Xid[] recover(int flags) throws XAException {
        // Synchronized so a concurrent recover cannot replace recoveredXids between the request
        // and the return.
        if (dataSource.isLogging())
            dataSource.log(new StringBuffer("XA_RECOVER (").append(Integer.toHexString(flags)).append(")").toString());
        try {
            sendRequest(3, null, flags);
        } catch (XAException x) {
            // One retry only; a second failure propagates to the caller.
            sendRequest(3, null, flags);
        }
        return recoveredXids;
    }

    /**
     * Ask the resource manager to prepare for a transaction commit of the
     * transaction specified on <code>xid</code>
     */
    public int prepare(Xid xid) throws XAException {
        TdsXid tdsXid = TdsXid.valueOf(xid);
        if (dataSource.isLogging())
            dataSource.log(new StringBuffer("XA_PREPARE (").append(tdsXid).append(")").toString());
        return sendRequest(4, tdsXid, 0);
    }

    /**
     * Commit a distributed transaction
     */
    public void commit(Xid xid, boolean onePhase) throws XAException {
        TdsXid tdsXid = TdsXid.valueOf(xid);
        if (dataSource.isLogging())
            dataSource.log(new StringBuffer("XA_COMMIT (").append(tdsXid).append(',').append(onePhase).append(")").toString());
        // 0x40000000 is XAResource.TMONEPHASE, passed as the flags of the commit request.
        sendRequest(5, tdsXid, onePhase ? 0x40000000 : 0);
    }

    /**
     * Rollback a distributed transaction
     */
    public void rollback(Xid xid) throws XAException {
        TdsXid tdsXid = TdsXid.valueOf(xid);
        if (dataSource.isLogging())
            dataSource.log(new StringBuffer("XA_ROLLBACK (").append(tdsXid).append(")").toString());
        sendRequest(6, tdsXid, 0);
    }

    /**
     * Get the current transaction timeout value set for this XAResource
     * instance
     */
    public int getTransactionTimeout() throws XAException {
        return transactionTimeout;
    }

    /**
     * Set the current transaction timeout value set for this XAResource
     * instance
     */
    public boolean setTransactionTimeout(int seconds) throws XAException {
        // Only stored; no request in this class sends it.
        transactionTimeout = seconds;
        return true;
    }


    /**
     * This method is called to determine if the resource manager instance
     * represented by the target object is the same as the resource manager
     * instance represented by the parameter xaresource
     */
    public boolean isSameRM(XAResource xares) throws XAException {
        // Same resource manager means the same lowercased server name. Other XAResource types
        // never match.
        if (!(xares instanceof TdsXAConnection2))
            return false;
        return serverName.equals(((TdsXAConnection2) xares).serverName);
    }

    /**
     * Sends a request to MSDTC.
     *
     * @param cmd   Command: 0 start, 1 end, 2 forget, 3 recover,
     *              4 prepare, 5 commit, 6 rollback
     * @param xid   Transaction Identifer
     * @param flags Transaction Flags
     * @return return code from MS Distributed Transaction Coordinator
     */
    private int sendRequest(int cmd, Xid xid, int flags) throws XAException {
        Socket proxy = null;
        InputStream in = null;
        int res;
        byte[] xidData = null;
        int pos = 0;
        try {
            proxy = connectProxy();
            OutputStream out = null;
            out = proxy.getOutputStream();
            in = proxy.getInputStream();

            int len = 0;
            // The shared buffer and proxy socket carry one request/reply at a time, so the whole
            // exchange is locked.
            synchronized (this) {
                // Frame: 4-byte little-endian total length, then the command byte, the 4-byte
                // flags, and the Xid. The length is only known after the Xid is written, so it
                // goes into the first 4 bytes last. With a null Xid the frame is 4+1+4+1 = 10
                // bytes and the header holds 10.
                bufferPos = 4;
                buffer[bufferPos++] = (byte) cmd;
                writeInt(flags);
                writeXid(xid);
                len = bufferPos;
                bufferPos = 0;
                writeInt(len);
                // on a write failure retry with a new proxy connection
                int retry = 5;
                while (retry >= 0) {
                    try {
                        out.write(buffer, 0, len);
                        out.flush();
                        break;
                    } catch (Exception x) {
                        try {
                            proxy.close();
                        } catch (Exception ignore) {
                        }
                        proxySocket = null;
                        if (retry == 0)
                            throw x;
                        Thread.sleep(10);
                        proxy = connectProxy();
                        out = proxy.getOutputStream();
                        in = proxy.getInputStream();
                        retry--;
                    }
                }
                // The reply length counts its own 4 bytes, so the body is length-4 bytes and must
                // fit in the 1000-byte buffer.
                bufferLen = in.read(buffer, 0, 4);
                bufferPos = 0;
                bufferLen = len = readInt() - 4;
                bufferPos = 0;
                if (len > buffer.length)
                    throw new XAException("[TDS Driver]Invalid puffer data.");
                while (len > 0) {
                    res = in.read(buffer, bufferPos, len);
                    if (res < 0)
                        throw new XAException("[TDS Driver]XA error on read data");
                    bufferPos += res;
                    len -= res;
                }
                bufferPos = 0;
                // The first body int is the result code; a negative code throws. For start and
                // recover, a length-prefixed cookie follows.
                res = readInt();
                if (res < 0) {
                    checkErrorCode(res, xid);
                }
                if (cmd == 0 || cmd == 3)
                    xidData = readCookie();
            }
            // Post-processing runs outside the lock on this.
            switch (cmd) {
                case 0:
                    if (xidData == null)
                        throw new XAException(new StringBuffer("[TDS Driver]Cookie from MSDTC is null.[").append(res).append(']').append('(').append(xid).append(')').toString());
                    enlistCookie(xidData);
                    break;
                case 1:
                    // On Server 7, end() does not delist. The connection is registered under
                    // server and Xid, and the later commit, rollback or forget delists it, even
                    // when issued through another XAConnection to the same server. Later versions
                    // delist right away.
                    if (isServer7) {
                        synchronized (sessions) {
                            Hashtable xids = (Hashtable) sessions.get(serverName);
                            if (xids == null) {
                                xids = new Hashtable();
                                sessions.put(serverName, xids);
                            }
                            Vector v = (Vector) xids.get(xid);
                            if (v == null) {
                                v = new Vector();
                                xids.put(xid, v);
                            }
                            if (!v.contains(this))
                                v.add(this);
                        }
                    } else
                        sendDelist();
                    break;
                case 2:
                case 5:
                case 6:
                    // Unknown server or Xid entries are only logged. A break inside the
                    // synchronized block leaves the switch.
                    if (isServer7) {
                        synchronized (sessions) {
                            Hashtable xids = (Hashtable) sessions.get(serverName);
                            if (xids == null) {
                                dataSource.log(new StringBuffer("Identifer not found: ").append(serverName).toString());
                                break;
                            }
                            Vector v = (Vector) xids.get(xid);
                            if (v == null) {
                                dataSource.log(new StringBuffer("Identifer not found: ").append(xid).toString());
                                break;
                            }
                            xids.remove(xid);
                            for (int i = 0; i < v.size(); i++) {
                                TdsXAConnection2 xa = (TdsXAConnection2) v.elementAt(i);
                                dataSource.log(new StringBuffer("unenlist7: ").append(xid).append('|').append(xa).toString());
                                xa.sendDelist();
                            }
                        }
                    }
                    break;
                case 3:
                    // For recover, res is the number of Xids. Each record takes at least 6 bytes,
                    // so a count above the cookie length / 6 is rejected.
                    if (res > (xidData == null ? 0 : xidData.length / 6))
                        throw new XAException("[TDS Driver]Invalid puffer data.");
                    recoveredXids = new Xid[res];
                    for (int i = 0; i < res; i++) {
                        recoveredXids[i] = new TdsXid(xidData, pos);
                        // A record is 6 header bytes followed by two parts whose lengths sit at
                        // offsets 4 and 5. With lengths 8 and 4, the next record starts 18 bytes
                        // later.
                        pos += 6 + xidData[pos + 4] + xidData[pos + 5];
                    }
                    break;
            }
            return res;
        } catch (XAException x) {
            // XAExceptions pass unchanged. Anything else is logged and rewrapped with only its
            // text.
            throw x;
        } catch (Exception e) {
            dataSource.logException(e);
            throw new XAException(e.toString());
        }
    }

    /**
     * Enlist a MSDTC cookie to the SQL-Server Connection
     */
    private void enlistCookie(byte[] cookie) throws Exception {
        // Server 7 accepts the same cookie again as a no-op and rejects a different one. Later
        // versions reject any second enlistment before a delist. Both cases use XAER_PROTO.
        if (enlistCookie != null) {
            if (isServer7) {
                if (TdsXid.isEqual(cookie, enlistCookie))
                    return;
                XAException x = new XAException("[TDS Driver]The SQL Server 7.0 supports only one Distributed Transaction per Connection. You need to complete the Transaction first.");
                x.errorCode = XAException.XAER_PROTO;
                throw x;
            } else {
                XAException x = new XAException("[TDS Driver]Connection is already enlist in a Distributed Transaction.");
                x.errorCode = XAException.XAER_PROTO;
                throw x;
            }
        }
        // Without a connection the cookie is only stored; getConnection enlists it when it
        // connects.
        if (connection != null)
            sendEnlist(cookie);
        enlistCookie = cookie;
    }

    /**
     * Send a MS DTC cookie to the SQL-Server.
     */
    private void sendEnlist(byte[] cookie) throws java.sql.SQLException {
        synchronized (connection) {
            // sendDelist sends the same message type 14 with TdsConnection.EMPTY_BYTES.
            connection.sendRaw((byte) 14, cookie, null);
            connection.processResponse(null, null, null);
            // The argument of setAutoCommit is the pool's distributed flag: true while enlisted,
            // false after a delist.
            connection.autoCommit = false;
            setAutoCommit(true);
        }
    }

    /**
     * Delist the MS DTC cookie from the SQL-Server. The Connection is set
     * autocommit again and a held connection is returned to the Pool.
     */
    private void sendDelist() throws java.sql.SQLException {
        // Once closed this does nothing, and the cookie and any held connection are left as they
        // are.
        if (closed)
            return;
        synchronized (connection) {
            connection.sendRaw((byte) 14, TdsConnection.EMPTY_BYTES, null);
            connection.processResponse(null, null, null);
            connection.autoCommit = true;
            setAutoCommit(false);
        }
        // Cleared so that the next start can enlist again.
        enlistCookie = null;
        if (heldConnection != null) {
            dataSource.log("XA_CONNECTION_FREE_2");
            Connection held = heldConnection;
            heldConnection = null;
            pool.release(held);
        }
    }

    /**
     * Sets the distributed mode on the pool and on the connection
     * returned last to the caller
     */
    protected void setAutoCommit(boolean value) {
        pool.setDistributed(value);
        if (poolConnection != null)
            poolConnection.distributed = value;
    }

    /**
     * write Xid to buffer to send to MSDTC
     */
    private void writeXid(Xid xid) throws XAException {
        // 255 marks a missing Xid. Otherwise a one-byte length precedes the Xid data.
        if (xid == null) {
            buffer[bufferPos++] = (byte) 255;
            return;
        }
        int len = ((TdsXid) xid).write(buffer, bufferPos + 1);
        buffer[bufferPos] = (byte) len;
        bufferPos += len + 1;
    }

    /**
     * check return Code form MSDTC for error and throw a exception if is one
     * and translate it to a human readable form
     */
    private void checkErrorCode(int err, Xid xid) throws XAException {
        if (err >= 0)
            return;
        String s;
        // The codes match XAException's XAER_* values, so errorCode can be compared with those
        // constants. Only the low 16 bits select the case.
        switch ((short) err) {
            case -9:
                s = "The MSDTC is doing work outside global transaction.";
                break;
            case -8:
                s = "The Xid already exists.";
                break;
            case -7:
                s = "MSDTC on server is unavailable.";
                break;
            case -6:
                s = "Routine was invoked in an inproper context.";
                break;
            case -5:
                s = "Invalid arguments were given.";
                break;
            case -4:
                s = "The Xid is not valid.";
                break;
            case -3:
                s = "A MSDTC error occurred in the transaction branch";
                break;
            case -2:
                s = "Asynchronous operation already outstanding.";
                break;
            case -1:
                // For -1 the high 16 bits carry proxy detail, and errorCode keeps only the low 16
                // bits. Example: err -65537 (0xFFFEFFFF) gives detail -2 and errorCode -1.
                s = new StringBuffer("Internal Proxy Error:").append(err >> 16).toString();
                err = (short) err;
                break;
            default:
                s = String.valueOf(err);
        }
        XAException x = new XAException(new StringBuffer(s).append('(').append(xid).append(')').toString());
        x.errorCode = err;
        dataSource.logException(x);
        throw x;
    }

    /**
     * creates a socket connection to MS Distributed Transaction Coordinator.
     * the connection is kept for later requests.
     */
    private Socket connectProxy() throws Exception {
        if (proxySocket != null)
            return proxySocket;
        dataSource.log("Connect to DTCProxy.");
        // The proxy runs on the SQL Server host at fixed port 1439. It must answer the handshake
        // with the 8 bytes "DTCProxy". The socket is then reused until a write failure clears
        // proxySocket.
        Socket socket = new Socket(serverName, 1439);
        byte[] idt = new byte[8];
        try {
            OutputStream out = socket.getOutputStream();
            out.write(proxyHandshake);
            out.flush();
            InputStream in = socket.getInputStream();
            in.read(idt);
        } catch (Exception e) {
            socket.close();
            throw e;
        }
        // The high-byte String constructor maps each byte to one char, so the check does not
        // depend on the default charset.
        if (!new String(idt, 0).equals("DTCProxy")) {
            socket.close();
            throw new XAException("[TDS Driver]Distributed Transaction Coordinator Proxy is not listen on port 1439.");
        }
        return proxySocket = socket;
    }

    /**
     * read a integer value from buffer
     */
    private int readInt() throws XAException {
        // Little-endian. The top byte is not masked, so it carries the sign: 0A 00 00 00 gives 10,
        // and FF FF FF FF gives -1.
        if (bufferLen < bufferPos + 4)
            throw new XAException("[TDS Driver]Invalid puffer data.");
        return (buffer[bufferPos++] & 0xFF)
                + ((buffer[bufferPos++] & 0xFF) << 8)
                + ((buffer[bufferPos++] & 0xFF) << 16)
                + (buffer[bufferPos++] << 24);
    }

    /**
     * Reads a length prefixed byte array from buffer
     */
    private byte[] readCookie() throws XAException {
        int len = readInt();
        // A length of -1 means no cookie. start() rejects the resulting null.
        if (len == -1)
            return null;
        if (bufferLen < bufferPos + len)
            throw new XAException(new StringBuffer("Invalid puffer data.(").append(bufferLen).append(',').append(bufferPos).append(len).append(')').toString());
        byte[] buf = new byte[len];
        System.arraycopy(buffer, bufferPos, buf, 0, len);
        bufferPos += len;
        return buf;
    }

    /**
     * write a integer value in buffer
     */
    private void writeInt(int i) {
        // Little-endian, the same order readInt expects.
        buffer[bufferPos++] = (byte) i;
        buffer[bufferPos++] = (byte) (i >> 8);
        buffer[bufferPos++] = (byte) (i >> 16);
        buffer[bufferPos++] = (byte) (i >> 24);
    }

    // ConnectionEventListener Implementation

    /**
     * Adds an event listener to the list of
     * <code>ConnectionEventListeners</code> that is notified when a
     * connection pooling-enabled connection is closed, error occur or will be
     * reused.
     */
    public void addConnectionEventListener(ConnectionEventListener listener) {
        // Listeners are registered on the pool, not on this object.
        pool.addConnectionEventListener(listener);
    }

    /**
     * Removes an event listener from the list of
     * <code>ConnectionEventListeners</code> that is notified when a
     * connection pooling-enabled connection is closed or error occur.
     */
    public void removeConnectionEventListener(ConnectionEventListener listener) {
        pool.removeConnectionEventListener(listener);
    }

}
