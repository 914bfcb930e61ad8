package com.inet.tds;

import java.util.Properties;

import javax.sql.StatementEventListener;

/**
 * Statement event listeners go straight to the pooled connection; this class keeps no list of its own.
 */
public final class TdsPoolConnection extends DtcXAConnection {
    TdsPoolConnection(DTCDataSource parent, Properties connectionProperties) {
        super(parent, connectionProperties);
    }

    public final void addStatementEventListener(StatementEventListener event) {
        pool.addStatementEventListener(event);
    }

    public final void removeStatementEventListener(StatementEventListener event) {
        pool.removeStatementEventListener(event);
    }
}
