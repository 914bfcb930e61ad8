/*
 * Implements a JDBC prepared statement over an OraConnection: the constructor turns the SQL text
 * into native and prepared form and a ParamParser that holds the bound parameters and batch rows.
 * The setters map Java values to internal type codes, moving long strings, byte arrays and streams
 * to stream or LOB bindings and setting hasStreams. Every execute path first closes
 * pendingStreams, then picks a result set kind from resultSetType and resultSetConcurrency and
 * ends in executeStatement. That method sends the request and fills resultSets, hasResultSet,
 * resultIndex and updateCount; on older servers it then writes stream data into LOB columns
 * through dbms_lob calls.
 */
package com.inet.ora;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Prepared statement.
 */
public abstract class OraPreparedStatement2 extends OraStatement2 implements PreparedStatement
{

    /** The sql string. */
    String          sqlText       = null;

    /** Native sql string. */
    private String  nativeSql     = null;

    /** Prepared sql string in native code. */
    private String  preparedSql   = null;

    /** The parameter bindings. */
    ParamParser     bindings      = null;

    /** The fetched out results for the last execution.  */
    Object[]        outputs       = null;

    /** The statement type, -1 if it is not known. */
    private int     statementType = -1;

    /** <code>true</code> if this statement is a call statement. */
    boolean         plsql;

    /** The mode for generated keys. */
    int             paramMode;

    /** The column names for generated keys. */
    String[]        paramNames;

    /** The column indexes for generated keys. */
    int[]           paramTypes;

    /** indicates if the statement has a returning columns. */
    private boolean hasReturning  = false;

    /** The sql statement added returning "rowid" into ? to the original sql text. */
    private String  returningSql      = null;

    /** The patsed native sql string of returningSql. */
    private String  returningNative   = null;

    /** The bind buffer for returningSql. */
    private ParamParser returningBindings = null;

    /** The table index for the inserted of updated table. */
    private int     tableIndex    = -1;

    /** The table name that receives the inserted/updated data. */
    String          tableName;

    /** The lob columns for post inserting data to lob columns, if lob stream occurs. */
    Vector          lobColumns;

    /** The lob values for post inserting data to lob columns, if lob stream occurs. */
    Vector          lobValues;

    // data type definitions.
    private static int MARKER            = 1234;
    /**
     * Internal type codes handed to ParamParser.setParam as the second argument; prepareLobs
     * compares a binding's type against TYPE_BLOB, TYPE_CLOB and TYPE_REF, and executeStatement
     * finds cursor out-parameters by the MARKER code.
     */
    private static int TYPE_NUMBER       = 1;
    private static int TYPE_FLOAT        = 3;
    private static int TYPE_DECIMAL      = 4;
    private static int TYPE_STRING       = 5;
    private static int TYPE_BYTES        = 6;
    private static int TYPE_DATE         = 7;
    private static int TYPE_TIMESTAMP    = 8;
    private static int TYPE_ASCII_STREAM = 9;
    private static int TYPE_UNICODE_STREAM = 10;
    private static int TYPE_BINARY_STREAM  = 11;
    private static int TYPE_CHAR_STREAM  = 12;
    private static int TYPE_BLOB         = 13;
    private static int TYPE_CLOB         = 14;
    private static int TYPE_TIME         = 15;
    private static int TYPE_REF          = 16;

    /**
     * Bit OR-ed into a stream parameter's type by clearLobFlags; it lies above the low 16 bits, so
     * the original code stays recoverable, e.g. TYPE_BINARY_STREAM 11 becomes 65547.
     */
    private static int FLAG_LOB          = 1<<16;

    static final Long ZERO_LONG = new Long(0);
    static final Long ONE_LONG = new Long(1);

    /**
     * The LOB objects created from stream parameters. They are released before the next execution and on close.
     */
    private Vector pendingStreams = null;

    /**
     * Indicates if the statement has streams in the parameters.
     */
    boolean hasStreams = false;

    /**
     * {@inheritDoc}
     */
    public boolean execute() throws SQLException
    {
        // Any failure in the branches below, checked or not, leaves through createConnectionError
        // with the connection attached.
        try{
            try{
                // LOB objects converted during the previous run are closed before a new run; a
                // failure here is swallowed so the new execution still starts.
                if( pendingStreams != null ){
                    connection.closeStreams( pendingStreams );
                }
            } catch( Exception e ){
                // ignore -> start query now!
            }
            // use the simple way and execute the statement and wait for the resultset.
            if( resultSetType == ResultSet.TYPE_FORWARD_ONLY && resultSetConcurrency == ResultSet.CONCUR_READ_ONLY ){
                // Forward-only and read-only needs no key columns, so the statement runs with
                // result kind 1 and reports whether it produced a result set.
                return updateSimple();
            }
            // check for the resultset type
            if( resultSetType == ResultSet.TYPE_SCROLL_INSENSITIVE ){
                // Scroll-insensitive and read-only: result kind 2 without key columns, so no row
                // ids are fetched.
                if( resultSetConcurrency == ResultSet.CONCUR_READ_ONLY ){
                    return executeVector( (Vector)null );
                }
                // An updatable scroll-insensitive request needs row ids for its rows, which only a
                // query has; other statements run the simple way.
                if( isQuery() ){
                    Vector v;
                    // fetchRowIds returns null when no key columns can be obtained for this SQL;
                    // the result set is then downgraded with a warning instead of failing.
                    v = fetchRowIds( connection, sqlText, bindings );
                    if( v == null ){
                        addWarning( "Downgrade resultset to ResultSet.TYPE_SCROLL_INSENSITIVE / ResultSet.CONCUR_READ_ONLY." );
                        return executeVector( (Vector)null );
                    }
                    // Row ids found: result kind 2 with the key vector, so the result set can
                    // address its rows.
                    return executeVector( v );
                }
                return updateSimple();
            }
            // download resultset and execute as scrollable mode
            if( isQuery() ){
                Vector v;
                v = fetchRowIds( connection, sqlText, bindings );
                if( v == null ){
                    addWarning( "Downgrade resultset to ResultSet.TYPE_SCROLL_INSENSITIVE / ResultSet.CONCUR_READ_ONLY." );
                    return executeVector( (Vector)null );
                }
                if( resultSetConcurrency == ResultSet.CONCUR_READ_ONLY ){
                    return executeVectorMode( v, false );
                }
                // updateable mode.
                return executeVectorMode( v, true );
            }
            // try update in the database
            return updateSimple();
        } catch( Throwable e ){
            throw OraDriver.exceptionFactory.createConnectionError( connection, e );
        }
    }


    /**
     * {@inheritDoc}
     */
    public ResultSet executeQuery() throws SQLException
    {
        // Mirrors execute but must return a ResultSet, so no isQuery check is made: the statement
        // is always run for a result set and the helpers throw when none comes back.
        try{
            try{
                if( pendingStreams != null ){
                    connection.closeStreams( pendingStreams );
                }
            } catch( Exception e ){
                // ignore -> start query now!
            }
            // use the simple way and execute the statement and wait for the resultset.
            if( resultSetType == ResultSet.TYPE_FORWARD_ONLY && resultSetConcurrency == ResultSet.CONCUR_READ_ONLY ){
                // querySimple throws if the statement yields no result set.
                return querySimple();
            }
            // check for the resultset type
            if( resultSetType == ResultSet.TYPE_SCROLL_INSENSITIVE ){
                if( resultSetConcurrency == ResultSet.CONCUR_READ_ONLY ){
                    return queryVector( (Vector)null );
                }
                Vector v;
                // For an updatable scroll-insensitive query, row ids are fetched first; when none
                // are available the connection property "tables" decides the fallback.
                v = fetchRowIds( connection, sqlText, bindings );
                // With "tables" set to "true" (the default is "false"), rows are served from a
                // temporary table built from preparedSql and the current bindings, keeping the
                // requested type and concurrency.
                if( v == null && connection.properties.getProperty( "tables", "false" ).equals( "true" ) ){
                    addWarning( "Creating temporary table resultset." );
                    return createTempTableResultSet( connection, preparedSql, resultSetType, resultSetConcurrency, bindings );
                }
                // Otherwise the result set drops to scroll-insensitive, read-only, with a warning.
                if( v == null ){
                    addWarning( "Downgrade resultset to ResultSet.TYPE_SCROLL_INSENSITIVE / ResultSet.CONCUR_READ_ONLY." );
                    return queryVector( (Vector)null );
                }
                return queryVector( v );
            }
            // download resultset and execute as scrollable mode
            Vector v;
            // Scroll-sensitive and forward-only updatable requests take the same row-id and
            // fallback steps, then use result kind 3.
            v = fetchRowIds( connection, sqlText, bindings );
            if( v == null && connection.properties.getProperty( "tables", "false" ).equals( "true" ) ){
                addWarning( "Creating temporary table resultset." );
                return createTempTableResultSet( connection, preparedSql, resultSetType, resultSetConcurrency, bindings );
            }
            if( v == null ){
                addWarning( "Downgrade resultset to ResultSet.TYPE_SCROLL_INSENSITIVE / ResultSet.CONCUR_READ_ONLY." );
                return queryVector( (Vector)null );
            }
            if( resultSetConcurrency == ResultSet.CONCUR_READ_ONLY ){
                return queryVectorMode( v, false );
            }
            // updateable mode.
            return queryVectorMode( v, true );

        } catch( Throwable e ){
            throw OraDriver.exceptionFactory.createConnectionError( connection, e );
        }
    }


