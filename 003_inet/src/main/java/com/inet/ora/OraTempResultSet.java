package com.inet.ora;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The result set over a temporary table that OraStatement2 creates from a query when no rowids
 * can be had (property tables=true). The rows are read into memory, so the set scrolls; it is read
 * only. Closing it drops the table.
 */
final class OraTempResultSet extends MemoryResultSet {

    private final Connection connection;

    private final String tableName;

    private boolean closed;

    OraTempResultSet( Connection connection, String tableName, int type, int concurrency ) throws SQLException {
        super( connection.createStatement().executeQuery( "select * from " + tableName ) );
        this.connection = connection;
        this.tableName = tableName;
    }

    /**
     * Drops the temporary table; a failure is only logged.
     */
    public void close() {
        if( closed ) {
            return;
        }
        closed = true;
        try {
            Statement st = connection.createStatement();
            try {
                st.execute( "drop table " + tableName );
            } finally {
                st.close();
            }
        } catch( SQLException e ) {
            if( connection instanceof OraConnection ) {
                ( (OraConnection)connection ).driver.logException( e );
            }
        }
    }
}
