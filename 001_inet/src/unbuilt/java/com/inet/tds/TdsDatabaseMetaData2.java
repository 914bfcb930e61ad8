package com.inet.tds;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * The TDS implementation of the JDBC 4.0 methods of DatabaseMetaData.
 */
public final class TdsDatabaseMetaData2 extends TdsDatabaseMetaData3 implements DatabaseMetaData {

    /**
     * Creates the meta data for a connection.
     * 
     * @param driver The Driver instance.
     * @param connection The Connection instance.
     */
    TdsDatabaseMetaData2( TdsDriver driver, TdsConnection connection ) {
        // The connection passed here is the one whose catalog getSchemas reads and restores.
        super( driver, connection );
    }


    /**
     * Row ids are not supported.
     * 
     * @return always ROWID_UNSUPPORTED
     */
    public final RowIdLifetime getRowIdLifetime() {
        return RowIdLifetime.ROWID_UNSUPPORTED;
    }


    /**
     * Retrieves the schema names available in the given catalog.
     * 
     * @param catalog a catalog name; "" retrieves those without a catalog; <code>null</code> means the current catalog
     * @param schemaPattern a schema name; <code>null</code> means that the schema name is not used to narrow the search
     * @return ResultSet - each row is a schema description
     * @exception SQLException if a database access error occurs
     */
    public final ResultSet getSchemas( String catalog, String schemaPattern ) throws SQLException {
        // A null catalog skips this block and goes through changeCatalog with null. Only the empty
        // string takes the path without a catalog switch.
        if( catalog != null && catalog.length() <= 0 ) {
            if( catalog.length() == 0 ) {
                // the user id column was renamed with SQL Server 7
                String idColumn = databaseMajorVersion >= 7 ? "sid" : "suid";
                // An empty catalog lists only the sysusers rows whose id column is null, with an
                // empty TABLE_CATALOG. No catalog is changed here, so nothing needs restoring.
                return executeSql( "select sysusers.name 'TABLE_SCHEM' , '' 'TABLE_CATALOG' from sysusers where " + idColumn
                        + " is null order by sysusers.name" );
            }
            return null;
        }
        String oldCatalog = connection.getCatalog();
        try {
            // When changeCatalog returns false, the catalog is set to null. TABLE_CATALOG is then
            // filled from db_name() on the server instead of the name passed in.
            catalog = changeCatalog( catalog, oldCatalog ) ? catalog : null;
            String idColumn = databaseMajorVersion >= 7 ? "sid" : "suid";
            // The schema is compared with '=' rather than LIKE, so '%' and '_' match literally
            // here, unlike in getFunctions.
            String schemaFilter = schemaPattern == null ? "" : "and sysusers.name = '" + escapeLiteral( schemaPattern ) + "'";
            // A catalog name becomes a quoted constant, for example O'Brien gives 'O''Brien'.
            // Without one, the server fills in db_name().
            String catalogColumn = catalog == null ? "db_name()" : "'" + escapeLiteral( catalog ) + "'";
            return executeSql( "select sysusers.name 'TABLE_SCHEM' , " + catalogColumn + " 'TABLE_CATALOG' from sysusers where not " + idColumn
                    + " is null " + schemaFilter + " order by sysusers.name" );
        } finally {
            // This runs in finally, so it is reached whether the query succeeds or throws. It
            // receives the catalog as rewritten on line 55, which is null whenever changeCatalog
            // returned false.
            restoreCatalog( catalog, oldCatalog );
        }
    }


    /**
     * Retrieves whether this database supports invoking user-defined or
     * vendor functions using the stored procedure escape syntax.
     * 
     * @return always <code>true</code>
     */
    public final boolean supportsStoredFunctionsUsingCallSyntax() {
        return true;
    }


    /**
     * Retrieves whether a failure of auto commit closes all open result sets.
     * 
     * @return always <code>false</code>
     */
    public final boolean autoCommitFailureClosesAllResultSets() {
        return false;
    }

