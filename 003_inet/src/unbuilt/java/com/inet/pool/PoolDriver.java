package com.inet.pool;

import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.util.Enumeration;

/**
 * The PoolDriver consumes a URL, containing a JDBC driver URL with a pool definition, and returns connections from the
 * {@link PoolManager}. When loaded it also tries to load the JDBC drivers from inetsoftware (ora, tds, syb, csv, news,
 * drda).<br>
 * <br>
 * The URL has the following structure:
 * 
 * <pre>
 * jdbc:inetpool:
 * &lt;subprotocol&gt;
 * :&lt;subname&gt;
 * </pre>
 * 
 * The leading "jdbc:" of the wrapped URL may be omitted.<br>
 * The URL for the PoolData source can look like this:
 * 
 * <pre>
 * jdbc:inetpool:jdbc:inetsybdb:&lt;hostname&gt;:&lt;port&gt;/&lt;dbname&gt;
 * </pre>
 */
public class PoolDriver implements Driver
{
	/** Factory is public static therefore it can be replaced from outside. */
	public static PoolFactory factory=null;

	static {
		try {
			// Loaded by name so that a missing or failing factory class leaves DefaultPoolFactory
			// in place instead of failing class initialization.
			factory = (PoolFactory) Class.forName( "com.inet.pool.Pool4Factory" ).newInstance();
		} catch( Throwable e ) {
			 factory = new DefaultPoolFactory();
		}
		String[] drivers = new String[]{"com.inet.pool.PoolDriver", "com.inet.ora.OraDriver","com.inet.tds.TdsDriver", "com.inet.syb.SybDriver","com.inet.csv.CsvDriver", "com.inet.news.NewsDriver","com.inet.drda.DRDADriver"};
		java.io.PrintStream out = DriverManager.getLogStream();
		// The duplicate classpath check only runs when DriverManager has a log stream to report
		// to.
		boolean warn = (out != null);
		if(warn){
			try{		
				Class cl = PoolDriver.poolDriverClass==null?(poolDriverClass = loadClass( "com.inet.pool.PoolDriver" )):PoolDriver.poolDriverClass;
				java.lang.ClassLoader loader  = cl.getClassLoader();
				if(loader !=null){
					// More than one resource for this class name means several copies on the
					// classpath; every location found is printed.
					Enumeration<URL> enu = loader.getResources("com/inet/pool/PoolDriver.class");
					if(enu.hasMoreElements()){
						URL url = enu.nextElement();
						if(enu.hasMoreElements()){
							 out.println("The class PoolDriver is registered more than one time in classpath. Please check your classpath for older versions of the PoolDriver package and remove them.");
							 out.println(url.toString());
							 do{
								 url = enu.nextElement();
								 out.println(url.toString());
							 }while(enu.hasMoreElements());
						}
					}
				}
			}catch(Throwable t){
				 t.printStackTrace(out);
			}
		}
		
		// Class.forName runs each driver's static initializer; a driver that cannot be loaded is
		// skipped without any message.
		for (int i = 0; i < drivers.length; i++) {
			try {
				Class drvclass = Class.forName( drivers[i] );
				if(i==0){
	// only the PoolDriver itself is registered, the other drivers are only loaded
					java.sql.Driver d = (java.sql.Driver)drvclass.newInstance();
					DriverManager.registerDriver(d);
				}
			} catch( Throwable t ) {
				continue;
			}
		}
	}
  private static Class poolDriverClass;

	/**
	 * Return true if url is accepted.
	 * 
	 * @param url - url of the driver
	 * @return true if url is accepted
	 */
	public boolean acceptsURL( String url ) {
		// Only the prefix is checked; a null url throws.
		return url.startsWith( URL_PREFIX );
	}

	/**
	 * Get a pooled connection for the given URL.
	 * 
	 * @param url the JDBC URL to connect to
	 * @param info A list of arbitrary string tag/value pairs as connection arguments; typically at least a "user" and
	 *            "password" property should be included.
	 * @return a Connection to the URL
	 */
	public Connection connect( String url, java.util.Properties info ) {
		if( !acceptsURL( url ) )
			return null;// docu says back null on wrong url
		// The caller's Properties object is modified: it keeps the full pool URL under "poolurl".
		info.setProperty( "poolurl", url );
		String jdbcUrl = toJdbcUrl( url );
		UrlDataSource dsi = new UrlDataSource( jdbcUrl, info );
		return com.inet.pool.PoolManager.getDefault().getConnection( dsi );
	}

	/**
	 * Get the major version of the driver.
	 * 
	 * @return the major version of the driver
	 */
	public int getMajorVersion() {
		return 1;
	}

	/**
	 * Get the minor version of the driver.
	 * 
	 * @return the minor version of the driver
	 */
	public int getMinorVersion() {
		return 26;
	}

	/**
	 * Gets information about the possible properties for this driver.
	 * 
	 * @param url the URL of the database to connect to
	 * @param props a proposed list of tag/value pairs that will be sent on connect open
	 * @return an array of DriverPropertyInfo objects describing possible properties. This array may be an empty array if no
	 *         properties are required.
	 * @exception SQLException if a database-access error occurs
	 * @see DriverPropertyInfo
	 */
	public DriverPropertyInfo[] getPropertyInfo( String url, java.util.Properties props ) throws java.sql.SQLException {
		String jdbcUrl = toJdbcUrl( url );
		// Property info comes from whichever registered driver accepts the unwrapped URL.
		Driver driver = DriverManager.getDriver( jdbcUrl );
		return driver.getPropertyInfo( jdbcUrl, props );
	}

	/**
	 * True if driver conform to JDBC
	 * 
	 * @return true
	 */
	public boolean jdbcCompliant() {
		return true;
	}

	private static String toJdbcUrl( String url ) {
		// "jdbc:inetpool:inetsybdb:host:1433/db" becomes "jdbc:inetsybdb:host:1433/db"; a wrapped
		// URL that already starts with "jdbc:" is kept as is.
		String jdbcUrl = url.substring( URL_PREFIX.length() );
		if( !jdbcUrl.startsWith( "jdbc:" ) ) {
			jdbcUrl = "jdbc:" + jdbcUrl;
		}
		return jdbcUrl;
	}
	
	/** URL for this Driver */
	private static final String URL_PREFIX = "jdbc:inetpool:";

  private static Class loadClass(String name)
   {
       try
       {
           return Class.forName(name);
       }
       catch( ClassNotFoundException e )
       {
           // A missing class becomes an Error, with the ClassNotFoundException kept as cause.
           throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
       }
   }
}
