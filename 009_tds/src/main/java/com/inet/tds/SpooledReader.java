/*
 * Copies the whole content of a reader into a temporary file written as UTF-8, then reads it back
 * through the same charset. The count returned by the copier is kept as the length, and the file
 * is deleted on close.
 */
package com.inet.tds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * A reader over a temporary UTF-8 file that holds the spooled content of another reader.
 */

/* package */ class SpooledReader extends InputStreamReader {

  private final File file;
  private final int length;

  /**
   * The copier writes and closes the file before the constructor opens it, so reading starts on
   * the complete content; its long count is cast to int.
   */
  static SpooledReader spool(final Reader reader) throws IOException {
    File tmpFile = File.createTempFile("tds", null);
    tmpFile.deleteOnExit();
    FileOutputStream fos = new FileOutputStream(tmpFile);
    OutputStreamWriter u8Writer = new OutputStreamWriter(fos, "UTF8");
    StreamCopier spooler = new StreamCopier(reader, u8Writer);
    long len = spooler.copyAndClose();
    return new SpooledReader(tmpFile, (int) len);
  }

  private SpooledReader(final File file, final int length) throws FileNotFoundException, UnsupportedEncodingException {
    super(new FileInputStream(file), "UTF8");
    this.file = file;
    this.length = length;
  }

  final int getLength() {
    return length;
  }

  private void deleteFile() {
    file.delete();
  }

  /**
   * The stream is closed first so the file is released before it is deleted; deleteOnExit in spool
   * still covers a reader that is never closed.
   */
  public void close() throws IOException {
    super.close();
    deleteFile();
  }

  public int read() throws IOException {
    return super.read();
  }

  public int read(char[] cbuf) throws IOException {
    return super.read(cbuf);
  }

  public int read(char[] cbuf, int off, int len) throws IOException {
    return super.read(cbuf, off, len);
  }

}
