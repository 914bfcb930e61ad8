package com.inet.tds;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Vector;

/**
 * Prepared statement that splits the SQL string at its parameter markers (question marks) and sends the parameter
 * values together with the request.
 */
abstract class TdsPreparedStatement2 extends TdsStatement implements PreparedStatement{

    /**
     * Set by every stream, Reader, Clob and Blob setter, even when the value is null. sendRequest
     * clears it after its post-send scan.
     */
    boolean hasStreamParameter = false;

    String sqlText;

    /**
     * Only executeQuery sets this in this class.
     */
    boolean queryPending = false;

    TdsPreparedStatement2( TdsConnection connection, String sql ) throws SQLException{
        this( connection, sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY );
    }

    /**
     * Escapes are translated before parseSql runs, so parameter markers are searched for in the
     * translated text, not in the caller's string.
     */
    TdsPreparedStatement2( TdsConnection connection, String sql, int resultSetType, int concurrency ) throws SQLException{
        super( connection, resultSetType, concurrency );
        this.sql = connection.translateEscapes( sql, this, resultSetType == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY );
        parseSql();
    }

    /**
     * Splits sql into paramValues. Index 0 holds the text before the first marker and index 1 an
     * empty string. Index 2k holds parameter k, and each odd index from 3 holds the text after a
     * marker. Example: "select * from t where a=? and b=?" gives ["select * from t where a=", "",
     * null, " and b=", null]. setParameter (index * 2) and clearParameters rely on this even/odd
     * layout.
     */
    private void parseSql() throws SQLException{
        char[] chars = sql.toCharArray();
        char startChar = 0;
        int paramCount = 0;
        Vector v = new Vector();
        int start = 0;
        boolean isComment = false;
        int pos;
        for( pos = 0; pos < chars.length; pos++ ){
            switch( chars[pos] ){
                // A quote opens a literal only outside one, and only the same character closes it.
                // A doubled '' inside a literal therefore closes and reopens it, leaving the state
                // unchanged. Markers inside a literal are not parameters.
                case '"':
                case '\'':
                    if( startChar == 0 && !isComment ){
                        startChar = chars[pos];
                    }else if( startChar == chars[pos] ){
                        startChar = 0;
                    }
                    break;
                case '?':
                    if( startChar == 0 && !isComment ){
                        paramCount++; // count the params
                        v.addElement( sql.substring( start, pos ) ); // store the
                                                                     // string part
                                                                     // before a
                                                                     // param
                        start = pos + 1; // continue after the ?
                        // The empty string keeps parameter 1 at index 2.
                        if( v.size() == 1 )
                            v.addElement( "" ); // at the start, is no string
                                                // before the sql
                        v.addElement( null ); // placeholder for the parameter
                                              // value, the value should be
                                              // overwritten by setXXX calls
                    }
                    break;
                case '-':
                    // "--" outside a literal starts a line comment. Markers in it are ignored
                    // until the next line break.
                    if( startChar == 0 && !isComment && chars.length > pos+1 && chars[pos+1] == '-' ){
                        isComment = true;
                    }
                    break;
                case '\n':
                case '\r':
                    isComment = false;
                    break;
            }
        }
        // Text after the last marker is kept only when it is not blank. A statement ending in a
        // marker therefore ends on an even (parameter) slot.
        String sc = sql.substring( start, pos ); // store the string part after the
                                                 // last param
        if( sc.trim().length() > 0 )
            v.addElement( sc );
        int ps = v.size();
        // Without markers the array still gets two slots, so index 2 is out of range and every
        // setter call fails with S1093.
        if( ps == 1 ){
            ps++;
            v.addElement( "" );
        }
        paramValues = new Object[ps];
        v.copyInto( paramValues );
        paramScales = new int[ps];
        paramLengths = new int[ps];
        paramNulls = new boolean[ps];
        // paramLengths also serves as the type slot. -12346 marks SQL text and -12345 a parameter
        // not set yet; setParameter replaces the latter with the JDBC type.
        for( int i = 0; i < ps; i++ ){
            if( paramValues[i] != null )
                paramLengths[i] = -12346; // a string part of the sql
            else
                paramLengths[i] = -12345; // a parameter that is not set yet
        }
        // From here on, the code detects a plain procedure call. Any mismatch returns and leaves
        // the statement as ordinary SQL.
        String sql = ( (String) paramValues[0] ).trim();
        String exec;
        int first;
        // In RPC style, the text before the first marker must be exactly exec or execute. The
        // procedure name is the text at index 3, and every text from index 5 on must be a comma.
        if( rpcStyle ){
            if( paramValues.length <= 3 || !"exec".equalsIgnoreCase( sql ) && !"execute".equalsIgnoreCase( sql ) ){
                return; // not a procedure call
            }
            first = 3; // the parameter offset.
            exec = ( (String) paramValues[first] ).trim();
            first = 5; // the real first parameter offset.
        }else{
            // Otherwise the first text must start with "exec " or "execute " followed by the name,
            // and every text from index 3 on must be a comma. Example: "exec myproc ?, ?" yields
            // the name myproc.
            if( sql.length() > 5 && "exec ".equalsIgnoreCase( sql.substring( 0, 5 ) ) ){
                exec = sql.substring( 5 ).trim();
            }else if( sql.length() > 8 && "execute ".equalsIgnoreCase( sql.substring( 0, 8 ) ) ){
                exec = sql.substring( 8 ).trim();
            }else{
                return; // not a procedure call
            }
            first = 3;
        }
        // A space inside the name means more than a bare name precedes the first marker, as in
        // "exec p @a=?".
        if( exec.indexOf( ' ' ) > 0 )
            return;
        // Odd indexes hold only text, so these casts always see Strings. Trailing text other than
        // a comma also stops detection.
        for( int i = first; i < ps; i += 2 ){
            if( !( (String) paramValues[i] ).trim().equals( "," ) )
                return;
        }
        // Slot 0 now holds the bare name instead of SQL text, flagged with -12350.
        procName = exec;
        paramValues[0] = exec;
        paramLengths[0] = -12350; // marks the procedure name
    }

