package com.inet.tds;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * CallableStatement with the JDBC 4 methods.
 */
public final class TdsCommandImpl extends TdsCallableStatement implements CallableStatement {

    /**
     * Whether this statement may be pooled.
     */
    private boolean poolable = true;

    TdsCommandImpl(TdsConnection con, String sql) throws SQLException {
        super(con, sql);

    }

    TdsCommandImpl(final TdsConnection con, String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        super(con, sql, resultSetType, resultSetConcurrency);
    }

    /**
     * Get the value of a ROWID parameter.
     *
     * @param parameterIndex the first parameter is 1, the second is 2, ...
     * @return the parameter value
     */
    @Override
    public final RowId getRowId(int parameterIndex) throws SQLException {
        // The RowId keeps both the byte form and the object form of the same parameter.
        return new RowIdImpl(getBytes(parameterIndex), getObject(parameterIndex));
    }

    /**
     * Get the value of a ROWID parameter.
     *
     * @param parameterName the name of the parameter
     * @return the parameter value
     * @throws SQLException
     */
    @Override
    public final RowId getRowId(String parameterName) throws SQLException {
        // Named variants resolve the name with parameterIndex and delegate to the index overload.
        // The other named methods below follow the same rule.
        return getRowId(findNamedParamIndex(parameterName));
    }

    /**
     * Set the value of a ROWID parameter.
     *
     * @param parameterName the name of the parameter
     * @param x             the new parameter value, null is allowed
     * @throws SQLException
     */
    @Override
    public final void setRowId(String parameterName, RowId x) throws SQLException {
        setRowId(findNamedParamIndex(parameterName), x);
    }

    /**
     * Set a parameter to a String value. If the unicode mode is active, the String is sent to the server as a Unicode string.
     *
     * @param parameterName the name of the parameter
     * @param x             the parameter value
     * @throws SQLException
     */
    @Override
    public final void setNString(String parameterName, String x) throws SQLException {
        setNString(findNamedParamIndex(parameterName), x);
    }

    /**
     * Set a parameter to a Reader value. If the unicode mode is active, the Reader is sent to the server as a unicode string.
     *
     * @param parameterName the name of the parameter
     * @param x             the parameter value
     * @param length        the length of the data
     * @throws SQLException
     */
    @Override
    public final void setNCharacterStream(String parameterName, Reader x, long length) throws SQLException {
        setNCharacterStream(findNamedParamIndex(parameterName), x, length);
    }

    /**
     * Set a parameter to a NClob value.
     *
     * @param parameterName the name of the parameter
     * @param x             the parameter value, null is allowed
     * @throws SQLException
     */
    @Override
    public final void setNClob(String parameterName, NClob x) throws SQLException {
        setNClob(findNamedParamIndex(parameterName), x);
    }

    @Override
    public final void setClob(String parameterName, Reader x, long length) throws SQLException {
        setClob(findNamedParamIndex(parameterName), x, length);
    }

    @Override
    public final void setBlob(String parameterName, InputStream x, long length) throws SQLException {
        setBlob(findNamedParamIndex(parameterName), x, length);
    }

    @Override
    public final void setNClob(String parameterName, Reader x, long length) throws SQLException {
        // An NClob given as a Reader is bound exactly like a Clob, with no unicode switch.
        setClob(findNamedParamIndex(parameterName), x, length);
    }

    @Override
    public final NClob getNClob(int parameterIndex) throws SQLException {
        // SQL NULL gives null. Otherwise the NClob wraps the string value.
        final String value = getString(parameterIndex);
        if (value == null) {
            return null;
        }
        return new TdsNClob(value);
    }

    /**
     * Get the value of a NClob parameter.
     *
     * @param parameterName the name of the parameter
     * @return the parameter value if WAS NULL returns null
     * @throws SQLException
     */
    @Override
    public final NClob getNClob(String parameterName) throws SQLException {
        return getNClob(findNamedParamIndex(parameterName));
    }

    /**
     * Set an SQLXML parameter.
     *
     * @param parameterName the name of the parameter
     * @param x             the new parameter value, null is allowed
     * @throws SQLException
     */
    @Override
    public final void setSQLXML(String parameterName, SQLXML x) throws SQLException {
        setSQLXML(findNamedParamIndex(parameterName), x);
    }

