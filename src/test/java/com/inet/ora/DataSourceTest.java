/*
 * Exercises the driver's data sources against one shared OracleStandIn server and the LEDGER table
 * made in start. configure fills any OraDataSource subclass with the server's address, SID and
 * credentials. The shared connection con then checks from outside, through count, which rows
 * became visible. Tests share LEDGER but use different NOTE values, so each counts only its own
 * rows; the recover test also relies on every other test resolving the XA branches it prepares.
 */
package com.inet.ora;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.Reference;
import javax.naming.spi.NamingManager;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.pool.PoolManager;

import stubs.ora.OracleStandIn;

/**
 * Job 5: OraDataSource gives connections, also after its JNDI Reference was turned back into a
 * data source by OraDataSourceFactory; PDataSource pools them through com.inet.pool; XDataSource
 * gives an XAConnection whose XAResource drives a two-phase commit and a rollback on the server.
 */
class DataSourceTest {

    private static OracleStandIn server;
    /**
     * Opened once and kept for setup and for count; it never takes part in an XA branch, so it
     * sees only committed rows.
     */
    private static Connection con;

    @BeforeAll
    static void start() throws Exception {
        server = new OracleStandIn( 0, "XE", "scott", "tiger" );
        con = DriverManager.getConnection( "jdbc:inetora:127.0.0.1:" + server.getPort() + ":XE", "scott", "tiger" );
        con.createStatement().executeUpdate( "CREATE TABLE LEDGER (ID NUMBER(10), NOTE VARCHAR2(20))" );
    }

    @AfterAll
    static void stop() throws Exception {
        con.close();
        server.close();
    }

    /**
     * Generic so that PDataSource and XDataSource come back with their own type and their own
     * methods stay usable without a cast.
     */
    private static <T extends OraDataSource> T configure( T ds ) {
        ds.setServerName( "127.0.0.1" );
        ds.setPortNumber( server.getPort() );
        ds.setSid( "XE" );
        ds.setUser( "scott" );
        ds.setPassword( "tiger" );
        return ds;
    }

    /**
     * Counts rows with the given NOTE through the shared connection. COUNT(*) always returns one
     * row, so the single next needs no check. Closing the statement also closes its result set.
     */
    private static int count( String note ) throws Exception {
        PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM LEDGER WHERE NOTE = ?" );
        ps.setString( 1, note );
        ResultSet rs = ps.executeQuery();
        rs.next();
        int count = rs.getInt( 1 );
        ps.close();
        return count;
    }

    @Test
    void dataSourceAndReference() throws Exception {
        OraDataSource ds = configure( new OraDataSource() );
        Connection c = ds.getConnection();
        assertTrue( c.isValid( 5 ) );
        c.close();

        // The Reference goes through JNDI's NamingManager with no name, context or environment, so
        // the factory the Reference names builds the copy. equals must then hold against the
        // original, and the copy must connect.
        Reference ref = ds.getReference();
        OraDataSource copy = (OraDataSource)NamingManager.getObjectInstance( ref, null, null, null );
        assertEquals( ds, copy );
        c = copy.getConnection();
        ResultSet rs = c.createStatement().executeQuery( "SELECT 1 FROM DUAL" );
        assertTrue( rs.next() );
        c.close();
    }

    @Test
    void pooled() throws Exception {
        PDataSource ds = configure( new PDataSource() );
        Connection first = ds.getConnection();
        first.createStatement().executeUpdate( "INSERT INTO LEDGER VALUES (1, 'pooled')" );
        // Closing the handle returns the physical connection to the pool instead of ending it. The
        // next getConnection takes that same one, so the pool holds one connection and none is
        // free until second is closed.
        first.close();
        Connection second = ds.getConnection();
        assertEquals( 1, PoolManager.getDefault().getConnectionCount( ds ) );
        assertEquals( 0, PoolManager.getDefault().getFreeConnectionCount( ds ) );
        second.close();
        assertEquals( 1, PoolManager.getDefault().getFreeConnectionCount( ds ) );
        // The row written through the pooled connection is visible to the shared connection.
        assertEquals( 1, count( "pooled" ) );
    }

    @Test
    void pooledConnectionReconnectsAfterItsConnectionClosed() throws Exception {
        PooledConnection pc = configure( new PDataSource() ).getPooledConnection();
        // unwrap reaches the connection behind the handle, so this closes the physical connection
        // itself. The next getConnection on the same PooledConnection must open a new one rather
        // than hand out the closed one.
        pc.getConnection().unwrap( Connection.class ).close();
        Connection c = pc.getConnection();
        assertTrue( c.isValid( 5 ) );
        pc.close();
    }

    @Test
    void pooledLoginWithOtherCredentialsIsNotKept() throws Exception {
        PDataSource ds = configure( new PDataSource() );
        ds.setLoginTimeout( 7 ); // not equal to the data source of pooled(), so a pool of its own
        // The failed login with other credentials must leave nothing behind in this pool; the
        // following getConnection with the configured user still has to give a working connection.
        assertThrows( SQLException.class, () -> ds.getConnection( "scott", "wrong" ) );
        Connection c = ds.getConnection();
        assertTrue( c.isValid( 5 ) );
        c.close();
    }