	/**
     * Stores the value, scale and type of the parameter at the given index.
     */
    protected void setParameter( int index, Object value, int scale, int type ) throws SQLException{
        // Stores into slot index * 2. For stream, Reader, Clob and Blob values the scale argument
        // carries the length. A type of 0 keeps the type already stored, unless the slot was never
        // set.
        if( value instanceof BigDecimal ){
            // for MS SQL, the number of digits must be limited to the maxPrecision
            String str = value.toString();
            BigDecimal bval = (BigDecimal) value;
            int exp = str.indexOf( '.' );
            if( str.indexOf( 'E' ) == -1 ){
                // A whole number without an exponent is sent as BIGINT when it fits a long. Larger
                // values stay DECIMAL with the caller's scale.
                if( exp == -1 ){
                    try{
                        value = new Long( str );
                        type = Types.BIGINT;
                    }catch( NumberFormatException e ){
                        // ignore, will send it as BigDecimal
                    }
                }else{
                    // Integer digits are the characters before the point, minus a leading sign.
                    // Example with maxPrecision 38: -123.45 has 3 integer digits and gets scale
                    // 35, padded with zeros. Excess fraction digits are rounded half up.
                    int offset = str.indexOf( '-' ) != -1 ? 1 : 0;
                    bval = bval.setScale( connection.maxPrecision - ( exp - offset ), BigDecimal.ROUND_HALF_UP );
                    value = bval;
                    scale = bval.scale();
                }
            }else{ // we have a format like 1.234E16
                if( exp == -1 )
                    exp = str.indexOf( 'E' ) - 1;
                // Skips the 'E' and the sign that BigDecimal.toString always writes after it.
                int pot = Integer.parseInt( str.substring( str.indexOf( 'E' ) + 2, str.length() ) );
                if( str.indexOf( '+' ) == -1 )
                    pot = -pot;
                // Example with maxPrecision 38: 1.234E+16 puts the point at position 17, giving
                // scale 21. When the point falls at or before the first digit, the value is left
                // unchanged.
                int pos = exp + pot; // the position of the decimal point
                if( pos > 0 ){
                    bval = bval.setScale( connection.maxPrecision - pos, BigDecimal.ROUND_HALF_UP );
                    value = bval;
                    scale = bval.scale();
                }
            }
        }
        // the first parameter is not set on RPC style
        if( index == 1 && rpcStyle )
            return;
        // Parameter k lives at index 2k. Index 0 or less, and anything past the last marker, is
        // rejected with S1093.
        int i = index * 2;
        if( i >= paramValues.length || i <= 0 )
            throw TdsDriver.errors.create( "Parameter index out of range:" + index, "S1093" );
        paramValues[i] = value;
        paramScales[i] = scale;
        if( type != 0 || paramLengths[i] == -12345 )
            paramLengths[i] = type;
        if( connection != null && connection.driver.isTraceEnabled() ){
            connection.driver.trace( "param " + index + " = " + value, connection );
        }
    }

    /**
     * Sets a Java short value at the given index.
     * 
     * @param index
     *            the index of the parameter with start at 1
     * @param value
     *            the new value of the parameter
     * @throws SQLException
     *             thrown if the driver can not set the value
     */
    public void setShort( int index, short value ) throws SQLException{
        setParameter( index, new Short( value ), 0, Types.SMALLINT );
    }

    /**
     * Sets a null value at the given index.
     * 
     * @param index
     *            the index of the parameter with start at 1
     * @param sqlType
     *            the JDBC type of the parameter
     * @throws SQLException
     *             thrown if the driver can not set the value
     */
    public void setNull( int index, int sqlType ) throws SQLException{
        setParameter( index, null, 0, sqlType );
    }

    /**
     * Sets a null value at the given index.
     * 
     * @param index
     *            the index of the parameter with start at 1
     * @param sqlType
     *            the JDBC type of the parameter
     * @param typeName
     *            the name of the type, it is not used
     * @throws SQLException
     *             thrown if the driver can not set the value
     */
    public void setNull( int index, int sqlType, String typeName ) throws SQLException{
        // ignore the typeName
        setParameter( index, null, 0, sqlType );
    }

