/*
 * Implements a JDBC connection over the TDS protocol: the constructor applies properties, sends a
 * login packet, reads the response and runs setup queries. Values are encoded into one shared
 * buffer by writeParamValue (RPC form) or writeParamText (SQL text), and sendParams cuts that
 * buffer into packets behind writePacketHeader, with a MARS header when enabled. readTokens
 * decodes responses pulled in by ensureData, filling statements and result sets, chaining errors
 * and warnings and applying environment changes. Read and write positions, streamOffset, the MARS
 * session and the cancel flags are shared, so each request must be sent and its response read
 * before the next; drainPending clears leftovers.
 */
package com.inet.tds;

import com.inet.pool.AbstractPooledConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

/**
 * Abstract base of the connection; statements, result sets, metadata, savepoints and SQL
 * exceptions are all obtained from TdsDriver.factory rather than constructed here.
 */
public abstract class TdsConnection implements Connection {

    /**
     * Application name put into both login formats, unless the caller-stack check in the
     * constructor matched, in which case the appname property is used instead.
     */
    private static String productName = "Sample TDS Driver";

    private static final int licenseConnections = 1;
    /**
     * Only written to the driver log after a successful login.
     */
    private static final String licenseText = "Test License with 2 Connections";
    /**
     * Counts server processes registered under the driver's program name; the constructor closes
     * the new connection and throws when this count is above 2.
     */
    private static final String countProcessesQuery = "select count(*) from master.dbo.sysprocesses where program_name = 'Sample TDS Driver'";

    /**
     * Built with the deprecated Date(year-1900, month, day) constructor; a connection opened after
     * this instant fails in the constructor unless the caller-stack check matched.
     */
    private static final java.util.Date expiryDate = new Date(126, 4, 1);

    private static final String unlicensedMessage = "This is an unlicensed test version of the 'Sample TDS Driver' and has expired. You can purchase the driver at www.vendor.example";

    /**
     * These values keep one stored end time, row id 101, in a server table; the constructor reads
     * it at most once per JVM, inserts it when missing and creates the table when the select fails
     * with error code 208.
     */
    private static final String sysoptionsQuery = "select value from master..sysoptions where id=101";
    private static final String createSysoptionsSql = new String("create table master..sysoptions(id int,value numeric(18,0)) ");
    private static final String insertSysoptionsPrefix = "insert into master..sysoptions(id,value) values(101,";
    private static final String trialExpiredMessage = "All trial versions of the 'Sample TDS Driver' have expired. The driver can be purchased at www.vendor.example";
    /**
     * Added to System.currentTimeMillis() to form the end time that the constructor inserts.
     */
    private static final long trialPeriodMillis = 15552000000L;
    private static int unsetValue = -1;

    /**
     * DatabaseMetaData
     */
    AbstractTdsDatabaseMetaData metaData;
    /**
     * Socket to the database server.
     */
    private TdsSocket socket;
    /**
     * Query timeout in milliseconds
     */
    int queryTimeoutMs;
    /**
     * Value of the last timeout set on the socket
     */
    private int lastSoTimeout;
    /**
     * driver
     */
    final TdsDriver driver;
    /**
     * Counter of connection ids.
     */
    private static int connectionCounter;
    /**
     * Connection id used in logging and login packets.
     */
    int connectionId = ++connectionCounter % 1000;
    /**
     * NTLM handshake handler
     */
    private NtlmHandshake ntlmHandshake;
    /**
     * Boolean to indicate that the connection is closed.
     */
    boolean closed;
    /**
     * Set while the connection is initialized
     */
    private boolean initializing = true;
    /**
     * Set while pending data from the server is skipped
     */
    private boolean skippingResults;
    /**
     * Boolean to indicate that the connection is ReadOnly.
     */
    private boolean readOnly;
    /**
     * Name of the current database.
     */
    String catalog;
    /**
     * Last isolation level set or read; returned as is when fastStatusRequest is set, and applied
     * again by sendTransactionRequest after an enlist request.
     */
    private int isolationLevel = TRANSACTION_READ_COMMITTED;
    /**
     * Starts true; setAutoCommit sends nothing when the value does not change, and commit and
     * rollback use it to decide whether a new transaction is begun right after.
     */
    boolean autoCommit = true;
    /**
     * Warnings Object.
     */
    SQLWarning warnings;
    /**
     * Character set name used for data exchange by default.
     */
    private static String defaultEncoding;
    /**
     * Host name used as part of login packet.
     */
    static String defaultHostName;
    /**
     * Trial check flag
     */
    private static boolean trialChecked;
    /**
     * name of character set in Java form used for data exchange.
     */
    String charset;
    /**
     * Specifies that charset is a valid Java character set name.
     */
    boolean charsetValid;
    /**
     * true if the charset is passed in via the properties; charset changes reported by the server are ignored then
     */
    private boolean charsetExplicit;
    /**
     * Language used for login.
     */
    String language = "";
    /**
     * Packet size negotiated with the server.
     */
    private int packetSize;
    /**
     * properties
     */
    Properties properties;
    /**
     * Flag to suppress all warnings reported by the server.
     */
    private boolean noWarnings;
    /**
     * Flag to use ASCII strings in SQL commands
     */
    protected boolean asciiStrings;
    /**
     * SQL Server 7 or higher protocol is used.
     */
    boolean sql7;
    /**
     * Strings are sent as unicode.
     */
    boolean unicode;
    /**
     * Cleared by the property prepare=false and unconditionally on the older login path of the
     * constructor.
     */
    boolean prepareEnabled = true;
    /**
     * In milliseconds; the prepareLiveTime property is read in seconds and multiplied by 1000, so
     * 30 becomes 30000, while an unparsable value is logged and leaves 60000.
     */
    int prepareLiveTime = 60000;
    /**
     * Flag to use implicit transactions
     */
    boolean implicitTransactions = true;
    /**
     * Flag to use full transactions
     */
    boolean fullTransactions = true;
    /**
     * 8 byte transaction descriptor used for TDS 2005.
     */
    private byte[] transactionDescriptor = new byte[8];
    /**
     * Collation bytes reported by the server; written after character type headers.
     */
    private byte[] savedDescriptor = new byte[0];
    /**
     * The default fetch size of the connection, kept with its other settings when a CachedRowSet is serialized.
     */
    int fetchSize;
    /**
     * Set only by the property useCursorsAlways=true; the comparison is case sensitive, like every
     * boolean property read in the constructor.
     */
    boolean useCursorsAlways;
    /**
     * The default result set type during creating a new statement.
     */
    private int resultSetType;
    /**
     * Set only by the exact string true in the properties useInsteadOfTrigger and lastUpdateCount.
     */
    boolean useInsteadOfTrigger;
    boolean lastUpdateCountFlag;
    /**
     * Passed to RowBuffer.getTimestamp when datetime columns are decoded; the property
     * dstsave=false clears it.
     */
    boolean dstSave = true;
    /**
     * fast statusRequest (isolation level is not requested from the server).
     */
    private boolean fastStatusRequest;
    /**
     * The fastbatch property defaults to the string true, so the flag is set unless the property
     * holds some other value.
     */
    boolean fastBatch;
    /**
     * SQLXML Support
     */
    boolean sqlxmlEnabled;
    /**
     * Size of one character (1 for common and 2 for unicode).
     */
    int charWidth;
    int maxPrecision = 38;
    /**
     * Written as the first size byte of decimal headers and used in writeParamValue as a limit on
     * the unscaled byte count before the scale is cut; the constructor lowers it to 13 when the
     * server reports a maximum precision below 38.
     */
    int maxScale = 17;
    /**
     * Exception collected while reading a response but not thrown yet.
     */
    private SQLException pendingException;
    /**
     * Cache of prepared statements.
     */
    Hashtable preparedCache = new Hashtable<>();
    /**
     * True when the socket's TDS version is 9 or higher; it enables the 22 extra header bytes on
     * first packets, chunked large values, transaction-manager requests and the extra fields
     * skipped in several response tokens.
     */
    boolean atLeast2005;
    /**
     * server version.
     */
    int serverVersion;
    /**
     * Set once the temporary table #locator for large parameter values exists on this connection.
     */
    boolean locatorTableCreated;
    /**
     * Set if sp_prepexec must not be used to prepare statements.
     */
    boolean disablePrepExec;
    /**
     * Multiple Active Result Sets
     */
    boolean mars;
    /**
     * The mars session used for this Connection
     */
    private MarsSession marsSession;
    /**
     * Counter of mars session ids.
     */
    private int marsSessionCounter;
    /**
     * Header sent to open a mars session
     */
    private byte[] marsHeader = {83, 1, 0, 0, 16, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0};
    /**
     * Free mars sessions
     */
    private Vector marsSessionStack = new Vector<>();
    /**
     * Window value last announced to the server, the session window plus 4; ensureData sends a new
     * acknowledgement once the server's window reaches it, and readTokens waits for packets while
     * it is ahead.
     */
    private int marsHeaderLength;
    /**
     * Highest sequence number the server currently accepts, read from MARS headers; readMarsAck
     * keeps reading while it is not above the session's sequence number.
     */
    private int marsPending;
    /**
     * client library name sent in the login
     */
    private static final String clientLibrary = "JDBC";

    /**
     * Packet type bytes placed at the start of each TDS packet header; on reads, ensureData
     * accepts reply packets, after any MARS header, and closes the connection on any other type.
     */
    private static byte tokenPreTds7Login = 2;
    private static byte tokenReply = 4;
    static byte tokenSqlBatch = 1;
    static byte tokenRpc = 3;
    private static byte tokenAttention = 6;
    private static byte tokenBulkLoad = 7;
    private static byte tokenTransactionManager = 14;
    private static byte tokenLogin7 = 16;
    private static byte tokenSspi = 17;
    static byte tokenPreLogin = 18;
    /**
     * First byte of each MARS header, sent and received; ensureData uses it to tell MARS frames
     * from plain TDS packets.
     */
    private static byte marsSignature = 83;

    /**
     * Request codes of transaction-manager packets; sendTransactionRequest writes them as the
     * first payload byte and switches on the same literal numbers, so both places must change
     * together.
     */
    static int txnRequestEnlist = 1;
    private static int txnRequestBegin = 5;
    private static int txnRequestCommit = 7;
    private static int txnRequestRollback = 8;
    private static int txnRequestSave = 9;

