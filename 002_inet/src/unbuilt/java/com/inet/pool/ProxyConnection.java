package com.inet.pool;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.WeakHashMap;

/**
   A pooled proxy for connections. The proxy does not
   actually close the connection, but leaves it open
   in the pool.
*/
public abstract class ProxyConnection implements Connection, TAFConnection
{
   private boolean closed;
   /**
    * Catalog in effect before the first setCatalog, restored by close(); null when it was never
    * changed.
    */
   private String catalog;
   /**
    * -1 means the isolation level was never changed through this proxy.
    */
   private int savedIsolation = -1;
   private boolean broken;

   /**
    * Set by ProxyStatement while an execute runs; close() will not pool a busy connection.
    */
   boolean busy;
   // statements created by this connection, restored after a failover
   Map statements = Collections.synchronizedMap(new WeakHashMap());
   public Connection connection;
   ConnectionPool pool;
   String url;
   // needed to support failover functionality
   boolean failoverEnabled;

   private FailoverListener[] failoverListeners = null;

   //if used in connection with a XA- or JTA-Connection this is true
   // and disables the commit and rollback methods
   public boolean distributed = false;

   void checkOpen() throws SQLException
   {
      if (closed)
         throw new SQLException("Connection has already been closed.", "08S01");
      if (connection == null)
         throw new SQLException("Connection is closed because a new connection " +
             "was requested from the same javax.sql.PooledConnection.", "08S01");
   }

   /**
      Handle SQL exception thrown. With failover enabled a broken connection
      is reconnected, else it is marked as broken.
   */
   boolean handleSQLException(SQLException e)
   {
      // With failover on, only state 08S01 triggers a reconnect, and the result is true only if
      // that reconnect succeeded. Without failover, 08S01 or S1T00 marks the connection broken, so
      // close() discards it instead of returning it to the pool.
      boolean result = false;
      String state = e.getSQLState();
      if(failoverEnabled)
      {
         if("08S01".equals(state))
            result = reconnect();
      }
      else
      {
         if ("S1T00".equals(state) || "08S01".equals(state))
            broken = true;
      }
      return result;
   }

   /**
      Constructs a pool connection object from a real connection.
      The connection and a back reference to the generating object
      pool are stored.
      @param connection the real connection
      @param pool the originating object pool
      @param connectUrl the url with the failover properties, or null to use the properties of the pool
   */
   public ProxyConnection(Connection connection, ConnectionPool pool, String connectUrl) throws SQLException
   {
      this.connection = connection;
      this.pool = pool;
      this.url = connectUrl;
      Properties prop = null;
      // A null url takes the pool's shared properties; otherwise only the keys parsed from the url
      // are used.
      if (connectUrl == null)
        prop = pool.properties;
      else
      {
        prop = new Properties();
        parseUrlProperties(connectUrl, prop);
      }

      String useDefaultFailoverListener = prop.getProperty("useDefaultFailoverListener");
      String wtt = prop.getProperty("waitTimeToNextAttempt");
      String tta = prop.getProperty("totalTimeOfAttempts");
      String className = prop.getProperty("failoverListener");
      // An explicit failoverListener class wins over useDefaultFailoverListener. It is loaded by
      // name and needs a public no-argument constructor; any failure is wrapped by PoolExceptions
      // and aborts the constructor.
      if (className != null)
      {
        // enable connection failover based on passed FailoverListener.
        FailoverListener fol;
        try {
          fol = (FailoverListener)Class.forName(className).newInstance();
        }
        catch (Exception e1) {
            throw PoolExceptions.createException(e1);
        }
        addFailoverListener(fol);
      }
      else if (useDefaultFailoverListener != null && "true".equals(useDefaultFailoverListener))
      {
        // use the default failoverListener (RetryFailoverListener)
        int ttaInt = 30; // default total time of attempts
        int wttInt = 500; // default wait time to the next attempt
        // Only the exact lowercase value true enables the default listener. A non-numeric
        // waitTimeToNextAttempt or totalTimeOfAttempts throws NumberFormatException out of the
        // constructor.
        if (wtt != null) wttInt = Integer.parseInt(wtt);
        if (tta != null) ttaInt = Integer.parseInt(tta);
        addFailoverListener(new RetryFailoverListener(ttaInt, wttInt));
      }
   }

