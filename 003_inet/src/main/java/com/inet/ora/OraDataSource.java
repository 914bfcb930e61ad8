package com.inet.ora;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

/**
 * A {@link DataSource} implementation based on {@link OraDriver}. If you use OraDataSource you should always set the
 * serverName and the sid, or serverName and serviceName, or a description property.
 */
public class OraDataSource extends OraDriver implements DataSource, Referenceable, Serializable, Cloneable {

  /**
   * Connection properties
   */
  Properties connectionProperties;

  /**
   * Cached value that is reset whenever a property changes.
   */
  String     cachedUrl;

  /**
   * Transient, so it is not serialized: after deserialization it is null, and messages reach only
   * the driver's own logging until setLogWriter is called again.
   */
  private transient PrintWriter logWriter;

  /**
   * Create a new datasource with an empty set of properties.
   */
  public OraDataSource() {
    connectionProperties = new Properties();
  }

  /**
   * Create a new datasource with a set of initial properties.
   *
   * @param initproperties Initial properties for this datasource
   * @throws SQLException if the properties are incorrect.
   */
  public OraDataSource(Properties initproperties) throws SQLException {
    // Any Throwable from parsing, runtime errors included, leaves as the SQLException built by
    // exceptionFactory, so callers only see the declared type.
    try {
      connectionProperties = parseUrl("jdbc:inetora", initproperties);
    } catch (Throwable th) {
      throw exceptionFactory.toSQLException(th);
    }
  }

  /**
   * Create a new datasource from a URL with a set of properties.
   *
   * @param url the url to parse
   * @param initproperties Initial properties for this datasource
   * @throws SQLException if the URL can not be handled.
   */
  protected OraDataSource(String url, Properties initproperties) throws SQLException {
    // Same conversion as the Properties constructor; url is handed to parseUrl unchanged.
    try {
      connectionProperties = parseUrl(url, initproperties);
    } catch (Throwable th) {
      throw exceptionFactory.toSQLException(th);
    }
  }

  /**
   * Creates a connection to the database using the current values of properties.
   *
   * @see DataSource#getConnection()
   */
  @Override
  public Connection getConnection() throws SQLException {
    // Always the bare prefix. Every setting comes from connectionProperties.
    return connect("jdbc:inetora", connectionProperties);
  }

  /**
   * Creates a connection to the database using the current values of properties but change the user and password to
   * given values.
   *
   * @see DataSource#getConnection(java.lang.String, java.lang.String)
   */
  @Override
  public Connection getConnection(String user, String password) throws SQLException {
    // Null becomes empty because Properties, being a Hashtable, rejects null values with
    // NullPointerException.
    if (password == null) {
      password = "";
    }
    if (user == null) {
      user = "";
    }
    // The credentials go into a copy, so connectionProperties and concurrent callers keep their
    // own values.
    Properties props = (Properties) connectionProperties.clone();
    props.setProperty("user", user);
    props.setProperty("password", password);
    return connect("jdbc:inetora", props);
  }

  /**
   * Get the property serverName which specifies the host name of the Oracle server to which you are connecting.
   *
   * @return Host name of the Oracle server
   */
  public String getServerName() {
    return connectionProperties.getProperty("host");
  }

  /**
   * Set the property serverName which specifies the host name of the Oracle server to which you are connecting.
   *
   * @param serverName host name of an Oracle server.
   */
  public void setServerName(String serverName) {
    // As in every setter here, a null value throws NullPointerException from
    // Properties.setProperty. Clearing cachedUrl after each change keeps it from describing old
    // settings.
    connectionProperties.setProperty("host", serverName);
    cachedUrl = null;
  }

  /**
   * Get the property serviceName which specifies the name of the service on an Oracle server to which you are
   * connecting.
   */
  public String getServiceName() {
    return connectionProperties.getProperty("service");
  }

