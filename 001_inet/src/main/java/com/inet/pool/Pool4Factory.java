/*
 * Supplies the JDBC 4 wrapper objects that the pool hands out in place of the driver's own
 * connections, statements, result sets and metadata. Each factory method pairs the real JDBC
 * object with its parent wrapper, so every wrapped object can be traced back to its proxy
 * connection. PoolDriver's static block loads this class by name and, if that fails, constructs it
 * directly.
 */
package com.inet.pool;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.util.Properties;

/**
 * This is the default PoolFactory used for JDBC 4.0 or higher.
 */
public class Pool4Factory implements PoolFactory {

  private SQLTimeoutException timeoutError;
  
  /**
   * The exception is created only so that its class must load; the instance itself is discarded at
   * once.
   */
  public Pool4Factory() {
    // fails on runtimes without JDBC 4.0 classes, PoolDriver then uses its fallback factory
    new SQLTimeoutException();
  }
  /**
   * {@inheritDoc}
   */
  public AbstractPooledConnection createPooledConn( Connection con, Properties properties, Driver driver ) {
    // The properties and driver stay with the pooled connection along with the physical
    // connection.
    return new PooledConnectionImpl( con, properties, driver );
  }

  /**
   * {@inheritDoc}
   */
  public CallableStatementWrapper createPCallableStatement( AbstractProxyConnection connection, CallableStatement statement, String url ) {
    return new PooledCallableStatement( connection, statement, url );
  }

  /**
   * {@inheritDoc}
   */
  public PreparedStatementWrapper createPoolPreparedStatement( AbstractProxyConnection connection, PreparedStatement statement, String sql ) {
    return new PooledPreparedStatement( connection, statement, sql );
  }

  /**
   * {@inheritDoc}
   */
  public PoolStatementBase createPoolStatement( AbstractProxyConnection connection, Statement statement ) {
    return new PoolStatement( connection, statement );
  }

  /**
   * {@inheritDoc}
   */
  public GuardedResultSet createPoolResultSet( AbstractProxyConnection connection, PoolStatementBase result, ResultSet set ) {
    // The result set wrapper gets both the proxy connection and the wrapping statement, so it can
    // refer back to either.
    return new PoolResultSet4( connection, result, set );
  }

  /**
   * {@inheritDoc}
   */
  public PoolResultSetMetaDataBase createPoolResultSetMetaData( AbstractProxyConnection connection, ResultSetMetaData metaData ) {
    return new PoolResultSetMetaData( connection, metaData );
  }

  /**
   * {@inheritDoc}
   */
  public AbstractProxyConnection createPConnection( Connection connection, AbstractPooledConnection pooledCon, String url ) throws java.sql.SQLException {
    // Any SQLException thrown by the PoolConnection constructor reaches the caller unchanged.
    return new PoolConnection( connection, pooledCon, url );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PoolDatabaseMetaData createPoolDatabaseMetaData( AbstractProxyConnection proxyconnection, DatabaseMetaData metaData ) {
    return new DatabaseMetaDataWrapper( proxyconnection, metaData );
  }
}
