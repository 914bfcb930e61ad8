/*
 * Adds the JDBC 4.0 and 4.1 ResultSet methods to the guarded result set. Every method first calls
 * connection.checkOpen() and only then reaches the driver, so no driver call is made before the
 * pooled connection has been checked. Most methods forward unchanged to the wrapped resultSet. The
 * two getNString and getNCharacterStream pairs instead route through this object's own inherited
 * getString and getCharacterStream.
 */
package com.inet.pool;

import java.io.InputStream;
import java.io.Reader;
import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;

final class PoolResultSet4 extends GuardedResultSet {

	/**
	 * The connection, the owning statement and the driver result set go to GuardedResultSet, which
	 * supplies the connection and resultSet fields used by every method below.
	 */
	public PoolResultSet4(AbstractProxyConnection connection, PoolStatementBase owner, ResultSet resultSet) {
		super(connection, owner, resultSet);
	}

	/**
	 * The returned RowId is the driver's own object; no pool wrapper is put around it.
	 */
	public RowId getRowId(int columnIndex) throws SQLException {
		connection.checkOpen();
		return resultSet.getRowId(columnIndex);
	}

	public RowId getRowId(String columnName) throws SQLException {
		connection.checkOpen();
		return resultSet.getRowId(columnName);
	}

	/**
	 * Row updates reach the driver only after the connection check, so a failed check leaves the
	 * driver row untouched.
	 */
	public void updateRowId(int columnIndex, RowId value) throws SQLException {
		connection.checkOpen();
		resultSet.updateRowId(columnIndex, value);
	}

	public void updateRowId(String columnName, RowId value) throws SQLException {
		connection.checkOpen();
		resultSet.updateRowId(columnName, value);
	}

	/**
	 * Even plain property queries such as holdability require the connection check first.
	 */
	public int getHoldability() throws SQLException {
		connection.checkOpen();
		return resultSet.getHoldability();
	}

	/**
	 * The check runs before the driver is asked, so this answer is only reached once the pooled
	 * connection passes checkOpen.
	 */
	public boolean isClosed() throws SQLException {
		connection.checkOpen();
		return resultSet.isClosed();
	}

	/**
	 * The N-string update forwards directly to the driver's updateNString, unlike the getter
	 * further down.
	 */
	public void updateNString(int columnIndex, String value) throws SQLException {
		connection.checkOpen();
		resultSet.updateNString(columnIndex, value);
	}

	public void updateNString(String columnName, String value) throws SQLException {
		connection.checkOpen();
		resultSet.updateNString(columnName, value);
	}

	/**
	 * Both NClob update overloads pass the caller's NClob through as is.
	 */
	public void updateNClob(int columnIndex, NClob value) throws SQLException {
		connection.checkOpen();
		resultSet.updateNClob(columnIndex, value);
	}

	public void updateNClob(String columnName, NClob value) throws SQLException {
		connection.checkOpen();
		resultSet.updateNClob(columnName, value);
	}

	/**
	 * The NClob is returned straight from the driver, unwrapped, so later calls on it skip
	 * checkOpen.
	 */
	public NClob getNClob(int columnIndex) throws SQLException {
		connection.checkOpen();
		return resultSet.getNClob(columnIndex);
	}

	public NClob getNClob(String columnName) throws SQLException {
		connection.checkOpen();
		return resultSet.getNClob(columnName);
	}

