/*
 * Connects a Bluetooth card reader, driven through WisePadController, to the app's
 * WisepadInterfaceListener and to the SDK's printer interface. A caller sets a listener, connects,
 * and then calls startTransaction. The reader then calls back into this object for the amount, the
 * card result, the EMV steps, online processing and the final result. Each callback either answers
 * the controller directly or passes a key/value map to the listener. Fields shared by these
 * callbacks (amounts, command, card mode, pending batch data, the interface-switch flag) carry one
 * transaction from start to result. Printing is a separate flow that starts in
 * startPrintingWithListener and alternates between two print copies.
 */
package com.velsafen.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bbpos.wisepad.CAPK;
import com.bbpos.wisepad.WisePadController;
import com.velsafen.sdk.print.VelsafenPrinter;
import com.velsafen.sdk.print.VelsafenPrinterDevice;
import com.velsafen.sdk.print.VelsafenPrinterListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the controller's callback target and as a printer device, so most of the interface
 * methods are empty. Only the callbacks with bodies take part in the transaction or print flow.
 */
public class ReaderWisepad2 implements WisePadController.WisePadControllerListener, VelsafenPrinterDevice {

    /**
     * Set once from the device name in the constructor. It stays null when the name contains
     * neither pattern, and then connect skips both support-list checks.
     */
    public TYPE SERIES;
    public enum TYPE {
        WISEPAD2,
        WISEPAD2_PLUS
    }

    // component
    private WisePadController mWisePadController;
    /**
     * Kept only so it can be handed to WisePadController.getInstance.
     */
    private Context mContext;
    /**
     * Used by almost every callback without a null check, so setListener must be called before
     * connect or any transaction call.
     */
    private WisepadInterfaceListener mInterfaceListener;

    // internal variables
    private HashMap<String, String> paymentData;
    /**
     * Transaction mode string; onRequestSetAmount compares it with "refund" and throws if
     * startTransaction never set it.
     */
    private String command;
    /**
     * Reset to none in startTransaction; any other value makes onReturnTransactionResult report
     * this error instead of the response map.
     */
    private WisepadInterfaceListener.ErrorStatus mCurrentErrorStatus;
    /**
     * Interface used for the current card. startEmv sends it to the reader, and
     * onRequestOnlineProcess adds a contactless mode key only when it is TAP.
     */
    private WisePadController.CheckCardMode mMode;
    /**
     * Raw batch TLV hex saved by onReturnBatchData and used up by the next
     * onReturnTransactionResult.
     */
    private String onReturnBatchData;
    /**
     * True only between startContactless and the cancel confirmation that restarts EMV in tap
     * mode.
     */
    private boolean mSwitchInterface;
    /**
     * Print copy index, always 0 or 1: the next getPrintData index, and whether a second copy is
     * still to print.
     */
    private int printIterator = 0;
    /**
     * Set by startPrintingWithListener; supplies print data and receives the print status.
     */
    private VelsafenPrinterListener _printerListener;


    public ReaderWisepad2(Context context, String name) {
        mContext = context;
        // Registers this object as the controller's listener, so every reader event below arrives
        // through these overrides.
        mWisePadController = WisePadController.getInstance(mContext, this);
        paymentData = new HashMap<>();

        initialize(name);
    }

    private void initialize(String name)
    {
        setSeries(name);
    }

    private void setSeries(String name)
    {
        // Plain substring match. "WPP2" does not contain "WP2", so the two branches cannot both
        // match.
        if (name.contains("WP2"))
        {
            //standard
            SERIES = TYPE.WISEPAD2;
        }
        else if (name.contains("WPP2"))
        {
            //plus
            SERIES = TYPE.WISEPAD2_PLUS;
        }
    }

    public void setListener(WisepadInterfaceListener listener)
    {
        mInterfaceListener = listener;
    }

