/*
 * Creates the driver's JDBC objects through one instance, so the rest of the driver never builds
 * them directly. Connections come first, either bare or over an already opened TdsSocket.
 * Statements, result sets and metadata are then made for a given connection or statement. Error
 * paths turn messages or caught Throwables into SQLExceptions through the createException
 * overloads.
 */
package com.inet.tds;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Creates the objects of the driver for a JDBC version: connections, statements, result sets, meta data, LOBs and exceptions.
 * TdsDriver.factory holds the instance; TdsFactory is the implementation for JDBC 4.
 */
interface TdsFactoryInterface {

    TdsConnection createConnection( TdsDriver owner );

    /**
     * Declared to throw any Throwable, so callers must handle failures of the socket or login that
     * are not SQLExceptions.
     */
    TdsConnection createConnection( TdsSocket socket, Properties properties, TdsDriver owner ) throws Throwable;

    /**
     * TdsStatement.handleAutomaticResults runs the identity query on a statement made here;
     * resetState later closes that statement along with its result.
     */
    TdsStatement createStatement( TdsConnection connection );

    TdsStatement createStatement( TdsConnection connection, int type, int concurrency );

    TdsPreparedStatement2 createPreparedStatement( TdsConnection connection, String sql ) throws SQLException;

    TdsPreparedStatement2 createPreparedStatement( TdsConnection connection, String sql, int type, int concurrency ) throws SQLException;

    TdsPreparedStatement2 createPreparedStatement( TdsConnection connection, String sql, int preparingOption ) throws SQLException;

    TdsCallableStatement createCallableStatement( TdsConnection connection, String sql ) throws SQLException;

    TdsCallableStatement createCallableStatement( TdsConnection connection, String sql, int type, int concurrency ) throws SQLException;

    TdsResultSet createResultSet( TdsStatement stmt );

    AbstractColumnMetaData createResultSetMetaData( TdsStatement statement, TdsResultSet resultSet );

    AbstractTdsDatabaseMetaData createMetaData( TdsDriver owner, TdsConnection connection );

    ParameterMetaDataImpl createParameterMetaData( TdsPreparedStatement2 statement ) throws SQLException;

    SavepointImpl createSavepoint( String name );

    Object createSQLXML( String xmlData );

    Blob createBlob( byte[] data );

    Blob createBlob( InputStream in ) throws IOException;

    Clob createClob( String text, int type );

    Clob createClob( InputStream in, int unicode ) throws IOException;

    DtcXAConnection createDtcConnection( DTCDataSource dataSource, Properties connectionProperties );

    TdsXAConnection createXaConnection( XDataSource dataSource, Properties connectionProperties ) throws SQLException;

    /**
     * The connection may be null when none exists yet, as in TdsSocket during connect and
     * pre-login; TdsStatement.executeBatch passes any Throwable it caught here.
     */
    SQLException createException( TdsConnection connection, Throwable e );

    /**
     * Pairs a message with a SQLSTATE, such as S1009 for an invalid argument or S1000 when a
     * required result is missing.
     */
    SQLException createException( TdsConnection connection, String msg, String sqlstate );

    SQLException createException( TdsConnection connection, String msg, String sqlstate, Throwable cause );

    SQLException createException( TdsConnection connection, String msg, String sqlstate, int errorNumber, int severity, int error, String procName, int lineNumber );
}