  /**
   * Set the property serviceName which specifies the name of the service on an Oracle server to which you are
   * connecting.
   */
  public void setServiceName(String serviceName) {
    connectionProperties.setProperty("service", serviceName);
    cachedUrl = null;
  }

  /**
   * Get the property sid which specifies the System Identifier (SID) of the Oracle server on which the database that
   * you wish to access is running.
   */
  public String getSid() {
    return connectionProperties.getProperty("sid");
  }

  /**
   * Set the property sid which specifies the System Identifier (SID) of the Oracle server on which the database that
   * you wish to access is running.
   */
  public void setSid(String sid) {
    connectionProperties.setProperty("sid", sid);
    cachedUrl = null;
  }

  /**
   * A description of the connection.
   */
  public String getDescription() {
    return connectionProperties.getProperty("description");
  }

  /**
   *  A description of the connection.
   */
  public void setDescription(String description) {
    // put instead of setProperty; a null description still throws NullPointerException from the
    // underlying Hashtable.
    connectionProperties.put("description", description);
    cachedUrl = null;
  }

  /**
   * Get the property portNumber which specifies the TCP/IP port number where the Oracle Listener is listening for
   * connection requests.
   */
  public int getPortNumber() {
    // Gives 1521 when unset; a non-numeric stored value makes getIntProperty throw
    // NumberFormatException.
    return getIntProperty("port", 1521);
  }

  /**
   * Set the property portNumber which specifies the TCP/IP port number where the Oracle Listener is listening for
   * connection requests.
   */
  public void setPortNumber(int port) {
    connectionProperties.setProperty("port", String.valueOf(port));
    cachedUrl = null;
  }

  /**
   * THIS IS AN ALIAS. Get the property portNumber which specifies the TCP/IP port number where the Oracle Listener is
   * listening for connection requests.
   */
  public String getPort() {
    // Same key as getPortNumber, but returned as text with the default "1521", so it is never
    // null.
    return connectionProperties.getProperty("port", "1521");
  }

  /**
   * THIS IS AN ALIAS. Set the property portNumber which specifies the TCP/IP port number where the Oracle Listener is
   * listening for connection requests.
   */
  public void setPort(String port) {
    // Non-numeric text such as "15a1" throws NumberFormatException before anything is stored;
    // setPortNumber has already cleared cachedUrl.
    setPortNumber(Integer.parseInt(port));
    cachedUrl = null;
  }

  /**
   * The password used to connect to the database.
   */
  public String getPassword() {
    return connectionProperties.getProperty("password");
  }

  /**
   * The password used to connect to the database.
   */
  public void setPassword(String password) {
    connectionProperties.setProperty("password", password);
    cachedUrl = null;
  }

  /**
   * The username used to connect to the database.
   */
  public String getUser() {
    return connectionProperties.getProperty("user");
  }

  /**
   * The username used to connect to the database.
   */
  public void setUser(String newuser) {
    connectionProperties.setProperty("user", newuser);
    cachedUrl = null;
  }

  /**
   * The size of the data units that are being transmitted between driver and database.
   */
  public String getSduSize() {
    return connectionProperties.getProperty("sduSize");
  }

  /**
   * The size of the data units that are being transmitted between driver and database.
   */
  public void setSduSize(String newSduSize) {
    connectionProperties.setProperty("sduSize", newSduSize);
    cachedUrl = null;
  }

  /**
   * The size of the data units that are being transmitted between driver and database.
   */
  public void setSduSize(int newSduSize) {
    connectionProperties.setProperty("sduSize", String.valueOf(newSduSize));
    cachedUrl = null;
  }

  /**
   * The logon mode used to connect to the database.
   */
  public String getLogonMode() {
    return connectionProperties.getProperty("logonMode");
  }

  /**
   * The logon mode used to connect to the database.
   */
  public void setLogonMode(String newLogonMode) {
    connectionProperties.setProperty("logonMode", newLogonMode);
    cachedUrl = null;
  }

