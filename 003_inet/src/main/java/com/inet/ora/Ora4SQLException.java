package com.inet.ora;

/**
 * SQLException thrown by the driver.
 */
@SuppressWarnings("deprecation")
public class Ora4SQLException extends OraSQLException {

  /**
   * Package-private like the constructor in Ora3SQLException, but this class is not final, so
   * subclasses may add their own constructors.
   */
  @SuppressWarnings("javadoc")
  Ora4SQLException(OraConnection ora, String message, String sqlState, int exceptionCode) {
    super(ora, message, sqlState, exceptionCode);
  }

  /**
   * Create an instance from a Throwable.
   *
   * @param ora connection of this exception
   * @param message the cause of this exception
   */
  public Ora4SQLException(OraConnection ora, Throwable message) {
    super(ora, message);
  }
}
