package com.inet.tds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * The base for all clob classes.
 * Stores all clob data.
 */
public abstract class BaseClob implements Clob {

  /** Variable to store the buffered data */
  protected SqlBuilder buffer = new SqlBuilder();

  /** Flag given by the creating constructor */
  protected boolean fromDatabase = false;

  /** States that the clob can be written to */
  boolean writable = false;
  
  /** Stores the holder that is pending for adding data back to the clob */
  Object pendingStream = null;
  
  /**
   * Creates an empty BaseClob.
   */
  BaseClob() {
    writable = true;
  }

  /**
   * Creates a BaseClob with some data.
   * 
   * @param bytes  text data that should be initialy used
   * @param forDB  if true the BaseClob is current used to transport data to the server
   */
  BaseClob(byte[] bytes, boolean forDB) {
    buffer.append(new String(bytes));
    fromDatabase = forDB;
  }

  /**
   * Creates a BaseClob with some data.
   * 
   * @param value  text data that should be initialy used
   * @param forDB  if true the BaseClob is current used to transport data to the server
   */
  BaseClob(String value, boolean forDB) {
    buffer.append(value);
    fromDatabase = forDB;
  }

  /**
   * Creates a BaseClob with some data.
   * 
   * @param reader  the reader that delivers the initial text data
   * @param streamLength  the length of the Stream
   * @param forDB  if true the BaseClob is current used to transport data to the server
   */
  BaseClob(Reader reader, long streamLength, boolean forDB) throws IOException {
    this.fromDatabase = forDB;

    int read;
    while (streamLength > 0 && (read = reader.read())!=-1) {
      buffer.append((char) read);
      streamLength--;
    }
  }

  /**
   * Returns the length of the <code>Clob</code> in characters.
   * 
   * @return length of the <code>Clob</code> in characters
   * @throws SQLException
   *           if there is an error accessing the length of the
   *           <code>Clob</code>
   */
  public long length() throws SQLException {
    return buffer.length();
  }

  /**
   * Returns a copy of the specified substring in the <code>Clob</code>.
   * 
   * @param startPosition
   *          the initial position of the first character of the data to be
   *          copied in characters, the first character of the clob has the
   *          position 1
   * @param length
   *          number of consecutive characters in characters to be copied
   * @return a <code>String</code> containing the substring
   * @throws SQLException
   *           if setting data in the <code>Clob</code> fails
   */
  public String getSubString(long startPosition, int length) throws SQLException {
    return buffer.substring((int) startPosition - 1, (int) startPosition - 1 + length);
  }

  /**
   * Returns a character stream for reading data in the <code>Clob</code>.
   * 
   * @return a <code>Reader</code> for reading data in the <code>Clob</code>
   * @throws SQLException
   *           if there is an error accessing the data
   */
  public Reader getCharacterStream() throws SQLException {
    return new StringReader(buffer.toString());
  }

  /**
   * Returns an ASCII stream for reading data in the <code>Clob</code>.
   * 
   * @return a <code>InputStream</code> for reading data in the
   *         <code>Clob</code>
   * @throws SQLException
   *           if there is an error accessing the data
   */
  public InputStream getAsciiStream() throws SQLException {
    return new ByteArrayInputStream(buffer.toString().getBytes());
  }

  /**
   * Returns the position of the specified substring in the
   * <code>Clob</code>.
   * 
   * @param searchstr
   *          substring to be located
   * @param start
   *          position from where to search, the first position has the number 1
   * @return the position at which the substring searchstr appears, or -1 if it
   *         is not present
   * @throws SQLException
   *           if setting data in the <code>Clob</code> fails
   */
  public long position(String searchstr, long start) throws SQLException {
    int pos = buffer.indexOf(searchstr, (int) start - 1);
    return pos==-1 ? -1 : pos + 1;
  }

  /**
   * Returns the character position at which the specified
   * <code>Clob</code> object <code>searchstr</code> occurs in this
   * <code>Clob</code> object. The search begins at element
   * <code>start</code>.
   * 
   * @param searchstr
   *          the <code>Clob</code> object that is to be located
   * @param start
   *          the position at which to begin searching; the first element has
   *          the position 1
   * @return the position at which the <code>Clob</code> object appears, else
   *         -1.
   */
  public long position(Clob searchstr, long start) throws SQLException {
    return position(searchstr.getSubString(1, (int) searchstr.length()), start);
  }

  /**
   * Writes the given Java <code>String</code> to the <code>Clob</code>
   * object designated by this <code>Clob</code> object.
   * 
   * @see #getAsciiStream
   * @see #getCharacterStream
   * 
   * @param position -
   *          the position at which to start writing to the <code>Clob</code>
   *          object; the first position is 1
   * @param str -
   *          the string to be written to the <code>Clob</code> object
   *          designated by this <code>Clob</code> object
   * @return the number of characters written
   * @throws SQLException -
   *           if there is an error accessing the <code>Clob</code>
   */
  public int setString(long position, String str) throws SQLException {
    return setString(position, str, 0, str.length());
  }

  /**
   * Writes <code>len</code> characters of <code>str</code>, starting at
   * character <code>offset</code>, to the <code>Clob</code> designated by
   * this <code>Clob</code> object.
   * 
   * @see #getAsciiStream
   * @see #getCharacterStream
   * 
   * @param position - the position at which to start writing to the
   *          <code>Clob</code> object; the first position is 1
   * @param str - the string to be written to the <code>Clob</code> object
   *          designated by this <code>Clob</code> object
   * @param offset - the offset into <code>str</code> to start reading the
   *          characters to be written
   * @param len - the number of characters to be written
   * @return the number of characters written
   * @throws SQLException -
   *           if there is an error accessing the <code>Clob</code>
   */
  public int setString(long position, String str, int offset, int len)
      throws SQLException {
    if (!writable) throw notWritableException();
    if (position < 1)
      throw TdsDriver.engine.createSQLException(null, "Invalid position. The position has to be greater than zero",
          "01000");
    int oldLen = buffer.length();
    if (oldLen + 1 < position) {
      throw TdsDriver.engine.createSQLException(null, "Invalid position. The position is greater "+
      		           "than the length of the clob content", "01000");
    }
    str = str.substring(offset, offset + len);
    buffer.replace((int) position - 1, (int) position - 1 + str.length(), str);
    return str.length();
  }

