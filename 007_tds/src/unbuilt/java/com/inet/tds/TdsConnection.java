/*
 * Implements a JDBC Connection that speaks the TDS protocol to SQL Server over a socket or a
 * RandomAccessFile. The constructor logs in with either a fixed 567-byte login packet or a Login7
 * packet (chosen by the "sql7" property), reads the reply, checks the connection count and sets
 * session options. Requests go out through sendQuery, encodeQueryBytes and sendPackets. Each reply
 * is read by processResponse, which pulls packets into the shared buffer/pos/blockEnd fields
 * through ensureAvailable and dispatches on token bytes, filling result metadata, raw row bytes,
 * output and return values, and connection state. Values stay as byte arrays until convertValue
 * turns them into Java objects. Because the reply-reading fields are shared, request and reply
 * must not interleave between threads, which is why several methods synchronize on the connection.
 */
package com.inet.tds;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PushbackInputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.Socket;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.Executor;

/**
 * The implementation of Connection for the TDS network protocol.
 * Do not use this class. The only correct way to retrieve it, is the:
 * <pre>
 *   Connection con = DriverManager.getConnection(String,Properties);
 * </pre>
 */
public final class TdsConnection implements Connection {

    /**
     * The program name sent to the server.
     */
    static final String productName = "Example SQL Client";

    /**
     * The default transaction isolation. SQL Server has per default
     * READ_COMMITTED. 
     */
    private static final int defaultIsolation = Connection.TRANSACTION_READ_COMMITTED;

    /**
     * License text written to the driver log on connect.
     */
    private static final String licenseText="Single Use License with 20 connections";
	
    /**
     * Expiry date of the license; null means no expiry.
     */
    private static final Date expiryDate=null;
	
    /**
     * License key; null when none is set.
     */
    private static final String licenseKey=null;	

    /**
     * The SQL statement to read the number of the current connections of this
     * application and database to the SQL server.
     */
    private static final String connectionCountQuery="select count(*) "+
	                                                 "from master.dbo.sysprocesses "+
										             "where program_name = '"+productName+"'";

    /**
     * Internal DatabaseMetaData instance of this connection.
     * It is built in the constructor.
     */
    private TdsDatabaseMetaData metaData;

    /** The socket that is the communication channel between client and server. */
    Socket socket;

    /** The timeout in milliseconds for DriverManager.getLoginTimeout().*/
    int     loginTimeout;    

    /** Input from the server. */
    private InputStream inputStream;

    /** Output to the server. */
    OutputStream out;

    /** The lowlevel output stream to the server. */
    private OutputStream rawOutput;

    /** The random access file used instead of a socket. */
    private RandomAccessFile randomFile;

    /** The driver that created this connection. */
    private TdsDriver driver;

    /** Is true when the connection is closed alreay. */
    private boolean closed = false;

    /** For setReadOnly and isReadOnly calls. */
    private boolean readOnly = false;

    /** The catalog set in the connection. This variable is used for getCatalog().*/
    private String  catalog;

    /** Its value is one of the constants TRANSACTION_XX */
    private int     transactionIsolation = defaultIsolation;

    /** The auto-commit mode of the connection. */
    private boolean autoCommit = true;

    /** The warnings received from the server. */
    private SQLWarning warnings;

    /** The java encoding of the platform, detected once. */
    static String defaultEncoding = null;
	
	/** Application Name  value */
	static String applicationName = "";

    /** The name of the current java character set encoding. */
    String charsetName;

    /**
     * Flag for decide that a charset was given (and has to be uses).
     * Otherwise the default charset should be used.
     */
    boolean useCharset = false;

    /**
     * The language of the session.
     */
    String    language = "";

    /**
     * The packet size set by the server; 0 until it is known.
     */
    int    packetSize;

    /**
     * The properties for creating this connection.
     */
    Properties  connectionProperties;

    /**
     * The connection properties has the entry "nowarnings" for this driver.
     */
    boolean noWarnings = false;
    /**
     * Set by nativeSQL when a call escape has a '?' before its keyword, as in "{?=call p}".
     * prepareStatement and prepareCall copy it into the new statement, and processResponse reads
     * the statement's copy for the 0x79 token.
     */
    boolean hasOutParams;
    /**
     * True when the "sql7" property is "true". It selects the Login7 login, two-byte query text, a
     * build number read as two bytes, and empty arrays instead of null for zero-length values.
     */
    boolean sql7Mode;
    /**
     * Raw payload of the last ENVCHANGE of type 7. Its length is skipped after the length field of
     * text, ntext, big char and nchar columns in readColumnMetadata. It starts empty, so nothing
     * is skipped until the server sends one.
     */
    byte[]  envChangeData = new byte[0];
    /**
     * True only when the "useCursorsAlways" property equals "true".
     */
    boolean useCursorsAlways;
    /**
     * The number of bytes for char field in sql statements and reply tokens.
     * This value is 1 for SQL server 6.5 and is 2 for the SQL server 7.
     */
    int  charWidth;

    /** The error collected while reading the current response. */
    SQLException   pendingError;

    /**
     * The client library name sent in the login packet.
     */
    private static final String clientLibrary = "JDBC"; 

    /**
     * Packet type bytes: PACKET_LOGIN heads the old login and PACKET_QUERY heads queries and
     * transaction commands. ensureAvailable compares each reply header with PACKET_REPLY.
     */
    static final byte PACKET_LOGIN = 0x02;
	static final byte PACKET_REPLY = 0x04;
    static final byte PACKET_QUERY = 0x01;
    static final byte PACKET_RESPONSE = 0x03;
    static final byte PACKET_ATTENTION = 0x06;
	/**
	 * Laid out like a sendPackets header: type, status 1 for the last packet, big-endian total
	 * length 8 (header only), then four zero bytes. It is written raw to interrupt the server on
	 * timeouts and stream errors.
	 */
	static final byte[] attentionPacket={PACKET_ATTENTION,1,0,8,0,0,0,0};
	
    /**
     * Type tokens that readColumnMetadata, readValueBytes and convertValue switch on. Some of
     * those cases use the equal numeric literal instead of the constant.
     */
    private static final int TYPE_NULL        = 0x1F;  //  31
    private static final int TYPE_BIT         = 0x32;   //  50
    private static final int TYPE_DATETIME4   = 0x3A;  //  58
    private static final int TYPE_DATETIME    = 0x3D;   //  61
    private static final int TYPE_DATETIMN    = 0x6F;  // 111
    private static final int TYPE_REAL        = 0x3B;   //  59
    private static final int TYPE_FLOAT       = 0x3E;   //  62
    private static final int TYPE_FLOATN      = 0x6D;  // 109
    private static final int TYPE_IMAGE       = 0x22;   //  34
    private static final int TYPE_TINYINT     = 0x30;   //  48
    private static final int TYPE_SMALLINT    = 0x34;   //  52
    private static final int TYPE_INT         = 0x38;   //  56
    private static final int TYPE_INTN        = 0x26;   //  38
    private static final int TYPE_SMALLMONEY  = 0x7A;  // 122
    private static final int TYPE_MONEY       = 0x3C;   //  60
    private static final int TYPE_MONEYN      = 0x6E;  // 110
    private static final int TYPE_DECIMAL     = 0x6A;  // 106
    private static final int TYPE_NUMERIC     = 0x6C;  // 108
    private static final int TYPE_TEXT        = 0x23;   //  35
    private static final int TYPE_BINARY      = 0x2D;   //  45
    private static final int TYPE_VARBINARY   = 0x25;   //  37
    private static final int TYPE_EXTENDED    = 0xE1;   // 225
    private static final int TYPE_CHAR        = 0x2F;   //  47
    private static final int TYPE_VARCHAR     = 0x27;   //  39
    private static final int TYPE_SHORTCHAR   = 0x67;  // 103
    private static final int TYPE_BITN        = 0x68;  // 104
    private static final int TYPE_UNIQUEID    = 0x24;   //  36
    private static final int TYPE_BIGVARBINARY= 0xAD;  // 173
    private static final int TYPE_BIGBINARY   = 0xA5;  // 165
    private static final int TYPE_BIGVARCHAR  = 0xA7;  // 167
    private static final int TYPE_BIGCHAR     = 0xAF;  // 175
    private static final int TYPE_NCHAR       = 0xEF;  // 239
    private static final int TYPE_NTEXT       = 0x63;  //  99
    private static final int TYPE_NVARCHAR    = 0xE7;  // 231
    private static final int TYPE_SQLVARIANT  = 98;

    /**
     * Set in ensureAvailable when the last packet of the
     * reply was read.
     */
    private boolean lastPacket;

    /**
     * Is the absolute pointer in the buffer.
     */
    private int     pos;

    /**
     * Here is the position of the next byte of the next package.
     */
    private int     blockEnd;

    /**
     * The buffer for one package of the tds format-
     */
    private byte[]  buffer;

    /**
     * The time when the query times out; 0 for no timeout.
     * This variable is set in processResponse().
     */
    private long    timeoutDeadline;
    /**
     * Scratch outputs of readColumnMetadata for the column just read. Callers copy them into their
     * per-column arrays before the next call overwrites them. columnTableName is reset to null on
     * every call.
     */
    private int     columnUserType;
    private int     columnFlags;
    private int     columnType;
    private int     columnSizeKind;
    private int     columnTypeFlags;
    private int     columnLength;
    private String  columnTableName;

    /**
     * Buffer for the header. 8 is the length of the header for
     * segmenting data packages send as tds reply.
     */
    byte[] headerBuffer     = new byte[8];

