/*
 * Exercises the pool's failover API over in-memory H2 databases opened through the jdbc:inetpool:
 * URL prefix. Listeners are attached to a pooled connection either through PoolManager calls or by
 * naming them in the URL. When an H2 alias throws SQLState 08S01, the pool replaces the physical
 * connection, restores the prepared statements on the new one and asks the listeners whether to go
 * on. The static linkLost flag is shared by the test and the H2 function, so failOnce throws only
 * on its first call in the JVM. executeFailover is checked with its own PoolManager, which
 * commits, rolls back or reruns a callback.
 */
package com.inet.pool;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

/**
 * The failover API of the pool: listeners on pooled connections and PoolManager.executeFailover.
 */
public class FailoverTest {

    /** A listener class named in the pool URL. */
    public static class Listener implements FailoverListener {
        /**
         * Always returns false; the test only checks that the URL setting creates an instance of
         * this class.
         */
        public boolean handleFailoverEvent( FailoverEvent failoverEvent ) {
            return false;
        }
    }

    @Test
    void listenersAreRegisteredOnPoolConnectionsOnly() throws Exception {
        PoolManager manager = PoolManager.getDefault();
        FailoverListener listener = event -> true;
        try( Connection con = DriverManager.getConnection( "jdbc:inetpool:jdbc:h2:mem:foApi" ) ) {
            // A fresh pooled connection has no listener array at all, so the getter returns null
            // rather than an empty array.
            assertNull( manager.getFailoverListener( con ) );
            PoolManager.addFailoverListener( listener, con );
            assertArrayEquals( new FailoverListener[] { listener }, manager.getFailoverListener( con ) );
            PoolManager.removeFailoverListener( listener, con );
            // Removing the only listener leaves an empty array, whereas removeAllFailoverListener
            // below leaves null.
            assertEquals( 0, manager.getFailoverListener( con ).length );
            PoolManager.addFailoverListener( listener, con );
            manager.removeAllFailoverListener( con );
            assertNull( manager.getFailoverListener( con ) );
        }
        // The same database opened without the pool prefix gives a plain H2 connection, and the
        // API refuses it with an SQLException.
        try( Connection plain = DriverManager.getConnection( "jdbc:h2:mem:foApi" ) ) {
            SQLException ex = assertThrows( SQLException.class, () -> PoolManager.addFailoverListener( listener, plain ) );
            assertTrue( ex.getMessage().startsWith( "The Connection is not a Connection received from inet PoolDriver" ) );
        }
    }

    @Test
    void listenersComeFromThePoolUrl() throws Exception {
        PoolManager manager = PoolManager.getDefault();
        // useDefaultFailoverListener=true is expected to install a FailoverRetryListener as the
        // first listener.
        try( Connection con = DriverManager.getConnection( "jdbc:inetpool:jdbc:h2:mem:foUrl?useDefaultFailoverListener=true&totalTimeOfAttempts=5" ) ) {
            assertTrue( manager.getFailoverListener( con )[0] instanceof FailoverRetryListener );
        }
        try( Connection con = DriverManager.getConnection( "jdbc:inetpool:jdbc:h2:mem:foUrl?failoverListener=" + Listener.class.getName() ) ) {
            assertTrue( manager.getFailoverListener( con )[0] instanceof Listener );
        }
        // An unknown class name makes the connect itself fail, with the ClassNotFoundException as
        // cause.
        SQLException ex = assertThrows( SQLException.class, () -> DriverManager.getConnection( "jdbc:inetpool:jdbc:h2:mem:foUrl?failoverListener=no.such.Listener" ) );
        assertTrue( ex.getCause() instanceof ClassNotFoundException );
    }

    static final AtomicBoolean linkLost = new AtomicBoolean();

    /** An H2 function that fails once with the link-failure state. */
    public static int failOnce() throws SQLException {
        // compareAndSet lets only the first call throw; every later call returns 1, including the
        // retry on the new connection.
        if( linkLost.compareAndSet( false, true ) ) {
            throw new SQLException( "link lost", "08S01" );
        }
        return 1;
    }

    @Test
    void preparedStatementsFailOverToTheNewConnection() throws Exception {
        try( Connection con = DriverManager.getConnection( "jdbc:inetpool:jdbc:h2:mem:foPrepared" ) ) {
            // The alias lets SQL call failOnce, so the link failure arises inside a statement
            // executed through the pool.
            con.createStatement().execute( "CREATE ALIAS FAIL_ONCE FOR '" + FailoverTest.class.getName() + ".failOnce'" );
            // unwrap yields the physical connection behind the handle, kept so the test can later
            // show that failover replaced it.
            Connection physical = con.unwrap( Connection.class );
            // Prepared before the failure, so it only works afterwards if the pool restores it on
            // the replacement connection.
            PreparedStatement session = con.prepareStatement( "SELECT SESSION_ID()" );
            AtomicInteger events = new AtomicInteger();
            // The listener counts events and answers true for the first four; this call produces
            // only two.
            PoolManager.addFailoverListener( event -> events.incrementAndGet() < 5, con );
            ResultSet rs = con.prepareStatement( "CALL FAIL_ONCE()" ).executeQuery();
            assertTrue( rs.next() );
            assertEquals( 1, rs.getInt( 1 ) );
            assertEquals( 2, events.get() ); // begin and end, no error
            // The handle now uses a different physical connection.
            assertNotSame( physical, con.unwrap( Connection.class ) );
            rs = session.executeQuery();
            assertTrue( rs.next() );
            // The old prepared statement reports the session id of the new physical connection, so
            // it really runs there.
            assertEquals( session( con.unwrap( Connection.class ) ), rs.getInt( 1 ) );
        }
    }

