/*
 * Buffers a stream in a temporary file and reads it back. wrap() copies the whole input into a new
 * tds-prefixed file, closing both streams, and returns a stream over that file. The file is
 * deleted on finalization or at JVM exit.
 */
package com.inet.tds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class TempFileInputStream extends FileInputStream {
   private final File tempFile;

   static InputStream wrap(InputStream stream) throws IOException {
      File file = File.createTempFile("tds", null);
      file.deleteOnExit();
      FileOutputStream out = new FileOutputStream(file);
      StreamCopier copier = new StreamCopier(stream, out);
      copier.copyAndClose();
      return new TempFileInputStream(file);
   }

   private TempFileInputStream(File file) throws FileNotFoundException {
      super(file);
      this.tempFile = file;
   }

   protected final void finalize() throws IOException {
      super.finalize();
      this.tempFile.delete();
   }
}
