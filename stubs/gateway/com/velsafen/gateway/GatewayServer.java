/*
 * Stand-in for the payment gateway server (outside service, not to be had here): a small working
 * replacement that the SDK reaches over HTTPS on this machine. It keeps merchants, devices, staff,
 * PINs, sessions, transactions and batches in memory and answers each call from that state:
 *   POST /MobileManage.svc/<Op>  JSON (KeyExchange unsigned; the rest carry Token + Signature)
 *   POST /services.aspx          form, task=<name> (login, activation, settlement, receipts, RKI...)
 *   POST /                       form, the transaction itself (card, cash and cheque; Payments)
 *   POST /fgs/AddAccount         JSON, the auth server's account registration (fgsAddAccount)
 *   kernel TLS socket            frames 02|len|kind|payload|LRC, ACK 06 (Kernel)
 * Checks made as a real gateway would: the session token (SHA-256 of session key and the pinned
 * certificate fingerprint) must name a live session (-9 unknown, -10 expired), form posts must carry
 * a valid HMAC sig (-12), the session is bound to one merchant (and its partners), PINs and
 * references must match; a staff PIN code (fgs_message, FgsMessage) must be the auth server's
 * one-time code of a PIN of the device's staff (-818, see staffCode). Approve/decline rule: see Payments.
 * Start: GatewayServer.start(0, 0) (ephemeral ports) makes a CA (one per JVM, jvmCa) and a localhost
 * certificate signed by it, writes the CA into a trust store and points javax.net.ssl.trustStore at it, so the code's own
 * trust, hostname and pin checks run unchanged; url() and modulusHex() are what the app's
 * ServerConfig takes; writeAppSettings(externalStorageDir) writes them as
 * Velsafen/velsafen.properties, which StartUpConfiguration reads for a sandbox start.
 * main(): java com.velsafen.gateway.GatewayServer [httpsPort kernelPort [externalStorageDir]], ports
 * 8443 and 8444 by default (ServerConfig names https://localhost:8443/).
 */
package com.velsafen.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.X509Extensions;
import org.spongycastle.x509.X509V3CertificateGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.security.auth.x500.X500Principal;

public final class GatewayServer {

    static final SecureRandom RANDOM = new SecureRandom();

    public static final class Merchant {
        public String mid, name, currency = "USD", pin, gateway = "PG1", settlementTime = "23:00";
        public boolean autoSettle;
        public final JSONObject settings = new JSONObject();
        final List<String> months = new ArrayList<>(), plans = new ArrayList<>(), partners = new ArrayList<>();
        final Set<String> codes = new LinkedHashSet<>();      // merchant activation codes (reusable)
    }

    static final class Device {
        int id; Merchant merchant; String name, udid = "", model = "", os = "", subId = "";
        boolean sms, blocked; int sendVia, mobileOs;
        final Set<Integer> users = new LinkedHashSet<>();
    }

    static final class User {
        int id; String fgsId, first, last, email = "", mobile = "", subId = "", pin; Merchant merchant;
        boolean blocked; int sendVia;
        final Set<Integer> devices = new LinkedHashSet<>();
    }

    static final class Session { byte[] key; long expires; Merchant merchant; }

    final Map<String, Merchant> merchants = new ConcurrentHashMap<>();
    final Map<Integer, Device> devices = new ConcurrentHashMap<>();
    final Map<Integer, User> users = new ConcurrentHashMap<>();
    final Map<String, String> fgsCodes = new ConcurrentHashMap<>();   // 4GS code -> mid (single use)
    final Set<String> blockedCodes = Collections.synchronizedSet(new LinkedHashSet<>());
    final Map<String, Session> sessions = new ConcurrentHashMap<>();  // upper-case token -> session
    final Map<String, String> authKeys = new ConcurrentHashMap<>();   // device UDID -> the auth server's device key
    /** Messages the gateway "sent" (PINs, receipts, activation codes), newest last. */
    public final List<String> outbox = Collections.synchronizedList(new ArrayList<>());
    public final Payments payments = new Payments(this);
    /** How long a key-exchange session lives; answered as ExpiredIn (PT8H). */
    public long sessionMillis = 8 * 3600_000L;
    private int nextDevice = 1, nextUser = 1;

    final KeyPair rsa;                       // KeyExchange key pair; modulus goes to the app settings
    private final KeyPair leafKeys;
    private final PrivateKey caKey;
    private final X509Certificate ca;
    private volatile X509Certificate leaf;
    final SSLContext tls;
    private HttpsServer http;
    final Kernel kernel;
    public final int httpsPort, kernelPort;
    private static GatewayServer running;

