/*
 * Drives one card-reader transaction through the BBPOS EmvSwipeController and turns its events
 * into calls on a VelsafenReaderInterfaceListener. A caller installs the controller with
 * setController, starts with startEmv, then answers reader requests through setAmount and
 * sendOnlineProcessingResult. Hex TLV data from the reader is parsed with TLVParser and renamed
 * into maps for the callback, while batch data is held until the transaction result arrives.
 * Secure APDUs run both ways: reader responses are wrapped and sent to the network, and server
 * commands return through onReceive to VelsafenReader. State is shared through the command and
 * refund fields, the static isConnected flag, and the VelsafenData and GlobalVariable singletons.
 */
package com.velsafen.sdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.bbpos.emvswipe.CAPK;
import com.bbpos.emvswipe.EmvSwipeController;
import com.bbpos.emvswipe.EmvSwipeController.AutoConfigError;
import com.bbpos.emvswipe.EmvSwipeController.BatteryStatus;
import com.bbpos.emvswipe.EmvSwipeController.CheckCardMode;
import com.bbpos.emvswipe.EmvSwipeController.CheckCardResult;
import com.bbpos.emvswipe.EmvSwipeController.DisplayText;
import com.bbpos.emvswipe.EmvSwipeController.EmvOption;
import com.bbpos.emvswipe.EmvSwipeController.EmvSwipeControllerListener;
import com.bbpos.emvswipe.EmvSwipeController.StartEmvResult;
import com.bbpos.emvswipe.EmvSwipeController.TerminalSettingStatus;
import com.bbpos.emvswipe.EmvSwipeController.TransactionResult;
import com.bbpos.emvswipe.EmvSwipeController.TransactionType;
import com.velsafen.sdk.TransactionInterfaceListener.TRANXPROGRESS;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Bridges EmvSwipeController events to VelsafenReaderInterfaceListener, mostly as numeric reader
 * status codes. It also handles network-side APDU exchange through NetworkTaskInterfaceListener.
 */
class MyEmvSwipeControllerListener implements EmvSwipeControllerListener,NetworkTaskInterfaceListener{
    private Context context;
    private EmvSwipeController controller;
    /**
     * True once the refund path in onRequestOnlineProcess has sent the online request. setAmount
     * resets it, and onReturnTransactionResult reads it so one refund does not request online
     * processing twice.
     */
    private boolean requestOnlineRefund;
    /**
     * onReturnBatchData holds the last batch TLV; startEmv clears it and onReturnTransactionResult
     * reads it. command holds the action given to startEmv and must be set before
     * onRequestOnlineProcess or onReturnTransactionResult run, since both call equals on it.
     */
    private String onReturnBatchData = "", tlv, command;
    /**
     * Static, so every instance shares one plug state, which gates unplug and error reporting.
     */
    public static boolean isConnected;

    private VelsafenReader velsafenReader;
    private VelsafenReaderInterfaceListener callback;
    private SettingSDK setting;
    private NetworkTask networktask;

    /**
     * The context must be an Activity because it is cast for SettingSDK.getInstance; a plain
     * application context throws ClassCastException.
     */
    public MyEmvSwipeControllerListener(Context context, VelsafenReaderInterfaceListener callback, VelsafenReader velsafenReader) {
        this.velsafenReader = velsafenReader;
        this.context = context;
        setting = SettingSDK.getInstance((Activity) context);
        this.callback = callback;
    }

    public void setController(EmvSwipeController controller) {
        this.controller = controller;
    }

