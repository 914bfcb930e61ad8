package com.inet.tds;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * A table of raw data byte[] fetched from server.<br>
 * The fetched bytes are stored in pages; for each column the offset, length
 * and page index are kept.
 */
final class RowData implements Serializable, Cloneable {

    /**
    * The fetched data as a list of byte array pages.
    */
    private ByteChunkList pages;

    /**
    * Length, offset and page index of each column.
    */
    private IntTriTable offsets = new IntTriTable();

    /**
    * This counts the number of modifications to this data structure.
    */
    private int modCount;

    /**
     * Set if the last read value spanned two pages and was copied into a new array.
     */
    private boolean spanned;

	RowData() {
		clear();
	}

	final int getModCount() {
		return modCount;
	}

	/**
	 * Every added column gets its own 10-byte page, and the new page index is recorded for colNum.
	 */
	final void addColumn(int colNum) {
		pages.add(new byte[10]);
		int page = pages.size()-1;
		offsets.insertGaps(colNum, page);
		// modCount is set to the entry count rather than incremented.
		modCount = offsets.count();
	}

	/**
	 * Resets the pages, the offsets and the modification count.
	 */
	final void clear() {
		pages = new ByteChunkList();
		offsets.clear();
		modCount = 0;
	}

	/**
	 * Creates a copy with its own page list and offsets; the page arrays are shared.
	 */
	protected final RowData copy() {
		// The page arrays are shared, so bytes written into a page through setBytes show in both
		// the copy and the original.
		RowData copier = new RowData();
		copier.modCount = modCount;
		copier.pages = new ByteChunkList();
		for (int i =0; i < pages.size(); i++) {
			copier.pages.add(pages.get(i));
		}
		copier.offsets = offsets.copy();
		// spanned describes only the last read, so it is not carried over to the copy.
		copier.spanned = false;
		return copier;
	}

	/**
	* Returns a copy of the column's bytes from the table of raw fetched data. <br>
	* Data that spans two pages is joined.
	*/
	final public byte[] getBytes(int colNum, TdsConnection conn) {
		int length = offsets.getValue(colNum);	// length of data
		// A length of -1 marks SQL NULL. A length of 0 gives EMPTY_BYTES only when a connection
		// with emptyForNull is given; otherwise it gives null.
		if (length == -1){						// null
			return null;
		} else if (length == 0) {
			if (conn != null) {
				return conn.emptyForNull ? TdsConnection.EMPTY_BYTES : null;
			} else {
				return null;
			}
		}
		int offset = offsets.getKey(colNum);
		int page   = offsets.getFlag(colNum);
		byte[] result = null;
		byte[] dataPage = pages.get(page);
		if ((dataPage.length >= offset + length)) {
			// Contiguous data
			result = new byte[length];
			System.arraycopy(dataPage, offset, result, 0, length);
		} else {
			// Column data spans pages; the rest is in the page of the next column.
			byte[] dataPage2 = pages.get(offsets.getFlag(colNum+1));
			result = new byte[length];
			int len1 = dataPage.length - offset;
			int len2 = length - len1;
			System.arraycopy(dataPage,  offset, result, 0,    len1);
			System.arraycopy(dataPage2, 0,      result, len1, len2);
			spanned = true;
		}
		return result;
	}

	private byte[] readSegment (int col, int length, int dataOffset) {
		byte[] array;
		// When the value is contiguous, the page itself is returned and callers index from
		// dataOffset. When it spans two pages, a fresh array starting at 0 is returned and spanned
		// is set, so every caller resets its offset to 0.
		byte[] dataPage = pages.get(offsets.getFlag(col));
		if (dataPage.length >= (dataOffset + length)) {
            // Contiguous data, so just return a reference to the underlying array.
            spanned = false;
			array = dataPage;
		} else {
			// Column data spans pages, so construct a contiguous array
			byte[] dataPage2 = pages.get(offsets.getFlag(col+1));
			array = new byte[length];
			int len1 = dataPage.length - dataOffset;
			int len2 = length - len1;
			System.arraycopy(dataPage,  dataOffset, array, 0,    len1);
			System.arraycopy(dataPage2, 0,          array, len1, len2);
            spanned = true;
		}
        return array;
	}

