/*
 * Implements a JDBC ResultSet over rows whose cells arrive as raw byte arrays and are kept in one
 * flat, row-major buffer. Cells are decoded only when a getter asks for them. Every getter goes
 * through getBytes or getObject, and from there through getRawColumn, which finds the current
 * row's cell; getLong and getDouble decode common binary column types straight from the bytes.
 * Without a cursor handle, next only steps through rows already in the buffer. Once bindCursor has
 * supplied a cursor handle and a response vector, navigation sends sp_cursorfetch calls that
 * refill the buffer one block at a time and read the block's first row number, the total row count
 * and a status back from the responses. Column names are resolved through a case-folded character
 * tree that is built on first use and cached in the metadata's maxLengths array.
 */
package com.inet.tds;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Vector;

public class TdsSession implements ResultSet
{
    TdsResultSetMetaData metaData;
    TdsStatement connection;
    /**
     * Reply values of the last cursor call, cleared before each request; fetchRows reads the
     * status from slot 0, the first row number from slot 2 and the row total from slot 3.
     */
    Vector responses;
    /**
     * 0 lets fetchRows serve a row already in the buffer without a round trip; 1 makes
     * getRawColumn fetch the current row again before reading a cell.
     */
    int fetchState;
    TdsConnection protocol;
    /**
     * Parameter slots of the cursor RPC, sized by bindCursor; params, paramTypes, paramFlags and
     * paramNulls are read together by index, so one slot is one parameter.
     */
    Object[] params;
    int[] paramTypes;
    int[] paramFlags;
    boolean[] paramNulls;
    /**
     * Server row number of the first row in the buffer, as reported by the last fetch.
     */
    int firstRowIndex;
    /**
     * Absolute row number the cursor stands on; rowIndex is this minus firstRowIndex.
     */
    int currentRow;
    /**
     * Position of the current row inside the buffer; -1 means before the first row, which next
     * moves to 0.
     */
    int rowIndex = -1;
    /**
     * Counts cells, not rows: with 3 columns and 12 cells, computeRowCount gives 4 rows.
     */
    int rowCount;
    /**
     * Cells stored row by row, so cell (row r, column c) sits at columnCount * r + c; null once
     * the set is closed.
     */
    Object[] rows;
    String cursorName;
    SQLWarning warnings;
    boolean lastWasNull = false;
    /**
     * Null for a result read fully into the buffer; non-null switches next, close and
     * readRowStatus to cursor calls.
     */
    Integer cursorHandle;
    boolean atEnd = false;
    /**
     * -1 until a cursor fetch stores the total row count the server reported.
     */
    int totalRowCount = -1;
    /**
     * Sent as the fetch size of every sp_cursorfetch call and used to move backward fetches so the
     * block ends on the requested row.
     */
    Integer prefetchCount = ZERO;
    static final Integer ZERO;
    /**
     * Fetch-type values sent as params[2]; each is a distinct power of two from 1 to 32.
     */
    private static final Integer FETCH_FIRST;
    private static final Integer FETCH_NEXT;
    private static final Integer FETCH_PRIOR;
    private static final Integer FETCH_LAST;
    private static final Integer FETCH_ABSOLUTE;
    private static final Integer FETCH_RELATIVE;
    static final Integer FLAG_128;
    private static final Integer FLAG_256;
    private static final Integer CHAR_CODE_34;
    private static final Integer CHAR_CODE_33;
    /**
     * Column type codes matched against metaData.typeCodes; the switches in getLong and getDouble
     * use the same numbers as literals, for example 56 for INT_TYPE and 106 for DECIMAL_TYPE.
     */
    private static final int SMALLDATETIME_TYPE = 58;
    private static final int DATETIME_TYPE = 61;
    private static final int DATETIMEN_TYPE = 111;
    private static final int REAL_TYPE = 59;
    private static final int FLOAT_TYPE = 62;
    private static final int FLOATN_TYPE = 109;
    private static final int BIT_TYPE = 50;
    private static final int BITN_TYPE = 104;
    private static final int TYPE_CODE_31 = 31;
    private static final int TYPE_CODE_39 = 39;
    private static final int TYPE_CODE_103 = 103;
    private static final int TYPE_CODE_189 = 189;
    private static final int TYPE_CODE_225 = 225;
    private static final int UNIQUEIDENTIFIER_TYPE = 36;
    private static final int IMAGE_TYPE = 34;
    private static final int TEXT_TYPE = 35;
    private static final int NTEXT_TYPE;
    private static final int CHAR_TYPE = 47;
    private static final int VARCHAR_TYPE = 167;
    static final int NCHAR_TYPE = 239;
    private static final int NVARCHAR_TYPE = 231;
    private static final int VARBINARY_TYPE = 165;
    private static final int INT_TYPE = 56;
    private static final int INTN_TYPE = 38;
    private static final int TINYINT_TYPE = 48;
    private static final int SMALLINT_TYPE = 52;
    private static final int SMALLMONEY_TYPE = 122;
    private static final int MONEYN_TYPE = 110;
    private static final int MONEY_TYPE = 60;
    private static final int DECIMAL_TYPE = 106;
    private static final int NUMERIC_TYPE = 108;
    private static final int CHAR_TYPE_175 = 175;
    static final int TYPE_CODE_45 = 45;
    private static final int TYPE_CODE_37 = 37;
    static final int BINARY_TYPE = 173;
    
