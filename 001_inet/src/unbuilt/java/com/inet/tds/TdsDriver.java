/*
 * Acts as a JDBC Driver that registers itself with DriverManager when the class is initialized and
 * picks a ConnectionFactory by reflection, falling back to a default factory. connect accepts
 * jdbc:inetdae URLs and parses them into a cloned Properties with parseUrl. If an instance name is
 * given, it asks UDP port 1434 for that instance's TCP port, then opens a TdsSession and wraps it
 * in a connection, retrying for about a second or switching to failover-prefixed properties.
 * getPropertyInfo reuses parseUrl to report defaults. Logging goes to DriverManager's log writer,
 * or to System.out when the logging property was true.
 */
package com.inet.tds;

import java.io.ByteArrayOutputStream;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.SortedMap;

/**
 * Implement a driver for a MS SQL Server database connection.
 * Description for methods refer to java.sql.Driver interface.
 * <p>
 * The driver URL format is:
 * <pre>
 *   jdbc:inetdae:&lt;host&gt;:&lt;port&gt;?&lt;key&gt;=&lt;value&gt;&amp;&lt;key&gt;=&lt;value&gt;
 * </pre>
 */

public class TdsDriver implements Runnable, Driver {

    /**
     * Captured as the last step of static initialization; run() prints its stack trace and
     * searches it for the word applet.
     */
    private static Throwable initTrace;
    /**
     * True only when the reflective load of the alternative factory succeeds.
     */
    static boolean jdbc4Active;
    /**
     * Per driver instance; connect sets it when a URL or property has logging=true, and nothing
     * shown resets it.
     */
    boolean loggingEnabled;
    static ConnectionFactory connectionFactory;

