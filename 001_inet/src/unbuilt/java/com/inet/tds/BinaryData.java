package com.inet.tds;

import java.io.IOException;
import java.io.InputStream;

/**
*
* Internal representation of binary data.
*
* @see com.inet.tds.BaseBlob
*
* 
*/
final class BinaryData extends BaseBlob {

  /**
   * Constructs an object with no data.
   */
  BinaryData() {
    super();
  }

  /**
   * Constructs an object with a fixed value.
   * 
   * @param value Value to store in the <code>BinaryData</code> object.
   */
  BinaryData(byte[] value) {
    super(value);
  }

  /**
   * Constructs an object from a stream.
   * 
   * @param stream The stream to create from.
   * @param length The number of bytes to read.
   */
  BinaryData(InputStream stream, long length) throws IOException {
    super(stream,length);
  }
}
