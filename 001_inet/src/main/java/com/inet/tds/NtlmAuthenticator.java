/*
 * Obtains NTLM messages for the database login by running a short-lived HTTP server on a loopback
 * port and letting an HttpURLConnection, opened on a daemon thread in run(), authenticate against
 * it. Callers must use the NtlmHandshake methods in order. getMessage1 binds the port, starts the
 * thread and returns the client's first NTLM token. setMessage2 sends the given challenge back in
 * a 401 response. getMessage3 reads the client's answer, ends the HTTP exchange with 200 and
 * closes both sockets. serverSocket and client are shared between the caller's thread and the
 * request thread.
 */
package com.inet.tds;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import java.util.Base64;

final class NtlmAuthenticator implements Runnable, NtlmHandshake {
   private final TdsConnection connection;
   /**
    * Used as both the accept timeout and the per-read socket timeout; a constructor argument of 0
    * becomes 5000 ms.
    */
   private final int timeoutMillis;
   /**
    * Both sockets are set by getMessage1 and are also closed by run() when its HTTP request ends,
    * so either thread may close them.
    */
   private ServerSocket serverSocket;
   private Socket client;
   /**
    * Only this fixed text is logged when a token header is found, never the token itself.
    */
   private static final String ntlmHeader = "AUTHORIZATION: NTLM";

   NtlmAuthenticator(int timeout, TdsConnection connection) {
      if(timeout == 0) {
         timeout = 5000;
      }

      this.timeoutMillis = timeout;
      this.connection = connection;
   }

   public final byte[] getMessage1() throws IOException {
      // getByName(null) yields a loopback address, so the server accepts connections only from
      // this machine.
      InetAddress localhost = InetAddress.getByName(null);

      // Tries ports 21234 to 22233 in turn and keeps the first that binds; a bind failure just
      // moves on to the next port.
      for(int port = 21234; port < 22234; ++port) {
         try {
            this.serverSocket = new ServerSocket(port, 50, localhost);
            break;
         } catch (IOException e) {
            // port in use, try the next one
         }
      }

      // The thread runs run(), whose HTTP request is what accept() below receives; as a daemon it
      // does not keep the JVM alive.
      Thread thread = new Thread(this);
      thread.setDaemon(true);
      thread.start();
      this.serverSocket.setSoTimeout(this.timeoutMillis);

      byte[] message;
      // If a connection ends before sending an NTLM header, readAuthHeader returns null and clears
      // client, so the loop accepts the next connection. Each accept waits at most timeoutMillis
      // and otherwise throws SocketTimeoutException.
      do {
         this.client = this.serverSocket.accept();
         this.client.setSoTimeout(this.timeoutMillis);
         message = this.readAuthHeader();
      } while(this.client == null);

      // Logs the values read at offsets 12 and 14 of the first message, where an NTLM negotiate
      // message keeps its flags.
      if(this.connection.driver.isLogging()) {
         this.connection.driver.log(new StringBuffer().append("NTLM Flags: ")
               .append(Integer.toHexString(TdsConnection.readShort(message, 12))).append("-")
               .append(Integer.toHexString(TdsConnection.readShort(message, 14))).toString(), this.connection);
      }

      return message;
   }

   /**
    * The keep-alive header asks the client to send its next request, carrying the third message,
    * over this same socket, which getMessage3 then reads.
    */
   public final void setMessage2(byte[] message) {
      try {
         String encoded = Base64.getEncoder().encodeToString(message);
         if(this.connection.driver.isLogging()) {
            this.connection.driver.log(new StringBuffer().append("Authenticate: NTLM ").append(encoded).toString(), this.connection);
            this.connection.driver.log(new StringBuffer().append("NTLM Flags: ")
                  .append(Integer.toHexString(TdsConnection.readShort(message, 20))).append("-")
                  .append(Integer.toHexString(TdsConnection.readShort(message, 22))).toString(), this.connection);
         }

         OutputStream out = this.client.getOutputStream();
         out.write(new StringBuffer().append("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: NTLM ").append(encoded)
               .append("\r\nConnection: keep-alive\r\n\r\n").toString().getBytes("ISO8859_1"));
      } catch (Throwable e) {
         // Any failure, checked or not, leaves unchanged through rethrow.
         throw rethrow(e);
      }
   }

