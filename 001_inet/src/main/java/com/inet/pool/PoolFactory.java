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

/**
 * A PoolFactory contains the critical functions needed to customize for a JDBC version. The default implementation is here with Pool4Factory is build
 * for all JDBC implemenations of JDBC version 4.0 and up.
 *
 */
public interface PoolFactory {

  /**
   * This is a factory method to create an inet Connection wrapper as an implementation of a
   * proxy Connection pooling wrapper.
   * @param conn the real connection
   * @param pooledCon the pooledConnection that is the parent of this Connection
   * @param url the URL used to build the Connection
   * @return the wrapper pooled Connection 
   * @throws java.sql.SQLException
   */
  AbstractProxyConnection createPConnection( Connection conn, AbstractPooledConnection pooledCon, String url ) throws java.sql.SQLException;

  /**
   * This is a factory method to create an inet pooled Connection wrapper.
   * @param conn the real Connection to wrap
   * @param props the Properties that were used to build this Connection
   * @param driver the driver that create this wrapper
   * @return the AbstractPooledConnection wrapper
   */
  AbstractPooledConnection createPooledConn( Connection conn, Properties props, Driver driver );

  /**
   * This is a factory method to create an inet CallableStatement wrapper.
   * @param connection the parent connection for that CallableStatement
   * @param statement the real CallableStatement to wrap
   * @param sql the SQL code of that CallableStatement
   * @return the callable statement wrapper
   */
  CallableStatementWrapper createPCallableStatement( AbstractProxyConnection connection, CallableStatement statement, String sql );

  /**
   * This is a factory method to create an inet PreparedStatement wrapper.
   * @param connection the parent connection for that PreparedStatement
   * @param statement the real PreparedStatement to wrap
   * @param sql the SQL code of that PreparedStatement
   * @return the prepared statement wrapper
   */
  PreparedStatementWrapper createPoolPreparedStatement( AbstractProxyConnection connection, PreparedStatement statement, String sql );

  /**
   * This is a factory method to create an inet Statement wrapper.
   * @param connection the parent connection for that Statement
   * @param result the real Statement to wrap
   * @return the statement wrapper
   */
  PoolStatementBase createPoolStatement( AbstractProxyConnection connection, Statement result );

  /**
   * This is a factory method to create an inet ResultSet wrapper.
   * @param connection the parent connection for that ResultSet
   * @param result the parent Statement of that ResultSet
   * @param set the real ResultSet to wrap
   * @return the ResultSet wrapper
   */
  GuardedResultSet createPoolResultSet( AbstractProxyConnection connection, PoolStatementBase result, ResultSet set );

  /**
   * This is a factory method to create an inet ResultSetMetaData wrapper.
   * @param connection the parent connection for that ResultSetMetaData
   * @param metaData the real ResultSetMetaData to wrap
   * @return the ResultSetMetaData wrapper
   */
  PoolResultSetMetaDataBase createPoolResultSetMetaData( AbstractProxyConnection connection, ResultSetMetaData metaData );

  /**
   * This is a factory method to create an inet DatabaseMetaData wrapper.
   * @param proxyconnection the parent connection for that DatabaseMetaData
   * @param metaData the real DatabaseMetaData to wrap
   * @return the DatabaseMetaData wrapper
   */
  PoolDatabaseMetaData createPoolDatabaseMetaData( AbstractProxyConnection proxyconnection, DatabaseMetaData metaData );
}
