package com.inet.tds;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 A TdsStatement object is used for executing SQL statements and returning the results they produce.<br>
 It serves as Statement, PreparedStatement and CallableStatement.
 <p>Parameters of prepared statements are inserted into the SQL text.<br>
 Parameters that need a type declaration (output parameters and binary conversions) are declared as variables
 <code>@PAR1</code>, <code>@PAR2</code>, ... in front of the statement.</p>
 */
public class TdsStatement
        implements java.sql.CallableStatement {
    Vector results;                    // ResultSets and update counts of the last execution
    Vector paramValues;                // Values for prepared statement parameters
    Vector paramTypes;                // Type declarations for each PreparedStatement parameter
    Vector paramModes;                // parameter modes for CallableStatements.  The mode value is either " OUTPUT" or "".  It includes a leading blank so that it it can be inserted immediately after the parameter name
    boolean prepared;                  // if true, the first parameter gets no mode suffix
    Vector outputValues;               // Output variable values returned by the server
    Vector outputTypes;                // TDS data types for each outputValues

    Vector outputScales;         // scales for each column returned

    int outputIndex;                   // next output parameter slot to fill
    private static final String OUTPUT_MARKER = " OUTPUT";
    TdsConnection connection;          // connection which created this statement
    boolean wasNull = false;           // true if last value read was null
    boolean escapeProcessing = true;   // translate {escape sequences}
    int resultIndex;                   // index of current result
    int queryTimeoutMs;
    SQLWarning warnings;               // warnings reported on this statement
    String sql;                        // statement text of a prepared statement
    int maxRows;                       // sent with SET ROWCOUNT, 0 means no limit
    int maxFieldSize;                  // sent with SET TEXTSIZE, 0 means no limit
    String cursorName;                 // setCursorName()
    OutputStream out;                  // output stream to the DBMS

    private static final int
            TYPE_31 = 0x1f,

    BIT_TYPE = 0x32,                 // bit
            TYPE_58 = 0x3a,              // smalldatetime
            TYPE_61 = 0x3d,              // datetime
            DATETIMEN_TYPE = 0x6f,       // datetimen
            FLOAT4_TYPE = 0x3b,              // real

    FLOAT8_TYPE = 0x3e,          // float
            FLOATN_TYPE = 0x6d,          // floatn

    IMAGE_TYPE = 0x22,           // image
            TINYINT_TYPE = 0x30,         // tinyint
            SMALLINT_TYPE = 0x34,        // smallint
            INT_TYPE = 0x38,             // int
            INTN_TYPE = 0x26,            // intn
            SMALLMONEY_TYPE = 0x7a,     // smallmoney
            TYPE_60 = 0x3c,              // money
            MONEYN_TYPE = 0x6e,         // moneyn
            DECIMAL_TYPE = 0x6a,        // decimal
            NUMERIC_TYPE = 0x6c,        // numeric
            TEXT_TYPE = 0x23,            // text
            BINARY_TYPE = 0x2d,         // binary
            TYPE_37 = 0x25,
            TYPE_225 = 0xe1,

    TYPE_47 = 0x2f,
            VARCHAR_TYPE = 0x27,        // varchar
            TYPE_103 = 0x67,            // nvarchar
            BITN_TYPE = 0x68,           // bitn
            TYPE_36 = 0x24,             // uniqueidentifier
            VARBINARY_TYPE = 0xad,      // varbinary
            VARBINARY_BIG_TYPE = 0xa5,  // varbinary_big

    VARCHAR_BIG_TYPE = 0xa7,    // varchar_big
            CHAR_BIG_TYPE = 0xaf,               // char_big

    NCHAR_TYPE = 0xef,  // nchar
            NTEXT_TYPE = 0x63,  // ntext
            NVARCHAR_TYPE = 0xe7;  // nvarchar

    /**
     * Type and scale stored for the return value of a stored procedure.
     */
    private static final Integer
            ZERO_VALUE = new Integer(0), INT_TYPE_VALUE = new Integer(INT_TYPE);

    /**
     * Layout used by the encoders: byte 0 is 0, byte 1 is 1 for an output parameter, byte 2 is the
     * TDS type, then the max length and the actual length. An actual length of 0 is a null value.
     * These shared arrays are returned as they are, so they must not be modified.
     */
    static final byte[]
            INT_PARAM_PREFIX = {0, 1, (byte) 0x26, 4, 0},
            NULL_PARAM_BYTES = {0, 0, (byte) 0x26, 4, 0},
            NULL_STRING_BYTES = {0, 0, (byte) 0x27, 0, 0},
            NULL_DATE_BYTES = {0, 0, (byte) 0x6f, 8, 0},
            NULL_BYTES = {0, 0, BINARY_TYPE, 0, 0};

    int scrollType;                    // ResultSet.TYPE_FORWARD_ONLY or ResultSet.TYPE_SCROLL_INSENSITIVE or ResultSet.TYPE_SCROLL_SENSITIVE
    int concurrencyType;               // ResultSet.CONCUR_READ_ONLY or ResultSet.CONCUR_UPDATABLE
    int fetchSize = 100;               // current number of rows to fetch per server request
    private Vector batch;              // commands added with addBatch()


    TdsStatement(TdsConnection connection)
            throws
            SQLException {
        this(connection, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }


    TdsStatement(TdsConnection connection, int resultSetType, int resultSetConcurrency)
            throws
            SQLException {
        try {
            this.connection = connection;

            // default query timeout is taken from the connection
            this.queryTimeoutMs = connection.loginTimeout;

            // scroll-insensitive cursors are always read only
            if (resultSetType == ResultSet.TYPE_SCROLL_INSENSITIVE)
                resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;

            scrollType = resultSetType;
            concurrencyType = resultSetConcurrency;

            // Every statement of a connection writes to this same stream, which is why sending
            // locks the connection.
            out = connection.out;
        } catch (Throwable t) {
            throw TdsDriver.toSQLException(t);
        }
    }

    TdsStatement(TdsConnection connection, String sql)
            throws
            SQLException {
        this(connection, sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }


    TdsStatement(TdsConnection connection, String sql, int resultSetType, int resultSetConcurrency)
            throws
            SQLException {
        this(connection, resultSetType, resultSetConcurrency);

        this.sql = sql;
    }


    /**
     * Adds a result (a ResultSet or an update count) to the results of this statement.
     *
     * @param token the result
     */
    void addResult(Object token) {
        // Results are kept in the order the server sends them, and resultIndex points into this
        // vector.
        if (results == null)
            results = new Vector();

        results.addElement(token);
    }


    //================================================================================================

    /**
     * Adds the current parameters to the batch of commands for the statement.<br>
     * The commands in a batch can be anything that can be executed with the Statement.executeUpdate() method, such as:<br>
     * <ul>
     * <li>Any DML (data manipulation language) command in which there is no data to return besides the update count
     * <li>DDL (data definition language) commands
     * <li>Stored procedures that return only one update count</ul>
     * <p>The commands are executed by executeBatch() in the order they were added.
     *
     * @throws SQLException if a database access error occurs
     */
    public void addBatch()
            throws
            SQLException {
        if (batch == null) {
            batch = new Vector();
        }

        // buildSql uses the parameters as they are now. They are not cleared afterwards, so the
        // next addBatch can change just some of them.
        resetResults();
        batch.addElement(buildSql());
    }


    public void addBatch(String sql)
            throws
            SQLException {
        if (batch == null) {
            batch = new Vector();
        }

        resetResults();

        // escapes
        if (escapeProcessing) {
            // Escapes are processed when the command is added, so a later setEscapeProcessing does
            // not affect it.
            sql = connection.nativeSQL(sql);
        }

        batch.addElement(connection.encodeString(sql));
    }

    /**
     * Cancels this Statement object by sending an attention packet to the server.<br>This method can be used by one thread to cancel a statement that is being executed by another thread.<br>
     *
     * @throws SQLException if a database access error occurs
     */
    public void cancel()
            throws
            SQLException {
        // Unlike sendBytes, this does not lock the connection. Another thread can therefore send
        // the attention packet while a command runs and its response is being read.
        try {
            out.write(TdsConnection.attentionPacket);
            out.flush();
        } catch (Throwable t) {
            throw TdsDriver.toSQLException(t);
        }
    }


    /**
     * Empties this Statement object's current list of SQL commands.<br>This method is used with the addBatch() method in batch statements.
     *
     * @throws SQLException if a database access error occurs
     */
    public void clearBatch()
            throws
            SQLException {
        if (batch != null)
            batch.removeAllElements();
    }


    /**
     * Remove all parameter information.
     *
     * @throws SQLException if a database access error occurs
     */
    public void clearParameters()
            throws
            SQLException {
        // Output values and their types are dropped too, so output parameters cannot be read after
        // this. storeParameter creates the vectors again.
        this.paramValues = null;
        this.paramTypes = null;
        this.paramModes = null;
        this.outputValues = null;
        this.outputTypes = null;
        this.outputScales = null;
    }


    /**
     * Clears all the warnings reported on this Statement object.<br>After a call to this method, the method getWarning will return null until a new warning is reported for this Statement.<br>
     *
     * @throws SQLException if a database access error occurs
     */
    public void clearWarnings()
            throws
            SQLException {
        this.warnings = null;
    }

    /**
     * Closes this statement.<br>This closes the ResultSets from the current result on.
     */
    public void close()
            throws
            SQLException {
        DriverManager.println("Statement.close");

        // close all open results
        if (results != null) {
            // Only results from the current index on are closed, because earlier ResultSets were
            // already closed by getMoreResults.
            for (int i = resultIndex; i < results.size(); i++) {
                Object result = results.elementAt(i);

                if (result instanceof ResultSet) {
                    ((ResultSet) result).close();
                }
            }
        }
    }

    /**
     * Sends the SQL code to the server and reads the results.
     *
     * @param sqlCode sql code in form of a byte array
     */
    void sendBytes(byte[] sqlCode)
            throws
            SQLException {
        // log it
        try {
            // A failure while logging is swallowed so it never stops the command from being sent.
            // The byte length is divided by charWidth; with a charWidth of 2, 20 bytes are decoded
            // as 10.
            if (DriverManager.getLogWriter() != null) {
                DriverManager.println(connection.decodeString(sqlCode, 0, sqlCode.length / connection.charWidth));
            }
        } catch (Throwable t) {
        }

        // send it
        synchronized (connection) {
            try {
                // set rowcount if it is value <> 0
                if (maxRows != 0) {
                    String rowCountSql = "SET ROWCOUNT " + maxRows;
                    connection.sendString((byte) 1, rowCountSql);

                    DriverManager.println(rowCountSql);
                    connection.readResponse(null, null, null);
                }

                try {
                    connection.sendPackets((byte) 1, sqlCode, 0, sqlCode.length);
                    connection.readResponse(this, null, null);
                    // resultIndex is set after the response has been read, so getResultSet and
                    // getUpdateCount start at the first result of this command.
                    resultIndex = 0;
                } finally {
                    // reset row count if it was not 0
                    if (maxRows != 0) {
                        String rowCountSql = "SET ROWCOUNT 0";
                        connection.sendString((byte) 1, rowCountSql);

                        DriverManager.println(rowCountSql);
                        connection.readResponse(null, null, null);
                    }
                }
            } catch (Throwable t) {
                throw TdsDriver.toSQLException(t);
            }
        }

        // results of a plain execution are forward only and read only
        if (results != null) {
            for (int i = 0; i < results.size(); i++) {
                Object result = results.elementAt(i);
                if (result instanceof TdsResultSet) {
                    ((TdsResultSet) result).concurrency = ResultSet.CONCUR_READ_ONLY;
                    ((TdsResultSet) result).resultType = ResultSet.TYPE_FORWARD_ONLY;
                }
            }
        }
    }


    /**
     * Executes any kind of SQL statement.<br>Some prepared statements return multiple results; the execute method handles these complex statements as well as the simpler form of statements handled by the methods executeQuery and executeUpdate.
     *
     * @return true if the first result is a ResultSet object; false if the first result is an update count or there are no results
     * @throws SQLException if a database access error occurs
     */
    public boolean execute()
            throws
            SQLException {
        resetResults();

        return executeBytesHasResult(buildSql());
    }

    /**
     * Executes any kind of SQL statement.<br>Some statements return multiple results; the execute method handles these complex statements as well as the simpler form of statements handled by the methods executeQuery and executeUpdate.
     *
     * @return true if the first result is a ResultSet object; false if the first result is an update count or there are no results
     * @throws SQLException if a database access error occurs
     */
    public boolean execute(String sql)
            throws
            SQLException {
        resetResults();

        if (escapeProcessing) {
            sql = connection.nativeSQL(sql);
        }

        return executeBytesHasResult(connection.encodeString(sql));
    }


    /**
     * Submits the batch of commands to the database for execution.<br>
     * The batch is emptied afterwards, even if a command fails.
     *
     * @return the update counts of the executed commands
     * @throws SQLException BatchUpdateException with the update counts collected so far if a command fails
     */
    public synchronized int[]
    executeBatch()
            throws
            SQLException {
        int[] rowCounts;

        // Returns null when addBatch was never called, and an empty array when the batch is empty.
        if (batch == null) {
            return null;
        }

        int batchCount = batch.size();
        if (batchCount == 0) {
            return new int[0];
        }

        Throwable ex = null;

        // Commands are sent one at a time, and each response is read before the next command goes
        // out. The first failure ends the loop, and the commands after it are not sent.
        try {
            for (int i = 0; i < batchCount; i++) {
                byte[] commandText = (byte[]) batch.elementAt(i);
                int l = commandText.length;
                // An empty command text is skipped and produces no update count.
                if (l > 0) {
                    // log it
                    try {
                        if (DriverManager.getLogWriter() != null) {
                            DriverManager.println(connection.decodeString(commandText, 0, commandText.length / connection.charWidth));
                        }
                    } catch (Throwable t) {
                    }

                    // now send it
                    synchronized (connection) {
                        connection.sendPackets((byte) 1, commandText, 0, l);
                        connection.readResponse(this, null, null);
                    }
                }
            }
        } catch (Throwable t) {
            ex = t;
        } finally {
            // The batch is cleared in finally. A batch that failed must be added again before it
            // can be retried.
            batch.removeAllElements();

            // return results
            rowCounts = new int[results == null ? 0 : results.size()];
            int cnt = 0;
            for (int i = 0; i < rowCounts.length; i++) {
                Object result = results.elementAt(i);

                if (result instanceof Number) {
                    rowCounts[cnt++] = ((Number) result).intValue();
                }
            }
        }

        // rethrow exception if present
        if (ex != null) {
            // A failure is rethrown as BatchUpdateException carrying the counts collected before
            // it. For an SQLException, the message, SQLState, vendor code and next exception are
            // kept.
            if (ex instanceof SQLException) {
                SQLException sqlex = (SQLException) ex;
                SQLException bue = new java.sql.BatchUpdateException(sqlex.getMessage(), sqlex.getSQLState(), sqlex.getErrorCode(), rowCounts);

                SQLException ex2 = sqlex.getNextException();
                if (ex2 != null) {
                    bue.setNextException(ex2);
                }

                throw bue;
            } else
                throw new BatchUpdateException(ex.toString(), rowCounts);
        }

        return rowCounts;
    }


    /**
     * Sends a command to DBMS and reads the results.<br>
     * Used by overloaded execute(String) and execute() methods.
     *
     * @param sqlCode sql code to be executed by DBMS
     * @return true if the first result is a ResultSet
     * @throws SQLException if a database access error occurs
     */
    boolean executeBytesHasResult(byte[] sqlCode)
            throws
            SQLException {
        sendBytes(sqlCode);

        // Only the first result is checked. An update count followed by a ResultSet returns false.
        if (getResultSet() != null) {
            return true;
        }

        return false;
    }


    /**
     * Executes the SQL query in this PreparedStatement object and returns the ResultSet generated by the query.<br>
     * A server cursor is used if the statement is scrollable, updatable or has a cursor name.
     *
     * @return
     * @throws SQLException
     */
    public ResultSet executeQuery()
            throws
            SQLException {
        resetResults();
        // Only a forward only, read only statement without a cursor name runs as plain SQL; every
        // other combination opens a server cursor. maxRows does not apply to cursors, because only
        // sendBytes sends SET ROWCOUNT.
        if (scrollType == ResultSet.TYPE_FORWARD_ONLY && concurrencyType == ResultSet.CONCUR_READ_ONLY && cursorName == null) {
            return executeForResultSet(buildSql());
        } else {
            return openCursor(buildSql());
        }
    }


    /**
     * Executes the given SQL statement, which returns a single ResultSet object.
     *
     * @param sql sql to execute
     * @return
     * @throws SQLException
     */
    public synchronized ResultSet executeQuery(String sql)
            throws
            SQLException {
        resetResults();
        // escapes
        if (escapeProcessing) {
            sql = connection.nativeSQL(sql);
        }

        if (scrollType == ResultSet.TYPE_FORWARD_ONLY && concurrencyType == ResultSet.CONCUR_READ_ONLY && cursorName == null) {
            return (TdsResultSet) executeForResultSet(connection.encodeString(sql));
        } else {
            return openCursor(connection.encodeString(sql));
        }
    }


    /**
     * Sends a command to DBMS and returns the first ResultSet of the results.
     *
     * @param sqlCode sql code to be executed by DBMS
     * @throws SQLException if a database access error occurs or the statement produces no result set.
     */
    synchronized ResultSet executeForResultSet(byte[] sqlCode)
            throws
            SQLException {

        sendBytes(sqlCode);

        // Update counts before the first ResultSet are skipped, with getMoreResults moving past
        // them. If none of the results is a ResultSet, an exception is thrown.
        do {
            // search for next result set
            ResultSet result = getResultSet();

            if (result != null)
                return result;

        } while (getMoreResults());

        throw new SQLException("[TDS Driver]" + "No result sets were produced by '" + connection.decodeString(sqlCode, 0, sqlCode.length / connection.charWidth) + "'");
    }


    /**
     * Opens a server cursor with sp_cursoropen.
     *
     * @param sqlCode sql code to be executed by DBMS
     * @throws SQLException if a database access error occurs or the scroll or concurrency type is invalid.
     */
    ResultSet openCursor(byte[] sqlCode)
            throws
            SQLException {
        // sp_cursoropen
        ByteArrayOutputStream buf = new ByteArrayOutputStream(256);
        try {
            // The request is a remote procedure call, sent as packet type 3, while plain SQL text
            // goes as type 1. After the name and two zero bytes come an empty output int, the
            // statement text, the scroll option, the concurrency option and another empty output
            // int.
            buf.write(encodeProcName("sp_cursoropen"));

            buf.write(0);
            buf.write(0);

            // INT_PARAM_PREFIX is an output intn with no value. The server fills in the output
            // values, and they are read from params below.
            buf.write(INT_PARAM_PREFIX);
            buf.write(encodeBytesParam(sqlCode));

            // Scroll and concurrency are sent as output ints, so the server can answer with the
            // options it actually used; the same codes are mapped back below. An unknown type
            // fails here, before anything is sent.
            switch (scrollType) {
                case ResultSet.TYPE_FORWARD_ONLY:
                    buf.write(encodeOutputInt(0x00000004));
                    break;
                case ResultSet.TYPE_SCROLL_INSENSITIVE:
                    buf.write(encodeOutputInt(0x00000008));
                    break;
                case ResultSet.TYPE_SCROLL_SENSITIVE:
                    buf.write(encodeOutputInt(0x00000001));
                    break;
                case 1006:
                    buf.write(encodeOutputInt(0x00000002));
                    break;
                default:
                    throw new SQLException("[TDS Driver]" + "Invalid Scroll Type: " + scrollType);
            }

            switch (concurrencyType) {
                case ResultSet.CONCUR_READ_ONLY:
                    buf.write(encodeOutputInt(0x00000001));
                    break;
                case ResultSet.CONCUR_UPDATABLE:
                    buf.write(encodeOutputInt(0x00000004));
                    break;
                case 1009:
                    buf.write(encodeOutputInt(0x00000002));
                    break;
                case 1010:
                    buf.write(encodeOutputInt(0x00000008));
                    break;
                default:
                    throw new SQLException("[TDS Driver]" + "Invalid Concurrency Type: " + concurrencyType);
            }

            buf.write(INT_PARAM_PREFIX);

            byte[] cmd = buf.toByteArray();

            Vector params;

            synchronized (connection) {
                // send command
                connection.sendPackets((byte) 3, cmd, 0, cmd.length);

                // read response
                params = new Vector();
                connection.readResponse(this, params, null);
            }

            // set the cursor handle and fetch modes
            TdsResultSet result = (TdsResultSet) getResultSet();
            // Entries 1, 2 and 3 of params are read as the cursor handle, the scroll option and
            // the concurrency option.
            result.cursorHandle = ((Number) params.elementAt(1)).intValue();

            // The returned codes decide the result's type and concurrency, which may differ from
            // what was requested. An unknown code keeps the requested value.
            int tmp = ((Number) params.elementAt(2)).intValue();
            switch (tmp) {
                case 1:
                    result.resultType = ResultSet.TYPE_SCROLL_SENSITIVE;
                    break;
                case 2:
                    result.resultType = 1006;
                    break;
                case 4:
                    result.resultType = ResultSet.TYPE_FORWARD_ONLY;
                    break;
                case 8:
                    result.resultType = ResultSet.TYPE_SCROLL_INSENSITIVE;
                    break;
                default:
                    result.resultType = this.scrollType;
            }

            tmp = ((Number) params.elementAt(3)).intValue();
            switch (tmp) {
                case 1:
                    result.concurrency = ResultSet.CONCUR_READ_ONLY;
                    break;
                case 2:
                    result.concurrency = 1009;
                    break;
                case 4:
                    result.concurrency = ResultSet.CONCUR_UPDATABLE;
                    break;
                case 8:
                    result.concurrency = 1010;
                    break;
                default:
                    result.concurrency = this.concurrencyType;
            }

            // fetchSize is copied, so later setFetchSize calls do not change this result.
            result.fetchSize = this.fetchSize;

            // set some cursor options
            if (cursorName != null) {
                ByteArrayOutputStream out = result.newCursorCommand("sp_cursoroption", 2);
                out.write(encodeInt(0x0002));
                out.write(encodeString(cursorName));
                result.sendCursorCommand(out);

                result.cursorName = cursorName;
            }

            return result;
        } catch (Throwable t) {
            throw TdsDriver.toSQLException(t);
        }
    }

    /**
     * Execute SQL INSERT, UPDATE or DELETE statement.<BR>Return value is number of affected records.
     *
     * @throws SQLException
     */
    public int executeUpdate()
            throws
            SQLException {
        resetResults();
        return executeForUpdateCount(buildSql());
    }


    /**
     * Executes a SQL INSERT, UPDATE or DELETE statement.
     */
    public int executeUpdate(String sql)
            throws
            SQLException {
        resetResults();

        if (escapeProcessing) {
            sql = connection.nativeSQL(sql);
        }

        return executeForUpdateCount(connection.encodeString(sql));
    }


    /**
     * Sends a command to DBMS and returns the update count, or 0 if there is none.<br>
     * Used by overloaded executeUpdate(String) and executeUpdate() methods.
     *
     * @throws SQLException if a database access error occurs
     */
    int executeForUpdateCount(byte[] sqlCode)
            throws
            SQLException {
        sendBytes(sqlCode);

        int uc = getUpdateCount();
        // -1, meaning no count or a ResultSet as the first result, is returned as 0.
        return uc < 0 ? 0 : uc;
    }

    /**
     * Not supported.
     *
     * @throws SQLException
     */
    public Array getArray(int i)
            throws
            SQLException {
        throw new SQLException("[TDS Driver]" + "Function not supported");
    }


    /**
     * Not supported.
     *
     * @throws SQLException
     */
    public BigDecimal getBigDecimal(int columnIndex)
            throws
            SQLException {
        throw new SQLException("[TDS Driver]" + "Function not supported");
    }


    /**
     * Gets the result of an SQL statement column as a java.sql.BigDecimal in the Java programming language.<br>It is deprecated in JDBC 2.0.
     *
     * @throws SQLException
     */
    public BigDecimal getBigDecimal(int index, int scale)
            throws
            SQLException {
        Number n = (Number) getObject(index);
        if (n == null) {
            return null;
        }

        BigDecimal bd;

        if (n instanceof BigDecimal) {
            bd = (BigDecimal) n;
        } else {
            // A number that is not a BigDecimal goes through double, so the scale of the result
            // comes from setScale, not from the value.
            bd = new BigDecimal(n.doubleValue());
        }

        // Rounding is half even: 2.5 at scale 0 gives 2, and 3.5 gives 4.
        if (bd.scale() != scale) {
            bd = bd.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
        }

        return bd;
    }


    /**
     * Gets an output parameter as a Blob object.
     *
     * @param columnIndex -- first column is 1, second is 2, ...
     * @return
     * @throws SQLException if a database access error occurs
     */
    public java.sql.Blob getBlob(int columnIndex)
            throws
            SQLException {
        return getLob(columnIndex, false);
    }

    /**
     * A column value can be retrieved as a boolean in the Java programming language.<BR>No exceptions are thrown if the type supports conversions.<BR>
     *
     * @param i the first column is 1, the second is 2...
     * @return the column value; if the value is SQL NULL, the result is false
     * @throws <CODE>SQLException</CODE> if a database access error occurs
     */
    public boolean getBoolean(int i)
            throws
            SQLException {
        // try to convert to a number then to boolean. If that is impossible try to convert from string
        try {
            return (getLong(i) != 0);
        } catch (NumberFormatException nfe) {
            // read value as string and interpret it as boolean
            Object value = getObject(i);
            // Only the first character counts: "true" and "T" give true, "false" and "yes" give
            // false. An empty string or a value that is not a string rethrows the original error.
            if (value instanceof String && ((String) value).length() > 0) {
                char ch = ((String) value).toLowerCase().charAt(0);
                return ch == 't' ? true : false;
            }
            throw TdsDriver.toSQLException(nfe);
        }
    }


    /**
     * A column value can be retrieved as a byte value in the Java programming language.
     *
     * @param i -- the first column is 1, the second is 2...
     * @return byte -- the column value; if the value is SQL NULL, the result is 0
     * @throws SQLException if a database access error occurs
     */
    public byte getByte(int i)
            throws
            SQLException {
        return (byte) getLong(i);
    }


    /**
     * Retrieves the value of a registered out parameter as a byte array.<BR>The output values are stored by setOutputValue().
     *
     * @param i first column is 1, second column is 2...
     * @return byte array containing the value of the returned column
     * @throws SQLException if the index is not a registered output parameter
     */
    public byte[] getBytes(int i)
            throws
            SQLException {
        // Only registered output parameters can be read. The value is the raw data the server
        // returned.
        if (i < 1 || i > outputValues.size() || paramModes.elementAt(i - 1) != OUTPUT_MARKER) {
            throw new SQLException("[TDS Driver]" + "invalid column " + i, "S1002", 0);
        }


        Object value = outputValues.elementAt(i - 1);
        // wasNull is set here, so every getter that reads through getBytes or getObject updates
        // it.
        wasNull = value == null;

        return (byte[]) value;
    }


    /**
     * Gets an output parameter as a Clob object.
     *
     * @param columnIndex first column is 1, second is 2, ...
     * @return
     * @throws SQLException if a database access error occurs
     */
    public java.sql.Clob getClob(int columnIndex)
            throws
            SQLException {
        return getLob(columnIndex, true);
    }


    /**
     * Retrieves the Connection object that produced this Statement object.
     *
     * @return the connection that produced this statement
     * @throws SQLException if a database access error occurs
     */
    public Connection getConnection()
            throws
            SQLException {
        return connection;
    }

    /**
     * Gets the result of an SQL statement column as a java.sql.Date in the Java programming language.
     *
     * @return
     * @throws SQLException if a database access error occurs
     */
    public java.sql.Date getDate(int columnIndex)
            throws
            SQLException {
        Object ts = getObject(columnIndex);
        if (ts == null) {
            return null;
        }

        // The converted output must be a Timestamp. The date part comes from the deprecated field
        // getters, which work in the default time zone.
        return new Date(((Timestamp) ts).getYear(), ((Timestamp) ts).getMonth(), ((Timestamp) ts).getDate());
    }


    /**
     * Not supported.
     *
     * @throws SQLException
     */
    public Date getDate(int i, Calendar cal)
            throws
            SQLException {
        throw new SQLException("[TDS Driver]" + "Function not supported");
    }


    /**
     * A column value can be retrieved as a double value in the Java programming language.
     *
     * @param i the first column is 1, the second is 2...
     * @return the column value; if the value is SQL NULL, the result is 0
     * @throws SQLException
     */
    public double getDouble(int i)
            throws
            SQLException {
        byte[] data = getBytes(i);
        // An empty byte array counts as SQL NULL, the same as null.
        if (wasNull = (data == null) || data.length == 0) {
            return 0d;
        }

        int type = ((Number) outputTypes.elementAt(i - 1)).intValue();
        long l;

        switch (type) {
            case TdsStatement.INTN_TYPE:                  // 0x26
            case TdsStatement.TINYINT_TYPE:               // 0x30
            case TdsStatement.BIT_TYPE:                   // 0x32
            case TdsStatement.SMALLINT_TYPE:              // 0x34
            case TdsStatement.INT_TYPE:                   // 0x38
            case TdsStatement.BITN_TYPE:                  // 0x68
                // Integer and bit types are stored little endian in as many bytes as the server
                // sent.
                return TdsConnection.readLittleEndian(data, 0, data.length);

            case TdsStatement.FLOAT4_TYPE:
            case TdsStatement.FLOAT8_TYPE:
            case TdsStatement.FLOATN_TYPE:
                l = TdsConnection.readLittleEndian(data, 0, data.length);
                // The float width comes from the data length, not from the type: 4 bytes are read
                // as float, 8 as double, and any other length throws.
                switch (data.length) {
                    case 4:
                        return Float.intBitsToFloat((int) l);

                    case 8:
                        return Double.longBitsToDouble(l);

                    default:
                        throw new SQLException("[TDS Driver]" + "Unknown float data type. length:" + data.length);
                }

            default:
                // Other types go through convertColumn. A result that is not a number is parsed as
                // text, and Double.valueOf throws NumberFormatException if the text is not
                // numeric.
                Object o = getObject(i);
                if (o instanceof Number) {
                    return ((Number) o).doubleValue();
                } else {
                    return Double.valueOf(o.toString()).doubleValue();
                }
        }
    }


    /**
     * Retrieves the direction for fetching rows from database tables that is the default for result sets generated from this Statement object.<br>
     * <p><B>TDS Driver</B> doesn't support this feature.  This method always returns ResultSet.FETCH_UNKNOWN.
     *
     * @throws SQLException if a database access error occurs
     */
    public int getFetchDirection()
            throws
            SQLException {
        return ResultSet.FETCH_UNKNOWN;
    }


    /**
     * Gets the number of result set rows that is the default fetch size for result sets generated from this Statement object.
     *
     * @throws SQLException if a database access error occurs
     */
    public int getFetchSize()
            throws
            SQLException {
        return fetchSize;
    }


    /**
     * A column value can be retrieved as a float value in the Java programming language.
     *
     * @param i the first column is 1, the second is 2...
     * @return Float --the column value; if the value is SQL NULL, the result is 0
     * @throws SQLException
     */
    public float getFloat(int i)
            throws
            SQLException {
        return (float) getDouble(i);
    }


    /**
     * Two lowercase hex digits per byte, high nibble first, with no 0x prefix: {0x0A, 0xFF} gives
     * "0aff".
     */
    static String toHexString(byte[] bytes) {
        StringBuffer hexString = new StringBuffer(2 * bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            byte currentByte = bytes[i];

            char ls = Character.forDigit(currentByte & 0x0f, 16);
            // The byte is sign extended to int before the shift, and the mask after the shift
            // still gives the right nibble. For 0xFF: 0xFFFFFFFF >>> 4 & 0x0f = 0xf.
            char ms = Character.forDigit((byte) currentByte >>> 4 & 0x0f, 16);

            hexString.append(ms);
            hexString.append(ls);
        }

        return new String(hexString);
    }


    /**
     * A column value can be retrieved as an int in the Java programming language.
     *
     * @param i the first column is 1, the second is 2...
     * @return integer The column value; if the value is SQL NULL, the result is 0.
     * @throws SQLException
     */
    public int getInt(int i)
            throws
            SQLException {
        // The narrowing cast keeps the low 32 bits and does no range check.
        return (int) getLong(i);
    }


    /**
     * Creates a LOB object from an output parameter.
     *
     * @param i
     * @param isClob
     * @return
     * @throws SQLException
     */
    private Lob getLob(int i, boolean isClob)
            throws
            SQLException {
        byte[] data = getBytes(i);
        if (data == null) {
            return null;
        }

        // The server type of the output value is passed to the Lob along with the data.
        Lob lob = new Lob(data, connection, isClob, ((Number) outputTypes.elementAt(i - 1)).intValue());
        return lob;
    }


    /**
     * A column value can be retrieved as a long in the Java programming language.
     *
     * @param i the first column is 1, the second is 2...
     * @return long integer The column value; if the value is SQL NULL, the result is 0.
     * @throws SQLException
     */
    public long getLong(int i)
            throws
            SQLException {
        byte[] data = getBytes(i);
        if (wasNull = (data == null) || data.length == 0) {
            return 0L;
        }

        int type = ((Number) outputTypes.elementAt(i - 1)).intValue();
        switch (type) {
            case TdsStatement.INTN_TYPE:     // 0x26
            case TdsStatement.TINYINT_TYPE:      // 0x30
            case TdsStatement.BIT_TYPE:          // 0x32
            case TdsStatement.SMALLINT_TYPE:  // 0x34
            case TdsStatement.INT_TYPE:          // 0x38
            case TdsStatement.BITN_TYPE:         // 0x68
                // A single byte is read unsigned, so a tinyint of 0xFF gives 255, not -1.
                if (data.length == 1) {
                    return data[0] & 0xff;
                } else {
                    return TdsConnection.readLittleEndian(data, 0, data.length);
                }

            case TdsStatement.FLOAT4_TYPE:
            case TdsStatement.FLOAT8_TYPE:
            case TdsStatement.FLOATN_TYPE:
                // Floating values are truncated toward zero: 2.9 gives 2, -2.9 gives -2.
                return (long) getDouble(i);

            default:
                Object o = getObject(i);
                if (o instanceof Number) {
                    return ((Number) o).longValue();
                } else {
                    // Long.parseLong throws NumberFormatException for text that is not an integer.
                    // getBoolean relies on this to fall back to reading text.
                    return Long.parseLong(o.toString());
                }
        }
    }


    /**
     * Gets the maximum size in bytes that may be returned for char and binary fields;
     * all other fields are unaffected.
     *
     * @return the current column size limit for char & binary data, zero means no limit
     * @throws SQLException if a database access error occurs
     */
    public int getMaxFieldSize()
            throws
            SQLException {
        return maxFieldSize;
    }


    /**
     * Gets the maximum number of rows that any ResultSet can produce.<br>Zero means there is no limit.
     *
     * @return the current maximum row limit; zero means unlimited
     * @throws SQLException
     */
    public int getMaxRows()
            throws
            SQLException {
        return maxRows;
    }


    /**
     * Not supported.<BR>Use getResultSet for metadata.
     *
     * @return
     * @throws SQLException
     */
    public ResultSetMetaData getMetaData()
            throws
            SQLException {
        throw new SQLException("[TDS Driver]" + "Function not supported");
    }


    /**
     * Moves to a Statement's next result.<BR>It returns true if there is a next result.<br>This method also implicitly closes any current ResultSet obtained with getResultSet.
     *
     * @return true if there is a next result; false if there are no more results
     * @throws SQLException if a database access error occurs
     */
    public boolean getMoreResults()
            throws
            SQLException {
        if (results == null)
            return false;

        // close current result
        if (results.size() > resultIndex) {
            Object result = results.elementAt(resultIndex);

            if (result instanceof ResultSet) {
                ((ResultSet) result).close();
            }
        }

        resultIndex++;

        if (results.size() > resultIndex) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Retrieves the value of a registered out parameter as an Object in the Java programming language.<br>If the value is a SQL NULL, the driver returns a Java null.<br>
     * <p>The value is converted according to the data type returned by the server.
     *
     * @param i the first column is 1, the second is 2, ...
     * @return A java.lang.Object holding the OUT parameter value.
     * @throws SQLException if the index is not a registered output parameter
     */
    public Object getObject(int i)
            throws
            SQLException {
        if (i < 1 || i > outputValues.size() || paramModes.elementAt(i - 1) != OUTPUT_MARKER) {
            throw new SQLException("[TDS Driver]" + "invalid column " + i, "S1002", 0);
        }

        Object value = outputValues.elementAt(i - 1);
        // The raw bytes are converted by the connection using the server type and scale that
        // setOutputValue stored.
        value = connection.convertColumn((byte[]) value, ((Number) outputTypes.elementAt(i - 1)).intValue(), ((Number) outputScales.elementAt(i - 1)).intValue());
        wasNull = value == null;

        return value;
    }


    /**
     * Not supported.
     *
     * @param i
     * @param map
     * @return
     * @throws SQLException
     */
    public Object getObject(int i, java.util.Map map)
            throws
            SQLException {
        throw new SQLException("[TDS Driver]" + "Function not supported");
    }


    /**
     * Gets the current query timeout limit in seconds.<br>There is only one query timeout for the whole statement.
     *
     * @throws SQLException
     */
    public int getQueryTimeout()
            throws
            SQLException {
        return queryTimeoutMs / 1000;
    }


    /**
     * Not supported.
     *
     * @param i
     * @return
     * @throws SQLException
     */
    public Ref getRef(int i)
            throws
            SQLException {
        throw new SQLException("[TDS Driver]" + "Function not supported");
    }


    /**
     * Gets the current result as a ResultSet.  It returns null if the result is an update count.
     *
     * @throws SQLException
     */
    public ResultSet getResultSet()
            throws
            SQLException {
        if (results == null || results.size() <= resultIndex)
            return null;

        Object o = results.elementAt(resultIndex);
        if (o instanceof ResultSet) {
            return (ResultSet) o;
        }

        return null;
    }


    /**
     * Retrieves the result set concurrency for ResultSet objects generated by this Statement object.
     *
     * @throws SQLException if a database access error occurs
     */
    public int getResultSetConcurrency()
            throws
            SQLException {
        return concurrencyType;
    }


    /**
     * Retrieves the result set type for ResultSet objects generated by this Statement object.
     *
     * @throws SQLException if a database access error occurs
     */
    public int getResultSetType()
            throws
            SQLException {
        return this.scrollType;
    }


    /**
     * A column value can be retrieved as a short in the Java programming language.
     *
     * @param i the first column is 1, the second is 2...
     * @return Short The column value; if the value is SQL NULL, the result is 0
     * @throws SQLException
     */
    public short getShort(int i)
            throws
            SQLException {
        return (short) getLong(i);
    }


    /**
     * Gets the value of a column in the current row as a string.
     *
     * @param i -- the first column is 1, the second is 2 ...
     * @return String -- the value; if the value is SQL NULL, the result is null;
     * @throws SQLException
     */
    public String getString(int i)
            throws
            SQLException {
        Object o = getObject(i);
        if (o == null) {
            return null;
        } else if (o instanceof String) {
            return (String) o;
        } else if (o instanceof Boolean) {
            // Booleans are shown as "1" or "0" to match SQL bit, and byte arrays as hex without a
            // prefix.
            return ((Boolean) o).booleanValue() ? "1" : "0";
        } else if (o instanceof byte[]) {
            return toHexString((byte[]) o);
        } else {
            return o.toString();
        }
    }


    /**
     * Gets the result of an SQL statement column as a java.sql.Time in the Java programming language.
     *
     * @return
     * @throws SQLException if a database access error occurs
     */
    public java.sql.Time getTime(int i)
            throws
            SQLException {

        Object ts = getObject(i);
        if (ts == null) {
            return null;
        }

        // Like getDate, this needs a Timestamp; only hours, minutes and seconds are kept.
        return new Time(((Timestamp) ts).getHours(), ((Timestamp) ts).getMinutes(), ((Timestamp) ts).getSeconds());
    }


    /**
     * Not supported.
     *
     * @param i
     * @param cal
     * @return
     * @throws SQLException
     */
    public Time getTime(int i, Calendar cal)
            throws
            SQLException {
        throw new SQLException("[TDS Driver]" + "Function not supported");
    }


    /**
     * A column value can be retrieved as a Timestamp object in the Java programming language.
     *
     * @param i the first column is 1, the second is 2...
     * @return
     * @throws SQLException
     */
    public java.sql.Timestamp getTimestamp(int i)
            throws
            SQLException {
        Object timestamp = getObject(i);

        // null passes through; any other converted type fails the cast.
        return (java.sql.Timestamp) timestamp;
    }


    /**
     * Not supported.
     *
     * @throws SQLException
     */
    public Timestamp getTimestamp(int i, Calendar cal)
            throws
            SQLException {
        throw new SQLException("[TDS Driver]" + "Function not supported");
    }


    /**
     * Maps a java.sql.Types code to the type name used in DECLARE. BIGINT, NUMERIC and DECIMAL
     * become numeric(28,scale). Character and binary types get 8000 on sql7 connections and 255
     * otherwise. Any other code throws.
     */
    private String getSqlTypeName(int type, int scale)
            throws
            SQLException {
        switch (type) {
            case Types.BIT:
                return "bit";
            case Types.TINYINT:
                return "tinyint";
            case Types.SMALLINT:
                return "smallint";
            case Types.INTEGER:
                return "int";
            case Types.BIGINT:
                return new StringBuffer("numeric(28,").append(scale).append(')').toString();
            case Types.REAL:
            case Types.FLOAT:
                return "real";

            case Types.DOUBLE:
                return "float";

            case Types.NUMERIC:
            case Types.DECIMAL:
                return new StringBuffer("numeric(28,").append(scale).append(')').toString();

            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return connection.sql7 ? "varbinary(8000)" : "varbinary(255)";

            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                return connection.sql7 ? "varchar(8000)" : "varchar(255)";

            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return "datetime";
        }
        throw new SQLException("[TDS Driver]" + "Unknown SQL TYPE:" + type);
    }


    /**
     * Gets the current result as an update count.
     * If the result is a ResultSet or there are no more results -1 is returned.
     *
     * @throws SQLException
     */
    public int getUpdateCount()
            throws
            SQLException {
        if (results == null || results.size() <= resultIndex)
            return -1;

        Object o = results.elementAt(resultIndex);
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }

        return -1;
    }


    /**
     * Gets the first warning reported by a call on this Statement.
     *
     * @throws SQLException
     */
    public SQLWarning getWarnings()
            throws
            SQLException {
        return warnings;
    }


    /**
     * @param query query text
     * @param c     search characters
     * @param from  search from offset
     * @return offset of c outside of quotes or -1 if not found.
     */
    int indexOfUnquoted(char query[], char c, int from) {
        // A quote opens a quoted section only when none is open, and closes it only if it matches
        // the opening character, so a double quote inside single quotes is literal. A doubled
        // quote, as in 'it''s', closes and reopens the section, which leaves the state right.
        int len = query.length;
        boolean inQuote = false;
        char quoteCh = ' ';

        if (from >= len) {
            return -1;
        }

        for (int i = from; i < len; i++) {
            char ch = query[i];
            switch (ch) {
                case '"':
                case '\'':
                    if (!inQuote) {
                        inQuote = true;
                        quoteCh = ch;
                    } else {
                        if (quoteCh == ch) {
                            inQuote = false;
                        }
                    }
                    break;
            }

            if (ch == c && !inQuote) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Clears any old results before a statement is executed.
     */
    private void resetResults() {
        // Called at the start of every execution and by addBatch. Results and output slots from
        // earlier runs are dropped here, not closed.
        results = null;
        resultIndex = 0;
        outputIndex = 0;
    }


    /**
     * If stored procedures have OUTPUT parameters this methods has to be called for each parameter which is an OUTPUT parameter.<br>This is done to inform the JDBC driver about the column type of each OUTPUT parameter.
     *
     * @param parameterIndex the first parameter is 1, the second is 2,..
     * @param sqlType        SQL type identifier; see java.sql.Types
     * @throws SQLException if the SQL type is not supported
     */
    public void registerOutParameter(int parameterIndex, int sqlType)
            throws
            SQLException {
        // Scale 4 is the default when none is given; it only affects the numeric declarations.
        registerOutParameter(parameterIndex, sqlType, 4);
    }


    /**
     * If stored procedures have OUTPUT parameters this methods has to be called for each parameter which is an OUTPUT parameter.<br>This is done to inform the JDBC driver about the column type of each OUTPUT parameter.
     *
     * @param parameterIndex the first parameter is 1, the second is 2,...
     * @param sqlType        SQL type identifier; see java.sql.Types
     * @param scale          the desired number of digits to the right of the decimal point.<br>It must be greater than or equal to zero
     * @throws SQLException if the SQL type is not supported
     */
    public void registerOutParameter(int parameterIndex, int sqlType, int scale)
            throws
            SQLException {
        // Stores only the type and the OUTPUT mode. Any input value comes from a separate setXxx
        // call on the same index.
        storeParameter(parameterIndex, null, getSqlTypeName(sqlType, scale), true);
    }


    /**
     * Not supported.
     *
     * @param i        the first parameter is 1, the second is 2,..
     * @param sqlType  SQL type identifier; see java.sql.Types
     * @param typeName the fully qualified SQL type name of the OUT parameter
     * @throws SQLException always
     */
    public void registerOutParameter(int i, int sqlType, String typeName)
            throws
            SQLException {
        throw new SQLException("[TDS Driver]" + "Function not supported");
    }


    /**
     * Not supported.
     *
     * @param i
     * @param x
     * @throws SQLException
     */
    public void setArray(int i, Array x)
            throws
            SQLException {
        throw new SQLException("[TDS Driver]" + "Function not supported");
    }


    /**
     * Sets a SQL text parameter to a Stream.<br>All of the stream is written to the database.
     *
     * @param paramNr    the first parameter is 1, the next is 2
     * @param x          the whole parameter
     * @param paramCount the stream length
     * @throws SQLException
     */
    public void setAsciiStream(int paramNr, java.io.InputStream x, int paramCount)
            throws
            SQLException {
        try {
            StringBuffer buf = new StringBuffer(paramCount + 16);
            char c;

            buf.append('\'');

            // Exactly paramCount reads are made. Each byte becomes one char with no charset
            // decoding, and each single quote is doubled.
            for (int i = 0; i < paramCount; i++) {
                buf.append(c = (char) x.read());

                if (c == '\'') {
                    buf.append('\'');
                }
            }

            buf.append('\'');

            setParameter(paramNr, new String(buf), null);
        } catch (Throwable t) {
            throw TdsDriver.toSQLException(t);
        }
    }


    /**
     * Sets a SQL numeric parameter.
     *
     * @param index the first parameter is 1, the next is 2, ..
     * @param x     the java.lang.BigDecimal number
     * @throws SQLException if a database access error occurs
     */
    public void setBigDecimal(int index, BigDecimal x)
            throws
            SQLException {
        // The declared scale follows the value, so 12.50 is declared numeric(28,2). A null value
        // uses scale 4 and is assigned the literal null. Because a type is given, buildSql
        // declares a variable for it.
        int scale = 4;

        if (x != null) {
            scale = x.scale();
        }

        setParameter(index, String.valueOf(x), new StringBuffer("numeric(28,").append(scale).append(")").toString());
    }


    /**
     * Sets a SQL binary parameter to a Stream.
     *
     * @param paramNr    the first parameter is 1, the second is 2, ...
     * @param x          the whole parameter
     * @param paramCount the stream length
     * @throws SQLException if a database access error occurs
     */
    public void setBinaryStream(int paramNr, java.io.InputStream x, int paramCount)
            throws
            SQLException {
        try {
            StringBuffer buf = new StringBuffer(2 * paramCount + 2);
            byte c;

            // Written as an unquoted hex literal, two digits per byte, high nibble first: bytes
            // 0x01 0xAB give 0x01ab.
            buf.append("0x");

            for (int i = 0; i < paramCount; i++) {
                c = (byte) x.read();

                char ls = Character.forDigit(c & 0x0f, 16);
                char ms = Character.forDigit((byte) c >>> 4 & 0x0f, 16);

                buf.append(ms);
                buf.append(ls);
            }

            setParameter(paramNr, new String(buf), null);
        } catch (Throwable t) {
            throw TdsDriver.toSQLException(t);
        }
    }


    /**
     * Sets a Blob parameter by reading its binary stream.
     *
     * @param i
     * @param x
     * @throws SQLException
     */
    public void setBlob(int i, Blob x)
            throws
            SQLException {
        setBinaryStream(i, x.getBinaryStream(), (int) x.length());
    }


    /**
     * Sets the designated parameter to a Java boolean value.
     *
     * @param pos    -- the first parameter is 1, the second is 2, ...
     * @param x      -- the parameter value
     * @throws java.sql.SQLException if a database access error occurs
     */
    public void setBoolean(int pos, boolean x)
            throws
            SQLException {
        setParameter(pos, String.valueOf(x ? 1 : 0), null);
    }


    /**
     * Sets the designated parameter to a Java byte value.
     *
     * @param index -- the first parameter is 1, the second is 2, ...
     * @param x     -- the parameter value
     * @throws java.sql.SQLException if a database access error occurs
     */
    public void setByte(int index, byte x)
            throws
            SQLException {
        setParameter(index, String.valueOf(x), null);
    }


    /**
     * Sets the designated parameter to a Java byte[] value.<BR>The value is sent as a hexadecimal literal.
     *
     * @param pos  the first parameter is 1, the second is 2, ...
     * @param data the raw byte array
     * @throws SQLException if a database access error occurs
     */
    public void setBytes(int pos, byte[] data)
            throws
            SQLException {
        try {
            setParameter(pos, toHexLiteral(data), null);
        } catch (Throwable t) {
            throw TdsDriver.toSQLException(t);
        }
    }


    /**
     * Sets a SQL character parameter to a Stream.
     *
     * @param paramNr    the first parameter is 1, the second is 2, ...
     * @param x          the whole parameter
     * @param paramCount the stream length
     * @throws SQLException
     */
    public void setCharacterStream(int paramNr, java.io.Reader x, int paramCount)
            throws
            SQLException {
        try {
            StringBuffer buf = new StringBuffer(paramCount + 16);
            char c;

            buf.append('\'');

            // Reads exactly paramCount characters and doubles each single quote. Unlike setObject,
            // no N prefix is added.
            for (int i = 0; i < paramCount; i++) {
                buf.append(c = (char) x.read());

                if (c == '\'') {
                    buf.append('\'');
                }
            }

            buf.append('\'');

            setParameter(paramNr, new String(buf), null);
        } catch (Throwable t) {
            throw TdsDriver.toSQLException(t);
        }
    }


    /**
     * Sets a SQL CLOB value for a designated parameter in the Java programming language.
     *
     * @throws SQLException
     */
    public void setClob(int i, Clob x)
            throws
            SQLException {
        setAsciiStream(i, x.getAsciiStream(), (int) x.length());
    }

    /**
     * Defines the SQL cursor name that will be used by subsequent Statement execute methods.<br>
     * If a cursor name is set, queries are executed with a server cursor that gets this name.
     *
     * @param name new cursor name
     * @throws SQLException
     */
    public void setCursorName(String name)
            throws
            SQLException {
        // A non-null name sends every later executeQuery through a server cursor.
        cursorName = name;
    }


    /**
     * Sets the designated parameter to a java.sql.Date value.
     *
     * @param i
     * @param x
     * @throws SQLException
     */
    public void setDate(int i, Date x)
            throws
            SQLException {
        setObject(i, x, Types.DATE);
    }


    /**
     * Not supported.
     *
     * @param i
     * @param x
     * @param cal
     * @throws SQLException
     */
    public void setDate(int i, Date x, Calendar cal)
            throws
            SQLException {
        throw new SQLException("[TDS Driver]" + "Function not supported");
    }


    /**
     * Sets the designated parameter to a Java double value.
     *
     * @throws SQLException
     */
    public void setDouble(int pos, double x)
            throws
            SQLException {
        // String.valueOf may give exponent form such as 1.0E10, which is inserted as it is.
        setParameter(pos, String.valueOf(x), null);
    }


    /**
     * If escape scanning is on (the default) the driver will scan for escape syntax and do escape substitution before sending to the database.
     *
     * @param enable -- true to enable; false to disable
     * @throws java.sql.SQLException if a database access error occurs
     */
    public void setEscapeProcessing(boolean enable)
            throws
            SQLException {
        // Read when SQL text is passed in or added to the batch. The prepared text in sql is not
        // run through nativeSQL by buildSql.
        escapeProcessing = enable;
    }


    /**
     * Not supported.
     *
     * @param direction
     * @throws SQLException
     */
    public void setFetchDirection(int direction)
            throws
            SQLException {
        // do nothing
    }


    /**
     * Sets the number of result set rows that is the default fetch size for result sets generated from this Statement object.
     *
     * @param rows the number of rows to fetch
     * @throws SQLException if a database access error occurs
     */
    public void setFetchSize(int rows)
            throws
            SQLException {
        // Not checked. The value is passed to cursor result sets when they are opened.
        fetchSize = rows;
    }


    /**
     * Sets the designated parameter to a Java float value.
     *
     * @param i
     * @param x
     * @throws java.sql.SQLException if a database access error occurs
     */
    public void setFloat(int i, float x)
            throws
            SQLException {
        setParameter(i, String.valueOf(x), null);
    }


    /**
     * Sets the designated parameter to a Java int value.
     *
     * @param index
     * @param value
     * @throws java.sql.SQLException if a database access error occurs
     */
    public void setInt(int index, int value)
            throws
            SQLException {
        setParameter(index, String.valueOf(value), null);
    }


    /**
     * Sets the designated parameter to a Java long value.
     *
     * @param pos   -- the first parameter is 1, the second is 2,
     * @param value -- the parameter value
     * @throws java.sql.SQLException if a database access error occurs
     */
    public void setLong(int pos, long value)
            throws
            SQLException {
        setParameter(pos, String.valueOf(value), null);
    }


    /**
     * Sets the limit for the maximum number of bytes in a column to a given number of bytes.<br>This applies only to binary and character columns.<br>
     * <p>The limit is sent to the server with SET TEXTSIZE.
     *
     * @param max new max field size in bytes.  zero means unlimited.
     * @throws SQLException if a database access error occurs
     */
    public void setMaxFieldSize(int max)
            throws
            SQLException {
        maxFieldSize = max;

        // implement by setting TEXTSIZE
        if (max == 0) {
            max = Integer.MAX_VALUE;                   // assume 2GB max if 0 is specified (to 'unlimited')
        }
        // Runs right away through execute, which also drops the statement's current results. Zero
        // is sent as Integer.MAX_VALUE, 2147483647.
        execute("SET TEXTSIZE " + max);
    }


    /**
     * Sets the limit for the maximum number of rows that a ResultSet can contain.
     *
     * @param max
     * @throws SQLException
     */
    public void setMaxRows(int max)
            throws
            SQLException {
        // Only stored here; sendBytes applies it to each plain execution with SET ROWCOUNT.
        maxRows = max;
    }


    /**
     * Sets the designated parameter to SQL NULL.
     *
     * @param paramId  the first parameter is 1, the second is 2, ...
     * @param sqlType  SQL type code defined by java.sql.Types
     * @throws SQLException if a database access error occurs
     */
    public void setNull(int paramId, int sqlType)
            throws
            SQLException {
        // sqlType is not used: null is written as a literal, and no variable is declared for it.
        setTypedParameter(paramId, "null", sqlType, false);
    }


    /**
     * Not supported.
     *
     * @param i       -- the first parameter is 1, the second is 2, ...
     * @param type    -- SQL type code defined by java.sql.Types
     * @param typname -- the fully qualified name of an SQL user defined type
     * @throws java.sql.SQLException always
     */
    public void setNull(int i, int type, String typname)
            throws
            SQLException {
        throw new SQLException("[TDS Driver]" + "Function not supported");
    }


    /**
     * Sets the value of a parameter using an object.
     *
     * @param paramId the first parameter is 1, the next is 2
     * @param x       value
     * @throws SQLException
     */
    public void setObject(int paramId, Object x)
            throws
            SQLException {
        try {
            // On sql7 connections strings get the N prefix so they are sent as Unicode literals.
            if (x instanceof String) {
                String nPrefix = connection.sql7 ? "N" : "";
                setTypedParameter(paramId, nPrefix + '\'' + escapeQuotes(x) + '\'', Types.VARCHAR, false);
            } else if (x instanceof Double) {
                setTypedParameter(paramId, String.valueOf(x), Types.DOUBLE, false);
            } else if (x instanceof Float) {
                setTypedParameter(paramId, String.valueOf(x), Types.FLOAT, false);
            } else if (x instanceof Integer || x instanceof Long || x instanceof java.math.BigInteger) {
                setTypedParameter(paramId, String.valueOf(x), Types.INTEGER, false);
            } else if (x instanceof Short) {
                setTypedParameter(paramId, String.valueOf(x), Types.SMALLINT, false);
            } else if (x instanceof Byte) {
                setTypedParameter(paramId, String.valueOf(x), Types.TINYINT, false);
            } else if (x instanceof Timestamp || x instanceof Date || x instanceof Time) {
                setObject(paramId, x, Types.TIMESTAMP);
            } else if (x instanceof Boolean) {
                setObject(paramId, x, Types.BIT);
            } else if (x instanceof BigDecimal) {
                setBigDecimal(paramId, (BigDecimal) x);
            } else if (x instanceof java.util.Date) {
                setObject(paramId, new Timestamp(((java.util.Date) x).getTime()), Types.TIMESTAMP);
            } else if (x == null) {
                // null is written as the SQL keyword null.
                setParameter(paramId, "null", null);
            } else if (x instanceof byte[]) {
                setBytes(paramId, (byte[]) x);
            } else if (x instanceof InputStream) {
                // available() is used as the length, so only the bytes available without blocking
                // are sent.
                setBinaryStream(paramId, (InputStream) x, ((InputStream) x).available());
            } else
                throw new SQLException("[TDS Driver]" + "Driver does not support this function. setObject(" + paramId + ',' + x.getClass() + ')', "IM001");
        } catch (Throwable t) {
            throw TdsDriver.toSQLException(t);
        }
    }


    /**
     * Sets the value of the designated parameter with the given object and target SQL type.
     * Character types are sent as quoted strings, date and time types as quoted date strings,
     * binary types as hexadecimal literals and everything else as the string value of the object.
     *
     * @param paramNr  The first parameter is 1, the second is 2,...
     * @param value    The object containing the input paramter value
     * @param sqlType  the SQL type (as defined in java.sql.Types) to be sent to the database
     * @throws SQLException if a database access error occurs
     */
    public void setObject(int paramNr, Object value, int sqlType) throws SQLException
    {
        try {
            String val;

            if( DriverManager.getLogWriter()!=null && value != null)
                DriverManager.println(new StringBuffer().append("setObject:").append(paramNr).append(',').append(value.getClass().getName()).append(',').append(sqlType).toString());

            switch( sqlType ) {
                case -150:
                    // type chosen from the value's class
                    setObject( paramNr, value );
                    return;

                case -11:
                case -10:
                case -9:
                case -8:
                case Types.LONGVARCHAR:
                case Types.CHAR:
                case Types.VARCHAR:
                    val = ( value==null ? "null" : (connection.sql7?"N":"") + '\''+escapeQuotes(value)+'\'' );
                    break;

                case Types.BIT:
                    Boolean b;
                    // A value that is not a Boolean must be a String. new Boolean(String) is true
                    // only for "true" in any case, so "1" or "yes" give 0, and null gives 0 as
                    // well.
                    if (value instanceof Boolean)
                        b = (Boolean)value;
                    else
                        b = new Boolean((String)value);

                    val = b.booleanValue() ? "1" : "0";
                    break;

                case Types.TIME:
                case Types.TIMESTAMP:
                case Types.DATE:
                    val = ( value==null ? "null" : '\'' + escapeQuotes(TdsConnection.shortenName(value.toString())) + '\'' );
                    break;

                case Types.TINYINT:
                case Types.SMALLINT:
                case Types.INTEGER:
                case Types.BIGINT:
                case Types.REAL:
                case Types.FLOAT:
                case Types.DOUBLE:
                    // Numbers are inserted unquoted, so numericLiteral rejects anything BigDecimal
                    // cannot parse.
                    val = numericLiteral(value);
                    break;

                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                    // Streams and byte arrays become hex literals. Other values are wrapped in
                    // Convert(varbinary, '...'), which setTypedParameter then declares as a
                    // varbinary variable.
                    if( value instanceof java.io.InputStream ) {
                        setBinaryStream( paramNr, (InputStream)value, ((InputStream)value).available() );
                        return;
                    }
                    else if( value instanceof byte[] ) {
                        setBytes( paramNr, (byte[])value );
                        return;
                    }

                    val = ( value==null ? "null" : "Convert( varbinary, " + (connection.sql7?"N":"") + '\''+escapeQuotes(value) + "')" );
                    break;

                default:
                    val = numericLiteral(value);
                    break;
            }

            // outputParam is false; setObject never marks a parameter as OUTPUT, which is left to
            // registerOutParameter.
            setTypedParameter( paramNr, val, sqlType, false );
        } catch ( Throwable t ) {
            throw TdsDriver.toSQLException(t);
        } // catch
    } // setObject


    /**
     * Returns the SQL text of a value that is written unquoted; it must be null or a number.
     */
    private static String numericLiteral(Object value)
            throws
            SQLException {
        if (value == null) {
            return "null";
        }
        // The value is trimmed and must parse as a BigDecimal: " 42 " gives "42", "1e3" stays
        // "1e3", and "12abc" throws.
        String s = String.valueOf(value).trim();
        try {
            new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw new SQLException("[TDS Driver]" + "Invalid numeric value: " + s);
        }
        return s;
    }


    /**
     * Sets the value of the designated parameter with the given object and target SQL type.
     * The scale is ignored.
     *
     * @param paramNr  The first parameter is 1, the second is 2,...
     * @param value    The object containing the input paramter value
     * @param sqlType  the SQL type (as defined in java.sql.Types) to be sent to the database
     * @param argScale ignored
     * @throws SQLException if a database access error occurs
     */
    public void setObject(int paramNr, Object value, int sqlType, int argScale)
            throws
            SQLException {
        setObject(paramNr, value, sqlType);
    }


    /**
     * Stores an output value returned by the server in the next output parameter slot.
     *
     * @param value   the raw value
     * @param sqlType the TDS data type of the value
     * @param scale   the scale of the value
     * @throws SQLException if there are more output values than output parameters
     */
    void setOutputValue(Object value, int sqlType, int scale)
            throws
            SQLException {
        if (paramModes == null)
            return;        // not a callablestatement; do nothing

        // Output values arrive in parameter order and fill the OUTPUT slots from outputIndex on,
        // skipping input parameters. resetResults sets outputIndex to 0 before each execution, and
        // setReturnValue moves it to 1.
        while (outputIndex < paramModes.size()) {
            if (paramModes.elementAt(outputIndex) == OUTPUT_MARKER) {
                outputValues.setElementAt(value, outputIndex);
                outputTypes.setElementAt(new Integer(sqlType), outputIndex);
                outputScales.setElementAt(new Integer(scale), outputIndex++);
                return;
            }
            outputIndex++;
        }

        // It is an error if the server sends more values than there are OUTPUT slots left.
        throw new SQLException("[TDS Driver]" + "Too many output values from server.");
    }


    void setReturnValue(Object value)
            throws
            SQLException {
        // The return value always goes to slot 0 as an int with scale 0, and output parameters are
        // filled from slot 1 on. outputValues must already hold an entry, so parameter 1 has to be
        // set or registered first.
        outputValues.setElementAt(value, 0);
        outputTypes.setElementAt(INT_TYPE_VALUE, 0);
        outputScales.setElementAt(ZERO_VALUE, 0);
        outputIndex = 1;
    }


    private void setTypedParameter(int paramId, String param, int sqlType, boolean outputParam)
            throws SQLException {
        // A variable is declared only for output parameters and for Convert(...) expressions.
        // Every other value is written straight into the SQL text, and its sqlType is not used.
        if (outputParam || param != null && param.startsWith("Convert"))
            storeParameter(paramId, param, getSqlTypeName(sqlType, 0), outputParam);
        else
            storeParameter(paramId, param, null, outputParam);
    }


    private void setParameter(int index, String param, String type)
    {
        storeParameter( index, param, type, false );
    }


    private void storeParameter(int index, String param, String type, boolean outputMode)
    {
        if (paramValues == null)
            paramValues = new java.util.Vector();

        if (paramTypes == null)
            paramTypes = new java.util.Vector();

        if (paramModes == null)
            paramModes = new java.util.Vector();

        if (outputValues == null)
            outputValues = new java.util.Vector();

        if (outputTypes == null)
            outputTypes = new java.util.Vector();

        if (outputScales == null)
            outputScales = new java.util.Vector();

        // All six vectors are padded to the same length so that index - 1 is valid in each of
        // them. Slots not yet set hold null, and paramModes holds "" so that buildSql can append
        // the mode of any parameter without a null check.
        while (paramValues.size() < index)
            paramValues.addElement(null);
        while (paramTypes.size() < index)
            paramTypes.addElement(null);
        while (paramModes.size() < index)
            paramModes.addElement("");
        while (outputValues.size() < index)
            outputValues.addElement(null);
        while (outputTypes.size() < index)
            outputTypes.addElement(null);
        while (outputScales.size() < index)
            outputScales.addElement(null);

        // A null param or type leaves the earlier entry in place. So registerOutParameter and a
        // setXxx call on the same index keep both the declared type and the value, in either
        // order.
        if (param != null)
            paramValues.setElementAt(param, index - 1);

        if (type != null)
            paramTypes.setElementAt(type, index - 1);

        // The constant itself is stored, not an equal string, because getBytes, getObject and
        // setOutputValue test the mode with == against OUTPUT_MARKER. Once set, the mode stays
        // OUTPUT until clearParameters; storeParameter never sets it back to "".
        if (outputMode)
            paramModes.setElementAt(OUTPUT_MARKER, index - 1);
    }


    /**
     * Sets the delay of the query timeout to limit how long a statement will wait for its ResultSet The timeout must not be negative.
     *
     * @param delaySeconds
     * @throws SQLException
     */
    public void setQueryTimeout(int delaySeconds)
            throws
            SQLException {
        // Stored in milliseconds, and getQueryTimeout divides by 1000, so 1500 ms reads back as 1.
        // Seconds above 2147483 do not fit in an int once multiplied.
        queryTimeoutMs = delaySeconds * 1000;
    }


    /**
     * Not supported.
     *
     * @param i
     * @param x
     * @throws SQLException
     */
    public void setRef(int i, Ref x)
            throws
            SQLException {
        throw new SQLException("[TDS Driver]" + "Function not supported");
    }


    /**
     * Sets the designated parameter to a Java short value.
     *
     * @param pos   -- the first parameter is 1, the second is 2,
     * @param value -- the parameter value
     * @throws java.sql.SQLException if a database access error occurs
     */
    public void setShort(int pos, short value)
            throws
            SQLException {
        setParameter(pos, String.valueOf(value), null);
    }


    /**
     * Sets the designated parameter with a Java String value.<br>
     * The value is sent as a quoted string.
     *
     * @param paramNr - the first parameter is 1, the second is 2, ...
     * @param value   - the parameter value
     * @throws SQLException if a database access error occurs
     */
    public void setString(int paramNr, String value)
            throws
            SQLException {
        setObject(paramNr, value, Types.VARCHAR);

    } // setString


    /**
     * Sets the designated parameter to a java.sql.Time value.
     *
     * @param i
     * @param x
     * @throws SQLException
     */
    public void setTime(int i, Time x)
            throws
            SQLException {
        setObject(i, x, Types.TIME);
    }


    /**
     * Not supported.
     *
     * @param i
     * @param x
     * @param cal
     * @throws SQLException
     */
    public void setTime(int i, Time x, Calendar cal)
            throws
            SQLException {
        throw new SQLException("[TDS Driver]" + "Function not supported");
    }


    /**
     * Sets the designated parameter to a Java Timestamp value.
     *
     * @param pos        - the first parameter is 1, the second is 2, ...
     * @param ts         - the parameter value
     */
    public void setTimestamp(int pos, Timestamp ts)
            throws
            SQLException {
        setObject(pos, ts, Types.TIMESTAMP);
    }


    /**
     * Not supported.
     *
     * @param i
     * @param x
     * @param cal
     * @throws SQLException
     */
    public void setTimestamp(int i, Timestamp x, Calendar cal)
            throws
            SQLException {
        throw new SQLException("[TDS Driver]" + "Function not supported");
    }


    /**
     * Sets a parameter from a stream of UNICODE characters.
     * <p>
     * Each character is read as two bytes, the most significant byte first.
     * The string is built before sending to the database.
     *
     * @param paramNr    the first parameter is 1, the second is 2, ...
     * @param x          the parameter vaue
     * @param paramCount the length of the stream in bytes
     * @throws SQLException if a database access error occurs
     */

    public void setUnicodeStream(int paramNr, java.io.InputStream x, int paramCount)
            throws
            SQLException {
        StringBuffer buf = new StringBuffer(paramCount);
        char c;
        // Get the data
        try {
            buf.append('\'');
            // paramCount is in bytes, and each char takes two, big endian. An odd trailing byte is
            // not read; 0x00 0x41 gives 'A'.
            paramCount /= 2;
            for (int i = 0; i < paramCount; i++) {
                int bbyte1 = (x.read() & 0x00FF) << 8;
                int bbyte2 = x.read() & 0x00FF;
                c = (char) ((char) bbyte1 | bbyte2);
                buf.append(c);
                if (c == '\'') {
                    buf.append(c);
                }
            }
            buf.append('\'');
        } // try
        catch (Throwable t) {
            throw TdsDriver.toSQLException(t);
        }

        setParameter(paramNr, buf.toString(), null);
    }

    /**
     * Converts a byte array into a SQL binary literal.
     *
     * @param bytes
     * @return
     */
    static String toHexLiteral(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }

        StringBuffer hexString = new StringBuffer(2 * bytes.length + 2);
        hexString.append("0x");
        for (int i = 0; i < bytes.length; i++) {
            byte currentByte = bytes[i];

            char ls = Character.forDigit(currentByte & 0x0f, 16);
            char ms = Character.forDigit((byte) currentByte >>> 4 & 0x0f, 16);

            hexString.append(ms);
            hexString.append(ls);
        }

        return new String(hexString);
    }


    /**
     * Doubles every single quote so the value can sit inside a '...' literal. Example: it's
     * becomes it''s. null becomes the text "null" through String.valueOf.
     */
    String escapeQuotes(Object ox) {
        String n = String.valueOf(ox);
        int p = n.indexOf('\'');

        if (p<0) // save the overhead if no quotes contained in input string
            return n;
        else {
            char src[];
            int s = 0;

            src = new char[n.length()];
            n.getChars(0,n.length(),src,0);
            StringBuffer nn = new StringBuffer(src.length + 16);
            do {
                // Copies up to and including the quote at p. s is then set to p, not p + 1, so the
                // next copy starts with the same quote and writes it a second time.
                nn.append(src, s, p - s + 1);
                s = p;
                p = n.indexOf('\'',s+1);
            }while (p>=0);

            // Copies the tail after the last quote, starting with that quote.
            if( s<src.length )
                nn.append(src,s,src.length-s);

            return new String(nn);
        }
    }


    /**
     * Builds an SQL command from the sql string plus information about the parameters.
     *
     * @return sql string which can be sent to the server
     * @throws SQLException if the number of parameters is wrong
     */
    private byte[] buildSql()
            throws
            SQLException {
        try {
            //build the command which can be sent to the server
            if (paramValues != null && paramTypes != null) {
                StringBuffer buf = new StringBuffer(256);

                // write declare statements and assigns for parameters
                for (int i = 0; i < paramTypes.size(); i++) {
                    String decl = (String) paramTypes.elementAt(i);
                    if (decl != null && decl.length() > 0) {
                        // DECLARE @PAR1 int
                        buf.append("DECLARE @PAR").append(i + 1).append(' ').append(decl).append('\n');
                        // SELECT @PAR1 = 7
                        if (paramValues.elementAt(i) != null) {
                            // A registered output parameter without a value gets only the DECLARE,
                            // so the server variable starts as NULL.
                            buf.append("SELECT @PAR").append(i + 1).append(" = ").append(paramValues.elementAt(i)).append('\n');
                        }
                    }
                }

                // write sql replacing parameters with @PARx
                int pos = 0;

                // A '?' inside single or double quotes is literal text and is not taken as a
                // parameter.
                char query[] = sql.toCharArray();
                int p2 = indexOfUnquoted(query, '?', pos);
                int par = 0;

                try {
                    // par counts the '?' markers, and each one takes the next entry of paramTypes,
                    // paramValues and paramModes. The vectors must therefore hold at least as many
                    // entries as there are markers.
                    for (; p2 >= 0; p2 = indexOfUnquoted(query, '?', pos), par++) {
                        String decl = (String) paramTypes.elementAt(par);

                        // write the sql text up to the '?'
                        buf.append(sql.substring(pos, p2));
                        pos = p2 + 1;

                        // reference the declared variable
                        if (decl != null && decl.length() > 0) {
                            buf.append("@PAR").append(par + 1);

                            // on a prepared statement the first parameter gets no mode suffix
                            if (par > 0 || !prepared)
                                buf.append(paramModes.elementAt(par));
                        } else {
                            // use value directly in SQL
                            buf.append(paramValues.elementAt(par));
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    // Vector.elementAt throws ArrayIndexOutOfBoundsException when there are more
                    // markers than stored parameters. That is reported as a wrong parameter count.
                    throw new SQLException("[TDS Driver]" + "Wrong number of parameters");
                }

                // write sql text after last parameter
                buf.append(sql.substring(pos, sql.length()));

                return connection.encodeString(new String(buf));
            } else
                return connection.encodeString(sql);							// no Params, just send the query
        } catch (Throwable t) {
            throw TdsDriver.toSQLException(t);
        }
    }


    /**
     * Reports whether the last column read had a value of SQL NULL.<BR>Note that you must first call one of the getXXX methods on a column to try to read its value and then call the method wasNull to see if the value read was SQL NULL.
     *
     * @return true if the last column value read was SQL NULL and false otherwise
     * @throws SQLException
     */
    public boolean wasNull()
            throws
            SQLException {
        return wasNull;
    }


    /**
     * Encode binary data to TDS sendable bytes.
     *
     * @param value byte value to encode
     * @return encoded bytes, {@link #NULL_BYTES} if value is null
     */
    byte[] encodeBinaryParam(byte[] value) {
        if (value == null) {
            return NULL_BYTES;
        } else {
            int l = value.length;

            // Up to 255 bytes fit a binary type with one-byte lengths at 3 and 4. Longer data goes
            // as image, with the four-byte little endian length written twice, at 3-6 and 7-10;
            // 300 bytes give 2C 01 00 00 in both places.
            if (l <= 255) {
                // binary field
                byte[] data = new byte[l + 5];
                data[2] = BINARY_TYPE;
                data[4] = data[3] = (byte) l;
                System.arraycopy(value, 0, data, 5, value.length);

                return data;
            } else {
                // image field
                byte[] data = new byte[l + 11];
                data[2] = IMAGE_TYPE;
                data[7] = data[3] = (byte) l;
                data[8] = data[4] = (byte) (l >>> 8);
                data[9] = data[5] = (byte) (l >>> 16);
                data[10] = data[6] = (byte) (l >>> 24);
                System.arraycopy(value, 0, data, 11, l);

                return data;
            }
        }
    }

    /**
     * Encode boolean data to TDS sendable bytes.
     *
     * @param value boolean value to encode
     * @return encoded bytes
     */
    byte[] encodeBit(boolean value) {
        byte[] data = new byte[4];
        data[2] = BIT_TYPE;
        // The value follows the type directly; no length byte is written here.
        data[3] = value ? (byte) 0x01 : 0;

        return data;
    }

    /**
     * Encode date data to TDS sendable bytes.
     *
     * @param date date value to encode
     * @return encoded bytes, {@link #NULL_DATE_BYTES} if value is null
     */
    byte[] encodeDate(java.util.Date date) {
        if (date == null) {
            return NULL_DATE_BYTES;
        }

        byte[] ba = new byte[13];

        ba[2] = DATETIMEN_TYPE;
        ba[3] = 8;
        ba[4] = 8;

        if (date == null) {
            // a null datetime is just a zero length data element
            return ba;
        } else {
            // The zone's raw offset is added, plus one hour while daylight saving is in effect, to
            // get local wall-clock time. 25567 is the number of days from 1900-01-01 to
            // 1970-01-01. Noon is 43,200,000 ms of the day, which gives 12,960,000
            // three-hundredths.
            long millis;

            // get default TimeZone. It contains needed information about daylight saving
            TimeZone defultTimeZone = TimeZone.getDefault();

            // number of miliseconds before conversion
            millis = date.getTime() + defultTimeZone.getRawOffset();

            // add milliseconds - important for Timestamp
            if (date instanceof java.sql.Timestamp)
                millis += ((Timestamp) date).getNanos() / 1000000;

            // if we have daylight saving, add this hour (right now: 1h)
            if (defultTimeZone.inDaylightTime(date))
                millis += 3600000L;

            // days since 1900-01-01
            long day = millis / 24L / 60L / 60000L + 25567L;
            // time of day in 1/300 seconds
            long time = (millis % (24L * 60L * 60000L)) * 3L / 10L;

            // stored little endian
            for (int i = 5; i < 9; i++) {
                // Days go in bytes 5-8 and time in 9-12, each little endian, after the lengths of
                // 8 in bytes 3 and 4.
                ba[i] = (byte) day;
                day >>>= 8;
            }

            // stored little endian
            for (int i = 9; i < 13; i++) {
                ba[i] = (byte) time;
                time >>>= 8;
            }
        }

        return ba;
    }

    /**
     * Encode {@link BigDecimal} data to TDS sendable bytes.
     *
     * @param value {@link BigDecimal} value to encode
     * @return encoded bytes, {@link #NULL_PARAM_BYTES} if value is null
     */
    byte[] encodeDecimal(BigDecimal value) {
        if (value == null) {
            return NULL_PARAM_BYTES;
        }

        // The sign byte is 1 for positive values and 0 otherwise, and the magnitude is sent
        // separately.
        int signum = value.signum();

        if (signum < 0) {
            signum = 0;
        }

        int scale = value.scale();
        // toByteArray is big endian and may start with a zero byte: 200 gives {00, C8}.
        byte[] unscaled = value.unscaledValue().abs().toByteArray();

        byte[] packet = new byte[8 + unscaled.length];

        packet[2] = DECIMAL_TYPE;
        packet[4] = (byte) Math.max(value.unscaledValue().abs().toString().length(), scale);
        packet[5] = (byte) scale;
        // The length counts the sign byte plus the magnitude bytes. Example: 12.34 has unscaled
        // value 1234 = 0x04D2, so it is sent as scale 2, length 3, sign 1, then D2 04.
        packet[6] = packet[3] = (byte) (unscaled.length + 1);
        packet[7] = (byte) signum;

        // unscaled value little endian
        for (int x = 0; x < unscaled.length; x++) {
            packet[x + 8] = unscaled[unscaled.length - x - 1];
        }

        return packet;
    }

    /**
     * Encode double data to TDS sendable bytes.
     *
     * @param value double value to encode
     * @return encoded bytes
     */
    byte[] encodeDouble(double value) {
        byte[] result = new byte[11];
        result[2] = FLOAT8_TYPE;
        // Eight IEEE bits, little endian from byte 3. The type has a fixed length, so no length
        // byte is written.
        long fb = Double.doubleToLongBits(value);
        for (int j = 3; j < 11; j++ ) {
            result[j] = (byte)fb;
            fb >>>= 8;
        }

        return result;
    }

    /**
     * Encode float data to TDS sendable bytes.
     *
     * @param floatValue float value to encode
     * @return encoded bytes
     */
    byte[] encodeFloat(float floatValue) {
        byte[] result = new byte[7];
        result[2] = TdsStatement.FLOAT4_TYPE;

        // little endian
        int i = Float.floatToIntBits(floatValue);
        // Four IEEE bits, little endian from byte 3, with no length byte.
        for( int x = 3; x < 7; x++ )
        {
            result[x] = (byte) i;
            i >>>= 8;
        }
        return result;
    }

    /**
     * Encode integer data to TDS sendable bytes.
     *
     * @param value int value to encode
     * @return encoded bytes
     */
    byte[] encodeInt(int value) {
        byte[] ba = new byte[7];
        ba[2] = INT_TYPE;

        for (int i = 3; i < 7; i++) {
            ba[i] = (byte) value;
            value >>>= 8;
        }

        return ba;
    }

    /**
     * Encode output integer data to TDS sendable bytes.
     *
     * @param value int value to encode
     * @return encoded bytes
     */
    byte[] encodeOutputInt(int value) {
        byte[] ba = new byte[7];
        ba[1] = 1; // output
        ba[2] = INT_TYPE;

        for (int i = 3; i < 7; i++) {
            ba[i] = (byte) value;
            value >>>= 8;
        }

        return ba;
    }


    /**
     * Encode long data to TDS sendable bytes.
     *
     * @param value long value to encode
     * @return encoded bytes, as int if the value fits, else as decimal
     */
    byte[] encodeLong(long value) {
        int l = (int) value;
        // A value that fits in 32 bits is sent as int; any other value is sent as decimal.
        if (l == value)
            return encodeInt(l);
        else
            return encodeDecimal(BigDecimal.valueOf(value));
    }

    /**
     * Encode money data to TDS sendable bytes.
     *
     * @param value {@link Double} value to encode
     * @return encoded bytes, {@link #NULL_PARAM_BYTES} if value is null
     */
    byte[] encodeMoney(Double value) {
        if (value == null) {
            return NULL_PARAM_BYTES;
        }

        byte[] ba;

        if (value == null) {
            ba = new byte[4];
        } else {
            ba = new byte[13];
        }

        ba[2] = MONEYN_TYPE;
        ba[3] = 8;

        if (value == null) {
            return ba;
        }

        ba[4] = 8;

        // Money is the value times 10000 as a 64-bit integer, truncated toward zero. The low 32
        // bits go to bytes 9-12 and the high 32 bits to 5-8, each little endian. Example: 1.5
        // gives 15000 = 0x3A98, so bytes 9-12 are 98 3A 00 00 and bytes 5-8 are zero.
        long val = (long) (value.doubleValue() * 10000.0d);

        for (int i = 9; i < 13; i++) {
            ba[i] = (byte) val;
            val >>>= 8;
        }

        for (int i = 5; i < 9; i++) {
            ba[i] = (byte) val;
            val >>>= 8;
        }

        return ba;
    }


    /**
     * Read specified amount of bytes from input stream
     * and encode them as image or text data.
     *
     * @param stream input stream to read from
     * @param length number of bytes to read
     * @param type   type
     * @return encoded IO stream content, {@link #NULL_PARAM_BYTES} if value is null
     */
    byte[] encodeStream(InputStream stream, int length, int type)
            throws
            SQLException {
        try {
            // just write null bytes
            if (stream == null) {
                return NULL_PARAM_BYTES;
            }

            byte[] data = new byte[length + 11];

            // Binary type codes are sent as image and everything else as text. The length is
            // written twice, as in encodeBinaryParam.
            switch (type) {
                case BINARY_TYPE:                         // 0x2d
                case VARBINARY_BIG_TYPE:
                case VARBINARY_TYPE:
                case IMAGE_TYPE:                          // 0x22
                    data[2] = IMAGE_TYPE;
                    break;

                default:
                    data[2] = TEXT_TYPE;
                    break;
            }

            data[7] = data[3] = (byte) length;
            data[8] = data[4] = (byte) (length >>> 8);
            data[9] = data[5] = (byte) (length >>> 16);
            data[10] = data[6] = (byte) (length >>> 24);

            new java.io.DataInputStream(stream).readFully(data, 11, length);

            return data;
        } catch (Throwable t) {
            throw TdsDriver.toSQLException(t);
        }
    }


    /**
     * Encode string data to TDS sendable bytes.
     *
     * @param str {@link String} str to encode
     * @return encoded bytes, {@link #NULL_STRING_BYTES} if str is null
     */
    byte[] encodeString(String str) {
        if (str == null) {
            return NULL_STRING_BYTES;
        }

        return encodeBytesParam(connection.encodeString(str));
    }

    byte[] encodeBytesParam(byte[] bytes)
    {
        int len = bytes.length;
        byte[] data;
        // On sql7 the bytes go as nvarchar, with two-byte little endian lengths at 3-4 and 5-6
        // that count bytes, not characters. Otherwise up to 255 bytes go as varchar and longer
        // data as text with four-byte lengths.
        if (connection.sql7) {
            // write nvarchar here (e7)
            data = new byte[len + 7];
            data[2] = (byte) NVARCHAR_TYPE;
            data[3] = (byte) len;
            data[4] = (byte) (len >>> 8);
            data[5] = (byte) len;
            data[6] = (byte) (len >>> 8);

            // write bytes
            System.arraycopy(bytes, 0, data, 7, len);
        } else {
            if (len <= 255) {
                // write varchar here (27)
                data = new byte[len + 5];
                data[2] = 0x27;
                data[4] = data[3] = (byte) len;

                // write bytes
                System.arraycopy(bytes, 0, data, 5, len);
            } else {
                // write text here (23)
                data = new byte[len + 11];
                data[2] = 0x23;
                data[7] = data[3] = (byte) len;
                data[8] = data[4] = (byte) (len >>> 8);
                data[9] = data[5] = (byte) (len >>> 16);
                data[10] = data[6] = (byte) (len >>> 24);

                // write bytes
                System.arraycopy(bytes, 0, data, 11, len);
            }
        }

        return data;
    }

    /**
     * Encode procedure name string to TDS sendable bytes.
     *
     * @param procName {@link String} to encode
     * @return encoded name
     */
    byte[] encodeProcName(String procName)
    {
        byte[] bytes = connection.encodeString(procName);
        // The prefix counts the characters of the name, not the encoded bytes. It is two bytes
        // long on sql7 and one byte otherwise.
        int len = procName.length();
        byte[] data;

        if (connection.sql7) {
            // two byte length prefix
            data = new byte[bytes.length + 2];
            data[0] = (byte) len;
            data[1] = (byte) (len >>> 8);

            // write bytes
            System.arraycopy(bytes, 0, data, 2, bytes.length);
        } else {
            data = new byte[bytes.length + 1];
            data[0] = (byte) len;
            System.arraycopy(bytes, 0, data, 1, bytes.length);
        }

        return data;
    }
}
