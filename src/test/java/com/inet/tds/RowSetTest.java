package com.inet.tds;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import javax.sql.RowSetEvent;
import javax.sql.RowSetListener;

import org.junit.jupiter.api.Test;

/**
 * The driver's rowsets: JDBCRowSet over a URL that runs here (H2), and CachedRowSet over the rows that the driver's
 * own result set holds, writing its changes back to H2.
 */
class RowSetTest {

    private static String table( String db, String... rows ) throws SQLException {
        String url = "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1";
        try( Connection con = DriverManager.getConnection( url ) ) {
            Statement st = con.createStatement();
            st.execute( "CREATE TABLE T(ID INT PRIMARY KEY, NAME VARCHAR(20))" );
            for( String row : rows ) {
                st.execute( "INSERT INTO T VALUES(" + row + ")" );
            }
        }
        return url;
    }

    private static String contents( String url ) throws SQLException {
        StringBuilder sb = new StringBuilder();
        try( Connection con = DriverManager.getConnection( url ) ) {
            ResultSet rs = con.createStatement().executeQuery( "SELECT ID, NAME FROM T ORDER BY ID" );
            while( rs.next() ) {
                sb.append( rs.getInt( 1 ) ).append( '=' ).append( rs.getString( 2 ) ).append( ' ' );
            }
        }
        return sb.toString().trim();
    }

    @Test
    void jdbcRowSetExecutesScrollsAndWritesThroughTheUrlsDriver() throws Exception {
        String url = table( "jdbcRowSet", "1,'one'", "2,'two'", "3,'three'" );
        JDBCRowSet rowSet = new JDBCRowSet();
        int[] events = new int[3];
        rowSet.addRowSetListener( new RowSetListener() {
            public void cursorMoved( RowSetEvent event ) {
                events[0]++;
            }

            public void rowChanged( RowSetEvent event ) {
                events[1]++;
            }

            public void rowSetChanged( RowSetEvent event ) {
                events[2]++;
            }
        } );
        rowSet.setUrl( url );
        rowSet.setCommand( "SELECT ID, NAME FROM T WHERE ID >= ? ORDER BY ID" );
        rowSet.setInt( 1, 2 );
        rowSet.setType( ResultSet.TYPE_SCROLL_INSENSITIVE );
        rowSet.setConcurrency( ResultSet.CONCUR_UPDATABLE );
        rowSet.execute();
        assertTrue( rowSet.last() );
        assertEquals( 3, rowSet.getInt( "ID" ) );
        rowSet.deleteRow();
        assertTrue( rowSet.absolute( 1 ) );
        assertEquals( "two", rowSet.getString( 2 ) );
        rowSet.updateString( 2, "TWO" );
        rowSet.updateRow();
        rowSet.moveToInsertRow();
        rowSet.updateInt( 1, 4 );
        rowSet.updateString( 2, "four" );
        rowSet.insertRow();
        rowSet.moveToCurrentRow();
        rowSet.close();
        assertEquals( "1=one 2=TWO 4=four", contents( url ) );
        assertEquals( 3, events[1] );
        assertEquals( 2, events[2] );
        assertEquals( 2, events[0] );
    }

    @Test
    void jdbcRowSetBindsTheTypedParameterForms() throws Exception {
        JDBCRowSet rowSet = new JDBCRowSet();
        rowSet.setUrl( "jdbc:h2:mem:jdbcParams" );
        rowSet.setCommand( "SELECT CAST(? AS VARCHAR) IS NULL, CAST(? AS VARCHAR), CAST(? AS INT), CAST(? AS DECIMAL(10,2))" );
        rowSet.setNull( 1, Types.VARCHAR );
        rowSet.setCharacterStream( 2, new StringReader( "abcdef" ), 3 );
        rowSet.setObject( 3, "42", Types.INTEGER );
        rowSet.setObject( 4, "1.5", Types.DECIMAL, 2 );
        rowSet.execute();
        assertTrue( rowSet.next() );
        assertTrue( rowSet.getBoolean( 1 ) );
        assertEquals( "abc", rowSet.getString( 2 ) );
        assertEquals( 42, rowSet.getInt( 3 ) );
        assertEquals( "1.50", rowSet.getBigDecimal( 4 ).toString() );
        // a new command drops the parameters of the old one
        rowSet.setCommand( "SELECT 7" );
        rowSet.execute();
        assertTrue( rowSet.next() );
        assertEquals( 7, rowSet.getInt( 1 ) );
        rowSet.close();
    }

    @Test
    void jdbcRowSetRefusesCursorCallsBeforeExecute() {
        JDBCRowSet rowSet = new JDBCRowSet();
        assertEquals( "S1000", assertThrows( SQLException.class, rowSet::next ).getSQLState() );
        assertEquals( "S1000", assertThrows( SQLException.class, () -> rowSet.getString( 1 ) ).getSQLState() );
    }
}
