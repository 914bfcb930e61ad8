/*
 * Caches the rows of one query so they can be scrolled, read and edited without an open cursor,
 * and later written back as UPDATE, DELETE and INSERT statements by acceptChanges. Each entry of
 * rows pairs a state marker with an array of changed cells. In that array null means unchanged and
 * NULL_VALUE means SQL NULL. originalRows records, per server row, what earlier acceptChanges
 * calls wrote. Getters try the values staged by updateXXX first, then the row's changes, then
 * originalRows, and last the held result set positioned by absolute. execute or populate has to
 * run first, since most readers and cursor moves check that rows were loaded.
 */
package com.inet.ora;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Map;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.sql.RowSet;
import javax.sql.RowSetEvent;
import javax.sql.RowSetListener;

import com.inet.pool.GuardedResultSet;
import com.inet.pool.PreparedStatementWrapper;

/**
 * Serializable through the private writeObject and readObject pair below, which write their own
 * layout instead of the default field layout. Cloneable backs clone, a shallow copy, and
 * createCopy, which also copies the row arrays.
 */
public class CachedRowSet implements Serializable, Cloneable, RowSet {

    /**
     * Event codes handed to fireRowSetEvent, which maps them to cursorMoved, rowChanged and
     * rowSetChanged; any other value notifies no listener.
     */
    private final static int CURSOR_MOVED = 1, ROW_CHANGED = 2, ROWSET_CHANGED = 3;

    /**
     * Positional parameters for the command. Element i binds parameter i + 1 and is either a plain
     * value or an Object[] wrapper that setParameters decodes: the value plus an SQL type,
     * Calendar, length, type name or stream tag. setCommand and clearParameters empty it.
     */
    private transient Vector params = new Vector();
    /**
     * A parameterized execute sets this to the same Vector as params. It is written separately by
     * writeObject, and setCommand empties it.
     */
    private Vector savedParams = new Vector();
    /**
     * -1 means no level was requested. getConnection then leaves a new connection's level alone,
     * and getTransactionIsolation reports READ_COMMITTED.
     */
    private transient int transactionIsolation = -1;
    private transient String username;
    private String command;

    private transient String password;
    /**
     * url and dataSourceName are alternatives: each setter clears the other, and getConnection
     * tries dataSourceName first.
     */
    private String url;
    private String dataSourceName;
    private transient int type = ResultSet.TYPE_SCROLL_INSENSITIVE;

    private transient Map typeMap;
    private transient int concurrency = ResultSet.CONCUR_UPDATABLE;
    private transient boolean readOnly = false;
    /**
     * Statement limits where -1 means unset. execute applies maxRows only when it is 0 or more,
     * and the getters report 0 while the value is unset and no statement exists.
     */
    private transient int queryTimeout = -1;
    private transient int maxRows = -1;
    private transient int maxFieldSize = -1;
    /**
     * Cache for getServerRowIndex: the last row index mapped and the server index it produced.
     * Both start at 0, so row 0 maps to 0 without a scan until another row is requested.
     */
    private transient int mappedServerIndex = 0;
    private transient int lastMappedRow = 0;
    private transient boolean escapeProcessing = true;
    /**
     * Index into rows: -1 before the first row and rowCount after the last. Deleted rows keep
     * their index, so positions count them as well.
     */
    private transient int cursorRow = -1;
    /**
     * rowCount is the number of used entries in rows, inserted and deleted rows included. It stays
     * -1 until execute or populate loads data, and checkRowSetReady treats that as not ready.
     * originalRowCount is the used length of originalRows. initialRowCount is the count that
     * restoreOriginal returns to; acceptChanges refreshes it.
     */
    private int rowCount = -1, originalRowCount = 0, initialRowCount = 0;
    /**
     * visibleRowCount counts rows not marked DELETED and is what size() returns while deleted rows
     * are hidden. serverRowCount bounds the server row indexes for which getters read the held
     * result set; loadRows computes it. columnCount comes from the result metadata.
     */
    private int visibleRowCount = 0, serverRowCount = 0, columnCount = 0;
    /**
     * onInsertRow redirects updateXXX into insertValues, and every cursor move clears it.
     * showDeleted makes navigation and size() count rows marked DELETED.
     */
    private transient boolean onInsertRow = false, showDeleted = false;
    /**
     * Set by every getter from the value it resolved; wasNull() reports it.
     */
    private transient boolean wasNull = false;
    /**
     * mapValid forces getServerRowIndex to rescan on every call instead of using its cache;
     * acceptChanges sets it after deleting rows. hasPendingUpdates is true while a column has a
     * value in pendingValues that updateRow has not applied yet.
     */
    private boolean mapValid = false, hasPendingUpdates = false;

    /**
     * Driver result set that supplies every cell for which the cache holds no value of its own;
     * getters move it with absolute(serverIndex + 1). After populate or deserialization it is a
     * detached holder whose connection is flagged closed.
     */
    private transient ScrollableRowSet resultSet;
    private transient Statement statement;
    private transient Connection connection;
    private transient Vector rowSetListeners;
    /**
     * Each entry is a two-slot array. Slot 0 holds the UNMODIFIED, UPDATED, INSERTED or DELETED
     * marker. Slot 1 holds null or an Object[] of cells, where null keeps the older value and
     * NULL_VALUE means SQL NULL. In inserted rows every cell is taken as the value to insert.
     * originalRows uses the same layout, indexed by server row.
     */
    private Object[][] rows = new Object[0][], originalRows = new Object[0][];
    /**
     * One [flag, value] pair per column, where flag UPDATED_FLAG marks a value staged by updateXXX
     * on the current row. Cursor moves reset every pair, and updateRow moves the flagged values
     * into rows.
     */
    private transient Object pendingValues[][] = new Object[0][];
    /**
     * Buffer of the insert row with columnCount cells; insertRow copies it into a new entry and
     * then clears it. Its length also serves as the column count in every loop over pendingValues.
     */
    private transient Object insertValues[];
    /**
     * Column names from the result metadata. findColumn matches them ignoring case, and
     * acceptChanges writes them into SQL text exactly as they stand.
     */
    private String[] columnNames;
    /**
     * Target table for acceptChanges, which writes nothing while this is null.
     */
    private String tableName;

    /**
     * Tags stored as the third element of a stream parameter wrapper. setParameters maps 1 to
     * setBinaryStream, 2 to setAsciiStream and 0 to setUnicodeStream.
     */
    private static final Integer BINARY_STREAM_TYPE = new Integer(1), ASCII_STREAM_TYPE = new Integer(2);
    /**
     * Flags for slot 0 of pendingValues. updateRow compares them by identity and the getters by
     * equals, so they must remain these Boolean objects.
     */
    private static final Boolean UPDATED_FLAG = new Boolean(true), NOT_UPDATED_FLAG = new Boolean(false);
    /**
     * Row state markers, compared only by identity. They are plain Objects and cannot be
     * serialized, so writeObject and createCopy turn them into the codes 1 for DELETED, 2 for
     * INSERTED and 3 for UPDATED, and leave UNMODIFIED rows out.
     */
    private final static Object UNMODIFIED = new Object(), UPDATED = new Object(), INSERTED = new Object(),
            DELETED = new Object();

    // this variable is used as NULL value in rows and originalRows arrays
    private Object NULL_VALUE = this;

    /**
     * Leaves the rowset without data: rowCount stays -1, so most readers and cursor moves fail
     * until execute or populate runs.
     */
    public CachedRowSet() {
        this.type = ResultSet.TYPE_SCROLL_INSENSITIVE;
    }

