/*
 * Implements stored procedure calls: output parameters are registered, read back and converted,
 * and parameters can also be addressed by name. A parameter with one-based index n lives at slot
 * n*2 in every per-parameter array: paramValues, parameterTypes, paramScales, paramSet, and the
 * three output arrays built here. registerOutParameter records the requested type and marks the
 * slot registered. Every reader first checks the slot through paramSlot, so reading an
 * unregistered parameter throws. The readers then decode the raw bytes in outputValues using the
 * wire type and scale held for that slot. Each read updates lastWasNull, which wasNull reports, so
 * wasNull describes only the most recent read.
 */
package com.inet.tds;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Methods specific to stored procedure calls: registering and reading output
 * parameters and addressing parameters by name.
 */
public abstract class TdsCallableStatement extends TdsPreparedStatement2 implements CallableStatement {

  /**
   * Written by the value readers (getBytes, getRawValue, getLong, getDouble) and returned
   * unchanged by wasNull.
   */
  private boolean lastWasNull = false;

  /**
   * Procedure parameter names in metadata order, with the return-value column left out; a name's
   * list position gives its parameter index.
   */
  private ArrayList namedParams = new ArrayList();
  /**
   * Set once the names have been loaded, so the metadata lookup runs at most once per statement
   * after it succeeds.
   */
  private boolean namedParamsLoaded = false;

  TdsCallableStatement(TdsConnection connection, String sqlText) throws SQLException {
    super(connection, sqlText);
    // Sized like paramValues so that slot n*2 addresses the same parameter in every array; with a
    // length of 5, indexes 1 and 2 map to slots 2 and 4.
    outputValues = new Object[paramValues.length]; // base-one index
    outputScales = new int[paramValues.length];
    outputTypes = new int[paramValues.length];
  }

  TdsCallableStatement(TdsConnection connection, String sqlText, int resultSetType, int resultSetConcurrency) throws SQLException {
    super(connection, sqlText, resultSetType, resultSetConcurrency, 2);
    outputValues = new Object[paramValues.length]; // base-one index
    outputScales = new int[paramValues.length];
    outputTypes = new int[paramValues.length];
  }

  public boolean wasNull() {
    return lastWasNull;
  }

  /**
   * Maps the index to its slot and validates it, keeps the scale for NUMERIC and DECIMAL, then
   * changes the stored type only where the switch below allows it.
   */
  private void setParamType(final int sqlParamIndex, final int paramScale, int paramType) throws SQLException {
    int index = sqlParamIndex * 2;

    // Check that the parameter is valid.
    if ((index >= paramValues.length) || (index <= 0)) {
      // Rejects index 0 (slot 0) and any index whose slot reaches the array end; with a length of
      // 5, index 3 gives slot 6 and is rejected.
      throw TdsDriver.factory.createException(connection, "Parameter index out of range:" + sqlParamIndex, "S1093");
    }

    // With a return value ({?=call ...}) the first parameter is the return status of the procedure.
    if (index == 2 && hasReturnValue) {
      // On a {?=call} statement slot 2 always receives this fixed type code, whatever type the
      // caller passed.
      paramType = -12342;
    }

    // Save scale for scaled number types.
    if ((paramType == Types.NUMERIC) || (paramType == Types.DECIMAL)) {
      // For other types paramScales keeps whatever value it already held.
      paramScales[index] = paramScale;
    }

    // The type changes only when the slot still holds -12345 or NULL, or when a TIMESTAMP slot is
    // narrowed to TIME or DATE; any other type already stored stays as it is.
    switch (parameterTypes[index]) {
    case -12345:
    case Types.NULL:
      parameterTypes[index] = paramType;
      break;

    // Allow getTime() to work on Timestamps.
    // Allow getDate() to work on Timestamps.
    case Types.TIMESTAMP:
      if (paramType == Types.TIME || paramType == Types.DATE) {
        parameterTypes[index] = paramType;
      }
      break;

    // End of switch statement.
    }

    // paramSlot checks this flag before any output read, so registration must happen before the
    // value is fetched.
    paramSet[index] = true;
  }

