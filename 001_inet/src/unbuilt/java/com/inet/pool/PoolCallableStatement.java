package com.inet.pool;

import java.sql.CallableStatement;

/**
 * A callable statement wrapper used by a pooled connection.
 */
final class PoolCallableStatement extends CallableStatementWrapper {

	/**
	 * Adds nothing; all behavior comes from CallableStatementWrapper.
	 */
	PoolCallableStatement(AbstractProxyConnection con, CallableStatement ps, String sql) {
		super(con, ps, sql);
	}

}