    public TdsSession(final TdsStatement connection) {
        // Room for ten cells to start with; appendRow doubles the array when it fills.
        this.rows = new Object[10];
        // With a null statement, protocol stays null, and close then skips its log call.
        if ((this.connection = connection) != null) {
            this.protocol = connection.url;
        }
        this.metaData = new TdsResultSetMetaData(connection, this);
    }
    
    @Override
    public boolean next() throws SQLException {
        try {
            // With a cursor, stepping forward means asking for the absolute row after currentRow,
            // which fetchRows may serve from the buffer.
            if (this.cursorHandle != null) {
                return this.fetchRows(this.currentRow + 1, TdsSession.FETCH_NEXT);
            }
            // Without a cursor, only rows already in the buffer are visited; stepping past the
            // last one returns false.
            ++this.rowIndex;
            if (this.rowIndex < this.computeRowCount()) {
                return true;
            }
            if (this.atEnd) {
                return false;
            }
        }
        catch (Throwable e) {
            throw TdsDriver.toSQLException(e);
        }
        return false;
    }
    
    private boolean fetchAbsolute(final int index) throws SQLException {
        return this.fetchRows(index, TdsSession.FETCH_ABSOLUTE);
    }
    
    private boolean fetchRows(final int row, final Integer fetchType) throws SQLException {
        try {
            // Fast path: the requested row already lies in the buffer, e.g. firstRowIndex 21 with
            // 10 buffered rows serves rows 21 to 30 with no request.
            if (this.fetchState == 0) {
                final int di = row - this.firstRowIndex;
                if (di >= 0 && di < this.computeRowCount()) {
                    this.currentRow = row;
                    this.rowIndex = di;
                    return true;
                }
            }
            // Slots 0 and 5 both carry the procedure name, each with its own type code; slot 1
            // holds the cursor handle that bindCursor set.
            this.params[0] = "sp_cursorfetch";
            this.paramTypes[0] = -12352;
            this.params[2] = fetchType;
            this.paramTypes[2] = 4;
            // Relative fetches send an offset from the buffer's first row, not an absolute row
            // number.
            int index = row;
            if (fetchType == TdsSession.FETCH_RELATIVE) {
                index -= this.firstRowIndex;
            }
            else if (index < this.firstRowIndex && index > 0) {
                index += -this.prefetchCount.intValue() + 1;
                if (index <= 0) {
                    index = 1;
                }
            }
            this.params[3] = new Integer(index);
            this.paramTypes[3] = 4;
            this.params[4] = this.prefetchCount;
            this.paramTypes[4] = 4;
            this.params[5] = "sp_cursorfetch";
            this.paramTypes[5] = -12350;
            this.params[6] = this.cursorHandle;
            this.paramTypes[6] = 4;
            this.params[7] = TdsSession.FLAG_256;
            this.paramTypes[7] = 4;
            // The last two parameters are sent as typed nulls through paramNulls.
            this.params[8] = null;
            this.paramTypes[8] = 4;
            this.paramNulls[8] = true;
            this.params[9] = null;
            this.paramTypes[9] = 4;
            this.paramNulls[9] = true;
            // appendRow writes at rowCount, so resetting it makes cells added during this fetch
            // fill the buffer from its start.
            this.rowCount = 0;
            this.fetchCursorRows(10);
            final long firstRow = TdsConnection.readLong((byte[])this.responses.elementAt(2));
            this.firstRowIndex = (int)firstRow;
            // A negative row asks for the last row of whatever block came back.
            if (row < 0) {
                this.currentRow = this.firstRowIndex + this.computeRowCount() - 1;
            }
            else {
                this.currentRow = row;
            }
            this.rowIndex = this.currentRow - this.firstRowIndex;
            // When the requested row is not in the returned block, the position falls back to the
            // block's last row for FETCH_PRIOR and to its first row in every other case;
            // currentRow is then recomputed to match.
            if (this.rowIndex < 0 || this.rowIndex >= this.computeRowCount()) {
                if (fetchType == TdsSession.FETCH_PRIOR && this.computeRowCount() > 0) {
                    this.rowIndex = this.computeRowCount() - 1;
                }
                else {
                    this.rowIndex = 0;
                }
                this.currentRow = this.rowIndex + this.firstRowIndex;
            }
            final long rowCount = TdsConnection.readLong((byte[])this.responses.elementAt(3));
            this.totalRowCount = (int)rowCount;
            // The buffer now matches the server block, so later calls can use the fast path.
            this.fetchState = 0;
            final long status = TdsConnection.readLong((byte[])this.responses.elementAt(0));
            final int statusCode = (int)status;
            // True only for status 0 or 2 with a first row number above 0; every other outcome,
            // including a block starting at 0, reports no row.
            if ((statusCode == 0 || statusCode == 2) && this.firstRowIndex > 0) {
                return true;
            }
        }
        catch (Throwable e) {
            throw TdsDriver.toSQLException(e);
        }
        return false;
    }
    
