package com.inet.tds;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Caches server-side prepared statement handles per connection. An instance is also its own cache
 * key. The field paramDefs holds the parameter declaration list and sql holds the statement
 * text. Equality and hash use both, so neither may change once the handle is hashed or stored in
 * the cache.
 */
final class PreparedHandle
{
   private String paramDefs, sql;

   private byte[] handle;

   private Hashtable cache;

   private long lastUsed;

   private int refCount;

   private int hash; // precomputed hash function

   /**
    * Length prefix (10 characters) followed by the procedure name as two-byte characters.
    * procName() and prepareInternal() compare these arrays by reference, so each must stay a
    * single shared instance.
    */
   private static final byte[] PROC_EXECUTE = {10, 0, 's', 0, 'p', 0, '_', 0, 'e', 0, 'x', 0, 'e', 0, 'c', 0, 'u', 0, 't', 0, 'e', 0, 0, 0};

   private static final byte[] PROC_PREPARE = {10, 0, 's', 0, 'p', 0, '_', 0, 'p', 0, 'r', 0, 'e', 0, 'p', 0, 'a', 0, 'r', 0, 'e', 0, 0, 0};

   /**
    * The prefix is 12 because this name has two more characters than the other two.
    */
   private static final byte[] PROC_UNPREPARE = {12, 0, 's', 0, 'p', 0, '_', 0, 'u', 0, 'n', 0, 'p', 0, 'r', 0, 'e', 0, 'p', 0, 'a', 0, 'r', 0, 'e', 0, 0, 0};

   private static final byte[] PROC_PREPEXEC = new byte[] {-1, -1, 13, 0, 0, 0};

   static byte[] PROC_CURSOR_OPEN = new byte[] {-1, -1, 2, 0, 0, 0};

   static final byte[] PROC_CURSOR_OPTION = new byte[] {-1, -1, 8, 0, 0, 0};

   static final byte[] PROC_CURSOR_FETCH = new byte[] {-1, -1, 7, 0, 0, 0};

   static final byte[] PROC_CURSOR = new byte[] {-1, -1, 1, 0, 0, 0};

   boolean usesPrepExec = false;

   private int pendingCount;

   private byte[] reserved;

   private static byte[] prepExecProc() {
      return PROC_PREPEXEC;
   }

   /**
    * Releases this handle and evicts all outdated handles from the connection.
    */
   final void evictStale(TdsConnection conn, TdsStatement cpstmt) {
      synchronized (cache) { // lock total table
         refCount--;//decrement from the handle.
      }
      long noUsed;
      // noUsed is negative only when handleTimeout is positive, so a timeout of zero or less
      // disables eviction. Example: with a timeout of 60000 and a current time of T, handles last
      // used before T-60000 are evicted.
      if ((noUsed = -conn.prepareLiveTime) < 0) {
         long time = noUsed + System.currentTimeMillis();
         Enumeration enumeration = cache.elements();
         while (enumeration.hasMoreElements()) { // find handle outdated
            try {
               if (conn.closed) {
                  break;
               }
               PreparedHandle elem;
               // This first check runs without the lock, so it is repeated under the lock before
               // removing. A handle taken again in between is kept.
               if ((elem = (PreparedHandle) enumeration.nextElement()).refCount == 0 && elem.lastUsed < time) {
                  // we have a handle that is old
                  boolean nowUnused = false;
                  synchronized (cache) { // lock total table
                     if (elem.refCount == 0 && elem.lastUsed < time) {
                        cache.remove(elem);
                        nowUnused = true;
                     }
                  }
                  if (nowUnused) { // not used anymore -> close it on server
                     Object[] variables = new Object[4];
                     int[] varactual = new int[4];
                     int[] vartypes = new int[4];
                     boolean[] isoutput = new boolean[4];
                     variables[0] = PROC_UNPREPARE;
                     vartypes[0] = -12343;
                     variables[1] = elem.handle;
                     vartypes[1] = -12343;
                     ByteArrayList buffer = new ByteArrayList();
                     synchronized (conn) { // lock connection
                        // Only the first two slots are sent: the procedure name and the handle.
                        conn.sendParams((byte)3, variables, varactual, vartypes, isoutput, 2);
                        if (conn.driver.isLogging()) {
                           conn.driver.log("sp_unprepare  '" + elem.paramDefs + "',  '" + elem.sql + '\'', conn);
                        }
                        conn.readResponseWithTimeout(null, cpstmt.queryTimeout, buffer, null);
                     }// end of lock connection
                  }
               }
            } catch (Throwable e) {
            }
         }
      }
   }

