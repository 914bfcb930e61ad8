/*
 * Serves the rows of a query to JDBC callers, fetching them from a server cursor in batches and
 * turning the raw bytes of each column into the Java type a getter asks for. next walks the batch
 * held in rows; when the batch runs out and more is set, fetchRows asks the connection for the
 * next batch, replaces rows, advances rowCount and firstRow, and releases the cursor once nothing
 * more can come. Every value read goes through getColumnBytes, which checks that the set is open,
 * the index is valid and a row is current, and sets wasNull from an empty byte array. Typed
 * getters branch on the column's type code: codes 2 and 6 decode through NumberConverter, the date
 * codes through decodeTimestamp, and the rest go through getString and parse its text. In this
 * class every scroll method and every update throws, and the label overloads only map the label to
 * an index with findColumn before calling the index version.
 */
package com.inet.ora;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
import java.util.Vector;

/**
 * The result set of a query: the forward-only fetch loop over the server cursor and the
 * conversion of Oracle's encodings for every getter. The rows of one round trip are kept in rows,
 * each an Object[] with the raw bytes of every column, where an empty array is SQL NULL; the
 * scrollable subclasses keep all rows there.
 */
public abstract class OraResultSet2 implements ResultSet {

    /**
     * The connection that fetches each batch, decodes text, formats row ids and builds every
     * exception this set throws.
     */
    OraConnection connection;

    /**
     * The statement that made the set; it is null after the no-argument constructor, and then
     * decodeTimestamp falls back to a cursor made from the connection.
     */
    OraStatement2 statement;

    /**
     * Holds the type code, character-set form and name of each column by 0-based index; each
     * lookup here subtracts one from the 1-based JDBC index.
     */
    ColumnBuffer columns;

    /**
     * The cursor of the query; released when the set is closed.
     */
    CachedStatement cached;

    /**
     * The rows read so far (of the last round trip for a forward-only set) and the index of the
     * current one in it.
     */
    Vector rows = new Vector();
    /**
     * Index into rows, not the absolute row number: -1 before the first next and rows.size() once
     * past the end; getRow adds firstRow to it.
     */
    int currentRow = -1;
    /**
     * True only after next returned true; getColumnBytes refuses to read while it is false.
     */
    boolean onRow;

    /**
     * The count of rows fetched from the server.
     */
    int rowCount;

    /**
     * The count of rows of the round trips before the one in rows.
     */
    private int firstRow;

    /**
     * Whether the cursor may have more rows.
     */
    private boolean more;

    /**
     * Set once by close; checkOpen throws on it, which blocks next and every read through
     * getColumnBytes.
     */
    boolean closed;
    /**
     * Set by every getColumnBytes call, so it reflects the last column read; getObject reads it
     * right after a primitive getter to tell SQL NULL from a real 0.
     */
    boolean wasNull;

    /**
     * Defaults that getType and getConcurrency report; nothing in this class changes them.
     */
    int resultSetType = ResultSet.TYPE_FORWARD_ONLY;
    int resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
    /**
     * Rows asked for per round trip; copied from the statement and changeable with setFetchSize,
     * which takes effect at the next fetch.
     */
    int fetchSize = 256;
    /**
     * Cap on the rows fetched in all; 0 means no cap, since fetchRows only trims the batch when it
     * is non-zero.
     */
    int maxRows;
    /**
     * Passed unchanged to every fetch call of the connection.
     */
    int maxFieldSize;

    /**
     * The query timeout of the statement in seconds, which bounds each fetch.
     */
    int queryMode;

    /**
     * The rowids of the rows of an updatable set, their table and its query.
     */
    Vector rowIds;
    /**
     * Handed, with the column name, to the LOB objects getBlob and getClob build for codes 113 and
     * 112; nothing in this class assigns it, so it is null unless a subclass sets it.
     */
    String tableName;
    String sqlText;

    /**
     * Head of the warning chain; addWarning links further warnings behind it and clearWarnings
     * drops the whole chain.
     */
    private SQLWarning warnings;

    /**
     * Scratch space reused by each NumberConverter call of this set rather than allocated per
     * value.
     */
    private final byte[] numberBuffer = new byte[20];

    /**
     * Leaves statement, columns and cached null and more false, so next only walks what is put
     * into rows directly and never fetches.
     */
    OraResultSet2() {
    }

    /**
     * The statement's limits are copied as plain ints at creation, so later changes on the
     * statement do not reach this set.
     */
    OraResultSet2( OraStatement2 statement, ColumnBuffer columns, CachedStatement cached ) {
        this.statement = statement;
        this.connection = statement.connection;
        this.columns = columns;
        this.cached = cached;
        this.fetchSize = statement.fetchSize;
        this.maxRows = statement.maxRows;
        this.maxFieldSize = statement.maxFieldSize;
        // The statement's timeout is kept under the name queryMode and passed as the last argument
        // of every fetch.
        this.queryMode = statement.queryTimeout;
        // Only a set with a cursor may fetch; without one next ends as soon as rows is used up.
        this.more = cached != null;
    }

    // ---------------------------------------------------------------------------------------
    // Fetch loop
    // ---------------------------------------------------------------------------------------

