/*
 * A final OraSQLException subclass whose two constructors forward either a message with SQL state
 * and code, or a Throwable, unchanged to the superclass.
 */
package com.inet.ora;

/**
 * SQLException thrown by the driver.
 */
@SuppressWarnings("deprecation")
public final class Ora3SQLException extends OraSQLException {

  /**
   * Package-private, so only code in com.inet.ora can build one from message, state and code.
   */
  @SuppressWarnings("javadoc")
  Ora3SQLException(OraConnection ora, String message, String sqlState, int exceptionCode) {
    super(ora, message, sqlState, exceptionCode);
  }

  @SuppressWarnings("javadoc")
  public Ora3SQLException(OraConnection ora, Throwable message) {
    super(ora, message);
  }

}
