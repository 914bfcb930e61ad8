package com.inet.tds;

import java.sql.Connection;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * XA connection that binds the sessions of a global transaction on the server.
 */
public class XAPooledConnection extends com.inet.pool.BasePooledConnection implements XAConnection, XAResource {

    /**
     * Construct the XA connection
     *
     * @param dataSource the dataSource that created this connection
     * @param properties properties with connecting details
     * @exception java.sql.SQLException if no connection can be opened
     */
    XAPooledConnection( XDataSource dataSource, Properties properties)throws java.sql.SQLException{
        // The base class gets no data source; the XDataSource is kept in this class.
        super(null,properties);

        this.dataSource=dataSource;
        // init constants
        TdsConnection conn =openConnection();
        // The flag is set before the attempt, so a failed check is not retried for this data
        // source.
        synchronized(dataSource){
        if (!dataSource.xaTablesChecked){ // create the global transaction tables once per data source
            dataSource.xaTablesChecked=true;
            try{
                // The request and its response must pair on one connection, so both run under its
                // lock.
                synchronized(conn){
                    // One table maps a global transaction id to the session bind token that holds
                    // it. The other collects tokens of committed sessions whose mapping rows are
                    // still to be purged.
                    conn.sendRequest((byte)1,conn.encode("if not exists (SELECT * FROM master.dbo.sysobjects WHERE id = object_id('master.dbo.sysglobaltransactions')) "+
                        "BEGIN "+
                        "CREATE TABLE master.dbo.sysglobaltransactions"+
                        "("+
                            "gtrid varbinary(128) NOT NULL,"+
                            "sessiontoken varchar(255) NOT NULL"+
                        ") "+
                        "ALTER TABLE master.dbo.sysglobaltransactions "+
                            "WITH NOCHECK ADD "+
                            "CONSTRAINT gtrid PRIMARY KEY CLUSTERED(gtrid) "+
                        "END "+
                        "if not exists (SELECT * FROM master.dbo.sysobjects WHERE id = object_id('master.dbo.sysglobaltransactionsold')) "+
                        "BEGIN "+
                        "CREATE TABLE master.dbo.sysglobaltransactionsold"+
                        "("+
                            "sessiontoken varchar(255) NOT NULL"+
                        ") "+
                        "END"));
                    conn.processResponse(null,null,null);
                    // Set only once the create batch succeeded; a later failure of the purge
                    // leaves it true and is not printed.
                    dataSource.xaTablesAvailable=true;
                    // Mappings whose tokens the commit command recorded as finished are removed
                    // before the recording table is emptied.
                    conn.sendRequest((byte)1,conn.encode( "DELETE FROM master.dbo.sysglobaltransactions "+
                                  "WHERE sessiontoken IN (SELECT sessiontoken FROM master.dbo.sysglobaltransactionsold) "+
                                  "DELETE FROM master.dbo.sysglobaltransactionsold"));
                    TdsStatement st=new TdsStatement(conn);
                    st.setQueryTimeout(30);
                    conn.processResponse(st,null,null);


                }
            }catch (Exception t){
                if (!dataSource.xaTablesAvailable){
                    t.printStackTrace();
                }
            }
        }
        }
        {
            // With the tables, commit takes the bind token while a transaction is open, commits
            // every level, unbinds, and records the token so the next table check purges its
            // mapping row.
            String xa=  "DECLARE @sessiontoken varchar(255) "+
                        "IF @@TRANCOUNT>0 "+
                        "EXEC sp_getbindtoken @sessiontoken OUTPUT "+
                        "WHILE @@TRANCOUNT >0 "+
                        "COMMIT TRAN "+
                        "EXEC sp_bindsession NULL "+
                        "IF @sessiontoken IS NOT NULL "+
                        "INSERT INTO master.dbo.sysglobaltransactionsold WITH (ROWLOCK)(sessiontoken) VALUES(@sessiontoken)" ;
            String simpleXa="WHILE @@TRANCOUNT >0 COMMIT TRAN";
            commitCommand=conn.encode(dataSource.xaTablesAvailable?xa:simpleXa);
        }
        // start opens two levels, so prepare commits down to one and leaves the outer level for
        // commit or rollback.
        prepareCommand=conn.encode("WHILE @@TRANCOUNT >1 COMMIT TRAN");
        rollbackCommand=conn.encode("WHILE @@TRANCOUNT >0 ROLLBACK TRAN EXEC sp_bindsession NULL");
        closeQuietly(conn);
    }
    /**
     * Returns the XAResource interface
     *
     * @return the XAResource instance
     */
    public XAResource getXAResource(){
        return this;
    }
    /**
     * Gets a connection object that can be used by the application
     * @return A connection object that can be used by the application.
     * The object returned must implement the <code>Connection</code> interface.
     * @exception SQLException if this connection is closed or no connection can be opened
     */
    public Connection getConnection() throws java.sql.SQLException{
        dataSource.log("[TDS Driver]XA_CONNECTION_GET");

        if(closed){
            throw new java.sql.SQLException("XAConnection has already been closed.","0S801");
        }
        // The new handle takes over the physical connection and the old handle drops it, so only
        // one handle owns it; the transaction flag moves with it.
        if(connection!=null&&connection.physicalConnection!=null){
            com.inet.pool.ConnectionHandle con;
            con=new com.inet.pool.ConnectionHandle(connection.physicalConnection,this,properties.getProperty("poolurl"));
            con.inTransaction = connection.inTransaction;
            connection.physicalConnection=null;
            return (connection=con);
        }else{
            TdsConnection  connn = openConnection();
            return (connection=new com.inet.pool.ConnectionHandle(connn,this,properties.getProperty("poolurl")));
        }
    }
    /**
     * closes the general physical connection as well as any client connections
     * that currently are represented by pooled connections.
     */
    public void close(){
        dataSource.log("[TDS Driver]XA_CONNECTION_CLOSE");
        // closed is set first so getConnection rejects new callers. All failures are ignored, so
        // close still finishes when no handle or physical connection exists.
        closed=true;
        try{
            connection.physicalConnection.close();
            connection.physicalConnection=null;
        }catch(Exception ex){
        }
        // close pooled connections
        try{
            TdsConnection  connn ;
            // The idle stack is shared by every instance of the same data source, so this also
            // closes connections they could have reused.
            while((connn=pollIdleConnection())!=null){
                connn.close();
            }
        }catch(Exception ex){
        }
    }
    /**
     * Prepares a distributed transaction.
     *
     * @param xid transaction id
     * @return commit result
     * @exception javax.transaction.xa.XAException exception if transaction could not be prepared.
     */
    public int prepare(Xid xid) throws XAException{
        // The stack is static and keyed by xid. It holds every instance that started this xid, so
        // one resource can prepare, commit or roll back branches begun on others.
        Stack transactionStack=(Stack)transactionStacks.get(xid);
        if(transactionStack==null){
            throwXAError(XAException.XAER_NOTA,xid);
        }
        // check if this is an empty transaction;
        if(transactionStack.lastElement()==null){
            return XAResource.XA_RDONLY;
        }

        XAPooledConnection connection;
        XAException lastException=null;
        TdsConnection conn;
        for(int i=0;i<transactionStack.size();i++){
            connection=(XAPooledConnection)transactionStack.elementAt(i);
            try{
                conn=connection.findConnection(xid);
                // The xid is added once per resource before its command is sent, so recover can
                // list the same xid several times.
                preparedXids.addElement(xid);
                if(conn.logger.isLogging()){
                  connection.sendXaCommand(conn,
                  "[TDS Driver]XA_PREPARE ("+xid+") resource manager:"+connection+transactionStack,prepareCommand);
                }else{
                    connection.sendXaCommand(conn,"",prepareCommand);
                }
                state=statePrepared;
            }catch(XAException ex){
                // remember the error and go on with the other resources
                lastException=ex;
            }
        }
        // The marker is pushed even if some resources failed.
        transactionStack.push(null);
        if(lastException!=null){
            // Every resource is tried first; only the last error reaches the caller.
            throw lastException;
        }
        return XAResource.XA_OK;
    }
    /**
     * Commits a distributed transaction.
     *
     * @param xid transaction id
     * @param onePhase one phase or two phase commit
     * @exception javax.transaction.xa.XAException exception if the commit does not succeed
     */
    public void commit(Xid xid,boolean onePhase) throws XAException{
        Stack transactionStack = (Stack)transactionStacks.get(xid);
        if(transactionStack==null){
            throwXAError(XAException.XAER_NOTA,xid);
        }
        TdsConnection conn;
        XAException lastException=null;
        XAPooledConnection connection;
        // One-phase and two-phase commit send the same command; onePhase appears only in the
        // trace.
        while(transactionStack.size()>0){
            connection=(XAPooledConnection)transactionStack.pop();
            // Skips the marker pushed by prepare.
            if(connection==null){
                continue;
            }
            try{
                conn=connection.findConnection(xid);
                if(conn.logger.isLogging()){
                    connection.sendXaCommand(conn,
                    "[TDS Driver]XA_COMMIT ("+xid+','+onePhase+") resource manager:"+connection+transactionStack+conn,
                    commitCommand);
                }else{
                    connection.sendXaCommand(conn,"",commitCommand);
                }

            }catch(XAException ex){
                // remember the error and go on with the other resources
                lastException=ex;
            }
            // Runs even after a failed command, so the resource's connection and state are
            // released either way.
            connection.forgetTransaction(xid);
        }
        // After this, any call with the same xid fails with XAER_NOTA.
        transactionStacks.remove(xid);
        if(lastException!=null){
            throw lastException;
        }
    }
    /**
     * Ends the work performed on behalf of a transaction branch.
     *
     * @param xid transaction id
     * @param flags end flags
     * @exception javax.transaction.xa.XAException exception if transaction branch could not be ended.
     */
    public void end(Xid xid,int flags) throws XAException{
        // Throws XAER_NOTA for an unknown xid. The flags are only logged, so success, failure and
        // suspend all park the connection the same way.
        TdsConnection connn=findConnection(xid);

        if(dataSource.isLogging()){
            dataSource.log("[TDS Driver]XA_END ("+xid+','+Integer.toHexString(flags)+") resource manager:"+this);
        }
        suspendConnection(xid,connn);
    }
    /**
     * Forget about the rollback to a specified transaction
     *
     * @param xid transaction id
     * @exception javax.transaction.xa.XAException exception if nothing to forget.
     */
    public void forget(Xid xid) throws XAException{
        // Only checks that the xid is known; nothing is sent to the server.
        findConnection(xid);
        if(dataSource.isLogging()){
            dataSource.log("[TDS Driver]XA_FORGET ("+xid+") resource manager:"+this);
        }
    }
    /**
     * Returns the prepared transactions.
     *
     * @param flag recover flags
     * @return the prepared transaction ids
     */
    public Xid[] recover(int flag) throws XAException{
        if(dataSource.isLogging()){
            dataSource.log("[TDS Driver]XA_RECOVER ("+Integer.toHexString(flag)+") resource manager:"+this);
        }
        Xid[] xids;
        // preparedXids is static, so the result covers xids prepared through any instance; the
        // flag is only logged.
        synchronized(preparedXids){
            Xid[] copy=new Xid[preparedXids.size()];
            preparedXids.copyInto(copy);
            xids=copy;
        }
        return xids;
    }
    /**
     * Checks whether the given resource belongs to the same data source.
     *
     * @param xaResource the resource to compare with
     * @return true if both use the same data source
     */
    public boolean isSameRM(XAResource xaResource) throws XAException{
        if(!(xaResource instanceof XAPooledConnection)){
            return false;
        }
        return dataSource.equals(((XAPooledConnection)xaResource).dataSource);
    }
    /**
     * Rolls back a distributed transaction.
     *
     * @param xid transaction id
     * @exception javax.transaction.xa.XAException exception if the rollback does not succeed
     */
    public void rollback(Xid xid) throws XAException{
        Stack transactionStack = (Stack)transactionStacks.get(xid);
        if(transactionStack==null){
            throwXAError(XAException.XAER_NOTA,xid);
        }
        TdsConnection conn;
        XAException lastException=null;
        XAPooledConnection connection;
        while(transactionStack.size()>0){
            connection=(XAPooledConnection)transactionStack.pop();
            if(connection==null){
                continue;
            }
            try{
                conn=connection.findConnection(xid);
                if(conn.logger.isLogging()){
                    connection.sendXaCommand(conn,
                    "[TDS Driver]XA_ROLLBACK ("+xid+") resource manager:"+connection+transactionStack,
                    rollbackCommand);
                }else{
                    connection.sendXaCommand(conn,"",rollbackCommand);
                }

            }catch(XAException ex){
                // remember the error and go on with the other resources
                lastException=ex;
            }
            connection.forgetTransaction(xid);
        }
        transactionStacks.remove(xid);
        if(lastException!=null){
            throw lastException;
        }
    }
    /**
     * Setup connection for distributed transaction requests.
     *
     * @param xid transaction id
     * @param flags flags have to be XAResource.TMNOFLAGS, XAResource.TMRESUME or XAResource.TMJOIN
     * @exception javax.transaction.xa.XAException exception if transaction branch cannot be started
     */
    public void start(Xid xid,int flags) throws XAException{
        try{
            if(xid==null ){
                throwXAError(XAException.XAER_NOTA,xid);
            }
            // Each instance holds one xid at a time. Resuming or joining the current xid only
            // resets the state; any other start fails with XAER_INVAL.
            if(currentXid!=null){
                if((flags==XAResource.TMRESUME||flags==XAResource.TMJOIN)&&xid.equals(currentXid)){
                    if(dataSource.isLogging()){
                        dataSource.log("[TDS Driver]XA_START ("+xid+','+Integer.toHexString(flags)+") resource manager:"+this);
                    }
                    state=stateStarted;
                    return;
                }
                dataSource.log("[TDS Driver]XA_START ("+xid+','+Integer.toHexString(flags)+") resource manager:"+this);
                XAException xaException=new XAException("Multiple transactions are not supported.");
                xaException.errorCode=XAException.XAER_INVAL;
                throw xaException;
            }
            // A suspended xid gets back its parked connection. The handle's different physical
            // connection, opened as a replacement at suspend, is closed.
            TdsConnection connn=(TdsConnection)xidConnections.get(xid);
            if(connn!=null){
                // the xid was suspended before: continue with its connection
                if(connection==null){
                    connection=new com.inet.pool.ConnectionHandle(connn,this,properties.getProperty("poolurl"));
                    connection.inTransaction=true;
                }
                if(connection.physicalConnection!=connn){
                    closeQuietly((TdsConnection)connection.physicalConnection);
                    connection.physicalConnection=connn;
                    connection.inTransaction=true;
                }
                currentXid=xid;
                if(dataSource.isLogging()){
                    dataSource.log("[TDS Driver]XA_START ("+xid+','+Integer.toHexString(flags)+") resource manager:"+this);
                }
                state=stateStarted;
                return;
            }
            if(connection==null){
                // getConnection assigns the handle field as a side effect.
                getConnection(); // allocate base connection;
            }
            if(connection.physicalConnection==null){
                connection.physicalConnection=openConnection();
            }
            connn=(TdsConnection)connection.physicalConnection;

            // get this transaction into the known global transaction list
            pushTransaction(xid);
            currentXid=xid;
            if(connection!=null){
                connection.inTransaction=true;
                ((TdsConnection)connection.physicalConnection).autoCommit=false;
            }
            // The parameter is the branch key. With no stored token, two transaction levels are
            // opened and the new bind token is recorded. Otherwise the session binds to the stored
            // one; if binding fails, a fresh transaction replaces the stored token.
            String xa=  "DECLARE @gtrid varbinary(128) "+
                        "SELECT  @gtrid=? "+
                        "DECLARE @sessiontoken varchar(255) "+
                        "SELECT @sessiontoken=sessiontoken FROM master.dbo.sysglobaltransactions WITH (NOLOCK) WHERE gtrid=@gtrid "+
                        "IF @sessiontoken IS NULL "+
                        "BEGIN "+
                        "WHILE @@TRANCOUNT<2 BEGIN TRAN "+
                        "EXEC sp_getbindtoken @sessiontoken OUTPUT "+
                        "INSERT INTO master.dbo.sysglobaltransactions WITH (ROWLOCK)(gtrid,sessiontoken) VALUES(@gtrid,@sessiontoken) "+
                        "END "+
                        "ELSE "+
                        "BEGIN "+
                        "EXEC sp_bindsession @sessiontoken "+
                        "IF @@ERROR>0 "+
                        "BEGIN "+
                        "WHILE @@TRANCOUNT<2 BEGIN TRAN "+
                        "EXEC sp_getbindtoken @sessiontoken OUTPUT "+
                        "UPDATE master.dbo.sysglobaltransactions WITH (ROWLOCK) SET sessiontoken=@sessiontoken WHERE gtrid=@gtrid "+
                        "EXEC sp_bindsession @sessiontoken "+
                        "END "+
                        "END";

                // Without the tables, open work is committed and two levels are opened, but no
                // session binding is done.
                String simpleXa=
                        "WHILE @@TRANCOUNT >0 COMMIT TRAN WHILE @@TRANCOUNT <2 BEGIN TRAN";
            if(dataSource.isLogging()){
                startGlobalTransaction((TdsConnection)connn,
                                "[TDS Driver]XA_START ("+xid+','+Integer.toHexString(flags)+") resource manager:"+this+" "+connn,
                                 dataSource.xaTablesAvailable?xa:simpleXa,xid);
            }else{
                startGlobalTransaction((TdsConnection)connn,"",dataSource.xaTablesAvailable?xa:simpleXa,xid);
            }
            state=stateStarted;
        }catch(Exception t){
            // XAExceptions pass through unchanged; any other exception keeps only its message,
            // with the default error code.
            if (t instanceof XAException)
                throw (XAException)t;
            dataSource.logException(t);
            throw new XAException(t.getMessage());
        }
    }
    /**
     * Gets the transaction timeout.
     *
     * @return timeout in seconds
     */
    public int getTransactionTimeout() throws XAException{
        return transactionTimeout;
    }
    /**
     * Sets the new timeout.
     *
     * @param seconds new timeout
     * @return true if new timeout could setup
     * @exception javax.transaction.xa.XAException exception if the new timeout could not setup up
     */
    public boolean setTransactionTimeout(int seconds) throws XAException{
        // The timeout is only stored and returned here.
        transactionTimeout=seconds;
        return true;
    }
    /**
     * Throws internal XAException
     *
     * @param code XAException code
     * @param xid transaction id
     */
    private void throwXAError(int code,Xid xid) throws XAException{
        XAException ex;
        switch(code){
            case XAException.XAER_NOTA:
                ex=new XAException("The Xid is not valid.("+xid+") resource manager:"+this);
                break;
            default:
                ex=new XAException();
                break;
        }
        ex.errorCode=code;
        dataSource.logException(ex);
        // Always throws, so callers may use its result checks as guards without a return.
        throw ex;
}
    /**
     * Called when the application frees a connection; closes it or keeps it for the current transaction.
     *
     * @param con the used connection
     */
    public void connectionFreed(Connection con) throws java.sql.SQLException {
        if (con==null){
            return;
        }
        dataSource.log("[TDS Driver]XA_CONNECTION_FREE");
        // Outside a transaction the freed connection is closed; inside, it is parked under the
        // current xid so commit or rollback can still reach it.
        if(currentXid==null){
            closeQuietly((TdsConnection)con);
        }else{
            connection=null;
            suspendConnection(currentXid,con);
        }
        // Cleared so the next getConnection builds a new handle.
        connection=null;
        super.connectionFreed(con);
    }