    /**
     * Get the value of a SQLXML parameter.
     *
     * @param parameterIndex the The first parameter is 1, the second is 2, ...
     * @return the parameter value, if WAS NULL returns null
     * @throws SQLException
     */
    @Override
    public final SQLXML getSQLXML(int parameterIndex) throws SQLException {
        final String value = getString(parameterIndex);
        if (value != null) {
            return new SQLXmlImpl(value);
        }
        return null;
    }

    /**
     * Get the value of a SQLXML parameter.
     *
     * @return the parameter value, if WAS NULL returns null
     * @throws SQLException
     */
    @Override
    public final SQLXML getSQLXML(String parameterName) throws SQLException {
        return getSQLXML(findNamedParamIndex(parameterName));
    }

    /**
     * Set the value of a ROWID parameter.
     *
     * @param parameterIndex the first parameter is 1, the second is 2, ...
     * @param x              the new parameter value, null is allowed
     * @throws SQLException
     */
    @Override
    public final void setRowId(int parameterIndex, RowId x) throws SQLException {
        if (x == null) {
            super.setNull(parameterIndex, Types.ROWID);
        } else if (x instanceof RowIdImpl) {
            // A RowIdImpl is rebound from its stored value. Any other RowId is sent as its bytes.
            setObject(parameterIndex, ((RowIdImpl) x).value);
        } else {
            setBytes(parameterIndex, x.getBytes());
        }
    }

    /**
     * Binds in the String value into the prepared SQL Statement. If the unicode mode is active, the String will be send as a Unicode String to the server.
     *
     * @param parameterIndex the first parameter is 1, the second is 2, ...
     * @param x              the new parameter value, null is allowed
     * @throws SQLException
     */
    @Override
    public final void setNString(int parameterIndex, String x) throws SQLException {
        if (connection.unicode) {
            // When unicode is disabled, the value is bound as an ordinary string.
            setParameter(parameterIndex, x, 0, Types.NVARCHAR);
        } else {
            setString(parameterIndex, x);
        }
    }

    /**
     * Binds in the Reader value into the prepared SQL Statement. If the unicode mode is active, the String will be send as a Unicode String to the server.
     *
     * @param parameterIndex the first parameter is 1, the second is 2, ...
     * @param x              the new parameter value
     * @throws SQLException
     */
    @Override
    public final void setNCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {

        if (connection.unicode) {
            // length is used only on the non-unicode path, where it is cast to int.
            setParameter(parameterIndex, x, 0, -22348);
        } else {
            setCharacterStream(parameterIndex, x, (int) length);
        }
    }

    /**
     * Binds in the Clob value into the prepared SQL Statement. If the unicode mode is active, the String will be send as a Unicode String to the server.
     *
     * @param parameterIndex the first parameter is 1, the second is 2, ...
     * @param x              the new parameter value, null is allowed
     * @throws SQLException
     */
    @Override
    public final void setNClob(int parameterIndex, NClob x) throws SQLException {
        if (x == null) {
            setStream(parameterIndex, null, 0, Types.CLOB);
        } else if (connection != null && connection.unicode) {
            // The NClob length is cast to int on both paths.
            setParameter(parameterIndex, x.getCharacterStream(), (int) x.length(), -22348);
        } else {
            // Without unicode, the NClob is sent as its ASCII stream.
            setStream(parameterIndex, x.getAsciiStream(), (int) x.length(), Types.LONGVARCHAR);
        }
    }

    @Override
    public final void setClob(int parameterIndex, Reader x, long length) throws SQLException {
        if (x == null) {
            // The cast selects the Clob overload, so a null reader binds a null Clob.
            setClob(parameterIndex, (Clob) null);
        } else {
            setCharacterStream(parameterIndex, x, length);
        }
    }