    /**
     * table of bytes with hex digits.
     */
    static final byte[] hexDigitBytes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 65, 66, 67, 68, 69, 70};
    /**
     * table of chars with hex digits.
     */
    static final char[] hexDigitChars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    // number of days before the first day of each month in a non leap year
    private static final short[] daysBeforeMonth = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    /**
     * A cancel was sent to the server and its response has not been received yet.
     */
    private boolean cancelPending;
    /**
     * A cancel was requested.
     */
    private boolean cancelRequested;
    /**
     * An OutOfMemoryError was caught.
     */
    private boolean outOfMemory;
    /**
     * Connection is used by the report server
     */
    private boolean crystalReportApp = false;
    /**
     * Routing environment change occurred
     */
    private boolean routingChanged;

    /**
     * Selected by the typeMapping property; in ODBC mode toJdbcType and fromJdbcType return every
     * code unchanged.
     */
    private static final int modeOdbc = 0;
    private static final int modeJdbc4 = 1;
    private static final int modeJdbc3 = 2;

    /**
     * jdbc4 by default; a typeMapping value other than odbc, jdbc3 or jdbc4 keeps it, and the
     * three checks test exclusive values so at most one matches.
     */
    private int typeMappingMode = modeJdbc4;

    /**
     * Lower-case patterns matched one char at a time outside string literals in
     * translateJdbcEscapes; the input char is or-ed with 0x20, so letters match in either case and
     * a space stays a space.
     */
    private static final char[] forUpdateChars = {'f', 'o', 'r', ' ', 'u', 'p', 'd', 'a', 't', 'e'};
    private static final char[] forReadOnlyChars = {'f', 'o', 'r', ' ', 'r', 'e', 'a', 'd', ' ', 'o', 'n', 'l', 'y'};
    /**
     * time stamp of last ping to the server.
     */
    private long lastPingMillis;
    /**
     * user defined type map
     */
    private Hashtable typeMap;
    /**
     * cache of the encoded bytes of a char
     */
    private byte[][] charByteCache;
    /**
     * Set after a parameter name of type -12349 is written; the next value then omits its leading
     * zero byte before the status byte, and the flag is cleared again there.
     */
    private boolean pendingNullPrefix;
    /**
     * Position inside the parameter that is currently written.
     */
    private int streamOffset;
    /**
     * Reused holders that let sendSql and sendRawBytes pass one value through sendParams without
     * allocating; type -12346 sends the value as an encoded string and -12343 as raw bytes, and
     * both ignore size and output flag. Because they are shared fields, the two methods must not
     * run concurrently on one connection.
     */
    private final Object[] singleValue = new Object[1];
    private static final int[] noValueTypes = new int[1];
    private static final int[] stringTypeCode = {-12346};
    private static final int[] bytesTypeCode = {-12343};
    private static final boolean[] noZeroFlags = new boolean[1];
    /**
     * The last packet of the response was received.
     */
    private boolean lastPacket;
    /**
     * Read position in the buffer.
     */
    private int readPos;
    /**
     * End position of the current token block.
     */
    private int blockEnd;
    /**
     * Reading and writing data buffer.
     */
    private byte[] buffer = new byte[8192];
    /**
     * Write position in the buffer.
     */
    private int writePos;
    /**
     * Count of valid bytes in the buffer.
     */
    private int blockLength;
    /**
     * packet header buffer.
     */
    private byte[] headerBuffer = new byte[8];
    /**
     * Copy of the received data used by result sets.
     */
    private byte[] savedBuffer;
    /**
     * timeout time checkpoint.
     */
    private long timeoutDeadline;
    /**
     * timeout in milliseconds.
     */
    private int queryTimeoutMillis;
    /**
     * Shared zero-length result returned for empty values, so no caller may write into it.
     */
    static final byte[] emptyBytes = new byte[0];
    /**
     * setHoldability sends a SET command only when the requested value differs from this one.
     */
    int holdability = ResultSet.HOLD_CURSORS_OVER_COMMIT;
    /**
     * Savepoints in creation order; commit, rollback and close empty it, while rollback(Savepoint)
     * and releaseSavepoint pop down to and including the given one.
     */
    private Stack savepoints = new Stack<>();
    /**
     * Looked up lazily through loadClass; ntlmHandshakeClass is the key under which a ready
     * handshake object may be placed in the properties.
     */
    private static Class ntlmHandshakeClass;
    private static Class dateClass;

    /**
     * Stores only the driver; no socket is attached and no login happens, so all other fields keep
     * their declared defaults.
     */
    TdsConnection(TdsDriver driver) {
        this.driver = driver;
    }

    /**
     * Opens the session in a fixed order: apply properties, choose the charset, send the login,
     * read its response, then run the expiry, connection-count and stored-end-time checks, session
     * SET options, charset query, initSQL and version-dependent queries. Any Throwable closes the
     * socket and is rethrown; initializing stays true until the end so readTokens can detect an
     * older server answering a TDS 7 login and drainPending does nothing meanwhile.
     */
    TdsConnection(TdsSocket socket, Properties properties, TdsDriver driver) throws Throwable {
        this(driver);
        if (driver.isLogging()) {
            // The password is masked in a clone, so the caller's Properties object keeps the real
            // value.
            Properties logProperties = (Properties) properties.clone();
            logProperties.put("password", "xxxx");
            driver.log("Connection Properties:" + logProperties.toString(), this);
        }
        try {
            // Renders the current stack trace as text; if it contains either of two package
            // prefixes the application name comes from the appname property and the expiry,
            // connection-count and stored-end-time checks below are skipped.
            StringWriter stackWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stackWriter);
            new Throwable().printStackTrace(printWriter);
            printWriter.close();
            String trace = stackWriter.toString();
            if (trace.indexOf("com.inet.report.") >= 0 || trace.indexOf("com.inet.taskplanner.server.") >= 0) {
                properties.put("appname", "Sample Report Server");
                crystalReportApp = true;
            }
            // The property is in seconds and falls back to DriverManager.getLoginTimeout(); the
            // product is milliseconds, e.g. 15 gives 15000. A non-numeric value throws
            // NumberFormatException, which the outer catch rethrows after closing the socket.
            String sLoginTimeout = properties.getProperty("loginTimeout");
            int loginTimeout = (sLoginTimeout != null && sLoginTimeout.length() > 0
                    ? Integer.parseInt(sLoginTimeout) : DriverManager.getLoginTimeout()) * 1000;
            String sQueryTimeout = properties.getProperty("queryTimeout");
            if (sQueryTimeout != null && sQueryTimeout.length() > 0) {
                queryTimeoutMs = Integer.parseInt(sQueryTimeout) * 1000;
            } else {
                // Without a queryTimeout property the query timeout is five times the login
                // timeout, e.g. 15000 ms gives 75000 ms; a login timeout of 0 gives 0, which
                // readTokens treats as no deadline.
                queryTimeoutMs = loginTimeout * 5;
            }
            // Writes the effective values back in seconds into the caller's Properties object.
            properties.put("loginTimeout", Integer.toString(loginTimeout / 1000));
            properties.put("queryTimeout", Integer.toString(queryTimeoutMs / 1000));
            this.socket = socket;
            // Computed once per JVM: the console reader's encoding, else the file.encoding system
            // property, else ISO8859_1.
            if (defaultEncoding == null) {
                try {
                    defaultEncoding = new InputStreamReader(System.in).getEncoding();
                } catch (Throwable t) {
                    try {
                        defaultEncoding = System.getProperty("file.encoding", "ISO8859_1");
                    } catch (Throwable tt) {
                        defaultEncoding = "ISO8859_1";
                    }
                }
            }
            charset = properties.getProperty("charset", defaultEncoding);
            // Encoding the name with itself tests that the JVM supports the charset; on failure
            // charsetValid stays false, a warning is chained and encoding falls back to the low
            // byte of each char. charsetExplicit is set only when the property exists and passed
            // the test, and server charset changes are then ignored.
            try {
                charset.getBytes(charset);
                charsetValid = true;
                if (properties.getProperty("charset") != null) {
                    charsetExplicit = true;
                }
            } catch (Throwable t) {
                // such charset can't be used
                warnings = (SQLWarning) TdsDriver.chainException(warnings, new SQLWarning(t.toString()));
            }
            // Created before the properties are stored; the login acknowledgement fills its
            // product name and version fields.
            metaData = TdsDriver.factory.createMetaData(driver, this);
            this.properties = properties;
            // Each boolean property below is compared with the exact lower-case string, so a value
            // such as TRUE leaves the default.
            if ("true".equals(properties.getProperty("nowarnings"))) {
                noWarnings = true;
            }
            if ("true".equals(properties.getProperty("useCursorsAlways"))) {
                useCursorsAlways = true;
            }
            try {
                // A missing or non-numeric resultSetType leaves 0, which makes the short
                // createStatement, prepareStatement and prepareCall use the factory defaults.
                resultSetType = Integer.parseInt(properties.getProperty("resultSetType"));
            } catch (Throwable t) {
            }
            if ("false".equals(properties.getProperty("impltran"))) {
                implicitTransactions = false;
            }
            if ("false".equals(properties.getProperty("fulltran"))) {
                fullTransactions = false;
            }
            if ("false".equals(properties.getProperty("prepare"))) {
                prepareEnabled = false;
            }
            if ("true".equals(properties.getProperty("useInsteadOfTrigger"))) {
                useInsteadOfTrigger = true;
            }
            if ("true".equals(properties.getProperty("lastUpdateCount"))) {
                lastUpdateCountFlag = true;
            }
            if ("false".equals(properties.getProperty("dstsave"))) {
                dstSave = false;
            }
            if ("true".equals(properties.getProperty("fastbatch", "true"))) {
                fastBatch = true;
            }
            // SQLXML objects are produced only when the factory reports it is loaded and the
            // sqlxml property is not set to something other than true.
            if (TdsDriver.factoryLoaded && "true".equals(properties.getProperty("sqlxml", "true"))) {
                sqlxmlEnabled = true;
            }
            String tmp;
            if ((tmp = properties.getProperty("prepareLiveTime")) != null) {
                try {
                    prepareLiveTime = Integer.parseInt(tmp) * 1000;
                } catch (Exception e) {
                    driver.log(e, this);
                }
            }
            if ("odbc".equals(properties.getProperty("typeMapping"))) {
                typeMappingMode = modeOdbc;
            }
            if ("jdbc3".equals(properties.getProperty("typeMapping"))) {
                typeMappingMode = modeJdbc3;
            }
            if ("jdbc4".equals(properties.getProperty("typeMapping"))) {
                typeMappingMode = modeJdbc4;
            }
            // TDS 7 or later: chars are two bytes wide, and charWidth is set here so readString
            // decodes the login response as two-byte text; asciiStrings can only be true when
            // unicode is off.
            if (properties.getProperty("sql7", "false").equals("true")) {
                sql7 = true;
                charWidth = 2;
                sendRawBytes(tokenLogin7, buildLogin7Packet(properties, loginTimeout), null);
                unicode = properties.getProperty("unicode", "true").equals("true");
                asciiStrings = !unicode && TdsDriver.factoryLoaded;
                if (this.driver.isLogging()) {
                    String name = unicode ? "unicode" : "ASCII";
                    if (this.socket.getTdsVersion() >= 9) {
                        driver.log("SQL Server 2005 or higher " + name + " mode"
                                + (this.socket.mars ? " (MARS enabled)" : ""), this);
                    } else {
                        driver.log("SQL Server 7 or higher " + name + " mode", this);
                    }
                }
            } else {
                // Older protocol: one-byte chars, no unicode and no prepared statements, with the
                // fixed-layout login record.
                sql7 = false;
                unicode = false;
                prepareEnabled = false;
                charWidth = 1;
                sendRawBytes(tokenPreTds7Login, buildLoginRecord(), null);
                if (this.driver.isLogging()) {
                    driver.log("SQL Server 6.5 compatible mode", this);
                }
            }
            // serverVersion and atLeast2005 are set only after the login was sent, so the login
            // packet used the plain 8-byte header; the response read below already uses the
            // version-specific token layouts.
            serverVersion = socket.getTdsVersion();
            atLeast2005 = serverVersion >= 9;
            // Reads the login response within the login timeout; an NTLM challenge in it is
            // answered inside readTokens, and a routing environment change sets routingChanged.
            readResponseWithTimeout(null, loginTimeout, null, null);

            // a routing change aborts the connect so that it can be retried on the right instance
            if (routingChanged) {
                throw new RuntimeException("Routing environment change");
            }

            // MARS use is decided by the socket and recorded in the properties as the string true
            // or false.
            mars = socket.mars;
            this.properties.put("mars", String.valueOf(mars));

            if (this.driver.isLogging()) {
                driver.log(licenseText, this);
                driver.log("Driver: " + metaData.getDriverName() + ' ' + metaData.getDriverVersion(), this);
                driver.log("Database: " + metaData.getDatabaseProductVersion(), this);
            }

            // Fails with S1000 after expiryDate unless the caller-stack check matched; the socket
            // is then closed by the outer catch.
            if (new java.util.Date().after(expiryDate) && !crystalReportApp) {
                throw TdsDriver.factory.createException(this, unlicensedMessage, "S1000");
            }

            if (!crystalReportApp) {
                TdsStatement stmt = TdsDriver.factory.createStatement(this);
                stmt.prepareEnabled = false;
                String countQuery = countProcessesQuery;
                // For server major version 12 or higher the database prefix is removed; replaceAll
                // treats the dot as any character, which here still strips the prefix together
                // with its dot.
                if (metaData.majorVersion >= 12) {
                    countQuery = countQuery.replaceAll("master.", "");
                }
                ResultSet rs0 = stmt.executeQuery(countQuery);
                rs0.next();
                long connections = rs0.getLong(1);
                // The message is built and the count logged before the comparison; this connection
                // logs in under the same program name, so it is counted too and a third connection
                // is refused.
                String message = tooManyConnectionsMessage(connections, 2);
                if (connections > 2L) {
                    close();
                    throw TdsDriver.factory.createException(this, message, "S1000");
                }
            }

            // Runs once per JVM because trialChecked is static; SQL errors other than code 208 are
            // swallowed and still mark the check as done.
            if (!trialChecked && !crystalReportApp) {
                TdsStatement s2 = TdsDriver.factory.createStatement(this);
                java.util.Date dt = null;
                try {
                    sendSql(tokenSqlBatch, sysoptionsQuery, s2);
                    readResponseWithTimeout(s2, loginTimeout, null, null);
                    // The first result of the statement holds the stored value; an empty result
                    // leads to inserting now plus trialPeriodMillis.
                    TdsResultSet rs = (TdsResultSet) s2.results.elementAt(0);
                    if (rs.next()) {
                        dt = new java.util.Date(rs.getLong(1));
                    } else {
                        sendSql(tokenSqlBatch, insertSysoptionsPrefix + (System.currentTimeMillis() + trialPeriodMillis) + ')', s2);
                        readResponseWithTimeout(s2, loginTimeout, null, null);
                    }
                } catch (SQLException e) {
                    // Error code 208 from the select leads to creating the table and inserting the
                    // row in one batch; failures of that batch are ignored.
                    if (e.getErrorCode() == 208) {
                        try {
                            sendSql(tokenSqlBatch, createSysoptionsSql + insertSysoptionsPrefix
                                    + (System.currentTimeMillis() + trialPeriodMillis) + ')', s2);
                            readResponseWithTimeout(s2, loginTimeout, null, null);
                        } catch (SQLException e2) {
                        }
                    }
                }
                // Only a stored time already in the past fails the connection; after a fresh
                // insert dt stays null.
                if (dt != null && new java.util.Date().after(dt)) {
                    throw TdsDriver.factory.createException(this, trialExpiredMessage, "S1000");
                }
                trialChecked = true;
            }

            // For the older protocol or a server below major version 7, switches on the ANSI
            // session options and the largest text size; errors of this batch are ignored.
            if (!sql7 || metaData.majorVersion < 7) {
                sendSql(tokenSqlBatch,
                        "SET QUOTED_IDENTIFIER,ANSI_NULL_DFLT_ON,ANSI_PADDING,ANSI_WARNINGS,ANSI_NULLS ON SET TEXTSIZE 2147483647",
                        null);
                try {
                    readResponseWithTimeout(null, loginTimeout, null, null);
                } catch (SQLException e) {
                }
            }
            // get the codepage from the server when no explicit charset was specified
            if (metaData.majorVersion >= 8 && !charsetExplicit) {
                // Asks for the code page of the server collation and tries the Java charset Cp<n>,
                // then MS<n>, e.g. 1252 gives Cp1252; an unsupported name keeps the current
                // charset and SQL errors are ignored.
                TdsStatement s2 = TdsDriver.factory.createStatement(this);
                sendSql(tokenSqlBatch, "select COLLATIONPROPERTY(CONVERT(sysname, SERVERPROPERTY('collation')),'codepage')", s2);
                try {
                    readResponseWithTimeout(s2, loginTimeout, null, null);
                    TdsResultSet rs = (TdsResultSet) s2.getResultSet();
                    rs.next();
                    int cpID = rs.getInt(1);
                    try {
                        String tmpCharset = "Cp" + cpID;
                        "".getBytes(tmpCharset);
                        charset = tmpCharset;
                        charsetValid = true;
                    } catch (Exception e) {
                        try {
                            String tmpCharset = "MS" + cpID;
                            "".getBytes(tmpCharset);
                            charset = tmpCharset;
                            charsetValid = true;
                        } catch (Exception e2) {
                        }
                    }
                } catch (SQLException ignore) {
                }
            }

            // initSQL runs within the login timeout and, unlike the setup batches above, its
            // errors fail the connection.
            if ((tmp = properties.getProperty("initSQL")) != null) {
                sendSql(tokenSqlBatch, tmp, null);
                readResponseWithTimeout(null, loginTimeout, null, null);
            }
            // Servers of major version 7 or lower report their maximum decimal precision; below 38
            // the scale limit used for decimal parameters drops to 13.
            if (metaData.majorVersion <= 7) {
                ResultSet rs = createStatement().executeQuery("SELECT @@MAX_PRECISION");
                rs.next();
                maxPrecision = rs.getInt(1);
                if (maxPrecision < 38) {
                    maxScale = 13;
                }
            }
            // With TDS 7 the database goes into the login packet; the older login record has no
            // such field, so a USE command is sent instead.
            if (!sql7 && (tmp = properties.getProperty("database")) != null) {
                setCatalog(tmp);
            }
            if ("fast".equals(properties.getProperty("statusRequest"))) {
                fastStatusRequest = true;
            }
        } catch (Throwable e) {
            try {
                socket.close();
            } catch (Throwable e1) {
            }
            throw e;
        } finally {
            initializing = false;
        }
    }

    /**
     * Build the login record for the SQL Server 6.5 protocol
     * @return bytes of the login record
     */
    private byte[] buildLoginRecord() {
        // Fixed 567-byte layout: each text field is cut to 30 chars and followed by a length byte,
        // e.g. host name at 0 with its length at 30, user at 31 with length at 61, password at 62
        // with length at 92. The deprecated String.getBytes(int, int, byte[], int) keeps only the
        // low byte of each char.
        byte[] ret = new byte[567];
        // A missing WSID with no default host name throws here, which leaves the host field zeroed
        // instead of failing the login.
        try {
            String sHostName = properties.getProperty("WSID", defaultHostName);
            if (sHostName.length() > 30) {
                sHostName = sHostName.substring(0, 30);
            }
            sHostName.getBytes(0, sHostName.length(), ret, 0);
            ret[30] = (byte) sHostName.length();
        } catch (Throwable t) {
        }
        // user and password have no null check here, so a missing property throws
        // NullPointerException out of the constructor.
        String s = properties.getProperty("user");
        if (s.length() > 30) {
            s = s.substring(0, 30);
        }
        s.getBytes(0, s.length(), ret, 31);
        ret[61] = (byte) s.length();
        String password = properties.getProperty("password");
        if (password.length() > 30) {
            password = password.substring(0, 30);
        }
        password.getBytes(0, password.length(), ret, 62);
        ret[92] = (byte) password.length();
        // The password is written a second time at offset 204 with its length at 234.
        password.getBytes(0, password.length(), ret, 204);
        ret[234] = (byte) password.length();

        ret[118] = -96;
        ret[119] = 36;
        ret[120] = 106;
        ret[122] = -86;
        ret[123] = 8;
        ret[124] = 3;
        ret[125] = 1;
        ret[126] = 6;
        ret[127] = 10;
        ret[128] = 9;
        ret[129] = 1;
        ret[130] = 1;

        // Same application name rule as in the TDS 7 login packet.
        String applName = crystalReportApp ? properties.getProperty("appname", productName) : productName;
        if (applName.length() > 30) {
            applName = applName.substring(0, 30);
        }
        applName.getBytes(0, applName.length(), ret, 140);
        ret[170] = (byte) applName.length();

        String hostname = properties.getProperty("host", "");
        if (hostname.length() > 30) {
            hostname = hostname.substring(0, 30);
        }
        hostname.getBytes(0, hostname.length(), ret, 171);
        ret[201] = (byte) hostname.length();

        ret[457] = 2;
        ret[458] = 4;
        ret[459] = 2;
        // Exactly 4 chars of clientLibrary are copied, so the constant needs at least 4 chars; its
        // length byte is the fixed 4 at offset 472.
        clientLibrary.getBytes(0, 4, ret, 462);
        ret[472] = (byte) 4;
        ret[473] = 6;
        ret[478] = 13;
        ret[479] = 17;

        // Also updates the connection's language field, the same field a language environment
        // change writes later.
        language = properties.getProperty("language", language);
        if (language.length() > 30) {
            language = language.substring(0, 30);
        }
        language.getBytes(0, language.length(), ret, 480);
        ret[510] = (byte) language.length();
        ret[511] = 1;

        // The connection's charset field itself is shortened when longer than 30 chars, not only
        // the copy in the record.
        if (charset.length() > 30) {
            charset = charset.substring(0, 30);
        }
        charset.getBytes(0, charset.length(), ret, 525);
        ret[555] = (byte) charset.length();

        // The packet size field is the literal text 000 with its length 3 at offset 563.
        String pktsize = "000";
        "000".getBytes(0, pktsize.length(), ret, 557);
        ret[563] = (byte) pktsize.length();
        return ret;
    }

    /**
     * build login packet for TDS 7 and higher
     */
    private byte[] buildLogin7Packet(Properties properties, int loginTimeout) {
        // The 94-byte fixed part holds offset and length pairs; all strings follow it as UTF-16LE
        // in the order they are appended to s, and the SSPI message comes last, so each offset is
        // 94 plus twice the chars appended before it.
        byte[] ret = new byte[94];
        SqlBuilder s = new SqlBuilder();
        int optionalFlags = 992;
        String userName;
        byte[] ntlmMessage;
        // A non-empty user or socket.hasFile() selects a SQL login with no SSPI data; otherwise
        // NTLM is used, with a handshake taken from the properties under the NtlmHandshake class
        // key or else a new NtlmAuthenticator, and optionalFlags changes accordingly.
        if ((userName = properties.getProperty("user")) != null && userName.length() != 0 || socket.hasFile()) {
            ntlmMessage = emptyBytes;
        } else {
            // windows authentication with NTLM
            try {
                ntlmHandshake = (NtlmHandshake) properties.get(ntlmHandshakeClass == null
                        ? (ntlmHandshakeClass = loadClass("com.inet.tds.NtlmHandshake")) : ntlmHandshakeClass);
                if (ntlmHandshake == null) {
                    ntlmHandshake = new NtlmAuthenticator(loginTimeout, this);
                }
                ntlmMessage = ntlmHandshake.getMessage1();
                optionalFlags = 33760;
            } catch (IOException e) {
                ntlmHandshake = null;
                ntlmMessage = emptyBytes;
                this.driver.log(e, this);
            }
        }
        // TDS version
        switch (socket.getTdsVersion()) {
        case 7:
        case 8:
            ret[7] = 113;
            ret[15] = 6;
            break;
        case 9:
            ret[4] = 2;
            ret[6] = 9;
            ret[7] = 114;
            ret[15] = 7;
            break;
        case 10:
            ret[4] = 3;
            ret[6] = 10;
            ret[7] = 115;
            break;
        case 11:
            ret[4] = 3;
            ret[6] = 11;
            ret[7] = 115;
            break;
        default:
            ret[4] = 4;
            ret[7] = 116;
            break;
        }
        // The requested packet size is stored little endian in bytes 8 and 9, e.g. 8000 (0x1F40)
        // gives 0x40, 0x1F; values above 65535 lose their high bits.
        int requestedPacketSize = Integer.parseInt(properties.getProperty("packetSize", "8000"));
        ret[8] = (byte) requestedPacketSize;
        ret[9] = (byte) (requestedPacketSize >> 8);
        // Only the low 16 bits of connectionId are sent; the modulo at its declaration keeps it
        // below 1000 anyway.
        ret[16] = (byte) connectionId;
        ret[17] = (byte) (connectionId >> 8);
        ret[24] = (byte) optionalFlags;
        ret[25] = (byte) (optionalFlags >> 8);
        // The read-only application intent sets a flag bit in byte 26; any other value leaves the
        // byte 0.
        ret[26] = "ReadOnly".equalsIgnoreCase(properties.getProperty("applicationIntent")) ? (byte) 32 : (byte) 0;
        ret[27] = socket.getTdsVersion() < 10 ? (byte) 0 : (byte) 8;
        ret[28] = -60;
        ret[29] = -1;
        ret[30] = -1;
        ret[31] = -1;
        ret[32] = 7;
        ret[33] = 4;

        // Field slots run from 36 in steps of 4 with slot 56 left zero; each call records the
        // current offset and char count before appending.
        putLoginString(ret, s, 36, properties.getProperty("WSID", defaultHostName));
        putLoginString(ret, s, 40, userName);
        // The password is sent scrambled by scramblePassword rather than as plain chars.
        putLoginString(ret, s, 44, scramblePassword(properties.getProperty("password")));
        putLoginString(ret, s, 48, crystalReportApp ? properties.getProperty("appname", productName) : productName);
        putLoginString(ret, s, 52, properties.getProperty("host", ""));
        putLoginString(ret, s, 60, clientLibrary);
        putLoginString(ret, s, 64, properties.getProperty("language", language));
        putLoginString(ret, s, 68, properties.getProperty("database", ""));

        ret[73] = 96;
        ret[74] = -116;
        ret[75] = -112;
        ret[76] = -62;
        ret[77] = 67;
        // The SSPI data starts right after the strings, e.g. 40 string chars put it at 94 + 80 =
        // 174.
        int bytesOffset = 94 + 2 * s.length();
        ret[78] = (byte) bytesOffset;
        ret[79] = (byte) (bytesOffset >> 8);
        int ntlmLength = ntlmMessage.length;
        ret[80] = (byte) ntlmLength;
        ret[81] = (byte) (ntlmLength >> 8);
        byte[] tmp = new byte[94 + 2 * s.length() + ntlmMessage.length];
        System.arraycopy(ret, 0, tmp, 0, 94);
        int j = 94;
        // Strings are laid out as UTF-16LE, low byte first.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            tmp[j++] = (byte) c;
            tmp[j++] = (byte) (c >> 8);
        }
        System.arraycopy(ntlmMessage, 0, tmp, j, ntlmMessage.length);
        // The total length goes both into the first four bytes and into bytes 82 to 85, little
        // endian.
        int length = tmp.length;
        tmp[0] = (byte) length;
        tmp[1] = (byte) (length >> 8);
        tmp[2] = (byte) (length >> 16);
        tmp[3] = (byte) (length >> 24);
        tmp[82] = (byte) length;
        tmp[83] = (byte) (length >> 8);
        tmp[84] = (byte) (length >> 16);
        tmp[85] = (byte) (length >> 24);
        return tmp;
    }

    /**
     * Simple scramble of the password: xor 0x5A5A and swap the nibbles of each byte.
     * @param password - the string contains password.
     * @return scrambled password.
     */
    private static String scramblePassword(String password) {
        // For example 'A' (0x0041) xor 0x5A5A gives 0x5A1B, and swapping the nibbles inside each
        // byte gives 0xA5B1; the same routine serves the encrypt escape in translateJdbcEscapes.
        SqlBuilder b = new SqlBuilder();
        for (int i = 0; i < password.length(); i++) {
            int c = password.charAt(i) ^ 0x5A5A;
            b.append((char) ((c & 0xF) << 4 | (c & 0xF0) >> 4 | (c & 0xF00) << 4 | (c & 0xF000) >> 4));
        }
        return b.toString();
    }

    /**
     * Put the offset and length of the string into the login packet and append the string to the string buffer.
     * @param buf - the login packet.
     * @param b - the login strings buffer
     * @param pos position of the offset and length in the packet
     * @param s the string
     */
    private static void putLoginString(byte[] buf, SqlBuilder b, int pos, String s) {
        // A null string is stored as length 0 at the current offset and appends nothing.
        if (s == null) {
            s = "";
        }
        // The offset counts bytes from the packet start, two per char already in b, e.g. 5 chars
        // before it give 104.
        int ofs = 2 * b.length() + 94;
        buf[pos] = (byte) ofs;
        buf[pos + 1] = (byte) (ofs >>> 8);
        int l = s.length();
        buf[pos + 2] = (byte) l;
        buf[pos + 3] = (byte) (l >>> 8);
        b.append(s);
    }

    @Override
    public Statement createStatement() throws SQLException {
        // resultSetType 0 means the property was absent or unparsable, so the factory's default
        // statement is created; otherwise the configured type is used with read-only concurrency.
        if (resultSetType == 0) {
            return TdsDriver.factory.createStatement(this);
        }
        return createStatement(resultSetType, ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        // Same default rule as createStatement().
        if (resultSetType == 0) {
            return TdsDriver.factory.createPreparedStatement(this, sql);
        }
        return prepareStatement(sql, resultSetType, ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        // Same default rule as createStatement().
        if (resultSetType == 0) {
            return TdsDriver.factory.createCallableStatement(this, sql);
        }
        return prepareCall(sql, resultSetType, ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * Normalize a date literal: month and day get 2 digits and the value is truncated.
     */
    private static String normalizeDateLiteral(String sql) {
        // Pads a one-digit month and a one-digit day with a leading zero, e.g. 'YYYY-M-D' becomes
        // 'YYYY-0M-0D'; text without '-' is returned trimmed. The day ends at the first space,
        // quote or double quote after the second '-', and a leading quote stays part of the year.
        sql = sql.trim();
        int sep1 = sql.indexOf('-');
        if (sep1 < 0) {
            return sql;
        }
        SqlBuilder date = new SqlBuilder(sql.length());
        // copy year
        date.append(sql.substring(0, sep1++));
        int sep2 = sql.indexOf('-', sep1);
        if (sep2 < 0) {
            date.append(sql.substring(sep1));
        } else {
            if (sep2 - sep1 == 1) {
                date.append('0');
            }
            date.append(sql.substring(sep1, sep2++));
            int sep3 = sql.indexOf(' ', sep2);
            if (sep3 < 0) {
                sep3 = sql.indexOf('\'', sep2);
            }
            if (sep3 < 0) {
                sep3 = sql.indexOf('"', sep2);
            }
            if (sep3 < 0) {
                sep3 = sql.length();
            }
            if (sep3 - sep2 == 1) {
                date.append('0');
            }
            date.append(sql.substring(sep2));
        }
        char firstChar = date.charAt(0);
        if (firstChar != '\'' && firstChar != '"') {
            // Unquoted text is cut to 21 chars, which keeps one fraction digit of 'YYYY-MM-DD
            // hh:mm:ss.f'; quoted text over 23 chars is cut to 22 and its opening quote is
            // appended again as the closing one.
            if (date.length() > 21) {
                date.setLength(21);
            }
        } else if (date.length() > 23) {
            date.setLength(22);
            date.append(firstChar);
        }
        return date.toString();
    }

    /**
     * Append the procedure name of a call escape; a version number after ';' is quoted.
     */
    private static void appendEscapedCallArgs(SqlBuilder buf, String str, int end) {
        // Only when a double quote sits at end-1 and only digits lie between the first ';' and
        // that quote does the quote move before the ';', e.g. "proc;1" with its quotes becomes
        // "proc";1; all other input is copied unchanged up to end.
        int firstSeparator = str.indexOf(';');
        if (firstSeparator >= 0 && end >= 5 && firstSeparator <= end - 2 && str.charAt(end - 1) == '"') {
            int i;
            char c;
            for (i = firstSeparator + 1; i < end - 1 && (c = str.charAt(i)) >= '0' && c <= '9'; i++) {
            }
            if (i == end - 1) {
                buf.append(str.substring(0, firstSeparator)).append('"').append(str.substring(firstSeparator, end - 1));
                return;
            }
            buf.append(str.substring(0, end));
            return;
        }
        buf.append(str.substring(0, end));
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        // A statement is created only to receive the flags the translation sets; preparing is
        // false, so text without braces or the marker char comes back unchanged.
        return translateJdbcEscapes(sql, TdsDriver.factory.createStatement(this), false);
    }

    /**
     * Replace the JDBC escape sequences with TDS sql syntax.
     * @return the translated sql string
     */
    final String translateJdbcEscapes(String sql, TdsStatement stmt, boolean preparing) throws SQLException {
        // Both flags are reset first because they describe only the sql of this call.
        stmt.forUpdate = false;
        stmt.hasReturnValue = false;
        // Fast path: without '{' or the marker char and when not preparing, the text is returned
        // as is and no for update scan runs, so forUpdate stays false.
        if (sql.indexOf('{') < 0 && sql.indexOf('\u9264') < 0 && !preparing) {
            return sql;
        }
        // One pass over the chars, tracking string literals so braces and keywords inside quotes
        // are left alone; changed records whether the output differs, and sPos and forPos count
        // matched chars of the two for-clauses.
        char[] sqlChars = sql.toCharArray();
        SqlBuilder chbuf = new SqlBuilder(sqlChars.length);
        boolean inString = false;
        boolean changed = false;
        char stringTerm = '"';
        int sPos = 0;
        int forPos = 0;
        for (int j = 0; j < sqlChars.length; j++) {
            char c = sqlChars[j];
            switch (c) {
            // A quote opens a literal and only the same kind of quote closes it; both pattern
            // counters restart at every quote.
            case '"':
            case '\'':
                if (!inString) {
                    inString = true;
                    stringTerm = c;
                } else if (stringTerm == c) {
                    inString = false;
                }
                forPos = 0;
                sPos = 0;
                chbuf.append(c);
                break;
            // Outside literals a brace starts an escape: spaces are skipped, leading non-letters
            // such as ?= are kept in ident, and the following letters form the lower-cased
            // keyword.
            case '{':
                if (!inString) {
                    changed = true;
                    j++;
                    while (j < sqlChars.length && sqlChars[j] == ' ') {
                        j++;
                    }
                    // characters before the keyword, e.g. "?=" of a call
                    SqlBuilder ident = new SqlBuilder();
                    while (j < sqlChars.length && (sqlChars[j] < 'a' || sqlChars[j] > 'z')
                            && (sqlChars[j] < 'A' || sqlChars[j] > 'Z')) {
                        ident.append(sqlChars[j++]);
                    }
                    SqlBuilder opname = new SqlBuilder();
                    while (j < sqlChars.length && (sqlChars[j] >= 'a' && sqlChars[j] <= 'z'
                            || sqlChars[j] >= 'A' && sqlChars[j] <= 'Z')) {
                        opname.append(Character.toLowerCase(sqlChars[j++]));
                    }
                    String operation = opname.toString();
                    // Scans to the matching closing brace, counting nested braces outside quotes;
                    // without one the operand runs to the end of the text. Moving j onto the brace
                    // lets the for loop step past it.
                    int k = j;
                    int scnt = 1;
                    char quoteCharacter = '\0';
                    for (; k < sqlChars.length; k++) {
                        switch (sqlChars[k]) {
                        case '"':
                        case '\'':
                            if (quoteCharacter == '\0') {
                                quoteCharacter = sqlChars[k];
                                break;
                            }
                            if (quoteCharacter == sqlChars[k]) {
                                quoteCharacter = '\0';
                            }
                            break;
                        case '{':
                            if (quoteCharacter == '\0') {
                                scnt++;
                            }
                            break;
                        case '}':
                            if (quoteCharacter == '\0') {
                                scnt--;
                            }
                            break;
                        default:
                            break;
                        }
                        if (scnt == 0) {
                            break;
                        }
                    }
                    String operand = sql.substring(j, k);
                    j += operand.length();
                    if (!operation.equals("d") && !operation.equals("t") && !operation.equals("ts")) {
                        // call becomes execute plus one ? per ? in ident, e.g. {?= call sp(?,?)}
                        // gives execute ? sp ?,? followed by spaces, and hasReturnValue is set;
                        // text after the last ')' follows the arguments.
                        if (operation.equals("call")) {
                            if (chbuf.length() > 0) {
                                chbuf.append(' ');
                            }
                            chbuf.append("execute ");
                            for (int i = 0; i < ident.length(); i++) {
                                if (ident.charAt(i) == '?') {
                                    stmt.hasReturnValue = true;
                                    chbuf.append('?');
                                }
                            }
                            int openBracket = operand.indexOf('(');
                            if (openBracket >= 0) {
                                appendEscapedCallArgs(chbuf, operand, openBracket);
                                chbuf.append(' ');
                                int lastClosingBracket = operand.lastIndexOf(')');
                                if (lastClosingBracket >= 0) {
                                    chbuf.append(operand.substring(openBracket + 1, lastClosingBracket));
                                    chbuf.append(' ');
                                    chbuf.append(operand.substring(lastClosingBracket + 1));
                                } else {
                                    chbuf.append(operand.substring(openBracket + 1));
                                }
                            } else {
                                appendEscapedCallArgs(chbuf, operand, operand.length());
                            }
                            chbuf.append(' ');
                            break;
                        }
                        if (operation.equals("escape")) {
                            chbuf.append(" escape ");
                            chbuf.append(operand);
                            break;
                        }
                        if (operation.equals("fn")) {
                            chbuf.append(EscapeTranslator.translate(operand));
                            break;
                        }
                        if (operation.equals("oj")) {
                            chbuf.append(operand);
                            break;
                        }
                        // Strips an N prefix and the outer quote pair, scrambles the text with
                        // scramblePassword and writes it as a hex literal with each char's low
                        // byte first, e.g. 'A' scrambles to 0xA5B1 and is written 0xB1A5.
                        if (operation.equals("encrypt")) {
                            String pwd = operand.trim();
                            if (pwd.length() > 0 && pwd.charAt(0) == 'N') {
                                pwd = pwd.substring(1);
                            }
                            if (pwd.length() > 1) {
                                pwd = pwd.substring(1, pwd.length() - 1);
                            }
                            String scrambled = scramblePassword(pwd);
                            chbuf.append("0x");
                            for (int i = 0; i < scrambled.length(); i++) {
                                char value = scrambled.charAt(i);
                                char low = (char) hexDigitBytes[value & 0xf];
                                char shifted = (char) (value >>> 4);
                                chbuf.append((char) hexDigitBytes[shifted & 0xf]);
                                chbuf.append(low);
                                char highByte = (char) (shifted >>> 4);
                                char highLow = (char) hexDigitBytes[highByte & 0xf];
                                chbuf.append((char) hexDigitBytes[(char) (highByte >>> 4) & 0xf]);
                                chbuf.append(highLow);
                            }
                            break;
                        }
                        // An empty keyword only happens when no letter follows before the end of
                        // the text, so the operand is empty too.
                        if (operation.length() == 0) {
                            chbuf.append(operand);
                            break;
                        }
                        // Any other keyword fails with SQL state 37000.
                        throw TdsDriver.factory.createException(this, "Unknown escape sequence '{ " + operation + operand + "}'", "37000");
                    }
                    // Date, time and timestamp escapes stay escapes with the lower-cased keyword
                    // on servers of major version 7 or higher; older servers get the literal from
                    // normalizeDateLiteral.
                    if (metaData.majorVersion >= 7) {
                        chbuf.append('{').append(operation).append(' ').append(operand).append('}');
                        break;
                    }
                    chbuf.append(normalizeDateLiteral(operand));
                    break;
                }
                chbuf.append(sqlChars[j]);
                break;
            // Inside a literal, the marker char followed by _ or % becomes that wildcard in
            // brackets, e.g. marker plus % gives [%]; anywhere else the marker is copied.
            case '\u9264':
                if (inString && sqlChars.length > j + 1 && (sqlChars[j + 1] == '_' || sqlChars[j + 1] == '%')) {
                    chbuf.append('[');
                    j++;
                    chbuf.append(sqlChars[j]);
                    chbuf.append(']');
                    changed = true;
                    break;
                }
                chbuf.append(sqlChars[j]);
                break;
            // Outside literals each char advances both pattern matches; a mismatch restarts the
            // count at 0 without retesting the current char.
            default:
                chbuf.append(c);
                if (!inString) {
                    char lower = (char) (c | 0x20);
                    if (lower == forUpdateChars[sPos]) {
                        // A complete for update only sets stmt.forUpdate and keeps the text.
                        if (++sPos == forUpdateChars.length) {
                            stmt.forUpdate = true;
                            sPos = 0;
                        }
                    } else {
                        sPos = 0;
                    }
                    if (lower == forReadOnlyChars[forPos]) {
                        if (++forPos != forReadOnlyChars.length) {
                            break;
                        }
                        // remove "for read only"
                        changed = true;
                        // The 13 matched chars were already appended, so cutting that many from
                        // the end drops the clause.
                        chbuf.setLength(chbuf.length() - forReadOnlyChars.length);
                    }
                    forPos = 0;
                }
                break;
            }
        }
        // Returning the original object when nothing changed spares a copy.
        if (changed) {
            return chbuf.toString();
        }
        return sql;
    }

    @Override
    public synchronized void setAutoCommit(boolean autocommit) throws SQLException {
        // The field is set before the request goes out, so after a failure it already holds the
        // new mode.
        try {
            if (this.autoCommit == autocommit) {
                return;
            }
            this.autoCommit = autocommit;
            String sql;
            // With fulltran=false the implicit-transactions session option is toggled; otherwise a
            // transaction is begun explicitly. Turning auto-commit on commits any open transaction
            // in both forms.
            if (!fullTransactions) {
                sql = autocommit ? "IF @@TRANCOUNT>0 COMMIT TRAN SET IMPLICIT_TRANSACTIONS OFF" : "SET IMPLICIT_TRANSACTIONS ON";
            } else {
                sql = autocommit ? "IF @@TRANCOUNT>0 COMMIT TRAN" : "BEGIN TRAN";
            }
            driver.log(sql, this);
            // From TDS version 9 the SQL text is only logged, and a commit or begin
            // transaction-manager request is sent instead.
            if (atLeast2005) {
                sendTransactionRequest(autocommit ? txnRequestCommit : txnRequestBegin, null);
                return;
            }
            sendSql(tokenSqlBatch, sql, null);
            readResponse(null, null, null);
        } catch (Throwable e) {
            throw toSqlException(e);
        }
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return autoCommit;
    }

    @Override
    public synchronized void commit() throws SQLException {
        String sql;
        // In manual-commit mode with full transactions a new transaction begins in the same batch;
        // the version 9 request gets the same effect from the fresh-descriptor flag in
        // sendTransactionRequest.
        if (!autoCommit && fullTransactions) {
            sql = "IF @@TRANCOUNT>0 COMMIT TRAN BEGIN TRAN";
        } else {
            sql = "IF @@TRANCOUNT>0 COMMIT TRAN";
        }
        try {
            driver.log(sql, this);
            if (atLeast2005) {
                sendTransactionRequest(txnRequestCommit, null);
            } else {
                sendSql(tokenSqlBatch, sql, null);
                readResponse(null, null, null);
            }
            // All savepoints end with the transaction.
            popSavepoints((Savepoint) null);
        } catch (Throwable e) {
            throw toSqlException(e);
        }
    }

    @Override
    public synchronized void rollback() throws SQLException {
        String sql;
        // Same rule as commit: in manual-commit mode with full transactions a new transaction
        // begins right after the rollback.
        if (!autoCommit && fullTransactions) {
            sql = "IF @@TRANCOUNT>0 ROLLBACK TRAN BEGIN TRAN";
        } else {
            sql = "IF @@TRANCOUNT>0 ROLLBACK TRAN";
        }
        try {
            driver.log(sql, this);
            if (atLeast2005) {
                sendTransactionRequest(txnRequestRollback, null);
            } else {
                sendSql(tokenSqlBatch, sql, null);
                readResponse(null, null, null);
            }
            popSavepoints((Savepoint) null);
        } catch (Throwable e) {
            throw toSqlException(e);
        }
    }

    @Override
    public void close() {
        // closed is set first so nested calls, for example from toSqlException, return at once.
        if (!closed) {
            closed = true;
            if (driver.isLogging()) {
                driver.log("Connection.close", this);
            }
            try {
                if (!socket.isClosed()) {
                    // cancelPending is cleared so ensureConnected does not drain before the
                    // rollback batch; its response is never read and any error is ignored.
                    cancelPending = false;
                    sendSql(tokenSqlBatch, "ROLLBACK TRAN", null);
                }
            } catch (Throwable e) {
            }
            popSavepoints((Savepoint) null);
            try {
                socket.close();
            } catch (Throwable e) {
                driver.log(e, this);
            } finally {
                // A null socket makes ensureConnected report the connection as closed from now on.
                socket = null;
            }
        }
    }

    @Override
    public synchronized boolean isClosed() {
        // An open connection is also pinged with a 5-second timeout, and a failed ping closes it.
        if (closed || !pingServer(5)) {
            return true;
        }
        return false;
    }

    /**
     * Check that the server responds. Pending data is skipped first.
     * @param timeout in seconds for the server response.
     * @return true if the connection is alive, false if it was closed
     */
    final boolean pingServer(int timeout) {
        try {
            // Leftover bytes from an earlier response are drained first so the ping's own answer
            // is what gets read.
            if (socket.available() > 0) {
                drainPending();
                cancelPending = false;
            }
            long ct = System.currentTimeMillis();
            // At most one round trip per second: a call within 1000 ms of the last successful ping
            // returns true without contacting the server.
            if (lastPingMillis + 1000L > ct) {
                return true;
            }
            sendSql(tokenSqlBatch, "SELECT 1", null);
            readResponseWithTimeout(null, timeout * 1000, null, null);
            lastPingMillis = ct;
            return true;
        } catch (Throwable t) {
            close();
            return false;
        }
    }

    /**
     * Send an attention signal that cancels the running query.
     */
    private void sendAttention() throws IOException {
        // The attention packet is a header only, marked as the last packet of its request.
        int hsz = headerSize(tokenAttention, true);
        writePacketHeader(tokenAttention, hsz, true, true);
        socket.write(buffer, 0, hsz);
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return metaData;
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        // Only stored locally; nothing is sent to the server.
        this.readOnly = readOnly;
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return readOnly;
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        try {
            // A name starting with a quote is used verbatim; any other is wrapped in double quotes
            // with inner double quotes doubled, e.g. my"db gives use "my""db", and null gives use
            // "null".
            boolean quoted = false;
            if (catalog != null && catalog.length() > 1) {
                char first = catalog.charAt(0);
                quoted = first == '"' || first == '\'';
            }
            String command = quoted ? "use " + catalog
                    : "use \"" + (catalog != null ? catalog.replace("\"", "\"\"") : null) + '"';
            synchronized (this) {
                sendSql(tokenSqlBatch, command, null);
                if (driver.isLogging()) {
                    driver.log(command, this);
                }
                // The catalog field is not set here; the database environment change in the
                // response updates it and clears preparedCache.
                readResponse(null, null, null);
            }
        } catch (Throwable t) {
            throw toSqlException(t);
        }
    }

    @Override
    public String getCatalog() throws SQLException {
        // Reflects the last database environment change from the server, not the argument passed
        // to setCatalog.
        return catalog;
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        String command;
        switch (level) {
        // TRANSACTION_NONE sends nothing and, with implicit transactions, switches auto-commit on.
        case TRANSACTION_NONE:
            isolationLevel = level;
            if (implicitTransactions) {
                setAutoCommit(true);
            }
            return;
        case TRANSACTION_READ_UNCOMMITTED:
            command = "SET TRANSACTION ISOLATION LEVEL READ UNCOMMITTED";
            break;
        case TRANSACTION_READ_COMMITTED:
            command = "SET TRANSACTION ISOLATION LEVEL READ COMMITTED";
            break;
        case TRANSACTION_REPEATABLE_READ:
            command = "SET TRANSACTION ISOLATION LEVEL REPEATABLE READ";
            break;
        case TRANSACTION_SERIALIZABLE:
            command = "SET TRANSACTION ISOLATION LEVEL SERIALIZABLE";
            break;
        // 4096 selects the SNAPSHOT level; any unlisted level fails with S1009 before anything is
        // sent.
        case 4096:
            command = "SET TRANSACTION ISOLATION LEVEL SNAPSHOT";
            break;
        default:
            throw TdsDriver.factory.createException(this,
                    "Incorrect argument " + level + " passed to method setTransactionIsolation.", "S1009");
        }
        synchronized (this) {
            sendSql(tokenSqlBatch, command, null);
            if (driver.isLogging()) {
                driver.log(command, this);
            }
            readResponse(null, null, null);
            // The level is recorded only after the server accepted the SET, and with implicit
            // transactions each change also turns auto-commit off.
            isolationLevel = level;
            if (implicitTransactions) {
                setAutoCommit(false);
            }
        }
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        // With statusRequest=fast the cached value is returned without a round trip.
        if (fastStatusRequest) {
            return isolationLevel;
        }
        boolean nw = noWarnings;
        try {
            // Warnings are suppressed while DBCC USEROPTIONS runs and restored in finally; a level
            // string not listed keeps the cached value, and SQL errors are only logged.
            noWarnings = true;
            ResultSet rs = createStatement().executeQuery("DBCC USEROPTIONS");
            while (rs.next()) {
                if ("isolation level".equals(rs.getString("Set Option"))) {
                    String level = rs.getString("Value");
                    if ("read uncommitted".equals(level)) {
                        isolationLevel = TRANSACTION_READ_UNCOMMITTED;
                    } else if ("read committed".equals(level)) {
                        isolationLevel = TRANSACTION_READ_COMMITTED;
                    } else if ("repeatable read".equals(level)) {
                        isolationLevel = TRANSACTION_REPEATABLE_READ;
                    } else if ("serializable".equals(level)) {
                        isolationLevel = TRANSACTION_SERIALIZABLE;
                    } else if ("snapshot".equals(level)) {
                        isolationLevel = 4096;
                    }
                    break;
                }
            }
        } catch (SQLException e) {
            driver.log(e, this);
        } finally {
            noWarnings = nw;
        }
        return isolationLevel;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        // With nowarnings readTokens never collects server messages either, so null is returned.
        if (noWarnings) {
            return null;
        }
        return warnings;
    }

    @Override
    public void clearWarnings() throws SQLException {
        warnings = null;
    }

    @Override
    public Statement createStatement(int type, int concurrency) throws SQLException {
        return TdsDriver.factory.createStatement(this, type, concurrency);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException {
        return TdsDriver.factory.createPreparedStatement(this, sql, type, concurrency);
    }

    @Override
    public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException {
        return TdsDriver.factory.createCallableStatement(this, sql, type, concurrency);
    }

    @Override
    public Map getTypeMap() throws SQLException {
        // Returns a copy, or a new empty table when none was set, so changes by the caller do not
        // reach the connection.
        if (typeMap == null) {
            return new Hashtable<>();
        }
        return (Map) typeMap.clone();
    }

    @Override
    public void setTypeMap(Map map) throws SQLException {
        // Stores a copy of the given map.
        typeMap = new Hashtable<>(map);
    }

    /**
     * Encode a string into bytes, as UCS-2 for SQL Server 7 or with the charset otherwise.
     * @param text the text that should be encoded.
     * @return encoded string in bytes.
     */
    final byte[] encodeString(String text) {
        // With TDS 7 the text is UTF-16LE whatever charset holds, e.g. "Ab" gives 41 00 62 00.
        if (sql7) {
            int bufferPos = 0;
            int textLength = text.length();
            byte[] textBytes = new byte[2 * textLength];
            for (int i = 0; i < textLength; i++) {
                char c = text.charAt(i);
                textBytes[bufferPos++] = (byte) c;
                textBytes[bufferPos++] = (byte) (c >> 8);
            }
            return textBytes;
        }
        byte[] textBytes = null;
        try {
            if (charsetValid) {
                textBytes = text.getBytes(charset);
            }
        } catch (Throwable e) {
        }
        // Without a usable charset each char is reduced to its low byte by the deprecated getBytes
        // overload.
        if (textBytes == null) {
            textBytes = new byte[text.length()];
            text.getBytes(0, textBytes.length, textBytes, 0);
        }
        return textBytes;
    }

    /**
     * Encode one character into bytes; the result is cached.
     * @param cValue the char that should be encoded.
     * @return encoded char in bytes.
     */
    private byte[] encodeChar(char cValue) {
        // The 65536-entry cache is indexed by the char value and allocated on first use; each
        // entry is built once by the same rules as encodeString.
        if (charByteCache == null) {
            charByteCache = new byte[65536][];
        }
        byte[] textBytes = charByteCache[cValue];
        if (textBytes != null) {
            return textBytes;
        }
        if (sql7) {
            textBytes = charByteCache[cValue] = new byte[2];
            textBytes[0] = (byte) cValue;
            textBytes[1] = (byte) (cValue >> 8);
            return textBytes;
        }
        try {
            if (charsetValid) {
                char[] text = {cValue};
                textBytes = charByteCache[cValue] = new String(text).getBytes(charset);
            }
        } catch (Throwable e) {
        }
        if (textBytes == null) {
            textBytes = charByteCache[cValue] = new byte[1];
            textBytes[0] = (byte) cValue;
        }
        return textBytes;
    }

    private void writeSavedDescriptor() {
        // Copies the collation bytes from the last collation environment change; before any such
        // change nothing is written.
        for (int i = 0; i < savedDescriptor.length; i++) {
            buffer[writePos++] = savedDescriptor[i];
        }
    }

    private void writeShort(int value) {
        // Little endian with no bounds check; callers leave free space in the buffer before
        // writing.
        buffer[writePos++] = (byte) value;
        buffer[writePos++] = (byte) (value >>> 8);
    }

    private void writeInt(int value) {
        // Little endian, e.g. 0x12345678 gives 78 56 34 12.
        buffer[writePos++] = (byte) value;
        buffer[writePos++] = (byte) (value >>> 8);
        buffer[writePos++] = (byte) (value >>> 16);
        buffer[writePos++] = (byte) (value >>> 24);
    }

    /**
     * Write the type info of a character parameter.
     * @param isUnicode the parameter is sent as unicode
     * @param size length in characters, negative for null
     * @param isOutput output parameters are declared with the maximum length
     */
    private void writeParamHeader(boolean isUnicode, int size, boolean isOutput) {
        if (isUnicode) {
            // Unicode sizes are converted from chars to bytes, e.g. 100 chars give 200; null keeps
            // -1.
            int byteSize = size < 0 ? -1 : size << 1;
            // From TDS version 9 unicode values are declared with the 0xFFFF maximum length, so
            // the caller sends them as length-prefixed chunks; the 8-byte total length is the byte
            // count and 0, or all 0xFF for null.
            if (atLeast2005) {
                buffer[writePos++] = -25;
                buffer[writePos++] = -1;
                buffer[writePos++] = -1;
                writeSavedDescriptor();
                writeInt(byteSize == -1 ? -1 : byteSize);
                writeInt(byteSize == -1 ? -1 : 0);
                return;
            }
            // Up to 8000 bytes the short form is used: output parameters declare 64, 31, which is
            // 8000 little endian, input parameters their own length (0 for null), and the actual
            // length follows after the collation.
            if (byteSize <= 8000) {
                buffer[writePos++] = -25;
                if (isOutput) {
                    buffer[writePos++] = 64;
                    buffer[writePos++] = 31;
                } else {
                    writeShort(size < 0 ? 0 : byteSize);
                }
                writeSavedDescriptor();
                writeShort(byteSize);
                return;
            }
            // Longer values use a header with a 4-byte maximum of 0x7FFFFFFF and a 4-byte length,
            // e.g. 5000 chars become 10000 bytes and take this form.
            buffer[writePos++] = 99;
            buffer[writePos++] = -1;
            buffer[writePos++] = -1;
            buffer[writePos++] = -1;
            buffer[writePos++] = 127;
            writeSavedDescriptor();
            writeInt(byteSize);
            return;
        }
        // Older protocol up to 255 bytes: one-byte length, with null sent as length 0.
        if (size <= 255 && !sql7) {
            buffer[writePos++] = 39;
            buffer[writePos++] = -1;
            if (size < 0) {
                size = 0;
            }
            buffer[writePos++] = (byte) size;
            return;
        }
        // TDS 7 non-unicode values up to 8000 bytes declare the 8000 maximum and a two-byte
        // length, where a null's -1 is written as FF FF.
        if (sql7 && size <= 8000) {
            buffer[writePos++] = -89;
            buffer[writePos++] = 64;
            buffer[writePos++] = 31;
            writeSavedDescriptor();
            writeShort(size);
            return;
        }
        buffer[writePos++] = 35;
        buffer[writePos++] = -1;
        buffer[writePos++] = -1;
        buffer[writePos++] = -1;
        buffer[writePos++] = 127;
        writeSavedDescriptor();
        writeInt(size);
    }

    /**
     * Write the type info of a binary parameter.
     */
    private void writeTextParamHeader(int size) {
        // Same size tiers as writeParamHeader for binary data: version 9 declares a chunked value,
        // TDS 7 up to 8000 bytes a two-byte length, the older protocol up to 255 a one-byte
        // length, and anything else the 4-byte form.
        if (atLeast2005) {
            buffer[writePos++] = -91;
            buffer[writePos++] = -1;
            buffer[writePos++] = -1;
            writeInt(size);
            writeInt(0);
            return;
        }
        if (sql7 && size <= 8000) {
            buffer[writePos++] = -91;
            buffer[writePos++] = 64;
            buffer[writePos++] = 31;
            buffer[writePos++] = (byte) size;
            buffer[writePos++] = (byte) (size >>> 8);
            return;
        }
        if (size <= 255) {
            buffer[writePos++] = 37;
            buffer[writePos++] = -1;
            buffer[writePos++] = (byte) size;
            return;
        }
        buffer[writePos++] = 34;
        buffer[writePos++] = -1;
        buffer[writePos++] = -1;
        buffer[writePos++] = -1;
        buffer[writePos++] = 127;
        writeInt(size);
    }

    /**
     * Write a parameter of a RPC call.
     * @return true if the parameter was written completely, false if it must be continued after the buffer was sent
     */
    private boolean writeParamValue(Object value, int size, int type, boolean isOutput) throws Exception {
        // Called repeatedly by sendParams and buildParamBytes with streamOffset kept between
        // calls; false means the buffer is full and the same value continues from streamOffset
        // after a packet was sent.
        switch (type) {
        case -92352:
        // RPC name: length in chars (two bytes with TDS 7), the encoded name, then a status byte
        // that is 0 for -92350 and 2 for -92352, and a zero byte.
        case -92350: {
            // parameter name
            byte[] tmp = encodeString((String) value);
            int strLen = ((String) value).length();
            if (sql7) {
                buffer[writePos++] = (byte) strLen;
                buffer[writePos++] = (byte) (strLen >>> 8);
            } else {
                buffer[writePos++] = (byte) strLen;
            }
            System.arraycopy(tmp, 0, buffer, writePos, tmp.length);
            writePos += tmp.length;
            buffer[writePos++] = (byte) (-92350 - type);
            buffer[writePos++] = 0;
            return true;
        }
        // Parameter name with a leading @ counted in its length, e.g. x is written with length 2;
        // with TDS 7 the @ gets a zero high byte.
        case -12349: {
            byte[] tmp = encodeString((String) value);
            int strLen = ((String) value).length() + 1;
            buffer[writePos++] = (byte) strLen;
            buffer[writePos++] = 64;
            if (sql7) {
                buffer[writePos++] = 0;
            }
            System.arraycopy(tmp, 0, buffer, writePos, tmp.length);
            writePos += tmp.length;
            pendingNullPrefix = true;
            return true;
        }
        // Types -12346 and -12342 write nothing in RPC form.
        case -12346:
            return true;
        // Raw bytes are copied as far as the buffer allows, continuing at streamOffset on the next
        // call.
        case -12343: {
            byte[] bytes = (byte[]) value;
            int length = bytes.length;
            int count = Math.min(length - streamOffset, buffer.length - writePos);
            System.arraycopy(bytes, streamOffset, buffer, writePos, count);
            writePos += count;
            streamOffset += count;
            return length == streamOffset;
        }
        case -12342:
            return true;
        default:
            // On the first call for a value, a zero byte (skipped right after a -12349 name) and
            // then 1 for output or 0 for input come before the type info.
            if (streamOffset == 0) {
                if (!pendingNullPrefix) {
                    buffer[writePos++] = 0;
                }
                pendingNullPrefix = false;
                buffer[writePos++] = isOutput ? (byte) 1 : (byte) 0;
            }
            // For a null value each listed type writes its type info with a null length; unlisted
            // types leave the labelled block and reach the value switch with a null value.
            nullValue:
            if (value == null) {
                switch (type) {
                case -22348:
                case -12347:
                case -12222:
                case -15:
                case -10:
                case -9:
                case -8:
                case 2009:
                case 2011:
                    writeParamHeader(sql7, -1, isOutput);
                    return true;
                case -12348:
                case -1:
                case 1:
                case 12:
                case 2005:
                    if (asciiStrings) {
                        writeParamHeader(false, -1, isOutput);
                    } else {
                        writeParamHeader(unicode, -1, isOutput);
                    }
                    return true;
                case -12223:
                    writeParamHeader(false, -1, isOutput);
                    return true;
                case -11:
                    writeParamHeader(false, -1, isOutput);
                    return true;
                case -7:
                case -6:
                case 4:
                case 5:
                case 16:
                    buffer[writePos++] = 38;
                    buffer[writePos++] = 4;
                    buffer[writePos++] = 0;
                    return true;
                // BIGINT null is an 8-byte integer null on servers of major version 8 or higher
                // with TDS 7, otherwise a numeric null with size 0.
                case -5:
                    if (metaData.majorVersion >= 8 && sql7) {
                        buffer[writePos++] = 38;
                        buffer[writePos++] = 8;
                        buffer[writePos++] = 0;
                        return true;
                    }
                    size = 0;
                    break;
                case -4:
                case -3:
                case -2:
                case 2004:
                    // Binary null: from version 9 the chunked header with all-0xFF maximum and
                    // length, TDS 7 before that the 8000 maximum and FF FF, the older protocol a
                    // one-byte form with length 0.
                    if (sql7) {
                        buffer[writePos++] = -91;
                        if (atLeast2005) {
                            // maximum length and null
                            for (int i = 0; i < 10; i++) {
                                buffer[writePos++] = -1;
                            }
                        } else {
                            buffer[writePos++] = 64;
                            buffer[writePos++] = 31;
                            buffer[writePos++] = -1;
                            buffer[writePos++] = -1;
                        }
                    } else {
                        buffer[writePos++] = 37;
                        buffer[writePos++] = -1;
                        buffer[writePos++] = 0;
                    }
                    return true;
                case 0:
                    buffer[writePos++] = 31;
                    return true;
                case 2:
                case 3:
                    break;
                case 6:
                case 8:
                    buffer[writePos++] = 109;
                    buffer[writePos++] = 8;
                    buffer[writePos++] = 0;
                    return true;
                case 7:
                    buffer[writePos++] = 109;
                    buffer[writePos++] = 4;
                    buffer[writePos++] = 0;
                    return true;
                case 91:
                case 92:
                case 93:
                    buffer[writePos++] = 111;
                    buffer[writePos++] = 8;
                    buffer[writePos++] = 0;
                    return true;
                default:
                    break nullValue;
                }
                // null numeric
                buffer[writePos++] = 106;
                buffer[writePos++] = (byte) maxScale;
                buffer[writePos++] = (byte) maxPrecision;
                buffer[writePos++] = (byte) size;
                buffer[writePos++] = 0;
                return true;
            }
            switch (type) {
            // Type -90000 marks a stream consumed by an earlier execution, which must be set again
            // first.
            case -90000:
                throw TdsDriver.factory.createException(this,
                        "One of set parameter is a streaming Object and it was already in previous execution. Streaming parameter have to reset before reexecuting.",
                        "S1000");
            case -22348:
            case -12348: {
                // Character readers: -22348 is always unicode, -12348 follows the connection's
                // unicode mode.
                boolean isUnicode = unicode || type == -22348;
                if (streamOffset == 0) {
                    writeParamHeader(isUnicode, size, isOutput);
                }
                boolean chunked = isUnicode && atLeast2005;
                // Chars per call are limited by the free space minus 8 bytes for chunk length and
                // terminator, halved for unicode, e.g. 1000 free bytes allow 496 unicode chars;
                // the reader may return fewer, and the rest follows on later calls.
                int maxcnt = Math.min(size - streamOffset, (buffer.length - writePos - 8) / (isUnicode ? 2 : 1));
                char[] tmp = new char[maxcnt];
                int fsize = ((Reader) value).read(tmp, 0, maxcnt);
                if (fsize == -1) {
                    throw TdsDriver.factory.createException(this, "Unexpected end in parameter/value reader at position "
                            + streamOffset + " required length " + size, "S1009");
                }
                // From version 9 each unicode chunk is preceded by its byte length, and the value
                // ends with a zero-length chunk.
                if (chunked && fsize > 0) {
                    writeInt(fsize << 1);
                }
                if (isUnicode) {
                    for (int j = 0; j < fsize; j++) {
                        char c = tmp[j];
                        buffer[writePos++] = (byte) c;
                        buffer[writePos++] = (byte) (c >> 8);
                    }
                } else {
                    byte[] encoded = encodeString(new String(tmp));
                    // If the charset encodes the chars to a different byte count, the low byte of
                    // each char is used instead so that one byte per char matches the declared
                    // size.
                    if (encoded.length != fsize) {
                        encoded = new byte[fsize];
                        new String(tmp).getBytes(0, fsize, encoded, 0);
                    }
                    System.arraycopy(encoded, 0, buffer, writePos, fsize);
                    writePos += fsize;
                }
                streamOffset += fsize;
                if (streamOffset == size) {
                    if (chunked) {
                        writeInt(0);
                    }
                    return true;
                }
                return false;
            }
            case -12347: {
                if (streamOffset == 0) {
                    // The stream holds two bytes per char, so an odd byte size is rejected and the
                    // header declares size / 2 chars.
                    if (size % 2 == 1) {
                        throw TdsDriver.factory.createException(this, "Odd length of unicode stream:" + size, "S1009");
                    }
                    writeParamHeader(sql7, size / 2, isOutput);
                }
                boolean chunked = sql7 && atLeast2005;
                int chars = Math.min(size - streamOffset, buffer.length - writePos - 8) / 2;
                if (chars > 0 && chunked) {
                    writeInt(chars << 1);
                }
                for (; chars > 0; chars--) {
                    // Stream bytes come high byte first and are written low byte first with TDS 7,
                    // e.g. 00 41 becomes 41 00; the older protocol re-encodes each char with
                    // encodeChar.
                    int high = ((InputStream) value).read();
                    int low = ((InputStream) value).read();
                    if (low == -1) {
                        throw TdsDriver.factory.createException(this, "Unexpected end in unicode parameter/value stream at position "
                                + streamOffset + " required length " + size, "S1009");
                    }
                    streamOffset += 2;
                    if (sql7) {
                        buffer[writePos++] = (byte) low;
                        buffer[writePos++] = (byte) high;
                    } else {
                        byte[] bytes = encodeChar((char) (high << 8 | low));
                        for (int i = 0; i < bytes.length; i++) {
                            buffer[writePos++] = bytes[i];
                        }
                    }
                }
                if (streamOffset == size) {
                    if (chunked) {
                        writeInt(0);
                    }
                    return true;
                }
                return false;
            }
            case -12344:
            case -12223:
            case -12222:
            case -11:
            case -9:
            case 1:
            case 12: {
                // start is the byte position inside the encoded value where this call continues,
                // e.g. streamOffset 10 with two-byte chars gives 20.
                int start = streamOffset * charWidth;
                boolean isUnicode;
                byte[] tmp;
                int count;
                // -12344 is already encoded and counts as unicode exactly when TDS 7 is used.
                if (type == -12344) {
                    isUnicode = sql7;
                    tmp = (byte[]) value;
                    count = tmp.length;
                } else {
                    // -12223 and -11 are never unicode, -12222 keeps this first result, and with
                    // asciiStrings CHAR and VARCHAR are sent as single bytes.
                    isUnicode = unicode || sql7 && type == -9 || sql7 && type == -12222;
                    if (type != -12222) {
                        isUnicode = type != -12223 && type != -11 ? isUnicode && (!asciiStrings || type != 1 && type != 12) : false;
                    }
                    if (isUnicode) {
                        // A unicode string longer than the free space is encoded piecewise: only
                        // the next fitting substring is encoded, start drops to 0, and count keeps
                        // the full byte length for the header.
                        int maxChars = (buffer.length - writePos - 16) / charWidth;
                        int vlen = ((String) value).length();
                        if (maxChars < vlen) {
                            int part = Math.min(maxChars, vlen - streamOffset);
                            tmp = encodeString(((String) value).substring(streamOffset, streamOffset + part));
                            start = 0;
                            count = vlen * charWidth;
                        } else {
                            tmp = encodeString((String) value);
                            count = tmp.length;
                        }
                    } else {
                        tmp = null;
                        try {
                            if (charsetValid) {
                                tmp = ((String) value).getBytes(charset);
                            }
                        } catch (Throwable t) {
                        }
                        if (tmp == null) {
                            tmp = new byte[((String) value).length()];
                            ((String) value).getBytes(0, tmp.length, tmp, 0);
                        }
                        count = tmp.length;
                        // On the older protocol an empty string is sent as one space, because
                        // decodeValue turns a zero length into null there.
                        if (count == 0 && !sql7) {
                            tmp = new byte[]{32};
                            count = 1;
                        }
                        start = streamOffset;
                    }
                }
                if (streamOffset == 0) {
                    writeParamHeader(isUnicode, isUnicode ? count / 2 : count, isOutput);
                }
                boolean chunked = isUnicode && atLeast2005;
                // Unicode lengths are rounded down to whole chars, e.g. 501 free bytes send 250
                // chars, 500 bytes.
                int len = Math.min(tmp.length - start, buffer.length - writePos - 8);
                int chars;
                if (isUnicode) {
                    chars = len / 2;
                    len = chars << 1;
                } else {
                    chars = len;
                }
                if (len > 0) {
                    if (chunked) {
                        writeInt(len);
                    }
                    System.arraycopy(tmp, start, buffer, writePos, len);
                    streamOffset += chars;
                    writePos += len;
                }
                boolean finished;
                // The value ends when every char or byte was sent; from version 9 a zero-length
                // chunk then closes it.
                if (type == -12344) {
                    finished = streamOffset * charWidth >= tmp.length;
                } else if (isUnicode) {
                    finished = streamOffset >= ((String) value).length();
                } else {
                    finished = streamOffset >= tmp.length;
                }
                if (finished && chunked) {
                    writeInt(0);
                }
                return finished;
            }
            case -12341: {
                // The whole CLOB text is fetched and encoded with the platform default on every
                // call, and streamOffset counts bytes of that array.
                TdsClob clob = (TdsClob) value;
                if (streamOffset == 0) {
                    writeParamHeader(clob.unicode, size, isOutput);
                }
                byte[] bytes = clob.getSubString(1L, (int) clob.length()).getBytes();
                int count = Math.min(bytes.length - streamOffset, buffer.length - writePos);
                if (count > 0) {
                    System.arraycopy(bytes, streamOffset, buffer, writePos, count);
                    streamOffset += count;
                    writePos += count;
                }
                return streamOffset >= bytes.length;
            }
            // Types -150 and 0 send a four-byte integer null even when a value is set.
            case -150:
            case 0:
                buffer[writePos++] = 38;
                buffer[writePos++] = 4;
                buffer[writePos++] = 0;
                return true;
            case -7:
            case 16:
                // Boolean as one byte, 1 for true.
                buffer[writePos++] = 50;
                buffer[writePos++] = ((Boolean) value).booleanValue() ? (byte) 1 : (byte) 0;
                return true;
            case -6:
            case 4:
            case 5: {
                buffer[writePos++] = 38;
                buffer[writePos++] = 4;
                buffer[writePos++] = 4;
                int v = ((Number) value).intValue();
                // TINYINT is masked to 0..255, e.g. -1 is sent as 255.
                if (type == -6) {
                    v &= 0xff;
                }
                for (int base = 0; base < 4; base++) {
                    buffer[writePos++] = (byte) v;
                    v >>>= 8;
                }
                return true;
            }
            case -5: {
                long vlu = ((Number) value).longValue();
                // BIGINT is an 8-byte integer on servers of major version 8 or higher with TDS 7;
                // otherwise it is sent as a numeric with 8 magnitude bytes and a sign byte of 1
                // for positive and 0 for zero or negative, e.g. -5 gives sign 0 and magnitude 5.
                if (metaData.majorVersion >= 8 && sql7) {
                    buffer[writePos++] = 38;
                    buffer[writePos++] = 8;
                    buffer[writePos++] = 8;
                } else {
                    // as numeric
                    int sign;
                    if (vlu > 0L) {
                        sign = 1;
                    } else {
                        sign = 0;
                        vlu = -vlu;
                    }
                    buffer[writePos++] = 106;
                    buffer[writePos++] = 9;
                    buffer[writePos++] = (byte) maxPrecision;
                    buffer[writePos++] = 0;
                    buffer[writePos++] = 9;
                    buffer[writePos++] = (byte) sign;
                }
                for (int base = 0; base < 8; base++) {
                    buffer[writePos++] = (byte) vlu;
                    vlu >>>= 8;
                }
                return true;
            }
            case -4:
            case -3:
            case -2: {
                // A byte array's own length overrides size; a stream must deliver exactly size
                // bytes or the call fails with S1009.
                boolean vIsbytes = value instanceof byte[];
                if (vIsbytes) {
                    size = ((byte[]) value).length;
                }
                if (streamOffset == 0) {
                    writeTextParamHeader(size);
                }
                // From version 9 each fill of the buffer becomes one chunk with its length in
                // front, and a zero-length chunk ends the value.
                int maxcount = Math.min(size - streamOffset, buffer.length - writePos - 8);
                if (maxcount > 0) {
                    if (atLeast2005) {
                        writeInt(maxcount);
                    }
                    int n;
                    for (; maxcount > 0; maxcount -= n) {
                        if (vIsbytes) {
                            System.arraycopy(value, streamOffset, buffer, writePos, maxcount);
                            n = maxcount;
                        } else {
                            n = ((InputStream) value).read(buffer, writePos, maxcount);
                        }
                        if (n == -1) {
                            throw TdsDriver.factory.createException(this, "Unexpected end in binary parameter/value stream at position "
                                    + streamOffset + " required length " + size, "S1009");
                        }
                        writePos += n;
                        streamOffset += n;
                    }
                }
                if (streamOffset == size) {
                    if (atLeast2005) {
                        writeInt(0);
                    }
                    return true;
                }
                return false;
            }
            case -1:
                // ASCII stream sent byte by byte as non-unicode text, keeping 4 bytes free at the
                // buffer end.
                if (streamOffset == 0) {
                    writeParamHeader(false, size, isOutput);
                }
                while (streamOffset < size && writePos < buffer.length - 4) {
                    int read = ((InputStream) value).read();
                    if (read == -1) {
                        throw TdsDriver.factory.createException(this, "Unexpected end in ASCII parameter/value stream at position "
                                + streamOffset + " required length " + size, "S1009");
                    }
                    buffer[writePos++] = (byte) read;
                    streamOffset++;
                }
                return streamOffset == size;
            case 2:
            case 3: {
                // Integral boxes convert exactly through valueOf(long); other numbers go through
                // double, whose full binary expansion can give a long scale, e.g. 0.1 becomes a
                // value with 55 fraction digits.
                if (!(value instanceof BigDecimal)) {
                    if (!(value instanceof Long) && !(value instanceof Integer) && !(value instanceof Short)
                            && !(value instanceof Byte)) {
                        value = new BigDecimal(((Number) value).doubleValue());
                    } else {
                        value = BigDecimal.valueOf(((Number) value).longValue());
                    }
                }
                BigDecimal b = (BigDecimal) value;
                int sign = b.signum() >= 0 ? 1 : 0;
                int scale = b.scale();
                // A negative scale is removed, e.g. 1E+3 becomes 1000 with scale 0.
                if (scale < 0) {
                    b = b.setScale(0);
                    scale = b.scale();
                }
                byte[] decimalBytes = b.unscaledValue().abs().toByteArray();
                // If the magnitude is long and has a fraction, or the scale exceeds maxPrecision,
                // the scale is cut so the digits fit: for the double 0.1 the point is at index 1,
                // so the scale becomes 38 - 1 = 37 with half-up rounding.
                if (decimalBytes.length >= maxScale - 1 && scale > 0 || scale > maxPrecision) {
                    // reduce the scale so that the value fits
                    String strDecimal = b.toString();
                    int point = strDecimal.indexOf('.');
                    if (strDecimal.indexOf('E') == -1) {
                        if (point != -1) {
                            int minus = b.signum() < 0 ? 1 : 0;
                            b = b.setScale(maxPrecision - (point - minus), BigDecimal.ROUND_HALF_UP);
                        }
                    } else {
                        if (point == -1) {
                            point = strDecimal.indexOf('E') - 1;
                        }
                        // Scientific notation: the exponent after E and its sign give the count of
                        // integer digits, which limits the scale the same way.
                        int exp = Integer.parseInt(strDecimal.substring(strDecimal.indexOf('E') + 2, strDecimal.length()));
                        if (strDecimal.indexOf('+') == -1) {
                            exp = -exp;
                        }
                        int intDigits = point + exp;
                        if (intDigits > 0) {
                            b = b.setScale(maxPrecision - intDigits, BigDecimal.ROUND_HALF_UP);
                        } else if (scale > maxPrecision) {
                            b = b.setScale(maxPrecision - 1, BigDecimal.ROUND_HALF_UP);
                        }
                    }
                    scale = b.scale();
                    decimalBytes = b.unscaledValue().abs().toByteArray();
                }
                // Written as maxScale, maxPrecision, scale, length (magnitude bytes + 1), sign
                // byte (1 non-negative, 0 negative), then the magnitude little endian, e.g. 12.34
                // gives scale 2, length 3 and bytes D2 04.
                buffer[writePos++] = 106;
                buffer[writePos++] = (byte) maxScale;
                buffer[writePos++] = (byte) maxPrecision;
                buffer[writePos++] = (byte) scale;
                buffer[writePos++] = (byte) (decimalBytes.length + 1);
                buffer[writePos++] = (byte) sign;
                for (int i = 0; i < decimalBytes.length; i++) {
                    buffer[writePos++] = decimalBytes[decimalBytes.length - i - 1];
                }
                return true;
            }
            case 6:
            case 8: {
                // IEEE double bits little endian; FLOAT and DOUBLE both use 8 bytes.
                buffer[writePos++] = 109;
                buffer[writePos++] = 8;
                buffer[writePos++] = 8;
                long vl = Double.doubleToLongBits(((Number) value).doubleValue());
                for (int base = 3; base < 11; base++) {
                    buffer[writePos++] = (byte) vl;
                    vl >>>= 8;
                }
                return true;
            }
            case 7: {
                // REAL sends the 4-byte float bits little endian.
                buffer[writePos++] = 109;
                buffer[writePos++] = 4;
                buffer[writePos++] = 4;
                int vi = Float.floatToIntBits(((Number) value).floatValue());
                for (int base = 3; base < 7; base++) {
                    buffer[writePos++] = (byte) vi;
                    vi >>>= 8;
                }
                return true;
            }
            case 91:
            case 92:
            case 93: {
                int days = 0;
                int hour = 0;
                int minute = 0;
                int second = 0;
                int ms = 0;
                // A Calendar supplies date and time fields; TIME values use the fixed day number
                // 25567 instead of a date, and DATE values keep time 0.
                if (value instanceof Calendar) {
                    if (type != 92) {
                        days = calendarToSqlDays(((Calendar) value).get(Calendar.YEAR), ((Calendar) value).get(Calendar.MONTH),
                                ((Calendar) value).get(Calendar.DATE));
                    } else {
                        days = 25567;
                    }
                    if (type != 91) {
                        hour = ((Calendar) value).get(Calendar.HOUR_OF_DAY);
                        minute = ((Calendar) value).get(Calendar.MINUTE);
                        second = ((Calendar) value).get(Calendar.SECOND);
                        ms = ((Calendar) value).get(Calendar.MILLISECOND);
                    }
                }
                // Date and Timestamp match by instanceof, a plain java.util.Date only by exact
                // class; a Timestamp adds its milliseconds from the nanos only for TIMESTAMP.
                if (value instanceof Date || value instanceof Timestamp
                        || value.getClass() == (dateClass == null ? (dateClass = loadClass("java.util.Date")) : dateClass)) {
                    if (type != 92) {
                        days = calendarToSqlDays(((java.util.Date) value).getYear() + 1900, ((java.util.Date) value).getMonth(),
                                ((java.util.Date) value).getDate());
                    } else {
                        days = 25567;
                    }
                }
                if ((value instanceof Time || value instanceof Timestamp
                        || value.getClass() == (dateClass == null ? (dateClass = loadClass("java.util.Date")) : dateClass))
                        && type != 91) {
                    hour = ((java.util.Date) value).getHours();
                    minute = ((java.util.Date) value).getMinutes();
                    second = ((java.util.Date) value).getSeconds();
                    if (value instanceof Timestamp && type == 93) {
                        ms += ((Timestamp) value).getNanos() / 1000000;
                    }
                }
                // Servers of version 10 or higher get datetime2 with scale 7: 5 bytes of 100 ns
                // ticks since midnight, e.g. 01:00:00.000 gives 36,000,000,000, then 3 bytes
                // holding days plus 693595.
                if (serverVersion >= 10) {
                    // datetime2 with 7 digits scale
                    buffer[writePos++] = 42;
                    buffer[writePos++] = 7;
                    buffer[writePos++] = 8;
                    long msTime = (hour * 3600000 + minute * 60000 + second * 1000 + ms) * 10000L;
                    for (int base = 0; base < 5; base++) {
                        buffer[writePos++] = (byte) msTime;
                        msTime >>>= 8;
                    }
                    int dayValue = days + 693595;
                    for (int base = 0; base < 3; base++) {
                        buffer[writePos++] = (byte) dayValue;
                        dayValue >>>= 8;
                    }
                    return true;
                }
                // time in 1/300 seconds
                int baseTime = hour * 1080000 + minute * 18000 + second * 300 + (ms * 3 + 5) / 10;
                if (baseTime == 25920000) {
                    baseTime = 0;
                    days++;
                }
                // Outside this range of days the value cannot be stored and fails with SQL state
                // 22003.
                if (days >= -53690 && days <= 2958463) {
                    buffer[writePos++] = 111;
                    buffer[writePos++] = 8;
                    buffer[writePos++] = 8;
                    for (int base = 5; base < 9; base++) {
                        buffer[writePos++] = (byte) days;
                        days >>>= 8;
                    }
                    for (int base = 9; base < 13; base++) {
                        buffer[writePos++] = (byte) baseTime;
                        baseTime >>>= 8;
                    }
                    return true;
                }
                throw TdsDriver.factory.createException(this, "Arithmetic overflow error converting value '" + value
                        + "' to data type datetime.", "22003");
            }
            default:
                throw TdsDriver.factory.createException(this, "Unknown output datatype:" + type, "S1000");
            }
        }
    }

    /**
     * Number of days since 1900-01-01.
     * @param month zero based month
     */
    private static int calendarToSqlDays(int year, int month, int day) {
        // Day of year from the month table, plus one from March on in leap years, plus whole days
        // counted from 1753 with the quarter, century and 400-year leap terms; e.g. (1753, 0, 1)
        // gives 1 - 53691 = -53690, the lower bound checked in writeParamValue.
        int days = day + daysBeforeMonth[month];
        if (month >= 2 && (year % 400 == 0 || year % 4 == 0 && year % 100 != 0)) {
            days++;
        }
        int years = year - 1753;
        int centuries = (years + 52) / 100;
        days += years * 365 + (years >> 2) - centuries + (centuries + 1 >> 2);
        return days - 53691;
    }

    /**
     * put decimal digits, as two-byte chars if stepChars is set
     */
    private void writeDigits(int val, int digits, boolean stepChars) {
        // Writes from the right, so only the lowest digits fit and leading zeros pad, e.g. 7 with
        // 2 digits gives 07; with stepChars each digit is followed by a zero byte and the inner
        // i++ skips that slot.
        int n = stepChars ? 2 * digits : digits;
        for (int i = 1; i <= n; i++) {
            if (stepChars) {
                buffer[writePos + n - i++] = 0;
            }
            buffer[writePos + n - i] = (byte) (val % 10 + 48);
            val /= 10;
        }
        writePos += n;
    }

    /**
     * Write a parameter as sql text.
     * @return true if the parameter was written completely, false if it must be continued after the buffer was sent
     */
    private boolean writeParamText(Object value, int size, int type) throws Exception {
        // The loop lets the -9000x types rewrite the value into a function escape and retry as
        // -12346; null or type 0 leaves it and writes the literal null. With TDS 7 each ASCII char
        // written here gets a zero high byte.
        while (true) {
            if (type == -12342) {
                return true;
            }
            if (value == null || type == 0) {
                break;
            }
            switch (type) {
            case -92350: {
                // Procedure call text: exec, the encoded name and a trailing space, continued over
                // several calls as the buffer fills.
                if (streamOffset == 0) {
                    buffer[writePos++] = 'e';
                    if (sql7) {
                        buffer[writePos++] = 0;
                    }
                    buffer[writePos++] = 'x';
                    if (sql7) {
                        buffer[writePos++] = 0;
                    }
                    buffer[writePos++] = 'e';
                    if (sql7) {
                        buffer[writePos++] = 0;
                    }
                    buffer[writePos++] = 'c';
                    if (sql7) {
                        buffer[writePos++] = 0;
                    }
                    buffer[writePos++] = ' ';
                    if (sql7) {
                        buffer[writePos++] = 0;
                    }
                }
                byte[] bytes = encodeString((String) value);
                int count = Math.min(bytes.length - streamOffset, buffer.length - writePos - 2);
                System.arraycopy(bytes, streamOffset, buffer, writePos, count);
                streamOffset += count;
                writePos += count;
                if (streamOffset == bytes.length) {
                    buffer[writePos++] = ' ';
                    if (sql7) {
                        buffer[writePos++] = 0;
                    }
                    return true;
                }
                return false;
            }
            case -90003:
                value = "{fn getNText(" + value + ")}";
                type = -12346;
                continue;
            case -90002:
                value = "{fn getText(" + value + ")}";
                type = -12346;
                continue;
            case -90001:
                value = "{fn getImage(" + value + ")}";
                type = -12346;
                continue;
            case -22348:
            case -12348:
                if (streamOffset == 0) {
                    if (unicode || type == -22348) {
                        buffer[writePos++] = 'N';
                        buffer[writePos++] = 0;
                    }
                    buffer[writePos++] = 39;
                    if (sql7) {
                        buffer[writePos++] = 0;
                    }
                }
                while (streamOffset < size && writePos < buffer.length - 4) {
                    char c = (char) ((Reader) value).read();
                    if (c == '\uffff') {
                        throw TdsDriver.factory.createException(this, "End of stream at position " + streamOffset
                                + ". The needed size is " + size + '.', "22026");
                    }
                    byte[] textBytes = encodeChar(c);
                    for (int i = 0; i < textBytes.length; i++) {
                        buffer[writePos++] = textBytes[i];
                    }
                    if (c == '\'') {
                        buffer[writePos++] = 39;
                        if (sql7) {
                            buffer[writePos++] = 0;
                        }
                    }
                    streamOffset++;
                }
                if (streamOffset == size) {
                    buffer[writePos++] = 39;
                    if (sql7) {
                        buffer[writePos++] = 0;
                    }
                    return true;
                }
                return false;
            case -12347:
                if (streamOffset == 0) {
                    if (unicode) {
                        buffer[writePos++] = 'N';
                        buffer[writePos++] = 0;
                    }
                    buffer[writePos++] = 39;
                    if (sql7) {
                        buffer[writePos++] = 0;
                    }
                }
                while (streamOffset < size && writePos < buffer.length - 4) {
                    int high = ((InputStream) value).read();
                    int low = ((InputStream) value).read();
                    if (low == -1) {
                        throw TdsDriver.factory.createException(this, "Unexpected end in unicode parameter stream at position "
                                + streamOffset + " required length " + size, "S1009");
                    }
                    streamOffset += 2;
                    int c = high << 8 | low;
                    byte[] textBytes = encodeChar((char) c);
                    for (int i = 0; i < textBytes.length; i++) {
                        buffer[writePos++] = textBytes[i];
                    }
                    if (c == 39) {
                        buffer[writePos++] = 39;
                        if (sql7) {
                            buffer[writePos++] = 0;
                        }
                    }
                }
                if (streamOffset == size) {
                    buffer[writePos++] = 39;
                    if (sql7) {
                        buffer[writePos++] = 0;
                    }
                    return true;
                }
                return false;
            case -12346:
            case -12343: {
                byte[] bytes;
                if (type == -12343) {
                    bytes = (byte[]) value;
                } else {
                    bytes = encodeString((String) value);
                }
                // String or bytes are copied as they are, so quoting is up to the caller.
                int count = Math.min(bytes.length - streamOffset, buffer.length - writePos);
                System.arraycopy(bytes, streamOffset, buffer, writePos, count);
                streamOffset += count;
                writePos += count;
                return streamOffset == bytes.length;
            }
            case -9:
            case 1:
            case 12: {
                int vlen;
                byte[] theBytes;
                int pos;
                // Long strings are encoded one fitting substring at a time; short ones are encoded
                // whole and pos resumes at streamOffset chars.
                if ((vlen = buffer.length - writePos - 6) < ((String) value).length() * charWidth) {
                    int remaining = ((String) value).length() - streamOffset;
                    int count = Math.min(vlen / charWidth, remaining);
                    theBytes = encodeString(((String) value).substring(streamOffset, streamOffset + count));
                    pos = 0;
                } else {
                    theBytes = encodeString((String) value);
                    pos = streamOffset * charWidth;
                }
                int length = theBytes.length;
                if (streamOffset == 0) {
                    if (unicode || type == -9) {
                        buffer[writePos++] = 'N';
                        buffer[writePos++] = 0;
                    }
                    buffer[writePos++] = 39;
                    if (sql7) {
                        buffer[writePos++] = 0;
                    }
                }
                // The loop stops 12 bytes before the buffer end to leave room for doubled quotes
                // and the closing quote; streamOffset counts chars, pos counts bytes.
                for (; pos < length && writePos < buffer.length - 12; pos++) {
                    byte by = theBytes[pos];
                    // double a quote
                    if (by == 39 && (!sql7 || theBytes[pos + 1] == 0)) {
                        buffer[writePos++] = 39;
                        if (sql7) {
                            buffer[writePos++] = 0;
                        }
                    }
                    // a line break after a backslash
                    if ((by == 10 || by == 13) && (!sql7 || theBytes[pos + 1] == 0) && pos > 0
                            && theBytes[pos - (sql7 ? 2 : 1)] == 92) {
                        buffer[writePos++] = 92;
                        if (sql7) {
                            buffer[writePos++] = 0;
                        }
                        buffer[writePos++] = 10;
                        if (sql7) {
                            buffer[writePos++] = 0;
                        }
                    }
                    buffer[writePos++] = by;
                    if (sql7) {
                        buffer[writePos++] = theBytes[++pos];
                    }
                    streamOffset++;
                }
                if (streamOffset >= ((String) value).length()) {
                    buffer[writePos++] = 39;
                    if (sql7) {
                        buffer[writePos++] = 0;
                    }
                    return true;
                }
                return false;
            }
            case -7:
                buffer[writePos++] = (byte) (((Boolean) value).booleanValue() ? '1' : '0');
                if (sql7) {
                    buffer[writePos++] = 0;
                }
                return true;
            case -6:
            case -5:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: {
                // Numbers use String.valueOf; if the text does not fit, false is returned without
                // writing and sendParams calls again after flushing a packet.
                byte[] encoded = encodeString(String.valueOf(value));
                int length = encoded.length;
                if (encoded.length > buffer.length - writePos) {
                    return false;
                }
                System.arraycopy(encoded, 0, buffer, writePos, length);
                writePos += length;
                return true;
            }
            // Binary stream as 0x hex; at most a quarter of the free space is read per call
            // because a byte takes up to 4 bytes with TDS 7, e.g. 0xAB is written as AB.
            case -4:
                if (streamOffset == 0) {
                    buffer[writePos++] = '0';
                    if (sql7) {
                        buffer[writePos++] = 0;
                    }
                    buffer[writePos++] = 'x';
                    if (sql7) {
                        buffer[writePos++] = 0;
                    }
                }
                if (streamOffset < size && writePos < buffer.length) {
                    int count = Math.min(size - streamOffset, (buffer.length - writePos) / 4);
                    byte[] chunk = new byte[count];
                    int read = ((InputStream) value).read(chunk, 0, count);
                    if (read == -1) {
                        throw TdsDriver.factory.createException(this, "Unexpected end in Binary parameter stream at position "
                                + streamOffset + " required length " + size, "S1009");
                    }
                    for (int i = 0; i < read; i++) {
                        byte b = chunk[i];
                        byte low = hexDigitBytes[b & 0xf];
                        buffer[writePos++] = hexDigitBytes[b >>> 4 & 0xf];
                        if (sql7) {
                            buffer[writePos++] = 0;
                        }
                        buffer[writePos++] = low;
                        if (sql7) {
                            buffer[writePos++] = 0;
                        }
                        streamOffset++;
                    }
                }
                return streamOffset == size;
            case -3:
            case -2: {
                if (streamOffset == 0) {
                    buffer[writePos++] = '0';
                    if (sql7) {
                        buffer[writePos++] = 0;
                    }
                    buffer[writePos++] = 'x';
                    if (sql7) {
                        buffer[writePos++] = 0;
                    }
                }
                // Byte array as 0x hex, two digits per byte, resuming at streamOffset.
                int n = ((byte[]) value).length;
                while (streamOffset < n && writePos < buffer.length - 4) {
                    byte by = ((byte[]) value)[streamOffset];
                    byte lowDigit = hexDigitBytes[by & 0xf];
                    buffer[writePos++] = hexDigitBytes[(byte) (by >>> 4) & 0xf];
                    if (sql7) {
                        buffer[writePos++] = 0;
                    }
                    buffer[writePos++] = lowDigit;
                    if (sql7) {
                        buffer[writePos++] = 0;
                    }
                    streamOffset++;
                }
                return streamOffset == n;
            }
            case -1:
                if (streamOffset == 0) {
                    if (unicode) {
                        buffer[writePos++] = 'N';
                        buffer[writePos++] = 0;
                    }
                    buffer[writePos++] = 39;
                    if (sql7) {
                        buffer[writePos++] = 0;
                    }
                }
                while (streamOffset < size && writePos < buffer.length - 4) {
                    int read = ((InputStream) value).read();
                    if (read == -1) {
                        throw TdsDriver.factory.createException(this, "Unexpected end in ASCII parameter stream at position "
                                + streamOffset + " required length " + size, "S1009");
                    }
                    buffer[writePos++] = (byte) read;
                    if (sql7) {
                        buffer[writePos++] = 0;
                    }
                    if (read == 39) {
                        buffer[writePos++] = 39;
                        if (sql7) {
                            buffer[writePos++] = 0;
                        }
                    }
                    streamOffset++;
                }
                if (streamOffset == size) {
                    buffer[writePos++] = 39;
                    if (sql7) {
                        buffer[writePos++] = 0;
                    }
                    return true;
                }
                return false;
            case 91:
            case 92:
            case 93:
                buffer[writePos++] = 39;
                if (sql7) {
                    buffer[writePos++] = 0;
                }
                // Calendar values are written as YYYYMMDD hh:mm:ss.fff without date separators;
                // other values use their toString text through normalizeDateLiteral.
                if (value instanceof Calendar) {
                    writeDigits(((Calendar) value).get(Calendar.YEAR), 4, sql7);
                    writeDigits(((Calendar) value).get(Calendar.MONTH) + 1, 2, sql7);
                    writeDigits(((Calendar) value).get(Calendar.DATE), 2, sql7);
                    buffer[writePos++] = ' ';
                    if (sql7) {
                        buffer[writePos++] = 0;
                    }
                    writeDigits(((Calendar) value).get(Calendar.HOUR_OF_DAY), 2, sql7);
                    buffer[writePos++] = ':';
                    if (sql7) {
                        buffer[writePos++] = 0;
                    }
                    writeDigits(((Calendar) value).get(Calendar.MINUTE), 2, sql7);
                    buffer[writePos++] = ':';
                    if (sql7) {
                        buffer[writePos++] = 0;
                    }
                    writeDigits(((Calendar) value).get(Calendar.SECOND), 2, sql7);
                    buffer[writePos++] = '.';
                    if (sql7) {
                        buffer[writePos++] = 0;
                    }
                    writeDigits(((Calendar) value).get(Calendar.MILLISECOND), 3, sql7);
                } else {
                    byte[] datagram = encodeString(normalizeDateLiteral(value.toString()));
                    int length = datagram.length;
                    System.arraycopy(datagram, 0, buffer, writePos, length);
                    writePos += length;
                }
                buffer[writePos++] = 39;
                if (sql7) {
                    buffer[writePos++] = 0;
                }
                return true;
            default:
                throw TdsDriver.factory.createException(this, "Unknown output datatype:" + type, "S1000");
            }
        }
        buffer[writePos++] = 'n';
        if (sql7) {
            buffer[writePos++] = 0;
        }
        buffer[writePos++] = 'u';
        if (sql7) {
            buffer[writePos++] = 0;
        }
        buffer[writePos++] = 'l';
        if (sql7) {
            buffer[writePos++] = 0;
        }
        buffer[writePos++] = 'l';
        if (sql7) {
            buffer[writePos++] = 0;
        }
        return true;
    }

    /**
     * Send a transaction manager request (TDS 2005 and above only).
     * @param type request type
     * @param parameters request data or null
     */
    final void sendTransactionRequest(int type, byte[] parameters) throws SQLException {
        // Payload per request: enlist has a two-byte length, begin a zero byte and a length, save
        // a one-byte length with the name, commit and rollback a one-byte name length; the
        // response is read before returning.
        ensureConnected();
        try {
            byte paramLength = parameters != null ? (byte) parameters.length : (byte) 0;
            writePos = headerSize(tokenTransactionManager, true);
            buffer[writePos++] = (byte) type;
            buffer[writePos++] = 0;
            switch (type) {
            case 1:
                buffer[writePos++] = paramLength;
                buffer[writePos++] = 0;
                if (paramLength > 0) {
                    System.arraycopy(parameters, 0, buffer, writePos, paramLength);
                    writePos += paramLength;
                }
                break;
            case 5:
                buffer[writePos++] = 0;
                buffer[writePos++] = paramLength;
                if (paramLength > 0) {
                    System.arraycopy(parameters, 0, buffer, writePos, paramLength);
                    writePos += paramLength;
                }
                break;
            case 7:
            case 8: {
                // Non-short-circuit &: a fresh transaction is requested only in manual-commit mode
                // and without a savepoint name.
                boolean freshDescriptor = !autoCommit & paramLength == 0;
                // Commit and rollback are sent only while the server has given a transaction
                // descriptor; the fresh flag asks the server to begin a new transaction right
                // after.
                if (hasTransactionDescriptor()) {
                    buffer[writePos++] = paramLength;
                    if (paramLength > 0) {
                        System.arraycopy(parameters, 0, buffer, writePos, paramLength);
                        writePos += paramLength;
                    }
                    buffer[writePos++] = freshDescriptor ? (byte) 1 : (byte) 0;
                    if (freshDescriptor) {
                        buffer[writePos++] = 0;
                        buffer[writePos++] = 0;
                    }
                    break;
                }
                // Without a descriptor, manual-commit mode sends a begin request instead and
                // auto-commit mode sends nothing.
                if (freshDescriptor) {
                    sendTransactionRequest(txnRequestBegin, null);
                    return;
                }
                driver.log("No transaction", this);
                return;
            }
            case 9:
                buffer[writePos++] = paramLength;
                if (paramLength > 0) {
                    System.arraycopy(parameters, 0, buffer, writePos, paramLength);
                    writePos += paramLength;
                }
                break;
            default:
                throw TdsDriver.factory.createException(this, "Unknown MSDTC-Token " + type + ".", "01000");
            }
            writePacketHeader(tokenTransactionManager, writePos, true, true);
            socket.write(buffer, 0, writePos);
            socket.flush();
            readResponse(null, null, null);
            // After enlisting, the cached isolation level is applied again with a SET command.
            switch (type) {
            case 1:
                setTransactionIsolation(isolationLevel);
                break;
            default:
                break;
            }
        } catch (Throwable t) {
            throw toSqlException(t);
        }
    }

    private boolean hasTransactionDescriptor() {
        // An all-zero descriptor means no open transaction; environment changes 8 and 11 fill it
        // and 9, 10 and 12 zero it.
        if ((transactionDescriptor[0] | transactionDescriptor[1] | transactionDescriptor[2] | transactionDescriptor[3]
                | transactionDescriptor[4] | transactionDescriptor[5] | transactionDescriptor[6] | transactionDescriptor[7]) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Throw an exception if the connection is closed, finish a pending cancel and size the buffer.
     */
    private void ensureConnected() throws SQLException {
        // After close the socket is null; the message tells whether an OutOfMemoryError caused the
        // close.
        if (socket == null) {
            if (outOfMemory) {
                throw TdsDriver.factory.createException(this, "The connection was closed after OutOfMemoryError", "08S01");
            }
            throw TdsDriver.factory.createException(this, "The connection is closed", "08S01");
        }
        // A cancel sent earlier must be answered before a new request; cancelRequested is cleared
        // so a cancel requested during the drain turns into 'Execution was canceled'.
        if (cancelPending) {
            cancelRequested = false;
            drainPending();
            cancelPending = false;
            if (cancelRequested) {
                throw TdsDriver.factory.createException(this, "Execution was canceled.", "01000");
            }
        }
        // The buffer holds at least two packets, 512 bytes each before a size is negotiated, e.g.
        // packet size 8000 needs 16000, so sendParams can write past the packet limit before
        // flushing.
        int len = packetSize == 0 ? 512 : packetSize;
        if (buffer.length < len << 1) {
            buffer = new byte[len << 1];
        }
    }

    /**
     * Read MARS acknowledgements until the server accepts the next packet.
     */
    private void readMarsAck() throws Exception {
        // Each MARS header is read as two 8-byte halves; only acknowledgement types 2 or 4 with
        // length 16 are accepted, and bytes 4 to 7 of the second half carry the new limit.
        while (marsPending <= marsSession.sequenceNumber) {
            readFully(headerBuffer, 0, 8);
            byte type = headerBuffer[1];
            int length = readInt(headerBuffer, 4);
            if (headerBuffer[0] != marsSignature || type != 2 && type != 4 || length != 16) {
                throw TdsDriver.factory.createException(this, "MARS protocol violation.", "01000");
            }
            readFully(headerBuffer, 0, 8);
            marsPending = readInt(headerBuffer, 4);
        }
    }

    /**
     * Separator byte written between RPC calls of a batch.
     */
    final byte nullParamByte() {
        // Version 9 and later use 0xFF as the separator, older versions 0x80.
        if (atLeast2005) {
            return -1;
        }
        return -128;
    }

    /**
     * Write the parameters and send them as packets of the given type.
     * @param token packet type
     * @param params parameter values
     * @param sizes parameter sizes
     * @param types parameter types
     * @param inOut output flags
     * @param nParamsToSend number of parameters that are sent
     */
    final void sendParams(byte token, Object[] params, int[] sizes, int[] types, boolean[] inOut, int nParamsToSend) throws SQLException {
        // The first packet reserves room for the full header with transaction and MARS parts;
        // later packets use the short header.
        ensureConnected();
        int limit = packetSize == 0 ? 512 : packetSize;
        boolean first = true;
        writePos = headerSize(token, true);
        try {
            for (int i = 0; i < nParamsToSend; i++) {
                // -12345 marks a parameter that was never set; it fails before anything is sent.
                if (types[i] == -12345) {
                    throw TdsDriver.factory.createException(this, "Empty Parameter:" + i / 2, "07001");
                }
                streamOffset = 0;
                boolean eof = false;
                while (!eof) {
                    switch (token) {
                    case 3:
                        // Before each procedure name except the first a separator starts the next
                        // RPC of the batch.
                        if (i > 0 && types[i] <= -92350) {
                            buffer[writePos++] = nullParamByte();
                        }
                        eof = writeParamValue(params[i], sizes[i], types[i], inOut[i]);
                        break;
                    default:
                        eof = writeParamText(params[i], sizes[i], types[i]);
                        break;
                    }
                    // While the buffer is past the packet limit, limit bytes go out as a non-last
                    // packet and the rest moves behind a short header, e.g. limit 4096 with
                    // continuation header 8: 5000 bytes send 4096, copy 904 to offset 8, and
                    // writePos becomes 912.
                    while (writePos > limit) {
                        if (mars) {
                            readMarsAck();
                        }
                        writePacketHeader(token, limit, false, first);
                        socket.write(buffer, 0, limit);
                        first = false;
                        int hsz = headerSize(token, false);
                        System.arraycopy(buffer, limit, buffer, hsz, writePos - limit);
                        writePos -= limit - hsz;
                    }
                }
            }
            // The remainder goes out as the last packet, even if it holds only the header.
            writePacketHeader(token, writePos, true, first);
            socket.write(buffer, 0, writePos);
            socket.flush();
        } catch (Throwable e) {
            // Out of memory and network errors (SQL state 08S01) close the connection; other
            // failures send an attention so the server drops the partial request.
            SQLException se = toSqlException(e);
            if (e instanceof OutOfMemoryError) {
                outOfMemory = true;
                close();
            } else if ("08S01".equals(se.getSQLState())) {
                close();
            } else {
                cancelQuery();
            }
            throw se;
        }
    }

    /**
     * Send a large stream as bulk load packets.
     */
    final void sendBulkStream(Object in, int inLen, int jdbcType) throws SQLException {
        // Reader lengths are counted in chars and doubled to bytes, e.g. 1000 chars send 2000
        // bytes.
        this.driver.log("Bulk of " + inLen + " bytes.", this);
        try {
            switch (jdbcType) {
            case -12348:
                inLen <<= 1;
                break;
            default:
                break;
            }
            boolean last = false;
            streamOffset = 0;
            // Does not call ensureConnected; the first packet starts with the 4-byte total length
            // after a short header.
            writePos = headerSize(tokenBulkLoad, false);
            char[] vs = new char[packetSize];
            writeInt(inLen);
            while (!last) {
                // Each packet is filled to packetSize or to the remaining data plus header,
                // whichever is smaller; short reads loop until that size is reached.
                int len = Math.min(packetSize, inLen - streamOffset + writePos);
                while (writePos < len) {
                    switch (jdbcType) {
                    case -12348: {
                        int read = ((Reader) in).read(vs, 0, (len - writePos) / 2);
                        if (read == -1) {
                            throw TdsDriver.factory.createException(this, "Unexpected end in parameter/value reader at position "
                                    + streamOffset + " required length " + inLen, "S1009");
                        }
                        for (int j = 0; j < read; j++) {
                            char cValue = vs[j];
                            buffer[writePos++] = (byte) cValue;
                            buffer[writePos++] = (byte) (cValue >> 8);
                        }
                        streamOffset += 2 * read;
                        continue;
                    }
                    case -4:
                    case -1: {
                        int read = ((InputStream) in).read(buffer, writePos, len - writePos);
                        if (read == -1) {
                            throw TdsDriver.factory.createException(this, "Unexpected end in binary parameter/value stream at position "
                                    + streamOffset + " required length " + inLen, "S1009");
                        }
                        writePos += read;
                        streamOffset += read;
                        continue;
                    }
                    default:
                        throw TdsDriver.factory.createException(this, "Very Large Objects not supported for type:" + jdbcType, "01000");
                    }
                }
                if (mars) {
                    readMarsAck();
                }
                // last is known only after filling, so the final packet is marked last and the
                // response is read once all data was sent.
                last = streamOffset == inLen;
                writePacketHeader(tokenBulkLoad, len, last, false);
                socket.write(buffer, 0, len);
                writePos = headerSize(tokenBulkLoad, false);
            }
            readResponse(null, null, null);
        } catch (Throwable t) {
            throw toSqlException(t);
        }
    }

    /**
     * Size of the packet header including the transaction and MARS headers.
     */
    private int headerSize(int token, boolean firstPacket) {
        // First packets of a request, except SSPI, carry 22 extra header bytes from version 9, 30
        // in total; MARS adds 16 to every packet.
        if (firstPacket & token != tokenSspi) {
            return (atLeast2005 ? 30 : 8) + (mars ? 16 : 0);
        }
        if (mars) {
            return 24;
        }
        return 8;
    }

    /**
     * write packet header
     * @param token packet type
     * @param length packet length
     * @param last is last packet
     * @param first is first packet of the request
     */
    private void writePacketHeader(byte token, int length, boolean last, boolean first) throws IOException {
        // With MARS the session is acquired on first use and a 16-byte header with session id,
        // total length, next sequence number and window comes first; the TDS length then excludes
        // those 16 bytes.
        int pos = 0;
        if (mars) {
            if (marsSession == null) {
                acquireMarsSession();
            }
            buffer[pos++] = marsSignature;
            buffer[pos++] = 8;
            buffer[pos++] = (byte) marsSession.sessionId;
            buffer[pos++] = (byte) (marsSession.sessionId >> 8);
            buffer[pos++] = (byte) length;
            buffer[pos++] = (byte) (length >> 8);
            buffer[pos++] = (byte) (length >> 16);
            buffer[pos++] = (byte) (length >> 24);
            marsSession.sequenceNumber = ++marsSession.sequenceCounter;
            buffer[pos++] = (byte) marsSession.sequenceNumber;
            buffer[pos++] = (byte) (marsSession.sequenceNumber >> 8);
            buffer[pos++] = (byte) (marsSession.sequenceNumber >> 16);
            buffer[pos++] = (byte) (marsSession.sequenceNumber >> 24);
            marsHeaderLength = marsSession.window + 4;
            buffer[pos++] = (byte) marsHeaderLength;
            buffer[pos++] = (byte) (marsHeaderLength >> 8);
            buffer[pos++] = (byte) (marsHeaderLength >> 16);
            buffer[pos++] = (byte) (marsHeaderLength >> 24);
            length -= 16;
        }
        // TDS header: type, status 1 on the last packet, then the length big endian, e.g. 4096
        // gives 10 00.
        buffer[pos++] = token;
        buffer[pos++] = (byte) (last ? 1 : 0);
        buffer[pos++] = (byte) (length >> 8);
        buffer[pos++] = (byte) length;
        // First packets from version 9 carry a 22-byte header block holding the current
        // transaction descriptor and an outstanding request count of 1; the four bytes after the
        // length are 0, 0, 1, 0 here and all zero otherwise.
        if (atLeast2005 & first & token != tokenSspi) {
            buffer[pos++] = 0;
            buffer[pos++] = 0;
            buffer[pos++] = 1;
            buffer[pos++] = 0;
            // total length of the headers
            buffer[pos++] = 22;
            buffer[pos++] = 0;
            buffer[pos++] = 0;
            buffer[pos++] = 0;
            // transaction descriptor header
            buffer[pos++] = 18;
            buffer[pos++] = 0;
            buffer[pos++] = 0;
            buffer[pos++] = 0;
            buffer[pos++] = 2;
            buffer[pos++] = 0;
            buffer[pos++] = transactionDescriptor[0];
            buffer[pos++] = transactionDescriptor[1];
            buffer[pos++] = transactionDescriptor[2];
            buffer[pos++] = transactionDescriptor[3];
            buffer[pos++] = transactionDescriptor[4];
            buffer[pos++] = transactionDescriptor[5];
            buffer[pos++] = transactionDescriptor[6];
            buffer[pos++] = transactionDescriptor[7];
            // outstanding request count
            buffer[pos++] = 1;
            buffer[pos++] = 0;
            buffer[pos++] = 0;
            buffer[pos] = 0;
            return;
        }
        buffer[pos++] = 0;
        buffer[pos++] = 0;
        buffer[pos++] = 0;
        buffer[pos] = 0;
    }

    /**
     * Encode the parameters into a byte array.
     * @return copy of the encoded parameters
     */
    final synchronized byte[] buildParamBytes(byte token, Object[] parameters, int[] sizes, int[] types, boolean[] inOut) throws SQLException {
        // Encodes from position 0 without packet headers, doubling the buffer whenever fewer than
        // 256 bytes remain, then returns an exact copy; it overwrites the shared buffer, so it
        // must not run while a response is still being read.
        writePos = 0;
        int i = 0;
        try {
            for (; i < parameters.length; i++) {
                if (types[i] == -12345) {
                    throw TdsDriver.factory.createException(this, "Empty Parameter:" + i / 2, "S1000");
                }
                streamOffset = 0;
                boolean eof = false;
                while (!eof) {
                    if (token == tokenRpc) {
                        if (i > 0 && types[i] <= -92350) {
                            buffer[writePos++] = nullParamByte();
                        }
                        eof = writeParamValue(parameters[i], sizes[i], types[i], inOut[i]);
                    } else {
                        eof = writeParamText(parameters[i], sizes[i], types[i]);
                    }
                    if (writePos > buffer.length - 256) {
                        byte[] newArray = new byte[buffer.length << 1];
                        System.arraycopy(buffer, 0, newArray, 0, writePos);
                        buffer = newArray;
                    }
                }
            }
            byte[] resultBuffer = new byte[writePos];
            System.arraycopy(buffer, 0, resultBuffer, 0, writePos);
            return resultBuffer;
        } catch (Throwable e) {
            throw toSqlException(e);
        }
    }

    /**
     * Send a plain SQL batch.
     */
    final void sendSql(byte type, String sql, TdsStatement stmt) throws SQLException {
        // The type and stmt arguments are not used; the text goes out as an SQL batch packet
        // encoded by encodeString.
        singleValue[0] = sql;
        sendParams(tokenSqlBatch, singleValue, noValueTypes, stringTypeCode, noZeroFlags, 1);
    }

    final void sendRawBytes(byte type, byte[] parameters, TdsStatement stmt) throws SQLException {
        // Bytes are sent unchanged in packets of the given type, as used for the login and SSPI
        // messages.
        singleValue[0] = parameters;
        sendParams(type, singleValue, noValueTypes, bytesTypeCode, noZeroFlags, 1);
    }

    /**
     * Continue reading the response of a result set that was suspended for MARS.
     */
    final void resumeFrom(TdsResultSet trs) throws SQLException {
        // The current session goes back to the free stack, the suspended read state of the result
        // set is restored with its unread bytes copied to the same positions, and readTokens
        // continues with that result set as target.
        if (marsSession != null) {
            marsSessionStack.addElement(marsSession);
        }
        savedBuffer = trs.savedBuffer;
        readPos = trs.readPos;
        blockLength = trs.blockLength;
        lastPacket = trs.lastPacket;
        marsSession = trs.marsSession;
        if (buffer.length < blockLength) {
            buffer = new byte[blockLength];
        }
        System.arraycopy(savedBuffer, readPos, buffer, readPos, blockLength - readPos);
        trs.marsSession = null;
        readTokens(trs.statement, trs.statement.queryTimeout, null, trs);
    }

    /**
     * Read the response with the timeout of the statement.
     */
    final void readResponse(TdsStatement stmt, ReturnValueHandler handler, TdsResultSet resultSet) throws SQLException {
        int timeout;
        // The statement's timeout wins; without a statement the connection's query timeout is
        // used.
        if (stmt != null) {
            timeout = stmt.queryTimeout;
        } else {
            timeout = queryTimeoutMs;
        }
        readResponseWithTimeout(stmt, timeout, handler, resultSet);
    }

    /**
     * Read the response.
     * @param timeout in milliseconds
     */
    final void readResponseWithTimeout(TdsStatement stmt, int timeout, ReturnValueHandler handler, TdsResultSet resultSet) throws SQLException {
        // Resets the read state, so bytes left in the buffer from an earlier response are
        // discarded.
        blockLength = 0;
        lastPacket = false;
        readPos = 0;
        readTokens(stmt, timeout, handler, resultSet);
    }

    /**
     * Return the mars session of the result set after cancelling it.
     */
    private synchronized void releaseMarsSession(TdsResultSet resultSet) {
        // Switches temporarily to the result set's session so the attention goes to that session,
        // returns it to the free stack and restores the current one in finally.
        MarsSession thisSession = marsSession;
        try {
            marsSession = resultSet.marsSession;
            cancelQuery();
            marsSessionStack.addElement(marsSession);
        } finally {
            marsSession = thisSession;
        }
    }

    /**
     * Read and process the tokens of a response.
     */
    private void readTokens(TdsStatement stmt, int timeout, ReturnValueHandler handler, TdsResultSet resultSet) throws SQLException {
        // Errors gathered by a drain in progress are kept; otherwise each response starts with no
        // pending error.
        if (!skippingResults) {
            pendingException = null;
        }
        SQLException warningQueue = null;
        TdsResultSet currentResultSet = resultSet;
        int computeState = 0;
        Vector computeResults = null;
        try {
            queryTimeoutMillis = timeout;
            // Timeout 0 means no deadline; the socket timeout is changed only when it differs from
            // the last value set.
            if (queryTimeoutMillis != 0) {
                timeoutDeadline = System.currentTimeMillis() + queryTimeoutMillis;
            } else {
                timeoutDeadline = 0L;
            }
            if (socket != null && lastSoTimeout != queryTimeoutMillis) {
                socket.setSoTimeout(lastSoTimeout = queryTimeoutMillis);
            }
            // Loops while bytes remain or packets are still due; the first byte of each token
            // selects the case.
            while (readPos < blockLength || !lastPacket) {
                try {
                    ensureData(1);
                } catch (SQLException e) {
                    if (driver.isLogging()) {
                        driver.log("Empty last package.", this);
                    }
                    // Once the last packet has arrived, missing data for a new token is taken as
                    // the end of the response.
                    if (lastPacket && e.getMessage().startsWith("Error")) {
                        break;
                    }
                    throw e;
                }
                byte t;
                switch (t = buffer[readPos++]) {
                case -127: { // column metadata
                    ensureData(2);
                    short count = readShort(buffer, readPos);
                    readPos += 2;
                    // A count of -1 means no column metadata follows; otherwise a new result set
                    // is created unless the caller passed one to fill, and the previous one is
                    // marked complete.
                    if (count != -1) {
                        if (currentResultSet != null) {
                            currentResultSet.complete = true;
                        }
                        if (resultSet == null) {
                            currentResultSet = TdsDriver.factory.createResultSet(stmt);
                            if (stmt != null) {
                                currentResultSet.rowLimit = stmt.rowLimit;
                                stmt.addResult(currentResultSet, 3);
                            }
                        } else {
                            currentResultSet = resultSet;
                        }
                        computeState = 0;
                        TdsColumn[] cm = currentResultSet.columnInfo.columns = new TdsColumn[count];
                        for (int i = 0; i < count; i++) {
                            TdsColumn column = cm[i] = new TdsColumn();
                            ensureData(14);
                            readColumnInfo(column);
                            column.name = readBVarchar();
                        }
                    }
                    continue;
                }
                // Compute metadata: each aggregate operator byte names its column count, sum, avg,
                // min or max, and the result set is stored at index - 1 for the compute rows.
                case -120: { // compute metadata
                    ensureData(5);
                    short count = readShort(buffer, readPos);
                    readPos += 2;
                    short index = readShort(buffer, readPos);
                    readPos += 2;
                    byte byColumns = buffer[readPos++];
                    for (int i = 0; i < byColumns; i++) {
                        readPos += 2;
                    }
                    TdsResultSet ro = TdsDriver.factory.createResultSet(stmt);
                    TdsColumn[] ccm = ro.columnInfo.columns = new TdsColumn[count];
                    for (int i = 0; i < count; i++) {
                        TdsColumn column = ccm[i] = new TdsColumn();
                        ensureData(1);
                        switch (buffer[readPos++]) {
                        case 75:
                            column.name = "count";
                            break;
                        case 77:
                            column.name = "sum";
                            break;
                        case 79:
                            column.name = "avg";
                            break;
                        case 81:
                            column.name = "min";
                            break;
                        case 82:
                            column.name = "max";
                            break;
                        default:
                            break;
                        }
                        readPos += 2;
                        ensureData(14);
                        readColumnInfo(column);
                        readPos++;
                    }
                    if (stmt != null) {
                        stmt.addResult(ro, 3);
                    }
                    if (computeResults == null) {
                        computeResults = new Vector<>();
                    }
                    if (computeResults.size() < index) {
                        computeResults.setSize(index);
                    }
                    computeResults.setElementAt(ro, index - 1);
                    continue;
                }
                // Older column names: each is a one-byte length and bytes turned into chars with a
                // zero high byte by the deprecated String(byte[], int, int, int) constructor.
                case -96: { // column names
                    if (currentResultSet != null) {
                        currentResultSet.complete = true;
                    }
                    if (resultSet == null) {
                        currentResultSet = TdsDriver.factory.createResultSet(stmt);
                        if (stmt != null) {
                            stmt.addResult(currentResultSet, 3);
                        }
                    } else {
                        currentResultSet = resultSet;
                    }
                    computeState = 0;
                    Vector cnms = new Vector<>();
                    ensureData(2);
                    short length = readShort(buffer, readPos);
                    readPos += 2;
                    ensureData(length);
                    blockEnd = readPos + length;
                    while (readPos < blockEnd) {
                        byte nameLength = buffer[readPos++];
                        TdsColumn column = new TdsColumn();
                        column.name = new String(buffer, 0, readPos, nameLength);
                        readPos += nameLength;
                        cnms.addElement(column);
                    }
                    TdsColumn[] cm = new TdsColumn[cnms.size()];
                    cnms.copyInto(cm);
                    currentResultSet.columnInfo.columns = cm;
                    currentResultSet.resultMetaData = null;
                    readPos = blockEnd;
                    continue;
                }
                // Column formats for the columns already named; reading stops at the block end or
                // after the last column.
                case -95: { // column format
                    ensureData(2);
                    short length = readShort(buffer, readPos);
                    readPos += 2;
                    blockEnd = readPos + length;
                    ensureData(length);
                    int count = currentResultSet.columnInfo.columns.length;
                    for (int i = 0; readPos < blockEnd && i < count; i++) {
                        readColumnInfo(currentResultSet.columnInfo.columns[i]);
                    }
                    readPos = blockEnd;
                    continue;
                }
                // From version 9 a table name has several parts joined with dots, e.g. dbo and t
                // give dbo.t; older servers send one part.
                case -92: { // table names
                    ensureData(2);
                    short length = readShort(buffer, readPos);
                    readPos += 2;
                    blockEnd = readPos + length;
                    if (currentResultSet != null) {
                        Vector names = new Vector<>();
                        ensureData(length);
                        while (readPos < blockEnd) {
                            byte parts = atLeast2005 ? buffer[readPos++] : (byte) 1;
                            String name = "";
                            for (int i = 0; i < parts; i++) {
                                int partLength;
                                if (charWidth == 2) {
                                    partLength = readShort(buffer, readPos);
                                    readPos += 2;
                                } else {
                                    partLength = buffer[readPos++] & 0xff;
                                }
                                String part = readString(buffer, readPos, partLength);
                                readPos += partLength * charWidth;
                                if (i > 0) {
                                    name = name + '.' + part;
                                } else {
                                    name = part;
                                }
                            }
                            names.addElement(name);
                        }
                        currentResultSet.columnInfo.tableNames = names.toArray();
                    }
                    readPos = blockEnd;
                    continue;
                }
                // Status bit 0x20 brings a base column name and bit 0x10 marks a hidden column,
                // whose count is kept on the result set.
                case -91: { // column info
                    ensureData(2);
                    short length = readShort(buffer, readPos);
                    readPos += 2;
                    blockEnd = readPos + length;
                    if (currentResultSet != null) {
                        ensureData(length);
                        int i = 0;
                        currentResultSet.columnInfo.hiddenColumns = 0;
                        while (readPos < blockEnd) {
                            readPos++;
                            TdsColumn curCol = currentResultSet.columnInfo.columns[i++];
                            curCol.tableColumn = (buffer[readPos++] & 0xff) - 1;
                            byte status = buffer[readPos++];
                            if ((status & 0x20) != 0) {
                                curCol.baseName = readBVarchar();
                            }
                            if ((status & 0x10) != 0) {
                                currentResultSet.columnInfo.hiddenColumns++;
                            }
                        }
                    }
                    readPos = blockEnd;
                    continue;
                }
                // Token skipped by its length.
                case -89: {
                    ensureData(2);
                    short length = readShort(buffer, readPos);
                    readPos += 2;
                    blockEnd = readPos + length;
                    readPos = blockEnd;
                    continue;
                }
                // Older compute format: same naming and storage as the compute metadata above.
                case -88: { // compute format
                    ensureData(2);
                    short length = readShort(buffer, readPos);
                    readPos += 2;
                    blockEnd = readPos + length;
                    ensureData(length);
                    short index = readShort(buffer, readPos);
                    readPos += 2;
                    byte count = buffer[readPos++];
                    TdsResultSet ro = TdsDriver.factory.createResultSet(stmt);
                    TdsColumn[] cm;
                    ro.columnInfo.columns = cm = new TdsColumn[count];
                    for (int i = 0; i < count; i++) {
                        TdsColumn column = cm[i] = new TdsColumn();
                        switch (buffer[readPos++]) {
                        case 75:
                            column.name = "count";
                            break;
                        case 77:
                            column.name = "sum";
                            break;
                        case 79:
                            column.name = "avg";
                            break;
                        case 81:
                            column.name = "min";
                            break;
                        case 82:
                            column.name = "max";
                            break;
                        default:
                            break;
                        }
                        readPos++;
                        readColumnInfo(column);
                    }
                    if (stmt != null) {
                        stmt.addResult(ro, 3);
                    }
                    if (computeResults == null) {
                        computeResults = new Vector<>();
                    }
                    if (computeResults.size() < index) {
                        computeResults.setSize(index);
                    }
                    computeResults.setElementAt(ro, index - 1);
                    readPos = blockEnd;
                    continue;
                }
                case -87: {
                    ensureData(2);
                    short length = readShort(buffer, readPos);
                    readPos += 2;
                    blockEnd = readPos + length;
                    readPos = blockEnd;
                    continue;
                }
                // Message token: error number 16934 is handled as an error even when sent as info;
                // errors are chained and thrown after the whole response, info messages become
                // warnings unless nowarnings is set.
                case -86:
                case -85: { // error and info messages
                    ensureData(2);
                    short length = readShort(buffer, readPos);
                    readPos += 2;
                    blockEnd = readPos + length;
                    ensureData(length);
                    int errno;
                    if ((errno = readInt(buffer, readPos)) == 16934) {
                        t = -86;
                    }
                    readPos += 4;
                    byte state = buffer[readPos++];
                    byte severity = buffer[readPos++];
                    short msgLength = readShort(buffer, readPos);
                    readPos += 2;
                    // detect a SQL Server 6.5 answer to a sql7 login
                    if (initializing && charWidth > 1 && readPos + msgLength + (buffer[readPos + msgLength] & 0xff) + 4 == blockEnd) {
                        int tmpPos = readPos + msgLength * charWidth;
                        try {
                            tmpPos += (buffer[tmpPos] & 0xff) * charWidth + 1;
                            tmpPos += (buffer[tmpPos] & 0xff) * charWidth + 3;
                            if (atLeast2005) {
                                tmpPos += 2;
                            }
                        } catch (Throwable t1) {
                        }
                        // If the fields do not line up with two-byte chars, an error is queued and
                        // decoding continues with one-byte chars.
                        if (tmpPos != blockEnd) {
                            pendingException = TdsDriver.chainException(pendingException,
                                    TdsDriver.factory.createException(this, "You are tried to connect to SQL Server 6.5 with the sql7 mode.", (String) null));
                            charWidth = 1;
                        }
                    }
                    String msgTxt = readString(buffer, readPos, msgLength);
                    readPos += msgLength * charWidth;
                    String sourceSql = "[" + readBVarchar() + ']' + msgTxt;
                    String procName = readBVarchar();
                    short msgLine = readShort(buffer, readPos);
                    readPos += 2;
                    if (atLeast2005) {
                        readPos += 2;
                    }
                    readPos = blockEnd;
                    String codedSQLState = SqlStateMapper.sqlState(errno);
                    if (t == -86) {
                        pendingException = TdsDriver.chainException(pendingException,
                                TdsDriver.factory.createException(this, sourceSql, codedSQLState, errno, severity, state, procName, msgLine));
                        continue;
                    }
                    if (!noWarnings) {
                        warningQueue = TdsDriver.chainException(warningQueue,
                                new SQLWarning(this.driver.isLogging() ? "[TDS Driver]#" + connectionId + sourceSql : sourceSql,
                                        codedSQLState, errno));
                    }
                    continue;
                }
                // Return value: before version 9 a length prefix bounds the token, from version 9
                // an ordinal is read. The raw bytes go to the handler if given, else to the
                // statement's output parameters, with the ordinal lowered by one when the
                // statement skips its first parameter.
                case -84: { // return value
                    short ordinal = 0;
                    if (!atLeast2005) {
                        ensureData(2);
                        short length = readShort(buffer, readPos);
                        readPos += 2;
                        blockEnd = readPos + length;
                        ensureData(length);
                    } else {
                        ensureData(18);
                        ordinal = readShort(buffer, readPos);
                        readPos += 2;
                    }
                    byte nameLength = buffer[readPos++];
                    readPos += nameLength * charWidth;
                    readPos++;
                    ensureData(14);
                    TdsColumn column = new TdsColumn();
                    readColumnInfo(column);
                    if (handler != null) {
                        handler.setValue(readColumnBytes(column.type, column.scale, handler.getIndex()));
                    } else if (stmt != null) {
                        byte[] result = readColumnBytes(column.type, column.scale, stmt.outputIndex);
                        if (atLeast2005) {
                            if (stmt.skipFirstParameter) {
                                ordinal--;
                            }
                            stmt.setOutputParameter(result, column.type, column.scale, ordinal);
                        } else {
                            stmt.setOutputParameter(result, column.type, column.scale);
                        }
                    }
                    if (!atLeast2005) {
                        readPos = blockEnd;
                    }
                    continue;
                }
                // Login acknowledgement: sets product name, cut at the first NUL, and major, minor
                // and build versions, the build big endian with TDS 7; an underscore byte before
                // the version is skipped.
                case -83: { // login acknowledgement
                    ensureData(2);
                    short length = readShort(buffer, readPos);
                    readPos += 2;
                    blockEnd = readPos + length;
                    ensureData(length);
                    readPos += 5;
                    metaData.productName = readBVarchar();
                    if (metaData.productName.indexOf(0) > 0) {
                        metaData.productName = metaData.productName.substring(0, metaData.productName.indexOf(0));
                    }
                    if (buffer[readPos] == 95) {
                        readPos++;
                    }
                    metaData.majorVersion = buffer[readPos];
                    metaData.minorVersion = buffer[readPos + 1];
                    metaData.buildVersion = sql7 ? readShortBigEndian(buffer, readPos + 2) : buffer[readPos + 2] & 0xff;
                    readPos = blockEnd;
                    continue;
                }
                case -82: {
                    ensureData(2);
                    short length = readShort(buffer, readPos);
                    readPos += 2;
                    blockEnd = readPos + length;
                    readPos = blockEnd;
                    continue;
                }
                // Rows: the first row after a compute row starts a new result set that shares the
                // column info.
                case -47:
                case -46: { // row and row with null bitmap
                    if (computeState == 1) {
                        computeState = 2;
                        TdsResultSet next = TdsDriver.factory.createResultSet(stmt);
                        next.columnInfo = currentResultSet.columnInfo;
                        currentResultSet = next;
                        if (stmt != null) {
                            stmt.addResult(currentResultSet, 3);
                        }
                    }
                    TdsColumn[] cm = currentResultSet.columnInfo.columns;
                    int bitmapPos;
                    byte[] nullBitmap;
                    if (t == -46) {
                        // The null bitmap has one bit per column, e.g. 10 columns take 2 bytes and
                        // column 9 is bit 1 of byte 1; it is read from savedBuffer, whose
                        // positions match buffer.
                        int bitmapLength = (cm.length + 7) / 8;
                        ensureData(bitmapLength);
                        bitmapPos = readPos;
                        nullBitmap = savedBuffer;
                        readPos += bitmapLength;
                    } else {
                        bitmapPos = 0;
                        nullBitmap = null;
                    }
                    for (int i = 0; i < cm.length; i++) {
                        int type = cm[i].type;
                        int token;
                        if (nullBitmap != null && (nullBitmap[bitmapPos + i / 8] & 1 << i % 8) != 0) {
                            token = -1;
                        } else {
                            token = readColumnLength(type, i);
                        }
                        if (token >= 0) {
                            switch (type) {
                            case 240:
                            case 241:
                            case 421:
                            case 423:
                            case 487: {
                                // chunked value
                                ensureData(4);
                                int blobLen;
                                // A single chunk as long as the total is stored in place and the
                                // zero terminator skipped; otherwise chunks are gathered into an
                                // array of the known length or, for unknown length, a growing
                                // stream.
                                if (token == 0) {
                                    blobLen = 0;
                                } else {
                                    blobLen = readInt(buffer, readPos);
                                    readPos += 4;
                                }
                                if (blobLen == token) {
                                    currentResultSet.addValue(readPos, token, savedBuffer);
                                    readPos += token + 4;
                                    continue;
                                }
                                int bp = 0;
                                byte[] saveResult;
                                ByteArrayOutputStream arrayOutputStream;
                                if (token == Integer.MAX_VALUE) {
                                    saveResult = null;
                                    arrayOutputStream = new ByteArrayOutputStream(blobLen);
                                } else {
                                    saveResult = new byte[token];
                                    arrayOutputStream = null;
                                }
                                while (blobLen != 0) {
                                    ensureData(blobLen);
                                    if (token == Integer.MAX_VALUE) {
                                        arrayOutputStream.write(buffer, readPos, blobLen);
                                    } else {
                                        System.arraycopy(buffer, readPos, saveResult, bp, blobLen);
                                        bp += blobLen;
                                    }
                                    readPos += blobLen;
                                    ensureData(4);
                                    blobLen = readInt(buffer, readPos);
                                    readPos += 4;
                                }
                                if (token == Integer.MAX_VALUE) {
                                    saveResult = arrayOutputStream.toByteArray();
                                    token = saveResult.length;
                                }
                                currentResultSet.addValue(0, token, saveResult);
                                continue;
                            }
                            default:
                                break;
                            }
                        }
                        // Other values are stored as offset and length into savedBuffer, a copy
                        // ensureData makes after every read, so stored values stay valid when
                        // buffer is reused.
                        ensureData(token);
                        currentResultSet.addValue(readPos, token, savedBuffer);
                        if (token > 0) {
                            readPos += token;
                        }
                    }
                    // with MARS the rest of the response is read later by the result set
                    if (mars && !lastPacket && currentResultSet.cursor == null && stmt.marsStreaming) {
                        // Waits for packets while the MARS window is exhausted; if more data is
                        // still due, the result set takes over session and read state for
                        // resumeFrom and this call returns.
                        while (marsHeaderLength > marsSession.window && !lastPacket) {
                            ensureData(blockLength - readPos + 1);
                        }
                        if (!lastPacket) {
                            currentResultSet.marsSession = marsSession;
                            currentResultSet.savedBuffer = savedBuffer;
                            currentResultSet.readPos = readPos;
                            currentResultSet.blockLength = blockLength;
                            currentResultSet.lastPacket = lastPacket;
                            marsSession = null;
                            return;
                        }
                    }
                    continue;
                }
                // Compute row: values of the aggregate columns; computeState 1 makes the next row
                // start a new result set.
                case -45: { // compute row
                    ensureData(2);
                    short index = readShort(buffer, readPos);
                    readPos += 2;
                    TdsResultSet ro = (TdsResultSet) computeResults.elementAt(index - 1);
                    if (computeState == 2) {
                        TdsResultSet computeResult = TdsDriver.factory.createResultSet(stmt);
                        computeResult.columnInfo = ro.columnInfo;
                        ro = computeResult;
                        if (stmt != null) {
                            stmt.addResult(ro, 3);
                        }
                        computeResults.setElementAt(ro, index - 1);
                    }
                    int i = 0;
                    TdsColumn[] cm = ro.columnInfo.columns;
                    int count = cm.length;
                    while (i < count) {
                        int typeLen = readColumnLength(cm[i].type, i);
                        ensureData(typeLen);
                        i++;
                        currentResultSet.addValue(readPos, typeLen, savedBuffer);
                        if (typeLen > 0) {
                            readPos += typeLen;
                        }
                    }
                    computeState = 1;
                    continue;
                }
                // Environment change: type byte and one-byte new length; errors while applying a
                // change are only logged, and reading resumes at the block end.
                case -29: { // environment change
                    ensureData(2);
                    short length = readShort(buffer, readPos);
                    readPos += 2;
                    blockEnd = readPos + length;
                    ensureData(length);
                    byte token = buffer[readPos++];
                    int newLen = buffer[readPos++] & 0xff;
                    try {
                        switch (token) {
                        case 7: // collation
                            savedDescriptor = new byte[newLen];
                            System.arraycopy(buffer, readPos, savedDescriptor, 0, newLen);
                            break;
                        case 8:
                        case 11:
                            driver.log("START TRAN", this);
                            // Begin-transaction changes store the 8-byte descriptor that later
                            // request headers carry.
                            System.arraycopy(buffer, readPos, transactionDescriptor, 0, 8);
                            break;
                        case 9:
                        case 10:
                        case 12:
                            driver.log("END TRAN", this);
                            for (int i = 0; i < 8; i++) {
                                transactionDescriptor[i] = 0;
                            }
                            break;
                        // Routing: host and port go into the properties as failover target,
                        // instance and address are removed, and the constructor then aborts the
                        // connect.
                        case 20: { // routing, used for availability groups
                            driver.log("Routing environment change.", this);
                            readPos += 2;
                            short portNumber = readShort(buffer, readPos);
                            readPos += 2;
                            String hsrServerName = readUSVarchar();
                            properties.put("failover", "true");
                            properties.put("failoverhost", hsrServerName);
                            properties.put("failoverport", Integer.toString(portNumber));
                            properties.remove("instance");
                            properties.remove("address");
                            routingChanged = true;
                            break;
                        }
                        default: {
                            String newValue = readString(buffer, readPos, newLen);
                            readPos += newLen * charWidth;
                            String oldValue = readBVarchar();
                            switch (token) {
                            case 1:
                                // A database change updates catalog and empties preparedCache.
                                catalog = newValue;
                                preparedCache.clear();
                                break;
                            case 2:
                                language = newValue;
                                break;
                            case 3:
                                // Charset changes apply only without an explicit charset: iso_1
                                // maps to ISO8859_1 or 8859_1, cp<n> to Cp<n> or MS<n>, e.g.
                                // cp1252 gives Cp1252; unsupported names keep the current charset.
                                if (!charsetExplicit) {
                                    if ("iso_1".equals(newValue)) {
                                        try {
                                            "".getBytes("ISO8859_1");
                                            charset = "ISO8859_1";
                                            charsetValid = true;
                                            break;
                                        } catch (Exception e) {
                                            try {
                                                "".getBytes("8859_1");
                                                charset = "8859_1";
                                                charsetValid = true;
                                                break;
                                            } catch (Exception e2) {
                                            }
                                        }
                                    }
                                    if (newValue.startsWith("cp")) {
                                        try {
                                            String tmpCharset = "C" + newValue.substring(1);
                                            "".getBytes(tmpCharset);
                                            charset = tmpCharset;
                                            charsetValid = true;
                                        } catch (Exception e) {
                                            try {
                                                String tmpCharset = "MS" + newValue.substring(2);
                                                "".getBytes(tmpCharset);
                                                charset = tmpCharset;
                                                charsetValid = true;
                                            } catch (Exception e2) {
                                            }
                                        }
                                    }
                                }
                                break;
                            case 4:
                                // Packet size change; below 750 bytes TCP no-delay is switched on.
                                this.packetSize = Integer.parseInt(newValue);
                                if (this.packetSize < 750) {
                                    socket.setTcpNoDelay(true);
                                }
                                break;
                            case 5:
                            case 6:
                                break;
                            default:
                                if (driver.isLogging()) {
                                    driver.log("Unknown environment change. " + token + "  " + oldValue + "-->" + newValue, this);
                                }
                                break;
                            }
                            break;
                        }
                        }
                    } catch (Throwable e2) {
                        driver.log("Eenvironment change. " + token + "  " + newLen, this);
                        driver.log(e2, this);
                    }
                    readPos = blockEnd;
                    continue;
                }
                // NTLM challenge: the third message is sent as an SSPI packet, with packetSize
                // raised for that send if it does not fit; lastPacket is cleared so reading
                // continues with the reply to it.
                case -19: { // NTLM challenge
                    ensureData(2);
                    short length = readShort(buffer, readPos);
                    readPos += 2;
                    ensureData(length);
                    byte[] challenge = new byte[length];
                    System.arraycopy(buffer, readPos, challenge, 0, length);
                    readPos += length;
                    ntlmHandshake.setMessage2(challenge);
                    byte[] message3 = ntlmHandshake.getMessage3();
                    int needed = message3.length + headerSize(tokenSspi, true);
                    int savedPacketSize = this.packetSize;
                    if (needed > this.packetSize) {
                        this.packetSize = needed;
                        if (buffer.length < needed) {
                            buffer = new byte[needed];
                        }
                    }
                    sendRawBytes(tokenSspi, message3, null);
                    this.packetSize = savedPacketSize;
                    driver.log("NTLM Challenge/Response", this);
                    lastPacket = false;
                    continue;
                }
                // Done tokens: status bit 0x20 confirms a cancel, queued as 'Execution was
                // canceled', and bit 2 adds a warning. The current result set ends, and for the
                // listed command codes the count becomes an update count, except for token -2 or
                // when status is exactly 2.
                case -3:
                case -2: { // done and done procedure
                    ensureData(8);
                    byte status = buffer[readPos];
                    readPos += 2;
                    if ((status & 0x20) > 0) {
                        pendingException = TdsDriver.chainException(pendingException,
                                TdsDriver.factory.createException(this, "Execution was canceled.", "01000"));
                        cancelPending = false;
                    }
                    if ((status & 2) > 0) {
                        warningQueue = TdsDriver.chainException(warningQueue,
                                new SQLWarning("[TDS Driver]#" + connectionId + " Done Error"));
                    }
                    if (currentResultSet != null) {
                        currentResultSet.complete = true;
                        currentResultSet = null;
                    }
                    short command = readShort(buffer, readPos);
                    readPos += 2;
                    switch (command) {
                    case 125:
                    case 126:
                    case 194:
                    case 195:
                    case 196:
                    case 197:
                        if (t != -2 && stmt != null && status != 2) {
                            stmt.addResult(Integer.valueOf(readInt(buffer, readPos)), 0);
                        }
                        break;
                    default:
                        break;
                    }
                    // Only the low 4 bytes of the count are read; version 9 sends 8, hence the
                    // extra skip.
                    readPos += 4;
                    if (atLeast2005) {
                        readPos += 4;
                    }
                    continue;
                }
                // Done inside a procedure: same status handling, update counts added with kind 2,
                // and the current result set stays open.
                case -1: { // done in procedure
                    ensureData(8);
                    byte status = buffer[readPos];
                    readPos += 2;
                    if ((status & 0x20) > 0) {
                        pendingException = TdsDriver.chainException(pendingException,
                                TdsDriver.factory.createException(this, "Execution was canceled.", "01000"));
                        cancelPending = false;
                    }
                    if ((status & 2) > 0) {
                        warningQueue = TdsDriver.chainException(warningQueue,
                                new SQLWarning("[TDS Driver]#" + connectionId + " Done Error"));
                    }
                    short command = readShort(buffer, readPos);
                    readPos += 2;
                    switch (command) {
                    case 194:
                    case 195:
                    case 196:
                    case 197:
                        if (stmt != null) {
                            stmt.addResult(Integer.valueOf(readInt(buffer, readPos)), 2);
                        }
                        break;
                    default:
                        break;
                    }
                    readPos += 4;
                    if (atLeast2005) {
                        readPos += 4;
                    }
                    continue;
                }
                // Return status: 4 raw bytes go to the handler, or to the statement when it has a
                // return value whose third parameter type is -12342; otherwise outputIndex becomes
                // 2 and the bytes are skipped.
                case 121: // return status
                    if (handler != null) {
                        handler.setValue(readBinary4());
                        continue;
                    }
                    if (stmt != null) {
                        if (stmt.hasReturnValue && stmt.parameterTypes[2] == -12342) {
                            stmt.setReturnStatus((Object) readBinary4());
                            continue;
                        }
                        stmt.outputIndex = 2;
                        readPos += 4;
                        continue;
                    }
                    readPos += 4;
                    continue;
                case 124:
                    readPos += 8;
                    continue;
                // Unknown token: the message holds the bytes read so far and up to 100 following,
                // pending data is drained and S1000 is thrown.
                default: {
                    StringBuffer errMessage = new StringBuffer("Error in the TDS datastream: unknown block: " + t + " ("
                            + Integer.toHexString(t) + ")\n\r");
                    int dumpLength;
                    if (blockLength - readPos >= 100) {
                        dumpLength = 100;
                    } else {
                        dumpLength = blockLength - readPos;
                    }
                    for (int i = 0; i <= readPos; i++) {
                        String hex = "00" + Integer.toHexString(buffer[i]);
                        errMessage.append(' ').append(hex.substring(hex.length() - 2));
                    }
                    errMessage.append("\n\n");
                    for (int i = 0; i < dumpLength; i++) {
                        String hex = "00" + Integer.toHexString(buffer[readPos++]);
                        errMessage.append(' ').append(hex.substring(hex.length() - 2));
                    }
                    drainPending();
                    throw TdsDriver.factory.createException(this, errMessage.toString(), "S1000");
                }
                }
            }
            if (currentResultSet != null) {
                currentResultSet.complete = true;
            }
            // Warnings of this response replace the previous ones of the connection and the
            // statement.
            if (warningQueue != null) {
                warnings = (SQLWarning) warningQueue;
                if (stmt != null) {
                    stmt.warnings = (SQLWarning) warningQueue;
                }
            }
            // release a buffer that became too large
            if (buffer.length > 16 * this.packetSize && this.packetSize != 0) {
                // e.g. with packet size 4096 a buffer over 65536 bytes shrinks to 8192.
                buffer = new byte[2 * this.packetSize];
            }
        } catch (SocketException e) {
            // A socket error after close gets a message pointing at pool inactivity; otherwise it
            // is chained to the pending errors.
            if (closed) {
                throw TdsDriver.factory.createException(this,
                        "Connection was closed while executing this statement. If you use the driver together with the com.inet.tds.PoolManager then check the value of getInactiveTimeout().",
                        "0S801", e);
            }
            throw TdsDriver.chainException(pendingException, toSqlException(e));
        } catch (Throwable t) {
            // Other failures are chained; unless a cancel is already pending, the query is
            // cancelled and the stream drained so the next request starts at a packet boundary.
            pendingException = TdsDriver.chainException(pendingException, toSqlException(t));
            if (t instanceof OutOfMemoryError) {
                outOfMemory = true;
                close();
            } else if (!cancelPending) {
                driver.log(t, this);
                cancelQuery();
                drainPending();
            }
            throw pendingException;
        }
        // Errors from message tokens are thrown only after the whole response was read.
        if (pendingException != null) {
            throw pendingException;
        }
    }

    /**
     * Decode a string, as UCS-2 if the character width is 2 or with the charset otherwise.
     */
    final String readString(byte[] bytes, int byteOffset, int length) {
        // Two-byte chars are decoded little endian; if the array ends early the string is
        // shortened to the chars available.
        if (charWidth == 2) {
            char[] value = new char[length];
            int i = 0;
            while (i < length) {
                if (byteOffset + 2 <= bytes.length) {
                    value[i++] = (char) (bytes[byteOffset++] & 0xff | bytes[byteOffset++] << 8);
                    continue;
                }
                length--;
            }
            return new String(value, 0, length);
        }
        try {
            if (charsetValid) {
                return new String(bytes, byteOffset, length, charset);
            }
        } catch (Throwable t) {
        }
        // Without a usable charset each byte becomes a char with zero high byte through the
        // deprecated String(byte[], int, int, int) constructor.
        return new String(bytes, 0, byteOffset, length);
    }

    /**
     * Read a string with a one byte length prefix.
     */
    private String readBVarchar() throws Exception {
        // The length is in chars, e.g. 3 with two-byte chars consumes 1 + 6 bytes.
        ensureData(1);
        int len = buffer[readPos++] & 0xff;
        ensureData(len * charWidth);
        String value = readString(buffer, readPos, len);
        readPos += len * charWidth;
        return value;
    }

    /**
     * Read a string with a two byte length prefix.
     */
    private String readUSVarchar() throws Exception {
        ensureData(2);
        // Signed two-byte length, so 0xFFFF gives -1.
        short len = readShort(buffer, readPos);
        readPos += 2;
        ensureData(len * charWidth);
        String value = readString(buffer, readPos, len);
        readPos += len * charWidth;
        return value;
    }

    /**
     * Read a little endian short.
     */
    static short readShort(byte[] bytes, int index) {
        // The high byte is sign-extended, e.g. 34 12 gives 0x1234 and FF FF gives -1.
        return (short) ((bytes[index] & 0xff) + (bytes[index + 1] << 8));
    }

    /**
     * Read a little endian int.
     */
    private static int readInt(byte[] bytes, int index) {
        // e.g. 78 56 34 12 gives 0x12345678.
        return (bytes[index] & 0xff) + ((bytes[index + 1] & 0xff) << 8) + ((bytes[index + 2] & 0xff) << 16) + (bytes[index + 3] << 24);
    }

    /**
     * Read a signed little endian long from the whole array.
     */
    static long readLongLittleEndian(byte[] b) {
        // Only the last, highest byte keeps its sign, e.g. {0x01, 0xFF} gives -255; an empty array
        // gives 0.
        int index = b.length;
        if (index == 0) {
            return 0L;
        }
        index--;
        long l = b[index];
        index--;
        for (; index >= 0; index--) {
            l = (l << 8) + (b[index] & 0xff);
        }
        return l;
    }

    /**
     * Read an unsigned little endian value.
     */
    static long readLongAt(byte[] b, int offset, int length) {
        // e.g. 01 02 03 gives 0x030201; up to 8 bytes fit.
        long l = 0L;
        for (int i = length - 1; i >= 0; i--) {
            l = (l << 8) + (b[offset + i] & 0xff);
        }
        return l;
    }

    /**
     * Read an unsigned big endian short.
     */
    private static int readShortBigEndian(byte[] b, int index) {
        // Result 0..65535, e.g. 10 00 gives 4096.
        return ((b[index] & 0xff) << 8) + (b[index + 1] & 0xff);
    }

    /**
     * Read a signed big endian value from the start of the array.
     */
    static long readLongBigEndian(byte[] b, int offset, int length) {
        // The first byte keeps its sign and offset is not used, e.g. {0xFF, 0x01} with length 2
        // gives -255.
        long l = b[0];
        for (int i = 1; i < length; i++) {
            l = (l << 8) + (b[i + 0] & 0xff);
        }
        return l;
    }

    /**
     * Read the value of a column.
     * @param column column index used in error messages
     */
    private byte[] readColumnBytes(int type, int scale, int column) throws Throwable {
        int len;
        // A negative length means null; chunked values are gathered chunk by chunk into an array
        // of the announced length.
        if ((len = readColumnLength(type, column)) < 0) {
            return null;
        }
        byte[] result;
        switch (type) {
        case 240:
        case 241:
        case 421:
        case 423:
        case 487: {
            ensureData(4);
            int blobLen = readInt(buffer, readPos);
            readPos += 4;
            if (len == 0) {
                return emptyBytes;
            }
            result = new byte[len];
            int bp = 0;
            while (blobLen > 0) {
                ensureData(blobLen);
                System.arraycopy(buffer, readPos, result, bp, blobLen);
                readPos += blobLen;
                bp += blobLen;
                ensureData(4);
                blobLen = readInt(buffer, readPos);
                readPos += 4;
            }
            break;
        }
        default:
            // A zero length is an empty value with TDS 7 and null with the older protocol.
            if (len == 0) {
                if (sql7) {
                    return emptyBytes;
                }
                return null;
            }
            result = new byte[len];
            ensureData(len);
            System.arraycopy(buffer, readPos, result, 0, len);
            readPos += len;
            break;
        }
        return result;
    }

    /**
     * Read the length of a column value.
     * @return the length, -1 for null
     */
    private int readColumnLength(int columnType, int column) throws Throwable {
        // Reads the length prefix for the column type and leaves readPos on the value; 9 bytes are
        // made available first, enough for every prefix except the large text one.
        ensureData(9);
        switch (columnType) {
        case 34:
        case 35:
        case 99:
            // Large text types: a non-zero first byte means a pointer follows, so 25 bytes are
            // skipped and a 4-byte length read, negative lengths logged and treated as 0; a zero
            // byte means null.
            if (buffer[readPos] != 0) {
                ensureData(29);
                readPos += 25;
                int len;
                if ((len = readInt(buffer, readPos)) < 0) {
                    driver.log("negative text/image size :" + len, this);
                    len = 0;
                }
                readPos += 4;
                return len;
            }
            readPos++;
            return -1;
        case 36:
        case 37:
        case 39:
        case 45:
        case 47:
            // One-byte lengths where 0 is a valid empty value.
            return buffer[readPos++] & 0xff;
        case 38:
        case 40:
        case 41:
        case 42:
        case 43:
        case 104:
        case 106:
        case 108:
        case 109:
        case 110:
        case 111: {
            // Signed one-byte lengths where 0 or any value above 127 means null.
            byte len;
            if ((len = buffer[readPos++]) <= 0) {
                return -1;
            }
            return len;
        }
        case 48:
        case 50:
            return 1;
        case 52:
            return 2;
        case 56:
        case 58:
        case 59:
        case 122:
            return 4;
        case 60:
        case 61:
        case 62:
        case 127:
            return 8;
        // Variant: 4-byte length, 0 means null.
        case 98: {
            int len = readInt(buffer, readPos);
            readPos += 4;
            if (len == 0) {
                return -1;
            }
            return len;
        }
        case 165:
        case 167:
        case 173:
        case 175:
        case 231:
        case 239: {
            // Two-byte lengths; 0xFFFF reads as -1 and so means null.
            short len = readShort(buffer, readPos);
            readPos += 2;
            return len;
        }
        case 240:
        case 421:
        case 423:
        case 487: {
            // 8-byte length of which only the low 4 bytes are used; all 0xFF gives -1 and so null.
            int len = readInt(buffer, readPos);
            readPos += 8;
            return len;
        }
        case 241: {
            // XML: a first byte of 0xFF means null, anything else an unknown length returned as
            // Integer.MAX_VALUE, so readTokens collects the chunks into a stream.
            boolean isNull = buffer[readPos] == -1;
            readPos += 8;
            if (isNull) {
                return -1;
            }
            return Integer.MAX_VALUE;
        }
        default:
            throw TdsDriver.factory.createException(this, "Unknown data type:" + columnType + " column:" + (column + 1), "S1000");
        }
    }

    /**
     * Read 4 bytes.
     */
    private byte[] readBinary4() throws Exception {
        byte[] b = new byte[4];
        ensureData(4);
        System.arraycopy(buffer, readPos, b, 0, 4);
        readPos += 4;
        return b;
    }

    /**
     * Convert a column value.
     * @param data the column value
     * @param columnType the column type
     * @param scale scale of the value
     */
    final Object readValue(byte[] data, int columnType, int scale) throws SQLException {
        // Wraps the bytes in a one-value RowBuffer so decodeValue serves output parameters and
        // variant contents too.
        if (data == null) {
            return null;
        }
        RowBuffer ro = new RowBuffer();
        ro.storeBlock(0, data.length, data);
        return decodeValue(ro, 0, columnType, scale);
    }

    /**
     * Convert a value from the server type to a Java object.
     */
    final Object decodeValue(RowBuffer ro, int index, int columnType, int scale) throws SQLException {
        int valueLength;
        if ((valueLength = ro.getLength(index)) < 0) {
            return null;
        }
        // Zero length is null on the older protocol, matching the single space sent for empty
        // strings there.
        if (valueLength == 0 && !sql7) {
            return null;
        }
        switch (columnType) {
        case 34:
        case 37:
        case 45:
        case 165:
        case 173:
        case 240:
        case 421:
            return ro.getBytes(index, this);
        case 35:
        case 39:
        case 47:
        case 167:
        case 175:
        case 423:
            return ro.getString(index, charsetValid, charset);
        case 36:
            return ro.getGuid(index);
        case 38:
        case 48:
        case 52:
        case 56:
        case 127:
            return ro.getObject(index);
        case 40:
            return readDateBytes(ro.getBytes(index, this));
        case 41:
            return readTimeBytes(ro.getBytes(index, this), scale);
        case 42:
            return readTimestampShort(ro.getBytes(index, this), scale);
        case 43:
            return readTimestamp(ro.getBytes(index, this), scale);
        case 50:
        case 104:
            if (valueLength > 0) {
                return ro.getBoolean(index);
            }
            return null;
        case 58:
        case 61:
        case 111:
            return ro.getTimestamp(index, dstSave);
        // Floating types are told apart by length, 4 bytes float and 8 bytes double.
        case 59:
        case 62:
        case 109: {
            long bits = ro.getLong(index);
            switch (valueLength) {
            case 0:
                return null;
            case 4:
                return new Float(Float.intBitsToFloat((int) bits));
            case 8:
                return new Double(Double.longBitsToDouble(bits));
            default:
                throw TdsDriver.factory.createException(this, "Unknown float data type. length:" + valueLength, "S1000");
            }
        }
        case 60:
        case 110:
        // Money comes as two 4-byte little-endian halves, high half first; each half is reversed
        // into big-endian order and the integer has 4 decimal places, e.g. 12345 gives 1.2345.
        case 122: { // money
            byte[] param = ro.getBytes(index, this);
            byte[] bigEndian = new byte[valueLength];
            if (valueLength == 4 || valueLength == 8) {
                bigEndian = new byte[valueLength];
                bigEndian[3] = param[0];
                bigEndian[2] = param[1];
                bigEndian[1] = param[2];
                bigEndian[0] = param[3];
                if (valueLength == 8) {
                    bigEndian[7] = param[4];
                    bigEndian[6] = param[5];
                    bigEndian[5] = param[6];
                    bigEndian[4] = param[7];
                }
            }
            switch (valueLength) {
            case 0:
                return null;
            case 4:
            case 8: {
                BigInteger decimalValue = new BigInteger(bigEndian);
                return new BigDecimal(decimalValue, 4);
            }
            default:
                throw TdsDriver.factory.createException(this, "Unknown currency data type. length:" + valueLength, "S1000");
            }
        }
        // Variant: byte 0 is the base type, byte 1 the count of property bytes, and the data
        // follows them; decimal types take the scale from byte 3, and the data is decoded
        // recursively.
        case 98: { // sql_variant
            byte[] b = ro.getBytes(index, this);
            int baseType = b[0] & 0xff;
            int dataLength = b.length - 2 - b[1];
            switch (baseType) {
            case 106:
            case 108:
                scale = b[3];
                break;
            default:
                break;
            }
            byte[] result = new byte[dataLength];
            System.arraycopy(b, b.length - dataLength, result, 0, dataLength);
            return readValue(result, baseType, scale);
        }
        case 99:
        case 231:
        case 239:
        case 487:
            return ro.getUnicodeString(index, this);
        // Sign byte 0 means negative; the little-endian magnitude is reversed for BigInteger, e.g.
        // 01 D2 04 with scale 2 gives 12.34.
        case 106:
        case 108: {
            byte[] param = ro.getBytes(index, this);
            if (valueLength == 0) {
                return null;
            }
            byte[] magnitude = new byte[valueLength - 1];
            for (int i = 0; i < magnitude.length; i++) {
                magnitude[i] = param[valueLength - i - 1];
            }
            byte signbyte = param[0];
            if (signbyte == 0) {
                signbyte = -1;
            }
            BigInteger decimalValue = new BigInteger(signbyte, magnitude);
            return new BigDecimal(decimalValue, scale);
        }
        // XML becomes an SQLXML object only when SQLXML support is on, otherwise a String.
        case 241: {
            String xml = ro.getUnicodeString(index, this);
            if (sqlxmlEnabled) {
                return TdsDriver.factory.createSQLXML(xml);
            }
            return xml;
        }
        default:
            throw TdsDriver.factory.createException(this, "Unknown data type:" + columnType, "S1000");
        }
    }

    private void readColumnInfo(TdsColumn column) throws Exception {
        // User type is 2 bytes, 4 from version 9; then flags and the type byte, whose case decides
        // which length, precision, scale and collation bytes follow.
        column.userType = readShort(buffer, readPos);
        readPos += 2;
        if (atLeast2005) {
            readPos += 2;
        }
        column.flags = readShort(buffer, readPos);
        readPos += 2;
        column.type = buffer[readPos++] & 0xff;
        column.scale = 0;
        switch (column.type) {
        // Large text types: a 4-byte maximum length, halved for the unicode one, collation bytes
        // except for the binary type, and table name parts that are skipped.
        case 34:
        case 35:
        case 99: {
            column.length = readInt(buffer, readPos);
            readPos += 4;
            if (column.type == 99) {
                column.length /= 2;
            }
            if (column.type != 34) {
                readPos += savedDescriptor.length;
            }
            // table name parts
            int parts = 1;
            if (atLeast2005) {
                ensureData(1);
                parts = buffer[readPos++];
            }
            while (parts-- > 0) {
                ensureData(2);
                short cn = readShort(buffer, readPos);
                readPos += 2;
                readPos += cn * charWidth;
            }
            return;
        }
        // Type 110 gets scale 4 and falls through to the one-byte length types.
        case 110:
            column.scale = 4;
            // fall through
        case 36:
        case 37:
        case 38:
        case 39:
        case 45:
        case 47:
        case 103:
        case 104:
        case 109:
            column.length = buffer[readPos++] & 0xff;
            return;
        case 40:
        case 56:
        case 58:
        case 59:
        case 122:
            column.length = 4;
            return;
        case 41:
            column.length = 4;
            column.scale = buffer[readPos++] & 0xff;
            return;
        case 42:
        case 43:
            column.length = 8;
            column.scale = buffer[readPos++] & 0xff;
            return;
        case 48:
        case 50:
            column.length = 1;
            return;
        case 52:
            column.length = 2;
            return;
        case 60:
            column.scale = 4;
            // fall through
        case 62:
        case 127:
            column.length = 8;
            return;
        case 61:
            column.length = 8;
            column.scale = 3;
            return;
        case 98:
            column.length = readInt(buffer, readPos);
            readPos += 4;
            return;
        case 106:
        case 108:
            column.length = buffer[readPos++] & 0xff;
            column.precision = buffer[readPos++] & 0xff;
            column.scale = buffer[readPos++] & 0xff;
            return;
        // Length 8 gets scale 3; other lengths keep scale 0.
        case 111:
            column.length = buffer[readPos++] & 0xff;
            if (column.length == 8) {
                column.scale = 3;
                return;
            }
            break;
        // A length of -1 (0xFFFF) marks a max-size value, recorded as type 421, 423 or 487, which
        // are read as chunks.
        case 165:
        case 173:
            column.length = readShort(buffer, readPos);
            readPos += 2;
            if (column.length == -1) {
                column.type = 421;
                return;
            }
            break;
        case 167:
        case 175:
            column.length = readShort(buffer, readPos);
            readPos += 2 + savedDescriptor.length;
            if (column.length == -1) {
                column.type = 423;
                return;
            }
            break;
        case 225:
            column.length = readInt(buffer, readPos);
            readPos += 4;
            return;
        case 231:
        case 239:
            column.length = readShort(buffer, readPos);
            readPos += 2 + savedDescriptor.length;
            if (column.length == -1) {
                column.type = 487;
                return;
            }
            // The length is converted from bytes to chars.
            column.length /= 2;
            return;
        // User-defined type: after two bytes come three one-byte-length names, the third kept as
        // typeName, and then a two-byte-length name.
        case 240:
            column.length = 0;
            readPos += 2;
            readBVarchar();
            readBVarchar();
            column.typeName = readBVarchar();
            readUSVarchar();
            return;
        // XML: the one schema byte is skipped.
        case 241:
            column.length = 0;
            readPos++;
            return;
        default:
            throw TdsDriver.factory.createException(this, "Unknown data type:" + column.type, "S1000");
        }
    }

    private void acquireMarsSession() throws IOException {
        // A freed session is reused last-in first-out; otherwise a new session id is written into
        // marsHeader and that header is sent to open it.
        if (marsSessionStack.size() > 0) {
            int last = marsSessionStack.size() - 1;
            marsSession = (MarsSession) marsSessionStack.elementAt(last);
            marsSessionStack.removeElementAt(last);
            return;
        }
        MarsSession session = new MarsSession();
        marsSession = session;
        session.sessionId = marsSessionCounter++;
        marsHeader[2] = (byte) session.sessionId;
        marsHeader[3] = (byte) (session.sessionId >> 8);
        socket.write(marsHeader);
    }

    /**
     * Send the mars acknowledgement header
     */
    private void sendMarsHeader() throws IOException {
        // Acknowledgement of type 2 carrying the current sequence number and a window 4 beyond the
        // session window, which lets the server send further packets.
        if (marsSession == null) {
            acquireMarsSession();
        }
        byte[] control = new byte[16];
        control[0] = marsSignature;
        control[1] = 2;
        control[2] = (byte) marsSession.sessionId;
        control[3] = (byte) (marsSession.sessionId >> 8);
        control[4] = 16;
        control[5] = 0;
        control[6] = 0;
        control[7] = 0;
        control[8] = (byte) marsSession.sequenceNumber;
        control[9] = (byte) (marsSession.sequenceNumber >> 8);
        control[10] = (byte) (marsSession.sequenceNumber >> 16);
        control[11] = (byte) (marsSession.sequenceNumber >> 24);
        marsHeaderLength = marsSession.window + 4;
        control[12] = (byte) marsHeaderLength;
        control[13] = (byte) (marsHeaderLength >> 8);
        control[14] = (byte) (marsHeaderLength >> 16);
        control[15] = (byte) (marsHeaderLength >> 24);
        socket.write(control);
    }

    /**
     * Read a complete block, and throw an exception if EOF occurs.
     * @param buf buffer to receive block
     * @param off offset within buffer at which to place data
     * @param len length of block
     */
    private final void readFully(byte[] buf, int off, int len) throws Exception {
        int n;
        // A read of -1 means the peer closed; the socket is closed and 0S801 raised.
        for (; len > 0; len -= n) {
            if ((n = socket.read(buf, off, len)) < 0) {
                socket.close();
                throw TdsDriver.factory.createException(this,
                        "Connection was closed from the SQL Server site or network at offset (" + off + ")", "0S801");
            }
            off += n;
        }
    }

    /**
     * Ensure that at least len bytes are available in the buffer; further packets are read if needed.
     */
    private void ensureData(int len) throws Exception {
        // Makes len unread bytes available at readPos by reading whole packets; unread bytes move
        // to the buffer start, and a readPos already past the data means bytes to skip, e.g.
        // readPos 5010 with blockLength 5000 continues at offset 10 of the new data.
        if (blockLength - readPos >= len) {
            return;
        }
        int nBlockMaxInBuffer;
        if ((nBlockMaxInBuffer = blockLength - readPos) <= 0) {
            blockLength = 0;
        }
        while (blockLength - readPos < len) {
            // Once the last packet is in, no more data can come, so a short token fails the stream
            // with S1000.
            if (lastPacket) {
                throw TdsDriver.factory.createException(this, "Error in the TDS datastream: data(" + len + ") greater than block("
                        + (blockLength - readPos) + '/' + blockLength + ')', "S1000");
            }
            // A passed deadline sends one cancel and queues a timeout error; reading continues
            // until the server acknowledges the cancel.
            if (timeoutDeadline != 0L && timeoutDeadline < System.currentTimeMillis() && !cancelPending) {
                cancelQuery();
                pendingException = TdsDriver.chainException(pendingException,
                        TdsDriver.factory.createException(this, "Query Timeout expired.", "S1T00"));
            }
            byte[] tmp;
            try {
                // MARS: an acknowledgement goes out first when the server's window has reached
                // ours; pure acknowledgement frames only update the limit, data frames also update
                // the window and are followed by the TDS header.
                if (mars && marsHeaderLength <= marsSession.window) {
                    sendMarsHeader();
                }
                readFully(headerBuffer, 0, 8);
                if (headerBuffer[0] == marsSignature) {
                    byte headerType = headerBuffer[1];
                    readFully(headerBuffer, 0, 8);
                    marsPending = readInt(headerBuffer, 4);
                    if (headerType == 2 || headerType == 4) {
                        continue;
                    }
                    marsSession.window = readInt(headerBuffer, 0);
                    readFully(headerBuffer, 0, 8);
                }
                // Any packet type other than reply closes the connection with a hex dump in the
                // message.
                if (headerBuffer[0] != tokenReply) {
                    if (driver.isLogging()) {
                        driver.log("Packet Type: " + headerBuffer[0] + "," + headerBuffer[1], this);
                    }
                    StringBuffer messageBuffer = new StringBuffer("Unknown TDS packet type: " + headerBuffer[0] + "\r\n");
                    for (int i = 0; i < headerBuffer.length; i++) {
                        String hex = "00" + Integer.toHexString(headerBuffer[i]);
                        messageBuffer.append(' ').append(hex.substring(hex.length() - 2));
                    }
                    messageBuffer.append("\r\n");
                    while (socket.available() > 0 && socket.read(buffer, 0, 1) > 0) {
                        String hex = "00" + Integer.toHexString(buffer[0]);
                        messageBuffer.append(' ').append(hex.substring(hex.length() - 2));
                    }
                    close();
                    throw TdsDriver.factory.createException(this, messageBuffer.toString(), "08S01");
                }
                lastPacket = headerBuffer[1] == 1;
                // Payload is the big-endian packet length minus the 8-byte header.
                int packetData = readShortBigEndian(headerBuffer, 2) - 8;
                int available = blockLength - readPos;
                int needed;
                // needed covers the unread bytes and this packet; if len is larger, whole packets
                // are added, e.g. len 10000, nothing unread, payload 4088 gives 4088 + 2 × 4088 =
                // 12264, and a larger buffer is allocated when it does not fit.
                if ((needed = packetData + available) < len) {
                    needed += (len - available) / packetData * packetData;
                }
                if (needed > buffer.length) {
                    tmp = new byte[needed];
                    nBlockMaxInBuffer = blockLength - readPos;
                } else {
                    tmp = buffer;
                }
                if (nBlockMaxInBuffer > 0) {
                    System.arraycopy(buffer, readPos, tmp, 0, blockLength - readPos);
                    blockEnd -= readPos;
                    readPos = 0;
                    blockLength = nBlockMaxInBuffer;
                } else {
                    blockEnd -= readPos + nBlockMaxInBuffer;
                    readPos = -nBlockMaxInBuffer;
                }
                nBlockMaxInBuffer = 0;
                readFully(tmp, blockLength, packetData);
                blockLength += packetData;
            } catch (InterruptedIOException e) {
                cancelQuery();
                throw TdsDriver.factory.createException(this, e.getMessage(), "S1T00", e);
            }
            buffer = tmp;
        }
        // copy of the data for the result sets
        savedBuffer = new byte[blockLength];
        System.arraycopy(buffer, 0, savedBuffer, 0, savedBuffer.length);
    }

    /**
     * Convert a date/time column value.
     * @param mode 1 for Timestamp, 2 for Date, 3 for Time
     */
    final java.util.Date readDateTime(byte[] data, int columnType, int scale, Calendar theCalendar, int mode) throws SQLException {
        // Types 40, 41 and 42 are converted by TimeUtil from day numbers and 100 ns ticks, where
        // 42 takes its last 3 bytes as days.
        if (data == null) {
            return null;
        }
        int nanos = 0;
        switch (columnType) {
        case 40:
            return TimeUtil.toDate((int) readLongAt(data, 0, data.length), 0L, mode, theCalendar);
        case 41:
            return TimeUtil.toDate(0, readLongAt(data, 0, data.length), mode, theCalendar);
        case 42: {
            int y = data.length - 3;
            long val = readLongAt(data, 0, y) * ticksPerUnit(scale);
            return TimeUtil.toDate((int) readLongAt(data, y, 3), val, mode, theCalendar);
        }
        case 58:
        case 61:
        case 111:
            switch (data.length) {
            case 0:
                return null;
            // 4 bytes: an unsigned two-byte day count and two-byte minutes, relying on the
            // Calendar to roll day and minute overflow into later fields.
            case 4:
                theCalendar.set(1900, 0, (readShort(data, 0) & 0xffff) + 1, 0, readShort(data, 2) & 0xffff, 0);
                theCalendar.set(Calendar.MILLISECOND, 0);
                break;
            case 8: {
                // 8 bytes: days and 1/300 s, e.g. time 450 gives 0 minutes, 1 second and fraction
                // 150, which is 500,000,000 ns or 500 ms; nanos are rounded to whole milliseconds.
                int days = readInt(data, 0) + 1;
                // time in 1/300 seconds
                int time = readInt(data, 4);
                int minutes = time / 18000;
                float remainder = time % 18000;
                int seconds = (int) (remainder / 300.0F);
                float fraction = remainder - seconds * 300;
                nanos = (int) (fraction * 1E07F / 3.0F);
                int rest;
                if ((rest = nanos % 1000000) > 0) {
                    nanos = nanos / 1000000 * 1000000;
                    if (rest > 500000) {
                        nanos += 1000000;
                    }
                }
                theCalendar.set(1900, 0, days, 0, minutes, seconds);
                theCalendar.set(Calendar.MILLISECOND, nanos / 1000000);
                break;
            }
            default:
                throw TdsDriver.factory.createException(this, "Unknown datetime data type. length:" + data.length, "S1000");
            }
            switch (mode) {
            case 1: {
                Timestamp timestamp = new Timestamp(theCalendar.getTime().getTime());
                if (nanos != 0) {
                    timestamp.setNanos(nanos);
                }
                return timestamp;
            }
            case 2:
                return new Date(theCalendar.getTime().getTime());
            case 3:
                // Time values move the date part back to the epoch day.
                theCalendar.set(1970, 0, 1);
                return new Time(theCalendar.getTime().getTime());
            default:
                return null;
            }
        // Other types are decoded to text and parsed with valueOf; text in another format fails
        // with S1000.
        default: {
            String b = readValue(data, columnType, 0).toString().trim();
            try {
                switch (mode) {
                case 1:
                    return Timestamp.valueOf(b);
                case 2:
                    return Date.valueOf(b);
                case 3:
                    return Time.valueOf(b);
                default:
                    return null;
                }
            } catch (Exception e) {
                throw TdsDriver.factory.createException(this, "Can't convert '" + b + "'", "S1000");
            }
        }
        }
    }

    /**
     * Skip pending data from the server, or read the response of a cancel.
     */
    final void drainPending() {
        // Does nothing during login or when already draining. With a cancel pending the first read
        // may wait tries × 50 ms, about the query timeout and at least 150 ms, later reads 200 ms;
        // otherwise available bytes are skipped until three checks 100 ms apart find none.
        if (!initializing && !skippingResults) {
            int tries = Math.max(cancelPending ? queryTimeoutMillis / 50 : 0, 3);
            if (driver.isLogging()) {
                driver.log("skip: start: " + cancelPending + ", " + tries + ", " + queryTimeoutMillis, this);
            }
            try {
                skippingResults = true;
                int c;
                do {
                    c = socket.available();
                    if (driver.isLogging()) {
                        driver.log("skip: " + c + "; delay: " + tries, this);
                    }
                    if (c > 0) {
                        // Reading the response lets the done token with the cancel bit clear
                        // cancelPending; a failure ends the loop once that has happened.
                        if (cancelPending) {
                            try {
                                readResponseWithTimeout(null, tries * 50, null, null);
                            } catch (Throwable t) {
                                if (driver.isLogging()) {
                                    driver.log("ignore excption: " + t, this);
                                }
                                if (!cancelPending) {
                                    break;
                                }
                            }
                            tries = 4;
                            continue;
                        }
                        // Each successful skip restores three more idle checks.
                        if ((c = (int) socket.skip(c)) > 0) {
                            tries = 3;
                        } else {
                            tries--;
                        }
                    } else {
                        tries--;
                    }
                    Thread.sleep(100L);
                } while (c > 0 || tries > 0);
            } catch (Throwable t) {
            } finally {
                skippingResults = false;
            }
        }
    }

    /**
     * Send an attention signal to cancel the running query.
     */
    final void cancelQuery() {
        try {
            // cancelRequested is set even when no attention is sent; only one attention is
            // outstanding at a time, and errors go through toSqlException, which can close the
            // connection.
            cancelRequested = true;
            if (!cancelPending && !closed && !socket.isClosed()) {
                sendAttention();
                socket.flush();
                cancelPending = true;
            }
        } catch (Throwable e) {
            toSqlException(e);
        }
    }

    /**
     * Convert to a SQLException; on a connection error the pool is notified and the connection closed.
     */
    private SQLException toSqlException(Throwable e) {
        SQLException sqex = TdsDriver.factory.createException(this, e);
        // Network errors other than timeouts notify the pooled connection stored in the properties
        // under PooledConnection and close this connection; the exception is returned for the
        // caller to throw.
        if (e instanceof IOException && !(e instanceof InterruptedIOException)) {
            try {
                AbstractPooledConnection pc;
                if ((pc = (AbstractPooledConnection) properties.get("PooledConnection")) != null) {
                    pc.fireConnectionError(sqex);
                }
                close();
            } catch (Throwable t) {
            }
        }
        return sqex;
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        // Holdability is not passed on; the connection-wide setting applies.
        return TdsDriver.factory.createStatement(this, resultSetType, resultSetConcurrency);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        return TdsDriver.factory.createPreparedStatement(this, sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        return TdsDriver.factory.createPreparedStatement(this, sql, autoGeneratedKeys);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        // Any non-null column array requests generated keys; its content is not used.
        return TdsDriver.factory.createPreparedStatement(this, sql,
                columnIndexes != null ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return TdsDriver.factory.createPreparedStatement(this, sql,
                columnNames != null ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        return TdsDriver.factory.createCallableStatement(this, sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public int getHoldability() throws SQLException {
        return this.holdability;
    }

    @Override
    public synchronized void setHoldability(int holdability) throws SQLException {
        // The value is stored only after the server accepted the SET command; unknown values fail
        // with S1009.
        if (this.holdability == holdability) {
            return;
        }
        String text;
        switch (holdability) {
        case ResultSet.HOLD_CURSORS_OVER_COMMIT:
            text = "SET CURSOR_CLOSE_ON_COMMIT OFF";
            break;
        case ResultSet.CLOSE_CURSORS_AT_COMMIT:
            text = "SET CURSOR_CLOSE_ON_COMMIT ON";
            break;
        default:
            throw TdsDriver.factory.createException(this, "Invalid holdability value:" + holdability, "S1009");
        }
        sendSql(tokenSqlBatch, text, null);
        if (driver.isLogging()) {
            driver.log(text, this);
        }
        readResponse(null, null, null);
        this.holdability = holdability;
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        return setSavepoint(null);
    }

    @Override
    public synchronized Savepoint setSavepoint(String name) throws SQLException {
        // The name comes from the savepoint object; from version 9 it goes in a save request
        // encoded like other strings, and the savepoint is pushed only after success.
        SavepointImpl sp = TdsDriver.factory.createSavepoint(name);
        String savepointName = sp.getSavepointName();
        String text = "SAVE TRAN " + savepointName;
        driver.log(text, this);
        if (atLeast2005) {
            sendTransactionRequest(txnRequestSave, encodeString(savepointName));
        } else {
            sendSql(tokenSqlBatch, text, null);
            readResponse(null, null, null);
        }
        savepoints.push(sp);
        return sp;
    }

    @Override
    public void rollback(Savepoint spIn) throws SQLException {
        // Savepoints not created on this connection, or already released, fail with SQL state
        // 01000.
        if (!savepoints.contains(spIn)) {
            throw TdsDriver.factory.createException(this, "", "01000");
        }
        String name = spIn.getSavepointName();
        String text = "ROLLBACK TRAN " + name;
        if (atLeast2005) {
            sendTransactionRequest(txnRequestRollback, encodeString(name));
        } else {
            sendSql(tokenSqlBatch, text, null);
            readResponse(null, null, null);
        }
        // release the savepoint and the savepoints created after it
        popSavepoints(spIn);
    }

    private void popSavepoints(Savepoint sp) {
        // Pops until the given savepoint is removed or the stack is empty, e.g. [a, b, c] with b
        // leaves [a].
        if (sp == null) {
            savepoints.clear();
            return;
        }
        Object current;
        do {
            current = savepoints.pop();
        } while (savepoints.size() > 0 && current != sp);
    }

    @Override
    public void releaseSavepoint(Savepoint sp) throws SQLException {
        // Only the local stack changes; no command is sent.
        if (!savepoints.contains(sp)) {
            throw TdsDriver.factory.createException(this, "", "01000");
        }
        popSavepoints(sp);
    }

    private String tooManyConnectionsMessage(long connections, int licenseCount) {
        // Logs the count and builds the message; the caller decides whether to throw.
        if (driver.isLogging()) {
            driver.log("Number of connections: " + connections + " of max 2", this);
        }
        return "Too many connections :" + connections;
    }

    /**
     * datetimeoffset value: time ticks, 3 bytes days and 2 bytes offset
     */
    private static final Timestamp readTimestamp(byte[] sqlData, int scale) throws SQLException {
        // The last 5 bytes are 3 day bytes and a 2-byte offset that is not applied; the leading
        // bytes are scaled to 100 ns ticks.
        int y = sqlData.length - 5;
        long val = readLongAt(sqlData, 0, y) * ticksPerUnit(scale);
        return (Timestamp) TimeUtil.toDate((int) readLongAt(sqlData, y, 3), val, 1, null);
    }

    /**
     * Number of 100 nanosecond ticks of one unit of the given scale.
     */
    private static final int ticksPerUnit(int scale) throws SQLException {
        // e.g. scale 3 gives 10000, so a stored 1500 is 15,000,000 ticks, 1.5 s.
        switch (scale) {
        case 0:
            return 10000000;
        case 1:
            return 1000000;
        case 2:
            return 100000;
        case 3:
            return 10000;
        case 4:
            return 1000;
        case 5:
            return 100;
        case 6:
            return 10;
        case 7:
            return 1;
        default:
            throw new SQLException("Unknow scale: " + scale);
        }
    }

    /**
     * datetime2 value: time ticks and 3 bytes days
     */
    private static final Timestamp readTimestampShort(byte[] sqlData, int scale) throws SQLException {
        // The last 3 bytes are days, the rest time units of the given scale.
        int y = sqlData.length - 3;
        long val = readLongAt(sqlData, 0, y) * ticksPerUnit(scale);
        return (Timestamp) TimeUtil.toDate((int) readLongAt(sqlData, y, 3), val, 1, null);
    }

    private static final Date readDateBytes(byte[] sqlData) {
        // The whole array is an unsigned day count.
        return (Date) TimeUtil.toDate((int) readLongAt(sqlData, 0, sqlData.length), 0L, 2, null);
    }

    private static Time readTimeBytes(byte[] sqlData, int scale) throws SQLException {
        // e.g. scale 3 value 3723500 gives 37,235,000,000 ticks, 3723 s and 500 ms, i.e.
        // 01:02:03.500; precision below a millisecond is dropped.
        long val = readLongAt(sqlData, 0, sqlData.length) * ticksPerUnit(scale);
        int nanos = (int) (val % 10000000L) * 100;
        int seconds = (int) (val / 10000000L);
        // The deprecated Time(hour, minute, second) constructor normalizes seconds past 59 into
        // minutes and hours.
        Time time = new Time(0, 0, seconds);
        int millis;
        if ((millis = nanos / 1000000) != 0) {
            time.setTime(time.getTime() + millis);
        }
        return time;
    }

    /**
     * Map a driver type to the type reported for the type mapping mode.
     */
    final int toJdbcType(int nTdsType) {
        // The driver's codes are not all JDBC numbers: in jdbc4 mode driver -8 becomes Types.NCHAR
        // (-15), and driver -11 becomes Types.ROWID, which itself is -8.
        switch (typeMappingMode) {
        case modeJdbc4:
            switch (nTdsType) {
            case -150:
                return Types.OTHER;
            case -11:
                return Types.ROWID;
            case -10:
                return Types.LONGNVARCHAR;
            case -8:
                return Types.NCHAR;
            default:
                return nTdsType;
            }
        // jdbc3 maps national and row id types to plain character types, e.g. -9 to VARCHAR.
        case modeJdbc3:
            switch (nTdsType) {
            case -150:
                return Types.OTHER;
            case -11:
                return Types.VARCHAR;
            case -10:
                return Types.LONGVARCHAR;
            case -9:
                return Types.VARCHAR;
            case -8:
                return Types.CHAR;
            default:
                return nTdsType;
            }
        default:
            return nTdsType;
        }
    }

    /**
     * Map a type of the type mapping mode back to the driver type.
     */
    final int fromJdbcType(int nJdbcType) {
        // Inverse of the jdbc4 mapping; in jdbc3 mode a VARCHAR reported for -9 comes back as
        // VARCHAR, not -9.
        switch (typeMappingMode) {
        case modeJdbc4:
        case modeJdbc3:
            switch (nJdbcType) {
            case Types.LONGNVARCHAR:
                return -10;
            case Types.NCHAR:
                return -8;
            case Types.ROWID:
                return -11;
            case Types.OTHER:
                return -150;
            default:
                return nJdbcType;
            }
        default:
            return nJdbcType;
        }
    }

    private static Class loadClass(String theName) {
        // A missing class becomes NoClassDefFoundError with the original exception as cause.
        try {
            return Class.forName(theName);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