    /**
     * {@inheritDoc}
     */
    public int executeUpdate() throws SQLException
    {
        // Same dispatch as execute, but each path returns the update count from state[1] and
        // throws if a result set comes back instead.
        try{
            try{
                if( pendingStreams != null ){
                    connection.closeStreams( pendingStreams );
                }
            } catch( Exception e ){
                // ignore -> start query now!
            }
            // use the simple way and execute the statement and wait for the resultset.
            if( resultSetType == ResultSet.TYPE_FORWARD_ONLY && resultSetConcurrency == ResultSet.CONCUR_READ_ONLY ){
                // updateSimpleCount also builds the generated-key returning query when generated
                // keys were requested.
                return updateSimpleCount();
            }
            // check for the resultset type
            if( resultSetType == ResultSet.TYPE_SCROLL_INSENSITIVE ){
                if( resultSetConcurrency == ResultSet.CONCUR_READ_ONLY ){
                    return updateVector( (Vector)null );
                }
                // For a SELECT the row-id lookup still runs, and updateVector then throws because
                // a result set is returned; other statements take the simple path.
                if( isQuery() ){
                    Vector v;
                    v = fetchRowIds( connection, sqlText, bindings );
                    if( v == null ){
                        addWarning( "Downgrade resultset to ResultSet.TYPE_SCROLL_INSENSITIVE / ResultSet.CONCUR_READ_ONLY." );
                        return updateVector( (Vector)null );
                    }
                    return updateVector( v );
                }
                return updateSimpleCount();
            }
            // download resultset and execute as scrollable mode
            if( isQuery() ){
                Vector v;
                v = fetchRowIds( connection, sqlText, bindings );
                if( v == null ){
                    addWarning( "Downgrade resultset to ResultSet.TYPE_SCROLL_INSENSITIVE / ResultSet.CONCUR_READ_ONLY." );
                    return updateVector( (Vector)null );
                }
                if( resultSetConcurrency == ResultSet.CONCUR_READ_ONLY ){
                    return updateVectorMode( v, false );
                }
                // updateable mode.
                return updateVectorMode( v, true );
            }
            // try update in the database
            return updateSimpleCount();

        } catch( Throwable e ){
            throw OraDriver.exceptionFactory.createConnectionError( connection, e );
        }
    }


    /**
     * {@inheritDoc}
     */
    public void setNull( int parameterIndex, int sqlType ) throws SQLException
    {
        // Picks a typed null setter per JDBC type so the null is bound with the same internal type
        // code a non-null value of that kind would get; types with no case, e.g. JAVA_OBJECT,
        // raise an error naming the type code.
        switch( sqlType ){
            case OraDriver.CURSOR :
                // A cursor out-parameter is bound with the MARKER code and a dummy non-null value;
                // executeStatement later looks for out-parameters with this code and turns their
                // returned cursor bytes into result sets.
                bindings.setParam( parameterIndex - 1, MARKER, new Object(), 0, OraDriver.CURSOR, 0 );
                return;
            case Types.NVARCHAR :
            case Types.LONGVARCHAR :
            case Types.NULL :
            case Types.CHAR :
            case Types.VARCHAR :
            case Types.OTHER :
            case Types.SQLXML :
                // Character and XML types bind a null string; setString skips its LOB check for
                // null.
                setString( parameterIndex, (String)null );
                return;
            case Types.ROWID :
            case Types.LONGVARBINARY :
            case Types.VARBINARY :
            case Types.BINARY :
                // Binary types and ROWID bind a null byte array; setBytes skips its size check for
                // null.
                setBytes( parameterIndex, (byte[])null );
                return;
            case Types.BIT :
            case Types.TINYINT :
            case Types.BIGINT :
            case Types.INTEGER :
            case Types.SMALLINT :
                // Integer types bind null directly with TYPE_NUMBER, the code setLong uses.
                bindings.setParam( parameterIndex - 1, TYPE_NUMBER, (Object)null, 0, 0, 0 );
                return;
            case Types.NUMERIC :
            case Types.DECIMAL :
            case Types.FLOAT :
            case Types.REAL :
            case Types.DOUBLE :
                setBigDecimal( parameterIndex, (BigDecimal)null );
                return;
            case Types.BOOLEAN :
                // BOOLEAN shares the decimal null, while a non-null boolean is bound as the number
                // 1 or 0 through setLong.
                setBigDecimal( parameterIndex, (BigDecimal)null );
                return;
            case Types.DATE :
            case Types.TIME :
            case Types.TIMESTAMP :
                // All three date and time types bind as a null date, whether TIME or TIMESTAMP was
                // asked for.
                setDate( parameterIndex, (Date)null );
                return;
            case Types.ARRAY :
                // ARRAY goes to setArray and REF to setRef, both of which call
                // connection.unsupported.
                setArray( parameterIndex, (Array)null );
                return;
            case Types.BLOB :
                // setBlob with null still sets hasStreams.
                setBlob( parameterIndex, (Blob)null );
                return;
            case Types.CLOB :
            case Types.NCLOB :
                // setClob turns a null into setNull with VARCHAR, i.e. a null string.
                setClob( parameterIndex, (Clob)null );
                return;
            case Types.REF :
                setRef( parameterIndex, (Ref)null );
                return;
            default :
                throw OraDriver.exceptionFactory.createConnectionMessageError( connection, "Unknown or unsupported SQL type. <" + sqlType + ">" );
        }
    }


    /**
     * {@inheritDoc}
     */
    public void setBoolean( int parameterIndex, boolean x ) throws SQLException
    {
        // Booleans become the numbers 1 and 0 under TYPE_NUMBER.
        setLong( parameterIndex, x ? 1 : 0 );
    }


    /**
     * {@inheritDoc}
     */
    public void setByte( int parameterIndex, byte x ) throws SQLException
    {
        // Byte, short and int widen to long and share the TYPE_NUMBER binding.
        setLong( parameterIndex, x );
    }


    /**
     * {@inheritDoc}
     */
    public void setShort( int parameterIndex, short x ) throws SQLException
    {
        setLong( parameterIndex, x );
    }


    /**
     * {@inheritDoc}
     */
    public void setInt( int parameterIndex, int x ) throws SQLException
    {
        setLong( parameterIndex, x );
    }


    /**
     * {@inheritDoc}
     */
    public void setLong( int parameterIndex, long x ) throws SQLException
    {
        // The value is boxed as a Long; setObject binds Byte, Short, Integer and Long wrappers
        // with the same code but without widening.
        bindings.setParam( parameterIndex - 1, TYPE_NUMBER, new Long( x ), 0, 0, 0 );
    }


    /**
     * {@inheritDoc}
     */
    public void setFloat( int parameterIndex, float x ) throws SQLException
    {
        // Floats are bound as their decimal text under TYPE_FLOAT: String.valueOf(0.1f) gives
        // "0.1", whereas widening to double first would give 0.10000000149011612.
        bindings.setParam( parameterIndex - 1, TYPE_FLOAT, String.valueOf( x ), 0, 0, 0 );
    }


    /**
     * {@inheritDoc}
     */
    public void setDouble( int parameterIndex, double x ) throws SQLException
    {
        // Doubles use the same text form, e.g. "1.0E10" for 1e10.
        bindings.setParam( parameterIndex - 1, TYPE_FLOAT, String.valueOf( x ), 0, 0, 0 );
    }


    /**
     * {@inheritDoc}
     */
    public void setBigDecimal( int parameterIndex, BigDecimal x ) throws SQLException
    {
        // Null is bound as it is; setObject also sends BigInteger values here after wrapping them
        // in a BigDecimal.
        bindings.setParam( parameterIndex - 1, TYPE_DECIMAL, x, 0, 0, 0 );
    }


    /**
     * {@inheritDoc}
     */
    public void setString( int parameterIndex, String x ) throws SQLException
    {
        // connection.useLob decides from the plsql flag and the length whether the text must go as
        // a stream; if so it is re-routed as a character stream whose length is the char count.
        // Null strings always bind directly.
        if( x != null && connection.useLob( plsql, x.length() ) ){
            setCharacterStream( parameterIndex, new StringReader( x ), x.length() );
        } else {
            bindings.setParam( parameterIndex - 1, TYPE_STRING, x, 0, 0, 0 );
        }
    }


    /**
     * {@inheritDoc}
     */
    public void setBytes( int parameterIndex, byte[] x ) throws SQLException
    {
        // Arrays above 4000 bytes in plain SQL, or above 32767 bytes in any statement, are sent as
        // a binary stream: 5000 bytes go as a stream in SQL but inline in a PL/SQL block, 40000
        // bytes go as a stream in both.
        if( x != null && ( ( x.length > 4000 && !plsql ) || x.length > 32767 ) ){
            setBinaryStream( parameterIndex, new ByteArrayInputStream( x ), x.length );
            return;
        }
        // Null and short arrays bind inline under TYPE_BYTES.
        bindings.setParam( parameterIndex - 1, TYPE_BYTES, x, 0, 0, 0 );
    }


    /**
     * {@inheritDoc}
     */
    public void setDate( int parameterIndex, Date x ) throws SQLException
    {
        // Date, Time and Timestamp each get their own type code; the calendar overloads below
        // adjust the value before calling these.
        bindings.setParam( parameterIndex - 1, TYPE_DATE, x, 0, 0, 0 );
    }


