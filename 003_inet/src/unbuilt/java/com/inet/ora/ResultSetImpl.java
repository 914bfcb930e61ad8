/*
 * A final OraResultSet2 whose constructors only forward the statement, row buffer and cached
 * statement to the parent.
 */
package com.inet.ora;

public final class ResultSetImpl extends OraResultSet2 {

  public ResultSetImpl() {
    super();
  }

  public ResultSetImpl(OraStatement2 stmt, ColumnBuffer row, CachedStatement cachedStatement) {
    super(stmt, row, cachedStatement);
  }

}
