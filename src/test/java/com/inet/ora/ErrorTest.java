package com.inet.ora;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ora.OracleStandIn;

/**
 * How server errors reach the caller: a refused SID, an ORA error of a statement that leaves the
 * session and its cursors usable, a failing batch, a statement that does not parse.
 */
class ErrorTest {

    private static OracleStandIn server;

    @BeforeAll
    static void start() throws Exception {
        server = new OracleStandIn( 0, "XE", "scott", "tiger" );
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void serverErrors() throws Exception {
        SQLException refused = assertThrows( SQLException.class,
            () -> DriverManager.getConnection( "jdbc:inetora:127.0.0.1:" + server.getPort() + ":ORCL", "scott", "tiger" ) );
        assertEquals( 12505, refused.getErrorCode() );
        assertTrue( refused.getMessage().contains( "ORA-12505" ), refused.getMessage() );

        try( Connection con = DriverManager.getConnection( "jdbc:inetora:127.0.0.1:" + server.getPort() + ":XE", "scott", "tiger" ) ) {
            con.createStatement().executeUpdate( "CREATE TABLE K (ID NUMBER(10) PRIMARY KEY)" );
            PreparedStatement insert = con.prepareStatement( "INSERT INTO K VALUES (?)" );
            insert.setInt( 1, 1 );
            insert.executeUpdate();
            SQLException duplicate = assertThrows( SQLException.class, insert::executeUpdate );
            assertEquals( 1, duplicate.getErrorCode() );
            assertTrue( duplicate.getMessage().startsWith( "[Oracle] #" ), duplicate.getMessage() );
            // the cursor is used again after the error
            insert.setInt( 1, 2 );
            assertEquals( 1, insert.executeUpdate() );

            insert.setInt( 1, 3 );
            insert.addBatch();
            insert.setInt( 1, 3 );
            insert.addBatch();
            BatchUpdateException batch = assertThrows( BatchUpdateException.class, insert::executeBatch );
            assertEquals( 1, batch.getErrorCode() );
            // as in Oracle's array DML, the row before the failing one stays

            // a statement that does not parse, twice: its cursor is not kept
            for( int i = 0; i < 2; i++ ) {
                PreparedStatement wrong = con.prepareStatement( "SELECT NOPE FROM K WHERE ID = ?" );
                wrong.setInt( 1, 1 );
                assertEquals( 904, assertThrows( SQLException.class, wrong::executeQuery ).getErrorCode() );
            }
            ResultSet rs = con.createStatement().executeQuery( "SELECT COUNT(*) FROM K" );
            assertTrue( rs.next() );
            assertEquals( 3, rs.getInt( 1 ) );
        }
    }
}
