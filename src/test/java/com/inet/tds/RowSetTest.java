/*
 * Runs the driver's rowsets against H2 in-memory databases. JDBCRowSet connects through its URL
 * and works on a live result set. CachedRowSet is filled from a TdsResultSet that tdsRows builds
 * without a server, and acceptChanges later writes its changes to H2. table and contents create
 * the table T and read it back as a string that each test compares. withoutAnsiNulls wraps the H2
 * connection so that the SQL Server session statements issued by acceptChanges are skipped, and
 * serialized checks that a rowset survives Java serialization with its rows and changes.
 */
package com.inet.tds;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import javax.sql.RowSetEvent;
import javax.sql.RowSetListener;

import org.junit.jupiter.api.Test;

/**
 * The driver's rowsets: JDBCRowSet over a URL that runs here (H2), and CachedRowSet over the rows that the driver's
 * own result set holds, writing its changes back to H2.
 */
class RowSetTest {

    /**
     * Creates table T in a named in-memory H2 database and inserts each row string as a VALUES
     * list, such as "1,'one'". DB_CLOSE_DELAY=-1 keeps the database after this connection closes,
     * so later connections to the URL still see T. Each test passes its own name, because CREATE
     * TABLE fails once T exists.
     */
    private static String table( String db, String... rows ) throws SQLException {
        String url = "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1";
        try( Connection con = DriverManager.getConnection( url ) ) {
            Statement st = con.createStatement();
            st.execute( "CREATE TABLE T(ID INT PRIMARY KEY, NAME VARCHAR(20))" );
            for( String row : rows ) {
                st.execute( "INSERT INTO T VALUES(" + row + ")" );
            }
        }
        return url;
    }

    /**
     * Renders T as "id=name" pairs ordered by ID and separated by spaces, such as "1=one 2=TWO";
     * trim drops the trailing space, and an empty table gives "".
     */
    private static String contents( String url ) throws SQLException {
        StringBuilder sb = new StringBuilder();
        try( Connection con = DriverManager.getConnection( url ) ) {
            ResultSet rs = con.createStatement().executeQuery( "SELECT ID, NAME FROM T ORDER BY ID" );
            while( rs.next() ) {
                sb.append( rs.getInt( 1 ) ).append( '=' ).append( rs.getString( 2 ) ).append( ' ' );
            }
        }
        return sb.toString().trim();
    }

    @Test
    void jdbcRowSetExecutesScrollsAndWritesThroughTheUrlsDriver() throws Exception {
        String url = table( "jdbcRowSet", "1,'one'", "2,'two'", "3,'three'" );
        JDBCRowSet rowSet = new JDBCRowSet();
        // Slot 0 counts cursor moves, slot 1 row changes and slot 2 changes of the whole rowset.
        int[] events = new int[3];
        rowSet.addRowSetListener( new RowSetListener() {
            public void cursorMoved( RowSetEvent event ) {
                events[0]++;
            }

            public void rowChanged( RowSetEvent event ) {
                events[1]++;
            }

            public void rowSetChanged( RowSetEvent event ) {
                events[2]++;
            }
        } );
        rowSet.setUrl( url );
        rowSet.setCommand( "SELECT ID, NAME FROM T WHERE ID >= ? ORDER BY ID" );
        // Binds 2 to the placeholder, so only IDs 2 and 3 are selected.
        rowSet.setInt( 1, 2 );
        // last(), absolute() and the row changes below need a scrollable, updatable result set.
        rowSet.setType( ResultSet.TYPE_SCROLL_INSENSITIVE );
        rowSet.setConcurrency( ResultSet.CONCUR_UPDATABLE );
        rowSet.execute();
        assertTrue( rowSet.last() );
        assertEquals( 3, rowSet.getInt( "ID" ) );
        // Removes ID 3 from the table; absolute(1) then returns to ID 2, the first selected row.
        rowSet.deleteRow();
        assertTrue( rowSet.absolute( 1 ) );
        assertEquals( "two", rowSet.getString( 2 ) );
        rowSet.updateString( 2, "TWO" );
        rowSet.updateRow();
        // The insert row takes a value for each column before insertRow() writes ID 4;
        // moveToCurrentRow returns to the row the cursor was on before.
        rowSet.moveToInsertRow();
        rowSet.updateInt( 1, 4 );
        rowSet.updateString( 2, "four" );
        rowSet.insertRow();
        rowSet.moveToCurrentRow();
        rowSet.close();
        // ID 1 lay outside the query and stays, ID 3 is gone, ID 2 is updated and ID 4 is added.
        assertEquals( "1=one 2=TWO 4=four", contents( url ) );
        assertEquals( 3, events[1] );
        assertEquals( 2, events[2] );
        assertEquals( 2, events[0] );
    }

