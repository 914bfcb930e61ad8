package com.inet.tds;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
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
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Vector;

/**
 * Prepared statement that keeps its SQL split around the '?' markers. paramValues, parameterTypes,
 * paramScales and paramSet share one layout. Slot 0 holds the leading text or the procedure name,
 * and slot 1 an empty text. Parameter n sits at slot 2n, and the odd slots from 3 on hold the text
 * between markers.
 */
public abstract class TdsPreparedStatement2 extends TdsStatement implements PreparedStatement {

    TdsPreparedStatement2(TdsConnection connection, String sql) throws SQLException {
        this(connection, sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, 2);
    }

    /**
     * 100 << 20 = 104,857,600 bytes. A stream longer than this sets hasLargeParam.
     */
    private static final int LARGE_VALUE_LIMIT = 100 << 20;

    // set when a stream, reader or lob parameter was bound
    private boolean streamParamsSet;

    // set when a parameter is larger than LARGE_VALUE_LIMIT; such values are sent through text locators
    private boolean hasLargeParam;

    String cursorName;

    TdsPreparedStatement2(TdsConnection connection, String sql, int resultSetType, int resultSetConcurrency,
            int processingMode) throws SQLException {
        super(connection, resultSetType, resultSetConcurrency);
        this.sqlText = connection.translateJdbcEscapes(sql, this, resultSetType == ResultSet.TYPE_FORWARD_ONLY
                && resultSetConcurrency == ResultSet.CONCUR_READ_ONLY);
        // processingMode has to be assigned before parseSqlText, which reads it and may change it
        // to 2.
        this.processingMode = processingMode;

        // Parse the sql string for Parameter markers '?'
        parseSqlText();
    }

    /**
     * Extracts parameter marker into paramValues array.
     */
    private void parseSqlText() {
        if (processingMode == 1) {
            sqlText = sqlText.trim();
            // sqlText is already trimmed, so the first 7 characters of "insert ..." trim to
            // "insert". A word such as "inserted" gives "inserte" and does not match.
            if (sqlText.length() > 8 && sqlText.substring(0, 7).trim()
                    .equalsIgnoreCase("insert")) { // handle insert with identity
                // The identity query is appended before markers are scanned. executeStatement
                // later takes its result set off the end of the results. Switching to mode 2 lets
                // executeStatement use RPC and skip handleAutomaticResults.
                sqlText = sqlText + "\n" + identityQuery();
                processingMode = 2;
                identityQueryAppended = true;
            }
        }
        char[] chars = sqlText.toCharArray();
        // look for JDBC marker "?". Question mark inside quotes (' or ") or
        // comments (line start with -- ) do not count.
        char dq = 0;
        Vector<Object> slots = new Vector<Object>();
        int j = 0;
        boolean slashslash = false;
        int i;
        for (i = 0; i < chars.length; i++) {
            switch (chars[i]) {
            case '\'':
            case '\"':
                if (dq == 0 && !slashslash) {
                    dq = chars[i];
                } else if (dq == chars[i]) {
                    dq = 0;
                }
                break;
            case '-':
                if (dq == 0 && !slashslash && chars.length > i + 1 && chars[i + 1] == '-') {
                    slashslash = true;
                }
                break;
            case '\n':
            case '\r':
                slashslash = false;
                break;
            case '?':
                if (dq != 0 || slashslash) {
                    break;
                }
                slots.addElement(sqlText.substring(j, i));
                j = i + 1;
                // After the first marker an extra empty text slot goes in, so marker n always
                // lands at slot 2n. For "a=? and b=?" the array is ["a=", "", null, " and b=",
                // null], with parameters at slots 2 and 4.
                if (slots.size() == 1) {
                    slots.addElement(""); // extra slot after the leading sql text
                }
                slots.addElement(null); // room for parameter
            }
        }
        // The loop leaves i equal to the text length, so this is the text after the last marker.
        String text = sqlText.substring(j, i);
        if (text.trim().length() > 0) { // do not add white space after last parameter
            slots.addElement(text);
        }
        int n = slots.size();
        // SQL without markers gets an empty second slot, so every array has at least two slots.
        // setParameter(1) then fails the range check (slot 2 >= length 2).
        if (n == 1) {
            n++;
            slots.addElement("");
        }
        paramValues = new Object[n];
        slots.copyInto(paramValues);
        paramScales = new int[n];
        parameterTypes = new int[n];
        this.paramSet = new boolean[n];
        // -12346 marks sql text, -12345 a parameter that is not set yet
        for (int slot = 0; slot < n; slot++) {
            if (paramValues[slot] != null) {
                parameterTypes[slot] = -12346;
                continue;
            }
            parameterTypes[slot] = -12345;
        }
        text = ((String) paramValues[0]).trim();
        int first;
        String procName;
        // In a procedure call the leading text must be exactly exec or execute, and there must be
        // more than three slots. The name is taken from the text in slot 3, and the comma check
        // starts at slot 5.
        if (hasReturnValue) {
            if (paramValues.length <= 3 || (!"exec".equalsIgnoreCase(text) && !"execute".equalsIgnoreCase(text))) {
                return;
            }
            first = 3;
            procName = ((String) paramValues[first]).trim();
            first = 5;
        } else {
            // Only "exec " or "execute " followed by a name qualifies. A bare "exec" (4 characters
            // after the trim) leaves procName null.
            if (text.length() > 5 && "exec ".equalsIgnoreCase(text.substring(0, 5))) {
                first = 5;
                procName = text.substring(first).trim();
            } else if (text.length() > 8 && "execute ".equalsIgnoreCase(text.substring(0, 8))) {
                first = 8;
                procName = text.substring(first).trim();
            } else {
                return;
            }
            first = 3;
        }
        // check if valid procname and parameter markers(?) with comma separators only.
        if (procName.indexOf(' ') > 0) {
            return;
        }
        // Odd slots are always text, so the cast holds. Every text between markers must be a lone
        // comma. "exec p ?, ?" gives name p and slot 3 ",". "exec p ? + ?" leaves procName null.
        while (first < n) {
            String p = ((String) paramValues[first]).trim();
            if (!p.equals(",")) {
                return;
            }
            first += 2;
        }
        // Slot 0 now holds the bare name with its own type code instead of the sql-text marker.
        this.procName = procName;
        paramValues[0] = procName;
        parameterTypes[0] = -92350;
    }

