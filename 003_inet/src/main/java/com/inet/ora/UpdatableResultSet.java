/*
 * Adds scrollable cursor movement and staged column updates on top of OraResultSet2. The cursor is
 * currentRow, which runs from -1 before the first row up to the row count after the last row, and
 * onRow marks a real row. Every move discards staged updates and leaves the insert row. The update
 * methods pick a bind code from the value and the column's type code, then store one Param per
 * column in pendingUpdates through stageUpdate. While staged values exist, the getters read them
 * first. insertRow hands the staged values to the subclass's applyInsert, and loadRowBytes refills
 * one cached row from the table by its rowid.
 */
package com.inet.ora;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Vector;

abstract class UpdatableResultSet extends OraResultSet2 {
    /**
     * Holds currentRow as it was just before a move; moves that stop early, such as previous with
     * no rows, leave it unchanged.
     */
    int previousRow = -1;
    /**
     * One staged Param per column, indexed by column number minus one; null means nothing is
     * staged, and cancelRowUpdates and every cursor move reset it to null.
     */
    Param[] pendingUpdates;
    /**
     * Set between moveToInsertRow and the next cursor move or moveToCurrentRow; while it is set,
     * every column read goes to the staged values.
     */
    boolean onInsertRow;

    UpdatableResultSet() {
    }

    UpdatableResultSet(OraStatement2 statement, ColumnBuffer buffer, CachedStatement cached) {
        super(statement, buffer, cached);
    }

    /**
     * Jumps to a 1-based row, counting back from the end when the row is negative, and clamps
     * overshoots to just before or just after the rows. With 10 rows, 3 gives currentRow 2, -1
     * gives 9, 12 gives 10 (after last) and -11 gives -1 (before first).
     */
    public boolean absolute(int row) throws SQLException {
        int rowCount = this.getRowCount();
        // Staged updates are dropped before row 0 is rejected, so even a failing call loses them.
        this.cancelRowUpdates();
        if (row == 0) {
            throw OraDriver.exceptionFactory.createConnectionMessageError(this.connection, "Cannot positioning cursor to row 0.");
        } else {
            this.onInsertRow = false;
            // An empty result leaves currentRow where it was and only clears onRow.
            if (rowCount == 0) {
                this.onRow = false;
                return false;
            } else {
                this.previousRow = this.currentRow;
                if (row > 0) {
                    this.currentRow = row - 1;
                    if (this.currentRow >= rowCount) {
                        this.currentRow = rowCount;
                        this.onRow = false;
                        return false;
                    } else {
                        this.onRow = true;
                        return true;
                    }
                } else {
                    this.currentRow = rowCount + row;
                    if (this.currentRow < 0) {
                        this.currentRow = -1;
                        this.onRow = false;
                        return false;
                    } else {
                        this.onRow = true;
                        return true;
                    }
                }
            }
        }
    }

    /**
     * Turns the offset into a 1-based target from the current 0-based index. At currentRow 2 (row
     * 3), rows=-3 gives target 0 and moves before first, while rows=5 calls absolute(8).
     */
    public boolean relative(int rows) throws SQLException {
        this.cancelRowUpdates();
        this.onInsertRow = false;
        // An offset of 0 does not move the cursor, but it has already discarded any staged
        // updates.
        if (rows == 0) {
            return this.onRow;
        } else {
            int target;
            if ((target = this.currentRow + 1 + rows) <= 0) {
                this.beforeFirst();
                return false;
            } else {
                return this.absolute(target);
            }
        }
    }

    /**
     * Steps back one index. From after last (currentRow equal to the row count) this lands on the
     * last row, and stepping off row 0 reaches -1, which reports false.
     */
    public boolean previous() {
        this.onInsertRow = false;
        this.cancelRowUpdates();
        int rowCount;
        if ((rowCount = this.getRowCount()) > 0 && this.currentRow >= 0) {
            this.previousRow = this.currentRow;
            return this.onRow = --this.currentRow != -1;
        } else {
            return this.onRow = false;
        }
    }

