/*
 * Checks the NUMBER converter both ways: hand-written byte arrays decode to BigDecimal, long and
 * double values, and fromBigDecimal encodes values to arrays that decode back to an equal number.
 */
package com.inet.ora;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * Oracle's NUMBER layout: exponent byte, base-100 digits, the negative form with its terminator.
 */
class NumberConverterTest {

    /**
     * The cast keeps the low eight bits, so the tests can write each byte as 0 to 255; 194 becomes
     * -62.
     */
    private static byte[] bytes( int... values ) {
        byte[] b = new byte[values.length];
        for( int i = 0; i < b.length; i++ ) {
            b[i] = (byte)values[i];
        }
        return b;
    }

    @Test
    void decodesOracleLayouts() {
        // One 20-byte scratch array serves every decode in this method.
        byte[] digits = new byte[20];
        // NATURAL_SCALE keeps the scale the digits give; a number rounds to that many places
        // instead.
        int natural = NumberConverter.NATURAL_SCALE;
        assertEquals( new BigDecimal( "0" ), NumberConverter.toBigDecimal( bytes( 128 ), digits, natural ) );
        assertEquals( new BigDecimal( "123" ), NumberConverter.toBigDecimal( bytes( 194, 2, 24 ), digits, natural ) );
        assertEquals( new BigDecimal( "-123" ), NumberConverter.toBigDecimal( bytes( 61, 100, 78, 102 ), digits, natural ) );
        // Beside the 123 array only the last digit byte is gone and the value is 100, so no digit
        // at the end means zero.
        assertEquals( new BigDecimal( "100" ), NumberConverter.toBigDecimal( bytes( 194, 2 ), digits, natural ) );
        // Lowering the first byte from 194 to 192 divides 100 by 100 squared, giving 0.01.
        assertEquals( new BigDecimal( "0.01" ), NumberConverter.toBigDecimal( bytes( 192, 2 ), digits, natural ) );
        // the last base-100 digit 50 holds one decimal
        assertEquals( new BigDecimal( "12.345" ), NumberConverter.toBigDecimal( bytes( 193, 13, 35, 51 ), digits, natural ) );
        // 12.345 at two places gives 12.35, so the tie rounds up, not to even.
        assertEquals( new BigDecimal( "12.35" ), NumberConverter.toBigDecimal( bytes( 193, 13, 35, 51 ), digits, 2 ) );
        assertNull( NumberConverter.toBigDecimal( null, digits, natural ) );

        // the integer part; NULL reads as 0
        assertEquals( 12, NumberConverter.toLong( bytes( 193, 13, 35, 51 ), digits ) );
        assertEquals( -123, NumberConverter.toLong( bytes( 61, 100, 78, 102 ), digits ) );
        // Two steps above 194 multiply 100 by 100 squared, giving 1000000.
        assertEquals( 1000000, NumberConverter.toLong( bytes( 196, 2 ), digits ) );
        assertEquals( 0, NumberConverter.toLong( bytes( 192, 2 ), digits ) );
        assertEquals( 0, NumberConverter.toLong( null, digits ) );

        assertEquals( -0.5, NumberConverter.toDouble( bytes( 63, 51, 102 ) ) );
        assertEquals( Double.NEGATIVE_INFINITY, NumberConverter.toDouble( bytes( 0 ) ) );
        assertEquals( Double.POSITIVE_INFINITY, NumberConverter.toDouble( bytes( 255, 101 ) ) );
    }

    @Test
    void encodesWhatItDecodes() {
        // Trailing zeros of the scale are not stored: 123.00 encodes like 123.
        assertArrayEquals( bytes( 194, 2, 24 ), NumberConverter.fromBigDecimal( new BigDecimal( "123.00" ) ) );
        assertArrayEquals( bytes( 61, 100, 78, 102 ), NumberConverter.fromBigDecimal( new BigDecimal( "-123" ) ) );
        assertArrayEquals( bytes( 193, 13, 35, 51 ), NumberConverter.fromBigDecimal( new BigDecimal( "12.345" ) ) );
        // Negative zero encodes as the one-byte zero.
        assertArrayEquals( bytes( 128 ), NumberConverter.fromBigDecimal( new BigDecimal( "-0.000" ) ) );
        String[] values = { "1", "-1", "1000", "0.5", "-0.05", "1E-130", "9.99E+125",
            "12345678901234567890123456789012345678",
            // 20 base-100 digits: the negative form has no terminator
            "-1.2345678901234567890123456789012345678" };
        for( int i = 0; i < values.length; i++ ) {
            BigDecimal value = new BigDecimal( values[i] );
            byte[] encoded = NumberConverter.fromBigDecimal( value );
            assertTrue( encoded.length <= 22, values[i] );
            // compareTo is used because the decoded scale may differ from the input's, as with
            // 123.00.
            assertEquals( 0, value.compareTo( NumberConverter.toBigDecimal( encoded, new byte[20], NumberConverter.NATURAL_SCALE ) ), values[i] );
        }
        // more than 38 digits are rounded
        assertEquals( new BigDecimal( "1.2345678901234567890123456789012345679" ),
            NumberConverter.toBigDecimal( NumberConverter.fromBigDecimal( new BigDecimal( "1.23456789012345678901234567890123456785" ) ), new byte[20], NumberConverter.NATURAL_SCALE ) );
    }
}
