/*
 * Implements a JDBC ResultSet over rows that arrive as raw cells: the connection's response reader
 * calls addValue once per cell, so cell (row r, column c) sits at position columns.length * r + c
 * in rowBuffer and version counts the cells. Without a server cursor, navigation only moves
 * currentRow over the buffered rows, and MARS rows are pulled in on demand. With a cursor id set
 * by initCursor, navigation goes through fetch, which serves buffered rows when it can and
 * otherwise calls the cursor fetch procedure through execute. Updates are staged per column by
 * updateValue and sent by insertRow, updateRow or deleteRow as cursor procedure calls. initCursor
 * must run before any of these, because it allocates the shared parameter arrays.
 */
package com.inet.tds;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringBufferInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

abstract class TdsResultSet implements ResultSet {

    /**
     * The statement that created this ResultSet, or null.
     */
    TdsStatement statement;

    /**
     * The connection of the statement.
     */
    TdsConnection connection;

    /**
     * The column descriptions of this ResultSet, filled by TdsConnection.
     */
    AbstractColumnMetaData columnInfo;

    /**
     * Column name lookup built by findColumn from the column descriptions; TdsConnection resets it
     * when it replaces the column names.
     */
    int[] resultMetaData;

    /**
     * Set by TdsConnection when all rows of this result were read.
     */
    boolean complete;

    /**
     * With MARS the reading of the rows can stop in the middle of a packet. These hold the state from
     * which TdsConnection.resumeFrom continues.
     */
    MarsSession marsSession;
    byte[] savedBuffer;
    int readPos;
    int blockLength;
    boolean lastPacket;

    /**
     * The name of the cursor for positioned updates.
     */
    String cursorName;
    /**
     * Integer 0. It is the staged value for a false boolean in updates and also the initial
     * fetchSize.
     */
    static final Integer BOOL_FALSE = new Integer(0);
    /**
     * Integer 1. It is the staged value for a true boolean; first() passes it as the fetch type
     * and insertRow places it in parameter slot 3.
     */
    private static final Integer BOOL_TRUE = new Integer(1);

    /**
     * FetchType = next
     */
    private static final Integer FETCH_NEXT = new Integer(2);

    /**
     * FetchType = previous
     */
    private static final Integer FETCH_PREVIOUS = new Integer(4);

    /**
     * FetchType = last
     */
    private static final Integer FETCH_LAST = new Integer(8);

    /**
     * FetchType = absolute
     */
    private static final Integer FETCH_ABSOLUTE = new Integer(16);

    /**
     * FetchType = relative
     */
    private static final Integer FETCH_RELATIVE = new Integer(32);

    /**
     * FetchType = refresh
     */
    static final Integer FETCH_REFRESH = new Integer(128);

    /**
     * FetchType flag used for the cursor info request
     */
    private static final Integer FETCH_FIRST_FLAG = new Integer(256);

    /**
     * Cursor operation: delete
     */
    private static final Integer FETCH_DELETE = new Integer(34);

    /**
     * Cursor operation: update
     */
    private static final Integer FETCH_UPDATE = new Integer(33);

    /**
     * Holds the cells of the buffered rows in arrival order. close sets it to null, and rowIndex
     * and cellIndex report a null buffer as a closed result set.
     */
    RowBuffer rowBuffer = new RowBuffer();

    /**
     * Number of cells in the buffer
     */
    int version = 0;

    /**
     * Current row in buffer, 0 based
     */
    int currentRow = -1;

    /**
     * 0 = regular, 1 = a row was inserted
     */
    private int rowState = 0;

    /**
     * cursor base row; before current row at server
     */
    private int cursorBase = 0;

    /**
     * cursor position
     */
    private int cursorPos = 0;

    /**
     * Rows requested per sp_cursorfetch; starts at 0 through the shared constant until initCursor
     * takes the fetch size of the statement. cursorTotal stays -1 until a fetch reports the total.
     */
    Integer fetchSize = BOOL_FALSE;
    int cursorTotal = -1;

    /**
     * Is result set already fetched from database?
     * For server cursor it goes true after the first fetch.
     * It is used to simulate isBeforeFirst().
     */
    private boolean fetched = false;

    /**
     * Does result set have rows?
     * It is used to simulate isBeforeFirst() and isAfterLast().
     */
    private boolean hasRows = false;

    boolean cursorDone = false;

    /**
     * Set by previous(), cleared by next().
     */
    private boolean forwardOnly = true;

    private SQLWarning warnings;

    /**
     * Null flag of the most recent buffered read, returned by wasNull. Reads from the insert row
     * return before they reach the code that sets it, so they leave it unchanged.
     */
    private boolean lastWasNull = false;

    /**
     * Set by moveToInsertRow and cleared by moveToCurrentRow and by every fetch. While it is set,
     * getObject and the numeric and byte getters return the staged update values instead of
     * buffered cells.
     */
    private boolean onInsertRow;

    /**
     * List of columns colUpdated.
     */
    private boolean[] columnSet;

    /**
     * Column values for updates
     */
    private Object[] updateValues;

    /**
     * Column types for update
     */
    private int[] updateTypes;

    /**
     * Column lengths for update. Index is the column reference number -1.
     * Values used for streams.
     */
    private int[] updateLengths;

    /**
     * Cursor ID allocated by server or null.
     * When there exists a cursor ID, there is a server-side cursor.
     */
    Integer cursor;

    /**
     * The parameters to pass down to a cursor stored procedure
     */
    private Object[] params;

    /**
     * The parameter types to pass down to a cursor stored procedure
     */
    private int[] paramTypes;

    /**
     * The parameter lengths to pass down to a cursor stored procedure
     */
    private int[] paramLengths;

    /**
     * Output flags of the parameters
     */
    private boolean[] paramNulls;

    /**
     * Receives the return values of the cursor stored procedures
     */
    private ByteArrayList cursorRequest;

    /**
     * rowLimit caps next() only for a server cursor, and 0 or less means no cap. resultSetType and
     * concurrency start as forward-only and read-only; initCursor copies them from the statement.
     */
    int rowLimit;
    int resultSetType;
    int concurrency;

    /**
     * Defaults to forward-only and read-only. statement may be null; connection is then left unset.
     */
    TdsResultSet(TdsStatement statement) {
        this.resultSetType = ResultSet.TYPE_FORWARD_ONLY;
        this.concurrency = ResultSet.CONCUR_READ_ONLY;
        this.statement = statement;
        if (statement != null) {
            this.connection = statement.connection;
        }
        // The factory receives both the possibly null statement and this result set when it builds
        // the column descriptions.
        columnInfo = TdsDriver.factory.createResultSetMetaData(statement, this);
    }

    public boolean next() throws SQLException {
        // Any forward move clears the flag that previous() sets; isBeforeFirst and isAfterLast
        // read it to tell an empty buffer's position.
        forwardOnly = false;
        try {
            if (cursor != null) {
                // rowLimit caps the server cursor: with rowLimit 100, next returns false once
                // position 100 is reached. In the local branch, currentRow keeps moving past the
                // last row, and isAfterLast relies on that.
                if (rowLimit > 0 && cursorPos >= rowLimit) {
                    return false;
                }
                // fetch first checks whether position cursorPos + 1 is already in the buffered
                // block, and it calls the server only when that row is outside it.
                return fetch(cursorPos + 1, FETCH_NEXT);
            }
            currentRow++;
            if (currentRow < rowCount()) {
                return true;
            }
            // With MARS the remaining rows are read from the connection when they are needed.
            while (marsSession != null) {
                // Each resumeFrom reads more of the pending response into the buffer. The loop
                // ends either when a complete new row has arrived or when marsSession is no longer
                // set.
                connection.resumeFrom(this);
                if (currentRow < rowCount()) {
                    return true;
                }
            }
            if (cursorDone) {
                return false;
            }
            return false;
        } catch (Throwable th) {
            // Every failure, runtime errors included, is turned into a SQLException by the driver
            // factory; most public methods below use the same wrapping.
            throw TdsDriver.factory.createException(connection, th);
        }
    }

    /**
     * Called by absolute, and by rowIndex and cellIndex to reload the row after insertRow.
     */
    private boolean fetchAbsolute(int newPos) throws SQLException {
        return fetch(newPos, FETCH_ABSOLUTE);
    }