  /**
   * Whether an exception is thrown when an unsupported method is used.
   */
  public String getReportUnsupportedMethods() {
    return connectionProperties.getProperty("reportUnsupportedMethods");
  }

  /**
   * Whether an exception is thrown when an unsupported method is used.
   */
  public void setReportUnsupportedMethods(String new_ReportUnsupportedMethods) {
    connectionProperties.setProperty("reportUnsupportedMethods", new_ReportUnsupportedMethods);
    cachedUrl = null;
  }

  /***
   * The trace level used for any trace of inetOra.
   */
  public String getTraceLevel() {
    return connectionProperties.getProperty("traceLevel");
  }

  /***
   * The trace level used for any trace of inetOra.
   */
  public void setTraceLevel(String newTraceLevel) {
    connectionProperties.setProperty("traceLevel", newTraceLevel);
    cachedUrl = null;
  }

  /***
   * The trace level used for any trace of inetOra.
   */
  public void setTraceLevel(int newTraceLevel) {
    connectionProperties.setProperty("traceLevel", String.valueOf(newTraceLevel));
    cachedUrl = null;
  }

  /**
   * Send traces to the system stream.
   */
  public String getTraceToSysStream() {
    return connectionProperties.getProperty("traceToSysStream");
  }

  /**
   * Send traces to the system stream.
   */
  public void setTraceToSysStream(String new_TraceToSysStream) {
    connectionProperties.setProperty("traceToSysStream", new_TraceToSysStream);
    cachedUrl = null;
  }

  /**
   * Whether packets are traced.
   */
  public String getTracePackets() {
    return connectionProperties.getProperty("tracePackets");
  }

  /**
   * Whether packets are traced.
   */
  public void setTracePackets(String newTracePackets) {
    connectionProperties.setProperty("tracePackets", newTracePackets);
    cachedUrl = null;
  }

  /**
   * Program name of the connection.
   */
  public String getProgramName() {
    return connectionProperties.getProperty("program");
  }

  /**
   * Program name of the connection.
   */
  public void setProgramName(String newName) {
    connectionProperties.setProperty("program", newName);
  }

  /**
   * Map database data numbers to Java objects.
   */
  public String getMapNumbers() {
    return connectionProperties.getProperty("mapNumbers");
  }

  /**
   * Map database data numbers to Java objects.
   */
  public void setMapNumbers(String newMapNumbers) {
    connectionProperties.setProperty("mapNumbers", newMapNumbers);
    cachedUrl = null;
  }

  /**
   * Whether the scale is ignored.
   */
  public String getIgnoreScale() {
    return connectionProperties.getProperty("ignoreScale");
  }

  /**
   * Whether the scale is ignored.
   */
  public void setIgnoreScale(String new_IgnoreScale) {
    connectionProperties.setProperty("ignoreScale", new_IgnoreScale);
    cachedUrl = null;
  }

  /**
   * The alter session commands that should be executed after the normal logon.
   */
  public String getAlterSession() {
    return connectionProperties.getProperty("alterSession");
  }

  /**
   * The alter session commands that should be executed after the normal logon.
   */
  public void setAlterSession(String newAlterSession) {
    connectionProperties.setProperty("alterSession", newAlterSession);
    cachedUrl = null;
  }

  /**
   * Should the driver always connect to a dedicated server
   */
  public String getDedicated() {
    return connectionProperties.getProperty("dedicated");
  }

  /**
   * Should the driver always connect to a dedicated server
   */
  public void setDedicated(String newDedicatedConnection) {
    connectionProperties.setProperty("dedicated", newDedicatedConnection);
    cachedUrl = null;
  }

  /**
   * The tables property.
   */
  public String getTables() {
    return connectionProperties.getProperty("tables");
  }

  /**
   * The tables property.
   */
  public void setTables(String newTables) {
    connectionProperties.setProperty("tables", newTables);
    cachedUrl = null;
  }