    /**
     * Opens the connection over the given socket or RandomAccessFile
     * and logs in with the given properties.
     */
	TdsConnection( Object socket, Properties params, TdsDriver driver  ) throws Throwable  {
		// Any failure closes the socket and the file, then rethrows. Whichever of the two is null
		// throws on close, and that is ignored.
		try {
			if ( socket instanceof Socket ) {
				this.socket = (Socket) socket;
				// A pushback stream lets isClosed read one byte as a probe and put it back.
				inputStream = new PushbackInputStream(this.socket.getInputStream());
				rawOutput = this.socket.getOutputStream();
			} else {
				randomFile = (RandomAccessFile) socket;
				rawOutput = new FileOutputStream(randomFile.getFD());
				inputStream = new FileInputStream(randomFile.getFD());
				// Only the file path gets a 64 KB input buffer. Socket input is read unbuffered.
				inputStream = new BufferedInputStream(inputStream,65536);
			}
			// DriverManager gives seconds. processResponse uses this millisecond value when it has
			// no statement, as for the login reply.
			loginTimeout = DriverManager.getLoginTimeout()*1000; // in seconds, but we need milliseconds
			// The 4100-byte buffer is replaced by one of the server's packet size when an
			// ENVCHANGE reports more than 4096.
			out = new BufferedOutputStream(rawOutput, 4100);
			// The platform encoding is detected once and kept in a static field, with
			// "file.encoding" and then "Cp850" as fallbacks.
			if ( defaultEncoding == null ) {
				try {
					defaultEncoding =  new InputStreamReader(inputStream).getEncoding();
				} catch ( Throwable th ) {
					try {
						defaultEncoding =  System.getProperty( "file.encoding", "Cp850" );
					} catch ( Throwable th2 ) {
						defaultEncoding = "Cp850";
					}
				}
			}
			charsetName = defaultEncoding;
			this.driver = driver;
			metaData = new TdsDatabaseMetaData( driver, this );
			connectionProperties = params;
			if ( "true".equals( params.getProperty( "nowarnings" ) ) )
				noWarnings = true;
			if ( "true".equals( params.getProperty( "useCursorsAlways" ) ) )
				useCursorsAlways = true;
			if ( params.getProperty( "sql7", "false").equals( "true" )) {
				sql7Mode = true;
				charWidth = 2;
				buffer = buildLogin7Packet( params );
				// The Login7 data goes out under its own packet type through the same packet
				// splitting as queries.
				sendPackets( (byte) 0x10, buffer, 0, buffer.length );
			} else {
				sql7Mode = false;
				charWidth = 1;
				byte[] packet = buildLoginPacket();
				sendPackets(PACKET_LOGIN, packet, 0, packet.length);
			}
			// getBytes throws for an unknown encoding name, so useCharset becomes true only if the
			// name works and a "charset" property was given. In the old-login path
			// buildLoginPacket has already replaced charsetName with that property.
			try {
				charsetName.getBytes(charsetName);
				if ( params.getProperty( "charset" ) != null )
					useCharset = true;
			} catch ( Throwable th ) {} // charset unknown
			// Reads the login reply. A LOGINACK fills the product name and version in metaData,
			// and any error token makes this throw.
			processResponse( null );
			DriverManager.println( licenseText );
			// expiryDate is null, so this condition is false and nothing is thrown here.
			if ( licenseKey==null && expiryDate!=null && new Date().after(expiryDate) )
				throw new SQLException(licenseKey);
			// connectionCountQuery is a non-null constant, so this block always runs. It counts
			// server processes whose program name equals productName, which is the name sent in
			// both login packets. Above 20 the connection is closed and refused.
			if ( connectionCountQuery != null ) {
				ResultSet rs = new TdsStatement( this ).executeQuery( connectionCountQuery );
				rs.next();
				long count = rs.getLong( 1 );
				DriverManager.println( "Number of connections :"+count );
				if ( count > 20 ) {
					close();
					throw new SQLException( "[TDS Driver]Too many connections :"+count );
				}
			}
			// Session options are sent on every connection. An error reply to them is swallowed,
			// so the login still succeeds.
			sendQuery( PACKET_QUERY, "SET QUOTED_IDENTIFIER,ANSI_NULL_DFLT_ON,ANSI_PADDING,ANSI_WARNINGS,ANSI_NULLS ON SET TEXTSIZE 2147483647" );
			try{
                processResponse( null );
            } catch(SQLException e){}
			// Login7 already carried the "database" property, so only the old login switches
			// database with a separate command.
			if ( sql7Mode )
				return;
			String catalog = params.getProperty( "database" );
			if ( catalog == null )
				return;
			setCatalog( catalog );
		} catch ( Throwable th ) {
			try {
				this.socket.close();
			} catch ( Throwable th2 ){}
			try {
				randomFile.close();
			} catch ( Throwable th2 ){}
			throw th;
		}
	}
	
    /**
     * Build the byte stream for the login package.
     */
    private byte[] buildLoginPacket() {
        // Every text field is cut to 30 characters, written into its own 30-byte slot, and
        // followed by a length byte. For example user "sa" fills bytes 31 and 32 and sets
        // packet[61] to 2. The deprecated String.getBytes(int,int,byte[],int) keeps only the low
        // byte of each char.
        byte[]   packet = new byte[567];

		// A failure while writing the application name is ignored, leaving that slot and its
		// length at zero.
		try {
			String name = applicationName;
			if ( name.length() > 30 )
				name = name.substring( 0, 30 );
			name.getBytes( 0, name.length(), packet, 0 );
			packet[30] = (byte) name.length();
		} catch ( Throwable th ) {
		}

        // user and password are read without defaults. If either is missing, length() throws a
        // NullPointerException, which reaches the constructor's catch.
        String username = connectionProperties.getProperty("user");
        if ( username.length() > 30 )
            username = username.substring( 0, 30 );
        username.getBytes( 0, username.length(), packet, 31 );
        packet[61] = (byte) username.length();
        String  password = connectionProperties.getProperty("password");
        if ( password.length() > 30 )
            password = password.substring( 0, 30 );
        password.getBytes( 0, password.length(), packet, 62 );
        packet[92] = (byte) password.length();
        // The password is written a second time at offset 204, with its length at 234.
        password.getBytes( 0, password.length(), packet, 204 );
        packet[234] = (byte) password.length();
        packet[118] = (byte)0xa0;  // version
        packet[119] = (byte)0x24;
        packet[120] = (byte)0x6a;
        packet[122] = (byte)0xaa;
        packet[123] = (byte)0x8;

        packet[124] = 0x03;
        packet[125] = 0x01;
        packet[126] = 0x06;
        packet[127] = 0x0a;
        packet[128] = 0x09;
        packet[129] = 0x01;
        packet[130] = 0x01;

        // The same productName that connectionCountQuery matches against.
        productName.getBytes( 0, productName.length(), packet, 140 );
        packet[170] = (byte) productName.length();
        String  host = connectionProperties.getProperty( "host", "" );
        if ( host.length() > 30 )
            host = host.substring( 0, 30 );
        host.getBytes( 0, host.length(), packet, 171 );
        packet[201] = (byte) host.length();
        // clientLibrary
        clientLibrary.getBytes( 0, clientLibrary.length(), packet, 462 );
        packet[472] = (byte) clientLibrary.length();
        packet[457] = 0x02;
        packet[458] = 0x04;
        packet[459] = 0x02;
        packet[473] = 0x06;
        packet[478] = 0x0d;
        packet[479] = 17;
        // The truncated language is stored back into the field, so the field keeps the value that
        // was sent.
        language = connectionProperties.getProperty("language", language );
        if ( language.length() > 30 )
            language = language.substring( 0, 30 );
        language.getBytes( 0, language.length(), packet, 480 );
        packet[510] = (byte) language.length();
        packet[511] = 0x01;
        // charsetName is replaced by the "charset" property if present and cut to 30 characters.
        // That same field later names the Java encoding used for text.
        charsetName = connectionProperties.getProperty("charset",charsetName);
        if ( charsetName.length() > 30 )
          charsetName = charsetName.substring( 0, 30 );
        charsetName.getBytes( 0, charsetName.length(), packet, 525 );
        packet[555] = (byte)charsetName.length();
        "000".getBytes( 0, "000".length(), packet, 557 );
        packet[563] = (byte) "000".length();
        return packet;
    }

    /**
     * Builds the Login7 package: a fixed part of 86 bytes with the
     * length and the offset/length pairs of the login strings, followed
     * by the strings as UTF-16LE and an NTLMSSP block.
     * @param params the connection properties written into the login package.
     * @return the login data.
     */
    byte[] buildLogin7Packet( Properties params ){
        // Builds an 86-byte fixed part whose offset/length slots putLoginString fills in call
        // order, appends the collected strings as UTF-16LE, then appends the 32-byte NTLMSSP
        // block. For example an empty application name gets offset 86 and length 0, user "sa" gets
        // offset 86 and length 2, and the next string starts at 90.
        byte[] data = new byte[86];
        StringBuffer infos =  new StringBuffer();
        data[15] = 0x6;
        data[16] = (byte) 0xc5;
        data[24] = (byte) 0xe0;
        data[25] = (byte) 0x03;
        data[28] = (byte) 0xc4;
        data[29] = (byte) 0xff;
        data[30] = (byte) 0xff;
        data[31] = (byte) 0xff;
        data[32] = (byte) 0x9;
        data[33] = (byte) 0x4;
        putLoginString(data,infos,36,applicationName);
        putLoginString(data,infos,40,params.getProperty("user"));
        // encodePassword maps a null password to null, and putLoginString then writes it as an
        // empty string.
        putLoginString(data,infos,44,encodePassword( params.getProperty("password")) );
        putLoginString(data,infos,48,productName);
        putLoginString(data,infos,52,params.getProperty("host",""));
        putLoginString(data,infos,60,clientLibrary);
        putLoginString(data,infos,64,params.getProperty("language",language));
        // The database goes into the login itself, which is why the constructor skips setCatalog
        // in sql7 mode.
        putLoginString(data,infos,68,params.getProperty("database",""));
        data[73] = (byte) 0x60;
        data[74] = (byte) 0x8c;
        data[75] = (byte) 0xc2;
        data[76] = (byte) 0x90;
        data[77] = (byte) 0x43;
        // The NTLMSSP block
        byte[] netlib = new byte[32];
        netlib[ 0] = 'N';
        netlib[ 1] = 'T';
        netlib[ 2] = 'L';
        netlib[ 3] = 'M';
        netlib[ 4] = 'S';
        netlib[ 5] = 'S';
        netlib[ 6] = 'P';
        netlib[ 8] = 0x1;
        netlib[12] = 0x3;
        netlib[13] = (byte) 0xb2;
        netlib[16] = 0x2;
        netlib[18] = 0x2;
        // netlib.length-2 is 30, written little-endian into bytes 20 to 23.
        int type2Offset = netlib.length-2;
        netlib[20] = (byte)(type2Offset);
        netlib[21] = (byte)(type2Offset>>8);
        netlib[22] = (byte)(type2Offset>>16);
        netlib[23] = (byte)(type2Offset>>24);
        netlib[28] = 0x20;
        // Total size is 86 fixed bytes plus two bytes per collected character plus 32; with 10
        // characters that is 138.
        byte[] infoBlock = new byte[data.length+2*infos.length()+netlib.length];
        System.arraycopy(data,0,infoBlock,0,data.length);
        int pos = data.length;
        // Each character is written low byte first, matching the byte offsets putLoginString
        // computed as 86 plus twice the characters before it.
        for ( int i=0; i < infos.length(); i++ ) {
            char ch = infos.charAt(i);
            infoBlock[pos++] = (byte) ch;
            infoBlock[pos++] = (byte) (ch>>8);
        }
        System.arraycopy(netlib,0,infoBlock,pos,netlib.length);
        // The total length is stored little-endian both at the start and at bytes 82 to 85.
        int len = infoBlock.length;
        infoBlock[0] = (byte)len;
        infoBlock[1] = (byte)(len>>8);
        infoBlock[2] = (byte)(len>>16);
        infoBlock[3] = (byte)(len>>24);
        infoBlock[82] = (byte)len;
        infoBlock[83] = (byte)(len>>8);
        infoBlock[84] = (byte)(len>>16);
        infoBlock[85] = (byte)(len>>24);
        return infoBlock;
    }
    /**
     * The  password is encoded in a very simple way: xor with 0x5a5a and
     * swap the nibbles of each byte.
     */
    private static String encodePassword( String password ){
        if ( password == null )
            return null;
        StringBuffer pass = new StringBuffer();
        for ( int i = 0; i < password.length(); i++ ) {
            // Worked example: 'A' is 0x41, XOR 0x5a5a gives 0x5a1b, and swapping the nibbles
            // inside each byte gives 0xa5b1.
            int passChar = password.charAt( i ) ^ 0x5a5a;
            char b1 = (char) ((( passChar & 0x0F ) << 4) | ((passChar & 0x0F0) >> 4 ));
            char b2 = (char) ((( passChar & 0x0F00 ) << 4) | ((passChar & 0x0F000) >> 4 ));
            pass.append((char) (b1 | b2));
        }
        return pass.toString();
    }
    /**
     * Puts the position and length of a login string into the byte array data.
     * @param data the array to write in.
     * @param infos the Stringbuffer that collects the strings.
     * @param pos the position in the array where the pos info should be stored.
     * @param name the string to store.
     */
    private static void putLoginString( byte[] data, StringBuffer infos, int pos, String name ) {
        // The stored offset counts bytes from the start of the packet and the stored length counts
        // characters. Both are written as two little-endian bytes.
        if ( name == null )
            name = "";
        int start = data.length+2*infos.length();
        data[pos  ] = (byte) start;
        data[pos+1] = (byte)(start >>> 8);
        int len = name.length();
        data[pos+2] = (byte) len;
        data[pos+3] = (byte)(len >>> 8);
        infos.append( name );
    }

