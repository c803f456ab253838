package com.velsafen.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Miura card reader on a Bluetooth serial (SPP) link. Commands are APDUs in the frame that
 * APDU.generateCommand builds (NAD, PCB, LEN, APDU, LRC); the reader answers each in turn with
 * data and the status word SW1 SW2 in the same frame. PCB 01 marks a frame that the next one
 * continues, PCB 40 a message the reader sends by itself: card status (tag 48: 01 card in the
 * slot, 02 chip readable, 04 swiped, with the track data) or a tapped card's data (9F39 = 07).
 *
 * D0 00 00 00 reset: ED {DF0D name, DF7F version} for the hardware, the MPI and the OS;
 * D0 00 01 00 hard reset; D2 01 00 00 display text (none: idle screen); D0 FF 00 00 abort;
 * EE E0 00 00 P2PE initialise; DE D1 start (P1 01: wait for a tap), DE D2 select application,
 * DE D3 amount (first cryptogram), DE D4 online result, DE D5 online PIN. Transaction data goes
 * in template E0 and comes back in E1; SW 9001 asks to choose an application (9F06, 50 pairs),
 * SW 9F nn ends the transaction with reader state nn (MiuraInterfaceListener.STATE_*).
 *
 * While a BTReaderController is set (key injection, update check, update) every frame goes to it
 * instead. Callbacks arrive on the main thread.
 */
public class ReaderMiura extends BTSerialReader {

    public enum MIURA_TYPE { M000, M010 }

    public MIURA_TYPE SERIES = MIURA_TYPE.M000;
    public String[] FIRMWARE_VERSION = { "M000-MPI", "" };
    public String[] OS_VERSION = { "M000-OS", "" };

    private MiuraInterfaceListener callback;
    private BluetoothDevice device;
    private String requireSignature;

    public ReaderMiura(Context context, MiuraInterfaceListener callback) {
        this.callback = callback;
    }

    public void setCallback(MiuraInterfaceListener callback) {
        this.callback = callback;
    }

    public String getOSVersion() {
        return OS_VERSION[1];
    }

    public String getFirmwareVersion() {
        return FIRMWARE_VERSION[1];
    }

    /** Connects on a new thread; the reader reports 2 (connecting), then 3 or 0. */
    public void connect(final BluetoothDevice device) {
        this.device = device;
        open(device, true, "reset", "D0000000");
    }

    byte[] frame(byte[] command) {
        return APDU.generateCommand(command);
    }

    void reportState(int state) {
        callback.onReceiveMiuraStatus(state);
    }

