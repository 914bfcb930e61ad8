package com.inet.tds;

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
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Establishes the connection to the server, over TCP or a local file, and
 * optionally over SSL.
 *  
 */
class TdsSocket extends Socket implements Runnable {

	private Socket tcpSocket;

	private RandomAccessFile fileHandle;

	private Object transport; // can be a Socket (TCP-IP) or RandomAccesFile

	private InputStream rawInput;

	private InputStream input;

	private OutputStream output;

	private boolean encrypted;

	private TdsDriver driver;

	private Socket sslSocket;

	private boolean closed;

	private Properties connectProperties;

	private Throwable connectError;

	/** Set by the connect thread when it has finished. */
	private boolean connectDone;

	/** Set if the connect thread did not finish within the login timeout. */
	private boolean connectTimedOut;

	private static Class ownerClass;

	/**
	 * open a TCP connection to the host
	 * 
	 * @throws IOException
	 */
	private TdsSocket(TdsDriver driver, Properties properties) throws IOException, InterruptedException, SQLException {
		this.driver = driver;
		String timeout = properties.getProperty("loginTimeout");
		int timeoutS = timeout != null && timeout.length() > 0 ? Integer.parseInt(timeout) : DriverManager
				.getLoginTimeout();
		int timeoutMs = timeoutS * 1000;
		if ("false".equals(properties.getProperty("tds9"))) {
			tdsVersion = 8;
		}
		String version = properties.getProperty("tds");
		if (version != null && version.length() > 0) {
			// using defined version
			int versionI = Integer.parseInt(version);
			switch (versionI) {
			case 8:
			case 9:
			case 10:
				tdsVersion = versionI;
			}
		}
		if (timeoutMs > 0) {
			// connect in a separate thread
			connectProperties = properties;
			Thread t = new Thread(this);
			t.start();
			t.join(timeoutMs);
			synchronized (this) {
				if (connectError != null) {
					throw TdsDriver.factory.createException(null, connectError);
				}
				if (!connectDone) {
					connectTimedOut = true;
					throw TdsDriver.factory
							.createException(null,
									"A timeout occured while trying to login. The timeout is currently set to "
											+ (timeoutMs / 1000), "S1T00");
				}
			}
		} else {
			connect(properties);
		}
		setSoTimeout(timeoutMs);

	}

	private void connect(Properties properties) throws IOException, InterruptedException {
		String host = properties.getProperty("host");
		int port = Integer.parseInt(properties.getProperty("port"));
		// a '/' or '\' at the start indicates that it is not a TCP port
		if (!(host.length() > 0 && (host.charAt(0) == '/' || host.charAt(0) == '\\'))) {
			transport = tcpSocket = openTcp(host, port);
			packetWriter = new PacketOutputStream(this, tcpSocket.getOutputStream());
			rawInput = tcpSocket.getInputStream();
		} else {
			Class cls;
			if (ownerClass == null) {
				cls = loadClass("com.inet.tds.TdsSocket");
				ownerClass = cls;
			} else {
				cls = ownerClass;
			}
			synchronized (cls) {
				int count = 0;
				while (true) {
					try {
						transport = fileHandle = new RandomAccessFile(new File(host), "rw");
						break;
					} catch (FileNotFoundException e) {
						if (count++ > 100) {
							throw e;
						}
						driver.log(e.getMessage(), null);
						Thread.sleep(1);
					}
				}
			}
			packetWriter = new PacketOutputStream(this, new FileOutputStream(fileHandle.getFD()));
			// use a buffer for local file connections.
			rawInput = new BufferedInputStream(new FileInputStream(fileHandle.getFD()), 65536);
		}
		packetReader = new PacketInputStream(rawInput, packetWriter);
		closed = false;
	}

