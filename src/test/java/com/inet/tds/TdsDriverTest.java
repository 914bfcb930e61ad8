/*
 * Exercises TdsDriver with no server. parseUrl turns a URL and an optional Properties into one
 * Properties of connection settings, and getPropertyInfo reports those settings as
 * DriverPropertyInfo entries. A TdsConnection made by TdsDriver.factory rewrites JDBC escapes in
 * nativeSQL, and its output depends on the metadata's majorVersion, so the escape test sets that
 * value by hand before each group of checks. The last test checks only that a prepared statement
 * counts its parameter markers correctly.
 */
package com.inet.tds;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The SQL Server driver without a server: its URL forms, its property info and the JDBC escapes.
 */
class TdsDriverTest {

    /**
     * A new TdsDriver per call, so no case sees the state of another; passing null for info leaves
     * the URL alone to decide every value.
     */
    private static Properties parse( String url, Properties info ) throws SQLException {
        return new TdsDriver().parseUrl( url, info );
    }

    @Test
    void driverIsFoundForItsSubprotocols() throws Exception {
        Driver driver = DriverManager.getDriver( "jdbc:inetdae7:localhost:1433" );
        assertTrue( driver instanceof TdsDriver );
        assertTrue( driver.acceptsURL( "jdbc:inetdae:host" ) );
        // Acceptance depends on how the URL starts: a URL that only carries an inetdae URL after
        // another subprotocol is declined.
        assertFalse( driver.acceptsURL( "jdbc:inetpool:jdbc:inetdae:host" ) );
    }

    @Test
    void subprotocolSelectsTheDialect() throws Exception {
        Properties p = parse( "jdbc:inetdae:srv:1444", null );
        assertEquals( "srv", p.getProperty( "host" ) );
        assertEquals( "1444", p.getProperty( "port" ) );
        // Plain inetdae sets no sql7 entry at all, and user defaults to an empty string rather
        // than null.
        assertNull( p.getProperty( "sql7" ) );
        assertEquals( "", p.getProperty( "user" ) );

        p = parse( "jdbc:inetdae7:srv", null );
        assertEquals( "true", p.getProperty( "sql7" ) );
        assertNull( p.getProperty( "unicode" ) );
        // With no port in the URL, port falls back to 1433.
        assertEquals( "1433", p.getProperty( "port" ) );

        p = parse( "jdbc:inetdae7a:srv", null );
        assertEquals( "true", p.getProperty( "sql7" ) );
        // The trailing a keeps sql7 true and also adds unicode=false.
        assertEquals( "false", p.getProperty( "unicode" ) );

        // inetdae6 sets sql7 to false explicitly instead of leaving it out.
        assertEquals( "false", parse( "jdbc:inetdae6:srv", null ).getProperty( "sql7" ) );
        // With nothing after the subprotocol, host defaults to LocalHost.
        assertEquals( "LocalHost", parse( "jdbc:inetdae", null ).getProperty( "host" ) );
    }

    @Test
    void hostPartGivesInstanceDatabaseAndIpv6() throws Exception {
        Properties p = parse( "jdbc:inetdae7://dbhost:1500/sales", null );
        assertEquals( "dbhost", p.getProperty( "host" ) );
        assertEquals( "1500", p.getProperty( "port" ) );
        assertEquals( "sales", p.getProperty( "database" ) );

        // The Java literal holds one backslash, which separates the host from the named instance.
        p = parse( "jdbc:inetdae7:dbhost\\SQLEXPRESS", null );
        assertEquals( "dbhost", p.getProperty( "host" ) );
        assertEquals( "SQLEXPRESS", p.getProperty( "instance" ) );

        // The brackets are stripped from the IPv6 host, and the port is read after the closing
        // one.
        p = parse( "jdbc:inetdae7:[fe80::1]:1433", null );
        assertEquals( "fe80::1", p.getProperty( "host" ) );
        assertEquals( "1433", p.getProperty( "port" ) );
        // A closing bracket with no opening one fails the parse instead of being taken as part of
        // the host.
        SQLException ex = assertThrows( SQLException.class, () -> parse( "jdbc:inetdae7:fe80::1]:1433", null ) );
        assertEquals( "missing [ in IPv6 adress.", ex.getMessage() );
    }

    @Test
    void queryPartAndPropertiesOverrideTheUrl() throws Exception {
        Properties info = new Properties();
        info.setProperty( "port", "1600" );
        // Both the query part and info override the path: host goes from srv to other through the
        // query, and port goes from 1500 to 1600 through info.
        Properties p = parse( "jdbc:inetdae7:srv:1500?database=hr&user=sa&host=other", info );
        assertEquals( "hr", p.getProperty( "database" ) );
        assertEquals( "sa", p.getProperty( "user" ) );
        assertEquals( "other", p.getProperty( "host" ) );
        assertEquals( "1600", p.getProperty( "port" ) );
        assertEquals( "jdbc:inetdae7:srv:1500?database=hr&user=sa&host=other", p.getProperty( "url" ) );
    }

