package com.inet.tds;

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
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.sql.RowSet;
import javax.sql.RowSetEvent;
import javax.sql.RowSetListener;

import com.inet.pool.GuardedResultSet;

/**
 * An unconnected RowSet that caches the rows of a ResultSet of this driver. It is Serializable.
 * A ResultSet with a server cursor can not be cached.
 */
public class CachedRowSet implements Serializable, Cloneable, RowSet {

    /**
     * true if the last read value must be loaded from the ResultSet.
     */
    private boolean needsServerFetch = false;
    
    /**
     * true if the RowSet was closed.
     */
    private boolean closed;
    
    /**
     * Kinds of change passed to notifyListeners(), which maps them to cursorMoved, rowChanged and
     * rowSetChanged.
     */
    private static final int CURSOR_MOVED = 1;
    
    private static final int ROW_CHANGED = 2;
    
    private static final int ROWSET_CHANGED = 3;
    
    /**
     * The parameters for a PreparedStatement
     */
    private Vector params = new Vector();
    
    /**
     * Parameters of last query.
     */
    private Vector savedParams = new Vector();
    
    /**
     * The transaction isolation level.
     */
    private transient int transactionIsolation = -1;
    
    /**
     * The username.
     */
    private transient String username;
    
    /**
     * The SQL command.
     */
    private String command;
    
    /**
     * The password
     */
    private transient String password;
    
    /**
     * The URL (to DriverManager).
     */
    private String url;
    
    /**
     * The JNDI name of the DataSource.
     */
    private String dataSourceName;
    
    private transient int pendingCount;
    
    /**
     * The typeMap.
     */
    private transient Map typeMap;
    
    private transient int spareCount;
    
    /**
     * true if the connection is read only.
     */
    private transient boolean readOnly = false;
    
    /**
     * The queryTimeout.
     */
    private transient int queryTimeout = -1;
    
    /**
     * The maximum numbers of rows.
     */
    private transient int maxRows = -1;
    
    /**
     * The maximum field size.
     */
    private transient int maxFieldSize = -1;
    
    /**
     * Result of the last call of mapRowIndex().
     */
    private transient int mappedRow = 0;
    
    /**
     * Row index of the last call of mapRowIndex().
     */
    private transient int cachedRowIndex = 0;
    
    /**
     * Enable escape processing
     */
    private transient boolean escapeProcessing = true;
    

    /**
     * The current row.
     */
    private transient int cursor = -1;
    
    /**
     * the row count.
     */
    private int rowCount = -1;

    /**
     * Number of entries in originalRows; it grows when acceptChanges() writes an inserted row.
     */
    private int originalRowCount = 0;

    /**
     * The rowCount that restoreOriginal() returns to; it is set on population and after
     * acceptChanges().
     */
    private int originalCount = 0;

    /**
     * The count of visible rows (e.g. without delete mark)
     */
    private int visibleRowCount = 0;
    
    /**
     *  number of rows fetched from server
     */
    private int serverRowCount = 0;
    
    /**
     * The number of columns in the rowset;
     */
    private int columnCount = 0;
    
    /**
     * true if on the insert row
     */
    private transient boolean onInsertRow = false;
    
    /**
     * true if rows marked as deleted are visible.
     */
    private transient boolean showDeleted = false;
    
    /**
     * Last field was NULL;
     */
    private transient boolean wasNull = false;
    
    /**
     * true if rows were removed by acceptChanges()
     */
    private boolean rowsReordered = false;
    
    // rowdata handlings.
    /**
     * true if an update is pending
     */
    private boolean hasPendingUpdate = false;
    
    /**
     * The resultSet where the data comes from.
     */
    private transient TdsResultSet resultSet;
    
    /**
     * The executed statement.
     */
    private transient Statement statement;
    
    /**
     * The used connection.
     */
    private transient Connection connection;
    
    /**
     * true if Connection was supplied with execute().
     */
    private transient boolean connectionSupplied = false;
    
    /**
     * RowSetListeners
     */
    private transient Vector listeners;
    
    /**
     * The datarows (changed or unchanged).
     */
    private Object[][] rows = new Object[0][];
    
    /**
     * Buffer for values from orignal RS.
     */
    private Object[][] originalRows = new Object[0][];
    
    /**
    * for each column a pair of a flag and the updated value.
     */
    private transient Object[][] pendingRow = new Object[0][];
    
    /**
     * inserted row.
     */
    private transient Object[] insertValues;
    
    /**
     * names of the columns.
     */
    private String[] columnNames;
    
    /**
     *  The tables name
     */
    private String tableName;

    // static variables and constants
    /**
     * flag that a inputstream was set.
     */
    private final static Integer BINARY_STREAM_FLAG = new Integer(1);
    
    /**
     * flag that a asciistream was set.
     */
    private final static Integer ASCII_STREAM_FLAG = new Integer(2);
    
    /**
     * cell was changed (flag)
     */
    private final static Boolean CELL_UPDATED = new Boolean(true);
    
    /**
     * cell was not changed (flag)
     */
    private final static Boolean CELL_UNCHANGED = new Boolean(false);
    
    /**
     * row not changed (flag)
     */
    private final static Object ROW_UNMODIFIED = new Object();
    
    /**
     * row was updated (flag)
     */
    private final static Object ROW_UPDATED = new Object();
    
    /**
     * row was inserted (flag)
     */
    private final static Object ROW_INSERTED = new Object();
    
    /**
     * row was marked as deleted (flag)
     */
    private final static Object ROW_DELETED = new Object();
    
    /**
     * Placeholder for NULL Values.
     */
    private Object NULL_VALUE = this;
    
    /**
     * Check if this RowSet can be used.
     *
     * @throws SQLException If rowSet not valid (closed, executed, populated)
     */
    private void checkUsable() throws SQLException {
        // Checked in this order: closed, never populated, no row data. rowCount stays -1 until
        // execute() or populate() fills it.
        if (closed) {
            throw new SQLException("[CachedRowSet] RowSet was closed");
        }
        if (resultSet == null) {
            throw new SQLException("[CachedRowSet]No ResultSet is populated.");
        }
        if (rowCount < 0) {
            throw new SQLException("[CachedRowSet]The CachedRowSet has no data.");
        }
    }
    
    /**
     * Check for execution or population.
     *
     * @throws SQLException  if statement==null
     */
    private void checkExecuted() throws SQLException {
        if (statement == null) {
            throw new SQLException("[CachedRowSet]You need to call execute() or populate(...) before.");
        }
    }
    
    /**
     * Report whether last column read had a value of SQL NULL.
     * Note that you must first call getXXX on a column to try
     * to read its value and then call the method wasNull() to see
     * if the value read was SQL NULL.
     *
     * @return true if the last column value read was SQL NULL
     *   and false otherwise
     */
    public boolean wasNull() {
        return (wasNull);
    }
    
    /**
     * Update a column with a timestamp value.  The updater methods are
     * used to update column values in the current row or the insert
     * row.  The updater methods do not actually update the database;
     * they update the column values in this object.  You must then
     * call the method <code>updateRow()</code> or <code>insertRow()</code>
     * to update of insert the values in the database.
     * @param columnName - the column to be updated
     * @param x the new value for the column
     * @exception SQLException If a database access error occurs
     * @see #updateTimestamp(int, Timestamp)
     */
    public void updateTimestamp(String columnName, Timestamp x)
    throws SQLException {
        updateObject(columnName, x);
    }

    /**
     * Update a column with a timestamp value.  The updater methods are
     * used to update column values in the current row or the insert
     * row.  The updater methods do not actually update the database;
     * they update the column values in this object.  You must then
     * call the method <code>updateRow()</code> or <code>insertRow()</code>
     * to update of insert the values in the database.  The column
     * is specified by column index (first column is 1).
     * @param col The specified column (first column is 1)
     * @param x the new value for the column.
     * @exception SQLException If a database access error occurs
     */
    public void updateTimestamp(int col, Timestamp x) throws SQLException {
        updateObject(col, x);
    }

    /**
     * Update a column with a time value.  The updater methods are
     * used to update column values in the current row or the insert
     * row.  The updater methods do not actually update the database;
     * they update the column values in this object.  You must then
     * call the method <code>updateRow()</code> or <code>insertRow()</code> to
     * update or insert the value in the database.
     * @param columnName - the specified column
     * @param x the new value for the column.
     * @exception SQLException If a database access error occurs
     */
    public void updateTime(String columnName, Time x) throws SQLException {
        updateObject(columnName, x);
    }

    /**
     * Update a column with a time value.  The updater methods are
     * used to update column values in the current row or the insert
     * row.  The updater methods do not actually update the database;
     * they update the column values in this object.  You must then
     * call the method <code>updateRow()</code> or <code>insertRow()</code>
     * to update or insert the values in the database.
     * @param columnIndex The specified column (first is 1)
     * @param x the new value for the column.
     * @exception SQLException If a database access error occurs
     */
    public void updateTime(int columnIndex, Time x) throws SQLException {
        updateObject(columnIndex, x);
    }

    /**
     * Update a column with a String value.  The updater methods are
     * used to update column values in the current row or the insert
     * row.  The updater methods do not actually update the database;
     * they update the column values in this object.  You must then
     * call the method <code>updateRow()</code> or <code>insertRow()</code>
     * to update or insert the values in the database.  The column is
     * specified by column index (first column is 1).
     * @param columnIndex The specified column (first column is 1)
     * @param x the new value for the column
     * @exception SQLException If a database access error occurs
     * @see #updateString(String, String)
     */
    public void updateString(int columnIndex, String x) throws SQLException {
        updateObject(columnIndex, x);
    }

    /**
     * Update a column with a String value.  The updater methods are
     * used to update column values in the current row or the insert
     * row.  The updater methods do not actually update the database;
     * they update the column values in this object.  You must then
     * call the method <code>updateRow()</code> or <code>insertRow()</code>
     * to update or insert the values in the database.
     * @param columnName - the specified column
     * @param x the new value for the column
     * @exception SQLException If a database access error occurs
     * @see #updateString(int, String)
     */
    public void updateString(String columnName, String x) throws SQLException {
        updateObject(columnName, x);
    }

    /**
     * Update a column with a short value.  The updater methods are
     * used to update column values in the current row or the insert
     * row.  The updater methods do not actually update the database;
     * they update the column values in this object.
     *
     * You must then call the method <code>updateRow()</code> or <code>insertRow()</code>
     * to update or insert the values in the database.  The column is
     * specified by column index (first column is 1).
     * @param columnIndex - the specified column (first column is 1)
     * @param x the new value for the column
     * @exception SQLException If a database access error occurs
     * @see #updateShort(String, short)
     */
    public void updateShort(int columnIndex, short x) throws SQLException {
        updateObject(columnIndex, new Short(x));
    }

    /**
     * Update a column with a short value.  The updater methods are
     * used to update column values in the current row or the insert
     * row.  The updater methods do not actually update the database;
     * they update the column values in this object.  You must then
     * call the method <code>updateRow()</code> or <code>insertRow()</code>
     * to update or insert the values in the database.
     * @param columnName - the name of the column
     * @param x The new value for the column
     * @exception SQLException If a database access error occurs
     * @see #updateShort(int, short)
     */
    public void updateShort(String columnName, short x) throws SQLException {
        updateObject(columnName, new Short(x));
    }

    /**
     * Update a row in this <code>CachedRowSet</code> with the
     * pending updates of the current row.
     *
     * @exception SQLException If the cursor is on the insert row or
     *  the cursor is not on a valid row
     * @see #insertRow()
     */
    public void updateRow() throws SQLException {
        checkUsable();
        if (rowCount <= 0 && !onInsertRow && !rowInserted() && !rowDeleted()) {
            throw new SQLException("[CachedRowSet]The CachedRowSet has no data.");
        }
        if (onInsertRow) {
            throw new SQLException("[CachedRowSet]updateRow called while on insert row");
        }
        // examine if there are updates at all.
        boolean anyChanged = false;
        // insertValues has one slot per column, so its length serves as the column count for
        // pendingRow.
        for (int i = 0; i < insertValues.length; i++) {
            if (pendingRow[i][0] == CELL_UPDATED) {
                anyChanged = true;
            }
        }
        // With no updated cell, no event is sent and the row status stays as it is.
        if (!anyChanged)
        // no change at all, no update event...
        {
            return;
        }
        // Look if we have updated the row yet, otherwise create Object[] to hold the data
        if (rows[cursor][0] == ROW_UNMODIFIED) {
            // An unmodified row gets a fresh change array whose cells are all null, meaning
            // unchanged. Updated and inserted rows keep their array, so earlier changes survive.
            rows[cursor][1] = new Object[columnCount];
        }
        if (rows[cursor][0] != ROW_INSERTED) {
            // An inserted row keeps its inserted status, so acceptChanges() still issues an INSERT
            // for it rather than an UPDATE.
            rows[cursor][0] = ROW_UPDATED;
        }
        // copy the values from the pending Row.
        for (int i = 0; i < insertValues.length; i++) {
            if (pendingRow[i][0] == CELL_UPDATED) {
                ((Object[])rows[cursor][1])[i] = pendingRow[i][1];
            }
        }
        // reset all pendingRow values
        for (int i = 0; i < insertValues.length; i++) {
            pendingRow[i][0] = CELL_UNCHANGED;
            pendingRow[i][1] = null;
        }
        notifyListeners(ROW_CHANGED);
    }

    /**
     * Update a column with an Object value.  The
     * updater methods are used to update column values in the
     * current row or the insert row.  The updater methods do not
     * actually update the database; they update the column values in
     * this object.  You must then call the method <code>updateRow()</code> or
     * <code>insertRow()</code> to
     * update or insert the values in the database.
     * @param columnIndex The specified column (first column is 1)
     * @param x The new value for the column
     * @exception SQLException If a database access error occurs
     * @see #updateObject(String, Object)
     */
    public void updateObject(int columnIndex, Object x) throws SQLException {
        checkUsable();
        checkCurrentRow();
        if (rowCount <= 0 && !onInsertRow && !rowInserted() && !rowDeleted()) {
            throw new SQLException("[CachedRowSet]The CachedRowSet has no data.");
        }
        // Writes are refused while the RowSet is read-only; acceptChanges() clears that flag.
        if (isReadOnly()) {
            throw new SQLException("CachedRowSet is not updateable!");
        }
        try {
            // null is stored as the NULL marker because a null cell in a change array means "not
            // changed". Readers turn the marker back into null.
            if (x == null) {
                x = NULL_VALUE;
            }
            if (onInsertRow) {
                // On the insert row, the value goes into insertValues and is copied into the new
                // row by insertRow(). Otherwise it stays pending until updateRow() applies it or a
                // cursor move drops it.
                insertValues[columnIndex - 1] = x;
            } else {
                hasPendingUpdate = true;
                pendingRow[columnIndex - 1][0] = CELL_UPDATED;
                pendingRow[columnIndex - 1][1] = x;
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            // An index below 1 or above columnCount ends up here through the array bounds check;
            // column 0, for example, becomes index -1.
            throw new SQLException("[CachedRowSet]Invalid column number (" + columnIndex + "). A number between 1 and " + columnCount
            + " is valid.", "S1002");
        }
    }

    /**
     * Update a column with an Object value.  The
     * updater methods are used to update column values in the
     * current row or the insert row.  The updater methods do not
     * actually update the database; they update the column values in
     * this object.  You must then call the method <code>updateRow()</code> or
     * <code>insertRow()</code> to
     * update or insert the values in the database.
     * @param columnName - the specified column
     * @param x The new value for the column
     * @exception SQLException If a database access error occurs
     * @see #updateObject(int, Object)
     */
    public void updateObject(String columnName, Object x) throws SQLException {
        updateObject(findColumn(columnName), x);
    }

    /**
     * Update a column with an Object value.
     * The updater methods are used to update column values in the
     * current row or the insert row.  The updater methods do not
     * actually update the database; they update the column values in
     * this object.  You must then call the method <code>updateRow()</code> or
     * <code>insertRow()</code> to
     * update or insert the values in the database.
     * @param columnName The specified column
     * @param x The new value for the column
     * @param scale For java.sql.Types.DECIMAL or java.sql.Types.NUMERIC
     *  types, this is the number of digits after the decimal point.
     *  For all other types, this value will be ignored.
     * @exception SQLException If a database access error occurs
     * @see #updateObject(int, Object, int)
     */
    public void updateObject(String columnName, Object x, int scale) throws SQLException {
        updateObject(findColumn(columnName), x, scale);
    }

    /**
     * Update a column with an Object value.
     * The updater methods are used to update column values in the
     * current row or the insert row.  The updater methods do not
     * actually update the database; they update the column values in
     * this object.  You must then call the method <code>updateRow()</code> or
     * <code>insertRow()</code> to
     * update or insert the values in the database.
     * @param columnIndex The specified column (first is 1)
     * @param scale For java.sql.Types.DECIMAL or java.sql.Types.NUMERIC
     *  types, this is the number of digits after the decimal point.
     *  For all other types, this value will be ignored.
     * @param x The new value for the column
     * @exception SQLException If a database access error occurs
     * @see #updateObject(String, Object, int)
     */
    public void updateObject(int columnIndex, Object x, int scale) throws SQLException {
        checkUsable();
        checkCurrentRow();
        if (rowCount <= 0 && !onInsertRow && !rowInserted() && !rowDeleted()) {
            throw new SQLException("[CachedRowSet]The CachedRowSet has no data.");
        }
        if (isReadOnly()) {
            throw new SQLException("CachedRowSet is not updateable!");
        }
        if (onInsertRow) {
            if (x instanceof BigDecimal) {
                // setScale without a rounding mode throws ArithmeticException when digits would be
                // lost. 1.2 with scale 3 becomes 1.200, but 1.25 with scale 1 fails.
                insertValues[columnIndex - 1] = ((BigDecimal)x).setScale(scale);
                return;
            }
            if (x == null) {
                x = NULL_VALUE;
            }
            insertValues[columnIndex - 1] = x;
        } else {
            hasPendingUpdate = true;
            if (x instanceof BigDecimal) {
                pendingRow[columnIndex - 1][0] = CELL_UPDATED;
                pendingRow[columnIndex - 1][1] = ((BigDecimal)x).setScale(scale);
                return;
            }
            if (x == null) {
                x = NULL_VALUE;
            }
            pendingRow[columnIndex - 1][0] = CELL_UPDATED;
            pendingRow[columnIndex - 1][1] = x;
        }
    }

    /**
     * Update a null value in a column.  The updater methods are
     * used to update column values in the current row or the insert
     * row.  The updater methods do not actually update the database;
     * they update the column values in this object.  You must then
     * call the method <code>updateRow()</code> or <code>insertRow()</code>
     * to update or insert the value in the database.
     * @param columnIndex - the column to be updated
     * @exception SQLException if a database access error occurs
     * @see #updateNull(String)
     */
    public void updateNull(int columnIndex) throws SQLException {
        updateObject(columnIndex, null);
    }

    /**
     * Update a null value in a column.  The updater methods are
     * used to update column values in the current row or the insert
     * row.  The updater methods do not actually update the database;
     * they update the column values in this object.
     *
     * You must then call the method <code>updateRow()</code> or <code>insertRow()</code>
     * to update or insert the value in the database.
     * @param columnName - the specified column
     * @exception SQLException if a database access error occurs
     * @see #updateNull(int)
     */
    public void updateNull(String columnName) throws SQLException {
        updateObject(columnName, null);
    }

    /**
     * Update a column with a long value.  The updater methods are
     * used to update column values in the current row or the insert
     * row.  The updater methods do not actually update the database;
     * they update the column values in this object.
     * You must then call the method <code>updateRow()</code> or <code>insertRow()</code>
     * to update or insert the values in the database.  The column is
     * specified by column index (first column is 1).
     * @param columnIndex The specified column (first column is 1)
     * @param x the new value for the column
     * @exception SQLException if a database access error occurs
     * @see #updateLong(String, long)
     */
    public void updateLong(int columnIndex, long x) throws SQLException {
        updateObject(columnIndex, new Long(x));
    }

    /**
     * Update a column with a long value.  The updater methods are
     * used to update column values in the current row or the insert
     * row.  The updater methods do not actually update the database;
     * they update the column values in this object.  You must then
     * call the method <code>updateRow()</code> or <code>insertRow()</code>
     * to update or insert the values in the database.
     * @param columnName - the specified column
     * @param x - the new value for the column
     * @exception SQLException if a database access error occurs
     */
    public void updateLong(String columnName, long x) throws SQLException {
        updateObject(columnName, new Long(x));
    }

    /**
     * Update a column with an integer value.  The updater methods are
     * used to update column values in the current row or the insert
     * row.  The updater methods do not actually update the database;
     * they update the column values in this object.
     *
     * You must then call the method <code>updateRow()</code> or <code>insertRow()</code>
     * to update or insert the values in the database.  The column is
     * specified by column index (first column is 1).
     * @param columnIndex - the specified column (first column is 1)
     * @param x the new value for the column
     * @exception SQLException if a database access error occurs
     * @see #updateInt(String, int)
     */
    public void updateInt(int columnIndex, int x) throws SQLException {
        updateObject(columnIndex, new Integer(x));
    }

    /**
     * Update a column with an integer value.  The updater methods are
     * used to update column values in the current row or the insert
     * row.  The updater methods do not actually update the database;
     * they update the column values in this object.
     *  You must then call the method <code>updateRow()</code> or <code>insertRow()</code> to
     * update or insert the values in the database.
     * @param columnName - the specified column
     * @param x the new value for the column
     * @exception SQLException if a database access error occurs
     * @see #updateInt(int, int)
     */
    public void updateInt(String columnName, int x) throws SQLException {
        updateObject(columnName, new Integer(x));
    }

    /**
     * Update a column with a float value.  The updater methods are
     * used to update column values in the current row or the insert
     * row.  The updater methods do not actually update the database;
     * they update the column values in this object.
     * You must then call the method <code>updateRow()</code> or <code>insertRow()</code>
     * to update or insert the values in the database.
     * @param columnName - the specified column
     * @param x the new value for the column
     * @exception SQLException if a database access error occurs
     * @see #updateFloat(int, float)
     */
    public void updateFloat(String columnName, float x) throws SQLException {
        updateObject(columnName, new Float(x));
    }

    /**
     * Update a column with a float value.  The updater methods are
     * used to update column values in the current row or the insert
     * row.  The updater methods do not actually update the database;
     * they update the column values in this object.  You must then
     * call the method <code>updateRow()</code> or <code>insertRow()</code> to
     * update or insert the values in the database.  The column is
     * specified by column index (first is 1).
     * @param columnIndex The specified column (first is 1)
     * @param x The new value for the column
     * @exception SQLException If a datbase access error occurs
     * @see #updateFloat(String, float)
     */
    public void updateFloat(int columnIndex, float x) throws SQLException {
        updateObject(columnIndex, new Float(x));
    }

    /**
     * Update a column with a double value.  The updater methods are
     * used to update column values in the current row or the insert
     * row.  The updater methods do not actually update the database;
     * they update the column values in this object.  You must then
     * call the method <code>updateRow()</code> or <code>insertRow()</code> to
     * update or insert the values in the database.
     * @param columnName The specified column
     * @param x The new value for the column
     * @exception SQLException If a database access error occurs
     * @see #updateDouble(int, double)
     */
    public void updateDouble(String columnName, double x) throws SQLException {
        updateObject(columnName, new Double(x));
    }

    /**
     * Update a column with a double value.  The updater methods are
     * used to update column values in the current row or the insert
     * row.  The updater methods do not actually update the database;
     * they update the column values in this object.  You must then
     * call the method <code>updateRow()</code> or <code>insertRow()</code> to
     * update or insert the values in the database.
     * @param columnIndex The specified column (first is 1)
     * @param x The new value for the column
     * @exception SQLException If a database access error occurs
     * @see #updateDouble(String, double)
     */
    public void updateDouble(int columnIndex, double x) throws SQLException {
        updateObject(columnIndex, new Double(x));
    }

    /**
     * Update a column with a date value.  The updater methods are
     * used to update column values in the current row or the insert
     * row.  The updater methods do not actually update the database;
     * they update the column values in this object.  You must then
     * call the method <code>updateRow()</code> or <code>insertRow()</code> to
     * update or insert the values in the database.
     * @param columnName The specified column
     * @param x The new value for the column
     * @exception SQLException If a database access error occurs
     * @see #updateDate(int, Date)
     */
    public void updateDate(String columnName, java.sql.Date x) throws SQLException {
        updateObject(columnName, x);
    }

    /**
     * Update a column with a date value.  The updater methods are
     * used to update column values in the current row or the insert
     * row.  The updater methods do not actually update the database;
     * they update the column values in this object.  You must then
     * call the method <code>updateRow()</code> or <code>insertRow()</code> to
     * update or insert the values in the database.  The column is
     * specified by column index (first column is 1).
     * @param columnIndex The specified column (first is 1)
     * @param x The new value for the column
     * @exception SQLException If a database access error occurs
     * @see #updateDate(String, Date)
     */
    public void updateDate(int columnIndex, java.sql.Date x) throws SQLException {
        updateObject(columnIndex, x);
    }

    /**
     * Update a column with a character stream value.  The updater
     * methods are used to update column values in the
     * current row or the insert row.  The updater methods do not
     * actually update the database; they update the column values in
     * this object.
     * You must then call the method <code>updateRow()</code> or <code>insertRow()</code> to
     * update or insert the values in the database.
     * @param columnName - the specified column
     * @param x the new value for the column
     * @param length The length of the stream to be updated
     * @exception SQLException If a database access error occurs
     * @see #updateCharacterStream(int, Reader, int)
     */
    public void updateCharacterStream(String columnName, java.io.Reader x, int length) throws SQLException {
        updateCharacterStream(findColumn(columnName), x, length);
    }

    /**
     * Update a column with a character stream value.  The updater
     * methods are used to update column values in the current row or
     * the insert row.  The updater methods do not actually update
     * the database; they update the column values in this object.
     * You must then call the method <code>updateRow()</code> or <code>insertRow()</code>
     * to update or insert the values in the database.  The column is
     * specified by column index (first column is 1).
     * @param columnIndex The specified column (first is 1)
     * @param x The new value for the column
     * @param length The length of the stream to be updated
     */
    public void updateCharacterStream(int columnIndex, java.io.Reader x, int length) throws SQLException {
        // Exactly length characters are read. A stream that ends early raises SQLException naming
        // the position reached, and characters beyond length are left unread. Length 0 stores an
        // empty String; a negative length fails when the buffer is created.
        char[] buf = new char[length];
        try {
            // read the whole stream.
            int bufReadAll = 0;
            int readBytes = 0;
            int remaining = length;
            // read may return fewer characters than requested. The loop continues until remaining
            // reaches 0; for example, length 10 read as 4 and then 6 gives one 10-character
            // String.
            while (remaining > 0) {
                readBytes = x.read(buf, bufReadAll, remaining);
                // stream ended too early
                if (readBytes == -1) {
                    throw new SQLException("[CachedRowSet]Unexpected end in stream at position " + bufReadAll + " required length " + length);
                }
                bufReadAll += readBytes;
                remaining -= readBytes;
            }
            // and finish updating with object type.
            updateObject(columnIndex, new String(buf));
        } catch (IOException ex) {
            throw new SQLException("Failed to read characterStream");
        }
    }

    /**
     * Update a column with a byte array value.  The updater methods are
     * used to update column values in the current row or the insert
     * row.  The updater methods do not actually update the database;
     * they update the column values in this object.  You must then
     * call the method <code>updateRow()</code> or <code>insertRow()</code> to
     * update or insert the values in the database.
     * @param columnName - the specified column
     * @param x The new value for the column
     * @exception SQLException If a database access error occurs
     * @see #updateBytes(int, byte[])
     */
    public void updateBytes(String columnName, byte[] x) throws SQLException {
        updateObject(columnName, x);
    }

    /**
     * Update a column with an byte array value.  The updater methods
     * are used to update column values in the current row or the insert
     * row.  The updater methods do not actually update the database;
     * they update the column values in this object.  You must then
     * call the method <code>updateRow()</code> or <code>insertRow()</code> to
     * update or insert the values in the database.  The column is
     * specified by column index (first column is 1).
     * @param columnIndex The column (first column is 1)
     * @param x The new value for the column
     * @exception SQLException If a database access error occurs
     * @see #updateBytes(String, byte[])
     */
    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        updateObject(columnIndex, x);
    }

