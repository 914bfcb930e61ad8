/*
 * Adds JDBC 4 callable-statement methods on top of the inherited statement. Each name-based
 * overload turns the name into an index with findNamedParamIndex and delegates to the index form.
 * The index forms map RowId, NClob, SQLXML, national strings and streams without a length or with
 * a long length onto existing setters and getters. connection.unicodeStrings chooses between the
 * national-character binding and the plain one, and a statement counts as closed once its
 * connection is null, which also gates the poolable flag.
 */
package com.inet.tds;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;

public final class TdsCallableStatement3 extends TdsCallableStatement implements CallableStatement {
   /**
    * Poolable hint, true until setPoolable changes it; it can be read or set only while the
    * statement is open.
    */
   private boolean poolable = true;

   TdsCallableStatement3(TdsConnection connection, String sql) throws SQLException {
      super(connection, sql);
   }

   TdsCallableStatement3(TdsConnection connection, String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
      super(connection, sql, resultSetType, resultSetConcurrency);
   }

   public final RowId getRowId(int parameterIndex) throws SQLException {
      // Reads the same parameter twice, once as bytes and once as an object, and wraps both in a
      // TdsRowId.
      return new TdsRowId(this.getBytes(parameterIndex), this.getObject(parameterIndex));
   }

   public final RowId getRowId(String parameterName) throws SQLException {
      return this.getRowId(this.findNamedParamIndex(parameterName));
   }

   public final void setRowId(String parameterName, RowId rowId) throws SQLException {
      this.setRowId(this.findNamedParamIndex(parameterName), rowId);
   }

   public final void setNString(String parameterName, String value) throws SQLException {
      this.setNString(this.findNamedParamIndex(parameterName), value);
   }

