/*
 * Stand-in for an Oracle server, for the tests and the example of the Oracle driver (com.inet.ora);
 * no Oracle server can be had here. It listens on the port it is given for the one SID it is given
 * and answers the part of Oracle's network protocol the driver speaks, from the driver's side of
 * it: TNS connect, accept and refuse, data and marker packets, protocol and data type negotiation,
 * the two-step logon with the password encrypted under a session key (a wrong password is refused
 * with ORA-01017), open, parse, bind, execute, describe and fetch of cursors, commit, rollback,
 * cancel, LOB reads and logoff. The SQL goes to an H2 in-memory database in Oracle compatibility
 * mode, one H2 connection per session, with the user's schema; H2's results are sent in Oracle's
 * encodings and H2's errors as ORA- errors. What H2 lacks of Oracle's SQL is handed on in H2's
 * terms: the ROWID pseudo column (the H2 row key), (+) outer joins, ALTER SESSION (the isolation
 * level and the current schema; NLS settings are accepted), TO_NUMBER, MONTHS_BETWEEN, the data
 * dictionary views (OracleDictionary, also DBA_PENDING_TRANSACTIONS for XA recover), and PL/SQL
 * blocks of one call (PlsqlCall): a procedure or function that a client created in H2 (an OUT value is a column of
 * the result set the H2 function returns), and the calls of Oracle's packages that the driver
 * makes: DBMS_LOB (LOBs of a table row are written to the row) and JAVA_XA (two-phase commit by
 * H2's PREPARE COMMIT; a prepared branch outlives its session and is committed or rolled back from
 * any session). H2 runs the SQL as the driver sent it: SQL that H2's JDBC escape
 * translation would change is refused with ORA-00911, as an Oracle server translates no escapes.
 *
 * Run: java stubs.ora.OracleStandIn <port> <sid> <user> <password>
 */
package stubs.ora;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class OracleStandIn implements AutoCloseable {

    private static int instances;

    final String sid;

    private final String user;

    private final String password;

    private final ServerSocket serverSocket;

    private final String databaseUrl;

    private final Set<StandInSession> sessions = Collections.synchronizedSet( new HashSet<StandInSession>() );

    /**
     * Listens on the port of this host's loopback address; port 0 takes a free one (see getPort).
     * The user name is compared as Oracle does without quotes, ignoring case.
     */
    public OracleStandIn( int port, String sid, String user, String password ) throws IOException {
        this.sid = sid;
        this.user = user.toUpperCase();
        this.password = password;
        synchronized( OracleStandIn.class ) {
            databaseUrl = "jdbc:h2:mem:oraStandIn" + ( ++instances ) + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1";
        }
        try( Connection db = DriverManager.getConnection( databaseUrl, "sa", "" ) ) {
            OracleDictionary.create( db );
        } catch( SQLException e ) {
            throw new IOException( e );
        }
        serverSocket = new ServerSocket( port, 50, InetAddress.getLoopbackAddress() );
        Thread acceptor = new Thread( this::acceptLoop, "ora-stand-in-" + getPort() );
        acceptor.setDaemon( true );
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void acceptLoop() {
        while( !serverSocket.isClosed() ) {
            try {
                Socket socket = serverSocket.accept();
                StandInSession session = new StandInSession( this, socket );
                sessions.add( session );
                Thread thread = new Thread( () -> {
                    try {
                        session.run();
                    } finally {
                        sessions.remove( session );
                    }
                }, "ora-stand-in-session" );
                thread.setDaemon( true );
                thread.start();
            } catch( IOException e ) {
                // closed
            }
        }
    }

    /**
     * The password of a user, or null for an unknown one.
     */
    String password( String name ) {
        return name != null && name.equalsIgnoreCase( user ) ? password : null;
    }

    /**
     * A new H2 connection of a session that logged on, in the schema of its user.
     */
    Connection openDatabase( String name ) throws SQLException {
        Connection db = DriverManager.getConnection( databaseUrl, "sa", "" );
        String schema = '"' + name.toUpperCase().replace( "\"", "\"\"" ) + '"';
        try( Statement st = db.createStatement() ) {
            st.execute( "CREATE SCHEMA IF NOT EXISTS " + schema );
            st.execute( "SET SCHEMA " + schema );
            // the functions of SYS are found without the schema name, as Oracle's built-in ones
            st.execute( "SET SCHEMA_SEARCH_PATH SYS" );
        }
        db.setAutoCommit( false );
        return db;
    }

    /**
     * Stops listening, ends the open sessions and drops the database.
     */
    public void close() throws IOException {
        serverSocket.close();
        synchronized( sessions ) {
            for( StandInSession session : sessions ) {
                session.close();
            }
        }
        try( Connection db = DriverManager.getConnection( databaseUrl, "sa", "" ); Statement st = db.createStatement() ) {
            st.execute( "SHUTDOWN" );
        } catch( SQLException e ) {
            // already gone
        }
    }

    public static void main( String[] args ) throws Exception {
        if( args.length != 4 ) {
            System.err.println( "usage: java stubs.ora.OracleStandIn <port> <sid> <user> <password>" );
            System.exit( 2 );
        }
        OracleStandIn server = new OracleStandIn( Integer.parseInt( args[0] ), args[1], args[2], args[3] );
        System.out.println( "Oracle stand-in on 127.0.0.1:" + server.getPort() + ", SID " + args[1] );
        Thread.currentThread().join();
    }
}
