package com.inet.ora;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The session with the Oracle server over the socket that OraDriver opened, and the JDBC 3
 * methods of a connection; OraConnection adds the JDBC 4 ones.
 *
 * <p>The session speaks Oracle's network protocol, as far as this driver uses it.
 * <ul>
 * <li>TNS packets: an 8 byte header (length, packet checksum 0, type, flags, header checksum 0)
 * and a body. CONNECT (1) carries the connect descriptor, the server answers ACCEPT (2) with the
 * session data unit or REFUSE (4) with the listener error. DATA (6) packets start with 2 bytes of
 * data flags and carry the messages below, split at the session data unit. MARKER (12) packets
 * carry a break (1) or reset (2) for a cancel.</li>
 * <li>Messages, each starting with its type byte: protocol negotiation (1), data type negotiation
 * (2), a function call (3: function code, sequence number, arguments), a piggybacked call without
 * answer (17). The server answers a call with return parameters (8), a describe (16) and rows (7),
 * and ends every answer with a status (4): cursor, SQL command type, row count, the ORA error
 * code with its message, and the rowid of the last row.</li>
 * <li>Numbers (writeLong, readNumber) go as a length byte, with 0x80 set for a negative value,
 * and the big-endian magnitude; byte strings (writeBytes) as a length byte and the bytes, or for
 * 253 bytes and more as the byte 0xFE, chunks of up to 252 bytes each with its length byte, and
 * a 0. The empty string is the SQL NULL, as in Oracle.</li>
 * <li>Values are in Oracle's encodings: NUMBER (NumberConverter), DATE (7 bytes), TIMESTAMP (11
 * bytes), TIMESTAMP WITH TIME ZONE (13 bytes, in UTC), ROWID as its 18 characters, RAW as is,
 * character data in the session's character set and LOBs as locators.</li>
 * <li>Logon has two calls. The first sends the user name and gets the session key of the server,
 * encrypted with the password verifier (SHA-1 of password and salt), and the salt. The second
 * sends the session key of the client and the password, encrypted with a key both sides derive
 * from the two session keys; a wrong password is refused with ORA-01017.</li>
 * </ul>
 */
public abstract class OraConnection2 implements Connection {

    /**
     * The LOB operations of readLob.
     */
    static final int LOB_GET_LENGTH = 1;
    static final int LOB_READ = 2;

    /**
     * Options of the statement call: parse, bind, define, execute, fetch, close the cursor after
     * the fetch, commit on success, describe.
     */
    static final int OPT_PARSE    = 0x0001;
    static final int OPT_BIND     = 0x0008;
    static final int OPT_DEFINE   = 0x0010;
    static final int OPT_EXECUTE  = 0x0020;
    static final int OPT_FETCH    = 0x0040;
    static final int OPT_CLOSE    = 0x0080;
    static final int OPT_COMMIT   = 0x0100;
    static final int OPT_DESCRIBE = 0x8000;

    static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Name of this host, sent with the connect and the logon. OraDriver resolves it once.
     */
    static String localHostName;

    private static final int PACKET_CONNECT = 1;
    private static final int PACKET_ACCEPT  = 2;
    private static final int PACKET_REFUSE  = 4;
    private static final int PACKET_DATA    = 6;
    private static final int PACKET_MARKER  = 12;

    private static final int MARKER_BREAK = 1;
    private static final int MARKER_RESET = 2;

    private static final int MSG_PROTOCOL   = 1;
    private static final int MSG_DATATYPES  = 2;
    private static final int MSG_FUNCTION   = 3;
    private static final int MSG_STATUS     = 4;
    private static final int MSG_ROW        = 7;
    private static final int MSG_PARAMETERS = 8;
    private static final int MSG_DESCRIBE   = 16;
    private static final int MSG_PIGGYBACK  = 17;

    private static final int FN_LOGOFF        = 9;
    private static final int FN_COMMIT        = 14;
    private static final int FN_ROLLBACK      = 15;
    private static final int FN_VERSION       = 59;
    private static final int FN_ALL8          = 94;
    private static final int FN_LOBOPS        = 96;
    private static final int FN_CLOSE_CURSORS = 105;
    private static final int FN_AUTH          = 115;
    private static final int FN_SESSION_KEY   = 118;
    private static final int FN_PING          = 147;

    /**
     * The data types this driver reads and binds, offered in the data type negotiation.
     */
    private static final int[] DATA_TYPES = { 1, 2, 8, 11, 12, 23, 24, 96, 102, 112, 113, 180, 181, 231 };

    private static final int TNS_VERSION = 314;
    private static final int TNS_LOWEST_VERSION = 300;

    private static int connectionCount;

    OraDriver driver;

    Properties properties;

    int connectionId;

    boolean closed;

    /**
     * Set when the session broke; the connection can no longer be used.
     */
    boolean invalid;

    /**
     * Set while a cancel is asked for the current call.
     */
    boolean cancelled;

    /**
     * The server version in the form 8160 for 8.1.6.0, and its major number.
     */
    int serverVersion;
    int serverMajor;

    /**
     * The banner the server sends with its version.
     */
    String serverBanner;

    /**
     * Cursors handed to a statement or a result set, and parsed cursors kept for reuse by their
     * SQL.
     */
    Vector activeCursors = new Vector();
    EntryHashTable freeCursors = new EntryHashTable();

    /**
     * The most cursors a session may open; the server's open_cursors or the opencursors property.
     */
    int maxCursors;

    int queryTimeout;
    int holdability = ResultSet.HOLD_CURSORS_OVER_COMMIT;
    boolean caseSensitive;
    boolean mapNumbers = true;

    /**
     * Streams longer than a VARCHAR2 are bound as LOBs (property streamstolob); timestamps are sent
     * as DATE (timestampToDate).
     */
    boolean streamsToLob;
    boolean timestampToDate;
    boolean tracePackets;
    boolean ignoreScale;

    /**
     * The character set of the session, whether it takes more than one byte for a character, and
     * the national character set.
     */
    Charset charset = StandardCharsets.UTF_8;
    boolean multiByte;
    private Charset nationalCharset = StandardCharsets.UTF_16BE;

    /**
     * The buffer ParamParser rewrites SQL in.
     */
    final SqlBuffer parseBuffer = new SqlBuffer();

    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private int sdu;
    private final Object writeLock = new Object();

    /**
     * The message being built, and the payload of the DATA packet being read.
     */
    final ByteArrayOutputStream request = new ByteArrayOutputStream( 512 );
    private byte[] packet = EMPTY_BYTES;
    private int packetPos;
    private int packetEnd;
    private int sequence;

    /**
     * Set while a call waits for its answer; a cancel is sent only then.
     */
    private boolean inCall;
    private boolean breakSent;
    private boolean loggedOn;

    /**
     * Server cursors to close with the next call.
     */
    private final Vector cursorsToClose = new Vector();

    private boolean autoCommit = true;
    private boolean readOnly;
    private int isolation = Connection.TRANSACTION_READ_COMMITTED;
    private Map typeMap = new HashMap();
    private SQLWarning warnings;
    private int networkTimeout;

    /**
     * Status of the last answer.
     */
    private int lastCursor;
    private int lastCommand;
    private int lastRowCount;
    private int lastError;
    private String lastMessage;
    private int[] lastRowId = new int[4];

    OraConnection2() {
    }

    /**
     * Opens the session over the given socket: connect, negotiation and logon.
     */
    OraConnection2( OraDriver driver, Properties properties, Socket socket ) throws SQLException {
        this.driver = driver;
        this.properties = properties;
        synchronized( OraConnection2.class ) {
            connectionId = ++connectionCount;
        }
        caseSensitive = "true".equals( properties.getProperty( "caseSensitive" ) );
        mapNumbers = !"false".equals( properties.getProperty( "mapNumbers" ) );
        streamsToLob = "true".equals( properties.getProperty( "streamstolob" ) );
        timestampToDate = "true".equals( properties.getProperty( "timestampToDate" ) );
        tracePackets = "true".equals( properties.getProperty( "tracePackets" ) );
        ignoreScale = "true".equals( properties.getProperty( "ignoreScale" ) );
        queryTimeout = parseInt( properties.getProperty( "queryTimeout" ), 0 );
        maxCursors = parseInt( properties.getProperty( "opencursors" ), 300 );
        this.socket = socket;
        try {
            in = socket.getInputStream();
            out = socket.getOutputStream();
            connect( parseInt( properties.getProperty( "sduSize" ), 2920 ) );
            negotiate();
            logon();
            readVersion();
            // the login timeout only bounds the login
            socket.setSoTimeout( 0 );
            loggedOn = true;
        } catch( Throwable e ) {
            closeSocket();
            throw OraDriver.exceptionFactory.createConnectionError( (OraConnection)this, e );
        }
        readOpenCursors();
        try {
            if( "true".equals( properties.getProperty( "alterSession" ) ) ) {
                java.util.Locale locale = java.util.Locale.getDefault();
                runSql( "ALTER SESSION SET NLS_LANGUAGE='" + nlsName( locale.getDisplayLanguage( java.util.Locale.ENGLISH ) )
                        + "' NLS_TERRITORY='" + nlsName( locale.getDisplayCountry( java.util.Locale.ENGLISH ) ) + '\'' );
            }
            String initSql = properties.getProperty( "initSQL" );
            if( initSql != null && initSql.trim().length() > 0 ) {
                runSql( initSql );
            }
        } catch( SQLException e ) {
            close();
            throw e;
        }
    }

