package com.inet.tds;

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
 * DataSource for the driver.
 * The DataSource has the same Properties to connect with the driver as the {@link TdsDriver}
 */
public class TdsDataSource extends TdsDriver implements Serializable, Cloneable, Referenceable, DataSource {

    /**
     * mode without the SqlServer 7 protocol (sql7=false)
    */
    public static final int MODE_SQLSERVER_65 = 65;

    /**
     * SqlServer 7 mode with unicode
     */
    public static final int MODE_SQLSERVER_70 = 70;

    /**
     * SqlServer 7 mode without unicode
     */
    public static final int MODE_SQLSERVER_70_ASCII = 71;

    /**
     * The Log writer of this DataSource. If not set, the log writer of the driver is used.
     */
    private transient java.io.PrintWriter logWriter;

    /**
     * Properties with the information to connect
     */
    protected java.util.Properties properties;

    /**
     * Cached connection string, reset whenever a property changes.
     */
    String cachedConnectionString;

    /**
     * Create a simple DataSource. Use the setter to set more properties
     * at the DataSource.
     */
    public TdsDataSource() {
        // If the default url cannot be parsed, the exception is only logged, properties is left
        // unassigned and the constructor still returns normally.
        try {
            // getUrl() reports null for this literal and for "jdbc:inetdae".
            properties = parseUrl( "jdbc:inetdae7", new Properties() );
        } catch( SQLException e ) {
            log( e, null );
        }
    }

    /**
     * Create a DataSource with given Properties
     * @param aProperties the properties to connect
     * @throws SQLException if the properties can't be parsed
     */
    public TdsDataSource( Properties aProperties ) throws SQLException {
        // Any Throwable from parsing, not only SQLException, leaves the constructor as an
        // SQLException from the connection factory.
        try {
            properties = parseUrl( "jdbc:inetdae", aProperties );
        } catch( Throwable e ) {
            throw factory.createException( null, e );
        }
    }

    /**
     * Create a DataSource from the given url and properties; used by subclasses.
     *
     * @param url the url to connect to the database
     * @param properties the splitted properties from a url string
     */
    protected TdsDataSource( String url, Properties properties ) throws SQLException {
        try {
            this.properties = parseUrl( url, properties );
        } catch( Throwable e ) {
            throw factory.createException( null, e );
        }
    }

    /**
     * get a physical connection
     * @return the new Connection
     */
    @Override
    public Connection getConnection() throws SQLException {
        // The live properties map is passed, not a copy, so settings changed at any time take
        // effect on the next connect.
        return connect( "jdbc:inetdae", this.properties );
    }

    /**
     * get a physical connection to the server and database with the given login.
     * null values are replaced with empty strings.
     * @param aUser the User to get the connection
     * @param aPassword Password
     */
    @Override
    public Connection getConnection( String aUser, String aPassword ) throws SQLException {
        // Null login values become empty strings. The login is set on a copy of the properties
        // and is used only for this connection.
        if( aPassword == null ) {
            aPassword = "";
        }
        if( aUser == null ) {
            aUser = "";
        }
        Properties props = (Properties) properties.clone();
        props.setProperty( "user", aUser );
        props.setProperty( "password", aPassword );
        return connect( "jdbc:inetdae", props );
    }

    /**
     * Set the properties from the given url, if the driver accepts the url.
     * @param aUrl the url
     */
    public void setUrl( String aUrl ) throws SQLException {
        // A url the driver does not accept is ignored without any error. Keys parsed from an
        // accepted url overwrite existing ones; keys the url lacks keep their current values.
        if( acceptsURL( aUrl ) ) {
            setProperties( parseUrl( aUrl, null ) );
        }
    }

    /**
     * get the DataSource url string
     * @return String with url or <code>null</code> if no URL was set.
     */
    public String getUrl() {
        String url = properties.getProperty( "url" );
        // Reference comparison: this matches only when the stored url is the very literal used in
        // the constructors, since string literals are interned. An equal string built at runtime
        // is returned as it is.
        if( url == "jdbc:inetdae" || url == "jdbc:inetdae7" ) {
            return null;
        }
        return url;
    }

    /**
     * Get the server name
     * @return the server name
    */
    public String getServerName() {
        return properties.getProperty( "host" );
    }