    @Override
    public void close() throws SQLException {
        if (this.protocol != null) {
            this.protocol.driver.logMessage("ResultSet.close");
        }
        // The close call needs only slots 0 and 1, the procedure name and the cursor handle, so
        // only two parameters are sent.
        if (this.cursorHandle != null) {
            this.params[0] = "sp_cursorclose";
            this.paramTypes[0] = -12350;
            this.fetchCursorRows(2);
            this.cursorHandle = null;
        }
        // A null buffer is what getRawColumn checks to report the set as closed.
        this.rows = null;
    }
    
    @Override
    public boolean wasNull() throws SQLException {
        return this.lastWasNull;
    }
    
    @Override
    public String getString(final int columnIndex) throws SQLException {
        final Object object = this.getObject(columnIndex);
        if (object == null) {
            return null;
        }
        if (object instanceof String) {
            return (String)object;
        }
        if (object instanceof Boolean) {
            // Booleans become "1" or "0", not "true" or "false".
            return (Boolean)object ? "1" : "0";
        }
        if (object instanceof byte[]) {
            return TdsStatement.bytesToString((byte[])object);
        }
        return object.toString();
    }
    
    @Override
    public boolean getBoolean(final int columnIndex) throws SQLException {
        try {
            // Any nonzero numeric value counts as true.
            return this.getLong(columnIndex) != 0L;
        }
        catch (NumberFormatException e) {
            final Object object = this.getObject(columnIndex);
            if (object instanceof String && ((String)object).length() > 0) {
                return ((String)object).toLowerCase().charAt(0) == 't';
            }
            throw TdsDriver.toSQLException(e);
        }
    }
    
    @Override
    public byte getByte(final int columnIndex) throws SQLException {
        final long l = this.getLong(columnIndex);
        // Out-of-range values are clamped rather than wrapped: 300 gives 127 and -300 gives -128;
        // getShort and getInt clamp the same way to their own ranges.
        if (l > 127L) {
            return 127;
        }
        if (l < -128L) {
            return -128;
        }
        return (byte)l;
    }
    
    @Override
    public short getShort(final int columnIndex) throws SQLException {
        final long l = this.getLong(columnIndex);
        if (l > 32767L) {
            return 32767;
        }
        if (l < -32768L) {
            return -32768;
        }
        return (short)l;
    }
    
