/*
 * Serves as both a pooled XA connection and its own XA resource, turning each XA call into a small
 * binary request sent over one lazily opened socket to a proxy service on the database host. start
 * obtains an enlistment cookie that is handed to the database connection; end, commit, rollback
 * and forget release it, and for servers of major version 7 the release waits for commit, rollback
 * or forget through a static table of connections per server and xid. One shared byte buffer holds
 * each request and reply under a lock on this instance, and one daemon thread per server name
 * pings the proxy for started xids.
 */
package com.inet.tds;

import com.inet.pool.PConnection;
import com.inet.pool.PoolDriver;
import com.inet.pool.PooledConn;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.sql.ConnectionEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Base class for an XAConnection that is also its own XAResource. The
 * transactions are coordinated through the DTCProxy service on the server.
 */

abstract class XaConnectionBase implements XAConnection, XAResource {

  private TdsConnection2 connection;
  private final DTCDataSource dataSource;
  /** If true, the server is a SQL Server 7.0. */
  private boolean pooledMode;
  /**
   * Filled by execute for a recover request and returned by recover.
   */
  private Xid[] recoveredXids;

  private boolean closed;
  /**
   * Non-null while this resource is enlisted; holds the cookie last accepted by enlist.
   */
  private byte[] enlistCookie;
  private final String serverName;
  /**
   * A connection freed during an enlistment in pooled mode, held until unlist returns it to the
   * pool.
   */
  private Connection pendingConnection;
  /**
   * Static map from server name to a map from xid to the Vector of connections whose release waits
   * for that xid's commit, rollback or forget.
   */
  private static Hashtable enlistments = new Hashtable();

  /** Connection to the Service DTCProxy */
  private Socket proxySocket;

  protected final PooledConn poolConnection;

  /**
   * Static map from lowercased server name to its ping thread, shared by all instances for that
   * server.
   */
  private static final Hashtable pingers = new Hashtable();
  private final PingThread pingThread;
  private static final byte[] proxyHandshake = new byte[] {0x18, 0x22, 0x3B, 0x01, 0x7D, 0x0A, 0x57, 0x1A, 0x3C, 0x1B, 0x38, 0x63, 0x5B, 0x3D, 0x27, 0x6F};

  /**
   * Create a connection for server based transactions.
   * @param xaDataSource the data source that creates the physical connections
   * @param properties the connection properties
   */
  protected XaConnectionBase( DTCDataSource xaDataSource, Properties properties ) throws java.sql.SQLException {
    // The server name is lowercased so that pinger lookups and isSameRM compare names regardless
    // of case.
    poolConnection = PoolDriver.factory.createPooledConn( null, properties, null );
    this.dataSource = xaDataSource;
    serverName = xaDataSource.getServerName().toLowerCase();
    // Only the first instance for a server starts a ping thread, and that thread pings through
    // that instance; later instances reuse it.
    if ( !pingers.containsKey( serverName ) ) {
      pingThread = new PingThread( this );
      pingers.put( serverName, pingThread );
      pingThread.setDaemon( true );
      pingThread.start();
    }
    else {
      pingThread = (PingThread)pingers.get( serverName );
    }
  }

  /**
   * Get a connection from a pool.
   */
  public Connection getConnection() throws java.sql.SQLException {
    dataSource.trace( "XA_CONNECTION_GET", connection );
    if (closed) {
      throw new java.sql.SQLException("XAConnection has already been closed.", "08S01");
    }
    // A new physical connection is opened when none exists or the old one is closed and no
    // enlistment keeps it alive.
    if (connection == null || (connection.isClosed() && !poolConnection.isEnlisted())) {
      if (dataSource == null) {
        throw new java.sql.SQLException( "Connection was closed from Server or Network.", "08S01" );
      }
      connection = (TdsConnection2)dataSource.connect("jdbc:inetdae", poolConnection.properties);
      if (connection.metaData.productMajorVersion <= 6) {
        throw new java.sql.SQLException( "The DTCDataSource works with SQL Server 7.0 or higher, only.", "01000" );
      }
      pooledMode = connection.metaData.productMajorVersion == 7;
      // A transaction started before any connection existed is enlisted here with the stored
      // cookie.
      if (enlistCookie != null) {
        enlistConnection( enlistCookie );
      }
    }
    // A fresh pooled wrapper is created on every call, and its enlisted flag is copied from the
    // pool entry.
    pooledConnection = PoolDriver.factory.createPConnection( connection, poolConnection, poolConnection.properties.getProperty( "poolurl" ) );
    pooledConnection.enlisted = poolConnection.isEnlisted();
    return pooledConnection;
  }

