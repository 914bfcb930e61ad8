/*
 * Stand-in for an Oracle server, part of OracleStandIn (see there): one client session. It reads
 * the TNS packets and calls the driver sends, runs the SQL on its own H2 connection and answers in
 * the same protocol, with H2's results in Oracle's encodings and H2's errors as ORA- errors. The
 * SQL is handed to H2 with ROWID as SYS.ORA_ROWID of H2's row key and (+) joins as LEFT OUTER
 * JOIN, and ALTER SESSION as H2's settings; a block of one call runs the H2 function of that name,
 * or DBMS_LOB and JAVA_XA here. A LOB of a query on one table knows its row, so DBMS_LOB writes it
 * back there. SQL with a JDBC escape is refused with ORA-00911, as Oracle translates none.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves one client connection over the Oracle network protocol by running the client's SQL on an
 * H2 connection. Unlike an Oracle server, it runs no PL/SQL block other than one holding a single
 * call. It answers any function call its constants do not name with ORA-03115, and it always
 * reports release 10.2.0.1.0.
 */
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
    /**
     * Only these data types survive when the client lists the types it speaks; an Oracle server
     * also offers others, such as BINARY_FLOAT, BINARY_DOUBLE and the INTERVAL types.
     */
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
    private final Map<Integer, Lob> lobs = new HashMap<Integer, Lob>();
    private int nextCursor = 1;
    /** the cursor and the row count the status of the current call reports */
    private Cursor current;
    private int rowCount;
    private int nextLob = 1;
    /** the H2 row key of the row an INSERT of the current call added, or -1 */
    private long insertedRow = -1;
    /** the name of the global transaction branch of JAVA_XA, and whether it is prepared */
    private String xaBranch;
    private boolean xaPrepared;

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
        /** a block of one call */
        PlsqlCall call;
        /** 1 when H2 returns the row key of a query's one table as a last column that is not sent */
        int hidden;
        /** for each LOB column of such a query its table and column, as quoted H2 names */
        String[] lobTables;
        String[] lobColumns;
        /** for an INSERT: the query for the row key of the added row from its generated keys */
        String rowQuery;

        Cursor( int id ) {
            this.id = id;
        }
    }

    /**
     * A LOB a fetch sent, known to the client by its locator: the value, and the table row it
     * belongs to when the query named one; then the row holds the value.
     */
    private static final class Lob {
        final int id;
        final boolean character;
        Object value;
        String table;
        String column;
        long row;

        Lob( int id, boolean character, Object value ) {
            this.id = id;
            this.character = character;
            this.value = value;
        }

        /** the locator: the id and the type, CLOB or BLOB */
        byte[] locator() {
            return new byte[] { (byte)( id >> 24 ), (byte)( id >> 16 ), (byte)( id >> 8 ), (byte)id, (byte)( character ? 112 : 113 ) };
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
                if( !xaPrepared ) { // a prepared branch stays in doubt for a commit or rollback from another session
                    db.rollback();
                }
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
        // The rowid of an inserted row takes file number 1 and a block and row cut from bits of
        // the H2 row key, while an Oracle rowid names the actual datafile, block and slot of the
        // row.
        int[] rowid = insertedRow < 0 ? new int[4] : OracleValues.rowidParts( insertedRow );
        for( int i = 0; i < 4; i++ ) {
            writeNumber( rowid[i] );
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
        insertedRow = -1;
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
                    // The release text and number are fixed whatever H2 version runs underneath,
                    // while an Oracle server reports its own release here.
                    writeString( "Oracle stand-in Release 10.2.0.1.0 (H2 " + org.h2.engine.Constants.FULL_VERSION + ")" );
                    writeString( Long.toString( VERSION_NUMBER ) );
                    break;
                case FN_ALL8 :
                    statement();
                    break;
                case FN_COMMIT : // a commit or rollback leaves a prepared branch, as on Oracle
                    if( !xaPrepared ) {
                        db.commit();
                    }
                    break;
                case FN_ROLLBACK :
                    if( !xaPrepared ) {
                        db.rollback();
                    }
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
                // an Oracle server translates no JDBC escapes, while H2 translates them in every
                // statement it prepares: SQL that H2's translation would change is refused
                if( !db.nativeSQL( cursor.sql ).equals( cursor.sql ) ) {
                    throw new OraError( 911, "invalid character" );
                }
                prepare( cursor );
            } catch( SQLException | OraError e ) {
                // a cursor whose SQL does not parse is closed
                cursors.remove( cursor.id );
                current = null;
                throw e;
            }
        }
        if( cursor.statement == null && cursor.call == null ) {
            throw new OraError( 1001, "invalid cursor" );
        }
        if( ( options & OPT_EXECUTE ) != 0 && cursor.call != null ) {
            Object[] values = runCall( cursor, types, rows == null ? new byte[0][] : rows[0] );
            writeOutputs( types, directions, values );
        } else if( ( options & OPT_EXECUTE ) != 0 ) {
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

    private static final Pattern INSERT_TABLE = Pattern.compile( "(?is)\\s*insert\\s+into\\s+((?:\"[^\"]+\"|[\\w$#]+)(?:\\.(?:\"[^\"]+\"|[\\w$#]+))?)" );

    /**
     * Prepares the H2 statement of the cursor's SQL.
     */
    private void prepare( Cursor cursor ) throws SQLException {
        // A block that is not a single call gives no PlsqlCall and goes on to H2 as written, while
        // an Oracle server runs any anonymous PL/SQL block, with declarations, loops and several
        // statements.
        cursor.call = cursor.command == 47 ? PlsqlCall.parse( cursor.sql ) : null;
        cursor.hidden = 0;
        cursor.lobTables = null;
        cursor.rowQuery = null;
        if( cursor.call != null ) {
            cursor.statement = cursor.call.isBuiltIn() ? null : db.prepareStatement( cursor.call.toH2() );
            return;
        }
        String sql = cursor.command == 42 ? alterSession( cursor.sql ) : outerJoins( placeholders( cursor.sql ) );
        Matcher insert = INSERT_TABLE.matcher( sql );
        if( cursor.command == 2 && insert.lookingAt() ) {
            prepareInsert( cursor, sql, insert.group( 1 ) );
            return;
        }
        cursor.statement = db.prepareStatement( sql );
        if( cursor.command == 3 ) {
            lobRows( cursor, sql );
        }
    }

    private static final Pattern SESSION_SETTING = Pattern.compile( "(?i)(\\w+)\\s*=\\s*('(?:[^']|'')*'|\"[^\"]*\"|READ\\s+COMMITTED|[\\w$#]+)" );

    /**
     * ALTER SESSION SET in H2's terms: the isolation level and the current schema are set in H2,
     * any other setting, such as NLS_LANGUAGE and NLS_TERRITORY, is kept as an H2 variable of its
     * name.
     */
    static String alterSession( String sql ) {
        StringBuilder h2 = new StringBuilder();
        Matcher m = SESSION_SETTING.matcher( sql );
        while( m.find() ) {
            String name = m.group( 1 ).toUpperCase();
            // Settings other than the isolation level and the schema only become H2 variables and
            // change nothing, while on Oracle NLS_DATE_FORMAT and the other NLS settings change
            // how dates, numbers and messages are converted and shown.
            h2.append( h2.length() > 0 ? "; " : "" ).append( name.equals( "ISOLATION_LEVEL" ) ? "SET SESSION CHARACTERISTICS AS TRANSACTION ISOLATION LEVEL "
                : name.equals( "CURRENT_SCHEMA" ) ? "SET SCHEMA " : "SET @" + name + " = " ).append( m.group( 2 ) );
        }
        return h2.toString();
    }

    /**
     * An INSERT reports the row key of the row it added: found by the generated primary key, or
     * the highest row key of a table without one.
     */
    private void prepareInsert( Cursor cursor, String sql, String name ) throws SQLException {
        String[] parts = name.split( "\\.(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)" );
        String schema = parts.length > 1 ? identifier( parts[0] ) : db.getSchema();
        String table = identifier( parts[parts.length - 1] );
        String[] keys = new String[0];
        try( ResultSet rs = db.getMetaData().getPrimaryKeys( null, schema, table ) ) {
            List<String> list = new ArrayList<String>();
            while( rs.next() ) {
                while( list.size() < rs.getInt( "KEY_SEQ" ) ) {
                    list.add( null );
                }
                list.set( rs.getInt( "KEY_SEQ" ) - 1, rs.getString( "COLUMN_NAME" ) );
            }
            keys = list.toArray( keys );
        }
        StringBuilder query = new StringBuilder( keys.length == 0 ? "SELECT MAX(_ROWID_)" : "SELECT _ROWID_" );
        query.append( " FROM " ).append( quote( schema ) ).append( '.' ).append( quote( table ) );
        for( int i = 0; i < keys.length; i++ ) {
            query.append( i == 0 ? " WHERE " : " AND " ).append( quote( keys[i] ) ).append( " = ?" );
        }
        cursor.rowQuery = query.toString();
        cursor.statement = keys.length == 0 ? db.prepareStatement( sql ) : db.prepareStatement( sql, keys );
    }

    /**
     * The H2 row key of the row an INSERT added.
     */
    private long insertedRow( Cursor cursor, PreparedStatement insert ) throws SQLException {
        try( PreparedStatement query = db.prepareStatement( cursor.rowQuery ) ) {
            if( cursor.rowQuery.indexOf( '?' ) > 0 ) {
                try( ResultSet keys = insert.getGeneratedKeys() ) {
                    if( !keys.next() ) {
                        return -1;
                    }
                    for( int i = 1; i <= keys.getMetaData().getColumnCount(); i++ ) {
                        query.setObject( i, keys.getObject( i ) );
                    }
                }
            }
            try( ResultSet rs = query.executeQuery() ) {
                return rs.next() ? rs.getLong( 1 ) : -1;
            }
        }
    }

    /**
     * A query whose LOB columns come from one table also selects that table's row key as a last
     * column, which is not sent; its LOBs then know their row.
     */
    private void lobRows( Cursor cursor, String sql ) throws SQLException {
        ResultSetMetaData meta = cursor.statement.getMetaData();
        String[] tables = new String[meta.getColumnCount()];
        String[] columns = new String[tables.length];
        String table = null;
        for( int i = 0; i < tables.length; i++ ) {
            int type = meta.getColumnType( i + 1 );
            if( ( type == Types.CLOB || type == Types.NCLOB || type == Types.BLOB ) && !meta.getTableName( i + 1 ).isEmpty() ) {
                tables[i] = quote( meta.getSchemaName( i + 1 ) ) + '.' + quote( meta.getTableName( i + 1 ) );
                columns[i] = quote( meta.getColumnName( i + 1 ) );
                if( table != null && !table.equals( tables[i] ) ) {
                    return;
                }
                table = tables[i];
            }
        }
        int from = topLevel( sql, "FROM", 0 );
        // When the LOB columns come from more than one table, or no top-level FROM is found, the
        // query's LOBs get no row, so a DBMS_LOB change alters only the copy this session keeps;
        // an Oracle locator refers to the LOB stored in the row.
        if( table == null || from < 0 ) {
            return;
        }
        try {
            PreparedStatement ps = db.prepareStatement( sql.substring( 0, from ) + ", _ROWID_ " + sql.substring( from ) );
            cursor.statement.close();
            cursor.statement = ps;
            cursor.hidden = 1;
            cursor.lobTables = tables;
            cursor.lobColumns = columns;
        } catch( SQLException e ) {
            // the row key is ambiguous, as in a join: the LOBs of this query have no row
        }
    }

    private static String identifier( String name ) {
        return name.startsWith( "\"" ) ? name.substring( 1, name.length() - 1 ) : name.toUpperCase();
    }

    private static String quote( String name ) {
        return '"' + name.replace( "\"", "\"\"" ) + '"';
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
        if( cursor.rowQuery != null && iterations == 1 && total == 1 ) {
            insertedRow = insertedRow( cursor, ps );
        }
        return total;
    }

    private void bind( PreparedStatement ps, int index, int type, byte[] value ) throws SQLException, OraError {
        if( value.length == 0 ) {
            ps.setObject( index, null );
            return;
        }
        Lob lob = type == 112 || type == 113 ? locator( value ) : null;
        if( lob != null ) {
            ps.setObject( index, current( lob ) );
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
            // A bind of any type not listed, TIMESTAMP WITH TIME ZONE (181) among them although
            // the type negotiation accepts it, is refused here with ORA-03115, while an Oracle
            // server accepts binds of that type.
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
            int[] types = new int[meta.getColumnCount() - cursor.hidden];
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
        if( isRowid( meta, column ) ) {
            return 11;
        }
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
                // An H2 timestamp of scale 0 is described and sent as a 7-byte DATE, while Oracle
                // describes a TIMESTAMP(0) column as a TIMESTAMP with fractional precision 0.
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

    /**
     * Whether the column is the ROWID pseudo column, which H2 gets as SYS.ORA_ROWID.
     */
    private static boolean isRowid( ResultSetMetaData meta, int column ) throws SQLException {
        return meta.getColumnLabel( column ).toUpperCase().contains( "ORA_ROWID(" );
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
            writeString( isRowid( meta, column ) ? "ROWID" : meta.getColumnLabel( column ) );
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
                writeBytes( encode( cursor, rs, i + 1, types[i] ) );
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

    private byte[] encode( Cursor cursor, ResultSet rs, int column, int type ) throws SQLException {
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
                Object content = type == 112 ? rs.getString( column ) : rs.getBytes( column );
                if( content == null ) {
                    return null;
                }
                Lob lob = new Lob( nextLob++, type == 112, content );
                if( cursor.lobTables != null && cursor.lobTables[column - 1] != null ) {
                    lob.table = cursor.lobTables[column - 1];
                    lob.column = cursor.lobColumns[column - 1];
                    lob.row = rs.getLong( cursor.types.length + 1 );
                }
                lobs.put( lob.id, lob );
                return lob.locator();
            default :
                String s = rs.getString( column );
                return s == null ? null : s.getBytes( StandardCharsets.UTF_8 );
        }
    }

    /**
     * LOB call: the length, or a part from a 1-based offset, of a LOB a fetch sent.
     */
    private void lob() throws IOException, OraError, SQLException {
        byte[] locator = readBytes();
        int operation = readInt();
        long offset = readNumber();
        long amount = readNumber();
        Lob entry = locator( locator );
        if( entry == null ) {
            throw new OraError( 22275, "invalid LOB locator specified" );
        }
        Object lob = current( entry );
        int length = lob instanceof String ? ( (String)lob ).length() : ( (byte[])lob ).length;
        if( operation == 1 ) {
            writeByte( MSG_PARAMETERS );
            writeNumber( 1 );
            writeString( Integer.toString( length ) );
            return;
        }
        // Only the length and the read operation are served; an Oracle server also writes, trims,
        // erases and appends a LOB through its LOB calls, which here get ORA-03115.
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

    /**
     * The LOB of a locator this session sent, or null.
     */
    private Lob locator( byte[] locator ) {
        if( locator == null || locator.length != 5 ) {
            return null;
        }
        Lob lob = lobs.get( ( ( locator[0] & 0xFF ) << 24 ) | ( ( locator[1] & 0xFF ) << 16 ) | ( ( locator[2] & 0xFF ) << 8 ) | ( locator[3] & 0xFF ) );
        return lob != null && Arrays.equals( locator, lob.locator() ) ? lob : null;
    }

    /**
     * The value of a LOB, a String or a byte[]: read from its row if it has one.
     */
    private Object current( Lob lob ) throws SQLException {
        if( lob.table != null ) {
            try( PreparedStatement ps = db.prepareStatement( "SELECT " + lob.column + " FROM " + lob.table + " WHERE _ROWID_ = ?" ) ) {
                ps.setLong( 1, lob.row );
                try( ResultSet rs = ps.executeQuery() ) {
                    if( rs.next() ) {
                        lob.value = lob.character ? rs.getString( 1 ) : rs.getBytes( 1 );
                    }
                }
            }
        }
        return lob.value == null ? ( lob.character ? (Object)"" : new byte[0] ) : lob.value;
    }

    /**
     * Stores the new value of a LOB, in its row if it has one.
     */
    private void store( Lob lob, Object value ) throws SQLException {
        if( lob.table != null ) {
            // The row is updated whether or not this transaction locked it, while Oracle refuses a
            // write to a LOB whose row the transaction has not locked, with ORA-22920.
            try( PreparedStatement ps = db.prepareStatement( "UPDATE " + lob.table + " SET " + lob.column + " = ? WHERE _ROWID_ = ?" ) ) {
                ps.setObject( 1, value );
                ps.setLong( 2, lob.row );
                ps.executeUpdate();
            }
        }
        lob.value = value;
    }

    // ----------------------------------------------------------------------------------------
    // Blocks of one call
    // ----------------------------------------------------------------------------------------

    /**
     * Runs a block of one call and returns the value of each bind after the call: the result of a
     * function, and for a procedure the columns of the row of the result set the H2 function
     * returns, one for each argument in order.
     */
    private Object[] runCall( Cursor cursor, int[] types, byte[][] row ) throws SQLException, OraError {
        PlsqlCall call = cursor.call;
        Object[] args = new Object[call.binds.length];
        for( int i = 0; i < args.length; i++ ) {
            args[i] = call.binds[i] >= 0 ? decode( types[call.binds[i]], row[call.binds[i]] ) : literal( call.texts[i] );
        }
        Object result = null;
        if( call.name.startsWith( "DBMS_LOB." ) ) {
            result = dbmsLob( call.name.substring( 9 ), args );
        } else if( call.name.startsWith( "JAVA_XA." ) ) {
            result = javaXa( call.name.substring( 8 ), args );
        } else {
            PreparedStatement ps = cursor.statement;
            synchronized( this ) {
                running = ps;
            }
            int index = 1;
            for( int i = 0; i < args.length; i++ ) {
                if( call.binds[i] >= 0 ) {
                    bind( ps, index++, types[call.binds[i]], row[call.binds[i]] );
                }
            }
            if( ps.execute() ) {
                try( ResultSet rs = ps.getResultSet() ) {
                    if( rs.next() ) {
                        if( call.result >= 0 ) {
                            result = rs.getObject( 1 );
                        } else {
                            for( int i = 0; i < args.length && i < rs.getMetaData().getColumnCount(); i++ ) {
                                args[i] = rs.getObject( i + 1 );
                            }
                        }
                    }
                }
            }
        }
        Object[] values = new Object[row.length];
        for( int i = 0; i < args.length; i++ ) {
            if( call.binds[i] >= 0 ) {
                values[call.binds[i]] = args[i];
            }
        }
        if( call.result >= 0 ) {
            values[call.result] = result;
        }
        return values;
    }

    /**
     * The value of a bind: a LOB this session sent is that LOB.
     */
    private Object decode( int type, byte[] value ) {
        if( value == null || value.length == 0 ) {
            return null;
        }
        switch( type ) {
            case 2 :
                return OracleValues.decodeNumber( value );
            case 12 :
            case 180 :
                return OracleValues.decodeDate( value );
            case 23 :
            case 24 :
                return value;
            case 112 :
            case 113 :
                Lob lob = locator( value );
                return lob != null ? lob : type == 113 ? value : new String( value, StandardCharsets.UTF_8 );
            default :
                return new String( value, StandardCharsets.UTF_8 );
        }
    }

    private static Object literal( String text ) {
        if( text.startsWith( "'" ) ) {
            return text.substring( 1, text.length() - 1 ).replace( "''", "'" );
        }
        // Other argument text, such as 1E3, a date literal or an expression, stays a String for
        // the DBMS_LOB and JAVA_XA calls run here, while an Oracle server evaluates any expression
        // given as an argument.
        return text.equalsIgnoreCase( "NULL" ) ? null : text.matches( "[-+]?[0-9]+(\\.[0-9]*)?" ) ? new BigDecimal( text ) : text;
    }

    /**
     * Sends the values of the output binds in the types the client bound them with.
     */
    private void writeOutputs( int[] types, int[] directions, Object[] values ) throws SQLException {
        int count = 0;
        for( int i = 0; directions != null && i < directions.length; i++ ) {
            count += ( directions[i] & 2 ) != 0 ? 1 : 0;
        }
        if( count == 0 ) {
            return;
        }
        writeByte( MSG_PARAMETERS );
        writeNumber( count );
        for( int i = 0; i < directions.length; i++ ) {
            if( ( directions[i] & 2 ) != 0 ) {
                writeBytes( encodeValue( values[i], types[i] ) );
            }
        }
    }

    private byte[] encodeValue( Object value, int type ) throws SQLException {
        if( value instanceof java.sql.Clob ) {
            value = ( (java.sql.Clob)value ).getSubString( 1, (int)( (java.sql.Clob)value ).length() );
        } else if( value instanceof java.sql.Blob ) {
            value = ( (java.sql.Blob)value ).getBytes( 1, (int)( (java.sql.Blob)value ).length() );
        }
        if( value == null ) {
            return null;
        }
        if( value instanceof Lob ) {
            return ( (Lob)value ).locator();
        }
        switch( type ) {
            case 2 :
                return OracleValues.encodeNumber( value instanceof Boolean ? ( (Boolean)value ? BigDecimal.ONE : BigDecimal.ZERO ) : new BigDecimal( value.toString() ) );
            case 12 :
            case 180 :
                LocalDateTime time = value instanceof LocalDateTime ? (LocalDateTime)value
                    : value instanceof java.sql.Timestamp ? ( (java.sql.Timestamp)value ).toLocalDateTime()
                    : value instanceof java.sql.Date ? ( (java.sql.Date)value ).toLocalDate().atStartOfDay()
                    : LocalDateTime.parse( value.toString().replace( ' ', 'T' ) );
                return OracleValues.encodeDate( time, type == 180 );
            default :
                return value instanceof byte[] ? (byte[])value : value.toString().getBytes( StandardCharsets.UTF_8 );
        }
    }

    /**
     * DBMS_LOB: READ, WRITE, TRIM and INSTR on a LOB this session sent. Amounts and offsets count
     * characters of a CLOB and bytes of a BLOB, from 1.
     */
    private Object dbmsLob( String operation, Object[] args ) throws SQLException, OraError {
        if( args.length == 0 || !( args[0] instanceof Lob ) ) {
            throw new OraError( 22275, "invalid LOB locator specified" );
        }
        Lob lob = (Lob)args[0];
        Object value = current( lob );
        int length = value instanceof String ? ( (String)value ).length() : ( (byte[])value ).length;
        switch( operation ) {
            case "READ" :
                int offset = number( args[2] );
                if( offset < 1 || offset > length ) {
                    throw new OraError( 1403, "no data found" );
                }
                int end = Math.min( length, offset - 1 + number( args[1] ) );
                args[1] = end - offset + 1;
                args[3] = part( value, offset - 1, end );
                return null;
            case "WRITE" :
                int amount = number( args[1] );
                int start = number( args[2] ) - 1;
                Object data = args[3];
                int size = Math.max( length, start + amount );
                if( value instanceof String ) {
                    StringBuilder sb = new StringBuilder( (String)value );
                    while( sb.length() < size ) {
                        sb.append( ' ' );
                    }
                    sb.replace( start, start + amount, ( (String)data ).substring( 0, amount ) );
                    store( lob, sb.toString() );
                } else {
                    byte[] b = Arrays.copyOf( (byte[])value, size );
                    System.arraycopy( (byte[])data, 0, b, start, amount );
                    store( lob, b );
                }
                return null;
            case "TRIM" :
                // A new length beyond the LOB's length leaves the LOB as it is, while Oracle's
                // DBMS_LOB.TRIM raises ORA-22926 for it.
                store( lob, part( value, 0, Math.min( length, number( args[1] ) ) ) );
                return null;
            case "INSTR" :
                String text = value instanceof String ? (String)value : new String( (byte[])value, StandardCharsets.ISO_8859_1 );
                String pattern = args[1] instanceof String ? (String)args[1] : new String( (byte[])args[1], StandardCharsets.ISO_8859_1 );
                int from = number( args[2] ) - 1;
                int found = -1;
                for( int nth = number( args[3] ); nth > 0; nth-- ) {
                    if( ( found = text.indexOf( pattern, from ) ) < 0 ) {
                        break;
                    }
                    from = found + 1;
                }
                return found + 1;
            default :
                // READ, WRITE, TRIM and INSTR are the only DBMS_LOB routines here; GETLENGTH,
                // SUBSTR, APPEND, ERASE, COPY and the other routines of Oracle's DBMS_LOB package
                // end in this PLS-00302 error.
                throw new OraError( 6550, "PLS-00302: component '" + operation + "' must be declared" );
        }
    }

    private static int number( Object value ) {
        return ( (Number)value ).intValue();
    }

    private static Object part( Object value, int start, int end ) {
        return value instanceof String ? ( (String)value ).substring( start, end ) : Arrays.copyOfRange( (byte[])value, start, end );
    }

    /**
     * JAVA_XA: the branch of a global transaction on this session, prepared and committed or
     * rolled back by H2's two-phase commit. A branch that another session prepared, and H2 keeps in
     * doubt, is committed or rolled back from here. The functions return 0 or an XA error code of
     * Oracle, 24756 for a branch this session does not run and no session prepared.
     */
    private Object javaXa( String operation, Object[] args ) throws SQLException, OraError {
        StringBuilder name = new StringBuilder( "XA" ).append( number( args[0] ) );
        for( int i = 1; i <= 2; i++ ) {
            name.append( '_' );
            for( byte b : args[i] == null ? new byte[0] : (byte[])args[i] ) {
                name.append( String.format( "%02X", b & 0xFF ) );
            }
        }
        String branch = name.toString();
        if( operation.equals( "XA_START_NEW" ) ) {
            xaBranch = branch;
            xaPrepared = false;
            return 0;
        }
        if( !branch.equals( xaBranch ) ) {
            if( operation.equals( "XA_COMMIT_NEW" ) || operation.equals( "XA_ROLLBACK_NEW" ) ) {
                try( java.sql.Statement st = db.createStatement() ) {
                    st.execute( ( operation.equals( "XA_COMMIT_NEW" ) ? "COMMIT TRANSACTION " : "ROLLBACK TRANSACTION " ) + branch );
                    return 0;
                } catch( SQLException e ) {
                    if( e.getErrorCode() != 90129 ) { // H2: no prepared transaction of this name
                        throw e;
                    }
                }
            }
            return 24756;
        }
        try( java.sql.Statement st = db.createStatement() ) {
            switch( operation ) {
                case "XA_END_NEW" :
                case "XA_FORGET_NEW" :
                    return 0;
                case "XA_PREPARE_NEW" :
                    st.execute( "PREPARE COMMIT " + branch );
                    xaPrepared = true;
                    return 0;
                case "XA_COMMIT_NEW" :
                case "XA_ROLLBACK_NEW" :
                    boolean commit = operation.equals( "XA_COMMIT_NEW" );
                    if( xaPrepared ) {
                        st.execute( ( commit ? "COMMIT TRANSACTION " : "ROLLBACK TRANSACTION " ) + branch );
                    } else if( commit ) {
                        db.commit();
                    } else {
                        db.rollback();
                    }
                    xaBranch = null;
                    xaPrepared = false;
                    return 0;
                default :
                    throw new OraError( 6550, "PLS-00302: component '" + operation + "' must be declared" );
            }
        }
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
     * Replaces the binds :1, :name of the SQL by ?, and the pseudo column ROWID by the function of
     * the H2 row key, outside literals and comments.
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
            } else if( sql.regionMatches( true, i, "ROWID", 0, 5 ) && ( i == 0 || !isWordChar( sql.charAt( i - 1 ) ) )
                && ( i + 5 >= len || !isWordChar( sql.charAt( i + 5 ) ) ) ) {
                // a qualifier before the column stays the qualifier of the row key
                int start = sb.length();
                if( start > 0 && sb.charAt( start - 1 ) == '.' ) {
                    start--;
                    while( start > 0 && ( isWordChar( sb.charAt( start - 1 ) ) || sb.charAt( start - 1 ) == '"' ) ) {
                        start--;
                    }
                }
                String qualifier = sb.substring( start );
                sb.setLength( start );
                sb.append( "SYS.ORA_ROWID(" ).append( qualifier ).append( "_ROWID_)" );
                i += 4;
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

    private static boolean isWordChar( char c ) {
        return Character.isLetterOrDigit( c ) || c == '_' || c == '$' || c == '#';
    }

    /**
     * The index of a key word outside literals and parentheses, from the given index, or -1.
     */
    static int topLevel( String sql, String word, int from ) {
        int depth = 0;
        for( int i = Math.max( from, 0 ); i < sql.length(); i++ ) {
            char c = sql.charAt( i );
            if( c == '\'' || c == '"' ) {
                int end = sql.indexOf( c, i + 1 );
                i = end < 0 ? sql.length() : end;
            } else if( c == '(' ) {
                depth++;
            } else if( c == ')' ) {
                depth--;
            } else if( depth == 0 && sql.regionMatches( true, i, word, 0, word.length() ) && ( i == 0 || !isWordChar( sql.charAt( i - 1 ) ) )
                && ( i + word.length() >= sql.length() || !isWordChar( sql.charAt( i + word.length() ) ) ) ) {
                return i;
            }
        }
        return -1;
    }

    private static final Pattern OUTER_JOIN = Pattern.compile( "([\\w$#.\"]+)\\s*(\\(\\+\\))?\\s*=\\s*([\\w$#.\"]+|'[^']*')\\s*(\\(\\+\\))?" );

    /**
     * Rewrites Oracle's outer joins: the conditions of the WHERE clause with (+) on the columns
     * of a table of the FROM list, also against a literal, become the ON of a LEFT OUTER JOIN of
     * that table.
     */
    static String outerJoins( String sql ) {
        int from = topLevel( sql, "FROM", 0 );
        int where = from < 0 || sql.indexOf( "(+)" ) < 0 ? -1 : topLevel( sql, "WHERE", from );
        if( where < 0 ) {
            return sql;
        }
        int end = sql.length();
        for( String word : new String[] { "GROUP", "ORDER", "HAVING", "CONNECT" } ) {
            int e = topLevel( sql, word, where );
            end = e >= 0 && e < end ? e : end;
        }
        Map<String, StringBuilder> joins = new HashMap<String, StringBuilder>();
        Matcher m = OUTER_JOIN.matcher( sql.substring( where + 5, end ) );
        StringBuffer condition = new StringBuffer();
        while( m.find() ) {
            // Only equality conditions are rewritten, and only when the side marked (+) is
            // qualified by a table or alias. Oracle also accepts (+) on other comparisons and on
            // unqualified columns, and such conditions reach H2 here unchanged, (+) included.
            String optional = m.group( 2 ) != null ? m.group( 1 ) : m.group( 4 ) != null ? m.group( 3 ) : null;
            if( optional == null || optional.indexOf( '.' ) < 0 ) {
                m.appendReplacement( condition, Matcher.quoteReplacement( m.group() ) );
                continue;
            }
            String alias = optional.substring( 0, optional.lastIndexOf( '.' ) ).toUpperCase();
            StringBuilder on = joins.get( alias );
            if( on == null ) {
                joins.put( alias, on = new StringBuilder() );
            } else {
                on.append( " AND " );
            }
            on.append( m.group( 1 ) ).append( " = " ).append( m.group( 3 ) );
            m.appendReplacement( condition, "1 = 1" );
        }
        m.appendTail( condition );
        StringBuilder tables = new StringBuilder();
        StringBuilder outer = new StringBuilder();
        for( String entry : PlsqlCall.split( sql.substring( from + 4, where ) ) ) {
            String[] words = entry.split( "\\s+" );
            StringBuilder on = joins.get( words[words.length - 1].toUpperCase() );
            if( on == null ) {
                tables.append( tables.length() > 0 ? ", " : "" ).append( entry );
            } else {
                outer.append( " LEFT OUTER JOIN " ).append( entry ).append( " ON " ).append( on );
            }
        }
        return sql.substring( 0, from + 4 ) + ' ' + tables + outer + " WHERE" + condition + ' ' + sql.substring( end );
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
            // Every H2 error code not listed above becomes ORA-00600, which an Oracle server
            // raises only for its own internal errors.
            default :
                return new OraError( 600, "internal error code, arguments: [" + e.getErrorCode() + "], [" + detail + "]" );
        }
    }
}
