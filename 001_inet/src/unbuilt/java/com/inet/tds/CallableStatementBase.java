/*
 * Reads stored procedure output parameters on top of the prepared-statement state kept by the
 * superclass. Parameter n lives at slot 2n of the shared arrays (sqlTypes, registered, outScales,
 * paramValues, paramTypes, paramScales). registerOutParameter marks a slot and records the
 * requested SQL type, and every getter first checks through toParamSlot that the slot is in range
 * and registered. Getters either decode the raw bytes in paramValues themselves by the wire type
 * code in paramTypes (getLong, getDouble), or let the connection decode them and then convert the
 * object. Each getter that reads a value updates wasNull, so wasNull reports on the most recent
 * read.
 */
package com.inet.tds;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

public abstract class CallableStatementBase extends TdsPreparedStatement implements java.sql.CallableStatement {
	/** True if the last read parameter value was SQL NULL */
	boolean wasNull = false;

	/**
	 * Sizes the value, scale and wire-type arrays like params, so a slot that passes the range
	 * checks against params.length or paramValues.length indexes all of them.
	 */
	CallableStatementBase(TdsConnection2 connection, String sql) throws SQLException {
		super(connection, sql);
		paramValues = new Object[params.length];
		paramScales = new int[params.length];
		paramTypes = new int[params.length];
	}

	/**
	 * Allocates the same arrays as the other constructor; result set type and concurrency are
	 * passed on to the superclass.
	 */
	CallableStatementBase(TdsConnection2 connection, String sql, int type, int concurrency) throws SQLException {
		super(connection, sql, type, concurrency, 2);
		paramValues = new Object[params.length];
		paramScales = new int[params.length];
		paramTypes = new int[params.length];
	}

	/**
	 * The constant Types.INTEGER is passed in the scale position. It is stored only when sqlType
	 * is DECIMAL or NUMERIC, so such a parameter registered without a scale records a scale of 4.
	 */
	public void registerOutParameter(int index, int sqlType) throws SQLException {
		setOutParameterType(index, Types.INTEGER, sqlType);
	}

	public void registerOutParameter(int index, int sqlType, int scale) throws SQLException {
		setOutParameterType(index, scale, sqlType);
	}

	/**
	 * typeName is not used; this behaves like the two-argument form.
	 */
	public void registerOutParameter(int index, int sqlType, String typeName) throws SQLException {
		setOutParameterType(index, Types.INTEGER, sqlType);
	}

	/**
	 * Slot 0 and slots at or beyond params.length are rejected, so index 0 or a too-large index
	 * throws S1093.
	 */
	private void setOutParameterType(int index, int type, int sqlType) throws SQLException {
		int slot = index * 2;
		if(slot < params.length && slot > 0) {
			// When the statement has a return value, parameter 1 is the return slot. Its requested
			// type is replaced, which also keeps it out of the DECIMAL scale branch below.
			if(slot == 2 && hasReturnValue) {
				sqlType = -12342; // Return param
			}
			if(sqlType == Types.DECIMAL || sqlType == Types.NUMERIC) {
				outScales[slot] = type;
			}
			// A slot still holding 0 or -12345 takes the requested type. One holding TIMESTAMP
			// only narrows to TIME or DATE. Any other known type is kept, and the request only
			// marks the slot registered.
			switch(sqlTypes[slot]) {
				case 0:
				case -12345:
					sqlTypes[slot] = sqlType;
					break;
				case Types.TIMESTAMP:
					if(sqlType == Types.TIME || sqlType == Types.DATE) {
						sqlTypes[slot] = sqlType;
					}
			}
			registered[slot] = true;
			paramsChanged = true;
		}
		else {
			throw TdsDriver.engine.createSqlError(connection, "Parameter index out of range:" + index, "S1093");
		}
	}

	public boolean wasNull() throws SQLException {
		return wasNull;
	}

	/**
	 * A decoded value that is not a Timestamp makes the cast throw. Its trimmed text is then
	 * parsed with Timestamp.valueOf, which needs the yyyy-mm-dd hh:mm:ss[.f...] form.
	 */
	public Timestamp getTimestamp(int param) throws SQLException {
		Object result = getParamValue(param);
		if(result == null) {
			return null;
		}
		try {
			return (Timestamp)result;
		}
		catch(Exception ex) {
			try {
				return Timestamp.valueOf(result.toString().trim());
			}
			catch(Exception ex2) {
				throw TdsDriver.engine.createSqlError(connection, "Can't convert '" + result + "' to Timestamp.", "S1000");
			}
		}
	}

