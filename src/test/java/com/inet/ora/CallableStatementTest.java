package com.inet.ora;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ora.OracleStandIn;

/**
 * Job 1: a CallableStatement runs {call proc(?,?,?)} with an IN, an IN OUT and an OUT parameter
 * and {? = call func(?)}; the driver sends them as PL/SQL blocks, the stand-in runs the H2
 * functions of this class that the test creates.
 */
public class CallableStatementTest {

    private static OracleStandIn server;
    private static Connection con;

    /**
     * The procedure SCALE(factor IN, amount IN OUT, text OUT): its OUT values are the columns of
     * the returned row, one for each parameter.
     */
    public static ResultSet scale( BigDecimal factor, BigDecimal amount, String text ) {
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn( "FACTOR", Types.DECIMAL, 20, 4 );
        rs.addColumn( "AMOUNT", Types.DECIMAL, 20, 4 );
        rs.addColumn( "TEXT", Types.VARCHAR, 100, 0 );
        if( factor == null || amount == null ) {
            rs.addRow( factor, amount, null );
        } else {
            rs.addRow( factor, amount.multiply( factor ), factor.stripTrailingZeros().toPlainString() + " x " + amount );
        }
        return rs;
    }

    public static String greet( String name ) {
        return "Hello " + name;
    }

    @BeforeAll
    static void start() throws Exception {
        server = new OracleStandIn( 0, "XE", "scott", "tiger" );
        con = DriverManager.getConnection( "jdbc:inetora:127.0.0.1:" + server.getPort() + ":XE", "scott", "tiger" );
        Statement st = con.createStatement();
        st.execute( "CREATE ALIAS SCALE FOR 'com.inet.ora.CallableStatementTest.scale'" );
        st.execute( "CREATE ALIAS GREET FOR 'com.inet.ora.CallableStatementTest.greet'" );
        st.close();
    }

    @AfterAll
    static void stop() throws Exception {
        con.close();
        server.close();
    }

    @Test
    void procedureAndFunction() throws Exception {
        CallableStatement call = con.prepareCall( "{call scale(?, ?, ?)}" );
        call.setBigDecimal( 1, new BigDecimal( "2.5" ) );
        call.setInt( 2, 40 );
        call.registerOutParameter( 2, Types.DECIMAL );
        call.registerOutParameter( 3, Types.VARCHAR );
        call.execute();
        assertEquals( 100, call.getBigDecimal( 2 ).intValue() );
        assertEquals( "2.5 x 40", call.getString( 3 ) );
        assertFalse( call.wasNull() );
        call.close();

        CallableStatement function = con.prepareCall( "{? = call greet(?)}" );
        function.registerOutParameter( 1, Types.VARCHAR );
        function.setString( 2, "Ada" );
        function.execute();
        assertEquals( "Hello Ada", function.getString( 1 ) );
        function.close();
    }

    /**
     * An IN parameter is no OUT parameter, and an index beyond the parameters is refused.
     */
    @Test
    void onlyOutParametersAreRead() throws Exception {
        CallableStatement function = con.prepareCall( "{? = call greet(?)}" );
        function.registerOutParameter( 1, Types.VARCHAR );
        function.setString( 2, "Bob" );
        function.execute();
        SQLException in = assertThrows( SQLException.class, () -> function.getString( 2 ) );
        assertTrue( in.getMessage().contains( "not set as an output parameter" ), in.getMessage() );
        SQLException range = assertThrows( SQLException.class, () -> function.getString( 3 ) );
        assertEquals( "07001", range.getSQLState() );
        function.close();
    }
}
