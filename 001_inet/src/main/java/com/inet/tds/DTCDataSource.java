package com.inet.tds;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

/**
 * DataSource that can be used for XA transactions.
 * The DataSource has the same Properties to connect with the driver as the {@link TdsDataSource}.
 * Plain connections are not available, only XAConnections.
 */

public class DTCDataSource extends TdsDataSource implements XADataSource {

    /**
     * Create a DataSource with implicit transactions disabled.
     */
    public DTCDataSource() {
        // The superclass constructor has already filled properties, so this replaces the default
        // that getImpltran() reports as true when the key is absent.
        properties.put( "impltran", "false" );
    }

    /**
     * No connection is available without a TransactionManager.
     *
     * @exception SQLException always
     */
    @Override
    public java.sql.Connection getConnection() throws SQLException {
        // Always throws, even when properties hold a valid login; connections come only from
        // getXAConnection().
        throw new SQLException( "This driver not include a Transaction Mananager.", "01000" );
    }

    /**
     * No connection is available without a TransactionManager.
     *
     * @param user ignored
     * @param password ignored
     * @exception SQLException always
     */
    @Override
    public java.sql.Connection getConnection( String user, String password ) throws SQLException {
        throw new SQLException( "This driver not include a Transaction Mananager.", "01000" );
    }

    /**
     * Create an XAConnection with the current properties.
     */
    public XAConnection getXAConnection() {
        // Uses whatever login the properties hold, including one stored by an earlier
        // getXAConnection(String, String).
        log( "getXAConnection()", null );
        return factory.createDtcConnection( this, properties );
    }

    /**
     * Create an XAConnection with the given login information.
     * null values are replaced with empty strings.
     * @param  aUser User
     * @param  aPassword Password
     */
    public XAConnection getXAConnection( String aUser, String aPassword ) {
        // Only the user is logged; the password is masked.
        log( "getXAConnection( " + aUser + ", *** )", null );
        if( aPassword == null ) {
            aPassword = "";
        }
        if( aUser == null ) {
            aUser = "";
        }
        // The login stays in the shared properties and is used by later calls without arguments.
        properties.put( "user", aUser );
        properties.put( "password", aPassword );
        return factory.createDtcConnection( this, properties );
    }

    /**
     * Set the used system database
     * @param  aSystemDatabase the database on the server for the Distributed transaction service (DTC)
     */
    public void setSystemDatabase( final String aSystemDatabase ) {
        properties.put( "systemDatabase", aSystemDatabase );
    }

    /**
     * get the used system database
     * @return the database on the server for the Distributed transaction
     *           service (DTC) , default is the "master" database
     */
    public String getSystemDatabase() {
        return properties.getProperty( "systemDatabase", "master" );
    }
}
