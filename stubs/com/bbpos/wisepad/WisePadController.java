package com.bbpos.wisepad;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Stand-in for the BBPOS WisePad 2 / 2 Plus Bluetooth reader with its receipt printer, and its SDK
 * (outside library and device): only the members the code calls. connect() succeeds with any
 * device. A run or test puts the card in {@link #swipe} (tracks 1 and 2) or {@link #chip} (the
 * TLV, hex, the chip gives online; a tap gives the same card with 9F39 = 07); the reader adds its
 * KSN (C0) and the card data (C2, not encrypted), and the card approves when the issuer's 8A is
 * "00". The PIN pad answers with {@link #pin}. Printed data is kept in {@link #printed}. Every
 * answer reaches the listener later, on the main looper.
 */
public class WisePadController {

    public enum CheckCardMode { SWIPE_OR_INSERT, TAP, INSERT, SWIPE }
    public enum CheckCardResult { NONE, TAP_CARD_DETECTED, ICC, NOT_ICC, BAD_SWIPE, MCR, TRACK2_ONLY, MAG_HEAD_FAIL, NO_RESPONSE, USE_ICC_CARD, KEY_ERROR }
    public enum TransactionResult { APPROVED, DECLINED, NOT_ICC, NO_EMV_APPS, CARD_BLOCKED }
    public enum TransactionType { GOODS, REFUND, CASHBACK }
    public enum CurrencyCharacter { DOLLAR }
    public enum PrintResult { SUCCESS, NO_PAPER_OR_COVER_OPENED }
    public enum DisplayText { PLEASE_WAIT }
    public enum PinEntrySource { KEYPAD }
    public enum Error { COMM_ERROR }
    public enum SessionError { FIRMWARE_NOT_SUPPORTED }
    public enum PhoneEntryResult { ENTERED }
    public enum BatteryStatus { LOW }
    public enum PinEntryResult { ENTERED, CANCEL }
    public enum StartEmvResult { SUCCESS }
    public enum TerminalSettingStatus { SUCCESS }

    /** Tracks 1 and 2 of the card swiped at the next checkCard, or null. */
    public static String[] swipe;
    /** TLV (hex) of the inserted or tapped chip card, "" for a chip that cannot be read, or null. */
    public static String chip;
    /** PIN the cardholder keys in, or null to cancel the entry. */
    public static String pin = "1234";
    /** Print data the printer received, one entry per copy. */
    public static final List<byte[]> printed = new ArrayList<byte[]>();

    private static final String KSN = "FFFF9876543210E00002";
    private static WisePadController instance;
    private WisePadControllerListener listener;
    private boolean connected;
    private CheckCardMode emvMode;

    public static WisePadController getInstance(Context context, WisePadControllerListener listener) {
        if (instance == null) instance = new WisePadController();
        instance.listener = listener;
        return instance;
    }

    private void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Raster image command (GS v 0): one bit a dot, set where the pixel is darker than threshold. */
    public static byte[] getImageCommand(Bitmap image, int threshold) {
        int w = image.getWidth(), h = image.getHeight(), rowBytes = (w + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1D); out.write(0x76); out.write(0x30); out.write(0);
        out.write(rowBytes & 0xff); out.write(rowBytes >> 8); out.write(h & 0xff); out.write(h >> 8);
        for (int y = 0; y < h; y++) {
            for (int x0 = 0; x0 < w; x0 += 8) {
                int b = 0;
                for (int x = x0; x < x0 + 8 && x < w; x++) {
                    int p = image.getPixel(x, y);
                    int grey = (Color.red(p) * 30 + Color.green(p) * 59 + Color.blue(p) * 11) / 100;
                    if (Color.alpha(p) > 127 && grey < threshold) b |= 0x80 >> (x - x0);
                }
                out.write(b);
            }
        }
        return out.toByteArray();
    }

    public void connect(final BluetoothDevice device) {
        connected = true;
        post(new Runnable() { public void run() { listener.onConnected(device); } });
    }

    public void disconnect() {
        connected = false;
        post(new Runnable() { public void run() { listener.onDisconnected(); } });
    }

    public boolean isDevicePresent() {
        return connected;
    }

    public void checkCard() {
        checkCard(new Hashtable<String, Object>());
    }

    /** Swiped tracks win over a chip; with neither the read times out (NONE). */
    public void checkCard(Hashtable<String, Object> data) {
        final boolean tap = data.get("checkCardMode") == CheckCardMode.TAP;
        final String[] tracks = swipe;
        final String card = chip;
        post(new Runnable() { public void run() {
            if (tracks != null && !tap) {
                listener.onReturnCheckCardResult(CheckCardResult.MCR, decode(tracks));
            } else if (card != null) {
                listener.onReturnCheckCardResult(card.isEmpty() ? CheckCardResult.NOT_ICC
                        : tap ? CheckCardResult.TAP_CARD_DETECTED : CheckCardResult.ICC, null);
            } else {
                listener.onReturnCheckCardResult(CheckCardResult.NONE, null);
            }
        }});
    }

    private static Hashtable<String, String> decode(String[] tracks) {
        String[] t2 = tracks[1].replaceAll("[;?]", "").split("=");
        String pan = t2[0];
        Hashtable<String, String> data = new Hashtable<String, String>();
        data.put("maskedPAN", pan.substring(0, 6) + pan.substring(6, pan.length() - 4).replaceAll(".", "X") + pan.substring(pan.length() - 4));
        data.put("expiryDate", t2[1].substring(0, 4));
        data.put("serviceCode", t2[1].substring(4, 7));
        data.put("cardholderName", tracks[0].split("\\^")[1].trim());
        data.put("encTrack2", hex(tracks[1]));
        data.put("ksn", KSN);
        return data;
    }

    private static String hex(String s) {
        StringBuilder b = new StringBuilder();
        for (byte c : s.getBytes()) b.append(String.format("%02X", c & 0xff));
        return b.toString();
    }

    private static String tlv(String tag, String value) {
        int n = value.length() / 2;
        String len = n < 128 ? String.format("%02X", n) : n < 256 ? String.format("81%02X", n) : String.format("82%04X", n);
        return tag + len + value;
    }

    public void cancelCheckCard() {
        post(new Runnable() { public void run() { listener.onReturnCancelCheckCardResult(true); } });
    }

    public void startEmv(Hashtable<String, Object> data) {
        emvMode = (CheckCardMode) data.get("checkCardMode");
        final String card = chip;
        post(new Runnable() { public void run() {
            if (card == null || card.isEmpty()) listener.onReturnTransactionResult(TransactionResult.NOT_ICC, new Hashtable<String, String>());
            else listener.onRequestSetAmount();
        }});
    }

    public void setAmount(String amount, String cashback, String currency, TransactionType type, CurrencyCharacter[] symbol) {
        post(new Runnable() { public void run() { listener.onRequestFinalConfirm(); } });
    }

    public void selectApplication(int index) {
    }

    public void sendTerminalTime(String time) {
    }

    public void sendServerConnectivity(boolean connected) {
    }

    /** Confirmed: the card asks to go online with its TLV, the KSN and the card data. */
    public void sendFinalConfirmResult(final boolean confirmed) {
        final String card = chip;
        final String entry = emvMode == CheckCardMode.TAP ? "9F390107" : "9F390105";
        post(new Runnable() { public void run() {
            if (!confirmed || card == null) listener.onReturnTransactionResult(TransactionResult.DECLINED, new Hashtable<String, String>());
            else listener.onRequestOnlineProcess(card + entry + tlv("C0", KSN) + tlv("C2", card));
        }});
    }

    /** The issuer's result starts with 8A: "00" (3030) approves, anything else declines. */
    public void sendOnlineProcessResult(final String tlv) {
        final String card = chip;
        post(new Runnable() { public void run() {
            boolean approved = tlv.startsWith("8A023030");
            listener.onReturnBatchData(card + tlv + tlv("9F27", approved ? "40" : "00"));
            listener.onReturnTransactionResult(approved ? TransactionResult.APPROVED : TransactionResult.DECLINED, new Hashtable<String, String>());
        }});
    }

    /** The PIN block is ISO format 1 (not encrypted): 1, the length, the digits, padding F. */
    public void startPinEntry(Hashtable<String, Object> data) {
        final String digits = pin;
        post(new Runnable() { public void run() {
            Hashtable<String, String> result = new Hashtable<String, String>();
            if (digits == null) {
                listener.onReturnPinEntryResult(PinEntryResult.CANCEL, result);
                return;
            }
            result.put("epb", String.format("1%X%s", digits.length(), digits) + "FFFFFFFFFFFFFFFF".substring(digits.length() + 2));
            result.put("ksn", KSN);
            listener.onReturnPinEntryResult(PinEntryResult.ENTERED, result);
        }});
    }

    public void getDeviceInfo() {
        post(new Runnable() { public void run() {
            Hashtable<String, String> info = new Hashtable<String, String>();
            info.put("trackKsn", KSN);
            listener.onReturnDeviceInfo(info);
        }});
    }

    public void startPrinting(int numOfData, int timeout) {
        post(new Runnable() { public void run() { listener.onRequestPrintData(0, false); } });
    }

    public void sendPrintData(byte[] data) {
        printed.add(data);
        post(new Runnable() { public void run() {
            listener.onPrintDataEnd();
            listener.onReturnPrintResult(PrintResult.SUCCESS);
            listener.onWaitingReprintOrPrintNext();
        }});
    }

    public interface WisePadControllerListener {
        void onWaitingReprintOrPrintNext();
        void onRequestPrintData(int index, boolean isReprint);
        void onRequestFinalConfirm();
        void onRequestDisplayText(DisplayText text);
        void onRequestClearDisplay();
        void onRequestTerminalTime();
        void onRequestCheckServerConnectivity();
        void onRequestOnlineProcess(String tlv);
        void onRequestAdviceProcess(String tlv);
        void onRequestPinEntry(PinEntrySource source);
        void onReturnTransactionResult(TransactionResult result);
        void onReturnBatchData(String tlv);
        void onReturnTransactionResult(TransactionResult result, Hashtable<String, String> data);
        void onError(Error error, String message);
        void onDevicePlugged();
        void onDeviceUnplugged();
        void onWaitingForCard(CheckCardMode mode);
        void onConnected(BluetoothDevice device);
        void onDisconnected();
        void onReturnCheckCardResult(CheckCardResult result, Hashtable<String, String> data);
        void onReturnCancelCheckCardResult(boolean success);
        void onReturnDeviceInfo(Hashtable<String, String> info);
        void onReturnDisableInputAmountResult(boolean success);
        void onReturnEnableInputAmountResult(boolean success);
        void onReturnScanResults(List<BluetoothDevice> devices);
        void onScanTimeout();
        void onAudioDeviceNotFound();
        void onSessionInitialized();
        void onSessionError(SessionError error, String message);
        void onReturnCAPKLocation(String location);
        void onReturnCAPKList(List<CAPK> list);
        void onReturnCAPKDetail(CAPK capk);
        void onReturnUpdateCAPKResult(boolean success);
        void onReturnMagStripeCardNumber(CheckCardResult result, String pan);
        void onReturnEmvCardNumber(String pan);
        void onReturnAmount(Hashtable<String, String> data);
        void onRequestSelectApplication(ArrayList<String> appList);
        void onRequestSetAmount();
        void onRequestVerifyID(String id);
        void onReturnPhoneNumber(PhoneEntryResult result, String number);
        void onPrintDataCancelled();
        void onPrintDataEnd();
        void onReturnPrintResult(PrintResult result);
        void onReturnEmvLoadLog(String[] log);
        void onReturnReadGprsSettingsResult(boolean success, Hashtable<String, Object> data);
        void onReturnUpdateGprsSettingsResult(boolean success, Hashtable<String, TerminalSettingStatus> data);
        void onReturnAmountConfirmResult(boolean confirmed);
        void onReturnApduResultWithPkcs7Padding(boolean success, String apdu);
        void onBatteryLow(BatteryStatus status);
        void onReturnTransactionLog(String tlv);
        void onReturnEmvTransactionLog(String[] log);
        void onReturnViposExchangeApduResult(String apdu);
        void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> data);
        void onReturnApduResult(boolean success, String apdu, int length);
        void onReturnPowerOnIccResult(boolean success, String ksn, String atr, int atrLength);
        void onReturnPowerOffIccResult(boolean success);
        void onReturnUpdateTerminalSettingResult(TerminalSettingStatus status);
        void onReturnReadTerminalSettingResult(TerminalSettingStatus status, String value);
        void onReturnReadWiFiSettingsResult(boolean success, Hashtable<String, Object> data);
        void onReturnUpdateWiFiSettingsResult(boolean success, Hashtable<String, TerminalSettingStatus> data);
        void onReturnPanConfirmResult(boolean confirmed);
        void onRequestPanConfirm();
        void onReturnReversalData(String tlv);
        void onReturnEmvCardDataResult(boolean success, String tlv);
        void onRequestReferProcess(String pan);
        void onReturnEncryptPinResult(Hashtable<String, String> data);
        void onReturnEncryptDataResult(boolean success, Hashtable<String, String> data);
        void onReturnInjectSessionKeyResult(boolean success, Hashtable<String, String> data);
        void onReturnPinEntryResult(PinEntryResult result, Hashtable<String, String> data);
        void onReturnEmvCardBalance(boolean success, String balance);
        void onRequestInsertCard();
        void onScanStopped();
        void onReturnStartEmvResult(StartEmvResult result, String ksn);
        void onReturnEmvReport(String report);
        void onReturnEmvReportList(Hashtable<String, String> reports);
    }
}