    /**
     * Update a column with a byte value.  The updater methods
     * are used to update column values in the
     * current row or the insert row.  The updater methods do not
     * actually update the database; they update the column values in
     * this object.
     * You must then call the method <code>updateRow()</code> or
     * <code>insertRow()</code> to
     * update or insert the values in the database.
     *
     * @param columnName - the specified column
     * @param x the new value for the column
     * @exception SQLException If a database access error occurs
     * @see #updateByte(int, byte)
     */
    public void updateByte(String columnName, byte x) throws SQLException {
        // The byte is stored as an unsigned Integer: -1 becomes 255, and 0x7f stays 127.
        updateObject(columnName, new Integer(x & 0xff));
    }

    /**
     * Update a column with a byte value.  The updater methods are
     * used to update column values in the current row or the insert
     * row.  The updater methods do not actually update the database;
     * they update the column values in this object.  You must then
     * call the method <code>updateRow()</code> or <code>insertRow()</code> to
     * update or insert the values in the database.  The column is
     * specified by column index (first column is 1).
     * @param columnIndex The specified column (first column is 1)
     * @param x The new value for the column
     * @exception SQLException If a database access error occurs
     * @see #updateByte(String, byte)
     */
    public void updateByte(int columnIndex, byte x) throws SQLException {
        // Same unsigned widening as the name-based variant: (byte)-128 is stored as 128.
        updateObject(columnIndex, new Integer(x & 0xff));
    }

