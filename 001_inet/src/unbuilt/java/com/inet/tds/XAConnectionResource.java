/*
 * Turns one pooled connection into an XA resource that maps each global transaction (Xid) onto a
 * TDS connection by running fixed SQL batches. start borrows or reuses a connection, registers
 * this resource on a static per-Xid stack and opens the transaction. end and fireConnectionClosed
 * park the connection in connectionsByXid. prepare, commit and rollback walk that stack across
 * every resource that started the Xid and run precomputed calls on each. The static tables are
 * shared by all instances. When the data source's tryFlag is set, sessions for the same global
 * transaction id are bound together through a table in the master database.
 */
package com.inet.tds;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import com.inet.pool.PooledConnectionImpl;
import com.inet.pool.ProxyConnection;

public class XAConnectionResource extends PooledConnectionImpl implements XAConnection,XAResource
{

  /** the current wrapped connection and the last one handed out */
  private ProxyConnection pooled,lastPooled;

  /**
   * Supplies logging, connection creation and the newFlag/tryFlag shared by resources of one data
   * source; also the key for stacksByDataSource and the value isSameRM compares.
   */
  private XDataSource dataSource;

  /**
   * Set by close; from then on getConnection fails with SQL state 0S801.
   */
  private boolean closed;

  /**
   * Connections detached from this resource while their Xid is still open; endXid removes the
   * entry.
   */
  private Hashtable connectionsByXid=new Hashtable();

  /**
   * Static map from data source to a Stack of idle connections, which popIdleConnection pops from.
   */
  private static Hashtable stacksByDataSource=new Hashtable();

  /**
   * Static map from Xid to the Stack of resources that started it; a null on top marks the Xid as
   * prepared.
   */
  private static Hashtable stacksByXid=new Hashtable();

  /**
   * Xids added by prepare and removed by endXid; recover returns a copy of this vector.
   */
  private static Vector recoverableXids=new Vector();

  /**
   * The one Xid this resource is associated with, or null; start with a different Xid while this
   * is set fails.
   */
  private SqlXid currentXid;

  /**
   * Written as 2 by start, 1 by prepare and XA_OK by endXid.
   */
  private int xaState;

  /**
   * Encoded once in the constructor; uses commitSessionSql when tryFlag is set, else commitSql.
   */
  private final byte[] commitCall;

  /**
   * Used by prepare to commit inner levels while keeping the outermost transaction open.
   */
  private final byte[] nestedCommitCall;

  private final byte[] rollbackCall;

  /**
   * Only stored and returned by the timeout accessors.
   */
  int transactionTimeout;

  /**
   * Looks up the session token stored for the gtrid parameter. If there is none, it opens nested
   * transactions up to depth 2, gets a bind token and records it. Otherwise it binds to that
   * session; if binding fails, it starts fresh and overwrites the stored token.
   */
  private static final String startBoundSql = "DECLARE @gtrid varbinary(64) SELECT  @gtrid=? DECLARE @sessiontoken varchar(255) SELECT @sessiontoken=sessiontoken FROM master.dbo.sysglobaltransactions WITH (NOLOCK) WHERE gtrid=@gtrid IF @sessiontoken IS NULL BEGIN WHILE @@TRANCOUNT<2 BEGIN TRAN EXEC sp_getbindtoken @sessiontoken OUTPUT INSERT INTO master.dbo.sysglobaltransactions WITH (ROWLOCK)(gtrid,sessiontoken) VALUES(@gtrid,@sessiontoken) END ELSE BEGIN EXEC sp_bindsession @sessiontoken IF @@ERROR>0 BEGIN WHILE @@TRANCOUNT<2 BEGIN TRAN EXEC sp_getbindtoken @sessiontoken OUTPUT UPDATE master.dbo.sysglobaltransactions WITH (ROWLOCK) SET sessiontoken=@sessiontoken WHERE gtrid=@gtrid EXEC sp_bindsession @sessiontoken END END";
  /**
   * Commits anything open, then nests transactions to depth 2 without any session binding.
   */
  private static final String startSql = "WHILE @@TRANCOUNT >0 COMMIT TRAN WHILE @@TRANCOUNT <2 BEGIN TRAN";
  