   protected Properties parseUrlProperties(String url, Properties p)
   {
      // Example: "jdbc:x?a=1&b=2" puts a=1 and b=2 into p. Nothing is parsed when '?' is missing
      // or the first character. A later duplicate key overwrites an earlier one, and a segment
      // without '=' becomes part of the next key.
      int i1 = url.indexOf('?');
      if (i1>0)
      {
        int i2 = i1+1;
        int i4 = url.indexOf('=',i2);
        while (i4>0)
        {
          int i3 = url.indexOf('&', i4);
          // The last pair runs to the end of the url.
          if (i3<0) i3=url.length();
          p.put(url.substring(i2, i4), url.substring(i4+1, i3));
          i2 = i3+1;
          i4 = url.indexOf('=', i2);
        }
        url.substring(0, i1);
      }
      return p;
   }

   /**
    * Add an FailoverListener to the listener list. The listener is registered for
    * all FailoverEvents from this connection.
    *
    * @param listener the FailoverListener to be added
    */
   public synchronized void addFailoverListener(FailoverListener listener) {
      // The array is always replaced, never changed in place, so the copy taken in
      // fireFailoverEvent stays stable. Adding the same listener twice makes it receive every
      // event twice.
      if (this.failoverListeners == null) {
   this.failoverListeners = new FailoverListener[] {listener};
      }
      else {
   FailoverListener[] fol = new FailoverListener[this.failoverListeners.length + 1];
   System.arraycopy(this.failoverListeners, 0, fol, 0, this.failoverListeners.length);
   fol[fol.length - 1] = listener;
   this.failoverListeners = fol;
      }
      failoverEnabled = true;
   }

   /**
    * Remove the FailoverListener from the event listening list. If the listener
    * is not registered, no exception is thrown and no action is performed.
    *
    * @param listener the FailoverListener to be removed
    */
   public synchronized void removeFailoverListener(FailoverListener listener) {
      if (this.failoverListeners == null) return;
      for (int i=0; i<this.failoverListeners.length;i++) {
   // Matching is by identity, not equals.
   if (this.failoverListeners[i] == listener) {
     FailoverListener[] fol = new FailoverListener[this.failoverListeners.length - 1];
     // copy the entries before listener
     if (i>0) System.arraycopy(this.failoverListeners, 0, fol, 0, i);
     // copy the entries after listener
     if (i<fol.length) System.arraycopy(this.failoverListeners, i + 1, fol, i, this.failoverListeners.length -i -1);
     // update listener array
     this.failoverListeners = fol;
   }
      }
      // Failover turns off once the last listener is removed.
      if ( this.failoverListeners.length == 0) failoverEnabled = false;
   }

   /**
    * @return Returns the failoverListeners.
    */
   public FailoverListener[] getFailoverListener() {
     // Returns the live array, or null when none was added or all were cleared.
     return failoverListeners;
   }
   // Remove all Failover Listeners
   public void removeAllFailoverListener() {
     failoverListeners = null;
     failoverEnabled = false;
   }

   // Notify the listeners...
   private boolean fireFailoverEvent(int id, Exception ex) {
     boolean result = false;
     if ((failoverListeners == null) || (failoverListeners.length == 0))
       return result;
      FailoverEvent fe;
      if (ex == null)
         fe = new FailoverEvent(this, id);
      else
         fe = new FailoverEvent(this, ex);
      // work on a copy in case the listener list is changed meanwhile
      FailoverListener[] listeners = (FailoverListener[])this.failoverListeners.clone();
        for (int i=0; i<listeners.length; i++) {
              // Every listener is called, even after one has returned true; any single true makes
              // the result true.
              result |= listeners[i].handleFailoverEvent(fe);
        }
        return result;
   }

