package com.inet.tds;

import java.io.IOException;
import java.io.InputStream;

/**
 * Refines a stream to skip the TDS packet headers.
 */
final class TdsPacketInputStream extends InputStream {

  private InputStream in;

  /**
   * Payload bytes left in the current packet; zero or less makes the next read fetch a header, and
   * -1 marks the end of the stream before a full header.
   */
  private int remaining;

  private byte[] header = new byte[8];

  private TdsPacketOutputStream out;

  /**
   * Constructs an TdsPacketInputStream.
   * 
   * @param in input stream
   * @param out packet output stream. The reader will flush this stream when reading a new packet header.
   */
  TdsPacketInputStream(InputStream in, TdsPacketOutputStream out) {
    this.in = in;
    this.out = out;
    // The output stream clears framed on this reader when it switches to pass-through.
    out.reader = this;
  }

  /** Whether the data is read as TDS packets with headers. */
  boolean framed = true;

  /**
   * Reads a new packet header, skipping the end of the current packet
   */
  private void readPacketHeader() throws IOException {
    // Buffered output is sent before waiting for the header, so a request still held in the buffer
    // cannot leave both sides waiting.
    out.flushIfPending();
    int count = 0;
    while (count < header.length) {
      int n = in.read( header, count, header.length - count);
      if (n < 0) {
        remaining = -1;
        return;
      }
      count += n;
    }
    if (header[0] != 0x04 && header[0] != 0x12) {
      // unknown packet type: report the header and the rest of the available bytes in hex
      StringBuffer hexAndChar = new StringBuffer( "Unknown TDS packet type: " + header[0] + " (" + Integer.toHexString( header[0]) + ")\r\n");
      for (int i = 0; i < header.length; i++) {
        // Negative bytes keep only their last two hex digits, e.g. -1 gives "ff".
        String hex = "00" + Integer.toHexString( header[i]);
        hexAndChar.append( ' ').append( hex.substring( hex.length() - 2));
      }
      hexAndChar.append( "\r\n");
      int available;
      // The dump stops at the first zero byte or when no more bytes are available.
      while (in.available() > 0 && (available = in.read()) > 0) {
        String hex = "00" + Integer.toHexString( available);
        hexAndChar.append( ' ').append( hex.substring( hex.length() - 2));
      }
      in.close();
      throw new IOException( hexAndChar.toString());
    }
    // Bytes 2 and 3 hold the big-endian packet length including the 8-byte header, e.g. 0x10 0x00
    // gives 4096 - 8 = 4088 payload bytes.
    remaining = ((header[2] & 0xFF) << 8) + (header[3] & 0xFF) - 8;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.io.InputStream#read()
   */
  public int read() throws IOException {
    if (framed) {
      if (remaining <= 0) {
        readPacketHeader();
      }
      remaining--;
    }
    return in.read();
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.io.InputStream#read(byte[], int, int)
   */
  public int read(byte[] buf, int off, int len) throws IOException {
    if (framed) {
      if (remaining <= 0) {
        readPacketHeader();
      }
      if (remaining < 0) {
        return -1;
      }
      // A read never crosses a packet boundary, so header bytes are never returned as data, and
      // fewer than len bytes may be returned.
      int buflen = Math.min( remaining, len);
      int read = in.read( buf, off, buflen);
      if (read >= 0) {
        remaining -= read;
      }
      return read;
    }
    return in.read( buf, off, len);
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.io.InputStream#available()
   */
  public int available() throws IOException {
    if (framed) {
      // A new header is only read when bytes are already available, so available() does not block.
      if (remaining <= 0 && in.available() > 0) {
        readPacketHeader();
      }
      return remaining;
    }
    return in.available();
  }
}
