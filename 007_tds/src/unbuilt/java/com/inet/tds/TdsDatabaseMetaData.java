/*
 * Answers JDBC DatabaseMetaData questions for a TDS connection in two ways: most capability and
 * limit methods return fixed values, while the catalog methods build an exec command for a server
 * catalog stored procedure, run it on a new TdsStatement over the shared connection, and rename
 * some returned column labels to the names JDBC defines. Every string argument placed into those
 * commands passes through escapeQuotes, which doubles single quotes so the value stays inside its
 * quoted literal. Name-length limits, the product name and the product version string come from
 * package-visible fields that this class reads but never assigns. Driver version methods delegate
 * to the TdsDriver given to the constructor.
 */
package com.inet.tds;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Keeps no cached catalog data: each query-backed call sends a new command, so its rows reflect
 * the server at call time. The fixed answers do not depend on the connected server, except the
 * name-length limits, which follow productMajorVersion through getIdentifierLimit.
 */
public class TdsDatabaseMetaData implements DatabaseMetaData {

    /**
     * Read only by getDriverVersion, getDriverMajorVersion and getDriverMinorVersion.
     */
    private TdsDriver driver;

    /**
     * Every query-backed method opens a new TdsStatement on this connection, and getURL reads its
     * connectionProperties.
     */
    private TdsConnection connection;

    /**
     * Package-private and never assigned in this class; getDatabaseProductName returns it as is,
     * so it stays null until other package code stores a value.
     */
    String productName;

    /**
     * Drives getIdentifierLimit and the first part of getDatabaseProductVersion; an int field left
     * unset is 0, which selects the 30-character name limit.
     */
    int productMajorVersion;

    /**
     * Middle part of the string built by getDatabaseProductVersion; 0 if never set.
     */
    int productMinorVersion;

    /**
     * Last part of the string built by getDatabaseProductVersion; 0 if never set.
     */
    int productBuildVersion;

    /**
     * Constructor for TdsDatabaseMetaData.
     * @param driver
     * @param connection
     */
    public TdsDatabaseMetaData(TdsDriver driver, TdsConnection connection) {
        super();
        // Kept for the driver version methods; both references are stored as given, with no null
        // check here.
        this.driver = driver;
        this.connection = connection;
    }

    /**
     * @see java.sql.DatabaseMetaData#usesLocalFiles()
     */
    public boolean usesLocalFiles() throws SQLException {
        return false;
    }

