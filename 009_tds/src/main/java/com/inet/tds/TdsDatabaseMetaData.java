/*
 * Supplies the JDBC 4 and 4.1 parts of the driver's database metadata, on top of
 * AbstractTdsDatabaseMetaData, from which the connection, majorVersion and the executeSql helper
 * are inherited. Most catalog methods build SQL text with quotes doubled (or brackets doubled for
 * identifiers) and run it through executeSql. getSchemas may switch the connection's catalog for
 * the query and puts it back in a finally block. Client info properties come from an in-memory
 * ArrayResultSet instead of the server, and getFunctionColumns reuses getProcedureColumns by
 * relabelling its first three columns. TdsFactory.createMetaData creates the instances.
 */
package com.inet.tds;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/** The JDBC 4 DatabaseMetaData. */
public final class TdsDatabaseMetaData extends AbstractTdsDatabaseMetaData implements DatabaseMetaData {

    /**
     * Constructor.
     *
     * @param owner as TdsDriver
     * @param connection as TdsConnection
     */
    TdsDatabaseMetaData( TdsDriver owner, TdsConnection connection ) {
        super( owner, connection );
    }

    /**
     * JDBC 4 RowId are unsupported.
     */
    @Override
    public final RowIdLifetime getRowIdLifetime() {
        return RowIdLifetime.ROWID_UNSUPPORTED;
    }

    /**
     * JDBC 4 getSchemas.
     *
     * @param catalog String
     * @param schemaPattern String
     * @return ResultSet
     * @throws SQLException
     */
    @Override
    public final ResultSet getSchemas( String catalog, String schemaPattern ) throws SQLException {
        // An empty catalog string takes this branch. It lists the sysusers rows whose sid or suid
        // column is null, which is the opposite filter to the main query below. TABLE_CATALOG is
        // empty, the catalog is never switched, and schemaPattern is ignored.
        if( catalog != null && catalog.length() <= 0 ) {
            if( catalog.length() == 0 ) {
                // The column name depends on majorVersion: 7 or more reads "sid", anything lower
                // reads "suid".
                String sid = ( majorVersion >= 7 ) ? "sid" : "suid";
                return executeSql( "select sysusers.name 'TABLE_SCHEM' , '' 'TABLE_CATALOG' from sysusers where "
                        + sid + " is null order by sysusers.name" );
            } else {
                return null;
            }
        }
        // The current catalog is saved first so that the finally block can return the connection
        // to it after a temporary switch.
        String oldCatalog = connection.getCatalog();
        try {
            boolean setCatalog = trySetCatalog( catalog, oldCatalog );
            // If trySetCatalog reports false, catalog becomes null. The query then labels rows
            // with db_name(), and restoreCatalog receives null instead of the requested name.
            catalog = setCatalog ? catalog : null;
            String sid = ( majorVersion >= 7 ) ? "sid" : "suid";
            // The schema is compared with '=' rather than LIKE, so wildcards match literally.
            // Quotes are doubled, so O'Brien becomes 'O''Brien'. A null pattern adds no filter at
            // all.
            String schema = schemaPattern == null ? "" : "and sysusers.name = '" + schemaPattern.replace( "'", "''" ) + "'";
            String cat = catalog == null ? "db_name()" : ( "'" + catalog.replace( "'", "''" ) + "'" );
            return executeSql( "select sysusers.name 'TABLE_SCHEM' , " + cat
                        + " 'TABLE_CATALOG' from sysusers where not " + sid + " is null "
                        + schema + " order by sysusers.name" );
        } finally {
            // This runs even when executeSql throws, so a failed query cannot leave the connection
            // in the switched catalog.
            restoreCatalog( catalog, oldCatalog );
        }
    }

    /**
     * JDBC 4 supportsStoredFunctionsUsingCallSyntax.
     *
     * @return boolean
     */
    @Override
    public final boolean supportsStoredFunctionsUsingCallSyntax() {
        return true;
    }

    /**
     * JDBC 4 Auto-commit failure closes all result sets.
     *
     * @return boolean
     */
    @Override
    public final boolean autoCommitFailureClosesAllResultSets() {
        return false;
    }

