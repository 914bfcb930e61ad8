/*
 * Exposes one SQL Server TDS session as both an XAConnection and its XAResource, forwarding each
 * XA verb to a coordinator proxy reached over a TCP socket on the data source's server.
 * getConnection opens or reuses the session and wraps it in a pooled proxy connection. start, end,
 * forget, recover, prepare, commit and rollback each log and call sendXaRequest with request codes
 * 0 to 6. sendXaRequest frames the request in the shared buffer, reads back a length-prefixed
 * reply and turns a negative status into an XAException; for start it then enlists the session
 * with the returned cookie. On SQL Server 7, end parks the connection in a static per-server,
 * per-Xid table and unenlistment waits for commit, rollback or forget; on later versions end
 * unenlists at once.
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

abstract class DtcXAConnection implements XAConnection, XAResource{
    /**
     * Opened lazily by getConnection and closed and nulled by close; enlistOnServer and unenlist
     * synchronize on it while changing its transaction state.
     */
    private TdsConnection session;
    private final DTCDataSource dataSource;
    /**
     * True only when the server's major version is exactly 7; this selects the deferred unenlist
     * path in sendXaRequest and the deferred close event in releaseConnection.
     */
    private boolean sqlServer7;
    /**
     * Filled by sendXaRequest for request 3 and returned by recover, so it holds the result of the
     * latest recovery call.
     */
    private Xid[] recoveredXids;
    private boolean closed;
    /**
     * Cookie returned by the proxy on start and currently enlisted; null when not enlisted.
     * getConnection enlists any newly opened session with it, so a reopened session rejoins the
     * same transaction.
     */
    private byte[] cookie;
    private final String serverName;
    /**
     * Connection handed to releaseConnection while still enlisted on SQL Server 7; unenlist fires
     * the pool's close event for it once the cookie is cleared.
     */
    private Connection freeConnection;
    /**
     * Static map from server name to a map from Xid to a Vector of connections that ended that
     * Xid; used only on the SQL Server 7 path so that completing the Xid can unenlist every such
     * connection.
     */
    private static Hashtable enlistedConnections = new Hashtable();
    /**
     * Opened lazily by openProxySocket and dropped after write or read failures, so the next
     * request reconnects.
     */
    private Socket proxySocket;
    private AbstractProxyConnection pooledConnection;
    final protected AbstractPooledConnection pool;

    /**
     * One DtcPingThread per lower-cased server name, shared by all connections to that server.
     */
    private static final Hashtable monitors = new Hashtable();
    private final DtcPingThread monitor;
    private static final byte[] proxyHandshake = {0x18, 0x22, 0x3b, 0x01, 0x7d, 0x0a, 0x57, 0x1a, 0x3c, 0x1b, 0x38, 0x63, 0x5b, 0x3d, 0x27, 0x6f};


    /**
     * Serves both as the request buffer and the reply buffer; replies longer than its 1000 bytes
     * are rejected.
     */
    private byte[] buffer     = new byte[1000];
    /**
     * End of valid reply data in buffer; readInt refuses to read past it.
     */
    private int readLimit;
    /**
     * Single cursor used both while writing a request and while parsing the reply, so each phase
     * resets it to 0 first.
     */
    private int writePos;
    /**
     * Only stored and returned by the getter; sendXaRequest does not include it in any request.
     */
    private int transactionTimeout;


    /**
     * The server name is lower-cased so the monitor map and isSameRM match regardless of case. The
     * first connection for a server creates and starts a daemon ping thread with itself; later
     * connections reuse that thread, all under the monitors lock so two constructors cannot both
     * create one.
     */
    protected DtcXAConnection(DTCDataSource dataSource, Properties info){
        pool = PoolDriver.factory.createPooledConn(null, info, null);
        this.dataSource = dataSource;
        serverName = dataSource.getServerName().toLowerCase();
        synchronized( monitors ){
            if( !monitors.containsKey( serverName ) ){
                monitor = new com.inet.tds.DtcPingThread( this );
                monitors.put( serverName, monitor );
                monitor.setDaemon( true );
                monitor.start();
            }else
                monitor = (com.inet.tds.DtcPingThread)monitors.get( serverName );
        }
    }


    /**
     * A new session is opened when none exists or when the old one is closed and the pool is not
     * in a distributed transaction; a closed session inside a distributed transaction is returned
     * as is. Servers with major version 6 or lower are rejected. Each call wraps the session in a
     * fresh pooled proxy connection.
     */
    public Connection getConnection() throws SQLException{
        dataSource.log( "XA_CONNECTION_GET", session );
        if( closed )
            throw new SQLException( "XAConnection has already been closed." , "08S01");
        if( session == null || ( session.isClosed() && !pool.isDistributedTransaction() ) ){
            if( dataSource == null )
                throw new SQLException( "Connection was closed from Server or Network." , "08S01");
            session = (TdsConnection)dataSource.connect( "jdbc:inetdae", pool.properties );
            if( session.metaData.majorVersion <= 6 )
                throw new SQLException( "The DTCDataSource works with SQL Server 7.0 or higher, only." , "01000" );
            sqlServer7 = ( session.metaData.majorVersion == 7 );
            if( cookie != null )
                enlistOnServer(cookie);
        }
        // The proxy copies the pool's distributed-transaction flag; setDistributedFlag later keeps
        // this latest proxy in step with the pool.
        pooledConnection = PoolDriver.factory.createPConnection(session, pool, pool.properties.getProperty("poolurl"));
        pooledConnection.isDistributedTransaction = pool.isDistributedTransaction();
        return pooledConnection;
    }


    /**
     * On SQL Server 7 with a cookie still held, the session is unenlisted first with a 100 ms
     * query timeout and any failure ignored. closed is set afterwards, so that unenlist still runs
     * but any later unenlist, for example from another connection completing the Xid, returns at
     * once. All errors are swallowed.
     */
    public void close(){
        dataSource.log( "XA_CONNECTION_CLOSE", session );
        try{
            if( sqlServer7 && cookie != null ){
                session.queryTimeoutMs = 100;
                try{
                    unenlist();
                }catch( Exception err ){
                }
            }
            closed = true;
            if( session != null ){
                session.close();
                session = null;
            }
            if( proxySocket != null ){
                proxySocket.close();
                proxySocket = null;
            }
        }catch( Exception err ){
        }
    }


    public XAResource getXAResource(){
        return this;
    }


    /**
     * On SQL Server 7 while a cookie is held, the pool's close event is deferred and fired by
     * unenlist once the transaction completes; otherwise it fires immediately.
     */
    public void releaseConnection(Connection con){
        dataSource.log( "XA_CONNECTION_FREE", session );
        if( sqlServer7 && cookie != null ){
            freeConnection = con;
        } else
            pool.fireConnectionClosed();
    }


    //XAResource
    public void start(Xid xid, int flags) {
        // The Xid is added to the ping thread only after the start request and enlistment succeed,
        // since any failure throws before that line.
        XidImpl x = XidImpl.fromXid(xid);
        if( dataSource.isLogging() )
            dataSource.log( "XA_START (" + x + ','+Integer.toHexString(flags)+")", session );
        sendXaRequest(0, x, flags);
        monitor.addXid(x);
    }

    public void end(Xid xid, int flags) {
        XidImpl x = XidImpl.fromXid(xid);
        if( dataSource.isLogging() )
            dataSource.log( "XA_END (" + x + ','+Integer.toHexString(flags)+")", session );
        // What happens to enlistment after end depends on sqlServer7; see the request 1 case in
        // sendXaRequest.
        sendXaRequest(1, x, flags);
    }

    public void forget(Xid xid) {
        // forget, commit and rollback remove the Xid from the ping thread before sending, so it is
        // dropped even if the request fails.
        XidImpl x = XidImpl.fromXid(xid);
        monitor.removeXid(x);
        if( dataSource.isLogging() )
            dataSource.log( "XA_FORGET (" + x + ")", session );
        sendXaRequest(2, x, 0);
    }

    /**
     * Synchronized so concurrent recoveries cannot overwrite recoveredXids between the request and
     * the return.
     */
    public synchronized Xid[] recover(int flags) {
        if( dataSource.isLogging() )
            dataSource.log( "XA_RECOVER (" + Integer.toHexString(flags)+")", session );
        try{
            sendXaRequest(3, null, flags);
        }catch( Exception err ){
            // sendXaRequest throws XAException without declaring it; only that one is retried
            if( !( err instanceof XAException ) )
                throw err;
            sendXaRequest(3, null, flags);
        }
        return recoveredXids;
    }

    public int prepare(Xid xid) {
        XidImpl x = XidImpl.fromXid(xid);
        if( dataSource.isLogging() )
            dataSource.log( "XA_PREPARE (" + x + ")", session );
        // The proxy's non-negative status is returned unchanged as the prepare vote.
        return sendXaRequest(4, x, 0);
    }

    public void commit(Xid xid, boolean onePhase) {
        XidImpl x = XidImpl.fromXid(xid);
        monitor.removeXid(x);
        if( dataSource.isLogging() )
            dataSource.log( "XA_COMMIT (" + x + ","+onePhase+")", session );
        // onePhase is sent as the TMONEPHASE flag, or 0 for two-phase commit.
        sendXaRequest(5, x, onePhase? XAResource.TMONEPHASE : 0);
    }

    public void rollback(Xid xid) {
        XidImpl x = XidImpl.fromXid(xid);
        monitor.removeXid(x);
        if( dataSource.isLogging() )
            dataSource.log( "XA_ROLLBACK (" + x + ")", session );
        sendXaRequest(6, x, 0);
    }

    public int getTransactionTimeout() {
        return transactionTimeout;
    }

    public boolean setTransactionTimeout(int seconds) {
        transactionTimeout = seconds;
        // Always accepts the value and reports success.
        return true;
    }

    /**
     * Two resources count as the same resource manager only when both are DtcXAConnection
     * instances for the same lower-cased server name.
     */
    public boolean isSameRM(XAResource xares) {
        if( !( xares instanceof DtcXAConnection ) )
            return false;
        return serverName.equals( ((DtcXAConnection)xares).serverName );
    }



    /**
     * Request frame: a 4-byte little-endian total length that counts itself, one request-code
     * byte, 4 flag bytes, then the Xid as a length byte plus bytes, or a single -1 byte when null.
     * A recover request is therefore 4+1+4+1 = 10 bytes with a length field of 10. The reply is a
     * 4-byte total length, a 4-byte status, and for requests 0 and 3 a 4-byte block length (-1 for
     * none) followed by that block. Checked exceptions leave through rethrow without being
     * declared.
     */
    private int sendXaRequest(int req, Xid xid, int flags){
        try{
            int ret = 0;
            try{
                // openProxySocket is itself synchronized, so it can be called before this method
                // takes the lock on this.
                final Socket s = openProxySocket();
                OutputStream xos = s.getOutputStream();
                InputStream xis = s.getInputStream();
                byte[] cook = null;
                // buffer, writePos and readLimit are instance fields, so the whole write-and-read
                // exchange holds this lock to stop concurrent requests from interleaving.
                synchronized( this ){
                    // Writing starts at 4 to leave room for the length prefix, which is filled in
                    // once the total is known.
                    writePos = 4;
                    buffer[writePos++] = (byte)req;
                    writeInt(flags);
                    writeXid(xid);
                    int limit = writePos;
                    writePos = 0;
                    writeInt(limit);
                    // Up to six attempts (cnt from 5 down to 0); each failed write drops the
                    // socket, waits 10 ms and reconnects, and only the sixth failure is rethrown.
                    for( int cnt = 5; cnt >= 0; cnt-- ){
                        try{
                            xos.write( buffer, 0, limit );
                            xos.flush();
                        }catch( Exception err ) {
                            dropProxySocket();
                            if( cnt == 0 )
                                throw err;
                            Thread.sleep(10);
                            Socket xs = openProxySocket();
                            xos = xs.getOutputStream();
                            xis = xs.getInputStream();
                            continue;
                        }
                        break;
                    }
                    try{
                        // Reads until the 4 length bytes have arrived.
                        for( int rcount, n = 0; n < 4; n += rcount ){
                            if( ( rcount = xis.read(buffer, n, 4 - n) ) < 0 )
                                throw new XAException("[TDS Driver]XA error on read data");
                        }
                        // Lets readInt read just the 4 length bytes that have arrived.
                        readLimit = 4;
                    }catch( Exception err ) {
                        dropProxySocket();
                        throw err;
                    }
                    writePos = 0;
                    // The reply length counts its own 4 bytes, so a total of 12 leaves 8 body
                    // bytes to read; a count below 0 or above the buffer size drops the socket
                    // before throwing.
                    int count = readLimit = readInt() - 4;
                    if( count < 0 || count > buffer.length ){
                        dropProxySocket();
                        throw new XAException("[TDS Driver]Invalid puffer data.");
                    }
                    // The body is read to the start of buffer, overwriting the length bytes
                    // already consumed.
                    writePos = 0;
                    for( int rcount; count > 0; count -= rcount ){
                        if( ( rcount = xis.read(buffer, writePos, count) ) < 0 )
                            throw new XAException("[TDS Driver]XA error on read data");
                        writePos += rcount;
                    }
                    writePos = 0;
                    // The low 16 bits select the message. For -1 the high 16 bits carry the
                    // proxy's own code: ret = -65537 (0xFFFEFFFF) gives "Internal Proxy Error:-2"
                    // and errorCode -1. The other cases match the standard XAException codes -2 to
                    // -9, and for them and the default the full ret becomes errorCode.
                    if( (ret = readInt()) < 0 ){
                        String msg;
                        switch((short)ret){
                            case -1: msg="Internal Proxy Error:"+(ret>>16); ret=(short)ret; break;
                            case XAException.XAER_ASYNC: msg="Asynchronous operation already outstanding."; break;
                            case XAException.XAER_RMERR: msg="A MSDTC error occurred in the transaction branch"; break;
                            case XAException.XAER_NOTA: msg="The Xid is not valid."; break;
                            case XAException.XAER_INVAL: msg="Invalid arguments were given."; break;
                            case XAException.XAER_PROTO: msg="Routine was invoked in an inproper context."; break;
                            case XAException.XAER_RMFAIL: msg="MSDTC on server is unavailable."; break;
                            case XAException.XAER_DUPID: msg="The Xid already exists."; break;
                            case XAException.XAER_OUTSIDE: msg="The MSDTC is doing work outside global transaction."; break;
                            default: msg=String.valueOf(ret);
                        }
                        XAException ex = new XAException(msg + '(' + xid + ')');
                        ex.errorCode = ret;
                        dataSource.log( ex, session );
                        throw ex;
                    }
                    // Only start and recover replies carry the extra byte block; a length of -1
                    // leaves cook null.
                    if( req == 0 || req == 3 ){
                        int len = readInt();
                        if( len == -1 )
                            cook = null;
                        else{
                            if( len < 0 || len > readLimit - writePos )
                                throw new XAException("Invalid puffer data."+'('+(readLimit + "," + writePos + len)+')');
                            cook = new byte[len];
                            System.arraycopy(buffer, writePos, cook, 0, len);
                            writePos+=len;
                        }
                    }
                }
                // Post-processing runs after the buffer lock is released, using only the copied
                // cook and ret.
                switch( req ){
                    case 0 :  //START
                        // A successful start must return a cookie, since the cookie is what
                        // enlists the session.
                        if( cook == null )
                            throw new XAException("[TDS Driver]Cookie from MSDTC is null.["+ret+']'+'('+xid+')');
                        enlistCookie(cook);
                        break;
                    case 1 :  //END
                        // Later versions detach the session right after end; SQL Server 7 instead
                        // records this connection under its server and Xid so it stays enlisted
                        // until the branch completes, adding it only once.
                        if( !sqlServer7 ){
                            unenlist();
                        }else{
                            synchronized( enlistedConnections ){
                                Hashtable xids = (Hashtable)enlistedConnections.get( serverName );
                                if( xids == null ){
                                    xids = new Hashtable();
                                    enlistedConnections.put( serverName, xids );
                                }
                                Vector conns = (Vector)xids.get( xid );
                                if( conns == null ){
                                    conns = new Vector();
                                    xids.put(xid, conns);
                                }
                                if( !conns.contains( this ) )
                                    conns.add(this);
                            }
                        }
                        break;
                    case 6 :  //ROLLBACK
                    case 5 :  //COMMIT
                    case 2 :  //FORGET
                        // Later versions unenlist if a cookie is still held. SQL Server 7 removes
                        // the Xid's entry and unenlists every connection recorded for it,
                        // including connections other than this one; a missing server or Xid entry
                        // is only logged.
                        if( !sqlServer7 ){
                            if( cookie != null)
                                unenlist();
                        }else{
                            synchronized( enlistedConnections ){
                                Hashtable xids = (Hashtable)enlistedConnections.get( serverName );
                                if( xids == null )
                                    dataSource.log("Identifer not found: " + serverName, session );
                                else{
                                    Vector conns = (Vector)xids.get( xid );
                                    if( conns == null )
                                        dataSource.log("Identifer not found: " + xid, session );
                                    else{
                                        xids.remove( xid );
                                        for (int i = 0; i < conns.size(); i++) {
                                            DtcXAConnection con = (DtcXAConnection)conns.elementAt(i);
                                            dataSource.log( "unenlist7: "+xid+'|'+con, session );
                                            con.unenlist();
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 3 :  //RECOVERY
                        // ret is the number of recovered Xids; each record needs at least 6 bytes,
                        // so the count cannot exceed cook.length / 6, and a null cook allows only
                        // 0.
                        if( ret > ( cook == null ? 0 : cook.length / 6 ) )
                            throw new XAException("[TDS Driver]Invalid puffer data.");
                        recoveredXids = new Xid[ret];
                        int pos = 0;
                        for (int i = 0; i < ret; i++) {
                            // Each record has a 6-byte header whose bytes at offsets 4 and 5 give
                            // two lengths; the record size is 6 plus both. With values 4 and 0,
                            // the record spans 10 bytes and the next one starts at pos 10.
                            if( pos < 0 || pos + 6 > cook.length || pos + 6 + cook[pos+4] + cook[pos+5] > cook.length )
                                throw new XAException("[TDS Driver]Invalid puffer data.");
                            recoveredXids[i] = new XidImpl(cook, pos);
                            pos += 6 + cook[pos+4] + cook[pos+5];
                        }
                        break;
                }
                // Returned to callers as the prepare vote or the recovery count; recover itself
                // returns recoveredXids.
                return ret;
            }catch( XAException err ){
                throw err;
            }catch( SocketException err ){
                dataSource.log( err, session );
                throw new XAException("DTCProxy is not running: "+err.toString());
            }catch( Exception err ){
                dataSource.log( err, session );
                XAException ex;
                (ex = new XAException(err.toString())).initCause(err);
                throw ex;
            }
        }catch( Throwable ex ) {
            throw rethrow(ex);
        }
    }

    /**
     * The cookie is stored even when no session exists yet, so the next getConnection enlists the
     * new session with it.
     */
    private void enlistCookie(byte[] cook) {
        try{
            // On 7 a repeated start with the same cookie is a no-op. A different cookie, or any
            // second enlistment on later versions, fails with errorCode XAER_PROTO.
            if( this.cookie != null ){
                if( sqlServer7 ){
                    if( !XidImpl.bytesEqual( cook, this.cookie ) ){
                        XAException err;
                        (err = new XAException("[TDS Driver]The SQL Server 7.0 supports only one Distributed Transaction per Connection. You need to complete the Transaction first.")).errorCode = XAException.XAER_PROTO;
                        throw err;
                    }else
                        return;
                }else{
                    XAException err;
                    (err = new XAException("[TDS Driver]Connection is already enlist in a Distributed Transaction.")).errorCode = XAException.XAER_PROTO;
                    throw err;
                }
            }
            if( session != null )
                enlistOnServer(cook);
            this.cookie = cook;
        }catch( Throwable ex ) {
            throw rethrow(ex);
        }
    }

    /**
     * Enlists the session with the cookie, turns off autoCommit and marks the pool and the current
     * proxy connection as being in a distributed transaction.
     */
    private void enlistOnServer(final byte[] cook) throws SQLException{
        synchronized( session ){
            session.sendTransactionRequest(TdsConnection.txnRequestEnlist, cook);
            session.autoCommit = false;
            setDistributedFlag(true);
        }
    }

    /**
     * Does nothing once closed. Otherwise it sends the enlist request with a null cookie, restores
     * autoCommit, clears the cookie and fires any close event deferred by releaseConnection.
     */
    private void unenlist() throws SQLException{
        if( closed )
            return;
        if( session != null )
            synchronized( session ){
                session.sendTransactionRequest(TdsConnection.txnRequestEnlist, null);
                session.autoCommit = true;
                setDistributedFlag(false);
            }
        cookie = null;
        if( freeConnection != null ){
            dataSource.log( "XA_CONNECTION_FREE_2", session );
            pool.fireConnectionClosed();
            freeConnection = null;
        }
    }

    /**
     * Keeps the pool's flag and the flag of the latest proxy connection from getConnection in
     * step.
     */
    private void setDistributedFlag(boolean val) {
        pool.setDistributedTransaction(val);
        if(pooledConnection != null)
          pooledConnection.isDistributedTransaction = val;
    }


    /**
     * The value returned by copyTo, written after a one-byte gap, is stored in that gap as the
     * length byte, and writePos then advances past both; a 20-byte Xid encoding thus takes 21
     * bytes.
     */
    private void writeXid(Xid xid){
        if( xid == null )
            buffer[writePos++] = -1;
        else{
            int len = ((XidImpl)xid).copyTo(buffer, writePos+1);
            buffer[writePos] = (byte)len;
            writePos += len + 1;
        }
    }


    private void throwIfError(int err, Xid xid){
        try{
            if( err < 0 ){
                String msg;
                switch((short)err){
                    case -1: msg="Internal Proxy Error:"+(err>>16); err=(short)err; break;
                    case -2: msg="Asynchronous operation already outstanding."; break;
                    case -3: msg="A MSDTC error occurred in the transaction branch"; break;
                    case -4: msg="The Xid is not valid."; break;
                    case -5: msg="Invalid arguments were given."; break;
                    case -6: msg="Routine was invoked in an inproper context."; break;
                    case -7: msg="MSDTC on server is unavailable."; break;
                    case -8: msg="The Xid already exists."; break;
                    case -9: msg="The MSDTC is doing work outside global transaction."; break;
                    default: msg=String.valueOf(err);
                }
                XAException ex = new XAException(msg + '(' + xid + ')');
                ex.errorCode = err;
                dataSource.log( ex, session );
                throw ex;
            }
        }catch( Throwable ex ) {
            throw rethrow(ex);
        }
    }


    /**
     * Close errors are ignored; clearing the field makes the next openProxySocket reconnect.
     */
    private void dropProxySocket(){
        try{
            if( proxySocket != null )
                proxySocket.close();
        }catch( IOException err ){
        }
        proxySocket = null;
    }

    /**
     * Opens a socket to the server name on port 1439, sends proxyHandshake and expects the 8 bytes
     * read back to spell "DTCProxy"; any other reply closes the socket and throws.
     */
    private synchronized Socket openProxySocket() throws IOException, XAException{
        if( proxySocket == null ){
            dataSource.log( "Connect to DTCProxy.", session );
            proxySocket = new Socket(serverName, 1439);
            OutputStream xos;
            (xos = proxySocket.getOutputStream()).write(proxyHandshake);
            xos.flush();
            InputStream xis = proxySocket.getInputStream();
            byte[] handshake = new byte[8];
            xis.read(handshake);
            if( !new String( handshake, 0).equals("DTCProxy") ){
                proxySocket.close();
                proxySocket = null;
                throw new XAException("[TDS Driver]Distributed Transaction Coordinator Proxy is not listen on port 1439.");
            }
        }
        return proxySocket;
    }

    /**
     * Little-endian; the top byte is not masked, so the sign is kept: bytes 0A 00 00 00 give 10
     * and FF FF FF FF give -1.
     */
    private int readInt() throws XAException{
        if( readLimit < writePos+4 )
            throw new XAException("[TDS Driver]Invalid puffer data.");
        return ( buffer[writePos++] & 0xff )
          +  ( (buffer[writePos++]&0xff) << 8)
          + ((buffer[writePos++]&0xff) << 0x10)
          + ((buffer[writePos++]) << 0x18);
    }

    private byte[] readBytes() throws XAException{
        int len = readInt();
        if( len == -1 )
            return null;
        if( len < 0 || len > readLimit - writePos )
            throw new XAException("Invalid puffer data."+'('+(readLimit + "," + writePos + len)+')');
        byte[] result = new byte[len];
        System.arraycopy(buffer, writePos, result, 0, len);
        writePos+=len;
        return result;
    }

    /**
     * Little-endian, matching readInt: 10 is written as 0A 00 00 00.
     */
    private void writeInt(int value){
        buffer[writePos++] = (byte)value;
        buffer[writePos++] = (byte)(value >> 8);
        buffer[writePos++] = (byte)(value >> 16);
        buffer[writePos++] = (byte)(value >> 24);
    }



    public void addConnectionEventListener(
            ConnectionEventListener listener) {
        // Listeners are held by the pool, which also fires the close events from releaseConnection
        // and unenlist.
        pool.addConnectionEventListener(listener);
    }

    public void removeConnectionEventListener(
            ConnectionEventListener listener) {
        pool.removeConnectionEventListener(listener);
    }

    static String getServerName( DtcXAConnection c ) {
        return c.serverName;
    }

    static DTCDataSource getDataSource( DtcXAConnection c ) {
        return c.dataSource;
    }

    static TdsConnection getSession( DtcXAConnection c ) {
        return c.session;
    }

    /**
     * Send the request with action 7 and the given Xid to the proxy. The action and cookie
     * arguments are not used.
     */
    static int callXa( DtcXAConnection c, int action, Xid xid, int cookie ) {
        return c.sendXaRequest( 7, xid, 0 );
    }

    /**
     * Rethrows any throwable, including checked exceptions, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Never returns normally; the RuntimeException return type only lets callers write throw
        // rethrow(ex) to satisfy the compiler.
        throw (T) thrown;
    }
}
