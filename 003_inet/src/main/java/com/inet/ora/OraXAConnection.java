/*
 * Adapts one Oracle connection to the JDBC pooled and XA interfaces, acting as its own XAResource
 * while pooling calls are passed to a wrapped pooled connection. Each XA verb (start, end,
 * prepare, commit, rollback, forget) becomes one call to a JAVA_XA stored function, whose numeric
 * Oracle result is turned into an XA return code or an XAException. A server reporting exactly
 * 8160 gets the older functions, which receive the Xid as a hand-built Java-serialized byte block
 * and return values that are cached per Xid in xidCache and written into later blocks. Any newer
 * server gets the _new functions, which take format id, global id and branch qualifier as separate
 * arguments.
 */
package com.inet.ora;

import com.inet.pool.AbstractPooledConnection;
import com.inet.pool.PoolDriver;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The xa ressource handling
 */
public abstract class OraXAConnection implements PooledConnection, XAConnection, XAResource {

  /**
   * start and end use this field directly, while prepare, commit, rollback, forget and recover go
   * through currentConnection, which substitutes the data source's cached connection once this one
   * is null or closed.
   */
  private OraConnection connection;
  /**
   * Passed to the server on each start call; setTransactionTimeout overwrites it with no range
   * check, so it only affects branches started afterwards.
   */
  private int timeoutSeconds = 60;
  /**
   * Read once at construction; the exact value 8160 selects the serialized-Xid functions in every
   * XA method, and any higher value selects the _new functions.
   */
  private final int serverVersion;
  /**
   * Receives every PooledConnection call and the distributed-transaction flag that start sets and
   * end clears.
   */
  protected final AbstractPooledConnection pooledConn;

  /**
   * Fixed prefix that buildXidBytes copies verbatim; the format id and the cached return code
   * follow it directly as two 4-byte big-endian ints.
   */
  private static final byte[] XA_HEADER = { // Begin java serialization
    (byte) 0xac,(byte) 0xed,                 // Magic Number
    (byte) 0x00,(byte) 0x05,                 // Version
    (byte) 0x73,                             // Object
    (byte) 0x72,                             // Class
    (byte) 0x00,(byte) 0x18,                 // ClassName Length
    (byte) 0x6f,(byte) 0x72,(byte) 0x61,     // oracle.jdbc.xa.OracleXid
    (byte) 0x63,(byte) 0x6c,(byte) 0x65,
    (byte) 0x2e,(byte) 0x6a,(byte) 0x64,
    (byte) 0x62,(byte) 0x63,(byte) 0x2e,
    (byte) 0x78,(byte) 0x61,(byte) 0x2e,
    (byte) 0x4f,(byte) 0x72,(byte) 0x61,
    (byte) 0x63,(byte) 0x6c,(byte) 0x65,
    (byte) 0x58,(byte) 0x69,(byte) 0x64,
    (byte) 0xa0,(byte) 0xb7, (byte) 0x53,     // SerialVersionUID
    (byte) 0x68, (byte) 0xf6, (byte ) 0xae,
    (byte) 0x86,(byte) 0xe8,(byte) 0x02,      // then the Serializable flag
    (byte) 0x00,                               // # of fields
    (byte) 0x05,
    (byte) 0x49,                               // Integer
    (byte) 0x00,(byte) 0x08,                 // length
    (byte) 0x66,(byte) 0x6f,(byte) 0x72,     // formatId
    (byte) 0x6d,(byte) 0x61,(byte) 0x74,
    (byte) 0x49,(byte) 0x64,(byte) 0x49,
    (byte) 0x00,(byte) 0x05,                 // length
    (byte) 0x73,(byte) 0x74,(byte) 0x61,     // state
    (byte) 0x74,(byte) 0x65,
    (byte) 0x5b,                             // byte array
    (byte) 0x00,(byte) 0x05,                 // length
    (byte) 0x62,(byte) 0x71,(byte) 0x75,     // bqual, then String
    (byte) 0x61,(byte) 0x6c,(byte) 0x74,
    (byte) 0x00,(byte) 0x02,                 // length
    (byte) 0x5b,(byte) 0x42,(byte) 0x5b,     // byte [B
    (byte) 0x00,(byte) 0x05,                 // length
    (byte) 0x67,(byte) 0x74,(byte) 0x72,     // gtrid
    (byte) 0x69,(byte) 0x64,
    (byte) 0x71,                             // Reference to the type name [B
    (byte) 0x00,(byte) 0x7e,(byte) 0x00,(byte) 01,
    (byte) 0x5b,                             // byte array
    (byte) 0x00,(byte) 0x05,                 // length
    (byte) 0x74,(byte) 0x78,(byte) 0x63,     // txctx
    (byte) 0x74,(byte) 0x78,(byte) 0x71,
    (byte) 0x00,(byte) 0x7e,(byte) 0x00,(byte) 01,
    (byte) 0x78,(byte) 0x70                  // end of block data, no superclass
  };
  /**
   * Copied right after those two ints and before the branch qualifier's length and bytes.
   */
  private static final byte[] XA_TRAILER = {
    (byte) 0x75,                             // Array
    (byte) 0x72,                             // Class
    (byte) 0x00,(byte) 0x02,                 // ClassName length
    (byte) 0x5b,(byte) 0x42,                 // [B
    (byte) 0xac,(byte) 0xf3,(byte) 0x17,     // SerialVersionUID
    (byte) 0xf8,(byte) 0x06,(byte) 0x08,
    (byte) 0x54,(byte) 0xe0,
    (byte) 0x02,                             // Serializable flag
    (byte) 00,(byte) 0x00,                   // # of fields
    (byte) 0x78,                             // end of block data
    (byte) 0x70                              // no superclass
  };
  /**
   * Written between the branch qualifier and the global id, and a second time before any cached
   * out bytes.
   */
  private static final byte[] XA_SEPARATOR = {
    (byte) 0x75, (byte) 0x71, (byte) 0x00,   // Array, class given by reference
    (byte) 0x7e, (byte) 0x00, (byte)  0x03   // reference handle
  };


