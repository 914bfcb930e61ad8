/*
 * Maps each role the driver asks for (connections, statements, result sets, metadata, LOBs,
 * savepoints, pooled connections and errors) to a concrete JDBC 4 class, so code that holds only
 * an OraConnectionFactory can build these objects without naming the classes. The class keeps no
 * fields. Apart from the paths through createConnectionError, which can hand back the cause
 * itself, every method returns a new object built from its arguments. The error methods form a
 * chain: the short forms pass a null connection to the connection forms, and a missing SQLState or
 * error code is filled in with OraSQLException.GENERAL_ERROR and 0 before Ora4SQLException is
 * built.
 */
package com.inet.ora;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.Socket;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

/**
 * The factory of the JDBC 4 classes, which OraDriver loads by name. As in ObjectFactory2, go by
 * the return types: createSessionAdapter returns metadata, getPoolFactory and createResultSet
 * return result sets, createResultHolder and the execute methods return scrollable result sets,
 * createTransactionHandle returns column metadata, and createWarning returns a savepoint.
 */
public class Ora4Factory implements OraConnectionFactory {

    public final OraConnection getDefaultConnection() {
        // Uses the no-argument constructor, unlike connect, which hands over the driver, the
        // properties and an already opened socket.
        return new OraConnection();
    }

    public final OraConnection connect( OraDriver driver, Properties properties, Socket socket ) throws SQLException {
        // The socket arrives already opened and is only passed on, so any SQLException thrown here
        // comes from the OraConnection constructor.
        return new OraConnection( driver, properties, socket );
    }

    public final OraBaseMetaData createSessionAdapter( OraConnection connection ) {
        return new OraDatabaseMetaData( connection );
    }

    public final OraStatement2 createCursor( OraConnection connection ) {
        return new OraStatement( connection );
    }

    public final OraPreparedStatement2 createPreparedStatement( OraConnection connection, String sql ) throws SQLException {
        return new OraPreparedStatement( connection, sql );
    }

    public final OraCallableStatement createCallableStatement( OraConnection connection, String sql ) throws SQLException {
        return new CallableStatementImpl( connection, sql );
    }

    public final ParamParser createPlainStatement( OraConnection connection, String sql ) throws SQLException {
        return new ParamParser( connection, sql );
    }

    public final OraResultSet2 getPoolFactory() {
        return new OraResultSet();
    }

    public final OraResultSet2 createResultSet( OraStatement2 statement, ColumnBuffer buffer, CachedStatement cached ) {
        // The statement, the column buffer and the cached statement are handed to the new result
        // set unchanged; nothing is read at this point.
        return new OraResultSet( statement, buffer, cached );
    }

    public final ColumnMetaData createTransactionHandle( OraConnection connection, ColumnBuffer buffer ) {
        return new OraResultSetMetaData( connection, buffer );
    }

    /**
     * A Clob tied to a table column and rowid by its locator.
     */
    public final Clob createClob( OraConnection connection, byte[] locator, String table, String column, byte[] rowId ) {
        return new TableClob( connection, locator, column, table, rowId );
    }

    public final Clob createClobFromString( String value ) {
        return new OraClob( value );
    }

    public final Clob createClobFromBytes( byte[] value ) {
        return new OraClob( value );
    }

    public final Clob createClobFromChars( char[] value ) {
        return new OraClob( value );
    }

    public final Clob createClobFromStream( InputStream stream ) throws IOException {
        return new OraClob( stream );
    }

    public final Clob createClobFromStreamLength( InputStream stream, int length ) throws IOException {
        return new OraClob( stream, length );
    }

    public final Clob createClobFromReader( Reader reader ) throws SQLException {
        return new OraClob( reader );
    }

    public final Clob createClobFromReaderLength( Reader reader, int length ) throws SQLException {
        return new OraClob( reader, length );
    }

    public final Clob createEmptyClob() {
        return new OraClob();
    }

    public final Blob createBlob( OraConnection connection, byte[] locator, String table, String column, byte[] rowId ) {
        return new TableBlob( connection, locator, column, table, rowId );
    }

