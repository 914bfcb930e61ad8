/*
 * Wraps a pooled JDBC connection and forwards the JDBC 4 factory, client-info and wrapper calls to
 * the underlying connection once the inherited checkOpen check has passed. The client-info setters
 * record the value each name had before its first change through this object. On close, those
 * recorded values are pushed back to the underlying connection before control passes to the
 * inherited close, so the physical connection gets its earlier settings back. If the driver
 * rejects that restore, the physical connection is closed and the error is only logged.
 */
package com.inet.pool;

import java.io.PrintStream;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Struct;
import java.util.Properties;

/**
 * A Connection Proxy implementation. Closing this connection returns this
 * Connection to the pool.
 *
 */
public class PoolConnection extends ConnectionWrapper
{

    /**
     * The client info values that were present before they were changed on
     * this object. They are restored when this connection is closed.
     */
    private Properties clientInfo;

    /**
     * Create a new Connection proxy.
     *
     * @param conn the connection to proxy
     * @param pool the pool this connection is created by.
     * @param label the label
     * @throws SQLException if creating the proxy fails
     */
    public PoolConnection( Connection conn, ConnectionPool pool, String label ) throws SQLException
    {
        // The inherited wrapper keeps all state except the saved client info; clientInfo stays
        // null until the first setClientInfo call creates it.
        super( conn, pool, label );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Clob createClob() throws SQLException
    {
        // Each factory method runs the open check first, so a wrapper that fails the check throws
        // before the underlying connection creates any object.
        this.checkOpen();
        return connection.createClob();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Blob createBlob() throws SQLException
    {
        this.checkOpen();
        return connection.createBlob();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NClob createNClob() throws SQLException
    {
        this.checkOpen();
        return connection.createNClob();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SQLXML createSQLXML() throws SQLException
    {
        this.checkOpen();
        return connection.createSQLXML();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Array createArrayOf( String typeName, Object[] elements ) throws SQLException
    {
        this.checkOpen();
        return connection.createArrayOf( typeName, elements );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Struct createStruct( String typeName, Object[] attributes ) throws SQLException
    {
        this.checkOpen();
        return connection.createStruct( typeName, attributes );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isValid( int timeout ) throws SQLException
    {
        // Unlike the other methods, this one skips checkOpen: a null wrapped connection reference
        // gives false instead of an exception, and otherwise the driver decides within the given
        // timeout.
        if( connection == null )
        {
            return false;
        }
        return connection.isValid( timeout );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setClientInfo( String name, String value ) throws SQLClientInfoException
    {
        try
        {
            // A setter may only throw SQLClientInfoException, so the SQLException from the open
            // check is wrapped as its cause.
            this.checkOpen();
        }
        catch( SQLException e )
        {
            SQLClientInfoException ce = new SQLClientInfoException();
            ce.initCause( e );
            throw ce;
        }
        if( clientInfo == null )
        {
            clientInfo = new Properties();
        }
        try
        {
            // Only the first prior value per name is kept. If A changes from x to y, A=x is
            // stored; a later change to z leaves A=x, so close restores x. Names whose prior value
            // is null are never stored and are not reset.
            String old = this.getClientInfo( name );
            if( old != null && !clientInfo.containsKey( name ) )
            {
                clientInfo.put( name, old );
            }
        }
        catch( Exception e )
        {
            // Any failure while reading the old value is rethrown as SQLClientInfoException before
            // the new value is applied. This includes the open check inside getClientInfo.
            SQLClientInfoException ce = new SQLClientInfoException();
            ce.initCause( e );
            throw ce;
        }
        // The new value is applied only after the old one has been recorded, so a failure while
        // recording leaves the driver's value unchanged.
        connection.setClientInfo( name, value );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setClientInfo( Properties properties ) throws SQLClientInfoException
    {
        // A null map returns at once, without even running the open check.
        if( properties == null )
        {
            return;
        }
        try
        {
            this.checkOpen();
        }
        catch( SQLException e )
        {
            SQLClientInfoException ce = new SQLClientInfoException();
            ce.initCause( e );
            throw ce;
        }
        if( clientInfo == null )
        {
            clientInfo = new Properties();
        }
        // The keys are copied to an array first and each one is cast to String. A non-String key
        // fails that cast inside the try, so it surfaces as SQLClientInfoException before anything
        // is applied.
        Object[] keys = properties.keySet().toArray();
        for( int i = 0; i < keys.length; i++ )
        {
            try
            {
                String old = this.getClientInfo( (String)keys[i] );
                if( old != null && !clientInfo.containsKey( keys[i] ) )
                {
                    clientInfo.put( keys[i], old );
                }
            }
            catch( Exception e )
            {
                SQLClientInfoException ce = new SQLClientInfoException();
                ce.initCause( e );
                throw ce;
            }
        }

        // The whole map goes to the driver in one call, after every prior value has been saved.
        connection.setClientInfo( properties );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getClientInfo( String name ) throws SQLException
    {
        this.checkOpen();
        return connection.getClientInfo( name );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Properties getClientInfo() throws SQLException
    {
        this.checkOpen();
        return connection.getClientInfo();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> T unwrap( Class<T> iface ) throws SQLException
    {
        this.checkOpen();
        return this.connection.unwrap( iface );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWrapperFor( Class<?> iface ) throws SQLException
    {
        this.checkOpen();
        return this.connection.isWrapperFor( iface );
    }

    /**
     * close this Connection and reset the clientInfo data if needed.
     *
     * @exception SQLException if closing fails
     *
     */
    @Override
    public synchronized void close() throws SQLException
    {
        // The restore runs only if a client-info setter has been called on this object.
        if( clientInfo != null )
        {
            try
            {
                // The saved originals go back in one call; names that had no saved original keep
                // their current value.
                connection.setClientInfo( clientInfo );
            }
            catch( SQLException e )
            {
                // If the restore fails, the physical connection is closed. The stack trace is
                // written only when DriverManager has a log stream set.
                connection.close();
                PrintStream logStream = DriverManager.getLogStream();
                if( logStream != null )
                {
                    e.printStackTrace( logStream );
                }
            }
        }
        // This runs whether or not the restore succeeded, but an exception from connection.close
        // above skips it.
        super.close();
    }

}
