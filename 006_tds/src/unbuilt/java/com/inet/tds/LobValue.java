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
 * Lob Value Container
  */
class LobValue implements java.sql.Clob,java.sql.Blob{

    /**
     * Construct a Lob Value Container
     *
     * @param data       the actual Lob
     * @param connection the Connection that holds the Lob
     * @param unicode    use Unicode or Characters
     */
    LobValue( byte[] data, TdsConnection connection, boolean unicode, int type){
        // The array is stored as given, not copied, so later changes by the caller show through
        // every getter.
        this.data=data;
        this.connection=connection;
        this.unicode=unicode;
        this.type=type;
    }

    /**
     * Values of these three national character types hold two bytes per character in data; every
     * other type is read one byte per character.
     */
    private static final int NTEXT_TYPE=99;
    private static final int NVARCHAR_TYPE=231;
    private static final int NCHAR_TYPE=239;
    /**
     * Gets the length of this <code>Blob</code> object's
     * BLOB value.
     *
     * @return a <code>long</code> containing the number of
     *         characters in the BLOB value this <code>Blob</code> object represents
     * @exception SQLException if there is an error accessing the
     * length or a UNICODE conversion error is encountered
     */
    public long length()
        throws SQLException{
        // Halving needs both the unicode flag and a national type; otherwise the byte count is
        // returned. Example: 10 bytes of NTEXT give 5, and an odd 11 bytes also give 5 because the
        // division truncates.
        if (unicode) { // return the number of unicode characters stored in the lob
            switch (type){
            case NTEXT_TYPE:
            case NCHAR_TYPE:
            case NVARCHAR_TYPE:
                return data.length /2;
            }
        }
        return data.length;
    }

    /**
     * pos is 1-based as in JDBC. For national types the byte offset is (pos-1)*2, so pos 3 starts
     * at byte 4; length is passed on unchanged.
     */
    public String getSubString(long pos,int length) throws SQLException {
        switch (type){ 
        case NTEXT_TYPE:
        case NCHAR_TYPE:
        case NVARCHAR_TYPE:
            return connection.decodeUnicode(data,(int)(pos-1)*2,length);
        default:
            try{
                // The configured charset is used only when useCharset is set; any Throwable, such
                // as an unknown charset name, falls through to the byte-per-char conversion below.
                if (connection.useCharset)
                    return new String(data,(int)pos-1,length,connection.charsetName);
            }catch (Throwable e){
                // drop through
            }
            // The four-argument String constructor with hibyte 0 maps each byte to the char of
            // equal value, so no charset is involved here.
            return new String(data,0,(int)pos-1,length);
        }
    }
    TdsConnection connection;
    byte[] data;
    boolean unicode;
    int type;

   

    /**
     * Returns an input stream to read the <code>BLOB</code> data.
     *
     * @return an InputStream to read the data in the table
     * @exception SQLException if there is an error activating the stream
     */
    public InputStream getAsciiStream()
        throws SQLException{
        // The raw bytes are returned whatever the type, so for national types the stream yields
        // the stored two-byte units. Each call gets a new stream over the shared array.
        return new ByteArrayInputStream(data);    
    }

    /**
     * Returns a character stream to read the <code>BLOB</code> data.
     *
     * @return A java.io.Reader object (character stream) to read the data in the table
     * @exception SQLException if there is an error activating the stream
     */
    public Reader getCharacterStream()
        throws SQLException{
        switch (type){ 
        case NTEXT_TYPE:
        case NCHAR_TYPE:
        case NVARCHAR_TYPE:
            // The whole value is decoded at once; data.length/2 is the character count, as in
            // length().
            String str=connection.decodeUnicode(data,0,data.length/2);
            return new StringReader(str);
        default:
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            if (connection.useCharset){
                try{
                    // If the charset name is rejected, the same unread stream is wrapped with the
                    // platform default charset instead.
                    return new InputStreamReader(stream,connection.charsetName);
                }catch (Throwable t){
                    // fall back to the default charset
                }
            }
            return new InputStreamReader(stream);
        }
    }