    @Override
    public int getInt(final int columnIndex) throws SQLException {
        final long l = this.getLong(columnIndex);
        if (l > 2147483647L) {
            return Integer.MAX_VALUE;
        }
        if (l < -2147483648L) {
            return Integer.MIN_VALUE;
        }
        return (int)l;
    }
    
    @Override
    public long getLong(final int columnIndex) throws SQLException {
        final byte[] bytes = this.getBytes(columnIndex);
        // SQL NULL and an empty cell both read as 0 and set wasNull.
        if (this.lastWasNull = (bytes == null || bytes.length == 0)) {
            return 0L;
        }
        switch (this.metaData.typeCodes[columnIndex - 1]) {
            case 38:
            case 48:
            case 50:
            case 52:
            case 56:
            case 104: {
                // A one-byte integer cell is read as unsigned, so 0xFF gives 255, not -1.
                if (bytes.length == 1) {
                    return bytes[0] & 0xFF;
                }
                return TdsConnection.readLong(bytes);
            }
            case 59:
            case 62:
            case 109: {
                return (long)this.getDouble(columnIndex);
            }
            case 106:
            case 108: {
                // Decimals of up to 8 bytes are decoded inline. Byte 0 is the sign (0 means
                // negative) and the remaining bytes hold the unscaled magnitude, which is divided
                // by ten once per scale digit, truncating toward zero: magnitude 12345 with scale
                // 2 gives 123. Longer values use the object path below.
                if (bytes.length <= 8) {
                    long result = TdsConnection.readLong(bytes, 1, bytes.length - 1);
                    int scale = this.metaData.scales[columnIndex - 1];
                    while (scale-- > 0) {
                        result /= 10L;
                    }
                    if (bytes[0] == 0) {
                        return -result;
                    }
                    return result;
                }
                break;
            }
        }
        // Other types use the decoded object, so a string column such as " 42 " parses to 42;
        // unparsable text throws NumberFormatException.
        final Object object = this.getObject(columnIndex);
        if (object instanceof Number) {
            return ((Number)object).longValue();
        }
        return Long.parseLong(object.toString().trim());
    }
    
    @Override
    public float getFloat(final int columnIndex) throws SQLException {
        return (float)this.getDouble(columnIndex);
    }
    
    @Override
    public double getDouble(final int columnIndex) throws SQLException {
        final byte[] bytes = this.getBytes(columnIndex);
        if (this.lastWasNull = (bytes == null || bytes.length == 0)) {
            return 0.0;
        }
        switch (this.metaData.typeCodes[columnIndex - 1]) {
            case 38:
            case 48:
            case 50:
            case 52:
            case 56: {
                return TdsConnection.readLong(bytes);
            }
            case 62:
            case 109:
            case 59: {
                // The cell length picks the width: 8 bytes are the bits of a double, 4 bytes the
                // bits of a float taken from the low 32 bits; any other length throws.
                long bits = TdsConnection.readLong(bytes);
                switch (bytes.length) {
                    case 8: {
                        return this.bitsToDouble(bits);
                    }
                    case 4: {
                        return (double)Float.intBitsToFloat((int)bits);
                    }
                }
                throw new SQLException("[TDS Driver]Unknown float data type. length:" + bytes.length, "S1000");
            }
            case 60:
            case 110:
            case 122: {
                // Money cells of 4 or 8 bytes hold the amount times 10000, so raw 123456 gives
                // 12.3456; any other length throws.
                switch (bytes.length) {
                    case 4:
                    case 8: {
                        return TdsConnection.readMoney(bytes, 0, bytes.length) / 10000.0;
                    }
                }
                throw new SQLException("[TDS Driver]Unknown currency data type. length:" + bytes.length, "S1000");
            }
        }
        final Object object = this.getObject(columnIndex);
        if (object instanceof Number) {
            return ((Number)object).doubleValue();
        }
        // Non-numeric decoded values are parsed as decimal text.
        return Double.valueOf(object.toString()).doubleValue();
    }
    
    private double bitsToDouble(final long bits) {
        return Double.longBitsToDouble(bits);
    }
    
