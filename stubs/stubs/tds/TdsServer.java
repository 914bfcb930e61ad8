/*
 * Stand-in for a SQL Server (no SQL Server can be had on these machines), for the tests and the
 * example of the com.inet.tds driver. Built from what the driver sends (TdsConnection, TdsSocket,
 * TdsDriver): a TCP listener that speaks the TDS packets and the logins the driver uses, and the
 * SQL Server Browser answer (UDP 1434) for named instances. The databases and logins are H2 in-memory
 * databases: a login is checked by opening an H2 session with its user and password in the requested
 * database ("master" unless the login names another); the setup creates "master" with the user given
 * to the constructor.
 *
 * Answered: PRELOGIN (type 18; encryption not supported, no MARS), the TDS 4.2 login record (type 2),
 * LOGIN7 (type 16) with a SQL login or a Windows login by NTLM (SSPI token 0xED, response in type 17,
 * see NtlmVerifier). The server is a SQL Server 8.00 that speaks TDS 7.1 (and 4.2). After the login the
 * driver's own licence check ends every connection, so the driver sends no SQL batch, RPC or
 * transaction-manager request: the stand-in answers none, and any other packet ends the connection.
 */
package stubs.tds;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class TdsServer implements Closeable {

    /** Product version of the server: 8.00.2039, a server whose highest TDS version is 7.1. */
    private static final int MAJOR = 8, MINOR = 0, BUILD = 2039;
    /** The server's collation, SQL_Latin1_General_CP1_CI_AS: LCID 0x0409, flags, sort id 52. */
    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
    private static final String SERVER_NAME = "LOCALHOST";
    private static final int DEFAULT_PACKET_SIZE = 4096;

    private final String user;
    private final String password;
    private final String instance;
    private final String h2Prefix;
    private final ServerSocket listener;
    private final DatagramSocket browser;
    /** Keeps the in-memory master database open while the server runs. */
    private final Connection master;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    /**
     * Starts the server on host:port (port 0 takes a free port) with one login. With an instance
     * name the Browser answer is served on UDP port 1434 of the same host.
     */
    public TdsServer(String host, int port, String user, String password, String instance) throws IOException, SQLException {
        this.user = user;
        this.password = password;
        this.instance = instance == null || instance.isEmpty() ? null : instance;
        InetAddress address = InetAddress.getByName(host);
        listener = new ServerSocket(port, 50, address);
        h2Prefix = "jdbc:h2:mem:tds" + listener.getLocalPort() + "_" + System.identityHashCode(this) + "_";
        // the first session of a new H2 database creates its user as the administrator
        master = DriverManager.getConnection(h2Prefix + "master", user, password);
        browser = this.instance == null ? null : new DatagramSocket(1434, address);
        start("TDS listener", this::acceptLoop);
        if (browser != null) {
            start("SQL Server Browser", this::browserLoop);
        }
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        listener.close();
        if (browser != null) {
            browser.close();
        }
        for (Socket s : clients) {
            s.close();
        }
        try {
            master.close();
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    /** Arguments: port user password [instance]. Listens on 127.0.0.1 until the process ends. */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: TdsServer port user password [instance]");
            System.exit(2);
        }
        TdsServer server = new TdsServer("127.0.0.1", Integer.parseInt(args[0]), args[1], args[2], args.length > 3 ? args[3] : null);
        System.out.println("SQL Server stand-in on 127.0.0.1:" + server.getPort()
                + (server.instance != null ? ", instance " + server.instance + " (Browser on UDP 1434)" : ""));
        Thread.currentThread().join();
    }

    private static void start(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket s = listener.accept();
                clients.add(s);
                start("TDS session", () -> serve(s));
            } catch (IOException e) {
                // listener closed
            }
        }
    }

    /** Answers the driver's request 0x04 + instance name with the instance's TCP port. */
    private void browserLoop() {
        byte[] buf = new byte[1024];
        while (!browser.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                browser.receive(p);
                if (p.getLength() < 2 || buf[0] != 0x04) {
                    continue;
                }
                int end = 1;
                while (end < p.getLength() && buf[end] != 0) {
                    end++;
                }
                String name = new String(buf, 1, end - 1, StandardCharsets.ISO_8859_1);
                if (!name.equalsIgnoreCase(instance)) {
                    continue; // the Browser stays silent for an instance it does not have
                }
                byte[] text = ("ServerName;" + SERVER_NAME + ";InstanceName;" + instance + ";IsClustered;No;Version;"
                        + MAJOR + ".00." + BUILD + ";tcp;" + getPort() + ";;").getBytes(StandardCharsets.ISO_8859_1);
                byte[] answer = new byte[text.length + 3];
                answer[0] = 0x05;
                answer[1] = (byte) text.length;
                answer[2] = (byte) (text.length >> 8);
                System.arraycopy(text, 0, answer, 3, text.length);
                browser.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
            } catch (IOException e) {
                // socket closed
            }
        }
    }

    // ---------------------------------------------------------------- one client connection

    private void serve(Socket socket) {
        Connection session = null;
        try (socket) {
            Channel ch = new Channel(socket);
            byte[] msg;
            boolean preLoginDone = false;
            while (session == null && (msg = ch.read()) != null) {
                if (ch.type == 18 && !preLoginDone) {
                    preLoginDone = true;
                    ch.send(preLoginReply(msg));
                } else if (ch.type == 2 && msg.length >= 567) {
                    session = login42(ch, msg);
                } else if (ch.type == 16 && msg.length >= 94) {
                    session = login7(ch, msg);
                } else {
                    return;
                }
                if (session == null && ch.type != 18) {
                    return; // a refused login ends the connection
                }
            }
            if (session != null) {
                // logged in: the driver sends nothing more before its licence check closes the
                // socket; anything else it sent would end the connection here too
                ch.read();
            }
        } catch (IOException e) {
            // connection ended
        } finally {
            clients.remove(socket);
            if (session != null) {
                try {
                    session.close();
                } catch (SQLException e) {
                    // ignored
                }
            }
        }
    }

    /** Options in the order of the request: VERSION, ENCRYPTION, INSTOPT, THREADID, MARS. */
    private byte[] preLoginReply(byte[] req) {
        String clientInstance = "";
        for (int i = 0; i + 4 < req.length && req[i] != (byte) 0xFF; i += 5) {
            if (req[i] == 2) {
                int off = u16be(req, i + 1), len = u16be(req, i + 3);
                int end = off;
                while (end < off + len && end < req.length && req[end] != 0) {
                    end++;
                }
                clientInstance = new String(req, off, end - off, StandardCharsets.ISO_8859_1);
            }
        }
        boolean instanceOk = clientInstance.isEmpty() || clientInstance.equalsIgnoreCase(instance);
        byte[][] data = {
                {MAJOR, MINOR, (byte) (BUILD >> 8), (byte) BUILD, 0, 0}, // VERSION
                {2}, // ENCRYPTION: ENCRYPT_NOT_SUP
                {(byte) (instanceOk ? 0 : 1)}, // INSTOPT
                {}, // THREADID
                {0}}; // MARS: off
        Tokens t = new Tokens(false);
        int off = data.length * 5 + 1;
        for (int i = 0; i < data.length; i++) {
            t.b(i).b(off >> 8).b(off).b(data[i].length >> 8).b(data[i].length);
            off += data[i].length;
        }
        t.b(0xFF);
        for (byte[] d : data) {
            t.bytes(d);
        }
        return t.toByteArray();
    }

    /** The TDS 4.2 login record: 8-bit strings in fixed fields, each with a length byte. */
    private Connection login42(Channel ch, byte[] rec) throws IOException {
        String loginUser = field(rec, 31, 61);
        String loginPassword = field(rec, 62, 92);
        String language = field(rec, 480, 510);
        int packetSize = DEFAULT_PACKET_SIZE;
        try {
            int requested = Integer.parseInt(field(rec, 557, 563).trim());
            if (requested >= 512) {
                packetSize = Math.min(requested, 32767);
            }
        } catch (NumberFormatException e) {
            // server default
        }
        Tokens t = new Tokens(false);
        Connection session = openSession(t, "master", loginUser, loginPassword);
        if (session != null) {
            loginAnswer(t, "master", language, packetSize, 0x04020000);
        }
        ch.send(t.done(session == null ? 2 : 0).toByteArray());
        ch.packetSize = packetSize;
        return session;
    }

    /** LOGIN7: the fixed part with offset/length pairs of UCS-2 strings, and the SSPI data. */
    private Connection login7(Channel ch, byte[] rec) throws IOException {
        int tdsVersion = (rec[7] & 0xFF) << 24 | (rec[6] & 0xFF) << 16 | (rec[5] & 0xFF) << 8 | (rec[4] & 0xFF);
        int requested = u16le(rec, 8) | u16le(rec, 10) << 16;
        boolean integrated = (rec[25] & 0x80) != 0;
        String loginUser = ucs2(rec, 40, false);
        String loginPassword = ucs2(rec, 44, true);
        String language = ucs2(rec, 64, false);
        String database = ucs2(rec, 68, false);
        int sspiOff = u16le(rec, 78), sspiLen = u16le(rec, 80);
        int packetSize = requested == 0 ? DEFAULT_PACKET_SIZE : Math.max(512, Math.min(requested, 32767));
        Tokens t = new Tokens(true);
        if (integrated && sspiLen > 0) {
            NtlmVerifier ntlm = new NtlmVerifier(SERVER_NAME);
            byte[] challenge = ntlm.challenge(java.util.Arrays.copyOfRange(rec, sspiOff, sspiOff + sspiLen));
            if (challenge == null) {
                return null;
            }
            ch.send(new Tokens(true).b(0xED).s16(challenge.length).bytes(challenge).toByteArray());
            byte[] answer = ch.read();
            if (answer == null || ch.type != 17) {
                return null;
            }
            if (!ntlm.verify(answer, user, password)) { // the one Windows account this server knows
                t.message(0xAA, 18452, 1, 14,
                        "Login failed. The login is from an untrusted domain and cannot be used with Windows authentication.");
                ch.send(t.done(2).toByteArray());
                return null;
            }
            // the Windows account is this server's login: its session is opened with the login's password
            loginUser = user;
            loginPassword = password;
        }
        if (database.isEmpty()) {
            database = "master";
        }
        Connection session = openSession(t, database, loginUser, loginPassword);
        if (session != null) {
            loginAnswer(t, database, language, packetSize, Integer.compareUnsigned(tdsVersion, 0x71000001) < 0 ? tdsVersion : 0x71000001);
        }
        ch.send(t.done(session == null ? 2 : 0).toByteArray());
        ch.packetSize = packetSize;
        return session;
    }

    /** Opens the H2 session of the login, or writes the errors SQL Server sends when it cannot. */
    private Connection openSession(Tokens t, String database, String loginUser, String loginPassword) {
        String name = database.toLowerCase();
        if (name.matches("[a-z0-9_]+")) {
            try {
                return DriverManager.getConnection(h2Prefix + name + ";IFEXISTS=TRUE", loginUser, loginPassword);
            } catch (SQLException e) {
                if (e.getErrorCode() != 90146) { // 90146: database not found
                    t.message(0xAA, 18456, 1, 14, "Login failed for user '" + loginUser + "'.");
                    return null;
                }
            }
        }
        t.message(0xAA, 4060, 1, 11, "Cannot open database \"" + database + "\" requested by the login. The login failed.");
        t.message(0xAA, 18456, 1, 14, "Login failed for user '" + loginUser + "'.");
        return null;
    }

    /** The tokens of an accepted login, before the final DONE. */
    private void loginAnswer(Tokens t, String database, String language, int packetSize, int tdsVersion) {
        if (language.isEmpty()) {
            language = "us_english";
        }
        t.envChange(1, database, "master");
        t.message(0xAB, 5701, 2, 0, "Changed database context to '" + database + "'.");
        if (t.unicode) {
            t.b(0xE3).s16(3 + COLLATION.length).b(7).b(COLLATION.length).bytes(COLLATION).b(0);
        }
        t.envChange(2, language, "");
        t.message(0xAB, 5703, 1, 0, "Changed language setting to " + language + ".");
        if (!t.unicode) {
            t.envChange(3, "iso_1", "");
        }
        String program = "Microsoft SQL Server";
        int ackLength = 1 + 4 + 1 + program.length() * (t.unicode ? 2 : 1) + 4;
        t.b(0xAD).s16(ackLength).b(1).b(tdsVersion >>> 24).b(tdsVersion >> 16).b(tdsVersion >> 8).b(tdsVersion);
        t.bVarchar(program).b(MAJOR).b(MINOR).b(BUILD >> 8).b(BUILD);
        t.envChange(4, Integer.toString(packetSize), Integer.toString(DEFAULT_PACKET_SIZE));
    }

    private static String field(byte[] rec, int off, int lenPos) {
        return new String(rec, off, Math.min(rec[lenPos] & 0xFF, 30), StandardCharsets.ISO_8859_1);
    }

    private static String ucs2(byte[] rec, int pos, boolean scrambled) {
        int off = u16le(rec, pos), len = 2 * u16le(rec, pos + 2);
        if (off + len > rec.length) {
            return "";
        }
        byte[] b = java.util.Arrays.copyOfRange(rec, off, off + len);
        if (scrambled) { // the password: nibbles of each byte swapped after an xor with 0xA5
            for (int i = 0; i < b.length; i++) {
                int x = b[i] & 0xFF;
                b[i] = (byte) (((x & 0x0F) << 4 | x >> 4) ^ 0x5A);
            }
        }
        return new String(b, StandardCharsets.UTF_16LE);
    }

    static int u16le(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }

    private static int u16be(byte[] b, int i) {
        return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
    }

    /** Packets with the 8-byte header: type, status (1 = last), length big-endian, SPID, id, window. */
    private static final class Channel {
        private final DataInputStream in;
        private final OutputStream out;
        int type;
        int packetSize = DEFAULT_PACKET_SIZE;
        private int packetId;

        Channel(Socket s) throws IOException {
            in = new DataInputStream(s.getInputStream());
            out = s.getOutputStream();
        }

        /** Reads the packets of one message; null at the end of the stream. */
        byte[] read() throws IOException {
            ByteArrayOutputStream msg = new ByteArrayOutputStream();
            byte[] header = new byte[8];
            int status;
            do {
                try {
                    in.readFully(header);
                } catch (java.io.EOFException e) {
                    return null;
                }
                type = header[0];
                status = header[1];
                int len = u16be(header, 2) - 8;
                if (len < 0) {
                    throw new IOException("bad packet length");
                }
                byte[] data = new byte[len];
                in.readFully(data);
                msg.write(data);
            } while ((status & 1) == 0);
            return msg.toByteArray();
        }

        /** Sends a reply (type 4) in packets of the negotiated size, each in one write. */
        void send(byte[] payload) throws IOException {
            int pos = 0;
            do {
                int n = Math.min(payload.length - pos, packetSize - 8);
                byte[] p = new byte[n + 8];
                p[0] = 4;
                p[1] = (byte) (pos + n == payload.length ? 1 : 0);
                p[2] = (byte) ((n + 8) >> 8);
                p[3] = (byte) (n + 8);
                p[6] = (byte) ++packetId;
                System.arraycopy(payload, pos, p, 8, n);
                out.write(p);
                pos += n;
            } while (pos < payload.length);
            out.flush();
        }
    }

    /** Writes tokens; strings are UCS-2 for TDS 7 and iso_1 for TDS 4.2. */
    private static final class Tokens extends ByteArrayOutputStream {
        final boolean unicode;

        Tokens(boolean unicode) {
            this.unicode = unicode;
        }

        Tokens b(int v) {
            write(v);
            return this;
        }

        Tokens s16(int v) {
            return b(v).b(v >> 8);
        }

        Tokens bytes(byte[] v) {
            write(v, 0, v.length);
            return this;
        }

        byte[] chars(String s) {
            Charset cs = unicode ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1;
            return s.getBytes(cs);
        }

        Tokens bVarchar(String s) {
            return b(s.length()).bytes(chars(s));
        }

        Tokens envChange(int type, String newValue, String oldValue) {
            int len = 3 + chars(newValue).length + chars(oldValue).length;
            return b(0xE3).s16(len).b(type).bVarchar(newValue).bVarchar(oldValue);
        }

        /** ERROR (0xAA) or INFO (0xAB): number, state, class, message, server, procedure, line. */
        Tokens message(int token, int number, int state, int severity, String text) {
            int len = 4 + 1 + 1 + 2 + chars(text).length + 1 + chars(SERVER_NAME).length + 1 + 2;
            b(token).s16(len).s16(number).s16(number >> 16).b(state).b(severity);
            s16(text.length()).bytes(chars(text));
            return bVarchar(SERVER_NAME).bVarchar("").s16(1);
        }

        /** DONE: status (2 = error), current command, row count. */
        Tokens done(int status) {
            return b(0xFD).s16(status).s16(0).s16(0).s16(0);
        }
    }
}
