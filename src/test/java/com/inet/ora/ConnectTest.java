/*
 * Checks connection setup against one in-process OracleStandIn server that all tests of the class
 * share, started before them and closed after. Each test opens its own connection with a
 * jdbc:inetora:host:port:sid URL and closes it itself, so no test depends on another's connection.
 */
package com.inet.ora;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ora.OracleStandIn;

/**
 * Job 1: connect and close through DriverManager; a wrong password is refused with ORA-01017.
 */
class ConnectTest {

    /**
     * Shared by every test; created in start and closed in stop.
     */
    private static OracleStandIn server;
    private static String url;

    @BeforeAll
    static void start() throws Exception {
        server = new OracleStandIn( 0, "XE", "scott", "tiger" );
        // The URL takes the port the server reports, not the 0 passed to its constructor, and
        // names the SID XE the server was built with.
        url = "jdbc:inetora:127.0.0.1:" + server.getPort() + ":XE";
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void connectAndClose() throws Exception {
        Connection con = DriverManager.getConnection( url, "scott", "tiger" );
        assertTrue( con instanceof OraConnection );
        assertFalse( con.isClosed() );
        // isValid checks the open connection with a 5-second limit; after close, isClosed must
        // turn true.
        assertTrue( con.isValid( 5 ) );
        con.close();
        assertTrue( con.isClosed() );
        // Same URL and user with another password: the refusal must arrive as an OraSQLException
        // carrying the server's code 1017, both as error code and in the message.
        SQLException e = assertThrows( SQLException.class, () -> DriverManager.getConnection( url, "scott", "wrong" ) );
        assertTrue( e instanceof OraSQLException );
        assertEquals( 1017, e.getErrorCode() );
        assertTrue( e.getMessage().contains( "ORA-01017" ), e.getMessage() );
    }

    /**
     * The client info hands out no password, and a property that cannot be set is reported as a
     * warning.
     */
    @Test
    void clientInfo() throws Exception {
        Connection con = DriverManager.getConnection( url, "scott", "tiger" );
        assertEquals( "scott", con.getClientInfo( "user" ) );
        assertNull( con.getClientInfo( "password" ) );
        assertFalse( con.getClientInfo().containsKey( "password" ) );
        assertNull( con.getWarnings() );
        // Neither call throws; each refused property is added as one warning, host first and then
        // nosuch as its next warning.
        con.setClientInfo( "host", "elsewhere" );
        con.setClientInfo( "nosuch", "1" );
        // host still holds the address from the URL, since setting it was refused.
        assertEquals( "127.0.0.1", con.getClientInfo( "host" ) );
        assertTrue( con.getWarnings().getMessage().contains( "host" ), con.getWarnings().getMessage() );
        assertTrue( con.getWarnings().getNextWarning().getMessage().contains( "nosuch" ) );
        con.close();
    }

    /**
     * One Properties object given to connects to two URLs: the second connect goes to the host
     * and port of its own URL.
     */
    @Test
    void propertiesReusedForAnotherUrl() throws Exception {
        int closedPort;
        // Binds a free port and closes the socket at once, so nothing listens there and a connect
        // to it fails.
        try( java.net.ServerSocket socket = new java.net.ServerSocket( 0 ) ) {
            closedPort = socket.getLocalPort();
        }
        Properties info = new Properties();
        info.setProperty( "user", "scott" );
        info.setProperty( "password", "tiger" );
        // If the first call left its URL's host or port in info, the next connect would also go to
        // the closed port and throw instead of connecting.
        assertThrows( SQLException.class, () -> DriverManager.getConnection( "jdbc:inetora:127.0.0.1:" + closedPort + ":XE", info ) );
        Connection con = DriverManager.getConnection( url, info );
        assertTrue( con.isValid( 5 ) );
        con.close();
    }
}