    /**
     * Each start clears batch data left from the previous transaction. Terminal time is twelve
     * digits, two each for year, month, day, hour, minute and second. Every timeout is passed as
     * the string 120 under its configuration key, and force-online with swipe-or-insert is fixed.
     */
    public void startEmv(String action) {
        this.command = action;
        onReturnBatchData = "";
        Date date = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
        String terminalTime = df.format(date);

        Hashtable<String, Object> emvConfig = new Hashtable<String, Object>();
        emvConfig.put("emvOption",
                EmvOption.START_WITH_FORCE_ONLINE);
        emvConfig.put("terminalTime", terminalTime);
        emvConfig.put("checkCardMode", CheckCardMode.SWIPE_OR_INSERT);
        emvConfig.put("onlineProcessTimeout", "120");
        emvConfig.put("checkCardTimeout", "120");
        emvConfig.put("setAmountTimeout", "120");
        emvConfig.put("selectApplicationTimeout", "120");
        emvConfig.put("finalConfirmTimeout", "120");
        emvConfig.put("pinEntryTimeout", "120");
        // setController must have been called first, or this throws a NullPointerException.
        controller.startEmv(emvConfig);
    }

    ///////////////////////////////////////////////////////////////////////////
    // EmvSwipeControllerListener

    @Override
    public void onBatteryLow(BatteryStatus batteryStatus) {
        callback.onReceiveReaderStatus(9);
    }

    @Override
    public void onBatchDataDetected() {
    }

    @Override
    public void onDeviceHere(boolean arg0) {
    }

    @Override
    public void onDevicePlugged() {
        isConnected = true;
        callback.onReceiveReaderStatus(7);
    }

    /**
     * Status 2 is reported only after a plug was seen; a repeated unplug, or one with no prior
     * plug, is silent.
     */
    @Override
    public void onDeviceUnplugged() {
        if(isConnected) {
            isConnected = false;
            callback.onReceiveReaderStatus(2);
        }
    }

    /**
     * Errors are reported only while a device is plugged in: COMM_ERROR maps to status 13, and
     * every other error maps to 1.
     */
    public void onError(EmvSwipeController.Error errorState) {
        String err = errorState.name();

        if(isConnected) {
            if(errorState == EmvSwipeController.Error.COMM_ERROR){
                callback.onReceiveReaderStatus(13);
            }else{
                callback.onReceiveReaderStatus(1);
            }
        }
    }

    /**
     * The message text is dropped; only the error kind decides the status.
     */
    @Override
    public void onError(EmvSwipeController.Error errorState, String message) {
        onError(errorState);
    }

    @Override
    public void onNoDeviceDetected() {
    }

    @Override
    public void onOnlineProcessDataDetected() {
    }

    @Override
    public void onPowerDown() {
    }

    /**
     * Forwards a successful APDU result to the callback, otherwise reports reader status 8.
     * @param data APDU response from the reader
     */
    @Override
    public void onReturnApduResult(boolean arg0, String data, int arg2) {
        // A successful response goes to the callback as a hex string; a failed one yields status 8
        // and no data.
        if(arg0) {
            callback.onRecieveBBPosAPDUCommand(data);
        }else{
            callback.onReceiveReaderStatus(8);
        }

    }

