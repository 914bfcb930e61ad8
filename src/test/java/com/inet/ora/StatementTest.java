/*
 * Runs one JDBC session of the driver against an OracleStandIn server and walks a Statement
 * through DDL, update counts, a typed query with its metadata, NULL columns and a failing query.
 * The server and connection are static and shared. They are opened once before the test and closed
 * afterwards, connection first, so the connection closes while its server is still running.
 */
package com.inet.ora;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ora.OracleStandIn;

/**
 * Job 2: a Statement creates a table, inserts and updates with their counts, and reads NUMBER,
 * VARCHAR2, DATE, TIMESTAMP and NULL values back through the getters; an SQL error reaches the
 * caller as the driver's SQLException.
 */
class StatementTest {

    private static OracleStandIn server;
    private static Connection con;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 is passed, and the URL below takes the port from getPort, so the test never fixes
        // a port number.
        server = new OracleStandIn( 0, "XE", "scott", "tiger" );
        con = DriverManager.getConnection( "jdbc:inetora:127.0.0.1:" + server.getPort() + ":XE", "scott", "tiger" );
    }

    @AfterAll
    static void stop() throws Exception {
        con.close();
        server.close();
    }

    @Test
    void createInsertUpdateQuery() throws Exception {
        Statement st = con.createStatement();
        // DDL is expected to report an update count of 0.
        assertEquals( 0, st.executeUpdate( "CREATE TABLE EMP (ID NUMBER(10) PRIMARY KEY, NAME VARCHAR2(30), SALARY NUMBER(8,2), HIRED DATE, SEEN TIMESTAMP)" ) );
        assertEquals( 1, st.executeUpdate( "INSERT INTO EMP VALUES (1, 'Smith', 1234.5, DATE '2001-02-03', TIMESTAMP '2001-02-03 04:05:06.789')" ) );
        assertEquals( 1, st.executeUpdate( "INSERT INTO EMP (ID) VALUES (2)" ) );
        // Both rows match the IN list, so the count is 2 even though row 2 has a NULL salary; row
        // 1 becomes 1234.5 * 2 = 2469.
        assertEquals( 2, st.executeUpdate( "UPDATE EMP SET SALARY = SALARY * 2 WHERE ID IN (1, 2)" ) );
        // execute returns false when there is no result set, and the count is then read with
        // getUpdateCount; it is 0 because no row has ID 3.
        assertFalse( st.execute( "DELETE FROM EMP WHERE ID = 3" ) );
        assertEquals( 0, st.getUpdateCount() );

        ResultSet rs = st.executeQuery( "SELECT ID, NAME, SALARY, HIRED, SEEN FROM EMP ORDER BY ID" );
        ResultSetMetaData meta = rs.getMetaData();
        assertEquals( 5, meta.getColumnCount() );
        assertEquals( "NAME", meta.getColumnName( 2 ) );
        assertEquals( Types.VARCHAR, meta.getColumnType( 2 ) );
        // The scaled NUMBER(8,2) column maps to DECIMAL, and the DATE column is expected to report
        // TIMESTAMP.
        assertEquals( Types.DECIMAL, meta.getColumnType( 3 ) );
        assertEquals( Types.TIMESTAMP, meta.getColumnType( 4 ) );
        assertTrue( rs.next() );
        assertEquals( 1, rs.getInt( "ID" ) );
        assertEquals( "Smith", rs.getString( 2 ) );
        // BigDecimal.equals also compares scale, so the driver must return 2469 with scale 0 and
        // no trailing fractional zeros.
        assertEquals( new BigDecimal( "2469" ), rs.getBigDecimal( 3 ) );
        assertEquals( 2469.0, rs.getDouble( 3 ) );
        assertEquals( java.sql.Date.valueOf( "2001-02-03" ), rs.getDate( 4 ) );
        assertEquals( Timestamp.valueOf( "2001-02-03 04:05:06.789" ), rs.getTimestamp( 5 ) );
        // getObject on a TIMESTAMP column is expected to give a java.sql.Timestamp with the
        // milliseconds kept.
        assertEquals( Timestamp.valueOf( "2001-02-03 04:05:06.789" ), rs.getObject( 5 ) );
        assertTrue( rs.next() );
        assertEquals( 2, rs.getLong( 1 ) );
        // Row 2 was inserted with only ID, so every other column is NULL.
        assertNull( rs.getString( 2 ) );
        assertTrue( rs.wasNull() );
        // A primitive getter returns 0 for NULL, so only wasNull tells it from a real zero; SALARY
        // stayed NULL because NULL * 2 is NULL.
        assertEquals( 0, rs.getInt( 3 ) );
        assertTrue( rs.wasNull() );
        assertNull( rs.getBigDecimal( 3 ) );
        // The getters are crossed here on purpose: getTimestamp on the DATE column and getDate on
        // the TIMESTAMP column must still return null for NULL.
        assertNull( rs.getTimestamp( 4 ) );
        assertNull( rs.getDate( 5 ) );
        assertFalse( rs.next() );
        rs.close();

        // The driver's own OraSQLException subclass carries the server error number 942 as the
        // vendor code and the ORA-prefixed number in its message.
        SQLException e = assertThrows( SQLException.class, () -> st.executeQuery( "SELECT * FROM NO_SUCH_TABLE" ) );
        assertTrue( e instanceof OraSQLException );
        assertEquals( 942, e.getErrorCode() );
        assertTrue( e.getMessage().contains( "ORA-00942" ), e.getMessage() );
        st.close();
    }
}