    /**
     * Returns without connecting when the model's key is missing from
     * GlobalVariable.readerSupportList. A connection result arrives later in onConnected.
     */
    public void connect(BluetoothDevice device)
    {
        if (SERIES == TYPE.WISEPAD2 && !GlobalVariable.readerSupportList.contains("wisepad_2")) return;
        if (SERIES == TYPE.WISEPAD2_PLUS && !GlobalVariable.readerSupportList.contains("wisepad_2_plus")) return;
        mWisePadController.connect(device);
    }

    public void stop()
    {
        mWisePadController.disconnect();
    }

    public boolean isConnected()
    {
        // Reports the controller's device-present state, which getDeviceStatus also uses for the
        // printer status.
        return mWisePadController.isDevicePresent();
    }

    /** Check Card
     *  swipe_insert
     *  contactless
     */
    public void checkCard(WisepadInterfaceListener.TranxMode mode)
    {
        // Options passed to the controller. A mode matching neither case leaves it empty and mMode
        // unchanged.
        Hashtable<String, Object> data = new Hashtable<>();

        switch (mode)
        {
            case contactless:
            {
                data.put("checkCardMode", WisePadController.CheckCardMode.TAP);
                // Remembered so a later startEmv or onRequestOnlineProcess uses the same
                // interface.
                mMode = WisePadController.CheckCardMode.TAP;
                break;
            }

            case swipe_insert:
            {
                data.put("checkCardMode", WisePadController.CheckCardMode.SWIPE_OR_INSERT);
                mMode = WisePadController.CheckCardMode.SWIPE_OR_INSERT;
                break;
            }
        }

        mWisePadController.checkCard(data);
    }

    public void cancelTransaction()
    {
        mWisePadController.cancelCheckCard();
    }

    /**
     * Amounts and currency arrive as strings in cents and are stored, not sent, because the reader
     * requests them later through onRequestSetAmount.
     */
    public void startTransaction(String amount, String cashback, String currency, String mode)
    {
        paymentData.clear();
        paymentData.put("amount_in_cent", amount);
        paymentData.put("cashback_in_cent", cashback);
        paymentData.put("currency_code", currency);

        command = mode;
        // Cleared so a cancel during this transaction reports cancel unless startContactless sets
        // it again.
        mSwitchInterface = false;
        mCurrentErrorStatus = WisepadInterfaceListener.ErrorStatus.none;

        //default interface will be SWIPER|INSERT_CARD since the mode will be changed later
        mMode = WisePadController.CheckCardMode.SWIPE_OR_INSERT;

        // Starts card detection with no options; the outcome comes back in
        // onReturnCheckCardResult, which may replace mMode.
        mWisePadController.checkCard();
    }

    /** Start CONTACTLESS
     *  Cancels the current card check; EMV restarts in tap mode once the cancel is confirmed */
    public void startContactless()
    {
        // Must be set before cancelling, because onReturnCancelCheckCardResult reads it to decide
        // between restarting in tap mode and reporting a cancel.
        mSwitchInterface = true;
        mWisePadController.cancelCheckCard();
    }

    public void startEmv()
    {
        Hashtable<String, Object> data = new Hashtable<>();
        // Twelve digits, two each for year, month, day, hour, minute and second, from the device's
        // current local time. Locale.US keeps the digits ASCII.
        String terminalTime = new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(Calendar.getInstance().getTime());

        data.put("terminalTime", terminalTime);
        // Uses whatever interface mMode holds at this moment, so callers that change the mode set
        // mMode first, as the ICC and cancel paths do.
        data.put("checkCardMode", mMode);

        mWisePadController.startEmv(data);
    }