  private static final String commitSql = "WHILE @@TRANCOUNT >0 COMMIT TRAN";
  
  /**
   * Before committing, it saves the bind token, then unbinds the session and records the token in
   * the old-transactions table so a later constructor run deletes its binding row.
   */
  private static final String commitSessionSql = "DECLARE @sessiontoken varchar(255) IF @@TRANCOUNT>0 EXEC sp_getbindtoken @sessiontoken OUTPUT WHILE @@TRANCOUNT >0 COMMIT TRAN EXEC sp_bindsession NULL IF @sessiontoken IS NOT NULL INSERT INTO master.dbo.sysglobaltransactionsold WITH (ROWLOCK)(sessiontoken) VALUES(@sessiontoken)";
  
  /**
   * Leaves one level open so that commit or rollback can end the transaction after prepare.
   */
  private static final String nestedCommitSql = "WHILE @@TRANCOUNT >1 COMMIT TRAN";
  
  private static final String rollbackSql = "WHILE @@TRANCOUNT >0 ROLLBACK TRAN EXEC sp_bindsession NULL";
  
  /**
   * Borrows a connection to run one-time setup for the data source and to encode the calls, then
   * closes it.
   */
  XAConnectionResource(XDataSource dataSource,Properties p) throws SQLException
  {
    // No physical connection is handed to the superclass; this class borrows its own connections.
    super(null,p);

    this.dataSource=dataSource;

    TdsConnection conn=borrowConnection();

    // execute first time statements for new XA DataSource creation
    if(!dataSource.newFlag)
    {
      // newFlag is set before the setup runs, so later resources of this data source skip the
      // setup even if it fails.
      dataSource.newFlag=true;
      // Any failure is swallowed; if the table batch failed, tryFlag stays false and transactions
      // use the unbound SQL.
      try
      {
        // wrap in synchronized block to avoid multithreaded race conditions
        synchronized(conn)
        {
          // Creates the bindings table and the old-tokens table in master if they are missing.
          conn.sendRawRequest((byte)1,
                              conn.encodeString("if not exists (SELECT * FROM master.dbo.sysobjects WHERE id = object_id('master.dbo.sysglobaltransactions')) BEGIN CREATE TABLE master.dbo.sysglobaltransactions(gtrid varbinary(128) NOT NULL,sessiontoken varchar(255) NOT NULL) ALTER TABLE master.dbo.sysglobaltransactions WITH NOCHECK ADD CONSTRAINT gtrid PRIMARY KEY CLUSTERED(gtrid) END if not exists (SELECT * FROM master.dbo.sysobjects WHERE id = object_id('master.dbo.sysglobaltransactionsold')) BEGIN CREATE TABLE master.dbo.sysglobaltransactionsold(sessiontoken varchar(255) NOT NULL) END"),
                              null);
          // The response is read before the next request is sent on the same connection.
          conn.readResults(null,null,null);

          // if we got here the try flag should be set
          dataSource.tryFlag=true;

          // Deletes binding rows whose tokens were recorded as finished, then empties the
          // old-tokens table.
          conn.sendRawRequest((byte)1,conn
              .encodeString("DELETE FROM master.dbo.sysglobaltransactions WHERE sessiontoken IN (SELECT sessiontoken FROM master.dbo.sysglobaltransactionsold) DELETE FROM master.dbo.sysglobaltransactionsold"),null);
          ByteStrings bstmt=new ByteStrings(conn);
          // A 30-second query timeout is set on a statement object that is passed only to this
          // readResults call.
          bstmt.setQueryTimeout(30);
          conn.readResults(bstmt,null,null);
        }
      }
      catch(Exception e)
      {
        // When tryFlag is already true, only the cleanup failed, so nothing is printed.
        if(!dataSource.tryFlag)
          e.printStackTrace();
      }
    }

    // The tryFlag chosen here is fixed for this resource's lifetime, even if another resource
    // later changes the flag.
    commitCall=conn.encodeString(dataSource.tryFlag?commitSessionSql:commitSql);
    nestedCommitCall=conn.encodeString(nestedCommitSql);
    rollbackCall=conn.encodeString(rollbackSql);

    // The setup connection is closed, not returned to the idle stack.
    closeQuietly(conn);
  }

