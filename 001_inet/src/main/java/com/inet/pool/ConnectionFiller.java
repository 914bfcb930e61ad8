package com.inet.pool;

import java.sql.DriverManager;

/**
 * This class fills a connection pool, that is it opens new connections until the pool for
 * {@code poolKey} holds at least {@code minConnections} connections.
 * <p><b>Note:</b> Every new connection is closed right after it was opened, so that it
 * returns to the pool. If opening a connection fails, the filler stops.
 */
final class ConnectionFiller implements Runnable{

    /**
     * Initial state which will cause a filler to fill connections
     */
    private int state = 1;

    /**
     * The minimal amount of connections up to which connections should be opened in the pool
     */
    private int minConnections;

    /**
     * The key of the pool for which this filler runs
     */
    private Object poolKey;

    /**
     * The connection pool
     */
    private SlotTracker pool;

    /**
     * The pool manager
     */
    private PoolManager manager;

    /**
     * Create a connection filler.
     * @param state not used, the filler always starts in its initial state
     * @param poolKey the key uniquely identifying this pool
     * @param pool the connection pool
     * @param minConnections minimal amount of connections in this pool.
     * @param manager the pool manager
     */
    ConnectionFiller(int state, Object poolKey, SlotTracker pool, int minConnections,
                                             PoolManager manager){
        // The state argument is not stored; every filler starts in state 1.
        this.poolKey = poolKey;
        this.pool = pool;
        this.minConnections = minConnections;
        this.manager = manager;
    }

    public final void run() {
        try{
            // Only state 1 fills the pool; any other state makes run() return at once.
            switch(state){
                case 1:
                    SlotTracker free = pool;
                    // Open new connections until the minimum amount of connections for this pool is reached
                    while( manager.getConnectionCount( poolKey ) < minConnections ){

                        // Allocate new connection
                        final PooledConnectionHolder pc = new PooledConnectionHolder(free, poolKey);
                        // Registered before connecting and removed again below if connect fails.
                        free.allocated.addElement( pc );
                        // Connect, if connection should fail, remove from tracker again
                        try{
                            pc.connect();
                            DriverManager.println("Count of connections in pool: " + free.allocated.size() );
                            // Closing the logical Connection right away returns the new physical
                            // one to the pool as free.
                            pc.pooledConnection.getConnection().close();
                        }
                        catch(java.sql.SQLException e){
                            free.allocated.remove( pc );
                            // Rethrown so the loop ends at the first failed connect; there is no
                            // retry.
                            throw e;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        catch(Exception e){
            // Errors are only printed; the pool may then stay below minConnections.
            e.printStackTrace();
        }
    }
}
