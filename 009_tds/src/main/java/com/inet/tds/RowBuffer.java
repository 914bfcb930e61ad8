package com.inet.tds;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * The RowBuffer is a row container for result set data. The column values are
 * kept as raw bytes in the blocks of a BlockStore.
 */
class RowBuffer implements Serializable, Cloneable
{

   /**
    * Version will be incremented every time storeBlock is called.
    */
   private int                 version;

   /**
    * buffer of byte[] that contain the data
    */
   private ByteArrayList       blocks;

   /**
    * length, position and block index for each column
    */
   private IntTripleList       offsets = new IntTripleList();

   /**
    * true if the data of the last read column was spanned over a block border
    */
   private boolean             spanned;

   /**
    * Create an empty RowBuffer
    */
   RowBuffer()
   {
      reset();
   }

   /**
    * @return current version of the raw data row.
    */
   final int getVersion()
   {
      return version;
   }

   /**
    * Append a new empty block and register it in the column index
    */
   final void appendBlock(int blockLength)
   {
      blocks.add(new byte[10]);
      int blockPos = blocks.size() - 1;
      offsets.insertPadding(blockLength,blockPos);
      version = offsets.size();
   }

   /**
    * Remove all columns
    */
   final void reset()
   {
      blocks = new ByteArrayList();
      offsets.clear();
      version = 0;
   }

   /**
    * Copy the raw data to a new RowBuffer object
    *
    * @return The copy of the raw data
    */
   protected final RowBuffer copy()
   {
      RowBuffer rd = new RowBuffer();
      rd.version = version;
      rd.blocks = new ByteArrayList();
      for (int i = 0; i < blocks.size() ; i++)
      {
         rd.blocks.add(blocks.get(i).clone());
      }
      rd.offsets = offsets.copy();
      rd.spanned = false;
      return rd;
   }

   /**
    * Read the column bytes
    *
    * @param index
    *           the column index
    * @param con
    *           the connection object. Can be null
    */
   public final byte[] getBytes(final int index, final TdsConnection con)
   {
      byte[] bytes;
      int position;
      // A length of -1 marks SQL NULL. A length of 0 gives an empty array only when con is given
      // and has zeroLengthNotNull set; with con null it is NULL.
      int length = offsets.getSecondValue(index);
      if (length == -1)
         return null;
      if (length == 0)
      {
         return con != null && con.sql7 ? TdsConnection.emptyBytes : null;
      }
      position = offsets.getFirstValue(index);

      // optimize performance for the case that the column data is not
      // spanned over a block border
      int blockPos = offsets.getThirdValue(index);
      // The result is always a new array and never the block itself.
      bytes = new byte[length];
      byte[] block = blocks.get(blockPos);
      // The value fits in its block when position + length stays inside it. For example, position
      // 6 and length 4 need a block of at least 10 bytes.
      if (block.length >= position + length)
      {
         System.arraycopy(block, position, bytes, 0, length);
      } else
      {
         // the column data is spanned
         byte[] nextBlock = blocks.get(offsets.getThirdValue(index + 1));
         // Spanned data continues at offset 0 of the block registered for the next column, so a
         // value can cross only one block border.
         int lenFirst = block.length - position;
         System.arraycopy(block, position, bytes, 0, lenFirst);
         System.arraycopy(nextBlock, 0, bytes, lenFirst, length - lenFirst);
         spanned = true;
      }
      return bytes;
   }

   /**
    * Get the bytes of a column
    *
    * @param index
    *           The column index
    * @param length
    *           The length in bytes
    * @param position
    *           The byte position in the block
    * @return the block if the data is not spanned, else a copy of the column data
    */
   private byte[] readBytes(final int index, final int length, final int position)
   {
      byte[] data;

      // If the value is not spanned, the whole block is returned and the caller reads from
      // position. If it is spanned, a copy starting at 0 is returned and spanned is set. Every
      // caller therefore resets its position to 0 when spanned is true, and must check the flag
      // before the next read.
      data = blocks.get(offsets.getThirdValue(index));
      if (data.length >= position + length)
      {
         spanned = false;
         return data;
      }
      // The data is spanned
      byte[] result = new byte[length];
      byte[] nextBlock = blocks.get(offsets.getThirdValue(index + 1));

      int lenFirst = data.length - position;

      System.arraycopy(data, position, result, 0, lenFirst);
      System.arraycopy(nextBlock, 0, result, lenFirst, length - lenFirst);
      spanned = true;

      return result;
   }