    /**
     * Steps forward, and reaching the row count means after last; with no rows, currentRow is set
     * to 0, which equals the row count.
     */
    public boolean next() {
        this.onInsertRow = false;
        this.cancelRowUpdates();
        int rowCount;
        if ((rowCount = this.getRowCount()) > 0 && this.currentRow < rowCount) {
            this.previousRow = this.currentRow;
            return this.onRow = ++this.currentRow != rowCount;
        } else {
            this.currentRow = rowCount;
            return this.onRow = false;
        }
    }

    /**
     * Sets index 0 even for an empty result, and then returns false.
     */
    public boolean first() {
        this.onInsertRow = false;
        this.cancelRowUpdates();
        this.previousRow = this.currentRow;
        this.currentRow = 0;
        return this.onRow = this.getRowCount() != 0;
    }

    public boolean last() {
        this.onInsertRow = false;
        this.cancelRowUpdates();
        int rowCount = this.getRowCount();
        this.previousRow = this.currentRow;
        // With no rows, currentRow becomes -1, so an empty result ends up before first.
        this.currentRow = rowCount - 1;
        return this.onRow = rowCount != 0;
    }

    public void beforeFirst() {
        this.onInsertRow = false;
        this.cancelRowUpdates();
        this.previousRow = this.currentRow;
        this.currentRow = -1;
        this.onRow = false;
    }

    public void afterLast() {
        this.onInsertRow = false;
        this.cancelRowUpdates();
        this.previousRow = this.currentRow;
        this.currentRow = this.getRowCount();
        this.onRow = false;
    }

    /**
     * The positions follow the cursor of this class: -1 before the first row, the row count after
     * the last row.
     */
    public boolean isBeforeFirst() {
        return this.currentRow < 0 && this.getRowCount() > 0;
    }

    /**
     * Both position tests require at least one row, so an empty result is neither before first nor
     * after last.
     */
    public boolean isAfterLast() {
        return this.currentRow >= this.getRowCount() && this.getRowCount() > 0;
    }

    public boolean isFirst() {
        return this.onRow && this.currentRow == 0;
    }

    public boolean isLast() {
        return this.onRow && this.currentRow == this.getRowCount() - 1;
    }

    public int getRow() {
        // Converts the 0-based index to the 1-based row number, and reports 0 whenever the cursor
        // is not on a row.
        return this.onRow ? this.currentRow + 1 : 0;
    }

    /**
     * Only the flag changes and the cursor index stays, so moveToCurrentRow returns to the same
     * row just by clearing the flag.
     */
    public void moveToInsertRow() throws SQLException {
        this.checkUpdatable();
        this.cancelRowUpdates();
        this.onInsertRow = true;
    }

    public void moveToCurrentRow() throws SQLException {
        this.checkUpdatable();
        this.cancelRowUpdates();
        this.onInsertRow = false;
    }

    /**
     * Updating needs a concurrency other than read-only and loaded rowIds; otherwise it fails with
     * a message error.
     */
    final void checkUpdatable() throws SQLException {
        if (this.resultSetConcurrency != ResultSet.CONCUR_READ_ONLY && this.rowIds != null) {
        } else {
            throw OraDriver.exceptionFactory.createConnectionMessageError(this.connection, "This resultset is not updatable.");
        }
    }

    /**
     * Every staged update passes through here through stageUpdate, so each call checks the
     * updatable state and the column bounds once.
     */
    private void prepareUpdate(int column) throws SQLException {
        this.checkUpdatable();
        this.checkColumn(column);
    }

    // Maps the column's Oracle type to the bind type used for a null value.
    public void updateNull(int column) throws SQLException {
        this.prepareUpdate(column);
        int columnType;
        int bindType;
        // Each group of type codes gets the bind code that the matching typed updater uses, such
        // as 5 as in updateString, 4 as in updateBigDecimal, 7 as in updateDate and 8 as in
        // updateTimestamp; any other type code is rejected with the code in the message.
        switch(columnType = this.columns.getType(column - 1)) {
        case 1:
        case 11:
        case 96:
            bindType = 5;
            break;
        case 2:
        case 6:
            bindType = 4;
            break;
        case 8:
            bindType = 5;
            break;
        case 12:
            bindType = 7;
            break;
        case 23:
            bindType = 6;
            break;
        case 24:
            bindType = 6;
            break;
        case 102:
            bindType = 1234;
            break;
        case 109:
        case 111:
            bindType = 5;
            break;
        case 112:
            bindType = 5;
            break;
        case 113:
        case 114:
            bindType = 6;
            break;
        case 180:
        case 181:
        case 231:
            bindType = 8;
            break;
        default:
            throw OraDriver.exceptionFactory.createConnectionMessageError(this.connection, "Unknown datatype. <" + columnType + ">");
        }

        this.stageUpdate(column, (Object)null, bindType);
    }

