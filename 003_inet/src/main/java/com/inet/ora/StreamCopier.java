package com.inet.ora;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * A helper class to copy bytes or characters from an input to an output.
 */

public class StreamCopier
{

  private InputStream input = null;
  private OutputStream output = null;

  private Reader reader = null;
  private Writer writer = null;


  /**
   * Creates a new instance that reads and write internal as characters.
   *
   * @param reader the reader to read the characters from
   * @param writer the writer to write the characters too
   * @throws IllegalArgumentException if the reader or the writer is null
   */
  public StreamCopier(Reader reader, Writer writer)
  {
    this.reader = reader;
    this.writer = writer;

    if (reader != null && writer != null)
    {
      return;
    }

    throw new IllegalArgumentException("The passed Reader/Writer was null");
  }


  /**
   * Creates a new instance that reads and writes internal as bytes.
   *
   * @param input the stream to read bytes from
   * @param output the stream to write bytes to
   * @throws IllegalArgumentException if the input or the output is null
   */
  public StreamCopier(InputStream input, OutputStream output)
  {
    this.input = input;
    this.output = output;

    if (this.input != null && this.output != null)
    {
      return;
    }

    throw new IllegalArgumentException("The passed InputStream/OutputStream was null");
  }


  /**
   * Copies all elements until the end of the input.
   *
   * @return the number of read elements (bytes or characters)
   * @throws IOException if a read error occurs
   */
  public final long copyAll() throws IOException
  {
    return copy(-1L);
  }


  /**
   * Copies up to the given number of elements (bytes or characters). Copying stops at the end of the input,
   * when reads have returned zero elements ten more times, or when the thread is interrupted while it waits
   * after an empty read; the interrupt status is then kept.
   *
   * @param length the length or -1L for all elements
   * @return the number of copied elements (bytes or characters)
   * @throws IOException if a read or write error occurs
   */
  public final long copy(long length) throws IOException
  {
    // The byte path is used when constructed with streams, the char path otherwise.
    if (this.input != null)
    {
      return copyBytes(length);
    }

    return copyChars(length);
  }


  private long copyBytes(long length) throws IOException
  {
    // -1 means no limit and is treated as Long.MAX_VALUE.
    if (length == -1L)
    {
      length = Long.MAX_VALUE;
    }

    int count = 0; // does not support more than Integer.MAX_VALUE in one call
    int timeout = 10; // number of empty reads that are still tolerated

    byte[] buffer = new byte[3 * 1024];
    do
    {
      // The buffer shrinks to the remaining length, so no more than requested is read. copy(5000)
      // reads up to 3072, then up to 1928.
      if (length < buffer.length)
      {
        buffer = new byte[(int)length];
      }

      int read = this.input.read(buffer);

      switch (read)
      {
        case -1: // end of stream
          return count;

        // Zero-length reads are retried 10 times with a 10 ms sleep. The budget is not reset after
        // data, so the eleventh empty read in one call ends the copy.
        case 0:
          if (timeout == 0)
          {
            return count;
          }

          try
          {
            Thread.sleep(10);
          }
          catch (InterruptedException intr)
          {
            Thread.currentThread().interrupt();
            return count;
          }

          --timeout;
          break;

        default:
          count += read;
          this.output.write(buffer, 0, read);
          length -= read;
      }
    }
    while (length != 0L);

    return count;
  }


  private long copyChars(long length) throws IOException
  {
    if (length == -1L)
    {
      length = Long.MAX_VALUE;
    }

    int count = 0; // does not support more than Integer.MAX_VALUE in one call
    int timeout = 10; // number of empty reads that are still tolerated

    char[] buffer = new char[3 * 1024];
    do
    {
      if (length < buffer.length)
      {
        buffer = new char[(int)length];
      }

      int read;

      // 0XFFFFFFFF is -1; only real counts are added before the switch.
      if ((read = this.reader.read(buffer)) != (0XFFFFFFFF))
      {
        count += read;
      }

      switch (read)
      {
        case -1: // end of stream
          return count;

        case 0:
          if (timeout == 0)
          {
            return count;
          }

          try
          {
            Thread.sleep(10);
          }
          catch (InterruptedException intr)
          {
            Thread.currentThread().interrupt();
            return count;
          }

          --timeout;
          break;

        default:
          this.writer.write(buffer, 0, read);
          length -= read;
      }
    }
    while (length != 0L);

    return count;
  }


  /**
   * Copies all elements until the end of the input and closes
   * the input and the output.
   *
   * @return the number of copied elements
   * @throws IOException if reading, writing or closing fails
   * @see #copyAll()
   */
  public final long copyAndClose() throws IOException
  {
    // Both sides are closed, including the caller's input or reader; nothing is closed if the copy
    // throws.
    long length = copy(-1L);

    if (this.input != null)
    {
      this.input.close();
      this.output.close();
    }
    else
    {
      this.reader.close();
      this.writer.close();
    }

    return length;
  }


}