	/**
	* Populates a byte[] from the table of raw fetched data. <br>
	* @param val byte[] containing assigned value, or null
	*/
	public final void setBytes(int colNum, byte[] val) {
		if (val == null) {
			// A null value is stored as length -1.
			offsets.setValue(colNum, -1);
			return;
		}
		// getValue holds the column's stored length here, not an offset.
		int offset = offsets.getValue(colNum);
		int length = val.length;	// length of data

		if (length <= offset) {
			offsets.setValue(colNum, length);
			int page = offsets.getFlag(colNum);
			byte[] dataPage = pages.get(page);
			System.arraycopy(val, 0, dataPage, offsets.getKey(colNum), length);
		} else {
			// Otherwise the array itself becomes a new page, and the column is pointed at that
			// page.
			pages.add(val);
			offsets.setValue(colNum, length);
			offsets.setFlag(colNum, pages.size()-1);
			offsets.clearKey(colNum, 0);
		}
	}

	/**
	 * Stores a (portion) segment of a column value.
	 * The chunk is added as a new page unless it is already the last page.
	 */
	final void storeSegment(int col, int offset, byte[] chunk) {
		modCount++;
		int page = pages.size() - 1;
		// Pages are compared by reference, so consecutive segments from the same chunk share one
		// page. page is -1 when no page exists yet.
		if (page < 0 || pages.get(page) != chunk) {
			pages.add(chunk);
			page++;
		}
		offsets.add(col, offset, page);
	}

	final int getLength(int col) {
		return offsets.getValue(col);
	}

	/**
	 * A column is null if its length is -1, or if its length is 0 and the
	 * connection does not return empty values for it.
	 */
	final boolean isNull(int col, TdsConnection conn) {
		int offset = offsets.getValue(col);
		// conn is dereferenced when the length is 0, so it must not be null then.
		if (offset == -1 || ( offset == 0 && !conn.emptyForNull) )
			return true;
		return false;
	}

    /**
     * Returns the last data byte indicating true or false.
     */
	final Boolean getBoolean(int col) {
		int offset   = offsets.getKey(col);
		int length   = offsets.getValue(col);
        byte[] array = readSegment(col, length, offset);
        if (spanned) offset = 0;
		// Only the last byte of the value counts; any nonzero byte is true.
		boolean result = array[offset+length-1] != 0;
		return new Boolean(result);
	}

    /**
     * Retrieves a java.lang.Integer or java.lang.Long representing simple integers.
     */
	final Object getObject(int col) {
		int offset   = offsets.getKey(col);
		int length   = offsets.getValue(col);
        byte[] array = readSegment(col, length, offset);
        if (spanned) offset = 0;
		// Length 1 is read unsigned. Lengths 2 and 8 are read as signed little-endian values.
		// Length 4 goes through decodeInt.
		switch(length) {
			case 0:
				return null;
			case 1:
				return new Integer(array[offset]&0x000000FF);
			case 2:
				return new Integer((int)decodeLong(array, offset, length));
			case 4:
				return new Integer(decodeInt(array, offset));
			default:
				return new Long(decodeLong(array, offset, length));
		}
	}

    /**
     * Faster reading of data bytes intended to be an int.
     */
	final int getInt(int col) {
		int offset   = offsets.getKey(col);
        // Always decodes four bytes from the value start, whatever the stored length.
        byte[] array = readSegment(col, offsets.getValue(col), offset);
        if (spanned) offset = 0;
		return decodeInt(array, offset);
	}

    /**
     * Decodes bytes intended to be a long.
     */
	final long getLong(int col) {
		int offset   = offsets.getKey(col);
		int length   = offsets.getValue(col);
        byte[] array = readSegment(col, length, offset);
        if (spanned) offset = 0;
		return decodeLong(array, offset, length);
	}

