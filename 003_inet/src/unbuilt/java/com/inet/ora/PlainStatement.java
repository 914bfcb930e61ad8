/*
 * A final OraPreparedStatement2 that passes the connection and SQL to its parent.
 */
package com.inet.ora;

import java.sql.SQLException;

public final class PlainStatement extends OraPreparedStatement2 {

  PlainStatement(OraConnection con, String sql) throws SQLException {
    super(con, sql);
  }
}
