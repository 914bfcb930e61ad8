package com.inet.ora;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.ora.OracleStandIn;

/**
 * Job 6: the rowsets of the driver run a command with a parameter through the URL of the driver,
 * move over its rows and write changes: JDBCRowSet through the updatable result set of the
 * driver, CachedRowSet disconnected with acceptChanges.
 */
class RowSetTest {

    private static OracleStandIn server;
    private static Connection con;
    private static String url;

    @BeforeAll
    static void start() throws Exception {
        server = new OracleStandIn( 0, "XE", "scott", "tiger" );
        url = "jdbc:inetora:127.0.0.1:" + server.getPort() + ":XE";
        con = DriverManager.getConnection( url, "scott", "tiger" );
        con.createStatement().executeUpdate( "CREATE TABLE TOOL (ID NUMBER(10) PRIMARY KEY, NAME VARCHAR2(20))" );
    }

    @AfterAll
    static void stop() throws Exception {
        con.close();
        server.close();
    }

    @BeforeEach
    void fill() throws Exception {
        Statement st = con.createStatement();
        st.executeUpdate( "DELETE FROM TOOL" );
        st.executeUpdate( "INSERT INTO TOOL VALUES (1, 'saw')" );
        st.executeUpdate( "INSERT INTO TOOL VALUES (2, 'drill')" );
        st.executeUpdate( "INSERT INTO TOOL VALUES (3, 'plane')" );
        st.close();
    }

    private static String names() throws Exception {
        ResultSet rs = con.createStatement().executeQuery( "SELECT NAME FROM TOOL ORDER BY ID" );
        StringBuilder sb = new StringBuilder();
        while( rs.next() ) {
            sb.append( sb.length() > 0 ? "," : "" ).append( rs.getString( 1 ) );
        }
        rs.close();
        return sb.toString();
    }

    @Test
    void jdbcRowSet() throws Exception {
        JDBCRowSet rowSet = new JDBCRowSet();
        rowSet.setUrl( url );
        rowSet.setUsername( "scott" );
        rowSet.setPassword( "tiger" );
        rowSet.setConcurrency( ResultSet.CONCUR_UPDATABLE );
        rowSet.setCommand( "SELECT ID, NAME FROM TOOL WHERE ID >= ? ORDER BY ID" );
        rowSet.setInt( 1, 2 );
        rowSet.execute();
        assertTrue( rowSet.last() );
        assertEquals( "plane", rowSet.getString( "NAME" ) );
        assertTrue( rowSet.previous() );
        rowSet.updateString( 2, "hammer" );
        rowSet.updateRow();
        rowSet.close();
        assertEquals( "saw,hammer,plane", names() );
    }

    @Test
    void cachedRowSet() throws Exception {
        CachedRowSet rowSet = new CachedRowSet();
        rowSet.setUrl( url );
        rowSet.setUsername( "scott" );
        rowSet.setPassword( "tiger" );
        rowSet.setCommand( "SELECT ID, NAME FROM TOOL WHERE ID <= ? ORDER BY ID" );
        rowSet.setInt( 1, 2 );
        rowSet.execute();
        assertEquals( 2, rowSet.size() );
        assertTrue( rowSet.absolute( 2 ) );
        assertEquals( "drill", rowSet.getString( 2 ) );
        rowSet.updateString( 2, "chisel" );
        rowSet.updateRow();
        assertTrue( rowSet.first() );
        rowSet.deleteRow();
        rowSet.moveToInsertRow();
        rowSet.updateInt( 1, 4 );
        rowSet.updateString( 2, "file" );
        rowSet.insertRow();
        rowSet.moveToCurrentRow();
        rowSet.setTableName( "TOOL" );
        rowSet.acceptChanges();
        assertEquals( "chisel,plane,file", names() );

        // the rows travel without the connection
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream( bytes ).writeObject( rowSet );
        CachedRowSet copy = (CachedRowSet)new ObjectInputStream( new ByteArrayInputStream( bytes.toByteArray() ) ).readObject();
        assertTrue( copy.last() );
        assertEquals( "file", copy.getString( 2 ) );
        rowSet.close();
    }

    /**
     * A CachedRowSet over all rows of TOOL.
     */
    private static CachedRowSet tools() throws Exception {
        CachedRowSet rowSet = new CachedRowSet();
        rowSet.setUrl( url );
        rowSet.setUsername( "scott" );
        rowSet.setPassword( "tiger" );
        rowSet.setCommand( "SELECT ID, NAME FROM TOOL ORDER BY ID" );
        rowSet.execute();
        return rowSet;
    }

    /**
     * Inserts a row of TOOL into the rowset; the cursor stays on the insert row.
     */
    private static void insertTool( CachedRowSet rowSet, int id, String name ) throws Exception {
        rowSet.updateInt( 1, id );
        rowSet.updateString( 2, name );
        rowSet.insertRow();
    }

    /**
     * Writes the rowset's changes to TOOL, closes it and returns the names in the table.
     */
    private static String accepted( CachedRowSet rowSet ) throws Exception {
        rowSet.setTableName( "TOOL" );
        rowSet.acceptChanges();
        rowSet.close();
        return names();
    }