  /**
   * Specifies if the driver is case sensitive for columns names in the result set.
   */
  public String getColumnsCaseSensitive() {
    return connectionProperties.getProperty("caseSensitive");
  }

  /**
   * Specifies if the driver is case sensitive for columns names in the result set.
   */
  public void setColumnsCaseSensitive(String caseSensitive) {
    connectionProperties.setProperty("caseSensitive", caseSensitive);
    cachedUrl = null;
  }

  /**
   * THIS IS AN ALIAS. Specifies if the driver is case sensitive for columns names in the result set.
   */
  public String getCaseSensitive() {
    return connectionProperties.getProperty("caseSensitive");
  }

  /**
   * THIS IS AN ALIAS. Specifies if the driver is case sensitive for columns names in the result set.
   */
  public void setCaseSensitive(String caseSensitive) {
    connectionProperties.setProperty("caseSensitive", caseSensitive);
    cachedUrl = null;
  }

  /**
   * Use LOB instead of stream
   */
  public String getStreamstolob() {
    return connectionProperties.getProperty("streamstolob");
  }

  /**
   * Use LOB instead of stream
   */
  public void setStreamstolob(String b) {
    connectionProperties.setProperty("streamstolob", b);
    cachedUrl = null;
  }

  /**
   * Whether timestamps are handled as dates.
   */
  public String getTimestampToDate() {
    return connectionProperties.getProperty("timestampToDate");
  }

  /**
   * Whether timestamps are handled as dates.
   */
  public void setTimestampToDate(String reportTimestampAsTimestamp) {
    connectionProperties.setProperty("timestampToDate", reportTimestampAsTimestamp);
    cachedUrl = null;
  }

  /**
   * Set a sql statement that executes directly after the login.
   */
  public void setInitSQL(String inetoralogging) {
    connectionProperties.setProperty("initSQL", inetoralogging);
    cachedUrl = null;
  }

  /**
   * Get the sql statement that executes directly after the login.
   */
  public String getInitSQL() {
    return connectionProperties.getProperty("initSQL");
  }

  /**
   * Get the log writer.
   */
  public PrintWriter getLogWriter() {
    return logWriter;
  }

  /**
   * Set the log writer.
   */
  public void setLogWriter(PrintWriter newPrintWriter) {
    logWriter = newPrintWriter;
  }

  /**
   * Get The logging parameter as String.
   */
  public String getLogging() {
    return connectionProperties.getProperty("logging");
  }

  /**
   * Set the logging parameter.
   */
  public void setLogging(String inetoralogging) {
    // String.valueOf turns a null argument into the text "null" instead of throwing.
    connectionProperties.setProperty("logging", String.valueOf(inetoralogging));
    cachedUrl = null;
  }

  /**
   * The loginTimeout is the time in seconds to wait for the database connection to be established.
   */
  public int getLoginTimeout() {
    return getIntProperty("loginTimeout", 0);
  }

  /**
   * The loginTimeout is the time in seconds to wait for the database connection to be established.
   */
  public void setLoginTimeout(int seconds) {
    connectionProperties.setProperty("loginTimeout", String.valueOf(seconds));
    cachedUrl = null;
  }

  /**
   * The queryTimeout is the time in seconds to wait for the query on the server to be done.
   */
  public int getQueryTimeout() {
    return getIntProperty("queryTimeout", 0);
  }

  /**
   * The queryTimeout is the time in seconds to wait for the query on the server to be done.
   */
  public void setQueryTimeout(int seconds) {
    connectionProperties.setProperty("queryTimeout", String.valueOf(seconds));
    cachedUrl = null;
  }

  /**
   * Set the maximum number of cursors at the server.
   */
  public void setOpencursors(int count) {
    connectionProperties.setProperty("opencursors", String.valueOf(count));
    cachedUrl = null;
  }