    public void updateArray(int column, Array array) throws SQLException {
        this.prepareUpdate(column);
        this.connection.notSupported("updateArray( int, Array )");
    }

    public void updateAsciiStream(int column, InputStream stream, int length) throws SQLException {
        int columnType;
        // Type 112 columns get bind 14, the code updateClob uses, and other columns stage the
        // stream with 9; the type is read before stageUpdate checks the column.
        if ((columnType = this.columns.getType(column - 1)) == 112) {
            this.stageStream(column, stream, length, 14);
        } else {
            this.stageStream(column, stream, length, 9);
        }
    }

    public void updateBigDecimal(int column, BigDecimal value) throws SQLException {
        this.stageUpdate(column, value, 4);
    }

    public void updateBinaryStream(int column, InputStream stream, int length) throws SQLException {
        int columnType = this.columns.getType(column - 1);
        // Bind 13, as in updateBlob, applies only to a non-null stream longer than 4000 bytes on a
        // type 113 column; an unknown length of -1 never qualifies, so such a stream gets 11.
        if (stream != null && length > 4000 && columnType == 113) {
            this.stageStream(column, stream, length, 13);
        } else {
            this.stageStream(column, stream, length, 11);
        }
    }

    public void updateBoolean(int column, boolean value) throws SQLException {
        // Booleans become the shared long constants one and zero with bind 1, the code that all
        // integral updaters use.
        this.stageUpdate(column, value ? OraPreparedStatement2.ONE_LONG : OraPreparedStatement2.ZERO_LONG, 1);
    }

    public void updateByte(int column, byte value) throws SQLException {
        this.stageUpdate(column, new Long((long)value), 1);
    }

    public void updateShort(int column, short value) throws SQLException {
        this.stageUpdate(column, new Long((long)value), 1);
    }

    public void updateInt(int column, int value) throws SQLException {
        this.stageUpdate(column, new Long((long)value), 1);
    }

    public void updateLong(int column, long value) throws SQLException {
        this.stageUpdate(column, new Long(value), 1);
    }

    public void updateBytes(int column, byte[] value) throws SQLException {
        int columnType;
        // On a type 113 column the bytes are wrapped in a Blob so they stage with bind 13, and
        // getBytes unwraps a BlobImpl again.
        if ((columnType = this.columns.getType(column - 1)) == 113) {
            this.stageUpdate(column, OraDriver.exceptionFactory.createBlobFromBytes(value), 13);
        } else {
            this.stageUpdate(column, value, 6);
        }
    }

    public void updateCharacterStream(int column, Reader reader, int length) throws SQLException {
        int columnType;
        if ((columnType = this.columns.getType(column - 1)) == 112) {
            this.stageReader(column, reader, length, 14);
        } else {
            this.stageReader(column, reader, length, 12);
        }
    }

    public void updateDate(int column, Date value) throws SQLException {
        this.stageUpdate(column, value, 7);
    }

    public void updateTime(int column, Time value) throws SQLException {
        this.stageUpdate(column, value, 15);
    }

    public void updateTimestamp(int column, Timestamp value) throws SQLException {
        this.stageUpdate(column, value, 8);
    }

    public void updateFloat(int column, float value) throws SQLException {
        // The float is widened and expanded exactly, so 0.1f stages as
        // 0.100000001490116119384765625 rather than 0.1.
        this.stageUpdate(column, new BigDecimal((double)value), 4);
    }

    public void updateDouble(int column, double value) throws SQLException {
        // Doubles stage as their decimal string with bind 3, so 0.1 stays "0.1", and getDouble
        // parses the string back.
        this.stageUpdate(column, String.valueOf(value), 3);
    }