    /**
     * Set the server name
     * @param  aServerName the name of the MSSqlServer
    */
    public void setServerName( String aServerName ) {
        // Properties rejects null values, so passing null here, and to the other setters that use
        // put or setProperty directly, throws NullPointerException instead of removing the key.
        properties.setProperty( "host", aServerName );
        // Clearing the cached string after a change keeps it from outliving the settings it was
        // built from; equals() compares it as well.
        cachedConnectionString = null;
    }

    /**
     * Get the server instance name
     * @return the instance name of the server or <code>null</code>
    */
    public String getInstanceName() {
        return properties.getProperty( "instance" );
    }

    /**
     * Set the server instance name of the MSSqlServer
     * @param  aInstanceName the instance name of the server
     */
    public void setInstanceName( String aInstanceName ) {
        properties.setProperty( "instance", aInstanceName );
        cachedConnectionString = null;
    }

    /**
     * Get the database name
     * @return the database name or <code>null</code>
    */
    public String getDatabaseName() {
        return properties.getProperty( "database" );
    }

    /**
     * Set the database name of the MSSqlServer
     * @param  aDatabaseName Database name
    */
    public void setDatabaseName( String aDatabaseName ) {
        properties.setProperty( "database", aDatabaseName );
        cachedConnectionString = null;
    }

    /**
     * Get the DataSource description.
     * @return the description or <code>null</code>
     */
    public String getDescription() {
        return properties.getProperty( "description" );
    }

    /**
     * Set a DataSource description.
     * @param  aDescription the DataSource description
     */
    public void setDescription( String aDescription ) {
        properties.put( "description", aDescription );
        cachedConnectionString = null;
    }

    /**
     * Get the Application Name for the connection
     * @return the application name
     */
    public String getAppname() {
        return properties.getProperty( "appname", "Example Driver" );
    }

    /**
     * Set the Applicationname for the connection
     * @param aAppname the application name to send to the server
     */
    public void setAppname( String aAppname ) {
        properties.put( "appname", aAppname );
        cachedConnectionString = null;
    }

    /**
     * Get the workstation name for the connection
     * @return the workstation name
     */
    public String getWSID() {
        return properties.getProperty( "WSID", TdsConnection.defaultHostName );
    }

    /**
     * Set the Workstation name for the connection
     * @param aWSID the name of the workstation
     */
    public void setWSID( String aWSID ) {
        properties.put( "WSID", aWSID );
        cachedConnectionString = null;
    }

    /**
     * Get port number of the MSSqlServer
     * @return the port number, 1433 if not set
    */
    public int getPortNumber() {
        // An unset port reads as 1433; a stored value that is not a number makes this throw
        // NumberFormatException.
        return getIntProperty( "port", 1433 );
    }

    /**
     * returns the Port number as String
     * @return the TCP/IP port number used for the connections
     */
    public String getPort() {
        return String.valueOf( getPortNumber() );
    }

    /**
     * Set port number of the MSSqlServer
     * @param  aPort The TCP/IP Port number
    */
    public void setPortNumber( int aPort ) {
        properties.setProperty( "port", String.valueOf( aPort ) );
        cachedConnectionString = null;
    }

    /**
     * Set the port number from a String
     * @param aPort the TCP/IP port number to use to connect to the server
     */
    public void setPort( String aPort ) {
        // Integer.parseInt throws NumberFormatException for null, empty or non-numeric text,
        // leaving the port unchanged.
        setPortNumber( Integer.parseInt( aPort ) );
        cachedConnectionString = null;
    }

    /**
     *
     * @return the Password
     */
    public String getPassword() {
        return properties.getProperty( "password" );
    }

    /**
     *
     * @param aPassword the Password for the Login
     */
    public void setPassword( String aPassword ) {
        properties.setProperty( "password", aPassword );
        cachedConnectionString = null;
    }

    /**
     * Get user on the MSSqlServer.
     * @return the user
    */
    public String getUser() {
        return properties.getProperty( "user" );
    }

    /**
     * Set the user on the MSSqlServer.
     * @param aUser the user to login
    */
    public void setUser( String aUser ) {
        properties.setProperty( "user", aUser );
        cachedConnectionString = null;
    }

    /**
     * get the secureLevel for the connection
     * @return the secureLevel
     */
    public String getSecureLevel() {
        return properties.getProperty( "secureLevel" );
    }

    /**
     * set the secureLevel for the connection
     * @param aSecureLevel the secureLevel
     */
    public void setSecureLevel( String aSecureLevel ) {
        properties.setProperty( "secureLevel", aSecureLevel );
        cachedConnectionString = null;
    }

