/*
 * Stand-in for an Oracle server, part of OracleStandIn (see there): the value encodings the server
 * side reads and writes. NUMBER: an exponent byte (sign bit 0x80 for positive values, 65 +
 * base-100 exponent, complemented for negative values) and up to 20 base-100 digits (digit + 1,
 * or 101 - digit with a final 102 for negative values); zero is 0x80. DATE: century + 100,
 * year + 100, month, day, hour + 1, minute + 1, second + 1. TIMESTAMP adds the nanoseconds in 4
 * bytes big-endian; TIMESTAMP WITH TIME ZONE is in UTC and adds hour + 20 and minute + 60 of the
 * offset. ROWID: 18 characters of a 64 letter alphabet for the data object number (6), the
 * relative file number (3), the block number (6) and the row number (3); the H2 row key of a row
 * gives these four numbers. H2 calls rowid as the function SYS.ORA_ROWID.
 */
package stubs.ora;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

public final class OracleValues {

    private static final char[] ROWID_DIGITS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private OracleValues() {
    }

    /**
     * The data object, file, block and row number of the ROWID of an H2 row key.
     */
    static int[] rowidParts( long key ) {
        return new int[] { 1 + (int)( key >>> 32 ), 1, (int)( key >>> 12 ) & 0xFFFFF, (int)key & 0xFFF };
    }

    /**
     * The ROWID text of an H2 row key; H2 runs it for the pseudo column ROWID.
     */
    public static String rowid( long key ) {
        int[] parts = rowidParts( key );
        StringBuilder sb = new StringBuilder( 18 );
        appendDigits( sb, parts[0], 6 );
        appendDigits( sb, parts[1], 3 );
        appendDigits( sb, parts[2], 6 );
        appendDigits( sb, parts[3], 3 );
        return sb.toString();
    }

    /**
     * TO_NUMBER of one argument: H2 converts a text to the number as it passes it, and refuses one
     * that is no number.
     */
    public static BigDecimal toNumber( BigDecimal value ) {
        return value;
    }

    /**
     * MONTHS_BETWEEN( date1, date2 ): the months from date2 to date1, a whole number when both fall on
     * the same day of the month or both on the last day of their months, else with the difference
     * in days, time of day included, over a month of 31 days.
     */
    public static BigDecimal monthsBetween( LocalDateTime date1, LocalDateTime date2 ) {
        BigDecimal months = BigDecimal.valueOf( ( date1.getYear() - date2.getYear() ) * 12 + date1.getMonthValue() - date2.getMonthValue() );
        if( date1.getDayOfMonth() == date2.getDayOfMonth() || ( date1.getDayOfMonth() == date1.toLocalDate().lengthOfMonth()
                        && date2.getDayOfMonth() == date2.toLocalDate().lengthOfMonth() ) ) {
            return months;
        }
        long seconds = ( date1.getDayOfMonth() - date2.getDayOfMonth() ) * 86400L + date1.toLocalTime().toSecondOfDay()
                        - date2.toLocalTime().toSecondOfDay();
        return months.add( BigDecimal.valueOf( seconds ).divide( BigDecimal.valueOf( 31 * 86400L ), MathContext.DECIMAL128 ) );
    }

    private static void appendDigits( StringBuilder sb, int value, int count ) {
        for( int i = count - 1; i >= 0; i-- ) {
            sb.append( ROWID_DIGITS[( value >>> ( 6 * i ) ) & 0x3F] );
        }
    }