    void setStream(int pos, InputStream x, int length, int type) throws SQLException {
        if (x != null) {
            // A negative length means unknown. The stream is spooled and its available() count
            // becomes the length.
            if (length < 0) { // the stream length is needed
                try {
                    x = TempFileInputStream.spool(x);
                    length = x.available();
                } catch (IOException e) {
                    throw TdsDriver.factory.createException(connection, e);
                }
            }
            // This gives the stream mark/reset support. The buffer is 2048 bytes at most, or the
            // value length if that is smaller.
            if (length > 1 && !x.markSupported()) {
                x = new BufferedInputStream(x, Math.min(length, 2048));
            }
        }
        setParameter(pos, x, length, type);
        // The flag is set even for a null stream.
        streamParamsSet = true;
        if (length > LARGE_VALUE_LIMIT) {
            hasLargeParam = true;
        }
    }

    /**
     * @param i
     *            parameter number(1..n)
     * @param parameter
     *            parameter value
     * @param scale
     *            number of decimals or length of parameter
     * @param javaType
     *            type of the parameter; 0 keeps a type that was set before
     */
    final void setParameter(int i, Object parameter, int scale, int javaType) throws SQLException {
        // A negative scale on a BigDecimal is replaced by the value's own scale. setObject(int,
        // Object, int) passes -1 for this.
        if (scale < 0 && parameter instanceof BigDecimal) {
            scale = ((BigDecimal) parameter).scale();
        }
        // Index 1 of a procedure call is accepted and ignored without a range check.
        if (i == 1 && hasReturnValue) { // first parameter of a call with return value is the return status.
            return;
        }

        // Parameter n maps to slot 2n. Index 0, negative indexes and indexes past the last marker
        // fail with S1093.
        int slot = i * 2;
        if (slot >= paramValues.length || slot <= 0) {
            throw TdsDriver.factory.createException(connection, "Parameter index out of range:" + i, "S1093");
        }

        paramValues[slot] = parameter;
        paramScales[slot] = scale;
        // Type 0 keeps the type already bound. A slot that was never set takes 0 as its type.
        if ((javaType != 0) || (parameterTypes[slot] == -12345)) {
            parameterTypes[slot] = javaType;
        }
        if (connection != null && connection.driver.isLogging()) {
            String s = String.valueOf(parameter);
            // Traced values are cut to 97 characters plus "...", 100 in all. A null value traces
            // as "null".
            if (s.length() > 100) {
                s = s.substring(0, 97) + "...";
            }
            connection.driver.log("param " + i + " = " + s, connection);
        }
    }

    /**
     * Sets the designated parameter to a short value.
     * 
     * @param parameterIndex
     *            the number of the first parameter is 1, the second is 2, ...
     * @param x
     *            the value
     * @throws SQLException
     *             if parameterIndex does not correspond to a parameter marker in the SQL statement
     */
    public void setShort(int parameterIndex, short x) throws SQLException {
        setParameter(parameterIndex, new Short(x), 0, Types.SMALLINT);
    }