	/**
	 * SQLXML values come back from the driver without a pool wrapper.
	 */
	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		connection.checkOpen();
		return resultSet.getSQLXML(columnIndex);
	}

	public SQLXML getSQLXML(String columnName) throws SQLException {
		connection.checkOpen();
		return resultSet.getSQLXML(columnName);
	}

	/**
	 * unwrap asks only the driver result set, so the object it returns is the driver's and later
	 * calls on it bypass this guard.
	 */
	public Object unwrap(Class iface) throws SQLException {
		connection.checkOpen();
		return resultSet.unwrap(iface);
	}

	/**
	 * The answer reflects the driver result set alone, not this wrapper class.
	 */
	public boolean isWrapperFor(Class iface) throws SQLException {
		connection.checkOpen();
		return resultSet.isWrapperFor(iface);
	}

	/**
	 * This calls the inherited getCharacterStream rather than the driver's getNCharacterStream, so
	 * the driver sees an ordinary character read.
	 */
	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		connection.checkOpen();
		return getCharacterStream(columnIndex);
	}

	public Reader getNCharacterStream(String columnName) throws SQLException {
		connection.checkOpen();
		return getCharacterStream(columnName);
	}

	/**
	 * This reads through the inherited getString rather than the driver's getNString, so both the
	 * string and N-string getters share one path.
	 */
	public String getNString(int columnIndex) throws SQLException {
		connection.checkOpen();
		return getString(columnIndex);
	}

	public String getNString(String columnName) throws SQLException {
		connection.checkOpen();
		return getString(columnName);
	}

	/**
	 * The SQLXML updates forward unchanged after the check.
	 */
	public void updateSQLXML(int columnIndex, SQLXML value) throws SQLException {
		connection.checkOpen();
		resultSet.updateSQLXML(columnIndex, value);
	}

	public void updateSQLXML(String columnName, SQLXML value) throws SQLException {
		connection.checkOpen();
		resultSet.updateSQLXML(columnName, value);
	}

	/**
	 * The long-length stream updates pass the length through untouched; no range check is made
	 * here.
	 */
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		connection.checkOpen();
		resultSet.updateNCharacterStream(columnIndex, x, length);
	}

	public void updateNCharacterStream(String columnName, Reader x, long length) throws SQLException {
		connection.checkOpen();
		resultSet.updateNCharacterStream(columnName, x, length);
	}

	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		connection.checkOpen();
		resultSet.updateAsciiStream(columnIndex, x, length);
	}

	/**
	 * The binary stream and its long length reach the driver unchanged.
	 */
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		connection.checkOpen();

		resultSet.updateBinaryStream(columnIndex, x, length);

	}

	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		connection.checkOpen();

		resultSet.updateCharacterStream(columnIndex, x, length);

	}

	public void updateAsciiStream(String columnName, InputStream x, long length) throws SQLException {
		connection.checkOpen();
		resultSet.updateAsciiStream(columnName, x, length);
	}

	public void updateBinaryStream(String columnName, InputStream x, long length) throws SQLException {
		connection.checkOpen();
		resultSet.updateBinaryStream(columnName, x, length);
	}

	public void updateCharacterStream(String columnName, Reader reader, long length) throws SQLException {
		connection.checkOpen();
		resultSet.updateCharacterStream(columnName, reader, length);
	}

	/**
	 * The stream Blob and Clob updates with a length hand the stream and length to the driver as
	 * given.
	 */
	public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
		connection.checkOpen();
		resultSet.updateBlob(columnIndex, inputStream, length);
	}

	public void updateBlob(String columnName, InputStream inputStream, long length) throws SQLException {
		connection.checkOpen();
		resultSet.updateBlob(columnName, inputStream, length);
	}

	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
		connection.checkOpen();
		resultSet.updateClob(columnIndex, reader, length);
	}

	public void updateClob(String columnName, Reader reader, long length) throws SQLException {
		connection.checkOpen();
		resultSet.updateClob(columnName, reader, length);
	}

	/**
	 * The NClob reader updates with a length forward unchanged.
	 */
	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
		connection.checkOpen();
		resultSet.updateNClob(columnIndex, reader, length);
	}

	public void updateNClob(String columnName, Reader reader, long length) throws SQLException {
		connection.checkOpen();
		resultSet.updateNClob(columnName, reader, length);
	}

	/**
	 * The length-less variants follow JDBC's rule that the driver reads the stream or reader to
	 * its end.
	 */
	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		connection.checkOpen();
		resultSet.updateNCharacterStream(columnIndex, x);
	}

	public void updateNCharacterStream(String columnName, Reader reader) throws SQLException {
		connection.checkOpen();
		resultSet.updateNCharacterStream(columnName, reader);
	}

	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		connection.checkOpen();
		resultSet.updateAsciiStream(columnIndex, x);
	}

	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		connection.checkOpen();
		resultSet.updateBinaryStream(columnIndex, x);
	}

	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		connection.checkOpen();
		resultSet.updateCharacterStream(columnIndex, x);
	}

	public void updateAsciiStream(String columnName, InputStream x) throws SQLException {
		connection.checkOpen();
		resultSet.updateAsciiStream(columnName, x);
	}

	public void updateBinaryStream(String columnName, InputStream x) throws SQLException {
		connection.checkOpen();
		resultSet.updateBinaryStream(columnName, x);
	}

	public void updateCharacterStream(String columnName, Reader reader) throws SQLException {
		connection.checkOpen();
		resultSet.updateCharacterStream(columnName, reader);
	}

	/**
	 * The length-less Blob update passes the InputStream straight to the driver.
	 */
	public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
		connection.checkOpen();
		resultSet.updateBlob(columnIndex, inputStream);
	}

	public void updateBlob(String columnName, InputStream inputStream) throws SQLException {
		connection.checkOpen();
		resultSet.updateBlob(columnName, inputStream);
	}

	/**
	 * The length-less Clob and NClob updates forward the Reader unchanged.
	 */
	public void updateClob(int columnIndex, Reader reader) throws SQLException {
		connection.checkOpen();
		resultSet.updateClob(columnIndex, reader);
	}

	public void updateClob(String columnName, Reader reader) throws SQLException {
		connection.checkOpen();
		resultSet.updateClob(columnName, reader);
	}

	public void updateNClob(int columnIndex, Reader reader) throws SQLException {
		connection.checkOpen();
		resultSet.updateNClob(columnIndex, reader);
	}

	public void updateNClob(String columnName, Reader reader) throws SQLException {
		connection.checkOpen();
		resultSet.updateNClob(columnName, reader);
	}

	// JDBC 4.1

	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		// Typed getObject leaves all conversion to the target class to the driver.
		connection.checkOpen();
		return resultSet.getObject(columnIndex, type);
	}

	/**
	 * The column-name form is checked and forwarded the same way.
	 */
	public <T> T getObject(String columnName, Class<T> type) throws SQLException {
		connection.checkOpen();
		return resultSet.getObject(columnName, type);
	}
}