    /**
     * Create a new <code>Statement</code> to send sql statements
     * to the database.
     */
	public Statement createStatement() throws SQLException {
		return new TdsStatement( this );
	}

    /**
     * Creates a prepared statement for the converted SQL.
     */
	public synchronized PreparedStatement prepareStatement(String sql) throws SQLException {
		// Synchronized so that the hasOutParams value set by nativeSQL is copied before another
		// call on this connection resets it.
		TdsStatement stmt = new TdsStatement( this, nativeSQL(sql));
		stmt.hasOutParams = hasOutParams;
		return stmt;
	}

    /**
     * Create a statement with output parameters.
     */
	public synchronized CallableStatement prepareCall(String sql) throws SQLException {
		TdsStatement stmt = new TdsStatement( this, nativeSQL(sql));
		stmt.hasOutParams = hasOutParams;
		return stmt;
	}

    /**
     * Removes the first two '-' of a date or time escape literal
     * and truncates the result.
     */
    static String shortenName( String longName ) {
        // Only the first two '-' are removed, and only when at least one exists. For example
        // "a-b-c-d" becomes "abc-d". A quoted result over 23 characters is cut to 22 and the quote
        // is appended again, so "'ab-cd-ef'" becomes "'abcdef'". An unquoted result is cut to 21.
        longName = longName.trim();
        int pos = longName.indexOf( '-' );
        if ( pos < 0 )
            return longName;
        StringBuffer res = new StringBuffer(longName.length());
        res.append( longName.substring(0,pos++) );
        int pos1 = longName.indexOf('-',pos);
        if ( pos1 < 0 )
            res.append( longName.substring(pos) );
        else {
            res.append( longName.substring( pos, pos1++ ));
            res.append( longName.substring( pos1 ));
        }
        char ch1 = res.charAt(0);
        if(ch1=='\'' || ch1 =='"') {
            if(res.length()>23) {
                res.setLength(22);
                res.append(ch1);
            }
        } else if(res.length()>21)
            res.setLength(21);
        return res.toString();
    }
		
    /**
     * This driver changes SQL-Statement before sending them to the server.
     * The syntax is changed for stored procedures and date format. Also date-literals
     * and functions are converted for compatibility reasons.
     * @return the converted statement.
     */
    public String nativeSQL(String sql) throws SQLException {
        // hasOutParams is reset even on the fast path. SQL with neither '{' nor the escape
        // character is returned unchanged.
        hasOutParams = false;
        boolean convert = false;
        if((sql.indexOf('{')) < 0 && sql.indexOf('\u9264') < 0)
            return sql;
        char[]   chars = sql.toCharArray();
        StringBuffer res = new StringBuffer(chars.length);
        // Only the quote character that opened a string closes it, so an apostrophe inside a
        // double-quoted string keeps string mode on and a brace there is copied literally.
        boolean    stringMode = false;
        char       quoteChar = '\"';
        for (int pos = 0; pos < chars.length; pos ++ ) {
            switch (chars[pos]) {
                case '\"':
                case '\'':
                    if (!stringMode){
                        stringMode = true;
                        quoteChar = chars[pos];
                    } else if (quoteChar == chars[pos]){
                        stringMode = false;
                    }
                    res.append( chars[pos] );
                    break;
                case '\u9264': // escape
                    // Inside a string, the escape character followed by '_' or '%' becomes "[_]"
                    // or "[%]", and the escape character itself is dropped.
                    if (stringMode && chars.length > pos+1 && (chars[pos+1]=='_' || chars[pos+1]=='%')) {
					    //replace _ and % with [_] and [%]
                        res.append('[');
					    res.append(chars[++pos]);
                        res.append(']');
						convert=true;
                        break;
                    }
					res.append( chars[pos] );
					break;
                case '{':
					if ( stringMode ) {
                        res.append( chars[pos] );
                        break;
                    }
                    convert = true;
                    // Spaces are skipped, the non-letters before the keyword become param, the
                    // letters become the lowercased keyword, and everything up to '}' becomes
                    // other. For example "{?=call sp(?,?)}" gives param "?=", keyword "call" and
                    // other " sp(?,?)", which is rewritten to " execute ?= sp ?,?  ".
                    pos++;
                    while ( pos < chars.length && chars[pos] == ' '){
                        pos++;
                    }
                    StringBuffer param = new StringBuffer();
                    while (pos < chars.length && !(
                            (chars[pos]>='a'&& chars[pos]<='z')
                            || (chars[pos]>='A'&& chars[pos]<='Z') )){
                        param.append(chars[pos++]);
                    }
                    StringBuffer type = new StringBuffer();
                    while (pos < chars.length && (// read type
                            (chars[pos]>='a'&& chars[pos]<='z')
                            || (chars[pos]>='A'&& chars[pos]<='Z') )){
                        type.append( Character.toLowerCase( chars[pos++] ));
                    }
                    String commandType = new String( type );
                    // read until the closing brace or the end of the sql
                    int pos1 = sql.indexOf( '}', pos );
                    if ( pos1 < 0 )
                        pos1 = sql.length();
                    String other = sql.substring(pos, pos1);
                    // This leaves pos on the '}', which the loop's pos++ steps over. Without a
                    // closing brace, pos goes to the end.
                    pos += other.length();
                    if (   commandType.equals( "d" ) // jdbc escape
                        || commandType.equals( "t" )
                        || commandType.equals( "ts" )){
                        res.append( shortenName( other ) );
                    } else if ( commandType.equals( "call" ) ) {
                        res.append( " execute " );
                        for (int i=0; i < param.length(); i++ ) {
                            if ( param.charAt(i) == '?' )
                                hasOutParams = true;
                        }
                        res.append( param );
                        res.append( other.replace( '(', ' ' ).replace( ')', ' ' ) );
                        res.append(' ');
                    } else if ( commandType.equals( "escape" ) ) {
                        res.append( " escape " );
                        res.append( other );
                    } else if ( commandType.equals( "fn" ) ) {
                        res.append(SqlFunctions.nativeSQL( other ) );
                    } else if ( commandType.equals( "oj" ) ) {
                        res.append(other);
                    } else if ( commandType.length() != 0 ) {
                        // An unknown keyword throws. A brace with no keyword, such as "{}", keeps
                        // its inner text.
                        throw new SQLException( "[TDS Driver]Unknown escape sequence '{ "+commandType+other+"}'" );
                    } else {
                        res.append(other);
                    }
                    break;
                default: // all other chars
                    res.append( chars[pos] );
            }
        }
        // convert is also set by the escape rewrite, so either kind of change returns the rebuilt
        // string.
        return convert ? res.toString() : sql;  // no copy when nothing to change in the sql statement
    }

    /**
     * Set the autocommit mode for the current connection.
     */
	public synchronized void setAutoCommit(boolean autoCommit) throws SQLException {
		try {
		    // An unchanged mode returns without contacting the server. The field is updated before
		    // sending, so it keeps the new value even if the command fails.
		    if ( this.autoCommit == autoCommit ) 
		        return;
    	    this.autoCommit = autoCommit;
    		String query;
            // Turning autocommit on commits any open transaction. Turning it off opens one with
            // BEGIN TRAN.
            if ( autoCommit )
                query = "IF @@TRANCOUNT>0 COMMIT TRAN";
            else 
                query = "BEGIN TRAN";
    		sendQuery( PACKET_QUERY, query );
    		DriverManager.println( query );
            processResponse( null );
		} catch ( Throwable t ) {
		    throw TdsDriver.toSqlException(t);
		}
	}

    /**
     * Get the state of the autocommit mode for the current connection.
     */
	public boolean getAutoCommit() throws SQLException {
		return autoCommit;
	}

    /**
     * Commit the current task in the current connection. The
     * autocomit state is not changed.
     */
	public synchronized void commit() throws SQLException {
		String query;
		// In manual mode a new transaction is opened right after the commit, so the connection
		// always has one open. The @@TRANCOUNT test avoids an error when none is open.
		if ( !autoCommit )
		    query = "IF @@TRANCOUNT>0 COMMIT TRAN BEGIN TRAN";
		else
		    query = "IF @@TRANCOUNT>0 COMMIT TRAN";
		try {
            sendQuery( PACKET_QUERY, query );
    		DriverManager.println( query );
            processResponse( null );
        } catch ( Throwable t ) {
		    throw TdsDriver.toSqlException(t);
        }
	}