    @Test
    void jdbcRowSetBindsTheTypedParameterForms() throws Exception {
        JDBCRowSet rowSet = new JDBCRowSet();
        rowSet.setUrl( "jdbc:h2:mem:jdbcParams" );
        rowSet.setCommand( "SELECT CAST(? AS VARCHAR) IS NULL, CAST(? AS VARCHAR), CAST(? AS INT), CAST(? AS DECIMAL(10,2)), CAST(? AS DATE)" );
        // setNull binds SQL NULL, so the IS NULL test in the first column reads true.
        rowSet.setNull( 1, Types.VARCHAR );
        // The length 3 takes only the first three characters of the reader, so "abc" comes back.
        rowSet.setCharacterStream( 2, new StringReader( "abcdef" ), 3 );
        // The strings are bound with a target type for the casts below; the DECIMAL(10,2) cast
        // returns 1.5 as 1.50.
        rowSet.setObject( 3, "42", Types.INTEGER );
        rowSet.setObject( 4, "1.5", Types.DECIMAL, 2 );
        rowSet.setObject( 5, java.sql.Date.valueOf( "2021-06-04" ), Types.DATE );
        rowSet.execute();
        assertTrue( rowSet.next() );
        assertTrue( rowSet.getBoolean( 1 ) );
        assertEquals( "abc", rowSet.getString( 2 ) );
        assertEquals( 42, rowSet.getInt( 3 ) );
        assertEquals( "1.50", rowSet.getBigDecimal( 4 ).toString() );
        assertEquals( "2021-06-04", rowSet.getDate( 5 ).toString() );
        // a new command drops the parameters of the old one
        rowSet.setCommand( "SELECT 7" );
        rowSet.execute();
        assertTrue( rowSet.next() );
        assertEquals( 7, rowSet.getInt( 1 ) );
        rowSet.close();
    }

    @Test
    void jdbcRowSetRefusesCursorCallsBeforeExecute() {
        JDBCRowSet rowSet = new JDBCRowSet();
        // No execute() has run, so there is no result set to move on or read from, and both calls
        // fail with S1000.
        assertEquals( "S1000", assertThrows( SQLException.class, rowSet::next ).getSQLState() );
        assertEquals( "S1000", assertThrows( SQLException.class, () -> rowSet.getString( 1 ) ).getSQLState() );
    }

    /**
     * The driver's result set as TdsConnection fills it from a response: the column metadata, then one value per cell
     * in the wire format (INT4 little-endian, NVARCHAR as UCS-2).
     */
    private static TdsResultSet tdsRows( Object... idsAndNames ) {
        // This connection never logs in; its fields are set by hand to the values a TDS 7 login
        // leaves.
        TdsConnection con = TdsDriver.factory.createConnection( new TdsDriver() );
        // as a TDS 7 login leaves it
        con.sql7 = true;
        // Two bytes per character, to match the UCS-2 text of the NAME cells.
        con.charWidth = 2;
        TdsStatement st = TdsDriver.factory.createStatement( con );
        st.sqlText = "SELECT ID, NAME FROM T";
        TdsResultSet rs = TdsDriver.factory.createResultSet( st );
        TdsColumn id = new TdsColumn();
        id.name = "ID";
        id.type = 56;
        id.length = 4;
        TdsColumn name = new TdsColumn();
        name.name = "NAME";
        name.type = 231;
        // 40 bytes, which is 20 characters of two bytes each.
        name.length = 40;
        name.flags = 1;
        rs.columnInfo.columns = new TdsColumn[] { id, name };
        // Takes the arguments in pairs, an Integer ID followed by its String name; an odd count or
        // other types make it throw.
        for( int i = 0; i < idsAndNames.length; i += 2 ) {
            int value = (Integer)idsAndNames[i];
            // Each cell gets its own array at offset 0; ID 258, for example, becomes {2, 1, 0, 0}.
            rs.addValue( 0, 4, new byte[] { (byte)value, (byte)(value >> 8), (byte)(value >> 16), (byte)(value >> 24) } );
            // For these names UTF-16LE gives the UCS-2 bytes, so "two" takes 6 bytes.
            byte[] text = ((String)idsAndNames[i + 1]).getBytes( StandardCharsets.UTF_16LE );
            rs.addValue( 0, text.length, text );
        }
        return rs;
    }

