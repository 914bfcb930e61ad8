package com.inet.tds;

import java.sql.Statement;

/**
 * Statement type created by connections. All behaviour is inherited from TdsStatement2.
 */
final class TdsStatement extends TdsStatement2 implements Statement {
   TdsStatement(TdsConnection connection) {
      super(connection);
   }

   TdsStatement(TdsConnection connection, int resultSetType, int resultSetConcurrency) {
      super(connection, resultSetType, resultSetConcurrency);
   }
}