    /**
     * Sets a Java long value at the given index.
     * 
     * @param index
     *            the index of the parameter with start at 1
     * @param value
     *            the new value of the parameter
     * @throws SQLException
     *             thrown if the driver can not set the value
     */
    public void setLong( int index, long value ) throws SQLException{
        setParameter( index, new Long( value ), 0, Types.BIGINT );
    }

    /**
     * Sets a Java int value at the given index.
     * 
     * @param index
     *            the index of the parameter with start at 1
     * @param value
     *            the new value of the parameter
     * @throws SQLException
     *             thrown if the driver can not set the value
     */
    public void setInt( int index, int value ) throws SQLException{
        setParameter( index, new Integer( value ), 0, Types.INTEGER );
    }

    /**
     * Sets a Java float value at the given index.
     * 
     * @param index
     *            the index of the parameter with start at 1
     * @param value
     *            the new value of the parameter
     * @throws SQLException
     *             thrown if the driver can not set the value
     */
    public void setFloat( int index, float value ) throws SQLException{
        setParameter( index, new Float( value ), 0, Types.REAL );
    }

    /**
     * Sets a Java double value at the given index.
     * 
     * @param index
     *            the index of the parameter with start at 1
     * @param value
     *            the new value of the parameter
     * @throws SQLException
     *             thrown if the driver can not set the value
     */
    public void setDouble( int index, double value ) throws SQLException{
        setParameter( index, new Double( value ), 0, Types.DOUBLE );
    }

    /**
     * Sets a byte array at the given index.
     * 
     * @param index
     *            the index of the parameter with start at 1
     * @param value
     *            the new value of the parameter
     * @throws SQLException
     *             thrown if the driver can not set the value
     */
    public void setBytes( int index, byte[] value ) throws SQLException{
        try{
            setParameter( index, value, 0, Types.BINARY );
        }catch( Throwable t ){
            throw TdsDriver.errors.create( t );
        }
    }

    /**
     * Sets a Java byte value at the given index.
     * 
     * @param index
     *            the index of the parameter with start at 1
     * @param value
     *            the new value of the parameter
     * @throws SQLException
     *             thrown if the driver can not set the value
     */
    public void setByte( int index, byte value ) throws SQLException{
        setParameter( index, new Byte( value ), 0, Types.TINYINT );
    }

    /**
     * Sets a Java boolean value at the given index. For server version 9 and later the value is sent as integer.
     * 
     * @param index
     *            the index of the parameter with start at 1
     * @param value
     *            the new value of the parameter
     * @throws SQLException
     *             thrown if the driver can not set the value
     */
    public void setBoolean( int index, boolean value ) throws SQLException{
        // From server version 9 on, booleans are sent as INTEGER 1 or 0; setObject with BIT does
        // the same.
        if( connection.metaData.serverVersion >= 9 ){
            setParameter( index, value ? new Integer( 1 ) : new Integer( 0 ), 0, Types.INTEGER );
        }else{
            setParameter( index, new Boolean( value ), 0, Types.BIT );
        }
    }

    /**
     * Sets a Java BigDecimal value at the given index.
     * 
     * @param index
     *            the index of the parameter with start at 1
     * @param value
     *            the new value of the parameter
     * @throws SQLException
     *             thrown if the driver can not set the value
     */
    public void setBigDecimal( int index, BigDecimal value ) throws SQLException{
        // A null BigDecimal is stored with scale 4; otherwise the value's own scale is passed,
        // which setParameter may still change.
        int scale = 4;
        if( value != null ){
            scale = value.scale();
        }
        setParameter( index, value, scale, Types.DECIMAL );
    }

    /**
     * Sets a Java InputStream value at the given index, the bytes are sent as character data.
     * 
     * @param index
     *            the index of the parameter with start at 1
     * @param stream
     *            the stream to set as new value of the parameter
     * @param length
     *            the number of bytes to read from the stream
     * @throws SQLException
     *             thrown if the driver can not set the value
     */
    public void setAsciiStream( int index, InputStream stream, int length ) throws SQLException{
        // The stream length travels in the scale slot.
        setParameter( index, stream, length, Types.LONGVARCHAR );
        hasStreamParameter = true;
    }

    /**
     * Not supported.
     * 
     * @param index
     *            the index of the parameter with start at 1
     * @param value
     *            the new value of the parameter
     * @throws SQLException
     *             always thrown
     */
    public void setArray( int index, Array value ) throws SQLException{
        throw TdsDriver.errors.create( "Function not supported", "IM001" );
    }

    /**
     * Not supported.
     * 
     * @param index
     *            the index of the parameter with start at 1
     * @param value
     *            the new value of the parameter
     * @throws SQLException
     *             always thrown
     */
    public void setRef( int index, Ref value ) throws SQLException{
        throw TdsDriver.errors.create( "Function not supported", "IM001" );
    }