    @Override
    public final void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        if (inputStream == null) {
            setBlob(parameterIndex, (Blob) null);
        } else {
            try {
                // The stream is wrapped in a TdsBlobImpl with the given length.
                setBlob(parameterIndex, new TdsBlob(inputStream, length));
            } catch (IOException e) {
                throw TdsDriver.factory.createException(connection, e);
            }
        }
    }

    @Override
    public final void setNClob(int parameterIndex, Reader x, long length) throws SQLException {
        setClob(parameterIndex, x, length);
    }

    /**
     * Binds in a SQLXML value into the prepared SQL Statement. If the unicode mode is active, the String will be send as a Unicode String to the server.
     *
     * @param parameterIndex the first parameter is 1, the second is 2, ...
     * @param x              the new parameter value, null is allowed
     * @throws SQLException
     */
    @Override
    public final void setSQLXML(int parameterIndex, SQLXML x) throws SQLException {
        if (x == null) {
            // For non-null values the XML text goes through setNString, so the unicode setting
            // decides how it is sent.
            super.setNull(parameterIndex, Types.SQLXML);
        } else {
            setNString(parameterIndex, x.getString());
        }
    }

    public final void setPoolable(boolean poolable) throws SQLException {
        // Closed means the connection reference is null. Closed statements fail with SQLState
        // 01000.
        if (isClosed()) {
            throw TdsDriver.factory.createException(connection, "CallableStatement is already closed.", "01000");
        }
        this.poolable = poolable;
    }

    public final boolean isPoolable() throws SQLException {
        if (isClosed()) {
            throw TdsDriver.factory.createException(connection, "CallableStatement is already closed.", "01000");
        }
        return this.poolable;
    }

    public final boolean isClosed() {
        // Closed is detected only by the connection reference being null.
        return connection == null;
    }

    public final Object unwrap(Class iface) throws SQLException {
        // Returns this only when this class is or implements iface. Otherwise it throws.
        if (isWrapperFor(iface)) {
            return this;
        }
        throw TdsDriver.factory.createException(connection, getClass().getName() + " does not implements " + iface.getName() + '.', "01000");
    }

    public final boolean isWrapperFor(Class iface) {
        // A null iface throws NullPointerException.
        return iface.isAssignableFrom(getClass());
    }

    public final Reader getCharacterStream(int parameterIndex) throws SQLException {
        // SQL NULL gives null. Otherwise a reader over the whole string value.
        final String str = getString(parameterIndex);
        if (str == null) {
            return null;
        }
        return new StringReader(str);
    }

    public final Reader getCharacterStream(String parameterName) throws SQLException {
        return getCharacterStream(findNamedParamIndex(parameterName));
    }

    public final Reader getNCharacterStream(int parameterIndex) throws SQLException {
        // The N variants return the same data as the non-N variants.
        return getCharacterStream(parameterIndex);
    }

    public final Reader getNCharacterStream(String parameterName) throws SQLException {
        return getCharacterStream(parameterName);
    }

    public final String getNString(int parameterIndex) throws SQLException {
        return getString(parameterIndex);
    }

    public final String getNString(String parameterName) throws SQLException {
        return getString(parameterName);
    }

    @Override
    public final void setBlob(String parameterName, Blob x) throws SQLException {
        setBlob(findNamedParamIndex(parameterName), x);
    }

    @Override
    public final void setClob(String parameterName, Clob x) throws SQLException {
        setClob(findNamedParamIndex(parameterName), x);
    }

    @Override
    public final void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
        setAsciiStream(findNamedParamIndex(parameterName), x, length);
    }

    @Override
    public final void setAsciiStream(String parameterName, InputStream x) throws SQLException {
        // The stream overloads without a length pass -1 as the length.
        setAsciiStream(findNamedParamIndex(parameterName), x, -1);
    }

    @Override
    public final void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
        setBinaryStream(findNamedParamIndex(parameterName), x, length);
    }

    @Override
    public final void setBinaryStream(String parameterName, InputStream x) throws SQLException {
        setBinaryStream(findNamedParamIndex(parameterName), x, -1);
    }

    @Override
    public final void setBlob(String parameterName, InputStream x) throws SQLException {
        // Binds as a binary stream, not through TdsBlobImpl as setBlob with a length does.
        setBinaryStream(findNamedParamIndex(parameterName), x);
    }

    @Override
    public final void setCharacterStream(String parameterName, Reader x, long length) throws SQLException {
        setCharacterStream(findNamedParamIndex(parameterName), x, length);
    }

    @Override
    public final void setCharacterStream(String parameterName, Reader x) throws SQLException {
        setCharacterStream(findNamedParamIndex(parameterName), x, -1);
    }

    @Override
    public final void setClob(String parameterName, Reader x) throws SQLException {
        setCharacterStream(findNamedParamIndex(parameterName), x);
    }

    @Override
    public final void setNCharacterStream(String parameterName, Reader x) throws SQLException {
        setNCharacterStream(findNamedParamIndex(parameterName), x);
    }

    @Override
    public final void setNClob(String parameterName, Reader x) throws SQLException {
        setNClob(findNamedParamIndex(parameterName), x);
    }

    @Override
    public final void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        // Lengths above Integer.MAX_VALUE are rejected so the int cast cannot wrap. Negative
        // values pass through unchanged.
        if (length > Integer.MAX_VALUE) {
            throw TdsDriver.factory.createException(connection, "The length parameter is out of range. The maximum value allowed is Integer.MAX_VALUE", "01000");
        }
        setAsciiStream(parameterIndex, x, (int) length);
    }

    @Override
    public final void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        setAsciiStream(parameterIndex, x, -1);
    }

    @Override
    public final void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        if (length > Integer.MAX_VALUE) {
            throw TdsDriver.factory.createException(connection, "The length parameter is out of range. The maximum value allowed is Integer.MAX_VALUE", "01000");
        }
        setBinaryStream(parameterIndex, x, (int) length);
    }

    @Override
    public final void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        setBinaryStream(parameterIndex, x, -1);
    }

    @Override
    public final void setBlob(int parameterIndex, InputStream x) throws SQLException {
        // Binds as a binary stream with length -1.
        setBinaryStream(parameterIndex, x, -1);
    }

    @Override
    public final void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
        if (length > Integer.MAX_VALUE) {
            throw TdsDriver.factory.createException(connection, "The length parameter is out of range. The maximum value allowed is Integer.MAX_VALUE", "01000");
        }
        setCharacterStream(parameterIndex, x, (int) length);
    }

    @Override
    public final void setCharacterStream(int parameterIndex, Reader x) throws SQLException {
        setCharacterStream(parameterIndex, x, -1);
    }

    @Override
    public final void setClob(int parameterIndex, Reader x) throws SQLException {
        setCharacterStream(parameterIndex, x, -1);
    }

    @Override
    public final void setNCharacterStream(int parameterIndex, Reader x) throws SQLException {
        // Goes through the long overload, so the unicode check applies here as well.
        setNCharacterStream(parameterIndex, x, -1L);
    }

    @Override
    public final void setNClob(int parameterIndex, Reader x) throws SQLException {
        // Binds through setClob, with no unicode switch, unlike setNClob(int, NClob).
        setClob(parameterIndex, x, -1L);
    }

    /**
     * Returns the value of a parameter converted to the given class through the getter of that type.
     * Other classes get the value of getObject, which must be an instance of the class.
     */
    public final <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        Object value;
        if (type == String.class) {
            value = getString(parameterIndex);
        } else if (type == Integer.class) {
            value = Integer.valueOf(getInt(parameterIndex));
        } else if (type == Long.class) {
            value = Long.valueOf(getLong(parameterIndex));
        } else if (type == Short.class) {
            value = Short.valueOf(getShort(parameterIndex));
        } else if (type == Byte.class) {
            value = Byte.valueOf(getByte(parameterIndex));
        } else if (type == Boolean.class) {
            value = Boolean.valueOf(getBoolean(parameterIndex));
        } else if (type == Double.class) {
            value = Double.valueOf(getDouble(parameterIndex));
        } else if (type == Float.class) {
            value = Float.valueOf(getFloat(parameterIndex));
        } else if (type == BigDecimal.class) {
            value = getBigDecimal(parameterIndex);
        } else if (type == byte[].class) {
            value = getBytes(parameterIndex);
        } else if (type == Date.class) {
            value = getDate(parameterIndex);
        } else if (type == Time.class) {
            value = getTime(parameterIndex);
        } else if (type == Timestamp.class) {
            value = getTimestamp(parameterIndex);
        } else {
            value = getObject(parameterIndex);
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

    public final <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        return getObject(findNamedParamIndex(parameterName), type);
    }
}
