/*
 * Stand-in for an Oracle server, part of OracleStandIn (see there): one client session. It reads
 * the TNS packets and calls the driver sends, runs the SQL on its own H2 connection and answers in
 * the same protocol, with H2's results in Oracle's encodings and H2's errors as ORA- errors.
 */
package stubs.ora;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class StandInSession implements Runnable {

    private static final int PACKET_CONNECT = 1, PACKET_ACCEPT = 2, PACKET_REFUSE = 4, PACKET_DATA = 6, PACKET_MARKER = 12;
    private static final int MARKER_BREAK = 1, MARKER_RESET = 2;
    private static final int MSG_PROTOCOL = 1, MSG_DATATYPES = 2, MSG_FUNCTION = 3, MSG_STATUS = 4, MSG_ROW = 7,
        MSG_PARAMETERS = 8, MSG_DESCRIBE = 16, MSG_PIGGYBACK = 17;
    private static final int FN_LOGOFF = 9, FN_COMMIT = 14, FN_ROLLBACK = 15, FN_VERSION = 59, FN_ALL8 = 94, FN_LOBOPS = 96,
        FN_CLOSE_CURSORS = 105, FN_AUTH = 115, FN_SESSION_KEY = 118, FN_PING = 147;
    private static final int OPT_PARSE = 0x01, OPT_BIND = 0x08, OPT_EXECUTE = 0x20, OPT_FETCH = 0x40, OPT_CLOSE = 0x80,
        OPT_COMMIT = 0x100, OPT_DESCRIBE = 0x8000;
    private static final int CHARSET_AL32UTF8 = 873, CHARSET_AL16UTF16 = 2000;
    private static final int[] DATA_TYPES = { 1, 2, 8, 11, 12, 23, 24, 96, 112, 113, 180, 181 };
    /** 10.2.0.1.0 in the server's version number layout */
    private static final long VERSION_NUMBER = ( 10L << 24 ) | ( 2L << 20 ) | ( 0L << 12 ) | ( 1L << 8 );

    private final OracleStandIn server;
    private final Socket socket;
    private InputStream in;
    private OutputStream out;
    private int sdu = 2048;

    /** packets the reader thread received: DATA bodies and RESET markers; an empty array ends the input */
    private final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<byte[]>();
    private byte[] packet = new byte[0];
    private int packetPos;
    private final ByteArrayOutputStream answer = new ByteArrayOutputStream();

    private Connection db;
    private String user;
    private byte[] verifierKey;
    private byte[] serverSession;
    private final Map<Integer, Cursor> cursors = new HashMap<Integer, Cursor>();
    private final Map<Integer, Object> lobs = new HashMap<Integer, Object>();
    private int nextCursor = 1;
    /** the cursor and the row count the status of the current call reports */
    private Cursor current;
    private int rowCount;
    private int nextLob = 1;

    /** set while a call runs; a break that arrives then cancels it */
    private boolean inCall;
    private boolean breakReceived;
    private java.sql.Statement running;

    /** A cursor: the SQL, its H2 statement and, for a query, the open result and its columns. */
    private static final class Cursor {
        final int id;
        String sql;
        int command;
        PreparedStatement statement;
        ResultSet result;
        int[] types;
        int fetched;

        Cursor( int id ) {
            this.id = id;
        }
    }

    /** An error of a call, answered with its ORA code. */
    private static final class OraError extends Exception {
        final int code;

        OraError( int code, String text ) {
            super( "ORA-" + String.format( "%05d", code ) + ": " + text );
            this.code = code;
        }
    }

    StandInSession( OracleStandIn server, Socket socket ) {
        this.server = server;
        this.socket = socket;
    }

    public void run() {
        try {
            in = socket.getInputStream();
            out = socket.getOutputStream();
            if( !accept() ) {
                return;
            }
            Thread reader = new Thread( this::readPackets, "ora-stand-in-reader" );
            reader.setDaemon( true );
            reader.start();
            while( serve() ) {
                // one request after the other
            }
        } catch( Exception e ) {
            // the client went away
        } finally {
            close();
        }
    }

    void close() {
        try {
            socket.close();
        } catch( IOException e ) {
            // closed anyway
        }
        try {
            if( db != null ) {
                db.rollback();
                db.close();
            }
        } catch( SQLException e ) {
            // closed anyway
        }
    }

    // ----------------------------------------------------------------------------------------
    // TNS packets
    // ----------------------------------------------------------------------------------------

    private byte[] readPacket( int[] type ) throws IOException {
        byte[] header = readFully( 8 );
        int length = ( ( header[0] & 0xFF ) << 8 ) | ( header[1] & 0xFF );
        type[0] = header[4] & 0xFF;
        return readFully( length - 8 );
    }

    private byte[] readFully( int length ) throws IOException {
        byte[] b = new byte[length];
        for( int pos = 0; pos < length; ) {
            int n = in.read( b, pos, length - pos );
            if( n < 0 ) {
                throw new IOException( "closed" );
            }
            pos += n;
        }
        return b;
    }

    private void writePacket( int type, byte[] body ) throws IOException {
        byte[] p = new byte[8 + body.length];
        p[0] = (byte)( p.length >> 8 );
        p[1] = (byte)p.length;
        p[4] = (byte)type;
        System.arraycopy( body, 0, p, 8, body.length );
        synchronized( out ) {
            out.write( p );
            out.flush();
        }
    }

    /**
     * Reads the CONNECT packet: a known SID or service gets ACCEPT, any other REFUSE.
     */
    private boolean accept() throws IOException {
        int[] type = new int[1];
        byte[] body = readPacket( type );
        if( type[0] != PACKET_CONNECT ) {
            return false;
        }
        int clientSdu = ( ( body[6] & 0xFF ) << 8 ) | ( body[7] & 0xFF );
        int length = ( ( body[16] & 0xFF ) << 8 ) | ( body[17] & 0xFF );
        int offset = ( ( body[18] & 0xFF ) << 8 ) | ( body[19] & 0xFF );
        String descriptor = new String( body, offset - 8, length, StandardCharsets.US_ASCII );
        String sid = value( descriptor, "SID" );
        String service = value( descriptor, "SERVICE_NAME" );
        String name = service != null ? service : sid;
        if( name == null || !name.equalsIgnoreCase( server.sid ) ) {
            int code = service != null ? 12514 : 12505;
            byte[] text = ( "(DESCRIPTION=(TMP=)(VSNNUM=169869568)(ERR=" + code + ")(ERROR_STACK=(ERROR=(CODE=" + code + ")(EMFI=4))))" )
                .getBytes( StandardCharsets.US_ASCII );
            byte[] refuse = new byte[4 + text.length];
            refuse[0] = 1;
            refuse[1] = 0;
            refuse[2] = (byte)( text.length >> 8 );
            refuse[3] = (byte)text.length;
            System.arraycopy( text, 0, refuse, 4, text.length );
            writePacket( PACKET_REFUSE, refuse );
            return false;
        }
        sdu = Math.max( 512, Math.min( clientSdu, 8192 ) );
        byte[] accept = new byte[16];
        accept[0] = 0x01;                       // version 314
        accept[1] = 0x3A;
        accept[4] = (byte)( sdu >> 8 );
        accept[5] = (byte)sdu;
        accept[6] = 0x7F;                       // transport data unit 32767
        accept[7] = (byte)0xFF;
        accept[9] = 1;                          // the value one in hardware byte order
        accept[12] = 24;                        // offset of the (empty) accept data
        writePacket( PACKET_ACCEPT, accept );
        return true;
    }

    private static String value( String descriptor, String name ) {
        int idx = descriptor.indexOf( "(" + name + "=" );
        if( idx < 0 ) {
            return null;
        }
        int start = idx + name.length() + 2;
        return descriptor.substring( start, descriptor.indexOf( ')', start ) );
    }

    /**
     * The reader thread: queues DATA packets and reset markers; a break cancels the running call.
     */
    private void readPackets() {
        int[] type = new int[1];
        try {
            while( true ) {
                byte[] body = readPacket( type );
                if( type[0] == PACKET_DATA ) {
                    packets.put( body );
                } else if( type[0] == PACKET_MARKER && body.length >= 3 ) {
                    if( body[2] == MARKER_BREAK ) {
                        synchronized( this ) {
                            if( inCall ) {
                                breakReceived = true;
                                if( running != null ) {
                                    running.cancel();
                                }
                            }
                        }
                    } else {
                        packets.put( body );
                    }
                }
            }
        } catch( Exception e ) {
            packets.add( new byte[0] );
        }
    }

    private int readByte() throws IOException {
        while( packetPos >= packet.length ) {
            try {
                packet = packets.take();
            } catch( InterruptedException e ) {
                throw new IOException( e );
            }
            if( packet.length == 0 ) {
                throw new IOException( "closed" );
            }
            if( packet.length == 3 && packet[2] == MARKER_RESET ) {
                packet = new byte[0];
                continue;
            }
            packetPos = 2;
        }
        return packet[packetPos++] & 0xFF;
    }

    private long readNumber() throws IOException {
        int count = readByte();
        boolean negative = ( count & 0x80 ) != 0;
        long value = 0;
        for( int i = 0; i < ( count & 0x7F ); i++ ) {
            value = ( value << 8 ) | readByte();
        }
        return negative ? -value : value;
    }

    private int readInt() throws IOException {
        return (int)readNumber();
    }

    /**
     * A byte string; the empty one is NULL.
     */
    private byte[] readBytes() throws IOException {
        int length = readByte();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if( length == 0xFE ) {
            for( int n = readByte(); n != 0; n = readByte() ) {
                for( int i = 0; i < n; i++ ) {
                    data.write( readByte() );
                }
            }
        } else {
            for( int i = 0; i < length; i++ ) {
                data.write( readByte() );
            }
        }
        return data.toByteArray();
    }

    private String readString() throws IOException {
        byte[] b = readBytes();
        return b.length == 0 ? null : new String( b, StandardCharsets.UTF_8 );
    }

    private void writeByte( int value ) {
        answer.write( value );
    }

    private void writeNumber( long value ) {
        boolean negative = value < 0;
        long magnitude = Math.abs( value );
        int count = 0;
        for( long v = magnitude; v != 0; v >>>= 8 ) {
            count++;
        }
        answer.write( negative ? count | 0x80 : count );
        for( int i = count - 1; i >= 0; i-- ) {
            answer.write( (int)( magnitude >>> ( 8 * i ) ) );
        }
    }

    private void writeBytes( byte[] value ) {
        if( value == null || value.length == 0 ) {
            answer.write( 0 );
        } else if( value.length < 253 ) {
            answer.write( value.length );
            answer.write( value, 0, value.length );
        } else {
            answer.write( 0xFE );
            for( int pos = 0; pos < value.length; pos += 252 ) {
                int n = Math.min( 252, value.length - pos );
                answer.write( n );
                answer.write( value, pos, n );
            }
            answer.write( 0 );
        }
    }

    private void writeString( String value ) {
        writeBytes( value == null ? null : value.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Sends the answer in DATA packets of at most one session data unit.
     */
    private void flush() throws IOException {
        byte[] data = answer.toByteArray();
        answer.reset();
        int max = sdu - 10;
        for( int pos = 0; pos < data.length; pos += max ) {
            int n = Math.min( max, data.length - pos );
            byte[] body = new byte[2 + n];
            System.arraycopy( data, pos, body, 2, n );
            writePacket( PACKET_DATA, body );
        }
    }

    private void writeStatus( Cursor cursor, int rowCount, OraError error ) {
        writeByte( MSG_STATUS );
        writeNumber( cursor == null ? 0 : cursor.id );
        writeNumber( cursor == null ? 0 : cursor.command );
        writeNumber( rowCount );
        writeNumber( error == null ? 0 : error.code );
        for( int i = 0; i < 4; i++ ) {
            writeNumber( 0 );
        }
        if( error != null ) {
            writeString( error.getMessage() );
        }
    }

    // ----------------------------------------------------------------------------------------
    // Requests
    // ----------------------------------------------------------------------------------------

    /**
     * Answers one request; false after the logoff.
     */
    private boolean serve() throws IOException {
        int code = readByte();
        switch( code ) {
            case MSG_PROTOCOL :
                while( readByte() != 0 ) {
                    // the versions the client speaks
                }
                readBytes();
                writeByte( MSG_PROTOCOL );
                writeByte( 6 );
                writeString( "stubs.ora stand-in over H2" );
                writeNumber( CHARSET_AL32UTF8 );
                writeNumber( CHARSET_AL16UTF16 );
                flush();
                return true;
            case MSG_DATATYPES :
                readNumber();
                readNumber();
                int count = readInt();
                int[] accepted = new int[count];
                int n = 0;
                for( int i = 0; i < count; i++ ) {
                    int type = readInt();
                    if( Arrays.stream( DATA_TYPES ).anyMatch( t -> t == type ) ) {
                        accepted[n++] = type;
                    }
                }
                writeByte( MSG_DATATYPES );
                writeNumber( n );
                for( int i = 0; i < n; i++ ) {
                    writeNumber( accepted[i] );
                }
                flush();
                return true;
            case MSG_PIGGYBACK :
                readByte();
                readByte();
                int closes = readInt();
                for( int i = 0; i < closes; i++ ) {
                    closeCursor( cursors.remove( readInt() ) );
                }
                return true;
            case MSG_FUNCTION :
                int function = readByte();
                readByte(); // sequence number
                synchronized( this ) {
                    inCall = true;
                    breakReceived = false;
                }
                boolean goOn = call( function );
                flush();
                return goOn;
            default :
                throw new IOException( "Unknown message " + code );
        }
    }

    private boolean call( int function ) throws IOException {
        current = null;
        rowCount = 0;
        try {
            if( db == null && function != FN_SESSION_KEY && function != FN_AUTH ) {
                throw new OraError( 1012, "not logged on" );
            }
            switch( function ) {
                case FN_SESSION_KEY :
                    sessionKey();
                    break;
                case FN_AUTH :
                    authenticate();
                    break;
                case FN_VERSION :
                    writeByte( MSG_PARAMETERS );
                    writeNumber( 2 );
                    writeString( "Oracle stand-in Release 10.2.0.1.0 (H2 " + org.h2.engine.Constants.FULL_VERSION + ")" );
                    writeString( Long.toString( VERSION_NUMBER ) );
                    break;
                case FN_ALL8 :
                    statement();
                    break;
                case FN_COMMIT :
                    db.commit();
                    break;
                case FN_ROLLBACK :
                    db.rollback();
                    break;
                case FN_LOBOPS :
                    lob();
                    break;
                case FN_PING :
                    break;
                case FN_LOGOFF :
                    finish( null, 0, null );
                    return false;
                default :
                    throw new OraError( 3115, "unsupported network datatype or representation" );
            }
            finish( current, rowCount, null );
        } catch( OraError e ) {
            finish( current, rowCount, e );
        } catch( SQLException e ) {
            finish( current, rowCount, oraError( e ) );
        }
        return true;
    }

    /**
     * Ends the answer with the status; a call that a break interrupted ends with the marker
     * exchange and ORA-01013 instead.
     */
    private void finish( Cursor cursor, int rowCount, OraError error ) throws IOException {
        boolean broken;
        synchronized( this ) {
            inCall = false;
            broken = breakReceived;
            breakReceived = false;
            running = null;
        }
        if( broken ) {
            answer.reset();
            writePacket( PACKET_MARKER, new byte[] { 1, 0, MARKER_BREAK } );
            // drops the rest of the request up to the reset of the client
            try {
                byte[] p;
                do {
                    p = packets.take();
                } while( p.length != 0 && !( p.length == 3 && p[2] == MARKER_RESET ) );
            } catch( InterruptedException e ) {
                throw new IOException( e );
            }
            packet = new byte[0];
            writePacket( PACKET_MARKER, new byte[] { 1, 0, MARKER_RESET } );
            writeStatus( cursor, 0, new OraError( 1013, "user requested cancel of current operation" ) );
            return;
        }
        writeStatus( cursor, rowCount, error );
    }

    // ----------------------------------------------------------------------------------------
    // Logon
    // ----------------------------------------------------------------------------------------

    private Map<String, String> readKeyValues() throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        int count = readInt();
        for( int i = 0; i < count; i++ ) {
            String key = readString();
            String value = readString();
            readNumber();
            values.put( key, value );
        }
        return values;
    }

    private void writeKeyValue( String key, String value, int flags ) {
        writeString( key );
        writeString( value );
        writeNumber( flags );
    }

    /**
     * First logon call: the session key of the server, encrypted with the verifier of the user's
     * password, and the salt. An unknown user gets a key of a random password, so the answer does
     * not tell whether the user exists.
     */
    private void sessionKey() throws IOException, OraError {
        user = readString();
        readNumber();
        readKeyValues();
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[10];
        random.nextBytes( salt );
        String password = server.password( user );
        if( password == null ) {
            byte[] unknown = new byte[16];
            random.nextBytes( unknown );
            password = toHex( unknown );
        }
        serverSession = new byte[48];
        random.nextBytes( serverSession );
        try {
            MessageDigest sha = MessageDigest.getInstance( "SHA-1" );
            sha.update( password.getBytes( StandardCharsets.UTF_8 ) );
            sha.update( salt );
            verifierKey = Arrays.copyOf( sha.digest(), 24 );
            writeByte( MSG_PARAMETERS );
            writeNumber( 2 );
            writeKeyValue( "AUTH_SESSKEY", toHex( aes( Cipher.ENCRYPT_MODE, verifierKey, serverSession ) ), 1 );
            writeKeyValue( "AUTH_VFR_DATA", toHex( salt ), 6949 );
        } catch( GeneralSecurityException e ) {
            throw new OraError( 28040, "No matching authentication protocol" );
        }
    }

    /**
     * Second logon call: decrypts the password with the key of both session keys; a wrong one is
     * refused with ORA-01017.
     */
    private void authenticate() throws IOException, OraError, SQLException {
        String name = readString();
        readNumber();
        Map<String, String> values = readKeyValues();
        String password = server.password( name );
        if( verifierKey == null || password == null || !name.equals( user ) || values.get( "AUTH_SESSKEY" ) == null
            || values.get( "AUTH_PASSWORD" ) == null ) {
            throw new OraError( 1017, "invalid username/password; logon denied" );
        }
        String sent;
        try {
            byte[] clientSession = aes( Cipher.DECRYPT_MODE, verifierKey, fromHex( values.get( "AUTH_SESSKEY" ) ) );
            byte[] mixed = new byte[24];
            for( int i = 0; i < 24; i++ ) {
                mixed[i] = (byte)( serverSession[16 + i] ^ clientSession[16 + i] );
            }
            MessageDigest md5 = MessageDigest.getInstance( "MD5" );
            byte[] key = new byte[24];
            System.arraycopy( md5.digest( Arrays.copyOfRange( mixed, 0, 16 ) ), 0, key, 0, 16 );
            System.arraycopy( md5.digest( Arrays.copyOfRange( mixed, 16, 24 ) ), 0, key, 16, 8 );
            byte[] secret = aes( Cipher.DECRYPT_MODE, key, fromHex( values.get( "AUTH_PASSWORD" ) ) );
            int pad = secret[secret.length - 1] & 0xFF;
            sent = pad < 1 || pad > 16 || secret.length - pad < 16 ? null
                : new String( secret, 16, secret.length - pad - 16, StandardCharsets.UTF_8 );
        } catch( GeneralSecurityException | RuntimeException e ) {
            sent = null;
        }
        if( !password.equals( sent ) ) {
            throw new OraError( 1017, "invalid username/password; logon denied" );
        }
        db = server.openDatabase( name );
        writeByte( MSG_PARAMETERS );
        writeNumber( 2 );
        writeKeyValue( "AUTH_VERSION_NO", Long.toString( VERSION_NUMBER ), 0 );
        writeKeyValue( "AUTH_SESSION_ID", Integer.toString( System.identityHashCode( this ) ), 0 );
    }

    private static byte[] aes( int mode, byte[] key, byte[] data ) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance( "AES/CBC/NoPadding" );
        cipher.init( mode, new SecretKeySpec( key, "AES" ), new IvParameterSpec( new byte[16] ) );
        return cipher.doFinal( data );
    }

    private static String toHex( byte[] data ) {
        StringBuilder sb = new StringBuilder();
        for( byte b : data ) {
            sb.append( String.format( "%02X", b & 0xFF ) );
        }
        return sb.toString();
    }

    private static byte[] fromHex( String text ) {
        byte[] data = new byte[text.length() / 2];
        for( int i = 0; i < data.length; i++ ) {
            data[i] = (byte)Integer.parseInt( text.substring( 2 * i, 2 * i + 2 ), 16 );
        }
        return data;
    }

    // ----------------------------------------------------------------------------------------
    // Statements
    // ----------------------------------------------------------------------------------------

    /**
     * The statement call: parse, bind, execute, describe and fetch as its options say.
     */
    private void statement() throws IOException, OraError, SQLException {
        int options = readInt();
        int id = readInt();
        byte[] sql = readBytes();
        int count = readInt();
        int[] types = null;
        int[] directions = null;
        byte[][][] rows = null;
        if( ( options & OPT_BIND ) != 0 ) {
            int iterations = readInt();
            types = new int[count];
            directions = new int[count];
            for( int i = 0; i < count; i++ ) {
                types[i] = readInt();
                directions[i] = readInt();
                readByte(); // character set form
            }
            rows = new byte[iterations][count][];
            for( int r = 0; r < iterations; r++ ) {
                for( int i = 0; i < count; i++ ) {
                    rows[r][i] = readBytes();
                }
            }
        }
        Cursor cursor;
        if( id == 0 ) {
            cursor = new Cursor( nextCursor++ );
            cursors.put( cursor.id, cursor );
        } else if( ( cursor = cursors.get( id ) ) == null ) {
            throw new OraError( 1001, "invalid cursor" );
        }
        current = cursor;
        if( ( options & OPT_PARSE ) != 0 ) {
            closeResult( cursor );
            if( cursor.statement != null ) {
                cursor.statement.close();
                cursor.statement = null;
            }
            cursor.sql = new String( sql, StandardCharsets.UTF_8 );
            cursor.command = commandType( cursor.sql );
            try {
                cursor.statement = db.prepareStatement( placeholders( cursor.sql ) );
            } catch( SQLException e ) {
                // a cursor whose SQL does not parse is closed
                cursors.remove( cursor.id );
                current = null;
                throw e;
            }
        }
        if( cursor.statement == null ) {
            throw new OraError( 1001, "invalid cursor" );
        }
        if( directions != null ) {
            for( int d : directions ) {
                if( ( d & 2 ) != 0 ) {
                    throw new OraError( 3115, "unsupported network datatype or representation" );
                }
            }
        }
        if( ( options & OPT_EXECUTE ) != 0 ) {
            rowCount = execute( cursor, types, rows );
            if( ( options & OPT_COMMIT ) != 0 && cursor.command != 3 ) {
                db.commit();
            }
        }
        boolean describe = ( options & OPT_DESCRIBE ) != 0 && ( options & OPT_FETCH ) == 0;
        if( describe && cursor.command == 3 ) {
            describe( cursor );
        }
        if( ( options & OPT_FETCH ) != 0 ) {
            boolean end = fetch( cursor, count );
            rowCount = cursor.fetched;
            if( ( options & OPT_CLOSE ) != 0 ) {
                closeCursor( cursors.remove( cursor.id ) );
            }
            if( end ) {
                throw new OraError( 1403, "no data found" );
            }
        }
    }

    private int execute( Cursor cursor, int[] types, byte[][][] rows ) throws SQLException, OraError {
        PreparedStatement ps = cursor.statement;
        closeResult( cursor );
        synchronized( this ) {
            running = ps;
        }
        int total = 0;
        int iterations = rows == null ? 1 : rows.length;
        for( int r = 0; r < iterations; r++ ) {
            if( rows != null ) {
                for( int i = 0; i < types.length; i++ ) {
                    bind( ps, i + 1, types[i], rows[r][i] );
                }
            }
            if( cursor.command == 3 ) {
                cursor.result = ps.executeQuery();
                cursor.types = null;
                cursor.fetched = 0;
                return 0;
            }
            boolean isResult = ps.execute();
            total += isResult ? 0 : Math.max( ps.getUpdateCount(), 0 );
        }
        return total;
    }

    private void bind( PreparedStatement ps, int index, int type, byte[] value ) throws SQLException, OraError {
        if( value.length == 0 ) {
            ps.setObject( index, null );
            return;
        }
        switch( type ) {
            case 2 :
                ps.setBigDecimal( index, OracleValues.decodeNumber( value ) );
                break;
            case 12 :
            case 180 :
                ps.setObject( index, OracleValues.decodeDate( value ) );
                break;
            case 23 :
            case 24 :
            case 113 :
                ps.setBytes( index, value );
                break;
            case 1 :
            case 8 :
            case 11 :
            case 96 :
            case 112 :
                ps.setString( index, new String( value, StandardCharsets.UTF_8 ) );
                break;
            default :
                throw new OraError( 3115, "unsupported network datatype or representation" );
        }
    }

    /**
     * The Oracle type of each column of the result, after the H2 type.
     */
    private int[] columnTypes( Cursor cursor ) throws SQLException {
        if( cursor.types == null ) {
            ResultSetMetaData meta = cursor.result != null ? cursor.result.getMetaData() : cursor.statement.getMetaData();
            int[] types = new int[meta.getColumnCount()];
            for( int i = 0; i < types.length; i++ ) {
                types[i] = oracleType( meta, i + 1 );
            }
            if( cursor.result == null ) {
                return types;
            }
            cursor.types = types;
        }
        return cursor.types;
    }

    private static int oracleType( ResultSetMetaData meta, int column ) throws SQLException {
        switch( meta.getColumnType( column ) ) {
            case Types.NUMERIC :
            case Types.DECIMAL :
            case Types.INTEGER :
            case Types.BIGINT :
            case Types.SMALLINT :
            case Types.TINYINT :
            case Types.DOUBLE :
            case Types.FLOAT :
            case Types.REAL :
            case Types.BOOLEAN :
                return 2;
            case Types.CHAR :
            case Types.NCHAR :
                return 96;
            case Types.DATE :
            case Types.TIME :
                return 12;
            case Types.TIMESTAMP :
                return meta.getScale( column ) == 0 ? 12 : 180;
            case Types.TIMESTAMP_WITH_TIMEZONE :
                return 181;
            case Types.BINARY :
            case Types.VARBINARY :
            case Types.LONGVARBINARY :
                return 23;
            case Types.CLOB :
            case Types.NCLOB :
                return 112;
            case Types.BLOB :
                return 113;
            default :
                return 1;
        }
    }

    private void describe( Cursor cursor ) throws SQLException {
        ResultSetMetaData meta = cursor.result != null ? cursor.result.getMetaData() : cursor.statement.getMetaData();
        int[] types = columnTypes( cursor );
        writeByte( MSG_DESCRIBE );
        writeNumber( types.length );
        for( int i = 0; i < types.length; i++ ) {
            int column = i + 1;
            int type = types[i];
            int precision = 0;
            int scale = 0;
            int maxLength;
            int maxChars = 0;
            switch( type ) {
                case 2 :
                    maxLength = 22;
                    switch( meta.getColumnType( column ) ) {
                        case Types.INTEGER :
                            precision = 10;
                            break;
                        case Types.BIGINT :
                            precision = 19;
                            break;
                        case Types.SMALLINT :
                            precision = 5;
                            break;
                        case Types.TINYINT :
                            precision = 3;
                            break;
                        case Types.BOOLEAN :
                            precision = 1;
                            break;
                        case Types.DOUBLE :
                        case Types.FLOAT :
                            precision = 126;
                            scale = -127;
                            break;
                        case Types.REAL :
                            precision = 63;
                            scale = -127;
                            break;
                        default :
                            if( "DECFLOAT".equalsIgnoreCase( meta.getColumnTypeName( column ) ) ) {
                                scale = -127;
                            } else {
                                precision = meta.getPrecision( column );
                                scale = meta.getScale( column );
                            }
                    }
                    break;
                case 12 :
                    maxLength = 7;
                    break;
                case 180 :
                    maxLength = 11;
                    scale = meta.getScale( column );
                    break;
                case 181 :
                    maxLength = 13;
                    scale = meta.getScale( column );
                    break;
                case 112 :
                case 113 :
                    maxLength = 86;
                    break;
                default :
                    maxChars = Math.min( meta.getPrecision( column ), 32767 );
                    maxLength = type == 23 ? maxChars : Math.min( maxChars * 4, 32767 );
                    if( type == 23 ) {
                        maxChars = 0;
                    }
            }
            boolean character = type == 1 || type == 96 || type == 112;
            writeByte( type );
            writeNumber( precision );
            writeNumber( scale );
            writeNumber( maxLength );
            writeNumber( maxChars );
            writeNumber( character ? CHARSET_AL32UTF8 : 0 );
            writeByte( character ? 1 : 0 );
            writeByte( meta.isNullable( column ) == ResultSetMetaData.columnNoNulls ? 0 : 1 );
            writeString( meta.getColumnLabel( column ) );
            writeString( meta.getSchemaName( column ) );
            writeString( null );
        }
    }

    /**
     * Sends up to count rows; a result with fewer rows left is closed. Returns whether the rows
     * ended, which the status reports as ORA-01403.
     */
    private boolean fetch( Cursor cursor, int count ) throws SQLException, OraError {
        if( cursor.result == null ) {
            if( cursor.command == 3 ) {
                return true;
            }
            throw new OraError( 1002, "fetch out of sequence" );
        }
        int[] types = columnTypes( cursor );
        ResultSet rs = cursor.result;
        int n = 0;
        while( n < count && rs.next() ) {
            writeByte( MSG_ROW );
            for( int i = 0; i < types.length; i++ ) {
                writeBytes( encode( rs, i + 1, types[i] ) );
            }
            n++;
        }
        cursor.fetched += n;
        if( n < count ) {
            closeResult( cursor );
            return true;
        }
        return false;
    }

    private byte[] encode( ResultSet rs, int column, int type ) throws SQLException {
        switch( type ) {
            case 2 :
                BigDecimal number;
                try {
                    number = rs.getBigDecimal( column );
                } catch( SQLException e ) {
                    // an infinite DOUBLE has no BigDecimal
                    double d = rs.getDouble( column );
                    return d > 0 ? new byte[] { (byte)0xFF, 101 } : new byte[] { 0 };
                }
                return number == null ? null : OracleValues.encodeNumber( number );
            case 12 :
            case 180 :
                Object value = rs.getObject( column );
                if( value == null ) {
                    return null;
                }
                LocalDateTime time = value instanceof LocalTime ? ( (LocalTime)value ).atDate( java.time.LocalDate.of( 1970, 1, 1 ) )
                    : value instanceof java.time.LocalDate ? ( (java.time.LocalDate)value ).atStartOfDay()
                    : rs.getObject( column, LocalDateTime.class );
                return OracleValues.encodeDate( time, type == 180 );
            case 181 :
                OffsetDateTime offset = rs.getObject( column, OffsetDateTime.class );
                return offset == null ? null : OracleValues.encodeTimestampTz( offset );
            case 23 :
                return rs.getBytes( column );
            case 112 :
            case 113 :
                Object lob = type == 112 ? rs.getString( column ) : rs.getBytes( column );
                if( lob == null ) {
                    return null;
                }
                int id = nextLob++;
                lobs.put( id, lob );
                return new byte[] { (byte)( id >> 24 ), (byte)( id >> 16 ), (byte)( id >> 8 ), (byte)id, (byte)type };
            default :
                String s = rs.getString( column );
                return s == null ? null : s.getBytes( StandardCharsets.UTF_8 );
        }
    }

    /**
     * LOB call: the length, or a part from a 1-based offset, of a LOB a fetch sent.
     */
    private void lob() throws IOException, OraError {
        byte[] locator = readBytes();
        int operation = readInt();
        long offset = readNumber();
        long amount = readNumber();
        Object lob = locator.length == 5
            ? lobs.get( ( ( locator[0] & 0xFF ) << 24 ) | ( ( locator[1] & 0xFF ) << 16 ) | ( ( locator[2] & 0xFF ) << 8 ) | ( locator[3] & 0xFF ) )
            : null;
        if( lob == null ) {
            throw new OraError( 22275, "invalid LOB locator specified" );
        }
        int length = lob instanceof String ? ( (String)lob ).length() : ( (byte[])lob ).length;
        if( operation == 1 ) {
            writeByte( MSG_PARAMETERS );
            writeNumber( 1 );
            writeString( Integer.toString( length ) );
            return;
        }
        if( operation != 2 ) {
            throw new OraError( 3115, "unsupported network datatype or representation" );
        }
        if( offset < 1 || offset > length ) {
            throw new OraError( 1403, "no data found" );
        }
        writeByte( MSG_PARAMETERS );
        writeNumber( 1 );
        int start = (int)offset - 1;
        int end = (int)Math.min( length, start + amount );
        writeBytes( lob instanceof String ? ( (String)lob ).substring( start, end ).getBytes( StandardCharsets.UTF_8 )
            : Arrays.copyOfRange( (byte[])lob, start, end ) );
    }

    private void closeResult( Cursor cursor ) throws SQLException {
        if( cursor.result != null ) {
            cursor.result.close();
            cursor.result = null;
        }
    }

    private void closeCursor( Cursor cursor ) {
        if( cursor != null && cursor.statement != null ) {
            try {
                closeResult( cursor );
                cursor.statement.close();
            } catch( SQLException e ) {
                // closed anyway
            }
            cursor.statement = null;
        }
    }

    /**
     * The SQL command type of a statement, after its first keywords.
     */
    static int commandType( String sql ) {
        String[] words = sql.trim().replaceFirst( "^[(\\s]+", "" ).split( "[\\s(]+", 3 );
        String first = words[0].toUpperCase();
        String second = words.length > 1 ? words[1].toUpperCase() : "";
        switch( first ) {
            case "SELECT" :
            case "WITH" :
                return 3;
            case "INSERT" :
                return 2;
            case "UPDATE" :
                return 6;
            case "DELETE" :
                return 7;
            case "MERGE" :
                return 189;
            case "BEGIN" :
            case "DECLARE" :
            case "CALL" :
                return 47;
            case "COMMIT" :
                return 44;
            case "ROLLBACK" :
                return 45;
            case "SAVEPOINT" :
                return 46;
            case "TRUNCATE" :
                return 85;
            case "CREATE" :
                return "TABLE".equals( second ) ? 1 : "INDEX".equals( second ) ? 9 : "VIEW".equals( second ) ? 21 : 0;
            case "DROP" :
                return "TABLE".equals( second ) ? 12 : "INDEX".equals( second ) ? 10 : 0;
            case "ALTER" :
                return "TABLE".equals( second ) ? 15 : "SESSION".equals( second ) ? 42 : 0;
            default :
                return 0;
        }
    }

    /**
     * Replaces the binds :1, :name of the SQL by ?, outside literals and comments.
     */
    static String placeholders( String sql ) {
        StringBuilder sb = new StringBuilder( sql.length() );
        int len = sql.length();
        for( int i = 0; i < len; i++ ) {
            char c = sql.charAt( i );
            if( c == '\'' || c == '"' ) {
                int end = sql.indexOf( c, i + 1 );
                end = end < 0 ? len - 1 : end;
                sb.append( sql, i, end + 1 );
                i = end;
            } else if( c == '-' && i + 1 < len && sql.charAt( i + 1 ) == '-' ) {
                int end = sql.indexOf( '\n', i );
                end = end < 0 ? len - 1 : end;
                sb.append( sql, i, end + 1 );
                i = end;
            } else if( c == '/' && i + 1 < len && sql.charAt( i + 1 ) == '*' ) {
                int end = sql.indexOf( "*/", i + 2 );
                end = end < 0 ? len - 1 : end + 1;
                sb.append( sql, i, end + 1 );
                i = end;
            } else if( c == ':' && i + 1 < len && Character.isLetterOrDigit( sql.charAt( i + 1 ) ) && ( i == 0 || sql.charAt( i - 1 ) != ':' ) ) {
                int end = i + 1;
                while( end < len && ( Character.isLetterOrDigit( sql.charAt( end ) ) || sql.charAt( end ) == '_' ) ) {
                    end++;
                }
                sb.append( '?' );
                i = end - 1;
            } else {
                sb.append( c );
            }
        }
        return sb.toString();
    }

    /**
     * The ORA error of an H2 error.
     */
    static OraError oraError( SQLException e ) {
        String message = e.getMessage();
        int cut = message == null ? -1 : message.indexOf( "; SQL statement:" );
        String detail = cut < 0 ? String.valueOf( message ) : message.substring( 0, cut );
        switch( e.getErrorCode() ) {
            case 42102 :
            case 42104 :
            case 90079 :
                return new OraError( 942, "table or view does not exist" );
            case 42101 :
                return new OraError( 955, "name is already used by an existing object" );
            case 42122 :
            case 90022 :
                return new OraError( 904, "invalid identifier: " + detail );
            case 42000 :
            case 42001 :
                return new OraError( 900, "invalid SQL statement: " + detail );
            case 23505 :
                return new OraError( 1, "unique constraint violated: " + detail );
            case 23502 :
                return new OraError( 1400, "cannot insert NULL: " + detail );
            case 23503 :
            case 23506 :
                return new OraError( 2291, "integrity constraint violated - parent key not found" );
            case 23513 :
            case 23514 :
                return new OraError( 2290, "check constraint violated" );
            case 22001 :
                return new OraError( 12899, "value too large for column: " + detail );
            case 22018 :
                return new OraError( 1722, "invalid number" );
            case 22012 :
                return new OraError( 1476, "divisor is equal to zero" );
            case 57014 :
                return new OraError( 1013, "user requested cancel of current operation" );
            default :
                return new OraError( 600, "internal error code, arguments: [" + e.getErrorCode() + "], [" + detail + "]" );
        }
    }
}
