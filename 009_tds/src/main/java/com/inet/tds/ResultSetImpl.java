package com.inet.tds;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;

/**
* This class implements all necessary methods to create a jdbc 4-conform ResultSet.
*/
public final class ResultSetImpl extends TdsResultSet implements ResultSet {

    /**
     * Fixed at construction. getHoldability reports this value, and nothing in this class changes
     * it afterwards.
     */
    private final int holdability;

    /**
     * Construct a new <code>ResultSetImpl</code> for the specified statement object
     * @param statement
     *            the statement the result set belongs to
     */
    ResultSetImpl(final TdsStatement statement) {
        super(statement);
        // A result set built without a statement has no connection to inherit from, so it falls
        // back to HOLD_CURSORS_OVER_COMMIT.
        if (statement != null) {
          holdability = statement.connection.holdability;
        } else {
          holdability = ResultSet.HOLD_CURSORS_OVER_COMMIT;
        }
    }

    /**
     * Gets the row id from the column specified by column index.
     *
     * @param columnIndex The column number (1..n)
     * @return RowId representing the bytes contained in the column
     * @throws SQLException
     */
    public RowId getRowId(int columnIndex) throws SQLException {
        // Both the byte form and the native object are read. The RowIdImpl keeps the native value
        // so that updateRowId can write it back through updateObject rather than as bytes.
        byte[] bytes = getBytes(columnIndex);
        Object nativeValue = getObject(columnIndex);

        // If either the bytes or the native value is null, for example when the column is SQL
        // NULL, the result is null rather than a RowId.
        if (bytes != null && nativeValue != null) {
            return new RowIdImpl(bytes, nativeValue);
        } else {
            return null;
        }

    }

    /**
     * Returns the row id for the current row.
     *
     * @param columnLabel The column label
     * @return RowId representing the bytes contained in the column
     * @throws SQLException
     */
    public RowId getRowId(String columnLabel) throws SQLException {
        return getRowId(findColumn(columnLabel));
    }

    /**
     * Inserts a RowId value in the update row.
     * <br> If <code>null</code> is passed, a SQL <code>NULL</code> is set.
     * @param columnIndex The column number (1..n)
     * @param value A RowId value
     * @throws SQLException
     */
    public void updateRowId(int columnIndex, RowId value) throws SQLException {
        if (value == null) {
            updateNull(columnIndex);
        } else {
            // Only a RowIdImpl carries a native value. Any other RowId implementation is written
            // through its byte form.
            if (value instanceof RowIdImpl) {
                RowIdImpl rowId = (RowIdImpl) value;
                updateObject(columnIndex, rowId.value);
            } else {
                updateBytes(columnIndex, value.getBytes());
            }
        }
    }

    /**
     * Updates the column value of the current row.
     * If the cursor is currently positioned on the insert row, this
     * is an alias for updateRowId
     *
     * @param columnLabel The column name
     * @param value A RowId value
     * @throws SQLException
     * @see #updateRowId(int,RowId)
     */
    public void updateRowId(String columnLabel, RowId value) throws SQLException {
        updateRowId(findColumn(columnLabel), value);
    }

    /**
     * Get the holdability of the <code>ResultSet</code>.
     *
     * @return One of the following <code>ResultSet</code>
     * constants:
     * <code>HOLD_CURSORS_OVER_COMMIT</code> or
     * <code>CLOSE_CURSORS_AT_COMMIT</code>
     */
    public int getHoldability() {
        return holdability;
    }

    /**
     * Indicates whether this result set is closed or not.
     *
     * @return <code>true</code> if the ResultSet is closed, <code>false</code> otherwise
     */
    public boolean isClosed() {
        // The result set counts as closed exactly when its statement reference is null.
        if (statement == null) {
            return true;
        }
        return false;
    }

    /**
     * Insert a value into a column of a result set. This is the version
     * of updateString taking the national character set String as parameter.
     * This method does not really update the database until the method
     * updateRow() is called.
     * @param columnIndex The column number (1 .. n ) to update
     */
    public void updateNString(int columnIndex,
                    String value) throws SQLException {
       // -9 is the value of java.sql.Types.NVARCHAR, so the value is marked as a national
       // character string instead of going through updateString.
       int jdbcType = -9;
       updateValue(columnIndex, value, jdbcType);
    }