    private static String nlsName( String name ) {
        return name.toUpperCase().replace( "'", "''" );
    }

    private static int parseInt( String value, int defaultValue ) {
        try {
            return value == null || value.trim().length() == 0 ? defaultValue : Integer.parseInt( value.trim() );
        } catch( NumberFormatException e ) {
            return defaultValue;
        }
    }

    private void runSql( String sql ) throws SQLException {
        Statement st = createStatement();
        try {
            st.execute( sql );
        } finally {
            st.close();
        }
    }

    /**
     * Reads open_cursors of the server; without access to v$parameter the opencursors property
     * stays.
     */
    private void readOpenCursors() {
        try {
            PreparedStatement ps = prepareStatement( "select value from v$parameter where name = ?" );
            try {
                ps.setString( 1, "open_cursors" );
                ResultSet rs = ps.executeQuery();
                if( rs.next() ) {
                    maxCursors = Integer.parseInt( rs.getString( 1 ).trim() );
                }
                rs.close();
            } finally {
                ps.close();
            }
        } catch( Exception e ) {
            driver.logMessage( (OraConnection)this, "opencursors: " + maxCursors );
        }
    }

    // ---------------------------------------------------------------------------------------
    // TNS packets
    // ---------------------------------------------------------------------------------------

    private void connect( int sduSize ) throws IOException, SQLException {
        String host = properties.getProperty( "host" );
        String service = properties.getProperty( "service" );
        StringBuilder data = new StringBuilder( "(DESCRIPTION=(CONNECT_DATA=" );
        if( service != null && service.length() > 0 ) {
            data.append( "(SERVICE_NAME=" ).append( service ).append( ')' );
        } else {
            data.append( "(SID=" ).append( properties.getProperty( "sid" ) ).append( ')' );
        }
        if( "true".equals( properties.getProperty( "dedicated" ) ) ) {
            data.append( "(SERVER=DEDICATED)" );
        }
        data.append( "(CID=(PROGRAM=" ).append( properties.getProperty( "program" ) ).append( ")(HOST=" ).append( localHostName )
            .append( ")(USER=" ).append( System.getProperty( "user.name" ) ).append( ")))(ADDRESS=(PROTOCOL=TCP)(HOST=" ).append( host )
            .append( ")(PORT=" ).append( properties.getProperty( "port" ) ).append( ")))" );
        byte[] descriptor = data.toString().getBytes( StandardCharsets.US_ASCII );
        sdu = Math.max( 512, Math.min( sduSize, 32767 ) );
        // the connect descriptor follows the fixed fields at offset 58
        byte[] body = new byte[50 + descriptor.length];
        putShort( body, 0, TNS_VERSION );
        putShort( body, 2, TNS_LOWEST_VERSION );
        putShort( body, 4, 0 );                 // service options
        putShort( body, 6, sdu );
        putShort( body, 8, 32767 );             // transport data unit
        putShort( body, 10, 0x7F08 );           // protocol characteristics
        putShort( body, 12, 0 );                // line turnaround
        putShort( body, 14, 1 );                // the value one in hardware byte order
        putShort( body, 16, descriptor.length );
        putShort( body, 18, 58 );
        System.arraycopy( descriptor, 0, body, 50, descriptor.length );
        writePacket( PACKET_CONNECT, body, 0, body.length );

        byte[][] answer = new byte[1][];
        int type = readPacket( answer );
        byte[] reply = answer[0];
        if( type == PACKET_REFUSE ) {
            int length = getShort( reply, 2 );
            String text = new String( reply, 4, Math.min( length, reply.length - 4 ), StandardCharsets.US_ASCII );
            int code = parseInt( descriptorValue( text, "ERR" ), 12564 );
            throw OraDriver.exceptionFactory.createConnectionCodeError( null, "ORA-" + pad( code ) + ": TNS:" + refuseReason( code ), "08001", code );
        }
        if( type != PACKET_ACCEPT ) {
            throw new IOException( "Unexpected packet type " + type + " on connect." );
        }
        int accepted = getShort( reply, 4 );
        if( accepted >= 512 && accepted < sdu ) {
            sdu = accepted;
        }
    }

    private static String refuseReason( int code ) {
        switch( code ) {
            case 12505 :
                return "listener does not currently know of SID given in connect descriptor";
            case 12514 :
                return "listener does not currently know of service requested in connect descriptor";
            case 12519 :
                return "no appropriate service handler found";
            default :
                return "connection refused";
        }
    }

    /**
     * Returns the value of (NAME=value) in a descriptor, or null.
     */
    private static String descriptorValue( String text, String name ) {
        int idx = text.indexOf( "(" + name + "=" );
        if( idx < 0 ) {
            return null;
        }
        int start = idx + name.length() + 2;
        int end = text.indexOf( ')', start );
        return end < 0 ? null : text.substring( start, end );
    }

    private static String pad( int code ) {
        String s = Integer.toString( code );
        return s.length() >= 5 ? s : "00000".substring( s.length() ) + s;
    }

    private static void putShort( byte[] b, int pos, int value ) {
        b[pos] = (byte)( value >> 8 );
        b[pos + 1] = (byte)value;
    }

    private static int getShort( byte[] b, int pos ) {
        return ( ( b[pos] & 0xFF ) << 8 ) | ( b[pos + 1] & 0xFF );
    }

    private void writePacket( int type, byte[] body, int offset, int length ) throws IOException {
        byte[] p = new byte[8 + length];
        putShort( p, 0, p.length );
        p[4] = (byte)type;
        System.arraycopy( body, offset, p, 8, length );
        if( tracePackets ) {
            trace( "send", p );
        }
        synchronized( writeLock ) {
            out.write( p );
            out.flush();
        }
    }

    private void trace( String direction, byte[] p ) {
        StringBuilder sb = new StringBuilder( direction ).append( ' ' ).append( p.length ).append( " bytes" );
        for( int i = 0; i < p.length; i++ ) {
            if( i % 32 == 0 ) {
                sb.append( "\n  " );
            }
            sb.append( Character.forDigit( ( p[i] >> 4 ) & 0xF, 16 ) ).append( Character.forDigit( p[i] & 0xF, 16 ) ).append( ' ' );
        }
        driver.logMessage( (OraConnection)this, sb.toString() );
    }

    /**
     * Reads one packet into body[0] (without header) and returns its type.
     */
    private int readPacket( byte[][] body ) throws IOException {
        byte[] header = new byte[8];
        readFully( header, 0, 8 );
        int length = getShort( header, 0 );
        if( length < 8 ) {
            throw new IOException( "Invalid packet length " + length + '.' );
        }
        byte[] b = new byte[length - 8];
        readFully( b, 0, b.length );
        if( tracePackets ) {
            byte[] p = new byte[length];
            System.arraycopy( header, 0, p, 0, 8 );
            System.arraycopy( b, 0, p, 8, b.length );
            trace( "receive", p );
        }
        body[0] = b;
        return header[4] & 0xFF;
    }

    private void readFully( byte[] b, int offset, int length ) throws IOException {
        while( length > 0 ) {
            int n;
            try {
                n = in.read( b, offset, length );
            } catch( SocketTimeoutException e ) {
                // the query timeout cancels the call; its answer comes after the break
                if( loggedOn && inCall && !breakSent && queryTimeoutOfCall > 0 ) {
                    sendBreak();
                    socket.setSoTimeout( 0 );
                    continue;
                }
                throw e;
            }
            if( n < 0 ) {
                throw new IOException( "Connection closed by the server." );
            }
            offset += n;
            length -= n;
        }
    }

