package com.inet.tds;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The driver's own clobs: a writable one as Connection.createClob() makes it, and read-only ones from the factory.
 */
class ClobTest {

    @Test
    void writesOverwriteInPlaceAndKeepTheTail() throws Exception {
        Clob clob = new TdsClob();
        assertEquals( 6, clob.setString( 1, "abcdef" ) );
        Writer writer = clob.setCharacterStream( 3 );
        writer.write( "XY" );
        // while a stream is open the clob takes no other write
        assertThrows( SQLException.class, () -> clob.setString( 1, "z" ) );
        writer.close();
        assertEquals( "abXYef", clob.getSubString( 1, 6 ) );
        OutputStream out = clob.setAsciiStream( 6 );
        out.write( "123".getBytes() );
        out.close();
        assertEquals( "abXYe123", clob.getSubString( 1, 8 ) );
        assertEquals( 5, clob.position( "e1", 1 ) );
        clob.truncate( 2 );
        assertEquals( 2, clob.length() );
    }

    @Test
    void positionsOutsideTheContentAreRefused() throws Exception {
        Clob clob = new TdsClob();
        clob.setString( 1, "ab" );
        assertEquals( "01000", assertThrows( SQLException.class, () -> clob.setString( 0, "x" ) ).getSQLState() );
        assertEquals( "01000", assertThrows( SQLException.class, () -> clob.setCharacterStream( 4 ) ).getSQLState() );
        // the position right behind the content appends
        clob.setString( 3, "c" );
        assertEquals( "abc", clob.getSubString( 1, 3 ) );
    }

    @Test
    void factoryClobsAreReadOnlyAndKeepTheUnicodeFlagOfTheirType() throws Exception {
        Clob ntext = TdsDriver.factory.createClob( "n", 99 );
        Clob text = TdsDriver.factory.createClob( "t", 35 );
        assertTrue( ((TdsClob)ntext).unicode );
        assertFalse( ((TdsClob)text).unicode );
        assertEquals( "S1000", assertThrows( SQLException.class, () -> text.setString( 1, "x" ) ).getSQLState() );
    }

    @Test
    void aClobParameterIsSentAsItsText() throws Exception {
        TdsConnection con = TdsDriver.factory.createConnection( new TdsDriver() );
        // as a TDS 7 login leaves it
        con.sql7 = true;
        TdsCallableStatement call = TdsDriver.factory.createCallableStatement( con, "{call p(?)}" );
        call.setClob( 1, TdsDriver.factory.createClob( "abc", 35 ) );
        // a procedure call joins the batch as its encoded RPC parameters
        call.addBatch();
        byte[] rpc = (byte[])call.batchParams.elementAt( 0 );
        byte[] text = "abc".getBytes( StandardCharsets.US_ASCII );
        assertArrayEquals( text, Arrays.copyOfRange( rpc, rpc.length - 3, rpc.length ) );
    }

    /**
     * A stream that fails while a clob parameter is read from it fails the call instead of
     * binding what was read so far.
     */
    @Test
    void aFailingStreamFailsTheClobParameter() throws Exception {
        TdsConnection con = TdsDriver.factory.createConnection( new TdsDriver() );
        TdsCallableStatement call = TdsDriver.factory.createCallableStatement( con, "{call p(?)}" );
        InputStream failing = new InputStream() {
            private boolean sent;
            public int read() throws IOException {
                throw new IOException( "broken" );
            }
            public int read( byte[] b, int off, int len ) throws IOException {
                if( sent ) {
                    throw new IOException( "broken" );
                }
                sent = true;
                b[off] = 'a';
                return 1;
            }
            public int available() {
                return 10;
            }
        };
        assertThrows( SQLException.class, () -> call.setObject( 1, failing, Types.CLOB ) );
    }
}
