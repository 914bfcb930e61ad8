/*
 * Runs a low-priority daemon thread, started by the constructor, that repeatedly scans every
 * SlotTracker in the manager's pools until manager.maintenance becomes null. On each pass it
 * discards released connections above the size allowed by the idle timeout and minPoolSize, and
 * discards allocated connections not in released that have been unused past the inactive timeout.
 * It then sleeps for a tenth of the shortest timeout it saw.
 */
package com.inet.pool;

import java.sql.DriverManager;

import javax.sql.PooledConnection;

/**
 * Runnable that takes the idle and inactive timeout values defined for the pool
 * manager and periodically closes connections that have timed out.
 */
final class IdleTimeoutThread implements Runnable {

	private PoolManager manager;

	private static final String maxIdleTimeProperty[] = { "maxIdleTime" };

	private static final String minPoolSizeProperty[] = { "minPoolSize" };

	IdleTimeoutThread(PoolManager manager) {
		this.manager = manager;
		Thread t = new Thread(this, "PoolManager");
		try {
			// Setting the priority or daemon flag may be refused, for example by a security
			// manager, so failures are ignored and the thread still starts.
			t.setPriority(Thread.MIN_PRIORITY);
		} catch (Exception ignoreSecurity) {
		}
		try {
			t.setDaemon(true);
		} catch (Exception ignoreSecurity) {
		}
		t.start();
	}

	public final void run() {

		try {
			Thread.sleep(1000);
		} catch (Throwable e) {
		}
		Thread.yield();
		while (manager.maintenance != null) {
			// idleTimeout is in seconds; the loop lowers waitTime to the smallest per-pool idle
			// timeout or inactive timeout it meets.
			long waitTime = manager.idleTimeout * 1000L;
			long currentTime = System.currentTimeMillis();
			for (int i = 0; i < manager.pools.size(); i++) {
				SlotTracker st = (SlotTracker) manager.pools.elementAt(i);
				// check idle timeout
				{
					long idleTimeoutTime = 1000L * PoolManager.readIntProperty(st.owner, "getMaxIdleTime", maxIdleTimeProperty,
							manager.idleTimeout);

					if (idleTimeoutTime > 0) {
						if (waitTime > idleTimeoutTime) {
							waitTime = idleTimeoutTime;
						}
						int poolSize = st.acquireSlot(idleTimeoutTime, currentTime);
						int minPoolSize = PoolManager.readIntProperty(st.owner, "getMinPoolSize", minPoolSizeProperty, 0);
						// At least minPoolSize connections survive; closeCount is the excess over
						// that size, taken from the front of released.
						poolSize = Math.max(poolSize, minPoolSize);
						int closeCount = st.allocated.size() - poolSize;
						for (int j = 0; j < closeCount; j++) {
							try {
								// Once released is empty, Vector.remove(0) throws, and the
								// remaining iterations close nothing.
								PooledConnectionHolder pch = (PooledConnectionHolder) st.released.remove(0);
								pch.discard();
							} catch (ArrayIndexOutOfBoundsException aborted) {
								// no more released connections left to close
							}
						}
					}
				}
				// check inactive timeout and close it if needed
				if (manager.inactiveTimeout > 0) {
					if (waitTime > manager.inactiveTimeout) {
						waitTime = manager.inactiveTimeout;
					}
					for (int j = 0; j < st.allocated.size(); j++) {
						PooledConnectionHolder pch = (PooledConnectionHolder) st.allocated.elementAt(j);
						long pchtime = pch.lastUsed;
						long rhLastUsed = -1;
						PooledConnection pc;
						// The last use is the later of the holder's own stamp and the wrapped
						// connection's lastUsedTime.
						if ((pc = pch.pooledConnection) instanceof AbstractPooledConnection
								&& (rhLastUsed = ((AbstractPooledConnection) pc).lastUsedTime()) > pchtime) {
							pchtime = rhLastUsed;
						}
						// Only holders absent from released are discarded, and inactiveTimeout is
						// added to millisecond times here.
						if (pchtime + manager.inactiveTimeout < currentTime && !st.released.contains(pch)) {
							DriverManager.println("PoolManager Inactive timeout occured");
							pch.discard();
						}
					}
				}
			}
			if (waitTime <= 0) {
				waitTime = 10 * 60 * 1000L;
			}
			try {
				// This sleeps a tenth of waitTime. For example, an idleTimeout of 60 gives 60000
				// ms and a 6000 ms pause, and with no timeout the 10-minute fallback gives 60 s.
				Thread.sleep(waitTime / 10);
			} catch (Exception ignore) {
			}
		}
	}
}
