/*
 * Implements a pooled XA connection that is also its own XAResource. Each XA call (start, end,
 * prepare, commit, rollback, forget, recover) becomes a small binary request sent over a socket to
 * a proxy service on the database host, and the transaction cookie that comes back decides whether
 * the physical TdsConnection is enlisted or released. getConnection opens the physical connection
 * lazily through the data source and wraps it in a pool proxy; a cookie saved by an earlier start
 * is applied to each newly opened connection. Servers with major version 7 stay enlisted until the
 * transaction completes: a static per-server map from Xid to connections records this, and the
 * pool close event is held back until the release. All instances for the same lower-cased server
 * name share one daemon ping thread, which is told of started and finished Xids.
 */
package com.inet.tds;

import com.inet.pool.AbstractPooledConnection;
import com.inet.pool.AbstractProxyConnection;
import com.inet.pool.PoolDriver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.sql.ConnectionEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * getXAResource returns this object, so the XA calls and the connection handling share one proxy
 * socket, one request buffer and one cookie.
 */
abstract class TdsXaConnection implements XAConnection, XAResource {

    /**
     * Opened lazily by getConnection. It is replaced when it has been closed, unless the pool is
     * inside a distributed transaction.
     */
    private TdsConnection connection;

    private final DTCDataSource dataSource;

    /**
     * True only when the server major version is exactly 7. It selects the path where enlistment
     * lasts until commit, rollback or forget.
     */
    private boolean isSql7;

    /**
     * Set by each recover response and returned by recover, so every call overwrites it.
     */
    private Xid[] recoveredXids;

    /**
     * Set by close. After that getConnection throws and releaseEnlistment does nothing.
     */
    private boolean closed;

    /**
     * Holds the cookie from a successful start; non-null means enlisted. releaseEnlistment clears
     * it, and getConnection re-applies it to a newly opened physical connection.
     */
    private byte[] cookie;

    /**
     * Lower-cased, so host names that differ only in case share one ping thread, one enlistment
     * entry and one isSameRM result.
     */
    private final String serverName;

    // set if the connection was freed while enlisted; the close event is fired after the
    // enlistment is released
    private Connection freeConnection;

    /**
     * The map with the enlisted connections for SQL Server 7.0
     */
    private static Hashtable enlistments = new Hashtable();

    /**
     * Opened lazily by getProxySocket. Set to null after a failed write and on close, so the next
     * request reconnects and repeats the handshake.
     */
    private Socket proxySocket;

    /**
     * The proxy connection returned by getConnection().
     */
    private AbstractProxyConnection pConnection;
    /**
     * Built in the constructor from the given properties. It supplies the connect properties, the
     * listener events and the distributed-transaction flag.
     */
    protected final AbstractPooledConnection poolConnection;

    /**
     * The ping threads per server name.
     */
    private static final Hashtable workers = new Hashtable();

    /**
     * The ping thread for the server of this connection.
     */
    private final DtcPingThread worker;

    /**
     * Sent as the first bytes on every new proxy socket, before the proxy is expected to answer.
     */
    private final static byte proxyHello[] = {
            0x18, 0x22, 0x3b, 0x01, (byte) 0x7d, 0x0a, 0x57, 0x1a, 0x3c, 0x1b, 0x38, 0x63, 0x5b, 0x3d, 0x27, 0x6f
    };
    /**
     * Holds both the outgoing request and the incoming reply; a reply payload larger than its 1000
     * bytes is rejected. sendRequest uses it only inside synchronized(this).
     */
    private byte[] buffer = new byte[1000];
    /**
     * writePos is the cursor for writeInt and writeXid and also for readInt and readBytes.
     * readLimit is the end of readable data and bounds every read.
     */
    private int writePos, readLimit;
    /**
     * Only stored here and returned by getTransactionTimeout.
     */
    private int timeout;

