/*
 * Runs prepared statements through a real driver connection against an OracleStandIn server. The
 * connection is opened once before all tests and closed with the server after them. Each test
 * makes its own table, so the tests share no rows. Typed and null parameters, a batch, a rebound
 * query, a stream read in small parts and unset parameters are each checked by reading the table
 * back.
 */
package com.inet.ora;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ora.OracleStandIn;

/**
 * Job 3: a PreparedStatement binds NUMBER, VARCHAR2, DATE, TIMESTAMP and NULL parameters through
 * the ? to :n rewriting, and runs a batch.
 */
class PreparedStatementTest {

    private static OracleStandIn server;
    private static Connection con;

    @BeforeAll
    static void start() throws Exception {
        server = new OracleStandIn( 0, "XE", "scott", "tiger" );
        con = DriverManager.getConnection( "jdbc:inetora:127.0.0.1:" + server.getPort() + ":XE", "scott", "tiger" );
    }

    @AfterAll
    static void stop() throws Exception {
        con.close();
        server.close();
    }

    @Test
    void bindParametersAndBatch() throws Exception {
        Statement st = con.createStatement();
        st.executeUpdate( "CREATE TABLE ITEM (ID NUMBER(10), NAME VARCHAR2(30), PRICE NUMBER(10,3), MADE DATE, SOLD TIMESTAMP)" );

        PreparedStatement insert = con.prepareStatement( "INSERT INTO ITEM VALUES (?, ?, ?, ?, ?)" );
        insert.setInt( 1, 1 );
        insert.setString( 2, "lamp" );
        insert.setBigDecimal( 3, new BigDecimal( "-12.345" ) );
        insert.setDate( 4, Date.valueOf( "1999-12-31" ) );
        insert.setTimestamp( 5, Timestamp.valueOf( "2024-02-29 23:59:58.123456" ) );
        assertEquals( 1, insert.executeUpdate() );
        // Three batch entries are added with IDs 2 to 4, prices 3.0, 4.5 and 6.0, and no MADE or
        // SOLD values.
        for( int id = 2; id <= 4; id++ ) {
            insert.setLong( 1, id );
            insert.setString( 2, "item" + id );
            insert.setDouble( 3, id * 1.5 );
            insert.setNull( 4, Types.DATE );
            insert.setNull( 5, Types.TIMESTAMP );
            insert.addBatch();
        }
        int[] counts = insert.executeBatch();
        assertEquals( 3, counts.length );
        insert.close();

        // Only row 1 matches. ID = 1 holds for it, and the second branch would need the name none,
        // which no row has.
        PreparedStatement query = con.prepareStatement( "SELECT NAME, PRICE, MADE, SOLD FROM ITEM WHERE ID = ? OR (NAME = ? AND MADE < ?) ORDER BY ID" );
        query.setInt( 1, 1 );
        query.setString( 2, "none" );
        // A Timestamp is bound against the DATE column MADE.
        query.setTimestamp( 3, Timestamp.valueOf( "2000-01-01 00:00:00" ) );
        ResultSet rs = query.executeQuery();
        assertTrue( rs.next() );
        assertEquals( "lamp", rs.getString( 1 ) );
        // BigDecimal.equals compares scale as well, so the value must come back with exactly three
        // places.
        assertEquals( new BigDecimal( "-12.345" ), rs.getBigDecimal( 2 ) );
        assertEquals( Date.valueOf( "1999-12-31" ), rs.getDate( 3 ) );
        // The microseconds of the timestamp survive the round trip.
        assertEquals( Timestamp.valueOf( "2024-02-29 23:59:58.123456" ), rs.getTimestamp( 4 ) );
        assertFalse( rs.next() );

        // executed again, the statement binds into the cursor parsed the first time
        query.setInt( 1, 3 );
        // With NAME and MADE bound as NULL the second branch cannot be true, so only the ID branch
        // selects row 3.
        query.setNull( 2, Types.VARCHAR );
        query.setNull( 3, Types.DATE );
        rs = query.executeQuery();
        assertTrue( rs.next() );
        assertEquals( "item3", rs.getString( 1 ) );
        // Row 3 was stored with 3 times 1.5.
        assertEquals( 4.5, rs.getDouble( 2 ) );
        assertNull( rs.getDate( 3 ) );
        assertFalse( rs.next() );

        ResultSet count = st.executeQuery( "SELECT COUNT(*), SUM(ID) FROM ITEM WHERE NAME LIKE 'item%'" );
        assertTrue( count.next() );
        assertEquals( 3, count.getInt( 1 ) );
        // The batch rows hold IDs 2, 3 and 4, which sum to 9.
        assertEquals( 9, count.getInt( 2 ) );
        st.close();
    }

    /**
     * An ASCII stream that gives only a few bytes per read is bound whole.
     */
    @Test
    void asciiStreamReadInParts() throws Exception {
        Statement st = con.createStatement();
        st.executeUpdate( "CREATE TABLE NOTE (ID NUMBER(10), TEXT VARCHAR2(40))" );
        // ISO8859_1 gives one byte per character, so text.length is the 26 characters of the
        // string.
        byte[] text = "read three bytes at a time".getBytes( "ISO8859_1" );
        InputStream parts = new FilterInputStream( new ByteArrayInputStream( text ) ) {
            @Override
            public int read( byte[] b, int off, int len ) throws IOException {
                // Each read is capped at three bytes, so the 26 bytes arrive only after nine
                // reads.
                return super.read( b, off, Math.min( len, 3 ) );
            }
        };
        PreparedStatement insert = con.prepareStatement( "INSERT INTO NOTE VALUES (?, ?)" );
        insert.setInt( 1, 1 );
        insert.setAsciiStream( 2, parts, text.length );
        assertEquals( 1, insert.executeUpdate() );
        insert.close();
        ResultSet rs = st.executeQuery( "SELECT TEXT FROM NOTE WHERE ID = 1" );
        assertTrue( rs.next() );
        assertEquals( "read three bytes at a time", rs.getString( 1 ) );
        st.close();
    }

    /**
     * A parameter that is not set, in the statement or in a batch entry after clearParameters, is
     * refused before anything is sent, as Oracle refuses it with ORA-01008; no row is stored.
     */
    @Test
    void unsetParameters() throws Exception {
        Statement st = con.createStatement();
        st.executeUpdate( "CREATE TABLE PART (ID NUMBER(10), NAME VARCHAR2(30))" );
        PreparedStatement insert = con.prepareStatement( "INSERT INTO PART VALUES (?, ?)" );
        insert.setInt( 1, 1 );
        // Parameter 2 is still unset, so executeUpdate fails with error code 1008.
        assertEquals( 1008, assertThrows( SQLException.class, insert::executeUpdate ).getErrorCode() );
        insert.setString( 2, "bolt" );
        insert.addBatch();
        // clearParameters leaves the first batch entry complete but empties the values for the
        // next one, which then gets only parameter 1.
        insert.clearParameters();
        insert.setInt( 1, 2 );
        insert.addBatch();
        // The whole batch is refused, the complete first entry included.
        assertEquals( 1008, assertThrows( SQLException.class, insert::executeBatch ).getErrorCode() );
        ResultSet rs = st.executeQuery( "SELECT COUNT(*) FROM PART" );
        assertTrue( rs.next() );
        // No row at all is stored: neither the failed executeUpdate nor the batch wrote anything.
        assertEquals( 0, rs.getInt( 1 ) );
        st.close();
    }
}
