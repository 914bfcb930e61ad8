/*
 * Gathers characters for a CLOB from a 1-based offset and, on close of its stream, writes them
 * over the CLOB's text, keeping the CLOB not writable until then.
 */
package com.inet.ora;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

class LobCharWriter
{

  private final long offset;
  final StringWriter buffer;
  private final OraClob owner;


  LobCharWriter(OraClob owner, long offset)
  {
    this.owner = owner;
    this.offset = offset;
    this.buffer = new LobCharStream(this);

    owner.writable = false;
  }


  final void commit() throws IOException
  {
    StringWriter writer = new StringWriter(this.owner.content.length());
    // An offset larger than the content length plus one makes substring throw
    // StringIndexOutOfBoundsException.
    writer.write(this.owner.content.substring(0, (int)this.offset - 1));

    StringReader sr = new StringReader(this.buffer.toString());
    StreamCopier copier = new StreamCopier(sr, writer);
    long wrote = copier.copyAll();

    // write the rest
    if (this.offset - 1 + wrote < this.owner.content.length())
    {
      // For "abcdef", offset 3 and "XY", the result is "abXYef"; writing past the end drops the
      // old tail.
      writer.write(this.owner.content.substring((int)(this.offset - 1 + wrote), this.owner.content.length()));
    }

    this.owner.content = new OraStringBuffer(writer.toString());
    this.owner.lobStream = null;
    this.owner.writable = true;
  }


}