    /**
     * This step verify card status and get the card information
     */
    @Override
    public void onReturnCheckCardResult(CheckCardResult cardstatus, Hashtable<String, String> decodeData) {
        String encTrack1, encTrack2, encTrack3;
        // NONE, ICC and NOT_ICC each report only a status code, and they never reach
        // onReceiveResponseReadCard below.
        if (cardstatus == CheckCardResult.NONE) {
            callback.onReceiveReaderStatus(6);
        }
        else if (cardstatus == CheckCardResult.ICC) {
            callback.onReceiveReaderStatus(5);
        }
        else if (cardstatus == CheckCardResult.NOT_ICC) {
            callback.onReceiveReaderStatus(10);
        }
        else if (cardstatus == CheckCardResult.MCR) {
            String formatID = (decodeData.get("formatID") == null) ? "" : decodeData.get("formatID");
            String maskedPAN = (decodeData.get("maskedPAN") == null) ? "" : decodeData.get("maskedPAN");
            String expiryDate = (decodeData.get("expiryDate") == null) ? "" : decodeData.get("expiryDate");
            String cardHolderName = (decodeData.get("cardholderName") == null) ? "" : decodeData.get("cardholderName");
            cardHolderName = cardHolderName.replaceAll("\\x00", "");
            String ksn = (decodeData.get("ksn") == null) ? "" : decodeData.get("ksn");
            String serviceCode = (decodeData.get("serviceCode") == null) ? "" : decodeData.get("serviceCode");
            encTrack1 = (decodeData.get("encTrack1") == null) ? "" : decodeData.get("encTrack1");
            encTrack2 = (decodeData.get("encTrack2") == null) ? "" : decodeData.get("encTrack2");
            encTrack3 = (decodeData.get("encTrack3") == null) ? "" : decodeData.get("encTrack3");
            String msg = "card swiped";
            msg += "format_id " + formatID + "\n";
            msg += "masked pan " + maskedPAN + "\n";
            msg += "expiry date " + expiryDate + "\n";
            msg += "holder name " + cardHolderName + "\n";
            msg += "ksn " + ksn + "\n";
            msg += "service code " + serviceCode + "\n";
            msg += "enc track 1 " + encTrack1 + "\n";
            msg += "enc track 2 " + encTrack2 + "\n";
            msg += "enc track 2 " + encTrack3 + "\n";
        }
        else if (cardstatus == CheckCardResult.TRACK2_ONLY) {
            String formatID = (decodeData.get("formatID") == null) ? "" : decodeData.get("formatID");
            String maskedPAN = (decodeData.get("maskedPAN") == null) ? "" : decodeData.get("maskedPAN");
            String expiryDate = (decodeData.get("expiryDate") == null) ? "" : decodeData.get("expiryDate");
            String cardHolderName = (decodeData.get("cardholderName") == null) ? "" : decodeData.get("cardholderName");
            String ksn = (decodeData.get("ksn") == null) ? "" : decodeData.get("ksn");
            String serviceCode = (decodeData.get("serviceCode") == null) ? "" : decodeData.get("serviceCode");
            encTrack1 = (decodeData.get("encTrack1") == null) ? "" : decodeData.get("encTrack1");
            encTrack2 = (decodeData.get("encTrack2") == null) ? "" : decodeData.get("encTrack2");
            encTrack3 = (decodeData.get("encTrack3") == null) ? "" : decodeData.get("encTrack3");
            String msg = "card swiped track 2 only";
            msg += "format id " + formatID + "\n";
            msg += "masked pan " + maskedPAN + "\n";
            msg += "expiry_date " + expiryDate + "\n";
            msg += "card holder name " + cardHolderName + "\n";
            msg += "ksn " + ksn + "\n";
            msg += "service code " + serviceCode + "\n";
            msg += "enc track 1 " + encTrack1 + "\n";
            msg += "enc track 2 " + encTrack2 + "\n";
            msg += "enc track 3 " + encTrack3 + "\n";
        }

        // The shared VelsafenData is cleared for every result, ICC and NONE included, so no earlier
        // card data survives a new check.
        VelsafenData velsafen = VelsafenData.getInstance();
        velsafen.clear();
        boolean isStored = false;
        String formatID = "", maskedPAN = "", expiryDate = "", cardHolderName = "", ksn = "", serviceCode = "";
        encTrack2 = "";
        // MCR and TRACK2_ONLY are the only results copied into fields; for any other status
        // isStored stays false and the map carries only an error message.
        if (cardstatus == CheckCardResult.MCR || cardstatus == CheckCardResult.TRACK2_ONLY) {
            isStored = true;
            formatID = (decodeData.get("formatID") == null) ? "" : decodeData.get("formatID");
            maskedPAN = (decodeData.get("maskedPAN") == null) ? "" : decodeData.get("maskedPAN");
            expiryDate = (decodeData.get("expiryDate") == null) ? "" : decodeData.get("expiryDate");
            cardHolderName = (decodeData.get("cardholderName") == null) ? "" : decodeData.get("cardholderName");
            // only swiped cards have NUL characters stripped from the holder name
            if (cardstatus == CheckCardResult.MCR) {
                cardHolderName = cardHolderName.replaceAll("\\x00", "");
            }
            ksn = (decodeData.get("ksn") == null) ? "" : decodeData.get("ksn");
            serviceCode = (decodeData.get("serviceCode") == null) ? "" : decodeData.get("serviceCode");
            encTrack1 = (decodeData.get("encTrack1") == null) ? "" : decodeData.get("encTrack1");
            encTrack2 = (decodeData.get("encTrack2") == null) ? "" : decodeData.get("encTrack2");
            encTrack3 = (decodeData.get("encTrack3") == null) ? "" : decodeData.get("encTrack3");
        }
        HashMap<String, String> datatask = new HashMap<String, String>();
        if (isStored) {
            // A masked PAN longer than 25 characters is treated as unreadable, and VelsafenData stays
            // cleared.
            if (maskedPAN.length() > 25) datatask.put("error_message", "Unable to read card");
            else {
                velsafen.ccname = cardHolderName;
                velsafen.ccnum_masked = Helper.maskCCNum(maskedPAN);
                velsafen.ksn = ksn;
                velsafen.cipher_text = encTrack2;
                // Expiry arrives as year then month: for 2512, expiry_yyyy becomes 2025 and
                // expiry_mm becomes 12. An expiry shorter than two characters makes substring
                // throw.
                velsafen.expiry_yyyy = "20" + expiryDate.substring(0, 2);
                velsafen.expiry_mm = expiryDate.substring(2);

                datatask.put("ccname", velsafen.ccname);
                datatask.put("ccnum", velsafen.ccnum_masked);
                datatask.put("expiry_yyyy", velsafen.expiry_yyyy);
                datatask.put("expiry_mm", velsafen.expiry_mm);
                datatask.put("service_code", serviceCode);
            }
        } else {
            datatask.put("error_message", "Unable to read card");
        }

        // Both swipe results reach the callback, and so does any status other than ICC, NOT_ICC
        // and NONE, carrying the error message when nothing was stored.
        if (cardstatus != CheckCardResult.ICC && cardstatus != CheckCardResult.NOT_ICC && cardstatus != CheckCardResult.NONE)
            callback.onReceiveResponseReadCard(datatask);
    }