	/**
	 * A Timestamp value keeps only hours, minutes and seconds, so the date and fractional seconds
	 * are dropped. Any other type falls back to Time.valueOf on the trimmed text (hh:mm:ss).
	 */
	public Time getTime(int param) throws SQLException {
		Object result = getParamValue(param);
		if(result == null) {
			return null;
		}
		try {
			if(result instanceof Time) {
				return (Time)result;
			}
			else {
				return new Time(
					((Timestamp)result).getHours(),
					((Timestamp)result).getMinutes(),
					((Timestamp)result).getSeconds());
			}
		}
		catch(Exception ex) {
			try {
				return Time.valueOf(result.toString().trim());
			}
			catch(Exception ex2) {
				throw TdsDriver.engine.createSqlError(connection, "Can't convert '" + result + "' to Time.", "S1000");
			}
		}
	}

	public String getString(int param) throws SQLException {
		Object value = getParamValue(param);
		if(value == null) {
			return null;
		}
		else if(value instanceof String) {
			return (String)value;
		}
		else if(value instanceof Boolean) {
			if(((Boolean)value).booleanValue()) {
				return "1";
			}
			else {
				return "0";
			}
		}
		else if(value instanceof byte[]) {
			return TdsStatement.bytesToString((byte[])value);
		}
		return value.toString();
	}

	/**
	 * Clamps rather than wraps: a stored 40000 returns 32767 and -40000 returns -32768. getInt and
	 * getByte do the same at their own bounds.
	 */
	public short getShort(int parameter) throws SQLException {
		long l = getLong(parameter);
		if(l > Short.MAX_VALUE) {
			return Short.MAX_VALUE;
		}
		if(l < Short.MIN_VALUE) {
			return Short.MIN_VALUE;
		}
		return (short)l;
	}
	
	/**
	 * Example: parameter 3 maps to slot 6 and needs paramValues.length of at least 7, while
	 * parameter 0 gives slot 0 and is rejected.
	 */
	private int toParamSlot(int parameter) throws SQLException {
		final int p = parameter * 2;
		if(p < 1 || p >= paramValues.length) {
			throw TdsDriver.engine.createSqlError(connection, "invalid parameter " + parameter, "S1002");
		}
		if(!registered[p]) {
			throw TdsDriver.engine.createSqlError(connection, "parameter " + parameter + " wasn't registered", "S1002");
		}
		return p;
	}

	private Object getParamValue(int parameter) throws SQLException {
		 int p = toParamSlot(parameter);
		 // Raw bytes are decoded with the slot's wire type and scale, and a null decode result
		 // sets wasNull.
		 byte[] rawValue = (byte[]) paramValues[p];
		 Object[] result = new Object[1];
		 result[0] = connection.decodeValue(rawValue, paramTypes[p], paramScales[p]);
		 wasNull = result[0] == null;
		 return result[0];
	}


	public Object getObject(int parameter) throws SQLException {
		final int p = toParamSlot(parameter);
		// Dispatch is on the SQL type recorded at registration, not the wire type, so a parameter
		// registered as BIT comes back as a Boolean.
		switch(sqlTypes[p]) {
			case Types.BIT:
				boolean b = getBoolean(parameter);
				if(wasNull) {
					return null;
				}
				return b ? Boolean.TRUE : Boolean.FALSE;
			case Types.DATE:
				return getDate(parameter);
			case Types.TIME:
				return getTime(parameter);
			default:
				return getParamValue(parameter);
		}
	}

	public long getLong(int parameterIndex) throws SQLException {
		byte[] bytes = getBytes(parameterIndex);
		// An empty byte array counts as SQL NULL here, as does null, and both return 0.
		if(wasNull = bytes == null || bytes.length == 0) {
			return 0;
		}

		final int p = parameterIndex * 2;
		switch(paramTypes[p]) {
			case TypeCodes.INTN_TYPE:
			case TypeCodes.INT1_TYPE:
			case TypeCodes.TINYINT_TYPE:
			case TypeCodes.INT2_TYPE:
			case TypeCodes.INT4_TYPE:
			case TypeCodes.BIGCHAR_TYPE:
				// A single byte is read unsigned, so 0xff gives 255 instead of -1.
				if(bytes.length == 1) {
					return ((int)bytes[0] & 0xff);
				}
				return TdsConnection2.readLittleEndianLong(bytes);
			case TypeCodes.FLOATN_TYPE:
			case TypeCodes.FLOAT8_TYPE:
			case TypeCodes.DATETIME_SHORT_TYPE:
				// The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
				return (long)getDouble(parameterIndex);
			case TypeCodes.DECIMAL_TYPE:
			case TypeCodes.NUMERICN_TYPE:

				// Check length to prevent overflow.
				if(bytes.length <= 8) {
					// Bytes after byte 0 hold the unscaled magnitude. Dividing by 10 once per
					// scale digit truncates the fraction, so magnitude 12345 with scale 2 gives
					// 123, or -123 with a zero sign byte.
					long value = TdsConnection2.readLittleEndianBytes(bytes, 1, bytes.length-1);
					int scale = paramScales[p];
					while(scale-->0) {
						value /= 10;
					}
					if(bytes[0] == 0) { // negative
						return -value;
					}
					else {
						return value;
					}
				}
				// Here: Due to too many bytes in the buffer for only treating
				// the last 8 we cannot cast as it may overflow, so take the slow
				// path!
			default:
				// Reached for other wire types and for decimals longer than 8 bytes. Text that
				// does not parse raises NumberFormatException, which getBoolean catches.
				Object result2 = getParamValue(parameterIndex);
				if(result2 instanceof Number) {
					return(((Number)result2).longValue());
				}
				return Long.parseLong(result2.toString().trim());
		}
	}