   /**
    * Decrements the reference count of the handle.
    */
   final void release() {
      synchronized (cache) { // lock total table
         refCount--;//decrement from the handle.
      }
   }

   /**
    * Prepares the statement or reuses a cached handle.
    */  
   static PreparedHandle prepare(TdsConnection conn, TdsStatement cpstmt) throws SQLException {
      return new PreparedHandle().prepareInternal(conn, cpstmt, true);
   }

   /**
    * This method calls itself again if the first prepare failed with error 260.
    */
   private PreparedHandle prepareInternal(TdsConnection conn, TdsStatement cpstmt, boolean useParmList) throws SQLException {
      cache = conn.preparedCache;
      Object[] originalvars = cpstmt.paramValues;
      boolean[] isoutput = cpstmt.paramSet;
      // make statement text
      if ((sql = cpstmt.procName) == null) {
         SqlBuilder b = new SqlBuilder(cpstmt.sqlText.length() + (originalvars.length << 1) + 16);
         for (int i = 0; i < originalvars.length; i++) {
            if (i == 0 || i % 2 == 1) { // print statement parts
               b.append(originalvars[i]);
            } else { // print parameter marker
               b.append(" @p").append(i / 2).append(' ');
               // With assignFirstParam, the first marker gets '=' instead of an output flag.
               if (cpstmt.hasReturnValue && i == 2) {
                  b.append('=');
               } else if (isoutput[i]) { // output values
                  b.append(" output");
               }
            }
         }
         sql = cpstmt.procName = b.toString();
      }

      // create parameter declaration string
      SqlBuilder sb = new SqlBuilder(originalvars.length * 10);
      // Produces for example "@p1 int,@p2 varchar(8000) output". There is no comma before the
      // first entry.
      for (int i = 2; i < originalvars.length; i += 2) {
        if(i>2) //append params.
        sb.append(',');
        
         sb.append("@p").append(i / 2).append(' ');
         appendParamType(cpstmt, i, sb, useParmList);
         if (isoutput[i]) { // output values
            sb.append(" output");
         }
      }
      paramDefs = sb.toString();
      // find in cache and return if found
      PreparedHandle result;
      // This instance is only a probe key. If an equal handle is cached, that one is returned with
      // its count raised and the probe is dropped.
      synchronized (cache) { // lock total table
         if ((result = (PreparedHandle) cache.get(this)) != null) {
            result.refCount++;//increase the ref.
         }
      }// unlock total table
      if (result == null) {
         try {
            this.prepareOnServer(conn, cpstmt);
            // put the new handle into the cache.
            synchronized (cache) { // lock total table
               cache.put(this, this);
               this.refCount++;
               result = this;
            }
         } catch (SQLException sq) {
            if (useParmList && sq.getErrorCode() == 260) {
               // retry with int declarations for null parameters
               result = prepareInternal(conn, cpstmt, false);
            } else {
               throw sq;
            }
         }
      }

      // handle originalvars
      result.lastUsed = System.currentTimeMillis();
      // After the first prepare, slot 0 already holds PROC_EXECUTE. The check keeps that later
      // calls do not overwrite the saved procedure and statement.
      if (originalvars[0] != PROC_EXECUTE) { // the statement wasn't yet prepared
        // store the previous procedure and statement
        cpstmt.pendingParam0 = originalvars[0];
        cpstmt.pendingParam1 = originalvars[1];
        
      }
      // From here on the statement runs as sp_execute with the handle in slot 1.
      cpstmt.paramValues[0] = PROC_EXECUTE;
      cpstmt.parameterTypes[0] = -12343;
      cpstmt.paramValues[1] = result.handle;//store the handle for sp_execute.
      cpstmt.parameterTypes[1] = -12343;
      return result;

   }

