/*
 * Stand-in for the payment gateway's kernel (outside service): the TLS socket the SDK's NetworkTask
 * opens at the address the login reply names (kernel=localhost:<port>). Frames are
 * 02 | length (2 bytes, big-endian) | kind | payload | LRC (XOR of all bytes before it), with
 * length = 1 + payload; a lone 06 is an ACK. One connection is one transaction:
 *   client 01 request (query text ending &sig=HMAC with the session key) -> kernel ACK;
 *   for new money the kernel reads the card through the reader: 02 frame with ED and the APDU
 *   READ RECORD 00B2010C00, answered by the client's 03 frame ED | card response (TLV + 9000);
 *   kernel 06 result (query text, then 3 closing bytes the SDK leaves unread) -> client ACK -> close.
 * The result comes from Payments.authorize with the card that was read.
 */
package com.velsafen.gateway;

import com.velsafen.gateway.GatewayServer.Device;
import com.velsafen.gateway.GatewayServer.Merchant;
import com.velsafen.gateway.GatewayServer.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLServerSocket;

final class Kernel implements Runnable {
    static final byte[] READ_RECORD = GatewayServer.unhex("00B2010C00");
    private static final byte[] ACK = {};
    private final GatewayServer gw;
    private final SSLServerSocket server;

    Kernel(GatewayServer gw, int port) throws IOException {
        this.gw = gw;
        server = (SSLServerSocket) gw.tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this, "gateway-kernel");
        t.setDaemon(true);
        t.start();
    }

    int port() { return server.getLocalPort(); }

    public void run() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                new Thread(() -> serve(s), "gateway-kernel-connection").start();
            } catch (IOException e) { /* next connection */ }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] request = frame(in);
            if (request == null || request.length == 0 || request[0] != 1) return;
            out.write(6);
            out.flush();
            Map<String, String> result = transact(new String(request, 1, request.length - 1, StandardCharsets.UTF_8), s);
            send(out, 6, (GatewayServer.query(result) + "&&&").getBytes(StandardCharsets.UTF_8));
            frame(in);                                            // the client's ACK, then close
        } catch (Exception e) { /* connection dropped: nothing was answered */ }
    }

    private Map<String, String> transact(String text, Socket s) throws Exception {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        int cut = text.lastIndexOf("&sig=");
        if (cut < 0) return GatewayServer.result(-12, "Invalid signature");
        String request = text.substring(0, cut), sig = text.substring(cut + 5);
        Map<String, String> f = new LinkedHashMap<>();
        for (String p : request.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) f.put(p.substring(0, i), p.substring(i + 1));
        }
        Session session = null;
        for (Session live : gw.sessions.values())
            if (System.currentTimeMillis() <= live.expires && GatewayServer.hmac(live.key, GatewayServer.joinSorted(new ArrayList<>(Arrays.asList(request.split("&"))))).equals(sig))
                session = live;
        if (session == null) return GatewayServer.result(-12, "Invalid signature");
        Merchant m = gw.merchants.get(f.getOrDefault("mid", ""));
        Device own = gw.devices.get(GatewayServer.parseInt(f.get("device_id")));
        if (m == null) return GatewayServer.result(25, "Unknown merchant");
        if (!gw.bind(session, m) || own != null && own.blocked) return GatewayServer.result(4, "Not allowed for this merchant");
        Payments.Card card = new Payments.Card();
        if (f.getOrDefault("command", "").matches("pay|authorization|installment")) {
            byte[] apdu = new byte[READ_RECORD.length + 1];
            apdu[0] = (byte) 0xED;
            System.arraycopy(READ_RECORD, 0, apdu, 1, READ_RECORD.length);
            Thread.sleep(150);                                    // the client reads each frame on its own
            send(out, 2, apdu);
            byte[] reply;
            try {
                s.setSoTimeout(5000);                            // a reader answers well within this
                do reply = frame(in); while (reply != null && (reply.length < 2 || reply[0] != 3));
            } catch (SocketTimeoutException e) { reply = null; }
            String hex = reply == null ? "" : GatewayServer.hex(Arrays.copyOfRange(reply, 2, reply.length));
            if (!hex.endsWith("9000")) return GatewayServer.result(19, "Card not read: re-enter transaction");
            Map<String, String> c = new LinkedHashMap<>();
            c.put("emvData", hex.substring(0, hex.length() - 4));
            card = Payments.card(c);
            Thread.sleep(150);
        }
        return gw.payments.authorize(m, own, f, card);
    }

    /** One frame's kind and payload; an empty array for an ACK; null at the end of the stream. */
    static byte[] frame(InputStream in) throws IOException {
        int first = in.read();
        if (first == 6) return ACK;
        if (first != 2) return null;
        byte[] head = in.readNBytes(2);
        int len = ((head[0] & 0xFF) << 8) | (head[1] & 0xFF);
        byte[] body = in.readNBytes(len);
        int lrc = in.read();
        byte x = (byte) (2 ^ head[0] ^ head[1]);
        for (byte b : body) x ^= b;
        return body.length == len && (byte) lrc == x ? body : ACK;
    }

    static void send(OutputStream out, int kind, byte[] payload) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int len = payload.length + 1;
        b.write(2); b.write(len >> 8); b.write(len); b.write(kind); b.write(payload);
        byte x = 0;
        for (byte v : b.toByteArray()) x ^= v;
        b.write(x);
        out.write(b.toByteArray());
        out.flush();
    }
}
