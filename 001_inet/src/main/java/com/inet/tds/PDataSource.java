package com.inet.tds;

import com.inet.pool.PoolDriver;
import com.inet.pool.PoolManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * ConnectionPoolDataSource that hands out pooled connections through the {@link PoolManager}.
 */

public class PDataSource extends TdsDataSource implements ConnectionPoolDataSource {

    /**
     * Create a DataSource from the given url and properties.
     *
     * @param url the url to connect to the database
     * @param properties the splitted properties from a url string
     */
    private PDataSource( String url, Properties properties ) throws SQLException {
        // Hands the url and its properties to the TdsDataSource constructor, which parses them;
        // parse failures arrive as SQLException.
        super( url, properties );
    }

    /**
     * Starts from the defaults of the TdsDataSource no-argument constructor; pool settings stay
     * unset and read as 0.
     */
    public PDataSource() {
    }

    /**
     * Get a connection from the default PoolManager.
     *
     * @return a pooled Connection
     * @see PoolManager#getConnection(ConnectionPoolDataSource)
     */
    @Override
    public Connection getConnection() {
        // The connection comes from the shared default PoolManager, not from the server directly.
        return PoolManager.getDefault().getConnection( (ConnectionPoolDataSource) this );
    }

    /**
     * Set the login and get a connection from the default PoolManager.
     * null values are replaced with empty strings.
     *
     * @param user the login user
     * @param password the login password
     * @return a pooled Connection
     * @see PoolManager#getConnection(ConnectionPoolDataSource)
     */
    @Override
    public synchronized Connection getConnection( String user, String password ) {
        // Null login values become empty strings, as in TdsDataSource.getConnection(String,
        // String).
        if( password == null ) {
            password = "";
        }
        if( user == null ) {
            user = "";
        }
        // The login stays in this DataSource's properties for later calls and becomes part of what
        // equals() compares.
        properties.setProperty( "user", user );
        properties.setProperty( "password", password );
        return PoolManager.getDefault().getConnection( (ConnectionPoolDataSource) this );
    }

    /**
     * Create a new physical connection and wrap it as a PooledConnection.
     *
     * @return The abstraction of a Connection that can be pooled.
     */
    @Override
    public PooledConnection getPooledConnection() throws SQLException {
        // super is required: this class's own getConnection() asks the PoolManager instead of
        // opening a physical connection.
        Connection conn = super.getConnection();
        // The pooled connection receives a snapshot, so later setter calls on this DataSource do
        // not change it.
        Properties props = (Properties) properties.clone();
        return PoolDriver.factory.createPooledConn( conn, props, this );
    }

    /**
     * Create a new physical connection with the given login and wrap it as a PooledConnection.
     *
     * @param user the login user
     * @param password the login password
     * @return The abstraction of a Connection that can be pooled.
     */
    @Override
    public PooledConnection getPooledConnection( String user, String password ) throws SQLException {
        // The login is put into the copy here, because the super call below uses it only for that
        // connection. A null user or password is not replaced here: Properties.put
        // throws NullPointerException for a null value before any connection is opened.
        Properties props = (Properties) properties.clone();
        props.put( "user", user );
        props.put( "password", password );

        Connection conn = super.getConnection( user, password );
        return PoolDriver.factory.createPooledConn( conn, (Properties) props.clone(), this );
    }

    /**
     * test for same values like the current PooledDataSource values.
     *
     * @param obj the checked value
     * @return true, if the parameter and the current PooledDataSource are equal
     */
    @Override
    public boolean equals( Object obj ) {
        // A plain TdsDataSource with the same settings is never equal to this object; otherwise
        // the TdsDataSource comparison decides.
        if( !(obj instanceof PDataSource) ) {
            return false;
        }

        return super.equals( obj );
    }

    /**
     * setter for the maxStatements parameter.
     * @param maxStatements a new maxStatements value
     */
    public void setMaxStatements( int maxStatements ) {
        // Pool settings live in the same properties map as the connection settings, so they are
        // copied by clone(), written into the JNDI Reference and shown by toString(). They are not
        // part of equals().
        properties.put( "maxStatements", String.valueOf( maxStatements ) );
    }

    /**
     * getter for the maxStatements parameter.
     *
     * @return the maxStatements or 0 if nothing is set
     */
    public int getMaxStatements() {
        return getIntProperty( "maxStatements", 0 );
    }

