package com.inet.pool;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Map;

/**
 * Connection that exposes the distributed flag, for distributed transaction use.
 */
public class ProxyConnection implements Connection {
   private boolean closed;
   private String catalog;
   // -1 means the original isolation has not been saved yet
   private int isolation = -1;
   public Connection delegate;
   private c pool;
   String poolUrl;
   /**
    * While true: commit, rollback, savepoints and setAutoCommit(true) throw S1000, and close skips
    * the rollback.
    */
   public boolean distributed = false;

   /**
    * SQLState 08S01 is raised on any use after close. Statement proxies call this too, so they
    * fail once their connection is closed.
    */
   void checkOpen() throws SQLException {
      if (closed) {
         throw new SQLException("Connection has already been closed.", "08S01");
      }
   }

   public ProxyConnection(Connection delegate, c pool, String poolUrl) {
      this.delegate = delegate;
      this.pool = pool;
      this.poolUrl = poolUrl;
   }

   public void clearWarnings() throws SQLException {
      checkOpen();
      delegate.clearWarnings();
   }

   /**
    * Reset order on close: discard uncommitted work and turn auto-commit back on, restore
    * isolation, restore the catalog, then clear warnings. Any Throwable from these steps goes to l.a and
    * is not rethrown. The finally block always hands the connection to the pool.
    */
   public synchronized void close() throws SQLException {
      if (closed) {
         return; // Ignore multiple calls to close a connection.
      }

      try {
         // closed is set before any reset step. A second call, a call re-entered from isClosed, or
         // a later finalize then returns at once, even if a reset step threw.
         closed = true;
         DriverManager.println("ProxyConnection.close");

         // Uncommitted work is rolled back so the next user of the pooled connection does not
         // inherit it. A distributed connection is left alone, because its transaction is not
         // ended here. This comes before the isolation, which a driver may refuse to change
         // inside a transaction.
         if (!distributed && delegate.getAutoCommit() == false) {
            delegate.rollback();
            delegate.setAutoCommit(true);
         }

         // isolation is -1 unless setTransactionIsolation ran. Only in that case is the value read
         // before the first change written back.
         if (isolation != -1) {
            delegate.setTransactionIsolation(isolation);
         }

         // catalog is non-null only after setCatalog saved the first catalog it saw. If that
         // catalog was null, nothing is restored.
         if (this.catalog != null) {
            delegate.setCatalog(this.catalog);
         }
         delegate.clearWarnings();
      } catch (Throwable th) {
         l.a(th);
      } finally {
         // delegate is cleared before the connection goes back to the pool, so this proxy no
         // longer refers to a connection that another user may hold. pool is cleared so a second
         // release cannot happen.
         Connection released = delegate;
         delegate = null;
         pool.a(released);
         pool = null;
      }
   }

   public void commit() throws SQLException {
      checkOpen();
      checkDistributed();
      delegate.commit();
   }

   public Statement createStatement() throws SQLException {
      checkOpen();
      // Statements are wrapped so every call on them first checks that this connection is still
      // open.
      Statement s = delegate.createStatement();
      return new ProxyStatement(this, s);
   }

