/*
 * Builds the driver's statements, connections, result sets, metadata, LOBs, XA connections and
 * exceptions by picking one concrete class per factory call and passing the arguments through. The
 * clob methods decide from a numeric column type whether the text is unicode. All four exception
 * methods end in one routine that reports each newly created exception to the connection when one
 * is given. toSqlException and toSqlExceptionWithState return a cause that already has the
 * driver's exception type unchanged and rethrow errors, so a cause is never wrapped twice or
 * reported again.
 */
package com.inet.tds;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Creates the driver's JDBC objects.
 */
class ObjectFactory implements TdsFactoryInterface {

	@Override
	public final TdsCommand newCallableStatement(TdsConnection con, String sql) throws SQLException {
		return new BaseCallableStatement(con, sql);
	}

	@Override
	public final TdsConnection newConnection(TdsDriver d) {
		return new TdsConnection2(d);
	}

	@Override
	public final TdsConnection newConnectionWithProperties(TdsSocket ts, Properties props, TdsDriver d) {
		return new TdsConnection2(ts, props, d);
	}

	@Override
	public final TdsResultSet newResultSet(TdsStatement stat) {
		return new ResultSetImpl2(stat);
	}

	@Override
	public final TdsStatement newStatement(TdsConnection con) {
		return new StatementImpl2(con);
	}

	@Override
	public final TdsPreparedStatement2 newPreparedStatement(TdsConnection con, String sql) throws SQLException {
		return new PreparedStatementImpl(con, sql);
	}

	@Override
	public final AbstractTdsDatabaseMetaData newDatabaseMetaData(TdsDriver d, TdsConnection con) {
		return new DatabaseMetaDataImpl(d, con);
	}

	@Override
	public final AbstractColumnMetaData newResultSetMetaData(TdsStatement stat, TdsResultSet rs) {
		return new ResultSetMetaDataImpl2(stat, rs);
	}

	@Override
	public final Blob newBlob(final byte[] data) {
		return new BytesBlob(data);
	}

	@Override
	public final Clob newClob(final String data, final int type) {
		// True only for the four listed type codes; every other code, including unknown ones,
		// yields a non-unicode clob.
		final boolean str;
		switch (type) {
			case 99:
			case 231:
			case 239:
			case 487:
				str = true;
				break;
			default:
				str = false;
				break;
		}
		return new TextClob(data, str);
	}

	@Override
	public final Object sqlXmlUnsupported(String context) throws SQLException {
		// Always throws, so callers reaching this path get an SQLException instead of a SQLXML
		// object.
		throw new SQLException("SQLXML not supported for this driver or Java VM");
	}

	/**
	 * Determine {@code true}, if the stream content should be encoded into Unicode strings, based on the type of the SQL field.
	 *
	 * @param type1 the the attribute type id
	 * @return {@code true}, if the stream content should be encoded into Unicode strings
	 */
	protected static boolean isUnicodeType(int type1) {
		// Same decision as newClob, used for stream-backed clobs; any code not listed falls
		// through to false.
		switch (type1) {
			case 99:
			case 231:
			case 239:
				return true;
		}
		return false;
	}

	@Override
	public final Clob newClobFromStream(final InputStream is, final int type1) throws IOException {
		// The clob length is whatever available() reports at this moment, and the reader decodes
		// with the platform default charset.
		return new TextClob(new InputStreamReader(is), is.available(), isUnicodeType(type1));
	}

	@Override
	public final Blob newBlobFromStream(final InputStream is) throws IOException {
		// As with clobs, the length taken is the stream's current available() count.
		return new BytesBlob(is, is.available());
	}

	@Override
	public final TdsStatement newStatementWithType(final TdsConnection con, final int resultSetType, final int resultSetConcurrency) {
		return new StatementImpl2(con, resultSetType, resultSetConcurrency);
	}

	@Override
	public final TdsCommand newCallableStatementWithType(final TdsConnection con, final String sql, final int rsType, final int rsCon) throws SQLException {
		return new BaseCallableStatement(con, sql, rsType, rsCon);
	}

	@Override
	public final TdsPreparedStatement2 newPreparedStatementWithType(final TdsConnection con, final String sql, final int resultSetType, final int resultSetConcurrency)
			throws SQLException {
		// Passes the fixed prep info value 2, whereas newPreparedStatementWithFlags passes the
		// caller's flags.
		return new PreparedStatementImpl(con, sql, resultSetType, resultSetConcurrency, 2);
	}

	@Override
	public final DtcXAConnection newDtcConnection(final DTCDataSource ds, final Properties props) {
		return new TdsDtcConnectionImpl(ds, props);
	}

	@Override
	public final TdsXAConnection newXaConnection(final XDataSource ds, final Properties props) {
		return new XaConnectionWrapper(ds, props);
	}

	@Override
	public final SavepointImpl newTextHolder(String data) {
		return new SavepointImpl(data);
	}

	@Override
	public final ParameterMetaDataImpl newBatchExecutor(final TdsPreparedStatement2 stat) throws SQLException {
		return new ParameterMetaDataImpl(stat);
	}

	@Override
	public final TdsPreparedStatement2 newPreparedStatementWithFlags(final TdsConnection con, final String sql, final int flags) throws SQLException {
		// Fixes the result set to forward-only and read-only; only the flags vary.
		return new PreparedStatementImpl(con, sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, flags);
	}

	@Override
	public final SQLException toSqlException(final TdsConnection con, final Throwable cause) {
		// Already-converted exceptions go back as they are, without a second report to the
		// connection.
		if (cause instanceof TdsSqlException) {
			return (TdsSqlException) cause;
		}
		if (cause instanceof Error) {
			// Errors are propagated rather than wrapped into an SQLException.
			throw (Error) cause;
		}
		final TdsSqlException sqlexception = new TdsSqlException(cause);
		// The report happens before the exception is returned, so the connection sees it even if
		// the caller drops it.
		reportException(con, sqlexception);
		return sqlexception;
	}

	@Override
	public final SQLException toSqlExceptionWithState(final TdsConnection con, final String msg, final String sqlState, final Throwable cause) {
		if (cause instanceof TdsSqlException) { // return if already
			// converted
			return (TdsSqlException) cause;
		}
		if (cause instanceof Error) {
			throw (Error) cause;
		}
		final TdsSqlException sqlexception = new TdsSqlException(msg, sqlState, cause);
		reportException(con, sqlexception);
		return sqlexception;
	}

	@Override
	public final SQLException newServerException(final TdsConnection con, final String sqlstate, final String msg, final int errorcode, final int msglevel, final int status, final String execute_procedure,
			final int lineNum) {
		// Server errors are always new, so they are reported without the pass-through checks.
		final TdsSqlException sqlexception = new TdsSqlException(sqlstate, msg, errorcode, msglevel, status, execute_procedure, lineNum);
		reportException(con, sqlexception);
		return sqlexception;
	}

	@Override
	public final SQLException newSqlException(final TdsConnection con, final String msg, final String state) {
		final TdsSqlException sqlexception = new TdsSqlException(msg, state, null);
		reportException(con, sqlexception);
		return sqlexception;
	}

	/**
	 * Reports the exception to the connection, if there is one.
	 */
	private static void reportException(final TdsConnection con, final TdsSqlException sqlexception) {
		// A null connection is allowed; the exception is then only returned, not reported.
		if (con != null) {
			con.exceptionFactory.report(sqlexception, con);
		}
	}
}
