package com.inet.ora;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringBufferInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * com.inet.ora.OraDriver is the driver for Oracle.
 * The driver url is 'jdbc:inetora:&lt;host&gt;:&lt;port&gt;:&lt;SID&gt;'.
 * <host> If not used, the driver connects to the localhost.
 * for a host in IPv6 you can use [fe80::1234] as host name (with the []).
 * <port> The port on which the listener is listen (default: 1521).
 * <SID> The name of the instance (default: orcl).
 * Further parameters can be appended after a '?', separated by '&amp;' or ';'.
 * <br><br>The following properties are evaluated from java.util.Properties or from the
 * url (Overriding the following properties from url):
 * <ul>
 *  <li>user (java.lang.String): The database user. Default: scott</li>
 *  <li>password (java.lang.String): Password of the database user. Default: tiger</li>
 *  <li>alterSession (java.lang.String): If set to true, the driver alters
 *  the session depending on the clients locale. Default: false</li>
 *  <li>dedicated (java.lang.String): If set to true, the driver tries to get dedicated
 *  connections. Default: false</li>
 *  <li>tables (java.lang.String): If set to true, the driver use temporary
 *  tables for scrollable resultsets. Default: false</li>
 *  <li>description (java.lang.String): For free use. Default empty string</li>
 *  <li>failover (java.lang.String: true or false ): If set on true, the driver connects
 *  to the alternative hosts, if connecting failed. The hosts can be set in the properties
 *  host1, port1, host2, port2, ..., hostn, portn. Default: false</li>
 *  <li>loadbalance (java.lang.String: true or false ): If set on true, the driver connects
 *  to one of the given hosts. Default the driver uses the same value as failover.</li>
 *  <li>sduSize (java.lang.String): The maximum packet size the driver is sending. Default: 2920</li>
 *  <li>logonMode (java.lang.String: normal, sysdba, sysoper): Logon mode for the user sys
 *  ( normal, sysdba, sysoper ). Default: normal</li>
 *  <li>reportUnsupportedMethods (java.lang.String: true or false ): If set to true the
 *  driver throws exceptions on unsupported methods. Default: false</li>
 *  <li>tracePackets (java.lang.String: true or false ): If set to true, the driver dumps
 *  out the network packets. Default: false.</li>
 *  <li>logging (java.lang.String: true or false ): If set to true, the driver is calling
 *  DriverManager.setLogStream( System.out ) if no other logstream is set. Default: false</li>
 *  <li>caseSensitive (java.lang.String): If set to true, the driver treats column and
 *  table names case sensitive. Default: false</li>
 *  <li>timestampToDate (java.lang.String): If the Java parameter Timestamp should convert
 *  to the Oracle data type DATE. This both data types are not 100% compatible. For example
 *  for usage of indexes. Default: false</li>
 *  <li>opencursors (java.lang.String): The value is only used if you have no access to
 *  the table v$parameter. Default: 300</li>
 *  <li>sid (java.lang.String): The instance name of the database.</li>
 *  <li>service (java.lang.String): The network servicename of a database. See the
 *  service_names parameter in init.ora (or init<dbName>.ora) file.
 *  If you set both, sid and service name, the service name will be used for connection.</li>
 *  <li>host (java.lang.String): The database host.</li>
 *  <li>port (java.lang.String): The port on which the server is listen.</li>
 * </ul>
 * <br> If a parameter is defined by url and properties then the parameter in the url is
 * used instead of the parameter in the properties.
 * <br> Example:<i> jdbc:inetora:myHost:1525:XE</i>
 */
@SuppressWarnings("java:S1874")
public class OraDriver implements Runnable, Driver {

    /**
     * Builds both the connections and the driver's exceptions. It is set once in the static block,
     * before the driver is registered, so it is never null when connect runs.
     */
    static OraConnectionFactory exceptionFactory;

    private static final Random random;

    static final String[] propertyNames;

    public static final int CURSOR = -10;