   public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
      checkOpen();
      Statement s = delegate.createStatement(resultSetType, resultSetConcurrency);
      return new ProxyStatement(this, s);
   }

   public boolean getAutoCommit() throws SQLException {
      checkOpen();
      return delegate.getAutoCommit();
   }

   public String getCatalog() throws SQLException {
      checkOpen();
      return delegate.getCatalog();
   }

   public DatabaseMetaData getMetaData() throws SQLException {
      checkOpen();
      return new i(this, delegate.getMetaData());
   }

   public int getTransactionIsolation() throws SQLException {
      checkOpen();
      return delegate.getTransactionIsolation();
   }

   public SQLWarning getWarnings() throws SQLException {
      checkOpen();
      return delegate.getWarnings();
   }

   /**
    * If the physical connection reports itself closed, this proxy closes too, which releases it to
    * the pool, and then reports true.
    */
   public synchronized boolean isClosed() throws SQLException {
      if (closed) {
         return true;
      }

      boolean deliquent = delegate.isClosed();
      if (deliquent) {
         close();
      }
      return deliquent;
   }

   public boolean isReadOnly() throws SQLException {
      checkOpen();
      return delegate.isReadOnly();
   }

   public String nativeSQL(String sql) throws SQLException {
      checkOpen();
      return delegate.nativeSQL(sql);
   }

   public CallableStatement prepareCall(String sql) throws SQLException {
      checkOpen();
      CallableStatement s = delegate.prepareCall(sql);
      return new k(this, s);
   }

   public CallableStatement prepareCall(
           String sql,
           int resultSetType,
           int resultSetConcurrency
   ) throws SQLException {
      checkOpen();
      CallableStatement s = delegate.prepareCall(sql, resultSetType, resultSetConcurrency);
      return new k(this, s);
   }

   public PreparedStatement prepareStatement(String sql) throws SQLException {
      checkOpen();
      PreparedStatement s = delegate.prepareStatement(sql);
      return new ProxyPreparedStatement(this, s);
   }

   public PreparedStatement prepareStatement(
           String sql,
           int resultSetType,
           int resultSetConcurrency
   ) throws SQLException {
      checkOpen();
      PreparedStatement s = delegate.prepareStatement(sql, resultSetType, resultSetConcurrency);
      return new ProxyPreparedStatement(this, s);
   }

   public void rollback() throws SQLException {
      checkOpen();
      checkDistributed();
      delegate.rollback();
   }

   public void setAutoCommit(boolean autoCommit) throws SQLException {
      checkOpen();
      // Only switching auto-commit on is refused while distributed. Switching it off is passed
      // through.
      if(autoCommit) checkDistributed();
      delegate.setAutoCommit(autoCommit);
   }

   public void setCatalog(String catalog) throws SQLException {
      checkOpen();
      // The catalog is saved only on the first change, so close restores the catalog from before
      // any setCatalog call.
      if(this.catalog==null){
         this.catalog = delegate.getCatalog();
      }
      delegate.setCatalog(catalog);
   }

   public void setReadOnly(boolean readOnly) throws SQLException {
      checkOpen();
      delegate.setReadOnly(readOnly);
   }

   public void setTransactionIsolation(int isolation) throws SQLException {
      checkOpen();
      // The same rule as for the catalog: only the first change saves the old value, and -1 marks
      // "not saved yet".
      if (this.isolation == -1) {
         this.isolation = delegate.getTransactionIsolation();
      }
      delegate.setTransactionIsolation(isolation);
   }

   public Map getTypeMap() throws SQLException {
      checkOpen();
      return delegate.getTypeMap();
   }

   public void setTypeMap(Map map) throws SQLException {
      checkOpen();
      delegate.setTypeMap(map);
   }

   /**
    * A connection dropped without close is returned to the pool when it is finalized. After an
    * explicit close this call returns at once.
    */
   protected void finalize() throws Throwable {
      close();
   }

   private void checkDistributed() throws SQLException {
      if( distributed ) {
         throw new SQLException("[Pool Driver]This connection is participating in a distributed transaction.", "S1000");
      }
   }

    /**
    * @param resultSetType        A result set type; one of
    *                             <code>ResultSet.TYPE_FORWARD_ONLY</code>,
    *                             <code>ResultSet.TYPE_SCROLL_INSENSITIVE</code>, or
    *                             <code>ResultSet.TYPE_SCROLL_SENSITIVE</code>
    * @param resultSetConcurrency A concurrency type; one of
    *                             <code>ResultSet.CONCUR_READ_ONLY</code> or
    *                             <code>ResultSet.CONCUR_UPDATABLE</code>
    * @param resultSetHoldability
    * @return Statement of the underlying connection.
    */
   public Statement createStatement(int resultSetType, int resultSetConcurrency,
                                    int resultSetHoldability) throws SQLException{
      // Unlike the overloads above, this and the following JDBC 3 statement methods return the
      // delegate's object unwrapped. Calls on it do not check this proxy's closed flag.
      checkOpen();
      return delegate.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
   }

    /**
    * @param sql                  a <code>String</code> object that is the SQL statement to
    *                             be sent to the database; may contain one or more '?' IN
    *                             parameters
    * @param resultSetType        a result set type; one of
    *                             <code>ResultSet.TYPE_FORWARD_ONLY</code>,
    *                             <code>ResultSet.TYPE_SCROLL_INSENSITIVE</code>, or
    *                             <code>ResultSet.TYPE_SCROLL_SENSITIVE</code>
    * @param resultSetConcurrency a concurrency type; one of
    *                             <code>ResultSet.CONCUR_READ_ONLY</code> or
    *                             <code>ResultSet.CONCUR_UPDATABLE</code>
    * @param resultSetHoldability
    * @return PreparedStatement of the underlying connection.
    */
   public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
                                             int resultSetHoldability) throws SQLException{
      checkOpen();
      return delegate.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
   }

    /**
    *
    * @param sql               an SQL statement that may contain one or more '?' IN
    *                          parameter placeholders
    * @param autoGeneratedKeys a flag indicating whether auto-generated keys
    *                          should be returned; one of
    *                          <code>Statement.RETURN_GENERATED_KEYS</code> or
    *                          <code>Statement.NO_GENERATED_KEYS</code>
    * @return PreparedStatement of the underlying connection.
    */
   public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException{
      checkOpen();
      return delegate.prepareStatement(sql, autoGeneratedKeys);
   }

    /**
    *
    * @param sql           an SQL statement that may contain one or more '?' IN
    *                      parameter placeholders
    * @param columnIndexes an array of column indexes indicating the columns
    *                      that should be returned from the inserted row
    * @return PreparedStatement of the underlying connection.
    */
   public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException{
      checkOpen();
      return delegate.prepareStatement(sql, columnIndexes);
   }

    /**
    *
    * @param sql         an SQL statement that may contain one or more '?' IN
    *                    parameter placeholders
    * @param columnNames an array of column names indicating the columns
    *                    that should be returned from the inserted row
    * @return PreparedStatement of the underlying connection.
    */
   public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException{
      checkOpen();
      return delegate.prepareStatement(sql, columnNames);
   }

    /**
    *
    * @param sql                  a <code>String</code> object that is the SQL statement to
    *                             be sent to the database; may contain one or more '?' IN
    *                             parameters
    * @param resultSetType        a result set type; one of
    *                             <code>ResultSet.TYPE_FORWARD_ONLY</code>,
    *                             <code>ResultSet.TYPE_SCROLL_INSENSITIVE</code>, or
    *                             <code>ResultSet.TYPE_SCROLL_SENSITIVE</code>
    * @param resultSetConcurrency a concurrency type; one of
    *                             <code>ResultSet.CONCUR_READ_ONLY</code> or
    *                             <code>ResultSet.CONCUR_UPDATABLE</code>
    * @param resultSetHoldability
    * @return CallableStatement of the underlying connection.
    */
   public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
                                        int resultSetHoldability) throws SQLException{
      checkOpen();
      return delegate.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
   }

    /**
    * Retrieves the current holdability of
    * <code>ResultSet</code> objects
    * created using this <code>Connection</code> object.
    *
    * @return The holdability, one of
    *         <code>ResultSet.HOLD_CURSORS_OVER_COMMIT</code> or
    *         <code>ResultSet.CLOSE_CURSORS_AT_COMMIT</code>
    * @throws java.sql.SQLException if a database access error occurs
    */
   public int getHoldability() throws SQLException{
      checkOpen();
      return delegate.getHoldability();
   }

    /**
    * Changes the holdability of <code>ResultSet</code> objects
    * created using this <code>Connection</code> object to the given
    * holdability.
    *
    * @param holdability a <code>ResultSet</code> holdability constant; one of
    *                    <code>ResultSet.HOLD_CURSORS_OVER_COMMIT</code> or
    *                    <code>ResultSet.CLOSE_CURSORS_AT_COMMIT</code>
    * @throws java.sql.SQLException if a database access occurs, the given parameter
    *                               is not a <code>ResultSet</code> constant indicating holdability,
    *                               or the given holdability is not supported
    */
   public void setHoldability(int holdability) throws SQLException {
      checkOpen();
      delegate.setHoldability(holdability);
   }

    /**
    * @see Savepoint
    */
   public Savepoint setSavepoint() throws SQLException {
      checkOpen();
      checkDistributed();
      return delegate.setSavepoint();
   }

    /**
    *
    * @param name
    * @see Savepoint
    */
   public Savepoint setSavepoint(String name) throws SQLException {
      checkOpen();
      checkDistributed();
      return delegate.setSavepoint(name);
   }

    /**
    *
    * @param savepoint
    * @see Savepoint
    */
   public void rollback(Savepoint savepoint) throws SQLException {
      checkOpen();
      checkDistributed();
      delegate.rollback(savepoint);
   }

    /**
    *
    * @param savepoint
    * @see Savepoint
    */
   public void releaseSavepoint(Savepoint savepoint) throws SQLException {
      checkOpen();
      checkDistributed();
      delegate.releaseSavepoint(savepoint);
   }

}
