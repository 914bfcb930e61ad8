/*
 * Copies everything from an InputStream to an OutputStream, or from a Reader to a Writer, in
 * chunks of 3072 units, and reports how much was moved. The constructor used fixes the mode:
 * copy() checks whether inputStream is set and runs copyBytes or copyChars with -1, meaning no
 * limit. copyAndClose() does the same and then closes both ends. copy() itself neither flushes nor
 * closes anything. The class also holds a static mapping from error numbers to SQLSTATE strings.
 */
package com.inet.tds;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class StreamCopier {
   /**
    * After either public constructor, exactly one pair of these fields is non-null, and that pair
    * decides the mode.
    */
   private InputStream inputStream;
   private OutputStream outputStream;
   private Reader reader;
   private Writer writer;

   public StreamCopier(InputStream inputStream, OutputStream outputStream) {
      this.inputStream = null;
      this.outputStream = null;
      this.reader = null;
      this.writer = null;
      this.inputStream = inputStream;
      this.outputStream = outputStream;
      // Both ends must be given; a null on either side throws before the object can be used.
      if(this.inputStream != null && this.outputStream != null) {
      } else {
         throw new IllegalArgumentException("The passed InputStream/OutputStream was null");
      }
   }

   public StreamCopier(Reader reader, Writer writer) {
      this.inputStream = null;
      this.outputStream = null;
      this.reader = null;
      this.writer = null;
      this.reader = reader;
      this.writer = writer;
      if(this.reader != null && this.writer != null) {
      } else {
         throw new IllegalArgumentException("The passed Reader/Writer was null");
      }
   }

   /**
    * Returns the number of bytes or chars written. Reading stops at end of stream or when
    * zero-length reads use up the retries.
    */
   public final long copy() throws IOException {
      long limit = -1L;
      if(this.inputStream != null) {
         return this.copyBytes(-1L);
      } else {
         return this.copyChars(-1L);
      }
   }

   private long copyAll(long limit) throws IOException {
      if(this.inputStream != null) {
         return this.copyBytes(-1L);
      } else {
         return this.copyChars(-1L);
      }
   }

   /**
    * A limit of -1 means unbounded and is tracked as Long.MAX_VALUE remaining; any other value
    * caps the number of bytes copied.
    */
   private long copyBytes(long limit) throws IOException {
      long remaining = Long.MAX_VALUE;
      if(limit != -1L) {
         remaining = limit;
      }

      int total = 0;
      int retries = 10;
      byte[] buffer = new byte[3072];

      while(true) {
         // Shrinking the buffer to the remaining count keeps a read from going past the limit. For
         // example, with limit 5000 the first read takes up to 3072, the next at most 1928, and
         // copying stops when remaining reaches 0.
         if(remaining < 3072L) {
            buffer = new byte[(int)remaining];
         }

         int read = this.inputStream.read(buffer);
         if(read != -1) {
            total += read;
         }

         switch(read) {
         case -1:
            return (long)total;
         case 0:
            // nothing available yet, wait a little before giving up
            if(retries == 0) {
               return (long)total;
            }

            try {
               Thread.sleep(10L);
            } catch (InterruptedException e) {
               // Interruption status is restored; the retry count still decreases.
               Thread.currentThread().interrupt();
            }

            --retries;
            break;
         default:
            // Only the bytes actually read are written, so a short read never writes stale buffer
            // contents.
            this.outputStream.write(buffer, 0, read);
            remaining -= (long)read;
         }

         if(remaining == 0L) {
            return (long)total;
         }
      }
   }

   /**
    * Works like copyBytes but for chars: unlimited when limit is -1, buffer shrunk near the limit,
    * and ten 10 ms waits on zero-length reads.
    */
   private long copyChars(long limit) throws IOException {
      long remaining = Long.MAX_VALUE;
      if(limit != -1L) {
         remaining = limit;
      }

      int total = 0;
      int retries = 10;
      char[] buffer = new char[3072];

      while(true) {
         if(remaining < 3072L) {
            buffer = new char[(int)remaining];
         }

         int read;
         if((read = this.reader.read(buffer)) != -1) {
            total += read;
         }

         switch(read) {
         case -1:
            return (long)total;
         case 0:
            // nothing available yet, wait a little before giving up
            if(retries == 0) {
               return (long)total;
            }

            try {
               Thread.sleep(10L);
            } catch (InterruptedException e) {
               // Sets the interrupt flag again so callers can still see it; the loop carries on
               // regardless.
               Thread.currentThread().interrupt();
            }

            --retries;
            break;
         default:
            this.writer.write(buffer, 0, read);
            remaining -= (long)read;
         }

         if(remaining == 0L) {
            return (long)total;
         }
      }
   }

   /**
    * Closes both ends only after copy() returns, input before output; if copying throws, nothing
    * is closed here.
    */
   public final long copyAndClose() throws IOException {
      long copied = this.copy();
      if(this.inputStream != null) {
         this.inputStream.close();
         this.outputStream.close();
      } else {
         this.reader.close();
         this.writer.close();
      }

      return copied;
   }

   StreamCopier() {
   }

   /**
    * Same mapping as SqlStateMapper.sqlState, case for case: unlisted numbers give 01000, and
    * 8134, for example, gives 22012.
    */
   static String sqlState(int errorNumber) {
      String state = "01000";
      switch(errorNumber) {
      case 102:
      case 105:
      case 156:
      case 170:
      case 2715:
      case 2812:
      case 4145:
         state = "37000";
         break;
      case 109:
      case 110:
         state = "21S01";
         break;
      case 168:
      case 220:
      case 232:
      case 234:
      case 236:
      case 237:
      case 238:
      case 244:
      case 246:
      case 248:
      case 519:
      case 520:
      case 521:
      case 522:
      case 523:
      case 524:
      case 535:
      case 8115:
      case 10015:
         state = "22003";
         break;
      case 206:
      case 235:
      case 245:
      case 247:
      case 249:
      case 256:
      case 257:
      case 305:
      case 409:
      case 518:
      case 529:
         state = "22005";
         break;
      case 207:
         state = "S0022";
         break;
      case 208:
         state = "S0002";
         break;
      case 210:
      case 211:
      case 241:
      case 242:
      case 295:
      case 296:
      case 517:
         state = "22008";
         break;
      case 213:
      case 229:
      case 230:
      case 260:
      case 8118:
      case 8119:
      case 8121:
         state = "42000";
         break;
      case 233:
      case 272:
      case 273:
      case 515:
      case 530:
      case 547:
      case 1505:
      case 1508:
      case 2601:
      case 2615:
      case 2626:
      case 2627:
      case 3604:
      case 3605:
         state = "23000";
         break;
      case 266:
      case 277:
      case 611:
      case 628:
      case 3902:
      case 3903:
      case 3906:
      case 3908:
      case 6401:
         state = "25000";
         break;
      case 310:
         state = "22025";
         break;
      case 506:
      case 1010:
         state = "22019";
         break;
      case 512:
         state = "21000";
         break;
      case 550:
         state = "44000";
         break;
      case 1205:
      case 1211:
      case 2625:
      case 3309:
      case 7112:
         state = "40000";
         break;
      case 2714:
         state = "S0001";
         break;
      case 3701:
         state = "S0002";
         break;
      case 8134:
         state = "22012";
         break;
      case 8152:
         state = "22001";
         break;
      case 16929:
         state = "24000";
         break;
      case 18456:
         state = "28000";
      }

      return state;
   }
}
