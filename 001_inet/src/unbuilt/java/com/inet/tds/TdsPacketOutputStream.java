package com.inet.tds;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Refines a stream to write the data as TDS packets with headers.
 */
final class TdsPacketOutputStream extends OutputStream {

  private OutputStream out;

  private byte[] buffer = new byte[4096];

  /**
   * Writing starts after the 8-byte header; in pass-through mode headerLength and position are 0.
   */
  private int position = 8;

  private int packetSize = 4096;

  private int headerLength = 8;

  private TdsSession connection;

  TdsPacketInputStream reader;

  TdsPacketOutputStream(TdsSession connection, OutputStream out) {
    this.out = out;
    this.connection = connection;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.io.OutputStream#write(int)
   */
  public void write(int b) throws IOException {
    // A full buffer is sent as a non-final packet before the byte is added.
    if (position >= packetSize) {
      flushPacket( false);
    }
    buffer[position++] = (byte)b;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.io.OutputStream#write(byte[], int, int)
   */
  public void write(byte[] b, int off, int len) throws IOException {
    if (headerLength > 0) {
      // data starting with 23 at the begin of a packet switches both streams to unframed pass-through
      if (headerLength == position && b[off] == 23) {
        headerLength = 0;
        position = 0;
        reader.framed = false;
        out.write( b, off, len);
        connection.refreshStreams();
        return;
      }
      while (len > 0) {
        if (position >= packetSize) {
          flushPacket( false);
        }
        int copysize = Math.min( packetSize - position, len);
        System.arraycopy( b, off, buffer, position, copysize);
        off += copysize;
        position += copysize;
        len -= copysize;
      }
    } else {
      flushIfPending();
      out.write( b, off, len);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.io.OutputStream#flush()
   */
  public void flush() throws IOException {
    // Only pass-through mode flushes here; framed packets go out when the buffer fills or through
    // flushIfPending before the reader reads a header.
    if (headerLength == 0 && position > 0) {
      flushPacket( true);
    }
  }

  private void flushPacket(boolean finalPacket) throws IOException {
    // A packet holding only its header cannot be sent, so callers check position first.
    if (position <= headerLength) {
      throw new IOException( "Cannot flush empty packet:" + position);
    }
    if (headerLength == 8) {
      // header: packet type, final flag and packet length
      buffer[0] = 18;
      buffer[1] = (byte)(finalPacket ? 1 : 0);
      buffer[2] = (byte)(position >> 8);
      buffer[3] = (byte)(position);
    }
    out.write( buffer, 0, position);
    out.flush();
    // The next packet's data starts right after its header.
    position = headerLength;
  }

  /**
   * If a packet is not empty, flush it.
   */
  void flushIfPending() throws IOException {
    if (position > headerLength) {
      flushPacket( true);
    }
  }
}