    static{
        OraConnectionFactory factory;

        try {
            // Loaded by name; the JDBC 3 factory ObjectFactory2 is not built for Java 17, so a
            // failure here ends in the same error from the direct construction below.
            factory = (OraConnectionFactory)Class.forName("com.inet.ora.Ora4Factory").newInstance();
        } catch( Throwable t ) {
            factory = new Ora4Factory();
        }
        exceptionFactory = factory;

        //Create Random object and assign new instance to it
        random = new Random();

        propertyNames = new String[] {
                "user", "password", "host", "port", "service", "sid", "failover",
                "loadbalance", "sduSize", "logonMode", "reportUnsupportedMethods",
                "logging", "tracePackets", "program", "mapNumbers", "alterSession",
                "dedicated", "tables", "description", "caseSensitive", "loginTimeout",
                "queryTimeout", "streamstolob", "timestampToDate", "opencursors"
        };

        try {
            // Registers on class load. A failure is only printed, so class initialization never
            // fails because of it.
            DriverManager.registerDriver(new OraDriver());
        } catch(Throwable t) {
            t.printStackTrace();
        }

        // Created last in the static block, so its stack trace shows the code that loaded this
        // class. run() inspects that stack trace.
        creationTrace = new Throwable();
    }

    private Socket socket;
    private String host;
    private int port;
    private Throwable connectError;
    private boolean abandoned;

    /**
     * Its stack trace shows whether the driver was loaded inside an applet.
     */
    private static final Throwable creationTrace;

    /**
     * When true, log output also goes to System.out. Nothing in this class resets it once connect
     * has set it.
     */
    boolean traceEnabled;


    /**
     * is the major versionnumber of the driver
     */
    private static int majorVersion = 3;
    /**
     * is the minor versionnumber of the driver
     */
    private static int minorVersion = 6;
    /**
     * is the name of the driver
     */
    static String productName = "i-net's Oracle driver";


    /**
     * Constructor
     */
    public OraDriver() {
        this.socket = null;
        this.host = null;
        this.port = 0;
        this.connectError = null;
    }

