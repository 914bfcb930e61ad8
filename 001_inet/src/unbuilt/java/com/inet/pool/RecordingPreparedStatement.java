/*
 * Wraps a PreparedStatement handed out through a ProxyConnection and mirrors every parameter value
 * set on it in a zero-based Vector. Each public method except the constructor first calls
 * connection.checkOpen() and then delegates to the wrapped statement held in the inherited
 * statement field. Setters forward the call before recording the value, so a setter that throws
 * leaves the record unchanged. The three execute methods mark the connection active for the
 * duration of the call and retry once when checkFailover accepts the SQLException. Result sets and
 * result metadata are returned inside pool wrappers that keep a reference to the same connection.
 */
package com.inet.pool;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Vector;

/**
 * Wraps a PreparedStatement and records the values of all set parameters.
 */
public class RecordingPreparedStatement extends PooledStatement implements PreparedStatement {
  /**
   * Slot i holds the value last set for JDBC parameter i+1, and the Vector grows on demand from a
   * capacity of 2. Slots never set and slots set through setNull both hold null, so the two cannot
   * be told apart.
   */
  Vector parameterValues = new Vector(2);
  /**
   * SQL text given at construction, stored unchanged.
   */
  String sql;

  /**
   * Converts the JDBC 1-based index to a Vector index and pads with nulls when needed, so
   * parameterIndex must be at least 1. For example, on an empty Vector, parameterIndex 3 becomes
   * 2; since size 0 <= 2, setSize(3) gives [null, null, null] and the value then goes into slot 2.
   * Setting parameter 1 afterwards only overwrites slot 0 and leaves the size at 3.
   */
  private void recordParameter(Object value, int parameterIndex) {
    parameterIndex = parameterIndex - 1;
    if (parameterValues.size() <= parameterIndex) {
      parameterValues.setSize(parameterIndex + 1);
    }
    parameterValues.set(parameterIndex, value);
  }

  /**
   * The connection and wrapped statement go to the superclass; the checkOpen, active and
   * checkFailover calls below all act on that connection.
   */
  public RecordingPreparedStatement(ProxyConnection connection, PreparedStatement stmt, String sql) {
    super(connection, stmt);
    this.sql = sql;
  }

  public void addBatch() throws SQLException {
    // Adding to a batch leaves parameterValues as it is, so the recorded values still reflect the
    // last set calls after the batch entry is added.
    connection.checkOpen();
    ((PreparedStatement)statement).addBatch();
  }

  /**
   * The wrapped statement's parameters are cleared, and so are the values in parameterValues.
   */
  public void clearParameters() throws SQLException {
    connection.checkOpen();
    ((PreparedStatement)statement).clearParameters();
    // Runs only after the wrapped clearParameters returns normally; if that call throws, the old
    // recorded values remain.
    parameterValues.clear();
  }

  public boolean execute() throws SQLException {
    connection.checkOpen();
    try {
      // The active flag is raised before execution and lowered in the finally block, so it is
      // false again after a normal return, a rethrown exception or a retry.
      connection.active = true;
      try {
        // On an SQLException the same wrapped statement is executed at most once more, and only
        // when checkFailover returns true. An exception from that second attempt propagates
        // without further handling. If checkFailover returns false, the original exception is
        // rethrown.
        return ((PreparedStatement)statement).execute();
      } catch (SQLException e) {
        // retry once if the connection could fail over
        if (connection.checkFailover((SQLException)e)) {
          return ((PreparedStatement)statement).execute();
        }
        throw e;
      }
    } finally {
      connection.active = false;
    }
  }

  public ResultSet executeQuery() throws SQLException {
    connection.checkOpen();
    try {
      connection.active = true;
      try {
        ResultSet result = ((PreparedStatement)statement).executeQuery();
        // The wrapper receives both the connection and this statement, so the result set can refer
        // back to the statement that produced it.
        return new PooledResultSet(connection, this, result);
      } catch (SQLException e) {
        // Same single-retry rule as execute(): the retry reuses the wrapped statement, and its
        // result is wrapped the same way as a first-attempt result.
        if (connection.checkFailover(e)) {
          ResultSet result = ((PreparedStatement)statement).executeQuery();
          return new PooledResultSet(connection, this, result);
        }
        throw e;
      }
    } finally {
      connection.active = false;
    }
  }

