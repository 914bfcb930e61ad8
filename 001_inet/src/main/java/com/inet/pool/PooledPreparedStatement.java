/*
 * Wraps a driver PreparedStatement handed out through a proxy connection, so that calls first
 * check that the proxy connection is still open and statement events reach the
 * StatementEventListeners held on the PooledConnectionImpl behind that proxy. Parameter setters
 * and the JDBC 4 methods go straight to the wrapped statement after connection.checkOpen(). The
 * execute variants delegate to PreparedStatementWrapper and, only when listeners are registered,
 * send statementErrorOccurred for a thrown SQLException before rethrowing it. close() closes
 * through the superclass and then sends statementClosed to each listener. The listener Vector is
 * fetched from the pooled connection on every call rather than cached here, so listeners added or
 * removed later are seen by the next call.
 */
package com.inet.pool;

import java.io.InputStream;
import java.io.Reader;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.util.Vector;

import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;

/**
 * object implements a PreparedStatement
 */
final class PooledPreparedStatement extends PreparedStatementWrapper {

    /**
     * create a PooledPreparedStatement
     * 
     * @param conn PooledConnection necessary for closed handling
     * @param ps the wrapped PreparedStatement
     * @param sql the sql for the current prepared statement
     */
    public PooledPreparedStatement( AbstractProxyConnection conn, PreparedStatement ps, String sql ) {
        // connection is kept for two uses: the checkOpen calls, and reaching the pooled connection whose
        // statement listeners receive error and close events.
        super( conn, ps, sql );
    }

    /**
     * {@inheritDoc}
     */
    public final void setRowId( int paramIndex, RowId x ) throws SQLException {
        // Each delegating method calls connection.checkOpen() before it touches the wrapped statement;
        // keep that order in any method added here.
        connection.checkOpen();
        ((PreparedStatement)statement).setRowId( paramIndex, x );
    }

    /**
     * {@inheritDoc}
     */
    public final void setNString( int paramIndex, String x ) throws SQLException {
        // The national-character setters pass their arguments through unchanged; any conversion of
        // the value is left to the driver statement.
        connection.checkOpen();
        ((PreparedStatement)statement).setNString( paramIndex, x );
    }

    /**
     * {@inheritDoc}
     */
    public final void setNCharacterStream( int paramIndex, Reader x, long length ) throws SQLException {
        connection.checkOpen();
        ((PreparedStatement)statement).setNCharacterStream( paramIndex, x, length );

    }

    /**
     * {@inheritDoc}
     */
    public final void setNClob( int paramIndex, NClob x ) throws SQLException {
        connection.checkOpen();
        ((PreparedStatement)statement).setNClob( paramIndex, x );
    }

    /**
     * {@inheritDoc}
     */
    public final void setClob( int paramIndex, Reader x, long length ) throws SQLException {
        // The long length is forwarded as given, so a length that does not fit the driver's limits
        // is reported by the driver, not by this wrapper.
        connection.checkOpen();
        ((PreparedStatement)statement).setClob( paramIndex, x, length );
    }

    /**
     * {@inheritDoc}
     */
    public final void setBlob( int paramIndex, InputStream x, long length ) throws SQLException {
        connection.checkOpen();
        ((PreparedStatement)statement).setBlob( paramIndex, x, length );
    }

    /**
     * {@inheritDoc}
     */
    public final void setNClob( int paramIndex, Reader x, long length ) throws SQLException {
        connection.checkOpen();
        ((PreparedStatement)statement).setNClob( paramIndex, x, length );
    }

    /**
     * {@inheritDoc}
     */
    public final void setSQLXML( int paramIndex, SQLXML x ) throws SQLException {
        connection.checkOpen();
        ((PreparedStatement)statement).setSQLXML( paramIndex, x );
    }

    /**
     * {@inheritDoc}
     */
    public final void setPoolable( boolean poolable ) throws SQLException {
        connection.checkOpen();
        ((PreparedStatement)statement).setPoolable( poolable );
    }

    /**
     * {@inheritDoc}
     */
    public final boolean isPoolable() throws SQLException {
        connection.checkOpen();
        // The poolable flag is not stored in this wrapper; the value comes from the driver
        // statement each time it is asked.
        return ((PreparedStatement)statement).isPoolable();
    }

    /**
     * {@inheritDoc}
     */
    public final boolean isClosed() throws SQLException {
        // isClosed also goes through connection.checkOpen() first, but reports the statement as
        // closed instead of throwing when the connection is closed.
        try {
            connection.checkOpen();
        } catch( SQLException e ) {
            return true;
        }
        // This line is reached only when checkOpen passed, so from here on the driver statement's
        // own closed state alone decides the result.
        return ((PreparedStatement)statement).isClosed();
    }

    /**
     * {@inheritDoc}
     */
    public final <T> T unwrap( Class<T> iface ) throws SQLException {
        connection.checkOpen();
        // The answer comes from the driver statement alone; this wrapper does not test iface
        // against its own type before delegating.
        return ((PreparedStatement)statement).unwrap( iface );
    }

