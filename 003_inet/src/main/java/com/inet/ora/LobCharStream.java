/*
 * Character buffer whose close hands the collected text to the owning writer's commit.
 */
package com.inet.ora;

import java.io.IOException;
import java.io.StringWriter;

class LobCharStream extends StringWriter
{

  private final LobCharWriter owner;


  LobCharStream(LobCharWriter owner)
  {
    this.owner = owner;
  }


  public void close() throws IOException
  {
    super.close();
    this.owner.commit();
  }


}
