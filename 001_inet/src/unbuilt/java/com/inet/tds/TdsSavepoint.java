/*
 * Savepoint whose id is its hash code and whose name is the given one or, when null, built from
 * that hash.
 */
package com.inet.tds;

import java.sql.Savepoint;

/** This implements <code>java.sql.Savepoint</code>.
  */
public final class TdsSavepoint implements Savepoint {
  private String name;
  
  TdsSavepoint(String name) {
    // A hash code of -42 gives the name S42.
    this.name = name==null? 'S' + String.valueOf(Math.abs(hashCode())) : name;
  }

  public final int getSavepointId() {
    return hashCode();
  }
  
  public final String getSavepointName() {
    return name;
  }
}