    /**
     * Sets the designated parameter to SQL <code>NULL</code>.
     * 
     * @param parameterIndex
     *            the number of the first parameter is 1, the second is 2, ...
     * @param sqlType
     *            SQL type code defined by <code>java.sql.Types</code>
     * @throws SQLException
     *             if parameterIndex does not correspond to a parameter marker in the SQL statement
     */
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        setParameter(parameterIndex, null, 0, connection.fromJdbcType(sqlType));
    }

    /**
     * Sets the designated parameter to SQL <code>NULL</code>.
     * 
     * @param parameterIndex
     *            the number of the first parameter is 1, the second is 2, ...
     * @param sqlType
     *            SQL type code defined by <code>java.sql.Types</code>
     * @param typeName
     *            SQL type name for user defined data types (neglected in this driver)
     * @throws SQLException
     *             if parameterIndex does not correspond to a parameter marker in the SQL statement
     */
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        // typeName is not used.
        setParameter(parameterIndex, null, 0, connection.fromJdbcType(sqlType));
    }

    /**
     * Sets a long numeric JDBC parameter. For null value use setNull().
     * 
     * @param parameterIndex
     *            the position of the parameter to set (1, 2, ...).
     * @param x
     *            The long value to be placed in this column
     * @exception SQLException
     *                if an error occurs
     */
    public void setLong(int parameterIndex, long x) throws SQLException {
        setParameter(parameterIndex, new Long(x), 0, Types.BIGINT);
    }

    /**
     * Sets an int numeric JDBC parameter. For null value use setNull().
     * 
     * @param parameterIndex
     *            the position of the parameter to set (1, 2, ...).
     * @param x
     *            The int value to be placed in this column
     * @exception SQLException
     *                if an error occurs
     */
    public void setInt(int parameterIndex, int x) throws SQLException {
        setParameter(parameterIndex, new Integer(x), 0, Types.INTEGER);
    }

    /**
     * Sets a float numeric JDBC parameter. For null value use setNull().
     * 
     * @param parameterIndex
     *            the position of the parameter to set (1, 2, ...).
     * @param x
     *            The float value to be placed in this column
     * @exception SQLException
     *                if an error occurs
     */
    public void setFloat(int parameterIndex, float x) throws SQLException {
        setParameter(parameterIndex, new Float(x), 0, Types.REAL);
    }

    /**
     * Sets a double precision JDBC parameter. For null value use setNull().
     * 
     * @param parameterIndex
     *            the position of the parameter to set (1, 2, ...).
     * @param x
     *            The double value to be placed in this column
     * @exception SQLException
     *                if an error occurs
     */
    public void setDouble(int parameterIndex, double x) throws SQLException {
        setParameter(parameterIndex, new Double(x), 0, Types.DOUBLE);
    }

    /**
     * Sets parameter to a binary value.
     * 
     * @param parameterIndex
     *            the position of the parameter to set (1, 2, ...).
     * @param x
     *            the bytes of the value
     * @exception SQLException
     *                if an error occurs
     */
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        try {
            setParameter(parameterIndex, x, 0, Types.BINARY);
        } catch (Throwable e) {
            throw TdsDriver.factory.createException(connection, e);
        }
    }

    /**
     * Sets a byte JDBC parameter. For null value use setNull().
     * 
     * @param parameterIndex
     *            the position of the parameter to set (1, 2, ...).
     * @param x
     *            The byte value to be placed in this column
     * @exception SQLException
     *                if an error occurs
     */
    public void setByte(int parameterIndex, byte x) throws SQLException {
        setParameter(parameterIndex, new Byte(x), 0, Types.TINYINT);
    }

    /**
     * Sets a boolean JDBC parameter. On server major version 9 or later it is sent as INTEGER 1 or 0, else as BIT.
     * 
     * @param parameterIndex
     *            the position of the parameter to set (1, 2, ...).
     * @param x
     *            The boolean value to be placed in this column
     * @exception SQLException
     *                if an error occurs
     */
    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        // Version 9 servers and later get INTEGER 1 or 0 in place of BIT.
        if (connection.metaData.majorVersion >= 9) {
            setParameter(parameterIndex, x ? new Integer(1) : new Integer(0), 0, Types.INTEGER);
        } else {
            setParameter(parameterIndex, new Boolean(x), 0, Types.BIT);
        }
    }

    /**
     * Sets parameter to BigDecimal.
     * 
     * @param parameterIndex
     *            the position of the parameter to set (1, 2, ...).
     * @param x
     *            The BigDecimal to be placed in this column
     * @exception SQLException
     *                if an error occurs
     */
    public void setBigDecimal(int parameterIndex, java.math.BigDecimal x) throws SQLException {
        // A null value is bound with scale 4.
        int scale = 4;
        if (x != null) {
            scale = x.scale();
        }
        setParameter(parameterIndex, x, scale, Types.DECIMAL);
    }

    /**
     * Sets a parameter as an ascii stream of characters. If the stream length is not known the stream is spooled to
     * find its length.
     * 
     * @param parameterIndex
     *            the position of the parameter to set (1, 2, ...).
     * @param x
     *            An ascii stream to be placed in this column
     * @param length
     *            number of bytes in the stream
     * @exception SQLException
     *                if an error occurs
     */
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        setStream(parameterIndex, x, length, Types.LONGVARCHAR);
    }

    /**
     * Sets a parameter as a number of binary octets. If the stream length is not known the stream is spooled to find
     * its length.
     * 
     * @param parameterIndex
     *            the position of the parameter to set (1, 2, ...).
     * @param x
     *            A binary stream to be placed in this column
     * @param length
     *            number of bytes in the stream
     * @exception SQLException
     *                if an error occurs
     */
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        setStream(parameterIndex, x, length, Types.LONGVARBINARY);
    }

    /**
     * Sets an arrays object as a parameter. Array is not supported by this driver. SQLException will be thrown if this
     * method is called.
     * 
     * @param parameterIndex
     *            the position of the parameter to set (1, 2, ...).
     * @param x
     *            An array value
     * @exception SQLException
     *                always
     */
    public void setArray(int parameterIndex, Array x) throws SQLException {

        throw TdsDriver.factory.createException(connection, "Function not supported", "IM001");
    }

    /**
     * Sets a REF as parameter. This function is not supported by this driver.
     * 
     * @param parameterIndex
     *            the position of the parameter to set (1, 2, ...).
     * @param x
     *            A REF value
     * @exception SQLException
     *                always
     */
    public void setRef(int parameterIndex, Ref x) throws SQLException {

        throw TdsDriver.factory.createException(connection, "Function not supported", "IM001");
    }

    /**
     * Sets a parameter as a CLOB. A TdsClob is stored directly if rpc is enabled; otherwise the content is sent as a
     * character stream or as an ascii stream.
     * 
     * @param parameterIndex
     *            the position of the parameter to set (1, 2, ...).
     * @param clob
     *            A CLOB value representing the data
     * @exception SQLException
     *                if an error occurs
     */
    public void setClob(int parameterIndex, Clob clob) throws SQLException {
        if (clob == null) {
            setParameter(parameterIndex, null, 0, Types.CLOB);
            return;
        }

        // With RPC enabled a driver TdsClob is bound itself, with its length as the scale. Other
        // clobs are read as a character or ascii stream, depending on clobAsReader.
        if ((clob instanceof TdsClob) && connection != null && prepareEnabled) {
            setParameter(parameterIndex, clob, (int) clob.length(), -12341);
        } else {
            if (connection != null && connection.unicode) {
                setCharacterStream(parameterIndex, clob.getCharacterStream(), (int) clob.length());
            } else {
                setStream(parameterIndex, clob.getAsciiStream(), (int) clob.length(), Types.LONGVARCHAR);
            }
        }
    }

    /**
     * Sets a parameter as a BLOB. The content is sent as a binary stream.
     * 
     * @param parameterIndex
     *            the position of the parameter to set (1, 2, ...).
     * @param blob
     *            A BLOB value representing the data
     * @exception SQLException
     *                if an error occurs
     */
    public void setBlob(int parameterIndex, Blob blob) throws SQLException {
        if (blob == null) {
            setParameter(parameterIndex, null, 0, Types.BLOB);
            return;
        }
        setStream(parameterIndex, blob.getBinaryStream(), (int) blob.length(), Types.LONGVARBINARY);
    }

    /**
     * Sets a parameter as a unicode stream. If the stream length is not known the stream is spooled to find its
     * length.
     * 
     * @param parameterIndex
     *            the position of the parameter to set (1, 2, ...).
     * @param x
     *            An input stream to be placed in this column
     * @param length
     *            number of bytes in the stream
     * @exception SQLException
     *                if an error occurs
     */
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
        setStream(parameterIndex, x, length, -12347);
    }

    /**
     * Sets a parameter as a character stream. If the stream length is not known the reader is spooled to find its
     * length.
     * 
     * @param parameterIndex
     *            the position of the parameter to set (1, 2, ...).
     * @param x
     *            A reader to be placed in this column
     * @param length
     *            number of characters in the stream
     * @exception SQLException
     *                if an error occurs
     */
    public void setCharacterStream(int parameterIndex, Reader x, int length) throws SQLException {
        // A null reader gets length 0, so it is never spooled.
        if (x == null) {
            length = 0;
        }
        if (length < 0) { // we need to know the stream length
            try {
                x = SpooledReader.spool(x);
                length = ((SpooledReader) x).getLength();
            } catch (Exception e) {
                throw TdsDriver.factory.createException(connection, e);
            }
        }
        // Reached only when spooling still reports a negative length.
        if (length < 0) {
            throw TdsDriver.factory.createException(connection, "Wrong length for setCharacterStream:" + length,
                    "IM001");
        }
        setParameter(parameterIndex, x, length, -12348);
        streamParamsSet = true;
        // Unlike setStream, a large reader marks the statement only when it is not a procedure
        // call.
        if (length > LARGE_VALUE_LIMIT && procName == null) {
            hasLargeParam = true;
        }
    }

    /**
     * Sets the value of a parameter using an object. The SQL type is chosen from the java type of the value.
     * 
     * @param parameterIndex
     *            the position of the parameter to set (1, 2, ...).
     * @param x
     *            The object containing the input parameter value
     * @exception SQLException
     *                if an error occurs or the type is not supported
     */
    public void setObject(int parameterIndex, Object x) throws SQLException {
        try {
            if (x instanceof String) {
                setParameter(parameterIndex, x, 0, Types.VARCHAR);
            } else if (x instanceof Double) {
                setParameter(parameterIndex, x, 0, Types.DOUBLE);
            } else if (x instanceof Float) {
                setParameter(parameterIndex, x, 0, Types.REAL);
            } else if (x instanceof Integer) {
                setParameter(parameterIndex, x, 0, Types.INTEGER);
            } else if (x instanceof Long || x instanceof BigInteger) {
                // A BigInteger is bound as BIGINT without conversion.
                setParameter(parameterIndex, x, 0, Types.BIGINT);
            } else if (x instanceof Short) {
                setParameter(parameterIndex, x, 0, Types.SMALLINT);
            } else if (x instanceof Byte) {
                setParameter(parameterIndex, x, 0, Types.TINYINT);
            } else if (x instanceof Timestamp || x instanceof Date || x instanceof Time) {
                setParameter(parameterIndex, x, 0, Types.TIMESTAMP);
            } else if (x instanceof java.util.Date) {
                // A plain java.util.Date is copied into a Timestamp with the same milliseconds.
                setParameter(parameterIndex, new Timestamp(((java.util.Date) x).getTime()), 0, Types.TIMESTAMP);
            } else if (x instanceof Boolean) {
                if (connection.metaData.majorVersion >= 9) {
                    setParameter(parameterIndex, ((Boolean) x).booleanValue() ? TRUE_VALUE : FALSE_VALUE, 0,
                            Types.INTEGER);
                } else {
                    setParameter(parameterIndex, x, 0, Types.BIT);
                }
            } else if (x instanceof BigDecimal) {
                setBigDecimal(parameterIndex, (BigDecimal) x);
            } else if (x == null) {
                setParameter(parameterIndex, null, 0, Types.NULL);
            } else if (x instanceof byte[]) {
                setParameter(parameterIndex, x, 0, Types.BINARY);
            } else if (x instanceof InputStream) {
                setStream(parameterIndex, (InputStream) x, -1, Types.LONGVARBINARY);
            } else if (x instanceof Clob) {
                setClob(parameterIndex, (Clob) x);
            } else if (x instanceof Blob) {
                setBlob(parameterIndex, (Blob) x);
            } else {
                throw TdsDriver.factory.createException(connection, "Driver does not support this function. setObject("
                        + parameterIndex + ',' + x.getClass() + ')', "IM001");
            }
        } catch (Throwable e) {
            throw TdsDriver.factory.createException(connection, e);
        }
    }

    /**
     * Sets a parameter as a character string.
     * 
     * @param parameterIndex
     *            the position of the parameter to set (1, 2, ...).
     * @param x
     *            A string value
     * @exception SQLException
     *                if an error occurs
     */
    public void setString(int parameterIndex, String x) throws SQLException {
        setParameter(parameterIndex, x, 0, Types.VARCHAR);
    }

    /**
     * Sets a parameter as a Date in local timezone.
     * 
     * @param parameterIndex
     *            the position of the parameter to set (1, 2, ...).
     * @param x
     *            A date value
     * @exception SQLException
     *                if an error occurs
     */
    public void setDate(int parameterIndex, Date x) throws SQLException {
        if (x != null) {
            // Date, Time and Timestamp are mutable, so a copy is bound. Later changes by the
            // caller do not alter the parameter.
            x = (Date) x.clone();
        }
        setParameter(parameterIndex, x, 0, Types.DATE);
    }

    /**
     * Sets a parameter as a Time in local timezone.
     * 
     * @param parameterIndex
     *            the position of the parameter to set (1, 2, ...).
     * @param x
     *            A time value
     * @exception SQLException
     *                if an error occurs
     */
    public void setTime(int parameterIndex, Time x) throws SQLException {
        if (x != null) {
            x = (Time) x.clone();
        }
        setParameter(parameterIndex, x, 0, Types.TIME);
    }

    /**
     * Sets a parameter as a Timestamp in local timezone.
     * 
     * @param parameterIndex
     *            the position of the parameter to set (1, 2, ...).
     * @param x
     *            A timestamp value
     * @exception SQLException
     *                if an error occurs
     */
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        if (x != null) {
            x = (java.sql.Timestamp) x.clone();
        }
        setParameter(parameterIndex, x, 0, Types.TIMESTAMP);
    }

    /**
     * Sets the a date parameter in a give timezone
     * 
     * @param parameterIndex
     *            the position of the parameter to set (1, 2, ...).
     * @param x
     *            A date value
     * @param cal
     *            A timezone
     * @exception SQLException
     *                if an error occurs
     */
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        if (cal != null && x != null) {
            // A fresh Calendar in the given zone is bound, so the caller's calendar is never
            // modified.
            cal = Calendar.getInstance(cal.getTimeZone());
            cal.setTime(x);
            setParameter(parameterIndex, cal, 0, Types.DATE);
        } else {
            setDate(parameterIndex, x);
        }
    }

    /**
     * Set the time parameter in given timezone
     * 
     * @param parameterIndex
     *            the position of the parameter to set (1, 2, ...).
     * @param x
     *            A time value
     * @param cal
     *            A timezone
     * @exception SQLException
     *                if an error occurs
     */
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        if (cal != null && x != null) {
            cal = Calendar.getInstance(cal.getTimeZone());
            cal.setTime(x);
            setParameter(parameterIndex, cal, 0, Types.TIME);
        } else {
            setTime(parameterIndex, x);
        }
    }

    /**
     * Set a timestamp parameter in a given timezone
     * 
     * @param parameterIndex
     *            the position of the parameter to set (1, 2, ...).
     * @param x
     *            A timestamp value
     * @param cal
     *            A timezone
     * @exception SQLException
     *                if an error occurs
     */
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        if (cal != null && x != null) {
            cal = Calendar.getInstance(cal.getTimeZone());
            cal.setTime(x);
            // Only milliseconds are kept: 123456789 nanos become 123 ms.
            cal.set(Calendar.MILLISECOND, x.getNanos() / 1000000);
            setParameter(parameterIndex, cal, 0, Types.TIMESTAMP);
        } else {
            setTimestamp(parameterIndex, x);
        }
    }

    /**
     * Sets the value of an object parameter using a specified SQL type and optional scale for decimal values.
     * 
     * @param parameterIndex
     *            the position of the parameter to set (1, 2, ...).
     * @param x
     *            The object containing the input parameter value
     * @param targetSqlType
     *            SQL type as defined by java.sql.Types
     * @param scale
     *            the number of decimals for a number value.
     * @exception SQLException
     *                if an error occurs or the combination is not supported
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException {
        int sqlType = connection.fromJdbcType(targetSqlType);
        // From server major version 9 on, BIT is bound as INTEGER, so the BIT case below is
        // reached only on older servers.
        if (sqlType == Types.BIT && connection.metaData.majorVersion >= 9) {
            sqlType = Types.INTEGER;
        }
        try {
            if (x == null) {
                setParameter(parameterIndex, null, 0, sqlType);
                return;
            }
            switch (sqlType) {
            case -150:
                setObject(parameterIndex, x); // use default parameter bindings
                return;
            case -11:
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.SQLXML:
                if (x instanceof InputStream) {
                    setStream(parameterIndex, (InputStream) x, -1, Types.LONGVARCHAR);
                } else {
                    setParameter(parameterIndex, x.toString(), 0, Types.VARCHAR);
                }
                return;
            case -10:
            case Types.NVARCHAR:
            case -8:
                // string values are bound as NVARCHAR
                if (x instanceof InputStream) {
                    setStream(parameterIndex, (InputStream) x, -1, -10);
                } else {
                    setParameter(parameterIndex, x.toString(), 0, Types.NVARCHAR);
                }
                return;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                if (x instanceof InputStream) {
                    setStream(parameterIndex, (InputStream) x, -1, Types.LONGVARBINARY);
                } else if (x instanceof byte[]) {
                    setParameter(parameterIndex, x, 0, Types.BINARY);
                } else {
                    // getBytes() uses the platform default charset.
                    setParameter(parameterIndex, x.toString().getBytes(), 0, Types.BINARY);
                }
                return;
            case Types.BIT:
            case Types.BOOLEAN:
                // a numeric string or number is false when zero; other strings go through Boolean
                if (x instanceof String) {
                    String s = (String) x;
                    try {
                        // A numeric string maps by zero test: "0" is false, "2" is true. Other
                        // strings go through new Boolean(s), which is true only for "true" in any
                        // case, so "yes" becomes false.
                        int i = Integer.parseInt(s);
                        x = i == 0 ? Boolean.FALSE : Boolean.TRUE;
                    } catch (Exception e) { // not a number e.g. Boolean.toString() returns "true"/"false"
                        x = new Boolean(s);
                    }
                } else if (x instanceof Number) {
                    Number n = (Number) x;
                    // intValue() truncates, so 0.5 gives 0 and binds false.
                    x = n.intValue() == 0 ? Boolean.FALSE : Boolean.TRUE;
                }
                if (x instanceof Boolean) {
                    setParameter(parameterIndex, x, 0, Types.BIT);
                    return;
                }
                // Any other value here, such as a Date, ends in the unsupported-type error.
                break;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.BIGINT:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.FLOAT:
            case Types.TINYINT:
            case Types.REAL:
                // A Number is bound as given with the requested scale, without conversion: an
                // Integer bound as DOUBLE stays an Integer.
                if (x instanceof Number) {
                    setParameter(parameterIndex, x, scale, sqlType);
                    return;
                }
                // A string that does not parse fails with NumberFormatException, which is turned
                // into an SQLException below.
                if (x instanceof String) {
                    switch (sqlType) {
                    case Types.INTEGER:
                        setParameter(parameterIndex, new Integer((String) x), scale, sqlType);
                        return;
                    case Types.SMALLINT:
                        setParameter(parameterIndex, new Short((String) x), scale, sqlType);
                        return;
                    case Types.BIGINT:
                        setParameter(parameterIndex, new Long((String) x), scale, sqlType);
                        return;
                    case Types.TINYINT:
                        setParameter(parameterIndex, new Byte((String) x), scale, sqlType);
                        return;
                    case Types.DECIMAL:
                    case Types.NUMERIC:
                        setParameter(parameterIndex, new BigDecimal((String) x), scale, sqlType);
                        return;
                    case Types.DOUBLE:
                    case Types.FLOAT:
                        setParameter(parameterIndex, new Double((String) x), scale, sqlType);
                        return;
                    case Types.REAL:
                        setParameter(parameterIndex, new Float((String) x), scale, sqlType);
                        return;
                    }
                }
                if (x instanceof Boolean) {
                    setParameter(parameterIndex, ((Boolean) x).booleanValue() ? TRUE_VALUE : FALSE_VALUE, scale,
                            sqlType);
                    return;
                }
                break;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                if (x instanceof Date || x instanceof Time || x instanceof Timestamp) {
                    setParameter(parameterIndex, x, 0, sqlType);
                    return;
                }
                if (x instanceof java.util.Date) {
                    setParameter(parameterIndex, new Timestamp(((java.util.Date) x).getTime()), 0, sqlType);
                    return;
                }
                if (x instanceof String) {
                    switch (sqlType) {
                    case Types.DATE:
                        // String values are parsed with the standard valueOf formats, and all
                        // three are bound as TIMESTAMP whatever type was requested.
                        setParameter(parameterIndex, Date.valueOf((String) x), 0, Types.TIMESTAMP);
                        return;
                    case Types.TIME:
                        setParameter(parameterIndex, Time.valueOf((String) x), 0, Types.TIMESTAMP);
                        return;
                    case Types.TIMESTAMP:
                        setParameter(parameterIndex, Timestamp.valueOf((String) x), 0, Types.TIMESTAMP);
                        return;
                    }
                }
                break;
            case Types.JAVA_OBJECT: {
                // the object is sent in its serialized form
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                oos.writeObject(x);
                oos.flush();
                setParameter(parameterIndex, bos.toByteArray(), 0, Types.JAVA_OBJECT);
                return;
            }
            case Types.BLOB:
                if (x instanceof Blob) {
                    setStream(parameterIndex, ((Blob) x).getBinaryStream(), (int) ((Blob) x).length(),
                            Types.LONGVARBINARY);
                    return;
                }
                break;
            case Types.CLOB:
                if (x instanceof Clob) {
                    setClob(parameterIndex, (Clob) x);
                    return;
                }
                if (x instanceof char[]) {
                    setClob(parameterIndex, TdsDriver.factory.createClob(new String((char[]) x), 35));
                    return;
                }
                if (x instanceof String) {
                    setClob(parameterIndex, TdsDriver.factory.createClob((String) x, 35));
                    return;
                }
                if (x instanceof InputStream) {
                    setClob(parameterIndex, TdsDriver.factory.createClob((InputStream) x, 35));
                    return;
                }
                // Any other value is bound by its string form.
                setString(parameterIndex, x.toString());
                return;
            }
        } catch (Throwable ex) {
            throw TdsDriver.factory.createException(connection, ex);
        }
        // Reached only through a break. x is never null here, because null returned earlier.
        throw TdsDriver.factory.createException(connection, "Not supported type with setObject:" + parameterIndex + ','
                + x.getClass().getName() + ',' + sqlType, "IM001");
    }

    /**
     * Sets the value of an object parameter using a specified SQL type. A BigDecimal keeps its own scale.
     * 
     * @param parameterIndex
     *            the position of the parameter to set (1, 2, ...).
     * @param x
     *            The object containing the input parameter value
     * @param targetSqlType
     *            SQL type as defined by java.sql.Types
     * @exception SQLException
     *                if an error occurs
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        if (x instanceof BigDecimal) {
            BigDecimal b = (BigDecimal) x;
            setObject(parameterIndex, x, targetSqlType, b.scale());
        } else {
            setObject(parameterIndex, x, targetSqlType, -1);
        }
    }

    /**
     * Clears all parameters values.
     */
    public void clearParameters() {
        // Only parameter slots (2, 4, ...) are reset to the unset marker. Text slots and slot 0
        // are left as parsed.
        for (int i = 2; i < paramValues.length; i = i + 2) {
            paramValues[i] = null;
            parameterTypes[i] = -12345;
            paramSet[i] = false;
        }
    }

    /**
     * Executes the SQL statement provided in the PreparedStatement.
     * 
     * @return true if the first result is a ResultSet, false if it is an update count.
     * @exception SQLException
     *                if an error occurs
     */
    public boolean execute() throws SQLException {
        checkOpen();
        executeStatement();
        // true only when a result set is current after execution.
        if (getResultSet() != null) {
            return true;
        }
        return false;
    }

    /**
     * Executes the SQL query provided in the PreparedStatement. Scrollable, updatable, server cursor or row limited
     * statements are opened as a cursor.
     * 
     * @return the ResultSet of the query
     * @exception SQLException
     *                if an error occurs
     */
    public ResultSet executeQuery() throws SQLException {

        checkOpen();
        resetState();
        marsStreaming = true;
        // Scrollable, updatable, server-cursor or row-limited statements are sent as a cursor
        // request, unless a cursor name is set or this is a procedure call. This path does not go
        // through executeStatement, so large parameters and the identity query are not handled
        // here.
        if (cursorName == null && (resultSetType != ResultSet.TYPE_FORWARD_ONLY
                || resultSetConcurrency != ResultSet.CONCUR_READ_ONLY || cursor != null || connection.useCursorsAlways
                || rowLimit > 0) && !hasReturnValue) {
            return sendRequest(connection.buildParamBytes(TdsConnection.tokenSqlBatch, paramValues, paramScales, parameterTypes,
                    this.paramSet));
        }
        executeStatement();
        return currentResultSet();

    }

    /**
     * @throws SQLException
     *             if the statement produces a resultset.
     */
    public int executeUpdate() throws SQLException {
        checkOpen();
        executeStatement();
        int x = getUpdateCount();
        // A negative update count with unread result sets left means the statement produced rows.
        // Those results are discarded and S1000 is thrown. With nothing left, 0 is returned.
        if (x < 0) {
            if (results != null && results.size() > resultIndex) {
                discardResults();
                throw TdsDriver.factory.createException(connection,
                        "A ResultSet was produced by '" + sqlText + '\'', "S1000");
            }
            x = 0;
        }
        return x;
    }

    /**
     * Adds a set of parameters to the batch.
     * 
     * @exception SQLException
     *                if an error occurs
     */
    public void addBatch() throws SQLException {
        if (connection == null) {
            throw TdsDriver.factory.createException(connection, "Statement is closed.", "01000");
        }
        // The batch lists are created on the first call.
        if (batchParams == null) {
            batchParams = new Vector<>();
            batchCommands = new Vector<>();
        }
        checkOpen();
        // A named procedure, or RPC on the connection, makes the batch kind tokenRpc, and only RPC
        // also queues an RpcRequest. Otherwise the batch is kind tokenSqlBatch.
        if (procName != null) {
            batchKind = TdsConnection.tokenRpc;
        } else {
            if (prepareEnabled) {
                PreparedHandle rpcRequest = PreparedHandle.prepare(connection, this);
                batchCommands.addElement(rpcRequest);
                batchKind = TdsConnection.tokenRpc;
            } else {
                batchKind = TdsConnection.tokenSqlBatch;
            }
        }
        // One request is built from the parameter values current at this call.
        batchParams.addElement(connection.buildParamBytes(batchKind, paramValues, paramScales, parameterTypes,
                this.paramSet));
    }

    // Metadata

    /**
     * Returns the metadata of the current resultSet. Without one, the statement is run with FMTONLY and all parameter
     * markers replaced by null. Returns null if no metadata can be determined.
     * 
     * @return the resultSet metadata, or null.
     * @exception SQLException
     *                if an error occurs
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        try {
            if (connection == null) {
                throw TdsDriver.factory.createException(connection, "Statement is closed.", "01000");
            }
            ResultSet rs = getResultSet();
            if (rs != null) {
                return rs.getMetaData();
            }
            // Procedures are never run just to learn their metadata.
            if (procName != null) {
                return null;
            }
            // Unread results are still queued on this statement, so nothing new is sent.
            if (results != null && results.size() > 0) { // results are still pending
                return null;
            }
            // FMTONLY makes the server return column metadata without running the statement for
            // rows. Each marker outside quotes is replaced by null, so no parameters need to be
            // bound.
            SqlBuilder b = new SqlBuilder().append("SET FMTONLY ON ");
            char[] chars = sqlText.toCharArray();
            char dq = 0;
            for (int ii = 0; ii < chars.length; ii++) {
                char c = chars[ii];
                switch (c) {
                case '\'':
                case '\"':
                    if (dq == 0) {
                        dq = c;
                    } else if (dq == c) {
                        dq = 0;
                    }
                    break;
                case '?':
                    if (dq == 0) {
                        b.append("null");
                        // The marker itself is not copied.
                        continue;
                    }
                }
                b.append(c);
            }
            b.append(" SET FMTONLY OFF");
            String s = b.toString();
            // setInUse stays true while the connection lock is held. Every exit below resets it.
            synchronized (connection) {
                setInUse(true);
                connection.sendSql(TdsConnection.tokenSqlBatch, s, null);
                if (connection.driver.isLogging()) {
                    connection.driver.log(s, connection);
                }
                connection.readResponse(this, null, null);
                setInUse(false);
            }
            ResultSet response = getResultSet();
            checkOpen();
            if (response != null) {
                return response.getMetaData();
            }
        } catch (SQLException ex) {
            // SQL errors are passed on. Any other failure falls through to a null result.
            setInUse(false);
            throw ex;
        } catch (Exception ignore) {
            // no metadata available
        }
        setInUse(false);
        return null;
    }

    /**
     * close resources used by statement on client and server.
     * 
     * @exception SQLException
     *                if an error occurs
     */
    @Override
    public void close() throws SQLException {
        super.close();
    }

    private boolean identityQueryAppended;

    private void executeStatement() throws SQLException {
        TdsConnection connection = this.connection;
        try {
            PreparedHandle rpcRequest = null;
            synchronized (connection) {
                // Large path, used once any bound stream exceeded LARGE_VALUE_LIMIT. It sends the
                // statement itself and returns, so the request-kind choice and RPC handling below
                // are not used.
                if (hasLargeParam) {
                    // The #locator table is created once per connection, and the flag is kept on
                    // the connection.
                    if (!this.connection.locatorTableCreated) {
                        Statement locatorStatement = this.connection.createStatement();
                        try {
                            locatorStatement.execute("create table #locator(i image)");
                        } finally {
                            locatorStatement.close();
                        }
                        this.connection.locatorTableCreated = true;
                    }
                    // Auto-commit is switched off so the orphan writes and the statement run in
                    // one transaction. The finally block restores it even when sending fails.
                    boolean autoCommitMode = this.connection.autoCommit;
                    if (autoCommitMode) {
                        this.connection.setAutoCommit(false);
                    }
                    try {
                        // This must run before the loop: it fills slots 0 and 1, and the loop
                        // starts at slot 0.
                        applyPendingKeys();
                        for (int i = 0; i < paramValues.length; i += 2) {
                            // The threshold here is 5242880 bytes (5 << 20). Once the large path
                            // is taken, every slot longer than 5 MB is sent through a locator, not
                            // only those above the 100 MB limit that triggered it.
                            if (paramScales[i] > 5242880) {
                                // The original type is read before the slot's type is overwritten,
                                // because registerLocator needs it together with the original
                                // value and length.
                                int javaType = parameterTypes[i];
                                // Each stream kind maps to its own locator type. Any other type of
                                // that size fails the whole execution.
                                switch (javaType) {
                                case -12348:
                                case -12347:
                                    parameterTypes[i] = -90003;
                                    break;
                                case Types.LONGVARBINARY:
                                    parameterTypes[i] = -90001;
                                    break;
                                case Types.LONGVARCHAR:
                                    parameterTypes[i] = -90002;
                                    break;
                                default:
                                    throw TdsDriver.factory.createException(connection,
                                            "Very Large Objects not supported for type:" + parameterTypes[i], "01000");
                                }
                                ResultSet rs = this.connection.createStatement()
                                        .executeQuery("declare @p int exec @p=sp_createorphan '#locator.i' "
                                                + "Select @p WRITETEXT BULK #locator.i @p WITH LOG");
                                rs.next();
                                int orphan = rs.getInt(1);
                                this.connection.sendBulkStream(paramValues[i], paramScales[i], javaType);
                                rs.getStatement().close();
                                // The slot now carries the orphan number from sp_createorphan
                                // instead of the stream.
                                paramValues[i] = new Integer(orphan);
                            }
                        }
                        this.connection.sendParams(TdsConnection.tokenSqlBatch, paramValues, paramScales, parameterTypes,
                                paramSet, paramValues.length);
                        if (this.connection.driver.isLogging()) {
                            this.connection.driver.log(sqlText, this.connection);
                        }
                        this.connection.readResponse(this, null, null);
                    } catch (SQLException sqle) {
                        sqle.printStackTrace();
                        throw sqle;
                    } finally {
                        // Orphans are dropped on success and on failure, with this statement's
                        // query timeout.
                        Statement statement = this.connection.createStatement();
                        try {
                            statement.setQueryTimeout(getQueryTimeout());
                            statement.execute("sp_droporphans");
                        } finally {
                            statement.close();
                        }
                        if (autoCommitMode) {
                            this.connection.setAutoCommit(true);
                        }
                    }
                    // The flag is cleared only after a successful send. After an exception it
                    // stays set, and the next execution takes the large path again.
                    hasLargeParam = false; // large values sent now
                    discardConsumedStreams();
                    return;
                }
                // Request kind tokenRpc is used for a named procedure, or for RPC when not in mode
                // 1. Otherwise kind tokenSqlBatch sends the text.
                int requestKind = 0;
                if (procName != null) {
                    requestKind = TdsConnection.tokenRpc;
                } else if (prepareEnabled && processingMode != 1) {
                    rpcRequest = PreparedHandle.prepare(connection, this);
                    requestKind = TdsConnection.tokenRpc;
                    skipFirstParameter = true;
                } else {
                    requestKind = TdsConnection.tokenSqlBatch;
                }
                // An RPC request already marked executed is not sent again here. Only its flag is
                // reset.
                if (rpcRequest != null && rpcRequest.usesPrepExec) {
                    rpcRequest.usesPrepExec = false;
                } else {
                    try {
                        setInUse(true);
                        connection.sendParams((byte) requestKind, paramValues, paramScales, parameterTypes, paramSet,
                                paramValues.length);
                        if (connection.driver.isLogging()) {
                            connection.driver.log(sqlText, connection);
                        }
                        connection.readResponse(this, null, null);
                    } finally {
                        setInUse(false);
                    }
                }
                resultIndex = 0;
                if (processingMode == 1) {
                    handleAutomaticResults();
                }
                // The last result set belongs to the appended identity query. It is kept as
                // pendingResult, so callers see only the insert's own results.
                if (identityQueryAppended) { // store lastInsertID value as pendingResultSet
                    pendingResult = (ResultSet) results.remove(results.size() - 1);
                }
            }// end of synchronized
            // The RPC request runs after the connection lock is released.
            if (rpcRequest != null) {
                rpcRequest.evictStale(connection, this);
            }
            discardConsumedStreams();
        } catch (Throwable e) {
            throw TdsDriver.factory.createException(connection, e);
        }
    }

    /**
     * Stream values are consumed by an execution; they are marked to be discarded.
     */
    private void discardConsumedStreams() {
        if (streamParamsSet) {
            streamParamsSet = false;
            // All slots are scanned, including any slot a locator replaced.
            for (int i = 0; i < paramValues.length; i++) {
                Object value = paramValues[i];
                if (value instanceof InputStream || value instanceof Reader || value instanceof Clob
                        || value instanceof Blob) {
                    parameterTypes[i] = -90000;
                }
            }
        }
    }

    /**
     * Sends the statement with its large parameter values passed through orphan text locators in the #locator table.
     */
    private void prepareLocators() throws SQLException {
        // Same steps as the large-value branch of executeStatement. The statement is sent with
        // each slot over 5242880 bytes replaced by an orphan locator.
        if (!connection.locatorTableCreated) {
            connection.createStatement().execute("create table #locator(i image)");
            connection.locatorTableCreated = true;
        }
        boolean autoCommitMode = connection.autoCommit;
        if (autoCommitMode) {
            connection.setAutoCommit(false);
        }
        try {
            applyPendingKeys();
            for (int i = 0; i < paramValues.length; i += 2) {
                if (paramScales[i] > 5242880) {
                    int javaType = parameterTypes[i];
                    switch (javaType) {
                    case -12348:
                    case -12347:
                        parameterTypes[i] = -90003;
                        break;
                    case Types.LONGVARBINARY:
                        parameterTypes[i] = -90001;
                        break;
                    case Types.LONGVARCHAR:
                        parameterTypes[i] = -90002;
                        break;
                    default:
                        throw TdsDriver.factory.createException(connection,
                                "Very Large Objects not supported for type:" + parameterTypes[i], "01000");
                    }
                    ResultSet rs = connection.createStatement().executeQuery("declare @p int exec @p=sp_createorphan "
                            + "'#locator.i' Select @p WRITETEXT BULK #locator.i @p WITH LOG");
                    rs.next();
                    int orphan = rs.getInt(1);
                    connection.sendBulkStream(paramValues[i], paramScales[i], javaType);
                    rs.getStatement().close();
                    paramValues[i] = new Integer(orphan);
                }
            }
            connection.sendParams(TdsConnection.tokenSqlBatch, paramValues, paramScales, parameterTypes, paramSet,
                    paramValues.length);
            if (connection.driver.isLogging()) {
                connection.driver.log(sqlText, connection);
            }
            connection.readResponse(this, null, null);
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            throw sqle;
        } finally {
            Statement statement = connection.createStatement();
            statement.setQueryTimeout(getQueryTimeout());
            statement.execute("sp_droporphans");
            statement.close();
            if (autoCommitMode) {
                connection.setAutoCommit(true);
            }
        }
    }

    /** moves the pending values into the first two parameter slots */
    private void applyPendingKeys() {
        // Slots 0 and 1 are replaced only when a pending value exists. Both are then marked as sql
        // text and the pending values are cleared.
        if (pendingParam0 != null) {
            paramValues[0] = pendingParam0;
            pendingParam0 = null;
            parameterTypes[0] = -12346;
            paramValues[1] = pendingParam1;
            pendingParam1 = null;
            parameterTypes[1] = -12346;
        }
    }

    /**
     * Sets an url in sql statement parameter. This function is not supported and SQLException is thrown if this
     * method is called
     * 
     * @param parameterIndex
     *            the position of the parameter to set (1, 2, ...).
     * @param x
     *            An url object value
     * @exception SQLException
     *                always
     */
    public void setURL(int parameterIndex, URL x) throws SQLException {

        throw TdsDriver.factory.createException(connection, "Function not supported", "IM001");
    }

    private ParameterMetaDataImpl parameterMetaData;

    /**
     * Returns a ParameterMetaData interface
     * 
     * @return a ParameterMetaData object
     * @throws java.sql.SQLException
     *             if an error occurs
     */
    public ParameterMetaData getParameterMetaData() throws SQLException {

        // Created on the first call and reused after that.
        if (parameterMetaData == null) {
            parameterMetaData = TdsDriver.factory.createParameterMetaData(this);
        }
        return parameterMetaData;
    }
}