   /**
    * Set the value for a column. Assumption that the caller has already
    * extended the column index array to support index.
    * 
    * @param index
    *           the column index
    * @param bytes
    *           the bytes
    */
   public final void setBytes(final int index, final byte[] bytes)
   {
      // null is stored as length -1, which getBytes and isNull treat as SQL NULL. The block bytes
      // are left in place.
      if (bytes == null)
      {
         offsets.setSecondValue(index,-1);
         return;
      }
      int curLength = offsets.getSecondValue(index);
      // A value no longer than the current length overwrites the old bytes in place. The length
      // then shrinks, so the freed room is lost: after 4 bytes go into a 10 byte slot, a later 6
      // byte value takes a new block. A NULL column (length -1) always takes the new block path.
      if (bytes.length <= curLength)
      {
         // the old place is big enough, reuse it
         offsets.setSecondValue(index,bytes.length);
         int columnBlockIndex = offsets.getThirdValue(index);
         byte[] oldBytes = blocks.get(columnBlockIndex);
         System.arraycopy(bytes, 0, oldBytes, offsets.getFirstValue(index), bytes.length);
      }
      else
      {
         // The array itself becomes a new block, with the value at position 0.
         blocks.add(bytes);
         offsets.setSecondValue(index,bytes.length);
         offsets.setThirdValue(index,blocks.size() - 1);
         offsets.setFirstValue(index,0);
      }
   }

   /**
    * Set the raw data for a column
    *
    * @param columnIndex
    *           The column index
    * @param position
    *           The position in the buffer where the raw data starts
    * @param data
    *           The data buffer
    */
   final void storeBlock(final int columnIndex, final int position, final byte[] data)
   {
      version++;
      // Columns read from the same buffer share one block entry. The check is by reference, so a
      // different array with equal content still adds a block.
      int blockIndex = blocks.size() - 1;
      if (blockIndex < 0 || blocks.get(blockIndex) != data)
      {
         blocks.add(data);
         blockIndex++;
      }
      offsets.add(columnIndex,position,blockIndex);
   }

   final int getLength(final int columnIndex)
   {
      return offsets.getSecondValue(columnIndex);
   }

   /**
    * Check if the value of a column is SQL NULL.
    *
    * @param columnIndex
    *           the column index
    * @param con
    *           the connection object
    * @return <code>true</code> if the column value is null
    */
   final boolean isNull(final int columnIndex, final TdsConnection con)
   {
      int length = offsets.getSecondValue(columnIndex);
      // con is dereferenced only for a zero length value, so unlike in getBytes it must not be
      // null then.
      if (length == -1 || (length == 0 && !con.sql7))
         return true;
      return false;
   }

   final Boolean getBoolean(final int index)
   {
      int position = offsets.getFirstValue(index);
      int length = offsets.getSecondValue(index);
      byte[] bytes = readBytes(index,length,position);
      if (spanned)
         position = 0;

      // Only the last byte of the value decides, and any non-zero byte is true.
      boolean ret = bytes[position + length - 1] != 0;

      return new Boolean(ret);
   }

   /**
    * Get the value of an integer column as Integer or Long, depending on the
    * length of the column data.
    *
    * @param index
    *           the column ordinal.
    * @return A java.lang.Object holding the column value
    */
   final Object getObject(final int index)
   {
      byte bytes[];
      Object ret;
      int position = offsets.getFirstValue(index);
      int length = offsets.getSecondValue(index);
      bytes = readBytes(index, length, position);
      if (spanned)
         position = 0;
      // Length 1 is unsigned (0..255) and lengths 2 and 4 become Integer. Every other non-zero
      // length, including 3, 5, 6 and 7, becomes a Long.
      switch (length)
      {
         case 0 :
            ret = null;
            break;
         case 1 :
            ret = new Integer(bytes[position] & 0xFF);
            break;
         case 2 :
            ret = new Integer((int)decodeLong(bytes,position,length));
            break;
         case 4 :
            ret = new Integer(decodeInt(bytes,position));
            break;

         default :
            ret = new Long(decodeLong(bytes,position,length));
      }
      return ret;
   }

   /**
    * Get the value of a column in the current row as a Java int.
    *
    * @param index
    *           The column index
    * @return an int that present the value.
    */
   final int getInt(final int index)
   {
      int position = offsets.getFirstValue(index);
      byte[] bytes = readBytes(index,offsets.getSecondValue(index),position);
      if (spanned)
         position = 0;
      // Only the four bytes at the position are read, whatever the stored length.
      return decodeInt(bytes,position);
   }

   /**
    * Get the value of a column in the current row as a Java long.
    *
    * @param index
    *           The column index
    * @return a long that present the value.
    */
   final long getLong(final int index)
   {
      int position = offsets.getFirstValue(index);
      int length = offsets.getSecondValue(index);
      byte[] data = readBytes(index,length,position);
      if (spanned)
         position = 0;

      return decodeLong(data,position,length);
   }