   /**
    * Loops while at least one listener returns true, first for FO_BEGIN and then for each
    * FO_ERROR. Each try connects with the pool's url property and properties, not this.url, then
    * rebuilds every statement proxy still in the map. Success fires FO_END and returns true
    * whatever the listeners answer; when all listeners give up it returns false.
    */
   private boolean reconnect()
   {
      DriverManager.println("[Pool Driver][Connection Failover] Broken Connection was detected. Send FailoverEvent." +
                "FO_BEGIN to all (" + failoverListeners.length + ") FailoverListener of this Connection");
      boolean result = fireFailoverEvent(1, null); // FO_BEGIN
      // result is true as long as at least one FailoverListener
     // wants to (re)try the reconnection
     while (result)
     {
         try
         {
           DriverManager.println("[Pool Driver][Connection Failover] At least one FailoverListener decided to start reconnection");
           DriverManager.println("[Pool Driver][Connection Failover] try to reconnect");
            String u = pool.properties.getProperty("url");
            if (connection != null)
            {
               try { connection.close(); } catch (SQLException ignore) { }
            }
            connection = pool.driver.connect(u, pool.properties);
            DriverManager.println("[Pool Driver][Connection Failover] reconnect succeeded");
            // The pool's own reference is moved to the new connection as well.
            pool.connection = connection;
            for (Iterator it = statements.keySet().iterator(); it.hasNext();)
            {
              ProxyStatement ps = (ProxyStatement)it.next();
              if (ps instanceof CallableStatementBase)
              {
                String sql = ((CallableStatementBase)ps).sql;
                DriverManager.println("[Pool Driver][Connection Failover] try to restore CallableStatement:" +sql);
                // Goes through this class's prepareCall, so checkOpen applies and the factory
                // wraps the new driver statement, unlike the prepared branch below, which calls
                // the driver connection directly.
                CallableStatement cs = prepareCall(sql,ps.type, ps.concurrency);
                ps.s = cs;
                Vector v = ((CallableStatementBase)ps).parameters;

                for (int i = 0; i < v.size(); i++){
                   // Saved parameters are replayed by position: entry 0 becomes parameter 1, entry
                   // 1 becomes parameter 2.
                   cs.setObject(i+1,v.get(i));
                }
                DriverManager.println("[Pool Driver][Connection Failover] restore Callable Statement succeeded");

              } else if (ps instanceof CachedPreparedStatement)
              {
                String sql = ((CachedPreparedStatement)ps).sql;
                DriverManager.println("[Pool Driver][Connection Failover] try to restore PreparedStatement:" +sql);
                PreparedStatement pStmt =
                  connection.prepareStatement(sql, ps.type, ps.concurrency);
                ps.s = pStmt;
                Vector v = ((CachedPreparedStatement)ps).parameters;
                for (int i = 0; i < v.size(); i++){
                   pStmt.setObject(i+1,v.get(i));
                }
                DriverManager.println("[Pool Driver][Connection Failover] restore PreparedStatement succeeded");
              }
              else {
                DriverManager.println("[Pool Driver][Connection Failover] try to restore Statement");
                ps.s = connection.createStatement();
                DriverManager.println("[Pool Driver][Connection Failover] restore Statement succeeded");
              }
              // TODO handle Statement with other than default resultSetType and resultSetConcurrency!
            }

         DriverManager.println("[Pool Driver][Connection Failover] finished restoring the Connection and Statements.");
         DriverManager.println("[Pool Driver][Connection Failover] send FailoverEvent.FO_END to all FailoverListener.");
         fireFailoverEvent(2, null); // FO_END
         return true;
         }
         catch (Exception ex)
         {
         DriverManager.println("[Pool Driver][Connection Failover]reconnect failed. Send FailoverEvent.FO_ERROR to all "+
          "FailoverListener. Exception: "+ex.getMessage());
          // Any failure, including one while restoring a single statement, starts over with a
          // fresh connect as long as a listener still returns true.
          result = fireFailoverEvent(3, ex); // FO_ERROR
      }
    }
    DriverManager.println("[Pool Driver][Connection Failover] reconnection aborted");
    return false;
   }

   /**
      {@inheritDoc}
   */
   public void clearWarnings() throws SQLException
   {
      checkOpen();
      connection.clearWarnings();
   }