    /** An H2 function that always fails with the link-failure state. */
    public static int failAlways() throws SQLException {
        // Fails on every call, so every retry fails too, and the failover ends with an
        // SQLException.
        throw new SQLException( "link lost", "08S01" );
    }

    @Test
    void failedRestoresCloseTheirNewConnections() throws Exception {
        try( Connection con = DriverManager.getConnection( "jdbc:inetpool:jdbc:h2:mem:foLeak" );
             Connection check = DriverManager.getConnection( "jdbc:h2:mem:foLeak" ) ) {
            con.createStatement().execute( "CREATE ALIAS FAIL_ALWAYS FOR '" + FailoverTest.class.getName() + ".failAlways'" );
            con.createStatement().execute( "CREATE LOCAL TEMPORARY TABLE TMP(ID INT)" );
            // a statement on a table of this session only, so restoring it on a new connection fails
            PreparedStatement tmp = con.prepareStatement( "SELECT ID FROM TMP" );
            // Two sessions: the pool's physical connection and check.
            assertEquals( 2, sessions( check ) );
            AtomicInteger events = new AtomicInteger();
            // Traced: event 1 (begin) gives 1 < 4, true; events 2 and 3 (errors) are true; event 4
            // (the third error) gives 4 < 4, false, which stops the retries.
            PoolManager.addFailoverListener( event -> events.incrementAndGet() < 4, con ); // begin and 2 of 3 errors retry
            assertThrows( SQLException.class, () -> con.prepareStatement( "CALL FAIL_ALWAYS()" ).executeQuery() );
            // Four events, begin plus three errors; no end event follows, because the last error
            // was declined.
            assertEquals( 4, events.get() );
            // only the connection of the last attempt stays open, the one the handle now uses
            assertEquals( 3, sessions( check ) );
            assertNotNull( tmp ); // keeps the statement, and so its restore, alive up to here
        }
    }

    /**
     * Counts every session of the H2 database, whichever connection opened it.
     */
    private static int sessions( Connection con ) throws SQLException {
        ResultSet rs = con.createStatement().executeQuery( "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS" );
        rs.next();
        return rs.getInt( 1 );
    }

    private static int session( Connection con ) throws SQLException {
        ResultSet rs = con.createStatement().executeQuery( "SELECT SESSION_ID()" );
        rs.next();
        return rs.getInt( 1 );
    }

    @Test
    void retryListenerStopsAfterItsTimeout() throws Exception {
        // With arguments 1 and 0, the listener accepts begin and an immediate error, but refuses
        // an error that comes after the 1100 ms sleep.
        FailoverRetryListener listener = new FailoverRetryListener( 1, 0 );
        assertTrue( listener.handleFailoverEvent( new FailoverEvent( this, FailoverEvent.FO_BEGIN ) ) );
        assertTrue( listener.handleFailoverEvent( new FailoverEvent( this, FailoverEvent.FO_ERROR ) ) );
        Thread.sleep( 1100 );
        assertFalse( listener.handleFailoverEvent( new FailoverEvent( this, FailoverEvent.FO_ERROR ) ) );
    }

    @Test
    void executeFailoverRunsOneTransaction() throws Exception {
        // A private manager, disposed in finally, so this test's pools never mix with those of the
        // default manager.
        PoolManager manager = new PoolManager();
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL( "jdbc:h2:mem:foRun" );
        // This direct H2 connection stays open, which keeps the in-memory database and table T
        // alive between the runs; it also reads the final rows.
        try( Connection con = ds.getConnection() ) {
            con.createStatement().executeUpdate( "CREATE TABLE T(ID INT)" );
            // committed when the runnable ends normally
            manager.executeFailover( ds, c -> insert( c, 1 ) );
            // rolled back and thrown when it fails on a usable connection
            AtomicInteger calls = new AtomicInteger();
            // An exception from the callback on a live connection comes back as an SQLException
            // with state S1000 after only one call, and insert 2 is rolled back.
            SQLException ex = assertThrows( SQLException.class, () -> manager.executeFailover( ds, c -> {
                calls.incrementAndGet();
                insert( c, 2 );
                throw new IllegalStateException( "failed" );
            } ) );
            assertEquals( "S1000", ex.getSQLState() );
            assertEquals( 1, calls.get() );
            // run again when the connection went down
            manager.executeFailover( ds, c -> {
                // On its first run (calls is 2) the callback closes its connection and throws, so
                // executeFailover runs it again on a new connection, where calls is 3 and row 3
                // goes in.
                if( calls.incrementAndGet() == 2 ) {
                    try {
                        c.close();
                    } catch( SQLException e ) {
                        throw new IllegalStateException( e );
                    }
                    throw new IllegalStateException( "connection lost" );
                }
                insert( c, 3 );
            } );
            assertEquals( 3, calls.get() );
            ResultSet rs = con.createStatement().executeQuery( "SELECT GROUP_CONCAT(ID ORDER BY ID) FROM T" );
            rs.next();
            // 1 from the first commit and 3 from the rerun; 2 was rolled back.
            assertEquals( "1,3", rs.getString( 1 ) );
        } finally {
            manager.dispose();
        }
    }

    private static void insert( Connection con, int id ) {
        try {
            // Checks that executeFailover hands over connections with auto-commit off, so its
            // commit and rollback control the insert.
            assertFalse( con.getAutoCommit() );
            PreparedStatement ps = con.prepareStatement( "INSERT INTO T VALUES(?)" );
            ps.setInt( 1, id );
            ps.executeUpdate();
        } catch( SQLException e ) {
            // Rethrown unchecked, like the callbacks' own failures above.
            throw new IllegalStateException( e );
        }
    }
}
