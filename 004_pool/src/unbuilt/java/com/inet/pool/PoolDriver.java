/*
 * Registers a JDBC driver for URLs that begin with jdbc:inetpool: and, when the class loads, also
 * tries to register several other driver classes, skipping any that cannot be loaded. connect
 * strips the pool prefix, wraps the remaining URL and the caller's properties in an f, and gets a
 * connection for it from the default PoolManager. getPropertyInfo strips the prefix the same way
 * and asks whichever registered driver accepts the stripped URL.
 */
package com.inet.pool;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Date;
import java.util.Properties;

/**
 * JDBC Driverclass for connecting to a database that is pooled.
 */
public class PoolDriver implements Driver {

	static {
		try {
			// This runs once, during class initialisation, so loading this class is enough to make
			// pool URLs usable through DriverManager.
			DriverManager.registerDriver(new PoolDriver());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try {
			// Throwable is caught, not just SQLException, so a driver class that is absent at
			// runtime (a NoClassDefFoundError) does not stop the pool driver from initialising.
			DriverManager.registerDriver(new com.inet.ora.OraDriver());
		} catch (Throwable th) {
			// Not available.
		}
		try {
			DriverManager.registerDriver(new com.inet.tds.TdsDriver());
		} catch (Throwable th) {
			// Not available.
		}
		try {
			DriverManager.registerDriver(new com.inet.syb.SybDriver());
		} catch (Throwable th) {
			// Not available.
		}
		try {
			DriverManager.registerDriver(new com.inet.csv.CsvDriver());
		} catch (Throwable th) {
			// Not available.
		}
          try {
              DriverManager.registerDriver(new com.inet.news.NewsDriver());
          } catch (Throwable th) {
              // Not available.
          }
	}

	private static final String URL_PREFIX = "jdbc:inetpool:";

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.Driver#acceptsURL(java.lang.String)
	 */
	public boolean acceptsURL(String url) throws SQLException {
		// A null url throws NullPointerException rather than returning false.
		return url.startsWith(URL_PREFIX);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.Driver#connect(java.lang.String, java.util.Properties)
	 */
	public Connection connect(String url, Properties props) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		// The unstripped pool URL is written into the caller's own Properties under poolurl, so it
		// travels with props into f.
		props.setProperty("poolurl", url);
		url = stripUrlPrefix(url);
		f pi = new f(url, props);
       // Once com.inet.tds.a.S is set and the current time is after it, every connect fails with
       // SQLState S1000 and the message a.R.
       if(com.inet.tds.a.S!=null){
          Date now = new Date();
          if(now.after(com.inet.tds.a.S)){
             throw new SQLException(com.inet.tds.a.R, "S1000");
          }
       }
		return PoolManager.getDefault().getConnection(pi);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.Driver#getMajorVersion()
	 */
	public int getMajorVersion() {
		return 1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.Driver#getMinorVersion()
	 */
	public int getMinorVersion() {
		return 6;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.Driver#getPropertyInfo(java.lang.String,
	 *      java.util.Properties)
	 */
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
			throws SQLException {
		// No acceptsURL check runs here. DriverManager.getDriver throws SQLException when no
		// registered driver accepts the stripped URL.
		url = stripUrlPrefix(url);
		return DriverManager.getDriver(url).getPropertyInfo(url, info);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.Driver#jdbcCompliant()
	 */
	public boolean jdbcCompliant() {
		return true;
	}

	/**
	 * @param url
	 * @return Url without the pool prefix.
	 */
	private String stripUrlPrefix(String url) {
		// This assumes url starts with URL_PREFIX. For example, jdbc:inetpool:tds:host becomes
		// tds:host and then jdbc:tds:host, while jdbc:inetpool:jdbc:tds:host becomes jdbc:tds:host
		// with nothing added.
		url = url.substring(URL_PREFIX.length());
		if( !url.startsWith("jdbc:") ) {
			url = "jdbc:" + url;
		}
		return url;
	}
}