   /**
      Closes the connection. Following close, the pooled connection
      can be assigned to another client.
   */
   public synchronized void close() throws SQLException
   {
      // A second close, or one coming from finalize or isClosed, returns here without doing
      // anything.
      if (closed || this.connection == null) return;

      //closed true and set connection to null
      //that means the connection is no longer available
      //to this proxy
      closed = true;
      //Error occurred that can not handle the failover
      if (broken||this.busy)
      {
          // A broken or busy connection is reported to the pool as failed and never handed back;
          // when busy, the client gets an exception after the report.
          connection = null;
          //report the error to the pool
          pool.connectionErrorOccurred(new SQLException());
          pool = null;
          // a statement is still executing, the connection can not return to the pool!
          if(this.busy) throw new SQLException("[Pool Driver]Connection is active currently and can not return to the pool.");
          return;
      }
      // Undoes what a client may have changed before the connection is reused: an open
      // transaction is rolled back and autocommit switched back on unless distributed, then the
      // isolation, which a driver may refuse to change inside a transaction, then the original
      // catalog, then the warnings.
      try
      {
          DriverManager.println("[Pool Driver]ProxyConnection.close");
          //a non distributed connection rolls back if autocommit is false.
          //in a distributed transaction it should not be rolled back
          if (!distributed && !connection.getAutoCommit())
          {
              //rollback the connection to prevent problems with
              //transactions that are not committed
              connection.rollback();
              //autocommit has been changed --> set it to true
              connection.setAutoCommit(true);
          }
          //restores transaction isolation level
          if (savedIsolation != -1)
             connection.setTransactionIsolation(savedIsolation);
          if(catalog != null)
          {
             connection.setCatalog(catalog);
          }
          //delete all warnings
          connection.clearWarnings();
      }
      catch (Throwable e)
      {
          throw PoolExceptions.createException(e);
      }
      finally
      {
         // Runs even if a restore step threw, so the connection still goes back to the pool and
         // the exception still reaches the caller.
         Connection c = connection;
         connection = null;

         //hand the underlying connection back to the pool
         pool.connectionClosed(c);
         pool = null;
      }

   }
   /* (non-Javadoc)
   * @see java.sql.Connection#commit()
   */
   public void commit() throws SQLException
   {
      checkOpen();
      // Refused while distributed, like rollback.
      checkNotDistributed();
      connection.commit();
   }

   /* (non-Javadoc)
   * @see java.sql.Connection#createStatement()
   */
   public Statement createStatement() throws SQLException
   {

     checkOpen();
     Statement s = connection.createStatement();
     return PoolDriver.factory.createStatement(this, s);
   }

   /* (non-Javadoc)
   * @see java.sql.Connection#createStatement(int, int)
   */
   public Statement createStatement(int resultSetType, int resultSetConcurrency)
        throws SQLException

   {
     checkOpen();
     Statement s = connection.createStatement(resultSetType, resultSetConcurrency);
     return PoolDriver.factory.createStatement(this, s);
   }


   /**
      @return the auto commit status
      @exception SQLException if this connection is closed
   */
   public boolean getAutoCommit() throws SQLException
   {
      checkOpen();
      return connection.getAutoCommit();
   }

   /* (non-Javadoc)
   * @see java.sql.Connection#getCatalog()
   */
   public String getCatalog() throws SQLException
   {
      checkOpen();
      return connection.getCatalog();
   }

   /* (non-Javadoc)
   * @see java.sql.Connection#getMetaData()
   */
   public DatabaseMetaData getMetaData() throws SQLException
   {
      checkOpen();
     return PoolDriver.factory.createMetaData(this, connection.getMetaData());
   }

   /* (non-Javadoc)
   * @see java.sql.Connection#getTransactionIsolation()
   */
   public int getTransactionIsolation() throws SQLException
   {
      checkOpen();
      return connection.getTransactionIsolation();
   }

   /**
      @return the warnings of the underlying connection.
   */
   public SQLWarning getWarnings() throws SQLException
   {
      checkOpen();
      return connection.getWarnings();
   }

   /* (non-Javadoc)
   * @see java.sql.Connection#isClosed()
   */

   public synchronized boolean isClosed() throws SQLException
   {
        //if connection is set to null
        //that tells us that the pooled connection
        //is no longer available
       if(closed || connection == null)
       {
        return true;
       }
       //test the underlying connection
       boolean b = connection.isClosed();
       //if it is closed, call the close method to change the pool state.
       if(b)
          close();
       return b;
   }