  private PConnection pooledConnection;

  /**
   * Closes the connection and the connection to the DTCProxy.
   */
  public void close() {
    dataSource.trace( "XA_CONNECTION_CLOSE", connection );
    try {
      // The unlist must run before closed is set, because unlist returns at once on a closed
      // resource.
      if (pooledMode && enlistCookie != null) {
        connection.queryTimeout = 100;
        try {
          unlist();
        }
        catch ( Exception e ) {}
      }
      closed = true;
      if (connection != null) {
        try {
          connection.close();
        }
        catch ( Exception e ) {}
        connection = null;
      }
      if (proxySocket != null) {
        proxySocket.close();
        proxySocket = null;
      }
    }
    catch ( Exception ex ) {}
  }

  /**
   * Retrieves the <code>XAResource</code> object that the transaction manager
   * uses to manage this <code>XAConnection</code> object's participation in a
   * distributed transaction.
   */
  public XAResource getXAResource() {
    return this;
  }

  /**
   * Free an connection to the pool.
   * @param conn the connection to be freed.
   */
  public void freeConnection(Connection conn) throws java.sql.SQLException {
    dataSource.trace( "XA_CONNECTION_FREE", connection );
    // While enlisted in pooled mode, the connection is held back and returned to the pool only by
    // unlist.
    if (pooledMode && enlistCookie != null) {
      pendingConnection = conn;
    }
    else {
      poolConnection.freeConnection( conn );
    }
  }

  /**
   * Begin an distributed transaction.
   */
  public void start(Xid xid, int TMFlags) throws XAException {
    DtcXid tdsXid = DtcXid.of( xid );
    if (dataSource.isTracing()) {
      dataSource.trace( "XA_START (" + tdsXid + ',' + Integer.toHexString( TMFlags ) + ")", connection );
    }
    // The xid is registered for pinging only after the proxy has accepted the start; a failing
    // execute throws first.
    execute( execTypeStart, tdsXid, TMFlags );
    pingThread.addXid( tdsXid );
  }

  /**
   * End an distributed transaction.
   */
  public void end(Xid xid, int TMFlags) throws XAException {
    DtcXid tdsXid = DtcXid.of( xid );
    if (dataSource.isTracing()) {
      dataSource.trace( "XA_END (" + tdsXid + ',' + Integer.toHexString( TMFlags ) + ")", connection );
    }
    execute( execTypeEnd, tdsXid, TMFlags );
  }

  /**
   * Forget about the transaction branch.
   */
  public void forget(Xid xid) throws XAException {

    DtcXid tdsXid = DtcXid.of( xid );
    // The xid leaves the ping list before the request, so the pinger stops even if the request
    // fails.
    pingThread.removeXid( tdsXid );
    if (dataSource.isTracing()) {
      dataSource.trace( "XA_FORGET (" + tdsXid + ")", connection );
    }
    execute( execTypeForget, tdsXid, 0 );
  }

  /**
   * Returns the transaction branches reported by the DTCProxy. The request is
   * repeated once if it fails.
   */
  public synchronized Xid[] recover(int TMFlags) throws XAException {
    if (dataSource.isTracing()) {
      dataSource.trace( "XA_RECOVER (" + Integer.toHexString( TMFlags ) + ")", connection );
    }
    try {
      // A single retry covers a stale proxy socket; a second failure propagates to the caller.
      execute( execTypeRecover, null, TMFlags );
    }
    catch ( XAException ex ) {
      execute( execTypeRecover, null, TMFlags );
    }
    return recoveredXids;
  }

  /**
   * Prepare for distributed commit.
   */
  public int prepare(Xid xid) throws XAException {
    DtcXid tdsxid = DtcXid.of( xid );
    if (dataSource.isTracing()) {
      dataSource.trace( "XA_PREPARE (" + tdsxid + ")", connection );
    }
    // The result is the non-negative code read from the proxy reply, since negative codes throw in
    // checkProxyError.
    return execute( execTypePrepare, tdsxid, 0 );
  }

