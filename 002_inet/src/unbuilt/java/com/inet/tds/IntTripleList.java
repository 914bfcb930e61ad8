package com.inet.tds;

import java.io.Serializable;

/**
 * A growable list of integer triples stored in three parallel arrays.
 */
class IntTripleList implements Serializable {
    /** store the first integer value in a packed array formatted from all stored values */
    int keys[];
    /** store the second integer value in a packed array formatted from all stored values */
    int values[];
    /** store the third integer value in a packed array formatted from all stored values */
    int flags[];
    /** size of the packed arrays */
    int capacity = 10;
    /** the count of the used elements */
    private int size;

    /**
     * Constructs a new list with a capacity of 10.
     */
    public IntTripleList() {
        this(10);
    }

    /**
     * Constructs a new list with the specified capacity.
     * @param capacity Number of preallocated positions.
     */
    public IntTripleList(int capacity) {
        // The capacity is the length of all three arrays, and they are always replaced together.
        this.capacity = capacity;
        keys = new int[this.capacity];
        values = new int[this.capacity];
        flags = new int[this.capacity];
    }

    /**
     * CloneSupport for <code>IntTripleList</code>
     *
     * @return Returns a cloned list.
     * @see java.lang.Object#clone()
     */
    protected Object clone()
    throws CloneNotSupportedException {
        // Arrays are copied at full length, not just up to size, so changes to the clone do not
        // reach this list.
        IntTripleList cl = new IntTripleList();
        cl.capacity = capacity;
        cl.size = size;

        cl.values = new int[values.length];
        System.arraycopy(values, 0, cl.values, 0, values.length);

        cl.keys = new int[keys.length];
        System.arraycopy(keys, 0, cl.keys, 0, keys.length);

        cl.flags = new int[flags.length];
        System.arraycopy(flags, 0, cl.flags, 0, flags.length);

        return cl;
    }

    /**
     * Get the second value at the position.
     *
     * @param loc The location to get the value.
     * @return The value.
     * @throws ArrayIndexOutOfBoundsException if loc is not below the size
     */
    public int getValue( int loc ) {
        // Only the upper bound is checked. A negative loc fails in the array access instead.
        if (loc < size) {
            return values[loc];
        } else {
            throw new ArrayIndexOutOfBoundsException(loc);
        }
    }

    /**
     * Set the first value. This is not checked.
     *
     * @param loc  The location to set the first value.
     * @param key The first value.
     */
    public void setKey( int loc, int key ) {
        // Setters accept any index within the array length, including slots at or beyond size,
        // which the getters then refuse.
        keys[loc] = key;
    }

    /**
     * Set the second value. This is not checked.
     *
     * @param loc The location to set the value.
     * @param value The second value.
     */
    public void setValue( int loc, int value ) {
        values[loc] = value;
    }

    /**
     * Set the void recordset flag. This is not checked.
     *
     * @param loc  The location to set the void recordset flag.
     * @param flag The void recordset flag.
     */
    public void setFlag( int loc, int flag ) {
        flags[loc] = flag;
    }

    /**
     * Get the first value at the position.
     *
     * @param loc  The location to get the first value.
     * @return     The first value.
     * @throws ArrayIndexOutOfBoundsException if loc is not below the size
     */
    public int getKey( int loc ) {
        if (loc < size) {
            return keys[loc];
        } else {
            throw new ArrayIndexOutOfBoundsException(loc);
        }
    }

    /**
     * Get the void recordset flag.
     *
     * @param loc  The location to get the void recordset flag.
     * @return     The void recordset flag.
     * @throws ArrayIndexOutOfBoundsException if loc is not below the size
     */
    public int getFlag( int loc ) {
        if (loc < size) {
            return flags[loc];
        } else {
            throw new ArrayIndexOutOfBoundsException(loc);
        }
    }

    /**
     * Add value at the end of the array. The arrays double their capacity if they are full.
     *
     * @param key An object which is added to the list.
     * @param value The offset of the packet to the data.
     * @param flag The void recordset flag.
     */
    public void add( int key, int value, int flag ) {
        // For example, the 11th add to a default list grows all three arrays from 10 to 20.
        if (size>=capacity ) {
            capacity *= 2;
            int temp[] = new int[capacity];
            System.arraycopy(keys, 0, temp, 0, size);
            keys = temp;

            temp = new int[capacity];
            System.arraycopy(values, 0, temp, 0, size);
            values = temp;

            temp = new int[capacity];
            System.arraycopy(flags, 0, temp, 0, size);
            flags = temp;
        }

        keys[size] = key;
        values[size] = value;
        flags[size] = flag;
        size++;
    }

    /**
      * Get the used number of elements in the packed array.
      *
      * @return The used number of elements in the packed array.
      */
    public final int size() {
        return size;
    }

    /**
      * Invalidate all elements and set the used size to 0.
      * Reset the capacity to 10.
      */
    public final void clear() {
        // New arrays are allocated, so arrays taken earlier from the fields keep their contents.
        capacity = 10;
        keys = new int[capacity];
        values = new int[capacity];
        flags = new int[capacity];
        size = 0;
    }

    /**
     * Inserts a gap entry after every <code>gap</code> elements. A gap entry
     * has the key 0, the value -1 and the flag <code>fill</code>.
     *
     * @param gap The number of elements between two gap entries
     * @param fill The flag of the gap entries
     */
    void insertGaps( int gap, int fill ) {
        // gap must be positive, because 0 throws ArithmeticException. Each full run of gap
        // elements is followed by one gap entry, including at the end. With gap 2, five elements
        // become v0 v1 G v2 v3 G v4, and four become v0 v1 G v2 v3 G.
        int nln = size / gap;
        int length = size + nln;

        int[] temp = new int[length];
        int[] keys = new int[length];
        int[] flags = new int[length];
        for (int k = 0, offset = 0, g = -1; k < flags.length; k++) {
            // g is the position within a run of gap+1 slots, and offset counts the gap entries
            // already placed, so k-offset is the source index.
            if (g < gap) { g++; } else { g = 0; offset += 1; }
            if (g < gap) {
                temp[k] = this.values[k-offset];
                keys[k] = this.keys[k-offset];
                flags[k] = this.flags[k-offset];
            } else {
                temp[k] = -1;
                keys[k] = 0;
                flags[k] = fill;
            }
        }
        this.values = temp;
        this.keys = keys;
        this.flags = flags;
        capacity = length;
        size = length;
    }

}
