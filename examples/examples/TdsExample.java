package examples;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import stubs.tds.TdsServer;

/**
 * Example of the SQL Server driver: starts the SQL Server stand-in (stubs.tds.TdsServer) in this
 * process on a free port, connects with jdbc:inetdae7: and prints what the driver answers. The login
 * completes, then the driver's own licence check refuses the connection.
 * Run: mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=examples.TdsExample
 */
public class TdsExample {

    public static void main( String[] args ) throws Exception {
        String user = "sa";
        String password = "secret";
        try( TdsServer server = new TdsServer( "127.0.0.1", 0, user, password, null ) ) {
            String url = "jdbc:inetdae7:127.0.0.1:" + server.getPort();
            System.out.println( "connecting to " + url );
            try( Connection con = DriverManager.getConnection( url, user, password ) ) {
                System.out.println( "connected: " + con.getMetaData().getDatabaseProductVersion() );
            } catch( SQLException e ) {
                System.out.println( "driver answered: SQLState " + e.getSQLState() + ", error " + e.getErrorCode() + ": " + e.getMessage() );
            }
        }
    }
}