  /**
   * Non-numeric types pass the scale too, but setParamType stores it only for NUMERIC and DECIMAL.
   */
  public void registerOutParameter(int sqlParamIndex, int sqlType) throws SQLException {
    // 4 is the default scale.
    setParamType(sqlParamIndex, 4, sqlType);
  }

  public void registerOutParameter(int sqlParamIndex, int sqlType, int scale) throws SQLException {
    setParamType(sqlParamIndex, scale, sqlType);
  }

  /**
   * The typeName argument is ignored; only the type code and the default scale of 4 are recorded.
   */
  public void registerOutParameter(int sqlParamIndex, int sqlType, String typeName) throws SQLException {
    setParamType(sqlParamIndex, 4, sqlType); // Not implemented.
  }

  /**
   * Decodes the raw bytes through the connection using the slot's wire type and scale, and records
   * whether the decoded result is null.
   */
  private Object getRawValue(int index) throws SQLException {
    // Read the value vector for the output parameter, set lastWasNull correctly
    // and return the value.
    int indexSlot = paramSlot(index);
    final Object byteArray = outputValues[indexSlot];
    Object value = connection.readValue((byte[]) byteArray, outputTypes[indexSlot], this.outputScales[indexSlot]);
    lastWasNull = (value == null);
    return value;
  }

  /**
   * Shared validation for all readers: the slot must lie strictly inside the output arrays and
   * must have been registered.
   */
  private int paramSlot(int index) throws SQLException {

    // Find the index of the parameter; parameters occupy every second slot.
    int slot = index * 2;
    // First check that the parameter index is valid.
    if (slot <= 0 || slot >= outputValues.length) {
      throw TdsDriver.factory.createException(connection, "invalid parameter " + index, "S1002");
    }

    // Now check that the parameter has been registered.
    if (!paramSet[slot]) {
      throw TdsDriver.factory.createException(connection, "parameter " + index + " wasn't registered", "S1002");
    }
    return slot;
  }

  /**
   * Returns the stored bytes as they are, without decoding; the numeric readers interpret these
   * bytes themselves.
   */
  public byte[] getBytes(int index) throws SQLException {

    int paramSlot;
    // Find and validate the slot of the parameter.
    if ((paramSlot = paramSlot(index)) > 0 && paramSlot <= outputValues.length && paramSet[paramSlot]) {
      // Read the value vector for the output parameter.
      final Object value = outputValues[paramSlot];
      // Note whether or not the column is null.
      lastWasNull = value == null;
      return (byte[]) value;
    }

    if (!paramSet[paramSlot]) {
      throw TdsDriver.factory.createException(connection, "parameter " + index + " wasn't registered", "S1002");
    }
    throw TdsDriver.factory.createException(connection, "invalid parameter " + index, "S1002");
  }

  /**
   * Clamps instead of wrapping: a long of 300 returns 127, and -500 returns -128.
   */
  public byte getByte(int index) throws SQLException {
    long val = getLong(index);
    if (val > Byte.MAX_VALUE) {
      return Byte.MAX_VALUE;
    }
    if (val < Byte.MIN_VALUE) {
      return Byte.MIN_VALUE;
    }
    return (byte) val;
  }

  /**
   * Clamps to the short range, so 40000 returns 32767 instead of wrapping to a negative number.
   */
  public short getShort(int index) throws SQLException {
    long val = getLong(index);
    if (val > Short.MAX_VALUE) {
      return Short.MAX_VALUE;
    }
    if (val < Short.MIN_VALUE) {
      return Short.MIN_VALUE;
    }
    return (short) val;
  }

  /**
   * Clamps to the int range in the same way as getByte and getShort.
   */
  public int getInt(int index) throws SQLException {
    long val = getLong(index);
    if (val > Integer.MAX_VALUE) {
      return Integer.MAX_VALUE;
    }
    if (val < Integer.MIN_VALUE) {
      return Integer.MIN_VALUE;
    }
    return (int) val;
  }

