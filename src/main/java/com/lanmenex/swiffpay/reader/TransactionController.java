package com.lanmenex.swiffpay.reader;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.text.TextUtils;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.AppConstants;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.contract.InstallmentSelection;
import com.lanmenex.swiffpay.contract.PaymentPresenter;
import com.lanmenex.swiffpay.contract.PaymentView;
import com.lanmenex.swiffpay.contract.ProgressView;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.velsafen.sdk.CashChequeTransactionInterfaceListener;
import com.velsafen.sdk.ChargeSlipInterfaceListener;
import com.velsafen.sdk.DBModel;
import com.velsafen.sdk.DCCDetails;
import com.velsafen.sdk.GeoLocationInterfaceListener;
import com.velsafen.sdk.History;
import com.velsafen.sdk.NetworkTaskInterfaceListener;
import com.velsafen.sdk.SendAcknowledgementListener;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.TransactionInterfaceListener;
import com.velsafen.sdk.VerifyServerInterfaceListener;
import com.velsafen.sdk.sendSignatureInterfaceListener;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared presenter for card, cash and cheque payments. It builds request maps, hands them
 * to VelsafenInterface and receives every SDK callback. Per-transaction state lives in fields, so
 * only one transaction can be in flight at a time. startTransaction and startCashChequeTransaction
 * set transactionType, and most methods here read it.
 */
