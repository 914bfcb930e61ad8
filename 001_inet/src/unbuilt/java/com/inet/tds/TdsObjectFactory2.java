/*
 * Declares the creation points for the driver's connection, statement, result, metadata, LOB, XA
 * and error objects, so callers get them through one implementation instead of constructing them
 * directly. Each method takes the owning connection, statement, driver or data source and returns
 * a driver type or a standard JDBC type.
 */
package com.inet.tds;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.Properties;

/**
 * This class creates new instances of the subclasses in the driver bundle.
 */
interface TdsObjectFactory2 {

    /**
     * Creates a new <code>CallableStatement</code> subclass.
     *
     * @param con the Connection instance
     * @param sql the statement.
     * @return a new <code>CallableStatement</code> subclass.
     * @throws SQLException on error.
     */
    CallableStatementBase createStatement( TdsConnection2 con, String sql )
            throws SQLException;

    /**
     * Creates a new <code>TdsConnection</code>.
     *
     * @param driver the jdbc driver
     * @return a new <code>TdsConnection</code>
     */
    TdsConnection2 openConnection(TdsDriver driver);

    /**
     * Builds a connection from an already open socket and properties; it is declared to throw any
     * Throwable, so callers must handle non-SQL failures too.
     */
    TdsConnection2 loginConnection(TdsSocket tdsSocket, Properties props, TdsDriver driver) throws Throwable;

    TdsResultSet  getResultSetInfo( TdsStatement con );

    TdsSession getResultSet( TdsConnection2 con ) throws SQLException;

    TdsPreparedStatement prepareStatement(TdsConnection2 con, String sql ) throws SQLException;

    TdsDatabaseMetaData createConnector( TdsDriver driver, TdsConnection2 con );

    TdsResultSetMetaData createMetaData( TdsStatement con, TdsResultSet rs );

    /**
     * Clob factories take either a byte array or a stream, each with a length; the stream form may
     * throw IOException while reading.
     */
    Clob createClob( byte[] src, TdsConnection2 conn, int length );

    Clob createClobStream( InputStream src, TdsConnection2 conn, int length ) throws IOException;

    /**
     * Blob factories mirror the Clob ones but take no length.
     */
    Blob createBlob( byte[] src, TdsConnection2 conn );

    Blob createBlobStream( InputStream src, TdsConnection2 conn ) throws IOException;

    TdsSession createResultSet( TdsConnection2 connection, int rsType, int rsConcurrency ) throws SQLException;

    /**
     * Scrolling variants add the JDBC result set type and concurrency values to the plain
     * statement factories.
     */
    CallableStatementBase createScrollStatement( TdsConnection2 conn, String sql,
                               int resultSetType, int resultSetConcurrency )
            throws SQLException;

    TdsPreparedStatement prepareScrollStatement( TdsConnection2 conn, String sql,
                               int resultSetType, int resultSetConcurrency )
            throws SQLException;

    XaConnectionBase createDTCConnection(DTCDataSource parent, Properties props) throws SQLException;

    TdsXAConnection createXAConnection(XDataSource parent, Properties props) throws SQLException;

    /**
     * Error factories wrap a cause, a message with SQLState, or both; the server form also carries
     * error number, severity, state, server name and line.
     */
    SQLException createException( TdsConnection2 con, Throwable cause );

    SQLException createSqlError( TdsConnection2 con, String msg, String SQLState );

    SQLException createSqlErrorCause( TdsConnection2 con, String msg, String SQLState, Throwable cause );

    SQLException createServerError( TdsConnection2 con, String msg, String SQLState, int number, int severity, int state, String server, int line );
}