  /**
   * Get The maximum number of cursors at the server.
   *
   * @see com.inet.ora.OraDataSource#setOpencursors(int)
   */
  public int getOpencursors() {
    // Defaults to 300 when the property was never set.
    return getIntProperty("opencursors", 300);
  }

  /**
   * should use the failover feature.
   */
  public void setFailover(boolean auto) {
    connectionProperties.setProperty("failover", String.valueOf(auto));
    cachedUrl = null;
  }

  /**
   * should use the failover parameter.
   */
  public boolean getFailover() {
    // Only the exact lower-case text "true" counts; "TRUE" or "yes" give false.
    return "true".equals(connectionProperties.getProperty("failover", "false"));
  }

  /**
   * should use load balancing.
   */
  public void setLoadbalance(boolean auto) {
    connectionProperties.setProperty("loadbalance", String.valueOf(auto));
    cachedUrl = null;
  }

  /**
   * should use the loadbalance parameter.
   */
  public boolean getLoadbalance() {
    // Same rule as getFailover: only "true" enables it.
    return "true".equals(connectionProperties.getProperty("loadbalance", "false"));
  }

  /**
   * Sets a property for this connection to be established. Please have a look at the description of the properties of
   * the various setXXX() methods.
   *
   * @param name Name of the property to set
   * @param value Value for the property
   */
  public void setProperty(String name, String value) {
    // "serverName" is mapped to "host" first. The check is case-sensitive, so other spellings fall
    // through to the suffix rule below.
    if (name.equals("serverName")) {
      name = "host";
    }
    // Any name ending in "Name" loses those four letters: "serviceName" is stored as "service",
    // "programName" as "program". Running after the check above leaves "host" alone.
    if (name.endsWith("Name")) {
      name = name.substring(0, name.length() - 4);
    }
    // A null value throws NullPointerException from the Hashtable.
    connectionProperties.put(name, value);
    cachedUrl = null;
  }

  /**
   * Sets a property for this connection to be established.<br>
   * This is the same as {@link #setProperty(String,String)} but allows to set other type values too.
   *
   * @param name Name of the property to set
   * @param value Value for the property, can be not a String.
   * @see #setProperty(String,String)
   */
  public void setProperty(String name, Object value) {
    // A null value is stored as the text "null" and an Integer 5 as "5", which getIntProperty
    // later parses back.
    setProperty(name, String.valueOf(value));
  }

  /**
   * Get the value of a property, null if not set.
   *
   * @param name Name of the property.
   * @return Value of the property, maybe null if not set.
   */
  public String getProperty(String name) {
    return connectionProperties.getProperty(name);
  }

  /**
   * Set a property for this connection using a single string. The left-hand side of the equals sign is the name of
   * the property and the right-hand side is the value. Strings without a name are ignored.
   */
  public void setProperty(String optionalNameValuePair) {
    int x;
    // Only an '=' after at least one character counts; text without '=' or starting with '=' is
    // ignored. Splitting at the first '=' keeps later ones in the value: "initSQL=a=b" gives name
    // "initSQL" and value "a=b".
    if ((x = optionalNameValuePair.indexOf('=')) > 0) {
      String name = optionalNameValuePair.substring(0, x).trim();
      String value = optionalNameValuePair.substring(x + 1, optionalNameValuePair.length()).trim();
      // Case-insensitive aliases cover spellings such as "SERVERNAME" that the case-sensitive
      // suffix rule in setProperty(String, String) would miss.
      if (name.equalsIgnoreCase("servername")) {
        name = "host";
      } else if (name.equalsIgnoreCase("servicename")) {
        name = "service";
      }
      setProperty(name, value);
    }
  }

  /**
   * THIS IS AN ALIAS FOR setProperty("host1","something");
   */
  public void setHost1(String host_New) {
    setProperty("host1", host_New);
  }

