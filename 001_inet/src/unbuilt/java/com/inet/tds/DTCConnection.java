package com.inet.tds;

import java.sql.SQLException;
import java.util.Properties;

/**
 * XA connection created by a {@link DTCDataSource} for MS SQL Server (MS-DTC).
 */
class DTCConnection extends XaConnectionBase{

    DTCConnection( DTCDataSource parent, Properties props ) throws SQLException {
        super(parent, props);
    }
}