    /**
     * Lists the supported connection properties.
     *
     * @return ResultSet
     */
    @Override
    public final ResultSet getClientInfoProperties() {


        // The table is built fresh on every call and never touches the server. Every cell,
        // including MAX_LEN, is a String, and a missing length or default is an empty string
        // rather than null.
        String[] colNames = new String[]{"NAME","MAX_LEN","DEFAULT_VALUE","DESCRIPTION"};
        ArrayResultSet tdsClientInfoTable = new ArrayResultSet( colNames );

        tdsClientInfoTable.addRow( new Object[]{"appname","30","sample-driver", "Application name (only Application and Enterprise licenses)"} );
        tdsClientInfoTable.addRow( new Object[]{"charset","","", "Set here a Java charset constant to convert content of non internationalized text columns (CHAR,VARCHAR)."} );
        tdsClientInfoTable.addRow( new Object[]{"database","","master", "The catalog name used first."} );
        tdsClientInfoTable.addRow( new Object[]{"dstsave", "5", "false", "Effects the way timezone offset is calculated. If true the slower way is used, but this way is bug free."
                                          + " If false, the faster way is used (2-3 times faster), but this way has a Java bug for some time zones at "
                                          + "the day the day saving time switches. The bug there is a time displacement of one hour."} );
        tdsClientInfoTable.addRow( new Object[]{"fulltran","5","true","default is \"true\", creates always a transaction with setAutoCommit( false );\n\"false\""
                                          + " only if needed.\n"+
                                          " With the option fulltran=true the method setAutoCommit() uses"+
                                          " \"BEGIN TRAN\" and \"COMMIT TRAN\". If the flag auto commit is set"+
                                          " then there will always be a running transaction.\n"+
                                          "With fulltran=false the method setAutoCommit() uses \"SET IMPLICIT_TRANSACTIONS ON\"" +
                                          " and \"SET IMPLICIT_TRANSACTIONS OFF\". If the flag auto commit is set then the transactions" +
                                          " will only start if needed.\n" +
                                          "More information on these SQL expressions and their behaviour can be found in the " +
                                          "MS SQL Server Online Manual."} );
        tdsClientInfoTable.addRow( new Object[]{"host","","localhost", "The IP adress or host name of MS SQL Server."} );
        tdsClientInfoTable.addRow( new Object[]{"impltran","5","false", "The default value with com.inet.tds.TdsDriver is \"true\" for compatibility with the JDBC-ODBC " +
                                                                   "bridge. With com.inet.tds.TdsDataSource(and subclasses)" +
                                                                   " the default is \"false\" to reduce deadlock problems. If the value is " +
                                                                   "\"true\" then the method setTransactionIsolation() will call " +
                                                                   "setAutoCommit( false ) implicitly and start a transaction."} );

        tdsClientInfoTable.addRow( new Object[]{"instance","","", "The instance name of a MS SQL Server has to be set only if there are" +
                                             " multiple server installed on host."} );
        tdsClientInfoTable.addRow( new Object[]{"JAVA_OBJECT","5","true", "default is \"true\"\nThe method getObject()" +
                                                 " converts valid Java serialized data in IMAGE columns to a Java " +
                                                 "Object. This is required to implement the type JAVA_OBJECT but it can be " +
                                                 "fatal if you implement your own Object serialization. If you use your own Java " +
                                                 "serialization then the best solution is to use getBytes() and not getObject()."} );
        tdsClientInfoTable.addRow( new Object[]{"language","","", "The language of error messages received from MS SQL Server."} );
        tdsClientInfoTable.addRow( new Object[]{"lastUpdateCount","5","false", "Default is \"false\". If the value is " +
                                             "\"true\" then the method executeUpdate() should return the last update count. " +
                                             "This property is helpful if you use PreparedStatements on tables with triggers. " +
                                             "In this case the first update count is the count of the trigger. With this " +
                                             "property you can receive the last update count which is ever the count of your" +
                                             " UPDATE or INSERT expression. This property make problems with expression that " +
                                             "return multiple update counts. In this case you receive also only the last " +
                                             "update count."} );

        tdsClientInfoTable.addRow( new Object[]{"logging","5","false", "Default is \"false\". If the " +
                                             "value is \"true\" and the JDBC logging is not enabled then the driver will set it to System.out."} );
        tdsClientInfoTable.addRow( new Object[]{"loginTimeout","","", "Override the value from DriverManager.getLoginTimeout(). Measure is millisecond."} );
        tdsClientInfoTable.addRow( new Object[]{"password","","", "The login password."} );
        tdsClientInfoTable.addRow( new Object[]{"prepare","5","true", "If set on false, PreparedStatements won't prepared on server and will executed as a single Statement containing all parameter."} );
        tdsClientInfoTable.addRow( new Object[]{"queryTimeout","","", "Default is 5 * loginTimeout. Set the default query timeout for all Statements."} );
        tdsClientInfoTable.addRow( new Object[]{"useInsteadOfTrigger","5","false", "default is \"false\"\n \"true\" - in a query"+
                                             " with multiple tables all are updated in one step\n "+
                                             "with updateRow(). You need a INSTEAD OF trigger."} );
        tdsClientInfoTable.addRow( new Object[]{"port","5","1433", "The port MS SQL Server listens."} );
        tdsClientInfoTable.addRow( new Object[]{"prepareLiveTime","","60", "Default is 60. Set the time in seconds that an unused PreparedStatement handle is live before it is unprepared. A value of 0 means an unlimited live time."} );
        tdsClientInfoTable.addRow( new Object[]{"sql7","5","false", "default is \"false\" with \"inetdae\".\n"+
                                             "\"true\" the new datatypes are supported\n"+
                                             "this property works only with the classic " +
                                             "subprotocol \"inetdae\"."} );
        tdsClientInfoTable.addRow( new Object[]{"user","","sa", "The user name with login rights for MS SQL Server."} );
        tdsClientInfoTable.addRow( new Object[]{"mars","","false", "If set to true the MARS (multiple active resultsets) mode is enabled. This property works for MS SQL Server 2005 only."} );
        tdsClientInfoTable.addRow( new Object[]{"hostProcess","","", "The hostProcess is an ID which can be used to identify the connection e.g. in the system table sysprocesses."} );

        return tdsClientInfoTable;
    }


