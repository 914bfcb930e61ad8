/*
 * Checks the pool driver through DriverManager over in-memory H2 databases. Every JDBC object a
 * pooled handle gives out must be a pool wrapper, and closing a handle returns its physical
 * connection to the pool. Before reuse the pool rolls back and resets auto-commit, isolation and
 * client info. The same URL and properties give back the same physical connection, while extra
 * properties give a different one. Each test uses its own database name, so pools and tables never
 * mix between tests.
 */
package com.inet.pool;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The pool driver's jobs, from DriverManager over H2.
 */
class PoolDriverTest {

    @Test
    void pooledConnectionWrapsEverythingAndReturnsToThePool() throws Exception {
        String url = "jdbc:inetpool:jdbc:h2:mem:driverJob";
        Connection physical;
        try( Connection con = DriverManager.getConnection( url ) ) {
            assertTrue( con instanceof AbstractProxyConnection );
            // Saved to compare with the physical connection behind the next handle.
            physical = con.unwrap( Connection.class );
            Statement st = con.createStatement();
            assertTrue( st instanceof PoolStatementBase );
            st.executeUpdate( "CREATE TABLE T(ID INT PRIMARY KEY, NAME VARCHAR(20))" );
            PreparedStatement ps = con.prepareStatement( "INSERT INTO T VALUES(?,?)" );
            assertTrue( ps instanceof PreparedStatementWrapper );
            ps.setInt( 1, 1 );
            ps.setString( 2, "one" );
            assertEquals( 1, ps.executeUpdate() );
            CallableStatement cs = con.prepareCall( "CALL ABS(?)" );
            assertTrue( cs instanceof CallableStatementWrapper );
            cs.setInt( 1, -5 );
            ResultSet crs = cs.executeQuery();
            assertTrue( crs.next() );
            assertEquals( 5, crs.getInt( 1 ) );
            ResultSet rs = st.executeQuery( "SELECT NAME FROM T" );
            assertTrue( rs instanceof GuardedResultSet );
            // getStatement returns the wrapper that created the result set, not the inner H2
            // statement.
            assertSame( st, rs.getStatement() );
            assertTrue( rs.getMetaData() instanceof PoolResultSetMetaDataBase );
            assertTrue( rs.next() );
            assertEquals( "one", rs.getString( "NAME" ) );
            assertTrue( con.getMetaData() instanceof PoolDatabaseMetaData );
            // The metadata reports the full pool URL, not the inner H2 URL.
            assertEquals( url, con.getMetaData().getURL() );
        }
        // the same URL and properties give back the same physical connection
        try( Connection con = DriverManager.getConnection( url ) ) {
            assertSame( physical, con.unwrap( Connection.class ) );
        }
        // the short form of the URL is the same inner URL, but another pool URL
        try( Connection con = DriverManager.getConnection( "jdbc:inetpool:h2:mem:driverJob" ) ) {
            // A count of 1 shows that the short form reached the same table T and the row inserted
            // above.
            ResultSet rs = con.createStatement().executeQuery( "SELECT COUNT(*) FROM T" );
            assertTrue( rs.next() );
            assertEquals( 1, rs.getInt( 1 ) );
        }
    }

    @Test
    void statementWithHoldabilityIsWrapped() throws Exception {
        try( Connection con = DriverManager.getConnection( "jdbc:inetpool:jdbc:h2:mem:driverHold" ) ) {
            Statement st = con.createStatement( ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.HOLD_CURSORS_OVER_COMMIT );
            assertTrue( st instanceof PoolStatementBase );
            // getConnection on the statement returns the handle itself, so the physical connection
            // cannot be reached through the statement.
            assertSame( con, st.getConnection() );
        }
    }