    /**
     * {@inheritDoc}
     */
    public void setTime( int parameterIndex, Time x ) throws SQLException
    {
        bindings.setParam( parameterIndex - 1, TYPE_TIME, x, 0, 0, 0 );
    }


    /**
     * {@inheritDoc}
     */
    public void setTimestamp( int parameterIndex, Timestamp x ) throws SQLException
    {
        bindings.setParam( parameterIndex - 1, TYPE_TIMESTAMP, x, 0, 0, 0 );
    }


    /**
     * {@inheritDoc}
     */
    public void setAsciiStream( int parameterIndex, InputStream x, int length ) throws SQLException
    {
        // A null stream binds a null string.
        if( x == null ){
            bindings.setParam( parameterIndex - 1, TYPE_STRING, (Object)null, 0, 0, 0 );
            return;
        }
        // A length of -1 means unknown; setStream keeps the stream and that length as given.
        if( length == -1 ){
            bindings.setStream( parameterIndex - 1, TYPE_ASCII_STREAM, x, length, 0, 0 );
            return;
        }
        // check if we can put that into the bind buffer for a LONG column
        if( connection.useLob( plsql, length ) ){
            hasStreams = true;
            // With streamsToLob on, the bytes are read as ISO-8859-1 chars, one char per byte, and
            // wrapped in a Clob of the given length, which setClob then binds.
            if( connection.streamsToLob && x != null ){
                Reader r;
                try{
                    r = new InputStreamReader( x, "ISO8859_1" );
                } catch( Throwable e ){
                    throw OraDriver.exceptionFactory.createConnectionError( connection, e );
                }
                setClob( parameterIndex, OraDriver.exceptionFactory.createClobFromReaderLength( r, length ) );
            } else {
                bindings.setParam( parameterIndex - 1, TYPE_ASCII_STREAM, (Object)x, length, 0, 0 );
            }
        } else {
            // Reads up to length bytes and decodes them as ISO-8859-1, so byte 0xE9 becomes 'é';
            // the stream is consumed at bind time, not at execution.
            byte[] b = new byte[length];
            String v;
            try{
                x.readNBytes( b, 0, b.length );
                v = new String( b, "ISO8859_1" );
            } catch( Throwable e ){
                throw OraDriver.exceptionFactory.createConnectionError( connection, e );
            }
            bindings.setParam( parameterIndex - 1, TYPE_STRING, v, 0, 0, 0 );
        }
    }


    /**
     * {@inheritDoc}
     */
    public void setUnicodeStream( int parameterIndex, InputStream x, int length ) throws SQLException
    {
        // hasStreams is set before the size check, so even a short stream marks the statement.
        hasStreams = true;
        // check if we can put that into the bind buffer for a LONG column
        if( connection.useLob( plsql, length ) ){
            if( connection.streamsToLob && x != null ){
                Reader r;
                try{
                    // length counts characters and each character takes two bytes of the stream,
                    // so a length of 3 reads 6 bytes.
                    byte[] bb = new byte[length * 2];
                    x.readNBytes( bb, 0, bb.length );
                    char[] c = new char[length];
                    // big endian: high byte first
                    for( int i = 0; i < c.length; i++ ){
                        // Two bytes form one char with the first as the high byte: 0x00 0x41 gives
                        // 'A', 0x20 0xAC gives '€'.
                        c[i] = (char)( ( bb[i * 2 + 1] & 255 ) + ( ( bb[i * 2] & 255 ) << 8 ) );
                    }
                    r = new CharArrayReader( c );
                } catch( Throwable e ){
                    throw OraDriver.exceptionFactory.createConnectionError( connection, e );
                }
                setClob( parameterIndex, OraDriver.exceptionFactory.createClobFromReaderLength( r, length ) );
            } else {
                bindings.setParam( parameterIndex - 1, TYPE_UNICODE_STREAM, (Object)x, length, 0, 0 );
            }
        } else {
            // Short unicode streams are bound under the string type code with the stream itself as
            // value and the given length.
            bindings.setParam( parameterIndex - 1, TYPE_STRING, (Object)x, length, 0, 0 );
        }
    }


    /**
     * {@inheritDoc}
     */
    public void setBinaryStream( int parameterIndex, InputStream x, int length ) throws SQLException
    {
        // Every failure, including those of the Blob conversion, is passed to
        // createConnectionError.
        try{
            if( x == null ){
                bindings.setParam( parameterIndex - 1, TYPE_BINARY_STREAM, (Object)null, 0, 0, 0 );
                return;
            }
            // Unknown length (-1) binds through setStream without the LOB conversion.
            if( length == -1 ){
                bindings.setStream( parameterIndex - 1, TYPE_BINARY_STREAM, x, length, 0, 0 );
                return;
            }
            hasStreams = true;
            // Unlike the ascii and character streams, no useLob size check is made: any stream of
            // known length either becomes a Blob of that length or is bound as a stream parameter.
            if( connection.streamsToLob && x != null ){
                setBlob( parameterIndex, OraDriver.exceptionFactory.createBlobFromStream( x, length ) );
            } else {
                bindings.setParam( parameterIndex - 1, TYPE_BINARY_STREAM, (Object)x, length, 0, 0 );
            }
        } catch( Throwable e ){
            throw OraDriver.exceptionFactory.createConnectionError( connection, e );
        }
    }


    /**
     * {@inheritDoc}
     */
    public void clearParameters()
    {
        // Resets the bound parameters through ParamParser.initParams.
        bindings.initParams();

    }


