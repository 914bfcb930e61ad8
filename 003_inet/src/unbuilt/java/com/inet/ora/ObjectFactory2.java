/*
 * Supplies the driver's concrete objects: each method constructs one implementation class and
 * forwards its arguments unchanged, so callers depend only on the return types. The SQLException
 * helpers form a single chain. The variants without a connection pass null, a message alone gets
 * state S1000, a state alone gets error code 0, and all of them end in a new Ora3SQLException.
 * createConnectionError returns an existing SQLException as it is and wraps anything else.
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

public class ObjectFactory2 implements OraConnectionFactory {
    /**
     * Returns an OraConnection3 built with no arguments, while connect builds one from the driver,
     * properties and socket.
     */
    public final OraConnection2 getDefaultConnection() {
        return new OraConnection3();
    }

    public final OraConnection2 connect(OraDriver driver, Properties properties, Socket socket) throws SQLException {
        return new OraConnection3(driver, properties, socket);
    }

    public final OraBaseMetaData createSessionAdapter(OraConnection2 connection) {
        return new OraDatabaseMetaData2(connection);
    }

    public final OraStatement2 createCursor(OraConnection2 connection) {
        return new ExtendedStatement(connection);
    }

    public final OraPreparedStatement2 createPreparedStatement(OraConnection2 connection, String sql) throws SQLException {
        return new PlainStatement(connection, sql);
    }

    public final OraCallableStatement createCallableStatement(OraConnection2 connection, String sql) throws SQLException {
        return new OraStatement3(connection, sql);
    }

    public final ParamParser createPlainStatement(OraConnection2 connection, String sql) throws SQLException {
        return new ParamParser(connection, sql);
    }

    /**
     * Both result-set builders return ResultSetImpl: this one empty, the next one built from the
     * statement, buffer and cache.
     */
    public final OraResultSet2 getPoolFactory() {
        return new ResultSetImpl();
    }

    public final OraResultSet2 createPoolEntry(OraStatement2 statement, ColumnBuffer buffer, CachedStatement cached) {
        return new ResultSetImpl(statement, buffer, cached);
    }

    public final ColumnMetaData createTransactionHandle(OraConnection2 connection, ColumnBuffer buffer) {
        return new ColumnMetaDataImpl(connection, buffer);
    }

    /**
     * Table-backed LOBs keep the locator together with the table, column and rowid, while the
     * OraClob and BlobImpl variants are built from the given content alone.
     */
    public final Clob createClob(OraConnection2 connection, byte[] locator, String table, String column, byte[] rowId) {
        return new TableClob(connection, locator, table, column, rowId);
    }

    public final Clob createClobFromString(String value) {
        return new OraClob(value);
    }

    public final Clob createClobFromBytes(byte[] value) {
        return new OraClob(value);
    }

    public final Clob createClobFromChars(char[] value) {
        return new OraClob(value);
    }

    public final Clob createClobFromStream(InputStream stream) throws IOException {
        return new OraClob(stream);
    }

    public final Clob createClobFromStreamLength(InputStream stream, int length) throws IOException {
        return new OraClob(stream, length);
    }

    public final Clob createClobFromReader(Reader reader) throws SQLException {
        return new OraClob(reader);
    }

    public final Clob createClobFromReaderLength(Reader reader, int length) throws SQLException {
        return new OraClob(reader, length);
    }

    public final Clob createEmptyClob() {
        return new OraClob();
    }

    public final Blob createBlob(OraConnection2 connection, byte[] locator, String table, String column, byte[] rowId) {
        return new TableBlob(connection, locator, table, column, rowId);
    }

    /**
     * Despite the name, this returns a BfileBlob built from the connection and the locator.
     */
    public final Blob createBlobForBytes(OraConnection2 connection, byte[] locator) {
        return new BfileBlob(connection, locator);
    }

    public final Blob createBlobFromStream(InputStream stream, int length) throws IOException {
        return new BlobImpl(stream, length);
    }

    public final Blob createBlobFromBytes(byte[] value) {
        return new BlobImpl(value);
    }

    public final Blob createBlobFromString(String value) {
        return new BlobImpl(value);
    }

    public final Blob createEmptyBlob() {
        return new BlobImpl();
    }

    /**
     * Returns a SavepointImpl carrying the given name.
     */
    public final SavepointImpl createWarning(String name) {
        return new SavepointImpl(name);
    }

    /**
     * The connection-free builders pass null as the connection into the connection-based builders
     * below.
     */
    public final SQLException toSQLException(Throwable cause) {
        return this.createConnectionError((OraConnection2)null, cause);
    }

    public final SQLException createError(String message) {
        return this.createConnectionMessageError((OraConnection2)null, message);
    }

    public final SQLException createErrorWithState(String message, String sqlState) {
        return this.createConnectionStateError((OraConnection2)null, message, sqlState);
    }

    public final SQLException createErrorWithCode(String message, String sqlState, int errorCode) {
        return this.createConnectionCodeError((OraConnection2)null, message, sqlState, errorCode);
    }

    public final SQLException createConnectionError(OraConnection2 connection, Throwable cause) {
        // An SQLException passes through unwrapped, so repeated calls do not nest it, and any
        // other throwable is wrapped in a new Ora3SQLException with the connection.
        return (SQLException)(cause instanceof SQLException ? (SQLException)cause : new Ora3SQLException(connection, cause));
    }

    public final SQLException createConnectionMessageError(OraConnection2 connection, String message) {
        return this.createConnectionStateError(connection, message, "S1000");
    }

    public final SQLException createConnectionStateError(OraConnection2 connection, String message, String sqlState) {
        return this.createConnectionCodeError(connection, message, sqlState, 0);
    }

    public final SQLException createConnectionCodeError(OraConnection2 connection, String message, String sqlState, int errorCode) {
        return new Ora3SQLException(connection, message, sqlState, errorCode);
    }

    /**
     * No query runs here: each of these methods returns a newly constructed OraStatement4 from the
     * given parts.
     */
    public final ScrollableRowSet createResultHolder() {
        return new OraStatement4();
    }

    public final ScrollableRowSet executeQuery(OraStatement2 statement, ColumnBuffer buffer, CachedStatement cached) throws SQLException {
        return new OraStatement4(statement, buffer, cached);
    }

    public final ScrollableRowSet executeStatement(OraStatement2 statement, ColumnBuffer buffer, CachedStatement cached, Vector columnNames, String tableName) throws SQLException {
        return new OraStatement4(statement, buffer, cached, columnNames, tableName);
    }

    /**
     * Builds an OraBatchStatement from the same parts plus the flag and the parser.
     */
    public final UpdatableRowSet executeCallStatement(OraStatement2 statement, ColumnBuffer buffer, CachedStatement cached, Vector columnNames, String tableName, boolean flag, ParamParser parser) throws SQLException {
        return new OraBatchStatement(statement, buffer, cached, columnNames, tableName, flag, parser);
    }

    /**
     * Returns an OraPooledDataSource for the connection, properties and data source.
     */
    public final OraXAConnection createPooledConnection(OraConnection2 connection, Properties properties, XDataSource source) throws SQLException {
        return new OraPooledDataSource(connection, properties, source);
    }
}
