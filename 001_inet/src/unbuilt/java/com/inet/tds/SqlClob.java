package com.inet.tds;

import java.io.IOException;
import java.io.Reader;

/**
 * Implements a clob for JDBC.
 */
class SqlClob extends BaseClob {

  SqlClob() {
  }

  /**
   * @param bytes the content
   * @param isChar the flag passed to the base clob
   */
  SqlClob(byte[] bytes, boolean isChar) {
    // Each constructor only forwards its arguments to BaseClob.
    super(bytes, isChar);
  }

  SqlClob(String s, boolean isChar) {
    super(s, isChar);
  }

  SqlClob(Reader r, long length, boolean isChar) throws IOException {
    super(r, length, isChar);
  }

}
