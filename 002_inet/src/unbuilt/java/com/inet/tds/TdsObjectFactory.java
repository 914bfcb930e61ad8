package com.inet.tds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.Clob;
import java.util.Properties;

/**
 * Standard implementation of a Interface for creation of objects such as
 * Statement etc.
 */
class TdsObjectFactory implements TdsObjectFactory2 {

    /**
     * creates a Statement
     */
    public TdsStatement2 createStatement(TdsConnection con, String sql) throws java.sql.SQLException {
        return new TdsStatementImpl(con, sql);
    }

    /**
     * for internal use only
     */
    public TdsConnection newConnection() {
        // Returns an unconnected instance; connect() creates a connected one.
        return new TdsDefaultConnection();
    }

    /**
     * connect to socket to a DBMS
     *
     * @param socket socket to a DBMS
     * @param prop   properties
     * @param driver main driver use for creation
     */
    public TdsConnection connect(TdsSocket socket, Properties prop, TdsDriver driver) throws Throwable {
        return new TdsDefaultConnection(socket, prop, driver);
    }

    /**
     * Creates a rowset from a statement
     */
    public TdsResultSet wrapResult(TdsStatement st) {
        return new TdsRowSetImpl(st);
    }

    /**
     * Creates a Statement for a result
     */
    public TdsStatement createResultSet(TdsConnection con) throws java.sql.SQLException {
        return new TdsResultSetImpl(con);
    }

    /**
     * Creates a PreparedStatement
     */
    public TdsPreparedStatement2 createPreparedStatement(TdsConnection con, String sql) throws java.sql.SQLException {
        return new TdsPreparedStatement(con, sql);
    }

    /**
     * Creates an XA connection for a distributed transaction
     */
    public TdsXAConnection2 createDataSource(DTCDataSource source, Properties properties) throws java.sql.SQLException {
        return new TdsDataSource(source, properties);
    }

    public TdsXAConnection createXADataSource(XDataSource source, Properties properties) throws java.sql.SQLException {
        return new TdsXADataSource(source, properties);
    }

    /**
     * wrap exception
     */
    public java.sql.SQLException wrapException(Throwable t) {
        // An existing TdsSQLException is returned as is, so it is never nested.
        if (t instanceof TdsSQLException)
            return (TdsSQLException) t;
        else
            return new TdsSQLException(t);
    }

    public java.sql.SQLException createSQLExceptionWithCause(String reason, String sqlState, Throwable t) {
        // When t is already a TdsSQLException, reason and sqlState are ignored and t is returned
        // unchanged.
        if (t instanceof TdsSQLException)
            return (TdsSQLException) t;
        else
            return new TdsSQLException(reason, sqlState, t);
    }

    /**
     * Creates a new Exception for a serverside Exception.
     */
    public java.sql.SQLException createServerException(String message, String reason, int messageId, int state, int severity, String serverName, int lineNumber) {
        return new TdsSQLException(message, reason, messageId, state, severity, serverName, lineNumber);
    }

    /**
     * Creates a new Exception with a message and a SQL state.
     */
    public java.sql.SQLException createSQLException(String message, String reason) {
        return new TdsSQLException(message, reason, null);
    }

    /**
     * create Meta Data for cursor call
     */
    public ColumnInfo createCursorResult(TdsStatement stmt, TdsResultSet rs) {
        return new TdsResultSetMetaData(stmt, rs);
    }

    /**
     * create a blob
     */
    public Blob createBlob(byte[] bytes, TdsConnection con) {
        return new TdsBinaryValue(bytes);
    }

    /**
     * convert byte array on column to a Clob
     */
    public Clob createClob(byte[] bytes, TdsConnection conn, int type) {
        // Types 99, 231 and 239 are decoded at two bytes per character, passing a length of
        // bytes.length / 2: 10 bytes gives 5. Other types keep the raw bytes as non-unicode.
        switch (type) {
            // unicode column types
            case 99:
            case 231:
            case 239:
                return new TdsClob2(conn.decodeString(bytes, 0, bytes.length / 2), true);
            default:
                return new TdsClob2(bytes, false);
        }
    }

    /**
     * Must list the same types as createClob.
     */
    protected static boolean isCharType(int type) {
        switch (type) {
            case 99:
            case 231:
            case 239:
                return true;
        }
        return false;
    }

    /**
     * convert a stream to a Clob
     */
    public Clob createClobFromStream(InputStream in, TdsConnection conn, int type) throws IOException {
        // The whole stream is read and the length is counted in characters.
        // The reader uses the platform default charset.
        InputStreamReader reader = new InputStreamReader(in);
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        int n;
        while ((n = reader.read(buf)) != -1)
            sb.append(buf, 0, n);
        String s = sb.toString();
        return new TdsClob2(new StringReader(s), s.length(), isCharType(type));
    }

    /**
     * convert a stream to a Blob
     */
    public Blob createBlobFromStream(InputStream in, TdsConnection conn) throws IOException {
        // The whole stream is read, as in createClobFromStream.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1)
            out.write(buf, 0, n);
        return new TdsBinaryValue(out.toByteArray());
    }

    /**
     * creates a Statement for a result with type and mode
     */
    public TdsStatement createScrollableResultSet(TdsConnection con, int type, int mode) throws java.sql.SQLException {
        return new TdsResultSetImpl(con, type, mode);
    }

    /**
     * creates a Statement with type and mode
     */
    public TdsStatement2 createStatementWithType(TdsConnection con, String sql, int type, int mode) throws java.sql.SQLException {
        return new TdsStatementImpl(con, sql, type, mode);
    }

    /**
     * creates a PreparedStatement
     */
    public TdsPreparedStatement2 createPreparedStatementWithType(TdsConnection con, String sql, int type, int mode) throws java.sql.SQLException {
        return new TdsPreparedStatement(con, sql, type, mode);
    }

    /**
     * creates a instance for metadata
     */
    public TdsDatabaseMetaData createDatabaseMetaData(TdsDriver driver, TdsConnection con) {
        return new TdsPooledConnectionImpl(driver, con);
    }


}