    /**
     * Sets a Java Clob value at the given index.
     * 
     * @param index
     *            the index of the parameter with start at 1
     * @param value
     *            the new value of the parameter
     * @throws SQLException
     *             thrown if the driver can not set the value
     */
    public void setClob( int index, Clob value ) throws SQLException{
        // A driver TdsClob is passed as is when the connection prepares statements; other Clobs
        // are read as streams. The cast to int wraps lengths above Integer.MAX_VALUE. A null value
        // still sets hasStreamParameter, which the post-send scan ignores because null matches no
        // stream type.
        if( value == null )
            setParameter( index, null, 0, Types.CLOB );
        else if( value instanceof TdsClob && connection != null && connection.usePrepare )
            setParameter( index, value, (int) value.length(), -12341 );
        else{
            // Unicode connections get the character stream under the same marker as
            // setCharacterStream; other connections get the ASCII stream.
            if( connection != null && connection.unicode )
                setParameter( index, value.getCharacterStream(), (int) value.length(), -12348 );
            else
                setParameter( index, value.getAsciiStream(), (int) value.length(), Types.LONGVARCHAR );
        }
        hasStreamParameter = true;
    }

    /**
     * Sets a Java Blob value at the given index.
     * 
     * @param index
     *            the index of the parameter with start at 1
     * @param value
     *            the new value of the parameter
     * @throws SQLException
     *             thrown if the driver can not set the value
     */
    public void setBlob( int index, Blob value ) throws SQLException{
        if( value == null )
            setParameter( index, null, 0, Types.BLOB );
        else
            setParameter( index, value.getBinaryStream(), (int) value.length(), Types.LONGVARBINARY );
        hasStreamParameter = true;
    }

    /**
     * Sets a Java InputStream value at the given index.
     * 
     * @param index
     *            the index of the parameter with start at 1
     * @param stream
     *            the stream to set as new value of the parameter
     * @param length
     *            the number of bytes to read from the stream
     * @throws SQLException
     *             thrown if the driver can not set the value
     */
    public void setBinaryStream( int index, InputStream stream, int length ) throws SQLException{
        setParameter( index, stream, length, Types.LONGVARBINARY );
        hasStreamParameter = true;
    }

    /**
     * Sets a Java UnicodeStream value at the given index.
     * 
     * @param index
     *            the index of the parameter with start at 1
     * @param stream
     *            the stream to set as new value of the parameter
     * @param length
     *            the number of bytes to read from the stream
     * @throws SQLException
     *             thrown if the driver can not set the value
     */
    public void setUnicodeStream( int index, InputStream stream, int length ) throws SQLException{
        setParameter( index, stream, length, -12347 );
        hasStreamParameter = true;
    }

    /**
     * Sets a Java Reader value at the given index.
     * 
     * @param index
     *            the index of the parameter with start at 1
     * @param reader
     *            the stream to set as new value of the parameter
     * @param length
     *            the number of chars to read from the stream
     * @throws SQLException
     *             thrown if the driver can not set the value
     */
    public void setCharacterStream( int index, Reader reader, int length ) throws SQLException{
        setParameter( index, reader, length, -12348 );
        hasStreamParameter = true;
    }

    /**
     * Sets a Java Object value at the given index. The driver converts this to a JDBC type.
     * 
     * @param index
     *            the index of the parameter with start at 1
     * @param value
     *            the new value of the parameter
     * @throws SQLException
     *             thrown if the driver can not set the value
     * @see java.sql.PreparedStatement#setObject
     */
    public void setObject( int index, Object value ) throws SQLException{
        try{
            // Here the type is inferred from the value's class.
            if( value instanceof String ){
                setParameter( index, value, 0, Types.VARCHAR );
            }else if( value instanceof Double ){
                setParameter( index, value, 0, Types.DOUBLE );
            }else if( value instanceof Float ){
                setParameter( index, value, 0, Types.REAL );
            }else if( value instanceof Integer ){
                setParameter( index, value, 0, Types.INTEGER );
            }else if( value instanceof Long || value instanceof BigInteger ){
                setParameter( index, value, 0, Types.BIGINT );
            }else if( value instanceof Short ){
                setParameter( index, value, 0, Types.SMALLINT );
            }else if( value instanceof Byte ){
                setParameter( index, value, 0, Types.TINYINT );
            }else if( value instanceof java.sql.Timestamp || value instanceof java.sql.Date || value instanceof java.sql.Time ){
                setParameter( index, value, 0, Types.TIMESTAMP );
            }else if( value instanceof java.util.Date ){
                setParameter( index, new Timestamp( ( (java.util.Date) value ).getTime() ), 0, Types.TIMESTAMP );
            }else if( value instanceof Boolean ){
                if( connection.metaData.serverVersion >= 9 ){
                    setParameter( index, ( (Boolean) value ).booleanValue() ? BOOL_TRUE : BOOL_FALSE, 0, Types.INTEGER );
                }else{
                    setParameter( index, value, 0, Types.BIT );
                }
            }else if( value instanceof java.math.BigDecimal ){
                setBigDecimal( index, (BigDecimal) value );
            }else if( value == null ){
                setParameter( index, null, 0, Types.NULL );
            }else if( value instanceof byte[] ){
                setParameter( index, value, 0, Types.BINARY );
            }else if( value instanceof InputStream ){
                // The length is whatever available() reports at this moment.
                setParameter( index, value, ( (InputStream) value ).available(), Types.LONGVARBINARY );
                hasStreamParameter = true;
            }else if( value instanceof Clob ){
                setClob( index, (Clob) value );
            }else if( value instanceof Blob ){
                setBlob( index, (Blob) value );
            }else{
                // Any other class is rejected with IM001, and the catch below passes that error
                // through TdsDriver.errors.create as well.
                throw TdsDriver.errors.create( "Driver does not support this function. setObject(" + index + ',' + value.getClass() + ')', "IM001" );
            }
        }catch( Throwable e ){
            throw TdsDriver.errors.create( e );
        }
    }

