package com.inet.ora;

import java.sql.RowId;
import java.util.Arrays;

/**
 * A ROWID read from a result set or an output parameter: its raw bytes and the value as the
 * getter returned it, which setRowId binds back unchanged.
 */
public final class RowIdImpl implements RowId {

    private final byte[] bytes;

    final Object object;

    RowIdImpl( byte[] bytes, Object object ) {
        this.bytes = bytes;
        this.object = object;
    }

    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Two row ids are equal when their bytes are.
     */
    public boolean equals( Object o ) {
        return o instanceof RowId && Arrays.equals( bytes, ( (RowId)o ).getBytes() );
    }

    public int hashCode() {
        return Arrays.hashCode( bytes );
    }

    public String toString() {
        return String.valueOf( object );
    }
}