   /**
    * Appends the type of the parameter idx of the statement ps to the SqlBuilder
    * sb. If allowVarTypes is true a null parameter is declared as varchar,
    * otherwise as int.
    *
    * @param  idx  parameter position i*2+2
    */
   static void appendParamType(TdsStatement ps, int idx, SqlBuilder sb, boolean allowVarTypes) throws SQLException {
      Object[] vars = ps.paramValues;
      int[] vartypes = ps.parameterTypes;
      int[] varlen = ps.paramScales;
      TdsConnection conn = ps.connection;
      switch (vartypes[idx]) {
        case -22348:
        case -12347:
        case Types.ROWID :
        case Types.SQLXML :
        case Types.NCLOB :
          sb.append(stringType(conn.sql7, true, varlen[idx]));
          break;

        case -12348:
        case Types.CLOB :
          sb.append(stringType(conn.sql7, conn.unicode, varlen[idx]));
          break;

        case -12345:
          throw TdsDriver.factory.createException(conn, "Empty Parameter:" +  String.valueOf(idx / 2), "07001");

        // Falls through to int after storing Types.INTEGER in place.
        case -12342:
          vartypes[idx] = Types.INTEGER;
        case Types.INTEGER :
          sb.append("int");
          break;

        case -12341:
         if (vars[idx] == null) { // size unknown for null
            sb.append(stringType(conn.sql7, conn.unicode, 0));
         } else { // size is length of string
            AbstractClob c = (AbstractClob) vars[idx];
            sb.append(stringType(conn.sql7, c.unicode, (int) c.length()));
         }
         break;

        // object parameters again, but possibly with size
        case Types.NCHAR :
        case -10 :
        case Types.NVARCHAR :
        case Types.CHAR :
        case Types.VARCHAR : {
          int size = vars[idx] == null ? 0 : ((String) vars[idx]).length();//use var size
          boolean unicodeString = conn.unicode;
          if (conn.sql7 && (vartypes[idx] == Types.NCHAR || vartypes[idx] == Types.NVARCHAR || vartypes[idx] == -10)) {
            // national types are sent as unicode
            unicodeString = true;
          }
          sb.append(stringType(conn.sql7, unicodeString, size));
          break;
        }

        case -11 : // uniqueidentifier
          sb.append("uniqueidentifier");
          break;
        case Types.BOOLEAN :
        case Types.BIT :
          sb.append("bit");
          break;
        case Types.TINYINT :
          sb.append("tinyint");
          break;
        case Types.BIGINT :
          // older protocol versions use decimal(28,0)
          sb.append(conn.serverVersion >= 8 ? "bigint" : "decimal(28,0)");
          break;

        case Types.LONGVARBINARY :
        case Types.JAVA_OBJECT :
        case Types.BLOB :
          // Declared widths are fixed rather than exact. Because the declaration is part of the
          // cache key, values of different lengths share one cached handle.
          if (conn.sql7) {
            if (varlen[idx] > 8000) {
              sb.append("image");
            } else {
              sb.append("varbinary(8000)");
            }
          } else if (varlen[idx] > 255) {
            sb.append("image");
          } else {
            sb.append("varbinary(255)");
          }
          break;

        case Types.VARBINARY :
        case Types.BINARY : {
          int size = vars[idx] == null ? 0 : ((byte[]) vars[idx]).length;
          if (conn.sql7) {
            if (size > 8000) {
              sb.append("image");
            } else {
              sb.append("varbinary(8000)");
            }
          } else if (size > 255) {
            sb.append("image");
          } else {
            sb.append("varbinary(255)");
          }
          break;
        }

        case Types.LONGVARCHAR :
          sb.append(stringType(conn.sql7, false, varlen[idx]));
          break;

        case Types.NULL :
          if (allowVarTypes) {
            sb.append("varchar");
          } else {
            sb.append("int");
          }
          break;

        case Types.NUMERIC :
        case Types.DECIMAL :
        {
            // For decimals varLengths holds the scale. The precision is always conn.maxPrecision.
            int scale = varlen[idx];//use scale
            boolean useVar = scale > conn.maxPrecision;//check precission to large?
            if(!useVar && vars[idx] instanceof BigDecimal)
            {
              BigDecimal dec = (BigDecimal)vars[idx];
              BigInteger unscaledValue = dec.unscaledValue();
              byte[] barr = unscaledValue.toByteArray();
              // A non-zero scale is also reduced when the unscaled value alone needs nearly all of
              // maxPrecisionBytes.
              useVar = (barr.length>=conn.maxScale-1 && scale>0);//check if unscaled value + precission is to large?
            }
            
            if(useVar)
            {
               String valuestr = vars[idx].toString();
               ps.warnings = (SQLWarning) TdsDriver.chainException(ps.warnings, new SQLWarning("Scale to large in value " + valuestr));
               // The new scale is the precision left after the integer digits. Example: with
               // maxPrecision 38 and "-123.45", the '.' is at 4, minus 1 for the sign gives 3, so
               // the scale is 35.
               int pos = valuestr.indexOf('.')-(valuestr.startsWith("-")?1:0);
               if(pos == -1) {
                  varlen[idx] = 0;
               } else {
                  varlen[idx] = conn.maxPrecision-pos;//use possible scale of the string value in this case.
               }
            }
            // Math.max keeps a negative scale out of the declaration.
            sb.append("decimal(").append(conn.maxPrecision).append(',').append(Math.max(0, varlen[idx])).append(')');
          break;
        }

        case Types.SMALLINT :
          sb.append("smallint");
          break;
        case Types.FLOAT :
        case Types.DOUBLE :
          sb.append("float");
          break;
        case Types.REAL :
          sb.append("real");
          break;
        case Types.DATE :
        case Types.TIME :
        case Types.TIMESTAMP :
          sb.append("datetime");
          break;
        // //////////////////////////////////////////////////
        default :
          throw TdsDriver.factory.createException(conn, "Unknown parameter datatype:" + String.valueOf(vartypes[idx]) + " - " + vars[idx], "S1000");
      }
   }

