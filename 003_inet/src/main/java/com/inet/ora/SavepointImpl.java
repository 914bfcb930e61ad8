/*
 * A savepoint whose id is its hash code; an unnamed one gets "S" plus the absolute value of that
 * code.
 */
package com.inet.ora;

import java.sql.Savepoint;

public class SavepointImpl implements Savepoint {

  private String name;

  SavepointImpl(String name) {
    this.name = name != null ? name : "S" + (String.valueOf(Math.abs(hashCode())));
  }

  public int getSavepointId() {
    return hashCode();
  }

  public String getSavepointName() {
    return name;
  }

}
