/*
 * Handles JDBC CallableStatement output parameters on top of c. registerOutParameter marks a
 * parameter as registered and records its SQL type, plus the scale for NUMERIC or DECIMAL. The
 * getters then read the raw bytes stored for that parameter and convert them. Parameter n uses
 * slot 2n of the parallel arrays, and slot 2n-1 supplies the values that drive decoding: ad[2n-1]
 * is switched on as a type code, and T[2n-1] gives the number of decimal digits to drop. Every
 * value getter refreshes lastWasNull, so wasNull describes only the most recent read.
 */
package com.inet.tds;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

public class CallableStatementImpl extends c implements CallableStatement {

  /**
   * Set by getObject, getBytes, getLong and getDouble on each read, and returned unchanged by
   * wasNull.
   */
  boolean lastWasNull = false;

  /**
   * All three arrays are sized to e.length so they share the doubled slot layout that the getters
   * index into.
   */
  CallableStatementImpl(a conn, String sql) throws SQLException {
    super(conn, sql);
    r = new Object[e.length];
    T = new int[e.length];
    ad = new int[e.length];
  }

  CallableStatementImpl(a conn, String sql, int resultSetType, int resultSetConcur)
    throws SQLException {
    super(conn, sql, resultSetType, resultSetConcur);
    r = new Object[e.length];
    T = new int[e.length];
    ad = new int[e.length];
  }

  /**
   * Without an explicit scale, a default of 4 is recorded, which only matters for NUMERIC or
   * DECIMAL.
   */
  public void registerOutParameter(int paramIndex, int sqlType) throws SQLException {
    setOutParameter(paramIndex, 4, sqlType);
    return;
  }

  public void registerOutParameter(int paramIndex, int sqlType, int scale) throws SQLException {
    setOutParameter(paramIndex, scale, sqlType);
    return;
  }

  /**
   * typeName is ignored, so this behaves the same as the two-argument form.
   */
  public void registerOutParameter(int paramIndex, int sqlType, String typeName) throws SQLException {
    setOutParameter(paramIndex, 4, sqlType);
    return;
  }
  
  private void setOutParameter(int paramIndex, int scale, int sqlType) throws SQLException {
    // Parameter 1 becomes slot 2 and parameter 3 becomes slot 6, while the error message divides
    // the slot by 2 again to report the caller's index.
    paramIndex *= 2;

    if(paramIndex >= e.length || paramIndex <= 0) {
      throw new SQLException(new StringBuffer("Parameter index out of range:").append(paramIndex/2).toString());
    }
    // When ae is set, the first parameter's type is replaced by a fixed code no matter what the
    // caller passed.
    if(paramIndex == 2 && ae) {
      sqlType = -12342;
    }
    // numeric types keep their scale
    if(sqlType == Types.NUMERIC || sqlType == Types.DECIMAL) {
      d[paramIndex] = scale;
    }
    P[paramIndex] = sqlType;
    k[paramIndex] = true;
    new_ = true;
  }

  public boolean wasNull() throws SQLException {
    return lastWasNull;
  }

  /**
   * A value that is not a Timestamp is trimmed and parsed with Timestamp.valueOf, which requires
   * the yyyy-mm-dd hh:mm:ss[.f] form and otherwise throws IllegalArgumentException.
   */
  public Timestamp getTimestamp(int paramIndex) throws SQLException {
    Object obj = getObject(paramIndex);
    if(obj == null) {
      return null;
    } else if(obj instanceof Timestamp) {
      return (Timestamp)obj;
    } else {
      return Timestamp.valueOf(obj.toString().trim());
    }
  }

  public Time getTime(int paramIndex) throws SQLException {
    Object obj = getObject(paramIndex);
    if(obj == null) {
      return null;
    }
    // The stored value must be a Timestamp; only its hour, minute and second are kept.
    return new Time(((Timestamp)obj).getHours(), ((Timestamp)obj).getMinutes(), ((Timestamp)obj).getSeconds());
  }

  public String getString(int paramIndex) throws SQLException {
    Object obj = getObject(paramIndex);
    if(obj == null) {
      return null;
    }
    if(obj instanceof String) {
      return (String)obj;
    }
    // Booleans become "1" or "0" rather than "true" or "false", and byte arrays go through
    // i.for__2.
    if(obj instanceof Boolean) {
      if(((Boolean)obj).booleanValue()) {
        return "1";
      } else {
        return "0";
      }
    }
    if(obj instanceof byte[]) {
      return i.for__2((byte[])obj);
    }
    return obj.toString();
  }

  public short getShort(int paramIndex) throws SQLException {
    long val1 = getLong(paramIndex);
    // Out-of-range values saturate instead of wrapping, so 40000 returns 32767 and -40000 returns
    // -32768.
    if(val1 > Short.MAX_VALUE) {
      return Short.MAX_VALUE;
    }
    if(val1 < Short.MIN_VALUE) {
      return Short.MIN_VALUE;
    }
    return (short)val1;
  }

