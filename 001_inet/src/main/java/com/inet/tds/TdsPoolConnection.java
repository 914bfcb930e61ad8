package com.inet.tds;

import java.sql.SQLException;
import java.util.Properties;

import javax.sql.StatementEventListener;

/**
 * Statement event listeners go straight to poolConnection; this class keeps no list of its own.
 */
public final class TdsPoolConnection extends TdsXaConnection {
    TdsPoolConnection(DTCDataSource parent, Properties connectionProperties) throws SQLException {
        super(parent, connectionProperties);
    }

    public final void addStatementEventListener(StatementEventListener event) {
        poolConnection.addStatementEventListener(event);
    }

    public final void removeStatementEventListener(StatementEventListener event) {
        poolConnection.removeStatementEventListener(event);
    }
}
