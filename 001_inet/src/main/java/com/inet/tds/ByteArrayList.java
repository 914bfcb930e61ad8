/*
 * A growable list of byte arrays that doubles its backing array when full, and also serves as a
 * ReturnValueHandler: setValue appends, and getIndex reports the current count, which is the index
 * the next appended value takes.
 */
package com.inet.tds;

import java.io.Serializable;

class ByteArrayList implements Serializable, ReturnValueHandler {
  private byte[][] buffers;
  private int size;
  int capacity = 10;

  public ByteArrayList() {
    this(10);
  }

  public ByteArrayList(int size) {
    capacity = size;
    buffers = new byte[capacity][];
  }

  public byte[] get(int index) {
    if (index < size) {
      return buffers[index];
    } else {
      throw new ArrayIndexOutOfBoundsException(index);
    }
  }

  public void add(byte[] data) {
    if (size >= capacity) {
      // With the default capacity of 10, the eleventh add copies the 10 existing entries into a
      // new array of 20.
      capacity *= 2;
      byte[][] newlist = new byte[capacity][];
      System.arraycopy(buffers, 0, newlist, 0, size);
      buffers = newlist;
    }
    buffers[size++] = data;
  }

  public final int size() {
    return size;
  }

  public final void clear() {
    // Capacity returns to the default 10 even if the list was built larger.
    capacity = 10;
    buffers = new byte[capacity][];
    size = 0;
  }
  
  public void set(byte[] data, int index) {
    buffers[index] = data;
  }

  /**
   * The index of the returned value that is read next.
   */
  public int getIndex() {
    return size;
  }

  /**
   * Adds a returned value.
   */
  public void setValue(byte[] value) {
    add(value);
  }
}