    public void setString( int index, String value ) throws SQLException{
        setParameter( index, value, 0, Types.VARCHAR );
    }

    /**
     * Sets a Java Date value at the given index. Use this function instead of setObject, the driver can use this value
     * to detect if a date, time or timestamp is set in the database.
     * 
     * @param index
     *            the index of the parameter with start at 1
     * @param value
     *            the new value of the parameter
     * @throws SQLException
     *             thrown if the driver can not set the value
     */
    public void setDate( int index, Date value ) throws SQLException{
        if( value != null ){
            // The value is cloned because java.sql.Date is mutable, so later changes to the
            // caller's object do not alter the stored parameter.
            value = (Date) value.clone();
        }
        setParameter( index, value, 0, Types.DATE );
    }

    /**
     * Sets a Java Time value at the given index. Use this function instead of setObject, the driver can use this value
     * to detect if a date, time or timestamp is set in the database.
     * 
     * @param index
     *            the index of the parameter with start at 1
     * @param value
     *            the new value of the parameter
     * @throws SQLException
     *             thrown if the driver can not set the value
     */
    public void setTime( int index, Time value ) throws SQLException{
        if( value != null ){
            // Cloned for the same reason as in setDate.
            value = (Time) value.clone();
        }
        setParameter( index, value, 0, Types.TIME );
    }

    /**
     * Sets a Java Timestamp value at the given index. Use this function instead of setObject, the driver can use this
     * value to detect if a date, time or timestamp is set in the database.
     * 
     * @param index
     *            the index of the parameter with start at 1
     * @param value
     *            the new value of the parameter
     * @throws SQLException
     *             thrown if the driver can not set the value
     */
    public void setTimestamp( int index, Timestamp value ) throws SQLException{
        if( value != null ){
            value = (Timestamp) value.clone();
        }
        setParameter( index, value, 0, Types.TIMESTAMP );
    }

    public void setDate( int index, java.sql.Date value, Calendar cal ) throws SQLException{
        if( cal == null || value == null ){
            setDate( index, value );
            return;
        }else{
            // A fresh Calendar in the caller's time zone holds the value, so the caller's Calendar
            // is never modified. The stored parameter is this Calendar.
            cal = Calendar.getInstance( cal.getTimeZone() );
            cal.setTime( value );
        }
        setParameter( index, cal, 0, Types.DATE );
    }

    public void setTime( int index, java.sql.Time value, Calendar cal ) throws SQLException{
        if( cal == null || value == null ){
            setTime( index, value );
            return;
        }else{
            cal = Calendar.getInstance( cal.getTimeZone() );
            cal.setTime( value );
        }
        setParameter( index, cal, 0, Types.TIME );
    }

    public void setTimestamp( int index, java.sql.Timestamp value, Calendar cal ) throws SQLException{
        if( cal == null || value == null ){
            setTimestamp( index, value );
            return;
        }else{
            cal = Calendar.getInstance( cal.getTimeZone() );
            cal.setTime( value );
            // Keeps milliseconds from the nanos. Example: 123456789 nanos give 123 ms, and finer
            // digits are dropped.
            cal.set( Calendar.MILLISECOND, value.getNanos() / 1000000 );
        }
        setParameter( index, cal, 0, Types.TIMESTAMP );
    }