    /**
     * Get the charset used to send the strings
     * @return the charset
     */
    public String getCharset() {
        return properties.getProperty( "charset" );
    }

    /**
     * Set the charset to send the strings
     * @param aCharset The encoding used to send strings over the wire
     */
    public void setCharset( String aCharset ) {
        properties.setProperty( "charset", aCharset );
        cachedConnectionString = null;
    }

    /**
     * Returns the LogWriter of this DataSource or else the one of the driver
     * @return the <code>java.io.PrintWriter</code> used for logging
     */
    @Override
    public PrintWriter getLogWriter() {
        // Setting the DataSource writer back to null falls back to the driver's writer.
        if( logWriter != null ) {
            return logWriter;
        }
        return super.getLogWriter();
    }

    /**
     * Set the log PrintWriter of this DataSource.
     *
     * @param out PrintWriter with the target data stream
     */
    @Override
    public void setLogWriter( PrintWriter out ) {
        // Not stored in properties, so it is not cloned into the map, not part of the JNDI
        // Reference, and ignored by equals().
        logWriter = out;
    }

    /**
     * Returns the Logintimeout
     * @return the timeout in seconds
     */
    @Override
    public int getLoginTimeout() {
        return getIntProperty( "loginTimeout", 0 );
    }

    /**
     * Set the Logintimeout
     * @param seconds the timeout in seconds
     */
    @Override
    public void setLoginTimeout( int seconds ) {
        properties.setProperty( "loginTimeout", String.valueOf( seconds ) );
        cachedConnectionString = null;
    }

    /**
     * Get the query time out in seconds for every query.
     * @return returns the query timeout in seconds for every query. 0 means query never times out.
     */
    public int getQueryTimeout() {
        return getIntProperty( "queryTimeout", 0 );
    }

    /**
     * Set the query time out in seconds for every statement, 0 means no time out.
     * @param seconds the query TimeOut in seconds
     */
    public void setQueryTimeout( int seconds ) {
        properties.setProperty( "queryTimeout", String.valueOf( seconds ) );
        cachedConnectionString = null;
    }

    /**
     * set the Language
     * @param aLanguage the <code>aLanguage</code>
     */
    public void setLanguage( String aLanguage ) {
        // String.valueOf turns null into the text "null", so unlike the other setters a null
        // argument is stored rather than rejected.
        properties.setProperty( "language", String.valueOf( aLanguage ) );
        cachedConnectionString = null;
    }

    /**
     * get the Language
     * @return the language or an empty string
     */
    public String getLanguage() {
        return properties.getProperty( "language", "" );
    }

    /**
     * set any property for the connection.
     * @param aKey the parameter or property name
     * @param aValue the value to set
     * @see com.inet.tds.TdsDriver#getPropertyInfo(String, Properties)
     */
    public void setProperty( String aKey, String aValue ) {
        setProperty( aKey, (Object) aValue );
    }

    /**
     * set any property for the connection.
     * @param aKey the parameter or property name
     * @param aValue the value to set
     * @see com.inet.tds.TdsDriver#getPropertyInfo(String, Properties)
     */
    public void setProperty( String aKey, Object aValue ) {
        // Only the suffix test ignores case; the rest of the key keeps its spelling. Examples:
        // "serverName" becomes "host", "failoverServerName" becomes "failoverhost", "databaseName"
        // becomes "database". The 10 and 4 are the lengths of "servername" and "name".
        String lowercaseKey = aKey.toLowerCase();

        // map a trailing "ServerName" to "host" and strip a trailing "Name"; "appname" is a
        // property of its own and keeps its name
        if( lowercaseKey.endsWith( "servername" ) ) {
            aKey = aKey.substring( 0, aKey.length() - 10 ) + "host";
        } else if( lowercaseKey.endsWith( "name" ) && !lowercaseKey.equals( "appname" ) ) {
            aKey = aKey.substring( 0, aKey.length() - 4 );
        }

        // Matched case-sensitively after the renaming. A non-numeric value, or a mode other than
        // 65, 70 or 71, is swallowed and leaves sql7 and unicode unchanged.
        if( aKey.equals( "mode" ) ) {
            try {
                setMode( Integer.parseInt( String.valueOf( aValue ) ) );
            } catch( Exception e ) {
            }
        } else {
            // The value is kept as an object, not converted to text. Properties.getProperty
            // returns null for a non-string value, so the string getters do not see it.
            // getIntProperty still reads a Number, and fillReference writes it with
            // String.valueOf. A null value throws NullPointerException.
            properties.put( aKey, aValue );
        }
        cachedConnectionString = null;
    }