    public void continueTransaction(String TLV_DF7A, String TLV_91, String TLV_71_72)
    {
        // A null TLV_DF7A throws here; an empty one is replaced by a fixed default value before
        // encoding.
        if (TLV_DF7A.isEmpty()) TLV_DF7A = "3531";

        // Builds tag 8A as tag, one length byte and value, where the length is the hex character
        // count halved. For example, a value "ABCD" has 4 characters, so length 2 and the element
        // "8A" + length + "ABCD". Lengths above 255 bytes wrap because of the byte cast.
        String TLV_9 = "8A" + Helper.Byte2HexString((byte) ((TLV_DF7A.length() / 2) & 0xFF)) + TLV_DF7A;
        // Tag 91 is added only when given, with the same length rule; TLV_71_72 is appended as-is,
        // so it must already be fully encoded.
        if (!TextUtils.isEmpty(TLV_91)) TLV_9 += "91" + Helper.Byte2HexString((byte) ((TLV_91.length() / 2) & 0xFF)) + TLV_91;
        if (!TextUtils.isEmpty(TLV_71_72)) TLV_9 += TLV_71_72;

        mWisePadController.sendOnlineProcessResult(TLV_9);
    }

    public void requestPinBlock()
    {
        Hashtable<String, Object> data = new Hashtable<>();
        int pinEntryTimeout = 30;

        // The reader answers through onReturnPinEntryResult.
        data.put("pinEntryTimeout", pinEntryTimeout);

        mWisePadController.startPinEntry(data);
    }

    /** MSR RESULT
     */
    private void processMCRResult(Hashtable<String, String> decodeData)
    {
        // Built fresh for each swipe and handed straight to the listener.
        HashMap<String, String> map = new HashMap<>();

        String expiryDate = decodeData.get("expiryDate");
        // expiryDate is YYMM: "2712" gives expiry_yyyy "2027" and expiry_mm "12". A missing expiry,
        // or one shorter than four characters, throws.
        String yyyy = "20" + expiryDate.substring(0, 2);
        String mm = expiryDate.substring(2, 4);
        // Stored as ccnum in place of the reader's maskedPAN; the encrypted track 2 and its ksn go
        // out as cipher_text and ksn.
        String maskedPANThree = Helper.maskCCNum(decodeData.get("maskedPAN"));

        map.put("ccname", decodeData.get("cardholderName"));
        map.put("service_code", decodeData.get("serviceCode"));
        map.put("ccnum", maskedPANThree);
        map.put("expiry_yyyy", yyyy);
        map.put("expiry_mm", mm);
        map.put("cipher_text", decodeData.get("encTrack2"));
        map.put("ksn", decodeData.get("ksn"));

        mInterfaceListener.onReceiveMagSwipeResponse(map);
    }

    public void selectAidItem(int index)
    {
        // Index into the list sent to the listener by onRequestSelectApplication.
        mWisePadController.selectApplication(index);
    }


    @Override
    public void onWaitingReprintOrPrintNext() {
        // print the next copy once the first one is done
        if (printIterator > 0)
        {
            mWisePadController.startPrinting(1, 60);
        }
    }

    @Override
    public void onRequestPrintData(int index, boolean isReprint) {
        // Asks the printer listener for the current copy, then flips the index. A print therefore
        // runs copy 0, then 1, then stops.
        mWisePadController.sendPrintData(_printerListener.getPrintData(printIterator));

        printIterator = (printIterator == 0)? 1 : 0;
    }

    @Override
    public void onRequestFinalConfirm() {
        // Always confirms, so the reader never waits on the user for this step.
        mWisePadController.sendFinalConfirmResult(true);
    }

    @Override
    public void onRequestDisplayText(WisePadController.DisplayText displayText) {
        String msg;
        msg = displayText.name();
    }

    @Override
    public void onRequestClearDisplay() {

    }

    @Override
    public void onRequestTerminalTime() {
        // Same format as in startEmv, generated when the reader asks.
        String terminalTime = new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(Calendar.getInstance().getTime());
        mWisePadController.sendTerminalTime(terminalTime);
    }

    @Override
    public void onRequestCheckServerConnectivity() {
        // Always reports the server as reachable.
        mWisePadController.sendServerConnectivity(true);
    }