    /**
     * Picks the bind code from the value's runtime class. Strings, byte arrays and streams go
     * through their own updaters so the column type can steer them. The third argument is stored
     * as the Param's scale, or used as the length for streams.
     */
    public void updateObject(int column, Object value, int scaleOrLength) throws SQLException {
        try {
            byte bindType;
            if (value == null) {
                bindType = 5;
            } else if (value instanceof String) {
                this.updateString(column, (String)value);
                return;
            } else if (value instanceof byte[]) {
                this.updateBytes(column, (byte[])value);
                return;
            } else if (value instanceof Byte) {
                bindType = 1;
            } else if (value instanceof Short) {
                bindType = 1;
            } else if (value instanceof Integer) {
                bindType = 1;
            } else if (value instanceof Long) {
                bindType = 1;
            } else if (value instanceof Boolean) {
                // Booleans stage here as an Integer 1 or 0, unlike the Long constants that
                // updateBoolean uses; both read back through Number in getLong.
                bindType = 1;
                value = new Integer(((Boolean)value).booleanValue() ? 1 : 0);
            } else if (!(value instanceof Float) && !(value instanceof Double)) {
                if (value instanceof BigDecimal) {
                    bindType = 4;
                } else if (value instanceof BigInteger) {
                    bindType = 4;
                } else if (value instanceof Date) {
                    bindType = 7;
                } else if (value instanceof Time) {
                    bindType = 15;
                } else if (value instanceof Timestamp) {
                    bindType = 8;
                } else if (value instanceof InputStream) {
                    // Streams on type 8 or 112 columns are staged as ASCII text and all others as
                    // binary, with scaleOrLength as the length.
                    switch(this.columns.getType(column - 1)) {
                    case 8:
                    case 112:
                        this.updateAsciiStream(column, (InputStream)value, scaleOrLength);
                        return;
                    default:
                        this.updateBinaryStream(column, (InputStream)value, scaleOrLength);
                        return;
                    }
                } else if (value instanceof Blob) {
                    bindType = 13;
                } else {
                    if (!(value instanceof Clob)) {
                        throw OraDriver.exceptionFactory.createConnectionMessageError(this.connection, "Unsupported object. <" + value.getClass().getName() + ">");
                    }

                    bindType = 14;
                }
            } else {
                // Float and Double values are staged as their toString text with bind 3, as
                // updateDouble does.
                value = value.toString();
                bindType = 3;
            }

            this.stageUpdate(column, value, bindType).scale = scaleOrLength;
        } catch (Throwable t) {
            // Every failure, including the unsupported-object error, is passed through
            // exceptionFactory.createConnectionError.
            throw OraDriver.exceptionFactory.createConnectionError(this.connection, t);
        }
    }

    public void updateObject(int column, Object value) throws SQLException {
        // A BigDecimal supplies its own scale, so 12.340 passes 3, and every other value passes
        // -1.
        this.updateObject(column, value, value instanceof BigDecimal ? ((BigDecimal)value).scale() : -1);
    }

    public void updateRef(int column, Ref ref) throws SQLException {
        this.prepareUpdate(column);
        this.connection.notSupported("updateRef( int, Ref )");
    }

    public void updateString(int column, String value) throws SQLException {
        int columnType = this.columns.getType(column - 1);
        // Strings longer than 1000 characters on a type 112 column become a Clob with bind 14. On
        // a type 8 column, the connection's useLob decides whether the text is staged as a reader
        // with bind 12. Everything else, null included, gets bind 5.
        if (value != null && value.length() > 1000 && columnType == 112) {
            this.stageUpdate(column, OraDriver.exceptionFactory.createClobFromReaderLength(new StringReader(value), value.length()), 14);
        } else if (value != null && columnType == 8 && this.connection.useLob(false, value.length())) {
            this.stageReader(column, new StringReader(value), value.length(), 12);
        } else {
            this.stageUpdate(column, value, 5);
        }
    }

    public void updateBlob(int column, Blob value) throws SQLException {
        this.stageUpdate(column, value, 13);
    }

    public void updateClob(int column, Clob value) throws SQLException {
        this.stageUpdate(column, value, 14);
    }

