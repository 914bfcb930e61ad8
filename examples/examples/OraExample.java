package examples;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import stubs.ora.OracleStandIn;

/**
 * Example of the Oracle driver: it starts the Oracle stand-in (stubs.ora.OracleStandIn) on a free
 * port of this machine, connects through the URL jdbc:inetora:127.0.0.1:port:XE, prints the
 * server's version from the DatabaseMetaData, fills a table and prints the rows of a query from
 * the last to the first through a scrollable result set.
 * Run: mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=examples.OraExample
 */
public class OraExample {

    public static void main( String[] args ) throws Exception {
        try( OracleStandIn server = new OracleStandIn( 0, "XE", "scott", "tiger" );
             Connection con = DriverManager.getConnection( "jdbc:inetora:127.0.0.1:" + server.getPort() + ":XE", "scott", "tiger" ) ) {
            System.out.println( "connection: " + con.getClass().getName() );
            System.out.println( "server: " + con.getMetaData().getDatabaseProductVersion() );
            con.createStatement().executeUpdate( "CREATE TABLE CITY (ID NUMBER(10) PRIMARY KEY, NAME VARCHAR2(40), FOUNDED DATE)" );
            PreparedStatement insert = con.prepareStatement( "INSERT INTO CITY VALUES (?, ?, ?)" );
            String[] names = { "Berlin", "Lisbon", "Oslo" };
            String[] founded = { "1237-10-28", "1179-01-01", "1048-01-01" };
            for( int i = 0; i < names.length; i++ ) {
                insert.setInt( 1, i + 1 );
                insert.setString( 2, names[i] );
                insert.setDate( 3, java.sql.Date.valueOf( founded[i] ) );
                insert.executeUpdate();
            }
            ResultSet rs = con.createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY )
                .executeQuery( "SELECT ID, NAME, FOUNDED FROM CITY ORDER BY ID" );
            rs.afterLast();
            while( rs.previous() ) {
                System.out.println( rs.getInt( 1 ) + " " + rs.getString( 2 ) + " " + rs.getDate( 3 ) );
            }
        }
    }
}