    @Test
    void closedHandleIsRefusedAndOtherPropertiesGiveAnotherPool() throws Exception {
        String url = "jdbc:inetpool:jdbc:h2:mem:driverClose";
        Connection con = DriverManager.getConnection( url );
        Connection physical = con.unwrap( Connection.class );
        con.close();
        // A closed handle refuses calls with SQLState 08S01, even though its physical connection
        // lives on in the pool.
        java.sql.SQLException ex = assertThrows( java.sql.SQLException.class, con::createStatement );
        assertEquals( "08S01", ex.getSQLState() );
        con.close(); // a second close does nothing

        Properties props = new Properties();
        props.setProperty( "tag", "other" );
        // Adding only a tag property to the same URL yields a different physical connection.
        try( Connection other = DriverManager.getConnection( url, props ) ) {
            assertNotSame( physical, other.unwrap( Connection.class ) );
        }
    }

    @Test
    void statementsOfAClosedHandleReportClosed() throws Exception {
        Connection con = DriverManager.getConnection( "jdbc:inetpool:jdbc:h2:mem:driverStClosed" );
        Statement st = con.createStatement();
        PreparedStatement ps = con.prepareStatement( "SELECT 1" );
        CallableStatement cs = con.prepareCall( "CALL 1" );
        assertFalse( st.isClosed() );
        con.close();
        // Closing the handle marks every kind of statement it created as closed.
        assertTrue( st.isClosed() );
        assertTrue( ps.isClosed() );
        assertTrue( cs.isClosed() );
    }

    @Test
    void closeRollsBackAndRestoresTheSettings() throws Exception {
        String url = "jdbc:inetpool:jdbc:h2:mem:driverTx";
        // This handle leaves an uncommitted insert, auto-commit off and SERIALIZABLE behind; the
        // close must undo all three before the next handle gets the connection.
        try( Connection con = DriverManager.getConnection( url ) ) {
            con.createStatement().executeUpdate( "CREATE TABLE T(ID INT)" );
            con.setAutoCommit( false );
            con.setTransactionIsolation( Connection.TRANSACTION_SERIALIZABLE );
            con.createStatement().executeUpdate( "INSERT INTO T VALUES(1)" );
        }
        try( Connection con = DriverManager.getConnection( url ) ) {
            assertTrue( con.getAutoCommit() );
            // READ_COMMITTED is the level the physical connection had before the change.
            assertEquals( Connection.TRANSACTION_READ_COMMITTED, con.getTransactionIsolation() );
            ResultSet rs = con.createStatement().executeQuery( "SELECT COUNT(*) FROM T" );
            rs.next();
            // 0 rows, because the insert was rolled back at close, not committed.
            assertEquals( 0, rs.getInt( 1 ) );
        }
    }

    @Test
    void closeRestoresTheClientInfoFromBeforeTheFirstChange() throws Exception {
        String url = "jdbc:inetpool:jdbc:h2:mem:driverInfo;MODE=MySQL";
        try( Connection con = DriverManager.getConnection( url ) ) {
            // Set on the physical connection directly, outside the handle, so the pool treats it
            // as the base value.
            con.unwrap( Connection.class ).setClientInfo( "ApplicationName", "base" );
        }
        try( Connection con = DriverManager.getConnection( url ) ) {
            con.setClientInfo( "ApplicationName", "first" );
            // Two changes on one handle; on close the pool restores the value from before the
            // first change, not "first".
            con.setClientInfo( "ApplicationName", "second" );
        }
        try( Connection con = DriverManager.getConnection( url ) ) {
            assertEquals( "base", con.getClientInfo( "ApplicationName" ) );
        }
    }

    @Test
    void failedLoginLeavesNoConnectionInThePool() throws Exception {
        String url = "jdbc:inetpool:jdbc:h2:mem:driverLogin";
        PoolManager manager = PoolManager.getDefault();
        // A successful login first creates the in-memory database with this user and password and
        // puts a connection in the pool, giving the baseline count.
        DriverManager.getConnection( url, "sa", "secret" ).close();
        int count = manager.getConnectionCount();
        java.sql.SQLException ex = assertThrows( java.sql.SQLException.class, () -> DriverManager.getConnection( url, "sa", "wrong" ) );
        assertEquals( "28000", ex.getSQLState() );
        // The count stays at the baseline, so the failed login kept no connection in the pool.
        assertEquals( count, manager.getConnectionCount() );
    }
}