	public int getInt(int parameter) throws SQLException {
		long l = getLong(parameter);
		if(l > Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		}
		if(l < Integer.MIN_VALUE) {
			return Integer.MIN_VALUE;
		}
		return (int)l;
	}

	public float getFloat(int parameter) throws SQLException {
		return (float)getDouble(parameter);
	}

	public double getDouble(int parameter) throws SQLException {
		byte[] bytes = getBytes(parameter);
		if(wasNull = bytes == null || bytes.length == 0) {
			return 0.0;
		}
		final int p = toParamSlot(parameter);
		switch(paramTypes[p]) {
			case TypeCodes.INTN_TYPE:
			case TypeCodes.INT1_TYPE:
			case TypeCodes.TINYINT_TYPE:
			case TypeCodes.INT2_TYPE:
			case TypeCodes.INT4_TYPE:
			case TypeCodes.BIGCHAR_TYPE:
				// Integer types skip getLong's single-byte unsigned case and go straight to
				// readLittleEndianLong.
				return(TdsConnection2.readLittleEndianLong(bytes));
			case TypeCodes.FLOATN_TYPE:
			case TypeCodes.FLOAT8_TYPE:
			case TypeCodes.DATETIME_SHORT_TYPE:
				long l = TdsConnection2.readLittleEndianLong(bytes);
				// The byte count picks the IEEE format: 4 bytes are a float bit pattern and 8
				// bytes a double bit pattern. Other lengths are rejected.
				switch(bytes.length) {
					case 4:
						return Float.intBitsToFloat((int)l);
					case 8:
						double d = Double.longBitsToDouble(l);
						return d;
					default:
						throw TdsDriver.engine.createSqlError(connection, "Unknown float data type. length:" + bytes.length, "S1000");
				}
			case TypeCodes.MONEY_ALT_TYPE:
			case TypeCodes.MONEY4_TYPE:
			case TypeCodes.MONEYN_TYPE:
				switch(bytes.length) {
					case 4:
					case 8:
						// Money is held as a big-endian integer in ten-thousandths, so a raw value
						// of 123456 gives 12.3456.
						return(TdsConnection2.readBigEndianBytes(bytes, 0, bytes.length) / 10000.0);
					default:
						throw TdsDriver.engine.createSqlError(connection, "Unknown currency data type. length:" + bytes.length, "S1000");
				}
			default:
				Object result2 = getParamValue(parameter);
				if(result2 instanceof Number) {
					return(((Number)result2).doubleValue());
				}
				return Double.valueOf(result2.toString()).doubleValue();
		}
	}

	/**
	 * A Timestamp value keeps only year, month and day. Any other type falls back to Date.valueOf
	 * on the trimmed text (yyyy-[m]m-[d]d).
	 */
	public java.sql.Date getDate(int parameter) throws SQLException {
		Object result = getParamValue(parameter);
		if(result == null) {
			return null;
		}
		try {
			if(result instanceof java.sql.Date) {
				return(java.sql.Date)result;
			}
			else {
				return new java.sql.Date(
					((Timestamp)result).getYear(),
					((Timestamp)result).getMonth(),
					((Timestamp)result).getDate());
			}
		}
		catch(Exception ex) {
			try {
				return java.sql.Date.valueOf(result.toString().trim());
			}
			catch(Exception ex2) {
				throw TdsDriver.engine.createSqlError(connection, "Can't convert '" + result + "' to Date.", "S1000");
			}
		}
	}

	public byte[] getBytes(int parameter) throws SQLException {
		int p = toParamSlot(parameter);
		if(p <= 0 || p > paramValues.length || !registered[p]) {
			if(registered[p]) {
				throw TdsDriver.engine.createSqlError(connection, "invalid parameter " + parameter, "S1002");
			}
			throw TdsDriver.engine.createSqlError(connection, "parameter " + parameter + " wasn't registered", "S1002");
		}
		// The raw wire bytes are returned undecoded, and null marks SQL NULL.
		byte[] result = (byte[]) paramValues[p];
		wasNull = result == null;
		return result;
	}