    /**
     * Retrieves a list of the client info properties that the driver supports. The result set
     * contains the following columns
     * <ol>
     * <li>NAME String=> The name of the client info property
     * <li>MAX_LEN int=> The maximum length of the value for the property
     * <li>DEFAULT_VALUE String=> The default value of the property
     * <li>DESCRIPTION String=> A description of the property.
     * </ol>
     * 
     * @return A <code>ResultSet</code> object; each row is a supported client info property
     */
    public final ResultSet getClientInfoProperties() {
        // Every cell, MAX_LEN included, is a String. Entries that list no length or default use an
        // empty string.
        InMemoryResultSet irs = new InMemoryResultSet( new String[]{"NAME", "MAX_LEN", "DEFAULT_VALUE", "DESCRIPTION"} );
        irs.addRow( new Object[]{"appname", "30", "Sample TDS Driver",
                "Application name (only Application and Enterprise licenses)"} );
        irs.addRow( new Object[]{"charset", "", "", "Set here a Java charset constant to convert content of non internationalized text columns (CHAR,VARCHAR)."} );
        irs.addRow( new Object[]{"database", "", "master", "The catalog name used first."} );
        irs.addRow( new Object[]{
                "dstsave",
                "5",
                "false",
                "Effects the way timezone offset is calculated. If true the slower way is used, but this way is bug free."
                        + " If false, the faster way is used (2-3 times faster), but this way has a Java bug for some time zones at the day the"
                        + " day saving time switches. The bug there is a time displacement of one hour."} );
        irs.addRow( new Object[]{
                "fulltran",
                "5",
                "true",
                "default is \"true\", creates always a transaction with setAutoCommit( false );\n\"false\" only if needed.\n"
                        + " With the option fulltran=true the method setAutoCommit() uses \"BEGIN TRAN\" and \"COMMIT TRAN\". If the flag"
                        + " auto commit is set then there will always be a running transaction.\nWith fulltran=false the method"
                        + " setAutoCommit() uses \"SET IMPLICIT_TRANSACTIONS ON\" and \"SET IMPLICIT_TRANSACTIONS OFF\". If the flag auto"
                        + " commit is set then the transactions will only start if needed.\nMore information on these SQL expressions and"
                        + " their behaviour can be found in the MS SQL Server Online Manual."} );
        irs.addRow( new Object[]{"host", "", "localhost", "The IP adress or host name of MS SQL Server."} );
        irs.addRow( new Object[]{
                "impltran",
                "5",
                "false",
                "The default value with com.inet.tds.TdsDriver is \"true\" for compatibility with the JDBC-ODBC bridge."
                        + " With com.inet.tds.TdsDataSource(and subclasses) the default is \"false\" to reduce deadlock problems. If the"
                        + " value is \"true\" then the method setTransactionIsolation() will call setAutoCommit( false ) implicitly and start"
                        + " a transaction."} );
        irs.addRow( new Object[]{ "instance",
                "",
                "",
                "The instance name of a MS SQL Server has to be set only if there are multiple server installed on host."} );
        irs.addRow( new Object[]{
                "JAVA_OBJECT",
                "5",
                "true",
                "default is \"true\"\nThe method getObject() converts valid Java serialized data in IMAGE columns to a Java Object."
                        + " This is required to implement the type JAVA_OBJECT but it can be fatal if you implement your own Object"
                        + " serialization. If you use your own Java serialization then the best solution is to use getBytes() and not"
                        + " getObject()."} );
        irs.addRow( new Object[]{"language", "", "", "The language of error messages received from MS SQL Server."} );
        irs.addRow( new Object[]{
                "lastUpdateCount",
                "5",
                "false",
                "Default is \"false\". If the value is \"true\" then the method executeUpdate() should return the last update count."
                        + " This property is helpful if you use PreparedStatements on tables with triggers. In this case the first update"
                        + " count is the count of the trigger. With this property you can receive the last update count which is ever the"
                        + " count of your UPDATE or INSERT expression. This property make problems with expression that return multiple"
                        + " update counts. In this case you receive also only the last update count."} );
        irs.addRow( new Object[]{"logging", "5", "false",
                "Default is \"false\". If the value is \"true\" and the JDBC logging is not enabled then the driver will set it to System.out."} );
        irs.addRow( new Object[]{"loginTimeout", "", "", "Override the value from DriverManager.getLoginTimeout(). Measure is millisecond."} );
        irs.addRow( new Object[]{"password", "", "", "The login password."} );
        irs.addRow( new Object[]{"prepare", "5", "true",
                "If set on false, PreparedStatements won't prepared on server and will executed as a single Statement containing all parameter."} );
        irs.addRow( new Object[]{"queryTimeout", "", "", "Default is 5 * loginTimeout. Set the default query timeout for all Statements."} );
        irs.addRow( new Object[]{
                "useInsteadOfTrigger",
                "5",
                "false",
                "default is \"false\"\n \"true\" - in a query with multiple tables all are updated in one step\n with updateRow()."
                        + " You need a INSTEAD OF trigger."} );
        // The port default is the number 1433 given as text, like every other value in this result
        // set.
        irs.addRow( new Object[]{"port", "5", "1433", "The port MS SQL Server listens."} );
        irs.addRow( new Object[]{ "prepareLiveTime", "", "60",
                "Default is 60. Set the time in seconds that an unused PreparedStatement handle is live before it is unprepared. A value of 0 means an unlimited live time."} );
        irs.addRow( new Object[]{"sql7", "5", "false",
                "default is \"false\" with \"inetdae\".\n\"true\" the new datatypes are supported\nthis property works only with the classic subprotocol \"inetdae\"."} );
        irs.addRow( new Object[]{"user", "", "sa", "The user name with login rights for MS SQL Server."} );
        irs.addRow( new Object[]{"mars", "", "false",
                "If set to true the MARS (multiple active resultsets) mode is enabled. This property works for MS SQL Server 2005 only."} );
        irs.addRow( new Object[]{"hostProcess", "", "", "The hostProcess is an ID which can be used to identify the connection e.g. in the system table sysprocesses."} );
        return irs;
    }
    

