package com.inet.tds;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.Socket;
import java.net.SocketException;
import java.sql.DriverManager;
import java.sql.SQLWarning;
import java.util.Properties;

/**
 *  Handles sockets used to connect to Microsoft SQL Server. It hides the
 *  connection of type socket or named pipe. Supports SSL Sockets.
 */
class TdsSocket extends Socket implements Runnable {

    /** The input of the socket, which removes the packet headers */
    private TdsPacketInputStream tdsIn;
    /** The output of the socket, which writes the TDS packets */
    private PacketWriter tdsOut;
    /** A socket connected to the SQL Server instance */
    private java.net.Socket socket;
    /** A named pipe connected to the SQL Server instance. */
    private java.io.RandomAccessFile file;
    /** Points to either <code>socket</code> or <code>file</code>. */
    private Object transport;
    /** The raw input of the <code>transport</code>. <code>tdsIn</code> is a wrapper of this. */
    private InputStream rawIn;
    /** The stream to read from the <code>transport</code>. This can also be a <code>sslSocket</code>*/
    private InputStream socketIn;
    /** The stream to write to to the <code>transport</code>. This can also be a <code>sslSocket</code>*/
    private OutputStream socketOut;
    /** Indicates if the server uses encryption for the whole protocol */
    private boolean encrypted;
    /** The driver instance to which this socket is connected. */
    private TdsDriver driver;
    /** The SSL socket, or null if no SSL is used */
    private Socket sslSocket;
    /** Indicates if the socket was closed */
    private boolean closed;
    /** A property table with the driver properties */
    private Properties props;
    /** The exception thrown by working threads */
    private Throwable loginError;
    /** The server is TDS 9 capable */
    private boolean tds9Capable;
    /** The global property to enable TDS 9, the default is <code>true</code> */
    private static boolean tds9Enabled = true;
    /** Set when the constructor stopped waiting for the connect thread */
    private boolean loginTimedOut;

    /**
     *  Initialize with properties.
     *
     * @param  driver             the Tds driver
     * @param  properties         connection properties
     * @exception  Exception      if a network error occurs
     */
    private TdsSocket( TdsDriver driver, Properties properties ) throws Exception {
        this.driver = driver;
        int loginTimeoutInMillis;
        String timeoutProp = properties.getProperty( "loginTimeout" );
        // Both the property and the DriverManager value are in seconds: "15" gives 15000 ms. A
        // non-numeric property throws NumberFormatException.
        loginTimeoutInMillis = ( timeoutProp != null ? Integer.parseInt( timeoutProp )
                                        : DriverManager.getLoginTimeout() ) * 1000;
        // With a positive timeout, the connect runs on a separate thread and this thread waits at
        // most that long for it. A timeout of 0 or less connects on the calling thread.
        if ( loginTimeoutInMillis > 0 ) {
            props = properties;
            Thread thread = new Thread( this );
            thread.start();
            thread.join( loginTimeoutInMillis );
            // An error from the connect thread is checked first, so it is reported instead of the
            // generic timeout message.
            if ( loginError != null ) {
                throw TdsDriver.factory.wrapException( loginError );
            }
            // tdsIn is assigned near the end of connectHost, so null here means the connect thread
            // had not finished in time.
            synchronized ( this ) {
                loginTimedOut = tdsIn == null;
            }
            if ( loginTimedOut ) {
                throw TdsDriver.factory.createSQLException( new StringBuffer()
                            .append( "A timeout occured while trying to login. The timeout is currently set to " )
                            .append( loginTimeoutInMillis / 1000 ).toString(), "S1T00" );
            }
        } else {
            connectHost( properties );
        }
        // The login timeout also becomes the read timeout of a TCP socket, where 0 means reads
        // wait without limit. For a named pipe this has no effect.
        setSoTimeout( loginTimeoutInMillis );
    }