    /**
     * {@inheritDoc}
     */
    public void setObject( int parameterIndex, Object x, int targetSqlType, int scale ) throws SQLException
    {
        try{
            // A null value is delegated to setNull so it gets the type code of targetSqlType;
            // target types setNull does not know fail there.
            if( x == null ){
                setNull( parameterIndex, targetSqlType );
                return;
            }

            // check the target type
            switch( targetSqlType ){
                // BIT: numeric strings are compared with zero, so "0" is false and "5" is true;
                // other strings go to Boolean, which is true only for "true" in any letter case,
                // so "yes" is false. Numbers use intValue, so 0.5 counts as false.
                case Types.BIT :
                    if( x instanceof String ){
                        try{
                            x = Integer.parseInt( (String)x ) == 0 ? Boolean.FALSE : Boolean.TRUE;
                        } catch( Exception e ){
                            x = new Boolean( (String)x );
                        }
                    } else if( x instanceof Number ){
                        x = ((Number)x).intValue() == 0 ? Boolean.FALSE : Boolean.TRUE;
                    }
                    // Only a Boolean at this point is bound; other objects, such as a Date, fall
                    // through to the not-supported error.
                    if( x instanceof Boolean ){
                        setBoolean( parameterIndex, ((Boolean)x).booleanValue() );
                        return;
                    }
                    break;
                case Types.DECIMAL :
                case Types.NUMERIC :
                case Types.DOUBLE :
                case Types.FLOAT :
                case Types.REAL :
                case Types.BIGINT :
                case Types.INTEGER :
                case Types.SMALLINT :
                case Types.TINYINT :// cast to number
                    // Numbers keep their own class: integer targets bind the Number under
                    // TYPE_NUMBER, decimal targets bind a BigDecimal as TYPE_DECIMAL and any other
                    // Number as its text, and floating targets always bind the text. The scale is
                    // passed along in each case.
                    if( x instanceof Number ){
                        switch( targetSqlType ){
                            case Types.BIGINT :
                            case Types.INTEGER :
                            case Types.SMALLINT :
                            case Types.TINYINT :
                                bindings.setParam( parameterIndex - 1, TYPE_NUMBER, x, 0, 0, scale );
                                return;
                            case Types.DECIMAL :
                            case Types.NUMERIC :
                                if( x instanceof BigDecimal ){
                                    bindings.setParam( parameterIndex - 1, TYPE_DECIMAL, x, 0, 0, scale );
                                } else {
                                    bindings.setParam( parameterIndex - 1, TYPE_FLOAT, x.toString(), 0, 0, scale );
                                }
                                return;
                            case Types.FLOAT :
                            case Types.DOUBLE :
                            case Types.REAL :
                                bindings.setParam( parameterIndex - 1, TYPE_FLOAT, x.toString(), 0, 0, scale );
                                return;
                        }
                    }
                    // A string under a numeric target is bound unparsed as TYPE_FLOAT text, so
                    // "12.50" reaches the server as written.
                    if( x instanceof String ){
                        bindings.setParam( parameterIndex - 1, TYPE_FLOAT, x, 0, 0, scale );
                        return;
                    }
                    // Booleans become 1 or 0 through setBoolean.
                    if( x instanceof Boolean ){
                        setBoolean( parameterIndex, ((Boolean)x).booleanValue() );
                        return;
                    }
                    break;
                case Types.VARBINARY : // cast to bytearray
                case Types.LONGVARBINARY : // cast to inputstream
                case Types.BINARY :
                    // The length taken for an InputStream is whatever available() reports at this
                    // moment.
                    if( x instanceof InputStream ){
                        setBinaryStream( parameterIndex, (InputStream)x, ((InputStream)x).available() );
                        return;
                    }
                    if( x instanceof byte[] ){
                        // LONGVARBINARY always binds a byte array as a binary stream; the other
                        // binary targets go through setBytes and its size limits.
                        if( targetSqlType == Types.LONGVARBINARY ){
                            setBinaryStream( parameterIndex, new ByteArrayInputStream( (byte[])x ), ((byte[])x).length );
                            return;
                        }
                        setBytes( parameterIndex, (byte[])x );
                        return;
                    }
                    // Other objects use the bytes of their toString() in the platform's default
                    // charset.
                    setBytes( parameterIndex, x.toString().getBytes() );
                    return;
                case Types.LONGVARCHAR :
                case Types.CHAR :
                case Types.VARCHAR :// cast to string or inputstream
                    // Character targets treat an InputStream as ASCII text with the available()
                    // length; anything else binds its toString().
                    if( x instanceof InputStream ){
                        setAsciiStream( parameterIndex, (InputStream)x, ((InputStream)x).available() );
                        return;
                    }
                    setString( parameterIndex, x.toString() );
                    return;
                case Types.DATE :
                case Types.TIMESTAMP :
                case Types.TIME :// cast to timestamp
                    // Order matters: a java.sql.Date binds as a date even for a TIME or TIMESTAMP
                    // target. A Timestamp, being a java.util.Date but neither a java.sql.Date nor
                    // a Time, binds as a date for DATE, as a time for TIME and as a timestamp for
                    // TIMESTAMP.
                    if( x instanceof Date ){
                        bindings.setParam( parameterIndex - 1, TYPE_DATE, x, 0, 0, 0 );
                        return;
                    }
                    if( x instanceof java.util.Date && targetSqlType == Types.DATE ){
                        bindings.setParam( parameterIndex - 1, TYPE_DATE, x, 0, 0, 0 );
                        return;
                    }
                    if( x instanceof Time ){
                        bindings.setParam( parameterIndex - 1, TYPE_TIME, x, 0, 0, 0 );
                        return;
                    }
                    if( x instanceof java.util.Date && targetSqlType == Types.TIME ){
                        bindings.setParam( parameterIndex - 1, TYPE_TIME, x, 0, 0, 0 );
                        return;
                    }
                    if( x instanceof java.util.Date ){
                        bindings.setParam( parameterIndex - 1, TYPE_TIMESTAMP, x, 0, 0, 0 );
                        return;
                    }
                    // Strings are parsed in the JDBC escape formats yyyy-[m]m-[d]d, hh:mm:ss and
                    // yyyy-[m]m-[d]d hh:mm:ss[.f...]; other text makes valueOf throw
                    // IllegalArgumentException, which the outer catch wraps.
                    if( x instanceof String ){
                        switch( targetSqlType ){
                            case Types.DATE :
                                setDate( parameterIndex, Date.valueOf( (String)x ) );
                                return;
                            case Types.TIME :
                                setTime( parameterIndex, Time.valueOf( (String)x ) );
                                return;
                            case Types.TIMESTAMP :
                                setTimestamp( parameterIndex, Timestamp.valueOf( (String)x ) );
                                return;
                        }
                    }
                    break;
                // JAVA_OBJECT values are written with Java serialization and bound as bytes, so a
                // large object may become a binary stream in setBytes; an object that is not
                // Serializable makes writeObject throw NotSerializableException.
                case Types.JAVA_OBJECT :// serialize to bytes
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    ObjectOutputStream oos = new ObjectOutputStream( bos );
                    oos.writeObject( x );
                    setBytes( parameterIndex, bos.toByteArray() );
                    return;
                case Types.CLOB :
                    // Byte arrays, char arrays, strings and input streams are turned into Clob
                    // objects by the factory; any other non-Clob object is tried through its
                    // toString(), and if that throws, the value stays as it is and ends in the
                    // not-supported error.
                    if( x instanceof byte[] ){
                        x = OraDriver.exceptionFactory.createClobFromBytes( (byte[])x );
                    } else if( x instanceof char[] ){
                        x = OraDriver.exceptionFactory.createClobFromChars( (char[])x );
                    } else if( x instanceof String ){
                        x = OraDriver.exceptionFactory.createClobFromString( (String)x );
                    } else if( x instanceof InputStream ){
                        x = OraDriver.exceptionFactory.createClobFromStream( (InputStream)x );
                    } else if( !( x instanceof Clob ) ){
                        try{
                            x = OraDriver.exceptionFactory.createClobFromString( x.toString() );
                        } catch( Throwable e ){
                            // accept only Clob
                        }
                    }
                    if( x instanceof Clob ){
                        setClob( parameterIndex, (Clob)x );
                        return;
                    }
                    break;
                case Types.BLOB : // cast to inputstream
                    // For an InputStream the scale argument is passed as the stream length;
                    // through the three-argument setObject that is -1.
                    if( x instanceof byte[] ){
                        x = OraDriver.exceptionFactory.createBlobFromBytes( (byte[])x );
                    } else if( x instanceof String ){
                        x = OraDriver.exceptionFactory.createBlobFromString( (String)x );
                    } else if( x instanceof InputStream ){
                        x = OraDriver.exceptionFactory.createBlobFromStream( (InputStream)x, scale );
                    }
                    // Objects that are neither converted nor already a Blob fall through to the
                    // not-supported error.
                    if( x instanceof Blob ){
                        setBlob( parameterIndex, (Blob)x );
                        return;
                    }
                    break;
                default :
                    // The error carries SQL state IM001 and a message such as "Not supported type
                    // with setObject(2,java.util.Date,-7)" for a Date under BIT; the outer catch
                    // passes it on to createConnectionError.
                    break;
            }
            // all other are not implemented
            throw OraDriver.exceptionFactory.createErrorWithState( new StringBuffer( "Not supported type with setObject(" ).append(
                    parameterIndex ).append( ',' ).append( x.getClass().getName() ).append( ',' )
                    .append( targetSqlType ).append( ')' ).toString(), "IM001" );

        } catch( Throwable e ){
            throw OraDriver.exceptionFactory.createConnectionError( connection, e );
        }
    }


    /**
     * {@inheritDoc}
     */
    public void setObject( int parameterIndex, Object x, int targetSqlType ) throws SQLException
    {
        // The scale comes from a BigDecimal value, e.g. 2 for 1.25, and is -1 for any other
        // object.
        setObject( parameterIndex, x, targetSqlType, x instanceof BigDecimal ? ( (BigDecimal)x ).scale() : -1 );
    }


    /**
     * {@inheritDoc}
     */
    public void setObject( int parameterIndex, Object x ) throws SQLException
    {
        // The branch is chosen by runtime class; a Timestamp fails the java.sql.Date and Time
        // tests and reaches its own branch. Null binds as a null string.
        try{
            if( x == null ){
                setString( parameterIndex, null );
            } else if( x instanceof String ){
                setString( parameterIndex, (String)x );
            } else if( x instanceof byte[] ){
                setBytes( parameterIndex, (byte[])x );
            } else if( x instanceof Byte || x instanceof Short || x instanceof Integer || x instanceof Long ){
                // Integral wrappers bind unwidened under TYPE_NUMBER; floating wrappers bind their
                // text under TYPE_FLOAT, e.g. 2.5f becomes "2.5".
                bindings.setParam( parameterIndex - 1, TYPE_NUMBER, x, 0, 0, 0 );
            } else if( x instanceof Boolean ){
                setBoolean( parameterIndex, ((Boolean)x).booleanValue() );
            } else if( x instanceof Float || x instanceof Double ){
                bindings.setParam( parameterIndex - 1, TYPE_FLOAT, x.toString(), 0, 0, 0 );
            } else if( x instanceof BigDecimal ){
                setBigDecimal( parameterIndex, (BigDecimal)x );
            } else if( x instanceof BigInteger ){
                // A BigInteger becomes a BigDecimal with scale 0.
                setBigDecimal( parameterIndex, new BigDecimal( (BigInteger)x ) );
            } else if( x instanceof Date ){
                setDate( parameterIndex, (Date)x );
            } else if( x instanceof Time ){
                setTime( parameterIndex, (Time)x );
            } else if( x instanceof Timestamp ){
                setTimestamp( parameterIndex, (Timestamp)x );
            } else if( x instanceof InputStream ){
                // Streams are treated as binary data with the available() length.
                setBinaryStream( parameterIndex, (InputStream)x, ((InputStream)x).available() );
            } else if( x instanceof Blob ){
                setBlob( parameterIndex, (Blob)x );
            } else if( x instanceof Clob ){
                setClob( parameterIndex, (Clob)x );
            } else {
                // Other classes, such as Character or java.util.Date, are rejected with their
                // class name in the message.
                throw OraDriver.exceptionFactory.createConnectionMessageError( connection, "Unsupported object. <"
                        + x.getClass().getName() + ">" );
            }
        } catch( Throwable e ){
            throw OraDriver.exceptionFactory.createConnectionError( connection, e );
        }
    }


    /**
     * {@inheritDoc}
     */
    public void addBatch() throws SQLException
    {
        // Adds to the ParamParser's batch, whose rows executeBatch counts with getBatchCount and
        // sends in one request.
        bindings.addBatch();
    }


