/*
 * Supplies the concrete pooled classes for the PoolFactory hooks. Each method builds one wrapper
 * around the JDBC object it is given and passes the parent ConnectionWrapper and the SQL text
 * along wherever the method takes them. The pool code can then obtain its wrappers through the
 * factory without naming these classes.
 */
package com.inet.pool;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Properties;

/** Factory  for JDBC 4  */
public class Pool4Factory implements PoolFactory {

  @Override
  public ConnectionWrapper createPConnection(Connection con, ConnectionPool pool, String str) throws java.sql.SQLException {
    return new PoolConnection(con, pool, str);
  }


  @Override
  public PoolStatement createPoolStatement(ConnectionWrapper par, Statement stmt) {
    return new PooledStatement(par, stmt);
  }


  @Override
  public PoolCallableStatement createPCallableStatement(ConnectionWrapper par, CallableStatement stmt, String sql) {
    return new PooledCallableStatement(par, stmt, sql);
  }


  @Override
  public PooledPreparedStatement createPoolPreparedStatement(ConnectionWrapper par, PreparedStatement stmt, String sql) {
    // The declared return type is PooledPreparedStatement, but the object handed out is the
    // PooledPreparedStatement2 subtype.
    return new PooledPreparedStatement2(par, stmt, sql);
  }


  @Override
  public PoolResultSet createPoolResultSet(ConnectionWrapper par, PoolStatement stmt, ResultSet rs) {
    return new PooledResultSet(par, stmt, rs);
  }


  @Override
  public PoolMetaDataBase createPoolDatabaseMetaData(ConnectionWrapper par, DatabaseMetaData meta) {
    return new PoolDatabaseMetaData(par, meta);
  }


  @Override
  public PoolResultSetMetaData createPoolResultSetMetaData(ConnectionWrapper par, ResultSetMetaData meta) {
    return new PooledResultSetMetaData(par, meta);
  }


  @Override
  public ConnectionPool createPooledConn(Connection con, Properties prop, Driver drv) {
    // The raw connection, its properties and the driver that opened it are combined into a
    // PhysicalConnection, which serves as the ConnectionPool.
    return new PhysicalConnection(con, prop, drv);
  }

}