  /**
   * The resource and the pooled connection are the same object.
   */
  public XAResource getXAResource()
  {
    return this;
  }

  /**
   * Hands out a new proxy each time. A new physical connection is borrowed only when no proxy
   * holds one; otherwise the physical connection is moved to the new proxy.
   */
  public Connection getConnection() throws SQLException
  {
    dataSource.logMessage("XA_CONNECTION_GET");

    if(closed)
      throw TdsDriver.createSqlException("XAConnection has already been closed.",
                                         "0S801");

    // There is no live physical connection, so a fresh one is borrowed.
    if(pooled==null||pooled.connection==null)
    {
      ProxyConnection pc=new ProxyConnection(borrowConnection(),this,properties
          .getProperty("poolurl"));
      pooled=pc;
      lastPooled=pc;
      return pc;
    }
    else if(pooled==lastPooled)
    {
      // The previous handle is still open, so only a warning is logged before it is detached
      // below.
      dataSource
          .logException(new SQLWarning("[TDS Driver]The last wrapped connection was not closed by the user; it has been closed now."));
    }

    // Moving the physical connection into a new proxy, keeping its distributed flag, and nulling
    // the old proxy's reference disables the old handle.
    ProxyConnection pc=new ProxyConnection(pooled.connection,
                                           this,properties
                                               .getProperty("poolurl"));
    pc.distributed=pooled.distributed;
    pooled.connection=null;
    pooled=pc;

    return lastPooled=pooled;
  }

  /**
   * Marks the resource closed, closes its physical connection and drains the idle stack of the
   * data source.
   */
  public void close()
  {
    dataSource.logMessage("XA_CONNECTION_CLOSE");
    closed=true;

    // get rid of the pooled connection ( if any )
    try
    {
      // If pooled is null, the resulting exception is swallowed like any other.
      pooled.connection.close();
      pooled.connection=null;
    }
    catch(Exception e)
    {
    }
    ;

    // close the idle connections of the data source
    try
    {
      TdsConnection conn;
      // Empties the idle stack shared by every resource of this data source, closing each
      // connection.
      while((conn=popIdleConnection())!=null)
        conn.close();
    }
    catch(Exception e)
    {
    }
  }

