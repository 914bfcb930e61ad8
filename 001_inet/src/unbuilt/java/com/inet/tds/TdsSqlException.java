package com.inet.tds;

/**
 * TDS implementation of SQL Exception.
 */
class TdsSqlException extends SQLException {

  /**
   * Create an SQL Exception.
   * 
   * @param messageText a description of the error that caused the SQLException to be thrown
   * @param SQLState the SQLState code
   * @param cause the cause of this exception
   */
  TdsSqlException(final String messageText, final String SQLState, final Throwable cause) {
    // createSqlError uses this form with a null cause for driver-side errors.
    super(messageText, SQLState, cause);
  }

  /**
   * Create an SQL Exception.
   * 
   * @param cause the cause of this exception
   */
  TdsSqlException(final Throwable cause) {
    super(cause);
  }

  /**
   * Create an SQL Exception from a server error.
   * 
   */
  TdsSqlException(final String messageText,
                      final String SQLState,
                      final int severity,
                      final int number,
                      final int line,
                      final String procName,
                      final int state) {
    // Used by createServerError to keep the server's severity, number, line, procedure and state.
    super(messageText, SQLState, severity, number, line, procName, state);
  }

}
