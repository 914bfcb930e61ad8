/*
 * Wraps a row identifier as a byte array plus an associated value object, so two identifiers are
 * equal exactly when their bytes match one for one; the hash code comes from the same bytes.
 */
package com.inet.tds;

import java.sql.RowId;

public final class RowIdImpl implements RowId {
  private final byte[] bytes;

  final Object value;

  public RowIdImpl(byte[] bytes, Object value) {
    this.bytes = bytes;
    this.value = value;
  }

  public final byte[] getBytes() {
    return this.bytes;
  }

  public final boolean equals(Object o) {
    if (o == this) {
      return true;
    } else {
      if (o instanceof RowId) {
        RowId other = (RowId) o;
        byte[] otherBytes;
        // The other RowId must return a non-null array of the same length; the value field never
        // takes part in equality or hashing.
        if ((otherBytes = other.getBytes()) != null && otherBytes.length == bytes.length) {
          for (int i = 0; i < otherBytes.length; i++) {
            if (otherBytes[i] != bytes[i]) {
              return false;
            }
          }
          return true;
        }
        return false;
      }
      return false;
    }
  }

  public final int hashCode() {
    return java.util.Arrays.hashCode(bytes);
  }
}
