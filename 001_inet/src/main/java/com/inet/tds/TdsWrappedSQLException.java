/*
 * Package-private subclass of the same-package SQLException. Its three constructors pass their
 * arguments unchanged to the matching superclass constructor, so it adds no state or behaviour.
 */
package com.inet.tds;

final class TdsWrappedSQLException extends SQLException {
   TdsWrappedSQLException(Throwable cause) {
      super(cause);
   }

   TdsWrappedSQLException(String message, String sqlState, Throwable cause) {
      super(message, sqlState, cause);
   }

   TdsWrappedSQLException(String message, String sqlState, int errorNumber, int errorState, int severity, String procedureName, int lineNumber) {
      super(message, sqlState, errorNumber, errorState, severity, procedureName, lineNumber);
   }
}