  /**
   * Commit the transaction.
   */
  public void commit(Xid xid, boolean onePhase) throws XAException {
    DtcXid tdsXid = DtcXid.of( xid );
    pingThread.removeXid( tdsXid );
    if (dataSource.isTracing()) {
      dataSource.trace( "XA_COMMIT (" + tdsXid + ',' + onePhase + ")", connection );
    }
    // TMONEPHASE is the flag inherited from XAResource, sent only for a one-phase commit.
    execute( execTypeCommit, tdsXid, onePhase ? TMONEPHASE : 0 );
  }

  /**
   * Tell the TDS Server to rollback the transaction.
   */
  public void rollback(Xid xid) throws XAException {
    DtcXid tdsXid = DtcXid.of( xid );
    pingThread.removeXid( tdsXid );
    if (dataSource.isTracing()) {
      dataSource.trace( "XA_ROLLBACK (" + tdsXid + ")", connection );
    }
    execute( execTypeRollback, tdsXid, 0 );
  }

  /**
   * Returns the stored transaction timeout.
   */
  public int getTransactionTimeout() throws XAException {
    return transactionTimeout;
  }

  int transactionTimeout;

  /**
   * Stores the transaction timeout and returns always true.
   */
  public boolean setTransactionTimeout(int timeout) throws XAException {
    transactionTimeout = timeout;
    return true;
  }

  /**
   * Check if the two XAResources are connected to the same server.
   */
  public boolean isSameRM(XAResource xares) throws XAException {
    if (!(xares instanceof XaConnectionBase)) {
      return false;
    }
    return serverName.equals( ( (XaConnectionBase)xares ).serverName );
  }

  /**
   * Command bytes written as the first payload byte of each proxy request.
   */
  private static final int execTypeCommit = 5;
  private static final int execTypeRollback = 6;
  private static final int execTypeForget = 2;
  private static final int execTypeRecover = 3;
  private static final int execTypePrepare = 4;
  private static final int execTypeEnd = 1;
  private static final int execTypeStart = 0;
  private static final int execTypePing = 7;

