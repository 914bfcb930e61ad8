package com.inet.pool;

import java.io.PrintStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.util.Enumeration;
import java.util.Properties;

/**
 *  This is a wrapper Driver class, that can wrap a Driver to get pooled Connections. The URL has to start with "jdbc:inetpool:" followed by a
 *  real JDBC URL.
 *  <p>Sample URL: jdbc:inetpool:jdbc:mysql://localhost/</p>
 */
public class PoolDriver implements Driver {
  private static final String URL_PREFIX = "jdbc:inetpool:";

  /**
   * Set once by the static initializer and never null after class loading; it is public, so
   * reassigning it changes every wrapper built afterwards.
   */
  public static PoolFactory factory = null;

  private static Class driverClass;

  static {

    try {
      // Loaded by name; the JDBC 3 factory PoolFactoryImpl is not built for Java 17, so a failure
      // here ends in the same error from the direct construction below.
      factory = (PoolFactory)Class.forName( "com.inet.pool.Pool4Factory" ).newInstance();
    } catch( Throwable t ) {
      factory = new Pool4Factory();
    }

    // Index 0 must stay this driver, because only the entry at i == 0 is registered below.
    String[] driverNames = new String[]{ "com.inet.pool.PoolDriver", "com.inet.ora.OraDriver", "com.inet.tds.TdsDriver", "com.inet.syb.SybDriver",
                                         "com.inet.csv.CsvDriver", "com.inet.news.NewsDriver", "com.inet.drda.DRDADriver" };
    // The duplicate classpath check runs only when a DriverManager log stream is set, since that
    // is its only output.
    PrintStream ps = DriverManager.getLogStream();
    if( ps != null ) {
      try {
        if( driverClass == null ) {
          // If the classpath contains the driver more than one time this is a problem there for we make a check here to report that.
          driverClass = loadClass( "com.inet.pool.PoolDriver" );
        }
        ClassLoader cl = driverClass.getClassLoader();
        if( cl != null ) {
          Enumeration<URL> resources = cl.getResources( "com/inet/pool/PoolDriver.class" );
          if( resources.hasMoreElements() ) {
            Object location = resources.nextElement();
            // A second resource for the same class name means several copies are on the classpath;
            // every location is printed.
            if( resources.hasMoreElements() ) {
              ps.println( "The class PoolDriver is registered more than one time in classpath. Please check your classpath for older versions of the PoolDriver package and remove them." );
              ps.println( location.toString() );
              do {
                ps.println( resources.nextElement().toString() );
              } while( resources.hasMoreElements() );
            }
          }
        }
      } catch( Throwable t ) {
        t.printStackTrace( ps );
      }
    }
    // Load the known drivers, only this driver is registered here.
    for( int i = 0; i < driverNames.length; i++ ) {
      try {
        // Class.forName also runs the static initializer; a class that is missing or fails to
        // initialize is skipped.
        Class driverClass = Class.forName( driverNames[i] );
        if( i == 0 ) { // only this driver
          DriverManager.registerDriver( (Driver)driverClass.newInstance() );
        }
      } catch( Throwable t ) {
        // this is an optional driver.
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public boolean acceptsURL( String url ) {
    return url.startsWith( URL_PREFIX );
  }

  /**
   * {@inheritDoc}
   */
  public Connection connect( String url, Properties properties ) {

    if( !acceptsURL( url ) ) {
      return null;
    }
    // This writes into the caller's Properties, storing the full pool URL before the prefix is cut
    // off.
    properties.setProperty( "poolurl", url );
    url = toJdbcUrl( url );

    // A new data source is built on every call; PoolManager finds an existing pool through
    // Vector.indexOf, so pool reuse depends on PoolDataSource equality.
    PoolDataSource ds = new PoolDataSource( url, properties );
    PoolManager manager = PoolManager.getDefault();
    return manager.getConnection( ds );
  }

  /**
   * {@inheritDoc}
   */
  public int getMajorVersion() {
    return 1;
  }

  /**
   * {@inheritDoc}
   */
  public int getMinorVersion() {
    return 26;
  }

  /**
   * {@inheritDoc}
   */
  public DriverPropertyInfo[] getPropertyInfo( String url, Properties properties ) throws java.sql.SQLException {
    url = toJdbcUrl( url );

    Driver driver = DriverManager.getDriver( url );
    return driver.getPropertyInfo( url, properties );
  }

  /**
   * {@inheritDoc}
   */
  public boolean jdbcCompliant() {
    return true;
  }

  /**
   * Convert the pooldriver URL to a regular JDBC URL so that we can access some registered JDBC Driver implementation.
   * 
   * <pre>
   *  jdbc:inetpool:jdbc:h2:tcp://localhost/mydb == jdbc:h2:tcp://localhost/mydb 
   *  jdbc:inetpool:h2:tcp://localhost/mydb == jdbc:h2:tcp://localhost/mydb
   *  </pre>
   * 
   */
  private static String toJdbcUrl( String url ) {
    // Precondition: url starts with URL_PREFIX. Only its length is cut off, without a check.
    // Example: "jdbc:inetpool:h2:mem:x" gives "h2:mem:x", then "jdbc:h2:mem:x".
    url = url.substring( URL_PREFIX.length() );
    if( !url.startsWith( "jdbc:" ) ) {
      // add the missing jdbc: prefix
      url = "jdbc:" + url;
    }
    return url;
  }
  
  private static Class loadClass(String className) {
    Class result = null;

    try {
      result = Class.forName( className );
    } catch( ClassNotFoundException e ) {
      // A missing class is reported as an Error that keeps the ClassNotFoundException as its
      // cause.
      NoClassDefFoundError error = new NoClassDefFoundError();
      error = (NoClassDefFoundError) error.initCause( e );
      throw error;
    }

    return result;
}

  /**
   * {@inheritDoc}
   */
  public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
    throw new java.sql.SQLFeatureNotSupportedException();
  }
}
