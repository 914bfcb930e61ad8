package com.inet.pool;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * Proxy for a pooled database Connection. Most calls are passed through to the
 * Connection of the actual driver; statements are wrapped by the pool factory
 * and FailoverListener objects can be registered to reconnect a broken
 * Connection.
 */
public abstract class AbstractProxyConnection implements TAFConnection,
    Connection {

  /**
   * Set to true if this Connection was closed by calling the method close else
   * this variable is set to false.
   */
  private boolean closed;

  /**
   * Set to true if this Connection was closed from the pool manager.
   */
  boolean closedByManager;

  /**
   * The original catalog name, saved before the first call of setCatalog and
   * restored in AbstractProxyConnection.close().
   */
  private String catalog;

  /**
   * The original transaction isolation level, saved before the first call of
   * setTransactionIsolation and restored in close(). The value -1 means the
   * isolation level was not changed.
   */
  private int isolationLevel = -1;

  /**
   * The original read-only mode, saved before the first call of setReadOnly and
   * restored in close(). null means the mode was not changed.
   */
  private Boolean readOnly;

  /**
   * Set if this Connection is broken and must not be returned to the pool.
   */
  private boolean broken;

  /**
   * Set if this Connection is active currently and can not return to the pool.
   */
  boolean active;

  /**
   * the timestamp when this Connection was used for the last time.
   */
  long           lastUsed = System.currentTimeMillis();
  
  /**
   * this flag indicates if this connection uses failover.
   */
  private boolean failoverEnabled = false;

  /**
   * The PoolStatementBase objects this Connection created. They are restored
   * on the new Connection after a failover. The keys are weak so that
   * statements which are never closed can still be garbage collected.
   */
  Map            statements = Collections
                                .synchronizedMap(new WeakHashMap());

  /**
   * The connection of the actual DBMS driver. This object is used as the
   * delegate object. That means most method calls are passed through these
   * objects.
   */
  public Connection      connection;

  /**
   * The PooledConnection this database Connection is obtained of.
   */
  AbstractPooledConnection pooledConnection;
  
  /**
   * The URL this Connection established. If this is null the properties of
   * the AbstractPooledConnection are used.
   */
  String url;
  
  /**
   * The list of all added FailoverListener.
   */
  private FailoverListener[] failoverListeners = null;

  /**
   * When true, commit, rollback, savepoints and switching auto-commit on throw SQLState S1000, and
   * close() leaves the open transaction untouched instead of rolling it back.
   */
  public boolean isDistributedTransaction = false;

  /**
   * Check if this Connection was closed, was closed from the pool manager or
   * lost its underlying Connection, and updates the last used timestamp.
   * 
   * @throws java.sql.SQLException
   *           if this Connection can not be used anymore
   */
  final void checkOpen() throws java.sql.SQLException {
    // The checks run in this order, so a proxy that was both closed by the user and by the manager
    // reports the user close.
    if (closed) {
      throw new java.sql.SQLException(
          "Connection has already been closed.", "08S01");
    }
    if (closedByManager) {
      throw new java.sql.SQLException(
          "Connection was closed from pool manager.", "08S01");
    }
    // A null delegate with closed still false means a newer logical Connection was handed out by
    // the same PooledConnection and took over the physical one.
    if (connection == null) {
      throw new java.sql.SQLException(
          "Connection is closed because a new connection was requested from the same javax.sql.PooledConnection.",
          "08S01");
    }
    // Every checked call counts as use, so any delegated method restarts the idle time measured
    // from lastUsed.
    this.lastUsed = System.currentTimeMillis();
  }

  /**
   * Increase the available time for this Connection. This method can be used
   * from an
   * inheriting Connection class if it creates a thread which uses this
   * connection
   * for a long time.
   * 
   * @param inc
   *          the extension of the time for this Connection in seconds.
   * @throws java.sql.SQLException
   */
  final void extendTimeout(int inc) throws java.sql.SQLException {
    checkOpen();
    // The value moves lastUsed into the future, e.g. inc = 60 adds 60000 ms. The product is
    // computed as int before widening, so inc must stay at or below 2147483. Zero and negative
    // values change nothing.
    if (inc > 0) lastUsed += (long) (inc * 1000);
  }
 
  /**
   * Starts the failover if failover is enabled and the Exception is a broken
   * connection exception. Without failover a broken Connection is only marked
   * as broken.
   * @return true if failover was tried and succeeded else false.
   */
  final boolean handleSqlException(java.sql.SQLException e) {
    // With failover enabled only SQLState 08S01 starts a failover; S1T00 then neither fails over
    // nor marks the Connection broken.
    String cause = e.getSQLState();
    boolean failoverSucc = false;
    if(failoverEnabled){
      if("08S01".equals(cause))failoverSucc = failover();
    } else if("S1T00".equals(cause) || "08S01".equals(cause)){
      // "S1T00" is a timeout, "08S01" a communication link failure
      broken = true;
    }
    // False both when no failover was tried and when the listeners gave up.
    return failoverSucc;
  }
  
  /**
   * Has the same effect in close() as a broken-link SQLException without failover.
   */
  final void markBroken(){
    broken = true;
  }
  
  public AbstractProxyConnection(Connection con, AbstractPooledConnection poolCon,
      String url) throws java.sql.SQLException {
    super();
    this.connection = con;
    this.pooledConnection = poolCon;
    this.url = url;
    Properties props = null;
    // Without a URL the pool's own properties supply the failover settings; with one, only the
    // parameters after '?' count.
    if (url == null) props = poolCon.properties;
    else {
      props = new Properties();
      parseUrlParams(url, props);
    }
    String useDefault = props.getProperty("useDefaultFailoverListener");
    String interval = props.getProperty("waitTimeToNextAttempt");
    String totalTime = props.getProperty("totalTimeOfAttempts");
    String listener = props.getProperty("failoverListener");
    // An explicit listener class takes precedence; useDefaultFailoverListener,
    // waitTimeToNextAttempt and totalTimeOfAttempts are then ignored.
    if (listener != null) {
      FailoverListener fol = null;
      try {
        // The class needs a public no-argument constructor. Any failure to load or create it
        // aborts construction of this proxy.
        fol = (FailoverListener) Class.forName(listener).newInstance();
      } catch (Exception ex) {
        throw SQLException.create(ex);
      }
      addFailoverListener(fol);
    } else {
      boolean b = false;
      // Only the exact lower-case string "true" enables the default listener.
      if (useDefault != null) b = "true".equals(useDefault);
      if (b) {
        int diff = 500;
        int all = 30;
        // A non-numeric value makes Integer.parseInt throw NumberFormatException, not an
        // SQLException.
        if (interval != null) diff = Integer.parseInt(interval);
        if (totalTime != null) all = Integer.parseInt(totalTime);
        // The total comes first and the interval second, matching the defaults 30 and 500 set
        // above.
        addFailoverListener(new FailoverRetryListener(all, diff));
      }
    }
  }

  /**
   * Adds the name=value pairs of the query part to result and returns it. Example:
   * "jdbc:x:db?a=1&b=2" yields a=1 and b=2. A '?' at index 0 is not treated as a query start.
   * Parsing ends when no further '=' follows.
   */
  private static Properties parseUrlParams(String url, Properties result) {
    int pos;
    int keyStart = 0;
    boolean goon = false;
    if ((pos = url.indexOf('?')) > 0) {
      keyStart = pos + 1;
      pos = url.indexOf('=', keyStart);
      goon = pos > 0;
    }
    while (goon) {
      int valueEnd = url.indexOf('&', pos);
      if (valueEnd < 0) {
        valueEnd = url.length();
      }
      // The value runs from after '=' up to the next '&' or the end of the URL, so it may itself
      // contain '='.
      result.put(url.substring(keyStart, pos), url.substring(pos + 1, valueEnd));
      keyStart = valueEnd + 1;
      pos = url.indexOf('=', keyStart);
      // property must be contained otherwise do not use it
      goon = pos > 0;
    }
    return result;
  }

   /**
   * Add a FailoverListener. Whenever this object has to inform the listener
   * about a FailoverEvent
   * . (Like a broken Connection was detected)
   * the handleFailoverEvent method of this listener is called.
   * 
   * @param l the FailoverListener which should be informed of failover
   * activities
   */
  public synchronized void addFailoverListener(FailoverListener l){
    // The array is replaced rather than changed in place, so a copy taken by fireFailoverEvent
    // stays valid. The same listener may be added twice and is then called twice.
    if(failoverListeners == null){
      failoverListeners = new FailoverListener[] {l};
    } else {
      FailoverListener[] fl = new FailoverListener[failoverListeners.length + 1];
      
      System.arraycopy(failoverListeners, 0, fl, 0, failoverListeners.length);
      fl[fl.length-1] = l;
      failoverListeners = fl;
    }
    // Registering any listener turns failover on for handleSqlException.
    failoverEnabled = true;
  }
  
  /**
   * Remove a FailoverListener which were added with
   * addFailoverListener(FailoverListener).
   * 
   * @param l
   *          the FailoverListener to remove.
   */
  public synchronized void removeFailoverListener(FailoverListener l){
    // Listeners are matched by identity, not equals; an unknown listener leaves the array
    // unchanged.
    if(failoverListeners == null)return;
    for(int i = 0; i < failoverListeners.length; i++){
      if(failoverListeners[i] == l){
        FailoverListener[] fl = new FailoverListener[failoverListeners.length - 1];
        if(i > 0)System.arraycopy(failoverListeners, 0, fl, 0, i);
        if(i < fl.length){
            System.arraycopy(failoverListeners, i+1, fl, i, failoverListeners.length - i - 1);
        }
        failoverListeners = fl;
      }
    }
    // Removing the last listener leaves an empty array rather than null and turns failover off.
    if(failoverListeners.length == 0)failoverEnabled = false;
  }

  /**
   * This method returns a reference to the actual FailoverListener object array.
   * @return the actual FailoverListener object array.
   */
  public FailoverListener[] getFailoverListener(){
      // Null when no listener was ever added or after removeAllFailoverListener; an empty array
      // after all were removed one by one.
      return failoverListeners;
  }
  
  /**
   * Remove all FailoverListener.
   */
  public void removeAllFailoverListener(){
      failoverListeners = null;
      failoverEnabled = false;
  }
  
  /**
   * Fire a FailoverEvent to all added FailoverListener.
   * 
   * @param id
   *          id of the FailoverEvent, used if no Exception is given
   * @param ex
   *          the occured Exception or null
   * @return true if any FailoverListener decided to reconnect; false if none
   *         did or no FailoverListener is added to this object
   */
  private boolean fireFailoverEvent(int id, Exception ex) {
    if(failoverListeners == null || failoverListeners.length == 0)return false;
    FailoverEvent evt;
    if (ex == null) evt = new FailoverEvent(this, id);
    else evt = new FailoverEvent(this, ex);
    boolean reco = false;
    // The copy lets a listener add or remove listeners during dispatch without disturbing this
    // loop.
    FailoverListener[] fl = failoverListeners.clone();
    for(int i = 0, e = fl.length; i < e; i++){
      // The non-short-circuit |= makes every listener see the event even after one has already
      // voted to reconnect.
      reco |= fl[i].handleFailoverEvent(evt);
    }
    return reco;
  }
  
  /**
   * Tries to reconnect a broken Connection:
   * (1.) all FailoverListener are informed that a failover begins and
   * decide whether a reconnection is started.
   * (2.) a new Connection is requested from the Driver of the
   * AbstractPooledConnection.
   * (3.) every Statement this Connection created is replaced by a new one
   * and the saved parameters are set again.
   * (4.) if an error occurs all FailoverListener are informed about the
   * Exception and decide whether the reconnection is tried again.
   * 
   * @return true if failover was successful else false.
   */
  private boolean failover() {
    // Only called while failoverEnabled is true, which holds only while at least one listener is
    // registered.
    DriverManager.println("[Pool Driver][Connection Failover] Broken Connection was detected. Send FailoverEvent.FO_BEGIN to all ("
        + failoverListeners.length + ") FailoverListener of this Connection");
    boolean reco = fireFailoverEvent(FailoverEvent.FO_BEGIN, null);
    // There is no retry limit here; the loop runs until the listeners stop voting to reconnect
    // after an FO_ERROR.
    while (reco) {
      Connection newCon = null;
      try {
        DriverManager
            .println("[Pool Driver][Connection Failover] At least one FailoverListener decided to start reconnection");
        // try to reconnect
        DriverManager
            .println("[Pool Driver][Connection Failover] try to reconnect");
        // Reconnects with the pool's driver and its "url" property, not with the url this proxy
        // was created with.
        connection = newCon = pooledConnection.driver.connect(
            pooledConnection.properties.getProperty("url"),
            pooledConnection.properties);
        // Set Connection in the Underlying PooledConnection to the new connection.
        DriverManager
            .println("[Pool Driver][Connection Failover] reconnect succeeded");
        // The pooled connection must point at the new physical Connection so that the repaired one
        // is what later returns to the pool.
        pooledConnection.connection = connection;
        // replace the statements
        Set s = statements.keySet();
        Iterator iter = s.iterator();
        while (iter.hasNext()) {
          // set the statements to the new statements
          PoolStatementBase old = (PoolStatementBase) iter.next();
          // CallableStatementWrapper is tested first because each branch reads that class's own
          // sql and parameters fields.
          if (old instanceof CallableStatementWrapper) {
            CallableStatementWrapper ocall = (CallableStatementWrapper) old;
            String call = ocall.sql;
            DriverManager
                .println("[Pool Driver][Connection Failover] try to restore CallableStatement:"
                    + call);
            CallableStatement stmt = connection.prepareCall(call,
                old.resultSetType, old.resultSetConcurrency, old.resultSetHoldability);
            old.statement = stmt;
            Vector vec = ocall.parameters;
            for (int i = 0; i < vec.size(); i++) {
              // Saved parameter i goes to JDBC index i + 1; every value is re-bound with setObject
              // regardless of the setter first used.
              stmt.setObject(i + 1, vec.get(i));
            }
            DriverManager
                .println("[Pool Driver][Connection Failover] restore Callable Statement succeeded");
          } else {
            if (old instanceof PreparedStatementWrapper) {
              PreparedStatementWrapper osta = (PreparedStatementWrapper) old;
              String sta = osta.sql;
              DriverManager
                  .println("[Pool Driver][Connection Failover] try to restore PreparedStatement:"
                      + sta);
              PreparedStatement stmt = connection.prepareStatement(sta,
                  old.resultSetType, old.resultSetConcurrency, old.resultSetHoldability);
              old.statement = stmt;
              Vector vec = osta.parameters;
              for (int i = 0; i < vec.size(); i++) {
                stmt.setObject(i + 1, vec.get(i));
              }
              DriverManager
                  .println("[Pool Driver][Connection Failover] restore PreparedStatement succeeded");
            } else {
              DriverManager
                  .println("[Pool Driver][Connection Failover] try to restore Statement");
              // Plain statements are re-created with the driver's default result set type and
              // concurrency, not the values stored in old.
              old.statement = connection.createStatement();
              DriverManager
                  .println("[Pool Driver][Connection Failover] restore Statement succeeded");
            }
          }
        }
        DriverManager
            .println("[Pool Driver][Connection Failover] finished restoring the Connection and Statements.");
        DriverManager
            .println("[Pool Driver][Connection Failover] send FailoverEvent.FO_END to all FailoverListener.");
        // The listeners' answer to FO_END is ignored; failover has already succeeded.
        fireFailoverEvent(FailoverEvent.FO_END, null);
        return true;
      } catch (Exception ex) {
        DriverManager
            .println("[Pool Driver][Connection Failover]reconnect failed. Send FailoverEvent.FO_ERROR to all FailoverListener. Exception: "
                + ex.getMessage());
        // Any failure, including one while restoring a single statement, restarts the whole
        // reconnect and statement restore on the next pass.
        reco = fireFailoverEvent(FailoverEvent.FO_ERROR, ex);
        if (reco && newCon != null) {
          try {
            newCon.close();
          } catch (Exception e) {
            // ignore, a new Connection is opened on the next pass
          }
        }
      }
    }
    DriverManager
        .println("[Pool Driver][Connection Failover] reconnection aborted");
    return false;
  }
  
  /**
   * Clears all warnings reported for this Connection object.
   * After a call to this method, the method getWarnings returns null until a new
   * warning is reported for this Connection object.
   * @throws SQLException if a database access error occurs
   */
  public void clearWarnings() throws java.sql.SQLException {
    checkOpen();
    connection.clearWarnings();
  }

	/**
	 * Closes this Connection. Calling the method close on a Connection object
	 * that is already closed is a no-op.
	 * If the Connection is neither broken nor active, its settings are reset
	 * and it is returned to the pool; otherwise a connection error is fired to
	 * the pooled connection.
    *	@throws SQLException if a database access error occurs or the Connection is active
	 */
  public synchronized void close() throws java.sql.SQLException {
    // A repeated close, or one on a proxy whose physical Connection was taken over, does nothing
    // and fires no event.
    if (closed || connection == null) return;
    // Set first, so a proxy stays closed even when the reset below throws.
    closed = true;
    // A broken or active Connection skips the reset; it is reported as a connection error.
    if (broken || active) {
      connection = null;
      pooledConnection.fireConnectionError(new java.sql.SQLException());
      pooledConnection = null;
      if(active){
    	  // Thrown only after the proxy is closed and the error was fired, so the caller cannot
    	  // use it again.
    	  throw new java.sql.SQLException("[Pool Driver]Connection is active currently and can not return to the pool.");
      }
      return;
    }
    try {
      DriverManager.println("[Pool Driver]ProxyConnection.close");
      // Settings are restored before the Connection goes back, so the next borrower gets the
      // original isolation, auto-commit, read-only mode and catalog.
      // A distributed transaction is left for its coordinator; only a local open transaction is
      // rolled back, before the isolation is restored, since a driver may commit on that change.
      if(!isDistributedTransaction && !connection.getAutoCommit()){
        connection.rollback();
        connection.setAutoCommit(true);
      }
      if(isolationLevel != -1)connection.setTransactionIsolation(isolationLevel);
      if(readOnly != null)connection.setReadOnly(readOnly.booleanValue());
      if(catalog != null)connection.setCatalog(catalog);
      connection.clearWarnings();
    } catch (Throwable ex) {
      throw SQLException.create(ex);
    } finally {
      // Runs even when a reset step threw, so the pool is told the Connection was closed in every
      // case.
      connection = null;
	   	pooledConnection.fireConnectionClosed();
      pooledConnection = null;
    }
  }

	/**
	 * Makes all changes made since the previous commit/rollback permanent and releases any
	 * database locks currently held by this Connection object. This method should be used only
	 * when auto-commit mode has been disabled.
	 * 
	 * @throws SQLException
	 *           if a database access error occurs or this Connection object is in
	 *           auto-commit mode
	 * @see setAutoCommit
	 */
  public void commit() throws java.sql.SQLException {
    checkOpen();
    checkDistributedTransaction();
    connection.commit();
  }

  /**
	 * Creates a Statement object for sending SQL statements to the database. SQL
	 * statements without parameters are normally executed using Statement objects.
	 * If the same SQL statement is executed many times, it is more efficient to use
	 * a PreparedStatement object.
	 * Result sets created using the returned Statement will have forward-only type, and read-only
	 * concurrency, by default.
	 * 
	 * @return a new Statement object
	 * @see Statement
    *	@throws SQLException if a database access error occurs
	 */
  public Statement createStatement() throws java.sql.SQLException {
    checkOpen();
    Statement s = connection.createStatement();
    // The wrapper is registered for failover, where it is re-created on the new Connection.
    return PoolDriver.factory.createPoolStatement(this, s);
  }

  /**
	 * Creates a Statement object that will generate ResultSet objects with the
	 * given type and concurrency. This method is the same as the createStatement method
	 * above, but it allows the default result set type and concurrency to be
	 * overridden.
	 * 
	 * @param resultSetType
	 *          a result set type; one of
	 *          ResultSet.TYPE_FORWARD_ONLY,
	 *          ResultSet.TYPE_SCROLL_INSENSITIVE, or
	 *          ResultSet.TYPE_SCROLL_SENSITIVE
	 * @param resultSetConcurrency
	 *          a concurrency type; one of
	 *          ResultSet.CONCUR_READ_ONLY or
	 *          ResultSet.CONCUR_UPDATABLE
	 * @return a new Statement object
	 * @throws SQLException
	 *           if a database access error occurs or the given parameters are not
	 *           ResultSet constants indicating type and concurrency
	 */
  public Statement createStatement(int resultSetType, int resultSetConcurrency)
      throws java.sql.SQLException {
    checkOpen();
    Statement s = connection.createStatement(resultSetType, resultSetConcurrency);
    return PoolDriver.factory.createPoolStatement(this, s);
  }

	/**
	 * Returns true if the auto-commit mode is set to be on
	 * and it returns false if it is off.
	 * @throws SQLException if a database access error occurs
	 */
  public boolean getAutoCommit() throws java.sql.SQLException {
    checkOpen();
    return connection.getAutoCommit();
  }

	/**
	 * Returns the catalog name of this connection
	 * or null if there is not.
	 * @return catalog name
	 * @throws SQLException if a database access error occurs
	 */
  public String getCatalog() throws java.sql.SQLException {
    checkOpen();
    return connection.getCatalog();
  }

	/**
	 * Returns a DatabaseMetaData object for this Connection ojbect.
	 * @throws SQLException if a database access error occurs
	 */
	public DatabaseMetaData getMetaData() throws java.sql.SQLException {
    checkOpen();
    DatabaseMetaData dbmd = connection.getMetaData();
    return PoolDriver.factory.createPoolDatabaseMetaData(this, dbmd);
  }

	/**
	 * Returns the transaction isolation level of this Connection object.
	 * @throws SQLException if a database access error occurs
	 */
  public int getTransactionIsolation() throws java.sql.SQLException {
    checkOpen();
    return connection.getTransactionIsolation();
  }

	/**
	 * Returns the first one of the warnings reported calls to this Connection object.
	 * All warnings are chained to the first one so the warning objects
	 * can be iterated. If any warning was reported the method SQLWarning.getNextWarning()
	 * returns the next one.
	 * @return the warning object.
	 * @throws SQLException if a database access error occurs
	 */
  public SQLWarning getWarnings() throws java.sql.SQLException {
    checkOpen();
    return connection.getWarnings();
  }

	/**
	 * Returns true if this Connection was closed or the underlying Connection
	 * is closed; in the latter case this Connection is closed too.
	 * @throws SQLException if a database access error occurs
	 */
  public synchronized boolean isClosed() throws java.sql.SQLException {
    // Detects a physical Connection closed underneath and then closes this proxy through close().
    if (closed || connection == null) return true;
    boolean v = connection.isClosed();
    if (v) {
      close();
    }
    return v;
  }

	/**
	 * Tests to see if the Connection is in read-only mode.
	 * @return true if this Connection object is read-only mode else false.
	 * @throws SQLException if a database access error occurs
	 */
  public boolean isReadOnly() throws java.sql.SQLException {
    checkOpen();
    return connection.isReadOnly();
  }

	/**
	 * Converts the given SQL statement into the system's/driver's native SQL grammar.
	 * @param  sql     the SQL that may contain both JDBC escapes and vendor specific SQL grammar
	 * @return the native form of the SQL
	 * @throws SQLException if a database access error occurs
	 */
  public String nativeSQL(String sql) throws java.sql.SQLException {
    checkOpen();
    return connection.nativeSQL(sql);
  }

  /**
   * The SQL text is kept by the wrapper so failover can prepare the call again.
   */
  public CallableStatement prepareCall(String sql)
      throws java.sql.SQLException {
    checkOpen();
    CallableStatement stmt = connection.prepareCall(sql);
    return PoolDriver.factory.createPCallableStatement(this, stmt, sql);
  }

	/**
	 * Creates a CallableStatement object which is a kind of
	 * PreparedStatement object for calling database stored procedures.
	 * @param sql an SQL statement that may contain one or more '?' parameter placeholders.
	 * @param resultSetType a result set type; one of
	 *          ResultSet.TYPE_FORWARD_ONLY,
	 *          ResultSet.TYPE_SCROLL_INSENSITIVE, or
	 *          ResultSet.TYPE_SCROLL_SENSITIVE
	 * @param resultSetConcurrency a concurrency type; one of
	 *          ResultSet.CONCUR_READ_ONLY or
	 *          ResultSet.CONCUR_UPDATABLE
	 * @return a new CallableStatement object containing the pre-compiled SQL statement
	 * @throws SQLException if a database access error occurs or the given parameters are not
	 *           ResultSet constants indicating type and concurrency
	 */
  public CallableStatement prepareCall(String sql, int resultSetType,
      int resultSetConcurrency) throws java.sql.SQLException {
    checkOpen();
    CallableStatement stmt = connection.prepareCall(sql, resultSetType,
        resultSetConcurrency);
    return PoolDriver.factory.createPCallableStatement(this, stmt, sql);
  }

	/**
	 * Creates a PreparedStatement object for sending parameterized SQL statements to the database.
	 * @param sql an SQL statement that may contain one or more '?' parameter placeholders.
	 * @return a new PreparedStatement object containing the pre-compiled SQL statement
	 * @throws SQLException if a database access error occurs
	 */
  public PreparedStatement prepareStatement(String sql)
      throws java.sql.SQLException {
    checkOpen();
    PreparedStatement stmt = connection
        .prepareStatement(sql);
    return PoolDriver.factory.createPoolPreparedStatement(this, stmt, sql);
  }

	/**
	 * Creates a PreparedStatement object that will generate ResultSet objects with the
	 * given type and concurrency.
	 * This method is the same as the prepareStatement method
	 * above, but it allows the default result set type and concurrency to be
	 * overridden.
	 * @param sql an SQL statement that may contain one or more '?' parameter placeholders.
	 * @param resultSetType a result set type; one of
	 *          ResultSet.TYPE_FORWARD_ONLY,
	 *          ResultSet.TYPE_SCROLL_INSENSITIVE, or
	 *          ResultSet.TYPE_SCROLL_SENSITIVE
	 * @param resultSetConcurrency a concurrency type; one of
	 *          ResultSet.CONCUR_READ_ONLY or
	 *          ResultSet.CONCUR_UPDATABLE
	 * @return a new PreparedStatement object containing the pre-compiled SQL statement
	 * @throws SQLException if a database access error occurs or the given parameters are not
	 *           ResultSet constants indicating type and concurrency
	 */
  public PreparedStatement prepareStatement(String sql, int resultSetType,
      int resultSetConcurrency) throws java.sql.SQLException {
    checkOpen();
    PreparedStatement stmt = connection.prepareStatement(sql, resultSetType,
        resultSetConcurrency);
    return PoolDriver.factory.createPoolPreparedStatement(this, stmt, sql);
  }

	/**
	 * Undoes all changes made in the current transaction and releases
	 * any database locks currently held by this Connection object.
	 * This method should be used only when auto-commit mode has been disabled.
	 * AbstractProxyConnection.close() rolls back the current transaction (if available and
	 * no distributed transaction take place) 
	 * @throws SQLException if a database access error occurs or this Connection object is in auto-commit mode
	 * @see setAutoCommit
	 */
  public void rollback() throws java.sql.SQLException {
    checkOpen();
    checkDistributedTransaction();
    connection.rollback();
  }

  /**
	 * Sets this connection's auto-commit mode to the given state.
	 * If a connection is in auto-commit mode, then all its SQL
	 * statements will be executed and committed as individual
	 * transactions. Otherwise, its SQL statements are grouped
	 * into transactions that are terminated by a call to either
	 * the method commit or the method rollback.
	 * 
	 * @param autoCommit true to enable auto-commit mode; false to disable it
	 * @throws SQLException if a database access error occurs
   * @throws java.sql.SQLException if auto-commit is enabled while this Connection
   * participates in a distributed transaction
	 */
  public void setAutoCommit(boolean autoCommit) throws java.sql.SQLException {
    checkOpen();
    // Only enabling auto-commit is refused inside a distributed transaction; disabling it is
    // allowed.
    if(autoCommit) checkDistributedTransaction();
    connection.setAutoCommit(autoCommit);
  }

  /**
	 * Sets the given catalog name in order to select a subspace of this Connection
	 * object's database in which to work. The original catalog is saved and
	 * restored in close().
	 * @param catalog the name of a catalog (subspace in this Connection object's database) to be used
	 * @throws SQLException if a database access error occurs
	 */
  public void setCatalog(String catalog) throws java.sql.SQLException {
    checkOpen();
    // Only the catalog before the first change is saved, so close() restores it regardless of
    // later calls. If that catalog is null, close() restores nothing.
    if(this.catalog == null){
    	this.catalog = connection.getCatalog();
    }
    connection.setCatalog(catalog);
  }

	/**
	 * Puts this connection in read-only mode as a hint to the driver to
	 * enable database optimizations. The original mode is saved and restored in close().
	 * @param readOnly true enables read-only mode; false disables it
	 * @throws SQLException if a database access error occurs
	 */
  public void setReadOnly(boolean readOnly) throws java.sql.SQLException {
    checkOpen();
    if(this.readOnly == null)this.readOnly = Boolean.valueOf(connection.isReadOnly());
    connection.setReadOnly(readOnly);
  }

  /**
   * Attempts to change the transaction isolation level for this Connection object to the one given.
   * The original isolation level is saved and restored in close().
   * @param level one of the transaction isolation constants defined in Connection
   * @throws SQLException if a database access error occurs
   */
  public void setTransactionIsolation(int level) throws java.sql.SQLException {
    checkOpen();
    // -1 marks "not yet saved"; later calls keep the first saved level.
    if(isolationLevel == -1)isolationLevel = connection.getTransactionIsolation();
    connection.setTransactionIsolation(level);
  }

  /**
   * Returns the type map of the underlying Connection.
   */
  public Map getTypeMap() throws java.sql.SQLException {
    checkOpen();
    return connection.getTypeMap();
  }

  /**
   * Sets the type map of the underlying Connection.
   * @param map
   * @throws java.sql.SQLException
   */
  public void setTypeMap(Map map) throws java.sql.SQLException {
    checkOpen();
    connection.setTypeMap(map);
  }

  protected void finalize() throws java.sql.SQLException {
    // A proxy dropped without close is still handed back when it is collected; close() ignores an
    // already closed one.
    close();
  }

  /**
   * This method throws a java.sql.SQLException if this Connection currently is processing a distributed transaction.
   * @throws java.sql.SQLException if this Connection currently is processing a distributed transaction.
   */
  private void checkDistributedTransaction() throws java.sql.SQLException{
    // SQLState S1000 is used for this refusal.
    if(isDistributedTransaction) 
      throw new java.sql.SQLException("[Pool Driver]This connection is participating in a distributed transaction.", "S1000");
  }

//New methods for JDBC 3.0

  public Statement createStatement(int resultSetType, int resultSetConcurrency,
                                   int resultSetHoldability) throws java.sql.SQLException {
    checkOpen();
    Statement s = connection.createStatement(resultSetType, resultSetConcurrency,resultSetHoldability);
    return PoolDriver.factory.createPoolStatement(this, s);
  }

  /**
   * The SQL text is kept in the wrapper so failover can prepare the statement again.
   */
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws java.sql.SQLException {
    checkOpen();
    PreparedStatement stmt = connection.prepareStatement(sql,resultSetType,resultSetConcurrency,resultSetHoldability);
    return PoolDriver.factory.createPoolPreparedStatement(this, stmt, sql);
  }

  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws java.sql.SQLException {
    checkOpen();
    PreparedStatement stmt = connection.prepareStatement(sql,autoGeneratedKeys);
    return PoolDriver.factory.createPoolPreparedStatement(this, stmt, sql);
  }

  public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
                                throws java.sql.SQLException {
    checkOpen();
    PreparedStatement stmt = connection.prepareStatement(sql,columnIndexes);
    return PoolDriver.factory.createPoolPreparedStatement(this, stmt, sql);
  }

  public PreparedStatement prepareStatement(String sql,String[] columnNames) throws java.sql.SQLException {
    checkOpen();
    PreparedStatement stmt = connection.prepareStatement(sql,columnNames);
    return PoolDriver.factory.createPoolPreparedStatement(this, stmt, sql);
  }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
                                    int resultSetHoldability)
                                    throws java.sql.SQLException {
        checkOpen();
        CallableStatement stmt = connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        return PoolDriver.factory.createPCallableStatement(this, stmt, sql);
    }

    public int getHoldability() throws java.sql.SQLException {
        checkOpen();
        return connection.getHoldability();
    }

    public void setHoldability(int holdability) throws java.sql.SQLException {
        checkOpen();
        connection.setHoldability(holdability);
    }

    public Savepoint setSavepoint() throws java.sql.SQLException {
        checkOpen();
        checkDistributedTransaction();
        return connection.setSavepoint();
    }

    public Savepoint setSavepoint(String name) throws java.sql.SQLException {
        checkOpen();
        checkDistributedTransaction();
        return connection.setSavepoint(name);
    }

    public void rollback(Savepoint savepoint) throws java.sql.SQLException {
        checkOpen();
        checkDistributedTransaction();
        connection.rollback(savepoint);
    }

     public void releaseSavepoint(Savepoint savepoint) throws java.sql.SQLException {
        checkOpen();
        checkDistributedTransaction();
        connection.releaseSavepoint(savepoint);
    }
}