    @Override
    public BigDecimal getBigDecimal(final int columnIndex, final int scale) throws SQLException {
        // A decoded value that is not a Number fails this cast.
        final Number n = (Number)this.getObject(columnIndex);
        if (n == null) {
            return null;
        }
        BigDecimal bigDecimal;
        if (n instanceof BigDecimal) {
            bigDecimal = (BigDecimal)n;
        }
        else {
            // Non-BigDecimal numbers pass through double, so they carry that type's binary
            // rounding.
            bigDecimal = new BigDecimal(n.doubleValue());
        }
        if (bigDecimal.scale() != scale) {
            // Rounding mode 6 is ROUND_HALF_EVEN: a BigDecimal 1.25 set to scale 1 gives 1.2.
            return bigDecimal.setScale(scale, 6);
        }
        return bigDecimal;
    }
    
    @Override
    public byte[] getBytes(final int columnIndex) throws SQLException {
        // checkColumn turns the caller's column number into the position used for the row buffer.
        final int paramIndex = this.metaData.checkColumn(columnIndex);
        final Object rawColumn = this.getRawColumn(paramIndex);
        if (this.lastWasNull = (rawColumn == null)) {
            return null;
        }
        return (byte[])rawColumn;
    }
    
    @Override
    public Date getDate(final int columnIndex) throws SQLException {
        final Object object = this.getObject(columnIndex);
        if (object == null) {
            return null;
        }
        Date date = null;
        try {
            // Timestamps keep only their date part; any other value fails the cast and is parsed
            // as yyyy-mm-dd text.
            date = new Date(((Timestamp)object).getYear(), ((Timestamp)object).getMonth(), ((Timestamp)object).getDate());
        }
        catch (Exception e) {
            try {
                date = Date.valueOf(object.toString().trim());
            }
            catch (Exception e2) {
                throw new SQLException("[TDS Driver]Can't convert '" + object + "' to Date.", "S1000");
            }
        }
        return date;
    }
    
    @Override
    public Time getTime(final int columnIndex) throws SQLException {
        final Object object = this.getObject(columnIndex);
        if (object == null) {
            return null;
        }
        Time time = null;
        try {
            // A timestamp keeps its hour, minute and second; any other value is parsed as hh:mm:ss
            // text.
            time = new Time(((Timestamp)object).getHours(), ((Timestamp)object).getMinutes(), ((Timestamp)object).getSeconds());
        }
        catch (Exception e) {
            try {
                time = Time.valueOf(object.toString().trim());
            }
            catch (Exception e2) {
                throw new SQLException("[TDS Driver]Can't convert '" + object + "' to Time.", "S1000");
            }
        }
        return time;
    }
    
    @Override
    public Timestamp getTimestamp(final int columnIndex) throws SQLException {
        final Object object = this.getObject(columnIndex);
        if (object == null) {
            return null;
        }
        Timestamp timestamp = null;
        try {
            // A value that is not already a Timestamp fails the cast and is parsed from its string
            // form.
            timestamp = (Timestamp)object;
        }
        catch (Exception e) {
            try {
                timestamp = Timestamp.valueOf(object.toString().trim());
            }
            catch (Exception e2) {
                throw new SQLException("[TDS Driver]Can't convert '" + object + "' to Timestamp.", "S1000");
            }
        }
        return timestamp;
    }
    
    @Override
    public InputStream getAsciiStream(final int columnIndex) throws SQLException {
        final byte[] bytes = this.getBytes(columnIndex);
        if (bytes == null) {
            return null;
        }
        // For the JDBC binary types -4, -3 and -2, the bytes are first turned into a string by
        // bytesToString, and the stream then yields the low byte of each char; all other types
        // stream the raw cell bytes.
        switch (this.metaData.getColumnType(columnIndex)) {
            case -4:
            case -3:
            case -2: {
                return new StringBufferInputStream(TdsStatement.bytesToString(bytes));
            }
            default: {
                return new ByteArrayInputStream(bytes);
            }
        }
    }
    