    /**
     * Passes the list of payment applications on the card to the callback for selection
     */
    @Override
    public void onRequestSelectApplication(ArrayList<String> applicationList) {
        callback.onRequestSelectApplication(applicationList);
    }

    /**
     * Forwards the reader's request for the terminal time to the callback
     */
    @Override
    public void onRequestTerminalTime() {
        callback.onReceiveRequestTerminalTime();

    }

    /**
     * Forwards the reader's request for the transaction amount to the callback
     */
    @Override
    public void onRequestSetAmount() {
        callback.onReceiveSetAmount();
    }


    /**
     * This step display users the amount for confirmation
     */
    @Override
    public void onRequestFinalConfirm() {
        callback.onRequestFinalConfirm();
    }

    /**
     * This step display a pin pad for entering pin code for EMV
     */
    @Override
    public void onRequestPinEntry() {
        callback.onRequestPinEntry();
    }

    @Override
    public void onRequestCheckServerConnectivity() {
        callback.onRequestServerConnectivity();
    }

    /**
     * This step get the payment data that is needed to be sent to the server for payment processing
     * @param data transaction data received from the Point-of-Sale Terminal
     */
    @Override
    public void onRequestOnlineProcess(String data) {
        // For a refund, the host decision is not awaited. An empty result, which
        // sendOnlineProcessingResult fills with its default response, goes to the reader first,
        // and the flag then stops onReturnTransactionResult from repeating the online request.
        if (command.equals("refund")) {
            requestOnlineRefund = true;
            sendOnlineProcessingResult("", "", "");
            requestOnlineProcess(data);
        } else {
            requestOnlineProcess(data);
        }
    }

