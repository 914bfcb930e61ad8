/*
 * Adds the JDBC 4 statement methods to the pooled statement wrapper: each one calls checkState on
 * the inherited connection, then forwards to the wrapped statement, so a failing check throws
 * before the statement is used.
 */
package com.inet.pool;

import java.sql.SQLException;
import java.sql.Statement;

class PooledStatement extends PoolStatement {

  public PooledStatement(ConnectionWrapper wrapper, Statement statement) {
    super(wrapper, statement);
  }

  @Override
  public boolean isClosed() throws SQLException {
    connection.checkState();
    return statement.isClosed();
  }

  /**
   * unwrap and isWrapperFor answer for the wrapped statement, not for this wrapper.
   */
  @Override
  public Object unwrap(Class c) throws SQLException {
    connection.checkState();
    return statement.unwrap(c);
  }

  @Override
  public boolean isWrapperFor(Class c) throws SQLException {
    connection.checkState();
    return statement.isWrapperFor(c);
  }

  @Override
  public boolean isPoolable() throws SQLException {
    connection.checkState();
    return statement.isPoolable();
  }

  @Override
  public void setPoolable(boolean poolable) throws SQLException {
    connection.checkState();
    statement.setPoolable(poolable);
  }

}
