package com.inet.ora;

/**
 * The text buffer ParamParser writes the rewritten SQL into. The connection keeps one for reuse,
 * and ParamParser locks it while it parses.
 */
final class SqlBuffer {

    private final StringBuilder text = new StringBuilder();

    /**
     * Empties the buffer for the next statement.
     */
    void reset() {
        text.setLength( 0 );
    }

    SqlBuffer append( String value ) {
        text.append( value );
        return this;
    }

    SqlBuffer append( char value ) {
        text.append( value );
        return this;
    }

    SqlBuffer append( int value ) {
        text.append( value );
        return this;
    }

    SqlBuffer append( char[] value, int offset, int length ) {
        text.append( value, offset, length );
        return this;
    }

    SqlBuffer append( SqlBuffer value ) {
        text.append( value.text );
        return this;
    }

    int length() {
        return text.length();
    }

    public String toString() {
        return text.toString();
    }
}
