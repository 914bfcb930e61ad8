package com.inet.tds;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringBufferInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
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
     * The column descriptions of this ResultSet.
     */
    TdsResultSetMetaData metadata;

    /**
     * The name of the cursor for positioned updates.
     */
    String cursorName;
    /**
     * These Integer constants also serve as plain numeric parameter values: 0 and 1 for booleans,
     * the default fetch size, and the row number sent by insertRow.
     */
    static final Integer BOOL_FALSE = new Integer(0);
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
     * Raw cell store for the fetched block. Cells are addressed by one flat number, row *
     * columnNames.length + column, and point into packet arrays kept as they arrived.
     */
    public static class RowBuffer implements Cloneable, Serializable {

        /**
         * Buffer storing data. cells should refer to data in this buffer only.
         * Sometimes one value might be split over two buffer entries. That
         * happens when a buffer runs out of space in the middle of a value.
         */
        private PacketWriter buffer;

        /**
         * A triplet list with buffer index, byte offset and length of each cell.
         */
        private IntTripleList index;

        private int rowCount;
        private boolean spanned;

        public RowBuffer() {
            reset();
            spanned = false;
        }

        int getCount() {
            return rowCount;
        }

        void setLength(int rowLen) {
            buffer.add(new byte[10]);
            int off = buffer.size();
            index.append(rowLen, off - 1);
            rowCount = index.size();
        }

        void reset() {
            buffer = new PacketWriter();
            index = new IntTripleList();
            rowCount = 0;
        }

        protected Object clone() throws CloneNotSupportedException {
            RowBuffer b = new RowBuffer();
            b.rowCount = rowCount;
            b.buffer = new PacketWriter();
            for (int i = 0; i < buffer.size(); i++) {
                b.buffer.add(buffer.get(i));
            }
            b.index = (IntTripleList) index.clone();
            b.spanned = false;
            return super.clone();
        }

        /**
         * Returns a copy of the cell. Length -1 marks SQL NULL and gives null. Length 0 gives an
         * empty array only when the connection has sql7 set, and null otherwise.
         */
        public byte[] readColumn(int ind, TdsConnection con) {
            int length = index.length(ind);
            if (length == -1) {
                return null;
            }
            if (length == 0) {
                return con != null && con.sql7 ? TdsConnection.EMPTY_BYTES : null;
            } else {
                int off = index.offset(ind);
                int bi1 = index.bufferIndex(ind);

                byte[] result = new byte[length];
                byte[] arr = buffer.get(bi1);
                if (arr.length >= off + length) {
                    System.arraycopy(arr, off, result, 0, length);
                } else {
                    byte[] arr2 = buffer.get(index.bufferIndex(ind + 1));
                    int part1 = arr.length - off;
                    System.arraycopy(arr, off, result, 0, part1);
                    System.arraycopy(arr2, 0, result, part1, length - part1);
                    spanned = true;
                }
                return result;
            }
        }

        /**
         * Read a number of bytes, understanding byte positions which are
         * located in 2 different buffer entries, return byte array with data
         */
        private byte[] readSpan(int ind, int len, int off) {
            // When the cell fits in one stored array, that whole array is returned and the caller
            // keeps its own offset. Otherwise a fresh copy starting at 0 is returned and spanned
            // is set. Every caller must check spanned right after this call and reset its offset
            // to 0.
            byte[] arr = buffer.get(index.bufferIndex(ind));
            if (arr.length >= off + len) {
                spanned = false;
                return arr;
            }
            byte[] result = new byte[len];
            // The rest of a split value is taken from the start of the buffer entry recorded for
            // the next cell.
            byte[] arr2 = buffer.get(index.bufferIndex(ind + 1));
            int part1 = arr.length - off;
            System.arraycopy(arr, off, result, 0, part1);
            System.arraycopy(arr2, 0, result, part1, len - part1);
            spanned = true;
            return result;
        }

        /**
         * null sets the length to -1. A value no longer than the cell overwrites it in place and
         * shrinks the recorded length, so the freed bytes are not reused later. A longer value is
         * added as its own buffer entry, and the cell then points to offset 0 of it.
         */
        public void setColumn(int ind, byte[] value) {
            if (value == null) {
                index.setLength(ind, -1);
            } else {
                int len = index.length(ind);
                int vlen = value.length;
                // overwrite in place only if the new value fits into the old cell
                if (vlen <= len) {
                    index.setLength(ind, vlen);
                    int bi1 = index.bufferIndex(ind);
                    System.arraycopy(value, 0,
                            buffer.get(bi1),
                            index.offset(ind),
                            vlen);
                } else {
                    buffer.add(value);
                    index.setLength(ind, vlen);
                    index.setBufferIndex(ind, buffer.size() - 1);
                    index.setOffset(ind, 0);
                }
            }
        }

        /**
         * Records one cell, not one row: rowCount here counts cells and matches dataLength in the
         * outer class. Consecutive cells from the same packet array share one buffer entry. Only
         * the last entry is compared, by identity, so a packet is added again if another array
         * came in between.
         */
        void appendRow(int ind, int length, byte[] rowBuffer) {
            rowCount++;
            if (buffer.size() <= 0 || buffer.get(buffer.size() - 1) != rowBuffer) {
                buffer.add(rowBuffer);
            }
            index.add(ind, length, buffer.size() - 1);
        }

        void appendBuffer(byte[] b) {
        }

        int getLength(int ind) {
            return index.length(ind);
        }

        boolean isNull(int ind) {
            return index.length(ind) == -1;
        }

        /**
         * Read Boolean from stored data. If the data represents a longer type,
         * the last byte is read.
         */
        Boolean readBoolean(int ind) {
            int off = index.offset(ind);
            int len = index.length(ind);
            byte[] arr = readSpan(ind, len, off);
            if (spanned) {
                off = 0;
            }
            boolean b = arr[off + len - 1] != 0;
            return new Boolean(b);
        }

        /**
         * Read an integer value from stored data. This function returns
         * Integer, Long or null.
         */
        Object readObject(int ind) {
            int off = index.offset(ind);
            int len = index.length(ind);
            byte[] arr = readSpan(ind, len, off);
            if (spanned) {
                off = 0;
            }
            // Length 1 is unsigned, lengths 2 and 4 are signed Integers, and any other nonzero
            // length becomes a Long.
            switch (len) {
            case 0:
                return null;
            case 1:
                return new Integer(arr[off] & 0xFF);
            case 2:
                return new Integer((int) readVarBytes(arr, off, len));
            case 4:
                return new Integer(readIntLe(arr, off));
            default:
                return new Long(readVarBytes(arr, off, len));
            }
        }

        int readInt(int ind) {
            int off = index.offset(ind);
            byte[] arr = readSpan(ind, index.length(ind), off);
            if (spanned) {
                off = 0;
            }
            return readIntLe(arr, off);
        }

        long readLongValue(int ind) {
            int off = index.offset(ind);
            int len = index.length(ind);
            byte[] arr = readSpan(ind, len, off);
            if (spanned) {
                off = 0;
            }
            return readVarBytes(arr, off, len);
        }

        /**
         * Big-endian with a signed first byte, unlike readLongValue.
         */
        long readLong(int ind) {
            int off = index.offset(ind);
            int len = index.length(ind);
            byte[] arr = readSpan(ind, len, off);
            if (spanned) {
                off = 0;
            }
            long result = arr[off];
            for (int i = 1; i < len; i++) {
                result = (result << 8) + (arr[off + i] & 0xFF);
            }
            return result;
        }

        /**
         * Read a Long from a 4 or 8 byte value whose 4 byte halves are stored
         * in reversed byte order.
         */
        long readLongColumn(int ind, TdsConnection con) {
            byte[] arr = readColumn(ind, con);
            int len = arr.length;
            byte[] larr = new byte[len];
            // Each 4-byte half is read little-endian, and the first half is the high part.
            // Example: 10 27 00 00 becomes 00 00 27 10, which is 10000; getDouble turns that into
            // 1.0.
            if (len == 4 || len == 8) {
                // reverse array (low/high endian)
                larr = new byte[len];
                larr[3] = arr[0];
                larr[2] = arr[1];
                larr[1] = arr[2];
                larr[0] = arr[3];
                if (len == 8) {
                    larr[7] = arr[4];
                    larr[6] = arr[5];
                    larr[5] = arr[6];
                    larr[4] = arr[7];
                }
            }
            int off = 0;
            long result = larr[off];
            for (int i = 1; i < len; i++) {
                result = (result << 8) + (larr[off + i] & 0xFF);
            }
            return result;
        }

        /**
         * Reads len bytes as an unsigned little-endian number starting scale bytes into the cell.
         * scale is a byte offset here; getLong passes 1 to skip the sign byte. Both offsets are
         * dropped when readSpan returned a copy, because that copy already starts at off + scale.
         */
        long readVarLong(int ind, int scale, int len) {
            int off = index.offset(ind);
            byte[] arr = readSpan(ind, len, off + scale);
            if (spanned) {
                off = 0;
                scale = 0;
            }

            long value = 0;
            for (int i = len - 1; i >= 0; i--) {
                value = (value << 8) + (arr[off + scale + i] & 0xFF);
            }
            return value;
        }

        /**
         * Little-endian with the highest byte signed; a single byte is read unsigned. Example: FF
         * FF gives -1, a lone FF gives 255.
         */
        private static long readVarBytes(byte[] b, int ind, int length) {
            if (length == 1) {
                return b[ind] & 0xFF;
            }
            length--;
            long result = b[ind + length];
            while (length > 0) {
                length--;
                result = result * 256 + (b[ind + length] & 0xFF);
            }
            return result;
        }

        /**
         * Signed 32-bit little-endian: 01 00 00 80 gives -2147483647.
         */
        private static int readIntLe(byte[] b, int ind) {
            return (b[ind] & 0xFF)
                    + ((b[ind + 1] & 0xFF) << 8)
                    + ((b[ind + 2] & 0xFF) << 16)
                    + (b[ind + 3] << 24);
        }

        private static short readShortLe(byte[] b, int ind) {
            return (short) ((b[ind] & 0xFF) + (b[ind + 1] << 8));
        }

        byte readByte(int ind, int ix) {
            int off = index.offset(ind);
            byte[] arr = readSpan(ind, index.length(ind), off);
            if (spanned) {
                off = 0;
            }
            return arr[off + ix];
        }

        /**
         * Cell length selects the layout; an empty cell gives null and any length other than 4 or
         * 8 throws.
         */
        Timestamp readDateTime(int ind, boolean local)
                throws SQLException {
            int off = index.offset(ind);
            int len = index.length(ind);
            byte[] arr = readSpan(ind, len, off);
            if (spanned) {
                off = 0;
            }
            switch (len) {
            case 0:
                return null;
            case 4: { // small datetime
                // 4-byte layout: two unsigned little-endian 16-bit halves, a day count and then
                // minutes. In both layouts the stored day count is increased by one before it is
                // passed on.
                int days = (readShortLe(arr, off) & 0xFFFF) + 1;
                int minutes = readShortLe(arr, off + 2) & 0xFFFF;
                return DateTimeCodec.createTimestamp(days, minutes, 0, 0, local);
            }
            case 8: { // datetime
                // 8-byte layout: a signed day count, then a time in 1/300 second units. Dividing
                // by 18000 (300 * 60) gives whole minutes, and the remainder divided by 300 gives
                // seconds, whatever the variable names say. Example: 18301 units are 1 minute, 1
                // second and 1 unit left over, which is 3333333 ns.
                int days = 1 + readIntLe(arr, off);
                int units = readIntLe(arr, off + 4);
                int hours = units / 18000;
                float frest = units % 18000;
                int minutes = (int) (frest / 300);
                int nanos = (int) ((frest - minutes * 300) * 1E07F / 3.0F);
                // Nanoseconds are rounded to whole milliseconds, rounding up only above half a
                // millisecond: 3333333 becomes 3000000 and 3666666 becomes 4000000.
                int rest = nanos % 1000000;
                if (rest > 0) {
                    nanos = nanos / 1000000 * 1000000;
                    if (rest > 500000) {
                        nanos += 1000000;
                    }
                }
                return DateTimeCodec.createTimestamp(days, hours, minutes, nanos, local);
            }
            default:
                throw TdsDriver.factory.createException("Unknown datetime data type. length:" + len, "S1000");
            }
        }

        /**
         * Formats a GUID cell as text. The first three groups (4, 2 and 2 bytes) are
         * byte-reversed; the last two (2 and 6 bytes) print in stored order. Example: a first
         * group stored as 01 02 03 04 prints as "04030201". Cells shorter than 8 bytes give null.
         */
        String readString(int ind) {
            int off = index.offset(ind);
            int len = index.length(ind);
            byte[] arr = readSpan(ind, len, off);
            if (spanned) {
                off = 0;
            }
            if (len < 8) {
                // wrong Guid, don't process, return null.
                return null;
            }
            FastStringBuilder sb = new FastStringBuilder(36);
            int i;
            for (i = 3; i >= 0; i--) {
                sb.append(TdsConnection.HEX_CHARS[(arr[i + off] >> 4) & 0xF]);
                sb.append(TdsConnection.HEX_CHARS[arr[i + off] & 0xF]);
            }
            sb.append('-');
            for (i = 5; i >= 4; i--) {
                sb.append(TdsConnection.HEX_CHARS[(arr[i + off] >> 4) & 0xF]);
                sb.append(TdsConnection.HEX_CHARS[arr[i + off] & 0xF]);
            }
            sb.append('-');
            for (i = 7; i >= 6; i--) {
                sb.append(TdsConnection.HEX_CHARS[(arr[i + off] >> 4) & 0xF]);
                sb.append(TdsConnection.HEX_CHARS[arr[i + off] & 0xF]);
            }
            for (i = 8; i < len; i++) {
                if (i == 8 || i == 10) {
                    sb.append('-');
                }
                sb.append(TdsConnection.HEX_CHARS[(arr[i + off] >> 4) & 0xF]);
                sb.append(TdsConnection.HEX_CHARS[arr[i + off] & 0xF]);
            }
            return sb.toString();
        }

        /**
         * With nch set the bytes are decoded with the given charset. Otherwise, or when decoding
         * throws, each byte becomes one char with a zero high byte.
         */
        String readStringCharset(int ind, boolean nch, String charset) {
            int off = index.offset(ind);
            int len = index.length(ind);
            byte[] arr = readSpan(ind, len, off);
            if (spanned) {
                off = 0;
            }
            try {
                if (nch) {
                    return new String(arr, off, len, charset);
                }
            } catch (Throwable th) {
                // Ignore.
            }
            return new String(arr, 0, off, len);
        }

        /**
         * len / 2 is passed as the character count, two bytes per char: a 10-byte cell yields 5
         * chars.
         */
        String readConverted(int ind, TdsConnection con) {
            int off = index.offset(ind);
            int len = index.length(ind);
            byte[] arr = readSpan(ind, len, off);
            if (spanned) {
                off = 0;
            }
            return con.decodeString(arr, off, len / 2);
        }
    }

    RowBuffer rowBuffer = new RowBuffer();

    /**
     * Number of cells in the buffer
     */
    int dataLength = 0;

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
     * Rows requested per sp_cursorfetch; starts at 0 through the shared constant. cursorTotal
     * stays -1 until a fetch reports the total.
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

    private boolean lastWasNull = false;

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
    Integer cursorId;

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
     * Null flags of the parameters
     */
    private boolean[] paramNulls;

    /**
     * Receives the return values of the cursor stored procedures
     */
    private PacketWriter cursorRequest;

    int maxRows;
    int packetSize;
    int resultSetType;
    int concurrency;

    /**
     * Defaults to forward-only and read-only. statement may be null; connection and packetSize are
     * then left unset.
     */
    TdsResultSet(TdsStatement statement) {
        this.resultSetType = ResultSet.TYPE_FORWARD_ONLY;
        this.concurrency = ResultSet.CONCUR_READ_ONLY;
        this.statement = statement;
        if (statement != null) {
            this.connection = statement.connection;
        }
        metadata = TdsDriver.factory.createMetaData(statement, this);
        if (statement != null) {
            this.packetSize = statement.packetSize;
        }
    }

    public boolean next() throws SQLException {
        // forwardOnly is cleared here and set by previous(). On an empty buffer, isBeforeFirst and
        // isAfterLast use it to tell which end the cursor left from.
        forwardOnly = false;
        try {
            if (cursorId != null) {
                // maxRows caps the server cursor: with maxRows 100, next returns false once
                // position 100 is reached. In the local branch, currentRow keeps moving past the
                // last row, and isAfterLast relies on that.
                if (maxRows > 0 && cursorPos >= maxRows) {
                    return false;
                }
                return fetch(cursorPos + 1, FETCH_NEXT);
            }
            currentRow++;
            if (currentRow < rowCount()) {
                return true;
            }
            if (cursorDone) {
                return false;
            }
            return false;
        } catch (Throwable th) {
            throw TdsDriver.toSQLException(th);
        }
    }

    private boolean fetchAbsolute(int newPos) throws SQLException {
        return fetch(newPos, FETCH_ABSOLUTE);
    }

    /**
     * Positions the server cursor on 1-based row newPos. If the row is already in the buffered
     * block it is reused; otherwise sp_cursorfetch is sent. Pending column updates are always
     * discarded first. A negative newPos means the last row of the block the server returns.
     */
    private boolean fetch(int newPos, Integer fetchType) throws SQLException {
        onInsertRow = false;
        cancelRowUpdates();
        try {
            // row already in buffer?
            if (rowState == 0) {
                // Buffer hit: with cursorBase 21 and 10 buffered rows, positions 21 to 30 map to
                // currentRow 0 to 9 with no server round trip. This check is skipped after
                // insertRow (rowState 1), because the buffered rows may no longer match the
                // server.
                int relPos = newPos - cursorBase;
                if (0 <= relPos && relPos < rowCount()) {
                    cursorPos = newPos;
                    currentRow = relPos;
                    return true;
                }
            }
            // params[1] already holds the cursor id from initCursor; slot 0 only decides whether
            // the procedure is sent by id or by name.
            if (connection.extendedHeader) {
                params[0] = PendingCall.SP_CURSORFETCH;
                paramTypes[0] = -12343;
            } else {
                params[0] = "sp_cursorfetch";
                paramTypes[0] = -12352;
            }
            params[2] = fetchType;
            paramTypes[2] = 4;
            int rp = newPos;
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
            // Without the extended header, a second sp_cursorfetch with FETCH_FIRST_FLAG and two
            // null parameters goes in the same request. Its cursor information therefore arrives
            // as outputs 2 and 3, instead of 1 and 2.
            if (!connection.extendedHeader) {
                nParams = 10;
                params[5] = "sp_cursorfetch";
                paramTypes[5] = -12350;
                params[6] = cursorId;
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
            // through appendRow; lastLength is therefore always 0 here.
            dataLength = 0;
            rowBuffer.reset();
            int lastLength = dataLength;
            execute(nParams);
            // The status must be read before resetCursorFlags, because that method's execute call
            // clears cursorRequest.
            int status = (int) TdsConnection.bytesToLong(cursorRequest.get(0));
            if (connection.extendedHeader) {
                resetCursorFlags();
                cursorBase = (int) TdsConnection.bytesToLong(cursorRequest.get(1));
                cursorTotal = (int) TdsConnection.bytesToLong(cursorRequest.get(2));
            } else {
                cursorBase = (int) TdsConnection.bytesToLong(cursorRequest.get(2));
                cursorTotal = (int) TdsConnection.bytesToLong(cursorRequest.get(3));
            }
            if (!hasRows && dataLength > 0) {
                hasRows = true;
            }
            fetched = true;
            // A reported base of -1 is taken as row 1 when rows did arrive.
            if (hasRows && cursorBase == -1 && lastLength < dataLength) {
                cursorBase = 1;
            }
            if (newPos < 0) {
                cursorPos = cursorBase + rowCount() - 1;
            } else {
                cursorPos = newPos;
            }

            // For forward-only cursors the base is moved to the requested position, which makes
            // the requested row currentRow 0.
            if (resultSetType == ResultSet.TYPE_FORWARD_ONLY
                    && cursorBase > 0) {
                cursorBase = cursorPos;
            }
            currentRow = cursorPos - cursorBase;
            // A position outside the block is clamped to the block's first row, or to its last row
            // when moving backwards.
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
            // Succeeds only for status 0 or 2 together with a positive base row.
            return (status == 0 || status == 2) && cursorBase > 0;
        } catch (Throwable th) {
            throw TdsDriver.toSQLException(th);
        }
    }

    /**
     * Requests the cursor information with the first flag set. Used by
     * fetch() for the extended header protocol.
     */
    private void resetCursorFlags() throws SQLException {
        params[0] = PendingCall.SP_CURSORFETCH;
        paramTypes[0] = -12343;
        params[1] = cursorId;
        paramTypes[1] = 4;
        params[2] = FETCH_FIRST_FLAG;
        paramTypes[2] = 4;
        params[3] = null;
        paramTypes[3] = 4;
        paramNulls[3] = true;
        params[4] = null;
        paramTypes[4] = 4;
        paramNulls[4] = true;
        execute(5);
        // The null flags are cleared again so later calls that reuse slots 3 and 4 send their
        // values.
        paramNulls[3] = false;
        paramNulls[4] = false;
    }

    /**
     * cursorId is cleared before sp_cursorclose, so a failing close is not tried again; params[1]
     * still holds the id for this call. Errors from the close are ignored. After this, reads
     * report a closed result set.
     */
    public void close() {
        connection.driver.log("ResultSet.close", connection);

        if (cursorId != null) {
            cursorId = null;
            // closes cursor at server; failures are ignored
            params[0] = "sp_cursorclose";
            paramTypes[0] = -12350;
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
        if (obj instanceof Boolean) {
            return ((Boolean) obj).booleanValue() ? "1" : "0";
        }
        if (obj instanceof byte[]) {
            return TdsStatement.bytesToString((byte[]) obj);
        }
        return obj.toString();
    }

    /**
     * Any nonzero number is true. Text that does not parse as a number is true when it starts with
     * 't' or 'T' and false otherwise; an empty string rethrows.
     */
    public boolean getBoolean(int columnIndex) throws SQLException {
        try {
            return getLong(columnIndex) != 0;
        } catch (NumberFormatException nfe) {
            Object o = getObject(columnIndex);

            if ((o instanceof String) && (((String) o).length() > 0)) {
                return (((String) o).toLowerCase().charAt(0) == 't');
            }
            throw TdsDriver.toSQLException(nfe);
        }
    }

    /**
     * Clamps instead of wrapping: 300 gives 127, -300 gives -128.
     */
    public byte getByte(int columnIndex) throws SQLException {
        long l = getLong(columnIndex);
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
        // Fast path: INTEGER columns of type 38 are read directly as 4-byte little-endian. Every
        // other type goes through getLong and is clamped to the int range instead of wrapping.
        if (metadata.jdbcTypes[columnIndex - 1] == Types.INTEGER
                && metadata.tdsTypes[columnIndex - 1] == 38) {
            if (onInsertRow) {
                return ((Number) getInsertValue(columnIndex)).intValue();
            }
            int ind = rowIndex(columnIndex);
            if (rowBuffer.isNull(ind)) {
                lastWasNull = true;
                return 0;
            }
            lastWasNull = false;
            return rowBuffer.readInt(ind);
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
        if (onInsertRow) {
            return ((Number) getInsertValue(columnIndex)).longValue();
        }
        int ind = rowIndex(columnIndex);
        if (rowBuffer.isNull(ind)) {
            lastWasNull = true;
            return 0;
        }
        lastWasNull = false;
        switch (metadata.tdsTypes[columnIndex - 1]) {
        case 38:
        case 48:
        case 50:
        case 52:
        case 56:
        case 104:
            return rowBuffer.readLongValue(ind);
        case 59:
        case 62:
        case 109: {
            int length = rowBuffer.getLength(ind);
            long value = rowBuffer.readLongValue(ind);
            switch (length) {
            case 4:
                return (long) Float.intBitsToFloat((int) value);
            case 8:
                return (long) bitsToDouble(value);
            default:
                throw TdsDriver.factory.createException("Unknown float data type. length:" + length, "S1000");
            }
        }
        // Decimal layout: the first byte is the sign (0 means negative), followed by the magnitude
        // in little-endian order. Only up to 7 magnitude bytes are decoded here; longer cells fall
        // through to getObject. Scale digits are dropped by integer division, not rounded.
        // Example: 01 39 30 00 00 with scale 2 is 12345, giving 123.
        case 106:
        case 108: {
            int length = rowBuffer.getLength(ind);
            if (length > 8) {
                break;
            }
            long value = rowBuffer.readVarLong(ind, 1, length - 1);
            int scale = metadata.scales[columnIndex - 1];
            while (scale-- > 0) {
                value = value / 10;
            }
            int sign = rowBuffer.readByte(ind, 0);
            if (sign == 0) {
                value = -value;
            }
            return value;
        }
        default:
            break;
        }

        Object obj = getObject(columnIndex);
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        // Text is parsed after trimming. Non-numeric text throws NumberFormatException, which
        // getBoolean relies on.
        return Long.parseLong(obj.toString().trim());

    }

    public float getFloat(int columnIndex) throws SQLException {
        return (float)getDouble(columnIndex);
    }

    /**
     * Used for random access to row buffer
     */
    private final int rowIndex(int columnIndex) throws SQLException {
        if (rowBuffer == null) {
            throw TdsDriver.factory.createException("ResultSet is closed.", "24000");
        }
        if (columnIndex <= 0 || columnIndex > metadata.columnNames.length - metadata.hiddenCount) {
            throw TdsDriver.factory.createException("Invalid column number (" + columnIndex
                    + "). A number between 1 and " + (metadata.columnNames.length - metadata.hiddenCount) + " is valid.", "S1002");
        }
        columnIndex--;

        // After insertRow the block is fetched again before any read, and a row whose status asks
        // for a refresh is reloaded first.
        if (rowState == 1) {
            dataLength = 0;
            rowBuffer.reset();
            fetchAbsolute(cursorPos);
        }
        if (getRowStatus() == TdsResultSet.FETCH_REFRESH) {
            refreshRow();
        }
        // The stride counts all columns, hidden ones included. Example: 3 visible and 1 hidden
        // column, currentRow 2 and column 2 give cell 4 * 2 + 1 = 9.
        int pos = metadata.columnNames.length * currentRow + columnIndex;

        // This test guarantees that the value is located inside the buffer.
        if (pos >= dataLength || pos < 0 || pos >= rowBuffer.getCount()) {
            throw TdsDriver.factory.createException("No current row", "S1109");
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
        int ind = metadata.internalIndex(columnIndex);
        ind = cellIndex(ind);
        if (rowBuffer.isNull(ind)) {
            lastWasNull = true;
            return 0;
        }
        lastWasNull = false;
        switch (metadata.tdsTypes[columnIndex - 1]) {
        case 38:
        case 48:
        case 50:
        case 52:
        case 56:
            return rowBuffer.readLongValue(ind);
        case 59:
        case 62:
        case 109: {
            int length = rowBuffer.getLength(ind);
            long value = rowBuffer.readLongValue(ind);
            switch (length) {
            case 4:
                return Float.intBitsToFloat((int) value);
            case 8:
                return bitsToDouble(value);
            default:
                throw TdsDriver.factory.createException("Unknown float data type. length:" + length, "S1000");
            }
        }
        case 60:
        case 110:
        case 122: {
            // Currency cells are fixed-point with four decimal places, read through
            // readLongColumn.
            int length = rowBuffer.getLength(ind);
            switch (length) {
            case 4:
            case 8:
                return rowBuffer.readLongColumn(ind, connection) / 10000.0;
            default:
                throw TdsDriver.factory.createException("Unknown currency data type. length:" + length, "S1000");
            }
        }
        default:
            break;
        }

        Object obj = getObject(columnIndex);
        if (obj instanceof Number) {
            return ((Number) obj).doubleValue();
        }
        return Double.valueOf(obj.toString()).doubleValue();
    }

    /**
     * Numbers that are not BigDecimal go through double, so binary fractions show up before the
     * value is rounded HALF_EVEN to the requested scale.
     */
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        Number n = (Number) getObject(columnIndex);
        if (n == null) {
            return null;
        }
        BigDecimal d = (n instanceof BigDecimal) ? (BigDecimal) n : new BigDecimal(n.doubleValue());
        if (d.scale() != scale) {
            d = d.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
        }
        return d;
    }

    public byte[] getBytes(int columnIndex) throws SQLException {
        if (onInsertRow) {
            return (byte[]) getInsertValue(columnIndex);
        }
        int ind = metadata.internalIndex(columnIndex);
        ind = cellIndex(ind);
        byte[] b = rowBuffer.readColumn(ind, null);
        // No connection is passed, so empty cells read as null here.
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
            if (obj instanceof java.sql.Date) {
                return (java.sql.Date) obj;
            } else {
                // A Timestamp keeps only its date part. On any failure the text form is parsed
                // with Date.valueOf.
                return new Date(((Timestamp) obj).getYear(),
                        ((Timestamp) obj).getMonth(),
                        ((Timestamp) obj).getDate());
            }
        } catch (Exception t) {
            try {
                return Date.valueOf(obj.toString().trim());
            } catch (Exception e) {
                throw TdsDriver.factory.createException("Can't convert '" + obj + "' to Date.", "S1000");
            }
        }
    }

    public java.sql.Time getTime(int columnIndex) throws SQLException {
        Object obj = getObject(columnIndex);
        if (obj == null) {
            return null;
        }
        try {
            return new Time(((Timestamp) obj).getHours(),
                    ((Timestamp) obj).getMinutes(),
                    ((Timestamp) obj).getSeconds());
        } catch (Exception t) {
            try {
                return Time.valueOf(obj.toString().trim());
            } catch (Exception e) {
                throw TdsDriver.factory.createException("Can't convert '" + obj + "' to Time.", "S1000");
            }
        }
    }

    public java.sql.Timestamp getTimestamp(int columnIndex) throws SQLException {
        Object obj = getObject(columnIndex);
        if (obj == null) {
            return null;
        }
        try {
            // A value that is not a Timestamp fails the cast and is parsed from its text form.
            return (java.sql.Timestamp) obj;
        } catch (Exception t) {
            try {
                return Timestamp.valueOf(obj.toString().trim());
            } catch (Exception e) {
                throw TdsDriver.factory.createException("Can't convert '" + obj + "' to Timestamp.", "S1000");
            }
        }
    }

    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        byte[] b = getBytes(columnIndex);
        if (b == null) {
            return null;
        }
        switch (metadata.getColumnType(columnIndex)) {
        case Types.LONGVARBINARY:
        case Types.VARBINARY:
        case Types.BINARY:
            // Binary columns are first turned into text by TdsStatement.bytesToString; all other
            // columns stream their raw bytes.
            return new StringBufferInputStream(TdsStatement.bytesToString(b));
        default:
            return new ByteArrayInputStream(b);
        }
    }

    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        String s = getString(columnIndex);
        if (s == null) {
            return null;
        }
        // Two bytes per char, high byte first: "A" becomes 00 41.
        int n = s.length();
        byte[] b = new byte[2 * n];
        char c;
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
        return metadata;
    }

    /**
     * Used for access to row buffer with an internal column index.
     */
    private int cellIndex(int ci) throws SQLException {
        if (rowBuffer == null) {
            throw TdsDriver.factory.createException("ResultSet is closed.", "24000");
        }
        // Same steps as rowIndex, but takes an internal index that has already been mapped and
        // does not range-check it.
        if (rowState == 1) {
            dataLength = 0;
            rowBuffer.reset();
            fetchAbsolute(cursorPos);
        }
        if (getRowStatus() == TdsResultSet.FETCH_REFRESH) {
            refreshRow();
        }
        int pos = metadata.columnNames.length * currentRow + ci;

        // This test guarantees that the value is located inside the buffer.
        if (pos >= dataLength || pos < 0 || pos >= rowBuffer.getCount()) {
            throw TdsDriver.factory.createException("No current row", "S1109");
        }

        return pos;
    }

    public Object getObject(int columnIndex) throws SQLException {
        // This one reserved column index returns the result set itself instead of a column value.
        if (columnIndex == 0xFFFFFB2E) // Returns this TdsResultSet
        {
            return this;
        }
        if (onInsertRow) {
            return getInsertValue(columnIndex);
        }
        int ind = rowIndex(columnIndex);
        Object value = connection.readColumnValue(rowBuffer, ind, metadata.tdsTypes[columnIndex - 1], metadata.scales[columnIndex - 1]);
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
        // The trie is built once and cached on the metadata object.
        int[] index = metadata.lookupIndex;
        if (index == null) {
            index = metadata.lookupIndex = buildColumnIndex();
        }
        int nl = columnName.length();
        int ind = 0, ix = 0;
    nexts:
        while (ix < nl) {
            // Setting bit 0x20 folds 'A' to 'Z' onto 'a' to 'z'. The build uses the same folding,
            // so any two characters that differ only in that bit match each other.
            int ch = columnName.charAt(ix) | 0x20; // uncapitalized
            while (index[ind] != -1) {
                if (index[ind] == ch) {
                    // A name matches only if its last character carries a nonzero column number. A
                    // name that is only a prefix of another column name keeps descending and then
                    // fails. An empty name never enters the loop and is reported as not found.
                    if (ix == nl - 1) {
                        int rv = index[ind + 2];
                        if (rv != 0) {
                            return rv;
                        }
                    }
                    ind = index[ind + 1];
                    // Child pointer 0 means no longer name shares this prefix.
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
        throw TdsDriver.factory.createException("Column '" + columnName + "' not found.", "S0022");
    }

    /**
     * Trie with all column names. The trie is stored in a single integer array.
     * Elements in this array are organized by triples: the character code to
     * look up and 2 pointers. The first pointer is the index to the next
     * character to look for. The second pointer is the column number or 0.
     */
    private int[] buildColumnIndex() throws SQLException {

        String[] columnNames = metadata.columnNames;
        int nc = metadata.getColumnCount();
        // Worst case is one character triple plus one -1 terminator triple per character, 6 ints
        // in all. ns starts at 1 to leave room for the root list's terminator.
        int ns = 1;
        for (int ic = nc; ic > 0; ) {
            ns += columnNames[--ic].length();
        }
        int[] index = new int[ns * 6];
        int last = 0, next = 3;
        index[last] = -1;
        // Columns are inserted from last to first, so for duplicate names the lowest column number
        // is written last and wins.
        for (int ic = nc; ic > 0; ) {
            String columnName = columnNames[--ic];
            int nl = columnName.length();
            int ce = 0;
            for (int ind = 0; ind < nl; ind++) {
                int ch = columnName.charAt(ind) | 0x20; // uncapitalized
                while (true) {
                    // End of this sibling list. The rest of the array is shifted right by one
                    // triple to make room in front of the terminator. Every child pointer that
                    // pointed behind ce is moved by 3 to follow its target.
                    if (index[ce] == -1) {
                        // insert new
                        System.arraycopy(index, ce, index, ce + 3, next - ce);
                        next += 3;
                        for (int i = 1; i < next; i += 3) {
                            if (index[i] > ce) {
                                index[i] += 3;
                            }
                        }
                        index[ce] = ch;
                        if (ind == nl - 1) {
                            index[ce + 2] = ic + 1;
                        } else {
                            // The rest of the name becomes a straight chain, each character triple
                            // followed by its own terminator triple, so each child pointer is next
                            // + 6. Example, "ab" as column 1 into an empty trie: [a,6,0, -1,0,0,
                            // b,0,1, -1,0,0].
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
                        ce += 3;
                    }
                }
            }
        }
        return index;
    }

    /**
     * Cells divided by the full column count, hidden columns included.
     */
    private int rowCount() throws SQLException {
        return dataLength / metadata.columnNames.length;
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
        // For a server cursor that has not fetched yet, this performs a real fetch to learn
        // whether rows exist, then moves back before the first row.
        if (!fetched && cursorId != null) {
            next();
            if (cursorId != null) {
                cursorPos = 0;
            }
            currentRow = -1;
        }
        if (dataLength == 0) {
            return forwardOnly && cursorId != null;
        }
        return currentRow == -1;
    }

    public boolean isAfterLast() throws SQLException {
        if (dataLength == 0) {
            return hasRows && !forwardOnly;
        }
        if (cursorId != null) {
            return cursorPos == 0 && currentRow == rowCount();
        }
        return currentRow >= rowCount();
    }

    public boolean isFirst() throws SQLException {
        return (getRow() == 1);
    }

    public boolean isLast() throws SQLException {
        if (cursorId != null) {
            // Depends on the total reported by the last fetch; a total of 0 or an unknown total
            // never counts as last.
            return cursorPos == cursorTotal && cursorTotal > 0;
        }
        int len = rowCount();
        return len > 0 && getRow() == len;
    }

    /**
     * Implemented as first then previous, so it needs a scrollable result set; afterLast likewise
     * runs last then next.
     */
    public void beforeFirst() throws SQLException {
        first();
        previous();
    }

    public void afterLast() throws SQLException {
        last();
        next();
    }

    public boolean first() throws SQLException {
        if (cursorId != null) {
            // The Integer constant holding 1 is passed as the fetch type.
            return fetch(1, BOOL_TRUE);
        }
        currentRow = 0;
        return rowCount() > 0;
    }

    public boolean last() throws SQLException {
        if (cursorId != null) {
            return fetch(-1, FETCH_LAST);
        }
        int len = rowCount();
        currentRow = len - 1;
        return len >= 0;
    }

    public int getRow() throws SQLException {
        if (cursorId != null) {
            // Scroll-sensitive server cursors report -1. Other server cursors report the 1-based
            // position, or 0 when it is negative.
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
        // Row 0 is always rejected.
        if (row == 0) {
            throw TdsDriver.factory.createException("Cursor position (" + row + ") is invalid", "S1009");
        }
        if (cursorId != null) {
            // Negative rows count from the end: with 50 rows in total, -1 is row 50 and -2 is row
            // 49. When the total is not known yet, last() is fetched first to learn it.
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
            if (currentRow > newRow) {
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
        if (cursorId != null) {
            return fetch(cursorPos + row, FETCH_RELATIVE);
        }
        int newRow = rowCount();
        currentRow += row;
        if (currentRow <= 0) {
            currentRow = 0;
            return false;
        }
        if (currentRow > newRow) {
            currentRow = newRow + 1;
            return false;
        }
        return true;
    }

    private final void checkScrollable() throws SQLException {
        if (resultSetType == TYPE_FORWARD_ONLY) {
            throw TdsDriver.factory.createException("Illegal method's call for result set of type TYPE_FORWARD_ONLY.", "01000");
        }
    }

    public boolean previous() throws SQLException {
        checkScrollable();
        forwardOnly = true;
        if (cursorId != null) {
            return fetch(cursorPos - 1, FETCH_PREVIOUS);
        }
        currentRow--;
        if (currentRow < 0) {
            currentRow = -1;
            return false;
        }
        return true;
    }

    public void setFetchDirection(int direction) throws SQLException {
        // Any value from FETCH_FORWARD to FETCH_UNKNOWN is accepted without being stored;
        // getFetchDirection always answers FETCH_UNKNOWN.
        if (!(direction < ResultSet.FETCH_FORWARD || direction > ResultSet.FETCH_UNKNOWN)) {
            return;
        }
        throw TdsDriver.factory.createException("Invalid fetch direction: " + direction, "S1009");
    }

    public int getFetchDirection() throws SQLException {
        return ResultSet.FETCH_UNKNOWN;
    }

    public void setFetchSize(int rows) throws SQLException {
        if (rows < 0) {
            throw TdsDriver.factory.createException("Invalid fetch size: " + rows, "S1009");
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
            return getRowStatus() == 2;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw TdsDriver.factory.createException("No current row", "S1109");
        }
    }

    /**
     * Get row status, which is stored in the last cell of a row.
     * 0x02 = deleted, 0x80 = needs refresh.
     */
    private int getRowStatus() throws SQLException {
        if (cursorId != null) {
            // The status byte lives in the last cell of the row: with 4 columns and currentRow 1
            // that is cell 7. Without a server cursor every row reports 0.
            int pos = metadata.columnNames.length * (currentRow + 1) - 1;
            if (pos >= dataLength) {
                throw TdsDriver.factory.createException("No current row", "S1109");
            }
            byte b[] = rowBuffer.readColumn(pos, connection);
            return b[0] & 0xFF;
        }
        return 0;
    }

    private void setRowStatus(int status) throws SQLException {
        int pos = metadata.columnNames.length * (currentRow + 1) - 1;
        if (pos >= dataLength) {
            throw TdsDriver.factory.createException("No current row", "S1109");
        }
        // readColumn returns a copy, so a changed byte only takes effect once it is written back
        // through setColumn; the same length keeps it in place.
        byte b[] = rowBuffer.readColumn(pos, connection);
        if (b.length == 0) {
            b = new byte[4];
            rowBuffer.setColumn(pos, b);
        } else {
            b[0] = (byte) status;
            rowBuffer.setColumn(pos, b);
        }
    }

    /**
     * Set values of columns for updates.
     *
     * @param columnIndex the column reference number
     * @param o the new value or null
     * @param type is the type of the value
     */
    void setValue(int columnIndex, Object o, int type) throws SQLException {
        int cidx = metadata.internalIndex(columnIndex);
        if (concurrency == ResultSet.CONCUR_READ_ONLY) {
            throw TdsDriver.factory.createException("ResultSet is read only.", "24000");
        }
        try {
            // The update arrays are allocated on the first update and sized by column count.
            // Callers that write updateLengths must do so after this call.
            if (columnSet == null) {
                columnSet = new boolean[metadata.getColumnCount()];
                updateValues = new Object[columnSet.length];
                updateTypes = new int[columnSet.length];
                updateLengths = new int[columnSet.length];
            }
            // Decimal places beyond the column's scale are rounded HALF_UP: 1.235 into scale 2
            // becomes 1.24.
            if (type == Types.DECIMAL && o instanceof BigDecimal) {
                int tdsType = metadata.tdsTypes[cidx];
                if (tdsType == 106 || tdsType == 108) {
                    int scale = metadata.scales[cidx];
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
            throw TdsDriver.factory.createException("No current row", "S1109");
        }
    }

    private Object getInsertValue(int columnIndex) throws SQLException {
        int cidx = metadata.internalIndex(columnIndex);
        if (columnSet != null && columnSet[cidx]) {
            return updateValues[cidx];
        }
        throw TdsDriver.factory.createException("Value for column " + columnIndex + " was not set on insert row.", "S1010");
    }

    public void updateNull(int columnIndex)
            throws SQLException {
        setValue(columnIndex, null, metadata.getColumnType(columnIndex));
    }

    public void updateBoolean(int columnIndex, boolean x)
            throws SQLException {
        setValue(columnIndex, x ? BOOL_TRUE : BOOL_FALSE, Types.INTEGER);
    }

    public void updateByte(int columnIndex, byte x)
            throws SQLException {
        setValue(columnIndex, new Byte(x), Types.TINYINT);
    }

    public void updateShort(int columnIndex, short x)
            throws SQLException {
        setValue(columnIndex, new Short(x), Types.SMALLINT);
    }

    public void updateInt(int columnIndex, int x)
            throws SQLException {
        setValue(columnIndex, new Integer(x), Types.INTEGER);
    }

    public void updateLong(int columnIndex, long x)
            throws SQLException {
        setValue(columnIndex, new Long(x), Types.BIGINT);
    }

    public void updateFloat(int columnIndex, float x)
            throws SQLException {
        setValue(columnIndex, new Float(x), Types.REAL);
    }

    public void updateDouble(int columnIndex, double x)
            throws SQLException {
        setValue(columnIndex, new Double(x), Types.DOUBLE);
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x)
            throws SQLException {
        setValue(columnIndex, x, Types.DECIMAL);
    }

    public void updateString(int columnIndex, String x)
            throws SQLException {
        setValue(columnIndex, x, Types.VARCHAR);
    }

    public void updateBytes(int columnIndex, byte[] x)
            throws SQLException {
        setValue(columnIndex, x, Types.BINARY);
    }

    public void updateDate(int columnIndex, java.sql.Date x)
            throws SQLException {
        setValue(columnIndex, x, Types.DATE);
    }

    public void updateTime(int columnIndex, java.sql.Time x)
            throws SQLException {
        setValue(columnIndex, x, Types.TIME);
    }

    public void updateTimestamp(int columnIndex, java.sql.Timestamp x)
            throws SQLException {
        setValue(columnIndex, x, Types.TIMESTAMP);
    }

    public void updateAsciiStream(int columnIndex, InputStream x, int length)
            throws SQLException {
        if (length < 0) {
            throw TdsDriver.factory.createException("Wrong length for updateAsciiStream:" + length, "IM001");
        }
        setValue(columnIndex, x, Types.LONGVARCHAR);
        updateLengths[columnIndex - 1] = length;
    }

    public void updateBinaryStream(int columnIndex, InputStream x, int length)
            throws SQLException {
        if (length < 0) {
            throw TdsDriver.factory.createException("Wrong length for updateBinaryStream:" + length, "IM001");
        }
        setValue(columnIndex, x, Types.LONGVARBINARY);
        updateLengths[columnIndex - 1] = length;
    }

    public void updateCharacterStream(int columnIndex, Reader x, int length)
            throws SQLException {
        if (length < 0) {
            throw TdsDriver.factory.createException("Wrong length for updateCharacterStream:" + length, "IM001");
        }
        setValue(columnIndex, x, -12348);
        updateLengths[columnIndex - 1] = length;
    }

    public void updateObject(int columnIndex, Object x, int scale)
            throws SQLException {
        updateObject(columnIndex, x);
    }

    public void updateObject(int columnIndex, Object x) throws SQLException {
        try {
            if (x == null) {
                updateNull(columnIndex);
                return;
            }
            int type = metadata.tdsTypes[metadata.internalIndex(columnIndex)];
            switch (type) {
            case 34:
            case 37:
            case 45:
            case 165:
            case 173: {
                if (x instanceof InputStream) {
                    setValue(columnIndex, x, Types.LONGVARBINARY);
                    updateLengths[columnIndex - 1] = ((InputStream) x).available();
                } else if (x instanceof byte[] || x == null) {
                    setValue(columnIndex, x, Types.BINARY);
                } else if (x instanceof Blob) {
                    updateBlob(columnIndex, (Blob) x);
                } else {
                    setValue(columnIndex, x.toString().getBytes(), Types.BINARY);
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
                if (x instanceof Clob) {
                    updateClob(columnIndex, (Clob) x);
                } else {
                    setValue(columnIndex, String.valueOf(x), Types.VARCHAR);
                }
                return;
            }
            case 36: {
                if (x instanceof String) {
                    setValue(columnIndex, x, -11);
                } else if (x instanceof byte[]) {
                    setValue(columnIndex, x, Types.BINARY);
                } else {
                    break;
                }
                return;
            }
            case 58:
            case 61:
            case 111: {
                // A string is tried as Timestamp, then Time, then Date, then the lenient
                // java.util.Date parser; only when all of them fail is the text sent as VARCHAR.
                if (x instanceof java.util.Date) {
                    setValue(columnIndex, x, Types.TIMESTAMP);
                } else if (x instanceof String) {
                    try {
                        x = Timestamp.valueOf((String) x);
                        setValue(columnIndex, x, Types.TIMESTAMP);
                    } catch (Exception t) {
                        try {
                            x = Time.valueOf((String) x);
                            setValue(columnIndex, x, Types.TIME);
                        } catch (Exception tt) {
                            try {
                                x = Date.valueOf((String) x);
                                setValue(columnIndex, x, Types.DATE);
                            } catch (Exception ttt) {
                                try {
                                    x = new java.util.Date((String) x);
                                    setValue(columnIndex, x, Types.TIMESTAMP);
                                } catch (Exception tttt) {
                                    setValue(columnIndex, x, Types.VARCHAR);
                                }
                            }
                        }
                    }
                } else {
                    break;
                }
                return;
            }
            case 50:
            case 104: {
                if (x instanceof Boolean) {
                    setValue(columnIndex, ((Boolean) x).booleanValue() ? BOOL_TRUE : BOOL_FALSE, Types.INTEGER);
                } else if (x instanceof Number) {
                    setValue(columnIndex, x, Types.INTEGER);
                } else if (x instanceof String) {
                    // A numeric string becomes 1 if nonzero and 0 otherwise. Other strings go
                    // through Boolean.valueOf, which does not throw, so only "true" in any case
                    // gives 1.
                    try {
                        x = Integer.valueOf((String) x);
                        setValue(columnIndex, Integer.parseInt((String) x) != 0 ? BOOL_TRUE : BOOL_FALSE, Types.INTEGER);
                    } catch (Exception t) {
                        try {
                            setValue(columnIndex, Boolean.valueOf((String) x).booleanValue() ? BOOL_TRUE : BOOL_FALSE, Types.INTEGER);
                        } catch (Exception tt) {
                            setValue(columnIndex, String.valueOf(x), Types.VARCHAR);
                        }
                    }
                } else {
                    break;
                }
                return;
            }
            case 38:
            case 48:
            case 52:
            case 56:
            case 127: {
                if (x instanceof Long) {
                    setValue(columnIndex, x, Types.BIGINT);
                } else if (x instanceof Number) {
                    setValue(columnIndex, x, Types.INTEGER);
                } else if (x instanceof Boolean) {
                    setValue(columnIndex, ((Boolean) x).booleanValue() ? BOOL_TRUE : BOOL_FALSE, Types.INTEGER);
                } else if (x instanceof String) {
                    try {
                        // Strings for type 127 are parsed as Long and for the others as Integer;
                        // unparsable text is sent as VARCHAR.
                        if (type == 127) {
                            x = Long.valueOf((String) x);
                            setValue(columnIndex, x, Types.BIGINT);
                        } else {
                            x = Integer.valueOf((String) x);
                            setValue(columnIndex, x, Types.INTEGER);
                        }
                    } catch (Exception t) {
                        setValue(columnIndex, String.valueOf(x), Types.VARCHAR);
                    }
                } else {
                    break;
                }
                return;
            }
            case 59:
            case 60:
            case 62:
            case 106:
            case 108:
            case 109:
            case 110:
            case 122: {
                if (x instanceof BigDecimal) {
                    setValue(columnIndex, x, Types.DECIMAL);
                } else if (x instanceof Float) {
                    setValue(columnIndex, x, Types.REAL);
                } else if (x instanceof Double) {
                    setValue(columnIndex, x, Types.DOUBLE);
                } else if (x instanceof Number) {
                    setValue(columnIndex, x, Types.BIGINT);
                } else if (x instanceof Boolean) {
                    setValue(columnIndex, ((Boolean) x).booleanValue() ? BOOL_TRUE : BOOL_FALSE, Types.INTEGER);
                } else {
                    // Anything else must parse as a double; otherwise the NumberFormatException is
                    // wrapped and thrown.
                    setValue(columnIndex, new Double(x.toString()), Types.DOUBLE);
                }
                return;
            }
            case 240:
            case 496:
            case 752:
                setValue(columnIndex, x, type);
                break;
            default:
                break;
            }
            throw TdsDriver.factory.createException("updateObject( " + columnIndex + ", " + x.getClass() + " ) not supported on data type " + type + ".", "IM001");
        } catch (Throwable th) {
            throw TdsDriver.factory.wrapException(th);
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
            if (cursorId == null) {
                throw TdsDriver.factory.createException("ResultSet is read only.", "24000");
            }
            // Parameter layout shared with updateRow: 0 procedure, 1 cursor id, 2 operation, 3
            // row, 4 table name, then one name/value pair per set column. The constants holding 4
            // and 1 are reused here as the operation and row values.
            if (connection.extendedHeader) {
                params[0] = PendingCall.SP_CURSOR;
                paramTypes[0] = -12343;
            } else {
                params[0] = "sp_cursor";
                paramTypes[0] = -12350;
            }
            params[2] = FETCH_PREVIOUS;
            paramTypes[2] = 4;
            params[3] = BOOL_TRUE;
            paramTypes[3] = 4;
            params[4] = null;
            paramTypes[4] = connection.extendedHeader ? -12223 : 12;
            int j = 5;
            if (columnSet != null) {
                for (int i = 0; i < columnSet.length; i++) {
                    if (columnSet[i]) {
                        if (metadata.baseNames == null || metadata.baseNames[i] == null) {
                            params[j] = metadata.columnNames[i];
                        } else {
                            params[j] = metadata.baseNames[i];
                        }
                        paramTypes[j++] = -12349;
                        // j has already been advanced, so the length lands on the value slot next
                        // to params[j] and paramTypes[j].
                        paramLengths[j] = updateLengths[i];
                        params[j] = updateValues[i];
                        paramNulls[j] = false;
                        paramTypes[j++] = updateTypes[i];
                        // Each sent column is cleared so its value is not sent again.
                        columnSet[i] = false;
                    }
                }
            }
            // With no column set, a plain INSERT ... DEFAULT VALUES statement is sent in slot 5.
            if (j == 5) {
                params[5] = "INSERT " + metadata.getTableName(1) + " DEFAULT VALUES";
                paramTypes[5] = 12;
                j++;
            }
            this.execute(j);
            // rowState 1 makes the next read fetch again, and cursorPos -1 makes that fetch land
            // on the last row of the returned block.
            rowState = 1;
            cursorPos = -1;
        } catch (Throwable th) {
            throw TdsDriver.toSQLException(th);
        }
    }

    public void updateRow()
            throws SQLException {
        try {
            if (cursorId == null) {
                throw TdsDriver.factory.createException("ResultSet is read only.", "24000");
            }
            if (concurrency == ResultSet.CONCUR_READ_ONLY) {
                throw TdsDriver.factory.createException("Cursor is read only.", "24000");
            }
            if (columnSet != null) {
                int j, i;
                if (connection.extendedHeader) {
                    params[0] = PendingCall.SP_CURSOR;
                    paramTypes[0] = -12343;
                } else {
                    params[0] = "sp_cursor";
                    paramTypes[0] = -12350;
                }
                params[2] = FETCH_UPDATE;
                paramTypes[2] = 4;
                // The row number is currentRow + 1, which is 1-based within the fetched block, not
                // the absolute position.
                params[3] = new Integer(currentRow + 1);
                paramTypes[3] = 4;
                params[4] = null;
                paramTypes[4] = connection.extendedHeader ? -12223 : 12;
                j = 5;
                // One pass is enough when there is a single base table, when table data is
                // missing, or when useInsteadOfTrigger is set.
                if (metadata.tableNames == null || metadata.tableNames.length <= 1
                        || metadata.tableIds == null || connection.useInsteadOfTrigger) {
                    for (i = 0; i < columnSet.length; i++) {
                        if (columnSet[i]) {
                            if (metadata.baseNames == null || metadata.baseNames[i] == null) {
                                params[j] = metadata.columnNames[i];
                            } else {
                                params[j] = metadata.baseNames[i];
                            }
                            paramTypes[j++] = -12349;
                            paramLengths[j] = updateLengths[i];
                            params[j] = updateValues[i];
                            paramNulls[j] = false;
                            paramTypes[j++] = updateTypes[i];
                            columnSet[i] = false;
                        }
                    }
                    // If nothing was set, no call is sent.
                    if (j == 5) {
                        return;
                    }
                    execute(j);
                    // The row is flagged so the next read reloads it from the server.
                    setRowStatus(TdsResultSet.FETCH_REFRESH);
                } else {
                    // columns of several tables: one update per table inside a transaction
                    boolean multiTable = false;
                    boolean begun = false;
                    // Each pass sends one sp_cursor update for the pending columns of the first
                    // table it finds, with that table's name in slot 4, and clears those columns.
                    // BEGIN TRAN is sent as soon as a second table is seen. The loop ends with a
                    // pass that finds no columns, and COMMIT TRAN is sent then. The connection
                    // lock keeps the whole sequence together.
                    synchronized (connection) {
                        try {
                            do {
                                int table = -1;
                                j = 5;
                                for (i = 0; i < columnSet.length; i++) {
                                    if (columnSet[i]) {
                                        if (table == -1) {
                                            table = metadata.tableIds[i];
                                        }
                                        if (table == metadata.tableIds[i]) {
                                            if (metadata.baseNames == null || metadata.baseNames[i] == null) {
                                                params[j] = metadata.columnNames[i];
                                            } else {
                                                params[j] = metadata.baseNames[i];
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
                                if (multiTable && !begun) {
                                    connection.sendQuery((byte) 1, "BEGIN TRAN", null);
                                    if (connection.driver.isLogging()) {
                                        connection.driver.log("BEGIN TRAN", connection);
                                    }
                                    begun = true;
                                    connection.processResponse(null, null, null);
                                }
                                if (j > 5) {
                                    params[4] = metadata.tableNames[table];
                                    this.execute(j);
                                    setRowStatus(TdsResultSet.FETCH_REFRESH);
                                } else if (multiTable) {
                                    connection.sendQuery((byte) 1, "COMMIT TRAN", null);
                                    if (connection.driver.isLogging()) {
                                        connection.driver.log("COMMIT TRAN", connection);
                                    }
                                    connection.processResponse(null, null, null);
                                }
                            } while (j > 5);
                        } catch (Throwable th) {
                            // When several tables were involved, the transaction is rolled back
                            // before the error is rethrown.
                            if (multiTable) {
                                connection.sendQuery((byte) 1, "ROLLBACK TRAN", null);
                                if (connection.driver.isLogging()) {
                                    connection.driver.log("ROLLBACK TRAN", connection);
                                }
                                connection.processResponse(null, null, null);
                            }
                            throw TdsDriver.factory.wrapException(th);
                        }
                    }
                }
            }
        } catch (Throwable th) {
            throw TdsDriver.toSQLException(th);
        }
    }

    public void deleteRow()
            throws SQLException {
        try {
            if (cursorId == null) {
                throw TdsDriver.factory.createException("ResultSet is read only.", "24000");
            }
            if (connection.extendedHeader) {
                params[0] = PendingCall.SP_CURSOR;
                paramTypes[0] = -12343;
            } else {
                params[0] = "sp_cursor";
                paramTypes[0] = -12350;
            }
            params[2] = FETCH_DELETE;
            paramTypes[2] = 4;
            params[3] = new Integer(currentRow + 1);
            paramTypes[3] = 4;
            execute(4);
            // The row is marked deleted locally (status 2) so rowDeleted reports it without
            // another fetch.
            setRowStatus(2);
        } catch (Throwable th) {
            throw TdsDriver.toSQLException(th);
        }
    }

    public void refreshRow()
            throws SQLException {
        // Emptying the buffer first stops fetch from answering from the buffered block.
        dataLength = 0;
        rowBuffer.reset();
        fetch(cursorPos, FETCH_REFRESH);
    }

    /**
     * Drops every pending value at once. fetch calls this, so moving the cursor discards updates
     * that were not sent.
     */
    public void cancelRowUpdates()
            throws SQLException {
        columnSet = null;
    }

    /**
     * Reads on the insert row return the values set so far; getInsertValue throws for columns that
     * were not set.
     */
    public void moveToInsertRow()
            throws SQLException {
        if (cursorId == null) {
            throw TdsDriver.factory.createException("ResultSet is read only.", "24000");
        }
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
        return getObject(i);
    }

    @Override
    public Ref getRef(int i)
            throws SQLException {
        throw TdsDriver.factory.createException("Function not supported", "IM001");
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
        byte[] b = getBytes(i);
        if (b == null) {
            return null;
        }
        int idx = metadata.internalIndex(i);
        int tdsType = metadata.tdsTypes[idx];
        return TdsDriver.factory.createClob(b, connection, tdsType);
    }

    private Blob readBlob(int i)
            throws SQLException {
        byte[] b = getBytes(i);
        if (b == null) {
            return null;
        }
        return TdsDriver.factory.createBlob(b, connection);
    }

    @Override
    public Array getArray(int i)
            throws SQLException {
        throw TdsDriver.factory.createException("Function not supported", "IM001");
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

    @Override
    public java.sql.Date getDate(int i, Calendar cal)
            throws SQLException {
        // The raw bytes are converted by convertDateTime; the last argument picks the result
        // class, as the casts show: 1 Timestamp, 2 Date, 3 Time.
        return (java.sql.Date) connection.convertDateTime(getBytes(i),
                metadata.tdsTypes[i - 1],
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
        return (java.sql.Time) connection.convertDateTime(getBytes(i),
                metadata.tdsTypes[i - 1],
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
        return (Timestamp) connection.convertDateTime(getBytes(i),
                metadata.tdsTypes[i - 1],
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
     * @param cursorId Cursor id
     * @param cr cursor buffer
     */
    void initCursor(Integer cursorId, PacketWriter cr)
            throws SQLException {
        this.cursorId = cursorId;
        // Room for the 5 fixed parameters plus one name/value pair per column, and at least the 10
        // slots used by the batched fetch. Example: 4 columns give 18 slots.
        int np = 10 + metadata.getColumnCount() * 2;
        params = new Object[np];
        paramTypes = new int[np];
        paramLengths = new int[np];
        paramNulls = new boolean[np];
        params[1] = this.cursorId;
        paramTypes[1] = 4;
        cursorRequest = cr;
    }

    /**
     * Execute the cursor stored procedure.
     *
     * @param nParams number of parameters to be submitted to the stored procedure
     */
    private void execute(int nParams) throws SQLException {
        // begin() clears the previous outputs before the request goes out. The connection lock
        // keeps this call's request and response together. While processResponse runs, fetched
        // rows arrive through appendRow.
        cursorRequest.begin();
        synchronized (connection) {
            connection.sendParams((byte) 3, params, paramLengths, paramTypes, this.paramNulls, nParams, statement);
            if (connection.driver.isLogging()) {
                connection.driver.log(String.valueOf(params[0]), connection);
            }
            connection.processResponse(statement, cursorRequest, this);
        }
    }

    /**
     * This is used by the ResultSet handler to append a new row.
     */
    void appendRow(int off, int len, byte[] buffer) {
        // Called once per cell, so dataLength and the buffer's count always move together.
        rowBuffer.appendRow(off, len, buffer);
        dataLength++;
    }

    /**
     * Update value of a CLOB column.
     *
     * @param columnIndex the column reference number
     * @param x the new column value
     */
    public void updateClob(int columnIndex, Clob x) throws SQLException {
        if (x == null) {
            setValue(columnIndex, null, Types.CLOB);
        } else {
            // A TdsClob is passed through unchanged when usePrepare is set. Otherwise its contents
            // are streamed, as characters on a unicode connection and as ASCII bytes otherwise.
            // The length is cut to int.
            if (x instanceof TdsClob && connection.usePrepare) {
                setValue(columnIndex, x, -12341);
            } else {
                if (connection.unicode) {
                    setValue(columnIndex, x.getCharacterStream(), -12348);
                } else {
                    setValue(columnIndex, x.getAsciiStream(), Types.LONGVARCHAR);
                }
            }
            // Must stay after setValue, which allocates updateLengths on the first update.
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
            setValue(columnIndex, null, Types.BLOB);
        } else {
            setValue(columnIndex, x.getBinaryStream(), Types.LONGVARBINARY);
            updateLengths[columnIndex - 1] = (int) x.length();
        }
    }
}
