/*
 * Wraps a driver PreparedStatement that ProxyConnection hands out, so that every call first checks
 * that the owning proxy connection is still open. Once that connection has been closed and its
 * physical connection returned to the pool, a call throws SQLState 08S01 instead of reaching the
 * driver statement. Parameter setters and execute methods forward their arguments unchanged to the
 * delegate field inherited from ProxyStatement, which is cast to PreparedStatement on each call.
 * executeQuery and getMetaData wrap the driver's results in g and d together with the connection,
 * while getParameterMetaData returns the driver's object as is.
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
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Mimics a prepared statement but really calls out to a real one.
 */
public class ProxyPreparedStatement extends ProxyStatement implements PreparedStatement {

   /**
    * ProxyConnection builds this only from a driver PreparedStatement, which keeps the cast in
    * every method valid.
    */
   public ProxyPreparedStatement(ProxyConnection connection, PreparedStatement delegate) {
      super(connection, delegate);
   }

   public void addBatch() throws SQLException {
      // checkOpen runs before the delegate is touched, so the driver statement, which outlives the
      // proxy connection's close, is never used on a connection that may already serve another
      // caller.
      connection.checkOpen();
      ((PreparedStatement) delegate).addBatch();
   }

   public void clearParameters() throws SQLException {
      // Clears only the driver statement's parameters. Batched entries remain until clearBatch,
      // which is inherited from ProxyStatement.
      connection.checkOpen();
      ((PreparedStatement) delegate).clearParameters();
   }

   public boolean execute() throws SQLException {
      // Only the driver's boolean comes back. A result set is then fetched through the inherited
      // getResultSet, which does its own wrapping.
      connection.checkOpen();
      return ((PreparedStatement) delegate).execute();
   }

   public ResultSet executeQuery() throws SQLException {
      connection.checkOpen();
      // The g wrapper receives this proxy, not the driver statement, together with the proxy
      // connection.
      ResultSet rs = ((PreparedStatement) delegate).executeQuery();
      return new g(connection, this, rs);
   }

   public int executeUpdate() throws SQLException {
      connection.checkOpen();
      // The update count is passed through unchanged.
      return ((PreparedStatement) delegate).executeUpdate();
   }

   public ResultSetMetaData getMetaData() throws SQLException {
      connection.checkOpen();
      // The driver's metadata goes into d along with the proxy connection, so callers never get
      // the driver object directly.
      ResultSetMetaData md = ((PreparedStatement) delegate).getMetaData();
      return new d(connection, md);
   }

   public void setArray(int i, Array x) throws SQLException {
      // The parameter index i is passed as is, counting from 1 as in JDBC.
      connection.checkOpen();
      ((PreparedStatement) delegate).setArray(i, x);
   }

