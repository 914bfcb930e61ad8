package com.inet.tds;

import java.io.IOException;
import java.io.InputStream;

/**
 *  A TdsClob subclass for binary data.
 */


class TdsBinaryValue extends TdsClob {

    /**
     *  Creates an empty Binary object.
     */
    TdsBinaryValue() {
    }

    /**
     *  Creates a Binary object from the byte array <code>buf</code>.
     *
     * @param  buf  the byte array of the Binary object
     */
    TdsBinaryValue( byte[] buf ) {
        // Binary content uses the TdsClob storage unchanged, and both constructors only pass their
        // arguments on.
        super( buf );
    }

    /**
     *  Creates a Binary object from the <code>InputStream</code>.
     *
     * @param  in       the InputStream
     * @param  length   the length of the data
     * @exception  IOException  if an I/O error occurs
     */
    TdsBinaryValue( InputStream in, long length ) throws IOException {
        // Reading the stream is left to TdsClob.
        super( in, length );
    }

}