    /**
     * Insert a value into a column of a result set. This is the version
     * of updateString taking the national character set String as parameter.
     * This method does not really update the database until the method
     * updateRow() is called.
     * @param columnName The column name to update
     */
    public void updateNString(String columnName,
                    String value) throws SQLException {
       updateNString(findColumn(columnName), value);
    }

    /**
     * Insert a value into a column of a result set. This is the version of
     * updateNClob taking a Clob value as parameter.
     * These methods does not really update the database until the method
     * updateRow() is called.
     * @param columnIndex The column number (1 .. n) to update
     */
    public void updateNClob(int columnIndex,
                    NClob value) throws SQLException {
       // NClob extends Clob, so the value is passed to updateClob unchanged.
       updateClob(columnIndex, value);
    }

    /**
     * Insert a value into a column of a result set. This is the version of
     * updateNClob taking a Clob value as parameter.
     * These methods does not really update the database until the method
     * updateRow() is called.
     * @param columnName The column name to update
     */
    public void updateNClob(String columnName, NClob value)
                    throws SQLException {
       updateClob(findColumn(columnName), value);
    }

    /**
     * Returns the value of a column in the current row as a
     * java.sql.NClob object.<br>
     * @param columnIndex the index of the column (1..n)
     * @return the returned NClob value
     * @throws SQLException
     */
    public NClob getNClob(int columnIndex) throws SQLException {
       // The whole column is read as a String first. SQL NULL yields null, and any other value is
       // wrapped in an TdsNClob.
       String value = getString(columnIndex);
       if (value == null) {
          return null;
       }
       return new TdsNClob(value);
    }

    /**
     * Returns the value of a column in the current row as a
     * java.sql.NClob object.<br>
     * @param columnName the name of the column
     * @return the returned NClob value
     * @throws SQLException
     */
    public NClob getNClob(String columnName) throws SQLException {
       return getNClob(findColumn(columnName));
    }

    /**
     * Returns the value of a column in the current row as a java.sql.SQLXML
     * object.
     *
     * @param columnIndex the index of the column (1..n)
     * @return the returned SQLXML value, or null if the column is SQL NULL
     * @throws SQLException if an error occurs
     */
    public SQLXML getSQLXML (int  columnIndex)  throws SQLException {
       String data = getString (columnIndex);
       return (data != null) ? new SQLXmlImpl (data) : null;
    }

    /**
     * Returns the value of a column in the current row as a java.sql.SQLXML
     * object.
     *
     * @param columnName the name of the column
     * @return the returned SQLXML value, or null if the column is SQL NULL
     * @throws SQLException if an error occurs
     */
    public SQLXML getSQLXML (String  columnName) throws SQLException {
          return getSQLXML (findColumn(columnName));
    }

    /**
     * Return an object of the specified interface if it can be found
     * @param iface which Interface to unwrap
     * @return The object that was unwrapped
     * @throws SQLException if it cannot be found
     */
    public Object unwrap (Class iface) throws SQLException {
        // Only supertypes of this class can be unwrapped, and the result is always this object
        // itself.
        if (isWrapperFor (iface)) {
          return this;
        } else {
           throw TdsDriver.factory.createException(connection, this.getClass().getName() + " does not implements "+iface.getName()+".", "01000");
        }
    }

    /**
     * Checks to see if we support an interface
     * @param iface which Interface to check
     * @return true when we support it
     */
    public boolean isWrapperFor (Class iface) {
         // True for ResultSet, for any other interface or superclass of this class, and for
         // Object.
         return iface.isAssignableFrom(getClass());
    }