	/**
	 * Opens the socket. If secure socket is required it return an
	 * SSL connection.
	 * 
	 * @param driver
	 *            the driver calling this
	 * @param properties
	 *            the properties used for the connection
	 * 
	 * @return the socket instance
	 */
	static TdsSocket open(TdsDriver driver, Properties properties) {
		TdsSocket tds = null;
		try {
			int securelevel = 1;
			try {
				securelevel = Integer.parseInt(properties.getProperty("secureLevel", "1"));
			} catch (Exception e) { /* just ignore */
			}
			if ("false".equals(properties.getProperty("sql7", "false"))) {
				securelevel = 0;
			}
			tds = new TdsSocket(driver, properties);
			Object trans = null;
			// determine the correct transport
			switch (securelevel) {
			case 1: // Enable SSL encryption if the server advises it
				trans = tds.preLogin(properties) ? tds.openSsl(properties, false) : tds.transport;
				break;
			case 2: // Force SSL encryption
				if (tds.preLogin(properties)) { // collect server requests
					trans = tds.openSsl(properties, false);
				} else {
					throw TdsDriver.factory.createException(null, "SQL Server does not support SSL.", "01S00");
				}
				break;
			case 3: // Force SSL encryption with the default trust settings
				if (tds.preLogin(properties)) { // collect server requests
					trans = tds.openSsl(properties, true);
				} else {
					throw TdsDriver.factory.createException(null, "SQL Server does not support SSL.", "01S00");
				}
				break;
			default:
				new SQLWarning("[TDS Driver]Unknown secure level mode:" + securelevel, "01S00");
			case 0:
				// Disable SSL encryption
				tds.tdsVersion = 8;
				String instance = properties.getProperty("instance");
				if (instance != null && instance.trim().length() > 0) {
					if (tds.preLogin(properties)) {
						// server wanted the connection on the instance
						tds.close();
						tds.connect(properties);
					}
				}
				trans = tds.transport;
			}
			tds.setStreams(trans);
			return tds;
		} catch (Throwable t) {
			if (tds != null) {
				try {
					tds.close();
				} catch (IOException e) {
					driver.log(e, null);
				}
			}
			throw rethrow(t);
		}
	}

	/**
	 * Sets the read write methods to the streams.
	 * 
	 * @throws IOException
	 */
	private void setStreams(Object trans) throws IOException {
		if (trans instanceof Socket) {
			output = ((Socket) trans).getOutputStream();
			input = ((Socket) trans).getInputStream();
		} else { // the transport is a file
			output = new FileOutputStream(((RandomAccessFile) trans).getFD());
			input = new BufferedInputStream(new FileInputStream(((RandomAccessFile) trans).getFD()), 65536);
		}
	}

	/**
	 * Reconnects the stream to a new transport.
	 * 
	 * @throws IOException
	 */
	final void reconnectStreams() throws IOException {
		// if encryption is on reconnect is not necessary
		if (!encrypted) {
			setStreams(transport);
		}
	}

	/**
	 * Sends the PRELOGIN command and reads the response
	 * 
	 * @throws InterruptedException
	 * 
	 * @return true if ssl is on.
	 */
	private boolean preLogin(Properties properties) throws IOException, InterruptedException, SQLException {
		String instance = properties.getProperty("instance");
		int instancelen = instance == null ? 0 : instance.length();
		byte[] sql = new byte[instancelen + 39];
		// prelogin
		sql[2] = (byte) 26;
		sql[4] = (byte) 6;
		sql[5] = (byte) 1;
		sql[7] = (byte) 32;
		sql[9] = (byte) 1;
		sql[10] = (byte) 2;
		sql[12] = (byte) 33;
		sql[14] = (byte) (instancelen + 1);
		sql[15] = (byte) 3;
		sql[17] = (byte) (instancelen + 34);
		sql[19] = (byte) 4;
		sql[20] = (byte) 4;
		sql[22] = (byte) (instancelen + 38);
		sql[24] = 1;
		sql[25] = (byte) 0xFF;
		sql[26] = encodeVersionByte(tdsVersion);
		if (tdsVersion < 10) {
			sql[28] = 5; // version of the client library
			sql[29] = 0x77;
		}
		if (instancelen > 0) {
			instance.getBytes(0, instancelen, sql, 33);
		}
		sql[34 + instancelen] = (byte) 0xC4;
		sql[35 + instancelen] = (byte) 0x0F;
		sql[sql.length - 1] = "true".equals(properties.getProperty("mars")) ? (byte) 1 : (byte) 0;
		packetWriter.write(sql);
		int len = packetReader.read(sql);
		if (len < 0) {
			if (instance == null || instance.trim().length() <= 0) {
				close();
				connect(properties);
			} else {
				throw TdsDriver.factory.createException(null, "SQL Server instance '" + instance
						+ "' does not listen.", "01S00");
			}
			return false;
		}
		if (len < 29) {
			throw TdsDriver.factory.createException(null, "Error in the info datastream: data(29) greater than block("
					+ len + ')', "S1000");
		}
		int ret = 0;
		// each option entry is 5 bytes: type, offset, length
		for (int i = 0; (i + 5) < len && sql[i] != (byte) 0xFF; i += 5) {
			byte infotype = sql[i];
			byte offset = sql[i + 2];
			switch (infotype) {
			case 0: // version
				int v = decodeVersionByte(sql[offset]);
				tdsVersion = Math.min(tdsVersion, v);
				break;
			case 1: // encrypt
				ret = sql[offset];
				encrypted = ret == 3;
				break;
			case 2: // instance
				if (sql[offset] != 0) {
					throw TdsDriver.factory.createException(null, "SQL Server instance '" + instance
							+ "' does not listen on TCP/IP because the config port is in use by another SQL"
							+ " Server instance. See the event log.(" + sql[offset] + ")", "01S00");
				}
				break;
			case 4: // mars
				mars = sql[offset] == 1;
				break;
			default:
				// ignored
			}
		}
		return ret != 2;
	}

