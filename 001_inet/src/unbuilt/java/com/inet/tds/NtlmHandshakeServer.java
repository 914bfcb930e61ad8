/*
 * Obtains NTLM authentication tokens by acting as a loopback HTTP server that the JDK's own
 * HttpURLConnection, started by run on a daemon thread, authenticates against.
 * receiveNegotiateMessage binds a local port, starts that client and returns the decoded token
 * from its first NTLM Authorization header. sendChallenge answers that request with a 401 carrying
 * the given bytes, and receiveAuthenticateMessage reads the client's next token and replies 200.
 * The three calls must come in that order, because they share serverSocket and the one keep-alive
 * clientSocket.
 */
package com.inet.tds;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 *  NtlmHandshakeServer receives and answers NTLM authentication requests from a local HTTP
 *  client connection
 */
class NtlmHandshakeServer implements Runnable {
    
    /**
     * Compared against the upper-cased, trimmed header line, so the header name matches in any
     * case.
     */
    private static final String ntlmAuthPrefix = "AUTHORIZATION: " + "NTLM";
    private ServerSocket serverSocket;
    private final int timeout;
    private final TdsConnection connection;
    /**
     * Set by each accept and reset to null by readAuthorizationToken when a connection ends before
     * an NTLM header arrives.
     */
    private Socket clientSocket;
    
    
    /**
     *  Construct a handshake server
     *
     *  @param  timeout  the maximum number of milliseconds to wait for each step of the handshake
     */
    NtlmHandshakeServer(int timeout, TdsConnection connection) {
        
        // A timeout of zero falls back to 5000 ms rather than meaning an unbounded wait.
        this.timeout = timeout == 0 ? 5000 : timeout;
        this.connection = connection;
    }
    
    
    /**
     *  Listen on a free local port, start the local HTTP client and read its Negotiate message.
     */
    byte[] receiveNegotiateMessage() throws IOException {
        
        // A null host name resolves to the loopback address, so only local clients can connect.
        InetAddress localhost = InetAddress.getByName(null);
        
        // Tries ports 21234 through 22233 in turn; a port that fails to bind moves the search to
        // the next one.
        int port = 21234;
        while (port < 22234) {
            try {
                serverSocket = new ServerSocket(port, 50, localhost);
                break;
            }
            catch (IOException ioe) { port++; }
        }
        
        // The daemon flag keeps this helper thread from holding the JVM open if the handshake
        // stalls.
        Thread thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
        
        // Each accept waits at most timeout ms before throwing SocketTimeoutException.
        serverSocket.setSoTimeout(timeout);
        
        byte[] bytes;
        // A connection that closes before sending an NTLM header leaves clientSocket null, so
        // another connection is accepted.
        do {
            clientSocket = serverSocket.accept();
            clientSocket.setSoTimeout(timeout);
            bytes = readAuthorizationToken();
        } while (clientSocket == null);
        
        // The flags field is traced as two 16-bit halves, low half at offset 12 first.
        if (connection.driver.isTraceEnabled())
            connection.driver.trace("NTLM Flags: "
                            + Integer.toHexString(TdsConnection.readLittleEndianShort(bytes, 12))
                            + "-" + Integer.toHexString(TdsConnection.readLittleEndianShort(bytes, 14)), connection);
        return bytes;
    }
    
    
    /**
     *  Send the Challenge message to the local HTTP client, which is
     *  a response to the Negotiate message which initiated the handshake.
     */
    void sendChallenge(byte[] negotiateMessage) throws IOException {
        
        // Raising bytesPerLine to 4096 keeps the Base64 text on a single line, so the header is
        // not split by line breaks.
        String encodedMessage = (new BASE64Encoder() {
            protected int bytesPerLine() { return 4096; }
        }).encode(negotiateMessage);
        
        if (connection.driver.isTraceEnabled()) {
            connection.driver.trace("Authenticate: NTLM " + encodedMessage, connection);
            connection.driver.trace("NTLM Flags: "
                            + Integer.toHexString(TdsConnection.readLittleEndianShort(negotiateMessage, 20))
                            + "-" + Integer.toHexString(TdsConnection.readLittleEndianShort(negotiateMessage, 22)), connection);
        }
        // Connection: keep-alive makes the client send its Authenticate request on this same
        // socket, which receiveAuthenticateMessage then reads.
        String resp = "HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: " + "NTLM" + " " + encodedMessage + "\r\n" +
                        "Connection: keep-alive\r\n\r\n";
        clientSocket.getOutputStream().write(resp.getBytes("ISO8859_1"));
    }
    
    
    /**
     *  Wait for an Authenticate message from the local HTTP client.  This message contains the user's NTLM encoded
     *  credentials.
     */
    byte[] receiveAuthenticateMessage() throws IOException {
        
        byte[] bytes = readAuthorizationToken();
        // A null token means the client closed the connection instead of answering the challenge.
        if (bytes == null)
            throw new IOException("NTLM Authenticate message not received");
        
        // Send OK response to the client
        try {
            // The 200 reply with zero length lets the client's getInputStream in run return;
            // failures while closing are ignored because the token is already in hand.
            clientSocket.getOutputStream().write(("HTTP/1.1 200 OK\r\n" + "Content-Length: 0\r\n\r\n").getBytes("ISO8859_1"));
            clientSocket.close();
            serverSocket.close();
        } catch (Throwable t) { }
        
        // Each field is read as a 16-bit length plus an offset four bytes later; a malformed
        // message only prints a stack trace and the bytes are still returned.
        try {
            if (connection.driver.isTraceEnabled()) {
                short userLen = TdsConnection.readLittleEndianShort(bytes, 28);
                short userOffset = TdsConnection.readLittleEndianShort(bytes, 32);
                String user = new String(bytes, userOffset, userLen, "UTF-16LE");
                short domainLen = TdsConnection.readLittleEndianShort(bytes, 36);
                short domainOffset = TdsConnection.readLittleEndianShort(bytes, 40);
                String domain = new String(bytes, domainOffset, domainLen, "UTF-16LE");
                connection.driver.trace("NTLM User: " + user + '\\' + domain, connection);
                short workLen = TdsConnection.readLittleEndianShort(bytes, 44);
                short workOffset = TdsConnection.readLittleEndianShort(bytes, 48);
                String work = new String(bytes, workOffset, workLen, "UTF-16LE");
                connection.driver.trace("NTLM Host: " + work, connection);
                
                short sessionLen = TdsConnection.readLittleEndianShort(bytes, 52);
                connection.driver.trace("NTLM Session length: " + sessionLen, connection);
                connection.driver.trace("NTLM Flags: "
                                + Integer.toHexString(TdsConnection.readLittleEndianShort(bytes, 60))
                                + "-" + Integer.toHexString(TdsConnection.readLittleEndianShort(bytes, 62)), connection);
            }
        } catch (Throwable any) { any.printStackTrace(); }
        
        return bytes;
    }
    
    
    /**
     *  Read the Negotiate or Authenticate messages sent by the local HTTP client
     */
    private byte[] readAuthorizationToken() throws IOException {
        
        String authorization = null;
        
        // A fresh buffered reader is made on each call; a request's header block ends with an
        // empty line, which ends the inner loop.
        DataInputStream in = new DataInputStream(new BufferedInputStream(clientSocket.getInputStream()));
        String message;
        while (authorization == null) {
            for (message = in.readLine(); message != null && message.length() > 0; message = in.readLine()) {
                String upper = message.trim();
                if (upper.toUpperCase().startsWith(ntlmAuthPrefix)) {
                    authorization = message.trim().substring(ntlmAuthPrefix.length()).trim();
                    if (connection.driver.isTraceEnabled())
                        connection.driver.trace(message.trim(), connection);
                }
            }
            if (message == null) {
                clientSocket.close();
                clientSocket = null;
                return null;
            }
            // A request without the NTLM header gets a bare WWW-Authenticate: NTLM challenge,
            // which prompts the client to resend with a Negotiate token on this same connection.
            if (authorization == null)
                clientSocket.getOutputStream().write(("HTTP/1.1 401 Unauthorized\r\n" + "WWW-Authenticate: " + "NTLM" + "\r\n" +
                        "Connection: keep-alive\r\n\r\n").getBytes("ISO8859_1"));
        }
        // The token text after the NTLM prefix is Base64 and is returned as raw message bytes.
        return ((new BASE64Decoder()).decodeBuffer(authorization));
    }
    
    
    /**
     * The single thread which creates the local HTTP connection.  By running
     *  this in a separate thread, the parent thread is freed to listen on
     *  the ServerSocket for further client information.
     */
    public void run() {
        
        try {
            // This request blocks until the handshake finishes with the 200 OK reply, and errors
            // are only traced.
            HttpURLConnection c = (HttpURLConnection)(new URL("http://127.0.0.1:" + serverSocket.getLocalPort())).openConnection();
            c.getInputStream();
            c.disconnect();
        } catch (Throwable t) { connection.driver.traceError(t, connection); }
        
        // Closing both sockets here releases them even when the handshake failed partway.
        try {
            serverSocket.close();
        } catch (IOException e) { }
        try {
            clientSocket.close();
        } catch (Exception e) { }
    }
}