  /**
   * Request layout, little-endian: 4-byte total length, 1 command byte, 4-byte flags, then the xid
   * as a length byte plus xid bytes, or 0xFF for none; with no xid the request is 4+1+4+1 = 10
   * bytes. The reply is a 4-byte total length, a 4-byte result and, for start and recover, a
   * length-prefixed cookie.
   */
  private int execute( int type, Xid xid, int TMFlags ) throws XAException {
    int xaError = 0;
    byte[] cookie = null;
    try {
      Socket socket = openProxySocket();

      /// Write data //
      OutputStream out = socket.getOutputStream();
      InputStream in = socket.getInputStream();
      int len;
      synchronized (this) {
        // The body is written from offset 4 first, then bufferPos is reset to 0 to put the now
        // known total length in front.
        bufferPos = 4;
        buffer[bufferPos++] = (byte)type;
        writeInt( TMFlags );
        writeXid( xid );
        len = bufferPos;
        bufferPos = 0;
        writeInt( len );

        // on a write error the proxy connection is opened again
        for ( int i = 5; i >= 0; i-- ) {
          try {
            out.write( buffer, 0, len );
            out.flush();
            break;
          }
          catch ( Exception e ) {
            // Closing and clearing the cached socket makes openProxySocket reconnect.
            try {
              socket.close();
            }
            catch ( Exception ce ) {}
            proxySocket = null;
            if (i == 0) {
              throw e;
            }
            Thread.sleep( 10 );
            socket = openProxySocket();
            out = socket.getOutputStream();
            in = socket.getInputStream();
          }
        }
        /// Read response
        try {
          // bufferLen is set to the count read, so readInt throws if fewer than 4 length bytes
          // arrived.
          bufferLen = in.read( buffer, 0, 4 );
        }
        catch ( Exception e ) {
          throw e;
        }
        bufferPos = 0;
        int remaining;
        // The reply length includes its own 4 bytes, so a value of 12 leaves 8 bytes to read;
        // anything above the 1000-byte buffer is rejected.
        bufferLen = remaining = readInt() - 4;
        if (remaining > buffer.length) {
          throw new XAException( "[TDS Driver]Invalid puffer data." );
        }
        bufferPos = 0;
        int read;
        // Loops because one read may deliver only part of the reply; end of stream before the
        // expected count fails.
        while (remaining > 0) {
          read = in.read( buffer, bufferPos, remaining );
          if (read < 0) {
            throw new XAException( "[TDS Driver]XA error on read data" );
          }
          bufferPos += read;
          remaining -= read;
        }
        bufferPos = 0;
        xaError = readInt();
        if (xaError < 0) {
          checkProxyError( xaError, xid );
        }
        // Only start and recover replies carry a byte block: the enlistment cookie or the packed
        // recovered xids.
        if (type == execTypeStart || type == execTypeRecover) {
          cookie = readBytes();
        }
      }
      switch ( type ) {
        case execTypeStart :
          if (cookie == null) {
            throw new XAException( "[TDS Driver]Cookie from MSDTC is null." + '[' + xaError + ']' + '(' + xid + ')' );
          }
          enlist( cookie );
          break;
        case execTypeEnd :
          // Serverbased transactions are not ended.
          if (pooledMode) {
            // In pooled mode this instance is recorded under its server and xid, so a later
            // commit, rollback or forget unlists it.
            synchronized (enlistments) {
              Hashtable srvHt = (Hashtable)enlistments.get( serverName );
              if (srvHt == null) {
                srvHt = new Hashtable();
                enlistments.put( serverName, srvHt );
              }
              Vector connections = (Vector)srvHt.get( xid );
              if (connections == null) {
                connections = new Vector();
                srvHt.put( xid, connections );
              }
              if (!connections.contains( this )) {
                connections.add( this );
              }
            }
          }
          else {
            unlist();
          }
          break;
        case execTypeRecover :
          // For recover, the result is the xid count and each entry needs at least 6 bytes, so a
          // count above cookie.length / 6 cannot fit.
          if (xaError > 0 && ( cookie == null || xaError > cookie.length / 6 )) {
            throw new XAException( "[TDS Driver]Invalid puffer data." );
          }
          recoveredXids = new Xid[xaError];
          int p = 0;
          for ( int j = 0; j < xaError; j++ ) {
            // Each entry's bytes 4 and 5 give two lengths, and the entry spans 6 plus both; with
            // lengths 3 and 2 an entry is 11 bytes, so p moves 0, 11, 22.
            if (p + 6 > cookie.length || cookie[p + 4] < 0 || cookie[p + 5] < 0 || p + 6 + cookie[p + 4] + cookie[p + 5] > cookie.length) {
              throw new XAException( "[TDS Driver]Invalid puffer data." );
            }
            recoveredXids[j] = new DtcXid( cookie, p );
            p = p + 6 + cookie[p + 4] + cookie[p + 5];
          }
          break;
        case execTypeRollback :
        case execTypeForget :
        case execTypeCommit :
          // Outside pooled mode only this instance is released, and only if it is still enlisted.
          if (!pooledMode) {
            if (enlistCookie != null) {
              unlist();
            }
          }
          else {
            synchronized (enlistments) {
              Hashtable srvHt = (Hashtable)enlistments.get( serverName );
              if (srvHt == null) {
                dataSource.trace( "Identifer not found: " + serverName, connection );
                // These breaks leave the switch, so a missing server or xid entry is only traced.
                break;
              }
              Vector connections = (Vector)srvHt.get( xid );
              if (connections == null) {
                dataSource.trace( "Identifer not found: " + xid, connection );
                break;
              }
              // The entry is removed before unlisting, so each registered connection is released
              // once.
              srvHt.remove( xid );
              for ( int i = 0; i < connections.size(); i++ ) {
                XaConnectionBase conn = (XaConnectionBase)connections.elementAt( i );
                dataSource.trace( "unenlist7: " + xid + '|' + conn, connection );
                conn.unlist();
              }
            }
          }
          break;
      }
    }
    catch ( XAException ex ) {
      throw ex;
    }
    catch ( SocketException se ) {
      dataSource.traceError( se, connection );
      throw new XAException( "DTCProxy is not running: " + se.toString() );
    }
    catch ( Exception ex ) {
      dataSource.traceError( ex, connection );
      throw new XAException( ex.toString() );
    }
    return xaError;
  }