    /**
     * Determines the character position at which the specified substring
     * <code>searchstr</code> appears in the BLOB.  Search begins at
     * position <code>start</code>.
     *
     * @param searchstr the substring for which to search
     * @param start the position at which to begin searching; the first position
     * is 1
     * @return the position at which the substring appears, else -1
     * @exception SQLException if there is an error accessing the
     * BLOB
     */
    public long position(String searchstr,long start)
        throws SQLException{
        // The string is encoded by the connection and matched as bytes; start and the result count
        // characters.
        return charPosition(connection.encode(searchstr),start);

    }

    /**
     * Searches the encoded pattern. National types hold two bytes per character, so start and the
     * result are turned between character and byte positions there, and only a match that begins
     * on a character counts.
     */
    private long charPosition(byte[] pattern,long start) throws SQLException{
        switch (type){
        case NTEXT_TYPE:
        case NCHAR_TYPE:
        case NVARCHAR_TYPE:
            long found=position(pattern,Math.max(start,1)*2-1);
            // an even byte position is the second byte of a character
            while (found>0 && found%2==0){
                found=position(pattern,found+1);
            }
            return found<0 ? found : (found+1)/2;
        default:
            return position(pattern,start);
        }
    }

    /**
     * Determines the character position at which the specified
     * <code>Blob </code> object <code>searchstr</code> appears in this
     * <code>Blob</code> object.  Search begins at position
     * <code>start</code>.
     *
     * @param searchstr the <code>Blob</code> object for which to search
     * @param start the position at which to begin searching; the first position
     * is 1
     * @return the position at which the substring appears, else -1
     * @exception SQLException if there is an error accessing the
     * BLOB or a UNICODE conversion error is encountered
     */
    public long position(Clob searchstr,long start)
        throws SQLException{
        // Another LobValue is searched by its raw bytes without re-encoding; any other Clob is
        // fetched whole as a string first.
        if (searchstr instanceof LobValue)
            return charPosition(((LobValue)searchstr).data,start);
        return position(searchstr.getSubString(1,(int)searchstr.length()),start);
    }

    /**
     * Retrieves all or part of a BLOB
     * designator as a array of bytes.
     *
     * @param pos the ordinal position of the first byte in the BLOB value to
     * be extracted; the first byte is at position 1
     * @param length the number of consecutive bytes to be copied
     * @return a byte array containing up to <code>length</code>
     * consecutive bytes from the BLOB value designated by this <code>Blob</code> object,
     * starting with the byte at position <code>pos</code>
     * @exception SQLException if there is an error accessing the
     * BLOB
     */
   
    public byte[] getBytes(long pos,int length) throws SQLException {
        byte result[];
        // A negative length fails here with NegativeArraySizeException.
        result=new byte[length];
        // pos is 1-based. If pos is below 1 or pos-1+length exceeds data.length, arraycopy throws
        // IndexOutOfBoundsException, so the result is always exactly length bytes.
        System.arraycopy(data,(int)pos-1,result,0,length);
        return result;
    }

    /**
     * Retrieves the <code>BLOB</code> designated by this
     * <code>Blob</code> object as a stream.
     *
     * @return a stream containing the BLOB data
     * @exception SQLException if there is an error accessing the
     * BLOB
     */
    public InputStream getBinaryStream()
        throws SQLException{
        return new ByteArrayInputStream(data);
    }

