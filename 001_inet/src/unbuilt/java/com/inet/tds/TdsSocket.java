package com.inet.tds;

import com.sun.net.ssl.internal.ssl.Provider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/** 
  * This is the tunnel of the communication between the driver and the sql server.
  * It reads the arguments and adapts them to the socket connection. 
  */
class TdsSocket extends Socket implements Runnable {

  /** This reads the bytes from the sql server and converts prot tcp streams to tds streams. 
    */
  private TdsPacketInputStream packetReader;
  /** This writes the bytes to the sql server and converts prot tcp streams to tds streams. 
    */
  private TdsPacketOutputStream packetWriter;
  /** The TCP connection to the sql server or null for a named pipe. 
    */
  private Socket rawSocket;

  private RandomAccessFile deviceFile;
  /** implementation must be a Socket or RandomAccessFile 
    */
  private Object transport;
  private InputStream serverInput;
  
  /** Can be the SSL or the original data stream.  */
  private InputStream dataInput;
  /** Can be the SSL or the original data stream.  */
  private OutputStream dataOutput;
  private boolean encrypted;
  private TdsDriver driver;
  private Socket sslSocket;
  private boolean closed;
  private Properties properties;
  /** If this is unequal to null the driver was not able to create the connection. */
  private Throwable error;
  private boolean tdsVersion9;
  boolean marsEnabled;
  /** If this is <code>false</code> then TDS 9 is not requested even if the server supports it. */
  private static boolean tds9Allowed = true;
  /** Set by the login thread when it has finished. */
  private boolean loginDone;
  /** Set if the login thread did not finish within the login timeout. */
  private boolean loginTimedOut;

  private TdsSocket(TdsDriver driver, Properties properties) throws IOException, InterruptedException, SQLException {
    this.driver = driver;
    String ls = properties.getProperty("loginTimeout");
    int ti = 1000 * (ls != null && ls.length() > 0 ? Integer.parseInt(ls) : DriverManager.getLoginTimeout());
    if(ti > 0) { // login with timeout (and in a separated thread).
      this.properties = properties;
      Thread thread = new Thread(this);
      thread.start();
      thread.join(ti);
      synchronized(this) {
        if(error != null) {
          throw TdsDriver.connectionFactory.createException(null, error);
        }
        if(!loginDone) {
          loginTimedOut = true;
          throw TdsDriver.connectionFactory.createException(null, "A timeout occured while trying to login. The timeout is currently set to "+(ti / 1000), "S1T00");
        }
      }
    } else { // login without timeout.
      openConnection(properties);
    }
    setSoTimeout(ti);
  }
  
  /** Opens the connection, either to a named pipe (host starts with a slash) or via TCP. */
  private void openConnection(Properties properties) throws IOException, InterruptedException {
    String host = properties.getProperty("host");
    int port = Integer.parseInt(properties.getProperty("port"));
    if(host.length() > 0 && (host.charAt(0) == '/' || host.charAt(0) == '\\')) {
      // the pipe may be busy, so retry opening it
      synchronized(TdsSocket.class) {
        for(int cc = 0; true;) {
          try {
            deviceFile = new RandomAccessFile(new File(host), "rw");
            transport = deviceFile;
            break;
          } catch(FileNotFoundException ex) {
            if(cc++ > 100) {
              throw ex;
            }
            driver.log(ex.getMessage(), (TdsConnection) null);
            Thread.sleep(1);
          }
        }
      }
      packetWriter = new TdsPacketOutputStream(this, new FileOutputStream(deviceFile.getFD()));
      serverInput = new BufferedInputStream(new FileInputStream(deviceFile.getFD()), 1024*64);
    } else {
      transport = rawSocket = connectTcp(host, port);
      packetWriter = new TdsPacketOutputStream(this, rawSocket.getOutputStream());
      serverInput = rawSocket.getInputStream();
    }
    packetReader = new TdsPacketInputStream(serverInput, packetWriter);
    closed=false;
  }
  