    /**
     * Reads the next DATA packet of an answer. A break from the server is answered with a reset,
     * and the answer goes on after the reset of the server.
     */
    final void nextDataPacket() throws IOException {
        byte[][] body = new byte[1][];
        while( true ) {
            int type = readPacket( body );
            if( type == PACKET_DATA ) {
                packet = body[0];
                packetPos = 2;
                packetEnd = packet.length;
                if( packetPos < packetEnd ) {
                    return;
                }
            } else if( type == PACKET_MARKER ) {
                if( body[0].length >= 3 && body[0][2] == MARKER_BREAK ) {
                    writePacket( PACKET_MARKER, new byte[] { 1, 0, MARKER_RESET }, 0, 3 );
                    // everything up to the reset of the server is dropped
                    do {
                        type = readPacket( body );
                    } while( type != PACKET_MARKER || body[0].length < 3 || body[0][2] != MARKER_RESET );
                }
            } else {
                throw new IOException( "Unexpected packet type " + type + '.' );
            }
        }
    }

    private void sendBreak() throws IOException {
        breakSent = true;
        writePacket( PACKET_MARKER, new byte[] { 1, 0, MARKER_BREAK }, 0, 3 );
    }

    /**
     * Cancels the call that runs on this connection, from another thread. The call ends with
     * ORA-01013.
     */
    void sendCancel() throws SQLException {
        try {
            synchronized( writeLock ) {
                if( inCall && !breakSent ) {
                    sendBreak();
                }
            }
        } catch( IOException e ) {
            throw OraDriver.exceptionFactory.createConnectionError( (OraConnection)this, e );
        }
    }

    // ---------------------------------------------------------------------------------------
    // Message primitives
    // ---------------------------------------------------------------------------------------

    final void writeByte( int value ) {
        request.write( value );
    }

    final void writeBoolean( boolean value ) {
        request.write( value ? 1 : 0 );
    }

    /**
     * Writes a number as its byte count (0x80 added for a negative value) and the big-endian
     * magnitude.
     */
    final void writeLong( long value ) {
        boolean negative = value < 0;
        long magnitude = negative ? -value : value;
        int count = 0;
        for( long v = magnitude; v != 0; v >>>= 8 ) {
            count++;
        }
        request.write( negative ? count | 0x80 : count );
        for( int i = count - 1; i >= 0; i-- ) {
            request.write( (int)( magnitude >>> ( 8 * i ) ) );
        }
    }

    /**
     * Writes a byte string; null and the empty string are the SQL NULL.
     */
    final void writeBytes( byte[] value ) {
        if( value == null || value.length == 0 ) {
            request.write( 0 );
        } else if( value.length < 253 ) {
            request.write( value.length );
            request.write( value, 0, value.length );
        } else {
            request.write( 0xFE );
            for( int pos = 0; pos < value.length; pos += 252 ) {
                int n = Math.min( 252, value.length - pos );
                request.write( n );
                request.write( value, pos, n );
            }
            request.write( 0 );
        }
    }

    private void writeString( String value ) {
        writeBytes( value == null ? null : value.getBytes( charset ) );
    }

    private void beginFunction( int function ) {
        request.reset();
        synchronized( cursorsToClose ) {
            if( !cursorsToClose.isEmpty() ) {
                request.write( MSG_PIGGYBACK );
                request.write( FN_CLOSE_CURSORS );
                request.write( nextSequence() );
                writeLong( cursorsToClose.size() );
                for( int i = 0; i < cursorsToClose.size(); i++ ) {
                    writeLong( ( (Integer)cursorsToClose.elementAt( i ) ).intValue() );
                }
                cursorsToClose.removeAllElements();
            }
        }
        request.write( MSG_FUNCTION );
        request.write( function );
        request.write( nextSequence() );
    }

    private int nextSequence() {
        sequence = ( sequence + 1 ) & 0x7F;
        return sequence == 0 ? ( sequence = 1 ) : sequence;
    }

    /**
     * Sends the message built so far in DATA packets of at most one session data unit.
     */
    final void sendRequest() throws IOException {
        byte[] data = request.toByteArray();
        request.reset();
        int max = sdu - 10;
        synchronized( writeLock ) {
            inCall = true;
            breakSent = false;
            for( int pos = 0; pos < data.length || pos == 0; pos += max ) {
                int n = Math.min( max, data.length - pos );
                byte[] body = new byte[2 + n];
                System.arraycopy( data, pos, body, 2, n );
                writePacket( PACKET_DATA, body, 0, body.length );
                if( data.length == 0 ) {
                    break;
                }
            }
        }
        packetPos = packetEnd = 0;
        // until the logon ends, the login timeout of OraDriver bounds every wait
        if( loggedOn ) {
            socket.setSoTimeout( queryTimeoutOfCall > 0 ? queryTimeoutOfCall * 1000 : networkTimeout );
        }
    }

    /**
     * The query timeout of the statement of the current call, in seconds; when it passes, the
     * call is cancelled. Other calls wait as long as the network timeout allows.
     */
    private int queryTimeoutOfCall;

    private int readUnsignedByte() throws IOException {
        if( packetPos >= packetEnd ) {
            nextDataPacket();
        }
        return packet[packetPos++] & 0xFF;
    }

    /**
     * Reads the type byte of the next message.
     */
    final int readCode() throws IOException {
        return readUnsignedByte();
    }

    final long readNumber() throws IOException {
        int count = readUnsignedByte();
        boolean negative = ( count & 0x80 ) != 0;
        count &= 0x7F;
        long value = 0;
        for( int i = 0; i < count; i++ ) {
            value = ( value << 8 ) | readUnsignedByte();
        }
        return negative ? -value : value;
    }

    private int readInt() throws IOException {
        return (int)readNumber();
    }

    /**
     * Reads a byte string; the SQL NULL gives an empty array.
     */
    private byte[] readBytes() throws IOException {
        int length = readUnsignedByte();
        if( length == 0 ) {
            return EMPTY_BYTES;
        }
        if( length != 0xFE ) {
            byte[] b = new byte[length];
            readRaw( b, 0, length );
            return b;
        }
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        for( int n = readUnsignedByte(); n != 0; n = readUnsignedByte() ) {
            byte[] b = new byte[n];
            readRaw( b, 0, n );
            chunks.write( b, 0, n );
        }
        return chunks.toByteArray();
    }

    /**
     * Reads and drops the given number of byte strings of an answer.
     */
    final void discardRows( int count ) throws IOException {
        for( int i = 0; i < count; i++ ) {
            readBytes();
        }
    }

    private void readRaw( byte[] b, int offset, int length ) throws IOException {
        while( length > 0 ) {
            if( packetPos >= packetEnd ) {
                nextDataPacket();
            }
            int n = Math.min( length, packetEnd - packetPos );
            System.arraycopy( packet, packetPos, b, offset, n );
            packetPos += n;
            offset += n;
            length -= n;
        }
    }

    private String readString() throws IOException {
        byte[] b = readBytes();
        return b.length == 0 ? null : new String( b, charset );
    }

    /**
     * Reads the description of column n into the buffer. Precision, scale, length and nullability
     * go into the slots the ColumnMetaData getters read them from.
     */
    final void readColumn( ColumnBuffer columns, int n ) throws IOException, SQLException {
        int type = readUnsignedByte();
        int precision = readInt();
        int scale = readInt();
        int maxLength = readInt();
        int maxChars = readInt();
        int charsetId = readInt();
        int csForm = readUnsignedByte();
        boolean nullable = readUnsignedByte() != 0;
        String name = readString();
        byte[] schema = readBytes();
        byte[] typeName = readBytes();
        columns.setType( n, type );
        columns.setPrecision( n, precision );
        columns.setScale( n, precision );
        columns.setDisplaySize( n, scale );
        columns.setNullable( n, maxChars > 0 ? maxChars : maxLength );
        columns.setSigned( n, nullable );
        columns.setMaxLength( n, maxLength );
        columns.setMaxChars( n, maxChars );
        columns.setCharsetId( n, charsetId );
        columns.setCsForm( n, csForm );
        columns.setColumnName( n, name == null ? "" : name );
        columns.setTypeName( n, schema.length == 0 ? null : schema );
        columns.setSchemaName( n, typeName.length == 0 ? null : typeName );
    }

