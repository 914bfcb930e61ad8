/*
 * Checks LOB, SQLXML and ROWID handling against a shared OracleStandIn server and the DOC table
 * from start. Tests that insert use their own IDs, so rows never collide: writeReadStreamAndChange
 * uses 1 and 2, rowId 3, emptyLobAndBadPosition 5, partialBinaryStream 6 and asciiStreamHighBytes
 * 7. Changes through locators run with autocommit off on a row selected FOR UPDATE and are
 * committed before they are read back. The memory tests never touch the server.
 */
package com.inet.ora;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLXML;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ora.OracleStandIn;

/**
 * Job 4: CLOBs and BLOBs made by createClob and createBlob or given as streams are written, read
 * back with their length from the server, in parts and as streams, and changed on the server
 * through their locators; SQLXML is written and read; a ROWID is read and bound again.
 */
class LobTest {

    private static OracleStandIn server;
    private static Connection con;

    @BeforeAll
    static void start() throws Exception {
        server = new OracleStandIn( 0, "XE", "scott", "tiger" );
        con = DriverManager.getConnection( "jdbc:inetora:127.0.0.1:" + server.getPort() + ":XE", "scott", "tiger" );
        con.createStatement().executeUpdate( "CREATE TABLE DOC (ID NUMBER(10) PRIMARY KEY, TEXT CLOB, DATA BLOB, XML CLOB)" );
    }

    @AfterAll
    static void stop() throws Exception {
        con.close();
        server.close();
    }

    /**
     * Byte i is i*7 cut to 8 bits, so values wrap and the pattern repeats every 256 bytes,
     * starting 0, 7, 14.
     */
    private static byte[] bytes( int length ) {
        byte[] data = new byte[length];
        for( int i = 0; i < length; i++ ) {
            data[i] = (byte)( i * 7 );
        }
        return data;
    }

    @Test
    void writeReadStreamAndChange() throws Exception {
        Clob clob = con.createClob();
        clob.setString( 1, "hello world" );
        Blob blob = con.createBlob();
        blob.setBytes( 1, bytes( 10 ) );
        SQLXML xml = con.createSQLXML();
        xml.setString( "<a>1</a>" );
        PreparedStatement insert = con.prepareStatement( "INSERT INTO DOC (ID, TEXT, DATA, XML) VALUES (?, ?, ?, ?)" );
        insert.setInt( 1, 1 );
        insert.setClob( 2, clob );
        insert.setBlob( 3, blob );
        insert.setSQLXML( 4, xml );
        insert.executeUpdate();
        // 5003 characters and 70000 bytes, written through the stream setters with their lengths
        // and compared in full when read back.
        String longText = "x".repeat( 5000 ) + "end";
        byte[] longData = bytes( 70000 );
        insert.setInt( 1, 2 );
        insert.setCharacterStream( 2, new StringReader( longText ), longText.length() );
        insert.setBinaryStream( 3, new ByteArrayInputStream( longData ), longData.length );
        // The XML column of row 2 is left NULL.
        insert.setNull( 4, java.sql.Types.CLOB );
        insert.executeUpdate();
        insert.close();

        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery( "SELECT ID, TEXT, DATA, XML FROM DOC ORDER BY ID" );
        assertTrue( rs.next() );
        Clob text = rs.getClob( 2 );
        assertEquals( 11, text.length() );
        // getSubString is 1-based: position 7 starts at world, and position finds it there too.
        assertEquals( "world", text.getSubString( 7, 5 ) );
        assertEquals( 7, text.position( "world", 1 ) );
        Blob data = rs.getBlob( 3 );
        assertEquals( 10, data.length() );
        // Position 3 is index 2, so 3 bytes cover indexes 2 to 4.
        assertArrayEquals( Arrays.copyOfRange( bytes( 10 ), 2, 5 ), data.getBytes( 3, 3 ) );
        // The SQLXML stored in a CLOB column comes back as the same text.
        assertEquals( "<a>1</a>", rs.getSQLXML( 4 ).getString() );
        assertTrue( rs.next() );
        Clob longClob = rs.getClob( 2 );
        assertEquals( longText.length(), longClob.length() );
        Reader reader = longClob.getCharacterStream();
        StringBuilder read = new StringBuilder();
        // read returns -1 at the end, which stops the loop.
        for( int c = reader.read(); c >= 0; c = reader.read() ) {
            read.append( (char)c );
        }
        assertEquals( longText, read.toString() );
        InputStream in = rs.getBlob( 3 ).getBinaryStream();
        assertArrayEquals( longData, in.readAllBytes() );
        rs.close();

        // a LOB of a locked row is changed on the server through its locator
        con.setAutoCommit( false );
        // Autocommit is off before this query, so the row lock of FOR UPDATE lasts until commit.
        // At commit the locator changes become visible to the next query.
        rs = st.executeQuery( "SELECT TEXT, DATA FROM DOC WHERE ID = 1 FOR UPDATE" );
        assertTrue( rs.next() );
        // Overwrites the first five characters, giving HELLO world with the length unchanged.
        rs.getClob( 1 ).setString( 1, "HELLO" );
        Blob locked = rs.getBlob( 2 );
        // Writes at positions 11 and 12, just past the 10 bytes, so the BLOB grows to 12;
        // truncating to 12 then keeps everything.
        locked.setBytes( 11, new byte[] { 1, 2 } );
        locked.truncate( 12 );
        rs.close();
        con.commit();
        con.setAutoCommit( true );
        rs = st.executeQuery( "SELECT TEXT, DATA FROM DOC WHERE ID = 1" );
        assertTrue( rs.next() );
        assertEquals( "HELLO world", rs.getString( 1 ) );
        // The original 10 bytes padded to 12, with the two written bytes at indexes 10 and 11.
        byte[] expected = Arrays.copyOf( bytes( 10 ), 12 );
        expected[10] = 1;
        expected[11] = 2;
        assertArrayEquals( expected, rs.getBytes( 2 ) );
        rs.close();
        st.close();
    }

