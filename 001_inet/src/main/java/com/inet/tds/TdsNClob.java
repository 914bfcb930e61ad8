/*
 * NClob type built on TdsClob; both constructors that take arguments pass true as TdsClob's final
 * argument.
 */
package com.inet.tds;

import java.io.IOException;
import java.io.Reader;
import java.sql.NClob;

public final class TdsNClob extends TdsClob implements NClob {
   public TdsNClob() {
   }

   TdsNClob(String value) {
      super(value, true);
   }

   TdsNClob(Reader reader, long length) throws IOException {
      super(reader, length, true);
   }
}
