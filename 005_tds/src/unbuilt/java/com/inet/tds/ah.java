/*
 * Answers JDBC metadata questions for a TDS database connection. Capability questions get fixed
 * answers. Catalog questions run an `exec` of a system stored procedure whose parameters are
 * written as escaped, quoted literals, then fix up the returned result by relabelling columns,
 * adding missing ones and remapping type codes. Each catalog-scoped lookup brackets its work:
 * `query(catalog, current)` switches database first, and `restoreCatalog` in a `finally` switches
 * back. When the switch fails, the catalog is nulled, so the restore is skipped and the result's
 * rows are run through to the end. The fix-up code treats `result.Q` as parallel per-column arrays
 * and `result.T` as row cells laid out one row after another.
 */
package com.inet.tds;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Declared abstract with a package-private constructor, so it is only instantiated through a
 * concrete subclass in this package; `connection` is protected so that subclass can reach it.
 */
public abstract class ah implements DatabaseMetaData {
   /**
    * Read only by the driver-version methods, which report its major and minor numbers.
    */
   private TdsDriver driver;
   /**
    * Every query, catalog switch, `bb` flag check and type mapping goes through this connection,
    * and `getConnection` returns it as is.
    */
   protected k connection;
   /**
    * Product name and version parts are only read here, by `getDatabaseProductName`,
    * `getDatabaseProductVersion` and `getSchemas`. Left at their defaults they give a null name,
    * the version "0.0.0", and the `suid` branch in `getSchemas`.
    */
   String databaseProductName;
   int productMajorVersion;
   int productMinorVersion;
   int productPatchVersion;
   /**
    * Column-name lists and the type-code arrays below pair up by position. `expandColumns(ab,
    * String[], int[])` writes names over the server's labels and takes a type code only for
    * columns it has to add, so each type array must be at least as long as its name array.
    */
   private static String[] tablePrivilegesColumns = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE"};
   private static String[] columnPrivilegesColumns = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE"};
   private static String[] schemaColumns = {"TABLE_SCHEM", "TABLE_CATALOG"};
   private static String[] typeInfoColumns = {"TYPE_NAME", "DATA_TYPE", "PRECISION", "LITERAL_PREFIX", "LITERAL_SUFFIX", "CREATE_PARAMS", "NULLABLE", "CASE_SENSITIVE", "SEARCHABLE", "UNSIGNED_ATTRIBUTE", "FIXED_PREC_SCALE", "AUTO_INCREMENT", "LOCAL_TYPE_NAME", "MINIMUM_SCALE", "MAXIMUM_SCALE", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "NUM_PREC_RADIX"};
   private static String[] importedKeysColumns = {"PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_CAT", "FKTABLE_SCHEM", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "UPDATE_RULE", "DELETE_RULE", "FK_NAME", "PK_NAME", "DEFERRABILITY"};
   private static String[] primaryKeysColumns = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME"};
   private static String[] procedureColumns = {"PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "reserved for future use 1", "reserved for future use 2", "reserved for future use 3", "REMARKS", "PROCEDURE_TYPE", "SPECIFIC_NAME"};
   private static String[] bestRowIdColumns = {"SCOPE", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "PSEUDO_COLUMN"};
   private static String[] versionColumns = {"SCOPE", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "PSEUDO_COLUMN"};
   private static String[] indexInfoColumns = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "NON_UNIQUE", "INDEX_QUALIFIER", "INDEX_NAME", "TYPE", "ORDINAL_POSITION", "COLUMN_NAME", "ASC_OR_DESC", "CARDINALITY", "PAGES", "FILTER_CONDITION"};
   private static String[] udtColumns = {"TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "CLASS_NAME", "DATA_TYPE", "REMARKS", "BASE_TYPE"};
   private static String[] columnsColumns = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATLOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE"};
   private static String[] procedureColumnsColumns = {"PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME", "PRECISION", "LENGTH", "SCALE", "RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SPECIFIC_NAME"};
   private static String[] crossReferenceColumns = {"PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_CAT", "FKTABLE_SCHEM", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "UPDATE_RULE", "DELETE_RULE", "FK_NAME", "PK_NAME", "DEFERRABILITY"};
   private static String[] tablesColumns = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION"};
   private static String[] attributeColumns = {"TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "ATTR_NAME", "DATA_TYPE", "ATTR_TYPE_NAME", "ATTR_SIZE", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "ATTR_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE"};
   /**
    * Type codes are given per column, in the same order as the matching name array. For example,
    * `columnsTypes` has 22 entries for the 22 names in `columnsColumns`.
    */
   private static int[] attributeTypes = {39, 39, 39, 39, 56, 39, 56, 56, 56, 56, 39, 39, 56, 56, 56, 56, 39, 39, 39, 39, 52};
   private static int[] columnPrivilegesTypes = {39, 39, 39, 39, 39, 39, 39, 39};
   private static int[] schemaTypes = {39, 39};
   private static int[] typeInfoTypes = {39, 52, 56, 39, 39, 39, 52, 50, 52, 50, 50, 50, 39, 52, 52, 56, 56, 56};
   private static int[] importedKeysTypes = {39, 39, 39, 39, 39, 39, 39, 39, 52, 52, 52, 39, 39, 52};
   private static int[] primaryKeysTypes = {39, 39, 39, 39, 52, 39};
   private static int[] procedureTypes = {39, 39, 39, 39, 39, 39, 39, 52, 39};
   private static int[] bestRowIdTypes = {52, 39, 56, 39, 56, 56, 52, 52};
   private static int[] specialColumnsTypes = {52, 39, 56, 39, 56, 56, 52, 52};
   private static int[] indexInfoTypes = {39, 39, 39, 50, 39, 39, 52, 52, 39, 39, 56, 56, 39};
   private static int[] udtTypes = {39, 39, 39, 39, 56, 39, 52};
   private static int[] columnsTypes = {39, 39, 39, 39, 56, 39, 56, 39, 56, 56, 56, 39, 39, 56, 56, 56, 56, 39, 39, 39, 39, 52};
   private static int[] procedureColumnsTypes = {39, 39, 39, 39, 52, 52, 39, 56, 56, 52, 52, 52, 39, 39, 56, 56, 56, 56, 39, 39};
   private static int[] crossReferenceTypes = {39, 39, 39, 39, 39, 39, 39, 39, 52, 52, 52, 39, 39, 52};
   private static int[] tablesTypes = {39, 39, 39, 39, 39, 39, 39, 39, 39, 39};
   private static int[] tablePrivilegesTypes = {39, 39, 39, 39, 39, 39, 39};

   /**
    * Stores both references without checks. Every later method dereferences `connection`, and the
    * version methods dereference `driver`.
    */
   ah(TdsDriver driver, k connection) {
      this.driver = driver;
      this.connection = connection;
   }

   public boolean usesLocalFiles() throws SQLException {
      return false;
   }

   public boolean usesLocalFilePerTable() throws SQLException {
      return false;
   }

   public boolean supportsUnionAll() throws SQLException {
      return true;
   }

   public boolean supportsUnion() throws SQLException {
      return true;
   }

   public boolean supportsTransactions() throws SQLException {
      return true;
   }

   /**
    * The accepted levels 0, 1, 2, 4 and 8 are the JDBC `Connection` constants NONE,
    * READ_UNCOMMITTED, READ_COMMITTED, REPEATABLE_READ and SERIALIZABLE. Any other int, such as 3,
    * yields false.
    */
   public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
      switch (level) {
         case 0:
         case 1:
         case 2:
         case 4:
         case 8:
            return true;
         default:
            return false;
      }
   }

   public boolean supportsTableCorrelationNames() throws SQLException {
      return true;
   }

   public boolean supportsSubqueriesInQuantifieds() throws SQLException {
      return true;
   }

   public boolean supportsSubqueriesInIns() throws SQLException {
      return true;
   }

   public boolean supportsSubqueriesInExists() throws SQLException {
      return true;
   }

   public boolean supportsSubqueriesInComparisons() throws SQLException {
      return true;
   }

   public boolean supportsStoredProcedures() throws SQLException {
      return true;
   }

   public boolean supportsSelectForUpdate() throws SQLException {
      return true;
   }

   public boolean supportsSchemasInTableDefinitions() throws SQLException {
      return true;
   }

   public boolean supportsSchemasInProcedureCalls() throws SQLException {
      return true;
   }

   public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
      return true;
   }