    /**
     * Update a column with a boolean value.  The updater methods are
     * used to update column values in the
     * current row or the insert row.  The updater methods do not
     * actually update the database; they update the column values in
     * this object.
     * You must then call the method <code>updateRow()</code> or <code>insertRow()</code>
     * to update or insert the values in the database.  The column is
     * specified by column index (first column is 1).
     * @param columnIndex The specified column (first column is 1)
     * @param x The new value for the column
     * @exception SQLException If a database access error occurs
     * @see #updateBoolean(String, boolean)
     */
    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        updateObject(columnIndex, (x ? Boolean.TRUE : Boolean.FALSE));
    }

    /**
     * Update a column with a boolean value.  The updater methods are
     * used to update column values in the current row or the insert
     * row.  The updater methods do not actually update the database;
     * they update the column values in this object.  You must then
     * call the method <code>updateRow()</code> or <code>insertRow()</code> to
     * update or insert the values in the database.
     * @param columnName The specified column
     * @param x The new value for the column
     * @exception SQLException If a database access error occurs
     * @see #updateBoolean(int, boolean)
     */
    public void updateBoolean(String columnName, boolean x) throws SQLException {
        updateObject(columnName, (x ? Boolean.TRUE : Boolean.FALSE));
    }

    /**
     * Update a column with a binary stream value.  The updater
     * methods are used to update column values in the
     * current row or the insert row.  The updater methods do not
     * actually update the database; they update the column values in
     * this object.
     * You must then call the method <code>updateRow()</code> or <code>insertRow()</code>
     * to update or insert the values in the database.  The column is
     * specified by column index (first column is 1).
     * @param columnIndex The specified column (first column is 1)
     * @param x The new value for the column
     * @param length The length of the stream to be updated
     * @exception SQLException If a database access error occurs
     * @see #updateBinaryStream(String, InputStream, int)
     */
    public void updateBinaryStream(int columnIndex, java.io.InputStream x, int length) throws SQLException {
        // The same read-fully loop as for character streams. The bytes are stored as a byte[], so
        // getBytes() and getObject() return them as an array.
        byte[] buf = new byte[length];
        try {
            // read the whole stream.
            int bufReadAll = 0;
            int readBytes = 0;
            int remaining = length;
            while (remaining > 0) {
                readBytes = x.read(buf, bufReadAll, remaining);
                // stream ended too early
                if (readBytes == -1) {
                    throw new SQLException("[CachedRowSet]Unexpected end in stream at position " + bufReadAll + " required length " + length);
                }
                bufReadAll += readBytes;
                remaining -= readBytes;
            }
        } catch (IOException ex) {
            throw new SQLException("Failed to read binaryStream");
        }
        // and finish updating with object type.
        updateObject(columnIndex, buf);
    }

    /**
     * Update a column with a binary stream value.  The updater
     * methods are used to update column values in the
     * current row or the insert row.  The updater methods do not
     * actually update the database; they update the column values in
     * this object.  You must then call the method <code>updateRow()</code>
     * or <code>insertRow()</code> to update or insert the values in the database.
     * @param columnName The specified column
     * @param x The new value for the column
     * @param length The length of the stream to be updated
     * @exception SQLException If a database access error occurs
     * @see #updateBinaryStream(int, InputStream, int)
     */
    public void updateBinaryStream(String columnName, java.io.InputStream x, int length) throws SQLException {
        updateBinaryStream(findColumn(columnName), x, length);
    }

    /**
     * Update a column with a BigDecimal value.  The updater methods are
     * used to update column values in the current row or the insert
     * row.  The updater methods do not actually update the database;
     * they update the column values in this CachedRowSet object.  You
     * must then call the method <code>updateRow()</code> or <code>insertRow()</code>
     * to update or insert the values in the database.
     * @param columnName The specified column
     * @param x The new value for the column
     * @exception SQLException If a database access error occurs
     */
    public void updateBigDecimal(String columnName, java.math.BigDecimal x) throws SQLException {
        updateObject(columnName, x);
    }

    /**
     * Update a column with a BigDecimal value.  The updater methods are
     * used to update column values in the
     * current row or the insert row.  The updater methods do not
     * actually update the database; they update the column values in
     * this object.  You must then call the method <code>updateRow()</code>
     * or <code>insertRow()</code> to update or insert the values in the database.
     * @param columnIndex The specified column (first column is 1)
     * @param x The new value for the column
     * @exception SQLException If a database access error occurs
     * @see #updateBigDecimal(String, BigDecimal)
     */
    public void updateBigDecimal(int columnIndex, java.math.BigDecimal x) throws SQLException {
        updateObject(columnIndex, x);
    }

    /**
     * Update a column with an ascii stream value.  The updater
     * methods are used to update column values in the
     * current row or the insert row.  The updater methods do not
     * actually update the database; they update the column values in
     * this object.
     * You must then call the method <code>updateRow()</code> or <code>insertRow()</code>
     * to update or insert the values in the database.
     * @param columnIndex The specified column (first column is 1)
     * @param x The new value for the column (The stream contains ascii characters)
     * @param length The length of the stream to be updated
     * @exception SQLException If a database access error occurs
     * @see #updateAsciiStream(String, InputStream, int)
     */
    public void updateAsciiStream(int columnIndex, java.io.InputStream x, int length) throws SQLException {
        // The bytes are stored unchanged as a byte[], with no character conversion.
        byte[] buf = new byte[length];
        try {
            // read the whole stream.
            int bufReadAll = 0;
            int readBytes = 0;
            int remaining = length;
            while (remaining > 0) {
                readBytes = x.read(buf, bufReadAll, remaining);
                // stream ended too early
                if (readBytes == -1) {
                    throw new SQLException("[CachedRowSet]Unexpected end in stream at position " + bufReadAll + " required length " + length);
                }
                bufReadAll += readBytes;
                remaining -= readBytes;
            }
        } catch (IOException ex) {
            throw new SQLException("Failed to read asciiStream");
        }
        // and finish updating with object type.
        updateObject(columnIndex, buf);
    }

    /**
    * Update a column with an ascii stream value.  The updater
    * methods are used to update column values in the
    * current row or the insert row.  The updater methods do not
    * actually update the database; they update the column values in
    * this object.  You must then call the method <code>updateRow()</code>
    * or <code>insertRow()</code> to update or insert the values in the database.
    *
     * @param columnName The specified column
     * @param x The new value for the column
     * @param length The length of the stream (in bytes) to be updated
     * @exception SQLException If a database access error occurs
     * @see #updateAsciiStream(int, InputStream, int)
     */
    public void updateAsciiStream(String columnName, java.io.InputStream x, int length) throws SQLException {
        updateAsciiStream(findColumn(columnName), x, length);
    }

    /**
     * Sets the username used to get a connection.
     * @param     username The username
     * @see #getUsername
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Sets the URL for this JDBC <code>CachedRowSet</code>
     * object to the given <code>String</code>.
     * This will be used to create a connection using
     * <code>DriverManager</code>. The DataSource name is reset.
     * @param url The url of the database to connect to.
     * @see #getUrl
     * @see #setUsername
     * @see #setDataSourceName
     * @see #setPassword
     */
    public void setUrl(String url) {
        this.url = url;
        dataSourceName = null;
    }

    /**
     * Install the given TypeMap that will be used
     * during the next population of the RowSet.
     * @exception SQLException If a database access error occurs
     * @param typeMap The TypeMap instance to install
     * @see #getTypeMap
     */
    public void setTypeMap(Map typeMap) throws SQLException {
        this.typeMap = typeMap;
        // Applied at once while connected; getConnection() applies it to a connection created
        // later.
        if (connection != null) {
            connection.setTypeMap(typeMap);
        }
    }

    /**
     * This method has no effect.
     *
     * @param type The type
     */
    public void setType(int type) {
    }

    /**
     * Set the transaction isolation level to the given value.
     * @param level The transaction isolation level to set (e.g. Connection.TRANSACTION_READ_COMMITTED)
     * @exception SQLException If a database access error occurs
     * @see #getTransactionIsolation
     */
    public void setTransactionIsolation(int level) throws SQLException {
        this.transactionIsolation = level;
        // Applied at once while connected; otherwise getConnection() applies it when it creates
        // the connection.
        if (connection != null) {
            connection.setTransactionIsolation(level);
        }
    }

    /**
     * Sets the designated paramter to the given
     * <code>java.sql.Timestamp</code> value using the default timezone.
     * @param     pIndex parameter to set
     * @param     Value The parameter value
     * @see #getTimestamp
     */
    public void setTimestamp(int pIndex, Timestamp Value) {
        addParameter(pIndex, Value);
    }

    /**
     * Sets the designated paramter to the given <code>java.sql.Timestamp</code> value,
     * using the given <code>java.util.Calendar</code> object.
     *
     * @param     pIndex parameter position (first is 1)
     * @param     Value The parameter value
     * @param     cal the <code>Calendar</code> Object the driver will use to construct the timestamp
     * @see #getTimestamp
     */
    public void setTimestamp(int pIndex, Timestamp Value, Calendar cal) {
        // Parameters with extra information are stored as an Object[], and execute() recognises
        // them by length and content. {value, Calendar} selects the date or time setter that takes
        // a calendar, chosen by the value's class.
        int i = 0;
        Object[] m = new Object[2];
        m[i++] = Value;
        m[i++] = cal;
        addParameter(pIndex, m);
    }

    /**
     * Sets the designated paramter to the given
     * <code>java.sql.Time</code> value using the calendar.
     * @param     pParamName parameter to set
     * @param     Value The parameter value
     * @param     cal the calendar
     * @see #getTime
     */
    public void setTime(int pParamName, Time Value, Calendar cal) {
        int i = 0;
        Object[] m = new Object[2];
        m[i++] = Value;
        m[i++] = cal;
        addParameter(pParamName, m);
    }

    /**
     * Sets the designated paramter to the given
     * <code>java.sql.Time</code> value using the default timezone.
     * @param     pIndex parameter to set
     * @param     Value The parameter value
     * @see #getTime
     */
    public void setTime(int pIndex, Time Value) {
        addParameter(pIndex, Value);
    }

    /**
     * Sets the designated paramter to the given Java String value.
     * @param     pIndex parameter to set
     * @param     Value The parameter value
     * @see #getString
     */
    public void setString(int pIndex, String Value) {
        addParameter(pIndex, Value);
    }

    /**
     * Sets the designated paramter to the given Java short value.
     * @param     pIndex parameter to set
     * @param     Value The parameter value
     * @see #getShort
     */
    public void setShort(int pIndex, short Value) {
        addParameter(pIndex, new Short(Value));
    }

    /**
     * Sets the designated paramter to the given
     * <code>java.sql.Ref Ref</code> value.
     * @param     pIndex parameter to set
     * @param     Value The parameter value
     * @see #getRef
     */
    public void setRef(int pIndex, Ref Value) {
        addParameter(pIndex, Value);
    }

    /**
     * Sets the read-only state.
     * @param     x A flag indicating whether this should be read only
     * @exception SQLException If a database access error occurs
     * @see #isReadOnly
     */
    public void setReadOnly(boolean x) throws SQLException {
        readOnly = x;
        // Applied at once while connected; getConnection() always applies the current flag to a
        // connection it creates.
        if (connection != null) {
            connection.setReadOnly(readOnly);
        }
    }

    /**
     * Set the queryTimeout.
     *
     * @param seconds The number of seconds to wait for a response from the
     *  database before timing out a query.
     */
    public void setQueryTimeout(int seconds) {
        queryTimeout = seconds;
    }

    /**
     * Set the password passed to DriverManager.getConnection( String url, String username, String password )
     * @param password  the password passed to DriverManager.getConnection()
     * @see #getPassword
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Sets the designated paramter to the given Java object.
     * @param     pIndex parameter to set
     * @param     Value The parameter value
     * @see #getObject
     */
    public void setObject(int pIndex, Object Value) {
        addParameter(pIndex, Value);
    }

    /**
     * Sets the designated paramter to the given Java Object object.
     * The scale argument is used if targetSqlType is DECIMAL or NUMERIC.
     * @param     pIndex parameter to set
     * @param     Value The parameter value
     * @param     targetSqlType The java.sql.Types type
     * @param     scale The number of decimal places
     * @see #getObject
     */
    public void setObject(int pIndex, Object Value, int targetSqlType, int scale) {
        // {value, type, scale}: a three-element array whose last two elements are Numbers is bound
        // with setObject(index, value, type, scale).
        int i = 0;
        Object[] m = new Object[3];
        m[i++] = Value;
        m[i++] = new Integer(targetSqlType);
        m[i++] = new Integer(scale);
        addParameter(pIndex, m);
    }

    /**
     * Sets the designated paramter to the given Java Object object
     * with the given SQL type.
     * @param     pParamName parameter to set
     * @param     Value The parameter value
     * @param     targetSqlType The java.sql.Types type
     * @see #getObject
     */
    public void setObject(int pParamName, Object Value, int targetSqlType) {
        // {value, type}: bound with setObject(index, value, type), unless the value is null.
        int i = 0;
        Object[] m = new Object[2];
        m[i++] = Value;
        m[i++] = new Integer(targetSqlType);
        addParameter(pParamName, m);
    }

    /**
     * Sets the designated paramter to the SQL NULL value.
     * @param     pIndex parameter to set
     * @param     sqlType SQL type code defined by <code>java.sql.Types</code>
     */
    public void setNull(int pIndex, int sqlType) {
        // {null, sqlType}: execute() sees the null value and calls setNull with the type.
        int i = 0;
        Object[] m = new Object[2];
        m[i++] = null;
        m[i++] = new Integer(sqlType);
        addParameter(pIndex, m);
    }

    /**
     * Sets a specified paramter to the SQL NULL value,
     * as a member of a SQL structured type or and array element
     * @param     pIndex parameter to set
     * @param     sqlType SQL type code defined by <code>java.sql.Types</code>
     * @param     typeName - the type name
     */
    public void setNull(int pIndex, int sqlType, String typeName) {
        // {null, sqlType, typeName}: the third element is passed to setNull as the type name.
        int i = 0;
        Object[] m = new Object[3];
        m[i++] = null;
        m[i++] = new Integer(sqlType);
        m[i++] = typeName;
        addParameter(pIndex, m);
    }

    /**
     * Set the maximum number of rows.
     *
     * @param rows The maximum number of rows, a negative value means not set.
     */
    public void setMaxRows(int rows) {
        maxRows = rows;
    }

    /**
     * Set the maximum field size.
     *
     * @param max The maximum field size
     */
    public void setMaxFieldSize(int max) {
        maxFieldSize = max;
    }

    /**
     * Sets the designated paramter to the given Java long value.
     * @param     pIndex parameter to set
     * @param     Value The parameter value
     * @see #getLong
     */
    public void setLong(int pIndex, long Value) {
        addParameter(pIndex, new Long(Value));
    }

    /**
     * Sets the designated paramter to the given Java integer value.
     * @param     pIndex parameter to set
     * @param     Value The parameter value
     * @see #getInt
     */
    public void setInt(int pIndex, int Value) {
        addParameter(pIndex, new Integer(Value));
    }

    /**
     * Sets the designated paramter to the given Java float value.
     * @param     pIndex parameter to set
     * @param     Value The parameter value
     * @see #getFloat
     */
    public void setFloat(int pIndex, float Value) {
        addParameter(pIndex, new Float(Value));
    }

    /**
     * Set the fetch size.
     *
     * @param size The number of rows to fetch in one go.
     * @exception SQLException If a database access error occurs
     */
    public void setFetchSize(int size) throws SQLException {
        // Delegates to the cached TdsResultSet, so the RowSet must be populated.
        checkUsable();
        resultSet.setFetchSize(size);
    }

    /**
     * Set the fetch direction for this result set.
     *
     * @param direction The direction for processing rows.
     * @exception SQLException If a database access error occurs
     * @see #getFetchDirection
     */
    public void setFetchDirection(int direction) throws SQLException {
        checkUsable();
        resultSet.setFetchDirection(direction);
    }

    /**
     * Sets escape processing.
     * @param x true to enable, false to disable
     */
    public void setEscapeProcessing(boolean x) {
        escapeProcessing = x;
    }

    /**
     * Sets the designated paramter to the given Java double value.
     * @param     pIndex parameter to set
     * @param     Value The parameter value
     * @see #getDouble
     */
    public void setDouble(int pIndex, double Value) {
        addParameter(pIndex, new Double(Value));
    }

    /**
     * Sets the designated paramter to the given
     * <code>java.sql.Date</code> value using the calendar.
     * @param     pIndex parameter to set
     * @param     Value The parameter value
     * @param     cal the calendar
     * @see #getDate
     */
    public void setDate(int pIndex, Date Value, Calendar cal) {
        int i = 0;
        Object[] m = new Object[2];
        m[i++] = Value;
        m[i++] = cal;
        addParameter(pIndex, m);
    }

    /**
     * Sets the designated paramter to the given
     * <code>java.sql.Date</code> value using the default timezone.
     * @param     pIndex parameter to set
     * @param     Value The parameter value
     * @see #getDate
     */
    public void setDate(int pIndex, Date Value) {
        addParameter(pIndex, Value);
    }

    /**
     * Set the JNDI name of the DataSource. The URL is reset.
     * @param datasource The logical name of a DataSource in JNDI which will be used to make the database connection
     * @see #getDataSourceName
     */
    public void setDataSourceName(String datasource) {
        this.dataSourceName = datasource;
        url = null;
    }

    /**
     * This method has no effect.
     *
     * @param concurrency The concurrency
     * @see #getConcurrency
     */
    public void setConcurrency(int concurrency) {
    }

    /**
     * Set the SQL command used by execute(). The current statement is closed and all parameters are removed.
     * @param command The SQL command
     * @exception SQLException If the statement can not be closed
     * @see #getCommand
     */
    public void setCommand(String command) throws SQLException {
        this.command = command;
        // The old statement belongs to the previous command and is closed. Parameters set before
        // this call are cleared, so they must be set again afterwards.
        if (statement != null) {
            statement.close();
        }
        statement = null;
        params.removeAllElements();
        savedParams.removeAllElements();
    }

    /**
     * Sets the designated parameter to a <code>java.sql.Clob</code> object.
     * @param     pIndex The paramter index (1 is first)
     * @param     Value The parameter value
     * @see #getClob
     */
    public void setClob(int pIndex, Clob Value) {
        addParameter(pIndex, Value);
    }

    /**
     * Sets the designated parameter to a <code>java.io.Reader</code> object.
     * @param pIndex parameter to set
     * @param value Object containing the values read from the input stream.
     * @param length the number of characters in the stream
     */
    public void setCharacterStream(int pIndex, java.io.Reader value, int length) {
        // {Reader, length}: execute() tests for a Reader before the Number test, so the second
        // element is used as the length rather than as an SQL type.
        int i = 0;
        Object[] m = new Object[2];
        m[i++] = value;
        m[i++] = new Integer(length);
        addParameter(pIndex, m);
    }

    /**
     * Sets the designated paramter to the given array.
     * @param     pIndex parameter to set
     * @param     Value parameter value
     * @see #updateArray
     * @see #getArray
     */
    public void setArray(int pIndex, Array Value) {
        addParameter(pIndex, Value);
    }

    /**
     * Sets the designated parameter to a Java array of bytes.
     * @param     pIndex parameter to set
     * @param     Value The parameter value
     * @see #getBytes
     */
    public void setBytes(int pIndex, byte[] Value) {
        addParameter(pIndex, Value);
    }

    /**
     * Sets the designated paramter to the given Java byte.
     * @param     pIndex parameter to set
     * @param     Value The parameter value
     * @see #getByte
     */
    public void setByte(int pIndex, byte Value) {
        // Parameters keep the signed Byte, unlike the update methods, which widen to Integer.
        addParameter(pIndex, new Byte(Value));
    }

    /**
     * Sets the designated paramter to the given Java boolean value.
     * @param     pIndex parameter to set
     * @param     Value The parameter value
     * @see #getBoolean
     */
    public void setBoolean(int pIndex, boolean Value) {
        addParameter(pIndex, new Boolean(Value));
    }

    /**
     * Sets the designated paramter to the given
     * <code>java.sql.Blob</code> Java Blob value.
     * @param     pIndex parameter to set
     * @param     Value The parameter value
     * @see #getBlob
     */
    public void setBlob(int pIndex, Blob Value) {
        addParameter(pIndex, Value);
    }

    /**
     * Sets the designated paramter to the given input stream.
     * When a very large binary value is input to a <code>LONGVARBINARY</code> parameter,
     * it may be more practical to send it via a java.io.InputStream.
     *
     * <P><B>Note:</B> this stream object can either be a standard
     * Java stream object or your own subclass that implements the
     * standard interface.
     * @param     pIndex parameter to set
     * @param     Value The parameter value
     * @param     length number of bytes to read from stream
     * @see #getBinaryStream
     */
    public void setBinaryStream(int pIndex, java.io.InputStream Value, int length) {
        // {stream, length, flag}: the flag selects setBinaryStream for 1 and setAsciiStream for 2
        // in execute().
        int i = 0;
        Object[] m = new Object[3];
        m[i++] = Value;
        m[i++] = new Integer(length);
        m[i++] = BINARY_STREAM_FLAG;
        addParameter(pIndex, m);
    }

    /**
     * Sets the designated paramter to the given Java BigDecimal value.
     * @param pIndex parameter to set
     * @param Value The parameter value
     * @see #getBigDecimal
     */
    public void setBigDecimal(int pIndex, java.math.BigDecimal Value) {
        addParameter(pIndex, Value);
    }

    /**
     * Sets the designated paramter to the given input stream.
     * When a very large ASCII value is input to a <code>LONGVARCHAR</code> parameter,
     * it may be more practical to send it via a java.io.InputStream.
     *
     * <P><B>Note:</B> this stream object can either be a standard
     * Java stream object or your own subclass that implements the
     * standard interface.
     * @param     pIndex parameter to set
     * @param     Value The parameter value
     * @param     length number of bytes to read from stream
     *
     * @see #getAsciiStream
     */
    public void setAsciiStream(int pIndex, java.io.InputStream Value, int length) {
        // Same layout as setBinaryStream(), with the ASCII flag.
        int i = 0;
        Object[] m = new Object[3];
        m[i++] = Value;
        m[i++] = new Integer(length);
        m[i++] = ASCII_STREAM_FLAG;
        addParameter(pIndex, m);
    }

    /**
   * Get a boolean value which determines if the current row has been updated.
   *
   * @return true if the current row has been updated.
*/
    public boolean rowUpdated() {
        // The cursor must stand on a row; before the first row (-1) or after the last, the array
        // access fails.
        if (rows[cursor][0] == ROW_UPDATED) {
            return (true);
        }
        return (false);
    }

    /**
   * Get a boolean value which determines if the current row has been inserted.
   *
   * @return true if the current row has been inserted.
   */
    public boolean rowInserted() {
        if (rows[cursor][0] == ROW_INSERTED) {
            return (true);
        }
        return (false);
    }

    /**
     * Get a boolean value which determines if the current row has been deleted.
     *
     * @return true if the current row has been deleted.
     */
    public boolean rowDeleted() {
        if (rows[cursor][0] == ROW_DELETED) {
            return (true);
        }
        return (false);
    }

    /**
     * Unregister from event notifications.
     *
     * @param rsl  The RowSetListener to be removed
     */
    public void removeRowSetListener(RowSetListener rsl) {
        // The listener list is created lazily by addRowSetListener().
        if (listeners != null) {
            listeners.remove(rsl);
        }
    }

    /**
     * Move the cursor a relative number of rows.
     *
     * @param rows The number of rows (+ or -) to position relative to the current row position.
     * @return true if the cursor is on a row
     * @exception SQLException if the RowSet is closed or has no data.
     */
    public boolean relative(int rows) throws SQLException {
        // checkUsable() runs first, so a closed or unpopulated RowSet throws. As with every cursor
        // move, cell updates not yet applied with updateRow() are dropped.
        checkUsable();
        // Remove all pending changes of the current row.
        if (hasPendingUpdate) {
            for (int i = 0; i < insertValues.length; i++) {
                pendingRow[i][0] = CELL_UNCHANGED;
                pendingRow[i][1] = null;
            }
            hasPendingUpdate = false;
        }
        if (rowCount <= 0 && !rowInserted() && !rowDeleted()) {
            throw new SQLException("[CachedRowSet]The CachedRowSet has no data.");
        }
        try {
            onInsertRow = false;
            checkCurrentRow();
            // After acceptChanges() has removed rows, entries are not skipped as deleted. The
            // cursor moves by the plain offset and must stay within size().
            if (rowsReordered) {
                // move only if the new position is within the rows
                if ((cursor + rows < size()) && (cursor + rows >= 0)) {
                    // execute positioning.
                    cursor += rows;
                } else {
                    // we are outside now.
                    return false;
                }
            } else {
                // Moving forward, each deleted entry among the next n entries lengthens the step
                // by one, and deleted rows at the target are then passed as well. For example,
                // with statuses [A, D, B, C], cursor 0 and relative(2), one deleted entry is found
                // and the cursor ends at 3 (C), the second visible row after A.
                int count = 0;
                // moving forward
                if (rows >= 0) {
                    // outside boundaries? then its trivial.
                    if ((cursor + rows) >= size()) {
                        return false;
                    }
                    // Count deleted rows
                    for (int i = 0; i < rows; i++) {
                        if (this.rows[cursor + i + 1][0] == ROW_DELETED) {
                            count++;
                        }
                    }
                    // Calculate new cursor.
                    cursor = cursor + rows + count;
                    // skip deleted rows at the new position
                    while (this.rows[cursor][0] == ROW_DELETED) {
                        cursor++;
                    }
                } else {
                    // moving backward
                    if ((cursor + rows) < 0) {
                        return (false);
                    }
                    // Moving backward mirrors this: each deleted entry among the n preceding
                    // entries lengthens the step, and deleted rows at the target are passed going
                    // down.
                    for (int i = (rows * -1); i > 0; i--) {
                        if (this.rows[cursor - i][0] == ROW_DELETED) {
                            count--;
                        }
                    }
                    // if we are outside.
                    if ((cursor + rows + count) < 0) {
                        return false;
                    }
                    int zwpos = cursor + rows + count;
                    while (this.rows[zwpos][0] == ROW_DELETED) {
                        zwpos--;
                        if (zwpos < 0) {
                            return false;
                        }
                    }
                    cursor = zwpos;
                }
            }
        } finally {
            // Listeners receive CURSOR_MOVED even when the move returns false or throws.
            notifyListeners(CURSOR_MOVED);
        }
        return (true);
    }

    /**
     * Discard the changes of the current row.
     *
     * @exception SQLException If this method is called on a closed RowSet or there is no current row
     */
    public void refreshRow() throws SQLException {
        // Changes already applied with updateRow() are discarded; pending cell updates in
        // pendingRow are not touched.
        checkUsable();
        checkCurrentRow();
        if (rowCount <= 0 && !onInsertRow && !rowInserted() && !rowDeleted()) {
            throw new SQLException("[CachedRowSet]The CachedRowSet has no data.");
        }
        // remove an inserted row from the count.
        if (rows[cursor][0] == ROW_INSERTED) {
            // An inserted row leaves both counts but stays in the array as an unmodified row.
            visibleRowCount--;
            rowCount--;
        }
        // With the change array gone, reads fall back to the original data and the ResultSet.
        rows[cursor][0] = ROW_UNMODIFIED;
        rows[cursor][1] = null;
        notifyListeners(ROW_CHANGED);
    }

    /**
     * Move the cursor to the previous row.
     *
     * @exception SQLException if the RowSet is closed
     */
    public boolean previous() throws SQLException {
        // Remove all pending changes of the current row.
        if (hasPendingUpdate) {
            for (int i = 0; i < insertValues.length; i++) {
                pendingRow[i][0] = CELL_UNCHANGED;
                pendingRow[i][1] = null;
            }
            hasPendingUpdate = false;
        }
        // isBeforeFirst() also runs checkUsable(), so a closed or unpopulated RowSet throws here.
        if (isBeforeFirst()) {
            return (false);
        }
        try {
            int i;
            onInsertRow = false;
            if (rowsReordered) {
                if (cursor > 0) {
                    cursor--;
                    return (true);
                }
                // ok, we are now before the first row
                cursor = -1;
                return (false);
            } else {
                // Deleted rows are passed going down. If none remains below, the cursor ends at
                // -1, the before-first position.
                i = cursor - 1;
                // skip delete rows
                while ((i >= 0) && (rows[i][0] == ROW_DELETED)) {
                    i--;
                }
                // before the first row
                if (i < 0) {
                    cursor = i;
                    return false;
                }
                cursor = i;
            }
        } finally {
            notifyListeners(CURSOR_MOVED);
        }
        return (true);
    }

    /**
     * Move the cursor to the next row.
     *
     * @exception SQLException if the RowSet is closed
     */
    public boolean next() throws SQLException {
        // Remove all pending changes of the current row.
        if (hasPendingUpdate) {
            // Cell updates not yet applied with updateRow() are dropped on every move.
            // isAfterLast() below also runs checkUsable(), so a closed or unpopulated RowSet
            // throws instead of returning false.
            for (int i = 0; i < insertValues.length; i++) {
                pendingRow[i][0] = CELL_UNCHANGED;
                pendingRow[i][1] = null;
            }
            hasPendingUpdate = false;
        }
        // we are after last
        if (isAfterLast()) {
            return (false);
        }
        try {
            int i;
            onInsertRow = false;
            // After removal by acceptChanges(), deleted marks are not skipped; the cursor just
            // advances and may end at rowCount.
            if (rowsReordered) {
                cursor++;
                if (cursor >= rowCount) {
                    return (false);
                }
                return (true);
            } else {
                i = cursor + 1;
                // skip delete rows
                while ((i < rowCount) && (rows[i][0] == ROW_DELETED)) {
                    i++;
                }
                // If only deleted rows remain, i has reached rowCount, which is the same
                // after-last position that afterLast() sets.
                if (i < rowCount) {
                    cursor = i;
                    return true;
                }
                // move after last, we are beyond the last row.
                cursor = i;

            }
        } finally {
            notifyListeners(CURSOR_MOVED);
        }
        return (false);
    }

    /**
     * Move the cursor to the insert row.
     * Values set with the updateXXX() methods on the insert row are
     * added to the RowSet with insertRow().
     */
    public void moveToInsertRow() {
        // Only a flag is set: the cursor keeps its index, so moveToCurrentRow() returns to the
        // same row. Values set here collect in insertValues.
        onInsertRow = true;
    }

    /**
     * Move to the current row.
     */
    public void moveToCurrentRow() {
        onInsertRow = false;
    }

    /**
     * Move the cursor to the last row.
     *
     * @exception SQLException if the RowSet is closed
     */
    public boolean last() throws SQLException {
        checkUsable();
        int i;
        // Remove all pending changes of the current row.
        if (hasPendingUpdate) {
            for (int j = 0; j < insertValues.length; j++) {
                pendingRow[j][0] = CELL_UNCHANGED;
                pendingRow[j][1] = null;
            }
            hasPendingUpdate = false;
        }
        // rowCount counts deleted rows too, so the scan below walks back to the last visible row.
        // If all rows are deleted, the cursor ends at -1 and false is returned.
        i = rowCount - 1;
        if (rowCount <= 0) {
            return false;
        }
        try {
            onInsertRow = false;
            if (!rowsReordered) {
                // skip delete rows
                while ((i >= 0) && (rows[i][0] == ROW_DELETED)) {
                    i--;
                }
            }
            cursor = i;
            if (i >= 0) {
                return true;
            }
        } finally {
            notifyListeners(CURSOR_MOVED);
        }
        return (false);
    }

    /**
     * Check to see if this <code>CachedRowSet</code> is read-only.
     *
     * @return true if the RowSet is read-only and false otherwise
     */
    public boolean isReadOnly() {
        return (readOnly);
    }

    /**
     * Is the cursor on the last row?
     *
     * @exception SQLException if the RowSet has been closed
     * @return true if the cursor is on the last row and false otherwise.
     */
    public boolean isLast() throws SQLException {
        checkUsable();
        int i = rowCount - 1;
        if (rowCount <= 0) {
            return false;
        }
        if (rowsReordered != true) {
            // skip delete rows
            while ((i >= 0) && (rows[i][0] == ROW_DELETED)) {
                i--;
            }
        } else {
            if (cursor == i) {
                return (true);
            }
            return false;
        }
        if (cursor == i) {
            return (true);
        }
        return (false);
    }

    /**
     * Determine if this Cursor is on the first row.
     *
     * @exception SQLException if rowSet was closed
     * @return true if on the first row and false otherwise
     */
    public boolean isFirst() throws SQLException {
        checkUsable();
        int i = 0;
        if (rowCount <= 0) {
            return false;
        }
        if (rowsReordered != true) {
            // skip delete rows
            while ((i < rowCount) && (rows[i][0] == ROW_DELETED)) {
                i++;
            }
        } else {
            if (cursor == 0) {
                return (true);
            }
            return (false);
        }
        if (cursor == i) {
            return (true);
        }
        return (false);
    }

    /**
     * Determine if this Cursor is before first row.
     *
     * @exception SQLException if rowSet was closed
     * @return true if before first row and false otherwise
     */
    public boolean isBeforeFirst() throws SQLException {
        checkUsable();
        int i = 0;
        // A RowSet with no rows is never before the first row.
        if (rowCount <= 0) {
            return false;
        }
        if (rowsReordered != true) {
            // skip delete rows
            while ((i < rowCount) && (rows[i][0] == ROW_DELETED)) {
                i++;
            }
        } else {
            if (cursor < 0) {
                return (true);
            }
            return (false);
        }
        // For example, with statuses [D, D, A] the first visible index is 2, so a cursor at 0 or 1
        // counts as before the first row.
        if (cursor < i) {
            return (true);
        }
        return (false);
    }

    /**
     * Determine if this Cursor is after last row.
     *
     * @exception SQLException if rowSet was closed
     * @return true if after last row and false otherwise
     */
    public boolean isAfterLast() throws SQLException {
        checkUsable();
        int i = rowCount - 1;
        if (rowCount <= 0) {
            return false;
        }
        if (rowsReordered != true) {
            // skip delete rows
            while ((i >= 0) && (rows[i][0] == ROW_DELETED)) {
                i--;
            }
        } else {
            if (cursor > i) {
                return (true);
            }
            return (false);

        }
        if (cursor > i) {
            return (true);
        }
        return (false);
    }

    /**
     * Insert the contents of the insert row into the RowSet.
     * Must be on the insert row when this method is called.
     *
     * @exception SQLException if not on insert row or the RowSet has been closed.
     */
    public void insertRow() throws SQLException {
        checkUsable();
        if (onInsertRow != true) {
            throw new SQLException("[CachedRowSet] Cursor is not at insert row. Move cursor Cursor to insert row first.");
        }
        {
            // reallocate rows
            Object[][] data = rows;
            // The array grows by one and the new row goes at the end: rowCount 4 becomes 5, and
            // the row lands at index 4. The cursor does not move.
            rows = new Object[++rowCount][2];
            System.arraycopy(data, 0, rows, 0, rowCount - 1);
            rows[rowCount - 1][0] = ROW_INSERTED;
            // A copy is stored because insertValues is cleared below and reused for the next
            // insert. Cells that were never set stay null. For inserted rows, hasCurrentRowValue()
            // counts null as a value, so such cells read as null and acceptChanges() leaves them
            // out of the INSERT.
            rows[rowCount - 1][1] = insertValues.clone();
            visibleRowCount++;
            for (int i = 0; i < insertValues.length; i++) {
                insertValues[i] = null;
            }
            notifyListeners(ROW_CHANGED);
            return;
        }
    }

    /**
     * Get the first warning reported by the ResultSet.
     *
     * @return The first SQLWarning or null
     */
    public SQLWarning getWarnings() throws SQLException {
        if (resultSet != null) {
            return resultSet.getWarnings();
        }
        return null;
    }

    /**
     * Gets the username for this JDBC <code>RowSet</code>.
     * @return The username property
     * @see #setUsername
     */
    public String getUsername() {
        return username;
    }

    /**
     * Gets the URL for this JDBC <code>CachedRowSet</code> object.
     * @return The url of the database.
     * @see #setUrl
     * @see #getPassword
     * @see #getUsername
     */
    public String getUrl() throws SQLException {
        // Once connected, the URL comes from the connection metadata, so a RowSet that connected
        // through a DataSource also reports one.
        if (connection == null) {
            return url;
        }
        return connection.getMetaData().getURL();
    }

    /**
     * Get a Unicode stream for a column.
     * @param columnIndex Column to read. The first column is number 1
     * @return The stream or NULL.
     * @exception SQLException if value not available
     * @see #getAsciiStream
     */
    public java.io.InputStream getUnicodeStream(int columnIndex) throws SQLException {
        checkUsable();
        checkCurrentRow();
        Object o = null;
        int realRow = mapRowIndex(cursor);
        boolean foundInMem = false;
        // first, look for a update value.
        if (hasPendingUpdate) {
            // ok, we have a updated value.
            if (pendingRow[columnIndex - 1][0].equals(CELL_UPDATED)) {
                if (pendingRow[columnIndex - 1][1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = pendingRow[columnIndex - 1][1];
                }
                foundInMem = true;
            }
        }
        // no updated value found
        if (!foundInMem) {
            if (hasCurrentRowValue(columnIndex - 1)) {
                if (((Object[])rows[cursor][1])[columnIndex - 1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = ((Object[])rows[cursor][1])[columnIndex - 1];
                }
            } else {
                if (hasOriginalValue(columnIndex - 1)) {
                    if (((Object[])originalRows[realRow][1])[columnIndex - 1] == NULL_VALUE) {
                        o = null;
                    } else {
                        o = ((Object[])originalRows[realRow][1])[columnIndex - 1];
                    }
                } else {
                    if (realRow < serverRowCount) {
                        resultSet.currentRow = realRow;
                        o = resultSet.getUnicodeStream(columnIndex);
                    } else {
                        o = null;
                    }
                }
            }
        }
        wasNull = (o == null);
        try {
            return (InputStream)o;
        } catch (ClassCastException ex) {
            throw new SQLException("[CachedRowSet] Can not convert " + o.getClass() + " to java.io.InputStream!");
        }
    }

    /**
     * Get a Unicode stream for a column.
     * @param columnName Column to read.
     * @return The stream or NULL.
     * @exception SQLException thrown if unable to read from the column
     * @see #getUnicodeStream
     */
    public java.io.InputStream getUnicodeStream(String columnName) throws SQLException {
        return getUnicodeStream(findColumn(columnName));
    }

    /**
     * Gets the <code>java.util.Map</code> object to be used by the next
     * population of the RowSet.
     * @return the current TypeMap
     * @exception SQLException If a database access error occurs
     * @see #setTypeMap
     */
    public Map getTypeMap() throws SQLException {
        if (connection != null) {
            return connection.getTypeMap();
        }
        return typeMap;
    }

    /**
     * Get the type of the ResultSet.
     *
     * @exception SQLException If a database access error occurs
     * @return The type
     * @see #setType
     */
    public int getType() throws SQLException {
        checkUsable();
        return resultSet.getType();
    }

    /**
     * Get the transaction isolation level.
     *
     * @return The transaction isolation level set with setTransactionIsolation() or TRANSACTION_READ_COMMITTED if not set.
     * @see #setTransactionIsolation
     */
    public int getTransactionIsolation() {
        // -1 means never set. READ_COMMITTED is reported then, while getConnection() leaves the
        // connection's level as it is.
        if (transactionIsolation == -1) {
            return Connection.TRANSACTION_READ_COMMITTED;
        }
        return transactionIsolation;
    }

    /**
     * Get the value of the designated column in the current row
     * of this <code>CachedRowSet</code> object as
     * a <code>java.sql.Timestamp</code> object.
     * @param columnIndex the first column is 1, the second is 2
     * @param cal the time zone and locale used to interpret the data
     * @return the parameter value; if the value is SQL <code>NULL</code>, the result is <code>null</code>
     * @exception SQLException if a database access error occurs
     * @see #getTimestamp
     */
    public java.sql.Timestamp getTimestamp(int columnIndex, java.util.Calendar cal) throws SQLException {
        // try to read column and to cast it.
        checkUsable();
        checkCurrentRow();
        Object o = null;
        // index of the row in the original data and the ResultSet
        int realRow = mapRowIndex(cursor);
        boolean foundInMem = false;
        // look for a update value
        if (hasPendingUpdate) {
            // ok, we have a updated value.
            if (pendingRow[columnIndex - 1][0].equals(CELL_UPDATED)) {
                if (pendingRow[columnIndex - 1][1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = pendingRow[columnIndex - 1][1];
                }
                foundInMem = true;
            }
        }
        // no updated value found
        if (!foundInMem) {
            if (hasCurrentRowValue(columnIndex - 1)) {
                if (((Object[])rows[cursor][1])[columnIndex - 1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = ((Object[])rows[cursor][1])[columnIndex - 1];
                }
            } else {
                if (hasOriginalValue(columnIndex - 1)) {
                    if (((Object[])originalRows[realRow][1])[columnIndex - 1] == NULL_VALUE) {
                        o = null;
                    } else {
                        o = ((Object[])originalRows[realRow][1])[columnIndex - 1];
                    }
                } else {
                    if (realRow < serverRowCount) {
                        resultSet.currentRow = realRow;
                        o = resultSet.getTimestamp(columnIndex, cal);
                    } else {
                        o = null;
                    }
                }
            }
        }
        wasNull = (o == null);
        try {
            return (java.sql.Timestamp)o;
        } catch (ClassCastException ex) {
            throw new SQLException("[CachedRowSet] Can not convert " + o.getClass() + " to java.sql.Timestamp!");
        }
    }

    /**
     * Get a Timestamp from a column.
     *
     * @param columnName column to read.
     * @exception SQLException thrown if unable to read from the column
     * @return the value or null
     * @see #getTimestamp
     */
    public java.sql.Timestamp getTimestamp(String columnName) throws SQLException {
        return getTimestamp(findColumn(columnName));
    }

    /**
     * Get the value of the designated column in the current row
     * of this <code>CachedRowSet</code> object as
     * a <code>java.sql.Timestamp</code> object.
     * @param columnName the name of the column
     * @param cal the time zone and locale used to interpret the data
     * @return the parameter value; if the value is SQL <code>NULL</code>, the result is <code>null</code>
     * @exception SQLException if a database access error occurs
     * @see #getTimestamp
     */
    public java.sql.Timestamp getTimestamp(String columnName, java.util.Calendar cal) throws SQLException {
        return getTimestamp(findColumn(columnName), cal);
    }

    /**
     * Get a Timestamp from a column.
     *
     * @param columnIndex Column to read, The first column is number 1
     * @exception SQLException thrown if unable to read from the column
     * @return the value or null
     * @see #getTimestamp
     */
    public java.sql.Timestamp getTimestamp(int columnIndex) throws SQLException {
        checkUsable();
        checkCurrentRow();
        Object o = null;
        // index of the row in the original data and the ResultSet
        int realRow = mapRowIndex(cursor);
        boolean foundInMem = false;
        // look for a update value
        if (hasPendingUpdate) {
            // ok, we have a updated value.
            if (pendingRow[columnIndex - 1][0].equals(CELL_UPDATED)) {
                if (pendingRow[columnIndex - 1][1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = pendingRow[columnIndex - 1][1];
                }
                foundInMem = true;
            }
        }
        // no updated value found
        if (!foundInMem) {
            if (hasCurrentRowValue(columnIndex - 1)) {
                if (((Object[])rows[cursor][1])[columnIndex - 1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = ((Object[])rows[cursor][1])[columnIndex - 1];
                }
            } else {
                if (hasOriginalValue(columnIndex - 1)) {
                    if (((Object[])originalRows[realRow][1])[columnIndex - 1] == NULL_VALUE) {
                        o = null;
                    } else {
                        o = ((Object[])originalRows[realRow][1])[columnIndex - 1];
                    }
                } else {
                    if (realRow < serverRowCount) {
                        resultSet.currentRow = realRow;
                        o = resultSet.getTimestamp(columnIndex);
                    } else {
                        o = null;
                    }
                }
            }
        }
        wasNull = (o == null);
        try {
            return (java.sql.Timestamp)o;
        } catch (ClassCastException ex) {
            throw new SQLException("[CachedRowSet] Can not convert " + o.getClass() + " to java.sql.Timestamp!");
        }
    }

    /**
     * Get the value of the designated column in the current row
     * of this <code>CachedRowSet</code> object as
     * a <code>java.sql.Time</code> object.
     * @param columnName the name of the column
     * @param cal the calendar used to interpret the time value
     * @return the parameter value; if the value is SQL <code>NULL</code>, the result is <code>null</code>
     * @exception SQLException if a database access error occurs
     * @see #getTime
     */
    public java.sql.Time getTime(String columnName, java.util.Calendar cal) throws SQLException {
        return getTime(findColumn(columnName), cal);
    }

    /**
     * Get a Time from a column.
     *
     * @param columnName column to read.
     * @exception SQLException thrown if unable to read from the column
     * @return the value or null
     * @see #getTime
     */
    public java.sql.Time getTime(String columnName) throws SQLException {
        return getTime(findColumn(columnName));
    }

    /**
     * Get a Time from a column.
     *
     * @param columnIndex Column to read, The first column is number 1
     * @return the value or null
     * @exception SQLException if database value could not be convertet into java.sql.Time
     * @see #getTime
     * @see #getTime( int columIndex, java.util.Calendar cal )
     */
    public java.sql.Time getTime(int columnIndex) throws SQLException {
        checkUsable();
        checkCurrentRow();
        Object o = null;
        // index of the row in the original data and the ResultSet
        int realRow = mapRowIndex(cursor);
        boolean foundInMem = false;
        // look for a update value
        if (hasPendingUpdate) {
            // ok, we have a updated value.
            if (pendingRow[columnIndex - 1][0].equals(CELL_UPDATED)) {
                if (pendingRow[columnIndex - 1][1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = pendingRow[columnIndex - 1][1];
                }
                foundInMem = true;
            }
        }
        // no updated value found
        if (!foundInMem) {
            if (hasCurrentRowValue(columnIndex - 1)) {
                if (((Object[])rows[cursor][1])[columnIndex - 1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = ((Object[])rows[cursor][1])[columnIndex - 1];
                }
            } else {
                if (hasOriginalValue(columnIndex - 1)) {
                    if (((Object[])originalRows[realRow][1])[columnIndex - 1] == NULL_VALUE) {
                        o = null;
                    } else {
                        o = ((Object[])originalRows[realRow][1])[columnIndex - 1];
                    }
                } else {
                    if (realRow < serverRowCount) {
                        resultSet.currentRow = realRow;
                        o = resultSet.getTime(columnIndex);
                    } else {
                        o = null;
                    }
                }
            }
        }
        wasNull = (o == null);
        try {
            return (java.sql.Time)o;
        } catch (ClassCastException ex) {
            throw new SQLException("[CachedRowSet] Can not convert " + o.getClass() + " to java.sql.Time!");
        }
    }

    /**
     * Get the value of the designated column in the current row
     * of this <code>CachedRowSet</code> object as
     * a <code>java.sql.Time</code> object.
     * @param columnIndex the first column is 1, the second is 2
     * @param cal the time zone and locale used to interpret the data
     * @return the parameter value
     * @exception SQLException if a database access error occurs
     * @see #getTime
     */
    public java.sql.Time getTime(int columnIndex, java.util.Calendar cal) throws SQLException {
        checkUsable();
        checkCurrentRow();
        Object o = null;
        // index of the row in the original data and the ResultSet
        int realRow = mapRowIndex(cursor);
        boolean foundInMem = false;
        // look for a update value
        if (hasPendingUpdate) {
            // ok, we have a updated value.
            if (pendingRow[columnIndex - 1][0].equals(CELL_UPDATED)) {
                if (pendingRow[columnIndex - 1][1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = pendingRow[columnIndex - 1][1];
                }
                foundInMem = true;
            }
        }
        // no updated value found
        try {
            if (!foundInMem) {
                if (hasCurrentRowValue(columnIndex - 1)) {
                    if (((Object[])rows[cursor][1])[columnIndex - 1] == NULL_VALUE) {
                        wasNull = true;
                        return null;
                    }
                    o = ((Object[])rows[cursor][1])[columnIndex - 1];
                } else {
                    if (hasOriginalValue(columnIndex - 1)) {
                        if (((Object[])originalRows[realRow][1])[columnIndex - 1] == NULL_VALUE) {
                            wasNull = true;
                            return null;
                        }
                        o = ((Object[])originalRows[realRow][1])[columnIndex - 1];
                    } else {
                        if (realRow < serverRowCount) {
                            resultSet.currentRow = realRow;
                            o = resultSet.getTime(columnIndex, cal);
                        } else {
                            o = null;
                        }
                    }
                }
            }
            wasNull = (o == null);
            return (java.sql.Time)o;
        } catch (ClassCastException ex) {
            throw new SQLException("[CachedRowSet] Can not convert Object to java.sql.Time!");
        }
    }

    /**
     * Get a String from a column.
     *
     * @param columnIndex Column to read, The first column is number 1
     * @return the value or null
     * @exception SQLException thrown if unable to read from the column
     */
    public String getString(int columnIndex) throws SQLException {
        checkUsable();
        checkCurrentRow();
        Object o = null;
        // index of the row in the original data and the ResultSet
        int realRow = mapRowIndex(cursor);
        // Values are looked up in this order: a pending update of this row, the row's change
        // array, the original data kept by acceptChanges(), and finally the ResultSet row at the
        // mapped index. Rows beyond serverRowCount, which are inserted rows, have no server data
        // and read as null. The NULL marker becomes null at every level.
        boolean foundInMem = false;
        // look for a update value
        if (hasPendingUpdate) {
            // ok, we have a updated value.
            if (pendingRow[columnIndex - 1][0].equals(CELL_UPDATED)) {
                if (pendingRow[columnIndex - 1][1] == NULL_VALUE) {
                    /* this represent the SQL null value */
                    o = null;
                } else {
                    o = pendingRow[columnIndex - 1][1];
                }
                foundInMem = true;
            }
        }
        // no updated value found
        if (!foundInMem) {
            if (hasCurrentRowValue(columnIndex - 1)) {
                if (((Object[])rows[cursor][1])[columnIndex - 1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = ((Object[])rows[cursor][1])[columnIndex - 1];
                }
            } else {
                if (hasOriginalValue(columnIndex - 1)) {
                    if (((Object[])originalRows[realRow][1])[columnIndex - 1] == NULL_VALUE) {
                        o = null;
                    } else {
                        o = ((Object[])originalRows[realRow][1])[columnIndex - 1];
                    }
                } else {
                    if (realRow < serverRowCount) {
                        // TdsResultSet reads from its currentRow, so that field is set to the mapped
                        // index right before each server read.
                        resultSet.currentRow = realRow;
                        o = resultSet.getString(columnIndex);
                    } else {
                        o = null;
                    }
                }
            }
        }
        wasNull = (o == null);
        if (wasNull) {
            return null;
        }
        // Any stored object is turned into text with toString(); an Integer 42 from the change
        // array gives "42".
        return (o.toString());
    }

    /**
     * Get a String from a column.
     *
     * @param columnName column to read.
     * @exception SQLException thrown if unable to read from the column
     * @return the value or null
     * @see #getString
     */
    public String getString(String columnName) throws SQLException {
        return getString(findColumn(columnName));
    }

    /**
     * Get the Statement that produced the ResultSet.
     *
     * @exception SQLException if execute() or populate() was not called before
     * @return The statement
     */
    public Statement getStatement() throws SQLException {
        if (statement == null) {
            throw new SQLException("[CachedRowSet]You need to call execute() or populate(...) before.");
        }
        return (statement);
    }

    /**
     * Get a Short from a column.
     *
     * @param columnIndex Column to read, The first column is number 1
     * @exception SQLException thrown if unable to read from the column
     * @return the column's value or 0.
     * @see #getString
     */
    public short getShort(int columnIndex) throws SQLException {
        checkUsable();
        checkCurrentRow();
        Number o = null;
        // index of the row in the original data and the ResultSet
        int realRow = mapRowIndex(cursor);
        boolean foundInMem = false;
        try {
            // look for a update value
            if (hasPendingUpdate) {
                // ok, we have a updated value.
                if (pendingRow[columnIndex - 1][0].equals(CELL_UPDATED)) {
                    if (pendingRow[columnIndex - 1][1] == NULL_VALUE) {
                        o = null;
                    } else {
                        o = (Number)pendingRow[columnIndex - 1][1];
                    }
                    foundInMem = true;
                }
            }
            // no updated value found
            if (!foundInMem) {
                if (hasCurrentRowValue(columnIndex - 1)) {
                    if (((Object[])rows[cursor][1])[columnIndex - 1] == NULL_VALUE) {
                        o = null;
                    } else {
                        o = (Number)((Object[])rows[cursor][1])[columnIndex - 1];
                    }
                } else {
                    if (hasOriginalValue(columnIndex - 1)) {
                        if (((Object[])originalRows[realRow][1])[columnIndex - 1] == NULL_VALUE) {
                            o = null;
                        } else {
                            o = (Number)((Object[])originalRows[realRow][1])[columnIndex - 1];
                        }
                    } else {
                        if (realRow < serverRowCount) {
                            resultSet.currentRow = realRow;
                            short returnValue = resultSet.getShort(columnIndex);
                            // On the server path, wasNull comes from the ResultSet and its
                            // primitive value is passed on unchanged.
                            wasNull = resultSet.wasNull();
                            return (returnValue);
                        } else {
                            wasNull = true;
                            return 0;
                        }
                    }
                }
            }
            // SQL NULL yields 0 with wasNull set, since a primitive cannot hold null.
            if (o == null) {
                wasNull = true;
                return 0;
            }
            wasNull = false;
            return o.shortValue();
        } catch (ClassCastException ex) {
            // A cached value that is not a Number, such as a String set with updateString(), ends
            // up here.
            throw new SQLException("[CachedRowSet] Can not convert Object to java.lang.Short!");
        }
    }

    /**
     * Get a Short from a column.
     *
     * @param columnName Column to read, the name of the column
     * @exception SQLException thrown if unable to read from the column
     * @return the column's value or 0.
     * @see #getString
     */
    public short getShort(String columnName) throws SQLException {
        return getShort(findColumn(columnName));
    }

    /**
     * Get the current row number.
     *
     * @return the row number or 0 if not on a row.
     * @exception SQLException if error occours.
     */
    public int getRow() throws SQLException {
        checkUsable();
        if ((onInsertRow == true) || isBeforeFirst() || isAfterLast()) {
            return (0);
        } else {
            // The number counts every entry, deleted ones included: with statuses [D, A], the
            // cursor on A reports 2.
            return (cursor + 1);
        }
    }

    /**
     * Get a Ref from a column.
     *
     * @param columnIndex Column to read, The first column is number 1
     * @return The java.sql.Ref object
     * @exception SQLException thrown if unable to read from the column
     * @see #setRef
     * @see #getString
     */
    public Ref getRef(int columnIndex) throws SQLException {
        checkUsable();
        checkCurrentRow();
        Object o = null;
        // index of the row in the original data and the ResultSet
        int realRow = mapRowIndex(cursor);
        boolean foundInMem = false;
        // look for a update value
        if (hasPendingUpdate) {
            // ok, we have a updated value.
            if (pendingRow[columnIndex - 1][0].equals(CELL_UPDATED)) {
                if (pendingRow[columnIndex - 1][1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = pendingRow[columnIndex - 1][1];
                }
                foundInMem = true;
            }
        }
        // no updated value found
        if (!foundInMem) {
            if (hasCurrentRowValue(columnIndex - 1)) {
                if (((Object[])rows[cursor][1])[columnIndex - 1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = ((Object[])rows[cursor][1])[columnIndex - 1];
                }
            } else {
                if (hasOriginalValue(columnIndex - 1)) {
                    if (((Object[])originalRows[realRow][1])[columnIndex - 1] == NULL_VALUE) {
                        o = null;
                    } else {
                        o = ((Object[])originalRows[realRow][1])[columnIndex - 1];
                    }
                } else {
                    if (realRow < serverRowCount) {
                        resultSet.currentRow = realRow;
                        o = resultSet.getRef(columnIndex);
                    } else {
                        o = null;
                    }
                }
            }
        }
        wasNull = (o == null);
        try {
            return (Ref)o;
        } catch (ClassCastException ex) {
            throw new SQLException("[CachedRowSet] Can not convert " + o.getClass() + " to java.sql.Ref!");
        }
    }

    /**
     * Get a Ref from a column.
     *
     * @param columnName column to read.
     * @exception SQLException thrown if unable to read from the column
     * @return The java.sql.Ref object
     * @see #setRef
     * @see #getRef
     */
    public Ref getRef(String columnName) throws SQLException {
        return getRef(findColumn(columnName));
    }

    /**
     * Get the queryTimeout.
     *
     * @return the queryTimeout from the <code>Statement</code>, else the value set with <code>setQueryTimeout( int timeout )</code> or 0.
     * @see #setQueryTimeout
     * @see java.sql.Statement#getQueryTimeout
     */
    public int getQueryTimeout() throws SQLException {
        // A live statement's value takes precedence. The stored value is reported only before
        // execute(), and -1 means unset.
        if (statement != null) {
            return statement.getQueryTimeout();
        }
        if (queryTimeout >= 0) {
            return queryTimeout;
        }
        return 0;
    }

    /**
     * Get the password passed to DriverManager.getConnection( String url, String username, String password ).
     * @return the password used for getting the connection
     * @see #setPassword
     */
    public String getPassword() {
        return password;
    }

    /**
     * Get a Java type from a column.
     *
     * @param columnName column to read.
     * @exception SQLException thrown if unable to read from the column
     * @return the value or null
     * @see #getObject
     */
    public Object getObject(String columnName) throws SQLException {
        return getObject(findColumn(columnName));
    }

    /**
     * Get a Java type from a column.
     * @param columnIndex Column to read, The first column is number 1
     *
     * @return the value or null
     * @exception SQLException thrown if unable to read from the column
     */
    public Object getObject(int columnIndex) throws SQLException {
        checkUsable();
        checkCurrentRow();
        // The range is checked up front, so an invalid index gives an SQLException stating the
        // valid range rather than an array error.
        if ((columnIndex <= 0) || (columnIndex > columnCount)) {
            throw new SQLException("[CachedRowSet] Invalide index! The index must be between 1 and " + columnCount);
        }
        Object returnValue = null;
        // index of the row in the original data and the ResultSet
        int realRow = mapRowIndex(cursor);
        // same as getCurrentValue(), the server value is loaded below
        checkCurrentRow();
        // needsServerFetch records whether the value must still be read from the ResultSet. It is
        // cleared first so a previous call cannot carry over into this one.
        needsServerFetch = false;
        if (isCellUpdated(columnIndex)) {
            returnValue = getPendingValue(columnIndex);
        } else {
            if ((columnIndex <= 0) || (columnIndex > columnCount)) {
                throw new SQLException("[CachedRowSet] Invalide index! The index must be between 1 and " + rows.length);
            }
            Object o = null;
            int valueRow = mapRowIndex(cursor);
            if (hasCurrentRowValue(columnIndex - 1)) {
                if (((Object[])rows[cursor][1])[columnIndex - 1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = ((Object[])rows[cursor][1])[columnIndex - 1];
                }
            } else {
                if (hasOriginalValue(columnIndex - 1)) {
                    if (((Object[])originalRows[valueRow][1])[columnIndex - 1] == NULL_VALUE) {
                        o = null;
                    } else {
                        o = ((Object[])originalRows[valueRow][1])[columnIndex - 1];
                    }
                } else {
                    // the value must be loaded from the ResultSet.
                    needsServerFetch = true;
                }
            }
            wasNull = (o == null);
            returnValue = o;
        }
        // Rows beyond serverRowCount have no server data and read as null.
        if (needsServerFetch) {
            if (realRow < serverRowCount) {
                checkUsable();
                resultSet.currentRow = realRow;
                returnValue = resultSet.getObject(columnIndex);
            } else {
                returnValue = null;
            }
        }
        wasNull = (returnValue == null);
        return (returnValue);
    }

    // true if the column of the current row has a pending update.
    private boolean isCellUpdated(int columnIndex) {
        // pendingRow is consulted only while a cell of the current row is pending.
        if (hasPendingUpdate) {
            // ok, we have a updated value.
            if (pendingRow[columnIndex - 1][0].equals(CELL_UPDATED)) {
                return (true);
            }
        }
        return (false);
    }

    // returns the pending value of the column without any check.
    private Object getPendingValue(int columnIndex) {
        // Callers check isCellUpdated() first; this reads the pair without bounds or flag checks.
        if (pendingRow[columnIndex - 1][1] == NULL_VALUE) {
            wasNull = true;
            return (null);
        }
        Object value = pendingRow[columnIndex - 1][1];
        wasNull = (value == null);
        return (value);
    }

    // reads the value of the column from memory; sets needsServerFetch if it must be loaded from the ResultSet.
    private Object getCurrentValue(int columnIndex) throws SQLException {
        checkCurrentRow();
        needsServerFetch = false;
        if (isCellUpdated(columnIndex)) {
            return (getPendingValue(columnIndex));
        }
        if ((columnIndex <= 0) || (columnIndex > columnCount)) {
            throw new SQLException("[CachedRowSet] Invalide index! The index must be between 1 and " + rows.length);
        }
        Object o = null;
        // index of the row in the original data and the ResultSet
        int realRow = mapRowIndex(cursor);
        if (hasCurrentRowValue(columnIndex - 1)) {
            if (((Object[])rows[cursor][1])[columnIndex - 1] == NULL_VALUE) {
                o = null;
            } else {
                o = ((Object[])rows[cursor][1])[columnIndex - 1];
            }
        } else {
            if (hasOriginalValue(columnIndex - 1)) {
                if (((Object[])originalRows[realRow][1])[columnIndex - 1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = ((Object[])originalRows[realRow][1])[columnIndex - 1];
                }
            } else {
                // the value must be loaded from the ResultSet.
                needsServerFetch = true;
            }
        }
        wasNull = (o == null);
        return (o);
    }

    /**
     * Get a Java type from a column.
     *
     * @param columnIndex column to read, The first column is number 1
     * @param map the type map.
     * @return the value or null
     * @exception SQLException thrown if unable to read from the column
     */
    public Object getObject(int columnIndex, Map map) throws SQLException {
        checkUsable();
        checkCurrentRow();
        Object o = null;
        // index of the row in the original data and the ResultSet
        int realRow = mapRowIndex(cursor);
        boolean foundInMem = false;
        // look for a update value
        if (hasPendingUpdate) {
            // ok, we have a updated value.
            if (pendingRow[columnIndex - 1][0].equals(CELL_UPDATED)) {
                if (pendingRow[columnIndex - 1][1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = pendingRow[columnIndex - 1][1];
                }
                foundInMem = true;
            }
        }
        // no updated value found
        if (!foundInMem) {
            if (hasCurrentRowValue(columnIndex - 1)) {
                if (((Object[])rows[cursor][1])[columnIndex - 1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = ((Object[])rows[cursor][1])[columnIndex - 1];
                }
            } else {
                if (hasOriginalValue(columnIndex - 1)) {
                    if (((Object[])originalRows[realRow][1])[columnIndex - 1] == NULL_VALUE) {
                        o = null;
                    } else {
                        o = ((Object[])originalRows[realRow][1])[columnIndex - 1];
                    }
                } else {
                    if (realRow < serverRowCount) {
                        resultSet.currentRow = realRow;
                        // The map is applied only to values read from the server; cached values
                        // are returned as stored.
                        o = resultSet.getObject(columnIndex, map);
                    } else {
                        o = null;
                    }
                }
            }
        }
        wasNull = (o == null);
        return (o);
    }

    /**
     * Get a Java type from a column.
     *
     * @param columnName column to read.
     * @param map the type map.
     * @exception SQLException thrown if unable to read from the column
     * @return the value or null
     * @see #setObject
     * @see #getObject
     */
    public Object getObject(String columnName, Map map) throws SQLException {
        return getObject(findColumn(columnName), map);
    }

    /**
     * Get the meta data for this RowSet.
     *
     * @return the meta data
     * @exception SQLException if the RowSet was closed
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        checkUsable();
        return resultSet.columnInfo;
    }

    /**
     * Get the maximum number of rows.
     *
     * @return The maximum number of rows or 0 if no limit exists.
     * @exception SQLException If a database access error occurs
     * @see #setMaxRows
     * @see java.sql.Statement#getMaxRows()
     */
    public int getMaxRows() throws SQLException {
        // A live statement's limit takes precedence; the stored -1 means no limit was set.
        if (statement != null) {
            return statement.getMaxRows();
        }
        if (maxRows >= 0) {
            return maxRows;
        }
        return 0;
    }

    /**
     * Get the maximum field size.
     *
     * @return The maximum field size in bytes.
     * @exception SQLException if a database error occurs
     * @see java.sql.Statement#getMaxFieldSize
     * @see #setMaxFieldSize
     */
    public int getMaxFieldSize() throws SQLException {
        if (statement != null) {
            return statement.getMaxFieldSize();
        }
        if (maxFieldSize >= 0) {
            return maxFieldSize;
        }
        return 0;
    }

    /**
     * Get a Long from a column.
     *
     * @param columnName column to read.
     * @exception SQLException thrown if unable to read from the column
     * @return the column's value or 0.
     * @see #setLong
     * @see #getString
     */
    public long getLong(String columnName) throws SQLException {
        return getLong(findColumn(columnName));
    }

    /**
     * Get a Long from a column.
     *
     * @param columnIndex Column to read, The first column is number 1
     * @exception SQLException thrown if unable to read from the column
     * @return the column's value or 0.
     * @see #setLong
     * @see #getString
     */
    public long getLong(int columnIndex) throws SQLException {
        checkUsable();
        checkCurrentRow();
        Number o = null;
        // index of the row in the original data and the ResultSet
        int realRow = mapRowIndex(cursor);
        boolean foundInMem = false;
        try {
            // look for a update value
            if (hasPendingUpdate) {
                // ok, we have a updated value.
                if (pendingRow[columnIndex - 1][0].equals(CELL_UPDATED)) {
                    if (pendingRow[columnIndex - 1][1] == NULL_VALUE) {
                        o = null;
                    } else {
                        o = (Number)pendingRow[columnIndex - 1][1];
                    }
                    foundInMem = true;
                }
            }
            // no updated value found
            if (!foundInMem) {
                if (hasCurrentRowValue(columnIndex - 1)) {
                    if (((Object[])rows[cursor][1])[columnIndex - 1] == NULL_VALUE) {
                        o = null;
                    } else {
                        o = (Number)((Object[])rows[cursor][1])[columnIndex - 1];
                    }
                } else {
                    if (hasOriginalValue(columnIndex - 1)) {
                        if (((Object[])originalRows[realRow][1])[columnIndex - 1] == NULL_VALUE) {
                            o = null;
                        } else {
                            o = (Number)((Object[])originalRows[realRow][1])[columnIndex - 1];
                        }
                    } else {
                        if (realRow < serverRowCount) {
                            resultSet.currentRow = realRow;
                            long returnValue = resultSet.getLong(columnIndex);
                            wasNull = resultSet.wasNull();
                            return (returnValue);
                        } else {
                            wasNull = true;
                            return 0;
                        }
                    }
                }
            }
            if (o == null) {
                wasNull = true;
                return 0L;
            }
            wasNull = false;
            return o.longValue();
        } catch (ClassCastException ex) {
            throw new SQLException("[CachedRowSet] Can not convert Object to Long!");
        }
    }

    /**
     * Get a Integer from a column.
     *
     * @param columnName Column to read.
     * @exception SQLException thrown if unable to read from the column
     * @return the column's value or 0.
     * @see #setInt
     * @see #getString
     */
    public int getInt(String columnName) throws SQLException {
        return getInt(findColumn(columnName));
    }

    /**
     * Get a Integer from a column.
     *
     * @param columnIndex Column to read, The first column is number 1
     * @return the column's value or 0.
     * @exception SQLException thrown if unable to read from the column
     * @see #setInt
     * @see #getString
     */
    public int getInt(int columnIndex) throws SQLException {
        checkUsable();
        checkCurrentRow();
        Number o = null;
        // index of the row in the original data and the ResultSet
        int realRow = mapRowIndex(cursor);
        boolean foundInMem = false;
        try {
            // look for a update value
            if (hasPendingUpdate) {
                // ok, we have a updated value.
                if (pendingRow[columnIndex - 1][0].equals(CELL_UPDATED)) {
                    if (pendingRow[columnIndex - 1][1] == NULL_VALUE) {
                        o = null;
                    } else {
                        o = (Number)pendingRow[columnIndex - 1][1];
                    }
                    foundInMem = true;
                }
            }
            // no updated value found
            if (!foundInMem) {
                if (hasCurrentRowValue(columnIndex - 1)) {
                    if (((Object[])rows[cursor][1])[columnIndex - 1] == NULL_VALUE) {
                        o = null;
                    } else {
                        o = (Number)((Object[])rows[cursor][1])[columnIndex - 1];
                    }
                } else {
                    if (hasOriginalValue(columnIndex - 1)) {
                        if (((Object[])originalRows[realRow][1])[columnIndex - 1] == NULL_VALUE) {
                            o = null;
                        } else {
                            o = (Number)((Object[])originalRows[realRow][1])[columnIndex - 1];
                        }
                    } else {
                        if (realRow < serverRowCount) {
                            resultSet.currentRow = realRow;
                            int returnValue = resultSet.getInt(columnIndex);
                            wasNull = resultSet.wasNull();
                            return (returnValue);
                        } else {
                            wasNull = true;
                            return 0;
                        }
                    }
                }
            }
            if (o == null) {
                wasNull = true;
                return 0;
            }
            wasNull = false;
            return o.intValue();
        } catch (ClassCastException ex) {
            throw new SQLException("[CachedRowSet] Can not convert Object to Integer!");
        }
    }

    /**
     * Get a Float from a column.
     *
     * @param columnIndex Column to read, The first column is number 1
     * @return the column's value or 0.
     * @exception SQLException thrown if unable to read from the column
     * @see #setFloat
     * @see #getString
     */
    public float getFloat(int columnIndex) throws SQLException {
        checkUsable();
        checkCurrentRow();
        Number o = null;
        // index of the row in the original data and the ResultSet
        int realRow = mapRowIndex(cursor);
        boolean foundInMem = false;
        try {
            // look for a update value
            if (hasPendingUpdate) {
                // ok, we have a updated value.
                if (pendingRow[columnIndex - 1][0].equals(CELL_UPDATED)) {
                    if (pendingRow[columnIndex - 1][1] == NULL_VALUE) {
                        o = null;
                    } else {
                        o = (Number)pendingRow[columnIndex - 1][1];
                    }
                    foundInMem = true;
                }
            }
            // no updated value found
            if (!foundInMem) {
                if (hasCurrentRowValue(columnIndex - 1)) {
                    if (((Object[])rows[cursor][1])[columnIndex - 1] == NULL_VALUE) {
                        o = null;
                    } else {
                        o = (Number)((Object[])rows[cursor][1])[columnIndex - 1];
                    }
                } else {
                    if (hasOriginalValue(columnIndex - 1)) {
                        if (((Object[])originalRows[realRow][1])[columnIndex - 1] == NULL_VALUE) {
                            o = null;
                        } else {
                            o = (Number)((Object[])originalRows[realRow][1])[columnIndex - 1];
                        }
                    } else {
                        if (realRow < serverRowCount) {
                            resultSet.currentRow = realRow;
                            float returnValue = resultSet.getFloat(columnIndex);
                            wasNull = resultSet.wasNull();
                            return (returnValue);
                        } else {
                            wasNull = true;
                            return 0.0f;
                        }
                    }
                }
            }
            if (o == null) {
                wasNull = true;
                return 0.0f;
            }
            wasNull = false;
            return o.floatValue();
        } catch (ClassCastException ex) {
            throw new SQLException("[CachedRowSet] Can not convert Object to Float!");
        }
    }

    /**
     * Get a Float from a column.
     *
     * @param columnName Column to read.
     * @exception SQLException thrown if unable to read from the column
     * @return the column's value or 0.
     * @see #setFloat
     * @see #getString
     */
    public float getFloat(String columnName) throws SQLException {
        return getFloat(findColumn(columnName));
    }

    /**
     * Get the fetch size.
     *
     * @exception SQLException if the RowSet is closed
     * @return The fetch size.
     * @see #setFetchSize
     */
    public int getFetchSize() throws SQLException {
        checkUsable();
        return resultSet.getFetchSize();
    }

    /**
     * Get the fetch direction for this result set.
     *
     * @exception SQLException if the RowSet is closed
     * @return The direction for processing rows.
     * @see #setFetchDirection
     */
    public int getFetchDirection() throws SQLException {
        checkUsable();
        return resultSet.getFetchDirection();
    }

    /**
     * Returns true if escape processing is done.
     * @return true if escape processing is done.
     * @see #setEscapeProcessing
     */
    public boolean getEscapeProcessing() {
        return escapeProcessing;
    }

    /**
     * Get a Double from a column.
     *
     * @param columnIndex Column to read, The first column is number 1
     * @return the column's value or 0.
     * @see #setDouble
     * @see #getString
     */
    public double getDouble(int columnIndex) throws SQLException {
        checkUsable();
        checkCurrentRow();
        Number o = null;
        // index of the row in the original data and the ResultSet
        int realRow = mapRowIndex(cursor);
        boolean foundInMem = false;
        try {
            // look for a update value
            if (hasPendingUpdate) {
                // ok, we have a updated value.
                if (pendingRow[columnIndex - 1][0].equals(CELL_UPDATED)) {
                    if (pendingRow[columnIndex - 1][1] == NULL_VALUE) {
                        o = null;
                    } else {
                        o = (Number)pendingRow[columnIndex - 1][1];
                    }
                    foundInMem = true;
                }
            }
            // no updated value found
            if (!foundInMem) {
                if (hasCurrentRowValue(columnIndex - 1)) {
                    if (((Object[])rows[cursor][1])[columnIndex - 1] == NULL_VALUE) {
                        o = null;
                    } else {
                        o = (Number)((Object[])rows[cursor][1])[columnIndex - 1];
                    }
                } else {
                    if (hasOriginalValue(columnIndex - 1)) {
                        if (((Object[])originalRows[realRow][1])[columnIndex - 1] == NULL_VALUE) {
                            o = null;
                        } else {
                            o = (Number)((Object[])originalRows[realRow][1])[columnIndex - 1];
                        }
                    } else {
                        if (realRow < serverRowCount) {
                            resultSet.currentRow = realRow;
                            double returnValue = resultSet.getDouble(columnIndex);
                            wasNull = resultSet.wasNull();
                            return (returnValue);
                        } else {
                            wasNull = true;
                            return 0.0;
                        }
                    }
                }
            }
            if (o == null) {
                wasNull = true;
                return 0.0;
            }
            wasNull = false;
            return o.doubleValue();
        } catch (ClassCastException ex) {
            throw new SQLException("[CachedRowSet] Can not convert Object to Double!");
        }
    }

    /**
     * Get a Double from a column.
     *
     * @param columnName Column to read.
     * @exception SQLException thrown if unable to read from the column
     * @return the column's value or 0.
     * @see #setDouble
     * @see #getString
     */
    public double getDouble(String columnName) throws SQLException {
        return getDouble(findColumn(columnName));
    }

    /**
     * Get a Date from a column.
     *
     * @param columnName column to read.
     * @exception SQLException thrown if unable to read from the column
     * @return the value or null
     * @see #getDate(int)
     */
    public java.sql.Date getDate(String columnName) throws SQLException {
        return getDate(findColumn(columnName));
    }

    /**
     * Get a Date from a column.
     *
     * @param columnIndex Column to read, The first column is number 1
     * @param cal Used to determine the time zone to create the Date object.
     * @return the value
     * @exception SQLException thrown if unable to read from the column
     */
    public java.sql.Date getDate(int columnIndex, java.util.Calendar cal) throws SQLException {
        checkUsable();
        checkCurrentRow();
        Object o = null;
        // index of the row in the original data and the ResultSet
        int realRow = mapRowIndex(cursor);
        boolean foundInMem = false;
        // look for a update value
        if (hasPendingUpdate) {
            // ok, we have a updated value.
            if (pendingRow[columnIndex - 1][0].equals(CELL_UPDATED)) {
                if (pendingRow[columnIndex - 1][1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = pendingRow[columnIndex - 1][1];
                }
                foundInMem = true;
            }
        }
        // no updated value found
        if (!foundInMem) {
            if (hasCurrentRowValue(columnIndex - 1)) {
                if (((Object[])rows[cursor][1])[columnIndex - 1] == NULL_VALUE) {
                    wasNull = true;
                    return null;
                }
                o = ((Object[])rows[cursor][1])[columnIndex - 1];
            } else {
                if (hasOriginalValue(columnIndex - 1)) {
                    if (((Object[])originalRows[realRow][1])[columnIndex - 1] == NULL_VALUE) {
                        wasNull = true;
                        return null;
                    }
                    o = ((Object[])originalRows[realRow][1])[columnIndex - 1];
                } else {
                    if (realRow < serverRowCount) {
                        resultSet.currentRow = realRow;
                        o = resultSet.getDate(columnIndex, cal);
                    } else {
                        o = null;
                    }
                }
            }
        }
        wasNull = (o == null);
        try {
            return (java.sql.Date)o;
        } catch (ClassCastException ex) {
            throw new SQLException("[CachedRowSet] Can not convert " + o.getClass() + " to java.sql.Date!");
        }
    }

    /**
     * Get a Date from a column.
     *
     * @param columnIndex Column to read, The first column is number 1
     * @return the value or null
     * @exception SQLException thrown if unable to read from the column
     * @see #getDate( int columnIndex, java.util.Calendar cal )
     */
    public java.sql.Date getDate(int columnIndex) throws SQLException {
        checkUsable();
        checkCurrentRow();
        Object o = null;
        // index of the row in the original data and the ResultSet
        int realRow = mapRowIndex(cursor);
        boolean foundInMem = false;
        // look for a update value
        if (hasPendingUpdate) {
            // ok, we have a updated value.
            if (pendingRow[columnIndex - 1][0].equals(CELL_UPDATED)) {
                if (pendingRow[columnIndex - 1][1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = pendingRow[columnIndex - 1][1];
                }
                foundInMem = true;
            }
        }
        // no updated value found
        if (!foundInMem) {
            if (hasCurrentRowValue(columnIndex - 1)) {
                if (((Object[])rows[cursor][1])[columnIndex - 1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = ((Object[])rows[cursor][1])[columnIndex - 1];
                }
            } else {
                if (hasOriginalValue(columnIndex - 1)) {
                    if (((Object[])originalRows[realRow][1])[columnIndex - 1] == NULL_VALUE) {
                        o = null;
                    } else {
                        o = ((Object[])originalRows[realRow][1])[columnIndex - 1];
                    }
                } else {
                    if (realRow < serverRowCount) {
                        resultSet.currentRow = realRow;
                        o = resultSet.getDate(columnIndex);
                    } else {
                        o = null;
                    }
                }
            }
        }
        wasNull = (o == null);
        try {
            return (java.sql.Date)o;
        } catch (ClassCastException ex) {
            throw new SQLException("[CachedRowSet] Can not convert " + o.getClass() + " to java.sql.Date!");
        }
    }

    /**
     * Get a Date from a column.
     *
     * @param columnName Column to read
     * @param cal Used to determine the time zone to create the Date object.
     * @return the value
     * @exception SQLException thrown if unable to read from the column
     * @see #getDate( int columnIndex, java.util.Calendar cal )
     */
    public java.sql.Date getDate(String columnName, java.util.Calendar cal) throws SQLException {
        return getDate(findColumn(columnName), cal);
    }

    /**
     * get the datasource name.
     *
     * @return the JNDI name of the DataSource
     * @see #setDataSourceName
     */
    public String getDataSourceName() {
        return dataSourceName;
    }

    /**
     * Get the name of the cursor.
     *
     * @return The name of the cursor
     * @exception SQLException if rowSet is closed or database error occours
     */
    public String getCursorName() throws SQLException {
        checkUsable();
        return resultSet.getCursorName();
    }

    /**
     * get the concurrency for this result set.
     *
     * @return The concurrency value for this result set
     * @exception SQLException if rowSet is closed or database error occours
     * @see #setConcurrency
     */
    public int getConcurrency() throws SQLException {
        checkUsable();
        return resultSet.getConcurrency();
    }

    /**
     * Gets the SQL command that is used by execute().
     * @return the SQL command
     * @see #setCommand
     */
    public String getCommand() {
        return command;
    }

    /**
     * Get a Clob  from a column.
     *
     * @param columnIndex Column to read, The first column is number 1
     * @exception SQLException thrown if unable to read from the column
     * @return Clob The column's value or null
     * @see #setClob
     * @see #getString
     */
    public Clob getClob(int columnIndex) throws SQLException {
        checkUsable();
        checkCurrentRow();
        Object o = null;
        // index of the row in the original data and the ResultSet
        int realRow = mapRowIndex(cursor);
        boolean foundInMem = false;
        // look for a update value
        if (hasPendingUpdate) {
            // ok, we have a updated value.
            if (pendingRow[columnIndex - 1][0].equals(CELL_UPDATED)) {
                if (pendingRow[columnIndex - 1][1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = pendingRow[columnIndex - 1][1];
                }
                foundInMem = true;
            }
        }
        // no updated value found
        if (!foundInMem) {
            if (hasCurrentRowValue(columnIndex - 1)) {
                if (((Object[])rows[cursor][1])[columnIndex - 1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = ((Object[])rows[cursor][1])[columnIndex - 1];
                }
            } else {
                if (hasOriginalValue(columnIndex - 1)) {
                    if (((Object[])originalRows[realRow][1])[columnIndex - 1] == NULL_VALUE) {
                        o = null;
                    } else {
                        o = ((Object[])originalRows[realRow][1])[columnIndex - 1];
                    }
                } else {
                    if (realRow < serverRowCount) {
                        resultSet.currentRow = realRow;
                        o = resultSet.getClob(columnIndex);
                    } else {
                        o = null;
                    }
                }
            }
        }
        wasNull = (o == null);
        try {
            return (Clob)o;
        } catch (ClassCastException ex) {
            throw new SQLException("[CachedRowSet] Can not convert " + o.getClass() + " to java.sql.Clob!");
        }
    }

    /**
     * Get a Clob from a column.
     *
     * @param columnName column to read.
     * @exception SQLException thrown if unable to read from the column
     * @return The column's value or null.
     * @see #setClob
     * @see #getString
     */
    public Clob getClob(String columnName) throws SQLException {
        return getClob(findColumn(columnName));
    }

    /**
     * Get a Character Stream for a column.
     *
     * @param columnIndex Column to read.
     * @return The stream or NULL
     * @exception SQLException thrown if unable to read from the column
     * @see #getAsciiStream
     * @see #getString
     */
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        checkUsable();
        checkCurrentRow();
        Object o = null;
        // index of the row in the original data and the ResultSet
        int realRow = mapRowIndex(cursor);
        boolean foundInMem = false;
        // look for a update value
        if (hasPendingUpdate) {
            // ok, we have a updated value.
            if (pendingRow[columnIndex - 1][0].equals(CELL_UPDATED)) {
                if (pendingRow[columnIndex - 1][1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = pendingRow[columnIndex - 1][1];
                }
                foundInMem = true;
            }
        }
        // no updated value found
        if (!foundInMem) {
            if (hasCurrentRowValue(columnIndex - 1)) {
                if (((Object[])rows[cursor][1])[columnIndex - 1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = ((Object[])rows[cursor][1])[columnIndex - 1];
                }
            } else {
                if (hasOriginalValue(columnIndex - 1)) {
                    if (((Object[])originalRows[realRow][1])[columnIndex - 1] == NULL_VALUE) {
                        o = null;
                    } else {
                        o = ((Object[])originalRows[realRow][1])[columnIndex - 1];
                    }
                } else {
                    if (realRow < serverRowCount) {
                        resultSet.currentRow = realRow;
                        o = resultSet.getCharacterStream(columnIndex);
                    } else {
                        o = null;
                    }
                }
            }
        }
        wasNull = (o == null);
        try {
            return (Reader)o;
        } catch (ClassCastException ex) {
            throw new SQLException("[CachedRowSet] Can not convert " + o.getClass() + " to java.io.Reader!");
        }
    }

    /**
     * Get a Character Stream for a column.
     *
     * @param columnName column to read.
     * @return The stream or NULL.
     * @exception SQLException if column name not found or unreadable.
     * @see #getAsciiStream
     * @see #getString
     */
    public Reader getCharacterStream(String columnName) throws SQLException {
        return getCharacterStream(findColumn(columnName));
    }

    /**
     * Get an Bytes from a column.
     *
     * @param columnIndex Column to read, The first column is number 1
     * @exception SQLException thrown if unable to read from the column
     * @return the value or null
     * @see #setBytes
     * @see #getString
     */
    public byte[] getBytes(int columnIndex) throws SQLException {
        checkUsable();
        checkCurrentRow();
        Object o = null;
        // index of the row in the original data and the ResultSet
        int realRow = mapRowIndex(cursor);
        boolean foundInMem = false;
        // look for a update value
        if (hasPendingUpdate) {
            // ok, we have a updated value.
            if (pendingRow[columnIndex - 1][0].equals(CELL_UPDATED)) {
                if (pendingRow[columnIndex - 1][1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = pendingRow[columnIndex - 1][1];
                }
                foundInMem = true;
            }
        }
        // no updated value found
        if (!foundInMem) {
            if (hasCurrentRowValue(columnIndex - 1)) {
                if (((Object[])rows[cursor][1])[columnIndex - 1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = ((Object[])rows[cursor][1])[columnIndex - 1];
                }
            } else {
                if (hasOriginalValue(columnIndex - 1)) {
                    if (((Object[])originalRows[realRow][1])[columnIndex - 1] == NULL_VALUE) {
                        o = null;
                    } else {
                        o = ((Object[])originalRows[realRow][1])[columnIndex - 1];
                    }
                } else {
                    if (realRow < serverRowCount) {
                        resultSet.currentRow = realRow;
                        o = resultSet.getBytes(columnIndex);
                    } else {
                        o = null;
                    }
                }
            }
        }
        wasNull = (o == null);
        try {
            return (byte[])o;
        } catch (ClassCastException ex) {
            throw new SQLException("[CachedRowSet] Can not convert " + o.getClass() + " to byte[]!");
        }
    }

    /**
     * Get the bytes from a column.
     * @param columnName Column to read.
     * @exception SQLException thrown if unable to read from the column
     * @return the column's value or null.
     * @see #setBytes
     * @see #getObject
     */
    public byte[] getBytes(String columnName) throws SQLException {
        return getBytes(findColumn(columnName));
    }

    /**
     * Get a Byte from a column.
     * @param columnName Column to read.
     * @exception SQLException thrown if unable to read from the column
     * @return the column's value or 0.
     * @see #setByte
     * @see #getObject
     */
    public byte getByte(String columnName) throws SQLException {
        return getByte(findColumn(columnName));
    }

    /**
     * Get a Byte from a column.
     * @param columnIndex Column to read, The first column is number 1
     * @return the column's value or 0.
     * @exception SQLException thrown if unable to read from the column
     * @see #setByte
     * @see #getString
     */
    public byte getByte(int columnIndex) throws SQLException {
        checkUsable();
        checkCurrentRow();
        Object o = null;
        // index of the row in the original data and the ResultSet
        int realRow = mapRowIndex(cursor);
        boolean foundInMem = false;
        // look for a update value
        if (hasPendingUpdate) {
            // ok, we have a updated value.
            if (pendingRow[columnIndex - 1][0].equals(CELL_UPDATED)) {
                if (pendingRow[columnIndex - 1][1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = pendingRow[columnIndex - 1][1];
                }
                foundInMem = true;
            }
        }
        // no updated value found
        if (!foundInMem) {
            if (hasCurrentRowValue(columnIndex - 1)) {
                if (((Object[])rows[cursor][1])[columnIndex - 1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = ((Object[])rows[cursor][1])[columnIndex - 1];
                }
            } else {
                if (hasOriginalValue(columnIndex - 1)) {
                    if (((Object[])originalRows[realRow][1])[columnIndex - 1] == NULL_VALUE) {
                        o = null;
                    } else {
                        o = ((Object[])originalRows[realRow][1])[columnIndex - 1];
                    }
                } else {
                    if (realRow < serverRowCount) {
                        resultSet.currentRow = realRow;
                        byte returnValue = resultSet.getByte(columnIndex);
                        wasNull = resultSet.wasNull();
                        return (returnValue);
                    } else {
                        wasNull = true;
                        return 0;
                    }
                }
            }
        }
        try {
            if (o == null) {
                wasNull = true;
                return 0;
            }
            wasNull = false;
            return ((Number)o).byteValue();
        } catch (ClassCastException ex) {
            throw new SQLException("[CachedRowSet] Can not convert " + o.getClass() + " to java.lang.Byte!");
        }
    }

    /**
     * Get a Boolean from a column.
     *
     * @param columnIndex Column to read, The first column is number 1
     * @exception SQLException thrown if unable to read from the column
     * @return the column's value or false.
     * @see #setBoolean
     * @see #getString
     */
    public boolean getBoolean(int columnIndex) throws SQLException {
        checkUsable();
        checkCurrentRow();
        Object o = null;
        // index of the row in the original data and the ResultSet
        int realRow = mapRowIndex(cursor);
        boolean foundInMem = false;
        // look for a update value
        if (hasPendingUpdate) {
            // ok, we have a updated value.
            if (pendingRow[columnIndex - 1][0].equals(CELL_UPDATED)) {
                if (pendingRow[columnIndex - 1][1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = pendingRow[columnIndex - 1][1];
                }
                foundInMem = true;
            }
        }
        // no updated value found
        if (!foundInMem) {
            if (hasCurrentRowValue(columnIndex - 1)) {
                if (((Object[])rows[cursor][1])[columnIndex - 1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = ((Object[])rows[cursor][1])[columnIndex - 1];
                }
            } else {
                if (hasOriginalValue(columnIndex - 1)) {
                    if (((Object[])originalRows[realRow][1])[columnIndex - 1] == NULL_VALUE) {
                        o = null;
                    } else {
                        o = ((Object[])originalRows[realRow][1])[columnIndex - 1];
                    }
                } else {
                    if (realRow < serverRowCount) {
                        resultSet.currentRow = realRow;
                        boolean returnValue = resultSet.getBoolean(columnIndex);
                        wasNull = resultSet.wasNull();
                        return (returnValue);
                    } else {
                        wasNull = true;
                        return false;
                    }
                }
            }
        }
        try {
            if (o == null) {
                wasNull = true;
                return false;
            }
            wasNull = false;
            // Cached values must be Boolean objects; numbers are not converted.
            return ((Boolean)o).booleanValue();
        } catch (ClassCastException ex) {
            throw new SQLException("[CachedRowSet] Can not convert " + o.getClass() + " to java.lang.Boolean!");
        }
    }

    /**
     * Get a Boolean from a column.
     *
     * @param columnName Column to read.
     * @exception SQLException thrown if unable to read from the column
     * @return the column's value or false.
     * @see #setBoolean
     * @see #getString
     */
    public boolean getBoolean(String columnName) throws SQLException {
        return getBoolean(findColumn(columnName));
    }

    /**
     * Get an Blob from a column.
     *
     * @param columnIndex Column to read, The first column is number 1
     * @exception SQLException thrown if unable to read from the column
     * @return the Blob or null
     * @see #setBlob
     * @see #getString
     */
    public Blob getBlob(int columnIndex) throws SQLException {
        checkUsable();
        checkCurrentRow();
        Object o = null;
        // index of the row in the original data and the ResultSet
        int realRow = mapRowIndex(cursor);
        boolean foundInMem = false;
        // look for a update value
        if (hasPendingUpdate) {
            // ok, we have a updated value.
            if (pendingRow[columnIndex - 1][0].equals(CELL_UPDATED)) {
                if (pendingRow[columnIndex - 1][1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = pendingRow[columnIndex - 1][1];
                }
                foundInMem = true;
            }
        }
        // no updated value found
        if (!foundInMem) {
            if (hasCurrentRowValue(columnIndex - 1)) {
                if (((Object[])rows[cursor][1])[columnIndex - 1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = ((Object[])rows[cursor][1])[columnIndex - 1];
                }
            } else {
                if (hasOriginalValue(columnIndex - 1)) {
                    if (((Object[])originalRows[realRow][1])[columnIndex - 1] == NULL_VALUE) {
                        o = null;
                    } else {
                        o = ((Object[])originalRows[realRow][1])[columnIndex - 1];
                    }
                } else {
                    if (realRow < serverRowCount) {
                        resultSet.currentRow = realRow;
                        o = resultSet.getBlob(columnIndex);
                    } else {
                        o = null;
                    }
                }
            }
        }
        wasNull = (o == null);
        try {
            return (Blob)o;
        } catch (ClassCastException ex) {
            throw new SQLException("[CachedRowSet] Can not convert " + o.getClass() + " to java.sql.Blob!");
        }
    }

    /**
     * Get an Blob from a column.
     *
     * @param columnName column to read.
     * @exception SQLException thrown if unable to read from the column
     * @return the Blob or null
     * @see #setBlob
     * @see #getBlob
     */
    public Blob getBlob(String columnName) throws SQLException {
        return getBlob(findColumn(columnName));
    }

    /**
     * Get a binary stream from a column.
     *
     * @param columnName Column to read.
     * @return The InputStream or NULL.
     * @exception SQLException thrown if unable to read from the column
     * @see #getBinaryStream
     * @see #getString
     */
    public java.io.InputStream getBinaryStream(String columnName) throws SQLException {
        return getBinaryStream(findColumn(columnName));
    }

    /**
     * Get a binary stream from a column.
     *
     * @param columnIndex Column to read.
     * @return The InputStream or NULL
     * @exception SQLException thrown if unable to read from the column
     * @see #getBinaryStream
     * @see #getString
     */
    public java.io.InputStream getBinaryStream(int columnIndex) throws SQLException {
        checkUsable();
        checkCurrentRow();
        Object o = null;
        // index of the row in the original data and the ResultSet
        int realRow = mapRowIndex(cursor);
        boolean foundInMem = false;
        // look for a update value
        if (hasPendingUpdate) {
            // ok, we have a updated value.
            if (pendingRow[columnIndex - 1][0].equals(CELL_UPDATED)) {
                if (pendingRow[columnIndex - 1][1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = pendingRow[columnIndex - 1][1];
                }
                foundInMem = true;
            }
        }
        // no updated value found
        if (!foundInMem) {
            if (hasCurrentRowValue(columnIndex - 1)) {
                if (((Object[])rows[cursor][1])[columnIndex - 1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = ((Object[])rows[cursor][1])[columnIndex - 1];
                }
            } else {
                if (hasOriginalValue(columnIndex - 1)) {
                    if (((Object[])originalRows[realRow][1])[columnIndex - 1] == NULL_VALUE) {
                        o = null;
                    } else {
                        o = ((Object[])originalRows[realRow][1])[columnIndex - 1];
                    }
                } else {
                    if (realRow < serverRowCount) {
                        resultSet.currentRow = realRow;
                        o = resultSet.getBinaryStream(columnIndex);
                    } else {
                        o = null;
                    }
                }
            }
        }
        wasNull = (o == null);
        try {
            return (InputStream)o;
        } catch (ClassCastException ex) {
            throw new SQLException("[CachedRowSet] Can not convert " + o.getClass() + " to java.io.InputStream!");
        }
    }

    /**
     * Get a BigDecimal from a column with the given scale.
     *
     * @param columnIndex column to read.
     * @param scale The scale ( the number of digits to the right of the decimal point )
     * @exception SQLException thrown if unable to read from the column
     * @return BigDecimal with the given scale or null.
     * @see #setBigDecimal
     * @see #getBigDecimal
     */
    public java.math.BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        BigDecimal zw;
        // setScale throws ArithmeticException when digits must be dropped: 2.50 to scale 1 gives
        // 2.5, but 2.55 to scale 1 fails.
        if ((zw = getBigDecimal(columnIndex)) != null) {
            wasNull = false;
            zw = zw.setScale(scale);
        } else {
            wasNull = true;
        }
        return (zw);
    }

    /**
     * Get a BigDecimal from a column with the given scale.
     *
     * @param columnName column to read.
     * @param scale The scale ( the number of digits to the right of the decimal point )
     * @exception SQLException thrown if unable to read from the column
     * @return BigDecimal with the given scale or null.
     * @see #setBigDecimal
     * @see #getBigDecimal
     */
    public java.math.BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
        return getBigDecimal(findColumn(columnName), scale);
    }

    /**
     * Get an BigDecimal from a column.
     *
     * @param columnName column to read.
     * @exception SQLException thrown if unable to read from the column
     * @return the column's value or null.
     * @see #setBigDecimal
     * @see #getObject
     */
    public java.math.BigDecimal getBigDecimal(String columnName) throws SQLException {
        return getBigDecimal(findColumn(columnName));
    }

    /**
     * Get an BigDecimal from a column.
     *
     * @param columnIndex Column to read, The first column is number 1
     * @exception SQLException thrown if unable to read from the column
     * @return the column's value or null.
     * @see #setBigDecimal
     * @see #getObject
     */
    public java.math.BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        checkUsable();
        checkCurrentRow();
        Object o = null;
        // index of the row in the original data and the ResultSet
        int realRow = mapRowIndex(cursor);
        boolean foundInMem = false;
        // look for a update value
        if (hasPendingUpdate) {
            // ok, we have a updated value.
            if (pendingRow[columnIndex - 1][0].equals(CELL_UPDATED)) {
                if (pendingRow[columnIndex - 1][1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = pendingRow[columnIndex - 1][1];
                }
                foundInMem = true;
            }
        }
        // no updated value found
        if (!foundInMem) {
            if (hasCurrentRowValue(columnIndex - 1)) {
                if (((Object[])rows[cursor][1])[columnIndex - 1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = ((Object[])rows[cursor][1])[columnIndex - 1];
                }
            } else {
                if (hasOriginalValue(columnIndex - 1)) {
                    if (((Object[])originalRows[realRow][1])[columnIndex - 1] == NULL_VALUE) {
                        o = null;
                    } else {
                        o = ((Object[])originalRows[realRow][1])[columnIndex - 1];
                    }
                } else {
                    if (realRow < serverRowCount) {
                        resultSet.currentRow = realRow;
                        o = resultSet.getBigDecimal(columnIndex);
                    } else {
                        o = null;
                    }
                }
            }
        }
        wasNull = (o == null);
        try {
            return (java.math.BigDecimal)o;
        } catch (ClassCastException ex) {
            throw new SQLException("[CachedRowSet] Can not convert " + o.getClass() + " to java.math.BigDecimal!");
        }
    }

    /**
     * Get an Ascii stream from a column.
     *
     * @param columnIndex Column to read.
     * @return The ascii stream or NULL
     * @exception SQLException thrown if unable to read from the column
     * @see #setAsciiStream
     * @see #getString
     */
    public java.io.InputStream getAsciiStream(int columnIndex) throws SQLException {
        checkUsable();
        checkCurrentRow();
        Object o = null;
        // index of the row in the original data and the ResultSet
        int realRow = mapRowIndex(cursor);
        boolean foundInMem = false;
        // look for a update value
        if (hasPendingUpdate) {
            // ok, we have a updated value.
            if (pendingRow[columnIndex - 1][0].equals(CELL_UPDATED)) {
                if (pendingRow[columnIndex - 1][1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = pendingRow[columnIndex - 1][1];
                }
                foundInMem = true;
            }
        }
        // no updated value found
        if (!foundInMem) {
            if (hasCurrentRowValue(columnIndex - 1)) {
                if (((Object[])rows[cursor][1])[columnIndex - 1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = ((Object[])rows[cursor][1])[columnIndex - 1];
                }
            } else {
                if (hasOriginalValue(columnIndex - 1)) {
                    if (((Object[])originalRows[realRow][1])[columnIndex - 1] == NULL_VALUE) {
                        o = null;
                    } else {
                        o = ((Object[])originalRows[realRow][1])[columnIndex - 1];
                    }
                } else {
                    if (realRow < serverRowCount) {
                        resultSet.currentRow = realRow;
                        o = resultSet.getAsciiStream(columnIndex);
                    } else {
                        o = null;
                    }
                }
            }
        }
        wasNull = (o == null);
        try {
            return (InputStream)o;
        } catch (ClassCastException ex) {
            throw new SQLException("[CachedRowSet] Can not convert " + o.getClass() + " to java.io.InputStream!");
        }
    }

    /**
     * Get an Ascii stream from a column.
     *
     * @param columnName column to read.
     * @return The ascii stream or NULL.
     * @exception SQLException if column name not found or unreadable.
     * @see #setAsciiStream
     * @see #getString
     */
    public java.io.InputStream getAsciiStream(String columnName) throws SQLException {
        return getAsciiStream(findColumn(columnName));
    }

    /**
     * Get an array from a column.
     *
     * @param columnIndex Column to read, The first column is number 1
     * @exception SQLException thrown if unable to read from the column
     * @return the column's value or null.
     * @see #setArray
     * @see #getString
     */
    public Array getArray(int columnIndex) throws SQLException {
        checkUsable();
        checkCurrentRow();
        Object o = null;
        // index of the row in the original data and the ResultSet
        int realRow = mapRowIndex(cursor);
        boolean foundInMem = false;
        // look for a update value
        if (hasPendingUpdate) {
            // ok, we have a updated value.
            if (pendingRow[columnIndex - 1][0].equals(CELL_UPDATED)) {
                if (pendingRow[columnIndex - 1][1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = pendingRow[columnIndex - 1][1];
                }
                foundInMem = true;
            }
        }
        // no updated value found
        if (!foundInMem) {
            if (hasCurrentRowValue(columnIndex - 1)) {
                if (((Object[])rows[cursor][1])[columnIndex - 1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = ((Object[])rows[cursor][1])[columnIndex - 1];
                }
            } else {
                if (hasOriginalValue(columnIndex - 1)) {
                    if (((Object[])originalRows[realRow][1])[columnIndex - 1] == NULL_VALUE) {
                        o = null;
                    } else {
                        o = ((Object[])originalRows[realRow][1])[columnIndex - 1];
                    }
                } else {
                    if (realRow < serverRowCount) {
                        resultSet.currentRow = realRow;
                        o = resultSet.getArray(columnIndex);
                    } else {
                        o = null;
                    }
                }
            }
        }
        wasNull = (o == null);
        try {
            return (Array)o;
        } catch (ClassCastException ex) {
            throw new SQLException("[CachedRowSet] Can not convert " + o.getClass() + " to java.sql.Array!");
        }
    }

    /**
     * Get an array from a column.
     *
     * @param columnName column name.
     * @exception SQLException thrown if unable to read from the column
     * @return the column's value or null.
     * @see #setArray
     * @see #getArray
     */
    public Array getArray(String columnName) throws SQLException {
        return getArray(findColumn(columnName));
    }

    /**
     * Move the cursor to the first row.
     *
     * @exception SQLException if the RowSet is closed
     */
    public boolean first() throws SQLException {
        checkUsable();
        int i = 0;
        // Remove all pending changes
        if (hasPendingUpdate) {
            for (int j = 0; j < insertValues.length; j++) {
                pendingRow[j][0] = CELL_UNCHANGED;
                pendingRow[j][1] = null;
            }
            hasPendingUpdate = false;
        }
        if (rowCount <= 0) {
            return false;
        }
        try {
            onInsertRow = false;
            // After removal by acceptChanges(), there are no deleted marks to skip, so the first
            // entry is the first row.
            if (rowsReordered) {
                cursor = 0;
                return (true);
            }
            // skip delete rows
            while ((i >= 0) && (i < rowCount) && (rows[i][0] == ROW_DELETED)) {
                i++;
            }
            // no more
            if (i >= rowCount) {
                // Every row is marked deleted: the cursor keeps its position and false is
                // returned.
                return false;
            }
            cursor = i;
        } finally {
            notifyListeners(CURSOR_MOVED);
        }
        return (true);
    }

    /**
     * Map the given column name to its column index.
     * The name is not case sensitive.
     * @param columnName the name of the column you wish to get
     * @return the int index for that column
     * @exception SQLException if the RowSet is not usable or the column name is not found
     */
    public int findColumn(String columnName) throws SQLException {
        checkUsable();
        // A case-insensitive linear search; if names repeat, the first matching column wins.
        // SQLState S0022 marks an unknown column.
        for (int i = 0; i < columnCount; i++) {
            if (columnNames[i].equalsIgnoreCase(columnName)) {
                return i + 1;
            }
        }
        throw new SQLException("[CachedRowSet]Column '" + columnName + "' not found.", "S0022");
    }

    /**
     * Execute the command and fill the RowSet with the result.
     *
     * @exception SQLException if a database access error occurs
     */
    public void execute() throws SQLException {
        // getConnection() reuses a supplied connection or opens one through the DataSource name or
        // the URL. It throws if neither is set.
        getConnection();
        Statement stmt;
        // A PreparedStatement is used only when parameters were set; otherwise the command runs as
        // a plain query.
        if (params.size() > 0) {
            stmt = connection.prepareStatement(command);
        } else {
            stmt = connection.createStatement();
        }
        boolean executed = false;
        try {
        // -1 means no limit was set, so the statement keeps its own default.
        if (maxRows >= 0) {
            stmt.setMaxRows(maxRows);
        }
        if (queryTimeout >= 0) {
            stmt.setQueryTimeout(queryTimeout);
        }
        if (maxFieldSize >= 0) {
            stmt.setMaxFieldSize(maxFieldSize);
        }
        stmt.setEscapeProcessing(escapeProcessing);
        // For prepared statements, assign all values.
        ResultSet rs;
        if (params.size() > 0) {
            // savedParams now refers to the same Vector as params, not to a copy, so
            // clearParameters() empties both.
            savedParams = params;
            PreparedStatement pstmt = (PreparedStatement)stmt;
            Object[] m = getParams();
            // Each slot is either a plain value or an Object[] built by the setters (see
            // addParameter()). Element 0 is the value; element 1 is a Calendar, a length or an SQL
            // type.
            for (int i = 0; i < m.length; i++) {
                Object o = null;
                Object[] d = null;
                if (!((o = m[i]) instanceof Object[])) {
                    pstmt.setObject(i + 1, o);
                    continue;
                }
                d = (Object[])o;
                int length = d.length;
                Object value = d[0];
                Object type = d[1];
                // Standard signature.
                if (length == 2) {
                    // Two elements: a null value means setNull with the type. A Calendar selects
                    // the date, time or timestamp setter by the value's class. A Reader takes
                    // element 1 as its length. Anything else takes element 1 as an SQL type.
                    if (value == null) {
                        pstmt.setNull(i + 1, ((Number)type).intValue());
                        continue;
                    }
                    if (type instanceof Calendar) {
                        if (value instanceof Date) {
                            pstmt.setDate(i + 1, (Date)value, (Calendar)type);
                        } else
                        if (value instanceof Time) {
                            pstmt.setTime(i + 1, (Time)value, (Calendar)type);
                        } else
                        if (value instanceof Timestamp) {
                            pstmt.setTimestamp(i + 1, (Timestamp)value, (Calendar)type);
                        } else {
                            throw new SQLException("Unable to deduce param type");
                        }
                    } else
                    if (value instanceof Reader) {
                        pstmt.setCharacterStream(i + 1, (Reader)value, ((Number)type).intValue());
                    } else
                    if (type instanceof Number) {
                        pstmt.setObject(i + 1, value, ((Number)type).intValue());
                    } else {
                        throw new SQLException("Unable to deduce param type");
                    }
                } else
                if (length == 3) {
                    // Three elements: a null value means setNull with a type name. A stream takes
                    // element 1 as its length and element 2 as the stream kind. Anything else
                    // takes element 1 as the SQL type and element 2 as the scale.
                    Object scale = d[2];
                    if (value == null) {
                        pstmt.setNull(i + 1, ((Number)type).intValue(), (String)scale);
                    } else
                    if (value instanceof InputStream) {
                        int len = ((Number)type).intValue();
                        switch (((Number)scale).intValue()) {
                            case 0:
                                pstmt.setUnicodeStream(i + 1, (InputStream)value, len);
                                break;
                            case 1:
                                pstmt.setBinaryStream(i + 1, (InputStream)value, len);
                                break;
                            case 2:
                                pstmt.setAsciiStream(i + 1, (InputStream)value, len);
                                break;
                            default:
                                throw new SQLException("Unable to deduce parameter type");
                        }
                    } else
                    if (type instanceof Number && scale instanceof Number) {
                        pstmt.setObject(i + 1, value, ((Number)type).intValue(), ((Number)scale).intValue());
                    } else {
                        throw new SQLException("Unable to deduce param type");
                    }
                }
            }
            rs = ((PreparedStatement)stmt).executeQuery();
        } else rs = stmt.executeQuery(command);
        // extractResultSet() rejects results with a server cursor and closed results before
        // anything is stored.
        resultSet = extractResultSet(rs);
        executed = true;
        } finally {
            if (!executed) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                }
            }
        }
        Statement previous = statement;
        statement = stmt;
        if (previous != null) {
            try {
                previous.close();
            } catch (SQLException e) {
            }
        }
        // The stored command is lower-cased only after the query has run, so a later execute()
        // sends the lower-cased text.
        command = command.toLowerCase();
        columnCount = resultSet.columnInfo.getColumnCount();
        // insertValues must be sized before initFromResultSet(), because the update and cursor
        // methods use its length as the column count.
        insertValues = new Object[columnCount];
        initFromResultSet(resultSet);
        notifyListeners(ROWSET_CHANGED);
    }

    /**
     * Delete the current row. An inserted row is removed from the RowSet, other rows are marked as deleted.
     *
     * @exception SQLException if the RowSet has been closed
     */
    public void deleteRow() throws SQLException {
        checkUsable();
        // Without a current row nothing is deleted and no exception is raised, but ROW_CHANGED is
        // still sent.
        if ((cursor < 0) || (cursor >= rowCount)) {
            // no current row to delete, no exception
        } else {
            // A cursor resting on a deleted row first advances to the next row that is not
            // deleted.
            while (!isLast() && (rows[cursor][0] == ROW_DELETED)) {
                cursor++;
            }
            // reached last row but last row was already deleted, move after it
            if (isLast() && rows[cursor][0] == ROW_DELETED) {
                this.afterLast();
            }
            // an inserted row is removed from the list.
            if (rows[cursor][0] == ROW_INSERTED) {
                // reallocate rows
                Object[][] data = rows;
                // An inserted row has no counterpart in the database, so it is cut out of the
                // array. For example, with 5 rows and the cursor at index 2, rows 0 and 1 are
                // copied, then old rows 3 and 4 become 2 and 3.
                rowCount--;
                rows = new Object[rowCount][2];
                if (rowCount > 0) {
                    if (cursor > 0) {
                        // rows before the cursor
                        System.arraycopy(data, 0, rows, 0, cursor);
                        // rows after the cursor
                        if (cursor < rowCount) {
                            System.arraycopy(data, cursor + 1, rows, cursor, rowCount - cursor);
                        }
                    } else {
                        System.arraycopy(data, 1, rows, 0, rowCount);
                    }
                }
            } else {
                // Other rows stay in place with a deleted mark. acceptChanges() issues the DELETE
                // for them, and the cursor moves skip them.
                rows[cursor][0] = ROW_DELETED;
            }
            // visibleRowCount drops in both cases; rowCount drops only when the row is cut out.
            visibleRowCount--;
        }
        notifyListeners(ROW_CHANGED);
    }

    /**
     * Close the RowSet and all internal resources.
     *
     */
    public void close() {
        // closed is set first, so checkUsable() refuses further use even if a later step fails.
        // Each release sits in its own try, so one failure, including a null field, does not stop
        // the rest.
        closed = true;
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
        // do not close a connection that was supplied by the caller
        if (!connectionSupplied) {
            try {
                connection.close();
            } catch (Exception e) {
            }
        }
        connection = null;
        // The row data is dropped, so nothing cached survives close().
        rows = null;
        notifyListeners(ROWSET_CHANGED);
    }

    /**
     * Clear all warnings that have been reported for the ResultSet.
     *
     * @exception SQLException if the RowSet was closed
     * @see #getWarnings
     */
    public void clearWarnings() throws SQLException {
        checkUsable();
        resultSet.clearWarnings();
    }

    /**
     * Remove all parameters.
     */
    public void clearParameters() throws SQLException {
        // Only the current parameter list is emptied; after execute() savedParams is the same
        // Vector and is emptied with it.
        if (statement instanceof PreparedStatement) {
            ((PreparedStatement)statement).clearParameters();
        }
        params.removeAllElements();
    }

    /**
     * Cancel the updates made to the current row.
     *
     * @exception SQLException if the RowSet was closed or there is no current row
     */
    public void cancelRowUpdates() throws SQLException {
        checkUsable();
        checkCurrentRow();
        if (rowCount <= 0 && !onInsertRow && !rowInserted() && !rowDeleted()) {
            throw new SQLException("[CachedRowSet]The CachedRowSet has no data.");
        }
        // Only an updated row is reset. refreshRow() then drops its change array and sends its own
        // ROW_CHANGED, so listeners receive two events.
        if (rows[cursor][0] == ROW_UPDATED) {
            rows[cursor][0] = ROW_UNMODIFIED;
            refreshRow();
        }
        notifyListeners(ROW_CHANGED);
    }

    /**
     * Move the cursor to the front of the set ( BEFORE THE FIRST ROW !).
     */
    public void beforeFirst() {
        // No usability check, so this also works on an empty or closed RowSet. readObject() and
        // initFromResultSet() rely on it to set the start position.
        onInsertRow = false;
        cursor = -1;
        notifyListeners(CURSOR_MOVED);
    }

    /**
     * Move the cursor to the end of the set ( AFTER THE LAST ROW !).
     *
     * @exception SQLException if the RowSet is closed.
     */
    public void afterLast() throws SQLException {
        checkUsable();
        onInsertRow = false;
        // After-last is index rowCount, one past the last entry, counting deleted entries too.
        cursor = rowCount;
        notifyListeners(CURSOR_MOVED);
    }

    /**
     * Register to receive event notifications.
     *
     * @param rsl  The RowSetListener to be informed of changes to this RowSet
     */
    public void addRowSetListener(RowSetListener rsl) {
        if (listeners == null) {
            listeners = new Vector();
        }
        // The same listener may be added twice and is then notified twice.
        listeners.addElement(rsl);
    }

    /**
     * move the cursor to an absolute row number.
     *
     * @param pos The row number, negative values count from the end
     * @exception SQLException if pos is 0 or the RowSet is not usable
     * @return true if a row was positioned and false if the row number is out of bounds
     */
    public boolean absolute(int pos) throws SQLException {
        checkUsable();
        // Remove all pending changes
        if (hasPendingUpdate) {
            for (int j = 0; j < insertValues.length; j++) {
                pendingRow[j][0] = CELL_UNCHANGED;
                pendingRow[j][1] = null;
            }
            hasPendingUpdate = false;
        }
        // Row 0 is not a valid position; it is rejected only after pending updates were already
        // dropped.
        if (pos == 0) {
            throw new SQLException("The row number must be different from 0!");
        }
        try {
            onInsertRow = false;
            // With deleted rows shown, positions are plain indices: pos 3 gives cursor 2, and pos
            // -1 gives cursor rowCount - 1. A position out of range leaves the cursor after the
            // last row for positive values and before the first row for negative values.
            if (getShowDeleted()) {
                if (pos >= 0) {
                    // Is the position in the range of rows?
                    if (rowCount >= pos) {
                        cursor = pos - 1;
                        return (true);
                    }
                    // we are after last.
                    cursor = rowCount;
                    return false;
                }
                // position counted from the end
                if (rowCount >= (pos * (-1))) {
                    cursor = rowCount + pos;
                } else {
                    cursor = -1;
                    return false;
                }
            } else {
                // Positions are compared against visibleRowCount here, so rows marked deleted
                // never count toward pos.
                if (pos >= 0) {
                    // Is the position out of range of rows?
                    if (visibleRowCount < pos) {
                        cursor = rowCount;
                        return false;
                    }
                    // For example, with statuses [D, A, B], absolute(2) starts at cursor 1. The
                    // deleted row 0 among the first two entries moves it to 2, which is B, the
                    // second visible row.
                    cursor = pos - 1;
                    // skip the deleted rows before the position
                    for (int i = 0; i < pos; i++) {
                        if (rows[i][0] == ROW_DELETED) {
                            cursor++;
                        }
                    }
                    // skip deleted rows at the position
                    while (rows[cursor][0] == ROW_DELETED) {
                        cursor++;
                    }
                } else {
                    // position counted from the end
                    if (visibleRowCount >= (pos * (-1))) {
                        // For example, with statuses [A, B, D], absolute(-1) starts at cursor 2.
                        // The deleted row in the scanned tail moves it back to 1, which is B, the
                        // last visible row.
                        cursor = rowCount + pos;
                        int max = rowCount - 1;
                        // skip the deleted rows after the position
                        for (int i = max; i >= (rowCount - visibleRowCount); i--) {
                            if (rows[i][0] == ROW_DELETED) {
                                cursor--;
                            }
                        }
                        // skip deleted rows at the position
                        while (rows[cursor][0] == ROW_DELETED) {
                            cursor--;
                        }
                    } else {
                        cursor = -1;
                        return false;
                    }
                }
            }
        } finally {
            notifyListeners(CURSOR_MOVED);
        }
        return true;
    }

    /**
     * Get the value of the ShowDeleted parameter.
     * @return  true if the parameter is set to true
     * @see #setShowDeleted
     */
    public boolean getShowDeleted() {
        return showDeleted;
    }

    /**
    * Set the value of the ShowDeleted parameter.
    * @param showDeleted true if deleted rows has to be shown
    * @see #getShowDeleted
    */
    public void setShowDeleted(boolean showDeleted) {
        this.showDeleted = showDeleted;
    }

    /**
     * Populates the RowSet with the data of a ResultSet of this driver.
     * The ResultSet is closed.
     *
     * @exception SQLException if a database-access error occurs or an incorrect ResultSet was used.
     * @param result The existing ResultSet
     */
    public void populate(ResultSet result) throws SQLException {
        TdsResultSet rs = extractResultSet(result);
        // A detached TdsResultSet without a statement receives a copy of the row data, so the source
        // ResultSet can be closed at the end. A failed copy is ignored.
        resultSet = TdsDriver.factory.createResultSet((TdsStatement)null);
        // copy the cached row data
        try {
            resultSet.rowBuffer = rs.rowBuffer.copy();
        } catch (Throwable t) {}
        resultSet.columnInfo = rs.columnInfo;
        resultSet.currentRow = rs.currentRow;
        resultSet.version = rs.version;
        // columnCount and insertValues must be set before initFromResultSet(), which resets the
        // counters and the row arrays.
        columnCount = rs.columnInfo.getColumnCount();
        insertValues = new Object[columnCount];
        resultSet.connection = rs.connection;
        initFromResultSet(resultSet);
        command = rs.statement.sqlText;
        command = command.toLowerCase();
        // The source is closed last, after everything needed has been copied. Unlike execute(),
        // populate() sets no statement and sends no ROWSET_CHANGED event.
        result.close();
    }

    /**
     * Execute the command with the given connection. The connection is not closed on close().
     * @param conn the connection to execute the command
     * @exception SQLException If the connection is not valid!
     */
    public void execute(Connection conn) throws SQLException {
        connection = conn;
        // A supplied connection is marked so that close() leaves it open. The flag stays set for
        // later calls until getConnection() opens a connection of its own.
        connectionSupplied = true;
        execute();
    }

    /**
     * Writes all inserted, updated and deleted rows to the table set with setTableName().
     *
     * @exception SQLException if a database access error occurs
     */
    public void acceptChanges() throws SQLException {
        checkUsable();
        // The connection is made writable before any statement runs. setReadOnly(false) also
        // clears this RowSet's own flag, so the update methods accept values afterwards.
        setReadOnly(false);
        getConnection();
        // index of the first changed row
        int lastRow = -1;
        // number of rows before any row is removed
        int originalCursor = rowCount;
        int idField = -1;
        boolean removedAny = false;
        int restorePos = cursor;
        ResultSetMetaData updateMeta = getMetaData();
        if (rowCount > 0) {
            // Without a table name nothing is written. A message goes to the DriverManager log and
            // no exception is raised.
            if (tableName == null) {
                DriverManager.println("[CachedRowSet]Tablename is not set!!");
                return;
            }
            // an identity column is used as the only constraint
            for (int i = 0; i < columnCount; i++) {
                // Any column whose data type code equals 189 becomes the only where-clause column;
                // if several columns have that code, the last one wins. While idField stays -1,
                // every column except the long types skipped below is compared.
                if (resultSet.columnInfo.columns[i].type == 189) {
                    idField = i;
                }
            }
            rowsReordered = false;
            // allow comparing with null in the where clause
            Statement stmtAnsi = connection.createStatement();
            try {
            // With ANSI_NULLS off, a "column = ?" comparison with a null parameter matches NULL
            // cells. This lets the where clauses below find rows that contain NULL values. The
            // setting is switched back on after the loop.
            stmtAnsi.execute("SET ANSI_NULLS OFF");
            // originalCursor holds rowCount from before the loop. Each executed DELETE decrements
            // rowCount while the later rows still have to be visited.
            for (int i = 0; i < originalCursor; i++) {
                int cmp = mapRowIndex(i);
                if (rows[i][0] == ROW_UPDATED) {
                    // SQL Syntax for dynamic update
                    SqlBuilder parameterTokens = new SqlBuilder();
                    SqlBuilder constraints = new SqlBuilder();
                    if (idField != -1) {
                        constraints.append(this.columnNames[idField]).append("=?");
                    } else {
                        for (int j = 0; j < columnCount; j++) {
                            int type = updateMeta.getColumnType(j + 1);
                            // long columns are not used as constraint
                            if (type == Types.LONGVARBINARY || type == Types.LONGVARCHAR || type == -10 || type == Types.LONGNVARCHAR) {
                            } else {
                                // additional AND required ?
                                if (constraints.length() > 0) {
                                    constraints.append(" and ");
                                }
                                constraints.append(this.columnNames[j]).append("=?");
                            }
                        }
                    }
                    // Only cells set through updateRow() are non-null in the change array, and
                    // only they go into the set clause. A cell holding the NULL marker writes SQL
                    // NULL.
                    for (int j = 0; j < columnCount; j++) {
                        // only changed cells are updated
                        if (((Object[])rows[i][1])[j] != null) {
                            if (parameterTokens.length() > 0) {
                                parameterTokens.append(',');
                            }
                            parameterTokens.append(this.columnNames[j]).append("=?");
                        }
                    }
                    // prepare.
                    PreparedStatement stmtUpdate = null;
                    stmtUpdate = connection.prepareStatement("update " + tableName + " set " + parameterTokens + " where " + constraints);
                    try {
                    // set the new values
                    int k = 1;
                    // Placeholders are numbered in statement order: first one per changed cell of
                    // the set clause, then the where-clause values. k carries the count across
                    // both loops. For example, 2 changed cells and 3 key columns use 1 and 2 for
                    // the new values and 3 to 5 for the old ones.
                    for (int j = 0; j < columnCount; j++) {
                        Object o;
                        if ((o = ((Object[])rows[i][1])[j]) != null) {
                            int type = updateMeta.getColumnType(j + 1);
                            stmtUpdate.setObject(k++, o == NULL_VALUE ? null : o, type, updateMeta.getScale(j + 1));
                        }
                    }
                    // set the old values for the constraints
                    for (int j = 0; j < columnCount; j++) {
                        // With an id column, the loop body runs exactly once: j jumps to idField
                        // here and is pushed to columnCount at the end of the body. Without one,
                        // all columns are visited.
                        if (idField != -1) {
                            j = idField;
                        }
                        int type = updateMeta.getColumnType(j + 1);
                        // This must skip the same type codes as the constraint builder above.
                        // Otherwise the number of bound values no longer matches the number of
                        // placeholders in the where clause.
                        if (type != Types.LONGVARBINARY && type != Types.LONGVARCHAR && type != -10 && type != Types.LONGNVARCHAR) {
                            // The old value for the where clause comes from one of three places.
                            // If the original row is still unmodified, it is read from the
                            // ResultSet. If the original row was updated but has no stored cell
                            // for this column, it is also read from the ResultSet, or bound as
                            // null when the row lies beyond the server rows. Otherwise the stored
                            // original cell is used.
                            Object status = originalRows[cmp][0];
                            if (status == ROW_UNMODIFIED) {
                                // value from the ResultSet
                                resultSet.currentRow = cmp;
                                stmtUpdate.setObject(k, resultSet.getObject(j + 1), type, updateMeta.getScale(j + 1));
                                k++;
                            } else {
                                Object originalData = ((Object[])originalRows[cmp][1])[j];
                                if (status == ROW_UPDATED && originalData == null) {
                                    if (cmp >= serverRowCount) {
                                        stmtUpdate.setObject(k++, null, type);
                                    } else {
                                        resultSet.currentRow = cmp;
                                        stmtUpdate.setObject(k++, resultSet.getObject(j + 1), type, updateMeta.getScale(j + 1));
                                    }
                                } else {
                                    stmtUpdate.setObject(k++, originalData == NULL_VALUE ? null : originalData, type, updateMeta.getScale(j + 1));
                                }
                            }
                        }
                        if (idField != -1) {
                            j = columnCount;
                        }
                    }
                    stmtUpdate.executeUpdate();
                    } finally {
                        stmtUpdate.close();
                    }
                    // keep the written values as original data
                    originalRows[cmp][0] = ROW_UPDATED;
                    // The written cells are merged into the stored original data. A later
                    // acceptChanges() then compares against what this one wrote rather than
                    // against the server values. A row with no original cells adopts the change
                    // array itself.
                    if (originalRows[cmp][1] != null) {
                        for (int z = 0; z < columnCount; z++) {
                            if (((Object[])rows[i][1])[z] != null) {
                                ((Object[])originalRows[cmp][1])[z] = ((Object[])rows[i][1])[z];
                            }
                        }
                    } else {
                        originalRows[cmp][1] = rows[i][1];
                    }
                    rows[i][0] = ROW_UNMODIFIED;
                    rows[i][1] = null;
                    if (lastRow == -1) {
                        lastRow = i;
                    }
                } else if (rows[i][0] == ROW_DELETED) {
                    // SQL Syntax for deleting this row.
                    SqlBuilder constraints = new SqlBuilder();
                    if (idField != -1) {
                        constraints.append(this.columnNames[idField]).append("=?");
                    } else {
                        for (int j = 0; j < columnCount; j++) {
                            int type = resultSet.columnInfo.getColumnType(j + 1);
                            // long columns are not used as constraint
                            if (type == Types.LONGVARBINARY || type == Types.LONGVARCHAR || type == -10 || type == Types.LONGNVARCHAR) {
                                continue;
                            }
                            // additional AND required ?
                            if (constraints.length() > 0) {
                                constraints.append(" and ");
                            }
                            constraints.append(this.columnNames[j]).append("=?");
                        }
                    }
                    PreparedStatement stmtDelete = null;
                    stmtDelete = connection.prepareStatement("delete from " + tableName + " where " + constraints);
                    try {
                    int k = 0;
                    // constraints
                    for (int j = 0; j < columnCount; j++) {
                        if (idField != -1) {
                            j = idField;
                        }
                        int type = updateMeta.getColumnType(j + 1);
                        if (type != Types.LONGVARBINARY && type != Types.LONGVARCHAR && type != -10 && type != Types.LONGNVARCHAR) {
                            Object status = originalRows[cmp][0];
                            // Key values for the DELETE come first from the row's own change
                            // array, then from stored original cells, then from the ResultSet.
                            // Rows inserted by an earlier acceptChanges() supply their stored
                            // cells.
                            if ((rows[i][1] != null) && (((Object[])rows[i][1])[j] != null)) {
                                // value of the current row
                                Object o = ((Object[])rows[i][1])[j];
                                stmtDelete.setObject(++k, o == NULL_VALUE ? null : o, type);
                            } else if ((status != ROW_INSERTED) && (status != ROW_UNMODIFIED)) {
                                Object o;
                                if ((originalRows[cmp][1] != null) && ((o = ((Object[])originalRows[cmp][1])[j]) != null)) {
                                    stmtDelete.setObject(++k, o == NULL_VALUE ? null : o, type);
                                } else {
                                    if (cmp <= serverRowCount) {
                                        // value from the ResultSet
                                        resultSet.currentRow = cmp;
                                        stmtDelete.setObject(++k, resultSet.getObject(j + 1), type);
                                    } else {
                                        stmtDelete.setObject(++k, null, type);
                                    }
                                }
                            } else if (status == ROW_INSERTED) {
                                // value of the original data
                                Object o = ((Object[])originalRows[cmp][1])[j];
                                stmtDelete.setObject(++k, o == NULL_VALUE ? null : o, type);
                            } else {
                                if (cmp <= serverRowCount) {
                                    // value from the ResultSet
                                    resultSet.currentRow = cmp;
                                    stmtDelete.setObject(++k, resultSet.getObject(j + 1), type);
                                } else {
                                    stmtDelete.setObject(++k, null, type);
                                }
                            }
                        }
                        if (idField != -1) {
                            j = columnCount;
                        }
                    }
                    // remove the row and delete it in the DBMS
                    rows[i][0] = ROW_UNMODIFIED;
                    rows[i][1] = null;
                    // The original entry is cleared before the DELETE runs. After the loop, every
                    // null status is turned into ROW_DELETED, and mapRowIndex() skips entries with
                    // that status.
                    originalRows[cmp][0] = null;
                    originalRows[cmp][1] = null;
                    stmtDelete.executeUpdate();
                    } finally {
                        stmtDelete.close();
                    }
                    rowCount--;
                    removedAny = true;
                    if (lastRow == -1) {
                        lastRow = i;
                    }
                } else if (rows[i][0] == ROW_INSERTED) {
                    // SQL Syntax for insert into thatTable (field list) values( ?, ... );
                    SqlBuilder fieldList = new SqlBuilder();
                    SqlBuilder parameterList = new SqlBuilder();
                    for (int j = 0; j < columnCount; j++) {
                        // only set cells are inserted
                        Object o;
                        if ((o = ((Object[])rows[i][1])[j]) != null) {
                            if (fieldList.length() > 0) {
                                fieldList.append(',');
                                parameterList.append(',');
                            }
                            fieldList.append(this.columnNames[j]);
                            parameterList.append('?');
                        }
                    }
                    // prepare.
                    PreparedStatement stmtInsert;
                    stmtInsert = connection.prepareStatement("insert into " + tableName + '(' + fieldList + ") values (" + parameterList + ')');
                    try {
                    int k = 1;
                    for (int j = 0; j < columnCount; j++) {
                        Object o;
                        if ((o = ((Object[])rows[i][1])[j]) != null) {
                            int type = updateMeta.getColumnType(j + 1);
                            if (o == NULL_VALUE) {
                                stmtInsert.setObject(k++, null, type);
                            } else {
                                stmtInsert.setObject(k++, o, type, updateMeta.getScale(j + 1));
                            }
                        }
                    }
                    // no column set: insert a row with default values
                    if (fieldList.length() == 0) {
                        // With no cell set, the column list would be empty, so the row is inserted
                        // with the table's default values instead.
                        stmtInsert = connection.prepareStatement("insert into " + tableName + " DEFAULT VALUES");
                    }
                    stmtInsert.executeUpdate();
                    } finally {
                        stmtInsert.close();
                    }
                    // reallocate the original rows
                    Object[][] data = originalRows;
                    // originalRows grows by one, so the inserted values become the original data
                    // of this row for later updates or deletes.
                    originalRows = new Object[++originalRowCount][2];
                    System.arraycopy(data, 0, originalRows, 0, originalRowCount - 1);
                    originalRows[cmp][0] = ROW_INSERTED;
                    originalRows[cmp][1] = rows[i][1];
                    rows[i][0] = ROW_UNMODIFIED;
                    rows[i][1] = null;
                    if (lastRow == -1) {
                        lastRow = i;
                    }
                }
            }
            getConnection();
            columnCount = resultSet.columnInfo.getColumnCount();
            cursor = lastRow;
            // After the writes, every remaining row counts as visible and as the baseline that
            // restoreOriginal() returns to.
            visibleRowCount = rowCount;
            originalCount = rowCount;
            // mark removed rows of the original data
            for (int i = 0; i < originalRowCount; i++) {
                if (originalRows[i][0] == null) {
                    originalRows[i][0] = ROW_DELETED;
                }
            }
            } finally {
                try {
                    stmtAnsi.execute("SET ANSI_NULLS ON");
                } finally {
                    stmtAnsi.close();
                }
            }
            // rowsReordered tells navigation and mapRowIndex() that originalRows now contains
            // removed entries to skip.
            rowsReordered = removedAny;
        }
        cursor = restorePos;
    }

    /**
     * Writes all changes with the given connection.
     * @param conn The connection the updates have to be written to.
     */
    public void acceptChanges(Connection conn) throws SQLException {
        connection = conn;
        // As with execute(Connection), the given connection is not closed by close().
        connectionSupplied = true;
        acceptChanges();
    }

    /**
     * Discards all changes since the last acceptChanges().
     *
     */
    public void restoreOriginal() {
        // clear all data.
        for (int i = 0; i < rowCount; i++) {
            // Every change and every deleted mark is dropped.
            rows[i][0] = ROW_UNMODIFIED;
            rows[i][1] = null;
        }
        // rowCount returns to the count of the last population or acceptChanges(), so rows added
        // by insertRow() since then are no longer counted.
        rowCount = originalCount;
        visibleRowCount = originalCount;
        beforeFirst();
        notifyListeners(ROWSET_CHANGED);
    }

    /**
     * Releases the current contents of the JDBC <code>CachedRowSet</code> object
     * and sends a rowset-changed event to all registered listeners.
     *
     */
    public void release() {
        // The row data is dropped, and the RowSet stays populated with zero rows.
        rows = null;
        beforeFirst();
        visibleRowCount = 0;
        rowCount = 0;
        notifyListeners(ROWSET_CHANGED);
    }

    /**
     * Removes the delete mark of the current row.
     *
     * @exception SQLException if there is no current row
     */
    public void cancelRowDelete() throws SQLException {
        checkCurrentRow();
        // Only a row marked deleted changes; it becomes updated again if it holds changes.
        if (rows[cursor][0] == ROW_DELETED) {
            rows[cursor][0] = (rows[cursor][1] != null) ? ROW_UPDATED : ROW_UNMODIFIED;
            visibleRowCount++;
        }
        notifyListeners(ROW_CHANGED);
    }

    /**
     * Removes the current row if it was inserted.
     *
     * @exception SQLException if there is no current row
     */
    public void cancelRowInsert() throws SQLException {
        checkCurrentRow();
        // remove inserted row from list of rows.
        if (rows[cursor][0] == ROW_INSERTED) {
            rows[cursor][0] = null;
            rows[cursor][1] = null;
            // reallocate rows
            Object[][] data = rows;
            // Same compaction as deleteRow(): with 4 rows and the cursor at 1, old rows 2 and 3
            // move to 1 and 2. The cursor keeps its index and so lands on the row that followed.
            rowCount--;
            rows = new Object[rowCount][2];
            System.arraycopy(data, 0, rows, 0, cursor);
            System.arraycopy(data, cursor + 1, rows, cursor, rowCount - cursor);
            visibleRowCount--;
        }
        notifyListeners(ROW_CHANGED);
    }

    /**
     * Returns this RowSet.
     * @return this <code>RowSet</code> object
     */
    public javax.sql.RowSet createShared() {
        // The caller receives the same object, so the cursor, pending updates and listeners are
        // shared.
        return this;
    }

    /**
     * Returns a shallow copy of this <code>CachedRowSet</code> object.
     * @return the cloned RowSet
     * @exception CloneNotSupportedException if cloning is not supported
     */
    public Object clone() throws CloneNotSupportedException {
        // Object.clone() copies fields only, so rows, originalRows, params, the TdsResultSet and the
        // connection are shared by both objects.
        return super.clone();
    }

    /**
     * Creates a copy of this <code>CachedRowSet</code>
     * object by serializing it.
     * @return the copy
     * @exception SQLException If the copy can not be created
     */
    public javax.sql.RowSet createCopy() throws SQLException 
	{
        try {
            // The copy goes through writeObject() and readObject(). Transient state such as the
            // connection, credentials, listeners and pending updates is not carried over, and the
            // copy starts before the first row.
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(bs);
            os.writeObject(this);
            CachedRowSet cs;
            ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(bs.toByteArray()));
            return (cs = (CachedRowSet)is.readObject());
        } catch (Exception ex) {
            throw TdsDriver.factory.createException(null, ex);
        }
    }

    /**
     * Puts the data in this <code>RowSet</code> object into
     * a <code>Collection</code> object, which is a
     * <code>Vector</code> object with all values of all rows.
     *
     * @exception SQLException If a database access error occurs
     * @return A <code>Collection</code> object that contains the data in this <code>RowSet</code> object
     */
    public java.util.Collection toCollection() throws SQLException 
	{
        checkUsable();
        Vector cv = new Vector();
        // Values are flattened row by row: 2 rows of 3 columns give [r0c0, r0c1, r0c2, r1c0, r1c1,
        // r1c2]. Rows marked deleted are left out unless showDeleted is set. Updates not yet
        // applied with updateRow() are not seen.
        for (int i = 0; i < rowCount; i++) 
		{
            if (showDeleted) 
			{
                for (int j = 0; j < columnCount; j++) 
				{
                    if (getCellValue(i, j) == NULL_VALUE) 
					{
                        cv.add(null);
                    } 
					else 
					{
                        cv.add(getCellValue(i, j));
                    }
                }
            } 
			else if (rows[i][0] != ROW_DELETED) 
			{
                for (int j = 0; j < columnCount; j++) 
				{
                    if (getCellValue(i, j) == NULL_VALUE) 
					{
                        cv.add(null);
                    } 
					else 
					{
                        cv.add(getCellValue(i, j));
                    }
                }
            }
        }
        return cv;
    }

    /**
     * Puts the values of one column in this <code>CachedRowSet</code> object into
     * a <code>Collection</code> object, which
     * is a <code>Vector</code> object.
     * @param column the 1st column is 1, the 2nd 2.
     * @exception SQLException If a database access error occurs
     * @return A <code>Collection</code> object that contains the data for that column.
     */
    public java.util.Collection toCollection(int column) throws SQLException 
	{
        checkUsable();
        Vector cv = new Vector();
        // Converts the 1-based column number to the 0-based index used by getCellValue().
        column--;
        for (int i = 0; i < rowCount; i++) 
		{
            if (showDeleted) 
			{
                if (getCellValue(i, column) == NULL_VALUE) 
				{
                    cv.add(null);
                } 
				else 
				{
                    cv.add(getCellValue(i, column));
                }
            } 
			else if (rows[i][0] != ROW_DELETED) 
			{
                if (getCellValue(i, column) == NULL_VALUE) 
				{
                    cv.add(null);
                } 
				else 
				{
                    cv.add(getCellValue(i, column));
                }
            }
        }
        return cv;
    }

    /**
     * Sets the table name that acceptChanges() writes to.
     * @param str the table name
     */
    public void setTableName(String str) {
        tableName = str;
    }

    /**
     * Gets the table name that acceptChanges() writes to.
     * @return the table name
     */
    public String getTableName() {
        return (tableName);
    }

    // Serialization: writeObject
    private void writeObject(ObjectOutputStream os) throws IOException, SQLException 
	{
        // The stream layout is written by hand and defaultWriteObject is never called. Every value
        // written here must be read by readObject in exactly the same order and with the same
        // type. Only a populated RowSet writes its data; otherwise false is written, then its
        // settings and parameters.
        if (resultSet != null) 
		{
            os.writeBoolean(true);
            os.writeBoolean(closed);
            // These settings are read from the live connection behind the TdsResultSet, so it must
            // be non-null while serializing. readObject puts them onto a fresh connection object
            // created by the factory.
            os.writeInt(resultSet.connection.fetchSize);
            os.writeBoolean(resultSet.connection.autoCommit);
            os.writeObject(resultSet.connection.catalog);
            os.writeBoolean(resultSet.connection.useCursorsAlways);
            // the stored values are decoded with the protocol and charset of the connection
            os.writeBoolean(resultSet.connection.sql7);
            os.writeInt(resultSet.connection.charWidth);
            os.writeObject(resultSet.connection.charset);
            os.writeBoolean(resultSet.connection.charsetValid);
            os.writeObject(columnNames);
            os.writeInt(rowCount);
            os.writeInt(visibleRowCount);
            os.writeInt(serverRowCount);
            // Only rows whose status is not unmodified are written. Each one is written as its
            // index, one status byte and its change array; the marker objects themselves are never
            // written. The codes are 1 for deleted, 2 for inserted and any other for updated. An
            // index of -1 ends the list. For example, 5 rows with only row 2 updated write 2, 3,
            // the cells of row 2, and then -1.
            for (int i = 0; i < rowCount; i++) 
			{
                Object status;
                if (((status = rows[i][0])) != ROW_UNMODIFIED) 
				{
                    os.writeInt(i);
                    if (status == ROW_DELETED) 
					{
                        os.write(1);
                    } 
					else if (status == ROW_INSERTED) 
					{
                        os.write(2);
                    } 
					else 
					{
                        os.write(3);
                    }
                    os.writeObject(((Object[])rows[i][1]));
                }
            }
            os.writeInt(-1);
            // write original rows
            os.writeInt(originalRowCount);
            for (int i = 0; i < originalRowCount; i++) 
			{
                Object status;
                if (((status = originalRows[i][0])) != ROW_UNMODIFIED) 
				{
                    os.writeInt(i);
                    if (status == ROW_DELETED) 
					{
                        os.write(1);
                    } 
					else if (status == ROW_INSERTED) 
					{
                        os.write(2);
                    } 
					else 
					{
                        os.write(3);
                    }
                    os.writeObject(((Object[])originalRows[i][1]));
                }
            }
            os.writeInt(-1);
            os.writeInt(resultSet.version);
            os.writeObject(resultSet.columnInfo.columns);
            os.writeObject(resultSet.columnInfo.tableNames);
            os.writeInt(resultSet.columnInfo.hiddenColumns);
            os.writeObject(url);
            os.writeObject(dataSourceName);
            os.writeObject(tableName);
            os.writeObject(command);
            os.writeInt(columnCount);
            os.writeInt(originalCount);
            os.writeObject(params);
            os.writeObject(savedParams);
            os.writeBoolean(rowsReordered);
            // Row data is written only when the result holds at least one cell. readObject
            // substitutes an empty RowBuffer otherwise, so both sides must test version in the
            // same way.
            if (resultSet.version != 0) 
			{
                try 
				{
                    os.writeObject(resultSet.rowBuffer.copy());
                } 
				catch (Exception ex) 
				{
                    throw TdsDriver.factory.createException(null, ex);
                }
            }
        } 
		else 
		{
            os.writeBoolean(false);
            // A RowSet without rows keeps its settings and parameters.
            os.writeObject(url);
            os.writeObject(dataSourceName);
            os.writeObject(tableName);
            os.writeObject(command);
            os.writeObject(params);
            os.writeObject(savedParams);
        }
        os.flush();
    }

    // Serialization: readObject
    private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException 
	{
        if (is.readBoolean()) 
		{
            // Deserialization runs no field initializers, and this method never calls
            // defaultReadObject, so the SQL NULL marker has to be set again here. Without it,
            // every stored SQL NULL would read back as an unchanged cell. The marker is the RowSet
            // itself, so cell arrays that held it were written as back-references to the object
            // being serialized. On reading, those references resolve to this new instance, and the
            // == checks against NULL_VALUE keep working in the copy.
            NULL_VALUE = this;
            transactionIsolation = -1;
            escapeProcessing = true;
            resultSet = TdsDriver.factory.createResultSet((TdsStatement)statement);
            resultSet.connection = TdsDriver.factory.createConnection(new TdsDriver());
            closed = is.readBoolean();
            resultSet.connection.fetchSize = is.readInt();
            resultSet.connection.autoCommit = is.readBoolean();
            resultSet.connection.catalog = (String)is.readObject();
            resultSet.connection.useCursorsAlways = is.readBoolean();
            resultSet.connection.sql7 = is.readBoolean();
            resultSet.connection.charWidth = is.readInt();
            resultSet.connection.charset = (String)is.readObject();
            resultSet.connection.charsetValid = is.readBoolean();
            columnNames = (java.lang.String[])is.readObject();
            rowCount = is.readInt();
            visibleRowCount = is.readInt();
            serverRowCount = is.readInt();
            // All rows start unmodified with no change array; only the changed rows listed in the
            // stream overwrite that below.
            rows = new Object[rowCount][2];
            for (int i = 0; i < rowCount; i++) 
			{
                rows[i][0] = ROW_UNMODIFIED;
                rows[i][1] = null;
            }
            int index;
            // Reads index and status pairs until the -1 written after the last changed row. A
            // status byte other than 1 or 2 is taken as updated, matching the 3 that writeObject
            // uses.
            while (!((index = is.readInt()) == -1)) 
			{
                int data;
                if (((data = is.read())) == 1) 
				{
                    rows[index][0] = ROW_DELETED;
                } 
				else if (data == 2) 
				{
                    rows[index][0] = ROW_INSERTED;
                } 
				else 
				{
                    rows[index][0] = ROW_UPDATED;
                }
                rows[index][1] = ((Object[])is.readObject());
            }
            // READ original data
            originalRowCount = is.readInt();
            originalRows = new Object[originalRowCount][2];
            for (int i = 0; i < originalRowCount; i++) 
			{
                originalRows[i][0] = ROW_UNMODIFIED;
                originalRows[i][1] = null;
            }
            while (!((index = is.readInt()) == -1)) 
			{
                int data;
                if (((data = is.read())) == 1) 
				{
                    originalRows[index][0] = ROW_DELETED;
                } 
				else if (data == 2) 
				{
                    originalRows[index][0] = ROW_INSERTED;
                } 
				else 
				{
                    originalRows[index][0] = ROW_UPDATED;
                }
                originalRows[index][1] = ((Object[])is.readObject());
            }
            // create the meta data structure
            resultSet.version = is.readInt();
            resultSet.columnInfo = TdsDriver.factory.createResultSetMetaData(null,resultSet);
            resultSet.columnInfo.columns = (TdsColumn[])is.readObject();
            resultSet.columnInfo.tableNames = (Object[])is.readObject();
            resultSet.columnInfo.hiddenColumns = is.readInt();
            url = (String)is.readObject();
            dataSourceName = (String)is.readObject();
            tableName = (String)is.readObject();
            command = (String)is.readObject();
            columnCount = is.readInt();
            originalCount = is.readInt();
            params = (Vector)is.readObject();
            savedParams = (Vector)is.readObject();
            rowsReordered = is.readBoolean();
            if (resultSet.version != 0) 
			{
                resultSet.rowBuffer = (RowBuffer)is.readObject();
            } 
			else 
			{
                resultSet.rowBuffer = new RowBuffer();
            }
            // some initialization of helper vectors.
            insertValues = new Object[columnCount];
            // The transient helper arrays are not in the stream and are rebuilt from columnCount.
            // The flag of every pendingRow pair starts as unchanged.
            pendingRow = new Object[columnCount][2];
            for (int i = 0; i < columnCount; i++) {
                pendingRow[i][0] = CELL_UNCHANGED;
            }
            // cursor is transient and would read as 0, which is the first row. beforeFirst() puts
            // the copy before the first row.
            beforeFirst();
        } 
		else 
		{
            new CachedRowSet();
            // Deserialization runs no field initializers, so the defaults of a new RowSet are set
            // here as in the branch above.
            NULL_VALUE = this;
            transactionIsolation = -1;
            escapeProcessing = true;
            rowCount = -1;
            url = (String)is.readObject();
            dataSourceName = (String)is.readObject();
            tableName = (String)is.readObject();
            command = (String)is.readObject();
            params = (Vector)is.readObject();
            savedParams = (Vector)is.readObject();
        }
        return;
    }

    /**
     * Return the set parameters as Object[]. Parameters with additional information
     * (type, scale, length, calendar) are stored as Object[] arrays.
     * @return array containing all parameters
     */
    public java.lang.Object[] getParams() 
	{
        // Slots that were never set are null in the returned array.
        return (params.toArray());
    }

    /**
     * Returns the connection of this RowSet. If no connection is set, a connection is created
     * with the DataSource name or the URL.
     *
     * @return the Database Connection
     * @exception SQLException if a database access error occurs or no connection can be created
     */
    public java.sql.Connection getConnection() throws SQLException 
	{
        // An existing connection, whether supplied or created earlier, is always reused.
        if (connection != null) 
		{
            return (connection);
        }
        // The DataSource name takes precedence over the URL; setUrl() and setDataSourceName() each
        // clear the other.
        if (dataSourceName != null) 
		{
            try 
			{
                InitialContext ctx = new InitialContext();
                DataSource ds = (DataSource)ctx.lookup(dataSourceName);
                // Without a username, the DataSource's own default credentials are used.
                if (this.username == null) 
				{
                    connection = ds.getConnection();
                } 
				else 
				{
                    connection = ds.getConnection(username, password);
                }
                // A connection created here belongs to the RowSet and is closed by close().
                connectionSupplied = false;
            } 
			catch (NamingException ex) 
			{
                throw new SQLException("[CachedRowSet]Unable to connect to JNDI - " + ex.getMessage());
            }
        }
        // otherwise use URL and DriverManager to get a connection
        else if (url != null) 
		{
            connection   = DriverManager.getConnection(url, username, password);
            connectionSupplied = false;
        }
        if (connection != null) 
		{
            // Settings made before the connection existed are applied now. -1 means the isolation
            // level was never set and leaves the connection's level unchanged. Read-only is always
            // applied.
            if (transactionIsolation != (-1)) 
			{
                connection.setTransactionIsolation(transactionIsolation);
            }
            if (typeMap != null) 
			{
                connection.setTypeMap(typeMap);
            }
            connection.setReadOnly(readOnly);
            return (connection);
        }
        // With neither a DataSource name nor a URL, no connection can be made.
        throw new SQLException("[CachedRowSet]Unable to create a connection.");
    }

    /**
     * Sets all stored parameters on the given statement.
     */
    private void bindParameters(PreparedStatement stmt) throws SQLException 
	{
        Object[] m = getParams();
        for (int i = 0; i < m.length; i++) 
		{
            Object o = null;
            Object[] d = null;
            if (!((o = m[i]) instanceof Object[])) 
			{
                stmt.setObject(i + 1, o);
                continue;
            }
            d = (Object[])o;
            int length = d.length;
            Object value = d[0];
            Object type = d[1];
            // Standard signature.
            if (length == 2) 
			{
                if (value == null) 
				{
                    stmt.setNull(i + 1, ((Number)type).intValue());
                    continue;
                }
                if (type instanceof Calendar) 
				{
                    if (value instanceof Date) 
					{
                        stmt.setDate(i + 1, (Date)value, (Calendar)type);
                    } 
					else if (value instanceof Time) 
					{
                        stmt.setTime(i + 1, (Time)value, (Calendar)type);
                    } 
					else if (value instanceof Timestamp) 
					{
                        stmt.setTimestamp(i + 1, (Timestamp)value, (Calendar)type);
                    } 
					else 
					{
                        throw new SQLException("Unable to deduce param type");
                    }
                } 
				else if (value instanceof Reader) 
				{
                    stmt.setCharacterStream(i + 1, (Reader)value, ((Number)type).intValue());
                } 
				else if (type instanceof Number) 
				{
                    stmt.setObject(i + 1, value, ((Number)type).intValue());
                } 
				else 
				{
                    throw new SQLException("Unable to deduce param type");
                }
            } 
			else if (length == 3) 
			{
                Object scale = d[2];
                if (value == null) 
				{
                    stmt.setNull(i + 1, ((Number)type).intValue(), (String)scale);
                } 
				else if (value instanceof InputStream) 
				{
                    int len = ((Number)type).intValue();
                    switch (((Number)scale).intValue()) 
					{
                        case 0 :
                            stmt.setUnicodeStream(i + 1, (InputStream)value, len);
                            break;
                        case 1 :
                            stmt.setBinaryStream(i + 1, (InputStream)value, len);
                            break;

                        case 2 :
                            stmt.setAsciiStream(i + 1, (InputStream)value, len);
                            break;

                        default :
                            throw new SQLException("Unable to deduce parameter type");
                    }
                } 
				else if (type instanceof Number && scale instanceof Number) 
				{
                    stmt.setObject(i + 1, value, ((Number)type).intValue(), ((Number)scale).intValue());
                } 
				else 
				{
                    throw new SQLException("Unable to deduce param type");
                }
            }
        }
    }

    // returns the value of a cell of the given row
    private Object getCellValue(int i, int column) throws SQLException 
	{
        Object o;
        // Reads one cell without moving the cursor. A value in the row's change array wins. An
        // unchanged cell of an updated row falls back to the original data and then to the
        // ResultSet. Unmodified rows use the original data or the ResultSet. Rows beyond
        // serverRowCount read as null. The NULL marker is returned as it is, and callers map it to
        // null.
        int bpos = mapRowIndex(i);
        // This row was modified
        if (rows[i][1] != null) 
		{
            // the cell itself was not changed
            if ((((Object[])rows[i][1])[column] == null) && (rows[i][0] == ROW_UPDATED) && (originalRows.length > 0)) 
			{
                // use the original value if the row has one
                if ((originalRows[bpos][0] != ROW_UNMODIFIED) && ((((Object[])originalRows[bpos][1])[column] != null) || (originalRows[bpos][0] != ROW_UPDATED))) 
				{
                    o = ((Object[])originalRows[bpos][1])[column];
                } 
				else 
				{
                    // fetch the original data from the ResultSet
                    if (bpos < serverRowCount) 
					{
                        resultSet.currentRow = bpos;
                        o = resultSet.getObject(column + 1);
                    } 
					else 
					{
                        o = null;
                    }
                }
            } 
			else 
			{
                o = ((Object[])rows[i][1])[column];
            }
        } 
		else // This row is unmodified
        {
            if ((originalRows.length > 0) && (originalRows[bpos][1] != null)) 
			{
                if ((((Object[])originalRows[bpos][1])[column] == null) && (originalRows[bpos][0] == ROW_UPDATED)) 
				{
                    // fetch the original data from the ResultSet
                    if (bpos < serverRowCount) 
					{
                        resultSet.currentRow = bpos;
                        o = resultSet.getObject(column + 1);
                    } 
					else 
					{
                        o = null;
                    }
                } 
				else 
				{
                    o = ((Object[])originalRows[bpos][1])[column];
                }
            } 
			else 
			{
                // unmodified row from server
                if (bpos < serverRowCount) 
				{
                    resultSet.currentRow = bpos;
                    o = resultSet.getObject(column + 1);
                } 
				else 
				{
                    o = null;
                }
            }
        }
        return (o);
    }

    // maps a row index of this RowSet to the index in the original data and the ResultSet,
    // rows removed by acceptChanges() are skipped
    private int mapRowIndex(int i) {
        // Translates an index into rows to the matching index into originalRows and the server
        // data, skipping entries that acceptChanges() removed, which are marked ROW_DELETED. For
        // example, with original statuses [U, D, U, U], index 0 maps to 0, index 1 to 2 and index
        // 2 to 3.
        int row = 0;
        int skippedDeletes = 0;
        // Indices greater than originalRowCount belong to rows added by insertRow() and are
        // returned unchanged.
        if (originalRowCount < i) {
            return (i);
        }
        if (rowsReordered) {
            // count the removed rows before the index.
            for (int aoff = 0; aoff < i; aoff++) {
                if (originalRows[aoff][0] == ROW_DELETED) {
                    skippedDeletes++;
                }
            }
            // The last index and its result are cached. Outside the reordered state, a repeated
            // call with the same index returns the cached result without scanning again.
            cachedRowIndex = i;
            for (row = i; ((row < originalRows.length) && (originalRows[row][0] == ROW_DELETED)); row++) {
            }
            mappedRow = row + skippedDeletes;
            return (mappedRow);
        }
        // Are we on the same row like before?
        if (cachedRowIndex != i) {
            // count the removed rows before the index.
            for (int aoff = 0; aoff < i; aoff++) {
                if (originalRows[aoff][0] == ROW_DELETED) {
                    skippedDeletes++;
                }
            }
            cachedRowIndex = i;
            for (row = i; ((row < originalRows.length) && (originalRows[row][0] == ROW_DELETED)); row++) {
            }
            mappedRow = row + skippedDeletes;
            return (mappedRow);
        }
        if (cachedRowIndex == i) {
            return (mappedRow);
        }
        return (i);
    }

    // initializes the rows from the given ResultSet
    private void initFromResultSet(TdsResultSet rs) throws SQLException {
        String[] m = null;
        if (rs.cursor != null) {
            throw new SQLException("CachedRowSet can not use server cursor!");
        }
        // Cells are stored flat, so the row count is cells divided by columns: 30 cells in 3
        // columns give 10 rows; hidden columns are stored too. All counters start equal, and
        // serverRowCount marks how many rows can still be read back from the ResultSet.
        int cols = rs.getMetaData().getColumnCount();
        // ok, initializes the array
        serverRowCount = rowCount = rs.version / rs.columnInfo.columns.length;
        originalCount = rowCount;
        visibleRowCount = rowCount;
        originalRowCount = rowCount;
        rows = new Object[rowCount][2];
        originalRows = new Object[rowCount][2];
        pendingRow = new Object[cols][2];
        for (int i = 0; i < cols; i++) {
            pendingRow[i][0] = CELL_UNCHANGED;
        }
        // initializes unmodified flags
        for (int i = 0; i < rowCount; i++) {
            // originalRows[i][1] stays null, meaning no original cells are stored, so reads fall
            // through to the ResultSet.
            rows[i][0] = ROW_UNMODIFIED;
            originalRows[i][0] = ROW_UNMODIFIED;
        }
        // copy the column names
        m = new String[cols];
        for (int i = 0; i < cols; i++) {
            m[i] = rs.getMetaData().getColumnName(i + 1);
        }
        columnNames = m;
        // The cursor starts before the first row; beforeFirst() also sends CURSOR_MOVED.
        beforeFirst();
    }

    // check if the current row holds a value for the column.
    private boolean hasCurrentRowValue(int col) throws SQLException {
        Object o[];
        if (isAfterLast() || isBeforeFirst() || (rowCount <= 0)) {
            return (false);
        }
        if (((o = ((Object[])rows[cursor][1]))) == null) {
            return (false);
        } else
        {
            // For updated rows a null cell means unchanged. For inserted rows it is a real value
            // that reads as null, since there is nothing to fall back to.
            if ((o[col] == null) && (rows[cursor][0] != ROW_INSERTED)) {
                return (false);
            }
        }
        return (true);
    }

    // check if the original data of the current row holds a value for the column.
    private boolean hasOriginalValue(int col) {
        Object o[];
        // An exception from the position checks is ignored, and the lookup proceeds.
        try {
            if (isAfterLast() || isBeforeFirst() || (rowCount <= 0))
            {
                return (false);
            }
        } catch (SQLException e) {
        }
        int realRow = mapRowIndex(cursor);
        if (((o = ((Object[])originalRows[realRow][1]))) == null) {
            return (false);
        } else
        {
            if ((o[col] == null) && (originalRows[realRow][0] != ROW_INSERTED)) {
                return (false);
            }
        }
        return (true);
    }

    // is the cursor on an inserted row?
    private boolean isCurrentRowInserted() throws SQLException {
        if (isAfterLast() || (cursor < 0) || (rowCount <= 0)) {
            return (false);
        }
        if ((rows[cursor][0] == ROW_INSERTED)) {
            return (true);
        }
        return (false);
    }

    // is the cursor on a deleted row?
    private boolean isCurrentRowDeleted() throws SQLException {
        if (isAfterLast() || (cursor < 0) || (rowCount <= 0)) {
            return (false);
        }
        if ((rows[cursor][0] == ROW_DELETED)) {
            return (true);
        }
        return (false);
    }

    /**
     * Returns the number of rows, rows marked as deleted are counted only if ShowDeleted is set.
     */
    public int size() {
        // rowCount includes rows marked deleted; visibleRowCount excludes them.
        if (getShowDeleted()) {
            return (rowCount);
        }
        return (visibleRowCount);
    }

    // stores a parameter at the given index (first is 1)
    private void addParameter(int pIndex, Object Value) {
        // Indices are 1-based. The Vector grows to fit, and any gaps stay null. For example,
        // setInt(3, 7) on an empty list gives [null, null, 7], and the two nulls are later bound
        // with setObject(i, null).
        if (pIndex > params.size()) {
            params.setSize(pIndex);
        }
        params.setElementAt(Value, pIndex - 1);
    }

    /**
     * Returns the number of columns in this row set
     * @return the number of columns
     */
    public int getColumnCount() {
        return (columnCount);
    }

    // throws if the cursor is neither on a row nor on the insert row
    private void checkCurrentRow() throws SQLException {
        // The insert row always counts as current. Otherwise the cursor must stand on a row. The
        // inner tests still admit a cursor on an inserted or deleted row even when isBeforeFirst()
        // reports true, for example on a deleted row that precedes every visible row.
        if (!onInsertRow && (isAfterLast() || isBeforeFirst() || (rowCount <= 0))) {
            if (!isAfterLast() && (cursor >= 0) && (rowCount > 0) && rows[cursor][0] == ROW_INSERTED) {
            } else if (!isAfterLast() && (cursor >= 0) && (rowCount > 0) && rows[cursor][0] == ROW_DELETED) {
            } else {
                throw new SQLException("[CachedRowSet]No current row");
            }
        }
    }

    // returns the driver's ResultSet behind the given ResultSet
    private static TdsResultSet extractResultSet(ResultSet rs) throws SQLException 
	{
        TdsResultSet jdbcRS = null;
		try 
		{
			// getObject(-1234) is tried first to obtain the driver's TdsResultSet. If that throws,
			// the object itself or a GuardedResultSet wrapper is checked. Any other ResultSet
			// raises ClassCastException, not SQLException.
			jdbcRS = (TdsResultSet)rs.getObject(-1234);
		}
		catch (Exception ex) 
		{
			if (rs instanceof TdsResultSet) 
			{
				jdbcRS = (TdsResultSet) rs;
			}
			else if (rs instanceof GuardedResultSet) 
			{
				jdbcRS = (TdsResultSet) ((GuardedResultSet)rs).resultSet;
			}
			else
				throw new ClassCastException("You must use ResultSet from this driver!" + rs.getClass());
		}
        if (jdbcRS.cursor != null) 
		{
            throw new SQLException("ResultSet with Server Cursor can not be cached.");
        }
        // rowBuffer is null once the source ResultSet has been closed; SQLState 24000 is reported
        // then.
        if (jdbcRS.rowBuffer == null) 
		{
            throw new SQLException("ResultSet is closed.", "24000");
        }
        return jdbcRS;
    }

    // notifies all listeners.
    private void notifyListeners(int typeOfChange) {
        Vector l;
        if (listeners == null) {
            return;
        }
        if (listeners.size() == 0) {
            return;
        }
        // One event object is shared by all listeners of a single notification.
        RowSetEvent rse = new RowSetEvent(this);
        // A copy is iterated, so a listener may add or remove listeners during its callback
        // without disturbing the loop.
        l = (Vector)listeners.clone();
        int s = l.size();
        int i = 0;
        while (i < s) {
            RowSetListener rl = (RowSetListener)l.elementAt(i);
            // A failing listener must not keep the others from being notified.
            try {
                switch (typeOfChange) {
                    case CURSOR_MOVED:
                        rl.cursorMoved(rse);
                        break;

                    case ROW_CHANGED:
                        rl.rowChanged(rse);
                        break;

                    case ROWSET_CHANGED:
                        rl.rowSetChanged(rse);
                        break;
                }
            } catch (Exception e) {
                // log the exception if a log writer is set
                PrintWriter pw = DriverManager.getLogWriter();
                if (pw != null) {
                    e.printStackTrace(pw);
                }
            }
            i++;
        }
    }

    /**
     * Gets the value of the designated column in the current row
     * of this <code>CachedRowSet</code> object as a
     * <code>java.net.URL</code> object.
     * @param columnIndex the first column is 1, the second is 2
     * @exception SQLException if a database access error occurs
     * or if a URL is malformed
     * @see #getURL
     */
    public URL getURL(int columnIndex) throws SQLException {
        checkUsable();
        checkCurrentRow();
        Object o = null;
        // index of the row in the original data and the ResultSet
        int realRow = mapRowIndex(cursor);
        boolean foundInMem = false;
        // look for a update value
        if (hasPendingUpdate) {
            // ok, we have a updated value.
            if (pendingRow[columnIndex - 1][0].equals(CELL_UPDATED)) {
                if (pendingRow[columnIndex - 1][1] == NULL_VALUE) {
                    o = null;
                } else {
                    o = pendingRow[columnIndex - 1][1];
                }
                foundInMem = true;
            }
        }
        // no updated value found
        if (!foundInMem) {
            if (hasCurrentRowValue(columnIndex - 1)) {
                o = ((Object[])rows[cursor][1])[columnIndex - 1];
            } else {
                if (hasOriginalValue(columnIndex - 1)) {
                    o = ((Object[])originalRows[realRow][1])[columnIndex - 1];
                } else {
                    if (realRow < serverRowCount) {
                        resultSet.currentRow = realRow;
                        o = resultSet.getURL(columnIndex);
                    } else {
                        o = null;
                    }
                }
            }
        }
        if (o == NULL_VALUE) {
            o = null;
        }
        wasNull = (o == null);
        try {
            return (URL)o;
        } catch (ClassCastException ex) {
            throw new SQLException("[CachedRowSet] Can not convert Object to java.net.URL!");
        }
    }

    /**
     * Gets the value of the designated column in the current row
     * of this <code>CachedRowSet</code> object as a
     * <code>java.net.URL</code> object.
     * @param columnName the column name
     * @exception SQLException if a database access error occurs
     * or if a URL is malformed
     * @see #getURL
     */
    public URL getURL(String columnName) throws SQLException {
        return getURL(this.findColumn(columnName));
    }

    /**
     * Updates the designated column with an <code>Array</code> object.
     * @param columnIndex the first column is 1, the second is 2
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     * @see #updateArray
     */
    public void updateArray(int columnIndex, Array x) throws SQLException 
	{
        updateObject(columnIndex, x);
    }

    /**
     * Updates the designated column with an <code>Array</code> object.
     * @param columnName the column name
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     * @see #setArray
     */
    public void updateArray(String columnName, Array x) throws SQLException 
	{
        updateObject(columnName, x);
    }

    /**
     * Updates the designated column with a <code>Blob</code> object.
     * @param columnIndex the first column is 1, the second is 2
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     * @see #updateBlob
     */
    public void updateBlob(int columnIndex, Blob x) throws SQLException 
	{
        updateObject(columnIndex, x);
    }

    /**
     * Updates the designated column with a <code>Blob</code> object.
     * @param columnName the column name
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     * @see #updateBlob
     */
    public void updateBlob(String columnName, Blob x) throws SQLException 
	{
        updateObject(columnName, x);
    }

    /**
     * Updates the designated column with a <code>Clob</code> object.
     * @param columnIndex the first column is 1, the second is 2
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     * @see #updateClob
     */
    public void updateClob(int columnIndex, Clob x) throws SQLException 
	{
        updateObject(columnIndex, x);
    }

    /**
     * Updates the designated column with a <code>Clob</code> object.
     * @param columnName the column name
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     * @see #updateClob
     */
    public void updateClob(String columnName, Clob x) throws SQLException 
	{
        updateObject(columnName, x);
    }

    /**
     * Updates the designated column with a <code>Ref</code> object.
     * @param columnIndex the first column is 1, the second is 2
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     * @see #updateRef
     */
    public void updateRef(int columnIndex, Ref x) throws SQLException 
	{
        updateObject(columnIndex, x);
    }

    /**
     * Updates the designated column with a <code>Ref</code> object.
     * @param columnName the column name
     * @param x the new column value
     * @exception SQLException if a database access error occurs
     * @see #updateRef
     */
    public void updateRef(String columnName, Ref x) throws SQLException 
	{
        updateObject(columnName, x);
    }

    // true if the value of the column in the current row must be read from the ResultSet after
    // getCurrentValue(); the ResultSet is then positioned on the row.
    private boolean fetchFromResultSet() {
        int realRow = mapRowIndex(cursor);
        if (needsServerFetch && realRow < serverRowCount) {
            resultSet.currentRow = realRow;
            return true;
        }
        return false;
    }

    public int getHoldability() throws SQLException {
        checkUsable();
        return resultSet.getHoldability();
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isWrapperFor(Class<?> iface) {
        return iface.isAssignableFrom(getClass());
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (isWrapperFor(iface)) {
            return (T)this;
        }
        throw new SQLException("[CachedRowSet]" + getClass().getName() + " does not implement " + iface.getName() + ".");
    }

    public String getNString(int columnIndex) throws SQLException {
        return getString(columnIndex);
    }

    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        return getCharacterStream(columnIndex);
    }

    public NClob getNClob(int columnIndex) throws SQLException {
        checkUsable();
        Object o = getCurrentValue(columnIndex);
        if (fetchFromResultSet()) {
            o = resultSet.getNClob(columnIndex);
        }
        wasNull = (o == null);
        try {
            return (NClob)o;
        } catch (ClassCastException ex) {
            throw new SQLException("[CachedRowSet] Can not convert " + o.getClass() + " to java.sql.NClob!");
        }
    }

    public RowId getRowId(int columnIndex) throws SQLException {
        checkUsable();
        Object o = getCurrentValue(columnIndex);
        if (fetchFromResultSet()) {
            o = resultSet.getRowId(columnIndex);
        }
        wasNull = (o == null);
        try {
            return (RowId)o;
        } catch (ClassCastException ex) {
            throw new SQLException("[CachedRowSet] Can not convert " + o.getClass() + " to java.sql.RowId!");
        }
    }

    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        checkUsable();
        Object o = getCurrentValue(columnIndex);
        if (fetchFromResultSet()) {
            o = resultSet.getSQLXML(columnIndex);
        }
        wasNull = (o == null);
        try {
            return (SQLXML)o;
        } catch (ClassCastException ex) {
            throw new SQLException("[CachedRowSet] Can not convert " + o.getClass() + " to java.sql.SQLXML!");
        }
    }

    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        checkUsable();
        Object o = getCurrentValue(columnIndex);
        if (fetchFromResultSet()) {
            o = resultSet.getObject(columnIndex, type);
        }
        wasNull = (o == null);
        try {
            return type.cast(o);
        } catch (ClassCastException ex) {
            throw new SQLException("[CachedRowSet] Can not convert " + o.getClass() + " to " + type.getName() + "!");
        }
    }

    public String getNString(String columnName) throws SQLException {
        return getNString(findColumn(columnName));
    }

    public Reader getNCharacterStream(String columnName) throws SQLException {
        return getNCharacterStream(findColumn(columnName));
    }

    public NClob getNClob(String columnName) throws SQLException {
        return getNClob(findColumn(columnName));
    }

    public RowId getRowId(String columnName) throws SQLException {
        return getRowId(findColumn(columnName));
    }

    public SQLXML getSQLXML(String columnName) throws SQLException {
        return getSQLXML(findColumn(columnName));
    }

    public <T> T getObject(String columnName, Class<T> type) throws SQLException {
        return getObject(findColumn(columnName), type);
    }

    /**
     * Update a column with all bytes of a binary stream; they are stored as a byte[].
     */
    public void updateBinaryStream(int columnIndex, java.io.InputStream x) throws SQLException {
        try {
            updateObject(columnIndex, x.readAllBytes());
        } catch (IOException ex) {
            throw new SQLException("Failed to read binaryStream");
        }
    }

    /**
     * Update a column with all characters of a stream; they are stored as a String.
     */
    public void updateCharacterStream(int columnIndex, java.io.Reader x) throws SQLException {
        StringWriter buf = new StringWriter();
        try {
            x.transferTo(buf);
        } catch (IOException ex) {
            throw new SQLException("Failed to read characterStream");
        }
        updateObject(columnIndex, buf.toString());
    }

    public void updateAsciiStream(int columnIndex, java.io.InputStream x) throws SQLException {
        updateBinaryStream(columnIndex, x);
    }

    public void updateAsciiStream(int columnIndex, java.io.InputStream x, long length) throws SQLException {
        updateAsciiStream(columnIndex, x, (int)length);
    }

    public void updateBinaryStream(int columnIndex, java.io.InputStream x, long length) throws SQLException {
        updateBinaryStream(columnIndex, x, (int)length);
    }

    public void updateBlob(int columnIndex, java.io.InputStream x) throws SQLException {
        updateBinaryStream(columnIndex, x);
    }

    public void updateBlob(int columnIndex, java.io.InputStream x, long length) throws SQLException {
        updateBinaryStream(columnIndex, x, (int)length);
    }

    public void updateCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException {
        updateCharacterStream(columnIndex, x, (int)length);
    }

    public void updateClob(int columnIndex, java.io.Reader x) throws SQLException {
        updateCharacterStream(columnIndex, x);
    }

    public void updateClob(int columnIndex, java.io.Reader x, long length) throws SQLException {
        updateCharacterStream(columnIndex, x, (int)length);
    }

    public void updateNCharacterStream(int columnIndex, java.io.Reader x) throws SQLException {
        updateCharacterStream(columnIndex, x);
    }

    public void updateNCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException {
        updateCharacterStream(columnIndex, x, (int)length);
    }

    public void updateNClob(int columnIndex, java.io.Reader x) throws SQLException {
        updateCharacterStream(columnIndex, x);
    }

    public void updateNClob(int columnIndex, java.io.Reader x, long length) throws SQLException {
        updateCharacterStream(columnIndex, x, (int)length);
    }

    public void updateNClob(int columnIndex, NClob x) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateNString(int columnIndex, String x) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateAsciiStream(String columnName, java.io.InputStream x) throws SQLException {
        updateAsciiStream(findColumn(columnName), x);
    }

    public void updateAsciiStream(String columnName, java.io.InputStream x, long length) throws SQLException {
        updateAsciiStream(findColumn(columnName), x, length);
    }

    public void updateBinaryStream(String columnName, java.io.InputStream x) throws SQLException {
        updateBinaryStream(findColumn(columnName), x);
    }

    public void updateBinaryStream(String columnName, java.io.InputStream x, long length) throws SQLException {
        updateBinaryStream(findColumn(columnName), x, length);
    }

    public void updateCharacterStream(String columnName, java.io.Reader x) throws SQLException {
        updateCharacterStream(findColumn(columnName), x);
    }

    public void updateCharacterStream(String columnName, java.io.Reader x, long length) throws SQLException {
        updateCharacterStream(findColumn(columnName), x, length);
    }

    public void updateBlob(String columnName, java.io.InputStream x) throws SQLException {
        updateBlob(findColumn(columnName), x);
    }

    public void updateBlob(String columnName, java.io.InputStream x, long length) throws SQLException {
        updateBlob(findColumn(columnName), x, length);
    }

    public void updateClob(String columnName, java.io.Reader x) throws SQLException {
        updateClob(findColumn(columnName), x);
    }

    public void updateClob(String columnName, java.io.Reader x, long length) throws SQLException {
        updateClob(findColumn(columnName), x, length);
    }

    public void updateNCharacterStream(String columnName, java.io.Reader x) throws SQLException {
        updateNCharacterStream(findColumn(columnName), x);
    }

    public void updateNCharacterStream(String columnName, java.io.Reader x, long length) throws SQLException {
        updateNCharacterStream(findColumn(columnName), x, length);
    }

    public void updateNClob(String columnName, java.io.Reader x) throws SQLException {
        updateNClob(findColumn(columnName), x);
    }

    public void updateNClob(String columnName, java.io.Reader x, long length) throws SQLException {
        updateNClob(findColumn(columnName), x, length);
    }

    public void updateNClob(String columnName, NClob x) throws SQLException {
        updateNClob(findColumn(columnName), x);
    }

    public void updateNString(String columnName, String x) throws SQLException {
        updateNString(findColumn(columnName), x);
    }

    public void updateRowId(String columnName, RowId x) throws SQLException {
        updateRowId(findColumn(columnName), x);
    }

    public void updateSQLXML(String columnName, SQLXML x) throws SQLException {
        updateSQLXML(findColumn(columnName), x);
    }

    // parameters are bound by index in execute(), names are not supported.
    private static SQLException namedParameter() {
        return new SQLFeatureNotSupportedException("[CachedRowSet]Named parameters are not supported.", "0A000");
    }

    public void setAsciiStream(int pIndex, java.io.InputStream Value) {
        addParameter(pIndex, Value);
    }

    public void setBinaryStream(int pIndex, java.io.InputStream Value) {
        addParameter(pIndex, Value);
    }

    public void setCharacterStream(int pIndex, java.io.Reader value) {
        addParameter(pIndex, value);
    }

    public void setBlob(int pIndex, java.io.InputStream Value) {
        addParameter(pIndex, Value);
    }

    public void setBlob(int pIndex, java.io.InputStream Value, long length) {
        setBinaryStream(pIndex, Value, (int)length);
    }

    public void setClob(int pIndex, java.io.Reader value) {
        addParameter(pIndex, value);
    }

    public void setClob(int pIndex, java.io.Reader value, long length) {
        setCharacterStream(pIndex, value, (int)length);
    }

    public void setNCharacterStream(int pIndex, java.io.Reader value) {
        addParameter(pIndex, value);
    }

    public void setNCharacterStream(int pIndex, java.io.Reader value, long length) {
        setCharacterStream(pIndex, value, (int)length);
    }

    public void setNClob(int pIndex, NClob Value) {
        addParameter(pIndex, Value);
    }

    public void setNClob(int pIndex, java.io.Reader value) {
        addParameter(pIndex, value);
    }

    public void setNClob(int pIndex, java.io.Reader value, long length) {
        setCharacterStream(pIndex, value, (int)length);
    }

    public void setNString(int pIndex, String Value) {
        addParameter(pIndex, Value);
    }

    public void setRowId(int pIndex, RowId Value) {
        addParameter(pIndex, Value);
    }

    public void setSQLXML(int pIndex, SQLXML Value) {
        addParameter(pIndex, Value);
    }

    public void setURL(int pIndex, URL Value) {
        addParameter(pIndex, Value);
    }

    public void setAsciiStream(String parameterName, java.io.InputStream x) throws SQLException {
        throw namedParameter();
    }

    public void setAsciiStream(String parameterName, java.io.InputStream x, int length) throws SQLException {
        throw namedParameter();
    }

    public void setBigDecimal(String parameterName, java.math.BigDecimal x) throws SQLException {
        throw namedParameter();
    }

    public void setBinaryStream(String parameterName, java.io.InputStream x) throws SQLException {
        throw namedParameter();
    }

    public void setBinaryStream(String parameterName, java.io.InputStream x, int length) throws SQLException {
        throw namedParameter();
    }

    public void setBlob(String parameterName, Blob x) throws SQLException {
        throw namedParameter();
    }

    public void setBlob(String parameterName, java.io.InputStream x) throws SQLException {
        throw namedParameter();
    }

    public void setBlob(String parameterName, java.io.InputStream x, long length) throws SQLException {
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

    public void setCharacterStream(String parameterName, java.io.Reader x) throws SQLException {
        throw namedParameter();
    }

    public void setCharacterStream(String parameterName, java.io.Reader x, int length) throws SQLException {
        throw namedParameter();
    }

    public void setClob(String parameterName, Clob x) throws SQLException {
        throw namedParameter();
    }

    public void setClob(String parameterName, java.io.Reader x) throws SQLException {
        throw namedParameter();
    }

    public void setClob(String parameterName, java.io.Reader x, long length) throws SQLException {
        throw namedParameter();
    }

    public void setDate(String parameterName, Date x) throws SQLException {
        throw namedParameter();
    }

    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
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

    public void setNCharacterStream(String parameterName, java.io.Reader x) throws SQLException {
        throw namedParameter();
    }

    public void setNCharacterStream(String parameterName, java.io.Reader x, long length) throws SQLException {
        throw namedParameter();
    }

    public void setNClob(String parameterName, NClob x) throws SQLException {
        throw namedParameter();
    }

    public void setNClob(String parameterName, java.io.Reader x) throws SQLException {
        throw namedParameter();
    }

    public void setNClob(String parameterName, java.io.Reader x, long length) throws SQLException {
        throw namedParameter();
    }

    public void setNString(String parameterName, String x) throws SQLException {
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

    public void setSQLXML(String parameterName, SQLXML x) throws SQLException {
        throw namedParameter();
    }

    public void setShort(String parameterName, short x) throws SQLException {
        throw namedParameter();
    }

    public void setString(String parameterName, String x) throws SQLException {
        throw namedParameter();
    }

    public void setTime(String parameterName, Time x) throws SQLException {
        throw namedParameter();
    }

    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
        throw namedParameter();
    }

    public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
        throw namedParameter();
    }

    public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
        throw namedParameter();
    }
}
