/*
 * Adds the JDBC 4 and 4.1 methods to the driver's callable statement: RowId, NClob, SQLXML,
 * N-string, stream overloads, the poolable flag and wrapper checks. Getters build their results
 * from inherited getters such as getClob, getString, getBytes and getObject, then wrap them.
 * Setters turn their argument into a plain string or bytes, a BlobImpl or OraClob, or a direct
 * bindings entry before using the inherited setters. The long-length stream setters reject lengths
 * above Integer.MAX_VALUE, and the forms without a length pass -1. isPoolable and setPoolable
 * depend on the inherited closed state.
 */
package com.inet.ora;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Types;

/**
 * JDBC 4 additions on top of OraCallableStatement. Every name-based overload maps the name to a
 * parameter index through findParameterIndex and delegates to the index overload. The N-variants
 * behave like their plain counterparts.
 */
public final class CallableStatementImpl extends OraCallableStatement implements CallableStatement {

  /**
   * Starts true and is changed only by setPoolable; neither accessor works once the statement is
   * closed.
   */
  private boolean poolable=true;

  public CallableStatementImpl(OraConnection con, String sql) throws SQLException {
    super( con, sql );
  }

  @Override
  public final RowId getRowId(int parameterIndex) throws SQLException {
    // Both the raw bytes and the object form of the parameter are needed, and no RowId is returned
    // if either one is null.
    byte[] b = super.getBytes(parameterIndex);
    Object rid = super.getObject(parameterIndex);
    return (b!=null && rid!=null) ? new RowIdImpl(b, rid) : null;
  }

  @Override
  public final RowId getRowId(String parameterName) throws SQLException {
    return getRowId(super.findParameterIndex(parameterName));
  }

  @Override
  public final void setRowId(String parameterName, RowId x) throws SQLException {
    setRowId(super.findParameterIndex(parameterName), x);
  }

  @Override
  public final void setNString(String parameterName, String value) throws SQLException {
    // The N form goes to setString, so binding works the same as for plain strings.
    setString(super.findParameterIndex(parameterName), value);
  }

