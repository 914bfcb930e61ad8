/*
 * Concrete Statement type whose two constructors forward to TdsStatement2, with or without result
 * set type and concurrency arguments.
 */
package com.inet.tds;

import java.sql.SQLException;
import java.sql.Statement;

final class TdsStatement extends TdsStatement2 implements Statement {
   TdsStatement(TdsConnection connection) throws SQLException {
      super(connection);
   }

   TdsStatement(TdsConnection connection, int resultSetType, int resultSetConcurrency) throws SQLException {
      super(connection, resultSetType, resultSetConcurrency);
   }
}