    /**
     * {@inheritDoc}
     */
    public void setCharacterStream( int parameterIndex, Reader reader, int length ) throws SQLException
    {
        // Null readers bind a null string.
        if( reader == null ){
            bindings.setParam( parameterIndex - 1, TYPE_STRING, (Object)null, 0, 0, 0 );
            return;
        }
        // Any negative length, not only -1, means unknown and goes through setReader.
        if( length < 0 ){
            bindings.setReader( parameterIndex - 1, TYPE_CHAR_STREAM, reader, length, 0, 0 );
            return;
        }
        // hasStreams is set for every reader of known length, including short ones bound as
        // strings below, so clearLobFlags flags the reader after execution.
        hasStreams = true;
        if( connection.useLob( plsql, length ) ){
            // When useLob accepts the length and streamsToLob is on, the reader becomes a Clob of
            // that length; otherwise the reader itself stays the parameter value, under the
            // character stream code or, for short lengths, the string code.
            if( connection.streamsToLob && reader != null ){
                setClob( parameterIndex, OraDriver.exceptionFactory.createClobFromReaderLength( reader, length ) );
            } else {
                bindings.setParam( parameterIndex - 1, TYPE_CHAR_STREAM, (Object)reader, length, 0, 0 );
            }
        } else {
            bindings.setParam( parameterIndex - 1, TYPE_STRING, (Object)reader, length, 0, 0 );
        }
    }


    /**
     * {@inheritDoc}
     */
    public void setRef( int parameterIndex, Ref x ) throws SQLException
    {
        connection.unsupported( "setRef( int, Ref )" );
    }


    /**
     * {@inheritDoc}
     */
    public void setBlob( int parameterIndex, Blob x ) throws SQLException
    {
        // Every Blob, null included, marks the statement as having streams; Types.BLOB goes into
        // the fourth argument.
        hasStreams = true;
        bindings.setParam( parameterIndex - 1, TYPE_BLOB, x, 0, Types.BLOB, 0 );
    }


    /**
     * {@inheritDoc}
     */
    public void setClob( int parameterIndex, Clob x ) throws SQLException
    {
        if( x == null ){
            setNull( parameterIndex, Types.VARCHAR );
            return;
        }
        // if this is not a stored procedure we can convert a Clob to a String when
        // we not convert Strings to Clobs
        if( plsql || connection.useLob( plsql, (int)x.length() ) ){
            hasStreams = true;
            bindings.setParam( parameterIndex - 1, TYPE_CLOB, x, 0, Types.CLOB, 0 );
        } else {
            String stringValue = x.getSubString( 1, (int)x.length() );
            setString( parameterIndex, stringValue );
        }
    }


    /**
     * {@inheritDoc}
     */
    public void setArray( int parameterIndex, Array x ) throws SQLException
    {
        connection.unsupported( "setArray( int, Array )" );
    }


    /**
     * {@inheritDoc}
     */
    public ResultSetMetaData getMetaData() throws SQLException
    {
        try{
            // The metadata comes from preparing the SQL with the current bindings without running
            // it; the CachedStatement is released in the finally block even when building the
            // metadata fails, and a missing column buffer gives null.
            CachedStatement st = CachedStatement.open( connection, preparedSql, bindings );
            try{
                ColumnBuffer columnBuffer = st.getColumnBuffer();
                ColumnMetaData metaData = columnBuffer == null
                        ? null
                        : OraDriver.exceptionFactory.createTransactionHandle( connection, columnBuffer );
                return metaData;
            } finally{
                st.release();
            }
        } catch( Throwable e ){
            throw OraDriver.exceptionFactory.createConnectionError( connection, e );
        }
    }


    /**
     * {@inheritDoc}
     */
    public void setDate( int parameterIndex, Date x, Calendar cal ) throws SQLException
    {
        // Without a calendar, or for a null date, the plain setter is used.
        if( cal == null || x == null ){
            setDate( parameterIndex, x );
        } else {
            // The date is copied first so the caller's object is not changed; its time is then
            // reduced by OraDriver.getTimezoneOffsetDiff for the calendar.
            x = new Date( x.getTime() );
            x.setTime( x.getTime() - OraDriver.getTimezoneOffsetDiff( x, cal ) );
            setDate( parameterIndex, x );
        }
    }


    /**
     * {@inheritDoc}
     */
    public void setTime( int parameterIndex, Time x, Calendar cal ) throws SQLException
    {
        if( cal == null || x == null ){
            setTime( parameterIndex, x );
        } else {
            // Same copy-then-shift as the calendar setDate.
            x = new Time( x.getTime() );
            x.setTime( x.getTime() - OraDriver.getTimezoneOffsetDiff( x, cal ) );
            setTime( parameterIndex, x );
        }
    }


    /**
     * {@inheritDoc}
     */
    public void setTimestamp( int parameterIndex, Timestamp x, Calendar cal ) throws SQLException
    {
        if( cal == null || x == null ){
            setTimestamp( parameterIndex, x );
        } else {
            // A new Calendar in the given zone is used so the caller's calendar is not changed.
            // Milliseconds come from the nanos, e.g. 123456789 ns gives 123 ms, and the Calendar
            // itself is bound as the timestamp value.
            cal = Calendar.getInstance( cal.getTimeZone() );
            cal.setTime( x );
            cal.set( Calendar.MILLISECOND, x.getNanos() / 1000000 );
            bindings.setParam( parameterIndex - 1, TYPE_TIMESTAMP, cal, 0, 0, 0 );
        }
    }


    /**
     * {@inheritDoc}
     */
    public void setNull( int parameterIndex, int sqlType, String typeName ) throws SQLException
    {
        // The type name is ignored.
        setNull( parameterIndex, sqlType );
    }


    /**
     * {@inheritDoc}
     */
    public void clearBatch()
    {
        // executeBatch also calls this when it finishes, whatever the outcome.
        bindings.clearBatch();
    }


    /**
     * {@inheritDoc}
     */
    public int[] executeBatch()
    {
        try{
            // The result array is sized before execution, so an empty batch returns a zero-length
            // array without a request to the server.
            int[] result = new int[bindings.getBatchCount()];
            int[] state;
            try{
                if( bindings.getBatchCount() == 0 ){
                    return result;
                }
                // All batch rows go out in one executeStatement call with result kind 1 and no
                // keys.
                state = executeStatement( true, 1, null, false );
            } catch( BatchUpdateException e ){
                int[] r = e.getUpdateCounts();
                for( int i = 0; i < r.length; i++ ){
                    r[i] = SUCCESS_NO_INFO;
                }
                throw e;
            } catch( SQLException e ){
                // A plain SQLException is wrapped in a BatchUpdateException with the same message,
                // SQL state and vendor code and an empty count array.
                throw new BatchUpdateException( e.getMessage(), e.getSQLState(), e.getErrorCode(),
                        new int[0] );
            } catch( Throwable e ){
                // Other failures are logged through the driver and wrapped with an empty count
                // array.
                connection.driver.logException( e );
                throw new BatchUpdateException( "[OraDriver] Prepared batch statement fails.(" + e.getMessage()
                        + ')', new int[0] );
            } finally{
                // The batch is cleared whether or not the execution succeeded, so a failed batch
                // must be added again before a retry.
                bindings.clearBatch();
            }
            // A batch that produces a result set resets the result state and fails, as only counts
            // are accepted from a batch.
            if( state[0] == 3 ){
                resultSets.removeAllElements();
                hasResultSet = false;
                resultIndex = -1;
                updateCount = 0;
                throw new BatchUpdateException(
                        "[OraDriver] Prepared batch statement attempts to return a resultset.", new int[0] );
            }
            // No row count per batch entry is reported: each entry gets SUCCESS_NO_INFO (-2).
            for( int i = 0; i < result.length; i++ ){
                result[i] = SUCCESS_NO_INFO;
            }
            return result;
        } catch( Throwable error ){
            // rethrow lets the checked BatchUpdateException leave this method, which declares no
            // exceptions.
            throw rethrow( error );
        }

    }


    /**
     * Executes the statement for a scrollable result set.
     * 
     * @param set the key columns of the result set, or <code>null</code>
     */
    private boolean executeVector( Vector set ) throws IOException, SQLException
    {
        // Result kind 2; true when state[0] is 3, i.e. a result set was produced.
        int[] state = executeStatement( false, 2, set, false );
        if( state[0] == 3 ){
            return true;
        }
        return false;
    }


    /**
     * Executes the query for a scrollable result set.
     * 
     * @param set the key columns of the result set, or <code>null</code>
     */
    private ResultSet queryVector( Vector set ) throws IOException, SQLException
    {
        // executeStatement sets resultIndex to 0 when it produced a result set, so this returns
        // the first one.
        executeStatement( false, 2, set, false );
        if( !hasResultSet ){
            throw OraDriver.exceptionFactory.createConnectionMessageError( connection,
                    "Statement does not return a resultset as expected." );
        }
        return (ResultSet)resultSets.elementAt( resultIndex );
    }


    /**
     * Executes the update for a scrollable result set.
     * 
     * @param set the key columns of the result set, or <code>null</code>
     */
    private int updateVector( Vector set ) throws IOException, SQLException
    {
        // Kind 2 with the update count from state[1]; a result set here is an error.
        int[] state = executeStatement( false, 2, set, false );
        if( state[0] == 3 ){
            throw OraDriver.exceptionFactory.createConnectionMessageError( connection,
                    "Statement returns a resultset where an update count is expected." );
        }
        return state[1];
    }


    /**
     * Executes the statement for a scrollable, possibly updatable result set.
     * 
     * @param set the key columns of the result set
     * @param update <code>true</code> for an updatable result set
     */
    private boolean executeVectorMode( Vector set, boolean update ) throws IOException, SQLException
    {
        // Kind 3 hands the key vector and the updatable flag to executeCallStatement inside
        // executeStatement.
        int[] state = executeStatement( false, 3, set, update );
        if( state[0] == 3 ){
            return true;
        }
        return false;
    }


