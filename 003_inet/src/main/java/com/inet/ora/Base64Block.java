/*
 * Encodes four ints into one 18-character token of 6 bits per character, looked up in a 64-entry
 * table. getBytes, toString, hashCode and equals all read that one array, so two blocks built from
 * the same four ints are equal and hash alike.
 */
package com.inet.ora;

class Base64Block
{

  /**
   * The array is returned as-is by getBytes, so a caller that changes it also changes what
   * hashCode and equals see.
   */
  private final byte bytes[] = new byte[3 * 6];

  /**
   * It holds exactly 64 entries, so every index masked with 0x3F (0 to 63) is in range.
   */
  private static final byte[] alphabet = {
  (byte)0x41, (byte)0x42, (byte)0x43, (byte)0x44, (byte)0x45, (byte)0x46, // A-F
  (byte)0x47, (byte)0x48, (byte)0x49, (byte)0x4A, (byte)0x4B, (byte)0x4C, // G-L
  (byte)0x4D, (byte)0x4E, (byte)0x4F, (byte)0x50, (byte)0x51, (byte)0x52, // M-R
  (byte)0x53, (byte)0x54, (byte)0x55, (byte)0x56, (byte)0x57, (byte)0x58, // S-X
  (byte)0x59, (byte)0x5A, (byte)0x61, (byte)0x62, (byte)0x63, (byte)0x64, // Y-d
  (byte)0x65, (byte)0x66, (byte)0x67, (byte)0x68, (byte)0x69, (byte)0x6A, // e-j
  (byte)0x6B, (byte)0x6C, (byte)0x6D, (byte)0x6E, (byte)0x6F, (byte)0x70, // k-p
  (byte)0x71, (byte)0x72, (byte)0x73, (byte)0x74, (byte)0x75, (byte)0x76, // q-v
  (byte)0x77, (byte)0x78, (byte)0x79, (byte)0x7A, (byte)0x30, (byte)0x31, // w-1
  (byte)0x32, (byte)0x33, (byte)0x34, (byte)0x35, (byte)0x36, (byte)0x37, // 2-7
  (byte)0x38, (byte)0x39, (byte)0x2B, (byte)0x2F}; // 8-9 +,/


  final public byte[] getBytes()
  {
    return this.bytes;
  }


  Base64Block(int s0, int s1, int s2, int s3)
  {
    final int[] d = {s0, s1, s2, s3};

    // 6 characters for s0, 3 for s1, 6 for s2 and 3 for s3
    this.bytes[0] = alphabet[d[0] >> 30 & 0x0000003F];
    // The shift is arithmetic, so for a negative s0 the top index also takes copies of the sign
    // bit; s0 = -1 gives index 63 for all six characters.
    this.bytes[1] = alphabet[d[0] >> 24 & 0x0000003F];
    this.bytes[2] = alphabet[d[0] >> 18 & 0x0000003F];
    this.bytes[3] = alphabet[d[0] >> 12 & 0x0000003F];
    this.bytes[4] = alphabet[d[0] >> 6 & 0x0000003F];
    this.bytes[5] = alphabet[d[0] & 0x0000003F];

    // Only the low 18 bits of s1 are encoded; s1 = 0x40000 yields the same three characters as 0.
    this.bytes[6] = alphabet[d[1] >> 12 & 0x0000003F];
    this.bytes[7] = alphabet[d[1] >> 6 & 0x0000003F];
    this.bytes[8] = alphabet[d[1] & 0x0000003F];

    this.bytes[9] = alphabet[d[2] >> 30 & 0x0000003F];
    this.bytes[10] = alphabet[d[2] >> 24 & 0x0000003F];
    this.bytes[11] = alphabet[d[2] >> 18 & 0x0000003F];
    this.bytes[12] = alphabet[d[2] >> 12 & 0x0000003F];
    this.bytes[13] = alphabet[d[2] >> 6 & 0x0000003F];
    this.bytes[14] = alphabet[d[2] & 0x0000003F];

    this.bytes[15] = alphabet[d[3] >> 12 & 0x0000003F];
    this.bytes[16] = alphabet[d[3] >> 6 & 0x0000003F];
    this.bytes[17] = alphabet[d[3] & 0x0000003F];

  }


  public String toString()
  {
    // This constructor puts each byte in the low half of a char with a zero high byte, so each
    // table byte becomes one character.
    return new String(this.bytes, 0);
  }


  public int hashCode()
  {
    int hashCode = 0;
    for (int n = 0; n < this.bytes.length; n++)
    {
      // The hash depends only on the bytes, which keeps it consistent with equals.
      hashCode = hashCode * 31 + this.bytes[n];
    }

    return hashCode;
  }


  public boolean equals(Object o)
  {
    if (o instanceof Base64Block)
    {
      byte[] o_bytes = ((Base64Block)o).bytes;
      if (this.bytes.length != o_bytes.length)
      {
        return false;
      }
      for (int n = 0; n < o_bytes.length; n++)
      {
        if (this.bytes[n] != o_bytes[n])
        {
          return false;
        }
      }

      return true;
    }

    return false;
  }


}
