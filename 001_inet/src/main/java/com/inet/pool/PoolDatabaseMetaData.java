/*
 * Wraps a driver's DatabaseMetaData so that almost every call first asks the owning pooled
 * connection to confirm it is open and only then forwards the call to the wrapped object.
 * Booleans, ints and strings come straight from the wrapped metadata. Every ResultSet from the
 * methods here is first passed through PoolDriver.factory.createPoolResultSet with the pooled
 * connection as owner, so callers get that wrapper in place of the driver's own ResultSet.
 * getConnection hands back the pooled proxy, and getURL prefers the URL stored on that proxy. The
 * two driver version number getters return fixed values with no open check, and getDriverVersion
 * joins them with the wrapped driver's version string.
 */
package com.inet.pool;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Wrapper that checks if the connection is closed on all calls and prohibits
 * direct access to the connection.
 */
public abstract class PoolDatabaseMetaData implements DatabaseMetaData {

    /**
     * The pooled proxy that owns this metadata. It plays three roles: its checkOpen guards the
     * calls, it is the connection getConnection returns, and it is the owner passed to each
     * wrapped ResultSet. getURL also reads its url field directly, which is why this is an
     * AbstractProxyConnection and not a plain Connection.
     */
    AbstractProxyConnection poolConnection;

    /**
     * The underlying driver's metadata that does the real work. It is never returned to callers,
     * its getConnection is never called, and every ResultSet it produces is wrapped before it
     * leaves this class, so the physical connection behind it is not reachable through this
     * object.
     */
    DatabaseMetaData metaData;

    /**
     * Package-private, and the class is abstract, so only subclasses in com.inet.pool can build
     * one. Both references are stored as given with no null check; a null poolConnection would
     * only show up as a NullPointerException on the first guarded call.
     */
    PoolDatabaseMetaData( AbstractProxyConnection poolConnection, DatabaseMetaData metaData ) {
        this.poolConnection = poolConnection;
        this.metaData = metaData;
    }

    /**
     * {@inheritDoc}
     */

    public boolean allProceduresAreCallable() throws SQLException {
        // The check comes before the delegation in each method. If the order were swapped, a
        // metadata call on a closed pooled connection would still reach the underlying driver and
        // return an answer, and the close would not be enforced.
        poolConnection.checkOpen();
        return metaData.allProceduresAreCallable();
    }

    /**
     * {@inheritDoc}
     */

    public boolean allTablesAreSelectable() throws SQLException {
        // Like the other scalar getters, the wrapped driver's answer is returned unchanged; the
        // wrapper adds only the open check and never caches the value, so every call goes to the
        // underlying metadata again.
        poolConnection.checkOpen();
        return metaData.allTablesAreSelectable();
    }