    /**
     * Executes the query for a scrollable, possibly updatable result set.
     * 
     * @param set the key columns of the result set
     * @param update <code>true</code> for an updatable result set
     */
    private ResultSet queryVectorMode( Vector set, boolean update ) throws IOException, SQLException
    {
        // Kind 3 query; fails when no result set was produced.
        executeStatement( false, 3, set, update );
        if( !hasResultSet ){
            throw OraDriver.exceptionFactory.createConnectionMessageError( connection,
                    "Statement does not return a resultset as expected." );
        }
        return (ResultSet)resultSets.elementAt( resultIndex );
    }


    /**
     * Executes the update for a scrollable, possibly updatable result set.
     * 
     * @param set the key columns of the result set
     * @param update <code>true</code> for an updatable result set
     */
    private int updateVectorMode( Vector set, boolean update ) throws IOException, SQLException
    {
        // Kind 3 with the update count from state[1]; a result set here is an error.
        int[] state = executeStatement( false, 3, set, update );
        if( state[0] == 3 ){
            throw OraDriver.exceptionFactory.createConnectionMessageError( connection,
                    "Statement returns a resultset where an update count is expected." );
        }
        return state[1];
    }


    /**
     * {@inheritDoc}
     */
    public void setURL( int parameterIndex, URL x ) throws SQLException
    {
        connection.unsupported( "setUrl( int, URL )" );
    }


    /**
     * {@inheritDoc}
     */
    public ParameterMetaData getParameterMetaData()
    {
        // The ParamParser itself serves as the parameter metadata.
        return bindings;
    }

    /**
     * Creates a prepared statement for the given SQL.
     */
    OraPreparedStatement2( OraConnection connection, String sql ) throws SQLException
    {
        super( connection );
        // Leading and trailing whitespace is removed, which isQuery relies on when it looks for
        // SELECT at position 0; null or blank SQL fails at once.
        sql = sql == null ? null : sql.trim();
        if( sql == null || sql.length() == 0 ){
            throw OraDriver.exceptionFactory.createConnectionMessageError( this.connection, "SQL string is null or have length 0." );
        }
        this.sqlText = sql;
        // The connection's nativeSQL form is what the ParamParser parses; an empty result is
        // rejected.
        nativeSql = this.connection.nativeSQL( sqlText );
        if( nativeSql == null || nativeSql.length() == 0 ){
            throw OraDriver.exceptionFactory.createConnectionMessageError( this.connection, "Native SQL string is null or have length 0." );
        }
        // createPlainStatement builds the ParamParser from the native SQL; its getSql() is the
        // text actually sent, and it must not be empty.
        bindings = OraDriver.exceptionFactory.createPlainStatement( connection, nativeSql );
        preparedSql = bindings.getSql();
        if( preparedSql == null || preparedSql.length() == 0 ){
            throw OraDriver.exceptionFactory.createConnectionMessageError( this.connection, "Prepared SQL string is null or have length 0." );
        }
        // The statement counts as PL/SQL when OraConnection.indexOf finds "begin" in the prepared
        // SQL; the flag feeds the useLob and setBytes size decisions and setClob.
        plsql = OraConnection.indexOf( preparedSql, "begin" ) >= 0;
    }


    /**
     * Executes the statement and returns <code>true</code> if it produced a result set.
     */
    private boolean updateSimple() throws IOException, SQLException
    {
        // A returning query for generated keys is built unless paramMode is 1 and neither
        // paramNames nor paramTypes is set.
        generatedKeyColumn = paramMode != 1 || paramNames != null || paramTypes != null
                ? buildReturningQuery( sqlText, paramNames )
                : null;
        int[] state = executeStatement( false, 1, null, false );
        // After the run, stream parameters get FLAG_LOB and hasStreams is reset.
        clearLobFlags();
        if( state[0] == 3 ){
            return true;
        }
        return false;
    }


    /**
     * Executes a query and returns its result set.
     */
    private ResultSet querySimple() throws IOException, SQLException
    {
        // The query path does no generated-key handling.
        executeStatement( false, 1, null, false );
        clearLobFlags();
        if( !hasResultSet ){
            throw OraDriver.exceptionFactory.createConnectionMessageError( connection,
                    "Statement does not return a resultset as expected." );
        }
        return (ResultSet)resultSets.elementAt( resultIndex );
    }


    /**
     * Executes a DML statement and returns an update count.
     */
    private int updateSimpleCount() throws IOException, SQLException
    {
        generatedKeyColumn = paramMode != 1 || paramNames != null || paramTypes != null
                ? buildReturningQuery( sqlText, paramNames )
                : null;
        int[] state = executeStatement( false, 1, null, false );
        clearLobFlags();
        if( state[0] == 3 ){
            throw OraDriver.exceptionFactory.createConnectionMessageError( connection,
                    "Statement returns a resultset where an update count is expected." );
        }
        return state[1];
    }


    /**
     * Marks the stream parameters with the LOB flag after a statement with streams was executed.
     */
    private void clearLobFlags()
    {
        // Runs only after an execution that bound streams; parameters are visited only when the
        // ParamParser has a non-empty params array.
        if( hasStreams ){
            hasStreams = false;
            if( bindings != null && bindings.params != null && bindings.params.length > 0 ){
                for( int i = 0; i < bindings.params.length; i++ ){
                    Object x = bindings.params[i].value;
                    // Only values still held as InputStream or Reader get the flag; Blob and Clob
                    // values, and those converted by prepareLobs, keep their type code.
                    if( x instanceof InputStream || x instanceof Reader ){
                        bindings.params[i].type |= FLAG_LOB;
                    }
                }
            }
        }
    }


    /**
     * Converts those bindings that are LOB or REF parameters to LOB objects of the connection.
     *
     * @param params the parameter stack or the batch array to prepare
     */
    private void prepareLobs( Param[] params ) throws IOException, SQLException
    {
        // Only BLOB, CLOB and REF codes are converted; a value already of class LobValue is left
        // alone, so re-executing does not convert it twice.
        for( int i = 0; i < params.length; i++ ){
            Param binding = params[i];
            int type = binding.type;
            if( type == TYPE_BLOB || type == TYPE_CLOB || type == TYPE_REF ){
                Object param = binding.value;
                if( param != null && !( param instanceof LobValue ) ){
                    // The vector is created on the first conversion.
                    if( pendingStreams == null ){
                        pendingStreams = new Vector();
                    }
                    // convertValue replaces the user's object with the connection's LOB value in
                    // the binding itself; the new object is kept in pendingStreams so the next
                    // execute or close closes it.
                    binding.value = connection.convertValue( param );
                    // remember this stream
                    pendingStreams.addElement( binding.value );
                }
            }
        }
    }