  public int executeUpdate() throws SQLException {
    connection.checkOpen();
    try {
      connection.active = true;
      try {
        // The update count comes straight from the wrapped statement, with the same single retry
        // under checkFailover as the other execute methods.
        return ((PreparedStatement)statement).executeUpdate();
      } catch (SQLException e) {
        if (connection.checkFailover((SQLException)e)) {
          return ((PreparedStatement)statement).executeUpdate();
        }
        throw e;
      }
    } finally {
      connection.active = false;
    }
  }

  public ResultSetMetaData getMetaData() throws SQLException {
    connection.checkOpen();
    ResultSetMetaData rsMetaData = ((PreparedStatement)statement).getMetaData();
    // Metadata is wrapped with the connection, unlike getParameterMetaData below, which returns
    // the driver object directly.
    return new WrappedResultSetMetaData(connection, rsMetaData);
  }

  public void setArray(int parameterIndex, Array x) throws SQLException {
    connection.checkOpen();
    ((PreparedStatement)statement).setArray(parameterIndex, x);
    // The value is recorded only after the wrapped setter returns, so a rejected value never
    // appears in parameterValues.
    recordParameter(x, parameterIndex);
  }

  public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
    connection.checkOpen();
    ((PreparedStatement)statement).setAsciiStream(parameterIndex, x, length);
    // The stream reference itself is recorded, not its contents; the same holds for the Reader and
    // the other stream setters.
    recordParameter(x, parameterIndex);
  }

  public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
    connection.checkOpen();
    ((PreparedStatement)statement).setBigDecimal(parameterIndex, x);
    recordParameter(x, parameterIndex);
  }

  public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
    connection.checkOpen();
    ((PreparedStatement)statement).setBinaryStream(parameterIndex, x, length);
    recordParameter(x, parameterIndex);
  }

  public void setBlob(int parameterIndex, Blob x) throws SQLException {
    connection.checkOpen();
    ((PreparedStatement)statement).setBlob(parameterIndex, x);
    recordParameter(x, parameterIndex);
  }

  public void setBoolean(int parameterIndex, boolean x) throws SQLException {
    connection.checkOpen();
    ((PreparedStatement)statement).setBoolean(parameterIndex, x);
    // Primitive arguments are boxed before recording because the Vector stores only objects; the
    // byte, double, float, int, long and short setters do the same.
    recordParameter(new Boolean(x), parameterIndex);
  }

  public void setByte(int parameterIndex, byte x) throws SQLException {
    connection.checkOpen();
    ((PreparedStatement)statement).setByte(parameterIndex, x);
    recordParameter(new Byte(x), parameterIndex);
  }

  public void setBytes(int parameterIndex, byte[] x) throws SQLException {
    connection.checkOpen();
    ((PreparedStatement)statement).setBytes(parameterIndex, x);
    recordParameter(x, parameterIndex);
  }

  public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
    connection.checkOpen();
    ((PreparedStatement)statement).setCharacterStream(parameterIndex, reader, length);
    recordParameter(reader, parameterIndex);
  }

  public void setClob(int parameterIndex, Clob x) throws SQLException {
    connection.checkOpen();
    ((PreparedStatement)statement).setClob(parameterIndex, x);
    recordParameter(x, parameterIndex);
  }

  public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
    connection.checkOpen();
    ((PreparedStatement)statement).setDate(parameterIndex, x, cal);
    // The Calendar argument is passed to the driver but not recorded; only the Date is kept. The
    // Time and Timestamp overloads with a Calendar behave the same way.
    recordParameter(x, parameterIndex);
  }

  public void setDate(int parameterIndex, Date x) throws SQLException {
    connection.checkOpen();
    ((PreparedStatement)statement).setDate(parameterIndex, x);
    recordParameter(x, parameterIndex);
  }

  public void setDouble(int parameterIndex, double x) throws SQLException {
    connection.checkOpen();
    ((PreparedStatement)statement).setDouble(parameterIndex, x);
    recordParameter(new Double(x), parameterIndex);
  }

  public void setFloat(int parameterIndex, float x) throws SQLException {
    connection.checkOpen();
    ((PreparedStatement)statement).setFloat(parameterIndex, x);
    recordParameter(new Float(x), parameterIndex);
  }

  public void setInt(int parameterIndex, int x) throws SQLException {
    connection.checkOpen();
    ((PreparedStatement)statement).setInt(parameterIndex, x);
    recordParameter(new Integer(x), parameterIndex);
  }

  public void setLong(int parameterIndex, long x) throws SQLException {
    connection.checkOpen();
    ((PreparedStatement)statement).setLong(parameterIndex, x);
    recordParameter(new Long(x), parameterIndex);
  }

  public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
    connection.checkOpen();
    ((PreparedStatement)statement).setNull(parameterIndex, sqlType, typeName);
    // Both setNull overloads record null and drop sqlType and typeName, so the recorded slot
    // carries no type information.
    recordParameter(null, parameterIndex);
  }

  public void setNull(int parameterIndex, int sqlType) throws SQLException {
    connection.checkOpen();
    ((PreparedStatement)statement).setNull(parameterIndex, sqlType);
    recordParameter(null, parameterIndex);
  }

  public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
    connection.checkOpen();
    ((PreparedStatement)statement).setObject(parameterIndex, x, targetSqlType);
    // Only the object is recorded; targetSqlType and, in the four-argument overload, scale are
    // passed to the driver but not kept.
    recordParameter(x, parameterIndex);
  }

  public void setObject(int parameterIndex, Object x) throws SQLException {
    connection.checkOpen();
    ((PreparedStatement)statement).setObject(parameterIndex, x);
    recordParameter(x, parameterIndex);
  }

  public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException {
    connection.checkOpen();
    ((PreparedStatement)statement).setObject(parameterIndex, x, targetSqlType, scale);
    recordParameter(x, parameterIndex);
  }

  public void setRef(int parameterIndex, Ref x) throws SQLException {
    connection.checkOpen();
    ((PreparedStatement)statement).setRef(parameterIndex, x);
    recordParameter(x, parameterIndex);
  }

  public void setShort(int parameterIndex, short x) throws SQLException {
    connection.checkOpen();
    ((PreparedStatement)statement).setShort(parameterIndex, x);
    recordParameter(new Short(x), parameterIndex);
  }

  public void setString(int parameterIndex, String x) throws SQLException {
    connection.checkOpen();
    ((PreparedStatement)statement).setString(parameterIndex, x);
    recordParameter(x, parameterIndex);
  }

  public void setTime(int parameterIndex, Time x) throws SQLException {
    connection.checkOpen();
    ((PreparedStatement)statement).setTime(parameterIndex, x);
    recordParameter(x, parameterIndex);
  }

  public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
    connection.checkOpen();
    ((PreparedStatement)statement).setTime(parameterIndex, x, cal);
    recordParameter(x, parameterIndex);
  }

  public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
    connection.checkOpen();
    ((PreparedStatement)statement).setTimestamp(parameterIndex, x, cal);
    recordParameter(x, parameterIndex);
  }

  public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
    connection.checkOpen();
    ((PreparedStatement)statement).setTimestamp(parameterIndex, x);
    recordParameter(x, parameterIndex);
  }

  public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
    connection.checkOpen();
    ((PreparedStatement)statement).setUnicodeStream(parameterIndex, x, length);
    recordParameter(x, parameterIndex);
  }

  public void setURL(int parameterIndex, URL x) throws SQLException {
    connection.checkOpen();
    ((PreparedStatement)statement).setURL(parameterIndex, x);
    recordParameter(x, parameterIndex);
  }

  public java.sql.ParameterMetaData getParameterMetaData() throws SQLException {
    connection.checkOpen();
    // The parameter metadata is returned as the driver produced it, without a pool wrapper.
    return ((PreparedStatement)statement).getParameterMetaData();
  }
}
