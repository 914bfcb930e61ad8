package com.inet.tds;

import java.util.ArrayList;
import java.util.Vector;

import javax.transaction.xa.Xid;

/**
 * Thread that periodically pings the pending transaction branches of a DTC connection
 * and drops the ones the ping no longer finds.
 */

/* package */class DtcPingThread extends Thread {

  /**
   * Vector methods are synchronized, so addXid and removeXid may run on other threads while run()
   * copies the list.
   */
  private final Vector pendingXids = new Vector();
  private final DtcXAConnection owner;

  DtcPingThread(final DtcXAConnection owner) {
    this.owner = owner;
    setName("DTC Ping " + DtcXAConnection.getServerName(owner));
  }

  /**
   * Adds an Xid to be pinged.
   */

  final void addXid(final Xid xid) {
    pendingXids.add(xid);
  }

  /**
   * Removes an Xid so it is no longer pinged.
   */

  final void removeXid(final Xid xid) {
    pendingXids.remove(xid);
  }

  /**
   * Sleeps for 3 minutes, then pings every Xid that is still pending.
   * An Xid whose ping fails is removed.
   */

  public void run() {
    while (true) {
      ArrayList list = new ArrayList();
      // copy the list of currently pending XIDs
      list.addAll(pendingXids);
      try {
        // 3 × 60000 ms = 180000 ms.
        Thread.sleep(3 * 60000L);
      }
      catch (InterruptedException iEx) {
        iEx.printStackTrace();
        // An interrupt is the only way this loop ends.
        return;
      }
      for (int i = 0; i < list.size(); i++) {
        try {
          final Xid xid = (Xid) list.get(i);
          // Skips Xids removed during the sleep.
          if (pendingXids.contains(xid)) {
            if (DtcXAConnection.getDataSource(owner).isLogging()) {
              DtcXAConnection.getDataSource(owner).log("XA_PING (" + xid + ')', DtcXAConnection.getSession(owner));
            }
            // 7 is the ping request
            if (DtcXAConnection.callXa(owner, 7, xid, 0) != 0) {
              if (pendingXids.contains(xid)) {      // the branch may have been finished in the meantime
                if (DtcXAConnection.getDataSource(owner).isLogging()) {
                  DtcXAConnection.getDataSource(owner).log("XA_PING_ERROR XID not found on ping (" + xid + ')', DtcXAConnection.getSession(owner));
                }
                pendingXids.remove(xid);
              }
            }
          }
        }
        catch (Throwable invEx) {
          // A failure on one Xid leaves it pending and does not stop the others or the loop.
          invEx.printStackTrace();
        }
      }
    }
  }

}
