/*
 * Adds the JDBC 4 result set methods to the pooled result set wrapper. Every method but the
 * constructor first calls checkState on the inherited connection field. It then forwards to the
 * wrapped resultSet, except the N-string and N-character-stream getters, which use this object's
 * own getString and getCharacterStream. Because the check comes first, a failing check throws
 * before the wrapped result set is touched. Arguments and return values pass through unchanged, so
 * null labels, readers, streams or odd lengths are left to the wrapped result set to handle.
 */
package com.inet.pool;

import java.io.InputStream;
import java.io.Reader;
import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;

/**
 * Delegates the JDBC 4 methods to the wrapped result set after checking the
 * state of the pooled connection.
 */

class PooledResultSet extends PoolResultSet {

  /**
   * Hands the wrapper, the owning statement and the driver result set to the superclass; the
   * connection and resultSet fields read by every method below are inherited, and nothing extra is
   * stored here.
   */
  public PooledResultSet(ConnectionWrapper wrapper, PoolStatement statement,
      ResultSet resultset) {
    super(wrapper, statement, resultset);
  }

  /**
   * Row ids come straight from the wrapped result set; the int and String overloads differ only in
   * how the column is addressed.
   */
  public RowId getRowId(int columnIndex) throws SQLException {
    connection.checkState();
    return resultSet.getRowId(columnIndex);
  }

  public RowId getRowId(String columnLabel) throws SQLException {
    connection.checkState();
    return resultSet.getRowId(columnLabel);
  }

  public void updateRowId(int columnIndex, RowId x) throws SQLException {
    connection.checkState();
    resultSet.updateRowId(columnIndex, x);
  }

  public void updateRowId(String columnLabel, RowId x) throws SQLException {
    connection.checkState();
    resultSet.updateRowId(columnLabel, x);
  }

  /**
   * Holdability is read from the wrapped result set, not from the statement passed to the
   * constructor.
   */
  public int getHoldability() throws SQLException {
    connection.checkState();
    return resultSet.getHoldability();
  }

  /**
   * Even this query goes through checkState first, so when checkState throws, the caller gets that
   * exception instead of a true or false answer.
   */
  public boolean isClosed() throws SQLException {
    connection.checkState();
    return resultSet.isClosed();
  }

  public void updateNString(int columnIndex, String nString) throws SQLException {
    connection.checkState();
    resultSet.updateNString(columnIndex, nString);
  }

  public void updateNString(String columnLabel, String nString)
      throws SQLException {
    connection.checkState();
    resultSet.updateNString(columnLabel, nString);
  }