  /**
   * Single closing byte used when no out bytes are cached for the Xid.
   */
  private static final byte[] XA_NULL_BRANCH = { 0x70 };
  /**
   * Maps Integer(xid.hashCode()) to a two-element Object[]: the Integer return code stored by
   * cacheReturnCode and the byte[] stored by cacheOutBytes, which stays null until start stores
   * one; only the 8160 path touches it.
   */
  private Hashtable xidCache = new Hashtable();

  /**
   * The pooled wrapper is created before the version check, and servers below 8160 are rejected
   * with a connection error from the exception factory.
   */
  OraXAConnection( OraConnection connection, Properties props, XDataSource ds ) throws java.sql.SQLException {
    pooledConn = PoolDriver.factory.createPooledConn( connection, props, ds );
    this.connection = connection;
    this.serverVersion = connection.serverVersion;
    if( serverVersion < 8160 )
      throw OraDriver.exceptionFactory.createConnectionMessageError( connection, "XAResources needs minimum Oracle server version 8.1.6 and JServer" );
  }


  /////////////////////////////////////////////////////////////////
  // XAConnection
  /////////////////////////////////////////////////////////////////

  /**
   * Gets the XAResource for this XAConnection Object. This is used by many transaction managers
   * and transaction manager architectures.
   *
   * @return  This XAConnection
   */
  public XAResource getXAResource()
  {
    // Because the same object is returned, timeoutSeconds and xidCache are shared between the
    // XAResource and XAConnection roles.
    return this;
  }

  /////////////////////////////////////////////////////////////////
  // XAResource
  /////////////////////////////////////////////////////////////////