  /** Creates a new TdsSocket
    *
    * @param  driver  the driver used for logging.
    * @param  properties  the connection properties.
    */
  static TdsSocket create(TdsDriver driver, Properties properties) {
    TdsSocket tds = null;
    try {
      int secureLevel;
      try {
        secureLevel = Integer.parseInt(properties.getProperty("secureLevel","1"));
      } catch (Exception ex) {
        secureLevel = 1; // Default.
      }
      if(!"true".equals(properties.getProperty("sql7"))) {
        secureLevel = 0;
      }
      if("false".equals(properties.getProperty("tds9"))) {
        tds9Allowed = false;
      } else {
        tds9Allowed = true;
      }
      tds = new TdsSocket(driver, properties);
      Object transp;
      switch (secureLevel){
        default:
          new SQLWarning("[TDS Driver]Unknown secure level mode:"+secureLevel, "01S00");
          // continues like level 0
        case 0: // Only login encryption.
          String instance = properties.getProperty("instance");
          if(instance!=null && instance.trim().length()>0) { // connecting to a named instance.
            if(tds.prelogin(properties)) {
              tds.close();
              tds.openConnection(properties);
            }
          }
          transp = tds.transport;
          break;
        case 1: // try to encrypt this and all following streams.
          transp = (tds.prelogin(properties))? tds.openSslSocket(properties, false) : tds.transport;
          break;
        case 2:// encrypt all following streams.
          if(tds.prelogin(properties)){
            transp = tds.openSslSocket(properties, false);
          } else {
            throw TdsDriver.connectionFactory.createException(null, "SQL Server does not support SSL.", "01S00");
          }
          break;
        case 3:// encrypt this and all following streams and validate the server certificate chain.
          if(tds.prelogin(properties)){
            transp = tds.openSslSocket(properties, true);
          } else {
            throw TdsDriver.connectionFactory.createException(null, "SQL Server does not support SSL.", "01S00");
          }
          break;
      }
      tds.initStreams(transp);
      return tds;
    } catch (Throwable t) {
      if(tds != null) {
        try {
          tds.close();
        } catch (IOException ex) {
          driver.logError(ex, (TdsConnection) null);
        }
      }
      throw throwUnchecked(t);
    }
  }
  
  /** Initializes the data streams. */
  private void initStreams(Object transp) throws IOException {
    if(transp instanceof Socket) {
      dataOutput = ((Socket) transp).getOutputStream();
      dataInput = ((Socket) transp).getInputStream();
    } else {
      dataOutput = new FileOutputStream(((RandomAccessFile) transp).getFD());
      dataInput = new BufferedInputStream(new FileInputStream(((RandomAccessFile) transp).getFD()), 1024*64);
    }
  }
  
  /** Reinitializes the data streams unless the protocol encryption is used. */
  final void refreshStreams() throws IOException {
    if(!encrypted) {
      initStreams(transport);
    }
  }
  
  /** Sends the prelogin packet and reads the answer.
    * Returns <code>false</code> if the server does not support encryption or no answer was received. */
  private boolean prelogin(Properties properties) throws IOException, InterruptedException, SQLException {
    String instance = properties.getProperty("instance");
    int ilen = instance==null? 0 : instance.length();
    byte[] buffer = new byte[39+ilen];
    buffer[ 2] = (byte) 0x1A; // version data offset
    buffer[ 4] = (byte) 0x06; // version data length

    buffer[ 5] = (byte) 0x01; // encryption element
    buffer[ 7] = (byte) 0x20; // encryption data offset
    buffer[ 9] = (byte) 0x01; // encryption data length

    buffer[10] = (byte) 0x02; // instance element
    buffer[12] = (byte) 33; // instance data offset
    buffer[14] = (byte) (ilen+1); // instance data length

    buffer[15] = (byte) 0x03; // thread id element
    buffer[17] = (byte) (ilen+34); // thread id data offset
    buffer[19] = (byte) 0x04; // thread id data length

    buffer[20] = (byte) 0x04; // MARS element
    buffer[22] = (byte) (ilen+38); // MARS data offset
    buffer[24] = (byte) 0x01; // MARS data length

    buffer[25] = (byte) 0xFF; // end of the elements
    buffer[26] = tds9Allowed? (byte) 0x09 : (byte) 0x08; // version data
    buffer[28] = (byte) 0x05;
    buffer[29] = (byte) 0x77;
    if(ilen>0) {
      instance.getBytes(0, ilen, buffer, 33);
    }
    buffer[ilen+34] = (byte) 0xC4; // thread id data
    buffer[ilen+35] = (byte) 0x0F;
    buffer[ilen+38] = "true".equals(properties.getProperty("mars"))? (byte) 1 : (byte) 0;

    packetWriter.write(buffer);
    int len = packetReader.read(buffer);
    if(len<0) {
      if(instance!=null && instance.trim().length()>0) {
        throw TdsDriver.connectionFactory.createException(null, "SQL Server instance '"+instance+"' does not listen.", "01S00");
      }
      openConnection(properties); // reconnect
      return false;
    } else if(len<29) { // minimum 'match the syntax'
      throw TdsDriver.connectionFactory.createException(null, "Error in the info datastream: data(29) greater than block("+len+')', "S1000");
    }
    int pos=0;
    int ssl=0;
    while(pos+5<len && buffer[pos]!=(byte) 0xFF) {
      int lp = buffer[pos+2];
      switch(buffer[pos]) { /* token distinction */
        case 0x00:
          tdsVersion9=tds9Allowed && buffer[lp]>=0x09;
          break;
        case 0x01:
          encrypted=buffer[lp]==0x03;
          ssl = buffer[lp];
          break;
        case 0x02:
          if(buffer[lp]!=0x00) {
            throw TdsDriver.connectionFactory.createException(null, "SQL Server instance '"+instance+"' does not listen on TCP/IP because the config port is in use by another SQL Server instance. See the event log.("+buffer[28]+')', "01S00");
          }
          break;
        case 0x04:
          marsEnabled=buffer[lp]== 1;
          break;
      }
      pos+=5; /* check next buffer */
    }
    return ssl!=2;
  }  
  
