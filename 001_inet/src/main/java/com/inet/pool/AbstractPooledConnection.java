package com.inet.pool;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.ConnectionEvent;

/**
 * a PooledObject in the pool
 */
public abstract class AbstractPooledConnection implements javax.sql.PooledConnection {

    /**
     * physical JDBC connection.
     */
    protected Connection connection;
    
    /**
     * Driver to create the connectin
     */
    public Driver driver;
    
    /**
     * ConnectionEventListener
     */
    private java.util.Vector listeners;

    /**
     * the properties of the connection
     */
    public final java.util.Properties properties;


    /**
     * flag if is under global transaction
     */
    private boolean distributedTransaction = false;

    /**
     * current handle handed out
     */
    private AbstractProxyConnection currentHandle;



    /**
     * constructor
     * 
     * @param connection physical jdbc connection
     * @param properties the properties like name and url
     * @param driver to create the connection
     */
    AbstractPooledConnection( Connection connection, Properties properties, Driver driver ) {
        this.connection = connection;
        this.properties = properties;
        // The caller's Properties object is changed: it now refers to this pooled connection. The
        // same object is later passed to driver.connect.
        properties.put( "PooledConnection", this );
        this.driver = driver;
    }

    /**
     * return the current handle
     *
     * @return java.sql.Connection
     * @throws java.sql.SQLException if Connection is alredy Closed
     */
    public Connection getConnection() throws java.sql.SQLException {
        // A null connection means close() already ran; the SQLState is 08S01.
        if( connection == null ) {
            throw new java.sql.SQLException( "PooledConnection has already been closed." , "08S01");
        }
        if( connection.isClosed() ) {
            // Reopening needs a driver. Without one, a closed physical connection ends this pooled
            // connection.
            if( driver == null ) {
                throw new java.sql.SQLException( "Connection was closed from Server or Network." , "08S01");
            }
            // The reconnect uses the "url" property, and the whole property set is passed to the
            // driver.
            connection = driver.connect( properties.getProperty( "url" ), properties );
        }
        // The old handle is detached only if it still shares the physical connection. After a
        // reconnect, it keeps the old closed connection.
        if( currentHandle != null && currentHandle.connection == connection ) {
            // detach the previous handle from the physical connection
            currentHandle.connection = null;
        }
        // Every call creates a new handle, and only the newest one is tracked as current.
        currentHandle = PoolDriver.factory.createPConnection( connection, this, properties.getProperty( "poolurl" ) );
        currentHandle.isDistributedTransaction = distributedTransaction;
        return currentHandle;
    }


    /**
     * close the connection.
     *
     * @exception java.sql.SQLException if the close was unsuccessfully
     */
    public void close() throws java.sql.SQLException {
        DriverManager.println( "PooledConnection.close" );
        if( currentHandle != null ) {
            // The handle is marked closedByManager before it is detached.
            currentHandle.closedByManager = true;
            // detach the current handle from the physical connection
            currentHandle.connection = null;
        }
        if( connection != null ) {
            // If close() throws here, connection stays non-null and the pooled connection is not
            // marked closed.
            connection.close();
            connection = null;
        }
    }

    /**
     * return the last time the current connection has been used.
     *
     * @return the last time the current connection has been used.
     */
    final long lastUsedTime() {
        if( currentHandle != null ) {
            return currentHandle.lastUsed;
        }
        // With no handle handed out, Long.MIN_VALUE makes this connection compare older than any
        // real use time.
        return Long.MIN_VALUE;
    }


    /**
     * add a new ConnectionEventListener to the Connection
     *
     * @param listener the ConnectionEventListener
     */
    public void addConnectionEventListener( javax.sql.ConnectionEventListener listener )
    {
        if( listeners == null ) {
            listeners = new java.util.Vector();
        }
        // A listener that is already registered is not added a second time.
        if( listeners.indexOf( listener ) < 0 ) {
            listeners.add( listener );
        }
    }


    /**
     * remove the ConnectionEventListener
     *
     * @param listener the ConnectionEventListener
     */
    public void removeConnectionEventListener( javax.sql.ConnectionEventListener listener )
    {
        if( listeners != null ) {
            listeners.removeElement( listener );
        }
    }


    /**
     * fire the connectionClosed event to all ConnectionEventListener
     */
    public final void fireConnectionClosed() {
        if( listeners == null ) {
            return;
        }
        ConnectionEvent event = new javax.sql.ConnectionEvent( this );
        java.util.Vector vector;
        // This loops over a copy, so listeners may add or remove themselves during the callback
        // without changing this loop.
        for( int i = 0, size = (vector = (java.util.Vector)listeners.clone()).size(); i < size; i++ ) {
            ((javax.sql.ConnectionEventListener)vector.elementAt( i )).connectionClosed( event );
        }
    }


    /**
     * send connectionErrorOccurred event to all registered
     * ConnectionEventListener
     * 
     * @param err SQLException which has happen
     */
    public final void fireConnectionError( SQLException err ) {
        if( listeners == null ) {
            return;
        }
        ConnectionEvent event = new javax.sql.ConnectionEvent( this, err );
        java.util.Vector vector;
        int size;
        // With zero listeners, the error is only written to the DriverManager log.
        if( (size = (vector = (java.util.Vector)listeners.clone()).size()) == 0 ) {
            DriverManager.println( "connectionErrorOccurred without ConnectionEventListener :" + event );
        }
        for( int i = 0; i < size; i++ ) {
            ((javax.sql.ConnectionEventListener)vector.elementAt( i )).connectionErrorOccurred( event );
        }
    }

    /**
     * register this Connection for global transaction
     *
     * @param distributedTransaction flag for distributedTransaction
     */
    public final void setDistributedTransaction( boolean distributedTransaction ) {
        // The flag is stored for handles created later and also pushed to the handle that is
        // current now.
        this.distributedTransaction = distributedTransaction;
        if( currentHandle != null ) {
            currentHandle.isDistributedTransaction = distributedTransaction;
        }
    }

    /**
     * return the distributedTransaction flag
     *
     * @return flag for distributedTransaction
     */
    public final boolean isDistributedTransaction() {
        return distributedTransaction;
    }

}
