/*
 * Answers the JDBC DatabaseMetaData questions for an Oracle connection in three ways: constants
 * for capabilities and limits, values read from the connection and its driver for versions, URL
 * and user, and result sets. The searches over tables, columns, keys, indexes, procedures,
 * arguments, schemas and privileges build SQL on the dictionary views. Each bound filter appends
 * its ? while its value is added to a list in the same order, and query then runs the SQL as a
 * prepared statement on the same connection. Answers that need no database, such as catalogs,
 * table types, type info and the row identifier, are built as MemoryResultSet rows inside the
 * driver. Exact names are compared with =, patterns with LIKE.
 */
package com.inet.ora;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the database metadata of a connection: what the driver knows about Oracle, and the
 * queries on the data dictionary views (SYS.ALL_OBJECTS, SYS.ALL_TAB_COLUMNS, SYS.ALL_CONSTRAINTS,
 * SYS.ALL_CONS_COLUMNS, SYS.ALL_INDEXES, SYS.ALL_IND_COLUMNS, SYS.ALL_ARGUMENTS, SYS.ALL_USERS,
 * SYS.ALL_TAB_PRIVS, SYS.ALL_COL_PRIVS) that the methods with a result set run. Name patterns use
 * LIKE with the escape character of getSearchStringEscape; a null pattern or schema matches all.
 */
public abstract class OraBaseMetaData implements DatabaseMetaData {

    /**
     * The connection on which every dictionary query is prepared, and whose properties, server
     * version fields and driver the version methods read. It is set once by the constructor.
     */
    final OraConnection2 connection;

    /**
     * The JDBC type of an Oracle type name in the column DATA_TYPE of a dictionary view.
     */
    private static final String JDBC_TYPE = "CASE DATA_TYPE WHEN 'CHAR' THEN 1 WHEN 'NCHAR' THEN -15 WHEN 'VARCHAR2' THEN 12 "
        + "WHEN 'NVARCHAR2' THEN -9 WHEN 'NUMBER' THEN 3 WHEN 'FLOAT' THEN 6 WHEN 'LONG' THEN -1 WHEN 'DATE' THEN 93 WHEN 'RAW' THEN -3 "
        + "WHEN 'LONG RAW' THEN -4 WHEN 'ROWID' THEN -8 WHEN 'CLOB' THEN 2005 WHEN 'NCLOB' THEN 2011 WHEN 'BLOB' THEN 2004 "
        + "WHEN 'BFILE' THEN -13 ELSE CASE WHEN DATA_TYPE LIKE 'TIMESTAMP%' THEN 93 ELSE 1111 END END";

    /**
     * The referential constraints, each foreign key column beside the column of the referenced
     * key at the same position.
     */
    private static final String KEYS = "SELECT NULL AS PKTABLE_CAT, p.OWNER AS PKTABLE_SCHEM, p.TABLE_NAME AS PKTABLE_NAME, "
        + "pc.COLUMN_NAME AS PKCOLUMN_NAME, NULL AS FKTABLE_CAT, f.OWNER AS FKTABLE_SCHEM, f.TABLE_NAME AS FKTABLE_NAME, "
        + "fc.COLUMN_NAME AS FKCOLUMN_NAME, fc.POSITION AS KEY_SEQ, 3 AS UPDATE_RULE, "
        + "DECODE(f.DELETE_RULE, 'CASCADE', 0, 'SET NULL', 2, 1) AS DELETE_RULE, f.CONSTRAINT_NAME AS FK_NAME, "
        + "p.CONSTRAINT_NAME AS PK_NAME, 7 AS DEFERRABILITY "
        + "FROM SYS.ALL_CONSTRAINTS f, SYS.ALL_CONS_COLUMNS fc, SYS.ALL_CONSTRAINTS p, SYS.ALL_CONS_COLUMNS pc "
        + "WHERE f.CONSTRAINT_TYPE = 'R' AND fc.OWNER = f.OWNER AND fc.CONSTRAINT_NAME = f.CONSTRAINT_NAME "
        + "AND p.OWNER = f.R_OWNER AND p.CONSTRAINT_NAME = f.R_CONSTRAINT_NAME AND pc.OWNER = p.OWNER "
        + "AND pc.CONSTRAINT_NAME = p.CONSTRAINT_NAME AND pc.POSITION = fc.POSITION";

    OraBaseMetaData( OraConnection2 connection ) {
        this.connection = connection;
    }

    /**
     * Runs a dictionary query with its values as parameters.
     */
    private ResultSet query( String sql, List values ) throws SQLException {
        // Values are bound as strings by position, the first at index 1. The list must therefore
        // hold them in exactly the order their ? marks appear in the SQL text built by the caller.
        PreparedStatement ps = connection.prepareStatement( sql );
        for( int i = 0; i < values.size(); i++ ) {
            ps.setString( i + 1, (String)values.get( i ) );
        }
        return ps.executeQuery();
    }

    /**
     * Appends " AND column LIKE ?" for a pattern that is not null; the empty schema of JDBC is no
     * restriction, since every Oracle object has an owner.
     */
    private static void like( StringBuilder sql, List values, String column, String pattern ) {
        // A null or empty pattern adds nothing. For example, like( sql, values, "OWNER", "" )
        // leaves both the SQL and the list unchanged, while "SC%" appends " AND OWNER LIKE ?
        // ESCAPE '/'" and adds "SC%" to the list.
        if( pattern != null && pattern.length() > 0 ) {
            // The escape '/' must stay equal to getSearchStringEscape, because callers escape _
            // and % in names with it; the pattern MY/_TABLE matches only MY_TABLE, not MYXTABLE.
            sql.append( " AND " ).append( column ).append( " LIKE ? ESCAPE '/'" );
            values.add( pattern );
        }
    }

