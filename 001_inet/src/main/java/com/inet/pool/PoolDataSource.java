/*
 * Creates PooledConnection objects for one driver URL and one property set. Each request clones
 * the stored properties, looks up a driver for the URL through DriverManager, connects, and hands
 * the raw connection, its properties and the driver to PoolDriver.factory for wrapping. The user
 * and password overload writes into the shared property set under a lock on it. equals and
 * hashCode compare the URL and the properties' text, and toString masks the password.
 */
package com.inet.pool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * The implementation of the javax.sql.ConnectionPoolDataSource interface
 */
final class PoolDataSource implements ConnectionPoolDataSource
{

    private String url;

    private Properties properties;

    /**
     * Creates new instance of the PoolDataSource class
     * 
     * @param url database url
     * @param properties connection properties
     */
    protected PoolDataSource( String url, Properties properties )
    {
        // The caller's Properties object is kept without copying and gets a url entry added, so
        // the caller sees that entry as well.
        this.url = url;
        this.properties = properties;
        this.properties.put( "url", url );
    }

    @Override
    public final PooledConnection getPooledConnection() throws SQLException
    {
        // Cloned so the driver and factory get a snapshot that later user or password changes
        // cannot alter.
        Properties properties = (Properties)this.properties.clone();
        Driver drv = DriverManager.getDriver( this.url );
        Connection con;
        con = drv.connect( this.url, properties );
        return PoolDriver.factory.createPooledConn( con, properties, drv );
    }

    @Override
    public final PooledConnection getPooledConnection( String username, String password ) throws SQLException
    {
        // Null credentials become empty strings because Properties.setProperty does not accept
        // null values.
        if( password == null )
        {
            password = "";
        }
        if( username == null )
        {
            username = "";
        }
        // The lock stops another caller from changing user and password between setting them and
        // the clone in getPooledConnection; the values stay in the shared properties, so later
        // no-argument calls connect with them too.
        synchronized( this.properties )
        {
            this.properties.setProperty( "user", username );
            this.properties.setProperty( "password", password );
            return getPooledConnection();
        }
    }

    @Override
    public final PrintWriter getLogWriter()
    {
        // No log writer is kept: the setter below drops its argument, and this always returns
        // null.
        return null;
    }

    @Override
    public final void setLogWriter( PrintWriter out )
    {}

    @Override
    public final int getLoginTimeout()
    {
        // In this interface, 0 means the system default timeout or none at all.
        return 0;
    }

    @Override
    public final void setLoginTimeout( int seconds )
    {}

    @Override
    public final boolean equals( Object obj )
    {
        if( !( obj instanceof PoolDataSource ) )
        {
            return false;
        }
        PoolDataSource pds = (PoolDataSource)obj;
        if( url == null )
        {
            if( pds.url != null )
            {
                return false;
            }
        }
        else if( !url.equals( pds.url ) )
        {
            return false;
        }
        String prop1, prop2;
        // Properties are compared by their toString text, not entry by entry; a null map becomes
        // the text null, so two null maps still match.
        prop1 = String.valueOf( this.properties );
        prop2 = String.valueOf( pds.properties );
        if( prop1 == null )
        {
            if( prop2 != null )
            {
                return false;
            }
        }
        else if( !prop1.equals( prop2 ) )
        {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode()
    {
        // Built from the same two parts as equals, so equal objects get equal hash codes; a null
        // URL adds 0 and leaves only the properties' text hash.
        return ( url == null ? 0 : url.hashCode() ) * 31 + String.valueOf( properties ).hashCode();
    }

    @Override
    public final String toString()
    {
        // A clone is changed, not the stored map, so masking the password leaves the credentials
        // used for connecting intact.
        Properties shown = (Properties)properties.clone();
        if( shown.containsKey( "password" ) )
        {
            shown.put( "password", "***" );
        }
        return super.toString() + ';' + String.valueOf( shown );
    }

    /**
     * {@inheritDoc}
     */
    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
        throw new java.sql.SQLFeatureNotSupportedException();
    }
}
