/*
 * Wraps a ResultSetMetaData so that each column query first calls checkOpen on the owning proxy
 * connection and only then forwards to the wrapped object. The two fields are set once by the
 * constructor and read by all twenty accessors. No result is cached or changed on the way back.
 */
package com.inet.pool;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * A proxy for ResultSetMetaData instances. This class checks if the main connection is closed before executing any
 * database calls.
 */
public abstract class PoolResultSetMetaDataBase implements ResultSetMetaData {

	/**
	 * Owning proxy connection; its checkOpen runs before each delegated call, and if it throws,
	 * the wrapped metadata is not consulted.
	 */
	AbstractProxyConnection connection;

	/**
	 * Driver metadata that receives each call after the open check; column numbers are passed
	 * through unchanged, so range checks are left to the driver.
	 */
	ResultSetMetaData metaData;

	/**
	 * Creates an instance.
	 *
	 * @param connection the owning proxy connection
	 * @param metaData   the wrapped meta data
	 */
	public PoolResultSetMetaDataBase(AbstractProxyConnection connection, ResultSetMetaData metaData) {
		// Neither argument is checked here; a null connection or metaData shows up as a
		// NullPointerException on the first accessor call, not at construction.
		this.connection = connection;
		this.metaData = metaData;
    }

	/**
	 * The open check comes before delegation, so a closed pool connection is reported by checkOpen
	 * rather than by the driver.
	 */
	@Override
	public String getCatalogName(int column) throws SQLException {
		connection.checkOpen();
		return metaData.getCatalogName(column);
	}

	@Override
	public String getColumnClassName(int column) throws SQLException {
		connection.checkOpen();
		return metaData.getColumnClassName(column);
	}

	/**
	 * Checked like the per-column accessors, so even the column count is unavailable once
	 * checkOpen fails.
	 */
	@Override
	public int getColumnCount() throws SQLException {
		connection.checkOpen();
		return metaData.getColumnCount();
	}

	@Override
	public int getColumnDisplaySize(int column) throws SQLException {
		connection.checkOpen();
		return metaData.getColumnDisplaySize(column);
	}

	@Override
	public String getColumnLabel(int column) throws SQLException {
		connection.checkOpen();
		return metaData.getColumnLabel(column);
	}

	@Override
	public String getColumnName(int column) throws SQLException {
		connection.checkOpen();
		return metaData.getColumnName(column);
	}

	@Override
	public int getColumnType(int column) throws SQLException {
		connection.checkOpen();
		return metaData.getColumnType(column);
	}

	@Override
	public String getColumnTypeName(int column) throws SQLException {
		connection.checkOpen();
		return metaData.getColumnTypeName(column);
	}

	@Override
	public int getPrecision(int column) throws SQLException {
		connection.checkOpen();
		return metaData.getPrecision(column);
	}

	@Override
	public int getScale(int column) throws SQLException {
		connection.checkOpen();
		return metaData.getScale(column);
	}

	@Override
	public String getSchemaName(int column) throws SQLException {
		connection.checkOpen();
		return metaData.getSchemaName(column);
	}

	@Override
	public String getTableName(int column) throws SQLException {
		connection.checkOpen();
		return metaData.getTableName(column);
	}

	@Override
	public boolean isAutoIncrement(int column) throws SQLException {
		connection.checkOpen();
		return metaData.isAutoIncrement(column);
	}

	@Override
	public boolean isCaseSensitive(int column) throws SQLException {
		connection.checkOpen();
		return metaData.isCaseSensitive(column);
	}

	@Override
	public boolean isCurrency(int column) throws SQLException {
		connection.checkOpen();
		return metaData.isCurrency(column);
	}

	@Override
	public boolean isDefinitelyWritable(int column) throws SQLException {
		connection.checkOpen();
		return metaData.isDefinitelyWritable(column);
	}

	/**
	 * Returns the driver's int code as is, not a boolean.
	 */
	@Override
	public int isNullable(int column) throws SQLException {
		connection.checkOpen();
		return metaData.isNullable(column);
	}

	@Override
	public boolean isReadOnly(int column) throws SQLException {
		connection.checkOpen();
		return metaData.isReadOnly(column);
	}

	@Override
	public boolean isSearchable(int column) throws SQLException {
		connection.checkOpen();
		return metaData.isSearchable(column);
	}

	@Override
	public boolean isSigned(int column) throws SQLException {
		connection.checkOpen();
		return metaData.isSigned(column);
	}

	@Override
	public boolean isWritable(int column) throws SQLException {
		connection.checkOpen();
		return metaData.isWritable(column);
	}

}
