/*
 * Checks TdsResultSet over rows it holds itself. rows() lays the cells of six columns end to end
 * in one buffer and registers each cell with addValue as an offset and a length, so every getter
 * has to decode the raw bytes. The navigation tests move the cursor over those three rows, and the
 * conversion tests read each cell through several getters. Further tests cover a cell split across
 * two buffers, a bigint beyond double precision, the client info list, a response split into
 * packets and a cursor's fetch size.
 */
package com.inet.tds;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

/**
 * Navigation and value conversion of the driver's result set over the rows it holds itself. The result set is
 * filled as TdsConnection fills it from a response: column descriptions, then each cell as offset and length
 * in the packet buffer (length -1 for NULL).
 */
class ResultSetTest {

    /**
     * Builds a column description with only name, type code, byte length and scale set; every
     * other field keeps the default of a new TdsColumn.
     */
    private static TdsColumn column( String name, int type, int length, int scale ) {
        TdsColumn column = new TdsColumn();
        column.name = name;
        column.type = type;
        column.length = length;
        column.scale = scale;
        return column;
    }

    /**
     * Writes the low length bytes of value, least significant first, and drops any higher bits;
     * intLE(300, 4) gives {44, 1, 0, 0}.
     */
    private static byte[] intLE( long value, int length ) {
        byte[] b = new byte[length];
        for( int i = 0; i < length; i++ ) {
            b[i] = (byte)(value >> (8 * i));
        }
        return b;
    }

    /** money: the high 4 bytes first, each half little-endian */
    private static byte[] money( long value ) {
        byte[] b = new byte[8];
        // For money(125000) the high half is 0, so bytes 0 to 3 are zero and bytes 4 to 7 are {72,
        // 232, 1, 0}; read at scale 4 this is 12.5.
        System.arraycopy( intLE( value >> 32, 4 ), 0, b, 0, 4 );
        System.arraycopy( intLE( value, 4 ), 0, b, 4, 4 );
        return b;
    }

    /**
     * Three rows of ID int, NAME varchar, PRICE decimal(5,2), RATE float, COST money, DAY datetime; the last row
     * is all NULL.
     */
    private static TdsResultSet rows() throws SQLException {
        TdsConnection con = TdsDriver.factory.createConnection( new TdsDriver() );
        TdsResultSet rs = TdsDriver.factory.createResultSet( TdsDriver.factory.createStatement( con ) );
        // Type codes with the byte lengths and scales of the cells below, as the doc comment names
        // them; the third column is spelled "Price" so that the lookups by name must ignore case.
        rs.columnInfo.columns = new TdsColumn[] { column( "ID", 38, 4, 0 ), column( "NAME", 167, 20, 0 ),
                        column( "Price", 106, 5, 2 ), column( "RATE", 62, 8, 0 ), column( "COST", 60, 8, 4 ),
                        column( "DAY", 61, 8, 3 ) };
        // Six cells per row, row after row. A decimal cell is a sign byte and then its digits: 1
        // and 150 at scale 2 read as 1.50, while 0 and 225 read as -2.25. A datetime cell has a
        // day count in its low half, where 36524 reads as 2000-01-01. Its high half counts 1/300
        // seconds, so 300 * 3600 in that half is one hour.
        byte[][] cells = { intLE( 1, 4 ), "apple".getBytes(), { 1, (byte)150, 0, 0, 0 },
                        intLE( Double.doubleToLongBits( 2.5 ), 8 ), money( 125000 ), intLE( 36524, 8 ),
                        intLE( 300, 4 ), "17".getBytes(), { 0, (byte)225, 0, 0, 0 },
                        intLE( Double.doubleToLongBits( -0.5 ), 8 ), money( -10000 ), intLE( 36525 + (300L * 3600 << 32), 8 ),
                        null, null, null, null, null, null };
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        // The offset is taken before writing, so a null cell gets the offset of the next cell,
        // adds no bytes, and is marked NULL by its length of -1.
        int[] offsets = new int[cells.length];
        for( int i = 0; i < cells.length; i++ ) {
            offsets[i] = packet.size();
            if( cells[i] != null ) {
                packet.write( cells[i], 0, cells[i].length );
            }
        }
        // All cells share this one array, as one packet would hold them.
        byte[] buffer = packet.toByteArray();
        for( int i = 0; i < cells.length; i++ ) {
            // Cells are added in row order, and the result set splits them into rows by its column
            // count: 18 cells over 6 columns give 3 rows.
            rs.addValue( offsets[i], cells[i] == null ? -1 : cells[i].length, buffer );
        }
        return rs;
    }

