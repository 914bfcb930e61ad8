/*
 * A BinaryBlob of bytes, built empty, from an array, or read from a stream of given length.
 */
package com.inet.tds;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stream of byte data.
 */
class TdsByteStream extends BinaryBlob {

    TdsByteStream() {
    }

    TdsByteStream( byte[] data ) {
        super(data);
    }

    TdsByteStream( InputStream in, long length ) throws IOException {
        super(in, length);
    }

}