    /**
     * The Param is created only after the checks pass, and the array is allocated lazily at the
     * column count. A second update to the same column replaces the first. The Param is returned
     * so that callers can add a length or scale.
     */
    final Param stageUpdate(int column, Object value, int bindType) throws SQLException {
        this.prepareUpdate(column);
        Param binding = new Param();
        binding.value = value;
        binding.type = bindType;
        binding.input = true;
        if (this.pendingUpdates == null) {
            this.pendingUpdates = new Param[this.columns.getColumnCount()];
        }

        this.pendingUpdates[column - 1] = binding;
        return binding;
    }

    /**
     * A negative length means unknown: the stream is copied into a TempFileInputStream and its
     * available() count becomes the length. Streams without mark support are wrapped in a buffer
     * of at most 2048 bytes, so length 100 gives a 100-byte buffer and 10000 gives 2048.
     */
    private void stageStream(int column, InputStream stream, int length, int bindType) throws SQLException {
        Param binding;
        try {
            if (stream != null) {
                if (length < 0) {
                    try {
                        length = (stream = TempFileInputStream.fromStream(stream)).available();
                    } catch (IOException e) {
                        throw OraDriver.exceptionFactory.createConnectionError(this.connection, e);
                    }
                }

                if (length > 1 && !stream.markSupported()) {
                    stream = new BufferedInputStream(stream, Math.min(length, 2048));
                }
            }

            // Bind codes 13 and 14 turn the stream into a Blob or Clob holder now, while the other
            // codes stage the stream object itself.
            if (bindType == 13) {
                binding = this.stageUpdate(column, OraDriver.exceptionFactory.createBlobFromStream(stream, length), bindType);
            } else if (bindType == 14) {
                try {
                    binding = this.stageUpdate(column, OraDriver.exceptionFactory.createClobFromStream(stream), bindType);
                } catch (IOException e) {
                    throw OraDriver.exceptionFactory.createConnectionError(this.connection, e);
                }
            } else {
                binding = this.stageUpdate(column, stream, bindType);
            }

            // The recorded length is the resolved one when the stream was copied, and the given
            // one when the stream is null.
            binding.length = length;
        } catch (Throwable t) {
            throw OraDriver.exceptionFactory.createConnectionError(this.connection, t);
        }
    }

    /**
     * Mirrors stageStream for character data and takes the length from TempFileReader when it is
     * unknown; it has no outer catch, so errors from stageUpdate reach the caller unwrapped.
     */
    private void stageReader(int column, Reader reader, int length, int bindType) throws SQLException {
        Param binding;
        if (reader != null) {
            if (length < 0) {
                try {
                    TempFileReader buffered;
                    reader = buffered = TempFileReader.fromReader(reader);
                    length = buffered.getLength();
                } catch (IOException e) {
                    throw OraDriver.exceptionFactory.createConnectionError(this.connection, e);
                }
            }

            if (length > 1 && !reader.markSupported()) {
                reader = new BufferedReader(reader, Math.min(length, 2048));
            }
        }

        // Bind 14 wraps the reader in a Clob. Otherwise, when useLob rejects the length, the
        // reader is kept but staged as bind 5 instead of the requested code.
        if (bindType == 14) {
            binding = this.stageUpdate(column, OraDriver.exceptionFactory.createClobFromReader(reader), bindType);
        } else if (this.connection.useLob(false, length)) {
            binding = this.stageUpdate(column, reader, bindType);
        } else {
            binding = this.stageUpdate(column, reader, 5);
        }

        binding.length = length;
    }

    public void refreshRow() throws SQLException {
        // Only checks that the result set is updatable; the cached row is not reloaded here.
        this.checkUpdatable();
    }

    public void cancelRowUpdates() {
        this.pendingUpdates = null;
    }

    abstract void applyInsert() throws SQLException;

    public void insertRow() throws SQLException {
        this.checkUpdatable();
        if (!this.onInsertRow) {
            throw OraDriver.exceptionFactory.createConnectionMessageError(this.connection, "Not on insertrow.");
        } else {
            // With nothing staged the call is accepted and does nothing, and staged values stay in
            // pendingUpdates after applyInsert until the next move or cancel.
            if (this.pendingUpdates != null) {
                this.applyInsert();
            }

        }
    }

