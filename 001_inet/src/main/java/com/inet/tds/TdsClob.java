/*
 * Holds character data in the inherited buffer string; free drops that buffer, after which
 * getCharacterStream returns null instead of a reader.
 */
package com.inet.tds;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

public class TdsClob extends AbstractClob {

  /* package */ TdsClob() {
  }
  
  /* package */ TdsClob(byte[] value, boolean type) {
    super(value, false);
  }
  
  /* package */ TdsClob(String value, boolean type) {
    super(value, type);
  }

  /* package */ TdsClob(Reader value, long len, boolean closeReader) throws IOException {
    super(value, len, closeReader);
  }

  /** Releases the content of the <code>Clob</code> object. */
  public void free() {
    buffer = null;
  }

  public Reader getCharacterStream(long pos, long length) {
    if(buffer == null){
      return null;
    }
    // Positions are 1-based, so pos 3 with length 4 reads the characters at indexes 2 to 5.
    return new StringReader(buffer.substring((int)pos-1, (int)(pos-1+length)));
  }
}
