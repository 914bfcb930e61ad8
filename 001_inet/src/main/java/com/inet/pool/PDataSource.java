package com.inet.pool;

import com.inet.tds.TdsDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * This class is a extension of TdsDataSource with support of pooled connection  
 */
public class PDataSource extends TdsDataSource implements ConnectionPoolDataSource {
  
  /**
   * create an empty PDataSource.
   */
  public PDataSource(){
    super();
  }

  /**
   * Creates a PDataSource object with properties.
   * @param url JDBC URL
   * @param info JDBC connection properties
   * @throws SQLException if the properties can't be evaluated
   */
  protected PDataSource( String url, Properties info ) throws SQLException {
    super( url, info );
  }
  
 /**
  * Get the connection and create a PoolConnection if necessary
  * @return opened pooled Connection
  * @throws SQLException
  */
 public Connection getConnection() throws SQLException {
   // Every call goes through the default PoolManager, so a free pooled connection with equal
   // settings is reused instead of opening a new one.
   return PoolManager.getDefault().getConnection( (ConnectionPoolDataSource) this );
 }

 /**
  * Get a Pool connection with a particular username and password 
  * @param username
  * @param password
  * @return PoolConnection opened pooled Connection
  * @throws SQLException
  * @see #getConnection
  */
 public synchronized Connection getConnection(String username, String password)
     throws SQLException {
   if( password == null)
     password = "";
   if( username == null)
     username = "";
   // The credentials are written into the shared properties, so they stay in effect for later
   // calls to getConnection() without arguments.
   properties.setProperty( "user", username );
   properties.setProperty( "password", password );
   return PoolManager.getDefault().getConnection( (ConnectionPoolDataSource) this );
 }

  /* (non-Javadoc)
   * @see javax.sql.ConnectionPoolDataSource#getPooledConnection()
   */
  public PooledConnection getPooledConnection() throws SQLException {
    // super.getConnection() opens a direct physical connection; calling this.getConnection() here
    // would go back into the pool.
    return PoolDriver.factory.createPooledConn(
        super.getConnection(), (Properties) properties.clone(), this );
  }

  /* (non-Javadoc)
   * @see javax.sql.ConnectionPoolDataSource#getPooledConnection(java.lang.String, java.lang.String)
   */
  public PooledConnection getPooledConnection( String user, String password ) throws SQLException {
    Connection con = super.getConnection(user, password);
    // The login is used only for that connection, so the copy gets it here for a reconnect.
    Properties props = (Properties) properties.clone();
    props.setProperty( "user", user == null ? "" : user );
    props.setProperty( "password", password == null ? "" : password );
    return PoolDriver.factory.createPooledConn( con, props, this );
  }
  
  /**
   * Compare two PDataSource instances are equal.
   * This function compare all settings and the class. If one done is not equal
   * it return false.
   * @param obj the DataSource to compare
   * @return true if the both objects parameter are equal
   */
  public boolean equals( final Object obj ) {
    // Only another PDataSource can be equal here; a plain TdsDataSource with the same settings is
    // not.
    if( !(obj instanceof PDataSource) )
      return false;
    return super.equals( obj );
  }

}
