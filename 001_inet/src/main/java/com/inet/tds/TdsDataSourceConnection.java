package com.inet.tds;

import java.sql.SQLException;
import java.util.Properties;

/**
 * Adds nothing to TdsXAConnection and only exposes the constructor within the package.
 */
public class TdsDataSourceConnection extends TdsXAConnection {

	TdsDataSourceConnection(XDataSource ds, Properties p) throws SQLException {
		super(ds, p);
	}

}