  /**
   * THIS IS AN ALIAS FOR getProperty("host1");
   */
  public String getHost1() {
    return connectionProperties.getProperty("host1");
  }

  /**
   * THIS IS AN ALIAS FOR setProperty("port1","1521");
   */
  public void setPort1(String port_New) {
    setProperty("port1", port_New);
  }

  /**
   * THIS IS AN ALIAS FOR getProperty("port1");
   */
  public String getPort1() {
    return connectionProperties.getProperty("port1");
  }

  /**
   * Change all properties that are listed in the props parameter into this local property set.
   */
  public void setProperties(Properties props) {
    // propertyNames also yields keys from the defaults of props, and throws ClassCastException if
    // any key is not a String. Each key goes through the same name mapping as setProperty.
    Enumeration en = props.propertyNames();
    String key;
    while (en.hasMoreElements()) {
      key = (String) en.nextElement();
      setProperty(key, props.getProperty(key));
    }
  }

  /**
   * Returns the Properties object associated with this object.
   *
   * @return connectionProperties clone of the connectionProperties member variable
   */
  public Properties getProperties() {
    // A copy, so changes made by the caller neither reach this datasource nor clear cachedUrl.
    return (Properties) connectionProperties.clone();
  }

  /**
   * Returns a copy of this datasource with its own connection properties.
   *
   * @see java.lang.Object#clone()
   */
  public Object clone() throws CloneNotSupportedException {
    OraDataSource copy = (OraDataSource) super.clone();
    copy.connectionProperties = (Properties) connectionProperties.clone();
    return copy;
  }

  /**
   * Compares this DataSource object with the other and returns true if they are equal. Service name, password, server
   * name, user, login timeout, port and the cached value are compared. Other classes of DataSource are not equal.
   *
   * @param o other OraDataSource to be compared
   */
  @Override
  public boolean equals(Object o) {
    // Only OraDataSource is comparable
    if (!(o instanceof OraDataSource)) {
      return false;
    }
    OraDataSource other = (OraDataSource) o;
    String a;
    String b;
    a = getServiceName();
    b = other.getServiceName();
    if (a == null) {
      if (b != null) {
        return false;
      }
    } else if (!a.equals(b)) {
      return false;
    }
    a = getPassword();
    b = other.getPassword();
    if (a == null) {
      if (b != null) {
        return false;
      }
    } else if (!a.equals(b)) {
      return false;
    }
    a = getServerName();
    b = other.getServerName();
    if (a == null) {
      if (b != null) {
        return false;
      }
    } else if (!a.equals(b)) {
      return false;
    }
    a = getUser();
    b = other.getUser();
    if (a == null) {
      if (b != null) {
        return false;
      }
    } else if (!a.equals(b)) {
      return false;
    }
    // getLoginTimeout and getPort never return null; they fall back to 0 and "1521". The port is
    // compared as stored text, so "01521" differs from "1521".
    if (getLoginTimeout() != other.getLoginTimeout()) {
      return false;
    }
    if (!getPort().equals(other.getPort())) {
      return false;
    }
    // cachedUrl takes part in the comparison, so two sources with equal properties differ when
    // only one has the cached value filled in.
    a = cachedUrl;
    b = other.cachedUrl;
    if (a == null) {
      if (b != null) {
        return false;
      }
    } else if (!a.equals(b)) {
      return false;
    }
    return true;
  }

  /**
   * Returns a hash code built from the service name, server name, user and port, which equals compares.
   */
  @Override
  public int hashCode() {
    int hash = getPort().hashCode();
    String a = getServiceName();
    hash = 31 * hash + (a == null ? 0 : a.hashCode());
    a = getServerName();
    hash = 31 * hash + (a == null ? 0 : a.hashCode());
    a = getUser();
    hash = 31 * hash + (a == null ? 0 : a.hashCode());
    return hash;
  }

