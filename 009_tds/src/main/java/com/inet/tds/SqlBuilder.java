/*
 * Keeps text in a char array that grows on demand, with count marking how many characters are in
 * use. Every append, setLength and replace first calls ensureCapacity, so count never exceeds
 * chars.length. The appends return this so calls can be chained. Reads (charAt, substring,
 * indexOf, toString) see only the first count characters.
 */
package com.inet.tds;

/**
 * An unsynchronized buffer of characters, used to build SQL text and to hold the content of a clob.
 */
final class SqlBuilder {

    private char[] chars;

    private int count;

    SqlBuilder() {
        this( 16 );
    }

    SqlBuilder( int capacity ) {
        chars = new char[capacity];
    }

    SqlBuilder( String str ) {
        this( str.length() + 16 );
        append( str );
    }

    /**
     * Grows to at least twice the old length plus two, so a 16-slot array that needs 17 becomes
     * 34; only the first count characters are copied over.
     */
    private void ensureCapacity( int minimum ) {
        if( minimum > chars.length ) {
            char[] newChars = new char[Math.max( minimum, chars.length * 2 + 2 )];
            System.arraycopy( chars, 0, newChars, 0, count );
            chars = newChars;
        }
    }

    SqlBuilder append( String str ) {
        // A null string is appended as the four characters "null", as String.valueOf does for the
        // overloads below.
        if( str == null ) {
            str = "null";
        }
        int len = str.length();
        ensureCapacity( count + len );
        str.getChars( 0, len, chars, count );
        count += len;
        return this;
    }

    SqlBuilder append( char c ) {
        ensureCapacity( count + 1 );
        chars[count++] = c;
        return this;
    }

    SqlBuilder append( char[] str, int offset, int len ) {
        ensureCapacity( count + len );
        System.arraycopy( str, offset, chars, count, len );
        count += len;
        return this;
    }

    SqlBuilder append( int i ) {
        return append( String.valueOf( i ) );
    }

    SqlBuilder append( long l ) {
        return append( String.valueOf( l ) );
    }

    SqlBuilder append( Object obj ) {
        return append( String.valueOf( obj ) );
    }

    int length() {
        return count;
    }

    char charAt( int index ) {
        if( index < 0 || index >= count ) {
            throw new StringIndexOutOfBoundsException( index );
        }
        return chars[index];
    }

    /**
     * Growing fills the new tail with zero characters; shrinking only lowers count and keeps the
     * capacity.
     */
    void setLength( int newLength ) {
        ensureCapacity( newLength );
        for( int i = count; i < newLength; i++ ) {
            chars[i] = 0;
        }
        count = newLength;
    }

    String substring( int start, int end ) {
        if( start < 0 || end > count || start > end ) {
            throw new StringIndexOutOfBoundsException( "start " + start + ", end " + end + ", length " + count );
        }
        return new String( chars, start, end - start );
    }

    /**
     * Copies the content into a new String on every call, so each search costs a full copy.
     */
    int indexOf( String str, int fromIndex ) {
        return toString().indexOf( str, fromIndex );
    }

    /**
     * An end past count is clipped to count; the tail from end is shifted before str is written at
     * start. Example: "abcdef".replace(1, 3, "XYZW") gives newCount 6+4-2=8, moves "def" to index
     * 5 and yields "aXYZWdef".
     */
    SqlBuilder replace( int start, int end, String str ) {
        if( end > count ) {
            end = count;
        }
        int len = str.length();
        int newCount = count + len - ( end - start );
        ensureCapacity( newCount );
        System.arraycopy( chars, end, chars, start + len, count - end );
        str.getChars( 0, len, chars, start );
        count = newCount;
        return this;
    }

    public String toString() {
        return new String( chars, 0, count );
    }
}