    /**
     * Determines the byte position at which the specified byte
     * <code>pattern</code> begins within the <code>BLOB</code>
     * value that this <code>Blob</code> object represents.  The
     * search begins at position <code>start</code>
     *
     * @param pattern the byte array for which to search
     * @param start the position at which to begin searching; the
     * position of the first byte in the BLOB value is 1.
     * @return the position at which the pattern appears, else -1
     */
    public long position(byte[] pattern,long start) throws SQLException
    {
        /*
      A naive, but simple pattern matcher: look for the first byte of the
      pattern and then compare the rest of it.
        */
        byte[] source=data;
        int sourceCount=data.length;
        int targetOffset=0;
        // max is the last 0-based index where a full match can still begin. Example: 10 data bytes
        // and a 3-byte pattern give 7; a pattern longer than data makes it negative, and the loop
        // then returns -1 at once.
        int max = sourceCount - pattern.length;
        // The 1-based start becomes 0-based; values below 1 are treated as the first byte.
        start--;
        if (start < 0) {
            start = 0;
        } else if (start >= data.length) {
            return -1;
        }
        long fromIndex=(int)start;
        if (pattern.length == 0) {
            return start + 1;
        }

        byte first = pattern[targetOffset];

        int i = (int)fromIndex;
    searchBlob:
        for ( ; ; ) {
            /* Look for first character. */
            while (i <= max && source[i] != first) {
                i++;
            }

            if (i > max) {
                return -1;
            }

            /* Found first character, now look at the rest of the pattern */
            int j = i + 1;
            // end is one past the last byte to compare, so j walks pattern.length-1 bytes after
            // the first match.
            int end = j + pattern.length - 1;
            for (int k = targetOffset + 1; j < end; j++, k++){
                if (source[j] != pattern[k]) {
                    // After a mismatch the scan resumes one byte after the previous candidate, so
                    // overlapping matches are still found.
                    i++;
                    /* Look for the pattern's first byte again. */
                    continue searchBlob;
                }
            }
            // The 0-based match index is returned as a 1-based position.
            return i + 1;
        }
    }

    /**
     * Determines the byte position at which the specified byte
     * <code>pattern</code> begins within the <code>BLOB</code>
     * designated by the <code>Blob</code> obect. The search begins at the
     * position indicated by the argument <code>start</code>.
     *
     * @param pattern the <code>Blob</code> object designating the BLOB value
     * for which to search
     * @param start the position in the BLOB value at which to begin searching;
     * the position of the first byte in the BLOB value is 1
     * @return the position at which the pattern appears, else -1
     */
    public long position(Blob pattern,long start)
        throws SQLException{
        if (pattern instanceof LobValue)
            return position(((LobValue)pattern).data,start);
        return position(pattern.getBytes(1,(int)pattern.length()),start);
    }

    /**
     * Retrieves a stream that can be
     * used to write to the <code>CLOB</code>
     * object that this <code>Clob</code> object designates.
     * The stream begins at position <code>pos</code>.
     * @see #length
     * @param pos the position in the <code>CLOB</code> value
     *         at which to start writing;  the first position is 1
     * @return a <code>java.io.OutputStream</code> to which data can be written
     * @exception SQLException if there is an error accessing the
     * <code>CLOB</code>
     */
    public OutputStream setAsciiStream(long pos)
        throws SQLException{
        // The value is read-only: every Clob and Blob write or truncate method throws SQLState
        // IM001 without touching data.
        throw new SQLException("[TDS Driver]Function not supported","IM001");
    }

    /**
     * Writes the given Java <code>String</code> to the <code>CLOB</code>
     * value that this <code>Clob</code> designates at the position
     * <code>pos</code>.
     * @see #length
     * @param pos the position in the <code>CLOB</code> value
     *         at which to start writing; the first position is 1
     * @param str the string to be written to the <code>CLOB</code>
     *         value that this <code>Clob</code> designates
     * @return the number of characters written
     * @exception SQLException if there is an error accessing the
     * <code>CLOB</code>
     */
    public int setString(long pos,String str)
        throws SQLException{
        throw new SQLException("[TDS Driver]Function not supported","IM001");
    }