    @Test
    void navigatesOverItsRows() throws SQLException {
        TdsResultSet rs = rows();
        assertSame( rs, rs.getObject( -1234 ) );
        assertTrue( rs.isBeforeFirst() );
        assertTrue( rs.next() );
        assertEquals( 1, rs.getRow() );
        assertTrue( rs.next() );
        assertTrue( rs.next() );
        // A fourth next() returns false and leaves the cursor after the last row.
        assertFalse( rs.next() );
        assertTrue( rs.isAfterLast() );

        // absolute, first, last and relative(1) are all accepted on this set; of the moves tried
        // here, only previous() is refused.
        assertTrue( rs.absolute( 2 ) );
        assertEquals( 300, rs.getInt( 1 ) );
        // A negative position counts from the end, so -1 is row 3 of 3.
        assertTrue( rs.absolute( -1 ) );
        assertEquals( 3, rs.getRow() );
        assertTrue( rs.isLast() );
        assertTrue( rs.first() );
        assertTrue( rs.isFirst() );
        assertTrue( rs.relative( 1 ) );
        assertEquals( "17", rs.getString( "name" ) );
        assertTrue( rs.last() );
        assertEquals( 3, rs.getRow() );

        // Position 0 names no row and is refused with S1009 instead of moving before the first
        // row.
        assertEquals( "S1009", assertThrows( SQLException.class, () -> rs.absolute( 0 ) ).getSQLState() );
        // a result set that the statement did not open as scrollable only moves forward
        assertEquals( "01000", assertThrows( SQLException.class, rs::previous ).getSQLState() );
    }

    @Test
    void movesPastTheEndsAndReportsNoRow() throws SQLException {
        TdsResultSet rs = rows();
        // With only 3 rows, absolute(4) returns false and leaves the cursor after the last row.
        assertFalse( rs.absolute( 4 ) );
        assertTrue( rs.isAfterLast() );
        // Setting the field by hand makes the set scrollable, and a backward relative move needs
        // that: from row 2, relative(-1) reaches row 1.
        rs.resultSetType = java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE;
        assertTrue( rs.absolute( 2 ) );
        assertTrue( rs.relative( -1 ) );
        assertEquals( 1, rs.getRow() );
        // From row 1, a move of 3 would reach row 4 of 3, so it returns false and leaves the
        // cursor after the last row.
        assertFalse( rs.relative( 3 ) );
        assertTrue( rs.isAfterLast() );

        TdsResultSet empty = TdsDriver.factory.createResultSet( TdsDriver.factory.createStatement( TdsDriver.factory.createConnection( new TdsDriver() ) ) );
        empty.columnInfo.columns = new TdsColumn[] { column( "ID", 38, 4, 0 ) };
        // With columns but no cells there is no row, so last() has nowhere to go.
        assertFalse( empty.last() );
    }

