package com.inet.pool;

import java.util.Vector;

public class ConnectionGroup {
    final Object key;
    int limit;
    int count;
    Vector connections = new Vector();
    Vector idleConnections = new Vector();

    // the peak value indicates the maximum of active connections which was
    // reached between the last two acquireSlot method invocations
    private int peak;
    private Vector pendingSlots = new Vector();

    ConnectionGroup(Object key) {
        this.key = key;
    }

    final void updatePeak() {
        // Active means not idle: 10 connections with 4 idle count as 6.
        peak = Math.max(peak, connections.size() - idleConnections.size());
    }

    /**
     * Hands out the peak since the previous call and restarts it at the current active count.
     */
    final int acquireSlot(long slotExpirationDelayMilis, long now) {
        PoolSlot slot = new PoolSlot();
        slot.timestamp = now;
        int count = slot.peak = peak;
        peak = connections.size() - idleConnections.size();

        boolean acquired = false;
        synchronized (pendingSlots) {
            // take the highest peak of all slots that have not expired yet
            // and remove the expired slots.
            for (int i = pendingSlots.size() - 1; i >= 0; i--) {
                PoolSlot other = (PoolSlot) pendingSlots.elementAt(i);
                if (other.timestamp + slotExpirationDelayMilis > now)
                    count = Math.max(other.peak, count);
                else {
                    pendingSlots.removeElementAt(i);
                    acquired = true;
                }
            }
            pendingSlots.add(slot);
        }
        // The highest unexpired peak is returned only when a slot expired on this call. Otherwise,
        // including the first call, the total connection count is returned.
        if (acquired)
            return count;
        return connections.size();
    }
}
