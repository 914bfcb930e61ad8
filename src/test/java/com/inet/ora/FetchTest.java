/*
 * Checks fetching against a shared OracleStandIn server. fetchSizeAndMaxRows fills NUMS with 1 to
 * 10 through one batch. It reads them with fetch size 3, then again on the same statement with a
 * row limit of 4.
 */
package com.inet.ora;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ora.OracleStandIn;

/**
 * Job 5: a fetch size smaller than the rows reads them in several round trips, and setMaxRows
 * limits them.
 */
class FetchTest {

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
    void fetchSizeAndMaxRows() throws Exception {
        Statement st = con.createStatement();
        st.executeUpdate( "CREATE TABLE NUMS (N NUMBER(10))" );
        PreparedStatement insert = con.prepareStatement( "INSERT INTO NUMS VALUES (?)" );
        for( int i = 1; i <= 10; i++ ) {
            insert.setInt( 1, i );
            insert.addBatch();
        }
        insert.executeBatch();

        st.setFetchSize( 3 );
        ResultSet rs = st.executeQuery( "SELECT N FROM NUMS ORDER BY N" );
        assertEquals( 3, rs.getFetchSize() );
        // Ten rows with fetch size 3 take fetches of 3, 3, 3 and 1; getRow must keep counting
        // across them.
        for( int i = 1; i <= 10; i++ ) {
            assertTrue( rs.next() );
            assertEquals( i, rs.getInt( 1 ) );
            assertEquals( i, rs.getRow() );
        }
        assertFalse( rs.next() );

        // The fetch size is still 3, so the fourth row lies past the first fetch and the limit has
        // to hold across fetches.
        st.setMaxRows( 4 );
        rs = st.executeQuery( "SELECT N FROM NUMS ORDER BY N" );
        int rows = 0;
        while( rs.next() ) {
            assertEquals( ++rows, rs.getInt( 1 ) );
        }
        assertEquals( 4, rows );
        st.close();
    }
}