    /**
     * Writes <code>len</code> characters of <code>str</code>, starting
     * at character <code>offset</code>, to the <code>CLOB</code>
     * value that this <code>Clob</code> represents.
     * @see #length
     * @param pos the position at which to start writing to the <code>CLOB</code>
     *           value that this <code>Clob</code> object represents;
     *           The first position is 1
     * @param str the string to be written to the <code>CLOB</code>
     *        value that this <code>Clob</code> designates
     * @param offset the offset into <code>str</code> to start reading
     *        the characters to be written
     * @param len the number of characters to be written
     * @return the number of characters written
     * @exception SQLException if there is an error accessing the
     * <code>CLOB</code>
     */
    public int setString(long pos,String str,int offset,int len)
        throws SQLException{
        throw new SQLException("[TDS Driver]Function not supported","IM001");
    }

    /**
     * Retrieves a stream to be used to write Java characters to the
     * <code>CLOB</code> value that this <code>Clob</code> object
     * represents.  The stream begins at position <code>pos</code>.
     * @see #length
     * @param pos the position at which to start writing to the <code>CLOB</code>
     *            value represented by this <code>Clob</code> object;
     *            the first position is 1
     * @return java.io.Writer object to which data can be written
     * @exception SQLException if there is an error accessing the
     * <code>CLOB</code>
     */
    public Writer setCharacterStream(long pos)
        throws SQLException{
        throw new SQLException("[TDS Driver]Function not supported","IM001");
    }

    /**
     * Truncates the <code>CLOB</code> designated by this
     * <code>Clob</code> object to a length
     * of <code>len</code> characters
     * @param len the length, in bytes, to which the <code>CLOB</code> value that this
     * <code>Clob</code> object designates should be truncated
     * @exception SQLException if there is an error accessing the
     * <code>CLOB</code>
     */
    public void truncate(long len)
        throws SQLException{
        throw new SQLException("[TDS Driver]Function not supported","IM001");
    }

    /**
     * Retrieves a stream to be used to write bytes to this
     * <code>Blob</code> object.  The stream begins at position
     * <code>pos</code>.
     * @see #length
     * @param pos the position at which to start writing to the
     * BLOB value that this <code>Blob</code> object represents;
     * the first position is 1
     * @return java.io.OutputStream object to which data can be written
     * @exception SQLException if there is an error accessing the
     * <code>Blob</code>
     */
    public OutputStream setBinaryStream(long pos)
        throws SQLException{
        throw new SQLException("[TDS Driver]Function not supported","IM001");
    }

    /**
     * Writes the given array of bytes to the <code>BLOB</code>
     * value that this <code>Blob</code> designates.
     * The bytes are written starting at position <bold>pos</bold>
     * in the <code>BLOB</code> value; <bold>len</bold> bytes from the given
     * object are written.
     * @param pos the position in the BLOB object at which to
     * start writing; the first position is 1
     * @param bytes the array of bytes to be written to the <code>BLOB</code> designated
     *         by this <code>Blob</code> object
     * @return the number of bytes written
     * @exception SQLException if there is an error accessing the
     * <code>BLOB</code>
     */
    public int setBytes(long pos,byte[] bytes)
        throws SQLException{
        throw new SQLException("[TDS Driver]Function not supported","IM001");
    }

    /**
     * Writes all or part of the given array of bytes to the <code>BLOB</code>
     * value that this <code>Blob</code> designates.
     * <i>len</i> bytes of the <code>BLOB</code> value are replaced
     * depending on how many characters are written.
     * Parameter <bold>offset</bold> identifies the start of the data to be written,
     * while <bold>len</bold> specifies the number of bytes to be written.
     * Parameter <bold>start</bold> identifies the start of the data to be replaced.
     * @param pos the position in the <code>BLOB</code> object at which
     *        to start writing;  the first position is 1
     * @param bytes the array of bytes to be written to the BLOB
     *        value that this <code>Blob</code> object represents
     * @param offset the offset into <code>bytes</code> for the first character
     *        to be written
     * @param len the number of bytes to be written
     * @return the number of bytes written
     * @exception SQLException if there is an error accessing the
     * <code>BLOB</code>
     */
    public int setBytes(long pos,byte[] bytes,int offset,int len)
        throws SQLException{
        throw new SQLException("[TDS Driver]Function not supported","IM001");
    }

   

}