    /**
     * Rollback the current transaction in this connection.
     * The state of autocommit is not changed.
     */
	public synchronized void rollback() throws SQLException {
		String query;
		// Mirrors commit: in manual mode a new transaction is begun after the rollback.
		if ( ! autoCommit )
		    query = "IF @@TRANCOUNT>0 ROLLBACK TRAN BEGIN TRAN";
		else
		    query = "IF @@TRANCOUNT>0 ROLLBACK TRAN";
		 try {
            sendQuery( PACKET_QUERY, query );
		    DriverManager.println( query );
            processResponse( null );
        } catch ( Throwable t ) {
		    throw TdsDriver.toSqlException(t);
        }
	}

    /**
     * Closes the connection.
     */
	public void close() throws SQLException {
		// Repeated calls do nothing. The streams are nulled even if closing throws, so sendPackets
		// afterwards reports "Connection is closed".
		if ( closed )
			return;
		DriverManager.println( "Connection.close" );
		closed = true;
		try {
			inputStream.close();
			out.close();
			if ( socket != null )
				socket.close();
			else
				randomFile.close();
		} catch ( Throwable th ) {
			throw TdsDriver.toSqlException(th);
		} finally {
			inputStream = null;
			out = null;
			socket = null;
			randomFile = null;
		}
	}

    /**
     * Test if this connection is closed.
     */
    public synchronized boolean isClosed() throws SQLException {
        // A socket connection is probed: buffered input means open, a one-millisecond read
        // returning -1 or an IOException closes it, and a timeout means open. A file-based
        // connection only reports the closed flag.
        try {
            if (closed)
                return true;
            if (socket != null) {
                int lastSoTimeout = 0;
                try {
                    if (inputStream.available() > 0)
                        return false;
                    lastSoTimeout = socket.getSoTimeout();
                    socket.setSoTimeout(1);
                    // A byte that arrives is pushed back, so the next reply read still sees it.
                    int b = inputStream.read();
                    if (b < 0) {
                        close();
                        return true;
                    }
                    ((PushbackInputStream) inputStream).unread(b);
                } catch (InterruptedIOException iioe) {
                    // expected: no data within the short timeout
                } catch (IOException e) {
                    // connection is already closed
                    close();
                    return true;
                }
                // The earlier timeout is restored only on the paths that fall through here.
                socket.setSoTimeout(lastSoTimeout);
            }
            return false;
        } catch ( Throwable t ) {
            throw TdsDriver.toSqlException(t);
        }
    }

    /**
     * Get an implementation of jdbc answering metadata questions for tds.
     */
	public DatabaseMetaData getMetaData() throws SQLException {
		return metaData;
	}

    /**
     * @param readOnly  true enables read-only mode; false
     * 		disables it
     */
	public void setReadOnly(boolean readOnly) throws SQLException {
		// Only stored and returned by isReadOnly. Nothing is sent to the server.
		this.readOnly = readOnly;
	}

    /**
     * Get if the database was forced to a fixed read only transaction.
     */
	public boolean isReadOnly() throws SQLException {
		return readOnly;
	}

    /**
     * Change the current database for the connection.
     */
	public void setCatalog(String catalog) throws SQLException {
		try {
            // The catalog field is not set here. It changes when the reply carries an ENVCHANGE of
            // type 1.
            String query = "use "+quoteIdentifier(catalog);
            synchronized(this){
                sendQuery( PACKET_QUERY, query );
                DriverManager.println( query );
                processResponse(null);
            }
        } catch ( Throwable t ) {
		        throw TdsDriver.toSqlException(t);
        }
	}

    /**
     * Delimits a name with brackets so that it is sent as one identifier.
     */
    private static String quoteIdentifier( String name ) {
        // Each ']' is doubled so the whole name stays one identifier. For example "a]b" becomes
        // "[a]]b]".
        StringBuffer res = new StringBuffer( name.length()+2 );
        res.append( '[' );
        for ( int i = 0; i < name.length(); i++ ) {
            char ch = name.charAt( i );
            if ( ch == ']' )
                res.append( ']' );
            res.append( ch );
        }
        res.append( ']' );
        return res.toString();
    }

    /**
     * Get the name of the current database for the connection.
     */
	public String getCatalog() throws SQLException {
		// Holds the last database name reported by the server, or null if none was reported.
		return catalog;
	}

    /**
     * Change the current isolation level for the connection.
     */
	public void setTransactionIsolation(int level) throws SQLException {
		String query;
		switch ( level ) {
			case TRANSACTION_SERIALIZABLE:
				query = "SET TRANSACTION ISOLATION LEVEL SERIALIZABLE";
				break;
			case TRANSACTION_READ_COMMITTED:
				query = "SET TRANSACTION ISOLATION LEVEL READ COMMITTED";
				break;
			case TRANSACTION_REPEATABLE_READ:
				query = "SET TRANSACTION ISOLATION LEVEL REPEATABLE READ";
				break;
			case TRANSACTION_READ_UNCOMMITTED:
				query = "SET TRANSACTION ISOLATION LEVEL READ UNCOMMITTED";
				break;
			default:
				// An unknown level returns without a round trip and without changing the stored
				// level.
				return;
		}
		synchronized ( this ) {
            sendQuery( PACKET_QUERY, query );
    		DriverManager.println( query );
            processResponse( null );
            // Reached only if processResponse did not throw, so the stored level changes only
            // after the server accepted the command.
            transactionIsolation = level;
		}
	}

	public int getTransactionIsolation() throws SQLException {
		return transactionIsolation;
	}

	public SQLWarning getWarnings() throws SQLException {
		// Warnings are still recorded with "nowarnings" set. Only this getter hides them.
		if ( noWarnings )
			return null;
		return warnings;
	}

	public void clearWarnings() throws SQLException {
		warnings = null;
	}

	/**
	 * These variants return null instead of a statement.
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return null;
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return null;
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return null;
	}

    /**
     * Encode a String into a byte array.
     * The encoding for Unicode and for Cp850 will be done.
     * @param query the string to convert
     * @return the byte[] of the SQL statement.
     */
	byte[] encodeQueryBytes( String query ) {
	    // In sql7 mode each char becomes two bytes, low byte first, so "ab" becomes 61 00 62 00.
	    // Otherwise the text uses the charset when useCharset is set, falling back to the low byte
	    // of each char.
	    if ( sql7Mode ) {
	        int pos = 0;
	        int len = query.length();
	        byte[] res = new byte[2*len];
	        for ( int i = 0; i < len; i++ ) {
	            char ch = query.charAt(i);
	            res[pos  ] = (byte) ch;
	            res[pos+1] = (byte)(ch >> 8);
	            pos += 2;
	        }
			return res;
		}
		byte[] res = null;
		try {
			if ( useCharset )
				res = query.getBytes( charsetName );
		} catch ( Throwable th ) {
		}
		if ( res == null ) {
			res = new byte[query.length()];
			query.getBytes( 0, res.length, res, 0 );
		}
		return res;
	}

    /**
     * @param query the full sql-statement, special characters are encoded by charsetName.
	 * @param packetType the type of the packet
     */
	void sendQuery( byte packetType, String query ) throws SQLException {
		byte[] data = encodeQueryBytes( query );
		sendPackets( packetType, data, 0, data.length );
	}

	/**
	 * Splits data into packets of at most size bytes. Each packet starts with an 8-byte header:
	 * type, status 0 (more follow) or 1 (last), big-endian total length, and four zero bytes. At
	 * the default 512, 1000 data bytes go out as 504 bytes in a packet of length 512, then 496
	 * bytes with status 1 and length 504. Empty data sends nothing.
	 */
	void  sendPackets( byte packetType, byte[] data, int offset, int end ) throws SQLException {
		if ( out == null )
			throw new SQLException( "[TDS Driver]Connection is closed", "08S01" );
		int size = packetSize == 0 ? 512 : packetSize;
		try {
			// Leftover reply bytes are discarded so the next reply is read from its own first
			// packet.
			inputStream.skip( inputStream.available() ); // skip unread reply data
			for ( ; end > offset ; offset += size-8 ) {
				out.write( packetType );
				if ( end - offset > size-8 ) {
					out.write( 0 );
					writeShort( (short) size );
					writeInt(0);
					out.write( data, offset, size-8 );
				} else {
					out.write( 1 );
					writeShort( (short) (end-offset+8) );
					writeInt(0);
					out.write( data, offset, end-offset );
				}
				out.flush();
			}
		} catch ( Throwable th ) {
			throw TdsDriver.toSqlException(th);
		}
	}
	
	/**
	 * Writes big-endian, unlike the little-endian readers used for reply data.
	 */
	private void writeShort(short v) throws IOException {
		out.write(v >> 8);
		out.write(v);
	}
	
	private void writeInt(int v) throws IOException {
		out.write(v >> 24);
		out.write(v >> 16);
		out.write(v >> 8);
		out.write(v);
	}