    /**
     * Check if this class is a wrapper.
     * 
     * @param iface the interface or type that should implemented.
     * @return true, if the wrapper implements the parameter.
     */
    public final boolean isWrapperFor( Class iface ) {
        // The check uses the runtime class, so it is true for this class, its superclasses and
        // every interface they implement, such as DatabaseMetaData.
        return iface.isAssignableFrom( getClass() );
    }


    /**
     * Unwrap and convert to interface class.
     * @param iface the interface or type that should implemented.
     * @return this object if it implements the interface.
     * @throws SQLException if this object does not implement the interface.
     */
    public final Object unwrap( Class iface ) throws SQLException {
        // This object is returned itself and never a wrapped delegate.
        if( isWrapperFor( iface ) ) {
            return this;
        }
        // Any type not accepted by isWrapperFor ends in an SQLException carrying the class name
        // and the requested interface name.
        throw TdsDriver.connectionFactory.createSqlException( connection, getClass().getName() + " does not implements " + iface.getName() + ".",
            "01000" ); // Warnung
    }
    
    
    /**
     * Get the major version of the JDBC driver specification.
     * 
     * @return the major version.
     */
    @Override
	public final int getJDBCMajorVersion() {
		// This returns 4 for the JDBC 4.0 methods implemented in this class.
		return 4;
	}
	
	
    /**
     * Returns a description of the system and user functions available in the given catalog.
     *
     * Only system and user function descriptions matching the schema and function name criteria are returned. They are ordered
     * by <code>FUNCTION_CAT</code>, <code>FUNCTION_SCHEM</code>, <code>FUNCTION_NAME</code> and <code>SPECIFIC_ NAME</code>.
     *
     * <P>
     * Each function description has the the following columns:
     * <OL>
     * <LI><B>FUNCTION_CAT</B> String {@code =>} function catalog (may be <code>null</code>)
     * <LI><B>FUNCTION_SCHEM</B> String {@code =>} function schema (may be <code>null</code>)
     * <LI><B>FUNCTION_NAME</B> String {@code =>} function name. This is the name used to invoke the function
     * <LI><B>REMARKS</B> String {@code =>} explanatory comment on the function
     * <LI><B>FUNCTION_TYPE</B> short {@code =>} kind of function:
     * <UL>
     * <LI> functionNoTable- Does not return a table
     * <LI>functionReturnsTable - Returns a table
     * </UL>
     * <LI><B>SPECIFIC_NAME</B> String {@code =>} the name which uniquely identifies this function within its schema.
     * </OL>
     *
     * @param catalog - only used as part of the search. A catalog name; "" or <code>null</code> means the current catalog.
     * @param schemaPattern the schema name pattern
     * @param functionNamePattern - a function name pattern; must match the function name as it is stored in the database
     * @return <code>ResultSet</code> - each row is a function description
     * @exception SQLException if a database access error occurs
     * @see DatabaseMetaData#getSearchStringEscape
     */
    public final ResultSet getFunctions( final String catalog, final String schemaPattern, final String functionNamePattern )
            throws SQLException {
    	SqlBuilder sb = new SqlBuilder();
        sb.append( "SELECT ROUTINE_CATALOG as 'FUNCTION_CAT', ROUTINE_SCHEMA as 'FUNCTION_SCHEM', "
                + "ROUTINE_NAME as 'FUNCTION_NAME', '' as 'REMARKS', "
                + "CASE WHEN DATA_TYPE = 'TABLE' THEN " + functionReturnsTable + " ELSE " + functionNoTable + " END as 'FUNCTION_TYPE', "
                + "SPECIFIC_NAME FROM " );
        // A null or empty catalog leaves INFORMATION_SCHEMA unqualified, so the routines of the
        // current database are read.
        if( catalog != null && catalog.length() > 0) {
            sb.append( '[' ).append( escapeIdentifier( catalog ) ).append( "]." );
        }
        sb.append( "INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_TYPE='FUNCTION'" );
        if( schemaPattern != null ) {
            // LIKE is used here, so '%' and '_' in the pattern act as wildcards. A null pattern
            // adds no condition.
            sb.append( " AND  ROUTINE_SCHEMA LIKE '" ).append( escapeLiteral( schemaPattern ) ).append( '\'' );
        }
        if( functionNamePattern != null ) {
            sb.append( " AND  ROUTINE_NAME LIKE '" ).append( escapeLiteral( functionNamePattern ) ).append( '\'' );
        }
        // This order matches the column order named in the method description.
        sb.append( " ORDER BY ROUTINE_CATALOG, ROUTINE_SCHEMA, ROUTINE_NAME, SPECIFIC_NAME" );
        return executeQuery( sb );
    }
    
    
    /**
     * Retrieves a description of the given catalog's system or user function parameters and return type.
     * The result is the result of getProcedureColumns with the first columns renamed to
     * <code>FUNCTION_CAT</code>, <code>FUNCTION_SCHEM</code> and <code>FUNCTION_NAME</code>.
     *
     * @param catalog a catalog name
     * @param schemaPattern a schema name pattern
     * @param functionNamePattern a function name pattern
     * @param columnNamePattern a parameter name pattern
     * @return <code>ResultSet</code> - each row describes a user function parameter, column or return type
     * @exception SQLException if a database access error occurs
     */
    public final ResultSet getFunctionColumns( final String catalog, final String schemaPattern, final String functionNamePattern,
            final String columnNamePattern ) throws SQLException {
        // The cast needs getProcedureColumns to return a ColumnInfo; anything else throws
        // ClassCastException. Only the first three column names are replaced, and every other
        // column keeps its procedure column name.
        ColumnInfo result = (ColumnInfo)getProcedureColumns( catalog, schemaPattern, functionNamePattern, columnNamePattern );
        // This writes into the column name array of the result set that is returned, so the
        // renamed headers are what the caller sees.
        result.resultSet.columnNames[0] = "FUNCTION_CAT";
        result.resultSet.columnNames[1] = "FUNCTION_SCHEM";
        result.resultSet.columnNames[2] = "FUNCTION_NAME";
        return result;
    }


    /**
     * Escapes a value for use inside a quoted SQL string literal.
     *
     * @param value the value
     * @return the escaped value
     */
    private static String escapeLiteral( String value ) {
        // Doubling each single quote keeps the value inside a string literal, for example it's
        // becomes it''s. The caller supplies the surrounding quotes and must not pass null.
        return value.replace( "'", "''" );
    }


    /**
     * Escapes a value for use inside a bracket quoted SQL identifier.
     *
     * @param value the value
     * @return the escaped value
     */
    private static String escapeIdentifier( String value ) {
        // Doubling each closing bracket keeps the value inside a [ ] identifier, for example a]b
        // becomes a]]b. The caller supplies the brackets.
        return value.replace( "]", "]]" );
    }
    
}