  public Object getObject(int paramIndex) throws SQLException {
    paramIndex *= 2;
    // Slot 0 from parameter 0 fails the first test and the index test, so it reports an invalid
    // parameter; an in-range but unregistered slot reports that the parameter wasn't registered.
    if ((paramIndex < 1) || (paramIndex >= r.length) || (k[paramIndex]!=true)) {
      if (paramIndex >= 0 && paramIndex < k.length && k[paramIndex]!=true) {
        throw new SQLException("[TDS Driver]parameter " + (paramIndex /2)+ " wasn't registered", "S1002");
      } else {
        throw new SQLException("[TDS Driver]invalid parameter " + (paramIndex /2), "S1002");
      }
    }
    // Decoding uses the type code and scale held at the slot before the value slot.
    Object obj = g.if__4((byte[])r[paramIndex], ad[paramIndex - 1], T[paramIndex - 1]);
    lastWasNull = obj == null;
    return obj;
  }

  public long getLong(int paramIndex) throws SQLException {
    byte bytes[] = getBytes(paramIndex);
    // An empty array counts as SQL NULL here just like a null one, and yields 0.
    if(lastWasNull = (bytes == null || bytes.length == 0)) {
      return 0L;
    }
    int typeIndex = paramIndex * 2 - 1;
    switch(ad[typeIndex]) {
      case 48: // '0'
      case 38: // '&'
      case 50: // '2'
      case 56: // '8'
      case 52: // '4'
      case 104: // 'h'
        // A single byte is read as unsigned, so 0xFF gives 255, not -1.
        if(bytes.length == 1) {
          return (long)(bytes[0] & 0xff);
        }
        return a.a(bytes);

      case 109: // 'm'
      case 59: // ';'
      case 62: // '>'
        // Float-coded values are converted through getDouble and truncated toward zero, so 2.9
        // gives 2.
        return (long)getDouble(paramIndex);

      case 106: // 'j'
      case 108: // 'l'
        // first byte is the sign, the rest the unscaled value
        long value = a.a(bytes, 1, bytes.length - 1);
        // Each step drops one decimal digit by integer division; with an unscaled value of 12345
        // and a scale of 2, the result is 123.
        for(int j = T[typeIndex]; j > 0; j--) {
          value /= 10L;
        }

        // A sign byte of 0 marks a negative value, and any other sign byte keeps it positive.
        if(bytes[0] == 0) {
          return -value;
        }
        return value;
    }
    Object obj = getObject(paramIndex);
    if(obj instanceof Number) {
      return ((Number)obj).longValue();
    }
    // A non-numeric string makes parseLong throw NumberFormatException, which getBoolean relies on
    // to fall back to text.
    return (long)Long.parseLong(obj.toString().trim());
  }

  public int getInt(int paramIndex) throws SQLException {
    long l = getLong(paramIndex);
    if(l > 0x7fffffffL) {
      return 0x7fffffff;
    }
    if(l < (long)0x80000000) {
      return 0x80000000;
    }
    return (int)l;
  }

  public float getFloat(int paramIndex) throws SQLException {
    return (float)getDouble(paramIndex);
  }

  public double getDouble(int paramIndex) throws SQLException {
    byte bytes[] = getBytes(paramIndex);
    if(lastWasNull = (bytes == null || bytes.length == 0)) {
      return 0.0D;
    }
    switch(ad[paramIndex * 2 - 1]) {
      case 48: // '0'
      case 38: // '&'
      case 50: // '2'
      case 56: // '8'
      case 52: // '4'
      case 104: // 'h'
        return a.a(bytes);

      case 109: // 'm'
      case 59: // ';'
      case 62: // '>'
        long value = a.a(bytes);
        // The byte length selects the precision, so 8 bytes are read as double bits, 4 bytes as
        // float bits, and any other length is rejected.
        switch(bytes.length) {
          case 8: // '\b'
            return Double.longBitsToDouble(value);

          case 4: // '\004'
            return (double)Float.intBitsToFloat((int)value);
        }
        throw new SQLException(new StringBuffer("[TDS Driver]Unknown float data type. length:").append(bytes.length).toString());

      case 60: // '<'
      case 122: // 'z'
      case 110: // 'n'
        switch(bytes.length) {
          case 8: // '\b'
          case 4: // '\004'
            // Currency is a fixed-point count of ten-thousandths, so a raw value of 123456 gives
            // 12.3456.
            return a.for_(bytes, 0, bytes.length) / 10000D;
        }
        throw new SQLException(new StringBuffer("[TDS Driver]Unknown currency data type. length:").append(bytes.length).toString());
    }
    // not one of the types above, fall back to the object conversion
    Object obj = getObject(paramIndex);
    if(obj instanceof Number) {
      return ((Number)obj).doubleValue();
    }
    return Double.valueOf(obj.toString()).doubleValue();
  }