    /**
     * Moves to the next row; at the end of the rows of the last round trip the next rows are
     * fetched, at most fetchSize and no more than maxRows in all.
     */
    public boolean next() throws SQLException {
        checkOpen();
        // Still inside the current batch: step forward without a round trip.
        if( currentRow + 1 < rows.size() ) {
            currentRow++;
            return onRow = true;
        }
        // Batch used up: fetch only while the cursor may have more; fetchRows replaces rows, so
        // the index restarts at 0. With fetchSize 2 and three rows, the third next fetches a batch
        // holding only the last row and sets currentRow to 0.
        if( more ) {
            fetchRows();
            if( rows.size() > 0 ) {
                currentRow = 0;
                return onRow = true;
            }
        }
        // Parked one past the end, which isAfterLast tests; an empty batch from the fetch ends up
        // here too.
        currentRow = rows.size();
        return onRow = false;
    }

    /**
     * Reads the next batch into rows and updates rowCount, firstRow and more; the cursor is
     * released as soon as no more rows can come.
     */
    private void fetchRows() throws SQLException {
        int count = fetchSize;
        // Fetch options passed to the connection; only the OPT_CLOSE bit is changed here.
        long mode = 0x8050L;
        // With maxRows 10, rowCount 8 and fetchSize 256, 8 + 256 >= 10, so count becomes 2 and
        // this fetch closes the cursor; once rowCount reaches 10 count is 0 and no fetch is made.
        // The >= also closes on an exact fit, so maxRows 10 with fetchSize 10 closes on the first
        // fetch.
        if( maxRows != 0 && rowCount + count >= maxRows ) {
            count = maxRows - rowCount;
            // the server closes the cursor after this last fetch
            mode |= OraConnection2.OPT_CLOSE;
        }
        // The rows of all earlier batches, so that getRow can add currentRow to it.
        firstRow = rowCount;
        // The old batch is dropped before the fetch, so when count is 0 no stale rows remain for
        // next to walk.
        rows = new Vector();
        if( count > 0 ) {
            // The connection hands the new batch back through this one-slot array and returns
            // whether the cursor may have more.
            Vector[] out = new Vector[1];
            more = connection.fetch( cached.getCursor(), columns, mode, count, out, maxFieldSize, queryMode );
            rows = out[0];
            rowCount += rows.size();
            // A closing fetch leaves no cursor to read from, whatever fetch returned.
            if( ( mode & OraConnection2.OPT_CLOSE ) != 0 ) {
                more = false;
            }
        } else {
            more = false;
        }
        // Released at the first moment the end is known, not at close, so a drained set holds no
        // cursor while it is still open.
        if( !more ) {
            releaseCursor();
        }
    }

    /**
     * Nulling cached makes a second call do nothing, so the release in fetchRows and the one in
     * close never run twice.
     */
    private void releaseCursor() {
        if( cached != null ) {
            cached.release();
            cached = null;
        }
    }

    /**
     * Closes the set and hands its cursor back.
     */
    public void close() {
        // Only the first call acts; the fetched rows stay in memory but can no longer be read.
        if( !closed ) {
            closed = true;
            more = false;
            releaseCursor();
        }
    }

    /**
     * Rows fetched from the server so far, not the position of the cursor.
     */
    int getRowCount() {
        return rowCount;
    }

    final void checkOpen() throws SQLException {
        if( closed ) {
            throw OraDriver.exceptionFactory.createConnectionMessageError( connection, "ResultSet is closed." );
        }
    }

    /**
     * Checks a 1-based column index.
     */
    final void checkColumn( int column ) {
        // Thrown through rethrow, so callers need not declare it although it is a SQLException
        // with state 07009; a set without columns rejects any index.
        if( columns == null || column < 1 || column > columns.getColumnCount() ) {
            throw rethrow( OraDriver.exceptionFactory.createConnectionStateError( connection, "Invalid column index. <" + column + ">", "07009" ) );
        }
    }

    /**
     * The message gets the driver prefix; setNextWarning on the head adds each later warning at
     * the end of the chain.
     */
    final void addWarning( String message ) {
        SQLWarning warning = new SQLWarning( "[OraDriver] " + message );
        if( warnings == null ) {
            warnings = warning;
        } else {
            warnings.setNextWarning( warning );
        }
    }

    /**
     * The table a query reads, or null when it reads more than one or a subquery.
     */
    final String extractTableName( String sql ) {
        // Takes the first entry parseTableName gives, or the second when the first is null, and
        // null when parsing gives nothing.
        String[] info = OraStatement2.parseTableName( connection, sql.toCharArray() );
        return info == null ? null : info[0] == null ? info[1] : info[0];
    }

    /**
     * Returns the raw bytes of the column in the current row, null for SQL NULL.
     */
    byte[] getColumnBytes( int column ) throws SQLException {
        checkOpen();
        checkColumn( column );
        // Reading before the first next, after the end, or with a currentRow outside the batch
        // fails with state 24000.
        if( !onRow || currentRow < 0 || currentRow >= rows.size() ) {
            throw OraDriver.exceptionFactory.createConnectionStateError( connection, "Not on a valid row.", "24000" );
        }
        // Each row is an Object[] holding one byte[] per column; the 1-based column maps to index
        // column - 1.
        byte[] data = (byte[])( (Object[])rows.elementAt( currentRow ) )[column - 1];
        // An empty array stands for SQL NULL, so a value of zero bytes reads as NULL too; wasNull
        // is updated on every read.
        wasNull = data.length == 0;
        return wasNull ? null : data;
    }

