/*
 * Maps each PoolFactory creation call to one concrete wrapper class and hands its arguments to
 * that class's constructor, keeping no state of its own, so every call returns a new object.
 * AbstractProxyConnection reaches these methods through PoolDriver.factory: after the driver's own
 * Connection builds a Statement, PreparedStatement, CallableStatement or DatabaseMetaData, the
 * proxy passes itself and that object here and returns the wrapper.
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

/**
 * An implementation of PoolFactory interface which creates the PreparedStatement, CallableStatement,
 * e.t.c objects for the base pool driver.
 * @see com.inet.pool.PoolFactory
 */
final class PoolFactoryImpl implements PoolFactory
{

   /**
    * {@inheritDoc}
    * @see com.inet.pool.PoolFactory#createPooledConn(java.sql.Connection, java.util.Properties, java.sql.Driver)
    */
   public final AbstractPooledConnection createPooledConn( Connection con, Properties props, Driver dr )
   {
      // Connection, properties and driver go to the new pooled connection unchanged.
      return new DefaultPooledConnection( con, props, dr );
   }


   /**
    * {@inheritDoc}
    * @see com.inet.pool.PoolFactory#createPCallableStatement(com.inet.pool.AbstractProxyConnection, java.sql.CallableStatement, java.lang.String)
    */
   public final CallableStatementWrapper createPCallableStatement( AbstractProxyConnection con, CallableStatement stmt, String sql )
   {
      // The sql text matters: during failover AbstractProxyConnection reads sql and parameters
      // from the CallableStatementWrapper it got here, prepares the call again on the new
      // Connection and sets each parameter by position.
      return new PoolCallableStatement( con, stmt, sql );
   }


   /**
    * {@inheritDoc}
    * @see com.inet.pool.PoolFactory#createPoolPreparedStatement(com.inet.pool.AbstractProxyConnection, java.sql.PreparedStatement, java.lang.String)
    */
   public final PreparedStatementWrapper createPoolPreparedStatement( AbstractProxyConnection con, PreparedStatement stmt,
                                                         String sql )
   {
      // Failover prepares this sql again with the wrapper's result set type, concurrency and
      // holdability, then sets the saved parameters.
      return new PlainPooledPreparedStatement( con, stmt, sql );
   }


   /**
    * {@inheritDoc}
    * @see com.inet.pool.PoolFactory#createPoolStatement(com.inet.pool.AbstractProxyConnection, java.sql.Statement)
    */
   public final PoolStatementBase createPoolStatement( AbstractProxyConnection con, Statement stmt )
   {
      // No sql is kept for a plain statement; failover replaces it with createStatement() without
      // arguments.
      return new PooledStatement( con, stmt );
   }
   
   /**
    * {@inheritDoc}
    * @see com.inet.pool.PoolFactory#createPoolResultSet(com.inet.pool.AbstractProxyConnection, com.inet.pool.PoolStatementBase, java.sql.ResultSet)
    */
   public final GuardedResultSet createPoolResultSet(AbstractProxyConnection con, PoolStatementBase poolStmt, ResultSet res) {
      // The statement wrapper is passed along so the result set stays tied to the statement that
      // produced it.
      return new PoolResultSet(con, poolStmt, res);
   }
   
   /**
    * {@inheritDoc}
    * @see com.inet.pool.PoolFactory#createPoolResultSetMetaData(com.inet.pool.AbstractProxyConnection, java.sql.ResultSetMetaData)
    */
   public final PoolResultSetMetaDataBase createPoolResultSetMetaData(AbstractProxyConnection con,ResultSetMetaData metaData){
      return new PooledResultSetMetaData(con, metaData);
   }
   
   /**
    * {@inheritDoc}
    * @see com.inet.pool.PoolFactory#createPConnection(java.sql.Connection, com.inet.pool.AbstractPooledConnection, java.lang.String)
    */
   public final AbstractProxyConnection createPConnection(Connection con, AbstractPooledConnection abpc, String url) throws java.sql.SQLException{
	   // Declared to throw because the AbstractProxyConnection constructor can fail, for instance
	   // when the failoverListener class named in the properties cannot be instantiated.
	   return new PoolConnectionWrapper(con, abpc, url);
   }
   
   /**
    * {@inheritDoc}
    * @see com.inet.pool.PoolFactory#createPoolDatabaseMetaData(com.inet.pool.AbstractProxyConnection, java.sql.DatabaseMetaData)
    */
   public final PoolDatabaseMetaData createPoolDatabaseMetaData(AbstractProxyConnection con, DatabaseMetaData dbmd){
	   // getMetaData on the proxy returns this wrapper.
	   return new PoolDatabaseMetaData2(con, dbmd);
   }
	   



}
