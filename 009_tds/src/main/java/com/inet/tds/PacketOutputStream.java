/*
 * Buffers written bytes into packets with an 8-byte header holding the TdsConnection.tokenPreLogin
 * value, a status byte (1 when complete, else 0) and a big-endian length, and sends each packet to
 * target when full or at endPacket. When a write array starts with byte value 23 right after an
 * empty header, the stream switches to pass-through: the header size drops to 0, packet tracking
 * on packetState is turned off, that array goes straight to target and the socket streams are
 * reconnected. Later array writes end any buffered packet and go to target unbuffered.
 */
package com.inet.tds;

import java.io.IOException;
import java.io.OutputStream;

class PacketOutputStream extends OutputStream
{
	private byte[] packetBuffer;
	private int bufferPos; // index of next write in buffer, i.e. data fill
							// level
	private int bufferLimit; // limit, i.e. a kind of cached buffer size
	private OutputStream target;
	PacketInputStream packetState;
	private int headerSize;
	private TdsSocket flusher;

	PacketOutputStream(TdsSocket flusher, OutputStream target)
	{
		packetBuffer = new byte[0x1000];
		// Writing starts after the 8 header bytes, which flushPacket fills in.
		bufferPos = 8;
		bufferLimit = packetBuffer.length;
		headerSize = 8;
		this.target = target;
		this.flusher = flusher;
	}

	public void write(int b) throws IOException
	{
		if (bufferPos >= bufferLimit)
			flushPacket(false);
		packetBuffer[bufferPos++] = (byte) b;
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		if (headerSize > 0)
		{
			if (headerSize == bufferPos && b[off] == 23)
			{
				headerSize = 0;
				bufferPos = 0;
				packetState.trackPackets = false;
				target.write(b, off, len);
				flusher.reconnectStreams();
			} else
			{
				while (len > 0)
				{
					if (bufferPos >= bufferLimit)
						flushPacket(false);
					int cplen = Math.min(bufferLimit - bufferPos, len);
					System.arraycopy(b, off, packetBuffer, bufferPos, cplen);
					off += cplen;
					bufferPos += cplen;
					len -= cplen;
				}
			}
		} else
		{
			endPacket();
			target.write(b, off, len);
			return;
		}
	}

	public void flush() throws IOException
	{
		if (headerSize == 0 && bufferPos > 0)
			flushPacket(true);
	}

	private void flushPacket(boolean complete) throws IOException
	{
		// A packet with no data beyond the header is refused.
		if (bufferPos <= headerSize)
			throw new IOException(new StringBuffer("Cannot flush empty packet:").append(bufferPos).toString());
		if (headerSize == 8)
		{
			packetBuffer[0] = TdsConnection.tokenPreLogin;
			packetBuffer[1] = (byte) (complete ? 1 : 0);
			// The length includes the header: bufferPos 300 writes bytes 0x01 and 0x2C.
			packetBuffer[2] = (byte) (bufferPos >> 8);
			packetBuffer[3] = (byte) bufferPos;
		}
		target.write(packetBuffer, 0, bufferPos);
		target.flush();
		// Resets to just after the header, ready for the next packet.
		bufferPos = headerSize;
	}

	final void endPacket() throws IOException
	{
		if (bufferPos > headerSize)
			flushPacket(true);
	}
}