   /**
    * Returns the string type for the given parameter
    * @param isNational true if the large variants of the types can be used
    * @param isUnicode true if the parameter should be declared as unicode
    * @param size of the Strings to use
    * @return String
    */
   private static String stringType(boolean isNational, boolean isUnicode, int size) {
      if (!isNational) {
         if (size > 255) {
            return "text"; // almost everything fits
         }
         return "varchar(255)"; // most things fits
      }
      if (isUnicode) {
         if (size > 4000) {
            return "ntext"; // almost everything fits
         }
         return "nvarchar(4000)"; // most things fits
      }
      if (size > 8000) {
         return "text";// big
      }
      return "varchar(8000)"; // most things fit
   }

   /** A hashCode to allow quick equals. */
   public final int hashCode() {
      // Computed lazily, with 0 meaning not yet computed. A true sum of 0 is just recomputed on
      // each call.
      if (hash == 0) {
         hash = sql.hashCode() + paramDefs.hashCode();
      }
      return hash;
   }

   /**
    * Compares the parameter declaration and the statement text of two handles.
    */
   public final boolean equals(Object other) {
      // A null or a non-PreparedHandle argument ends in the catch and yields false.
      try {
         if (paramDefs.equals(((PreparedHandle) other).paramDefs) == false) {
            return false;
         } else {
            return sql.equals(((PreparedHandle) other).sql);
         }
      } catch (Throwable t) {
         return false;
      }
   }

   /**
    * this method will prepare the handle on the server.
    */
   private void prepareOnServer(TdsConnection conn, TdsStatement stmt) throws SQLException {
      // see if sp_prepexec can be used and if allocate handle and fill array; a batch executes its
      // rows later, so preparing for a batch must not execute the statement
      boolean canUsePrepExec = !conn.disablePrepExec && stmt.cursor == null && conn.serverVersion > 7 && stmt.batchParams == null;
      int maxparam = 4;
      if (canUsePrepExec) {
         // restricted to a subset of Datatypes
         check:
         for (int i = 2; i < stmt.paramValues.length; i++) {
            switch (stmt.parameterTypes[i]) {
            case -12346:
            case -12343:
               break;
            case -12347:
            case -12348:
            case -12341:
            case Types.LONGVARCHAR:
            case Types.LONGVARBINARY:
               maxparam = 4;
               canUsePrepExec = false;
               break check;

            default:
               maxparam++;
               break;
            }
            if (stmt.paramSet[i]) { // output parameters disable sp_prepexec
               maxparam = 4;
               canUsePrepExec = false;
               // This break is outside the switch, so it leaves the for loop.
               break;
            }
         }
      }
      // if true use sp_prepexec instead of sp_prepare.
      Object[] allvariables = new Object[maxparam];
      int[] varactual = new int[maxparam];
      int[] vartypes = new int[maxparam];
      boolean[] isoutput = new boolean[maxparam];
      int pos = 0;
      if (canUsePrepExec) {
         allvariables[0] = PROC_PREPEXEC;
         usesPrepExec = true;
      } else {
         allvariables[0] = PROC_PREPARE;
      }
      vartypes[pos] = -12343;
      pos++;
      // the second parameter returns the handle.
      isoutput[pos] = true;
      vartypes[pos] = Types.INTEGER;
      pos++;
      allvariables[pos] = paramDefs;
      vartypes[pos] = -12222;
      pos++;
      allvariables[pos] = sql;
      vartypes[pos] = -12222;
      pos++;
      if (canUsePrepExec == true) { // send the params if sp_prepexec will be used.
         for (int i = 2; i < stmt.paramValues.length; i++) {
            switch (stmt.parameterTypes[i]) {
            case -12346:
            case -12343:
               break;
            default:
               vartypes[pos] = stmt.parameterTypes[i];
               allvariables[pos] = stmt.paramValues[i];
               pos++;
               break;
            }
         }
      }
      // log and send to the server to prepare.   
      ByteArrayList buffer = new ByteArrayList();
      synchronized (conn) { // lock connection
         // The executing flag is reset in finally even if sending or reading fails.
         try {
            if (canUsePrepExec == true) {
               stmt.setInUse(true);
            }
            conn.sendParams((byte)3, allvariables, varactual, vartypes, isoutput, maxparam);
            if (conn.driver.isLogging()) {
               conn.driver.log((canUsePrepExec ? "sp_prepexec" : "sp_prepare") + "  '" + paramDefs + "',  '" + sql + '\'', conn);
            }
            // Only with sp_prepexec are the results handed to the statement, since that call also
            // executes it.
            conn.readResponseWithTimeout((canUsePrepExec ? stmt : null), stmt.queryTimeout, buffer, null);
         } finally {
            if (canUsePrepExec == true) {
               stmt.setInUse(false);
            }
         }
      }// end of synchronized
      // check prepared handle
      if (buffer.size() < 2) {
         if (stmt.canceled) {
            throw TdsDriver.factory.createException(conn, "Execution was canceled on prepare.", "01000");
         }
         conn.close();// log and cleanup.
         throw TdsDriver.factory.createException(conn, "Fatal error on prepare. Connection will be closed.", "08S01");
      }
      byte[] ch = buffer.get(1);
      // create new handle
      if ((ch[0] | ch[1] | ch[2] | ch[3]) != 0) {
         this.handle = new byte[9];
         this.handle[0] = (byte) 0;
         this.handle[1] = (byte) 0;
         this.handle[2] = (byte) 38;
         this.handle[3] = (byte) 4;
         this.handle[4] = (byte) 4;
         this.handle[5] = ch[0];
         this.handle[6] = ch[1];
         this.handle[7] = ch[2];
         this.handle[8] = ch[3];
      }
   }

