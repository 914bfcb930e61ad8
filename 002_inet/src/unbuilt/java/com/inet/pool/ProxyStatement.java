/*
 * Wraps a driver statement and forwards each call to it, first calling the owning
 * ProxyConnection's checkOpen so use after the connection proxy is closed fails with state 08S01.
 * The constructor registers the proxy in the connection's statements map, which lets
 * ProxyConnection.reconnect swap in a fresh underlying statement after failover. The execute
 * methods set the connection's busy flag while the driver runs, which makes a concurrent close
 * refuse to return the connection to the pool. On a SQLException they let the connection reconnect
 * or mark itself broken, then rethrow.
 */
package com.inet.pool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
   A pooled proxy for statements. All calls are passed to the underlying statement.
*/
public abstract class ProxyStatement implements Statement
{
   ProxyConnection pc;
   /**
    * Replaced by ProxyConnection.reconnect after a failover, so code must read this field on each
    * call and never keep its own copy.
    */
   Statement s;
   /**
    * Recorded so reconnect can recreate prepared and callable statements with the same result set
    * type and concurrency.
    */
   int type;
   int concurrency;

   ProxyStatement(ProxyConnection pc, Statement s)
   {
      this.pc = pc;
      this.s = s;
      // The map is a WeakHashMap keyed by proxy, with null values, so an entry lasts only while
      // the proxy is reachable elsewhere; reconnect walks its keys.
      pc.statements.put(this, null);
      // If the driver cannot report these, the exception is swallowed and both fields stay 0.
      try
      {
         type = s.getResultSetType();
         concurrency = s.getResultSetConcurrency();
      } catch (SQLException e)
      {}
   }

   public void addBatch(String sql) throws SQLException
   {
      pc.checkOpen();
      s.addBatch(sql);
   }

   public void cancel() throws SQLException
   {
      pc.checkOpen();
      s.cancel();
   }

   public void clearBatch() throws SQLException
   {
      pc.checkOpen();
      s.clearBatch();
   }

   public void clearWarnings() throws SQLException
   {
      pc.checkOpen();
      s.clearWarnings();
   }

   /**
    * No checkOpen here, so a statement can still be closed after its connection proxy was closed.
    */
   public void close() throws SQLException
   {
      s.close();
   }

   public boolean execute(String sql) throws SQLException
   {
      pc.checkOpen();
      try
      {
        // While true, ProxyConnection.close reports an error to the pool and throws instead of
        // returning the connection; the finally block clears it on every exit.
        pc.busy = true;
        return s.execute(sql);
      }
      catch (SQLException e)
      {
         // The reconnect result is ignored and the exception is always rethrown, so after a
         // successful failover the caller must repeat the call, which then runs on the replaced
         // statement.
         pc.handleSQLException(e);
         throw e;
      }
      finally
      {
        pc.busy = false;
      }
   }

   public int[] executeBatch() throws SQLException
   {
      pc.checkOpen();
      try
      {
        pc.busy = true;
        return s.executeBatch();
      }
      catch (SQLException e)
      {
         pc.handleSQLException(e);
         throw e;
      }
      finally
      {
        pc.busy = false;
      }
   }

   /**
      Executes a query and wraps the result set into
      a pooled result set proxy.
      @param sql the query
      @return the pooled result set
   */
   public ResultSet executeQuery(String sql) throws SQLException
   {
      pc.checkOpen();
      try
      {
        pc.busy = true;
        ResultSet rs = s.executeQuery(sql);
        // The factory gets both the connection proxy and this statement proxy, not the driver
        // objects.
        rs = PoolDriver.factory.createResultSet(pc, this, rs);
        return rs;
      }
      catch (SQLException e)
      {
         pc.handleSQLException(e);
         throw e;
      }
      finally
      {
        pc.busy = false;
      }
   }

   public int executeUpdate(String sql) throws SQLException
   {
      pc.checkOpen();
      try
      {
        pc.busy = true;
        return s.executeUpdate(sql);
      }
      catch (SQLException e)
      {
         pc.handleSQLException(e);
         throw e;
      }
      finally
      {
        pc.busy = false;
      }
   }

   /**
      @return the pooled proxy for the connection that created
      this statement. Note that this is the proxy, not the
      PooledConnection.
   */
   public Connection getConnection() throws SQLException
   {
      // Returns the proxy without checkOpen, so it answers even after the connection proxy is
      // closed.
      return pc;
   }

   public int getFetchDirection() throws SQLException
   {
      pc.checkOpen();
      return s.getFetchDirection();
   }

   public int getFetchSize() throws SQLException
   {
      pc.checkOpen();
      return s.getFetchSize();
   }

   public int getMaxFieldSize() throws SQLException
   {
      pc.checkOpen();
      return s.getMaxFieldSize();
   }

   public int getMaxRows() throws SQLException
   {
      pc.checkOpen();
      return s.getMaxRows();
   }

   public boolean getMoreResults() throws SQLException
   {
      pc.checkOpen();
      return s.getMoreResults();
   }

   public int getQueryTimeout() throws SQLException
   {
      pc.checkOpen();
      return s.getQueryTimeout();
   }

   /**
      @return a pooled proxy for the current result set
      of the statement, or null if it has no current
      result set.
   */
   public ResultSet getResultSet() throws SQLException
   {
      pc.checkOpen();
      ResultSet rs = s.getResultSet();
      // Keeps null as the no-result-set signal instead of wrapping it.
      if (rs == null) return null;
      return PoolDriver.factory.createResultSet(pc, this, rs);
   }

   public int getResultSetConcurrency() throws SQLException
   {
      pc.checkOpen();
      return s.getResultSetConcurrency();
   }

   public int getResultSetType() throws SQLException
   {
      pc.checkOpen();
      return s.getResultSetType();
   }

   public int getUpdateCount() throws SQLException
   {
      pc.checkOpen();
      return s.getUpdateCount();
   }

   public SQLWarning getWarnings() throws SQLException
   {
      pc.checkOpen();
      return s.getWarnings();
   }

   public void setCursorName(String name) throws SQLException
   {
      pc.checkOpen();
      s.setCursorName(name);
   }

   public void setEscapeProcessing(boolean e) throws SQLException
   {
      pc.checkOpen();
      s.setEscapeProcessing(e);
   }

   public void setFetchDirection(int d) throws SQLException
   {
      pc.checkOpen();
      s.setFetchDirection(d);
   }

   public void setFetchSize(int r) throws SQLException
   {
      pc.checkOpen();
      s.setFetchSize(r);
   }

   public void setMaxFieldSize(int max) throws SQLException
   {
      pc.checkOpen();
      s.setMaxFieldSize(max);
   }

   public void setMaxRows(int max) throws SQLException
   {
      pc.checkOpen();
      s.setMaxRows(max);
   }

   public void setQueryTimeout(int seconds) throws SQLException
   {
      pc.checkOpen();
      s.setQueryTimeout(seconds);
   }

}