    @Test
    void convertsTheStoredValues() throws SQLException {
        TdsResultSet rs = rows();
        assertTrue( rs.next() );
        assertEquals( 1, rs.getInt( 1 ) );
        assertEquals( "1", rs.getString( 1 ) );
        assertEquals( "apple", rs.getString( 2 ) );
        // Scale 2 applied to 150 gives 1.50 with its trailing zero; getLong drops the fraction and
        // returns 1.
        assertEquals( new BigDecimal( "1.50" ), rs.getBigDecimal( 3 ) );
        assertEquals( 1, rs.getLong( 3 ) );
        assertEquals( 2.5, rs.getDouble( 4 ) );
        // 125000 at the money scale of 4 is 12.5, and getObject keeps all four decimals, as
        // 12.5000.
        assertEquals( 12.5, rs.getDouble( 5 ) );
        assertEquals( new BigDecimal( "12.5000" ), rs.getObject( 5 ) );
        assertEquals( Timestamp.valueOf( "2000-01-01 00:00:00" ), rs.getTimestamp( 6 ) );
        assertEquals( "2000-01-01", rs.getDate( 6 ).toString() );
        // A target class makes getObject convert the int cell to a Long.
        assertEquals( Long.valueOf( 1 ), rs.getObject( 1, Long.class ) );

        assertTrue( rs.next() );
        // narrowing clamps instead of wrapping
        assertEquals( 127, rs.getByte( 1 ) );
        assertEquals( 300, rs.getShort( 1 ) );
        // The varchar cell holds "17", and getInt parses it as a number.
        assertEquals( 17, rs.getInt( 2 ) );
        // -2.25 becomes -2, so the fraction is cut toward zero; flooring would give -3.
        assertEquals( -2, rs.getLong( 3 ) );
        assertEquals( -2.25, rs.getDouble( 3 ) );
        assertEquals( -0.5f, rs.getFloat( 4 ) );
        // -10000 at scale 4 is -1.0.
        assertEquals( -1.0, rs.getDouble( 5 ) );
        assertEquals( Timestamp.valueOf( "2000-01-02 01:00:00" ), rs.getTimestamp( 6 ) );
        // getTime keeps only the time of day: 1,080,000 ticks of 1/300 second are 3600 seconds.
        assertEquals( "01:00:00", rs.getTime( 6 ).toString() );
    }

    @Test
    void readsABigintAboveTwoToTheFiftyThirdExactly() throws SQLException {
        TdsResultSet rs = TdsDriver.factory.createResultSet( TdsDriver.factory.createStatement( TdsDriver.factory.createConnection( new TdsDriver() ) ) );
        rs.columnInfo.columns = new TdsColumn[] { column( "N", 127, 8, 0 ) };
        // 9007199254740993 is 2^53 + 1, which no double can hold, so an exact BigDecimal shows the
        // value is not read through a double; with scale 2 the same value gains two zero decimals.
        byte[] cell = intLE( 9007199254740993L, 8 );
        rs.addValue( 0, cell.length, cell );
        assertTrue( rs.next() );
        assertEquals( new BigDecimal( "9007199254740993" ), rs.getBigDecimal( 1 ) );
        assertEquals( new BigDecimal( "9007199254740993.00" ), rs.getBigDecimal( 1, 2 ) );
    }

    @Test
    void readsADecimalThatCrossesAPacketBorder() throws SQLException {
        // decimal(5,2) 123.45 starts at offset 3 of the first packet and goes on at offset 0 of the
        // next one, where the int that follows it is read from too
        TdsResultSet rs = TdsDriver.factory.createResultSet( TdsDriver.factory.createStatement( TdsDriver.factory.createConnection( new TdsDriver() ) ) );
        rs.columnInfo.columns = new TdsColumn[] { column( "PRICE", 106, 5, 2 ), column( "ID", 38, 4, 0 ) };
        // This buffer holds only the first two bytes of the cell, the sign 1 and the low digit
        // byte 0x39, at offsets 3 and 4; the other three bytes come from the next buffer.
        rs.addValue( 3, 5, new byte[] { 9, 9, 9, 1, 0x39 } );
        // The next buffer begins with the rest of the cell, 0x30, 0, 0, so the digits are 0x3039 =
        // 12345, which is 123.45 at scale 2; the int cell is read at offset 3 of this same buffer
        // and gives 7.
        rs.addValue( 3, 4, new byte[] { 0x30, 0, 0, 7, 0, 0, 0 } );
        assertTrue( rs.next() );
        assertEquals( new BigDecimal( "123.45" ), rs.getBigDecimal( 1 ) );
        assertEquals( 123, rs.getLong( 1 ) );
        assertEquals( 7, rs.getInt( 2 ) );
    }

