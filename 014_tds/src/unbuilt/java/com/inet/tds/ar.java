/*
 * Answers java.sql.DatabaseMetaData calls for a TDS connection. Capability methods return fixed
 * values. Catalog methods build an exec call to a server system procedure such as sp_tables,
 * sp_columns or sp_fkeys in a k buffer, run it through runQuery, and then patch the returned bd in
 * place. Most catalog methods follow one order: read conn.getCatalog(), switch with useCatalog,
 * build and run the call, relabel or append columns through rs.d.a or setColumnNames, optionally
 * rewrite type codes with convertValues, and undo the switch in restoreCatalog from a finally
 * block. When the switch fails, the catalog argument is dropped and the rows are read to the end
 * before returning, so the caller sees no rows. Every string argument passes through escape before
 * it is spliced into the SQL text.
 */
package com.inet.tds;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Abstract base class for the DatabaseMetaData implementations of the TDS connections.
 */
public abstract class ar implements DatabaseMetaData {
	/** The driver instance */
	private TdsDriver driver;

	/** The connection */
	protected aq conn;

	/** The database product name */
	String productName;

	/** The major version of the database */
	int databaseMajorVersion;

	/** The minor version of the database */
	int databaseMinorVersion;

	/** The build version of the database */
	int databaseBuildVersion;

