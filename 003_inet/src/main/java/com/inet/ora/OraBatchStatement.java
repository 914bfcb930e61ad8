/*
 * Adds nothing to UpdatableRowSet; its only constructor hands the statement, row buffer, cached
 * statement, columns, query, key flag and parameter parser unchanged to the superclass.
 */
package com.inet.ora;

import java.sql.SQLException;
import java.util.Vector;

/////////////////////////////////////////////////////////////////////////////////
public class OraBatchStatement extends UpdatableRowSet {

  /////////////////////////////////////////////////////////////////////////////
  public OraBatchStatement(
      OraStatement2 statement,
      ColumnBuffer rows,
      CachedStatement cs,
      Vector columns,
      String query,
      boolean addKey,
      ParamParser params)
      throws SQLException {
    super(statement, rows, cs, columns, query, addKey, params);
  }

}