	/**
	 * Decodes series of bytes as a big-endian integer with a signed first byte.
	 */
	private long readUnsignedBigEndian(int col) {
		int offset   = offsets.getKey(col);
		int length   = offsets.getValue(col);
        byte[] array = readSegment(col, length, offset);
        if (spanned) offset = 0;
		// The first byte keeps its sign, so bytes 0xFF 0x01 give -255.
		long val = array[offset];
		for (int i = 1; i < length; i++) {
			  val = (val << 8) + (array[offset+i]&0x000000FF);
		}
		return val;
	}

	/**
	 * Decodes little-endian (reversed) integer of 4 or 8 bytes; other lengths give 0.
	 */
	final long getLongReversed(int colNum, TdsConnection conn) {
		byte[] in = getBytes(colNum, conn);
		// Each 4-byte half is reversed on its own, and the halves keep their order. For example,
		// bytes 01 00 00 00 02 00 00 00 give 0x0000000100000002.
		int length = in.length;
		byte[] order = new byte[length];
		if (length == 4 || length == 8) {
			order = new byte[length];
			order[3] = in[0];
			order[2] = in[1];
			order[1] = in[2];
			order[0] = in[3];
			if (length == 8) {
				order[7] = in[4];
				order[6] = in[5];
				order[5] = in[6];
				order[4] = in[7];
			}
		}
		long val = order[0];
		for (int i = 1; i < length; i++) {
			  val = (val << 8) + (order[i + 0]&0x000000FF);
		}
		return val;
	}

    /**
     * Reads data as an little-endian fixed-length integer of specified length.
     */
	final long getLongAt(int col, int offset, int length) {
		int offset0   = offsets.getKey(col);
        byte[] array = readSegment(col, length, offset0 + offset);
        if (spanned) { offset0 = 0; offset = 0; }
		long val = 0;
		// Reading runs from the highest index down, so the byte at offset is the least
		// significant; for example, bytes 34 12 give 0x1234. No byte is sign-extended.
		for (int i = length-1; i >=0; i--) {
			  val = (val << 8) + (array[offset0+offset+i]&0x000000FF);
		}
		return val;
	}

	/**
	 * Decodes a series of bytes as a little-endian integer; the highest byte is
	 * signed unless the length is 1.
	 */
	private static long decodeLong(byte[] array, int offset, int length) {
		long val;
		if (length == 1) {
			val =  array[offset]&0x000000FF;
		} else {
			// The most significant byte carries the sign, so bytes FE FF give -2. A single byte
			// 0xFF gives 255.
			val = array[offset + --length];
			while (length > 0) {
				val = (val << 8) + (array[offset + --length]&0x000000FF);
			}
		}
		return val;
	}

    /**
     * Decodes 4 bytes as little-endian integer.
     */
	private static int decodeInt(byte[] array, int offset) {
		return   (array[offset] &0x000000FF)
			   + ((array[offset+1]&0x000000FF) << 8)
			   + ((array[offset+2]&0x000000FF) << 16)
			   +  (array[offset+3]<<24);
	}

    /**
     * Decodes 2 bytes as little-endian short.
     */
	private static short decodeShort(byte[] array, int offset) {
		return (short)(  (array[offset  ]&0x000000FF)
					  + (array[offset+1] << 8)
					  );
	}

    /**
     * Returns the first byte of the column value.
     */
	final byte getByte(int col, int ix) {
		int offset = offsets.getKey(col);
        byte[] array = readSegment(col, offsets.getValue(col), offset);
        if (spanned) offset = 0;
        return array[offset];
	}

