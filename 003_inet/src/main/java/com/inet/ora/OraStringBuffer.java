package com.inet.ora;

/**
 * A growable text buffer for building SQL and for the text of a CLOB held in memory. It is not
 * synchronized; every user keeps its own instance.
 */
final class OraStringBuffer {

    private final StringBuilder text;

    OraStringBuffer() {
        text = new StringBuilder();
    }

    OraStringBuffer( String value ) {
        text = new StringBuilder( value );
    }

    /**
     * Creates an empty buffer with room for the given number of characters.
     */
    OraStringBuffer( int capacity ) {
        text = new StringBuilder( Math.max( capacity, 0 ) );
    }

    OraStringBuffer append( String value ) {
        text.append( value );
        return this;
    }

    OraStringBuffer append( char value ) {
        text.append( value );
        return this;
    }

    OraStringBuffer append( char[] value, int offset, int length ) {
        text.append( value, offset, length );
        return this;
    }

    int length() {
        return text.length();
    }

    void setLength( int length ) {
        text.setLength( length );
    }

    int indexOf( String value, int from ) {
        return text.indexOf( value, from );
    }

    /**
     * Replaces the characters from start to end (exclusive) with the value; an end beyond the
     * text replaces up to the end.
     */
    OraStringBuffer replace( int start, int end, String value ) {
        text.replace( start, end, value );
        return this;
    }

    String substring( int start, int end ) {
        return text.substring( start, end );
    }

    /**
     * Replaces the whole text.
     */
    void setText( String value ) {
        text.setLength( 0 );
        text.append( value );
    }

    /**
     * Cuts the text to the given length; a longer length leaves it unchanged.
     */
    void truncate( int length ) {
        if( length < text.length() ) {
            text.setLength( length );
        }
    }

    public String toString() {
        return text.toString();
    }
}
