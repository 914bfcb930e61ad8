/*
 * Database metadata proxy that only forwards its constructor arguments to PoolDatabaseMetaData and
 * adds no behaviour.
 */
package com.inet.pool;

import java.sql.DatabaseMetaData;

/**
 * A proxy for DatabaseMetaData instances.
 */
public final class PoolDatabaseMetaData2 extends PoolDatabaseMetaData {

	public PoolDatabaseMetaData2(AbstractProxyConnection connection, DatabaseMetaData meta) {
		super(connection, meta);
	}

}