  public void start(Xid xid,int flags) throws XAException
  {
    // Non-SqlXid Xids are packed into bytes so they work as keys in the hash tables.
    SqlXid sqlXid=SqlXid.fromXid(xid);
    try
    {
      if(sqlXid==null)
        throwXAException(XAException.XAER_NOTA,sqlXid);

      // is this a join call
      if(currentXid!=null)
      {
        // Resuming or joining the active Xid only updates xaState; any other start while an Xid is
        // active fails with XAER_INVAL.
        if((flags==XAResource.TMRESUME||flags==XAResource.TMJOIN)
            &&sqlXid.equals(currentXid))
        {
          if(dataSource.isLogging())
            dataSource.logMessage("XA_START ("+sqlXid+','
                +Integer.toHexString(flags)+") resource manager:"+this);
          xaState=2;
          return;
        }

        dataSource.logMessage("XA_START ("+sqlXid+','
            +Integer.toHexString(flags)+") resource manager:"+this);

        XAException xaExp=new XAException("Multiple transactions are not supported.");
        xaExp.errorCode=XAException.XAER_INVAL;
        throw xaExp;
      }

      // The Xid was ended earlier on this resource, so its parked connection is reattached instead
      // of starting a new transaction.
      TdsConnection newConn=(TdsConnection)connectionsByXid.get(sqlXid);

      if(newConn!=null)
      {
        if(pooled==null)
        {
          pooled=new ProxyConnection(newConn,this,properties
              .getProperty("poolurl"));
          pooled.distributed=true;
        }

        // if does not match then close old connection and rebind
        if(pooled.connection!=newConn)
        {
          // The connection the proxy held is closed and replaced by the parked one.
          closeQuietly((TdsConnection)pooled.connection);
          pooled.connection=newConn;
          pooled.distributed=true;
        }

        // rebind the new Xid back to this XAConnection
        currentXid=sqlXid;

        if(dataSource.isLogging())
          dataSource.logMessage("XA_START ("+sqlXid+','
              +Integer.toHexString(flags)+") resource manager:"+this);
        xaState=2;
        return;
      }

      // New association: make sure a proxy exists and holds a physical connection.
      if(pooled==null)
        getConnection();// generates a pooled connection

      if(pooled.connection==null)
        pooled.connection=borrowConnection(); // replace with new connection

      TdsConnection tds=(TdsConnection)pooled.connection;

      // Registers this resource so that prepare, commit and rollback for this Xid reach its
      // connection.
      pushStackFor(sqlXid);

      // bind the new Xid back to this XAConnection
      currentXid=sqlXid;

      // Auto-commit is switched off for the transaction; endXid switches it back on.
      if(pooled!=null)
      {
        pooled.distributed=true;
        ((TdsConnection)pooled.connection).autoCommit=false;
      }

      String sqlCall=dataSource.tryFlag?startBoundSql:startSql;

      // The log label is only built when logging is on.
      if(dataSource.isLogging())
        startTransaction(
                         tds,
            "XA_START ("+sqlXid+','+Integer.toHexString(flags)
                +") resource manager:"+this+" "+tds,sqlCall,sqlXid);
      else
        startTransaction(tds,"",sqlCall,sqlXid);

      xaState=2;

    }
    catch(Exception t)
    {
      // XAExceptions pass through unchanged; other failures are logged and wrapped without an
      // error code.
      if(t instanceof XAException)
        throw (XAException)t;
      dataSource.logException(t);
      throw new XAException(t.getMessage());
    }

  }

  /**
   * The flags are only logged, so success, suspend and fail all park the connection the same way.
   * connectionFor throws XAER_NOTA for an unknown Xid.
   */
  public void end(Xid xid,int flags) throws XAException
  {
    SqlXid sqlXid=SqlXid.fromXid(xid);
    TdsConnection dbc=connectionFor(sqlXid);

    if(dataSource.isLogging())
      dataSource.logMessage("XA_END ("+sqlXid+','+Integer.toHexString(flags)
          +") resource manager:"+this);

    // remove connection mapping if currently mapped
    detachConnection(sqlXid,dbc);
  }

  /**
   * Only checks that the Xid is known here; no state is removed.
   */
  public void forget(Xid xid) throws XAException
  {
    SqlXid sqlXid=SqlXid.fromXid(xid);
    connectionFor(sqlXid);

    if(dataSource.isLogging())
      dataSource.logMessage("XA_FORGET ("+sqlXid+") resource manager:"+this);
  }

  /**
   * The flags are ignored; the copy is taken under the vector's lock.
   */
  public Xid[] recover(int flags) throws XAException
  {
    if(dataSource.isLogging())
      dataSource.logMessage("XA_RECOVER ("+Integer.toHexString(flags)
          +") resource manager:"+this);

    Xid[] recoverable;
    synchronized(recoverableXids)
    {
      recoverable=new Xid[recoverableXids.size()];
      recoverableXids.copyInto(recoverable);
    }
    return recoverable;
  }