    public ResultSet getTables( String catalog, String schemaPattern, String tableNamePattern, String[] types ) throws SQLException {
        StringBuilder sql = new StringBuilder( "SELECT NULL AS TABLE_CAT, OWNER AS TABLE_SCHEM, OBJECT_NAME AS TABLE_NAME, "
            + "OBJECT_TYPE AS TABLE_TYPE, NULL AS REMARKS, NULL AS TYPE_CAT, NULL AS TYPE_SCHEM, NULL AS TYPE_NAME, "
            + "NULL AS SELF_REFERENCING_COL_NAME, NULL AS REF_GENERATION FROM SYS.ALL_OBJECTS WHERE OBJECT_TYPE IN (" );
        List values = new ArrayList();
        if( types == null ) {
            // Without a types filter, only these three object types are listed, the same three
            // that getTableTypes returns.
            types = new String[] { "TABLE", "VIEW", "SYNONYM" };
        }
        for( int i = 0; i < types.length; i++ ) {
            // One placeholder per type keeps the type names out of the SQL text. With types
            // {"TABLE", "VIEW"} the clause reads IN (?, ?), and the list holds TABLE and VIEW
            // before any pattern value.
            sql.append( i == 0 ? "?" : ", ?" );
            values.add( types[i] );
        }
        sql.append( ')' );
        // The pattern filters come after the closing parenthesis and after the type values, so
        // their ? marks and their values follow the types in both the SQL and the list.
        like( sql, values, "OWNER", schemaPattern );
        like( sql, values, "OBJECT_NAME", tableNamePattern );
        // Sorts by the result aliases, in the order JDBC prescribes for getTables.
        sql.append( " ORDER BY TABLE_TYPE, TABLE_SCHEM, TABLE_NAME" );
        return query( sql.toString(), values );
    }

    public ResultSet getColumns( String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern ) throws SQLException {
        // DATA_TYPE is the java.sql.Types code chosen by JDBC_TYPE: 'NUMBER' gives 3 (DECIMAL),
        // 'TIMESTAMP(6)' falls to the LIKE branch and gives 93, and an unknown name gives 1111
        // (OTHER). COLUMN_SIZE is 38 for a NUMBER without declared precision, DATA_PRECISION for
        // FLOAT, and CHAR_LENGTH or, where that is null, DATA_LENGTH for every other type; a
        // VARCHAR2 with CHAR_LENGTH 20 reports 20.
        StringBuilder sql = new StringBuilder( "SELECT NULL AS TABLE_CAT, OWNER AS TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, " + JDBC_TYPE
            + " AS DATA_TYPE, DATA_TYPE AS TYPE_NAME, DECODE(DATA_TYPE, 'NUMBER', NVL(DATA_PRECISION, 38), 'FLOAT', DATA_PRECISION, "
            + "NVL(CHAR_LENGTH, DATA_LENGTH)) AS COLUMN_SIZE, 0 AS BUFFER_LENGTH, DATA_SCALE AS DECIMAL_DIGITS, 10 AS NUM_PREC_RADIX, "
            + "DECODE(NULLABLE, 'N', 0, 1) AS NULLABLE, NULL AS REMARKS, DATA_DEFAULT AS COLUMN_DEF, 0 AS SQL_DATA_TYPE, "
            + "0 AS SQL_DATETIME_SUB, DATA_LENGTH AS CHAR_OCTET_LENGTH, COLUMN_ID AS ORDINAL_POSITION, "
            + "DECODE(NULLABLE, 'N', 'NO', 'YES') AS IS_NULLABLE, NULL AS SCOPE_CATALOG, NULL AS SCOPE_SCHEMA, NULL AS SCOPE_TABLE, "
            + "NULL AS SOURCE_DATA_TYPE, 'NO' AS IS_AUTOINCREMENT, 'NO' AS IS_GENERATEDCOLUMN FROM SYS.ALL_TAB_COLUMNS WHERE 1 = 1" );
        // Because the base SQL ends in WHERE 1 = 1, each filter below can start with AND whether
        // or not another filter came before it.
        List values = new ArrayList();
        like( sql, values, "OWNER", schemaPattern );
        like( sql, values, "TABLE_NAME", tableNamePattern );
        like( sql, values, "COLUMN_NAME", columnNamePattern );
        // ORDINAL_POSITION is COLUMN_ID, so within a table the columns come in their declared
        // order.
        sql.append( " ORDER BY TABLE_SCHEM, TABLE_NAME, ORDINAL_POSITION" );
        return query( sql.toString(), values );
    }

    public ResultSet getPrimaryKeys( String catalog, String schema, String table ) throws SQLException {
        // The table name is compared with =, not LIKE. It is bound first because its ? already
        // sits in the base SQL, ahead of the optional owner filter.
        StringBuilder sql = new StringBuilder( "SELECT NULL AS TABLE_CAT, c.OWNER AS TABLE_SCHEM, c.TABLE_NAME, cc.COLUMN_NAME, "
            + "cc.POSITION AS KEY_SEQ, c.CONSTRAINT_NAME AS PK_NAME FROM SYS.ALL_CONSTRAINTS c, SYS.ALL_CONS_COLUMNS cc "
            + "WHERE c.CONSTRAINT_TYPE = 'P' AND cc.OWNER = c.OWNER AND cc.CONSTRAINT_NAME = c.CONSTRAINT_NAME AND c.TABLE_NAME = ?" );
        List values = new ArrayList();
        values.add( table );
        like( sql, values, "c.OWNER", schema );
        // Rows are sorted by COLUMN_NAME; KEY_SEQ gives each column's place within the key.
        sql.append( " ORDER BY COLUMN_NAME" );
        return query( sql.toString(), values );
    }

    public ResultSet getImportedKeys( String catalog, String schema, String table ) throws SQLException {
        // The given table is the foreign-key side, so each key it imports is listed with the table
        // it refers to.
        return getCrossReference( null, null, null, catalog, schema, table );
    }