    /**
     * Fetches the listed columns of one cached row again by its rowid and stores the raw bytes
     * into that row's array at each column's position. For columns NAME and ID it prepares select
     * "NAME","ID" from the table where rowid=?. An index outside the cached rows, or no cached
     * rows, does nothing, and SQL NULL is stored as an empty byte array.
     */
    final void loadRowBytes(int rowIndex, Vector columnNames, String rowId) throws SQLException {
        if (this.rows != null && rowIndex >= 0 && rowIndex < this.rows.size()) {
            OraStringBuffer sql;
            (sql = new OraStringBuffer()).append("select ");
            int size = columnNames.size();

            for(int index = 0; index < size; ++index) {
                sql.append('"').append((String)columnNames.elementAt(index)).append('"');
                if (index < size - 1) {
                    sql.append(',');
                }
            }

            sql.append(" from ").append(this.tableName).append(" where rowid=?");
            PreparedStatement statement = this.connection.prepareStatement(sql.toString());
            ResultSet result = null;
            try {
                statement.setString(1, rowId);
                (result = statement.executeQuery()).next();

                for(int index = 0; index < size; ++index) {
                    byte[] bytes;
                    if ((bytes = result.getBytes((String)columnNames.elementAt(index))) == null) {
                        bytes = new byte[0];
                    }

                    Object[] row;
                    (row = (Object[])this.rows.elementAt(rowIndex))[this.findColumn((String)columnNames.elementAt(index)) - 1] = bytes;
                }
            } finally {
                // The result and the statement are closed even when the query or a column lookup
                // fails.
                if (result != null) {
                    result.close();
                }
                statement.close();
            }
        }
    }