    /**
     * A delete that is cancelled before acceptChanges leaves the row in the table.
     */
    @Test
    void cachedRowSetCancelRowDelete() throws Exception {
        CachedRowSet rowSet = tools();
        assertTrue( rowSet.absolute( 2 ) );
        rowSet.deleteRow();
        rowSet.cancelRowDelete();
        assertEquals( 3, rowSet.size() );
        assertEquals( "saw,drill,plane", accepted( rowSet ) );
    }

    /**
     * Deleting an inserted row that was not written yet keeps the inserted row after it.
     */
    @Test
    void cachedRowSetDeleteInsertedRow() throws Exception {
        CachedRowSet rowSet = tools();
        rowSet.moveToInsertRow();
        insertTool( rowSet, 4, "file" );
        insertTool( rowSet, 5, "rasp" );
        rowSet.moveToCurrentRow();
        assertTrue( rowSet.absolute( 4 ) );
        assertEquals( "file", rowSet.getString( 2 ) );
        rowSet.deleteRow();
        assertEquals( 4, rowSet.size() );
        assertEquals( "saw,drill,plane,rasp", accepted( rowSet ) );
    }

    /**
     * An inserted row with no value set is left out of acceptChanges; the rows after it are
     * written, also after a deleted row.
     */
    @Test
    void cachedRowSetEmptyInsertedRow() throws Exception {
        CachedRowSet rowSet = tools();
        assertTrue( rowSet.first() );
        rowSet.deleteRow();
        rowSet.moveToInsertRow();
        rowSet.insertRow();
        insertTool( rowSet, 4, "file" );
        rowSet.moveToCurrentRow();
        rowSet.setTableName( "TOOL" );
        rowSet.acceptChanges();
        assertEquals( 3, rowSet.size() );
        rowSet.close();
        assertEquals( "drill,plane,file", names() );
    }

    /**
     * relative steps over a deleted row and answers false, without moving, past the last row.
     */
    @Test
    void cachedRowSetRelative() throws Exception {
        CachedRowSet rowSet = tools();
        assertTrue( rowSet.last() );
        assertFalse( rowSet.relative( 1 ) );
        assertEquals( "plane", rowSet.getString( 2 ) );
        rowSet.moveToInsertRow();
        insertTool( rowSet, 4, "file" );
        rowSet.moveToCurrentRow();
        assertTrue( rowSet.absolute( 2 ) );
        rowSet.deleteRow();
        assertTrue( rowSet.first() );
        assertTrue( rowSet.relative( 1 ) );
        assertEquals( "plane", rowSet.getString( 2 ) );
        assertTrue( rowSet.relative( 1 ) );
        assertEquals( "file", rowSet.getString( 2 ) );
        assertFalse( rowSet.relative( 1 ) );
        assertEquals( "file", rowSet.getString( 2 ) );
        rowSet.close();
    }

    /**
     * Over a pooled connection the rowset reads the driver's result set inside the pool's
     * wrapper and writes through the pool's statements.
     */
    @Test
    void cachedRowSetOverPool() throws Exception {
        PDataSource ds = new PDataSource();
        ds.setServerName( "127.0.0.1" );
        ds.setPortNumber( server.getPort() );
        ds.setSid( "XE" );
        ds.setUser( "scott" );
        ds.setPassword( "tiger" );
        CachedRowSet rowSet = new CachedRowSet();
        rowSet.setCommand( "SELECT ID, NAME FROM TOOL WHERE ID = ?" );
        rowSet.setInt( 1, 3 );
        rowSet.execute( ds.getConnection() );
        assertTrue( rowSet.next() );
        assertEquals( "plane", rowSet.getString( 2 ) );
        rowSet.updateString( 2, "rasp" );
        rowSet.updateRow();
        rowSet.setTableName( "TOOL" );
        rowSet.acceptChanges();
        rowSet.close();
        assertEquals( "saw,drill,rasp", names() );
    }

    /**
     * DATE and TIMESTAMP columns read back from a rowset that populate filled, and from its
     * deserialised copy.
     */
    @Test
    void cachedRowSetDates() throws Exception {
        ResultSet rs = con.createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY )
            .executeQuery( "SELECT DATE '2001-02-03', TIMESTAMP '2001-02-03 04:05:06.5' FROM DUAL" );
        CachedRowSet rowSet = new CachedRowSet();
        rowSet.populate( rs );
        assertTrue( rowSet.first() );
        assertEquals( Date.valueOf( "2001-02-03" ), rowSet.getDate( 1 ) );
        assertEquals( Timestamp.valueOf( "2001-02-03 04:05:06.5" ), rowSet.getTimestamp( 2 ) );
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream( bytes ).writeObject( rowSet );
        CachedRowSet copy = (CachedRowSet)new ObjectInputStream( new ByteArrayInputStream( bytes.toByteArray() ) ).readObject();
        assertTrue( copy.first() );
        assertEquals( Timestamp.valueOf( "2001-02-03 04:05:06.5" ), copy.getTimestamp( 2 ) );
    }
}