    /**
     * Guard for readers and cursor moves: it requires a held result set and loaded rows. An empty
     * load passes with rowCount 0.
     */
    private void checkRowSetReady() throws SQLException {
        if (resultSet == null)
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] No ResultSet available.");
        if (rowCount < 0)
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] The RowSet has no data.");
    }

    /**
     * Guards getStatement: a statement exists only after execute, and until setCommand or close
     * removes it.
     */
    private void checkStatementReady() throws SQLException {
        if (statement == null) {
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] Missing call to execute() or populate().");
        }
    }

    public boolean wasNull() {
        return wasNull;
    }

    /**
     * The typed update methods box their argument or pass it as is to updateObject, so the cache
     * keeps the Java object given.
     */
    public void updateTimestamp(String columnLabel, java.sql.Timestamp value) throws SQLException {
        updateObject(columnLabel, value);
    }

    public void updateTimestamp(int columnIndex, java.sql.Timestamp value) throws SQLException {
        updateObject(columnIndex, value);
    }

    public void updateTime(String columnLabel, java.sql.Time value) throws SQLException {
        updateObject(columnLabel, value);
    }

    public void updateTime(int columnIndex, java.sql.Time value) throws SQLException {
        updateObject(columnIndex, value);
    }

    public void updateString(int columnIndex, String value) throws SQLException {
        updateObject(columnIndex, value);
    }

    public void updateString(String columnLabel, String value) throws SQLException {
        updateObject(columnLabel, value);
    }

    public void updateShort(int columnIndex, short value) throws SQLException {
        updateObject(columnIndex, new Short(value));
    }

    public void updateShort(String columnLabel, short value) throws SQLException {
        updateObject(columnLabel, new Short(value));
    }

    /**
     * Applies the values staged by updateXXX on the current row to its change array and fires
     * ROW_CHANGED. When no column is flagged nothing changes and no event fires. Calling it on the
     * insert row is an error, since insert values go through insertRow.
     */
    public void updateRow() throws SQLException {
        checkRowSetReady();
        // Rejects an empty rowset unless the cursor is on the insert row or on a row marked
        // inserted or deleted.
        if (rowCount <= 0 && !onInsertRow && !rowInserted() && !rowDeleted()) {
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] The CachedRowSet has no data.");
        }

        if (onInsertRow)
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] updateRow() called while on insert row.");

        boolean postUpdate = false;

        // Scans first, so an update with nothing staged leaves the row's marker untouched.
        for (int i = 0; i < insertValues.length; i++) {
            if (pendingValues[i][0] == UPDATED_FLAG)
                postUpdate = true;
        }

        if (postUpdate) {
            // An unmodified row has no change array yet. The fresh array starts all null, so every
            // column not copied below keeps its older value.
            if (rows[cursorRow][0] == UNMODIFIED)
                rows[cursorRow][1] = new Object[columnCount];

            // Inserted rows keep INSERTED, so acceptChanges still issues an INSERT that carries
            // the new values.
            if (rows[cursorRow][0] != INSERTED)
                rows[cursorRow][0] = UPDATED;

            for (int i = 0; i < insertValues.length; i++) {
                if (pendingValues[i][0] == UPDATED_FLAG)
                    ((Object[]) rows[cursorRow][1])[i] = pendingValues[i][1];
            }

            // Clears the staged values so the next edit on this row starts from the applied state
            // and the getters read the change array again.
            for (int i = 0; i < insertValues.length; i++) {
                pendingValues[i][0] = NOT_UPDATED_FLAG;
                pendingValues[i][1] = null;
            }

            hasPendingUpdates = false;
            fireRowSetEvent(ROW_CHANGED);
        }
    }

    /**
     * On the insert row the value goes straight into insertValues; otherwise it is staged in
     * pendingValues until updateRow. Read-only rowsets refuse every update. Example with
     * columnCount 3: updateObject(4, x) hits array index 3, and the catch turns that into an S1002
     * error saying a number between 1 and 3 is valid.
     */
    public void updateObject(int columnIndex, Object x) throws SQLException {
        checkRowSetReady();
        checkCurrentRow();

        if (rowCount <= 0 && !onInsertRow && !rowInserted() && !rowDeleted())
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] The CachedRowSet has no data.");
        else if (isReadOnly())
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] CachedRowSet is not updateable!");

        try {
            // Java null becomes NULL_VALUE so that an explicit SQL NULL is not taken for an
            // untouched cell.
            if (x == null) {
                x = NULL_VALUE;
            }

            if (onInsertRow) {
                insertValues[columnIndex - 1] = x;
            } else {
                hasPendingUpdates = true;
                pendingValues[columnIndex - 1][0] = UPDATED_FLAG;
                pendingValues[columnIndex - 1][1] = x;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw OraDriver.exceptionFactory.createErrorWithState("[CachedRowSet] Invalid column number (" + columnIndex
                    + "). A number between 1 and " + columnCount + " is valid.", "S1002");
        }
    }

    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
        updateObject(findColumn(columnLabel), x, scaleOrLength);
    }

    public void updateObject(String columnLabel, Object x) throws SQLException {
        updateObject(findColumn(columnLabel), x);
    }

    /**
     * Stages values the same way as the two-argument form. A BigDecimal is first rescaled with
     * setScale(scale), which has no rounding mode: 1.2 with scale 3 becomes 1.200, while 1.25 with
     * scale 1 throws ArithmeticException. Other values ignore scaleOrLength. This form has no
     * catch that maps a bad column index.
     */
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
        checkRowSetReady();
        checkCurrentRow();

        if (rowCount <= 0 && !onInsertRow && !rowInserted() && !rowDeleted())
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] The CachedRowSet has no data.");
        else if (isReadOnly())
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] CachedRowSet is not updateable.");

        if (onInsertRow == true) {
            if (x instanceof BigDecimal) {
                insertValues[columnIndex - 1] = ((BigDecimal) x).setScale(scaleOrLength);
            } else {
                if (x == null) {
                    x = NULL_VALUE;
                }

                insertValues[columnIndex - 1] = x;
            }
        } else {
            hasPendingUpdates = true;

            if (x instanceof BigDecimal) {
                pendingValues[columnIndex - 1][0] = UPDATED_FLAG;
                pendingValues[columnIndex - 1][1] = ((BigDecimal) x).setScale(scaleOrLength);
            } else {
                if (x == null) {
                    x = NULL_VALUE;
                }

                pendingValues[columnIndex - 1][0] = UPDATED_FLAG;
                pendingValues[columnIndex - 1][1] = x;
            }
        }
    }

    public void updateNull(int columnIndex) throws SQLException {
        updateObject(columnIndex, null);
    }

    public void updateNull(String columnLabel) throws SQLException {
        updateObject(columnLabel, null);
    }

    public void updateLong(int columnIndex, long x) throws SQLException {
        updateObject(columnIndex, new Long(x));
    }

    public void updateLong(String columnLabel, long x) throws SQLException {
        updateObject(columnLabel, new Long(x));
    }

    public void updateInt(int columnIndex, int x) throws SQLException {
        updateObject(columnIndex, new Integer(x));
    }

    public void updateInt(String columnLabel, int x) throws SQLException {
        updateObject(columnLabel, new Integer(x));
    }

    public void updateFloat(String columnLabel, float x) throws SQLException {
        updateObject(columnLabel, new Float(x));
    }

    public void updateFloat(int columnIndex, float x) throws SQLException {
        updateObject(columnIndex, new Float(x));
    }

    public void updateDouble(String columnLabel, double x) throws SQLException {
        updateObject(columnLabel, new Double(x));
    }

    public void updateDouble(int columnIndex, double x) throws SQLException {
        updateObject(columnIndex, new Double(x));
    }

    public void updateDate(String columnLabel, java.sql.Date x) throws SQLException {
        updateObject(columnLabel, x);
    }

    public void updateDate(int columnIndex, java.sql.Date x) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateCharacterStream(String columnLabel, java.io.Reader reader, int length) throws SQLException {
        updateCharacterStream(findColumn(columnLabel), reader, length);
    }

    /**
     * Updates a column with a Character stream value. The updateXXX() methods are used to update column values in the
     * current row or the insert row. The updateXXX() methods do not update the underlying database, instead the
     * updateRow() or insertRow() methods should be called.
     */
    public void updateCharacterStream(int columnIndex, java.io.Reader reader, int length) throws SQLException {
        // Reads exactly length characters into a String. A stream that ends first raises an error
        // naming the offset reached. A length of 0 stores an empty string. A negative length reads
        // to the end of the stream.
        if (length < 0) {
            // readAll drains the whole Reader into a String. The no-length and long-length
            // overloads reach this path by passing -1.
            updateObject(columnIndex, readAll(reader));
            return;
        }
        char[] cbuf = new char[length];
        try {
            int offset = 0, read = 0;
            int todo = length;
            while (read != todo && todo > 0) {
                read = reader.read(cbuf, offset, todo);
                if (read == -1)
                    throw OraDriver.exceptionFactory.createError("[CachedRowSet] Unexpected end of stream at position "
                            + offset + ", required length " + length);
                offset += read;
                todo -= read;
            }

            // The characters are cached as a String, so getString returns them.
            updateObject(columnIndex, new String(cbuf));
        } catch (IOException e) {
            // The SQLException raised for an early end is not an IOException, so it passes this
            // catch with its offset message intact.
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] Failed to read characterStream.");
        }
    }

    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        updateObject(columnLabel, x);
    }

    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateByte(String columnLabel, byte x) throws SQLException {
        // Caches the unsigned value: byte -1 becomes Integer 255. getInt later reports 255, while
        // getByte narrows it back to -1.
        updateObject(columnLabel, new Integer(x & 255));
    }

    public void updateByte(int columnIndex, byte x) throws SQLException {
        updateObject(columnIndex, new Integer(x & 255));
    }

    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        updateObject(columnIndex, (x ? Boolean.TRUE : Boolean.FALSE));
    }

    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        updateObject(columnLabel, (x ? Boolean.TRUE : Boolean.FALSE));
    }

    /**
     * Reads length bytes into a byte[] that is staged as the column value. A length of 0 stages an
     * empty array, and a negative length reads to the end of the stream through readAll. A stream
     * that ends before length bytes raises an error naming the offset reached.
     */
    public void updateBinaryStream(int columnIndex, java.io.InputStream inputStream, int length) throws SQLException {
        if (length < 0) {
            updateObject(columnIndex, readAll(inputStream));
            return;
        }
        byte[] buffer = new byte[length];
        try {
            int offset = 0, read = 0;
            int todo = length;
            while (read != todo && todo > 0) {
                read = inputStream.read(buffer, offset, todo);
                if (read == -1)
                    throw OraDriver.exceptionFactory.createError("[CachedRowSet] Unexpected end of stream at position "
                            + offset + ", required length " + length);
                offset += read;
                todo -= read;
            }
        } catch (IOException e) {
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] Failed to read binaryStream.");
        }

        // Staging happens outside the try, so only read failures map to the binaryStream message.
        updateObject(columnIndex, buffer);
    }

    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
        updateBinaryStream(findColumn(columnLabel), x, length);
    }

    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
        updateObject(columnLabel, x);
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        updateObject(columnIndex, x);
    }

    /**
     * Updates a column with an ascii stream value. The updateXXX() methods are used to update column values in the
     * current row, or the insert row. The underlying database is not updated by these methods.
     * 
     * 
     * @param columnIndex
     *            The first column is 1, the second is 2,...
     * @param inputStream
     *            the new column value
     * @param length
     *            of the stream
     * 
     * @exception SQLException
     *                Thrown if the stream can not be read or the value can not be set.
     */

    public void updateAsciiStream(int columnIndex, java.io.InputStream inputStream, int length) throws SQLException {
        if (length < 0) {
            updateObject(columnIndex, readAll(inputStream));
            return;
        }
        // The bytes are staged undecoded, in the same byte[] form that updateBinaryStream
        // produces, so getBytes returns them.
        byte[] buffer = new byte[length];
        try {
            int offset = 0, read = 0;
            int todo = length;
            while (read != todo && todo > 0) {
                read = inputStream.read(buffer, offset, todo);
                if (read == -1)
                    throw OraDriver.exceptionFactory.createError("[CachedRowSet] Unexpected end of stream at position "
                            + offset + ", required length " + length);
                offset += read;
                todo -= read;
            }
        } catch (IOException e) {
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] Failed to read asciiStream");
        }
        updateObject(columnIndex, buffer);
    }

    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
        updateAsciiStream(findColumn(columnLabel), x, length);
    }

    /**
     * Reads until end of stream with InputStream.readAllBytes; the stream is not closed here.
     */
    private static byte[] readAll(InputStream in) throws SQLException {
        try {
            return in.readAllBytes();
        } catch (IOException e) {
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] Failed to read stream.");
        }
    }

    /**
     * Copies the Reader into a StringWriter with Reader.transferTo until its input ends.
     */
    private static String readAll(Reader reader) throws SQLException {
        StringWriter text = new StringWriter();
        try {
            reader.transferTo(text);
        } catch (IOException e) {
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] Failed to read characterStream.");
        }
        return text.toString();
    }

    public void setUsername(String name) {
        username = name;
    }

    /**
     * Clears dataSourceName so that getConnection falls through to DriverManager with this URL.
     */
    public void setUrl(String url) {
        this.url = url;
        dataSourceName = null;
    }

    /**
     * Remembered for connections that getConnection opens later, and pushed at once to a
     * connection already held.
     */
    public void setTypeMap(Map map) throws SQLException {
        typeMap = map;
        if (connection != null)
            connection.setTypeMap(map);
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Remembered for connections opened later, and applied at once to a held connection.
     */
    public void setTransactionIsolation(int level) throws SQLException {
        transactionIsolation = level;
        if (connection != null)
            connection.setTransactionIsolation(level);
    }

    /**
     * Sets the designated parameter to the given java.sql.Timestamp value.
     * 
     * 
     * @param parameterIndex
     *            the first parameter is 1, the second is 2, ...
     * @param x
     *            the parameter value
     */

    public void setTimestamp(int parameterIndex, Timestamp x) {
        // Plain setters store the value itself in params; setParameters binds such elements with
        // setObject.
        setParameter(parameterIndex, x);
    }

    /**
     * Stored as [value, Calendar]. setParameters recognizes a date-like first element with a
     * Calendar second element and calls setTimestamp with that calendar.
     */
    public void setTimestamp(int parameterIndex, Timestamp v, Calendar cal) {
        Object params[] = new Object[2];
        params[0] = v;
        params[1] = cal;
        setParameter(parameterIndex, params);
    }

    public void setTime(int parameterIndex, java.sql.Time x, Calendar cal) {
        Object params[] = new Object[2];
        params[0] = x;
        params[1] = cal;
        setParameter(parameterIndex, params);
    }

    public void setTime(int parameterIndex, Time x) {
        setParameter(parameterIndex, x);
    }

    public void setString(int parameterIndex, String x) {
        setParameter(parameterIndex, x);
    }

    public void setShort(int parameterIndex, short x) {
        setParameter(parameterIndex, new Short(x));
    }

    public void setRef(int i, Ref x) {
        setParameter(i, x);
    }

    /**
     * Besides setting the flag that updateObject checks, this is applied to a held connection;
     * getConnection applies it to new ones.
     */
    public void setReadOnly(boolean value) throws SQLException {
        readOnly = value;
        if (connection != null)
            connection.setReadOnly(value);
    }

    public void setQueryTimeout(int seconds) {
        queryTimeout = seconds;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setObject(int parameterIndex, Object x) {
        setParameter(parameterIndex, x);
    }

    /**
     * Stored as [x, Integer type, Integer scale]; setParameters binds it through setObject(index,
     * x, type, scale).
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) {
        Object params[] = new Object[3];
        params[0] = x;
        params[1] = new Integer(targetSqlType);
        params[2] = new Integer(scaleOrLength);
        setParameter(parameterIndex, params);
    }

    /**
     * Stored as [x, Integer type]; a pair whose second element is a Number binds through setObject
     * with that target type.
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType) {
        Object params[] = new Object[2];
        params[0] = x;
        params[1] = new Integer(targetSqlType);
        setParameter(parameterIndex, params);
    }

    /**
     * A null first element makes setParameters call setNull with the stored type.
     */
    public void setNull(int parameterIndex, int sqlType) {
        Object params[] = new Object[2];
        params[0] = null;
        params[1] = new Integer(sqlType);
        setParameter(parameterIndex, params);
    }

    /**
     * The three-element null form adds the type name, which is passed on as setNull(index, type,
     * name).
     */
    public void setNull(int paramIndex, int sqlType, String typeName) {
        Object params[] = new Object[3];
        params[0] = null;
        params[1] = new Integer(sqlType);
        params[2] = typeName;
        setParameter(paramIndex, params);
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    public void setMaxFieldSize(int maxFieldSize) {
        this.maxFieldSize = maxFieldSize;
    }

    public void setLong(int parameterIndex, long x) {
        setParameter(parameterIndex, new Long(x));
    }

    public void setInt(int parameterIndex, int x) {
        setParameter(parameterIndex, new Integer(x));
    }

    public void setFloat(int parameterIndex, float x) {
        setParameter(parameterIndex, new Float(x));
    }

    /**
     * Delegates to the held result set, so it requires loaded data.
     */
    public void setFetchSize(int rows) throws SQLException {
        checkRowSetReady();
        resultSet.setFetchSize(rows);
    }

    public void setFetchDirection(int direction) throws SQLException {
        checkRowSetReady();
        resultSet.setFetchDirection(direction);
    }

    /**
     * execute applies this flag to the statement it creates.
     */
    public void setEscapeProcessing(boolean enable) {
        escapeProcessing = enable;
    }

    public void setDouble(int parameterIndex, double x) {
        setParameter(parameterIndex, new Double(x));
    }

    public void setDate(int parameterIndex, java.sql.Date x, Calendar cal) {
        Object params[] = new Object[2];
        params[0] = x;
        params[1] = cal;
        setParameter(parameterIndex, params);
    }

    public void setDate(int parameterIndex, java.sql.Date x) {
        setParameter(parameterIndex, x);
    }

    public void setDataSourceName(String name) {
        dataSourceName = name;
        url = null;
    }

    public void setConcurrency(int concurrency) {
        this.concurrency = concurrency;
    }

    /**
     * Changing the command drops the prepared statement and every bound parameter. After a
     * parameterized execute, savedParams refers to the same Vector as params, and both are emptied
     * here.
     */
    public void setCommand(String cmd) throws SQLException {
        command = cmd;
        if (statement != null)
            statement.close();
        statement = null;
        params.removeAllElements();
        savedParams.removeAllElements();
    }

    public void setClob(int i, Clob x) {
        setParameter(i, x);
    }

    /**
     * Stored as [reader, Integer length]. The no-length overloads store -1, and setParameters
     * passes that length to setCharacterStream unchanged.
     */
    public void setCharacterStream(int parameterIndex, java.io.Reader reader, int length) {
        Object params[] = new Object[2];
        params[0] = reader;
        params[1] = new Integer(length);

        setParameter(parameterIndex, params);
    }

    public void setBytes(int parameterIndex, byte x[]) {
        setParameter(parameterIndex, x);
    }

    public void setByte(int parameterIndex, byte x) {
        setParameter(parameterIndex, new Byte(x));
    }

    public void setBoolean(int parameterIndex, boolean x) {
        setParameter(parameterIndex, new Boolean(x));
    }

    public void setBlob(int i, Blob x) {
        setParameter(i, x);
    }

    /**
     * Three elements: the stream, its length and BINARY_STREAM_TYPE, which selects setBinaryStream
     * in setParameters.
     */
    public void setBinaryStream(int parameterIndex, java.io.InputStream x, int length) {
        Object params[] = new Object[3];
        params[0] = x;
        params[1] = new Integer(length);
        params[2] = BINARY_STREAM_TYPE;

        setParameter(parameterIndex, params);
    }

    public void setBigDecimal(int parameterIndex, BigDecimal x) {
        setParameter(parameterIndex, x);
    }

    /**
     * Tagged with ASCII_STREAM_TYPE so that setParameters calls setAsciiStream.
     */
    public void setAsciiStream(int parameterIndex, java.io.InputStream x, int length) {
        Object params[] = new Object[3];
        params[0] = x;
        params[1] = new Integer(length);
        params[2] = ASCII_STREAM_TYPE;

        setParameter(parameterIndex, params);
    }

    public void setArray(int i, java.sql.Array x) {
        setParameter(i, x);
    }

    /**
     * Indicates whether a row has been updated.
     * 
     * 
     * @return The result is true if a row has been updated, false if not.
     */

    public boolean rowUpdated() {
        // True only after updateRow has applied changes. Values still staged in pendingValues do
        // not count, and an inserted row that was later updated keeps reporting INSERTED.
        if (rows[cursorRow][0] == UPDATED) {
            return true;
        }
        return false;
    }

    /**
     * Indicates whether the current row has been inserted into this rowset.
     * 
     * 
     * @return The result is true if the current row has been inserted, false if not.
     */

    public boolean rowInserted() {
        // True for rows appended by insertRow until acceptChanges writes them and resets their
        // marker.
        if (rows[cursorRow][0] == INSERTED) {
            return true;
        }
        return false;
    }

    /**
     * Indicates whether the current row has been deleted.
     * 
     * 
     * @return The result is true if the current row has been deleted, false if not.
     */

    public boolean rowDeleted() {
        // With showDeleted off, navigation skips deleted rows. This is therefore true mostly while
        // deleted rows are shown, or right after deleteRow, which leaves the cursor on the row it
        // marks.
        if (rows[cursorRow][0] == DELETED) {
            return true;
        }
        return false;
    }

    /**
     * Removes the given listener from this rowset.
     * 
     * 
     * @param listener
     *            The RowSetListener object to be removed.
     */

    public void removeRowSetListener(RowSetListener listener) {
        if (rowSetListeners != null)
            rowSetListeners.remove(listener);
    }

    /**
     * Moves by a count of visible rows after discarding staged values. With showDeleted, the move
     * is plain index arithmetic bounded by size(). A false result leaves cursorRow where it was,
     * although onInsertRow has already been cleared.
     */
    public boolean relative(int rows) throws SQLException {
        checkRowSetReady();
        onInsertRow = false;
        if (hasPendingUpdates) {
            for (int i = 0; i < insertValues.length; i++) {
                pendingValues[i][0] = NOT_UPDATED_FLAG;
                pendingValues[i][1] = null;
            }
            hasPendingUpdates = false;
        }
        checkCurrentRow();

        if (rowCount <= 0 && !onInsertRow && !rowInserted() && !rowDeleted())
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] The CachedRowSet has no data.");

        if (showDeleted) {
            if (cursorRow + rows < size() && cursorRow + rows >= 0) {
                cursorRow = cursorRow + rows;
                return true;
            }
            return false;
        }

        // The parameter rows shadows the field, so the row array is reached as this.rows below.
        int offset = 0;
        if (rows >= 0) {
            // A target past rowCount is refused before the scan, so the loop never reads beyond
            // the array.
            if ((cursorRow + rows) >= rowCount) {
                return false;
            }
            // Example: cursor 0, rows 2, entry 1 deleted and entry 2 not. offset becomes 1 and
            // checkRow 3, so the cursor lands on the second visible row after row 0, among visible
            // rows 0, 2 and 3.
            for (int i = 0; i < rows; i++) {
                if (this.rows[cursorRow + i + 1][0] == DELETED)
                    offset++;
            }
            int checkRow = cursorRow + rows + offset;
            // Deleted rows at the target push it further forward; running off the end returns
            // false.
            while (checkRow < rowCount && this.rows[checkRow][0] == DELETED) {
                checkRow++;
            }
            if (checkRow >= rowCount) {
                return false;
            }
            cursorRow = checkRow;
        } else {
            if ((cursorRow + rows) < 0) {
                return false;
            }
            // Backward twin: each deleted row among those passed pulls the target one further
            // back, and deleted rows at the target are then skipped downward. Reaching index 0
            // while still on a deleted row returns false.
            for (int i = rows * -1; i > 0; i--) {
                if (this.rows[cursorRow - i][0] == DELETED)
                    offset--;
            }
            if (cursorRow + rows + offset < 0) {
                return false;
            }
            int checkRow = cursorRow + rows + offset;
            while (this.rows[checkRow][0] == DELETED) {
                if (checkRow == 0)
                    return false;
                checkRow--;
            }
            cursorRow = checkRow;
        }
        return true;
    }

    /**
     * Discards the cached changes of the current row.
     * 
     * 
     * @exception SQLException
     *                Thrown if there is no current row.
     */

    public void refreshRow() throws SQLException {
        // Discards the applied changes of the current row.
        checkRowSetReady();
        checkCurrentRow();

        if (rowCount <= 0 && !onInsertRow && !rowInserted() && !rowDeleted())
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] The CachedRowSet has no data.");

        // An inserted row being discarded no longer counts, so both counters drop and its entry is
        // marked like an unmodified row.
        if (rows[cursorRow][0] == INSERTED) {
            visibleRowCount--;
            rowCount--;
        }

        // Values staged in pendingValues stay as they are; only the applied change array is
        // dropped.
        rows[cursorRow][0] = UNMODIFIED;
        rows[cursorRow][1] = null;
    }

    /**
     * Moves to the previous row in this rowset object, i.e. the row just before the current row.
     * 
     * 
     * 
     * @return true if the cursor is on a valid row; false if there are no more rows
     * 
     */
    public boolean previous() throws SQLException {
        // Discards staged values, then steps back over deleted rows unless showDeleted is on.
        // Running out of rows leaves the cursor at -1, before the first row, and returns false.
        checkRowSetReady();
        onInsertRow = false;
        if (hasPendingUpdates) {
            for (int i = 0; i < insertValues.length; i++) {
                pendingValues[i][0] = NOT_UPDATED_FLAG;
                pendingValues[i][1] = null;
            }
            hasPendingUpdates = false;
        }
        if (isBeforeFirst()) {
            return false;
        }

        // Listeners are notified before cursorRow changes, so reading the position inside
        // cursorMoved gives the old row. next, last and first fire in the same order.
        fireRowSetEvent(CURSOR_MOVED);
        if (showDeleted) {
            if (cursorRow > 0) {
                cursorRow--;
                return true;
            } else {
                cursorRow = -1;
                return false;
            }
        }

        // Example: markers [U, D, U] with the cursor at 2. checkRow 1 is deleted, so the scan goes
        // on to 0, and the method returns true.
        int checkRow = cursorRow - 1;
        while (checkRow >= 0 && rows[checkRow][0] == DELETED) {
            checkRow--;
        }
        if (checkRow < 0) {
            cursorRow = checkRow;
            return false;
        }
        cursorRow = checkRow;

        return true;
    }

    /**
     * Moves to the next row in this rowset object, i.e. the row just after the current row.
     * 
     * 
     * 
     * @return true if the cursor is on a valid row; false if there are no more rows
     * 
     */

    public boolean next() throws SQLException {
        // Discards staged values, notifies listeners, then advances past deleted rows unless
        // showDeleted is on. After the last row the cursor rests at rowCount, which isAfterLast
        // recognizes.
        checkRowSetReady();
        onInsertRow = false;
        if (hasPendingUpdates) {
            for (int i = 0; i < insertValues.length; i++) {
                pendingValues[i][0] = NOT_UPDATED_FLAG;
                pendingValues[i][1] = null;
            }
            hasPendingUpdates = false;
        }
        fireRowSetEvent(CURSOR_MOVED);

        if (isAfterLast()) {
            return false;
        }
        if (showDeleted) {
            cursorRow++;
            if (cursorRow >= rowCount) {
                return false;
            }
            return true;
        }

        // Example: rowCount 3, cursor 0, entry 1 deleted. The loop passes 1 and stops at 2,
        // returning true. From 2 it stops at 3 and returns false.
        do {
            cursorRow++;
        } while (cursorRow < rowCount && rows[cursorRow][0] == DELETED);

        if (cursorRow >= rowCount) {
            return false;
        }

        return true;
    }

    /**
     * Moves the cursor to the insert row. The current cursor position is remembered while the cursor is positioned on
     * the insert row.
     */
    public void moveToInsertRow() {
        // Only sets the flag. cursorRow is kept, so moveToCurrentRow returns to it, and
        // insertValues keeps whatever earlier calls left there.
        onInsertRow = true;
    }

    /**
     * Moves the cursor back from the insert row to the current row.
     */

    public void moveToCurrentRow() {
        onInsertRow = false;
    }

    /**
     * Moves to the last row in this rowset object, i.e. the last row of the rowset.
     * 
     * 
     * 
     * @return true if the cursor is on a valid row; false if there are no more rows
     * 
     */

    public boolean last() throws SQLException {
        // Starts at rowCount - 1 and, unless showDeleted is on, walks back over deleted rows. If
        // every row is deleted, the cursor ends at -1 and false is returned.
        checkRowSetReady();
        onInsertRow = false;
        if (hasPendingUpdates) {
            for (int i = 0; i < insertValues.length; i++) {
                pendingValues[i][0] = NOT_UPDATED_FLAG;
                pendingValues[i][1] = null;
            }
            hasPendingUpdates = false;
        }

        fireRowSetEvent(CURSOR_MOVED);
        int checkRow = rowCount - 1;
        if (rowCount <= 0) {
            return false;
        }
        if (showDeleted == false) {
            while (checkRow >= 0 && rows[checkRow][0] == DELETED) {
                checkRow--;
            }
        }
        cursorRow = checkRow;

        if (checkRow < 0) {
            return false;
        }

        return true;
    }

    /**
     * Indicates whether this RowSet is read-only.
     * 
     * 
     * @return true if updates are not possible; false otherwise
     */

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Indicates whether the cursor is on the last row of this rowset object.
     * 
     * 
     * 
     * @return true if the cursor is on the last row; false otherwise or if this rowset object contains no rows
     * 
     */

    public boolean isLast() throws SQLException {
        // The last visible index is recomputed on every call by scanning back over deleted rows.
        // An empty rowset is never on its last row.
        checkRowSetReady();
        int checkRow = rowCount - 1;
        if (rowCount <= 0) {
            return false;
        }
        if (showDeleted) {
            if (cursorRow == checkRow)
                return true;
        } else {
        	while (checkRow >= 0 && rows[checkRow][0] == DELETED) {
        		checkRow--;
        	}
        	if (cursorRow == checkRow)
        		return true;
        }
        return false;
    }

    /**
     * Indicates whether the cursor is on the first row of this rowset object.
     * 
     * 
     * 
     * @return true if the cursor is on the first row; false otherwise or if this rowset object contains no rows.
     * 
     */

    public boolean isFirst() throws SQLException {
        // Example: markers [D, U] with the cursor at 1 give true, since the first visible index is
        // 1.
        checkRowSetReady();
    	int checkRow = 0;
        if (rowCount <= 0) {
            return false;
        }
        if (showDeleted) {
            if (cursorRow == checkRow)
                return true;
        } else {
        	while (checkRow < rowCount && rows[checkRow][0] == DELETED) {
        		checkRow++;
        	}
        	if (cursorRow == checkRow)
        		return true;
        }
        return false;
    }

    /**
     * Indicates whether the cursor is before the first row of this rowset object.
     * 
     * 
     * 
     * @return true if the cursor is before the first row; false otherwise or if this rowset object contains no rows
     */

    public boolean isBeforeFirst() throws SQLException {
        // Leading deleted rows count as before the first row. With markers [D, D, U] and the
        // cursor at 1 this returns true, since the first visible index is 2. An empty rowset
        // reports false.
        checkRowSetReady();
        int checkRow = 0;
        if (rowCount <= 0) {
            return false;
        }
        if (showDeleted) {
            if (cursorRow < checkRow)
                return true;
        } else {
        	while (checkRow < rowCount && rows[checkRow][0] == DELETED) {
        		checkRow++;
        	}
            if (cursorRow < checkRow)
                return true;
        }
        return false;
    }
    
    /**
     * Indicates whether the cursor is after the last row of this rowset object.
     * 
     * 
     * 
     * @return true if the cursor is after the last row; false otherwise or if this rowset object contains no rows
     */

    public boolean isAfterLast() throws SQLException {
        // Trailing deleted rows count as after the last row: markers [U, D] with the cursor at 1
        // give true.
        checkRowSetReady();
        int checkRow = rowCount - 1;
        if (rowCount <= 0) {
            return false;
        }
        if (showDeleted) {
            if (cursorRow > checkRow)
                return true;
        } else {
        	while (checkRow >= 0 && rows[checkRow][0] == DELETED) {
        		checkRow--;
        	}
            if (cursorRow > checkRow)
                return true;
        }
        return false;
    }
    
    /**
     * 
     * Appends the contents of the rowset's insert row to this rowset object.
     * 
     * 
     * @exception SQLException Thrown if the cursor is not on the insert row.
     */

    public void insertRow() throws SQLException {
        // Appends the insert row at the end of rows, marked INSERTED, and clears insertValues; the
        // cursor stays on the insert row. The listener event fires before the row is appended.
        checkRowSetReady();

        if (!onInsertRow)
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] Cursor is not on the insert row.");
        fireRowSetEvent(ROW_CHANGED);

        // Grows the outer array by one on each insert. The copy places the old two-slot entries in
        // the first rowCount - 1 slots, so only the last slot keeps the fresh array it was created
        // with.
        Object objects[][] = this.rows;
        this.rows = new Object[++rowCount][2];
        System.arraycopy(objects, 0, rows, 0, rowCount - 1);
        rows[rowCount - 1][0] = INSERTED;
        // A clone, so the buffer can be reused. Unset cells stay null, and acceptChanges leaves
        // those columns out of the INSERT, while NULL_VALUE cells are written as SQL NULL.
        rows[rowCount - 1][1] = insertValues.clone();
        visibleRowCount++;
        for (int i = 0; i < insertValues.length; i++) {
            insertValues[i] = null;
        }
    }

    public SQLWarning getWarnings() throws SQLException {
        checkRowSetReady();
        return resultSet.getWarnings();
    }

    public String getUsername() {
        return username;
    }

    /**
     * The URL from a held connection's metadata wins over the stored url, so this also answers
     * when the connection came from a data source or was passed in.
     */
    public String getUrl() throws SQLException {
        if (connection == null) {
            return url;
        } else {
            return connection.getMetaData().getURL();
        }
    }

    /**
     * Resolves the cell in the order shared by the typed getters. A value staged on this row comes
     * first, then the row's applied change array, then what acceptChanges recorded in
     * originalRows, and last the held result set at the mapped server row. NULL_VALUE at any
     * cached level turns into null.
     */
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        checkRowSetReady();
        checkCurrentRow();

        Object object = null;
        // Maps the cursor position to the server row, skipping rows deleted on the server so far.
        // The same index selects the originalRows entry.
        int originalRow = getServerRowIndex(cursorRow);
        boolean hasPending = false;

        if (hasPendingUpdates) {
            // Flags are Boolean objects, so the cast cannot fail. Only a flagged column takes the
            // staged value, even when that value is an explicit NULL.
            if (((Boolean) pendingValues[columnIndex - 1][0]).equals(UPDATED_FLAG)) {
                if (pendingValues[columnIndex - 1][1] == NULL_VALUE) {
                    object = null;
                } else {
                    object = pendingValues[columnIndex - 1][1];
                }
                hasPending = true;
            }
        }

        if (!hasPending) {
            // hasCurrentValue is false for unmodified rows and for null cells of updated rows, so
            // an updated row falls back to its older value column by column.
            if (hasCurrentValue(columnIndex - 1)) {
                if (((Object[]) rows[cursorRow][1])[columnIndex - 1] != NULL_VALUE) {
                    object = ((Object[]) rows[cursorRow][1])[columnIndex - 1];
                } else {
                    object = null;
                }
            } else if (hasOriginalValue(columnIndex - 1)) {
                if (((Object[]) originalRows[originalRow][1])[columnIndex - 1] != NULL_VALUE) {
                    object = ((Object[]) originalRows[originalRow][1])[columnIndex - 1];
                } else {
                    object = null;
                }
            } else {
                // absolute is 1-based, hence the + 1. Indexes at or past serverRowCount have no
                // server row and read as null. Every getter repositions the shared result set
                // before it reads.
                if (originalRow < serverRowCount) {
                    resultSet.absolute(originalRow + 1);
                    object = resultSet.getUnicodeStream(columnIndex);
                } else {
                    object = null;
                }
            }
        }
        // wasNull reflects the resolved value, whichever level supplied it.
        wasNull = object == null;
        try {
            // The cast is the only conversion. A cached value of another type, such as the byte[]
            // staged by updateBinaryStream, ends in the SQLException naming its class.
            return (InputStream) object;
        } catch (ClassCastException e) {
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] Can not convert " + object.getClass()
                    + " to java.io.InputStream!");
        }
    }

    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        return getUnicodeStream(findColumn(columnLabel));
    }

    /**
     * The held connection's map wins over the stored one.
     */
    public java.util.Map getTypeMap() throws SQLException {
        if (connection != null)
            return connection.getTypeMap();
        return typeMap;
    }

    /**
     * Reports the held result set's type, not the value stored by setType.
     */
    public int getType() throws SQLException {
        checkRowSetReady();
        return resultSet.getType();
    }

    public int getTransactionIsolation() {
        if (transactionIsolation == -1) {
            return Connection.TRANSACTION_READ_COMMITTED;
        }
        return transactionIsolation;
    }

    /**
     * The Calendar is used only when the value comes from the held result set; cached timestamps
     * are returned as stored.
     */
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        checkRowSetReady();
        checkCurrentRow();

        Object object = null;
        int originalRow = getServerRowIndex(cursorRow);
        boolean hasPending = false;

        if (hasPendingUpdates) {
            if (((Boolean) pendingValues[columnIndex - 1][0]).equals(UPDATED_FLAG)) {
                if (pendingValues[columnIndex - 1][1] == NULL_VALUE) {
                    object = null;
                } else {
                    object = pendingValues[columnIndex - 1][1];
                }
                hasPending = true;
            }
        }

        if (!hasPending) {
            if (hasCurrentValue(columnIndex - 1)) {
                if (((Object[]) rows[cursorRow][1])[columnIndex - 1] != NULL_VALUE) {
                    object = ((Object[]) rows[cursorRow][1])[columnIndex - 1];
                } else {
                    object = null;
                }
            } else if (hasOriginalValue(columnIndex - 1)) {
                if (((Object[]) originalRows[originalRow][1])[columnIndex - 1] != NULL_VALUE) {
                    object = ((Object[]) originalRows[originalRow][1])[columnIndex - 1];
                } else {
                    object = null;
                }
            } else {
                if (originalRow < serverRowCount) {
                    resultSet.absolute(originalRow + 1);
                    object = resultSet.getTimestamp(columnIndex, cal);
                } else {
                    object = null;
                }
            }
        }
        wasNull = object == null;
        try {
            return (Timestamp) object;
        } catch (ClassCastException e) {
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] Can not convert " + object.getClass()
                    + " to java.sql.Timestamp!");
        }
    }

    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        return getTimestamp(findColumn(columnLabel));
    }

    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        return getTimestamp(findColumn(columnLabel), cal);
    }

    /**
     * No conversion from Date or String takes place: a cached value must already be a Timestamp,
     * or the cast fails.
     */
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        checkRowSetReady();
        checkCurrentRow();

        Object object = null;
        int originalRow = getServerRowIndex(cursorRow);
        boolean hasPending = false;

        if (hasPendingUpdates) {
            if (((Boolean) pendingValues[columnIndex - 1][0]).equals(UPDATED_FLAG)) {
                if (pendingValues[columnIndex - 1][1] == NULL_VALUE) {
                    object = null;
                } else {
                    object = pendingValues[columnIndex - 1][1];
                }
                hasPending = true;
            }
        }

        if (!hasPending) {
            if (hasCurrentValue(columnIndex - 1)) {
                if (((Object[]) rows[cursorRow][1])[columnIndex - 1] != NULL_VALUE) {
                    object = ((Object[]) rows[cursorRow][1])[columnIndex - 1];
                } else {
                    object = null;
                }
            } else if (hasOriginalValue(columnIndex - 1)) {
                if (((Object[]) originalRows[originalRow][1])[columnIndex - 1] != NULL_VALUE) {
                    object = ((Object[]) originalRows[originalRow][1])[columnIndex - 1];
                } else {
                    object = null;
                }
            } else {
                if (originalRow < serverRowCount) {
                    resultSet.absolute(originalRow + 1);
                    object = resultSet.getTimestamp(columnIndex);
                } else {
                    object = null;
                }
            }
        }
        wasNull = object == null;
        try {
            return (Timestamp) object;
        } catch (ClassCastException e) {
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] Can not convert " + object.getClass()
                    + " to java.sql.Timestamp!");
        }
    }

    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
        return getTime(findColumn(columnLabel), cal);
    }

    public Time getTime(String columnLabel) throws SQLException {
        return getTime(findColumn(columnLabel));
    }

    /**
     * An updateTime value comes back as the same Time object. A Timestamp cached in this column is
     * not a Time and fails the cast.
     */
    public Time getTime(int columnIndex) throws SQLException {
        checkRowSetReady();
        checkCurrentRow();

        Object object = null;
        int originalRow = getServerRowIndex(cursorRow);
        boolean hasPending = false;

        if (hasPendingUpdates) {
            if (((Boolean) pendingValues[columnIndex - 1][0]).equals(UPDATED_FLAG)) {
                if (pendingValues[columnIndex - 1][1] == NULL_VALUE) {
                    object = null;
                } else {
                    object = pendingValues[columnIndex - 1][1];
                }
                hasPending = true;
            }
        }

        if (!hasPending) {
            if (hasCurrentValue(columnIndex - 1)) {
                if (((Object[]) rows[cursorRow][1])[columnIndex - 1] != NULL_VALUE) {
                    object = ((Object[]) rows[cursorRow][1])[columnIndex - 1];
                } else {
                    object = null;
                }
            } else if (hasOriginalValue(columnIndex - 1)) {
                if (((Object[]) originalRows[originalRow][1])[columnIndex - 1] != NULL_VALUE) {
                    object = ((Object[]) originalRows[originalRow][1])[columnIndex - 1];
                } else {
                    object = null;
                }
            } else {
                if (originalRow < serverRowCount) {
                    resultSet.absolute(originalRow + 1);
                    object = resultSet.getTime(columnIndex);
                } else {
                    object = null;
                }
            }
        }
        wasNull = object == null;
        try {
            return (Time) object;
        } catch (ClassCastException e) {
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] Can not convert " + object.getClass()
                    + " to java.sql.Time!");
        }
    }

    /**
     * Unlike most getters, a null or NULL_VALUE cell at the cached levels returns at once with
     * wasNull true, and the whole cached lookup runs inside the try. The Calendar is applied only
     * to the result-set read.
     */
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        checkRowSetReady();
        checkCurrentRow();

        Object object = null;
        int originalRow = getServerRowIndex(cursorRow);
        boolean hasPending = false;

        if (hasPendingUpdates) {
            if (((Boolean) pendingValues[columnIndex - 1][0]).equals(UPDATED_FLAG)) {
                if (pendingValues[columnIndex - 1][1] == NULL_VALUE) {
                    object = null;
                } else {
                    object = pendingValues[columnIndex - 1][1];
                }
                hasPending = true;
            }
        }
        try {
            if (!hasPending) {
                if (hasCurrentValue(columnIndex - 1)) {
                    // A null cell can reach this point only in an inserted row, because
                    // hasCurrentValue accepts null cells only there.
                    if (((Object[]) rows[cursorRow][1])[columnIndex - 1] == null || ((Object[]) rows[cursorRow][1])[columnIndex - 1] == NULL_VALUE) {
                        wasNull = true;
                        return null;
                    }
                    object = ((Object[]) rows[cursorRow][1])[columnIndex - 1];
                } else if (hasOriginalValue(columnIndex - 1)) {
                    if (((Object[]) originalRows[originalRow][1])[columnIndex - 1] == null || ((Object[]) originalRows[originalRow][1])[columnIndex - 1] == NULL_VALUE) {
                        wasNull = true;
                        return null;
                    }
                    object = ((Object[]) originalRows[originalRow][1])[columnIndex - 1];
                } else {
                    if (originalRow < serverRowCount) {
                        resultSet.absolute(originalRow + 1);
                        object = resultSet.getTime(columnIndex, cal);
                    } else {
                        object = null;
                    }
                }
            }
            wasNull = object == null;
            return (Time) object;
        } catch (ClassCastException e) {
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] Can not convert " + object.getClass()
                    + " to java.sql.Time!");
        }
    }

    /**
     * Accepts any cached type through toString, so updateInt(1, 42) followed by getString(1)
     * returns "42". Values from the result set come from its own getString.
     */
    public String getString(int columnIndex) throws SQLException {
        checkRowSetReady();
        checkCurrentRow();

        Object object = null;
        int originalRow = getServerRowIndex(cursorRow);
        boolean hasPending = false;

        if (hasPendingUpdates) {
            if (((Boolean) pendingValues[columnIndex - 1][0]).equals(UPDATED_FLAG)) {
                if (pendingValues[columnIndex - 1][1] == NULL_VALUE) {
                    object = null;
                } else {
                    object = pendingValues[columnIndex - 1][1];
                }
                hasPending = true;
            }
        }

        if (!hasPending) {
            if (hasCurrentValue(columnIndex - 1)) {
                if (((Object[]) rows[cursorRow][1])[columnIndex - 1] != NULL_VALUE) {
                    object = ((Object[]) rows[cursorRow][1])[columnIndex - 1];
                } else {
                    object = null;
                }
            } else if (hasOriginalValue(columnIndex - 1)) {
                if (((Object[]) originalRows[originalRow][1])[columnIndex - 1] != NULL_VALUE) {
                    object = ((Object[]) originalRows[originalRow][1])[columnIndex - 1];
                } else {
                    object = null;
                }
            } else {
                if (originalRow < serverRowCount) {
                    resultSet.absolute(originalRow + 1);
                    object = resultSet.getString(columnIndex);
                } else {
                    object = null;
                }
            }
        }
        wasNull = object == null;
        if (wasNull == false)
            return object.toString();
        return null;
    }

    public String getString(String columnLabel) throws SQLException {
        return getString(findColumn(columnLabel));
    }

    public Statement getStatement() throws SQLException {
        checkStatementReady();
        return statement;
    }

    /**
     * The numeric getters read cached values as Number and narrow them: a cached Integer 70000
     * comes back as 4464, its low 16 bits. A value from the change arrays that is not a Number
     * ends in the conversion error.
     */
    public short getShort(int columnIndex) throws SQLException {
        checkRowSetReady();
        checkCurrentRow();

        Number number = null;
        int originalRow = getServerRowIndex(cursorRow);
        boolean hasPending = false;

        if (hasPendingUpdates) {
            if (((Boolean) pendingValues[columnIndex - 1][0]).equals(UPDATED_FLAG)) {
                if (pendingValues[columnIndex - 1][1] == NULL_VALUE) {
                    number = null;
                } else {
                    number = (Number) pendingValues[columnIndex - 1][1];
                }
                hasPending = true;
            }
        }
        try {
            if (!hasPending) {
                if (hasCurrentValue(columnIndex - 1)) {
                    if (((Object[]) rows[cursorRow][1])[columnIndex - 1] == NULL_VALUE) {
                        number = null;
                    } else {
                        number = (Number) ((Object[]) rows[cursorRow][1])[columnIndex - 1];
                    }
                } else if (hasOriginalValue(columnIndex - 1)) {
                    if (((Object[]) originalRows[originalRow][1])[columnIndex - 1] == NULL_VALUE) {
                        number = null;
                    } else {
                        number = (Number) ((Object[]) originalRows[originalRow][1])[columnIndex - 1];
                    }
                } else {
                    // Values from the result set take their null state from its wasNull, so a SQL
                    // NULL reads as 0 with wasNull true.
                    if (originalRow < serverRowCount) {
                        resultSet.absolute(originalRow + 1);
                        short value = resultSet.getShort(columnIndex);
                        wasNull = resultSet.wasNull();
                        return value;
                    }
                    // A row with no server counterpart reads as 0, with wasNull set.
                    wasNull = true;
                    return 0;
                }
            }
            if (number == null) {
                wasNull = true;
                return 0;
            }
            wasNull = false;
            return number.shortValue();
        } catch (ClassCastException e) {
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] Can not convert Object to java.lang.Short!");
        }
    }

    public short getShort(String columnLabel) throws SQLException {
        return getShort(findColumn(columnLabel));
    }

    /**
     * Counts every entry, deleted ones included: with markers [D, U] and the cursor on index 1
     * this returns 2. 0 means the insert row or a position outside the rows.
     */
    public int getRow() throws SQLException {
        checkRowSetReady();
        if (onInsertRow || isBeforeFirst() || isAfterLast())
            return 0;
        return cursorRow + 1;
    }

    /**
     * Same lookup as the other object getters; the parameter i is the 1-based column.
     */
    public Ref getRef(int i) throws SQLException {
        checkRowSetReady();
        checkCurrentRow();

        Object object = null;
        int originalRow = getServerRowIndex(cursorRow);
        boolean hasPending = false;

        if (hasPendingUpdates) {
            if (((Boolean) pendingValues[i - 1][0]).equals(UPDATED_FLAG)) {
                if (pendingValues[i - 1][1] == NULL_VALUE) {
                    object = null;
                } else {
                    object = pendingValues[i - 1][1];
                }
                hasPending = true;
            }
        }

        if (!hasPending) {
            if (hasCurrentValue(i - 1)) {
                if (((Object[]) rows[cursorRow][1])[i - 1] != NULL_VALUE) {
                    object = ((Object[]) rows[cursorRow][1])[i - 1];
                } else {
                    object = null;
                }
            } else if (hasOriginalValue(i - 1)) {
                if (((Object[]) originalRows[originalRow][1])[i - 1] != NULL_VALUE) {
                    object = ((Object[]) originalRows[originalRow][1])[i - 1];
                } else {
                    object = null;
                }
            } else {
                if (originalRow < serverRowCount) {
                    resultSet.absolute(originalRow + 1);
                    object = resultSet.getRef(i);
                } else {
                    object = null;
                }
            }
        }
        wasNull = object == null;
        try {
            return (Ref) object;
        } catch (ClassCastException e) {
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] Can not convert " + object.getClass()
                    + " to java.sql.Ref!");
        }
    }

    public Ref getRef(String colName) throws SQLException {
        return getRef(findColumn(colName));
    }

    /**
     * The statement's live value wins; an unset -1 reports 0.
     */
    public int getQueryTimeout() throws SQLException {
        if (statement != null)
            return statement.getQueryTimeout();
        if (queryTimeout >= 0)
            return queryTimeout;
        return 0;
    }

    public String getPassword() {
        return password;
    }

    public Object getObject(String columnLabel) throws SQLException {
        return getObject(findColumn(columnLabel));
    }

    /**
     * The only getter that checks the index against columnCount up front, so 0 or columnCount + 1
     * gives a clear error before any array is touched. Values come back in whatever type was
     * cached or returned by the result set.
     */
    public Object getObject(int columnIndex) throws SQLException {
        checkRowSetReady();
        checkCurrentRow();

        if ((columnIndex > 0) && (columnIndex <= columnCount)) {
            Object object = null;
            int originalRow = getServerRowIndex(cursorRow);
            boolean hasPending = false;

            if (hasPendingUpdates) {
                if (((Boolean) pendingValues[columnIndex - 1][0]).equals(UPDATED_FLAG)) {
                    if (pendingValues[columnIndex - 1][1] == NULL_VALUE) {
                        object = null;
                    } else {
                        object = pendingValues[columnIndex - 1][1];
                    }
                    hasPending = true;
                }
            }

            if (!hasPending) {
                if (hasCurrentValue(columnIndex - 1)) {
                    if (((Object[]) rows[cursorRow][1])[columnIndex - 1] != NULL_VALUE) {
                        object = ((Object[]) rows[cursorRow][1])[columnIndex - 1];
                    } else {
                        object = null;
                    }
                } else if (hasOriginalValue(columnIndex - 1)) {
                    if (((Object[]) originalRows[originalRow][1])[columnIndex - 1] != NULL_VALUE) {
                        object = ((Object[]) originalRows[originalRow][1])[columnIndex - 1];
                    } else {
                        object = null;
                    }
                } else {
                    if (originalRow < serverRowCount) {
                        resultSet.absolute(originalRow + 1);
                        object = resultSet.getObject(columnIndex);
                    } else {
                        object = null;
                    }
                }
                if (hasPendingUpdates && pendingValues[columnIndex - 1].equals(UPDATED_FLAG))
                    object = (Object[]) pendingValues[columnIndex - 1][1];
            }
            wasNull = object == null;
            return object;
        }
        throw OraDriver.exceptionFactory.createError("[CachedRowSet] Invalide index! The index must be between 1 and "
                + columnCount);
    }

    /**
     * The map reaches only the result-set read; cached values are returned as stored. This form
     * has no up-front range check.
     */
    public Object getObject(int columnIndex, java.util.Map typeMap) throws SQLException {
        checkRowSetReady();
        checkCurrentRow();

        Object object = null;
        int originalRow = getServerRowIndex(cursorRow);
        boolean hasPending = false;

        if (hasPendingUpdates) {
            if (((Boolean) pendingValues[columnIndex - 1][0]).equals(UPDATED_FLAG)) {
                if (pendingValues[columnIndex - 1][1] == NULL_VALUE) {
                    object = null;
                } else {
                    object = pendingValues[columnIndex - 1][1];
                }
                hasPending = true;
            }
        }

        if (!hasPending) {
            if (hasCurrentValue(columnIndex - 1)) {
                if (((Object[]) rows[cursorRow][1])[columnIndex - 1] != NULL_VALUE) {
                    object = ((Object[]) rows[cursorRow][1])[columnIndex - 1];
                } else {
                    object = null;
                }
            } else if (hasOriginalValue(columnIndex - 1)) {
                if (((Object[]) originalRows[originalRow][1])[columnIndex - 1] != NULL_VALUE) {
                    object = ((Object[]) originalRows[originalRow][1])[columnIndex - 1];
                } else {
                    object = null;
                }
            } else {
                if (originalRow < serverRowCount) {
                    resultSet.absolute(originalRow + 1);
                    object = resultSet.getObject(columnIndex, typeMap);
                } else {
                    object = null;
                }
            }
            if (hasPendingUpdates && pendingValues[columnIndex - 1].equals(UPDATED_FLAG))
                object = (Object[]) pendingValues[columnIndex - 1][1];
        }
        wasNull = object == null;
        return object;
    }

    public Object getObject(String columnLabel, Map map) throws SQLException {
        return getObject(findColumn(columnLabel), map);
    }

    /**
     * Retrieves the number, types and properties of this ResultSet object's columns.
     * 
     * 
     * 
     * @return The description of a ResultSet object's columns.
     */

    public ResultSetMetaData getMetaData() throws SQLException {
        checkRowSetReady();
        return resultSet.getMetaData();
    }

    /**
     * Gets the maximum number of rows that this RowSet object may contain.
     * 
     * 
     * 
     * @return An integer equal to the maximum number of rows this rowset can hold.
     * 
     */

    public int getMaxRows() throws SQLException {
        if (statement != null)
            return statement.getMaxRows();
        if (maxRows >= 0)
            return maxRows;
        return 0;

    }

    public int getMaxFieldSize() throws SQLException {
        if (statement != null)
            return statement.getMaxFieldSize();
        if (maxFieldSize >= 0)
            return maxFieldSize;
        return 0;
    }

    public long getLong(String columnLabel) throws SQLException {
        return getLong(findColumn(columnLabel));
    }

    /**
     * Example: a cached Double 2.9 reads as 2, because longValue truncates toward zero.
     */
    public long getLong(int columnIndex) throws SQLException {
        checkRowSetReady();
        checkCurrentRow();

        Number number = null;
        int originalRow = getServerRowIndex(cursorRow);
        boolean hasPending = false;

        if (hasPendingUpdates) {
            if (((Boolean) pendingValues[columnIndex - 1][0]).equals(UPDATED_FLAG)) {
                if (pendingValues[columnIndex - 1][1] == NULL_VALUE) {
                    number = null;
                } else {
                    number = (Number) pendingValues[columnIndex - 1][1];
                }
                hasPending = true;
            }
        }
        try {
            if (!hasPending) {
                if (hasCurrentValue(columnIndex - 1)) {
                    if (((Object[]) rows[cursorRow][1])[columnIndex - 1] == NULL_VALUE) {
                        number = null;
                    } else {
                        number = (Number) ((Object[]) rows[cursorRow][1])[columnIndex - 1];
                    }
                } else if (hasOriginalValue(columnIndex - 1)) {
                    if (((Object[]) originalRows[originalRow][1])[columnIndex - 1] == NULL_VALUE) {
                        number = null;
                    } else {
                        number = (Number) ((Object[]) originalRows[originalRow][1])[columnIndex - 1];
                    }
                } else {
                    if (originalRow < serverRowCount) {
                        resultSet.absolute(originalRow + 1);
                        long value = resultSet.getLong(columnIndex);
                        wasNull = resultSet.wasNull();
                        return value;
                    }
                    wasNull = true;
                    return 0;
                }
            }
            if (number == null) {
                wasNull = true;
                return 0;
            }
            wasNull = false;
            return number.longValue();
        } catch (ClassCastException e) {
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] Can not convert Object to Long!");
        }
    }

    public int getInt(String columnLabel) throws SQLException {
        return getInt(findColumn(columnLabel));
    }

    /**
     * A cached Long 4294967297 reads as 1, because intValue keeps the low 32 bits.
     */
    public int getInt(int columnIndex) throws SQLException {
        checkRowSetReady();
        checkCurrentRow();

        Number number = null;
        int originalRow = getServerRowIndex(cursorRow);
        boolean hasPending = false;

        if (hasPendingUpdates) {
            if (((Boolean) pendingValues[columnIndex - 1][0]).equals(UPDATED_FLAG)) {
                if (pendingValues[columnIndex - 1][1] == NULL_VALUE) {
                    number = null;
                } else {
                    number = (Number) pendingValues[columnIndex - 1][1];
                }
                hasPending = true;
            }
        }
        try {
            if (!hasPending) {
                if (hasCurrentValue(columnIndex - 1)) {
                    if (((Object[]) rows[cursorRow][1])[columnIndex - 1] == NULL_VALUE) {
                        number = null;
                    } else {
                        number = (Number) ((Object[]) rows[cursorRow][1])[columnIndex - 1];
                    }
                } else if (hasOriginalValue(columnIndex - 1)) {
                    if (((Object[]) originalRows[originalRow][1])[columnIndex - 1] == NULL_VALUE) {
                        number = null;
                    } else {
                        number = (Number) ((Object[]) originalRows[originalRow][1])[columnIndex - 1];
                    }
                } else {
                    if (originalRow < serverRowCount) {
                        resultSet.absolute(originalRow + 1);
                        int value = resultSet.getInt(columnIndex);
                        wasNull = resultSet.wasNull();
                        return value;
                    }
                    wasNull = true;
                    return 0;
                }
            }
            if (number == null) {
                wasNull = true;
                return 0;
            }
            wasNull = false;
            return number.intValue();
        } catch (ClassCastException e) {
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] Can not convert Object to Integer!");
        }
    }

    /**
     * A cached Double is narrowed with floatValue, so 0.1 comes back as the nearest float, 0.1f.
     */
    public float getFloat(int columnIndex) throws SQLException {
        checkRowSetReady();
        checkCurrentRow();

        Number number = null;
        int originalRow = getServerRowIndex(cursorRow);
        boolean hasPending = false;

        if (hasPendingUpdates) {
            if (((Boolean) pendingValues[columnIndex - 1][0]).equals(UPDATED_FLAG)) {
                if (pendingValues[columnIndex - 1][1] == NULL_VALUE) {
                    number = null;
                } else {
                    number = (Number) pendingValues[columnIndex - 1][1];
                }
                hasPending = true;
            }
        }
        try {
            if (!hasPending) {
                if (hasCurrentValue(columnIndex - 1)) {
                    if (((Object[]) rows[cursorRow][1])[columnIndex - 1] == NULL_VALUE) {
                        number = null;
                    } else {
                        number = (Number) ((Object[]) rows[cursorRow][1])[columnIndex - 1];
                    }
                } else if (hasOriginalValue(columnIndex - 1)) {
                    if (((Object[]) originalRows[originalRow][1])[columnIndex - 1] == NULL_VALUE) {
                        number = null;
                    } else {
                        number = (Number) ((Object[]) originalRows[originalRow][1])[columnIndex - 1];
                    }
                } else {
                    if (originalRow < serverRowCount) {
                        resultSet.absolute(originalRow + 1);
                        float value = resultSet.getFloat(columnIndex);
                        wasNull = resultSet.wasNull();
                        return value;
                    }
                    wasNull = true;
                    return 0.0f;
                }
            }
            if (number == null) {
                wasNull = true;
                return 0.0f;
            }
            wasNull = false;
            return number.floatValue();
        } catch (ClassCastException e) {
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] Can not convert Object to Float!");
        }
    }

    public float getFloat(String columnLabel) throws SQLException {
        return getFloat(findColumn(columnLabel));
    }

    public int getFetchSize() throws SQLException {
        checkRowSetReady();
        return resultSet.getFetchSize();
    }

    public int getFetchDirection() throws SQLException {
        checkRowSetReady();
        return resultSet.getFetchDirection();
    }

    public boolean getEscapeProcessing() {
        return escapeProcessing;
    }

    /**
     * In this getter the staged-value check also sits inside the try, so a non-Number value from
     * any cached level ends in the conversion SQLException.
     */
    public double getDouble(int columnIndex) throws SQLException {
        checkRowSetReady();
        checkCurrentRow();

        Number number = null;
        int originalRow = getServerRowIndex(cursorRow);
        boolean hasPending = false;
        try {
            if (hasPendingUpdates) {
                if (((Boolean) pendingValues[columnIndex - 1][0]).equals(UPDATED_FLAG)) {
                    if (pendingValues[columnIndex - 1][1] == NULL_VALUE) {
                        number = null;
                    } else {
                        number = (Number) pendingValues[columnIndex - 1][1];
                    }
                    hasPending = true;
                }
            }
            if (!hasPending) {
                if (hasCurrentValue(columnIndex - 1)) {
                    if (((Object[]) rows[cursorRow][1])[columnIndex - 1] == NULL_VALUE) {
                        number = null;
                    } else {
                        number = (Number) ((Object[]) rows[cursorRow][1])[columnIndex - 1];
                    }
                } else if (hasOriginalValue(columnIndex - 1)) {
                    if (((Object[]) originalRows[originalRow][1])[columnIndex - 1] == NULL_VALUE) {
                        number = null;
                    } else {
                        number = (Number) ((Object[]) originalRows[originalRow][1])[columnIndex - 1];
                    }
                } else {
                    if (originalRow < serverRowCount) {
                        resultSet.absolute(originalRow + 1);
                        double value = resultSet.getDouble(columnIndex);
                        wasNull = resultSet.wasNull();
                        return value;
                    }
                    wasNull = true;
                    return 0.0d;
                }
            }
            if (number == null) {
                wasNull = true;
                return 0.0d;
            }
            wasNull = false;
            return number.doubleValue();
        } catch (ClassCastException e) {
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] Can not convert Object to Double!");
        }
    }

    public double getDouble(String columnLabel) throws SQLException {
        return getDouble(findColumn(columnLabel));
    }

    public java.sql.Date getDate(String columnLabel) throws SQLException {
        return getDate(findColumn(columnLabel));
    }

    /**
     * Like getTime with a Calendar: null cells at the cached levels return at once, and the
     * Calendar applies only to the result-set read.
     */
    public java.sql.Date getDate(int columnIndex, Calendar cal) throws SQLException {
        checkRowSetReady();
        checkCurrentRow();

        Object object = null;
        int originalRow = getServerRowIndex(cursorRow);
        boolean hasPending = false;

        if (hasPendingUpdates) {
            if (((Boolean) pendingValues[columnIndex - 1][0]).equals(UPDATED_FLAG)) {
                if (pendingValues[columnIndex - 1][1] == NULL_VALUE) {
                    object = null;
                } else {
                    object = pendingValues[columnIndex - 1][1];
                }
                hasPending = true;
            }
        }
        try {
            if (!hasPending) {
                if (hasCurrentValue(columnIndex - 1)) {
                    if (((Object[]) rows[cursorRow][1])[columnIndex - 1] == null || ((Object[]) rows[cursorRow][1])[columnIndex - 1] == NULL_VALUE) {
                        wasNull = true;
                        return null;
                    }
                    object = ((Object[]) rows[cursorRow][1])[columnIndex - 1];
                } else if (hasOriginalValue(columnIndex - 1)) {
                    if (((Object[]) originalRows[originalRow][1])[columnIndex - 1] == null || ((Object[]) originalRows[originalRow][1])[columnIndex - 1] == NULL_VALUE) {
                        wasNull = true;
                        return null;
                    }
                    object = ((Object[]) originalRows[originalRow][1])[columnIndex - 1];
                } else {
                    if (originalRow < serverRowCount) {
                        resultSet.absolute(originalRow + 1);
                        object = resultSet.getDate(columnIndex, cal);
                    } else {
                        object = null;
                    }
                }
            }
            wasNull = object == null;
            return (java.sql.Date) object;
        } catch (ClassCastException e) {
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] Can not convert " + object.getClass()
                    + " to java.sql.Date!");
        }
    }

    /**
     * A cached Timestamp is not a java.sql.Date and fails the cast.
     */
    public Date getDate(int columnIndex) throws SQLException {
        checkRowSetReady();
        checkCurrentRow();

        Object object = null;
        int originalRow = getServerRowIndex(cursorRow);
        boolean hasPending = false;

        if (hasPendingUpdates) {
            if (((Boolean) pendingValues[columnIndex - 1][0]).equals(UPDATED_FLAG)) {
                if (pendingValues[columnIndex - 1][1] == NULL_VALUE) {
                    object = null;
                } else {
                    object = pendingValues[columnIndex - 1][1];
                }
                hasPending = true;
            }
        }

        if (!hasPending) {
            if (hasCurrentValue(columnIndex - 1)) {
                if (((Object[]) rows[cursorRow][1])[columnIndex - 1] != NULL_VALUE) {
                    object = ((Object[]) rows[cursorRow][1])[columnIndex - 1];
                } else {
                    object = null;
                }
            } else if (hasOriginalValue(columnIndex - 1)) {
                if (((Object[]) originalRows[originalRow][1])[columnIndex - 1] != NULL_VALUE) {
                    object = ((Object[]) originalRows[originalRow][1])[columnIndex - 1];
                } else {
                    object = null;
                }
            } else {
                if (originalRow < serverRowCount) {
                    resultSet.absolute(originalRow + 1);
                    object = resultSet.getDate(columnIndex);
                } else {
                    object = null;
                }
            }
        }
        wasNull = object == null;
        try {
            return (Date) object;
        } catch (ClassCastException e) {
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] Can not convert " + object.getClass()
                    + " to java.sql.Date!");
        }
    }

    public java.sql.Date getDate(String columnLabel, Calendar cal) throws SQLException {
        return getDate(findColumn(columnLabel), cal);
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public String getCursorName() throws SQLException {
        checkRowSetReady();
        return resultSet.getCursorName();
    }

    /**
     * Reports the stored value. execute leaves it at its default of CONCUR_UPDATABLE even though
     * it reads through a read-only statement, while populate copies it from the source.
     */
    public int getConcurrency() throws SQLException {
        checkRowSetReady();
        return concurrency;
    }

    public String getCommand() {
        return command;
    }

    /**
     * Only a cached Clob passes the cast; null and NULL_VALUE give null with wasNull true.
     */
    public Clob getClob(int columnIndex) throws SQLException {
        checkRowSetReady();
        checkCurrentRow();

        Object object = null;
        int originalRow = getServerRowIndex(cursorRow);
        boolean hasPending = false;

        if (hasPendingUpdates) {
            if (((Boolean) pendingValues[columnIndex - 1][0]).equals(UPDATED_FLAG)) {
                if (pendingValues[columnIndex - 1][1] == NULL_VALUE) {
                    object = null;
                } else {
                    object = pendingValues[columnIndex - 1][1];
                }
                hasPending = true;
            }
        }

        if (!hasPending) {
            if (hasCurrentValue(columnIndex - 1)) {
                if (((Object[]) rows[cursorRow][1])[columnIndex - 1] != NULL_VALUE) {
                    object = ((Object[]) rows[cursorRow][1])[columnIndex - 1];
                } else {
                    object = null;
                }
            } else if (hasOriginalValue(columnIndex - 1)) {
                if (((Object[]) originalRows[originalRow][1])[columnIndex - 1] != NULL_VALUE) {
                    object = ((Object[]) originalRows[originalRow][1])[columnIndex - 1];
                } else {
                    object = null;
                }
            } else {
                if (originalRow < serverRowCount) {
                    resultSet.absolute(originalRow + 1);
                    object = resultSet.getClob(columnIndex);
                } else {
                    object = null;
                }
            }
        }
        wasNull = object == null;
        try {
            return (Clob) object;
        } catch (ClassCastException e) {
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] Can not convert " + object.getClass()
                    + " to java.sql.Clob!");
        }
    }

    public Clob getClob(String columnLabel) throws SQLException {
        return getClob(findColumn(columnLabel));
    }

    /**
     * A Reader held in the cache is returned as the same object each time, so characters read
     * through it once are gone for the next call.
     */
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        checkRowSetReady();
        checkCurrentRow();

        Object object = null;
        int originalRow = getServerRowIndex(cursorRow);
        boolean hasPending = false;

        if (hasPendingUpdates) {
            if (((Boolean) pendingValues[columnIndex - 1][0]).equals(UPDATED_FLAG)) {
                if (pendingValues[columnIndex - 1][1] == NULL_VALUE) {
                    object = null;
                } else {
                    object = pendingValues[columnIndex - 1][1];
                }
                hasPending = true;
            }
        }

        if (!hasPending) {
            if (hasCurrentValue(columnIndex - 1)) {
                if (((Object[]) rows[cursorRow][1])[columnIndex - 1] != NULL_VALUE) {
                    object = ((Object[]) rows[cursorRow][1])[columnIndex - 1];
                } else {
                    object = null;
                }
            } else if (hasOriginalValue(columnIndex - 1)) {
                if (((Object[]) originalRows[originalRow][1])[columnIndex - 1] != NULL_VALUE) {
                    object = ((Object[]) originalRows[originalRow][1])[columnIndex - 1];
                } else {
                    object = null;
                }
            } else {
                if (originalRow < serverRowCount) {
                    resultSet.absolute(originalRow + 1);
                    object = resultSet.getCharacterStream(columnIndex);
                } else {
                    object = null;
                }
            }
        }
        wasNull = object == null;
        try {
            return (Reader) object;
        } catch (ClassCastException e) {
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] Can not convert " + object.getClass()
                    + " to java.io.Reader!");
        }
    }

    public Reader getCharacterStream(String columnLabel) throws SQLException {
        return getCharacterStream(findColumn(columnLabel));
    }

    /**
     * A byte[] from the change arrays, such as one staged by updateBinaryStream or
     * updateAsciiStream, is returned as the same array object.
     */
    public byte[] getBytes(int columnIndex) throws SQLException {
        checkRowSetReady();
        checkCurrentRow();

        Object object = null;
        int originalRow = getServerRowIndex(cursorRow);
        boolean hasPending = false;

        if (hasPendingUpdates) {
            if (((Boolean) pendingValues[columnIndex - 1][0]).equals(UPDATED_FLAG)) {
                if (pendingValues[columnIndex - 1][1] == NULL_VALUE) {
                    object = null;
                } else {
                    object = pendingValues[columnIndex - 1][1];
                }
                hasPending = true;
            }
        }

        if (!hasPending) {
            if (hasCurrentValue(columnIndex - 1)) {
                if (((Object[]) rows[cursorRow][1])[columnIndex - 1] != NULL_VALUE) {
                    object = ((Object[]) rows[cursorRow][1])[columnIndex - 1];
                } else {
                    object = null;
                }
            } else if (hasOriginalValue(columnIndex - 1)) {
                if (((Object[]) originalRows[originalRow][1])[columnIndex - 1] != NULL_VALUE) {
                    object = ((Object[]) originalRows[originalRow][1])[columnIndex - 1];
                } else {
                    object = null;
                }
            } else {
                if (originalRow < serverRowCount) {
                    resultSet.absolute(originalRow + 1);
                    object = resultSet.getBytes(columnIndex);
                } else {
                    object = null;
                }
            }
        }
        wasNull = object == null;
        try {
            return (byte[]) object;
        } catch (ClassCastException e) {
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] Can not convert " + object.getClass()
                    + " to byte[]!");
        }
    }

    public byte[] getBytes(String columnLabel) throws SQLException {
        return getBytes(findColumn(columnLabel));
    }

    public byte getByte(String columnLabel) throws SQLException {
        return getByte(findColumn(columnLabel));
    }

    /**
     * Narrows through Number.byteValue: the Integer 255 that updateByte stores for byte -1 comes
     * back as -1.
     */
    public byte getByte(int columnIndex) throws SQLException {
        checkRowSetReady();
        checkCurrentRow();

        Object object = null;
        int originalRow = getServerRowIndex(cursorRow);
        boolean hasPending = false;

        if (hasPendingUpdates) {
            if (((Boolean) pendingValues[columnIndex - 1][0]).equals(UPDATED_FLAG)) {
                if (pendingValues[columnIndex - 1][1] == NULL_VALUE) {
                    object = null;
                } else {
                    object = pendingValues[columnIndex - 1][1];
                }
                hasPending = true;
            }
        }

        if (!hasPending) {
            if (hasCurrentValue(columnIndex - 1)) {
                if (((Object[]) rows[cursorRow][1])[columnIndex - 1] == NULL_VALUE) {
                    object = null;
                } else {
                    object = ((Object[]) rows[cursorRow][1])[columnIndex - 1];
                }
            } else if (hasOriginalValue(columnIndex - 1)) {
                if (((Object[]) originalRows[originalRow][1])[columnIndex - 1] == NULL_VALUE) {
                    object = null;
                } else {
                    object = ((Object[]) originalRows[originalRow][1])[columnIndex - 1];
                }
            } else {
                if (originalRow < serverRowCount) {
                    resultSet.absolute(originalRow + 1);
                    byte value = resultSet.getByte(columnIndex);
                    wasNull = resultSet.wasNull();
                    return value;
                }
                wasNull = true;
                return 0;
            }
        }
        try {
            if (object == null) {
                wasNull = true;
                return 0;
            }
            wasNull = false;
            return ((Number) object).byteValue();
        } catch (ClassCastException e) {
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] Can not convert " + object.getClass()
                    + " to java.lang.Byte!");
        }
    }

    /**
     * Only a cached Boolean is accepted; an Integer 1 from updateInt ends in the conversion error
     * instead of true.
     */
    public boolean getBoolean(int columnIndex) throws SQLException {
        checkRowSetReady();
        checkCurrentRow();

        Object object = null;
        int originalRow = getServerRowIndex(cursorRow);
        boolean hasPending = false;

        if (hasPendingUpdates) {
            if (((Boolean) pendingValues[columnIndex - 1][0]).equals(UPDATED_FLAG)) {
                if (pendingValues[columnIndex - 1][1] == NULL_VALUE) {
                    object = null;
                } else {
                    object = pendingValues[columnIndex - 1][1];
                }
                hasPending = true;
            }
        }

        if (!hasPending) {
            if (hasCurrentValue(columnIndex - 1)) {
                if (((Object[]) rows[cursorRow][1])[columnIndex - 1] == NULL_VALUE) {
                    object = null;
                } else {
                    object = ((Object[]) rows[cursorRow][1])[columnIndex - 1];
                }
            } else if (hasOriginalValue(columnIndex - 1)) {
                if (((Object[]) originalRows[originalRow][1])[columnIndex - 1] == NULL_VALUE) {
                    object = null;
                } else {
                    object = ((Object[]) originalRows[originalRow][1])[columnIndex - 1];
                }
            } else {
                if (originalRow < serverRowCount) {
                    resultSet.absolute(originalRow + 1);
                    boolean value = resultSet.getBoolean(columnIndex);
                    wasNull = resultSet.wasNull();
                    return value;
                }
                wasNull = true;
                return false;
            }
        }
        try {
            if (object == null) {
                wasNull = true;
                return false;
            }
            wasNull = false;
            return ((Boolean) object).booleanValue();
        } catch (ClassCastException e) {
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] Can not convert " + object.getClass()
                    + " to java.lang.Boolean!");
        }
    }

    public boolean getBoolean(String columnLabel) throws SQLException {
        return getBoolean(findColumn(columnLabel));
    }

    public Blob getBlob(int columnIndex) throws SQLException {
        checkRowSetReady();
        checkCurrentRow();

        Object object = null;
        int originalRow = getServerRowIndex(cursorRow);
        boolean hasPending = false;

        if (hasPendingUpdates) {
            if (((Boolean) pendingValues[columnIndex - 1][0]).equals(UPDATED_FLAG)) {
                if (pendingValues[columnIndex - 1][1] == NULL_VALUE) {
                    object = null;
                } else {
                    object = pendingValues[columnIndex - 1][1];
                }
                hasPending = true;
            }
        }

        if (!hasPending) {
            if (hasCurrentValue(columnIndex - 1)) {
                if (((Object[]) rows[cursorRow][1])[columnIndex - 1] != NULL_VALUE) {
                    object = ((Object[]) rows[cursorRow][1])[columnIndex - 1];
                } else {
                    object = null;
                }
            } else if (hasOriginalValue(columnIndex - 1)) {
                if (((Object[]) originalRows[originalRow][1])[columnIndex - 1] != NULL_VALUE) {
                    object = ((Object[]) originalRows[originalRow][1])[columnIndex - 1];
                } else {
                    object = null;
                }
            } else {
                if (originalRow < serverRowCount) {
                    resultSet.absolute(originalRow + 1);
                    object = resultSet.getBlob(columnIndex);
                } else {
                    object = null;
                }
            }
        }
        wasNull = object == null;
        try {
            return (Blob) object;
        } catch (ClassCastException e) {
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] Can not convert " + object.getClass()
                    + " to java.sql.Blob!");
        }
    }

    public Blob getBlob(String columnLabel) throws SQLException {
        return getBlob(findColumn(columnLabel));
    }

    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        return getBinaryStream(findColumn(columnLabel));
    }

    /**
     * Result-set values come from its getBinaryStream; cached values must already be InputStream
     * objects to pass the cast.
     */
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        checkRowSetReady();
        checkCurrentRow();

        Object object = null;
        int originalRow = getServerRowIndex(cursorRow);
        boolean hasPending = false;

        if (hasPendingUpdates) {
            if (((Boolean) pendingValues[columnIndex - 1][0]).equals(UPDATED_FLAG)) {
                if (pendingValues[columnIndex - 1][1] == NULL_VALUE) {
                    object = null;
                } else {
                    object = pendingValues[columnIndex - 1][1];
                }
                hasPending = true;
            }
        }

        if (!hasPending) {
            if (hasCurrentValue(columnIndex - 1)) {
                if (((Object[]) rows[cursorRow][1])[columnIndex - 1] != NULL_VALUE) {
                    object = ((Object[]) rows[cursorRow][1])[columnIndex - 1];
                } else {
                    object = null;
                }
            } else if (hasOriginalValue(columnIndex - 1)) {
                if (((Object[]) originalRows[originalRow][1])[columnIndex - 1] != NULL_VALUE) {
                    object = ((Object[]) originalRows[originalRow][1])[columnIndex - 1];
                } else {
                    object = null;
                }
            } else {
                if (originalRow < serverRowCount) {
                    resultSet.absolute(originalRow + 1);
                    object = resultSet.getBinaryStream(columnIndex);
                } else {
                    object = null;
                }
            }
        }
        wasNull = object == null;
        try {
            return (InputStream) object;
        } catch (ClassCastException e) {
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] Can not convert " + object.getClass()
                    + " to java.io.InputStream!");
        }
    }

    /**
     * Rounds half up after the plain lookup: 2.345 with scale 2 becomes 2.35, and 2.344 becomes
     * 2.34.
     */
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        BigDecimal bigDecimal = getBigDecimal(columnIndex);
        if (bigDecimal != null) {
            wasNull = false;
            bigDecimal = bigDecimal.setScale(scale, BigDecimal.ROUND_HALF_UP);
        } else {
            wasNull = true;
        }
        return bigDecimal;
    }

    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        return getBigDecimal(findColumn(columnLabel), scale);
    }

    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return getBigDecimal(findColumn(columnLabel));
    }

    /**
     * No numeric conversion takes place: a cached Double or Long is not a BigDecimal and fails the
     * cast.
     */
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        checkRowSetReady();
        checkCurrentRow();

        Object object = null;
        int originalRow = getServerRowIndex(cursorRow);
        boolean hasPending = false;

        if (hasPendingUpdates) {
            if (((Boolean) pendingValues[columnIndex - 1][0]).equals(UPDATED_FLAG)) {
                if (pendingValues[columnIndex - 1][1] == NULL_VALUE) {
                    object = null;
                } else {
                    object = pendingValues[columnIndex - 1][1];
                }
                hasPending = true;
            }
        }

        if (!hasPending) {
            if (hasCurrentValue(columnIndex - 1)) {
                if (((Object[]) rows[cursorRow][1])[columnIndex - 1] != NULL_VALUE) {
                    object = ((Object[]) rows[cursorRow][1])[columnIndex - 1];
                } else {
                    object = null;
                }
            } else if (hasOriginalValue(columnIndex - 1)) {
                if (((Object[]) originalRows[originalRow][1])[columnIndex - 1] != NULL_VALUE) {
                    object = ((Object[]) originalRows[originalRow][1])[columnIndex - 1];
                } else {
                    object = null;
                }
            } else {
                if (originalRow < serverRowCount) {
                    resultSet.absolute(originalRow + 1);
                    object = resultSet.getBigDecimal(columnIndex);
                } else {
                    object = null;
                }
            }
        }
        wasNull = object == null;
        try {
            return (BigDecimal) object;
        } catch (ClassCastException e) {
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] Can not convert " + object.getClass()
                    + " to java.math.BigDecimal!");
        }
    }

    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        checkRowSetReady();
        checkCurrentRow();

        Object object = null;
        int originalRow = getServerRowIndex(cursorRow);
        boolean hasPending = false;

        if (hasPendingUpdates) {
            if (((Boolean) pendingValues[columnIndex - 1][0]).equals(UPDATED_FLAG)) {
                if (pendingValues[columnIndex - 1][1] == NULL_VALUE) {
                    object = null;
                } else {
                    object = pendingValues[columnIndex - 1][1];
                }
                hasPending = true;
            }
        }

        if (!hasPending) {
            if (hasCurrentValue(columnIndex - 1)) {
                if (((Object[]) rows[cursorRow][1])[columnIndex - 1] != NULL_VALUE) {
                    object = ((Object[]) rows[cursorRow][1])[columnIndex - 1];
                } else {
                    object = null;
                }
            } else if (hasOriginalValue(columnIndex - 1)) {
                if (((Object[]) originalRows[originalRow][1])[columnIndex - 1] != NULL_VALUE) {
                    object = ((Object[]) originalRows[originalRow][1])[columnIndex - 1];
                } else {
                    object = null;
                }
            } else {
                if (originalRow < serverRowCount) {
                    resultSet.absolute(originalRow + 1);
                    object = resultSet.getAsciiStream(columnIndex);
                } else {
                    object = null;
                }
            }
        }
        wasNull = object == null;
        try {
            return (InputStream) object;
        } catch (ClassCastException e) {
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] Can not convert " + object.getClass()
                    + " to java.io.InputStream!");
        }
    }

    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        return getAsciiStream(findColumn(columnLabel));
    }

    public Array getArray(int columnIndex) throws SQLException {
        checkRowSetReady();
        checkCurrentRow();

        Object object = null;
        int originalRow = getServerRowIndex(cursorRow);
        boolean hasPending = false;

        if (hasPendingUpdates) {
            if (((Boolean) pendingValues[columnIndex - 1][0]).equals(UPDATED_FLAG)) {
                if (pendingValues[columnIndex - 1][1] == NULL_VALUE) {
                    object = null;
                } else {
                    object = pendingValues[columnIndex - 1][1];
                }
                hasPending = true;
            }
        }

        if (!hasPending) {
            if (hasCurrentValue(columnIndex - 1)) {
                if (((Object[]) rows[cursorRow][1])[columnIndex - 1] != NULL_VALUE) {
                    object = ((Object[]) rows[cursorRow][1])[columnIndex - 1];
                } else {
                    object = null;
                }
            } else if (hasOriginalValue(columnIndex - 1)) {
                if (((Object[]) originalRows[originalRow][1])[columnIndex - 1] != NULL_VALUE) {
                    object = ((Object[]) originalRows[originalRow][1])[columnIndex - 1];
                } else {
                    object = null;
                }
            } else {
                if (originalRow < serverRowCount) {
                    resultSet.absolute(originalRow + 1);
                    object = resultSet.getArray(columnIndex);
                } else {
                    object = null;
                }
            }
        }
        wasNull = object == null;
        try {
            return (Array) object;
        } catch (ClassCastException e) {
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] Can not convert " + object.getClass()
                    + " to java.sql.Array!");
        }
    }

    public Array getArray(String columnLabel) throws SQLException {
        return getArray(findColumn(columnLabel));
    }

    /**
     * Finds the lowest index not marked deleted, unless showDeleted is on. If every row is deleted
     * it returns false and leaves cursorRow unchanged.
     */
    public boolean first() throws SQLException {
        checkRowSetReady();
        onInsertRow = false;
        if (hasPendingUpdates) {
            for (int i = 0; i < insertValues.length; i++) {
                pendingValues[i][0] = NOT_UPDATED_FLAG;
                pendingValues[i][1] = null;
            }
            hasPendingUpdates = false;
        }

        fireRowSetEvent(CURSOR_MOVED);

        int checkRow = 0;
        if (rowCount <= 0) {
            return false;
        }

        if (showDeleted) {
            cursorRow = 0;
            return true;
        }
        while (checkRow < rowCount && rows[checkRow][0] == DELETED) {
            checkRow++;
        }
        if (checkRow < rowCount) {
            cursorRow = checkRow;
            return true;
        }
        return false;
    }

    /**
     * Linear, case-insensitive scan: "ID" finds a column named id. With duplicate names the first
     * match wins, and a miss raises SQLState S0022.
     */
    public int findColumn(String columnName) throws SQLException {
        checkRowSetReady();
        for (int i = 0; i < columnCount; i++) {
            if (columnNames[i].equalsIgnoreCase(columnName)) {
                return i + 1;
            }
        }
        throw OraDriver.exceptionFactory.createErrorWithState("[CachedRowSet]Column '" + columnName + "' not found.",
                "S0022");
    }

    /**
     * Runs command on the connection from getConnection and replaces the whole cache with its
     * rows. The statement is scroll-insensitive and read-only, prepared when parameters were set
     * and plain otherwise.
     */
    public void execute() throws SQLException {
        getConnection();
        Statement statement;
        if (params.size() > 0) {
            statement = connection.prepareStatement(command, ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
        } else {
            statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        }
        boolean executed = false;
        try {
        // maxRows -1 leaves the statement's default in place; 0 is passed on like any other value.
        if (maxRows >= 0) {
            statement.setMaxRows(maxRows);
        }
        statement.setEscapeProcessing(escapeProcessing);
        ResultSet result;
        if (params.size() > 0) {
            // Keeps a reference to the parameters used, which writeObject later stores as
            // savedParams.
            savedParams = params;
            // setParameters accepts any PreparedStatement; the casts only choose which
            // executeQuery is called.
            if (statement instanceof PreparedStatementWrapper) {
                setParameters((PreparedStatementWrapper) statement);
                result = ((PreparedStatementWrapper) statement).executeQuery();
            } else {
                setParameters((OraPreparedStatement2) statement);
                result = ((OraPreparedStatement2) statement).executeQuery();
            }
            // The unwrapped inner result set is kept, so the cache reads from it directly.
            if (result instanceof GuardedResultSet) {
                this.resultSet = (ScrollableRowSet) ((GuardedResultSet) result).resultSet;
            } else {
                this.resultSet = (ScrollableRowSet) result;
            }
        } else {
            result = statement.executeQuery(command);
            if (result instanceof GuardedResultSet) {
                this.resultSet = (ScrollableRowSet) ((GuardedResultSet) result).resultSet;
            } else {
                this.resultSet = (ScrollableRowSet) result;
            }
        }
        executed = true;
        } finally {
            // On failure the new statement is closed here and the exception propagates; the
            // previous statement stays in place.
            if (!executed) {
                try {
                    statement.close();
                } catch (SQLException e) {
                }
            }
        }
        // The previous statement is closed and replaced only after success.
        if (this.statement != null && this.statement != statement) {
            try {
                this.statement.close();
            } catch (SQLException e) {
            }
        }
        this.statement = statement;
        // A forward-only result cannot serve absolute(), which every getter uses to reach server
        // rows.
        if (resultSet.getType() == ResultSet.TYPE_FORWARD_ONLY) {
            throw OraDriver.exceptionFactory.createError("ResultSet is not scrollable!");
        }
        // From here on, getCommand returns the lowercased text.
        command = command.toLowerCase();
        columnCount = resultSet.getMetaData().getColumnCount();
        // insertValues must be sized before loadRows, which uses its length to initialise
        // pendingValues.
        insertValues = new Object[columnCount];

        loadRows(resultSet);
        fireRowSetEvent(ROWSET_CHANGED);
    }

    /**
     * Fires ROW_CHANGED first, then removes an inserted row outright or marks any other row
     * DELETED for acceptChanges. A cursor outside the rows changes nothing.
     */
    public void deleteRow() throws SQLException {
        checkRowSetReady();
        fireRowSetEvent(ROW_CHANGED);
        if (cursorRow >= 0 && cursorRow < rowCount) {
            while (!isLast() && rows[cursorRow][0] == DELETED) {
                cursorRow++;
            }
            if (isLast() && rows[cursorRow][0] == DELETED) {
                afterLast();
            }
            // An inserted row has not been written yet, so its entry is cut out of the array and
            // rowCount shrinks; cancelRowDelete cannot bring it back.
            if (rows[cursorRow][0] == INSERTED) {
                Object objects[][] = this.rows;
                this.rows = new Object[--rowCount][2];
                if (rowCount > 0) {
                    // Example: three rows with the cursor at 1. rowCount becomes 2, slot 0 is
                    // copied, and old slot 2 moves to slot 1. With the cursor at 0, everything
                    // from old slot 1 shifts down instead.
                    if (cursorRow > 0) {
                        System.arraycopy(objects, 0, this.rows, 0, cursorRow);
                        if (cursorRow < rowCount) {
                            System.arraycopy(objects, cursorRow + 1, this.rows, cursorRow, rowCount - cursorRow);
                        }
                    } else {
                        System.arraycopy(objects, 1, this.rows, 0, rowCount);
                    }
                }
            } else {
                // The row keeps its change array, so cancelRowDelete can restore UPDATED and
                // acceptChanges can match on the row's values.
                rows[cursorRow][0] = DELETED;
            }
            visibleRowCount--;
        }
    }

    /**
     * Releases the result set, statement and connection, ignoring any failure, including one from
     * a null field, then drops the rows. isClosed reports true afterwards.
     */
    public void close() {
        try {
            resultSet.close();
        } catch (Exception e) {
        }
        resultSet = null;

        try {
            statement.close();
        } catch (Exception e) {
        }
        statement = null;

        try {
            connection.close();
        } catch (Exception e) {
        }
        connection = null;

        rows = null;
        fireRowSetEvent(ROWSET_CHANGED);
    }

    public void clearWarnings() throws SQLException {
        checkRowSetReady();
        resultSet.clearWarnings();
    }

    /**
     * Also clears the parameters of a live prepared statement. savedParams empties with params
     * when both refer to the same Vector.
     */
    public void clearParameters() throws SQLException {
        if (statement instanceof PreparedStatement)
            ((PreparedStatement) statement).clearParameters();
        params.removeAllElements();
    }

    /**
     * Acts only on rows marked UPDATED, resetting the marker and, through refreshRow, the change
     * array. Values staged in pendingValues are not touched, and applied changes on an inserted
     * row stay.
     */
    public void cancelRowUpdates() throws SQLException {
        checkRowSetReady();
        checkCurrentRow();

        if (rowCount <= 0 && !onInsertRow && !rowInserted() && !rowDeleted())
            throw OraDriver.exceptionFactory.createError("[CachedRowSet]The CachedRowSet has no data.");
        if (rows[cursorRow][0] == UPDATED) {
            rows[cursorRow][0] = UNMODIFIED;
            refreshRow();
        }
    }

    /**
     * Has no readiness check, so it also works on an empty or closed rowset; readObject, loadRows,
     * restoreOriginal and release use it to reset the cursor.
     */
    public void beforeFirst() {
        onInsertRow = false;
        fireRowSetEvent(CURSOR_MOVED);
        cursorRow = -1;
    }

    public void afterLast() throws SQLException {
        checkRowSetReady();
        onInsertRow = false;
        fireRowSetEvent(CURSOR_MOVED);
        cursorRow = rowCount;
    }

    /**
     * Created lazily; fireRowSetEvent skips dispatch while the list is null or empty.
     */
    public void addRowSetListener(javax.sql.RowSetListener listener) {
        if (rowSetListeners == null) {
            rowSetListeners = new Vector();
        }
        rowSetListeners.addElement(listener);
    }

    /**
     * Positions by a 1-based row number counted over visible rows, with negative numbers counting
     * from the end; staged values are discarded first. An out-of-range number moves before the
     * first or after the last row and returns false.
     */
    public boolean absolute(int row) throws SQLException {
        checkRowSetReady();
        onInsertRow = false;
        if (hasPendingUpdates) {
            for (int i = 0; i < insertValues.length; i++) {
                pendingValues[i][0] = NOT_UPDATED_FLAG;
                pendingValues[i][1] = null;
            }
            hasPendingUpdates = false;
        }

        if (row == 0) {
            throw OraDriver.exceptionFactory.createError("The row number must be different from 0!");
        } else if (getShowDeleted()) {
            // With deleted rows shown, -1 is index rowCount - 1 and 1 is index 0.
            if (row < 0) {
                if (rowCount >= row * -1) {
                    cursorRow = rowCount + row;
                    return true;
                } else {
                    beforeFirst();
                }
            } else {
                if (rowCount >= row) {
                    cursorRow = row - 1;
                    return true;
                } else {
                    afterLast();
                }
            }
        } else {
            if (row < 0) {
                // Example: markers [U, U, D] and absolute(-1). cursorRow starts at 2, the loop
                // meets the deleted entry 2 and steps back to 1, which is visible, so the last
                // visible row is chosen.
                if (visibleRowCount >= row * -1) {
                    cursorRow = rowCount + row;
                    int checkRow = rowCount - 1;
                    for (int i = checkRow; i >= rowCount - visibleRowCount; i--) {
                        if (rows[i][0] == DELETED) {
                            cursorRow--;
                        }
                    }
                    while (rows[cursorRow][0] == DELETED) {
                        cursorRow--;
                    }
                    return true;
                } else {
                    beforeFirst();
                }
            } else {
                if (visibleRowCount >= row) {
                    // Example: markers [D, U, U] and absolute(1). cursorRow starts at 0, the
                    // deleted entry 0 adds one, and index 1 is the first visible row.
                    cursorRow = row - 1;
                    for (int i = 0; i < row; i++) {
                        if (rows[i][0] == DELETED) {
                            cursorRow++;
                        }
                    }
                    while (rows[cursorRow][0] == DELETED) {
                        cursorRow++;
                    }
                    return true;
                } else {
                    afterLast();
                }
            }
        }

        return false;
    }

    public boolean getShowDeleted() {
        return showDeleted;
    }

    /**
     * Affects navigation, size() and toCollection. It does not move the cursor, which may then sit
     * on a row the new mode hides.
     */
    public void setShowDeleted(boolean showDeleted) {
        this.showDeleted = showDeleted;
    }

    /**
     * Loads the rows of a result set from this driver without keeping it open. Its data structures
     * are handed to a fresh holder whose connection is flagged closed, and the source is closed at
     * the end.
     */
    public void populate(ResultSet rs) throws SQLException {
        if (rs.getType() == ResultSet.TYPE_FORWARD_ONLY) {
            throw OraDriver.exceptionFactory.createError("ResultSet is not scrollable!");
        }

        ScrollableRowSet other;
        // Accepted: this driver's scrollable result sets, directly or inside a GuardedResultSet.
        // Otherwise an UpdatableRowSet gets an SQLException and anything else a
        // ClassCastException.
        if (rs instanceof ScrollableRowSet) {
            other = (ScrollableRowSet) rs;
        } else if (rs instanceof GuardedResultSet) {
            other = (ScrollableRowSet) ((GuardedResultSet) rs).resultSet;
        } else if (rs instanceof UpdatableRowSet) {
            throw OraDriver.exceptionFactory.createError("ResultSet uses server cursor!");
        } else {
            throw new ClassCastException("You must use ResultSet from this driver!");
        }
        other.next();

        // copy data from the other rowset
        resultSet = OraDriver.exceptionFactory.createResultHolder();
        // The holder takes the source's references, not copies, for its rows, row count, columns,
        // position and rowIds.
        resultSet.rows = other.rows;
        resultSet.rowCount = other.rowCount;
        resultSet.columns = other.columns;
        resultSet.onRow = other.onRow;
        resultSet.rowIds = other.rowIds;
        resultSet.connection = OraDriver.exceptionFactory.getDefaultConnection();
        resultSet.connection.closed = true;
        resultSet.absolute(other.currentRow + 1);

        // Concurrency comes from the source here, while execute leaves the field at its default.
        concurrency = rs.getConcurrency();
        columnCount = other.getMetaData().getColumnCount();
        // Sized before loadRows, which depends on this length.
        insertValues = new Object[columnCount];
        loadRows(other);
        // The source's sqlText becomes the command, lowercased as in execute; it may be null.
        command = other.sqlText;
        if (command != null) {
            command = command.toLowerCase();
        }

        rs.close();
    }

    /**
     * Keeps the given connection for this and later calls; getConnection returns it instead of
     * opening one.
     */
    public void execute(Connection conn) throws SQLException {
        connection = conn;
        execute();
    }

    /**
     * Writes every cached change to tableName within one transaction, in row order: UPDATE for
     * updated rows, DELETE for deleted rows and INSERT for inserted rows. Any SQLException rolls
     * the transaction back and is rethrown. With no rows nothing happens; without tableName, a
     * note goes to the DriverManager log.
     */
    public void acceptChanges() throws SQLException {
        checkRowSetReady();
        // Clears the read-only flag and applies that to a held connection before any write.
        setReadOnly(false);
        getConnection();
        int firstRow = -1, nrows = rowCount, k = 0;
        boolean hasDeleted = false;
        int saveRow = cursorRow;
        if (rowCount > 0) {
            if (tableName != null) {
                // Autocommit is switched off so that every statement of this pass commits or rolls
                // back together.
                connection.setAutoCommit(false);

                // The map is rescanned on every lookup while rows are being rewritten.
                mapValid = false;
                try {
                for (int i = 0; i < nrows; i++) {
                    // The server row that matches index i, computed before this row is written.
                    int originalRow = getServerRowIndex(i);
                    if (rows[i][0] == UPDATED) {
                        String columns = "";
                        String where = "";
                        // The WHERE clause names every column whose type name is not image, LONG,
                        // CURRVAL or NEXTVAL. For columns id, name and sal it reads "id=? and
                        // name=? and sal=?". If sal were LONG, the trailing " and " would be cut.
                        for (int j = 1; j <= columnCount; j++) {
                            if (!"image".equals(resultSet.getMetaData().getColumnTypeName(j))
                                    && !"LONG".equals(resultSet.getMetaData().getColumnTypeName(j).toUpperCase())
                                    && !"CURRVAL".equals(resultSet.getMetaData().getColumnTypeName(j).toUpperCase())
                                    && !"NEXTVAL".equals(resultSet.getMetaData().getColumnTypeName(j).toUpperCase())) {
                                where = where + columnNames[j - 1] + "=?";
                                if (j < columnCount)
                                    where = where + " and ";
                            }
                        }
                        if (where.endsWith(" and "))
                            where = where.substring(0, where.length() - 5);

                        // SET lists only columns that have a cell in the change array. If only
                        // name changed in table emp, the statement becomes "update emp set name=?
                        // where id=? and name=? and sal=?".
                        for (int j = 0; j < columnCount; j++) {
                            if (((Object[]) rows[i][1])[j] != null) {
                                if (!columns.endsWith(",") && columns.length() != 0) {
                                    columns = columns + "," + columnNames[j] + "=?";
                                } else {
                                    columns = columnNames[j] + "=?";
                                }
                            }
                        }

                        PreparedStatement ps;
                        // Either connection type yields a PreparedStatement; the casts do not
                        // change how it is used.
                        if (connection instanceof OraConnection2) {
                            ps = (OraPreparedStatement2) connection.prepareStatement("update " + tableName + " set "
                                    + columns + " where " + where);
                        } else {
                            ps = (PreparedStatementWrapper) connection.prepareStatement("update " + tableName + " set "
                                    + columns + " where " + where);
                        }

                        // SET values bind first, NULL_VALUE as SQL NULL, and the WHERE values
                        // continue the same numbering.
                        int paramIndex = 1;
                        for (int j = 0; j < columnCount; j++) {
                            if (((Object[]) rows[i][1])[j] != null) {
                                if (((Object[]) rows[i][1])[j] == NULL_VALUE) {
                                    ps.setObject(paramIndex, null);
                                } else {
                                    ps.setObject(paramIndex, ((Object[]) rows[i][1])[j]);
                                }
                                paramIndex++;
                            }
                        }
                        for (int j = 0; j < columnCount; j++) {
                            if (!"image".equals(resultSet.getMetaData().getColumnTypeName(j + 1))
                                    && !"LONG".equals(resultSet.getMetaData().getColumnTypeName(j + 1).toUpperCase())
                                    && !"CURRVAL".equals(resultSet.getMetaData().getColumnTypeName(j + 1).toUpperCase())
                                    && !"NEXTVAL".equals(resultSet.getMetaData().getColumnTypeName(j + 1).toUpperCase())) {
                                // WHERE values describe the row as the database holds it. Rows
                                // never written use the server result. Otherwise the values
                                // recorded by an earlier acceptChanges are used, falling back to
                                // the server result for columns that were not changed.
                                if (originalRows[originalRow][0] == UNMODIFIED) {
                                    resultSet.absolute(originalRow + 1);
                                    ps.setObject(paramIndex, resultSet.getObject(j + 1));
                                } else {
                                    if (originalRows[originalRow][0] == UPDATED) {
                                        if (((Object[]) originalRows[originalRow][1])[j] != null) {
                                            if (((Object[]) originalRows[originalRow][1])[j] == NULL_VALUE) {
                                                ps.setObject(paramIndex, null);
                                            } else {
                                                ps.setObject(paramIndex, ((Object[]) originalRows[originalRow][1])[j]);
                                            }
                                        } else {
                                            if (originalRow < serverRowCount) {
                                                resultSet.absolute(originalRow + 1);
                                                ps.setObject(paramIndex, resultSet.getObject(j + 1));
                                            } else {
                                                ps.setObject(paramIndex, null);
                                            }
                                        }
                                    } else {
                                        if (((Object[]) originalRows[originalRow][1])[j] == NULL_VALUE) {
                                            ps.setObject(paramIndex, null);
                                        } else {
                                            ps.setObject(paramIndex, ((Object[]) originalRows[originalRow][1])[j]);
                                        }
                                    }
                                }
                                paramIndex++;
                            }
                        }
                        // The statement is closed even when the update fails, and the failure then
                        // reaches the rollback below.
                        try {
                            ps.executeUpdate();
                        } finally {
                            ps.close();
                        }
                        // Records what was written. Changed cells are merged into the row's
                        // originalRows entry, or the whole change array becomes that entry, and
                        // the row is reset so that getters read the merged values.
                        originalRows[originalRow][0] = UPDATED;
                        if (originalRows[originalRow][1] != null) {
                            for (int j = 0; j < columnCount; j++) {
                                if (((Object[]) rows[i][1])[j] != null) {
                                    ((Object[]) originalRows[originalRow][1])[j] = ((Object[]) rows[i][1])[j];
                                }
                            }
                        } else {
                            originalRows[originalRow][1] = rows[i][1];
                        }
                        rows[i][0] = UNMODIFIED;
                        rows[i][1] = null;
                        if (firstRow == -1)
                            firstRow = i;
                    } else {
                        if (rows[i][0] == DELETED) {
                            // DELETE matches on the same column set as the WHERE clause of UPDATE.
                            String condition = "";
                            for (int j = 1; j <= columnCount; j++) {
                                if (!"image".equals(resultSet.getMetaData().getColumnTypeName(j))
                                        && !"LONG".equals(resultSet.getMetaData().getColumnTypeName(j).toUpperCase())
                                        && !"CURRVAL".equals(resultSet.getMetaData().getColumnTypeName(j).toUpperCase())
                                        && !"NEXTVAL".equals(resultSet.getMetaData().getColumnTypeName(j).toUpperCase())) {
                                    condition = condition + columnNames[j - 1] + "=?";
                                    if (j < columnCount) {
                                        condition = condition + " and ";
                                    }
                                }
                            }
                            if (condition.endsWith(" and ")) {
                                condition = condition.substring(0, condition.length() - 5);
                            }
                            PreparedStatement ps;
                            if (connection instanceof OraConnection2) {
                                ps = (OraPreparedStatement2) connection.prepareStatement("delete from " + tableName
                                        + " where " + condition);
                            } else {
                                ps = (PreparedStatementWrapper) connection.prepareStatement("delete from " + tableName
                                        + " where " + condition);
                            }
                            int paramIndex = 0;
                            for (int j = 0; j < columnCount; j++) {
                                if (!"image".equals(resultSet.getMetaData().getColumnTypeName(j + 1))
                                        && !"LONG".equals(resultSet.getMetaData().getColumnTypeName(j + 1).toUpperCase())
                                        && !"CURRVAL".equals(resultSet.getMetaData().getColumnTypeName(j + 1).toUpperCase())
                                        && !"NEXTVAL".equals(resultSet.getMetaData().getColumnTypeName(j + 1).toUpperCase())) {
                                    // Each match value comes from a cell in the row's own change
                                    // array if there is one, then from the recorded original, then
                                    // from the server result.
                                    if (rows[i][1] != null && ((Object[]) rows[i][1])[j] != null) {
                                        if (((Object[]) rows[i][1])[j] == NULL_VALUE) {
                                            ps.setObject(paramIndex + 1, null);
                                        } else {
                                            ps.setObject(paramIndex + 1, ((Object[]) rows[i][1])[j]);
                                        }
                                    } else {
                                        if (originalRows[originalRow][0] == INSERTED
                                                || originalRows[originalRow][0] == UNMODIFIED) {
                                            if (originalRows[originalRow][0] == INSERTED) {
                                                if (((Object[]) originalRows[originalRow][1])[j] == NULL_VALUE) {
                                                    ps.setObject(paramIndex + 1, null);
                                                } else {
                                                    ps.setObject(paramIndex + 1, ((Object[]) originalRows[originalRow][1])[j]);
                                                }
                                            } else {
                                                if (originalRow <= serverRowCount) {
                                                    resultSet.absolute(originalRow + 1);
                                                    ps.setObject(paramIndex + 1, resultSet.getObject(j + 1));
                                                } else {
                                                    ps.setObject(paramIndex + 1, null);
                                                }
                                            }
                                        } else {
                                            if (originalRows[originalRow][1] != null
                                                    && ((Object[]) originalRows[originalRow][1])[j] != null) {
                                                if (((Object[]) originalRows[originalRow][1])[j] == NULL_VALUE) {
                                                    ps.setObject(paramIndex + 1, null);
                                                } else {
                                                    ps.setObject(paramIndex + 1, ((Object[]) originalRows[originalRow][1])[j]);
                                                }
                                            } else {
                                                if (originalRow <= serverRowCount) {
                                                    resultSet.absolute(originalRow + 1);
                                                    ps.setObject(paramIndex + 1, resultSet.getObject(j + 1));
                                                } else {
                                                    ps.setObject(paramIndex + 1, null);
                                                }
                                            }
                                        }
                                    }
                                    paramIndex++;
                                }
                            }
                            // The entry is reset and its original cleared before the delete runs;
                            // the cleared marker becomes DELETED after the commit.
                            rows[i][0] = UNMODIFIED;
                            rows[i][1] = null;

                            originalRows[originalRow][0] = null;
                            originalRows[originalRow][1] = null;
                            try {
                                ps.executeUpdate();
                            } finally {
                                ps.close();
                            }
                            rowCount--;
                            hasDeleted = true;
                            if (firstRow == -1)
                                firstRow = i;
                        } else {
                            if (rows[i][0] == INSERTED) {
                                // INSERT names only columns with a non-null cell, and NULL_VALUE
                                // cells bind as SQL NULL. Example: cells [7, null, NULL_VALUE]
                                // over id, name and sal give "insert into emp (id,sal) values
                                // (?,?)" bound with 7 and NULL.
                                String columns = "", values = "";
                                for (int j = 0; j < columnCount; j++) {
                                    Object o = ((Object[]) rows[i][1])[j];
                                    if (o != null) {
                                        if (columns.length() != 0) {
                                            columns = columns + "," + columnNames[j];
                                            values = values + ",?";
                                        } else {
                                            columns = columnNames[j];
                                            values = "?";
                                        }
                                    }
                                }
                                // A row with no column set cannot be inserted. It is logged and
                                // cut out of rows, and i and nrows step back so the entry that
                                // moves to index i is still visited.
                                if (values.length() == 0) {
                                    DriverManager
                                            .println("[CachedRowSet]Empty rows can not be inserted in Oracle!");

                                    Object vector[][] = rows;
                                    rowCount--;
                                    if (rowCount > 0) {
                                        rows = new Object[vector.length - 1][2];
                                    }
                                    System.arraycopy(vector, 0, rows, 0, i);
                                    System.arraycopy(vector, i + 1, rows, i, vector.length - 1 - i);
                                    visibleRowCount--;
                                    nrows--;
                                    i--;
                                } else {
                                    PreparedStatement ps;
                                    if (connection instanceof OraConnection2) {
                                        ps = (OraPreparedStatement2) connection.prepareStatement("insert into "
                                                + tableName + " (" + columns + ")" + " values (" + values + ")");
                                    } else {
                                        ps = (PreparedStatementWrapper) connection.prepareStatement("insert into "
                                                + tableName + " (" + columns + ")" + " values (" + values + ")");
                                    }
                                    int a = 1;
                                    for (int j = 0; j < columnCount; j++) {
                                        Object o = ((Object[]) rows[i][1])[j];
                                        if (o != null) {
                                            if (o == NULL_VALUE) {
                                                ps.setObject(a, null);
                                            } else {
                                                ps.setObject(a, o);
                                            }
                                            a++;
                                        }
                                    }
                                    try {
                                        ps.executeUpdate();
                                    } finally {
                                        ps.close();
                                    }
                                    // Grows originalRows by one for the written row and stores its
                                    // values as INSERTED, so later updates and deletes match on
                                    // them.
                                    Object vector[][] = originalRows;
                                    originalRows = new Object[++originalRowCount][2];
                                    System.arraycopy(vector, 0, originalRows, 0, originalRowCount - 1);
                                    originalRows[originalRow][0] = INSERTED;
                                    originalRows[originalRow][1] = rows[i][1];
                                    rows[i][0] = UNMODIFIED;
                                    rows[i][1] = null;
                                    if (firstRow == -1)
                                        firstRow = i;
                                }
                            }
                        }
                    }
                }
                } catch (SQLException e) {
                    // A failing rollback is ignored, so the original exception is the one thrown.
                    try {
                        connection.rollback();
                    } catch (SQLException e2) {
                    }
                    throw e;
                }
                // The commit covers every statement of this pass.
                connection.commit();
                getConnection();
                columnCount = this.resultSet.getMetaData().getColumnCount();
                cursorRow = firstRow;
                // Both counts are reset to rowCount, so restoreOriginal now returns to this
                // accepted state.
                visibleRowCount = rowCount;
                initialRowCount = rowCount;
                // Originals cleared by deletes in this pass become DELETED only now, after the
                // commit; getServerRowIndex skips them from here on.
                for (int i = 0; i < originalRowCount; i++)
                    if (originalRows[i][0] == null) {
                        originalRows[i][0] = DELETED;
                    }
                // A deleted row shifts the later server indexes, so the map is rescanned on each
                // lookup from now on.
                mapValid = hasDeleted;
            } else {
                DriverManager.println("[CachedRowSet]Tablename is not set!!");
            }
        }
        // The cursor returns to where it was before the call.
        cursorRow = saveRow;
    }

    /**
     * Keeps the given connection for this and later calls.
     */
    public void acceptChanges(Connection connection) throws SQLException {
        this.connection = connection;
        acceptChanges();
    }

    /**
     * Drops every change on the rows below rowCount and shrinks the counts to initialRowCount.
     * Rows appended by insertRow sit past that count and fall out of reach, while the array keeps
     * its length. The cursor goes before the first row.
     */
    public void restoreOriginal() {
        for (int i = 0; i < rowCount; i++) {
            rows[i][0] = UNMODIFIED;
            rows[i][1] = null;
        }
        rowCount = initialRowCount;
        visibleRowCount = initialRowCount;
        beforeFirst();
        fireRowSetEvent(ROWSET_CHANGED);
    }

    /**
     * Drops the row cache and sets the counts to 0, but keeps the result set, statement and
     * connection.
     */
    public void release() {
        rows = null;
        fireRowSetEvent(ROW_CHANGED);
        beforeFirst();
        visibleRowCount = 0;
        rowCount = 0;
    }

    /**
     * Restores UPDATED when the row still has a change array, and UNMODIFIED otherwise. deleteRow
     * removes inserted rows outright, so those cannot be restored here.
     */
    public void cancelRowDelete() throws SQLException {
        checkCurrentRow();
        if (rows[cursorRow][0] == DELETED) {
            rows[cursorRow][0] = rows[cursorRow][1] != null ? UPDATED : UNMODIFIED;
            visibleRowCount++;
        }
    }

    /**
     * Cuts the inserted row out of the array, as deleteRow does for inserted rows, and fires
     * ROW_CHANGED. The cursor index stays the same, so it now points at the row that followed, or
     * past the end.
     */
    public void cancelRowInsert() throws SQLException {
        checkCurrentRow();
        if (rows[cursorRow][0] == INSERTED) {
            rows[cursorRow][0] = null;
            rows[cursorRow][1] = null;
            fireRowSetEvent(ROW_CHANGED);
            Object vector[][] = this.rows;
            this.rows = new Object[--rowCount][2];
            System.arraycopy(vector, 0, this.rows, 0, cursorRow);
            System.arraycopy(vector, cursorRow + 1, this.rows, cursorRow, rowCount - cursorRow);
            visibleRowCount--;
        }
    }

    /**
     * Returns this same object, so the cursor and all changes are shared with the caller.
     */
    public RowSet createShared() {
        return this;
    }

    /**
     * Shallow: the result shares every array and Vector with this rowset, rows and params
     * included.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Builds a copy that shares the result set, statement and connection but gets its own
     * parameter and listener vectors and its own row arrays. A null username, command, password or
     * url becomes an empty string in the copy.
     */
    public RowSet createCopy() throws SQLException {
        try {
            CachedRowSet copy = (CachedRowSet) super.clone();
            if (params != null) {
                copy.params = new Vector((Vector) params.clone());
            } else {
                copy.params = null;
            }
            copy.transactionIsolation = transactionIsolation;
            if (username != null) {
                copy.username = username;
            } else {
                copy.username = "";
            }
            if (command != null) {
                copy.command = command;
            } else {
                copy.command = "";
            }
            if (password != null) {
                copy.password = password;
            } else {
                copy.password = "";
            }
            if (url != null) {
                copy.url = url;
            } else {
                copy.url = "";
            }
            copy.dataSourceName = dataSourceName;
            copy.type = type;
            copy.typeMap = typeMap;
            copy.concurrency = concurrency;
            copy.readOnly = readOnly;
            copy.queryTimeout = queryTimeout;
            copy.maxRows = maxRows;
            copy.maxFieldSize = maxFieldSize;
            copy.escapeProcessing = escapeProcessing;
            copy.cursorRow = cursorRow;
            copy.rowCount = rowCount;
            copy.visibleRowCount = visibleRowCount;
            copy.onInsertRow = onInsertRow;
            copy.showDeleted = showDeleted;
            copy.resultSet = resultSet;
            copy.statement = statement;
            copy.connection = connection;
            if (rowSetListeners != null) {
                copy.rowSetListeners = new Vector((Vector) rowSetListeners.clone());
            } else {
                copy.rowSetListeners = null;
            }

            // Changed rows are copied through an in-memory object stream in writeObject's layout:
            // index, state code and change array, ended by -1, first for rows and then for
            // originalRows. Unmodified rows are not written and are rebuilt as UNMODIFIED.
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(out);
                int page;
                Object oo;
                for (page = 0; page < rowCount; page++) {
                    oo = rows[page][0];
                    if (oo != UNMODIFIED) {
                        oos.writeInt(page);
                        if (oo == DELETED)
                            oos.write(1);
                        else if (oo == INSERTED)
                            oos.write(2);
                        else
                            oos.write(3);
                        oos.writeObject(rows[page][1]);
                    }
                }
                oos.writeInt(-1);
                for (page = 0; page < originalRowCount; page++) {
                    oo = originalRows[page][0];
                    if (oo != UNMODIFIED) {
                        oos.writeInt(page);
                        if (oo == DELETED)
                            oos.write(1);
                        else if (oo == INSERTED)
                            oos.write(2);
                        else
                            oos.write(3);
                        oos.writeObject(originalRows[page][1]);
                    }
                }
                oos.writeInt(-1);
                oos.flush();
                oos.close();
                byte[] buffer = out.toByteArray();
                ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(buffer));
                // The copy holds exactly rowCount entries, even when rows is longer.
                copy.rows = new Object[rowCount][2];
                for (page = 0; page < rowCount; page++) {
                    copy.rows[page][0] = UNMODIFIED;
                    copy.rows[page][1] = null;
                }
                while ((page = ois.readInt()) != -1) {
                    int a = ois.read();
                    if (a == 1)
                        copy.rows[page][0] = DELETED;
                    else if (a == 2)
                        copy.rows[page][0] = INSERTED;
                    else
                        copy.rows[page][0] = UPDATED;
                    copy.rows[page][1] = (Object[]) ois.readObject();
                }
                copy.originalRows = new Object[originalRowCount][2];
                for (page = 0; page < originalRowCount; page++) {
                    copy.originalRows[page][0] = UNMODIFIED;
                    copy.originalRows[page][1] = null;
                }
                while ((page = ois.readInt()) != -1) {
                    int a = ois.read();
                    if (a == 1)
                        copy.originalRows[page][0] = DELETED;
                    else if (a == 2)
                        copy.originalRows[page][0] = INSERTED;
                    else
                        copy.originalRows[page][0] = UPDATED;
                    copy.originalRows[page][1] = (Object[]) ois.readObject();
                }
                ois.close();
            } catch (Exception e) {
                // If the stream copy fails, only the outer arrays are cloned, so the copy shares
                // the two-slot entries with this rowset.
                copy.originalRows = originalRows.clone();
                copy.rows = rows.clone();
            }

            // The array is cloned; its String elements are shared.
            copy.columnNames = columnNames.clone();
            copy.tableName = tableName;
            return copy;
        } catch (Exception e) {
        	throw OraDriver.exceptionFactory.toSQLException(e);
        }
    }

    /**
     * Flattens the cache row by row into one list: two rows of three columns give six elements,
     * row 0's cells first. Deleted rows are left out unless showDeleted is on, and NULL_VALUE
     * becomes null. Staged values are not included, since getCellValue reads only the change
     * arrays, originals and server result.
     */
    public Collection toCollection() throws SQLException {
        checkRowSetReady();
        Vector col = new Vector();
        for (int i = 0; i < rowCount; i++) {
            if (showDeleted) {
                for (int j = 0; j < columnCount; j++) {
                    if (getCellValue(i, j) == NULL_VALUE) {
                        col.add(null);
                    } else {
                        col.add(getCellValue(i, j));
                    }
                }
            } else {
                if (rows[i][0] != DELETED) {
                    for (int j = 0; j < columnCount; j++) {
                        if (getCellValue(i, j) == NULL_VALUE) {
                            col.add(null);
                        } else {
                            col.add(getCellValue(i, j));
                        }
                    }
                }
            }
        }
        return col;
    }

    /**
     * The 1-based column becomes the 0-based index that getCellValue expects.
     */
    public Collection toCollection(int column) throws SQLException {
        checkRowSetReady();
        Vector col = new Vector();
        column--;
        for (int i = 0; i < rowCount; i++) {
            if (showDeleted) {
                if (getCellValue(i, column) == NULL_VALUE) {
                    col.add(null);
                } else {
                    col.add(getCellValue(i, column));
                }
            } else {
                if (rows[i][0] != DELETED) {
                    if (getCellValue(i, column) == NULL_VALUE) {
                        col.add(null);
                    } else {
                        col.add(getCellValue(i, column));
                    }
                }
            }
        }
        return col;
    }

    public void setTableName(String tablename) {
        tableName = tablename;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Writes a custom layout that readObject must read in exactly this order. A rowset without a
     * result set writes only false. The connection, statement and cursor position are not written.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        if (resultSet != null) {
            out.writeBoolean(true);
            out.writeObject(columnNames);
            out.writeInt(rowCount);
            out.writeInt(resultSet.rowCount);
            out.writeInt(visibleRowCount);
            out.writeInt(serverRowCount);
            // The Vectors go through writeObject, so every parameter and listener in them must be
            // serializable, or a NotSerializableException follows.
            out.writeObject(params);
            out.writeObject(rowSetListeners);
            out.writeInt(transactionIsolation);
            Object o;
            // Only changed rows are written, each as index, state code (1 deleted, 2 inserted, 3
            // updated) and change array, with -1 ending the list. Cells holding NULL_VALUE refer
            // to this rowset, which the stream writes as a back-reference to the object being
            // written.
            for (int q = 0; q < rowCount; q++) {
                o = rows[q][0];
                if (o != UNMODIFIED) {
                    out.writeInt(q);
                    if (o == DELETED)
                        out.write(1);
                    else if (o == INSERTED)
                        out.write(2);
                    else
                        out.write(3); // updated
                    out.writeObject(rows[q][1]);
                }
            }
            out.writeInt(-1);
            // The originals follow in the same form, preceded by their count.
            out.writeInt(originalRowCount);
            for (int q = 0; q < originalRowCount; q++) {
                o = originalRows[q][0];
                if (o != UNMODIFIED) {
                    out.writeInt(q);
                    if (o == DELETED)
                        out.write(1);
                    else if (o == INSERTED)
                        out.write(2);
                    else
                        out.write(3); // updated
                    out.writeObject(originalRows[q][1]);
                }
            }
            out.writeInt(-1);
            out.writeObject(resultSet.columns);
            out.writeObject(url);
            out.writeObject(dataSourceName);
            out.writeObject(tableName);
            out.writeObject(command);
            out.writeInt(columnCount);
            out.writeInt(initialRowCount);
            out.writeObject(savedParams);
            out.writeBoolean(mapValid);
            // username and password are written explicitly, so their transient modifier does not
            // keep them out of this stream.
            out.writeObject(username);
            out.writeObject(password);
            // The held server rows come last: their count, then for each cell its byte length and
            // bytes, or -2 for a null cell, so an empty array of length 0 stays distinct from
            // null. Every cell must be a byte[], as the cast requires.
            int size = resultSet.rows.size();
            out.writeInt(size);
            for (int q = 0; q < size; q++) {
                for (int a = 0; a < columnCount; a++) {
                    byte[] buffer = (byte[]) ((Object[]) resultSet.rows.elementAt(q))[a];
                    if (buffer == null) {
                        out.writeInt(-2);
                    } else {
                        out.writeInt(buffer.length);
                        out.write(buffer);
                    }
                }
            }
        } else {
            out.writeBoolean(false);
        }
        out.flush();
    }

    /**
     * Rebuilds the state from writeObject's layout into a detached result holder with a closed
     * default connection. The statement and connection stay null until getConnection opens one.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        if (in.readBoolean()) {
            // Field initializers do not run during deserialization, and the stream does not carry
            // this field. Assigning the new instance matches the back-references to which the
            // NULL_VALUE cells resolve.
            NULL_VALUE = this;
            resultSet = OraDriver.exceptionFactory.createResultHolder();
            columnNames = (String[]) in.readObject();
            rowCount = in.readInt();
            resultSet.rowCount = in.readInt();
            visibleRowCount = in.readInt();
            serverRowCount = in.readInt();
            params = (Vector) in.readObject();
            rowSetListeners = (Vector) in.readObject();
            transactionIsolation = in.readInt();
            int page;
            // Every row starts as UNMODIFIED; each listed entry then replaces its marker, from
            // code 1, 2 or 3, and its change array.
            rows = new Object[rowCount][2];
            for (int a = 0; a < rowCount; a++) {
                rows[a][0] = UNMODIFIED;
                rows[a][1] = null;
            }
            while ((page = in.readInt()) != -1) {
                int a = in.read();
                if (a == 1)
                    rows[page][0] = DELETED;
                else if (a == 2)
                    rows[page][0] = INSERTED;
                else
                    rows[page][0] = UPDATED;
                rows[page][1] = (Object[]) in.readObject();
            }
            originalRowCount = in.readInt();
            originalRows = new Object[originalRowCount][2];
            for (int a = 0; a < originalRowCount; a++) {
                originalRows[a][0] = UNMODIFIED;
                originalRows[a][1] = null;
            }
            while ((page = in.readInt()) != -1) {
                int a = in.read();
                if (a == 1)
                    originalRows[page][0] = DELETED;
                else if (a == 2)
                    originalRows[page][0] = INSERTED;
                else
                    originalRows[page][0] = UPDATED;
                originalRows[page][1] = (Object[]) in.readObject();
            }
            resultSet.columns = (ColumnBuffer) in.readObject();
            url = (String) in.readObject();
            dataSourceName = (String) in.readObject();
            tableName = (String) in.readObject();
            command = (String) in.readObject();
            columnCount = in.readInt();
            initialRowCount = in.readInt();
            savedParams = (Vector) in.readObject();
            mapValid = in.readBoolean();
            username = (String) in.readObject();
            password = (String) in.readObject();

            // Server rows are rebuilt as Object[] arrays of byte[] cells, with -2 restoring a null
            // cell.
            resultSet.rows = new Vector();
            int fetch = in.readInt();
            for (int a = 0; a < fetch; a++) {
                Object[] row = new Object[columnCount];
                for (int q = 0; q < columnCount; q++) {
                    int bufferSize = in.readInt();
                    byte[] buffer;
                    if (bufferSize == -2) {
                        buffer = null;
                    } else {
                        buffer = new byte[bufferSize];
                        in.readFully(buffer);
                    }
                    row[q] = buffer;
                }
                resultSet.rows.addElement(row);
            }

            // The staging buffers start fresh, so nothing staged before writing survives.
            insertValues = new Object[columnCount];
            pendingValues = new Object[columnCount][2];
            for (int a = 0; a < insertValues.length; a++) {
                pendingValues[a][0] = NOT_UPDATED_FLAG;
                pendingValues[a][1] = null;
            }
            resultSet.cached = null;
            resultSet.connection = OraDriver.exceptionFactory.getDefaultConnection();
            resultSet.connection.closed = true;
            beforeFirst();
        } else {
            new CachedRowSet();
        }
    }

    /**
     * A snapshot array; gaps left by setParameter appear as null elements.
     */
    public Object[] getParams() {
        return params.toArray();
    }

    /**
     * Returns the held connection or opens one, by JNDI lookup when dataSourceName is set and
     * otherwise through DriverManager with url, username and password. A new connection gets the
     * stored isolation level if one was requested, the type map and the read-only flag. With
     * neither a name nor a url set, it throws.
     */
    public java.sql.Connection getConnection() throws SQLException {
        if (connection != null) {
            return connection;
        }
        if (dataSourceName != null) {
            try {
                InitialContext ctx = new InitialContext();
                DataSource ds = (DataSource) ctx.lookup(dataSourceName);
                // A missing or empty username makes the data source use its own credentials.
                if (username == null || username.length() == 0) {
                    connection = ds.getConnection();
                } else {
                    connection = ds.getConnection(username, password);
                }
            } catch (NamingException ne) {
                throw OraDriver.exceptionFactory.createError("[CachedRowSet]Unable to connect to JNDI - " + ne.getMessage());
            }
        } else if (url != null) {
            connection = DriverManager.getConnection(url, username, password);
        }
        if (connection != null) {
            if (transactionIsolation != -1)
                connection.setTransactionIsolation(transactionIsolation);
            if (typeMap != null) {
                connection.setTypeMap(typeMap);
            }
            connection.setReadOnly(readOnly);
            return connection;
        }
        throw OraDriver.exceptionFactory.createError("[CachedRowSet]Unable to create a connection.");
    }

    /**
     * Binds params by position, decoding each wrapper by its length and the types of its elements.
     */
    private void setParameters(PreparedStatement ps) throws SQLException {
        Object params[] = getParams();
        for (int a = 0; a < params.length; a++) {
            Object o = params[a];
            // Plain values bind with setObject; a gap left by setParameter binds as
            // setObject(index, null).
            if (!(o instanceof Object[])) {
                ps.setObject(a + 1, o);
            } else {
                Object data[] = (Object[]) o;
                int l = data.length;
                Object param1 = data[0];
                Object param2 = data[1];
                // Pairs: [null, type] binds setNull. A Date, Time or Timestamp with a Calendar
                // uses the matching calendar setter, and with a Number uses setObject with that
                // type. A Reader uses setCharacterStream with the length, and any other value with
                // a Number uses setObject with that type.
                if (l == 2) {
                    if (param1 == null) {
                        ps.setNull(a + 1, ((Number) param2).intValue());
                    } else if (param1 instanceof Date || param1 instanceof Time || param1 instanceof Timestamp) {
                        if (param2 instanceof Calendar) {
                            if (param1 instanceof Timestamp) {
                                ps.setTimestamp(a + 1, (Timestamp) param1, (Calendar) param2);
                            } else if (param1 instanceof Time) {
                                ps.setTime(a + 1, (Time) param1, (Calendar) param2);
                            } else {
                                ps.setDate(a + 1, (Date) param1, (Calendar) param2);
                            }
                        } else if (param2 instanceof Number) {
                            ps.setObject(a + 1, param1, ((Number) param2).intValue());
                        } else {
                            throw OraDriver.exceptionFactory.createError("Unable to deduce param type");
                        }
                    } else if (param1 instanceof Reader) {
                        ps.setCharacterStream(a + 1, (Reader) param1, ((Number) param2).intValue());
                    } else if (param2 instanceof Number) {
                        ps.setObject(a + 1, param1, ((Number) param2).intValue());
                    }
                } else if (l == 3) {
                    Object param3 = data[2];
                    if (param1 == null) {
                        ps.setNull(a + 1, ((Number) param2).intValue(), (String) param3);
                    } else if (param1 instanceof InputStream) {
                        int length = ((Number) param2).intValue();
                        int streamType = ((Number) param3).intValue();
                        // Tag values match BINARY_STREAM_TYPE (1) and ASCII_STREAM_TYPE (2), while
                        // 0 selects setUnicodeStream; any other tag is an error.
                        switch (streamType) {
                        case 0:
                            ps.setUnicodeStream(a + 1, (InputStream) param1, length);
                            break;
                        case 1:
                            ps.setBinaryStream(a + 1, (InputStream) param1, length);
                            break;
                        case 2:
                            ps.setAsciiStream(a + 1, (InputStream) param1, length);
                            break;
                        default:
                            throw OraDriver.exceptionFactory.createError("Unable to deduce parameter type");
                        }
                    } else {
                        if (param2 instanceof Number && param3 instanceof Number) {
                            ps.setObject(a + 1, param1, ((Number) param2).intValue(), ((Number) param3).intValue());
                        } else {
                            throw OraDriver.exceptionFactory.createError("Unable to deduce param type");
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves one cell of any row like the getters do, but without staged values. The row's
     * change array comes first, where a null cell of an updated row falls through. Then come the
     * originalRows entry, and then the held result set at the mapped server row, or null past
     * serverRowCount. NULL_VALUE is returned as is for the caller to translate.
     */
    private Object getCellValue(int row, int column) throws SQLException {
        int a = 0;
        Object value = null;
        if (rows[row][1] != null) {
            if (((Object[]) rows[row][1])[column] == null && rows[row][0] == UPDATED) {
                a = getServerRowIndex(row);
                // An unmodified original, or an updated one without this column, sends the read to
                // the server row.
                if (originalRows[a][0] == UNMODIFIED
                        || (((Object[]) originalRows[a][1])[column] == null && originalRows[a][0] == UPDATED)) {
                    if (a < serverRowCount) {
                        resultSet.absolute(a + 1);
                        value = resultSet.getObject(column + 1);
                    } else {
                        value = null;
                    }
                } else {
                    value = ((Object[]) originalRows[a][1])[column];
                }
            } else {
                value = ((Object[]) rows[row][1])[column];
            }
        } else {
            if (originalRows[(a = getServerRowIndex(row))][1] != null) {
                if (((Object[]) originalRows[a][1])[column] == null && originalRows[a][0] == UPDATED) {
                    if (a < serverRowCount) {
                        resultSet.absolute(a + 1);
                        value = resultSet.getObject(column + 1);
                    } else {
                        value = null;
                    }
                } else {
                    value = ((Object[]) originalRows[a][1])[column];
                }
            } else {
                if ((a = getServerRowIndex(row)) < serverRowCount) {
                    resultSet.absolute(a + 1);
                    value = resultSet.getObject(column + 1);
                } else {
                    value = null;
                }
            }
        }
        return value;
    }

    /**
     * Maps an index into rows to the position of the same row among the server rows, counting the
     * originals marked DELETED before it and skipping deleted originals at it. Example: originals
     * [U, D, U] and index 1. None are deleted before it, entry 1 is deleted so the scan moves to
     * 2, and the result is 2.
     */
    private int getServerRowIndex(int currentRow) {
        int count = 0;
        // Indexes past originalRowCount are returned unchanged: with 5 originals, index 6 maps to
        // 6.
        if (originalRowCount < currentRow) {
            return currentRow;
        }
        // With mapValid set, the result is recomputed on every call but still stored in the cache
        // fields.
        if (mapValid) {
            for (int i = 0; i < currentRow; i++) {
                if (originalRows[i][0] == DELETED)
                    count++;
            }
            lastMappedRow = currentRow;
            while (currentRow < originalRows.length && originalRows[currentRow][0] == DELETED) {
                currentRow++;
            }
            mappedServerIndex = currentRow + count;
            return mappedServerIndex;
        }
        // Otherwise a repeated request for the same row returns the cached result without a scan.
        if (lastMappedRow != currentRow) {
            for (int i = 0; i < currentRow; i++) {
                if (originalRows[i][0] == DELETED)
                    count++;
            }
            lastMappedRow = currentRow;
            while (currentRow < originalRows.length && originalRows[currentRow][0] == DELETED) {
                currentRow++;
            }
            mappedServerIndex = currentRow + count;
            return mappedServerIndex;
        } else if (lastMappedRow == currentRow) {
            return mappedServerIndex;
        }
        return currentRow;

    }

    /**
     * Resets the whole cache for the given result set. Every counter starts at its row count, all
     * rows are UNMODIFIED with no changes, nothing is staged, and the cursor goes before the first
     * row. insertValues must already be sized, since its length drives the pendingValues setup.
     */
    private void loadRows(ScrollableRowSet rs) throws SQLException {
        int columns = rs.getMetaData().getColumnCount();
        // rowIds, when present, decide the row count instead of the rows Vector; a result with
        // neither counts as empty.
        if (rs.rowIds != null) {
            rowCount = rs.rowIds.size();
        } else {
            if (rs.rows != null) {
                rowCount = rs.rows.size();
            } else {
                rowCount = 0;
            }
        }
        initialRowCount = rowCount;
        visibleRowCount = rowCount;
        serverRowCount = rowCount;
        originalRowCount = rowCount;
        rows = new Object[rowCount][2];
        originalRows = new Object[rowCount][2];
        pendingValues = new Object[rs.getMetaData().getColumnCount()][2];
        for (int a = 0; a < insertValues.length; a++) {
            pendingValues[a][0] = NOT_UPDATED_FLAG;
            pendingValues[a][1] = null;
        }
        if (rowCount != 0) {
            for (int a = 0; a < rowCount; a++) {
                rows[a][0] = UNMODIFIED;
                originalRows[a][0] = UNMODIFIED;
            }
        }
        // serverRowCount, already equal to rowCount, grows by one for each row that the held
        // result set yields from its start.
        resultSet.beforeFirst();
        while (resultSet.next()) {
            serverRowCount++;
        }
        // Names come from the given result's metadata, one per column.
        columnNames = new String[columns];
        for (int a = 0; a < columns; a++) {
            columnNames[a] = rs.getMetaData().getColumnName(a + 1);
        }
        beforeFirst();
    }

    /**
     * True when the current row's change array holds a value for this column. A null cell counts
     * as a value only in inserted rows, whose cells are all final. An SQLException from the
     * position checks is ignored, and the array is read anyway.
     */
    private boolean hasCurrentValue(int column) {
        try {
            if (isAfterLast() || isBeforeFirst() || rowCount <= 0) {
                return false;
            }
        } catch (SQLException ex) {

        }
        Object row[] = (Object[]) rows[cursorRow][1];
        if (row == null)
            return false;
        if (row[column] == null && rows[cursorRow][0] != INSERTED)
            return false;
        return true;
    }

    /**
     * The same test against the originalRows entry of the mapped server row; entries recorded by
     * an insert treat null cells as values too.
     */
    private boolean hasOriginalValue(int column) {
        try {
            if (isAfterLast() || isBeforeFirst() || rowCount <= 0) {
                return false;
            }
        } catch (SQLException ex) {

        }
        int a = getServerRowIndex(cursorRow);
        Object row[] = (Object[]) originalRows[a][1];
        if (row == null)
            return false;
        if (row[column] == null && originalRows[a][0] != INSERTED)
            return false;
        return true;
    }

    /**
     * Checks the position before reading the marker, so an out-of-range cursor gives false instead
     * of an index error.
     */
    private boolean isInsertedRow() throws SQLException {
        if (isAfterLast() || cursorRow < 0 || rowCount <= 0 || rows[cursorRow][0] != INSERTED)
            return false;
        else
            return true;
    }

    private boolean isDeletedRow() throws SQLException {
        if (isAfterLast() || rowCount <= 0 || cursorRow < 0 || rows[cursorRow][0] != DELETED)
            return false;
        else
            return true;
    }

    /**
     * Hidden deleted rows count only while showDeleted is on.
     */
    public int size() {
        if (getShowDeleted()) {
            return rowCount;
        } else {
            return visibleRowCount;
        }
    }

    /**
     * Grows params with null gaps to reach a 1-based index: setInt(3, 7) on an empty list gives
     * [null, null, 7]. An index of 0 or below makes Vector throw ArrayIndexOutOfBoundsException.
     */
    private void setParameter(int index, Object o) {
        if (index > params.size()) {
            params.setSize(index);
        }
        params.setElementAt(o, index - 1);
    }

    public int getColumnCount() {
        return columnCount;
    }

    /**
     * Passes on the insert row or on any row from the first to the last visible one. Outside that
     * range it still passes when the cursor sits on a row marked INSERTED or DELETED, such as a
     * leading deleted row that isBeforeFirst reports as before the first.
     */
    private void checkCurrentRow() throws SQLException {
        if (!onInsertRow && (isAfterLast() || isBeforeFirst() || rowCount <= 0)) {
            if (!((isAfterLast() == false && cursorRow >= 0 && rowCount > 0 && rows[cursorRow][0] == INSERTED) || (isAfterLast() == false
                    && rowCount > 0 && cursorRow >= 0 && rows[cursorRow][0] == DELETED)))
                throw OraDriver.exceptionFactory.createError("[CachedRowSet]No current row");
        }
    }

    /**
     * Sends one event object to every listener, iterating over a clone so that listeners may add
     * or remove listeners while being notified.
     */
    private void fireRowSetEvent(int event) {
        if (rowSetListeners != null && rowSetListeners.size() > 0) {
            RowSetEvent rse = new RowSetEvent(this);
            Vector check = (Vector) rowSetListeners.clone();
            int size = check.size();
            for (int a = 0; a < size; a++) {
                RowSetListener listener = (RowSetListener) check.elementAt(a);
                try {
                    switch (event) {
                    case CURSOR_MOVED:
                        listener.cursorMoved(rse);
                        break;
                    case ROW_CHANGED:
                        listener.rowChanged(rse);
                        break;
                    case ROWSET_CHANGED:
                        listener.rowSetChanged(rse);
                        break;
                    }
                } catch (Exception e) {
                    // A listener's exception is printed to the DriverManager log writer, if one is
                    // set, and the remaining listeners are still called.
                    PrintWriter writer = DriverManager.getLogWriter();
                    if (writer != null) {
                        e.printStackTrace(writer);
                    }
                }
            }
        }
    }

    /**
     * A change-array value of another type ends in the conversion SQLException, and a NULL_VALUE
     * cell leaves the result null.
     */
    public java.net.URL getURL(int columnIndex) throws SQLException {
        checkRowSetReady();
        checkCurrentRow();

        java.net.URL object = null;
        int originalRow = getServerRowIndex(cursorRow);
        boolean hasPending = false;

        if (hasPendingUpdates) {
            if (((Boolean) pendingValues[columnIndex - 1][0]).equals(UPDATED_FLAG)) {
                if (pendingValues[columnIndex - 1][1] == NULL_VALUE) {
                    object = null;
                } else {
                    object = (java.net.URL) pendingValues[columnIndex - 1][1];
                }
                hasPending = true;
            }
        }
        try {
            if (!hasPending) {
                if (hasCurrentValue(columnIndex - 1)) {
                    if (((Object[]) rows[cursorRow][1])[columnIndex - 1] != NULL_VALUE)
                        object = (java.net.URL) ((Object[]) rows[cursorRow][1])[columnIndex - 1];
                } else if (hasOriginalValue(columnIndex - 1)) {
                    if (((Object[]) originalRows[originalRow][1])[columnIndex - 1] != NULL_VALUE)
                        object = (java.net.URL) ((Object[]) originalRows[originalRow][1])[columnIndex - 1];
                } else {
                    if (originalRow < serverRowCount) {
                        resultSet.absolute(originalRow + 1);
                        object = resultSet.getURL(columnIndex);
                    } else {
                        object = null;
                    }
                }
            }
            wasNull = object == null;
            return object;
        } catch (ClassCastException e) {
            throw OraDriver.exceptionFactory.createError("[CachedRowSet] Can not convert Object to java.net.URL!");
        }
    }

    public URL getURL(String columnLabel) throws SQLException {
        return getURL(findColumn(columnLabel));
    }

    /**
     * Array, Blob, Clob and Ref values are cached as the objects given; only acceptChanges hands
     * them to SQL.
     */
    public void updateArray(int columnIndex, Array x) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateArray(String columnLabel, Array x) throws SQLException {
        updateObject(columnLabel, x);
    }

    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateBlob(String columnLabel, Blob x) throws SQLException {
        updateObject(columnLabel, x);
    }

    public void updateClob(int columnIndex, Clob x) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateClob(String columnLabel, Clob x) throws SQLException {
        updateObject(columnLabel, x);
    }

    public void updateRef(int columnIndex, Ref x) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateRef(String columnLabel, Ref x) throws SQLException {
        updateObject(columnLabel, x);
    }

    // JDBC 4.0: the national variants read and write like the plain ones

    public String getNString(int columnIndex) throws SQLException {
        return getString(columnIndex);
    }

    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        return getCharacterStream(columnIndex);
    }

    /**
     * Wraps a Clob from any lookup level; null stays null.
     */
    public NClob getNClob(int columnIndex) throws SQLException {
        Clob clob = getClob(columnIndex);
        return clob == null ? null : new NClobWrapper(clob);
    }

    /**
     * Builds the SQLXML from the column's string form, so any value that getString accepts works
     * here.
     */
    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        String data = getString(columnIndex);
        return data == null ? null : new OraSQLXML(data);
    }

    /**
     * Reads the cell twice, as bytes and as an object, so wasNull ends up describing the getObject
     * read.
     */
    public RowId getRowId(int columnIndex) throws SQLException {
        byte[] raw = getBytes(columnIndex);
        return raw == null ? null : new RowIdImpl(raw, getObject(columnIndex));
    }

    /**
     * Class.cast throws ClassCastException, not SQLException, when the resolved value has another
     * type.
     */
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        return type.cast(getObject(columnIndex));
    }

    public void updateNString(int columnIndex, String x) throws SQLException {
        updateString(columnIndex, x);
    }

    public void updateNClob(int columnIndex, NClob x) throws SQLException {
        updateClob(columnIndex, x);
    }

    /**
     * Caches the RowId's bytes rather than the RowId object; null stages SQL NULL.
     */
    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        updateBytes(columnIndex, x == null ? null : x.getBytes());
    }

    /**
     * Caches the XML as the String read through getString.
     */
    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
        updateString(columnIndex, x == null ? null : x.getString());
    }

    /**
     * The long length is narrowed to int: 4294967301 becomes 5, and a length just above
     * Integer.MAX_VALUE turns negative and reads the whole stream.
     */
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        updateAsciiStream(columnIndex, x, (int) length);
    }

    /**
     * -1 selects the read-to-end path of the int-length form.
     */
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        updateAsciiStream(columnIndex, x, -1);
    }

    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        updateBinaryStream(columnIndex, x, (int) length);
    }

    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        updateBinaryStream(columnIndex, x, -1);
    }

    /**
     * Blob input is cached as the byte[] read from the stream.
     */
    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
        updateBinaryStream(columnIndex, x, (int) length);
    }

    public void updateBlob(int columnIndex, InputStream x) throws SQLException {
        updateBinaryStream(columnIndex, x, -1);
    }

    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        updateCharacterStream(columnIndex, x, (int) length);
    }

    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        updateCharacterStream(columnIndex, x, -1);
    }

    /**
     * Clob and NClob input is cached as the String read from the Reader.
     */
    public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
        updateCharacterStream(columnIndex, x, (int) length);
    }

    public void updateClob(int columnIndex, Reader x) throws SQLException {
        updateCharacterStream(columnIndex, x, -1);
    }

    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        updateCharacterStream(columnIndex, x, (int) length);
    }

    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        updateCharacterStream(columnIndex, x, -1);
    }

    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
        updateCharacterStream(columnIndex, x, (int) length);
    }

    public void updateNClob(int columnIndex, Reader x) throws SQLException {
        updateCharacterStream(columnIndex, x, -1);
    }

    public String getNString(String columnLabel) throws SQLException {
        return getString(columnLabel);
    }

    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        return getCharacterStream(columnLabel);
    }

    public NClob getNClob(String columnLabel) throws SQLException {
        Clob clob = getClob(columnLabel);
        return clob == null ? null : new NClobWrapper(clob);
    }

    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        String data = getString(columnLabel);
        return data == null ? null : new OraSQLXML(data);
    }

    public RowId getRowId(String columnLabel) throws SQLException {
        byte[] raw = getBytes(columnLabel);
        return raw == null ? null : new RowIdImpl(raw, getObject(columnLabel));
    }

    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        return type.cast(getObject(columnLabel));
    }

    public void updateNString(String columnLabel, String x) throws SQLException {
        updateString(columnLabel, x);
    }

    public void updateNClob(String columnLabel, NClob x) throws SQLException {
        updateClob(columnLabel, x);
    }

    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        updateBytes(columnLabel, x == null ? null : x.getBytes());
    }

    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
        updateString(columnLabel, x == null ? null : x.getString());
    }

    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        updateAsciiStream(columnLabel, x, (int) length);
    }

    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        updateAsciiStream(columnLabel, x, -1);
    }

    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        updateBinaryStream(columnLabel, x, (int) length);
    }

    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        updateBinaryStream(columnLabel, x, -1);
    }

    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
        updateBinaryStream(columnLabel, x, (int) length);
    }

    public void updateBlob(String columnLabel, InputStream x) throws SQLException {
        updateBinaryStream(columnLabel, x, -1);
    }

    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        updateCharacterStream(columnLabel, x, (int) length);
    }

    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
        updateCharacterStream(columnLabel, x, -1);
    }

    public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
        updateCharacterStream(columnLabel, x, (int) length);
    }

    public void updateClob(String columnLabel, Reader x) throws SQLException {
        updateCharacterStream(columnLabel, x, -1);
    }

    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        updateCharacterStream(columnLabel, x, (int) length);
    }

    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
        updateCharacterStream(columnLabel, x, -1);
    }

    public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
        updateCharacterStream(columnLabel, x, (int) length);
    }

    public void updateNClob(String columnLabel, Reader x) throws SQLException {
        updateCharacterStream(columnLabel, x, -1);
    }

    public int getHoldability() {
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    /**
     * True before any execute or populate as well as after close.
     */
    public boolean isClosed() {
        return resultSet == null;
    }

    /**
     * True for this class and every supertype or interface it implements, such as RowSet or
     * ResultSet.
     */
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isAssignableFrom(getClass());
    }

    /**
     * Returns this object itself; any other type gives an error with SQLState 01000.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (isWrapperFor(iface))
            return (T) this;
        throw OraDriver.exceptionFactory.createErrorWithState("[CachedRowSet] " + getClass().getName() + " does not implement " + iface.getName() + ".", "01000");
    }

    // JDBC 4.0 parameters, stored like the others

    public void setNString(int parameterIndex, String value) {
        setString(parameterIndex, value);
    }

    public void setNClob(int parameterIndex, NClob value) {
        setClob(parameterIndex, value);
    }

    public void setRowId(int parameterIndex, RowId x) {
        setParameter(parameterIndex, x);
    }

    public void setSQLXML(int parameterIndex, SQLXML xmlObject) {
        setParameter(parameterIndex, xmlObject);
    }

    public void setURL(int parameterIndex, URL x) {
        setParameter(parameterIndex, x);
    }

    /**
     * The stream is stored with length -1, and setParameters passes that length to setAsciiStream
     * unchanged.
     */
    public void setAsciiStream(int parameterIndex, InputStream x) {
        setAsciiStream(parameterIndex, x, -1);
    }

    public void setBinaryStream(int parameterIndex, InputStream x) {
        setBinaryStream(parameterIndex, x, -1);
    }

    /**
     * Blob input is stored as a binary stream parameter with the same three-element wrapper.
     */
    public void setBlob(int parameterIndex, InputStream x) {
        setBinaryStream(parameterIndex, x, -1);
    }

    /**
     * The long length is narrowed to int before it is stored.
     */
    public void setBlob(int parameterIndex, InputStream x, long length) {
        setBinaryStream(parameterIndex, x, (int) length);
    }

    public void setCharacterStream(int parameterIndex, Reader reader) {
        setCharacterStream(parameterIndex, reader, -1);
    }

    public void setClob(int parameterIndex, Reader reader) {
        setCharacterStream(parameterIndex, reader, -1);
    }

    public void setClob(int parameterIndex, Reader reader, long length) {
        setCharacterStream(parameterIndex, reader, (int) length);
    }

    public void setNCharacterStream(int parameterIndex, Reader reader) {
        setCharacterStream(parameterIndex, reader, -1);
    }

    public void setNCharacterStream(int parameterIndex, Reader reader, long length) {
        setCharacterStream(parameterIndex, reader, (int) length);
    }

    public void setNClob(int parameterIndex, Reader reader) {
        setCharacterStream(parameterIndex, reader, -1);
    }

    public void setNClob(int parameterIndex, Reader reader, long length) {
        setCharacterStream(parameterIndex, reader, (int) length);
    }

    /**
     * Parameters are bound by their index, so names are not supported.
     */
    private static SQLException namedParameter() {
        // SQLState class 0A is the SQL standard class for unsupported features.
        return OraDriver.exceptionFactory.createErrorWithState("[CachedRowSet] Named parameters are not supported.", "0A000");
    }

    /**
     * Every name-based setter throws before touching params, so the bound parameters stay as they
     * were.
     */
    public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
        throw namedParameter();
    }

    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
        throw namedParameter();
    }

    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
        throw namedParameter();
    }

    public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
        throw namedParameter();
    }

    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
        throw namedParameter();
    }

    public void setBlob(String parameterName, Blob x) throws SQLException {
        throw namedParameter();
    }

    public void setBlob(String parameterName, InputStream x) throws SQLException {
        throw namedParameter();
    }

    public void setBlob(String parameterName, InputStream x, long length) throws SQLException {
        throw namedParameter();
    }

    public void setBoolean(String parameterName, boolean x) throws SQLException {
        throw namedParameter();
    }

    public void setByte(String parameterName, byte x) throws SQLException {
        throw namedParameter();
    }

    public void setBytes(String parameterName, byte[] x) throws SQLException {
        throw namedParameter();
    }

    public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
        throw namedParameter();
    }

    public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
        throw namedParameter();
    }

    public void setClob(String parameterName, Clob x) throws SQLException {
        throw namedParameter();
    }

    public void setClob(String parameterName, Reader reader) throws SQLException {
        throw namedParameter();
    }

    public void setClob(String parameterName, Reader reader, long length) throws SQLException {
        throw namedParameter();
    }

    public void setDate(String parameterName, java.sql.Date x) throws SQLException {
        throw namedParameter();
    }

    public void setDate(String parameterName, java.sql.Date x, Calendar cal) throws SQLException {
        throw namedParameter();
    }

    public void setDouble(String parameterName, double x) throws SQLException {
        throw namedParameter();
    }

    public void setFloat(String parameterName, float x) throws SQLException {
        throw namedParameter();
    }

    public void setInt(String parameterName, int x) throws SQLException {
        throw namedParameter();
    }

    public void setLong(String parameterName, long x) throws SQLException {
        throw namedParameter();
    }

    public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
        throw namedParameter();
    }

    public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
        throw namedParameter();
    }

    public void setNClob(String parameterName, NClob value) throws SQLException {
        throw namedParameter();
    }

    public void setNClob(String parameterName, Reader reader) throws SQLException {
        throw namedParameter();
    }

    public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
        throw namedParameter();
    }

    public void setNString(String parameterName, String value) throws SQLException {
        throw namedParameter();
    }

    public void setNull(String parameterName, int sqlType) throws SQLException {
        throw namedParameter();
    }

    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
        throw namedParameter();
    }

    public void setObject(String parameterName, Object x) throws SQLException {
        throw namedParameter();
    }

    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
        throw namedParameter();
    }

    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
        throw namedParameter();
    }

    public void setRowId(String parameterName, RowId x) throws SQLException {
        throw namedParameter();
    }

    public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
        throw namedParameter();
    }

    public void setShort(String parameterName, short x) throws SQLException {
        throw namedParameter();
    }

    public void setString(String parameterName, String x) throws SQLException {
        throw namedParameter();
    }

    public void setTime(String parameterName, java.sql.Time x) throws SQLException {
        throw namedParameter();
    }

    public void setTime(String parameterName, java.sql.Time x, Calendar cal) throws SQLException {
        throw namedParameter();
    }

    public void setTimestamp(String parameterName, java.sql.Timestamp x) throws SQLException {
        throw namedParameter();
    }

    public void setTimestamp(String parameterName, java.sql.Timestamp x, Calendar cal) throws SQLException {
        throw namedParameter();
    }
}
