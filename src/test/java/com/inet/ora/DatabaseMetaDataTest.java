/*
 * Checks DatabaseMetaData against objects that start creates once through the shared connection.
 * These are DEPT, EMP with a foreign key to DEPT and a non-unique index on NAME, and the alias
 * TWICE backed by the static method twice of this class. Most queries go through column, which
 * drains one result column into a list and closes the result set. Where several columns of one row
 * are compared, the tests walk the rows by hand.
 */
package com.inet.ora;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ora.OracleStandIn;

/**
 * Job 3: DatabaseMetaData reads tables, columns, primary and foreign keys, indexes, procedures and
 * schemas from the data dictionary of the server, lists the types it knows, and names the product
 * and the version the server sent.
 */
public class DatabaseMetaDataTest {

    private static OracleStandIn server;
    private static Connection con;

    /**
     * Public and static so the server can call it by the class and method name given in CREATE
     * ALIAS; getProcedures later lists it as TWICE.
     */
    public static int twice( int value ) {
        return 2 * value;
    }

    @BeforeAll
    static void start() throws Exception {
        server = new OracleStandIn( 0, "XE", "scott", "tiger" );
        con = DriverManager.getConnection( "jdbc:inetora:127.0.0.1:" + server.getPort() + ":XE", "scott", "tiger" );
        Statement st = con.createStatement();
        st.executeUpdate( "CREATE TABLE DEPT (ID NUMBER(4) PRIMARY KEY, NAME VARCHAR2(20) NOT NULL)" );
        // EMP is created after DEPT because its DEPT_ID column references DEPT's primary key.
        st.executeUpdate( "CREATE TABLE EMP (ID NUMBER(6) PRIMARY KEY, DEPT_ID NUMBER(4) REFERENCES DEPT (ID), NAME VARCHAR2(30), HIRED DATE)" );
        st.executeUpdate( "CREATE INDEX EMP_NAME ON EMP (NAME)" );
        st.execute( "CREATE ALIAS TWICE FOR 'com.inet.ora.DatabaseMetaDataTest.twice'" );
        st.close();
    }

    @AfterAll
    static void stop() throws Exception {
        con.close();
        server.close();
    }

    /**
     * Reads every remaining row, so the result set is used up and closed on return.
     */
    private static List<String> column( ResultSet rs, String name ) throws Exception {
        List<String> values = new ArrayList<String>();
        while( rs.next() ) {
            values.add( rs.getString( name ) );
        }
        rs.close();
        return values;
    }

