package com.inet.tds;

import java.util.Arrays;

import javax.transaction.xa.Xid;

/**
 * Opaque Xid object for transactions.
 */
class TdsXid implements Xid {

  /* data format of the Xid, starting at offset:
    4 bytes : format id (low byte first)
    1 byte  : length of the global transaction id
    1 byte  : length of the branch qualifier
    xx bytes: global transaction id
    yy bytes: branch qualifier
  */

  private byte[] data;
  private int offset;

  /**
   * The buffer is kept without copying, so later changes to it change this Xid; offset points at
   * the format id.
   */
  TdsXid(byte[] data, int offset) {
    this.data = data;
    this.offset = offset;
  }

  public int getFormatId() {
    // The format id is little-endian, e.g. bytes 01 00 00 00 give 1.
    return (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8)
    + ((data[offset + 2] & 0xff) << 16) + ((data[offset + 3] & 0xff) << 24);
  }

  public byte[] getGlobalTransactionId() {
    // The length byte is read signed, which covers Xid ids of at most 64 bytes.
    byte[] gtxId = new byte[data[offset + 4]];
    System.arraycopy(data, offset+ 6, gtxId, 0, gtxId.length);
    return gtxId;
  }

  public byte[] getBranchQualifier() {
    byte[] bqual = new byte[data[offset + 5]];
    // The branch qualifier follows the global id, e.g. a 3-byte global id puts it at offset + 9.
    System.arraycopy(data, offset + 6 + data[offset + 4], bqual, 0, bqual.length);
    return bqual;
  }

  public String toString() {
    StringBuffer sBuf = new StringBuffer(getClass().getName());
    sBuf.append('(').append(getFormatId()).append(',');
    sBuf.append(i.for__2(getGlobalTransactionId())).append(',');
    sBuf.append(i.for__2(getBranchQualifier()));
    sBuf.append(')');
    return sBuf.toString();
  }
 
  /**
   * Equality is by content, so any Xid implementation with the same three parts matches.
   */
  public boolean equals(Object obj) {
    if (!(obj instanceof Xid)) {
      return false;
    }
    if (getFormatId() != ((Xid)obj).getFormatId()) {
      return false;
    }
    if (!equalBytes(getGlobalTransactionId(), (((Xid)obj).getGlobalTransactionId()))) {
      return false;
    }
    if (!equalBytes(getBranchQualifier(), (((Xid)obj).getBranchQualifier()))) {
      return false;
    }
    return true;

  }

  /**
   * Hash code from the same three parts that equals compares.
   */
  public int hashCode() {
    return 31 * (31 * getFormatId() + Arrays.hashCode(getGlobalTransactionId()))
        + Arrays.hashCode(getBranchQualifier());
  }

  /**
   * Arrays of different lengths are never equal; null arrays throw NullPointerException.
   */
  static boolean equalBytes(byte[] a1, byte[] a2) {
    if(a1.length == a2.length) {
      for (int i=0; i < a1.length; i++) {
        if (a1[i]!= a2[i]) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

}