    /**
     * Reads the type code without checkOpen or checkColumn; those checks run once the getter
     * reaches getColumnBytes.
     */
    private int typeOf( int column ) throws SQLException {
        return columns.getType( column - 1 );
    }

    /**
     * The two codes decoded as numbers through NumberConverter.
     */
    private static boolean isNumber( int type ) {
        return type == 2 || type == 6;
    }

    /**
     * The codes decoded as timestamps through decodeTimestamp; getDate and getTime start from that
     * timestamp.
     */
    private static boolean isDate( int type ) {
        return type == 12 || type == 180 || type == 181 || type == 231;
    }

    /**
     * Decodes a DATE or TIMESTAMP value; a holder without a statement, as CachedRowSet makes,
     * decodes through a cursor of its connection that never runs.
     */
    private Timestamp decodeTimestamp( byte[] data ) {
        return ( statement != null ? statement : OraDriver.exceptionFactory.createCursor( connection ) ).decodeTimestamp( data );
    }

    /**
     * The codes getString decodes as text; getBinaryStream encodes them again in the connection's
     * charset.
     */
    private static boolean isText( int type ) {
        return type == 1 || type == 8 || type == 96;
    }

    /**
     * Returns rather than throws, so callers write throw conversionError(...); the message carries
     * the raw type code and the state is 22018.
     */
    private SQLException conversionError( int column, String target ) throws SQLException {
        return OraDriver.exceptionFactory.createConnectionStateError( connection, "Cannot convert column " + column + " of type "
            + columns.getType( column - 1 ) + " to " + target + '.', "22018" );
    }

    // ---------------------------------------------------------------------------------------
    // Getters
    // ---------------------------------------------------------------------------------------

    public boolean wasNull() {
        return wasNull;
    }

    public String getString( int column ) throws SQLException {
        byte[] data = getColumnBytes( column );
        if( data == null ) {
            return null;
        }
        int type = typeOf( column );
        switch( type ) {
            case 1 :
            case 8 :
            case 96 :
                // Columns of form 2 decode through decodeNational, the others through
                // decodeString.
                return columns.getCsForm( column - 1 ) == 2 ? connection.decodeNational( data ) : connection.decodeString( data, -1 );
            case 2 :
            case 6 :
                // toPlainString writes no exponent, so a value of 1E+3 prints as 1000.
                return NumberConverter.toBigDecimal( data, numberBuffer, NumberConverter.NATURAL_SCALE ).toPlainString();
            case 11 :
                // Code 11 is written out by formatRowId rather than returned as bytes.
                return connection.formatRowId( data, -1 );
            case 23 :
            case 24 :
                // Codes 23 and 24 give their bytes as text formatted by formatBytes.
                return OraConnection2.formatBytes( data );
            case 12 :
            case 180 :
            case 181 :
            case 231 :
                // Timestamp.toString gives the yyyy-mm-dd hh:mm:ss.fffffffff form, which
                // getTimestamp and getDate can parse back from the text of other columns.
                return decodeTimestamp( data ).toString();
            case 112 :
                Clob clob = getClob( column );
                // The whole value is read in one call, with its length cast to int.
                return clob.getSubString( 1, (int)clob.length() );
            default :
                throw conversionError( column, "String" );
        }
    }

    /**
     * Numbers are true when non-zero, so 0.5 and -1 give true; any other type is true only for the
     * text 1 or true in any case after trimming, so yes or 2 give false and NULL gives false.
     */
    public boolean getBoolean( int column ) throws SQLException {
        int type = typeOf( column );
        if( isNumber( type ) ) {
            byte[] data = getColumnBytes( column );
            return data != null && NumberConverter.toBigDecimal( data, numberBuffer, NumberConverter.NATURAL_SCALE ).signum() != 0;
        }
        String s = getString( column );
        return s != null && ( s.trim().equals( "1" ) || s.trim().equalsIgnoreCase( "true" ) );
    }

    public byte getByte( int column ) throws SQLException {
        // Narrowing cast of the long, so out-of-range values wrap: 300 gives 44.
        return (byte)getLong( column );
    }

    public short getShort( int column ) throws SQLException {
        return (short)getLong( column );
    }

    public int getInt( int column ) throws SQLException {
        // Narrowing cast as well: 3000000000 gives -1294967296.
        return (int)getLong( column );
    }

    /**
     * The integer part of a number; a date gives its epoch milliseconds.
     */
    public long getLong( int column ) {
        // Declared without throws: SQLExceptions, and NumberFormatExceptions wrapped by
        // createConnectionError, leave through rethrow unchecked.
        try {
            int type = typeOf( column );
            if( isNumber( type ) ) {
                return NumberConverter.toLong( getColumnBytes( column ), numberBuffer );
            }
            if( isDate( type ) ) {
                Timestamp ts = getTimestamp( column );
                // A NULL date gives 0, with wasNull set by the read.
                return ts == null ? 0 : ts.getTime();
            }
            String s = getString( column );
            // Text is parsed as a BigDecimal, so 12.9 gives 12 because longValue drops the
            // fraction.
            return s == null ? 0 : new BigDecimal( s.trim() ).longValue();
        } catch( SQLException e ) {
            throw rethrow( e );
        } catch( NumberFormatException e ) {
            throw rethrow( OraDriver.exceptionFactory.createConnectionError( connection, e ) );
        }
    }