    /**
     * Starts a global transaction and initialize the system for usage
     *
     * @param connection the used connection
     * @param message message for the trace
     * @param sqlCommand SQL command to execute
     * @param xid transaction id
     */
    private void startGlobalTransaction(TdsConnection connection,String message,String sqlCommand,Xid xid) throws XAException{
        try{
            if(dataSource.xaTablesAvailable){
                TdsCallableStatement st;
                st=(TdsCallableStatement)connection.prepareCall(sqlCommand);
                byte[] gtrid=xid.getGlobalTransactionId();
                byte[] bqual=xid.getBranchQualifier();
                // The key is gtrid followed by bqual, so each branch gets its own row. Example: a
                // 4-byte gtrid and a 2-byte bqual give 6 bytes, with bqual from offset 4.
                byte[] gqual=new byte[bqual.length+gtrid.length];
                System.arraycopy(gtrid,0,gqual,0,gtrid.length);
                System.arraycopy(bqual,0,gqual,gtrid.length,bqual.length);
                st.setBytes(1,gqual);
                // Send and response must pair on this connection.
                synchronized(connection){
                    connection.sendPreparedRequest((byte)1,st.requestData,st.paramValues,st.paramTypes,st.paramFlags,st.requestData.length);
                    connection.logger.log(message);
                    connection.logger.log(sqlCommand);
                    connection.processResponse(null,null,null);
                }
            }else{
                sendXaCommand(connection,message,connection.encode(sqlCommand));
            }
        }catch(java.sql.SQLException ex){
            if(dataSource!=null){
                dataSource.logException(ex);
            }
            throw new XAException(ex.getMessage());
        }
    }
    /**
     * Sends a command to the server. This method provides trace and error handling
     *
     * @param connection the used connection
     * @param message message for the trace
     * @param sqlCommand SQL command to execute
     */
    private void sendXaCommand(TdsConnection connection,String message,byte[] sqlCommand )throws XAException  {
        try{
            synchronized(connection){
                connection.sendRequest((byte)1,sqlCommand);
                connection.logger.log(message);
                connection.processResponse(null,null,null);
            }
        }catch(java.sql.SQLException ex){
            if(dataSource!=null){
                dataSource.logException(ex);
            }
            XAException xaException=new XAException(ex.getMessage());
            xaException.errorCode=XAException.XAER_RMERR;
            throw xaException;
        }
    }
    /**
     * Pushes connections used by this transaction onto a Stack to add them to the finally commited or rolled
     * back connections
     *
     * @param xid the current xid
     */
    private void pushTransaction(Xid xid){
        Stack transactionStack=(Stack)transactionStacks.get(xid);
        if(transactionStack==null){
            transactionStack=new Stack();
            transactionStacks.put(xid,transactionStack);
        }
        // The instance is pushed once per start, so commit and rollback visit each resource that
        // began this xid.
        transactionStack.push(this);
    }
    /**
     * Search a connection for an XID
     *
     * @param xid xid to search for
     * @return the used connection
     */
    private TdsConnection findConnection(Xid xid) throws XAException {
        // The current xid with a live handle uses the handle's connection; otherwise a parked
        // connection is looked up; else XAER_NOTA.
        if(currentXid!=null&&currentXid.equals(xid)&&connection!=null){
            return (TdsConnection)connection.physicalConnection;
        }
        TdsConnection connn=(TdsConnection)xidConnections.get(xid);
        if(connn!=null){
            return connn;
        }
        throwXAError(XAException.XAER_NOTA, xid);
        return null;
    }
    /**
     * Suspend a connections XA mode
     *
     * @param xid the current xid
     * @param con the connection to be suspended
     */
    private void suspendConnection(Xid xid,Connection con){
        // Acts only for the current xid and a non-null connection; other calls change nothing.
        if(xid.equals(currentXid)&&con!=null){
            currentXid=null;
            if(connection!=null&&connection.physicalConnection == con){
                try{
                    // The handle gets a fresh connection so the application can go on outside the
                    // transaction while its connection stays parked. If that fails, the handle has
                    // none and getConnection opens one later.
                    connection.physicalConnection=openConnection();
                }catch(java.sql.SQLException ex){
                    dataSource.logException(ex);
                    connection.physicalConnection=null;
                }
            }
            xidConnections.put(xid,con);
        }
    }
    /**
     * Forget about a transaction xid
     *
     * @param xid the xid to forget
     */
    private void forgetTransaction(Xid xid){
        // The current xid restores auto-commit on the handle's connection. A parked connection is
        // restored and closed.
        if(xid.equals(currentXid)){
            if(connection!=null){
                ((TdsConnection)connection.physicalConnection).autoCommit=true;
                connection.inTransaction=false;
            }
            state=stateIdle;
            currentXid=null;
        }else{
            TdsConnection connn=(TdsConnection)xidConnections.get(xid);
            if(connn!=null){
                connn.autoCommit=true;
                closeQuietly(connn);
            }
        }
        // Removes only the first listed copy of the xid.
        preparedXids.removeElement(xid);
        xidConnections.remove(xid);
    }
    /**
     * Takes an idle connection from the pool or opens a new one
     *
     * @return an open database connection
     */
    private TdsConnection openConnection() throws java.sql.SQLException {
        TdsConnection connn=pollIdleConnection();
        // A pooled connection is reused only while still open; otherwise a new one is connected
        // with this instance's properties.
        if(connn==null||connn.isClosed()){
            connn=(TdsConnection)dataSource.connect("jdbc:inetdae",properties);
        }
        return connn;
    }
    /**
     * Closes a pooled connection quiet ignoring any errors
     *
     * @param connn the connection to close
     */
    private void closeQuietly(TdsConnection connn){
        try{
            connn.close();
        }catch(Throwable ex){
        }
    }
    /**
     * Polls the next open connection from the pooled ones
     *
     * @return the next open connection from the pooled ones or null if no one available
     */
    private TdsConnection pollIdleConnection(){
        Stack connectionStack=(Stack)idleConnections.get(dataSource);
        if(connectionStack==null){
            return null;
        }
        try{
            // An empty stack throws, which is treated as no idle connection.
            return (TdsConnection)connectionStack.pop();
        }catch(Throwable ex){
        }
        return null;
    }
    private Hashtable xidConnections=new Hashtable();
    private com.inet.pool.ConnectionHandle connection;
    /**
     * Static and keyed by data source, so idle connections are shared by all instances of one data
     * source.
     */
    private static Hashtable idleConnections=new Hashtable();
    private static Hashtable transactionStacks=new Hashtable();
    private static Vector preparedXids=new Vector();
    private Xid currentXid;
    private int state;
    private final static int stateIdle=0;
    private final static int statePrepared=1;
    private final static int stateStarted=2;
    private final byte[] commitCommand;
    private final byte[] prepareCommand;
    private final byte[] rollbackCommand;
    int transactionTimeout;
    private XDataSource dataSource;
    private boolean closed;

