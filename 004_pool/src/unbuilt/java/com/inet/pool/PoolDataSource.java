package com.inet.pool;

import com.inet.tds.TdsDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * A factory for connections to the physical data source that this
 * ConnectionPoolDataSource object represents. 
 * An object that implements the ConnectionPoolDataSource may be registered with 
 * the naming service based on the Java Naming and Directory Interface (JNDI) API.
 */
public class PoolDataSource extends TdsDataSource implements ConnectionPoolDataSource {

   public PoolDataSource(){
      // default constructor
   }
   
   protected PoolDataSource(final String url, final Properties props) throws SQLException {
      super(url, props);
   }
   
   /** 
    * {@inheritDoc}
    */
   public Connection getConnection() throws SQLException {
      // The connection comes from the default PoolManager, keyed by this data source object rather
      // than created directly.
      return PoolManager.getDefault().getConnection((ConnectionPoolDataSource) this);
   }

   /** 
    * {@inheritDoc}
    */
   public Connection getConnection(String user, String password) throws SQLException {
      // Null credentials are replaced by empty strings before they are stored.
      if(password == null) {
         password ="";
      }
      if(user == null) {
         user = "";
      }
      // The credentials are written into byte_ on this object, so later calls to getConnection()
      // without arguments keep using them.
      byte_.setProperty("user", user);
      byte_.setProperty("password", password);
      return PoolManager.getDefault().getConnection((ConnectionPoolDataSource) this);
   }

   /** 
    * {@inheritDoc}
    */
   public PooledConnection getPooledConnection() throws SQLException {
      // super.getConnection() is called so the physical connection bypasses the overridden
      // getConnection(), which would route back into PoolManager.
      return new c(super.getConnection(), byte_);
   }

	/** 
	 * {@inheritDoc}
	 */
	public PooledConnection getPooledConnection(final String user, final String password) throws SQLException {
		return new c(super.getConnection(user, password), byte_);
	}

	/**
	 * Tests this object for equality with a specified object. If the specified
	 * object is also a PoolDataSource and it is equal to this object, it
	 * returns <code>true</code>.
	 * <p>
	 * Two connectionpool datasources are equal if all properties(inherited from
	 * TdsDataSource) are equal.
	 * </p>
	 * 
	 * @param obj
	 *            The specified object for test.
	 * @return <code>true</code> if the specified object is equal to this
	 *         object; <code>false</code> otherwise.
	 */
	public boolean equals(Object obj) {
		// instanceof also returns false for null, so equals(null) is false.
		if (!(obj instanceof PoolDataSource)) {
			return false;
		} else {
			return super.equals(obj);
		}
	}
}
