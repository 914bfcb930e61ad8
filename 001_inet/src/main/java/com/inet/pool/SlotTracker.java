package com.inet.pool;

import java.util.Vector;

/**
 * tracks the allocation counts of one pool: a high water mark plus the marks
 * that are younger than a given time window
 */
public final class SlotTracker {

    /**
     * the owning pool
     */
    final Object owner;

    int size;

    int limit;

    /**
     * allocations of the pool
     */
    java.util.Vector allocated = new java.util.Vector();

    /**
     * releases of the pool
     */
    java.util.Vector released = new java.util.Vector();

    /**
     * highest (allocated - released) since the last acquireSlot call
     */
    private int highWater;

    /**
     * marks of earlier acquireSlot calls - pairs of (connect time,
     * high-water value recorded at that call)
     */
    private Vector pendingMarks = new Vector();

    /**
     * create a new SlotTracker for a pool
     * 
     * @param owner the owning pool
     */
    SlotTracker( Object owner ) {
        this.owner = owner;
    }

    /**
     * raise the high water mark to the current count of allocated minus
     * released entries
     */
    final void updateHighWater() {
        // This only raises the mark. The reset to the current net count happens in acquireSlot.
        highWater = Math.max( highWater, allocated.size() - released.size() );
    }

    /**
     * acquire the slot for a physical allocation.
     * 
     * @param window in milliseconds taken into account for the allocation counting
     * @param now the connect time of the physical allocation
     * @return the highest mark within the window if older marks were dropped, else the count of allocations
     */
    final int acquireSlot( long window, long now ) {
        PoolCounters pc = new PoolCounters();
        pc.timeout = now;
        // The mark stored for this call holds the high water reached since the previous call.
        // Counting then restarts from the current net count.
        int peak = pc.count = highWater;
        highWater = allocated.size() - released.size();
        // marks younger than the window raise the peak, older marks are dropped
        boolean released = false;
        synchronized( pendingMarks ) {
            for( int i = pendingMarks.size() - 1; i >= 0; i-- ) {
                PoolCounters old = (PoolCounters)pendingMarks.elementAt( i );
                // A mark stays while timeout + window > now. With window 60000 and a mark at 1000,
                // it still counts at now 60999 and is dropped at now 61000.
                if( old.timeout + window > now ) {
                    peak = Math.max( old.count, peak );
                } else {
                    released = true;
                    pendingMarks.removeElementAt( i );
                }
            }
            // The new mark is added after the scan, so it never affects the peak of the call that
            // stores it.
            pendingMarks.add( pc );
        }
        if( released ) {
            return peak;
        }
        // When no mark expired, the total allocation count is returned, not the net count.
        return allocated.size();
    }

}
