/*
 * JDBC driver for "jdbc:inetdae" URLs that registers itself with DriverManager when the class
 * loads and, in the same step, starts a thread that records the local host name in
 * TdsConnection.hostName. connect merges the URL and the caller's properties through parseUrl,
 * opens a RandomAccessFile when the host starts with a slash or backslash and a Socket otherwise,
 * and hands that stream to a new TdsConnection. With a login timeout set, a second TdsDriver
 * instance opens the socket in its own thread, and the two threads exchange socket, failure and
 * abandoned under that instance's monitor. Throwables reaching the public methods are turned into
 * SQLException by toSQLException.
 */
package com.inet.tds;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringBufferInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.StringTokenizer;

public class TdsDriver implements Driver, Runnable {

  static {
    try {
      TdsDriver driver = new TdsDriver();
      // The registered instance has no host, so its run() takes the initializer branch.
      Thread initializer = new Thread(driver);
      initializer.start();
      DriverManager.registerDriver(driver);
      Thread.sleep(1);
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }
  // for the timeout thread
  private String host;
  private int port;
  /**
   * Set by connect when its wait ends with neither socket nor failure; run reads it under the same
   * monitor.
   */
  private boolean abandoned;
  /**
   * Set by the helper only if connect has not abandoned it yet.
   */
  Socket socket;
  /**
   * Whatever the helper's socket creation threw, kept for connect to rethrow.
   */
  Throwable failure;

  public boolean acceptsURL(String url) throws SQLException {
    // Only the prefix is tested, so any URL that begins with it is accepted.
    return url.startsWith("jdbc:inetdae");
  }

  public Connection connect(String url, Properties props) throws SQLException {
    try {
      if (!acceptsURL(url)) {
        // Returning null lets DriverManager try the other registered drivers for this URL.
        return null;
      }
      try {
        // getLogWriter came with JDBC 2.0, so older class libraries raise NoSuchMethodError here.
        DriverManager.getLogWriter();
      } catch (NoSuchMethodError e) {
        throw new SQLException("[TDS Driver]i-net SPRINTA JDBC 2.0 driver "
                + "requires a JVM 1.2 or higher.");
      }
      Properties properties = parseUrl(url, props);
      Object mainStream;
      String host = properties.getProperty("host");
      // An empty host makes charAt throw; the outer catch turns that into an SQLException.
      if (host.charAt(0) == '/' || host.charAt(0) == '\\') {
        // It's a file based driver
        mainStream = new java.io.RandomAccessFile(new File(host), "rw");
      } else {
        // The login timeout is in seconds: 5 becomes 5000 ms, and 0 means waiting without limit.
        int iTimeout = DriverManager.getLoginTimeout() * 1000;
        int port = Integer.parseInt(properties.getProperty("port"));
        // Simulate the loginTimeout
        Socket socket;
        if (iTimeout > 0) {
          // Setting host makes this instance's run() open the socket instead of initializing.
          TdsDriver thread = new TdsDriver();
          thread.host = host;
          thread.port = port;
          Thread t = new Thread(thread);
          t.start();
          t.join(iTimeout);
          synchronized (thread) {
            // A helper that connects after this point closes its own socket.
            thread.abandoned = thread.socket == null && thread.failure == null;
          }
          if (thread.failure != null) {
            // Re-throw the failure of the thread
            throw TdsDriver.toSQLException(thread.failure);
          }
          socket = thread.socket;
          if (socket == null) {
            // Neither socket nor failure arrived within the wait, so the helper is interrupted and
            // the caller gets a timeout error naming the wait in ms.
            t.interrupt();
            throw new SQLException("[TDS Driver]A timeout occured while trying to "
                    + "login. Use DriverManager.setLoginTimeout() to increase the "
                    + "timeout or check your server. The timeout is currently set to "
                    + iTimeout + " ms.");
          }
        } else {
          socket = new Socket(host, port);
        }
        // The same value becomes the read timeout, so 0 leaves reads blocking without limit.
        socket.setSoTimeout(iTimeout);
        mainStream = socket;
      }
      TdsConnection tdsConnection = new TdsConnection(mainStream, properties, this);
      return tdsConnection;
    } catch (Throwable t) {
      throw toSQLException(t);
    }
  }

  /**
   * Returns rather than throws, so callers write throw toSQLException(t); only Errors are thrown
   * from inside.
   */
  static SQLException toSQLException(Throwable t) {
    // Rethrow SQLExceptions
    if (t instanceof SQLException) {
      return (SQLException) t;
    }
    // Rethrow Errors
    if (t instanceof Error) {
      throw (Error) t;
    }
    String message = t.getMessage();
    PrintWriter writer = DriverManager.getLogWriter();
    if (writer != null) {
      t.printStackTrace(writer);
    }
    // A null or short message is replaced by toString, which adds the class name: "refused"
    // becomes "java.net.ConnectException: refused".
    if (message == null || message.length() < 20) {
      message = t.toString();
    }
    return new SQLException(message);
  }

  public int getMajorVersion() {
    return 2;
  }

  public int getMinorVersion() {
    return 2;
  }

  protected Properties parseUrl(String url, Properties props) throws Throwable {
    // This writes into a copy that keeps the caller's Properties object as defaults.
    props = new Properties(props);
    props.put("url", url);
    int paramIndex = url.indexOf('?');
    if (paramIndex > 0) {
      // Get Params
      String paramstr = url.substring(paramIndex + 1);
      // Replace & with \n
      paramstr = paramstr.replace('&', '\n');
      StringBufferInputStream in = new StringBufferInputStream(paramstr);
      // URL parameters go into a new layer over the caller's values, so a key given in both takes
      // the URL value.
      Properties newProps = new Properties(props);
      // load reads each former "&"-separated pair as one "key=value" line.
      newProps.load(in);
      props = newProps;
      url = url.substring(0, paramIndex);
    }
    StringTokenizer tokenizer = new StringTokenizer(url, ":");
    tokenizer.nextToken(); // jdbc
    tokenizer.nextToken(); // inetdae
    // Example: "jdbc:inetdae:dbhost:1500?database=x" yields host dbhost and port 1500; without
    // those parts, LocalHost and 1433 are used.
    String host = "LocalHost";
    if (tokenizer.hasMoreTokens()) {
      host = tokenizer.nextToken();
    }
    String port = "1433";
    if (tokenizer.hasMoreTokens()) {
      port = tokenizer.nextToken();
    }
    // getProperty also searches the defaults, so a host from the caller or from URL parameters
    // wins over the host in the URL body.
    if (props.getProperty("host") == null) {
      props.put("host", host);
    }
    if (props.getProperty("port") == null) {
      props.put("port", port);
    }
    // user and password default to empty strings so they are never null afterwards.
    if (props.getProperty("user") == null) {
      props.put("user", "");
    }
    if (props.getProperty("password") == null) {
      props.put("password", "");
    }
    return props;
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties props) throws SQLException {
    try {
      // Seven entries, of which only user and password are marked required.
      DriverPropertyInfo[] p = new DriverPropertyInfo[7];
      Properties properties = parseUrl(url, props);
      p[0] = new DriverPropertyInfo("user", null);
      p[0].required = true;
      p[1] = new DriverPropertyInfo("password", null);
      p[1].required = true;
      p[2] = new DriverPropertyInfo("host", null);
      p[2].required = false;
      p[3] = new DriverPropertyInfo("port", null);
      p[3].required = false;
      p[4] = new DriverPropertyInfo("database", null);
      p[4].required = false;
      p[5] = new DriverPropertyInfo("language", null);
      p[5].required = false;
      p[6] = new DriverPropertyInfo("charset", null);
      p[6].required = false;
      for (int i = 0; i < p.length; i++) {
        // host, port, user and password always get a value from parseUrl, while database, language
        // and charset may stay null.
        p[i].value = properties.getProperty(p[i].name);
      }
      return p;
    } catch (Throwable t) {
      throw toSQLException(t);
    }
  }

  public boolean jdbcCompliant() {
    return true;
  }

  public void run() {
    // host is set only on helper instances made by connect; the instance from the static block
    // runs the else branch.
    if (host != null) {
      try {
        Socket s = new Socket(host, port);
        synchronized (this) {
          // connect has already given up on this helper, so the late socket is closed instead of
          // being kept.
          if (abandoned) {
            s.close();
          } else {
            socket = s;
          }
        }
      } catch (Throwable t) {
        synchronized (this) {
          failure = t;
        }
      }
    } else {
      // Initialize the driver
      try {
        Throwable t = new Throwable();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream o = new PrintStream(out);
        t.printStackTrace(o);
        // The current call stack is printed into a buffer and searched for "applet"; if it is
        // found, the local host lookup is skipped.
        if (out.toString().indexOf("applet") >= 0) {
          // Applet... no local host
          return;
        }
        // Static field, so the one value is shared by every connection.
        TdsConnection.hostName = InetAddress.getLocalHost().getHostName();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }

  /**
   * Either argument may be null and the other is returned; otherwise next is added to the end of
   * first's chain, as setNextException does.
   */
  static SQLException chainException(SQLException first, SQLException next) {
    if (first == null) {
      return next;
    }
    if (next == null) {
      return first;
    }
    first.setNextException(next);
    return first;
  }

}
