package com.inet.tds;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * wrapper class for managing Xid object optimized for byte array storage
 * 
 */

class SqlXid implements Xid
{
  /** the data for this Xid */
  private byte[] data;

  /** the Xid data offset */
  private int offset;

  /** a hashcode cache for faster lookups */
  private int hashCache;

  /**
   * Wraps the buffer as given, without copying. The Xid starts at offset and uses the layout
   * written by fromXid.
   */
  SqlXid(byte[] data,int offset)
  {
    this.data=data;
    this.offset=offset;
  }

  /**
   * Null input returns null, and an SqlXid is returned as is. Any other Xid is packed into a new
   * array. A null gtrid or bqual throws XAER_INVAL.
   */
  static SqlXid fromXid(Xid xa_xid) throws XAException
  {
    if(xa_xid==null)
    {
      return null;
    }
    if(xa_xid instanceof SqlXid)
    {
      return (SqlXid)xa_xid;
    }

    int formatId=xa_xid.getFormatId();
    byte[] gtrid=xa_xid.getGlobalTransactionId();
    byte[] bqual=xa_xid.getBranchQualifier();
    if(gtrid==null||bqual==null)
    {
      XAException ex=new XAException("Invalid Xid.("+xa_xid+')');
      ex.errorCode=XAException.XAER_INVAL;
      throw ex;
    }
    int g_size=gtrid.length,b_size=bqual.length;

    // The layout is a 4-byte format id (low byte first), the gtrid length, the bqual length, the
    // gtrid bytes, then the bqual bytes. For example, a 3-byte gtrid and a 2-byte bqual give 11
    // bytes, with the bqual starting at index 9.
    byte[] data=new byte[6+g_size+b_size];
    data[0]=(byte)formatId;
    data[1]=(byte)(formatId>>8);
    data[2]=(byte)(formatId>>16);
    data[3]=(byte)(formatId>>24);
    // Each length is stored in a single byte.
    data[4]=(byte)gtrid.length;
    data[5]=(byte)bqual.length;

    System.arraycopy(gtrid,0,data,6,g_size);
    System.arraycopy(bqual,0,data,6+g_size,b_size);

    return new SqlXid(data,0);
  }

  /**
   * Copies the whole encoded Xid, header and both ids, and returns its byte count cast to byte.
   */
  byte copyTo(byte[] data,int offset)
  {
    int size=6+this.data[this.offset+4]+this.data[this.offset+5];
    System.arraycopy(this.data,this.offset,data,offset,size);
    return (byte)size;
  }

  public int getFormatId()
  {
    // Masking with 0xFF keeps sign extension of each byte out of the higher bytes.
    return (data[offset]&0xFF)+((data[offset+1]&0xFF)<<8)+((data[offset+2]&0xFF)<<16)+((data[offset+3]&0xFF)<<24);
  }

  public byte[] getGlobalTransactionId()
  {
    byte[] array=new byte[data[offset+4]];
    System.arraycopy(data,offset+6,array,0,array.length);
    return array;
  }

  public byte[] getBranchQualifier()
  {
    byte[] array=new byte[data[offset+5]];
    // The bqual follows the gtrid, so it starts at 6 plus the gtrid length.
    System.arraycopy(data,offset+6+data[offset+4],array,0,array.length);
    return array;
  }

  public String toString()
  {
    StringBuffer buf=new StringBuffer("Xid(");
    buf.append(getFormatId()).append(',');
    buf.append(ByteStrings.bytesToString(getGlobalTransactionId())).append(',');
    buf.append(ByteStrings.bytesToString(getBranchQualifier()));
    buf.append(')');
    return buf.toString();

  }

  /**
   * Compares this <code>SqlXid</code> to the specified object. The result is
   * <code>true</code> if and only if the argument is not <code>null</code>
   * and is an <code>Xid</code> object that represents the same Xid as this
   * object.
   */
  public boolean equals(Object o)
  {
    // Compares by value with any Xid implementation, not only SqlXid.
    if(!(o instanceof Xid))
      return false;

    if(getFormatId()!=((Xid)o).getFormatId())
      return false;

    if(!equalBytes(getGlobalTransactionId(),((Xid)o).getGlobalTransactionId()))
      return false;

    if(!equalBytes(getBranchQualifier(),((Xid)o).getBranchQualifier()))
      return false;

    return true;
  }

  /**
   * Returns a suitable hash code.
   */
  public int hashCode()
  {
    // Zero means "not yet computed", so a hash that works out to zero is recomputed on every call.
    if(hashCache==0)
    {
      for(int i=offset,l=offset+6+data[offset+4]+data[offset+5];i<l;i++)
        hashCache=hashCache*127+data[i];
    }

    return hashCache;
  }

  static boolean equalBytes(byte[] b1,byte[] b2)
  {
    if(b1.length==b2.length)
    {
      int i=0;
      for(;i<b1.length;i++)
        if(b1[i]!=b2[i])
          return false;
      return true;
    }
    return false;
  }
}
