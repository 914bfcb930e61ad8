/*
 * Adds the JDBC 4 and 4.1 connection methods on top of TdsConnection: LOB and XML factories, a
 * validity check that pings the server, wrapper checks, and client info mapped onto connection
 * settings. setClientInfo(String, String) matches the name against a fixed set of property names.
 * It then writes the matching inherited field, or changes the database or language on the server,
 * or records the name as a connection warning instead of throwing. getClientInfo(String) reads the
 * same state back, and getClientInfo() runs every entry of PROPERTY_NAMES through it, so that
 * array decides which names the Properties form can report. The client info methods and isValid
 * are synchronized on the connection, so they do not interleave with one another.
 */
package com.inet.tds;

import java.sql.Array;
import java.sql.Blob;
import java.sql.ClientInfoStatus;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Connection to TDS host. This class extends <code>TdsConnection</code> and implements the JDBC 4 methods.
 *
 */
public final class TdsConnection2 extends TdsConnection {

  /**
   * These names are shared by setClientInfo, getClientInfo and PROPERTY_NAMES; matching uses
   * String.equals and is case-sensitive, so "Host" or "USER" is handled as an unknown property.
   */
  private static String KEY_HOST_PROCESS = "hostProcess";
  private static String KEY_MARS = "mars";
  private static String KEY_USER = "user";
  private static String KEY_SQL7 = "sql7";
  private static String KEY_PREPARE_LIVE_TIME = "prepareLiveTime";
  private static String KEY_PORT = "port";
  private static String KEY_USE_INSTEAD_OF_TRIGGER = "useInsteadOfTrigger";
  private static String KEY_QUERY_TIMEOUT = "queryTimeout";
  private static String KEY_PREPARE = "prepare";
  private static String KEY_PASSWORD = "password";
  private static String KEY_LOGIN_TIMEOUT = "loginTimeout";
  private static String KEY_LOGGING = "logging";
  private static String KEY_LAST_UPDATE_COUNT = "lastUpdateCount";
  private static String KEY_LANGUAGE = "language";
  private static String KEY_JAVA_OBJECT = "JAVA_OBJECT";
  private static String KEY_INSTANCE = "instance";
  private static String KEY_IMPL_TRAN = "impltran";
  private static String KEY_HOST = "host";
  private static String KEY_FULL_TRAN = "fulltran";
  private static String KEY_DST_SAVE = "dstsave";
  private static String KEY_DATABASE = "database";
  private static String KEY_CHARSET = "charset";
  private static String KEY_APP_NAME = "appname";

  /**
   * A name whose getClientInfo(String) value is null is left out of getClientInfo(), because
   * Properties rejects null values.
   */
  /**
   * The JAVA_OBJECT flag, true by default.
   */
  private boolean javaObject = true;

  /**
   * These are the names getClientInfo() asks for; since Properties keeps no order, this order is
   * only the loop order. "mars" is listed and readable, but setClientInfo has no branch for it, so
   * setting it ends in the unknown-property warning.
   */
  private static String[] PROPERTY_NAMES = new String[] { KEY_APP_NAME, KEY_CHARSET, KEY_DATABASE, KEY_DST_SAVE, KEY_FULL_TRAN, KEY_HOST, KEY_IMPL_TRAN, KEY_INSTANCE, KEY_JAVA_OBJECT,
                                                          KEY_LANGUAGE, KEY_LAST_UPDATE_COUNT, KEY_LOGGING, KEY_LOGIN_TIMEOUT, KEY_PASSWORD, KEY_PREPARE, KEY_QUERY_TIMEOUT,
                                                          KEY_USE_INSTEAD_OF_TRIGGER, KEY_PORT, KEY_PREPARE_LIVE_TIME, KEY_SQL7, KEY_USER, KEY_MARS, KEY_HOST_PROCESS, };

  /**
   * Constructs a connection.
   * 
   * @param parser new connection on this parser object
   * @param props connection properties
   * @param tdsDriver construction TdsDriver
   */
  TdsConnection2(TdsSocket parser, Properties props, TdsDriver tdsDriver) throws Throwable {
    super( parser, props, tdsDriver);
  }