    public float getFloat( int column ) throws SQLException {
        // Narrowing cast of the double to float.
        return (float)getDouble( column );
    }

    public double getDouble( int column ) throws SQLException {
        int type = typeOf( column );
        if( isNumber( type ) ) {
            // Codes 2 and 6 decode straight to a double; other columns go through their text, so a
            // date column's text fails to parse and ends in the wrapped NumberFormatException.
            return NumberConverter.toDouble( getColumnBytes( column ) );
        }
        String s = getString( column );
        try {
            return s == null ? 0 : Double.parseDouble( s.trim() );
        } catch( NumberFormatException e ) {
            throw OraDriver.exceptionFactory.createConnectionError( connection, e );
        }
    }

    public BigDecimal getBigDecimal( int column ) throws SQLException {
        int type = typeOf( column );
        if( isNumber( type ) ) {
            return NumberConverter.toBigDecimal( getColumnBytes( column ), numberBuffer, NumberConverter.NATURAL_SCALE );
        }
        String s = getString( column );
        try {
            // Text is trimmed before parsing, so leading or trailing spaces in a character column
            // do not fail.
            return s == null ? null : new BigDecimal( s.trim() );
        } catch( NumberFormatException e ) {
            throw OraDriver.exceptionFactory.createConnectionError( connection, e );
        }
    }

    public BigDecimal getBigDecimal( int column, int scale ) throws SQLException {
        BigDecimal value = getBigDecimal( column );
        // Rounds half up to the given scale: 2.345 at scale 2 gives 2.35.
        return value == null ? null : value.setScale( scale, BigDecimal.ROUND_HALF_UP );
    }

    public byte[] getBytes( int column ) throws SQLException {
        // Code 113 reads the whole Blob content; every other type gives its raw column bytes
        // undecoded, text and numbers included.
        if( typeOf( column ) == 113 ) {
            Blob blob = getBlob( column );
            return blob == null ? null : blob.getBytes( 1, (int)blob.length() );
        }
        return getColumnBytes( column );
    }

    public Timestamp getTimestamp( int column ) throws SQLException {
        int type = typeOf( column );
        if( isDate( type ) ) {
            byte[] data = getColumnBytes( column );
            return data == null ? null : decodeTimestamp( data );
        }
        String s = getString( column );
        try {
            // Text must be in the form Timestamp.valueOf accepts; anything else is a 22018
            // conversion error.
            return s == null ? null : Timestamp.valueOf( s.trim() );
        } catch( IllegalArgumentException e ) {
            throw conversionError( column, "Timestamp" );
        }
    }

    public Date getDate( int column ) throws SQLException {
        int type = typeOf( column );
        if( !isDate( type ) ) {
            String s = getString( column );
            try {
                // Text without a colon is parsed as a date alone; text with one as a full
                // timestamp whose time of day stays in the Date's milliseconds.
                return s == null ? null : s.indexOf( ':' ) < 0 ? Date.valueOf( s.trim() ) : new Date( Timestamp.valueOf( s.trim() ).getTime() );
            } catch( IllegalArgumentException e ) {
                throw conversionError( column, "Date" );
            }
        }
        Timestamp ts = getTimestamp( column );
        if( ts == null ) {
            return null;
        }
        // The time of day is cut off in the JVM's default time zone, giving local midnight of the
        // same day.
        Calendar cal = Calendar.getInstance();
        cal.setTime( ts );
        cal.set( Calendar.HOUR_OF_DAY, 0 );
        cal.set( Calendar.MINUTE, 0 );
        cal.set( Calendar.SECOND, 0 );
        cal.set( Calendar.MILLISECOND, 0 );
        return new Date( cal.getTimeInMillis() );
    }

    public Time getTime( int column ) throws SQLException {
        int type = typeOf( column );
        if( !isDate( type ) ) {
            String s = getString( column );
            try {
                return s == null ? null : Time.valueOf( s.trim() );
            } catch( IllegalArgumentException e ) {
                throw conversionError( column, "Time" );
            }
        }
        Timestamp ts = getTimestamp( column );
        if( ts == null ) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime( ts );
        // The date fields are reset to the epoch day in the default zone, keeping hours, minutes,
        // seconds and milliseconds.
        cal.set( 1970, Calendar.JANUARY, 1 );
        return new Time( cal.getTimeInMillis() );
    }

    /**
     * Reads the value as wall time of the calendar's zone.
     */
    private long shift( java.util.Date value, Calendar cal ) {
        // getTimezoneOffsetDiff is given a clone, so the caller's Calendar is left as it was.
        return value.getTime() + OraDriver.getTimezoneOffsetDiff( value, (Calendar)cal.clone() );
    }

    public Date getDate( int column, Calendar cal ) throws SQLException {
        Date d = getDate( column );
        // A null calendar returns the value unshifted.
        return d == null || cal == null ? d : new Date( shift( d, cal ) );
    }

    public Time getTime( int column, Calendar cal ) throws SQLException {
        Time t = getTime( column );
        return t == null || cal == null ? t : new Time( shift( t, cal ) );
    }

