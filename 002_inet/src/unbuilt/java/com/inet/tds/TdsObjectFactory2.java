package com.inet.tds;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.Properties;

/**
 *  Factory methods to create new JDBC2 Objects.
 */

interface TdsObjectFactory2 {

    TdsStatement2 createStatement( TdsConnection connection, String cursorname ) throws SQLException;

    TdsConnection newConnection();

    /**
     * Declared to throw Throwable, so callers must handle errors as well as checked exceptions.
     */
    TdsConnection connect( TdsSocket instance, Properties props, TdsDriver driver )
                    throws Throwable;

    TdsResultSet wrapResult( TdsStatement result );

    /**
     * Create a new result set.
     *
     * @param connection The the connection of the result set
     * @return The result statement which implements the result set
     * @throws SQLException exception creation statement
     */
    TdsStatement createResultSet( TdsConnection connection ) throws SQLException;

    TdsPreparedStatement2 createPreparedStatement( TdsConnection connection, String sql )
        throws SQLException;

    TdsDatabaseMetaData createDatabaseMetaData( TdsDriver driver, TdsConnection con );

    ColumnInfo createCursorResult( TdsStatement statement, TdsResultSet rs );

    /**
     *  Create a Clob from a byte array
     *
     * @param data         the data to store
     * @param connection   the connection
     * @param length       the length of the Clob or -1
     * @return             Clob with object data.
     */

    Clob createClob( byte[] data, TdsConnection connection, int length );

    /**
     *  Create a Clob from a InputStream
     *
     * @param in           the input stream to read the data
     * @param connection   the connection
     * @param length       the length of the Clob or -1
     * @return             Clob with object data
     * @exception IOException  occurrs while reading the input stream
     */


    Clob createClobFromStream( InputStream in, TdsConnection connection, int length )
                    throws IOException;

    /**
     *  Create a Blob from a byte array
     *
     * @param data          the data to store
     * @param connection    the connection
     * @return              Blob with object data
     */

    Blob createBlob( byte[] data, TdsConnection connection );

    /**
     *  Create a Blob from a InputStream
     *
     * @param in           the input stream to read the data
     * @param connection   the connection
     * @return             Blob with object data
     * @exception IOException  occurrs while reading the input stream
     */


    Blob createBlobFromStream( InputStream in, TdsConnection connection ) throws IOException;

    /**
     * Create a new scrollable result set.
     *
     * @param connection The connection with open result
     * @param sensitivity The sensitivity level of the cursor
     * @param concurrency The concurrent level of the result set
     * @return The implementation
     * @throws SQLException exception to create
     */
    TdsStatement createScrollableResultSet( TdsConnection connection, int sensitivity, int concurrency )
                    throws SQLException;

    /**
     * Variant of createStatement that also fixes the result set type and concurrency.
     */
    TdsStatement2 createStatementWithType( TdsConnection connection, String cursorname, int resultSetType,
                    int resultSetConcurrency ) throws SQLException;

    /**
     * Variant of createPreparedStatement that also fixes the result set type and concurrency.
     */
    TdsPreparedStatement2 createPreparedStatementWithType( TdsConnection connection, String sql, int resultSetType,
                    int resultSetConcurrency ) throws SQLException;

    /**
     *  Creates a new TdsXAConnection2 object and open a physical connection.
     *
     * @param dummy       dummy entry to have other method signatures
     * @param info        the properties to connect to the host
     * @return            new opened TdsXAConnection2
     * @exception SQLException  exception occurrs if the socket or the login failed
     */
    TdsXAConnection2 createDataSource( DTCDataSource dummy, Properties info )
            throws SQLException;

    /**
     *  Creates a new XAConnection object and open a physical connection.
     *
     * @param dummy       dummy entry to have other method signatures
     * @param info        the properties to connect to the host
     * @return            new opened TdsXAConnection
     * @exception SQLException  exception occurrs if the socket or the login failed
     */
    TdsXAConnection createXADataSource( XDataSource dummy, Properties info )
            throws SQLException;


    /**
     * TdsSocket uses this to rethrow any failure caught on its login thread as an SQLException.
     */
    SQLException wrapException( Throwable t );

    /**
     * TdsSocket passes a message and a five-character SQLState such as "01S00" or "S1T00".
     */
    SQLException createSQLException( String reason, String state );

    SQLException createSQLExceptionWithCause( String reason, String state, Throwable t );

    /**
     * Builds the exception from a server error report, keeping its numeric state, severity, error
     * code, server name and line alongside the message.
     */
    SQLException createServerException( String reason, String state, int stateInt, int severity, int code,
                                       String serverProductName, int line );

}
