package com.inet.tds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.ServerSocket;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import stubs.tds.TdsServer;

/**
 * The driver's connect jobs against the SQL Server stand-in: each login completes and then the
 * driver's own licence check refuses the connection (its expiry date has passed), or the server's
 * login error comes back.
 */
class ConnectJobsTest {

    private static final String USER = "sa";
    private static final String PASSWORD = "secret";
    private static final String INSTANCE = "JOBS";
    private static TdsServer server;
    private static String url7;

    @BeforeAll
    static void start() throws Exception {
        server = new TdsServer("127.0.0.1", 0, USER, PASSWORD, INSTANCE);
        url7 = "jdbc:inetdae7:127.0.0.1:" + server.getPort();
    }

    @AfterAll
    static void stop() throws IOException {
        server.close();
    }

    private static void assertLicenceRefusal(Executable connect) {
        SQLException e = assertThrows(SQLException.class, connect);
        assertEquals("S1000", e.getSQLState(), e.getMessage());
        assertTrue(e.getMessage().contains("unlicensed test version"), e.getMessage());
    }

    private static void assertLoginError(int errorNumber, Executable connect) {
        SQLException e = assertThrows(SQLException.class, connect);
        assertEquals(errorNumber, e.getErrorCode(), e.getMessage());
        assertTrue(e.getMessage().toLowerCase().contains("login failed"), e.getMessage());
    }

    @Test
    void loginCompletesThenLicenceRefuses() {
        assertLicenceRefusal(() -> DriverManager.getConnection("jdbc:inetdae:127.0.0.1:" + server.getPort(), USER, PASSWORD));
        assertLicenceRefusal(() -> DriverManager.getConnection(url7, USER, PASSWORD));
    }

    @Test
    void refusedLoginReportsServerError() {
        assertLoginError(18456, () -> DriverManager.getConnection("jdbc:inetdae:127.0.0.1:" + server.getPort(), USER, "wrong"));
        assertLoginError(18456, () -> DriverManager.getConnection(url7, USER, "wrong"));
        // the database property goes into LOGIN7; the server's first error names it
        assertLoginError(4060, () -> DriverManager.getConnection(url7 + "?database=nosuchdb", USER, PASSWORD));
    }

    @Test
    void namedInstanceThroughBrowser() throws Exception {
        assertLicenceRefusal(() -> DriverManager.getConnection("jdbc:inetdae7:127.0.0.1\\" + INSTANCE, USER, PASSWORD));
        // TDS 4.2 sends a PRELOGIN too when an instance is named
        assertLicenceRefusal(() -> DriverManager.getConnection("jdbc:inetdae:127.0.0.1\\" + INSTANCE, USER, PASSWORD));
        Properties info = new Properties();
        info.put("user", USER);
        info.put("password", PASSWORD);
        info.put("instance", INSTANCE.toLowerCase());
        assertLicenceRefusal(() -> DriverManager.getConnection("jdbc:inetdae7:127.0.0.1", info));
        // an instance name of one character, served by a second server on another loopback address
        try (TdsServer single = new TdsServer("127.0.0.2", 0, USER, PASSWORD, "J")) {
            assertLicenceRefusal(() -> DriverManager.getConnection("jdbc:inetdae7:127.0.0.2\\J", USER, PASSWORD));
        }
    }

    @Test
    void windowsLoginByNtlm() throws Exception {
        String[] windowsPassword = {PASSWORD};
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(USER, windowsPassword[0].toCharArray());
            }
        });
        try {
            try (AutoCloseable ports = holdUsedNtlmPorts()) {
                assertLicenceRefusal(() -> DriverManager.getConnection(url7, "", ""));
            }
            windowsPassword[0] = "wrong";
            try (AutoCloseable ports = holdUsedNtlmPorts()) {
                assertLoginError(18452, () -> DriverManager.getConnection(url7, "", ""));
            }
        } finally {
            Authenticator.setDefault(null);
        }
    }

    /** First port from 21234 that the driver's NTLM endpoint has not had yet in this JVM. */
    private static int nextNtlmPort = 21234;

    /**
     * The JVM's HTTP client keeps NTLM credentials per host and port, and the driver's NTLM endpoint
     * takes the first free port from 21234. The ports it had before are held busy, so that it takes a
     * new one and the Authenticator is asked.
     */
    private static AutoCloseable holdUsedNtlmPorts() throws IOException {
        List<ServerSocket> held = new ArrayList<>();
        InetAddress loopback = InetAddress.getByName(null);
        for (int port = 21234; port < nextNtlmPort; port++) {
            try {
                held.add(new ServerSocket(port, 1, loopback));
            } catch (IOException busy) {
                // held by another program
            }
        }
        while (true) {
            try (ServerSocket probe = new ServerSocket(nextNtlmPort++, 1, loopback)) {
                break;
            } catch (IOException busy) {
                // the endpoint skips it as well
            }
        }
        return () -> {
            for (ServerSocket s : held) {
                s.close();
            }
        };
    }

    @Test
    void dataSourcesReachServer() {
        TdsDataSource plain = configure(new TdsDataSource());
        assertLicenceRefusal(plain::getConnection);
        PDataSource pooled = configure(new PDataSource());
        assertLicenceRefusal(pooled::getPooledConnection);
        assertLicenceRefusal(pooled::getConnection);
        XDataSource xa = configure(new XDataSource());
        assertLicenceRefusal(xa::getXAConnection);
        DTCDataSource dtc = configure(new DTCDataSource());
        assertLicenceRefusal(() -> dtc.getXAConnection().getConnection());
    }

    private static <T extends TdsDataSource> T configure(T ds) {
        ds.setServerName("127.0.0.1");
        ds.setPortNumber(server.getPort());
        ds.setUser(USER);
        ds.setPassword(PASSWORD);
        return ds;
    }
}