    private ColumnBuffer readDescribe() throws IOException, SQLException {
        int count = readInt();
        ColumnBuffer columns = new ColumnBuffer( caseSensitive, count );
        for( int n = 0; n < count; n++ ) {
            readColumn( columns, n );
        }
        return columns;
    }

    /**
     * Reads the status that ends an answer. An ORA error other than 1403 (no data found) is
     * thrown.
     */
    final void readStatus() throws IOException, SQLException {
        lastCursor = readInt();
        lastCommand = readInt();
        lastRowCount = readInt();
        lastError = readInt();
        for( int i = 0; i < 4; i++ ) {
            lastRowId[i] = readInt();
        }
        lastMessage = lastError != 0 ? readString() : null;
        endCall();
        if( lastError != 0 && lastError != 1403 ) {
            String message = lastMessage != null ? lastMessage : "ORA-" + pad( lastError );
            throw OraDriver.exceptionFactory.createConnectionCodeError( (OraConnection)this, message.trim(), OraSQLException.GENERAL_ERROR, lastError );
        }
    }

    private void endCall() {
        synchronized( writeLock ) {
            inCall = false;
            cancelled = false;
        }
    }

    /**
     * Reads an answer that holds nothing but parameters and the status.
     */
    private void readSimpleAnswer( Object[] parameters ) throws IOException, SQLException {
        while( true ) {
            int code = readCode();
            switch( code ) {
                case MSG_PARAMETERS :
                    int count = readInt();
                    for( int i = 0; i < count; i++ ) {
                        byte[] value = readBytes();
                        if( parameters != null && i < parameters.length ) {
                            parameters[i] = value;
                        }
                    }
                    break;
                case MSG_STATUS :
                    readStatus();
                    return;
                default :
                    throw protocolError( code );
            }
        }
    }

    private SQLException protocolError( int code ) {
        invalid = true;
        closeSocket();
        endCall();
        return OraDriver.exceptionFactory.createConnectionStateError( (OraConnection)this, "Unknown message type in the answer of the server. <" + code + ">", "08S01" );
    }

    /**
     * After an I/O error, also a timeout, the session is out of step: the connection is closed
     * and marked invalid.
     */
    private SQLException failure( Throwable e ) {
        if( e instanceof SQLException ) {
            return (SQLException)e;
        }
        endCall();
        if( e instanceof IOException ) {
            invalid = true;
            closeSocket();
        }
        return OraDriver.exceptionFactory.createConnectionError( (OraConnection)this, e );
    }

    private void checkConnection() throws SQLException {
        if( closed || invalid ) {
            throw OraDriver.exceptionFactory.createConnectionStateError( (OraConnection)this, "The connection is closed.", "08003" );
        }
    }

    // ---------------------------------------------------------------------------------------
    // Negotiation and logon
    // ---------------------------------------------------------------------------------------

    private void negotiate() throws IOException, SQLException {
        request.reset();
        request.write( MSG_PROTOCOL );
        for( int version = 6; version >= 1; version-- ) {
            request.write( version );
        }
        request.write( 0 );
        writeBytes( ( "Java_TTC-" + driver.getMajorVersion() + '.' + driver.getMinorVersion() ).getBytes( StandardCharsets.US_ASCII ) );
        sendRequest();
        int code = readCode();
        if( code != MSG_PROTOCOL ) {
            throw protocolError( code );
        }
        readUnsignedByte(); // the version the server chose
        readBytes();        // banner of the server
        int charsetId = readInt();
        int nationalId = readInt();
        charset = charsetOf( charsetId );
        Charset national = charsetOf( nationalId );
        if( charset == null || national == null ) {
            throw OraDriver.exceptionFactory.createConnectionMessageError( null, "Unsupported character set of the server. <" + charsetId + ", " + nationalId + ">" );
        }
        nationalCharset = national;
        multiByte = charset.newEncoder().maxBytesPerChar() > 1;
        endCall();

        request.write( MSG_DATATYPES );
        writeLong( charsetId );
        writeLong( nationalId );
        writeLong( DATA_TYPES.length );
        for( int i = 0; i < DATA_TYPES.length; i++ ) {
            writeLong( DATA_TYPES[i] );
        }
        sendRequest();
        code = readCode();
        if( code != MSG_DATATYPES ) {
            throw protocolError( code );
        }
        int count = readInt();
        boolean[] accepted = new boolean[256];
        for( int i = 0; i < count; i++ ) {
            int type = readInt();
            if( type >= 0 && type < accepted.length ) {
                accepted[type] = true;
            }
        }
        endCall();
        // the types every statement needs
        if( !accepted[1] || !accepted[2] || !accepted[12] ) {
            throw OraDriver.exceptionFactory.createConnectionMessageError( null, "The server refused the data types VARCHAR2, NUMBER or DATE." );
        }
    }

    /**
     * The Java character set of an Oracle character set id.
     */
    static Charset charsetOf( int id ) {
        switch( id ) {
            case 1 :
                return StandardCharsets.US_ASCII;
            case 31 :
                return StandardCharsets.ISO_8859_1;
            case 178 :
                return Charset.forName( "windows-1252" );
            case 871 :
            case 873 :
                return StandardCharsets.UTF_8;
            case 2000 :
                return StandardCharsets.UTF_16BE;
            default :
                return null;
        }
    }

    private void logon() throws IOException, SQLException, GeneralSecurityException {
        String user = properties.getProperty( "user" );
        String password = properties.getProperty( "password", "" );
        String mode = properties.getProperty( "logonMode", "normal" );
        int logonMode = "sysdba".equalsIgnoreCase( mode ) ? 0x20 : "sysoper".equalsIgnoreCase( mode ) ? 0x40 : 0;

        beginFunction( FN_SESSION_KEY );
        writeString( user );
        writeLong( logonMode | 1 );
        writeKeyValues( new String[] { "AUTH_TERMINAL", "unknown", "AUTH_PROGRAM_NM", properties.getProperty( "program" ),
            "AUTH_MACHINE", localHostName, "AUTH_PID", "1234", "AUTH_SID", System.getProperty( "user.name" ) } );
        sendRequest();
        Map values = readKeyValues();
        String serverKey = (String)values.get( "AUTH_SESSKEY" );
        String salt = (String)values.get( "AUTH_VFR_DATA" );
        if( serverKey == null || salt == null ) {
            throw OraDriver.exceptionFactory.createConnectionMessageError( null, "The server sent no session key." );
        }
        byte[] verifier = verifierKey( password, fromHex( salt ) );
        byte[] serverSession = aes( Cipher.DECRYPT_MODE, verifier, fromHex( serverKey ) );
        byte[] clientSession = new byte[serverSession.length];
        SecureRandom random = new SecureRandom();
        random.nextBytes( clientSession );
        byte[] combined = combinedKey( serverSession, clientSession );
        byte[] secret = new byte[16 + password.getBytes( StandardCharsets.UTF_8 ).length];
        random.nextBytes( secret );
        System.arraycopy( password.getBytes( StandardCharsets.UTF_8 ), 0, secret, 16, secret.length - 16 );

        beginFunction( FN_AUTH );
        writeString( user );
        writeLong( logonMode | 1 );
        writeKeyValues( new String[] { "AUTH_SESSKEY", toHex( aes( Cipher.ENCRYPT_MODE, verifier, clientSession ) ),
            "AUTH_PASSWORD", toHex( aes( Cipher.ENCRYPT_MODE, combined, pkcsPad( secret ) ) ),
            "AUTH_TERMINAL", "unknown", "AUTH_PROGRAM_NM", properties.getProperty( "program" ), "AUTH_MACHINE", localHostName,
            "AUTH_PID", "1234", "AUTH_SID", System.getProperty( "user.name" ) } );
        sendRequest();
        readKeyValues();
    }

    private void writeKeyValues( String[] pairs ) {
        writeLong( pairs.length / 2 );
        for( int i = 0; i < pairs.length; i += 2 ) {
            writeString( pairs[i] );
            writeString( pairs[i + 1] );
            writeLong( 0 );
        }
    }

    private Map readKeyValues() throws IOException, SQLException {
        Map values = new HashMap();
        while( true ) {
            int code = readCode();
            if( code == MSG_STATUS ) {
                readStatus();
                return values;
            }
            if( code != MSG_PARAMETERS ) {
                throw protocolError( code );
            }
            int count = readInt();
            for( int i = 0; i < count; i++ ) {
                String key = readString();
                String value = readString();
                readNumber();
                values.put( key, value );
            }
        }
    }