    void readFrames(InputStream in) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream(), unsolicited = new ByteArrayOutputStream();
        while (true) {
            byte[] frame = new byte[3];
            readFully(in, frame, 0, 3);
            int len = frame[2] & 0xff;
            byte[] whole = new byte[len + 4];
            System.arraycopy(frame, 0, whole, 0, 3);
            readFully(in, whole, 3, len + 1);
            final BTReaderController c = controller;
            if (c != null) {
                final byte[] data = whole;
                main.post(new Runnable() {
                    public void run() {
                        c.onReceiveReaderData(data);
                    }
                });
                continue;
            }
            ByteArrayOutputStream to = (whole[1] & 0x40) != 0 ? unsolicited : reply;
            to.write(whole, 3, len);
            if ((whole[1] & 0x01) != 0) continue;
            final String hex = Helper.Bytes2HexString(to.toByteArray());
            to.reset();
            final boolean fromReader = to == unsolicited;
            final String frameHex = Helper.Bytes2HexString(whole);
            String name = null;
            if (!fromReader) {
                name = replyName();
                // Connected is known here already: a caller may wait for getState() on the main thread.
                if ("reset".equals(name)) {
                    readVersions(hex.substring(0, Math.max(0, hex.length() - 4)));
                    setState(MiuraInterfaceListener.STATE_CONNECTED);
                    continue;
                }
            }
            final String command = name;
            main.post(new Runnable() {
                public void run() {
                    if (fromReader) onReaderMessage(hex.substring(0, Math.max(0, hex.length() - 4)), frameHex);
                    else onReply(command, hex);
                }
            });
        }
    }

    /** Card status (inserted, readable chip, swiped) or a tapped card's data, sent by the reader. */
    private void onReaderMessage(String hex, String frameHex) {
        if (!hex.startsWith("E1")) return;
        HashMap<String, String> tags = parse(hex);
        if ("07".equals(tags.get("9F39"))) {
            goOnline(hex, tags, "emv_contactless");
            return;
        }
        String status = tags.get("48");
        if (status == null) return;
        int flags = Integer.parseInt(status.substring(0, 2), 16);
        if ((flags & 0x04) != 0) {
            callback.onReceiveMagSwipeResponse(Helper.encMagSwipeDataParser(frameHex));
        } else if ((flags & 0x01) != 0) {
            callback.onReceiveMiuraStatus((flags & 0x02) != 0 ? MiuraInterfaceListener.STATE_READY
                    : MiuraInterfaceListener.STATE_FALLBACK_ALLOWED);
        }
    }

    private void onReply(String name, String hex) {
        if (name == null || hex.length() < 4) return;
        String sw = hex.substring(hex.length() - 4);
        String data = hex.substring(0, hex.length() - 4);
        HashMap<String, String> tags = parse(data);
        if (name.equals("abort") || name.equals("display")) {
            return;
        } else if (sw.startsWith("9F")) {
            callback.onReceiveMiuraStatus(Integer.parseInt(sw.substring(2), 16));
        } else if (sw.equals("9001")) {
            callback.onReceiveSelectAIDs(Helper.multiAIDParser(data));
        } else if (name.equals("start")) {
            if (data.isEmpty()) return; // waiting for a tap: the card comes as a reader message
            VelsafenData.getInstance().emvTags = tags;   // the card's tags, which a rate inquiry sends
            if ("07".equals(tags.get("9F39"))) goOnline(data, tags, "emv_contactless");
            else callback.onReceiveTRMResponse(cardData(tags));
        } else if (name.equals("amount")) {
            goOnline(data, tags, null);
        } else if (name.equals("online")) {
            HashMap<String, String> result = cardResult(tags);
            putNamed(result, tags, "9F26", "TC", "95", "TVR", "9B", "TSI", "9F27", "ARQC");
            callback.onReceiveResponseReader(result);
        } else if (name.equals("pin")) {
            HashMap<String, String> pin = new HashMap<String, String>();
            putNamed(pin, tags, "DFAE04", "pin_cipher_text", "DFAE05", "pin_ksn");
            if (requireSignature != null) pin.put("requireSignature", requireSignature);
            callback.onReceivePinBlockResponse(pin);
        }
    }

    /** Children of template E1; empty when the data holds none. */
    private static HashMap<String, String> parse(String hex) {
        try {
            return TLVParser.Parse(Helper.hexStringToByteArray(hex));
        } catch (Exception e) {
            return new HashMap<String, String>();
        }
    }

    private static HashMap<String, String> cardData(HashMap<String, String> tags) {
        HashMap<String, String> map = new HashMap<String, String>();
        putNamed(map, tags, "DFAE02", "cipher_text", "DFAE03", "ksn", "DFAE04", "pin_cipher_text", "DFAE05", "pin_ksn");
        if (tags.containsKey("5F20")) map.put("cc_name", Helper.hexToAscii(tags.get("5F20")).trim());
        if (tags.containsKey("50")) map.put("application_label", Helper.hexToAscii(tags.get("50")));
        return map;
    }

    /** The card asks for the issuer; a cardholder signature is needed when its CVM result says so. */
    private void goOnline(String data, HashMap<String, String> tags, String mode) {
        HashMap<String, String> map = cardData(tags);
        if (mode != null) map.put("mode", mode);
        if (signatureNeeded(tags)) map.put("requireSignature", "1");
        callback.onReceiveRequestGoOnline(map, data);
    }

    /** ED entries of the reset reply: the first names the hardware, then the MPI and the OS. */
    private void readVersions(String data) {
        byte[] bytes = Helper.hexStringToByteArray(data);
        int offset = 0;
        try {
            while (offset < bytes.length) {
                StateObject used = new StateObject();
                TagValuePair entry = TLVParser.Parse(bytes, offset, bytes.length - offset, used);
                offset += used.consumed;
                if (entry == null) break;
                HashMap<String, String> e = entry.ToHashMap();
                String name = Helper.hexToAscii(e.get("DF0D"));
                String version = Helper.hexToAscii(e.get("DF7F"));
                if (name.contains("MPI")) FIRMWARE_VERSION = new String[] { name, version };
                else if (name.contains("OS")) OS_VERSION = new String[] { name, version };
                else SERIES = name.contains("M010") ? MIURA_TYPE.M010 : MIURA_TYPE.M000;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void transaction(String name, String ins, String p1, String template) {
        String body = template.isEmpty() ? "" : tlv("E0", template);
        send(name, "DE" + ins + p1 + "00" + (body.isEmpty() ? "" : Helper.Byte2HexString((byte) (body.length() / 2)) + body));
    }

    public void writeDisplayText(String text) {
        String hex = Helper.Bytes2HexString(text.getBytes());
        send("display", "D2010000" + Helper.Byte2HexString((byte) (hex.length() / 2)) + hex);
    }

    public void displayIdleScreen() {
        send("display", "D2010000");
    }

    public void cancelTransaction() {
        abort("D0FF0000");
    }

    /**
     * Starts the card's transaction. currency is the alphabetic code of the sale; the reader is
     * told only the amounts, the currency and whether it is a refund. waitForTap lets the reader
     * wait for a contactless card instead of using the one in the slot.
     */
    public void startTransaction(String amount, String otherAmount, String currencyCode, String currency,
                                 boolean dcc, boolean bankAccount, String title, boolean waitForTap) {
        transaction("start", "D1", waitForTap ? "01" : "00", startTemplate(title, amount, otherAmount, currency));
    }

    public void selectAIDItem(String aid) {
        send("start", "DED20000" + Helper.Byte2HexString((byte) (aid.length() / 2 + 3)) + tlv("9F06", aid));
    }

    /** The final amount (converted when the cardholder chose their own currency) and its currency. */
    public void continueTransactionAdjusted(String amount, String otherAmount, String unused, String currency) {
        transaction("amount", "D3", "00", tlv("9F02", amount(amount)) + tlv("9F03", amount(otherAmount))
                + tlv("5F2A", currency(currency)));
    }

    /** The issuer's answer: response code (8A), authentication data (91) and scripts, TLV as sent. */
    public void continueTransaction(String ARC, String IAD, String IS) {
        String template = issuerTemplate(ARC, IAD, IS);
        transaction("online", "D4", "00", template.isEmpty() ? tlv("8A", "") : template);
    }

    public void requestPinBlock(HashMap<String, String> request) {
        requireSignature = request.get("requireSignature");
        transaction("pin", "D5", "00", tlv("9F02", amount(request.get("amount")))
                + tlv("5F2A", currency(request.get("currency_code"))));
    }

    public void initP2PE() {
        write(APDU.generateCommand(Helper.hexStringToByteArray("EEE00000")));
    }

    public void hardreset() {
        write(APDU.generateCommand(Helper.hexStringToByteArray("D0000100")));
    }

    /** Connects to the same reader again after the given time (it restarts after an update). */
    public void startConnectionTimer(int ms) {
        new Timer(true).schedule(new TimerTask() {
            public void run() {
                if (device != null) connect(device);
            }
        }, ms);
    }
}