    /**
     * @see java.sql.DatabaseMetaData#usesLocalFilePerTable()
     */
    public boolean usesLocalFilePerTable() throws SQLException {
        return false;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsUnionAll()
     */
    public boolean supportsUnionAll() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsUnion()
     */
    public boolean supportsUnion() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsTransactions()
     */
    public boolean supportsTransactions() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsTransactionIsolationLevel(int)
     */
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        // Accepts exactly the five isolation constants of java.sql.Connection, TRANSACTION_NONE
        // included. Any other int falls to default and yields false: for example 3 lies between
        // READ_COMMITTED (2) and REPEATABLE_READ (4) but matches no case.
        switch (level) {
            case Connection.TRANSACTION_NONE:
            case Connection.TRANSACTION_READ_UNCOMMITTED:
            case Connection.TRANSACTION_READ_COMMITTED:
            case Connection.TRANSACTION_REPEATABLE_READ:
            case Connection.TRANSACTION_SERIALIZABLE:
                return true;
            default:
                return false;
        }
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsTableCorrelationNames()
     */
    public boolean supportsTableCorrelationNames() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsSubqueriesInQuantifieds()
     */
    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsSubqueriesInIns()
     */
    public boolean supportsSubqueriesInIns() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsSubqueriesInExists()
     */
    public boolean supportsSubqueriesInExists() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsSubqueriesInComparisons()
     */
    public boolean supportsSubqueriesInComparisons() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsStoredProcedures()
     */
    public boolean supportsStoredProcedures() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsSelectForUpdate()
     */
    public boolean supportsSelectForUpdate() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsSchemasInTableDefinitions()
     */
    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsSchemasInProcedureCalls()
     */
    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsSchemasInPrivilegeDefinitions()
     */
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsSchemasInIndexDefinitions()
     */
    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsSchemasInDataManipulation()
     */
    public boolean supportsSchemasInDataManipulation() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsPositionedUpdate()
     */
    public boolean supportsPositionedUpdate() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsPositionedDelete()
     */
    public boolean supportsPositionedDelete() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsOuterJoins()
     */
    public boolean supportsOuterJoins() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsOrderByUnrelated()
     */
    public boolean supportsOrderByUnrelated() throws SQLException {
        return false;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsOpenStatementsAcrossRollback()
     */
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        // Statements stay open across commit and rollback, while the cursor methods below answer
        // false for both, so callers should expect open cursors to be closed at a transaction
        // boundary even though the statement can be reused.
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsOpenStatementsAcrossCommit()
     */
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsOpenCursorsAcrossRollback()
     */
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        return false;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsOpenCursorsAcrossCommit()
     */
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        return false;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsNonNullableColumns()
     */
    public boolean supportsNonNullableColumns() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsMultipleTransactions()
     */
    public boolean supportsMultipleTransactions() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsMultipleResultSets()
     */
    public boolean supportsMultipleResultSets() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsMixedCaseQuotedIdentifiers()
     */
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsMixedCaseIdentifiers()
     */
    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        // Together with storesMixedCaseIdentifiers returning true, this false means unquoted names
        // keep their case when stored but are not told apart by case; quoted names, by contrast,
        // are reported as case-sensitive.
        return false;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsMinimumSQLGrammar()
     */
    public boolean supportsMinimumSQLGrammar() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsLimitedOuterJoins()
     */
    public boolean supportsLimitedOuterJoins() throws SQLException {
        return false;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsLikeEscapeClause()
     */
    public boolean supportsLikeEscapeClause() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsIntegrityEnhancementFacility()
     */
    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsGroupByUnrelated()
     */
    public boolean supportsGroupByUnrelated() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsGroupByBeyondSelect()
     */
    public boolean supportsGroupByBeyondSelect() throws SQLException {
        return false;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsGroupBy()
     */
    public boolean supportsGroupBy() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsFullOuterJoins()
     */
    public boolean supportsFullOuterJoins() throws SQLException {
        return false;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsExtendedSQLGrammar()
     */
    public boolean supportsExtendedSQLGrammar() throws SQLException {
        return false;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsExpressionsInOrderBy()
     */
    public boolean supportsExpressionsInOrderBy() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsDifferentTableCorrelationNames()
     */
    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        return false;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsDataManipulationTransactionsOnly()
     */
    public boolean supportsDataManipulationTransactionsOnly()
        throws SQLException {
        return false;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsDataDefinitionAndDataManipulationTransactions()
     */
    public boolean supportsDataDefinitionAndDataManipulationTransactions()
        throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsCorrelatedSubqueries()
     */
    public boolean supportsCorrelatedSubqueries() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsCoreSQLGrammar()
     */
    public boolean supportsCoreSQLGrammar() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsConvert()
     */
    public boolean supportsConvert() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsConvert(int, int)
     */
    public boolean supportsConvert(int fromType, int toType)
        throws SQLException {
        // Answers true for every pair of type codes; neither argument is examined.
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsColumnAliasing()
     */
    public boolean supportsColumnAliasing() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsCatalogsInTableDefinitions()
     */
    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        // Catalog names are reported as unusable in table definitions and procedure calls, yet
        // usable in privilege definitions, index definitions and data manipulation, as the next
        // three methods answer.
        return false;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsCatalogsInProcedureCalls()
     */
    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        return false;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsCatalogsInPrivilegeDefinitions()
     */
    public boolean supportsCatalogsInPrivilegeDefinitions()
        throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsCatalogsInIndexDefinitions()
     */
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsCatalogsInDataManipulation()
     */
    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsAlterTableWithDropColumn()
     */
    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        return false;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsAlterTableWithAddColumn()
     */
    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsANSI92IntermediateSQL()
     */
    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        return false;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsANSI92FullSQL()
     */
    public boolean supportsANSI92FullSQL() throws SQLException {
        return false;
    }

    /**
     * @see java.sql.DatabaseMetaData#supportsANSI92EntryLevelSQL()
     */
    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        // Only entry level is claimed; the intermediate and full ANSI-92 methods above both answer
        // false.
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#storesUpperCaseQuotedIdentifiers()
     */
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    /**
     * @see java.sql.DatabaseMetaData#storesUpperCaseIdentifiers()
     */
    public boolean storesUpperCaseIdentifiers() throws SQLException {
        return false;
    }

    /**
     * @see java.sql.DatabaseMetaData#storesMixedCaseQuotedIdentifiers()
     */
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        // Along with storesMixedCaseIdentifiers, this is the only true answer among the six
        // identifier storage methods; the upper- and lower-case variants all answer false.
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#storesMixedCaseIdentifiers()
     */
    public boolean storesMixedCaseIdentifiers() throws SQLException {
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#storesLowerCaseQuotedIdentifiers()
     */
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    /**
     * @see java.sql.DatabaseMetaData#storesLowerCaseIdentifiers()
     */
    public boolean storesLowerCaseIdentifiers() throws SQLException {
        return false;
    }

    /**
     * @see java.sql.DatabaseMetaData#nullsAreSortedLow()
     */
    public boolean nullsAreSortedLow() throws SQLException {
        return false;
    }

    /**
     * @see java.sql.DatabaseMetaData#nullsAreSortedHigh()
     */
    public boolean nullsAreSortedHigh() throws SQLException {
        // Of the four null-ordering methods only this one answers true, so callers should expect
        // nulls after non-null values in an ascending sort.
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#nullsAreSortedAtStart()
     */
    public boolean nullsAreSortedAtStart() throws SQLException {
        return false;
    }

    /**
     * @see java.sql.DatabaseMetaData#nullsAreSortedAtEnd()
     */
    public boolean nullsAreSortedAtEnd() throws SQLException {
        return false;
    }

    /**
     * @see java.sql.DatabaseMetaData#nullPlusNonNullIsNull()
     */
    public boolean nullPlusNonNullIsNull() throws SQLException {
        return false;
    }

    /**
     * @see java.sql.DatabaseMetaData#isReadOnly()
     */
    public boolean isReadOnly() throws SQLException {
        return false;
    }

    /**
     * @see java.sql.DatabaseMetaData#isCatalogAtStart()
     */
    public boolean isCatalogAtStart() throws SQLException {
        // The catalog leads a qualified name and is joined with the separator from
        // getCatalogSeparator, giving the form catalog.owner.table.
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#getVersionColumns(String, String, String)
     */
    public ResultSet getVersionColumns(
        String catalog,
        String schema,
        String table)
        throws SQLException {
        // Builds one sp_special_columns call asking for version columns. Owner and qualifier are
        // added only when their argument is non-null; the column-type, scope and nullable flags
        // are always appended with the same fixed values.
        TdsStatement stmt = new TdsStatement(connection);
        String cmd =
            "exec sp_special_columns @ODBCVer=3, @table_name = '" + escapeQuotes(table) + '\'';
        // Schema is passed as the owner parameter, consistent with getSchemaTerm returning
        // "owner".
        if (schema != null) {
            cmd += ", @table_owner = '" + escapeQuotes(schema) + '\'';
        }
        // Catalog is passed as the qualifier parameter; a null catalog leaves it out of the
        // command entirely.
        if (catalog != null) {
            cmd += ", @table_qualifier= '" + escapeQuotes(catalog) + '\'';
        }
        // V selects version columns rather than row identifiers, unlike the R used by
        // getBestRowIdentifier; scope and nullable are not taken from any argument here.
        cmd += ", @col_type= 'V', @scope ='T', @nullable = 'U'";
        // The statement is not closed here; closing a JDBC Statement also closes its ResultSet,
        // and the caller still has to read the rows.
        TdsResultSet rset = (TdsResultSet) stmt.executeQuery(cmd);
        // The renames must follow executeQuery because the labels come from the server's result.
        // They overwrite the fifth to seventh labels so callers can read them by the JDBC names
        // COLUMN_SIZE, BUFFER_LENGTH and DECIMAL_DIGITS.
        rset.metaData.columnNames[4] = "COLUMN_SIZE";
        rset.metaData.columnNames[5] = "BUFFER_LENGTH";
        rset.metaData.columnNames[6] = "DECIMAL_DIGITS";
        return rset;
    }

    /**
     * @see java.sql.DatabaseMetaData#getUserName()
     */
    public String getUserName() throws SQLException {
        // Runs SELECT USER_NAME() and returns the first column of the first row. Unlike the other
        // query methods it closes both the result set and the statement before returning.
        TdsStatement stmt = new TdsStatement(connection);
        // The outer finally closes the statement whether the query, next() or getString() throws.
        try {
            TdsResultSet rset = (TdsResultSet) stmt.executeQuery("SELECT USER_NAME()");
            try {
                rset.next();
                return rset.getString(1);
            } finally {
                // The result set is closed first, before its statement in the outer finally, and
                // also on the exception path.
                rset.close();
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * @see java.sql.DatabaseMetaData#getURL()
     */
    public String getURL() throws SQLException {
        // Reads the "url" entry of the connection properties; Properties.getProperty returns null
        // when no such key is present.
        return connection.connectionProperties.getProperty("url");
    }

    /**
     * @see java.sql.DatabaseMetaData#getTypeInfo()
     */
    public ResultSet getTypeInfo() throws SQLException {
        TdsStatement stmt = new TdsStatement(connection);
        // Type rows come straight from sp_datatype_info in ODBC 3 form; only one label is
        // rewritten afterwards.
        TdsResultSet rset = (TdsResultSet) stmt.executeQuery("sp_datatype_info @ODBCVer=3");
        // The eleventh label is renamed so callers can read it as FIXED_PREC_SCALE, the name JDBC
        // gives that column of getTypeInfo.
        rset.metaData.columnNames[10] = "FIXED_PREC_SCALE";
        return rset;
    }

    /**
     * @see java.sql.DatabaseMetaData#getTimeDateFunctions()
     */
    public String getTimeDateFunctions() throws SQLException {
        return "";
    }

    /**
     * @see java.sql.DatabaseMetaData#getTables(String, String, String, String[])
     */
    public ResultSet getTables(
        String catalog,
        String schema,
        String table,
        String[] types)
        throws SQLException {
        // Uses a StringBuffer because the type list is appended in a loop; the other parameters
        // follow the same owner and qualifier pattern as the other catalog methods.
        TdsStatement stmt = new TdsStatement(connection);
        StringBuffer cmd = new StringBuffer("exec sp_tables");
        // A null table sends the SQL keyword null instead of a quoted string, so the procedure
        // receives no name filter rather than a literal name.
        if (table != null) {
            cmd.append("  @table_name = '").append(escapeQuotes(table)).append('\'');
        } else {
            cmd.append("  @table_name = null");
        }
        if (schema != null) {
            cmd.append(", @table_owner = '").append(escapeQuotes(schema)).append('\'');
        }
        if (catalog != null) {
            cmd.append(", @table_qualifier ='").append(escapeQuotes(catalog)).append('\'');
        }
        // An empty array is treated like null and sends no type filter. Otherwise all types go
        // into one quoted parameter whose entries are themselves quoted literals. For types TABLE
        // and VIEW the command ends with @table_type = '''TABLE'',''VIEW''', which the server
        // reads as the list 'TABLE','VIEW'.
        if (types != null && types.length > 0) {
            cmd.append(",  @table_type = '");
            for (int i = 0; i < types.length; i++) {
                // each type is a quoted literal nested inside the quoted list
                cmd.append("''").append(escapeQuotes(escapeQuotes(types[i]))).append("''");
                // Commas are placed only between entries, so a single type produces '''TABLE'''
                // with no trailing comma.
                if (i != (types.length - 1))
                    cmd.append(',');
            }
            // Closes the outer literal opened before the loop; the two quotes around each entry
            // sit inside it.
            cmd.append('\'');
        }

        // new String(cmd) turns the buffer into the command text; the statement stays open with
        // the returned result set.
        TdsResultSet rset = (TdsResultSet) stmt.executeQuery(new String(cmd));
        // Renames the first two labels to the JDBC names TABLE_CAT and TABLE_SCHEM; all other
        // labels keep the names the procedure returned.
        rset.metaData.columnNames[0] = "TABLE_CAT";
        rset.metaData.columnNames[1] = "TABLE_SCHEM";
        return rset;
    }

    /**
     * @see java.sql.DatabaseMetaData#getTableTypes()
     */
    public ResultSet getTableTypes() throws SQLException {
        TdsStatement stmt = new TdsStatement(connection);
        // Three constant SELECTs joined by UNION give three rows; only the first SELECT names the
        // column, and UNION takes the column name from that first SELECT, so the single column is
        // labelled TABLE_TYPE.
        return stmt.executeQuery(
            "SELECT 'VIEW' 'TABLE_TYPE' UNION SELECT 'TABLE' UNION SELECT 'SYSTEM TABLE'");
    }

    /**
     * @see java.sql.DatabaseMetaData#getTablePrivileges(String, String, String)
     */
    public ResultSet getTablePrivileges(
        String catalog,
        String schema,
        String table)
        throws SQLException {
        // Same parameter pattern as getTables without a type list: table (or SQL null), then
        // optional owner and qualifier, then the first two labels renamed.
        TdsStatement stmt = new TdsStatement(connection);
        String cmd = "exec sp_table_privileges";
        if (table == null) {
            cmd += "  @table_name = null";
        } else {
            cmd += "  @table_name = '" + escapeQuotes(table) + '\'';
        }
        if (schema != null) {
            cmd += ", @table_owner = '" + escapeQuotes(schema) + '\'';
        }
        if (catalog != null) {
            cmd += ", @table_qualifier ='" + escapeQuotes(catalog) + '\'';
        }
        TdsResultSet rset = (TdsResultSet) stmt.executeQuery(cmd);
        rset.metaData.columnNames[0] = "TABLE_CAT";
        rset.metaData.columnNames[1] = "TABLE_SCHEM";
        return rset;
    }

    /**
     * @see java.sql.DatabaseMetaData#getSystemFunctions()
     */
    public String getSystemFunctions() throws SQLException {
        return "";
    }

    /**
     * @see java.sql.DatabaseMetaData#getStringFunctions()
     */
    public String getStringFunctions() throws SQLException {
        return "";
    }

    /**
     * @see java.sql.DatabaseMetaData#getSearchStringEscape()
     */
    public String getSearchStringEscape() throws SQLException {
        return "\u9264";
    }

    /**
     * @see java.sql.DatabaseMetaData#getSchemas()
     */
    public ResultSet getSchemas() throws SQLException {
        TdsStatement stmt = new TdsStatement(connection);
        // Lists sysusers names whose suid is not null, sorted by name, under the JDBC label
        // TABLE_SCHEM, so schemas here are user names.
        return stmt.executeQuery(
            "select sysusers.name 'TABLE_SCHEM' from sysusers where not suid is null order by sysusers.name");
    }

    /**
     * @see java.sql.DatabaseMetaData#getSchemaTerm()
     */
    public String getSchemaTerm() throws SQLException {
        // Schema arguments throughout this class are sent as the @..._owner parameters, matching
        // this term.
        return "owner";
    }

    /**
     * Comma-separated words, with no spaces, that getSQLKeywords reports as reserved beyond
     * standard SQL; the string is returned verbatim, so any edit here changes what callers see.
     */
    final static private String sqlKeywords =
        "arith_overflow,break,"
            + "browse,bulk,char_convert,checkpoint,"
            + "clustered,commit,compute,confirm,controlrow,"
            + "data_pgs,database,dbcc,disk,dummy,dump,endtran,errlvl,errorexit,exit,"
            + "fillfactor,holdlock,identity_insert,if,kill,lineno,load,mirror,mirrorexit,"
            + "noholdlock,nonclustered,numeric_truncation,offsets,once,over,"
            + "perm,permanent,plan,print,proc,processexit,"
            + "raiserror,read,readtext,reconfigure,replace,reserved_pgs,return,role,rowcnt,"
            + "rowcount,rule,save,setuser,shared,shutdown,some,statistics,stripe,syb_identity,"
            + "syb_restree,syb_terminate,"
            + "temp,textsize,tran,trigger,truncate,"
            + "tsequal,used_pgs,user_option,waitfor,"
            + "while,writetext";

    /**
     * @see java.sql.DatabaseMetaData#getSQLKeywords()
     */
    public String getSQLKeywords() throws SQLException {
        // Returns the same constant string on every call; nothing is queried from the server.
        return sqlKeywords;
    }

    /**
     * @see java.sql.DatabaseMetaData#getProcedures(String, String, String)
     */
    public ResultSet getProcedures(
        String catalog,
        String schema,
        String procedure)
        throws SQLException {
        // Parameters are collected into cmd first, and a comma is added only when something
        // precedes the next one. For procedure p1 and schema dbo the command becomes exec
        // sp_stored_procedures  @sp_name = 'p1', @sp_owner = 'dbo'; with all three arguments null
        // it runs with no parameters at all.
        TdsStatement stmt = new TdsStatement(connection);
        String cmd = "";
        if (procedure != null) {
            cmd += " @sp_name = '" + escapeQuotes(procedure) + '\'';
        }
        if (schema != null) {
            if (cmd.length() != 0)
                cmd += ',';
            cmd += " @sp_owner = '" + escapeQuotes(schema) + '\'';
        }
        if (catalog != null) {
            if (cmd.length() != 0)
                cmd += ',';
            cmd += " @sp_qualifier ='" + escapeQuotes(catalog) + '\'';
        }
        // The prefix is joined only here, so cmd stays empty when no argument was given and the
        // length checks above can detect the first parameter.
        TdsResultSet rset = (TdsResultSet) stmt.executeQuery("exec sp_stored_procedures " + cmd);
        // The first two labels are renamed to PROCEDURE_CAT and PROCEDURE_SCHEM, the names JDBC
        // uses for this result.
        rset.metaData.columnNames[0] = "PROCEDURE_CAT";
        rset.metaData.columnNames[1] = "PROCEDURE_SCHEM";
        return rset;
    }

    /**
     * @see java.sql.DatabaseMetaData#getProcedureTerm()
     */
    public String getProcedureTerm() throws SQLException {
        return "stored procedure";
    }

    /**
     * @see java.sql.DatabaseMetaData#getProcedureColumns(String, String, String, String)
     */
    public ResultSet getProcedureColumns(
        String catalog,
        String schema,
        String procedure,
        String columnName)
        throws SQLException {
        TdsStatement stmt = new TdsStatement(connection);
        // The base text already ends with a comma after @ODBCVer=3, so the procedure name, always
        // present as a quoted value or SQL null, follows without one of its own.
        String cmd = "exec sp_sproc_columns @ODBCVer=3,";
        if (procedure == null) {
            cmd += "  @procedure_name = null";
        } else {
            cmd += "  @procedure_name = '" + escapeQuotes(procedure) + '\'';
        }
        if (schema != null) {
            cmd += ", @procedure_owner = '" + escapeQuotes(schema) + '\'';
        }
        if (catalog != null) {
            cmd += ", @procedure_qualifier ='" + escapeQuotes(catalog) + '\'';
        }
        // The column-name filter is added last and only when given; without it every parameter of
        // the matching procedures is returned.
        if (columnName != null) {
            cmd += ", @column_name ='" + escapeQuotes(columnName) + '\'';
        }
        TdsResultSet rset = (TdsResultSet) stmt.executeQuery(cmd);
        rset.metaData.columnNames[0] = "PROCEDURE_CAT";
        rset.metaData.columnNames[1] = "PROCEDURE_SCHEM";
        return rset;
    }

    /**
     * @see java.sql.DatabaseMetaData#getPrimaryKeys(String, String, String)
     */
    public ResultSet getPrimaryKeys(
        String catalog,
        String schema,
        String table)
        throws SQLException {
        // Primary keys use the usual table, owner and qualifier pattern, with a null table sent as
        // SQL null.
        TdsStatement stmt = new TdsStatement(connection);
        String cmd = "exec sp_pkeys";
        if (table == null) {
            cmd += " @table_name = null";
        } else {
            cmd += " @table_name = '" + escapeQuotes(table) + '\'';
        }
        if (schema != null) {
            cmd += ", @table_owner = '" + escapeQuotes(schema) + '\'';
        }
        if (catalog != null) {
            cmd += ", @table_qualifier ='" + escapeQuotes(catalog) + '\'';
        }
        TdsResultSet rset = (TdsResultSet) stmt.executeQuery(cmd);
        rset.metaData.columnNames[0] = "TABLE_CAT";
        rset.metaData.columnNames[1] = "TABLE_SCHEM";
        return rset;
    }

    /**
     * @see java.sql.DatabaseMetaData#getNumericFunctions()
     */
    public String getNumericFunctions() throws SQLException {
        return "";
    }

    /**
     * @see java.sql.DatabaseMetaData#getMaxUserNameLength()
     */
    public int getMaxUserNameLength() throws SQLException {
        // Every name-length method in this class delegates to getIdentifierLimit, so each moves
        // from 30 to 128 together once productMajorVersion reaches 7.
        return getIdentifierLimit();
    }

    /**
     * @see java.sql.DatabaseMetaData#getMaxTablesInSelect()
     */
    public int getMaxTablesInSelect() throws SQLException {
        // In JDBC a 0 from these limit methods means no limit or not known; the same holds for the
        // other zero-returning limits below.
        return 0;
    }

    /**
     * @see java.sql.DatabaseMetaData#getMaxTableNameLength()
     */
    public int getMaxTableNameLength() throws SQLException {
        return getIdentifierLimit();
    }

    /**
     * @see java.sql.DatabaseMetaData#getMaxStatements()
     */
    public int getMaxStatements() throws SQLException {
        // At most one statement is reported as open at a time on a connection.
        return 1;
    }

    /**
     * @see java.sql.DatabaseMetaData#getMaxStatementLength()
     */
    public int getMaxStatementLength() throws SQLException {
        
    	// is there a limit ? (tds send end of command cookie) 
        return 0;
    }

    /**
     * @see java.sql.DatabaseMetaData#getMaxSchemaNameLength()
     */
    public int getMaxSchemaNameLength() throws SQLException {
        return getIdentifierLimit();
    }

    /**
     * @see java.sql.DatabaseMetaData#getMaxRowSize()
     */
    public int getMaxRowSize() throws SQLException {
        // A fixed value, not tied to the server version the way the name-length limits are.
        return 1963;
    }

    /**
     * @see java.sql.DatabaseMetaData#getMaxProcedureNameLength()
     */
    public int getMaxProcedureNameLength() throws SQLException {
        return getIdentifierLimit();
    }

    /**
     * @see java.sql.DatabaseMetaData#getMaxIndexLength()
     */
    public int getMaxIndexLength() throws SQLException {
        // No index length limit is reported.
        return 0;
    }

    /**
     * @see java.sql.DatabaseMetaData#getMaxCursorNameLength()
     */
    public int getMaxCursorNameLength() throws SQLException {
        // maybe 30 is enough (sybase)
        return 18;
    }

    /**
     * @see java.sql.DatabaseMetaData#getMaxConnections()
     */
    public int getMaxConnections() throws SQLException {
        // unknown
        return 0;
    }

    /**
     * @see java.sql.DatabaseMetaData#getMaxColumnsInTable()
     */
    public int getMaxColumnsInTable() throws SQLException {
        // Column-count limits are constants and do not change with productMajorVersion.
        return 250;
    }

    /**
     * @see java.sql.DatabaseMetaData#getMaxColumnsInSelect()
     */
    public int getMaxColumnsInSelect() throws SQLException {
        // No limit is reported for the number of columns in a select list.
        return 0;
    }

    /**
     * @see java.sql.DatabaseMetaData#getMaxColumnsInOrderBy()
     */
    public int getMaxColumnsInOrderBy() throws SQLException {
        // ORDER BY, index and GROUP BY column counts share the same fixed limit of 16.
        return 16;
    }

    /**
     * @see java.sql.DatabaseMetaData#getMaxColumnsInIndex()
     */
    public int getMaxColumnsInIndex() throws SQLException {
        return 16;
    }

    /**
     * @see java.sql.DatabaseMetaData#getMaxColumnsInGroupBy()
     */
    public int getMaxColumnsInGroupBy() throws SQLException {
        return 16;
    }

    /**
     * @see java.sql.DatabaseMetaData#getMaxColumnNameLength()
     */
    public int getMaxColumnNameLength() throws SQLException {
        return getIdentifierLimit();
    }

    /**
     * @see java.sql.DatabaseMetaData#getMaxCharLiteralLength()
     */
    public int getMaxCharLiteralLength() throws SQLException {
        // No limit is reported for character literals.
        return 0;
    }

    /**
     * @see java.sql.DatabaseMetaData#getMaxCatalogNameLength()
     */
    public int getMaxCatalogNameLength() throws SQLException {
        return getIdentifierLimit();
    }

    /**
     * @see java.sql.DatabaseMetaData#getMaxBinaryLiteralLength()
     */
    public int getMaxBinaryLiteralLength() throws SQLException {
        // No limit is reported for binary literals.
        return 0;
    }

    /**
     * @see java.sql.DatabaseMetaData#getIndexInfo(String, String, String, boolean, boolean)
     */
    public ResultSet getIndexInfo(
        String catalog,
        String schema,
        String table,
        boolean unique,
        boolean approximate)
        throws SQLException {
        // Index rows come from sp_statistics with the usual table, owner and qualifier pattern;
        // only the unique flag changes the command.
        TdsStatement stmt = new TdsStatement(connection);
        String cmd = "exec sp_statistics";
        if (table == null) {
            cmd += " @table_name = null";
        } else {
            cmd += " @table_name = '" + escapeQuotes(table) + '\'';
        }
        if (schema != null) {
            cmd += ", @table_owner = '" + escapeQuotes(schema) + '\'';
        }
        if (catalog != null) {
            cmd += ", @table_qualifier ='" + escapeQuotes(catalog) + '\'';
        }
        // With unique true only unique indexes are requested; with false the parameter is left
        // out, and the approximate argument never reaches the command.
        if (unique) {
            cmd += ", @is_unique = 'Y'";
        }
        TdsResultSet rset = (TdsResultSet) stmt.executeQuery(cmd);
        rset.metaData.columnNames[0] = "TABLE_CAT";
        rset.metaData.columnNames[1] = "TABLE_SCHEM";
        // Beyond the catalog and schema labels, the eighth and tenth labels are renamed to the
        // JDBC names ORDINAL_POSITION and ASC_OR_DESC.
        rset.metaData.columnNames[7] = "ORDINAL_POSITION";
        rset.metaData.columnNames[9] = "ASC_OR_DESC";
        return rset;
    }

    /**
     * @see java.sql.DatabaseMetaData#getImportedKeys(String, String, String)
     */
    public ResultSet getImportedKeys(
        String catalog,
        String schema,
        String table)
        throws SQLException {
        // Imported keys bind the given table to the foreign-key parameters of sp_fkeys, so the
        // rows describe keys this table references.
        TdsStatement stmt = new TdsStatement(connection);
        String cmd = "exec sp_fkeys";
        if (table == null) {
            cmd += " @fktable_name = null";
        } else {
            cmd += " @fktable_name = '" + escapeQuotes(table) + '\'';
        }
        if (schema != null) {
            cmd += ", @fktable_owner = '" + escapeQuotes(schema) + '\'';
        }
        if (catalog != null) {
            cmd += ", @fktable_qualifier ='" + escapeQuotes(catalog) + '\'';
        }
        TdsResultSet rset = (TdsResultSet) stmt.executeQuery(cmd);
        // The first, second, fifth and sixth labels are renamed to the JDBC primary-key and
        // foreign-key catalog and schema names; the same renames are used by getExportedKeys and
        // getCrossReference.
        rset.metaData.columnNames[0] = "PKTABLE_CAT";
        rset.metaData.columnNames[1] = "PKTABLE_SCHEM";
        rset.metaData.columnNames[4] = "FKTABLE_CAT";
        rset.metaData.columnNames[5] = "FKTABLE_SCHEM";
        return rset;
    }

    /**
     * @see java.sql.DatabaseMetaData#getIdentifierQuoteString()
     */
    public String getIdentifierQuoteString() throws SQLException {
        // Identifiers are quoted with the double-quote character.
        return "\"";
    }

    /**
     * @see java.sql.DatabaseMetaData#getExtraNameCharacters()
     */
    public String getExtraNameCharacters() throws SQLException {
        // Besides letters, digits and underscore, # and @ may appear in unquoted identifiers.
        return "#@";
    }

    /**
     * @see java.sql.DatabaseMetaData#getExportedKeys(String, String, String)
     */
    public ResultSet getExportedKeys(
        String catalog,
        String schema,
        String table)
        throws SQLException {
        // Same procedure as getImportedKeys, but the table is bound to the primary-key parameters,
        // so the rows list foreign keys in other tables that point at this one.
        TdsStatement stmt = new TdsStatement(connection);
        String cmd = "exec sp_fkeys";
        if (table == null) {
            cmd += " @pktable_name = null";
        } else {
            cmd += " @pktable_name = '" + escapeQuotes(table) + '\'';
        }
        if (schema != null) {
            cmd += ", @pktable_owner = '" + escapeQuotes(schema) + '\'';
        }
        if (catalog != null) {
            cmd += ", @pktable_qualifier ='" + escapeQuotes(catalog) + '\'';
        }
        TdsResultSet rset = (TdsResultSet) stmt.executeQuery(cmd);
        rset.metaData.columnNames[0] = "PKTABLE_CAT";
        rset.metaData.columnNames[1] = "PKTABLE_SCHEM";
        rset.metaData.columnNames[4] = "FKTABLE_CAT";
        rset.metaData.columnNames[5] = "FKTABLE_SCHEM";
        return rset;
    }

    /**
     * @see java.sql.DatabaseMetaData#getDriverVersion()
     */
    public String getDriverVersion() throws SQLException {
        // Joins the two driver numbers with ".0": major 2 and minor 5 give "2.05".
        return driver.getMajorVersion() + ".0" + driver.getMinorVersion();
    }

    /**
     * @see java.sql.DatabaseMetaData#getDriverName()
     */
    public String getDriverName() throws SQLException {
        return "Examplesoft UNA(TM) 2000";
    }

    /**
     * @see java.sql.DatabaseMetaData#getDriverMinorVersion()
     */
    public int getDriverMinorVersion() {
        // Read from the driver on every call; this class keeps no copy.
        return driver.getMinorVersion();
    }

    /**
     * @see java.sql.DatabaseMetaData#getDriverMajorVersion()
     */
    public int getDriverMajorVersion() {
        return driver.getMajorVersion();
    }

    /**
     * @see java.sql.DatabaseMetaData#getDefaultTransactionIsolation()
     */
    public int getDefaultTransactionIsolation() throws SQLException {
        // READ_COMMITTED is one of the levels supportsTransactionIsolationLevel accepts.
        return Connection.TRANSACTION_READ_COMMITTED;
    }

    /**
     * @see java.sql.DatabaseMetaData#getDatabaseProductVersion()
     */
    public String getDatabaseProductVersion() throws SQLException {
        // String.valueOf makes the whole expression string concatenation; without it
        // productMajorVersion + '.' would add the char code numerically (7 + 46 = 53). With 7, 0
        // and 623 the result is "7.0.623", and unset fields give "0.0.0".
        return String.valueOf(productMajorVersion) + '.' 
            + productMinorVersion 
            + '.' + productBuildVersion;
    }

    /**
     * @see java.sql.DatabaseMetaData#getDatabaseProductName()
     */
    public String getDatabaseProductName() throws SQLException {
        // Returns the field as stored, with no server query.
        return productName;
    }

    /**
     * @see java.sql.DatabaseMetaData#getCrossReference(String, String, String, String, String, String)
     */
    public ResultSet getCrossReference(
        String catalog,
        String parentSchema,
        String parentTable,
        String foreignCatalog,
        String foreignSchema,
        String foreignTable)
        throws SQLException {
        // Both sides of the relationship go into one sp_fkeys call. The parent table is always
        // sent, as a quoted name or SQL null, while each foreign-side parameter is appended only
        // when its argument is non-null.
        TdsStatement stmt = new TdsStatement(connection);
        String cmd = "exec sp_fkeys";
        if (parentTable == null) {
            cmd += " @pktable_name = null";
        } else {
            cmd += " @pktable_name = '" + escapeQuotes(parentTable) + '\'';
        }
        if (parentSchema != null) {
            cmd += ", @pktable_owner = '" + escapeQuotes(parentSchema) + '\'';
        }
        // The parent catalog is sent as the primary-key qualifier; the foreign catalog is sent
        // separately below.
        if (catalog != null) {
            cmd += ", @pktable_qualifier ='" + escapeQuotes(catalog) + '\'';
        }
        // A null foreign table leaves the foreign-key name unconstrained, so every table
        // referencing the parent can match.
        if (foreignTable != null) {
            cmd += ", @fktable_name = '" + escapeQuotes(foreignTable) + '\'';
        }
        if (foreignSchema != null) {
            cmd += ", @fktable_owner = '" + escapeQuotes(foreignSchema) + '\'';
        }
        if (foreignCatalog != null) {
            cmd += ", @fktable_qualifier ='" + escapeQuotes(foreignCatalog) + '\'';
        }
        TdsResultSet rset = (TdsResultSet) stmt.executeQuery(cmd);
        rset.metaData.columnNames[0] = "PKTABLE_CAT";
        rset.metaData.columnNames[1] = "PKTABLE_SCHEM";
        rset.metaData.columnNames[4] = "FKTABLE_CAT";
        rset.metaData.columnNames[5] = "FKTABLE_SCHEM";
        return rset;
    }

    /**
     * @see java.sql.DatabaseMetaData#getColumns(String, String, String, String)
     */
    public ResultSet getColumns(
        String catalog,
        String schema,
        String table,
        String columnName)
        throws SQLException {
        // Column rows come from sp_columns in ODBC 3 form; as with the procedure columns, the base
        // text ends in a comma before the always-present table parameter.
        TdsStatement stmt = new TdsStatement(connection);
        String cmd = "exec sp_columns @ODBCVer=3,";

        if (table == null) {
            cmd += " @table_name = null";
        } else {
            cmd += " @table_name = '" + escapeQuotes(table) + '\'';
        }
        if (schema != null) {
            cmd += ", @table_owner = '" + escapeQuotes(schema) + '\'';
        }
        if (catalog != null) {
            cmd += ", @table_qualifier ='" + escapeQuotes(catalog) + '\'';
        }
        // Without a column name every column of each matching table is returned.
        if (columnName != null) {
            cmd += ", @column_name ='" + escapeQuotes(columnName) + '\'';
        }
        TdsResultSet rset = (TdsResultSet) stmt.executeQuery(cmd);
        rset.metaData.columnNames[0] = "TABLE_CAT";
        rset.metaData.columnNames[1] = "TABLE_SCHEM";

        // Labels seven to ten are renamed to COLUMN_SIZE, BUFFER_LENGTH, DECIMAL_DIGITS and
        // NUM_PREC_RADIX so callers can look them up by their JDBC names.
        rset.metaData.columnNames[6] = "COLUMN_SIZE";
        rset.metaData.columnNames[7] = "BUFFER_LENGTH";
        rset.metaData.columnNames[8] = "DECIMAL_DIGITS";
        rset.metaData.columnNames[9] = "NUM_PREC_RADIX";

        return rset;
    }

    /**
     * @see java.sql.DatabaseMetaData#getColumnPrivileges(String, String, String, String)
     */
    public ResultSet getColumnPrivileges(
        String catalog,
        String schema,
        String table,
        String columnName)
        throws SQLException {
        // Column privileges follow the same command pattern as getColumns, but without the ODBC
        // version parameter, and only the first two labels are renamed.
        TdsStatement stmt = new TdsStatement(connection);
        String cmd = "exec sp_column_privileges";

        if (table == null) {
            cmd += " @table_name = null";
        } else {
            cmd += " @table_name = '" + escapeQuotes(table) + '\'';
        }
        if (schema != null) {
            cmd += ", @table_owner = '" + escapeQuotes(schema) + '\'';
        }
        if (catalog != null) {
            cmd += ", @table_qualifier ='" + escapeQuotes(catalog) + '\'';
        }
        if (columnName != null) {
            cmd += ", @column_name ='" + escapeQuotes(columnName) + '\'';
        }
        TdsResultSet rset = (TdsResultSet) stmt.executeQuery(cmd);
        rset.metaData.columnNames[0] = "TABLE_CAT";
        rset.metaData.columnNames[1] = "TABLE_SCHEM";
        return rset;
    }

    /**
     * @see java.sql.DatabaseMetaData#getCatalogs()
     */
    public ResultSet getCatalogs() throws SQLException {
        TdsStatement stmt = new TdsStatement(connection);
        // Database names are read from master.dbo.sysdatabases, sorted by name, under the JDBC
        // label TABLE_CAT.
        return stmt.executeQuery(
            "SELECT name AS TABLE_CAT FROM master.dbo.sysdatabases order by name");
    }

    /**
     * @see java.sql.DatabaseMetaData#getCatalogTerm()
     */
    public String getCatalogTerm() throws SQLException {
        // Catalog arguments are sent as the @..._qualifier parameters, so a catalog here is a
        // database.
        return "database";
    }

    /**
     * @see java.sql.DatabaseMetaData#getCatalogSeparator()
     */
    public String getCatalogSeparator() throws SQLException {
        return ".";
    }

    /**
     * @see java.sql.DatabaseMetaData#getBestRowIdentifier(String, String, String, int, boolean)
     */
    public ResultSet getBestRowIdentifier(
        String catalog,
        String schema,
        String table,
        int scope,
        boolean nullable)
        throws SQLException {
        // Requests row-identifier columns with type R. The scope and nullable arguments are mapped
        // to procedure flags instead of being passed as numbers.
        TdsStatement stmt = new TdsStatement(connection);
        String cmd = "exec sp_special_columns @ODBCVer=3,";
        if (table == null) {
            cmd += " @table_name = null";
        } else {
            cmd += " @table_name = '" + escapeQuotes(table) + '\'';
        }
        if (schema != null) {
            cmd += ", @table_owner = '" + escapeQuotes(schema) + '\'';
        }
        if (catalog != null) {
            cmd += ", @table_qualifier ='" + escapeQuotes(catalog) + '\'';
        }

        cmd += ", @col_type = 'R'";

        // Any scope other than bestRowUnknown, whether temporary, transaction or session, sends
        // the same T flag; an unknown scope sends no scope parameter.
        if (scope != DatabaseMetaData.bestRowUnknown) {
            cmd += ", @scope = 'T'";
        }

        // nullable true sends U and false sends O, so the choice between the two letters depends
        // only on this argument.
        if (nullable) {
            cmd += ", @nullable = 'U'";
        } else {
            cmd += ", @nullable = 'O'";
        }

        TdsResultSet rset = (TdsResultSet) stmt.executeQuery(cmd);
        // Renames the same three labels as getVersionColumns, since both read sp_special_columns
        // output.
        rset.metaData.columnNames[4] = "COLUMN_SIZE";
        rset.metaData.columnNames[5] = "BUFFER_LENGTH";
        rset.metaData.columnNames[6] = "DECIMAL_DIGITS";
        return rset;
    }

    /**
     * @see java.sql.DatabaseMetaData#doesMaxRowSizeIncludeBlobs()
     */
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        // The row size from getMaxRowSize is reported as not counting large object columns.
        return false;
    }

    /**
     * @see java.sql.DatabaseMetaData#dataDefinitionIgnoredInTransactions()
     */
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        return false;
    }

    /**
     * @see java.sql.DatabaseMetaData#dataDefinitionCausesTransactionCommit()
     */
    public boolean dataDefinitionCausesTransactionCommit()
        throws SQLException {
        return false;
    }

    /**
     * @see java.sql.DatabaseMetaData#allTablesAreSelectable()
     */
    public boolean allTablesAreSelectable() throws SQLException {
        // Both answers are true, so callers can assume every listed table and procedure is
        // accessible.
        return true;
    }

    /**
     * @see java.sql.DatabaseMetaData#allProceduresAreCallable()
     */
    public boolean allProceduresAreCallable() throws SQLException {
        return true;
    }

    /**
     * Maximum identifier length taken from the stored server major version: 6 gives 30, while 7 or
     * more gives 128. An unset field of 0 also gives 30.
     */
    private int getIdentifierLimit() {
        return productMajorVersion >= 7 ? 128 : 30;
    }

    /**
     * Doubles single quotes so the value can be embedded in a quoted SQL string literal.
     * A null value is returned unchanged.
     */
    private static String escapeQuotes(String value) {
        // A null argument returns null without an exception; the callers above test for null
        // before calling, so their command text never gets this value.
        if (value == null) {
            return null;
        }
        // Each single quote becomes two, so O'Brien becomes O''Brien and stays one literal inside
        // the surrounding quotes. getTables applies this twice for types nested in a second level
        // of quoting.
        return value.replace("'", "''");
    }
}
