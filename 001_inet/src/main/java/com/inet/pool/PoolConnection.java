/*
 * Forwards JDBC 4.0 and 4.1 Connection calls from application code to the inherited physical
 * connection field, calling checkOpen first in most of them. Its one piece of its own state is
 * clientInfo: both setClientInfo methods record each property's value before first overwriting it,
 * and close() writes the recorded values back to the physical connection before the inherited
 * close runs. If writing them back fails, the physical connection itself is closed and the error
 * goes only to the DriverManager log stream.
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
 * The Connection object pooled into PooledConnection object
 */
public final class PoolConnection extends AbstractProxyConnection
{

    /**
     * Holds client info values read just before the first setClientInfo call of each name.
     * close() writes them back to the physical connection. The field stays null until
     * setClientInfo is first called, and then close() skips the restore.
     */
    private Properties clientInfo;

    /**
     * Creates new instance
     * 
     * @param con connection with database
     * @param pc parent information
     * @param schema the schema
     * @throws SQLException
     */
    public PoolConnection( Connection con, AbstractPooledConnection pc, String schema ) throws SQLException
    {
        super( con, pc, schema );
    }

    @Override
    public final Clob createClob() throws SQLException
    {
        checkOpen();
        return connection.createClob();
    }

    @Override
    public final Blob createBlob() throws SQLException
    {
        checkOpen();
        return connection.createBlob();
    }

    @Override
    public final NClob createNClob() throws SQLException
    {
        checkOpen();
        return connection.createNClob();
    }

    @Override
    public final SQLXML createSQLXML() throws SQLException
    {
        checkOpen();
        return connection.createSQLXML();
    }

    @Override
    public final Array createArrayOf( String typeName, Object[] elements ) throws SQLException
    {
        checkOpen();
        return connection.createArrayOf( typeName, elements );
    }

    @Override
    public final Struct createStruct( String typeName, Object[] attributes ) throws SQLException
    {
        checkOpen();
        return connection.createStruct( typeName, attributes );
    }

    @Override
    public final boolean isValid( int timeout ) throws SQLException
    {
        // Unlike the other methods it skips checkOpen, so it answers false instead of throwing
        // when the inner connection is null, and otherwise leaves the timeout, in seconds with 0
        // meaning none, to the driver.
        if( connection == null )
        {
            return false;
        }
        return connection.isValid( timeout );
    }

    /**
     * Failures are wrapped into SQLClientInfoException because that is the only checked type this
     * method may throw. The current value is read and, on the first change, saved before it is overwritten. Only
     * non-null old values are saved, so a property that had no value is not reset on close.
     */
    @Override
    public final void setClientInfo( String name, String value ) throws SQLClientInfoException
    {
        try
        {
            checkOpen();
        }
        catch( SQLException e )
        {
            SQLClientInfoException c = new SQLClientInfoException();
            c.initCause( e );
            throw c;
        }
        if( clientInfo == null )
        {
            clientInfo = new Properties();
        }
        try
        {
            // Read through this class's own getClientInfo, which runs checkOpen again. Example: if
            // the driver reports ApplicationName as A, a first call setting B saves A, and a later
            // call setting C keeps A because containsKey is already true.
            String oldClientInfo = getClientInfo( name );
            if( oldClientInfo != null && !clientInfo.containsKey( name ) )
            {
                clientInfo.put( name, oldClientInfo );
            }
        }
        catch( Exception e )
        {
            SQLClientInfoException c = new SQLClientInfoException();
            c.initCause( e );
            throw c;
        }
        // The old value is saved before this call, so it stays in clientInfo even if the driver
        // rejects the new one.
        connection.setClientInfo( name, value );
    }

    @Override
    public final void setClientInfo( Properties properties ) throws SQLClientInfoException
    {
        if( properties == null )
        {
            // A null map is ignored without even checking that the connection is open.
            return;
        }
        try
        {
            checkOpen();
        }
        catch( SQLException e )
        {
            SQLClientInfoException c = new SQLClientInfoException();
            c.initCause( e );
            throw c;
        }
        if( clientInfo == null )
        {
            clientInfo = new Properties();
        }
        // Keys are copied to an array so the loop works on a fixed snapshot; each is cast to
        // String inside the try, so a non-String key ends as a wrapped ClassCastException.
        Object[] arr = properties.keySet().toArray();
        for( int i = 0; i < arr.length; i++ )
        {
            try
            {
                String oldClientInfo = getClientInfo( (String)arr[i] );
                if( oldClientInfo != null && !clientInfo.containsKey( arr[i] ) )
                {
                    clientInfo.put( arr[i], oldClientInfo );
                }
            }
            catch( Exception e )
            {
                SQLClientInfoException c = new SQLClientInfoException();
                c.initCause( e );
                throw c;
            }
        }
        // All new values go to the driver in one call, only after every old value has been saved.
        connection.setClientInfo( properties );
    }

    @Override
    public final String getClientInfo( String name ) throws SQLException
    {
        checkOpen();
        return connection.getClientInfo( name );
    }

    @Override
    public final Properties getClientInfo() throws SQLException
    {
        checkOpen();
        return connection.getClientInfo();
    }

    @Override
    public final Object unwrap( Class arg0 ) throws SQLException
    {
        checkOpen();
        return this.connection.unwrap( arg0 );
    }

    @Override
    public final boolean isWrapperFor( Class arg0 ) throws SQLException
    {
        checkOpen();
        return this.connection.isWrapperFor( arg0 );
    }

    @Override
    public final synchronized void close() throws SQLException
    {
        // synchronized on this proxy, so two threads closing it at once run the restore one after
        // the other.
        if( clientInfo != null )
        {
            try
            {
                connection.setClientInfo( clientInfo );
            }
            catch( SQLException e )
            {
                // On a failed restore the physical connection is closed and the error is only
                // printed when a log stream is set, so close() does not throw for it and still
                // reaches super.close().
                connection.close();
                PrintStream ps = DriverManager.getLogStream();
                if( ps != null )
                {
                    e.printStackTrace( ps );
                }
            }
        }
        super.close();
    }

    // JDBC 4.1

    @Override
    public final void setSchema( String schema ) throws SQLException
    {
        checkOpen();
        connection.setSchema( schema );
    }

    @Override
    public final String getSchema() throws SQLException
    {
        checkOpen();
        return connection.getSchema();
    }

    @Override
    public final void abort( java.util.concurrent.Executor executor ) throws SQLException
    {
        // Goes to the physical connection, so aborting through this proxy aborts the driver
        // connection itself.
        checkOpen();
        connection.abort( executor );
    }

    @Override
    public final void setNetworkTimeout( java.util.concurrent.Executor executor, int milliseconds ) throws SQLException
    {
        checkOpen();
        // The milliseconds value is passed unchanged; in JDBC, 0 means no limit.
        connection.setNetworkTimeout( executor, milliseconds );
    }

    @Override
    public final int getNetworkTimeout() throws SQLException
    {
        checkOpen();
        return connection.getNetworkTimeout();
    }
}