   public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
      // The stream and its length go straight to the driver, which reads the stream when it
      // chooses. The caller must keep the stream open until execution.
      connection.checkOpen();
      ((PreparedStatement) delegate).setAsciiStream(parameterIndex, x, length);
   }

   public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
      connection.checkOpen();
      ((PreparedStatement) delegate).setBigDecimal(parameterIndex, x);
   }

   public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
      // The same ownership rule as for setAsciiStream applies: the stream must remain readable
      // until the statement runs.
      connection.checkOpen();
      ((PreparedStatement) delegate).setBinaryStream(parameterIndex, x, length);
   }

   public void setBlob(int i, Blob x) throws SQLException {
      connection.checkOpen();
      ((PreparedStatement) delegate).setBlob(i, x);
   }

   public void setBoolean(int parameterIndex, boolean x) throws SQLException {
      connection.checkOpen();
      ((PreparedStatement) delegate).setBoolean(parameterIndex, x);
   }

   public void setByte(int parameterIndex, byte x) throws SQLException {
      connection.checkOpen();
      ((PreparedStatement) delegate).setByte(parameterIndex, x);
   }

   public void setBytes(int parameterIndex, byte[] x) throws SQLException {
      connection.checkOpen();
      ((PreparedStatement) delegate).setBytes(parameterIndex, x);
   }

   public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
      // The reader is handed to the driver without being read or buffered here.
      connection.checkOpen();
      ((PreparedStatement) delegate).setCharacterStream(parameterIndex, reader, length);
   }

   public void setClob(int i, Clob x) throws SQLException {
      connection.checkOpen();
      ((PreparedStatement) delegate).setClob(i, x);
   }

   public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
      // The Calendar goes to the driver unchanged and is used there to interpret the date.
      connection.checkOpen();
      ((PreparedStatement) delegate).setDate(parameterIndex, x, cal);
   }

   public void setDate(int parameterIndex, Date x) throws SQLException {
      connection.checkOpen();
      ((PreparedStatement) delegate).setDate(parameterIndex, x);
   }

   public void setDouble(int parameterIndex, double x) throws SQLException {
      connection.checkOpen();
      ((PreparedStatement) delegate).setDouble(parameterIndex, x);
   }

   public void setFloat(int parameterIndex, float x) throws SQLException {
      connection.checkOpen();
      ((PreparedStatement) delegate).setFloat(parameterIndex, x);
   }

   public void setInt(int parameterIndex, int x) throws SQLException {
      connection.checkOpen();
      ((PreparedStatement) delegate).setInt(parameterIndex, x);
   }

   public void setLong(int parameterIndex, long x) throws SQLException {
      connection.checkOpen();
      ((PreparedStatement) delegate).setLong(parameterIndex, x);
   }

   public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException {
      // The typeName form, used for user-defined and REF types, forwards all three arguments.
      connection.checkOpen();
      ((PreparedStatement) delegate).setNull(paramIndex, sqlType, typeName);
   }

   public void setNull(int parameterIndex, int sqlType) throws SQLException {
      connection.checkOpen();
      ((PreparedStatement) delegate).setNull(parameterIndex, sqlType);
   }

   public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
      connection.checkOpen();
      ((PreparedStatement) delegate).setObject(parameterIndex, x, targetSqlType);
   }

   public void setObject(int parameterIndex, Object x) throws SQLException {
      connection.checkOpen();
      ((PreparedStatement) delegate).setObject(parameterIndex, x);
   }

   public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException {
      // The scale is passed straight through. Only the driver decides how to apply it.
      connection.checkOpen();
      ((PreparedStatement) delegate).setObject(parameterIndex, x, targetSqlType, scale);
   }

   public void setRef(int i, Ref x) throws SQLException {
      connection.checkOpen();
      ((PreparedStatement) delegate).setRef(i, x);
   }

   public void setShort(int parameterIndex, short x) throws SQLException {
      connection.checkOpen();
      ((PreparedStatement) delegate).setShort(parameterIndex, x);
   }

   public void setString(int parameterIndex, String x) throws SQLException {
      connection.checkOpen();
      ((PreparedStatement) delegate).setString(parameterIndex, x);
   }

   public void setTime(int parameterIndex, Time x) throws SQLException {
      connection.checkOpen();
      ((PreparedStatement) delegate).setTime(parameterIndex, x);
   }

   public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
      // Same as the two-argument form, but with a Calendar that the driver uses for the time zone.
      connection.checkOpen();
      ((PreparedStatement) delegate).setTime(parameterIndex, x, cal);
   }

   public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
      connection.checkOpen();
      ((PreparedStatement) delegate).setTimestamp(parameterIndex, x, cal);
   }

   public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
      connection.checkOpen();
      ((PreparedStatement) delegate).setTimestamp(parameterIndex, x);
   }

   public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
      // Forwarded unchanged. What the driver does with it is up to the driver.
      connection.checkOpen();
      ((PreparedStatement) delegate).setUnicodeStream(parameterIndex, x, length);
   }

    /**
    * @param parameterIndex a column index; the first column is 1, the second
    *                       column is 2, ...
    * @param x              a URL object that represents the SQL <code>DATALINK</code> value to
    *                       be set as a parameter value in the parameter placeholder
    * @throws java.sql.SQLException if a database access error occurs or if there is a problem with
    *                               the URL
    */
   public void setURL(int parameterIndex, URL x) throws SQLException {
      // The URL object is forwarded as given, without conversion.
      connection.checkOpen();
      ((PreparedStatement) delegate).setURL(parameterIndex, x);
   }

    /**
    * @return the description of a <code>PreparedStatement</code> object's parameters
    * @throws java.sql.SQLException if a database access error occurs
    */
   public ParameterMetaData getParameterMetaData() throws SQLException{
      connection.checkOpen();
      // The result is not wrapped, so calls on the returned metadata skip the checkOpen guard.
      return ((PreparedStatement)delegate).getParameterMetaData();
   }
}
