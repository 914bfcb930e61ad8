/*
 * Drives scrollable and updatable result sets of the driver against an OracleStandIn server. The
 * connection and the PART table are made once for the class. Before every test the table is reset
 * to the three rows bolt, nut and screw, so each test starts from IDs 1 to 3. Tests that write
 * check the outcome by reading the names back in ID order through a fresh statement. Movement
 * tests check row numbers and values directly.
 */
package com.inet.ora;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.ora.OracleStandIn;

/**
 * Job 2: scroll-insensitive and scroll-sensitive result sets move with absolute, previous, last
 * and relative; updatable ones write updateRow, insertRow and deleteRow back through the ROWID of
 * each row; generated keys are read back by the ROWID of the inserted row.
 */
class ScrollableResultSetTest {

    private static OracleStandIn server;
    private static Connection con;

    @BeforeAll
    static void start() throws Exception {
        server = new OracleStandIn( 0, "XE", "scott", "tiger" );
        con = DriverManager.getConnection( "jdbc:inetora:127.0.0.1:" + server.getPort() + ":XE", "scott", "tiger" );
        // The table is created once for the class, not per test, so fill must clear it.
        con.createStatement().executeUpdate( "CREATE TABLE PART (ID NUMBER(10) PRIMARY KEY, NAME VARCHAR2(20))" );
    }

    @AfterAll
    static void stop() throws Exception {
        con.close();
        server.close();
    }

    @BeforeEach
    void fill() throws Exception {
        Statement st = con.createStatement();
        // Deleting first undoes the rows another test inserted, updated or deleted.
        st.executeUpdate( "DELETE FROM PART" );
        st.executeUpdate( "INSERT INTO PART VALUES (1, 'bolt')" );
        st.executeUpdate( "INSERT INTO PART VALUES (2, 'nut')" );
        st.executeUpdate( "INSERT INTO PART VALUES (3, 'screw')" );
        st.close();
    }

    /**
     * Returns the names joined by commas in ID order, giving the table's state as one string for a
     * single assertion.
     */
    private static String names() throws Exception {
        ResultSet rs = con.createStatement().executeQuery( "SELECT NAME FROM PART ORDER BY ID" );
        StringBuilder sb = new StringBuilder();
        while( rs.next() ) {
            sb.append( sb.length() > 0 ? "," : "" ).append( rs.getString( 1 ) );
        }
        rs.close();
        return sb.toString();
    }

    @Test
    void scrollInsensitive() throws Exception {
        Statement st = con.createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
        ResultSet rs = st.executeQuery( "SELECT ID, NAME FROM PART ORDER BY ID" );
        assertEquals( ResultSet.TYPE_SCROLL_INSENSITIVE, rs.getType() );
        assertTrue( rs.last() );
        // getRow counts from 1, so the last of three rows is 3.
        assertEquals( 3, rs.getRow() );
        assertEquals( "screw", rs.getString( 2 ) );
        assertTrue( rs.previous() );
        assertEquals( 2, rs.getInt( 1 ) );
        assertTrue( rs.absolute( 1 ) );
        assertEquals( "bolt", rs.getString( "NAME" ) );
        // relative moves from the current row: from row 1, two steps land on row 3.
        assertTrue( rs.relative( 2 ) );
        assertEquals( 3, rs.getInt( 1 ) );
        assertFalse( rs.next() );
        assertTrue( rs.isAfterLast() );
        // A negative position counts from the end, with -1 the last row, so -3 of three rows is
        // the first.
        assertTrue( rs.absolute( -3 ) );
        assertEquals( 1, rs.getInt( 1 ) );
        rs.close();
        st.close();
    }