    /**
     * {@inheritDoc}
     */
    public final boolean isWrapperFor( Class<?> iface ) throws SQLException {
        connection.checkOpen();
        return ((PreparedStatement)statement).isWrapperFor( iface );
    }

    /**
     * {@inheritDoc}
     */
    public final boolean execute() throws SQLException {
        // Listeners are checked before the call, so with none registered the call runs without a
        // try block and an SQLException passes to the caller with no event sent.
        if( hasListeners() ) {
            try {
                return super.execute();
            } catch( SQLException se ) {
                // The event goes out before the rethrow, so listeners see the error before the
                // caller's catch block runs; the caller still receives the same exception object.
                notifyStatementError( se );
                throw se;
            }
        }
        return super.execute();
    }

    /**
     * {@inheritDoc}
     */
    public final boolean execute( String sql ) throws SQLException {
        // Same pattern as execute(): the superclass runs the statement, and this method only adds
        // error notification when listeners exist.
        if( hasListeners() ) {
            try {
                return super.execute( sql );
            } catch( SQLException se ) {
                notifyStatementError( se );
                throw se;
            }
        }
        return super.execute( sql );
    }

    /**
     * {@inheritDoc}
     */
    public final boolean execute( String sql, int[] columnIndexes ) throws SQLException {
        if( hasListeners() ) {
            try {
                return super.execute( sql, columnIndexes );
            } catch( SQLException se ) {
                notifyStatementError( se );
                throw se;
            }
        }
        return super.execute( sql, columnIndexes );
    }

    /**
     * {@inheritDoc}
     */
    public final boolean execute( String sql, int autoGeneratedKeys ) throws SQLException {
        if( hasListeners() ) {
            try {
                return super.execute( sql, autoGeneratedKeys );
            } catch( SQLException se ) {
                notifyStatementError( se );
                throw se;
            }
        }
        return super.execute( sql, autoGeneratedKeys );
    }

    /**
     * {@inheritDoc}
     */
    public final boolean execute( String sql, String[] columnNames ) throws SQLException {
        if( hasListeners() ) {
            try {
                return super.execute( sql, columnNames );
            } catch( SQLException se ) {
                notifyStatementError( se );
                throw se;
            }
        }
        return super.execute( sql, columnNames );
    }

    /**
     * {@inheritDoc}
     */
    public final int[] executeBatch() throws SQLException {
        // A BatchUpdateException is an SQLException, so it is caught here, reported to listeners
        // and rethrown as the same object, keeping its update counts for the caller.
        if( hasListeners() ) {
            try {
                return super.executeBatch();
            } catch( SQLException se ) {
                notifyStatementError( se );
                throw se;
            }
        }
        return super.executeBatch();
    }

    /**
     * {@inheritDoc}
     */
    public final ResultSet executeQuery() throws SQLException {
        // The ResultSet returned is whatever the superclass returns; this method only adds the
        // error event.
        if( hasListeners() ) {
            try {
                return super.executeQuery();
            } catch( SQLException se ) {
                notifyStatementError( se );
                throw se;
            }
        }
        return super.executeQuery();
    }

    /**
     * {@inheritDoc}
     */
    public final ResultSet executeQuery( String sql ) throws SQLException {
        if( hasListeners() ) {
            try {
                return super.executeQuery( sql );
            } catch( SQLException se ) {
                notifyStatementError( se );
                throw se;
            }
        }
        return super.executeQuery( sql );
    }

    /**
     * {@inheritDoc}
     */
    public final int executeUpdate() throws SQLException {
        // The update count is passed through from the superclass without change.
        if( hasListeners() ) {
            try {
                return super.executeUpdate();
            } catch( SQLException se ) {
                notifyStatementError( se );
                throw se;
            }
        }
        return super.executeUpdate();
    }

    /**
     * {@inheritDoc}
     */
    public final int executeUpdate( String sql ) throws SQLException {
        if( hasListeners() ) {
            try {
                return super.executeUpdate( sql );
            } catch( SQLException se ) {
                notifyStatementError( se );
                throw se;
            }
        }
        return super.executeUpdate( sql );
    }

    /**
     * {@inheritDoc}
     */
    public final int executeUpdate( String sql, int autoGeneratedKeys ) throws SQLException {
        if( hasListeners() ) {
            try {
                return super.executeUpdate( sql, autoGeneratedKeys );
            } catch( SQLException se ) {
                notifyStatementError( se );
                throw se;
            }
        }
        return super.executeUpdate( sql, autoGeneratedKeys );
    }

    /**
     * {@inheritDoc}
     */
    public final int executeUpdate( String sql, int[] columnIndexes ) throws SQLException {
        if( hasListeners() ) {
            try {
                return super.executeUpdate( sql, columnIndexes );
            } catch( SQLException se ) {
                notifyStatementError( se );
                throw se;
            }
        }
        return super.executeUpdate( sql, columnIndexes );
    }