  /**
   * Decodes common wire types straight from the bytes. A null or empty array returns 0 and marks
   * the value null.
   */
  public long getLong(int index) throws SQLException {
    final byte[] byteArray = getBytes(index);
    if (lastWasNull = (byteArray == null || byteArray.length == 0)) {
      return 0L;
    }

    // Dispatches on the wire type stored for the slot, not on the type registered by the caller.
    switch (outputTypes[index * 2]) {
    // Read TDS integer and bit types directly.
    case 38:
    case 48:
    case 50:
    case 52:
    case 56:
    case 104: {
      // A single byte is read as unsigned, so the byte -1 gives 255.
      if (byteArray.length == 1) { // optimisation for TINYINT
        return byteArray[0] & 255;
      }
      // Multi-byte integer values are assembled little-endian from the whole array.
      return TdsConnection.readLongLittleEndian(byteArray);
    }

    // TDS floating-point types.
    case 59:
    case 62:
    case 109: {
      // The fractional part is dropped toward zero: 2.9 gives 2 and -2.9 gives -2.
      return (long) getDouble(index);
    }

    // TDS decimal and numeric types.
    case 106:
    case 108: {
      // Values longer than 8 bytes have no break here, so they leave the switch and take the
      // generic path below.
      if (byteArray.length <= 8) {
        // First byte is the sign: 0 means negative.
        long number = TdsConnection.readLongAt(byteArray, 1, byteArray.length - 1);
        // Each unit of scale divides by 10 and truncates: a magnitude of 12345 at scale 2 gives
        // 123, or -123 when the sign byte is 0.
        for (int q = outputScales[index * 2]; q > 0; q--) {
          number /= 10L;
        }
        return (byteArray[0] == 0) ? -number : number;
      }
    }

    // End of switch statement.
    }
    // All other wire types are decoded to an object. A Number is narrowed directly; anything else
    // is parsed as a trimmed string, so text such as "1.5" throws NumberFormatException.
    final Object val = getRawValue(index);
    if (val instanceof Number) {
      return ((Number) val).longValue();
    }
    // Change all other types to strings and parse them.
    return Long.parseLong(val.toString().trim());
  }

  /**
   * Any nonzero numeric value is true. If parsing fails, a non-empty string is true only when it
   * starts with 't' in any case: "TRUE" gives true and "yes" gives false.
   */
  public boolean getBoolean(final int index) throws SQLException {
    try {
      return getLong(index) != 0L;
    } catch (NumberFormatException e) {
      final Object val = getRawValue(index);
      if (val instanceof String && ((String) val).length() > 0) {
        final String t = ((String) val).toLowerCase();
        return t.charAt(0) == 't';
      }
      // Empty strings and non-string values that failed to parse are reported as an SQLException
      // that wraps the parse error.
      throw TdsDriver.factory.createException(connection, e);
    }
  }

  /**
   * A Time is returned as it is; a Timestamp keeps only its hours, minutes and seconds. Any other
   * object causes a ClassCastException here, and its text is then parsed in hh:mm:ss form.
   */
  public java.sql.Time getTime(final int index) throws SQLException {
    final Object val = getRawValue(index);
    if (val == null) {
      return null;
    }
    try {
      if (val instanceof java.sql.Time) {
        return (java.sql.Time) val;
      }
      // extract the time stamp part without information about date
      final java.sql.Timestamp timeVal = (java.sql.Timestamp) val;
      return new java.sql.Time(timeVal.getHours(), timeVal.getMinutes(), timeVal.getSeconds());
    } catch (Exception e) {
      try {
        return java.sql.Time.valueOf(val.toString().trim());
      } catch (Exception e2) {
        throw TdsDriver.factory.createException(connection, "Can't convert '" + val + "' to Time.", "S1000");
      }
    }
  }

