package com.inet.ora;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * OraDatabasMetaData represents a description of the database and the driver.
 */
final public class OraDatabaseMetaData extends OraBaseMetaData implements DatabaseMetaData {
    /**
     * Creates a implementation of the DatabaseMetaData Class.
     *
     * @param connection
     *            the connection, that this object belong to
     */
    public OraDatabaseMetaData(OraConnection2 connection) {
        // All connection-bound metadata behaviour is inherited from OraBaseMetaData.
        super(connection);
    }

    @Override
    final public int getJDBCMajorVersion() {
        // Reports JDBC 4, matching the JDBC 4 methods this class implements.
        return 4;
    }

    /**
     * This Method indicates the lifetime of a rowid.
     *
     * @return the RowId life time
     */
    @Override
    final public RowIdLifetime getRowIdLifetime() {
        // Could wrong on splitted Partitions
        return RowIdLifetime.ROWID_VALID_FOREVER;
    }

    /**
     * Gets the schema names available in this database. The results are ordered
     * by schema name and package name.
     *
     * <P>
     * The schema column is:
     * <OL>
     * <LI><B>TABLE_SCHEM</B> String => schema name
     * <LI><B>TABLE_CATALOG</B> String => catalog name
     *
     * </OL>
     *
     * @param CatalogName
     *            if not null, the object type to filter by; an empty string
     *            selects the schemas without packages.
     * @param pattern
     *            a schema name; null returns all schemas
     * @return a ResultSet object in which each row is a schema description
     */
    @Override
    final public ResultSet getSchemas(String CatalogName, String pattern) throws SQLException {
        // ALL_USERS.USERNAME(ALL_USER_NAME)<->ALL_OBJECTS.OWNER
        String selectClause = "SELECT ALL_USERS.USERNAME AS TABLE_SCHEM , ALL_OBJECTS.OBJECT_NAME  AS TABLE_CATALOG FROM SYS.ALL_USERS ALL_USERS,SYS.ALL_OBJECTS ALL_OBJECTS ";
        // The Oracle (+) outer join keeps users that own no packages; their TABLE_CATALOG is
        // null.
        String whereClause = "WHERE ALL_OBJECTS.OWNER(+)=ALL_USERS.USERNAME and ALL_OBJECTS.OBJECT_TYPE(+) = 'PACKAGE' ";
        // Sorts by user, then package name, as the method documentation promises.
        String orderByClause = "ORDER BY ALL_USERS.USERNAME, ALL_OBJECTS.OBJECT_NAME";
        // A new Statement is created on every call and the returned ResultSet depends on it.
        Statement statement = connection.createStatement();
        // If CatalogName is null, no type filter is added. If it is empty, only users with no
        // joined object remain. Any other value must equal OBJECT_TYPE exactly.
        if (CatalogName != null) {
            if (CatalogName.length() == 0)
                whereClause = whereClause + " and ALL_OBJECTS.OBJECT_TYPE is null ";
            else
                whereClause = whereClause + " and ALL_OBJECTS.OBJECT_TYPE ='" + CatalogName.replace("'", "''") + "'";
        }
        // The schema is compared with = and not LIKE, so % and _ match only themselves.
        if (pattern != null)
            whereClause = whereClause + " and ALL_USERS.USERNAME ='" + pattern.replace("'", "''") + "'";
        // The parts are joined without separators, so each must keep its own leading or trailing
        // space or parenthesis.
        return statement.executeQuery(selectClause + whereClause + orderByClause);
    }

    /**
     * Retrieves whether this database supports invoking user-defined or vendor
     * functions using the stored procedure escape syntax.
     *
     * @return <code>true</code> if so; <code>false</code> otherwise
     */
    @Override
    final public boolean supportsStoredFunctionsUsingCallSyntax() {
        return true;
    }

    /**
     * Retrieves whether a <code>SQLException</code> while autoCommit is
     * <code>true</code> indicates that all open ResultSets are closed, even ones
     * that are holdable. When a <code>SQLException</code> occurs while
     * autocommit is <code>true</code>, it is vendor specific whether the JDBC
     * driver responds with a commit operation, a rollback operation, or by
     * doing neither a commit nor a rollback. A potential result of this
     * difference is whether or not holdable ResultSets are closed.
     *
     * @return <code>true</code> if so; <code>false</code> otherwise
     */
    @Override
    final public boolean autoCommitFailureClosesAllResultSets() {
        return false;
    }

