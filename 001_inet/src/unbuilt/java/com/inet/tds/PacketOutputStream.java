package com.inet.tds;

import java.io.IOException;
import java.io.OutputStream;

/**  JDBC Streams control the flow through TDS Packets */

public class PacketOutputStream extends OutputStream{
  
  private OutputStream out;
  
  private byte buffer[] = new byte[4096];
    
  /**
   * Starts past the 8 header bytes, which flushPacket fills in just before sending.
   */
  private int bufferCount = 8;
  
  private int bufferLimit  = buffer.length;
  
  private int headerSize = 8;
  
  private TdsProtocol protocol;
  
  PacketInputStream packetState;
  
  /** Creates new PacketOutputStream
   */
  PacketOutputStream(TdsProtocol protocol, OutputStream out) {
    this.out = out;
    this.protocol = protocol;
  }
  
  /** write to buffer and flush if buffer is full */
  public void write(int b) throws IOException {
    if(bufferCount >= bufferLimit) flushPacket(false);
    buffer[bufferCount++] = (byte)b;
  }
  
  /** write to buffer and flush if buffer is full */
  public void write(byte[] bytes,int off,int len) throws IOException {
    if(headerSize > 0) {
      // data of type 23 at the start of an empty packet switches to writing without packet headers
      if(headerSize == bufferCount && bytes[off] == 23) {
        // From here on headerSize stays 0, so array writes bypass the buffer; single bytes are
        // still buffered until flush.
        headerSize = 0;
        bufferCount = 0;
        packetState.trackPackets = false;
        out.write(bytes,off,len);
        protocol.startRawMode();
        return;
      }
      while(len > 0 ) {
        if(bufferCount >= bufferLimit) flushPacket(false);
        
        int toCopy = Math.min(bufferLimit-bufferCount,len);
        System.arraycopy(bytes,off,buffer,bufferCount,toCopy);
        
        off += toCopy;
        len -= toCopy;
        bufferCount += toCopy;
      }
    } else out.write(bytes,off,len);
  }
  
  /** flush the current buffer */
  public void flush() throws IOException {
    if(headerSize == 0 && bufferCount > 0) {
      flushPacket(true);
    }
  }
  
  /** flush the remaining content of the packet
   */
  private void flushPacket(boolean last) throws IOException {
    if(bufferCount <= headerSize)
      throw new IOException("Cannot flush empty packet:"+bufferCount);
    
    if(headerSize == 8) {
      buffer[0] = 18;
      buffer[1] = (byte)(last ? 0x01 : 0);
      // Bytes 2 and 3 carry the packet length including the 8 header bytes, high byte first; a
      // full 4096-byte buffer gives 0x10 and 0x00.
      buffer[2] = (byte)(bufferCount >> 8);
      buffer[3] = (byte)(bufferCount);
    }
    out.write(buffer,0,bufferCount);
    out.flush();
    // Resetting to headerSize keeps the header slots free for the next packet.
    bufferCount = headerSize;
  }
  
  /** flush the remaining content of the packet
   */
  void finishPacket() throws IOException {
    if(bufferCount > headerSize) {
      flushPacket(true);
    }
  }
}