    /**
     * acceptChanges() switches the SQL Server session option ANSI_NULLS around its writes; H2 has no such option,
     * so that one statement is skipped and everything else goes to H2.
     */
    private static Connection withoutAnsiNulls( Connection h2 ) {
        ClassLoader loader = RowSetTest.class.getClassLoader();
        // Every Connection call is passed on to h2 through invoke, and only the statements that
        // createStatement returns are wrapped again.
        return (Connection)Proxy.newProxyInstance( loader, new Class[] { Connection.class }, ( p, m, args ) -> {
            Object result = invoke( m, h2, args );
            if( result instanceof Statement && m.getName().equals( "createStatement" ) ) {
                Statement st = (Statement)result;
                return Proxy.newProxyInstance( loader, new Class[] { Statement.class }, ( p2, m2, args2 ) -> {
                    // Any Statement call whose first argument begins with SET ANSI_NULLS returns
                    // false without reaching H2. Every other call is forwarded, including calls
                    // without arguments, where args2 is null.
                    boolean ansiNulls = args2 != null && String.valueOf( args2[0] ).startsWith( "SET ANSI_NULLS" );
                    return ansiNulls ? Boolean.FALSE : invoke( m2, st, args2 );
                } );
            }
            return result;
        } );
    }

    /**
     * Method.invoke wraps whatever the target throws in an InvocationTargetException. Rethrowing
     * the cause lets the proxy throw H2's own SQLException, which the Connection and Statement
     * methods declare, so callers see it unwrapped.
     */
    private static Object invoke( java.lang.reflect.Method m, Object target, Object[] args ) throws Throwable {
        try {
            return m.invoke( target, args );
        } catch( InvocationTargetException e ) {
            throw e.getCause();
        }
    }