  public Date getDate(int paramIndex) throws SQLException {
    Object obj = getObject(paramIndex);
    if(obj == null) {
      return null;
    }
    // The deprecated accessors and constructor use the same year-minus-1900 and zero-based month,
    // so the date carries over and the time of day is dropped.
    return new Date(((Timestamp)obj).getYear(), ((Timestamp)obj).getMonth(), ((Timestamp)obj).getDate());
  }

  public byte[] getBytes(int paramIndex) throws SQLException {
    int valueIndex = paramIndex * 2;
    if ((valueIndex <= 0) || (valueIndex >= r.length) || (k[valueIndex]!=true)) {
      if (valueIndex >= 0 && valueIndex < k.length && k[valueIndex]!=true) {
        throw new SQLException("[TDS Driver]parameter " + paramIndex + " wasn't registered", "S1002");
      } else {
        throw new SQLException("[TDS Driver]invalid parameter " + paramIndex, "S1002");
      }
    }
    // The stored array itself is returned, so changes the caller makes to it are visible to later
    // reads of the same parameter.
    byte bytes[] = (byte[])r[valueIndex];
    lastWasNull = bytes == null;
    return bytes;
  }

  public byte getByte(int paramIndex) throws SQLException {
    long l;
    l = getLong(paramIndex);
    if(l > 127L) {
      return 127;
    }
    if(l < -128L) {
      return -128;
    }
    return (byte)(int)l;
  }

  public boolean getBoolean(int paramIndex) throws SQLException {
    boolean flag;
    try {
      flag = getLong(paramIndex) != 0L;
    } catch(NumberFormatException e) {
      Object obj = getObject(paramIndex);
      if(obj instanceof String && ((String)obj).length() > 0) {
        // A non-empty string that starts with 't' in any case gives true, and other non-empty
        // strings give false; empty or non-string values rethrow what TdsDriver.a returns.
        return ((String)obj).toLowerCase().charAt(0) == 't';
      }
      throw TdsDriver.a(e);
    }
    return flag;
  }

  public BigDecimal getBigDecimal(int paramIndex, int scale) throws SQLException {
    BigDecimal bigdecimal = getBigDecimal(paramIndex);
    if(bigdecimal == null) {
      return null;
    }
    if(bigdecimal.scale() != scale) {
      // Rounding mode 6 is ROUND_HALF_EVEN, so 1.235 becomes 1.24 and 1.225 becomes 1.22 at scale
      // 2.
      return bigdecimal.setScale(scale, 6);
    }
    return bigdecimal;
  }

  public BigDecimal getBigDecimal(int paramIndex) throws SQLException {
    Number number = (Number)getObject(paramIndex);
    if(number == null) {
      return null;
    }
    if(number instanceof BigDecimal) {
      return (BigDecimal)number;
    }
    // new BigDecimal(double) keeps the exact binary value, so 0.1 comes back with many trailing
    // digits rather than as 0.1.
    return new BigDecimal(number.doubleValue());
  }

  public Object getObject(int paramIndex, Map map) throws SQLException {
    throw new SQLException("[TDS Driver]Function not supported", "IM001");
  }

  public Ref getRef(int paramIndex) throws SQLException {
    throw new SQLException("[TDS Driver]Function not supported", "IM001");
  }

  public Blob getBlob(int paramIndex) throws SQLException {
    return getLob(paramIndex, false);
  }

  public Clob getClob(int paramIndex) throws SQLException {
    return getLob(paramIndex, true);
  }

  /**
   * The same path serves getBlob and getClob, and the flag and the parameter's type code are
   * handed on to j.
   */
  private j getLob(int paramIndex, boolean clob) throws SQLException {
    byte bytes[] = getBytes(paramIndex);
    if(bytes == null) {
      return null;
    }
    int typecode = ad[paramIndex * 2 - 1];
    return new j(bytes, g, clob, typecode);
  }

  public Array getArray(int paramIndex) throws SQLException
  {
  throw new SQLException("[TDS Driver]Function not supported", "IM001");
  }

  public Date getDate(int paramIndex, Calendar calendar) throws SQLException {
    Date date = getDate(paramIndex);
    if(date == null) {
      return null;
    }
    // The Date built by getDate is shifted in place by the millisecond amount from a.a(date,
    // calendar); the Time and Timestamp variants below do the same.
    date.setTime(date.getTime() + a.a(date, calendar));
    return date;
  }

  public Time getTime(int paramIndex, Calendar calendar) throws SQLException {
    Time time = getTime(paramIndex);
    if(time == null) {
      return null;
    }
    time.setTime(time.getTime() + a.a(time, calendar));
    return time;
  }

  public Timestamp getTimestamp(int paramIndex, Calendar calendar) throws SQLException {
    Timestamp timestamp = getTimestamp(paramIndex);
    if(timestamp == null) {
      return null;
    }
    timestamp.setTime(timestamp.getTime() + a.a(timestamp, calendar));
    return timestamp;
  }

}