    /**
     *  Connects to the stored host, either over a named pipe or over a TCP socket.
     *
     * @param  properties         connection properties
     * @exception  Exception      if a network error occurs
     */
    private void connectHost( Properties properties ) throws Exception {
        String host = properties.getProperty( "host" );
        // The port is parsed even for a named pipe, so it must be a valid integer in both cases.
        int port = Integer.parseInt( properties.getProperty( "port" ) );
        // A host beginning with '/' or '\\' is taken as a named pipe path and opened as a
        // read/write file. Any other host is a TCP connect.
        if ( host.length() >= 1 && ( host.charAt( 0 ) == '/' || host.charAt( 0 ) == '\\' ) ) {
            transport = file = new java.io.RandomAccessFile( new File( host ), "rw" );
            tdsOut = new PacketWriter( this, new FileOutputStream( file.getFD() ) );
            // Pipe input is buffered in 64 KiB blocks, while socket input is used as returned by
            // the socket.
            rawIn = new BufferedInputStream( new FileInputStream( file.getFD() ), 65536 );
        } else {
            transport = socket = createSocket( host, port );
            tdsOut = new PacketWriter( this, socket.getOutputStream() );
            rawIn = socket.getInputStream();
        }
        // Built after the transport is ready. The constructor treats a non-null tdsIn as a
        // finished connect.
        tdsIn = new TdsPacketInputStream( rawIn, tdsOut );
        // Reset because open() and preLogin may connect again on this same object after close().
        closed = false;
    }

    /**
     *  Open a TDS socket with the specified connection properties.
     *
     * @param  driver             The driver object to which the socket belongs.
     * @param  properties         The connection properties.
     * @return                    The new TDS socket.
     * @exception  Exception      If a network error occurs.
     */
    static TdsSocket open( TdsDriver driver, Properties properties ) throws Exception {
        Object in;
        int level;
        try {
            // The default secure level is 1, and an unparseable value also gives 1.
            level = Integer.parseInt( properties.getProperty( "secureLevel", "1" ) );
        } catch ( Exception e ) {
            level = 1;
        }
        // SSL is only for SQL Server 7.0
        if ( !"true".equals( properties.getProperty( "sql7" ) ) ) {
            level = 0;
        }
        // disable new TDS9 login
        if ("false".equals( properties.getProperty( "tds9" ) ) ) {
            // The flag is static, so this turns off the TDS 9 pre-login for every later socket in
            // this JVM. Nothing in this class sets it back to true.
            tds9Enabled = false;
        }
        // The constructor has already connected. The switch below only decides whether SSL is
        // layered on top.
        TdsSocket tdsSocket = new TdsSocket( driver, properties );
        switch (level) {
        case 0:
            // Without an instance name no pre-login is sent. If pre-login reports SSL support, the
            // connection is closed and reopened, so login starts on a fresh plain connection.
            if (properties.getProperty( "instance" ) != null && tdsSocket.preLogin( properties )) {
                tdsSocket.close();
                tdsSocket.connectHost( properties );
            }
            in = tdsSocket.transport;
            break;
        case 1:
            // Level 1 uses SSL when the server offers it and the plain transport otherwise.
            if ( tdsSocket.preLogin( properties ) ) {
                in = tdsSocket.openSslSocket( properties, false );
            } else {
                in = tdsSocket.transport;
            }
            break;
        case 2:
            // Level 2 requires SSL and fails when the server does not offer it.
            if ( tdsSocket.preLogin( properties ) ) {
                in = tdsSocket.openSslSocket( properties, false );
            } else {
                tdsSocket.close();
                throw TdsDriver.factory.createSQLException( "SQL Server does not support SSL.",
                        "01S00" );
            }
            break;
        case 3:
            // Level 3 is like level 2 but also asks for client-side encryption.
            if ( tdsSocket.preLogin( properties ) ) {
                in = tdsSocket.openSslSocket( properties, true );
            } else {
                tdsSocket.close();
                throw TdsDriver.factory.createSQLException( "SQL Server does not support SSL.",
                                                       "01S00" );
            }
            break;
        default:
            // Reached by any value outside 0 to 3, including negative ones.
            new SQLWarning( new StringBuffer()
                    .append( "[TDS Driver]Unknown secure level mode:" ).append( level ).toString(  ),
                    "01S00" );
            // an unknown level is handled like level 0
            if (properties.getProperty( "instance" ) != null && tdsSocket.preLogin( properties )) {
                tdsSocket.close();
                tdsSocket.connectHost( properties );
            }
            in = tdsSocket.transport;
        }
        // in is either the plain transport or the SSL socket. Both go through the same stream
        // setup.
        tdsSocket.setStreams( in );
        return tdsSocket;
    }