    public Timestamp getTimestamp( int column, Calendar cal ) throws SQLException {
        Timestamp ts = getTimestamp( column );
        if( ts == null || cal == null ) {
            return ts;
        }
        Timestamp shifted = new Timestamp( shift( ts, cal ) );
        // The shift works in milliseconds; the nanoseconds are copied back so sub-millisecond
        // digits survive.
        shifted.setNanos( ts.getNanos() );
        return shifted;
    }

    public InputStream getAsciiStream( int column ) throws SQLException {
        String s = getString( column );
        // Characters outside ISO-8859-1 become question marks in the encoded bytes.
        return s == null ? null : new ByteArrayInputStream( s.getBytes( StandardCharsets.ISO_8859_1 ) );
    }

    public InputStream getUnicodeStream( int column ) throws SQLException {
        String s = getString( column );
        // Two bytes per character, high byte first.
        return s == null ? null : new ByteArrayInputStream( s.getBytes( StandardCharsets.UTF_16BE ) );
    }

    public InputStream getBinaryStream( int column ) throws SQLException {
        // Text codes are encoded in the connection's charset; every other type gives the bytes
        // getBytes returns, so a number gives its raw encoding.
        byte[] data = isText( typeOf( column ) ) ? stringBytes( column ) : getBytes( column );
        return data == null ? null : new ByteArrayInputStream( data );
    }

    private byte[] stringBytes( int column ) throws SQLException {
        String s = getString( column );
        return s == null ? null : s.getBytes( connection.charset );
    }

    public Reader getCharacterStream( int column ) throws SQLException {
        String s = getString( column );
        // The whole value is decoded into a String before the reader is made.
        return s == null ? null : new StringReader( s );
    }

    public Object getObject( int column ) throws SQLException {
        int type = typeOf( column );
        // Dispatches on the JDBC type that mapSqlType gives, while type keeps the raw code for the
        // default branch.
        switch( ColumnMetaData.mapSqlType( connection, columns, column - 1 ) ) {
            case Types.CHAR :
            case Types.VARCHAR :
            case Types.LONGVARCHAR :
                return getString( column );
            case Types.TINYINT :
                byte b = getByte( column );
                // wasNull, set by the getter just called, turns a NULL into null instead of a
                // boxed 0.
                return wasNull ? null : Byte.valueOf( b );
            case Types.SMALLINT :
                short s = getShort( column );
                return wasNull ? null : Short.valueOf( s );
            case Types.INTEGER :
                int i = getInt( column );
                return wasNull ? null : Integer.valueOf( i );
            case Types.BIGINT :
                long l = getLong( column );
                return wasNull ? null : Long.valueOf( l );
            case Types.REAL :
                float f = getFloat( column );
                return wasNull ? null : Float.valueOf( f );
            case Types.DOUBLE :
                double d = getDouble( column );
                return wasNull ? null : Double.valueOf( d );
            case Types.DECIMAL :
                return getBigDecimal( column );
            case Types.TIMESTAMP :
                return getTimestamp( column );
            case Types.CLOB :
                return getClob( column );
            case Types.BLOB :
                return getBlob( column );
            default :
                // RAW, LONG RAW and the types without a Java class give their bytes
                return type == 11 ? getString( column ) : getColumnBytes( column );
        }
    }

    public Object getObject( int column, Map map ) throws SQLException {
        // The type map is ignored.
        return getObject( column );
    }

    /**
     * JDBC 4.1
     */
    public <T> T getObject( int column, Class<T> type ) throws SQLException {
        Object value;
        if( type == String.class ) {
            value = getString( column );
        } else if( type == BigDecimal.class ) {
            value = getBigDecimal( column );
        } else if( type == Integer.class ) {
            // A NULL first boxes as 0; the wasNull check at the end turns it into null.
            value = Integer.valueOf( getInt( column ) );
        } else if( type == Long.class ) {
            value = Long.valueOf( getLong( column ) );
        } else if( type == Short.class ) {
            value = Short.valueOf( getShort( column ) );
        } else if( type == Byte.class ) {
            value = Byte.valueOf( getByte( column ) );
        } else if( type == Double.class ) {
            value = Double.valueOf( getDouble( column ) );
        } else if( type == Float.class ) {
            value = Float.valueOf( getFloat( column ) );
        } else if( type == Boolean.class ) {
            value = Boolean.valueOf( getBoolean( column ) );
        } else if( type == byte[].class ) {
            value = getBytes( column );
        } else if( type == Timestamp.class ) {
            value = getTimestamp( column );
        } else if( type == Date.class ) {
            value = getDate( column );
        } else if( type == Time.class ) {
            value = getTime( column );
        } else if( type == Clob.class ) {
            value = getClob( column );
        } else if( type == Blob.class ) {
            value = getBlob( column );
        } else {
            // Any other class takes getObject's value, which must already be an instance of it,
            // otherwise a 22018 error is thrown.
            value = getObject( column );
            if( value != null && !type.isInstance( value ) ) {
                throw conversionError( column, type.getName() );
            }
        }
        // wasNull belongs to the last column read, which is this one, so a NULL gives null even
        // where a boxed 0 or false was built.
        return wasNull ? null : type.cast( value );
    }

    public <T> T getObject( String columnLabel, Class<T> type ) throws SQLException {
        return getObject( findColumn( columnLabel ), type );
    }