    private boolean fetch(int newPos, Integer fetchType) throws SQLException {
        // Leaving the insert row and dropping staged updates happen on every fetch, even when the
        // requested row is served from the buffer without a server call.
        onInsertRow = false;
        cancelRowUpdates();
        try {
            // row already in buffer?
            if (rowState == 0) {
                int relPos = newPos - cursorBase;
                if (0 <= relPos && relPos < rowCount()) {
                    cursorPos = newPos;
                    currentRow = relPos;
                    return true;
                }
            }
            // Servers above version 7 receive the procedure as the PROC_CURSOR_FETCH constant;
            // older ones receive it by name and get five extra parameters below.
            if (connection.serverVersion > 7) {
                params[0] = PreparedHandle.PROC_CURSOR_FETCH;
                paramTypes[0] = -12343;
            } else {
                params[0] = "sp_cursorfetch";
                paramTypes[0] = -92352;
            }
            // params[1] still holds the cursor id set by initCursor. Slots 2 to 4 carry the fetch
            // type, the row number and the number of rows.
            params[2] = fetchType;
            paramTypes[2] = 4;
            int rp = newPos;
            // A relative fetch sends the offset from cursorBase instead of the target. A jump back
            // below the block starts the request fetchSize - 1 rows earlier, so the target ends
            // the new block: fetchSize 10, cursorBase 21 and newPos 15 give rp = 15 - 10 + 1 = 6,
            // and a result of 0 or less is clamped to 1.
            if (fetchType == FETCH_RELATIVE) {
                rp -= cursorBase;
            } else if (rp < cursorBase && rp > 0) {
                rp += -fetchSize.intValue() + 1;
                if (rp <= 0) {
                    rp = 1;
                }
            }
            params[3] = new Integer(rp);
            paramTypes[3] = 4;
            params[4] = fetchSize;
            paramTypes[4] = 4;
            int nParams = 5;
            // Up to version 7 the same request carries a second procedure call in slots 5 to 9: a
            // first-flag fetch with null row number and count. Newer servers get the equivalent
            // through resetCursorFlags after this call.
            if (connection.serverVersion <= 7) {
                nParams = 10;
                params[5] = "sp_cursorfetch";
                paramTypes[5] = -92350;
                params[6] = cursor;
                paramTypes[6] = 4;
                params[7] = FETCH_FIRST_FLAG;
                paramTypes[7] = 4;
                params[8] = null;
                paramTypes[8] = 4;
                paramNulls[8] = true;
                params[9] = null;
                paramTypes[9] = 4;
                paramNulls[9] = true;
            }
            // The buffer is emptied before execute so the response handler fills it from scratch
            // through addValue; lastLength is therefore always 0 here.
            version = 0;
            rowBuffer.reset();
            int lastLength = version;
            // While the response is read, rows reach the buffer through addValue and the
            // procedure's output values are collected in cursorRequest.
            execute(nParams);
            // Slots 8 and 9 are reused by later calls as ordinary parameters, so their null flags
            // are cleared again right after the call.
            paramNulls[8] = false;
            paramNulls[9] = false;
            // The first output of the fetch call is its status, read before resetCursorFlags
            // replaces cursorRequest. Only status 0 or 2 can give a true result.
            int status = (int) TdsConnection.readLongLittleEndian(cursorRequest.get(0));
            // On newer servers cursorBase and cursorTotal come from the second and third outputs
            // of the resetCursorFlags call. On older servers they come from the third and fourth
            // outputs of the combined call.
            if (connection.serverVersion > 7) {
                resetCursorFlags();
                cursorBase = (int) TdsConnection.readLongLittleEndian(cursorRequest.get(1));
                cursorTotal = (int) TdsConnection.readLongLittleEndian(cursorRequest.get(2));
            } else {
                cursorBase = (int) TdsConnection.readLongLittleEndian(cursorRequest.get(2));
                cursorTotal = (int) TdsConnection.readLongLittleEndian(cursorRequest.get(3));
            }
            // hasRows latches once any fetch has delivered cells, and later fetches never clear
            // it; isAfterLast and the base correction below read it.
            if (!hasRows && version > 0) {
                hasRows = true;
            }
            fetched = true;
            // A base of -1 after a fetch that brought cells is treated as row 1. lastLength is 0
            // here, so any delivered cell satisfies the last test.
            if (hasRows && cursorBase == -1 && lastLength < version) {
                cursorBase = 1;
            }
            // last() passes -1, and the position becomes the last row of the returned block: base
            // 96 with 5 rows gives cursorPos 100.
            if (newPos < 0) {
                cursorPos = cursorBase + rowCount() - 1;
            } else {
                cursorPos = newPos;
            }

            // For forward-only results the base moves to the requested position, so the requested
            // row becomes buffer row 0.
            if (resultSetType == ResultSet.TYPE_FORWARD_ONLY
                    && cursorBase > 0) {
                cursorBase = cursorPos;
            }
            currentRow = cursorPos - cursorBase;
            // If the position falls outside the returned block, a previous fetch lands on the
            // block's last row and any other fetch on row 0, and cursorPos is recomputed from it.
            // An empty block therefore gives currentRow 0.
            if (0 <= currentRow && currentRow < rowCount()) {
                // ok
            } else {
                if (fetchType == FETCH_PREVIOUS && rowCount() > 0) {
                    currentRow = rowCount() - 1;
                } else {
                    currentRow = 0;
                }
                cursorPos = currentRow + cursorBase;
            }
            rowState = 0;
            // True only for status 0 or 2 with a positive base, so a block that reports base 0
            // yields false even after cursorPos was set.
            return (status == 0 || status == 2) && cursorBase > 0;
        } catch (Throwable th) {
            throw TdsDriver.factory.createException(connection, th);
        }
    }

    /**
     * Requests the cursor information with the first flag set. Used by
     * fetch() for the extended header protocol.
     */
    private void resetCursorFlags() throws SQLException {
        params[0] = PreparedHandle.PROC_CURSOR_FETCH;
        paramTypes[0] = -12343;
        params[1] = cursor;
        paramTypes[1] = 4;
        params[2] = FETCH_FIRST_FLAG;
        paramTypes[2] = 4;
        // The row number and count are sent as null, and their null flags are cleared after the
        // call because slots 3 and 4 are reused by other calls.
        params[3] = null;
        paramTypes[3] = 4;
        paramNulls[3] = true;
        params[4] = null;
        paramTypes[4] = 4;
        paramNulls[4] = true;
        // execute replaces cursorRequest, so fetch reads cursorBase and cursorTotal from this
        // call's outputs rather than from the fetch's.
        execute(5);
        paramNulls[3] = false;
        paramNulls[4] = false;
    }

    /**
     * cursor is cleared before sp_cursorclose, so a failing close is not tried again; params[1]
     * still holds the id for this call. Errors from the close are ignored. After this, reads
     * report a closed result set and isClosed reports true. The rest of a MARS response is read
     * first, so that the statement finds its further results.
     */
    public void close() {
        connection.driver.log("ResultSet.close", connection);

        try {
            // Loops until resumeFrom has consumed the rest of the MARS response. An exception ends
            // the loop because the try surrounds it, and the exception is dropped.
            while (marsSession != null) {
                connection.resumeFrom(this);
            }
        } catch (SQLException e) {
            // ignore
        }

        if (cursor != null) {
            cursor = null;
            // closes cursor at server; failures are ignored
            params[0] = "sp_cursorclose";
            paramTypes[0] = -92350;
            try {
                execute(2);
            } catch (Exception e) {
                // ignore
            }
        }
        if (rowBuffer != null) {
            rowBuffer.reset();
        }
        rowBuffer = null;
        statement = null;
    }

    public boolean wasNull() throws SQLException {
        return lastWasNull;
    }

    public String getString(int columnIndex) throws SQLException {
        Object obj = getObject(columnIndex);
        if (obj == null) {
            return null;
        }
        if (obj instanceof String) {
            return (String) obj;
        }
        // Booleans come out as "1" or "0" and byte arrays as hex text from
        // TdsStatement.toHexString; every other type uses toString.
        if (obj instanceof Boolean) {
            return ((Boolean) obj).booleanValue() ? "1" : "0";
        }
        if (obj instanceof byte[]) {
            return TdsStatement.toHexString((byte[]) obj);
        }
        return obj.toString();
    }

    public boolean getBoolean(int columnIndex) throws SQLException {
        try {
            // Numeric columns are true when non-zero, and a SQL NULL reads as 0 and so as false.
            return getLong(columnIndex) != 0;
        } catch (NumberFormatException nfe) {
            Object o = getObject(columnIndex);

            // Reached only when getLong could not parse the text. A string starting with t or T is
            // true, any other non-empty string false, and an empty string raises the wrapped parse
            // error.
            if ((o instanceof String) && (((String) o).length() > 0)) {
                return (((String) o).toLowerCase().charAt(0) == 't');
            }
            throw TdsDriver.factory.createException(connection, nfe);
        }
    }

    public byte getByte(int columnIndex) throws SQLException {
        long l = getLong(columnIndex);
        // Out-of-range values saturate instead of wrapping: 300 gives 127 and -300 gives -128.
        // getShort and getInt clamp the same way, for example 40000 gives 32767 as a short.
        if (l > Byte.MAX_VALUE) {
            return Byte.MAX_VALUE;
        }
        if (l < Byte.MIN_VALUE) {
            return Byte.MIN_VALUE;
        }
        return (byte) l;
    }

    public short getShort(int columnIndex) throws SQLException {
        long l = getLong(columnIndex);
        if (l > Short.MAX_VALUE) {
            return Short.MAX_VALUE;
        }
        if (l < Short.MIN_VALUE) {
            return Short.MIN_VALUE;
        }
        return (short) l;
    }