    /**
     * Executes a batch statement or a statement with the given parameters.
     *
     * @param batch <code>true</code> if it is executed in batch mode.
     * @param resultKind defines the returning resultset class
     * @param key if not <code>null</code> the key columns for a scrollable resultset.
     * @param updateable if <code>true</code> the resultset will be opened for updates.
     * @return the result presented as an int array: <br>
     *         0 - int: the result kind (3 = resultset) <br>
     *         1 - int: the affected row count <br>
     * @throws SQLException if a database error occurs
     * @throws IOException if an communication error occurs
     */
    private int[] executeStatement( boolean batch, int resultKind, Vector key, boolean updateable )
            throws IOException, SQLException
    {
        // Fails if the statement is closed; all result sets of the previous run are then closed
        // before new ones are added.
        checkOpen();
        // close all resultsets from the last execution.
        int len = resultSets.size();
        for( int i = 0; i < len; i++ ){
            ((ResultSet)resultSets.elementAt( i )).close();
        }
        resultSets.removeAllElements();
        // Whether stream parameters are present decides, on each run, if LOB content must be
        // written after the statement.
        hasReturning = bindings.hasStreamParams( batch );
        // Setup runs only while no returning SQL exists. Servers with major version 6 or higher
        // get the LOBs converted up front, for every batch row or the single parameter row, and
        // need no post-processing; older servers get a returning-rowid form built once and kept.
        if( returningSql == null && hasReturning ){
            if( connection.serverMajor >= 6 ){
                if( batch ){
                    for( int i = 0; batch && i < bindings.getBatchCount(); i++ ){
                        prepareLobs( bindings.getBatch( i ) );
                    }
                } else {
                    prepareLobs( bindings.params );
                }
                hasReturning = false;
            } else if( OraConnection.indexOf( nativeSql, "begin" ) < 0 ){
                // Plain DML is wrapped in an anonymous block, e.g. "insert into t(a,b)
                // values(?,?)" becomes "begin insert into t(a,b) values(?,?) returning rowid into
                // ?; end;", which adds one parameter.
                returningSql = new StringBuffer( "begin " ).append( nativeSql ).append( " returning rowid into ?; end;" ).toString();
                returningBindings = OraDriver.exceptionFactory.createPlainStatement( connection, returningSql );
                returningNative = returningBindings.getSql();
                // That added parameter is the last one and is registered as a VARCHAR
                // out-parameter that receives the row id.
                returningBindings.registerOutParam( returningBindings.paramCount - 1, TYPE_STRING, Types.VARCHAR, NumberConverter.NATURAL_SCALE );
            } else {
                // SQL that already contains "begin" is used unchanged, with the statement's own
                // bindings.
                returningSql = sqlText;
                returningNative = nativeSql;
                returningBindings = bindings;
            }
        }
        if( hasReturning ){
            // The user's values are copied into the front of the returning bindings so the
            // trailing rowid out-parameter keeps its slot; the batch rows are shared by reference.
            System.arraycopy( bindings.params, 0, returningBindings.params, 0, bindings.params.length );
            returningBindings.batches = bindings.batches;
        }
        if( connection.driver.isLoggingEnabled() ){
            connection.driver.logMessage( connection, sqlText );
            // Logs both the original text and the text actually sent.
            connection.driver.logMessage( connection, !hasReturning ? preparedSql : returningNative );
        }
        // The cached statement matches the SQL and bindings that will be sent.
        CachedStatement st = !hasReturning
                ? CachedStatement.open( connection, preparedSql, bindings )
                : CachedStatement.open( connection, returningNative, returningBindings );
        // Cleared so a value from an earlier run is never reported for this one.
        generatedKeyValue = null;
        String rowId;
        Object[] outValues = new Object[1];
        int[] state;
        try{
            // executeRequest returns the state pair described above and places the out-parameter
            // array in outValues[0].
            state = connection.executeRequest( st.getCommand(), st.getBindData(), !hasReturning ? bindings : returningBindings, batch, outValues, this );
        } catch( SQLException se ){
            // release the statement after a failed execution
            try{
                // On a SQLException the cached statement is released first; an error from the
                // release is dropped so the original exception surfaces.
                st.release();
            } catch( Throwable t ){
                //ignore
            }
            throw se;
        }
        outputs = (Object[])outValues[0];
        // A result set was produced: the cached statement is detached so it is not released here,
        // and is handed to the result set that the factory method chosen by resultKind builds.
        if( state[0] == 3 ){
            ColumnBuffer columnBuffer = st.getColumnBuffer();
            st.detach();
            switch( resultKind ){
                case 1 :
                    resultSets.addElement( OraDriver.exceptionFactory.createResultSet( this, columnBuffer, st ) );
                    break;
                case 2 :
                    if( key == null ){
                        resultSets.addElement( OraDriver.exceptionFactory.executeQuery( this, columnBuffer, st ) );
                    } else {
                        resultSets.addElement( OraDriver.exceptionFactory.executeStatement( this, columnBuffer, st, key, preparedSql ) );
                    }
                    break;
                case 3 :
                    resultSets.addElement( OraDriver.exceptionFactory.executeCallStatement( this, columnBuffer, st, key, preparedSql, updateable, bindings ) );
                    break;
                default :
                    throw OraDriver.exceptionFactory.createConnectionMessageError( connection,
                            "Unknown resultset class. <" + resultKind + ">" );
            }
            // The new result set becomes the current one and no update count is reported.
            hasResultSet = true;
            resultIndex = 0;
            updateCount = 0;
        } else {
            // No result set: the cached statement is released at once.
            st.release();
            // cursors returned by stored procedures
            if( state[0] == 47 ){
                if( this.outputs != null ){
                    // Every out-parameter bound with the MARKER code is read through its out
                    // index; its returned bytes encode a cursor id.
                    for( int i = 0; i < bindings.paramCount; i++ ){
                        if( bindings.isOut( i ) && bindings.getTypeCode( i ) == MARKER ){
                            int outIndex = bindings.toOutIndex( i );
                            byte[] cursor = (byte[])this.outputs[outIndex];
                            if( cursor != null ){
                                // length prefixed big endian cursor id
                                int lent = cursor[0] & 0xff;
                                int v = 0;
                                for( int l = 1; l <= lent; l++ ){
                                    v = v << 8 | cursor[l] & 0xff;
                                }
                                // The cursor gets its own CachedStatement and the connection's
                                // column buffer for it; kind 2 gives the scrollable result set,
                                // other kinds the plain one.
                                CachedStatement cache = new CachedStatement( connection, v, true );
                                ColumnBuffer columnBuffer = connection.getColumnBuffer( v );
                                OraResultSet2 rs = resultKind == 2
                                        ? OraDriver.exceptionFactory.executeQuery( this, columnBuffer, cache )
                                        : OraDriver.exceptionFactory.createResultSet( this, columnBuffer, cache );
                                // The out value slot now holds the result set instead of the raw
                                // bytes, and the result set is also added to resultSets.
                                this.outputs[outIndex] = rs;
                                resultSets.addElement( rs );
                            }
                        }
                    }
                    // If no cursor came back, the call reports neither a result set nor a count.
                    if( resultSets.size() != 0 ){
                        hasResultSet = true;
                        resultIndex = 0;
                        updateCount = 0;
                    } else {
                        hasResultSet = false;
                        resultIndex = -1;
                        state[1] = 0;
                        updateCount = 0;
                    }
                } else {
                    // Without out values the outcome is the same: no result set and a count of 0.
                    hasResultSet = false;
                    resultIndex = -1;
                    state[1] = 0;
                    updateCount = 0;
                }

            } else {
                hasResultSet = false;
                resultIndex = -1;
                // Plain DML: the server's affected-row count becomes the update count.
                updateCount = state[1];
            }
        }
        if( hasReturning ){
            // When auto-commit is on it is switched off for the LOB writes; the finally block then
            // commits and switches it back on, whether or not the writes completed.
            boolean transaction = connection.getAutoCommit();
            Statement stm = null;
            CallableStatement blobWriter = null;
            CallableStatement clobWriter = null;
            ResultSet selectLob = null;
            InputStream in = null;
            Reader r = null;
            try{
                if( transaction ){
                    connection.setAutoCommit( false );
                }
                // The statement's table index is found once by preparing the original SQL and then
                // kept; the parsers below read 2 as INSERT and 6 as UPDATE.
                if( tableIndex == -1 ){
                    st = CachedStatement.open( connection, preparedSql, bindings );
                    tableIndex = st.getTableIndex();
                    st.release();
                }
                // The row id comes from the first out value, the rowid parameter; if none is
                // returned no LOB is written and the server's count stands.
                if( ( rowId = connection.readRowId( (byte[])outputs[0], -1 ) ) != null ){
                    // The table name and the column and value lists are derived from the SQL text
                    // once and kept for later runs.
                    if( tableName == null ){
                        tableName = extractTableName( sqlText, tableIndex );
                    }
                    if( lobColumns == null || lobValues == null ){
                        lobColumns = new Vector();
                        lobValues = new Vector();
                        parseDmlColumns( sqlText, tableIndex, lobColumns, lobValues );
                    }
                    stm = connection.createStatement();
                    Object blob = null;
                    Object clob = null;
                    // Two calls to dbms_lob.write(lob, amount, offset, buffer) are prepared, one
                    // taking a BLOB and one a CLOB locator as first parameter, and reused for
                    // every chunk.
                    blobWriter = connection.prepareCall( "{call dbms_lob.write(?,?,?,? )}" );
                    clobWriter = connection.prepareCall( "{call dbms_lob.write(?,?,?,? )}" );
                    blobWriter.registerOutParameter( 1, Types.BLOB );
                    clobWriter.registerOutParameter( 1, Types.CLOB );
                    // Only columns whose value is the bare placeholder "?" can receive a bound
                    // stream; the others are removed, walking backwards so removals do not shift
                    // entries not yet visited. For "insert into t(id, doc, note) values(1, ?,
                    // 'x')" only doc remains.
                    for( int i = lobColumns.size() - 1; i >= 0; i-- ){
                        if( !lobValues.elementAt( i ).equals( "?" ) ){
                            lobColumns.remove( i );
                            lobValues.remove( i );
                        }
                    }
                    for( int i = 0; i < lobColumns.size(); i++ ){
                        Object obj = bindings.getValue( i );
                        // For a Blob or Clob value the target column is selected by row id with
                        // FOR UPDATE, which locks the row and yields a writable locator; a column
                        // of another type is rejected with an error naming it.
                        if( obj instanceof Blob || obj instanceof Clob ){
                            selectLob = stm.executeQuery( "select " + lobColumns.elementAt( i ) + " from "
                                    + tableName + " where rowid = '" + rowId + "' for update" );
                            selectLob.next();
                            Object o = selectLob.getObject( 1 );
                            if( o instanceof Blob ){
                                blobWriter.setBlob( 1, (Blob)o );
                            } else if( o instanceof Clob ){
                                clobWriter.setClob( 1, (Clob)o );
                            } else {
                                throw OraDriver.exceptionFactory.createConnectionStateError(
                                        connection,
                                        new StringBuffer( "Column \"" ).append( lobColumns.elementAt( i ) ).append( "\" is not a CLOB/BLOB datatype." ).toString(),
                                        null );
                            }
                            // write the content
                            if( obj instanceof Blob ){
                                in = ( (Blob)obj ).getBinaryStream();
                                byte[] cache = new byte[24576];
                                int read;
                                // An empty source still needs the stored LOB cut to length 0 with
                                // dbms_lob.trim, since no write call follows.
                                if( (read = in.read( cache )) == -1 ){
                                    // trim blob when its zero
                                    try( CallableStatement trim = connection.prepareCall( "{call dbms_lob.trim( ?, 0 )}" ) ){
                                        trim.registerOutParameter( 1, Types.BLOB );
                                        trim.setBlob( 1, (Blob)o );
                                        trim.execute();
                                    }
                                }
                                // Data is written in chunks of up to 24576 bytes at 1-based
                                // offsets: 50000 bytes give writes of 24576 at 1, 24576 at 24577
                                // and 848 at 49153.
                                int offset = 0;
                                while( read != -1 ){
                                    blobWriter.setInt( 2, read );
                                    blobWriter.setInt( 3, offset + 1 );
                                    byte[] writeBuffer = cache;
                                    // A short last chunk is copied into an array of exactly read
                                    // bytes so no leftover bytes of the previous chunk are bound.
                                    if( read < cache.length ){
                                        writeBuffer = new byte[read];
                                        System.arraycopy( cache, 0, writeBuffer, 0, read );
                                    }
                                    blobWriter.setBytes( 4, writeBuffer );
                                    blobWriter.execute();
                                    offset = offset + read;
                                    read = in.read( cache );
                                }
                            } else {
                                // Clob content is written the same way in chunks of up to 24576
                                // chars, each sent as a String of only the chars read.
                                r = ( (Clob)obj ).getCharacterStream();
                                char[] cache = new char[24576];
                                int read;
                                if( (read = r.read( cache )) == -1 ){
                                    // trim clob when its zero
                                    try( CallableStatement trim = connection.prepareCall( "{call dbms_lob.trim( ?, 0 )}" ) ){
                                        trim.registerOutParameter( 1, Types.CLOB );
                                        trim.setClob( 1, (Clob)o );
                                        trim.execute();
                                    }
                                }
                                int offset = 0;
                                while( read != -1 ){
                                    clobWriter.setInt( 2, read );
                                    clobWriter.setInt( 3, offset + 1 );
                                    clobWriter.setString( 4, new String( cache, 0, read ) );
                                    clobWriter.execute();
                                    offset = offset + read;
                                    read = r.read( cache );
                                }
                            }
                            selectLob.close();
                        }
                    }
                    blobWriter.close();
                    clobWriter.close();
                    stm.close();
                    // Once the LOB columns are written, the run reports one affected row.
                    state[1] = 1;
                }
            } finally{
                // Each resource is closed on its own with errors ignored, so one failing close
                // neither skips the others nor hides an earlier exception.
                closeQuietly( in );
                closeQuietly( r );
                closeQuietly( selectLob );
                closeQuietly( blobWriter );
                closeQuietly( clobWriter );
                closeQuietly( stm );
                if( transaction ){
                    connection.commit();
                    connection.setAutoCommit( true );
                }
            }
        }
        return state;
    }