  /**
   * Check if the connection is already enlisted with a different cookie.
   */
  private void enlist(byte[] cookie) throws Exception {
    // A second start on an enlisted resource fails with XAER_PROTO, except in pooled mode when the
    // cookie is the same, which is a no-op.
    if (enlistCookie != null) {
      if (pooledMode) {
        if (DtcXid.sameCookie( cookie, enlistCookie )) {
          return;
        }
        XAException xae = new XAException( "[TDS Driver]The SQL Server 7.0 supports only one Distributed Transaction per Connection." + " You need to complete the Transaction first." );
        xae.errorCode = XAException.XAER_PROTO;
        throw xae;
      }
      XAException xae = new XAException( "[TDS Driver]Connection is already enlist in a Distributed Transaction." );
      xae.errorCode = XAException.XAER_PROTO;
      throw xae;
    }
    // Without a connection only the cookie is stored; getConnection enlists it when the connection
    // is opened.
    if (connection != null) {
      enlistConnection( cookie );
    }
    enlistCookie = cookie;
  }

  /**
   * Precondition: connection is non-null. Turns off auto-commit and marks the pool entry and
   * wrapper as enlisted.
   */
  private void enlistConnection(byte[] cookie) throws java.sql.SQLException {
    synchronized (connection) {
      connection.sendTransactionRequest(1, cookie);
      connection.autoCommit = false;
      setPooledState(true);
    }
  }

  /**
   * Reverses enlistConnection by sending a null cookie and restoring auto-commit, then returns a
   * connection deferred by freeConnection to the pool.
   */
  private void unlist() throws java.sql.SQLException {
    if (closed) {
      return;
    }
    if (connection != null) {
      synchronized (connection) {
        connection.sendTransactionRequest(1, null);
        connection.autoCommit = true;
        setPooledState(false);
      }
    }
    enlistCookie = null;
    if (pendingConnection != null) {
      dataSource.trace( "XA_CONNECTION_FREE_2", connection );
      Connection pending = pendingConnection;
      pendingConnection = null;
      poolConnection.freeConnection( pending );
    }
  }
  
  /**
   * Keeps the pool entry's flag and the current wrapper's flag equal, since getConnection checks
   * the former when deciding to reconnect.
   */
  protected void setPooledState(boolean state) {
    poolConnection.setEnlisted(state);
    if (pooledConnection != null ) {
      pooledConnection.enlisted = state;
    }
  }
  
  /**
   * Shared by request building and reply parsing, so every use must hold the lock on this
   * instance.
   */
  private byte[] buffer = new byte[1000];

  private int bufferPos;

  /**
   * Upper bound for readInt and readBytes; set from the reply length before parsing.
   */
  private int bufferLen;

  private void writeXid( Xid xid ) throws XAException {
    if (xid == null) {
      buffer[bufferPos++] = (byte)0xFF;
      return;
    }
    // DtcXid.writeTo fills the bytes after the length slot and returns their count, which must fit
    // in one byte.
    int len = ( (DtcXid)xid ).writeTo( buffer, bufferPos + 1 );
    buffer[bufferPos] = (byte)len;
    bufferPos += len + 1;
  }

  private void checkProxyError( int error, Xid xid ) throws XAException {
    if (error >= 0) {
      return;
    }
    String msg;
    // The low 16 bits select the message; for -1 the high 16 bits are shown as the internal code
    // and errorCode keeps only the low part, e.g. 0xFFFEFFFF yields "Internal Proxy Error:-2" with
    // errorCode -1.
    switch ( (short)error ) {
      case -1 :
        msg = "Internal Proxy Error:" + ( error >> 16 );
        error = (short)error;
        break;
      case -2 :
        msg = "Asynchronous operation already outstanding."; //XAER_ASYNC
        break;
      case -3 :
        msg = "A MSDTC error occurred in the transaction branch"; //XAER_RMERR
        break;
      case -4 :
        msg = "The Xid is not valid."; //XAER_NOTA
        break;
      case -5 :
        msg = "Invalid arguments were given."; //XAER_INVAL
        break;
      case -6 :
        msg = "Routine was invoked in an inproper context."; //XAER_PROTO
        break;
      case -7 :
        msg = "MSDTC on server is unavailable."; //XAER_RMFAIL
        break;
      case -8 :
        msg = "The Xid already exists."; //XAER_DUPID
        break;
      case -9 :
        msg = "The MSDTC is doing work outside global transaction."; //XAER_OUTSIDE
        break;
      default :
        msg = String.valueOf( error );
    }
    // Always throws for negative input, after tracing the exception.
    msg = msg + '(' + xid + ')';
    XAException xaex = new XAException( msg );
    xaex.errorCode = error;
    dataSource.traceError( xaex, connection );
    throw xaex;
  }