    /**
     * {@inheritDoc}
     */

    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        // If checkOpen throws, its SQLException reaches the caller as is and the wrapped metadata
        // is not consulted at all.
        poolConnection.checkOpen();
        return metaData.dataDefinitionCausesTransactionCommit();
    }

    /**
     * {@inheritDoc}
     */

    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        poolConnection.checkOpen();
        // Transaction behaviour reported here is that of the database behind the physical
        // connection; the pool layer neither changes it nor adds its own rules.
        return metaData.dataDefinitionIgnoredInTransactions();
    }

    /**
     * {@inheritDoc}
     */

    public boolean deletesAreDetected( int type ) throws SQLException {
        poolConnection.checkOpen();
        // The result set type code, such as ResultSet.TYPE_SCROLL_INSENSITIVE, is forwarded
        // unchanged, and the wrapped driver decides how to treat a code it does not know.
        return metaData.deletesAreDetected( type );
    }

    /**
     * {@inheritDoc}
     */

    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        poolConnection.checkOpen();
        // A plain pass-through of the driver's value, guarded like the rest.
        return metaData.doesMaxRowSizeIncludeBlobs();
    }

    /**
     * {@inheritDoc}
     */

    public ResultSet getBestRowIdentifier( String catalog, String schema, String table, int scope, boolean nullable ) throws SQLException {
        poolConnection.checkOpen();
        // Unlike the scalar getters, the driver's ResultSet is not returned directly.
        // createPoolResultSet wraps it with poolConnection as owner and null in the second
        // position, and the same three-argument pattern is repeated for every ResultSet-returning
        // method below. A new metadata query added here should wrap its result the same way.
        return PoolDriver.factory.createPoolResultSet( poolConnection, null, metaData.getBestRowIdentifier( catalog, schema, table, scope, nullable ) );
    }

    /**
     * {@inheritDoc}
     */

    public String getCatalogSeparator() throws SQLException {
        poolConnection.checkOpen();
        // The separator string is returned as the driver reports it; an empty or null value is not
        // replaced with a default.
        return metaData.getCatalogSeparator();
    }

    /**
     * {@inheritDoc}
     */

    public String getCatalogTerm() throws SQLException {
        poolConnection.checkOpen();
        return metaData.getCatalogTerm();
    }

    /**
     * {@inheritDoc}
     */

    public ResultSet getCatalogs() throws SQLException {
        poolConnection.checkOpen();
        // Methods with no arguments that return a ResultSet follow the same check-query-wrap order
        // as the ones with arguments: the driver query runs only after checkOpen succeeds, and its
        // result is wrapped before return.
        return PoolDriver.factory.createPoolResultSet( poolConnection, null, metaData.getCatalogs() );
    }

    /**
     * {@inheritDoc}
     */

    public ResultSet getColumnPrivileges( String catalog, String schema, String table, String columnNamePattern )
            throws SQLException {
        poolConnection.checkOpen();
        // Catalog, schema, table and pattern arguments are forwarded positionally and unchanged,
        // including null. How patterns and null values are read is left entirely to the wrapped
        // metadata.
        return PoolDriver.factory.createPoolResultSet( poolConnection, null, metaData.getColumnPrivileges( catalog, schema, table,
                columnNamePattern ) );
    }

    /**
     * {@inheritDoc}
     */

    public ResultSet getColumns( String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern )
            throws SQLException {
        poolConnection.checkOpen();
        // Search patterns such as tableNamePattern are not escaped or rewritten here. A caller who
        // needs a literal underscore or percent sign must escape it with the string from
        // getSearchStringEscape, which also comes from the driver.
        return PoolDriver.factory.createPoolResultSet( poolConnection, null, metaData.getColumns( catalog, schemaPattern,
                tableNamePattern, columnNamePattern ) );
    }

    /**
     * {@inheritDoc}
     */

    public Connection getConnection() throws SQLException {
        poolConnection.checkOpen();
        // Returns the pooled proxy, not metaData.getConnection(). A caller that navigates from
        // metadata back to a connection therefore stays on the pool's wrapper, and any close or
        // commit made through it goes through the proxy.
        return poolConnection;
    }

    /**
     * {@inheritDoc}
     */

    public ResultSet getCrossReference( String parentCatalog, String parentSchema, String parentTable, String foreignCatalog,
            String foreignSchema, String foreignTable ) throws SQLException {
        poolConnection.checkOpen();
        // Six arguments are forwarded in the same order they arrive, the parent table triple first
        // and the foreign table triple second. Swapping the two triples would return the
        // relationship seen from the other side.
        return PoolDriver.factory.createPoolResultSet( poolConnection, null, metaData.getCrossReference( parentCatalog, parentSchema,
                parentTable, foreignCatalog, foreignSchema, foreignTable ) );
    }

    /**
     * {@inheritDoc}
     */

    public String getDatabaseProductName() throws SQLException {
        poolConnection.checkOpen();
        // Product name and version describe the database reached through the physical connection,
        // not the pool.
        return metaData.getDatabaseProductName();
    }

    /**
     * {@inheritDoc}
     */

    public String getDatabaseProductVersion() throws SQLException {
        poolConnection.checkOpen();
        return metaData.getDatabaseProductVersion();
    }

    /**
     * {@inheritDoc}
     */

    public int getDefaultTransactionIsolation() throws SQLException {
        poolConnection.checkOpen();
        // The default isolation reported is the database's default. It says nothing about the
        // isolation level the pooled connection currently uses.
        return metaData.getDefaultTransactionIsolation();
    }

    /**
     * {@inheritDoc}
     */

    public int getDriverMajorVersion() {
        // Does not call checkOpen, so it still answers after the pooled connection is closed. The
        // value is fixed at 1 and does not come from the wrapped driver.
        return 1;
    }

    /**
     * {@inheritDoc}
     */

    public int getDriverMinorVersion() {
        // Also fixed and unguarded. Together with the major number it forms the "1.26" prefix that
        // getDriverVersion builds.
        return 26;
    }

    /**
     * {@inheritDoc}
     */

    public String getDriverName() throws SQLException {
        poolConnection.checkOpen();
        // The name comes from the wrapped driver, while the version numbers above belong to this
        // pool layer, so name and numbers can describe different components.
        return metaData.getDriverName();
    }

    /**
     * {@inheritDoc}
     */

    public String getDriverVersion() throws SQLException {
        poolConnection.checkOpen();
        // Builds major "." minor "(" driver version ")". For example, if the wrapped driver
        // reports "3.0", the result is "1.26(3.0)". The inner getDriverMajorVersion and
        // getDriverMinorVersion calls add no further check, because neither calls checkOpen.
        return new StringBuffer().append( getDriverMajorVersion() ).append( "." ).append( getDriverMinorVersion() ).append( '(' )
                .append( metaData.getDriverVersion() ).append( ')' ).toString();
    }

    /**
     * {@inheritDoc}
     */

    public ResultSet getExportedKeys( String catalog, String schema, String table ) throws SQLException {
        poolConnection.checkOpen();
        // Keys that other tables take from the named table. The result is wrapped so the caller
        // never holds the driver's ResultSet object.
        return PoolDriver.factory.createPoolResultSet( poolConnection, null, metaData.getExportedKeys( catalog, schema, table ) );
    }

    /**
     * {@inheritDoc}
     */

    public String getExtraNameCharacters() throws SQLException {
        poolConnection.checkOpen();
        // Returned unchanged, so a caller building identifiers should take the extra characters
        // from here and not assume a fixed set.
        return metaData.getExtraNameCharacters();
    }

    /**
     * {@inheritDoc}
     */

    public String getIdentifierQuoteString() throws SQLException {
        poolConnection.checkOpen();
        // The quote string comes from the database. A single space in it means, under JDBC, that
        // identifier quoting is not supported, and that value is passed through as is.
        return metaData.getIdentifierQuoteString();
    }

    /**
     * {@inheritDoc}
     */

    public ResultSet getImportedKeys( String catalog, String schema, String table ) throws SQLException {
        poolConnection.checkOpen();
        // Mirror of getExportedKeys, listing the keys that the named table takes from other
        // tables. It is checked and wrapped the same way.
        return PoolDriver.factory.createPoolResultSet( poolConnection, null, metaData.getImportedKeys( catalog, schema, table ) );
    }

    /**
     * {@inheritDoc}
     */

    public ResultSet getIndexInfo( String catalog, String schema, String table, boolean unique, boolean approximate )
            throws SQLException {
        poolConnection.checkOpen();
        // Both boolean flags are forwarded unchanged: unique limits the rows to unique indexes,
        // and approximate lets the driver return cached or estimated statistics.
        return PoolDriver.factory.createPoolResultSet( poolConnection, null, metaData.getIndexInfo( catalog, schema, table, unique,
                approximate ) );
    }

    /**
     * {@inheritDoc}
     */

    public int getMaxBinaryLiteralLength() throws SQLException {
        poolConnection.checkOpen();
        // The max-length getters return the driver's int as is. Under JDBC a value of 0 means no
        // limit or unknown, and this wrapper does not turn 0 into any other value.
        return metaData.getMaxBinaryLiteralLength();
    }

    /**
     * {@inheritDoc}
     */

    public int getMaxCatalogNameLength() throws SQLException {
        poolConnection.checkOpen();
        return metaData.getMaxCatalogNameLength();
    }

    /**
     * {@inheritDoc}
     */

    public int getMaxCharLiteralLength() throws SQLException {
        poolConnection.checkOpen();
        return metaData.getMaxCharLiteralLength();
    }

    /**
     * {@inheritDoc}
     */

    public int getMaxColumnNameLength() throws SQLException {
        poolConnection.checkOpen();
        // A caller that validates column names against this limit gets the database's own limit;
        // the pool imposes no stricter one.
        return metaData.getMaxColumnNameLength();
    }

    /**
     * {@inheritDoc}
     */

    public int getMaxColumnsInGroupBy() throws SQLException {
        poolConnection.checkOpen();
        return metaData.getMaxColumnsInGroupBy();
    }

    /**
     * {@inheritDoc}
     */

    public int getMaxColumnsInIndex() throws SQLException {
        poolConnection.checkOpen();
        return metaData.getMaxColumnsInIndex();
    }

    /**
     * {@inheritDoc}
     */

    public int getMaxColumnsInOrderBy() throws SQLException {
        poolConnection.checkOpen();
        return metaData.getMaxColumnsInOrderBy();
    }

    /**
     * {@inheritDoc}
     */

    public int getMaxColumnsInSelect() throws SQLException {
        poolConnection.checkOpen();
        return metaData.getMaxColumnsInSelect();
    }

    /**
     * {@inheritDoc}
     */

    public int getMaxColumnsInTable() throws SQLException {
        poolConnection.checkOpen();
        // A plain pass-through; as with the other limits, 0 is passed on rather than read here.
        return metaData.getMaxColumnsInTable();
    }

    /**
     * {@inheritDoc}
     */

    public int getMaxConnections() throws SQLException {
        poolConnection.checkOpen();
        // Reports the database's connection limit from the wrapped driver, not the size or limit
        // of the pool that handed out this proxy.
        return metaData.getMaxConnections();
    }

    /**
     * {@inheritDoc}
     */

    public int getMaxCursorNameLength() throws SQLException {
        poolConnection.checkOpen();
        return metaData.getMaxCursorNameLength();
    }

    /**
     * {@inheritDoc}
     */

    public int getMaxIndexLength() throws SQLException {
        poolConnection.checkOpen();
        return metaData.getMaxIndexLength();
    }

    /**
     * {@inheritDoc}
     */

    public int getMaxProcedureNameLength() throws SQLException {
        poolConnection.checkOpen();
        return metaData.getMaxProcedureNameLength();
    }

    /**
     * {@inheritDoc}
     */

    public int getMaxRowSize() throws SQLException {
        poolConnection.checkOpen();
        return metaData.getMaxRowSize();
    }

    /**
     * {@inheritDoc}
     */

    public int getMaxSchemaNameLength() throws SQLException {
        poolConnection.checkOpen();
        return metaData.getMaxSchemaNameLength();
    }

    /**
     * {@inheritDoc}
     */

    public int getMaxStatementLength() throws SQLException {
        poolConnection.checkOpen();
        return metaData.getMaxStatementLength();
    }

    /**
     * {@inheritDoc}
     */

    public int getMaxStatements() throws SQLException {
        poolConnection.checkOpen();
        // The statement limit is the database's, applied per physical connection. The pool adds no
        // count of its own.
        return metaData.getMaxStatements();
    }

    /**
     * {@inheritDoc}
     */

    public int getMaxTableNameLength() throws SQLException {
        poolConnection.checkOpen();
        return metaData.getMaxTableNameLength();
    }

    /**
     * {@inheritDoc}
     */

    public int getMaxTablesInSelect() throws SQLException {
        poolConnection.checkOpen();
        return metaData.getMaxTablesInSelect();
    }

    /**
     * {@inheritDoc}
     */

    public int getMaxUserNameLength() throws SQLException {
        poolConnection.checkOpen();
        // A plain pass-through of the driver's user name length limit.
        return metaData.getMaxUserNameLength();
    }

    /**
     * {@inheritDoc}
     */

    public String getNumericFunctions() throws SQLException {
        poolConnection.checkOpen();
        // A comma-separated list of function names from the driver, returned without parsing.
        return metaData.getNumericFunctions();
    }

    /**
     * {@inheritDoc}
     */

    public ResultSet getPrimaryKeys( String catalog, String schema, String table ) throws SQLException {
        poolConnection.checkOpen();
        // Primary key columns of the named table. The result set is wrapped with the pooled
        // connection as owner, like every other metadata ResultSet here.
        return PoolDriver.factory.createPoolResultSet( poolConnection, null, metaData.getPrimaryKeys( catalog, schema, table ) );
    }

    /**
     * {@inheritDoc}
     */

    public ResultSet getProcedureColumns( String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern )
            throws SQLException {
        poolConnection.checkOpen();
        // Four arguments forwarded unchanged; both name patterns follow the same rules as in
        // getColumns.
        return PoolDriver.factory.createPoolResultSet( poolConnection, null, metaData.getProcedureColumns( catalog, schemaPattern,
                procedureNamePattern, columnNamePattern ) );
    }

    /**
     * {@inheritDoc}
     */

    public String getProcedureTerm() throws SQLException {
        poolConnection.checkOpen();
        return metaData.getProcedureTerm();
    }

    /**
     * {@inheritDoc}
     */

    public ResultSet getProcedures( String catalog, String schemaPattern, String procedureNamePattern ) throws SQLException {
        poolConnection.checkOpen();
        // Pattern arguments are passed through; a null catalog or schemaPattern keeps the meaning
        // JDBC gives it, leaving that filter out of the search.
        return PoolDriver.factory.createPoolResultSet( poolConnection, null, metaData.getProcedures( catalog, schemaPattern,
                procedureNamePattern ) );
    }

    /**
     * {@inheritDoc}
     */

    public String getSQLKeywords() throws SQLException {
        poolConnection.checkOpen();
        // Database-specific keywords beyond SQL:2003, comma-separated, straight from the driver.
        return metaData.getSQLKeywords();
    }

    /**
     * {@inheritDoc}
     */

    public String getSchemaTerm() throws SQLException {
        poolConnection.checkOpen();
        return metaData.getSchemaTerm();
    }

    /**
     * {@inheritDoc}
     */

    public ResultSet getSchemas() throws SQLException {
        poolConnection.checkOpen();
        // Schemas are fetched once per call, with no cache, so each call issues a fresh query on
        // the underlying metadata.
        return PoolDriver.factory.createPoolResultSet( poolConnection, null, metaData.getSchemas() );
    }

    /**
     * {@inheritDoc}
     */

    public String getSearchStringEscape() throws SQLException {
        poolConnection.checkOpen();
        // The escape string to put before an underscore or percent sign so the pattern methods
        // here match it literally. It comes from the driver and is not changed by the pool.
        return metaData.getSearchStringEscape();
    }

    /**
     * {@inheritDoc}
     */

    public String getStringFunctions() throws SQLException {
        poolConnection.checkOpen();
        return metaData.getStringFunctions();
    }

    /**
     * {@inheritDoc}
     */

    public String getSystemFunctions() throws SQLException {
        poolConnection.checkOpen();
        return metaData.getSystemFunctions();
    }

    /**
     * {@inheritDoc}
     */

    public ResultSet getTablePrivileges( String catalog, String schemaPattern, String tableNamePattern ) throws SQLException {
        poolConnection.checkOpen();
        // Privileges come from the database for the physical connection's login, which may differ
        // from any user the application has in mind.
        return PoolDriver.factory.createPoolResultSet( poolConnection, null, metaData.getTablePrivileges( catalog, schemaPattern,
                tableNamePattern ) );
    }

    /**
     * {@inheritDoc}
     */

    public ResultSet getTableTypes() throws SQLException {
        poolConnection.checkOpen();
        // The list of table type names usable in the types array of getTables is itself wrapped
        // before return.
        return PoolDriver.factory.createPoolResultSet( poolConnection, null, metaData.getTableTypes() );
    }

    /**
     * {@inheritDoc}
     */

    public ResultSet getTables( String catalog, String schemaPattern, String tableNamePattern, String[] types ) throws SQLException {
        poolConnection.checkOpen();
        // The types array is forwarded as the same reference. Under JDBC, null asks for tables of
        // all types.
        return PoolDriver.factory.createPoolResultSet( poolConnection, null, metaData.getTables( catalog, schemaPattern,
                tableNamePattern, types ) );
    }

    /**
     * {@inheritDoc}
     */

    public String getTimeDateFunctions() throws SQLException {
        poolConnection.checkOpen();
        return metaData.getTimeDateFunctions();
    }

    /**
     * {@inheritDoc}
     */

    public ResultSet getTypeInfo() throws SQLException {
        poolConnection.checkOpen();
        // Type info rows come from the driver and are wrapped before return.
        return PoolDriver.factory.createPoolResultSet( poolConnection, null, metaData.getTypeInfo() );
    }

    /**
     * {@inheritDoc}
     */

    public ResultSet getUDTs( String catalog, String schemaPattern, String typeNamePattern, int[] types ) throws SQLException {
        poolConnection.checkOpen();
        // The int[] of java.sql.Types codes is forwarded unchanged. Under JDBC, null asks for all
        // user-defined types.
        return PoolDriver.factory.createPoolResultSet( poolConnection, null, metaData.getUDTs( catalog, schemaPattern, typeNamePattern,
                types ) );
    }

    /**
     * {@inheritDoc}
     */

    public String getURL() throws SQLException {
        // The open check runs before the url field is read, so even the branch that never touches
        // the driver fails on a closed proxy.
        poolConnection.checkOpen();
        // The URL kept on the pooled proxy takes priority. For example, if the proxy's url is set,
        // that string is returned and metaData.getURL is never called; only when it is null does
        // the driver's own URL come back.
        if( poolConnection.url != null ) {
            return poolConnection.url;
        }
        return metaData.getURL();
    }

    /**
     * {@inheritDoc}
     */

    public String getUserName() throws SQLException {
        poolConnection.checkOpen();
        // The user name is the one of the physical connection as the driver reports it, not one
        // stored on the proxy, unlike the URL handled in getURL.
        return metaData.getUserName();
    }

    /**
     * {@inheritDoc}
     */

    public ResultSet getVersionColumns( String catalog, String schema, String table ) throws SQLException {
        poolConnection.checkOpen();
        // Columns updated automatically when a row changes. The result is wrapped like the key
        // queries above.
        return PoolDriver.factory.createPoolResultSet( poolConnection, null, metaData.getVersionColumns( catalog, schema, table ) );
    }

    /**
     * {@inheritDoc}
     */

    public boolean insertsAreDetected( int type ) throws SQLException {
        poolConnection.checkOpen();
        // Same pass-through pattern as deletesAreDetected, with the result set type code forwarded
        // unchanged.
        return metaData.insertsAreDetected( type );
    }

    /**
     * {@inheritDoc}
     */

    public boolean isCatalogAtStart() throws SQLException {
        poolConnection.checkOpen();
        return metaData.isCatalogAtStart();
    }

    /**
     * {@inheritDoc}
     */

    public boolean isReadOnly() throws SQLException {
        poolConnection.checkOpen();
        // Whether the database itself is read-only. This is separate from the read-only setting of
        // the pooled connection.
        return metaData.isReadOnly();
    }

    /**
     * {@inheritDoc}
     */

    public boolean nullPlusNonNullIsNull() throws SQLException {
        poolConnection.checkOpen();
        // Null concatenation behaviour is that of the database; the pool does no SQL rewriting
        // here that could change it.
        return metaData.nullPlusNonNullIsNull();
    }

    /**
     * {@inheritDoc}
     */

    public boolean nullsAreSortedAtEnd() throws SQLException {
        poolConnection.checkOpen();
        return metaData.nullsAreSortedAtEnd();
    }

    /**
     * {@inheritDoc}
     */

    public boolean nullsAreSortedAtStart() throws SQLException {
        poolConnection.checkOpen();
        return metaData.nullsAreSortedAtStart();
    }

    /**
     * {@inheritDoc}
     */

    public boolean nullsAreSortedHigh() throws SQLException {
        poolConnection.checkOpen();
        return metaData.nullsAreSortedHigh();
    }

    /**
     * {@inheritDoc}
     */

    public boolean nullsAreSortedLow() throws SQLException {
        poolConnection.checkOpen();
        return metaData.nullsAreSortedLow();
    }

    /**
     * {@inheritDoc}
     */

    public boolean othersDeletesAreVisible( int type ) throws SQLException {
        poolConnection.checkOpen();
        // The "others" visibility methods say whether changes made by other transactions show up
        // in an open result set of the given type. The pool's wrapping of result sets does not
        // change that answer.
        return metaData.othersDeletesAreVisible( type );
    }

    /**
     * {@inheritDoc}
     */

    public boolean othersInsertsAreVisible( int type ) throws SQLException {
        poolConnection.checkOpen();
        return metaData.othersInsertsAreVisible( type );
    }

    /**
     * {@inheritDoc}
     */

    public boolean othersUpdatesAreVisible( int type ) throws SQLException {
        poolConnection.checkOpen();
        return metaData.othersUpdatesAreVisible( type );
    }

    /**
     * {@inheritDoc}
     */

    public boolean ownDeletesAreVisible( int type ) throws SQLException {
        poolConnection.checkOpen();
        // The "own" visibility methods are passed through the same way as the "others" ones, with
        // the type code forwarded unchanged.
        return metaData.ownDeletesAreVisible( type );
    }

    /**
     * {@inheritDoc}
     */

    public boolean ownInsertsAreVisible( int type ) throws SQLException {
        poolConnection.checkOpen();
        return metaData.ownInsertsAreVisible( type );
    }

    /**
     * {@inheritDoc}
     */

    public boolean ownUpdatesAreVisible( int type ) throws SQLException {
        poolConnection.checkOpen();
        return metaData.ownUpdatesAreVisible( type );
    }

    /**
     * {@inheritDoc}
     */

    public boolean storesLowerCaseIdentifiers() throws SQLException {
        poolConnection.checkOpen();
        // Identifier case rules come from the database. Code that builds names for the pattern
        // methods should use them and not assume a case.
        return metaData.storesLowerCaseIdentifiers();
    }

    /**
     * {@inheritDoc}
     */

    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        poolConnection.checkOpen();
        return metaData.storesLowerCaseQuotedIdentifiers();
    }

    /**
     * {@inheritDoc}
     */

    public boolean storesMixedCaseIdentifiers() throws SQLException {
        poolConnection.checkOpen();
        return metaData.storesMixedCaseIdentifiers();
    }

    /**
     * {@inheritDoc}
     */

    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        poolConnection.checkOpen();
        return metaData.storesMixedCaseQuotedIdentifiers();
    }

    /**
     * {@inheritDoc}
     */

    public boolean storesUpperCaseIdentifiers() throws SQLException {
        poolConnection.checkOpen();
        return metaData.storesUpperCaseIdentifiers();
    }

    /**
     * {@inheritDoc}
     */

    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        poolConnection.checkOpen();
        return metaData.storesUpperCaseQuotedIdentifiers();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        poolConnection.checkOpen();
        // The SQL conformance level is reported by the driver; the pool does not change the SQL it
        // passes on, so the answer stays valid for statements sent through the pool.
        return metaData.supportsANSI92EntryLevelSQL();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsANSI92FullSQL() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsANSI92FullSQL();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsANSI92IntermediateSQL();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsAlterTableWithAddColumn();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsAlterTableWithDropColumn();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsBatchUpdates() throws SQLException {
        poolConnection.checkOpen();
        // Batch support is that of the driver. The pool's statement wrappers are not involved in
        // this metadata answer.
        return metaData.supportsBatchUpdates();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsCatalogsInDataManipulation();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsCatalogsInIndexDefinitions();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsCatalogsInPrivilegeDefinitions();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsCatalogsInProcedureCalls();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsCatalogsInTableDefinitions();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsColumnAliasing() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsColumnAliasing();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsConvert() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsConvert();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsConvert( int fromType, int toType ) throws SQLException {
        poolConnection.checkOpen();
        // Both java.sql.Types codes are forwarded in order, source first and target second.
        // Swapping them asks the reverse question.
        return metaData.supportsConvert( fromType, toType );
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsCoreSQLGrammar() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsCoreSQLGrammar();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsCorrelatedSubqueries() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsCorrelatedSubqueries();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsDataDefinitionAndDataManipulationTransactions();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsDataManipulationTransactionsOnly();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsDifferentTableCorrelationNames();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsExpressionsInOrderBy() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsExpressionsInOrderBy();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsExtendedSQLGrammar() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsExtendedSQLGrammar();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsFullOuterJoins() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsFullOuterJoins();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsGroupBy() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsGroupBy();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsGroupByBeyondSelect() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsGroupByBeyondSelect();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsGroupByUnrelated() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsGroupByUnrelated();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsIntegrityEnhancementFacility();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsLikeEscapeClause() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsLikeEscapeClause();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsLimitedOuterJoins() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsLimitedOuterJoins();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsMinimumSQLGrammar() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsMinimumSQLGrammar();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsMixedCaseIdentifiers();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsMixedCaseQuotedIdentifiers();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsMultipleResultSets() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsMultipleResultSets();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsMultipleTransactions() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsMultipleTransactions();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsNonNullableColumns() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsNonNullableColumns();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        poolConnection.checkOpen();
        // Cursor and statement holding across commit or rollback is the database's behaviour,
        // passed through unchanged.
        return metaData.supportsOpenCursorsAcrossCommit();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsOpenCursorsAcrossRollback();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsOpenStatementsAcrossCommit();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsOpenStatementsAcrossRollback();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsOrderByUnrelated() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsOrderByUnrelated();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsOuterJoins() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsOuterJoins();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsPositionedDelete() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsPositionedDelete();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsPositionedUpdate() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsPositionedUpdate();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsResultSetConcurrency( int type, int concurrency ) throws SQLException {
        poolConnection.checkOpen();
        // Type and concurrency codes are forwarded unchanged, so a true answer refers to the
        // driver's result sets, which this class wraps.
        return metaData.supportsResultSetConcurrency( type, concurrency );
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsResultSetType( int type ) throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsResultSetType( type );
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsSchemasInDataManipulation() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsSchemasInDataManipulation();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsSchemasInIndexDefinitions();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsSchemasInPrivilegeDefinitions();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsSchemasInProcedureCalls();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsSchemasInTableDefinitions();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsSelectForUpdate() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsSelectForUpdate();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsStoredProcedures() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsStoredProcedures();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsSubqueriesInComparisons() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsSubqueriesInComparisons();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsSubqueriesInExists() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsSubqueriesInExists();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsSubqueriesInIns() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsSubqueriesInIns();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsSubqueriesInQuantifieds();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsTableCorrelationNames() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsTableCorrelationNames();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsTransactionIsolationLevel( int level ) throws SQLException {
        poolConnection.checkOpen();
        // The level code, such as Connection.TRANSACTION_SERIALIZABLE, is forwarded as is.
        return metaData.supportsTransactionIsolationLevel( level );
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsTransactions() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsTransactions();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsUnion() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsUnion();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsUnionAll() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsUnionAll();
    }

    /**
     * {@inheritDoc}
     */

    public boolean updatesAreDetected( int type ) throws SQLException {
        poolConnection.checkOpen();
        return metaData.updatesAreDetected( type );
    }

    /**
     * {@inheritDoc}
     */

    public boolean usesLocalFilePerTable() throws SQLException {
        poolConnection.checkOpen();
        return metaData.usesLocalFilePerTable();
    }

    /**
     * {@inheritDoc}
     */

    public boolean usesLocalFiles() throws SQLException {
        poolConnection.checkOpen();
        return metaData.usesLocalFiles();
    }

    /**
     * {@inheritDoc}
     */

    public ResultSet getAttributes( String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern )
            throws SQLException {
        poolConnection.checkOpen();
        // Attribute rows for user-defined types, checked and wrapped like the other ResultSet
        // queries.
        return PoolDriver.factory.createPoolResultSet( poolConnection, null, metaData.getAttributes( catalog, schemaPattern,
                typeNamePattern, attributeNamePattern ) );
    }

    /**
     * {@inheritDoc}
     */

    public int getDatabaseMajorVersion() throws SQLException {
        poolConnection.checkOpen();
        // The database version numbers come from the wrapped driver, unlike the fixed driver
        // version numbers this class returns.
        return metaData.getDatabaseMajorVersion();
    }

    /**
     * {@inheritDoc}
     */

    public int getDatabaseMinorVersion() throws SQLException {
        poolConnection.checkOpen();
        return metaData.getDatabaseMinorVersion();
    }

    /**
     * {@inheritDoc}
     */

    public int getJDBCMajorVersion() throws SQLException {
        poolConnection.checkOpen();
        // The JDBC version reported is the wrapped driver's, again unlike the fixed driver version
        // numbers.
        return metaData.getJDBCMajorVersion();
    }

    /**
     * {@inheritDoc}
     */

    public int getJDBCMinorVersion() throws SQLException {
        poolConnection.checkOpen();
        return metaData.getJDBCMinorVersion();
    }

    /**
     * {@inheritDoc}
     */

    public int getSQLStateType() throws SQLException {
        poolConnection.checkOpen();
        // The SQLSTATE convention code is the driver's; exceptions raised by this wrapper's own
        // checkOpen are not covered by it.
        return metaData.getSQLStateType();
    }

    /**
     * {@inheritDoc}
     */

    public ResultSet getSuperTables( String catalog, String schemaPattern, String tableNamePattern ) throws SQLException {
        poolConnection.checkOpen();
        // Type hierarchy lookups follow the same check-query-wrap order, with the three search
        // arguments forwarded unchanged.
        return PoolDriver.factory.createPoolResultSet( poolConnection, null, metaData.getSuperTables( catalog, schemaPattern,
                tableNamePattern ) );
    }

    /**
     * {@inheritDoc}
     */

    public ResultSet getSuperTypes( String catalog, String schemaPattern, String typeNamePattern ) throws SQLException {
        poolConnection.checkOpen();
        return PoolDriver.factory.createPoolResultSet( poolConnection, null, metaData.getSuperTypes( catalog, schemaPattern,
                typeNamePattern ) );
    }

    /**
     * {@inheritDoc}
     */

    public int getResultSetHoldability() throws SQLException {
        poolConnection.checkOpen();
        // Default holdability of the database's result sets; wrapping a result set does not change
        // whether it outlives a commit.
        return metaData.getResultSetHoldability();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsResultSetHoldability( int holdability ) throws SQLException {
        poolConnection.checkOpen();
        // The holdability code is forwarded as given, for example
        // ResultSet.HOLD_CURSORS_OVER_COMMIT.
        return metaData.supportsResultSetHoldability( holdability );
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsGetGeneratedKeys() throws SQLException {
        poolConnection.checkOpen();
        // Generated key support is the driver's answer, passed on unchanged.
        return metaData.supportsGetGeneratedKeys();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsMultipleOpenResults() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsMultipleOpenResults();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsSavepoints() throws SQLException {
        poolConnection.checkOpen();
        // Savepoint support is the database's, returned as the driver reports it.
        return metaData.supportsSavepoints();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsNamedParameters() throws SQLException {
        poolConnection.checkOpen();
        return metaData.supportsNamedParameters();
    }

    /**
     * {@inheritDoc}
     */

    public boolean locatorsUpdateCopy() throws SQLException {
        poolConnection.checkOpen();
        return metaData.locatorsUpdateCopy();
    }

    /**
     * {@inheritDoc}
     */

    public boolean supportsStatementPooling() throws SQLException {
        poolConnection.checkOpen();
        // The statement pooling reported is the driver's own and is separate from the connection
        // pooling done by this package.
        return metaData.supportsStatementPooling();
    }

}
