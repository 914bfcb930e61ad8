package com.inet.tds;

import java.io.IOException;
import java.io.InputStream;

/**
 * A filter stream that reads the TDS data from TDS packet stream to a
 * stream without buffering the data.
 */

public class PacketInputStream extends InputStream
{
  /** the underlying Input stream */
  private InputStream in;

  private PacketOutputStream packets;

  /** the packet header buffer */
  private byte[] header=new byte[8];

  /**
   * the number of remaining bytes in the packet ( with the packet header
   * excluded)
   */
  private int remaining;

  /** if true then hides the tds packet headers */
  boolean trackPackets=true;

  PacketInputStream(InputStream in,PacketOutputStream packets)
  {
    this.in=in;
    this.packets=packets;
    // Registers this stream as the packet state of the output stream, linking the two both ways.
    packets.packetState=this;
  }

  /**
   * Reads the header of the next TDS packet
   * 
   * @throws IOException
   */
  private void readPacketHeader() throws IOException
  {
    // Any pending outgoing packet is finished before the next response header is read.
    packets.endPacket();

    // failed to read the header due to eof so set -1 as remaining
    int got=0;
    while(got<header.length)
    {
      int r=in.read(header,got,header.length-got);
      if(r<0)
      {
        remaining=-1;
        return;
      }
      got+=r;
    }

    // check the packet type
    if(header[0]!=0x04) // Tabular result
    {
      in.close();
      throw new IOException("Unknown TDS packet type: "+header[0]);
    }
    // Bytes 2 and 3 hold the big-endian packet length, header included. A length of 0x0100 (256)
    // leaves 248 payload bytes.
    remaining=((header[2]&0xFF)<<8)+(header[3]&0xFF)-8;
  }

  /**
   * Reads a single byte from the data packet leaving the tds packet data.
   */
  public int read() throws IOException
  {
    // With trackPackets false, headers are not consumed and bytes pass straight through.
    if(trackPackets)
    {
      if(remaining<=0)
        readPacketHeader();
      remaining--;
    }
    return in.read();
  }

  /**
   * Reads the bytes from the data packet leaving the tds packet data.
   */
  public int read(byte[] buf,int from,int len) throws IOException
  {
    if(trackPackets)
    {
      if(remaining<=0)
        readPacketHeader();

      int ret=in.read(buf,from,remaining>0?Math.min(len,remaining):len);

      // End of stream sets remaining to 0, so the next read tries a new header.
      if(ret>=0)
        remaining-=ret;
      else
        remaining=0;
      return ret;
    }
    else
      return in.read(buf,from,len);

  } // end read(byte[],int,int)

  /**
   * Reports the number of byte remaining in the current tds packet if the
   * stream has not been closed by the receiver.
   */
  public int available() throws IOException
  {
    if(trackPackets)
    {
      if(remaining<=0)
      {
        // A header is read only when bytes are already waiting, so available does not block for
        // one.
        if(in.available()>0)
          readPacketHeader();
      }
      return remaining;
    }
    else
      return in.available();
  }

}
