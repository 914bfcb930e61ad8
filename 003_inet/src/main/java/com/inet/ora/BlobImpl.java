/*
 * Holds a JDBC Blob's binary contents in a single byte array, filled from a byte array, a string
 * or an input stream. Reads, searching and equality work on that array using JDBC's 1-based
 * positions. Writes through setBytes and truncate build a new array, and they are allowed only on
 * an instance made with the no-argument constructor, because only that constructor sets the
 * writable flag. free replaces the contents with an empty array.
 */
package com.inet.ora;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;

public class BlobImpl implements Blob {

  /**
   * Starts empty, and a null argument to the byte-array constructor leaves it empty, so the
   * methods below can read its length without a null check.
   */
  protected byte[] data=new byte[0];
  /**
   * Stays false for blobs built from existing data; setBytes, truncate and setBinaryStream check
   * it first.
   */
  private boolean writable=false;

  BlobImpl() {
    this.writable = true;
  }

  BlobImpl(byte[] data) {
    if (data!=null){
      this.data=data;
    }
  }

  /**
   * A negative length reads until the stream stops delivering bytes; otherwise exactly length
   * bytes are required, and an early end of stream throws.
   */
  BlobImpl(InputStream is, int length) throws IOException {
    if (length < 0) {
      byte[] buffer=new byte[4096];
      ByteArrayOutputStream baos=new ByteArrayOutputStream();
      int len;
      // The loop ends when read returns 0 or -1.
      while ( (len=is.read(buffer)) > 0) {
        baos.write(buffer, 0, len);
      }
      data=baos.toByteArray();
    } else {
      byte[] bytes=new byte[length];
      int offset=0;
      int len;
      // read may return fewer bytes than requested, so the loop continues until the array is full;
      // for example, length 10 could arrive as 6 bytes and then 4.
      while (offset < length) {
        len=is.read(bytes, offset, length-offset);
        if (len < 0) {
          throw new IOException("Unexpected end of stream at offset: "+offset+"  requiered: "+length);
        }
        offset+=len;
      }
      data=bytes;
    }
  }

  BlobImpl(String data) {
    // Uses the platform default charset.
    this.data=data.getBytes();
  }

  /**
   * {@inheritDoc}
   */
  public long length() {
    return data.length;
  }

  /**
   * {@inheritDoc}
   */
  public byte[] getBytes(long pos, int len) {
    // pos is 1-based, so pos 3 with len 2 copies data[2] and data[3]; a range past the end makes
    // System.arraycopy throw.
    byte[] ret = new byte[len];
    System.arraycopy(data,((int) pos) - 1,ret,0,len);
    return ret;
  }

  /**
   * {@inheritDoc}
   */
  public InputStream getBinaryStream() {
    return new ByteArrayInputStream(data);
  }

  /**
   * {@inheritDoc}
   */
  public long position(byte[] pattern, long start) {
    if (pattern == null) {
      return -1;
    }
    long loblength = data.length;
    int patternlength = pattern.length;
    // Returns early when the pattern cannot fit between start and the end of the data.
    if ((start - 1 + patternlength) > loblength) {
      return -1;
    }
    int dataIndex = (int) start - 1;
    int matchIndex = 0;
    // Keeps going only while the remaining data can still hold the unmatched rest of the pattern.
    while ((dataIndex + patternlength - matchIndex) <= loblength) {
      if (data[dataIndex++] == pattern[matchIndex]) {
        matchIndex++;
        if (matchIndex == patternlength) {
          // dataIndex is one past the last matched byte, so this gives the 1-based start; for data
          // "xabc", pattern "ab" and start 1, the match ends with dataIndex 3, giving 3-2+1=2.
          return dataIndex - patternlength + 1;
        }
      } else {
        // After a partial match fails, this steps back so the search resumes one byte after the
        // point where that partial match began.
        dataIndex -= matchIndex;
        matchIndex = 0;
      }
    }
    return -1;
  }

  /**
   * {@inheritDoc}
   */
  public long position(Blob pattern, long start) throws SQLException {
   // The whole pattern blob is read into a byte array first.
   return position(pattern.getBytes(1L, (int)pattern.length()), start);
  }

  /**
   * {@inheritDoc}
   */
  public int setBytes(long pos, byte[] bytes) throws SQLException {
    return setBytes(pos, bytes, 0, bytes.length);
  }

  /**
   * {@inheritDoc}
   */
  public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
    if (!writable) {
      throw notWritableError();
    }
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      int oldLength = data.length;

      // The new contents are built in three parts: the old bytes before pos, the new bytes, and
      // then any old bytes after the written range.
      if ((pos - 1) < oldLength) {
        if (pos != 1) {
          bos.write(data, 0, (int) pos -1);
        }
      }else{
        bos.write(data);
        int append = (int)pos - oldLength - 1;
        if(append > 0){
          bos.write(new byte[append]);
        }
      }
      bos.write(bytes, offset, len);
      // restart is the 0-based index just after the written range; for example, pos 2 with len 3
      // gives 4, so old bytes from index 4 onward are kept.
      int restart = (int) pos + len - 1;
      if(oldLength > restart){
        bos.write(data, restart, oldLength - restart);
      }
      data = bos.toByteArray();
      return len;
    } catch (IOException e) {
      throw OraDriver.exceptionFactory.createConnectionError(null, e);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void truncate(long len) throws SQLException {
    if (!writable) {
      throw notWritableError();
    }
    // The data can only get shorter; a negative len, or one at or above the current length, leaves
    // it unchanged.
    if((data != null) && (len >= 0) && (data.length > len)){
      byte[] tmp = new byte[(int)len];
      System.arraycopy(data,0,tmp,0,(int)len);
      data = tmp;
    }
  }

  /**
   * {@inheritDoc}
   */
  public OutputStream setBinaryStream(long pos) throws SQLException {
    if (!writable) {
      throw notWritableError();
    }
    // A writable blob still does not support writing through a stream.
    throw new UnsupportedOperationException();
  }

  private static SQLException notWritableError(){
    return OraDriver.exceptionFactory.createError("A blob object coming from the database is not writeable");
  }

  public boolean equals(Object o){
    if(o instanceof Blob){
      try{
        Blob b = (Blob) o;
        // Comparing lengths first keeps the byte loop below from running past the end of test.
        if(b.length() != this.length()){
          return false;
        }
        byte[] test;
        // Another BlobImpl's array is read directly; any other Blob is copied out through
        // getBytes.
        if(o instanceof BlobImpl){
          test = ((BlobImpl) o).data;
        }else{
          test = b.getBytes(1L, (int) b.length());
        }
        for(int i=0; i< data.length; i++){
          if(data[i] != test[i]){
            return false;
          }
        }
        return true;
      }catch (SQLException e){
        return false;
      }
    }
    return false;
  }

  public int hashCode(){
    // Gives equal hashes for two BlobImpl objects that hold the same bytes, which matches equals.
    return Arrays.hashCode(data);
  }

  /**
   * {@inheritDoc}
   */
  public void free() {
    // Does not check the writable flag, so it also empties read-only blobs.
    data = new byte[0];
  }

  /**
   * {@inheritDoc}
   */
  public InputStream getBinaryStream(long pos, long length) {
    // length is cut to int, and the bounds rules are those of getBytes.
    return new ByteArrayInputStream(getBytes(pos, (int) length));
  }

}