  /**
   * The cast succeeds for Timestamp values; any other object is parsed from its trimmed text in
   * the yyyy-mm-dd hh:mm:ss[.f...] form.
   */
  public java.sql.Timestamp getTimestamp(final int index) throws SQLException {
    final Object val = getRawValue(index);
    if (val == null) {
      return null;
    }
    try {
      return (java.sql.Timestamp) val;
    } catch (Exception e) {
      try {
        return java.sql.Timestamp.valueOf(val.toString().trim());
      } catch (Exception e2) {
        throw TdsDriver.factory.createException(connection, "Can't convert '" + val + "' to Timestamp.", "S1000");
      }
    }
  }

  /**
   * A Timestamp is reduced to its year, month and day. getYear and the Date constructor both count
   * years from 1900, so the two offsets cancel.
   */
  public java.sql.Date getDate(final int index) throws SQLException {
    final Object val = getRawValue(index);
    if (val == null) {
      return null;
    }
    try {
      if (val instanceof java.sql.Date) {
        return (java.sql.Date) val;
      }
      // extract the date stamp part without information about time
      final java.sql.Timestamp timeVal = (java.sql.Timestamp) val;
      return new java.sql.Date(timeVal.getYear(), timeVal.getMonth(), timeVal.getDate());
    } catch (Exception e) {
      try {
        return java.sql.Date.valueOf(val.toString().trim());
      } catch (Exception e2) {
        throw TdsDriver.factory.createException(connection, "Can't convert '" + val + "' to Date.", "S1000");
      }
    }
  }

  public float getFloat(int index) throws SQLException {
    return (float) getDouble(index);
  }

  /**
   * Decodes currency, floating-point and integer wire types straight from the bytes; other types
   * take the decoded-object path at the end. A null or empty array returns 0.0 and marks the value
   * null.
   */
  public double getDouble(int index) throws SQLException {
    byte[] barr = getBytes(index);
    if (lastWasNull = (barr == null || barr.length == 0)) {
      return 0.0d;
    }

    switch (outputTypes[paramSlot(index)]) {
    // TDS currency types -- stored in ten-thousandths.
    case 60:
    case 110:
    case 122: {
      switch (barr.length) {
      case 4:
      case 8:
        // Currency bytes go through the connection decoder with a fixed scale of 4, and the
        // resulting BigDecimal is converted to a double.
        return ((BigDecimal) connection.readValue(barr, outputTypes[paramSlot(index)], 4)).doubleValue();
      default:
        throw TdsDriver.factory.createException(connection, "Unknown currency data type. length:" + barr.length, "S1000");
      }
    }

    // TDS floating-point types -- single or double precision by length.
    case 59:
    case 62:
    case 109: {
      final long val = TdsConnection.readLongLittleEndian(barr);
      // The byte length chooses the precision: 4 bytes are single-precision bits and 8 bytes are
      // double-precision bits; any other length throws.
      switch (barr.length) {
      case 4:
        // The cast keeps the low 32 bits of the assembled value, which hold the float's bits.
        return Float.intBitsToFloat((int) val);
      case 8:
        return Double.longBitsToDouble(val);
      default:
        throw TdsDriver.factory.createException(connection, "Unknown float data type. length:" + barr.length, "S1000");
      }
    }

    // TDS integer and bit types.
    case 38:
    case 48:
    case 50:
    case 52:
    case 56:
    case 104: {
      // Integer wire types are assembled little-endian and widened to a double.
      return TdsConnection.readLongLittleEndian(barr);
    }
    }

    final Object val = getRawValue(index);
    if (val instanceof Number) {
      return ((Number) val).doubleValue();
    }
    return Double.valueOf(val.toString()).doubleValue();
  }

  /**
   * Rounds half to even when the scale differs: 2.345 at scale 2 gives 2.34, and 2.355 gives 2.36.
   */
  public BigDecimal getBigDecimal(final int sqlParamIndex, final int scale) throws SQLException {
    final BigDecimal bd = getBigDecimal(sqlParamIndex);
    if (bd == null) {
      return null;
    }
    if (bd.scale() != scale) {
      return bd.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
    }
    return bd;
  }

