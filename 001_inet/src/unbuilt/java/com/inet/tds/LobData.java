package com.inet.tds;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * A read-only Clob and Blob over the bytes of a parameter value.
 */
class LobData implements Clob, Blob
{
    /**
     * Type codes whose data is stored with two bytes per character.
     */
    private static final int TYPE_NCHAR = 0xef;
    private static final int TYPE_NVARCHAR = 0xe7;
    private static final int TYPE_TEXT = 0x63;

    byte[] data;
    TdsConnection connection;
    boolean clob;
    int typeCode;

    /**
     * Creates a new LobData object.
     */
    LobData(byte[] data, TdsConnection codec, boolean clob, int typeCode)
    {
        this.data = data;
        connection = codec;
        this.clob = clob;
        this.typeCode = typeCode;
    }

    /**
     * Returns the number of characters or bytes in the large object
     * data. This may or may not be the octet length in the case of
     * the blob.
     */
    public long length() throws SQLException
    {
        // A Clob of a two-byte type reports characters, so 10 bytes give a length of 5. A Blob, or
        // a Clob of any other type, reports the byte count.
        if (clob)
        {
            switch (typeCode)
            {
            case TYPE_NVARCHAR:
            case TYPE_NCHAR:
            case TYPE_TEXT:
                return data.length / 2;
            }
        }

        return data.length;
    }

    /**
     * Returns a copy of the data in this <code>Clob</code> as
     * a <code>String</code>, starting at position <code>pos</code> and
     * continuing for a length of <code>length</code>
     * characters.
     */
    public String getSubString(long pos, int length)
                        throws SQLException
    {
        // This switch looks only at the type code and never at the clob flag, so a Blob of a
        // two-byte type is decoded two bytes per character here too.
        switch (typeCode)
        {
        case TYPE_NVARCHAR:
        case TYPE_NCHAR:
        case TYPE_TEXT:
             // Positions are 1-based and each character takes two bytes, so pos 3 starts at byte
             // offset 4.
             return connection.decodeString(data, (int)(pos - 1) * 2,
                                       length);

        default:
        {
            try
            {
                // The connection charset is used only when the connection reports it as supported.
                // Any Throwable from decoding falls through to the byte-per-character conversion
                // below.
                if (connection.charsetSupported)
                {
                    return new String(data, (int)pos - 1, length,
                                      connection.charset);
                }
            }
            catch (Throwable e)
            {
                ;
            }

            // This deprecated constructor sets each char's high byte to 0, so the bytes 0 to 255
            // become the characters U+0000 to U+00FF.
            return new String(data, 0, (int)pos - 1, length);
        }
        }
    }

    /**
     * Returns the content of this
     * <code>Clob</code> as a Reader.
     */
    public Reader getCharacterStream() throws SQLException
    {
        switch (typeCode)
        {
        case TYPE_NVARCHAR:
        case TYPE_NCHAR:
        case TYPE_TEXT:
            // The character count passed is half the byte length, so the whole buffer is decoded.
            String s =  connection.decodeString(data, 0, data.length / 2);
            return new StringReader(s);
        default:
            ByteArrayInputStream bst = new ByteArrayInputStream(data);
            // If the charset reader cannot be built, the plain InputStreamReader below uses the
            // platform default charset.
            if (connection.charsetSupported)
            {
                try
                {
                    return new InputStreamReader(bst, connection.charset);
                }
                catch (Throwable e)
                {
                    ;
                }
            }
            return new InputStreamReader(bst);
        }
    }

    /**
     * Returns the raw bytes of the data as a stream.
     */
    public InputStream getAsciiStream() throws SQLException
    {
        // The raw bytes are returned whatever the type code, so a two-byte type yields two bytes
        // per character.
        return new ByteArrayInputStream(data);
    }

    public long position(String pattern, long start) throws SQLException
    {
        // The pattern is encoded by the connection and searched as bytes; start and the result
        // count characters.
        return charPosition(connection.encodeString(pattern), start);
    }

    /**
     * Searches the encoded pattern. Two-byte types hold two bytes per character, so start and the
     * result are turned between character and byte positions there, and only a match that begins
     * on a character counts.
     */
    private long charPosition(byte[] pattern, long start) throws SQLException
    {
        switch (typeCode)
        {
        case TYPE_NVARCHAR:
        case TYPE_NCHAR:
        case TYPE_TEXT:
            long found = position(pattern, Math.max(start, 1) * 2 - 1);
            // an even byte position is the second byte of a character
            while (found > 0 && found % 2 == 0)
            {
                found = position(pattern, found + 1);
            }
            return found < 0 ? found : (found + 1) / 2;
        default:
            return position(pattern, start);
        }
    }

    public long position(Clob searchClob, long start)
                  throws SQLException
    {
        // Another LobData is searched by its raw bytes without re-encoding them. Any other Clob is
        // read as a string and encoded first.
        if (searchClob instanceof LobData)
        {
            return charPosition(((LobData)searchClob).data, start);
        }
        else
        {
             return this.position(searchClob.getSubString(1,
                         (int)searchClob.length()),
                    start);
        }

    }