  /**
   * Return the Reference which can be used to store this DataSource in a JNDI compliant directory service.
   *
   * @return a JNDI compliant Reference to this object.
   */
  @Override
  public Reference getReference() {
    // The reference names OraDataSourceFactory as the factory class with no factory location, so
    // that class must be loadable by whoever resolves the reference.
    Reference ref = new Reference(getClass().getName(), "com.inet.ora.OraDataSourceFactory", null);
    addProperties(ref);
    return ref;
  }

  /**
   * Adds all connection properties and the login timeout to the Reference object.
   */
  private void addProperties(Reference ref) {
    // keys() does not include defaults inside connectionProperties. Values go through
    // String.valueOf, so a Number becomes decimal text.
    Enumeration en = connectionProperties.keys();
    while (en.hasMoreElements()) {
      String key = (String) en.nextElement();
      ref.add(new StringRefAddr(key, String.valueOf(connectionProperties.get(key))));
    }
    // loginTimeout is always appended, even when it is already among the keys, and carries 0 when
    // unset.
    ref.add(new StringRefAddr("loginTimeout", String.valueOf(getLoginTimeout())));
  }

  /**
   * Get a int property or a default if not set.
   */
  final int getIntProperty(String name, int def) {
    // Values put directly into the Hashtable may be Number objects and are narrowed with intValue.
    // Text such as "1521" goes through parseInt, and bad text throws NumberFormatException.
    Object value = connectionProperties.get(name);
    if (value == null) {
      return def;
    }
    if (value instanceof Number) {
      return ((Number) value).intValue();
    }
    return Integer.parseInt(String.valueOf(value));
  }

  /**
   * Returns the string of the driver followed by the connection properties.
   */
  @Override
  public String toString() {
    // The properties print in Hashtable form, e.g. {port=1521, host=db1}; a password, when set,
    // is shown masked.
    Properties shown = (Properties) connectionProperties.clone();
    if (shown.containsKey("password")) {
      shown.put("password", "***");
    }
    return new StringBuffer().append(super.toString()).append(';').append(String.valueOf(shown)).toString();
  }

  final boolean isLoggingEnabled() {
    // True when either the driver's logging or a log writer on this datasource is active, so
    // callers build messages for either sink.
    if (super.isLoggingEnabled() || logWriter != null) {
      return true;
    }
    return false;
  }

  /**
   * Log a Message, will do nothing if no logging is possible.
   */
  @Override
  final void logMessage(OraConnection connection, String message) {
    super.logMessage(connection, message);
    // ok we pass this message to the logWriter too
    PrintWriter out = logWriter;
    // The field is read once into a local, so a concurrent setLogWriter(null) cannot clear it
    // between this check and the writes.
    if (out != null) {
      // Holding the writer's lock keeps prefix, id and message from different threads on one line;
      // connection 7 gives "[OraDriver] #7 message".
      synchronized (out) {
        out.print("[OraDriver] ");
        if (connection != null) {
          out.print('#');
          out.print(connection.connectionId);
          out.print(' ');
        }
        out.println(message);
        out.flush();
      }
    }
  }

  /**
   * Log an exception, will do nothing if no logging is possible.
   */
  @Override
  final void logException(Throwable th) {
    super.logException(th);
    // ok we pass this exception to the logWriter too
    PrintWriter out = logWriter;
    // Same single read of the field as in logMessage, so the null check and the writes use the
    // same writer.
    if (out != null) {
      th.printStackTrace(out);
      out.flush();
    }
  }

  /**
   * JDBC 4.0
   */
  public Object unwrap(Class iface) throws SQLException {
    if (isWrapperFor(iface)) {
      return this;
    }
    throw OraDriver.exceptionFactory.createErrorWithState(getClass().getName() + " does not implements " + iface.getName() + ".", "S1000");
  }

  /**
   * JDBC 4.0
   */
  public boolean isWrapperFor(Class iface) {
    return iface.isAssignableFrom(getClass());
  }
}
