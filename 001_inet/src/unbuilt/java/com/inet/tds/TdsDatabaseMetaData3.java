/*
 * Answers JDBC DatabaseMetaData questions for a TDS connection. Most capability methods return
 * fixed values, while the catalog queries build exec calls to server system procedures such as
 * sp_tables, sp_columns and sp_fkeys, or plain SELECTs, and run them through executeQuery. String
 * arguments are quoted with escapeSql and sent as N'...' literals when connection.unicode is set.
 * Queries that take a catalog call trySetCatalog to switch the connection's current catalog and
 * undo it in a finally block with restoreCatalog, so the connection's catalog is shared state that
 * must be restored on every exit path. The returned ColumnInfo is then edited in place: columns
 * are renamed, missing ones are appended by addColumns, and type codes are rewritten by
 * convertColumn before the result reaches the caller.
 */
package com.inet.tds;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Abstract, so concrete metadata classes extend it. The fixed answers below describe the server's
 * SQL dialect, and every query method runs on the connection passed to the constructor.
 */
public abstract class TdsDatabaseMetaData3
  implements DatabaseMetaData
{
  /**
   * Read only by the driver name and version answers.
   */
  private TdsDriver driver;
  /**
   * Protected so subclasses reach the same connection. Queries here also read its unicode,
   * properties and statementPooling fields and switch its current catalog.
   */
  protected TdsConnection connection;
  
  /**
   * Package-private, so only code in com.inet.tds creates instances; both references are kept for
   * the object's lifetime.
   */
  TdsDatabaseMetaData3(TdsDriver tdsDriver, TdsConnection tdsConnection)
  {
    driver = tdsDriver;
    connection = tdsConnection;
  }
  
  public boolean usesLocalFiles()
  {
    return false;
  }
  
  public boolean usesLocalFilePerTable()
  {
    return false;
  }
  
  public boolean supportsUnionAll()
  {
    return true;
  }
  
  public boolean supportsUnion()
  {
    return true;
  }
  
  public boolean supportsTransactions()
  {
    return true;
  }
  
  /**
   * Accepts exactly the five java.sql.Connection isolation constants: 0 none, 1 read uncommitted,
   * 2 read committed, 4 repeatable read and 8 serializable. Any other value, for example 16,
   * returns false.
   */
  public boolean supportsTransactionIsolationLevel(int level)
  {
    switch (level)
    {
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
  
  public boolean supportsTableCorrelationNames()
  {
    return true;
  }
  
  public boolean supportsSubqueriesInQuantifieds()
  {
    return true;
  }
  
  public boolean supportsSubqueriesInIns()
  {
    return true;
  }
  
  public boolean supportsSubqueriesInExists()
  {
    return true;
  }
  
  public boolean supportsSubqueriesInComparisons()
  {
    return true;
  }
  
  public boolean supportsStoredProcedures()
  {
    return true;
  }
  
  public boolean supportsSelectForUpdate()
  {
    return true;
  }
  
  public boolean supportsSchemasInTableDefinitions()
  {
    return true;
  }
  
  public boolean supportsSchemasInProcedureCalls()
  {
    return true;
  }
  
  public boolean supportsSchemasInPrivilegeDefinitions()
  {
    return true;
  }
  
  public boolean supportsSchemasInIndexDefinitions()
  {
    return true;
  }
  
  public boolean supportsSchemasInDataManipulation()
  {
    return true;
  }
  
  public boolean supportsPositionedUpdate()
  {
    return true;
  }
  
  public boolean supportsPositionedDelete()
  {
    return true;
  }
  
  public boolean supportsOuterJoins()
  {
    return true;
  }
  
  public boolean supportsOrderByUnrelated()
  {
    return true;
  }
  
  public boolean supportsOpenStatementsAcrossRollback()
  {
    return true;
  }
  
  public boolean supportsOpenStatementsAcrossCommit()
  {
    return true;
  }
  
  public boolean supportsOpenCursorsAcrossRollback()
  {
    return true;
  }
  
  public boolean supportsOpenCursorsAcrossCommit()
  {
    return true;
  }
  
  public boolean supportsNonNullableColumns()
  {
    return true;
  }
  
  public boolean supportsMultipleTransactions()
  {
    return true;
  }
  
  public boolean supportsMultipleResultSets()
  {
    return true;
  }
  
  public boolean supportsMixedCaseQuotedIdentifiers()
  {
    return true;
  }
  
  /**
   * Unquoted identifiers are reported as stored in mixed case (storesMixedCaseIdentifiers) but not
   * as case-sensitive, so names that differ only in case are reported as the same name.
   */
  public boolean supportsMixedCaseIdentifiers()
  {
    return false;
  }
  
  public boolean supportsMinimumSQLGrammar()
  {
    return true;
  }
  
  public boolean supportsLimitedOuterJoins()
  {
    return true;
  }
  
  public boolean supportsLikeEscapeClause()
  {
    return true;
  }
  
  public boolean supportsIntegrityEnhancementFacility()
  {
    return true;
  }
  
  public boolean supportsGroupByUnrelated()
  {
    return true;
  }
  
  public boolean supportsGroupByBeyondSelect()
  {
    return false;
  }
  
  public boolean supportsGroupBy()
  {
    return true;
  }
  
  public boolean supportsFullOuterJoins()
  {
    return true;
  }
  
  public boolean supportsExtendedSQLGrammar()
  {
    return false;
  }
  
  public boolean supportsExpressionsInOrderBy()
  {
    return true;
  }
  
  public boolean supportsDifferentTableCorrelationNames()
  {
    return false;
  }
  
  public boolean supportsDataManipulationTransactionsOnly()
  {
    return false;
  }
  
  public boolean supportsDataDefinitionAndDataManipulationTransactions()
  {
    return true;
  }
  
  public boolean supportsCorrelatedSubqueries()
  {
    return true;
  }
  
  public boolean supportsCoreSQLGrammar()
  {
    return true;
  }
  
  public boolean supportsConvert()
  {
    return true;
  }
  
  /**
   * Reports every pair of type codes as convertible, whatever fromType and toType are.
   */
  public boolean supportsConvert(int fromType, int toType)
  {
    return true;
  }
  
  public boolean supportsColumnAliasing()
  {
    return true;
  }
  
  public boolean supportsCatalogsInTableDefinitions()
  {
    return false;
  }
  
  public boolean supportsCatalogsInProcedureCalls()
  {
    return false;
  }
  
  public boolean supportsCatalogsInPrivilegeDefinitions()
  {
    return true;
  }
  
  public boolean supportsCatalogsInIndexDefinitions()
  {
    return true;
  }
  
  public boolean supportsCatalogsInDataManipulation()
  {
    return true;
  }
  
  public boolean supportsAlterTableWithDropColumn()
  {
    return false;
  }
  
  public boolean supportsAlterTableWithAddColumn()
  {
    return true;
  }
  
  public boolean supportsANSI92IntermediateSQL()
  {
    return false;
  }
  
  public boolean supportsANSI92FullSQL()
  {
    return false;
  }
  
  public boolean supportsANSI92EntryLevelSQL()
  {
    return true;
  }
  
  public boolean storesUpperCaseQuotedIdentifiers()
  {
    return false;
  }
  
  public boolean storesUpperCaseIdentifiers()
  {
    return false;
  }
  
  public boolean storesMixedCaseQuotedIdentifiers()
  {
    return true;
  }
  
  public boolean storesMixedCaseIdentifiers()
  {
    return true;
  }
  
  public boolean storesLowerCaseQuotedIdentifiers()
  {
    return false;
  }
  
  public boolean storesLowerCaseIdentifiers()
  {
    return false;
  }
  
  /**
   * Of the four null-sorting answers, only this one is true.
   */
  public boolean nullsAreSortedLow()
  {
    return true;
  }
  
  public boolean nullsAreSortedHigh()
  {
    return false;
  }
  
  public boolean nullsAreSortedAtStart()
  {
    return false;
  }
  
  public boolean nullsAreSortedAtEnd()
  {
    return false;
  }
  
  public boolean nullPlusNonNullIsNull()
  {
    return true;
  }
  
  public boolean isReadOnly()
  {
    return false;
  }
  
  public boolean isCatalogAtStart()
  {
    return true;
  }
  
  /**
   * Server product name and version parts. Nothing in this class assigns them. They feed
   * getDatabaseProductName, getDatabaseProductVersion and the major/minor getters, and getSchemas
   * picks its query by databaseMajorVersion.
   */
  String productName;
  int databaseMajorVersion;
  int databaseMinorVersion;
  int databasePatchVersion;
  /**
   * Per-result column name lists paired with type-code lists: entry i of a name array belongs with
   * entry i of the type array for the same result.
   */
  private static String[] tablePrivilegeNames;
  private static String[] columnPrivilegeNames;
  private static String[] schemaNames;
  private static String[] typeInfoNames;
  private static String[] importedKeyNames;
  private static String[] primaryKeyNames;
  private static String[] procedureColumnNames;
  private static String[] bestRowNames;
  private static String[] versionColumnNames;
  private static String[] indexInfoNames;
  private static String[] udtNames;
  private static String[] columnNames;
  private static String[] procedureColumnNamesExtended;
  private static String[] exportedKeyNames;
  private static String[] tableTypeNames;
  private static String[] attributeNames;
  private static int[] attributeTypes;
  private static int[] columnPrivilegeTypes;
  private static int[] schemaTypes;
  private static int[] typeInfoTypes;
  private static int[] importedKeyTypes;
  private static int[] primaryKeyTypes;
  private static int[] procedureColumnTypes;
  private static int[] bestRowTypes;
  private static int[] versionColumnTypes;
  private static int[] indexInfoTypes;
  private static int[] udtTypes;
  private static int[] columnTypes;
  private static int[] procedureColumnTypesExtended;
  private static int[] exportedKeyTypes;
  private static int[] tableTypes;
  private static int[] tablePrivilegeTypes;
  
  /**
   * Fills the column tables once, at class load. The arrays kept in fields feed addColumns for the
   * table, procedure, extended procedure-column and column results. Each of those name arrays has
   * the same length as its type array, which addColumns needs because it indexes types by name
   * position.
   */
  static
  {
    String[] tablePrivilegeColumns = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE" };
    String[] columnPrivilegeColumns = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE" };
    String[] schemaColumns = { "TABLE_SCHEM", "TABLE_CATALOG" };
    String[] typeInfoColumns = { "TYPE_NAME", "DATA_TYPE", "PRECISION", "LITERAL_PREFIX", "LITERAL_SUFFIX", "CREATE_PARAMS", "NULLABLE", "CASE_SENSITIVE", "SEARCHABLE", "UNSIGNED_ATTRIBUTE", "FIXED_PREC_SCALE", "AUTO_INCREMENT", "LOCAL_TYPE_NAME", "MINIMUM_SCALE", "MAXIMUM_SCALE", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "NUM_PREC_RADIX" };
    String[] importedKeyColumns = { "PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_CAT", "FKTABLE_SCHEM", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "UPDATE_RULE", "DELETE_RULE", "FK_NAME", "PK_NAME", "DEFERRABILITY" };
    String[] primaryKeyColumns = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME" };
    // Positions 3 to 5 hold placeholder names for the three reserved columns so that REMARKS,
    // PROCEDURE_TYPE and SPECIFIC_NAME line up with the result. Nine names pair with nine type
    // codes.
    procedureColumnNames = new String[] { "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "reserved for future use 1", "reserved for future use 2", "reserved for future use 3", "REMARKS", "PROCEDURE_TYPE", "SPECIFIC_NAME" };
    String[] bestRowColumns = { "SCOPE", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "PSEUDO_COLUMN" };
    String[] versionColumnColumns = { "SCOPE", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "PSEUDO_COLUMN" };
    String[] indexInfoColumns = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "NON_UNIQUE", "INDEX_QUALIFIER", "INDEX_NAME", "TYPE", "ORDINAL_POSITION", "COLUMN_NAME", "ASC_OR_DESC", "CARDINALITY", "PAGES", "FILTER_CONDITION" };
    String[] udtColumns = { "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "CLASS_NAME", "DATA_TYPE", "REMARKS", "BASE_TYPE" };
    // Twenty-two names paired with columnTypes. Index 4 is DATA_TYPE, which getColumns passes to
    // convertColumn. Index 18 is the column that getColumns clears before renaming.
    columnNames = new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE" };
    // Twenty names. Index 5 is DATA_TYPE, the column that getProcedureColumns rewrites through
    // convertColumn.
    procedureColumnNamesExtended = new String[] { "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME", "PRECISION", "LENGTH", "SCALE", "RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SPECIFIC_NAME" };
    String[] exportedKeyColumns = { "PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_CAT", "FKTABLE_SCHEM", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "UPDATE_RULE", "DELETE_RULE", "FK_NAME", "PK_NAME", "DEFERRABILITY" };
    // Ten names for getTables, all paired with one type code in tableTypes.
    tableTypeNames = new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION" };
    String[] attributeColumns = { "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "ATTR_NAME", "DATA_TYPE", "ATTR_TYPE_NAME", "ATTR_SIZE", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "ATTR_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE" };
    int[] attributeColumnTypes = { 39, 39, 39, 39, 56, 39, 56, 56, 56, 56, 39, 39, 56, 56, 56, 56, 39, 39, 39, 39, 52 };
    int[] columnPrivilegeColumnTypes = { 39, 39, 39, 39, 39, 39, 39, 39 };
    int[] schemaColumnTypes = { 39, 39 };
    int[] typeInfoColumnTypes = { 39, 52, 56, 39, 39, 39, 52, 50, 52, 50, 50, 50, 39, 52, 52, 56, 56, 56 };
    int[] importedKeyColumnTypes = { 39, 39, 39, 39, 39, 39, 39, 39, 52, 52, 52, 39, 39, 52 };
    int[] primaryKeyColumnTypes = { 39, 39, 39, 39, 52, 39 };
    procedureColumnTypes = new int[] { 39, 39, 39, 39, 39, 39, 39, 52, 39 };
    int[] bestRowColumnTypes = { 52, 39, 56, 39, 56, 56, 52, 52 };
    int[] versionColumnColumnTypes = { 52, 39, 56, 39, 56, 56, 52, 52 };
    int[] indexInfoColumnTypes = { 39, 39, 39, 50, 39, 39, 52, 52, 39, 39, 56, 56, 39 };
    int[] udtColumnTypes = { 39, 39, 39, 39, 56, 39, 52 };
    columnTypes = new int[] { 39, 39, 39, 39, 56, 39, 56, 39, 56, 56, 56, 39, 39, 56, 56, 56, 56, 39, 39, 39, 39, 52 };
    procedureColumnTypesExtended = new int[] { 39, 39, 39, 39, 52, 52, 39, 56, 56, 52, 52, 52, 39, 39, 56, 56, 56, 56, 39, 39 };
    int[] exportedKeyColumnTypes = { 39, 39, 39, 39, 39, 39, 39, 39, 52, 52, 52, 39, 39, 52 };
    tableTypes = new int[] { 39, 39, 39, 39, 39, 39, 39, 39, 39, 39 };
    int[] tablePrivilegeColumnTypes = { 39, 39, 39, 39, 39, 39, 39 };
  }
  
  public ResultSet getVersionColumns(String catalogP, String schemaP, String tableP)
    throws SQLException
  {
    // Remembered before any switch so that the finally block can restore it.
    String currentCatalog = connection.getCatalog();
    try
    {
      // isSame is false only when the switch to catalogP threw. catalogP then becomes null, which
      // drops the @table_qualifier argument and makes restoreCatalog do nothing, since no switch
      // took place.
      boolean isSame = trySetCatalog(catalogP, currentCatalog);
      catalogP = isSame ? catalogP : null;
      // Opening of every string argument. With unicode on, values go out as N'...' literals:
      // tableP "Orders" becomes @table_name = N'Orders'. The closing quote is appended after each
      // value.
      String equals = connection.unicode ? " = N'" : " = '";
      String tableName = " @table_name";
      String tableOwner = " @table_owner";
      String qualifier = " @table_qualifier";
      // With table Orders and no schema or catalog, the text reads exec sp_special_columns
      // @ODBCVer=3, @table_name = 'Orders', @col_type= 'V', @scope ='T', @nullable = 'U'.
      SqlBuilder cmd = new SqlBuilder("exec sp_special_columns @ODBCVer=3,").append(tableName).append(equals).append(escapeSql(tableP)).append('\'');
      if (schemaP != null) {
        cmd.append(',').append(tableOwner).append(equals).append(escapeSql(schemaP)).append('\'');
      }
      if (catalogP != null) {
        cmd.append(',').append(qualifier).append(equals).append(escapeSql(catalogP)).append('\'');
      }
      cmd.append(", @col_type= 'V', @scope ='T', @nullable = 'U'");
      ColumnInfo ret = executeQuery(cmd);
      // Renames result columns 4 to 6 to their JDBC names. The positions rely on the procedure's
      // column order.
      ret.columns.names[4] = "COLUMN_SIZE";
      ret.columns.names[5] = "BUFFER_LENGTH";
      ret.columns.names[6] = "DECIMAL_DIGITS";
      // When the catalog switch failed, the rows are read to the end. The result returned is
      // positioned after its last row, so a caller's next() loop sees nothing instead of rows from
      // the current catalog.
      if (!isSame) {
        while (ret.next()) {}
      }
      return ret;
    }
    finally
    {
      // Runs on every exit, including an exception from the query. After a failed switch, catalogP
      // is null and this is a no-op.
      restoreCatalog(catalogP, currentCatalog);
    }
  }
  
  public String getUserName()
    throws SQLException
  {
    // One next() moves onto the single row before getString reads its first column.
    ColumnInfo result = executeQuery("SELECT USER_NAME()");
    result.next();
    return result.getString(1);
  }
  
  public String getURL()
  {
    // Returns the value stored under "url" in the connection properties, or null when that key is
    // absent.
    return connection.properties.getProperty("url");
  }
  
  public ResultSet getTypeInfo()
    throws SQLException
  {
    // Column 10 is renamed to FIXED_PREC_SCALE. Column 1, DATA_TYPE, is remapped row by row
    // through connection.mapSqlType by convertColumn.
    ColumnInfo ret = executeQuery("sp_datatype_info @ODBCVer=3");
    ret.columns.names[10] = "FIXED_PREC_SCALE";
    convertColumn(ret, 1);
    return ret;
  }
  
  public String getTimeDateFunctions()
  {
    String ret = "CURDATE,CURTIME,DAYNAME,DAYOFMONTH,DAYOFWEEK,DAYOFYEAR,HOUR,MINUTE,MONTH,MONTHNAME,NOW,QUARTER,SECOND,TIMESTAMPADD,TIMESTAMPDIFF,WEEK,YEAR";
    return ret;
  }
  
  /**
   * Runs sp_tables, then renames and widens the result to the ten tableTypeNames columns. A null
   * tableP is sent as an explicit null argument.
   */
  public ResultSet getTables(String catalogP, String schemaP, String tableP, String[] types)
    throws SQLException
  {
    String currentCatalog = connection.getCatalog();
    try
    {
      boolean isSame = trySetCatalog(catalogP, currentCatalog);
      catalogP = isSame ? catalogP : null;
      SqlBuilder sp_tables = new SqlBuilder("exec sp_tables");
      String equals = connection.unicode ? " = N'" : " = '";
      if (tableP != null) {
        sp_tables.append("  @table_name ").append(equals).append(escapeSql(tableP)).append('\'');
      } else {
        sp_tables.append("  @table_name = null");
      }
      if (schemaP != null) {
        sp_tables.append(", @table_owner").append(equals).append(escapeSql(schemaP)).append('\'');
      }
      if (catalogP != null) {
        sp_tables.append(", @table_qualifier ").append(equals).append(escapeSql(catalogP)).append('\'');
      }
      // A null or empty types array leaves out @table_type completely, so no type filter is
      // passed.
      if ((types != null) && (types.length > 0))
      {
        // For types TABLE and VIEW this builds @table_type = '''TABLE'',''VIEW'''. escapeSql is
        // applied twice because each value is quoted inside the outer literal, so one quote in a
        // type name becomes four.
        sp_tables.append(",  @table_type = '");
        for (int i = 0; i < types.length; i++)
        {
          // each type sits in a literal nested inside another literal
          sp_tables.append("''").append(escapeSql(escapeSql(types[i]))).append("''");
          if (i != types.length - 1) {
            sp_tables.append(',');
          }
        }
        sp_tables.append('\'');
      }
      ColumnInfo result = executeQuery(sp_tables);
      
      // Sets all ten JDBC names and appends any of the ten that the procedure did not return,
      // typed from tableTypes.
      addColumns(result, tableTypeNames, tableTypes);
      if (!isSame) {
        while (result.next()) {}
      }
      return result;
    }
    finally
    {
      restoreCatalog(catalogP, currentCatalog);
    }
  }
  
  public ResultSet getTableTypes()
    throws SQLException
  {
    // UNION without ALL joins three one-row SELECTs. The alias on the first SELECT names the
    // single column TABLE_TYPE for the whole result.
    String cmd = "SELECT 'VIEW' 'TABLE_TYPE' UNION SELECT 'TABLE' " + "UNION SELECT 'SYSTEM TABLE'";
    ColumnInfo ret = executeQuery(cmd);
    return ret;
  }
  
  /**
   * Runs sp_table_privileges and renames only the first two columns; the rest keep the names the
   * procedure gives them.
   */
  public ResultSet getTablePrivileges(String catalogP, String schemaP, String tableP)
    throws SQLException
  {
    String currentCatalog = connection.getCatalog();
    try
    {
      boolean isSame = trySetCatalog(catalogP, currentCatalog);
      catalogP = isSame ? catalogP : null;
      SqlBuilder sp_table_privileges = new SqlBuilder("exec sp_table_privileges");
      String equals = connection.unicode ? " = N'" : " = '";
      String tableName = " @table_name";
      String tableOwner = " @table_owner";
      String qualifier = " @table_qualifier";
      // A null table is sent as a literal null argument rather than being left out.
      if (tableP == null) {
        sp_table_privileges.append(tableName).append(" = null");
      } else {
        sp_table_privileges.append(tableName).append(equals).append(escapeSql(tableP)).append('\'');
      }
      if (schemaP != null) {
        sp_table_privileges.append(',').append(tableOwner).append(equals).append(escapeSql(schemaP)).append('\'');
      }
      if (catalogP != null) {
        sp_table_privileges.append(',').append(qualifier).append(equals).append(escapeSql(catalogP)).append('\'');
      }
      ColumnInfo result = executeQuery(sp_table_privileges);
      result.columns.names[0] = "TABLE_CAT";
      result.columns.names[1] = "TABLE_SCHEM";
      if (!isSame) {
        while (result.next()) {}
      }
      return result;
    }
    finally
    {
      restoreCatalog(catalogP, currentCatalog);
    }
  }
  
  public String getSystemFunctions()
  {
    String ret = "DATABASE,IFNULL,USER";
    return ret;
  }
  
  public String getStringFunctions()
  {
    String ret = "ASCII,CHAR,CONCAT,DIFFERENCE,INSERT,LCASE,LEFT,LENGTH,LOCATE,LTRIM,REPEAT,REPLACE,RIGHT,RTRIM,SOUNDEX,SPACE,SUBSTRING,UCASE";
    return ret;
  }
  
  public String getSearchStringEscape()
  {
    return "\u9264";
  }
  
  public ResultSet getSchemas()
    throws SQLException
  {
    String where;
    // From major version 7 on, sysusers rows are filtered on a non-null sid; earlier versions
    // filter on suid. TABLE_CATALOG is always an empty string, and rows are ordered by name.
    if (databaseMajorVersion >= 7) {
      where = new StringBuffer().append("select sysusers.name 'TABLE_SCHEM', '' ").append("'TABLE_CATALOG' from sysusers where not sid is null order by sysusers.name").toString();
    } else {
      where = new StringBuffer().append("select sysusers.name 'TABLE_SCHEM', '' ").append("'TABLE_CATALOG' from sysusers where not suid is null order by sysusers.name").toString();
    }
    ColumnInfo result = executeQuery(where);
    return result;
  }
  
  public String getSchemaTerm()
  {
    // Matches the owner-named parameters (@table_owner, @sp_owner) that the schema arguments are
    // bound to.
    return "owner";
  }
  
  /**
   * Comma-separated list of words reported as keywords beyond the SQL standard ones.
   */
  public String getSQLKeywords()
  {
    String ret = "backup,break,browse,bulk,checkpoint,clustered,compute,contains,containstable,database,dbcc,deny,disk,distributed,dummy,dump,errlvl,exit,file,fillfactor,freetext,freetexttable,function,holdlock,identity_insert,identitycol,index,kill,lineno,load,nocheck,nonclustered,offsets,opendatasource,openquery,openrowset,openxml,over,percent,plan,print,proc,raiserror,readtext,reconfigure,replication,restore,rowcount,rowguidcol,rule,save,setuser,shutdown,statistics,textsize,top,tran,truncate,tsequal,updatetext,use,waitfor,writetext";
    return ret;
  }
  
  /**
   * Runs sp_stored_procedures with only the filters that are given, then renames the result to the
   * nine procedureColumnNames.
   */
  public ResultSet getProcedures(String catalogP, String schemaP, String procedureP)
    throws SQLException
  {
    String currentCatalog = connection.getCatalog();
    try
    {
      boolean isSame = trySetCatalog(catalogP, currentCatalog);
      catalogP = isSame ? catalogP : null;
      // true means no argument has been written yet, so the next argument needs no leading comma.
      boolean hasVal = true;
      SqlBuilder functionsSql = new SqlBuilder("exec sp_stored_procedures");
      String equals = connection.unicode ? " = N'" : " = '";
      if (procedureP != null)
      {
        // With only procedure p and catalog c, the text is exec sp_stored_procedures @sp_name =
        // 'p', @sp_qualifier = 'c'. With only a schema, the owner argument has no comma before it.
        functionsSql.append(" @sp_name").append(equals).append(escapeSql(procedureP)).append('\'');
        hasVal = false;
      }
      if (schemaP != null)
      {
        if (!hasVal) {
          functionsSql.append(',');
        }
        functionsSql.append(" @sp_owner").append(equals).append(escapeSql(schemaP)).append('\'');
        hasVal = false;
      }
      if (catalogP != null)
      {
        if (!hasVal) {
          functionsSql.append(',');
        }
        functionsSql.append(" @sp_qualifier").append(equals).append(escapeSql(catalogP)).append('\'');
      }
      ColumnInfo result = executeQuery(functionsSql);
      // Positions 3 to 5 receive the reserved placeholder names. If the procedure returned only
      // eight columns, SPECIFIC_NAME is appended with the ninth type code.
      addColumns(result, procedureColumnNames, procedureColumnTypes);
      if (!isSame) {
        while (result.next()) {}
      }
      return result;
    }
    finally
    {
      restoreCatalog(catalogP, currentCatalog);
    }
  }
  
  public String getProcedureTerm()
  {
    return "stored procedure";
  }
  
  public ResultSet getProcedureColumns(String catalogP, String schemaP, String procedureP, String columnP)
    throws SQLException
  {
    String currentCatalog = connection.getCatalog();
    try
    {
      boolean isSame = trySetCatalog(catalogP, currentCatalog);
      catalogP = isSame ? catalogP : null;
      SqlBuilder sp_sproc_columns = new SqlBuilder("exec sp_sproc_columns @ODBCVer=3,");
      String equals = connection.unicode ? " = N'" : " = '";
      if (procedureP == null) {
        sp_sproc_columns.append("  @procedure_name = null");
      } else {
        sp_sproc_columns.append("  @procedure_name").append(equals).append(escapeSql(procedureP)).append('\'');
      }
      if (schemaP != null) {
        sp_sproc_columns.append(", @procedure_owner").append(equals).append(escapeSql(schemaP)).append('\'');
      }
      if (catalogP != null) {
        sp_sproc_columns.append(", @procedure_qualifier").append(equals).append(escapeSql(catalogP)).append('\'');
      }
      if (columnP != null) {
        sp_sproc_columns.append(", @column_name").append(equals).append(escapeSql(columnP)).append('\'');
      }
      ColumnInfo result = executeQuery(sp_sproc_columns);
      
      addColumns(result, procedureColumnNamesExtended, procedureColumnTypesExtended);
      
      // Runs after addColumns, so convertColumn's row stride counts any appended columns. Column 5
      // is DATA_TYPE.
      convertColumn(result, 5);
      if (!isSame) {
        while (result.next()) {}
      }
      return result;
    }
    finally
    {
      restoreCatalog(catalogP, currentCatalog);
    }
  }
  
  /**
   * Runs sp_pkeys and renames the first two columns to TABLE_CAT and TABLE_SCHEM.
   */
  public ResultSet getPrimaryKeys(String catalogP, String schemaP, String tableP)
    throws SQLException
  {
    String currentCatalog = connection.getCatalog();
    try
    {
      boolean isSame = trySetCatalog(catalogP, currentCatalog);
      catalogP = isSame ? catalogP : null;
      SqlBuilder sp_pkeys = new SqlBuilder("exec sp_pkeys");
      String equals = connection.unicode ? " = N'" : " = '";
      if (tableP == null) {
        sp_pkeys.append(" @table_name = null");
      } else {
        sp_pkeys.append(" @table_name").append(equals).append(escapeSql(tableP)).append('\'');
      }
      if (schemaP != null) {
        sp_pkeys.append(", @table_owner").append(equals).append(escapeSql(schemaP)).append('\'');
      }
      if (catalogP != null) {
        sp_pkeys.append(", @table_qualifier").append(equals).append(escapeSql(catalogP)).append('\'');
      }
      ColumnInfo result = executeQuery(sp_pkeys);
      result.columns.names[0] = "TABLE_CAT";
      result.columns.names[1] = "TABLE_SCHEM";
      if (!isSame) {
        while (result.next()) {}
      }
      return result;
    }
    finally
    {
      restoreCatalog(catalogP, currentCatalog);
    }
  }
  
  public String getNumericFunctions()
  {
    String ret = "ABS,ACOS,ASIN,ATAN,ATAN2,CEILING,COS,COT,DEGREES,EXP,FLOOR,LOG,LOG10,MOD,PI,POWER,RADIANS,RAND,ROUND,SIGN,SIN,SQRT,TAN,TRUNCATE";
    return ret;
  }
  
  /**
   * All the name-length limits come from getMaxIdentifierLength, so they follow
   * connection.unicode: 128 when it is set, 30 when it is not.
   */
  public int getMaxUserNameLength()
  {
    return getMaxIdentifierLength();
  }
  
  /**
   * Under the JDBC contract, 0 means no limit or an unknown one. The same holds for the other
   * getMax methods here that return 0.
   */
  public int getMaxTablesInSelect()
  {
    return 0;
  }
  
  public int getMaxTableNameLength()
  {
    return getMaxIdentifierLength();
  }
  
  public int getMaxStatements()
  {
    return 0;
  }
  
  public int getMaxStatementLength()
  {
    return 0;
  }
  
  public int getMaxSchemaNameLength()
  {
    return getMaxIdentifierLength();
  }
  
  public int getMaxRowSize()
  {
    return 0;
  }
  
  public int getMaxProcedureNameLength()
  {
    return getMaxIdentifierLength();
  }
  
  public int getMaxIndexLength()
  {
    return 0;
  }
  
  public int getMaxCursorNameLength()
  {
    return 18;
  }
  
  public int getMaxConnections()
  {
    return 0;
  }
  
  public int getMaxColumnsInTable()
  {
    return 250;
  }
  
  public int getMaxColumnsInSelect()
  {
    return 0;
  }
  
  public int getMaxColumnsInOrderBy()
  {
    return 16;
  }
  
  public int getMaxColumnsInIndex()
  {
    return 16;
  }
  
  public int getMaxColumnsInGroupBy()
  {
    return 16;
  }
  
  public int getMaxColumnNameLength()
  {
    return getMaxIdentifierLength();
  }
  
  public int getMaxCharLiteralLength()
  {
    return 0;
  }
  
  public int getMaxCatalogNameLength()
  {
    return getMaxIdentifierLength();
  }
  
  public int getMaxBinaryLiteralLength()
  {
    return 0;
  }
  
  public ResultSet getIndexInfo(String catalogP, String schemaP, String tableP, boolean unique, boolean approximate)
    throws SQLException
  {
    String currentCatalog = connection.getCatalog();
    try
    {
      boolean isSame = trySetCatalog(catalogP, currentCatalog);
      catalogP = isSame ? catalogP : null;
      SqlBuilder sp_statistics = new SqlBuilder("exec sp_statistics");
      String equals = connection.unicode ? " = N'" : " = '";
      if (tableP == null) {
        sp_statistics.append(" @table_name = null");
      } else {
        sp_statistics.append(" @table_name").append(equals).append(escapeSql(tableP)).append('\'');
      }
      if (schemaP != null) {
        sp_statistics.append(", @table_owner").append(equals).append(escapeSql(schemaP)).append('\'');
      }
      if (catalogP != null) {
        sp_statistics.append(", @table_qualifier").append(equals).append(escapeSql(catalogP)).append('\'');
      }
      if (unique) {
        sp_statistics.append(", @is_unique = 'Y'");
      }
      ColumnInfo result = executeQuery(sp_statistics);
      // Renames columns 0, 1, 7 and 9 to their JDBC names. The other columns keep the procedure's
      // names.
      result.columns.names[0] = "TABLE_CAT";
      result.columns.names[1] = "TABLE_SCHEM";
      result.columns.names[7] = "ORDINAL_POSITION";
      result.columns.names[9] = "ASC_OR_DESC";
      if (!isSame) {
        while (result.next()) {}
      }
      return result;
    }
    finally
    {
      restoreCatalog(catalogP, currentCatalog);
    }
  }
  
  public ResultSet getImportedKeys(String catalogP, String schemaP, String tableP)
    throws SQLException
  {
    String currentCatalog = connection.getCatalog();
    try
    {
      boolean isSame = trySetCatalog(catalogP, currentCatalog);
      catalogP = isSame ? catalogP : null;
      SqlBuilder sp_fkeys = new SqlBuilder("exec sp_fkeys");
      String equals = connection.unicode ? " = N'" : " = '";
      if (tableP == null) {
        sp_fkeys.append(" @fktable_name = null");
      } else {
        sp_fkeys.append(" @fktable_name").append(equals).append(escapeSql(tableP)).append('\'');
      }
      if (schemaP != null) {
        sp_fkeys.append(", @fktable_owner").append(equals).append(escapeSql(schemaP)).append('\'');
      }
      if (catalogP != null) {
        sp_fkeys.append(", @fktable_qualifier").append(equals).append(escapeSql(catalogP)).append('\'');
      }
      ColumnInfo result = executeQuery(sp_fkeys);
      result.columns.names[0] = "PKTABLE_CAT";
      result.columns.names[1] = "PKTABLE_SCHEM";
      result.columns.names[4] = "FKTABLE_CAT";
      result.columns.names[5] = "FKTABLE_SCHEM";
      if (!isSame) {
        while (result.next()) {}
      }
      return result;
    }
    finally
    {
      restoreCatalog(catalogP, currentCatalog);
    }
  }
  
  public String getIdentifierQuoteString()
  {
    return "\"";
  }
  
  public String getExtraNameCharacters()
  {
    return "#@";
  }
  
  public ResultSet getExportedKeys(String catalogP, String schemaP, String tableP)
    throws SQLException
  {
    String currentCatalog = connection.getCatalog();
    try
    {
      boolean isSame = trySetCatalog(catalogP, currentCatalog);
      catalogP = isSame ? catalogP : null;
      SqlBuilder sp_fkeys = new SqlBuilder("exec sp_fkeys");
      String equals = connection.unicode ? " = N'" : " = '";
      if (tableP == null) {
        sp_fkeys.append(" @pktable_name = null");
      } else {
        sp_fkeys.append(" @pktable_name").append(equals).append(escapeSql(tableP)).append('\'');
      }
      if (schemaP != null) {
        sp_fkeys.append(", @pktable_owner").append(equals).append(escapeSql(schemaP)).append('\'');
      }
      if (catalogP != null) {
        sp_fkeys.append(", @pktable_qualifier").append(equals).append(escapeSql(catalogP)).append('\'');
      }
      ColumnInfo result = executeQuery(sp_fkeys);
      result.columns.names[0] = "PKTABLE_CAT";
      result.columns.names[1] = "PKTABLE_SCHEM";
      result.columns.names[4] = "FKTABLE_CAT";
      result.columns.names[5] = "FKTABLE_SCHEM";
      if (!isSame) {
        while (result.next()) {}
      }
      return result;
    }
    finally
    {
      restoreCatalog(catalogP, currentCatalog);
    }
  }
  
  public String getDriverVersion()
  {
    // ".0" goes between major and minor, and ".02" is appended. With major 5 and minor 3 the
    // result is 5.03.02; with minor 12 it is 5.012.02.
    String ver = new StringBuffer().append(driver.getMajorVersion()).append(".0").append(driver.getMinorVersion()).append(".02").toString();
    
    return ver;
  }
  
  public String getDriverName()
  {
    String ret = "i-net MERLIA";
    return ret;
  }
  
  public int getDriverMinorVersion()
  {
    return driver.getMinorVersion();
  }
  
  public int getDriverMajorVersion()
  {
    return driver.getMajorVersion();
  }
  
  public int getDefaultTransactionIsolation()
  {
    // 2 is Connection.TRANSACTION_READ_COMMITTED.
    return 2;
  }
  
  public String getDatabaseProductVersion()
  {
    // Joins the three parts with dots: major 8, minor 0, patch 2039 give 8.0.2039.
    String version = new StringBuffer().append(String.valueOf(databaseMajorVersion)).append('.').append(databaseMinorVersion).append('.').append(databasePatchVersion).toString();
    return version;
  }
  
  public String getDatabaseProductName()
  {
    return productName;
  }
  
  /**
   * Binds both sides of sp_fkeys in one call. Unlike the other key queries it does not switch
   * catalogs; each catalog goes straight in as a qualifier argument. Only a missing parent table
   * is sent as null; the other missing arguments are left out.
   */
  public ResultSet getCrossReference(String parentCatalogP, String parentSchemaP, String parentTableP, String foreignCatalogP, String foreignSchemaP, String foreignTableP)
    throws SQLException
  {
    SqlBuilder sp_fkeys = new SqlBuilder("exec sp_fkeys");
    String equals = connection.unicode ? " = N'" : " = '";
    if (parentTableP == null) {
      sp_fkeys.append(" @pktable_name = null");
    } else {
      sp_fkeys.append(" @pktable_name").append(equals).append(escapeSql(parentTableP)).append('\'');
    }
    if (parentSchemaP != null) {
      sp_fkeys.append(", @pktable_owner").append(equals).append(escapeSql(parentSchemaP)).append('\'');
    }
    if (parentCatalogP != null) {
      sp_fkeys.append(", @pktable_qualifier").append(equals).append(escapeSql(parentCatalogP)).append('\'');
    }
    if (foreignTableP != null) {
      sp_fkeys.append(", @fktable_name").append(equals).append(escapeSql(foreignTableP)).append('\'');
    }
    if (foreignSchemaP != null) {
      sp_fkeys.append(", @fktable_owner").append(equals).append(escapeSql(foreignSchemaP)).append('\'');
    }
    if (foreignCatalogP != null) {
      sp_fkeys.append(", @fktable_qualifier").append(equals).append(escapeSql(foreignCatalogP)).append('\'');
    }
    ColumnInfo result = executeQuery(sp_fkeys);
    result.columns.names[0] = "PKTABLE_CAT";
    result.columns.names[1] = "PKTABLE_SCHEM";
    result.columns.names[4] = "FKTABLE_CAT";
    result.columns.names[5] = "FKTABLE_SCHEM";
    return result;
  }
  
  /**
   * Runs sp_columns, clears column 18, then renames and extends the result to the 22 columnNames
   * and remaps DATA_TYPE at column 4.
   */
  public ResultSet getColumns(String catalogP, String schemaP, String tableP, String columnP)
    throws SQLException
  {
    String currentCatalog = connection.getCatalog();
    try
    {
      boolean isSame = trySetCatalog(catalogP, currentCatalog);
      catalogP = isSame ? catalogP : null;
      SqlBuilder sp_columns = new SqlBuilder("exec sp_columns @ODBCVer=3,");
      String equals = connection.unicode ? " = N'" : " = '";
      if (tableP == null) {
        sp_columns.append(" @table_name = null");
      } else {
        sp_columns.append(" @table_name").append(equals).append(escapeSql(tableP)).append('\'');
      }
      if (schemaP != null) {
        sp_columns.append(", @table_owner").append(equals).append(escapeSql(schemaP)).append('\'');
      }
      if (catalogP != null) {
        sp_columns.append(", @table_qualifier").append(equals).append(escapeSql(catalogP)).append('\'');
      }
      if (columnP != null) {
        sp_columns.append(", @column_name").append(equals).append(escapeSql(columnP)).append('\'');
      }
      ColumnInfo result = executeQuery(sp_columns);
      // clear the value at column index 18 in every row
      for (int i = 18; i < result.rows.size(); i += result.columns.names.length) {
        // Row values are stored flat, so stepping by the column count reaches column 18 of each
        // row. With 19 columns the indexes are 18, 37, 56 and so on.
        result.rows.setValue(i, (byte[])null);
      }
      // Runs after the clearing loop, so that loop's stride is the procedure's own column count
      // and not the widened one.
      addColumns(result, columnNames, columnTypes);
      // Column 4 is DATA_TYPE. It is converted after addColumns so the stride includes appended
      // columns.
      convertColumn(result, 4);
      if (!isSame) {
        while (result.next()) {}
      }
      return result;
    }
    finally
    {
      restoreCatalog(catalogP, currentCatalog);
    }
  }
  
  public ResultSet getColumnPrivileges(String catalogP, String schemaP, String tableP, String columnP)
    throws SQLException
  {
    String currentCatalog = connection.getCatalog();
    try
    {
      boolean isSame = trySetCatalog(catalogP, currentCatalog);
      catalogP = isSame ? catalogP : null;
      SqlBuilder sp_column_privileges = new SqlBuilder("exec sp_column_privileges");
      String equals = connection.unicode ? " = N'" : " = '";
      if (tableP == null) {
        sp_column_privileges.append(" @table_name = null");
      } else {
        sp_column_privileges.append(" @table_name").append(equals).append(escapeSql(tableP)).append('\'');
      }
      if (schemaP != null) {
        sp_column_privileges.append(", @table_owner").append(equals).append(escapeSql(schemaP)).append('\'');
      }
      if (catalogP != null) {
        sp_column_privileges.append(", @table_qualifier").append(equals).append(escapeSql(catalogP)).append('\'');
      }
      if (columnP != null) {
        sp_column_privileges.append(", @column_name").append(equals).append(escapeSql(columnP)).append('\'');
      }
      ColumnInfo result = executeQuery(sp_column_privileges);
      result.columns.names[0] = "TABLE_CAT";
      result.columns.names[1] = "TABLE_SCHEM";
      if (!isSame) {
        while (result.next()) {}
      }
      return result;
    }
    finally
    {
      restoreCatalog(catalogP, currentCatalog);
    }
  }
  
  public ResultSet getCatalogs()
    throws SQLException
  {
    // Reads database names from master.dbo.sysdatabases, sorted by name, under the JDBC column
    // name TABLE_CAT.
    ColumnInfo ret = executeQuery("SELECT name AS TABLE_CAT FROM master.dbo.sysdatabases order by name");
    return ret;
  }
  
  public String getCatalogTerm()
  {
    return "database";
  }
  
  public String getCatalogSeparator()
  {
    return ".";
  }
  
  public ResultSet getBestRowIdentifier(String catalogP, String schemaP, String tableP, int scope, boolean nullable)
    throws SQLException
  {
    String currentCatalog = connection.getCatalog();
    try
    {
      boolean isSame = trySetCatalog(catalogP, currentCatalog);
      catalogP = isSame ? catalogP : null;
      
      SqlBuilder cmd = new SqlBuilder("exec sp_special_columns @ODBCVer=3, @col_type = 'R',");
      String equals = connection.unicode ? " = N'" : " = '";
      String tableName = " @table_name";
      String tableOwner = " @table_owner";
      String qualifier = " @table_qualifier";
      if (tableP == null) {
        cmd.append(tableName).append(" = null");
      } else {
        // Each value is joined to its closing quote before the append; the resulting text is the
        // same as the other methods build.
        cmd.append(tableName).append(equals).append(new StringBuffer().append(escapeSql(tableP)).append('\'').toString());
      }
      if (schemaP != null) {
        cmd.append(',').append(tableOwner).append(equals).append(new StringBuffer().append(escapeSql(schemaP)).append('\'').toString());
      }
      if (catalogP != null) {
        cmd.append(',').append(qualifier).append(equals).append(new StringBuffer().append(escapeSql(catalogP)).append('\'').toString());
      }
      if (scope != 0) {
        cmd.append(", @scope = 'T'");
      }
      if (nullable) {
        cmd.append(", @nullable = 'U'");
      } else {
        cmd.append(", @nullable = 'O'");
      }
      ColumnInfo result = executeQuery(cmd);
      // Renames columns 4 to 6, as getVersionColumns does for the same procedure.
      result.columns.names[4] = "COLUMN_SIZE";
      result.columns.names[5] = "BUFFER_LENGTH";
      result.columns.names[6] = "DECIMAL_DIGITS";
      if (!isSame) {
        while (result.next()) {}
      }
      return result;
    }
    finally
    {
      restoreCatalog(catalogP, currentCatalog);
    }
  }
  
  public boolean doesMaxRowSizeIncludeBlobs()
  {
    return false;
  }
  
  public boolean dataDefinitionIgnoredInTransactions()
  {
    return false;
  }
  
  public boolean dataDefinitionCausesTransactionCommit()
  {
    return false;
  }
  
  public boolean allTablesAreSelectable()
  {
    return true;
  }
  
  public boolean allProceduresAreCallable()
  {
    return true;
  }
  
  public boolean supportsStatementPooling()
  {
    // Follows the connection's statementPooling flag instead of a fixed answer.
    return connection.statementPooling;
  }
  
  /**
   * Backs every getMax...NameLength method: 128 with a unicode connection, 30 without.
   */
  private int getMaxIdentifierLength()
  {
    int ret;
    if (connection.unicode) {
      ret = 128;
    } else {
      ret = 30;
    }
    return ret;
  }
  
  public boolean supportsResultSetType(int type)
  {
    // Accepts 1003 to 1006 inclusive, which covers the ResultSet forward-only and scroll type
    // constants. For example, 1002 and 1007 return false.
    if ((type >= 1003) && (1006 >= type)) {
      return true;
    }
    return false;
  }
  
  /**
   * The type must first pass supportsResultSetType. Concurrency must then lie between 1007 and
   * 1010, and type 1004 (scroll-insensitive) is paired only with 1007 (read-only). For example,
   * (1004, 1008) returns false and (1003, 1008) returns true.
   */
  public boolean supportsResultSetConcurrency(int type, int concurrency)
  {
    if (!supportsResultSetType(type)) {
      return false;
    }
    if ((concurrency >= 1007) && (1010 >= concurrency))
    {
      if ((type == 1004) && (concurrency != 1007)) {
        return false;
      }
      return true;
    }
    return false;
  }
  
  public boolean ownUpdatesAreVisible(int type)
  {
    return true;
  }
  
  public boolean ownDeletesAreVisible(int type)
  {
    return true;
  }
  
  public boolean ownInsertsAreVisible(int type)
  {
    return true;
  }
  
  /**
   * Only type 1004 reports other sessions' updates as invisible; every other value, including
   * unsupported ones, returns true.
   */
  public boolean othersUpdatesAreVisible(int type)
  {
    switch (type)
    {
    case 1004:
      return false;
    default:
      return true;
    }
  }
  
  public boolean othersDeletesAreVisible(int type)
  {
    switch (type)
    {
    case 1004:
      return false;
    default:
      return true;
    }
  }
  
  /**
   * Only type 1006 sees other sessions' inserts.
   */
  public boolean othersInsertsAreVisible(int type)
  {
    switch (type)
    {
    case 1006:
      return true;
    default:
      return false;
    }
  }
  
  public boolean updatesAreDetected(int type)
  {
    return false;
  }
  
  public boolean deletesAreDetected(int type)
  {
    // Deletes are reported as detected for every type, while updates and inserts never are.
    return true;
  }
  
  public boolean insertsAreDetected(int type)
  {
    return false;
  }
  
  public boolean supportsBatchUpdates()
  {
    return true;
  }
  
  public ResultSet getUDTs(String catalogP, String schemaP, String typeP, int[] types)
    throws SQLException
  {
    // WHERE 1=0 returns no rows but still fixes the seven column names, so callers get an empty
    // result of the expected shape whatever the arguments are.
    return executeQuery("SELECT '' TYPE_CAT, '' TYPE_SCHEM, '' TYPE_NAME, '' CLASS_NAME, '' DATA_TYPE, '' REMARKS, '' BASE_TYPE WHERE 1=0");
  }
  
  public Connection getConnection()
  {
    return connection;
  }
  
  /**
   * Creates a new statement on the shared connection for each call and runs the text after
   * connection.processSql. The cast to ColumnInfo lets callers rename columns and edit rows
   * directly.
   */
  protected final ColumnInfo executeQuery(String cmd)
    throws SQLException
  {
    TdsStatement statement = TdsDriver.connectionFactory.createStatement(connection);
    return (ColumnInfo)statement.executeInternal(connection.processSql(cmd));
  }
  
  /**
   * Passes the built text through connection.prepareSql with the new statement first, then runs
   * what that returns through processSql. The built metadata commands take this path, while fixed
   * SELECTs use the String overload.
   */
  protected final ColumnInfo executeQuery(SqlBuilder cmd)
    throws SQLException
  {
    TdsStatement statement = TdsDriver.connectionFactory.createStatement(connection);
    String spCursorName = connection.prepareSql(cmd.toString(), statement, false);
    return (ColumnInfo)statement.executeInternal(connection.processSql(spCursorName));
  }
  
  public ResultSet getAttributes(String catalogP, String schemaP, String typeP, String attributeP)
    throws SQLException
  {
    // Same pattern as getUDTs: no rows, but all 21 attribute column names.
    return executeQuery("SELECT '' TYPE_CAT, '' TYPE_SCHEM, '' TYPE_NAME, '' ATTR_NAME, '' DATA_TYPE, '' ATTR_TYPE_NAME, '' ATTR_SIZE, '' DECIMAL_DIGITS, '' NUM_PREC_RADIX, '' NULLABLE, '' REMARKS, '' ATTR_DEF, '' SQL_DATA_TYPE, '' SQL_DATETIME_SUB, '' CHAR_OCTET_LENGTH, '' ORDINAL_POSITION, '' IS_NULLABLE, '' SCOPE_CATALOG, '' SCOPE_SCHEMA, '' SCOPE_TABLE, '' SOURCE_DATA_TYPE WHERE 1=0");
  }
  
  public int getDatabaseMajorVersion()
  {
    return databaseMajorVersion;
  }
  
  public int getDatabaseMinorVersion()
  {
    return databaseMinorVersion;
  }
  
  public int getJDBCMajorVersion()
  {
    return 3;
  }
  
  public int getJDBCMinorVersion()
  {
    return 0;
  }
  
  public int getSQLStateType()
  {
    return 2;
  }
  
  public ResultSet getSuperTables(String catalogP, String schemaP, String tableP)
    throws SQLException
  {
    // 0<>0 yields an empty result with four columns. It calls the statement directly instead of
    // executeQuery, so the result is not cast to ColumnInfo.
    return TdsDriver.connectionFactory.createStatement(connection).executeInternal(connection.processSql(new String("SELECT '' TABLE_CAT, '' TABLE_SCHEM, '' TABLE_NAME, '' SUPERTABLE_NAME WHERE 0<>0")));
  }
  
  public ResultSet getSuperTypes(String catalogP, String schemaP, String typeP)
    throws SQLException
  {
    String currentCatalog = connection.getCatalog();
    try
    {
      boolean isSame = trySetCatalog(catalogP, currentCatalog);
      catalogP = isSame ? catalogP : null;
      // Self-joins systypes so that each type c with xusertype above 256 is paired with the type p
      // whose xusertype equals c.xtype; p.name becomes SUPERTYPE_NAME. The catalog switch first
      // makes systypes resolve in the requested catalog.
      ResultSet set = TdsDriver.connectionFactory.createStatement(connection).executeInternal(connection.processSql(new String("SELECT NULL TYPE_CAT, NULL TYPE_SCHEM, c.name TYPE_NAME, NULL SUPERTYPE_CAT , NULL SUPERTYPE_SCHEM, p.name SUPERTYPE_NAME from systypes p, systypes c WHERE c.xusertype>256 and c.xtype=p.xusertype")));
      if (!isSame) {
        while (set.next()) {}
      }
      return set;
    }
    finally
    {
      restoreCatalog(catalogP, currentCatalog);
    }
  }
  
  public int getResultSetHoldability()
  {
    // 1 is ResultSet.HOLD_CURSORS_OVER_COMMIT.
    return 1;
  }
  
  public boolean supportsResultSetHoldability(int holdability)
  {
    return true;
  }
  
  public boolean supportsGetGeneratedKeys()
  {
    return true;
  }
  
  public boolean supportsMultipleOpenResults()
  {
    return true;
  }
  
  public boolean supportsSavepoints()
  {
    return true;
  }
  
  public boolean supportsNamedParameters()
  {
    return false;
  }
  
  public boolean locatorsUpdateCopy()
  {
    return true;
  }
  
  /** Grows every column attribute array by one slot and adds an empty column to the row data. */
  private static void appendColumn(ColumnInfo result)
  {
    int length = result.columns.names.length;
    int newLength = length + 1;
    String[] newNames = new String[newLength];
    int[] newTypes = new int[newLength];
    int[] newLengths = new int[newLength];
    int[] newPrecisions = new int[newLength];
    int[] newScales = new int[newLength];
    int[] newFlags = new int[newLength];
    int[] newUserTypes = new int[newLength];
    System.arraycopy(result.columns.names, 0, newNames, 0, length);
    System.arraycopy(result.columns.types, 0, newTypes, 0, length);
    System.arraycopy(result.columns.lengths, 0, newLengths, 0, length);
    System.arraycopy(result.columns.precisions, 0, newPrecisions, 0, length);
    System.arraycopy(result.columns.scales, 0, newScales, 0, length);
    System.arraycopy(result.columns.flags, 0, newFlags, 0, length);
    System.arraycopy(result.columns.userTypes, 0, newUserTypes, 0, length);
    result.rows.insertColumn(length);
    result.columns.names = newNames;
    result.columns.types = newTypes;
    result.columns.lengths = newLengths;
    result.columns.precisions = newPrecisions;
    result.columns.scales = newScales;
    result.columns.flags = newFlags;
    result.columns.userTypes = newUserTypes;
    result.valueCount = result.rows.size();
  }
  
  /**
   * Switches only when catalogP is given, is not the wildcard * or %, and differs from the current
   * catalog ignoring case; for example, "sales" against a current "Sales" makes no switch. Returns
   * false only when setCatalog throws, and true in every skipped case.
   */
  protected final boolean trySetCatalog(String catalogP, String currentCatalog)
  {
    if ((catalogP != null) && (!catalogP.equals("*")) && (!catalogP.equals("%")) && (!catalogP.equalsIgnoreCase(currentCatalog))) {
      try
      {
        connection.setCatalog(catalogP);
      }
      catch (Exception e)
      {
        // Any exception from setCatalog is swallowed. The caller then runs its query without a
        // catalog qualifier in the current catalog.
        return false;
      }
    }
    return true;
  }
  
  /**
   * Uses the same test as trySetCatalog, so it switches back when a switch was attempted. Callers
   * null catalogP after a failed switch, so no restore happens then.
   */
  protected final void restoreCatalog(String catalogP, String currentCatalog)
  {
    if ((catalogP != null) && (!catalogP.equals("*")) && (!catalogP.equals("%")) && (!catalogP.equalsIgnoreCase(currentCatalog))) {
      connection.setCatalog(currentCatalog);
    }
  }
  
  /** Renames the result columns and appends missing ones with the given types. */
  private void addColumns(ColumnInfo result, String[] names, int[] types)
  {
    // Column count before any growth. Positions below it are only renamed and keep the type the
    // server sent.
    int length = result.columns.names.length;
    for (int i = 0; i < names.length; i++)
    {
      // Each missing position grows every attribute array by exactly one, so position i is the new
      // last slot when it is filled. For example, 8 returned columns and 9 names add one column at
      // index 8, typed from types[8].
      if (length <= i)
      {
        ColumnInfo target = result;
        int oldLength = result.columns.names.length;
        int newLength = oldLength + 1;
        String[] newNames = new String[newLength];
        int[] newTypes = new int[newLength];
        int[] newLengths = new int[newLength];
        int[] newPrecisions = new int[newLength];
        int[] newScales = new int[newLength];
        int[] newFlags = new int[newLength];
        int[] newUserTypes = new int[newLength];
        System.arraycopy(target.columns.names, 0, newNames, 0, oldLength);
        System.arraycopy(target.columns.types, 0, newTypes, 0, oldLength);
        System.arraycopy(target.columns.lengths, 0, newLengths, 0, oldLength);
        System.arraycopy(target.columns.precisions, 0, newPrecisions, 0, oldLength);
        System.arraycopy(target.columns.scales, 0, newScales, 0, oldLength);
        System.arraycopy(target.columns.flags, 0, newFlags, 0, oldLength);
        System.arraycopy(target.columns.userTypes, 0, newUserTypes, 0, oldLength);
        // Inserts the empty column into the row data at the old end, so each row's values line up
        // with the widened arrays.
        target.rows.insertColumn(oldLength);
        target.columns.names = newNames;
        target.columns.types = newTypes;
        target.columns.lengths = newLengths;
        target.columns.precisions = newPrecisions;
        target.columns.scales = newScales;
        target.columns.flags = newFlags;
        target.columns.userTypes = newUserTypes;
        // Keeps valueCount equal to the new size of the row data.
        target.valueCount = target.rows.size();
        result.columns.types[i] = types[i];
      }
      result.columns.names[i] = names[i];
    }
  }
  
  /** Maps the type code in the given column of every row and stores it back as two little-endian bytes. */
  private void convertColumn(ColumnInfo result, int column)
  {
    // Stride through the flat row data, read after any widening by addColumns.
    int length = result.columns.names.length;
    RowBuffer rows = result.rows;
    int index;
    for (int row = 0; (index = length * row + column) <= rows.size(); row++)
    {
      // Reads the stored code as a number and asks connection.mapSqlType for the code to report.
      // Codes that map to themselves are left unchanged.
      int value = (int)rows.getLong(index);
      int mapped = connection.mapSqlType(value);
      if (value != mapped)
      {
        // Writes the low byte first: a mapped value of 258 becomes {2, 1}, and -9 becomes {0xF7,
        // 0xFF}, so negative codes keep their sign in two bytes.
        byte[] bytes = new byte[2];
        bytes[0] = ((byte)mapped);
        bytes[1] = ((byte)(mapped >> 8));
        rows.setValue(index, bytes);
      }
    }
  }
  
  /** Doubles single quotes so the value can be placed inside a SQL string literal. */
  private static String escapeSql(String value)
  {
    // A null value returns null.
    if (value == null) {
      return null;
    }
    StringBuffer escaped = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); i++)
    {
      char ch = value.charAt(i);
      // Each quote is written twice, so O'Brien becomes O''Brien and cannot end the surrounding
      // literal.
      if (ch == '\'') {
        escaped.append('\'');
      }
      escaped.append(ch);
    }
    return escaped.toString();
  }
}
