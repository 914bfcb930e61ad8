/*
 * Holds a blob's bytes in one in-memory array and implements java.sql.Blob over it. The
 * constructors fill the array from nothing, from a given array or by reading a stream. Only the
 * no-argument constructor makes the blob writable, so setBytes, truncate and setBinaryStream throw
 * an SQLException on blobs built from bytes or from a stream. Positions are 1-based as JDBC
 * requires, and each write replaces data with a newly built array rather than editing it in place.
 */
package com.inet.tds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

public abstract class BaseBlob implements Blob {
   /**
    * Starts empty so length and reads work on a blob that was never filled; the byte-array
    * constructor also keeps it empty when handed null.
    */
   protected byte[] data = new byte[0];
   private boolean writable = false;

   BaseBlob() {
      this.writable = true;
   }

   /**
    * Keeps the caller's array itself rather than a copy, and leaves the blob read-only.
    */
   BaseBlob(byte[] data) {
      if (data != null) {
         this.data = data;
      }

   }

   /**
    * Reads up to length bytes from source and stops early when a read returns zero or less, so a
    * short stream gives a shorter blob; the buffer is sized from length narrowed to int.
    */
   BaseBlob(InputStream source, long length) throws IOException {
      byte[] buffer = new byte[(int)length];
      ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);

      int read;
      do {
         if ((read = source.read(buffer, 0, (int)length)) <= 0) {
            this.data = out.toByteArray();
            return;
         }

         // Each read asks only for what remains, e.g. length 10 with a first read of 6 leaves
         // 4, so at most 4 more bytes are read and kept.
         if ((long)read > length) {
            out.write(buffer, 0, (int)length);
         } else {
            out.write(buffer, 0, read);
         }

         length -= (long)read;
      } while(length > 0L);

      this.data = out.toByteArray();
   }

   public long length() {
      return (long)this.data.length;
   }

   /**
    * pos is 1-based: pos 1 copies from index 0, so getBytes(2, 3) on five bytes returns the bytes
    * at indexes 1 to 3; a range past the end makes System.arraycopy throw.
    */
   public byte[] getBytes(long pos, int length) {
      byte[] result = new byte[length];
      System.arraycopy(this.data, (int)pos - 1, result, 0, length);
      return result;
   }

   public InputStream getBinaryStream() {
      return new ByteArrayInputStream(this.data);
   }

   /**
    * Simple scan returning the 1-based start of the first match at or after start, or -1. E.g.
    * data {1,2,3}, pattern {2,3}, start 1: byte 1 fails, then 2 and 3 match, and it returns 3 - 2
    * + 1 = 2.
    */
   public long position(byte[] pattern, long start) {
      if (pattern == null) {
         return -1L;
      } else {
         long dataLength = (long)this.data.length;
         int patternLength = pattern.length;
         if (start - 1L + (long)patternLength > dataLength) {
            return -1L;
         } else {
            int index = (int)start - 1;
            int matched = 0;

            // Stops once the bytes left cannot complete the current attempt.
            while((long)(index + patternLength - matched) <= dataLength) {
               if (this.data[index++] != pattern[matched]) {
                  // resume one byte after the start of the failed attempt
                  index -= matched;
                  matched = 0;
               } else if (++matched == patternLength) {
                  return (long)(index - patternLength + 1);
               }
            }

            return -1L;
         }
      }
   }

   /**
    * Reads the whole pattern blob into an array and searches with the byte form.
    */
   public long position(Blob pattern, long start) throws SQLException {
      return this.position(pattern.getBytes(1L, (int)pattern.length()), start);
   }

   public int setBytes(long pos, byte[] bytes) throws SQLException {
      return this.setBytes(pos, bytes, 0, bytes.length);
   }

   public int setBytes(long pos, byte[] bytes, int offset, int length) throws SQLException {
      if (!this.writable) {
         throw notWritableError();
      } else {
         try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int oldLength = this.data.length;
            // When pos falls inside the data, the bytes before it are kept; when pos is past the
            // end, all data is kept and padded with zeros, e.g. 5 bytes and pos 7 add one zero
            // byte so the new bytes start at index 6.
            if (pos - 1L < (long)oldLength) {
               if (pos != 1L) {
                  out.write(this.data, 0, (int)pos - 1);
               }
            } else {
               out.write(this.data);
               int gap;
               if ((gap = (int)pos - oldLength - 1) > 0) {
                  out.write(new byte[gap]);
               }
            }

            out.write(bytes, offset, length);
            // end is the 0-based index just after the written bytes; any old bytes from there on
            // follow them unchanged.
            int end = (int)pos + length - 1;
            if (oldLength > end) {
               out.write(this.data, end, oldLength - end);
            }

            this.data = out.toByteArray();
            // Returns the count written. E.g. 5 bytes with pos 4 and
            // length 4 gives 7 bytes and returns 4.
            return length;
         } catch (IOException e) {
            throw TdsDriver.factory.createException(null, e);
         }
      }
   }

   /**
    * Only shrinks: a length that is negative or not below the current size leaves the data as it
    * is.
    */
   public void truncate(long length) throws SQLException {
      if (!this.writable) {
         throw notWritableError();
      } else {
         if (this.data != null && length >= 0L && (long)this.data.length > length) {
            byte[] truncated;
            System.arraycopy(this.data, 0, truncated = new byte[(int)length], 0, (int)length);
            this.data = truncated;
         }

      }
   }

   public OutputStream setBinaryStream(long pos) throws SQLException {
      if (!this.writable) {
         throw notWritableError();
      } else {
         throw new UnsupportedOperationException();
      }
   }

   private static SQLException notWritableError() {
      return TdsDriver.factory.createException(null, "A blob object coming from the database is not writeable", "S1000");
   }

   /**
    * Equal to any Blob with the same length and bytes; a BaseBlob's array is read directly, any
    * other Blob through getBytes, and an SQLException from that counts as not equal.
    */
   public boolean equals(Object other) {
      if (!(other instanceof Blob)) {
         return false;
      } else {
         try {
            Blob blob;
            if ((blob = (Blob)other).length() != this.length()) {
               return false;
            } else {
               byte[] otherData;
               if (other instanceof BaseBlob) {
                  otherData = ((BaseBlob)other).data;
               } else {
                  otherData = blob.getBytes(1L, (int)blob.length());
               }

               for(int i = 0; i < this.data.length; ++i) {
                  if (this.data[i] != otherData[i]) {
                     return false;
                  }
               }

               return true;
            }
         } catch (SQLException e) {
            return false;
         }
      }
   }
}