    @Test
    void updatableByRowid() throws Exception {
        Statement st = con.createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE );
        ResultSet rs = st.executeQuery( "SELECT ID, NAME FROM PART ORDER BY ID" );
        assertEquals( ResultSet.CONCUR_UPDATABLE, rs.getConcurrency() );
        // Row 2 holds nut until the update writes washer.
        assertTrue( rs.absolute( 2 ) );
        rs.updateString( "NAME", "washer" );
        rs.updateRow();
        assertEquals( "washer", rs.getString( 2 ) );
        rs.moveToInsertRow();
        rs.updateInt( 1, 4 );
        rs.updateString( 2, "rivet" );
        rs.insertRow();
        rs.moveToCurrentRow();
        assertEquals( "rivet", rs.getString( 2 ) );
        assertTrue( rs.absolute( 1 ) );
        // This deletes bolt, row 1, so the table ends without ID 1.
        rs.deleteRow();
        rs.close();
        st.close();
        assertEquals( "washer,screw,rivet", names() );
    }

    @Test
    void scrollSensitive() throws Exception {
        PreparedStatement ps = con.prepareStatement( "SELECT ID, NAME FROM PART WHERE ID >= ? ORDER BY ID", ResultSet.TYPE_SCROLL_SENSITIVE,
            ResultSet.CONCUR_UPDATABLE );
        ps.setInt( 1, 2 );
        ResultSet rs = ps.executeQuery();
        assertEquals( ResultSet.TYPE_SCROLL_SENSITIVE, rs.getType() );
        // the rows are read by their rowids when the cursor reaches them, with the change of another statement
        con.createStatement().executeUpdate( "UPDATE PART SET NAME = 'pin' WHERE ID = 2" );
        // Row 3 still reads screw because only ID 2 was changed.
        assertTrue( rs.last() );
        assertEquals( "screw", rs.getString( 2 ) );
        assertTrue( rs.previous() );
        // ID 2 is the first row the query selects, since ID >= 2 leaves rows 2 and 3.
        assertTrue( rs.isFirst() );
        assertEquals( "pin", rs.getString( 2 ) );
        // The update writes over the value pin that the other statement stored.
        rs.updateString( 2, "peg" );
        rs.updateRow();
        rs.close();
        ps.close();
        assertEquals( "bolt,peg,screw", names() );
    }

    /**
     * A table alias names the table of the rowids as well.
     */
    @Test
    void aliasedTableIsUpdatable() throws Exception {
        Statement st = con.createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE );
        ResultSet rs = st.executeQuery( "SELECT p.ID, p.NAME FROM PART p WHERE p.ID = 3" );
        // The set stays updatable and, per the next check, no warning is raised.
        assertEquals( ResultSet.CONCUR_UPDATABLE, rs.getConcurrency() );
        assertNull( st.getWarnings() );
        rs.close();
        st.close();
    }

    /**
     * Without rowids, as for a grouped query, an updatable set is read only; with the property
     * tables=true its rows come from a temporary table, which closing the set drops.
     */
    @Test
    void withoutRowids() throws Exception {
        String sql = "SELECT NAME, COUNT(*) AS N FROM PART GROUP BY NAME ORDER BY NAME";
        Statement st = con.createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE );
        ResultSet rs = st.executeQuery( sql );
        // A grouped row stands for several table rows, so without rowids the set falls back to
        // read only instead of failing.
        assertEquals( ResultSet.CONCUR_READ_ONLY, rs.getConcurrency() );
        assertTrue( rs.last() );
        rs.close();
        st.close();

        java.util.Properties props = new java.util.Properties();
        props.setProperty( "user", "scott" );
        props.setProperty( "password", "tiger" );
        props.setProperty( "tables", "true" );
        // A second connection is opened with tables=true in its properties.
        Connection tables = DriverManager.getConnection( "jdbc:inetora:127.0.0.1:" + server.getPort() + ":XE", props );
        st = tables.createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE );
        rs = st.executeQuery( sql );
        // The statement warns that it uses a temporary table.
        assertTrue( st.getWarnings().getMessage().contains( "temporary table" ) );
        // The groups sorted by name are bolt, nut and screw, so last is screw and first is bolt.
        assertTrue( rs.last() );
        assertEquals( "screw", rs.getString( 1 ) );
        assertTrue( rs.first() );
        assertEquals( "bolt", rs.getString( 1 ) );
        rs.close();
        // After rs.close no table of SCOTT with a name starting TEMP is left, as a lookup through
        // the class connection shows.
        ResultSet temp = con.getMetaData().getTables( null, "SCOTT", "TEMP%", null );
        assertFalse( temp.next() );
        st.close();
        tables.close();
    }

    @Test
    void generatedKeys() throws Exception {
        Statement st = con.createStatement();
        // With RETURN_GENERATED_KEYS the key set holds the inserted row, both ID and NAME.
        assertEquals( 1, st.executeUpdate( "INSERT INTO PART VALUES (7, 'gear')", Statement.RETURN_GENERATED_KEYS ) );
        ResultSet keys = st.getGeneratedKeys();
        assertTrue( keys.next() );
        assertEquals( 7, keys.getInt( "ID" ) );
        assertEquals( "gear", keys.getString( "NAME" ) );
        keys.close();

        // Naming the column NAME limits the key set to that one column, as the column count below
        // shows.
        PreparedStatement ps = con.prepareStatement( "INSERT INTO PART (ID, NAME) VALUES (?, ?)", new String[] { "NAME" } );
        ps.setInt( 1, 8 );
        ps.setString( 2, "cog" );
        ps.executeUpdate();
        keys = ps.getGeneratedKeys();
        assertTrue( keys.next() );
        assertEquals( "cog", keys.getString( 1 ) );
        assertEquals( 1, keys.getMetaData().getColumnCount() );
        keys.close();
    }
}
