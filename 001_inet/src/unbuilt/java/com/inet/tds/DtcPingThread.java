/*
 * Background thread that, every five minutes, calls DtcTransactionManager.sendExtended with 7 for
 * each registered Xid and drops any Xid whose call returns non-zero.
 */
package com.inet.tds;

import java.util.Vector;

import javax.transaction.xa.Xid;

final class DtcPingThread extends Thread {
   /**
    * Vector's methods are synchronized, so register and unregister can run while run() iterates.
    */
   private final Vector xids = new Vector();
   private final DtcTransactionManager owner;

   DtcPingThread(DtcTransactionManager owner) {
      this.owner = owner;
      this.setName(new StringBuffer().append("DTC Ping ").append(DtcTransactionManager.getServerName(owner)).toString());
   }

   final void register(Xid xid) {
      this.xids.add(xid);
   }

   final void unregister(Xid xid) {
      this.xids.remove(xid);
   }

   public final void run() {
      while(true) {
         try {
            Thread.sleep(300000L);
         } catch (InterruptedException e) {
            e.printStackTrace();
            // An interrupt during the wait ends the thread.
            return;
         }

         for(int i = 0; i < this.xids.size(); ++i) {
            try {
               Xid xid = (Xid)this.xids.get(i);
               if(DtcTransactionManager.sendExtended(this.owner, 7, xid, 0) != 0) {
                  this.xids.remove(xid);
                  // Steps back so the element shifted into slot i is not skipped.
                  --i;
               }
            } catch (Throwable e) {
               ;
            }
         }
      }
   }
}