	/**
	 * Reads one complete reply token by token. Errors are collected in pendingError and thrown
	 * only after the whole reply is consumed, so later tokens still update state. Warnings are
	 * stored on the connection and on the statement.
	 */
	void processResponse( TdsStatement stmt ) throws SQLException {
		pendingError = null;
		SQLException  warning = null;
		TdsResultSet result = null;
		// An empty buffer makes the first ensureAvailable read the first packet.
		buffer = new byte[0];
		lastPacket = false;
		try {
			// The statement's queryTimeout or the login timeout is used as milliseconds, both for
			// the deadline checked in ensureAvailable and for the socket read timeout. Zero
			// disables both.
			int timeout;
			if ( stmt != null )
			    timeout = stmt.queryTimeout;
			else 
			    timeout = loginTimeout;
			if ( timeout != 0 )
			    timeoutDeadline = System.currentTimeMillis() + timeout;
			else
			    timeoutDeadline = 0;
            if ( socket != null && socket.getSoTimeout() != timeout )
                socket.setSoTimeout( timeout );
			for ( pos = 0; pos < buffer.length || !lastPacket; ) {
			    try {
			        // ensureAvailable's message for reading past the last packet starts with "[TDS
			        // Driver]Error", so running out of data right after the last packet ends the
			        // loop normally.
			        ensureAvailable(1);
                } catch (SQLException ex) {
					DriverManager.println("[TDS Driver]Empty last package.");
					if ( lastPacket && ex.getMessage().startsWith( "[TDS Driver]Error" ))
						break;
					throw ex;
				}
				byte type = buffer[pos++];
				switch ( type ) {
					// COLMETADATA marks the previous result complete and starts a new one. It
					// holds a little-endian column count, then for each column its metadata and a
					// name whose one-byte length counts characters of charWidth bytes.
					case (byte)0x81: { // COLMETADATA
						if ( result != null)
							result.complete = true;
						result = new TdsResultSet( stmt );
						if ( stmt != null )
						    stmt.addResultSet( result );
						ensureAvailable(2);
						int columnCount = readShort(buffer,pos);
						pos += 2;
						String[] columns = new String[columnCount];
						int[] columnTypes  = new int[columnCount];
						int[] userTypes  = new int[columnCount];
						int[] columnFlags  = new int[columnCount];
						int[] columnLengths  = new int[columnCount];
						int[] sizeKinds  = new int[columnCount];
						int[] typeFlags  = new int[columnCount];
						for ( int i=0; i < columnCount; i++ ) {
							ensureAvailable(6);
							readColumnMetadata();
							userTypes[i] = columnUserType;
							columnFlags[i] = this.columnFlags;
							columnTypes[i] = columnType;
							columnLengths[i] = columnLength;
							sizeKinds[i] = columnSizeKind;
							typeFlags[i] = columnTypeFlags ;
							// Only text, ntext and image columns carry a table name. The last one
							// read wins.
							if ( columnTableName != null )
							    result.meta.tableName = columnTableName;
							ensureAvailable(1);
							int len = buffer[pos++] & 0xff;
							ensureAvailable(len*charWidth);
							columns[i] = readString( buffer, pos, len );
							pos += len*charWidth;
						}
						result.meta.columnTypes = columnTypes;
						result.meta.userTypes = userTypes;
						result.meta.columnFlags = columnFlags;
						result.meta.columnLengths = columnLengths;
						result.meta.sizeKinds = sizeKinds;
						result.meta.typeFlags = typeFlags;
						result.meta.columnNames = columns;
						break;
					}
					// COLNAME starts a result whose names come from a length-prefixed block. Each
					// name has a signed one-byte length and is read with the high byte set to 0.
					case (byte)0xa0: { // COLNAME
						if ( result != null)
							result.complete = true;
						result = new TdsResultSet( stmt );
						stmt.addResultSet( result );
						Vector strings = new Vector();
						ensureAvailable(2);
						int length = readShort(buffer,pos);
						pos += 2;
                        ensureAvailable(length);
						blockEnd = pos + length;
						while ( pos < blockEnd ) {
							int    slen = buffer[pos++];
							String name = new String( buffer, 0, pos, slen );
							pos += slen;
							strings.addElement( name );
						}
						String[] columnsA = new String[strings.size()];
						strings.copyInto( columnsA );
						result.meta.columnNames = columnsA;
						pos = blockEnd;
						break;
					}
					// COLFMT supplies types for the columns named by the preceding COLNAME. The
					// loop stops at the block end or at the column count, whichever comes first.
					case (byte)0xa1: { // COLFMT
						ensureAvailable(2);
						int length = readShort(buffer,pos);
						pos += 2;
						blockEnd = pos+length;
                        ensureAvailable(length);
						int len_columnNames = result.meta.columnNames.length;
						int[] columnTypes  = new int[len_columnNames];
						int[] userTypes = new int[len_columnNames];
						int[] columnFlags = new int[len_columnNames];
						int[] columnLengths = new int[len_columnNames];
						int[] sizeKinds = new int[len_columnNames];
						int[] typeFlags = new int[len_columnNames];
						for ( int i=0; pos < blockEnd && i < len_columnNames; i++ ) {
							readColumnMetadata();
							userTypes[i] = columnUserType;
							columnFlags[i] = this.columnFlags;
							columnTypes[i] = columnType;
							columnLengths[i] = columnLength;
							sizeKinds[i] = columnSizeKind;
							typeFlags[i] = columnTypeFlags;
							if ( columnTableName != null )
								result.meta.tableName = columnTableName;
						}
						result.meta.columnTypes = columnTypes;
						result.meta.userTypes = userTypes;
						result.meta.columnFlags = columnFlags;
						result.meta.columnLengths = columnLengths;
						result.meta.sizeKinds = sizeKinds;
						result.meta.typeFlags = typeFlags;
						pos = blockEnd;
						break;
					}
					// The 0xa4 block is dumped only when a log stream is set. Otherwise it is
					// skipped by its length.
					case (byte)0xa4: { // 0xa4 block, only logged
						ensureAvailable(2);
						int length = readShort( buffer, pos );
						pos += 2;
						blockEnd = pos + length;
						if ( DriverManager.getLogStream() != null ){
						    DriverManager.println( "Block A4 mit "+length+" Bytes." );
    						ensureAvailable( length );
    						String outParamName = new String( buffer, 0, pos, length );
    						for ( int i = 0; i < length; i++ )
							    DriverManager.getLogStream().print( (' ')+Integer.toHexString((buffer[pos++])));
    					    DriverManager.println( outParamName );
						}
						pos = blockEnd;
						break;
					}
                    // Both tokens are skipped over their length-prefixed block.
                    case (byte)0xa5:   // skipped block
                    case (byte)0xa9: { // skipped block
						ensureAvailable(2);
						int length = readShort( buffer, pos );
						pos += 2;
					    blockEnd = pos + length;
						pos = blockEnd;
                        break;
                    }
					// The layout is a 4-byte number, two bytes that are skipped, a two-byte
					// message length in characters, the message, then a one-byte procedure-name
					// length and the name. The rest up to blockEnd is skipped.
					case (byte)0xaa: // ERROR
					case (byte)0xab: { // INFO
						ensureAvailable(2);
						int length = readShort(buffer,pos);
						pos += 2;
						blockEnd = pos + length;
						ensureAvailable(length);
						int number   = readInt(buffer,pos);
						pos += 2+4; // number, state and class
						int len = readShort(buffer,pos);
						pos += 2;
						// If the block length fits single-byte characters, the two-byte layout is
						// walked as well. When that walk does not land exactly on blockEnd,
						// charWidth drops to 1 for the rest of the connection. Index errors during
						// the walk are ignored.
						if ( charWidth > 1 && pos+len+(buffer[pos+len]&0xff)+4 == blockEnd ) {
							// test whether sql7 mode is used against a SQL Server 6.5
							int pos2 = pos+len*charWidth;
							try {
								pos2 += (buffer[pos2]&0xff)*charWidth+1;
								pos2 += (buffer[pos2]&0xff)*charWidth+3;
							} catch(Throwable th){}
							if(pos2!=blockEnd) {
								DriverManager.println("You are tried to connect to SQL Server 6.5 with the sql7 mode.");
								charWidth = 1;
							}
						}
						
						String messageText = readString( buffer, pos, len );
						pos += len*charWidth;
						int lenProc = (buffer[pos++]&0xff);
						String procName = readString( buffer, pos, lenProc );
						procName = '['+procName+']';
						messageText = procName + messageText;
						pos = blockEnd;
						String sqlState;
						// Known server message numbers map to SQLSTATE values. Any other number
						// gets "01000".
						switch ( number ) {
							case 245:  sqlState = "22005"; break; //Some character(s) could not be converted into client
							case 208:  sqlState = "S0002"; break;//Invalid object name in statement
							case 207:  sqlState = "S0022"; break;//Invalid column name in statement
							case 8134: sqlState = "22012"; break;//Divide by zero error occured in statement
							case 8152: sqlState = "22001"; break;//String or binary data would be truncated
							case 8115: sqlState = "22003"; break;//Arithmetic overflow error in statement
							case 3621: sqlState = "01000"; break;//for 01000 - The statement has been terminated
							case 1205: sqlState = "40001"; break;//for 1205  - Your server command (process id <spid>) was deadlocked with another process and has been chosen as deadlock victim. Re-run the command
							case 109:  sqlState = "21S01"; break;//Insert column list mismatch  for INSERT INTO
							case 110:  sqlState = "21S01"; break;//Values number mismatch for INSERT-VALUES
							case 105:  sqlState = "37000"; break;//... Incorrect syntax near '...'.
							case 2627: sqlState = "23000"; break;//PK and Unique constraint violation
							case 3903: sqlState = "S1015"; break;//The ROLLBACK TRANSACTION request has no corresponding BEGIN TRANSACTION
							case 18456:sqlState = "28000"; break;//login failed for user, broken credentials
							default:   sqlState = "01000";
						}
						// Errors (0xaa) go into pendingError. Infos go into a separate warning
						// chain.
						if ( type == (byte) 0xaa )
							pendingError = TdsDriver.chainSqlExceptions( pendingError, new SQLException( messageText, sqlState, number) );
						else
							warning = TdsDriver.chainSqlExceptions( warning, new SQLWarning( messageText, sqlState, number ));
						break;
					}
					// An output-parameter block whose non-empty name does not start with '@' is
					// skipped. Otherwise the name (length in characters), one status byte and the
					// metadata are passed over, and the value is read and handed to the statement.
					// stmt.resultFlags goes into the column-number slot, which readValueBytes uses
					// only in its error message.
					case (byte)0xac: { // blockout PARAMS
						ensureAvailable(2);
						int length = readShort( buffer, pos );
						pos += 2;
					    blockEnd = pos + length;
						ensureAvailable(length);
						int len = buffer[pos++];
						if ( len != 0  && buffer[pos] != (byte) '@' ) {
						    pos = blockEnd;
						    break;
						}
						pos += len*charWidth;
						pos++; // status byte
                        readColumnMetadata();
						byte[] value = readValueBytes( columnType, columnSizeKind, stmt.resultFlags );
						stmt.setOutValue( value, columnType, columnSizeKind );
						pos = blockEnd;
						break;
					}
					// LOGINACK: five bytes are skipped, then the product name (one-byte length) is
					// cut at its first NUL character, then come the version bytes. In sql7 mode
					// the build number is two big-endian bytes, otherwise one unsigned byte.
					case (byte)0xad: { // LOGINACK
                        ensureAvailable(2);
						int length = readShort( buffer, pos );
						pos += 2;
						blockEnd = pos + length;
						ensureAvailable(length);
						pos += 5;
						int len = buffer[pos++]&0xff;
						metaData.productName = readString(buffer,pos,len);
						if ( metaData.productName.indexOf(0) > 0 )
						    metaData.productName = metaData.productName.substring(0,metaData.productName.indexOf( 0 ));
						pos += len*charWidth;
						// an optional 0x5f byte precedes the version
						boolean isSQLServer = buffer[pos] == 95;
						if ( isSQLServer ) {
							++pos;
						}
						metaData.productMajorVersion = buffer[pos];
						metaData.productMinorVersion = buffer[pos + 1];
						metaData.productBuildVersion = sql7Mode ? readUnsignedShortBE( buffer, pos+2 ) : buffer[pos+2]&0xff;
						pos = blockEnd;
						break;
					}
                    // The 0xae block is skipped by its length and logged only when that length is
                    // not zero.
                    case (byte)0xae: { // 0xae block, only logged
						ensureAvailable(2);
						int length = readShort( buffer, pos );
						pos += 2;
						blockEnd = pos + length;
						if ( length != 0 )
							DriverManager.println( "[TDS driver]block AE with length :"+length );
						pos = blockEnd;
						break;
                    }
					// Every row appends one raw byte array per column to the flat rowData vector,
					// so with n columns row r, column c sits at index r*n+c. A row needs column
					// metadata from an earlier token in the same reply.
					case (byte)0xd1: { // ROW
						Vector data = result.rowData;
						for ( int i = 0; i < result.meta.columnNames.length; i++ ) {
							byte[] value = readValueBytes( result.meta.columnTypes[i], result.meta.sizeKinds[i], i );
							data.addElement( value );
						}
						result.rowData = data;
						break;
					}
					// The block holds a type byte and a new-value length, then the new and old
					// strings. Type 7 is instead kept as raw bytes in envChangeData without an old
					// value.
					case (byte)0xe3: { // ENVCHANGE
						ensureAvailable(2);
						int length = readShort( buffer, pos );
						pos += 2;
						blockEnd = pos + length;
						ensureAvailable(length);
						int change_type = buffer[pos++];
						int len = buffer[pos++]&0xff;
						if ( change_type != 7 ) {
							String varNew = readString(buffer,pos,len);
							pos += len*charWidth;
							int lenOld = buffer[pos++] & 0xff;
							String varOld = readString( buffer, pos, lenOld );
							pos += lenOld*charWidth;
							switch ( change_type ) {
								case 1 :
									catalog = varNew;
									break;
								case 2 :
									language = varNew;
									break;
								case 3 :
									// A charset given by the user is never overridden by the
									// server.
									if ( ! useCharset )
										charsetName = varNew;
									break;
								case 4 :
									// Later requests are split by this size in sendPackets. Above
									// 4096 a larger output buffer is created so one packet fits in
									// it.
									packetSize = Integer.parseInt( varNew );
									if ( packetSize > 4096 ){
										out = new BufferedOutputStream( rawOutput, packetSize );
									}
									break;
							    case 5 :
								case 6 :
									break;
								default :
									DriverManager.println( "Unknown enviroment change. "+change_type+"  "+varOld+"-->"+varNew);
							}
						} else {
							envChangeData = new byte[len];
							System.arraycopy(buffer,pos,envChangeData,0,len);
						}
						pos = blockEnd;
						break;
					}
					// The first two bytes are skipped and any open result is marked complete. Then
					// a two-byte value is read, and for the three values listed the next four
					// bytes are stored as the statement's return value. Those four bytes are
					// skipped in every case.
					case (byte)0xfd: { // DONE
						pos += 2;
						if ( result != null) {
							result.complete = true;
							result = null;
						}
						ensureAvailable(2+4);
						long  packetType = readShort( buffer, pos );
						pos += 2;
						switch ( (int) packetType ) {
							case 0xc3:
							case 0xc4:
							case 0xc5:
								if ( stmt != null ){
									 int resultNumber = readInt( buffer, pos );
									stmt.setReturnValue( new Integer( resultNumber ) );
								}
								break;
						}
						pos += 4;
						break;
					}
                    // Four bytes are skipped. An open result is marked complete, and otherwise the
                    // next four bytes become the statement's return value.
                    case (byte)0xfe: // DONEINPROC
						pos += 4;
						if ( result != null) {
							result.complete = true;
							result = null;
						} else if ( stmt != null ) {
                            ensureAvailable(4);
							int resultNumber = readInt( buffer, pos );
						    stmt.setReturnValue( new Integer( resultNumber ));
						}
						pos += 4;
						break;
					case (byte)0xff: // DONEPROC
						pos += 8;
						break;
					// The 4-byte value is read as an identity only for statements flagged with
					// output parameters. Otherwise it is skipped.
					case 0x79: // int last identity
						if ( stmt != null && stmt.hasOutParams ) {
						    stmt.setIdentity( readValueBytes( TdsConnection.TYPE_INT, 0, 0 ));
                        } else
                            pos += 4;
						break;
					case 0x7c: // ORDER
						pos += 8;
						break;
					// An unknown token sends an attention packet, then builds a hex dump of the
					// bytes read and of the unread rest. For example byte -100 gives "ffffff9c",
					// which the last-two-characters cut turns into "9c", and 5 gives "005", cut to
					// "05". The input is drained after 100 ms before the throw.
					default: {
						out.write(attentionPacket);
						out.flush();
						String t;
						int unreadLen = buffer.length-pos;
						String errorString = "[TDS driver]Error in the TDS datastream: unknown block: "+type+" ("+Integer.toHexString(type)+")\n\r";
						for ( int i=0; i <= pos; i++ ) {
							t = "00"+Integer.toHexString(buffer[i]);
							errorString += (' ') + t.substring(t.length()-2);
						}
						errorString += "\n\n";
						for ( int i=0; i < unreadLen; i++ ) {
							t = "00"+Integer.toHexString(buffer[pos++]);
							errorString += (' ') + t.substring(t.length()-2);
						}
						try {
							// time for closing the connection
							Thread.sleep(100);
							inputStream.skip( inputStream.available() );
						} catch ( Throwable th2 ){}
						throw new SQLException( errorString );
					}
				}
			} // while(moredata)
			// A result without a closing DONE is still marked complete.
			if ( result != null)
				result.complete = true;
			if ( warning != null ) {
				// Warnings of this reply replace earlier ones instead of adding to them.
				warnings = (SQLWarning) warning;
				if ( stmt != null )
				    stmt.warnings = (SQLWarning) warning;
			}
		} catch ( Throwable t ) {
			// On any failure the server is interrupted and pending input is drained twice around a
			// 100 ms pause. Then the collected server errors are chained with the cause.
			try {
				out.write(attentionPacket);
				out.flush();
				inputStream.skip( inputStream.available() ); // skip unread reply data
				Thread.sleep(100);
				inputStream.skip( inputStream.available() ); // skip unread reply data
			} catch(Throwable th){}
			throw TdsDriver.chainSqlExceptions( pendingError, TdsDriver.toSqlException(t) );
		}
		// Thrown only after the whole reply has been read.
		if ( pendingError != null )
			throw pendingError;
	}

