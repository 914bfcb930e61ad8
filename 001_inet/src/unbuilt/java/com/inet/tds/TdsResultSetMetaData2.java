package com.inet.tds;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Represents the metadata for a resultset.
 * <p>
 * This extends <code>TdsResultSetMetaData</code> and adds the JDBC 4 wrapper methods.
 * 
 * @see java.sql.ResultSetMetaData
 */
public final class TdsResultSetMetaData2 extends TdsResultSetMetaData implements ResultSetMetaData {

  /**
   * Constructs a ResultSet metadata object to give information on a ResultSet.
   * 
   * @param statement statement of the ResultSet
   * @param columnInfo Column information
   */
  TdsResultSetMetaData2(TdsStatement2 statement, ColumnInfo columnInfo) {
    super( statement);
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.Wrapper#unwrap(java.lang.Class)
   */
  public final Object unwrap(Class iface) throws SQLException {
    if (isWrapperFor( iface)) {
      return this;
    }
    // SQLState 01000 is reported against the statement's connection.
    throw TdsDriver.connectionFactory.newSqlException( statement.connection, getClass().getName() + " does not implements " + iface.getName() + ".", "01000");
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
   */
  public final boolean isWrapperFor(Class iface) {
    // True for this class and its supertypes, such as ResultSetMetaData and TdsResultSetMetaData.
    return iface.isAssignableFrom( this.getClass());
  }
}