  /**
   * A decoded BigDecimal is returned as it is; any other value is rebuilt from its trimmed text,
   * so a Double 1.5 becomes 1.5 through "1.5".
   */
  public BigDecimal getBigDecimal(int sqlParamIndex) throws SQLException {
    Object num = getRawValue(sqlParamIndex);
    if (num == null) {
      return null;
    }
    if (num instanceof BigDecimal) {
      return (BigDecimal) num;
    }
    try {
      return new BigDecimal(num.toString().trim());
    } catch (NumberFormatException e) {
      throw TdsDriver.factory.createException(connection, e);
    }
  }

  /**
   * Booleans become "1" or "0", and byte arrays are converted with toHexString; every other object
   * uses its own toString.
   */
  public String getString(int index) throws SQLException {

    final Object obj = getRawValue(index);
    if (obj == null) {
      return null;
    }

    if (obj instanceof String) {
      return (String) obj; // optimize
    }

    if (obj instanceof Boolean) {
      // optimize
      if (((Boolean) obj).booleanValue()) {
        return "1";
      }
      return "0";
    }

    if (obj instanceof byte[]) {
      return toHexString((byte[]) obj);
    }

    return obj.toString();
  }

  /**
   * Chooses the conversion from the type registered by the caller, not from the wire type. BIT and
   * BOOLEAN become a Boolean, or null when the value was null.
   */
  public Object getObject(int index) throws SQLException {
    switch (parameterTypes[paramSlot(index)]) {
    case Types.BIT:
    case Types.BOOLEAN: {
      boolean bool = getBoolean(index);
      if (lastWasNull) {
        return null;
      }
      return bool ? Boolean.TRUE : Boolean.FALSE;
    }
    case Types.DATE:
      return getDate(index);

    case Types.TIME:
      return getTime(index);

    default: {
      // Every other registered type, TIMESTAMP included, returns the decoded object as it is.
      return getRawValue(index);
    }
    // End of switch statement.
    }
  }

  /**
   * The map is ignored, so no custom type mapping is applied.
   */
  public Object getObject(int index, Map map) throws SQLException {
    // Custom type maps are ignored.
    return getObject(index);
  }

  public Ref getRef(int index) throws SQLException {
    throw TdsDriver.factory.createException(connection, "Function not supported", "IM001");
  }

  /**
   * Wraps the raw, undecoded bytes in a Blob created by the driver factory; a null value gives
   * null.
   */
  public Blob getBlob(final int index) throws SQLException {
    byte[] valueBytes = getBytes(index);
    if (valueBytes == null) {
      return null;
    }
    paramSlot(index);
    return TdsDriver.factory.createBlob(valueBytes);
  }

  /**
   * Follows the same steps as getBlob.
   */
  private Blob getBlobInternal(final int index) throws SQLException {
    byte[] valueBytes = getBytes(index);
    if (valueBytes == null) {
      return null;
    }
    paramSlot(index);
    return TdsDriver.factory.createBlob(valueBytes);
  }

  /**
   * The Clob is built from the decoded string, and the slot's wire type is passed to the factory
   * with it.
   */
  public Clob getClob(final int index) throws SQLException {
    byte[] valueBytes = getBytes(index);
    if (valueBytes == null) {
      return null;
    }
    int i = paramSlot(index);
    int type = this.outputTypes[i];
    return TdsDriver.factory.createClob(getString(index), type);
  }

  /**
   * Follows the same steps as getClob.
   */
  private Clob getClobInternal(final int index) throws SQLException {
    byte[] valueBytes = getBytes(index);
    if (valueBytes == null) {
      return null;
    }
    int i = paramSlot(index);
    int type = this.outputTypes[i];
    return TdsDriver.factory.createClob(getString(index), type);
  }

  public Array getArray(int index) throws SQLException {
    throw TdsDriver.factory.createException(connection, "Function not supported", "IM001");
  }