    /**
     * Read the string at the position. It takes care whether charWidth is 1 or 2.
     *
     * @param lench the length of the string in Characters not in bytes.
     */
    String  readString( byte[] data, int pos, int lench ) {
        // lench counts characters. With charWidth 2 each pair is read low byte first, so 41 00
        // gives "A". With width 1 the charset is used if set, otherwise each byte becomes a char
        // with a zero high byte.
        if ( charWidth == 2 ) {
            StringBuffer res = new StringBuffer( lench );
            int end = lench * 2+pos; // length maybe 0
            while ( pos < end ) {
                char ch = (char) ((data[pos++] & 0xff) | (data[pos++] << 8));
                res.append( ch );
            }
            return res.toString();
        }
        try {
			if ( useCharset )
				return new String( data, pos, lench, charsetName );
		} catch ( Throwable th ){}
        return new String( data, 0, pos, lench );
    }
	
	/**
	 * Little-endian and signed: 34 12 gives 0x1234 and ff ff gives -1, which is why several
	 * callers mask with 0xffff.
	 */
	private static short readShort( byte[] bytes, int pos) {
		int res = ((bytes[pos] & 0xff) + (bytes[pos+1] << 8));
		return (short) res;
	}
	
	/**
	 * Little-endian. Only the top byte keeps its sign.
	 */
	private static int readInt( byte[] bytes, int pos) {
		return ((bytes[pos] & 0xff) + ((bytes[pos+1] & 0xff) << 8)) + ((bytes[pos+2 ] & 0xff) << 16) + (bytes[pos+3] << 24);
	}
	
    /**
     * Little-endian with the sign taken from the last byte. For example {0x00, 0x80} with count 2
     * gives -128*256+0 = -32768. A count of 0 gives 0.
     */
    static long readVarLong( byte[] bytes, int offset, int count ) {
		if ( count == 0 )
			return 0;
		long res = bytes[offset + count - 1];
		for ( int i = count-2; i >= 0; i-- ) {
			res = res*256 + (bytes[offset + i] & 0xff);
		}
		return res;
    }

	/**
	 * Builds an unsigned value whose last byte is the most significant, so {01,02,03,04} gives
	 * 0x04030201.
	 */
	private static long readBigEndianLong(byte[] bytes, int offset, int count)
	{
		long result = 0;
		for (int i = count-1; i >= 0; --i) {
			result = (result << 8) + (bytes[offset+i] & 0xff);
		}
		return result;
	}

	/**
	 * Used for the packet header length and the sql7 build number, both of which have the high
	 * byte first.
	 */
	private static int readUnsignedShortBE(byte[] bytes, int offset)
	{
		return ((bytes[offset] & 0xff) << 8) + (bytes[offset+1] & 0xff);
	}
	
	private long readSignedLong( byte[] bytes, int offset, int count ) {
		long res = bytes[offset];
		for ( int i = 0; i < count; i++ ) {
			res = res*256 + (bytes[offset+i] & 0xff);
		}
		return res;
	}

