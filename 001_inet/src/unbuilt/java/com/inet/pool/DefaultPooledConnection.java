package com.inet.pool;

import java.sql.Connection;
import java.sql.Driver;
import java.util.Properties;

/**
 * Default implementation of a pooled connection.
 *
 */
public final class DefaultPooledConnection extends AbstractPooledConnection {

    /**
     * Create a new DefaultPooledConnection.
     *
     * @param connection the connection that is used to create the pooled connection
     * @param properties the Connect Properties
     */
    private DefaultPooledConnection( Connection connection, Properties properties ) {
        // A null driver means getConnection cannot reopen a closed physical connection and throws
        // instead.
        this( connection, properties, null );
    }


    /**
     * Create a new DefaultPooledConnection.
     *
     * @param connection the connection that is used to create the pooled connection
     * @param properties the Connect Properties
     * @param driver to create the connection
     */
    public DefaultPooledConnection( Connection connection, Properties properties, Driver driver ) {
        super( connection, properties, driver );
    }
}
