package com.inet.tds;

import java.io.Reader;

/**
*
* Internal representation of text data.
*
* @see com.inet.tds.AbstractClob
*
*/
final class TextData extends AbstractClob {

  /**
   * Constructs an object with no data.
   */
  TextData() {
  	super();
  }

  /**
   * Constructs an object with a fixed value.
   * 
   * @param value Value to store in the <code>TextData</code> object.
   */
  TextData(byte[] value,boolean unicode) {
  	super(value,false);
  }

  /**
   * Constructs an object from a string.
   * 
   * @param string The string to create from.
   */
  TextData(String string,boolean unicode) {
  	super(string,true);
  }

  /**
   * Constructs an object from a stream.
   * 
   * @param stream The stream to create from.
   */
  TextData(Reader stream,long length,boolean unicode) {
  	super(stream,length,unicode);
  }
}