    @Test
    void dictionary() throws Exception {
        DatabaseMetaData meta = con.getMetaData();
        // Only the two tables of SCOTT with type TABLE, in name order.
        assertEquals( List.of( "DEPT", "EMP" ), column( meta.getTables( null, "SCOTT", "%", new String[] { "TABLE" } ), "TABLE_NAME" ) );

        ResultSet columns = meta.getColumns( null, "SCOTT", "EMP", "%" );
        assertTrue( columns.next() );
        assertEquals( "ID", columns.getString( "COLUMN_NAME" ) );
        // NUMBER(6) is reported as DECIMAL with size 6, and the primary key makes it not nullable.
        assertEquals( Types.DECIMAL, columns.getInt( "DATA_TYPE" ) );
        assertEquals( 6, columns.getInt( "COLUMN_SIZE" ) );
        assertEquals( DatabaseMetaData.columnNoNulls, columns.getInt( "NULLABLE" ) );
        // Columns come in declaration order; this skips DEPT_ID to reach NAME.
        assertTrue( columns.next() );
        assertTrue( columns.next() );
        assertEquals( "NAME", columns.getString( "COLUMN_NAME" ) );
        assertEquals( "VARCHAR2", columns.getString( "TYPE_NAME" ) );
        assertEquals( Types.VARCHAR, columns.getInt( "DATA_TYPE" ) );
        assertEquals( 30, columns.getInt( "COLUMN_SIZE" ) );
        assertEquals( "YES", columns.getString( "IS_NULLABLE" ) );
        assertTrue( columns.next() );
        assertEquals( "DATE", columns.getString( "TYPE_NAME" ) );
        // DATE is reported as TIMESTAMP, since Oracle's DATE also holds a time of day.
        assertEquals( Types.TIMESTAMP, columns.getInt( "DATA_TYPE" ) );
        assertFalse( columns.next() );
        columns.close();

        assertEquals( List.of( "ID" ), column( meta.getPrimaryKeys( null, "SCOTT", "EMP" ), "COLUMN_NAME" ) );
        ResultSet keys = meta.getImportedKeys( null, "SCOTT", "EMP" );
        assertTrue( keys.next() );
        assertEquals( "DEPT", keys.getString( "PKTABLE_NAME" ) );
        assertEquals( "ID", keys.getString( "PKCOLUMN_NAME" ) );
        assertEquals( "DEPT_ID", keys.getString( "FKCOLUMN_NAME" ) );
        assertFalse( keys.next() );
        keys.close();
        // With unique false the non-unique EMP_NAME is listed; with unique true it is left out.
        assertTrue( column( meta.getIndexInfo( null, "SCOTT", "EMP", false, true ), "INDEX_NAME" ).contains( "EMP_NAME" ) );
        assertFalse( column( meta.getIndexInfo( null, "SCOTT", "EMP", true, true ), "INDEX_NAME" ).contains( "EMP_NAME" ) );

        // TW% is a LIKE pattern. TWICE returns a value, so it is reported as
        // procedureReturnsResult.
        ResultSet procedures = meta.getProcedures( null, "SCOTT", "TW%" );
        assertTrue( procedures.next() );
        assertEquals( "TWICE", procedures.getString( "PROCEDURE_NAME" ) );
        assertEquals( DatabaseMetaData.procedureReturnsResult, procedures.getInt( "PROCEDURE_TYPE" ) );
        assertFalse( procedures.next() );
        procedures.close();
        assertTrue( column( meta.getSchemas(), "TABLE_SCHEM" ).contains( "SCOTT" ) );

        List<String> types = column( meta.getTypeInfo(), "TYPE_NAME" );
        assertTrue( types.containsAll( List.of( "NUMBER", "VARCHAR2", "DATE", "CLOB", "BLOB" ) ), types.toString() );

        assertEquals( "Oracle", meta.getDatabaseProductName() );
        // The version string comes from the server; the major and minor numbers 10 and 2 must
        // agree with it. The JDBC major version 4 belongs to the driver.
        assertTrue( meta.getDatabaseProductVersion().contains( "10.2.0.1.0" ), meta.getDatabaseProductVersion() );
        assertEquals( 10, meta.getDatabaseMajorVersion() );
        assertEquals( 2, meta.getDatabaseMinorVersion() );
        assertEquals( 4, meta.getJDBCMajorVersion() );
    }

    /**
     * The lists the driver builds itself read a column by name with a type as well; an unknown
     * name fails.
     */
    @Test
    void typedGetObjectByName() throws Exception {
        // The best row identifier is a list the driver builds itself, here the ROWID
        // pseudo-column.
        ResultSet rs = con.getMetaData().getBestRowIdentifier( null, "SCOTT", "EMP", DatabaseMetaData.bestRowSession, true );
        assertTrue( rs.next() );
        assertEquals( "ROWID", rs.getObject( "COLUMN_NAME", String.class ) );
        assertEquals( "ROWID", rs.getString( rs.findColumn( "COLUMN_NAME" ) ) );
        // Typed getObject by name converts DATA_TYPE to an Integer equal to Types.ROWID.
        assertEquals( Integer.valueOf( Types.ROWID ), rs.getObject( "DATA_TYPE", Integer.class ) );
        assertThrows( SQLException.class, () -> rs.getString( "NO_SUCH_COLUMN" ) );
        rs.close();
    }

    /**
     * getSchemas with catalog and schema arguments lists a user that owns tables but no package.
     */
    @Test
    void schemasOfUsersWithoutPackages() throws Exception {
        assertTrue( column( con.getMetaData().getSchemas( null, null ), "TABLE_SCHEM" ).contains( "SCOTT" ) );
    }

    /**
     * Name patterns are LIKE patterns with / as the escape character, so an escaped _ matches only
     * itself.
     */
    @Test
    void patternsEscapeWithSlash() throws Exception {
        DatabaseMetaData meta = con.getMetaData();
        assertEquals( "/", meta.getSearchStringEscape() );
        // /_ is a literal underscore and % is any rest, so only DEPT_ID matches. DEPT/_X needs a
        // literal underscore followed by X and matches none. Without the escape, _ would match any
        // single character.
        assertEquals( List.of( "DEPT_ID" ), column( meta.getColumns( null, "SCOTT", "EMP", "DEPT/_%" ), "COLUMN_NAME" ) );
        assertEquals( List.of(), column( meta.getColumns( null, "SCOTT", "EMP", "DEPT/_X" ), "COLUMN_NAME" ) );
    }
}