	public byte getByte(int parameter) throws SQLException {
		long l = getLong(parameter);
		if(l > Byte.MAX_VALUE) {
			return Byte.MAX_VALUE;
		}
		if(l < Byte.MIN_VALUE) {
			return Byte.MIN_VALUE;
		}
		return (byte)l;
	}

	/**
	 * A numeric value is true when non-zero. If the numeric path meets text that does not parse, a
	 * non-empty string is true only when it starts with t or T, so "true" gives true and "yes"
	 * gives false. Any other value rethrows the parse error as an SQLException.
	 */
	public boolean getBoolean(int parameter) throws SQLException {
		try {
			return getLong(parameter) != 0;
		}
		catch(NumberFormatException nfex) {
			Object value = getParamValue(parameter);
			if(value instanceof String && ((String)value).length() > 0) {
				return ((String)value).toLowerCase().charAt(0) == 't';
			}
			throw TdsDriver.engine.createException(connection, nfex);
		}
	}

	/**
	 * Rounds half-even when the scale differs, so 2.345 at scale 2 gives 2.34 and 2.355 gives
	 * 2.36.
	 */
	public BigDecimal getBigDecimal(int parameter, int scale) throws SQLException {
		BigDecimal value = getBigDecimal(parameter);
		if(value == null) {
			return null;
		}
		if(value.scale() != scale) {
			return value.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
		}
		return value;
	}

	/**
	 * Other numbers go through their double value, so a Double 0.1 becomes the exact binary
	 * expansion 0.1000000000000000055511151231257827... rather than 0.1.
	 */
	public BigDecimal getBigDecimal(int parameter) throws SQLException {
		Number result = (Number)getParamValue(parameter);
		if(result == null) {
			return null;
		}
		if(result instanceof BigDecimal) {
			return(BigDecimal)result;
		}
		return new BigDecimal(result.doubleValue());
	}

	/**
	 * The type map is ignored.
	 */
	public Object getObject(int parameter, Map map) throws SQLException {
		return getObject(parameter);
	}

	public Ref getRef(int param) throws SQLException {
		throw TdsDriver.engine.createSqlError(connection, "Function not supported", "IM001");
	}

	public Blob getBlob(int param) throws SQLException {
		return getBlobParam(param);
	}

	public Clob getClob(int param) throws SQLException {
		return getClobParam(param);
	}

	/**
	 * Null raw bytes give null. Otherwise the bytes and the slot's wire type are handed to the
	 * engine to build the Clob.
	 */
	private Clob getClobParam(int param) throws SQLException {
		byte[] result = getBytes(param);
		if(result == null) {
			return null;
		}
		final int p = toParamSlot(param);
		final int valueType = paramTypes[p];
		return TdsDriver.engine.createClob(result, connection, valueType);
	}

	/**
	 * Null raw bytes give null. Otherwise only the bytes and the connection are passed to the
	 * engine.
	 */
	private Blob getBlobParam(int param) throws SQLException {
		byte[] result = getBytes(param);
		if(result == null) {
			return null;
		}
		final int p = toParamSlot(param);
		final int valueType = paramTypes[p];
		return TdsDriver.engine.createBlob(result, connection);
	}

	public Array getArray(int param) throws SQLException {
		throw TdsDriver.engine.createSqlError(connection, "Function not supported", "IM001");
	}

	/**
	 * Java evaluates arguments left to right, so getBytes runs before paramTypes is indexed. A bad
	 * or unregistered index therefore throws the driver's SQLException rather than an array index
	 * error, and wasNull is set first.
	 */
	public java.sql.Date getDate(int parameter, Calendar calendar) throws SQLException {
		return (java.sql.Date)
			connection.decodeDateTime(
				getBytes(parameter),
				paramTypes[parameter * 2],
				calendar,
				2);
	}

	/**
	 * Works like the Date variant, passing a different selector to decodeDateTime and casting the
	 * result to Time.
	 */
	public Time getTime(int parameter, Calendar calendar) throws SQLException {
		return (Time)
			connection.decodeDateTime(
				getBytes(parameter),
				paramTypes[parameter * 2],
				calendar,
				3);
	}

	/**
	 * Works like the Date variant, passing a different selector to decodeDateTime and casting the
	 * result to Timestamp.
	 */
	public Timestamp getTimestamp(int parameter, Calendar calendar) throws SQLException {
		return (Timestamp)
			connection.decodeDateTime(
				getBytes(parameter),
				paramTypes[parameter * 2],
				calendar,
				1);
	}
}
