package com.inet.tds;

import java.sql.CallableStatement;
import java.sql.SQLException;

/** This is a callable statement of JDBC 4.
  */
final class TdsCallableStatement2 extends TdsCallableStatement implements CallableStatement {
  
  /** Constructrs a callable statement. */
  TdsCallableStatement2 (TdsConnection con, String sql) throws SQLException {
    super(con, sql);
  }
  
  TdsCallableStatement2 (TdsConnection con, String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
    super(con, sql, resultSetType, resultSetConcurrency);
  }
}