    public ResultSet getExportedKeys( String catalog, String schema, String table ) throws SQLException {
        // The given table is the referenced side, so the rows are the foreign keys in other tables
        // that point at one of its keys.
        return getCrossReference( catalog, schema, table, null, null, null );
    }

    public ResultSet getCrossReference( String parentCatalog, String parentSchema, String parentTable, String foreignCatalog,
                                        String foreignSchema, String foreignTable ) throws SQLException {
        // KEYS pairs each column of a referential (R) constraint with the column at the same
        // POSITION of the key it references. Its fixed codes are JDBC constants: UPDATE_RULE 3 is
        // importedKeyNoAction, DEFERRABILITY 7 is importedKeyNotDeferrable, and DELETE_RULE maps
        // CASCADE to 0 (importedKeyCascade), SET NULL to 2 (importedKeySetNull) and anything else
        // to 1 (importedKeyRestrict).
        StringBuilder sql = new StringBuilder( KEYS );
        List values = new ArrayList();
        like( sql, values, "p.OWNER", parentSchema );
        // Schemas go through like and so accept patterns, but a table name must match exactly. A
        // null table adds no filter, which is how the imported and exported forms leave one side
        // open.
        if( parentTable != null ) {
            sql.append( " AND p.TABLE_NAME = ?" );
            values.add( parentTable );
        }
        like( sql, values, "f.OWNER", foreignSchema );
        if( foreignTable != null ) {
            sql.append( " AND f.TABLE_NAME = ?" );
            values.add( foreignTable );
        }
        // The sort follows the side that was not fixed. getImportedKeys sets foreignTable and gets
        // rows by PKTABLE_SCHEM, PKTABLE_NAME, KEY_SEQ; getExportedKeys leaves it null and gets
        // them by FKTABLE_SCHEM, FKTABLE_NAME, KEY_SEQ.
        sql.append( foreignTable != null ? " ORDER BY PKTABLE_SCHEM, PKTABLE_NAME, KEY_SEQ" : " ORDER BY FKTABLE_SCHEM, FKTABLE_NAME, KEY_SEQ" );
        return query( sql.toString(), values );
    }

    public ResultSet getIndexInfo( String catalog, String schema, String table, boolean unique, boolean approximate ) throws SQLException {
        // NON_UNIQUE is 0 for a unique index and 1 otherwise, TYPE 3 is tableIndexOther, and DESC
        // columns report D while all others report A. No statistics row is produced, so
        // CARDINALITY and PAGES stay null.
        StringBuilder sql = new StringBuilder( "SELECT NULL AS TABLE_CAT, i.TABLE_OWNER AS TABLE_SCHEM, i.TABLE_NAME, "
            + "DECODE(i.UNIQUENESS, 'UNIQUE', 0, 1) AS NON_UNIQUE, NULL AS INDEX_QUALIFIER, i.INDEX_NAME, 3 AS TYPE, "
            + "c.COLUMN_POSITION AS ORDINAL_POSITION, c.COLUMN_NAME, DECODE(c.DESCEND, 'DESC', 'D', 'A') AS ASC_OR_DESC, "
            + "NULL AS CARDINALITY, NULL AS PAGES, NULL AS FILTER_CONDITION FROM SYS.ALL_INDEXES i, SYS.ALL_IND_COLUMNS c "
            + "WHERE c.INDEX_OWNER = i.OWNER AND c.INDEX_NAME = i.INDEX_NAME AND i.TABLE_NAME = ?" );
        List values = new ArrayList();
        values.add( table );
        like( sql, values, "i.TABLE_OWNER", schema );
        // With unique set, only unique indexes remain; otherwise both kinds come back, the unique
        // ones first because of the NON_UNIQUE sort.
        if( unique ) {
            sql.append( " AND i.UNIQUENESS = 'UNIQUE'" );
        }
        sql.append( " ORDER BY NON_UNIQUE, INDEX_NAME, ORDINAL_POSITION" );
        return query( sql.toString(), values );
    }

    /**
     * The stand-alone procedures and functions; Oracle keeps the procedures of a package under the
     * package, which is the catalog here.
     */
    public ResultSet getProcedures( String catalog, String schemaPattern, String procedureNamePattern ) throws SQLException {
        // PROCEDURE_TYPE is 2 (procedureReturnsResult) for a FUNCTION and 1 (procedureNoResult)
        // for a PROCEDURE, and SPECIFIC_NAME repeats the object name.
        StringBuilder sql = new StringBuilder( "SELECT NULL AS PROCEDURE_CAT, OWNER AS PROCEDURE_SCHEM, OBJECT_NAME AS PROCEDURE_NAME, "
            + "NULL AS RESERVED1, NULL AS RESERVED2, NULL AS RESERVED3, NULL AS REMARKS, "
            + "DECODE(OBJECT_TYPE, 'FUNCTION', 2, 1) AS PROCEDURE_TYPE, OBJECT_NAME AS SPECIFIC_NAME "
            + "FROM SYS.ALL_OBJECTS WHERE OBJECT_TYPE IN ('PROCEDURE', 'FUNCTION')" );
        List values = new ArrayList();
        like( sql, values, "OWNER", schemaPattern );
        like( sql, values, "OBJECT_NAME", procedureNamePattern );
        sql.append( " ORDER BY PROCEDURE_SCHEM, PROCEDURE_NAME" );
        return query( sql.toString(), values );
    }

