/*
 * Collects characters written through any Writer method in a growable char array, and on each
 * flush writes them into a Clob with setString at a running 1-based position. String and sub-array
 * writes all end up in write(char[]), which grows the array through ensureCapacity. flush moves
 * the position forward by the count that setString returns and starts a new buffer. close flushes
 * once, and after that every write or flush throws.
 */
package com.inet.ora;

import java.io.IOException;
import java.io.Writer;
import java.sql.Clob;

/////////////////////////////////////////////////////////////////////////////////
/**
 * Writer implementation to write into a Clob or NClob.
 */
public class ClobOutputWriter extends Writer {
  private Object clob;
  private long position;

  // current buffer
  private char[] buffer = new char[30000];
  // number of characters in buffer
  private int count = 0;
  // true if this writer is closed
  private boolean closed = false;

  ////////////////////////////////////////////////////////////////////////////////
  ClobOutputWriter(Object clob, long position) {
    // JDBC Clob positions start at 1, so zero or a negative start is rejected here, before any
    // write can reach setString.
    if (position < 1)
      throw new IllegalArgumentException("Invalid lob position for output writer: " + position);
    this.clob = clob;
    this.position = position;
  }

  /////////////////////////////////////////////////////////////////////////////
  public void write(String cbuf) throws IOException {
    if (cbuf == null)
      throw new NullPointerException();
    write(cbuf.toCharArray());
  }

  /////////////////////////////////////////////////////////////////////////////
  public void write(String cbuf, int offset, int len) throws IOException {
    if (cbuf == null)
      throw new NullPointerException();
    write(cbuf.toCharArray(), offset, len);
  }

  /////////////////////////////////////////////////////////////////////////////
  public void write(int c) throws IOException {
    checkNotClosed();

    ensureCapacity(1);
    buffer[count++] = (char) c;
  }

  /////////////////////////////////////////////////////////////////////////////
  public void write(char cbuf[]) throws IOException {
    checkNotClosed();

    // An empty array returns without touching the buffer, but only after the closed check, so a
    // closed writer still throws.
    if (cbuf.length == 0)
      return;

    ensureCapacity(cbuf.length);
    System.arraycopy(cbuf, 0, buffer, count, cbuf.length);
    count += cbuf.length;
  }

  /////////////////////////////////////////////////////////////////////////////
  public void write(char cbuf[], int offset, int len) throws IOException {
    checkNotClosed();

    if (cbuf.length == 0)
      return;

    // Only the offset is range-checked here; an offset plus len that runs past the array surfaces
    // from System.arraycopy as an IndexOutOfBoundsException.
    if ((offset >= cbuf.length) || (offset < 0))
      throw new IllegalArgumentException("invalid offset: " + offset);

    if (len < 0)
      throw new IllegalArgumentException("invalid len: " + len);
    else if (len == 0)
      return;

    // Copying the slice lets the whole-array write do the closed check, the growth and the append
    // in one place.
    char[] sub = new char[len];
    System.arraycopy(cbuf, offset, sub, 0, len);

    write(sub);
  }

  /////////////////////////////////////////////////////////////////////////////
  public void flush() throws IOException {
    checkNotClosed();
    if (count == 0)
      return;

    int l = 0;

    try {
      // Any failure is wrapped in an IOException to fit the Writer contract, including a
      // ClassCastException when the object is not a Clob.
      l = ((Clob) clob).setString(position, new String(buffer, 0, count));

    }
    catch (Throwable ee) {
      throw new IOException(ee);
    }

    // The next flush continues where this one ended: starting at 1, a flush of 10 characters moves
    // the position to 11.
    position += l;
    // A fresh 30000-char array replaces the buffer, so growth from a large write is not kept
    // between flushes.
    buffer = new char[30000];
    count = 0;
  }

  /////////////////////////////////////////////////////////////////////////////
  public void close() throws IOException {
    // If flush throws, closed stays false and the buffered characters remain.
    flush();
    closed = true;
  }

  /////////////////////////////////////////////////////////////////////////////
  // private methods
  /////////////////////////////////////////////////////////////////////////////
  private void checkNotClosed() throws IOException {
    if (closed)
      throw new IOException("writer is closed");
  }

  /////////////////////////////////////////////////////////////////////////////
  private void ensureCapacity(int newChars) {
    if (count + newChars > buffer.length) {
      // Growth doubles or jumps to the exact need, whichever is larger: capacity 30000, count
      // 29990 and 50 new characters give max(60000, 30040) = 60000.
      char[] tmp = new char[Math.max(2 * buffer.length, count + newChars)];
      System.arraycopy(buffer, 0, tmp, 0, buffer.length);
      buffer = tmp;
    }
  }
}