    /**
     * {@inheritDoc}
     */
    public final <T> T unwrap(Class<T> iface) throws SQLException {
        // Returns this same object cast to T. For any other interface it throws with state 01000;
        // TdsFactory.stateToException maps none of its prefixes to that state, so the caller gets
        // a TdsWrappedSQLException.
        if( isWrapperFor( iface ) ) {
            return ( T ) this;
        }
        throw TdsDriver.factory.createException( connection, this.getClass().getName() + " does not implements " + iface.getName() + ".", "01000" );
    }

    /**
     * {@inheritDoc}
     */
    public final boolean isWrapperFor(Class<?> iface) {
        // True for this class and for every supertype or interface it has, for example
        // DatabaseMetaData or AbstractTdsDatabaseMetaData.
        return iface.isAssignableFrom( getClass() );
    }

    /**
     * JDBC 4.1: the server has no pseudo columns, the result has always 0 rows.
     */
    @Override
    public final ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern,
            String columnNamePattern) throws SQLException {
        // WHERE 1=0 returns no rows, but the literal columns still give the result set the JDBC
        // column labels and types.
        return executeSql( "SELECT '' TABLE_CAT, '' TABLE_SCHEM, '' TABLE_NAME, '' COLUMN_NAME, 0 DATA_TYPE, 0 COLUMN_SIZE, "
                + "0 DECIMAL_DIGITS, 0 NUM_PREC_RADIX, '' COLUMN_USAGE, '' REMARKS, 0 CHAR_OCTET_LENGTH, '' IS_NULLABLE WHERE 1=0" );
    }

    /**
     * JDBC 4.1: the generated keys are read with an identity query after the insert, which always gives a row.
     */
    @Override
    public final boolean generatedKeyAlwaysReturned() {
        return true;
    }



    /**
     * {@inheritDoc}
     */
    @Override
    public final int getJDBCMajorVersion() {
        return 4;
    }

    /**
     * Reads INFORMATION_SCHEMA.ROUTINES restricted to functions. FUNCTION_TYPE is 2 (returns a
     * table) when DATA_TYPE is TABLE and 1 otherwise, and REMARKS is always empty.
     */
    @Override
    public final ResultSet getFunctions(String catalog, String schemaPattern,
            String functionNamePattern) throws SQLException {
        SqlBuilder sb = new SqlBuilder();
        sb.append("SELECT ROUTINE_CATALOG as 'FUNCTION_CAT', ROUTINE_SCHEMA as 'FUNCTION_SCHEM', ROUTINE_NAME as"
                + " 'FUNCTION_NAME', '' as 'REMARKS', CASE WHEN DATA_TYPE = 'TABLE' THEN 2 ELSE 1 END as"
                + " 'FUNCTION_TYPE', SPECIFIC_NAME FROM ");

        // A non-empty catalog qualifies the view with a bracketed database name, with ']' doubled,
        // so a]b becomes [a]]b]. A null or empty catalog queries the current database.
        if( catalog != null && catalog.length() > 0 ) {
            sb.append( '[' ).append( catalog.replace( "]", "]]" ) ).append( "]." );
        }

        sb.append("INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_TYPE='FUNCTION'");

        // Both patterns use LIKE, so % and _ act as wildcards; single quotes are doubled, and a
        // null pattern drops the condition.
        if( schemaPattern != null ) {
            sb.append(" AND  ROUTINE_SCHEMA LIKE '").append(schemaPattern.replace( "'", "''" )).append('\'');
        }
        if( functionNamePattern != null ) {
            sb.append(" AND  ROUTINE_NAME LIKE '").append(functionNamePattern.replace( "'", "''" )).append('\'');
        }

        sb.append(" ORDER BY ROUTINE_CATALOG, ROUTINE_SCHEMA, ROUTINE_NAME, SPECIFIC_NAME");

        return executeSql(sb);
    }

    @Override
    public final ResultSet getFunctionColumns(String catalog, String schemaPattern,
            String functionNamePattern, String columnNamePattern) throws SQLException {
        // The cast requires getProcedureColumns to return a TdsResultSet; any other type would
        // throw ClassCastException. The renaming changes the column info of this one result set in
        // place, and every column after the first three keeps its procedure-column label.
        ResultSet rs = getProcedureColumns(catalog, schemaPattern, functionNamePattern, columnNamePattern);
        TdsResultSet trs=(TdsResultSet)rs;
        trs.columnInfo.columns[0].name="FUNCTION_CAT";
        trs.columnInfo.columns[1].name="FUNCTION_SCHEM";
        trs.columnInfo.columns[2].name="FUNCTION_NAME";
        return rs;
    }

}
/* End TdsDatabaseMetaData.java */