  /**
   * NClob and SQLXML values are passed to and returned from the wrapped result set as they are,
   * with no copy made here.
   */
  public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
    connection.checkState();
    resultSet.updateNClob(columnIndex, nClob);
  }

  public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
    connection.checkState();
    resultSet.updateNClob(columnLabel, nClob);
  }

  public NClob getNClob(int columnIndex) throws SQLException {
    connection.checkState();
    return resultSet.getNClob(columnIndex);
  }

  public NClob getNClob(String columnLabel) throws SQLException {
    connection.checkState();
    return resultSet.getNClob(columnLabel);
  }

  public SQLXML getSQLXML(int columnIndex) throws SQLException {
    connection.checkState();
    return resultSet.getSQLXML(columnIndex);
  }

  public SQLXML getSQLXML(String columnLabel) throws SQLException {
    connection.checkState();
    return resultSet.getSQLXML(columnLabel);
  }

  /**
   * Unwrapping is answered by the wrapped driver result set, so iface is matched against that
   * object and not against this wrapper; isWrapperFor below follows the same rule.
   */
  public Object unwrap(Class iface) throws SQLException {
    connection.checkState();
    return resultSet.unwrap(iface);
  }

  public boolean isWrapperFor(Class iface) throws SQLException {
    connection.checkState();
    return resultSet.isWrapperFor(iface);
  }

  /**
   * Unlike the other methods, the N getters do not call an N method on the wrapped result set:
   * they route through the inherited getCharacterStream, so the column is read by the same path as
   * the plain getter, after an extra checkState here.
   */
  public Reader getNCharacterStream(int columnIndex) throws SQLException {
    connection.checkState();
    return getCharacterStream(columnIndex);
  }

  public Reader getNCharacterStream(String columnLabel) throws SQLException {
    connection.checkState();
    return getCharacterStream(columnLabel);
  }

  /**
   * Same route as getNCharacterStream: the value is fetched by the inherited getString rather than
   * by resultSet.getNString.
   */
  public String getNString(int columnIndex) throws SQLException {
    connection.checkState();
    return getString(columnIndex);
  }

  public String getNString(String columnLabel) throws SQLException {
    connection.checkState();
    return getString(columnLabel);
  }

  public void updateSQLXML(int columnIndex, SQLXML xmlObject)
      throws SQLException {
    connection.checkState();
    resultSet.updateSQLXML(columnIndex, xmlObject);
  }

  public void updateSQLXML(String columnLabel, SQLXML xmlObject)
      throws SQLException {
    connection.checkState();
    resultSet.updateSQLXML(columnLabel, xmlObject);
  }

  /**
   * The long-length stream updates forward length unchanged; no range check is done here, so a
   * negative or oversized length is left to the wrapped result set to reject.
   */
  public void updateNCharacterStream(int columnIndex, Reader reader, long length)
      throws SQLException {
    connection.checkState();
    resultSet.updateNCharacterStream(columnIndex, reader, length);
  }

  public void updateNCharacterStream(String columnLabel, Reader reader, long length)
      throws SQLException {
    connection.checkState();
    resultSet.updateNCharacterStream(columnLabel, reader, length);
  }

  public void updateAsciiStream(int columnIndex, InputStream inputStream, long length)
      throws SQLException {
    connection.checkState();
    resultSet.updateAsciiStream(columnIndex, inputStream, length);
  }

  public void updateBinaryStream(int columnIndex, InputStream inputStream, long length)
      throws SQLException {
    connection.checkState();
    resultSet.updateBinaryStream(columnIndex, inputStream, length);
  }

  public void updateCharacterStream(int columnIndex, Reader reader, long length)
      throws SQLException {
    connection.checkState();
    resultSet.updateCharacterStream(columnIndex, reader, length);
  }

  public void updateAsciiStream(String columnLabel, InputStream inputStream, long length)
      throws SQLException {
    connection.checkState();
    resultSet.updateAsciiStream(columnLabel, inputStream, length);
  }

  public void updateBinaryStream(String columnLabel, InputStream inputStream, long length)
      throws SQLException {
    connection.checkState();
    resultSet.updateBinaryStream(columnLabel, inputStream, length);
  }

  public void updateCharacterStream(String columnLabel, Reader reader, long length)
      throws SQLException {
    connection.checkState();
    resultSet.updateCharacterStream(columnLabel, reader, length);
  }

  /**
   * Blob and Clob updates from streams hand the stream straight on; this wrapper neither reads nor
   * closes it itself.
   */
  public void updateBlob(int columnIndex, InputStream inputStream, long length)
      throws SQLException {
    connection.checkState();
    resultSet.updateBlob(columnIndex, inputStream, length);
  }

  public void updateBlob(String columnLabel, InputStream inputStream, long length)
      throws SQLException {
    connection.checkState();
    resultSet.updateBlob(columnLabel, inputStream, length);
  }

  public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
    connection.checkState();
    resultSet.updateClob(columnIndex, reader, length);
  }

  public void updateClob(String columnLabel, Reader reader, long length)
      throws SQLException {
    connection.checkState();
    resultSet.updateClob(columnLabel, reader, length);
  }

  public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
    connection.checkState();
    resultSet.updateNClob(columnIndex, reader, length);
  }

  public void updateNClob(String columnLabel, Reader reader, long length)
      throws SQLException {
    connection.checkState();
    resultSet.updateNClob(columnLabel, reader, length);
  }

  /**
   * The overloads without a length leave it to the wrapped result set to decide how much of the
   * reader or stream to consume; the wrapper only checks state and forwards.
   */
  public void updateNCharacterStream(int columnIndex, Reader reader) throws SQLException {
    connection.checkState();
    resultSet.updateNCharacterStream(columnIndex, reader);
  }

  public void updateNCharacterStream(String columnLabel, Reader reader)
      throws SQLException {
    connection.checkState();
    resultSet.updateNCharacterStream(columnLabel, reader);
  }

  public void updateAsciiStream(int columnIndex, InputStream inputStream) throws SQLException {
    connection.checkState();
    resultSet.updateAsciiStream(columnIndex, inputStream);
  }

  public void updateBinaryStream(int columnIndex, InputStream inputStream)
      throws SQLException {
    connection.checkState();
    resultSet.updateBinaryStream(columnIndex, inputStream);
  }

  public void updateCharacterStream(int columnIndex, Reader reader) throws SQLException {
    connection.checkState();
    resultSet.updateCharacterStream(columnIndex, reader);
  }

  public void updateAsciiStream(String columnLabel, InputStream inputStream)
      throws SQLException {
    connection.checkState();
    resultSet.updateAsciiStream(columnLabel, inputStream);
  }

  public void updateBinaryStream(String columnLabel, InputStream inputStream)
      throws SQLException {
    connection.checkState();
    resultSet.updateBinaryStream(columnLabel, inputStream);
  }

  public void updateCharacterStream(String columnLabel, Reader reader)
      throws SQLException {
    connection.checkState();
    resultSet.updateCharacterStream(columnLabel, reader);
  }

  public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
    connection.checkState();
    resultSet.updateBlob(columnIndex, inputStream);
  }

  public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
    connection.checkState();
    resultSet.updateBlob(columnLabel, inputStream);
  }

  /**
   * Clob and NClob updates from a Reader keep the same check-then-forward order, and a null reader
   * is passed through as is.
   */
  public void updateClob(int columnIndex, Reader reader) throws SQLException {
    connection.checkState();
    resultSet.updateClob(columnIndex, reader);
  }

  public void updateClob(String columnLabel, Reader reader) throws SQLException {
    connection.checkState();
    resultSet.updateClob(columnLabel, reader);
  }

  public void updateNClob(int columnIndex, Reader reader) throws SQLException {
    connection.checkState();
    resultSet.updateNClob(columnIndex, reader);
  }

  /**
   * Last of the delegating updates; any SQLException from checkState or from the wrapped result
   * set propagates to the caller unchanged.
   */
  public void updateNClob(String columnLabel, Reader reader) throws SQLException {
    connection.checkState();
    resultSet.updateNClob(columnLabel, reader);
  }

}
