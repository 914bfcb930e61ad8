/*
 * Concrete database metadata that hands the driver and connection to its base.
 */
package com.inet.tds;

import java.sql.DatabaseMetaData;

class DatabaseMetaDataImpl extends AbstractTdsDatabaseMetaData implements DatabaseMetaData {

	DatabaseMetaDataImpl(TdsDriver d, TdsConnection con) {
		super(d, con);
	}

}
