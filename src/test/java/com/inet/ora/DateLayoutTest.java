/*
 * Checks the driver's byte layouts for Oracle dates directly, with no server.
 * OraConnection2.encodeDate builds them and OraStatement2.decodeTimestamp reads them back.
 */
package com.inet.ora;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.time.Instant;

import org.junit.jupiter.api.Test;

/**
 * Oracle's DATE (7 bytes), TIMESTAMP (11 bytes) and TIMESTAMP WITH TIME ZONE (13 bytes, UTC)
 * layouts, as the driver binds and reads them.
 */
class DateLayoutTest {

    /**
     * Takes ints so byte values above 127 can be written as they are; the cast keeps the low 8
     * bits.
     */
    private static byte[] bytes( int... values ) {
        byte[] b = new byte[values.length];
        for( int i = 0; i < b.length; i++ ) {
            b[i] = (byte)values[i];
        }
        return b;
    }

    @Test
    void dateAndTimestampLayouts() {
        Timestamp ts = Timestamp.valueOf( "2001-02-03 04:05:06.789" );
        // false gives the 7-byte DATE and drops the .789 fraction; true adds the four fraction
        // bytes of a TIMESTAMP.
        assertArrayEquals( bytes( 120, 101, 2, 3, 5, 6, 7 ), OraConnection2.encodeDate( ts, false ) );
        assertArrayEquals( bytes( 120, 101, 2, 3, 5, 6, 7, 47, 7, 47, 64 ), OraConnection2.encodeDate( ts, true ) );
        assertArrayEquals( bytes( 119, 199, 12, 31, 24, 60, 60 ), OraConnection2.encodeDate( Timestamp.valueOf( "1999-12-31 23:59:59" ), false ) );

        // Built on an OraConnection that is never opened; decoding works from the bytes alone.
        OraStatement2 statement = new OraStatement( new OraConnection() );
        assertEquals( Timestamp.valueOf( "2001-02-03 04:05:06" ), statement.decodeTimestamp( bytes( 120, 101, 2, 3, 5, 6, 7 ) ) );
        assertEquals( ts, statement.decodeTimestamp( bytes( 120, 101, 2, 3, 5, 6, 7, 47, 7, 47, 64 ) ) );
        // with a time zone, the fields are UTC
        Timestamp utc = statement.decodeTimestamp( bytes( 120, 120, 6, 1, 11, 1, 1, 0, 0, 0, 0, 22, 60 ) );
        // Comparing instants keeps the check independent of the JVM's default time zone.
        assertEquals( Instant.parse( "2020-06-01T10:00:00Z" ), utc.toInstant() );
    }
}