  /**
   * Truncates the <code>Clob</code> designated by this <code>Clob</code>
   * object to not be longer than <code>len</code> characters.
   * 
   * @param len -
   *          the length, in characters, to which the <code>Clob</code>
   *          should be truncated
   * @throws SQLException -
   *           if there is an error accessing the <code>Clob</code>
   */
  public void truncate(long len) throws SQLException {
    if (!writable) throw notWritableException();
    buffer.setLength((int) len);
  }

  /**
   * Retrieves a stream to be used to write ASCII characters to the
   * <code>CLOB</code> value that this <code>Clob</code> object represents,
   * starting at position <code>pos</code>. Characters written to the stream
   * will replace the existing characters. This method is similar to
   * {@link #setString(long, java.lang.String) setString} except that the
   * characters are written to an <code>OutputStream</code> object rather
   * than to a Writer object.
   * 
   * @param pos - the position in the <code>CLOB</code> value at which to
   *          start writing; the first position is 1
   * @return a <code>java.io.OutputStream</code> object to which ASCII
   *         characters can be written.
   * @exception SQLException -
   *              if the value of pos is less than 1 or if the length of the
   *              <code>CLOB</code> value plus 1 is less than pos
   * 
   */
  public OutputStream setAsciiStream(long pos) throws SQLException {
    if (!writable) throw notWritableException();
    if (pos < 1)
      throw TdsDriver.engine.createSQLException(null, "Invalid position. The position has to be greater than zero",
          "01000");
    if (buffer.length() + 1 < pos) {
      throw TdsDriver.engine.createSQLException(null, "Invalid position. The position is greater "+
                           "than the length of the clob content", "01000");
    }
    pendingStream = new ClobOutputStream(pos);
    return ((ClobOutputStream)pendingStream).stream;
  }

  /**
   * Retrieves a stream to be used to write to the <code>CLOB</code> value
   * that this <code>Clob</code> object represents, starting at position
   * <code>pos</code>. Characters written to the stream will replace the
   * existing characters. This method is similar to
   * {@link #setString(long, java.lang.String) setString} except that the
   * characters are written to a <code>Writer</code> object.
   * 
   * @param pos
   *          the position in the <code>CLOB</code> value at which to start
   *          writing; the first position is 1
   * @return a <code>java.io.Writer</code> object to which character data can
   *         be written.
   * @exception SQLException
   *              if the value of pos is less than 1 or if the length of the
   *              <code>CLOB</code> value plus 1 is less than pos
   * 
   */
  public Writer setCharacterStream(long pos) throws SQLException {
    if (!writable) throw notWritableException();
    if (pos < 1)
      throw TdsDriver.engine.createSQLException(null, "Invalid position. The position has to be greater than zero",
          "01000");
    if (buffer.length() + 1 < pos) {
      throw TdsDriver.engine.createSQLException(null, "Invalid position. The position is greater "+
          "than the length of the clob content", "01000");
    }
    pendingStream = new ClobWriter(pos);
    return ((ClobWriter)pendingStream).writer;
  }
  
  private SQLException notWritableException() {
    return TdsDriver.engine.createSQLException(null, "This clob is not writeable. "+
    		        "Either it is a clob value from the database or there "+
    		        "is write call pending.", "S1000");
    
  }

  /**
   * A helper class to add back data read by a writer.
   */
  class ClobWriter {
    private final long startPos;
    final StringWriter writer;
    
    ClobWriter(long startPos) {     
      this.startPos = startPos;
      writer = new StringWriter() {
        public void close() throws IOException {
          super.close();
          flushToClob();
        }
      };
      writable = false;
    }

    void flushToClob() throws IOException {
      StringWriter contentWriter = new StringWriter(buffer.length());
      contentWriter.write(buffer.substring(0, (int)startPos - 1));
      StringReader contentReader = new StringReader(writer.toString());
      long written = new StreamCopier(contentReader, contentWriter).copy(); 

      if (startPos-1+written<buffer.length()) {
        contentWriter.write(buffer.substring((int)(startPos-1+written),buffer.length()));
      }
      buffer = new SqlBuilder(contentWriter.toString());
      pendingStream=null;
      writable = true;
    }
  }
  
  /**
   * A helper class to add back data written to an output stream.
   */
  class ClobOutputStream {
    private final long startPos;
    final ByteArrayOutputStream stream;
    ClobOutputStream(long startPos) {
      this.startPos = startPos;
      stream = new ByteArrayOutputStream() {
        public void close() throws IOException {
          super.close();
          flushToClob();
        }
      };
      writable = false;
    }
    void flushToClob() throws IOException {
      StringWriter contentWriter = new StringWriter(buffer.length());
      contentWriter.write(buffer.substring(0, (int)startPos - 1));
      InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(stream.toByteArray()));
      long written = new StreamCopier(isr, contentWriter).copy(); 
      if (startPos-1+written<buffer.length()) {
        contentWriter.write(buffer.substring((int)(startPos-1+written),buffer.length()));
      }
      buffer = new SqlBuilder(contentWriter.toString());
      pendingStream=null;
      writable = true;
    }
  }
}