   public boolean supportsSchemasInIndexDefinitions() throws SQLException {
      return true;
   }

   public boolean supportsSchemasInDataManipulation() throws SQLException {
      return true;
   }

   public boolean supportsPositionedUpdate() throws SQLException {
      return true;
   }

   public boolean supportsPositionedDelete() throws SQLException {
      return true;
   }

   public boolean supportsOuterJoins() throws SQLException {
      return true;
   }

   public boolean supportsOrderByUnrelated() throws SQLException {
      return true;
   }

   public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
      return true;
   }

   public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
      return true;
   }

   public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
      return true;
   }

   public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
      return true;
   }

   public boolean supportsNonNullableColumns() throws SQLException {
      return true;
   }

   public boolean supportsMultipleTransactions() throws SQLException {
      return true;
   }

   public boolean supportsMultipleResultSets() throws SQLException {
      return true;
   }

   public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
      return true;
   }

   public boolean supportsMixedCaseIdentifiers() throws SQLException {
      return false;
   }

   public boolean supportsMinimumSQLGrammar() throws SQLException {
      return true;
   }

   public boolean supportsLimitedOuterJoins() throws SQLException {
      return true;
   }

   public boolean supportsLikeEscapeClause() throws SQLException {
      return true;
   }

   public boolean supportsIntegrityEnhancementFacility() throws SQLException {
      return true;
   }

   public boolean supportsGroupByUnrelated() throws SQLException {
      return true;
   }

   public boolean supportsGroupByBeyondSelect() throws SQLException {
      return false;
   }

   public boolean supportsGroupBy() throws SQLException {
      return true;
   }

   public boolean supportsFullOuterJoins() throws SQLException {
      return true;
   }

   public boolean supportsExtendedSQLGrammar() throws SQLException {
      return false;
   }

   public boolean supportsExpressionsInOrderBy() throws SQLException {
      return true;
   }

   public boolean supportsDifferentTableCorrelationNames() throws SQLException {
      return false;
   }

   public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
      return false;
   }

   public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
      return true;
   }

   public boolean supportsCorrelatedSubqueries() throws SQLException {
      return true;
   }

   public boolean supportsCoreSQLGrammar() throws SQLException {
      return true;
   }

   public boolean supportsConvert() throws SQLException {
      return true;
   }

   public boolean supportsConvert(int fromType, int toType) throws SQLException {
      return true;
   }

   public boolean supportsColumnAliasing() throws SQLException {
      return true;
   }

   public boolean supportsCatalogsInTableDefinitions() throws SQLException {
      return false;
   }

   public boolean supportsCatalogsInProcedureCalls() throws SQLException {
      return false;
   }

   public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
      return true;
   }

   public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
      return true;
   }

   public boolean supportsCatalogsInDataManipulation() throws SQLException {
      return true;
   }

   public boolean supportsAlterTableWithDropColumn() throws SQLException {
      return false;
   }

   public boolean supportsAlterTableWithAddColumn() throws SQLException {
      return true;
   }

   public boolean supportsANSI92IntermediateSQL() throws SQLException {
      return false;
   }

   public boolean supportsANSI92FullSQL() throws SQLException {
      return false;
   }

   public boolean supportsANSI92EntryLevelSQL() throws SQLException {
      return true;
   }

   public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
      return false;
   }

   public boolean storesUpperCaseIdentifiers() throws SQLException {
      return false;
   }

   public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
      return true;
   }

   public boolean storesMixedCaseIdentifiers() throws SQLException {
      return true;
   }

   public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
      return false;
   }

   public boolean storesLowerCaseIdentifiers() throws SQLException {
      return false;
   }

   public boolean nullsAreSortedLow() throws SQLException {
      return false;
   }

   /**
    * Of the four null-ordering answers, only "sorted high" is true.
    */
   public boolean nullsAreSortedHigh() throws SQLException {
      return true;
   }

   public boolean nullsAreSortedAtStart() throws SQLException {
      return false;
   }

   public boolean nullsAreSortedAtEnd() throws SQLException {
      return false;
   }

   public boolean nullPlusNonNullIsNull() throws SQLException {
      return true;
   }

   public boolean isReadOnly() throws SQLException {
      return false;
   }

   public boolean isCatalogAtStart() throws SQLException {
      return true;
   }

   public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
      // The catalog in use is captured before any switch, so the `finally` block can put it back.
      String currentCatalog = this.connection.getCatalog();
      boolean switched = true;
      ab result = null;

      try {
         // After this call, `catalog` is null when the switch failed. That keeps the qualifier out
         // of the SQL and makes `restoreCatalog` do nothing, since nothing was changed.
         switched = this.query(catalog, currentCatalog);
         if (switched) {
            catalog = catalog;
         } else {
            catalog = null;
         }

         // With `connection.bb` set, each literal opens with N', which Transact-SQL reads as a
         // Unicode string literal; otherwise a plain quote is used. Every value then closes with a
         // single quote.
         String assign = this.connection.bb ? " = N'" : " = '";
         String tableParam = " @table_name";
         String ownerParam = " @table_owner";
         String qualifierParam = " @table_qualifier";
         // The `@ODBCVer=3,` prefix ends in a comma, so the table parameter follows directly.
         // Optional parameters each begin with their own comma.
         ao sql = (new ao("exec sp_special_columns @ODBCVer=3,")).a(tableParam).a(assign).a(escapeLiteral(table)).a('\'');
         if (schema != null) {
            sql.a(',').a(ownerParam).a(assign).a(escapeLiteral(schema)).a('\'');
         }

         if (catalog != null) {
            sql.a(',').a(qualifierParam).a(assign).a(escapeLiteral(catalog)).a('\'');
         }

         sql.a(", @col_type= 'V', @scope ='T', @nullable = 'U'");
         result = this.query(sql);
         // Overwrites the labels at positions 4 to 6 with the JDBC names, so callers can look
         // these columns up as `COLUMN_SIZE`, `BUFFER_LENGTH` and `DECIMAL_DIGITS`.
         result.Q.d[4] = "COLUMN_SIZE";
         result.Q.d[5] = "BUFFER_LENGTH";
         result.Q.d[6] = "DECIMAL_DIGITS";
         // the requested catalog could not be selected: move past all rows
         if (!switched) {
            while(result.next()) {
            }
         }

         ab found = result;
         return found;
      } finally {
         // Runs even when the query throws, so a failed lookup still returns the connection to its
         // earlier catalog.
         this.restoreCatalog(catalog, currentCatalog);
      }
   }

   public String getUserName() throws SQLException {
      // Reads only the first row's first column. The result is not closed here.
      ab result = this.query("SELECT USER_NAME()");
      result.next();
      return result.getString(1);
   }

   public String getURL() throws SQLException {
      // Returns the "url" entry looked up through `connection.n_2`, not a value built from the
      // connection state.
      return this.connection.n_2.getProperty("url");
   }

   public ResultSet getTypeInfo() throws SQLException {
      // Positions 10 and 1 are the `FIXED_PREC_SCALE` and `DATA_TYPE` columns in
      // `typeInfoColumns`. Only the first is relabelled, and the second has its type codes passed
      // through the connection's mapping.
      ab result = this.query("sp_datatype_info @ODBCVer=3");
      result.Q.d[10] = "FIXED_PREC_SCALE";
      this.mapDataTypes(result, 1);
      return result;
   }

   public String getTimeDateFunctions() throws SQLException {
      return "CURDATE,CURTIME,DAYNAME,DAYOFMONTH,DAYOFWEEK,DAYOFYEAR,HOUR,MINUTE,MONTH,MONTHNAME,NOW,QUARTER,SECOND,TIMESTAMPADD,TIMESTAMPDIFF,WEEK,YEAR";
   }

   public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
      String currentCatalog = this.connection.getCatalog();
      boolean switched = true;
      ab result = null;

      try {
         switched = this.query(catalog, currentCatalog);
         if (switched) {
            catalog = catalog;
         } else {
            catalog = null;
         }

         ao sql = new ao("exec sp_tables");
         String assign = this.connection.bb ? " = N'" : " = '";
         if (tableNamePattern != null) {
            sql.a("  @table_name ").a(assign).a(escapeLiteral(tableNamePattern)).a('\'');
         } else {
            sql.a("  @table_name = null");
         }

         if (schemaPattern != null) {
            sql.a(", @table_owner").a(assign).a(escapeLiteral(schemaPattern)).a('\'');
         }

         if (catalog != null) {
            sql.a(", @table_qualifier ").a(assign).a(escapeLiteral(catalog)).a('\'');
         }

         // A null or empty `types` array leaves `@table_type` out entirely. Otherwise the types
         // become a comma-separated list of quoted names inside one quoted value.
         if (types != null && types.length > 0) {
            sql.a(",  @table_type = '");

            for(int index = 0; index < types.length; ++index) {
               // each type is a quoted literal nested inside the quoted parameter value
               sql.a("''").a(escapeLiteral(escapeLiteral(types[index]))).a("''");
               if (index != types.length - 1) {
                  sql.a(',');
               }
            }

            sql.a('\'');
         }

         result = this.query(sql);
         // Renames the server's columns to the ten JDBC `getTables` names and adds any trailing
         // columns the procedure did not return, typed from `tablesTypes`.
         this.expandColumns(result, tablesColumns, tablesTypes);
         if (!switched) {
            while(result.next()) {
            }
         }

         ab found = result;
         return found;
      } finally {
         this.restoreCatalog(catalog, currentCatalog);
      }
   }

   public ResultSet getTableTypes() throws SQLException {
      // The column label comes from the alias in the first SELECT, which names the UNION's single
      // column. The result has three rows.
      return this.query("SELECT 'VIEW' 'TABLE_TYPE' UNION SELECT 'TABLE' UNION SELECT 'SYSTEM TABLE'");
   }

   /**
    * Follows the same switch, build, relabel and restore pattern as `getTables`. The server's
    * first two labels are replaced with `TABLE_CAT` and `TABLE_SCHEM`.
    */
   public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
      String currentCatalog = this.connection.getCatalog();
      boolean switched = true;
      ab result = null;

      try {
         switched = this.query(catalog, currentCatalog);
         if (switched) {
            catalog = catalog;
         } else {
            catalog = null;
         }

         ao sql = new ao("exec sp_table_privileges");
         String assign = this.connection.bb ? " = N'" : " = '";
         String tableParam = " @table_name";
         String ownerParam = " @table_owner";
         String qualifierParam = " @table_qualifier";
         if (tableNamePattern == null) {
            sql.a(tableParam).a(" = null");
         } else {
            sql.a(tableParam).a(assign).a(escapeLiteral(tableNamePattern)).a('\'');
         }

         if (schemaPattern != null) {
            sql.a(',').a(ownerParam).a(assign).a(escapeLiteral(schemaPattern)).a('\'');
         }

         if (catalog != null) {
            sql.a(',').a(qualifierParam).a(assign).a(escapeLiteral(catalog)).a('\'');
         }

         result = this.query(sql);
         result.Q.d[0] = "TABLE_CAT";
         result.Q.d[1] = "TABLE_SCHEM";
         if (!switched) {
            while(result.next()) {
            }
         }

         ab found = result;
         return found;
      } finally {
         this.restoreCatalog(catalog, currentCatalog);
      }
   }

   public String getSystemFunctions() throws SQLException {
      return "DATABASE,IFNULL,USER";
   }

   public String getStringFunctions() throws SQLException {
      return "ASCII,CHAR,CONCAT,DIFFERENCE,INSERT,LCASE,LEFT,LENGTH,LOCATE,LTRIM,REPEAT,REPLACE,RIGHT,RTRIM,SOUNDEX,SPACE,SUBSTRING,UCASE";
   }

   public String getSearchStringEscape() throws SQLException {
      return "\u9264";
   }

   public ResultSet getSchemas() throws SQLException {
      // Major versions of 7 and above filter `sysusers` on `sid`, and older ones on `suid`. With
      // `productMajorVersion` 6 the query reads `where not suid is null`.
      String idColumn = this.productMajorVersion >= 7 ? "sid" : "suid";
      // `TABLE_CATALOG` is always the literal '' here, whatever the current database is. Rows are
      // ordered by user name.
      return this.query(new StringBuffer().append("select sysusers.name 'TABLE_SCHEM', '' 'TABLE_CATALOG' from sysusers where not ").append(idColumn).append(" is null order by sysusers.name").toString());
   }

   public String getSchemaTerm() throws SQLException {
      return "owner";
   }

   public String getSQLKeywords() throws SQLException {
      return "backup,break,browse,bulk,checkpoint,clustered,compute,contains,containstable,database,dbcc,deny,disk,distributed,dummy,dump,errlvl,exit,file,fillfactor,freetext,freetexttable,function,holdlock,identity_insert,identitycol,index,kill,lineno,load,nocheck,nonclustered,offsets,opendatasource,openquery,openrowset,openxml,over,percent,plan,print,proc,raiserror,readtext,reconfigure,replication,restore,rowcount,rowguidcol,rule,save,setuser,shutdown,statistics,textsize,top,tran,truncate,tsequal,updatetext,use,waitfor,writetext";
   }

   public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
      String currentCatalog = this.connection.getCatalog();
      boolean switched = true;
      ab result = null;

      try {
         switched = this.query(catalog, currentCatalog);
         if (switched) {
            catalog = catalog;
         } else {
            catalog = null;
         }

         // Every parameter here is optional, so `first` tracks whether a comma is needed. With all
         // three null the command is just `exec sp_stored_procedures`. With only `schemaPattern`
         // set it becomes `exec sp_stored_procedures @sp_owner = '...'`, with no leading comma.
         boolean first = true;
         ao sql = new ao("exec sp_stored_procedures");
         String assign = this.connection.bb ? " = N'" : " = '";
         if (procedureNamePattern != null) {
            sql.a(" @sp_name").a(assign).a(escapeLiteral(procedureNamePattern)).a('\'');
            first = false;
         }

         if (schemaPattern != null) {
            if (!first) {
               sql.a(',');
            }

            sql.a(" @sp_owner").a(assign).a(escapeLiteral(schemaPattern)).a('\'');
            first = false;
         }

         if (catalog != null) {
            if (!first) {
               sql.a(',');
            }

            sql.a(" @sp_qualifier").a(assign).a(escapeLiteral(catalog)).a('\'');
            first = false;
         }

         result = this.query(sql);
         // Renames the columns to the nine `procedureColumns` names and adds any that are missing,
         // using `procedureTypes` codes.
         this.expandColumns(result, procedureColumns, procedureTypes);
         if (!switched) {
            while(result.next()) {
            }
         }

         ab found = result;
         return found;
      } finally {
         this.restoreCatalog(catalog, currentCatalog);
      }
   }

   public String getProcedureTerm() throws SQLException {
      return "stored procedure";
   }

   public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
      String currentCatalog = this.connection.getCatalog();
      boolean switched = true;
      ab result = null;

      try {
         switched = this.query(catalog, currentCatalog);
         if (switched) {
            catalog = catalog;
         } else {
            catalog = null;
         }

         ao sql = new ao("exec sp_sproc_columns @ODBCVer=3,");
         String assign = this.connection.bb ? " = N'" : " = '";
         if (procedureNamePattern == null) {
            sql.a("  @procedure_name = null");
         } else {
            sql.a("  @procedure_name").a(assign).a(escapeLiteral(procedureNamePattern)).a('\'');
         }

         if (schemaPattern != null) {
            sql.a(", @procedure_owner").a(assign).a(escapeLiteral(schemaPattern)).a('\'');
         }

         if (catalog != null) {
            sql.a(", @procedure_qualifier").a(assign).a(escapeLiteral(catalog)).a('\'');
         }

         if (columnNamePattern != null) {
            sql.a(", @column_name").a(assign).a(escapeLiteral(columnNamePattern)).a('\'');
         }

         result = this.query(sql);
         // Expansion comes first. `mapDataTypes` strides rows by the column count it reads at call
         // time, so it must see the widened count. Position 5 is `DATA_TYPE` in
         // `procedureColumnsColumns`.
         this.expandColumns(result, procedureColumnsColumns, procedureColumnsTypes);
         this.mapDataTypes(result, 5);
         if (!switched) {
            while(result.next()) {
            }
         }

         ab found = result;
         return found;
      } finally {
         this.restoreCatalog(catalog, currentCatalog);
      }
   }

   public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
      String currentCatalog = this.connection.getCatalog();
      boolean switched = true;
      ab result = null;

      try {
         switched = this.query(catalog, currentCatalog);
         if (switched) {
            catalog = catalog;
         } else {
            catalog = null;
         }

         ao sql = new ao("exec sp_pkeys");
         String assign = this.connection.bb ? " = N'" : " = '";
         if (table == null) {
            sql.a(" @table_name = null");
         } else {
            sql.a(" @table_name").a(assign).a(escapeLiteral(table)).a('\'');
         }

         if (schema != null) {
            sql.a(", @table_owner").a(assign).a(escapeLiteral(schema)).a('\'');
         }

         if (catalog != null) {
            sql.a(", @table_qualifier").a(assign).a(escapeLiteral(catalog)).a('\'');
         }

         result = this.query(sql);
         result.Q.d[0] = "TABLE_CAT";
         result.Q.d[1] = "TABLE_SCHEM";
         if (!switched) {
            while(result.next()) {
            }
         }

         ab found = result;
         return found;
      } finally {
         this.restoreCatalog(catalog, currentCatalog);
      }
   }

   public String getNumericFunctions() throws SQLException {
      return "ABS,ACOS,ASIN,ATAN,ATAN2,CEILING,COS,COT,DEGREES,EXP,FLOOR,LOG,LOG10,MOD,PI,POWER,RADIANS,RAND,ROUND,SIGN,SIN,SQRT,TAN,TRUNCATE";
   }

   /**
    * Each name-length limit shares `maxIdentifierLength`, so all of them change together with
    * `connection.bb`.
    */
   public int getMaxUserNameLength() throws SQLException {
      return this.maxIdentifierLength();
   }

   public int getMaxTablesInSelect() throws SQLException {
      // Zero is the JDBC way to report a limit that is unknown or not fixed.
      return 0;
   }

   public int getMaxTableNameLength() throws SQLException {
      return this.maxIdentifierLength();
   }

   public int getMaxStatements() throws SQLException {
      return 0;
   }

   public int getMaxStatementLength() throws SQLException {
      return 0;
   }

   public int getMaxSchemaNameLength() throws SQLException {
      return this.maxIdentifierLength();
   }

   public int getMaxRowSize() throws SQLException {
      return 0;
   }

   public int getMaxProcedureNameLength() throws SQLException {
      return this.maxIdentifierLength();
   }

   public int getMaxIndexLength() throws SQLException {
      return 0;
   }

   public int getMaxCursorNameLength() throws SQLException {
      return 18;
   }

   public int getMaxConnections() throws SQLException {
      return 0;
   }

   public int getMaxColumnsInTable() throws SQLException {
      return 250;
   }

   public int getMaxColumnsInSelect() throws SQLException {
      return 0;
   }

   public int getMaxColumnsInOrderBy() throws SQLException {
      return 16;
   }

   public int getMaxColumnsInIndex() throws SQLException {
      return 16;
   }

   public int getMaxColumnsInGroupBy() throws SQLException {
      return 16;
   }

   public int getMaxColumnNameLength() throws SQLException {
      return this.maxIdentifierLength();
   }

   public int getMaxCharLiteralLength() throws SQLException {
      return 0;
   }

   public int getMaxCatalogNameLength() throws SQLException {
      return this.maxIdentifierLength();
   }

   public int getMaxBinaryLiteralLength() throws SQLException {
      return 0;
   }

   public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
      String currentCatalog = this.connection.getCatalog();
      boolean switched = true;
      ab result = null;

      try {
         switched = this.query(catalog, currentCatalog);
         if (switched) {
            catalog = catalog;
         } else {
            catalog = null;
         }

         // `@table_name` is always written, as a value or as null, so the optional owner,
         // qualifier and unique flag can each start with a comma.
         ao sql = new ao("exec sp_statistics");
         String assign = this.connection.bb ? " = N'" : " = '";
         if (table == null) {
            sql.a(" @table_name = null");
         } else {
            sql.a(" @table_name").a(assign).a(escapeLiteral(table)).a('\'');
         }

         if (schema != null) {
            sql.a(", @table_owner").a(assign).a(escapeLiteral(schema)).a('\'');
         }

         if (catalog != null) {
            sql.a(", @table_qualifier").a(assign).a(escapeLiteral(catalog)).a('\'');
         }

         // Only a true `unique` adds `@is_unique = 'Y'`. For false, the procedure's own default
         // applies.
         if (unique) {
            sql.a(", @is_unique = 'Y'");
         }

         result = this.query(sql);
         // Positions 0, 1, 7 and 9 get the JDBC labels, matching the same positions in
         // `indexInfoColumns`. Other server labels are kept.
         result.Q.d[0] = "TABLE_CAT";
         result.Q.d[1] = "TABLE_SCHEM";
         result.Q.d[7] = "ORDINAL_POSITION";
         result.Q.d[9] = "ASC_OR_DESC";
         if (!switched) {
            while(result.next()) {
            }
         }

         ab found = result;
         return found;
      } finally {
         this.restoreCatalog(catalog, currentCatalog);
      }
   }

   public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
      String currentCatalog = this.connection.getCatalog();
      boolean switched = true;
      ab result = null;

      try {
         switched = this.query(catalog, currentCatalog);
         if (switched) {
            catalog = catalog;
         } else {
            catalog = null;
         }

         // Filters `sp_fkeys` by the foreign-key side (`@fktable_*`), so each row describes a key
         // the given table imports. `getExportedKeys` is the same call filtered by the
         // `@pktable_*` side.
         ao sql = new ao("exec sp_fkeys");
         String assign = this.connection.bb ? " = N'" : " = '";
         if (table == null) {
            sql.a(" @fktable_name = null");
         } else {
            sql.a(" @fktable_name").a(assign).a(escapeLiteral(table)).a('\'');
         }

         if (schema != null) {
            sql.a(", @fktable_owner").a(assign).a(escapeLiteral(schema)).a('\'');
         }

         if (catalog != null) {
            sql.a(", @fktable_qualifier").a(assign).a(escapeLiteral(catalog)).a('\'');
         }

         result = this.query(sql);
         // Both keys' catalog and owner columns are relabelled at positions 0, 1, 4 and 5,
         // matching `importedKeysColumns`.
         result.Q.d[0] = "PKTABLE_CAT";
         result.Q.d[1] = "PKTABLE_SCHEM";
         result.Q.d[4] = "FKTABLE_CAT";
         result.Q.d[5] = "FKTABLE_SCHEM";
         if (!switched) {
            while(result.next()) {
            }
         }

         ab found = result;
         return found;
      } finally {
         this.restoreCatalog(catalog, currentCatalog);
      }
   }

   public String getIdentifierQuoteString() throws SQLException {
      return "\"";
   }

   public String getExtraNameCharacters() throws SQLException {
      return "#@";
   }

   public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
      String currentCatalog = this.connection.getCatalog();
      boolean switched = true;
      ab result = null;

      try {
         switched = this.query(catalog, currentCatalog);
         if (switched) {
            catalog = catalog;
         } else {
            catalog = null;
         }

         // Uses the same procedure as `getImportedKeys`, filtered on the primary-key table
         // instead, so the rows are the keys that reference this table.
         ao sql = new ao("exec sp_fkeys");
         String assign = this.connection.bb ? " = N'" : " = '";
         if (table == null) {
            sql.a(" @pktable_name = null");
         } else {
            sql.a(" @pktable_name").a(assign).a(escapeLiteral(table)).a('\'');
         }

         if (schema != null) {
            sql.a(", @pktable_owner").a(assign).a(escapeLiteral(schema)).a('\'');
         }

         if (catalog != null) {
            sql.a(", @pktable_qualifier").a(assign).a(escapeLiteral(catalog)).a('\'');
         }

         result = this.query(sql);
         result.Q.d[0] = "PKTABLE_CAT";
         result.Q.d[1] = "PKTABLE_SCHEM";
         result.Q.d[4] = "FKTABLE_CAT";
         result.Q.d[5] = "FKTABLE_SCHEM";
         if (!switched) {
            while(result.next()) {
            }
         }

         ab found = result;
         return found;
      } finally {
         this.restoreCatalog(catalog, currentCatalog);
      }
   }

   public String getDriverVersion() throws SQLException {
      // Puts ".0" between the numbers. Major 3 with minor 5 gives "3.05", and minor 12 gives
      // "3.012".
      return (new StringBuffer()).append(this.driver.getMajorVersion()).append(".0").append(this.driver.getMinorVersion()).append("").toString();
   }

   public String getDriverName() throws SQLException {
      return "i-net OPTA";
   }

   public int getDriverMinorVersion() {
      return this.driver.getMinorVersion();
   }

   public int getDriverMajorVersion() {
      return this.driver.getMajorVersion();
   }

   public int getDefaultTransactionIsolation() throws SQLException {
      // 2 is the JDBC `TRANSACTION_READ_COMMITTED` constant, one of the levels
      // `supportsTransactionIsolationLevel` accepts.
      return 2;
   }

   public String getDatabaseProductVersion() throws SQLException {
      // The leading `String.valueOf` makes the `+` chain join as text, so 8, 0 and 194 give
      // "8.0.194".
      return String.valueOf(this.productMajorVersion) + '.' + this.productMinorVersion + '.' + this.productPatchVersion;
   }

   public String getDatabaseProductName() throws SQLException {
      return this.databaseProductName;
   }

   public ResultSet getCrossReference(String primaryCatalog, String primarySchema, String primaryTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
      ao sql = new ao("exec sp_fkeys");
      String assign = this.connection.bb ? " = N'" : " = '";
      if (primaryTable == null) {
         sql.a(" @pktable_name = null");
      } else {
         sql.a(" @pktable_name").a(assign).a(escapeLiteral(primaryTable)).a('\'');
      }

      if (primarySchema != null) {
         sql.a(", @pktable_owner").a(assign).a(escapeLiteral(primarySchema)).a('\'');
      }

      if (primaryCatalog != null) {
         sql.a(", @pktable_qualifier").a(assign).a(escapeLiteral(primaryCatalog)).a('\'');
      }

      if (foreignTable != null) {
         sql.a(", @fktable_name").a(assign).a(escapeLiteral(foreignTable)).a('\'');
      }

      if (foreignSchema != null) {
         sql.a(", @fktable_owner").a(assign).a(escapeLiteral(foreignSchema)).a('\'');
      }

      if (foreignCatalog != null) {
         sql.a(", @fktable_qualifier").a(assign).a(escapeLiteral(foreignCatalog)).a('\'');
      }

      ab result = this.query(sql);
      result.Q.d[0] = "PKTABLE_CAT";
      result.Q.d[1] = "PKTABLE_SCHEM";
      result.Q.d[4] = "FKTABLE_CAT";
      result.Q.d[5] = "FKTABLE_SCHEM";
      return result;
   }

   public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
      String currentCatalog = this.connection.getCatalog();
      boolean switched = true;
      ab result = null;

      try {
         switched = this.query(catalog, currentCatalog);
         if (switched) {
            catalog = catalog;
         } else {
            catalog = null;
         }

         // The optional table owner, qualifier and column pattern each start with a comma. This
         // works because `@table_name` always follows the `@ODBCVer=3,` prefix.
         ao sql = new ao("exec sp_columns @ODBCVer=3,");
         String assign = this.connection.bb ? " = N'" : " = '";
         if (tableNamePattern == null) {
            sql.a(" @table_name = null");
         } else {
            sql.a(" @table_name").a(assign).a(escapeLiteral(tableNamePattern)).a('\'');
         }

         if (schemaPattern != null) {
            sql.a(", @table_owner").a(assign).a(escapeLiteral(schemaPattern)).a('\'');
         }

         if (catalog != null) {
            sql.a(", @table_qualifier").a(assign).a(escapeLiteral(catalog)).a('\'');
         }

         if (columnNamePattern != null) {
            sql.a(", @column_name").a(assign).a(escapeLiteral(columnNamePattern)).a('\'');
         }

         result = this.query(sql);

         // clear the cell at column index 18 in every row
         for(int cell = 18; cell < result.T.b(); cell += result.Q.d.length) {
            result.T.a(cell, (byte[])null);
         }

         // Widens the result to the 22 JDBC column names and then maps the type codes at position
         // 4, the `DATA_TYPE` column. The mapping strides by the widened count.
         this.expandColumns(result, columnsColumns, columnsTypes);
         this.mapDataTypes(result, 4);
         if (!switched) {
            while(result.next()) {
            }
         }

         ab found = result;
         return found;
      } finally {
         this.restoreCatalog(catalog, currentCatalog);
      }
   }

   public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
      String currentCatalog = this.connection.getCatalog();
      boolean switched = true;
      ab result = null;

      try {
         switched = this.query(catalog, currentCatalog);
         if (switched) {
            catalog = catalog;
         } else {
            catalog = null;
         }

         ao sql = new ao("exec sp_column_privileges");
         String assign = this.connection.bb ? " = N'" : " = '";
         if (table == null) {
            sql.a(" @table_name = null");
         } else {
            sql.a(" @table_name").a(assign).a(escapeLiteral(table)).a('\'');
         }

         if (schema != null) {
            sql.a(", @table_owner").a(assign).a(escapeLiteral(schema)).a('\'');
         }

         if (catalog != null) {
            sql.a(", @table_qualifier").a(assign).a(escapeLiteral(catalog)).a('\'');
         }

         if (columnNamePattern != null) {
            sql.a(", @column_name").a(assign).a(escapeLiteral(columnNamePattern)).a('\'');
         }

         // Keeps the server's labels except the first two, which become `TABLE_CAT` and
         // `TABLE_SCHEM`.
         result = this.query(sql);
         result.Q.d[0] = "TABLE_CAT";
         result.Q.d[1] = "TABLE_SCHEM";
         if (!switched) {
            while(result.next()) {
            }
         }

         ab found = result;
         return found;
      } finally {
         this.restoreCatalog(catalog, currentCatalog);
      }
   }

   public ResultSet getCatalogs() throws SQLException {
      // Lists database names from the master catalog, ordered by name, with no catalog switch
      // involved.
      return this.query("SELECT name AS TABLE_CAT FROM master.dbo.sysdatabases order by name");
   }

   public String getCatalogTerm() throws SQLException {
      return "database";
   }

   public String getCatalogSeparator() throws SQLException {
      return ".";
   }

   public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
      String currentCatalog = this.connection.getCatalog();
      boolean switched = true;
      ab result = null;

      try {
         switched = this.query(catalog, currentCatalog);
         if (switched) {
            catalog = catalog;
         } else {
            catalog = null;
         }

         // The fixed part ends in a comma, so `@table_name` is written unconditionally, as a value
         // or as null, to keep the SQL well formed.
         ao sql = new ao("exec sp_special_columns @ODBCVer=3, @col_type = 'R',");
         String assign = this.connection.bb ? " = N'" : " = '";
         String tableParam = " @table_name";
         String ownerParam = " @table_owner";
         String qualifierParam = " @table_qualifier";
         if (table == null) {
            sql.a(tableParam).a(" = null");
         } else {
            sql.a(tableParam).a(assign).a(new StringBuffer().append(escapeLiteral(table)).append('\'').toString());
         }

         if (schema != null) {
            sql.a(',').a(ownerParam).a(assign).a(new StringBuffer().append(escapeLiteral(schema)).append('\'').toString());
         }

         if (catalog != null) {
            sql.a(',').a(qualifierParam).a(assign).a(new StringBuffer().append(escapeLiteral(catalog)).append('\'').toString());
         }

         // Any non-zero scope adds `@scope = 'T'`, and scope 0 leaves the procedure's default.
         if (scope != 0) {
            sql.a(", @scope = 'T'");
         }

         // The flag always writes one of two letters. True gives 'U' and false gives 'O'.
         if (nullable) {
            sql.a(", @nullable = 'U'");
         } else {
            sql.a(", @nullable = 'O'");
         }

         result = this.query(sql);
         // Renames the same three positions as `getVersionColumns`, since both read
         // `sp_special_columns` output.
         result.Q.d[4] = "COLUMN_SIZE";
         result.Q.d[5] = "BUFFER_LENGTH";
         result.Q.d[6] = "DECIMAL_DIGITS";
         if (!switched) {
            while(result.next()) {
            }
         }

         ab found = result;
         return found;
      } finally {
         this.restoreCatalog(catalog, currentCatalog);
      }
   }

   public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
      return false;
   }

   public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
      return false;
   }

   public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
      return false;
   }

   public boolean allTablesAreSelectable() throws SQLException {
      return true;
   }

   public boolean allProceduresAreCallable() throws SQLException {
      return true;
   }

   private int maxIdentifierLength() {
      // The `connection.bb` flag also chooses between N' and plain quotes in the catalog calls.
      // Here it selects 128 or 30 as the limit for every identifier-length method.
      return this.connection.bb ? 128 : 30;
   }

   public boolean supportsResultSetType(int type) throws SQLException {
      // Accepts codes 1003 through 1006 inclusive. In JDBC, 1003, 1004 and 1005 are forward-only,
      // scroll-insensitive and scroll-sensitive.
      return type >= 1003 && 1006 >= type;
   }

   public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
      if (!this.supportsResultSetType(type)) {
         return false;
      } else if (concurrency >= 1007 && 1010 >= concurrency) {
         // For a type in range, concurrency codes 1007 to 1010 pass, except that type 1004 allows
         // only 1007 (`CONCUR_READ_ONLY`). So (1004, 1008) gives false and (1005, 1008) gives
         // true.
         return type != 1004 || concurrency == 1007;
      } else {
         return false;
      }
   }

   public boolean ownUpdatesAreVisible(int type) throws SQLException {
      return true;
   }

   public boolean ownDeletesAreVisible(int type) throws SQLException {
      return true;
   }

   public boolean ownInsertsAreVisible(int type) throws SQLException {
      return true;
   }

   public boolean othersUpdatesAreVisible(int type) throws SQLException {
      // Type 1004 (scroll-insensitive) is the only type that reports others' updates as not
      // visible, and the deletes answer below follows the same split.
      switch (type) {
         case 1004:
            return false;
         default:
            return true;
      }
   }

   public boolean othersDeletesAreVisible(int type) throws SQLException {
      switch (type) {
         case 1004:
            return false;
         default:
            return true;
      }
   }

   /**
    * Other sessions' inserts are reported visible only for type code 1006.
    */
   public boolean othersInsertsAreVisible(int type) throws SQLException {
      switch (type) {
         case 1006:
            return true;
         default:
            return false;
      }
   }

   public boolean updatesAreDetected(int type) throws SQLException {
      return false;
   }

   public boolean deletesAreDetected(int type) throws SQLException {
      return true;
   }

   public boolean insertsAreDetected(int type) throws SQLException {
      return false;
   }

   public boolean supportsBatchUpdates() throws SQLException {
      return true;
   }

   public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
      // `WHERE 1=0` makes the query return the seven labelled columns with no rows, whatever
      // arguments are given.
      return this.query("SELECT '' TYPE_CAT, '' TYPE_SCHEM, '' TYPE_NAME, '' CLASS_NAME, '' DATA_TYPE, '' REMARKS, '' BASE_TYPE WHERE 1=0");
   }

   public Connection getConnection() throws SQLException {
      return this.connection;
   }

   /**
    * Gets an `af` from `TdsDriver.a` for this connection, runs `c` with the value `connection.a`
    * builds from the SQL text, and casts the returned object to `ab`.
    */
   protected ab query(String sql) throws SQLException {
      return (ab)TdsDriver.a.a(this.connection).c(this.connection.a(sql));
   }

   /**
    * The same path as the `String` overload, except that the `ao` is turned into text with
    * `toString`. That text is passed to `connection.a` together with the statement and false, and
    * the call's result is wrapped by `connection.a` again.
    */
   protected ab query(ao sql) throws SQLException {
      af statement = TdsDriver.a.a(this.connection);
      return (ab)statement.c(this.connection.a(this.connection.a(sql.toString(), statement, false)));
   }

   // doubles single quotes so the value can be placed inside a quoted SQL literal
   private static String escapeLiteral(String value) {
      // Null passes through as null, and "O'Brien" becomes "O''Brien". Callers add the surrounding
      // quotes themselves.
      return value == null ? null : value.replace("'", "''");
   }

   // appends one empty column to the result set metadata and row data
   private void expandColumns(ab result) {
      // Seven parallel arrays in `result.Q` are widened together, so every per-column array keeps
      // the same length. The new last slot is null in the names array and 0 in each int array.
      int count = result.Q.d.length;
      String[] names = new String[count + 1];
      int[] types = new int[count + 1];
      int[] meta1 = new int[count + 1];
      int[] meta2 = new int[count + 1];
      int[] meta3 = new int[count + 1];
      int[] meta4 = new int[count + 1];
      int[] meta5 = new int[count + 1];
      System.arraycopy(result.Q.d, 0, names, 0, count);
      System.arraycopy(result.Q.g, 0, types, 0, count);
      System.arraycopy(result.Q.a, 0, meta1, 0, count);
      System.arraycopy(result.Q.h, 0, meta2, 0, count);
      System.arraycopy(result.Q.b, 0, meta3, 0, count);
      System.arraycopy(result.Q.c, 0, meta4, 0, count);
      System.arraycopy(result.Q.f, 0, meta5, 0, count);
      // `T.d` gets the old column count before the widened arrays are installed, which is the
      // index of the new column.
      result.T.d(count);
      result.Q.d = names;
      result.Q.g = types;
      result.Q.a = meta1;
      result.Q.h = meta2;
      result.Q.b = meta3;
      result.Q.c = meta4;
      result.Q.f = meta5;
      // `result.e` is refreshed from `T.b()` after the change to `T`.
      result.e = result.T.b();
   }

   // switches to the requested catalog; returns false if that fails
   protected boolean query(String catalog, String currentCatalog) {
      // No switch is needed when the catalog is null, a wildcard ("*" or "%"), or the current one
      // compared ignoring case, and each of these returns true. Any exception from `setCatalog` is
      // swallowed and reported as false.
      if (null != catalog && !catalog.equals("*") && !catalog.equals("%") && !catalog.equalsIgnoreCase(currentCatalog)) {
         try {
            this.connection.setCatalog(catalog);
            return true;
         } catch (Exception e) {
            return false;
         }
      } else {
         return true;
      }
   }

   /**
    * Uses the same test as the switching `query` overload, so it resets only when a switch was
    * attempted. Callers pass a null catalog after a failed switch, which skips this entirely.
    */
   protected void restoreCatalog(String catalog, String currentCatalog) throws SQLException {
      if (null != catalog && !catalog.equals("*") && !catalog.equals("%") && !catalog.equalsIgnoreCase(currentCatalog)) {
         this.connection.setCatalog(currentCatalog);
      }

   }

   // renames the leading columns and adds any columns the server did not return
   private void expandColumns(ab result, String[] names, int[] types) {
      // `count` is the server's column count, taken once. Each index at or past it adds exactly
      // one column, so the arrays grow to match. With 8 server columns and 10 names, indices 8 and
      // 9 each add one.
      int count = result.Q.d.length;

      for(int index = 0; index < names.length; ++index) {
         if (count <= index) {
            this.expandColumns(result);
            // Only added columns take their type code from `types`. Columns the server returned
            // keep their own codes, and any columns past `names.length` keep their server labels.
            result.Q.g[index] = types[index];
         }

         result.Q.d[index] = names[index];
      }

   }

   // converts the server data type in the given column of every row through the connection's mapping
   protected void mapDataTypes(ab result, int column) {
      // The stride is the column count at call time, so callers that add columns must do so first.
      // For 22 columns and column 4, the cells visited are 4, 26, 48 and so on.
      int count = result.Q.d.length;
      int row = 0;
      ab.a data = result.T;

      int cell;
      while((cell = count * row + column) <= data.b()) {
         // The cell value is cast to an int server type code and passed through `connection.d`.
         // The cell is rewritten only when the mapping changes it.
         int serverType = (int)data.h(cell);
         int mappedType = this.connection.d(serverType);
         if (serverType != mappedType) {
            byte[] bytes = new byte[2];
            // The new code is stored as two bytes, low byte first. 0x0102 becomes {0x02, 0x01},
            // and only the low 16 bits of the mapped value are kept.
            bytes[0] = (byte)mappedType;
            bytes[1] = (byte)(mappedType >> 8);
            data.a(cell, bytes);
         }

         ++row;
      }

   }
}