  /** Creates a SSL socket over this socket, with the optional JSSE library as fallback. */
  private Socket openSslSocket(Properties properties, boolean validateCertificate) {
    try {
      try {
        return initSslSocket(properties, validateCertificate);
      } catch (IOException ioe) {
        throw ioe;
      } catch (Throwable t1) {
        try {
          Security.addProvider(new Provider());
          return initOptionalSslSocket(properties, validateCertificate);
        } catch (IOException ioe) {
          throw ioe;
        } catch (Throwable t2) {
          driver.logError(t1, (TdsConnection) null);
          driver.logError(t2, (TdsConnection) null);
          throw TdsDriver.connectionFactory.createException(null, "JSSE package can not load. JSSE is needed for SSL.\n"+t1+"\n"+t2, "01S00");
        }
      }
    } catch (Throwable t) {
      throw throwUnchecked(t);
    }
  }

  /** Creates the SSL socket with javax.net.ssl.
    * called by openSslSocket().   */
  private Socket initSslSocket(Properties properties, boolean validateCertificate) throws IOException,GeneralSecurityException {
    SSLSocketFactory socketFactory;
    if(validateCertificate) {
      socketFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
    } else {
      SSLContext sslcontext = SSLContext.getInstance("TLS");
      sslcontext.init(null, new X509TrustManager[] { new TrustAllManager() }, null);
      socketFactory = sslcontext.getSocketFactory();
    }
    sslSocket = socketFactory.createSocket(this, properties.getProperty("host"), 1433, true);
    if(driver.isLoggingEnabled()) {
      driver.log(encrypted? "SSL connection with protocol encryption." : "SSL connection.", (TdsConnection) null);
    }
    return sslSocket;
  }

  /** Creates the SSL socket with the optional library com.sun.net.ssl.
    * called by openSslSocket().   */
  private Socket initOptionalSslSocket(Properties properties, boolean validateCertificate) throws IOException,GeneralSecurityException {
    SSLSocketFactory socketFactory;
    if(validateCertificate) {
      socketFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
    } else {
      com.sun.net.ssl.SSLContext sslcontext = com.sun.net.ssl.SSLContext.getInstance("TLS");
      sslcontext.init(null, new com.sun.net.ssl.X509TrustManager[] { new LegacyTrustManager() }, null);
      socketFactory = sslcontext.getSocketFactory();
    }
    sslSocket = socketFactory.createSocket(this, properties.getProperty("host"), 1433, true);
    if(driver.isLoggingEnabled()) {
      driver.log(encrypted? "SSL connection with optional library with protocol encryption." : "SSL connection with optional library.", (TdsConnection) null);
    }
    return sslSocket;
  }
  
  public void run() {
    Throwable failure = null;
    try {
      openConnection(properties);
    } catch(Throwable ex) {
      failure = ex;
    }
    synchronized(this) {
      error = failure;
      loginDone = true;
      if(loginTimedOut && failure == null) {
        try {
          close();
        } catch(IOException ex) {
          driver.logError(ex, (TdsConnection) null);
        }
      }
    }
  }

