package com.inet.ora;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * A cursor on the server: its id, the SQL it was parsed with, the bind types and, for a query, the
 * described columns. A released cursor that stays parsed waits in the connection's freeCursors,
 * keyed by its SQL and bind types, until a statement with the same SQL opens it again.
 */
final class CachedStatement {

    private final OraConnection connection;

    /**
     * The id the server gave the cursor; 0 until the first parse and after a close.
     */
    private int cursorId;

    private String sql;

    private byte[] sqlBytes;

    /**
     * The Oracle data type of each parameter.
     */
    private int[] bindTypes = new int[0];

    ColumnBuffer columns;

    /**
     * The SQL command type the server reported, -1 while unknown: 2 INSERT, 3 SELECT, 6 UPDATE,
     * 7 DELETE, 47 PL/SQL.
     */
    private int tableIndex = -1;

    /**
     * Whether release keeps the cursor parsed for reuse.
     */
    private boolean cached;

    /**
     * Chain of the EntryHashTable bucket.
     */
    CachedStatement next;

    CachedStatement( OraConnection connection, int cursorId, boolean cached ) {
        this.connection = connection;
        this.cursorId = cursorId;
        this.cached = cached;
    }

    /**
     * Returns a new cursor for plain SQL, which each execution parses.
     */
    static CachedStatement obtain( OraConnection con ) {
        CachedStatement cs = new CachedStatement( con, 0, true );
        con.activeCursors.addElement( cs );
        return cs;
    }

    /**
     * Returns the cursor parsed with this SQL and these bind types, or a new one that the first
     * execution parses.
     */
    static CachedStatement open( OraConnection con, String sql, ParamParser binds ) {
        int[] types = new int[binds.paramCount];
        for( int i = 0; i < types.length; i++ ) {
            types[i] = con.bindType( binds.params[i] );
        }
        CachedStatement cs = con.freeCursors.find( sql, types );
        if( cs != null ) {
            con.freeCursors.remove( cs );
        } else {
            cs = new CachedStatement( con, 0, true );
            cs.sql = sql;
            cs.sqlBytes = con.encodeSql( sql );
            cs.bindTypes = types;
        }
        con.activeCursors.addElement( cs );
        return cs;
    }

    /**
     * Closes every cursor that waits for reuse, to make room on the server.
     */
    static void cleanup( OraConnection con ) {
        EntryHashTable free = con.freeCursors;
        con.freeCursors = new EntryHashTable();
        for( BucketIterator it = free.iterator(); it.hasNext(); ) {
            con.closeCursor( it.next().cursorId );
        }
    }

    Object getCursor() {
        return this;
    }

    Object getCommand() {
        return this;
    }

    Object getBindData() {
        return bindTypes;
    }

    /**
     * Returns the columns of the query, asking the server when the execution did not describe
     * them; null for a statement that is no query.
     */
    ColumnBuffer getColumnBuffer() throws SQLException {
        if( columns == null && getTableIndex() == 3 ) {
            connection.describe( this );
        }
        return columns;
    }

    int getTableIndex() throws SQLException {
        if( tableIndex < 0 ) {
            connection.describe( this );
        }
        return tableIndex;
    }

    OraConnection getConnection() {
        return connection;
    }

    String getSql() {
        return sql;
    }

    int getParamCount() {
        return bindTypes.length;
    }

    void setCached( boolean cached ) {
        this.cached = cached;
    }

    /**
     * The cursor is no longer used: it waits for reuse when it is cached and parsed, else the
     * server closes it with the next call.
     */
    void release() {
        connection.activeCursors.removeElement( this );
        if( cached && cursorId != 0 && sql != null && connection.freeCursors.getSize() < connection.maxCursors / 2 ) {
            CachedStatement replaced = (CachedStatement)connection.freeCursors.put( this );
            if( replaced != null && replaced != this ) {
                connection.closeCursor( replaced.cursorId );
            }
        } else {
            connection.closeCursor( cursorId );
            cursorId = 0;
        }
    }

    /**
     * Hands the cursor to a result set, which releases it when it is closed; it counts as active
     * until then.
     */
    void detach() {
        if( !connection.activeCursors.contains( this ) ) {
            connection.activeCursors.addElement( this );
        }
    }

    boolean matches( String sql, int[] types ) {
        return sql != null && sql.equals( this.sql ) && Arrays.equals( types, bindTypes );
    }

    public int hashCode() {
        return sql == null ? 0 : sql.hashCode();
    }

    public boolean equals( Object o ) {
        return o instanceof CachedStatement && matches( ( (CachedStatement)o ).sql, ( (CachedStatement)o ).bindTypes );
    }

    int getCursorId() {
        return cursorId;
    }

    void setCursorId( int cursorId ) {
        this.cursorId = cursorId;
    }

    /**
     * Plain SQL is parsed again on the cursor; the columns of the former SQL no longer apply.
     */
    void setSql( byte[] sqlBytes ) {
        this.sqlBytes = sqlBytes;
        this.sql = new String( sqlBytes, connection.charset );
        this.columns = null;
        this.tableIndex = -1;
    }

    byte[] getSqlBytes() {
        return sqlBytes;
    }

    void setColumnBuffer( ColumnBuffer columns ) {
        this.columns = columns;
    }

    void setTableIndex( int tableIndex ) {
        this.tableIndex = tableIndex;
    }
}
