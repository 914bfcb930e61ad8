/*
 * Adds the JDBC methods for row ids, national strings, NClob, SQLXML, long-length and length-less
 * streams, and wrapper checks on top of the inherited DriverResultSet getters and updaters. Each
 * label-based overload resolves the label with findColumn and then calls its index-based
 * counterpart. The N variants and the Blob or Clob stream variants pass to the plain character,
 * binary and Clob methods. Long lengths are range-checked and narrowed to int before they reach
 * the int overloads. Holdability is fixed when the object is built, and the closed state is read
 * from the inherited rows field.
 */
package com.inet.tds;

import java.io.InputStream;
import java.io.Reader;
import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Types;

/**
 * A TdsResultSet object contains rows of results returned from a query. This class extends {@link DriverResultSet}.
 *
 */
public final class TdsResultSet extends DriverResultSet implements ResultSet {

    /**
     * Holds the holdability of this result set. This value is taken from the connection of the statement during
     * creation. If no statement is connected 1 will be returned.
     */
    private final int holdability;

    /**
     * Create a new instance.
     *
     * @param statement executing the query.
     */
    TdsResultSet(DriverStatement statement) {
        super(statement);
        // With no statement, the holdability falls back to HOLD_CURSORS_OVER_COMMIT. Otherwise the
        // connection's defaultHoldability is copied into the final field once, so later changes to
        // that default do not affect this result set.
        if (statement != null) {
            holdability = statement.connection.defaultHoldability;
        } else {
            holdability = ResultSet.HOLD_CURSORS_OVER_COMMIT;
        }
    }

    @Override
    public final RowId getRowId(int columnIndex) throws SQLException {
        // Two reads are made, the raw bytes and the object form of the column. If either is null
        // the result is null; otherwise both go into a TdsRowId, whose key updateRowId writes back
        // later.
        byte[] data = getBytes(columnIndex);
        Object o = getObject(columnIndex);
        return data == null || o == null ? null : new TdsRowId(data, o);
    }

    @Override
    public final RowId getRowId(String columnLabel) throws SQLException {
        return getRowId(findColumn(columnLabel));
    }

    @Override
    public final void updateRowId(int columnIndex, RowId x) throws SQLException {
        // A null RowId writes SQL NULL. A TdsRowId writes its key back through updateObject, and
        // any other RowId implementation is written as the raw bytes from getBytes().
        if (x == null) {
            updateNull(columnIndex);
        } else {
            if (x instanceof TdsRowId) {
                updateObject(columnIndex, ((TdsRowId) x).key);
            } else {
                updateBytes(columnIndex, x.getBytes());
            }
        }
    }

    @Override
    public final void updateRowId(String columnLabel, RowId x) throws SQLException {
        updateRowId(findColumn(columnLabel), x);
    }

    /**
     * Retrieves the holdability for this ResultSet object.
     *
     * @return the holdability, either the default holdability of the connection of the statement that created this
     *         ResultSet or the default one: HOLD_CURSORS_OVER_COMMIT
     * @exception SQLException if an error occurs.
     */
    @Override
    public final int getHoldability() throws SQLException {
        return holdability;
    }

    /**
     * Retrieves whether this ResultSet object has been closed.
     *
     * @return <code>true</code> if the ResultSet is closed; <code>false</code> otherwise
     * @exception SQLException if an error occurs.
     */
    @Override
    public final boolean isClosed() throws SQLException {
        // No separate closed flag is kept; the result set counts as closed once the inherited rows
        // field is null.
        return rows == null;
    }

    @Override
    public final void updateNString(int columnIndex, String string) throws SQLException {
        // Calls updateTyped with Types.NVARCHAR, so the value is tagged as a national character
        // type; updateString would not add that tag.
        updateTyped(columnIndex, string, Types.NVARCHAR);
    }

    @Override
    public final void updateNString(String columnLabel, String string) throws SQLException {
        updateNString(findColumn(columnLabel), string);
    }

    @Override
    public final void updateNClob(int columnIndex, NClob nClob) throws SQLException {
        // NClob extends Clob, so the Clob update path stores it unchanged.
        updateClob(columnIndex, nClob);
    }

    @Override
    public final void updateNClob(String columnLabel, NClob nClob) throws SQLException {
        updateNClob(findColumn(columnLabel), nClob);
    }