    /**
     * get any property after possible setting the property.
     * @param aKey the parameter or property name
     * @return the current value
     * @see com.inet.tds.TdsDriver#getPropertyInfo(String, Properties)
     */
    public String getProperty( String aKey ) {
        return properties.getProperty( aKey );
    }

    /**
     * set all given properties for the connection.
     * @param aProperties the properties to copy
     * @see com.inet.tds.TdsDriver#getPropertyInfo(String, Properties)
     */
    public void setProperties( Properties aProperties ) {
        // propertyNames() also lists keys that come only from the defaults of aProperties, so
        // those are copied too. Existing keys that aProperties lacks are kept.
        Enumeration keys = aProperties.propertyNames();
        while( keys.hasMoreElements() ) {
            String key = (String) keys.nextElement();
            properties.setProperty( key, aProperties.getProperty( key ) );
        }
        cachedConnectionString = null;
    }

    /**
     * get all properties
     * @return a copy of the current properties
     */
    public Properties getProperties() {
        // Changes to the returned map do not reach this DataSource.
        return (Properties) properties.clone();
    }

    /**
     * set the mode.
     * m=65: sql7 is false
     * m=70: sql7 and unicode are true
     * m=71: sql7 is true, unicode is false
     * Other values throw an IllegalArgumentException.
     */
    public void setMode( int mode ) {
        switch( mode ) {
            case MODE_SQLSERVER_65:
                properties.put( "sql7", "false" );
                break;
            case MODE_SQLSERVER_70:
                properties.put( "sql7", "true" );
                properties.put( "unicode", "true" );
                break;
            case MODE_SQLSERVER_70_ASCII:
                properties.put( "sql7", "true" );
                properties.put( "unicode", "false" );
                break;
            default:
                throw new IllegalArgumentException( String.valueOf( mode ) );
        }
        cachedConnectionString = null;
    }

    /**
     * get the mode.
     */
    public int getMode() {
        // Only the exact string "true" selects SQL Server 7 mode. An unset sql7 gives 65. sql7
        // "true" with unicode unset or "true" gives 70; with any other unicode value it gives 71.
        Object value = properties.get( "sql7" );
        if( value == null || !value.equals( "true" ) ) {
            return MODE_SQLSERVER_65;
        }

        value = properties.get( "unicode" );
        if( value == null || value.equals( "true" ) ) {
            return MODE_SQLSERVER_70;
        }

        return MODE_SQLSERVER_70_ASCII;
    }

    /**
     * set the impltran parameter
     * @param aString the impltran parameter
     */
    public void setImpltran( String aString ) {
        properties.put( "impltran", aString );
        cachedConnectionString = null;
    }

    /**
     * set the logging parameter
     * @param logging the logging parameter
     */
    public void setLogging( String logging ) {
        properties.setProperty( "logging", logging );
        cachedConnectionString = null;
    }

    /**
     * set the parameter=value parameter pair
     * @param parameterValuePair the parameter=value pair
     */
    public void setProperty( String parameterValuePair ) {
        int i;
        // The pair is split at the first '=': "a=b=c" sets key "a" to "b=c". Text without '=', or
        // starting with '=', is ignored. The key then goes through the same renaming as
        // setProperty(String, Object).
        if( (i = parameterValuePair.indexOf( '=' )) > 0 ) {
            setProperty( parameterValuePair.substring( 0, i ).trim(), parameterValuePair.substring( i + 1, parameterValuePair.length() ).trim() );
        }
    }

    /**
     * set the impltran parameter
     * @param aBoolean true to set the impltran parameter
     */
    public void setImpltran( boolean aBoolean ) {
        properties.put( "impltran", String.valueOf( aBoolean ) );
        cachedConnectionString = null;
    }

    /**
     * returns the used impltran parameter
     * @return Returns the impltran parameter
     */
    public boolean getImpltran() {
        // Boolean.valueOf ignores case, so "TRUE" counts. An unset key reads true; DTCDataSource
        // overrides this by storing false.
        return Boolean.valueOf( properties.getProperty( "impltran", "true" ) ).booleanValue();
    }

    /**
     * set the fulltran parameter
     * @param aFulltran String with "true" or "false"
     */
    public void setFulltran( String aFulltran ) {
        properties.put( "fulltran", aFulltran );
        cachedConnectionString = null;
    }