  public void start(Xid xid, int flags) throws XAException {

    CallableStatement cs = null;
    int oraError = 0;

    connection.driver.logMessage( connection, "Calling xa start.");
    try {
      // Auto-commit is turned off before the flags are validated, so even a start rejected for bad
      // flags leaves it off.
      if( connection.getAutoCommit() )
        connection.setAutoCommit( false );

      // Only serializable isolation is lowered, to read committed; every other level is left as it
      // is.
      if( connection.getTransactionIsolation() == Connection.TRANSACTION_SERIALIZABLE ) {
        connection.setTransactionIsolation( Connection.TRANSACTION_READ_COMMITTED );
      }

      // Anything other than TMNOFLAGS, TMJOIN or TMRESUME gets an XAER_INVAL exception from
      // invalidFlags.
      if( flags!=XAResource.TMNOFLAGS && flags!=XAResource.TMJOIN && flags!=XAResource.TMRESUME )
        throw invalidFlags( "[OraDriver] Flag must be TMNNOFLAGS, TMJOIN or TMRESUME." );

      if( this.serverVersion == 8160 ) {
        // Here the function returns bytes in parameter 1 and the Oracle error in out parameter 5;
        // the bytes are cached so later buildXidBytes calls for the same Xid append them.
        cs = this.connection.prepareCall( "{? = call JAVA_XA.xa_start(?,?,?,?)}" );
        cs.registerOutParameter( 1, Types.BINARY );
        cs.setBytes( 2, buildXidBytes(xid));
        cs.setInt( 3, timeoutSeconds );
        cs.setInt( 4, flags );
        cs.registerOutParameter( 5, Types.NUMERIC );
        cs.execute();

        byte[] b = cs.getBytes(1);
        cacheOutBytes( xid, b );
        oraError = cs.getInt( 5 );
      } else {
        // Newer servers take the Xid parts and the timeout as separate arguments and return only
        // the Oracle error as the function result.
        cs = this.connection.prepareCall( "{? = call JAVA_XA.xa_start_new(?,?,?,?,?)}" );
        cs.registerOutParameter( 1, Types.NUMERIC );
        cs.setInt( 2, xid.getFormatId() );
        cs.setBytes( 3, xid.getGlobalTransactionId() );
        cs.setBytes( 4, xid.getBranchQualifier() );
        cs.setInt( 5, timeoutSeconds );
        cs.setInt( 6, flags );
        cs.execute();
        oraError = cs.getInt( 1 );
      }
      cs.close();
      // Set once the call has returned and the statement is closed, before oraError is examined
      // below.
      pooledConn.setDistributedTransaction(true);
    }
    catch( XAException ex ) {
      // Rethrown unchanged so the XAER_INVAL code set by invalidFlags survives instead of being
      // rewrapped with errorCode 0 below.
      throw ex;
    }
    catch( Throwable ex ) {
      connection.driver.logMessage( connection, "Exception in xa start: " + ex.getMessage() );
      OraPreparedStatement2.closeQuietly( cs );
      connection.driver.logException( ex );
      // Any other failure becomes an XAException carrying only the message, so its errorCode is 0.
      throw new XAException(ex.getMessage());
    }
    // Runs outside the try so that an error reported by Oracle becomes an XAException carrying a
    // mapped code; for example a result of 24756 ends as XAER_NOTA.
    checkOracleError(oraError);
  }

  public void commit(Xid xid, boolean onePhase) throws XAException {
    int oraError = 0;
    CallableStatement cs = null;

    try {
      // currentConnection keeps commit working when this connection is already closed, by using
      // the data source's cached one.
      OraConnection conn = currentConnection();

      conn.driver.logMessage( conn, "Calling xa commit.");

      if( this.serverVersion == 8160 ) {
        cs = conn.prepareCall( "{? = call JAVA_XA.xa_commit(?,?,?)}" );
        cs.registerOutParameter( 1, Types.NUMERIC );
        cs.setBytes( 2, buildXidBytes(xid) );
        cs.setInt( 3, ( onePhase ? 1 : 0 ));
        cs.registerOutParameter( 4, Types.NUMERIC );
        cs.execute();
        oraError = cs.getInt( 1 );
        // Out parameter 4 becomes the Xid's cached return code, which buildXidBytes writes into
        // every later serialized block for the same Xid while keeping bytes cached by start.
        cacheReturnCode( xid, cs.getInt(4) );
      } else {
        cs = conn.prepareCall( "{? = call JAVA_XA.xa_commit_new(?,?,?,?)}" );
        cs.registerOutParameter( 1, Types.NUMERIC );
        cs.setInt( 2, xid.getFormatId() );
        cs.setBytes( 3, xid.getGlobalTransactionId() );
        cs.setBytes( 4, xid.getBranchQualifier() );
        cs.setInt( 5, ( onePhase ? 1 : 0 ));
        cs.execute();
        oraError = cs.getInt( 1 );
      }
      cs.close();
    }
    catch( Throwable ex ) {
      connection.driver.logMessage( connection, "Exception in xa commit: " + ex.getMessage() );
      OraPreparedStatement2.closeQuietly( cs );
      connection.driver.logException( ex );
      throw new XAException(ex.getMessage());
    }
    checkOracleError(oraError);
  }