    /**
     * The AES-192 key of the password verifier: SHA-1 of password and salt, filled up with zeros.
     */
    static byte[] verifierKey( String password, byte[] salt ) throws GeneralSecurityException {
        MessageDigest sha = MessageDigest.getInstance( "SHA-1" );
        sha.update( password.getBytes( StandardCharsets.UTF_8 ) );
        sha.update( salt );
        return Arrays.copyOf( sha.digest(), 24 );
    }

    /**
     * The key of the password: MD5 of bytes 16 to 31 and MD5 of bytes 32 to 39 of both session
     * keys XOR-ed, 24 bytes of the two digests.
     */
    static byte[] combinedKey( byte[] serverSession, byte[] clientSession ) throws GeneralSecurityException {
        byte[] mixed = new byte[24];
        for( int i = 0; i < 24; i++ ) {
            mixed[i] = (byte)( serverSession[16 + i] ^ clientSession[16 + i] );
        }
        MessageDigest md5 = MessageDigest.getInstance( "MD5" );
        byte[] first = md5.digest( Arrays.copyOfRange( mixed, 0, 16 ) );
        byte[] second = md5.digest( Arrays.copyOfRange( mixed, 16, 24 ) );
        byte[] key = new byte[24];
        System.arraycopy( first, 0, key, 0, 16 );
        System.arraycopy( second, 0, key, 16, 8 );
        return key;
    }

