package com.inet.tds;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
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

/**
 * The driver class
 */
public class TdsDriver implements Driver,Runnable {

/**
 * Attempts to make a database connection to the given URL
 * @param url URL for the connection
 * @param info properties
 * @exception SQLException URL cannot be opened
 */
public Connection connect(String url, Properties info) throws SQLException {
  try {
    // Returning null lets DriverManager offer the URL to other drivers.
    if(!acceptsURL(url))
      return null;

    Properties prop = parseUrl(url,info);
    Object dev;
    String host = prop.getProperty("host");
    // A host starting with '/' or '\' is opened as a read-write file instead of a socket. An empty
    // host makes charAt(0) throw.
    if(host.charAt(0)=='/' || host.charAt(0)=='\\') {
      dev = new RandomAccessFile(new File(host),"rw");
      }
    else {
      // The login timeout is in seconds, so 5 becomes 5000 ms. At 0 the socket is opened directly,
      // and setSoTimeout(0) means reads never time out.
      int loginTimeout = DriverManager.getLoginTimeout()*1000;
      int port = Integer.parseInt(prop.getProperty("port"));
      if(loginTimeout>0) {
        // A separate instance with host set makes run() open the socket instead of recording the
        // host name.
        TdsDriver driver = new TdsDriver();
        driver.host = host;
        driver.port = port;
        Thread t = new Thread(driver);
        t.start();
        // Returns when the connect finishes or the timeout ends. A failure is checked first so
        // that a connect error is reported rather than the timeout message.
        t.join(loginTimeout);
        if(driver.failure!=null)
          throw toSqlException(driver.failure);
        synchronized(driver) {
          dev = driver.socket;
          if(dev==null)
            driver.abandoned = true;
          }
        if(dev==null) {
          t.stop();
          throw new SQLException("[TDS Driver]A timeout occured while trying to "+
            "login. Use DriverManager.setLoginTimeout() to increase the timeout "+
            "or check your server. The timeout is currently set to "+
            loginTimeout+" ms.");
          }
        }
      else
        dev = new Socket(host,port);
      ((Socket)dev).setSoTimeout(loginTimeout);
      }
    return new TdsConnection(dev,prop,this);
    }catch(Throwable t) {
    // Any Throwable is converted. Errors are rethrown by toSqlException.
    throw toSqlException(t);
    }
  }

/**
 * Returns true if this Driver can open a connection to the given URL
 * @param url URL for the connection
 */
public boolean acceptsURL(String url) throws SQLException {
  return url.startsWith("jdbc:inetdae");
  }

/**
 * Parse and adapt the URL
 * @param url URL for the connection
 * @param info properties
 */
private Properties parseUrl(String url, Properties info_) throws Throwable {
  // The caller's Properties object is modified: it gets a "url" entry.
  info_.put("url",url);
  Properties props = info_;

  // Parse the query parameters
  int pos = url.indexOf('?');
  // The query part is loaded as key=value lines with '&' turned into newlines, as in
  // "?database=x&user=u". StringBufferInputStream keeps only the low eight bits of each character.
  // Since info_ serves as defaults, query values override it.
  if(pos>0) {
    String raw = url.substring(pos+1);
    raw = raw.replace('&','\n');
    StringBufferInputStream bais = new StringBufferInputStream(raw);
    props = new Properties(info_);
    props.load(bais);
    url = url.substring(0,pos);
    }

  // Get the host name and port number
  StringTokenizer tok = new StringTokenizer(url,":");
  // "jdbc:inetdae:srv:1444" yields host srv and port 1444. Missing parts default to LocalHost and
  // 1433. Values from the query or from info take precedence over these.
  tok.nextToken();  // jdbc
  tok.nextToken();  // inetdae
  String host = tok.hasMoreTokens() ? tok.nextToken() : "LocalHost";
  String port = tok.hasMoreTokens() ? tok.nextToken() : "1433";

  // Fill in the default values
  if(props.getProperty("host")==null)
    props.put("host",host);
  if(props.getProperty("port")==null)
    props.put("port",port);
  // User and password default to "" so later lookups never return null.
  if(props.getProperty("user")==null)
    props.put("user","");
  if(props.getProperty("password")==null)
    props.put("password","");

  return props;
  }

/** Gets information about the possible properties for this driver. */
public DriverPropertyInfo[] getPropertyInfo(String url, Properties info_) throws SQLException {
  try {
    // The size must match the seven slots filled below, or the value loop hits a null.
    DriverPropertyInfo[] dpis = new DriverPropertyInfo[7];
    Properties props = parseUrl(url,info_);
    DriverPropertyInfo dpi;
    dpi = new DriverPropertyInfo("user",null);
    dpi.required = true;
    dpi.description = "User name";
    dpis[0] = dpi;
    dpi = new DriverPropertyInfo("password",null);
    dpi.required = true;
    dpi.description = "Password";
    dpis[1] = dpi;
    dpi = new DriverPropertyInfo("host",null);
    dpi.required = false;
    dpi.description = "Host name or ip address";
    dpis[2] = dpi;
    dpi = new DriverPropertyInfo("port",null);
    dpi.required = false;
    dpi.description = "TCP/IP port (default 1433)";
    dpis[3] = dpi;
    dpi = new DriverPropertyInfo("database",null);
    dpi.required = false;
    dpi.description = "Database";
    dpis[4] = dpi;
    dpi = new DriverPropertyInfo("language",null);
    dpi.required = false;
    dpi.description = "Language of the server messages";
    dpis[5] = dpi;
    dpi = new DriverPropertyInfo("charset",null);
    dpi.required = false;
    dpi.description = "Java character set";
    dpis[6] = dpi;

    // Values come from the parsed URL and info, so defaults such as port 1433 show up as current
    // values.
    for(int i=0; i<dpis.length; i++)
      dpis[i].value = props.getProperty(dpis[i].name);

    return dpis;
    }catch(Throwable t) {
    throw toSqlException(t);
    }
  }

/** Gets the driver's major version number. */
public int getMajorVersion() { return 2; }

/** Get's the driver's minor version number. */
public int getMinorVersion() { return 1; }

/**
 * Report whether this driver is a genuine JDBC COMPLIANT(tm) driver.
 * Our answer is yes.
 */
public boolean jdbcCompliant() { return true; }

/**
 * Convert a Throwable to a SQLException.
 */
static SQLException toSqlException(Throwable t) {
  if(t instanceof SQLException)
    return (SQLException)t;
  // Errors are rethrown unwrapped. The stack trace is printed only when a DriverManager log stream
  // is set.
  if(t instanceof Error) throw (Error)t;

  String msg = t.getMessage();
  PrintStream printer = DriverManager.getLogStream();
  if(printer!=null) t.printStackTrace(printer);

  // A missing message, or one shorter than 20 characters, is replaced by toString(), which adds
  // the exception class name.
  if(msg==null || msg.length()<20)
    msg = t.toString();
  SQLException out = new SQLException(msg);
  return out;
  }

/**
 * Append a SQLException to the chain of another one.
 */
static SQLException chainSqlExceptions(SQLException first, SQLException next) {
  if(first==null) return next;
  if(next==null) return first;
  // Either argument may be null, and the other is returned. Otherwise next is chained onto first.
  first.setNextException(next);
  return first;
  }

private String host;
private int port;

/** Opens the socket for a login with timeout, or records the local host name. */
public void run() {
  // With host set, this opens the connect socket. Without it, as started by the static block, it
  // records the local host name.
  if(host!=null) {
    try {
      Socket s = new Socket(host,port);
      synchronized(this) {
        if(abandoned)
          s.close();
        else
          socket = s;
        }
      }catch(Throwable t_) {
      failure = t_;
      }
    }
  else {  // Not running inside an applet: record the local host name
    try {
      Throwable t = new Throwable();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      t.printStackTrace(new PrintStream(out));
      // If the printed stack trace contains "applet", the host name is not recorded.
      if(out.toString().indexOf("applet")>=0)
        return;
      // A failed lookup is only printed, and applicationName stays unset.
      TdsConnection.applicationName = InetAddress.getLocalHost().getHostName();
      }catch(Throwable t) {
      t.printStackTrace();
      }
    }
  }

volatile Socket socket;
volatile Throwable failure;
private boolean abandoned;

/** Register the driver. */
static {
  try {
    TdsDriver thiz = new TdsDriver();
    // The host name lookup runs on its own thread, so registration does not wait for it.
    new Thread(thiz).start();
    DriverManager.registerDriver(thiz);
    // The 1 ms sleep only gives that thread a chance to start. It does not wait for it to finish.
    Thread.sleep(1);
    }catch(Throwable t) {
    t.printStackTrace();
    }
  }

}