    /**
     * Returns all or part of the <code>BLOB</code>
     * value that this <code>Blob</code> object designates as
     * a byte array.
     *
     * @param pos    ordinal position of the first byte in the BLOB
     * value to be extracted; the first byte is at position 1
     * @param length number of consecutive bytes to be copied
     */
    public byte[] getBytes(long pos, int length) throws SQLException
    {
        // The position is 1-based, so pos 1 with length 4 copies data[0] to data[3]. A range past
        // the end makes arraycopy throw IndexOutOfBoundsException.
        byte[] result = new byte[length];
        System.arraycopy(data, (int)pos - 1, result, 0, length);
        return result;
    }

    /**
     * Retrieves the <code>BLOB</code> designated by this <code>Blob</code>
     * instance as a stream.
     */
    public InputStream getBinaryStream() throws SQLException
    {
        return new ByteArrayInputStream(data);
    }

    /**
     * Determines the byte position at which the
     * specified byte <code>pattern</code> begins within the
     * <code>BLOB</code>
     * value that this <code>Blob</code> object represents.
     *
     * @param pattern the byte array to be sought within
     */
    public long position(byte[] pattern, long start)
                  throws SQLException
    {
        byte[] data = this.data;
        byte[] pat = pattern;
        int dataLen = this.data.length;
        int patLen = pattern.length;

        // end is the last index where the whole pattern still fits: 10 data bytes and a 3-byte
        // pattern give 7. If the pattern is longer than the data, end is negative and the loop
        // never runs.
        int end = dataLen - patLen;
        // The 1-based start becomes a 0-based index. A start below 1 searches from the beginning,
        // and a start past the data finds nothing.
        long revPos = (start - 1);

        if (revPos < 0)
        {
            revPos = 0;
        }
        else if (revPos >= dataLen)
        {
            return -1;
        }

        if (patLen == 0)
        {
            return revPos + 1;
        }

        // A cheap test of the first byte comes first, and only a hit on it starts the full
        // comparison.
        byte part = pat[0];
        for (int i = (int)revPos; i <= end; i++)
        {
            if (data[i] != part)
            {
                continue;
            }

            if (i > end)
            {
                return -1;
            }

            // The remaining pattern bytes are compared from the byte after the hit. With i = 2 and
            // patLen = 3, data[3] and data[4] are checked against pat[1] and pat[2], and
            // finalPatPos = 5 stops the check. A mismatch resumes the outer scan.
            int dataPos = i + 1;
            int finalPatPos = dataPos + patLen - 1;
            int patPos = 0;
            patPos++;
            do
            {
                if (dataPos >= finalPatPos)
                {
                    // The match position is returned 1-based.
                    return (i + 1);
                }
            }
            while (data[dataPos++] == pat[patPos++]);
        }

        return -1;
    }

    /**
     * Determines the byte position at which the
     * specified <code>Blob</code> <code>pattern</code> begins within the
     * <code>BLOB</code>
     * value that this <code>Blob</code> object represents.
     *
     * @param pattern the <code>Blob</code> object designating
     *                the <code>BLOB</code> value for which to search in the <code>BLOB</code> value
     *                that this <code>Blob</code> object represents
     */
    public long position(Blob pattern, long start)
                  throws SQLException
    {
        // Another LobData is searched by its bytes directly. Any other Blob is read into an array
        // first.
        if (pattern instanceof LobData)
        {
            return position(((LobData)pattern).data, start);
        }

        return position(pattern.getBytes(1, (int)pattern.length()),
                        start);
    }

    /**
     * This object is read-only, and every mutator in this class throws with state IM001.
     */
    public OutputStream setAsciiStream(long i) throws SQLException
    {
        throw TdsDriver.createSqlException("Function not supported",
                        "IM001");
    }

    /**
     * Not supported; always throws.
     */
    public Writer setCharacterStream(long i)
                              throws SQLException
    {
        throw TdsDriver.createSqlException("Function not supported",
                        "IM001");
    }

    public int setString(long i, String str) throws SQLException
    {
        throw TdsDriver.createSqlException("Function not supported",
                        "IM001");
    }

    public int setString(long i, String str, int j, int k)
                  throws SQLException
    {

        throw TdsDriver.createSqlException("Function not supported",
                        "IM001");
    }

    public void truncate(long i) throws SQLException
    {
        throw TdsDriver.createSqlException("Function not supported",
               "IM001");
    }

    // Blob Interface
    public OutputStream setBinaryStream(long i)
                                 throws SQLException
    {
        throw TdsDriver.createSqlException("Function not supported",
               "IM001");
    }

    public int setBytes(long i, byte[] abyte0)
                 throws SQLException
    {

        throw TdsDriver.createSqlException("Function not supported",
               "IM001");
    }

    public int setBytes(long i, byte[] abyte0, int j, int k)
                 throws SQLException
    {
        throw TdsDriver.createSqlException("Function not supported",
               "IM001");
    }
}
