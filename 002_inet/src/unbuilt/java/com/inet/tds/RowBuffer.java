/*
 * Stores the cells of result rows as slices of received byte arrays and decodes them on demand.
 * Each cell has an entry in an IntTripleList with a buffer position, byte offset and length (-1
 * for SQL NULL). The data itself lives in the byte arrays held by a PacketWriter. A value may
 * start near the end of one array and continue at the start of the array that the next cell's
 * entry refers to. readSpan joins such a value, and the typed readers then decode it with
 * little-endian or big-endian helpers.
 */
package com.inet.tds;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Timestamp;

    public static class RowBuffer implements Cloneable, Serializable {

        /**
         * Buffer storing data. cells should refer to data in this buffer only.
         * Sometimes one value might be split over two buffer entries. That
         * happens when a buffer runs out of space in the middle of a value.
         */
        private PacketWriter buffer;

        /**
         * A triplet list with buffer index, byte offset and length of each cell.
         */
        private IntTripleList index;

        /**
         * rowCount is the number of cell entries added through appendRow or setLength, not the
         * number of rows.
         */
        private int rowCount;
        /**
         * Set by readSpan and readColumn to tell the caller whether the returned array is a joined
         * copy starting at 0. Every reader checks it right after its readSpan call and before any
         * other read.
         */
        private boolean spanned;

        public RowBuffer() {
            reset();
            spanned = false;
        }

        int getCount() {
            return rowCount;
        }

        /**
         * Adds a new 10-byte array as a buffer entry and passes rowLen and that entry's position
         * to index.append; rowCount is then taken from the index size.
         */
        void setLength(int rowLen) {
            buffer.add(new byte[10]);
            int off = buffer.size();
            index.append(rowLen, off - 1);
            rowCount = index.size();
        }

        void reset() {
            buffer = new PacketWriter();
            index = new IntTripleList();
            rowCount = 0;
        }

        /**
         * Copies each buffer array and the index, so changing a cell in the clone leaves the
         * original untouched.
         */
        protected Object clone() throws CloneNotSupportedException {
            RowBuffer b = new RowBuffer();
            b.rowCount = rowCount;
            b.buffer = new PacketWriter();
            for (int i = 0; i < buffer.size(); i++) {
                b.buffer.add(buffer.get(i).clone());
            }
            b.index = (IntTripleList) index.clone();
            b.spanned = false;
            return b;
        }

        /**
         * A length of 0 gives TdsConnection.EMPTY_BYTES on an sql7 connection, otherwise null like
         * SQL NULL. A value that runs past the end of its array is completed from the start of the
         * array of cell ind + 1.
         */
        public byte[] readColumn(int ind, TdsConnection con) {
            int length = index.length(ind);
            if (length == -1) {
                return null;
            }
            if (length == 0) {
                return con != null && con.sql7 ? TdsConnection.EMPTY_BYTES : null;
            } else {
                int off = index.offset(ind);
                int bi1 = index.bufferIndex(ind);

                byte[] result = new byte[length];
                byte[] arr = buffer.get(bi1);
                if (arr.length >= off + length) {
                    System.arraycopy(arr, off, result, 0, length);
                } else {
                    byte[] arr2 = buffer.get(index.bufferIndex(ind + 1));
                    int part1 = arr.length - off;
                    System.arraycopy(arr, off, result, 0, part1);
                    System.arraycopy(arr2, 0, result, part1, length - part1);
                    spanned = true;
                }
                return result;
            }
        }

        /**
         * Read a number of bytes, understanding byte positions which are
         * located in 2 different buffer entries, return byte array with data
         */
        private byte[] readSpan(int ind, int len, int off) {
            // When the value fits, the whole array is returned and the caller keeps using the cell
            // offset. For example, with a 100-byte array, off 96 and len 8, four bytes come from
            // each array into a new 8-byte result.
            byte[] arr = buffer.get(index.bufferIndex(ind));
            if (arr.length >= off + len) {
                spanned = false;
                return arr;
            }
            byte[] result = new byte[len];
            byte[] arr2 = buffer.get(index.bufferIndex(ind + 1));
            int part1 = arr.length - off;
            System.arraycopy(arr, off, result, 0, part1);
            System.arraycopy(arr2, 0, result, part1, len - part1);
            spanned = true;
            return result;
        }

        /**
         * A shorter value overwrites the old bytes and lowers the recorded length. After that,
         * only values up to the new length fit in place; larger ones become a buffer entry of
         * their own at offset 0.
         */
        public void setColumn(int ind, byte[] value) {
            if (value == null) {
                index.setLength(ind, -1);
            } else {
                int len = index.length(ind);
                int vlen = value.length;
                // overwrite in place only if the new value fits into the old cell
                if (vlen <= len) {
                    index.setLength(ind, vlen);
                    int bi1 = index.bufferIndex(ind);
                    System.arraycopy(value, 0,
                            buffer.get(bi1),
                            index.offset(ind),
                            vlen);
                } else {
                    buffer.add(value);
                    index.setLength(ind, vlen);
                    index.setBufferIndex(ind, buffer.size() - 1);
                    index.setOffset(ind, 0);
                }
            }
        }

        /**
         * Consecutive cells that come from the same array (checked by reference) share one buffer
         * entry.
         */
        void appendRow(int ind, int length, byte[] rowBuffer) {
            rowCount++;
            if (buffer.size() <= 0 || buffer.get(buffer.size() - 1) != rowBuffer) {
                buffer.add(rowBuffer);
            }
            index.add(ind, length, buffer.size() - 1);
        }

        void appendBuffer(byte[] b) {
        }

        int getLength(int ind) {
            return index.length(ind);
        }

        boolean isNull(int ind) {
            return index.length(ind) == -1;
        }

        /**
         * Read Boolean from stored data. If the data represents a longer type,
         * the last byte is read.
         */
        Boolean readBoolean(int ind) {
            int off = index.offset(ind);
            int len = index.length(ind);
            byte[] arr = readSpan(ind, len, off);
            if (spanned) {
                off = 0;
            }
            boolean b = arr[off + len - 1] != 0;
            return new Boolean(b);
        }

        /**
         * Read an integer value from stored data. This function returns
         * Integer, Long or null.
         */
        Object readObject(int ind) {
            int off = index.offset(ind);
            int len = index.length(ind);
            byte[] arr = readSpan(ind, len, off);
            if (spanned) {
                off = 0;
            }
            switch (len) {
            case 0:
                return null;
            case 1:
                return new Integer(arr[off] & 0xFF);
            case 2:
                return new Integer((int) readVarBytes(arr, off, len));
            case 4:
                return new Integer(readIntLe(arr, off));
            default:
                return new Long(readVarBytes(arr, off, len));
            }
        }

        int readInt(int ind) {
            int off = index.offset(ind);
            byte[] arr = readSpan(ind, index.length(ind), off);
            if (spanned) {
                off = 0;
            }
            return readIntLe(arr, off);
        }

        long readLongValue(int ind) {
            int off = index.offset(ind);
            int len = index.length(ind);
            byte[] arr = readSpan(ind, len, off);
            if (spanned) {
                off = 0;
            }
            return readVarBytes(arr, off, len);
        }

        /**
         * Reads big-endian with a signed first byte: FF 01 gives -255.
         */
        long readLong(int ind) {
            int off = index.offset(ind);
            int len = index.length(ind);
            byte[] arr = readSpan(ind, len, off);
            if (spanned) {
                off = 0;
            }
            long result = arr[off];
            for (int i = 1; i < len; i++) {
                result = (result << 8) + (arr[off + i] & 0xFF);
            }
            return result;
        }

        /**
         * Read a Long from a 4 or 8 byte value whose 4 byte halves are stored
         * in reversed byte order.
         */
        long readLongColumn(int ind, TdsConnection con) {
            byte[] arr = readColumn(ind, con);
            int len = arr.length;
            byte[] larr = new byte[len];
            if (len == 4 || len == 8) {
                // reverse array (low/high endian)
                larr = new byte[len];
                larr[3] = arr[0];
                larr[2] = arr[1];
                larr[1] = arr[2];
                larr[0] = arr[3];
                if (len == 8) {
                    larr[7] = arr[4];
                    larr[6] = arr[5];
                    larr[5] = arr[6];
                    larr[4] = arr[7];
                }
            }
            int off = 0;
            long result = larr[off];
            for (int i = 1; i < len; i++) {
                result = (result << 8) + (larr[off + i] & 0xFF);
            }
            return result;
        }

        /**
         * scale is a byte offset into the cell and len is the byte count. The bytes are read
         * unsigned, little-endian: 34 12 gives 0x1234. When readSpan joins the bytes, the copy
         * already starts at off + scale, so both are reset to 0.
         */
        long readVarLong(int ind, int scale, int len) {
            int off = index.offset(ind);
            byte[] arr = readSpan(ind, len, off + scale);
            if (spanned) {
                off = 0;
                scale = 0;
            }

            long value = 0;
            for (int i = len - 1; i >= 0; i--) {
                value = (value << 8) + (arr[off + scale + i] & 0xFF);
            }
            return value;
        }

        /**
         * Little-endian, with the last (most significant) byte sign-extended. For example, 01 FF
         * gives -1 * 256 + 1 = -255, while a single byte is unsigned.
         */
        private static long readVarBytes(byte[] b, int ind, int length) {
            if (length == 1) {
                return b[ind] & 0xFF;
            }
            length--;
            long result = b[ind + length];
            while (length > 0) {
                length--;
                result = result * 256 + (b[ind + length] & 0xFF);
            }
            return result;
        }

        /**
         * The top byte is not masked, so bit 31 gives a negative int.
         */
        private static int readIntLe(byte[] b, int ind) {
            return (b[ind] & 0xFF)
                    + ((b[ind + 1] & 0xFF) << 8)
                    + ((b[ind + 2] & 0xFF) << 16)
                    + (b[ind + 3] << 24);
        }

        private static short readShortLe(byte[] b, int ind) {
            return (short) ((b[ind] & 0xFF) + (b[ind + 1] << 8));
        }

        byte readByte(int ind, int ix) {
            int off = index.offset(ind);
            byte[] arr = readSpan(ind, index.length(ind), off);
            if (spanned) {
                off = 0;
            }
            return arr[off + ix];
        }

        Timestamp readDateTime(int ind, boolean local)
                throws SQLException {
            int off = index.offset(ind);
            int len = index.length(ind);
            byte[] arr = readSpan(ind, len, off);
            if (spanned) {
                off = 0;
            }
            switch (len) {
            case 0:
                return null;
            case 4: { // small datetime
                // Both shorts are masked to unsigned 0..65535 before use.
                int days = (readShortLe(arr, off) & 0xFFFF) + 1;
                int minutes = readShortLe(arr, off + 2) & 0xFFFF;
                return DateTimeCodec.createTimestamp(days, minutes, 0, 0, local);
            }
            case 8: { // datetime
                int days = 1 + readIntLe(arr, off);
                int units = readIntLe(arr, off + 4);
                // Worked example with units = 18305: hours = 1, frest = 305 and minutes = 1. nanos
                // is then 5 * 1E07 / 3, about 16.67 million.
                int hours = units / 18000;
                float frest = units % 18000;
                int minutes = (int) (frest / 300);
                int nanos = (int) ((frest - minutes * 300) * 1E07F / 3.0F);
                // nanos is rounded to whole millions, with more than half rounding up. In the
                // example, the rest of about 666667 lifts 16 million to 17000000.
                int rest = nanos % 1000000;
                if (rest > 0) {
                    nanos = nanos / 1000000 * 1000000;
                    if (rest > 500000) {
                        nanos += 1000000;
                    }
                }
                return DateTimeCodec.createTimestamp(days, hours, minutes, nanos, local);
            }
            default:
                throw TdsDriver.factory.createException("Unknown datetime data type. length:" + len, "S1000");
            }
        }

        String readString(int ind) {
            int off = index.offset(ind);
            int len = index.length(ind);
            byte[] arr = readSpan(ind, len, off);
            if (spanned) {
                off = 0;
            }
            // Prints bytes 3..0, 5..4 and 7..6 in reversed order, then bytes 8 onward in stored
            // order with dashes before bytes 8 and 10. A 16-byte cell therefore gives the
            // 8-4-4-4-12 layout of 36 characters.
            if (len < 8) {
                // wrong Guid, don't process, return null.
                return null;
            }
            FastStringBuilder sb = new FastStringBuilder(36);
            int i;
            for (i = 3; i >= 0; i--) {
                sb.append(TdsConnection.HEX_CHARS[(arr[i + off] >> 4) & 0xF]);
                sb.append(TdsConnection.HEX_CHARS[arr[i + off] & 0xF]);
            }
            sb.append('-');
            for (i = 5; i >= 4; i--) {
                sb.append(TdsConnection.HEX_CHARS[(arr[i + off] >> 4) & 0xF]);
                sb.append(TdsConnection.HEX_CHARS[arr[i + off] & 0xF]);
            }
            sb.append('-');
            for (i = 7; i >= 6; i--) {
                sb.append(TdsConnection.HEX_CHARS[(arr[i + off] >> 4) & 0xF]);
                sb.append(TdsConnection.HEX_CHARS[arr[i + off] & 0xF]);
            }
            for (i = 8; i < len; i++) {
                if (i == 8 || i == 10) {
                    sb.append('-');
                }
                sb.append(TdsConnection.HEX_CHARS[(arr[i + off] >> 4) & 0xF]);
                sb.append(TdsConnection.HEX_CHARS[arr[i + off] & 0xF]);
            }
            return sb.toString();
        }

        /**
         * When nch is set, the bytes are decoded with the named charset. If that throws, or when
         * nch is false, the deprecated String constructor with hibyte 0 turns each byte into one
         * char, so 41 E9 gives "A" and U+00E9.
         */
        String readStringCharset(int ind, boolean nch, String charset) {
            int off = index.offset(ind);
            int len = index.length(ind);
            byte[] arr = readSpan(ind, len, off);
            if (spanned) {
                off = 0;
            }
            try {
                if (nch) {
                    return new String(arr, off, len, charset);
                }
            } catch (Throwable th) {
                // Ignore.
            }
            return new String(arr, 0, off, len);
        }

        /**
         * decodeString gets half the byte length, so a 10-byte cell passes 5.
         */
        String readConverted(int ind, TdsConnection con) {
            int off = index.offset(ind);
            int len = index.length(ind);
            byte[] arr = readSpan(ind, len, off);
            if (spanned) {
                off = 0;
            }
            return con.decodeString(arr, off, len / 2);
        }
    }