  public void end(Xid xid, int flags) throws XAException {
    CallableStatement cs = null;
    int oraError = 0;


    connection.driver.logMessage( connection, "Calling xa end.");

    try {
      if( flags != XAResource.TMSUCCESS && flags != XAResource.TMFAIL && flags != XAResource.TMSUSPEND )
        throw invalidFlags( "[OraDriver] Flag must be TMSUCCESS, TMFAIL or TMSUSPEND." );

      if( this.serverVersion == 8160 ) {
        cs = connection.prepareCall( "{? = call JAVA_XA.xa_end(?,?)}" );
        cs.registerOutParameter( 1, Types.NUMERIC );
        cs.setBytes( 2, buildXidBytes(xid) );
        cs.setInt( 3, flags );
        cs.execute();
        oraError = cs.getInt( 1 );
      } else {
        cs = connection.prepareCall( "{? = call JAVA_XA.xa_end_new(?,?,?,?)}" );
        cs.registerOutParameter( 1, Types.NUMERIC );
        cs.setInt( 2, xid.getFormatId() );
        cs.setBytes( 3, xid.getGlobalTransactionId() );
        cs.setBytes( 4, xid.getBranchQualifier() );
        cs.setInt( 5, flags );
        cs.execute();
        oraError = cs.getInt( 1 );
      }
      cs.close();
      // Cleared after any accepted flag, TMSUSPEND included, once the call has returned.
      pooledConn.setDistributedTransaction(false);
    }
    catch( XAException ex ) {
      throw ex;
    }
    catch( Throwable ex ) {
      connection.driver.logMessage( connection, "Exception in xa end: " + ex.getMessage() );
      OraPreparedStatement2.closeQuietly( cs );
      connection.driver.logException( ex );
      throw new XAException(ex.getMessage());
    }
    // 25352 is logged and swallowed, zero passes through both branches, and any other value is
    // raised through checkOracleError.
    if (oraError != 0 && oraError != 25352) {
      checkOracleError(oraError);
    } else if (oraError == 25352) {
      connection.driver.logMessage( connection, "ORA-25352 ignored in xa end.");
    }
  }

  public void forget(Xid xid) throws XAException {
    int oraError = 0;
    CallableStatement cs = null;

    try {
      OraConnection conn = currentConnection();

      conn.driver.logMessage( conn, "Calling xa forget.");

      if( this.serverVersion == 8160 ) {
        cs = conn.prepareCall( "{? = call JAVA_XA.xa_forget(?,?)}" );
        cs.registerOutParameter( 1, Types.NUMERIC );
        cs.setBytes( 2, buildXidBytes(xid) );
        cs.registerOutParameter( 3, Types.NUMERIC );
        cs.execute();
        oraError = cs.getInt( 1 );
        // As in prepare and rollback, the second numeric out value replaces the cached return code
        // while the cached start bytes are kept.
        cacheReturnCode( xid, cs.getInt(3) );
      } else {
        cs = conn.prepareCall( "{? = call JAVA_XA.xa_forget_new(?,?,?)}" );
        cs.registerOutParameter( 1, Types.NUMERIC );
        cs.setInt( 2, xid.getFormatId() );
        cs.setBytes( 3, xid.getGlobalTransactionId() );
        cs.setBytes( 4, xid.getBranchQualifier() );
        cs.execute();
        oraError = cs.getInt( 1 );
      }
      cs.close();
    }
    catch( Throwable ex ) {
      connection.driver.logMessage( connection, "Exception in xa forget: " + ex.getMessage() );
      OraPreparedStatement2.closeQuietly( cs );
      connection.driver.logException( ex );
      throw new XAException(ex.getMessage());
    }
    checkOracleError(oraError);
  }

