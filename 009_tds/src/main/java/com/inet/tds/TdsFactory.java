package com.inet.tds;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLSyntaxErrorException;
import java.sql.SQLTimeoutException;
import java.sql.SQLTransactionRollbackException;
import java.util.Properties;

/**
 * Factory for the JDBC 4 implementations of the driver objects.
 */
public class TdsFactory implements TdsFactoryInterface {

    public TdsFactory() {
        // references the JDBC 4 exception classes; the branch never runs
        if( SQLTimeoutException.class.equals( SQLClientInfoException.class ) ) {
            new SQLTimeoutException();
        }
    }

    /**
     * {@inheritDoc}
     */
    public final TdsCallableStatement createCallableStatement( TdsConnection connection, String sql ) throws SQLException{
        return new TdsCommandImpl( connection, sql );
    }

    /**
     * {@inheritDoc}
     */
    public final TdsConnection createConnection( TdsDriver owner ){
        return new TdsConnection2( owner );
    }

    /**
     * {@inheritDoc}
     */
    public final TdsConnection createConnection( TdsSocket socket, Properties properties, TdsDriver owner ) throws Throwable {
        return new TdsConnection2( socket, properties, owner );
    }

    /**
     * {@inheritDoc}
     */
    public final TdsResultSet createResultSet( TdsStatement stmt ){
        return new ResultSetImpl( stmt );
    }

    /**
     * {@inheritDoc}
     */
    public final TdsStatement createStatement( TdsConnection connection ) {
        return new StatementImpl( connection );
    }

    /**
     * {@inheritDoc}
     */
    public final TdsPreparedStatement2 createPreparedStatement( TdsConnection connection, String sql ) throws SQLException {
        return new TdsPreparedStatement( connection, sql );
    }

    /**
     * {@inheritDoc}
     */
    public final AbstractTdsDatabaseMetaData createMetaData( TdsDriver owner, TdsConnection connection ) {
        return new TdsDatabaseMetaData( owner, connection );
    }

    /**
     * {@inheritDoc}
     */
    public final AbstractColumnMetaData createResultSetMetaData( TdsStatement statement, TdsResultSet resultSet ) {
        return new ResultSetMetaDataImpl( statement, resultSet );
    }

    /**
     * {@inheritDoc}
     */
    public final Blob createBlob( byte[] data ) {
        return new TdsBlob( data );
    }

    /**
     * {@inheritDoc}
     */
    public final Clob createClob( String text, int type ) {
        // Type codes 99, 231, 239 and 487 build a StringClob with the flag true; every other code,
        // including unknown ones, gets false.
        switch( type ) {
            case 99:
            case 231:
            case 239:
            case 487:
                return new TdsClob( text, true );
            default:
                return new TdsClob( text, false );
        }
    }

    /**
     * {@inheritDoc}
     */
    public final Clob createClob( InputStream in, int unicode ) throws IOException {
        // The length comes from in.available(), which counts only the bytes readable without
        // blocking and can be smaller than the whole stream.
        return new TdsClob( new InputStreamReader( in ), in.available(), isUnicodeType( unicode ) );
    }

    /**
     * {@inheritDoc}
     */
    public final Blob createBlob( InputStream in ) throws IOException {
        // As above, the length is in.available(), not a guaranteed total length.
        return new TdsBlob( in, in.available() );
    }

    /**
     * {@inheritDoc}
     */
    public final Object createSQLXML( String xmlData ) {
        // Null XML gives null rather than an empty SQLXML object.
        if( xmlData == null ) {
            return null;
        }
        return new SQLXmlImpl( xmlData );
    }


    /**
     * {@inheritDoc}
     */
    public final TdsStatement createStatement( TdsConnection connection, int type, int concurrency ) {
        return new StatementImpl( connection, type, concurrency );
    }

    /**
     * {@inheritDoc}
     */
    public final TdsCallableStatement createCallableStatement( TdsConnection connection, String sql, int type, int concurrency ) throws SQLException {
        return new TdsCommandImpl( connection, sql, type, concurrency );
    }

    /**
     * {@inheritDoc}
     */
    public final TdsPreparedStatement2 createPreparedStatement( TdsConnection connection,
            String sql, int type, int concurrency ) throws SQLException {
        // Typed statements always use preparing option 2. createPreparedStatementWithOption takes
        // the option from the caller but fixes type and concurrency to forward-only and read-only.
        return new TdsPreparedStatement( connection, sql, type, concurrency, 2 );
    }

    /**
     * {@inheritDoc}
     */
    public final DtcXAConnection createDtcConnection( DTCDataSource xds, Properties connectionProperties ) {
        return new TdsPoolConnection( xds, connectionProperties );
    }

    /**
     * {@inheritDoc}
     */
    public final TdsXAConnection createXaConnection( XDataSource xds, Properties connectionProperties ) throws SQLException {
        return new TdsDataSourceConnection( xds, connectionProperties );
    }

    /**
     * {@inheritDoc}
     */
    public final SavepointImpl createSavepoint( String sql ) {
        return new SavepointImpl( sql );
    }

    /**
     * {@inheritDoc}
     */
    public final ParameterMetaDataImpl createParameterMetaData( TdsPreparedStatement2 statementWrapper ) throws SQLException {
        return new ParameterMetaDataImpl( statementWrapper );
    }

