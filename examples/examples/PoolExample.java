package examples;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Example of the pool driver: a pooled connection to an H2 in-memory database through the URL
 * prefix jdbc:inetpool:, a table, and the rows of a query.
 * Run: mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=examples.PoolExample
 */
public class PoolExample {

    public static void main( String[] args ) throws Exception {
        String url = args.length > 0 ? args[0] : "jdbc:inetpool:jdbc:h2:mem:example";
        try( Connection con = DriverManager.getConnection( url ) ) {
            con.createStatement().executeUpdate( "CREATE TABLE CITY(ID INT PRIMARY KEY, NAME VARCHAR(40))" );
            PreparedStatement insert = con.prepareStatement( "INSERT INTO CITY VALUES(?, ?)" );
            String[] names = { "Berlin", "Lisbon", "Oslo" };
            for( int i = 0; i < names.length; i++ ) {
                insert.setInt( 1, i + 1 );
                insert.setString( 2, names[i] );
                insert.executeUpdate();
            }
        }
        // the second connection is the pooled physical connection of the first one
        try( Connection con = DriverManager.getConnection( url ) ) {
            System.out.println( "connection: " + con.getClass().getName() );
            ResultSet rs = con.createStatement().executeQuery( "SELECT ID, NAME FROM CITY ORDER BY ID" );
            while( rs.next() ) {
                System.out.println( rs.getInt( 1 ) + " " + rs.getString( 2 ) );
            }
        }
    }
}