    /**
     * The arguments of procedures and functions; the result of a function has position 0. The
     * catalog is the package; the empty one selects the procedures outside packages.
     */
    public ResultSet getProcedureColumns( String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern ) throws SQLException {
        // COLUMN_TYPE follows the JDBC constants. Position 0, the function result, gives 5
        // (procedureColumnReturn); otherwise IN gives 1, IN/OUT 2, OUT 4 and anything else 0
        // (procedureColumnUnknown). The result row has no ARGUMENT_NAME, so it is named
        // RETURN_VALUE.
        StringBuilder sql = new StringBuilder( "SELECT PACKAGE_NAME AS PROCEDURE_CAT, OWNER AS PROCEDURE_SCHEM, OBJECT_NAME AS PROCEDURE_NAME, "
            + "NVL(ARGUMENT_NAME, 'RETURN_VALUE') AS COLUMN_NAME, DECODE(POSITION, 0, 5, DECODE(IN_OUT, 'IN', 1, 'IN/OUT', 2, 'OUT', 4, 0)) AS COLUMN_TYPE, "
            + JDBC_TYPE + " AS DATA_TYPE, DATA_TYPE AS TYPE_NAME, DATA_PRECISION AS PRECISION, DATA_LENGTH AS LENGTH, DATA_SCALE AS SCALE, "
            + "10 AS RADIX, 1 AS NULLABLE, NULL AS REMARKS, NULL AS COLUMN_DEF, NULL AS SQL_DATA_TYPE, NULL AS SQL_DATETIME_SUB, "
            + "NULL AS CHAR_OCTET_LENGTH, POSITION AS ORDINAL_POSITION, 'YES' AS IS_NULLABLE, OBJECT_NAME AS SPECIFIC_NAME "
            + "FROM SYS.ALL_ARGUMENTS WHERE 1 = 1" );
        List values = new ArrayList();
        // There are three cases. Null adds no package filter; the empty string keeps only
        // arguments outside packages, with no value bound; any other value must equal PACKAGE_NAME
        // exactly, so "PKG" adds AND PACKAGE_NAME = ? with PKG as the first value.
        if( catalog != null ) {
            if( catalog.length() == 0 ) {
                sql.append( " AND PACKAGE_NAME IS NULL" );
            } else {
                sql.append( " AND PACKAGE_NAME = ?" );
                values.add( catalog );
            }
        }
        like( sql, values, "OWNER", schemaPattern );
        like( sql, values, "OBJECT_NAME", procedureNamePattern );
        // The pattern runs on the same NVL expression as COLUMN_NAME, so a pattern such as RETURN%
        // also finds the unnamed function results.
        like( sql, values, "NVL(ARGUMENT_NAME, 'RETURN_VALUE')", columnNamePattern );
        sql.append( " ORDER BY PROCEDURE_SCHEM, PROCEDURE_NAME, ORDINAL_POSITION" );
        return query( sql.toString(), values );
    }

    public ResultSet getSchemas() throws SQLException {
        // There is no filter and no parameter, hence the empty list; each user in SYS.ALL_USERS
        // becomes one schema row.
        return query( "SELECT USERNAME AS TABLE_SCHEM, NULL AS TABLE_CATALOG FROM SYS.ALL_USERS ORDER BY TABLE_SCHEM", new ArrayList() );
    }

    public ResultSet getTablePrivileges( String catalog, String schemaPattern, String tableNamePattern ) throws SQLException {
        // Lists privileges granted on whole tables; GRANTABLE is passed on as IS_GRANTABLE without
        // any mapping.
        StringBuilder sql = new StringBuilder( "SELECT NULL AS TABLE_CAT, TABLE_SCHEMA AS TABLE_SCHEM, TABLE_NAME, GRANTOR, GRANTEE, "
            + "PRIVILEGE, GRANTABLE AS IS_GRANTABLE FROM SYS.ALL_TAB_PRIVS WHERE 1 = 1" );
        List values = new ArrayList();
        like( sql, values, "TABLE_SCHEMA", schemaPattern );
        like( sql, values, "TABLE_NAME", tableNamePattern );
        sql.append( " ORDER BY TABLE_SCHEM, TABLE_NAME, PRIVILEGE" );
        return query( sql.toString(), values );
    }

    public ResultSet getColumnPrivileges( String catalog, String schema, String table, String columnNamePattern ) throws SQLException {
        StringBuilder sql = new StringBuilder( "SELECT NULL AS TABLE_CAT, TABLE_SCHEMA AS TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, GRANTOR, "
            + "GRANTEE, PRIVILEGE, GRANTABLE AS IS_GRANTABLE FROM SYS.ALL_COL_PRIVS WHERE TABLE_NAME = ?" );
        List values = new ArrayList();
        // The exact table name takes the first ?, which the base SQL already holds, before the
        // schema and column filters.
        values.add( table );
        like( sql, values, "TABLE_SCHEMA", schema );
        like( sql, values, "COLUMN_NAME", columnNamePattern );
        sql.append( " ORDER BY COLUMN_NAME, PRIVILEGE" );
        return query( sql.toString(), values );
    }

    /**
     * Every row of an Oracle table is identified by its ROWID.
     */
    public ResultSet getBestRowIdentifier( String catalog, String schema, String table, int scope, boolean nullable ) {
        // Runs no dictionary query. A single fixed row built in memory names the ROWID pseudo
        // column, with bestRowSession as SCOPE and bestRowPseudo as PSEUDO_COLUMN, whatever table,
        // scope or nullable are asked for.
        MemoryResultSet result = new MemoryResultSet( new String[] { "SCOPE", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE",
            "BUFFER_LENGTH", "DECIMAL_DIGITS", "PSEUDO_COLUMN" } );
        result.addRow( new Object[] { Short.valueOf( (short)bestRowSession ), "ROWID", Integer.valueOf( Types.ROWID ), "ROWID",
            Integer.valueOf( 18 ), null, null, Short.valueOf( (short)bestRowPseudo ) } );
        return result;
    }

    /**
     * Oracle updates no column by itself when a row changes.
     */
    public ResultSet getVersionColumns( String catalog, String schema, String table ) {
        // Holds the column labels only and no rows: an empty result with the layout JDBC fixes for
        // this method.
        return new MemoryResultSet( new String[] { "SCOPE", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH",
            "DECIMAL_DIGITS", "PSEUDO_COLUMN" } );
    }