   public final void setNCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
      this.setNCharacterStream(this.findNamedParamIndex(parameterName), reader, length);
   }

   public final void setNClob(String parameterName, NClob clob) throws SQLException {
      this.setNClob(this.findNamedParamIndex(parameterName), clob);
   }

   public final void setClob(String parameterName, Reader reader, long length) throws SQLException {
      this.setClob(this.findNamedParamIndex(parameterName), reader, length);
   }

   public final void setBlob(String parameterName, InputStream stream, long length) throws SQLException {
      this.setBlob(this.findNamedParamIndex(parameterName), stream, length);
   }

   public final void setNClob(String parameterName, Reader reader, long length) throws SQLException {
      // Takes the same route as setClob, so no national-character binding is chosen here.
      this.setClob(this.findNamedParamIndex(parameterName), reader, length);
   }

   /**
    * A NULL value yields null rather than an empty NClob.
    */
   public final NClob getNClob(int parameterIndex) throws SQLException {
      String value;
      if ((value = this.getString(parameterIndex)) == null) {
         return null;
      } else {
         return new TdsNClob(value);
      }
   }

   public final NClob getNClob(String parameterName) throws SQLException {
      return this.getNClob(this.findNamedParamIndex(parameterName));
   }

   public final void setSQLXML(String parameterName, SQLXML xml) throws SQLException {
      this.setSQLXML(this.findNamedParamIndex(parameterName), xml);
   }

   /**
    * A NULL value yields null; otherwise the string is wrapped as the XML content.
    */
   public final SQLXML getSQLXML(int parameterIndex) throws SQLException {
      String value;
      if ((value = this.getString(parameterIndex)) != null) {
         return new TdsSQLXML(value);
      } else {
         return null;
      }
   }

   public final SQLXML getSQLXML(String parameterName) throws SQLException {
      return this.getSQLXML(this.findNamedParamIndex(parameterName));
   }

   /**
    * A null rowId binds SQL NULL with type -8, which is Types.ROWID; a TdsRowId is bound from its
    * value field through setObject, and any other RowId is bound from its bytes.
    */
   public final void setRowId(int parameterIndex, RowId rowId) throws SQLException {
      if (rowId == null) {
         super.setNull(parameterIndex, -8);
      } else if (rowId instanceof TdsRowId) {
         this.setObject(parameterIndex, ((TdsRowId)rowId).value);
      } else {
         this.setBytes(parameterIndex, rowId.getBytes());
      }
   }

   /**
    * With unicodeStrings the value is bound directly with type -9, which is Types.NVARCHAR;
    * otherwise it goes through plain setString.
    */
   public final void setNString(int parameterIndex, String value) throws SQLException {
      if (this.connection.unicodeStrings) {
         this.bindParam(parameterIndex, value, 0, -9);
      } else {
         this.setString(parameterIndex, value);
      }
   }

   /**
    * With unicodeStrings the reader is bound with type -22348; otherwise the length is narrowed to
    * int and handed to the inherited setCharacterStream.
    */
   public final void setNCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
      if (this.connection.unicodeStrings) {
         this.bindParam(parameterIndex, reader, 0, -22348);
      } else {
         this.setCharacterStream(parameterIndex, reader, (int)length);
      }
   }

   /**
    * A null clob binds a null stream of length 0 with type 2005, Types.CLOB. With unicodeStrings
    * the character stream is bound; otherwise the ASCII stream is bound as type -1,
    * Types.LONGVARCHAR, both with the clob length narrowed to int.
    */
   public final void setNClob(int parameterIndex, NClob clob) throws SQLException {
      if (clob == null) {
         this.setStreamParam(parameterIndex, (InputStream)null, 0, 2005);
      } else if (this.connection != null && this.connection.unicodeStrings) {
         this.bindParam(parameterIndex, clob.getCharacterStream(), (int)clob.length(), -22348);
      } else {
         this.setStreamParam(parameterIndex, clob.getAsciiStream(), (int)clob.length(), -1);
      }
   }

   /**
    * A null reader becomes a null Clob; otherwise the long-length character stream path applies,
    * including its range check.
    */
   public final void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
      if (reader == null) {
         this.setClob(parameterIndex, (Clob)null);
      } else {
         this.setCharacterStream(parameterIndex, reader, length);
      }
   }

   /**
    * A null stream becomes a null Blob; otherwise the stream is wrapped in a StreamBlob of the
    * given length, and an IOException raised while building it is rethrown as an SQLException.
    */
   public final void setBlob(int parameterIndex, InputStream stream, long length) throws SQLException {
      if (stream == null) {
         this.setBlob(parameterIndex, (Blob)null);
      } else {
         try {
            this.setBlob(parameterIndex, new StreamBlob(stream, length));
         } catch (IOException e) {
            throw TdsDriver.connectionFactory.createException(this.connection, e);
         }
      }
   }

   public final void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
      this.setClob(parameterIndex, reader, length);
   }

   /**
    * A null xml binds SQL NULL typed 2009, Types.SQLXML; otherwise its text goes through
    * setNString, so unicodeStrings decides the binding.
    */
   public final void setSQLXML(int parameterIndex, SQLXML xml) throws SQLException {
      if (xml == null) {
         super.setNull(parameterIndex, 2009);
      } else {
         this.setNString(parameterIndex, xml.getString());
      }
   }

   /**
    * On a closed statement this throws with state 01000 and leaves the flag unchanged.
    */
   public final void setPoolable(boolean poolable) throws SQLException {
      if (this.isClosed()) {
         throw TdsDriver.connectionFactory.createException(this.connection, "CallableStatement is already closed.", "01000");
      } else {
         this.poolable = poolable;
      }
   }

   public final boolean isPoolable() throws SQLException {
      if (this.isClosed()) {
         throw TdsDriver.connectionFactory.createException(this.connection, "CallableStatement is already closed.", "01000");
      } else {
         return this.poolable;
      }
   }

   /**
    * setPoolable and isPoolable rely on this test to refuse work on a closed statement.
    */
   public final boolean isClosed() {
      return this.connection == null;
   }

   /**
    * Returns this statement itself when it is an instance of iface, since nothing else is wrapped;
    * otherwise it throws with state 01000.
    */
   public final Object unwrap(Class iface) throws SQLException {
      if (this.isWrapperFor(iface)) {
         return this;
      } else {
         throw TdsDriver.connectionFactory.createException(this.connection, this.getClass().getName() + " does not implements " + iface.getName() + ".", "01000");
      }
   }

   /**
    * True for this class and every superclass or interface it has, e.g. CallableStatement.class
    * and PreparedStatement.class.
    */
   public final boolean isWrapperFor(Class iface) {
      return iface.isAssignableFrom(this.getClass());
   }

   /**
    * A NULL value yields null; otherwise a reader over the string value is returned.
    */
   public final Reader getCharacterStream(int parameterIndex) throws SQLException {
      String value;
      if ((value = this.getString(parameterIndex)) == null) {
         return null;
      } else {
         return new StringReader(value);
      }
   }

   public final Reader getCharacterStream(String parameterName) throws SQLException {
      return this.getCharacterStream(this.findNamedParamIndex(parameterName));
   }

   /**
    * The national variants here return exactly what the plain getters return.
    */
   public final Reader getNCharacterStream(int parameterIndex) throws SQLException {
      return this.getCharacterStream(parameterIndex);
   }

   public final Reader getNCharacterStream(String parameterName) throws SQLException {
      return this.getCharacterStream(parameterName);
   }

   public final String getNString(int parameterIndex) throws SQLException {
      return this.getString(parameterIndex);
   }

   public final String getNString(String parameterName) throws SQLException {
      return this.getString(parameterName);
   }

   public final void setBlob(String parameterName, Blob blob) throws SQLException {
      this.setBlob(this.findNamedParamIndex(parameterName), blob);
   }

   public final void setClob(String parameterName, Clob clob) throws SQLException {
      this.setClob(this.findNamedParamIndex(parameterName), clob);
   }

   public final void setAsciiStream(String parameterName, InputStream stream, long length) throws SQLException {
      this.setAsciiStream(this.findNamedParamIndex(parameterName), stream, length);
   }

   public final void setAsciiStream(String parameterName, InputStream stream) throws SQLException {
      // -1 is an int literal, so these calls reach the inherited int-length overloads directly and
      // skip the long-length range check.
      this.setAsciiStream(this.findNamedParamIndex(parameterName), stream, -1);
   }

   public final void setBinaryStream(String parameterName, InputStream stream, long length) throws SQLException {
      this.setBinaryStream(this.findNamedParamIndex(parameterName), stream, length);
   }

   public final void setBinaryStream(String parameterName, InputStream stream) throws SQLException {
      this.setBinaryStream(this.findNamedParamIndex(parameterName), stream, -1);
   }

   /**
    * Without a length, setBlob goes to setBinaryStream instead of building a StreamBlob.
    */
   public final void setBlob(String parameterName, InputStream stream) throws SQLException {
      this.setBinaryStream(this.findNamedParamIndex(parameterName), stream);
   }

   public final void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
      this.setCharacterStream(this.findNamedParamIndex(parameterName), reader, length);
   }

   public final void setCharacterStream(String parameterName, Reader reader) throws SQLException {
      this.setCharacterStream(this.findNamedParamIndex(parameterName), reader, -1);
   }

   public final void setClob(String parameterName, Reader reader) throws SQLException {
      this.setCharacterStream(this.findNamedParamIndex(parameterName), reader);
   }

   public final void setNCharacterStream(String parameterName, Reader reader) throws SQLException {
      this.setNCharacterStream(this.findNamedParamIndex(parameterName), reader);
   }

   public final void setNClob(String parameterName, Reader reader) throws SQLException {
      this.setNClob(this.findNamedParamIndex(parameterName), reader);
   }

   /**
    * The long-length forms reject lengths above Integer.MAX_VALUE with state 01000 and then narrow
    * to int; e.g. 3000000000L is rejected, while 4096L passes as 4096 and -1L passes as -1.
    */
   public final void setAsciiStream(int parameterIndex, InputStream stream, long length) throws SQLException {
      if (length > 2147483647L) {
         throw TdsDriver.connectionFactory.createException(this.connection, "The length parameter is out of range. The maximum value allowed is Integer.MAX_VALUE", "01000");
      } else {
         this.setAsciiStream(parameterIndex, stream, (int)length);
      }
   }

   public final void setAsciiStream(int parameterIndex, InputStream stream) throws SQLException {
      this.setAsciiStream(parameterIndex, stream, -1);
   }

   public final void setBinaryStream(int parameterIndex, InputStream stream, long length) throws SQLException {
      if (length > 2147483647L) {
         throw TdsDriver.connectionFactory.createException(this.connection, "The length parameter is out of range. The maximum value allowed is Integer.MAX_VALUE", "01000");
      } else {
         this.setBinaryStream(parameterIndex, stream, (int)length);
      }
   }

   public final void setBinaryStream(int parameterIndex, InputStream stream) throws SQLException {
      this.setBinaryStream(parameterIndex, stream, -1);
   }

   /**
    * Like the named form, this binds the stream as binary with length -1 instead of building a
    * StreamBlob.
    */
   public final void setBlob(int parameterIndex, InputStream stream) throws SQLException {
      this.setBinaryStream(parameterIndex, stream, -1);
   }

   public final void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
      if (length > 2147483647L) {
         throw TdsDriver.connectionFactory.createException(this.connection, "The length parameter is out of range. The maximum value allowed is Integer.MAX_VALUE", "01000");
      } else {
         this.setCharacterStream(parameterIndex, reader, (int)length);
      }
   }

   public final void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
      this.setCharacterStream(parameterIndex, reader, -1);
   }

   /**
    * Binds the reader as a character stream with length -1, so a null reader does not take the
    * null Clob branch of setClob.
    */
   public final void setClob(int parameterIndex, Reader reader) throws SQLException {
      this.setCharacterStream(parameterIndex, reader, -1);
   }

   public final void setNCharacterStream(int parameterIndex, Reader reader) throws SQLException {
      // -1L selects the long overload above, so in the non-unicode path the length reaches
      // setCharacterStream as -1.
      this.setNCharacterStream(parameterIndex, reader, -1L);
   }

   public final void setNClob(int parameterIndex, Reader reader) throws SQLException {
      // Goes through setClob's null check, so a null reader binds a null Clob.
      this.setClob(parameterIndex, reader, -1L);
   }
}