    /**
     * Sets a Java Object value at the given index. This function supports InputStream, Clob and Blob.
     * 
     * @param index
     *            the index of the parameter with start at 1
     * @param value
     *            the new value of the parameter
     * @param type
     *            the JDBC type
     * @param scale
     *            the decimal digits
     * @throws SQLException
     *             thrown if the driver can not set the value
     * @see java.sql.PreparedStatement#setObject
     */
    public void setObject( int index, Object value, int type, int scale ) throws SQLException{
        // As in setBoolean, from server version 9 BIT is sent as INTEGER, so Booleans then take
        // the numeric branch below.
        if( type == Types.BIT && connection.metaData.serverVersion >= 9 )
            type = Types.INTEGER;
        try{
            // A null value is stored with the requested type and no conversion.
            if( value == null ){
                setParameter( index, null, 0, type );
                return;
            }
            switch( type ){
                // data type conversion on PreparedStatement.setObject
                case -150:
                    // Falls back to inferring the type from the value's class.
                    setObject( index, value );
                    return;
                case Types.VARBINARY:
                case Types.BINARY:
                case Types.LONGVARBINARY:
                    if( value instanceof InputStream ){
                        setParameter( index, value, ( (InputStream) value ).available(), Types.LONGVARBINARY );
                        hasStreamParameter = true;
                    }else if( value instanceof byte[] ){
                        setParameter( index, value, 0, Types.BINARY );
                    }else{
                        // Other objects are sent as the bytes of toString() in the platform
                        // default charset.
                        setParameter( index, value.toString().getBytes(), 0, Types.BINARY );
                    }
                    return;
                case -11:
                case -10:
                case -9:
                case -8:
                case Types.CHAR:
                case Types.LONGVARCHAR:
                case Types.VARCHAR:
                    if( value instanceof InputStream ){
                        setParameter( index, value, ( (InputStream) value ).available(), Types.LONGVARCHAR );
                        hasStreamParameter = true;
                    }else{
                        // Non-stream values are sent as toString() text tagged VARCHAR, whatever
                        // character type was requested.
                        setParameter( index, value.toString(), 0, Types.VARCHAR );
                    }
                    return;
                case Types.BIGINT:
                case Types.DECIMAL:
                case Types.DOUBLE:
                case Types.FLOAT:
                case Types.INTEGER:
                case Types.NUMERIC:
                case Types.REAL:
                case Types.SMALLINT:
                case Types.TINYINT:
                    // Numbers keep their Java class; only the type tag and scale come from the
                    // caller.
                    if( value instanceof Number ){
                        setParameter( index, value, scale, type );
                        return;
                    }else if( value instanceof String ){
                        // Strings are parsed into the Java class of the requested type. A
                        // malformed string surfaces as an SQLException through the outer catch.
                        switch( type ){
                            case Types.DECIMAL:
                            case Types.NUMERIC:
                                setParameter( index, new BigDecimal( (String) value ), scale, type );
                                break;
                            case Types.BIGINT:
                                setParameter( index, new Long( (String) value ), scale, type );
                                break;
                            case Types.DOUBLE:
                            case Types.FLOAT:
                                setParameter( index, new Double( (String) value ), scale, type );
                                break;
                            case Types.REAL:
                                setParameter( index, new Float( (String) value ), scale, type );
                                break;
                            case Types.INTEGER:
                                setParameter( index, new Integer( (String) value ), scale, type );
                                break;
                            case Types.SMALLINT:
                                setParameter( index, new Short( (String) value ), scale, type );
                                break;
                            case Types.TINYINT:
                                setParameter( index, new Byte( (String) value ), scale, type );
                                break;
                        }
                        return;
                    }
                    // Booleans become BOOL_TRUE or BOOL_FALSE. Any other class ends in the
                    // unsupported-type error.
                    if( value instanceof Boolean ){
                        setParameter( index, ( (Boolean) value ).booleanValue() ? BOOL_TRUE : BOOL_FALSE, scale, type );
                        return;
                    }
                    break;
                case Types.BIT:
                    // Numeric strings map 0 to false and anything else to true. Other strings are
                    // true only for "true" in any letter case. Numbers are truncated first, so 0.5
                    // counts as false.
                    if( value instanceof String ){
                        try{
                            value = Integer.parseInt( (String) value ) == 0 ? Boolean.FALSE : Boolean.TRUE;
                        }catch( Exception e ){
                            value = new Boolean( (String) value );
                        }
                    }else if( value instanceof Number ){
                        value = ( (Number) value ).intValue() == 0 ? Boolean.FALSE : Boolean.TRUE;
                    }
                    if( value instanceof Boolean ){
                        setParameter( index, value, 0, Types.BIT );
                        return;
                    }
                    break;
                case Types.BLOB:
                    if( value instanceof java.sql.Blob ){
                        setParameter( index, ( (java.sql.Blob) value ).getBinaryStream(), (int) ( (java.sql.Blob) value ).length(), Types.LONGVARBINARY );
                        hasStreamParameter = true;
                        return;
                    }
                    break;
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    // java.sql values keep the requested type; a java.util.Date is converted to a
                    // Timestamp.
                    if( value instanceof java.sql.Date || value instanceof java.sql.Time || value instanceof java.sql.Timestamp ){
                        setParameter( index, value, 0, type );
                        return;
                    }
                    if( value instanceof java.util.Date ){
                        setParameter( index, new Timestamp( ( (java.util.Date) value ).getTime() ), 0, type );
                        return;
                    }
                    // Strings must use the formats accepted by Date, Time or Timestamp.valueOf.
                    // The parsed value is always tagged TIMESTAMP.
                    if( value instanceof String ){
                        switch( type ){
                            case Types.DATE:
                                setParameter( index, Date.valueOf( (String) value ), 0, Types.TIMESTAMP );
                                break;
                            case Types.TIME:
                                setParameter( index, Time.valueOf( (String) value ), 0, Types.TIMESTAMP );
                                break;
                            case Types.TIMESTAMP:
                                setParameter( index, Timestamp.valueOf( (String) value ), 0, Types.TIMESTAMP );
                                break;
                        }
                        return;
                    }
                    break;
                case Types.JAVA_OBJECT:
                    // The value is Java-serialized. A class that is not Serializable fails in
                    // writeObject and surfaces through the outer catch.
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    ObjectOutputStream out = new ObjectOutputStream( bout );
                    out.writeObject( value );
                    setParameter( index, bout.toByteArray(), 0, Types.JAVA_OBJECT );
                    return;
                case Types.CLOB:
                    // Set before any conversion, so it stays set even when the value turns out to
                    // be unsupported.
                    hasStreamParameter = true;
                    // Strings and char arrays are turned into bytes with the platform default
                    // charset.
                    if( value instanceof java.sql.Clob ){
                        setClob( index, (java.sql.Clob) value );
                        return;
                    }else if( value instanceof byte[] ){
                        setClob( index, TdsDriver.errors.toClob( (byte[]) value, connection, 35 ) );
                        return;
                    }else if( value instanceof char[] ){
                        setClob( index, TdsDriver.errors.toClob( new String( (char[]) value ).getBytes(), connection, 35 ) );
                        return;
                    }else if( value instanceof String ){
                        setClob( index, TdsDriver.errors.toClob( ( (String) value ).getBytes(), connection, 35 ) );
                        return;
                    }else if( value instanceof java.io.InputStream ){
                        setClob( index, TdsDriver.errors.toClob( (java.io.InputStream) value, connection, 35 ) );
                        return;
                    }
                    try{
                        setString( index, value.toString() );
                    }catch( Throwable t ){
                        // ignored, the unsupported type error follows
                    }
                    break;
            }
        }catch( Throwable e ){
            throw TdsDriver.errors.create( e );
        }
        // Reached after any break above. value is non-null here because null returned early.
        throw TdsDriver.errors.create( "Not supported type with setObject:" + index + ',' + value.getClass().getName() + ',' + type, "IM001" );
    }

