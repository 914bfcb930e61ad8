/*
 * Adds no behavior to ScrollableRowSet: the no-argument constructor implicitly runs the superclass
 * default, and the other two forward their arguments unchanged. A caller can therefore build an
 * empty instance, one from rows and a cached statement, or one that also carries column data and a
 * catalog.
 */
package com.inet.ora;

import java.sql.SQLException;
import java.util.Vector;

/////////////////////////////////////////////////////////////////////////////////
public class OraStatement4 extends ScrollableRowSet {
  /////////////////////////////////////////////////////////////////////////////
  public OraStatement4() {
  }

  /////////////////////////////////////////////////////////////////////////////
  public OraStatement4(OraStatement2 statement, ColumnBuffer rows, CachedStatement cs)
      throws SQLException {
    super(statement, rows, cs);
  }

  /////////////////////////////////////////////////////////////////////////////
  public OraStatement4(
      OraStatement2 statement,
      ColumnBuffer rows,
      CachedStatement cs,
      Vector columns,
      String catalog)
      throws SQLException {
    super(statement, rows, cs, columns, catalog);
  }

}