    public Blob getBlob( int column ) throws SQLException {
        byte[] data = getColumnBytes( column );
        if( data == null ) {
            return null;
        }
        // Code 113 gives a LOB built with the table and column name, code 114 one from
        // createBlobForBytes with the connection, and any other type a Blob over the raw bytes.
        switch( typeOf( column ) ) {
            case 113 :
                return OraDriver.exceptionFactory.createBlob( connection, data, tableName, columns.getColumnName( column - 1 ), null );
            case 114 :
                return OraDriver.exceptionFactory.createBlobForBytes( connection, data );
            default :
                return OraDriver.exceptionFactory.createBlobFromBytes( data );
        }
    }

    public Clob getClob( int column ) throws SQLException {
        // Other types are wrapped from their text, so a number gives its plain decimal string as a
        // Clob.
        if( typeOf( column ) == 112 ) {
            byte[] data = getColumnBytes( column );
            return data == null ? null : OraDriver.exceptionFactory.createClob( connection, data, tableName, columns.getColumnName( column - 1 ), null );
        }
        String s = getString( column );
        return s == null ? null : OraDriver.exceptionFactory.createClobFromString( s );
    }

    public Ref getRef( int column ) throws SQLException {
        connection.unsupported( "getRef( int )" );
        return null;
    }

    public Array getArray( int column ) throws SQLException {
        connection.unsupported( "getArray( int )" );
        return null;
    }

    public URL getURL( int column ) throws SQLException {
        connection.unsupported( "getURL( int )" );
        return null;
    }

    public String getString( String columnLabel ) throws SQLException {
        // Each label overload maps the label through findColumn and calls the index version, so an
        // unknown label fails with state 42S22 before any value is read.
        return getString( findColumn( columnLabel ) );
    }

    public boolean getBoolean( String columnLabel ) throws SQLException {
        return getBoolean( findColumn( columnLabel ) );
    }

    public byte getByte( String columnLabel ) throws SQLException {
        return getByte( findColumn( columnLabel ) );
    }

    public short getShort( String columnLabel ) throws SQLException {
        return getShort( findColumn( columnLabel ) );
    }

    public int getInt( String columnLabel ) throws SQLException {
        return getInt( findColumn( columnLabel ) );
    }

    public long getLong( String columnLabel ) throws SQLException {
        return getLong( findColumn( columnLabel ) );
    }

    public float getFloat( String columnLabel ) throws SQLException {
        return getFloat( findColumn( columnLabel ) );
    }

    public double getDouble( String columnLabel ) throws SQLException {
        return getDouble( findColumn( columnLabel ) );
    }

    public BigDecimal getBigDecimal( String columnLabel, int scale ) throws SQLException {
        return getBigDecimal( findColumn( columnLabel ), scale );
    }

    public BigDecimal getBigDecimal( String columnLabel ) throws SQLException {
        return getBigDecimal( findColumn( columnLabel ) );
    }

    public byte[] getBytes( String columnLabel ) throws SQLException {
        return getBytes( findColumn( columnLabel ) );
    }

    public Date getDate( String columnLabel ) throws SQLException {
        return getDate( findColumn( columnLabel ) );
    }

    public Time getTime( String columnLabel ) throws SQLException {
        return getTime( findColumn( columnLabel ) );
    }

    public Timestamp getTimestamp( String columnLabel ) throws SQLException {
        return getTimestamp( findColumn( columnLabel ) );
    }

    public Date getDate( String columnLabel, Calendar cal ) throws SQLException {
        return getDate( findColumn( columnLabel ), cal );
    }

    public Time getTime( String columnLabel, Calendar cal ) throws SQLException {
        return getTime( findColumn( columnLabel ), cal );
    }

    public Timestamp getTimestamp( String columnLabel, Calendar cal ) throws SQLException {
        return getTimestamp( findColumn( columnLabel ), cal );
    }

    public InputStream getAsciiStream( String columnLabel ) throws SQLException {
        return getAsciiStream( findColumn( columnLabel ) );
    }

    public InputStream getUnicodeStream( String columnLabel ) throws SQLException {
        return getUnicodeStream( findColumn( columnLabel ) );
    }

    public InputStream getBinaryStream( String columnLabel ) throws SQLException {
        return getBinaryStream( findColumn( columnLabel ) );
    }

    public Reader getCharacterStream( String columnLabel ) throws SQLException {
        return getCharacterStream( findColumn( columnLabel ) );
    }

    public Object getObject( String columnLabel ) throws SQLException {
        return getObject( findColumn( columnLabel ) );
    }

    public Object getObject( String columnLabel, Map map ) throws SQLException {
        return getObject( findColumn( columnLabel ), map );
    }

    public Ref getRef( String columnLabel ) throws SQLException {
        return getRef( findColumn( columnLabel ) );
    }

    public Blob getBlob( String columnLabel ) throws SQLException {
        return getBlob( findColumn( columnLabel ) );
    }

    public Clob getClob( String columnLabel ) throws SQLException {
        return getClob( findColumn( columnLabel ) );
    }

    public Array getArray( String columnLabel ) throws SQLException {
        return getArray( findColumn( columnLabel ) );
    }

    public URL getURL( String columnLabel ) throws SQLException {
        return getURL( findColumn( columnLabel ) );
    }

