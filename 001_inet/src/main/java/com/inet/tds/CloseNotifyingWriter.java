/*
 * StringWriter that, when closed, first closes itself and then calls apply() on its
 * SpliceOperation owner.
 */
package com.inet.tds;

import java.io.IOException;
import java.io.StringWriter;

final class CloseNotifyingWriter extends StringWriter {
   private final SpliceOperation owner;

   CloseNotifyingWriter(SpliceOperation owner) {
      this.owner = owner;
   }

   public final void close() throws IOException {
      super.close();
      this.owner.apply();
   }
}