   /**
    * Must run after setMessage2, on the same client socket that received the challenge.
    */
   public final byte[] getMessage3() {
      byte[] message = this.readAuthHeader();
      // Null means the connection ended before a request with a token arrived.
      if(message == null) {
         throw rethrow(new IOException("NTLM Authenticate message not received"));
      }

      try {
         OutputStream out = this.client.getOutputStream();
         // The empty 200 response lets the HTTP request in run() finish. Close errors are ignored
         // because the message is already in hand.
         out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes("ISO8859_1"));
         this.client.close();
         this.serverSocket.close();
      } catch (Throwable e) {
         ;
      }

      try {
         // In an NTLM authenticate message, offsets 28/32, 36/40 and 44/48 hold length and offset
         // pairs for the UTF-16LE domain, user and host strings. They are parsed only when logging
         // is on.
         if(this.connection.driver.isLogging()) {
            short domainLength = TdsConnection.readShort(message, 28);
            short domainOffset = TdsConnection.readShort(message, 32);
            String domain = new String(message, domainOffset, domainLength, "UTF-16LE");
            short userLength = TdsConnection.readShort(message, 36);
            short userOffset = TdsConnection.readShort(message, 40);
            String user = new String(message, userOffset, userLength, "UTF-16LE");
            this.connection.driver.log(new StringBuffer().append("NTLM User: ").append(domain).append('\\').append(user).toString(), this.connection);
            short hostLength = TdsConnection.readShort(message, 44);
            short hostOffset = TdsConnection.readShort(message, 48);
            String host = new String(message, hostOffset, hostLength, "UTF-16LE");
            this.connection.driver.log(new StringBuffer().append("NTLM Host: ").append(host).toString(), this.connection);
            this.connection.driver.log(new StringBuffer().append("NTLM Session length: ").append(TdsConnection.readShort(message, 52)).toString(), this.connection);
            this.connection.driver.log(new StringBuffer().append("NTLM Flags: ")
                  .append(Integer.toHexString(TdsConnection.readShort(message, 60))).append("-")
                  .append(Integer.toHexString(TdsConnection.readShort(message, 62))).toString(), this.connection);
         }
      } catch (Throwable e) {
         // A malformed message only breaks the logging; it is still returned to the caller.
         e.printStackTrace();
      }

      return message;
   }

   /**
    * Reads header lines up to the blank line and returns the decoded NTLM token. If the stream
    * ends first, it returns null and closes and clears client.
    */
   private byte[] readAuthHeader() {
      try {
         String token = null;
         // A new buffered stream is wrapped around the client socket's input on each call.
         DataInputStream in = new DataInputStream(new BufferedInputStream(this.client.getInputStream()));

         while(token == null) {
            String line;
            // Reads one request's header lines: an empty line ends the headers, and null means the
            // stream ended.
            for(line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
               String trimmed = line.trim();
               // The header name is matched case-insensitively by uppercasing the trimmed line; if
               // several lines match, the last token wins.
               if(trimmed.toUpperCase().startsWith("AUTHORIZATION: NTLM")) {
                  token = trimmed.substring("AUTHORIZATION: NTLM".length()).trim();
                  if(this.connection.driver.isLogging()) {
                     this.connection.driver.log(ntlmHeader, this.connection);
                  }
               }
            }

            if(line == null) {
               this.client.close();
               this.client = null;
               return null;
            }

            // no NTLM token in this request, ask the client again
            if(token == null) {
               OutputStream out = this.client.getOutputStream();
               out.write("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: NTLM\r\nConnection: keep-alive\r\n\r\n"
                     .getBytes("ISO8859_1"));
            }
         }

         // The MIME decoder skips characters outside the Base64 alphabet, such as stray
         // whitespace.
         return Base64.getMimeDecoder().decode(token);
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   /**
    * getInputStream blocks until the final response, the 200 from getMessage3, or until an error,
    * which is only logged. Afterwards both sockets are closed and failures are ignored; closing
    * the server socket also ends a pending accept on the other thread.
    */
   public final void run() {
      try {
         URL url = new URL(new StringBuffer().append("http://127.0.0.1:").append(this.serverSocket.getLocalPort()).toString());
         HttpURLConnection http = (HttpURLConnection)url.openConnection();
         http.getInputStream();
         http.disconnect();
      } catch (Throwable e) {
         this.connection.driver.log(e, this.connection);
      }

      try {
         this.serverSocket.close();
      } catch (IOException e) {
         ;
      }

      try {
         this.client.close();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * T is inferred as RuntimeException at each call site, so checked exceptions pass without being
    * declared. The method never returns; its return type lets callers write throw rethrow(e), so
    * the compiler treats that path as ended.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