    /**
     * Oracle has no catalogs.
     */
    public ResultSet getCatalogs() {
        return new MemoryResultSet( new String[] { "TABLE_CAT" } );
    }

    public ResultSet getTableTypes() {
        // The rows come in alphabetical order and name the same three types that getTables lists
        // by default.
        MemoryResultSet result = new MemoryResultSet( new String[] { "TABLE_TYPE" } );
        result.addRow( new Object[] { "SYNONYM" } );
        result.addRow( new Object[] { "TABLE" } );
        result.addRow( new Object[] { "VIEW" } );
        return result;
    }

    /**
     * The Oracle types this driver reads and binds, by JDBC type.
     */
    public ResultSet getTypeInfo() {
        // The eighteen labels follow the order JDBC fixes for getTypeInfo, and addType fills each
        // row in that same order.
        MemoryResultSet result = new MemoryResultSet( new String[] { "TYPE_NAME", "DATA_TYPE", "PRECISION", "LITERAL_PREFIX",
            "LITERAL_SUFFIX", "CREATE_PARAMS", "NULLABLE", "CASE_SENSITIVE", "SEARCHABLE", "UNSIGNED_ATTRIBUTE", "FIXED_PREC_SCALE",
            "AUTO_INCREMENT", "LOCAL_TYPE_NAME", "MINIMUM_SCALE", "MAXIMUM_SCALE", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "NUM_PREC_RADIX" } );
        // One row per type, added in ascending order of the java.sql.Types code, from NCHAR (-15)
        // to NCLOB (2011), as JDBC asks; DATE and TIMESTAMP share code 93.
        addType( result, "NCHAR", Types.NCHAR, 2000, "'", "(size)", true, typeSearchable, 0 );
        addType( result, "NVARCHAR2", Types.NVARCHAR, 4000, "'", "(size)", true, typeSearchable, 0 );
        // Types given typePredNone (LONG RAW, LONG and the three LOBs) are reported as usable in
        // no WHERE condition; all the others are typeSearchable.
        addType( result, "LONG RAW", Types.LONGVARBINARY, Integer.MAX_VALUE, null, null, false, typePredNone, 0 );
        addType( result, "RAW", Types.VARBINARY, 2000, "'", "(size)", false, typeSearchable, 0 );
        addType( result, "LONG", Types.LONGVARCHAR, Integer.MAX_VALUE, "'", null, true, typePredNone, 0 );
        addType( result, "CHAR", Types.CHAR, 2000, "'", "(size)", true, typeSearchable, 0 );
        addType( result, "NUMBER", Types.DECIMAL, 38, null, "(precision,scale)", false, typeSearchable, 10 );
        addType( result, "FLOAT", Types.FLOAT, 126, null, "(precision)", false, typeSearchable, 10 );
        addType( result, "VARCHAR2", Types.VARCHAR, 4000, "'", "(size)", true, typeSearchable, 0 );
        addType( result, "DATE", Types.TIMESTAMP, 19, null, null, false, typeSearchable, 0 );
        addType( result, "TIMESTAMP", Types.TIMESTAMP, 29, null, "(fractional_seconds_precision)", false, typeSearchable, 0 );
        addType( result, "BLOB", Types.BLOB, Integer.MAX_VALUE, null, null, false, typePredNone, 0 );
        addType( result, "CLOB", Types.CLOB, Integer.MAX_VALUE, "'", null, true, typePredNone, 0 );
        addType( result, "NCLOB", Types.NCLOB, Integer.MAX_VALUE, "'", null, true, typePredNone, 0 );
        return result;
    }

    private static void addType( MemoryResultSet result, String name, int type, int precision, String quote, String params,
                                 boolean caseSensitive, int searchable, int radix ) {
        // quote serves as both LITERAL_PREFIX and LITERAL_SUFFIX, so string types show ' on both
        // sides and numbers show none. UNSIGNED_ATTRIBUTE is true exactly when radix is 0: NUMBER,
        // with radix 10, reports false and a MAXIMUM_SCALE of 127, while RAW, with radix 0,
        // reports true and 0. Every type is typeNullable, and LOCAL_TYPE_NAME repeats the name.
        result.addRow( new Object[] { name, Integer.valueOf( type ), Integer.valueOf( precision ), quote, quote, params,
            Short.valueOf( (short)typeNullable ), Boolean.valueOf( caseSensitive ), Short.valueOf( (short)searchable ),
            Boolean.valueOf( radix == 0 ), Boolean.FALSE, Boolean.FALSE, name, Short.valueOf( (short)0 ),
            Short.valueOf( (short)( type == Types.DECIMAL ? 127 : 0 ) ), null, null, Integer.valueOf( radix ) } );
    }

    /**
     * This driver reads no object types; the methods on user-defined types give empty results.
     */
    public ResultSet getUDTs( String catalog, String schemaPattern, String typeNamePattern, int[] types ) {
        // An empty result with the JDBC column layout for getUDTs; the supertype, supertable and
        // attribute methods below answer the same way with their own layouts.
        return new MemoryResultSet( new String[] { "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "CLASS_NAME", "DATA_TYPE", "REMARKS", "BASE_TYPE" } );
    }

    public ResultSet getSuperTypes( String catalog, String schemaPattern, String typeNamePattern ) {
        return new MemoryResultSet( new String[] { "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SUPERTYPE_CAT", "SUPERTYPE_SCHEM", "SUPERTYPE_NAME" } );
    }

    public ResultSet getSuperTables( String catalog, String schemaPattern, String tableNamePattern ) {
        return new MemoryResultSet( new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "SUPERTABLE_NAME" } );
    }

    public ResultSet getAttributes( String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern ) {
        return new MemoryResultSet( new String[] { "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "ATTR_NAME", "DATA_TYPE", "ATTR_TYPE_NAME",
            "ATTR_SIZE", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "ATTR_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB",
            "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE" } );
    }

    /**
     * JDBC 4.1: the ROWID is read by its name, so no hidden column is listed.
     */
    public ResultSet getPseudoColumns( String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern ) {
        return new MemoryResultSet( new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "COLUMN_SIZE",
            "DECIMAL_DIGITS", "NUM_PREC_RADIX", "COLUMN_USAGE", "REMARKS", "CHAR_OCTET_LENGTH", "IS_NULLABLE" } );
    }

