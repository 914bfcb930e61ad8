/*
 * Creates the driver's concrete JDBC objects, such as connections, statements, result set
 * metadata, LOBs and XA connections, by constructing the matching implementation class, and builds
 * SQLExceptions that are reported to the connection's driver trace. Clob creation picks its
 * character handling from a numeric column type, and the exception factories return an existing
 * TdsSqlException unchanged, rethrow Errors and wrap anything else.
 */
package com.inet.tds;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Blob;
import java.sql.Clob;
import java.util.Properties;

/**
 * TDS implementation of the object factory.
 */
class TdsObjectFactory implements TdsObjectFactory2 {

  public CallableStatementBase createStatement(TdsConnection2 connection, String sql) throws java.sql.SQLException {
    return new TdsCallableStatement(connection, sql);
  }

  /**
   * Builds a TdsConnection holding only the driver; loginConnection is the variant that takes an
   * open socket and properties.
   */
  public TdsConnection2 openConnection(TdsDriver driver) {
    return new TdsConnection(driver);
  }
  
  public TdsConnection2 loginConnection(TdsSocket socket, Properties info, TdsDriver driver) throws Throwable {
    return new TdsConnection(socket, info, driver);
  }

  public TdsResultSet getResultSetInfo(TdsStatement owner) {
    return new TdsResultSet2(owner);
  }

  /**
   * Returns a new TdsStatement2 with default settings despite the method name; createResultSet is
   * the variant taking result set type and concurrency.
   */
  public TdsStatement getResultSet(TdsConnection2 connection) throws java.sql.SQLException {
    return new TdsStatement2(connection);
  }

  public TdsPreparedStatement prepareStatement(TdsConnection2 connection, String sql) throws java.sql.SQLException {
    return new TdsPreparedStatementImpl(connection, sql);
  }

  public TdsDatabaseMetaData createConnector(TdsDriver driver, TdsConnection2 connection) {
    return new TdsDatabaseMetaDataImpl(driver, connection);
  }

  public TdsResultSetMetaData createMetaData(TdsStatement owner, TdsResultSet rs) {
    return new TdsResultSetMetaData2(owner, rs);
  }

  /**
   * The connection argument is ignored; the blob simply wraps the given bytes.
   */
  public Blob createBlob(byte[] bytes, TdsConnection2 connection) {
    return new TdsByteStream(bytes);
  }

  public Clob createClob(byte[] bytes, TdsConnection2 connection, int type) {
    switch (type) {
      // Unicode types, two bytes per character
      case 99:
      case 231:
      case 239:
        // decodeString receives bytes.length / 2, which rounds down, e.g. 11 bytes give 5.
        String s = connection.decodeString(bytes, 0, bytes.length / 2);
        return new SqlClob(s, true);
    }
    // Every other type keeps the raw bytes and passes false as the base clob flag.
    return new SqlClob(bytes, false);
  }

  /**
   * Lists the same three type codes as createClob, so the two lists must be changed together.
   */
  protected static boolean isTextType(int type) {
    switch (type) {
      case 99:
      case 231:
      case 239:
        return true;
    }
    return false;
  }

  public Clob createClobStream(InputStream in, TdsConnection2 connection, int type) throws IOException {
    // The clob length is whatever in.available() reports at call time, and the reader decodes with
    // the platform default charset.
    return new SqlClob(new InputStreamReader(in), in.available(), isTextType(type));
  }

  public Blob createBlobStream(InputStream in, TdsConnection2 connection) throws IOException {
    return new TdsByteStream(in, in.available());
  }

  public TdsStatement createResultSet(TdsConnection2 connection, int resultSetType, int resultSetConcurrency) throws java.sql.SQLException {
    return new TdsStatement2(connection, resultSetType, resultSetConcurrency);
  }

  public CallableStatementBase createScrollStatement(TdsConnection2 connection, String sql, int resultSetType, int resultSetConcurrency)
    throws java.sql.SQLException {
    return new TdsCallableStatement(connection, sql, resultSetType, resultSetConcurrency);
  }

  public TdsPreparedStatement prepareScrollStatement(TdsConnection2 connection, String sql, int resultSetType, int resultSetConcurrency)
    throws java.sql.SQLException {
    return new TdsPreparedStatementImpl(connection, sql, resultSetType, resultSetConcurrency, 2);
  }

  public XaConnectionBase createDTCConnection(DTCDataSource ds, Properties p) throws java.sql.SQLException {
    return new DTCConnection(ds, p);
  }
  
  public TdsXAConnection createXAConnection(XDataSource ds, Properties p) throws java.sql.SQLException {
    return new TdsDataSourceConnection(ds, p);
  }

  /**
   * Create an SQLException.
   */
  public java.sql.SQLException createException(TdsConnection2 connection, Throwable cause) {
    // An exception already of the driver's type is returned as is and is not traced a second time.
    if (cause instanceof TdsSqlException) {
      return (TdsSqlException)cause;
    }
    // Errors are rethrown instead of wrapped, so this method can throw rather than return.
    if (cause instanceof Error) {
      throw (Error)cause;
    }
    TdsSqlException t = new TdsSqlException(cause);
    notifyException(connection, t);
    return t;
  }

  public java.sql.SQLException createSqlErrorCause(TdsConnection2 connection, String reason, String state, Throwable cause) {
    if (cause instanceof TdsSqlException) {
      return (TdsSqlException)cause;
    }
    if (cause instanceof Error) {
      throw (Error)cause;
    }
    TdsSqlException t = new TdsSqlException(reason, state, cause);
    notifyException(connection, t);
    return t;
  }

  /**
   * No pass-through of existing exceptions here; every call builds and traces a new one.
   */
  public java.sql.SQLException createServerError(TdsConnection2 connection, String messageText, String sqlState, int severity, int number, int line, String procedure, int state) {
    TdsSqlException t = new TdsSqlException(messageText, sqlState, severity, number, line, procedure, state);
    notifyException(connection, t);
    return t;
  }

  public java.sql.SQLException createSqlError(TdsConnection2 connection, String messageText, String sqlState) {
    TdsSqlException t = new TdsSqlException(messageText, sqlState, null);
    notifyException(connection, t);
    return t;
  }

  /**
   * When connection is null the trace is skipped and the exception is still returned.
   */
  private void notifyException(TdsConnection2 connection, TdsSqlException t) {
    if (connection != null) {
      connection.driver.traceError(t, connection);
    }
  }

}