    /**
     * An in-memory BLOB finds a pattern where a partial match began one byte earlier, and writing
     * inside the value returns the number of bytes written.
     */
    @Test
    void memoryBlobSearchAndWrite() throws Exception {
        Blob blob = con.createBlob();
        blob.setBytes( 1, new byte[] { 1, 1, 2, 3 } );
        // At position 1 the first 1 matches but the next 1 is not 2. The search must retry from
        // position 2, where 1, 2 matches.
        assertEquals( 2, blob.position( new byte[] { 1, 2 }, 1 ) );
        // Overwrites positions 2 and 3 of four, so the length stays 4.
        assertEquals( 2, blob.setBytes( 2, new byte[] { 5, 6 } ) );
        assertArrayEquals( new byte[] { 1, 5, 6, 3 }, blob.getBytes( 1, 4 ) );
    }

    /**
     * A partial stream of a server BLOB ends after the requested length.
     */
    @Test
    void partialBinaryStream() throws Exception {
        Statement st = con.createStatement();
        // The literal holds the same eight bytes that bytes(8) produces, 00, 07, 0E and so on up
        // to 31.
        st.executeUpdate( "INSERT INTO DOC (ID, DATA) VALUES (6, X'00070E151C232A31')" );
        ResultSet rs = st.executeQuery( "SELECT DATA FROM DOC WHERE ID = 6" );
        assertTrue( rs.next() );
        // Starting at position 3 with length 4 covers indexes 2 to 5; available reports those 4
        // bytes and the stream ends after them.
        InputStream in = rs.getBlob( 1 ).getBinaryStream( 3, 4 );
        assertEquals( 4, in.available() );
        assertArrayEquals( Arrays.copyOfRange( bytes( 8 ), 2, 6 ), in.readAllBytes() );
        in.close();
        rs.close();
        st.close();
    }

    /**
     * Bytes of 0x80 and above written through the ascii stream of a server CLOB are stored as the
     * Latin-1 characters of those bytes.
     */
    @Test
    void asciiStreamHighBytes() throws Exception {
        Statement st = con.createStatement();
        st.executeUpdate( "INSERT INTO DOC (ID, TEXT) VALUES (7, 'abc')" );
        con.setAutoCommit( false );
        ResultSet rs = st.executeQuery( "SELECT TEXT FROM DOC WHERE ID = 7 FOR UPDATE" );
        assertTrue( rs.next() );
        // Writing starts at position 2, so the two bytes replace b and c and the text stays three
        // characters long.
        java.io.OutputStream out = rs.getClob( 1 ).setAsciiStream( 2 );
        out.write( new byte[] { (byte)0xE9, (byte)0xFC } );
        out.close();
        rs.close();
        con.commit();
        con.setAutoCommit( true );
        rs = st.executeQuery( "SELECT TEXT FROM DOC WHERE ID = 7" );
        assertTrue( rs.next() );
        assertEquals( "a\u00e9\u00fc", rs.getString( 1 ) );
        rs.close();
        st.close();
    }

    /**
     * Writing inside an in-memory CLOB returns the number of characters written.
     */
    @Test
    void memoryClobWriteCount() throws Exception {
        Clob clob = con.createClob();
        clob.setString( 1, "hello world" );
        // Replaces positions 2 to 4 and returns the 3 characters written.
        assertEquals( 3, clob.setString( 2, "ELL" ) );
        assertEquals( "hELLo world", clob.getSubString( 1, 11 ) );
    }

    @Test
    void rowId() throws Exception {
        Statement st = con.createStatement();
        st.executeUpdate( "INSERT INTO DOC (ID) VALUES (3)" );
        ResultSet rs = st.executeQuery( "SELECT ROWID, ID FROM DOC WHERE ID = 3" );
        assertTrue( rs.next() );
        RowId rowid = rs.getRowId( 1 );
        // The RowId carries 18 bytes; binding the same object must find exactly the row it came
        // from.
        assertEquals( 18, rowid.getBytes().length );
        rs.close();
        PreparedStatement ps = con.prepareStatement( "SELECT ID FROM DOC WHERE ROWID = ?" );
        ps.setRowId( 1, rowid );
        rs = ps.executeQuery();
        assertTrue( rs.next() );
        assertEquals( 3, rs.getInt( 1 ) );
        assertFalse( rs.next() );
        rs.close();
        ps.close();
        st.close();
    }

    /**
     * A stream of an empty LOB ends at once: the server finds no data at offset 1; positions
     * before 1 are refused.
     */
    @Test
    void emptyLobAndBadPosition() throws Exception {
        Statement st = con.createStatement();
        // X'' stores a BLOB of length 0. The text is not empty, so getSubString can be tried on
        // it.
        st.executeUpdate( "INSERT INTO DOC (ID, TEXT, DATA) VALUES (5, 'x', X'')" );
        ResultSet rs = st.executeQuery( "SELECT TEXT, DATA FROM DOC WHERE ID = 5" );
        assertTrue( rs.next() );
        Blob empty = rs.getBlob( 2 );
        assertEquals( 0, empty.length() );
        assertEquals( -1, empty.getBinaryStream().read() );
        // Position 0 lies below the 1-based start and must be refused with a message naming the
        // rule.
        java.sql.SQLException e = assertThrows( java.sql.SQLException.class, () -> rs.getClob( 1 ).getSubString( 0, 1 ) );
        assertTrue( e.getMessage().contains( "position smaller 1" ), e.getMessage() );
        rs.close();
        st.close();
    }
}