    @Test
    void twoPhaseCommitAndRollback() throws Exception {
        XDataSource ds = configure( new XDataSource() );
        XAConnection xa = ds.getXAConnection();
        XAResource resource = xa.getXAResource();
        Connection c = xa.getConnection();

        // Format 1 with a two-byte global id and a one-byte branch qualifier.
        Xid xid = new OraXid( 1, new byte[] { 1, 2 }, new byte[] { 3 } );
        resource.start( xid, XAResource.TMNOFLAGS );
        c.createStatement().executeUpdate( "INSERT INTO LEDGER VALUES (2, 'committed')" );
        resource.end( xid, XAResource.TMSUCCESS );
        assertEquals( XAResource.XA_OK, resource.prepare( xid ) );
        // After prepare but before commit, the row is still invisible to the shared connection. It
        // appears only after commit, here with onePhase false because prepare already ran.
        assertEquals( 0, count( "committed" ) );
        resource.commit( xid, false );
        assertEquals( 1, count( "committed" ) );

        Xid other = new OraXid( 1, new byte[] { 4 }, new byte[] { 5 } );
        // A second branch runs on the same resource and connection once the first is finished.
        resource.start( other, XAResource.TMNOFLAGS );
        c.createStatement().executeUpdate( "INSERT INTO LEDGER VALUES (3, 'rolled back')" );
        resource.end( other, XAResource.TMSUCCESS );
        assertEquals( XAResource.XA_OK, resource.prepare( other ) );
        resource.rollback( other );
        assertEquals( 0, count( "rolled back" ) );
        c.close();
        xa.close();
    }

    /**
     * A branch the server does not run is refused with the XA code Oracle's error maps to; a
     * wrong flag is refused before the server is asked.
     */
    @Test
    void unknownBranchAndFlags() throws Exception {
        XAConnection xa = configure( new XDataSource() ).getXAConnection();
        XAResource resource = xa.getXAResource();
        // A branch that was never started; committing it must fail with XAER_NOTA.
        Xid xid = new OraXid( 7, new byte[] { 7 }, new byte[] { 7 } );
        XAException unknown = assertThrows( XAException.class, () -> resource.commit( xid, false ) );
        assertEquals( XAException.XAER_NOTA, unknown.errorCode );
        // TMSUCCESS is a flag for end, not for start.
        XAException flags = assertThrows( XAException.class, () -> resource.start( xid, XAResource.TMSUCCESS ) );
        assertTrue( flags.getMessage().contains( "TMNNOFLAGS" ), flags.getMessage() );
        xa.close();
    }

    /**
     * A branch prepared on an XAConnection that is then closed comes back from recover on a new
     * XAConnection with its Xid, is committed or rolled back there through that Xid and then leaves
     * the list.
     */
    @Test
    void recoverPreparedBranch() throws Exception {
        XDataSource source = configure( new XDataSource() );
        for( int id = 4; id <= 5; id++ ) {
            // Format 2 and a global id that differs per round, {6, 4} then {6, 5}, so the rounds
            // never share an Xid.
            Xid xid = new OraXid( 2, new byte[] { 6, (byte)id }, new byte[] { 9 } );
            XAConnection xa = source.getXAConnection();
            XAResource resource = xa.getXAResource();
            Connection c = xa.getConnection();
            resource.start( xid, XAResource.TMNOFLAGS );
            c.createStatement().executeUpdate( "INSERT INTO LEDGER VALUES (" + id + ", 'recovered')" );
            resource.end( xid, XAResource.TMSUCCESS );
            resource.prepare( xid );
            // Both the connection and the XAConnection are closed after prepare. The branch has to
            // outlive them and be found again from a fresh XAConnection.
            c.close();
            xa.close();

            xa = source.getXAConnection();
            resource = xa.getXAResource();
            Xid[] pending = resource.recover( XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN );
            // Exactly one branch is pending, because the earlier round and the other tests resolve
            // every branch they prepare.
            assertEquals( 1, pending.length );
            assertEquals( 2, pending[0].getFormatId() );
            assertArrayEquals( xid.getGlobalTransactionId(), pending[0].getGlobalTransactionId() );
            assertArrayEquals( xid.getBranchQualifier(), pending[0].getBranchQualifier() );
            // Round 4 commits and round 5 rolls back, each through the Xid that recover returned,
            // not the one built above.
            if( id == 4 ) {
                resource.commit( pending[0], false );
            } else {
                resource.rollback( pending[0] );
            }
            assertEquals( 0, resource.recover( XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN ).length );
            xa.close();
        }
        // Only round 4's row was committed, so one 'recovered' row remains.
        assertEquals( 1, count( "recovered" ) );
    }
}