  public int prepare(Xid xid) throws XAException {
    int oraError = 0;
    CallableStatement cs = null;
    int rc;

    try {
      OraConnection conn = currentConnection();

      conn.driver.logMessage( conn, "Calling xa prepare.");

      if( this.serverVersion == 8160 ) {
        cs = conn.prepareCall( "{? = call JAVA_XA.xa_prepare(?,?)}" );
        cs.registerOutParameter( 1, Types.NUMERIC );
        cs.setBytes( 2, buildXidBytes(xid) );
        cs.registerOutParameter( 3, Types.NUMERIC );
        cs.execute();
        oraError = cs.getInt( 1 );
        cacheReturnCode( xid, cs.getInt(3) );
      } else {
        cs = conn.prepareCall( "{? = call JAVA_XA.xa_prepare_new(?,?,?)}" );
        cs.registerOutParameter( 1, Types.NUMERIC );
        cs.setInt( 2, xid.getFormatId() );
        cs.setBytes( 3, xid.getGlobalTransactionId() );
        cs.setBytes( 4, xid.getBranchQualifier() );
        cs.execute();
        oraError = cs.getInt( 1 );
      }
      cs.close();
    }
    catch( Throwable ex ) {
      connection.driver.logMessage( connection, "Exception in xa prepare: " + ex.getMessage() );
      OraPreparedStatement2.closeQuietly( cs );
      connection.driver.logException( ex );
      throw new XAException(ex.getMessage());
    }
    // Unlike the other verbs, prepare returns the mapped code: XA_OK or XA_RDONLY reach the caller
    // (a result of 24767 maps to XA_RDONLY), and every other mapped code is thrown.
    if((( rc = mapOracleError(oraError)) != XAResource.XA_RDONLY) && (rc != XAResource.XA_OK)) {
      throw new XAException(rc);
    }
    return rc;
  }

  public Xid[] recover(int flags) throws XAException {
    Statement st = null;

    try {
      OraConnection conn = currentConnection();
      java.util.Vector v = new Vector();

      conn.driver.logMessage( conn, "Calling xa recover.");

      st = conn.createStatement();
      // Lists every pending distributed transaction on the server, so the flags argument has no
      // effect and the connected user needs read access to this view.
      ResultSet rs = st.executeQuery("select formatid, globalid, branchid from sys.dba_pending_transactions");

      while (rs.next()) {
        int formatID = rs.getInt(1);
        byte[] gTranId = rs.getBytes(2);
        byte[] bQualifier = rs.getBytes(3);
        OraXid xid = new OraXid(formatID, gTranId, bQualifier );
        v.add(xid);
      }

      // Only the statement is closed; any failure closes it quietly and rethrows as an XAException
      // with only the message.
      st.close();
      OraXid[] rc = new OraXid[v.size()];
      v.copyInto(rc);
      return rc;
    }
    catch( Throwable ex ) {
      connection.driver.logMessage( connection, "Exception in xa recover: " + ex.getMessage() );
      OraPreparedStatement2.closeQuietly( st );
      connection.driver.logException( ex );
      throw new XAException(ex.getMessage());
    }
  }

  public void rollback(Xid xid) throws XAException {
    int oraError = 0;
    CallableStatement cs = null;

    try {
      OraConnection conn = currentConnection();

      conn.driver.logMessage( conn, "Calling xa rollback.");

      if( this.serverVersion == 8160 ) {
        cs = conn.prepareCall( "{? = call JAVA_XA.xa_rollback(?,?)}" );
        cs.registerOutParameter( 1, Types.NUMERIC );
        cs.setBytes( 2, buildXidBytes(xid) );
        cs.registerOutParameter( 3, Types.NUMERIC );
        cs.execute();
        oraError = cs.getInt( 1 );
        cacheReturnCode( xid, cs.getInt(3) );
      } else {
        cs = conn.prepareCall( "{? = call JAVA_XA.xa_rollback_new(?,?,?)}" );
        cs.registerOutParameter( 1, Types.NUMERIC );
        cs.setInt( 2, xid.getFormatId() );
        cs.setBytes( 3, xid.getGlobalTransactionId() );
        cs.setBytes( 4, xid.getBranchQualifier() );
        cs.execute();
        oraError = cs.getInt( 1 );
      }

      cs.close();
    }
    catch( Throwable ex ) {
      connection.driver.logMessage( connection, "Exception in xa rollback: " + ex.getMessage() );
      OraPreparedStatement2.closeQuietly( cs );
      connection.driver.logException( ex );
      throw new XAException(ex.getMessage());
    }
    checkOracleError(oraError);
  }

  public int getTransactionTimeout() {
    return timeoutSeconds;
  }