  /**
   * Constructs a connection.
   * 
   * @param tdsDriver construction TdsDriver
   */
  public TdsConnection2(TdsDriver tdsDriver) {
    super( tdsDriver);
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.Connection#createClob()
   */
  @Override
  public final Clob createClob() {
    // Each LOB and XML factory here builds a new empty object through a no-argument constructor,
    // so nothing from this connection is passed to it.
    return new TdsClob();
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.Connection#createBlob()
   */
  @Override
  public final Blob createBlob() {
    return new TdsBlob();
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.Connection#createNClob()
   */
  @Override
  public final NClob createNClob() {
    return new TdsNClob();
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.Connection#createSQLXML()
   */
  @Override
  public final SQLXML createSQLXML() {
    return new SQLXmlImpl();
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.Connection#isValid(int)
   */
  @Override
  public final synchronized boolean isValid(int timeout) throws SQLException {
    // The negative check runs before the closed check, so -1 throws even on a closed connection;
    // zero is passed through to pingServer unchanged.
    if (timeout < 0) {
      throw new SQLException( "[TDS Driver]Timeout lesser 0:" + timeout);
    }
    // A closed connection answers false at once, without a server round trip.
    if (closed) {
      return false;
    }
    return super.pingServer( timeout);
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.Connection#isClosed()
   */
  @Override
  public final boolean isClosed() {
    // This is not synchronized, unlike isValid, so it reads the flag without waiting for a thread
    // that holds the connection lock.
    return closed;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.Connection#setClientInfo(java.lang.String, java.lang.String)
   */
  @Override
  public final synchronized void setClientInfo(String name, String value) throws SQLClientInfoException {
    // Names fixed at login (appname, host, instance, loginTimeout, password, port, user,
    // hostProcess) only set the warnings field, replacing any earlier warning, and the call
    // returns normally.
    if (KEY_APP_NAME.equals( name)) {
      warnings = new SQLWarning( "property " + name + " is not setable after Connection was created", "S1000");
    } else if (KEY_CHARSET.equals( name)) {
      // Only the field changes; no command is sent to the server by this branch.
      charset = value;
      if (driver.isLogging()) {
        driver.log( "setClientInfo accept set charset " + value, this);
      }
    } else if (KEY_DATABASE.equals( name)) {
      if (driver.isLogging()) {
        driver.log( "setClientInfo accept set database " + value, this);
      }
      // setCatalog is skipped when the requested database equals the current catalog, which saves
      // a server round trip.
      if (!catalog.equals( value)) {
        try {
          setCatalog( value);
        } catch (SQLException e) {
          Properties prop = new Properties();
          prop.put( name, value);
          // The thrown exception maps the failed name to REASON_UNKNOWN and keeps the SQLState and
          // the original exception as cause.
          HashMap<String, ClientInfoStatus> hash = new HashMap<String, ClientInfoStatus>();
          hash.put( name, ClientInfoStatus.REASON_UNKNOWN);
          throw new SQLClientInfoException( e.getMessage(), e.getSQLState(), hash, e);
        }
      }
    } else if (KEY_DST_SAVE.equals( name)) {
      // Boolean.parseBoolean gives true only for "true" in any letter case; null, "yes" or "1" all
      // give false, so a misspelt value turns the flag off without any error.
      dstSave = Boolean.parseBoolean( value);
      if (driver.isLogging()) {
        driver.log( "setClientInfo accept set dstsave " + value, this);
      }
    } else if ("fetchsize".equals( name)) {
      if (driver.isLogging()) {
        driver.log( "setClientInfo does not accept set fetchsize, this property is only for Acme Bridge driver ", this);
      }
    } else if (KEY_FULL_TRAN.equals( name)) {
      fullTransactions = Boolean.parseBoolean( value);
      if (driver.isLogging()) {
        driver.log( "setClientInfo accept set fulltran " + value, this);
      }
    } else if (KEY_HOST.equals( name)) {
      warnings = new SQLWarning( "property " + name + " is not setable after Connection was created", "S1000");
    } else if (KEY_IMPL_TRAN.equals( name)) {
      implicitTransactions = Boolean.parseBoolean( value);
      if (driver.isLogging()) {
        driver.log( "setClientInfo accept set impltran " + value, this);
      }
    } else if (KEY_INSTANCE.equals( name)) {
      warnings = new SQLWarning( "property " + name + " is not setable after Connection was created", "S1000");
    } else if (KEY_JAVA_OBJECT.equals( name)) {
      // This flag lives only in this class; getClientInfo reports it back as "true" or "false".
      this.javaObject = Boolean.parseBoolean( value);
      if (driver.isLogging()) {
        driver.log( "setClientInfo accept set JAVA_OBJECT " + value, this);
      }
    } else if (KEY_LANGUAGE.equals( name)) {
      if (driver.isLogging()) {
        driver.log( "setClientInfo accept set language " + value, this);
      }
      // An equal value skips the server call. The stored language is updated only after SET
      // LANGUAGE succeeds, so a failed statement leaves it unchanged.
      if (!language.equals( value)) {
        Statement stmt = null;
        try {
          stmt = this.createStatement();
          stmt.executeUpdate( "SET LANGUAGE " + toNationalLiteral( value));
          language = value;
        } catch (SQLException e) {
          Properties prop = new Properties();
          prop.put( name, value);
          HashMap<String, ClientInfoStatus> hash = new HashMap<String, ClientInfoStatus>();
          hash.put( name, ClientInfoStatus.REASON_UNKNOWN);
          throw new SQLClientInfoException( e.getMessage(), e.getSQLState(), hash, e);
        } finally {
          // Close failures are swallowed, so they cannot replace the exception thrown above or
          // turn a successful change into an error.
          try {
            if (stmt != null) {
              stmt.close();
            }
          } catch (Throwable ignore) {}
        }
      }
    } else if (KEY_LAST_UPDATE_COUNT.equals( name)) {
      lastUpdateCountFlag = Boolean.parseBoolean( value);
      if (driver.isLogging()) {
        driver.log( "setClientInfo accept set lastUpdateCount " + value, this);
      }
    } else if (KEY_LOGGING.equals( name)) {
      // This writes a field of the driver object rather than of the connection, so it changes
      // logging for everything that uses that driver.
      driver.loggingEnabled = Boolean.parseBoolean( value);
      if (driver.isLogging()) {
        driver.log( "setClientInfo accept set logging " + value, this);
      }
    } else if (KEY_LOGIN_TIMEOUT.equals( name)) {
      warnings = new SQLWarning( "property " + name + " is not setable after Connection was created", "S1000");
    } else if (KEY_PASSWORD.equals( name)) {
      warnings = new SQLWarning( "property " + name + " is not setable after Connection was created", "S1000");
    } else if (KEY_PREPARE.equals( name)) {
      prepareEnabled = Boolean.parseBoolean( value);
      if (driver.isLogging()) {
        driver.log( "setClientInfo accept set prepare " + value, this);
      }
    } else if (KEY_QUERY_TIMEOUT.equals( name)) {
      // A non-numeric value throws NumberFormatException, not SQLClientInfoException, which also
      // stops setClientInfo(Properties) partway through. The value is in seconds, as the property.
      queryTimeoutMs = Integer.parseInt( value) * 1000;
      if (driver.isLogging()) {
        driver.log( "setClientInfo accept set queryTimeout " + value, this);
      }
    } else if (KEY_USE_INSTEAD_OF_TRIGGER.equals( name)) {
      useInsteadOfTrigger = Boolean.parseBoolean( value);
      if (driver.isLogging()) {
        driver.log( "setClientInfo accept set useInsteadOfTrigger " + value, this);
      }
    } else if (KEY_PORT.equals( name)) {
      warnings = new SQLWarning( "property " + name + " is not setable after Connection was created", "S1000");
    } else if (KEY_PREPARE_LIVE_TIME.equals( name)) {
      // The value is taken in seconds and stored in milliseconds: "30" gives 30000, and
      // getClientInfo divides by 1000 again. A non-numeric value throws NumberFormatException, and
      // values above 2147483 overflow the int product.
      prepareLiveTime = Integer.parseInt( value) * 1000;
      if (driver.isLogging()) {
        driver.log( "setClientInfo accept set prepareLiveTime " + value, this);
      }
    } else if (KEY_SQL7.equals( name)) {
      sql7 = Boolean.parseBoolean( value);
      if (driver.isLogging()) {
        driver.log( "setClientInfo accept set sql7 " + value, this);
      }
    } else if (KEY_USER.equals( name)) {
      warnings = new SQLWarning( "property " + name + " is not setable after Connection was created", "S1000");
    } else if (KEY_HOST_PROCESS.equals( name)) {
      warnings = new SQLWarning( "property " + name + " is not setable after Connection was created", "S1000");
    } else {
      // Unknown names, null among them, only replace the warnings field; nothing is thrown.
      warnings = new SQLWarning( "unknown property " + name, "S1000");
    }
  }

  /**
   * Returns the value as a Unicode string literal with embedded quotes doubled.
   * 
   * @param value the value
   * @return the string literal
   */
  private static String toNationalLiteral(String value) {
    // Quotes are doubled, so it's becomes N'it''s'. String.valueOf turns null into the text
    // "null", giving N'null'.
    return "N'" + String.valueOf( value).replace( "'", "''") + "'";
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.Connection#setClientInfo(java.util.Properties)
   */
  @Override
  public final synchronized void setClientInfo(Properties properties) throws SQLClientInfoException {
    // The keys are copied first and each value is read with get, so default values behind the
    // Properties are not visited. A key or value that is not a String fails with
    // ClassCastException.
    Object[] keys = properties.keySet().toArray();
    Map<String, ClientInfoStatus> hash = new HashMap<String, ClientInfoStatus>();
    SQLClientInfoException ex = null;
    // Every key is tried even after a failure, and settings already applied stay applied. Only
    // SQLClientInfoException is caught, so a NumberFormatException from a timeout value still
    // stops the loop.
    for (int i = 0; i < keys.length; i++) {
      try {
        setClientInfo( (String)keys[i], (String)properties.get( keys[i]));
      } catch (SQLClientInfoException e) {
        ex = e;
        hash.put( (String)keys[i], ClientInfoStatus.REASON_UNKNOWN);
      }
    }
    if (hash.size() > 0) {
      // The map names every key that failed, but the cause is only the last failure seen.
      throw new SQLClientInfoException( hash, ex);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.Connection#getClientInfo(java.lang.String)
   */
  @Override
  public final synchronized String getClientInfo(String name) {
    // Most names read live fields, so values changed through setClientInfo show up here; host,
    // instance, loginTimeout, queryTimeout, port, user and mars read the stored connection
    // properties instead.
    if (KEY_APP_NAME.equals( name)) {
      // The application name is a fixed string, not a value taken from the connection properties.
      return "Acme JDBC";
    } else if (KEY_CHARSET.equals( name)) {
      return charset;
    } else if (KEY_DATABASE.equals( name)) {
      return catalog;
    } else if (KEY_DST_SAVE.equals( name)) {
      return Boolean.toString( dstSave);
    } else if (KEY_FULL_TRAN.equals( name)) {
      return Boolean.toString( fullTransactions);
    } else if (KEY_HOST.equals( name)) {
      // host and instance fall back to an empty string when absent; the other property lookups
      // below return null, and getClientInfo() then leaves those names out.
      return properties.getProperty( KEY_HOST, "");
    } else if (KEY_IMPL_TRAN.equals( name)) {
      return Boolean.toString( implicitTransactions);
    } else if (KEY_INSTANCE.equals( name)) {
      return properties.getProperty( KEY_INSTANCE, "");
    } else if (KEY_JAVA_OBJECT.equals( name)) {
      return Boolean.toString( javaObject);
    } else if (KEY_LANGUAGE.equals( name)) {
      return language;
    } else if (KEY_LAST_UPDATE_COUNT.equals( name)) {
      return Boolean.toString( lastUpdateCountFlag);
    } else if (KEY_LOGGING.equals( name)) {
      return Boolean.toString( driver.loggingEnabled);
    } else if (KEY_LOGIN_TIMEOUT.equals( name)) {
      return properties.getProperty( KEY_LOGIN_TIMEOUT);
    } else if (KEY_PASSWORD.equals( name)) {
      // The login password is never handed out.
      return null;
    } else if (KEY_PREPARE.equals( name)) {
      return Boolean.toString( prepareEnabled);
    } else if (KEY_QUERY_TIMEOUT.equals( name)) {
      // This reads the stored property, so a queryTimeout set through setClientInfo changes
      // queryTimeoutMs but not the value returned here.
      return properties.getProperty( KEY_QUERY_TIMEOUT);
    } else if (KEY_USE_INSTEAD_OF_TRIGGER.equals( name)) {
      return Boolean.toString( useInsteadOfTrigger);
    } else if (KEY_PORT.equals( name)) {
      return properties.getProperty( KEY_PORT);
    } else if (KEY_PREPARE_LIVE_TIME.equals( name)) {
      // Integer division drops the leftover milliseconds: a stored 30500 reports "30".
      return Integer.toString( prepareLiveTime / 1000);
    } else if (KEY_SQL7.equals( name)) {
      return Boolean.toString( sql7);
    } else if (KEY_USER.equals( name)) {
      return properties.getProperty( KEY_USER);
    } else if (KEY_MARS.equals( name)) {
      return properties.getProperty( KEY_MARS);
    } else if (KEY_HOST_PROCESS.equals( name)) {
      // hostProcess reports connectionId, not a value from the properties.
      return Integer.toString( connectionId);
    }
    // Unknown names and null give null rather than an exception.
    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.Connection#getClientInfo()
   */
  @Override
  public final synchronized Properties getClientInfo() {
    // A new Properties is built on each call, so editing it has no effect on the connection.
    Properties prop = new Properties();
    for (int i = 0; i < PROPERTY_NAMES.length; i++) {
      String name = PROPERTY_NAMES[i];
      String value = getClientInfo( name);
      // password always yields null, so it never appears in the result.
      if (value != null) {
        prop.put( name, value);
      }
    }
    return prop;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.Wrapper#unwrap(java.lang.Class)
   */
  @Override
  public final Object unwrap(Class iface) throws SQLException {
    // Only this object itself is returned; no inner object is searched.
    if (isWrapperFor( iface)) {
      return this;
    }
    // The exception is built by the driver factory with SQLState 01000.
    throw TdsDriver.factory.createException( this, getClass().getName() + " does not implements " + iface.getName() + ".", "01000");
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
   */
  @Override
  public final boolean isWrapperFor(Class iface) {
    // True for this class, its superclasses and every interface it implements, such as
    // java.sql.Connection; a null iface throws NullPointerException.
    return iface.isAssignableFrom( this.getClass());
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.Connection#createArrayOf(java.lang.String, java.lang.Object[])
   */
  @Override
  public final Array createArrayOf(String typeName, Object[] elements) throws SQLFeatureNotSupportedException {
    // Arrays and structs are not supported; callers get SQLFeatureNotSupportedException whatever
    // the arguments.
    throw new SQLFeatureNotSupportedException();
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.sql.Connection#createStruct(java.lang.String, java.lang.Object[])
   */
  @Override
  public final Struct createStruct(String typeName, Object[] attributes) throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }

  /*
   * JDBC 4.1: the driver has no schema switching; setSchema is ignored as the interface allows.
   */
  @Override
  public final void setSchema(String schema) {
  }

  /**
   * Always null, since setSchema keeps no schema.
   */
  @Override
  public final String getSchema() {
    return null;
  }

  /**
   * abort and both network timeout methods throw SQLFeatureNotSupportedException, so callers such
   * as pools have to catch it.
   */
  @Override
  public final void abort(java.util.concurrent.Executor executor) throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  public final void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  public final int getNetworkTimeout() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }

}