    @Test
    void readsNullCellsAndRefusesWrongPositionsAndNames() throws SQLException {
        TdsResultSet rs = rows();
        // Before the first next() no row is current, so reading a column is refused with S1109.
        assertEquals( "S1109", assertThrows( SQLException.class, () -> rs.getInt( 1 ) ).getSQLState() );
        assertTrue( rs.absolute( 3 ) );
        // In the all-NULL row the numeric getters return 0 and set wasNull, while the object
        // getters return null.
        assertEquals( 0, rs.getInt( 1 ) );
        assertTrue( rs.wasNull() );
        assertNull( rs.getString( 2 ) );
        assertTrue( rs.wasNull() );
        assertNull( rs.getBigDecimal( 3 ) );
        assertEquals( 0.0, rs.getDouble( 5 ) );
        assertNull( rs.getTimestamp( 6 ) );

        // The column is named "Price", so the lookup ignores case, but a prefix of a name matches
        // nothing.
        assertEquals( 3, rs.findColumn( "PRICE" ) );
        assertEquals( "S0022", assertThrows( SQLException.class, () -> rs.findColumn( "PRIC" ) ).getSQLState() );
        // There are only 6 columns, so index 7 is refused with S1002.
        assertEquals( "S1002", assertThrows( SQLException.class, () -> rs.getInt( 7 ) ).getSQLState() );
    }

    @Test
    void theClientInfoListWalksBackwardsFromAfterTheLastRow() throws SQLException {
        TdsDriver driver = new TdsDriver();
        TdsConnection con = TdsDriver.factory.createConnection( driver );
        // This result set is built by the metadata object itself, not filled through addValue.
        ResultSet rs = TdsDriver.factory.createMetaData( driver, con ).getClientInfoProperties();
        int rows = 0;
        while( rs.next() ) {
            rows++;
        }
        // A further next() at the end still returns false.
        assertFalse( rs.next() );
        rs.afterLast();
        int back = 0;
        // Counts the same rows walking backwards; previous() works on this set, unlike on the set
        // from rows().
        while( rs.previous() ) {
            back++;
        }
        assertEquals( rows, back );
        assertTrue( rs.isBeforeFirst() );
    }

    @Test
    void aResponseSplitIntoPacketsReadsAsOneStream() throws IOException {
        // two TDS packets: an 8-byte header (type 4, length with header, big-endian), then the payload
        byte[] wire = { 4, 0, 0, 11, 0, 0, 1, 0, 'a', 'b', 'c', 4, 1, 0, 10, 0, 0, 1, 0, 'd', 'e' };
        // The first header gives a length of 11, so 3 payload bytes follow; the second gives 10,
        // so 2 follow. Reading 5 bytes therefore has to cross from the first packet into the
        // second.
        PacketInputStream in = new PacketInputStream( new ByteArrayInputStream( wire ),
                        new PacketOutputStream( null, new ByteArrayOutputStream() ) );
        byte[] data = new byte[5];
        new DataInputStream( in ).readFully( data );
        assertEquals( "abcde", new String( data, StandardCharsets.US_ASCII ) );
    }

    @Test
    void aServerCursorFetchesWithTheFetchSizeOfItsStatement() throws SQLException {
        // sp_cursorfetch asks for this many rows at a time; 0 would return none
        TdsResultSet rs = rows();
        // The cursor handle is passed as an Integer; when the statement has no fetch size set, the
        // result set uses 100.
        rs.initCursor( Integer.valueOf( 1 ) );
        assertEquals( 100, rs.getFetchSize() );
        TdsResultSet set = rows();
        // A fetch size set on the statement before initCursor is used in place of 100.
        set.statement.setFetchSize( 20 );
        set.initCursor( Integer.valueOf( 2 ) );
        assertEquals( 20, set.getFetchSize() );
    }
}