    /**
     * set the fulltran parameter
     * @param aBoolean true if the full transaction should used.
     */
    public void setFulltran( boolean aBoolean ) {
        properties.put( "fulltran", String.valueOf( aBoolean ) );
        cachedConnectionString = null;
    }

    /**
     * returns the used fulltran parameter
     * @return Returns the fulltran parameter
     */
    public boolean getFulltran() {
        return Boolean.valueOf( properties.getProperty( "fulltran", "true" ) ).booleanValue();
    }

    /**
     * the parameter for using the SqlServer7.0 mode
     * @return true, if the SqlServer7.0 mode is used
     */
    public boolean getSqlServer7Mode() {
        return Boolean.valueOf( properties.getProperty( "sql7", "false" ) ).booleanValue();
    }

    /**
     * the parameter for using the SqlServer7.0 mode.
     * @param mode true, if the SqlServer7.0 mode is used
     */
    public void setSqlServer7Mode( boolean mode ) {
        properties.put( "sql7", String.valueOf( mode ) );
        cachedConnectionString = null;
    }

    /**
     * set the useCursorsAlways flag.
     *
     * @param aUseCursorsAlways the useCursorsAlways to set
     * @see #getUseCursorsAlways
     */
    public void setUseCursorsAlways( boolean aUseCursorsAlways ) {
        properties.put( "useCursorsAlways", String.valueOf( aUseCursorsAlways ) );
        cachedConnectionString = null;
    }

    /**
     * read the useCursorsAlways flag.
     * @return the useCursorsAlways current flag
     * @see #setUseCursorsAlways(boolean)
     */
    public boolean getUseCursorsAlways() {
        return Boolean.valueOf( properties.getProperty( "useCursorsAlways", "false" ) ).booleanValue();
    }

    /**
     * Set the ResultSet type.
     * Default value is TYPE_FORWARD_ONLY (1003).
     * @param newResultSetType interger value like name constants TYPE_XXX in {@link java.sql.ResultSet}
     */
    public void setResultSetType( int newResultSetType ) {
        properties.put( "resultSetType", String.valueOf( newResultSetType ) );
        cachedConnectionString = null;
    }

    /**
     * Get the ResultSet type.
     * Default value is TYPE_FORWARD_ONLY (1003).
     * @return resultSetType
     */
    public int getResultSetType() {
        // A non-numeric stored string throws NumberFormatException. A non-string value, such as an
        // Integer stored through setProperty(String, Object), is ignored by getProperty and reads
        // as 1003.
        return Integer.parseInt( properties.getProperty( "resultSetType", "1003" ) );
    }

    /**
     * set the SQL statement to execute after every connect.
     * @param aSQL a valid query like <code>use MyDB</code>
     */
    public void setInitSQL( String aSQL ) {
        properties.put( "initSQL", aSQL );
        cachedConnectionString = null;
    }

    /**
     * get the SQL statement to execute after every connect.
     * @return aSQL a valid query like <code>use MyDB</code>
     * @see TdsDataSource#setInitSQL(String)
     */
    public String getInitSQL() {
        return properties.getProperty( "initSQL" );
    }

    /**
     * Set the lastUpdateCount setting.
     * @param aLastUpdateCount the possible value
     */
    public void setLastUpdateCount( String aLastUpdateCount ) {
        properties.put( "lastUpdateCount", aLastUpdateCount );
        cachedConnectionString = null;
    }

    /**
     * Return the lastUpdateCount setting.
     * @return the lastUpdateCount, "false" if not set
     * @see TdsDataSource#setLastUpdateCount(String)
     */
    public String getLastUpdateCount() {
        return properties.getProperty( "lastUpdateCount", "false" );
    }

    /**
     * set using of prepared statements to the server.
     * @param aPrepare the parameter (default is true)
     */
    public void setPrepare( boolean aPrepare ) {
        properties.put( "prepare", String.valueOf( aPrepare ) );
        cachedConnectionString = null;
    }

    /**
     * gets using of prepared statements to the server.
     * @return the current prepare value
     */
    public boolean getPrepare() {
        // Unlike the Boolean.valueOf getters, only the exact lowercase "true" counts: "TRUE" reads
        // false, while an unset key reads true.
        return properties.getProperty( "prepare", "true" ).equals( "true" );
    }