  /**
   * Inner levels are committed on every resource that started the Xid, and the stack is marked so
   * a repeated prepare returns XA_RDONLY.
   */
  public int prepare(Xid xid) throws XAException
  {
    SqlXid sqlXid=SqlXid.fromXid(xid);
    XAException xae=null;

    Stack stack=(Stack)stacksByXid.get(sqlXid);
    if(stack==null)
      throwXAException(XAException.XAER_NOTA,sqlXid);

    // A null on top means prepare already ran for this Xid.
    if(stack.lastElement()==null) // check if already prepared
      return XA_RDONLY;

    // Each failure is caught so every resource is attempted; only the last exception is rethrown.
    for(int i=0;i<stack.size();i++)
    {
      XAConnectionResource resource=(XAConnectionResource)stack.elementAt(i);
      try
      {
        TdsConnection dbc=resource.connectionFor(sqlXid);
        // Added once per resource in the stack; commit and rollback call endXid once per resource,
        // and each call removes one occurrence.
        recoverableXids.addElement(sqlXid);

        // commit any started transaction;
        if(dbc.driver.isLogging())
          resource.runCall(dbc,
                           "XA_PREPARE ("+sqlXid+") resource manager:"+resource
                               +stack,nestedCommitCall);
        else
          resource.runCall(dbc,"",nestedCommitCall);

        xaState=1;
      }
      catch(XAException thrownEx)
      {
        xae=thrownEx;
      }
    }

    // This marker is skipped by commit and rollback when they pop the stack.
    stack.push(null);

    // rethrow any exceptions;
    if(xae!=null)
      throw xae;

    return XA_OK;
  }

  /**
   * Pops every resource of the Xid, runs commitCall on it and releases its state; onePhase only
   * affects the log text.
   */
  public void commit(Xid xid,boolean onePhase) throws XAException
  {
    SqlXid sqlXid=SqlXid.fromXid(xid);
    XAException xae=null;

    Stack stack=(Stack)stacksByXid.get(sqlXid);
    if(stack==null)
      throwXAException(XAException.XAER_NOTA,sqlXid);

    while(stack.size()>0)
    {
      XAConnectionResource resource=(XAConnectionResource)stack.pop();
      if(resource==null) // check if already prepared
        continue;

      try
      {
        TdsConnection dbc=resource.connectionFor(sqlXid);

        if(dbc.driver.isLogging())
          resource.runCall(
                           dbc,
              "XA_COMMIT ("+sqlXid+','+onePhase+") resource manager:"
                  +resource+stack+dbc,commitCall);
        else
          resource.runCall(dbc,"",commitCall);
      }
      catch(XAException thrownEx)
      {
        xae=thrownEx;
      }
      // Runs even when the commit failed, so each resource drops its association.
      resource.endXid(sqlXid);
    }

    // After this, a repeated commit or rollback fails with XAER_NOTA.
    stacksByXid.remove(sqlXid);

    // rethrow any exceptions;
    if(xae!=null)
      throw xae;
  }

  /**
   * Same walk as commit, but runs rollbackCall, which also unbinds the session.
   */
  public void rollback(Xid xid) throws XAException
  {
    SqlXid sqlXid=SqlXid.fromXid(xid);
    XAException xae=null;
    Stack stack=(Stack)stacksByXid.get(sqlXid);
    if(stack==null)
      throwXAException(XAException.XAER_NOTA,sqlXid);

    while(stack.size()>0)
    {
      XAConnectionResource resource=(XAConnectionResource)stack.pop();
      if(resource==null)
        continue;

      try
      {
        TdsConnection dbc=resource.connectionFor(sqlXid);
        if(dbc.driver.isLogging())
          resource.runCall(dbc,
                           "XA_ROLLBACK ("+sqlXid+") resource manager:"
                               +resource+stack,rollbackCall);
        else
          resource.runCall(dbc,"",rollbackCall);
      }
      catch(XAException thrownEx)
      {
        xae=thrownEx;
      }
      resource.endXid(sqlXid);
    }
    stacksByXid.remove(sqlXid);

    // rethrow any exceptions;
    if(xae!=null)
      throw xae;
  }

  public int getTransactionTimeout() throws XAException
  {
    return transactionTimeout;
  }

  public boolean setTransactionTimeout(int seconds) throws XAException
  {
    transactionTimeout=seconds;
    return true;
  }

