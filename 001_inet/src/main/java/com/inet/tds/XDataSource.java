/*
 * Provides XA connections only: both plain getConnection variants always throw, while
 * getXAConnection builds each connection through the factory from the properties map this data
 * source keeps. The constructor defaults impltran to false, and the credential overload writes
 * user and password into that same map, so the values persist for later calls on this instance.
 */
package com.inet.tds;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

public class XDataSource extends TdsDataSource implements XADataSource {
    /**
     * The attribute is initialized with <code>false</code>.
     */
    boolean transactionManaged;
    boolean xaEnlisted;

    public XDataSource() {
        super();
        // Stored after the superclass constructor runs, so it replaces any impltran value set
        // there.
        properties.put( "impltran", "false" );
    }

    /* (non-Javadoc)
     * @see javax.sql.DataSource#getConnection()
     */
    public Connection getConnection() throws SQLException {
        // Always throws with SQLState 01000; callers must use getXAConnection instead.
        throw TdsDriver.factory.createException(null, "This driver not include a Transaction Mananager.", "01000");
    }

    /* (non-Javadoc)
     * @see javax.sql.DataSource#getConnection(java.lang.String, java.lang.String)
     */
    public Connection getConnection( String user, String password ) throws SQLException {
        throw TdsDriver.factory.createException(null, "This driver not include a Transaction Mananager.", "01000" );
    }

    /* (non-Javadoc)
     * @see javax.sql.XADataSource#getXAConnection()
     */
    public XAConnection getXAConnection() throws SQLException {
        log( "getXAConnection()", null );
        // Uses the properties as currently stored, including any user and password left by an
        // earlier two-argument call.
        return( factory.createXaConnection(this, properties) );
    }

    /* (non-Javadoc)
     * @see javax.sql.XADataSource#getXAConnection(java.lang.String, java.lang.String)
     */
    public XAConnection getXAConnection( String user, String password ) throws SQLException {
        log( "getXAConnection( "+user+", *** )", null );
        // Null credentials become empty strings, so the map never receives a null value, which a
        // Hashtable-based Properties would reject.
        if ( password == null ) password	= "";
        if ( user == null ) user			= "";
        properties.put( "user", user );
        properties.put( "password", password );
        return( factory.createXaConnection(this, properties) );
    }
}