    /**
     * set the time to a inactive prepared statement is closed.
     * @param aPrepareLiveTime the prepareLiveTime (default is 60)
     */
    public void setPrepareLiveTime( int aPrepareLiveTime ) {
        properties.put( "prepareLiveTime", String.valueOf( aPrepareLiveTime ) );
        cachedConnectionString = null;
    }

    /**
     * get the time to a inactive prepared statement is closed.
     * @return the current prepareLiveTime value
     */
    public int getPrepareLiveTime() {
        return getIntProperty( "prepareLiveTime", 60 );
    }

    /**
     * set the JAVA_OBJECT flag (default is true).
     * @param aJAVA_OBJECT the JAVA_OBJECT to set
     */
    public void setJAVA_OBJECT( boolean aJAVA_OBJECT ) {
        properties.put( "JAVA_OBJECT", String.valueOf( aJAVA_OBJECT ) );
        cachedConnectionString = null;
    }

    /**
     * Gets the JAVA_OBJECT flag.
     * @return the current JAVA_OBJECT value
     */
    public boolean getJAVA_OBJECT() {
        return properties.getProperty( "JAVA_OBJECT", "true" ).equals( "true" );
    }

    /**
     * Set the usage of INSTEAD OF triggers.
     * @param aUseInsteadOfTrigger use the INSTEAD OF trigger
     */
    public void setUseInsteadOfTrigger( boolean aUseInsteadOfTrigger ) {
        properties.put( "useInsteadOfTrigger", String.valueOf( aUseInsteadOfTrigger ) );
        cachedConnectionString = null;
    }

    /**
     * Gets the value of the usage of INSTEAD OF trigger.
     * @return true, if the INSTEAD OF triggers are used
     */
    public boolean getUseInsteadOfTrigger() {
        return properties.getProperty( "useInsteadOfTrigger", "false" ).equals( "true" );
    }

    /**
     * set the default fetchsize for all statements
     * @param aFetchsize the fetchsize value
     */
    public void setFetchsize( int aFetchsize ) {
        properties.put( "fetchsize", String.valueOf( aFetchsize ) );
        cachedConnectionString = null;
    }

    /**
     * get the default fetchsize for all statements
     * @return the fetchsize
     */
    public int getFetchsize() {
        return getIntProperty( "fetchsize", 0 );
    }

    /**
     * set the failover flag
     * @param aFailover the failover
     */
    public void setFailover( boolean aFailover ) {
        properties.put( "failover", String.valueOf( aFailover ) );
        cachedConnectionString = null;
    }

    /**
     * get the failover flag
     * @return the failover
     */
    public boolean getFailover() {
        return properties.getProperty( "failover", "false" ).equals( "true" );
    }

    /**
     * Returns the failover SqlServer Host, by default the server name
     * @return aFailoverHost - the failover SqlServer Host
    */
    public String getFailoverServerName() {
        // The fallback is read on every call, so changing the server name also changes an unset
        // failover host.
        return properties.getProperty( "failoverhost", getServerName() );
    }

    /**
     * Set the failover SqlServer Host.
     * @param aFailoverHost the failover SqlServer Host
    */
    public void setFailoverServerName( String aFailoverHost ) {
        properties.setProperty( "failoverhost", aFailoverHost );
        cachedConnectionString = null;
    }

    /**
     * Get the failover SqlServer instance name, by default the instance name
     * @return aFailoverInstance - the instance name of the server or <code>null</code>
    */
    public String getFailoverInstanceName() {
        return properties.getProperty( "failoverinstance", getInstanceName() );
    }

    /**
     * Set the failover SqlServer instance name.
     * @param aFailoverInstance the failover SqlServer instance
    */
    public void setFailoverInstanceName( String aFailoverInstance ) {
        properties.setProperty( "failoverinstance", aFailoverInstance );
        cachedConnectionString = null;
    }

    /**
     * get the failover TCP/IP port number, by default the port number.
     * @return the failover TCP/IP port number
     */
    public String getFailoverPort() {
        // Java evaluates getPort() even when failoverport is set, so a non-numeric port makes this
        // throw regardless.
        return properties.getProperty( "failoverport", getPort() );
    }

    /**
     * Set the failover TCP/IP port number
     * @param aFailoverPort the failover port number
     */
    public void setFailoverPort( String aFailoverPort ) {
        properties.setProperty( "failoverport", aFailoverPort );
        cachedConnectionString = null;
    }