    /**
     * Converts the hex TLV to bytes, parses it, and copies selected tags into a new map under
     * readable names, such as 9F26 as TC and 95 as TVR. 5F20 is converted from hex to text as
     * cc_name, and tags absent from the data are left out.
     */
    private void requestOnlineProcess(String data) {
        HashMap tlvList = new HashMap();
        HashMap containerList = new HashMap();
        byte[] bytevalue1 = Helper.hexStringToByteArray(data);

        try {
            tlvList = TLVParser.Parse(bytevalue1);
            if(tlvList.containsKey("9B")){
                containerList.put("TSI",tlvList.get("9B"));
            }
            if(tlvList.containsKey("95")){
                containerList.put("TVR",tlvList.get("95"));
            }
            if(tlvList.containsKey("9F26")){
                containerList.put("TC",tlvList.get("9F26"));
            }
            if(tlvList.containsKey("9F34")){
                containerList.put("CVMResult",tlvList.get("9F34"));
            }
            if(tlvList.containsKey("9F10")){
                containerList.put("IAD",tlvList.get("9F10"));
            }
            if(tlvList.containsKey("9F27")){
                containerList.put("ARQC",tlvList.get("9F27"));
            }
            if(tlvList.containsKey("5F20")){
                containerList.put("cc_name",Helper.convertHexToString((String)tlvList.get("5F20")));
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        // When both tags are present, C2 wins over C5 for cipher_text and C0 wins over C3 for ksn.
        if(tlvList.containsKey("C2")) {
            containerList.put("cipher_text",tlvList.get("C2"));
        } else if(tlvList.containsKey("C5")) {
            containerList.put("cipher_text",tlvList.get("C5"));
        }

        if(tlvList.containsKey("C0")) {
            containerList.put("ksn",tlvList.get("C0"));
        } else if(tlvList.containsKey("C3")) {
            containerList.put("ksn",tlvList.get("C3"));
        }

        callback.onRequestOnlineProcess(containerList);
    }

    /**
     * Each new amount resets the refund flag. Cashback is stripped of dots, commas, spaces and
     * apostrophes before parsing, so 1,000.50 becomes 100050. Any positive value switches the type
     * to CASHBACK whatever type was passed. Text that still is not a whole number throws
     * NumberFormatException, and an empty cashback is sent as 0.
     */
    public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType) {
        requestOnlineRefund = false;
        if (!TextUtils.isEmpty(cashbackAmount)) {
            long cashback = Long.parseLong(cashbackAmount.replace(".", "").replace(",", "").replace(" ", "").replace("'", ""));
            if (cashback > 0) transactionType = TransactionType.CASHBACK;
        } else {
            cashbackAmount = "0";
        }
        // The currency is converted to its numeric code before reaching the controller.
        controller.setAmount(amount, cashbackAmount, CurrencyCode.getNumericCode(currencyCode), transactionType);
    }

    /**
     * Builds the response TLV for the reader, so issuerResponse must not be null. The issuer
     * response gets tag 8A and a length byte equal to its hex length halved: the default 3531 has
     * four hex characters, so its length is 2. Card data gets tag 91 the same way, while ICC data
     * is appended unchanged with no tag or length. The length is one byte, so values above 255
     * wrap.
     */
    public void sendOnlineProcessingResult(String issuerResponse, String incomingCardData, String incomingIccData) {

        if (issuerResponse.isEmpty()) {
            issuerResponse = "3531";
        }

        // approve/decline
        String str8A = "8A" + Helper.Byte2HexString((byte)((issuerResponse.length() / 2) & 0xFF)) + issuerResponse;
        String str91 = "";
        String str71 = "";
        if (!TextUtils.isEmpty(incomingCardData)) {
            str91 = "91" + Helper.Byte2HexString((byte)((incomingCardData.length() / 2) & 0xFF)) + incomingCardData;
        }
        if (!TextUtils.isEmpty(incomingIccData)) {
            str71 = incomingIccData;
        }

        controller.sendOnlineProcessResult(str8A + str91 + str71);
    }

    /**
     * Stores the batch TLV for onReturnTransactionResult, which upper-cases it when passing it on.
     */
    @Override
    public void onReturnBatchData(String tlv) {
        tlv.toUpperCase();
        onReturnBatchData = tlv;


    }

    @Override
    public void onReturnTransactionLog(String tlv) {
    }

    @Override
    public void onReturnTransactionResult(TransactionResult transactionResult, Hashtable<String, String> decodeData) {
        onReturnTransactionResult(transactionResult);
    }

    /**
     * For a refund, the batch data is sent as the online request unless onRequestOnlineProcess
     * already did so, and nothing else is reported. Otherwise only APPROVED maps to response code
     * 0; DECLINED and every other result map to -100.
     */
    @Override
    public void onReturnTransactionResult(TransactionResult transactionResult) {

        String msg = transactionResult.toString();
        String responseCode = "";
        if (command.equals("refund")) {
            if (!requestOnlineRefund) {
                requestOnlineProcess(onReturnBatchData);
            }
        } else {
            if (transactionResult == TransactionResult.APPROVED) {
                responseCode = "0";
            } else if (transactionResult == TransactionResult.DECLINED) {
                responseCode = "-100";
            } else {
                responseCode = "-100";
            }

            HashMap tlvList = new HashMap();
            // Unlike requestOnlineProcess, the readable names are added to the same parsed map, so
            // the callback sees both raw tags and aliases. If Parse throws, the map stays empty.
            if(onReturnBatchData!=null) {
                byte[] bytevalue1 = Helper2.Hex2Bytes(onReturnBatchData);

                try {
                    tlvList = TLVParser.Parse(bytevalue1);
                    if(tlvList.containsKey("9B")){
                        tlvList.put("TSI",tlvList.get("9B"));
                    }
                    if(tlvList.containsKey("95")){
                        tlvList.put("TVR",tlvList.get("95"));
                    }
                    if(tlvList.containsKey("9F26")){
                        tlvList.put("TC",tlvList.get("9F26"));
                    }
                    if(tlvList.containsKey("9F34")){
                        tlvList.put("CVMResult",tlvList.get("9F34"));
                    }
                    if(tlvList.containsKey("9F10")){
                        tlvList.put("IAD",tlvList.get("9F10"));
                    }
                    if(tlvList.containsKey("9F27")){
                        tlvList.put("ARQC",tlvList.get("9F27"));
                    }
                    if(tlvList.containsKey("5F20")){
                        tlvList.put("cc_name",Helper.convertHexToString((String)tlvList.get("5F20")));
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            HashMap dataPars = tlvList;

            // These results report a status and return before the transaction callback: NOT_ICC
            // and NO_EMV_APPS give 11, CARD_BLOCKED gives 12, and no data is sent.
            if (transactionResult == TransactionResult.NOT_ICC || transactionResult == TransactionResult.NO_EMV_APPS) {
                callback.onReceiveReaderStatus(11);
                return;
            } else if (transactionResult == TransactionResult.CARD_BLOCKED) {
                callback.onReceiveReaderStatus(12);
                return;
            }
            // The response code is added under its own key, and the upper-cased raw batch string
            // travels alongside the map.
            dataPars.put("transaction_response_code", responseCode);
            callback.onReceiveEmvTransactionResult(dataPars, onReturnBatchData.toUpperCase(Locale.US));
            return;
        }

    }

    /**
     * Records the firmware version globally, and issues getKsn before the callback is told about
     * battery and firmware; the KSN answer arrives in onReturnKsn.
     */
    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> decodeData) {
        String msg = decodeData.toString();
        String firmwareVersion = (decodeData.get("firmwareVersion") == null) ? "" : decodeData.get("firmwareVersion");
        String batteryLevel = (decodeData.get("batteryPercentage") == null) ? "" : decodeData.get("batteryPercentage");
        HashMap<String, String> deviceparam = new HashMap<String, String>();
        deviceparam.put("battery", batteryLevel);
        deviceparam.put("firmwareVersion", firmwareVersion);
        GlobalVariable.FirmwareVersion = firmwareVersion;

        controller.getKsn();
        callback.onReceiveDeviceInfo(deviceparam);
    }

    /**
     * The reader serial is the first 16 characters of pinKsn, so a missing or shorter KSN throws.
     * A non-blank configured country code starts a read of terminal setting 9F1A, whose result
     * reaches onReturnReadTerminalSettingResult.
     */
    @Override
    public void onReturnKsn(Hashtable<String, String> decodeData) {
        String msg = decodeData.toString();
        GlobalVariable.ReaderSerialNumber = getSerialNumber(decodeData.get("pinKsn"));
        if (!PropertyFileSetting.getInstance(context).countryISOCode.trim().isEmpty()) {
            controller.readTerminalSetting("9F1A");
        }
    }

    @Override
    public void onReturnPowerOnIccResult(boolean arg0, String arg1, String arg2,
                                         int arg3) {
        if (arg0) {
            callback.onReturnPowerOnIccResult(arg0, arg1, arg2);
        } else {
            callback.onReceiveReaderStatus(6);
        }
    }

    /**
     * Takes a reader APDU response as hex and wraps the bytes with Helper.APDUSecresponseWrapper,
     * using the encryption key from SettingSDK. The result goes to the network through the
     * VelsafenInterface singleton, and server replies return through onReceive.
     */
    public void onRecieveBBPosAPDUCommand(String resultCommand) {

        String encryKey = setting.getEnc();
        byte[] resultCommandByte = Helper.hexStringToByteArray(resultCommand);
        byte[] finalResultCommand = Helper.APDUSecresponseWrapper(resultCommandByte, encryKey);
        VelsafenInterface.getInstance().sendPlainDataToNetwork(finalResultCommand);

    }

    public void onReceive(String serverTlv) {
        receiveSecAPDUcommand(serverTlv);
    }

    /**
     * Logs the server command, then hands it unchanged to VelsafenReader for sending to the
     * reader.
     */
    public void receiveSecAPDUcommand(String serverTlv) {
        Helper.writeLogFile("TVA received Sec APDU command="+serverTlv);
        velsafenReader.sendAPDUSecCommand(serverTlv);
    }

    /**
     * Called when the reader's auto configuration has finished. Custom settings are saved to
     * settings.txt; with default settings that file is deleted.
     * @param isDefaultSettings whether the reader uses its default settings
     * @param autoConfigSettings the settings produced by the auto configuration
     */
    @Override
    public void onAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings) {

        // openFileOutput creates or truncates settings.txt before the branch. The default case
        // closes and deletes the file; the other writes the settings text in the platform default
        // charset. A failure is only printed, and the callback still runs.
        try {
            FileOutputStream fos = context.openFileOutput(
                    "settings.txt", Context.MODE_PRIVATE);

            if (isDefaultSettings) {
                fos.close();
                context.deleteFile("settings.txt");
            } else {
                try {
                    fos.write(autoConfigSettings.getBytes());
                } finally {
                    fos.close();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        callback.onAutoConfigCompleted();
    }

    @Override
    public void onReturnReadTerminalSettingResult(
            TerminalSettingStatus returnStatus, String terminalSetting) {
        // Only a successful read is acted on; other statuses are ignored.
        if (returnStatus.equals(TerminalSettingStatus.SUCCESS)) {
            updateTerminalSetting(terminalSetting);
        }
    }

    /**
     * The returned value is compared, without its first character, to the configured code: if the
     * reader returns 0826 and the code is 826, they match and nothing is written. On a mismatch
     * the update string is 9F1A, then 020, then the code.
     */
    public void updateTerminalSetting(String terminalSetting) {

        String terminal_country_code = "9F1A";

        if (!terminalSetting.substring(1).equals(
                PropertyFileSetting.getInstance(context).countryISOCode)) {
            String command = terminal_country_code + "020"
                    + PropertyFileSetting.getInstance(context).countryISOCode;
            controller.updateTerminalSetting(command);
        }
    }

    @Override
    public void onReturnUpdateTerminalSettingResult(TerminalSettingStatus returnStatus) {
        String msg = "onReturnUpdateTerminalSettingResult " + returnStatus.toString();

    }

    @Override
    public void onAutoConfigError(AutoConfigError autoConfigError) {
        callback.onAutoConfigError(autoConfigError);
    }

    @Override
    public void onAutoConfigProgressUpdate(double percentage) {
        callback.onAutoConfigProgressUpdate(percentage);
    }
    
    private String getSerialNumber(String ksn) {
    	return ksn.substring(0, 16);
    }
    
	/**
	 * BBPos EMV features
	 * **/
    
	@Override
	public void onReceiveFailedVerifyFgsPin(int i) {
		
	}
	
	/**
	 * This and the following callbacks through onRequestReferProcess have empty bodies, so those
	 * reader events are dropped.
	 */
	@Override
	public void onReversalDataDetected() {
		
	}

	@Override
	public void onReturnReversalData(String arg0) {
		
	}

	@Override
	public void onReturnEmvLoadLog(String[] arg0) {
		
	}
	
	@Override
	public void onReturnEmvReport(String arg0) {
		
	}

	@Override
	public void onReturnEmvReportList(Hashtable<String, String> arg0) {
		
	}

	@Override
	public void onReturnEmvTransactionLog(String[] arg0) {
		
	}

	@Override
	public void onRequestClearDisplay() {
		
	}
	
	@Override
	public void onRequestVerifyID(String arg0) {
		
	}

	@Override
	public void onRequestReferProcess(String arg0) {
		
	}
	
    /**
     * Unlike onReturnApduResult, a successful padded response goes to the network path through
     * onRecieveBBPosAPDUCommand rather than to the callback; failure still reports status 8.
     */
    @Override
    public void onReturnApduResultWithPkcs7Padding(boolean arg0, String arg1) {
        String msg = "";
        msg += arg0 + "\n";
        if (arg0){
            onRecieveBBPosAPDUCommand(arg1);
        } else {
            callback.onReceiveReaderStatus(8);
        }
    }

    /**
     * These listener events, including progress, AID selection, parsed responses and network
     * status, have empty bodies and are ignored.
     */
    @Override
    public void onProgressUpdate(TRANXPROGRESS progress) {}
    
    @Override
    public void onReceiveSelectAIDCommand(List<String> aidList) {}
 
    @Override
    public void onReceiveParsedTransactionResponse(HashMap<String, String> result) {}
    
    @Override
    public void onReceiveNetworkStatus(int status, HashMap<String, String> result) {}

    @Override
    public void onReturnCAPKList(List<CAPK> caList) {}
	
	/**
	 * Every callback from here to the end of the class has an empty body, so balance, card data,
	 * NFC, USB, CAPK, encryption and similar events are dropped.
	 */
	@Override
	public void onReturnEmvCardBalance(boolean arg0, String arg1) {
		
	}

	@Override
	public void onReturnEmvCardDataResult(boolean arg0, String arg1) {
		
	}

	@Override
	public void onReturnEmvCardNumber(String arg0) {
		
	}	
	
	@Override
	public void onRequestDisplayText(DisplayText arg0) {
		
	}
	
	@Override
	public void onRequestAdviceProcess(String arg0) {
		
	}

	@Override
	public void onReturnCancelCheckCardResult(boolean arg0) {
		
	}

	@Override
	public void onReturnNfcDataExchangeResult(boolean arg0,Hashtable<String, String> arg1) {
		
	}

	@Override
	public void onReturnNfcDetectCardResult(Hashtable<String, Object> arg0) {
		
	}

	@Override
	public void onReturnPowerOffIccResult(boolean arg0) {
		
	}


	/**
	 * The start-EMV result is ignored as well, so no status is reported from it.
	 */
	@Override
	public void onReturnStartEmvResult(StartEmvResult arg0, String arg1) {
		
	}

	@Override
	public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> arg0) {
		
	}

	@Override
	public void onReturnViposExchangeApduResult(String arg0) {
		
	}

	@Override
	public void onUsbDisconnected() {
		
	}

	@Override
	public void onUsbConnected() {
		
	}

	@Override
	public void onWaitingForCard(CheckCardMode arg0) {
		
	}
	
	@Override
	public void onReturnUpdateCAPKResult(boolean arg0) {
		
	}


	@Override
	public void onReturnCAPKDetail(CAPK caKey) {
	}

	@Override
	public void onReturnCAPKLocation(String arg0) {
		
	}

	@Override
	public void onReturnEncryptDataResult(boolean arg0,Hashtable<String, String> arg1) {
		
	}

	@Override
	public void onReturnEncryptPinResult(Hashtable<String, String> arg0) {
		
	}


}