    /**
     * AES in CBC mode with a zero vector and no padding; the data is a multiple of 16 bytes.
     */
    static byte[] aes( int mode, byte[] key, byte[] data ) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance( "AES/CBC/NoPadding" );
        cipher.init( mode, new SecretKeySpec( key, "AES" ), new IvParameterSpec( new byte[16] ) );
        return cipher.doFinal( data );
    }

    private static byte[] pkcsPad( byte[] data ) {
        int n = 16 - data.length % 16;
        byte[] padded = Arrays.copyOf( data, data.length + n );
        Arrays.fill( padded, data.length, padded.length, (byte)n );
        return padded;
    }

    static String toHex( byte[] data ) {
        StringBuilder sb = new StringBuilder( data.length * 2 );
        for( int i = 0; i < data.length; i++ ) {
            sb.append( Character.toUpperCase( Character.forDigit( ( data[i] >> 4 ) & 0xF, 16 ) ) );
            sb.append( Character.toUpperCase( Character.forDigit( data[i] & 0xF, 16 ) ) );
        }
        return sb.toString();
    }

    static byte[] fromHex( String text ) {
        byte[] data = new byte[text.length() / 2];
        for( int i = 0; i < data.length; i++ ) {
            data[i] = (byte)Integer.parseInt( text.substring( 2 * i, 2 * i + 2 ), 16 );
        }
        return data;
    }

    /**
     * Reads the version of the server: 10.2.0.1 gives serverVersion 10201 and serverMajor 10.
     */
    private void readVersion() throws IOException, SQLException {
        beginFunction( FN_VERSION );
        sendRequest();
        Object[] values = new Object[2];
        readSimpleAnswer( values );
        long number = values[1] == null ? 0 : Long.parseLong( new String( (byte[])values[1], StandardCharsets.US_ASCII ) );
        serverMajor = (int)( number >> 24 ) & 0xFF;
        serverVersion = serverMajor * 1000 + (int)( ( number >> 20 ) & 0xF ) * 100 + (int)( ( number >> 12 ) & 0xFF ) * 10 + (int)( ( number >> 8 ) & 0xF );
        serverBanner = new String( (byte[])values[0], StandardCharsets.US_ASCII );
        driver.logMessage( (OraConnection)this, serverBanner );
    }

    // ---------------------------------------------------------------------------------------
    // Statements
    // ---------------------------------------------------------------------------------------

    /**
     * Parses and executes plain SQL on the cursor and returns {SQL command type, row count}. A
     * query (type 3) keeps its description on the cursor for describe.
     */
    synchronized int[] executeSql( Object cursor, byte[] sql, long options, OraStatement2 statement ) throws SQLException {
        checkConnection();
        CachedStatement cs = (CachedStatement)cursor;
        try {
            cs.setSql( sql );
            queryTimeoutOfCall = statement.queryTimeout;
            beginFunction( FN_ALL8 );
            writeLong( options | OPT_DESCRIBE | ( autoCommit ? OPT_COMMIT : 0 ) );
            writeLong( cs.getCursorId() );
            writeBytes( sql );
            writeLong( 0 );
            sendRequest();
            return readExecuteAnswer( cs, null, statement );
        } catch( Throwable e ) {
            throw failure( e );
        }
    }

    /**
     * Binds the parameters (all rows of the batch) and executes the prepared cursor. Returns
     * {SQL command type, row count}; outValues[0] gets the raw bytes of the output parameters.
     */
    synchronized int[] executeRequest( Object command, Object bindData, ParamParser binds, boolean batch, Object[] outValues, OraPreparedStatement2 statement ) throws SQLException {
        checkConnection();
        CachedStatement cs = (CachedStatement)command;
        int[] types = (int[])bindData;
        try {
            Vector rows = new Vector();
            if( batch ) {
                for( int i = 0; i < binds.getBatchCount(); i++ ) {
                    rows.addElement( bindValues( binds, i, types ) );
                }
            } else {
                rows.addElement( bindValues( binds, -1, types ) );
            }
            queryTimeoutOfCall = statement.queryTimeout;
            boolean parse = cs.getCursorId() == 0;
            beginFunction( FN_ALL8 );
            writeLong( ( parse ? OPT_PARSE | OPT_DESCRIBE : 0 ) | OPT_BIND | OPT_EXECUTE | ( autoCommit ? OPT_COMMIT : 0 ) );
            writeLong( cs.getCursorId() );
            writeBytes( parse ? cs.getSqlBytes() : null );
            writeLong( binds.paramCount );
            writeLong( rows.size() );
            int outCount = 0;
            for( int i = 0; i < binds.paramCount; i++ ) {
                Param param = binds.params[i];
                int direction = ( param.input ? 1 : 0 ) | ( param.output ? 2 : 0 );
                if( param.output ) {
                    outCount++;
                }
                writeLong( types[i] );
                writeLong( direction == 0 ? 1 : direction );
                writeByte( param.type == 16 ? 2 : 1 );
            }
            for( int r = 0; r < rows.size(); r++ ) {
                byte[][] values = (byte[][])rows.elementAt( r );
                for( int i = 0; i < values.length; i++ ) {
                    writeBytes( values[i] );
                }
            }
            sendRequest();
            Object[] outputs = new Object[outCount];
            int[] result;
            try {
                result = readExecuteAnswer( cs, outputs, statement );
            } catch( SQLException e ) {
                // a cursor whose SQL failed to parse is not used again
                if( parse ) {
                    cs.setCached( false );
                }
                throw e;
            }
            if( outValues != null ) {
                // without an answer to the output parameters, as after an error, there are no values
                outValues[0] = outCount > 0 && outputs[0] != null ? outputs : null;
            }
            return result;
        } catch( Throwable e ) {
            throw failure( e );
        }
    }

    private int[] readExecuteAnswer( CachedStatement cs, Object[] outputs, OraStatement2 statement ) throws IOException, SQLException {
        while( true ) {
            int code = readCode();
            switch( code ) {
                case MSG_DESCRIBE :
                    cs.setColumnBuffer( readDescribe() );
                    break;
                case MSG_PARAMETERS :
                    int count = readInt();
                    for( int i = 0; i < count; i++ ) {
                        byte[] value = readBytes();
                        if( outputs != null && i < outputs.length ) {
                            outputs[i] = value;
                        }
                    }
                    break;
                case MSG_STATUS :
                    try {
                        readStatus();
                    } finally {
                        if( lastCursor != 0 ) {
                            cs.setCursorId( lastCursor );
                        }
                    }
                    cs.setTableIndex( lastCommand );
                    if( statement != null && ( lastRowId[0] != 0 || lastRowId[2] != 0 ) ) {
                        statement.generatedKeyValue = new Base64Block( lastRowId[0], lastRowId[1], lastRowId[2], lastRowId[3] );
                    }
                    return new int[] { lastCommand, lastRowCount };
                default :
                    throw protocolError( code );
            }
        }
    }

    /**
     * Returns the columns of the query on the cursor; without a description from the execute,
     * the server is asked for it.
     */
    synchronized ColumnBuffer describe( Object cursor ) throws SQLException {
        CachedStatement cs = (CachedStatement)cursor;
        if( cs.columns == null ) {
            checkConnection();
            try {
                boolean parse = cs.getCursorId() == 0;
                beginFunction( FN_ALL8 );
                writeLong( ( parse ? OPT_PARSE : 0 ) | OPT_DESCRIBE );
                writeLong( cs.getCursorId() );
                writeBytes( parse ? cs.getSqlBytes() : null );
                writeLong( 0 );
                sendRequest();
                readExecuteAnswer( cs, null, null );
            } catch( Throwable e ) {
                throw failure( e );
            }
        }
        return cs.columns;
    }

    /**
     * Returns the columns of a cursor the server opened, such as a REF CURSOR output.
     */
    synchronized ColumnBuffer getColumnBuffer( int cursorId ) throws SQLException {
        CachedStatement cs = new CachedStatement( (OraConnection)this, cursorId, false );
        return describe( cs );
    }

    /**
     * Fetches up to count rows of the cursor into out[0], a Vector of Object[] with the raw bytes
     * of each column (an empty array is NULL). Character and binary values are cut to
     * maxFieldSize bytes when it is set. Returns false when the cursor has no more rows.
     */
    synchronized boolean fetch( Object cursor, ColumnBuffer columns, long mode, int count, Vector[] out, int maxFieldSize, int timeout ) throws SQLException {
        checkConnection();
        CachedStatement cs = (CachedStatement)cursor;
        Vector rows = new Vector();
        out[0] = rows;
        try {
            queryTimeoutOfCall = timeout;
            beginFunction( FN_ALL8 );
            writeLong( mode );
            writeLong( cs.getCursorId() );
            writeBytes( null );
            writeLong( count );
            sendRequest();
            int columnCount = columns.getColumnCount();
            while( true ) {
                int code = readCode();
                if( code == MSG_ROW ) {
                    Object[] row = new Object[columnCount];
                    for( int i = 0; i < columnCount; i++ ) {
                        byte[] value = readBytes();
                        if( maxFieldSize > 0 && value.length > maxFieldSize && isCut( columns.getType( i ) ) ) {
                            value = Arrays.copyOf( value, maxFieldSize );
                        }
                        row[i] = value;
                    }
                    rows.addElement( row );
                } else if( code == MSG_STATUS ) {
                    readStatus();
                    if( ( mode & OPT_CLOSE ) != 0 ) {
                        cs.setCursorId( 0 );
                    }
                    return lastError != 1403 && rows.size() == count;
                } else {
                    throw protocolError( code );
                }
            }
        } catch( Throwable e ) {
            throw failure( e );
        }
    }

    private static boolean isCut( int type ) {
        return type == 1 || type == 8 || type == 23 || type == 24 || type == 96;
    }

    /**
     * Closes the server cursor with the next call.
     */
    final void closeCursor( int cursorId ) {
        if( cursorId != 0 ) {
            synchronized( cursorsToClose ) {
                cursorsToClose.addElement( Integer.valueOf( cursorId ) );
            }
        }
    }

    /**
     * Reads from a LOB on the server. LOB_GET_LENGTH puts the length into ((long[])out)[0];
     * LOB_READ reads length bytes or characters from the 1-based offset into ((byte[][])out)[0]
     * for a BLOB or appends them to the OraStringBuffer out for a CLOB.
     */
    synchronized void readLob( byte[] locator, int operation, boolean national, long offset, int length, Object data, Object out ) throws SQLException {
        checkConnection();
        try {
            beginFunction( FN_LOBOPS );
            writeBytes( locator );
            writeLong( operation );
            writeLong( offset );
            writeLong( length );
            sendRequest();
            Object[] values = new Object[1];
            readSimpleAnswer( values );
            byte[] value = values[0] == null ? EMPTY_BYTES : (byte[])values[0];
            if( operation == LOB_GET_LENGTH ) {
                ( (long[])out )[0] = Long.parseLong( new String( value, StandardCharsets.US_ASCII ) );
            } else if( out instanceof OraStringBuffer ) {
                ( (OraStringBuffer)out ).append( new String( value, national ? nationalCharset : charset ) );
            } else {
                ( (Object[])out )[0] = value;
            }
        } catch( Throwable e ) {
            throw failure( e );
        }
    }

    // ---------------------------------------------------------------------------------------
    // Bind values
    // ---------------------------------------------------------------------------------------

    /**
     * The Oracle data type a parameter is bound with.
     */
    final int bindType( Param param ) {
        switch( param.type & 0xFFFF ) {
            case 1 :
            case 3 :
            case 4 :
                return 2;
            case 6 :
                return param.sqlType == 11 ? 11 : 23;
            case 7 :
            case 15 :
                return 12;
            case 8 :
                return timestampToDate ? 12 : 180;
            case 9 :
            case 10 :
            case 12 :
                return 8;
            case 11 :
                return 24;
            case 13 :
                return 113;
            case 14 :
            case 16 :
                return 112;
            case 1234 :
                return 102;
            default :
                return 1;
        }
    }

    /**
     * Encodes the parameters of the current values (row -1) or of a batch row; a parameter that is
     * neither set nor an output is refused as Oracle does, with ORA-01008.
     */
    private byte[][] bindValues( ParamParser binds, int row, int[] types ) throws SQLException, IOException {
        Param[] params = row < 0 ? binds.params : binds.getBatch( row );
        byte[][] values = new byte[params.length][];
        for( int i = 0; i < params.length; i++ ) {
            if( !params[i].output && !( row < 0 ? binds.isParamSet( i ) : binds.isBatchParamSet( i, row ) ) ) {
                throw OraDriver.exceptionFactory.createConnectionCodeError( (OraConnection)this, "ORA-01008: not all variables bound", OraSQLException.GENERAL_ERROR, 1008 );
            }
            values[i] = params[i].input && params[i].type != 1234 ? encodeValue( params[i], types[i] ) : null;
        }
        return values;
    }

    private byte[] encodeValue( Param param, int type ) throws SQLException, IOException {
        Object value = param.value;
        if( value == null ) {
            return null;
        }
        if( value instanceof LobValue ) {
            // a LOB of the server goes by its locator
            return ( (LobValue)value ).locator;
        }
        switch( type ) {
            case 2 :
                if( value instanceof BigDecimal ) {
                    return NumberConverter.fromBigDecimal( (BigDecimal)value );
                }
                if( value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte ) {
                    return NumberConverter.fromBigDecimal( BigDecimal.valueOf( ( (Number)value ).longValue() ) );
                }
                String text = value.toString().trim();
                if( text.endsWith( "Infinity" ) ) {
                    return text.startsWith( "-" ) ? new byte[] { 0 } : new byte[] { (byte)0xFF, 101 };
                }
                return NumberConverter.fromBigDecimal( new BigDecimal( text ) );
            case 12 :
            case 180 :
                return encodeDate( value, type == 180 );
            case 11 :
            case 23 :
            case 24 :
            case 113 :
                if( value instanceof byte[] ) {
                    return (byte[])value;
                }
                if( value instanceof Blob ) {
                    Blob blob = (Blob)value;
                    return blob.getBytes( 1, (int)blob.length() );
                }
                return readStream( (InputStream)value, param.length );
            default :
                Charset cs = param.type == 16 ? nationalCharset : charset;
                if( value instanceof Clob ) {
                    Clob clob = (Clob)value;
                    return clob.getSubString( 1, (int)clob.length() ).getBytes( cs );
                }
                if( value instanceof Reader ) {
                    return readReader( (Reader)value, param.length ).getBytes( cs );
                }
                if( value instanceof InputStream ) {
                    byte[] b = readStream( (InputStream)value, param.length );
                    // ASCII streams are single bytes per character; Unicode streams two
                    return ( ( param.type & 0xFFFF ) == 10 ? new String( b, StandardCharsets.UTF_16BE ) : new String( b, StandardCharsets.ISO_8859_1 ) ).getBytes( cs );
                }
                return value.toString().getBytes( cs );
        }
    }

    private static byte[] readStream( InputStream stream, int length ) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream( Math.max( length, 32 ) );
        byte[] buffer = new byte[8192];
        int remaining = length;
        while( remaining > 0 ) {
            int n = stream.read( buffer, 0, Math.min( buffer.length, remaining ) );
            if( n < 0 ) {
                break;
            }
            bytes.write( buffer, 0, n );
            remaining -= n;
        }
        return bytes.toByteArray();
    }

    private static String readReader( Reader reader, int length ) throws IOException {
        StringBuilder text = new StringBuilder( Math.max( length, 16 ) );
        char[] buffer = new char[4096];
        int remaining = length;
        while( remaining > 0 ) {
            int n = reader.read( buffer, 0, Math.min( buffer.length, remaining ) );
            if( n < 0 ) {
                break;
            }
            text.append( buffer, 0, n );
            remaining -= n;
        }
        return text.toString();
    }

    /**
     * Encodes a date or timestamp in the local time zone, or in the zone of a Calendar value:
     * century + 100, year + 100, month, day, hour + 1, minute + 1, second + 1, and for a TIMESTAMP
     * the nanoseconds big-endian.
     */
    static byte[] encodeDate( Object value, boolean timestamp ) {
        Calendar cal;
        int nanos = 0;
        if( value instanceof Calendar ) {
            cal = (Calendar)value;
            nanos = cal.get( Calendar.MILLISECOND ) * 1000000;
        } else {
            java.util.Date date = (java.util.Date)value;
            cal = Calendar.getInstance();
            cal.setTime( date );
            nanos = date instanceof Timestamp ? ( (Timestamp)date ).getNanos() : cal.get( Calendar.MILLISECOND ) * 1000000;
        }
        int year = cal.get( Calendar.YEAR );
        if( cal.get( Calendar.ERA ) == java.util.GregorianCalendar.BC ) {
            year = 1 - year;
        }
        byte[] b = new byte[timestamp ? 11 : 7];
        b[0] = (byte)( year / 100 + 100 );
        b[1] = (byte)( year % 100 + 100 );
        b[2] = (byte)( cal.get( Calendar.MONTH ) + 1 );
        b[3] = (byte)cal.get( Calendar.DAY_OF_MONTH );
        b[4] = (byte)( cal.get( Calendar.HOUR_OF_DAY ) + 1 );
        b[5] = (byte)( cal.get( Calendar.MINUTE ) + 1 );
        b[6] = (byte)( cal.get( Calendar.SECOND ) + 1 );
        if( timestamp ) {
            b[7] = (byte)( nanos >> 24 );
            b[8] = (byte)( nanos >> 16 );
            b[9] = (byte)( nanos >> 8 );
            b[10] = (byte)nanos;
        }
        return b;
    }

    /**
     * Client LOBs are bound with their content, so they stay as they are.
     */
    Object convertValue( Object value ) {
        return value;
    }

    /**
     * Forgets the LOBs bound for the last execution. They went with their content, so nothing of
     * them is left on the server.
     */
    void closeStreams( Vector streams ) {
        streams.removeAllElements();
    }

    /**
     * Whether a value of this length is too long to bind inline: more than 4000 bytes in SQL, more
     * than 32767 in PL/SQL, counted with three bytes per character in a multibyte character set.
     */
    final boolean useLob( boolean plsql, int length ) {
        int limit = plsql ? 32767 : 4000;
        return ( multiByte ? length * 3 : length ) > limit;
    }

    // ---------------------------------------------------------------------------------------
    // Text
    // ---------------------------------------------------------------------------------------

    final byte[] encodeSql( String sql ) {
        return sql.getBytes( charset );
    }

    /**
     * Decodes length bytes of character data, all of them for -1; an empty array is NULL.
     */
    final String decodeString( byte[] data, int length ) {
        if( data == null || data.length == 0 ) {
            return null;
        }
        return new String( data, 0, length < 0 ? data.length : length, charset );
    }

    final String decodeNational( byte[] data ) {
        return data == null || data.length == 0 ? null : new String( data, nationalCharset );
    }

    final String internString( byte[] data, int length ) {
        String s = decodeString( data, length );
        return s == null ? null : s.intern();
    }

    /**
     * The text of a ROWID value, as it is bound back: its characters.
     */
    final String readRowId( byte[] data, int length ) {
        return decodeString( data, length );
    }

    final String formatRowId( byte[] data, int length ) {
        return data == null ? null : new String( data, 0, length < 0 ? data.length : length, StandardCharsets.ISO_8859_1 );
    }

    static String formatBytes( byte[] data ) {
        return data == null ? null : toHex( data );
    }

    static boolean rowIdEquals( byte[] a, byte[] b ) {
        return Arrays.equals( a, b );
    }

    /**
     * Returns the index of word in text, ignoring case, or -1.
     */
    static int indexOf( String text, String word ) {
        return indexOf( text.toCharArray(), word.toCharArray(), 0, text.length() );
    }

    static int indexOf( char[] text, char c, int from, int to ) {
        for( int i = Math.max( from, 0 ); i < to && i < text.length; i++ ) {
            if( text[i] == c ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of word in text between from and to, ignoring case, or -1.
     */
    static int indexOf( char[] text, char[] word, int from, int to ) {
        int last = Math.min( to, text.length ) - word.length;
        for( int i = Math.max( from, 0 ); i <= last; i++ ) {
            if( matchesAt( text, word, i ) == i + word.length ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the keyword in text between from and to, ignoring case, as a whole
     * word; an underscore of the keyword stands for white space, so group_by finds "GROUP  BY".
     */
    static int indexOfKeyword( char[] text, char[] keyword, int from, int to ) {
        int end = Math.min( to, text.length );
        for( int i = Math.max( from, 0 ); i < end; i++ ) {
            if( i > 0 && isWordChar( text[i - 1] ) ) {
                continue;
            }
            int stop = matchesAt( text, keyword, i );
            if( stop > 0 && stop <= end && ( stop == text.length || !isWordChar( text[stop] ) ) ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index after the word if it matches at pos, else -1.
     */
    private static int matchesAt( char[] text, char[] word, int pos ) {
        int t = pos;
        for( int w = 0; w < word.length; w++ ) {
            if( word[w] == '_' && w > 0 && w < word.length - 1 ) {
                if( t >= text.length || !Character.isWhitespace( text[t] ) ) {
                    return -1;
                }
                while( t < text.length && Character.isWhitespace( text[t] ) ) {
                    t++;
                }
                continue;
            }
            if( t >= text.length || Character.toLowerCase( text[t] ) != Character.toLowerCase( word[w] ) ) {
                return -1;
            }
            t++;
        }
        return t;
    }

    private static boolean isWordChar( char c ) {
        return Character.isLetterOrDigit( c ) || c == '_' || c == '$' || c == '#';
    }

    static int skipWhitespace( char[] text, int pos ) {
        while( pos < text.length && Character.isWhitespace( text[pos] ) ) {
            pos++;
        }
        return pos;
    }

    /**
     * Returns the index after the last character before end that is not white space.
     */
    static int trimEnd( char[] text, int end ) {
        while( end > 0 && Character.isWhitespace( text[end - 1] ) ) {
            end--;
        }
        return end;
    }

    /**
     * Reports a method this driver does not support: an exception with the property
     * reportUnsupportedMethods, else a warning on the connection.
     */
    final void notSupported( String method ) throws SQLException {
        SQLException e = OraDriver.exceptionFactory.createConnectionStateError( (OraConnection)this, "Method not supported: " + method, "IM001" );
        if( "true".equals( properties.getProperty( "reportUnsupportedMethods" ) ) ) {
            throw e;
        }
        addWarning( e );
    }

    /**
     * Fails for a method whose result this driver cannot give.
     */
    final void unsupported( String method ) throws SQLException {
        throw OraDriver.exceptionFactory.createConnectionStateError( (OraConnection)this, "Method not supported: " + method, "IM001" );
    }

    /**
     * Adds an error that is only reported, such as a client info property that cannot be set, to
     * the warnings of the connection.
     */
    final void addWarning( SQLException e ) {
        addWarning( new SQLWarning( e.getMessage(), e.getSQLState() ) );
    }

    private void addWarning( SQLWarning warning ) {
        if( warnings == null ) {
            warnings = warning;
        } else {
            warnings.setNextWarning( warning );
        }
    }

    // ---------------------------------------------------------------------------------------
    // java.sql.Connection
    // ---------------------------------------------------------------------------------------

    public Statement createStatement() throws SQLException {
        checkConnection();
        return OraDriver.exceptionFactory.createCursor( (OraConnection)this );
    }

    public Statement createStatement( int resultSetType, int resultSetConcurrency ) throws SQLException {
        OraStatement2 st = (OraStatement2)createStatement();
        st.setTypes( resultSetType, resultSetConcurrency );
        return st;
    }

    public Statement createStatement( int resultSetType, int resultSetConcurrency, int resultSetHoldability ) throws SQLException {
        return createStatement( resultSetType, resultSetConcurrency );
    }

    public PreparedStatement prepareStatement( String sql ) throws SQLException {
        checkConnection();
        OraPreparedStatement2 ps = OraDriver.exceptionFactory.createPreparedStatement( (OraConnection)this, sql );
        // 1 marks a statement without generated keys
        ps.paramMode = 1;
        return ps;
    }

    public PreparedStatement prepareStatement( String sql, int resultSetType, int resultSetConcurrency ) throws SQLException {
        OraPreparedStatement2 ps = (OraPreparedStatement2)prepareStatement( sql );
        ps.setTypes( resultSetType, resultSetConcurrency );
        return ps;
    }

    public PreparedStatement prepareStatement( String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability ) throws SQLException {
        return prepareStatement( sql, resultSetType, resultSetConcurrency );
    }

    public PreparedStatement prepareStatement( String sql, int autoGeneratedKeys ) throws SQLException {
        OraPreparedStatement2 ps = (OraPreparedStatement2)prepareStatement( sql );
        ps.paramMode = autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS ? 0 : 1;
        return ps;
    }

    public PreparedStatement prepareStatement( String sql, int[] columnIndexes ) throws SQLException {
        OraPreparedStatement2 ps = (OraPreparedStatement2)prepareStatement( sql );
        ps.paramTypes = columnIndexes;
        return ps;
    }

    public PreparedStatement prepareStatement( String sql, String[] columnNames ) throws SQLException {
        OraPreparedStatement2 ps = (OraPreparedStatement2)prepareStatement( sql );
        ps.paramNames = columnNames;
        return ps;
    }

    public CallableStatement prepareCall( String sql ) throws SQLException {
        checkConnection();
        OraCallableStatement cs = OraDriver.exceptionFactory.createCallableStatement( (OraConnection)this, sql );
        cs.paramMode = 1;
        return (CallableStatement)cs;
    }

    public CallableStatement prepareCall( String sql, int resultSetType, int resultSetConcurrency ) throws SQLException {
        OraCallableStatement cs = (OraCallableStatement)prepareCall( sql );
        cs.setTypes( resultSetType, resultSetConcurrency );
        return (CallableStatement)cs;
    }

    public CallableStatement prepareCall( String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability ) throws SQLException {
        return prepareCall( sql, resultSetType, resultSetConcurrency );
    }

    /**
     * Returns the SQL with the JDBC escapes translated and each ? as :n.
     */
    public String nativeSQL( String sql ) throws SQLException {
        return OraDriver.exceptionFactory.createPlainStatement( (OraConnection)this, sql ).getSql();
    }

    public synchronized void setAutoCommit( boolean autoCommit ) throws SQLException {
        checkConnection();
        // switching it on commits the open transaction
        if( autoCommit && !this.autoCommit ) {
            commit();
        }
        this.autoCommit = autoCommit;
    }

    public boolean getAutoCommit() throws SQLException {
        return autoCommit;
    }

    public synchronized void commit() throws SQLException {
        simpleCall( FN_COMMIT );
    }

    public synchronized void rollback() throws SQLException {
        simpleCall( FN_ROLLBACK );
    }

    private void simpleCall( int function ) throws SQLException {
        checkConnection();
        try {
            queryTimeoutOfCall = 0;
            beginFunction( function );
            sendRequest();
            readSimpleAnswer( null );
        } catch( Throwable e ) {
            throw failure( e );
        }
    }

    /**
     * Tests the session with a round trip; a session without an answer within the timeout is
     * broken.
     */
    public boolean isValid( int timeout ) {
        if( invalid ) {
            return false;
        }
        synchronized( this ) {
            int old = networkTimeout;
            try {
                networkTimeout = timeout * 1000;
                simpleCall( FN_PING );
                return true;
            } catch( Exception e ) {
                invalid = true;
                closeSocket();
                return false;
            } finally {
                networkTimeout = old;
            }
        }
    }

    /**
     * Logs off and closes the socket. Cursors of this connection are closed by the server with
     * the session.
     */
    public synchronized void close() throws SQLException {
        if( closed ) {
            return;
        }
        closed = true;
        if( invalid || socket == null ) {
            return;
        }
        try {
            queryTimeoutOfCall = 0;
            beginFunction( FN_LOGOFF );
            sendRequest();
            readSimpleAnswer( null );
        } catch( Throwable e ) {
            driver.logException( e );
        } finally {
            activeCursors.removeAllElements();
            closeSocket();
        }
    }

    private void closeSocket() {
        try {
            if( socket != null ) {
                socket.close();
            }
        } catch( IOException e ) {
            // nothing left to do
        }
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        checkConnection();
        return (DatabaseMetaData)OraDriver.exceptionFactory.createSessionAdapter( (OraConnection)this );
    }

    /**
     * Only kept as a hint; Oracle sets read only per transaction.
     */
    public void setReadOnly( boolean readOnly ) throws SQLException {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() throws SQLException {
        return readOnly;
    }

    /**
     * Oracle has no catalogs; this is ignored.
     */
    public void setCatalog( String catalog ) throws SQLException {
    }

    public String getCatalog() throws SQLException {
        return null;
    }

    /**
     * Oracle has the levels READ COMMITTED and SERIALIZABLE.
     */
    public void setTransactionIsolation( int level ) throws SQLException {
        String name;
        switch( level ) {
            case Connection.TRANSACTION_READ_COMMITTED :
                name = "READ COMMITTED";
                break;
            case Connection.TRANSACTION_SERIALIZABLE :
                name = "SERIALIZABLE";
                break;
            default :
                throw OraDriver.exceptionFactory.createConnectionMessageError( (OraConnection)this, "Unsupported transaction isolation level. <" + level + ">" );
        }
        if( level != isolation ) {
            runSql( "ALTER SESSION SET ISOLATION_LEVEL = " + name );
            isolation = level;
        }
    }

    public int getTransactionIsolation() throws SQLException {
        return isolation;
    }

    public SQLWarning getWarnings() throws SQLException {
        return warnings;
    }

    public void clearWarnings() throws SQLException {
        warnings = null;
    }

    public Map getTypeMap() throws SQLException {
        return typeMap;
    }

    public void setTypeMap( Map map ) throws SQLException {
        typeMap = map;
    }

    public void setHoldability( int holdability ) throws SQLException {
        this.holdability = holdability;
    }

    public int getHoldability() throws SQLException {
        return holdability;
    }

    public Savepoint setSavepoint() throws SQLException {
        return setSavepoint( null );
    }

    public Savepoint setSavepoint( String name ) throws SQLException {
        SavepointImpl savepoint = OraDriver.exceptionFactory.createWarning( name );
        runSql( "SAVEPOINT " + savepoint.getSavepointName() );
        return savepoint;
    }

    public void rollback( Savepoint savepoint ) throws SQLException {
        runSql( "ROLLBACK TO SAVEPOINT " + savepoint.getSavepointName() );
    }

    /**
     * Oracle releases savepoints only with the end of the transaction.
     */
    public void releaseSavepoint( Savepoint savepoint ) throws SQLException {
    }

    /**
     * JDBC 4.1
     */
    public void setSchema( String schema ) throws SQLException {
        runSql( "ALTER SESSION SET CURRENT_SCHEMA = " + schema );
    }

    /**
     * JDBC 4.1
     */
    public String getSchema() throws SQLException {
        Statement st = createStatement();
        try {
            ResultSet rs = st.executeQuery( "SELECT SYS_CONTEXT('USERENV', 'CURRENT_SCHEMA') FROM DUAL" );
            return rs.next() ? rs.getString( 1 ) : null;
        } finally {
            st.close();
        }
    }

    /**
     * JDBC 4.1: closes the socket at once, without logoff.
     */
    public void abort( Executor executor ) throws SQLException {
        closed = true;
        invalid = true;
        closeSocket();
    }

    /**
     * JDBC 4.1: the longest wait for an answer of the server, in milliseconds; 0 waits without
     * limit.
     */
    public void setNetworkTimeout( Executor executor, int milliseconds ) throws SQLException {
        networkTimeout = milliseconds;
        try {
            socket.setSoTimeout( milliseconds );
        } catch( IOException e ) {
            throw OraDriver.exceptionFactory.createConnectionError( (OraConnection)this, e );
        }
    }

    public int getNetworkTimeout() throws SQLException {
        return networkTimeout;
    }
}