   /**
    * Evicts all outdated unused handles from the connection.
    */
   private void evictUnused(TdsConnection conn, TdsStatement cpstmt) {
      long noUsed;
      if (!((noUsed = -conn.prepareLiveTime) < 0)) { //normaly don't use purge.
         return;
      }
      long time = noUsed + System.currentTimeMillis();
      Enumeration enumeration = cache.elements();
      while (enumeration.hasMoreElements()) { // find handle outdated
         try {
            if (conn.closed) { //don't cleanup if connection is off
               break;
            }
            PreparedHandle elem;
            if ((elem = (PreparedHandle) enumeration.nextElement()).refCount == 0 && elem.lastUsed < time) {
               // we have a handle that should be closed soon
               boolean nowUnused = false;
               synchronized (cache) { // lock to prepared array
                  if (elem.refCount == 0 && elem.lastUsed < time) {
                     cache.remove(elem);
                     nowUnused = true;
                  }
               }
               if (nowUnused) { // not used anymore -> close it on server
                  Object[] variables = new Object[4];
                  int[] varactual = new int[4];
                  int[] vartypes = new int[4];
                  boolean[] isoutput = new boolean[4];
                  variables[0] = PROC_UNPREPARE;
                  vartypes[0] = -12343;
                  variables[1] = elem.handle;
                  vartypes[1] = -12343;
                  ByteArrayList buffer = new ByteArrayList();
                  synchronized (conn) { // lock connection
                     conn.sendParams((byte)3, variables, varactual, vartypes, isoutput, 2);
                     if (conn.driver.isLogging()) {
                        conn.driver.log("sp_unprepare  '" + elem.paramDefs + "',  '" + elem.sql + '\'', conn);
                     }
                     conn.readResponseWithTimeout(null, cpstmt.queryTimeout, buffer, null);
                  }
               }
            }
         } catch (Throwable t) {
         }
      } //end while
   }

   /**
    * Returns a readable name for the given procedure.
    * @param o		procedureName
    * @return	String
    */
   static String procName(Object o) {
      if (o == PROC_PREPEXEC) {
         return "sp_prepexec";
      }
  
      if (o == PROC_CURSOR_OPEN) {
         return "sp_cursor_open";
      }

      if (o == PROC_CURSOR_OPTION) {
         return "sp_cursor_option";
      }

      if (o == PROC_CURSOR_FETCH) {
         return "sp_cursor_fetch";
      }

      if (o == PROC_CURSOR) {
         return "sp_cursor";
      }

      if (o instanceof byte[]) {
         return new String((byte[]) o, 0);
      }
      
      return String.valueOf(o);
   }

   private PreparedHandle()
   {}
}
