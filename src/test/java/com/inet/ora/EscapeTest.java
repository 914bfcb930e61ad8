/*
 * Checks escape translation two ways: as text through nativeSQL, and by running the translated SQL
 * on a shared OracleStandIn server. start creates tables A and B. Their rows give the outer join
 * one matched and one unmatched row, and give ifnull a NULL to replace. The tests only read these
 * tables.
 */
package com.inet.ora;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ora.OracleStandIn;

/**
 * Job 7: the JDBC escapes {fn ...}, {d}, {t}, {ts} and {oj} are translated to Oracle's SQL, as
 * nativeSQL shows, and the server runs what they become.
 */
class EscapeTest {

    private static OracleStandIn server;
    private static Connection con;

    @BeforeAll
    static void start() throws Exception {
        server = new OracleStandIn( 0, "XE", "scott", "tiger" );
        con = DriverManager.getConnection( "jdbc:inetora:127.0.0.1:" + server.getPort() + ":XE", "scott", "tiger" );
        Statement st = con.createStatement();
        st.executeUpdate( "CREATE TABLE A (X NUMBER(5), NAME VARCHAR2(10), N NUMBER(5))" );
        st.executeUpdate( "CREATE TABLE B (Y NUMBER(5), M VARCHAR2(10))" );
        // Row X=1 has a NULL N and a partner in B. Row X=2 has no partner, so the outer join gives
        // NULL for M.
        st.executeUpdate( "INSERT INTO A VALUES (1, 'abba', NULL)" );
        st.executeUpdate( "INSERT INTO A VALUES (2, 'cab', 7)" );
        st.executeUpdate( "INSERT INTO B VALUES (1, 'one')" );
        st.close();
    }

    @AfterAll
    static void stop() throws Exception {
        con.close();
        server.close();
    }

    @Test
    void escapes() throws Exception {
        // The join becomes a comma list with (+) on B's column. The statement's own WHERE is
        // joined to the join condition with and, and ? is numbered :1.
        assertEquals( "SELECT A.X, B.M FROM  A,B  where (A.X=B.Y(+))  and  A.X > :1",
            con.nativeSQL( "SELECT A.X, B.M FROM {oj A LEFT OUTER JOIN B ON A.X = B.Y} WHERE A.X > ?" ) );
        // A call with a return value becomes a PL/SQL block; the return parameter takes :1 and the
        // argument :2.
        assertEquals( "begin :1 := f(:2); end;", con.nativeSQL( "{? = call f(?)}" ) );

        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery( "SELECT {fn ucase(NAME)}, {fn locate('b', NAME)}, {fn ifnull(N, 0)} FROM A ORDER BY X" );
        assertTrue( rs.next() );
        assertEquals( "ABBA", rs.getString( 1 ) );
        // locate is 1-based, so the first b in abba is at 2. ifnull turns row 1's NULL into 0, so
        // wasNull is false.
        assertEquals( 2, rs.getInt( 2 ) );
        assertEquals( 0, rs.getInt( 3 ) );
        assertFalse( rs.wasNull() );
        rs.close();

        rs = st.executeQuery( "SELECT {d '2001-02-03'}, {t '04:05:06'}, {ts '2001-02-03 04:05:06.7'} FROM DUAL" );
        assertTrue( rs.next() );
        assertEquals( Date.valueOf( "2001-02-03" ), rs.getDate( 1 ) );
        assertEquals( Time.valueOf( "04:05:06" ), rs.getTime( 2 ) );
        assertEquals( Timestamp.valueOf( "2001-02-03 04:05:06.7" ), rs.getTimestamp( 3 ) );
        rs.close();

        // Run as a prepared statement, the translated join returns X=1 with M 'one' and X=2 with a
        // NULL M.
        PreparedStatement ps = con.prepareStatement( "SELECT A.X, B.M FROM {oj A LEFT OUTER JOIN B ON A.X = B.Y} WHERE A.X > ? ORDER BY A.X" );
        ps.setInt( 1, 0 );
        rs = ps.executeQuery();
        assertTrue( rs.next() );
        assertEquals( "one", rs.getString( 2 ) );
        assertTrue( rs.next() );
        assertEquals( 2, rs.getInt( 1 ) );
        assertNull( rs.getString( 2 ) );
        assertFalse( rs.next() );
        rs.close();
        ps.close();
        st.close();
    }

    /**
     * An escape inside a literal stays as it is; an outer join without a WHERE clause gets one,
     * before ORDER BY.
     */
    @Test
    void escapeRules() throws Exception {
        assertEquals( "SELECT '{fn ucase(x)}' FROM DUAL", con.nativeSQL( "SELECT '{fn ucase(x)}' FROM DUAL" ) );
        // The WHERE the join needs is placed before ORDER BY, since there is no existing WHERE to
        // join it to.
        assertEquals( "SELECT A.X FROM  A,B  where (A.X=B.Y(+)) ORDER BY A.X",
            con.nativeSQL( "SELECT A.X FROM {oj A LEFT OUTER JOIN B ON A.X = B.Y} ORDER BY A.X" ) );
    }

    /**
     * The date-part, date arithmetic and convert escapes run on the server: their translation calls
     * TO_NUMBER, an interval literal and MONTHS_BETWEEN.
     */
    @Test
    void datePartsAndConvert() throws Exception {
        ResultSet rs = con.createStatement().executeQuery( "SELECT {fn year({d '2001-02-03'})}, {fn month({d '2001-02-03'})}, "
            + "{fn convert('12.5', SQL_DOUBLE)}, {fn timestampadd(SQL_TSI_MONTH, 1, {d '2021-07-04'})}, "
            + "{fn timestampdiff(SQL_TSI_MONTH, {d '2021-07-04'}, {d '2021-09-04'})} FROM DUAL" );
        assertTrue( rs.next() );
        // year and month of 2001-02-03 give 2001 and 2. Adding one month to 2021-07-04 gives
        // 2021-08-04, and from 2021-07-04 to 2021-09-04 is 2 months.
        assertEquals( 2001, rs.getInt( 1 ) );
        assertEquals( 2, rs.getInt( 2 ) );
        assertEquals( 12.5, rs.getDouble( 3 ) );
        assertEquals( Date.valueOf( "2021-08-04" ), rs.getDate( 4 ) );
        assertEquals( 2, rs.getInt( 5 ) );
        rs.close();
    }

    /**
     * With escape processing off the server gets the escape as it stands and refuses it, as Oracle
     * does.
     */
    @Test
    void escapeProcessingOff() throws Exception {
        Statement st = con.createStatement();
        // The escape goes to the server unchanged, and the test expects the server's error code
        // 911.
        st.setEscapeProcessing( false );
        SQLException e = assertThrows( SQLException.class, () -> st.executeQuery( "SELECT {fn ucase('abc')} FROM DUAL" ) );
        assertEquals( 911, e.getErrorCode() );
        st.close();
    }
}
