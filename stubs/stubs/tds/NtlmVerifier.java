/*
 * Part of the SQL Server stand-in (see TdsServer): the server side of an NTLM login, as a domain
 * that knows one Windows account. It answers the driver's NEGOTIATE message with a CHALLENGE and checks
 * the AUTHENTICATE message's NTLMv2 response against the account's password (NT hash by MD4 from
 * BouncyCastle, HMAC-MD5 from the JDK). LM and NTLMv1 responses are refused.
 */
package stubs.tds;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;

final class NtlmVerifier {

    private static final byte[] SIGNATURE = "NTLMSSP\0".getBytes(StandardCharsets.US_ASCII);
    private static final int UNICODE = 0x1, OEM = 0x2, REQUEST_TARGET = 0x4, NTLM = 0x200, ALWAYS_SIGN = 0x8000,
            TARGET_TYPE_DOMAIN = 0x10000, EXTENDED_SECURITY = 0x80000, TARGET_INFO = 0x800000;

    private final String target;
    private final byte[] serverChallenge = new byte[8];

    NtlmVerifier(String target) {
        this.target = target;
        new SecureRandom().nextBytes(serverChallenge);
    }

    /** The CHALLENGE message for a NEGOTIATE message, or null if it is none. */
    byte[] challenge(byte[] negotiate) {
        if (!isMessage(negotiate, 1) || negotiate.length < 16) {
            return null;
        }
        int requested = readInt(negotiate, 12);
        boolean unicode = (requested & UNICODE) != 0;
        int flags = (unicode ? UNICODE : OEM) | REQUEST_TARGET | NTLM | TARGET_TYPE_DOMAIN | TARGET_INFO
                | requested & (ALWAYS_SIGN | EXTENDED_SECURITY);
        byte[] name = target.getBytes(unicode ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
        byte[] utf16 = target.getBytes(StandardCharsets.UTF_16LE);
        // AV pairs: NetBIOS domain name (2), NetBIOS computer name (1), end of list (0)
        byte[] info = new byte[2 * (4 + utf16.length) + 4];
        for (int i = 0, pos = 0; i < 2; i++) {
            writeShort(info, pos, 2 - i);
            writeShort(info, pos + 2, utf16.length);
            System.arraycopy(utf16, 0, info, pos + 4, utf16.length);
            pos += 4 + utf16.length;
        }
        byte[] m = new byte[48 + name.length + info.length];
        System.arraycopy(SIGNATURE, 0, m, 0, 8);
        writeInt(m, 8, 2);
        writeBuffer(m, 12, name.length, 48);
        writeInt(m, 20, flags);
        System.arraycopy(serverChallenge, 0, m, 24, 8);
        writeBuffer(m, 40, info.length, 48 + name.length);
        System.arraycopy(name, 0, m, 48, name.length);
        System.arraycopy(info, 0, m, 48 + name.length, info.length);
        return m;
    }

    /** True if the AUTHENTICATE message is from the given account and proves its password. */
    boolean verify(byte[] authenticate, String user, String password) {
        if (!isMessage(authenticate, 3) || authenticate.length < 64) {
            return false;
        }
        boolean unicode = (readInt(authenticate, 60) & UNICODE) != 0;
        byte[] ntResponse = buffer(authenticate, 20);
        String domain = string(buffer(authenticate, 28), unicode);
        String name = string(buffer(authenticate, 36), unicode);
        if (ntResponse == null || ntResponse.length <= 24 || !name.equalsIgnoreCase(user)) {
            return false;
        }
        try {
            MD4Digest md4 = new MD4Digest();
            byte[] pw = password.getBytes(StandardCharsets.UTF_16LE);
            md4.update(pw, 0, pw.length);
            byte[] ntHash = new byte[16];
            md4.doFinal(ntHash, 0);
            byte[] v2Hash = hmac(ntHash, (name.toUpperCase() + domain).getBytes(StandardCharsets.UTF_16LE));
            byte[] proofInput = new byte[8 + ntResponse.length - 16];
            System.arraycopy(serverChallenge, 0, proofInput, 0, 8);
            System.arraycopy(ntResponse, 16, proofInput, 8, ntResponse.length - 16);
            return MessageDigest.isEqual(hmac(v2Hash, proofInput), Arrays.copyOf(ntResponse, 16));
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, "HmacMD5"));
        return mac.doFinal(data);
    }

    private static boolean isMessage(byte[] m, int type) {
        return m != null && m.length >= 12 && Arrays.equals(m, 0, 8, SIGNATURE, 0, 8) && readInt(m, 8) == type;
    }

    /** A security buffer: length (2), allocated (2), offset (4). */
    private static byte[] buffer(byte[] m, int pos) {
        int len = TdsServer.u16le(m, pos), off = readInt(m, pos + 4);
        return off < 0 || off + len > m.length ? null : Arrays.copyOfRange(m, off, off + len);
    }

    private static String string(byte[] b, boolean unicode) {
        return b == null ? "" : new String(b, unicode ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
    }

    private static int readInt(byte[] b, int i) {
        return TdsServer.u16le(b, i) | TdsServer.u16le(b, i + 2) << 16;
    }

    private static void writeShort(byte[] b, int i, int v) {
        b[i] = (byte) v;
        b[i + 1] = (byte) (v >> 8);
    }

    private static void writeInt(byte[] b, int i, int v) {
        writeShort(b, i, v);
        writeShort(b, i + 2, v >> 16);
    }

    private static void writeBuffer(byte[] b, int pos, int len, int off) {
        writeShort(b, pos, len);
        writeShort(b, pos + 2, len);
        writeInt(b, pos + 4, off);
    }
}