    public void setObject( int index, Object value, int type ) throws SQLException{
        // A BigDecimal keeps its own scale; all other values get scale 0.
        if( value instanceof BigDecimal ){
            setObject( index, value, type, ( (BigDecimal) value ).scale() );
        }else{
            setObject( index, value, type, 0 );
        }
    }

    /**
     * Clears the previously set parameter values. This function should be called after execute query or execute update.
     * 
     * @throws SQLException
     *             if a database access error occurs
     */
    public void clearParameters() throws SQLException{
        // Only even slots from 2 hold parameters, so slot 0 (text or procedure name) and the odd
        // text slots stay intact. hasStreamParameter is not reset here.
        for( int i = 2; i < paramValues.length; i += 2 ){ // parameter index of first null values
            paramValues[i] = null;
            paramLengths[i] = -12345;
            paramNulls[i] = false;
        }
    }

    /**
     * Executes an prepared statement that can return multiple result sets and/or update counts.
     * 
     * @return <code>true<code> if the first result is a result set and <code>false<code> if it is an update count or
     *         there is no result
     * @throws SQLException
     *             if a database access error occurs
     */
    public boolean execute() throws SQLException{
        checkOpen();
        sendRequest();
        // True when the first result is a result set.
        return getResultSet() != null;
    }

    /**
     * Executes the SQL query in this <code>PreparedStatement</code> object and returns the result set generated by the
     * query.
     * 
     * @return a <code>ResultSet</code> object that contains the data produced by the query
     * @exception SQLException
     *                if a database access error occurs
     */
    public ResultSet executeQuery() throws SQLException{
        checkOpen();
        queryPending = true;
        validateParams();
        // && binds tighter than ||, so RPC style alone takes the direct path. Otherwise the direct
        // path needs forward-only, read-only, no cursor state and a fetch size of at most 0.
        if( resultSetType == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY && cursorState == null && fetchSize.intValue() <= 0 || rpcStyle ){
            sendRequest();
            return openResultSet();
        }
        // Every other combination builds a request object and hands it to runRequest.
        return runRequest( connection.createRequest( (byte) 1, paramValues, paramScales, paramLengths, paramNulls ) );
    }

    /**
     * Executes an SQL INSERT, UPDATE or DELETE statement; or an SQL statement that returns nothing, such as a DDL
     * statement.
     * 
     * @return either (1) the row count for INSERT, UPDATE or DELETE statements or (2) 0 for SQL statements that return
     *         nothing
     * @throws SQLException
     *             thrown if the statement produced a result set
     */
    public int executeUpdate() throws SQLException{
        checkOpen();
        sendRequest();
        int ac = getUpdateCount();
        // A negative count means no update count. If an unread result set remains, it is closed
        // and S1000 is raised; otherwise 0 is returned.
        if( ac < 0 ){
            if( resultSets != null && resultSets.size() > resultIndex ){
                closeResults();
                throw TdsDriver.errors.create( "A ResultSet was produced by '" + sql + '\'', "S1000" );
            }
            return 0;
        }
        return ac;
    }