  private synchronized Socket openProxySocket() throws Exception {
    if (proxySocket == null) {
      dataSource.trace( "Connect to DTCProxy.", connection );
      // The proxy is expected on port 1439 of the server named by the data source.
      proxySocket = new Socket(serverName, 1439);
      // send Hello package
      OutputStream out = proxySocket.getOutputStream();
      out.write( proxyHandshake );
      out.flush();
      //read data
      InputStream in = proxySocket.getInputStream();
      byte[] b = new byte[8];
      in.read( b );
      // This String constructor maps each byte to a char with high byte zero, so the 8 reply bytes
      // must spell the proxy's name.
      String s = new String( b, 0 );
      if (!s.equals( "DTCProxy" )) {
        proxySocket.close();
        proxySocket = null;
        throw new XAException( "[TDS Driver]Distributed Transaction Coordinator Proxy is not listen on port 1439." );
      }
    }
    return proxySocket;
  }

  private int readInt() throws XAException {
    if (bufferLen < bufferPos + 4) {
      throw new XAException( "[TDS Driver]Invalid puffer data." );
    }
    // Little-endian: bytes 0A 00 00 00 give 10; the top byte is not masked, so its sign carries
    // through and negative result codes come out negative.
    int i = (buffer[bufferPos++] & 0xff);
    i = i + ((buffer[bufferPos++] & 0xff) << 8);
    i = i + ((buffer[bufferPos++] & 0xff) << 16);
    return i + (buffer[bufferPos++] << 24);
  }

  private byte[] readBytes() throws XAException {
    int len = readInt();
    // A length of -1 stands for no block and yields null.
    if (len == -1)
      return null;
    if (bufferLen < bufferPos + len) {
      throw new XAException("Invalid puffer data.(" + bufferLen + ',' + bufferPos + len + ')');
    }
    byte[] b = new byte[len];
    System.arraycopy(buffer, bufferPos, b, 0, len);
    bufferPos += len;
    return b;
  }

  /**
   * Writes little-endian, the order readInt expects; 10 becomes 0A 00 00 00.
   */
  private void writeInt(int i) {
    buffer[bufferPos++] = (byte)i;
    buffer[bufferPos++] = (byte)(i >> 8);
    buffer[bufferPos++] = (byte)(i >> 16);
    buffer[bufferPos++] = (byte)(i >> 24);
  }

  public void addConnectionEventListener(ConnectionEventListener listener) {
    poolConnection.addConnectionEventListener(listener);
  }

  public void removeConnectionEventListener(ConnectionEventListener listener) {
    poolConnection.removeConnectionEventListener(listener);
  }
  
  /**
   * Periodically asks the proxy about each started xid so the proxy keeps seeing activity; the xid
   * Vector is shared with start, commit, rollback and forget.
   */
  static class PingThread extends Thread {

    private final Vector xids = new Vector();
    private final XaConnectionBase owner;

    PingThread( XaConnectionBase owner ) {
      this.owner = owner;
      setName( "DTC Ping " + owner.serverName );
    }

    void addXid( Xid xid ) {
      xids.add( xid );
    }

    void removeXid( Xid xid ) {
      xids.remove( xid );
    }

    public void run() {
      while ( true ) {
        // A snapshot is taken before sleeping, and each xid is rechecked afterwards so one
        // finished meanwhile is skipped.
        ArrayList al = new ArrayList();
        al.addAll( xids );
        try {
          // Sleeps three minutes between rounds; an interrupt ends the thread.
          Thread.sleep( 180000 );
        }
        catch ( InterruptedException e ) {
          e.printStackTrace();
          return;
        }
        for ( int i = 0; i < al.size(); i++ ) {
          try {
            Xid xid = (Xid)al.get( i );
            if (xids.contains( xid )) {
              if (owner.dataSource.isTracing()) {
                owner.dataSource.trace( "XA_PING (" + xid + ")", owner.connection );
              }
              // A non-zero ping result drops the xid from pinging; negative results throw in
              // execute and are caught below, leaving the xid listed.
              if (owner.execute( execTypePing, xid, 0 ) != 0) {
                if (xids.contains( xid )) {
                  if (owner.dataSource.isTracing()) {
                    owner.dataSource.trace( "XA_PING_ERROR XID not found on ping (" + xid + ")", owner.connection );
                  }
                  xids.remove( xid );
                }
              }
            }
          }
          catch ( Throwable t ) {
            // Failures are printed and the loop goes on with the next xid.
            t.printStackTrace();
          }
        }
      }
    }

  }

}
