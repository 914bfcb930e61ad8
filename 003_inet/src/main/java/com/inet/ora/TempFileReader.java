package com.inet.ora;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Buffers the characters of a reader in a temporary UTF-8 file and reads them back from there.
 */

class TempFileReader extends InputStreamReader
{

  private final File file;
  private final int length;


  static TempFileReader fromReader(Reader in) throws IOException
  {
    File file = File.createTempFile("ora", null);
    file.deleteOnExit();

    OutputStream out = new FileOutputStream(file);

    // Written and read back as UTF8; both sides must use the same encoding.
    Writer writer = new OutputStreamWriter(out, "UTF8");
    StreamCopier stream = new StreamCopier(in, writer);

    // The count is in characters, not file bytes: "é" counts 1 though it takes 2 bytes in UTF-8.
    // The source reader is closed here.
    long length = stream.copyAndClose();

    // The int cast loses nothing, since copyChars already counts in an int.
    return new TempFileReader(file, (int)length);
  }


  private TempFileReader(File file, int length) throws FileNotFoundException, UnsupportedEncodingException
  {
    super(new FileInputStream(file), "UTF8");
    this.file = file;
    this.length = length;
  }


  final int getLength()
  {
    return this.length;
  }


  private void deleteFile()
  {
    this.file.delete();
  }


  public void close() throws IOException
  {
    try
    {
      super.close();
    }
    finally
    {
      deleteFile();
    }
  }


  /**
   * Delegates to the underlying reader.
   *
   * @return the read character or -1
   * @throws IOException if character are encoding is not valid, or stream was closed
   */
  public int read() throws IOException
  {
    return super.read();
  }


  /**
   * Delegates to the underlying reader.
   *
   * @param cbuf the character buffer to fill
   * @return the read character length
   * @throws IOException if character are encoding is not valid, or stream was closed
   */
  public int read(char[] cbuf) throws IOException
  {
    return super.read(cbuf);
  }


  /**
   * Delegates to the underlying reader.
   *
   * @param cbuf the character buffer to fill
   * @param offset 0 based offset
   * @param length the length to fill
   * @return the read character length
   * @throws IOException if character are encoding is not valid, or stream was closed
   */
  public int read(char[] cbuf, int offset, int length) throws IOException
  {
    return super.read(cbuf, offset, length);
  }
}
