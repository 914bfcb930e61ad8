/*
 * Wraps a driver PreparedStatement for a pooled connection. Each setter calls
 * connection.checkOpen(), forwards to the driver statement and then records the value in
 * parameters by position. The execute methods extend the connection's timeout by queryTimeout, set
 * connection.active only while the driver runs, and retry once when handleSqlException returns
 * true. Result sets and result-set metadata are returned wrapped by PoolDriver.factory, while
 * parameter metadata is returned as the driver gives it.
 */
package com.inet.pool;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Vector;

public abstract class PreparedStatementWrapper extends PoolStatementBase implements PreparedStatement {

	/**
	 * Holds parameter values by 0-based slot, the JDBC index minus one. Unset gaps are null and
	 * setNull also stores null, so a null entry does not tell the two cases apart.
	 */
	Vector parameters = new Vector(2);

	String sql;

	/**
	 * setSize grows the vector so that any index can be set. For example, setInt(3, 7) on an empty
	 * vector gives size 3, with slots 0 and 1 null and slot 2 holding 7. An index below 1 makes
	 * pos negative and Vector.set throws.
	 */
	private void recordParameter(Object p, int pos) {
		// pos is 1 based for 0 based vector position subtract 1
		pos--;
		if (parameters.size() <= pos) {
			parameters.setSize(pos + 1);
		}
		parameters.set(pos, p);
	}

	public PreparedStatementWrapper(AbstractProxyConnection con, PreparedStatement ps, String sql) {
		super(con, ps);
		this.sql = sql;
	}

	/**
	 * Recorded parameters are neither cleared nor copied, so they carry over to the next batch
	 * row.
	 */
	public void addBatch() throws SQLException {
		connection.checkOpen();
		((PreparedStatement) statement).addBatch();
	}

	/**
	 * The driver is cleared first, so if it throws, parameters keeps the old values.
	 */
	public void clearParameters() throws SQLException {
		connection.checkOpen();
		((PreparedStatement) statement).clearParameters();
		parameters.clear();
	}

	/**
	 * There is no checkOpen here; extendTimeout runs first. The active flag is reset in finally
	 * even when the retry throws.
	 */
	public boolean execute() throws SQLException {

		connection.extendTimeout(queryTimeout);
		try {
			connection.active = true;
			return ((PreparedStatement) statement).execute();
		} catch (SQLException sqle) {
			if (connection.handleSqlException(sqle)) {
				// The retry uses the same statement and runs once. A second SQLException
				// propagates without another handleSqlException call.
				return ((PreparedStatement) statement).execute();
			} else {
				throw sqle;
			}
		} finally {
			connection.active = false;
		}
	}

	public ResultSet executeQuery() throws SQLException {
		connection.extendTimeout(queryTimeout);
		try {
			connection.active = true;
			ResultSet rs = ((PreparedStatement) statement).executeQuery();
			// The driver result set is wrapped by the factory with this statement as its owner.
			return PoolDriver.factory.createPoolResultSet(connection, this, rs);
		} catch (SQLException sqle) {
			if (connection.handleSqlException(sqle)) {
				ResultSet rs = ((PreparedStatement) statement).executeQuery();
				return PoolDriver.factory.createPoolResultSet(connection, this, rs);
			} else {
				throw sqle;
			}
		} finally {
			connection.active = false;
		}

	}

	public int executeUpdate() throws SQLException {
		connection.extendTimeout(queryTimeout);
		try {
			connection.active = true;
			return ((PreparedStatement) statement).executeUpdate();
		} catch (SQLException sqle) {
			if (connection.handleSqlException(sqle)) {
				return ((PreparedStatement) statement).executeUpdate();
			} else {
				throw sqle;
			}
		} finally {
			connection.active = false;
		}
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		connection.checkOpen();
		ResultSetMetaData m = ((PreparedStatement) statement).getMetaData();
		// The driver metadata is wrapped by the factory before it is returned.
		return PoolDriver.factory.createPoolResultSetMetaData(connection, m);
	}

	public void setArray(int parameterIndex, Array x) throws SQLException {
		connection.checkOpen();
		((PreparedStatement) statement).setArray(parameterIndex, x);
		recordParameter(x, parameterIndex);
	}

