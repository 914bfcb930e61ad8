package com.inet.tds;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class is a filter stream used to remove the Tds Packet
 * headers from the network protocol.
 */

class TdsPacketInputStream extends InputStream {
    /** the raw input stream with the packets */
    private InputStream source;
    /** the packet output, flushed before a new packet header is read */
    private PacketWriter outStream;
    /** the count of bytes left in the current packet */
    private int packetRemaining;
    /** the packet header of the packet or sub packet */
    private byte[] header = new byte[8];
    /** Should be set to <code>false</code> if the packets in this input
     * stream does not have the packet headers */
    boolean framed = true;

    /**
     * Construct instance.
     *
     * @param source Input stream packets
     * @param outStream Output stream, needed to flush it before reading, if it
     *   is implemented by a buffered stream..
     */
    TdsPacketInputStream( InputStream source, PacketWriter outStream ) {
        this.source = source;
        this.outStream = outStream;
        // Registers itself with the writer, giving the writer a link back to this input.
        outStream.packetInput = this;
    }

    private void readPacketHeader() throws IOException {
        // Flushing first sends any buffered request before waiting on the reply.
        outStream.flushPacket();
        // End of stream before a full header sets packetRemaining to -1.
        int got = 0;
        while ( got < header.length ) {
            int r = source.read( header, got, header.length - got );
            if ( r < 0 ) {
                packetRemaining = -1;
                return;
            }
            got += r;
        }
        // Only packet types 4 and 0x12 are accepted. Anything else closes the source.
        if (header[0] != 4 && header[0] != (byte)0x12) {
            source.close();
            throw new IOException("Unknown TDS packet type: " + header[0]);
        }
        // The big-endian length in bytes 2-3 includes the 8-byte header: 0x10 0x00 gives 4096 - 8
        // = 4088 payload bytes.
        packetRemaining = ( ( header[2] & 0xff ) << 8 ) + ( header[3] & 0xff ) - 8;
    }

    /**
     * Reads one byte, reading the next packet header first if the current packet is used up.
     * @exception IOException
     * @return byte read from the stream
     */
    public int read() throws IOException {
        if (framed) {
            if ( packetRemaining <= 0 ) {
               readPacketHeader();
            }
            packetRemaining--;
        }
        return source.read();
    }

    /**
     *  read bytes from stream
     *  Read in a packet header if the remaining length left is 0
     *
     *@param  b               the buffer into which data is read
     *@param  offset        the start offset of the data
     *@param  length            the maximum number of bytes to read
     *@return                 the total number read (or -1 for end of stream)
     *@exception  IOException Description of Exception
     */
    public int read(byte b[], int offset, int length) throws IOException {
        if (framed) {
            if (packetRemaining <= 0) {
                readPacketHeader();
            }
            int n = source.read(b, offset, packetRemaining < 0 ? length : Math.min(length, packetRemaining));
            if( n >= 0 ) {
                packetRemaining -= n;
            } else {
                // After end of stream the count is reset, so the next read tries a new header.
                packetRemaining = 0;
            }
            return n;
        }
        // Unframed streams pass reads straight through.
        return source.read(b, offset, length);
    }

    /**
     *  Overwrite available, read a new header if needed, else return already read length
     * @exception IOException
     * @return The count of bytes left in the current packet.
     */
    public int available() throws IOException {
        if (framed) {
            // A new header is read only when bytes are already waiting.
            if ( packetRemaining <= 0 && source.available() > 0) {
                    readPacketHeader();
            }
            return packetRemaining;
        }
        return source.available();
    }


}
