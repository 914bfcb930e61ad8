package com.inet.tds;

import java.io.ByteArrayOutputStream;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Vector;

/**
 * Base of all statements. It keeps the results that TdsConnection.readResponse reports through addResult,
 * the output parameters and return status of procedure calls, the batch and the limits of the statement.
 * Prepared statements keep their sql split around the '?' markers in paramValues, parameterTypes, paramScales
 * and paramSet (see TdsPreparedStatement2).
 */
public abstract class TdsStatement implements Statement {

    /**
     * Values bound for the boolean true and false on servers that get them as INTEGER.
     */
    static final Integer TRUE_VALUE = Integer.valueOf(1);
    static final Integer FALSE_VALUE = Integer.valueOf(0);

    /**
     * The connection of this statement, null after close.
     */
    TdsConnection connection;
    int resultSetType;
    int resultSetConcurrency;

    /**
     * Result sets and update counts (Integer) of the last execution, in the order of the server.
     */
    Vector results;
    /**
     * Index of the current result in results.
     */
    int resultIndex;
    /**
     * Query timeout in milliseconds.
     */
    int queryTimeout;
    /**
     * Maximum number of rows of a result set, 0 for no limit.
     */
    int rowLimit;
    private int maxFieldSize;
    private int fetchSize = 100;
    private int fetchDirection = ResultSet.FETCH_FORWARD;
    private boolean escapeProcessing = true;
    SQLWarning warnings;

    /**
     * Statements of this statement may be prepared on the server.
     */
    boolean prepareEnabled;
    /**
     * Set by translateJdbcEscapes if the sql contains "for update".
     */
    boolean forUpdate;
    /**
     * Set by translateJdbcEscapes for a call escape with a return value: {?=call ...}
     */
    boolean hasReturnValue;
    /**
     * The first RPC parameter is the handle of sp_execute; the ordinals of returned values start one later.
     */
    boolean skipFirstParameter;
    /**
     * Only a result set is requested, its rows can be read later on a MARS connection.
     */
    boolean marsStreaming;
    boolean canceled;
    /**
     * Set while this statement is executed on its connection.
     */
    private boolean inUse;
    /**
     * The last result is an update count inside a procedure.
     */
    private boolean lastCountInProc;

    /**
     * Slot of the next output parameter that a returned value fills.
     */
    int outputIndex = 2;

    /**
     * Parameter slots of a prepared statement: the sql parts and the parameter values, their types, scales or
     * lengths and the output flags.
     */
    Object[] paramValues;
    int[] parameterTypes;
    int[] paramScales;
    boolean[] paramSet;

    /**
     * Returned output values with their server types and scales, in the slots of the parameters. Created by
     * callable statements only.
     */
    Object[] outputValues;
    int[] outputTypes;
    int[] outputScales;

    /**
     * The sql of the statement after the escapes were translated.
     */
    String sqlText;
    /**
     * Name of the called procedure, or the statement text once it was prepared.
     */
    String procName;
    /**
     * Statement.RETURN_GENERATED_KEYS or Statement.NO_GENERATED_KEYS.
     */
    int processingMode = Statement.NO_GENERATED_KEYS;

    /**
     * Packet type of the batch: 1 sql text, 3 RPC.
     */
    byte batchKind;
    /**
     * Encoded commands of the batch.
     */
    Vector batchParams;
    /**
     * Prepared handles used by the batch; they are released after the batch was executed.
     */
    Vector batchCommands;

    /**
     * Statement parts of slot 0 and 1 saved while the slots hold sp_execute and the handle.
     */
    Object pendingParam0;
    Object pendingParam1;
    /**
     * Result set of the generated keys.
     */
    ResultSet pendingResult;
    /**
     * Name of the server cursor set with setCursorName.
     */
    String cursor;