    /**
     * Tries to make a database connection to the given URL.
     * The driver returns "null" if it realizes it is the wrong kind
     * of driver to connect to the given URL.
     * The properties evaluated are described at the class.
     * Example url: {@code jdbc:inetora:myHost:1525:XE}
     * @param url The URL of the database to which to connect
     * @param info with the attributes for the connect. The attributes user and password are used.
     * @return a Connection to the URL
     * @exception SQLException the connection fails.
     */
    @SuppressWarnings("java:S1045")
    public Connection connect(String url, java.util.Properties info) throws SQLException {
        if( !acceptsURL(url) ) {
            return null;
        }

        Thread t;

        // Resolve the local host name once; this is done in a separate thread.
        if( OraConnection.localHostName==null ) {
            OraConnection.localHostName = "unknown";
            try {
                t = new Thread(this);
                t.start();
                t.join(100);
            }catch( Exception e ) { run(); }
        }

        info = parseUrl(url, info);

        int i, timeout;
        String String_tmp;
        // look for the logstream
        if( "true".equals( info.getProperty("traceToSysStream") ) || "true".equals( info.getProperty("logging") ) ) {
            traceEnabled = true;
        }
        if( isLoggingEnabled() ) {
            // A copy is logged with the password masked, so the properties passed on to the
            // connection keep the real value.
            Properties logged = (Properties)info.clone();
            if( logged.containsKey("password") ) {
                logged.put("password", "****");
            }
            logMessage(null, logged.toString());
        }

        String_tmp = info.getProperty("loginTimeout");
        // The value is in seconds, and 0 means no limit. parseUrl always fills loginTimeout, so
        // the DriverManager fallback only applies to a blank value.
        timeout = String_tmp != null && String_tmp.trim().length() > 0 ? Integer.parseInt(String_tmp) : DriverManager.getLoginTimeout();
        // Converts seconds to milliseconds, for example 30 becomes 30000.
        timeout *= 1000;

        boolean failover = "true".equals( info.getProperty("failover", "false") );
        boolean loadbalance;
        String_tmp = info.getProperty("loadbalance");
        if( String_tmp == null || String_tmp.trim().length() == 0 ) {
            loadbalance = failover;
        }else{
            loadbalance = "true".equals( String_tmp );
        }

        Vector hostList = new Vector(2);
        String hostName = info.getProperty("host", "localhost");
        String portNumber = info.getProperty("port", "1521");
        // The first entry is always the primary host and port. The failoverhost/failoverport pair
        // is added only if both are set.
        hostList.addElement( new String[] { hostName, portNumber } );
        String failoverHost = info.getProperty("failoverhost");
        String failoverPort = info.getProperty("failoverport");
        if( failoverHost != null && failoverPort != null ) {
            hostList.addElement( new String[] { failoverHost, failoverPort } );
        }
        if( failover ) { // don't change the parameter if no failover is needed
            info = (Properties)info.clone();
        }
        // The list ends at the first index where both hostN and portN are missing. A missing half
        // repeats the previous value. For example, host1=a with port2=1600 gives (a, port) and
        // then (a, 1600).
        for( i=1;true; i++ ) {
            String nextHost = info.getProperty("host"+i);
            String nextPort = info.getProperty("port"+i);
            if( nextHost == null && nextPort == null ) {
                break;
            }
            // a missing host or port is taken over from the previous entry
            if( nextHost != null ) {
                hostName = nextHost;
            }
            if( nextPort != null ) {
                portNumber = nextPort;
            }
            hostList.addElement( new String[] { hostName, portNumber } );
            if (failover) {
                // remove the numbered entries from the copied properties
                info.remove("host"+i);
                info.remove("port"+i);
            }
        }

        OraConnection ret;

        // Each failed attempt removes its entry. Without failover, the first failure is thrown;
        // with failover, attempts go on until the list is empty.
        while( true ) {
            if( hostList.size() == 0 ) {
                return null;
            }

            // Saves the current host and port so that the finally block can put them back after
            // each attempt.
            hostName = info.getProperty("host");
            portNumber = info.getProperty("port");

            String[] hostEntry = null;
            try {
                // select host
                hostEntry = selectHost(hostList, loadbalance);

                info.put("host", hostEntry[0] );
                info.put("port", hostEntry[1] );

                String host = hostEntry[0];
                int port = Integer.parseInt( hostEntry[1] );
                logMessage(null, "Try: "+host+":"+port);
                Socket socket;
                // With no timeout, the socket connect blocks for as long as the OS allows and no
                // read timeout is set.
                if( timeout == 0 ) {
                    socket = new Socket( host, port );
                } else {
                    // A separate instance is the Runnable, so the socket and error fields it fills
                    // do not touch this driver's fields.
                    OraDriver connector = new OraDriver();
                    connector.host = host;
                    connector.port = port;
                    try{
                        t = new Thread(connector);
                        t.start();
                        t.join(timeout);
                    }catch( Exception e ) { connector.run(); }
                    synchronized( connector ) {
                        connector.abandoned = connector.socket == null;
                    }
                    // if an error exists, thow it.
                    if( connector.connectError != null ) {
                        throw exceptionFactory.createConnectionError( null, connector.connectError );
                    }else if( connector.socket == null ){
                        throw exceptionFactory.createError( "A timeout occured while trying to login.");
                    }else{
                        socket = connector.socket;
                        // The login timeout also becomes the socket's read timeout.
                        socket.setSoTimeout( timeout );
                    }
                }
                ret = exceptionFactory.connect( this, info, socket );
                logMessage(ret, "returning new connection");
                break;
            } catch( Exception e ) {
                logException(e);
                hostList.removeElement( hostEntry );
                if( !failover || hostList.size() == 0 ) {
                    throw exceptionFactory.createConnectionError( null, e);
                }
            } finally {
                // Restores the host and port read before the attempt, whether the attempt
                // succeeded or failed.
                info.put("host", hostName );
                info.put("port", portNumber );
            }
        }

        return ret;
    }

