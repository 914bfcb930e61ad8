/*
 * Provides XA connections only: both getConnection forms always throw with state S1000.
 * getXAConnection opens a physical connection through the parent data source and passes it, with
 * the shared connectionProperties, to createPooledConnection. The credential form logs the user
 * name but masks the password. getCachedConnection keeps one connection per data source and opens
 * a new one when none is stored or the stored one is marked invalid.
 */
package com.inet.ora;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 * Concrete Implementation of XADataSource. Plain connections are not handed out;
 * connections are obtained as XAConnections.
 */
public class XDataSource extends OraDataSource implements XADataSource
{

  /**
   * Keyed by the owning data source itself, so it holds at most one entry.
   */
  private final Hashtable connectionCache = new Hashtable();





  public Connection getConnection() throws SQLException
  {
    throw OraDriver.exceptionFactory.createErrorWithState("This driver not include a Transaction Mananager.", "S1000");
  }



  public Connection getConnection( String user, String password ) throws SQLException
  {
    throw OraDriver.exceptionFactory.createErrorWithState("This driver not include a Transaction Mananager.", "S1000");
  }





  public XAConnection getXAConnection() throws SQLException
  {
    logMessage(null, "getXAConnection()");
    return OraDriver.exceptionFactory.createPooledConnection((OraConnection)super.getConnection(), connectionProperties, this);
  }



  public XAConnection getXAConnection( String user, String password ) throws SQLException
  {
    logMessage(null, new StringBuffer().append("getXAConnection( ").append(user).append(", ").append("****").append(" )").toString());
    return OraDriver.exceptionFactory.createPooledConnection( (OraConnection)super.getConnection(user, password),
                                                  connectionProperties, this);
  }



  final OraConnection getCachedConnection() throws SQLException
  {
    OraConnection con = (OraConnection)connectionCache.get(this);
    // A connection marked invalid is replaced, and the new one overwrites its entry.
    if (con==null || con.invalid)
    {
      con=(OraConnection)super.getConnection();
      connectionCache.put(this, con);
    }

    return con;
  }
}
