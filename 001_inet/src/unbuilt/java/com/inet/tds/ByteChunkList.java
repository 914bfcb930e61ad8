/*
 * Keeps an ordered list of byte arrays in a growable array. add doubles the capacity whenever the
 * array is full, get checks the index against the count, and clear drops every chunk and resets
 * the capacity to ten.
 */
package com.inet.tds;

import java.io.Serializable;

final class ByteChunkList implements Serializable {
    private byte[][] chunks;
    private int count;
    private int capacity;

    public ByteChunkList() {
        this(10);
    }

    private ByteChunkList(int initialCapacity) {
        capacity = 10;
        chunks = new byte[capacity][];
    }

    public final byte[] get(int index) {
        if(index < count) {
            return chunks[index];
        } else {
            throw new ArrayIndexOutOfBoundsException(index);
        }
    }

    public final void add(byte[] chunk) {
        // E.g. the eleventh add finds count 10 equal to capacity 10, so it allocates 20 slots and
        // copies the ten entries in use.
        if(count >= capacity) {
            capacity <<= 1;
            byte[][] newChunks = new byte[capacity][];
            System.arraycopy(chunks, 0, newChunks, 0, count);
            chunks = newChunks;
        }

        chunks[count++] = chunk;
    }

    public final int size() {
        return count;
    }

    public final void clear() {
        capacity = 10;
        chunks = new byte[capacity][];
        count = 0;
    }

    private void set(byte[] chunk, int index) {
        chunks[index] = chunk;
    }
}