    private boolean hasValue(int column) {
        this.checkColumn(column);
        // On the insert row every column counts as staged, so reading an unset column there raises
        // the S1010 error from getPendingValue instead of falling back to the current row.
        if (!this.onInsertRow && (this.pendingUpdates == null || this.pendingUpdates[column - 1] == null)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Staged streams and readers cannot be read back (S1000), and a missing value gives S1010;
     * rethrowUnchecked lets these SQLExceptions leave getLong, which declares none.
     */
    private Object getPendingValue(int column) {
        try {
            if (this.pendingUpdates != null && this.pendingUpdates[column - 1] != null) {
                Object value;
                if (!((value = this.pendingUpdates[column - 1].value) instanceof InputStream) && !(value instanceof Reader)) {
                    return value;
                } else {
                    throw OraDriver.exceptionFactory.createConnectionStateError(this.connection, "Can not return updated stream value until commited with udateRow()", "S1000");
                }
            } else {
                throw OraDriver.exceptionFactory.createConnectionStateError(this.connection, "Value for column " + column + " was not set on insert row.", "S1010");
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    public long getLong(int column) {
        if (this.hasValue(column)) {
            Object value;
            // A staged null reads as 0, and any other staged value must be a Number.
            if ((value = this.getPendingValue(column)) == null) {
                return 0L;
            } else {
                return ((Number)value).longValue();
            }
        } else {
            return super.getLong(column);
        }
    }

    public double getDouble(int column) throws SQLException {
        if (this.hasValue(column)) {
            Object value;
            if ((value = this.getPendingValue(column)) == null) {
                return 0.0;
            } else {
                // Non-numeric staged values, such as the strings that updateDouble stores, are
                // parsed back with Double.parseDouble.
                return value instanceof Number ? ((Number)value).doubleValue() : Double.parseDouble(value.toString());
            }
        } else {
            return super.getDouble(column);
        }
    }

    public BigDecimal getBigDecimal(int column) throws SQLException {
        return this.hasValue(column) ? (BigDecimal)this.getPendingValue(column) : super.getBigDecimal(column);
    }

    public Object getObject(int column) throws SQLException {
        return this.hasValue(column) ? this.getPendingValue(column) : super.getObject(column);
    }

    public String getString(int column) throws SQLException {
        if (this.hasValue(column)) {
            Object value;
            return (value = this.getPendingValue(column)) == null ? null : value.toString();
        } else {
            return super.getString(column);
        }
    }

    public Timestamp getTimestamp(int column) throws SQLException {
        return this.hasValue(column) ? (Timestamp)this.getPendingValue(column) : super.getTimestamp(column);
    }

    public Time getTime(int column) throws SQLException {
        return this.hasValue(column) ? (Time)this.getPendingValue(column) : super.getTime(column);
    }

    public Date getDate(int column) throws SQLException {
        return this.hasValue(column) ? (Date)this.getPendingValue(column) : super.getDate(column);
    }

    public Blob getBlob(int column) throws SQLException {
        return this.hasValue(column) ? (Blob)this.getPendingValue(column) : super.getBlob(column);
    }

    public Clob getClob(int column) throws SQLException {
        return this.hasValue(column) ? (Clob)this.getPendingValue(column) : super.getClob(column);
    }

    public byte[] getBytes(int column) throws SQLException {
        if (this.hasValue(column)) {
            Object value;
            // Bytes staged on a type 113 column are held in a BlobImpl, so its data array is
            // returned directly.
            return (value = this.getPendingValue(column)) instanceof BlobImpl ? ((BlobImpl)value).data : (byte[])this.getPendingValue(column);
        } else {
            return super.getBytes(column);
        }
    }

    // ************************************************
    // *************** JDBC 4.0 ***********************
    // ************************************************

    public RowId getRowId(int column) throws SQLException {
        byte[] raw = getBytes(column);
        Object rowid = getObject(column);
        // A RowId is built only when both the byte form and the object form of the column are
        // non-null.
        return raw == null || rowid == null ? null : new RowIdImpl(raw, rowid);
    }

    public RowId getRowId(String columnLabel) throws SQLException {
        return getRowId(findColumn(columnLabel));
    }

    public void updateRowId(int column, RowId rowId) throws SQLException {
        // RowIds are staged as their toString text through updateString, so they follow its bind
        // rules.
        updateString(column, rowId == null ? null : rowId.toString());
    }

    public void updateRowId(String columnLabel, RowId rowId) throws SQLException {
        updateRowId(findColumn(columnLabel), rowId);
    }

    public int getHoldability() {
        // Fixed value; no holdability setting is consulted.
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    public boolean isClosed() {
        return closed;
    }

    public void updateNString(int column, String value) throws SQLException {
        updateString(column, value);
    }

    public void updateNString(String columnLabel, String value) throws SQLException {
        updateString(findColumn(columnLabel), value);
    }

    public void updateNClob(int column, NClob value) throws SQLException {
        updateClob(column, value);
    }

    public void updateNClob(String columnLabel, NClob value) throws SQLException {
        updateClob(findColumn(columnLabel), value);
    }

    public NClob getNClob(int column) throws SQLException {
        Clob clob = getClob(column);
        // Wraps the Clob, staged or fetched, in NClobWrapper, and null stays null.
        return clob == null ? null : new NClobWrapper(clob);
    }

    public NClob getNClob(String columnLabel) throws SQLException {
        return getNClob(findColumn(columnLabel));
    }

    public SQLXML getSQLXML(int column) throws SQLException {
        String data = getString(column);
        // Reads the column through getString, so a staged value is used, and wraps the text in
        // OraSQLXML.
        return data == null ? null : new OraSQLXML(data);
    }

    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        return getSQLXML(findColumn(columnLabel));
    }

    public void updateSQLXML(int column, SQLXML xmlObject) throws SQLException {
        updateString(column, xmlObject == null ? null : xmlObject.getString());
    }

    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
        updateSQLXML(findColumn(columnLabel), xmlObject);
    }

    public String getNString(int column) throws SQLException {
        return getString(column);
    }

    public String getNString(String columnLabel) throws SQLException {
        return getString(findColumn(columnLabel));
    }

    public Reader getNCharacterStream(int column) throws SQLException {
        return getCharacterStream(column);
    }

    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        return getCharacterStream(findColumn(columnLabel));
    }

    public Object unwrap(Class iface) throws SQLException {
        // Returns this for any interface the runtime class implements, and otherwise an error with
        // state 01000.
        if (isWrapperFor(iface)) {
            return this;
        }
        throw OraDriver.exceptionFactory.createErrorWithState(getClass().getName() + " does not implements " + iface.getName() + ".", "01000");
    }

    public boolean isWrapperFor(Class iface) {
        return iface.isAssignableFrom(getClass());
    }

    /**
     * The stream updates with a long length take an int one; those without a length pass -1.
     */
    public void updateAsciiStream(int column, InputStream x, long length) throws SQLException {
        // The cast to int wraps lengths above Integer.MAX_VALUE, so 3000000000 becomes
        // -1294967296, which the staging code treats as an unknown length.
        updateAsciiStream(column, x, (int) length);
    }

    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        updateAsciiStream(findColumn(columnLabel), x, (int) length);
    }

    public void updateAsciiStream(int column, InputStream x) throws SQLException {
        updateAsciiStream(column, x, -1);
    }

    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        updateAsciiStream(findColumn(columnLabel), x, -1);
    }

    public void updateBinaryStream(int column, InputStream x, long length) throws SQLException {
        updateBinaryStream(column, x, (int) length);
    }

    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        updateBinaryStream(findColumn(columnLabel), x, (int) length);
    }

