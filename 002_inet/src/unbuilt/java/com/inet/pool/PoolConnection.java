package com.inet.pool;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Implement a pool connection
 * 
 *
 */
public class PoolConnection extends ProxyConnection {

    /**
     * Constructor
     * 
     * @param connection
     *            the real connection
     * @param factory
     *            the factory for connections
     * @param description
     *            description of the connection (used for pool management)
     * @throws SQLException
     *             thrown by the call of super constructor
     */
    public PoolConnection( Connection connection, ConnectionPool factory, String description ) throws SQLException {
        // All behaviour comes from ProxyConnection. The description is passed on for pool
        // management.
        super( connection, factory, description );
    }

}