    /** Returns the value of a column in the current row as a
     * <code>java.io.Reader</code>.
     *
     * @param columnIndex the first column is 1, the second is 2
     * @return the value in the column as a <code>Reader</code>.
    */
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
       // The N variants use the ordinary character stream path, with no separate national
       // handling.
       return getCharacterStream(columnIndex);
    }

    /**
     * Returns the value of a column in the current row as a java.io.Reader.
     *
     * @param columnName the name of the column
     * @return method the method returns the value in the column as a Reader
     */
    public Reader getNCharacterStream(String columnName) throws SQLException {
       return getCharacterStream(columnName);
    }

    /**
    * Get an N-character column; same as getString.
    */
    public String getNString(int columnIndex) throws SQLException {
        return getString(columnIndex);
    }

    /**
    * Get an N-character column; same as getString.
    */
    public String getNString(String columnLabel) throws SQLException {
        return getString(columnLabel);
    }

    /**
    * <p> Updates the designated column with a <code>SQLXML</code> value. The updater methods are used to update column values in
    * the current row or the insert row.  The updater methods do not update the underlying database; rather the method
    * <code>updateRow</code> or <code>insertRow</code> must be called to update the database.
    *
    * @param columnIndex the first column is 1, the second is 2
    * @param value the <code>SQLXML</code> object represnting the data
    */
    public void updateSQLXML(int columnIndex, SQLXML value) throws SQLException {
        // A null SQLXML writes SQL NULL. Otherwise only its string content is stored, through
        // updateString.
        if (value == null) {
            updateNull(columnIndex);
        } else {
            updateString(columnIndex, value.getString());
        }
    }

    /**
    * <p> Updates the designated column with a <code>SQLXML</code> value. The updater methods are used to update column values in
    * the current row or the insert row.  The updater methods do not update the underlying database; rather the method
    * <code>updateRow</code> or <code>insertRow</code> must be called to update the database.
    *
    * @param columnName the column to be updated
    * @param value the <code>SQLXML</code> object represnting the data
    */
    public void updateSQLXML(String columnName, SQLXML value) throws SQLException {
        updateSQLXML(findColumn(columnName), value);
    }

    /**
     * The int overload does the work, so lengths above Integer.MAX_VALUE are rejected before the
     * cast. Without this check, 2147483648L would cast to -2147483648.
     */
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        if (length > Integer.MAX_VALUE) {
            throw TdsDriver.factory.createException(connection, "The length parameter is out of range. The maximum value allowed is Integer.MAX_VALUE", "01000");
        } else {
            updateAsciiStream(columnIndex, x, (int) length);
        }
    }

    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        // When no length is given, -1 is passed to the int overload. That overload must accept -1
        // as the marker for a missing length.
        updateAsciiStream(columnIndex, x, -1);
    }

    public void updateAsciiStream(String columnName, InputStream x, long length) throws SQLException {
        // Resolves the name first, then reuses the index version so the same range check applies.
        updateAsciiStream(findColumn(columnName), x, length);
    }

    public void updateAsciiStream(String columnName, InputStream x) throws SQLException {
        updateAsciiStream(findColumn(columnName), x, -1);
    }

    /**
     * Same range check as for ASCII streams, for the same reason: the (int) cast would wrap larger
     * values.
     */
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        if (length > Integer.MAX_VALUE) {
            throw TdsDriver.factory.createException(connection, "The length parameter is out of range. The maximum value allowed is Integer.MAX_VALUE", "01000");
        } else {
            updateBinaryStream(columnIndex, x, (int) length);
        }
    }

    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        updateBinaryStream(columnIndex, x, -1);
    }

    public void updateBinaryStream(String columnName, InputStream x, long length) throws SQLException {
        updateBinaryStream(findColumn(columnName), x, length);
    }

    public void updateBinaryStream(String columnName, InputStream x) throws SQLException {
        updateBinaryStream(findColumn(columnName), x, -1);
    }

    public void updateBlob(int columnIndex, InputStream stream, long length) throws SQLException {
        // Blob streams are written through the binary stream path, including its length check.
        updateBinaryStream(columnIndex, stream, length);
    }

    public void updateBlob(int columnIndex, InputStream stream) throws SQLException {
        // -1L selects the long overload, so even this call passes through the range check before
        // reaching the int version.
        updateBinaryStream(columnIndex, stream, -1L);
    }

    public void updateBlob(String columnName, InputStream stream, long length) throws SQLException {
        updateBinaryStream(findColumn(columnName), stream, length);
    }

    public void updateBlob(String columnName, InputStream stream) throws SQLException {
        updateBlob(findColumn(columnName), stream);
    }

    /**
     * Same range check before narrowing to int, so a value above Integer.MAX_VALUE never wraps to
     * a negative length.
     */
    public void updateCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
        if (length > Integer.MAX_VALUE) {
            throw TdsDriver.factory.createException(connection, "The length parameter is out of range. The maximum value allowed is Integer.MAX_VALUE", "01000");
        } else {
            updateCharacterStream(columnIndex, reader, (int) length);
        }
    }

    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        updateCharacterStream(columnIndex, x, -1);
    }

    public void updateCharacterStream(String columnName, Reader reader, long length) throws SQLException {
        updateCharacterStream(findColumn(columnName), reader, length);
    }

    public void updateCharacterStream(String columnName, Reader x) throws SQLException {
        updateCharacterStream(findColumn(columnName), x, -1);
    }

    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
        // Clob readers are written through the character stream path, including its length check.
        updateCharacterStream(columnIndex, reader, length);
    }

    public void updateClob(int columnIndex, Reader reader) throws SQLException {
        updateCharacterStream(columnIndex, reader, -1L);
    }

    public void updateClob(String columnName, Reader reader, long length) throws SQLException {
        updateCharacterStream(findColumn(columnName), reader, length);
    }

    public void updateClob(String columnName, Reader reader) throws SQLException {
        updateClob(findColumn(columnName), reader);
    }

    /**
     * N-character streams are written exactly like ordinary character streams.
     */
    public void updateNCharacterStream(int columnIndex, Reader value, long length) throws SQLException {
        updateCharacterStream(columnIndex, value, length);
    }

    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        updateCharacterStream(columnIndex, x, -1L);
    }

    public void updateNCharacterStream(String columnName, Reader value, long length) throws SQLException {
        updateCharacterStream(findColumn(columnName), value, length);
    }

    public void updateNCharacterStream(String columnName, Reader x) throws SQLException {
        updateNCharacterStream(findColumn(columnName), x);
    }

    public void updateNClob(int columnIndex, Reader value, long length) throws SQLException {
        // The cast selects updateClob(int, Clob). A bare null would be ambiguous between that
        // overload and updateClob(int, Reader).
        if (value == null) {
            updateClob(columnIndex, (Clob) null);
        } else {
            // With a reader, the content is wrapped in an TdsNClob with the given length and
            // stored as a Clob.
            try {
                updateClob(columnIndex, new TdsNClob(value, length));
            } catch (IOException e) {
                throw TdsDriver.factory.createException(connection, e);
            }
        }
    }

    public void updateNClob(int columnIndex, Reader x) throws SQLException {
        // Without a length, the reader goes straight to the character stream path and is not
        // wrapped in an TdsNClob.
        updateCharacterStream(columnIndex, x, -1L);
    }

    public void updateNClob(String columnName, Reader value, long length) throws SQLException {
        updateNClob(findColumn(columnName), value, length);
    }

    public void updateNClob(String columnName, Reader x) throws SQLException {
        updateNClob(findColumn(columnName), x);
    }

    /**
     * Returns the value of a column converted to the given class through the getter of that type.
     * Other classes get the value of getObject, which must be an instance of the class.
     */
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        Object value;
        if (type == String.class) {
            value = getString(columnIndex);
        } else if (type == Integer.class) {
            value = Integer.valueOf(getInt(columnIndex));
        } else if (type == Long.class) {
            value = Long.valueOf(getLong(columnIndex));
        } else if (type == Short.class) {
            value = Short.valueOf(getShort(columnIndex));
        } else if (type == Byte.class) {
            value = Byte.valueOf(getByte(columnIndex));
        } else if (type == Boolean.class) {
            value = Boolean.valueOf(getBoolean(columnIndex));
        } else if (type == Double.class) {
            value = Double.valueOf(getDouble(columnIndex));
        } else if (type == Float.class) {
            value = Float.valueOf(getFloat(columnIndex));
        } else if (type == BigDecimal.class) {
            value = getBigDecimal(columnIndex);
        } else if (type == byte[].class) {
            value = getBytes(columnIndex);
        } else if (type == Date.class) {
            value = getDate(columnIndex);
        } else if (type == Time.class) {
            value = getTime(columnIndex);
        } else if (type == Timestamp.class) {
            value = getTimestamp(columnIndex);
        } else {
            value = getObject(columnIndex);
        }
        if (wasNull()) {
            return null;
        }
        try {
            return type.cast(value);
        } catch (ClassCastException e) {
            throw TdsDriver.factory.createException(connection, "Can't convert '" + value + "' to " + type.getName() + ".", "S1000");
        }
    }

    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        return getObject(findColumn(columnLabel), type);
    }

}