public final class TransactionController implements PaymentPresenter, CashChequeTransactionInterfaceListener,
        ChargeSlipInterfaceListener, GeoLocationInterfaceListener, NetworkTaskInterfaceListener,
        SendAcknowledgementListener, TransactionInterfaceListener, VerifyServerInterfaceListener,
        sendSignatureInterfaceListener {

    /**
     * Static and public, so these survive the per-transaction resets; startTransaction empties
     * both only on its reader path, so a card-not-present void or capture keeps whatever a
     * fallback swipe last stored.
     */
    public static String expiryYear;
    public static String expiryMonth;
    /**
     * Created by the first getInstance call and never replaced afterwards.
     */
    private static TransactionController instance;
    /**
     * Last order_info seen in a server reply; startTransaction empties it, and updateFields and
     * startRedemptionUpdate copy it into the next request only when it is non-empty.
     */
    private String orderInfo;
    /**
     * Card type of the selected history record; a card-not-present capture reply whose card_type
     * is "unknown" gets this value instead.
     */
    private String cardType;
    /**
     * transactionRef, transactionNum and queryTransactionRef are copied from the selected history
     * record for refund, void and capture; queryTransactionRef also keys the void and capture
     * updates in saveTransactionHistory.
     */
    private String transactionRef;
    private String transactionNum;
    private String queryTransactionRef;
    /**
     * Fetched from the SDK on the first sale and then kept for the life of the controller; a
     * non-empty list sets the last argument of readerManager.startTransaction for a sale.
     */
    private LinkedHashMap<String, String> bankAccountList;
    public MerchantPreferences config;
    public Context context;
    public Activity activity;
    public VelsafenReaderHandler bbposHandler;
    public UsbEmvReaderHandler ibankHandler;
    public ReaderManager readerManager;
    public PaymentView display;
    public InstallmentSelection installmentHelper;
    public ProgressView uiCallback;
    /**
     * The last request built by sendTransaction; reverseTransaction, startRedemptionUpdate and the
     * -999 path modify and resend this same map rather than a copy.
     */
    public HashMap<String, String> requestData;
    public Activity redeemActivity;
    /**
     * Becomes the same map object as requestData when a -999 reply arrives; processAutoReversal
     * and sendSavedTransaction resend it.
     */
    private HashMap<String, String> reversalData;
    /**
     * Offer from the last successful rate inquiry; read by every method that checks dccEnabled, so
     * it must be set before dccEnabled turns true.
     */
    private DCCDetails dccDetails;
    /**
     * Set by updateFields, showReceipt and the card-not-present void and capture paths; sent as
     * requireSignature "1"/"0" and used as the receipt default when a result carries no value of
     * its own.
     */
    private boolean requireSignature;
    private String transactionType;
    private String extraData;
    /**
     * Server approval held while the reader or a signature or acknowledgement step is still open;
     * non-empty means an approval that refresh or showSummary may reverse. notifyResult and
     * startTransaction empty it.
     */
    private HashMap<String, String> responseData = new HashMap<>();
    /**
     * Reply held until the reader reports its own outcome; showSummary merges the reader fields
     * into it and finishes it, and refresh shows it when no approval is held.
     */
    private HashMap<String, String> pendingResponse = null;
    /**
     * Application IDs from the last onReceiveSelectAIDCommand, in the same order as the labels
     * shown, so an index chosen on screen maps straight back to its AID.
     */
    private ArrayList<String> aidList = new ArrayList<>();
    /**
     * True only after the customer accepts a DCC offer; startTransaction and
     * startCashChequeTransaction reset it, and while true requests, history rows and receipts gain
     * the converted fields.
     */
    private boolean dccEnabled = false;
    /**
     * Sent as BankAccountTypeCode only when non-empty; startTransaction resets it to empty for
     * each new transaction.
     */
    public String bankAccountType = "";
    /**
     * US locale keeps the decimal separator a dot. The constructor applies "#.00", and
     * sendTransaction replaces the instance with a "0.00" pattern whenever it deducts a
     * redemption, so 0.5 prints as "0.50" rather than ".50".
     */
    private DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(Locale.US);
    /**
     * One-shot flag armed by startRedemptionUpdate and consumed by the next non-void
     * sendTransaction, which then sends is_redemption_update "1" once.
     */
    private boolean redemptionUpdate = false;
    /**
     * When true, sendTransaction lets the card data's own is_redemption_update override its value
     * for one send and then clears the flag.
     */
    public boolean redemptionUpdatePending = false;
    /**
     * Abandons the transaction from the DCC amount dialog: cancels the reader transaction, then
     * resets the screen inputs and clears the display.
     */
    private OnClickListener cancelListener = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            TransactionController.this.readerManager.cancelTransaction();
            TransactionController.this.display.resetInputs();
            TransactionController.this.display.clear();
        }
    };
    /**
     * Declines DCC or continues past the amount dialog: the reader continues with the screen total
     * and cashback in the merchant currency, and dccEnabled stays false so nothing converted is
     * sent.
     */
    private OnClickListener dccConfirmListener = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            TransactionController.this.dccEnabled = false;
            TransactionController.this.readerManager.continueWithAmount(TransactionController.this.display.getTotalAmount(),
                    TransactionController.this.display.getCashbackAmount(), TransactionController.this.config.currencyCode);
        }
    };
    /**
     * Accepts DCC. When cashback is available, the getCashbackAmount() value is converted at
     * foreign_conv_rate, for example 10 at 1.25 gives "12.50", and a result below 1 prints without
     * a leading zero, as in ".50". Parse failures leave that value empty. The finally block still
     * continues in the foreign currency, and dccEnabled makes later requests and receipts carry
     * the converted fields.
     */
    private OnClickListener dccAcceptListener = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            String str1 = "";
            try {
                if (config.isCashbackAvailable() && !TextUtils.isEmpty(dccDetails.foreign_conv_rate)) {
                    String str2 = display.getCashbackAmount();
                    Double conversionRate = Double.parseDouble(dccDetails.foreign_conv_rate);
                    if (!TextUtils.isEmpty(str2) && Double.parseDouble(str2) * conversionRate > 0.0D) {
                        str1 = new DecimalFormat("#.00").format(Double.parseDouble(str2) * conversionRate.doubleValue());
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                dccEnabled = true;
                readerManager.continueWithAmount(dccDetails.foreign_amount, str1, dccDetails.foreign_currency);
            }
        }
    };
    /**
     * First button of the unexpected-mode dialog in setResult; restarts contactless reading.
     */
    private OnClickListener unexpectedModeListener = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            TransactionController.this.readerManager.startContactless();
        }
    };
    /**
     * Leaves contactless mode before restarting, so the reader runs a chip transaction instead.
     */
    private OnClickListener unexpectedModeRetryListener = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            TransactionController.this.readerManager.contactless = false;
            TransactionController.this.readerManager.startChipTransaction();
        }
    };
    /**
     * Reader type set through setState; every reader-specific switch in this class branches on it,
     * and none makes startTransaction just clear the screen.
     */
    public AppConstants.ReaderType deviceType = AppConstants.ReaderType.none;
    /**
     * valueOne means no reversal is running. reverseTransaction and processAutoReversal set
     * another value so the next server reply is handled as the reversal's answer, and each reader
     * branch of onReceiveTransactionResult puts it back to valueOne.
     */
    private int reversalType = AppConstants.RDRREVERSAL.valueOne;

    /**
     * Private, so getInstance is the only way to obtain a controller.
     */
    private TransactionController() {
        this.decimalFormat.applyPattern("#.00");
    }

    /**
     * Returns the shared controller, creating it on the first call; it stays unbound until init
     * and setUiHandlers have run.
     */
    public static TransactionController getInstance() {
        if (instance == null) {
            instance = new TransactionController();
        }
        return instance;
    }

    /**
     * Binds the controller to the host screen and creates the three reader handlers: the audio
     * reader selected in the merchant preferences, the USB EMV reader and the Bluetooth readers.
     */
    public final void init(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        this.config = new MerchantPreferences(context);
        this.bbposHandler = new VelsafenReaderHandler(context, this, this.config.reader);
        this.ibankHandler = new UsbEmvReaderHandler(context, this);
        this.readerManager = new ReaderManager(context, this);
    }

    /**
     * Must run before any transaction: display is used without null checks in most methods, while
     * setFlags and setEnabled skip uiCallback when it is null.
     */
    public final void setUiHandlers(PaymentView paymentview, ProgressView progressview) {
        this.display = paymentview;
        this.uiCallback = progressview;
    }

    public final void resetTerminal() {
        this.readerManager.checkConnection(true);
    }

    /**
     * This method send the transaction data to the network sdk server
     *
     * @param hmap card data of the transaction
     */
    public final void sendTransaction(HashMap<String, String> hmap) {
        // Reloads preferences so merchant id, currency and reference labels reflect the current
        // settings.
        this.config.loadPreferences();
        String str2 = this.display.getTotalAmount();
        String str3 = this.display.getCashAdvanceAmount();
        HashMap request = new HashMap();
        request.put("command", this.transactionType);
        request.put("mid", this.config.merchantId);
        request.put("ccname", hmap.get("ccname"));
        request.put("ccnum", hmap.get("ccnum"));
        // The static expiry fields, once set by a fallback_msr send, take precedence over hmap's
        // expiry for every later send until a new card transaction empties them. Card-not-present voids and captures
        // pass empty expiry values and so rely on this.
        if ((expiryYear != null) && (!expiryYear.equalsIgnoreCase(""))) {
            request.put("expiry_yyyy", expiryYear);
        } else {
            request.put("expiry_yyyy", hmap.get("expiry_yyyy"));
        }
        if ((expiryMonth != null) && (!expiryMonth.equalsIgnoreCase(""))) {
            request.put("expiry_mm", expiryMonth);
        } else {
            request.put("expiry_mm", hmap.get("expiry_mm"));
        }
        request.put("currency_code", this.config.currencyCode);
        // A positive redemption charges the card the rest, e.g. amount "100.00" with
        // redemptionAmount "30" sends "70.00"; otherwise the screen total is formatted. hmap must
        // then also carry an amount that parses.
        if ((hmap.containsKey("redemptionAmount")) && (Double.parseDouble(hmap.get("redemptionAmount")) > 0.0D)) {
            this.decimalFormat = ((DecimalFormat) NumberFormat.getInstance(Locale.US));
            this.decimalFormat.applyPattern("0.00");
            request.put("amount", this.decimalFormat
                    .format(Double.parseDouble(hmap.get("amount")) - Double.parseDouble(hmap.get("redemptionAmount"))));
        } else {
            request.put("amount", PaymentUtils.formatAmount(str2).toString());
        }
        // Tip and cashback are mutually exclusive. A tip is sent only when tips are supported, and
        // cashback only when tips are not supported and isCashbackEnabled() is true. Neither is ever sent on
        // refund. parseLong means the tip text must be a plain integer string above zero.
        if (MerchantPreferences.isTipsSupported()) {
            String str4 = this.display.getTipAmount();
            if ((!TextUtils.isEmpty(str4)) && (Long.parseLong(str4) > 0L) && (!this.transactionType.equals("refund"))) {
                request.put("tip", PaymentUtils.formatAmount(str4).toString());
            }
        } else if (this.display.isCashbackEnabled()) {
            String str4 = this.display.getCashbackAmount();
            if ((!TextUtils.isEmpty(str4)) && (!this.transactionType.equals("refund"))) {
                request.put("cashback_amount", PaymentUtils.formatAmount(str4).toString());
            }
        }
        // A sale whose getCashAdvanceAmount() value equals the getTotalAmount() value is also sent as a
        // cash advance of that amount.
        if ((this.transactionType.equals("pay")) && (str3.equals(str2))) {
            // Put as the value formatAmount returns, without toString, unlike the other amounts in
            // this map.
            request.put("cash_advance_amount", PaymentUtils.formatAmount(str3));
        }
        request.put("ref1", this.display.getRef1());
        request.put("ref2", this.display.getRef2());
        request.put("ref3", this.display.getRef3());
        request.put("ref4", this.display.getRef4());
        // Email, mobile and signature always go out empty from here; any signature reaches the
        // server through sendAcknowledgement instead.
        request.put("email", "");
        request.put("mobile", "");
        request.put("signature", "");
        request.put("extra", this.extraData);
        // emvData is copied only together with mode, so card data without a mode sends neither.
        if (hmap.containsKey("mode")) {
            request.put("mode", hmap.get("mode"));
            request.put("emvData", hmap.get("emvData"));
        }
        // Card data may name its own reader; otherwise the reader from preferences is used.
        if (hmap.containsKey("reader")) {
            request.put("reader", hmap.get("reader"));
        } else {
            request.put("reader", this.config.reader);
        }
        // Fallback swipe: flags the request and stores this card's expiry in the static fields,
        // which then win over the card data's expiry on later sends.
        if (hmap.containsKey("fallback_msr")) {
            request.put("fallback_msr", "1");
            expiryYear = hmap.get("expiry_yyyy");
            expiryMonth = hmap.get("expiry_mm");
        }
        if (!TextUtils.isEmpty(this.bankAccountType)) {
            request.put("BankAccountTypeCode", this.bankAccountType);
        }
        // Encrypted card data goes out only when both the key serial and the cipher text are
        // non-empty; the PIN block below follows the same pairing.
        if ((!TextUtils.isEmpty(hmap.get("ksn")))
                && (!TextUtils.isEmpty(hmap.get("cipher_text")))) {
            request.put("ksn", hmap.get("ksn"));
            request.put("cipher_text", hmap.get("cipher_text"));
        }
        if ((!TextUtils.isEmpty(hmap.get("pin_ksn")))
                && (!TextUtils.isEmpty(hmap.get("pin_cipher_text")))) {
            request.put("pin_ksn", hmap.get("pin_ksn"));
            request.put("pin_cipher_text", hmap.get("pin_cipher_text"));
        }
        request.put("staff_pin", this.display.getStaffPin());
        // Follow-up operations reference the history record selected on screen, so
        // display.getHistory() must be non-null for refund, void and capture.
        if ((this.transactionType.equalsIgnoreCase("refund")) || (this.transactionType.equalsIgnoreCase("void"))
                || (this.transactionType.equalsIgnoreCase("authConfirm"))) {
            request.put("transaction_ref", this.transactionRef);
            request.put("transaction_num", this.transactionNum);
            request.put("query_transaction_ref", this.queryTransactionRef);
            request.put("type", this.display.getHistory().type);
            request.put("status", this.display.getHistory().status);
            this.cardType = this.display.getHistory().card_type;
            if (!TextUtils.isEmpty(this.cardType)) {
                request.put("card_type", this.cardType);
            }
        }
        // A void of a record with loyalty data copies its stored redemption details. The JSON is
        // parsed before anything is put, so a parse failure adds none of them; a missing key stops
        // at that key, leaving redemption_data and earlier keys in.
        if (this.transactionType.equalsIgnoreCase("void")) {
            if (!TextUtils.isEmpty(display.getHistory().loyalty_json)) {
                request.put("is_redemption_update", "0");
                try {
                    JSONObject loyalty = new JSONObject(display.getHistory().loyalty_json);
                    request.put("redemption_data", display.getHistory().loyalty_json);
                    request.put("xlsTrxId", loyalty.getString("xlsTrxId"));
                    request.put("redemptionPool", loyalty.getString("redemptionPool"));
                    request.put("redemptionRatio", loyalty.getString("ratio"));
                    request.put("redemptionAmount", loyalty.getString("redemption"));
                    request.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else {
            // Consuming the flag here means a later ordinary sale goes back to "0".
            if (redemptionUpdate) {
                request.put("is_redemption_update", "1");
                redemptionUpdate = false;
            } else {
                request.put("is_redemption_update", "0");
            }
            // Sends the redemption amount from the card data, including "0" when payInFull chose a
            // full card payment; str3 is reused because the cash-advance check no longer needs it.
            if (hmap.containsKey("redemptionAmount")) {
                str3 = "0";
                if (!hmap.get("redemptionAmount").equals("0")) {
                    str3 = hmap.get("redemptionAmount");
                }
                request.put("redemptionAmount", str3);
            }
        }
        if (this.transactionType.equalsIgnoreCase("authConfirm")) {
            request.put("order_info", this.display.getHistory().order_info);
        }
        if (this.requireSignature) {
            request.put("requireSignature", "1");
        } else {
            request.put("requireSignature", "0");
        }
        // With DCC accepted on a sale, the offer's fields go out and any tip or cashback already
        // in the request is multiplied by foreign_conv_rate, e.g. a tip of 5.00 at 1.25 gives
        // converted_tip "6.25". An empty rate leaves 0, so each converted value becomes ".00".
        if ((this.transactionType.equals("pay")) && (this.dccEnabled)) {
            request.put("rate_inq_id", this.dccDetails.ID);
            request.put("converted_amount", this.dccDetails.foreign_amount);
            request.put("foreign_currency", this.dccDetails.foreign_currency);
            request.put("exchange_rate", this.dccDetails.foreign_exchange_rate);
            Double conversionRate = 0.0;
            if (!TextUtils.isEmpty(this.dccDetails.foreign_conv_rate)) {
                conversionRate = Double.parseDouble(this.dccDetails.foreign_conv_rate);
            }
            DecimalFormat amountFormat = new DecimalFormat("#.00");
            if (request.containsKey("initial_amount")) {
                str3 = (String) request.get("initial_amount");
                if (!TextUtils.isEmpty(str3)) {
                    request.put("converted_initial_amount",
                            amountFormat.format(Double.parseDouble(str3) * conversionRate.doubleValue()));
                }
            }
            if (request.containsKey("tip")) {
                str3 = (String) request.get("tip");
                if (!TextUtils.isEmpty(str3)) {
                    request.put("converted_tip",
                            amountFormat.format(Double.parseDouble(str3) * conversionRate.doubleValue()));
                }
            }
            if (request.containsKey("cashback_amount")) {
                str3 = (String) request.get("cashback_amount");
                if (!TextUtils.isEmpty(str3)) {
                    request.put("converted_cashback",
                            amountFormat.format(Double.parseDouble(str3) * conversionRate.doubleValue()));
                }
            }
        } else if (this.transactionType.equals("installment")) {
            request.put("installment_months", this.installmentHelper.getScheduleSelection());
            if (MerchantPreferences.isPlanSupported()) {
                request.put("installment_plan", this.installmentHelper.getPlanSelection());
            }
        }
        if (MerchantPreferences.isMultiMerchantSupported()) {
            request.put("merchantPartnerKey", this.display.getMerchantPartnerKey());
        }
        request.put("ref1_label", this.config.ref1Name);
        request.put("ref2_label", this.config.ref2Name);
        request.put("ref3_label", this.config.ref3Name);
        request.put("ref4_label", this.config.ref4Name);
        // Refunds keep the merchant name of the original record; every other type uses the current
        // preference.
        if (this.transactionType.equals("refund")) {
            request.put("merchant_name", this.display.getHistory().merchant_name);
        } else {
            request.put("merchant_name", MerchantPreferences.getMerchantName());
        }
        request.put("user", String.valueOf(VelsafenInterface.getInstance().getUserAccountIndex()));
        // Stored before the extras below are added; because requestData and request are the same
        // map, those later puts still reach both the stored request and the one sent.
        this.requestData = request;
        if (hmap.containsKey("forcePINSignature")) {
            this.requestData.put("forcePINSignature", hmap.get("forcePINSignature"));
        }
        if (hmap.containsKey("ByPassPIN")) {
            this.requestData.put("ByPassPIN", "1");
        }
        if (hmap.containsKey("wrt_enabled")) {
            this.requestData.put("wrt_enabled", hmap.get("wrt_enabled"));
        }
        if (hmap.containsKey("order_info")) {
            this.requestData.put("order_info", hmap.get("order_info"));
        }
        // The card data's is_redemption_update wins only while redemptionUpdatePending is armed,
        // and arming is used up by this send.
        if ((hmap.containsKey("is_redemption_update")) && (this.redemptionUpdatePending)) {
            this.redemptionUpdatePending = false;
            request.put("is_redemption_update", hmap.get("is_redemption_update"));
        }
        // Redemption details in the card data overwrite any copied from a voided record above.
        if (hmap.containsKey("xlsTrxId")) {
            request.put("xlsTrxId", hmap.get("xlsTrxId"));
            request.put("redemptionPool", hmap.get("redemptionPool"));
            request.put("redemptionAmount", hmap.get("redemptionAmount"));
            request.put("redemptionRatio", hmap.get("redemptionRatio"));
            request.toString();
        }
        ((Activity) this.context).runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                request.toString();
                VelsafenInterface.getInstance().makeTransaction((Activity) context,
                        TransactionController.this,
                        TransactionController.this, TransactionController.this, request);
            }
        });
    }

    /**
     * Resends reversalData, which the -999 path or processAutoReversal must have set first.
     */
    public final void sendSavedTransaction() {
        ((Activity) this.context).runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                VelsafenInterface.getInstance().makeTransaction((Activity) context, TransactionController.this,
                        TransactionController.this, TransactionController.this, reversalData);
            }
        });
    }

    /**
     * Refreshes the reader's busy or idle state: the audio handler acts according to its
     * readerName, the USB reader's busy state mirrors ibankReady, and any other type disables the
     * buttons.
     */
    public final void performDeviceAction() {
        switch (this.deviceType) {
            case bbpos:
            case magswipeonly: {
                VelsafenReaderHandler bbposHandler = this.bbposHandler;
                if (bbposHandler.readerName.equals("bbpos")) {
                    bbposHandler.reader.getDeviceInfo();
                } else if (bbposHandler.readerName.equals("unimag")) {
                    bbposHandler.controller.setBusy(true);
                } else if (bbposHandler.readerName.equals("goldenseed")) {
                    bbposHandler.controller.setBusy(true);
                }
                break;
            }
            case ibank: {
                UsbEmvReaderHandler usbEmvReaderHandler = this.ibankHandler;
                usbEmvReaderHandler.controller.setBusy(usbEmvReaderHandler.ibankReady);
                break;
            }
            case miura:
            case ST100:
            case wisepad_2:
            case wisepad_2_plus: {
                this.readerManager.updateIdleState();
                break;
            }
            default: {
                this.uiCallback.setButtonsEnabled(false, false);
                break;
            }
        }

    }

    @Override
    public final PaymentView getView() {
        return this.display;
    }

    @Override
    public final void setState(AppConstants.ReaderType readerType) {
        this.deviceType = readerType;
    }

    @Override
    public final AppConstants.ReaderType getState() {
        return this.deviceType;
    }

    /**
     * i indexes aidList from the last onReceiveSelectAIDCommand. ibank sends the plain reader
     * command and then falls through, so readerManager.selectAid(i) runs as well. magswipeonly has
     * no application selection.
     */
    public final void onAidSelected(int i) {
        switch (this.deviceType) {
            case bbpos:
                // firmware411 readers take the selection as a plain reader command holding the
                // chosen AID rather than as an index.
                if (bbposHandler.firmware411) {
                    VelsafenInterface.getInstance().sendPlainDataToNetwork(
                            PaymentUtils.buildReaderCommand("05", aidList.get(i)));
                    return;
                }
                bbposHandler.reader.selectApplication(i);
                return;
            case magswipeonly:
                return;
            case ibank:
                VelsafenInterface.getInstance().sendPlainDataToNetwork(PaymentUtils.buildReaderCommand("05", this.aidList.get(i)));
                // falls through
            case miura:
            case ST100:
            case wisepad_2:
            case wisepad_2_plus:
                this.readerManager.selectAid(i);
                break;
            default:
                break;
        }
    }

    /**
     * Pays the sale in full on the card: the redemption update with nothing redeemed.
     */
    public final void payInFull(HashMap<String, String> hmap) {
        startRedemptionUpdate(hmap, "0");
    }

    /**
     * Redeems the amount chosen on the Redeem screen, which puts it under "redeptionAmount".
     */
    public final void postRedeemTransaction(HashMap<String, String> hmap) {
        startRedemptionUpdate(hmap, hmap.get("redeptionAmount"));
    }

    /**
     * Resends the last request as a redemption update. requestData must be non-null. Card fields
     * missing from hmap go out as empty strings. sendTransaction builds a new map from this one,
     * so only the keys it reads from hmap take effect. A redemptionAmount of "0" is not above
     * zero, so the amount comes from the display again.
     */
    private void startRedemptionUpdate(HashMap<String, String> hmap, String redemptionAmount) {
        // Works on requestData itself, so these puts also change the stored last request; the card
        // name and number are read from cc_name and cc_number.
        HashMap<String, String> request = requestData;
        if (hmap.containsKey("cc_name")) {
            request.put("ccname", hmap.get("cc_name"));
        } else {
            request.put("ccname", "");
        }
        if (hmap.containsKey("cc_number")) {
            request.put("ccnum", hmap.get("cc_number"));
        } else {
            request.put("ccnum", "");
        }
        if (hmap.containsKey("expiry_yyyy")) {
            request.put("expiry_yyyy", hmap.get("expiry_yyyy"));
        } else {
            request.put("expiry_yyyy", "");
        }
        if (hmap.containsKey("expiry_mm")) {
            request.put("expiry_mm", hmap.get("expiry_mm"));
        } else {
            request.put("expiry_mm", "");
        }
        if (!TextUtils.isEmpty(orderInfo)) {
            request.put("order_info", orderInfo);
        }
        request.put("wrt_enabled", "false");
        request.put("is_redemption_update", "1");
        request.put("redemptionAmount", redemptionAmount);
        // Arms the flag that makes the next non-void send carry is_redemption_update "1".
        redemptionUpdate = true;
        // Supplies xlsTrxId, pool and ratio; sendTransaction copies them because xlsTrxId is
        // present, and takes redemptionAmount from the argument put above.
        if (hmap.containsKey("loyalty_json")) {
            try {
                JSONObject loyalty = new JSONObject(hmap.get("loyalty_json"));
                request.put("xlsTrxId", loyalty.getString("xlsTrxId"));
                request.put("redemptionPool", loyalty.getString("redemptionPool"));
                request.put("redemptionRatio", loyalty.getString("ratio"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        sendTransaction(request);
    }

    /**
     * Starts a transaction of the given type on the connected reader. Card-not-present
     * voids and captures are sent straight to the server with the card data from history.
     *
     * @param s transaction type
     */
    public final void startTransaction(String s) {
        // Per-transaction state is reset before the session check, so even a refused start
        // discards the previous transaction's held replies and reversal state.
        bankAccountType = "";
        responseData.clear();
        pendingResponse = null;
        reversalType = AppConstants.RDRREVERSAL.valueOne;
        orderInfo = "";
        cardType = "";
        if (!AppConstants.sessionActive) {
            display.showResult("", this.context.getResources().getString(R.string.error_fgs_init_failed));
            return;
        }
        // Fresh preferences at each start so changed settings apply to this transaction.
        this.config = new MerchantPreferences(context);
        this.transactionType = s;
        boolean flag = false;
        dccEnabled = false;
        // Follow-up types take the references of the history record selected on screen before
        // deciding between card-present and card-not-present handling.
        if (s.equals("void") || s.equals("refund") || s.equals("authConfirm")) {
            History history = display.getHistory();
            transactionRef = history.transaction_ref;
            transactionNum = history.transaction_num;
            queryTransactionRef = history.transaction_ref;
            if (s.equals("void")) {
                // A void goes card-not-present when any of these holds: the getTotalAmount()
                // value parses to 0; it is a preauth and card-present preauth voids are off; or it
                // is not a preauth and the SDK's card-present-void flag is not "1". && binds
                // tighter than ||. parseLong requires that value to be an integer string.
                // onReceiveTransactionResult repeats this test so the reply is routed the same
                // way.
                if (Long.parseLong(this.display.getTotalAmount()) == 0L
                        || !MerchantPreferences.isCardPresentVoidPreauth()
                        && PaymentUtils.isPreauth(this.display.getHistory().type, this.display.getHistory().status)
                        || !VelsafenInterface.getInstance().getCardPresentVoid().trim().equals("1")
                        && !PaymentUtils.isPreauth(this.display.getHistory().type, this.display.getHistory().status)) {
                    this.display.showMessage(context.getResources().getString(R.string.msg_processing));
                    this.display.showProgress(TransactionInterfaceListener.TRANXPROGRESS.processing);
                    HashMap<String, String> cardData = new HashMap<>();
                    History voidHistory = display.getHistory();
                    cardData.put("ccname", voidHistory.ccname);
                    cardData.put("ccnum", voidHistory.ccnum);
                    cardData.put("expiry_yyyy", "");
                    cardData.put("expiry_mm", "");
                    // A card-not-present void follows the void-signature preference, while the
                    // capture below always asks for a signature.
                    requireSignature = MerchantPreferences.isVoidSignatureEnabled();
                    sendTransaction(cardData);
                    return;
                }
            } else if (s.equals("authConfirm")
                    && !MerchantPreferences.isCardPresentCapture()) {
                display.showMessage(context.getResources().getString(R.string.msg_processing));
                display.showProgress(TransactionInterfaceListener.TRANXPROGRESS.processing);
                HashMap<String, String> cardData = new HashMap<>();
                History captureHistory = display.getHistory();
                cardData.put("ccname", captureHistory.ccname);
                cardData.put("ccnum", captureHistory.ccnum);
                cardData.put("expiry_yyyy", "");
                cardData.put("expiry_mm", "");
                requireSignature = true;
                sendTransaction(cardData);
                return;
            }
        }
        // Reached only for card-present transactions; clearing the static expiry stops a previous
        // fallback card's expiry from going out with this card.
        expiryYear = "";
        expiryMonth = "";
        // Audio and USB readers start and return here; miura and ST100 go on to the common
        // readerManager start below, and wisepad readers start without DCC or account selection.
        switch (this.deviceType) {
            case bbpos:
            case magswipeonly: {
                VelsafenReaderHandler handler = this.bbposHandler;
                String currencyCode = this.config.currencyCode;
                // The handler's currency is filled only when empty, so an earlier value stays.
                if (TextUtils.isEmpty(handler.currencyCode)) {
                    handler.currencyCode = currencyCode;
                }
                // Drops fallback permission, the chip error count and the previous online request
                // data before a new card read.
                handler.fallbackAllowed = false;
                handler.chipErrorCount = 0;
                handler.onlineRequestData = null;
                handler.startCardRead();
                return;
            }
            case ibank: {
                // Restarts the USB card-check thread and sets connectPending, then prompts for the
                // chip.
                this.ibankHandler.usbReceiver.cr.stopCheckCardThread();
                this.ibankHandler.usbReceiver.cr.createCheckCardThread();
                this.ibankHandler.connectPending = true;
                this.ibankHandler.controller.getView()
                        .showMessage(this.ibankHandler.context.getResources().getString(R.string.msg_chip));
                return;
            }
            case miura:
                break;
            case ST100:
                this.display.showMessage(this.context.getResources().getString(R.string.msg_processing));
                this.display.showProgress(TransactionInterfaceListener.TRANXPROGRESS.processing);
                break;
            case wisepad_2:
            case wisepad_2_plus:
                this.readerManager.contactless = false;
                this.readerManager.startTransaction(config.currencyCode, false, false);
                return;
            case none:
                this.display.clear();
                return;
            default:
                return;
        }
        this.readerManager.contactless = false;
        // Only a sale can offer DCC and account selection: DCC follows the preference, and account
        // selection needs a non-empty bank account list.
        if (s.equals("pay")) {
            String currencyCode = config.currencyCode;
            boolean dccSupported = MerchantPreferences.isDccSupported();
            if (transactionType.equals("pay")) {
                if (bankAccountList == null) {
                    bankAccountList = VelsafenInterface.getInstance().getBankAccountList();
                }
                if (!bankAccountList.isEmpty()) {
                    flag = true;
                }
            }
            this.readerManager.startTransaction(currencyCode, dccSupported, flag);
            return;
        }
        this.readerManager.startTransaction(config.currencyCode, false, false);
    }

    /**
     * Sends a cash, cheque or card-less transaction of the given type to the server.
     *
     * @param s  transaction type
     * @param s2 initial amount
     * @param s3 transaction mode
     */
    public final void startCashChequeTransaction(String s, String s2, String s3) {
        this.config.loadPreferences();
        transactionType = s;
        dccEnabled = false;
        StringBuilder text = new StringBuilder("startProcessingCashCheque=");
        MerchantPreferences preferences = this.config;
        text.append(preferences.merchantId);
        StringBuilder amountLog = new StringBuilder("startProcessingCashCheque111=");
        amountLog.append(PaymentUtils.formatAmount(s2, preferences.currencyCode).toString());
        HashMap request = new HashMap();
        String str3 = this.display.getTotalAmount();
        // Device and transaction time share one local timestamp with a numeric zone offset such as
        // "+0000".
        text = new StringBuilder("yyyy-MM-dd HH:mm:ss Z");
        SimpleDateFormat timestampFormat = new SimpleDateFormat(text.toString(), Locale.US);
        text = new StringBuilder(timestampFormat.format(Calendar.getInstance().getTime()));
        String str1 = text.toString();
        request.put("type", s);
        request.put("transaction_response_code", "0");
        request.put("mid", config.merchantId);
        // amount is the screen total while initial_amount is the s2 argument; both go through
        // formatAmount.
        request.put("amount", PaymentUtils.formatAmount(str3).toString());
        request.put("initial_amount", PaymentUtils.formatAmount(s2).toString());
        String str2;
        // Tip text is stripped of dots, commas, apostrophes and spaces before the integer check,
        // so "1,50" becomes "150" and formatAmount receives "150"; refunds never carry a tip.
        if (MerchantPreferences.isTipsSupported()) {
            s2 = display.getTipAmount();
            str2 = s2.replace(".", "").replace(",", "").replace("'", "").replace(" ", "");
            if ((!TextUtils.isEmpty(str2)) && (Long.parseLong(str2) > 0L) && (!transactionType.equals("refund"))) {
                request.put("tip", PaymentUtils.formatAmount(str2).toString());
            }
        }
        request.put("currency", config.currencyCode);
        request.put("currency_code", config.currencyCode);
        request.put("device_time", str1);
        request.put("transaction_mode", s3);
        request.put("transaction_time", str1);
        request.put("ref1", display.getRef1());
        request.put("ref2", display.getRef2());
        request.put("ref3", display.getRef3());
        request.put("ref4", display.getRef4());
        // card_type carries the transaction mode passed as s3.
        request.put("card_type", s3);
        // cash and cheque go out with command pay while type keeps "cash" or "cheque"; any other
        // type is sent as its own command.
        if ((!s.equals("cash")) && (!s.equals("cheque"))) {
            if (s.equals("refund")) {
                request.put("command", "refund");
            } else {
                request.put("command", s);
            }
        } else {
            request.put("command", "pay");
        }
        if (s.equals("refund")) {
            History history = display.getHistory();
            transactionRef = history.transaction_ref;
            transactionNum = history.transaction_num;
            queryTransactionRef = history.transaction_ref;
            request.put("transaction_ref", transactionRef);
            request.put("transaction_num", transactionNum);
            request.put("query_transaction_ref", queryTransactionRef);
        }
        // order_info is merchant id, device id and the current milliseconds joined, so it changes
        // with each millisecond.
        s2 = config.merchantId;
        s3 = VelsafenInterface.getInstance().getDeviceId(context);
        request.put("order_info", s2 + s3 + System.currentTimeMillis());
        request.toString();
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                VelsafenInterface.getInstance().makeCashChequeTransactionTask((Activity) TransactionController.this.context, TransactionController.this, TransactionController.this, request);
            }
        });
    }

    @Override
    public final void onReceiveNetworkStatus(int i, HashMap<String, String> hmap) {
        if (i == 1) {
            this.display.clear();
            retryConnection(this.context, hmap, this.transactionType);
        }
        if (i == 3) {
            this.display.clear();
            retryConnection(this.context, hmap, this.transactionType);
        }
    }

    @Override
    public final void onReceiveParsedTransactionResponse(HashMap<String, String> hmap) {
        VelsafenInterface.getInstance().disconnectNetworkTask();
        onReceiveTransactionResult(hmap);
    }

    @Override
    public final void onReceiveSelectAIDCommand(List<String> list) {
        ArrayList<String> aidLabels = new ArrayList<>();
        aidList.clear();
        for (int i = 0; i < list.size(); i++) {
            String[] arrayOfString = list.get(i).split(" ");
            aidList.add(arrayOfString[0]);
            aidLabels.add(PaymentUtils.hexToText(arrayOfString[1]));
        }
        display.showMerchantList(aidLabels);
    }

    @Override
    public final void onReceiveFailedVerifyFgsPin(int error) {
        display.clear();
        PaymentUtils.showFgsPinError(context, error);
    }

    @Override
    public final void onReceiveTransactionResult(HashMap<String, String> hmap) {
        hmap.toString();
        String transaction_message = hmap.get("transaction_message");
        // Remembered for later update and redemption sends.
        if (hmap.containsKey("order_info")) {
            orderInfo = hmap.get("order_info");
        }
        // A connection failure ends a sale-type transaction with a retry result, but for void and
        // refund it sends a valueTwo reversal of the reply's order instead.
        if ((!TextUtils.isEmpty(transaction_message)) && (transaction_message.equalsIgnoreCase("Unable to connect to the server"))) {
            if ((!transactionType.equals("void")) && (!transactionType.equals("refund"))) {
                display.clear();
                retryConnection(context, hmap, transactionType);
                return;
            }
            reverseTransaction(hmap.get("order_info"), AppConstants.RDRREVERSAL.valueTwo);
            return;
        }
        // transaction_response_code must be present from here on, or these comparisons throw. Code
        // -998 shows the host-timeout message and stops.
        if (hmap.get("transaction_response_code").equalsIgnoreCase("-998")) {
            display.clear();
            display.showResult("-100", context.getResources().getString(R.string.error_host_timeout));
            return;
        }
        // Code -999 turns the last request into reversalData, marked RepeatTransaction with the
        // reply's ref and order, for a later sendSavedTransaction or processAutoReversal.
        if (hmap.get("transaction_response_code").equalsIgnoreCase("-999")) {
            reversalData = requestData;
            reversalData.put("task", "RepeatTransaction");
            reversalData.put("transaction_ref", hmap.get("transaction_ref"));
            reversalData.put("order_info", hmap.get("order_info"));
            // When AppConstants.pendingCount has reached 3 the counter restarts and the reversal
            // goes out at once; otherwise the screens close and reversalData is kept. pendingCount
            // is not increased in this class.
            if (AppConstants.pendingCount == 3) {
                AppConstants.pendingCount = 0;
                if (hmap.containsKey("amount")) {
                    reversalData.put("amount", hmap.get("amount"));
                }
                processAutoReversal();
                return;
            }
            display.clear();
            finishActivity();
            PaymentUtils.dismissProgress();
            if (hmap.containsKey("amount")) {
                reversalData.put("amount", hmap.get("amount"));
            }
            display.dismissDialog();
            return;
        }
        // Any other code restarts pendingCount.
        AppConstants.pendingCount = 0;
        // Codes -697, -696 and -695 go to the redemption screens: -697 with loyalty data shows the
        // summary, otherwise each shows the transaction with a message, and -697 without loyalty
        // data reuses the -695 message.
        if ((hmap.containsKey("transaction_response_code")) && (hmap.get("transaction_response_code").equals("-697"))) {
            PaymentUtils.dismissProgress();
            if (hmap.containsKey("loyalty_json")) {
                display.showSummary(hmap);
                return;
            }
            display.showTransaction(hmap, context.getResources().getString(R.string.redeem_full_card_payment_dialog_msg_695));
            return;
        }
        if ((hmap.containsKey("transaction_response_code")) && (hmap.get("transaction_response_code").equals("-696"))) {
            PaymentUtils.dismissProgress();
            display.showTransaction(hmap, context.getResources().getString(R.string.redeem_full_card_payment_dialog_msg_696));
            return;
        }
        if ((hmap.containsKey("transaction_response_code")) && (hmap.get("transaction_response_code").equals("-695"))) {
            PaymentUtils.dismissProgress();
            display.showTransaction(hmap, context.getResources().getString(R.string.redeem_full_card_payment_dialog_msg_695));
            return;
        }
        // Same card-not-present void test as startTransaction, checked without the zero-amount
        // case, which follows; both send the reply straight to markSignatureRequired.
        if (transactionType.equals("void")
                && (!MerchantPreferences.isCardPresentVoidPreauth()
                && PaymentUtils.isPreauth(display.getHistory().type, display.getHistory().status)
                || !VelsafenInterface.getInstance().getCardPresentVoid().trim().equals("1")
                && !PaymentUtils.isPreauth(display.getHistory().type, display.getHistory().status))) {
            PaymentUtils.dismissProgress();
            markSignatureRequired(hmap);
            return;
        }
        if ((transactionType.equals("void")) && (Long.parseLong(display.getTotalAmount()) == 0L)) {
            PaymentUtils.dismissProgress();
            markSignatureRequired(hmap);
            return;
        }
        // Card-not-present capture always asks for a signature, clears a valueTwo reversal state
        // and replaces an "unknown" card type with the one from the history record.
        if ((transactionType.equals("authConfirm")) && (!MerchantPreferences.isCardPresentCapture())) {
            PaymentUtils.dismissProgress();
            if (reversalType == AppConstants.RDRREVERSAL.valueTwo) {
                reversalType = AppConstants.RDRREVERSAL.valueOne;
            }
            hmap.put("requireSignature", "1");
            String cardType = hmap.get("card_type");
            if ((!TextUtils.isEmpty(cardType)) && (cardType.equalsIgnoreCase("unknown"))
                    && (!TextUtils.isEmpty(this.cardType))) {
                hmap.put("card_type", this.cardType);
            }
            handleTransactionResult(hmap);
            return;
        }
        PaymentUtils.dismissProgress();
        deviceType.name();
        // Card-present replies: each reader branch decides whether the reply goes back to the
        // reader, is held for showSummary, or finishes now.
        switch (deviceType) {
            case bbpos: {
                String responseCode = hmap.get("transaction_response_code");
                hmap.get("transaction_message");
                // With fallbackMsr and no reversal running, older firmware on a non-refund hands
                // ARC, IAD and IS back to the reader and holds the reply, approvals in
                // responseData and others in pendingResponse; firmware411 or a refund merges the
                // handler's online request data and finishes at once.
                if ((bbposHandler.fallbackMsr) && (this.reversalType == AppConstants.RDRREVERSAL.valueOne)) {
                    if ((!bbposHandler.firmware411) && (!transactionType.equals("refund"))) {
                        if (responseCode.equalsIgnoreCase("0")) {
                            responseData = hmap;
                        } else {
                            pendingResponse = hmap;
                        }
                        String ARC = hmap.get("ARC");
                        String IAD = hmap.get("IAD");
                        String IS = hmap.get("IS");
                        bbposHandler.sendOnlineResult(ARC, IAD, IS);
                    } else {
                        if (bbposHandler.onlineRequestData != null) {
                            hmap.putAll(bbposHandler.onlineRequestData);
                        }
                        handleTransactionResult(hmap);
                    }
                } else if (this.reversalType == AppConstants.RDRREVERSAL.valueOne) {
                    handleTransactionResult(hmap);
                }
                // A reversal's reply is held in pendingResponse. On the fallbackMsr path with
                // older firmware, valueTwo sends an empty online result to the reader and
                // valueThree finishes now; every other case finishes now. reversalType then
                // returns to valueOne.
                if (this.reversalType != AppConstants.RDRREVERSAL.valueOne) {
                    pendingResponse = hmap;
                    if ((bbposHandler.fallbackMsr) && (!bbposHandler.firmware411)) {
                        if (reversalType == AppConstants.RDRREVERSAL.valueTwo) {
                            bbposHandler.sendOnlineResult("", "", "");
                        } else if (reversalType == AppConstants.RDRREVERSAL.valueThree) {
                            handleTransactionResult(hmap);
                        }
                    } else {
                        handleTransactionResult(hmap);
                    }
                    reversalType = AppConstants.RDRREVERSAL.valueOne;
                }
                return;
            }
            // Swipe-only and USB readers finish at once and clear any reversal state.
            case magswipeonly: {
                reversalType = AppConstants.RDRREVERSAL.valueOne;
                handleTransactionResult(hmap);
                return;
            }
            case ibank: {
                reversalType = AppConstants.RDRREVERSAL.valueOne;
                handleTransactionResult(hmap);
                break;
            }
            case miura: {
                String responseCode = hmap.get("transaction_response_code");
                // A reversal's reply is held; for valueTwo the reader continues with empty issuer
                // data and, outside EMV mode, the result also finishes now.
                if (reversalType != AppConstants.RDRREVERSAL.valueOne) {
                    pendingResponse = hmap;
                    if (reversalType == AppConstants.RDRREVERSAL.valueTwo) {
                        readerManager.continueTransaction("", "", "", false);
                        if (!readerManager.emvMode) {
                            handleTransactionResult(hmap);
                        }
                    } else {
                        handleTransactionResult(hmap);
                    }
                    reversalType = AppConstants.RDRREVERSAL.valueOne;
                    return;
                }
                String ARC = hmap.get("ARC");
                String IS = hmap.get("IS");
                String IAD = hmap.get("IAD");
                // EMV mode: approvals go to responseData, others to pendingResponse. An online
                // reader gets ARC, IAD and IS unless its data already says terminate, in which
                // case the card-removal prompt shows and the merged result finishes. Once the
                // reader has left the online state, a decline finishes and an approval is reversed
                // with valueThree.
                if (readerManager.emvMode) {
                    if (responseCode.equalsIgnoreCase("0")) {
                        responseData = hmap;
                    } else {
                        pendingResponse = hmap;
                    }
                    if (readerManager.state == ReaderManager.TransactionState.online) {
                        if (readerManager.responseData.containsKey("terminate")) {
                            hmap.putAll(readerManager.responseData);
                            readerManager.writeDisplay(context.getResources().getString(R.string.error_remove_card));
                            handleTransactionResult(hmap);
                            return;
                        }
                        readerManager.continueTransaction(ARC, IAD, IS, readerManager.emvMode);
                        return;
                    }
                    if (!responseCode.equalsIgnoreCase("0")) {
                        handleTransactionResult(hmap);
                        return;
                    }
                    reverseTransaction(responseData.get("order_info"), AppConstants.RDRREVERSAL.valueThree);
                    return;
                }
                // Outside EMV mode, -840 and -841 ask the reader for a PIN, with -841 passing
                // true; any other code schedules the idle screen and finishes.
                if ((!responseCode.equalsIgnoreCase("-840")) && (!responseCode.equalsIgnoreCase("-841"))) {
                    readerManager.scheduleIdleScreen(100);
                    handleTransactionResult(hmap);
                    return;
                }
                boolean flag = responseCode.equalsIgnoreCase("-841");
                readerManager.requestPin(hmap.get("card_type"), config.currencyCode, flag);
                return;
            }
            case ST100: {
                ReaderManager.TransactionState mPSState = readerManager.state;
                mPSState.name();
                String responseCode = hmap.get("transaction_response_code");
                hmap.get("transaction_message");
                // Like miura, except a valueTwo reversal continues the reader only while it is
                // online.
                if (reversalType != AppConstants.RDRREVERSAL.valueOne) {
                    pendingResponse = hmap;
                    if (reversalType == AppConstants.RDRREVERSAL.valueTwo
                            && readerManager.state == ReaderManager.TransactionState.online) {
                        readerManager.continueTransaction("", "", "", false);
                        if (!readerManager.emvMode) {
                            handleTransactionResult(hmap);
                        }
                    } else {
                        handleTransactionResult(hmap);
                    }
                    reversalType = AppConstants.RDRREVERSAL.valueOne;
                    return;
                }
                String ARC = hmap.get("ARC");
                String IS = hmap.get("IS");
                String IAD = hmap.get("IAD");
                if (readerManager.emvMode) {
                    hmap.toString();
                    if (responseCode.equalsIgnoreCase("0")) {
                        responseData = hmap;
                    } else {
                        pendingResponse = hmap;
                    }
                    if (readerManager.state != ReaderManager.TransactionState.online) {
                        if (!responseCode.equalsIgnoreCase("0")) {
                            handleTransactionResult(hmap);
                            return;
                        }
                        reverseTransaction(responseData.get("order_info"), AppConstants.RDRREVERSAL.valueThree);
                        return;
                    }
                    // The reader continues unless its data says terminate; void and refund then
                    // merge the reader data and finish at once, while other types wait for the
                    // reader's outcome.
                    if (!readerManager.responseData.containsKey("terminate")) {
                        readerManager.continueTransaction(ARC, IAD, IS, readerManager.emvMode);
                    }
                    if ((transactionType.equals("void")) || (transactionType.equals("refund"))) {
                        hmap.putAll(readerManager.responseData);
                        handleTransactionResult(hmap);
                        return;
                    }
                } else {
                    if ((responseCode.equalsIgnoreCase("-840")) || (responseCode.equalsIgnoreCase("-841"))) {
                        boolean flag = responseCode.equalsIgnoreCase("-841");
                        readerManager.requestPin(hmap.get("card_type"), config.currencyCode, flag);
                        return;
                    }
                    // Outside EMV mode the reader continues with the issuer data and the result
                    // finishes in the same step.
                    readerManager.continueTransaction(ARC, IAD, IS, readerManager.emvMode);
                    handleTransactionResult(hmap);
                }
                return;
            }
            case wisepad_2:
            case wisepad_2_plus: {
                String responseCode = hmap.get("transaction_response_code");
                hmap.get("transaction_message");
                // Same reversal handling as miura.
                if (reversalType != AppConstants.RDRREVERSAL.valueOne) {
                    pendingResponse = hmap;
                    if (reversalType == AppConstants.RDRREVERSAL.valueTwo) {
                        readerManager.continueTransaction("", "", "", false);
                        if (!readerManager.emvMode) {
                            handleTransactionResult(hmap);
                        }
                    } else {
                        handleTransactionResult(hmap);
                    }
                    reversalType = AppConstants.RDRREVERSAL.valueOne;
                    return;
                }
                String ARC = hmap.get("ARC");
                String IS = hmap.get("IS");
                String IAD = hmap.get("IAD");
                if (readerManager.emvMode) {
                    hmap.toString();
                    if (responseCode.equalsIgnoreCase("0")) {
                        responseData = hmap;
                    } else {
                        pendingResponse = hmap;
                    }
                    if (readerManager.state != ReaderManager.TransactionState.online) {
                        if (!responseCode.equalsIgnoreCase("0")) {
                            handleTransactionResult(hmap);
                            return;
                        }
                        reverseTransaction(responseData.get("order_info"), AppConstants.RDRREVERSAL.valueThree);
                        return;
                    }
                    // An online reader that already says terminate gets nothing further here, and
                    // outside EMV mode the result finishes without continuing the reader.
                    if (!readerManager.responseData.containsKey("terminate")) {
                        readerManager.continueTransaction(ARC, IAD, IS, readerManager.emvMode);
                        return;
                    }
                } else {
                    if ((responseCode.equalsIgnoreCase("-840")) || (responseCode.equalsIgnoreCase("-841"))) {
                        boolean flag = responseCode.equalsIgnoreCase("-841");
                        readerManager.requestPin(hmap.get("card_type"), config.currencyCode, flag);
                        return;
                    }
                    handleTransactionResult(hmap);
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Resends requestData with is_reversal and the given order; reversalKind in reversalType tells
     * onReceiveTransactionResult how to treat the answer. Amount and loyalty details come from the
     * held approval when present, and unlike sendTransaction this call runs on the current thread.
     */
    private void reverseTransaction(String orderId, int reversalKind) {
        requestData.put("is_reversal", "1");
        requestData.put("order_info", orderId);
        reversalType = reversalKind;
        if ((responseData != null) && (responseData.containsKey("amount"))) {
            requestData.put("amount", responseData.get("amount"));
        }
        if ((responseData != null) && (responseData.containsKey("loyalty_json"))) {
            try {
                JSONObject loyalty = new JSONObject(responseData.get("loyalty_json"));
                requestData.put("xlsTrxId", loyalty.getString("xlsTrxId"));
                requestData.put("redemptionPool", loyalty.getString("redemptionPool"));
                requestData.put("redemptionRatio", loyalty.getString("ratio"));
                requestData.put("redemptionAmount", loyalty.getString("redemption"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        VelsafenInterface.getInstance().makeTransaction((Activity) this.context, this, this, this, requestData);
    }

    /**
     * Sends reversalData as an authorizationRequest flagged is_reversal, with reversalType
     * valueTwo, taking the amount and loyalty details from responseData when it has them.
     */
    public final void processAutoReversal() {
        StringBuilder logMessage = new StringBuilder("processAutoReversal >");
        logMessage.append(this.reversalData.toString());
        this.display.showMessage(this.context.getResources().getString(R.string.msg_processing));
        display.showProgress(TransactionInterfaceListener.TRANXPROGRESS.processing);
        reversalData.put("is_reversal", "1");
        reversalData.put("task", "authorizationRequest");
        reversalType = AppConstants.RDRREVERSAL.valueTwo;
        if ((this.responseData != null) && (this.responseData.containsKey("amount"))) {
            this.reversalData.put("amount", this.responseData.get("amount"));
        }
        if ((this.responseData != null) && (this.responseData.containsKey("loyalty_json"))) {
            try {
                JSONObject loyalty = new JSONObject(this.responseData.get("loyalty_json"));
                this.reversalData.put("xlsTrxId", loyalty.getString("xlsTrxId"));
                this.reversalData.put("redemptionPool", loyalty.getString("redemptionPool"));
                this.reversalData.put("redemptionRatio", loyalty.getString("ratio"));
                this.reversalData.put("redemptionAmount", loyalty.getString("redemption"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        VelsafenInterface.getInstance().makeTransaction((Activity) this.context, this, this, this, this.reversalData);
    }

    /**
     * Finishes a card-not-present void: a valueTwo reversal state is cleared and requireSignature
     * follows the void-signature preference.
     */
    private void markSignatureRequired(HashMap<String, String> result) {
        if (reversalType == AppConstants.RDRREVERSAL.valueTwo) {
            reversalType = AppConstants.RDRREVERSAL.valueOne;
        }
        String str = "0";
        if (MerchantPreferences.isVoidSignatureEnabled()) {
            str = "1";
        }
        result.put("requireSignature", str);
        handleTransactionResult(result);
    }

    /**
     * Routes a final result after closing any redeem screen. An approval with require_signature
     * "1" when config.fgsCountThree is set is held in responseData and acknowledged if pending or
     * shown without saving; other pending results are held and acknowledged; everything else is
     * saved and shown.
     */
    private void handleTransactionResult(HashMap<String, String> result) {
        result.toString();
        finishActivity();
        if ((result.containsKey("transaction_response_code"))
                && (result.get("transaction_response_code").equals("0"))
                && (config.fgsCountThree)
                && (result.containsKey("require_signature"))
                && (result.get("require_signature").equals("1"))) {
            responseData = result;
            if ((result.containsKey("status")) && (result.get("status").contains("pending"))) {
                sendAcknowledgement(result);
                return;
            }
            showApprovedReceipt(result);
            return;
        }
        if ((result.containsKey("status")) && (result.get("status").contains("pending"))) {
            responseData = result;
            sendAcknowledgement(result);
            return;
        }
        showReceiptAndFinish(result);
    }

    /**
     * Shows the fields without saving history or clearing held state, so responseData stays for
     * onSignatureReceived.
     */
    private void showApprovedReceipt(HashMap<String, String> result) {
        display.showFields(result);
        display.clear();
    }

    /**
     * Saving comes before notifyResult because notifyResult empties responseData and
     * pendingResponse, which ends the transaction.
     */
    private void showReceiptAndFinish(HashMap<String, String> result) {
        saveTransactionHistory(result);
        notifyResult(result);
        display.clear();
    }

    /**
     * Adds the signature to the held response. When the intent marks a pending signature, its
     * code, message and status replace the held ones, and code -109 instead ends with a retry
     * result; that intent must carry transaction_response_code.
     */
    public final void onSignatureReceived(Intent intent) {
        responseData.put("signature", intent.getStringExtra("signature"));
        String str = intent.getStringExtra("pending_sig");
        if ((!TextUtils.isEmpty(str)) && (str.equalsIgnoreCase("true"))) {
            str = intent.getStringExtra("transaction_response_code");
            if (str.equalsIgnoreCase("-109")) {
                display.clear();
                retryConnection(context, responseData, transactionType);
                return;
            }

            responseData.put("transaction_response_code", str);
            responseData.put("transaction_message", intent.getStringExtra("transaction_message"));
            responseData.put("status", intent.getStringExtra("status"));
        }
        showReceiptAndFinish(responseData);
    }

    /**
     * Saves history first, then acknowledges a pending result. A pendingSig status without a
     * signature marks pending_sig and shows the fields, sending nothing yet. The request carries
     * only the signature, merchant id from pg_mid, ref, TSI and TC that are present.
     */
    private void sendAcknowledgement(HashMap<String, String> result) {
        saveTransactionHistory(result);
        HashMap request = new HashMap();
        String str = "";
        if (result.containsKey("status")) {
            str = result.get("status");
        }
        if ((!TextUtils.isEmpty(str)) && (str.equalsIgnoreCase("pendingSig"))) {
            if (!result.containsKey("signature")) {
                result.put("pending_sig", "true");
                showApprovedReceipt(result);
                return;
            }
            request.put("signature", result.get("signature"));
        }
        if (result.containsKey("pg_mid")) {
            request.put("mid", result.get("pg_mid"));
        }
        if (result.containsKey("transaction_ref")) {
            request.put("transaction_ref", result.get("transaction_ref"));
        }

        if (result.containsKey("TSI")) {
            request.put("TSI", result.get("TSI"));
        }
        if (result.containsKey("TC")) {
            request.put("TC", result.get("TC"));
        }
        VelsafenInterface.getInstance().sendAcknowledge(context, this, this, request);
    }

    /**
     * Void and capture only update the original record, and only on approval ("0"). They never add
     * a new row. Only the types in the final list are saved as new rows. A missing
     * transaction_response_code counts as a decline.
     */
    private void saveTransactionHistory(HashMap<String, String> result) {
        result.toString();
        DBModel dbModel = DBModel.getInstance(this.context);
        // Overwrites the result's type with the current transaction type, so a reversal's reply is
        // stored under the original type.
        result.put("type", this.transactionType);
        if (this.transactionType.equals("void")) {
            if ("0".equalsIgnoreCase(result.get("transaction_response_code"))) {
                History.voidTransaction(dbModel.getDatabase(true), queryTransactionRef, result.get("transaction_ref"));
            }
            return;
        }
        if (transactionType.equals("authConfirm")) {
            if ("0".equalsIgnoreCase(result.get("transaction_response_code"))) {
                History.capturePreAuth(dbModel.getDatabase(true), queryTransactionRef, result.get("transaction_ref"));
            }
            return;
        }

        // Approvals get status done unless the server gave one, except cash and cheque, which are
        // always settled; declines get declined only when no status was given.
        if ("0".equalsIgnoreCase(result.get("transaction_response_code"))) {
            if ((!transactionType.equals("cash")) && (!this.transactionType.equals("cheque"))) {
                if (!result.containsKey("status")) {
                    result.put("status", "done");
                }
            } else {
                result.put("status", "settled");
            }
        } else if (!result.containsKey("status")) {
            result.put("status", "declined");
        }
        result.put("ref1_label", config.ref1Name);
        result.put("ref2_label", config.ref2Name);
        result.put("ref3_label", config.ref3Name);
        result.put("ref4_label", config.ref4Name);
        // Merchant and terminal ids come from the server's pg_mid and pg_setting1.
        result.put("merchant_id", result.get("pg_mid"));
        result.put("merchant_name", MerchantPreferences.getMerchantName());
        result.put("terminal_id", result.get("pg_setting1"));
        String.valueOf(VelsafenInterface.getInstance().getUserAccountIndex());
        result.put("user", String.valueOf(VelsafenInterface.getInstance().getUserAccountIndex()));
        // Same DCC conversion as in sendTransaction, applied to the stored record.
        if (this.dccEnabled) {
            result.put("converted_amount", this.dccDetails.foreign_amount);
            result.put("foreign_currency", this.dccDetails.foreign_currency);
            result.put("exchange_rate", this.dccDetails.foreign_exchange_rate);
            Double conversionRate = 0.0;
            if (!TextUtils.isEmpty(this.dccDetails.foreign_conv_rate)) {
                conversionRate = Double.parseDouble(this.dccDetails.foreign_conv_rate);
            }
            DecimalFormat amountFormat = new DecimalFormat("#.00");
            String str;
            if (result.containsKey("initial_amount")) {
                str = result.get("initial_amount");
                if (!TextUtils.isEmpty(str)) {
                    result.put("converted_initial_amount",
                            amountFormat.format(Double.parseDouble(str) * conversionRate.doubleValue()));
                }
            }
            if (result.containsKey("tip")) {
                str = result.get("tip");
                if (!TextUtils.isEmpty(str)) {
                    result.put("converted_tip",
                            amountFormat.format(Double.parseDouble(str) * conversionRate.doubleValue()));
                }
            }
            if (result.containsKey("cashback_amount")) {
                str = result.get("cashback_amount");
                if (!TextUtils.isEmpty(str)) {
                    result.put("converted_cashback",
                            amountFormat.format(Double.parseDouble(str) * conversionRate.doubleValue()));
                }
            }
        }
        if ((transactionType.equals("pay")) || (transactionType.equals("refund"))
                || (transactionType.equals("installment")) || (transactionType.equals("authorization"))
                || (transactionType.equals("cash")) || (transactionType.equals("cheque"))) {
            if (transactionType.equals("refund")) {
                // Refund rows keep the original record's merchant name.
                result.put("merchant_name", display.getHistory().merchant_name);
            }
            new History(result).saveToDB(dbModel.getDatabase(true));
        }
    }

    /**
     * Puts the DCC fields again, which overwrites those saveTransactionHistory already put on the
     * same map, defaults requireSignature to the controller flag, shows the receipt, and resets
     * the audio reader's chip error count and the held replies.
     */
    private void notifyResult(HashMap<String, String> result) {
        result.toString();
        if (this.dccEnabled) {
            result.put("converted_amount", this.dccDetails.foreign_amount);
            result.put("foreign_currency", this.dccDetails.foreign_currency);
            result.put("exchange_rate", this.dccDetails.foreign_exchange_rate);
            Double conversionRate = 0.0;
            if (!TextUtils.isEmpty(this.dccDetails.foreign_conv_rate)) {
                conversionRate = Double.parseDouble(this.dccDetails.foreign_conv_rate);
            }
            DecimalFormat amountFormat = new DecimalFormat("#.00");
            String str;
            if (result.containsKey("initial_amount")) {
                str = result.get("initial_amount");
                if (!TextUtils.isEmpty(str)) {
                    result.put("converted_initial_amount",
                            amountFormat.format(Double.parseDouble(str) * conversionRate.doubleValue()));
                }
            }
            if (result.containsKey("tip")) {
                str = result.get("tip");
                if (!TextUtils.isEmpty(str)) {
                    result.put("converted_tip",
                            amountFormat.format(Double.parseDouble(str) * conversionRate.doubleValue()));
                }
            }
            if (result.containsKey("cashback_amount")) {
                str = result.get("cashback_amount");
                if (!TextUtils.isEmpty(str)) {
                    result.put("converted_cashback",
                            amountFormat.format(Double.parseDouble(str) * conversionRate.doubleValue()));
                }
            }
        }
        if (!result.containsKey("requireSignature")) {
            result.put("requireSignature", requireSignature ? "1" : "0");
        }
        this.display.showReceipt(result);
        this.bbposHandler.chipErrorCount = 0;
        this.responseData.clear();
        this.pendingResponse = null;
    }

    /**
     * "0" in the card data turns the signature off; otherwise voids follow the void-signature
     * preference and every other type requires one. A remembered order_info replaces the data's
     * own before sending.
     */
    @Override
    public final void updateFields(HashMap<String, String> fields) {
        if ((fields.containsKey("requireSignature")) && (fields.get("requireSignature").equals("0"))) {
            requireSignature = false;
        } else if (transactionType.equals("void")) {
            requireSignature = MerchantPreferences.isVoidSignatureEnabled();
        } else {
            requireSignature = true;
        }
        if (!TextUtils.isEmpty(orderInfo)) {
            fields.put("order_info", orderInfo);
        }
        sendTransaction(fields);
    }

    /**
     * Builds the query string of an EMV transaction and hands it to the SDK.
     */
    @Override
    public final void showReceipt(final HashMap<String, String> map) {
        // Always requires a signature for these sends.
        requireSignature = true;
        String amount = display.getTotalAmount();
        String tipText = display.getTipAmount();
        String cashbackText = display.getCashbackAmount();
        String query = "mid=" + this.config.merchantId;
        query = query + "&provider_name=" + VelsafenInterface.getInstance().getProviderName();
        // The key serial is added only when it is exactly 20 characters long.
        if (map.containsKey("ksn") && map.get("ksn").length() == 20) {
            query = query + "&ksn=" + map.get("ksn");
        }
        query = query + "&command=" + this.transactionType;
        // order_info is merchant id, device id and current milliseconds, built the same way as for
        // cash and cheque.
        query = query + "&order_info=" + this.config.merchantId + VelsafenInterface.getInstance().getDeviceId(this.context)
                + System.currentTimeMillis();
        query = query + "&amount=" + PaymentUtils.formatAmount(amount);
        query = query + "&ref_1=" + this.display.getRef1();
        query = query + "&ref_2=" + this.display.getRef2();
        query = query + "&ref_3=" + this.display.getRef3();
        query = query + "&ref_4=" + this.display.getRef4();
        query = query + "&customer_email=";
        query = query + "&mobile=";
        query = query + "&send_notification_in_bg=2";
        // Tip and cashback are added only on pay; unlike sendTransaction, both may appear
        // together.
        if (MerchantPreferences.isTipsSupported() && tipText != null && !TextUtils.isEmpty(tipText)
                && transactionType.equals("pay")) {
            query = query + "&tip=" + PaymentUtils.formatAmount(tipText);
        }
        if (config.isCashbackAvailable() && !TextUtils.isEmpty(cashbackText) && transactionType.equals("pay")) {
            query = query + "&cashback_amount=" + PaymentUtils.formatAmount(cashbackText);
        }
        // Devices where isActivatedWithFGS is true add the device id and a fresh nonce from
        // config.nextNonce().
        if (VelsafenInterface.getInstance().isActivatedWithFGS(this.context)) {
            query = query + "&device_id=" + VelsafenInterface.getInstance().getDeviceId(context);
            query = query + "&device_nonce=" + String.valueOf(config.nextNonce());
        }
        if (transactionType.equalsIgnoreCase("void")
                || transactionType.equalsIgnoreCase("refund")
                || transactionType.equalsIgnoreCase("authConfirm")) {
            query = query + "&query_transaction_ref=" + this.queryTransactionRef;
        }
        if (transactionType.equals("installment")) {
            query = query + "&installment_months=" + this.installmentHelper.getScheduleSelection();
            if (MerchantPreferences.isPlanSupported()) {
                query = query + "&installment_plan=" + this.installmentHelper.getPlanSelection();
            }
        }
        query = query + "&currency_code=" + this.config.currencyCode;
        query = query + "&ref1_label=" + this.config.ref1Name;
        query = query + "&ref2_label=" + this.config.ref2Name;
        query = query + "&ref3_label=" + this.config.ref3Name;
        query = query + "&ref4_label=" + this.config.ref4Name;
        if (this.transactionType.equals("refund")) {
            query = query + "&merchant_name=" + this.display.getHistory().merchant_name;
        } else {
            query = query + "&merchant_name=" + MerchantPreferences.getMerchantName();
        }
        query = query + "&user=" + String.valueOf(VelsafenInterface.getInstance().getUserAccountIndex());
        final String fullQuery = query + "&random_no=" + PaymentUtils.generateRandomNumber();

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                VelsafenInterface.getInstance().makeEmvTransaction((Activity) context,
                        TransactionController.this,
                        TransactionController.this,
                        fullQuery,
                        display.getStaffPin(),
                        map.get("reader"));
            }
        });
    }

    @Override
    public final void showSummary(HashMap<String, String> hashMap) {
        hashMap.toString();
        // A held pendingResponse takes priority: the reader fields, minus its own code and
        // message, merge into it and it finishes.
        if (pendingResponse != null) {
            pendingResponse.toString();
            hashMap.remove("transaction_response_code");
            hashMap.remove("transaction_message");
            pendingResponse.putAll(hashMap);
            handleTransactionResult(pendingResponse);
            pendingResponse = null;
            return;
        }
        // For sales, a reader approval finishes the held server approval if it has a
        // transaction_ref, otherwise becomes an offline decline -100 with screen amount and
        // currency. A reader decline reverses a held approval with valueThree, finishes a held
        // decline, or with nothing held finishes its own result. A held amount "0.00" skips to the
        // handling below.
        if ((!transactionType.equals("void"))
                && (!transactionType.equals("refund"))
                && (responseData.isEmpty() || !responseData.get("amount").equals("0.00"))) {
            if (hashMap.get("transaction_response_code").equalsIgnoreCase("0")) {
                if (!TextUtils.isEmpty(responseData.get("transaction_ref"))) {
                    responseData.putAll(hashMap);
                    handleTransactionResult(responseData);
                    return;
                }
                hashMap.put("transaction_message", context.getResources().getString(R.string.recp_declined_offline));
                hashMap.put("transaction_response_code", "-100");
                hashMap.put("amount", display.getTotalAmount());
                hashMap.put("currency", config.currencyCode);
            } else {
                if (TextUtils.isEmpty(hashMap.get("transaction_message"))) {
                    hashMap.put("transaction_message", context.getResources().getString(R.string.recp_declined_offline));
                }
                if (!responseData.isEmpty()) {
                    if (responseData.get("transaction_response_code").equalsIgnoreCase("0")) {
                        reverseTransaction(responseData.get("order_info"), AppConstants.RDRREVERSAL.valueThree);
                        return;
                    }
                    handleTransactionResult(responseData);
                    return;
                }
                // A -100 reader result gets placeholder card fields before finishing.
                if (Integer.parseInt(hashMap.get("transaction_response_code")) == -100) {
                    fillUnknownCard(hashMap);
                }
            }
            handleTransactionResult(hashMap);
            return;
        }
        // For void, refund or a zero amount, the held response is completed with reader data.
        // Miura-family readers use readerManager.responseData unless it is null; every other reader
        // type uses bbposHandler.onlineRequestData.
        if (!responseData.isEmpty()) {
            if ((deviceType != AppConstants.ReaderType.miura && deviceType != AppConstants.ReaderType.ST100
                    && deviceType != AppConstants.ReaderType.wisepad_2
                    && deviceType != AppConstants.ReaderType.wisepad_2_plus)
                    || readerManager.responseData == null) {
                if (bbposHandler.onlineRequestData != null) {
                    responseData.putAll(bbposHandler.onlineRequestData);
                }
            } else {
                responseData.putAll(readerManager.responseData);
            }
            handleTransactionResult(responseData);
            return;
        }
        // With nothing held, only wisepad readers finish the reader result here; other reader
        // types leave it unhandled.
        if (deviceType == AppConstants.ReaderType.wisepad_2 || deviceType == AppConstants.ReaderType.wisepad_2_plus) {
            if (Integer.parseInt(hashMap.get("transaction_response_code")) == -100) {
                fillUnknownCard(hashMap);
            }
            handleTransactionResult(hashMap);
        }
    }

    /**
     * Marks a result without card data: card type and number read Unknown, amount comes from the
     * screen and currency from preferences.
     */
    private void fillUnknownCard(HashMap<String, String> result) {
        result.put("card_type", "Unknown");
        result.put("cc_number", "Unknown");
        result.put("amount", this.display.getTotalAmount());
        result.put("currency", this.config.currencyCode);
    }

    @Override
    public final void onReceiveErrorMsg(int errorCode) {
        // Does nothing when no view is attached; title and message both come from PaymentUtils for
        // the code.
        if (this.display != null) {
            this.display.clear();
            this.display.showResult(PaymentUtils.getErrorTitle(this.context, errorCode), PaymentUtils.locationErrorMessage(this.context, errorCode));
        }
    }

    @Override
    public final void onReceiveVerifyError(int error) {
        // Without a network the label reports no internet whatever the error code.
        if (!VelsafenInterface.getInstance().isNetworkAvailable(this.context)) {
            this.display.setLabel("", this.context.getResources().getString(R.string.error_no_internet));
            return;
        }
        this.display.setLabel("", PaymentUtils.connectionErrorMessage(this.context, error));
    }

    @Override
    public final void onReceiveVerifyServerResponse(int responseCode) {
        this.display.setLabel("", PaymentUtils.getSslErrorMessage(this.context, responseCode));
    }

    @Override
    public final void setBusy(boolean busy) {
        // Delegates with the second flag false.
        setFlags(busy, false);
    }

    @Override
    public final void setFlags(boolean first, boolean second) {
        // PaymentUtils.resetTimeout runs on every call, even when no UI callback is set.
        if (this.uiCallback != null) {
            this.uiCallback.setButtonsEnabled(first, second);
        }
        PaymentUtils.resetTimeout();
    }

    @Override
    public final void refresh() {
        // Abandons the reader step: a held approval is reversed with valueThree; otherwise a held
        // reply is saved and shown, and with neither nothing happens.
        if (!this.responseData.isEmpty()) {
            reverseTransaction(this.responseData.get("order_info"), AppConstants.RDRREVERSAL.valueThree);
            return;
        }
        if (this.pendingResponse != null) {
            showReceiptAndFinish(this.pendingResponse);
        }
    }

    @Override
    public final void onReceiveRateInquiryResult(String responseCode, String message, DCCDetails dccOffer) {
        // On success the offer is kept. When isLongerThan12Digits accepts the foreign amount, a
        // cancel-or-continue dialog continues without DCC; otherwise the customer picks merchant
        // or foreign currency. Any other code continues in the merchant currency.
        if (responseCode.equals("0")) {
            this.dccDetails = dccOffer;
            if (PaymentUtils.isLongerThan12Digits(dccOffer.foreign_amount)) {
                this.display.showDialog(context.getResources().getString(R.string.header_dcc_amount_exceed), context.getResources().getString(R.string.alert_dcc_amount_exceed), this.cancelListener, this.dccConfirmListener,
                        context.getResources().getString(R.string.cancel), context.getResources().getString(R.string.continue_label));
                return;
            }
            this.display.showDialog(context.getResources().getString(R.string.header_dcc_prompt),
                    dccOffer.content, this.dccConfirmListener, this.dccAcceptListener,
                    this.config.currencyCode, dccOffer.foreign_currency);
            return;
        }
        this.dccEnabled = false;
        this.readerManager.continueWithAmount(this.display.getTotalAmount(), this.display.getCashbackAmount(), this.config.currencyCode);
    }

    public final void cancelDeviceTransaction() {
        // Stops the active reader. Audio readers stop swiping only when a reader object exists,
        // USB readers drop the pending connection and the card-check thread, and types not listed
        // do nothing.
        switch (this.deviceType) {
            case magswipeonly:
            case bbpos: {
                this.display.clear();
                VelsafenReaderHandler bbposHandler = this.bbposHandler;
                if (bbposHandler.reader != null) {
                    bbposHandler.reader.stopSwipeCard(bbposHandler.readerName);
                }
                return;
            }
            case ibank: {
                this.display.clear();
                this.ibankHandler.connectPending = false;
                this.ibankHandler.usbReceiver.cr.stopCheckCardThread();
                break;
            }
            case miura:
                this.display.clear();
                this.readerManager.cancelTransaction();
                // falls through
            case ST100:
            case ST400:
            case MP200:
                this.display.clear();
                this.readerManager.cancelTransaction();
                return;
            case wisepad_2:
            case wisepad_2_plus:
                this.display.clear();
                this.readerManager.cancelTransaction();
                return;
            default: {
                break;
            }
        }
    }

    @Override
    public final String getTitle() {
        // The title is the raw transaction type string, e.g. "pay".
        return this.transactionType;
    }

    @Override
    public final void onReceiveTransactionError(int err) {
        if (display != null) {
            display.clear();
            display.showResult(PaymentUtils.getErrorTitle(context, err), PaymentUtils.locationErrorMessage(context, err));
        }
    }

    @Override
    public final void onReceiveCashChequeTransactionResult(HashMap<String, String> resultMap) {
        StringBuilder logMessage = new StringBuilder("Result=");
        logMessage.append(resultMap.toString());
        // Shows the receipt before saving; the reply's mode becomes its card_type, and
        // saveTransactionHistory then stamps status, labels and ids. Nothing happens without a
        // view.
        if (this.display != null) {
            this.display.clear();
            this.display.showReceipt(resultMap);
            if (resultMap.containsKey("mode")) {
                resultMap.put("card_type", resultMap.get("mode"));
            }
            saveTransactionHistory(resultMap);
        }
    }

    @Override
    public final void onProgressUpdate(TransactionInterfaceListener.TRANXPROGRESS progress) {
        this.display.showProgress(progress);
    }

    @Override
    public final void setEnabled(boolean enabled) {
        if (this.uiCallback != null) this.uiCallback.setLoading(enabled);
    }

    @Override
    public final void setResult(boolean success, final HashMap<String, String> result) {
        // Both branches show the same unexpected-mode dialog with the contactless restart first;
        // true pairs it with a chip restart, false with resuming the given swipe result through
        // readerManager.
        if (success) {
            this.display.showDialog(context.getResources().getString(R.string.header_unexepected_mode),
                    context.getResources().getString(R.string.alert_unexepected_mode), this.unexpectedModeListener,
                    this.unexpectedModeRetryListener,
                    this.context.getResources().getString(R.string.cancel), this.context.getResources().getString(R.string.continue_label));
            return;
        }
        this.display.showDialog(this.context.getResources().getString(R.string.header_unexepected_mode),
                this.context.getResources().getString(R.string.alert_unexepected_mode),
                this.unexpectedModeListener, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        display.showMessage(context.getString(R.string.msg_swipe_or_chip));
                        readerManager.contactless = false;
                        readerManager.onReceiveMagSwipeResponse(result);
                    }
                }, this.context.getResources().getString(R.string.cancel), this.context.getResources().getString(R.string.continue_label));

    }

    @Override
    public final void onReceiveSendAcknowledgementResult(HashMap<String, String> resultMap) {
        // A connection failure turns the held response into a retry result. Otherwise the stored
        // record's status is updated by ref and the held response takes the acknowledgement's
        // code, message, status and ref before the receipt shows; a null map only clears the
        // screen.
        display.clear();
        if (resultMap != null) {
            resultMap.toString();
            String str2 = resultMap.get("transaction_message");
            if ((!TextUtils.isEmpty(str2)) && (str2.equalsIgnoreCase("Unable to connect to the server"))) {
                if (responseData != null) {
                    retryConnection(context, responseData, transactionType);
                }
                return;
            }
            if (responseData != null) {
                String str1 = resultMap.get("transaction_ref");
                String responseCode = resultMap.get("transaction_response_code");
                String str3 = resultMap.get("status");
                History.updateStatus(DBModel.getInstance(context).getDatabase(true), "", str1, str3, responseCode, str2);
                responseData.put("transaction_response_code", responseCode);
                responseData.put("transaction_message", str2);
                responseData.put("status", str3);
                responseData.put("transaction_ref", str1);
                notifyResult(responseData);
            }
        }
    }

    /**
     * Cancels the reader, then shows the given map as a -109 result with the retry message,
     * overwriting its code, message and type.
     */
    private void retryConnection(Context ctx, HashMap<String, String> result, String type) {
        cancelDeviceTransaction();
        result.put("transaction_response_code", "-109");
        result.put("transaction_message", ctx.getResources().getString(R.string.error_retry_connection));
        result.put("type", type);
        notifyResult(result);
    }

    public final void finishActivity() {
        // Closes and forgets the redeem screen when one is set, dismissing progress first.
        if (this.redeemActivity != null) {
            PaymentUtils.dismissProgress();
            this.redeemActivity.finish();
            this.redeemActivity = null;
        }
    }

    @Override
    public final void showDetails(HashMap<String, String> map) {
        // Starts a DCC rate inquiry for the screen total with the card's reader and encrypted
        // data, answered in onReceiveRateInquiryResult. The key serial goes as cipher_ksn here,
        // and any mode is sent as emv_chip.
        this.config.loadPreferences();
        String str = this.display.getTotalAmount();
        HashMap request = new HashMap();
        request.put("mid", this.config.merchantId);
        request.put("currency_code", this.config.currencyCode);
        request.put("amount", PaymentUtils.formatAmount(str).toString());
        request.put("reader", map.get("reader"));
        if ((!TextUtils.isEmpty(map.get("ksn")))
                && (!TextUtils.isEmpty(map.get("cipher_text")))) {
            request.put("cipher_ksn", map.get("ksn"));
            request.put("cipher_text", map.get("cipher_text"));
        }
        if (map.containsKey("mode")) {
            request.put("mode", "emv_chip");
        }
        VelsafenInterface.getInstance().makeRateInquiry(this.context, this, request, this);
    }

    /**
     * Charge slip, FGS PIN success and signature results need no handling in this class.
     */
    @Override
    public void onReceiveChargeSlipResult(HashMap<String, String> resultMap) {

    }

    @Override
    public void onReceivePassVerifyFgsPin(boolean result) {

    }

    @Override
    public void onReceiveSendSignatureResult(HashMap<String, String> results) {

    }
}
