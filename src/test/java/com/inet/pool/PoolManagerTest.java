/*
 * Checks PoolManager directly against H2's JdbcDataSource: per-data-source counts of used and free
 * physical connections, reuse of a released connection, lookup by JNDI name, waiting at the
 * maximum pool size, and dispose. It also covers the background closing of idle and inactive
 * connections and the pre-filling of a new pool. Each test gets a fresh manager, which the
 * AfterEach method disposes, and each uses its own in-memory database name. Timed behaviour is
 * checked with await.
 */
package com.inet.pool;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.XADataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The PoolManager's jobs over H2's JdbcDataSource, which is a ConnectionPoolDataSource and an XADataSource.
 */
class PoolManagerTest {

    /**
     * A new manager for every test, because JUnit creates one test instance per test method by
     * default.
     */
    private final PoolManager manager = new PoolManager();

    @AfterEach
    void dispose() {
        manager.dispose();
    }

    static JdbcDataSource h2( String name ) {
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL( "jdbc:h2:mem:" + name );
        return ds;
    }

    /**
     * Polls every 50 ms, because the pool's cleanup and filling happen in the background; after 10
     * seconds without the condition, the test fails.
     */
    static void await( BooleanSupplier condition ) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while( !condition.getAsBoolean() ) {
            assertTrue( System.currentTimeMillis() < end, "condition not reached in time" );
            Thread.sleep( 50 );
        }
    }

    /** H2's session id tells which physical connection a handle uses. */
    static int session( Connection con ) throws SQLException {
        ResultSet rs = con.createStatement().executeQuery( "SELECT SESSION_ID()" );
        rs.next();
        return rs.getInt( 1 );
    }

    @Test
    void connectionPoolDataSourceIsPooledAndCounted() throws Exception {
        ConnectionPoolDataSource ds = h2( "pmCount" );
        Connection c1 = manager.getConnection( ds );
        Connection c2 = manager.getConnection( ds );
        // Both handles are in use, so the manager counts two physical connections, with none free.
        assertEquals( 2, manager.getConnectionCount() );
        assertEquals( 2, manager.getUsedConnectionCount( ds ) );
        assertEquals( 0, manager.getFreeConnectionCount( ds ) );
        int physical = session( c1 );
        c1.close();
        // The getters without a data source argument count over the whole manager: one connection
        // free, one used.
        assertEquals( 1, manager.getFreeConnectionCount() );
        assertEquals( 1, manager.getUsedConnectionCount() );
        try( Connection c3 = manager.getConnection( ds ) ) {
            // c3 gets the physical connection that c1 released, as the same H2 session id shows,
            // and no third connection is opened.
            assertEquals( physical, session( c3 ) );
            assertEquals( 2, manager.getConnectionCount( ds ) );
        }
        c2.close();
        assertEquals( 2, manager.getFreeConnectionCount( ds ) );
        // A data source with another URL has no pool, so its count is 0.
        assertEquals( 0, manager.getConnectionCount( h2( "pmOther" ) ) );

        manager.closeAll();
        assertEquals( 0, manager.getConnectionCount() );
        // c2 was closed before, so it throws like any closed handle.
        assertThrows( SQLException.class, c2::createStatement );
    }

    @Test
    void xaDataSourceAndJndiNameArePooled() throws Exception {
        JdbcDataSource ds = h2( "pmXa" );
        int physical;
        // The cast selects the XADataSource overload, because JdbcDataSource implements both
        // interfaces.
        try( Connection con = manager.getConnection( (XADataSource)ds ) ) {
            physical = session( con );
        }
        // Jetty's JNDI context factory supplies the naming context that the lookup by name below
        // uses.
        System.setProperty( Context.INITIAL_CONTEXT_FACTORY, "org.eclipse.jetty.jndi.InitialContextFactory" );
        new InitialContext().rebind( "pmXa", ds );
        try( Connection con = manager.getConnection( (XADataSource)ds ) ) {
            // Binding the object in JNDI leaves its own pool untouched, so the same session comes
            // back.
            assertEquals( physical, session( con ) );
        }
        // the name gives a new, equal setup of H2's data source, which is not equal by equals()
        try( Connection con = manager.getConnection( "pmXa" ) ) {
            assertTrue( con.isValid( 1 ) );
            // Two physical connections: the one in the object's XA pool and a new one in the pool
            // for the looked-up data source.
            assertEquals( 2, manager.getConnectionCount() );
        }
        SQLException ex = assertThrows( SQLException.class, () -> manager.getConnection( "pmMissing" ) );
        // An unbound name fails with an SQLException whose cause is the NamingException from the
        // lookup.
        assertTrue( ex.getCause() instanceof javax.naming.NamingException );
    }

    @Test
    void exhaustedPoolWaitsForTheLoginTimeout() throws Exception {
        ConnectionPoolDataSource ds = h2( "pmMax" );
        // One connection at most and a 1-second wait, so the second request below must time out.
        manager.setMaxPoolSize( 1 );
        manager.setLoginTimeout( 1 );
        Connection c1 = manager.getConnection( ds );
        long start = System.currentTimeMillis();
        SQLException ex = assertThrows( SQLException.class, () -> manager.getConnection( ds ) );
        assertEquals( "S1T00", ex.getSQLState() );
        // At least 900 ms must pass, a margin below the 1-second timeout.
        assertTrue( System.currentTimeMillis() - start >= 900 );

        // a waiting request gets the connection that is released
        manager.setLoginTimeout( 10 );
        // The request runs on another thread because getConnection blocks; 300 ms later it must
        // still be waiting.
        CompletableFuture<Connection> waiting = CompletableFuture.supplyAsync( () -> manager.getConnection( ds ) );
        Thread.sleep( 300 );
        assertFalse( waiting.isDone() );
        c1.close();
        waiting.get( 5, TimeUnit.SECONDS ).close();
        // Still one physical connection, because the waiter received c1's connection and none was
        // added.
        assertEquals( 1, manager.getConnectionCount( ds ) );
        assertThrows( IllegalArgumentException.class, () -> manager.setMaxPoolSize( -1 ) );
    }

    @Test
    void disposedManagerRefusesAndTheDefaultStays() throws Exception {
        ConnectionPoolDataSource ds = h2( "pmDispose" );
        manager.getConnection( ds ).close();
        manager.dispose();
        assertEquals( 0, manager.getConnectionCount() );
        SQLException ex = assertThrows( SQLException.class, () -> manager.getConnection( ds ) );
        // A disposed manager refuses new requests with this exact message.
        assertEquals( "PoolManager was dispose.", ex.getMessage() );

        // Disposing the default manager does not stop getDefault from handing out a working
        // manager afterwards; closeAll then closes its connections.
        PoolManager.getDefault().dispose();
        PoolManager.getDefault().getConnection( ds ).close();
        PoolManager.getDefault().closeAll();
    }

    @Test
    void idleConnectionsAreClosed() throws Exception {
        // With a one-second idle limit, both free connections are closed in the background until
        // the pool is empty.
        manager.setMaxIdleTime( 1 );
        ConnectionPoolDataSource ds = h2( "pmIdle" );
        Connection c1 = manager.getConnection( ds );
        Connection c2 = manager.getConnection( ds );
        c1.close();
        c2.close();
        assertEquals( 2, manager.getFreeConnectionCount() );
        await( () -> manager.getConnectionCount( ds ) == 0 );
    }

    @Test
    void inactiveHandedOutConnectionIsDiscarded() throws Exception {
        // A handle held past the one-second inactive timeout is taken away: its connection leaves
        // the count, and the handle then throws.
        manager.setInactiveTimeout( 1 );
        ConnectionPoolDataSource ds = h2( "pmInactive" );
        Connection con = manager.getConnection( ds );
        await( () -> manager.getConnectionCount( ds ) == 0 );
        assertThrows( SQLException.class, con::createStatement );
    }

    @Test
    void initialPoolSizeFillsTheNewPool() throws Exception {
        // After the first request, the pool is filled up to three connections, all free once that
        // handle is closed.
        manager.setInitialPoolSize( 3 );
        ConnectionPoolDataSource ds = h2( "pmInitial" );
        manager.getConnection( ds ).close();
        await( () -> manager.getConnectionCount( ds ) >= 3 && manager.getUsedConnectionCount( ds ) == 0 );
    }

    @Test
    void initialPoolSizeFillsAnXaOnlyPool() throws Exception {
        manager.setInitialPoolSize( 3 );
        JdbcDataSource h2 = h2( "pmInitialXa" );
        // An anonymous XADataSource that is not a ConnectionPoolDataSource, so the manager can
        // fill the pool only through XA connections.
        XADataSource ds = new XADataSource() {
            public javax.sql.XAConnection getXAConnection() throws SQLException {
                return h2.getXAConnection();
            }
            public javax.sql.XAConnection getXAConnection( String user, String password ) throws SQLException {
                return h2.getXAConnection( user, password );
            }
            public java.io.PrintWriter getLogWriter() { return null; }
            public void setLogWriter( java.io.PrintWriter out ) {}
            public void setLoginTimeout( int seconds ) {}
            public int getLoginTimeout() { return 0; }
            public java.util.logging.Logger getParentLogger() { return null; }
        };
        manager.getConnection( ds ).close();
        await( () -> manager.getConnectionCount( ds ) == 3 && manager.getFreeConnectionCount( ds ) == 3 );
        // Waiting longer shows that filling stops at exactly three connections.
        Thread.sleep( 300 );
        assertEquals( 3, manager.getConnectionCount() );
    }
}