    /**
     * Returns the 1-based index of the column.
     */
    public int findColumn( String columnLabel ) throws SQLException {
        // columns answers with a 0-based index, negative when the label is absent; adding one
        // gives JDBC's 1-based index.
        int idx = columns.findColumn( columnLabel );
        if( idx < 0 ) {
            throw OraDriver.exceptionFactory.createConnectionStateError( connection, "Invalid column name. <" + columnLabel + ">", "42S22" );
        }
        return idx + 1;
    }

    // ---------------------------------------------------------------------------------------
    // Set properties and position
    // ---------------------------------------------------------------------------------------

    public SQLWarning getWarnings() {
        return warnings;
    }

    public void clearWarnings() {
        warnings = null;
    }

    public String getCursorName() throws SQLException {
        // Passes the method's name to notSupported.
        connection.notSupported( "getCursorName()" );
        return null;
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        // Built over the same columns object, so it needs no current row, only an open set.
        return (ResultSetMetaData)OraDriver.exceptionFactory.createTransactionHandle( connection, columns );
    }

    public Statement getStatement() {
        return statement;
    }

    public int getType() {
        return resultSetType;
    }

    public int getConcurrency() {
        return resultSetConcurrency;
    }

    public void setFetchDirection( int direction ) throws SQLException {
        // Only FETCH_FORWARD is accepted, which is also the one direction getFetchDirection
        // reports.
        if( direction != ResultSet.FETCH_FORWARD ) {
            connection.notSupported( "setFetchDirection( int )" );
        }
    }

    public int getFetchDirection() {
        return ResultSet.FETCH_FORWARD;
    }

