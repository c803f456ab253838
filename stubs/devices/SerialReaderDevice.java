package devices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.spongycastle.x509.X509V3CertificateGenerator;

/**
 * Part of the card reader stand-ins (devices) at the far end of a Bluetooth serial link,
 * MiuraDevice and ST100Device: the link's streams and the thread that serves the host's commands,
 * the PIN pad, the KSN counter, the reader's own RSA key, and the TLV and hex helpers.
 */
abstract class SerialReaderDevice {

    /** PIN the cardholder keys in, or null to cancel the entry. */
    public String pin = "1234";
    /** The key the temporary key-load certificate certifies. */
    public final KeyPair keyLoadKey = rsaKey();

    InputStream in;
    OutputStream out;
    private final String ksnBase;
    private int counter;

    SerialReaderDevice(String ksnBase) {
        this.ksnBase = ksnBase;
    }

    /** Reads and answers one command of the host; false when the link is to end. */
    abstract boolean serve() throws IOException;

    /** Serves the host's commands on a new thread until the link closes. */
    public void attach(InputStream fromHost, OutputStream toHost) {
        in = fromHost;
        out = toHost;
        new Thread(getClass().getSimpleName()) {
            public void run() {
                try {
                    while (serve()) {
                        // next command
                    }
                } catch (IOException e) {
                    // the host closed the link
                }
            }
        }.start();
    }

    /** Reads n bytes; a pipe whose last writer thread ended is waited on, not given up. */
    byte[] read(int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            try {
                int r = in.read(b, off, n - off);
                if (r < 0) throw new IOException("closed");
                off += r;
            } catch (IOException e) {
                if (!String.valueOf(e.getMessage()).matches("Write end dead|Pipe broken")) throw e;
                try { Thread.sleep(20); } catch (InterruptedException x) { throw e; }
            }
        }
        return b;
    }

    String pinBlock() {
        return String.format("1%X%s", pin.length(), pin) + "FFFFFFFFFFFFFFFF".substring(pin.length() + 2);
    }

    String ksn() {
        return ksnBase + String.format("%05X", ++counter);
    }

    /** With online PIN as the chip's CVM (9F34 = 02) the PIN pad asks for it: its block and KSN. */
    String onlinePin(String chip) {
        List<String[]> cvm = find(chip, "9F34");
        return !cvm.isEmpty() && (Integer.parseInt(cvm.get(0)[1].substring(0, 2), 16) & 0x3F) == 2 && pin != null
                ? tlv("DFAE04", pinBlock()) + tlv("DFAE05", ksn()) : "";
    }

    static String cryptogram(String data) {
        return sha1(data).substring(0, 16);
    }

    static String sha1(String data) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(String.valueOf(data).getBytes()));
        } catch (Exception e) {
            return "";
        }
    }

    static KeyPair rsaKey() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A self-signed X.509 certificate (DER) of the key. */
    static byte[] certificate(String subject, KeyPair keys) {
        try {
            X509V3CertificateGenerator g = new X509V3CertificateGenerator();
            g.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
            g.setIssuerDN(new X500Principal(subject));
            g.setSubjectDN(new X500Principal(subject));
            g.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
            g.setNotAfter(new Date(System.currentTimeMillis() + 3650 * 86400000L));
            g.setPublicKey(keys.getPublic());
            g.setSignatureAlgorithm("SHA256WithRSA");
            return g.generate(keys.getPrivate()).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String join(List<String[]> tags) {
        StringBuilder b = new StringBuilder();
        for (String[] t : tags) b.append(tlv(t[0], t[1]));
        return b.toString();
    }

    /** Top-level entries of a TLV list (hex) with one of the given tags, in order. */
    static List<String[]> find(String tlv, String... tags) {
        List<String[]> list = new ArrayList<String[]>();
        int i = 0;
        while (i + 4 <= tlv.length()) {
            int t = i + 2;
            if ((Integer.parseInt(tlv.substring(i, t), 16) & 0x1F) == 0x1F) {
                while ((Integer.parseInt(tlv.substring(t, t + 2), 16) & 0x80) != 0) t += 2;
                t += 2;
            }
            int len = Integer.parseInt(tlv.substring(t, t + 2), 16), v = t + 2;
            if (len > 0x80) {
                v = t + 2 + 2 * (len - 0x80);
                len = Integer.parseInt(tlv.substring(t + 2, v), 16);
            }
            for (String tag : tags) {
                if (tag.equals(tlv.substring(i, t))) list.add(new String[] { tag, tlv.substring(v, v + 2 * len) });
            }
            i = v + 2 * len;
        }
        return list;
    }

    static String tlv(String tag, String value) {
        int n = value.length() / 2;
        return tag + (n < 128 ? String.format("%02X", n) : n < 256 ? String.format("81%02X", n) : String.format("82%04X", n)) + value;
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x & 0xff));
        return s.toString();
    }

    static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