    static{
        try {
            // Any Throwable here, including a missing class or a ClassCastException, falls through
            // to the default factory with jdbc4Active left false.
            connectionFactory = (ConnectionFactory) Class.forName("com.inet.tds.aa").newInstance();
            jdbc4Active = true;
        } catch (Throwable t) {
            connectionFactory = new com.inet.tds.DefaultConnectionFactory();
        }

        try {
            // Registration failures are only printed, so class initialization still completes and
            // initTrace is still assigned.
            TdsDriver driver = new TdsDriver();
            DriverManager.registerDriver(driver);
            // give out some information once
            if (jdbc4Active){
                driver.log("JDBC4 mode activated",null);
            } else {
                 driver.log("JDBC4 mode inactivated",null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        initTrace=new Throwable();
    }

    /**
     * Returns null for URLs this driver does not accept, as the Driver contract expects; every
     * other failure is rethrown as an SQLException built by connectionFactory.
     */
    public Connection connect( String url, Properties prop ) throws SQLException {
        try {
            if ( !acceptsURL( url ) )
              return null;

            try {
                // Used only as a probe: a JVM without this method throws NoSuchMethodError, which
                // is turned into an S1000 error.
                DriverManager.getLogWriter();
            } catch ( NoSuchMethodError le ) {
                throw connectionFactory.newSqlException(null, "i-net MERLIA requires a JVM 1.2 or higher.", "S1000");
            }

            // Get the local host name
            if( TdsConnection.hostName == null ) {
                TdsConnection.hostName = ""; // mark as started so the lookup runs only once
                try {
                    // The lookup runs in a background thread and connect waits at most 100 ms for
                    // it, so slow name resolution does not hold up the login; the thread may set
                    // hostName later. If the thread cannot be started, the lookup runs on this
                    // thread instead.
                    Thread thread = new Thread( this );
                    thread.start();
                    thread.join(100);
                } catch( Exception e ) {
                    run();
                }
            }

            // Collect connect properties
            prop = parseUrl( url, (Properties) prop.clone() );
            if("true".equals(prop.getProperty("logging"))) {
                loggingEnabled=true;
            }
            try {
                // A missing java.vendor property raises a NullPointerException here, and the empty
                // catch below swallows it.
                if(System.getProperty("java.vendor").indexOf("IBM")>=0) {
                    prop.put("secureLevel", "0");
                }
            } catch(Throwable t) {/* ignore */}

            boolean failover = "true".equals(prop.getProperty("failover","false"));
            long startTime = System.currentTimeMillis();
            String newHost=null;
            // Host and instance are read again on every pass, so properties swapped in by failover
            // take effect on the next attempt.
            while(true) {
                try {
                    newHost = prop.getProperty("host");
                    String instanceName = prop.getProperty("instance");
                    if(instanceName!=null && instanceName.trim().length()!=0) {
                        // Writes the resolved port into prop before the log line and before the
                        // session reads it.
                        resolveInstancePort(newHost,instanceName, prop);
                    }
                    log("Try: "+newHost+":"+prop.getProperty("port"),null);
                    final TdsSession session = TdsSession.create(this, prop);
                    return(connectionFactory.newConnection(session, prop, this));
                } catch(Throwable e) {
                    if(failover) {
                        boolean next = false;
                        // Every key starting with the 8-character prefix failover is copied to the
                        // name that follows it and then removed; for example failoverhost=b
                        // becomes host=b. Because the keys are removed, a second failure finds
                        // none left and rethrows.
                        Enumeration enumerator = prop.keys();
                        while(enumerator.hasMoreElements()) {
                            String key = enumerator.nextElement().toString();
                            if(key.startsWith("failover")) {
                                prop.put(key.substring(8), prop.getProperty(key));
                                prop.remove(key);
                                next = true;
                            }
                        }
                        if(next) {
                            continue;
                        }
                        throw(e);
                    }
                    log("Repeat to connect after error:"+e, null);
                    // Without failover, attempts repeat every 100 ms while less than 1000 ms have
                    // passed since the first one. For example, a failure at 950 ms sleeps and
                    // tries again, and a failure at 1050 ms is rethrown.
                    if(System.currentTimeMillis()-startTime<1000) {
                        Thread.sleep(100);
                    } else {
                        throw(e);
                    }
                }
            }
        } catch (Throwable e) {
            try {
                if(isLoggingEnabled()) {
                    // The properties are logged without the password; any error while logging is
                    // ignored so the original failure is still reported.
                    Properties logProps = (Properties) prop.clone();
                    logProps.remove("password");
                    log(logProps.toString(), null);
                }
            } catch (Throwable ignored) { /* ignored */}
            throw connectionFactory.newSqlException(null, e);
        }
    }

    /* (non-Javadoc)
     * @see java.sql.Driver#acceptsURL(java.lang.String)
     */
    public boolean acceptsURL( String url ) {
        // A prefix match, so inetdae6 and inetdae7 variants are also accepted. A null url throws a
        // NullPointerException here.
        return url.startsWith( "jdbc:inetdae" );
    }

    /**
     * Splits the URL into properties. Trace for jdbc:inetdae7:srv\inst:1433?database=db: the query
     * gives database=db, the subprotocol inetdae7 gives sql7=true, the host part srv\inst gives
     * host=srv and instance=inst, and port becomes 1433. A null prop is replaced by a new
     * Properties.
     */
    protected static Properties parseUrl(String url, Properties prop) {
        if(prop==null) {
            prop = new Properties();
        }
        prop.put("url", url);
        // Parse the properties after the question mark
        int  i, j, pos, start, maxLength;
        // Only a '?' after position 0 starts the query. Each key ends at the next '=' and each
        // value at the next '&' or at the end, and the URL is cut at the '?' before the rest is
        // parsed.
        maxLength = url.indexOf( '?' );
        if(maxLength>0) {
            i = maxLength + 1;
            j = url.indexOf('=', i);
            while(j>0) {
                pos = url.indexOf('&', j);
                if ( pos < 0 )
                    pos = url.length();
                prop.put(url.substring(i, j), url.substring(j+1, pos));
                i = pos + 1;
                j = url.indexOf('=', i);
            }
            url=url.substring(0, maxLength);
        }
        // Find the end of the subprotocol
        maxLength = url.length();
        start = url.indexOf( ':' )+1;
        i = url.indexOf( ':', start );
        if ( i < 0 )
            i = maxLength;
        // subprotocol
        String protocol = url.substring( start, i );
        if(protocol.startsWith("inetdae7")) {
            prop.put("sql7","true");
            // A nine-character subprotocol such as inetdae7a sets unicode=false when its last
            // character is 'a', and unicode=true for any other character.
            if(protocol.length()==9) {
                prop.put("unicode", protocol.charAt(8)=='a'?"false":"true");
            }
        } else if(protocol.equals("inetdae6")) {
            prop.put("sql7","false");
        }
        // Get host
        String host = "", port = "";
        start=i+1;
        if ( start < maxLength ) {
            // Brackets are searched for in the whole URL without its query. When both are present
            // in order, the host runs from start through ']' with the brackets kept; a missing or
            // misordered bracket throws an S1000 SQLException.
            i = url.indexOf('[');
            j = url.indexOf(']');
            if(i!=-1 || j!=-1) {
                if(i==-1 || j==-1 || i>=j) {
                    if(i==-1) {
                        throw throwUnchecked(new SQLException("missing [ in IPv6 adress.", "S1000"));
                    }
                    throw throwUnchecked(new SQLException("missing ] in IPv6 adress.", "S1000"));
                }
                i=j+1;
                if ( i < 0 ) {
                    i = maxLength;
                }
                host = url.substring( start , i ).trim();
            } else {
                i=url.indexOf(':',start);
                if ( i < 0 ) {
                    i = maxLength;
                }
                host = url.substring( start , i ).trim();
            }
        } else {
            // A URL that ends after the subprotocol connects to LocalHost.
            host = "LocalHost";
        }
        // Get port
        if((start=i+1)<maxLength) {
            i=url.indexOf(':',start);
            if ( i < 0 ) {
                i = maxLength;
            }
            port = url.substring( start, i ).trim();
        } else {
            // Applied when no port follows the host.
            port="1433"; // default port for DAE
        }
        // Handles the //host:port/database form, except for named-pipe hosts. For example,
        // //srv:1433/db first yields host //srv and port 1433/db, which become host=srv, port=1433
        // and database=db.
        if(host.length()>=2 && host.charAt(0)=='/' && host.charAt(1)=='/' && host.toLowerCase().indexOf("pipe")==-1) {
            host=host.substring(2);
            j=port.indexOf('/');
            if(j>=0) {
                prop.put("database", port.substring(j+1));
                port=port.substring(0,j);
            }
            j=host.indexOf('/');
            if(j>=0) {
                prop.put("database", host.substring(j+1));
                host=host.substring(0,j);
            }
        }
        // A '/' or, failing that, a '\' after the first character separates host and instance; a
        // separator at index 0 is not treated as one.
        j=host.indexOf('/');
        if( j < 0 ) {
            j=host.indexOf('\\');
        }
        if(j>0) {
            prop.put("instance", host.substring(j+1));
            host=host.substring(0, j);
        }
        // Surrounding IPv6 brackets are removed only when the host comes from the URL.
        if( prop.getProperty( "host" )==null) {
            if(host.startsWith("[") && host.endsWith("]")) {
                host=host.substring(1,host.length()-1);
            }
            prop.put( "host", host );
        }
        if(prop.getProperty("port")==null) {
            prop.put( "port", port );
        }
        if(prop.getProperty("user")==null) {
            prop.put( "user", "" );
        }
        if(prop.getProperty("password")==null) {
            prop.put( "password", "" );
        }
        return prop;
    }

    /**
     * Throws a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked( Throwable thrown ) throws T {
        // Because the cast to T is erased, the checked exception is thrown without a throws
        // clause. The RuntimeException return type lets callers write throw throwUnchecked(...),
        // so the compiler sees the statement as ending the method.
        throw (T) thrown;
    }

    /* (non-Javadoc)
     * @see java.sql.Driver#getPropertyInfo(java.lang.String, java.util.Properties)
     */
    public DriverPropertyInfo[] getPropertyInfo( String url, Properties prop ) throws SQLException {
        // prop is cloned here, so parsed entries are not added to the caller's Properties.
        try {
            // A null prop is allowed; the parsed defaults such as port 1433 and host LocalHost
            // then show up in the returned values.
            Properties propRef = parseUrl( url, prop == null ? null : (Properties) prop.clone() );
            String[] choicesYN = new String[]{"true","false"};
            // The size must match the 22 entries filled below; one more entry without resizing
            // would throw, and that error is wrapped into an SQLException.
            DriverPropertyInfo[] pd = new DriverPropertyInfo[22];
            DriverPropertyInfo p;
            int i=0;
            pd[i++] = p=new DriverPropertyInfo("user", null);
            p.required=true;
            p.value=propRef.getProperty("user");
            p.description="The user name with login rights for MS SQL Server.";
            pd[i++] = p=new DriverPropertyInfo("password", null);
            p.required=true;
            p.value=propRef.getProperty("password");
            p.description="The password for login.";
            pd[i++] = p=new DriverPropertyInfo("host", null);
            p.required=false;
            p.value=propRef.getProperty("host");
            p.description="The IP adress or host name of MS SQL Server.";
            pd[i++] = p=new DriverPropertyInfo("port", null);
            p.required=false;
            p.value=propRef.getProperty("port");
            p.description="The port MS SQL Server listens.";
            pd[i++] = p=new DriverPropertyInfo("database", null);
            p.required=false;
            p.value=propRef.getProperty("database");
            p.description="The catalog name used first.";
            pd[i++] = p=new DriverPropertyInfo("language", null);
            p.required=false;
            p.value=propRef.getProperty("language", "");
            p.description="The language of error messages received from MS SQL Server.";
            pd[i++] = p=new DriverPropertyInfo("charset", null);
            p.required=false;
            p.value=propRef.getProperty("charset");
            p.description="Set here a Java charset constant to convert content of non internationalized text columns (CHAR,VARCHAR).";
            // Charset names come sorted from the SortedMap, so the choices are in alphabetical
            // order.
            SortedMap map = Charset.availableCharsets();
            Iterator it = map.keySet().iterator();
            String[] choices = new String[map.size()];
            for(int j = 0; it.hasNext(); j++) {
                choices[j]=(String)it.next();
            }
            p.choices=choices;
            pd[i++] = p=new DriverPropertyInfo("prepare", null);
            p.required=false;
            p.value=propRef.getProperty("prepare", "true");
            p.description="If set on false, PreparedStatements won't prepared on server and will executed as a single Statement containing all parameter.";
            p.choices = choicesYN;
            pd[i++] = p=new DriverPropertyInfo("instance", null);
            p.required=false;
            p.value=propRef.getProperty("instance");
            p.description="The instance name of a MS SQL Server has to be set only if there are multiple server installed on host.";
            pd[i++] = p=new DriverPropertyInfo("dstsave", null);
            p.required=false;
            p.value=propRef.getProperty("dstsave", "false");
            p.choices=choicesYN;
            p.description="Effects the way timezone offset is calculated. If true the slower way is used, but this way is bug free. If false, the faster way is used (2-3 times faster), but this way has a Java bug for some time zones at the day the day saving time switches. The bug there is a time displacement of one hour.";
            pd[i++] = p=new DriverPropertyInfo("loginTimeout", null);
            p.required=false;
            // DriverManager's login timeout is in seconds and is converted to milliseconds; for
            // example, 30 becomes "30000".
            p.value=propRef.getProperty("loginTimeout", ""+(DriverManager.getLoginTimeout()*1000));
            p.description="Override the value from DriverManager.getLoginTimeout(). Measure is millisecond.";
            pd[i++] = p=new DriverPropertyInfo("queryTimeout", null);
            p.required=false;
            // pd[i-2] is the loginTimeout entry, because i has already been incremented past this
            // slot; for example, "30000" gives "150000". A non-numeric loginTimeout makes this
            // throw. Reordering the entries would break this lookup.
            p.value=propRef.getProperty("queryTimeout", ""+(new Integer(pd[i-2].value).intValue() * 5));
            p.description="Default is 5 * loginTimeout. Set the default query timeout for all Statements.";
            pd[i++] = p=new DriverPropertyInfo("impltran", null);
            p.required=false;
            p.value=propRef.getProperty("impltran", "true");
            p.choices=choicesYN;
            p.description="The default value with com.inet.tds.TdsDriver is \"true\" for compatibility with the JDBC-ODBC bridge. With com.inet.tds.TdsDataSource(and subclasses) the default is \"false\" to reduce deadlock problems. If the value is \"true\" then the method setTransactionIsolation() will call setAutoCommit( false ) implicitly and start a transaction.";
            pd[i++] = p=new DriverPropertyInfo("fulltran", null);
            p.required=false;
            p.value=propRef.getProperty("fulltran", "false");
            p.choices=choicesYN;
            p.description="default is \"true\", creates always a transaction with setAutoCommit( false );\n"+
                 "\"false\" only if needed.\n With the option fulltran=true the method setAutoCommit() uses \"BEGIN TRAN\" and \"COMMIT TRAN\". If the flag auto commit is set then there will always be a running transaction.\n"+
                 "With fulltran=false the method setAutoCommit() uses \"SET IMPLICIT_TRANSACTIONS ON\" and \"SET IMPLICIT_TRANSACTIONS OFF\". If the flag auto commit is set then the transactions will only start if needed.\n"+
                 "More information on these SQL expressions and their behaviour can be found in the MS SQL Server Online Manual.";
            pd[i++] = p=new DriverPropertyInfo("useInsteadOfTrigger", null);
            p.required=false;
            p.value=propRef.getProperty("useInsteadOfTrigger", "false");
            p.choices=choicesYN;
            p.description="default is \"false\"\n \"true\" - in a query with multiple tables all are updated in one step\n with updateRow(). You need a INSTEAD OF trigger.";
            pd[i++] = p=new DriverPropertyInfo("JAVA_OBJECT", null);
            p.required=false;
            p.value=propRef.getProperty("JAVA_OBJECT", "false");
            p.choices=choicesYN;
            p.description="default is \"true\"\nThe method getObject() converts valid Java serialized data in IMAGE columns to a Java Object. This is required to implement the type JAVA_OBJECT but it can be fatal if you implement your own Object serialization. If you use your own Java serialization then the best solution is to use getBytes() and not getObject().";
            pd[i++] = p=new DriverPropertyInfo("lastUpdateCount", null);
            p.required=false;
            p.value=propRef.getProperty("lastUpdateCount", "false");
            p.choices=choicesYN;
            p.description="Default is \"false\". If the value is \"true\" then the method executeUpdate() should return the last update count. This property is helpful if you use PreparedStatements on tables with triggers. In this case the first update count is the count of the trigger. With this property you can receive the last update count which is ever the count of your UPDATE or INSERT expression. This property make problems with expression that return multiple update counts. In this case you receive also only the last update count.";
            pd[i++] = p=new DriverPropertyInfo("prepareLiveTime", null);
            p.required=false;
            p.value=propRef.getProperty("prepareLiveTime", "60");
            p.description="Default is 60. Set the time in seconds that an unused PreparedStatement handle is live before it is unprepared. A value of 0 means an unlimited live time.";
            pd[i++] = p=new DriverPropertyInfo("logging", null);
            p.required=false;
            p.value=propRef.getProperty("logging", "false");
            p.choices=choicesYN;
            p.description="Default is \"false\". If the value is \"true\" and the JDBC logging is not enabled then the driver will set it to System.out.";
            pd[i++] = p=new DriverPropertyInfo("appname", null);
            p.required=false;
            p.value=propRef.getProperty("appname", "false");
            p.choices=choicesYN;
            p.description="Application name (only Application and Enterprise licenses)";
            pd[i++] = p=new DriverPropertyInfo("sql7", null);
            p.required=false;
            p.value=propRef.getProperty("sql7", "false");
            p.choices=choicesYN;
            p.description="default is \"false\" with \"inetdae\" \n\"true\" the new datatypes are supported\nthis property works only with the classic subprotocol \"inetdae\"";
            pd[i++] = p=new DriverPropertyInfo("mars", null);
            p.required=false;
            p.value=propRef.getProperty("mars", "false");
            p.choices=choicesYN;
            p.description="default is \"false\", if true this enabled the MARS (multiple active resultsets) mode which fetches the ResultSet data on demand";
            return pd;
        } catch( Throwable e ) {
            // Also wraps the IPv6 bracket errors thrown by parseUrl.
            throw connectionFactory.newSqlException(null, e);
        }
    }

    /* (non-Javadoc)
     * @see java.sql.Driver#getMajorVersion()
     */
    public int getMajorVersion() {
        return 7;
    }

    /* (non-Javadoc)
     * @see java.sql.Driver#getMinorVersion()
     */
    public int getMinorVersion() {
        return 7;
    }

    /* (non-Javadoc)
     * @see java.sql.Driver#jdbcCompliant()
     */
    public boolean jdbcCompliant() {
        return true;
    }

    /**
     * Chains the tail exception to the head exception. If one of them is null the other is returned.
     */
     static SQLException chainException( SQLException head, SQLException tail ) {
         // SQLException.setNextException adds tail to the end of head's chain, so exceptions
         // already chained to head are kept.
         if ( head == null )
             return tail;
         if ( tail == null )
             return head;

         head.setNextException( tail );

         return head;
     }

     boolean isLoggingEnabled() {
        // True when either a DriverManager log writer is set or the logging property enabled
        // console output.
        if(getLogWriter()==null && loggingEnabled==false) {
            return false;
        }
        return true;
    }

    PrintWriter getLogWriter() {
        return DriverManager.getLogWriter();
    }

    final void log( String txt, TdsConnection destin ) {
        PrintWriter pw = getLogWriter();

        // Lines get the prefix [TDS Driver], plus #hostProcess when a connection is given. The log
        // writer is preferred and flushed after each line; System.out is used only without a
        // writer.
        if ( ( pw == null ) && !loggingEnabled )
            return;

        StringBuffer sb = new StringBuffer();
        sb.append( "[TDS Driver]" );
        if ( destin != null ) {
            sb.append( '#' );
            sb.append( destin.hostProcess );
            sb.append( ' ' );
        }
        sb.append( txt );
        if ( pw != null ) {
            pw.println( sb );
            pw.flush();
        } else {
            System.out.println( sb );
        }
    }

    final void logError( Throwable thr, TdsConnection destin ) {
        PrintWriter pw = getLogWriter();
        // Follows the same routing as log but prints the full stack trace. Nothing is printed when
        // there is no writer and logging is off.
        if ( pw != null ) {
            pw.print( "[TDS Driver]" );
            if ( destin != null ) {
                pw.print( '#' );
                pw.print( destin.hostProcess );
                pw.print( ' ' );
            }

            thr.printStackTrace( pw );
            pw.flush();
        } else if ( loggingEnabled ){
            System.out.print( "[TDS Driver]" );
            if ( destin != null ) {
                System.out.print( '#' );
                System.out.print( destin.hostProcess );
                System.out.print( ' ' );
            }
            thr.printStackTrace( System.out );
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // Sets hostName only when the stack captured during class initialization does not contain
        // the text applet. On any failure hostName stays as connect left it, the empty string.
        try {
            // Resolve the local host name only if the driver was not loaded from an applet.
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream( bytearrayoutputstream );
            initTrace.printStackTrace(ps);

            if(bytearrayoutputstream.toString().indexOf("applet")<0) {
                TdsConnection.hostName = InetAddress.getLocalHost().getHostName();
            }
        } catch( Throwable e ) {
            e.printStackTrace();
        }
    }

    /**
     * Get Port of the instance from Port 1434.
     */
    private String resolveInstancePort(String host, String instance, Properties prop) throws SQLException {
        try {
            if(isLoggingEnabled()) {
                log("Search instance '"+instance+"' on host '"+host+'\'',null);
            }
            DatagramSocket socket = new DatagramSocket();
            try {
            socket.setSoTimeout(1000);
            int cnt=0;
            byte[] bytearray = new byte[1024];
            while(true) {
                // The datagram length covers the lead byte, the name and one further byte of the
                // buffer.
                DatagramPacket packet = new DatagramPacket(bytearray, 2+instance.length(), InetAddress.getByName(host), 1434);
                bytearray[0] = (byte) 4;
                for(int i=0; i<instance.length(); i++) {
                    bytearray[i+1] = (byte) instance.charAt(i);
                }
                socket.send(packet);
                // The packet is shared between send and receive, so its length must be reset to
                // the full 1024 bytes; otherwise the reply would be cut to the request's length.
                packet.setLength(bytearray.length);
                try {
                    socket.receive(packet);
                } catch(InterruptedIOException e) {
                    if(isLoggingEnabled()) {
                        log(e.toString(),null);
                    }
                    // Each receive waits up to 1000 ms. After the first timeout up to five more
                    // requests are sent, so six in total, which is about six seconds before the
                    // not-found error.
                    if(cnt++<5) {
                        continue;
                    }
                    socket.close();
                    throw connectionFactory.newSqlException(null, "Instance '"+instance+"' on host '"+host+"' not found.", "S1000", e);
                }
                if(isLoggingEnabled()) {
                    log(new String(packet.getData(), 3, packet.getLength()-3),null);
                }
                // Only a reply whose first byte is 5 is parsed. The length taken from bytes 1 and
                // 2 is capped at the bytes actually received after the 3-byte header.
                if(bytearray[0] == 5) {
                    int i = ((0xff&bytearray[1]) + (0xff&bytearray[2])) << 8;
                    if(i>(packet.getLength()-3)) {
                        i=packet.getLength()-3;
                    }
                    String instanceList = new String(bytearray, 3, i);
                    // A state machine over ';'-separated tokens. For
                    // ServerName;X;InstanceName;inst;tcp;1433; the token after ServerName sets
                    // next_value, InstanceName arms the name check, inst matches
                    // case-insensitively, tcp sets tcpFound, and 1433 is returned. A token of
                    // exactly one character clears every flag.
                    boolean seen_servername=false, next_value=false, instance_found=false, instance_matched=false, tcpFound=false;

                    int start=0, end = instanceList.indexOf(';', 0);
                    while(start>=0 && end>=0) {
                        if(start+1==end) {
                            seen_servername = next_value = instance_found = instance_matched = tcpFound = false;
                        } else {
                            String token = instanceList.substring(start, end);
                            if(seen_servername) {
                                next_value=true;
                            }
                            seen_servername = token.equals("ServerName");
                            if(instance_found) {
                                if(token.equalsIgnoreCase(instance)) {
                                    instance_matched = true;
                                }
                            }
                            instance_found = next_value && token.equals("InstanceName");
                            if(tcpFound) {
                                log(token,null);
                                // The port is stored before returning. The socket is closed here
                                // and again by the finally block.
                                prop.put("port", token);
                                socket.close();
                                return(token);
                            }
                            tcpFound = instance_matched && token.equals("tcp");
                        }
                        start = end+1;
                        end = instanceList.indexOf(';', start);
                    }
                }
                // Any other reply, or one without a matching tcp entry, ends the loop; the method
                // then throws the 01S00 not-found error.
                break;
            }
            } finally {
            socket.close();
            }
        } catch(Exception e) {
            // Every exception from the lookup is wrapped again here, including the not-found error
            // built for repeated timeouts.
            throw connectionFactory.newSqlException(null, e);
        }
        throw connectionFactory.newSqlException(null, "SQL Server Instance '"+instance+"' not found.", "01S00");
    }
}