    /**
     * select one host
     * @param hostList list with hosts and port
     * @param loadbalance true to ran randomly on the nodes
     * @return the selected host
     */
    private String[] selectHost(Vector hostList, boolean loadbalance) {
        int index;
        if( loadbalance ) {
            // Picks a random entry. Otherwise the first entry is taken, so with failover the hosts
            // are tried in list order.
            index = random.nextInt( hostList.size() );
        } else {
            index = 0;
        }
        return (String[])hostList.elementAt( index );
    }

    /**
     * Returns true if the driver thinks that it can open a connection
     * to the given URL. Typically drivers will return true if they
     * understand the subprotocol specified in the URL
     * and false if they don't.
     * @param url The URL of the database.
     * @return true if this driver can connect to the given URL
     */
    @SuppressWarnings("java:S1126")
    public boolean acceptsURL(String url) {
        if( url == null ) {
            return false;
        }
        // Only the prefix is checked. Host, port and SID are not looked at here.
        return url.startsWith("jdbc:inetora");
    }


    /**
     * The getPropertyInfo method is intended to allow a generic GUI
     * tool to discover what properties it should prompt
     * a human for in order to get
     * enough information to connect to a database
     * @param url The URL of the database to which to connect.
     * @param info A proposed list of tag/value pairs that will be sent on
     * connect open.
     * @return An array of DriverPropertyInfo objects describing possibly
     * optional driver properties.
     * @exception SQLException if the url or the properties cannot be evaluated
    */
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        try{
            info = parseUrl( url, info );

        // The size must equal the number of entries filled below, ret[0] to ret[24]. A new
        // property needs a larger array.
        DriverPropertyInfo[] ret = new DriverPropertyInfo[25];
        String[] booleanValues = { "true", "false" };
        DriverPropertyInfo dpi;

        dpi = new DriverPropertyInfo( "user", null );
        dpi.required = true;
        dpi.value = info.getProperty("user");
        dpi.description = "The database user.";
        ret[0] = dpi;

        dpi = new DriverPropertyInfo( "password", null );
        dpi.required = true;
        dpi.value = info.getProperty("password");
        dpi.description = "Password of the database user.";
        ret[1] = dpi;

        dpi = new DriverPropertyInfo( "alterSession", null );
        dpi.required = false;
        dpi.value = info.getProperty("alterSession");
        dpi.description = "If set to true, the driver alters"+
                          " the session depending on the clients locale.";
        dpi.choices = booleanValues;
        ret[2] = dpi;

        dpi = new DriverPropertyInfo( "caseSensitive", null );
        dpi.required = false;
        dpi.value = info.getProperty("caseSensitive");
        dpi.description = "If set to true, the driver treats column and table names case sensitive.";
        dpi.choices = booleanValues;
        ret[3] = dpi;

        dpi = new DriverPropertyInfo( "dedicated", null );
        dpi.required = false;
        dpi.value = info.getProperty("dedicated");
        dpi.description = "If set to true, the driver tries to get dedicated connections.";
        dpi.choices = booleanValues;
        ret[4] = dpi;

        dpi = new DriverPropertyInfo( "description", null );
        dpi.required = false;
        dpi.value = info.getProperty("description");
        dpi.description = "For free use.";
        ret[5] = dpi;

        dpi = new DriverPropertyInfo( "failover", null );
        dpi.required = false;
        dpi.value = info.getProperty("failover");
        dpi.description = "If set on true, the driver connects to set alternative hosts, if connecting failed.";
        dpi.choices = booleanValues;
        ret[6] = dpi;

        dpi = new DriverPropertyInfo( "host", null );
        dpi.required = false;
        dpi.value = info.getProperty("host");
        dpi.description = "The database host.";
        ret[7] = dpi;

        dpi = new DriverPropertyInfo( "loadbalance", null );
        dpi.required = false;
        dpi.value = info.getProperty("loadbalance");
        dpi.description = "If set on true, driver connects to one of the given hosts.";
        dpi.choices = booleanValues;
        ret[8] = dpi;

        dpi = new DriverPropertyInfo( "logging", null );
        dpi.required = false;
        dpi.value = info.getProperty("logging");
        dpi.description = "If set to true, the driver is calling"+
                          " DriverManager.setLogStream( System.out ) if no other logstream is set.";
        dpi.choices = booleanValues;
        ret[9] = dpi;

        dpi = new DriverPropertyInfo( "loginTimeout", null );
        dpi.required = false;
        dpi.value = info.getProperty("loginTimeout");
        dpi.description = "Override the value of DriverManager.getLoginTimeout()";
        ret[10] = dpi;

        dpi = new DriverPropertyInfo( "logonMode", null );
        dpi.required = false;
        dpi.value = info.getProperty("logonMode");
        dpi.description = "Logon mode for the user sys ( normal, sysdba, sysoper ).";
        ret[11] = dpi;

        dpi = new DriverPropertyInfo( "mapNumbers", null );
        dpi.required = false;
        dpi.value = info.getProperty("mapNumbers");
        dpi.description = "If set to true, getObject() on number column returns objects depending"+
                          " on the columns precision. If set to false it will return instances of BigDecimal always.";
        dpi.choices = booleanValues;
        ret[12] = dpi;

        dpi = new DriverPropertyInfo( "port", null );
        dpi.required = false;
        dpi.value = info.getProperty("port");
        dpi.description = "The port on which the server is listen.";
        ret[13] = dpi;

        dpi = new DriverPropertyInfo( "program", null );
        dpi.required = false;
        dpi.value = info.getProperty("program");
        dpi.description = "Program name (appears in v$session).";
        ret[14] = dpi;

        dpi = new DriverPropertyInfo( "queryTimeout", null );
        dpi.required = false;
        dpi.value = info.getProperty("queryTimeout");
        dpi.description = "Default value for Statement.setQueryTimeout(). Per default this value is 5*logintimeout.";
        ret[15] = dpi;

        dpi = new DriverPropertyInfo( "reportUnsupportedMethods", null );
        dpi.required = false;
        dpi.value = info.getProperty("reportUnsupportedMethods");
        dpi.description = "If set to true the driver throws exceptions on unsupported methods.";
        dpi.choices = booleanValues;
        ret[16] = dpi;

        dpi = new DriverPropertyInfo( "service", null );
        dpi.required = false;
        dpi.value = info.getProperty("service");
        dpi.description = "The network servicename of a database. See the service_names parameter in init.ora (or init<dbName>.ora) file. If you set both, sid and service name, the service name will be used for connection.";
        ret[17] = dpi;

        dpi = new DriverPropertyInfo( "sid", null );
        dpi.required = false;
        dpi.value = info.getProperty("sid");
        dpi.description = "The insance name of the database.";
        ret[18] = dpi;

        dpi = new DriverPropertyInfo( "sduSize", null );
        dpi.required = false;
        dpi.value = info.getProperty("sduSize");
        dpi.description = "The maximum packet size the driver is sending.";
        ret[19] = dpi;

        dpi = new DriverPropertyInfo( "streamstolob", null );
        dpi.required = false;
        dpi.value = info.getProperty("streamstolob");
        dpi.description = "Change stream parameter to CLOB/BLOB parameter to make it compatible with this data types. "+
                          "Without it streams are only compatible until 4000 bytes.";
        dpi.choices = booleanValues;
        ret[20] = dpi;

        dpi = new DriverPropertyInfo( "tables", null );
        dpi.required = false;
        dpi.value = info.getProperty("tables");
        dpi.description = "If set to true, the driver use temporary tables for scrollable resultsets in case it cannot get the affected rowids.";
        dpi.choices = booleanValues;
        ret[21] = dpi;

        dpi = new DriverPropertyInfo( "tracePackets", null );
        dpi.required = false;
        dpi.value = info.getProperty("tracePackets");
        dpi.description = "If set to true, the driver dumps out the network packets.";
        dpi.choices = booleanValues;
        ret[22] = dpi;

        dpi = new DriverPropertyInfo( "timestampToDate", null );
        dpi.required = false;
        dpi.value = info.getProperty("timestampToDate");
        dpi.description = "If the Java parameter Timestamp should convert to the Oracle data type DATE. This both data types are not 100% compatible. For example for usage of indexes. This parameter has an effect for PreparedStatement parameters and the ts escape clause.";
        dpi.choices = booleanValues;
        ret[23] = dpi;

        dpi = new DriverPropertyInfo( "opencursors", null );
        dpi.required = false;
        dpi.value = info.getProperty("opencursors");
        dpi.description = "The value is only used if you have no access to the table v$parameter.";
        ret[24] = dpi;

        return ret;

        } catch( Throwable t ) {
            // Every failure, including one from parseUrl, is reported as a connection error.
            throw exceptionFactory.createConnectionError( null, t );
        }
    }


    /**
     * Get the driver's major version number
     * @return the major version number
     */
    public int getMajorVersion() {
        return majorVersion;
    }


    /**
     * Get the driver's minor version number
     * @return the minor version number
     */
    public int getMinorVersion() {
        return minorVersion;
    }


    /**
     * Returns true, since the driver is JDBC compliant.
     * @return true
     */
    public boolean jdbcCompliant() {
        return true;
    }


    /**
     * If a host is set, opens a socket to host and port and keeps it or the error.
     * Otherwise resolves the name of the local host, unless the driver was loaded
     * inside an applet.
     */
    public void run() {
        // The same method serves two purposes. With a host set, it opens the socket and keeps
        // either the socket or the error for the waiting thread. Without one, it resolves the
        // local host name.
        if( host != null ) {
            try {
                Socket s = new Socket( host, port );
                synchronized( this ) {
                    if( abandoned ) {
                        s.close();
                    } else {
                        socket = s;
                    }
                }
            } catch( Throwable t ) {
                connectError = t;
            }
        }else{
            try{
                ByteArrayOutputStream trace = new ByteArrayOutputStream();
                creationTrace.printStackTrace( new PrintStream(trace) );
                // If the loading stack mentions an applet, the lookup is skipped and the name
                // stays "unknown".
                if( trace.toString().indexOf("applet") < 0 ) {
                    OraConnection.localHostName = InetAddress.getLocalHost().getHostName();
                }
            } catch( Throwable t ) {
                logException( t );
            }
        }
    }


    /**
     * put the properties given url connection to the properties
     * also needed parameters are filled by default
     * @param url A parameter of the connection string
     * @param p the proposed tag/value pairs  of the connection string
     * @return the proposed tag/value pairs filled by the defaults
     * @throws SQLException
     */
    protected static Properties parseUrl( String url, Properties p ) throws SQLException {

        // A null argument yields new properties that contain only the URL values and the defaults.
        if( p == null ) {
            p  = new Properties();
        } else {
            p = (Properties)p.clone();
        }

        try {
            // Stores the full URL, including any query part.
            p.put("url", url );
            int i;
            // A '?' at index 0 is not treated as a query. Both separators become line breaks so
            // that Properties.load reads one key=value per line. For example,
            // "user=a&sid=b;port=1600" becomes three entries.
            if( (i=url.indexOf('?')) > 0 ) {
                String params = url.substring(i+1);
                params = params.replace( '&', '\n' );
                params = params.replace( ';', '\n' );
                StringBufferInputStream is = new StringBufferInputStream( params );
                // The given properties become defaults of a new object, so query values take
                // precedence. From here on, puts go to the new object and not to the caller's.
                // Without a query, the puts below go into a copy of the given object.
                p = new Properties( p );
                p.load( is );
                url = url.substring( 0, i );
            }
            String host, port, sid = null;
            int tableFirst, tableSecond;

            // this is an IPv6 address build with []
            tableFirst = url.indexOf('[');
            tableSecond = url.indexOf(']');
            if( tableFirst == -1 && tableSecond == -1 ) { // this is no IPv6 address
                // The first two tokens are "jdbc" and "inetora". For example,
                // "jdbc:inetora:myHost:1525:XE" gives host myHost, port 1525 and SID XE.
                // "jdbc:inetora" gives localhost, 1521 and no SID.
                StringTokenizer st = new StringTokenizer(url, ":");
                try {
                    st.nextToken();
                    st.nextToken();
                } catch ( NoSuchElementException noMoreTokensException ) {
                    // ignore exception
                }
                if( st.hasMoreTokens() ) {
                    host = st.nextToken();
                } else{
                    host = "localhost";
                }
                if( st.hasMoreTokens() ) {
                    port = st.nextToken();
                } else{
                    port = "1521";
                }
                if ( st.hasMoreTokens() ) {
                    sid = st.nextToken();
                }
            } else if ( tableFirst != -1 && tableSecond != -1 && tableFirst<tableSecond ) {
                // The brackets stay in the host name, a form java.net accepts for IPv6 literals.
                // Anything before '[' is ignored. For example, "jdbc:inetora:[fe80::1]:1525:XE"
                // gives "[fe80::1]", port 1525 and SID XE.
                host = url.substring( tableFirst, tableSecond + 1 ).trim();
                url = url.substring( tableSecond+1, url.length() );
                StringTokenizer st = new StringTokenizer(url, ":");
                if( st.hasMoreTokens() ) {
                    port = st.nextToken();
                } else{
                    port = "1521";
                }
                if ( st.hasMoreTokens() ) {
                    sid = st.nextToken();
                }
            } else if( tableFirst == -1 ) {
                throw exceptionFactory.createConnectionStateError( null, "missing [ in IPv6 adress.", OraSQLException.GENERAL_ERROR );
            } else {
                throw exceptionFactory.createConnectionStateError( null, "missing ] in IPv6 adress.", OraSQLException.GENERAL_ERROR );
            }

            // A service name takes precedence: when one is set, the SID from the URL is not
            // stored. With neither a SID nor a service, the sid property or "orcl" is used.
            String serviceName = p.getProperty("service");
            String sid_tmp;
            if( sid == null && serviceName == null ) {
                sid_tmp = p.getProperty("sid", "orcl" );
                p.put("sid", sid_tmp );
            } else if( sid != null && serviceName == null ) {
                p.put("sid", sid );
            } else {
                p.put("service", serviceName );
            }
            if( p.getProperty("user") == null ) {
                p.put("user", "scott" );
            }
            if( p.getProperty("password") == null ) {
                p.put("password", "tiger" );
            }
            // A host or port property, whether from the query or from the given properties, takes
            // precedence over the value in the URL path.
            if( p.getProperty("host") == null ) {
                p.put("host", host );
            }
            if( p.getProperty("port") == null ) {
                p.put("port", port );
            }
            // getProperty also searches defaults, so every value supplied by the caller is kept.
            // Only missing keys are filled.
            if( p.getProperty("logonMode") == null ) {
                p.put("logonMode", "normal" );
            }
            if( p.getProperty("reportUnsupportedMethods") == null ) {
                p.put("reportUnsupportedMethods", "false" );
            }
            if( p.getProperty("tracePackets") == null ) {
                p.put("tracePackets", "false" );
            }
            if( p.getProperty("program") == null ) {
                p.put("program", "i-net's Oracle driver" );
            }
            if( p.getProperty("mapNumbers") == null ) {
                p.put("mapNumbers", "true" );
            }
            if( p.getProperty("alterSession") == null ) {
                p.put("alterSession", "false" );
            }
            if( p.getProperty("dedicated") == null ) {
                p.put("dedicated", "false" );
            }
            if( p.getProperty("tables") == null ) {
                p.put("tables", "false" );
            }
            if( p.getProperty("description") == null ) {
                p.put("description", "" );
            }
            if( p.getProperty("failover") == null ) {
                p.put("failover", "false" );
            }
            // Must come after the failover default, because loadbalance copies it.
            if( p.getProperty("loadbalance") == null ) {
                p.put("loadbalance", p.getProperty("failover") );
            }
            if( p.getProperty("sduSize") == null ) {
                p.put("sduSize", "2920" );
            }
            if( p.getProperty("logging") == null ) {
                p.put("logging", "false" );
            }
            if( p.getProperty("caseSensitive") == null ) {
                p.put("caseSensitive", "false" );
            }
            if( p.getProperty("loginTimeout") == null ) {
                p.put("loginTimeout", Integer.toString( DriverManager.getLoginTimeout() ));
            }
            if( p.getProperty("queryTimeout") == null ) {
                // The value is in seconds and defaults to five times the login timeout, for
                // example 10 gives 50.
                p.put("queryTimeout", Integer.toString( DriverManager.getLoginTimeout()*5 ));
            }
            if( p.getProperty("timestampToDate") == null ) {
                p.put("timestampToDate", "false" );
            }
            if( p.getProperty("opencursors") == null ) {
                p.put("opencursors", "300" );
            }
            if( p.getProperty("streamstolob") == null ) {
                p.put("streamstolob", "false" );
            }

        }catch( Throwable t ) { throw exceptionFactory.createConnectionError( null, t ); }
        return p;
    }


    /**
     * Returns the difference between the offset of the default time zone and the
     * offset of the given calendar at the given date.
     * @param d the date for the difference
     * @param gmt the calendar to compare with
     * @return the difference of the offsets in milliseconds at the date d
     */
    static int getTimezoneOffsetDiff( Date d, Calendar gmt ) {
        // Changes the time of the given calendar as a side effect.
        gmt.setTime( d );
        // The result is the local offset minus the calendar's offset, both with DST. For example,
        // a default zone of UTC+1 in summer against a UTC calendar gives 7200000.
        int localOffset = -gmt.get( Calendar.ZONE_OFFSET ) - gmt.get( Calendar.DST_OFFSET );
        Calendar cb = Calendar.getInstance();
        cb.setTime(d);
        localOffset += cb.get( Calendar.ZONE_OFFSET ) + cb.get( Calendar.DST_OFFSET );
        return localOffset;
    }

    /**
     * JDBC 4.1: the driver logs through DriverManager, not java.util.logging.
     */
    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    /**
     * test if a logger is declared.
     * @return true, if the log is enabled
     */
    boolean isLoggingEnabled() {
        // Logging is on if either DriverManager has a log writer or tracing is enabled.
        if( DriverManager.getLogWriter() == null && !traceEnabled  ) {
            return false;
        }
        return true;
    }


    /**
     * print a message to the logstream.
     * @param oc the creating OraConnection
     * @param s the message to print to the log stream
     */
    void logMessage( OraConnection oc, String s ) {
        if( s==null ) {
            return;
        }
        PrintWriter dm = DriverManager.getLogWriter();
        if( dm != null ) {
            // Holds the writer's lock so that lines from concurrent connections do not interleave
            // within one message.
            synchronized( dm ) {
                dm.print("[OraDriver] ");
                if( oc!=null ) {
                    dm.print('#');
                    dm.print(oc.connectionId);
                    dm.print(' ');
                }
                dm.println(s);
                dm.flush();
            }
        }
        if( traceEnabled ) {
            System.out.print("[OraDriver] ");
            if( oc!=null ) {
                System.out.print('#');
                System.out.print(oc.connectionId);
                System.out.print(' ');
            }
            System.out.println(s);
        }
    }


    /**
     * print an exception to the logstream.
     * @param t the exception to print to the log stream
     */
    void logException( Throwable t ) {
        PrintWriter dm = DriverManager.getLogWriter();
        if( dm != null ) {
            t.printStackTrace( dm );
            dm.flush();
        }
        if( traceEnabled ) {
            t.printStackTrace( System.out );
        }
    }


}
