/*
 * Provides pooled connections. getConnection passes the request to the default PoolManager with
 * this object as the source, while getPooledConnection opens a physical connection through the
 * parent data source and wraps it with PoolDriver.factory along with a copy of the properties.
 * Both getConnection forms lock on this object, because the credential form briefly writes user
 * and password into the shared connectionProperties. The four failover settings are stored as
 * strings in connectionProperties and are added to the driver property list.
 */
package com.inet.ora;

import com.inet.pool.PoolDriver;
import com.inet.pool.PoolManager;

import java.sql.Connection;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * Concrete Implementation of ConnectionPoolDataSource. This class provides basic factory
 * functionality to return new connections.
 */
public class PDataSource extends OraDataSource implements ConnectionPoolDataSource
{

  public PDataSource()
  {
    super();
  }

  private PDataSource(String url, Properties props) throws SQLException
  {
    super(url, props);
  }



  @Override
  public Connection getConnection()
  {
    // Uses the same lock as the credential form, so a pool request never runs while another
    // caller's credentials are set.
    synchronized (this)
    {
      return PoolManager.getDefault().getConnection((ConnectionPoolDataSource)this);
    }
  }



  @Override
  public Connection getConnection(String username, String password)
  {
    // Null credentials become empty strings. They are then written into the shared properties that
    // the pool request reads, and the previous values are put back afterwards.
    if (password == null)
    {
      password = "";
    }
    if (username == null)
    {
      username = "";
    }
    synchronized (this)
    {
      // The old values are kept so the finally block restores them even if the pool request
      // throws.
      String oldUser = connectionProperties.getProperty("user");
      String oldPassword = connectionProperties.getProperty("password");
      connectionProperties.setProperty("user", username);
      connectionProperties.setProperty("password", password);
      try
      {
        return PoolManager.getDefault().getConnection((ConnectionPoolDataSource)this);
      }
      finally
      {
        restoreProperty("user", oldUser);
        restoreProperty("password", oldPassword);
      }
    }
  }

  private void restoreProperty(String key, String value)
  {
    // A property that was absent before is removed again instead of keeping the temporary value.
    if (value == null)
    {
      connectionProperties.remove(key);
    }
    else
    {
      connectionProperties.setProperty(key, value);
    }
  }





  public PooledConnection getPooledConnection() throws SQLException
  {
    // The pooled connection gets a copy of the properties, so later setter calls on this data
    // source do not change the copy it holds.
    return PoolDriver.factory.createPooledConn(super.getConnection(), pooledProperties(), this);
  }



  public PooledConnection getPooledConnection( String user, String password ) throws SQLException
  {
    Connection con = super.getConnection(user, password);
    // The login is used only for that connection, so the copy gets it here for a reconnect.
    Properties props = pooledProperties();
    // As in getConnection(String, String), a null login becomes an empty string.
    props.setProperty("user", user == null ? "" : user);
    props.setProperty("password", password == null ? "" : password);
    return PoolDriver.factory.createPooledConn(con, props, this);
  }



  /**
   * A copy of the connection properties with the url that a reconnect of the pool uses; connect puts
   * it only into its own copy.
   */
  private Properties pooledProperties()
  {
    Properties props = (Properties)connectionProperties.clone();
    props.setProperty("url", "jdbc:inetora");
    return props;
  }





  @Override
  public boolean equals(Object obj)
  {
    // An object of any other class is never equal, even if the parent's equals would accept it.
    if (!(obj instanceof PDataSource))
    {
      return false;
    }
    return super.equals(obj);
  }


  public void setUseDefaultFailoverListener(boolean use) {
    connectionProperties.setProperty("useDefaultFailoverListener", String.valueOf(use));
  }

  public void setWaitTimeToNextAttempt(int wait) {
    connectionProperties.setProperty("waitTimeToNextAttempt", String.valueOf(wait));
  }

  public void setTotalTimeOfAttempts(int totalTime) {
    connectionProperties.setProperty("totalTimeOfAttempts", String.valueOf(totalTime));
  }

  public void setFailoverListener(String classname) {
    connectionProperties.setProperty("failoverListener", classname);
  }

  public boolean getUseDefaultFailoverListener() {
    // Only the exact string "true" counts, so an unset property gives false.
    return "true".equals(connectionProperties.getProperty("useDefaultFailoverListener"));
  }

  public int getWaitTimeToNextAttempt() {
    // Returns 500 when the property is unset; getTotalTimeOfAttempts likewise returns 30.
    return getIntProperty("waitTimeToNextAttempt", 500);
  }

  public int getTotalTimeOfAttempts() {
    return getIntProperty("totalTimeOfAttempts",30);
  }

  public String getFailoverListener() {
    return connectionProperties.getProperty("failoverListener");
  }






  public DriverPropertyInfo[] getPropertyInfo( String url, Properties info ) throws SQLException
  {
    DriverPropertyInfo props[] = super.getPropertyInfo(url, info);
    String[] str =new String[]{"failoverListener",
                                "totalTimeOfAttempts",
                                "waitTimeToNextAttempt",
                                "useDefaultFailoverListener"};
    // Appends the four failover names after the parent's entries; for example, 10 parent entries
    // give 14, with the new ones at indexes 10 to 13, each with no value and not required.
    DriverPropertyInfo[] result = new DriverPropertyInfo[props.length+str.length];
    int i;
    for(i=0; i < props.length; i++) {
      result[i]=props[i];
    }
    for (int j = 0; j < str.length; j++) {
      DriverPropertyInfo prop;
      result[i] = (prop = new DriverPropertyInfo(str[j], null));
      prop.required = false;
      i++;
    }
    return result;
  }

}
