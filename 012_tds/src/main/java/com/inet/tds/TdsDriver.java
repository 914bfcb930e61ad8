package com.inet.tds;

import java.io.ByteArrayOutputStream;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.util.Properties;
import java.util.Vector;

/**
 * Implements the java.sql.Driver interface for the TDS protocol.
 * Accepted URLs start with <b>"jdbc:inetdae"</b>.
 *
 * <pre>
 * URL   -->   jdbc:inetdae[6|7|7a]:host[/instance]:[port][?property=value[&amp;property=value]*]
 * URL   -->   jdbc:inetdae[6|7|7a]://host:port/database
 * </pre>
 * The subprotocol "inetdae7" sets the property sql7 to true, "inetdae7a" also switches unicode off,
 * "inetdae6" sets sql7 to false.
 * IPv6 addresses are written in square brackets.
 * If an instance name is given, the port is requested from the SQL Server browser service.
 */
public class TdsDriver implements java.sql.Driver, Runnable {
    /** instance for internal use */
    static TdsFactoryInterface factory;
    static boolean factoryLoaded;

    static {
        // Loaded by name; the JDBC 3 factory is not built for Java 17, so a failure here ends in
        // the same error from the direct construction below.
        try {
            factory = (TdsFactoryInterface) Class.forName("com.inet.tds.TdsFactory").newInstance();
            factoryLoaded = true;
        } catch (Throwable e) {
            factory = new TdsFactory();
        }
        // Registration errors are only printed, so class initialization still completes.
        try {
            TdsDriver sqlcDriver = new TdsDriver();
            java.sql.DriverManager.registerDriver(sqlcDriver);
            if (factoryLoaded) {
                sqlcDriver.log("JDBC4 mode activated", null);
            } else {
                sqlcDriver.log("JDBC4 mode inactivated", null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * True if logging was requested with the property "logging".
     */
    boolean loggingEnabled;

    /**
     * Stack trace of the driver class initialization, used to detect an applet environment.
     */
    private static Throwable creationTrace = new Throwable();

    /**
     * Tries to make a database connection to the given URL.
     * @param url the URL of the database to which to connect
     * @return a Connection object that represents a connection to the URL
     */
    public java.sql.Connection connect(String url, Properties info) throws java.sql.SQLException {
        try {
            // Returning null lets DriverManager try the next registered driver for URLs of other
            // subprotocols.
            if (!acceptsURL(url)) {
                return null;
            }
            //-- Check for a JVM 1.2 or higher
            try {
                // getLogWriter exists only from JDBC 2 on, so an older runtime fails here with
                // NoSuchMethodError.
                java.sql.DriverManager.getLogWriter();
            } catch (NoSuchMethodError noMeth) {
                throw factory.createException(null, "i-net SPRINTA requires a JVM 1.2 or higher.", "S1000");
            }
            // defaultHostName is set to "" before the lookup starts, so only the first connect
            // starts the thread. Later calls skip this block even while the lookup is still
            // running.
            if (TdsConnection.defaultHostName == null) {
                TdsConnection.defaultHostName = "";
                try {
                    Thread hostNameLookup = new Thread(this);
                    hostNameLookup.start();
                    // Waits at most 100 ms for the host name; the connection goes ahead with "" if
                    // the lookup is slower. If the thread cannot be created or started, the lookup
                    // runs in this thread without a time limit.
                    hostNameLookup.join(100);
                } catch (Exception exc) {
                    run();
                }
            }
            // The caller's Properties are cloned, so the parsing and the host and port changes
            // below never alter them.
            info = parseUrl(url, (Properties) info.clone());

            if ("true".equals(info.getProperty("logging"))) {
                loggingEnabled = true;
            }
            try {
                // On IBM JVMs secureLevel is forced to "0", overriding any value the caller gave.
                if (System.getProperty("java.vendor").indexOf("IBM") >= 0) {
                    info.put("secureLevel", "0");
                }
            } catch (Throwable t) {
                // go ahead
            }

            String instanceName = info.getProperty("instance");
            // An instance name made only of whitespace is ignored.
            if (instanceName != null && instanceName.trim().length() != 0) {
                resolveInstancePort(info.getProperty("host"), instanceName, info);
            }
            boolean useFailOver = "true".equals(info.getProperty("failover", "false"));

            // Candidates are tried in order: the primary host and port, then
            // failoverhost/failoverport with a missing half taken from the primary, then
            // host1/port1, host2/port2 and so on.
            Vector networks = new Vector(2);

            String[] networkData = new String[]{info.getProperty("host", "localhost"), info.getProperty("port", "1433")};
            networks.addElement(networkData);

            String failoverHost = info.getProperty("failoverhost");
            String failoverPort = info.getProperty("failoverport");
            if (failoverHost != null && failoverPort != null) {
                networkData = new String[]{failoverHost, failoverPort};
                networks.addElement(networkData);
                info.remove("failoverhost");
                info.remove("failoverport");
            } else if (failoverHost != null) {
                networkData = new String[]{failoverHost, info.getProperty("port", "1433")};
                networks.addElement(networkData);
                info.remove("failoverhost");
            } else if (failoverPort != null) {
                networkData = new String[]{info.getProperty("host", "localhost"), failoverPort};
                networks.addElement(networkData);
                info.remove("failoverport");
            }

            // -----------
            // check optional hosts
            // -----------
            int index = 1;
            // Numbered hosts are read only with failover=true and stop at the first index where
            // the host or the port is missing: host1, port1, host3, port3 without host2 adds only
            // host1.
            while (useFailOver) {
                failoverHost = info.getProperty("host" + index);
                failoverPort = info.getProperty("port" + index);
                if (failoverHost == null || failoverPort == null) {
                    break;
                }
                networkData = new String[]{failoverHost, failoverPort};
                networks.addElement(networkData);
                if (useFailOver) {
                    info.remove("host" + index);
                    info.remove("port" + index);
                }
                index++;
            }

            // Each try puts the candidate into "host" and "port" and restores the primary values
            // afterwards, on success and on failure, so the next candidate and the error log see
            // the original values.
            while (networks.size() != 0) {
                String primaryHost = info.getProperty("host");
                String primaryPort = info.getProperty("port");
                try {
                    networkData = (String[]) networks.elementAt(0);

                    info.put("host", networkData[0]);
                    info.put("port", networkData[1]);

                    // A non-numeric port throws here and is handled like a failed connection to
                    // that candidate.
                    log("Try: " + networkData[0] + ":" + Integer.parseInt(networkData[1]), null);
                    TdsSocket socket = TdsSocket.open(this, info);

                    TdsConnection tdsConnection = factory.createConnection(socket, info, this);

                    info.put("host", primaryHost);
                    info.put("port", primaryPort);

                    return tdsConnection;
                } catch (Throwable e) {
                    info.put("host", primaryHost);
                    info.put("port", primaryPort);

                    networks.removeElementAt(0);

                    // Without failover=true the first failure is thrown, even when failoverhost or
                    // failoverport added a second candidate.
                    if (useFailOver && networks.size() != 0) {
                        continue;
                    }

                    throw factory.createException(null, e);
                }
            }
        } catch (Throwable e) {
            try {
                if (isLogging()) {
                    // never write the password to the log
                    Properties logged = (Properties) info.clone();
                    logged.remove("password");
                    String loggedUrl = logged.getProperty("url");
                    // The URL is also cut at '?' because query properties may include the
                    // password.
                    if (loggedUrl != null && loggedUrl.indexOf('?') > 0) {
                        logged.put("url", loggedUrl.substring(0, loggedUrl.indexOf('?')));
                    }
                    log(logged.toString(), null);
                }
            } catch (Throwable ex) {
            }
            throw factory.createException(null, e);
        }
        return null;
    }

    /**
     * Checks true if the url is valid for this driver
     * @param url the url for a JDBC resource
     * @return true if the url is accepted else false is returned
     */
    public boolean acceptsURL(String url) throws java.sql.SQLException {
        // Any URL with this prefix is accepted, unknown subprotocols included; a null URL throws
        // NullPointerException.
        return (url.startsWith("jdbc:inetdae"));
    }

    /**
     * Parses the url and separate the definitive properties.
     * @param url the url to parse and separate
     * @param info the property set for add the properties
     * @return the now with additional content completed property set
     */
    protected Properties parseUrl(String url, Properties info) throws java.sql.SQLException {
        if (info == null) {
            info = new java.util.Properties();
        }
        info.put("url", url);

        String optionPart;

        // properties appended to the url after '?'
        int index1 = url.indexOf('?');
        // Query pairs are split at '=' and '&': "?database=db&user=u" sets database and user,
        // overwriting caller properties of the same name. A segment without '=' is joined into the
        // next key, so "?a&b=1" sets the key "a&b". The URL is cut at '?' before the rest is
        // parsed.
        if (index1 > 0) {
            int queryStart = index1;
            index1++;
            int index2 = url.indexOf('=', index1);
            while (index2 > 0) {
                int index3 = url.indexOf('&', index2);
                if (index3 < 0) {
                    index3 = url.length();
                }
                info.put(url.substring(index1, index2), url.substring(index2 + 1, index3));
                index1 = index3 + 1;
                index2 = url.indexOf('=', index1);
            }
            url = url.substring(0, queryStart);
        }

        // get the subprotocol in url
        index1 = url.indexOf(':') + 1;
        int index2 = url.indexOf(':', index1);
        int length = url.length();
        if (index2 < 0) {
            index2 = length;
        }
        optionPart = url.substring(index1, index2);
        // Any subprotocol starting with "inetdae7" sets sql7. Only a nine-character one also sets
        // unicode: "false" when the ninth character is 'a', "true" otherwise. Plain "inetdae7"
        // leaves unicode as given.
        if (optionPart.startsWith("inetdae7")) {
            info.put("sql7", "true");
            // "inetdae7a" switches unicode off
            if (optionPart.length() == 9) {
                info.put("unicode", (optionPart.charAt(8) == 'a') ? "false" : "true");
            }
        } else if (optionPart.equals("inetdae6")) {
            info.put("sql7", "false");
        }

        // get the host address in url
        index1 = index2 + 1;
        if (index1 < length) {
            // The brackets are searched in the whole URL, not only in the host part. The host part
            // then ends right after ']', so "[::1]:1433" yields "[::1]" here and "::1" once the
            // brackets are stripped below.
            int openBracket = url.indexOf('[');
            int closeBracket = url.indexOf(']');
            if (openBracket == -1 && closeBracket == -1) {
                index2 = url.indexOf(':', index1);
                if (index2 < 0) {
                    index2 = length;
                }
                optionPart = url.substring(index1, index2).trim();
            } else if (openBracket == -1 || closeBracket == -1 || openBracket >= closeBracket) {
                if (openBracket == -1) {
                    throw new java.sql.SQLException("missing [ in IPv6 adress.", "S1000");
                }
                throw new java.sql.SQLException("missing ] in IPv6 adress.", "S1000");
            } else {
                index2 = closeBracket + 1;
                if (index2 < 0) {
                    index2 = length;
                }
                optionPart = url.substring(index1, index2).trim();
            }
        } else {
            // With nothing after the subprotocol, the host defaults to "LocalHost" and the port
            // below to "1433".
            optionPart = "LocalHost";
        }

        // get the port in url
        index1 = index2 + 1;
        String portPart;
        if (index1 < length) {
            index2 = url.indexOf(':', index1);
            if (index2 < 0) {
                index2 = length;
            }
            portPart = url.substring(index1, index2).trim();
        } else {
            portPart = "1433";
        }

        if (optionPart.length() >= 2
            && optionPart.charAt(0) == '/'
            && optionPart.charAt(1) == '/'
            //-- \\LocalHost:pipe
            && optionPart.toLowerCase().indexOf("pipe") == -1) {
            optionPart = optionPart.substring(2);
            // prüfe Datenbankname im Port
            index1 = portPart.indexOf('/');
            if (index1 >= 0) {
                info.put("database", portPart.substring(index1 + 1));
                portPart = portPart.substring(0, index1);
            }
            // prüfe Datenbankname im Rechnernamen
            index1 = optionPart.indexOf('/');
            if (index1 >= 0) {
                info.put("database", optionPart.substring(index1 + 1));
                optionPart = optionPart.substring(0, index1);
            }
        }

        // A '/' is looked for first and a '\\' only when there is none, so "srv\\inst" gives host
        // "srv" and instance "inst". A separator at position 0 splits nothing.
        int n = optionPart.indexOf('/');
        if (n < 0) {
            n = optionPart.indexOf('\\');
        }
        if (n > 0) {
            info.put("instance", optionPart.substring(n + 1));
            optionPart = optionPart.substring(0, n);
        }

        // Host and port are only taken from the URL when neither the caller's properties nor the
        // query string set them, so an explicit "host" or "port" property wins over the URL.
        if (info.getProperty("host") == null) { // ip
            if (optionPart.startsWith("[") && optionPart.endsWith("]")) {
                optionPart = optionPart.substring(1, optionPart.length() - 1);
            }
            info.put("host", optionPart);
        }

        if (info.getProperty("port") == null) {
            info.put("port", portPart);
        }

        // default user name and password
        if (info.getProperty("user") == null) {
            // Empty defaults ensure that later code always finds a user and a password property.
            info.put("user", "");
        }
        if (info.getProperty("password") == null) {
            info.put("password", "");
        }
        return info;
    }

    /**
     * Returns the caller a list of properties you can set for a connection.
     * In normal situation the caller present it to the user.
     * @param url the url string
     * @param prop the properties object that contains a list of of property values
     *   or null if no such object is available. This properties normally contain the values from Properties object of Connection method
     * @return an array of DriverPropertyInfo objects
     */
    public java.sql.DriverPropertyInfo[] getPropertyInfo(String url, Properties prop) throws java.sql.SQLException {
        try {
            // As in connect, the given Properties are cloned, so parseUrl never alters the caller's
            // object. A null prop is replaced by a new one.
            prop = parseUrl(url, prop == null ? null : (Properties) prop.clone());

            // The size must equal the number of entries added below, 22; one more entry without
            // resizing throws ArrayIndexOutOfBoundsException.
            DriverPropertyInfo[] result = new DriverPropertyInfo[22];
            int index = 0;
            DriverPropertyInfo info;

            String[] list = new String[]{"true", "false"};

            info = result[index++] = new DriverPropertyInfo("user", null);
            info.required = true;
            info.value = prop.getProperty("user");
            info.description = "The user name with login rights for MS SQL Server.";

            info = result[index++] = new DriverPropertyInfo("password", null);
            info.required = true;
            info.value = prop.getProperty("password");
            info.description = "The password for login.";

            info = result[index++] = new DriverPropertyInfo("host", null);
            info.required = false;
            info.value = prop.getProperty("host");
            info.description = "The IP adress or host name of MS SQL Server.";

            info = result[index++] = new DriverPropertyInfo("port", null);
            info.required = false;
            info.value = prop.getProperty("port");
            info.description = "The port MS SQL Server listens.";

            info = result[index++] = new DriverPropertyInfo("database", null);
            info.required = false;
            info.value = prop.getProperty("database");
            info.description = "The catalog name used first.";

            info = result[index++] = new DriverPropertyInfo("language", null);
            info.required = false;
            info.value = prop.getProperty("language", "");
            info.description = "The language of error messages received from MS SQL Server.";

            info = result[index++] = new DriverPropertyInfo("charset", null);
            info.required = false;
            info.value = prop.getProperty("charset");
            info.description = "Set here a Java charset constant to convert content of non internationalized text columns (CHAR,VARCHAR).";

            info = result[index++] = new DriverPropertyInfo("prepare", null);
            info.required = false;
            info.value = prop.getProperty("prepare", "true");
            info.description = "If set on false, PreparedStatements won't prepared on server and will executed as a single Statement containing all parameter.";
            info.choices = list;

            info = result[index++] = new DriverPropertyInfo("instance", null);
            info.required = false;
            info.value = prop.getProperty("instance");
            info.description = "The instance name of a MS SQL Server has to be set only if there are multiple server installed on host.";

            info = result[index++] = new DriverPropertyInfo("dstsave", null);
            info.required = false;
            info.value = prop.getProperty("dstsave", "false");
            info.choices = list;
            info.description =
                "Effects the way timezone offset is calculated. If true "
                    + "the slower way is used, but this way is bug free. If false, the faster way is "
                    + "used (2-3 times faster), but this way has a Java bug for some time zones at "
                    + "the day the day saving time switches. The bug there is a time displacement of one hour.";

            info = result[index++] = new DriverPropertyInfo("loginTimeout", null);
            info.required = false;
            // DriverManager gives seconds and this property is in milliseconds, so 30 becomes
            // "30000".
            info.value = prop.getProperty("loginTimeout", "" + (DriverManager.getLoginTimeout() * 1000));
            info.description = "Override the value from DriverManager.getLoginTimeout(). Measure is millisecond.";

            info = result[index++] = new DriverPropertyInfo("queryTimeout", null);
            info.required = false;
            // result[10] is the loginTimeout entry filled just above, so the default is five times
            // its milliseconds: a login timeout of 30 s gives "30000" and a query timeout of
            // "150000". Reordering the entries before this line changes which value is used, and a
            // non-numeric loginTimeout property throws here.
            info.value = prop.getProperty("queryTimeout", "" + (5 * new Integer(result[10].value).intValue()));
            info.description = "Default is 5 * loginTimeout. Set the default query timeout for all Statements.";

            info = result[index++] = new DriverPropertyInfo("impltran", null);
            info.required = false;
            info.value = prop.getProperty("impltran", "true");
            info.choices = list;
            info.description =
                "The default value with com.inet.tds.TdsDriver is \"true\" for compatibility with the JDBC-ODBC bridge. "
                    + "With com.inet.tds.TdsDataSource(and subclasses) the default is \"false\" to reduce deadlock problems. If the value is \"true\" then the method "
                    + "setTransactionIsolation() will call setAutoCommit( false ) implicitly and start a transaction.";

            info = result[index++] = new DriverPropertyInfo("fulltran", null);
            info.required = false;
            info.value = prop.getProperty("fulltran", "false");
            info.choices = list;
            info.description =
                "default is \"true\", creates always a transaction with setAutoCommit( false );\n"
                    + "\"false\" only if needed.\n With the option fulltran=true the method setAutoCommit() uses \"BEGIN TRAN\" "
                    + "and \"COMMIT TRAN\". If the flag auto commit is set then there will "
                    + "always be a running transaction.\nWith fulltran=false the method setAutoCommit() uses "
                    + "\"SET IMPLICIT_TRANSACTIONS ON\" and \"SET IMPLICIT_TRANSACTIONS OFF\". If the flag auto "
                    + "commit is set then the transactions will only start if needed.\n"
                    + "More information on these SQL expressions and their behaviour can be found in the MS SQL Server Online Manual.";

            info = result[index++] = new DriverPropertyInfo("useInsteadOfTrigger", null);
            info.required = false;
            info.value = prop.getProperty("useInsteadOfTrigger", "false");
            info.choices = list;
            info.description =
                "default is \"false\"\n \"true\" - in a query with multiple tables all are updated in one step\n with updateRow(). You need a INSTEAD OF trigger.";

            info = result[index++] = new DriverPropertyInfo("JAVA_OBJECT", null);
            info.required = false;
            info.value = prop.getProperty("JAVA_OBJECT", "false");
            info.choices = list;
            info.description =
                "default is \"true\"\n"
                    + "The method getObject() converts valid Java serialized data in IMAGE columns to a Java Object. This is required to "
                    + "implement the type JAVA_OBJECT but it can be fatal if you implement your own Object serialization. If you use your "
                    + "own Java serialization then the best solution is to use getBytes() and not getObject().";

            info = result[index++] = new DriverPropertyInfo("lastUpdateCount", null);
            info.required = false;
            info.value = prop.getProperty("lastUpdateCount", "false");
            info.choices = list;
            info.description =
                "Default is \"false\". If the value is \"true\" then the method executeUpdate() should return the last update count. "
                    + "This property is helpful if you use PreparedStatements on tables with triggers. In this "
                    + "case the first update count is the count of the trigger. With this property you can receive "
                    + "the last update count which is ever the count of your UPDATE or INSERT expression. This "
                    + "property make problems with expression that return multiple update counts. In this case "
                    + "you receive also only the last update count.";

            info = result[index++] = new DriverPropertyInfo("prepareLiveTime", null);
            info.required = false;
            info.value = prop.getProperty("prepareLiveTime", "60");
            info.description =
                "Default is 60. Set the time in seconds that an unused PreparedStatement handle is live before it is unprepared. A value of 0 means an unlimited live time.";

            info = result[index++] = new DriverPropertyInfo("logging", null);
            info.required = false;
            info.value = prop.getProperty("logging", "false");
            info.choices = list;
            info.description =
                "Default is \"false\". If the value is \"true\" and the JDBC logging is not "
                    + "enabled then the driver will set it to System.out.";

            info = result[index++] = new DriverPropertyInfo("appname", null);
            info.required = false;
            info.value = prop.getProperty("appname", "false");
            info.choices = list;
            info.description = "Application name (only Application and Enterprise licenses)";

            info = result[index++] = new DriverPropertyInfo("sql7", null);
            info.required = false;
            info.value = prop.getProperty("sql7", "false");
            info.choices = list;
            info.description = "default is \"false\" with \"inetdae\" \n" + "\"true\" the new datatypes are supported\n" + "this property works only with the classic subprotocol \"inetdae\"";

            info = result[index++] = new DriverPropertyInfo("mars", null);
            info.required = false;
            info.value = prop.getProperty("mars", "false");
            info.choices = list;
            info.description = "default is \"false\", if true this enabled the MARS (multiple active resultsets) mode which fetches the ResultSet data on demand";

            return result;
        } catch (Throwable e) {
            throw factory.createException(null, e);
        }
    }

    /**
     * Gets the driver's major version number.
     * @return this driver's major version number
     */
    public int getMajorVersion() {
        return 7;
    }

    /**
     * Gets the driver's minor version number.
     * @return this driver's minor version number
     */
    public int getMinorVersion() {
        return 3;
    }

    /**
     * get JDBC compliant is a flag which is always true.
     * @return true
     */
    public boolean jdbcCompliant() {
        return true;
    }

    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    /**
     * chain two SQLExceptions together
     */
    static java.sql.SQLException chainException(java.sql.SQLException first, java.sql.SQLException next) {
        // When one argument is null the other is returned unchanged; otherwise next is attached to
        // first through setNextException and first is returned.
        if (first == null) {
            return next;
        } else if (next == null) {
            return first;
        }
        first.setNextException(next);
        return first;
    }

    boolean isLogging() {
        return getLogWriter() != null || loggingEnabled;
    }

    PrintWriter getLogWriter() {
        return DriverManager.getLogWriter();
    }

    /**
     * Messages go to the DriverManager log writer when one is set, otherwise to System.out only if
     * logging was requested.
     */
    void log(String message, TdsConnection conn) {
        PrintWriter out = getLogWriter();
        // loggingEnabled is only ever set to true, so after one connect with logging=true every
        // later message of this driver instance also goes out.
        if (out != null || loggingEnabled) {
            StringBuffer sb = new StringBuffer();
            sb.append("[TDS Driver]");
            if (conn != null) {
                sb.append('#');
                sb.append(conn.connectionId);
                sb.append(' ');
            }
            sb.append(message);
            if (out != null) {
                out.println(sb);
                out.flush();
            } else {
                System.out.println(sb);
            }
        }
    }

    void log(Throwable ex, TdsConnection conn) {
        PrintWriter out = getLogWriter();
        if (out != null) {
            out.print("[TDS Driver]");
            if (conn != null) {
                out.print('#');
                out.print(conn.connectionId);
                out.print(' ');
            }
            ex.printStackTrace(out);
            out.flush();
        } else if (loggingEnabled) {
            System.out.print("[TDS Driver]");
            if (conn != null) {
                System.out.print('#');
                System.out.print(conn.connectionId);
                System.out.print(' ');
            }
            ex.printStackTrace(System.out);
        }
    }

    /**
     * Determines the local host name unless the driver was loaded from an applet.
     */
    public void run() {
        try {
            // creationTrace is created while this class is initialized, so the text holds the
            // frames of whatever loaded the driver.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            PrintStream printer = new PrintStream(bos);
            creationTrace.printStackTrace(printer);
            String trace = bos.toString();
            // skip the host name lookup when loaded by an applet
            if (trace.indexOf("applet") < 0) {
                // Writes a static field shared by all connections; a failed lookup leaves the ""
                // that connect set.
                TdsConnection.defaultHostName = InetAddress.getLocalHost().getHostName();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /** Get the port number from the SQL server browser service.
     * 
     * @param host the host of the SQL server
     * @param instance the instance name
     * @param info the connection info
     * @return the port of the instance.
     * @throws java.sql.SQLException if an error occurs.
     */
    private String resolveInstancePort(String host, String instance, Properties info) throws java.sql.SQLException {
        /*
         * The request is a CLNT_UCAST_INST message:
         * one byte 0x04 followed by the instance name and a terminating zero byte.
         */

        try {
            if (isLogging()) {
                log("Search instance '" + instance + "' on host '" + host + '\'', null);
            }

            DatagramSocket socket = new DatagramSocket();
            try {

            // Set time out to 1 second (1000 ms)
            socket.setSoTimeout(1000);

            // one byte added for '0x04' byte and one byte for string null termination
            int datagramLength = instance.length() + 2;
            // An instance name longer than 1022 characters does not fit and throws; answers longer
            // than 1024 bytes are cut to the buffer.
            byte[] datagram = new byte[1024];
            DatagramPacket packet = null;

            int retryCounter = 0;

            // retry up to 5 times on a timeout
            while (true) {
                // UDP port 1434 is the SQL Server browser service. The packet covers the 0x04
                // byte, the name bytes and one more byte that is never written and stays zero from
                // the new array.
                packet = new DatagramPacket(datagram, datagramLength, InetAddress.getByName(host), 1434);
                datagram[0] = 0x04;
                for (int i = 0; i < instance.length(); i++) {
                    // Each char is cast to a byte, which keeps only its low eight bits.
                    datagram[i + 1] = (byte) instance.charAt(i);
                }

                socket.send(packet);

                // Packet need to know the capacity of receiving buffer
                packet.setLength(datagram.length);

                try {
                    socket.receive(packet);
                } catch (InterruptedIOException iioex) {
                    if (isLogging()) {
                        log(iioex.toString(), null);
                    }

                    // With the 1 s timeout at most six requests are sent, so a missing instance
                    // fails after about 6 s.
                    if (retryCounter < 5) {
                        retryCounter++;
                        continue;
                    }

                    throw factory.createException(null, "Instance '" + instance + "' on host '" + host + "' not found.", "S1000", iioex);
                }

                if (isLogging()) {
                    log(new String(packet.getData(), 3, (packet.getLength() - 3)), null);
                }
                break;
            }

            /*
             * The answer starts with the byte 0x05, followed by two length bytes
             * and a payload of ';' separated names and values.
             */
            if ((datagram[0] == 0x05)) {
                int dataLength = ((int) datagram[1] & 0xFF) + ((int) datagram[2] & 0xFF) << 8;

                // Limits the payload to the bytes actually received, so the String below stays
                // within the packet.
                if (dataLength > (packet.getLength() - 3)) {
                    dataLength = packet.getLength() - 3;
                }

                String data = new String(datagram, 3, dataLength);

                //-- parse the result to get the port
                int start = 0;
                int end = data.indexOf(';');
                boolean nextName = false;       // previous token was "ServerName"
                boolean serverNameRead = false;
                boolean nextValue = false;      // previous token was "InstanceName"
                boolean hasName = false;        // the requested instance was found
                boolean nextType = false;       // previous token was "tcp"
                // Port lookup by example: the payload
                // "ServerName;SRV;InstanceName;INST;IsClustered;No;Version;9.00;tcp;1433;;" with
                // instance "inst" returns "1433". The instance token is compared ignoring case and
                // counts only right after "InstanceName", which in turn counts only once the token
                // after "ServerName" has been read.
                while (start >= 0 && end >= 0) {
                    String token;
                    // An empty token clears all parser state, so a following
                    // "tcp" only counts after a new ServerName and InstanceName sequence.
                    if (start == end) {
                        nextType = hasName = nextValue = serverNameRead = nextName = false;
                    } else {
                        token = data.substring(start, end);
                        if (nextName) {
                            serverNameRead = true;
                        }
                        nextName = token.equals("ServerName");
                        if (nextValue && token.equalsIgnoreCase(instance)) {
                            hasName = true;
                        }
                        nextValue = serverNameRead && token.equals("InstanceName");
                        if (nextType) {
                            log(token, null);
                            info.put("port", token);
                            // The found port overwrites the "port" property, so it wins over any
                            // port from the URL; connect ignores the returned value and uses the
                            // property.
                            return token;
                        }
                        nextType = hasName && token.equals("tcp");
                    }
                    start = end + 1;
                    end = data.indexOf(';', start);
                }

            }
            } finally {
            socket.close();
            }
        } catch (Exception e) {
            throw factory.createException(null, e);
        }
        // Reached when the answer has no 0x05 header or contains no matching instance with a tcp
        // port.
        throw factory.createException(null, "SQL Server Instance '" + instance + "' not found.", "01S00");
    }

}
