package com.inet.ora;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * CLOBs support from Oracle
 */
public class OraClob implements java.sql.Clob {

  /**
   * The whole CLOB text is kept in this buffer, and every read and write works on it. free() sets
   * it to null.
   */
  protected OraStringBuffer content = new OraStringBuffer();
  /**
   * Only the no-argument constructor sets this. A clob built from supplied data rejects setString,
   * truncate and both stream setters.
   */
  boolean writable = false;

  /**
   * Holds the last writer handed out by setAsciiStream or setCharacterStream. A new call replaces
   * it.
   */
  Object lobStream = null;

  OraClob() {
    writable = true;
  }

  OraClob( String s ) {
    content.setText( s );
  }

  OraClob ( byte[] bytes ) {
    // new String(byte[]) decodes with the platform default charset.
    content.setText( new String(bytes) );
  }

  OraClob ( char[] array ) {
    content.setText( new String(array) );
  }

  OraClob( InputStream is ) throws IOException {
    this(is, -1);
  }

  OraClob( InputStream is, int length ) throws IOException {
    // The start buffer is never under 32 bytes, so a length of -1 or up to 32 gives 32.
    ByteArrayOutputStream bos = new ByteArrayOutputStream( length>32 ? length : 32 );
    StreamCopier sc;
    sc = new StreamCopier( is, bos );
    sc.copy( length );
    // The bytes are decoded with the platform default charset here too.
    content.setText (new String(bos.toByteArray()) );
  }

  OraClob( Reader r ) throws SQLException {
    this (r, -1);
  }

  OraClob( Reader r, long length ) throws SQLException {
    // A null reader leaves the clob empty instead of failing.
    if (r==null)
       return;
    StringWriter writer = new StringWriter();
    StreamCopier sc = new StreamCopier( r, writer );
    try {
      // -1 means read to the end of the reader; copyAndClose is used only in that case.
      if (length == -1) {
        sc.copyAndClose();
      } else {
        sc.copy( length );
      }
    }
    catch (IOException e) {
      // IOExceptions from the copy reach the caller as SQLException.
      throw OraDriver.exceptionFactory.toSQLException( e );
    }
    content = new OraStringBuffer(  writer.toString() );
  }


  /**
   * Returns the number of characters of this CLOB instance.
   * @return number of characters
   */
  public long length() {
    return content.length();
  }

  /**
   * Retrieves a copy of the specified substring
   * in this CLOB instance.
   *
   * positions are starting where 1 is the first position
   */
  public String getSubString (long pos, int length) {
    // the offset in java starts with "0"
    return content.substring( ((int)pos)-1, ((int)pos)-1+length);
  }

  /**
   * Retrieves a Reader object that contains the data in the
   * CLOB instance.
   */
  public java.io.Reader getCharacterStream() {
    // The reader works on a String taken now, so later writes to this clob do not show in it.
    return new StringReader( content.toString() );
  }

  /**
   * Retrieves the CLOB designated by this Clob
   * instance as an ascii stream.
   */
  public java.io.InputStream getAsciiStream() {
    // getBytes() encodes with the platform default charset, so the stream is not limited to one
    // byte per character.
    return new ByteArrayInputStream(content.toString().getBytes());
  }

  /**
   * Determines the character position at which the specified
   * substring begins within the CLOB designated by this Clob
   * instance.
   */
  public long position(String substring, long start) {
    // The result is 1-based and -1 when not found. A start of 1 searches from the first character,
    // so "b" in "abc" gives 2.
    int result;
    // the offset in java starts with "0"
    if ( (result = content.indexOf(substring, ((int)start)-1)) == -1) {
      return -1;
    }
    return result + 1;
  }

  /**
   * Determines the character position at which the specified Clob object
   * searchClobObject begins within the CLOB designated by this Clob
   * instance.
   */
  public long position(Clob searchClobObject, long start) throws SQLException {
    // Reads the whole search clob into one String, with its length cast to int.
    return position( searchClobObject.getSubString(1, (int)searchClobObject.length()), start );
  }

  /**
   * Writes the given string to the CLOB value that this
   * Clob object designates at the position pos.
   */
  public int setString(long pos, String str) throws SQLException {
    return setString(pos, str, 0, str.length());
  }

  /**
   * Writes len characters of str, starting at character offset, to the CLOB value
   * that this Clob represents.
   */
  public int setString(long pos, String str, int offset, int len) throws SQLException {
    if (!writable) {
      throw notWritableError();
    }

    // pos is 1-based and may be at most length+1, which appends at the end.
    if (pos < 1) {
      throw OraDriver.exceptionFactory.createError("Invalid position. The position has to be greater than zero");
    }

    int initialLength = 0;
    initialLength = content.length();
    if (initialLength+1 < pos) {
      throw OraDriver.exceptionFactory.createError("Invalid position. The position is greater than the length of the clob content");
    }
    // Only str.substring(offset, offset+len) is written.
    str = str.substring(offset, offset+len);
    content.replace(((int)pos)-1, ((int)pos)-1+str.length(), str);
    // Returns the number of characters written.
    return str.length();
  }

  /**
   * Truncates the CLOB value that this Clob designates to have a
   * length of len characters.
   */
  public void truncate(long len) throws SQLException {
    if (!writable) {
      throw notWritableError();
    }
    // len is cast to int.
    content.truncate((int)len);
  }

  /**
   * Retrieves a stream to be used to write Ascii characters to the CLOB value that
   * this Clob designates, starting at position pos.
   */
  public OutputStream setAsciiStream(long pos) throws SQLException {
    if (!writable) {
      throw notWritableError();
    }

    // Same position rules as setString: 1-based, at most length+1.
    if (pos < 1) {
      throw OraDriver.exceptionFactory.createError("Invalid position. The position has to be greater than zero");
    }

    int initialLength = 0;
    initialLength = this.content.length();
    if (initialLength+1 < pos) {
      throw OraDriver.exceptionFactory.createError("Invalid position. The position is greater than the length of the clob content");
    }
    // The caller writes into the writer's buffer, and the writer keeps this clob and the start
    // position.
    lobStream = new LobByteWriter( this, pos );
    return ((LobByteWriter)lobStream).buffer;
  }

  public Writer setCharacterStream(long pos) throws SQLException {
    if (!writable) {
      throw notWritableError();
    }

    if (pos < 1) {
      throw OraDriver.exceptionFactory.createError("Invalid position. The position has to be greater than zero");
    }

    int initialLength = 0;
    initialLength = this.content.length();
    if (initialLength+1 < pos) {
      throw OraDriver.exceptionFactory.createError("Invalid position. The position is greater than the length of the clob content");
    }

    // Same as setAsciiStream, but the caller writes characters.
    lobStream = new LobCharWriter( this, pos );
    return ((LobCharWriter)lobStream).buffer;
  }


  private static SQLException notWritableError() {
    return OraDriver.exceptionFactory.createError("A clob object coming from the database is not writeable");
  }

    /**
     * Deletes the content of this clob.
     */
    private void clearContent() {
      content.truncate( 0 );
    }

  /**
   * Returns a Reader object that contains a partial Clob value,
   * starting with the character specified by pos,
   * which is len characters in length.
   */
  public Reader getCharacterStream(long pos, long length) {
    return new StringReader(getSubString(pos, (int)length));
  }
  
  public void free() {
    content = null;
  }
}
