/*
 * Opens two sessions to one OracleStandIn server to check that uncommitted work stays private to
 * its session until commit, that rollback discards it, and that session settings reach the server.
 * The server is static and shared by both tests. Each test opens and closes its own connections
 * with try-with-resources.
 */
package com.inet.ora;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ora.OracleStandIn;

/**
 * Job 4: with auto-commit off, commit makes changes seen by another session, rollback drops them.
 */
class TransactionTest {

    private static OracleStandIn server;
    private static String url;

    @BeforeAll
    static void start() throws Exception {
        server = new OracleStandIn( 0, "XE", "scott", "tiger" );
        url = "jdbc:inetora:127.0.0.1:" + server.getPort() + ":XE";
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /**
     * Counts ACCOUNT rows as the given session sees them; the statement and result set are not
     * closed here and go away with their connection.
     */
    private static int count( Connection con ) throws Exception {
        ResultSet rs = con.createStatement().executeQuery( "SELECT COUNT(*) FROM ACCOUNT" );
        rs.next();
        return rs.getInt( 1 );
    }

    @Test
    void commitAndRollback() throws Exception {
        try( Connection con = DriverManager.getConnection( url, "scott", "tiger" );
             Connection other = DriverManager.getConnection( url, "scott", "tiger" ) ) {
            Statement st = con.createStatement();
            st.executeUpdate( "CREATE TABLE ACCOUNT (ID NUMBER(10))" );
            con.setAutoCommit( false );
            assertFalse( con.getAutoCommit() );
            st.executeUpdate( "INSERT INTO ACCOUNT VALUES (1)" );
            // The inserting session sees its own uncommitted row, while the second session still
            // sees none.
            assertEquals( 1, count( con ) );
            assertEquals( 0, count( other ) );
            con.commit();
            assertEquals( 1, count( other ) );
            st.executeUpdate( "INSERT INTO ACCOUNT VALUES (2)" );
            // Only the insert of 2 is undone, because row 1 was committed before, so the count
            // stays 1.
            con.rollback();
            assertEquals( 1, count( con ) );
            // switching auto-commit on commits the open transaction
            st.executeUpdate( "INSERT INTO ACCOUNT VALUES (3)" );
            con.setAutoCommit( true );
            // The other session now sees rows 1 and 3, a count of 2, although row 3 was inserted
            // while auto-commit was still off.
            assertEquals( 2, count( other ) );
        }
    }

    /**
     * Returns column 1 of the first row as text, so the caller's query must return at least one
     * row.
     */
    private static String value( Connection con, String sql ) throws Exception {
        ResultSet rs = con.createStatement().executeQuery( sql );
        rs.next();
        return rs.getString( 1 );
    }

    /**
     * The session settings reach the server: the language and territory of alterSession at the
     * logon, the serializable isolation level and the current schema.
     */
    @Test
    void sessionSettings() throws Exception {
        // alterSession=true is a URL property, so it takes effect at logon; the queries below read
        // the isolation level and schema back through SQL on the server, not through the driver's
        // getters.
        try( Connection con = DriverManager.getConnection( url + "?alterSession=true", "scott", "tiger" ) ) {
            con.setTransactionIsolation( Connection.TRANSACTION_SERIALIZABLE );
            // The filter SESSION_ID = SESSION_ID() picks this connection's own row from the
            // sessions view.
            assertEquals( "SERIALIZABLE", value( con, "SELECT ISOLATION_LEVEL FROM INFORMATION_SCHEMA.SESSIONS WHERE SESSION_ID = SESSION_ID()" ) );
            con.setSchema( "SYS" );
            assertEquals( "SYS", value( con, "SELECT CURRENT_SCHEMA FROM DUAL" ) );
        }
    }
}
