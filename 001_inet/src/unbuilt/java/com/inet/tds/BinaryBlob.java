package com.inet.tds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Common base class for Blob implementations backed by a byte array.
 */
public abstract class BinaryBlob implements Blob {
	protected byte[] data = new byte[0];
	protected boolean writable = false;
	
	/**
	 * Only the no-argument constructor makes a writable blob. Blobs built from an array or a
	 * stream keep writable false, so setBytes, truncate and setBinaryStream throw.
	 */
	BinaryBlob() {
		this.writable = true;
	}
	
	BinaryBlob(byte[] data) {
		// A null array leaves the empty default, so length() returns 0. A non-null array is kept
		// as is, not copied, so later changes to it show through.
		if(data != null) this.data = data; 
	}

	/**
	 * Create a Blob from the stream. 
	 * @param stream Stream to copy Blob data from.
	 * @param length of the blob
	 * @throws IOException on IO error
	 */
	BinaryBlob(InputStream stream, long length) throws IOException {
		// The buffer holds the whole declared length. Reads stop at the declared length or when the
		// stream returns 0 or less, so data that follows in the stream is left unread.
		byte[] temp = new byte[(int)length];
		ByteArrayOutputStream out = new ByteArrayOutputStream(temp.length);
		int read;
		while(length > 0 && (read = stream.read(temp, 0, (int)length)) > 0) {
			if(read > length) out.write(temp, 0, (int)length);
			else out.write(temp, 0, read);
			length -= read;
		}
		data = out.toByteArray();
	}

	public long length() throws SQLException {
		return data.length;
	}

	public byte[] getBytes(long pos, int length) throws SQLException {
		byte[] result = new byte[length];
		// pos is 1-based, as in JDBC, so getBytes(1, n) copies from index 0.
		System.arraycopy(data, ((int) pos)-1, result, 0, length);
		return result;
	}

	public InputStream getBinaryStream() throws SQLException {
		return new ByteArrayInputStream(data);
	}

	public long position(byte[] pattern, long start) throws SQLException {
		if(pattern == null) return -1;
		long dlen = data.length;
		int plen = pattern.length;
		// This rejects early when the pattern cannot fit between start and the end of the data.
		if((start-1) + plen > dlen) return -1;
		int dp = (int)start-1;
		int pp = 0;
		// Stop once the data left is shorter than the pattern bytes still to match.
		while((dp + plen - pp) <= dlen) {
			if(data[dp++] != pattern[pp]) {
				// restart the comparison one byte after the start of the failed candidate
				dp -= pp;
				pp = 0;
				continue;
			}
			pp++;
			// dp is one past the last matched byte, and the result is 1-based. For data "abcd" and
			// pattern "cd", dp is 4, giving 4-2+1 = 3.
			if(pp == plen) return dp-plen+1;
		}
		return -1;
	}

	public long position(Blob pattern, long start) throws SQLException {
		return position(pattern.getBytes(1, (int)pattern.length()), start);
	}
	
	public int setBytes(long pos, byte[] bytes) throws SQLException {
		return setBytes(pos, bytes, 0, bytes.length);
	}
	
	public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
		if(!writable) {
			throw notWritableException();
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			// Append the existing data up to pos
			int oldDataLen = data.length; // Old length of the data array
			// If pos is inside the data, the bytes before pos are kept. If pos is past the end,
			// all data is kept and zeros fill the gap: with length 3 and pos 6, two zero bytes are
			// added, so the new bytes start at position 6.
			if(pos-1 < oldDataLen) {
				if(pos != 1) out.write(data, 0, (int)pos-1);
			}
			else {
				out.write(data);
				int gapsize = (int)pos-oldDataLen-1;
				if(gapsize > 0) out.write(new byte[gapsize]); // Blank pad
			}
			
			// Append 'bytes'
			out.write(bytes, offset, len);
			
			// Append the existing data from pos+len
			// Starting offset for appending the remaining data
			int offset2 = (int)pos+len-1;
			// Old bytes beyond the overwritten range survive. The return value is the number of
			// bytes written.
			if(oldDataLen > offset2) {
				out.write(data, offset2, oldDataLen-offset2);
			}
			
			// Set the new data
			data = out.toByteArray();
			
			// Return the number of bytes written
			return len;
		}
		catch(IOException iex) {
			throw TdsDriver.engine.createException(null, iex);
		}
	}
	
	public void truncate(long len) throws SQLException {
		if(!writable) {
			throw notWritableException();
		}
		else if(data != null && data.length > len) {
			// Truncate only shrinks the blob; a len at or above the current length changes
			// nothing.
			byte[] temp = new byte[(int)len];
			System.arraycopy(data, 0, temp, 0, (int)len);
			this.data = temp;
		}
	}

	public OutputStream setBinaryStream(long pos) throws SQLException {
		if(!writable) {
			throw notWritableException();
		}
		// Writable blobs still have no stream writing.
		throw new UnsupportedOperationException();
	}

	private SQLException notWritableException() {
		return TdsDriver.engine.createSqlError(null, "A blob object coming from the database is not writeable", "S1000");
	}

	public boolean equals(Object o) {
		if(o instanceof Blob) {
			try {
				Blob b = (Blob)o;
				if(b.length() != length()) return false;
				byte[] bytes;
				// Lengths already match here. A BinaryBlob is compared on its own array without a
				// getBytes copy, and a SQLException makes the result false.
				if(o instanceof BinaryBlob) bytes = ((BinaryBlob)o).data;
				else bytes = b.getBytes(1, (int)b.length());
				for(int i = 0; i < data.length; i++) {
					if(data[i] != bytes[i]) return false;
				}
				return true;
			}
			catch(java.sql.SQLException sex) {}
		}
		return false;
	}
}
