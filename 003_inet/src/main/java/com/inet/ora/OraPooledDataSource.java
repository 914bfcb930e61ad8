/*
 * Adds nothing to OraXAConnection; its constructor passes the connection, connection properties
 * and data source straight to the superclass.
 */
package com.inet.ora;

import java.sql.SQLException;
import java.util.Properties;

///////////////////////////////////////////////////////////////////////////////////////
public class OraPooledDataSource extends OraXAConnection {
  public OraPooledDataSource(
      OraConnection ocs,
      Properties connProperties,
      XDataSource xads)
      throws SQLException {
    super(ocs, connProperties, xads);
  }

}