    @Test
    void propertyInfoReportsTheParsedValues() throws Exception {
        DriverPropertyInfo[] infos = new TdsDriver().getPropertyInfo( "jdbc:inetdae7:srv:1500?database=hr", new Properties() );
        // The array holds 22 entries for this URL; adding or removing a described property changes
        // this count.
        assertEquals( 22, infos.length );
        Map<String, DriverPropertyInfo> byName = new HashMap<>();
        for( DriverPropertyInfo info : infos ) {
            byName.put( info.name, info );
        }
        assertTrue( byName.get( "user" ).required );
        assertEquals( "srv", byName.get( "host" ).value );
        assertEquals( "1500", byName.get( "port" ).value );
        assertEquals( "hr", byName.get( "database" ).value );
        // sql7 comes from the inetdae7 subprotocol, not from anything the caller passed.
        assertEquals( "true", byName.get( "sql7" ).value );
        assertArrayEquals( new String[] { "true", "false" }, byName.get( "mars" ).choices );
    }

    @Test
    void propertyInfoLeavesTheCallersPropertiesForTheConnect() throws Exception {
        Properties info = new Properties();
        info.setProperty( "dstsave", "true" );
        DriverPropertyInfo[] infos = new TdsDriver().getPropertyInfo( "jdbc:inetdae7:srv:1500", info );
        for( DriverPropertyInfo p : infos ) {
            if( p.name.equals( "dstsave" ) ) {
                assertEquals( "true", p.value );
            }
        }
        // the same Properties then go with another URL, whose host and port count
        Properties p = parse( "jdbc:inetdae7:other:1600", info );
        // Since info outranks the URL, these would read srv and 1500 had getPropertyInfo written
        // its parsed values into the caller's info.
        assertEquals( "other", p.getProperty( "host" ) );
        assertEquals( "1600", p.getProperty( "port" ) );
    }

    @Test
    void escapesAreTranslatedToTransactSql() throws Exception {
        TdsDriver driver = new TdsDriver();
        TdsConnection con = TdsDriver.factory.createConnection( driver );
        // the server version comes with the login; SQL Server 2000 and later parse {d} and {ts} themselves
        con.metaData = TdsDriver.factory.createMetaData( driver, con );
        con.metaData.majorVersion = 8;
        // A translated escape leaves a space where each brace stood, so {fn abs(-1)} becomes '
        // ABS(-1) '.
        assertEquals( "SELECT  ABS(-1)  FROM T", con.nativeSQL( "SELECT {fn abs(-1)} FROM T" ) );
        // year maps to DATEPART with the yy part code, and timestampadd with SQL_TSI_HOUR maps to
        // DATEADD with hh.
        assertEquals( "SELECT  DATEPART(yy,d)  FROM T", con.nativeSQL( "SELECT {fn year(d)} FROM T" ) );
        assertEquals( " DATEADD(hh, 6, d) ", con.nativeSQL( "{fn timestampadd(SQL_TSI_HOUR, 6, d)}" ) );
        // ucase has no translation, so the escape comes back verbatim, braces included.
        assertEquals( "{fn ucase(x)}", con.nativeSQL( "{fn ucase(x)}" ) );
        // The parentheses of a call are dropped, so proc(?,?) becomes 'proc ?,?' after execute;
        // with a return value the ? moves in front of the name and the = is dropped.
        assertEquals( "execute  proc ?,?  ", con.nativeSQL( "{call proc(?,?)}" ) );
        assertEquals( "execute ? f ?  ", con.nativeSQL( "{? = call f(?)}" ) );
        assertEquals( "SELECT * FROM  a LEFT OUTER JOIN b ON a.x=b.x", con.nativeSQL( "SELECT * FROM {oj a LEFT OUTER JOIN b ON a.x=b.x}" ) );
        // At version 8 a date escape is kept for the server and only spaced out, while escape text
        // inside a quoted literal, as on the next line, is left alone.
        assertEquals( "WHERE d > {d  '2001-01-02'}", con.nativeSQL( "WHERE d > {d '2001-01-02'}" ) );
        assertEquals( "WHERE t = '{fn now()}'", con.nativeSQL( "WHERE t = '{fn now()}'" ) );
        // An unknown escape keyword is refused with SQLState 37000 rather than passed through.
        SQLException ex = assertThrows( SQLException.class, () -> con.nativeSQL( "{xyz 1}" ) );
        assertEquals( "37000", ex.getSQLState() );
        // a function escape without parentheses is a syntax error too
        ex = assertThrows( SQLException.class, () -> con.nativeSQL( "SELECT {fn now} FROM T" ) );
        assertEquals( "37000", ex.getSQLState() );

        // older servers get the literal in the unseparated form yyyymmdd, with two-digit month and day
        con.metaData.majorVersion = 6;
        assertEquals( "WHERE d > '20010102'", con.nativeSQL( "WHERE d > {d '2001-1-2'}" ) );
        // A timestamp gets the same date form, followed by a space and the time with its
        // milliseconds as written.
        assertEquals( "WHERE d > '20010102 10:11:12.123'", con.nativeSQL( "WHERE d > {ts '2001-01-02 10:11:12.123'}" ) );
    }

    @Test
    void markersAfterALineCommentWithAQuoteAreParameters() throws Exception {
        TdsConnection con = TdsDriver.factory.createConnection( new TdsDriver() );
        // The test asserts nothing; it passes only if both setInt calls find a marker, so two
        // markers must be counted.
        PreparedStatement ps = TdsDriver.factory.createPreparedStatement( con, "SELECT ? -- it's the id\n, ?" );
        ps.setInt( 1, 1 );
        // the quote in the comment opens no literal, so the marker on the next line is parameter 2
        ps.setInt( 2, 2 );
    }
}
