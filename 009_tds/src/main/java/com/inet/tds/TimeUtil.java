package com.inet.tds;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * {@code TimeUtil} offers some static methods to convert and adjust time shifts.
 */
class TimeUtil {

	/**
	 * False when the default zone's getOffset(long) throws. In that case toTimestamp always uses
	 * the field constructor.
	 */
	private static final boolean offsetSupported;
	private static final int[] DAYS_BEFORE_MONTH = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
	private static long MILLIS_PER_DAY = 86400000L;

	// Detects whether the default time zone can report an offset.
	static {
		boolean actOffsetSupported;
		try {
			TimeZone.getDefault().getOffset(0L);
			actOffsetSupported = true;
		} catch (final Throwable t) {
			actOffsetSupported = false;
		}
		offsetSupported = actOffsetSupported;
	}

	/**
	 * Converts a day number, minutes, seconds and nanoseconds into a Timestamp. When {@code utc} is false and the time zone offset is available, the value is
	 * computed in milliseconds and shifted by the default time zone offset; otherwise the deprecated Timestamp constructor is used.
	 *
	 * @param days        the day number
	 * @param minutes     the minutes
	 * @param secs        the seconds
	 * @param nanoSeconds the fraction of the second in nanoseconds
	 * @param utc         selects the Timestamp constructor path
	 */
	static Timestamp toTimestamp(int days, int minutes, int secs, int nanoSeconds, boolean utc) {
		// The deprecated constructor reads its fields in the default time zone. Days and minutes
		// beyond their normal range roll over into later months and hours.
		if (utc || !offsetSupported) {
			return createTimestamp(days, minutes, secs, nanoSeconds);
		}
		return createUtcTimestamp(days, minutes, secs, nanoSeconds);
	}

	private static Timestamp createTimestamp(int days, int minutes, int secs, int nanoSeconds) {
		return new Timestamp(0, 0, days, 0, minutes, secs, nanoSeconds);
	}

	private static Timestamp createUtcTimestamp(int days, int minutes, int secs, int nanoSeconds) {
		// Example: days 25568, minutes 90, secs 30 gives 0 + 5 400 000 + 30 000 = 5 430 000 ms.
		// Note that secs * 1000 is int arithmetic.
		final long ms = ((days - 25568L) * 86400000L) + (minutes * 60L * 1000L) + secs * 1000;
		final Timestamp result = new Timestamp(ms - TimeZone.getDefault().getOffset(ms));
		// setNanos replaces the sub-second part and throws IllegalArgumentException outside
		// 0..999999999.
		result.setNanos(nanoSeconds);
		return result;
	}

	/**
	 * Converts a day number (days since 0001-01-01) and a time of day in units of 100 nanoseconds into a Timestamp (clazz 1),
	 * a Date (2) or a Time (3), in the time zone of the given calendar or, if it is null, the default time zone.
	 */
	static Date toDate(int days, long seconds300, int clazz, Calendar cal) {
		// Calculate the year based on the value estimed by the number of days.
		int year = (int) (days / 365.2425) + 1;
		// Starts from an estimated year and steps it up or down until the day offset falls within
		// the year.
		while (true) {
			// The leap-day count includes the current year. For a leap year, days before Feb 29
			// (offset < 59) get that day added back.
			int inexact = days - (year * 365 + year / 4 - year / 100 + year / 400 - 365);
			int extraDay = 0;
			if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) {
				if (inexact < 59) {
					inexact++;
					extraDay = 1;
				}
			}
			if (inexact < 0) {
				year--;
				continue;
			} else if (inexact >= 365) {
				year++;
				continue;
			}
			// Calculate the month based on the day offset and the leap year.
			if (extraDay == 1 && inexact == 59) {
				// special case leap year
				return createSqlDate(days, seconds300, clazz, year, 1, 29, cal);
			}
			// Months are 0-based for the deprecated constructors. The day becomes 1-based.
			// Example: offset 40 gives month 1, day 10.
			for (int month = 11; month >= 0; month--) {
				if (DAYS_BEFORE_MONTH[month] <= inexact) {
					inexact -= DAYS_BEFORE_MONTH[month];
					inexact++;
					return createSqlDate(days, seconds300, clazz, year, month, inexact, cal);
				}
			}
			throw new IllegalStateException("month");
		}
	}

	private static Date createSqlDate(int days, long seconds300, int clazz, int year, int month, int day, Calendar cal) {
		Date result;
		// seconds300 counts 10 000 000 units per second. Example: 35 000 005 gives secs 3
		// and 5 * 100 = 500 nanoseconds. The calendar is lenient, so seconds roll over into the time of day.
		final int millis = (int) (seconds300 % 10000000);
		final int secs = (int) (seconds300 / 10000000);
		cal = cal == null ? new GregorianCalendar() : (Calendar) cal.clone();
		cal.clear();
		switch (clazz) {
			case 1:
				cal.set(year, month, day, 0, 0, secs);
				result = new Timestamp(cal.getTimeInMillis());
				((Timestamp) result).setNanos(millis * 100);
				break;
			case 2:
				cal.set(year, month, day);
				result = new java.sql.Date(cal.getTimeInMillis());
				break;
			case 3:
				cal.set(1970, 0, 1, 0, 0, secs);
				cal.set(Calendar.MILLISECOND, millis / 10000);
				result = new Time(cal.getTimeInMillis());
				break;
			default:
				throw new IllegalStateException("class:" + clazz);
		}
		return result;
	}

	/**
	 * Is year a leap year?
	 *
	 * @param year the year
	 * @return true if year is a leap year
	 */
	private static boolean isLeapYear(int year) {
		return (year % 4 == 0) && ((year % 100 != 0) || (year % 400 == 0));
	}

	/**
	 * Adds the offsets of the leading table entries whose threshold is not below the value.
	 *
	 * @param value the value to adjust
	 * @return the adjusted value
	 */
	private static int adjustForCalendarGap(int value) {
		final int AdjustTable[] = {
			577734, 10,
			547556, -1, 511032, -1, 474508, -1, 401459, -1, 364935, -1, 328411, -1,
			255362, -1, 218838, -1, 182314, -1, 109265, -1, 72741, -1, 36217, -1
		};
		int retValue = 0;
		int ind = 0;
		while (ind < AdjustTable.length && value <= AdjustTable[ind++]) {
			retValue += AdjustTable[ind++];
		}
		return value + retValue;
	}
}
