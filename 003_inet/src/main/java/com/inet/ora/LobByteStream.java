/*
 * Byte buffer whose close hands the collected bytes to the owning writer's commit.
 */
package com.inet.ora;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class LobByteStream extends ByteArrayOutputStream
{

  private final LobByteWriter owner;


  LobByteStream(LobByteWriter owner)
  {
    this.owner = owner;
  }


  public void close() throws IOException
  {
    super.close();
    this.owner.commit();
  }


}