   /**
    * Read the column bytes as a big-endian signed long.
    *
    * @param index
    *           the column ordinal.
    * @return the long value
    */
   private long readLong(final int index)
   {
      int position = offsets.getFirstValue(index);
      int length = offsets.getSecondValue(index);
      byte[] bytes = readBytes(index,length,position);
      if (spanned)
         position = 0;
      // Big-endian: the first byte is the most significant and keeps its sign. For example, 01 02
      // gives 258 and FF 00 gives -256.
      long l = bytes[position];
      for (int i = 1; i < length; i++)
      {
         l <<= 8;
         l += (0xFF & bytes[position + i]);
      }
      return l;
   }

   /**
    * Read the column bytes with swapped 4 byte groups and convert to a long.
    */
   final long getBigEndianLong(final int index, final TdsConnection con)
   {
      byte[] bytesBE = getBytes(index,con);
      int length = bytesBE.length;
      byte[] bytes = bytesBE;
      if (length == 4 || length == 8)
      {
         bytes = new byte[length];
         // Each 4 byte group is reversed, then the result is read most significant byte first. For
         // example, 01 00 00 00 02 00 00 00 gives 4294967298.
         bytes[3] = bytesBE[0];
         bytes[2] = bytesBE[1];
         bytes[1] = bytesBE[2];
         bytes[0] = bytesBE[3];
         if (length == 8)
         {
            bytes[7] = bytesBE[4];
            bytes[6] = bytesBE[5];
            bytes[5] = bytesBE[6];
            bytes[4] = bytesBE[7];
         }
      }
      long l = bytes[0];
      for (int i = 1; i < bytes.length; i++)
      {
         l <<= 8;
         l += (0xFF & bytes[i + 0]);
      }
      return l;
   }

   /**
    * Read a little-endian sequence of bytes and convert to a long.
    */
   final long readLittleEndian(final int index, int offset1, final int offset2)
   {
      int position = offsets.getFirstValue(index);
      byte[] data = readBytes(index,offset1 + offset2,position);
      if (spanned)
         position = 0;
      long l = 0;
      for (int i = offset2 - 1; i >= 0; i--)
      {
         l <<= 8;
         l += (data[position + offset1 + i] & 0xFF);
      }
      return l;
   }

   /**
    * Convert a little-endian sequnce of bytes(up to 8) to a long value.
    */
   private static long decodeLong(final byte[] data, final int position, final int length)
   {
      // A single byte is unsigned. For longer values the last byte is the most significant and
      // carries the sign. For example, 34 12 gives 4660 and FF FF gives -1.
      if (length == 1)
         return data[position] & 0xFF;
      int u = length - 1;
      long ret = data[position + u];
      for (;u > 0;)
      {
         u--;
         ret <<= 8;
         ret += (data[position + u] & 0xFF);
      }
      return ret;
   }

   /**
    * A integer has allways four byte length
    *
    * @param data
    *           The data source
    * @param pos
    *           The position
    * @return The int value
    */
   private static int decodeInt(final byte[] data, final int pos)
   {
      // Little-endian. The top byte is not masked, so its sign extends; for example, 01 00 00 80
      // gives -2147483647.
      return (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8) + ((data[pos + 2] & 0xFF) << 16) + (data[pos + 3] << 24);
   }

   /**
    * A short has allways two byte length
    *
    * @param data
    *           The data source
    * @param pos
    *           The position
    * @return the short value
    */
   private static short decodeShort(final byte[] data, final int pos)
   {
      // The cast keeps the sign, so callers that need 0..65535 mask the result with 0xFFFF.
      return (short)((data[pos] & 0xFF) + (data[pos + 1] << 8));
   }

   /**
    * Get the value of a column in the current row as a Java byte.
    *
    * @param index
    *           The column index
    * @return an byte that present the value.
    */
   final byte getByte(final int index, final int columnType)
   {
      byte[] bytes;
      int pos = offsets.getFirstValue(index);
      bytes = readBytes(index,offsets.getSecondValue(index),pos);
      if (spanned)
         pos = 0;
      return bytes[pos];
   }