    /**
     * Adds the current parameter values to the list of commands for this <code>Statement</code> object. The command is
     * checked if it is an command to call a stored procedure.
     * 
     * @see java.sql.Statement#addBatch
     */
    public void addBatch() throws SQLException{
        // Checked before the vectors are created, so a closed statement gets no batch state.
        if( connection == null )
            throw TdsDriver.errors.create( "Statement is closed.", "01000" );
        if( batchParams == null ){
            batchParams = new Vector();
            batchCalls = new Vector();
        }
        checkOpen();
        // The request type is chosen as in sendRequest: 3 for a procedure or a preparing
        // connection, 1 otherwise.
        if( procName != null ){
            batchType = 3;
        }else if( connection.usePrepare ){
            PendingCall call = PendingCall.create( connection, this );
            batchCalls.addElement( call );
            batchType = 3;
        }else
            batchType = 1;
        // Each batch entry is built from the parameter arrays as they stand at this call.
        batchParams.addElement( connection.createRequest( batchType, paramValues, paramScales, paramLengths, paramNulls ) );
    }

    /**
     * Retrieves a ResultSetMetaData object that contains information about the columns of the ResultSet object that
     * will be returned when this PreparedStatement object is executed.
     * 
     * @return the description of a ResultSet object's columns or <code>null</code> if the driver cannot return a
     *         ResultSetMetaData object.
     * @exception SQLException
     *                if a database access error occurs
     */
    public ResultSetMetaData getMetaData() throws SQLException{
        try{
            if( connection == null ){
                throw TdsDriver.errors.create( "Statement is closed.", "01000" );
            }
            // An existing result set supplies the metadata. Procedure calls and statements that
            // already have results yield null.
            ResultSet rs = getResultSet();
            if( rs != null )
                return rs.getMetaData();
            if( procName != null )
                return null; // we can't return meta data for procedure calls
            // we can't return meta data after execute call...
            if( resultSets != null && resultSets.size() > 0 )
                return null;
            // Without executing, the SQL is sent wrapped in SET FMTONLY ON and OFF so SQL Server
            // returns only column descriptions. Each marker outside a literal becomes null so the
            // text parses without values.
            FastStringBuilder buf = new FastStringBuilder().append( "SET FMTONLY ON " );
            char[] chars = sql.toCharArray();
            char startChar = 0;
            for( int i = 0; i < chars.length; i++ ){
                // every parameter outside of quotes is replaced by null
                char c = chars[i];
                switch( c ){
                    case '"':
                    case '\'':
                        if( startChar == 0 ){
                            startChar = c;
                        }else if( startChar == c )
                            startChar = 0;
                        break;
                    case '?':
                        if( startChar == 0 ){
                            buf.append( "null" );
                            continue;
                        }
                }
                buf.append( c );
            }
            buf.append( " SET FMTONLY OFF" );
            String sql = buf.toString();
            // Locked on the connection so no other request interleaves between the send and the
            // response read. fmtOnly is true only for this exchange.
            synchronized( connection ){
                fmtOnly = true;
                connection.sendQuery( (byte) 1, sql, null );
                if( connection.driver.isTraceEnabled() ){
                    connection.driver.trace( sql, connection );
                }
                connection.processResponse( this, null, null );
                fmtOnly = false;
            }
            rs = getResultSet();
            checkOpen();
            if( rs != null )
                return rs.getMetaData();
        }catch( SQLException se ){
            // fmtOnly is reset on every exit path. SQL errors propagate, and any other exception
            // yields null.
            fmtOnly = false;
            throw se;
        }catch( Exception e ){
            // ignore
        }
        fmtOnly = false;
        return null;
    }

    public void close() throws SQLException{
        super.close();
    }

	/**
	 * Sends the request with the parameter values and receives the results.
	 * 
	 * @throws SQLException
	 *             if a database access error occurs
	 */
	private void sendRequest() throws SQLException {
		PendingCall pendingCall = null;
		// The whole send and the response read run under the connection lock.
		synchronized( connection ){
			int type;
			if( procName != null ){
				type = 3;
			}else{
				if( connection.usePrepare ){
					pendingCall = PendingCall.create( connection, this );
					type = 3;
				}else{
					type = 1;
				}
			}
			try{
				// For a pending call already marked sent, the send is skipped and only the sent
				// flag is reset.
				if( pendingCall == null || !pendingCall.sent ){
					setExecuting( true );
					connection.sendParams( (byte) type, paramValues, paramScales, paramLengths, paramNulls, paramValues.length, this );
					if( connection.driver.isTraceEnabled() ){
						connection.driver.trace( sql, connection );
					}
					connection.processResponse( this, null, null );
				}
				if( pendingCall != null ){
					pendingCall.sent = false;
				}
				// Results are read again from the first one.
				resultIndex = 0;
			}finally{
				// Cleared even when the send or the response processing fails.
				setExecuting( false );
			}
		}
		// Completion runs only after the lock is released.
		if( pendingCall != null ){
			pendingCall.complete( connection, this );
		}
		// After a send, every stream, Reader, Clob or Blob slot has its type replaced by -90000.
		// The flag is cleared first, so the scan runs only when a stream setter ran since the last
		// send.
		if( hasStreamParameter ){
			hasStreamParameter = false;
			for( int i = 0; i < paramValues.length; i++ ){
				Object currentVal = paramValues[i];
				if( currentVal instanceof InputStream || currentVal instanceof Reader || currentVal instanceof Clob || currentVal instanceof Blob ){
					paramLengths[i] = -90000;
				}
			} // for(

		} // if( hasStreamParameter )
	}
}
