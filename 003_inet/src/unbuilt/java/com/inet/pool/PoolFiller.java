package com.inet.pool;

import java.sql.DriverManager;
import java.sql.SQLException;

class PoolFiller implements Runnable {
    /**
     * The operation this <code>PoolFiller</code> will perform when launched.
     * Defaults to filling up the pool.
     */
    private int state = 1;

    /**
     * Minimal size of a connection pool.
     */
    private int minConnections;

    /**
     * Connection pool to fill.
     */
    private Object owner;

    /**
     * Connection group to fill
     */
    private ConnectionGroup group;

    private PoolManager manager;

    /**
     * An instance of filler will be used to fill the pool to a given minimum.
     * 
     * @param state
     *            not used, the filler always fills the pool
     * @param owner
     *            the owner of the pool to fill
     * @param group
     *            connection group to fill
     * @param min
     *            minimum size of the pool
     * @param manager
     *            manager that counts the connections of the pool
     */
    PoolFiller(int state, Object owner, ConnectionGroup group, int min, PoolManager manager) {
        // The state argument is never stored; state stays 1, so run always fills.
        this.owner = owner;
        this.group = group;
        this.minConnections = min;
        this.manager = manager;
    }

    /**
     * Create all connections to fullfill the minimal pool size. The connection
     * is added to the pool.
     */
    public void run() {
        try {
            switch (state) {

            case 1: // fill the pool

                // create connections until the minimal pool size is reached
                ConnectionGroup tempPool = group;
                // This ends only when the manager's count for owner reaches minConnections; each
                // pass adds one connection to the group.
                while (manager.getConnectionCount(owner) < minConnections) {
                    PooledConnection2 conw = new PooledConnection2(tempPool, owner);
                    // The connection is listed before prepare, so the printed count includes it.
                    tempPool.connections.addElement(conw);
                    try {
                        conw.prepare();

                        DriverManager.println("Count of connections in pool: "
                                + tempPool.connections.size());

                        conw.wrapper.getConnection().close();
                    } catch (SQLException ex) {
                        // A failed prepare or close takes the connection back out of the group and
                        // rethrows; the outer catch prints it and stops filling.
                        tempPool.connections.remove(conw);
                        throw ex;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
