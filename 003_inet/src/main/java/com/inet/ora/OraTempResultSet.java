package com.inet.ora;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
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
        super( columnNames( connection, tableName ) );
        this.connection = connection;
        this.tableName = tableName;
        Statement st = connection.createStatement();
        try {
            ResultSet rs = st.executeQuery( "select * from " + tableName );
            int count = rs.getMetaData().getColumnCount();
            while( rs.next() ) {
                Object[] row = new Object[count];
                for( int i = 0; i < count; i++ ) {
                    row[i] = rs.getObject( i + 1 );
                }
                addRow( row );
            }
        } finally {
            st.close();
        }
    }

    private static String[] columnNames( Connection connection, String tableName ) throws SQLException {
        java.sql.PreparedStatement ps = connection.prepareStatement( "select * from " + tableName );
        try {
            ResultSetMetaData info = ps.getMetaData();
            String[] names = new String[info.getColumnCount()];
            for( int i = 0; i < names.length; i++ ) {
                names[i] = info.getColumnName( i + 1 );
            }
            return names;
        } finally {
            ps.close();
        }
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
            st.execute( "drop table " + tableName );
            st.close();
        } catch( SQLException e ) {
            if( connection instanceof OraConnection ) {
                ( (OraConnection)connection ).driver.logException( e );
            }
        }
    }
}