    /**
     * Works out each value's length from its type: a fixed size, a one-byte prefix, a two-byte
     * prefix, or the text/image layout. It then copies that many raw bytes. A negative length
     * gives null. Zero length gives an empty array in sql7 mode and null otherwise, which is how
     * SQL NULL usually arrives.
     */
    private byte[] readValueBytes( int columnType, int sizeKind, int columnNum ) throws Throwable {
		int varLen;
		ensureAvailable(1);
		switch ( columnType ) {
			case TYPE_TINYINT: // 48
			case 50: // TYPE_BIT
				varLen = 1;
				break;
			case 0x34: // TYPE_SMALLINT
				varLen = 2;
				break;
			case TYPE_INT:
			case 0x3b: //TYPE_REAL;
			case 122: //TYPE_SMALLMONEY
			case 58:  //TYPE_DATETIME4
				varLen = 4;
				break;
            case TYPE_INTN:
            case 104: // TYPE_BITN
            case 111: // TYPE_DATETIMN
            case 110: // TYPE_MONEYN
			case 0x6d: //TYPE_FLOATN
                // The prefix byte is signed, so a prefix of 0 gives null (or an empty array in
                // sql7 mode).
                varLen = buffer[pos++];
                break;
			case 0x3e: //TYPE_FLOAT
			case TYPE_DATETIME:
			case 0x3c: //TYPE_MONEY
				varLen = 8;
				break;
			case 106: //TYPE_DECIMAL
			case 108: //TYPE_NUMERIC
                varLen = buffer[pos++];
                break;
			case 98: // TYPE_SQLVARIANT
				ensureAvailable(4);
				varLen = readInt(buffer, pos);
				pos += 4;
				break;
		    case 0xA5: //TYPE_BIGBINARY;
		    case 0xA7: //TYPE_BIGVARCHAR;
		    case 0xAD: //TYPE_BIGVARBINARY;
		    case 0xAF: //TYPE_BIGCHAR;
		    case 0xE7: //TYPE_NVARCHAR;
		    case 0xEF: //TYPE_NCHAR;
		        // The signed two-byte length makes 0xFFFF read as -1, which returns null.
		        ensureAvailable(2);
                varLen = readShort( buffer, pos );
                pos += 2;
                break;
            case TYPE_IMAGE: // 34
            case TYPE_TEXT: //  35
			case TYPE_NTEXT: //99
                // A leading 0 means null. Otherwise one byte and 24 more are skipped before the
                // 4-byte data length, and a negative length is logged and treated as 0.
                if (buffer[pos] == 0) {
                    pos++;
                    return null;
                }
                ensureAvailable(1+24+4);
                pos += 1+24;
				varLen = readInt( buffer, pos );
				if ( varLen < 0 ) {
				    DriverManager.println("[TDS Driver]negative text/image size :"+varLen);
					varLen = 0;
				}
                pos += 4;
				break;
			case TYPE_UNIQUEID: // 36
			case TYPE_VARCHAR://39
			case TYPE_CHAR://47
			case TYPE_BINARY://45
			case TYPE_VARBINARY://37
                // This prefix is read unsigned, so lengths up to 255 work.
                varLen = (buffer[pos++]&0xFF);
                break;
			default :
		        throw new SQLException( "[TDS Driver]Unknown data type:"+columnType+" column:"+(columnNum+1) );
		}
		if ( varLen < 0 )
			return null;
		if ( varLen == 0 ) {
			if ( sql7Mode )  // return empty data for sql server 7
				return new byte[0];

			return null;
		}
		byte[] bytes = new byte[varLen];
		// ensureAvailable may replace the buffer and reset pos, so the copy has to come after it.
		ensureAvailable(varLen);
		System.arraycopy( buffer, pos, bytes, 0, bytes.length );
		pos += varLen;
		return bytes;
	}

    /**
     * Create the object for the byte[] value.
     * @param value the byte[] containing the resultset.
     * @param columnType the tds type of the column.
     * @param columnTypeFlags only for numeric type the scale.
     * @exception SQLException if something is really wrong to convert the data.
     */
    Object convertValue( byte[] value, int columnType, int columnTypeFlags ) throws SQLException {
        if ( value == null )
			return null;
        int len = value.length;
		switch ( columnType ) {
			case TYPE_BIT: // 50
			case 104: //TYPE_BITN
				if ( len > 0 )
					return new Boolean( value[0] != 0 );
				return null;
			case 122: // TYPE_SMALLMONEY
            case 60: // TYPE_MONEY
            case 110: // TYPE_MONEYN
				// Four bytes form a signed little-endian value. For eight bytes the first four are
				// the signed high half and the last four the unsigned low half. The result is
				// scaled by 10000, so 12345 gives 1.2345.
				long money;
				switch ( len ) {
					case 0:
						return null;
					case 4: // TYPE_SMALLMONEY
						money = readVarLong(value,0,len);
						break;
					case 8: // TYPE_MONEY
						money = (   readVarLong( value, 0, 4 ) << 32)+
						        (   readBigEndianLong(value, 4, 4)	);
						break;
					default:
                        throw new SQLException( "[TDS Driver]Unknown currency data type. length:"+len );
                }
				return new Double( money/10000d );
			case TYPE_TINYINT: // 48
			case TYPE_SMALLINT:
            case TYPE_INT:
			case TYPE_INTN:
				// One byte is unsigned, two and four bytes are signed little-endian, and any other
				// length gives a Long. For example the byte ff gives 255.
				switch ( len ) {
					case 0:
						return null;
					case 1:
						return new Integer( (value[0] & 0xff) );
					case 2 :
					case 4 :
						return new Integer( (int) readVarLong(value,0,len));
					default:
						return new Long( readVarLong( value, 0, (int) len ));
                }
            case TdsConnection.TYPE_IMAGE: // 34
            case TdsConnection.TYPE_VARBINARY: // 0x25:
            case TdsConnection.TYPE_BINARY: // 0x2D:
            case TdsConnection.TYPE_BIGBINARY: // 0xA5
            case TdsConnection.TYPE_BIGVARBINARY: // 0xAD:
                // Binary values are returned as the same array that was passed in.
                return value;
			case TdsConnection.TYPE_VARCHAR: //0x27
			case TdsConnection.TYPE_CHAR: //0x2F
			case TdsConnection.TYPE_TEXT: // 0x23
			case TdsConnection.TYPE_BIGVARCHAR: //0xA7
            case TdsConnection.TYPE_BIGCHAR: //0xAF
				try {
					if ( useCharset ) {
					    return new String(value,charsetName);
					}
				} catch ( Throwable th ) {}
				return new String(value,0);
			// value[0] is the inner type and value[1] the count of extra bytes after the two-byte
			// header; the data is the last length-2-skip bytes. For a decimal or numeric inner
			// type the scale is value[3]. For example 10 bytes with skip 2 leave 6 data bytes for
			// the recursive call.
			case TYPE_SQLVARIANT:
				int type = value[0]&0xFF;
				int skip = value[1];
				len = value.length-2-skip;
				switch(type) {
					case TYPE_DECIMAL: 
					case TYPE_NUMERIC:
						columnTypeFlags = value[3];
						break;
				}
				byte[] value2 = new byte[len];
				System.arraycopy(value,value.length-len,value2,0,len);
				return convertValue(value2,type,columnTypeFlags);
			// The first four bytes, the next two and the next two are each reversed. The rest stay
			// in order, with '-' before bytes 8 and 10. Bytes 00 to 0f give
			// "03020100-0504-0706-0809-0a0b0c0d0e0f". Fewer than 8 bytes give null.
			case TdsConnection.TYPE_UNIQUEID: { // 36, formatted as GUID
				if ( len < 8 )
					return null;
				StringBuffer res = new StringBuffer(40);
				for ( int i = 3; i >= 0; i-- ) {
					res.append( Integer.toHexString( value[i] >> 4 & 0xf ) );
					res.append( Integer.toHexString( value[i] & 0xf ) );
				}
				res.append('-');
				for ( int i = 5; i >= 4; i-- ) {
					res.append( Integer.toHexString( value[i] >> 4 & 0xf ) );
					res.append( Integer.toHexString( value[i] & 0xf ) );
				}
				res.append('-');
				for ( int i = 7; i >= 6; i-- ) {
					res.append( Integer.toHexString( value[i] >> 4 & 0xf ) );
					res.append( Integer.toHexString( value[i] & 0xf ) );
				}
				for ( int i = 8; i < value.length; i++ ) {
					if ( i == 8 || i == 10 )
						res.append('-');
					res.append( Integer.toHexString( value[i] >> 4 & 0xf ) );
					res.append( Integer.toHexString( value[i] & 0xf ) );
				}
				return res.toString();
			}
			case TdsConnection.TYPE_NTEXT: // 0x63
			case TdsConnection.TYPE_NCHAR: 
			case TdsConnection.TYPE_NVARCHAR: 
                // The byte length is halved to characters for readString, which still follows the
                // connection's charWidth.
                return readString( value, 0, len/2 );
			case TdsConnection.TYPE_DATETIME4: //58
			case TdsConnection.TYPE_DATETIMN: //111
			// The day count is shifted by 25567 and turned into milliseconds, then the raw
			// time-zone offset is subtracted. One hour more is subtracted when that moment falls
			// in daylight time. Four bytes hold unsigned days and minutes. Eight bytes hold days
			// and 1/300-second ticks, so 300 ticks give 1000 ms.
			case TdsConnection.TYPE_DATETIME: { //61
				TimeZone tz = TimeZone.getDefault();
				// when no daylightOffset is available in java:
				long offset = -tz.getRawOffset();
				long ms;
				switch ( len ) {
					case 0:
						return null;
					case 4: // days and minutes
						ms = offset + (((readShort(value, 0) & 0xffffL) - 25567L) * 24L * 60L * 60000L
						        + (readShort(value, 2) & 0xffffL) * 60000L);
						break;
					case 8: // days and 1/300 seconds
						ms = offset + ((readInt(value, 0) - 25567L) * 24L * 60L * 60000L
						        + Math.round(readInt(value, 4) / 0.30000000000000004));
						break;
					default:
						throw new SQLException("[TDS Driver]Unknown datetime data type. length:"+len);
				}
				Date d = new Timestamp(ms);
				long seconds = ms/1000*1000;
				if ( tz.inDaylightTime(d))
					d.setTime(ms-3600*1000);
				return d;
			}
            case TdsConnection.TYPE_FLOATN: // 109
			case TdsConnection.TYPE_REAL: // 59
            case TdsConnection.TYPE_FLOAT: // 62
				// The bits are read little-endian and reinterpreted: four bytes as a Float, eight
				// as a Double.
				long num = readVarLong(value,0,len);
				switch ( len ) {
					case 0:
						return null;
					case 4:
						return new Float( Float.intBitsToFloat( (int) num ));
					case 8:
						return new Double( Double.longBitsToDouble( num ) );
					default:
						throw new SQLException( "[TDS Driver]Unknown float data type. length:"+len );
				}
			// The first byte is the sign (0 means negative) and the rest is the magnitude, low
			// byte first, reversed for BigInteger. With scale columnTypeFlags 2, {1, 0x39, 0x30}
			// gives 0x3039 = 12345, that is 123.45.
			case TYPE_NUMERIC:
			case TYPE_DECIMAL:
				if ( len == 0 )
					return null;
				byte[] dec = new byte[len-1];
				for ( int i = 0; i < dec.length; i++ ) {
					dec[i] = value[len-i-1];
				}
				byte sign = value[0];
				if ( sign == 0 )
					sign = -1;
				BigInteger bi = new BigInteger( sign, dec );
				BigDecimal bd = new BigDecimal( bi, columnTypeFlags );
				
				return bd;
			default:
		        throw new SQLException( "[TDS Driver]Unknown data type:"+columnType );
		}
	}

