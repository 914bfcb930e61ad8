/*
 * Copies an input stream fully into a temporary file and returns a stream over that file. The file
 * is deleted in finalize, or at JVM exit.
 */
package com.inet.ora;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class TempFileInputStream extends FileInputStream
{

  private File file;


  static InputStream fromStream(InputStream in) throws IOException
  {
    File file = File.createTempFile("ora", null);
    file.deleteOnExit();

    OutputStream out = new FileOutputStream(file);

    StreamCopier stream = new StreamCopier(in, out);
    // copyAndClose closes both the source stream and the file output.
    stream.copyAndClose();

    return new TempFileInputStream(file);
  }


  private TempFileInputStream(File file) throws FileNotFoundException
  {
    super(file);
    this.file = file;
  }


  protected void finalize() throws Throwable
  {
    super.finalize();
    this.file.delete();
  }


}