    private final static String startSql="WHILE @@TRANCOUNT >0 COMMIT TRAN WHILE @@TRANCOUNT <2 BEGIN TRAN";

    private final static String joinSql=      "DECLARE @gtrid varbinary(64) "+
                        "SELECT  @gtrid=? "+
                        "DECLARE @sessiontoken varchar(255) "+
                        "SELECT @sessiontoken=sessiontoken FROM master.dbo.sysglobaltransactions WITH (NOLOCK) WHERE gtrid=@gtrid "+
                        "IF @sessiontoken IS NULL "+
                        "BEGIN "+
                        "WHILE @@TRANCOUNT<2 BEGIN TRAN "+
                        "EXEC sp_getbindtoken @sessiontoken OUTPUT "+
                        "INSERT INTO master.dbo.sysglobaltransactions WITH (ROWLOCK)(gtrid,sessiontoken) VALUES(@gtrid,@sessiontoken) "+
                        "END "+
                        "ELSE "+
                        "BEGIN "+
                        "EXEC sp_bindsession @sessiontoken "+
                        "IF @@ERROR>0 "+
                        "BEGIN "+
                        "WHILE @@TRANCOUNT<2 BEGIN TRAN "+
                        "EXEC sp_getbindtoken @sessiontoken OUTPUT "+
                        "UPDATE master.dbo.sysglobaltransactions WITH (ROWLOCK) SET sessiontoken=@sessiontoken WHERE gtrid=@gtrid "+
                        "EXEC sp_bindsession @sessiontoken "+
                        "END "+
                        "END";
    private final static String commitSql="WHILE @@TRANCOUNT >0 COMMIT TRAN";

    private final static String prepareBindSql=
                        "DECLARE @sessiontoken varchar(255) "+
                        "IF @@TRANCOUNT>0 "+
                        "EXEC sp_getbindtoken @sessiontoken OUTPUT "+
                        "WHILE @@TRANCOUNT >0 "+
                        "COMMIT TRAN "+
                        "EXEC sp_bindsession NULL "+
                        "IF @sessiontoken IS NOT NULL "+
                        "INSERT INTO master.dbo.sysglobaltransactionsold WITH (ROWLOCK)(sessiontoken) VALUES(@sessiontoken)" ;
    private final static String commitNestedSql="WHILE @@TRANCOUNT >1 COMMIT TRAN";
    private final static String rollbackSql="WHILE @@TRANCOUNT >0 ROLLBACK TRAN EXEC sp_bindsession NULL";

}