    /**
     * Parse an insert or update statement for the column names and variabels.
     * 
     * @param sql the sql text
     * @param tableIndex the statement type
     * @param columns the column names
     * @param values the values for columns
     * @throws SQLException
     */
    private void parseDmlColumns( String sql, int tableIndex, Vector columns, Vector values ) throws SQLException
    {
        // Splits on plain commas between the located parentheses or clause bounds; the values list
        // stays index-aligned with the columns list.
        char[] sqlCharacters = sql.toCharArray();
        switch( tableIndex ){
            case 2 : // INSERT
                // INSERT: the first '(' and the next ')' bound the column list, e.g. "insert into
                // t (a, b) values (?, 1)" gives columns a and b.
                int tableEnd = OraConnection.indexOf( sqlCharacters, '(', 0, sqlCharacters.length );
                int values_begin = OraConnection.indexOf( sqlCharacters, ')', tableEnd + 1, sqlCharacters.length );
                tableEnd = tableEnd + 1;
                int comma;
                // The loop runs while indexOf returns a position above 0 within the range; the
                // text after the last comma is added after the loop.
                while( 0 < ( comma = OraConnection.indexOf( sqlCharacters, ',', tableEnd, values_begin ) ) ){
                    columns.addElement( sql.substring( tableEnd, comma ).trim() );
                    tableEnd = comma + 1;
                }
                // add last column name up to ')'
                columns.addElement( sql.substring( tableEnd, values_begin ).trim() );
                // find values
                int values_end = OraConnection.indexOf( sqlCharacters, VALUES_KEYWORD, values_begin,
                        sqlCharacters.length );
                // Without a VALUES keyword after the column list the statement is rejected.
                if( values_end < 0 ){
                    throw OraDriver.exceptionFactory.createConnectionMessageError( connection, "INSERT statement without VALUES" );
                }
                // The next parenthesised group after VALUES gives the values, here ? and 1.
                tableEnd = OraConnection.indexOf( sqlCharacters, '(', values_end, sqlCharacters.length );
                values_begin = OraConnection.indexOf( sqlCharacters, ')', tableEnd + 1, sqlCharacters.length );
                tableEnd = tableEnd + 1;
                while( 0 < ( comma = OraConnection.indexOf( sqlCharacters, ',', tableEnd, values_begin ) ) ){
                    values.addElement( sql.substring( tableEnd, comma ).trim() );
                    tableEnd = comma + 1;
                }
                // add last value up to ')'
                values.addElement( sql.substring( tableEnd, values_begin ).trim() );
                break;
            case 6 : // UPDATE
                // UPDATE: assignments run from three characters past the SET keyword up to WHERE
                // or, without WHERE, to the end; "update t set a = ?, b = 2 where id = 1" gives
                // columns a, b and values ?, 2.
                tableEnd = OraConnection.indexOf( sqlCharacters, SET_KEYWORD, 0, sqlCharacters.length ) + 3;
                values_begin = OraConnection.indexOf( sqlCharacters, WHERE_KEYWORD, tableEnd, sqlCharacters.length );
                if( values_begin == -1 ){
                    values_begin = sqlCharacters.length;
                }
                while( 0 < ( comma = OraConnection.indexOf( sqlCharacters, ',', tableEnd, values_begin ) ) ){
                    // Each assignment is split at its first '='.
                    int equals = OraConnection.indexOf( sqlCharacters, '=', tableEnd, comma );
                    columns.addElement( sql.substring( tableEnd, equals ).trim() );
                    values.addElement( sql.substring( equals + 1, comma ).trim() );
                    tableEnd = comma + 1;
                }
                // add last assignment up to the end of the SET clause
                values_end = OraConnection.indexOf( sqlCharacters, '=', tableEnd, values_begin );
                columns.addElement( sql.substring( tableEnd, values_end ).trim() );
                values.addElement( sql.substring( values_end + 1, values_begin ).trim() );
                break;
            default :
                throw OraDriver.exceptionFactory.createConnectionMessageError( connection, "Unknown statement type. <" + tableIndex + ">" );
        }
    }


    /**
     * Returns <code>true</code> when this statement returns a resultset.
     */
    private boolean isQuery()
    {
        // With no known statement type the check is textual: SELECT must match at position 0
        // within the first 6 characters, so a statement beginning with WITH or a parenthesis is
        // not treated as a query.
        if( statementType == -1 ){
            char[] c = sqlText.toCharArray();
            // just check for select statements.
            if( OraConnection.indexOf( c, SELECT_KEYWORD, 0, 6 ) == 0 ){
                // a select statement
                return true;
            }
            return false;
        }
        if( statementType == 3 ){
            return true;
        }
        return false;
    }


    /**
     * Extracts the table name of an INSERT or UPDATE statement.
     * 
     * @throws SQLException
     */
    static String extractTableName( String sql, int type ) throws SQLException
    {
        char[] sqlCharacters = null;
        int tableIndex = -1;
        try{
            // INSERT takes the first token after "into", ending at whitespace or '(', so "insert
            // into emp(a) values(?)" gives emp; UPDATE takes the first token after "update". Any
            // failure, including an unknown type, is turned into an SQLException.
            switch( type ){
                case 2 : // INSERT
                    tableIndex = OraConnection.indexOf( sql, "into" ) + 4;
                    StringTokenizer tokens1 = new StringTokenizer( sql.substring( tableIndex ), " \t\n(" );
                    return tokens1.nextToken();
                case 6 : // UPDATE
                    tableIndex = OraConnection.indexOf( sql, "update" ) + 6;
                    StringTokenizer tokens2 = new StringTokenizer( sql.substring( tableIndex ), " \t\n" );
                    return tokens2.nextToken();
                default :
                    throw OraDriver.exceptionFactory.createError( "Unknown statement type. <" + type + ">" );
            }
        } catch( Throwable e ){
            throw OraDriver.exceptionFactory.toSQLException( e );
        }
    }


    /**
     * Binds an Oracle ROWID as the first parameter.
     */
    final void setRowId2( int parameterIndex, Base64Block id ) throws SQLException
    {
        bindings.setParam( 0, TYPE_BYTES, id.getBytes(), 0, 11, 0 );
    }


    /**
     * {@inheritDoc}
     */
    public void close()
    {
        //close all connected streams
        try{
            // Pending LOB objects are closed before the statement itself; errors are ignored so
            // super.close() always runs.
            if( pendingStreams != null ){
                connection.closeStreams( pendingStreams );
            }
        } catch( Exception e ){
            // ignore -> close statement now without exception!
        }
        super.close();
    }


    /**
     * Closes a statement, result set or stream, if there is one, and ignores any error.
     */
    static void closeQuietly( AutoCloseable resource )
    {
        // Accepts null; any failure on close is dropped.
        try{
            if( resource != null ){
                resource.close();
            }
        } catch( Throwable t ){
            // ignore
        }
    }


    /**
     * Throws the given throwable without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
    {
        // The cast to T is erased at run time and T is inferred as an unchecked type at the call
        // site, so a checked exception leaves a method that does not declare it; the return type
        // lets callers write throw rethrow(e).
        throw (T)thrown;
    }
}
