/*
 * Adds the JDBC poolable flag and wrapper checks to a TdsStatement2 statement. A statement counts
 * as closed once its connection field is null, and both poolable accessors then throw an
 * SQLException with state 01000.
 */
package com.inet.tds;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * A Statement that can be marked as poolable.
 *
 */
public final class PoolableStatement
    extends TdsStatement2
    implements Statement {
/**
 * Starts true, so a new statement reports poolable until setPoolable(false) is called.
 */
private boolean poolable=true;

  PoolableStatement(TdsConnection conn, int a, int b) {
    super(conn, a, b);
  }

  PoolableStatement(TdsConnection conn) {
    super(conn);
  }



  public final boolean isClosed() {
    return (connection == null);
  }

  /**
   * True when c is this class or one of its supertypes or interfaces, for example Statement.class
   * or Object.class.
   */
  public final boolean isWrapperFor(Class c) {
    return (c.isAssignableFrom(getClass()));
  }

  public final java.lang.Object unwrap(java.lang.Class c) throws java.sql.SQLException {
    if (isWrapperFor(c))
      return this;

    // Any type this statement cannot be viewed as ends here with an SQLException, never a null.
    throw TdsDriver.connectionFactory.createException(connection,
        this.getClass().getName() + " does not implements " + c.getName() + "."
        , "01000");
  }


    /**
     * @see java.sql.Statement#setPoolable(boolean)
     * @see java.sql.Statement#isPoolable()
     */
    public final void setPoolable(boolean poolable) throws SQLException {
        if(this.isClosed()) {
          throw TdsDriver.connectionFactory.createException(this.connection, "Statement is already closed." , "01000");
        }
        this.poolable = poolable;
    }

    public final boolean isPoolable() throws SQLException {
       if(this.isClosed()) {
          throw TdsDriver.connectionFactory.createException(this.connection, "Statement is already closed." , "01000");
        }
        return poolable;
    }
}
