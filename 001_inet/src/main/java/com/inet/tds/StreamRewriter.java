/*
 * Applies bytes written to a ClobOutputStream onto an AbstractClob's text, starting at a 1-based
 * position. The constructor marks the holder as not writable, and rewrite() builds the new text
 * and sets writable back, so rewrite() must be called once writing ends.
 */
package com.inet.tds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;

final class StreamRewriter {
   final ByteArrayOutputStream output;
   private final AbstractClob holder;
   private final long offset;

   StreamRewriter(AbstractClob holder, long offset) {
      this.holder = holder;
      this.offset = offset;
      this.output = new ClobOutputStream(this);
      holder.writable = false;
   }

   final void rewrite() throws IOException {
      StringWriter writer = new StringWriter(this.holder.buffer.length());
      writer.write(this.holder.buffer.substring(0, (int)this.offset - 1));
      // The written bytes are decoded with the platform default charset.
      InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(this.output.toByteArray()));
      StreamCopier copier = new StreamCopier(reader, writer);
      // Example: with text abcdef, offset 3 and written XY, this keeps ab, appends XY (copied 2),
      // and since 2 + 2 < 6 appends ef, giving abXYef.
      long copied = copier.copy();
      // keep the part of the old content that lies behind the written range
      if(this.offset - 1L + copied < this.holder.buffer.length()) {
         writer.write(this.holder.buffer.substring((int)(this.offset - 1L + copied), this.holder.buffer.length()));
      }

      this.holder.buffer = new SqlBuilder(writer.toString());
      this.holder.streamTarget = null;
      this.holder.writable = true;
   }
}