    /**
     * set the dstsave flag.
     *
     * @param dstsave if {@code true}, store daylight saving values
     */
    public void setDstsave( boolean dstsave ) {
        properties.put( "dstsave", String.valueOf( dstsave ) );
        cachedConnectionString = null;
    }

    /**
     * return the dstsave flag.
     *
     * @return {@code true}, if the daylight saving values are stored.
     */
    public boolean getDstsave() {
        return properties.getProperty( "dstsave", "false" ).equals( "true" );
    }

    /**
     * set Support for Multiple Active Result Sets ( MARS )
     *
     * @param mars if {@code true}, Multiple Active Result Sets ( MARS ) are used
     */
    public void setMars( boolean mars ) {
        properties.put( "mars", String.valueOf( mars ) );
        cachedConnectionString = null;
    }

    /**
     * return the MARS flag
     *
     * @return true, if Multiple Active Result Sets ( MARS ) are used
     */
    public boolean isMars() {
        return "true".equals( properties.getProperty( "mars", "false" ) );
    }

    /**
     * Set the Statement Status Request of Statements to the Server.
     *
     * @param statusRequest the status request to the DB Server.
     */
    public void setStatusRequest( String statusRequest ) {
        properties.put( "statusRequest", statusRequest );
        cachedConnectionString = null;
    }

    /**
     * Get the Statement Status Request of Statements to the Server.
     *
     * @return statusRequest, "safe" if not set
     */
    public String getStatusRequest() {
        return properties.getProperty( "statusRequest", "safe" );
    }

    /**
     * Clones a data source with a copy of the properties
     * @return the copy
     * @exception CloneNotSupportedException never
     * @see java.lang.Cloneable
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        TdsDataSource d;
        d = (TdsDataSource) super.clone();
        // super.clone() copies fields as they are. Without this line the clone would share the
        // map, and setters on one would change the other. The logWriter reference is still shared.
        d.properties = (Properties) properties.clone();
        return d;
    }

    /**
     * compare the connection settings of two DataSources
     *
     * @param that the other object
     * @return true, if the settings are equal
     */
    @Override
    public boolean equals( Object that ) {
        // Only the settings listed below count; description, fetch size, charset-independent
        // failover settings, pool settings and the log writer do not. The getters apply their
        // defaults, so an unset port equals a port explicitly set to 1433.
        if( !(that instanceof TdsDataSource) ) {
            return false;
        }
        TdsDataSource values = (TdsDataSource) that;

        if( !valuesEqual( getDatabaseName(), values.getDatabaseName() ) ) {
            return false;
        }
        if( !valuesEqual( getUser(), values.getUser() ) ) {
            return false;
        }
        if( !valuesEqual( getPassword(), values.getPassword() ) ) {
            return false;
        }

        if( !valuesEqual( getServerName(), values.getServerName() ) ) {
            return false;
        }
        if( !valuesEqual( getInstanceName(), values.getInstanceName() ) ) {
            return false;
        }
        if( getPortNumber() != values.getPortNumber() ) {
            return false;
        }
        if( getMode() != values.getMode() ) {
            return false;
        }

        // Two DataSources with the same settings differ here if only one of them holds a cached
        // connection string.
        if( !valuesEqual( cachedConnectionString, values.cachedConnectionString ) ) {
            return false;
        }

        if( getLoginTimeout() != values.getLoginTimeout() ) {
            return false;
        }
        if( getQueryTimeout() != values.getQueryTimeout() ) {
            return false;
        }
        if( !valuesEqual( getCharset(), values.getCharset() ) ) {
            return false;
        }
        if( !valuesEqual( getInitSQL(), values.getInitSQL() ) ) {
            return false;
        }
        if( getUseCursorsAlways() != values.getUseCursorsAlways() ) {
            return false;
        }

        if( !valuesEqual( getAppname(), values.getAppname() ) ) {
            return false;
        }

        if( getDstsave() != values.getDstsave() ) {
            return false;
        }
        if( getFulltran() != values.getFulltran() ) {
            return false;
        }
        if( getImpltran() != values.getImpltran() ) {
            return false;
        }
        if( getJAVA_OBJECT() != values.getJAVA_OBJECT() ) {
            return false;
        }
        if( !valuesEqual( getLanguage(), values.getLanguage() ) ) {
            return false;
        }
        if( !valuesEqual( getLastUpdateCount(), values.getLastUpdateCount() ) ) {
            return false;
        }
        if( isMars() != values.isMars() ) {
            return false;
        }
        if( getPrepare() != values.getPrepare() ) {
            return false;
        }
        if( getPrepareLiveTime() != values.getPrepareLiveTime() ) {
            return false;
        }
        if( !valuesEqual( getSecureLevel(), values.getSecureLevel() ) ) {
            return false;
        }
        if( !valuesEqual( getStatusRequest(), values.getStatusRequest() ) ) {
            return false;
        }
        if( getUseInsteadOfTrigger() != values.getUseInsteadOfTrigger() ) {
            return false;
        }
        if( !valuesEqual( getWSID(), values.getWSID() ) ) {
            return false;
        }

        return true;
    }