    /**
     * Reads the two-byte user type, the two-byte flags and the type byte, then the type's length
     * information into the scratch fields. columnSizeKind and columnTableName are reset on each
     * call, while columnTypeFlags is set only for decimal and numeric.
     */
    private void readColumnMetadata() throws Throwable {
        columnUserType = readShort(buffer,pos);
        pos += 2;
        columnFlags = readShort(buffer,pos);
        pos += 2;
        columnType = buffer[pos++] & 0xff;
        columnSizeKind = 0;
        columnTableName = null;
		switch ( columnType ) {
			case TYPE_REAL: // 59
			case 122: // TYPE_SMALLMONEY:
			case TYPE_INT: // 56
			case TYPE_DATETIME4: // 58
				columnLength = 4;
				// Only smallmoney gets size kind 4 among these four-byte types.
				if ( columnType == 122 )
					columnSizeKind = 4;
				return;
			case TYPE_SMALLINT: // 52
				columnLength = 2;
				return;
			// MONEY sets size kind 4 and then falls through to FLOAT's length of 8.
			case 60: // TYPE_MONEY:
				columnSizeKind = 4;
			case 62: // TYPE_FLOAT
				columnLength = 8;
				return;
			case TYPE_DATETIME: // 61
				columnLength = 8;
				columnSizeKind = 3;
				return;
			case TYPE_TINYINT: // 48
			case TYPE_BIT: // 50
				columnLength = 1;
				return;
			case 106: // TYPE_DECIMAL
			case 108: // TYPE_NUMERIC
				ensureAvailable(3);
				columnLength = buffer[pos++]&0xff;
				columnTypeFlags = buffer[pos++]&0xff; // precision
				columnSizeKind = buffer[pos++]&0xff;  // scale
				return;
			case TYPE_INTN: // 38
			case 103: // shortText
			case TYPE_BITN: // 104
			case 109: // TYPE_FLOATN
				columnLength = buffer[pos++]&0xff;
				return;
			case 110: // TYPE_MONEYN
				columnSizeKind = 4;
                columnLength = buffer[pos++]&0xff;
				return;
			case 111: // TYPE_DATETIMN
				columnLength = buffer[pos++]&0xff;
				if ( columnLength == 8 )
					columnSizeKind = 3;
				return;
			case TYPE_TEXT: // 35
			case TYPE_NTEXT: // 99
			case TYPE_IMAGE: // 34
			    // The four-byte length is halved for ntext. Text and ntext then skip the
			    // envChangeData bytes before the two-byte table-name length, which counts
			    // characters.
			    ensureAvailable(6 + (columnType != 34 ? envChangeData.length : 0));
			    columnLength = readInt( buffer, pos );
				if ( columnType == TYPE_NTEXT )
				    columnLength /= 2;
				pos += 4;
			    if ( columnType != 34 ) {
                    pos += envChangeData.length;
                }
                int len = readShort( buffer, pos );
				pos += 2;
			    ensureAvailable(len*charWidth);
                columnTableName = readString( buffer, pos, len );
				pos += len*charWidth;
				return;
			case TYPE_EXTENDED: // 225
			    ensureAvailable(4);
			    columnLength = readInt( buffer, pos );
                pos += 4; // the 4 byte of size
                return;
            case TYPE_UNIQUEID: // 36
            case TYPE_VARCHAR: // 39
            case TYPE_CHAR: //47
            case TYPE_VARBINARY: //37
            case TYPE_BINARY: //45
    			columnLength = buffer[pos++] &0xff;
                return;
            // The length is two signed little-endian bytes.
            case 165: // TYPE_BIGBINARY;
            case 173: // TYPE_BIGVARBINARY;
			    ensureAvailable(2);
			    columnLength = readShort( buffer, pos );
				pos += 2;
            	return;
            // After the two-byte length the envChangeData bytes are skipped as well.
            case 167: // TYPE_BIGVARCHAR;
            case 175: // TYPE_BIGCHAR;
			    ensureAvailable(2 + envChangeData.length);
			    columnLength = readShort( buffer, pos );
				pos += 2 + envChangeData.length;
			    return;
            // The byte length is halved to characters before the envChangeData bytes are skipped.
            case 231: // TYPE_NVARCHAR;
            case 239: // TYPE_NCHAR;
			    ensureAvailable(2 + envChangeData.length);
			    columnLength = readShort( buffer, pos )/2;
				pos += 2 + envChangeData.length; 
				return;
			case 98: // TYPE_SQLVARIANT
			    ensureAvailable(4);
			    columnLength = readInt( buffer, pos );
				pos += 4;
				return;
			default:
		        throw new SQLException( "[TDS Driver]Unknown data type:"+columnType );
		}
	}

    /**
     * Ensure that the byte[] buffer has minimal datalen bytes after the current start position.
     * When the buffer smaller then datalen, it is continued with reading following packets.
     * @param datalen the minimal available byte count in the buffer.
     * @exception SQLException if reading of the data from the stream fails, or the timeout is reached.
     */
    private void ensureAvailable( int datalen ) throws Throwable {
		// Reads whole packets until at least datalen bytes follow pos. Past the last packet it
		// throws the "[TDS Driver]Error" message that processResponse checks for. Once the
		// deadline passes, an attention packet is sent, the deadline moves 1 s on and a timeout
		// error joins pendingError, while reading goes on so the server's remaining reply is
		// consumed.
		while ( (buffer.length-pos) < datalen ) {
			// after this position there was not enough data in the buffer.
			if ( lastPacket )
				throw new SQLException( "[TDS Driver]Error in the TDS datastream: data("+datalen+
				                         ") greater than block("+(buffer.length-pos)+'/'+buffer.length+')' );
			if ( timeoutDeadline != 0 && timeoutDeadline < System.currentTimeMillis() ) {
				out.write(attentionPacket);
				out.flush();
                timeoutDeadline += 1000;
                pendingError = TdsDriver.chainSqlExceptions(pendingError,new SQLException("[TDS Driver]Query Timeout expired.","S1T00"));
			}

            byte[] data;
			try {
				Thread.yield();
				int headerPos = 0;
				int headerToRead = 8;
				int r;
				// Loops until the full 8-byte header is in. End of stream throws.
				while ((r = headerToRead != 0 ? inputStream.read(headerBuffer, headerPos, headerToRead) : 0) != headerToRead && headerToRead > 0) {
					if (r < 0)
						throw new SQLException("[TDS Driver]Connection was closed from the SQL Server site or network at header ("+headerToRead+")");
					headerPos += r;
					headerToRead -= r;
				}
				
				// A packet type other than the reply type is only logged.
				if ( headerBuffer[0] != PACKET_REPLY ) {
					DriverManager.println( "Packet Type: "+headerBuffer[0] );
				}
				lastPacket = headerBuffer[1] == 1;

				// The header length includes the header itself, so a length of 4096 leaves 4088
				// payload bytes.
				int size = readUnsignedShortBE(headerBuffer, 2) - headerBuffer.length;

				int existingSize = buffer.length-pos;
				// Unread bytes are moved to the front of the new array, and pos and blockEnd shift
				// down by the old pos.
				if ( existingSize > 0 ) {
					data = new byte[size+existingSize];
					System.arraycopy( buffer, pos, data, 0, buffer.length-pos );
					blockEnd -= pos;
					pos = 0;
				} else {
					data = new byte[size];
					// When skips have moved pos past the end, the overshoot carries into the new
					// packet. For buffer length 100 and pos 103, existingSize is -3, the new pos
					// is 3 and blockEnd drops by 100.
					blockEnd -= pos+existingSize;
					pos = -existingSize;
					existingSize = 0;
				}
				int offset = existingSize;
				int bytesRead;
				
				int length = size;
				// Loops until the whole payload is read. End of stream throws.
				while ( (bytesRead = length != 0 ? inputStream.read(data,offset,length) : 0) != length && length > 0) {
					if (bytesRead < 0)
						throw new SQLException("[TDS Driver]Connection was closed from the SQL Server site or network ("+length+")");
					offset += bytesRead;
					length -= bytesRead;
				}
			} catch ( InterruptedIOException ex ) {
				out.write(attentionPacket);
				out.flush();
				PrintStream log = DriverManager.getLogStream();
				if ( log != null )
					ex.printStackTrace( log );
				// time for closing the connection
				Thread.sleep(100);
				inputStream.skip( inputStream.available() );
				throw new SQLException( "[TDS Driver]"+ex.getMessage(), "S1T00" );
			}
			// The buffer is replaced only after a complete packet was read.
			buffer = data;
		}
    }

    // -------------- JDBC methods that are not supported --------------------
	public Blob createBlob() throws SQLException {
		// Unsupported features return null or defaults. isValid returns true without contacting
		// the server.
		return null;
	}
	public Clob createClob() throws SQLException {
		return null;
	}
	public boolean isValid(int timeout) throws SQLException {
		return true;
	}
	public void setClientInfo(Properties properties) {
		
	}
	public void setClientInfo(String name, String value) {
		
	}
	public Properties getClientInfo() throws SQLException {
		return null;
	}
	public String getClientInfo(String name) throws SQLException {
		return null;
	}
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return null;
	}
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return null;
	}
	public NClob createNClob() throws SQLException {
		return null;
	}
	public SQLXML createSQLXML() throws SQLException {
		return null;
	}
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return null;
	}
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException { }
	public void setHoldability(int holdability) throws SQLException { }
	public int getHoldability() throws SQLException { return 0; }
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return null;
	}
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return null;
	}
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return null;
	}
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		return null;
	}
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return null;
	}
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return null;
	}
	public void setSchema(String schema) throws SQLException {	}
	public String getSchema() throws SQLException {	return null; }
	public void abort(Executor executor) throws SQLException { }
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { }
	public int getNetworkTimeout() throws SQLException { return 0; }
	public <T> T unwrap(Class<T> iface) throws SQLException	{ return null; }
	public boolean isWrapperFor(Class<?> iface) throws SQLException { return false;	}

    /**
     * Closes the streams when the object is collected.
     */
	public void finalize(){
        // Exceptions are ignored, including those from streams already nulled by close.
        try {
            inputStream.close();
            out.close();
            if ( socket != null )
                socket.close();
            else
                randomFile.close();
        } catch ( Throwable th ){}
	}
  /**
   * Savepoints are not supported: these return null or do nothing.
   */
  @Override
  public Savepoint setSavepoint() throws SQLException {
    return null;
  }

  @Override
  public Savepoint setSavepoint(String name) throws SQLException {
    return null;
  }

  @Override
  public void rollback(Savepoint savepoint) throws SQLException {

  }

  @Override
  public void releaseSavepoint(Savepoint savepoint) throws SQLException {

  }

}