    /**
     *  Set input and output streams. May be invoked twice to replace non SSL socket by SSL socket.
     *
     * @param  in         the socket instance or a random access file
     * @exception  IOException  if stream got an error
     */
    private void setStreams( Object in ) throws IOException {
        // An SSL socket is also a Socket and takes this branch. Anything else must be a
        // RandomAccessFile or the cast fails.
        if ( in instanceof Socket ) {
            socketOut = ( (Socket)in ).getOutputStream();
            socketIn = ( (Socket)in ).getInputStream();
        } else {
            socketOut = new FileOutputStream( ( (RandomAccessFile)in ).getFD() );
            socketIn = new BufferedInputStream( new FileInputStream( ( (RandomAccessFile)in )
                            .getFD() ), 65536 );
        };
    }

    /**
     * Resets the streams to the <code>transport</code> if the whole protocol is not encrypted.
     *
     *  @exception IOException socket input stream exception
     */
    void reinitStreams() throws IOException {
       // Without full protocol encryption, later reads and writes go back to the plain transport
       // and bypass the SSL socket. Encrypted connections keep the SSL streams.
       if (!encrypted ) {
           setStreams( transport );
       }
    }


    /**
     *  Exchange the informations about the instance and SSL encryption support.
     *
     * @param  props                  the properties from the driver
     * @return                        <code>true</code> if SSL is supported
     * @exception  Exception          io exception or if <code>SQLServer</code> does not listen on TCP/IP
     */
    private boolean preLogin( Properties props ) throws Exception {
        String instance = props.getProperty( "instance" );
        int instanceLen = instance == null ? 0 : instance.length();
        // Positions after the instance name shift by instanceLen, and the reply is read back into
        // the same array.
        if (tds9Enabled) {
            // For example, instance "SQL1" (4 chars) gives a 43-byte request, and no instance
            // gives 39.
            byte[] buffer = new byte[39 + instanceLen];
            // TDS9 pre-login request: option headers followed by the option data
            buffer[2] = (byte)( 26 );
            buffer[ 4] = (byte)( 0x06 );
            buffer[ 5] = (byte)( 1 );
            buffer[ 7] = (byte)( 32 );
            buffer[ 9] = (byte)( 1 );
            buffer[10] = (byte)( 2 );
            buffer[12] = (byte)( 33 );
            buffer[14] = (byte)(instanceLen + 1);
            buffer[15] = (byte)( 3 );
            buffer[17] = (byte)( instanceLen + 34);
            buffer[19] = (byte)( 4 );
            buffer[20] = (byte)( 4);
            buffer[22] = (byte)( instanceLen + 38);
            buffer[24] = (byte)( 1 );
            buffer[25] = (byte)( 255);
            buffer[26] = (byte)( 9 );  // version
            buffer[28] = (byte)( 5 );
            buffer[29] = (byte)( 0x77);
            // the instance name
            if (instanceLen > 0) {
                instance.getBytes( 0, instanceLen, buffer, 33 );
            }
            buffer[34 + instanceLen] = (byte)(0xc4);
            buffer[35 + instanceLen] = (byte)(0x0F);
            buffer[38 + instanceLen] = (byte)(0);
            tdsOut.write( buffer );
            // This read first flushes the request written above, then waits for the reply, which
            // overwrites the request bytes.
            int n = tdsIn.read( buffer );
            // End of stream is an error when an instance is named. Otherwise the host is connected
            // again and SSL is reported as unavailable.
            if ( n < 0 ) {
                if (instance != null) {
                    // connection does not listen
                    throw TdsDriver.factory.createSQLException( new StringBuffer()
                        .append( "SQL Server instance '" ).append( instance ).append( "' does not listen." ).toString(),
                        "01S00" );
                } else {
                    // Recover for non instance
                    close();
                    connectHost( props );
                    return false;
                }
            }
            if ( n < 29 ) {
                throw TdsDriver.factory.createSQLException( new StringBuffer()
                            .append( "Error in the info datastream: data(" )
                            .append( 29 ).append( ") greater than block(" )
                            .append( n )
                            .append( ')' ).toString(), "S1000" );
            }
            // The reply fields below are read relative to an offset taken from byte 2 of the
            // reply, not at fixed positions.
            n = buffer[2] & 0xFF; // offset

            if ( buffer[n + 7 ] != 0 ) {
                throw TdsDriver.factory.createSQLException( new StringBuffer()
                            .append( "SQL Server instance '" ).append( instance )
                            .append( "' does not listen on TCP/IP because the config port is in use by another SQL Server instance. See the event log." )
                            .append( '(' ).append( buffer[n + 7] )
                            .append( ')' ).toString(), "01S00" );
            }
            // A value of 2 in the byte at offset+6 makes this return false. A value of 3 also
            // marks the whole protocol as encrypted.
            tds9Capable = buffer[n] >= 9;
            encrypted =  buffer[n + 6] == 3;
            return buffer[n + 6] != 2;
        } else {
            // For example, instance "SQL1" gives a 37-byte request, and no instance gives 33.
            byte[] buffer = new byte[33 + instanceLen];
            // TDS8 pre-login request: option headers followed by the option data
            buffer[2] = (byte)( 0x15 );
            buffer[ 4] = (byte)( 0x06 );
            buffer[ 5] = (byte)( 1 );
            buffer[ 7] = (byte)( 27 );
            buffer[ 9] = (byte)( 1 );
            buffer[10] = (byte)( 2 );
            buffer[12] = (byte)( 28 );
            buffer[14] = (byte)(instanceLen + 1);
            buffer[15] = (byte)( 3 );
            buffer[17] = (byte)( instanceLen + 29);
            buffer[19] = (byte)( 4 );
            buffer[20] = (byte)( 0xff);
            buffer[21] = (byte)( 8 );
            buffer[24] = (byte)( 'd');
            buffer[30 + instanceLen] = (byte)(  'd');
            if (instanceLen > 0) {
                instance.getBytes( 0, instanceLen, buffer, 28 );
            }
            tdsOut.write( buffer );
            int n = tdsIn.read( buffer );
            if ( n < 0 ) {
                if (instance != null) {
                    // connection does not listen
                    throw TdsDriver.factory.createSQLException( new StringBuffer()
                            .append( "SQL Server instance '" ).append( instance ).append( "' does not listen." ).toString(),
                            "01S00" );
                } else {
                    // Recover for non instance
                    close();
                    connectHost( props );
                    return false;
                }
            }
            // The fields read below go up to index 28, so at least 29 bytes are needed.
            if ( n < 29 ) {
                throw TdsDriver.factory.createSQLException( new StringBuffer()
                        .append( "Error in the info datastream: data(" )
                        .append( 29 ).append( ") greater than block(" )
                        .append( n )
                        .append( ')' ).toString(), "S1000" );
            }
            if ( buffer[28] != 0 ) {
                throw TdsDriver.factory.createSQLException( new StringBuffer()
                        .append( "SQL Server instance '" ).append( instance )
                        .append( "' does not listen on TCP/IP because the config port is in use by another SQL Server instance. See the event log." )
                        .append( '(' ).append( buffer[28] )
                        .append( ')' ).toString(), "01S00" );
            }
            // Same rule as above, using byte 27: 2 returns false, and 3 marks full protocol
            // encryption.
            encrypted = buffer[27] == 3;
            return buffer[27] != 2;
        }
    }