    /**
     * A hash code from the server name, database name, user and port, which equals compares.
     */
    @Override
    public int hashCode() {
        return ( getServerName() + ';' + getDatabaseName() + ';' + getUser() ).hashCode() * 31 + getPortNumber();
    }

    /**
     * null safe test for equal objects.
     * @param a value
     * @param b value
     * @return if a equals b or both are null
     */
    private static boolean valuesEqual( Object a, Object b ) {
        // Two nulls count as equal; a null and a non-null value never do.
        if( a == null ) {
            if( b != null ) {
                return false;
            }
        } else {
            if( !a.equals( b ) ) {
                return false;
            }
        }
        return true;
    }

    @Override
    final boolean isLogging() {
        // Logging is on when either the driver enables it or this DataSource has its own writer.
        if( !super.isLogging() && logWriter == null ) {
            return false;
        }
        return true;
    }

    /**
     * Returns the Reference to serialize a DataSource via JNDI.
     * @return The stored JNDI properties.
     */
    @Override
    public Reference getReference() {
        // The runtime class name is recorded, so subclasses are restored as their own class.
        Reference reference = new Reference( getClass().getName(), "com.inet.tds.f", null );
        fillReference( reference );
        return reference;
    }

    /**
     * Fill the data from the DataSource into the Reference object.
     *
     * @param  ref
     *        the Reference to fill in the data from the DataSource.
     */
    private void fillReference( Reference ref ) {
        // Every value is written as text with String.valueOf, including non-string values. If
        // loginTimeout is set, it appears twice with the same value, once from this loop and once
        // from the line below.
        Enumeration e = properties.keys();
        while( e.hasMoreElements() ) {
            String key = (String) e.nextElement();
            ref.add( new StringRefAddr( key, String.valueOf( properties.get( key ) ) ) );
        }
        // the loginTimeout is always added, with its default if not set
        ref.add( new StringRefAddr( "loginTimeout", String.valueOf( getLoginTimeout() ) ) );
    }

    /**
     * get Integer value from the properties
     * @param key the key of the parameter
     * @param null_value the null value and default, if the value is null or not set
     * @return null_value or the current value
     */
    protected final int getIntProperty( String key, int null_value ) {
        // An unset key or a null value yields null_value. A Number is narrowed with intValue(): a
        // Long of 5000000000 reads as 705032704. Any other value is parsed as text, so "12 " or
        // "abc" throws NumberFormatException.
        Object value = properties.get( key );
        if( value == null ) {
            return null_value;
        }
        if( value instanceof Number ) {
            return ((Number) value).intValue();
        }
        return Integer.parseInt( String.valueOf( value ) );
    }

    /**
     * Returns this object if it implements the given interface.
     * Otherwise an SQLException is thrown.
     *
     * @param iface A Class defining an interface that the result must implement.
     * @return this object
     * @exception SQLException If this object does not implement the interface
     */
    @Override
    public Object unwrap( Class iface ) throws SQLException {
        if( isWrapperFor( iface ) ) {
            return this;
        }
        throw factory.createException( null, getClass().getName() + " does not implements " + iface.getName() + ".", "01000" );
    }

    /**
     * Returns true if this object implements the interface argument.
     *
     * @param iface a Class defining an interface.
     * @return true if this implements the interface.
     */
    @Override
    public boolean isWrapperFor( Class<?> iface ) {
        return iface.isAssignableFrom( getClass() );
    }

    /**
     * show the all properties
     * @return write the login properties as String, a password masked
     */
    @Override
    public String toString() {
        Properties shown = (Properties) properties.clone();
        if( shown.containsKey( "password" ) ) {
            shown.put( "password", "***" );
        }
        return super.toString() + ';' + String.valueOf( shown );
    }
}
