/*
 * A final OraStatement2 subclass that only passes its connection to the parent.
 */
package com.inet.ora;

public final class ExtendedStatement extends OraStatement2 {

  public ExtendedStatement(OraConnection con) {
    super(con);
  }
}