  @Override
  public final void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
    setNCharacterStream(super.findParameterIndex(parameterName), value, length);
  }

  @Override
  public final void setNClob(String parameterName, NClob value) throws SQLException {
    setNClob(super.findParameterIndex(parameterName), value);
  }

  @Override
  public final void setClob(String parameterName, Reader reader, long length) throws SQLException {
    setClob(super.findParameterIndex(parameterName), reader, length);
  }

  @Override
  public final void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
    setBlob(super.findParameterIndex(parameterName), inputStream, length);
  }

  @Override
  public final void setNClob(String parameterName, Reader reader, long length) throws SQLException {
    setNClob(super.findParameterIndex(parameterName), reader, length);
  }

  @Override
  public final NClob getNClob(int i) throws SQLException {
    // Wraps whatever Clob getClob returns so that it can be returned as an NClob.
    final Clob clob = getClob(i);
    return clob == null ? null : new NClobWrapper(clob);
  }

  @Override
  public final NClob getNClob(String parameterName) throws SQLException {
    return getNClob(super.findParameterIndex(parameterName));
  }

  @Override
  public final void setSQLXML(String parameterName, SQLXML sqlxml) throws SQLException {
    setSQLXML(super.findParameterIndex(parameterName), sqlxml);
  }

  @Override
  public final SQLXML getSQLXML(int i) throws SQLException {
    // The XML is the parameter's string value, and a null string gives a null SQLXML.
    final String xml = getString(i);
    return xml != null ? new OraSQLXML(xml) : null;
  }

  @Override
  public final SQLXML getSQLXML(String parameterName) throws SQLException {
    return getSQLXML(super.findParameterIndex(parameterName));
  }

  @Override
  public final String getNString(int parameterIndex) throws SQLException {
    return getString(parameterIndex);
  }

  @Override
  public final String getNString(String parameterName) throws SQLException {
    return getNString(super.findParameterIndex(parameterName));
  }

  @Override
  public final Reader getNCharacterStream(int parameterIndex) throws SQLException {
    return getCharacterStream(parameterIndex);
  }

  @Override
  public final Reader getNCharacterStream(String parameterName) throws SQLException {
    return getNCharacterStream(super.findParameterIndex(parameterName));
  }

  @Override
  public final Reader getCharacterStream(int parameterIndex) throws SQLException {
    // Reads through the parameter's Clob, so a null Clob gives a null Reader.
    final Clob clob = getClob(parameterIndex);
    return clob == null ? null : clob.getCharacterStream();
  }

  @Override
  public final Reader getCharacterStream(String parameterName) throws SQLException {
    return getCharacterStream(super.findParameterIndex(parameterName));
  }

  @Override
  public final void setBlob(String parameterName, Blob x) throws SQLException {
    setBlob(super.findParameterIndex(parameterName), x);
  }

  @Override
  public final void setClob(String parameterName, Clob x) throws SQLException {
    setClob(super.findParameterIndex(parameterName), x);
  }

  @Override
  public final void setRowId(int parameterIndex, RowId x) throws SQLException {
    // A RowIdImpl binds the object it holds; any other RowId binds its bytes.
    if (x == null) {
      setNull(parameterIndex, Types.ROWID);
    } else if (x instanceof RowIdImpl) {
      setObject(parameterIndex, ((RowIdImpl) x).object);
    } else {
      setBytes(parameterIndex, x.getBytes());
    }
  }
  
  public final void setNString(int parameterIndex, String value) throws SQLException {
    setString(parameterIndex, value);
  }

  public final void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
    // Binds the same way as setCharacterStream, with the length cut to int.
    setCharacterStream(parameterIndex, value, (int) length);
  }

  public final void setNClob(int parameterIndex, NClob value) throws SQLException {
    // null binds a VARCHAR null. PL/SQL calls, and values whose length connection.useLob accepts,
    // bind the NClob itself as a stream; all other values bind their whole text as a string.
    if (value == null) {
      setNull(parameterIndex, Types.VARCHAR);
    } else if(plsql || connection.useLob(plsql,(int) value.length())){
      hasStreams = true;
      // The bindings slots are 0-based, hence parameterIndex - 1; hasStreams records that a stream
      // value is now bound.
      bindings.setParam( parameterIndex - 1, 16, value, 0, 2011, 0 );
    }else{
      setString( parameterIndex, value.getSubString( 1, (int) value.length() ) );
    }
  }

  public final void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
    if (reader == null) {
      // A null reader goes to setCharacterStream; otherwise the reader and length are wrapped in
      // an OraClob and bound as a Clob.
      setCharacterStream(parameterIndex,reader);
    } else {
      setClob(parameterIndex, new OraClob( reader, length ) );
    }
  }

  public final void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
    // BlobImpl reads the whole stream at once, and a negative length reads to the end; any
    // failure, including an IOException, is rethrown as a connection error.
    try {
      if (inputStream == null) {
        setBinaryStream(parameterIndex,inputStream);
      } else {
        setBlob(parameterIndex, new BlobImpl(inputStream,(int)length));
      }
    } catch (Throwable e) {
      throw OraDriver.exceptionFactory.createConnectionError(connection, e);
    }
  }

  public final void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
    if (reader == null) {
      setNull(parameterIndex,Types.VARCHAR);
    } else {
      // Here the PL/SQL flag is only passed to useLob and does not by itself force stream binding,
      // unlike setNClob(int, NClob).
      if(connection.useLob(plsql,(int) length)){
        hasStreams = true;
        bindings.setParam( parameterIndex - 1, 16, new OraClob( reader, length ), 0, 2011, 0 );
      }else{
        // Reads at most length chars, and a reader that ends early gives a shorter string; for
        // example, length 10 with only 4 chars available binds a 4-char string.
        char[] chars=new char[(int) length];
        int pos=0;
        try{
          int n;
          // Stops when the buffer is full or read returns 0 or -1.
          while(pos<chars.length && (n=reader.read(chars,pos,chars.length-pos))>0){
            pos+=n;
          }
        } catch(IOException e){
          throw OraDriver.exceptionFactory.createConnectionError(connection, e);
        }
        setString(parameterIndex, new String(chars,0,pos));
      }
    }
  }

  public final void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
    if (xmlObject == null) {
      setNull(parameterIndex, Types.SQLXML);
    } else {
      // The XML is bound as its string value.
      setString(parameterIndex, xmlObject.getString());
    }
  }

  @Override
  public final void setPoolable(boolean poolable) throws SQLException {
    // Both poolable accessors throw with SQL state 01000 once the statement is closed.
    if(isClosed()) {
      throw OraDriver.exceptionFactory.createErrorWithState("PreparedStatement is already closed.", "01000");
    }
    this.poolable = poolable;
  }

  @Override
  public final boolean isPoolable() throws SQLException {
    if(isClosed()) {
      throw OraDriver.exceptionFactory.createErrorWithState("PreparedStatement is already closed.", "01000");
    }
    return poolable;
  }

  @Override
  public final boolean isClosed() {
    return closed;
  }

  @Override
  public final <T> T unwrap(Class<T> iface) throws SQLException {
    if (isWrapperFor(iface)) {
      // Returns this statement itself, because isWrapperFor accepts only types that this class is
      // assignable to.
      return (T) this;
    }
    throw OraDriver.exceptionFactory.createErrorWithState(getClass().getName() + " does not implements " + iface.getName() + ".", "01000");
  }

  @Override
  public final boolean isWrapperFor(Class<?> iface) {
    return iface.isAssignableFrom(getClass());
  }

  @Override
  public final void setAsciiStream(String parameterName, InputStream x) throws SQLException {
    super.setAsciiStream(super.findParameterIndex(parameterName), x, -1);
  }

  @Override
  public final void setAsciiStream(String parameterName, InputStream is, long length) throws SQLException {
    setAsciiStream(super.findParameterIndex(parameterName),is,length);
  }

  @Override
  public final void setBinaryStream(String parameterName, InputStream x) throws SQLException {
    super.setBinaryStream(super.findParameterIndex(parameterName), x, -1);
  }

  @Override
  public final void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
    setBinaryStream(super.findParameterIndex(parameterName), x, length);
  }

  @Override
  public final void setBlob(String parameterName, InputStream inputStream) throws SQLException {
    // A stream without a length is bound as a binary stream, not read into a BlobImpl.
    setBinaryStream(super.findParameterIndex(parameterName), inputStream);
  }

  @Override
  public final void setCharacterStream(String parameterName, Reader reader) throws SQLException {
    super.setCharacterStream(super.findParameterIndex(parameterName), reader, -1);
  }

  @Override
  public final void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
    setCharacterStream(super.findParameterIndex(parameterName), reader, length);
  }

  @Override
  public final void setClob(String parameterName, Reader reader) throws SQLException {
    setCharacterStream(super.findParameterIndex(parameterName), reader);
  }

  @Override
  public final void setNCharacterStream(String parameterName, Reader value) throws SQLException {
    setCharacterStream(super.findParameterIndex(parameterName), value);
  }

  @Override
  public final void setNClob(String parameterName, Reader reader) throws SQLException {
    // Goes through setNCharacterStream and then setCharacterStream with length -1.
    setNCharacterStream(super.findParameterIndex(parameterName), reader);
  }

  @Override
  public final void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
    super.setAsciiStream(parameterIndex, x, -1);
  }

  @Override
  public final void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
    // Lengths above Integer.MAX_VALUE are rejected with state S1000 rather than truncated;
    // negative values such as -1 pass through to the parent.
    if (length <= Integer.MAX_VALUE) {
      super.setAsciiStream(parameterIndex, x, (int) length);
    } else {
      throw OraDriver.exceptionFactory.createConnectionStateError(connection, "The length parameter is out of range. "
          + "The maximum value allowed is Integer.MAX_VALUE", "S1000");
    }
  }

  @Override
  public final void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
    super.setBinaryStream(parameterIndex, x, -1);
  }

  @Override
  public final void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
    if (length <= Integer.MAX_VALUE) {
      super.setBinaryStream(parameterIndex, x, (int) length);
    } else {
      throw OraDriver.exceptionFactory.createConnectionStateError(connection, "The length parameter is out of range. "
          + "The maximum value allowed is Integer.MAX_VALUE", "S1000");
    }
  }

  @Override
  public final void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
    setBinaryStream(parameterIndex,inputStream, -1);
  }

  @Override
  public final void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
    super.setCharacterStream(parameterIndex, reader, -1);
  }

  @Override
  public final void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
    if (length <= Integer.MAX_VALUE) {
      super.setCharacterStream(parameterIndex, reader, (int) length);
    } else {
      throw OraDriver.exceptionFactory.createConnectionStateError(connection, "The length parameter is out of range. "
          + "The maximum value allowed is Integer.MAX_VALUE", "S1000");
    }
  }

  @Override
  public final void setClob(int parameterIndex, Reader reader) throws SQLException {
    setCharacterStream(parameterIndex, reader, -1);
  }

  @Override
  public final void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
    setCharacterStream(parameterIndex, value, -1);
  }

  @Override
  public final void setNClob(int parameterIndex, Reader reader) throws SQLException {
    setNCharacterStream(parameterIndex, reader);
  }

  /**
   * JDBC 4.1: the value of getObject, if it is of the given type.
   */
  public final <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
    // A null value is returned as null; a non-null value of any other class raises state 22018 and
    // is not converted.
    Object value = getObject(parameterIndex);
    if (value != null && !type.isInstance(value)) {
      throw OraDriver.exceptionFactory.createConnectionStateError(connection, "Cannot convert " + value.getClass().getName() + " to " + type.getName() + ".", "22018");
    }
    return type.cast(value);
  }

  public final <T> T getObject(String parameterName, Class<T> type) throws SQLException {
    // Applies the same check to a parameter looked up by name through the inherited
    // getObject(String).
    Object value = getObject(parameterName);
    if (value != null && !type.isInstance(value)) {
      throw OraDriver.exceptionFactory.createConnectionStateError(connection, "Cannot convert " + value.getClass().getName() + " to " + type.getName() + ".", "22018");
    }
    return type.cast(value);
  }
}
