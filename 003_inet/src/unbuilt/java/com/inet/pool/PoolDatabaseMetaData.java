/*
 * Forwards the JDBC 4 DatabaseMetaData calls to the driver's metadata object held by the inherited
 * base, running the owning connection wrapper's open check before each call. Result sets from
 * these catalogue queries come back exactly as the driver produced them, with no pool wrapper
 * around them.
 */
package com.inet.pool;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * DatabaseMetaData proxy object.
 */
public class PoolDatabaseMetaData extends PoolMetaDataBase
{

    /**
     * Create a new DatabaseMetaData proxy.
     *
     * @param conn the real connection
     * @param metaData the real DatabaseMetaData
     */
    public PoolDatabaseMetaData( ConnectionWrapper conn, DatabaseMetaData metaData )
    {
        // The base class stores both references, and every method here reads connection and
        // metaData from it.
        super( conn, metaData );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException
    {
        connection.checkOpen();
        return metaData.autoCommitFailureClosesAllResultSets();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResultSet getClientInfoProperties() throws SQLException
    {
        // The driver's ResultSet is returned directly, so its getStatement and close calls do not
        // pass through PoolResultSet.
        connection.checkOpen();
        return metaData.getClientInfoProperties();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RowIdLifetime getRowIdLifetime() throws SQLException
    {
        connection.checkOpen();
        return metaData.getRowIdLifetime();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResultSet getSchemas( String catalog, String schemaPattern ) throws SQLException
    {
        connection.checkOpen();
        return metaData.getSchemas( catalog, schemaPattern );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException
    {
        connection.checkOpen();
        return metaData.supportsStoredFunctionsUsingCallSyntax();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWrapperFor( Class<?> iface ) throws SQLException
    {
        // Wrapper queries are answered by the driver metadata object, not by this proxy, so unwrap
        // can return the driver's own instance.
        connection.checkOpen();
        return metaData.isWrapperFor( iface );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> T unwrap( Class<T> iface ) throws SQLException
    {
        connection.checkOpen();
        return metaData.unwrap( iface );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResultSet getFunctions( String catalog, String schemaPattern, String functionNamePattern ) throws SQLException
    {
        // Catalog, schema and name patterns reach the driver unchanged, and the driver interprets
        // null arguments.
        connection.checkOpen();
        return metaData.getFunctions( catalog, schemaPattern, functionNamePattern );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResultSet getFunctionColumns( String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern ) throws SQLException
    {
        connection.checkOpen();
        return metaData.getFunctionColumns( catalog, schemaPattern, functionNamePattern, columnNamePattern );
    }

}