    /**
     *  Opens an SSL socket over this socket.
     *  Try JSSE or if not available try the optional SSL implementation
     *
     * @param  props                   the properties
     * @param  bothEncryption          use client encryption too
     * @return                         the SSL socket of the driver instance
     * @exception  Exception           cannot create SSL socket with JSSE and with the optional library
     */
    private Socket openSslSocket( Properties props, boolean bothEncryption ) throws Exception {
        // An IOException from either implementation is rethrown at once, without trying the other,
        // so network failures are not hidden behind a fallback. Any other throwable, such as a
        // missing class, moves on to the next implementation.
        try {
            // Try JSSE
            sslSocket = JsseSsl.connect( this, props, bothEncryption );
            if ( driver.isLogging() ) {
                driver.log( encrypted ? "SSL connection with protocol encryption." : "SSL connection.", (TdsConnection)null );
            }
            return sslSocket;
        } catch ( IOException e ) {
            // An IOException is thrown, throw this with high priority
            throw e;
        } catch ( Throwable t1 ) {
            try {
                // Try the optional SSL implementation
                sslSocket = OptionalSsl.connect( this, props, bothEncryption );
                if ( driver.isLogging() ) {
                    driver.log( encrypted ? "SSL connection with optional library with protocol encryption."
                                    :"SSL connection with optional library.", (TdsConnection)null);
                }
                return sslSocket;
            } catch ( IOException e) {
                // An IOException is thrown, throw this with high priority
                throw e;
            } catch ( Throwable t ) {
                // Both causes are logged and both are named in the single exception thrown.
                driver.log( t1, null );
                driver.log( t, null );
                throw TdsDriver.factory.createSQLException(
                    new StringBuffer()
                        .append( "JSSE package can not load. JSSE is needed for SSL.\n" )
                        .append( t1 ).append( "\n" )
                        .append( t ).toString(),
                    "01S00" );
            }
        }
    }