    /**
     * Retrieves a list of the client info properties that the driver supports.
     * The result set contains the following columns
     *
     * <ol>
     * <li><b>NAME</b> String=> The name of the client info property<br>
     * <li><b>MAX_LEN</b> String=> The maximum length of the value for the property<br>
     * <li><b>DEFAULT_VALUE</b> String=> The default value of the property<br>
     * <li><b>DESCRIPTION</b> String=> A description of the property.
     * </ol>
     *
     * @return A <code>ResultSet</code> object; each row is a supported client
     *         info property
     */
    @Override
    final public ResultSet getClientInfoProperties() {
        // Built entirely in memory without a server query. All four columns are strings, with
        // MAX_LEN given as text such as "5".
        MemoryResultSet Result = new MemoryResultSet(new String[] { "NAME", "MAX_LEN", "DEFAULT_VALUE", "DESCRIPTION" });
        // These names must stay in step with the names OraConnection handles in setClientInfo and
        // getClientInfo.
        Result.addRow(new Object[] { "alterSession", "5", "false", "If set to true, the driver alters the session depending on the clients locale." });
        Result.addRow(new Object[] { "caseSensitive", "5", "false", "If set to true, the driver treats column and table names case sensitive." });
        Result.addRow(new Object[] { "dedicated", "5", "false", "If set to true, the driver tries to get dedicated connections." });
        Result.addRow(new Object[] { "description", "", "", "For free use." });
        Result.addRow(new Object[] { "failover", "5", "false", "If set on true, the driver connects to set alternative hosts, if connecting failed." });
        Result.addRow(new Object[] { "host", "", "localhost", "The database host." });
        Result.addRow(new Object[] { "loadbalance", "5", "false", "If set on true, driver connects to one of the given hosts." });
        Result.addRow(new Object[] { "logging", "5", "false", "If set to true, the driver is calling DriverManager.setLogStream( System.out ) if no other logstream is set." });
        Result.addRow(new Object[] { "loginTimeout", "", "", "Override the value of DriverManager.getLoginTimeout()" });
        Result.addRow(new Object[] { "logonMode", "7", "normal", "Logon mode for the user sys ( normal, sysdba, sysoper )." });
        Result.addRow(new Object[] { "mapNumbers", "5", "true",
                "If set to true, getObject() on number column returns objects depending on the columns precision. If set to false it will return instances of BigDecimal always." });
        // The DEFAULT_VALUE column is descriptive only; nothing in this class applies these
        // defaults.
        Result.addRow(new Object[] { "password", "", "tiger", "Password of the database user." });
        Result.addRow(new Object[] { "port", "5", "1521", "The port on which the server is listen" });
        Result.addRow(new Object[] { "program", "", "i-net Oranxo(tm)", "Program name (appears in v$session)." });
        Result.addRow(new Object[] { "queryTimeout", "", "", "Default value for Statement.setQueryTimeout(). Per default this value is 5*logintimeout." });
        Result.addRow(new Object[] { "reportUnsupportedMethods", "5", "false", "If set to true the driver throws exceptions on unsupported methods." });
        Result.addRow(new Object[] { "service", "", "",
                "The network servicename of a database. See the service_names parameter in init.ora (or init<dbName>.ora) file. If you set both, sid and service name, the service name will be used for connection." });
        Result.addRow(new Object[] { "sid", "", "orcl", "The insance name of the database." });
        Result.addRow(new Object[] { "sduSize", "5", "2920", "The maximum packet size the driver is sending." });
        Result.addRow(new Object[] { "streamstolob", "5", "false",
                "Change stream parameter to CLOB/BLOB parameter to make it compatible with this data types. "
                        + "Without it streams are only compatible until 4000 bytes." });
        Result.addRow(new Object[] { "tables", "5", "false",
                "If set to true, the driver use temporary tables for scrollable resultsets in case it cannot get the affected rowids." });
        Result.addRow(new Object[] { "tracePackets", "5", "false", "If set to true, the driver dumps out the network packets." });
        Result.addRow(new Object[] { "timestampToDate", "5", "false",
                "If the Java parameter Timestamp should convert to the Oracle data type DATE. This both data types are not 100% compatible. "
                        + "For example for usage of indexes. This parameter has an effect for PreparedStatement parameters and the ts escape clause." });
        Result.addRow(new Object[] { "user", "", "scott", "The database user." });
        Result.addRow(new Object[] { "opencursors", "", "300", "The value is only used if you have no access to the table v$parameter." });
        return Result;
    }

    /**
     * returns this object if this implements the interface.
     * 
     * @param iface
     *            a Class defining an interface.
     * @return returns this object if this implements the interface.
     * @throws java.sql.SQLException
     *             if this object does not implement the interface
     */
    @Override
    final public Object unwrap(Class iface) throws SQLException {
        // Only this object can be returned; no wrapped delegate is consulted.
        if (isWrapperFor(iface)) {
            return this;
        } else {
            throw OraDriver.exceptionFactory.createErrorWithState(
                    this.getClass().getName() + " does not implements " + iface.getName() + ".", "01000");
        }
    }

    /**
     * returns true if this implements the interface.
     *
     * @param iface
     *            a Class defining an interface.
     * @return returns true if the interface is supported.
     */
    @Override
    final public boolean isWrapperFor(Class iface) {
        // Covers this class, its superclasses and every implemented interface, such as
        // DatabaseMetaData.
        return iface.isAssignableFrom(getClass());
    }

    /**
     * Not supported; always returns null.
     *
     * @return null
     */
    @Override
    final public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) {
        // Returns null and not an empty ResultSet, so callers must check for null before
        // iterating.
        return null;
    }

    /**
     * Not supported; always returns null.
     *
     * @return null
     */
    @Override
    final public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) {
        // Returns null like getFunctions, so callers must check for null.
        return null;
    }
}