	// ODBCVer=3
	private final static String[] grantColumnNames = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE" };
	private final static String[] columnPrivilegeColumnNames = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE" };
	private final static String[] schemaColumnNames = { "TABLE_SCHEM", "TABLE_CATALOG" };
	private final static String[] typeInfoColumnNames = { "TYPE_NAME", "DATA_TYPE", "PRECISION", "LITERAL_PREFIX", "LITERAL_SUFFIX", "CREATE_PARAMS", "NULLABLE", "CASE_SENSITIVE", "SEARCHABLE", "UNSIGNED_ATTRIBUTE", "FIXED_PREC_SCALE", "AUTO_INCREMENT", "LOCAL_TYPE_NAME", "MINIMUM_SCALE", "MAXIMUM_SCALE", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "NUM_PREC_RADIX" };
	private final static String[] foreignKeyColumnNames = { "PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_CAT", "FKTABLE_SCHEM", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "UPDATE_RULE", "DELETE_RULE", "FK_NAME", "PK_NAME", "DEFERRABILITY" };
	private final static String[] primaryKeyColumnNames = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME" };
	/**
	 * getProcedures uses these nine labels through setColumnNames. Positions the server returns
	 * beyond these keep the server's own labels.
	 */
	private final static String[] procedureResultColumnNames = { "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "reserved for future use 1", "reserved for future use 2", "reserved for future use 3", "REMARKS", "PROCEDURE_TYPE", "SPECIFIC_NAME" };
	private final static String[] specialColumnNames = { "SCOPE", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "PSEUDO_COLUMN" };
	private final static String[] specialColumnNamesB = { "SCOPE", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "PSEUDO_COLUMN" };
	private final static String[] indexInfoColumnNames = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "NON_UNIQUE", "INDEX_QUALIFIER", "INDEX_NAME", "TYPE", "ORDINAL_POSITION", "COLUMN_NAME", "ASC_OR_DESC", "CARDINALITY", "PAGES", "FILTER_CONDITION" };
	private final static String[] udtColumnNames = { "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "CLASS_NAME", "DATA_TYPE", "REMARKS", "BASE_TYPE" };
	/**
	 * getColumns uses these 22 labels. columnsColumnTypes below has one entry per label, so any
	 * trailing column the server omits can be appended with a type.
	 */
	private final static String[] columnsColumnNames = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE" };
	private final static String[] procedureColumnNames = { "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME", "PRECISION", "LENGTH", "SCALE", "RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SPECIFIC_NAME" };
	private final static String[] crossReferenceColumnNames = { "PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_CAT", "FKTABLE_SCHEM", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "UPDATE_RULE", "DELETE_RULE", "FK_NAME", "PK_NAME", "DEFERRABILITY" };
	/**
	 * getTables uses these ten labels together with the ten entries of tableColumnTypes.
	 */
	private final static String[] tableColumnNames = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION" };
	private final static String[] attributeColumnNames = { "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "ATTR_NAME", "DATA_TYPE", "ATTR_TYPE_NAME", "ATTR_SIZE", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "ATTR_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE" };

	// internal type codes of the columns that setColumnNames appends
	private final static int[] procedureResultColumnTypes = { 39, 39, 39, 39, 39, 39, 39, 52, 39 };
	/**
	 * One entry per name in columnsColumnNames (22 each). setColumnNames reads entry i only when
	 * it appends column i.
	 */
	private final static int[] columnsColumnTypes = { 39, 39, 39, 39, 56, 39, 56, 39, 56, 56, 56, 39, 39, 56, 56, 56, 56, 39, 39, 39, 39, 52 };
	/**
	 * Holds entries for positions 0 through 12. setColumnNames reads them only for positions it
	 * appends to the result of sp_sproc_columns.
	 */
	private final static int[] procedureColumnTypes = { 39, 39, 39, 39, 52, 52, 39, 56, 56, 52, 52, 52, 39 };
	private final static int[] tableColumnTypes = { 39, 39, 39, 39, 39, 39, 39, 39, 39, 39 };

	/**
	 * Creates a new ar object.
	 * 
	 * @param driver
	 *            The driver instance
	 * @param connection
	 *            the connection
	 */
	ar(TdsDriver driver, aq connection) {
		// Only driver and conn are set here. productName and the three version fields stay null
		// and 0 until package code assigns them, so getDatabaseProductName returns null and
		// getSchemas takes its suid branch in that state.
		this.driver = driver;
		conn = connection;
	}

	public boolean usesLocalFiles() throws java.sql.SQLException {
		return false;
	}

	public boolean usesLocalFilePerTable() throws java.sql.SQLException {
		return false;
	}

	public boolean supportsUnionAll() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsUnion() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsTransactions() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsTransactionIsolationLevel(int level) throws java.sql.SQLException {
		// Accepts exactly the five Connection isolation constants (0, 1, 2, 4, 8), including
		// TRANSACTION_NONE. Any other int, for example 3, falls to default and returns false.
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

	public boolean supportsTableCorrelationNames() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsSubqueriesInQuantifieds() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsSubqueriesInIns() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsSubqueriesInExists() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsSubqueriesInComparisons() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsStoredProcedures() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsSelectForUpdate() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsSchemasInTableDefinitions() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsSchemasInProcedureCalls() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsSchemasInPrivilegeDefinitions() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsSchemasInIndexDefinitions() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsSchemasInDataManipulation() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsPositionedUpdate() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsPositionedDelete() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsOuterJoins() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsOrderByUnrelated() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsOpenStatementsAcrossRollback() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsOpenStatementsAcrossCommit() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsOpenCursorsAcrossRollback() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsOpenCursorsAcrossCommit() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsNonNullableColumns() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsMultipleTransactions() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsMultipleResultSets() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsMixedCaseQuotedIdentifiers() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsMixedCaseIdentifiers() throws java.sql.SQLException {
		return false;
	}

	public boolean supportsMinimumSQLGrammar() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsLimitedOuterJoins() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsLikeEscapeClause() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsIntegrityEnhancementFacility() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsGroupByUnrelated() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsGroupByBeyondSelect() throws java.sql.SQLException {
		return false;
	}

	public boolean supportsGroupBy() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsFullOuterJoins() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsExtendedSQLGrammar() throws java.sql.SQLException {
		return false;
	}

	public boolean supportsExpressionsInOrderBy() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsDifferentTableCorrelationNames() throws java.sql.SQLException {
		return false;
	}

	public boolean supportsDataManipulationTransactionsOnly() throws java.sql.SQLException {
		return false;
	}

	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsCorrelatedSubqueries() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsCoreSQLGrammar() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsConvert() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsConvert(int fromType, int toType) throws java.sql.SQLException {
		// Returns true for every pair of type codes; neither argument is inspected.
		return true;
	}

	public boolean supportsColumnAliasing() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsCatalogsInTableDefinitions() throws java.sql.SQLException {
		return false;	
	}

	public boolean supportsCatalogsInProcedureCalls() throws java.sql.SQLException {
		return false;
	}

	public boolean supportsCatalogsInPrivilegeDefinitions() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsCatalogsInIndexDefinitions() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsCatalogsInDataManipulation() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsAlterTableWithDropColumn() throws java.sql.SQLException {
		return false;
	}

	public boolean supportsAlterTableWithAddColumn() throws java.sql.SQLException {
		return true;
	}

	public boolean supportsANSI92IntermediateSQL() throws java.sql.SQLException {
		return false;
	}

	public boolean supportsANSI92FullSQL() throws java.sql.SQLException {
		return false;
	}

	public boolean supportsANSI92EntryLevelSQL() throws java.sql.SQLException {
		return true;
	}

	public boolean storesUpperCaseQuotedIdentifiers() throws java.sql.SQLException {
		return false;
	}

	public boolean storesUpperCaseIdentifiers() throws java.sql.SQLException {
		return false;
	}

	public boolean storesMixedCaseQuotedIdentifiers() throws java.sql.SQLException {
		return true;
	}

	public boolean storesMixedCaseIdentifiers() throws java.sql.SQLException {
		return true;
	}

	public boolean storesLowerCaseQuotedIdentifiers() throws java.sql.SQLException {
		return false;
	}

	public boolean storesLowerCaseIdentifiers() throws java.sql.SQLException {
		return false;
	}

	public boolean nullsAreSortedLow() throws java.sql.SQLException {
		return false;
	}

	/**
	 * Of the four null-ordering methods, this is the only one that returns true.
	 */
	public boolean nullsAreSortedHigh() throws java.sql.SQLException {
		return true;
	}

	public boolean nullsAreSortedAtStart() throws java.sql.SQLException {
		return false;
	}

	public boolean nullsAreSortedAtEnd() throws java.sql.SQLException {
		return false;
	}

	public boolean nullPlusNonNullIsNull() throws java.sql.SQLException {
		return true;
	}

	public boolean isReadOnly() throws java.sql.SQLException {
		return false;
	}

	public boolean isCatalogAtStart() throws java.sql.SQLException {
		return true;
	}

	public ResultSet getVersionColumns(String catalog, String schema, String table) throws java.sql.SQLException {
		bd rs;
		k kt;
		// The current catalog is read before the try, so the finally block can switch back even if
		// building or running the call throws.
		String oldCatalog = conn.getCatalog();
		// Despite its name, this is also true when no switch was needed (catalog null, "*", "%" or
		// already current). It is false only when setCatalog threw inside useCatalog.
		boolean catalogHasSwitched = false;
		try {
			// a catalog that can not be selected is ignored to conform with jdbc
			if (!(catalogHasSwitched = useCatalog(catalog, oldCatalog))) {
				// Nulling the catalog keeps @table_qualifier out of the call. It also turns
				// restoreCatalog into a no-op, because that method checks the same argument for
				// null.
				catalog = null;
			}

			// conn.o selects an N-prefixed literal for every parameter value. For table ORDERS
			// this gives @table_name = N'ORDERS' instead of @table_name = 'ORDERS'.
			String equals = conn.o ? " = N'" : " = '";
			String table_name = " @table_name";
			String table_owner = " @table_owner";
			String table_qualifier = " @table_qualifier";
			// With table T, schema dbo, catalog C and conn.o false, the call becomes: exec
			// sp_special_columns @ODBCVer=3, @table_name = 'T', @table_owner = 'dbo',
			// @table_qualifier = 'C', @col_type= 'V', @scope ='T', @nullable = 'U'.
			kt = new k("exec sp_special_columns @ODBCVer=3,").a(table_name).a(equals).a(escape(table)).a('\'');
			if (schema != null) {
				kt.a(',').a(table_owner).a(equals).a(escape(schema)).a('\'');
			}
			if (catalog != null) {
				kt.a(',').a(table_qualifier).a(equals).a(escape(catalog)).a('\'');
			}
			kt.a(", @col_type= 'V', @scope ='T', @nullable = 'U'");
			// runQuery returns a bd rather than a plain ResultSet. That lets the column
			// descriptors in rs.d.a be relabelled before the result reaches the caller.
			rs = runQuery(kt);
			// set the last 3 columns according to the jdbc spec.
			rs.d.a[4].a = "COLUMN_SIZE";
			rs.d.a[5].a = "BUFFER_LENGTH";
			rs.d.a[6].a = "DECIMAL_DIGITS";
			// Reading every row leaves the cursor after the last one, so the caller's first next()
			// returns false while the column layout is kept. The same drain appears in each
			// catalog-switching method below.
			if (!catalogHasSwitched) {
				while (rs.next()) {
					// the catalog could not be selected: return no rows
				}
			}
		} finally {
			// Runs on both the normal and the exceptional path. It switches back only under the
			// same conditions under which useCatalog switched.
			restoreCatalog(catalog, oldCatalog);
		}
		return rs;
	}

	public String getUserName() throws java.sql.SQLException {
		// The result of next() is not checked. The value comes from column 1 of the row that
		// SELECT SYSTEM_USER produces.
		bd rs = runQuery("SELECT SYSTEM_USER");
		rs.next();
		return rs.getString(1);
	}

	public String getURL() throws java.sql.SQLException {
		// The URL is read from the "url" entry of conn.m, not rebuilt from connection settings.
		return conn.m.getProperty("url");
	}

	public ResultSet getTypeInfo() throws java.sql.SQLException {
		bd rs = runQuery("sp_datatype_info @ODBCVer=3");
		// Column index 10 gets the label FIXED_PREC_SCALE. Column 1, DATA_TYPE in the JDBC layout,
		// then has each value passed through conn.b by convertValues.
		rs.d.a[10].a = "FIXED_PREC_SCALE";
		convertValues(rs, 1);
		return rs;
	}

	public String getTimeDateFunctions() throws java.sql.SQLException {
		return "CURDATE,CURTIME,DAYNAME,DAYOFMONTH,DAYOFWEEK,DAYOFYEAR,HOUR,MINUTE,MONTH,MONTHNAME,NOW,QUARTER,SECOND,TIMESTAMPADD,TIMESTAMPDIFF,WEEK,YEAR";
	}

	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws java.sql.SQLException {
		bd rs;
		k kt;
		String oldCatalog = conn.getCatalog();
		boolean ignoreErrorRows = false;
		try {
			// a catalog that can not be selected is ignored to conform with jdbc
			if (!(ignoreErrorRows = useCatalog(catalog, oldCatalog))) {
				catalog = null;
			}

			// A null name pattern is still sent, as @table_name = null. The parameter list
			// therefore always starts with a named argument, and every later one can begin with a
			// comma.
			kt = new k("exec sp_tables");
			String equal = conn.o ? " = N'" : " = '";
			if (tableNamePattern != null) {
				kt.a("  @table_name ").a(equal).a(escape(tableNamePattern)).a('\'');
			} else {
				kt.a("  @table_name = null");
			}
			if (schemaPattern != null) {
				kt.a(", @table_owner").a(equal).a(escape(schemaPattern)).a('\'');
			}
			if (catalog != null) {
				kt.a(", @table_qualifier ").a(equal).a(escape(catalog)).a('\'');
			}
			if (types != null && types.length > 0) {
				// Each type is wrapped in doubled quotes inside one outer literal. For types
				// {"TABLE","VIEW"} this appends @table_type = '''TABLE'',''VIEW''', and an empty
				// array sends no @table_type at all.
				kt.a(",  @table_type = '");
				for (int i = 0; i < types.length; i++) {
					kt.a("''").a(escape(types[i])).a("''");
					if (i != types.length - 1) {
						kt.a(',');
					}
				}
				kt.a('\'');
			}
			rs = runQuery(kt);
			// Relabels the first ten columns with the JDBC names. Any of those ten the server did
			// not return is appended with type code 39 from tableColumnTypes.
			setColumnNames(rs, tableColumnNames, tableColumnTypes);
			if (!ignoreErrorRows) {
				while (rs.next()) {
					// the catalog could not be selected: return no rows
				}
			}

			// Returning inside the try still runs the finally block, so the catalog is restored
			// before the caller receives rs.
			return rs;
		} finally {
			restoreCatalog(catalog, oldCatalog);
		}
	}

	public ResultSet getTableTypes() throws java.sql.SQLException {
		// The alias on the first SELECT names the single column TABLE_TYPE. The UNION branches add
		// the other rows, so the result holds VIEW, TABLE and SYSTEM TABLE.
		final String sql = "SELECT 'VIEW' 'TABLE_TYPE' UNION" + " SELECT 'TABLE' UNION" + " SELECT 'SYSTEM TABLE'";
		return runQuery(sql);
	}

	public ResultSet getTablePrivileges(String catalog, String currentSchema, String tableNamePattern) throws java.sql.SQLException {
		bd rs;
		k kt;
		String oldCatalog = conn.getCatalog();
		boolean catalogHasSwitched = false;
		try {
			// a catalog that can not be selected is ignored to conform with jdbc
			if (!(catalogHasSwitched = useCatalog(catalog, oldCatalog))) {
				catalog = null;
			}
			
			kt = new k("exec sp_table_privileges");
			String equals = conn.o ? " = N'" : " = '";
			String table_name = " @table_name";
			String table_owner = " @table_owner";
			String table_qualifier = " @table_qualifier";
			if (tableNamePattern == null) {
				kt.a(table_name).a(" = null");
			} else {
				kt.a(table_name).a(equals).a(escape(tableNamePattern)).a('\'');
			}

			if (currentSchema != null) {
				kt.a(',').a(table_owner).a(equals).a(escape(currentSchema)).a('\'');
			}

			if (catalog != null) {
				kt.a(',').a(table_qualifier).a(equals).a(escape(catalog)).a('\'');
			}
			rs = runQuery(kt);
			// set column names to conform with jdbc.
			rs.d.a[0].a = "TABLE_CAT";
			rs.d.a[1].a = "TABLE_SCHEM";
			if (!catalogHasSwitched) {
				while (rs.next()) {
					// the catalog could not be selected: return no rows
				}
			}

		} finally {
			restoreCatalog(catalog, oldCatalog);
		}
		return rs;
	}

	public String getSystemFunctions() throws java.sql.SQLException {
		return "DATABASE,IFNULL,USER";
	}

	public String getStringFunctions() throws java.sql.SQLException {
		return "ASCII,CHAR,CONCAT,DIFFERENCE,INSERT,LCASE,LEFT,LENGTH,LOCATE,LTRIM,REPEAT,REPLACE,RIGHT,RTRIM,SOUNDEX,SPACE,SUBSTRING,UCASE";
	}

	public String getSearchStringEscape() throws java.sql.SQLException {
		return "\u9264";
	}

	public ResultSet getSchemas() throws java.sql.SQLException {
		// A major version of 7 or higher filters sysusers on sid; lower versions, including the
		// default 0, filter on suid. TABLE_CATALOG is always the empty string.
		final String sql = "select sysusers.name 'TABLE_SCHEM', '' 'TABLE_CATALOG' from sysusers where not " + (this.databaseMajorVersion >= 7 ? "sid" : "suid") + " is null order by sysusers.name";
		return runQuery(sql);
	}

	public String getSchemaTerm() throws java.sql.SQLException {
		return "owner";
	}

	public String getSQLKeywords() throws java.sql.SQLException {
		return "backup,break,browse,bulk,checkpoint,clustered,compute,contains,containstable,database," + "dbcc,deny,disk,distributed,dummy,dump,errlvl,exit,file,fillfactor,freetext,freetexttable," + "function,holdlock,identity_insert,identitycol,index,kill,lineno,load,nocheck,nonclustered," + "offsets,opendatasource,openquery,openrowset,openxml,over,percent,plan,print,proc,raiserror," + "readtext,reconfigure,replication,restore,rowcount,rowguidcol,rule,save,setuser,shutdown," + "statistics,textsize,top,tran,truncate,tsequal,updatetext,use,waitfor,writetext";
	}

	public ResultSet getProcedures(String catalog, String currentSchema, String procedureNamePattern) throws java.sql.SQLException {
		bd rs;
		k kt;
		String oldCatalog = conn.getCatalog();
		boolean catalogHasSwitched = false;
		try {
			// a catalog that can not be selected is ignored to conform with jdbc
			if (!(catalogHasSwitched = useCatalog(catalog, oldCatalog))) {
				catalog = null;
			}
			// first records whether a parameter has been written yet, because sp_stored_procedures
			// is called here without a fixed leading argument. With only currentSchema = dbo, the
			// call is exec sp_stored_procedures @sp_owner = 'dbo', with no stray comma.
			boolean first = true;
			kt = new k("exec sp_stored_procedures");
			String equal = conn.o ? " = N'" : " = '";
			if (procedureNamePattern != null) {
				kt.a(" @sp_name").a(equal).a(escape(procedureNamePattern)).a('\'');
				first = false;
			}
			if (currentSchema != null) {
				if (!first) {
					kt.a(',');
				}
				kt.a(" @sp_owner").a(equal).a(escape(currentSchema)).a('\'');
				first = false;
			}
			if (catalog != null) {
				if (!first) {
					kt.a(',');
				}
				kt.a(" @sp_qualifier").a(equal).a(escape(catalog)).a('\'');
			}
			rs = runQuery(kt);
			// Applies the nine JDBC labels and appends typed columns only when the server returned
			// fewer than nine.
			setColumnNames(rs, procedureResultColumnNames, procedureResultColumnTypes);
			if (!catalogHasSwitched) {
				while (rs.next()) {
					// the catalog could not be selected: return no rows
				}
			}
		} finally {
			restoreCatalog(catalog, oldCatalog);
		}
		return rs;
	}

	public String getProcedureTerm() throws java.sql.SQLException {
		return "stored procedure";
	}

	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws java.sql.SQLException {
		bd rs;
		k kt;
		String oldCatalog = conn.getCatalog();
		boolean catalogHasSwitched = false;
		try {
			// a catalog that can not be selected is ignored to conform with jdbc
			if (!(catalogHasSwitched = useCatalog(catalog, oldCatalog))) {
				catalog = null;
			}

			// The trailing comma after @ODBCVer=3 requires the next append to be a parameter. That
			// is why @procedure_name is always written, as null when no pattern is given.
			kt = new k("exec sp_sproc_columns @ODBCVer=3,");
			String equal = conn.o ? " = N'" : " = '";
			if (procedureNamePattern == null) {
				kt.a("  @procedure_name = null");
			} else {
				kt.a("  @procedure_name").a(equal).a(escape(procedureNamePattern)).a('\'');
			}
			if (schemaPattern != null) {
				kt.a(", @procedure_owner").a(equal).a(escape(schemaPattern)).a('\'');
			}
			if (catalog != null) {
				kt.a(", @procedure_qualifier").a(equal).a(escape(catalog)).a('\'');
			}
			if (columnNamePattern != null) {
				kt.a(", @column_name").a(equal).a(escape(columnNamePattern)).a('\'');
			}
			rs = runQuery(kt);
			setColumnNames(rs, procedureColumnNames, procedureColumnTypes);
			// Index 5 is DATA_TYPE in procedureColumnNames. Each value there is mapped through
			// conn.b and written back when it changes.
			convertValues(rs, 5);
			if (!catalogHasSwitched) {
				while (rs.next()) {
					// the catalog could not be selected: return no rows
				}
			}
		} finally {
			restoreCatalog(catalog, oldCatalog);
		}
		return rs;
	}

	public ResultSet getPrimaryKeys(String catalog, String currentSchema, String tableName) throws java.sql.SQLException {
		bd rs;
		k kt;
		String oldCatalog = conn.getCatalog();
		boolean catalogHasSwitched = false;
		try {
			// a catalog that can not be selected is ignored to conform with jdbc
			if (!(catalogHasSwitched = useCatalog(catalog, oldCatalog))) {
				catalog = null;
			}
			kt = new k("exec sp_pkeys");
			String equal = conn.o ? " = N'" : " = '";
			if (tableName == null) {
				kt.a(" @table_name = null");

			} else {
				kt.a(" @table_name").a(equal).a(escape(tableName)).a('\'');

			}
			if (currentSchema != null) {
				kt.a(", @table_owner").a(equal).a(escape(currentSchema)).a('\'');
			}
			if (catalog != null) {
				kt.a(", @table_qualifier").a(equal).a(escape(catalog)).a('\'');
			}
			rs = runQuery(kt);
			// set column names to conform with jdbc.
			rs.d.a[0].a = "TABLE_CAT";
			rs.d.a[1].a = "TABLE_SCHEM";
			if (!catalogHasSwitched) {
				while (rs.next()) {
					// the catalog could not be selected: return no rows
				}
			}
		} finally {
			restoreCatalog(catalog, oldCatalog);
		}
		return rs;
	}

	public String getNumericFunctions() throws java.sql.SQLException {
		return "ABS,ACOS,ASIN,ATAN,ATAN2,CEILING,COS,COT,DEGREES,EXP,FLOOR,LOG,LOG10,MOD,PI,POWER,RADIANS,RAND,ROUND,SIGN,SIN,SQRT,TAN,TRUNCATE";
	}

	public int getMaxUserNameLength() throws java.sql.SQLException {
		// Every name-length limit except the cursor name comes from maxIdentifierLength, so all of
		// them change together with conn.o.
		return maxIdentifierLength();
	}

	public int getMaxTablesInSelect() throws java.sql.SQLException {
		// Zero is the JDBC way of reporting that no limit exists or the limit is unknown. The same
		// meaning applies to the other methods here that return 0.
		return 0;
	}

	public int getMaxTableNameLength() throws java.sql.SQLException {
		return maxIdentifierLength();
	}

	public int getMaxStatements() throws java.sql.SQLException {
		return 0;
	}

	public int getMaxStatementLength() throws java.sql.SQLException {
		return 0;
	}

	public int getMaxSchemaNameLength() throws java.sql.SQLException {
		return maxIdentifierLength();
	}

	public int getMaxRowSize() throws java.sql.SQLException {
		return 0;
	}

	public int getMaxProcedureNameLength() throws java.sql.SQLException {
		return maxIdentifierLength();
	}

	public int getMaxIndexLength() throws java.sql.SQLException {
		return 0;
	}

	public int getMaxCursorNameLength() throws java.sql.SQLException {
		return 18;
	}

	public int getMaxConnections() throws java.sql.SQLException {
		return 0;
	}

	public int getMaxColumnsInTable() throws java.sql.SQLException {
		return 250;
	}

	public int getMaxColumnsInSelect() throws java.sql.SQLException {
		return 0;
	}

	public int getMaxColumnsInOrderBy() throws java.sql.SQLException {
		return 16;
	}

	public int getMaxColumnsInIndex() throws java.sql.SQLException {
		return 16;
	}

	public int getMaxColumnsInGroupBy() throws java.sql.SQLException {
		return 16;
	}

	public int getMaxColumnNameLength() throws java.sql.SQLException {
		return maxIdentifierLength();
	}

	public int getMaxCharLiteralLength() throws java.sql.SQLException {
		return 0;
	}

	public int getMaxCatalogNameLength() throws java.sql.SQLException {
		return maxIdentifierLength();
	}

	public int getMaxBinaryLiteralLength() throws java.sql.SQLException {
		return 0;
	}

	public ResultSet getIndexInfo(String catalog, String currentSchema, String tableName, boolean unique, boolean approximate) throws java.sql.SQLException {
		bd rs;
		k kt;
		String oldCatalog = conn.getCatalog();
		boolean catalogHasSwitched = false;
		try {
			// a catalog that can not be selected is ignored to conform with jdbc
			if (!(catalogHasSwitched = useCatalog(catalog, oldCatalog))) {
				catalog = null;
			}

			kt = new k("exec sp_statistics");
			String equal = conn.o ? " = N'" : " = '";
			if (tableName == null) {
				kt.a(" @table_name = null");
			} else {
				kt.a(" @table_name").a(equal).a(escape(tableName)).a('\'');
			}
			if (currentSchema != null) {
				kt.a(", @table_owner").a(equal).a(escape(currentSchema)).a('\'');
			}
			if (catalog != null) {
				kt.a(", @table_qualifier").a(equal).a(escape(catalog)).a('\'');
			}
			// Only a true unique flag adds @is_unique = 'Y'. With false, the call carries no
			// uniqueness argument.
			if (unique) {
				kt.a(", @is_unique = 'Y'");
			}
			rs = runQuery(kt);
			// set column names to conform with jdbc.
			rs.d.a[0].a = "TABLE_CAT";
			rs.d.a[1].a = "TABLE_SCHEM";
			rs.d.a[7].a = "ORDINAL_POSITION";
			rs.d.a[9].a = "ASC_OR_DESC";
			if (!catalogHasSwitched) {
				while (rs.next()) {
					// the catalog could not be selected: return no rows
				}
			}
		} finally {
			restoreCatalog(catalog, oldCatalog);
		}
		return rs;
	}

	public ResultSet getImportedKeys(String catalog, String currentSchema, String tableName) throws java.sql.SQLException {
		bd rs;
		k kt;
		String oldCatalog = conn.getCatalog();
		boolean catalogHasSwitched = false;
		try {
			// a catalog that can not be selected is ignored to conform with jdbc
			if (!(catalogHasSwitched = useCatalog(catalog, oldCatalog))) {
				catalog = null;
			}
			// getImportedKeys filters sp_fkeys on the foreign-key side (@fktable_*), while
			// getExportedKeys filters on the primary-key side (@pktable_*). Both relabel positions
			// 0, 1, 4 and 5 the same way.
			kt = new k("exec sp_fkeys");
			String equal = conn.o ? " = N'" : " = '";
			if (tableName == null) {
				kt.a(" @fktable_name = null");
			} else {
				kt.a(" @fktable_name").a(equal).a(escape(tableName)).a('\'');
			}
			if (currentSchema != null) {
				kt.a(", @fktable_owner").a(equal).a(escape(currentSchema)).a('\'');
			}
			if (catalog != null) {
				kt.a(", @fktable_qualifier").a(equal).a(escape(catalog)).a('\'');
			}
			rs = runQuery(kt);
			// set column names to conform with jdbc.
			rs.d.a[0].a = "PKTABLE_CAT";
			rs.d.a[1].a = "PKTABLE_SCHEM";
			rs.d.a[4].a = "FKTABLE_CAT";
			rs.d.a[5].a = "FKTABLE_SCHEM";
			if (!catalogHasSwitched) {
				while (rs.next()) {
					// the catalog could not be selected: return no rows
				}
			}
		} finally {
			restoreCatalog(catalog, oldCatalog);
		}
		return rs;
	}

	public String getIdentifierQuoteString() throws java.sql.SQLException {
		return "\"";
	}

	public String getExtraNameCharacters() throws java.sql.SQLException {
		return "#@";
	}

	public ResultSet getExportedKeys(String catalog, String schema, String table) throws java.sql.SQLException {
		bd rs;
		k kt;
		String oldCatalog = conn.getCatalog();
		boolean catalogHasSwitched = false;
		try {
			// a catalog that can not be selected is ignored to conform with jdbc
			if (!(catalogHasSwitched = useCatalog(catalog, oldCatalog))) {
				catalog = null;
			}
			// Same procedure as getImportedKeys, but the table named here is the referenced
			// primary-key table.
			kt = new k("exec sp_fkeys");
			String equal = conn.o ? " = N'" : " = '";
			if (table == null) {
				kt.a(" @pktable_name = null");
			} else {
				kt.a(" @pktable_name").a(equal).a(escape(table)).a('\'');
			}
			if (schema != null) {
				kt.a(", @pktable_owner").a(equal).a(escape(schema)).a('\'');
			}
			if (catalog != null) {
				kt.a(", @pktable_qualifier").a(equal).a(escape(catalog)).a('\'');
			}
			rs = runQuery(kt);
			// set column names to conform with jdbc.
			rs.d.a[0].a = "PKTABLE_CAT";
			rs.d.a[1].a = "PKTABLE_SCHEM";
			rs.d.a[4].a = "FKTABLE_CAT";
			rs.d.a[5].a = "FKTABLE_SCHEM";
			if (!catalogHasSwitched) {
				while (rs.next()) {
					// the catalog could not be selected: return no rows
				}
			}
		} finally {
			restoreCatalog(catalog, oldCatalog);
		}
		return rs;
	}

	public String getDriverVersion() throws java.sql.SQLException {
		// Builds major.minor plus a fixed ".01". A driver reporting 7 and 3 yields "7.3.01".
		return (new StringBuffer()).append(driver.getMajorVersion()).append(".").append(driver.getMinorVersion()).append(".01").toString();
	}

	public String getDriverName() throws java.sql.SQLException {
		return "i-net MERLIA";
	}

	public int getDriverMinorVersion() {
		return driver.getMinorVersion();
	}

	public int getDriverMajorVersion() {
		return driver.getMajorVersion();
	}

	public int getDefaultTransactionIsolation() throws java.sql.SQLException {
		return Connection.TRANSACTION_READ_COMMITTED;
	}

	public String getDatabaseProductVersion() throws java.sql.SQLException {
		// Joins the three version fields with dots. Major 9, minor 0 and build 1399 give
		// "9.0.1399"; before they are set the result is "0.0.0".
		return (new StringBuffer()).append(String.valueOf(databaseMajorVersion)).append('.').append(databaseMinorVersion).append('.').append(databaseBuildVersion).toString();
	}

	public String getDatabaseProductName() throws java.sql.SQLException {
		return productName;
	}

	public ResultSet getCrossReference(String primaryCatalog, String primarySchema, String primaryTable, String foreignCatalog, String foreignSchema, String foreignTable) throws java.sql.SQLException {
		bd rs;
		k kt;
		// Runs in the connection's current catalog with no switch. Both catalogs travel only as
		// @pktable_qualifier and @fktable_qualifier. The primary table is always sent, as null if
		// absent, so every later parameter can start with a comma.
		kt = new k("exec sp_fkeys");
		String equal = conn.o ? " = N'" : " = '";
		if (primaryTable == null) {
			kt.a(" @pktable_name = null");
		} else {
			kt.a(" @pktable_name").a(equal).a(escape(primaryTable)).a('\'');
		}
		if (primarySchema != null) {
			kt.a(", @pktable_owner").a(equal).a(escape(primarySchema)).a('\'');
		}

		if (primaryCatalog != null) {
			kt.a(", @pktable_qualifier").a(equal).a(escape(primaryCatalog)).a('\'');
		}
		if (foreignTable != null) {
			kt.a(", @fktable_name").a(equal).a(escape(foreignTable)).a('\'');
		}
		if (foreignSchema != null) {
			kt.a(", @fktable_owner").a(equal).a(escape(foreignSchema)).a('\'');
		}
		if (foreignCatalog != null) {
			kt.a(", @fktable_qualifier").a(equal).a(escape(foreignCatalog)).a('\'');
		}

		rs = runQuery(kt);
		rs.d.a[0].a = "PKTABLE_CAT";
		rs.d.a[1].a = "PKTABLE_SCHEM";
		rs.d.a[4].a = "FKTABLE_CAT";
		rs.d.a[5].a = "FKTABLE_SCHEM";
		return rs;
	}

	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws java.sql.SQLException {
		bd rs;
		k kt;
		String oldCatalog = conn.getCatalog();
		boolean catalogHasSwitched = false;
		try {
			// a catalog that can not be selected is ignored to conform with jdbc
			if (!(catalogHasSwitched = useCatalog(catalog, oldCatalog))) {
				catalog = null;
			}

			kt = new k("exec sp_columns @ODBCVer=3,");
			String equal = conn.o ? " = N'" : " = '";
			if (tableNamePattern == null) {
				kt.a(" @table_name = null");
			} else {
				kt.a(" @table_name").a(equal).a(escape(tableNamePattern)).a('\'');
			}
			if (schemaPattern != null) {
				kt.a(", @table_owner").a(equal).a(escape(schemaPattern)).a('\'');
			}
			if (catalog != null) {
				kt.a(", @table_qualifier").a(equal).a(escape(catalog)).a('\'');
			}
			if (columnNamePattern != null) {
				kt.a(", @column_name").a(equal).a(escape(columnNamePattern)).a('\'');
			}
			rs = runQuery(kt);
			// clear the 19th value of every row
			for (int index = 18; index < rs.f.a(); index += rs.d.a.length) {
				rs.f.a(index, (byte[]) null);
			}
			// Clearing runs before setColumnNames. The stride therefore uses the server's column
			// count, before any columns are appended.
			setColumnNames(rs, columnsColumnNames, columnsColumnTypes);

			// Index 4 is DATA_TYPE in columnsColumnNames, and its codes are mapped through conn.b.
			convertValues(rs, 4);
			if (!catalogHasSwitched) {
				while (rs.next()) {
					// the catalog could not be selected: return no rows
				}
			}
		} finally {
			restoreCatalog(catalog, oldCatalog);
		}
		return rs;
	}

	public ResultSet getColumnPrivileges(String catalog, String currentSchema, String tableNamePattern, String columnNamePattern) throws java.sql.SQLException {
		bd rs;
		k kt;
		String oldCatalog = conn.getCatalog();
		boolean catalogHasSwitched = false;
		try {
			// a catalog that can not be selected is ignored to conform with jdbc
			if (!(catalogHasSwitched = useCatalog(catalog, oldCatalog))) {
				catalog = null;
			}

			kt = new k("exec sp_column_privileges");
			String equals = conn.o ? " = N'" : " = '";
			if (tableNamePattern == null) {
				kt.a(" @table_name = null");
			} else {
				kt.a(" @table_name").a(equals).a(escape(tableNamePattern)).a('\'');
			}
			if (currentSchema != null) {
				kt.a(", @table_owner").a(equals).a(escape(currentSchema)).a('\'');
			}
			if (catalog != null) {
				kt.a(", @table_qualifier").a(equals).a(escape(catalog)).a('\'');
			}
			if (columnNamePattern != null) {
				kt.a(", @column_name").a(equals).a(escape(columnNamePattern)).a('\'');
			}
			rs = runQuery(kt);
			rs.d.a[0].a = "TABLE_CAT";
			rs.d.a[1].a = "TABLE_SCHEM";
			if (!catalogHasSwitched) {
				while (rs.next()) {
					// the catalog could not be selected: return no rows
				}
			}
		} finally {
			restoreCatalog(catalog, oldCatalog);
		}
		return rs;
	}

	public ResultSet getCatalogs() throws java.sql.SQLException {
		String sql = "SELECT name AS TABLE_CAT FROM master.dbo.sysdatabases order by name";
		// For major version 12 and up, the "master." prefix is stripped. The pattern is a regular
		// expression whose dot matches any character, and here it only matches "master.dbo",
		// leaving FROM dbo.sysdatabases.
		if (databaseMajorVersion >= 12) {
			sql = sql.replaceAll("master.", "");
		}
		return runQuery(sql);
	}

	public String getCatalogTerm() throws java.sql.SQLException {
		return "database";
	}

	public String getCatalogSeparator() throws java.sql.SQLException {
		return ".";
	}

	public ResultSet getBestRowIdentifier(String catalog, String schemaPattern, String tableNamePattern, int scope, boolean nullable) throws java.sql.SQLException {
		bd rs;
		k kt;
		String oldCatalog = conn.getCatalog();
		boolean catalogHasSwitched = false;
		try {
			// a catalog that can not be selected is ignored to conform with jdbc
			if (!(catalogHasSwitched = useCatalog(catalog, oldCatalog))) {
				catalog = null;
			}

			// @col_type = 'R' asks sp_special_columns for row-identifier columns, whereas
			// getVersionColumns sends 'V'. The trailing comma forces @table_name to be written
			// next.
			kt = new k("exec sp_special_columns @ODBCVer=3, @col_type = 'R',");
			String quotation = conn.o ? " = N'" : " = '";
			String tableName = " @table_name";
			String table_owner = " @table_owner";
			String table_qualifier = " @table_qualifier";
			if (tableNamePattern == null) {
				kt.a(tableName).a(" = null");
			} else {

				kt.a(tableName).a(quotation).a(escape(tableNamePattern) + '\'');
			}
			if (schemaPattern != null) {
				kt.a(',').a(table_owner).a(quotation).a(escape(schemaPattern) + '\'');
			}
			if (catalog != null) {
				kt.a(',').a(table_qualifier).a(quotation).a(escape(catalog) + '\'');
			}
			// Any nonzero scope adds @scope = 'T'; scope 0 adds @scope = 'C' for the current row.
			if (scope != 0) {
				kt.a(", @scope = 'T'");
			} else {
				kt.a(", @scope = 'C'");
			}

			// nullable true sends 'U' and false sends 'O'. These are the same flag letters
			// getVersionColumns passes with 'U'.
			if (nullable) {
				kt.a(", @nullable = 'U'");
			} else {
				kt.a(", @nullable = 'O'");
			}
			rs = runQuery(kt);
			// set the last 3 columns according to the jdbc spec.
			rs.d.a[4].a = "COLUMN_SIZE";
			rs.d.a[5].a = "BUFFER_LENGTH";
			rs.d.a[6].a = "DECIMAL_DIGITS";
			if (!catalogHasSwitched) {
				while (rs.next()) {
					// the catalog could not be selected: return no rows
				}
			}
		} finally {
			restoreCatalog(catalog, oldCatalog);
		}
		return rs;
	}

	public boolean doesMaxRowSizeIncludeBlobs() throws java.sql.SQLException {
		return false;
	}

	public boolean dataDefinitionIgnoredInTransactions() throws java.sql.SQLException {
		return false;
	}

	public boolean dataDefinitionCausesTransactionCommit() throws java.sql.SQLException {
		return false;
	}

	public boolean allTablesAreSelectable() throws java.sql.SQLException {
		return true;
	}

	public boolean allProceduresAreCallable() throws java.sql.SQLException {
		return true;
	}

	private int maxIdentifierLength() {
		// Returns 128 when conn.o is set and 30 otherwise. Every getMax*NameLength method except
		// the cursor one delegates here.
		if (conn.o) {
			return 128;
		}
		return 30;
	}

	public boolean supportsResultSetType(int type) throws java.sql.SQLException {
		// Accepts codes from TYPE_FORWARD_ONLY (1003) up to 1006 inclusive. 1002 or 1007 returns
		// false.
		if (type < ResultSet.TYPE_FORWARD_ONLY || 1006 < type) {
			return false;
		}
		return true;
	}

	public boolean supportsResultSetConcurrency(int type, int concurrency) throws java.sql.SQLException {
		if (!supportsResultSetType(type)) {
			return false;
		}

		// Accepts concurrency codes from CONCUR_READ_ONLY (1007) to 1010 inclusive, and only after
		// the type passed supportsResultSetType.
		if (concurrency < ResultSet.CONCUR_READ_ONLY || 1010 < concurrency) {
			return false;
		}

		// A scroll-insensitive result is allowed only as read-only. (1004, 1008) returns false,
		// while (1005, 1008) passes every check and returns true.
		if (type == ResultSet.TYPE_SCROLL_INSENSITIVE && concurrency != ResultSet.CONCUR_READ_ONLY) {
			return false;
		}

		return true;
	}

	public boolean ownUpdatesAreVisible(int type) throws java.sql.SQLException {
		return true;
	}

	public boolean ownDeletesAreVisible(int type) throws java.sql.SQLException {
		return true;
	}

	public boolean ownInsertsAreVisible(int type) throws java.sql.SQLException {
		return true;
	}

	public boolean othersUpdatesAreVisible(int type) throws java.sql.SQLException {
		// Other transactions' updates are reported visible for every type except
		// TYPE_SCROLL_INSENSITIVE. othersDeletesAreVisible follows the same rule.
		switch (type) {
			case ResultSet.TYPE_SCROLL_INSENSITIVE:
				return false;
			default:
				return true;
		}
	}

	public boolean othersDeletesAreVisible(int type) throws java.sql.SQLException {
		switch (type) {
			case ResultSet.TYPE_SCROLL_INSENSITIVE:
				return false;
			default:
				return true;
		}
	}

	public boolean othersInsertsAreVisible(int type) throws java.sql.SQLException {
		switch (type) {
			// Only type code 1006 reports other transactions' inserts as visible; every standard
			// result set type returns false.
			case 1006:
				return true;
			default:
				return false;
		}
	}

	public boolean updatesAreDetected(int type) throws java.sql.SQLException {
		return false;
	}

	public boolean deletesAreDetected(int type) throws java.sql.SQLException {
		return true;
	}

	public boolean insertsAreDetected(int type) throws java.sql.SQLException {
		return false;
	}

	public boolean supportsBatchUpdates() throws java.sql.SQLException {
		return true;
	}

	public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws java.sql.SQLException {
		// A SELECT with no FROM and WHERE 1=0 yields the seven labelled columns and zero rows,
		// whatever arguments are passed.
		final String sql = "SELECT '' TYPE_CAT, '' TYPE_SCHEM, '' TYPE_NAME, '' CLASS_NAME, '' DATA_TYPE, '' REMARKS, '' BASE_TYPE " + "WHERE 1=0";
		return runQuery(sql);
	}

	public java.sql.Connection getConnection() throws java.sql.SQLException {
		return conn;
	}

	protected final bd runQuery(String sql) throws SQLException {
		// Both runQuery overloads fetch a bi for conn from TdsDriver.c and cast shd.b's result to
		// bd, so callers can reach rs.d and rs.f. This overload hands the SQL text straight to
		// conn.a.
		bi shd = TdsDriver.c.a(conn);
		return (bd) shd.b(conn.a(sql));
	}

	protected final bd runQuery(k sql) throws SQLException {
		bi shd = TdsDriver.c.a(conn);
		// The k buffer is turned into a String, passed through conn.a(String, bi, false), and that
		// result goes through conn.a again before shd.b runs it.
		return (bd) shd.b(conn.a(conn.a(sql.toString(), shd, false)));
	}

	public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws java.sql.SQLException {
		// As in getUDTs, the result is an empty set that only carries the 21 JDBC column labels.
		final String sql = "SELECT '' TYPE_CAT, '' TYPE_SCHEM, '' TYPE_NAME, '' ATTR_NAME, '' DATA_TYPE, " + "'' ATTR_TYPE_NAME, '' ATTR_SIZE, '' DECIMAL_DIGITS, '' NUM_PREC_RADIX, " + "'' NULLABLE, '' REMARKS, '' ATTR_DEF, '' SQL_DATA_TYPE, '' SQL_DATETIME_SUB, " + "'' CHAR_OCTET_LENGTH, '' ORDINAL_POSITION, '' IS_NULLABLE, '' SCOPE_CATALOG, " + "'' SCOPE_SCHEMA, '' SCOPE_TABLE, '' SOURCE_DATA_TYPE " + "WHERE 1=0";
		return runQuery(sql);
	}

	public int getDatabaseMajorVersion() throws java.sql.SQLException {
		return databaseMajorVersion;
	}

	public int getDatabaseMinorVersion() throws java.sql.SQLException {
		return databaseMinorVersion;
	}

	public int getJDBCMajorVersion() {
		// Together with getJDBCMinorVersion, this reports JDBC 3.0 regardless of the driver's own
		// version numbers.
		return 3;
	}

	public int getJDBCMinorVersion() {
		return 0;
	}

	public int getSQLStateType() throws java.sql.SQLException {
		return DatabaseMetaData.sqlStateSQL99;
	}

	public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
		bi shd = TdsDriver.c.a(conn);
		// Calls shd.b directly instead of using runQuery, so the result is not cast to bd. WHERE
		// 0<>0 guarantees zero rows.
		return shd.b(conn.a(new String("SELECT '' TABLE_CAT, '' TABLE_SCHEM, '' TABLE_NAME, '' SUPERTABLE_NAME " + "WHERE 0<>0")));
	}

	public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
		String oldCatalog = conn.getCatalog();
		boolean catalogHasSwitched = false;
		try {
			// a catalog that can not be selected is ignored to conform with jdbc
			if (!(catalogHasSwitched = useCatalog(catalog, oldCatalog))) {
				catalog = null;
			}
			bi shd = TdsDriver.c.a(conn);
			// Pairs each systypes row c whose xusertype is above 256 with the row p whose
			// xusertype equals c.xtype. c becomes TYPE_NAME and p becomes SUPERTYPE_NAME; all
			// catalog and schema columns are NULL.
			ResultSet rs = shd.b(conn.a(new String("SELECT NULL TYPE_CAT, NULL TYPE_SCHEM, c.name TYPE_NAME, NULL SUPERTYPE_CAT " + ", NULL SUPERTYPE_SCHEM, p.name SUPERTYPE_NAME " + "from systypes p, systypes c " + "WHERE c.xusertype>256 and c.xtype=p.xusertype")));
			if (!catalogHasSwitched) {
				while (rs.next()) {
					// the catalog could not be selected: return no rows
				}
			}
			// The return sits inside the try, so restoreCatalog still runs before the caller
			// receives rs.
			return rs;
		} finally {
			restoreCatalog(catalog, oldCatalog);
		}
	}

	public int getResultSetHoldability() {
		return ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	public boolean supportsResultSetHoldability(int holdability) throws SQLException {
		return true;
	}

	public boolean supportsGetGeneratedKeys() throws SQLException {
		return true;
	}

	public boolean supportsMultipleOpenResults() throws SQLException {
		return true;
	}

	public boolean supportsSavepoints() throws SQLException {
		return true;
	}

	public boolean supportsNamedParameters() {
		return false;
	}

	public boolean locatorsUpdateCopy() throws SQLException {
		return true;
	}

	public boolean supportsStatementPooling() throws SQLException {
		// The answer follows conn.q and is not fixed as in the other supports methods.
		return conn.q;
	}

	private static void addColumn(bd rs) {
		// Grows the descriptor array by one. For 8 columns it allocates 9, copies the 8 existing
		// descriptors, puts a new ap at index 8, calls rs.f.a(8), and then stores rs.f.a() into
		// rs.g.
		ap[] columns = new ap[rs.d.a.length + 1];
		System.arraycopy(rs.d.a, 0, columns, 0, columns.length - 1);
		columns[columns.length - 1] = new ap();
		rs.f.a(columns.length - 1);
		rs.d.a = columns;
		rs.g = rs.f.a();
	}

	/**
	 * Doubles the single quotes of a value that is placed inside a quoted SQL string literal.
	 */
	private static String escape(String value) {
		// Doubling keeps a value inside its literal: O'Brien becomes O''Brien. null passes through
		// unchanged.
		return value == null ? null : value.replaceAll("'", "''");
	}

	protected final boolean useCatalog(String catalog, String oldCatalog) {
		// No switch happens for null, "*" or "%", or for a name equal to the current catalog
		// ignoring case. For example, "Sales" while "SALES" is current changes nothing.
		if (catalog != null && !catalog.equals("*") && !catalog.equals("%") && !catalog.equalsIgnoreCase(oldCatalog)) {
			try {
				// Any exception from setCatalog is swallowed and reported as false. Callers then
				// drop the catalog and drain the result.
				conn.setCatalog(catalog);
			} catch (Exception e) {
				// ignore error to conform with jdbc
				return false;
			}
		}

		// True both when no switch was needed and when setCatalog succeeded.
		return true;
	}

	protected final void restoreCatalog(String catalog, String oldCatalog) throws SQLException {
		// Uses the same test as useCatalog, so it switches back only where a switch was attempted.
		// Because callers pass null after a failed switch, nothing is undone in that case. An
		// exception here propagates out of the finally block.
		if (catalog != null && !catalog.equals("*") && !catalog.equals("%") && !catalog.equalsIgnoreCase(oldCatalog)) {
			conn.setCatalog(oldCatalog);
		}
	}

	private void setColumnNames(bd rs, String[] colsToChange, int[] types) {
		be columns = rs.d;
		// The column count is captured once, before any columns are appended. Positions at or
		// beyond the server's original count are therefore the only ones that get added.
		int columnCount = columns.a.length;

		for (int i = 0; i < colsToChange.length; i++) {
			if (columnCount <= i) {
				// addColumn replaces rs.d.a. Since columns refers to rs.d itself, columns.a[i]
				// already sees the longer array on the next line. types[i] is read only on this
				// path.
				ar.addColumn(rs);
				columns.a[i].c = types[i];
			}
			// Every position below colsToChange.length gets its JDBC label, whether it came from
			// the server or was just appended.
			columns.a[i].a = colsToChange[i];
		}
	}

	private void convertValues(bd rs, int column) {
		int rowLength = rs.d.a.length;
		bd.a f = rs.f;

		int pos;
		// Visits one position per row at rowLength * row + column. With 20 columns and column 5,
		// that is positions 5, 25, 45 and so on, while the position is not past f.a().
		for (int row = 0; (pos = rowLength * row + column) <= f.a(); row++) {
			int value = (int) f.f(pos);
			int converted = conn.b(value);
			// Only changed values are rewritten; an unchanged code keeps its existing bytes.
			if (value != converted) {
				// Stores the converted code as two bytes, low byte first. 300 becomes {44, 1}, and
				// bits above the second byte are dropped.
				byte[] buffer = new byte[2];
				buffer[0] = (byte) converted;
				buffer[1] = (byte) (converted >> 8);
				f.a(pos, buffer);
			}
		}
	}
}
