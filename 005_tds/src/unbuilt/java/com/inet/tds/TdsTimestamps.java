/*
 * Builds java.sql.Timestamp values from day, minute, second and nanosecond counts, choosing one of
 * two paths per call; the default time zone is probed once at class load to decide whether the
 * offset path can be used.
 */
package com.inet.tds;

import java.sql.Timestamp;
import java.util.TimeZone;

class TdsTimestamps {

    private static final boolean offsetSupported = probeOffset();

    private static boolean probeOffset() {
        try {
            TimeZone.getDefault().getOffset(0L);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    static Timestamp toTimestamp(int days, int minutes, int seconds, int nanos,
            boolean isUtc) {
        // The field-based path is taken when isUtc is set or the offset probe failed.
        if (isUtc || !offsetSupported)
            return localTimestamp(days, minutes, seconds, nanos);
        else
            return utcTimestamp(days, minutes, seconds, nanos);
    }

    private static Timestamp localTimestamp(int days, int minutes, int seconds, int nanos) {
        // Year 0 and month 0 give 1900 and January, so days=1 yields 1 January 1900.
        return new Timestamp(0, 0, days, 0, minutes, seconds, nanos);
    }

    private static Timestamp utcTimestamp(int days, int minutes, int seconds, int nanos) {
        // For example, days=25568 with zero minutes and seconds gives millis 0.
        long millis = (days - 25568L) * 24L * 60L * 60L * 1000L
                + (minutes * 60L * 1000L) + seconds * 1000;
        Timestamp result = new Timestamp(millis
                - TimeZone.getDefault().getOffset(millis));
        // Sets the sub-second part, which the whole-second millis value leaves at zero.
        result.setNanos(nanos);
        return result;
    }
}
