package com.inet.tds;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/** This the blob implementation of JDBC 2.0 or later.
  * It allowes the access to cacheable binary data of a database. 
  */
public final class TdsBlob extends BaseBlob {
  
  /** Creates an empty blob. */
  /* package */ TdsBlob() {
  }
  
  /** Creates a blob with the data 
  * @param value is the data for this blob. */
  /* package */ TdsBlob(byte[] value) {
    super(value);
  }
  
  /* package */ TdsBlob(InputStream value, long len) throws IOException {
    super(value, len);
  }
  
  /** Releases the data of the <code>Blob</code> object.
    */
  public final void free() {
    data=new byte[0];
  }
  
  public final InputStream getBinaryStream(long pos, long len) {
    return new ByteArrayInputStream(data, (int)pos-1, (int)len);
  }
}