    public final Blob createBlobForBytes( OraConnection connection, byte[] locator ) {
        // Unlike createBlob, no table, column or rowid is given, so this blob rests on the locator
        // alone.
        return new BfileBlob( connection, locator );
    }

    public final Blob createBlobFromStream( InputStream stream, int length ) throws IOException {
        return new BlobImpl( stream, length );
    }

    public final Blob createBlobFromBytes( byte[] value ) {
        return new BlobImpl( value );
    }

    public final Blob createBlobFromString( String value ) {
        return new BlobImpl( value );
    }

    public final Blob createEmptyBlob() {
        return new BlobImpl();
    }

    /**
     * An empty scrollable set that CachedRowSet fills with rows it holds.
     */
    public final ScrollableRowSet createResultHolder() {
        return new OraStatement4();
    }

    /**
     * A scroll-insensitive set with all rows read at once.
     */
    public final ScrollableRowSet executeQuery( OraStatement2 statement, ColumnBuffer buffer, CachedStatement cached ) throws SQLException {
        return new OraStatement4( statement, buffer, cached );
    }

    /**
     * A scroll-insensitive set whose rows are updated by the given rowids.
     */
    public final ScrollableRowSet executeStatement( OraStatement2 statement, ColumnBuffer buffer, CachedStatement cached, Vector rowIds, String sql ) throws SQLException {
        return new OraStatement4( statement, buffer, cached, rowIds, sql );
    }

    /**
     * A scroll-sensitive set that reads its rows again by their rowids.
     */
    public final UpdatableRowSet executeCallStatement( OraStatement2 statement, ColumnBuffer buffer, CachedStatement cached, Vector rowIds, String sql, boolean updatable, ParamParser parser ) throws SQLException {
        return new OraBatchStatement( statement, buffer, cached, rowIds, sql, updatable, parser );
    }

    public final SavepointImpl createWarning( String name ) {
        // The savepoint carries only the name it is given; no server call happens here.
        return new SavepointImpl( name );
    }

    public final SQLException toSQLException( Throwable cause ) {
        // No connection is known at this point, so null goes to createConnectionError: a cause
        // that is already an SQLException comes back as it is, and any other cause is wrapped in a
        // new Ora4SQLException.
        return createConnectionError( null, cause );
    }

    public final SQLException createError( String message ) {
        // Runs through createConnectionMessageError, then createConnectionStateError with the
        // general-error SQLState, then createConnectionCodeError with code 0. createError( "x" )
        // therefore equals createErrorWithCode( "x", OraSQLException.GENERAL_ERROR, 0 ).
        return createConnectionMessageError( null, message );
    }

    public final SQLException createErrorWithState( String message, String sqlState ) {
        return createConnectionStateError( null, message, sqlState );
    }

    public final SQLException createErrorWithCode( String message, String sqlState, int errorCode ) {
        return createConnectionCodeError( null, message, sqlState, errorCode );
    }

    /**
     * An SQLException is returned as it is rather than wrapped again.
     */
    public final SQLException createConnectionError( OraConnection connection, Throwable cause ) {
        return cause instanceof SQLException ? (SQLException)cause : new Ora4SQLException( connection, cause );
    }

    public final SQLException createConnectionMessageError( OraConnection connection, String message ) {
        // When the caller gives only a message, OraSQLException.GENERAL_ERROR becomes the
        // SQLState.
        return createConnectionStateError( connection, message, OraSQLException.GENERAL_ERROR );
    }

    public final SQLException createConnectionStateError( OraConnection connection, String message, String sqlState ) {
        // Fills in 0 as the vendor error code when only a message and an SQLState are known.
        return createConnectionCodeError( connection, message, sqlState, 0 );
    }

    public final SQLException createConnectionCodeError( OraConnection connection, String message, String sqlState, int errorCode ) {
        // Every message-based path ends here, so this line alone decides which exception class is
        // built for a message.
        return new Ora4SQLException( connection, message, sqlState, errorCode );
    }

    public final OraXAConnection createPooledConnection( OraConnection connection, Properties properties, XDataSource source ) throws SQLException {
        // Receives the open connection, its properties and the XDataSource; nothing new is opened
        // by this method.
        return new OraPooledDataSource( connection, properties, source );
    }
}
