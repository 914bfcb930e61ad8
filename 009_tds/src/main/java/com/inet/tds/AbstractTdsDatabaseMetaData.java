package com.inet.tds;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This class return meta information about the tds databases.
 * 
 */
public abstract class AbstractTdsDatabaseMetaData implements DatabaseMetaData {

    /**
     * Within this class it is used only to report the driver's own version numbers.
     */
    private TdsDriver            driver;

    //
    // Stuff put into the ResultSets for meta information retrieval
    //

    private static final String[] tablePrivilegeColumnNames        = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE" };
    private static final String[] columnPrivilegeColumnNames       = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE" };
    private static final String[] schemaColumnNames                = { "TABLE_SCHEM", "TABLE_CATALOG" };
    private static final String[] typeInfoColumnNames              = { "TYPE_NAME", "DATA_TYPE", "PRECISION", "LITERAL_PREFIX", "LITERAL_SUFFIX", "CREATE_PARAMS", "NULLABLE", "CASE_SENSITIVE", "SEARCHABLE", "UNSIGNED_ATTRIBUTE", "FIXED_PREC_SCALE", "AUTO_INCREMENT", "LOCAL_TYPE_NAME", "MINIMUM_SCALE", "MAXIMUM_SCALE", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "NUM_PREC_RADIX" };
    private static final String[] foreignKeyColumnNames            = { "PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_CAT", "FKTABLE_SCHEM", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "UPDATE_RULE", "DELETE_RULE", "FK_NAME", "PK_NAME", "DEFERRABILITY" };
    private static final String[] primaryKeyColumnNames            = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME" };
    private static final String[] procedureResultNames             = { "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME",
            "reserved for future use 1", "reserved for future use 2",
            "reserved for future use 3", "REMARKS", "PROCEDURE_TYPE", "SPECIFIC_NAME" };
    private static final String[] specialColumnNames               = { "SCOPE", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "PSEUDO_COLUMN" };
    private static final String[] versionColumnNames               = { "SCOPE", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "PSEUDO_COLUMN" };
    private static final String[] statisticsColumnNames            = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "NON_UNIQUE", "INDEX_QUALIFIER", "INDEX_NAME", "TYPE", "ORDINAL_POSITION", "COLUMN_NAME", "ASC_OR_DESC", "CARDINALITY", "PAGES", "FILTER_CONDITION" };
    private static final String[] typeColumnNames                  = { "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "CLASS_NAME", "DATA_TYPE", "REMARKS", "BASE_TYPE" };
    private static final String[] exportedKeyColumnNames           = { "PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_CAT", "FKTABLE_SCHEM", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "UPDATE_RULE", "DELETE_RULE", "FK_NAME", "PK_NAME", "DEFERRABILITY" };
    private static final String[] columnResultNames                = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME",
            "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH",
            "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS",
            "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB",
            "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE",
            "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE" };
    private static final String[] procedureColumnResultNames       = { "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME",
            "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME",
            "PRECISION", "LENGTH", "SCALE", "RADIX", "NULLABLE", "REMARKS",
            "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB",
            "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SPECIFIC_NAME" };
    private static final String[] attributeColumnNames             = { "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "ATTR_NAME",
            "DATA_TYPE", "ATTR_TYPE_NAME", "ATTR_SIZE", "DECIMAL_DIGITS",
            "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "ATTR_DEF",
            "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH",
            "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG",
            "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE" };

    /**
     * setColumnNames applies these names by position. Each array must stay in JDBC column order,
     * because index i renames or appends column i.
     */
    private static final String[] tableResultNames                 = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE",
            "REMARKS", "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME",
            "SELF_REFERENCING_COL_NAME", "REF_GENERATION" };

    // column types given as TDS data type codes
    private static final int[]    tablePrivilegeTypes              = new int[] { 39, 39, 39, 39, 39, 39, 39 };
    private static final int[]    columnPrivilegeTypes             = new int[] { 39, 39, 39, 39, 39, 39, 39, 39 };
    private static final int[]    schemaTypes                      = new int[] { 39, 39 };
    private static final int[]    typeInfoTypes                    = new int[] { 39, 52, 56, 39, 39, 39, 52, 50, 52, 50, 50, 50,
            39, 52, 52, 56, 56, 56 };
    private static final int[]    foreignKeyTypes                  = new int[] { 39, 39, 39, 39, 39, 39, 39, 39, 52, 52, 52, 39,
            39, 52 };
    private static final int[]    primaryKeyTypes                  = new int[] { 39, 39, 39, 39, 52, 39 };
    private static final int[]    procedureResultTypes             = new int[] { 39, 39, 39, 39, 39, 39, 39, 52, 39 };

    private static final int[]    specialColumnTypes               = new int[] { 52, 39, 56, 39, 56, 56, 52, 52 };
    private static final int[]    versionColumnTypes               = new int[] { 52, 39, 56, 39, 56, 56, 52, 52 };
    private static final int[]    statisticsTypes                  = new int[] { 39, 39, 39, 50, 39, 39, 52, 52, 39, 39, 56, 56,
            39 };
    private static final int[]    typeTypes                        = new int[] { 39, 39, 39, 39, 56, 39, 52 };
    private static final int[]    exportedKeyTypes                 = new int[] { 39, 39, 39, 39, 39, 39, 39, 39, 52, 52, 52, 39,
            39, 52 };
    private static final int[]    columnResultTypes                = new int[] { 39, 39, 39, 39, 56, 39, 56, 39, 56, 56, 56, 39,
            39, 56, 56, 56, 56, 39, 39, 39, 39, 52 };
    private static final int[]    procedureColumnResultTypes       = new int[] { 39, 39, 39, 39, 52, 52, 39, 56, 56, 52, 52, 52,
            39, 39, 56, 56, 56, 56, 39, 39 };
    private static final int[]    attributeTypes                   = new int[] { 39, 39, 39, 39, 56, 39, 56, 56, 56, 56, 39, 39,
            56, 56, 56, 56, 39, 39, 39, 39, 52 };

    /**
     * Entry i is the type used when column i of tableResultNames has to be appended. Each types
     * array pairs with the names array of the same prefix.
     */
    private static final int[]    tableResultTypes                 = new int[] { 39, 39, 39, 39, 39, 39, 39, 39, 39, 39 };

    /**
     * getDatabaseProductName returns this field as it stands, including null.
     */
    String                        productName;
    /**
     * majorVersion also decides which sysusers column getSchemas filters on.
     */
    int                           majorVersion, minorVersion, buildVersion;

    protected TdsConnection       connection;

    /**
     * The product name and version fields are not set here. Until they are assigned,
     * getDatabaseProductName returns null and the version string is "0.0.0".
     */
    AbstractTdsDatabaseMetaData( TdsDriver driver, TdsConnection con ) {

        this.driver = driver;
        connection = con;
    }

    public boolean usesLocalFiles() {

        return false;
    }

    public boolean usesLocalFilePerTable() {

        return false;
    }

    public boolean supportsUnionAll() {

        return true;
    }

    public boolean supportsUnion() {

        return true;
    }

    public boolean supportsTransactions() {

        return true;
    }

    /**
     * All five Connection isolation constants, including TRANSACTION_NONE, report true. Any other
     * int reports false.
     */
    public boolean supportsTransactionIsolationLevel( int level ) {

        switch (level) {
            case Connection.TRANSACTION_NONE :
            case Connection.TRANSACTION_READ_UNCOMMITTED :
            case Connection.TRANSACTION_READ_COMMITTED :
            case Connection.TRANSACTION_REPEATABLE_READ :
            case Connection.TRANSACTION_SERIALIZABLE :
                return true;
            default :
                return false;
        }
    }

    public boolean supportsTableCorrelationNames() {

        return true;
    }

    public boolean supportsSubqueriesInQuantifieds() {

        return true;
    }

    public boolean supportsSubqueriesInIns() {

        return true;
    }

    public boolean supportsSubqueriesInExists() {

        return true;
    }

    public boolean supportsSubqueriesInComparisons() {

        return true;
    }

    public boolean supportsStoredProcedures() {

        return true;
    }

    public boolean supportsSelectForUpdate() {

        return true;
    }

    public boolean supportsSchemasInTableDefinitions() {

        return true;
    }

    public boolean supportsSchemasInProcedureCalls() {

        return true;
    }

    public boolean supportsSchemasInPrivilegeDefinitions() {

        return true;
    }

    public boolean supportsSchemasInIndexDefinitions() {

        return true;
    }

    public boolean supportsSchemasInDataManipulation() {

        return true;
    }

    public boolean supportsPositionedUpdate() {

        return true;
    }

    public boolean supportsPositionedDelete() {

        return true;
    }

    public boolean supportsOuterJoins() {

        return true;
    }

    public boolean supportsOrderByUnrelated() {

        return true;
    }

    public boolean supportsOpenStatementsAcrossRollback() {

        return true;
    }

    public boolean supportsOpenStatementsAcrossCommit() {

        return true;
    }

    public boolean supportsOpenCursorsAcrossRollback() {

        return true;
    }

    public boolean supportsOpenCursorsAcrossCommit() {

        return true;
    }

    public boolean supportsNonNullableColumns() {

        return true;
    }

    public boolean supportsMultipleTransactions() {

        return true;
    }

    public boolean supportsMultipleResultSets() {

        return true;
    }

    public boolean supportsMixedCaseQuotedIdentifiers() {

        return true;
    }

    public boolean supportsMixedCaseIdentifiers() {

        return false;
    }

    public boolean supportsMinimumSQLGrammar() {

        return true;
    }

    public boolean supportsLimitedOuterJoins() {

        return true;
    }

    public boolean supportsLikeEscapeClause() {

        return true;
    }

    public boolean supportsIntegrityEnhancementFacility() {

        return true;
    }

    public boolean supportsGroupByUnrelated() {

        return true;
    }

    public boolean supportsGroupByBeyondSelect() {

        return false;
    }

    public boolean supportsGroupBy() {

        return true;
    }

    public boolean supportsFullOuterJoins() {

        return true;
    }

    public boolean supportsExtendedSQLGrammar() {

        return false;
    }

    public boolean supportsExpressionsInOrderBy() {

        return true;
    }

    public boolean supportsDifferentTableCorrelationNames() {

        return false;
    }

    public boolean supportsDataManipulationTransactionsOnly() {

        return false;
    }

    public boolean supportsDataDefinitionAndDataManipulationTransactions() {

        return true;
    }

    public boolean supportsCorrelatedSubqueries() {

        return true;
    }

    public boolean supportsCoreSQLGrammar() {

        return true;
    }

    public boolean supportsConvert() {

        return true;
    }

    public boolean supportsConvert( int fromType, int toType ) {

        return true;
    }

    public boolean supportsColumnAliasing() {

        return true;
    }

    public boolean supportsCatalogsInTableDefinitions() {

        return false;
    }

    public boolean supportsCatalogsInProcedureCalls() {

        return false;
    }

    public boolean supportsCatalogsInPrivilegeDefinitions() {

        return true;
    }

    public boolean supportsCatalogsInIndexDefinitions() {

        return true;
    }

    public boolean supportsCatalogsInDataManipulation() {

        return true;
    }

    public boolean supportsAlterTableWithDropColumn() {

        return false;
    }

    public boolean supportsAlterTableWithAddColumn() {

        return true;
    }

    public boolean supportsANSI92IntermediateSQL() {

        return false;
    }

    public boolean supportsANSI92FullSQL() {

        return false;
    }

    public boolean supportsANSI92EntryLevelSQL() {

        return true;
    }

    public boolean storesUpperCaseQuotedIdentifiers() {

        return false;
    }

    public boolean storesUpperCaseIdentifiers() {

        return false;
    }

    public boolean storesMixedCaseQuotedIdentifiers() {

        return true;
    }

    public boolean storesMixedCaseIdentifiers() {

        return true;
    }

    public boolean storesLowerCaseQuotedIdentifiers() {

        return false;
    }

    public boolean storesLowerCaseIdentifiers() {

        return false;
    }

    public boolean nullsAreSortedLow() {

        return true;
    }

    /**
     * Of the four null-ordering answers, only nullsAreSortedLow is true. Keep them consistent when changing
     * any of them.
     */
    public boolean nullsAreSortedHigh() {

        return false;
    }

    public boolean nullsAreSortedAtStart() {

        return false;
    }

    public boolean nullsAreSortedAtEnd() {

        return false;
    }

    public boolean nullPlusNonNullIsNull() {

        return true;
    }

    public boolean isReadOnly() {

        return false;
    }

    public boolean isCatalogAtStart() {

        return true;
    }

    /**
     * Get a description of a table's columns that are automatically updated
     * when any value in a row is updated.
     * 
     * We use the system stored procedure sp_special_columns
     * 
     * @param catalog
     *        a catalog name; "*" or "%" keep the current catalog
     * @param schema
     *        a schema name or null
     * @param table
     *        a table name
     * @return each row is a column description
     * @exception SQLException
     *            if a database-access error occurs
     */
    public ResultSet getVersionColumns( String catalog, String schema, String table )
                                                                                      throws SQLException {

        String olddb = connection.getCatalog();
        try {
            // A failed switch sets catalog to null. The query then omits @table_qualifier, and
            // restoreCatalog in the finally block does not switch back.
            boolean selected = trySetCatalog( catalog, olddb );
            if (!selected)
                catalog = null;

            // On unicode connections every literal gets the N prefix, making it a national
            // character string.
            final String stringquote = connection.unicode
                                                         ? " = N'"
                                                         : " = '";
            final String table_name = " @table_name";
            final String table_owner = " @table_owner";
            final String table_qualifier = " @table_qualifier";

            // Unlike the other parameters, @table_name is written without a null check.
            SqlBuilder sqlbuf = new SqlBuilder( "exec sp_special_columns @ODBCVer=3," ).append( table_name ).append( stringquote ).append( escapeSql( table ) ).append( '\'' );
            if (schema != null)
                sqlbuf.append( ',' ).append( table_owner ).append( stringquote ).append( escapeSql( schema ) ).append( '\'' );
            if (catalog != null)
                sqlbuf.append( ',' ).append( table_qualifier ).append( stringquote ).append( escapeSql( catalog ) ).append( '\'' );
            // Version columns always use @col_type 'V' with the fixed scope 'T' and nullable 'U'.
            // No caller argument changes these three.
            sqlbuf.append( ", @col_type= 'V', @scope ='T', @nullable = 'U'" );
            TdsResultSet rs = executeSql( sqlbuf );
            // The procedure's labels for the zero-based columns 4 to 6 are replaced with the JDBC
            // names, so lookups by JDBC label find them.
            rs.columnInfo.columns[4].name = "COLUMN_SIZE";
            rs.columnInfo.columns[5].name = "BUFFER_LENGTH";
            rs.columnInfo.columns[6].name = "DECIMAL_DIGITS";
            // When the switch to the requested catalog failed, the query ran in the current
            // database instead. Reading every row here leaves the cursor after the last row, so
            // the caller sees no rows rather than rows from the wrong database.
            if (!selected) {
                while (rs.next())
                    /* empty while */;
            }
            return rs;
        } finally {
            // The previous database is restored even when building or running the query throws.
            // This works because olddb was read before the try block.
            restoreCatalog( catalog, olddb );
        }
    }

    /**
     * What's the name of this database user?
     * 
     * @return the database user name
     * @exception SQLException
     *            if a database-access error occurs
     */
    public String getUserName() throws SQLException {

        // The query is expected to give exactly one row, and its first column is returned.
        ResultSet rs = executeSql( "SELECT SYSTEM_USER" );
        try {
            rs.next();
            return rs.getString( 1 );
        } finally {
            rs.getStatement().close();
        }
    }

    /**
     * What's the url for this database?
     * 
     * @return the url or null if it can't be generated
     */
    public String getURL() {

        // This returns null when the connection properties hold no "url" entry.
        return connection.properties.getProperty( "url" );
    }

    /**
     * Get a description of all the standard SQL types supported by this
     * database.
     * 
     * @return each row is a SQL type description
     * @exception SQLException
     *            if a database-access error occurs
     */
    public ResultSet getTypeInfo() throws SQLException {

        TdsResultSet rs = executeSql( "sp_datatype_info @ODBCVer=3" );
        // Zero-based column 10, the eleventh column, is renamed to its JDBC label.
        rs.columnInfo.columns[10].name = "FIXED_PREC_SCALE";
        // Index 1 is DATA_TYPE in this layout, and user defined types are reported as their base
        // type.
        convertColumnValues( rs, 1 );
        return rs;
    }

    /**
     * Gets a list of time and date functions.
     * 
     * @return list of time and date functions
     */
    public String getTimeDateFunctions() {

        return "CURDATE,CURTIME,DAYNAME,DAYOFMONTH,DAYOFWEEK,DAYOFYEAR,HOUR,MINUTE,MONTH,MONTHNAME,NOW,QUARTER,SECOND,TIMESTAMPADD,TIMESTAMPDIFF,WEEK,YEAR";
    }

    /**
     * Get a description of tables available in a catalog.
     * 
     * <P>
     * Only table descriptions matching the catalog, schema, table name and type
     * criteria are returned. They are ordered by TABLE_TYPE, TABLE_CAT,
     * TABLE_SCHEM and TABLE_NAME.
     * 
     * <P>
     * Each table description has the following columns:
     * <OL>
     * <LI><B>TABLE_CAT</B> String => table catalog (may be null)
     * <LI><B>TABLE_SCHEM</B> String => table schema (may be null)
     * <LI><B>TABLE_NAME</B> String => table name
     * <LI><B>TABLE_TYPE</B> String => table type. Typical types are "TABLE",
     * "VIEW", "SYSTEM TABLE", "GLOBAL TEMPORARY", "LOCAL TEMPORARY", "ALIAS",
     * "SYNONYM".
     * <LI><B>REMARKS</B> String => explanatory comment on the table
     * </OL>
     * 
     * @param catalog
     *        a catalog name
     * @param schemaPattern
     *        a schema name pattern
     * @param tableName
     *        a table name pattern
     * @param types
     *        a list of table types to include null returns all types, so does
     *        empty list
     * @return each row is a table description
     */
    public ResultSet getTables( String catalog, String schemaPattern, String tableName, String[] types )
                                                                                                            throws SQLException {

        final String olddb = connection.getCatalog();
        try {
            boolean selected = trySetCatalog( catalog, olddb );
            if (!selected)
                catalog = null;

            // @table_name opens the argument list, so it is always written, as SQL null when no
            // pattern is given. Every later parameter starts with a comma.
            SqlBuilder sqlbuff = new SqlBuilder( "exec sp_tables" );
            String stringquote = connection.unicode
                                                 ? " = N'"
                                                 : " = '";

            if (tableName != null)
                sqlbuff.append( "  @table_name " ).append( stringquote ).append( escapeSql( tableName ) ).append( '\'' );
            else
                sqlbuff.append( "  @table_name " ).append( "= null" );

            if (schemaPattern != null)
                sqlbuff.append( ", @table_owner" ).append( stringquote ).append( escapeSql( schemaPattern ) ).append( '\'' );
            if (catalog != null)
                sqlbuff.append( ", @table_qualifier " ).append( stringquote ).append( escapeSql( catalog ) ).append( '\'' );

            // A null array and an empty array both leave @table_type out, so all table types are
            // returned.
            if ((types != null) && (types.length > 0)) {
                sqlbuff.append( ",  @table_type = '" );
                for (int i = 0; i < types.length; i++) {
                    // the type is a literal nested inside a literal
                    sqlbuff.append( "''" ).append( escapeSql( escapeSql( types[i] ) ) ).append( "''" );
                    // The comma goes only between entries, never after the last one.
                    if (i != types.length - 1) {
                        sqlbuff.append( ',' );
                    }
                }
                sqlbuff.append( '\'' );
            }

            TdsResultSet rs = executeSql( sqlbuff );
            // If the procedure returns fewer than the ten JDBC columns, the rest are appended
            // using tableResultTypes.
            setColumnNames( rs, tableResultNames, tableResultTypes );
            if (!selected) {
                while (rs.next())
                    /* empty while */;
            }
            return rs;
        } finally {
            restoreCatalog( catalog, olddb );
        }
    }

    /**
     * Get the table types available in this database. The results are ordered
     * by table type.
     * 
     * <P>
     * The table type is:
     * <OL>
     * <LI><B>TABLE_TYPE</B> String => table type. Typical types are "TABLE",
     * "VIEW", "SYSTEM TABLE", "GLOBAL TEMPORARY", "LOCAL TEMPORARY", "ALIAS",
     * "SYNONYM".
     * </OL>
     * 
     * @return a ResultSet object in which each row has a single String column
     *         that is a table type
     */
    public ResultSet getTableTypes() throws SQLException {

        // Only the first SELECT names the column, and the union supplies the other two rows.
        return executeSql( "SELECT 'VIEW' 'TABLE_TYPE' UNION SELECT 'TABLE' UNION SELECT 'SYSTEM TABLE'" );
    }

    /**
     * Get a description of the access rights for a table.
     * 
     * <P>
     * Only privileges matching the schema and table name criteria are returned.
     * They are ordered by TABLE_SCHEM, TABLE_NAME, and PRIVILEGE.
     * 
     * <P>
     * Each privilige description has the following columns:
     * <OL>
     * <LI><B>TABLE_CAT</B> String => table catalog (may be null)
     * <LI><B>TABLE_SCHEM</B> String => table schema (may be null)
     * <LI><B>TABLE_NAME</B> String => table name
     * <LI><B>GRANTOR</B> => grantor of access (may be null)
     * <LI><B>GRANTEE</B> String => grantee of access
     * <LI><B>PRIVILEGE</B> String => name of access (SELECT, INSERT, UPDATE,
     * REFRENCES, ...)
     * <LI><B>IS_GRANTABLE</B> String => "YES" if grantee is permitted to grant
     * to others; "NO" if not; null if unknown
     * </OL>
     * 
     * @param catalog
     *        a catalog name; "" retrieves those without a catalog
     * @param schemaPattern
     *        a schema name pattern; "" retrieves those without a schema
     * @param tableNamePattern
     *        a table name pattern
     * @return each row is a table privilege description
     * @exception SQLException
     *            if a database-access error occurs
     */
    public ResultSet getTablePrivileges( String catalog, String schemaPattern, String tableNamePattern )
                                                                                                            throws SQLException {

        final String olddb = connection.getCatalog();
        try {
            boolean selected = trySetCatalog( catalog, olddb );
            if (!selected)
                catalog = null;

            SqlBuilder sqlbuf = new SqlBuilder( "exec sp_table_privileges" );
            final String stringquote = connection.unicode
                                                     ? " = N'"
                                                     : " = '";
            final String table_name = " @table_name";
            final String table_owner = " @table_owner";
            final String table_qualifier = " @table_qualifier";

            if (tableNamePattern == null)
                sqlbuf.append( table_name ).append( " = null" );
            else
                sqlbuf.append( table_name ).append( stringquote ).append( escapeSql( tableNamePattern ) ).append( '\'' );

            if (schemaPattern != null)
                sqlbuf.append( ',' ).append( table_owner ).append( stringquote ).append( escapeSql( schemaPattern ) ).append( '\'' );
            if (catalog != null)
                sqlbuf.append( ',' ).append( table_qualifier ).append( stringquote ).append( escapeSql( catalog ) ).append( '\'' );

            TdsResultSet rs = executeSql( sqlbuf );
            // Only the first two column labels are renamed. The remaining labels come from the
            // procedure unchanged.
            rs.columnInfo.columns[0].name = "TABLE_CAT";
            rs.columnInfo.columns[1].name = "TABLE_SCHEM";
            if (!selected) {
                while (rs.next())
                    /* empty while */;
            }
            return rs;
        } finally {
            restoreCatalog( catalog, olddb );
        }
    }

    /**
     * Gets a list of system functions.
     * 
     * @return list of system numeric functions
     */
    public String getSystemFunctions() {

        return "DATABASE,IFNULL,USER";
    }

    /**
     * Gets a list of string functions.
     * 
     * @return list of stirng functions
     */
    public String getStringFunctions() {

        return "ASCII,CHAR,CONCAT,DIFFERENCE,INSERT,LCASE,LEFT,LENGTH,LOCATE,LTRIM,REPEAT,REPLACE,RIGHT,RTRIM,SOUNDEX,SPACE,SUBSTRING,UCASE";
    }

    /**
     * Gets the string that can be used to escape "_" or "%" in a search string.
     * 
     * @return string used to escape wildcard characters
     */
    public String getSearchStringEscape() {

        return "\u9264";
    }

    /**
     * Get the database schemas available in this database. The results are
     * ordered by schema name.
     * 
     * <P>
     * The schema column is:
     * <OL>
     * <LI><B>TABLE_SCHEM</B> String => schema name
     * <LI><B>TABLE_CATALOG</B> String => catalog name (may be null)
     * </OL>
     * 
     * @return a ResultSet object in which each row is a schema description
     */
    public ResultSet getSchemas() throws SQLException {

        String execString;
        // the name of the sysusers id column depends on the server version
        execString = majorVersion >= 7
                                        ? "sid"
                                        : "suid";
        // TABLE_CATALOG is always the empty string, not null. The query runs in the current
        // database because getSchemas takes no catalog argument.
        execString = "select sysusers.name 'TABLE_SCHEM', '' 'TABLE_CATALOG' from sysusers where not "
                     + execString + " is null order by sysusers.name";

        return executeSql( execString );
    }

    /**
     * What's the database vendor's preferred term for "schema"?
     * 
     * @return the vendor term
     */
    public String getSchemaTerm() {

        // The answer "owner" matches the @table_owner and @sp_owner parameters used for schema
        // filters.
        return "owner";
    }

    /**
     * Get a comma separated list of all a database's SQL keywords that are NOT
     * also SQL92 keywords.
     * 
     * @return the list
     */
    public String getSQLKeywords() {

        return "backup,break,browse,bulk,checkpoint,clustered,compute,contains,containstable,database,dbcc,deny,disk,distributed,dummy,"
               + "dump,errlvl,exit,file,fillfactor,freetext,freetexttable,function,holdlock,identity_insert,identitycol,index,kill,lineno,"
               + "load,nocheck,nonclustered,offsets,opendatasource,openquery,openrowset,openxml,over,percent,plan,print,proc,raiserror,"
               + "readtext,reconfigure,replication,restore,rowcount,rowguidcol,rule,save,setuser,shutdown,statistics,textsize,top,tran,"
               + "truncate,tsequal,updatetext,use,waitfor,writetext";
    }

    /**
     * Get a description of the stored procedures available in a catalog.
     * 
     * <P>
     * Only procedure descriptions matching the schema and procedure name
     * criteria are returned. They are ordered by PROCEDURE_SCHEM, and
     * PROCEDURE_NAME.
     * 
     * <P>
     * Each procedure description has the the following columns:
     * <OL>
     * <LI><B>PROCEDURE_CAT</B> String => procedure catalog (may be null)
     * <LI><B>PROCEDURE_SCHEM</B> String => procedure schema (may be null)
     * <LI><B>PROCEDURE_NAME</B> String => procedure name
     * <LI><B>reserved for future use 1</B>
     * <LI><B>reserved for future use 2</B>
     * <LI><B>reserved for future use 3</B>
     * <LI><B>REMARKS</B> String => explanatory comment on the procedure
     * <LI><B>PROCEDURE_TYPE</B> short => kind of procedure:
     * <UL>
     * <LI>procedureResultUnknown - May return a result
     * <LI>procedureNoResult - Does not return a result
     * <LI>procedureReturnsResult - Returns a result
     * </UL>
     * <LI><B>SPECIFIC_NAME</B> String => The name whichs uniquely identifies
     * this procedure within its schema.
     * </OL>
     * 
     * A user may not have permissions to execute any of the procedures that are
     * returned by getProcedures
     * 
     * @param catalog
     *        a catalog name; "" retrieves those without a catalog
     * @param schemaPattern
     *        a schema name pattern; "" retrieves those without a schema
     * @param procedureNamePattern
     *        a procedure name pattern
     * @return each row is a procedure description
     * @exception SQLException
     *            if a database-access error occurs
     */
    public ResultSet getProcedures( String catalog, String schemaPattern, String procedureNamePattern )
                                                                                                        throws SQLException {

        final String olddb = connection.getCatalog();
        try {
            boolean selected = trySetCatalog( catalog, olddb );
            if (!selected)
                catalog = null;

            // Procedure name, owner and qualifier are each optional here. This flag puts a comma
            // only before a parameter that follows one already written. With schema "dbo" alone on
            // a unicode connection, the call is "exec sp_stored_procedures @sp_owner = N'dbo'".
            // With all three null, no parameters are sent.
            boolean first = true;
            SqlBuilder sqlbuf = new SqlBuilder( "exec sp_stored_procedures" );
            final String stringquote = connection.unicode
                                                     ? " = N'"
                                                     : " = '";
            final String proc_name = " @sp_name";
            final String proc_owner = " @sp_owner";
            final String proc_qualifier = " @sp_qualifier";
            if (procedureNamePattern != null) {

                sqlbuf.append( proc_name ).append( stringquote ).append( escapeSql( procedureNamePattern ) ).append( '\'' );
                first = false;
            }
            if (schemaPattern != null) {
                if (first == false)
                    sqlbuf.append( ',' );
                sqlbuf.append( proc_owner ).append( stringquote ).append( escapeSql( schemaPattern ) ).append( '\'' );
                first = false;
            }
            if (catalog != null) {
                if (first == false)
                    sqlbuf.append( ',' );
                sqlbuf.append( proc_qualifier ).append( stringquote ).append( escapeSql( catalog ) ).append( '\'' );
            }

            TdsResultSet rs = executeSql( sqlbuf );
            setColumnNames( rs, procedureResultNames, procedureResultTypes );
            if (!selected) {
                while (rs.next())
                    /* empty while */;
            }
            return rs;
        } finally {
            restoreCatalog( catalog, olddb );
        }
    }

    /**
     * What's the database vendor's preferred term for "procedure"?
     * 
     * @return the vendor term
     */
    public String getProcedureTerm() {

        return "stored procedure";
    }

    /**
     * Get a description of a catalog's stored procedure parameters and result
     * columns.
     * 
     * <P>
     * Only descriptions matching the schema, procedure and parameter name
     * criteria are returned. They are ordered by PROCEDURE_SCHEM and
     * PROCEDURE_NAME. Within this, the return value, if any, is first. Next are
     * the parameter descriptions in call order. The column descriptions follow
     * in column number order.
     * 
     * <P>
     * Each row in the ResultSet is a parameter description or column
     * description with the following fields:
     * <OL>
     * <LI><B>PROCEDURE_CAT</B> String => procedure catalog (may be null)
     * <LI><B>PROCEDURE_SCHEM</B> String => procedure schema (may be null)
     * <LI><B>PROCEDURE_NAME</B> String => procedure name
     * <LI><B>COLUMN_NAME</B> String => column/parameter name
     * <LI><B>COLUMN_TYPE</B> Short => kind of column/parameter:
     * <UL>
     * <LI>procedureColumnUnknown - nobody knows
     * <LI>procedureColumnIn - IN parameter
     * <LI>procedureColumnInOut - INOUT parameter
     * <LI>procedureColumnOut - OUT parameter
     * <LI>procedureColumnReturn - procedure return value
     * <LI>procedureColumnResult - result column in ResultSet
     * </UL>
     * <LI><B>DATA_TYPE</B> short => SQL type from java.sql.Types
     * <LI><B>TYPE_NAME</B> String => SQL type name
     * <LI><B>PRECISION</B> int => precision
     * <LI><B>LENGTH</B> int => length in bytes of data
     * <LI><B>SCALE</B> short => scale
     * <LI><B>RADIX</B> short => radix
     * <LI><B>NULLABLE</B> short => can it contain NULL?
     * <UL>
     * <LI>procedureNoNulls - does not allow NULL values
     * <LI>procedureNullable - allows NULL values
     * <LI>procedureNullableUnknown - nullability unknown
     * </UL>
     * <LI><B>REMARKS</B> String => comment describing parameter/column
     * <LI><B>COLUMN_DEF</B> String => default value for the column, which
     * should be interpreted as a string when the value is enclosed in single
     * quotes (may be null)
     * <UL>
     * <LI>The string NULL (not enclosed in quotes) - if NULL was specified as
     * the default value
     * <LI>TRUNCATE (not enclosed in quotes) - if the specified default value
     * cannot be represented without truncation
     * <LI>NULL - if a default value was not specified
     * </UL>
     * <LI><B>SQL_DATA_TYPE</B> int => reserved for future use
     * <LI><B>SQL_DATETIME_SUB</B> int => reserved for future use
     * <LI><B>CHAR_OCTET_LENGTH</B> int => the maximum length of binary and
     * character based columns. For any other datatype the returned value is a
     * NULL
     * <LI><B>ORDINAL_POSITION</B> int => the ordinal position, starting from 1,
     * for the input and output parameters. A value of 0 is returned if this row
     * describes the procedure's return value. For result set columns, it is the
     * ordinal position of the column in the result set starting from 1.
     * <LI><B>IS_NULLABLE</B> String => ISO rules are used to determine the
     * nullability for a column.
     * <UL>
     * <LI>YES --- if the parameter can include NULLs
     * <LI>NO --- if the parameter cannot include NULLs
     * <LI>empty string --- if the nullability for the parameter is unknown
     * </UL>
     * <LI><B>SPECIFIC_NAME</B> String => the name which uniquely identifies
     * this procedure within its schema.
     * </OL>
     * 
     * @param sCatalog
     *        a catalog name; "" retrieves those without a catalog
     * @param schemaPattern
     *        a schema name pattern; "" retrieves those without a schema
     * @param procedureNamePattern
     *        a procedure name pattern
     * @param columnNamePattern
     *        a column name pattern
     * @return each row is a stored procedure parameter or column description
     * @exception SQLException
     *            if a database-access error occurs
     */
    public ResultSet getProcedureColumns( String sCatalog, String schemaPattern, String procedureNamePattern,
                                          String columnNamePattern ) throws SQLException {

        final String olddb = connection.getCatalog();
        try {
            boolean selected = trySetCatalog( sCatalog, olddb );
            if (!selected)
                sCatalog = null;

            String stringquote;
            stringquote = connection.unicode
                                             ? " = N'"
                                             : " = '";
            // The trailing comma after @ODBCVer means @procedure_name must always follow. For a
            // null pattern it is sent as SQL null rather than left out.
            SqlBuilder sqlbuff = new SqlBuilder( "exec sp_sproc_columns @ODBCVer=3," );
            if (procedureNamePattern == null)
                sqlbuff.append( "  @procedure_name = null" );
            else
                sqlbuff.append( "  @procedure_name" ).append( stringquote ).append( escapeSql( procedureNamePattern ) ).append( '\'' );

            if (schemaPattern != null)
                sqlbuff.append( ", @procedure_owner" ).append( stringquote ).append( escapeSql( schemaPattern ) ).append( '\'' );
            if (sCatalog != null)
                sqlbuff.append( ", @procedure_qualifier" ).append( stringquote ).append( escapeSql( sCatalog ) ).append( '\'' );
            if (columnNamePattern != null)
                sqlbuff.append( ", @column_name" ).append( stringquote ).append( escapeSql( columnNamePattern ) ).append( '\'' );

            TdsResultSet rs = executeSql( sqlbuff );
            // Any JDBC columns the procedure did not return are appended before
            // convertColumnValues reads the row stride.
            setColumnNames( rs, procedureColumnResultNames, procedureColumnResultTypes );
            // Index 5 is DATA_TYPE in this layout.
            convertColumnValues( rs, 5 );
            if (!selected) {
                while (rs.next())
                    /* empty while */;
            }
            return rs;
        } finally {
            restoreCatalog( sCatalog, olddb );
        }
    }

    /**
     * Get a description of a table's primary key columns. They are ordered by
     * COLUMN_NAME.
     * 
     * <P>
     * Each column description has the following columns:
     * <OL>
     * <LI><B>TABLE_CAT</B> String => table catalog (may be null)
     * <LI><B>TABLE_SCHEM</B> String => table schema (may be null)
     * <LI><B>TABLE_NAME</B> String => table name
     * <LI><B>COLUMN_NAME</B> String => column name
     * <LI><B>KEY_SEQ</B> short => sequence number within primary key
     * <LI><B>PK_NAME</B> String => primary key name (may be null)
     * </OL>
     * 
     * @param catalog
     *        a catalog name; "" retrieves those without a catalog
     * @param schema
     *        a schema name pattern; "" retrieves those without a schema
     * @param table
     *        a table name
     * @return each row is a primary key column description
     * @exception SQLException
     *            if a database-access error occurs
     */
    public ResultSet getPrimaryKeys( String catalog, String schema, String table ) throws SQLException {

        final String olddb = connection.getCatalog();
        try {
            boolean selected = trySetCatalog( catalog, olddb );
            if (!selected)
                catalog = null;

            SqlBuilder sqlbuff = new SqlBuilder( "exec sp_pkeys" );
            String stringquote = connection.unicode
                                                 ? " = N'"
                                                 : " = '";
            if (table == null)
                sqlbuff.append( " @table_name = null" );
            else
                sqlbuff.append( " @table_name" ).append( stringquote ).append( escapeSql( table ) ).append( '\'' );

            if (schema != null)
                sqlbuff.append( ", @table_owner" ).append( stringquote ).append( escapeSql( schema ) ).append( '\'' );

            if (catalog != null)
                sqlbuff.append( ", @table_qualifier" ).append( stringquote ).append( escapeSql( catalog ) ).append( '\'' );

            TdsResultSet rs = executeSql( sqlbuff );

            // Only the catalog and schema labels are renamed. The other columns keep the
            // procedure's labels.
            rs.columnInfo.columns[0].name = "TABLE_CAT";
            rs.columnInfo.columns[1].name = "TABLE_SCHEM";
            if (!selected) {
                while (rs.next())
                    /* empty while */;
            }
            return rs;
        } finally {
            restoreCatalog( catalog, olddb );
        }
    }

    /**
     * Gets a list of numeric functions.
     * 
     * @return list of numeric functions
     */
    public String getNumericFunctions() {

        return "ABS,ACOS,ASIN,ATAN,ATAN2,CEILING,COS,COT,DEGREES,EXP,FLOOR,LOG,LOG10,MOD,PI,POWER,RADIANS,RAND,ROUND,SIGN,SIN,SQRT,TAN,TRUNCATE";
    }

    /**
     * What's the maximum length of a user name?
     * 
     * @return max user name length in bytes
     */
    public int getMaxUserNameLength() {

        // Every name length limit shares getIdentifierMaxLength, so all of them move together with
        // connection.unicode.
        return getIdentifierMaxLength();
    }

    /**
     * What's the maximum number of tables allowed in a SELECT?
     * 
     * @return max number of tables allowed in a SELECT
     */
    public int getMaxTablesInSelect() {

        // In JDBC a result of 0 means no limit or an unknown one. The same meaning applies to the
        // other limits in this class that return 0.
        return 0;
    }

    /**
     * What's the maximum length of a table name?
     * 
     * @return max table name length in bytes
     */
    public int getMaxTableNameLength() {

        return getIdentifierMaxLength();
    }

    /**
     * What's the maximum number of statements that can be open at the same
     * time?
     * 
     * @return the maximum
     */
    public int getMaxStatements() {

        return 0;
    }

    /**
     * What's the maximum length of an SQL statement?
     * 
     * @return max statement length in bytes
     */
    public int getMaxStatementLength() {

        return 0;
    }

    /**
     * What's the maximum length of a schema name?
     * 
     * @return max name length in bytes
     */
    public int getMaxSchemaNameLength() {

        return getIdentifierMaxLength();
    }

    /**
     * What's the maximum length of a single row?
     * 
     * @return max row size in bytes
     */
    public int getMaxRowSize() {

        return 0;
    }

    /**
     * What's the maximum length of a procedure name?
     * 
     * @return max procedure name length in bytes
     */
    public int getMaxProcedureNameLength() {

        return getIdentifierMaxLength();
    }

    /**
     * What's the maximum length of an index (in bytes)?
     * 
     * @return max index length in bytes
     */
    public int getMaxIndexLength() {

        return 0;
    }

    /**
     * What's the maximum length allowed for a cursor name?
     * 
     * @return max cursor name length in bytes
     */
    public int getMaxCursorNameLength() {

        return 18;
    }

    /**
     * How many connections can we have?
     * 
     * @return how many connections can we have?
     */
    public int getMaxConnections() {

        return 0;
    }

    /**
     * What's the maximum number of columns in a "CREATE TABLE"?
     * 
     * @return max number of columns allowed in a CREATE TABLE
     */
    public int getMaxColumnsInTable() {

        return 250;
    }

    /**
     * What's the maximum number of columns allowed in a select list?
     * 
     * @return max number of columns allowed in a select list
     */
    public int getMaxColumnsInSelect() {

        return 0;
    }

    /**
     * What's the maximum number of columns in an "ORDER BY" clause?
     * 
     * @return max number of columns allowed in an ORDER BY clause
     */
    public int getMaxColumnsInOrderBy() {

        return 16;
    }

    /**
     * What's the maximum number of columns in index?
     * 
     * @return max number of columns allowed in an index
     */
    public int getMaxColumnsInIndex() {

        return 16;
    }

    /**
     * What's the maximum number of columns in a "GROUP BY" clause?
     * 
     * @return max number of columns allowed in a GROUP BY clause
     */
    public int getMaxColumnsInGroupBy() {

        return 16;
    }

    /**
     * What's the maximum length of a column name?
     * 
     * @return max column name length in bytes
     */
    public int getMaxColumnNameLength() {

        return getIdentifierMaxLength();
    }

    /**
     * What's the maximum length of a literal?
     * 
     * @return max literal length in bytes
     */
    public int getMaxCharLiteralLength() {

        return 0;
    }

    /**
     * What's the maximum length of a catalog name?
     * 
     * @return max catalog name length in bytes
     */
    public int getMaxCatalogNameLength() {

        return getIdentifierMaxLength();
    }

    /**
     * What's the maximum length of a binary literal?
     * 
     * @return max literal length in bytes
     */
    public int getMaxBinaryLiteralLength() {

        return 0;
    }

    /**
     * Get a description of a table's indices and statistics. We use the system
     * stored procedure sp_statistics.
     * 
     * @param catalog
     *        a catalog name
     * @param schema
     *        a schema name
     * @param table
     *        a table name
     * @param unique
     *        when true, return only indices for unique values
     * @param approximate
     *        not used
     * @return each row is an index column description
     * @exception SQLException
     *            if a database-access error occurs
     */
    public ResultSet getIndexInfo( String catalog, String schema, String table, boolean unique, boolean approximate )
                                                                                                                        throws SQLException {

        final String olddb = connection.getCatalog();
        try {
            boolean selected = trySetCatalog( catalog, olddb );
            if (!selected)
                catalog = null;

            SqlBuilder sqlbuf = new SqlBuilder( "exec sp_statistics" );
            final String stringquote = connection.unicode
                                                     ? " = N'"
                                                     : " = '";
            if (table == null)
                sqlbuf.append( " @table_name = null" );
            else
                sqlbuf.append( " @table_name" ).append( stringquote ).append( escapeSql( table ) ).append( '\'' );

            if (schema != null)
                sqlbuf.append( ", @table_owner" ).append( stringquote ).append( escapeSql( schema ) ).append( '\'' );
            if (catalog != null)
                sqlbuf.append( ", @table_qualifier" ).append( stringquote ).append( escapeSql( catalog ) ).append( '\'' );
            // @is_unique is sent only when unique is true, and approximate is never used.
            if (unique)
                sqlbuf.append( ", @is_unique = 'Y'" );

            TdsResultSet rs = executeSql( sqlbuf );
            // The zero-based columns 7 and 9 are the eighth and tenth columns.
            rs.columnInfo.columns[0].name = "TABLE_CAT";
            rs.columnInfo.columns[1].name = "TABLE_SCHEM";
            rs.columnInfo.columns[7].name = "ORDINAL_POSITION";
            rs.columnInfo.columns[9].name = "ASC_OR_DESC";
            if (!selected) {
                while (rs.next())
                    /* empty while */;
            }
            return rs;
        } finally {
            restoreCatalog( catalog, olddb );
        }
    }

    /**
     * Get a description of the primary key columns that are referenced by a
     * table's foreign key columns. We use the system stored procedure sp_fkeys.
     * 
     * @param catalog
     *        a catalog name
     * @param schema
     *        a schema name
     * @param table
     *        a table name
     * @return each row is a primary key column description
     * @exception SQLException
     *            if a database-access error occurs
     */
    public ResultSet getImportedKeys( String catalog, String schema, String table ) throws SQLException {

        final String olddb = connection.getCatalog();
        try {
            boolean selected = trySetCatalog( catalog, olddb );
            if (!selected)
                catalog = null;

            SqlBuilder sqlbuf = new SqlBuilder( "exec sp_fkeys" );
            final String stringquote = connection.unicode
                                                     ? " = N'"
                                                     : " = '";
            // Imported keys are the keys in which the given table holds the foreign key, so the
            // fktable parameters are used here.
            if (table == null)
                sqlbuf.append( " @fktable_name = null" );
            else
                sqlbuf.append( " @fktable_name" ).append( stringquote ).append( escapeSql( table ) ).append( '\'' );

            if (schema != null)
                sqlbuf.append( ", @fktable_owner" ).append( stringquote ).append( escapeSql( schema ) ).append( '\'' );
            if (catalog != null)
                sqlbuf.append( ", @fktable_qualifier" ).append( stringquote ).append( escapeSql( catalog ) ).append( '\'' );

            TdsResultSet rs = executeSql( sqlbuf );
            rs.columnInfo.columns[0].name = "PKTABLE_CAT";
            rs.columnInfo.columns[1].name = "PKTABLE_SCHEM";
            rs.columnInfo.columns[4].name = "FKTABLE_CAT";
            rs.columnInfo.columns[5].name = "FKTABLE_SCHEM";
            if (!selected) {
                while (rs.next())
                    /* empty while */;
            }
            return rs;
        } finally {
            restoreCatalog( catalog, olddb );
        }
    }

    public String getIdentifierQuoteString() {

        return "\"";
    }

    public String getExtraNameCharacters() {

        return "#@";
    }

    /**
     * Get a description of the foreign key columns that reference a table's
     * primary key columns. We use the system stored procedure sp_fkeys.
     * 
     * @param catalog
     *        a catalog name
     * @param schema
     *        a schema name
     * @param table
     *        a table name
     * @return each row is a foreign key column description
     * @exception SQLException
     *            if a database-access error occurs
     */
    public ResultSet getExportedKeys( String catalog, String schema, String table ) throws SQLException {

        final String olddb = connection.getCatalog();
        try {
            boolean selected = trySetCatalog( catalog, olddb );
            if (!selected)
                catalog = null;

            SqlBuilder sqlbuf = new SqlBuilder( "exec sp_fkeys" );
            final String stringquote = connection.unicode
                                                     ? " = N'"
                                                     : " = '";
            // Exported keys are the keys in which the given table holds the primary key, so the
            // pktable parameters are used here.
            if (table == null)
                sqlbuf.append( " @pktable_name = null" );
            else
                sqlbuf.append( " @pktable_name" ).append( stringquote ).append( escapeSql( table ) ).append( '\'' );

            if (schema != null)
                sqlbuf.append( ", @pktable_owner" ).append( stringquote ).append( escapeSql( schema ) ).append( '\'' );
            if (catalog != null)
                sqlbuf.append( ", @pktable_qualifier" ).append( stringquote ).append( escapeSql( catalog ) ).append( '\'' );

            TdsResultSet rs = executeSql( sqlbuf );
            // The catalog and schema labels are renamed for both the primary key side and the
            // foreign key side.
            rs.columnInfo.columns[0].name = "PKTABLE_CAT";
            rs.columnInfo.columns[1].name = "PKTABLE_SCHEM";
            rs.columnInfo.columns[4].name = "FKTABLE_CAT";
            rs.columnInfo.columns[5].name = "FKTABLE_SCHEM";
            if (!selected) {
                while (rs.next())
                    /* empty while */;
            }
            return rs;
        } finally {
            restoreCatalog( catalog, olddb );
        }
    }

    public String getDriverVersion() {

        // Example: major 7 with minor 5 gives "7.05", and minor 12 gives "7.012". The ".0" is
        // always inserted.
        return driver.getMajorVersion() + ".0" + driver.getMinorVersion();
    }

    public String getDriverName() {

        return "Example TDS Driver";
    }

    public int getDriverMinorVersion() {

        return driver.getMinorVersion();
    }

    public int getDriverMajorVersion() {

        return driver.getMajorVersion();
    }

    public int getDefaultTransactionIsolation() {

        return Connection.TRANSACTION_READ_COMMITTED;
    }

    public String getDatabaseProductVersion() {

        // Example: versions 8, 0 and 194 give "8.0.194".
        return majorVersion + "." + minorVersion + "." + buildVersion;
    }

    public String getDatabaseProductName() {

        return productName;
    }

    /**
     * Get a description of the foreign key columns in the foreign key table
     * that reference the primary key columns of the primary key table. We use
     * the system stored procedure sp_fkeys.
     * 
     * @return each row is a foreign key column description
     * @exception SQLException
     *            if a database-access error occurs
     */
    public ResultSet getCrossReference( String primaryCatalog, String primarySchema, String primaryTable,
                                        String foreignCatalog, String foreignSchema, String foreignTable )
                                                                                                          throws SQLException {

        // No catalog switch happens here. Both catalogs go to the procedure as qualifier
        // parameters, and the rows are never drained.
        SqlBuilder sqlbuf = new SqlBuilder( "exec sp_fkeys" );
        final String stringquote = connection.unicode
                                                 ? " = N'"
                                                 : " = '";
        if (primaryTable == null)
            sqlbuf.append( " @pktable_name = null" );
        else
            sqlbuf.append( " @pktable_name" ).append( stringquote ).append( escapeSql( primaryTable ) ).append( '\'' );

        if (primarySchema != null)
            sqlbuf.append( ", @pktable_owner" ).append( stringquote ).append( escapeSql( primarySchema ) ).append( '\'' );
        if (primaryCatalog != null)
            sqlbuf.append( ", @pktable_qualifier" ).append( stringquote ).append( escapeSql( primaryCatalog ) ).append( '\'' );
        if (foreignTable != null)
            sqlbuf.append( ", @fktable_name" ).append( stringquote ).append( escapeSql( foreignTable ) ).append( '\'' );
        if (foreignSchema != null)
            sqlbuf.append( ", @fktable_owner" ).append( stringquote ).append( escapeSql( foreignSchema ) ).append( '\'' );
        if (foreignCatalog != null)
            sqlbuf.append( ", @fktable_qualifier" ).append( stringquote ).append( escapeSql( foreignCatalog ) ).append( '\'' );

        TdsResultSet rs = executeSql( sqlbuf );
        rs.columnInfo.columns[0].name = "PKTABLE_CAT";
        rs.columnInfo.columns[1].name = "PKTABLE_SCHEM";
        rs.columnInfo.columns[4].name = "FKTABLE_CAT";
        rs.columnInfo.columns[5].name = "FKTABLE_SCHEM";
        return rs;
    }

    /**
     * Return a Description of the table's columns. Optional operation.
     * 
     * <p/> - <B>COLUMN_NAME</B> => Column name - <B>DATA_TYPE</B> =>SQL type
     * from java.sql.Types - <B>TYPE_NAME</B> => Type name.Data source dependent
     * - <B>COLUMN_SIZE</B> =>precision - <B>BUFFER_LENGTH</B> =>unused -
     * <B>DECIMAL_DIGITS</B> => the total number of significant digits to the
     * right of the decimal point - <B>NULLABLE</B> => is NULL allowed? - <B>
     * REMARKS</B> => comment describing column - <B>COLUMN_DEF</B> => default
     * value - <B>SQL_DATA_TYPE</B> => unused - <B>SQL_DATETIME_SUB</B> =>
     * unused - <B>CHAR_OCTET_LENGTH</B> => for char types the maximum number of
     * bytes in the column - <B>ORDINAL_POSITION</B> => index of column in table
     * (starting at 1) - <B>IS_NULLABLE</B> => "N0" means column definitely does
     * not allow NULL values "" means they might
     * 
     * @param catalog
     *        a catalog name; "" retrieves those without a catalog
     * @param schema
     *        a schema name pattern; "" retrieves those without a schema
     * @param table
     *        a table name pattern
     * @param column
     *        a column name pattern
     * @return ResultSet - each row is a column description
     */
    public ResultSet getColumns( String catalog, String schema, String table, String column )
                                                                                                 throws SQLException {

        final String olddb = connection.getCatalog();

        try {
            boolean selected = trySetCatalog( catalog, olddb );
            if (!selected)
                catalog = null;

            SqlBuilder sqlbuf = new SqlBuilder( "exec sp_columns @ODBCVer=3," );
            final String stringquote = connection.unicode
                                                     ? " = N'"
                                                     : " = '";
            if (table == null)
                sqlbuf.append( " @table_name = null" );
            else
                sqlbuf.append( " @table_name" ).append( stringquote ).append( escapeSql( table ) ).append( '\'' );

            if (schema != null)
                sqlbuf.append( ", @table_owner" ).append( stringquote ).append( escapeSql( schema ) ).append( '\'' );
            if (catalog != null)
                sqlbuf.append( ", @table_qualifier" ).append( stringquote ).append( escapeSql( catalog ) ).append( '\'' );
            if (column != null)
                sqlbuf.append( ", @column_name" ).append( stringquote ).append( escapeSql( column ) ).append( '\'' );

            TdsResultSet rs = executeSql( sqlbuf );

            // clear the value of the 19th column in every row
            for (int j = 18; j < rs.rowBuffer.getVersion(); j += rs.columnInfo.columns.length)
                rs.rowBuffer.setBytes( j, null );
            // Any of the 22 JDBC columns beyond what the procedure returned are appended here,
            // with the types from columnResultTypes.
            setColumnNames( rs, columnResultNames, columnResultTypes );

            // replace user defined types by their base type
            convertColumnValues( rs, 4 );

            if (!selected) {
                while (rs.next())
                    /* empty while */;
            }
            return rs;
        } finally {
            restoreCatalog( catalog, olddb );
        }
    }

    /**
     * Get a description of the access rights for a table's columns.
     * 
     * <P>
     * Only privileges matching the column name criteria are returned. They are
     * ordered by COLUMN_NAME and PRIVILEGE.
     * 
     * <P>
     * Each privilige description has the following columns:
     * <OL>
     * <LI><B>TABLE_CAT</B> String => table catalog (may be null)
     * <LI><B>TABLE_SCHEM</B> String => table schema (may be null)
     * <LI><B>TABLE_NAME</B> String => table name
     * <LI><B>COLUMN_NAME</B> String => column name
     * <LI><B>GRANTOR</B> => grantor of access (may be null)
     * <LI><B>GRANTEE</B> String => grantee of access
     * <LI><B>PRIVILEGE</B> String => name of access (SELECT, INSERT, UPDATE,
     * REFRENCES, ...)
     * <LI><B>IS_GRANTABLE</B> String => "YES" if grantee is permitted to grant
     * to others; "NO" if not; null if unknown
     * </OL>
     * 
     * @param catalog
     *        a catalog name; "" retrieves those without a catalog
     * @param schemaPattern
     *        a schema name pattern; "" retrieves those without a schema
     * @param tableName
     *        a table name
     * @param columnNamePattern
     *        a column name pattern
     * @return each row is a column privilege description
     * @exception SQLException
     *            if a database-access error occurs
     */
    public ResultSet getColumnPrivileges( String catalog, String schemaPattern, String tableName,
                                          String columnNamePattern ) throws SQLException {

        final String olddb = connection.getCatalog();

        try {
            boolean selected = trySetCatalog( catalog, olddb );
            if (!selected)
                catalog = null;

            SqlBuilder sqlbuf = new SqlBuilder( "exec sp_column_privileges" );
            final String stringquote = connection.unicode
                                                     ? " = N'"
                                                     : " = '";

            if (tableName == null)
                sqlbuf.append( " @table_name = null" );
            else
                sqlbuf.append( " @table_name" ).append( stringquote ).append( escapeSql( tableName ) ).append( '\'' );

            if (schemaPattern != null)
                sqlbuf.append( ", @table_owner" ).append( stringquote ).append( escapeSql( schemaPattern ) ).append( '\'' );

            if (catalog != null)
                sqlbuf.append( ", @table_qualifier" ).append( stringquote ).append( escapeSql( catalog ) ).append( '\'' );
            if (columnNamePattern != null)
                sqlbuf.append( ", @column_name" ).append( stringquote ).append( escapeSql( columnNamePattern ) ).append( '\'' );

            TdsResultSet rs = executeSql( sqlbuf );
            rs.columnInfo.columns[0].name = "TABLE_CAT";
            rs.columnInfo.columns[1].name = "TABLE_SCHEM";
            if (!selected) {
                while (rs.next())
                    /* empty while */;
            }
            return rs;
        } finally {
            restoreCatalog( catalog, olddb );
        }
    }

    /**
     * In some data source, may return a distinct set of catalogs available.
     * Otherwise return an empty result set.
     * 
     * @return a ResultSet with a single column of database names
     * @exception SQLException
     *            if a database-access error occurs
     */
    public ResultSet getCatalogs() throws SQLException {

        // Before major version 12 this reads from master; from 12 on the name is left unqualified.
        String sql = "SELECT name AS TABLE_CAT FROM master.dbo.sysdatabases order by name";
        if (majorVersion >= 12) {
            sql = sql.replaceAll( "master.", "" );
        }
        return executeSql( sql );
    }

    /**
     * What's the database vendor's preferred term for "catalog"?
     * 
     * @return the vendor term
     */
    public String getCatalogTerm() {

        // The answer "database" matches the catalog arguments, which are applied by switching the
        // current database.
        return "database";
    }

    /**
     * What's the separator between catalog and table name?
     * 
     * @return the separator string
     */
    public String getCatalogSeparator() {

        return ".";
    }

    /**
     * Get a description of a table's optimal set of columns that uniquely
     * identifies a row. We use the system stored procedure sp_special_columns.
     * 
     * @param catalog
     *        a catalog name; "" retrieves those without a catalog
     * @param schemaPattern
     *        a schema name pattern; "" retrieves those without a schema
     * @param tableName
     *        a table name
     * @param scope
     *        the scope of interest
     * @param nullable
     *        include columns that are nullable
     * @return each row is a column description
     * @exception SQLException
     *            if a database-access error occurs
     */
    public ResultSet getBestRowIdentifier( String catalog, String schemaPattern, String tableName, int scope,
                                           boolean nullable ) throws SQLException {

        String oldDb = connection.getCatalog();
        try {
            boolean selected = trySetCatalog( catalog, oldDb );
            if (!selected)
                catalog = null;

            String stringquote = connection.unicode
                                                 ? " = N'"
                                                 : " = '";
            String table_name = " @table_name";
            String table_owner = " @table_owner";
            String table_qualifier = " @table_qualifier";

            SqlBuilder sqlbuf = new SqlBuilder(
                    "exec sp_special_columns @ODBCVer=3, @col_type = 'R'," );
            if (tableName == null)
                sqlbuf.append( table_name ).append( " = null" );
            else
                sqlbuf.append( table_name ).append( stringquote ).append( escapeSql( tableName ) + '\'' );

            if (schemaPattern != null)
                sqlbuf.append( ',' ).append( table_owner ).append( stringquote ).append( escapeSql( schemaPattern ) + '\'' );
            if (catalog != null)
                sqlbuf.append( ',' ).append( table_qualifier ).append( stringquote ).append( escapeSql( catalog ) + '\'' );
            // @scope = 'T' is sent for scopes other than bestRowTemporary, which asks for
            // @scope = 'C', the current row; the procedure's own default is 'T'.
            if (scope != bestRowTemporary)
                sqlbuf.append( ", @scope = 'T'" );
            else
                sqlbuf.append( ", @scope = 'C'" );

            // A true nullable sends 'U', and false sends 'O'.
            if (nullable)
                sqlbuf.append( ", @nullable = 'U'" );
            else
                sqlbuf.append( ", @nullable = 'O'" );

            TdsResultSet rs = executeSql( sqlbuf );
            rs.columnInfo.columns[4].name = "COLUMN_SIZE";
            rs.columnInfo.columns[5].name = "BUFFER_LENGTH";
            rs.columnInfo.columns[6].name = "DECIMAL_DIGITS";
            if (!selected) {
                while (rs.next())
                    /* empty while */;
            }
            return rs;
        } finally {
            restoreCatalog( catalog, oldDb );
        }
    }

    /**
     * Indicates whether or not the maximum row length includes the length of
     * blob columns.
     * 
     * @return true if return value includes the LONGBINARY &amp; LONGCHAR sizes
     */
    public boolean doesMaxRowSizeIncludeBlobs() {

        return false;
    }

    /**
     * Is a DDL statement within a transaction ignored?
     * 
     * @return true if so
     */
    public boolean dataDefinitionIgnoredInTransactions() {

        return false;
    }

    /**
     * Does a DDL statement within a transaction force the transaction to
     * commit?
     * 
     * @return true if so
     */
    public boolean dataDefinitionCausesTransactionCommit() {

        return false;
    }

    /**
     * Are all tables selectable?
     * 
     * @return true if so
     */
    public boolean allTablesAreSelectable() {

        return true;
    }

    /**
     * Are all procedures callable?
     * 
     * @return true if so
     */
    public boolean allProceduresAreCallable() {

        return true;
    }

    /**
     * Returns the maximum length of identifiers: 128 if the connection uses
     * unicode, otherwise 30.
     */
    private int getIdentifierMaxLength() {

        // Example: a unicode connection reports 128 for table, column and schema names alike.
        if (connection.unicode)
            return 128;
        else
            return 30;
    }

    /**
     * Returns true if the ResultSet type is supported.
     * 
     * @param type
     *        defined in java.sql.ResultSet
     */
    public boolean supportsResultSetType( int type ) {

        // This accepts 1003 through 1006 inclusive, TYPE_FORWARD_ONLY being 1003. The value 1006
        // is one past TYPE_SCROLL_SENSITIVE and is the only type for which othersInsertsAreVisible
        // answers true.
        return type >= ResultSet.TYPE_FORWARD_ONLY
               && 1006 >= type;
    }

    /**
     * Returns true if a result set of that particular concurrency is supported.
     * 
     * @param type
     *        defined in java.sql.ResultSet
     * @param concurrency
     *        type defined in java.sql.ResultSet
     */
    public boolean supportsResultSetConcurrency( int type, int concurrency ) {

        if (!supportsResultSetType( type )) {
            return false;
        }

        // This accepts 1007 through 1010 inclusive, starting at CONCUR_READ_ONLY. Anything outside
        // that range is rejected before the type-specific rule below.
        if (concurrency < ResultSet.CONCUR_READ_ONLY
            || 1010 < concurrency)
            return false;

        // scroll insensitive result sets are read only
        if (type == ResultSet.TYPE_SCROLL_INSENSITIVE
            && concurrency != ResultSet.CONCUR_READ_ONLY)
            return false;
        else
            return true;
    }

    /**
     * Returns always true, regardless of type.
     */
    public boolean ownUpdatesAreVisible( int type ) {

        return true;
    }

    /**
     * Returns always true, regardless of type.
     */
    public boolean ownDeletesAreVisible( int type ) {

        return true;
    }

    /**
     * Returns always true, regardless of type.
     */
    public boolean ownInsertsAreVisible( int type ) {

        return true;
    }

    /**
     * Updates made by others are visible except for scroll insensitive result
     * sets.
     */
    public boolean othersUpdatesAreVisible( int type ) {

        // Only TYPE_SCROLL_INSENSITIVE hides other users' updates, and every other type value,
        // valid or not, returns true.
        switch (type) {
            case ResultSet.TYPE_SCROLL_INSENSITIVE :
                return false;
            default :
                return true;
        }
    }

    /**
     * Deletes made by others are visible except for scroll insensitive result
     * sets.
     */
    public boolean othersDeletesAreVisible( int type ) {

        // This follows the same rule as othersUpdatesAreVisible.
        switch (type) {
            case ResultSet.TYPE_SCROLL_INSENSITIVE :
                return false;
            default :
                return true;
        }
    }

    /**
     * Inserts made by others are visible only for the result set type 1006.
     */
    public boolean othersInsertsAreVisible( int type ) {

        switch (type) {
            case 1006 :
                return true;
            default :
                return false;
        }
    }

    /**
     * Indicates whether or not changes made to the ResultSet are detected by
     * ResultSet.rowUpdated
     */
    public boolean updatesAreDetected( int type ) {

        return false;
    }

    /**
     * Indicates whether or not changes made to the ResultSet are detected by
     * ResultSet.rowDeleted
     */
    public boolean deletesAreDetected( int type ) {

        // Of the three detection answers, only deletes are reported as detected, for every result
        // set type.
        return true;
    }

    /**
     * Indicates whether or not changes made to the ResultSet are detected by
     * ResultSet.rowInserted
     */
    public boolean insertsAreDetected( int type ) {

        return false;
    }

    /**
     * Indicates whether or not this database supports batch updates.
     * 
     * @return true if this database supports batch updates; false otherwise
     */
    public boolean supportsBatchUpdates() {

        return true;
    }

    //
    // DataType as extension
    //

    // user defined types are not supported, the result has always 0 rows
    public ResultSet getUDTs( String catalog, String schemaPattern, String typeNamePattern, int[] types )
                                                                                                         throws SQLException {

        // WHERE 1=0 returns the labels with no rows. Every column is typed from an empty string
        // literal, and all arguments are ignored.
        return executeSql( "SELECT '' TYPE_CAT, '' TYPE_SCHEM, '' TYPE_NAME, '' CLASS_NAME, '' DATA_TYPE, '' REMARKS, '' BASE_TYPE WHERE 1=0" );
    }

    /**
     * What's this database connection?
     * 
     * @return the database connection
     */
    public Connection getConnection() {

        return connection;
    }

    //
    // Tds specific
    //

    protected final TdsResultSet executeSql( String sql )
                                                         throws SQLException {

        // This creates a new statement for every call. It is reachable afterwards only through the
        // returned result set.
        TdsStatement stmt = TdsDriver.factory.createStatement( connection );
        return (TdsResultSet) stmt.executeQuery( connection.nativeSQL( sql ) );

    }

    protected final TdsResultSet executeSql( SqlBuilder sql )
                                                             throws SQLException {

        TdsStatement stmt = TdsDriver.factory.createStatement( connection );
        // translateJdbcEscapes runs first, with the statement that will execute the query, and nativeSQL
        // runs on its output. Swapping the two changes what text each step sees.
        return (TdsResultSet) stmt.executeQuery( connection.nativeSQL( connection.translateJdbcEscapes( sql.toString(), stmt, false ) ) );
    }

    /**
     * Get a description of the given attribute of the given type for a
     * user-defined type (UDT) that is available in the given schema and catalog.
     * We will ALWAYS return a 0 rows resultset.
     * 
     * @param catalog
     *        a catalog name; "" retrieves those without a catalog
     * @param schemaPattern
     *        a schema name pattern; "" retrieves those without a schema
     * @param typeNamePattern
     *        a type name pattern; may be a fully-qualified name
     * @param attributeNamePattern
     *        an attribute name pattern; "" retrieves all attributes
     * @return a ResultSet object in which each row is an attribute description
     */
    public ResultSet getAttributes( String catalog, String schemaPattern, String typeNamePattern,
                                    String attributeNamePattern ) throws SQLException {

        // As in getUDTs, the labels come from the select list and WHERE 1=0 yields zero rows for
        // every argument.
        return executeSql( "SELECT '' TYPE_CAT, '' TYPE_SCHEM, '' TYPE_NAME, '' ATTR_NAME, '' DATA_TYPE,"
                           + " '' ATTR_TYPE_NAME, '' ATTR_SIZE, '' DECIMAL_DIGITS, '' NUM_PREC_RADIX, '' NULLABLE,"
                           + " '' REMARKS, '' ATTR_DEF, '' SQL_DATA_TYPE, '' SQL_DATETIME_SUB, '' CHAR_OCTET_LENGTH,"
                           + " '' ORDINAL_POSITION, '' IS_NULLABLE, '' SCOPE_CATALOG, '' SCOPE_SCHEMA,"
                           + " '' SCOPE_TABLE, '' SOURCE_DATA_TYPE WHERE 1=0" );
    }

    /**
     * Retrieves this database's major version number.
     * 
     * @return database's major version
     */

    public int getDatabaseMajorVersion() {

        return majorVersion;
    }

    /**
     * Retrieves this database's minor version number.
     * 
     * @return database's minor numbver
     */
    public int getDatabaseMinorVersion() {

        return minorVersion;
    }

    /**
     * Retrieves this JDBC driver's major version number.
     * 
     * @return JDBC driver's major version
     */
    public int getJDBCMajorVersion() {

        return 3;
    }

    /**
     * Retrieves this JDBC driver's minor version number.
     * 
     * @return JDBC driver's minor version
     */
    public int getJDBCMinorVersion() {

        return 0;
    }

    /**
     * Retrieves the SQL style of SQLSTATEs returned by SQLExceptions.
     * 
     * @return sqlStateSQL99
     */
    public int getSQLStateType() {

        return DatabaseMetaData.sqlStateSQL99;
    }

    /**
     * Retrieves a description of the table hierarchies defined in a particular
     * schema in this database. Always returns an empty result set.
     * <P>
     * Each type description has the following columns:
     * <OL>
     * <LI><B>TABLE_CAT</B> String => the type's catalog (may be null)
     * <LI><B>TABLE_SCHEM</B> String => type's schema (may be null)
     * <LI><B>TABLE_NAME</B> String => type name
     * <LI><B>SUPERTABLE_NAME</B> String => the direct super type's name
     * </OL>
     */
    public ResultSet getSuperTables( String catalog, String schemaPattern, String tableNamePattern )
                                                                                                    throws SQLException {

        TdsStatement stmt = TdsDriver.factory.createStatement( connection );

        // WHERE 0<>0 yields zero rows, and no catalog switch is made for any argument.
        return stmt.executeQuery( connection.nativeSQL( new String( "SELECT '' TABLE_CAT, "
                                                 + "'' TABLE_SCHEM, '' TABLE_NAME, "
                                                 + "'' SUPERTABLE_NAME WHERE 0<>0" ) ) );
    }

    /**
     * Retrieves a description of the user-defined type (UDT) hierarchies
     * defined in a particular schema in this database.
     */
    public ResultSet getSuperTypes( String catalog, String schemaPattern, String typeNamePattern )
                                                                                                  throws SQLException {

        String olddb = connection.getCatalog();
        try {
            boolean selected = trySetCatalog( catalog, olddb );
            if (!selected)
                catalog = null;
            TdsStatement tdsstmt = TdsDriver.factory.createStatement( connection );

            // Each type row c is paired with the type p whose xusertype equals c's xtype. Because
            // systypes belongs to each database, this query runs in the switched catalog.
            ResultSet rs = tdsstmt.executeQuery( connection.nativeSQL( "SELECT NULL TYPE_CAT, NULL TYPE_SCHEM, c.name TYPE_NAME, "
                                                    + "NULL SUPERTYPE_CAT , NULL SUPERTYPE_SCHEM, p.name SUPERTYPE_NAME "
                                                    + "from systypes p, systypes c "
                                                    + "WHERE c.xusertype>256 "
                                                    + "and c.xtype=p.xusertype" ) );

            if (!selected) {
                while (rs.next())
                    /* empty while */;
            }
            return rs;
        } finally {
            restoreCatalog( catalog, olddb );
        }
    }

    //
    // JDBC-30 FEATURES
    //

    public int getResultSetHoldability() {

        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    public boolean supportsResultSetHoldability( int holdability ) {

        return true;
    }

    public boolean supportsGetGeneratedKeys() {

        return true;
    }

    public boolean supportsMultipleOpenResults() {

        return true;
    }

    public boolean supportsSavepoints() {

        return true;
    }

    public boolean supportsNamedParameters() {

        return false;
    }

    public boolean locatorsUpdateCopy() {

        return true;
    }

    public boolean supportsStatementPooling() {

        // The answer follows the connection's flag at the time of the call.
        return connection.prepareEnabled;
    }

    //
    // Internal helper methods
    //

    /**
     * Doubles the single quotes of a value that is put into a string literal.
     * 
     * @param value
     *        the value, may be null
     * @return the escaped value or null
     */
    private static String escapeSql( String value ) {

        // Only single quotes are doubled, so "O'Brien" becomes "O''Brien". The wildcards % and _
        // pass through unchanged, and null stays null.
        return value == null ? null : value.replace( "'", "''" );
    }

    private static void appendColumn( TdsResultSet rs ) {

        // This builds a new array one slot longer and copies the existing TdsColumn references
        // into it. The new entry keeps TdsColumn's default name and type until setColumnNames
        // fills them in.
        int l = rs.columnInfo.columns.length;
        TdsColumn[] oldColumns = rs.columnInfo.columns;
        TdsColumn[] newColumns = new TdsColumn[l + 1];

        System.arraycopy( oldColumns, 0, newColumns, 0, l );
        oldColumns = newColumns;
        oldColumns[l] = new TdsColumn();

        RowBuffer rb = rs.rowBuffer;
        // The row buffer is extended using the old column count before the metadata array is
        // replaced. If appendBlock throws, the result set's columns are left as they were.
        rb.appendBlock( l );
        rs.columnInfo.columns = oldColumns;
        // This keeps the result set's version in step with the buffer after the block was added.
        rs.version = rb.getVersion();
    }

    /**
     * Will check if another catalog is given and switch to it.
     * 
     * @return false if switching to the catalog failed.
     */
    protected final boolean trySetCatalog( String catalog, String olddb ) {

        // Calls with a null catalog, "*" or "%" never switch and return true, as do calls naming
        // the current database in any letter case. Any exception from setCatalog is swallowed and
        // turns into false. Callers then null their catalog so restoreCatalog skips the switch
        // back.
        if (catalog != null && !catalog.equals( "*" ) && !catalog.equals( "%" )
            && !catalog.equalsIgnoreCase( olddb )) {
            try {
                connection.setCatalog( catalog );
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Will check if the current was changed and select the old database again.
     */
    protected final void restoreCatalog( String catalog, String olddb ) throws SQLException {

        // This must test exactly the same condition as trySetCatalog, so the connection is
        // switched back only when a switch was attempted. Callers null the catalog after a failed
        // switch, which makes this a no-op in that case.
        if (catalog != null && !catalog.equals( "*" ) && !catalog.equals( "%" )
            && !catalog.equalsIgnoreCase( olddb )) {
            connection.setCatalog( olddb );
        }
    }

    /**
     * This method can be used to set the names of the columns in a resultset.
     * If the resultset has fewer columns than names are given, the missing
     * columns are appended with the given type.
     * 
     * @param rs
     *        The resultSet to be changed.
     * @param names
     *        The array with the names.
     * @param types
     *        The column types.
     */
    private void setColumnNames( TdsResultSet rs, String[] names, int[] types ) {

        // The column count is taken before the loop, so once one column is appended, every later
        // index is also appended.
        int cols = rs.columnInfo.columns.length;
        for (int i = 0; i < names.length; i++) {
            // Only appended columns get a type from the types array; columns the server returned
            // keep their own type and are just renamed. The types array must therefore have an
            // entry at every index that may be appended.
            if (cols <= i) {
                appendColumn( rs );
                rs.columnInfo.columns[i].type = types[i];
            }
            rs.columnInfo.columns[i].name = names[i];
        }
    }

    /**
     * Replaces user defined type values by their base type.
     * 
     * @param rs
     *        the ResultSet
     * @param baseType
     *        the offset to the data-column containing the type.
     */

    private void convertColumnValues( TdsResultSet rs, int baseType ) {

        // The column count is read once and used as the distance between rows. Call this only
        // after every column has been appended, or the slots read will not line up with rows.
        final int cols = rs.columnInfo.columns.length;
        int base, value;
        byte[] newval;
        RowBuffer rb = rs.rowBuffer;
        // Row i's type value sits at slot cols * i + baseType. With 22 columns and baseType 4 that
        // is slots 4, 26, 48 and so on. The loop continues while the slot index is not greater
        // than rb.getVersion().
        for (int i = 0; (base = cols * i + baseType) <= rb.getVersion(); i++) {
            // The stored value is read as a long and narrowed to int before the lookup.
            value = (int) rb.getLong( base );
            int replacement = connection.toJdbcType( value );
            // Values that toJdbcType returns unchanged keep their stored bytes.
            if (value == replacement)
                continue;
            // The replacement is stored as two bytes, low byte first, so only its lower 16 bits
            // survive. For example, 300 becomes {44, 1}.
            newval = new byte[2];
            newval[0] = (byte) replacement;
            newval[1] = (byte) (replacement >> 8);
            rb.setBytes( base, newval );
        }
    }

}
