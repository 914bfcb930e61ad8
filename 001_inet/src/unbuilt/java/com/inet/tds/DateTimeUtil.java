package com.inet.tds;

import java.sql.Timestamp;
import java.util.TimeZone;

/**
 * This helps to create timestamps from the day, minute and second values sent by a TDS server.
 */
final class DateTimeUtil{

   /**
    * Probed once at class load; if the default zone cannot give an offset, every timestamp takes
    * the local path.
    */
   final private static boolean timezoneSupported = isTimeZoneAvailable();

   private static boolean isTimeZoneAvailable(){
      try{
          final TimeZone defaultTimeZone = TimeZone.getDefault();
          defaultTimeZone.getOffset(0L);
          // Any Throwable from the probe, errors included, counts as no time zone support.
          return true;
      }catch(Throwable e){
      }
      return false;
  }

   /**
    * This creates a timestamp form internal information send from the TDS server
    * 
    * @param days
    *           the day number, counted from 1900
    * @param minutes
    *           the minutes since midnight
    * @param seconds
    *           the seconds after the minutes
    * @param nanoSeconds
    *           nanoseconds within a second
    * @param serverTimeZone
    *           true if server timezone is used or false if client time zone is used
    * @return the appropriate timestamp
    */
   static Timestamp createTimestamp( final int days, final int minutes, final int seconds, final int nanoSeconds,
         boolean serverTimeZone ){

      if( serverTimeZone || !timezoneSupported){
          return createLocalTimestamp( days, minutes, seconds, nanoSeconds );
      }

      return createUtcTimestamp( days, minutes, seconds, nanoSeconds );
   }
   

   private static Timestamp createLocalTimestamp( final int days, final int minutes, final int seconds, final int nanoSeconds ){
       // The deprecated constructor takes year minus 1900 and a zero-based month and rolls over
       // leniently in the default zone, so a day count and minutes since midnight can be passed
       // unnormalized.
       return new Timestamp( 0, 0, days, 0, minutes, seconds, nanoSeconds );
   }
   
   private static Timestamp createUtcTimestamp( final int days, final int minutes, final int seconds, final int nanoSeconds ){
       // the offset of the default time zone is subtracted
       final long millis = ((long)days - 25568L) * 24L * 60L * 60000L // The time since 1970
           + minutes * 60000L + seconds * 1000;
       final TimeZone defaultTimeZone = TimeZone.getDefault();
       int correctionDST = defaultTimeZone.getOffset( millis );
       // Example: days 25568, minutes 90, seconds 30 give 5,430,000 ms; in a zone one hour ahead
       // 3,600,000 is subtracted, leaving 1,830,000.
       Timestamp timestamp = new Timestamp( millis - correctionDST );
       // setNanos replaces the whole fractional second, which the millis above never contain.
       timestamp.setNanos( nanoSeconds );
       return timestamp;
    }

}
