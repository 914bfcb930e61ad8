/*
 * Represents an XA transaction id as one packed byte array: four little-endian bytes of format id,
 * one length byte each for the global id and the branch qualifier, then both ids. fromXid turns
 * any Xid into this layout, copyTo writes it into an outgoing buffer, and the getters decode it
 * back, handing out fresh copies of the id bytes. Equality compares the decoded fields, so it
 * matches any Xid with the same values.
 */
package com.inet.tds;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/** Xid that holds the format id, the global transaction id and the branch qualifier in one byte array.
  */
final class TdsXid implements Xid{
  /** Data is well formed and immutably. */
  private byte[] data;
  /** Start of this Xid in data. */
  private int offset;
  /** Cached hashcode or 0. */
  private int cachedHash;
  
  /**
   * The array is used as given; offset lets one buffer hold this Xid among other bytes.
   */
  TdsXid(byte[] data, int offset) {
    this.data = data;
    this.offset = offset;
  }
  
  static TdsXid fromXid(Xid xid) {
    try {
      if (xid == null) {
        return null;
      }
      if(xid instanceof TdsXid) {
        return (TdsXid) xid; // Immutable.
      }
      int formatId = xid.getFormatId();
      byte[] gt = xid.getGlobalTransactionId();
      byte[] br = xid.getBranchQualifier();
      if(gt==null || br==null) {
        XAException ae = new XAException("Invalid Xid."+'('+xid+')');
        ae.errorCode=XAException.XAER_INVAL;
        throw ae;
      }
      int lgt=gt.length;
      int lbr=br.length;
      // Capping each id at 64 bytes keeps its length within one signed byte, so the length bytes
      // read back as positive.
      if(lgt>64 || lbr>64) {
        XAException ae = new XAException("Invalid Xid size."+'('+xid+')');
        ae.errorCode=XAException.XAER_INVAL;
        throw ae;
      }
      // Example: a 3-byte global id and a 2-byte branch give 11 bytes, with the ids starting at 6
      // and 9.
      byte[] data = new byte[6+lgt+lbr];
      data[0] = (byte)formatId;
      data[1] = (byte)(formatId >> 8);
      data[2] = (byte)(formatId >> 16);
      data[3] = (byte)(formatId >> 24);
      data[4] = (byte)gt.length;
      data[5] = (byte)br.length;
      System.arraycopy(gt, 0, data, 6, lgt);
      System.arraycopy(br, 0, data, 6+lgt, lbr);
      return new TdsXid(data, 0);
    } catch (Throwable t) {
      // Rethrows the XAException, or any other failure, unwrapped even though no checked exception
      // is declared.
      throw throwUnchecked(t);
    }
  }
  
  // ---- tds client to tds server ----
  
  final int copyTo(byte[] dest, int start) {
    // Returns the byte count so the caller can advance its write position.
    int len = 6+data[offset+4]+data[offset+5];
    System.arraycopy(data, offset, dest, start, len);
    return len;
  }
  
  // ---- tds server to tds client ----

  public final int getFormatId() {
    // Each byte is masked with 255 to undo sign extension before it is shifted into place.
    return (data[offset]&255) + ((data[offset+1]&255) << 8) + ((data[offset+2]&255) << 16) +((data[offset+3]&255) << 24);
  }

  public final byte[] getGlobalTransactionId() {
    byte[] copy = new byte[data[offset+4]];
    System.arraycopy(data, offset+6, copy, 0, copy.length);
    return copy;
  }

  public final byte[] getBranchQualifier() {
    byte[] copy = new byte[data[offset+5]];
    // Branch bytes follow the global id, so they start at 6 plus its length.
    System.arraycopy(data, offset+6+(data[offset+4]), copy, 0, copy.length);
    return copy;
  }

  // ---- object interface. ----
  
  public final String toString() {
    SqlBuilder sb = new SqlBuilder("Xid(");
    sb.append(getFormatId()).append(',');
    sb.append(TdsStatement2.toHex(getGlobalTransactionId())).append(',');
    sb.append(TdsStatement2.toHex(getBranchQualifier()));
    sb.append(')');
    return sb.toString();
  }
  
  public final boolean equals(Object obj) {
    if(!(obj instanceof Xid)) {
      return false;
    }
    if (getFormatId() != ((Xid)obj).getFormatId()) {
      return false;
    }
    if (!equalBytes(getGlobalTransactionId(), ((Xid)obj).getGlobalTransactionId())) {
      return false;
    }
    if(!equalBytes(getBranchQualifier(), ((Xid)obj).getBranchQualifier())) {
      return false;
    }
    return true;
  }

  public final int hashCode() {
    // Zero means not yet computed, so a hash that comes out as zero is computed again on each
    // call.
    if(cachedHash==0) {
      int length = 6 + data[offset+4] + data[offset+5];
      for(int i=offset, max=i+length; i<max; i++) {
        cachedHash = cachedHash*127 + data[offset];
      }
    }
    return cachedHash;
  }
  
  static boolean equalBytes(byte[] source, byte[] another) {
    // Both arrays must be non-null, or this throws a NullPointerException.
    if(source.length!=another.length) {
      return false;
    }
    for(int i=0; i<source.length; i++) {
      if(source[i]!=another[i]) {
        return false;
      }
    }
    return true;
  }

  /** Throws the given throwable without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
    // The cast to T is erased, so the original throwable propagates as is; the return type lets
    // callers write throw.
    throw (T) thrown;
  }
}