    public int getInt(int columnIndex) throws SQLException {
        // Columns with type code 38 that report INTEGER are read straight from the buffer with
        // getInt, bypassing the type switch in getLong; on the insert row the staged Number is
        // returned.
        if (columnInfo.getSqlType(columnIndex) == Types.INTEGER
                && columnInfo.columns[columnIndex - 1].type == 38) {
            if (onInsertRow) {
                return ((Number) getInsertValue(columnIndex)).intValue();
            }
            int ind = rowIndex(columnIndex);
            if (rowBuffer.isNull(ind, connection)) {
                lastWasNull = true;
                return 0;
            }
            lastWasNull = false;
            return rowBuffer.getInt(ind);
        }
        long l = getLong(columnIndex);
        if (l > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        if (l < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return (int) l;

    }

    public long getLong(int columnIndex) throws SQLException {
        // On the insert row the staged value must be a Number. Unlike buffered reads, this path
        // does not update wasNull.
        if (onInsertRow) {
            return ((Number) getInsertValue(columnIndex)).longValue();
        }
        int ind = rowIndex(columnIndex);
        if (rowBuffer.isNull(ind, connection)) {
            lastWasNull = true;
            return 0;
        }
        lastWasNull = false;
        // The listed integer codes are read directly. The floating codes are read as a 4- or
        // 8-byte float and truncated. Decimal codes of at most 8 bytes are decoded below, and
        // longer ones fall through to getObject.
        switch (columnInfo.columns[columnIndex - 1].type) {
        case 38:
        case 48:
        case 50:
        case 52:
        case 56:
        case 104:
            return rowBuffer.getLong(ind);
        case 59:
        case 62:
        case 109: {
            int length = rowBuffer.getLength(ind);
            long value = rowBuffer.getLong(ind);
            switch (length) {
            case 4:
                // The cast drops the fraction toward zero: 2.9 gives 2 and -2.9 gives -2.
                return (long) Float.intBitsToFloat((int) value);
            case 8:
                return (long) bitsToDouble(value);
            default:
                throw TdsDriver.factory.createException(connection, "Unknown float data type. length:" + length, "S1000");
            }
        }
        case 106:
        case 108: {
            int length = rowBuffer.getLength(ind);
            if (length > 8) {
                break;
            }
            // The bytes after the first form the magnitude, and one division by ten per scale
            // digit truncates it. Example: magnitude 12345 with scale 2 gives 123, and a first
            // byte of 0 makes it -123.
            long value = rowBuffer.readLittleEndian(ind, 1, length - 1);
            int scale = columnInfo.columns[columnIndex - 1].scale;
            while (scale-- > 0) {
                value = value / 10;
            }
            int sign = rowBuffer.getByte(ind, 0);
            if (sign == 0) {
                value = -value;
            }
            return value;
        }
        default:
            break;
        }

        // Remaining types are decoded by getObject, and text is parsed after trimming. A
        // NumberFormatException leaves this method unwrapped, which is what getBoolean catches.
        Object obj = getObject(columnIndex);
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        return Long.parseLong(obj.toString().trim());

    }

    public float getFloat(int columnIndex) throws SQLException {
        // Narrowing follows Java rules, so a value beyond float range becomes infinity and
        // precision beyond float is rounded.
        return (float)getDouble(columnIndex);
    }

    /**
     * Checks the column number and returns the 0 based index of the column.
     */
    private int internalIndex(int columnIndex) throws SQLException {
        columnInfo.getColumn(columnIndex);
        return columnIndex - 1;
    }

    /**
     * Used for random access to row buffer
     */
    private final int rowIndex(int columnIndex) throws SQLException {
        // The checks run in order: closed result set, column range, reload after insertRow,
        // refresh request in the row's status cell, and finally buffer bounds.
        if (rowBuffer == null) {
            throw TdsDriver.factory.createException(connection, "ResultSet is closed.", "24000");
        }
        // Hidden columns are excluded from the valid range: with 5 columns of which 1 is hidden,
        // only numbers 1 to 4 are accepted.
        if (columnIndex <= 0 || columnIndex > columnInfo.columns.length - columnInfo.hiddenColumns) {
            throw TdsDriver.factory.createException(connection, "Invalid column number (" + columnIndex
                    + "). A number between 1 and " + (columnInfo.columns.length - columnInfo.hiddenColumns) + " is valid.", "S1002");
        }
        columnIndex--;

        // After insertRow the buffer is discarded and the row at cursorPos is fetched again, which
        // also resets rowState to 0.
        if (rowState == 1) {
            version = 0;
            rowBuffer.reset();
            fetchAbsolute(cursorPos);
        }
        // A row that updateRow marked with the refresh status is fetched again, so the read
        // returns the server's current values.
        if (getRowStatus() == TdsResultSet.FETCH_REFRESH) {
            refreshRow();
        }
        // Example: with 4 columns, currentRow 2 and 0-based column 1, the cell is 4 * 2 + 1 = 9.
        int pos = columnInfo.columns.length * currentRow + columnIndex;

        // This test guarantees that the value is located inside the buffer.
        if (pos >= version || pos < 0 || pos >= rowBuffer.getVersion()) {
            throw TdsDriver.factory.createException(connection, "No current row", "S1109");
        }

        return pos;
    }

    /**
     * Decoding IEEE double precision.
     */
    private double bitsToDouble(long yy) {
        return Double.longBitsToDouble(yy);
    }

    public double getDouble(int columnIndex) throws SQLException {
        if (onInsertRow) {
            return ((Number) getInsertValue(columnIndex)).doubleValue();
        }
        // internalIndex checks the column number, then cellIndex applies the same row checks as
        // rowIndex and maps it to the buffer position.
        int ind = internalIndex(columnIndex);
        ind = cellIndex(ind);
        if (rowBuffer.isNull(ind, connection)) {
            lastWasNull = true;
            return 0;
        }
        lastWasNull = false;
        switch (columnInfo.columns[columnIndex - 1].type) {
        case 38:
        case 48:
        case 50:
        case 52:
        case 56:
            return rowBuffer.getLong(ind);
        case 59:
        case 62:
        case 109: {
            int length = rowBuffer.getLength(ind);
            long value = rowBuffer.getLong(ind);
            switch (length) {
            case 4:
                return Float.intBitsToFloat((int) value);
            case 8:
                return bitsToDouble(value);
            default:
                throw TdsDriver.factory.createException(connection, "Unknown float data type. length:" + length, "S1000");
            }
        }
        // Currency codes store a scaled integer with four decimal places: a raw value of 123456
        // gives 12.3456. Other lengths raise S1000.
        case 60:
        case 110:
        case 122: {
            int length = rowBuffer.getLength(ind);
            switch (length) {
            case 4:
            case 8:
                return rowBuffer.getBigEndianLong(ind, connection) / 10000.0;
            default:
                throw TdsDriver.factory.createException(connection, "Unknown currency data type. length:" + length, "S1000");
            }
        }
        default:
            break;
        }

        // Other types go through getObject. Text is parsed by Double.valueOf, which itself ignores
        // surrounding whitespace.
        Object obj = getObject(columnIndex);
        if (obj instanceof Number) {
            return ((Number) obj).doubleValue();
        }
        return Double.valueOf(obj.toString()).doubleValue();
    }

    /**
     * Numbers other than BigDecimal and Long go through double, so binary fractions show up before
     * the value is rounded HALF_EVEN to the requested scale.
     */
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        Number n = (Number) getObject(columnIndex);
        if (n == null) {
            return null;
        }
        BigDecimal d = (n instanceof BigDecimal) ? (BigDecimal) n
                : (n instanceof Long) ? BigDecimal.valueOf(n.longValue()) : new BigDecimal(n.doubleValue());
        // Example: a Double 2.675 is exactly 2.67499999... in binary, so with scale 2 it becomes
        // 2.67, not 2.68.
        if (d.scale() != scale) {
            d = d.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
        }
        return d;
    }

    public byte[] getBytes(int columnIndex) throws SQLException {
        if (onInsertRow) {
            return (byte[]) getInsertValue(columnIndex);
        }
        int ind = internalIndex(columnIndex);
        ind = cellIndex(ind);
        // The buffer returns null for a SQL NULL, and that is also what wasNull reports
        // afterwards.
        byte[] b = rowBuffer.getBytes(ind, null);
        if ((lastWasNull = (b == null))) {
            return null;
        }
        return b;
    }

    public java.sql.Date getDate(int columnIndex) throws SQLException {
        Object obj = getObject(columnIndex);

        if (obj == null) {
            return null;
        }
        try {
            // A Date is returned as is. Any other value is cast to Timestamp and keeps only its
            // day. A failed cast falls back to parsing the trimmed text in yyyy-mm-dd form.
            if (obj instanceof java.sql.Date) {
                return (java.sql.Date) obj;
            } else {
                return new Date(((Timestamp) obj).getYear(),
                        ((Timestamp) obj).getMonth(),
                        ((Timestamp) obj).getDate());
            }
        } catch (Exception t) {
            try {
                return Date.valueOf(obj.toString().trim());
            } catch (Exception e) {
                throw TdsDriver.factory.createException(connection, "Can't convert '" + obj + "' to Date.", "S1000");
            }
        }
    }

    public java.sql.Time getTime(int columnIndex) throws SQLException {
        Object obj = getObject(columnIndex);
        if (obj == null) {
            return null;
        }
        // Hours, minutes and seconds of a Timestamp are kept and fractions dropped. A Time value
        // fails the cast and is rebuilt from its own hh:mm:ss text.
        try {
            return new Time(((Timestamp) obj).getHours(),
                    ((Timestamp) obj).getMinutes(),
                    ((Timestamp) obj).getSeconds());
        } catch (Exception t) {
            try {
                return Time.valueOf(obj.toString().trim());
            } catch (Exception e) {
                throw TdsDriver.factory.createException(connection, "Can't convert '" + obj + "' to Time.", "S1000");
            }
        }
    }

    public java.sql.Timestamp getTimestamp(int columnIndex) throws SQLException {
        Object obj = getObject(columnIndex);
        if (obj == null) {
            return null;
        }
        try {
            // A non-Timestamp value fails the cast, and its trimmed text must then parse as
            // yyyy-mm-dd hh:mm:ss with an optional fraction.
            return (java.sql.Timestamp) obj;
        } catch (Exception t) {
            try {
                return Timestamp.valueOf(obj.toString().trim());
            } catch (Exception e) {
                throw TdsDriver.factory.createException(connection, "Can't convert '" + obj + "' to Timestamp.", "S1000");
            }
        }
    }

    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        byte[] b = getBytes(columnIndex);
        if (b == null) {
            return null;
        }
        // Binary columns are streamed as hex text from toHexString, and all other columns as their
        // raw bytes.
        switch (columnInfo.getColumnType(columnIndex)) {
        case Types.LONGVARBINARY:
        case Types.VARBINARY:
        case Types.BINARY:
            return new StringBufferInputStream(TdsStatement.toHexString(b));
        default:
            return new ByteArrayInputStream(b);
        }
    }

    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        String s = getString(columnIndex);
        if (s == null) {
            return null;
        }
        int n = s.length();
        byte[] b = new byte[2 * n];
        char c;
        // Each char becomes two bytes, high byte first, without a byte order mark: 'A' gives 0x00
        // 0x41.
        for (int i = 0; i < n; i++) {
            c = s.charAt(i);
            b[2 * i] = (byte) (c >> 8);
            b[2 * i + 1] = (byte) c;
        }
        return new ByteArrayInputStream(b);
    }

    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        byte[] b = getBytes(columnIndex);
        if (b == null) {
            return null;
        }
        return new ByteArrayInputStream(b);
    }

    /**
     * Every name-based getter and updater below resolves the name with findColumn and delegates to
     * its index-based version.
     */
    public String getString(String columnName) throws SQLException {
        return getString(findColumn(columnName));
    }

    public boolean getBoolean(String columnName) throws SQLException {
        return getBoolean(findColumn(columnName));
    }

    public byte getByte(String columnName) throws SQLException {
        return getByte(findColumn(columnName));
    }

    public short getShort(String columnName) throws SQLException {
        return getShort(findColumn(columnName));
    }

    public int getInt(String columnName) throws SQLException {
        return getInt(findColumn(columnName));
    }

    public long getLong(String columnName) throws SQLException {
        return getLong(findColumn(columnName));
    }

    public float getFloat(String columnName) throws SQLException {
        return getFloat(findColumn(columnName));
    }

    public double getDouble(String columnName) throws SQLException {
        return getDouble(findColumn(columnName));
    }

    public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
        return getBigDecimal(findColumn(columnName), scale);
    }

    public byte[] getBytes(String columnName) throws SQLException {
        return getBytes(findColumn(columnName));
    }

    public java.sql.Date getDate(String columnName) throws SQLException {
        return getDate(findColumn(columnName));
    }

    public java.sql.Time getTime(String columnName) throws SQLException {
        return getTime(findColumn(columnName));
    }

    public java.sql.Timestamp getTimestamp(String columnName) throws SQLException {
        return getTimestamp(findColumn(columnName));
    }

    public java.io.InputStream getAsciiStream(String columnName) throws SQLException {
        return getAsciiStream(findColumn(columnName));
    }

    public java.io.InputStream getUnicodeStream(String columnName) throws SQLException {
        return getUnicodeStream(findColumn(columnName));
    }

    public java.io.InputStream getBinaryStream(String columnName) throws SQLException {
        return getBinaryStream(findColumn(columnName));
    }

    public SQLWarning getWarnings() throws SQLException {
        return warnings;
    }

    public void clearWarnings() throws SQLException {
        warnings = null;
    }

    public String getCursorName() throws SQLException {
        return cursorName;
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        return columnInfo;
    }

    /**
     * Used for access to row buffer with an internal column index.
     */
    private int cellIndex(int ci) throws SQLException {
        // Performs the same steps as rowIndex after the column check, for callers that already
        // hold a 0-based index.
        if (rowBuffer == null) {
            throw TdsDriver.factory.createException(connection, "ResultSet is closed.", "24000");
        }
        if (rowState == 1) {
            version = 0;
            rowBuffer.reset();
            fetchAbsolute(cursorPos);
        }
        if (getRowStatus() == TdsResultSet.FETCH_REFRESH) {
            refreshRow();
        }
        // Example: with 3 columns, currentRow 4 and index 2, the cell is 14, which must be below
        // version and the buffer's own count.
        int pos = columnInfo.columns.length * currentRow + ci;

        // This test guarantees that the value is located inside the buffer.
        if (pos >= version || pos < 0 || pos >= rowBuffer.getVersion()) {
            throw TdsDriver.factory.createException(connection, "No current row", "S1109");
        }

        return pos;
    }

    public Object getObject(int columnIndex) throws SQLException {
        if (columnIndex == 0xFFFFFB2E) // Returns this TdsResultSet
        {
            return this;
        }
        if (onInsertRow) {
            return getInsertValue(columnIndex);
        }
        int ind = rowIndex(columnIndex);
        // Decoding is done by the connection from the cell, the column's type code and its scale;
        // a null result means SQL NULL.
        Object value = connection.decodeValue(rowBuffer, ind, columnInfo.columns[columnIndex - 1].type, columnInfo.columns[columnIndex - 1].scale);
        lastWasNull = (value == null);
        return value;
    }

    public Object getObject(String columnName) throws SQLException {
        return getObject(findColumn(columnName));
    }

    /**
     * Map a Resultset column name to a column index, ignoring case.
     * The lookup is implemented using a trie.
     */
    public int findColumn(String columnName) throws SQLException {
        // The trie is built once and cached until the column names change.
        int[] index = resultMetaData;
        if (index == null) {
            index = resultMetaData = buildColumnIndex();
        }
        int nl = columnName.length();
        int ind = 0, ix = 0;
    nexts:
        while (ix < nl) {
            // Setting bit 0x20 folds A-Z to a-z, so "ID" and "id" match. It also maps other
            // characters, for example '@' to '`', exactly as buildColumnIndex does.
            int ch = columnName.charAt(ix) | 0x20; // uncapitalized
            // A sibling group ends with -1, and each entry is three ints: the character, the start
            // of its child group, and the column number or 0.
            while (index[ind] != -1) {
                if (index[ind] == ch) {
                    // On the last character a non-zero column number is a hit. A 0 means the name
                    // is only a prefix of longer names, and the search runs on to the not-found
                    // error.
                    if (ix == nl - 1) {
                        int rv = index[ind + 2];
                        if (rv != 0) {
                            return rv;
                        }
                    }
                    ind = index[ind + 1];
                    // A child pointer of 0 means no longer name continues from this character, so
                    // the lookup fails.
                    if (ind == 0) {
                        break;
                    }
                    ix++;
                    continue nexts;
                }
                ind += 3;
            }
            break;
        }
        throw TdsDriver.factory.createException(connection, "Column '" + columnName + "' not found.", "S0022");
    }

    /**
     * Trie with all column names. The trie is stored in a single integer array.
     * Elements in this array are organized by triples: the character code to
     * look up and 2 pointers. The first pointer is the index to the next
     * character to look for. The second pointer is the column number or 0.
     */
    private int[] buildColumnIndex() throws SQLException {

        // Sizes the array at six ints per character plus six, which leaves room for one entry and
        // one terminator per character. Names "a" and "ab" give (1 + 1 + 2) * 6 = 24 ints.
        TdsColumn[] columnNames = columnInfo.columns;
        int nc = columnInfo.getColumnCount();
        int ns = 1;
        // Columns are inserted from last to first. When two names differ only in case, the lowest
        // column number is written last and is the one findColumn returns.
        for (int ic = nc; ic > 0; ) {
            ns += columnNames[--ic].name.length();
        }
        int[] index = new int[ns * 6];
        int last = 0, next = 3;
        // Slot 0 starts as the empty root group closed by -1, and next marks the first free slot.
        // Example: a single column "ab" yields 'a' at 0 with child 6, the root's -1 at 3, and 'b'
        // at 6 holding column 1.
        index[last] = -1;
        for (int ic = nc; ic > 0; ) {
            String columnName = columnNames[--ic].name;
            int nl = columnName.length();
            int ce = 0;
            for (int ind = 0; ind < nl; ind++) {
                int ch = columnName.charAt(ind) | 0x20; // uncapitalized
                while (true) {
                    // The character is missing from this group. Everything from the terminator at
                    // ce onward shifts up three slots, and every child pointer above ce is raised
                    // by three to follow.
                    if (index[ce] == -1) {
                        // insert new
                        System.arraycopy(index, ce, index, ce + 3, next - ce);
                        next += 3;
                        for (int i = 1; i < next; i += 3) {
                            if (index[i] > ce) {
                                index[i] += 3;
                            }
                        }
                        // The new entry takes the old terminator's slot. If it ends the name, it
                        // stores the 1-based column number.
                        index[ce] = ch;
                        if (ind == nl - 1) {
                            index[ce + 2] = ic + 1;
                        } else {
                            // The rest of the name is appended at the end as a chain of one-entry
                            // groups, each followed by its -1 terminator, so each child pointer is
                            // next + 6.
                            ce = index[ce + 1] = next;
                            for (ind++; ind < nl; ind++) {
                                index[next] = columnName.charAt(ind) | 0x20;
                                if (ind == nl - 1) {
                                    index[next + 2] = ic + 1;
                                } else {
                                    index[next + 1] = next + 6;
                                }
                                next += 3;
                                index[next] = -1;
                                next += 3;
                            }
                        }
                        break;
                    } else if (index[ce] == ch) {
                        if (ind == nl - 1) {
                            index[ce + 2] = ic + 1;
                        } else if (index[ce + 1] == 0) {
                            ce = index[ce + 1] = next;
                            index[next] = -1;
                            next = next + 3;
                        } else {
                            ce = index[ce + 1];
                        }
                        break;
                    } else {
                        // Steps to the next sibling entry of the same group.
                        ce += 3;
                    }
                }
            }
        }
        return index;
    }

    /**
     * Integer division, so the cells of a row still being received do not count: 11 cells with 4
     * columns give 2 rows.
     */
    private int rowCount() throws SQLException {
        return version / columnInfo.columns.length;
    }

    public Reader getCharacterStream(int columnIndex) throws SQLException {
        String c = getString(columnIndex);
        if (c == null) {
            return null;
        }
        return new StringReader(c);
    }

    public Reader getCharacterStream(String columnName) throws SQLException {
        return getCharacterStream(findColumn(columnName));
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        Object o = getObject(columnIndex);
        if (o == null) {
            return null;
        }
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        // A Long converts exactly, other Numbers go through double with its binary fraction, and
        // Booleans become 1 or 0.
        if (o instanceof Long) {
            return BigDecimal.valueOf(((Long) o).longValue());
        }
        if (o instanceof Number) {
            return new BigDecimal(((Number) o).doubleValue());
        }
        if (o instanceof Boolean) {
            return ((Boolean) o).booleanValue() ? new BigDecimal(1.0) : new BigDecimal(0.0);
        }
        return new BigDecimal(o.toString());
    }

    public BigDecimal getBigDecimal(String columnName) throws SQLException {
        return getBigDecimal(findColumn(columnName));
    }

    public boolean isBeforeFirst() throws SQLException {
        // For a cursor that has not fetched yet, one next() loads the first block; the position is
        // then set back to before the first row.
        if (!fetched && cursor != null) {
            next();
            if (cursor != null) {
                cursorPos = 0;
            }
            currentRow = -1;
        }
        // With an empty buffer the answer comes from forwardOnly: a cursor reports before-first
        // while no next() has run since construction or the last previous().
        if (version == 0) {
            return forwardOnly && cursor != null;
        }
        return currentRow == -1;
    }

    public boolean isAfterLast() throws SQLException {
        // With an empty buffer, after-last means a fetch once delivered rows and the last move was
        // a next().
        if (version == 0) {
            return hasRows && !forwardOnly;
        }
        // A cursor is after the last row only when its position is 0 and currentRow stands one
        // past the buffered rows.
        if (cursor != null) {
            return cursorPos == 0 && currentRow == rowCount();
        }
        // Locally, next() leaves currentRow at rowCount past the end, while absolute and relative
        // set rowCount + 1; this test accepts both.
        return currentRow >= rowCount();
    }

    public boolean isFirst() throws SQLException {
        return (getRow() == 1);
    }

    public boolean isLast() throws SQLException {
        if (cursor != null) {
            // A cursor compares against the total reported by the last fetch, so while cursorTotal
            // is still -1 nothing counts as last.
            return cursorPos == cursorTotal && cursorTotal > 0;
        }
        int len = rowCount();
        return len > 0 && getRow() == len;
    }

    public void beforeFirst() throws SQLException {
        // first() then one step back. previous() rejects forward-only results, so this needs a
        // scrollable type.
        first();
        previous();
    }

    public void afterLast() throws SQLException {
        // last() followed by next(), which for a cursor fetches the position after the last row.
        last();
        next();
    }

    public boolean first() throws SQLException {
        if (cursor != null) {
            // The cursor fetch asks for position 1 with the Integer 1 constant as the fetch type.
            return fetch(1, BOOL_TRUE);
        }
        currentRow = 0;
        return rowCount() > 0;
    }

    public boolean last() throws SQLException {
        if (cursor != null) {
            // -1 tells fetch to set the position to the last row of the block it returns.
            return fetch(-1, FETCH_LAST);
        }
        int len = rowCount();
        // An empty local result leaves currentRow at -1 and returns false.
        currentRow = len - 1;
        return len > 0;
    }

    public int getRow() throws SQLException {
        // A scroll-sensitive cursor always reports -1, and a cursor position below 0 reports 0.
        // Locally, a row at or past the end reports 0.
        if (cursor != null) {
            if (resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE) {
                return -1;
            }
            return cursorPos < 0 ? 0 : cursorPos;
        }
        if (rowCount() > currentRow) {
            return currentRow + 1;
        }
        return 0;
    }

    public boolean absolute(int row) throws SQLException {
        if (row == 0) {
            throw TdsDriver.factory.createException(connection, "Cursor position (" + row + ") is invalid", "S1009");
        }
        if (cursor != null) {
            // Negative rows count from the end: with cursorTotal 50, -1 gives 50 and -60 gives 0.
            // An unknown total is obtained first through last().
            if (row < 0) {
                if (cursorTotal < 0) {
                    last();
                }
                row += cursorTotal + 1;
                if (row < 0) {
                    row = 0;
                }
            }
            return fetchAbsolute(row);
        } else {
            // Locally, absolute(-1) selects the last row. Past either end currentRow becomes -1 or
            // rowCount + 1 and false is returned: with 10 rows, absolute(-3) gives 7 and
            // absolute(12) gives 11.
            int newRow = rowCount();
            if (row > 0) {
                currentRow = row - 1;
            } else if (row < 0) {
                currentRow = newRow + row;
            }
            if (currentRow < 0) {
                currentRow = -1;
                return false;
            }
            if (currentRow >= newRow) {
                currentRow = newRow + 1;
                return false;
            }
            return true;
        }
    }

    public boolean relative(int row) throws SQLException {
        // moving backwards requires a scrollable result set
        if (row < 0) {
            checkScrollable();
        }
        // For a cursor the target is cursorPos + row, and fetch turns it into an offset from
        // cursorBase.
        if (cursor != null) {
            return fetch(cursorPos + row, FETCH_RELATIVE);
        }
        // Example with 10 rows at currentRow 8: relative(5) reaches 13, so currentRow is set to 11
        // and false is returned.
        int newRow = rowCount();
        currentRow += row;
        if (currentRow < 0) {
            currentRow = -1;
            return false;
        }
        if (currentRow >= newRow) {
            currentRow = newRow + 1;
            return false;
        }
        return true;
    }

    private final void checkScrollable() throws SQLException {
        if (resultSetType == TYPE_FORWARD_ONLY) {
            throw TdsDriver.factory.createException(connection, "Illegal method's call for result set of type TYPE_FORWARD_ONLY.", "01000");
        }
    }

    public boolean previous() throws SQLException {
        checkScrollable();
        forwardOnly = true;
        if (cursor != null) {
            return fetch(cursorPos - 1, FETCH_PREVIOUS);
        }
        // Stepping back from row 0 or from before the first row leaves currentRow at -1.
        currentRow--;
        if (currentRow < 0) {
            currentRow = -1;
            return false;
        }
        return true;
    }

    public void setFetchDirection(int direction) throws SQLException {
        // Any value from FETCH_FORWARD to FETCH_UNKNOWN is accepted but not stored, and
        // getFetchDirection always reports FETCH_UNKNOWN.
        if (!(direction < ResultSet.FETCH_FORWARD || direction > ResultSet.FETCH_UNKNOWN)) {
            return;
        }
        throw TdsDriver.factory.createException(connection, "Invalid fetch direction: " + direction, "S1009");
    }

    public int getFetchDirection() throws SQLException {
        return ResultSet.FETCH_UNKNOWN;
    }

    public void setFetchSize(int rows) throws SQLException {
        // 0 is accepted. The value is sent with the next server fetch, and initCursor replaces it
        // with the statement's fetch size.
        if (rows < 0) {
            throw TdsDriver.factory.createException(connection, "Invalid fetch size: " + rows, "S1009");
        }
        fetchSize = new Integer(rows);
    }

    public int getFetchSize() throws SQLException {
        return fetchSize.intValue();
    }

    public int getType() throws SQLException {
        return resultSetType;
    }

    public int getConcurrency() throws SQLException {
        return concurrency;
    }

    public boolean rowUpdated()
            throws SQLException {
        return false;
    }

    public boolean rowInserted()
            throws SQLException {
        return false;
    }

    public boolean rowDeleted()
            throws SQLException {
        try {
            // A row counts as deleted when its status byte is 2, as written by deleteRow. An empty
            // status cell makes the byte access fail, and that failure is reported as no current
            // row.
            return getRowStatus() == 2;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw TdsDriver.factory.createException(connection, "No current row", "S1109");
        }
    }

    /**
     * Get row status, which is stored in the last cell of a row.
     * 0x02 = deleted, 0x80 = needs refresh.
     */
    private int getRowStatus() throws SQLException {
        if (cursor != null) {
            // The status lives in the last cell of each row: with 4 columns, currentRow 2 reads
            // cell 11. Without a cursor the status is always 0.
            int pos = columnInfo.columns.length * (currentRow + 1) - 1;
            if (pos >= version) {
                throw TdsDriver.factory.createException(connection, "No current row", "S1109");
            }
            byte b[] = rowBuffer.getBytes(pos, connection);
            // Only the first byte counts, read unsigned.
            return b[0] & 0xFF;
        }
        return 0;
    }

    private void setRowStatus(int status) throws SQLException {
        // Writes the status into the first byte of the row's last cell. An empty cell is replaced
        // by a new 4-byte cell carrying the status.
        int pos = columnInfo.columns.length * (currentRow + 1) - 1;
        if (pos >= version) {
            throw TdsDriver.factory.createException(connection, "No current row", "S1109");
        }
        byte b[] = rowBuffer.getBytes(pos, connection);
        // The existing array is changed in place and then stored back into the buffer.
        if (b.length == 0) {
            b = new byte[4];
            b[0] = (byte) status;
            rowBuffer.setBytes(pos, b);
        } else {
            b[0] = (byte) status;
            rowBuffer.setBytes(pos, b);
        }
    }

    /**
     * Set values of columns for updates.
     *
     * @param columnIndex the column reference number
     * @param o the new value or null
     * @param type is the type of the value
     */
    void updateValue(int columnIndex, Object o, int type) throws SQLException {
        // The column number is validated first, so an invalid index fails before the read-only
        // check.
        int cidx = internalIndex(columnIndex);
        if (concurrency == ResultSet.CONCUR_READ_ONLY) {
            throw TdsDriver.factory.createException(connection, "ResultSet is read only.", "24000");
        }
        try {
            // The staging arrays are created on the first update of a row. cancelRowUpdates drops
            // them, and every fetch calls it.
            if (columnSet == null) {
                columnSet = new boolean[columnInfo.getColumnCount()];
                updateValues = new Object[columnSet.length];
                updateTypes = new int[columnSet.length];
                updateLengths = new int[columnSet.length];
            }
            // A BigDecimal with more decimals than a decimal column's scale is rounded HALF_UP:
            // 1.235 for scale 2 becomes 1.24. A value with fewer decimals is left as it is.
            if (type == Types.DECIMAL && o instanceof BigDecimal) {
                int tdsType = columnInfo.columns[cidx].type;
                if (tdsType == 106 || tdsType == 108) {
                    int scale = columnInfo.columns[cidx].scale;
                    if (((BigDecimal) o).scale() > scale) {
                        o = ((BigDecimal) o).setScale(scale, BigDecimal.ROUND_HALF_UP);
                    }
                }
            }
            columnSet[cidx] = true;
            updateValues[cidx] = o;
            updateTypes[cidx] = type;
            if (connection.driver.isLogging()) {
                connection.driver.log("value " + columnIndex + " = " + o, connection);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw TdsDriver.factory.createException(connection, "No current row", "S1109");
        }
    }

    private Object getInsertValue(int columnIndex) throws SQLException {
        // Only columns staged since the last cancelRowUpdates or insertRow can be read on the
        // insert row; others raise S1010.
        int cidx = internalIndex(columnIndex);
        if (columnSet != null && columnSet[cidx]) {
            return updateValues[cidx];
        }
        throw TdsDriver.factory.createException(connection, "Value for column " + columnIndex + " was not set on insert row.", "S1010");
    }

    public void updateNull(int columnIndex)
            throws SQLException {
        // A null is staged with the column's own JDBC type.
        updateValue(columnIndex, null, columnInfo.getColumnType(columnIndex));
    }

    public void updateBoolean(int columnIndex, boolean x)
            throws SQLException {
        // Booleans are staged as Integer 1 or 0 with type INTEGER.
        updateValue(columnIndex, x ? BOOL_TRUE : BOOL_FALSE, Types.INTEGER);
    }

    public void updateByte(int columnIndex, byte x)
            throws SQLException {
        updateValue(columnIndex, new Byte(x), Types.TINYINT);
    }

    public void updateShort(int columnIndex, short x)
            throws SQLException {
        updateValue(columnIndex, new Short(x), Types.SMALLINT);
    }

    public void updateInt(int columnIndex, int x)
            throws SQLException {
        updateValue(columnIndex, new Integer(x), Types.INTEGER);
    }

    public void updateLong(int columnIndex, long x)
            throws SQLException {
        updateValue(columnIndex, new Long(x), Types.BIGINT);
    }

    public void updateFloat(int columnIndex, float x)
            throws SQLException {
        updateValue(columnIndex, new Float(x), Types.REAL);
    }

    public void updateDouble(int columnIndex, double x)
            throws SQLException {
        updateValue(columnIndex, new Double(x), Types.DOUBLE);
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x)
            throws SQLException {
        updateValue(columnIndex, x, Types.DECIMAL);
    }

    public void updateString(int columnIndex, String x)
            throws SQLException {
        updateValue(columnIndex, x, Types.VARCHAR);
    }

    public void updateBytes(int columnIndex, byte[] x)
            throws SQLException {
        updateValue(columnIndex, x, Types.BINARY);
    }

    public void updateDate(int columnIndex, java.sql.Date x)
            throws SQLException {
        updateValue(columnIndex, x, Types.DATE);
    }

    public void updateTime(int columnIndex, java.sql.Time x)
            throws SQLException {
        updateValue(columnIndex, x, Types.TIME);
    }

    public void updateTimestamp(int columnIndex, java.sql.Timestamp x)
            throws SQLException {
        updateValue(columnIndex, x, Types.TIMESTAMP);
    }

    public void updateAsciiStream(int columnIndex, InputStream x, int length)
            throws SQLException {
        // Negative lengths are rejected before anything is staged. The length is kept in
        // updateLengths and sent along with the stream.
        if (length < 0) {
            throw TdsDriver.factory.createException(connection, "Wrong length for updateAsciiStream:" + length, "IM001");
        }
        updateValue(columnIndex, x, Types.LONGVARCHAR);
        updateLengths[columnIndex - 1] = length;
    }

    public void updateBinaryStream(int columnIndex, InputStream x, int length)
            throws SQLException {
        if (length < 0) {
            throw TdsDriver.factory.createException(connection, "Wrong length for updateBinaryStream:" + length, "IM001");
        }
        updateValue(columnIndex, x, Types.LONGVARBINARY);
        updateLengths[columnIndex - 1] = length;
    }

    public void updateCharacterStream(int columnIndex, Reader x, int length)
            throws SQLException {
        if (length < 0) {
            throw TdsDriver.factory.createException(connection, "Wrong length for updateCharacterStream:" + length, "IM001");
        }
        // Readers are staged with type code -12348, the same code updateClob uses on a unicode
        // connection.
        updateValue(columnIndex, x, -12348);
        updateLengths[columnIndex - 1] = length;
    }

    public void updateObject(int columnIndex, Object x, int scale)
            throws SQLException {
        // The scale argument is ignored, and the conversion depends only on the column's type
        // code.
        updateObject(columnIndex, x);
    }

    public void updateObject(int columnIndex, Object x) throws SQLException {
        try {
            if (x == null) {
                updateNull(columnIndex);
                return;
            }
            // The column's type code selects the conversion, and a value class not handled for
            // that code falls through to the IM001 error.
            int type = columnInfo.columns[internalIndex(columnIndex)].type;
            switch (type) {
            case 34:
            case 37:
            case 45:
            case 165:
            case 173: {
                // A stream is staged with available() as its length, which counts only the bytes
                // readable without blocking at this moment.
                if (x instanceof InputStream) {
                    updateValue(columnIndex, x, Types.LONGVARBINARY);
                    updateLengths[columnIndex - 1] = ((InputStream) x).available();
                } else if (x instanceof byte[] || x == null) {
                    updateValue(columnIndex, x, Types.BINARY);
                } else if (x instanceof Blob) {
                    updateBlob(columnIndex, (Blob) x);
                } else {
                    // Other objects are converted with toString().getBytes(), which uses the
                    // platform default charset.
                    updateValue(columnIndex, x.toString().getBytes(), Types.BINARY);
                }
                return;
            }
            case 35:
            case 39:
            case 47:
            case 99:
            case 167:
            case 175:
            case 231:
            case 239: {
                // Anything that is not a Clob is staged as its String.valueOf text with type
                // VARCHAR.
                if (x instanceof Clob) {
                    updateClob(columnIndex, (Clob) x);
                } else {
                    updateValue(columnIndex, String.valueOf(x), Types.VARCHAR);
                }
                return;
            }
            // Strings are staged with type code -11 and byte arrays as BINARY. Any other class is
            // unsupported.
            case 36: {
                if (x instanceof String) {
                    updateValue(columnIndex, x, -11);
                } else if (x instanceof byte[]) {
                    updateValue(columnIndex, x, Types.BINARY);
                } else {
                    break;
                }
                return;
            }
            // A string is tried as a Timestamp, then a Time, then a Date, then with the
            // java.util.Date string parser, and finally staged as VARCHAR. For example, hh:mm:ss
            // text becomes a TIME and yyyy-mm-dd text a DATE.
            case 58:
            case 61:
            case 111: {
                if (x instanceof java.util.Date) {
                    updateValue(columnIndex, x, Types.TIMESTAMP);
                } else if (x instanceof String) {
                    try {
                        x = Timestamp.valueOf((String) x);
                        updateValue(columnIndex, x, Types.TIMESTAMP);
                    } catch (Exception t) {
                        try {
                            x = Time.valueOf((String) x);
                            updateValue(columnIndex, x, Types.TIME);
                        } catch (Exception tt) {
                            try {
                                x = Date.valueOf((String) x);
                                updateValue(columnIndex, x, Types.DATE);
                            } catch (Exception ttt) {
                                try {
                                    x = new java.util.Date((String) x);
                                    updateValue(columnIndex, x, Types.TIMESTAMP);
                                } catch (Exception tttt) {
                                    updateValue(columnIndex, x, Types.VARCHAR);
                                }
                            }
                        }
                    }
                } else {
                    break;
                }
                return;
            }
            // Booleans and integer text become Integer 1 or 0, so "5" stages 1. Other text goes
            // through Boolean.valueOf, where only "true" in any case gives 1. Other Numbers are
            // staged unchanged.
            case 50:
            case 104: {
                if (x instanceof Boolean) {
                    updateValue(columnIndex, ((Boolean) x).booleanValue() ? BOOL_TRUE : BOOL_FALSE, Types.INTEGER);
                } else if (x instanceof Number) {
                    updateValue(columnIndex, x, Types.INTEGER);
                } else if (x instanceof String) {
                    try {
                        x = Integer.valueOf((String) x);
                        updateValue(columnIndex, ((Integer) x).intValue() != 0 ? BOOL_TRUE : BOOL_FALSE, Types.INTEGER);
                    } catch (Exception t) {
                        try {
                            updateValue(columnIndex, Boolean.valueOf((String) x).booleanValue() ? BOOL_TRUE : BOOL_FALSE, Types.INTEGER);
                        } catch (Exception tt) {
                            updateValue(columnIndex, String.valueOf(x), Types.VARCHAR);
                        }
                    }
                } else {
                    break;
                }
                return;
            }
            // Longs go as BIGINT and other Numbers as INTEGER. Text is parsed as a Long for code
            // 127 and as an Integer otherwise, so "3000000000" in a non-127 column fails that
            // parse and is staged as VARCHAR.
            case 38:
            case 48:
            case 52:
            case 56:
            case 127: {
                if (x instanceof Long) {
                    updateValue(columnIndex, x, Types.BIGINT);
                } else if (x instanceof Number) {
                    updateValue(columnIndex, x, Types.INTEGER);
                } else if (x instanceof Boolean) {
                    updateValue(columnIndex, ((Boolean) x).booleanValue() ? BOOL_TRUE : BOOL_FALSE, Types.INTEGER);
                } else if (x instanceof String) {
                    try {
                        if (type == 127) {
                            x = Long.valueOf((String) x);
                            updateValue(columnIndex, x, Types.BIGINT);
                        } else {
                            x = Integer.valueOf((String) x);
                            updateValue(columnIndex, x, Types.INTEGER);
                        }
                    } catch (Exception t) {
                        updateValue(columnIndex, String.valueOf(x), Types.VARCHAR);
                    }
                } else {
                    break;
                }
                return;
            }
            // Numbers keep their class: BigDecimal as DECIMAL, Float as REAL, Double as DOUBLE,
            // other Numbers as BIGINT. Any other object is parsed as a Double, and a parse failure
            // is wrapped below.
            case 59:
            case 60:
            case 62:
            case 106:
            case 108:
            case 109:
            case 110:
            case 122: {
                if (x instanceof BigDecimal) {
                    updateValue(columnIndex, x, Types.DECIMAL);
                } else if (x instanceof Float) {
                    updateValue(columnIndex, x, Types.REAL);
                } else if (x instanceof Double) {
                    updateValue(columnIndex, x, Types.DOUBLE);
                } else if (x instanceof Number) {
                    updateValue(columnIndex, x, Types.BIGINT);
                } else if (x instanceof Boolean) {
                    updateValue(columnIndex, ((Boolean) x).booleanValue() ? BOOL_TRUE : BOOL_FALSE, Types.INTEGER);
                } else {
                    updateValue(columnIndex, new Double(x.toString()), Types.DOUBLE);
                }
                return;
            }
            // For these codes the type code itself is passed as the update type.
            case 240:
            case 496:
            case 752:
                updateValue(columnIndex, x, type);
                return;
            default:
                break;
            }
            throw TdsDriver.factory.createException(connection, "updateObject( " + columnIndex + ", " + x.getClass() + " ) not supported on data type " + type + ".", "IM001");
        } catch (Throwable th) {
            throw TdsDriver.factory.createException(connection, th);
        }
    }

    public void updateNull(String columnName)
            throws SQLException {
        updateNull(findColumn(columnName));
    }

    public void updateBoolean(String columnName, boolean x)
            throws SQLException {
        updateBoolean(findColumn(columnName), x);
    }

    public void updateByte(String columnName, byte x)
            throws SQLException {
        updateByte(findColumn(columnName), x);
    }

    public void updateShort(String columnName, short x)
            throws SQLException {
        updateShort(findColumn(columnName), x);
    }

    public void updateInt(String columnName, int x)
            throws SQLException {
        updateInt(findColumn(columnName), x);
    }

    public void updateLong(String columnName, long x)
            throws SQLException {
        updateLong(findColumn(columnName), x);
    }

    public void updateFloat(String columnName, float x)
            throws SQLException {
        updateFloat(findColumn(columnName), x);
    }

    public void updateDouble(String columnName, double x)
            throws SQLException {
        updateDouble(findColumn(columnName), x);
    }

    public void updateBigDecimal(String columnName, BigDecimal x)
            throws SQLException {
        updateBigDecimal(findColumn(columnName), x);
    }

    public void updateString(String columnName, String x)
            throws SQLException {
        updateString(findColumn(columnName), x);
    }

    public void updateBytes(String columnName, byte[] x)
            throws SQLException {
        updateBytes(findColumn(columnName), x);
    }

    public void updateDate(String columnName, java.sql.Date x)
            throws SQLException {
        updateDate(findColumn(columnName), x);
    }

    public void updateTime(String columnName, java.sql.Time x)
            throws SQLException {
        updateTime(findColumn(columnName), x);
    }

    public void updateTimestamp(String columnName, java.sql.Timestamp x)
            throws SQLException {
        updateTimestamp(findColumn(columnName), x);
    }

    public void updateAsciiStream(String columnName,
            InputStream x,
            int length)
            throws SQLException {
        updateAsciiStream(findColumn(columnName), x, length);
    }

    public void updateBinaryStream(String columnName,
            InputStream x,
            int length)
            throws SQLException {
        updateBinaryStream(findColumn(columnName), x, length);
    }

    public void updateCharacterStream(String columnName,
            Reader reader,
            int length)
            throws SQLException {
        updateCharacterStream(findColumn(columnName), reader, length);
    }

    public void updateObject(String columnName, Object x, int scale)
            throws SQLException {
        updateObject(findColumn(columnName), x, scale);
    }

    public void updateObject(String columnName, Object x)
            throws SQLException {
        updateObject(findColumn(columnName), x);
    }

    public void insertRow()
            throws SQLException {
        try {
            // Requires a server cursor; no concurrency check is made here.
            if (cursor == null) {
                throw TdsDriver.factory.createException(connection, "ResultSet is read only.", "24000");
            }
            if (connection.serverVersion > 7) {
                params[0] = PreparedHandle.PROC_CURSOR;
                paramTypes[0] = -12343;
            } else {
                params[0] = "sp_cursor";
                paramTypes[0] = -92350;
            }
            // Slot 2 takes the Integer 4 constant as the operation and slot 3 the Integer 1. Slot
            // 4, the table name, is sent as null with a type that depends on the server version.
            params[2] = FETCH_PREVIOUS;
            paramTypes[2] = 4;
            params[3] = BOOL_TRUE;
            paramTypes[3] = 4;
            params[4] = null;
            paramTypes[4] = connection.serverVersion > 7 ? -12223 : 12;
            // From slot 5 each staged column adds a pair: its base name, or its column name when
            // the base name is unknown, then the value and its type, with the length stored at the
            // value's slot. The column's staged flag is then cleared.
            int j = 5;
            if (columnSet != null) {
                for (int i = 0; i < columnSet.length; i++) {
                    if (columnSet[i]) {
                        if (columnInfo.columns[i].baseName == null) {
                            params[j] = columnInfo.columns[i].name;
                        } else {
                            params[j] = columnInfo.columns[i].baseName;
                        }
                        paramTypes[j++] = -12349;
                        paramLengths[j] = updateLengths[i];
                        params[j] = updateValues[i];
                        paramNulls[j] = false;
                        paramTypes[j++] = updateTypes[i];
                        columnSet[i] = false;
                    }
                }
            }
            // With no staged column, a single text parameter asks for a row of default values in
            // the first table.
            if (j == 5) {
                params[5] = "INSERT " + columnInfo.getTableName(1) + " DEFAULT VALUES";
                paramTypes[5] = 12;
                j++;
            }
            this.execute(j);
            // rowState 1 makes the next cell read discard the buffer and refetch. cursorPos -1
            // makes that fetch settle on the last row of the block it returns.
            rowState = 1;
            cursorPos = -1;
        } catch (Throwable th) {
            throw TdsDriver.factory.createException(connection, th);
        }
    }

    public void updateRow()
            throws SQLException {
        try {
            if (cursor == null) {
                throw TdsDriver.factory.createException(connection, "ResultSet is read only.", "24000");
            }
            // Both a cursor and an updatable concurrency are required. With nothing staged, the
            // method does nothing.
            if (concurrency == ResultSet.CONCUR_READ_ONLY) {
                throw TdsDriver.factory.createException(connection, "Cursor is read only.", "24000");
            }
            if (columnSet != null) {
                int j, i;
                if (connection.serverVersion > 7) {
                    params[0] = PreparedHandle.PROC_CURSOR;
                    paramTypes[0] = -12343;
                } else {
                    params[0] = "sp_cursor";
                    paramTypes[0] = -92350;
                }
                // The update operation targets row currentRow + 1, the 1-based row within the
                // fetched block.
                params[2] = FETCH_UPDATE;
                paramTypes[2] = 4;
                params[3] = new Integer(currentRow + 1);
                paramTypes[3] = 4;
                params[4] = null;
                paramTypes[4] = connection.serverVersion > 7 ? -12223 : 12;
                j = 5;
                // A single source table, or a connection with useInsteadOfTrigger set, gets one
                // call carrying all staged columns and a null table name.
                if (columnInfo.tableNames == null || columnInfo.tableNames.length <= 1
                        || connection.useInsteadOfTrigger) {
                    for (i = 0; i < columnSet.length; i++) {
                        if (columnSet[i]) {
                            if (columnInfo.columns[i].baseName == null) {
                                params[j] = columnInfo.columns[i].name;
                            } else {
                                params[j] = columnInfo.columns[i].baseName;
                            }
                            paramTypes[j++] = -12349;
                            paramLengths[j] = updateLengths[i];
                            params[j] = updateValues[i];
                            paramNulls[j] = false;
                            paramTypes[j++] = updateTypes[i];
                            columnSet[i] = false;
                        }
                    }
                    // When no staged column was found, nothing is sent and the row keeps its
                    // status.
                    if (j == 5) {
                        return;
                    }
                    execute(j);
                    // The refresh status makes the next cell read fetch the row again.
                    setRowStatus(TdsResultSet.FETCH_REFRESH);
                } else {
                    // columns of several tables: one update per table inside a transaction
                    boolean multiTable = false;
                    // Each pass sends the staged columns that share the tableColumn of the first
                    // remaining one, together with that table's name. Columns of other tables stay
                    // staged for later passes, and a pass that finds none ends the loop.
                    boolean begun = false;
                    // Holding the connection lock keeps other code that locks the connection from
                    // interleaving with the transaction statements and calls below.
                    synchronized (connection) {
                        try {
                            do {
                                int table = -1;
                                j = 5;
                                for (i = 0; i < columnSet.length; i++) {
                                    if (columnSet[i]) {
                                        if (table == -1) {
                                            table = columnInfo.columns[i].tableColumn;
                                        }
                                        if (table == columnInfo.columns[i].tableColumn) {
                                            if (columnInfo.columns[i].baseName == null) {
                                                params[j] = columnInfo.columns[i].name;
                                            } else {
                                                params[j] = columnInfo.columns[i].baseName;
                                            }
                                            paramTypes[j++] = -12349;
                                            paramLengths[j] = updateLengths[i];
                                            params[j] = updateValues[i];
                                            paramNulls[j] = false;
                                            paramTypes[j++] = updateTypes[i];
                                            columnSet[i] = false;
                                        } else {
                                            multiTable = true;
                                        }
                                    }
                                }
                                // The transaction opens only once a second table has been seen,
                                // before the first update is sent, so a single-table pass never
                                // starts or commits one.
                                if (multiTable && !begun) {
                                    connection.sendSql(TdsConnection.tokenSqlBatch, "BEGIN TRAN", null);
                                    if (connection.driver.isLogging()) {
                                        connection.driver.log("BEGIN TRAN", connection);
                                    }
                                    begun = true;
                                    connection.readResponse(null, null, null);
                                }
                                if (j > 5) {
                                    // tableColumn indexes tableNames, and the name goes into slot
                                    // 4 for this pass.
                                    params[4] = columnInfo.tableNames[table];
                                    this.execute(j);
                                    setRowStatus(TdsResultSet.FETCH_REFRESH);
                                } else if (multiTable) {
                                    connection.sendSql(TdsConnection.tokenSqlBatch, "COMMIT TRAN", null);
                                    if (connection.driver.isLogging()) {
                                        connection.driver.log("COMMIT TRAN", connection);
                                    }
                                    connection.readResponse(null, null, null);
                                }
                            } while (j > 5);
                        } catch (Throwable th) {
                            // When several tables were involved, the transaction is rolled back
                            // before the error is raised.
                            if (multiTable) {
                                connection.sendSql(TdsConnection.tokenSqlBatch, "ROLLBACK TRAN", null);
                                if (connection.driver.isLogging()) {
                                    connection.driver.log("ROLLBACK TRAN", connection);
                                }
                                connection.readResponse(null, null, null);
                            }
                            throw TdsDriver.factory.createException(connection, th);
                        }
                    }
                }
            }
        } catch (Throwable th) {
            throw TdsDriver.factory.createException(connection, th);
        }
    }

    public void deleteRow()
            throws SQLException {
        try {
            if (cursor == null) {
                throw TdsDriver.factory.createException(connection, "ResultSet is read only.", "24000");
            }
            if (connection.serverVersion > 7) {
                params[0] = PreparedHandle.PROC_CURSOR;
                paramTypes[0] = -12343;
            } else {
                params[0] = "sp_cursor";
                paramTypes[0] = -92350;
            }
            params[2] = FETCH_DELETE;
            paramTypes[2] = 4;
            params[3] = new Integer(currentRow + 1);
            paramTypes[3] = 4;
            // Sends the delete operation for row currentRow + 1 of the block, then writes status 2
            // into the row's status cell for rowDeleted.
            execute(4);
            setRowStatus(2);
        } catch (Throwable th) {
            throw TdsDriver.factory.createException(connection, th);
        }
    }

    public void refreshRow()
            throws SQLException {
        // Emptying the buffer makes rowCount 0, so fetch cannot serve the position from the buffer
        // and always calls the server.
        version = 0;
        rowBuffer.reset();
        fetch(cursorPos, FETCH_REFRESH);
    }

    public void cancelRowUpdates()
            throws SQLException {
        // Drops all staged values and lengths, and the next update allocates fresh arrays.
        columnSet = null;
    }

    public void moveToInsertRow()
            throws SQLException {
        if (cursor == null) {
            throw TdsDriver.factory.createException(connection, "ResultSet is read only.", "24000");
        }
        // Needs a server cursor. The insert row is left by moveToCurrentRow or by any fetch.
        onInsertRow = true;
    }

    public void moveToCurrentRow()
            throws SQLException {
        onInsertRow = false;
    }

    public Statement getStatement()
            throws SQLException {
        return statement;
    }

    public Object getObject(int i, Map<String, Class<?>> map)
            throws SQLException {
        // The type map is ignored.
        return getObject(i);
    }

    @Override
    public Ref getRef(int i)
            throws SQLException {
        throw TdsDriver.factory.createException(connection, "Function not supported", "IM001");
    }

    @Override
    public Blob getBlob(int i)
            throws SQLException {
        return readBlob(i);
    }

    @Override
    public Clob getClob(int i)
            throws SQLException {
        return readClob(i);
    }

    private Clob readClob(int i)
            throws SQLException {
        // The Clob is built from the decoded text together with the column's type code, and a SQL
        // NULL gives null.
        String text = getString(i);
        if (text == null) {
            return null;
        }
        int idx = internalIndex(i);
        int tdsType = columnInfo.columns[idx].type;
        return TdsDriver.factory.createClob(text, tdsType);
    }

    private Blob readBlob(int i)
            throws SQLException {
        // The Blob wraps the bytes read by getBytes, and a SQL NULL gives null.
        byte[] b = getBytes(i);
        if (b == null) {
            return null;
        }
        return TdsDriver.factory.createBlob(b);
    }

    @Override
    public Array getArray(int i)
            throws SQLException {
        throw TdsDriver.factory.createException(connection, "Function not supported", "IM001");
    }

    @Override
    public Object getObject(String colName, Map<String, Class<?>> map)
            throws SQLException {
        return getObject(findColumn(colName), map);
    }

    @Override
    public Ref getRef(String colName)
            throws SQLException {
        return getRef(findColumn(colName));
    }

    @Override
    public Blob getBlob(String colName)
            throws SQLException {
        return getBlob(findColumn(colName));
    }

    @Override
    public Clob getClob(String colName)
            throws SQLException {
        return getClob(findColumn(colName));
    }

    @Override
    public Array getArray(String colName)
            throws SQLException {
        return getArray(findColumn(colName));
    }

    public URL getURL(int columnIndex) throws SQLException {
        throw TdsDriver.factory.createException(connection, "Function not supported", "IM001");
    }

    public URL getURL(String columnName) throws SQLException {
        return getURL(findColumn(columnName));
    }

    public void updateRef(int columnIndex, Ref x) throws SQLException {
        throw TdsDriver.factory.createException(connection, "Function not supported", "IM001");
    }

    public void updateRef(String columnName, Ref x) throws SQLException {
        updateRef(findColumn(columnName), x);
    }

    public void updateArray(int columnIndex, Array x) throws SQLException {
        throw TdsDriver.factory.createException(connection, "Function not supported", "IM001");
    }

    public void updateArray(String columnName, Array x) throws SQLException {
        updateArray(findColumn(columnName), x);
    }

    public void updateBlob(String columnName, Blob x) throws SQLException {
        updateBlob(findColumn(columnName), x);
    }

    public void updateClob(String columnName, Clob x) throws SQLException {
        updateClob(findColumn(columnName), x);
    }

    @Override
    public java.sql.Date getDate(int i, Calendar cal)
            throws SQLException {
        // The raw bytes are converted by readDateTime; the last argument picks the result
        // class, as the casts show: 1 Timestamp, 2 Date, 3 Time.
        return (java.sql.Date) connection.readDateTime(getBytes(i),
                columnInfo.columns[i - 1].type,
                columnInfo.columns[i - 1].scale,
                cal,
                2);
    }

    @Override
    public java.sql.Date getDate(String colName, Calendar cal)
            throws SQLException {
        return getDate(findColumn(colName), cal);
    }

    @Override
    public java.sql.Time getTime(int i, Calendar cal)
            throws SQLException {
        return (java.sql.Time) connection.readDateTime(getBytes(i),
                columnInfo.columns[i - 1].type,
                columnInfo.columns[i - 1].scale,
                cal,
                3);
    }

    @Override
    public java.sql.Time getTime(String colName, Calendar cal)
            throws SQLException {
        return getTime(findColumn(colName), cal);
    }

    @Override
    public Timestamp getTimestamp(int i, Calendar cal)
            throws SQLException {
        return (Timestamp) connection.readDateTime(getBytes(i),
                columnInfo.columns[i - 1].type,
                columnInfo.columns[i - 1].scale,
                cal,
                1);
    }

    @Override
    public Timestamp getTimestamp(String columnName,
            Calendar cal)
            throws SQLException {
        return getTimestamp(findColumn(columnName), cal);
    }

    /**
     * Initialize values after Cursor sp has been called.
     *
     * @param cursor Cursor id
     */
    void initCursor(Integer cursor)
            throws SQLException {
        // Must run before any cursor operation. Type, concurrency and fetch size are taken from
        // the statement, so the statement cannot be null here.
        this.cursor = cursor;
        resultSetType = statement.resultSetType;
        concurrency = statement.resultSetConcurrency;
        fetchSize = new Integer(statement.getFetchSize());
        // Ten fixed slots plus a name and a value per column: 4 columns give 18 slots, enough for
        // insertRow and updateRow to stage every column from slot 5.
        int np = 10 + columnInfo.getColumnCount() * 2;
        params = new Object[np];
        paramTypes = new int[np];
        paramLengths = new int[np];
        paramNulls = new boolean[np];
        params[1] = this.cursor;
        paramTypes[1] = 4;
    }

    /**
     * Execute the cursor stored procedure.
     *
     * @param nParams number of parameters to be submitted to the stored procedure
     */
    private void execute(int nParams) throws SQLException {
        // A new list receives the outputs of this call. The connection lock keeps this call's
        // request and response together. While readResponse runs, fetched rows arrive through
        // addValue.
        cursorRequest = new ByteArrayList();
        synchronized (connection) {
            // Sends the first nParams entries of the shared arrays as one RPC request.
            connection.sendParams(TdsConnection.tokenRpc, params, paramLengths, paramTypes, this.paramNulls, nParams);
            if (connection.driver.isLogging()) {
                connection.driver.log(PreparedHandle.procName(params[0]), connection);
            }
            connection.readResponse(statement, cursorRequest, this);
        }
    }

    /**
     * This is used by the ResultSet handler to append a new row.
     */
    void addValue(int off, int len, byte[] buffer) {
        // Called once per cell, so version and the buffer's count always move together.
        rowBuffer.storeBlock(off, len, buffer);
        version++;
    }

    /**
     * Update value of a CLOB column.
     *
     * @param columnIndex the column reference number
     * @param x the new column value
     */
    public void updateClob(int columnIndex, Clob x) throws SQLException {
        if (x == null) {
            // A null Clob is staged as SQL NULL with type CLOB, and no length is recorded.
            updateValue(columnIndex, null, Types.CLOB);
        } else {
            // A TdsClob is passed through unchanged when prepareEnabled is set. Otherwise its contents
            // are streamed, as characters on a unicode connection and as ASCII bytes otherwise.
            // The length is cut to int.
            if (x instanceof TdsClob && connection.prepareEnabled) {
                updateValue(columnIndex, x, -12341);
            } else {
                if (connection.unicode) {
                    updateValue(columnIndex, x.getCharacterStream(), -12348);
                } else {
                    updateValue(columnIndex, x.getAsciiStream(), Types.LONGVARCHAR);
                }
            }
            // Must stay after updateValue, which allocates updateLengths on the first update.
            updateLengths[columnIndex - 1] = (int) x.length();
        }
    }

    /**
     * Update value of a BLOB column.
     *
     * @param columnIndex the column reference number
     * @param x the new column value
     */
    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        if (x == null) {
            updateValue(columnIndex, null, Types.BLOB);
        } else {
            // A Blob is staged as its binary stream, with its length cut to int and recorded after
            // updateValue has created the length array.
            updateValue(columnIndex, x.getBinaryStream(), Types.LONGVARBINARY);
            updateLengths[columnIndex - 1] = (int) x.length();
        }
    }
}