	/**
	 * Encodes the TDS version for the PRELOGIN command.
	 * 
	 * @param tds
	 *            the TDS version
	 * @return the encoded version byte
	 */
	private static byte encodeVersionByte(int tds) {
		return (byte) (tds < 10 ? tds : tds + 6);
	}

	/**
	 * Decodes the TDS version from the PRELOGIN response.
	 * 
	 * @param b
	 *            internal
	 * @return the version as int
	 */
	private static int decodeVersionByte(byte b) {
		return (b > 16 ? b - 6 : b);
	}

	/**
	 * open a secure socket layer connection
	 * 
	 * @throws IOException
	 */
	private Socket openSsl(final Properties properties, boolean defaultTrust) {
		try {
			try {
				SSLSocketFactory factory;
				if (defaultTrust) {
					factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
				} else {
					SSLContext context = SSLContext.getInstance("TLS");
					context.init(null, new X509TrustManager[] { new TrustAllManager() }, null);
					factory = context.getSocketFactory();
				}
				sslSocket = factory.createSocket(this, properties.getProperty("host"), 1433, true);
				if (driver.isLogging()) {
					driver.log(encrypted ? "SSL connection with protocol encryption." : "SSL connection.", null);
				}
			} catch (IOException ioe) {
				throw ioe;
			} catch (Throwable t) {
				throw TdsDriver.factory.createException(null, "JSSE package can not load. JSSE is needed for SSL.\n" + t,
						"01S00");
			}
			return sslSocket;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/** SQL Server can negotiate a connection */
	private int tdsVersion = 10;

	boolean mars;

	/**
	 * Connects in a separate thread.
	 */
	public void run() {
		Throwable failure = null;
		try {
			connect(connectProperties);
		} catch (Throwable t) {
			failure = t;
		}
		synchronized (this) {
			connectError = failure;
			connectDone = true;
			// The constructor has given up waiting, so nobody will use or close this connection.
			if (connectTimedOut && failure == null) {
				try {
					close();
				} catch (IOException e) {
					driver.log(e, null);
				}
			}
		}
	}

	/**
	 * Connect to the server. On a ConnectException the method waits for 100ms
	 * and tries to connect again. After a few attempts or 1000ms it will throw
	 * the Exception.
	 * 
	 * @param host
	 *            the ip address or hostname
	 * @param port
	 *            the port
	 * @return the socket
	 * @throws IOException
	 *             if it could not be connected.
	 */
	private Socket openTcp(String host, int port) throws IOException {
		Socket socket;
		int count = 0;
		long startTime = System.currentTimeMillis();
		do {
			socket = null;
			try {
				socket = new Socket(host, port);
				try {
					socket.setKeepAlive(true);
				} catch (Throwable t) {
				}
			} catch (BindException be) {
				if (count++ > 4) {
					throw be;
				}
			} catch (ConnectException ioe) {
				if (count++ > 4 || System.currentTimeMillis() - startTime > 1000) {
					throw ioe;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie1) {
				}
			}
		} while (socket == null);
		return socket;
	}

	/**
	 * write a block of data to the socket
	 * 
	 * @param data
	 *            the array of bytes to write
	 * @param len
	 *            the numbers of bytes to write
	 */
	final void write(byte[] data, int off, int len) {
		try {
			output.write(data, off, len);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * write the bytes to the output stream
	 * 
	 * @param data
	 *            the bytes to send
	 */
	final void write(byte[] data) {
		try {
			output.write(data, 0, data.length);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Flushes the output stream.
	 */
	final void flush() {
		try {
			output.flush();
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Read some bytes from the socket
	 * 
	 * @param data
	 *            where to read data
	 * @return the number of bytes read
	 */
	final int read(byte[] data, int offset, int len) throws IOException {
		return input.read(data, offset, len);
	}

	/**
	 * @see java.io.InputStream#available()
	 */
	final int available() throws IOException {
		int len = input.available();
		if (len == 0 && rawInput.available() > 0) {
			len = 1;
		}
		return len;
	}

	/**
	 * @see java.io.InputStream#skip(long)
	 */
	final long skip(long n) throws IOException {
		return input.skip(n);
	}

	// [ Wrapp Sockets

	private PacketInputStream packetReader;

	private PacketOutputStream packetWriter;

	public InputStream getInputStream() {
		return packetReader;
	}

	public OutputStream getOutputStream() {
		return packetWriter;
	}

	public boolean isConnected() {
		return true;
	}

	public int getPort() {
		if (tcpSocket != null) {
			return tcpSocket.getPort();
		} else {
			return 0;
		}
	}

	public int getLocalPort() {
		if (tcpSocket != null) {
			return tcpSocket.getLocalPort();
		} else {
			return 0;
		}
	}

	public InetAddress getInetAddress() {
		if (tcpSocket != null) {
			return tcpSocket.getInetAddress();
		} else {
			try {
				return InetAddress.getByName(connectProperties.getProperty("host", ""));
			} catch (UnknownHostException uhe) {
				driver.log(uhe, null);
				return super.getInetAddress();
			}
		}
	}

	public InetAddress getLocalAddress() {
		if (tcpSocket != null) {
			return tcpSocket.getLocalAddress();
		} else {
			try {
				return InetAddress.getLocalHost();
			} catch (UnknownHostException uhe) {
				driver.log(uhe, null);
				return super.getLocalAddress();
			}
		}
	}

	public boolean isClosed() {
		return isClosedInternal();
	}

	public int getSoLinger() throws SocketException {
		// ignored for File connections.
		if (tcpSocket != null) {
			return tcpSocket.getSoLinger();
		} else {
			return -1;
		}
	}

	public void setSoTimeout(int ms) throws SocketException {
		// ignored for File connections.
		if (tcpSocket != null) {
			tcpSocket.setSoTimeout(ms);
		}
	}

	public void setTcpNoDelay(boolean on) throws SocketException {
		// will be ignored for files connections
		if (tcpSocket != null) {
			tcpSocket.setTcpNoDelay(on);
		}
	}

	public void close() throws IOException {
		if (!closed) {
			closed = true;
			if (input != null) {
				input.close();
			}
			if (output != null) {
				output.close();
			}
			if (tcpSocket != null) {
				tcpSocket.close();
			} else {
				fileHandle.close();
			}
		}
	}

	final boolean isClosedInternal() {
		return closed || (tcpSocket != null && tcpSocket.isClosed());
	}

	final int getTdsVersion() {
		return tdsVersion;
	}

	final boolean hasFile() {
		return fileHandle != null;
	}

	// ] Wrapp Sockets

	/**
	 * Loads the class with the given name.
	 */
	private static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			NoClassDefFoundError error = new NoClassDefFoundError();
			error.initCause(e);
			throw error;
		}
	}

	/**
	 * Throws the given throwable without declaring checked exceptions.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