	/**
	 * For streams and readers, only the object reference is recorded; the length argument is not
	 * kept.
	 */
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		connection.checkOpen();
		((PreparedStatement) statement).setAsciiStream(parameterIndex, x, length);
		recordParameter(x, parameterIndex);
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		connection.checkOpen();
		((PreparedStatement) statement).setBigDecimal(parameterIndex, x);
		recordParameter(x, parameterIndex);
	}

	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		connection.checkOpen();
		((PreparedStatement) statement).setBinaryStream(parameterIndex, x, length);
		recordParameter(x, parameterIndex);
	}

	public void setBlob(int i, Blob x) throws SQLException {
		connection.checkOpen();
		((PreparedStatement) statement).setBlob(i, x);
		recordParameter(x, i);
	}

	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		connection.checkOpen();
		((PreparedStatement) statement).setBoolean(parameterIndex, x);
		// Primitive setters box the value before recording it; for example, setBoolean(1, true)
		// stores a Boolean in slot 0.
		recordParameter(new Boolean(x), parameterIndex);
	}

	public void setByte(int parameterIndex, byte x) throws SQLException {
		connection.checkOpen();
		((PreparedStatement) statement).setByte(parameterIndex, x);
		recordParameter(new Byte(x), parameterIndex);
	}

	public void setBytes(int parameterIndex, byte x[]) throws SQLException {
		connection.checkOpen();
		((PreparedStatement) statement).setBytes(parameterIndex, x);
		recordParameter(x, parameterIndex);
	}

	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		connection.checkOpen();
		((PreparedStatement) statement).setCharacterStream(parameterIndex, reader, length);
		recordParameter(reader, parameterIndex);
	}

	public void setClob(int i, Clob x) throws SQLException {
		connection.checkOpen();
		((PreparedStatement) statement).setClob(i, x);
		recordParameter(x, i);
	}

	/**
	 * The Calendar is not recorded, so this entry looks the same as one from setDate without a
	 * calendar.
	 */
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		connection.checkOpen();
		((PreparedStatement) statement).setDate(parameterIndex, x, cal);
		recordParameter(x, parameterIndex);
	}

	public void setDate(int parameterIndex, Date x) throws SQLException {
		connection.checkOpen();
		((PreparedStatement) statement).setDate(parameterIndex, x);
		recordParameter(x, parameterIndex);
	}

	public void setDouble(int parameterIndex, double x) throws SQLException {
		connection.checkOpen();
		((PreparedStatement) statement).setDouble(parameterIndex, x);
		recordParameter(new Double(x), parameterIndex);
	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
		connection.checkOpen();
		((PreparedStatement) statement).setFloat(parameterIndex, x);
		recordParameter(new Float(x), parameterIndex);
	}

	public void setInt(int parameterIndex, int x) throws SQLException {
		connection.checkOpen();
		((PreparedStatement) statement).setInt(parameterIndex, x);
		recordParameter(new Integer(x), parameterIndex);
	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		connection.checkOpen();
		((PreparedStatement) statement).setLong(parameterIndex, x);
		recordParameter(new Long(x), parameterIndex);
	}

	/**
	 * Neither sqlType nor typeName is recorded, only a null in the slot.
	 */
	public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException {
		connection.checkOpen();
		((PreparedStatement) statement).setNull(paramIndex, sqlType, typeName);
		recordParameter(null, paramIndex);
	}

	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		connection.checkOpen();
		((PreparedStatement) statement).setNull(parameterIndex, sqlType);
		recordParameter(null, parameterIndex);
	}

	/**
	 * targetSqlType, and the scale in the overload below, are dropped from the record.
	 */
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		connection.checkOpen();
		((PreparedStatement) statement).setObject(parameterIndex, x, targetSqlType);
		recordParameter(x, parameterIndex);
	}

	public void setObject(int parameterIndex, Object x) throws SQLException {
		connection.checkOpen();
		((PreparedStatement) statement).setObject(parameterIndex, x);
		recordParameter(x, parameterIndex);
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException {
		connection.checkOpen();
		((PreparedStatement) statement).setObject(parameterIndex, x, targetSqlType, scale);
		recordParameter(x, parameterIndex);
	}

	public void setRef(int i, Ref x) throws SQLException {
		connection.checkOpen();
		((PreparedStatement) statement).setRef(i, x);
		recordParameter(x, i);
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		connection.checkOpen();
		((PreparedStatement) statement).setShort(parameterIndex, x);
		recordParameter(new Short(x), parameterIndex);
	}

	public void setString(int parameterIndex, String x) throws SQLException {
		connection.checkOpen();
		((PreparedStatement) statement).setString(parameterIndex, x);
		recordParameter(x, parameterIndex);
	}

	public void setTime(int parameterIndex, Time x) throws SQLException {
		connection.checkOpen();
		((PreparedStatement) statement).setTime(parameterIndex, x);
		recordParameter(x, parameterIndex);
	}

	/**
	 * As with dates, the Calendar for times and timestamps is not stored.
	 */
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		connection.checkOpen();
		((PreparedStatement) statement).setTime(parameterIndex, x, cal);
		recordParameter(x, parameterIndex);
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		connection.checkOpen();
		((PreparedStatement) statement).setTimestamp(parameterIndex, x, cal);
		recordParameter(x, parameterIndex);
	}

	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		connection.checkOpen();
		((PreparedStatement) statement).setTimestamp(parameterIndex, x);
		recordParameter(x, parameterIndex);
	}

	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		connection.checkOpen();
		((PreparedStatement) statement).setUnicodeStream(parameterIndex, x, length);
		recordParameter(x, parameterIndex);
	}

	public void setURL(int parameterIndex, URL x) throws SQLException {
		connection.checkOpen();
		((PreparedStatement) statement).setURL(parameterIndex, x);
		recordParameter(x, parameterIndex);
	}

	/**
	 * Parameter metadata is returned as the driver gives it, without a factory wrapper.
	 */
	public ParameterMetaData getParameterMetaData() throws SQLException {
		connection.checkOpen();
		return ((PreparedStatement) statement).getParameterMetaData();
	}
}