    @Override
    public final NClob getNClob(int columnIndex) throws SQLException {
        // Reads the whole column as a String and wraps it in a TdsNClob; a SQL NULL column gives
        // null, not an empty NClob.
        String s = getString(columnIndex);
        return s == null ? null : new TdsNClob(s);
    }

    @Override
    public final NClob getNClob(String columnLabel) throws SQLException {
        return getNClob(findColumn(columnLabel));
    }

    @Override
    public final SQLXML getSQLXML(int columnIndex) throws SQLException {
        // Like getNClob, the column is read fully as a String, and null maps to null instead of an
        // empty SQLXML.
        String s = getString(columnIndex);
        return s != null ? new TdsSQLXML(s) : null;
    }

    @Override
    public final SQLXML getSQLXML(String columnLabel) throws SQLException {
        return getSQLXML(findColumn(columnLabel));
    }

    @Override
    public final <T> T unwrap(Class<T> iface) throws SQLException {
        // Returns this only when isWrapperFor holds. For example, unwrap(ResultSet.class) returns
        // this, while unwrap(java.sql.Statement.class) throws an exception with SQLState 01000.
        if (isWrapperFor(iface)) {
            return (T) this;
        }
        throw TdsDriver.backend.createException(statement, getClass().getName() + " does not implements " + iface.getName() + ".", "01000");
    }

    @Override
    public final boolean isWrapperFor(Class<?> iface) throws SQLException {
        // True for any class or interface this object is assignable to, such as TdsResultSet,
        // DriverResultSet, ResultSet or Object.
        return iface.isAssignableFrom(getClass());
    }

    @Override
    public final Reader getNCharacterStream(int columnIndex) throws SQLException {
        // Reading national characters is not separated from plain characters; the N getters return
        // the same data as getCharacterStream and getString.
        return getCharacterStream(columnIndex);
    }

    @Override
    public final Reader getNCharacterStream(String columnLabel) throws SQLException {
        return getCharacterStream(columnLabel);
    }

    @Override
    public final String getNString(int columnIndex) throws SQLException {
        return getString(columnIndex);
    }

    @Override
    public final String getNString(String columnLabel) throws SQLException {
        return getString(columnLabel);
    }

    @Override
    public final void updateSQLXML(int columnIndex, SQLXML sqlxml) throws SQLException {
        // A null SQLXML writes SQL NULL; otherwise the XML content is read with getString() and
        // stored as a plain string.
        if (sqlxml == null) {
            updateNull(columnIndex);
            return;
        }
        updateString(columnIndex, sqlxml.getString());
    }

    @Override
    public final void updateSQLXML(String columnLabel, SQLXML sqlxml) throws SQLException {
        updateSQLXML(findColumn(columnLabel), sqlxml);
    }

    @Override
    public final void updateAsciiStream(int columnIndex, InputStream inputStream, long length) throws SQLException {
        // Rejects lengths above Integer.MAX_VALUE with SQLState 01000 before the int cast. For
        // example, 3000000000L throws, 1024L becomes 1024, and -1L passes the check and becomes
        // -1.
        if (length > Integer.MAX_VALUE) {
            throw TdsDriver.backend.createException(
                statement, 
                "The length parameter is out of range. The maximum value allowed is Integer.MAX_VALUE", 
                "01000"
            );
        }
        updateAsciiStream(columnIndex, inputStream, (int)length);
    }

    @Override
    public final void updateAsciiStream(int columnIndex, InputStream inputStream) throws SQLException {
        // The int literal -1 selects the int-length overload directly, so this call skips the long
        // range check.
        updateAsciiStream(columnIndex, inputStream, -1);
    }

    @Override
    public final void updateAsciiStream(String columnLabel, InputStream inputStream, long length) throws SQLException {
        updateAsciiStream(findColumn(columnLabel), inputStream, length);
    }

    @Override
    public final void updateAsciiStream(String columnLabel, InputStream inputStream) throws SQLException {
        updateAsciiStream(findColumn(columnLabel), inputStream);
    }

    @Override
    public final void updateBinaryStream(int columnIndex, InputStream inputStream, long length) throws SQLException {
        // Same range check and narrowing as for ASCII streams, so a length such as 4294967296L is
        // rejected instead of wrapping to 0.
        if (length > Integer.MAX_VALUE) {
            throw TdsDriver.backend.createException(
                statement, 
                "The length parameter is out of range. The maximum value allowed is Integer.MAX_VALUE", 
                "01000"
            );
        }
        updateBinaryStream(columnIndex, inputStream, (int)length);
    }

