/*
 * Forwards the JDBC 4.0 and 4.1 DatabaseMetaData calls to the driver metadata held in the
 * inherited metaData field, running checkOpen on the inherited poolConnection before each one. The
 * class and all its methods are final, so none of this forwarding can be changed by a subclass.
 */
package com.inet.pool;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

public final class DatabaseMetaDataWrapper extends PoolDatabaseMetaData
{

    public DatabaseMetaDataWrapper( AbstractProxyConnection con, DatabaseMetaData metadata )
    {
        super( con, metadata );
    }

    @Override
    public final boolean autoCommitFailureClosesAllResultSets() throws SQLException
    {
        poolConnection.checkOpen();
        return metaData.autoCommitFailureClosesAllResultSets();
    }

    /**
     * ResultSets from this and the other query methods come straight from the driver without
     * wrapping, so reading them later does not go through checkOpen.
     */
    @Override
    public final ResultSet getClientInfoProperties() throws SQLException
    {
        poolConnection.checkOpen();
        return metaData.getClientInfoProperties();
    }

    @Override
    public final RowIdLifetime getRowIdLifetime() throws SQLException
    {
        poolConnection.checkOpen();
        return metaData.getRowIdLifetime();
    }

    @Override
    public final ResultSet getSchemas( String catalog, String schemaPattern ) throws SQLException
    {
        poolConnection.checkOpen();
        return metaData.getSchemas( catalog, schemaPattern );
    }

    @Override
    public final boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException
    {
        poolConnection.checkOpen();
        return metaData.supportsStoredFunctionsUsingCallSyntax();
    }

    /**
     * The interface test runs against the driver metadata, not this wrapper, so it answers for
     * what the driver object implements.
     */
    @Override
    public final boolean isWrapperFor( Class iface ) throws SQLException
    {
        poolConnection.checkOpen();
        return metaData.isWrapperFor( iface );
    }

    /**
     * unwrap hands back the driver's own object, and calls made on it afterwards skip the
     * checkOpen guard of this wrapper.
     */
    @Override
    public final Object unwrap( Class iface ) throws SQLException
    {
        poolConnection.checkOpen();
        return metaData.unwrap( iface );
    }

    @Override
    public final ResultSet getFunctions( String catalog, String schemaPattern, String functionNamePattern ) throws SQLException
    {
        poolConnection.checkOpen();
        return metaData.getFunctions( catalog, schemaPattern, functionNamePattern );
    }

    @Override
    public final ResultSet getFunctionColumns( String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern ) throws SQLException
    {
        poolConnection.checkOpen();
        return metaData.getFunctionColumns( catalog, schemaPattern, functionNamePattern, columnNamePattern );
    }

    // JDBC 4.1

    @Override
    public final ResultSet getPseudoColumns( String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern ) throws SQLException
    {
        poolConnection.checkOpen();
        return metaData.getPseudoColumns( catalog, schemaPattern, tableNamePattern, columnNamePattern );
    }

    @Override
    public final boolean generatedKeyAlwaysReturned() throws SQLException
    {
        poolConnection.checkOpen();
        return metaData.generatedKeyAlwaysReturned();
    }
}