    /** Connects to the host in a separate thread, so the login timeout can be applied. */
    public void run() {
        try {
            // Any throwable is kept for the waiting constructor, which rethrows it as an
            // SQLException.
            connectHost( props );
            synchronized ( this ) {
                if ( loginTimedOut ) {
                    close();
                }
            }
        } catch (Throwable t ) {
            loginError = t;
        }
    }

    /**
     *  Create a socket connected to the specified host name and port number. The connect
     *  is retried a few times if a <code>BindException</code> occurs.
     *
     * @param  host          The host name or IP address to connect to.
     * @param  port          The port to connect to on the host.
     * @return               The SQL Server socket
     * @exception  IOException  if the socket can not be connected
     */
    private Socket createSocket( String host, int port ) throws IOException {
        Socket socket = null;
        // Only BindException is retried, with no pause between tries. i runs from 0 to 5, so the
        // sixth consecutive BindException is thrown. Other IOExceptions leave at once.
        for ( int i = 0; socket == null ; ) {
            try {
                socket = new java.net.Socket( host, port );
                try {
                    socket.setKeepAlive( true );
                } catch (Throwable t) {
                    // it's not critical if not supported
                }
            } catch ( BindException e ) {
                if ( i++ > 4 ) {
                    throw e;
                }
            }
        }
        return socket;
    }

    /**
     *  Writes a specified number of bytes into the stream.
     *
     * @param  b       the buffer to write the bytes to
     * @param  offset  the offset into the buffer to write to
     * @param  len     the number of bytes to write
     * @exception  IOException  if an I/O error occurs
     */
    void write( byte[] b, int offset, int len ) throws IOException {
        // Writes go straight to the current transport or SSL stream; no packet header is added
        // here.
        socketOut.write( b, offset, len );
    }

    /**
     *  Write the whole stream.
     *
     * @param  b       the buffer to write the bytes to
     * @exception  IOException  if an I/O error occurs
     */
    void writeAll( byte[] b ) throws IOException {
        socketOut.write( b, 0, b.length );
    }