    /**
     * {@inheritDoc}
     */
    public final TdsPreparedStatement2 createPreparedStatement( TdsConnection tdsConnection,
            String sql, int preparingOption ) throws SQLException {

        return new TdsPreparedStatement( tdsConnection, sql,
                ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, preparingOption );
    }


    /**
     * {@inheritDoc}
     */
    public final SQLException createException( TdsConnection currentContext, Throwable e ) {
       // An SQLException is returned unchanged, so repeated wrapping keeps its state and error
       // code.
       if( e instanceof SQLException ) {
           return ( SQLException ) e;
       }
       return new TdsWrappedSQLException( e );
    }
    /**
     * {@inheritDoc}
     */
    public final SQLException createException( TdsConnection owner, String msg, String sqlstate, Throwable cause ) {
        // With a state, the cause is chained through setNextException, not getCause. A cause that
        // is not an SQLException becomes a bare SQLException carrying only its stack trace, so its
        // message and type are lost. Without a state, the cause goes to TdsWrappedSQLException.
        if( sqlstate != null ) {
            SQLException sqlException = createException( owner, msg, sqlstate );
            if( cause instanceof SQLException ) {
                sqlException.setNextException( ( SQLException ) cause);
            } else {
                SQLException trace = new SQLException();
                trace.setStackTrace( cause.getStackTrace() );
                sqlException.setNextException( trace );
            }
            return sqlException;
        }
        return new TdsWrappedSQLException( msg, sqlstate, cause );
    }

    /**
     * Determine {@code true}, if the stream content should be encoded into Unicode strings, based on the type of the SQL field.
     *
     * @param type the attribute type id
     * @return {@code true}, if the stream content should be encoded into Unicode strings
     */
    private static boolean isUnicodeType(int type) {
        switch (type) {
            case 99:
            case 231:
            case 239:
                return true;
        }
        return false;
    }

    /**
     * Example: msg "Invalid object", 208, 16, 1, procName "p", line 3, state "42S02" gives
     * "Invalid object \nMsg 208, Level 16, State 1, Procedure p, Line 3, Sqlstate 42S02". The
     * Procedure part is left out when procName is null or empty.
     */
    private static String buildMessage(String msg, String state, int errorNumber, int severity, int error, String procName, int lineNumber) {
        SqlBuilder sb = new SqlBuilder(50);

        sb = sb.append( msg );
        sb.append(" \nMsg ").append(errorNumber);
        sb.append(", Level ").append(severity);
        sb.append(", State ").append(error);
        if( procName != null && procName.length() > 0 ) {
            sb.append(", Procedure ").append(procName);
        }
        sb.append(", Line ").append(lineNumber);
        sb.append(", Sqlstate ").append(state);
       return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    public final SQLException createException(TdsConnection owner, String msg, String state, int errorNumber, int severity, int error, String procName, int lineNumber) {

        // Only the state-specific subclass gets the composed message; the fallback receives the
        // raw parts. When the state maps to nothing, the composed message is dropped.
        if( state != null ) {
            String message = buildMessage(msg, state, errorNumber, severity, error, procName, lineNumber);
            SQLException ex = stateToException( message, state, errorNumber );
            if( ex != null ) {
              return ex;
            }
        }
        return new TdsWrappedSQLException(msg, state, errorNumber, severity, error, procName, lineNumber);
    }

    /**
     * {@inheritDoc}
     */
    public final SQLException createException( TdsConnection owner, String msg, String sqlstate ) {
        // Client-side errors carry error code 0. Unmapped states produce a TdsWrappedSQLException with a
        // null cause.
        SQLException ex = stateToException(msg, sqlstate, 0);
        if (ex != null)
            return ex;
        else
            return new TdsWrappedSQLException( msg, sqlstate, null);
    }

    /**
     * Get a subclass of <code>SQLException</code> for the given SQL state.
     *
     * @param msg error message
     * @param state SQL state as 5-character string.
     * @param errorCode vendor error code
     * @return instance of <code>SQLException</code> or <code>null</code> if the state is not supported.
     */
    private static SQLException stateToException(String msg, String state, int errorCode) {
        // Checks run in this order and the first match wins, so the exact S1T00 test comes before
        // the prefix tests. States beginning "37" map to syntax errors like "42". Any state
        // starting with IM001 maps to feature-not-supported. A null or unmatched state returns
        // null so that callers fall back to TdsWrappedSQLException.
        if( state != null ) {
            if (state.equals( "S1T00" ))
                return new SQLTimeoutException(msg, state, errorCode);

            if (state.startsWith( "40" ))
                return new SQLTransactionRollbackException(msg, state, errorCode);

            if (state.startsWith( "08" ))
                return new SQLNonTransientConnectionException(msg, state, errorCode);

            if (state.startsWith( "22" ))
                return new SQLDataException(msg, state, errorCode);

            if (state.startsWith( "23" ))
                return new SQLIntegrityConstraintViolationException(msg, state, errorCode);

            if (state.startsWith( "28" ))
                return new SQLInvalidAuthorizationSpecException(msg, state, errorCode);

            if (state.startsWith( "42" ) || state.startsWith( "37" ))
                return new SQLSyntaxErrorException(msg, state, errorCode);

            if (state.startsWith( "IM001" ))
                return new SQLFeatureNotSupportedException(msg, state, errorCode);
        }
        return null;
    }
}
/* End TdsFactory.java */