    public void updateBinaryStream(int column, InputStream x) throws SQLException {
        updateBinaryStream(column, x, -1);
    }

    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        updateBinaryStream(findColumn(columnLabel), x, -1);
    }

    public void updateBlob(int column, InputStream x, long length) throws SQLException {
        // Blob streams share updateBinaryStream, so they stage with bind 13 only under its rule of
        // a type 113 column and more than 4000 bytes.
        updateBinaryStream(column, x, (int) length);
    }

    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
        updateBinaryStream(findColumn(columnLabel), x, (int) length);
    }

    public void updateBlob(int column, InputStream x) throws SQLException {
        updateBinaryStream(column, x, -1);
    }

    public void updateBlob(String columnLabel, InputStream x) throws SQLException {
        updateBinaryStream(findColumn(columnLabel), x, -1);
    }

    public void updateCharacterStream(int column, Reader x, long length) throws SQLException {
        updateCharacterStream(column, x, (int) length);
    }

    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        updateCharacterStream(findColumn(columnLabel), x, (int) length);
    }

    public void updateCharacterStream(int column, Reader x) throws SQLException {
        updateCharacterStream(column, x, -1);
    }

    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
        updateCharacterStream(findColumn(columnLabel), x, -1);
    }

    public void updateClob(int column, Reader x, long length) throws SQLException {
        // Clob readers share updateCharacterStream and get bind 14 only on a type 112 column.
        updateCharacterStream(column, x, (int) length);
    }

    public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
        updateCharacterStream(findColumn(columnLabel), x, (int) length);
    }

    public void updateClob(int column, Reader x) throws SQLException {
        updateCharacterStream(column, x, -1);
    }

    public void updateClob(String columnLabel, Reader x) throws SQLException {
        updateCharacterStream(findColumn(columnLabel), x, -1);
    }

    public void updateNCharacterStream(int column, Reader x, long length) throws SQLException {
        updateCharacterStream(column, x, (int) length);
    }

    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        updateCharacterStream(findColumn(columnLabel), x, (int) length);
    }

    public void updateNCharacterStream(int column, Reader x) throws SQLException {
        updateCharacterStream(column, x, -1);
    }

    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
        updateCharacterStream(findColumn(columnLabel), x, -1);
    }

    public void updateNClob(int column, Reader x, long length) throws SQLException {
        updateCharacterStream(column, x, (int) length);
    }

    public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
        updateCharacterStream(findColumn(columnLabel), x, (int) length);
    }

    public void updateNClob(int column, Reader x) throws SQLException {
        updateCharacterStream(column, x, -1);
    }

    public void updateNClob(String columnLabel, Reader x) throws SQLException {
        updateCharacterStream(findColumn(columnLabel), x, -1);
    }

    /**
     * Throws the given throwable unchanged while the compiler sees only a RuntimeException return
     * value, so callers can write throw rethrowUnchecked(t) in methods that declare no checked
     * exceptions.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T)thrown;
    }
}