  /**
   * getBytes validates the index first, then the raw bytes, wire type, scale and calendar go to
   * the connection's date-time reader, and the result is cast to Date.
   */
  public Date getDate(int index, Calendar cal) throws SQLException {
    return (Date) connection.readDateTime(getBytes(index), outputTypes[index * 2], outputScales[index * 2], cal, 2);
  }

  /**
   * Same path as the calendar-aware getDate, but a different trailing argument is passed and the
   * result is cast to Time.
   */
  public Time getTime(int index, Calendar cal) throws SQLException {
    return (Time) connection.readDateTime(getBytes(index), outputTypes[index * 2], outputScales[index * 2], cal, 3);
  }

  /**
   * Same path as the calendar-aware getDate, but a different trailing argument is passed and the
   * result is cast to Timestamp.
   */
  public Timestamp getTimestamp(int index, Calendar cal) throws SQLException {
    return (Timestamp) connection.readDateTime(getBytes(index), outputTypes[index * 2], outputScales[index * 2], cal, 1);
  }

  public URL getURL(int index) throws SQLException {
    throw TdsDriver.factory.createException(connection, "Function not supported", "IM001");
  }

  /**
   * The type name is ignored; only the SQL type is used.
   */
  public void setNull(int index, int sqlType, String typeName) throws SQLException {
    setNull(index, sqlType);
  }

  /**
   * Each setter by name resolves the name to its positional index through findNamedParamIndex and
   * then calls the positional setter of the same type.
   */
  public void setAsciiStream(String parameterName, InputStream stream, int length) throws SQLException {
    setAsciiStream(findNamedParamIndex(parameterName), stream, length);
  }

  public void setBigDecimal(String parameterName, BigDecimal value) throws SQLException {
    setBigDecimal(findNamedParamIndex(parameterName), value);
  }

  public void setBinaryStream(String parameterName, InputStream stream, int length) throws SQLException {
    setBinaryStream(findNamedParamIndex(parameterName), stream, length);
  }

  public void setBoolean(String parameterName, boolean value) throws SQLException {
    setBoolean(findNamedParamIndex(parameterName), value);
  }

  public void setByte(String parameterName, byte value) throws SQLException {
    setByte(findNamedParamIndex(parameterName), value);
  }

  public void setBytes(String parameterName, byte[] value) throws SQLException {
    setBytes(findNamedParamIndex(parameterName), value);
  }