    static byte[] encodeNumber( BigDecimal value ) {
        if( value.signum() == 0 ) {
            return new byte[] { (byte)0x80 };
        }
        boolean negative = value.signum() < 0;
        BigDecimal abs = value.abs().stripTrailingZeros();
        if( abs.precision() > 38 ) {
            abs = abs.round( new MathContext( 38, RoundingMode.HALF_UP ) ).stripTrailingZeros();
        }
        // the base-100 digits: the unscaled value with an even number of decimals
        BigInteger unscaled = abs.unscaledValue();
        int scale = abs.scale();
        if( ( scale & 1 ) != 0 ) {
            unscaled = unscaled.multiply( BigInteger.TEN );
            scale++;
        }
        byte[] digits = new byte[21];
        int count = 0;
        BigInteger hundred = BigInteger.valueOf( 100 );
        while( unscaled.signum() != 0 ) {
            BigInteger[] qr = unscaled.divideAndRemainder( hundred );
            digits[count++] = (byte)qr[1].intValue();
            unscaled = qr[0];
        }
        // digits are least significant first; the weight of the last one is 100^(count-1-scale/2)
        int exponent = count - 1 - scale / 2;
        int low = 0;
        while( digits[low] == 0 ) {
            low++;
        }
        int n = count - low;
        byte[] result = new byte[1 + n + ( negative && n < 20 ? 1 : 0 )];
        int first = 0x80 | ( exponent + 65 );
        result[0] = (byte)( negative ? ~first : first );
        for( int i = 0; i < n; i++ ) {
            int digit = digits[count - 1 - i];
            result[1 + i] = (byte)( negative ? 101 - digit : digit + 1 );
        }
        if( negative && n < 20 ) {
            result[result.length - 1] = 102;
        }
        return result;
    }

    static BigDecimal decodeNumber( byte[] data ) {
        int first = data[0] & 0xFF;
        if( data.length == 1 && first == 0x80 ) {
            return BigDecimal.ZERO;
        }
        boolean negative = ( first & 0x80 ) == 0;
        int exponent = ( ( negative ? ~first : first ) & 0x7F ) - 65;
        int end = data.length;
        if( negative && ( data[end - 1] & 0xFF ) == 102 ) {
            end--;
        }
        BigInteger unscaled = BigInteger.ZERO;
        BigInteger hundred = BigInteger.valueOf( 100 );
        for( int i = 1; i < end; i++ ) {
            int digit = negative ? 101 - ( data[i] & 0xFF ) : ( data[i] & 0xFF ) - 1;
            unscaled = unscaled.multiply( hundred ).add( BigInteger.valueOf( digit ) );
        }
        BigDecimal result = new BigDecimal( unscaled, 2 * ( end - 2 - exponent ) );
        return negative ? result.negate() : result;
    }

    static byte[] encodeDate( LocalDateTime value, boolean timestamp ) {
        byte[] b = new byte[timestamp ? 11 : 7];
        int year = value.getYear();
        b[0] = (byte)( year / 100 + 100 );
        b[1] = (byte)( year % 100 + 100 );
        b[2] = (byte)value.getMonthValue();
        b[3] = (byte)value.getDayOfMonth();
        b[4] = (byte)( value.getHour() + 1 );
        b[5] = (byte)( value.getMinute() + 1 );
        b[6] = (byte)( value.getSecond() + 1 );
        if( timestamp ) {
            int nanos = value.getNano();
            b[7] = (byte)( nanos >> 24 );
            b[8] = (byte)( nanos >> 16 );
            b[9] = (byte)( nanos >> 8 );
            b[10] = (byte)nanos;
        }
        return b;
    }

    static byte[] encodeTimestampTz( OffsetDateTime value ) {
        byte[] b = new byte[13];
        System.arraycopy( encodeDate( value.withOffsetSameInstant( ZoneOffset.UTC ).toLocalDateTime(), true ), 0, b, 0, 11 );
        int seconds = value.getOffset().getTotalSeconds();
        b[11] = (byte)( seconds / 3600 + 20 );
        b[12] = (byte)( seconds % 3600 / 60 + 60 );
        return b;
    }

    static LocalDateTime decodeDate( byte[] b ) {
        int year = ( ( b[0] & 0xFF ) - 100 ) * 100 + ( b[1] & 0xFF ) - 100;
        int nanos = b.length >= 11 ? ( ( b[7] & 0xFF ) << 24 ) | ( ( b[8] & 0xFF ) << 16 ) | ( ( b[9] & 0xFF ) << 8 ) | ( b[10] & 0xFF ) : 0;
        return LocalDateTime.of( year, b[2], b[3], b[4] - 1, b[5] - 1, b[6] - 1, nanos );
    }
}
