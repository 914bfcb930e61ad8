package com.inet.pool;

/**
 * The pool's SQLException, which also turns any other Throwable into a java.sql.SQLException.
 * It is package-private, so that it does not hide java.sql.SQLException from users who import both packages.
 */
class SQLException extends java.sql.SQLException {

  /**
   * @param reason the message
   * @param cause the original exception
   */
  SQLException( String reason, Throwable cause ) {
    super( reason, cause );
  }

  /**
   * Returns a SQLException as it is and wraps any other Throwable.
   * @param th the occurred exception
   * @return the SQLException to throw
   */
  static java.sql.SQLException create( Throwable th ) {
    if( th instanceof java.sql.SQLException ) {
      return (java.sql.SQLException)th;
    }
    return new SQLException( th.toString(), th );
  }
}