  public boolean setTransactionTimeout(int seconds) {
    // Always reports success; the new value is only sent on the next start.
    timeoutSeconds = seconds;
    return true;
  }

  /** The same resource manager only if the given resource is this object */
  public boolean isSameRM(XAResource xares) {
    return this.equals(xares);
  }


  /////////////////////////////////////////////////////////////////
  // Generate Xid as Oracle Object Serialization (really nasty)
  /////////////////////////////////////////////////////////////////

  private byte[] buildXidBytes( Xid xid ) {

    // Writes, in order: header, format id, cached return code, trailer, branch qualifier length
    // and bytes, separator, global id length and bytes, then either the null marker or a separator
    // plus the cached out bytes and their length.
    int formatId = xid.getFormatId();
    byte[] gtrid = xid.getGlobalTransactionId();
    byte[] bqual = xid.getBranchQualifier();

    // reuse return code of first xa call on an server 8.1.6 for the branch in subsequent calls
    Integer xidHash = new Integer(xid.hashCode());
    int returnCode = 0;
    byte[] outBytes = null;
    // With no cache entry the return code stays 0 and the block ends with the null marker; an
    // entry made only by cacheReturnCode also leaves outBytes null.
    if ( xidCache.containsKey( xidHash )) {
      Object[] rc = (Object[]) xidCache.get( xidHash );
      returnCode = ((Integer)rc[0]).intValue();
      outBytes = (byte[]) rc[1];
    }

    // The 22 covers four 4-byte ints plus one 6-byte separator; e.g. a 4-byte gtrid and 2-byte
    // bqual with nothing cached need header + trailer + 22 + 4 + 2 + 1 bytes, and cached out bytes
    // add 10 (separator plus length) plus their length instead of 1.
    int length = XA_HEADER.length+XA_TRAILER.length+22+gtrid.length+bqual.length;
    byte[] xidinObjectSerialization = new byte[length+(outBytes==null?1:10+outBytes.length)];

    int offset = 0;
    System.arraycopy(XA_HEADER,0,xidinObjectSerialization,offset,XA_HEADER.length);
    offset += XA_HEADER.length;

    offset = writeInt(formatId, xidinObjectSerialization, offset);
    offset = writeInt(returnCode, xidinObjectSerialization, offset);
    System.arraycopy(XA_TRAILER,0,xidinObjectSerialization,offset,XA_TRAILER.length);
    offset += XA_TRAILER.length;

    offset = writeInt(bqual.length, xidinObjectSerialization, offset);
    System.arraycopy(bqual,0,xidinObjectSerialization,offset,bqual.length);
    offset += bqual.length;

    System.arraycopy(XA_SEPARATOR,0,xidinObjectSerialization,offset,XA_SEPARATOR.length);
    offset += XA_SEPARATOR.length;

    offset = writeInt(gtrid.length, xidinObjectSerialization, offset);
    System.arraycopy(gtrid,0,xidinObjectSerialization,offset,gtrid.length);
    offset += gtrid.length;

    if (outBytes == null) {
       System.arraycopy(XA_NULL_BRANCH,0,xidinObjectSerialization,offset,XA_NULL_BRANCH.length);
    } else {
      System.arraycopy(XA_SEPARATOR,0,xidinObjectSerialization,offset,XA_SEPARATOR.length);
      offset += XA_SEPARATOR.length;

      offset = writeInt(outBytes.length, xidinObjectSerialization, offset);
      System.arraycopy(outBytes,0,xidinObjectSerialization,offset,outBytes.length);
    }
    return xidinObjectSerialization;
  }

  /**
   * Stores val big-endian and returns the offset just past it; for example 258 at offset 10 writes
   * 0, 0, 1, 2 into positions 10 to 13 and returns 14.
   */
  private static int writeInt( int val, byte[] output, int offset ) {
    int current = val;
    output[offset++] = (byte)(current >> 24);
    output[offset++] = (byte)(current >> 16);
    output[offset++] = (byte)(current >> 8);
    output[offset++] = (byte)(current);
    return offset;
  }

  /////////////////////////////////////////////////////////////////
  // Misc Helper
  /////////////////////////////////////////////////////////////////

