/*
 * Checks that TempFileInputStream.spool, given 150000 bytes from a stream of unknown length, adds
 * a temporary file whose name starts with tds and returns the same bytes. It also checks that the
 * file is removed once the stream is read to its end or closed early. Each check compares
 * snapshots of those file names taken before and after.
 */
package com.inet.tds;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * A stream bound without a length is spooled; past the memory cache it goes to a temporary file.
 */
class TempFileInputStreamTest {

    private static final File TEMP = new File( System.getProperty( "java.io.tmpdir" ) );

    /**
     * The names in java.io.tmpdir that start with tds; comparing two snapshots shows whether a
     * spool file was added or removed.
     */
    private static Set<String> tempFiles() {
        return new HashSet<>( Arrays.asList( TEMP.list( ( dir, name ) -> name.startsWith( "tds" ) ) ) );
    }

    @Test
    void spoolFileIsReadToItsEndAndDeletedThenOrOnClose() throws Exception {
        // The test relies on 150000 bytes being past the memory cache; a smaller array would add
        // no file and the check after spooling would fail.
        byte[] data = new byte[150000];
        new Random( 1 ).nextBytes( data );
        Set<String> before = tempFiles();
        InputStream in = TempFileInputStream.spool( new ByteArrayInputStream( data ) );
        // available reports the full length right after spooling, before anything has been read.
        assertEquals( data.length, in.available() );
        assertNotEquals( before, tempFiles() );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for( int n; (n = in.read( buffer, 0, buffer.length )) >= 0; ) {
            out.write( buffer, 0, n );
        }
        assertArrayEquals( data, out.toByteArray() );
        assertEquals( before, tempFiles() );

        in = TempFileInputStream.spool( new ByteArrayInputStream( data ) );
        assertEquals( data[0], (byte) in.read() );
        in.close();
        assertEquals( before, tempFiles() );
    }
}
