package com.inet.ora;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Codec of Oracle's NUMBER format. The first byte holds the sign and the base-100 exponent, the
 * following bytes up to 20 base-100 digits. A positive number has the sign bit 0x80 set, an
 * exponent byte of 65 + exponent and digits stored as digit + 1. A negative number stores the
 * complement of that exponent byte, digits as 101 - digit and, with fewer than 20 digits, a
 * terminating byte 102. Zero is the single byte 0x80, minus infinity the single byte 0, plus
 * infinity the bytes 0xFF 0x65.
 */
final class NumberConverter {

    /**
     * The scale argument that keeps the scale the number has.
     */
    static final int NATURAL_SCALE = 123456789;

    private static final BigInteger HUNDRED = BigInteger.valueOf( 100 );

    private NumberConverter() {
    }

    /**
     * Reads the base-100 digits into digits and returns their count; the base-100 exponent of the
     * first digit is returned in exponent[0], the sign in negative[0].
     */
    private static int readDigits( byte[] data, byte[] digits, int[] exponent, boolean[] negative ) {
        int first = data[0] & 0xFF;
        boolean minus = ( first & 0x80 ) == 0;
        int end = data.length;
        int count = 0;
        if( minus ) {
            exponent[0] = ( ~first & 0x7F ) - 65;
            if( end > 1 && ( data[end - 1] & 0xFF ) == 102 ) {
                end--;
            }
            for( int i = 1; i < end; i++ ) {
                digits[count++] = (byte)( 101 - ( data[i] & 0xFF ) );
            }
        } else {
            exponent[0] = ( first & 0x7F ) - 65;
            for( int i = 1; i < end; i++ ) {
                digits[count++] = (byte)( ( data[i] & 0xFF ) - 1 );
            }
        }
        negative[0] = minus;
        return count;
    }

    private static boolean isZero( byte[] data ) {
        return data.length == 1 && ( data[0] & 0xFF ) == 0x80;
    }

    private static boolean isInfinity( byte[] data ) {
        return ( data.length == 1 && data[0] == 0 ) || ( data.length == 2 && ( data[0] & 0xFF ) == 0xFF && data[1] == 101 );
    }

    /**
     * Returns the integer part of the number, the fraction is cut off. SQL NULL (null) gives 0.
     */
    static long toLong( byte[] data, byte[] digits ) {
        if( data == null || data.length == 0 || isZero( data ) ) {
            return 0;
        }
        if( isInfinity( data ) ) {
            return data[0] == 0 ? Long.MIN_VALUE : Long.MAX_VALUE;
        }
        int[] exponent = new int[1];
        boolean[] negative = new boolean[1];
        int count = readDigits( data, digits, exponent, negative );
        long value = 0;
        // the digit i has the weight 100^(exponent - i); only the weights >= 1 count
        for( int i = 0; i <= exponent[0]; i++ ) {
            value = value * 100 + ( i < count ? digits[i] : 0 );
        }
        return negative[0] ? -value : value;
    }

    /**
     * Returns the number as a double; SQL NULL (null) gives 0.
     */
    static double toDouble( byte[] data ) {
        if( data == null || data.length == 0 ) {
            return 0;
        }
        if( isInfinity( data ) ) {
            return data[0] == 0 ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
        }
        return toBigDecimal( data, new byte[20], NATURAL_SCALE ).doubleValue();
    }

    /**
     * Returns the number as a BigDecimal; SQL NULL (null) gives null. A scale other than
     * NATURAL_SCALE rounds half up to that scale.
     */
    static BigDecimal toBigDecimal( byte[] data, byte[] digits, int scale ) {
        if( data == null || data.length == 0 ) {
            return null;
        }
        BigDecimal result;
        if( isZero( data ) ) {
            result = BigDecimal.ZERO;
        } else {
            if( isInfinity( data ) ) {
                throw new NumberFormatException( "The NUMBER value is infinite." );
            }
            int[] exponent = new int[1];
            boolean[] negative = new boolean[1];
            int count = readDigits( data, digits, exponent, negative );
            BigInteger unscaled;
            if( count <= 9 ) {
                long value = 0;
                for( int i = 0; i < count; i++ ) {
                    value = value * 100 + digits[i];
                }
                unscaled = BigInteger.valueOf( value );
            } else {
                unscaled = BigInteger.ZERO;
                for( int i = 0; i < count; i++ ) {
                    unscaled = unscaled.multiply( HUNDRED ).add( BigInteger.valueOf( digits[i] ) );
                }
            }
            if( negative[0] ) {
                unscaled = unscaled.negate();
            }
            // the last digit has the weight 100^(exponent - count + 1); a last fraction digit like
            // 50 of 12.345 holds one decimal
            int decimals = 2 * ( count - 1 - exponent[0] );
            if( decimals > 0 && digits[count - 1] % 10 == 0 ) {
                unscaled = unscaled.divide( BigInteger.TEN );
                decimals--;
            }
            result = new BigDecimal( unscaled, decimals );
            if( result.scale() < 0 ) {
                result = result.setScale( 0 );
            }
        }
        if( scale != NATURAL_SCALE ) {
            result = result.setScale( scale, BigDecimal.ROUND_HALF_UP );
        }
        return result;
    }

    /**
     * Encodes a number; more than 38 significant decimal digits, the precision of NUMBER, are
     * rounded half up to 38.
     */
    static byte[] fromBigDecimal( BigDecimal value ) {
        if( value.signum() == 0 ) {
            return new byte[] { (byte)0x80 };
        }
        boolean negative = value.signum() < 0;
        BigDecimal abs = value.abs();
        // 38 digits fill at most 20 base-100 digits, whatever the position of the decimal point
        if( abs.precision() > 38 ) {
            abs = abs.round( new java.math.MathContext( 38, java.math.RoundingMode.HALF_UP ) );
        }
        String digits = abs.unscaledValue().toString();
        int scale = abs.scale();
        // an even scale puts the decimal point between two base-100 digits
        if( ( scale & 1 ) != 0 ) {
            digits = digits + '0';
            scale++;
        }
        // an even count of digits before the point
        if( ( ( digits.length() - scale ) & 1 ) != 0 ) {
            digits = '0' + digits;
        }
        int pairs = digits.length() / 2;
        int exponent = ( digits.length() - scale ) / 2 - 1;
        int start = 0;
        while( start < pairs && digits.charAt( 2 * start ) == '0' && digits.charAt( 2 * start + 1 ) == '0' ) {
            start++;
            exponent--;
        }
        int end = pairs;
        while( end > start && digits.charAt( 2 * end - 2 ) == '0' && digits.charAt( 2 * end - 1 ) == '0' ) {
            end--;
        }
        int count = Math.min( end - start, 20 );
        byte[] result = new byte[1 + count + ( negative && count < 20 ? 1 : 0 )];
        int first = 0x80 | ( exponent + 65 );
        result[0] = (byte)( negative ? ~first : first );
        for( int i = 0; i < count; i++ ) {
            int pos = 2 * ( start + i );
            int digit = ( digits.charAt( pos ) - '0' ) * 10 + digits.charAt( pos + 1 ) - '0';
            result[1 + i] = (byte)( negative ? 101 - digit : digit + 1 );
        }
        if( negative && count < 20 ) {
            result[result.length - 1] = 102;
        }
        return result;
    }
}