  /** Connect to a host via tcp. */
  private Socket connectTcp(String host,int port) throws IOException {
    Socket s;
    long st = System.currentTimeMillis();
    for(int repeat=0; true;) {
      try {
        s = new Socket(host, port);
        try {
          s.setKeepAlive(true);
        } catch (Throwable t) {
          // keep alive is optional
        }
        break;
      } catch (BindException ex) {
        if(repeat++>4) {
          throw ex;
        }
      } catch (ConnectException ex) {
        if(repeat++>4 || (System.currentTimeMillis()-st)> 1000) {
          throw ex;
        }
        try {
          Thread.sleep(100);
        } catch (InterruptedException ign) {
        }
      }
    }
    return s;
  }
  
  final void writeBytes(byte[] buffer, int start, int len) {
    try {
      dataOutput.write(buffer, start, len);
    } catch (IOException e) {
      throw throwUnchecked(e);
    }
  }
  
  final void writeAll(byte[] buffer) {
    try {
      dataOutput.write(buffer, 0, buffer.length);
    } catch (IOException e) {
      throw throwUnchecked(e);
    }
  }

  final void flushOutput() {
    try {
      dataOutput.flush();
    } catch (IOException e) {
      throw throwUnchecked(e);
    }
  }

  final int readBytes(byte[] b, int off, int len) throws IOException {
    return dataInput.read(b, off, len);
  }

  final int available() throws IOException {
    int av = dataInput.available();
    if(av==0 && serverInput.available()>0) {
      return 1;
    }
    return av;
  }

  final long skipBytes(long n) throws IOException {
    return dataInput.skip(n);
  }

  /** Returns the TDS packet input stream of this socket. */
  public InputStream getInputStream() {
    return packetReader;
  }

  /** Returns the TDS packet output stream of this socket. */
  public OutputStream getOutputStream() {
    return packetWriter;
  }

  public boolean isConnected() {
    return true;
  }

  public int getPort() {
    if(rawSocket != null) {
      return rawSocket.getPort();
    }
    return 0;
  }

  public int getLocalPort() {
    if(rawSocket != null) {
      return rawSocket.getLocalPort();
    }
    return 0;
  }

  public InetAddress getInetAddress() {
    if(rawSocket != null) {
      return rawSocket.getInetAddress();
    }
    try {
      return InetAddress.getByName(properties.getProperty("host", ""));
    } catch (UnknownHostException e) {
      driver.logError(e, (TdsConnection) null);
    }
    return super.getInetAddress();
  }
  
  public InetAddress getLocalAddress() {
    if(rawSocket != null) {
      return rawSocket.getLocalAddress();
    }
    try {
      return InetAddress.getLocalHost();
    } catch (UnknownHostException e) {
      driver.logError(e, (TdsConnection) null);
    }
    return super.getLocalAddress();
  }
  
  public boolean isClosed() {
    return isSocketClosed();
  }

  public int getSoLinger() throws SocketException {
    if(rawSocket != null) {
      return rawSocket.getSoLinger();
    }
    return -1;
  }

  public void setSoTimeout(int ti) throws SocketException {
    if(rawSocket != null) {
      rawSocket.setSoTimeout(ti);
    }
  }

  public void setTcpNoDelay(boolean b) throws SocketException {
    if(rawSocket != null) {
      rawSocket.setTcpNoDelay(b);
    }
  }

  /** Closes this socket.
    * 
    * @see java.net.Socket#close()
    */
  public void close() throws IOException {
    if(!closed) {
      closed = true;
      if(dataInput != null) {
        dataInput.close();
      }
      if(dataOutput != null) {
        dataOutput.close();
      }
      if(rawSocket != null) {
        rawSocket.close();
      } else {
        deviceFile.close();
      }
    }
  }

  final boolean isSocketClosed(){
    return closed || (rawSocket != null && rawSocket.isClosed());
  }
  
  /** @return <code>true</code> if the server does support the SQL Server 2008 functionallity. */
  final boolean isTds9() {
    return tdsVersion9;
  }

  /** @return <code>true</code> if the connection uses a named pipe file. */
  final boolean isFileBased() {
    return deviceFile!=null;
  }

  /** Throws the given throwable without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
