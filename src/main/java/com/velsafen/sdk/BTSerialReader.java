package com.velsafen.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;

/**
 * The Bluetooth serial (SPP) link of ReaderMiura and ReaderST100: it connects on its own thread,
 * sends the reader's framed commands, names each reply by the command it answers (the reader
 * answers in turn) and keeps the link state (0 none, 2 connecting, 3 connected, as both
 * listeners number them). Each reader reads its own frames and speaks its own protocol.
 */
abstract class BTSerialReader {

    private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int STATE_NONE = 0, STATE_CONNECTING = 2;

    final Handler main = new Handler(Looper.getMainLooper());
    private final LinkedList<String> pending = new LinkedList<String>();
    volatile BTReaderController controller;
    private volatile int state = STATE_NONE;
    private volatile BluetoothSocket socket;
    private volatile OutputStream out;

    /** The command in the reader's frame. */
    abstract byte[] frame(byte[] command);

    /** Reads the reader's frames until the link closes. */
    abstract void readFrames(InputStream in) throws IOException;

    /** Tells the reader's listener of a new link state. */
    abstract void reportState(int state);

    public int getState() {
        return state;
    }

    /** Connects on a new thread and sends the first command; the reader reports 2, then 3 or 0. */
    void open(final BluetoothDevice device, final boolean secure, final String name, final String commandHex) {
        close();
        setState(STATE_CONNECTING);
        new Thread() {
            public void run() {
                BluetoothSocket s = null;
                try {
                    s = secure ? device.createRfcommSocketToServiceRecord(SPP) : device.createInsecureRfcommSocketToServiceRecord(SPP);
                    socket = s;
                    s.connect();
                    out = s.getOutputStream();
                    send(name, commandHex);
                    readFrames(s.getInputStream());
                } catch (IOException | SecurityException e) {
                    e.printStackTrace();
                }
                // A link closed by close() (a new connect) ends quietly.
                if (socket == s) {
                    close();
                    setState(STATE_NONE);
                    BTReaderController c = controller;
                    if (c != null) c.onReceiveError();
                }
            }
        }.start();
    }

    private void close() {
        BluetoothSocket s = socket;
        socket = null;
        out = null;
        synchronized (pending) {
            pending.clear();
        }
        try {
            if (s != null) s.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void setState(final int newState) {
        state = newState;
        main.post(new Runnable() {
            public void run() {
                reportState(newState);
            }
        });
    }

    /** The name of the command that the reply just read answers. */
    String replyName() {
        synchronized (pending) {
            return pending.poll();
        }
    }

    static void readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(b, off, len);
            if (n < 0) throw new IOException("link closed");
            off += n;
            len -= n;
        }
    }

    void send(String name, String commandHex) {
        synchronized (pending) {
            pending.add(name);
        }
        write(frame(Helper.hexStringToByteArray(commandHex)));
    }

    /** The replies still awaited are dropped: only the abort's answer is named. */
    void abort(String commandHex) {
        synchronized (pending) {
            pending.clear();
        }
        send("abort", commandHex);
    }

    public void write(byte[] data) {
        write(data, 0, data.length);
    }

    public void write(byte[] data, int offset, int length) {
        try {
            OutputStream o = out;
            if (o == null) throw new IOException("not connected");
            synchronized (this) {
                o.write(data, offset, length);
                o.flush();
            }
        } catch (IOException e) {
            BTReaderController c = controller;
            if (c != null) c.onReceiveError();
        }
    }

    public void startController(BTReaderController controller) {
        this.controller = controller;
    }

    public void stopController() {
        controller = null;
    }

    static String tlv(String tag, String hexValue) {
        int n = hexValue.length() / 2;
        return tag + (n < 128 ? "" : n < 256 ? "81" : "82" + Helper.Byte2HexString((byte) (n >> 8))) + Helper.Byte2HexString((byte) n) + hexValue;
    }

    static String amount(String text) {
        String digits = text == null ? "" : text.replaceAll("[^0-9]", "");
        return String.format("%012d", digits.isEmpty() ? 0 : Long.parseLong(digits));
    }

    static String currency(String code) {
        return String.format("%4s", CurrencyCode.getNumericCode(code)).replace(' ', '0');
    }

    /** Transaction type (9C: 20 refund, 00 sale), amounts and currency of a new transaction. */
    static String startTemplate(String title, String amount, String otherAmount, String currency) {
        return tlv("9C", "refund".equals(title) ? "20" : "00") + tlv("9F02", amount(amount))
                + tlv("9F03", amount(otherAmount)) + tlv("5F2A", currency(currency));
    }

    /** The issuer's answer: response code (8A), authentication data (91) and scripts, TLV as sent. */
    static String issuerTemplate(String ARC, String IAD, String IS) {
        return (ARC == null || ARC.isEmpty() ? "" : tlv("8A", ARC))
                + (IAD == null || IAD.isEmpty() ? "" : tlv("91", IAD)) + (IS == null ? "" : IS);
    }

    static void putNamed(HashMap<String, String> map, HashMap<String, String> tags, String... tagsAndNames) {
        for (int i = 0; i < tagsAndNames.length; i += 2) {
            if (tags.containsKey(tagsAndNames[i])) map.put(tagsAndNames[i + 1], tags.get(tagsAndNames[i]));
        }
    }

    /** A cardholder signature is needed when the card's CVM result (9F34) says so. */
    static boolean signatureNeeded(HashMap<String, String> tags) {
        String cvm = tags.get("9F34");
        return cvm != null && (Integer.parseInt(cvm.substring(0, 2), 16) & 0x3F) == 0x1E;
    }

    /** The card's answer to the issuer's: approved when it gives a TC (9F27 = 40). */
    static HashMap<String, String> cardResult(HashMap<String, String> tags) {
        HashMap<String, String> result = new HashMap<String, String>();
        boolean approved = "40".equals(tags.get("9F27"));
        result.put("transaction_response_code", approved ? "0" : "-100");
        result.put("transaction_message", approved ? "Approved" : "Declined offline");
        return result;
    }
}