    // ---------------------------------------------------------------------------------------
    // The database and the driver
    // ---------------------------------------------------------------------------------------

    public Connection getConnection() {
        // Returns the connection this metadata was built for, not a new one.
        return connection;
    }

    public String getURL() {
        // Rebuilt from the host, port and sid properties: host db1, port 1521 and sid DB give
        // jdbc:inetora:db1:1521:DB. A property that is not set appears as the text null, since
        // Properties.getProperty returns null for it.
        return "jdbc:inetora:" + connection.properties.getProperty( "host" ) + ':' + connection.properties.getProperty( "port" ) + ':'
            + connection.properties.getProperty( "sid" );
    }

    public String getUserName() {
        // Given in upper case, as storesUpperCaseIdentifiers reports for unquoted names.
        return connection.properties.getProperty( "user" ).toUpperCase();
    }

    public boolean isReadOnly() throws SQLException {
        return connection.isReadOnly();
    }

    public String getDatabaseProductName() {
        return "Oracle";
    }

    /**
     * The banner the server sent with its version.
     */
    public String getDatabaseProductVersion() {
        return connection.serverBanner;
    }

    public int getDatabaseMajorVersion() {
        // Read from the connection's serverMajor field, not parsed from the banner.
        return connection.serverMajor;
    }

    public int getDatabaseMinorVersion() {
        // The minor version is the hundreds digit of serverVersion: a serverVersion of 1120 gives
        // 1120 / 100 = 11, and 11 % 10 = 1.
        return connection.serverVersion / 100 % 10;
    }

    public String getDriverName() {
        return OraDriver.productName;
    }

    public String getDriverVersion() {
        // Joins the driver's two numbers with a dot, so major 2 and minor 5 give "2.5".
        return connection.driver.getMajorVersion() + "." + connection.driver.getMinorVersion();
    }

    public int getDriverMajorVersion() {
        return connection.driver.getMajorVersion();
    }

    public int getDriverMinorVersion() {
        return connection.driver.getMinorVersion();
    }

    public int getJDBCMinorVersion() {
        return 0;
    }

    public int getSQLStateType() {
        // The SQLStates of this driver's exceptions are declared to follow the X/Open convention.
        return sqlStateXOpen;
    }

    public boolean allProceduresAreCallable() {
        return false;
    }

    public boolean allTablesAreSelectable() {
        return false;
    }

    public boolean usesLocalFiles() {
        return false;
    }

