/*
 * Implements the read side of a JDBC CallableStatement on top of OraPreparedStatement2.
 * registerOutParameter turns each JDBC type into a numeric type code stored in bindings. After
 * execution, every typed getter looks up that code and converts the raw output value to the Java
 * type asked for. Most conversions end in getBytes, getBlob or getClob, which need the inherited
 * outputs array and a registered output index; an empty byte array counts as SQL NULL and sets the
 * flag that wasNull reads. By-name methods map a name to a 1-based position with
 * findParameterIndex, which on first use parses the call escape in the SQL text and loads
 * parameter names from database metadata.
 */
package com.inet.ora;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * An example of how to use it:
 * <br><pre>
 *  CallableStatement cs = c.prepareCall("{call SP_STOR_ACCOUNTBALANCES (?, ?)}");
 * 
 *  cs.setInt(1, 123);
 *  cs.setInt(2, 456);
 * 
 *  cs.executeUpdate();
 * </pre>
 *
 */
public abstract class OraCallableStatement extends OraPreparedStatement2 implements CallableStatement {

	/**
	 * See wasNull() method.
	 */
	private boolean lastWasNull = false;
	/**
	 * Set once findParameterIndex has filled procedureParamNames; it stays false if the metadata
	 * query fails, so the next by-name call parses and queries again.
	 */
	private boolean namesLoaded = false;
	/**
	 * Parameter names in the order getProcedureColumns returns them; the name at position i in
	 * this vector answers to parameter index i + 1.
	 */
	private Vector procedureParamNames = new Vector();

	/**
	 * Also the target of the typeName overload, which passes only the index and JDBC type on to
	 * this method.
	 */
	public void registerOutParameter(int parameterIndex, int jdbcType) throws SQLException {

		// NATURAL_SCALE is the "no scale given" value; getBigDecimal skips setScale when it sees it.
		registerOutParameter(parameterIndex, jdbcType, NumberConverter.NATURAL_SCALE); // Default scale.
	}

	/**
	 * Maps the JDBC type to the internal type code that every getter later switches on, then
	 * stores code, JDBC type and scale under the 0-based position. The JDBC type is kept as well
	 * because getObject needs it: DATE, TIME and TIMESTAMP share code 8, and all numeric types
	 * share code 1.
	 */
	public void registerOutParameter(int parameterIndex, int jdbcType, int scale) throws SQLException {

		// Any failure, including the unsupported-type error raised in the default branch, passes
		// through createConnectionError before it reaches the caller.
		try {
			int setterType;
			switch (jdbcType) {
				// Cursor output gets its own code; getObject returns the stored object unchanged
				// for it, while the typed getters give null or zero.
				case OraDriver.CURSOR :
					setterType = 1234;
					break;
				case java.sql.Types.BIT:
				case java.sql.Types.TINYINT:
				case java.sql.Types.BIGINT:
				case java.sql.Types.NUMERIC:
				case java.sql.Types.DECIMAL:
				case java.sql.Types.INTEGER:
				case java.sql.Types.SMALLINT:
				case java.sql.Types.FLOAT:
				case java.sql.Types.REAL:
				case java.sql.Types.DOUBLE:
					setterType = 1;
					break;
				case java.sql.Types.LONGVARBINARY:
				case java.sql.Types.VARBINARY:
				case java.sql.Types.BINARY:
					setterType = 11;
					break;
				case java.sql.Types.LONGVARCHAR:
				case java.sql.Types.NULL:
				case java.sql.Types.CHAR:
				case java.sql.Types.VARCHAR:
				case java.sql.Types.OTHER:
					setterType = 5;
					break;
				// BOOLEAN reads back through the numeric path; getObject then builds a Boolean
				// from a nonzero byte.
				case java.sql.Types.BOOLEAN:
					setterType = 1;
					break;
				// One code for all three temporal types; getDate, getTime and getTimestamp each
				// decode the same raw bytes, and getObject chooses among them by the JDBC type
				// kept alongside.
				case java.sql.Types.DATE:
				case java.sql.Types.TIME:
				case java.sql.Types.TIMESTAMP:
					setterType = 8;
					break;
				case java.sql.Types.BLOB:
					setterType = 13;
					break;
				case java.sql.Types.CLOB:
					setterType = 14;
					break;
				default :
					throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Unknown or unsupported SQL type. <" + jdbcType + ">");

			}
			// bindings is 0-based while JDBC indexes start at 1, so parameter 1 is stored at slot
			// 0.
			bindings.registerOutParam(parameterIndex - 1, setterType, jdbcType, scale);
		} catch (Throwable e) {
			throw OraDriver.exceptionFactory.createConnectionError(connection, e);
		}
	}

	/**
	 * Reflects only the most recent raw read through checkNonNegative or a cursor read in
	 * getObject; getters that return early without such a read, such as getLong for codes 6 or 13,
	 * leave it unchanged.
	 */
	public boolean wasNull() {

		return lastWasNull;
	}

