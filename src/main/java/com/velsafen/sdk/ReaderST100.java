package com.velsafen.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * ST100, BCR100 and MP200 card readers on a Bluetooth serial (SPP) link. Commands go in the frame
 * that APDU.generateSerialCommand builds (length, command, LRC); the reader answers each in turn
 * in the same frame with a status word first: 0000 done, 0001 choose an application (9F06, 50
 * pairs follow), E0 nn the transaction ended in reader state nn (SerialInterfaceListener).
 *
 * D0 device information (DF01 firmware version); D1 start, D2 nn select application nn, D3
 * online result, D4 PIN entry, D5 abort. Transaction data goes in template E0; the card's data
 * comes back in E1 (DFAE02 card data, DFAE03 KSN, 9F39 how it was read: 05 chip, 07 tap, 90 swipe).
 * While a BTReaderController is set (key injection, update check, update) every frame goes to
 * it instead. Callbacks arrive on the main thread.
 */
public class ReaderST100 extends BTSerialReader {

    public enum TYPE { ST100, MP200, BCR100 }

    /** Configuration files, numbered by ordinal in the reader's commands. */
    public enum CONFIG_FILE { TERMINAL, PROCESSING, CAKeys }

    public TYPE SERIES;
    public String[] FIRMWARE_VERSION = { "FW_VERSION", "" };

    private SerialInterfaceListener callback;
    private HashMap<String, String> card;
    private boolean requireSignature;

    public ReaderST100(Context context, SerialInterfaceListener callback, String deviceName) {
        this.callback = callback;
        initialize(deviceName);
    }

    public void initialize(String deviceName) {
        SERIES = deviceName.contains("BCR100") ? TYPE.BCR100 : deviceName.contains("MP200") ? TYPE.MP200 : TYPE.ST100;
    }

    public void setSerialCallback(SerialInterfaceListener callback) {
        this.callback = callback;
    }

    public String getFirmwareVersion() {
        return FIRMWARE_VERSION[1];
    }

    /** Connects on a new thread; the reader reports 2 (connecting), then 3 or 0. */
    public void connect(final BluetoothDevice device, final boolean secure) {
        open(device, secure, "info", "D0");
    }

    byte[] frame(byte[] command) {
        return APDU.generateSerialCommand(command);
    }

    void reportState(int state) {
        callback.onReceiveSerialStatus(state);
    }

    void readFrames(InputStream in) throws IOException {
        while (true) {
            byte[] head = new byte[2];
            readFully(in, head, 0, 2);
            int len = (head[0] & 0xff) << 8 | head[1] & 0xff;
            final byte[] frame = new byte[len + 2];
            System.arraycopy(head, 0, frame, 0, 2);
            readFully(in, frame, 2, len);
            final BTReaderController c = controller;
            String name = c == null ? replyName() : null;
            final String hex = Helper.Bytes2HexString(frame).substring(4, 2 * frame.length - 2);
            // Connected is known here already: a caller may wait for getState() on the main thread.
            if ("info".equals(name)) {
                readInfo(hex);
                setState(SerialInterfaceListener.STATE_CONNECTED);
                continue;
            }
            final String command = name;
            main.post(new Runnable() {
                public void run() {
                    if (c != null) c.onReceiveReaderData(frame);
                    else onReply(command, hex);
                }
            });
        }
    }

    /** TLV of the data after the status word; empty when there is none. */
    private static HashMap<String, String> parse(String hex) {
        try {
            if (hex.length() > 4) return TLVParser.Parse(Helper.hexStringToByteArray(hex.substring(4)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new HashMap<String, String>();
    }

    private void readInfo(String hex) {
        HashMap<String, String> tags = parse(hex);
        if (tags.containsKey("DF01")) FIRMWARE_VERSION = new String[] { "FW_VERSION", Helper.hexToAscii(tags.get("DF01")) };
    }

    /** hex is the status word and the data. */
    private void onReply(String name, String hex) {
        if (name == null || hex.length() < 4) return;
        String sw = hex.substring(0, 4);
        String data = hex.substring(4);
        HashMap<String, String> tags = parse(hex);
        if (name.equals("abort") || name.equals("swipe")) {
            return;
        } else if (sw.startsWith("E0")) {
            callback.onReceiveSerialStatus(Integer.parseInt(sw.substring(2), 16));
        } else if (sw.equals("0001")) {
            callback.onReceiveSelectAIDs(Helper.multiAIDParser(data));
        } else if (name.equals("start")) {
            goOnline(data, tags);
        } else if (name.equals("pin")) {
            HashMap<String, String> map = new HashMap<String, String>(card);
            putNamed(map, tags, "DFAE04", "pin_cipher_text", "DFAE05", "pin_ksn");
            if (requireSignature) map.put("requireSignature", "1");
            callback.onReceiveRequestGoOnline(map, data);
        } else if (name.equals("online")) {
            HashMap<String, String> result = cardResult(tags);
            putNamed(result, tags, "9F26", "TC");
            callback.onReceiveResponseReader(result);
        }
    }

    /** The card's data goes to the issuer; a signature is needed when its CVM result says so. */
    private void goOnline(String data, HashMap<String, String> tags) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("cipher_text", tags.get("DFAE02"));
        map.put("ksn", tags.get("DFAE03"));
        String entry = tags.get("9F39");
        map.put("mode", "90".equals(entry) ? "swipe_enc" : "07".equals(entry) ? "emv_contactless" : "emv_chip");
        if (tags.containsKey("5F20")) map.put("cc_name", Helper.hexToAscii(tags.get("5F20")).trim());
        putNamed(map, tags, "DFAE04", "pin_cipher_text", "DFAE05", "pin_ksn");
        if (signatureNeeded(tags)) map.put("requireSignature", "1");
        card = map;
        callback.onReceiveRequestGoOnline(map, data);
    }

    /**
     * Starts the card's transaction: the reader waits for a card to be swiped, inserted or tapped.
     * currency is the alphabetic code of the sale; amountIsBase is not the reader's concern.
     */
    public void startTransaction(String amount, String otherAmount, String currencyCode, boolean amountIsBase,
                                 String currency, String title) {
        send("start", "D1" + tlv("E0", startTemplate(title, amount, otherAmount, currency)));
    }

    public void selectAIDItem(int position) {
        send("start", "D2" + Helper.Byte2HexString((byte) position));
    }

    /**
     * The issuer's answer (response code 8A, authentication data 91, scripts as sent). For a swipe
     * the reader only closes the transaction; its answer is not reported.
     */
    public void continueTransaction(String ARC, String IAD, String IS, boolean emvMode) {
        send(emvMode ? "online" : "swipe", "D3" + tlv("E0", issuerTemplate(ARC, IAD, IS)));
    }

    /** The PIN of the swiped card; its data then goes online again with the PIN block. */
    public void requestPinBlock(boolean requireSignature) {
        this.requireSignature = requireSignature;
        send("pin", "D4");
    }

    public void cancelTransaction() {
        abort("D5");
    }

    public void getDeviceInfo() {
        write(APDU.generateSerialCommand(Helper.hexStringToByteArray("D0")));
    }
}