    /**
     * {@inheritDoc}
     */
    public final int executeUpdate( String sql, String[] columnNames ) throws SQLException {
        if( hasListeners() ) {
            try {
                return super.executeUpdate( sql, columnNames );
            } catch( SQLException se ) {
                notifyStatementError( se );
                throw se;
            }
        }
        return super.executeUpdate( sql, columnNames );
    }

    /**
     * return true if we have any listeners
     * @return true if we have any listeners
     */
    private boolean hasListeners() {
        // The Vector is read into a local once, so the null test and the size test both apply to
        // the same object.
        Vector listeners;
        // connection.pooledConnection must be a PooledConnectionImpl or the cast throws
        // ClassCastException. A null or empty listener Vector counts as no listeners.
        if( (listeners = ((PooledConnectionImpl)connection.pooledConnection).statementListeners) != null && listeners.size() > 0 ) {
            return true;
        }
        // Example: a Vector that exists but holds zero listeners gives false here, so execute
        // takes the plain path without try/catch.
        return false;
    }

    /**
     * Send a statement error to all registered listeners
     *
     * @param e SQLException which has happen
     */
    private void notifyStatementError( SQLException e ) {
        // The listener Vector is fetched again rather than reusing the result of hasListeners, so
        // a listener added between the two calls also receives the error.
        Vector listeners;
        if( (listeners = ((PooledConnectionImpl)connection.pooledConnection).statementListeners) != null ) {
            // The event names the pooled connection as source and this wrapper, not the driver
            // statement, as the statement, so listeners see the same object the application holds.
            StatementEvent se = new StatementEvent( connection.pooledConnection, this, e );
            // size() is read on each pass, so the loop walks the live Vector rather than a copy.
            for( int i = 0; i < listeners.size(); i++ ) {
                ((StatementEventListener)listeners.elementAt( i )).statementErrorOccurred( se );
            }
        }
    }

    /**
     * On each close(), fire statementClosed() event to all
     * registered listeners
     *
     * @exception SQLException
     *                if the close of the statement fails
     */
    public final void close() throws SQLException {
        // The wrapped statement is closed first; if super.close() throws, the method leaves before
        // any statementClosed event is sent.
        super.close();
        Vector listeners;
        // A null Vector means no listener was ever registered, so no event is built; an empty
        // Vector builds the event but the loop sends nothing.
        if( (listeners = ((PooledConnectionImpl)connection.pooledConnection).statementListeners) != null ) {
            StatementEvent se = new StatementEvent( connection.pooledConnection, this );
            for( int i = 0; i < listeners.size(); i++ ) {
                ((StatementEventListener)listeners.elementAt( i )).statementClosed( se );
            }
        }
    }

    /**
     * Each setter from here on keeps the same order as the ones above: checkOpen on the proxy
     * connection, then delegate with the arguments unchanged.
     */
    public final void setAsciiStream( int par, InputStream x, long length ) throws SQLException {
        connection.checkOpen();
        ((PreparedStatement)statement).setAsciiStream( par, x, length );
    }

    public final void setBinaryStream( int par, InputStream x, long length ) throws SQLException {
        connection.checkOpen();
        ((PreparedStatement)statement).setBinaryStream( par, x, length );
    }

    public final void setCharacterStream( int par, Reader x, long length ) throws SQLException {
        connection.checkOpen();
        ((PreparedStatement)statement).setCharacterStream( par, x, length );
    }

    /**
     * The overloads without a length leave it to the driver to read the stream until its end.
     */
    public final void setAsciiStream( int par, InputStream x ) throws SQLException {
        connection.checkOpen();
        ((PreparedStatement)statement).setAsciiStream( par, x );
    }

    public final void setBinaryStream( int par, InputStream x ) throws SQLException {
        connection.checkOpen();
        ((PreparedStatement)statement).setBinaryStream( par, x );
    }

    public final void setCharacterStream( int par, Reader x ) throws SQLException {
        connection.checkOpen();
        ((PreparedStatement)statement).setCharacterStream( par, x );
    }

    public final void setNCharacterStream( int par, Reader x ) throws SQLException {
        connection.checkOpen();
        ((PreparedStatement)statement).setNCharacterStream( par, x );
    }

    /**
     * The Reader is handed to the driver as given; this wrapper neither reads nor closes it.
     */
    public final void setClob( int par, Reader x ) throws SQLException {
        connection.checkOpen();
        ((PreparedStatement)statement).setClob( par, x );
    }

    /**
     * The InputStream is handed to the driver as given; this wrapper neither reads nor closes it.
     */
    public final void setBlob( int par, InputStream x ) throws SQLException {
        connection.checkOpen();
        ((PreparedStatement)statement).setBlob( par, x );
    }

    /**
     * Like the other setters, this one never fires a statement event; only execute methods and
     * close() reach the listeners.
     */
    public final void setNClob( int par, Reader x ) throws SQLException {
        connection.checkOpen();
        ((PreparedStatement)statement).setNClob( par, x );
    }

}
