package com.inet.tds;

import java.sql.SQLException;
import java.util.Properties;

import javax.sql.StatementEventListener;

/**
 * Exposes the constructor within the package; statement event listeners go straight to the pooled connection.
 */
public class TdsDataSourceConnection extends TdsXAConnection {

	TdsDataSourceConnection(XDataSource ds, Properties p) throws SQLException {
		super(ds, p);
	}

	public final void addStatementEventListener(StatementEventListener event) {
		pooledConn.addStatementEventListener(event);
	}

	public final void removeStatementEventListener(StatementEventListener event) {
		pooledConn.removeStatementEventListener(event);
	}

}
