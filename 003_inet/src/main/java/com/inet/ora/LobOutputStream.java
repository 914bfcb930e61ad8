/*
 * Collects the bytes written to it in a growable memory buffer and, on flush or close, writes them
 * into a LOB starting at a 1-based position that moves forward by the count each write reports. A
 * TableBlob target receives the bytes through Blob.setBytes. Any other target is treated as a Clob
 * and receives each byte as the character with the same code, 0 to 255. After close, every write
 * or flush fails with an IOException that is thrown without being declared.
 */
package com.inet.ora;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Clob;

public class LobOutputStream extends OutputStream {
    private Object target;
    private long position;
    private byte[] buffer = new byte[30000];
    private int count = 0;
    private boolean closed = false;

    /**
     * Positions are 1-based, as in the JDBC LOB methods, so 0 or a negative position is rejected.
     */
    LobOutputStream(Object target, long position) {
        if (position < 1L) {
            throw new IllegalArgumentException("Invalid lob position for output stream: " + position);
        } else {
            this.target = target;
            this.position = position;
        }
    }

    public void write(int value) {
        this.checkOpen();
        this.ensureCapacity(1);
        this.buffer[this.count++] = (byte)value;
    }

    public void write(byte[] bytes) {
        this.checkOpen();
        if (bytes.length == 0) {
        } else {
            this.ensureCapacity(bytes.length);
            System.arraycopy(bytes, 0, this.buffer, this.count, bytes.length);
            this.count += bytes.length;
        }
    }

    public void write(byte[] bytes, int offset, int length) {
        this.checkOpen();
        // An empty array is ignored before the offset is checked, and a range running past the
        // array end fails inside System.arraycopy.
        if (bytes.length == 0) {
        } else if (offset < bytes.length && offset >= 0) {
            if (length < 0) {
                throw new IllegalArgumentException("invalid len: " + length);
            } else if (length == 0) {
            } else {
                byte[] part = new byte[length];
                System.arraycopy(bytes, offset, part, 0, length);
                this.write(part);
            }
        } else {
            throw new IllegalArgumentException("invalid offset: " + offset);
        }
    }

    public void flush() {
        try {
            this.checkOpen();
            if (this.count == 0) {
                return;
            }

            int written = 0;

            try {
                if (this.target instanceof TableBlob) {
                    written = ((Blob)this.target).setBytes(this.position, this.buffer, 0, this.count);
                } else {
                    char[] chars = new char[this.count];

                    for(int index = 0; index < this.count; ++index) {
                        // Masking keeps bytes 0x80 to 0xFF positive, so byte -23 becomes char 233
                        // rather than a sign-extended value.
                        chars[index] = (char)(this.buffer[index] & 0xFF);
                    }

                    written = ((Clob)this.target).setString(this.position, new String(chars));
                }
            } catch (Throwable t) {
                IOException e;
                (e = new IOException()).setStackTrace(t.getStackTrace());
                throw e;
            }

            // Starting at position 1 with 5 bytes buffered and 5 reported written, the next flush
            // starts at 6.
            this.position += (long)written;
            // The buffer is replaced rather than cleared, so a grown buffer drops back to 30000
            // bytes.
            this.buffer = new byte[30000];
            this.count = 0;
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    public void close() {
        // Flushing runs the closed check first, so a second close throws.
        this.flush();
        this.closed = true;
    }

    private void checkOpen() {
        try {
            if (this.closed) {
                throw new IOException("stream is closed");
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    private void ensureCapacity(int extra) {
        if (this.count + extra > this.buffer.length) {
            // Grows to at least double the size: with 29990 bytes held and 20 more coming, the new
            // size is max(60000, 30010) = 60000.
            byte[] grown = new byte[Math.max(2 * this.buffer.length, this.count + extra)];
            System.arraycopy(this.buffer, 0, grown, 0, this.buffer.length);
            this.buffer = grown;
        }

    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T)thrown;
    }
}
