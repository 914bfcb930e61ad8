/*
 * Gathers bytes for a CLOB from a 1-based character offset and, when its stream is closed, writes
 * them over the CLOB's text. The CLOB is marked not writable from construction until commit
 * completes.
 */
package com.inet.ora;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;

class LobByteWriter
{

  private final long offset;
  final ByteArrayOutputStream buffer;
  private final OraClob owner;


  LobByteWriter(OraClob owner, long offset)
  {
    this.owner = owner;
    this.offset = offset;
    this.buffer = new LobByteStream(this);

    owner.writable = false;
  }


  final void commit() throws IOException
  {
    StringWriter writer = new StringWriter(this.owner.content.length());
    // The offset is 1-based, so offset 1 keeps no prefix.
    writer.write(this.owner.content.substring(0, (int)this.offset - 1));

    // The bytes are decoded one byte per character with ISO-8859-1.
    InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(this.buffer.toByteArray()), "ISO-8859-1");
    StreamCopier copier = new StreamCopier(isr, writer);
    long wrote = copier.copyAll();

    // write the rest
    if (this.offset - 1 + wrote < this.owner.content.length())
    {
      writer.write(this.owner.content.substring((int)(this.offset - 1 + wrote), this.owner.content.length()));
    }

    this.owner.content = new OraStringBuffer(writer.toString());
    this.owner.lobStream = null;
    // If commit throws before this point, the CLOB stays not writable.
    this.owner.writable = true;
  }


}