    private GatewayServer(int port, int kport) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048, RANDOM);
        rsa = gen.generateKeyPair();
        leafKeys = gen.generateKeyPair();
        KeyStore.PrivateKeyEntry caEntry = jvmCa();
        caKey = caEntry.getPrivateKey();
        ca = (X509Certificate) caEntry.getCertificate();
        trustHostnames();
        renewCertificate();
        tls = SSLContext.getInstance("TLS");
        tls.init(new KeyManager[]{new CurrentKey()}, null, RANDOM);
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        httpsPort = http.getAddress().getPort();
        kernel = new Kernel(this, kport);
        kernelPort = kernel.port();
        seed();
    }

    /** Starts the gateway once per class loader and makes this JVM trust its certificate. */
    public static synchronized GatewayServer start(int port, int kernelPort) throws Exception {
        if (running == null) {
            running = new GatewayServer(port, kernelPort);
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        GatewayServer g = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443, args.length > 1 ? Integer.parseInt(args[1]) : 8444);
        if (args.length > 2) g.writeAppSettings(new File(args[2]));
        System.out.println("gateway " + g.url() + " kernel localhost:" + g.kernelPort + " trust store "
                + System.getProperty("javax.net.ssl.trustStore"));
    }

    public String url() { return "https://localhost:" + httpsPort + "/"; }

    /** KeyExchange modulus as the SDK reads it: hex, with a leading 00 so the signed BigInteger stays positive. */
    public String modulusHex() { return "00" + hex(((RSAPublicKey) rsa.getPublic()).getModulus().toByteArray()).replaceFirst("^(00)+", ""); }

    /** The auth server's public key, PEM (the auth library's native part holds it): the KeyExchange key here. */
    public String authPublicPem() {
        return "-----BEGIN PUBLIC KEY-----\n" + java.util.Base64.getMimeEncoder().encodeToString(rsa.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n";
    }

    /**
     * The auth server's account registration, reached behind the auth library's credential check:
     * the credentials come RSA-encrypted with authPublicPem's key; the password is the staff
     * member's PIN. "return" 0 registered, 1 refused.
     */
    JSONObject fgsAddAccount(JSONObject in) throws Exception {
        javax.crypto.Cipher rsaCipher = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsaCipher.init(javax.crypto.Cipher.DECRYPT_MODE, rsa.getPrivate());
        JSONObject c = new JSONObject(new String(rsaCipher.doFinal(unhex(in.getString("data"))), StandardCharsets.UTF_8));
        for (User u : users.values())
            if (u.fgsId.equals(c.optString("userId")) && u.pin.equals(c.optString("password")) && !u.blocked)
                return new JSONObject().put("return", "0");
        return new JSONObject().put("return", "1");
    }

    /** The auth server's side of a device's auth activation: the device key it shares with the device of that UDID. */
    public void authActivated(String udid, String deviceKey) { authKeys.put(udid, deviceKey); }

    /** Links the merchant's staff member of that first name with the device of that UDID, as linkUserDevice does. */
    public void link(String first, String udid) {
        for (Device d : devices.values())
            for (User u : users.values())
                if (d.udid.equals(udid) && u.first.equals(first) && u.merchant == d.merchant) { u.devices.add(d.id); d.users.add(u.id); }
    }

    /**
     * The auth server's check of a staff PIN code (AuthManager.getPinOtp): the TOTP (HMAC-SHA1, 60 s
     * steps) of the device's key and the PIN of `only`, or of a staff member linked with the device,
     * made within the merchant's login timeout (the app sends a code for as long as its staff session
     * lasts). No code, nothing to check: a device activated with a merchant code sends none without
     * the auth library.
     */
    boolean staffCode(Device d, String code, User only) throws Exception {
        String key = d == null ? null : authKeys.get(d.udid);
        if (code == null || code.isEmpty()) return true;
        if (key == null) return false;
        long step = new Date().getTime() / 60_000;                 // wall clock, as the app's codes
        for (User u : users.values())
            if (only != null ? u == only : d.users.contains(u.id))
                for (long s = step - d.merchant.settings.optInt("LoginTimeout", 15); s <= step; s++) {
                    Mac mac = Mac.getInstance("HmacSHA1");
                    mac.init(new SecretKeySpec((key + u.pin).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
                    byte[] h = mac.doFinal(String.format("%016X", s).getBytes(StandardCharsets.US_ASCII));
                    int o = h[h.length - 1] & 0xF;
                    int bits = ((h[o] & 0x7F) << 24) | ((h[o + 1] & 0xFF) << 16) | ((h[o + 2] & 0xFF) << 8) | (h[o + 3] & 0xFF);
                    if (String.format("%06d", bits % 1_000_000).equals(code)) return true;
                }
        return false;
    }

    /** The merchant PIN as the SDK keeps it (SettingSDK.verifyPin): its number in 4 bytes and 4 zero bytes under the SDK build's 3DES key, hex. */
    static String pinHex(String pin) throws Exception {
        int n = Integer.parseInt(pin);
        javax.crypto.Cipher des = javax.crypto.Cipher.getInstance("DESede/ECB/NoPadding");
        des.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec("DES_KEY_PLACEHOLDER_0000".getBytes(StandardCharsets.UTF_8), "DESede"));
        return hex(des.doFinal(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n, 0, 0, 0, 0}));
    }

    /** Writes <dir>/Velsafen/velsafen.properties, the override StartUpConfiguration reads for a sandbox start. */
    public File writeAppSettings(File externalStorageDir) throws Exception {
        File f = new File(externalStorageDir, "Velsafen/velsafen.properties");
        f.getParentFile().mkdirs();
        try (OutputStream o = new FileOutputStream(f)) {
            o.write(("transactionurl=" + url() + "\nmodulus=" + modulusHex() + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    /**
     * The CA of every gateway in this JVM, whichever class loader starts it: the first makes it, keeps it
     * (key and certificate) in the file named by the system property gateway.ca and makes the JVM trust
     * it; the others load it, so the trust that a TLS context takes once stays right. Tests make it
     * before any test runs (TrustListener).
     */
    public static KeyStore.PrivateKeyEntry jvmCa() throws Exception {
        synchronized (System.getProperties()) {
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            String path = System.getProperty("gateway.ca");
            if (path != null) {
                try (InputStream in = new java.io.FileInputStream(path)) { ks.load(in, pw); }
                return (KeyStore.PrivateKeyEntry) ks.getEntry("ca", new KeyStore.PasswordProtection(pw));
            }
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048, RANDOM);
            KeyPair keys = gen.generateKeyPair();
            X509Certificate cert = certificate("CN=Gateway stand-in CA", keys, keys.getPrivate(), "CN=Gateway stand-in CA", true);
            ks.load(null, null);
            ks.setKeyEntry("ca", keys.getPrivate(), pw, new java.security.cert.Certificate[]{cert});
            System.setProperty("gateway.ca", store(ks, "gateway-ca").getAbsolutePath());
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("gateway-ca", cert);
            System.setProperty("javax.net.ssl.trustStore", store(trust, "gateway-trust").getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            trustHostnames();
            return new KeyStore.PrivateKeyEntry(keys.getPrivate(), new java.security.cert.Certificate[]{cert});
        }
    }

    private static File store(KeyStore ks, String name) throws Exception {
        File f = File.createTempFile(name, ".p12");
        f.deleteOnExit();
        try (OutputStream o = new FileOutputStream(f)) { ks.store(o, "changeit".toCharArray()); }
        return f;
    }

    /**
     * The default hostname verifier checks the host against the certificate's subject alternative
     * names, as the Android platform's does (the JVM's own default refuses every host).
     */
    static void trustHostnames() {
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> {
            try {
                for (List<?> san : ((X509Certificate) session.getPeerCertificates()[0]).getSubjectAlternativeNames())
                    if (host.equalsIgnoreCase(String.valueOf(san.get(1)))) return true;
            } catch (Exception e) { /* no certificate: not verified */ }
            return false;
        });
    }

    /** Issues a new server certificate (same CA), as a gateway does on renewal; pinned clients then refuse it. */
    public void renewCertificate() throws Exception {
        leaf = certificate("CN=localhost", leafKeys, caKey, "CN=Gateway stand-in CA", false);
        if (tls != null)
            for (byte[] id : Collections.list(tls.getServerSessionContext().getIds()))
                tls.getServerSessionContext().getSession(id).invalidate();
    }

    byte[] hsmCertificate() throws Exception { return ca.getEncoded(); }

    /** SHA-1 of the server certificate, lower-case hex: what the SDK pins. */
    String fingerprint() throws Exception { return hex(MessageDigest.getInstance("SHA-1").digest(leaf.getEncoded())).toLowerCase(); }

    private static X509Certificate certificate(String subject, KeyPair keys, PrivateKey signer, String issuer, boolean isCa) throws Exception {
        X509V3CertificateGenerator g = new X509V3CertificateGenerator();
        g.setSerialNumber(new BigInteger(64, RANDOM));
        g.setIssuerDN(new X500Principal(issuer));
        g.setSubjectDN(new X500Principal(subject));
        long now = new Date().getTime();                          // wall clock, also under a test's paused clock
        g.setNotBefore(new Date(now - 86400_000L));
        g.setNotAfter(new Date(now + 3650 * 86400_000L));
        g.setPublicKey(keys.getPublic());
        g.setSignatureAlgorithm("SHA256WithRSA");
        g.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(isCa));
        if (!isCa)
            g.addExtension(X509Extensions.SubjectAlternativeName, false, new GeneralNames(new DERSequence(new ASN1Encodable[]{
                    new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1")})));
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(g.generate(signer).getEncoded()));
    }

    /** Serves the current certificate with its CA, so the client sees a chain of two (the SDK pins only then). */
    private final class CurrentKey extends X509ExtendedKeyManager {
        public String[] getClientAliases(String t, Principal[] i) { return null; }
        public String chooseClientAlias(String[] t, Principal[] i, Socket s) { return null; }
        public String[] getServerAliases(String t, Principal[] i) { return new String[]{"gw"}; }
        public String chooseServerAlias(String t, Principal[] i, Socket s) { return "RSA".equals(t) ? "gw" : null; }
        public String chooseEngineServerAlias(String t, Principal[] i, SSLEngine e) { return "RSA".equals(t) ? "gw" : null; }
        public X509Certificate[] getCertificateChain(String a) { return new X509Certificate[]{leaf, ca}; }
        public PrivateKey getPrivateKey(String a) { return leafKeys.getPrivate(); }
    }

    // ------------------------------------------------------------------ state the gateway starts with

    private void seed() throws JSONException {
        Merchant m = merchant("100001", "Harbour Cafe", "1357");
        m.codes.add("MRCH1001");
        fgsCodes.put("FGSA1001", m.mid);
        fgsCodes.put("FGSA1002", m.mid);
        blockedCodes.add("BLCK1001");
        user(m, "Ann", "Lee", "ann@harbour.example", "5550101", "2468");
        user(m, "Ben", "Ortiz", "ben@harbour.example", "5550102", "1122");
        Merchant p = merchant("100002", "Harbour Deli", "2468");
        m.partners.add(p.mid);
        p.partners.add(m.mid);
    }

    Merchant merchant(String mid, String name, String pin) throws JSONException {
        Merchant m = new Merchant();
        m.mid = mid; m.name = name; m.pin = pin;
        m.months.addAll(Arrays.asList("3", "6", "12"));
        m.plans.addAll(Arrays.asList("A", "B"));
        JSONObject s = m.settings;
        for (int i = 1; i <= 4; i++) { s.put("Ref" + i + "Name", i == 1 ? "Table" : ""); s.put("UseRef" + i, i == 1 ? 1 : 0); }
        for (String k : new String[]{"RefundSupported", "VoidSupported", "TipsSupported", "CashSupported", "ChequeSupported",
                "CashAdvanceSupported", "PreAuthSupported", "InstallmentSupported", "PlanSupported", "VoidByOtherStaff",
                "AllowRefundByOtherStaff", "AllowCaptureByOtherStaff", "ExactTipEnabled", "MultimerchantSupported", "AccessMerchantSetting"})
            s.put(k, true);
        for (String k : new String[]{"BarcodeScannerSupported", "ExportTransHistory", "UseTax", "VoidSignature", "DccSupported",
                "CashBackSupported", "PreAuthCardPresent", "PreAuthVoidCardPresent", "InstallmentinReceipt", "ConfirmSignature"})
            s.put(k, false);
        s.put("TaxRate", "0").put("MaxTipPercentage", "30").put("TipPercentage1", "10").put("TipPercentage2", "15")
                .put("TipPercentage3", "20").put("CashBackLimit", "100.00").put("UseEmail", 1).put("UseSMS", 1).put("UseReceipt", 1)
                .put("AppAccessControl", 1).put("LoginTimeout", 15).put("LocationTrackingSupported", 0)
                .put("ContactAddress", "1 Quay Street").put("City", "Portside");
        JSONObject access = new JSONObject();
        for (String k : new String[]{"ChangeMerchantPIN", "StaffManagement", "ManageStaffPIN", "KeyInjection", "UpdateReader",
                "SelectAJReaderType", "ChangeVoidPermission", "ChangeRefundPermission", "ChangeSettlementPermission", "BarcodePermission"})
            access.put(k, 1);                            // LOCKED: shown, opened with the merchant PIN
        s.put("MerchantAppSettingAccess", access);
        merchants.put(mid, m);
        return m;
    }

    synchronized User user(Merchant m, String first, String last, String email, String mobile, String pin) {
        User u = new User();
        u.id = nextUser++; u.fgsId = "FGS" + (7000 + u.id); u.merchant = m;
        u.first = first; u.last = last; u.email = email; u.mobile = mobile; u.pin = pin;
        users.put(u.id, u);
        return u;
    }

    synchronized Device device(Merchant m, String name) {
        Device d = new Device();
        d.id = nextDevice++; d.merchant = m; d.name = name;
        devices.put(d.id, d);
        return d;
    }

    /** Seeded data for runs and tests: the first merchant, its codes, PIN and staff. */
    public Merchant firstMerchant() { return merchants.get("100001"); }

    // ------------------------------------------------------------------ HTTP

    private void serve(HttpExchange ex) {
        String reply, type = "text/plain; charset=utf-8";
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            if (path.startsWith("/MobileManage.svc/")) {
                reply = json(path.substring("/MobileManage.svc/".length()), new JSONObject(body)).toString();
                type = "application/json";
            } else if (path.equals("/fgs/AddAccount")) {
                reply = fgsAddAccount(new JSONObject(body)).toString();
                type = "application/json";
            } else if (path.equals("/services.aspx") || path.equals("/")) {
                reply = form(path.equals("/"), parseForm(body));
            } else {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
        } catch (Exception e) {
            reply = "transaction_response_code=3&transaction_message=" + enc("Bad request: " + e.getMessage()) + "&";
        }
        try {
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        } catch (Exception e) { /* client went away */ }
        ex.close();
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    static Map<String, String> parseForm(String body) throws Exception {
        Map<String, String> f = new LinkedHashMap<>();
        for (String p : body.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) f.put(URLDecoder.decode(p.substring(0, i), "UTF-8"), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
        }
        return f;
    }

    /** Form value for a reply: spaces as %20, since the SDK decodes with Uri.decode. */
    static String enc(String v) {
        try { return URLEncoder.encode(v == null ? "" : v, "UTF-8").replace("+", "%20"); } catch (Exception e) { return ""; }
    }

    /** name=value&... for a reply; the closing & keeps the SDK's trailing '\r' off the last value. */
    static String query(Map<String, String> m) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : m.entrySet()) b.append(e.getKey()).append('=').append(enc(e.getValue())).append('&');
        return b.toString();
    }

    static Map<String, String> result(Object code, String message) {
        Map<String, String> r = new LinkedHashMap<>();
        r.put("transaction_response_code", String.valueOf(code));
        r.put("transaction_message", message);
        return r;
    }

    // ------------------------------------------------------------------ session, token, signature

    private JSONObject keyExchange(JSONObject in) throws Exception {
        RSAPrivateKey k = (RSAPrivateKey) rsa.getPrivate();
        BigInteger n = k.getModulus();
        BigInteger c = new BigInteger(1, unhex(in.getString("CipherText")));
        if (c.compareTo(n) >= 0) return res(3, "Invalid cipher text", null);
        byte[] key = fixed(c.modPow(k.getPrivateExponent(), n).toByteArray(), (n.bitLength() + 7) / 8);
        byte[] token = MessageDigest.getInstance("SHA-256").digest(concat(key, unhex(fingerprint())));
        Session s = new Session();
        s.key = key;
        s.expires = System.currentTimeMillis() + sessionMillis;
        sessions.put(hex(token), s);
        byte[] block = new byte[(n.bitLength() + 7) / 8];
        Arrays.fill(block, (byte) 0xFF);
        block[0] = 0; block[1] = 1; block[block.length - 33] = 0;
        System.arraycopy(token, 0, block, block.length - 32, 32);
        byte[] signed = fixed(new BigInteger(1, block).modPow(k.getPrivateExponent(), n).toByteArray(), block.length);
        return res(0, "Success", new JSONObject().put("EncryptedToken", hex(signed)).put("ExpiredIn", java.time.Duration.ofMillis(sessionMillis).toString()));
    }

    /** The session a token names, or an error reply: -9 unknown token, -10 expired. */
    Object session(String token) {
        Session s = token == null ? null : sessions.get(token.toUpperCase());
        if (s == null) return result(-9, "Invalid session token");
        if (System.currentTimeMillis() > s.expires) { sessions.values().remove(s); return result(-10, "Session expired"); }
        return s;
    }

    /** sig over a form post, as the SDK makes it: pieces name=Uri.encode(value), sorted ignoring case, decoded, joined. */
    static boolean signed(byte[] key, Map<String, String> f) throws Exception {
        List<String> pieces = new ArrayList<>();
        for (Map.Entry<String, String> e : f.entrySet())
            if (!e.getKey().equals("sig")) pieces.add(e.getKey() + "=" + uriEncode(e.getValue()));
        return hmac(key, joinSorted(pieces)).equals(f.get("sig"));
    }

    static String joinSorted(List<String> pieces) {
        pieces.sort(String::compareToIgnoreCase);
        StringBuilder b = new StringBuilder();
        for (String p : pieces) {
            String d = uriDecode(p);
            int i = d.indexOf('=');
            if (i >= 0) b.append(d, 0, i).append(d.substring(i + 1));
        }
        return b.toString();
    }

    /** Android's Uri.encode(s, " "). */
    static String uriEncode(String s) {
        StringBuilder b = new StringBuilder();
        for (byte c : s.getBytes(StandardCharsets.UTF_8)) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "_-!.~'()* ".indexOf(c) >= 0) b.append((char) c);
            else b.append('%').append(String.format("%02X", c & 0xFF));
        }
        return b.toString();
    }

    /** Android's Uri.decode: %XX only, '+' stays. */
    static String uriDecode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) { b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16)); i += 2; }
            else b.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    static String hmac(byte[] key, String msg) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return hex(mac.doFinal(msg.getBytes(StandardCharsets.UTF_8))).toLowerCase();
    }

    /** Binds the session to a merchant on first use; a later request for another (non-partner) merchant is refused. */
    boolean bind(Session s, Merchant m) {
        if (m == null) return true;
        if (s.merchant == null) s.merchant = m;
        return s.merchant == m || s.merchant.partners.contains(m.mid);
    }

    // ------------------------------------------------------------------ MobileManage.svc (JSON)

    static JSONObject res(int code, String message, Object data) throws JSONException {
        JSONObject o = new JSONObject().put("ResponseCode", String.valueOf(code)).put("ResponseMessage", message);
        return data == null ? o : o.put("Data", data);
    }

    private JSONObject json(String op, JSONObject in) throws Exception {
        if (op.equals("KeyExchange")) return keyExchange(in);
        Object o = session(in.optString("Token", null));
        if (!(o instanceof Session)) {
            Map<?, ?> err = (Map<?, ?>) o;
            return res(Integer.parseInt((String) err.get("transaction_response_code")), (String) err.get("transaction_message"), null);
        }
        Session s = (Session) o;
        Device own = devices.get(in.optInt("DeviceId"));
        Merchant named = own != null ? own.merchant : merchants.get(in.optString("VelsafenMid", in.optString("MerchantId", "")));
        if (!bind(s, named)) return res(4, "Not allowed for this merchant", null);
        Merchant m = named != null ? named : s.merchant;
        // Logout ends the merchant's PIN login (Login), not the device's session: the app logs out each time it locks its settings
        if (op.equals("Logout")) return res(0, "Logged out", null);
        if (m == null) return res(4, "Device is not registered", null);
        switch (op) {
            case "GetMerchantSettings":
                return res(0, "Success", new JSONObject(m.settings.toString()).put("MerchantId", Long.parseLong(m.mid)).put("PaymentGateway", m.gateway));
            case "GetMerchantPGmonths":
            case "GetMerchantPGplans": {
                if (!m.gateway.equals(in.optString("PaymentGateway"))) return res(2, "Unknown payment gateway", null);
                boolean months = op.endsWith("months");
                JSONArray a = new JSONArray();
                for (String v : months ? m.months : m.plans) a.put(new JSONObject().put(months ? "Month" : "Plan", v));
                return res(0, "Success", new JSONObject().put(months ? "MerchantMonths" : "MerchantPlan", a));
            }
            case "GetUserSettings": {
                if (!staffCode(own, in.optString("FgsMessage"), null)) return res(-818, "Incorrect staff PIN", null);
                JSONArray a = new JSONArray().put(new JSONObject().put("Key", m.mid).put("Value", m.name));
                for (String p : m.partners) a.put(new JSONObject().put("Key", p).put("Value", merchants.get(p).name));
                return res(0, "Success", new JSONObject().put("AvailablePartners", a));
            }
            case "UpdateOSVersion":
                if (own == null) return res(2, "Unknown device", null);
                own.os = in.optString("OsVersion");
                return res(0, "OS version updated", null);
            case "Login":
                return in.optString("MerchantPin").equals(m.pin) ? res(0, "Merchant PIN accepted", null) : res(-801, "Incorrect merchant PIN", null);
            case "ChangeMerchantPin":
                if (!in.optString("OldPin").equals(m.pin)) return res(-801, "Incorrect merchant PIN", null);
                if (!in.optString("NewPin").matches("\\d{4,6}")) return res(3, "PIN must be 4 to 6 digits", null);
                m.pin = in.optString("NewPin");
                return res(0, "Merchant PIN changed", null);
            case "GetUsersList":
            case "GetUsersLinkedWithDevice":
            case "GetUsersLinkedWithDeviceWithoutSession": {
                JSONArray a = new JSONArray();
                for (User u : users.values())
                    if (u.merchant == m && (op.equals("GetUsersList") || own == null && op.endsWith("Session") || own != null && u.devices.contains(own.id)))
                        a.put(userJson(u));
                return res(0, "Success", new JSONObject().put("Users", a));
            }
            case "GetUser": {
                User u = staff(m, in.optInt("UserId"));
                return u == null ? res(2, "Unknown user", null) : res(0, "Success", userJson(u));
            }
            case "GetDevicesLinkedWithUser": {
                User u = staff(m, in.optInt("UserId"));
                if (u == null) return res(2, "Unknown user", null);
                JSONArray a = new JSONArray();
                for (int id : u.devices) a.put(deviceJson(devices.get(id)));
                return res(0, "Success", new JSONObject().put("Devices", a));
            }
            case "GetDevice":
                return own == null ? res(2, "Unknown device", null) : res(0, "Success", deviceJson(own));
            case "CreateDevice":
            case "EditDevice": {
                JSONObject d = in.getJSONObject("DeviceDetail");
                if (d.optString("Name").trim().isEmpty()) return res(3, "Device name is required", null);
                Device dev = own;
                if (op.equals("CreateDevice")) {
                    User u = staff(m, in.optInt("UserId"));
                    if (u == null) return res(2, "Unknown user", null);
                    dev = device(m, d.optString("Name"));
                    dev.mobileOs = in.optInt("MobileOs");
                    dev.users.add(u.id);
                    u.devices.add(dev.id);
                } else if (dev == null) return res(2, "Unknown device", null);
                dev.name = d.optString("Name"); dev.sms = d.optBoolean("EnableSms"); dev.blocked = d.optBoolean("IsBlocked");
                dev.sendVia = d.optInt("SendInfoVia"); dev.subId = d.optString("TerminalSubId");
                return res(0, (op.equals("CreateDevice") ? "Device created: " : "Device updated: ") + dev.id, null);
            }
            case "CreateUser":
            case "EditUser": {
                JSONObject d = in.getJSONObject("UserDetail");
                if (d.optString("FirstName").trim().isEmpty()) return res(3, "First name is required", null);
                User u;
                if (op.equals("CreateUser")) {
                    String pin = in.optString("PIN");
                    if (!pin.isEmpty() && !pin.matches("\\d{4,6}")) return res(3, "PIN must be 4 to 6 digits", null);
                    u = user(m, "", "", "", "", pin.isEmpty() ? newPin() : pin);
                } else if ((u = staff(m, in.optInt("UserId"))) == null) return res(2, "Unknown user", null);
                u.first = d.optString("FirstName"); u.last = d.optString("LastName"); u.email = d.optString("Email");
                u.mobile = d.optString("MobileNumber"); u.blocked = d.optBoolean("IsBlocked");
                u.sendVia = d.optInt("SendInfoVia"); u.subId = d.optString("TerminalSubId");
                if (op.equals("EditUser")) return res(0, "User updated", null);
                if (in.optString("PIN").isEmpty()) send(u, "Your staff PIN is " + u.pin);
                return res(0, "User created", new JSONObject().put("FgsUserID", u.fgsId).put("UserId", String.valueOf(u.id)));
            }
            case "ResendUserPin":
            case "ResendUserPinWithoutSession": {
                User u = staff(m, in.optInt("UserId"));
                if (u == null) return res(2, "Unknown user", null);
                if (in.optBoolean("Reset")) u.pin = newPin();
                return res(0, "PIN sent to " + send(u, "Your staff PIN is " + u.pin), null);
            }
            case "ChangeUserPin":
            case "ChangeUserPinWithoutSession": {
                User u = staff(m, in.optInt("UserId"));
                if (u == null) return res(2, "Unknown user", null);
                if (!in.optString("OldPin").equals(u.pin)) return res(-818, "Incorrect PIN", null);
                if (!in.optString("NewPin").matches("\\d{4,6}")) return res(3, "PIN must be 4 to 6 digits", null);
                u.pin = in.optString("NewPin");
                return res(0, "PIN changed", null);
            }
            case "GetTransactionStatus":
            case "GetTransactionHistoryByTransRef":
            case "GetSettledTransactionInfoByTransRef":
                return payments.history(op, m, in);
            default:
                return res(3, "Unknown operation " + op, null);
        }
    }

    User staff(Merchant m, int id) {
        User u = users.get(id);
        return u != null && u.merchant == m ? u : null;
    }

    static String newPin() { return String.format("%04d", RANDOM.nextInt(10000)); }

    /** Sends a message by the way the staff member chose (0 e-mail, else SMS) into the outbox; answers the address. */
    String send(User u, String text) {
        String to = u.sendVia == 0 && !u.email.isEmpty() || u.mobile.isEmpty() ? u.email : u.mobile;
        outbox.add(to + ": " + text);
        return to;
    }

    static JSONObject userJson(User u) throws JSONException {
        return new JSONObject().put("ID", u.id).put("FgsUserID", u.fgsId).put("FirstName", u.first).put("LastName", u.last)
                .put("Detail", new JSONObject().put("Email", u.email).put("FirstName", u.first).put("IsBlocked", u.blocked)
                        .put("LastName", u.last).put("MobileNumber", u.mobile).put("SendInfoVia", u.sendVia).put("TerminalSubId", u.subId));
    }

    static JSONObject deviceJson(Device d) throws JSONException {
        return new JSONObject().put("ID", d.id).put("Name", d.name).put("Detail", new JSONObject().put("EnableSms", d.sms)
                .put("IsBlocked", d.blocked).put("Name", d.name).put("SendInfoVia", d.sendVia).put("TerminalSubId", d.subId));
    }

    // ------------------------------------------------------------------ services.aspx and / (form)

    private String form(boolean root, Map<String, String> f) throws Exception {
        String task = root ? "" : f.getOrDefault("task", "");
        if (task.equals("is4gscode")) {
            String code = f.getOrDefault("code", "").toUpperCase();
            return blockedCodes.contains(code) ? "2" : fgsCodes.containsKey(code) ? "1" : "0";
        }
        if (task.equals("activate")) return query(activate(f));
        Object o = session(f.get("token"));
        if (!(o instanceof Session)) return task.equals("isAutoSettlementEnabled") ? "-10" : query((Map<String, String>) o);
        Session s = (Session) o;
        if (!signed(s.key, f)) return query(result(-12, "Invalid signature"));
        if (task.equals("login")) return login(f);
        if (task.equals("SelfRegist")) return selfRegister(f);
        if (task.matches("getReaderVersions|getReaderFiles|MIURA_RKI|ST100_RKI")) return query(payments.terminal(task, f));
        Device own = devices.get(parseInt(f.get("device_id")));
        Merchant m = merchants.get(f.getOrDefault("mid", ""));
        if (m == null && own != null) m = own.merchant;
        if (m == null && task.equals("isLinkUserDeviceAllowed")) m = s.merchant;
        if (m == null) return task.equals("isAutoSettlementEnabled") ? "-2" : query(result(25, "Unknown merchant"));
        if (!bind(s, m) || own != null && own.merchant != m && !m.partners.contains(own.merchant.mid))
            return query(result(4, "Not allowed for this merchant"));
        if (own != null && own.blocked) return query(result(4, "Device is blocked"));
        if (!task.equals("linkUserDevice") && !staffCode(own, f.get("fgs_message"), null)) {
            Map<String, String> r = result(-818, "Incorrect staff PIN");
            r.put("ARC", hex("05".getBytes()));             // a chip card ends the refused sale as declined
            return query(r);
        }
        switch (task) {
            case "isAutoSettlementEnabled": return m.autoSettle ? "1" : "0";
            case "getMerchantPin": {
                Map<String, String> r = result(0, "Success");
                r.put("pin", pinHex(m.pin));
                return query(r);
            }
            case "isLinkUserDeviceAllowed":
            case "linkUserDevice": {
                User u = null;
                for (User x : users.values()) if (x.fgsId.equals(f.get("fgs_user_id")) && x.merchant == m) u = x;
                if (u == null) return query(result(2, "Unknown staff member"));
                if (u.blocked) return query(result(4, "Staff member is blocked"));
                if (own == null) return query(result(2, "Unknown device"));
                if (task.startsWith("is")) return query(u.devices.contains(own.id) ? result(4, "Already linked") : result(0, "Link allowed"));
                if (!staffCode(own, f.get("fgs_message"), u)) return query(result(-818, "Incorrect staff PIN"));
                u.devices.add(own.id);
                own.users.add(u.id);
                return query(result(0, u.first + " " + u.last + " linked with " + own.name));
            }
            default:
                return query(payments.form(root ? "" : task, m, own, f));
        }
    }

    static int parseInt(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; } }

    private String login(Map<String, String> f) throws Exception {
        String provider = f.getOrDefault("provider_name", "");
        if (f.getOrDefault("developer_id", "").isEmpty() || provider.isEmpty()) return query(result(3, "developer_id and provider_name are required"));
        Map<String, String> r = new LinkedHashMap<>();
        r.put("login_4gs", "sdk-" + provider);
        r.put("password_4gs", hmac(rsa.getPrivate().getEncoded(), provider).substring(0, 16));
        r.put("kernel", "localhost:" + kernelPort);
        r.put("card_present_void", "1");
        r.put("reader", "bbpos,miura,st100,ibank,unimag,goldenseed,magtek,wisepad_2");
        r.put("BankAcctTypes", "{\"10\":\"Savings\",\"20\":\"Cheque\",\"30\":\"Credit\"}");
        r.put("geo_fencing_country", "");
        r.put("refund", "1");
        return query(r);
    }

    private Map<String, String> activate(Map<String, String> f) throws Exception {
        String code = f.getOrDefault("code", "").toUpperCase();
        Map<String, String> r = new LinkedHashMap<>();
        Merchant m = null;
        for (Merchant x : merchants.values()) if (x.codes.contains(code)) m = x;
        boolean fgs = "1".equals(f.get("is_4gs"));
        if (fgs) m = merchants.get(fgsCodes.getOrDefault(code, ""));
        if (blockedCodes.contains(code)) r.put("error", "This activation code is blocked");
        else if (m == null) r.put("error", "Invalid activation code");
        if (m == null || r.containsKey("error")) return r;
        if (fgs) fgsCodes.remove(code);
        Device d = null;
        for (Device x : devices.values()) if (x.merchant == m && x.udid.equals(f.get("device_udid")) && !x.udid.isEmpty()) d = x;
        if (d == null) d = device(m, f.getOrDefault("device_name", "Android") + " " + f.getOrDefault("device_model", ""));
        d.udid = f.getOrDefault("device_udid", ""); d.model = f.getOrDefault("device_model", ""); d.os = f.getOrDefault("os_version", "");
        r.put("mid", m.mid);
        r.put("device_id", String.valueOf(d.id));
        r.put("pin", pinHex(m.pin));
        r.put("name", m.name);
        r.put("default_currency", m.currency);
        r.put("settlement_type", m.autoSettle ? "auto" : "TERMINAL");       // TERMINAL: this device settles its batch
        r.put("auto_settlement", m.autoSettle ? "1" : "0");
        r.put("auto_settlement_time", m.settlementTime);
        r.put("sms_enable", d.sms ? "1" : "0");
        JSONObject s = m.settings;
        r.put("tips_supported", s.optBoolean("TipsSupported") ? "1" : "0");
        r.put("refund_supported", s.optBoolean("RefundSupported") ? "1" : "0");
        r.put("void_supported", s.optBoolean("VoidSupported") ? "1" : "0");
        r.put("export_trans_history", s.optBoolean("ExportTransHistory") ? "1" : "0");
        for (int i = 1; i <= 4; i++) {
            r.put("use_ref" + i, String.valueOf(s.optInt("UseRef" + i)));
            r.put("ref" + i + "_name", s.optString("Ref" + i + "Name"));
            r.put("ref" + i + "_value", "");
        }
        JSONObject partners = new JSONObject().put(m.mid, m.name);
        for (String p : m.partners) partners.put(p, merchants.get(p).name);
        r.put("AvailablePartners", partners.toString());
        for (User u : users.values()) if (u.merchant == m) { r.put("first_name", u.first); r.put("last_name", u.last); break; }
        return r;
    }

    /** SelfRegist: a new merchant from the caller's fields; its activation code goes to the given e-mail. */
    private String selfRegister(Map<String, String> f) throws Exception {
        String email = f.getOrDefault("email", "").trim(), name = "";
        for (String k : new String[]{"merchant_name", "business_name", "company_name", "name"})
            if (name.isEmpty()) name = f.getOrDefault(k, "").trim();
        Map<String, String> r = new LinkedHashMap<>();
        if (!email.matches("[^@\\s]+@[^@\\s]+") || name.isEmpty()) {
            r.put("response_code", "3");
            r.put("response_message", "A merchant name and a valid e-mail are required");
            return query(r);
        }
        Merchant m;
        synchronized (this) { m = merchant(String.valueOf(100001 + merchants.size()), name, newPin()); }
        String code = "MRCH" + m.mid.substring(2);
        m.codes.add(code);
        outbox.add(email + ": merchant " + m.mid + " activation code " + code + ", merchant PIN " + m.pin);
        r.put("response_code", "0");
        r.put("response_message", "Merchant " + m.mid + " registered");
        return query(r);
    }

    // ------------------------------------------------------------------ bytes

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x & 0xFF));
        return s.toString();
    }

    static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** Big-endian magnitude left-padded (or stripped of a sign byte) to len bytes. */
    static byte[] fixed(byte[] v, int len) {
        byte[] r = new byte[len];
        int n = Math.min(v.length, len);
        System.arraycopy(v, v.length - n, r, len - n, n);
        return r;
    }
}
