package com.bbpos.emvswipe;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Stand-in for the BBPOS audio-jack EMV/swipe reader and its SDK (outside library and device): only
 * the members the code calls. A run or test puts the card in {@link #swipe} (tracks 1 and 2) or
 * {@link #chip} (the TLV, hex, the chip gives online); checkCard finds it. The reader adds its KSN
 * (C0) and the card data (C2, not encrypted) to the chip's TLV, and the card approves when the
 * issuer's 8A is "00". Every answer reaches the listener later, on the main looper.
 */
public class EmvSwipeController {

    public enum TransactionType { GOODS, REFUND, CASHBACK }
    public enum CheckCardMode { SWIPE_OR_INSERT }
    public enum CheckCardResult { NONE, ICC, NOT_ICC, MCR, TRACK2_ONLY }
    public enum EmvOption { START_WITH_FORCE_ONLINE }
    public enum TransactionResult { APPROVED, DECLINED, NOT_ICC, NO_EMV_APPS, CARD_BLOCKED }
    public enum TerminalSettingStatus { SUCCESS, TAG_NOT_FOUND }
    public enum Error { COMM_ERROR, INPUT_INVALID }
    public enum AutoConfigError { PHONE_NOT_SUPPORTED }
    public enum BatteryStatus { LOW }
    public enum DisplayText { PLEASE_WAIT }
    public enum StartEmvResult { SUCCESS }

    /** Tracks 1 and 2 of the card swiped at the next checkCard, or null. */
    public static String[] swipe;
    /** TLV (hex) of the inserted chip card, "" for a chip that cannot be read, or null. */
    public static String chip;
    /** False when no reader is in the audio jack. */
    public static boolean plugged = true;
    public static String firmwareVersion = "2.0";

    private static final String KSN = "FFFF9876543210E00001";
    private static EmvSwipeController instance;
    private EmvSwipeControllerListener listener;
    private final Hashtable<String, String> terminalSettings = new Hashtable<String, String>();
    private boolean listening;

    public static EmvSwipeController getInstance(Context context, EmvSwipeControllerListener listener) {
        if (instance == null) instance = new EmvSwipeController();
        instance.listener = listener;
        return instance;
    }

    private void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void startAudio() {
        listening = true;
        post(new Runnable() { public void run() {
            if (plugged) listener.onDevicePlugged(); else listener.onNoDeviceDetected();
        }});
    }

    public void stopAudio() {
        listening = false;
    }

    public void setDetectDeviceChange(boolean detect) {
    }

    public void setAutoConfig(String settings) {
    }

    public void startAutoConfig() {
        post(new Runnable() { public void run() {
            listener.onAutoConfigProgressUpdate(100);
            listener.onAutoConfigCompleted(true, "");
        }});
    }

    public void cancelAutoConfig() {
    }

    public void getDeviceInfo() {
        post(new Runnable() { public void run() {
            Hashtable<String, String> info = new Hashtable<String, String>();
            info.put("firmwareVersion", firmwareVersion);
            info.put("batteryPercentage", "100");
            listener.onReturnDeviceInfo(info);
        }});
    }

    public void getKsn() {
        post(new Runnable() { public void run() {
            Hashtable<String, String> ksn = new Hashtable<String, String>();
            ksn.put("pinKsn", KSN);
            ksn.put("trackKsn", KSN);
            listener.onReturnKsn(ksn);
        }});
    }

    /** Swiped tracks win over an inserted chip; with neither the read times out (NONE). */
    public void checkCard() {
        final String[] tracks = swipe;
        final String card = chip;
        post(new Runnable() { public void run() {
            if (!plugged || !listening) {
                listener.onError(Error.COMM_ERROR, "no reader");
            } else if (tracks != null) {
                listener.onReturnCheckCardResult(CheckCardResult.MCR, decode(tracks));
            } else if (card != null) {
                listener.onReturnCheckCardResult(card.isEmpty() ? CheckCardResult.NOT_ICC : CheckCardResult.ICC, null);
            } else {
                listener.onReturnCheckCardResult(CheckCardResult.NONE, null);
            }
        }});
    }

    /** Track 2 is PAN=YYMM + service code...; the name is track 1's second field. */
    private static Hashtable<String, String> decode(String[] tracks) {
        String[] t2 = tracks[1].replaceAll("[;?]", "").split("=");
        String pan = t2[0];
        Hashtable<String, String> data = new Hashtable<String, String>();
        data.put("formatID", "38");
        data.put("maskedPAN", pan.substring(0, 6) + pan.substring(6, pan.length() - 4).replaceAll(".", "X") + pan.substring(pan.length() - 4));
        data.put("expiryDate", t2[1].substring(0, 4));
        data.put("serviceCode", t2[1].substring(4, 7));
        data.put("cardholderName", tracks[0].split("\\^")[1].trim());
        data.put("ksn", KSN);
        data.put("encTrack1", hex(tracks[0]));
        data.put("encTrack2", hex(tracks[1]));
        data.put("encTrack3", "");
        return data;
    }

    static String hex(String s) {
        StringBuilder b = new StringBuilder();
        for (byte c : s.getBytes()) b.append(String.format("%02X", c & 0xff));
        return b.toString();
    }

    static String tlv(String tag, String value) {
        int n = value.length() / 2;
        String len = n < 128 ? String.format("%02X", n) : n < 256 ? String.format("81%02X", n) : String.format("82%04X", n);
        return tag + len + value;
    }

    public void cancelCheckCard() {
        post(new Runnable() { public void run() {
            listener.onReturnCancelCheckCardResult(true);
        }});
    }

    public void startEmv(Hashtable<String, Object> config) {
        final String card = chip;
        post(new Runnable() { public void run() {
            if (card == null || card.isEmpty()) listener.onReturnTransactionResult(TransactionResult.NOT_ICC);
            else listener.onRequestSetAmount();
        }});
    }

    public void sendTerminalTime(String time) {
    }

    public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType type) {
        post(new Runnable() { public void run() {
            listener.onRequestFinalConfirm();
        }});
    }

    public void selectApplication(int index) {
    }

    /** Confirmed: the card asks to go online with its TLV, the KSN and the card data. */
    public void sendFinalConfirmResult(final boolean confirmed) {
        final String card = chip;
        post(new Runnable() { public void run() {
            if (!confirmed || card == null) listener.onReturnTransactionResult(TransactionResult.DECLINED);
            else listener.onRequestOnlineProcess(card + tlv("C0", KSN) + tlv("C2", card));
        }});
    }

    public void sendPinEntryResult(String pinBlock) {
    }

    public void bypassPinEntry() {
    }

    public void cancelPinEntry() {
    }

    public void sendServerConnectivity(boolean connected) {
    }

    /** The issuer's result starts with 8A: "00" (3030) approves, anything else declines. */
    public void sendOnlineProcessResult(final String tlv) {
        final String card = chip;
        post(new Runnable() { public void run() {
            boolean approved = tlv.startsWith("8A023030");
            listener.onReturnBatchData(card + tlv + tlv("9F27", approved ? "40" : "00"));
            listener.onReturnTransactionResult(approved ? TransactionResult.APPROVED : TransactionResult.DECLINED);
        }});
    }

    public void resetEmvSwipeController() {
    }

    /** Level-one EMV: the chip is powered, but this stand-in runs no card APDUs. */
    public void powerOnIcc() {
        final String card = chip;
        post(new Runnable() { public void run() {
            listener.onReturnPowerOnIccResult(card != null && !card.isEmpty(), KSN, "3B00", 2);
        }});
    }

    public void powerOffIcc() {
        post(new Runnable() { public void run() {
            listener.onReturnPowerOffIccResult(true);
        }});
    }

    public void sendApduWithPkcs7Padding(String apdu) {
        post(new Runnable() { public void run() {
            listener.onReturnApduResultWithPkcs7Padding(false, "");
        }});
    }

    public void readTerminalSetting(final String tag) {
        post(new Runnable() { public void run() {
            String value = terminalSettings.get(tag);
            if (value == null) listener.onReturnReadTerminalSettingResult(TerminalSettingStatus.TAG_NOT_FOUND, "");
            else listener.onReturnReadTerminalSettingResult(TerminalSettingStatus.SUCCESS, value);
        }});
    }

    /** The setting is the tag (4 hex digits), a length (2) and the value. */
    public void updateTerminalSetting(String setting) {
        terminalSettings.put(setting.substring(0, 4), setting.substring(6));
        post(new Runnable() { public void run() {
            listener.onReturnUpdateTerminalSettingResult(TerminalSettingStatus.SUCCESS);
        }});
    }

    public interface EmvSwipeControllerListener {
        void onBatteryLow(BatteryStatus batteryStatus);
        void onBatchDataDetected();
        void onDeviceHere(boolean here);
        void onDevicePlugged();
        void onDeviceUnplugged();
        void onError(Error error, String message);
        void onNoDeviceDetected();
        void onOnlineProcessDataDetected();
        void onPowerDown();
        void onReturnApduResult(boolean success, String apdu, int length);
        void onReturnCheckCardResult(CheckCardResult result, Hashtable<String, String> decodeData);
        void onRequestSelectApplication(ArrayList<String> appList);
        void onRequestTerminalTime();
        void onRequestSetAmount();
        void onRequestFinalConfirm();
        void onRequestPinEntry();
        void onRequestCheckServerConnectivity();
        void onRequestOnlineProcess(String tlv);
        void onReturnBatchData(String tlv);
        void onReturnTransactionLog(String tlv);
        void onReturnTransactionResult(TransactionResult result, Hashtable<String, String> data);
        void onReturnTransactionResult(TransactionResult result);
        void onReturnDeviceInfo(Hashtable<String, String> info);
        void onReturnKsn(Hashtable<String, String> ksn);
        void onReturnPowerOnIccResult(boolean success, String ksn, String atr, int atrLength);
        void onAutoConfigCompleted(boolean isDefaultSettings, String settings);
        void onAutoConfigError(AutoConfigError error);
        void onAutoConfigProgressUpdate(double percentage);
        void onReturnReadTerminalSettingResult(TerminalSettingStatus status, String value);
        void onReturnUpdateTerminalSettingResult(TerminalSettingStatus status);
        void onReversalDataDetected();
        void onReturnReversalData(String tlv);
        void onReturnEmvLoadLog(String[] log);
        void onReturnEmvReport(String report);
        void onReturnEmvReportList(Hashtable<String, String> reports);
        void onReturnEmvTransactionLog(String[] log);
        void onRequestClearDisplay();
        void onRequestVerifyID(String id);
        void onRequestReferProcess(String pan);
        void onReturnApduResultWithPkcs7Padding(boolean success, String apdu);
        void onReturnCAPKList(List<CAPK> list);
        void onReturnCAPKDetail(CAPK capk);
        void onReturnCAPKLocation(String location);
        void onReturnUpdateCAPKResult(boolean success);
        void onReturnEmvCardBalance(boolean success, String balance);
        void onReturnEmvCardDataResult(boolean success, String tlv);
        void onReturnEmvCardNumber(String pan);
        void onRequestDisplayText(DisplayText text);
        void onRequestAdviceProcess(String tlv);
        void onReturnCancelCheckCardResult(boolean success);
        void onReturnNfcDataExchangeResult(boolean success, Hashtable<String, String> data);
        void onReturnNfcDetectCardResult(Hashtable<String, Object> data);
        void onReturnPowerOffIccResult(boolean success);
        void onReturnStartEmvResult(StartEmvResult result, String ksn);
        void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> data);
        void onReturnViposExchangeApduResult(String apdu);
        void onUsbDisconnected();
        void onUsbConnected();
        void onWaitingForCard(CheckCardMode mode);
        void onReturnEncryptDataResult(boolean success, Hashtable<String, String> data);
        void onReturnEncryptPinResult(Hashtable<String, String> data);
    }
}