    @Override
    public InputStream getUnicodeStream(final int columnIndex) throws SQLException {
        final String string = this.getString(columnIndex);
        if (string == null) {
            return null;
        }
        final int len = string.length();
        // Two bytes per char, high byte first: 'A' (0x0041) becomes 0x00 then 0x41.
        final byte[] buf = new byte[len * 2];
        for (int i = 0; i < len; ++i) {
            final char c = string.charAt(i);
            buf[2 * i] = (byte)(c >> 8);
            buf[2 * i + 1] = (byte)c;
        }
        return new ByteArrayInputStream(buf);
    }
    
    @Override
    public InputStream getBinaryStream(final int columnIndex) throws SQLException {
        final byte[] bytes = this.getBytes(columnIndex);
        if (bytes == null) {
            return null;
        }
        return new ByteArrayInputStream(bytes);
    }
    
    @Override
    public String getString(final String columnName) throws SQLException {
        return this.getString(this.findColumn(columnName));
    }
    
    @Override
    public boolean getBoolean(final String columnName) throws SQLException {
        return this.getBoolean(this.findColumn(columnName));
    }
    
    @Override
    public byte getByte(final String columnName) throws SQLException {
        return this.getByte(this.findColumn(columnName));
    }
    
    @Override
    public short getShort(final String columnName) throws SQLException {
        return this.getShort(this.findColumn(columnName));
    }
    
    @Override
    public int getInt(final String columnName) throws SQLException {
        return this.getInt(this.findColumn(columnName));
    }
    
    @Override
    public long getLong(final String columnName) throws SQLException {
        return this.getLong(this.findColumn(columnName));
    }
    
    @Override
    public float getFloat(final String columnName) throws SQLException {
        return this.getFloat(this.findColumn(columnName));
    }
    
    @Override
    public double getDouble(final String columnName) throws SQLException {
        return this.getDouble(this.findColumn(columnName));
    }
    
    @Override
    public BigDecimal getBigDecimal(final String columnName, final int scale) throws SQLException {
        return this.getBigDecimal(this.findColumn(columnName), scale);
    }
    
    @Override
    public byte[] getBytes(final String columnName) throws SQLException {
        return this.getBytes(this.findColumn(columnName));
    }
    
    @Override
    public Date getDate(final String columnName) throws SQLException {
        return this.getDate(this.findColumn(columnName));
    }
    
    @Override
    public Time getTime(final String columnName) throws SQLException {
        return this.getTime(this.findColumn(columnName));
    }
    
    @Override
    public Timestamp getTimestamp(final String columnName) throws SQLException {
        return this.getTimestamp(this.findColumn(columnName));
    }
    
    @Override
    public InputStream getAsciiStream(final String columnName) throws SQLException {
        return this.getAsciiStream(this.findColumn(columnName));
    }
    
    @Override
    public InputStream getUnicodeStream(final String columnName) throws SQLException {
        return this.getUnicodeStream(this.findColumn(columnName));
    }
    
    @Override
    public InputStream getBinaryStream(final String columnName) throws SQLException {
        return this.getBinaryStream(this.findColumn(columnName));
    }
    
    @Override
    public SQLWarning getWarnings() throws SQLException {
        return this.warnings;
    }
    
    @Override
    public void clearWarnings() throws SQLException {
        this.warnings = null;
    }
    