    /**
     * 0 takes the fetch size of the statement.
     */
    public void setFetchSize( int rows ) throws SQLException {
        // A negative size throws; 0 reverts to the statement's fetch size; the new size applies
        // from the next fetch, the current batch stays as it is.
        if( rows < 0 ) {
            throw OraDriver.exceptionFactory.createConnectionMessageError( connection, "Invalid negative parameter. <" + rows + ">" );
        }
        fetchSize = rows == 0 ? statement.fetchSize : rows;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public boolean isBeforeFirst() throws SQLException {
        // firstRow 0 limits this to the first batch; an empty result with a drained cursor is not
        // before first.
        return firstRow == 0 && currentRow < 0 && ( more || rows.size() > 0 );
    }

    public boolean isAfterLast() throws SQLException {
        // rowCount > 0 keeps an empty result from counting as after last.
        return !more && rowCount > 0 && currentRow >= rows.size();
    }

    public boolean isFirst() throws SQLException {
        // firstRow 0 means the first batch, so index 0 there is the first row of the whole result.
        return onRow && firstRow == 0 && currentRow == 0;
    }

    public boolean isLast() throws SQLException {
        // Known only once the cursor is drained: on the last row of a batch while more is still
        // true this gives false.
        return onRow && !more && currentRow == rows.size() - 1;
    }

    public int getRow() throws SQLException {
        // With fetchSize 256, the third row of the second batch has firstRow 256 and currentRow 2,
        // giving row 259.
        return onRow ? firstRow + currentRow + 1 : 0;
    }

    private SQLException forwardOnly() {
        // Each scroll and backward method throws this; only next moves the cursor.
        return OraDriver.exceptionFactory.createConnectionMessageError( connection, "The ResultSet is forward only." );
    }

    public void beforeFirst() throws SQLException {
        throw forwardOnly();
    }

    public void afterLast() throws SQLException {
        throw forwardOnly();
    }

    public boolean first() throws SQLException {
        throw forwardOnly();
    }

    public boolean last() throws SQLException {
        throw forwardOnly();
    }

    public boolean absolute( int row ) throws SQLException {
        throw forwardOnly();
    }

    public boolean relative( int rows ) throws SQLException {
        throw forwardOnly();
    }

    public boolean previous() throws SQLException {
        throw forwardOnly();
    }

    public boolean rowUpdated() {
        // Rows of this class never change, so each of these three is false.
        return false;
    }

    public boolean rowInserted() {
        return false;
    }

    public boolean rowDeleted() {
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Updates; the updatable subclasses override the methods with a column index
    // ---------------------------------------------------------------------------------------

    private SQLException notUpdatable() {
        // Every update method with a column index throws this in this class; the label overloads
        // reach it through findColumn first.
        return OraDriver.exceptionFactory.createConnectionMessageError( connection, "This resultset is not updatable." );
    }

    public void updateNull( int column ) throws SQLException {
        throw notUpdatable();
    }

    public void updateBoolean( int column, boolean x ) throws SQLException {
        throw notUpdatable();
    }

    public void updateByte( int column, byte x ) throws SQLException {
        throw notUpdatable();
    }

    public void updateShort( int column, short x ) throws SQLException {
        throw notUpdatable();
    }

    public void updateInt( int column, int x ) throws SQLException {
        throw notUpdatable();
    }

    public void updateLong( int column, long x ) throws SQLException {
        throw notUpdatable();
    }

    public void updateFloat( int column, float x ) throws SQLException {
        throw notUpdatable();
    }

    public void updateDouble( int column, double x ) throws SQLException {
        throw notUpdatable();
    }

    public void updateBigDecimal( int column, BigDecimal x ) throws SQLException {
        throw notUpdatable();
    }

    public void updateString( int column, String x ) throws SQLException {
        throw notUpdatable();
    }

    public void updateBytes( int column, byte[] x ) throws SQLException {
        throw notUpdatable();
    }

    public void updateDate( int column, Date x ) throws SQLException {
        throw notUpdatable();
    }

    public void updateTime( int column, Time x ) throws SQLException {
        throw notUpdatable();
    }

    public void updateTimestamp( int column, Timestamp x ) throws SQLException {
        throw notUpdatable();
    }

    public void updateAsciiStream( int column, InputStream x, int length ) throws SQLException {
        throw notUpdatable();
    }

    public void updateBinaryStream( int column, InputStream x, int length ) throws SQLException {
        throw notUpdatable();
    }

    public void updateCharacterStream( int column, Reader x, int length ) throws SQLException {
        throw notUpdatable();
    }

    public void updateObject( int column, Object x, int scaleOrLength ) throws SQLException {
        throw notUpdatable();
    }

    public void updateObject( int column, Object x ) throws SQLException {
        throw notUpdatable();
    }

    public void updateRef( int column, Ref x ) throws SQLException {
        throw notUpdatable();
    }

    public void updateBlob( int column, Blob x ) throws SQLException {
        throw notUpdatable();
    }

    public void updateClob( int column, Clob x ) throws SQLException {
        throw notUpdatable();
    }

    public void updateArray( int column, Array x ) throws SQLException {
        throw notUpdatable();
    }

    public void insertRow() throws SQLException {
        throw notUpdatable();
    }

    public void updateRow() throws SQLException {
        throw notUpdatable();
    }

    public void deleteRow() throws SQLException {
        throw notUpdatable();
    }

    public void refreshRow() throws SQLException {
        throw notUpdatable();
    }

    public void cancelRowUpdates() throws SQLException {
        throw notUpdatable();
    }

    public void moveToInsertRow() throws SQLException {
        throw notUpdatable();
    }

    public void moveToCurrentRow() throws SQLException {
        throw notUpdatable();
    }

    public void updateNull( String columnLabel ) throws SQLException {
        // The label overloads delegate to the index methods, so a subclass that overrides those
        // gets the label versions as well.
        updateNull( findColumn( columnLabel ) );
    }

    public void updateBoolean( String columnLabel, boolean x ) throws SQLException {
        updateBoolean( findColumn( columnLabel ), x );
    }

    public void updateByte( String columnLabel, byte x ) throws SQLException {
        updateByte( findColumn( columnLabel ), x );
    }

    public void updateShort( String columnLabel, short x ) throws SQLException {
        updateShort( findColumn( columnLabel ), x );
    }

    public void updateInt( String columnLabel, int x ) throws SQLException {
        updateInt( findColumn( columnLabel ), x );
    }

    public void updateLong( String columnLabel, long x ) throws SQLException {
        updateLong( findColumn( columnLabel ), x );
    }

    public void updateFloat( String columnLabel, float x ) throws SQLException {
        updateFloat( findColumn( columnLabel ), x );
    }

    public void updateDouble( String columnLabel, double x ) throws SQLException {
        updateDouble( findColumn( columnLabel ), x );
    }

    public void updateBigDecimal( String columnLabel, BigDecimal x ) throws SQLException {
        updateBigDecimal( findColumn( columnLabel ), x );
    }

    public void updateString( String columnLabel, String x ) throws SQLException {
        updateString( findColumn( columnLabel ), x );
    }

    public void updateBytes( String columnLabel, byte[] x ) throws SQLException {
        updateBytes( findColumn( columnLabel ), x );
    }

    public void updateDate( String columnLabel, Date x ) throws SQLException {
        updateDate( findColumn( columnLabel ), x );
    }

    public void updateTime( String columnLabel, Time x ) throws SQLException {
        updateTime( findColumn( columnLabel ), x );
    }

    public void updateTimestamp( String columnLabel, Timestamp x ) throws SQLException {
        updateTimestamp( findColumn( columnLabel ), x );
    }

    public void updateAsciiStream( String columnLabel, InputStream x, int length ) throws SQLException {
        updateAsciiStream( findColumn( columnLabel ), x, length );
    }

    public void updateBinaryStream( String columnLabel, InputStream x, int length ) throws SQLException {
        updateBinaryStream( findColumn( columnLabel ), x, length );
    }

    public void updateCharacterStream( String columnLabel, Reader reader, int length ) throws SQLException {
        updateCharacterStream( findColumn( columnLabel ), reader, length );
    }

    public void updateObject( String columnLabel, Object x, int scaleOrLength ) throws SQLException {
        updateObject( findColumn( columnLabel ), x, scaleOrLength );
    }

    public void updateObject( String columnLabel, Object x ) throws SQLException {
        updateObject( findColumn( columnLabel ), x );
    }

    public void updateRef( String columnLabel, Ref x ) throws SQLException {
        updateRef( findColumn( columnLabel ), x );
    }

    public void updateBlob( String columnLabel, Blob x ) throws SQLException {
        updateBlob( findColumn( columnLabel ), x );
    }

    public void updateClob( String columnLabel, Clob x ) throws SQLException {
        updateClob( findColumn( columnLabel ), x );
    }

    public void updateArray( String columnLabel, Array x ) throws SQLException {
        updateArray( findColumn( columnLabel ), x );
    }

    /**
     * Throws the given throwable without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T {
        // The cast to the type parameter is erased, so a checked exception leaves methods that do
        // not declare it; the RuntimeException return type lets callers write throw rethrow(e).
        throw (T)thrown;
    }
}