   /* (non-Javadoc)
   * @see java.sql.Connection#isReadOnly()
   */
   public boolean isReadOnly() throws SQLException
   {
      checkOpen();
      return connection.isReadOnly();
   }

   /* (non-Javadoc)
   * @see java.sql.Connection#nativeSQL(java.lang.String)
   */
   public String nativeSQL(String sql) throws SQLException
   {
      checkOpen();
      return connection.nativeSQL(sql);
   }

   /* (non-Javadoc)
   * @see java.sql.Connection#prepareCall(java.lang.String)
   */
   public CallableStatement prepareCall(String sql) throws SQLException
   {
      checkOpen();
      //in connection failover situations the sql statements must be restored
      CallableStatement cs = connection.prepareCall(sql);
      return PoolDriver.factory.createCallableStatement(this, cs, sql);
   }

   /* (non-Javadoc)
   * @see java.sql.Connection#prepareCall(java.lang.String, int, int)
   */
   public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
         throws SQLException
   {
      checkOpen();
      CallableStatement cs = connection.prepareCall(sql, resultSetType, resultSetConcurrency);
      return PoolDriver.factory.createCallableStatement(this, cs, sql);
   }

   /* (non-Javadoc)
   * @see java.sql.Connection#prepareStatement(java.lang.String)
   */
   public PreparedStatement prepareStatement(String sql) throws SQLException
   {
      checkOpen();
      PreparedStatement stmt = connection.prepareStatement(sql);
      return PoolDriver.factory.createPreparedStatement(this, stmt, sql);
   }

   /* (non-Javadoc)
   * @see java.sql.Connection#prepareStatement(java.lang.String, int, int)
   */
   public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
         throws SQLException
   {
      checkOpen();
      PreparedStatement stmt = connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
      return PoolDriver.factory.createPreparedStatement(this, stmt, sql);
   }

   /* (non-Javadoc)
   * @see java.sql.Connection#rollback()
   */
   public void rollback() throws SQLException
   {
      checkOpen();

      checkNotDistributed();

      connection.rollback();
   }

   /**
     Sets the autocommit status
   */
   public void setAutoCommit(boolean autoCommit) throws SQLException
   {
      checkOpen();
      // Only switching autocommit on is refused in a distributed transaction; switching it off is
      // allowed.
      if (autoCommit)
         checkNotDistributed();
      connection.setAutoCommit(autoCommit);
   }

   /* (non-Javadoc)
   * @see java.sql.Connection#setCatalog(java.lang.String)
   */
   public void setCatalog(String catalog) throws SQLException
   {
      checkOpen();
      // Only the first call records the original catalog, so later changes do not overwrite it.
      if(this.catalog == null)
         this.catalog = connection.getCatalog();
      connection.setCatalog(catalog);
   }

   /* (non-Javadoc)
   * @see java.sql.Connection#setReadOnly(boolean)
   */
   public void setReadOnly(boolean readOnly) throws SQLException
   {
      checkOpen();
      connection.setReadOnly(readOnly);
   }

   public void setTransactionIsolation(int level) throws SQLException
   {
      checkOpen();
      //needed to restore at connection close()
      if(savedIsolation == -1)
          savedIsolation = connection.getTransactionIsolation();
      connection.setTransactionIsolation(level);
   }

   public Map getTypeMap() throws SQLException
   {
      checkOpen();
      return connection.getTypeMap();
   }

   public void setTypeMap(Map map) throws SQLException
   {
      checkOpen();
      connection.setTypeMap(map);
   }

   /**
      When the client does not close a connection,
      finalize closes the proxy and hands the underlying
      connection back to the pool.
   */
   protected void finalize() throws Throwable
   {
      // close() throws when a statement is still busy; the JVM ignores exceptions thrown from
      // finalize.
      close();
   }
   //Only non distributed is called --> else an exception is thrown
   private void checkNotDistributed() throws SQLException
   {
      if (distributed)
         throw new SQLException("[Pool Driver]This connection is participating in a distributed transaction.", "S1000");
   }
}