    /**
     * setter for the initialPoolSize.
     *
     * @param initialPoolSize a new initialPoolSize value
     */
    public void setInitialPoolSize( int initialPoolSize ) {
        properties.put( "initialPoolSize", String.valueOf( initialPoolSize ) );
    }

    /**
     * getter for the initialPoolSize.
     * @return the initialPoolSize or 0 if not set
     */
    public int getInitialPoolSize() {
        return getIntProperty( "initialPoolSize", 0 );
    }

    /**
     * setter for the minPoolSize. This is the minimum Size of the Pool.
     * @param minPoolSize a new minPoolSize value
     */
    public void setMinPoolSize( int minPoolSize ) {
        properties.put( "minPoolSize", String.valueOf( minPoolSize ) );
    }

    /**
     * getter for the minPoolSize. This is the minimum Size of the Pool.
     * @return the minPoolSize or 0 if not set.
     */
    public int getMinPoolSize() {
        return getIntProperty( "minPoolSize", 0 );
    }

    /**
     * setter for the maxPoolSize. This is the maximum Size of the Pool.
     * @param maxPoolSize a new maxPoolSize value
     */
    public void setMaxPoolSize( int maxPoolSize ) {
        properties.put( "maxPoolSize", String.valueOf( maxPoolSize ) );
    }

    /**
     * getter for the maxPoolSize. This is the maximum Size of the Pool.
     * @return the maxPoolSize or 0 if not set.
     */
    public int getMaxPoolSize() {
        return getIntProperty( "maxPoolSize", 0 );
    }

    /**
     * setter for the maxIdleTime. This is the maximum amount of time for a inactive PooledConnection.
     * @param maxIdleTime a new maxIdleTime value
     */
    public void setMaxIdleTime( int maxIdleTime ) {
        properties.put( "maxIdleTime", String.valueOf( maxIdleTime ) );
    }

    /**
     * getter for the maxIdleTime. This is the maximum amount of time for a inactive PooledConnection.
     * @return the maxIdleTime or 0 if not set.
     */
    public int getMaxIdleTime() {
        return getIntProperty( "maxIdleTime", 0 );
    }

    /**
     * setter for the propertyCycle.
     * @param propertyCycle a new propertyCycle value
     */
    public void setPropertyCycle( int propertyCycle ) {
        properties.put( "propertyCycle", String.valueOf( propertyCycle ) );
    }

    /**
     * getter for the propertyCycle.
     * @return the propertyCycle or 0 if not set.
     */
    public int getPropertyCycle() {
        return getIntProperty( "propertyCycle", 0 );
    }

    /**
     * set true for using the default FailoverListener.
     * @param useDefaultFailoverListener use default FailoverListener
     */
    public void setUseDefaultFailoverListener( boolean useDefaultFailoverListener ) {
        properties.setProperty( "useDefaultFailoverListener", String.valueOf( useDefaultFailoverListener ) );
    }

    /**
     * this is the time to the next attempt to reach the DB. The default is 500.
     * @param time time
     */
    public void setWaitTimeToNextAttempt( int time ) {
        properties.setProperty( "waitTimeToNextAttempt", String.valueOf( time ) );
    }

    /**
     * this is the time for all attempts to reach the DB. The default is 30.
     * @param time time
     */
    public void setTotalTimeOfAttempts( int time ) {
        properties.setProperty( "totalTimeOfAttempts", String.valueOf( time ) );
    }

    /**
     * set the name for the FailoverListener.
     *
     * @param name the name of the FailoverListener.
     */
    public void setFailoverListener( String name ) {
        properties.setProperty( "failoverListener", name );
    }

    /**
     * flag for the default FailoverListener usage.
     *
     * @return true for default FailoverListener usage.
     */
    public boolean getUseDefaultFailoverListener() {
        // Only the exact string "true" counts; an unset key or "TRUE" reads false.
        return "true".equals( properties.getProperty( "useDefaultFailoverListener" ) );
    }

    /**
     * time to the next attempt to reach the DB.
     *
     * @return time, 500 if not set
     */
    public int getWaitTimeToNextAttempt() {
        // Unset reads as 500; a non-numeric stored value throws NumberFormatException.
        return getIntProperty( "waitTimeToNextAttempt", 500 );
    }

    /**
     * time for all attempts to reach the DB.
     *
     * @return time, 30 if not set
     */
    public int getTotalTimeOfAttempts() {
        return getIntProperty( "totalTimeOfAttempts", 30 );
    }

    /**
     * name for the FailoverListener.
     *
     * @return name
     */
    public String getFailoverListener() {
        return properties.getProperty( "failoverListener" );
    }
}