    @Override
    public void onRequestOnlineProcess(String tlv) {
        HashMap<String, String> readerTV = new HashMap<String, String>();
        HashMap<String, String> readerResponse = new HashMap<String, String>();

        // If parsing throws, readerTV stays an empty map and the listener gets only the always-set
        // keys, with null values.
        byte[] bs = Helper.hexStringToByteArray(tlv);

        try {
            readerTV = TLVParser.Parse(bs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String[] keys = {"C2", "C5", "C0", "C3", "99", "9B", "50", "9F12", "C1"};
        readerTV.toString();
        // cipher_text takes C2 when present, otherwise C5. The ksn lookup below is a separate
        // check that prefers C0 over C3.
        if (readerTV.containsKey(keys[0])){
            readerResponse.put("cipher_text", readerTV.get(keys[0]));
        }else if(readerTV.containsKey(keys[1])){
            readerResponse.put("cipher_text", readerTV.get(keys[1]));
        }if (readerTV.containsKey(keys[2])) {
            readerResponse.put("ksn", readerTV.get(keys[2]));
        }else if(readerTV.containsKey(keys[3])){
            readerResponse.put("ksn", readerTV.get(keys[3]));
        }

        // PIN data is forwarded only when both 99 and C1 are present, so a partial pair adds
        // neither key.
        if (readerTV.containsKey(keys[4]) && readerTV.containsKey(keys[8])) {
            readerResponse.put("pin_cipher_text", readerTV.get(keys[4]));
            readerResponse.put("pin_ksn", readerTV.get(keys[8]));
        }

        if( readerTV.containsKey(keys[5]) ) readerResponse.put("TSI", readerTV.get(keys[5]));
        // Label and preferred name arrive as hex and are converted to text; TSI stays hex.
        if( readerTV.containsKey(keys[6]) ) readerResponse.put("application_label", Helper.convertHexToString(readerTV.get(keys[6])) );
        if( readerTV.containsKey(keys[7]) ) readerResponse.put("app_preferred_name", Helper.convertHexToString(readerTV.get(keys[7])) );

        // Both keys are always added, with null values when the tags are absent.
        readerResponse.put("CVMResult", readerTV.get("9F34"));
        readerResponse.put("TVR", readerTV.get("95"));

        // Only a tap transaction gets a mode key. It defaults to emv_contactless and becomes
        // msd_contactless only when 9F39 equals "91".
        if (mMode == WisePadController.CheckCardMode.TAP) {
            String mode = "emv_contactless";

            if (readerTV.containsKey("9F39")) {
                if (readerTV.get("9F39").equals("91")) {
                    //MSD
                    mode = "msd_contactless";
                }
                else if (readerTV.get("9F39").equals("07")) {
                    //EMV
                    mode = "emv_contactless";
                }
            }

            readerResponse.put("mode", mode);
        }

        // Passes both the extracted map and the raw TLV, so the listener can read tags not copied
        // here.
        mInterfaceListener.onReceiveRequestGoOnline(readerResponse, tlv);
    }

    @Override
    public void onRequestAdviceProcess(String tlv) {

    }

    @Override
    public void onRequestPinEntry(WisePadController.PinEntrySource pinEntrySource) {

    }

    @Override
    public void onReturnTransactionResult(WisePadController.TransactionResult transactionResult)
    {
        // not used
    }

    @Override
    public void onReturnBatchData(String tlv)
    {
        // Stored rather than forwarded, because it is merged into the result map when the final
        // transaction result arrives.
        onReturnBatchData = tlv;

        Log.e("PaymentController", "onReturnBatchData received");
    }

    @Override
    public void onReturnTransactionResult(WisePadController.TransactionResult transactionResult, Hashtable<String, String> decodeData)
    {
        HashMap<String, String> map = new HashMap<String, String>();

        // Only APPROVED maps to "0"; every other result maps to "-100".
        String code = "0"; //0 is success

        if(transactionResult == WisePadController.TransactionResult.APPROVED) {
            code = "0";
        }

        else {
            code = "-100";
        }

        // batch data
        if (onReturnBatchData != null)
        {
            // Batch data is present only when onReturnBatchData ran earlier in this transaction.
            // Without it the map carries only the response code and message.
            byte[] readerBatchData = Helper2.Hex2Bytes(onReturnBatchData);
            HashMap<String, String> readerTV = new HashMap<String, String>();

            try {
                readerTV = TLVParser.Parse(readerBatchData);
                readerTV = TLVParser.Parse(readerBatchData);

                // Copies raw tags under readable names and keeps the original tag keys; the
                // cardholder name is converted from hex.
                if( readerTV.containsKey("9B") ) readerTV.put("TSI", readerTV.get("9B"));
                if( readerTV.containsKey("95") ) readerTV.put("TVR", readerTV.get("95"));
                if( readerTV.containsKey("9F26") ) readerTV.put("TC", readerTV.get("9F26"));
                if( readerTV.containsKey("9F34") ) readerTV.put("CVMResult", readerTV.get("9F34"));
                if( readerTV.containsKey("9F10") ) readerTV.put("IAD", readerTV.get("9F10"));
                if( readerTV.containsKey("9F27") ) readerTV.put("ARQC", readerTV.get("9F27"));
                if( readerTV.containsKey("5F20") ) readerTV.put("cc_name", Helper.convertHexToString(readerTV.get("5F20")) );
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Replaces the empty map with the parsed tags. Clearing the field stops a later
            // transaction from reusing this batch.
            map = readerTV;
            onReturnBatchData = null;
        }

        // Fallback and blocked-card results send only a reader status, not a response map, so no
        // response code reaches the listener on these paths.
        if ( transactionResult == WisePadController.TransactionResult.NOT_ICC ||
             transactionResult == WisePadController.TransactionResult.NO_EMV_APPS)
        {
            //fallback

            mInterfaceListener.onReceiveReaderStatus(WisepadInterfaceListener.ReaderStatus.force_fallback);
        }
        else if (transactionResult == WisePadController.TransactionResult.CARD_BLOCKED)
        {
            //emv contact
            mInterfaceListener.onReceiveReaderStatus(WisepadInterfaceListener.ReaderStatus.card_blocked);
        }
        else
        {
            map.put("transaction_response_code", code);

            // Declines get a fixed message alongside code "-100".
            if (code.equalsIgnoreCase("-100"))
            {
                map.put("transaction_message", "Declined offline");
            }

            // check whether there is any error?
            if (mCurrentErrorStatus != WisepadInterfaceListener.ErrorStatus.none)
            {
                mInterfaceListener.onReceiveErrorStatus(mCurrentErrorStatus);
            }
            else
            {
                mInterfaceListener.onReceiveResponseReader(map);
            }
        }
    }

    @Override
    public void onError(WisePadController.Error error, String s)
    {
    }

    @Override
    public void onDevicePlugged() {

    }

    @Override
    public void onDeviceUnplugged() {

    }

    @Override
    public void onWaitingForCard(WisePadController.CheckCardMode checkCardMode) {

    }

    @Override
    public void onConnected(BluetoothDevice bluetoothDevice)
    {
        // Asks for device info; the reply in onReturnDeviceInfo fills
        // GlobalVariable.ReaderSerialNumber.
        mWisePadController.getDeviceInfo();

        mInterfaceListener.onReceiveConnectionStatus(WisepadInterfaceListener.ConnectionStatus.connected);

        // Registers this reader as the SDK printer on connect, and onDisconnected unregisters it,
        // so printing is offered only while a reader is connected.
        VelsafenInterface.getInstance().registerPrinter(this);
    }

    @Override
    public void onDisconnected()
    {
        mInterfaceListener.onReceiveConnectionStatus(WisepadInterfaceListener.ConnectionStatus.none);

        VelsafenInterface.getInstance().unregisterPrinter();
    }

    @Override
    public void onReturnCheckCardResult(WisePadController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData)
    {
        String msg;
        msg = checkCardResult.name();

        // Results with no case here, and the empty cases below, send nothing to the listener, so
        // the transaction waits for another reader event.
        switch (checkCardResult)
        {
            case NONE:
            {
                mInterfaceListener.onReceiveReaderStatus(WisepadInterfaceListener.ReaderStatus.card_not_detected);
                break;
            }

            case TAP_CARD_DETECTED:
            {
                // Records tap for the online step but does not start EMV here, unlike the ICC
                // case.
                mMode = WisePadController.CheckCardMode.TAP;
                mInterfaceListener.onReceiveReaderStatus(WisepadInterfaceListener.ReaderStatus.card_detected);

                break;
            }

            case ICC:
            {
                mMode = WisePadController.CheckCardMode.INSERT;
                mInterfaceListener.onReceiveReaderStatus(WisepadInterfaceListener.ReaderStatus.card_detected);

                // Chip cards go straight into EMV with mMode already set to INSERT, so startEmv
                // sends the insert interface.
                startEmv();

                break;
            }

            case NOT_ICC:
            {
                mInterfaceListener.onReceiveReaderStatus(WisepadInterfaceListener.ReaderStatus.chip_error);

                break;
            }

            case BAD_SWIPE:
            {
                mInterfaceListener.onReceiveReaderStatus(WisepadInterfaceListener.ReaderStatus.bad_swipe);

                break;
            }

            case MCR:
            {
                // Swipes skip EMV; the decoded track data is turned into a map and sent to the
                // listener right away.
                mMode = WisePadController.CheckCardMode.SWIPE;

                processMCRResult(decodeData);

                break;
            }

            case TRACK2_ONLY:
                break;
            case MAG_HEAD_FAIL:
                break;

            case NO_RESPONSE:
                break;
            case USE_ICC_CARD:
                break;
            case KEY_ERROR:
            {
                // A key error is reported to the listener as a timeout error status.
                mInterfaceListener.onReceiveErrorStatus(WisepadInterfaceListener.ErrorStatus.timeout);
                break;
            }
        }
    }

    @Override
    public void onReturnCancelCheckCardResult(boolean b)
    {
        // reset back below variable

        if (mSwitchInterface)
        {
            mMode = WisePadController.CheckCardMode.TAP;
            startEmv();
        }
        else
        {
            mInterfaceListener.onReceiveReaderStatus(WisepadInterfaceListener.ReaderStatus.cancel);
        }

        mSwitchInterface = false;
    }

    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> hashtable)
    {
        // The serial number is taken from the track KSN in the device info.
        String reader_serial_number = getSerialNumber(hashtable.get("trackKsn"));

        GlobalVariable.ReaderSerialNumber = reader_serial_number;
    }

    private String getSerialNumber(String trackKsn)
    {
        // Null or empty gives an empty serial. A non-empty KSN shorter than 14 characters throws
        // from substring.
        if (TextUtils.isEmpty(trackKsn)) return "";

        return trackKsn.substring(0, 14);
    }

    @Override
    public void onReturnDisableInputAmountResult(boolean b) {

    }

    @Override
    public void onReturnEnableInputAmountResult(boolean b) {

    }

    @Override
    public void onReturnScanResults(List<BluetoothDevice> list) {

    }

    @Override
    public void onScanTimeout() {

    }

    @Override
    public void onAudioDeviceNotFound() {

    }

    @Override
    public void onSessionInitialized() {

    }

    @Override
    public void onSessionError(WisePadController.SessionError sessionError, String s) {

    }

    @Override
    public void onReturnCAPKLocation(String s) {

    }

    @Override
    public void onReturnCAPKList(List<CAPK> list) {

    }

    @Override
    public void onReturnCAPKDetail(CAPK capk) {

    }

    @Override
    public void onReturnUpdateCAPKResult(boolean b) {

    }

    @Override
    public void onReturnMagStripeCardNumber(WisePadController.CheckCardResult checkCardResult, String s) {

    }

    @Override
    public void onReturnEmvCardNumber(String s) {

    }

    @Override
    public void onReturnAmount(Hashtable<String, String> hashtable) {

    }

    @Override
    public void onRequestSelectApplication(ArrayList<String> arrayList) {

        // A single application is chosen automatically. Otherwise the listener picks one, and
        // selectAidItem sends its index back to the reader.
        if (arrayList.size() == 1)
        {
            mWisePadController.selectApplication(0);
        }
        else
        {
            mInterfaceListener.onReceiveSelectAIDs(arrayList);
        }
    }

    @Override
    public void onRequestSetAmount() {

        WisePadController.TransactionType transactionType = WisePadController.TransactionType.GOODS;

        // check the transaction type
        if (command.equals("refund"))
        {
            transactionType = WisePadController.TransactionType.REFUND;
        }

        String amount = Helper.formatNumberToCurrency(paymentData.get("amount_in_cent"), "");
        // Commas are stripped from the formatted amount before it is passed to the controller.
        amount = amount.replace(",","");

        String cashbackAmount = Helper.formatNumberToCurrency(paymentData.get("cashback_in_cent"), "");
        cashbackAmount = cashbackAmount.replace(",", "");

        WisePadController.CurrencyCharacter[] currencyCharacter = {WisePadController.CurrencyCharacter.DOLLAR};

        // CASH BACK
        if (!TextUtils.isEmpty(cashbackAmount))
        {
            // Dots are removed so the formatted value parses as a whole number; any positive value
            // means cashback was requested. A non-numeric string throws NumberFormatException.
            if (Long.parseLong(cashbackAmount.replace(".","")) > 0)   // > 0, so got value
            {
                // this is convert from cent
                transactionType = WisePadController.TransactionType.CASHBACK;
                // The purchase amount sent is the total minus cashback, in cents before
                // formatting. For example, 1500 total and 500 cashback give 1000 formatted as the
                // amount and 500 as cashback.
                amount = Helper.formatNumberToCurrency(String.valueOf(Long.parseLong(paymentData.get("amount_in_cent")) - Long.parseLong(paymentData.get("cashback_in_cent"))), "");
                amount = amount.replace(",", "");
            }
        }
        else
        {
            // An empty cashback string is sent as "0".
            cashbackAmount = "0";
        }

        // Currency text is turned into a numeric code, and the currency character is always
        // DOLLAR.
        mWisePadController.setAmount(amount, cashbackAmount, CurrencyCode.getNumericCode(paymentData.get("currency_code")), transactionType, currencyCharacter);
    }

    @Override
    public void onRequestVerifyID(String s) {

    }

    @Override
    public void onReturnPhoneNumber(WisePadController.PhoneEntryResult phoneEntryResult, String s) {

    }

    @Override
    public void onPrintDataCancelled() {

    }

    @Override
    public void onPrintDataEnd() {

    }

    @Override
    public void onReturnPrintResult(WisePadController.PrintResult printResult)
    {
        // Every result other than SUCCESS reports failure; with no listener set, the result is
        // dropped.
        if (printResult == WisePadController.PrintResult.SUCCESS)
        {
            if (_printerListener != null)
            {
                _printerListener.setPrintStatus(true);
            }
        }
        else
        {
            if (_printerListener != null)
            {
                _printerListener.setPrintStatus(false);
            }
        }
    }

    @Override
    public void onReturnEmvLoadLog(String[] strings) {

    }

    @Override
    public void onReturnReadGprsSettingsResult(boolean b, Hashtable<String, Object> hashtable) {

    }

    @Override
    public void onReturnUpdateGprsSettingsResult(boolean b, Hashtable<String, WisePadController.TerminalSettingStatus> hashtable) {

    }

    @Override
    public void onReturnAmountConfirmResult(boolean b)
    {   // this will be called if user press cancel
        // Only a refusal is forwarded; an accepted amount sends nothing, and the reader goes on by
        // itself.
        if (!b) mInterfaceListener.onReceiveReaderStatus(WisepadInterfaceListener.ReaderStatus.cancel);
    }

    @Override
    public void onReturnApduResultWithPkcs7Padding(boolean b, String s) {

    }

    @Override
    public void onBatteryLow(WisePadController.BatteryStatus batteryStatus) {

    }

    @Override
    public void onReturnTransactionLog(String s) {

    }

    @Override
    public void onReturnEmvTransactionLog(String[] strings) {

    }

    @Override
    public void onReturnViposExchangeApduResult(String s) {

    }

    @Override
    public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> hashtable) {

    }

    @Override
    public void onReturnApduResult(boolean b, String s, int i) {

    }

    @Override
    public void onReturnPowerOnIccResult(boolean b, String s, String s1, int i) {

    }

    @Override
    public void onReturnPowerOffIccResult(boolean b) {

    }

    @Override
    public void onReturnUpdateTerminalSettingResult(WisePadController.TerminalSettingStatus terminalSettingStatus) {

    }

    @Override
    public void onReturnReadTerminalSettingResult(WisePadController.TerminalSettingStatus terminalSettingStatus, String s) {

    }

    @Override
    public void onReturnReadWiFiSettingsResult(boolean b, Hashtable<String, Object> hashtable) {

    }

    @Override
    public void onReturnUpdateWiFiSettingsResult(boolean b, Hashtable<String, WisePadController.TerminalSettingStatus> hashtable) {

    }

    @Override
    public void onReturnPanConfirmResult(boolean b) {

    }

    @Override
    public void onRequestPanConfirm() {

    }

    @Override
    public VelsafenPrinter.VelsafenPrinterInfo getPrinterInfo()
    {
        // print width in dots
        return new VelsafenPrinter.VelsafenPrinterInfo(VelsafenPrinter.VelsafenPrinterCommandFormat.FORMAT_M361,384);
    }

    @Override
    public VelsafenPrinter.VelsafenPrinterDeviceStatus getDeviceStatus()
    {
        // Only the plus model can report ONLINE, and only while a device is present.
        if (isConnected() && SERIES == TYPE.WISEPAD2_PLUS) {
            return VelsafenPrinter.VelsafenPrinterDeviceStatus.ONLINE;
        }
        else {
            return VelsafenPrinter.VelsafenPrinterDeviceStatus.OFFLINE;
        }
    }

    @Override
    public void startPrintingWithListener(VelsafenPrinterListener velsafenPrinterListener)
    {
        _printerListener = velsafenPrinterListener;

        // Starts the first print job; the reader then drives onRequestPrintData and
        // onWaitingReprintOrPrintNext. printIterator is not reset here, so it relies on the last
        // print having ended at 0.
        mWisePadController.startPrinting(1, 60);
    }

    @Override
    public void onReturnReversalData(String s) {

    }

    @Override
    public void onReturnEmvCardDataResult(boolean b, String s) {

    }

    @Override
    public void onRequestReferProcess(String s) {

    }

    @Override
    public void onReturnEncryptPinResult(Hashtable<String, String> hashtable) {

    }

    @Override
    public void onReturnEncryptDataResult(boolean b, Hashtable<String, String> hashtable) {

    }

    @Override
    public void onReturnInjectSessionKeyResult(boolean b, Hashtable<String, String> hashtable) {

    }

    @Override
    public void onReturnPinEntryResult(WisePadController.PinEntryResult pinEntryResult, Hashtable<String, String> hashtable) {
        hashtable.toString();
        String msg;
        msg = pinEntryResult.name();
        // Only an entered PIN is forwarded, as the encrypted block and its ksn. Other results send
        // nothing to the listener.
        if (pinEntryResult == WisePadController.PinEntryResult.ENTERED) {
            HashMap<String, String> pinBlock = new HashMap<>();
            pinBlock.put("pin_cipher_text", hashtable.get("epb"));
            pinBlock.put("pin_ksn", hashtable.get("ksn"));
            mInterfaceListener.onReceivePinBlockResponse(pinBlock);
        }
    }

    @Override
    public void onReturnEmvCardBalance(boolean b, String s) {

    }

    @Override
    public void onRequestInsertCard() {

    }

    @Override
    public void onScanStopped() {

    }

    @Override
    public void onReturnStartEmvResult(WisePadController.StartEmvResult startEmvResult, String s) {

    }

    @Override
    public void onReturnEmvReport(String s) {

    }

    @Override
    public void onReturnEmvReportList(Hashtable<String, String> hashtable) {

    }

}