  public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
    setCharacterStream(findNamedParamIndex(parameterName), reader, length);
  }

  public void setDate(String parameterName, Date value) throws SQLException {
    setDate(findNamedParamIndex(parameterName), value);
  }

  public void setDate(String parameterName, Date value, Calendar cal) throws SQLException {
    setDate(findNamedParamIndex(parameterName), value, cal);
  }

  public void setDouble(String parameterName, double value) throws SQLException {
    setDouble(findNamedParamIndex(parameterName), value);
  }

  public void setFloat(String parameterName, float value) throws SQLException {
    setFloat(findNamedParamIndex(parameterName), value);
  }

  public void setInt(String parameterName, int value) throws SQLException {
    setInt(findNamedParamIndex(parameterName), value);
  }

  public void setLong(String parameterName, long value) throws SQLException {
    setLong(findNamedParamIndex(parameterName), value);
  }

  public void setNull(String parameterName, int sqlType) throws SQLException {
    setNull(findNamedParamIndex(parameterName), sqlType);
  }

  /**
   * The type name is dropped in the same way as in the positional variant.
   */
  public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
    setNull(findNamedParamIndex(parameterName), sqlType);
  }

  public void setObject(String parameterName, Object value) throws SQLException {
    setObject(findNamedParamIndex(parameterName), value);
  }

  public void setObject(String parameterName, Object value, int targetSqlType) throws SQLException {
    setObject(findNamedParamIndex(parameterName), value, targetSqlType);
  }

  public void setObject(String parameterName, Object value, int targetSqlType, int scale) throws SQLException {
    setObject(findNamedParamIndex(parameterName), value, targetSqlType, scale);
  }

  public void setShort(String parameterName, short value) throws SQLException {
    setShort(findNamedParamIndex(parameterName), value);
  }

  public void setString(String parameterName, String value) throws SQLException {
    setString(findNamedParamIndex(parameterName), value);
  }

  public void setTime(String parameterName, Time value) throws SQLException {
    setTime(findNamedParamIndex(parameterName), value);
  }

  public void setTime(String parameterName, Time value, Calendar cal) throws SQLException {
    setTime(findNamedParamIndex(parameterName), value, cal);
  }

  public void setTimestamp(String parameterName, Timestamp value) throws SQLException {
    setTimestamp(findNamedParamIndex(parameterName), value);
  }

  public void setTimestamp(String parameterName, Timestamp value, Calendar cal) throws SQLException {
    setTimestamp(findNamedParamIndex(parameterName), value, cal);
  }

  public void setURL(String parameterName, URL value) throws SQLException {
    setURL(findNamedParamIndex(parameterName), value);
  }

  /**
   * Each getter by name resolves the index in the same way and then calls the positional getter,
   * so it follows the same validation and null rules.
   */
  public Array getArray(String parameterName) throws SQLException {
    return getArray(findNamedParamIndex(parameterName));
  }

  public BigDecimal getBigDecimal(String parameterName) throws SQLException {
    return getBigDecimal(findNamedParamIndex(parameterName));
  }

  public Blob getBlob(String parameterName) throws SQLException {
    return getBlob(findNamedParamIndex(parameterName));
  }

  public boolean getBoolean(String parameterName) throws SQLException {
    return getBoolean(findNamedParamIndex(parameterName));
  }

  public byte getByte(String parameterName) throws SQLException {
    return getByte(findNamedParamIndex(parameterName));
  }

  public byte[] getBytes(String parameterName) throws SQLException {
    return getBytes(findNamedParamIndex(parameterName));
  }

  public Clob getClob(String parameterName) throws SQLException {
    return getClob(findNamedParamIndex(parameterName));
  }

  public Date getDate(String parameterName) throws SQLException {
    return getDate(findNamedParamIndex(parameterName));
  }

  public Date getDate(String parameterName, Calendar cal) throws SQLException {
    return getDate(findNamedParamIndex(parameterName), cal);
  }

  public double getDouble(String parameterName) throws SQLException {
    return getDouble(findNamedParamIndex(parameterName));
  }

  public float getFloat(String parameterName) throws SQLException {
    return getFloat(findNamedParamIndex(parameterName));
  }

  public int getInt(String parameterName) throws SQLException {
    return getInt(findNamedParamIndex(parameterName));
  }

  public long getLong(String parameterName) throws SQLException {
    return getLong(findNamedParamIndex(parameterName));
  }

  public Object getObject(String parameterName) throws SQLException {
    return getObject(findNamedParamIndex(parameterName));
  }

  public Object getObject(String parameterName, Map map) throws SQLException {
    return getObject(findNamedParamIndex(parameterName), map);
  }

  public Ref getRef(String parameterName) throws SQLException {
    return getRef(findNamedParamIndex(parameterName));
  }

  public short getShort(String parameterName) throws SQLException {
    return getShort(findNamedParamIndex(parameterName));
  }

  public String getString(String parameterName) throws SQLException {
    return getString(findNamedParamIndex(parameterName));
  }

  public Time getTime(String parameterName) throws SQLException {
    return getTime(findNamedParamIndex(parameterName));
  }

  public Time getTime(String parameterName, Calendar cal) throws SQLException {
    return getTime(findNamedParamIndex(parameterName), cal);
  }

  public Timestamp getTimestamp(String parameterName) throws SQLException {
    return getTimestamp(findNamedParamIndex(parameterName));
  }

  public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
    return getTimestamp(findNamedParamIndex(parameterName), cal);
  }

  public URL getURL(String parameterName) throws SQLException {
    return getURL(findNamedParamIndex(parameterName));
  }

  /**
   * Registration by name also loads the procedure's parameter names on first use.
   */
  public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
    registerOutParameter(findNamedParamIndex(parameterName), sqlType);
  }

  public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
    registerOutParameter(findNamedParamIndex(parameterName), sqlType, scale);
  }

  public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
    registerOutParameter(findNamedParamIndex(parameterName), sqlType, typeName);
  }

  /* findNamedParamIndex: on first use the SQL text is split into words to find the
   * called procedure; its parameter names are read from the database metadata and
   * stored in namedParams. The one-based position of the given name is returned,
   * or an exception is thrown if the name is unknown.
   */
  final int findNamedParamIndex(String name) throws SQLException {
    if (namedParamsLoaded == false) {
      sqlText.toCharArray();

      // The delimiters let the procedure name follow spaces, tabs, line breaks, '?', '=' or '('.
      // The text must start with "execute"; for "execute dbo.p ?" the tokens are "execute",
      // "dbo.p" and so on.
      StringTokenizer splittedSqlQuery = new StringTokenizer(sqlText, " \t\r\n?=(");

      if (splittedSqlQuery.countTokens() < 2) {
        // sql query to short
        throw TdsDriver.factory.createException(connection, "Named parameters: invalid escape sequence.", "01000");
      }

      String queryToken = splittedSqlQuery.nextToken();
      if (queryToken.equalsIgnoreCase("execute") == false) {
        // invalid sql query
        throw TdsDriver.factory.createException(connection, "Named parameters: missing 'call' in escape sequence.", "01000");
      }

      queryToken = splittedSqlQuery.nextToken();

      // Quotes and dots both act as separators, so "dbo".p and dbo.p give the same two parts.
      StringTokenizer storedProcToken = new StringTokenizer(queryToken, "\".");
      String user = null, packageName = null, procedureName;

      // One part is the procedure alone; two parts are schema and procedure; three parts start
      // with the value passed as the catalog argument.
      switch (storedProcToken.countTokens()) {
      case 1: {
        procedureName = storedProcToken.nextToken();
        break;
      }
      case 2: {
        user = storedProcToken.nextToken();
        procedureName = storedProcToken.nextToken();
        break;
      }
      case 3: {
        packageName = storedProcToken.nextToken();
        user = storedProcToken.nextToken();
        procedureName = storedProcToken.nextToken();
        break;
      }
      default: {
        // packageName.user.procedureName
        throw TdsDriver.factory.createException(connection, "Named parameters: expecting 'user.package.procedure'.", "01000");
      }
      }

      if (user == null) {
        user = null;
      }
      if (packageName == null) {
        packageName = null;
      }

      DatabaseMetaData dbMeta = connection.getMetaData();

      // Asks for all columns ("%") of the procedure; a null catalog or schema leaves that
      // criterion out of the search.
      ResultSet procedureColumns = dbMeta.getProcedureColumns(packageName, user, procedureName, "%");

      try {
        while (procedureColumns.next() != false) {
          // Column 4 is COLUMN_NAME and column 5 is COLUMN_TYPE in the JDBC procedure-columns
          // result.
          Object columnName = procedureColumns.getObject(4);
          int paramType = procedureColumns.getInt(5);
          // The return-value column is skipped so that list positions line up with the parameter
          // markers.
          if (paramType != DatabaseMetaData.procedureColumnReturn && columnName != null) {
            connection.driver.log("found named parameter: " + columnName, connection);
            namedParams.add(columnName);
          }
        }
      } finally {
        // The metadata result is closed even when reading a row throws.
        procedureColumns.close();
      }
      namedParamsLoaded = true;
    }

    // check if we have this named parameter 
    int index = namedParams.indexOf(name);
    if (index == -1) {
      throw TdsDriver.factory.createException(connection, "Named parameter not found. <" + name + ">", "01000");
    }

    // Turns the zero-based list position into a parameter index, adding one more when index 1
    // holds the return status: the second name (position 1) gives 2, or 3 with a return value.
    return hasReturnValue ? index + 2 : index + 1;
  }
}
