/*
 * Holds a large value as one byte array read ahead of time and answers both the Clob and the Blob
 * calls from it, using 1-based positions. The three national type codes count two bytes per
 * character in getSubString and character searches, and in length() when unicode is set; every
 * other type counts one byte per character. All searches end in position(byte[], long), a plain
 * scan of the bytes, and charPosition converts character positions to byte positions and back
 * around it. The connection supplies the charset and the string encoding and decoding.
 */
package com.inet.tds;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;

/**
* Buffered large object value that serves as a Clob and as a Blob.
*/
class Lob implements Clob, Blob {
  private static final int TYPE_NCHAR = 0xef;
  private static final int TYPE_NTEXT = 0x63;
  private static final int TYPE_NVARCHAR = 0xe7;
  /**
   * Raw value bytes; every stream, substring and search reads this array directly.
   */
  byte[] data;
  boolean unicode;
  /**
   * TDS type code compared against the national constants above; unicode is consulted only in
   * length().
   */
  int type;
  TdsConnection connection;
  Lob(byte[] data, TdsConnection connection, boolean unicode, int type) {
    this.data = data;
    this.connection = connection;
    this.unicode = unicode;
    this.type = type;
  }

  public InputStream getAsciiStream() throws SQLException {
    return new ByteArrayInputStream(data);
  }

  public InputStream getBinaryStream() throws SQLException {
    return new ByteArrayInputStream(data);
  }

  public byte[] getBytes(long pos, int length) throws SQLException {
    byte[] returnBytes = new byte[length];
    // pos is 1-based, so pos 1 copies from index 0; a range past the end of data makes arraycopy
    // throw.
    System.arraycopy(data, (int)pos - 1, returnBytes, 0, length);
    return returnBytes;
  }

  public Reader getCharacterStream() throws SQLException {
    ByteArrayInputStream in = new ByteArrayInputStream(data);
    if (connection.useCharset) {
      try {
        // If the connection charset cannot be used, the exception is dropped and the platform
        // default charset below decodes instead.
        return new InputStreamReader(in, connection.charset);
      } catch (Throwable e) {}
    }
    return new InputStreamReader(in);
  }

  public String getSubString(long pos, int length) throws SQLException {
    switch (type) {
      case TYPE_NCHAR:
      case TYPE_NTEXT:
      case TYPE_NVARCHAR:
        // Two bytes per character, so pos 3 starts at byte offset 4.
        return connection.decodeString(data, (int)(pos - 1) * 2, length);
      default:
        try {
          if (connection.useCharset) {
            return new String(data, (int)pos - 1, length, connection.charset);
          }
        } catch (Throwable e) {}
        // With a high byte of 0, this constructor turns each byte into the char with the same low
        // eight bits; it is also the path taken when charset decoding throws.
        return new String(data, 0, (int) pos - 1, length);
    }
  }

  public long length() throws SQLException {
    if (unicode) {
      switch (type) {
        case TYPE_NCHAR:
        case TYPE_NTEXT:
        case TYPE_NVARCHAR:
          // Two bytes per character, so 10 bytes give length 5; with unicode false the byte count
          // is returned even for these types.
          return data.length / 2;
      }
    }
    return data.length;
  }

  public long position(String pattern, long start) throws SQLException {
    // we need to encode the pattern...
    return charPosition(connection.encodeString(pattern), start);
  }

  /**
   * Searches the encoded pattern. National types hold two bytes per character, so start and the
   * result are turned between character and byte positions there, and only a match that begins on
   * a character counts.
   */
  private long charPosition(byte[] pattern, long start) throws SQLException {
    switch (type) {
      case TYPE_NCHAR:
      case TYPE_NTEXT:
      case TYPE_NVARCHAR:
        // Character start 3 becomes byte position 5, the first byte of the third character; a
        // start below 1 is raised to 1.
        long found = position(pattern, Math.max(start, 1) * 2 - 1);
        // an even byte position is the second byte of a character
        while (found > 0 && found % 2 == 0) {
          found = position(pattern, found + 1);
        }
        // Byte position 5 maps back to character (5 + 1) / 2 = 3; negative results pass through
        // unchanged.
        return found < 0 ? found : (found + 1) / 2;
      default:
        return position(pattern, start);
    }
  }

  public long position(Blob pattern, long start) throws SQLException {
    if (pattern instanceof Lob) {
      return position(((Lob) pattern).data, start);
    }
    return position(pattern.getBytes(1, (int) pattern.length()), start);
  }

  public long position(Clob pattern, long start) throws SQLException {
    if (pattern instanceof Lob) {
      // Another Lob's raw bytes are searched as they are, without encoding through the connection.
      return charPosition(((Lob) pattern).data, start);
    }
    return position(pattern.getSubString(1, (int) pattern.length()), start);
  }

  public long position(byte[] pattern, long start) throws SQLException {
    byte[] a = data;
    byte[] b = pattern;
    // max is the last index where a match can still begin; a pattern longer than data makes it
    // negative, so the scan returns -1 at once.
    int max = a.length - b.length;
    long pos = start - 1;
    if (pos < 0) {
      pos = 0;
    } else if (pos >= a.length) {
      // This test comes before the empty-pattern case, so even an empty pattern is not found past
      // the last byte.
      return -1;
    }
    if (b.length == 0) {
      return pos + 1;
    }
    byte firstChar = b[0];
    // Look for first character.
    for (int i = (int) pos;; ++i) {
      // Find first character.
      while (i <= max && a[i] != firstChar) {
        i++;
      }
      // Found first character?
      if (i > max) {
        return -1;
      }
      int j = i + 1;
      int end = j + b.length - 1;
      // Compares the rest of the pattern byte by byte; j stops at the first mismatch.
      for (int k = 1; j < end && a[j] == b[k]; ++j, ++k) {
        ;
      }
      // Example: in "abcabd", pattern "abd" fails at index 2, the scan moves on and matches at
      // index 3, returning 4.
      if (j == end) {
        // Found whole pattern matched.
        return i + 1;
      }
    }
  }

}