    /**
     * Writes the rowset to bytes and reads a new object back from them; try-with-resources closes
     * and flushes the ObjectOutputStream before the bytes are taken.
     */
    private static CachedRowSet serialized( CachedRowSet rowSet ) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try( ObjectOutputStream out = new ObjectOutputStream( bytes ) ) {
            out.writeObject( rowSet );
        }
        return (CachedRowSet)new ObjectInputStream( new ByteArrayInputStream( bytes.toByteArray() ) ).readObject();
    }

    @Test
    void cachedRowSetHoldsTheDriversRowsAndWritesItsChangesBack() throws Exception {
        String url = table( "cachedRowSet", "1,'one'", "2,'two'", "3,'three'" );
        CachedRowSet rowSet = new CachedRowSet();
        rowSet.populate( tdsRows( 1, "one", 2, "two", 3, "three" ) );
        assertEquals( 3, rowSet.size() );
        // The command is taken from the statement's SQL text, in lower case.
        assertEquals( "select id, name from t", rowSet.getCommand() );
        assertTrue( rowSet.last() );
        assertEquals( "three", rowSet.getString( "NAME" ) );
        assertTrue( rowSet.absolute( 2 ) );
        assertEquals( 2, rowSet.getInt( 1 ) );
        // Row 2 is updated, row 1 is deleted and ID 4 is inserted, and the rowset holds all three
        // changes until acceptChanges.
        rowSet.updateString( 2, "TWO" );
        rowSet.updateRow();
        assertTrue( rowSet.first() );
        rowSet.deleteRow();
        rowSet.moveToInsertRow();
        rowSet.updateInt( 1, 4 );
        rowSet.updateString( 2, "four" );
        rowSet.insertRow();
        rowSet.moveToCurrentRow();
        // acceptChanges writes its changes to the table named here.
        rowSet.setTableName( "T" );
        try( Connection h2 = DriverManager.getConnection( url ) ) {
            rowSet.acceptChanges( withoutAnsiNulls( h2 ) );
        }
        assertEquals( "2=TWO 3=three 4=four", contents( url ) );

        // the copy keeps the rows, the written changes and the driver's row store
        CachedRowSet copy = serialized( rowSet );
        // Closing the original after the copy is made leaves the copy readable.
        rowSet.close();
        StringBuilder sb = new StringBuilder();
        // Rewinds the copy so that the loop visits every row.
        copy.beforeFirst();
        while( copy.next() ) {
            sb.append( copy.getInt( 1 ) ).append( '=' ).append( copy.getString( 2 ) ).append( ' ' );
        }
        assertEquals( "2=TWO 3=three 4=four", sb.toString().trim() );
        // The column metadata crosses the serial form as well.
        assertEquals( "NAME", copy.getMetaData().getColumnName( 2 ) );
    }

    @Test
    void cachedRowSetAcceptsChangesOnceDisconnected() throws Exception {
        String url = table( "offline", "1,'one'", "2,'two'" );
        TdsResultSet rs = tdsRows( 1, "one", 2, "two" );
        TdsStatement statement = rs.statement;
        CachedRowSet rowSet = new CachedRowSet();
        rowSet.populate( rs );
        rowSet.setTableName( "T" );
        // the statement that made the rows is closed
        statement.close();
        // The rowset holds its own rows, so reading and updating still work with the statement
        // closed.
        assertTrue( rowSet.absolute( 1 ) );
        rowSet.updateString( 2, "ONE" );
        rowSet.updateRow();
        try( Connection h2 = DriverManager.getConnection( url ) ) {
            // Writes the change to ID 1; the serialized copy below then makes a separate change to
            // ID 2 and writes it through a new connection.
            rowSet.acceptChanges( withoutAnsiNulls( h2 ) );
        }
        // a copy read back from its serial form
        CachedRowSet copy = serialized( rowSet );
        assertTrue( copy.absolute( 2 ) );
        copy.updateString( 2, "TWO" );
        copy.updateRow();
        try( Connection h2 = DriverManager.getConnection( url ) ) {
            copy.acceptChanges( withoutAnsiNulls( h2 ) );
        }
        // Both changes reached the table, one from the original and one from the copy.
        assertEquals( "1=ONE 2=TWO", contents( url ) );
    }

    @Test
    void cachedRowSetReadsPendingThenChangedThenTheDriversValues() throws Exception {
        CachedRowSet rowSet = new CachedRowSet();
        rowSet.populate( tdsRows( 1, "one", 2, "two" ) );
        assertTrue( rowSet.next() );
        // The value stays pending until updateRow(): getString already shows it, and the other
        // columns still read the driver's values.
        rowSet.updateString( 2, "pending" );
        assertEquals( "pending", rowSet.getString( 2 ) );
        assertEquals( 1, rowSet.getInt( 1 ) );
        // moving drops an update that updateRow() did not take
        assertTrue( rowSet.absolute( 1 ) );
        // Back on the same row, the driver's value shows again, because the move dropped the
        // pending update.
        assertEquals( "one", rowSet.getString( 2 ) );
        // updateNull followed by updateRow stores NULL as the row's changed value, which the moves
        // below keep.
        rowSet.updateNull( 2 );
        rowSet.updateRow();
        assertTrue( rowSet.absolute( 2 ) );
        assertTrue( rowSet.previous() );
        assertNull( rowSet.getString( 2 ) );
        assertTrue( rowSet.wasNull() );
        assertTrue( rowSet.rowUpdated() );
        // restoreOriginal drops the changed value and leaves the cursor before the first row, so
        // next() lands on row 1 and reads "one" again.
        rowSet.restoreOriginal();
        assertTrue( rowSet.next() );
        assertEquals( "one", rowSet.getString( 2 ) );
    }

    @Test
    void cachedRowSetDropsAScaledUpdateThatUpdateRowDidNotTake() throws Exception {
        String url = table( "scaledUpdate", "1,'one'", "2,'two'" );
        CachedRowSet rowSet = new CachedRowSet();
        rowSet.populate( tdsRows( 1, "one", 2, "two" ) );
        rowSet.setTableName( "T" );
        assertTrue( rowSet.absolute( 1 ) );
        // With a scale argument, the string is taken as a pending update, just as updateString
        // would take it.
        rowSet.updateObject( 2, "ONE", 0 );
        assertEquals( "ONE", rowSet.getString( 2 ) );
        // moving drops it, so updateRow() on the next row has nothing to write
        assertTrue( rowSet.absolute( 2 ) );
        rowSet.updateRow();
        try( Connection h2 = DriverManager.getConnection( url ) ) {
            rowSet.acceptChanges( withoutAnsiNulls( h2 ) );
        }
        // The dropped "ONE" never reached the table, so both rows keep their values.
        assertEquals( "1=one 2=two", contents( url ) );
    }

    @Test
    void cachedRowSetSkipsDeletedRowsUnlessShown() throws Exception {
        CachedRowSet rowSet = new CachedRowSet();
        rowSet.populate( tdsRows( 1, "one", 2, "two", 3, "three" ) );
        assertTrue( rowSet.absolute( 2 ) );
        // Deleting hides the row: size drops from 3 to 2 and the positions close up, so
        // absolute(2) now reaches ID 3 and there is no row 3.
        rowSet.deleteRow();
        assertEquals( 2, rowSet.size() );
        assertTrue( rowSet.absolute( 2 ) );
        assertEquals( 3, rowSet.getInt( 1 ) );
        assertFalse( rowSet.absolute( 3 ) );
        // Once deleted rows are shown, the row counts in size and positions again, and
        // rowDeleted() flags it.
        rowSet.setShowDeleted( true );
        assertEquals( 3, rowSet.size() );
        assertTrue( rowSet.absolute( 2 ) );
        assertTrue( rowSet.rowDeleted() );
    }

    @Test
    void cachedRowSetKeepsARowWhoseDeleteIsCancelled() throws Exception {
        String url = table( "cancelDelete", "1,'one'", "2,'two'" );
        CachedRowSet rowSet = new CachedRowSet();
        rowSet.populate( tdsRows( 1, "one", 2, "two" ) );
        rowSet.setTableName( "T" );
        assertTrue( rowSet.absolute( 1 ) );
        rowSet.deleteRow();
        // With deleted rows shown, absolute(1) reaches the deleted row again, so its delete can be
        // cancelled.
        rowSet.setShowDeleted( true );
        assertTrue( rowSet.absolute( 1 ) );
        rowSet.cancelRowDelete();
        assertFalse( rowSet.rowDeleted() );
        // size counts the row again, and acceptChanges below has no change to write, so the table
        // keeps both rows.
        assertEquals( 2, rowSet.size() );
        try( Connection h2 = DriverManager.getConnection( url ) ) {
            rowSet.acceptChanges( withoutAnsiNulls( h2 ) );
        }
        assertEquals( "1=one 2=two", contents( url ) );
    }

    @Test
    void cachedRowSetTakesOnlyOpenResultSetsOfThisDriver() throws Exception {
        CachedRowSet rowSet = new CachedRowSet();
        // A rowset that was never filled has no rows to move on.
        assertThrows( SQLException.class, rowSet::next );
        try( Connection h2 = DriverManager.getConnection( "jdbc:h2:mem:foreign" ) ) {
            ResultSet foreign = h2.createStatement().executeQuery( "SELECT 1" );
            // populate fails with a ClassCastException on a result set from another driver.
            assertThrows( ClassCastException.class, () -> rowSet.populate( foreign ) );
        }
        TdsResultSet closed = tdsRows( 1, "one" );
        closed.close();
        // A closed result set of this driver is refused with SQL state 24000.
        assertEquals( "24000", assertThrows( SQLException.class, () -> rowSet.populate( closed ) ).getSQLState() );
    }

    /**
     * A copy of a RowSet that was not executed yet keeps its command, URL and parameters.
     */
    @Test
    void cachedRowSetCopiedBeforeExecute() throws Exception {
        CachedRowSet rowSet = new CachedRowSet();
        rowSet.setUrl( "jdbc:inetdae7:localhost" );
        rowSet.setCommand( "SELECT NAME FROM T WHERE ID = ?" );
        rowSet.setInt( 1, 2 );
        // Copies a rowset that was neither executed nor populated.
        CachedRowSet copy = (CachedRowSet)rowSet.createCopy();
        assertEquals( "SELECT NAME FROM T WHERE ID = ?", copy.getCommand() );
        assertEquals( "jdbc:inetdae7:localhost", copy.getUrl() );
        assertEquals( 1, copy.getParams().length );
        // setString replaces the value bound at position 1 of the copy.
        copy.setString( 1, "two" );
        assertEquals( "two", copy.getParams()[0] );
    }
}