  /**
   * Two resources count as the same resource manager when their data sources are equal.
   */
  public boolean isSameRM(XAResource xares) throws XAException
  {
    if(!(xares instanceof XAConnectionResource))
      return false;

    return dataSource.equals(((XAConnectionResource)xares).dataSource);
  }

  /**
   * Always throws, so callers never continue past it; only XAER_NOTA gets a message.
   */
  private void throwXAException(int code,SqlXid xid) throws XAException
  {
    XAException xae;
    switch(code)
    {
      case XAException.XAER_NOTA:
        xae=new XAException("The Xid is not valid.("+xid+") resource manager:"
            +this);
        break;
      default:
        xae=new XAException();
        break;
    }
    xae.errorCode=code;

    dataSource.logException(xae);

    throw xae;
  }

  /**
   * Called when a user closes a proxy handle. Outside a transaction the physical connection is
   * closed; inside one it stays parked under the current Xid.
   */
  public void fireConnectionClosed(Connection connection) throws SQLException
  {
    if(connection==null)
      return;

    dataSource.logMessage("XA_CONNECTION_FREE");

    if(currentXid==null)
    {
      closeQuietly((TdsConnection)connection);
    }
    else
    {
      // detachConnection borrows a replacement into pooled when the closed handle held the pooled
      // connection. That replacement is closed right away because pooled is cleared below.
      boolean borrowed=pooled!=null&&pooled.connection==connection;
      detachConnection(currentXid,connection);
      if(borrowed&&pooled.connection!=null)
        closeQuietly((TdsConnection)pooled.connection);
    }
    // The next getConnection or start builds a new proxy.
    pooled=null;
    super.fireConnectionClosed(connection);
  }

  /**
   * Starts the transaction on the connection; if the global transactions
   * tables are available the session is bound to the global transaction
   */
  private void startTransaction(TdsConnection conn,String logLabel,
      String call,SqlXid xid) throws XAException
  {
    // The bound path sends startBoundSql as a prepared request with a single binary parameter; the
    // unbound path sends plain encoded text.
    try
    {
      if(dataSource.tryFlag)
      {
        TdsPreparedStatement pstmt=(TdsPreparedStatement)conn
            .prepareCall(call);

        byte[] gtrid=xid.getGlobalTransactionId();
        byte[] bqual=xid.getBranchQualifier();

        // build a single byte array with gtrid and bqual
        byte[] ID=new byte[128];
        // gtrid is placed at offset 0 and bqual at offset 64; XA limits each to 64 bytes. Example:
        // a 3-byte gtrid and a 2-byte bqual fill bytes 0-2 and 64-65, and the rest stay zero.
        System.arraycopy(gtrid,0,ID,0,gtrid.length);
        System.arraycopy(bqual,0,ID,64,bqual.length);

        byte[] idCall=ID;
        pstmt.setBytes(1,idCall);

        synchronized(conn)
        {
          // Sending and reading happen under the connection's lock so no other thread can
          // interleave requests on it.
          conn.sendRequest((byte)1,pstmt.paramValues,pstmt.paramTypes,
                           pstmt.paramScales,pstmt.paramNulls,
                           pstmt.paramValues.length,pstmt);

          conn.driver.logMessage(logLabel);
          conn.driver.logMessage(call);
          conn.readResults(null,null,null);
        }
      }
      else
        runCall(conn,logLabel,conn.encodeString(call));
    }
    catch(SQLException ex)
    {
      if(dataSource!=null)
        dataSource.logException(ex);
      throw new XAException(ex.getMessage());
    }
  }

  /**
   * runs a SQL call on a native TDS connection
   * 
   * @throws XAException
   */
  private void runCall(TdsConnection dbc,String logLabel,byte[] call)
      throws XAException
  {
    // Holding the lock across send and read keeps one request and its response paired on a shared
    // connection.
    try
    {
      // wrap in synchronized block to avoid multithreaded race conditions
      synchronized(dbc)
      {
        dbc.sendRawRequest((byte)1,call,null);
        dbc.driver.logMessage(logLabel);
        dbc.readResults(null,null,null);
      }

    }
    catch(SQLException ex)
    {
      if(dataSource!=null)
        dataSource.logException(ex);
      throw new XAException(ex.getMessage());
    }
  }