	/**
	 * Converts by type code. Numbers go through getBigDecimal with the registered scale, and text
	 * codes are decoded bytes. Binary codes 6 and 11 are formatted bytes. Temporal values use
	 * their toString, and a CLOB gives its whole text.
	 */
	public String getString(int parameterIndex) throws SQLException {

		try {
			int k = bindings.getTypeCode(parameterIndex - 1);
			String res;
			switch (k) {
				case 1 :
				case 3 :
				case 4 :
					BigDecimal bd;
					// A NULL numeric output reaches here as a null BigDecimal, so the string is
					// null too.
					if ((bd = getBigDecimal(parameterIndex, bindings.getScale(parameterIndex))) == null) {
						return null;
					} else {
						return bd.toString();
					}
				// Codes 5, 9, 10 and 12 hold text bytes that are decoded through the connection.
				case 5 :
				case 9 :
				case 10 :
				case 12 :
					byte[] b;
					if ((b = getBytes(parameterIndex)) == null) {
						return null;
					} else {
						return connection.decodeString(b, -1);
					}
				case 6 :
				case 11 :
					byte[] raw;
					if ((raw = getBytes(parameterIndex)) == null) {
						return null;
					} else {
						// Codes 6 and 11 carry binary data, so they are shown through formatBytes
						// instead of being decoded as text.
						return OraConnection.formatBytes(raw);
					}
				case 7 :
					Date dt;
					if ((dt = getDate(parameterIndex)) == null) {
						return null;
					} else {
						return dt.toString();
					}
				case 8 :
					Timestamp ts;
					if ((ts = getTimestamp(parameterIndex)) == null) {
						return null;
					} else {
						return ts.toString();
					}
				// BLOB values have no string form here and always read as null, as does the cursor
				// code below.
				case 13 :
					return null;
				case 14 :
					Clob lc;
					if ((lc = getClob(parameterIndex)) == null) {
						return null;
					}
					// The whole CLOB is read in one call: positions start at 1 as the Clob
					// interface requires, and the length is narrowed to int.
					res = lc.getSubString(1L, (int) lc.length());
					break;
				case 15 :
					Time t;
					if ((t = getTime(parameterIndex)) == null) {
						return null;
					} else {
						return t.toString();
					}
				case 1234 :
					return null;
				default :
					throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Unknown setter index. <" + k + ">");

			}
			return res;
		} catch (Throwable e) {
			throw OraDriver.exceptionFactory.createConnectionError(connection, e);
		}

	}