    @Override
    public final void updateBinaryStream(int columnIndex, InputStream inputStream) throws SQLException {
        updateBinaryStream(columnIndex, inputStream, -1);
    }

    @Override
    public final void updateBinaryStream(String columnLabel, InputStream inputStream, long length) throws SQLException {
        updateBinaryStream(findColumn(columnLabel), inputStream, length);
    }

    @Override
    public final void updateBinaryStream(String columnLabel, InputStream inputStream) throws SQLException {
        updateBinaryStream(findColumn(columnLabel), inputStream);
    }

    @Override
    public final void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
        // Blob streams go through updateBinaryStream with the long length, so they get the same
        // range check.
        updateBinaryStream(columnIndex, inputStream, length);
    }

    @Override
    public final void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
        // -1L is a long, so the call runs through the long overloads: updateBlob, then
        // updateBinaryStream, then the range check, and finally the int overload with -1.
        updateBlob(columnIndex, inputStream, -1L);
    }

    @Override
    public final void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
        updateBlob(findColumn(columnLabel), inputStream, length);
    }

    @Override
    public final void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
        updateBlob(findColumn(columnLabel), inputStream);
    }

    @Override
    public final void updateCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
        if (length > Integer.MAX_VALUE) {
            // Same Integer.MAX_VALUE check as the byte-stream variants, applied to character
            // counts before narrowing.
            throw TdsDriver.backend.createException(
                statement, 
                "The length parameter is out of range. The maximum value allowed is Integer.MAX_VALUE", 
                "01000"
            );
        }
        updateCharacterStream(columnIndex, reader, (int)length);
    }

    @Override
    public final void updateCharacterStream(int columnIndex, Reader reader) throws SQLException {
        updateCharacterStream(columnIndex, reader, -1);
    }

    @Override
    public final void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        updateCharacterStream(findColumn(columnLabel), reader, length);
    }

    @Override
    public final void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
        updateCharacterStream(findColumn(columnLabel), reader);
    }

    @Override
    public final void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
        // Clob readers are written as plain character streams, using the long-length range check.
        updateCharacterStream(columnIndex, reader, length);
    }

    @Override
    public final void updateClob(int columnIndex, Reader reader) throws SQLException {
        updateClob(columnIndex, reader, -1L);
    }

    @Override
    public final void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
        updateClob(findColumn(columnLabel), reader, length);
    }

    @Override
    public final void updateClob(String columnLabel, Reader reader) throws SQLException {
        updateClob(findColumn(columnLabel), reader);
    }

    @Override
    public final void updateNCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
        // Writing national characters from a reader goes through updateCharacterStream, not
        // through updateTyped with NVARCHAR.
        updateCharacterStream(columnIndex, reader, length);
    }

    @Override
    public final void updateNCharacterStream(int columnIndex, Reader reader) throws SQLException {
        updateNCharacterStream(columnIndex, reader, -1L);
    }

    @Override
    public final void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        updateNCharacterStream(findColumn(columnLabel), reader, length);
    }

    @Override
    public final void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
        updateNCharacterStream(findColumn(columnLabel), reader);
    }

    @Override
    public final void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
        // The cast picks the NClob overload, since a bare null would be ambiguous with the Reader
        // overload; that overload then reaches updateClob. A non-null reader is wrapped in a
        // TdsNClob with its length.
        if (reader == null) {
            updateNClob(columnIndex, (NClob)null);
        } else {
            updateNClob(columnIndex, new TdsNClob(reader, length));
        }
    }

    @Override
    public final void updateNClob(int columnIndex, Reader reader) throws SQLException {
        // Without a length, the reader is streamed straight through updateNCharacterStream with
        // -1L and is not wrapped in a TdsNClob, unlike the overload that takes a length.
        updateNCharacterStream(columnIndex, reader, -1L);
    }

    @Override
    public final void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
        updateNClob(findColumn(columnLabel), reader, length);
    }

    @Override
    public final void updateNClob(String columnLabel, Reader reader) throws SQLException {
        updateNClob(findColumn(columnLabel), reader);
    }

    @Override
    public final <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        // Typed retrieval is not supported and always throws; the label form still calls
        // findColumn first, so a failure there comes before this exception.
        throw new SQLFeatureNotSupportedException("getObject not implemented");
    }

    @Override
    public final <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        return getObject(findColumn(columnLabel), type);
    }
}