    public boolean usesLocalFilePerTable() {
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Names and SQL
    // ---------------------------------------------------------------------------------------

    public boolean nullsAreSortedHigh() {
        // NULL sorts as the highest value, last in ascending and first in descending order, so the
        // at-start and at-end answers below are false.
        return true;
    }

    public boolean nullsAreSortedLow() {
        return false;
    }

    public boolean nullsAreSortedAtStart() {
        return false;
    }

    public boolean nullsAreSortedAtEnd() {
        return false;
    }

    public boolean supportsMixedCaseIdentifiers() {
        // Unquoted names are folded to upper case and quoted names keep their case; the eight case
        // methods that follow answer in line with that.
        return false;
    }

    public boolean storesUpperCaseIdentifiers() {
        return true;
    }

    public boolean storesLowerCaseIdentifiers() {
        return false;
    }

    public boolean storesMixedCaseIdentifiers() {
        return false;
    }

    public boolean supportsMixedCaseQuotedIdentifiers() {
        return true;
    }

    public boolean storesUpperCaseQuotedIdentifiers() {
        return false;
    }

    public boolean storesLowerCaseQuotedIdentifiers() {
        return false;
    }

    public boolean storesMixedCaseQuotedIdentifiers() {
        return true;
    }

    public String getIdentifierQuoteString() {
        // The double quote makes Oracle keep a name exactly as written.
        return "\"";
    }

    /**
     * The reserved words of Oracle that SQL-92 does not reserve.
     */
    public String getSQLKeywords() {
        return "ACCESS,AUDIT,CLUSTER,COMMENT,COMPRESS,EXCLUSIVE,FILE,IDENTIFIED,INCREMENT,INITIAL,LOCK,LONG,MAXEXTENTS,MINUS,MLSLABEL,"
            + "MODE,MODIFY,NOAUDIT,NOCOMPRESS,NOWAIT,NUMBER,OFFLINE,ONLINE,PCTFREE,RAW,RENAME,RESOURCE,ROW,ROWID,ROWNUM,SHARE,"
            + "START,SUCCESSFUL,SYNONYM,SYSDATE,UID,VALIDATE,VARCHAR2";
    }

    /**
     * The functions of the {fn ...} escapes that ParamParser translates.
     */
    public String getNumericFunctions() {
        return "ABS,ACOS,ASIN,ATAN,ATAN2,CEILING,COS,COT,DEGREES,EXP,FLOOR,LOG,LOG10,MOD,PI,POWER,RADIANS,RAND,ROUND,SIGN,SIN,SQRT,TAN,TRUNCATE";
    }

    public String getStringFunctions() {
        return "ASCII,CHAR,CONCAT,INSERT,LCASE,LEFT,LENGTH,LOCATE,LTRIM,REPEAT,REPLACE,RIGHT,RTRIM,SOUNDEX,SPACE,SUBSTRING,UCASE";
    }

    public String getSystemFunctions() {
        return "DATABASE,IFNULL,USER";
    }

    public String getTimeDateFunctions() {
        return "CURDATE,CURTIME,DAYNAME,DAYOFMONTH,DAYOFWEEK,DAYOFYEAR,HOUR,MINUTE,MONTH,MONTHNAME,NOW,QUARTER,SECOND,TIMESTAMPADD,"
            + "TIMESTAMPDIFF,WEEK,YEAR";
    }

    public String getSearchStringEscape() {
        // Must match the ESCAPE '/' clause that like appends to every pattern filter.
        return "/";
    }

    public String getExtraNameCharacters() {
        // Besides letters, digits and _, Oracle names may also contain $ and #.
        return "$#";
    }

    public boolean supportsAlterTableWithAddColumn() {
        return true;
    }

    public boolean supportsAlterTableWithDropColumn() {
        return true;
    }

    public boolean supportsColumnAliasing() {
        return true;
    }

    public boolean nullPlusNonNullIsNull() {
        return true;
    }

    public boolean supportsConvert() {
        return true;
    }

    public boolean supportsConvert( int fromType, int toType ) {
        return true;
    }

    public boolean supportsTableCorrelationNames() {
        return true;
    }

    public boolean supportsDifferentTableCorrelationNames() {
        return true;
    }

    public boolean supportsExpressionsInOrderBy() {
        return true;
    }

    public boolean supportsOrderByUnrelated() {
        return true;
    }

    public boolean supportsGroupBy() {
        return true;
    }

    public boolean supportsGroupByUnrelated() {
        return true;
    }

    public boolean supportsGroupByBeyondSelect() {
        return true;
    }

    public boolean supportsLikeEscapeClause() {
        return true;
    }

    public boolean supportsMultipleResultSets() {
        return false;
    }

    public boolean supportsMultipleTransactions() {
        return true;
    }

    public boolean supportsNonNullableColumns() {
        return true;
    }

    public boolean supportsMinimumSQLGrammar() {
        return true;
    }

    public boolean supportsCoreSQLGrammar() {
        return true;
    }

    public boolean supportsExtendedSQLGrammar() {
        return false;
    }

    public boolean supportsANSI92EntryLevelSQL() {
        return true;
    }

    public boolean supportsANSI92IntermediateSQL() {
        return false;
    }

    public boolean supportsANSI92FullSQL() {
        return false;
    }

    public boolean supportsIntegrityEnhancementFacility() {
        return true;
    }

    /**
     * {oj} escapes become Oracle's (+) joins, which cannot join both sides.
     */
    public boolean supportsOuterJoins() {
        return true;
    }

    public boolean supportsFullOuterJoins() {
        return false;
    }

    public boolean supportsLimitedOuterJoins() {
        return true;
    }

    public String getSchemaTerm() {
        return "schema";
    }

    public String getProcedureTerm() {
        return "procedure";
    }

    public String getCatalogTerm() {
        // The catalog of the procedure methods is the package: getProcedureColumns reports
        // PACKAGE_NAME as PROCEDURE_CAT and filters on it.
        return "package";
    }

    public boolean isCatalogAtStart() {
        return false;
    }

    public String getCatalogSeparator() {
        // Table names carry no catalog, so the separator is empty and isCatalogAtStart answers
        // false.
        return "";
    }

    public boolean supportsSchemasInDataManipulation() {
        return true;
    }

    public boolean supportsSchemasInProcedureCalls() {
        return true;
    }

    public boolean supportsSchemasInTableDefinitions() {
        return true;
    }

    public boolean supportsSchemasInIndexDefinitions() {
        return true;
    }

    public boolean supportsSchemasInPrivilegeDefinitions() {
        return true;
    }

    public boolean supportsCatalogsInDataManipulation() {
        // The five catalog-in-... methods all answer false, in line with the empty catalog
        // separator.
        return false;
    }

    public boolean supportsCatalogsInProcedureCalls() {
        return false;
    }

    public boolean supportsCatalogsInTableDefinitions() {
        return false;
    }

    public boolean supportsCatalogsInIndexDefinitions() {
        return false;
    }

    public boolean supportsCatalogsInPrivilegeDefinitions() {
        return false;
    }

    public boolean supportsPositionedDelete() {
        return false;
    }

    public boolean supportsPositionedUpdate() {
        return false;
    }

    public boolean supportsSelectForUpdate() {
        return true;
    }

    public boolean supportsStoredProcedures() {
        return true;
    }

    public boolean supportsSubqueriesInComparisons() {
        return true;
    }

    public boolean supportsSubqueriesInExists() {
        return true;
    }

    public boolean supportsSubqueriesInIns() {
        return true;
    }

    public boolean supportsSubqueriesInQuantifieds() {
        return true;
    }

    public boolean supportsCorrelatedSubqueries() {
        return true;
    }

    public boolean supportsUnion() {
        return true;
    }

    public boolean supportsUnionAll() {
        return true;
    }

    // ---------------------------------------------------------------------------------------
    // Limits
    // ---------------------------------------------------------------------------------------

    public int getMaxBinaryLiteralLength() {
        return 1000;
    }

    public int getMaxCharLiteralLength() {
        return 2000;
    }

    public int getMaxColumnNameLength() {
        // The same 30 is given for column, schema, procedure, table and user names.
        return 30;
    }

    public int getMaxColumnsInGroupBy() {
        // Per JDBC, a 0 from a getMax method means the limit is unknown or there is none.
        return 0;
    }

    public int getMaxColumnsInIndex() {
        return 32;
    }

    public int getMaxColumnsInOrderBy() {
        return 0;
    }

    public int getMaxColumnsInSelect() {
        return 0;
    }

    public int getMaxColumnsInTable() {
        return 1000;
    }

    public int getMaxConnections() {
        return 0;
    }

    public int getMaxCursorNameLength() {
        return 0;
    }

    public int getMaxIndexLength() {
        return 0;
    }

    public int getMaxSchemaNameLength() {
        return 30;
    }

    public int getMaxProcedureNameLength() {
        return 30;
    }

    public int getMaxCatalogNameLength() {
        return 0;
    }

    public int getMaxRowSize() {
        return 0;
    }

    public boolean doesMaxRowSizeIncludeBlobs() {
        return true;
    }

    public int getMaxStatementLength() {
        return 65535;
    }

    /**
     * The open cursors of a session bound the open statements.
     */
    public int getMaxStatements() {
        // Not a constant: returns the connection's maxCursors value as it stands.
        return connection.maxCursors;
    }

    public int getMaxTableNameLength() {
        return 30;
    }

    public int getMaxTablesInSelect() {
        return 0;
    }

    public int getMaxUserNameLength() {
        return 30;
    }

    // ---------------------------------------------------------------------------------------
    // Transactions, result sets and statements
    // ---------------------------------------------------------------------------------------

    public int getDefaultTransactionIsolation() {
        // READ_COMMITTED is also one of the two levels that supportsTransactionIsolationLevel
        // accepts.
        return Connection.TRANSACTION_READ_COMMITTED;
    }

    public boolean supportsTransactions() {
        return true;
    }

    /**
     * The levels setTransactionIsolation takes.
     */
    public boolean supportsTransactionIsolationLevel( int level ) {
        // Only these two levels pass; READ_UNCOMMITTED, REPEATABLE_READ and NONE give false.
        return level == Connection.TRANSACTION_READ_COMMITTED || level == Connection.TRANSACTION_SERIALIZABLE;
    }

    public boolean supportsDataDefinitionAndDataManipulationTransactions() {
        return true;
    }

    public boolean supportsDataManipulationTransactionsOnly() {
        // Both this method and supportsDataDefinitionAndDataManipulationTransactions answer true;
        // a DDL statement inside a transaction commits it, as
        // dataDefinitionCausesTransactionCommit reports.
        return true;
    }

    /**
     * Oracle commits before and after every DDL statement.
     */
    public boolean dataDefinitionCausesTransactionCommit() {
        return true;
    }

    public boolean dataDefinitionIgnoredInTransactions() {
        return false;
    }

    public boolean supportsOpenCursorsAcrossCommit() {
        return false;
    }

    public boolean supportsOpenCursorsAcrossRollback() {
        return false;
    }

    public boolean supportsOpenStatementsAcrossCommit() {
        return true;
    }

    public boolean supportsOpenStatementsAcrossRollback() {
        return true;
    }

    public boolean supportsResultSetType( int type ) {
        // Forward-only, scroll-insensitive and scroll-sensitive are all accepted, so any other
        // int, such as a concurrency constant passed in place of a type, gives false.
        return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE || type == ResultSet.TYPE_SCROLL_SENSITIVE;
    }

    public boolean supportsResultSetConcurrency( int type, int concurrency ) {
        // Concurrency counts only once the type is accepted: (TYPE_SCROLL_SENSITIVE,
        // CONCUR_UPDATABLE) gives true, while a forward-only type with any int other than the two
        // concurrency constants gives false.
        return supportsResultSetType( type ) && ( concurrency == ResultSet.CONCUR_READ_ONLY || concurrency == ResultSet.CONCUR_UPDATABLE );
    }

    /**
     * The scrollable sets write their own changes to their rows; a scroll-sensitive set reads its
     * rows again by their rowids, so it sees the updates and deletes of others too.
     */
    public boolean ownUpdatesAreVisible( int type ) {
        // Forward-only sets give false and both scrollable kinds give true; the same split holds
        // for own deletes and own inserts below.
        return type != ResultSet.TYPE_FORWARD_ONLY;
    }

    public boolean ownDeletesAreVisible( int type ) {
        return type != ResultSet.TYPE_FORWARD_ONLY;
    }

    public boolean ownInsertsAreVisible( int type ) {
        return type != ResultSet.TYPE_FORWARD_ONLY;
    }

    public boolean othersUpdatesAreVisible( int type ) {
        // Only the scroll-sensitive kind sees the updates and deletes of others, and no kind ever
        // sees their inserts.
        return type == ResultSet.TYPE_SCROLL_SENSITIVE;
    }

    public boolean othersDeletesAreVisible( int type ) {
        return type == ResultSet.TYPE_SCROLL_SENSITIVE;
    }

    public boolean othersInsertsAreVisible( int type ) {
        return false;
    }

    public boolean updatesAreDetected( int type ) {
        // rowUpdated, rowDeleted and rowInserted are declared not to report changes for any result
        // set type.
        return false;
    }

    public boolean deletesAreDetected( int type ) {
        return false;
    }

    public boolean insertsAreDetected( int type ) {
        return false;
    }

    public boolean supportsBatchUpdates() {
        return true;
    }

    public boolean supportsSavepoints() {
        return true;
    }

    /**
     * CallableStatement finds parameter names by getProcedureColumns.
     */
    public boolean supportsNamedParameters() {
        return true;
    }

    public boolean supportsMultipleOpenResults() {
        return false;
    }

    /**
     * Generated keys are read back by the rowid of the inserted row.
     */
    public boolean supportsGetGeneratedKeys() {
        return true;
    }

    public boolean supportsResultSetHoldability( int holdability ) {
        // Only HOLD_CURSORS_OVER_COMMIT passes, and getResultSetHoldability returns that same
        // value.
        return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    public int getResultSetHoldability() {
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    /**
     * LOBs are written through their locators on the server, not into copies.
     */
    public boolean locatorsUpdateCopy() {
        return false;
    }

    public boolean supportsStatementPooling() {
        return false;
    }

    /**
     * JDBC 4.1
     */
    public boolean generatedKeyAlwaysReturned() {
        return false;
    }
}