  private static XAException invalidFlags( String msg ) {
    // The message constructor leaves errorCode at 0, so XAER_INVAL is assigned to the public field
    // afterwards.
    XAException ex = new XAException( msg );
    ex.errorCode = XAException.XAER_INVAL;
    return ex;
  }

  private void checkOracleError( int OracleError ) throws XAException {
    // Only the low 16 bits count, so any value whose low 16 bits are zero is treated as success.
    if ((OracleError & 0xffff) == 0) {
      return;
    }
    connection.driver.logMessage( connection, "Oracle error: " + (OracleError & 0xffff) );
    throw new XAException(mapOracleError(OracleError));
  }

  private int mapOracleError( int OracleError ) {
    connection.driver.logMessage( connection, "Convert Oracle error: " + (OracleError & 0xffff) );
    // Unlisted codes become XAER_RMERR; the 0 case matters for prepare, which calls this directly
    // instead of going through the early return above.
    switch (OracleError & 0xffff) {
      case 0 :
        return XAResource.XA_OK;
      case 3113 :
      case 3114 :
        return XAException.XAER_RMFAIL;
      case 24756 :
        return XAException.XAER_NOTA;
      case 24763:
      case 24769:
      case 24770:
        return XAException.XAER_PROTO;
      case 24764:
        return XAException.XA_HEURCOM;
      case 24765:
        return XAException.XA_HEURRB;
      case 24766:
        return XAException.XA_HEURMIX;
      case 24767:
        return XAException.XA_RDONLY;
      case 25351:
        return XAException.XA_RETRY;
      default:
        return XAException.XAER_RMERR;
    }
  }


  /**
   * Replaces the return code but keeps previously cached bytes, so the bytes from start survive a
   * later prepare, commit, rollback or forget; synchronized so the lookup, remove and put sequence
   * does not interleave with cacheOutBytes.
   */
  private synchronized void cacheReturnCode( Xid xid, int rc ) {
    Integer key = new Integer(xid.hashCode());
    Object[] cache= new Object[]{new Integer(0), null};

    if( xidCache.containsKey( key ) ) {
      Object[] oldRC = (Object[]) xidCache.get( key );
      xidCache.remove( key );
      cache= new Object[]{new Integer(rc), oldRC[1]};
    } else {
      cache= new Object[]{new Integer(rc), null};
    }
    xidCache.put(key, cache );
  }

  /**
   * Counterpart of cacheReturnCode: replaces the bytes and keeps the return code, which defaults
   * to 0 for a new entry.
   */
  private synchronized void cacheOutBytes( Xid xid, byte[] bytes ) {
    Integer key = new Integer(xid.hashCode());
    Object[] cache= new Object[]{new Integer(0), null};

    if( xidCache.containsKey( key ) ) {
      Object[] oldRC = (Object[]) xidCache.get( key );
      xidCache.remove( key );
      cache= new Object[]{oldRC[0], bytes};
    } else {
      cache= new Object[]{new Integer(0), bytes};
    }
    xidCache.put(key, cache );
  }


  private OraConnection currentConnection() throws java.sql.SQLException {
    if( connection != null && !connection.closed ) {
      return connection;
    }
    // A pooled driver that is not an XDataSource makes this cast throw, which the XA methods catch
    // and rethrow as XAException.
    XDataSource ds = (XDataSource) pooledConn.driver;
    return ds.getCachedConnection();
  }


  /////////////////////////////////////////////////////////////////
  // Redirects to Pool
  /////////////////////////////////////////////////////////////////

  public Connection getConnection() throws java.sql.SQLException {
    // The pooling methods only delegate to pooledConn; close leaves the connection field as it is,
    // and currentConnection checks its closed flag.
    return pooledConn.getConnection();
  }

  public void close() throws java.sql.SQLException {
    pooledConn.close();
  }

  public void addConnectionEventListener(ConnectionEventListener listener) {
    pooledConn.addConnectionEventListener( listener );
  }

  public void removeConnectionEventListener(ConnectionEventListener listener) {
    pooledConn.removeConnectionEventListener( listener );
  }

  /**
   * JDBC 4.0
   */
  public void addStatementEventListener(StatementEventListener listener) {
    pooledConn.addStatementEventListener( listener );
  }

  /**
   * JDBC 4.0
   */
  public void removeStatementEventListener(StatementEventListener listener) {
    pooledConn.removeStatementEventListener( listener );
  }
}