    /**
     * Create a new TdsXaConnection instance.
     *
     * @param ds the TDS DTCDataSource object.
     */
    protected TdsXaConnection( DTCDataSource ds, Properties properties ) {
        // The pooled connection is created before the ping thread, and its properties are later
        // used by getConnection for every physical connect.
        this.poolConnection = PoolDriver.factory.createPooledConn( null, properties, null );
        this.dataSource = ds;
        serverName = ds.getServerName().toLowerCase();
        // Locking the static map lets only one thread be created per server name when instances
        // are built at the same time. Later instances reuse the thread of the first one, and it
        // runs as a daemon so it does not keep the JVM alive.
        synchronized (workers) {
            if (!workers.containsKey(serverName)) {
                worker = new DtcPingThread(this);
                workers.put(serverName, worker);
                worker.setDaemon(true);
                worker.start();
            } else {
                worker = (DtcPingThread) workers.get(serverName);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public Connection getConnection() throws SQLException {
        dataSource.log("XA_CONNECTION_GET", connection);
        if (closed) {
            throw new SQLException("XAConnection has already been closed.", "08S01");
        }
        // A closed physical connection is kept while the pool is in a distributed transaction; it
        // is replaced only outside one.
        if( connection == null || ( connection.isClosed() && !poolConnection.isDistributedTransaction())) {
            if (dataSource == null) {
                throw new SQLException("Connection was closed from Server or Network.", "08S01");
            }
            connection = (TdsConnection) dataSource.connect("jdbc:inetdae", poolConnection.properties); 
            // Versions 6 and below are rejected. The field is cleared before close, so the next
            // call tries a fresh connect instead of reusing the rejected one.
            if (connection.serverInfo.majorVersion <= 6) {
                TdsConnection rejected = connection;
                connection = null;
                rejected.close();
                throw new SQLException("The DTCDataSource works with SQL Server 7.0 or higher, only.", "01000");
            }
            isSql7 = connection.serverInfo.majorVersion == 7;
            // A start that ran while no physical connection existed, or on an earlier connection,
            // left a cookie; the new connection is enlisted with it here.
            if( cookie != null ) {
                reenlist(cookie);
            }
        }
        // Each call makes a new proxy wrapper over the same physical connection, carrying the
        // pool's current distributed flag.
        pConnection = PoolDriver.factory.createPConnection( connection, poolConnection, poolConnection.properties.getProperty( "poolurl" ) );
        pConnection.isDistributedTransaction = poolConnection.isDistributedTransaction();
        return pConnection;
    }

    /**
     * {@inheritDoc}
     */
    public void close() {
        dataSource.log( "XA_CONNECTION_CLOSE", connection );
        try {
            // releaseEnlistment must run before closed is set, because it returns at once once
            // closed is true.
            if( isSql7 && cookie != null ) {
                connection.state = 100;
                try {
                    releaseEnlistment();
                } catch( Exception e ) {
                }
            }
            closed = true;
            if( proxySocket != null ) {
                try {
                    proxySocket.close();
                } catch( Exception e ) {
                }
                proxySocket = null;
            }
            // Every failure, including a connection that was never opened, is swallowed, so close
            // never throws.
            connection.close();
        } catch( Exception e ) {
        }
    }

    /** @see javax.sql.XAConnection#getXAResource() */
    public XAResource getXAResource() {
        return this;
    }

    /**
     * Free the given connection. If the connection is enlisted on SQL Server 7.0, the close event
     * is fired after the enlistment is released.
     *
     * @param conn the freed connection
     */
    public void releaseConnection( Connection conn ) {
        dataSource.log( "XA_CONNECTION_FREE", connection );
        // On version 7 while enlisted, the close event is held back and releaseEnlistment fires it
        // once the transaction ends.
        if( isSql7 && cookie != null ) {
            freeConnection = conn;
            return;
        }
        poolConnection.fireConnectionClosed();
    }

    // interface XAResource ***********************************************************************
    /**
     * {@inheritDoc}
     */
    @Override
    public void start( Xid xid, int a_flags ) throws XAException {
        TdsXid tdsXid = TdsXid.fromXid( xid );
        if (dataSource.isLogging()) dataSource.log( "XA_START (" + tdsXid + ',' + Integer.toHexString( a_flags ) + ")", connection );
        // The ping thread is told of the Xid only after the proxy accepted the start, because a
        // thrown XAException skips the registration.
        sendRequest( 0, tdsXid, a_flags );
        worker.register( tdsXid );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void end( Xid xid, int a_flags ) throws XAException {
        TdsXid tdsXid = TdsXid.fromXid( xid );
        if (dataSource.isLogging()) dataSource.log( "XA_END (" + tdsXid + ',' + Integer.toHexString( a_flags ) + ")", connection );
        // On version 7 this only records the connection against the Xid. Other versions unenlist
        // at once (see the action 1 case in sendRequest).
        sendRequest( 1, tdsXid, a_flags );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void forget( Xid xid ) throws XAException {
        TdsXid tdsXid = TdsXid.fromXid( xid );
        // The Xid is dropped from the ping thread before the request, so it is removed even if the
        // proxy call then fails.
        worker.unregister(tdsXid);
        if (dataSource.isLogging()) dataSource.log( "XA_FORGET (" + tdsXid + ")", connection );
        sendRequest( 2, tdsXid, 0  );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized Xid[] recover( int a_flags ) throws XAException {
        if (dataSource.isLogging()) dataSource.log( "XA_RECOVER (" + Integer.toHexString( a_flags ) + ")", connection );
        try {
            // A failed first attempt is retried once; a second XAException reaches the caller. The
            // method is synchronized so two recover calls cannot overwrite recoveredXids between
            // the request and the return.
            sendRequest( 3, null, a_flags );
        } catch (XAException e) {
            sendRequest( 3, null, a_flags );
        }
        return recoveredXids;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int prepare( Xid xid ) throws XAException {
        TdsXid tdsXid = TdsXid.fromXid( xid );
        if (dataSource.isLogging()) dataSource.log( "XA_PREPARE (" + tdsXid + ")", connection );
        // The proxy result code is returned as the prepare vote.
        return sendRequest( 4, tdsXid, 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void commit( Xid xid, boolean a_onePhase ) throws XAException {
        TdsXid tdsXid = TdsXid.fromXid( xid );
        worker.unregister(tdsXid);
        if (dataSource.isLogging()) dataSource.log( "XA_COMMIT (" + tdsXid + ',' + a_onePhase + ")", connection );
        // 0x40000000 equals XAResource.TMONEPHASE, so the flag tells the proxy to commit in one
        // phase.
        sendRequest( 5, tdsXid, ( a_onePhase ? 0x40000000 : 0 ));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rollback( Xid xid ) throws XAException {
        TdsXid tdsXid = TdsXid.fromXid( xid );
        worker.unregister(tdsXid);
        if (dataSource.isLogging()) dataSource.log( "XA_ROLLBACK (" + tdsXid + ")", connection );
        sendRequest( 6, tdsXid, 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTransactionTimeout() {
        return timeout;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setTransactionTimeout( int seconds ) {
        timeout = seconds;
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSameRM( XAResource xares ) {
        if( !( xares instanceof TdsXaConnection )) {
            return false;
        }
        // Two resources count as the same resource manager only when both are of this class and
        // have the same lower-cased server name.
        return serverName.equals( ((TdsXaConnection) xares).serverName);
    }

    /**
     * Send a request to the DTCProxy and process its answer.
     *
     * @param action the action for the proxy
     * @param xid the Xid or null
     * @param flags the flags
     * @return the result code of the proxy
     * @throws XAException if the proxy reports an error or the communication fails
     */
    private int sendRequest( int action, Xid xid, int flags ) throws XAException {
        // A request frame is a 4-byte little-endian total length, the action byte, 4 flag bytes,
        // then the Xid. With a null Xid that is 4+1+4+1 = 10 bytes, so the length field holds 10.
        try {
            Socket socket;
            OutputStream out = ( socket = getProxySocket() ).getOutputStream();
            InputStream in = socket.getInputStream();
            byte[] b= null;
            int i;
            synchronized( this ) {
                writePos = 4; // length pos in bytes
                buffer[writePos++] = (byte) action; // This does a int to byte conversion.
                writeInt( flags );
                writeXid( xid );
                // The total length is known only after the body is written, so it is written back
                // into the first 4 bytes.
                int length = writePos;
                writePos = 0;
                writeInt( length );
                // Up to six writes are tried (retrycount 5 down to 0). Each failure closes the
                // socket and clears the field so getProxySocket reconnects with a new handshake,
                // then waits 10 ms; the sixth failure is rethrown.
                for( int retrycount= 5; ; retrycount-- ) {
                    try {
                        out.write( buffer, 0, length );
                        out.flush();
                        break;
                    } catch (Exception e) {
                        try {
                            socket.close();
                        } catch (Exception ex) {
                        }
                        proxySocket = null;
                        if (retrycount == 0) {
                            throw e;
                        }
                        Thread.sleep(10);
                        out = (socket = getProxySocket()).getOutputStream();
                        in = socket.getInputStream();
                    }
                }
                try {
                    // Only the 4-byte reply length is read here. readLimit is set to the bytes
                    // received so readInt checks the header against them.
                    readLimit = in.read(buffer, 0, 4);
                } catch (Exception e) {
                    throw e;
                }

                writePos = 0;
                // The payload length is the header minus its own 4 bytes; a header of 12 gives 8
                // payload bytes. It also becomes readLimit for the payload reads that follow.
                int remaining = readLimit = readInt() - 4;
                if( remaining > buffer.length ) {
                    throw new XAException( "[TDS Driver]Invalid puffer data." );
                }
                writePos = 0;
                // The loop is needed because one read may return fewer bytes than asked; -1 means
                // the stream ended early.
                for( ; remaining > 0; ) {
                    int n;
                    if(( n = in.read( buffer, writePos, remaining )) < 0 ) {
                        throw new XAException( "[TDS Driver]XA error on read data" );
                    }
                    writePos += n;
                    remaining -= n;
                }
                writePos = 0;
                // The first payload int is the result code. throwProxyError always throws for a
                // negative code.
                if (( i = readInt() ) < 0) {
                    throwProxyError(i, xid);
                }
                // Only start and recover replies carry a length-prefixed byte block: the cookie or
                // the Xid records.
                if( action == 0 || action == 3 ) {
                    b = readBytes();
                }
            }
            // The reply is handled outside the buffer lock, since b and i are local copies.
            switch( action ) {
                case 0: // start
                    if( b == null ) {
                        throw new XAException(
                                "[TDS Driver]Cookie from MSDTC is null.[" + i + ']' +
                                '(' + xid + ')' );
                    }
                    // While enlisted, version 7 accepts a start only with the same cookie, as a
                    // join. Other versions reject any second start with XAER_PROTO.
                    if( cookie != null ) {
                        if( isSql7 ) {
                            if( !TdsXid.equalBytes( b, cookie )) {
                                // SQL Server 7.0 accepts one Distributed Transaction per Connection only
                                XAException ex = new XAException("[TDS Driver]The SQL Server 7.0 supports only one Distributed Transaction per Connection. You need to complete the Transaction first.");
                                ex.errorCode = XAException.XAER_PROTO;
                                throw ex;
                            }
                        } else {
                            XAException ex= new XAException( "[TDS Driver]Connection is already enlist in a Distributed Transaction." );
                            ex.errorCode = XAException.XAER_PROTO;
                            throw ex;
                        }
                    } else {
                        // Without a physical connection the cookie is only stored, and
                        // getConnection enlists once it connects.
                        if( connection != null ) {
                            reenlist( b );
                        }
                        cookie = b;
                    }
                    break;
                case 1: // end
                    // Version 7 keeps the enlistment after end, so this connection is recorded
                    // under server name and Xid for release at completion. Lookups there depend on
                    // Hashtable equality of the Xid objects.
                    if( isSql7 ) {
                        synchronized (enlistments) {
                            Hashtable serverEntry= (Hashtable) enlistments.get(serverName);
                            if (serverEntry == null) {
                                enlistments.put(serverName, serverEntry = new Hashtable());
                            }
                            Vector v = (Vector) serverEntry.get(xid);
                            if (v == null) {
                                serverEntry.put(xid, v = new Vector());
                            }
                            if( !v.contains( this )) {
                                v.add( this );
                            }
                        }
                    } else {
                        releaseEnlistment();
                    }
                    break;
                case 2: // forget
                case 6: // rollback
                case 5: // commit
                    // Completion removes the Xid entry and unenlists every connection recorded for
                    // it. A missing entry is logged, and break leaves the switch.
                    if( isSql7 ) {
                        synchronized( enlistments ) {
                            Hashtable serverEntry;
                            if ((serverEntry = (Hashtable) enlistments.get(serverName)) == null) {
                                dataSource.log("Identifer not found: " + serverName, connection);
                                break;
                            }
                            Vector v;
                            if( ( v = (Vector) serverEntry.get( xid )) == null ) {
                                dataSource.log( "Identifer not found: " + xid, connection );
                                break;
                            }
                            serverEntry.remove( xid );
                            for( int idx = 0; idx < v.size(); idx++ ) {
                                TdsXaConnection ta = (TdsXaConnection) v.elementAt( idx );
                                dataSource.log( "unenlist7: " + xid + '|' + ta, connection );
                                ta.releaseEnlistment(); // unenlist connection
                            }
                        }
                    }
                    break;
                case 3: // recover
                    // i is the record count, and each record has at least 6 bytes, so more than
                    // b.length/6 records is rejected. A null block is accepted only with a count
                    // of 0.
                    if( b == null ? i != 0 : i > b.length / 6 ) {
                        throw new XAException( "[TDS Driver]Invalid puffer data." );
                    }
                    recoveredXids = new Xid[i];
                    for( int idx = 0, ofs = 0; idx < i; idx++ ) {
                        recoveredXids[idx] = new TdsXid( b, ofs );
                        // Bytes 4 and 5 of a record hold two part lengths. With 8 and 4, the next
                        // record starts 6+8+4 = 18 bytes later.
                        ofs += 6 + b[ofs+4] + b[ofs+5];
                    }
                    break;
                default:
                    break;
            }
            return i;
        } catch( XAException e ) {
            throw e;
        } catch( SocketException e ) {
            dataSource.logException( e, connection );
            throw new XAException( "DTCProxy is not running: " + e.toString() );
        } catch( Exception e ) {
            dataSource.logException( e, connection );
            throw new XAException( e.toString());
        }
    }

    /**
     * Enlist the connection explict to the Distributed Transaction.
     *
     * @param a_cookie the transaction cookie
     * @throws XAException if the connection is already enlisted or the Distributed Transaction  is
     * already enlisted.
     */
    private void enlist( byte[] a_cookie ) throws XAException {
        // Applies the same cookie rules as the start case in sendRequest: on version 7 a repeat of
        // the same cookie returns without change, and every other case while enlisted throws
        // XAER_PROTO.
        if( cookie != null ) {
            if( isSql7 ) {
                if( !TdsXid.equalBytes( a_cookie, cookie )) {
                    // SQL Server 7.0 accepts one Distributed Transaction per Connection only
                    XAException ex = new XAException( "[TDS Driver]The SQL Server 7.0 supports only one Distributed Transaction per Connection. You need to complete the Transaction first." );
                    ex.errorCode = XAException.XAER_PROTO;
                    throw ex;
                }
            } else {
                XAException ex= new XAException( "[TDS Driver]Connection is already enlist in a Distributed Transaction." );
                ex.errorCode = XAException.XAER_PROTO;
                throw ex;
            }
            return;
        }
        if( connection != null ) {
            reenlist( a_cookie );
        }
        cookie = a_cookie;
    }

    /**
     * Reenlist in the distributed transaction.
     *
     * @param a_cookie the cookie
     */
    private void reenlist( byte[] a_cookie ) {
        // Requires a non-null connection. Locking it keeps this transaction request from
        // interleaving with other use of the connection; request 1 with a cookie enlists it.
        synchronized( connection ) {
            connection.sendTransactionRequest( 1, a_cookie );
            connection.localTransaction = false;
            setDistributedTransaction( true );
        }
    }

    /**
     * Release enlisted connection from Distributed Transaction.
     */
    private void releaseEnlistment() {
        // Does nothing after close, which is why close releases before setting closed.
        if( closed ) {
            return;
        }
        synchronized( connection ) {
            // The same request 1 with a null cookie unenlists the connection and hands it back to
            // local transactions.
            connection.sendTransactionRequest( 1, null );
            connection.localTransaction = true;
            setDistributedTransaction(false);
        }
        cookie = null;
        // Fires the close event held back by releaseConnection, once, and clears it so it cannot
        // fire again.
        if( freeConnection != null ) {
            freeConnection = null;
            dataSource.log( "XA_CONNECTION_FREE_2", connection );
            poolConnection.fireConnectionClosed();
        }
    }

    /**
     * Set the distributed transaction status of the pooled connection and the proxy connection.
     *
     * @param isDistributedTransaction true for distributed transaction false otherwise.
     */
    private void setDistributedTransaction( boolean isDistributedTransaction ) {
        poolConnection.setDistributedTransaction( isDistributedTransaction );
        // pConnection is null until getConnection has run at least once.
        if( pConnection != null ) {
            pConnection.isDistributedTransaction = isDistributedTransaction;
        }
    }

    /**
     * Write the informations from a Xid into the output stream.
     */
    private void writeXid( Xid xid ) {
        if( xid == null ) {
            // 0xFF marks a request without an Xid.
            buffer[writePos++] = (byte) 0xFF;
        } else {
            int pos = writePos;
            // copyTo writes the Xid after a one-byte length slot and returns its size, so a
            // 20-byte Xid takes 21 buffer bytes.
            int len = ((TdsXid)xid).copyTo( buffer, pos + 1 );
            buffer[pos] = (byte) len;
            writePos += len + 1;
        }
    }

    /** @see javax.sql.XAConnection#addConnectionEventListener(javax.sql.ConnectionEventListener) */
    // PooledObject Proxy *************************************************************************
    public void addConnectionEventListener( ConnectionEventListener listener ) {
        poolConnection.addConnectionEventListener( listener );
    }

    /** @see javax.sql.XAConnection#removeConnectionEventListener(javax.sql.ConnectionEventListener) */
    public void removeConnectionEventListener( ConnectionEventListener listener ) {
        poolConnection.removeConnectionEventListener( listener );
    }

    private void throwProxyError(int code, Xid tdsXid) throws XAException {
        if (code >= 0) {
            return;
        }
        String message;
        // Only the low 16 bits select the message. For code 0xFFFEFFFF, (short) gives -1, the
        // message reads "Internal Proxy Error:-2" from the high half, and the error code becomes
        // -1. Other values keep the full code.
        switch ((short) code) {
            case -1:
                message = "Internal Proxy Error:" + (code >> 16);
                code = (short) code;
                break;
            case -2:
                message = "Asynchronous operation already outstanding.";
                break;
            case -3:
                message = "A MSDTC error occurred in the transaction branch";
                break;
            case -4:
                message = "The Xid is not valid.";
                break;
            case -5:
                message = "Invalid arguments were given.";
                break;
            case -6:
                message = "Routine was invoked in an inproper context.";
                break;
            case -7:
                message = "MSDTC on server is unavailable.";
                break;
            case -8:
                message = "The Xid already exists.";
                break;
            case -9:
                message = "The MSDTC is doing work outside global transaction.";
                break;
            default:
                message = String.valueOf(code);
                break;
        }
        XAException ex = new XAException(message + '(' + tdsXid + ')');
        ex.errorCode = code;
        dataSource.logException( ex, connection );
        throw ex;
    }

    /**
     * Has the connection to the MSDTC
     *
     * @return The Socket object with a open connection to the MSDTC
     * @throws IOException If the network connection could not be open successfully
     */
    private Socket getProxySocket() throws IOException, XAException {
        if( proxySocket == null ) {
            dataSource.log( "Connect to DTCProxy.", connection );
            // The proxy is reached at the database server's host name on fixed port 1439. The
            // handshake bytes must be answered with the 8 characters "DTCProxy"; otherwise the
            // socket is closed and the field reset.
            proxySocket = new Socket ( serverName, 1439);
            OutputStream out = proxySocket.getOutputStream();
            out.write( proxyHello );
            out.flush();
            InputStream in = proxySocket.getInputStream();
            byte[] buffer = new byte[8];
            in.read( buffer ); // DTCProxy oder Not found
            if( !new String( buffer, 0 ).equals( "DTCProxy" )) {
                proxySocket.close();
                proxySocket = null;
                throw new XAException( "[TDS Driver]Distributed Transaction Coordinator Proxy is not listen on port 1439." );
            }
        }
        return proxySocket;
    }

    /**
     * read a little-endian 32-bit integer from the buffer
     * @return signed 32-bit integer
     */
    private int readInt() throws XAException {
        // The read is bounded by readLimit. Bytes are combined little-endian and the top byte is
        // left unmasked to keep the sign, so FE FF FF FF reads as -2.
        if( readLimit < writePos + 4 ) {
            throw new XAException( "[TDS Driver]Invalid puffer data." );
        }
        return (buffer[writePos++]&0xFF) + ((buffer[writePos++]&0xFF)<<8) + ((buffer[writePos++]&0xFF)<<16) + (buffer[writePos++]<<24);
    }

    private byte[] readBytes() throws XAException {
        int i;
        // A length of -1 means no block and gives null; any other length is checked against
        // readLimit and copied out.
        if ((i = readInt()) == -1) return null;
        if( readLimit < writePos + i ) {
            throw new XAException( "Invalid puffer data.(" + readLimit + ',' + writePos + i + ')' );
        }
        byte[] b = new byte[i];
        System.arraycopy( buffer, writePos, b, 0, i );
        writePos += i;
        return b;
    }

    /**
     * Writes little-endian, so 10 becomes 0A 00 00 00.
     */
    private void writeInt( int i ) {
        buffer[writePos++] = (byte) i;
        buffer[writePos++] = (byte) (i >> 8);
        buffer[writePos++] = (byte) (i >> 16);
        buffer[writePos++] = (byte) (i >> 24);
    }

    /**
     * Exposes the lower-cased server name without making the field accessible.
     */
    static String getServerName( TdsXaConnection c ) {
        return c.serverName;
    }

    /**
     * Send the request with action 7 and the given Xid to the proxy. The action and cookie
     * arguments are not used.
     *
     * @param c the connection
     * @param action not used
     * @param xid The Xid
     * @param cookie not used
     * @return the result code of the proxy
     * @throws XAException if the proxy reports an error or the communication fails
     */
    static int sendExtended(TdsXaConnection c, int action, Xid xid, int cookie ) throws XAException {
        // Uses the same framing, retries and error mapping as sendRequest. The switch there has no
        // action 7 case, so no cookie or enlistment state changes.
        return c.sendRequest(7, xid, 0);
    }
}