    @Override
    public String getCursorName() throws SQLException {
        return this.cursorName;
    }
    
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return this.metaData;
    }
    
    private byte[] getRawColumn(final int paramIndex) throws SQLException {
        // Every getter passes through here, so any read after close fails with state 24000.
        if (this.rows == null) {
            throw new SQLException("[TDS Driver]ResultSet is closed.", "24000");
        }
        // State 1 marks the buffer as stale: it is emptied and the current row fetched again
        // before the cell is read.
        switch (this.fetchState) {
            case 1: {
                this.rowCount = 0;
                this.fetchAbsolute(this.currentRow);
                break;
            }
        }
        try {
            // Flat position of the cell in the current row; before the first row, rowIndex -1
            // gives a negative position, which the catch below reports as no current row.
            final int n = this.metaData.columnNames.length * this.rowIndex + paramIndex;
            if (n >= this.rowCount) {
                throw new SQLException("[TDS Driver]No current row", "S1109");
            }
            return (byte[])this.rows[n];
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new SQLException("[TDS Driver]No current row", "S1109");
        }
    }
    
    @Override
    public Object getObject(final int columnIndex) throws SQLException {
        // -1234 is a special column number that returns this result set itself instead of a value.
        if (columnIndex == -1234) {
            return this;
        }
        final int index = this.metaData.checkColumn(columnIndex);
        // The raw cell is decoded with that column's type code and scale; decodeValue's result
        // also sets wasNull.
        final Object result = this.protocol.decodeValue(this.getRawColumn(index), this.metaData.typeCodes[index], this.metaData.scales[index]);
        this.lastWasNull = (result == null);
        return result;
    }
    
    @Override
    public Object getObject(final String columnName) throws SQLException {
        return this.getObject(this.findColumn(columnName));
    }
    
    @Override
    public int findColumn(final String forWhat) throws SQLException {
        // The name tree is built once and cached in the metadata's maxLengths array; later lookups
        // reuse it.
        int[] idx = this.metaData.maxLengths;
        if (idx == null) {
            idx = this.metaData.maxLengths = this.buildColumnIndex();
        }
        final int length = forWhat.length();
        int index = 0;
        int i = 0;
        outer:
        while (i < length) {
            // OR-ing each char with 0x20 folds ASCII upper case to lower case, the same folding
            // the tree was built with, so "ID" and "id" match alike.
            final char c = (char)(forWhat.charAt(i) | ' ');
            // Scans the current sibling list three ints at a time until the -1 terminator.
            for (; idx[index] != -1; index += 3) {
                if (idx[index] == c) {
                    // A match on the last character returns that node's column; a 0 there means no
                    // name ends at this node.
                    if (i == length - 1) {
                        final int column = idx[index + 2];
                        if (column != 0) {
                            return column;
                        }
                    }
                    // Otherwise the search descends to the child list; a 0 link means no name
                    // continues past this character.
                    index = idx[index + 1];
                    if (index == 0) {
                        break;
                    }
                    ++i;
                    continue outer;
                }
            }
            break;
        }
        // Reached when a character has no match, the path runs out, or the name is empty.
        throw new SQLException("[TDS Driver]Column '" + forWhat + "' not found.", "S0022");
    }
    
    // Builds a case-folded character tree over the column names. Each node takes three
    // ints (character, offset of its child list, 1-based column); -1 ends a sibling list.
    private int[] buildColumnIndex() throws SQLException {
        // The array is sized from the total name length: each character may need one node plus one
        // terminator of three ints each, which gives the factor of 6.
        final String[] names = this.metaData.columnNames;
        final int columnCount = this.metaData.getColumnCount();
        int size = 1;
        int col = columnCount;
        while (col > 0) {
            col--;
            size += names[col].length();
        }
        final int[] idx = new int[size * 6];
        // The root sibling list starts empty, holding only its terminator; end marks the first
        // free slot after it.
        idx[0] = -1;
        int end = 3;
        int column = columnCount;
        // Names are inserted from the last column to the first, so when two names fold to the same
        // key the lower column is written last and wins: for "ID" and "Id", findColumn("id")
        // returns 1.
        while (column > 0) {
            column--;
            final String name = names[column];
            final int length = name.length();
            int node = 0;
            int pos = 0;
            while (pos < length) {
                final int c = name.charAt(pos) | 0x20;
                while (true) {
                    // Reaching the terminator means no sibling has this character. The list is
                    // opened by shifting everything from here to end up three ints, so the new
                    // node takes the terminator's place.
                    if (idx[node] == -1) {
                        System.arraycopy(idx, node, idx, node + 3, end - node);
                        end += 3;
                        // Every child link pointing past the insertion point moves up by three to
                        // follow the shifted data; a link equal to node still points at the start
                        // of this list, which now begins with the new node.
                        for (int link = 1; link < end; link += 3) {
                            if (idx[link] > node) {
                                idx[link] += 3;
                            }
                        }
                        idx[node] = c;
                        if (pos == length - 1) {
                            idx[node + 2] = column + 1;
                        }
                        else {
                            // Characters after a newly added one cannot match anything yet, so
                            // they are appended at end as a chain of one-node lists. Each node is
                            // followed by its terminator, and its child link points six ints ahead
                            // to the next node.
                            idx[node + 1] = end;
                            pos++;
                            for (; pos < length; pos++) {
                                idx[end] = name.charAt(pos) | 0x20;
                                if (pos == length - 1) {
                                    idx[end + 2] = column + 1;
                                }
                                else {
                                    idx[end + 1] = end + 6;
                                }
                                end += 3;
                                idx[end] = -1;
                                end += 3;
                            }
                        }
                    }
                    else {
                        // Not this character: move on to the next sibling.
                        if (idx[node] != c) {
                            node += 3;
                            continue;
                        }
                        // An existing path was matched; the last character stores the column, and
                        // any earlier one descends, creating an empty child list at end if there
                        // is none.
                        if (pos == length - 1) {
                            idx[node + 2] = column + 1;
                        }
                        else {
                            int child = idx[node + 1];
                            if (child == 0) {
                                idx[node + 1] = end;
                                child = end;
                                idx[end] = -1;
                                end += 3;
                            }
                            node = child;
                        }
                    }
                    pos++;
                    break;
                }
            }
        }
        return idx;
    }
    
    private int computeRowCount() throws SQLException {
        // Integer division of the cell count by the column count gives the number of whole
        // buffered rows.
        return this.rowCount / this.metaData.columnNames.length;
    }
    
    private int readRowStatus() throws SQLException {
        if (this.cursorHandle != null) {
            // In cursor mode the last column of each buffered row is read as a status byte, e.g.
            // with 4 columns and rowIndex 1 it is cell 7, read as an unsigned value.
            final int index = this.metaData.columnNames.length * (this.rowIndex + 1) - 1;
            if (index >= this.rowCount) {
                throw new SQLException("[TDS Driver]No current row", "S1109");
            }
            return ((byte[])this.rows[index])[0] & 0xFF;
        }
        return 0;
    }
    
    void bindCursor(final Integer cursor, final Vector responses) throws SQLException {
        // fetchRows and close write into params, so they depend on this having run first.
        this.cursorHandle = cursor;
        // Ten fixed parameter slots plus two per column.
        final int last = 10 + this.metaData.getColumnCount() * 2;
        this.params = new Object[last];
        this.paramTypes = new int[last];
        this.paramFlags = new int[last];
        this.paramNulls = new boolean[last];
        (this.params)[1] = this.cursorHandle;
        this.paramTypes[1] = 4;
        this.responses = responses;
    }
    
    void fetchCursorRows(final int last) throws SQLException {
        // Cleared first so that fixed slots such as 0, 2 and 3 refer to this call's replies only.
        this.responses.removeAllElements();
        // Holding the connection object's lock keeps this request and the reading of its reply
        // together if other threads use the same connection object.
        synchronized (this.protocol) {
            // Only the first last parameters are sent: 10 for a fetch, 2 for a close.
            this.protocol.sendRequest((byte)3, this.params, this.paramFlags, this.paramTypes, this.paramNulls, last);
            this.connection.url.driver.logMessage(String.valueOf(this.params[0]));
            this.protocol.readResponses(this.connection, this.responses, this);
        }
    }
    
    void appendRow(final Object row) {
        int len = this.rows.length;
        // When full, the buffer doubles, e.g. from 10 to 20 cells, keeping the rowCount cells
        // already stored.
        if (this.rowCount >= len) {
            final Object[] cloned = this.rows;
            this.rows = new Object[len * 2];
            System.arraycopy(cloned, 0, this.rows, 0, this.rowCount);
        }
        this.rows[this.rowCount++] = row;
    }
    
    static {
        // The fetch types form distinct bits: first 1, next 2, prior 4, last 8, absolute 16,
        // relative 32.
        ZERO = new Integer(0);
        FETCH_FIRST = new Integer(1);
        FETCH_NEXT = new Integer(2);
        FETCH_PRIOR = new Integer(4);
        FETCH_LAST = new Integer(8);
        FETCH_ABSOLUTE = new Integer(16);
        FETCH_RELATIVE = new Integer(32);
        FLAG_128 = new Integer(128);
        FLAG_256 = new Integer(256);
        CHAR_CODE_34 = new Integer(34);
        CHAR_CODE_33 = new Integer(33);
        NTEXT_TYPE = 99;
    }
}