	/**
	 * Any nonzero value from getLong is true and zero is false; for the cursor and BLOB codes
	 * getLong yields 0, so the result is false.
	 */
	public boolean getBoolean(int parameterIndex) throws SQLException {

		long l;
		if ((l = getLong(parameterIndex)) == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Plain narrowing cast with no range check: a stored 300 becomes (byte) 44, and getShort and
	 * getInt below wrap the same way.
	 */
	public byte getByte(int parameterIndex) throws SQLException {

		return (byte) getLong(parameterIndex);
	}

	public short getShort(int parameterIndex) throws SQLException {

		return (short) getLong(parameterIndex);
	}

	public int getInt(int parameterIndex) throws SQLException {

		return (int) getLong(parameterIndex);
	}

	/**
	 * Central integer conversion. Numeric codes decode the raw bytes with NumberConverter, text is
	 * parsed after trimming, and temporal values give epoch milliseconds. Codes with no numeric
	 * meaning give 0.
	 */
	public long getLong(int parameterIndex) throws SQLException {

		try {
			int k = bindings.getTypeCode(parameterIndex - 1);
			long res;
			switch (k) {
				case 1 :
				case 3 :
				case 4 :
					byte[] b;
					return NumberConverter.toLong(b = getBytes(parameterIndex), new byte[20]);
				case 5 :
					String s;
					if ((s = getString(parameterIndex)) == null) {
						return 0;
					} else {
						// Text such as " 42 " parses to 42 after trimming; a fraction like "4.2"
						// makes parseLong throw, and the catch below rethrows that as a connection
						// error.
						return Long.parseLong(s.trim());
					}
				case 6 :
				case 9 :
				case 10 :
				case 11 :
				case 12 :
					return 0;
				case 7 :
					Date dt;
					if ((dt = getDate(parameterIndex)) == null) {
						return 0;
					} else {
						return dt.getTime();
					}
				case 8 :
					Timestamp ts;
					if ((ts = getTimestamp(parameterIndex)) == null) {
						return 0;
					} else {
						return ts.getTime();
					}
				case 13 :
					return 0;
				case 14 :
					Clob lc;
					if ((lc = getClob(parameterIndex)) == null) {
						return 0;
					}
					// Same whole-text read as getString; CLOB content that is not a plain integer
					// fails in parseLong and leaves through the catch below.
					res = Long.parseLong(lc.getSubString(1L, (int) lc.length()).trim());
					break;
				case 15 :
					Time t;
					if ((t = getTime(parameterIndex)) == null) {
						return 0;
					} else {
						return t.getTime();
					}
				case 1234 :
					return 0;
				default :
					throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Unknown setter index. <" + k + ">");

			}
			return res;
		} catch (Throwable e) {
			throw OraDriver.exceptionFactory.createConnectionError(connection, e);
		}

	}

	/**
	 * Follows the same type-code table as getLong, but parses text and CLOB content as double, so
	 * "4.2" yields 4.2 instead of an error.
	 */
	public double getDouble(int parameterIndex) throws SQLException {

		try {
			int k = bindings.getTypeCode(parameterIndex - 1);
			double res;
			switch (k) {
				case 1 :
				case 3 :
				case 4 :
					byte[] b;
					return NumberConverter.toDouble(b = getBytes(parameterIndex));
				case 5 :
					String s;
					if ((s = getString(parameterIndex)) == null) {
						return 0;
					} else {
						return Double.parseDouble(s.trim());
					}
				case 6 :
				case 9 :
				case 10 :
				case 11 :
				case 12 :
					return 0;
				case 7 :
					Date dt;
					if ((dt = getDate(parameterIndex)) == null) {
						return 0;
					} else {
						return dt.getTime();
					}
				case 8 :
					Timestamp ts;
					if ((ts = getTimestamp(parameterIndex)) == null) {
						return 0;
					} else {
						return ts.getTime();
					}
				case 13 :
					return 0;
				case 14 :
					Clob lc;
					if ((lc = getClob(parameterIndex)) == null) {
						return 0;
					}
					res = Double.parseDouble(lc.getSubString(1L, (int) lc.length()).trim());
					break;
				case 15 :
					Time t;
					if ((t = getTime(parameterIndex)) == null) {
						return 0;
					} else {
						return t.getTime();
					}
				case 1234 :
					return 0;
				default :
					throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Unknown setter index. <" + k + ">");

			}
			return res;
		} catch (Throwable e) {
			throw OraDriver.exceptionFactory.createConnectionError(connection, e);
		}

	}

	public float getFloat(int parameterIndex) throws SQLException {

		// Narrows the double, so values beyond float range become infinity and extra digits are
		// rounded away.
		return (float) getDouble(parameterIndex);
	}

	/**
	 * Shared between both signatures of getBigDecimal().
	 */
	public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {

		// Applies the requested scale with HALF_UP rounding unless it is NATURAL_SCALE: a decoded
		// 2.345 with scale 2 becomes 2.35. Unlike the other getters, failures in text, temporal
		// and CLOB conversion give null instead of an error; a failed CLOB parse breaks out and
		// reaches the final return null.
		try {
			int k = bindings.getTypeCode(parameterIndex - 1);
			switch (k) {
				case 1 :
				case 3 :
				case 4 :
					byte[] b;
					if ((b = getBytes(parameterIndex)) == null) {
						return null;
					}
					BigDecimal res = NumberConverter.toBigDecimal(b, new byte[20], scale);
					if (scale != NumberConverter.NATURAL_SCALE) {
						res = res.setScale(scale, BigDecimal.ROUND_HALF_UP);
					}
					return res;
				case 5 :
					try {
						String s;
						if ((s = getString(parameterIndex)) == null) {
							return null;
						} else {
							BigDecimal dd = new BigDecimal(s.trim());
							if (scale != NumberConverter.NATURAL_SCALE) {
								dd = dd.setScale(scale, BigDecimal.ROUND_HALF_UP);
							}
							return dd;
						}
					} catch (Throwable e) {
						return null;
					}
				case 6 :
				case 9 :
				case 10 :
				case 11 :
				case 12 :
					return null;
				case 7 :
					try {
						Date dt;
						if ((dt = getDate(parameterIndex)) == null) {
							return null;
						} else {
							// Date, timestamp and time codes give epoch milliseconds, passed
							// through double before becoming a BigDecimal.
							return new BigDecimal((double) dt.getTime());
						}
					} catch (Throwable e) {
						return null;
					}
				case 8 :
					try {
						Timestamp ts;
						if ((ts = getTimestamp(parameterIndex)) == null) {
							return null;
						} else {
							return new BigDecimal((double) ts.getTime());
						}
					} catch (Throwable e) {
						return null;
					}
				case 13 :
					return null;
				case 14 :
					try {
						Clob lc;
						if ((lc = getClob(parameterIndex)) == null) {
							return null;
						}
						String clobText = lc.getSubString(1L, (int) lc.length());
						return new BigDecimal(clobText.trim());
					} catch (Throwable e) {
						break;
					}
				case 15 :
					try {
						Time t;
						if ((t = getTime(parameterIndex)) == null) {
							return null;
						} else {
							return new BigDecimal((double) t.getTime());
						}
					} catch (Throwable e) {
						return null;
					}
				case 1234 :
					return null;
				default :
					throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Unknown setter index. <" + k + ">");

			}
			return null;
		} catch (Throwable e) {
			throw OraDriver.exceptionFactory.createConnectionError(connection, e);
		}

	}

	/**
	 * Most getters reach the raw output bytes through this method. It first insists that outputs
	 * exists and that the index is a registered output, so conversion getters also fail here for a
	 * parameter not registered as output.
	 */
	public byte[] getBytes(int parameterIndex) throws SQLException {

		try {
			executeSimple();
			checkValidOutputParameter(parameterIndex);
			int type;
			// A BLOB (code 13) is fetched whole through getBlob; every other code reads its array
			// from outputs.
			if ((type = bindings.getTypeCode(parameterIndex - 1)) == 13) {
				Blob lb;
				if ((lb = getBlob(parameterIndex)) == null) {
					return null;
				}
				return lb.getBytes(1, (int) lb.length());
			} else {
				return checkNonNegative(parameterIndex);
			}
		} catch (Throwable e) {
			throw OraDriver.exceptionFactory.createConnectionError(connection, e);
		}
	}

	/**
	 * Returns the raw bytes of an output parameter. An empty value is treated as SQL NULL.
	 */
	private byte[] checkNonNegative(int parameterIndex) {

		byte[] value;
		// bindings.toOutIndex maps the 0-based parameter position to its slot in outputs, and the
		// slot is read as a byte array; a zero-length array is reported as null and sets
		// lastWasNull for wasNull.
		if ((value = (byte[]) outputs[bindings.toOutIndex(parameterIndex - 1)]).length == 0) {
			lastWasNull = true;
			return null;
		} else {
			lastWasNull = false;
			return value;
		}
	}

	/**
	 * Numbers are taken as epoch milliseconds, and text must be in the yyyy-[m]m-[d]d form that
	 * Date.valueOf accepts. The temporal codes decode the raw date bytes; text or CLOB that fails
	 * to parse gives null.
	 */
	public Date getDate(int parameterIndex) throws SQLException {

		try {
			int k = bindings.getTypeCode(parameterIndex - 1);
			switch (k) {
				case 1 :
				case 3 :
				case 4 :
					long l = getLong(parameterIndex);
					return new Date(l);
				case 5 :
					String s;
					if ((s = getString(parameterIndex)) == null) {
						return null;
					} else {
						try {
							return Date.valueOf(s.trim());
						} catch (Throwable e) {
							return null;
						}
					}
				case 6 :
				case 9 :
				case 10 :
				case 11 :
				case 12 :
					return null;
				case 7 :
				case 8 :
				case 15 :
					byte[] b;
					if ((b = getBytes(parameterIndex)) == null) {
						return null;
					}
					// Century and year of century are each stored with an offset of 100.
					int centurici = ((b[0] & 255) - 100) * 100;
					int egakonkis = b[1] & 255;
					// Year 2024 arrives as bytes 120 and 124: (120 - 100) * 100 + 124 - 100 =
					// 2024, and the deprecated Date constructor wants 2024 - 1900 = 124. Month
					// byte 3 becomes 2 because that constructor counts months from 0, while the
					// day byte is used as it is.
					return new Date(centurici + egakonkis - 100 - 1900, b[2] - 1, b[3]);
				case 13 :
					return null;
				case 14 :
					try {
						Clob lc;
						if ((lc = getClob(parameterIndex)) == null) {
							return null;
						}
						return Date.valueOf(lc.getSubString(1L, (int) lc.length()).trim());
					} catch (Throwable e) {
						break;
					}
				case 1234 :
					return null;
				default :
					throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Unknown method index on getDate(). <" + k + ">");

			}
			return null;
		} catch (Throwable e) {
			throw OraDriver.exceptionFactory.createConnectionError(connection, e);
		}

	}

	/**
	 * Same conversion table as getDate; for the temporal codes only the time-of-day bytes are
	 * used, so the date part of the value is dropped.
	 */
	public Time getTime(int parameterIndex) throws SQLException {

		try {
			int k = bindings.getTypeCode(parameterIndex - 1);
			switch (k) {
				case 1 :
				case 3 :
				case 4 :
					long l = getLong(parameterIndex);
					return new Time(l);
				case 5 :
					String s;
					if ((s = getString(parameterIndex)) == null) {
						return null;
					} else {
						try {
							return Time.valueOf(s.trim());
						} catch (Throwable e) {
							return null;
						}
					}
				case 6 :
				case 9 :
				case 10 :
				case 11 :
				case 12 :
					return null;
				case 7 :
				case 8 :
				case 15 :
					byte[] b;
					if ((b = getBytes(parameterIndex)) == null) {
						return null;
					}
					// Hour, minute and second bytes each carry an offset of 1: bytes 11, 31 and 1
					// give 10:30:00.
					return new Time(b[4] - 1, b[5] - 1, b[6] - 1);
				case 13 :
					return null;
				case 14 :
					try {
						Clob lc;
						if ((lc = getClob(parameterIndex)) == null) {
							return null;
						}
						return Time.valueOf(lc.getSubString(1L, (int) lc.length()).trim());
					} catch (Throwable e) {
						break;
					}
				case 1234 :
					return null;
				default :
					throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Unknown setter index. <" + k + ">");

			}
			return null;
		} catch (Throwable e) {
			throw OraDriver.exceptionFactory.createConnectionError(connection, e);
		}

	}

	/**
	 * Same conversion table as getDate, with text in the form that Timestamp.valueOf accepts.
	 */
	public Timestamp getTimestamp(int parameterIndex) throws SQLException {

		try {
			int k = bindings.getTypeCode(parameterIndex - 1);
			switch (k) {
				case 1 :
				case 3 :
				case 4 :
					long l = getLong(parameterIndex);
					return new Timestamp(l);
				case 5 :
					String s;
					if ((s = getString(parameterIndex)) == null) {
						return null;
					} else {
						try {
							return Timestamp.valueOf(s.trim());
						} catch (Throwable e) {
							return null;
						}
					}
				case 6 :
				case 9 :
				case 10 :
				case 11 :
				case 12 :
					return null;
				case 7 :
				case 8 :
				case 15 :
					// Raw temporal bytes are decoded by the inherited decodeTimestamp, which
					// receives the getBytes result as it is, null included.
					return decodeTimestamp(getBytes(parameterIndex));
				case 13 :
					return null;
				case 14 :
					try {
						Clob lc;
						if ((lc = getClob(parameterIndex)) == null) {
							return null;
						}
						return Timestamp.valueOf(lc.getSubString(1L, (int) lc.length()).trim());
					} catch (Throwable e) {
						break;
					}
				case 1234 :
					return null;
				default :
					throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Unknown method index on getTimestamp. <" + k + ">");

			}
			return null;
		} catch (Throwable e) {
			throw OraDriver.exceptionFactory.createConnectionError(connection, e);
		}

	}

	/**
	 * Chooses the Java class from two keys: the type code decides how the raw value is read, and
	 * the registered JDBC type decides the wrapper class. A JDBC type outside its code's group
	 * raises an error instead of falling back.
	 */
	public Object getObject(int parameterIndex) throws SQLException {

		try {
			int setterIndex = bindings.getTypeCode(parameterIndex - 1);
			int jdbcType = bindings.getSqlType(parameterIndex - 1);
			int scale;
			// When the connection's ignoreScale flag is set, NUMERIC and DECIMAL results keep
			// their natural scale instead of the registered one.
			if (connection.ignoreScale) {
				scale = NumberConverter.NATURAL_SCALE;
			} else {
				scale = bindings.getScale(parameterIndex);
			}

			Clob clob;
			switch (setterIndex) {
				case 1 :
				case 3 :
				case 4 :
					switch (jdbcType) {
					case java.sql.Types.BIT :
					case java.sql.Types.TINYINT :
							// Primitive getters return 0 for NULL, so lastWasNull, set during
							// their raw read, is what tells a real zero from NULL here.
							long byteValue = getByte(parameterIndex);
							if (lastWasNull) {
								return null;
							} else {
								return new Byte((byte) byteValue);
							}
					case java.sql.Types.BIGINT :
							long longValue = getLong(parameterIndex);
							if (lastWasNull) {
								return null;
							} else {
								return new Long(longValue);
							}
					case java.sql.Types.NUMERIC :
					case java.sql.Types.DECIMAL :
						return getBigDecimal(parameterIndex, scale);
					case java.sql.Types.INTEGER :
							long intValue = getInt(parameterIndex);
							if (lastWasNull) {
								return null;
							} else {
								return new Integer((int) intValue);
							}
					case java.sql.Types.SMALLINT :
							long shortValue = getShort(parameterIndex);
							if (lastWasNull) {
								return null;
							} else {
								return new Short((short) shortValue);
							}
					case java.sql.Types.FLOAT :
					case java.sql.Types.DOUBLE :
							double d = getDouble(parameterIndex);
							if (lastWasNull) {
								return null;
							} else {
								return new Double(d);
							}
					case java.sql.Types.REAL :
							double floatValue = getFloat(parameterIndex);
							if (lastWasNull) {
								return null;
							} else {
								return new Float((float) floatValue);
							}
					// BOOLEAN was stored with the numeric code, so it is read as a byte and any
					// nonzero value is true.
					case java.sql.Types.BOOLEAN :
							byte bt = getByte(parameterIndex);
							if (lastWasNull) {
								return null;
							}
							return new Boolean(bt != 0);
					default:
						throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Unknown or unsupported SQL type. <" + jdbcType + ">");

					}
				case 5 :
					switch (jdbcType) {
					case java.sql.Types.LONGVARCHAR :
					case java.sql.Types.NULL :
					case java.sql.Types.CHAR :
					case java.sql.Types.VARCHAR :
					case java.sql.Types.OTHER :
							return getString(parameterIndex);
					default:
						throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Unknown or unsupported SQL type. <" + jdbcType + ">");

					}
				case 6 :
				case 9 :
				case 10 :
				case 11 :
				case 12 :
					switch (jdbcType) {
					case java.sql.Types.LONGVARBINARY :
					case java.sql.Types.VARBINARY :
					case java.sql.Types.BINARY :
							return getBytes(parameterIndex);
					default:
						throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Unknown or unsupported SQL type. <" + jdbcType + ">");

					}
				case 7 :
				case 8 :
				case 15 :
					switch (jdbcType) {
					case java.sql.Types.DATE :
							return getDate(parameterIndex);
					case java.sql.Types.TIME :
							return getTime(parameterIndex);
					case java.sql.Types.TIMESTAMP :
							return getTimestamp(parameterIndex);
					default:
						throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Unknown or unsupported SQL type. <" + jdbcType + ">");

					}
				// BLOB and CLOB objects are returned directly; the CLOB case leaves the switch and
				// is returned after it.
				case 13 :
					return getBlob(parameterIndex);
				case 14 :
					clob = getClob(parameterIndex);
					break;
				// Cursor outputs are handed back as the stored object with no conversion, and a
				// null slot counts as SQL NULL.
				case 1234 :
					Object o = outputs[bindings.toOutIndex(parameterIndex - 1)];
					lastWasNull = o == null;
					return o;
				default :
					throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Unknown setter index. <" + setterIndex + ">");

			}
			return clob;
		} catch (Throwable e) {
			throw OraDriver.exceptionFactory.createConnectionError(connection, e);
		}

	}

	/**
	 * Uses the scale recorded for the parameter; connection.ignoreScale is consulted only in
	 * getObject.
	 */
	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {

		return getBigDecimal(parameterIndex, bindings.getScale(parameterIndex));
	}

	/**
	 * The type map is ignored; the result is the same as getObject without it.
	 */
	public Object getObject(int parameterIndex, java.util.Map map) throws SQLException {

		return getObject(parameterIndex);
	}

	/**
	 * REF and ARRAY outputs are not read by this class; getRef and getArray always return null.
	 */
	public java.sql.Ref getRef(int parameterIndex) {

		return null;
	}

	/**
	 * Builds a Blob from the raw output bytes: code 6 gets a blob made only from the bytes, and
	 * any other code also gets the connection.
	 */
	public java.sql.Blob getBlob(int parameterIndex) throws SQLException {

		executeSimple();
		checkValidOutputParameter(parameterIndex);
		byte[] b;
		if ((b = checkNonNegative(parameterIndex)) == null) {
			return null;
		}
		switch (bindings.getTypeCode(parameterIndex - 1)) {
			case 6 :
				return OraDriver.exceptionFactory.createBlobFromBytes(b);
			default :
				return OraDriver.exceptionFactory.createBlob(connection, b, null, null, null);

		}
	}

	/**
	 * Character data (code 5) is decoded and wrapped as a string-backed Clob; other codes keep the
	 * raw bytes together with the connection.
	 */
	public java.sql.Clob getClob(int parameterIndex) throws SQLException {

		executeSimple();
		checkValidOutputParameter(parameterIndex);
		byte[] b;
		if ((b = checkNonNegative(parameterIndex)) == null) {
			return null;
		}
		switch (bindings.getTypeCode(parameterIndex - 1)) {
			case 5 :
				return OraDriver.exceptionFactory.createClobFromString(connection.decodeString(b, -1));
			default :
				return OraDriver.exceptionFactory.createClob(connection, b, null, null, null);

		}
	}

	public java.sql.Array getArray(int parameterIndex) {

		return null;
	}

	/**
	 * The Calendar is ignored, so no time zone adjustment from cal is applied and the result
	 * matches the one-argument form.
	 */
	public Date getDate(int parameterIndex, Calendar cal) throws SQLException {

		return getDate(parameterIndex);
	}

	public Time getTime(int parameterIndex, Calendar cal) throws SQLException {

		return getTime(parameterIndex);
	}

	public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {

		return getTimestamp(parameterIndex);
	}

	/**
	 * The type name is dropped; registration depends only on the JDBC type.
	 */
	public void registerOutParameter(int parameterIndex, int jdbcType, String typeName) throws SQLException {

		registerOutParameter(parameterIndex, jdbcType);
	}

	/**
	 * Every by-name setter and getter resolves the name through findParameterIndex, so the first such call
	 * on a statement runs the metadata query.
	 */
	public void registerOutParameter(String parameterName, int jdbcType) throws SQLException {

		registerOutParameter(findParameterIndex(parameterName), jdbcType);
	}

	public void registerOutParameter(String parameterName, int jdbcType, int scale) throws SQLException {

		registerOutParameter(findParameterIndex(parameterName), jdbcType, scale);
	}

	public void registerOutParameter(String parameterName, int jdbcType, String typeName) throws SQLException {

		registerOutParameter(findParameterIndex(parameterName), jdbcType, typeName);
	}

	/**
	 * Reports the call as not supported through the connection; the null return is reached only if
	 * notSupported returns normally.
	 */
	public URL getURL(int parameterIndex) throws SQLException {

		connection.notSupported("getURL( int )");
		return null;
	}

	/**
	 * Named setters resolve the name to its position and then use the inherited positional setter,
	 * so they follow the same rules as setting by index.
	 */
	public void setURL(String parameterName, URL val) throws SQLException {

		setURL(findParameterIndex(parameterName), val);
	}

	public void setNull(String parameterName, int jdbcType) throws SQLException {

		setNull(findParameterIndex(parameterName), jdbcType);
	}

	public void setBoolean(String parameterName, boolean val) throws SQLException {

		setBoolean(findParameterIndex(parameterName), val);
	}

	public void setByte(String parameterName, byte val) throws SQLException {

		setByte(findParameterIndex(parameterName), val);
	}

	public void setShort(String parameterName, short val) throws SQLException {

		setShort(findParameterIndex(parameterName), val);
	}

	public void setInt(String parameterName, int val) throws SQLException {

		setInt(findParameterIndex(parameterName), val);
	}

	public void setLong(String parameterName, long val) throws SQLException {

		setLong(findParameterIndex(parameterName), val);
	}

	public void setFloat(String parameterName, float val) throws SQLException {

		setFloat(findParameterIndex(parameterName), val);
	}

	public void setDouble(String parameterName, double val) throws SQLException {

		setDouble(findParameterIndex(parameterName), val);
	}

	public void setBigDecimal(String parameterName, BigDecimal val) throws SQLException {

		setBigDecimal(findParameterIndex(parameterName), val);
	}

	public void setString(String parameterName, String val) throws SQLException {

		setString(findParameterIndex(parameterName), val);
	}

	public void setBytes(String parameterName, byte[] val) throws SQLException {

		setBytes(findParameterIndex(parameterName), val);
	}

	public void setDate(String parameterName, Date val) throws SQLException {

		setDate(findParameterIndex(parameterName), val);
	}

	public void setTime(String parameterName, Time val) throws SQLException {

		setTime(findParameterIndex(parameterName), val);
	}

	public void setTimestamp(String parameterName, Timestamp val) throws SQLException {

		setTimestamp(findParameterIndex(parameterName), val);
	}

	public void setAsciiStream(String parameterName, java.io.InputStream val, int length) throws SQLException {

		setAsciiStream(findParameterIndex(parameterName), val, length);
	}

	public void setBinaryStream(String parameterName, java.io.InputStream val, int length) throws SQLException {

		setBinaryStream(findParameterIndex(parameterName), val, length);
	}

	public void setObject(String parameterName, Object val, int targetSqlType, int scale) throws SQLException {

		setObject(findParameterIndex(parameterName), val, targetSqlType, scale);
	}

	public void setObject(String parameterName, Object val, int targetSqlType) throws SQLException {

		setObject(findParameterIndex(parameterName), val, targetSqlType);
	}

	public void setObject(String parameterName, Object val) throws SQLException {

		setObject(findParameterIndex(parameterName), val);
	}

	public void setCharacterStream(String parameterName, java.io.Reader val, int length) throws SQLException {

		setCharacterStream(findParameterIndex(parameterName), val, length);
	}

	public void setDate(String parameterName, Date val, Calendar cal) throws SQLException {

		setDate(findParameterIndex(parameterName), val, cal);
	}

	public void setTime(String parameterName, Time val, Calendar cal) throws SQLException {

		setTime(findParameterIndex(parameterName), val, cal);
	}

	public void setTimestamp(String parameterName, Timestamp val, Calendar cal) throws SQLException {

		setTimestamp(findParameterIndex(parameterName), val, cal);
	}

	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {

		setNull(findParameterIndex(parameterName), sqlType, typeName);
	}

	/**
	 * Named getters resolve the name the same way and then apply the positional getter's
	 * conversion.
	 */
	public String getString(String parameterName) throws SQLException {

		return getString(findParameterIndex(parameterName));
	}

	public boolean getBoolean(String parameterName) throws SQLException {

		return getBoolean(findParameterIndex(parameterName));
	}

	public byte getByte(String parameterName) throws SQLException {

		return getByte(findParameterIndex(parameterName));
	}

	public short getShort(String parameterName) throws SQLException {

		return getShort(findParameterIndex(parameterName));
	}

	public int getInt(String parameterName) throws SQLException {

		return getInt(findParameterIndex(parameterName));
	}

	public long getLong(String parameterName) throws SQLException {

		return getLong(findParameterIndex(parameterName));
	}

	public float getFloat(String parameterName) throws SQLException {

		return getFloat(findParameterIndex(parameterName));
	}

	public double getDouble(String parameterName) throws SQLException {

		return getDouble(findParameterIndex(parameterName));
	}

	public byte[] getBytes(String parameterName) throws SQLException {

		return getBytes(findParameterIndex(parameterName));
	}

	public Date getDate(String parameterName) throws SQLException {

		return getDate(findParameterIndex(parameterName));
	}

	public Time getTime(String parameterName) throws SQLException {

		return getTime(findParameterIndex(parameterName));
	}

	public Timestamp getTimestamp(String parameterName) throws SQLException {

		return getTimestamp(findParameterIndex(parameterName));
	}

	public Object getObject(String parameterName) throws SQLException {

		return getObject(findParameterIndex(parameterName));
	}

	public BigDecimal getBigDecimal(String parameterName) throws SQLException {

		return getBigDecimal(findParameterIndex(parameterName));
	}

	public Object getObject(String parameterName, java.util.Map map) throws SQLException {

		return getObject(findParameterIndex(parameterName), map);
	}

	public java.sql.Ref getRef(String parameterName) throws SQLException {

		return getRef(findParameterIndex(parameterName));
	}

	public java.sql.Blob getBlob(String parameterName) throws SQLException {

		return getBlob(findParameterIndex(parameterName));
	}

	public java.sql.Clob getClob(String parameterName) throws SQLException {

		return getClob(findParameterIndex(parameterName));
	}

	public java.sql.Array getArray(String parameterName) throws SQLException {

		return getArray(findParameterIndex(parameterName));
	}

	public Date getDate(String parameterName, Calendar cal) throws SQLException {

		return getDate(findParameterIndex(parameterName), cal);
	}

	public Time getTime(String parameterName, Calendar cal) throws SQLException {

		return getTime(findParameterIndex(parameterName), cal);
	}

	public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {

		return getTimestamp(findParameterIndex(parameterName), cal);
	}

	public URL getURL(String parameterName) throws SQLException {

		return getURL(findParameterIndex(parameterName));
	}

	/**
	 *
	 * Resolves named parameters and converts them to ordinary numeric indexes.
	 */
	final int findParameterIndex(String parameterName) throws SQLException {

		// The scan keeps the last opening and the last closing brace found outside quotes, so for
		// "{call P(?)}" the escape body is "call P(?)". A quote character inside the other kind of
		// quote is ignored, so 'a"b' does not open a double-quoted section.
		if (!namesLoaded) { // Only do this once.
			char[] c = sqlText.toCharArray();
			boolean inSingleQuote = false;
			boolean inDoubleQuote = false;
			int startOfCallProc = -1;
			int endOfCallProc = -1;
			for (int i = 0; i < c.length; i++) {
				switch (c[i]) {
					case '\'' :
						if (!inDoubleQuote) {
							if (inSingleQuote) {
								inSingleQuote = false;
							} else {
								inSingleQuote = true;
							}
						}
						break;
					case '"' :
						if (!inSingleQuote) {
							if (inDoubleQuote) {
								inDoubleQuote = false;
							} else {
								inDoubleQuote = true;
							}
						}
						break;
					case '{' :
						if (!inSingleQuote && !inDoubleQuote) {
							startOfCallProc = i + 1;
						}
						break;
					case '}' :
						if (!inSingleQuote && !inDoubleQuote) {
							endOfCallProc = i - 1;
						}
						break;
					default :
				}
			}
			// Both braces are required; named parameters work only with the JDBC call escape
			// syntax.
			if (startOfCallProc == -1 || endOfCallProc == -1) {
				throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Named parameters: missing brackets in escape sequence.");
			}
			String escSeq = sqlText.substring(startOfCallProc, endOfCallProc + 1);
			// Splitting on spaces, question marks, equals signs and opening parentheses makes "? =
			// call F(?)" and "call F(?)" both start with the token call, followed by the procedure
			// name.
			StringTokenizer st = new StringTokenizer(escSeq, " \t\r\n?=(");
			// Fewer than two tokens means there is no procedure name after call.
			if (st.countTokens() < 2) {
				throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Named parameters: invalid escape sequence.");
			} else if (!st.nextToken().equalsIgnoreCase("call")) {
				throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Named parameters: missing 'call' in escape sequence.");
			}
			String fullName = st.nextToken();
			// The name is split on dots and double quotes: "SCOTT.PKG.PROC" gives user SCOTT,
			// package PKG and procedure PROC. Two parts are taken as package and procedure, not as
			// user and procedure.
			st = new StringTokenizer(fullName, "\".");
			String procName = null;
			String packName = null;
			String userName = null;
			switch (st.countTokens()) {
				case 1 :
					procName = st.nextToken();
					break;
				case 2 :
					packName = st.nextToken();
					procName = st.nextToken();
					break;
				case 3 :
					userName = st.nextToken();
					packName = st.nextToken();
					procName = st.nextToken();
					break;
				default :
					throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Named parameters: expecting 'user.package.procedure'.");
			}
			// A missing user or package becomes an empty string before the metadata call.
			if (userName == null) {
				userName = "";
			}
			if (packName == null) {
				packName = "";
			}
			// The package goes in as the catalog and the user as the schema pattern; "%" asks for
			// every column of the procedure.
			ResultSet rs = connection.getMetaData().getProcedureColumns(packName, userName, procName, "%");
			try {
				while (rs.next()) {
					Object o;
					if ((o = rs.getObject(4)) != null) { // Skip columns without a name.
						connection.driver.logMessage(connection, "found named parameter: " + o);
						// Column 4 of getProcedureColumns is the column name; names are kept in
						// result order, and that order decides each name's position.
						procedureParamNames.addElement(o);
					}
				}
			} finally {
				// Closing in finally releases the metadata result set even when reading fails;
				// namesLoaded then stays false.
				rs.close();
			}
			namesLoaded = true;
		}
		int index;
		// Lookup uses Vector.indexOf, so matching is exact and case-sensitive, and for a repeated
		// name the first occurrence wins; the position found becomes a 1-based index.
		if ((index = procedureParamNames.indexOf(parameterName)) == -1) {
			throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Named parameter not found. <" + parameterName + ">");
		} else {
			return ++index;
		}
	}

	/**
	 * Package-private: statements are created inside the driver with their connection and SQL
	 * text, which findParameterIndex later parses.
	 */
	OraCallableStatement(OraConnection c, String sqlText) throws SQLException {

		super(c, sqlText);
	}

	/**
	 * Guard for all raw reads: without an outputs array no values were returned, and this is
	 * reported with SQL state 07002.
	 */
	private void executeSimple() throws SQLException {

		if (outputs == null) {
			throw OraDriver.exceptionFactory.createErrorWithState("Stored procedure does not return values.", "07002");
		}
	}

	/**
	 * Valid indexes run from 1 to the parameter count, checked first with SQL state 07001, and the
	 * parameter must also be registered as output.
	 */
	private void checkValidOutputParameter(int parameterIndex) throws SQLException {

		if (parameterIndex <= 0 || parameterIndex > bindings.getParameterCount()) {
			throw OraDriver.exceptionFactory.createErrorWithState("Invalid parameter index. <" + parameterIndex + ">", "07001");
		} else if (!bindings.isOut(parameterIndex - 1)) { // The user did not register this as an output parameter.
			throw OraDriver.exceptionFactory.createConnectionMessageError(connection, "Parameter was not set as an output parameter. <" + parameterIndex + ">");
		}
	}
}