    TdsStatement(TdsConnection connection) {
        this(connection, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    TdsStatement(TdsConnection connection, int resultSetType, int resultSetConcurrency) {
        this.connection = connection;
        this.resultSetType = resultSetType;
        this.resultSetConcurrency = resultSetConcurrency;
        this.queryTimeout = connection.queryTimeoutMs;
        this.prepareEnabled = connection.prepareEnabled;
    }

    /**
     * Add a result that was read from the server.
     * @param result a TdsResultSet or an Integer update count
     * @param kind 0 update count of a statement, 2 update count inside a procedure, 3 result set
     */
    void addResult(Object result, int kind) {
        if (results == null) {
            results = new Vector<>();
        }
        // with lastUpdateCount the count of a statement replaces the count of a trigger or procedure directly before it
        if (kind == 0 && lastCountInProc && connection != null && connection.lastUpdateCountFlag) {
            results.setElementAt(result, results.size() - 1);
        } else {
            results.addElement(result);
        }
        lastCountInProc = kind == 2;
    }

    /**
     * Store a value returned for an output parameter (TDS 7.2 and later).
     * @param ordinal position of the parameter in the RPC call
     */
    void setOutputParameter(byte[] value, int type, int scale, int ordinal) {
        if (outputValues == null) {
            return;
        }
        for (int i = 2; i < outputValues.length; i += 2) {
            // the return value slot of a procedure call is not sent as parameter
            if (parameterTypes[i] != -12342 && ordinal-- == 0) {
                storeOutput(i, value, type, scale);
                return;
            }
        }
    }

    /**
     * Store a value returned for the next output parameter.
     */
    void setOutputParameter(byte[] value, int type, int scale) {
        if (outputValues == null) {
            return;
        }
        for (int i = Math.max(outputIndex, 2); i < outputValues.length; i += 2) {
            if (paramSet[i] && parameterTypes[i] != -12342) {
                storeOutput(i, value, type, scale);
                outputIndex = i + 2;
                return;
            }
        }
    }

    private void storeOutput(int slot, byte[] value, int type, int scale) {
        outputValues[slot] = value;
        outputTypes[slot] = type;
        outputScales[slot] = scale;
    }

    /**
     * Store the return status of a procedure call as the value of the first parameter.
     */
    void setReturnStatus(Object value) {
        if (outputValues != null && outputValues.length > 2) {
            outputValues[2] = value;
            outputTypes[2] = 56; // int
            outputScales[2] = 0;
        }
        outputIndex = 4;
    }

    /**
     * Throw an exception if the statement is closed.
     */
    final void checkOpen() throws SQLException {
        if (connection == null) {
            throw TdsDriver.factory.createException(null, "Statement is closed.", "01000");
        }
    }

    /**
     * Mark the begin or the end of an execution on the connection. An execution discards the results and
     * warnings of the previous one.
     */
    final void setInUse(boolean inUse) throws SQLException {
        if (inUse) {
            closeResults();
            warnings = null;
        }
        this.inUse = inUse;
    }

    /**
     * Reset the state of the statement before an execution.
     */
    final void resetState() throws SQLException {
        closeResults();
        warnings = null;
        canceled = false;
        marsStreaming = false;
        if (pendingResult != null) {
            Statement keys = pendingResult.getStatement();
            pendingResult.close();
            // the result of an appended identity query belongs to this statement itself
            if (keys != null && keys != this) {
                keys.close();
            }
        }
        pendingResult = null;
        outputIndex = 2;
    }

    private void closeResults() throws SQLException {
        if (results != null) {
            for (int i = 0; i < results.size(); i++) {
                Object result = results.elementAt(i);
                if (result instanceof ResultSet) {
                    ((ResultSet) result).close();
                }
            }
            results.removeAllElements();
        }
        resultIndex = 0;
        lastCountInProc = false;
    }

    /**
     * Close and remove the results that were not read.
     */
    final void discardResults() throws SQLException {
        closeResults();
    }

    /**
     * The query that returns the last identity value of the session.
     */
    final String identityQuery() {
        return "SELECT @@IDENTITY";
    }

    /**
     * Read the generated keys after an execution that requested them.
     */
    final void handleAutomaticResults() throws SQLException {
        pendingResult = TdsDriver.factory.createStatement(connection).executeQuery(identityQuery());
    }

    /**
     * Return the first result set of the results; update counts before it are skipped.
     */
    final ResultSet currentResultSet() throws SQLException {
        do {
            ResultSet rs = getResultSet();
            if (rs != null) {
                return rs;
            }
        } while (getMoreResults() || getUpdateCount() != -1);
        throw TdsDriver.factory.createException(connection, "No ResultSet was produced by '" + sqlText + '\'', "S1000");
    }

    /**
     * Send sql and read the response into the results.
     */
    private void executeSql(String sql, int autoGeneratedKeys) throws SQLException {
        checkOpen();
        if (escapeProcessing) {
            sql = connection.translateJdbcEscapes(sql, this, false);
        }
        sqlText = sql;
        TdsConnection connection = this.connection;
        synchronized (connection) {
            try {
                setInUse(true);
                connection.sendSql(TdsConnection.tokenSqlBatch, sql, this);
                if (connection.driver.isLogging()) {
                    connection.driver.log(sql, connection);
                }
                connection.readResponse(this, null, null);
            } finally {
                setInUse(false);
            }
            resultIndex = 0;
            if (autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS) {
                handleAutomaticResults();
            }
        }
    }

    /**
     * Open a server cursor with sp_cursoropen for the statement text.
     * @param request the encoded statement text
     * @return the result set of the cursor
     */
    final ResultSet sendRequest(byte[] request) throws SQLException {
        checkOpen();
        String sql = connection.readString(request, 0, request.length / connection.charWidth);
        int scrollOption;
        switch (resultSetType) {
        case ResultSet.TYPE_FORWARD_ONLY:
            scrollOption = 4;
            break;
        case ResultSet.TYPE_SCROLL_INSENSITIVE:
            scrollOption = 8;
            break;
        case ResultSet.TYPE_SCROLL_SENSITIVE:
            scrollOption = 1;
            break;
        case 1006: // dynamic
            scrollOption = 2;
            break;
        default:
            throw TdsDriver.factory.createException(connection, "Invalid Scroll Type: " + resultSetType, "S1009");
        }
        int concurrencyOption;
        switch (resultSetConcurrency) {
        case ResultSet.CONCUR_READ_ONLY:
            concurrencyOption = 1;
            break;
        case ResultSet.CONCUR_UPDATABLE:
            concurrencyOption = 4;
            break;
        case 1009: // scroll locks
            concurrencyOption = 2;
            break;
        case 1010: // optimistic with values
            concurrencyOption = 8;
            break;
        default:
            throw TdsDriver.factory.createException(connection, "Invalid Concurrency Type: " + resultSetConcurrency, "S1009");
        }
        // sp_cursoropen @cursor output, @stmt, @scrollopt output, @ccopt output, @rowcount output
        Object[] values = {PreparedHandle.PROC_CURSOR_OPEN, null, sql, Integer.valueOf(scrollOption),
                Integer.valueOf(concurrencyOption), null};
        int[] types = {-12343, 4, -12222, 4, 4, 4};
        boolean[] output = {false, true, false, true, true, true};
        ByteArrayList returned = new ByteArrayList();
        TdsConnection connection = this.connection;
        synchronized (connection) {
            try {
                setInUse(true);
                connection.sendParams(TdsConnection.tokenRpc, values, new int[6], types, output, 6);
                if (connection.driver.isLogging()) {
                    connection.driver.log("sp_cursoropen " + sql, connection);
                }
                connection.readResponse(this, returned, null);
            } finally {
                setInUse(false);
            }
            resultIndex = 0;
            TdsResultSet rs = (TdsResultSet) currentResultSet();
            if (returned.size() < 2) {
                throw TdsDriver.factory.createException(connection, "No ResultSet was produced by '" + sql + '\'', "S1000");
            }
            Integer cursorId = Integer.valueOf((int) TdsConnection.readLongLittleEndian(returned.get(1)));
            rs.initCursor(cursorId);
            if (cursor != null) {
                // sp_cursoroption @cursor, 2 (cursor name), @name
                Object[] option = {PreparedHandle.PROC_CURSOR_OPTION, cursorId, Integer.valueOf(2), cursor};
                connection.sendParams(TdsConnection.tokenRpc, option, new int[4], new int[] {-12343, 4, 4, -12222}, new boolean[4], 4);
                connection.readResponse(null, null, null);
            }
            return rs;
        }
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        checkOpen();
        resetState();
        if (resultSetType != ResultSet.TYPE_FORWARD_ONLY || resultSetConcurrency != ResultSet.CONCUR_READ_ONLY
                || cursor != null || connection.useCursorsAlways || rowLimit > 0) {
            if (escapeProcessing) {
                sql = connection.translateJdbcEscapes(sql, this, false);
            }
            sqlText = sql;
            return sendRequest(connection.encodeString(sql));
        }
        marsStreaming = true;
        executeSql(sql, Statement.NO_GENERATED_KEYS);
        return currentResultSet();
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        return executeUpdate(sql, Statement.NO_GENERATED_KEYS);
    }

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        resetState();
        executeSql(sql, autoGeneratedKeys);
        int count = getUpdateCount();
        if (count < 0) {
            if (results != null && results.size() > resultIndex) {
                discardResults();
                throw TdsDriver.factory.createException(connection, "A ResultSet was produced by '" + sqlText + '\'', "S1000");
            }
            count = 0;
        }
        return count;
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        return executeUpdate(sql, columnIndexes != null ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS);
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        return executeUpdate(sql, columnNames != null ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS);
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        return execute(sql, Statement.NO_GENERATED_KEYS);
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        resetState();
        executeSql(sql, autoGeneratedKeys);
        return getResultSet() != null;
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        return execute(sql, columnIndexes != null ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS);
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        return execute(sql, columnNames != null ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS);
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        checkOpen();
        return pendingResult;
    }

    @Override
    public void addBatch(String sql) throws SQLException {
        checkOpen();
        if (batchParams == null) {
            batchParams = new Vector<>();
            batchCommands = new Vector<>();
        }
        if (escapeProcessing) {
            sql = connection.translateJdbcEscapes(sql, this, false);
        }
        batchKind = TdsConnection.tokenSqlBatch;
        batchParams.addElement(connection.encodeString(sql));
    }

    @Override
    public void clearBatch() throws SQLException {
        if (batchParams != null) {
            batchParams.removeAllElements();
            batchCommands.removeAllElements();
        }
    }

    @Override
    public int[] executeBatch() throws SQLException {
        checkOpen();
        resetState();
        if (batchParams == null || batchParams.size() == 0) {
            return new int[0];
        }
        TdsConnection connection = this.connection;
        SQLException error = null;
        try {
            synchronized (connection) {
                try {
                    setInUse(true);
                    int count = batchParams.size();
                    if (connection.fastBatch) {
                        // all commands in one request
                        ByteArrayOutputStream request = new ByteArrayOutputStream();
                        byte[] separator = batchKind == TdsConnection.tokenRpc ? new byte[] {connection.nullParamByte()} : connection.encodeString("\n");
                        for (int i = 0; i < count; i++) {
                            if (i > 0) {
                                request.write(separator);
                            }
                            request.write((byte[]) batchParams.elementAt(i));
                        }
                        connection.sendRawBytes(batchKind, request.toByteArray(), this);
                        connection.readResponse(this, null, null);
                    } else {
                        for (int i = 0; i < count; i++) {
                            connection.sendRawBytes(batchKind, (byte[]) batchParams.elementAt(i), this);
                            connection.readResponse(this, null, null);
                        }
                    }
                } finally {
                    setInUse(false);
                }
            }
        } catch (Throwable e) {
            error = TdsDriver.factory.createException(connection, e);
        } finally {
            for (int i = 0; i < batchCommands.size(); i++) {
                ((PreparedHandle) batchCommands.elementAt(i)).evictStale(connection, this);
            }
            clearBatch();
        }
        int n = 0;
        int[] counts = new int[results == null ? 0 : results.size()];
        for (int i = 0; i < counts.length; i++) {
            Object result = results.elementAt(i);
            if (result instanceof Integer) {
                counts[n++] = ((Integer) result).intValue();
            }
        }
        if (n < counts.length) {
            int[] tmp = new int[n];
            System.arraycopy(counts, 0, tmp, 0, n);
            counts = tmp;
        }
        if (error != null) {
            BatchUpdateException bue = new BatchUpdateException(error.getMessage(), error.getSQLState(), error.getErrorCode(), counts);
            bue.setNextException(error);
            throw bue;
        }
        return counts;
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        checkOpen();
        if (results != null && resultIndex < results.size()) {
            Object result = results.elementAt(resultIndex);
            if (result instanceof ResultSet) {
                return (ResultSet) result;
            }
        }
        return null;
    }

    @Override
    public int getUpdateCount() throws SQLException {
        checkOpen();
        if (results != null && resultIndex < results.size()) {
            Object result = results.elementAt(resultIndex);
            if (result instanceof Integer) {
                return ((Integer) result).intValue();
            }
        }
        return -1;
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        return getMoreResults(Statement.CLOSE_CURRENT_RESULT);
    }

    @Override
    public boolean getMoreResults(int current) throws SQLException {
        checkOpen();
        if (results == null || resultIndex >= results.size()) {
            return false;
        }
        switch (current) {
        case Statement.CLOSE_CURRENT_RESULT:
            if (results.elementAt(resultIndex) instanceof ResultSet) {
                ((ResultSet) results.elementAt(resultIndex)).close();
            }
            break;
        case Statement.CLOSE_ALL_RESULTS:
            for (int i = 0; i <= resultIndex; i++) {
                if (results.elementAt(i) instanceof ResultSet) {
                    ((ResultSet) results.elementAt(i)).close();
                }
            }
            break;
        case Statement.KEEP_CURRENT_RESULT:
            break;
        default:
            throw TdsDriver.factory.createException(connection, "Invalid argument for getMoreResults: " + current, "S1009");
        }
        resultIndex++;
        return getResultSet() != null;
    }

    @Override
    public void cancel() throws SQLException {
        checkOpen();
        if (inUse) {
            canceled = true;
            connection.cancelQuery();
        }
    }

    @Override
    public void close() throws SQLException {
        if (connection == null) {
            return;
        }
        try {
            closeResults();
            if (pendingResult != null) {
                pendingResult.close();
            }
        } finally {
            pendingResult = null;
            batchParams = null;
            batchCommands = null;
            connection = null;
        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        checkOpen();
        return connection;
    }

    @Override
    public int getMaxFieldSize() throws SQLException {
        return maxFieldSize;
    }

    @Override
    public void setMaxFieldSize(int max) throws SQLException {
        maxFieldSize = max;
    }

    @Override
    public int getMaxRows() throws SQLException {
        return rowLimit;
    }

    @Override
    public void setMaxRows(int max) throws SQLException {
        rowLimit = max;
    }

    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException {
        escapeProcessing = enable;
    }

    @Override
    public int getQueryTimeout() throws SQLException {
        return queryTimeout / 1000;
    }

    @Override
    public void setQueryTimeout(int seconds) throws SQLException {
        queryTimeout = seconds * 1000;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return warnings;
    }

    @Override
    public void clearWarnings() throws SQLException {
        warnings = null;
    }

    @Override
    public void setCursorName(String name) throws SQLException {
        cursor = name;
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        fetchDirection = direction;
    }

    @Override
    public int getFetchDirection() throws SQLException {
        return fetchDirection;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        fetchSize = rows;
    }

    @Override
    public int getFetchSize() throws SQLException {
        return fetchSize;
    }

    @Override
    public int getResultSetConcurrency() throws SQLException {
        return resultSetConcurrency;
    }

    @Override
    public int getResultSetType() throws SQLException {
        return resultSetType;
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        checkOpen();
        return connection.holdability;
    }

    @Override
    public void closeOnCompletion() throws SQLException {
        checkOpen();
        throw TdsDriver.factory.createException(connection, "Function not supported", "IM001");
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        checkOpen();
        return false;
    }

    /**
     * Hex digits of the bytes, e.g. "0A1B".
     */
    static String toHexString(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[2 * i] = TdsConnection.hexDigitChars[(bytes[i] >> 4) & 0xf];
            chars[2 * i + 1] = TdsConnection.hexDigitChars[bytes[i] & 0xf];
        }
        return new String(chars);
    }
}