    /**
     *  Flushes the stream.
     *
     * @exception  IOException  if a problem occurs
     */
    void flush() throws IOException {
        socketOut.flush();
    }


    /**
     *  Reads up to <i>n</i> bytes from the input stream, and returns the number
     *  actually read. The bytes are placed into <i>b</i>, starting off the
     *  array. If the stream is closed -1 is returned.
     *
     * @param  b       Buffer to place read bytes.
     * @param  off     Offset at which to start placing bytes.
     * @param  n       Number of bytes to read.
     * @return         The read mumber of bytes
     * @exception  IOException  if an I/O error occurs
     */
    int read( byte[] b, int off, int n ) throws IOException {
        return socketIn.read( b, off, n );
    }


    /**
     *  Returns how many bytes are still available in the input stream without
     *  blocking. Returns 1 if the stream reports no bytes but the raw input
     *  has data.
     *
     * @return                  The number of bytes that can be read without
     *      blocking.
     * @exception  IOException  if an I/O error occurs
     */
    int available() throws IOException {
        int count = socketIn.available();
        // socketIn may be an SSL stream that reports 0 until a whole record is decrypted.
        // Returning 1 when raw bytes are waiting signals that data is pending even then.
        if ( count == 0 && rawIn.available() > 0 ) {
            return 1;
        }
        return count;
    }


    /**
     *  Skips <i>n</i> bytes from the input stream.
     *
     * @param  n                Number of bytes to skip.
     * @return The skipped bytes
     * @exception  IOException  if an I/O error occurs
     */
    long skip( long n ) throws IOException {
        return socketIn.skip( n );
    }


    /**
     *  Returns a stream that wraps the packet management of input streams of sockets.
     *  This stream removes the packet headers when a read is performed.
     *
     * @return    an input stream for the socket
     */
    public InputStream getInputStream() {
        return tdsIn;
    }


    /**
     *  Returns a stream that writes TDS packets to the socket.
     *
     * @return    an output stream for the socket
     */
    public OutputStream getOutputStream() {
        return tdsOut;
    }


    /**
     *  Returns the connection state of the socket.
     *
     * @return    true if the socket successfully connected to a server
     */
    public boolean isConnected() {
        // Always true, even after close. wasClosed() gives the close state.
        return true;
    }


    /**
     *  Set so to SO_TIMEOUT value.
     *
     * @param  timeout             timeout value in milliseconds
     * @exception  SocketException if cannot set SO_TIMEOUT.
     */
    public void setSoTimeout( int timeout ) throws SocketException {
        // A named pipe has no socket, so the timeout is ignored for it.
        if ( socket != null ) {
            socket.setSoTimeout( timeout );
        }
    }


    /**
     *  Set the tcp_delay
     *
     * @param  tcpNoDelay          if <code>true</code> disable the delay, else enable delay
     * @exception  SocketException if cannot set TCP_NODELAY.
     */
    public void setTcpNoDelay( boolean tcpNoDelay ) throws SocketException {
        if ( socket != null ) {
            socket.setTcpNoDelay( tcpNoDelay );
        }

    }


    /**
     *  Close this socket connection.
     *
     * @exception  IOException  an error occurred while closing the socket.
     */
    public void close() throws IOException {
        // Calls after the first do nothing.
        if ( !closed ) {
            closed = true;
            if ( socketIn != null ) {
                socketIn.close();
            }
            if ( socketOut != null ) {
                socketOut.close();
            }
            // Without a socket, the named pipe file is the transport that gets closed.
            if ( socket != null ) {
                socket.close();
            } else {
                file.close();
            }
        }
    }

    /**
     * Get a value if the socket was closed
     * @return true if socket is closed
     */
    boolean wasClosed() {
        return closed;
    }

    /**
     * Set only by the TDS 9 pre-login. It stays false when pre-login was skipped or used the older
     * layout.
     */
    boolean isTds9() {
        return tds9Capable;
    }

}