	/**
	* Populates a java.sql.Timestamp holder from an array of raw bytes.
	*/
	final Timestamp getTimestamp(int col, boolean useDefaultTimeZone)
			throws SQLException {
		int offset   = offsets.getKey(col);
		int length   = offsets.getValue(col);
        byte[] array = readSegment(col, length, offset);
        if (spanned) offset = 0;
		int d=0, i=0, s=0, f=0;
		switch(length) {
			case 0:
				return null;
			case 4:
				// two shorts: days and minutes
				return DateTimeUtil.createTimestamp((decodeShort(array, offset) & 0x0000FFFF)+1,
						decodeShort(array, offset + 2) & 0x0000FFFF, 0, 0, useDefaultTimeZone);

			case 8:
				// first four bytes are days, second four bytes are 1/300's of a second.
				d = decodeInt(array, offset)+1;
				int tmpinc= decodeInt(array,offset + 4);
				int perminc= 60*300;       // 1 minute  = 60 secs, 300 = 1 sec

				// For example, 37650 ticks split into 2 minutes (36000), 5 seconds (1500) and 150
				// ticks left over.
				i=tmpinc/perminc;
				tmpinc=tmpinc%perminc;
				s=tmpinc/300;
				tmpinc=tmpinc-s*300;

				// 1/300th seconds to nanoseconds
				tmpinc=(int)(tmpinc*10000000L/3L);
				//now we have to round off (milli second resolution is '1')
				int rem = tmpinc % 1000000;
				// Rounds to whole milliseconds. One tick is 3333333 ns, which becomes 3000000; two
				// ticks are 6666666 ns, which becomes 7000000.
				if (rem > 0) {
					tmpinc = (tmpinc/1000000)*1000000;
					if (rem > 500000) {
						tmpinc += 1000000;
					}
				}
				f = tmpinc;
				return DateTimeUtil.createTimestamp(d, i, s, f, useDefaultTimeZone);
			default:
				throw TdsDriver.connectionFactory.createSqlException(null, "Unknown datetime data type. length:"+length, "S1000");
		}
	}

    /**
     * Returns a string representation of a GUID.
     */
	final String getGuid(int col) {
		int offset   = offsets.getKey(col);
		int length   = offsets.getValue(col);
        byte[] array = readSegment(col, length, offset);
        if (spanned) offset = 0;
		// A value shorter than 8 bytes gives null. The first three groups are printed
		// byte-reversed and the rest in order, with dashes before bytes 8 and 10, so 16 bytes give
		// the 36-character 8-4-4-4-12 form.
		if (length<8) {
			return null;
		}
		StringBuffer ret = new StringBuffer(36);
		for (int i = 3; i>=0; i--) {
			ret.append(TdsConnection.HEX_DIGITS[(array[i+offset]>>4)&0xf]);
			ret.append(TdsConnection.HEX_DIGITS[array[i+offset]&0xf]);
		}
		ret.append('-');
		for (int i = 5; i>=4; i--) {
			ret.append(TdsConnection.HEX_DIGITS[(array[i+offset]>>4)&0xf]);
			ret.append(TdsConnection.HEX_DIGITS[array[i+offset]&0xf]);
		}
		ret.append('-');
		for (int i = 7; i>=6; i--) {
			ret.append(TdsConnection.HEX_DIGITS[(array[i+offset]>>4)&0xf]);
			ret.append(TdsConnection.HEX_DIGITS[array[i+offset]&0xf]);
		}
		for (int i = 8; i<length; i++) {
			if (i == 8 ||i == 10) {
				ret.append('-');
			}
			ret.append(TdsConnection.HEX_DIGITS[(array[i+offset]>>4)&0xf]);
			ret.append(TdsConnection.HEX_DIGITS[array[i+offset]&0xf]);
		}
		return ret.toString();
	}

    /**
     * Decodes the byte array using a supplied charset.<br>
     * <ul><li>If keepCharset is set and the charset is supported, the bytes are decoded with that charset.</li>
     * <li>Otherwise each byte is taken as one character.</li></ul>
     */
	 final String getString(int col, boolean keepCharset, String charset) {
		int offset = offsets.getKey(col);
		int length = offsets.getValue(col);
        byte[] array = readSegment(col, length, offset);
        if (spanned) offset = 0;
		try {
			// Any failure while decoding with the charset, including an unsupported name, falls
			// through to the fallback below.
			if (keepCharset) {
				return new String(array, offset, length, charset);
			}
		} catch (Throwable ex) {
			//ignored
		}
		// This String constructor takes a high byte of 0, so each byte becomes the char of the
		// same value.
		return new String(array, 0, offset, length);
	}

	final String getNString(int col, TdsConnection conn) {
		int offset = offsets.getKey(col);
		int length = offsets.getValue(col);
        byte[] array = readSegment(col, length, offset);
        if (spanned) offset = 0;
		// Passes half the byte length, which matches two bytes per character.
		return conn.decodeChars(array, offset, length/2);
	}
}