   final Timestamp getTimestamp(final int index, final boolean useGMT) throws SQLException
   {

      int pos = offsets.getFirstValue(index);
      int length = offsets.getSecondValue(index);
      byte[] data = readBytes(index,length,pos);
      if (spanned)
         pos = 0;
      switch (length)
      {
         case 0 :
            return null;
         case 4 :
            {
               // Both halves are read as unsigned 16-bit values, and the day count is passed on
               // one higher than stored.
               int days = ((decodeShort(data, pos) & 0xFFFF) + 1);
               int minutes = (decodeShort(data, pos + 2) & 0xFFFF);
               return TimeUtil.toTimestamp(days,minutes,0,0,useGMT);
            }
         case 8 :
            {
               // This day count is a signed 32-bit value and is likewise passed on one higher than
               // stored.
               int days = decodeInt(data,pos) + 1;
               // the time part is counted in 1/300 seconds
               int ticks = decodeInt(data,pos + 4);
               // For example, 18301 ticks give 1 minute, 1 second and 1 tick left over, and 1 tick
               // is 3333333 ns.
               int minutes = ticks / (60 * 300);
               ticks %= (60 * 300);
               int seconds = ticks / 300;
               ticks -= seconds * 300;
               int nanos = (int)(ticks * 10000000L / 3);
               // Nanos are rounded to whole milliseconds: 3333333 becomes 3000000, and 2 ticks
               // (6666666) become 7000000.
               int y = nanos % 1000000;
               if (y > 0)
               {
                  nanos = (nanos / 1000000) * 1000000;
                  if (y > 500000)
                     nanos += 1000000;
               }
               return TimeUtil.toTimestamp(days,minutes,seconds,nanos,useGMT);
            }
      }
      // Only lengths 0, 4 and 8 are known; any other length raises S1000.
      throw TdsDriver.factory.createException(null,"Unknown datetime data type. length:" + length,"S1000");
   }

   /**
    * Get the UUID or GUID value from database
    *
    * @param index
    *           The column index
    * @return the UUID
    */
   final String getGuid(final int index)
   {
      int position = offsets.getFirstValue(index);
      int length = offsets.getSecondValue(index);
      byte[] data = readBytes(index, length, position);
      if (spanned)
         position = 0;
      // A value shorter than 8 bytes gives null.
      if (length < 8)
         return null;
      StringBuffer textRep = new StringBuffer(36);
      // The first 4 bytes and the next two 2 byte groups are printed in reversed byte order. The
      // remaining bytes keep stored order, with a dash before bytes 8 and 10. 16 bytes give the 36
      // characters of the 8-4-4-4-12 form.
      for (int i = 3; i >= 0; i--)
      {
         textRep.append(TdsConnection.hexDigitChars[(((data[i + position]) >> 4) & 0xF)]);
         textRep.append(TdsConnection.hexDigitChars[((data[i + position]) & 0xF)]);
      }
      textRep.append('-');

      for (int i = 5; i >= 4; i--)
      {
         textRep.append(TdsConnection.hexDigitChars[(((data[i + position]) >> 4) & 0xF)]);
         textRep.append(TdsConnection.hexDigitChars[((data[i + position]) & 0xF)]);
      }
      textRep.append('-');

      for (int i = 7; i >= 6; i--)
      {
         textRep.append(TdsConnection.hexDigitChars[(((data[i + position]) >> 4) & 0xF)]);
         textRep.append(TdsConnection.hexDigitChars[((data[i + position]) & 0xF)]);
      }

      for (int i = 8; i < length; i++)
      {
         if ((i == 8) || (i == 10))
            textRep.append('-');
         textRep.append(TdsConnection.hexDigitChars[(((data[i + position]) >> 4) & 0xF)]);
         textRep.append(TdsConnection.hexDigitChars[((data[i + position]) & 0xF)]);
      }
      return textRep.toString();
   }

   /**
    * Get the String representation from the buffer
    *
    * @param index
    *           The column index
    * @param useEncoding
    *           true to decode the bytes with the given encoding
    * @param encoding
    *           The name of the encoding
    * @return the String representation
    */
   final String getString(final int index, final boolean useEncoding, final String encoding)
   {
      int position = offsets.getFirstValue(index);
      int length = offsets.getSecondValue(index);
      byte[] data = readBytes(index, length, position);
      if (spanned)
         position = 0;
      try
      {
         // If decoding fails for any reason, including an unknown encoding name, the fallback
         // below maps each byte to the char with the same value 0..255.
         if (useEncoding)
            return new String(data, position, length, encoding);
      }
      catch (Throwable e)
      {
         // fall through
      }
      return new String(data, 0, position, length);
   }

   /**
    * Create a unicode String object from the raw bytes
    *
    * @param index
    *           The column index
    * @param con
    *           The connection object for a conversion
    * @return the String representation of the raw bytes.
    */
   final String getUnicodeString(final int index, final TdsConnection con)
   {
      int position = offsets.getFirstValue(index);
      int length = offsets.getSecondValue(index);
      byte[] data = readBytes(index, length, position);
      if (spanned)
         position = 0;
      // Two bytes make one character, so an odd trailing byte is dropped; length 7 gives 3
      // characters.
      return con.readString(data, position, length / 2);
   }
}