  /**
   * push this resource onto the stack of the given Xid
   */
  private void pushStackFor(SqlXid xid)
  {
    // Lookup, creation and push happen under one lock, so two resources starting the same Xid
    // share one stack.
    synchronized(stacksByXid)
    {
      Stack stack=(Stack)stacksByXid.get(xid);
      if(stack==null)
        stacksByXid.put(xid,stack=new Stack());
      stack.push(this);
    }
  }

  /**
   * Get the connection for a given Xid
   */
  private TdsConnection connectionFor(SqlXid xid) throws XAException
  {
    // Returns the proxy's connection for the active Xid, else the connection parked for that Xid;
    // if neither exists it throws XAER_NOTA.
    if(currentXid==null||!xid.equals(currentXid)||pooled==null)
    {
      TdsConnection connection=(TdsConnection)connectionsByXid.get(xid);
      if(connection!=null)
        return connection;

      throwXAException(XAException.XAER_NOTA,xid);
    }

    // return current connection
    return(TdsConnection)pooled.connection;
  }

  /**
   * detach the connection from the current Xid and keep it mapped to that Xid
   */
  private void detachConnection(SqlXid sqlXid,Connection connection)
  {
    // Does nothing unless the Xid is the active one.
    if(!sqlXid.equals(currentXid)||connection==null)
      return;

    currentXid=null;
    if(pooled!=null&&pooled.connection==connection)
      try
      {
        // A replacement is borrowed so that the proxy keeps a usable connection after the parked
        // one moves to the map.
        pooled.connection=borrowConnection();
      }
      catch(SQLException ex)
      {
        dataSource.logException(ex);
        pooled.connection=null;
      }

    connectionsByXid.put(sqlXid,connection);
  }

  /**
   * Releases one resource's hold on a finished Xid. For the active Xid the connection stays with
   * the proxy in auto-commit mode; a parked connection is closed.
   */
  private void endXid(SqlXid xid)
  {
    if(xid.equals(currentXid))
    {
      // restore autoCommit
      if(pooled!=null)
      {
        ((TdsConnection)pooled.connection).autoCommit=true;
        pooled.distributed=false;
      }

      xaState=XA_OK;
      currentXid=null;
    }
    else
    {
      TdsConnection connection=(TdsConnection)connectionsByXid.get(xid);
      if(connection!=null)
      {
        // restore autoCommit
        ((TdsConnection)connection).autoCommit=true;
        closeQuietly(connection);
      }
    }

    recoverableXids.removeElement(xid);

    connectionsByXid.remove(xid);
  }

  /**
   * borrow a connection by XADatasource's stacksByDataSource Pool
   * 
   * @throws SQLException
   */
  private TdsConnection borrowConnection() throws SQLException
  {
    // Prefers an idle connection; a missing or closed one is replaced by a new connect.
    TdsConnection newTds=popIdleConnection();
    if(newTds==null||newTds.isClosed())
      newTds=(TdsConnection)dataSource.connect("jdbc:inetdae",properties);
    return newTds;
  }

  /**
   * close a connection ignoring any error
   */
  private void closeQuietly(TdsConnection connection)
  {
    try
    {
      connection.close();
    }
    catch(Throwable tw)
    {
    }
  }

  /**
   * pop idle connections from XADataSource's stacksByDataSource
   */
  private TdsConnection popIdleConnection()
  {
    // Popping an empty stack throws, and that is mapped to null just like a missing stack.
    Stack idle=(Stack)stacksByDataSource.get(dataSource);
    if(idle==null)
      return null; // no idle connection stack was found

    try
    {
      return(TdsConnection)idle.pop();
    }
    catch(Throwable tw)
    {
      return null;
    }
  }
}
