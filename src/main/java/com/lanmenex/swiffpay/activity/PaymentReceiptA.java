/*
 * Shows the outcome of a card transaction that arrives as Intent extras, and guides the operator
 * through the next step. onCreate copies the extras into a History record, stores the signature
 * requirement and prints a slip on approval, then shows buttons chosen by response code: signing
 * or receipt sending on success; status query, void retry or retry-later for code -109 on a "pay";
 * otherwise just OK. Button handlers call the VelsafenInterface singleton, and the SDK answers
 * through this activity's listener callbacks, which may open further screens whose results return
 * through onActivityResult. The fields voidRequested and statusResult carry state from a status
 * request, through the acknowledgement or signature step, to the final result dialog, and each
 * exit hands backToHistory and the History record back to the caller.
 */
package com.lanmenex.swiffpay.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.AppConstants;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.velsafen.sdk.ChargeSlipInterfaceListener;
import com.velsafen.sdk.DBModel;
import com.velsafen.sdk.History;
import com.velsafen.sdk.MerchantSettings;
import com.velsafen.sdk.SendAcknowledgementListener;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.TransactionStatus;
import com.velsafen.sdk.TransactionStatusListener;
import com.velsafen.sdk.VerifyServerInterfaceListener;
import com.velsafen.sdk.print.TransactionReceiptCardSuccess;
import com.velsafen.sdk.sendSignatureInterfaceListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * To display the receipt of a payment transaction
 */
public class PaymentReceiptA extends Activity implements
        ChargeSlipInterfaceListener, SendAcknowledgementListener,
        TransactionStatusListener, VerifyServerInterfaceListener, sendSignatureInterfaceListener {
    /**
     * Transaction record filled from the launching Intent's extras in onCreate; the status and
     * acknowledgement callbacks later overwrite several of its fields, and it is returned to the
     * caller under "History" in every result Intent that carries it.
     */
    History history;
    private String customerEmail;
    private String customerMobile;
    private String interAppEmail;
    private String interAppSms;
    /**
     * Both stay true unless the launching Intent carries a non-empty inter-app email or SMS
     * together with an explicit false editable flag; they are forwarded unchanged to the signature
     * and receipt screens.
     */
    private boolean customerEmailEditable = true;
    private boolean mobileEditable = true;
    String receiptEmail;
    String receiptMobile;
    /**
     * Read from the "pii" extra and forwarded under the same key to whichever signature or receipt
     * screen is opened.
     */
    private String personalInfo;
    /**
     * Set true in onCreate for approved authConfirm, void or refund transactions and for response
     * codes -843 or -846; each result Intent that carries History also carries this flag under
     * "backToHistory".
     */
    private boolean backToHistory;
    private boolean signatureRequired = false;
    private boolean fallbackPrompt = false;
    /**
     * Map form of the first status entry, stored when that entry is still pending; the
     * acknowledgement result or the pending-signature result is merged into it before it is passed
     * to showResultDialog.
     */
    private HashMap<String, String> statusResult = null;
    /**
     * Set per status request: true from the void-retry button and false from the status button. It
     * decides whether a pending, done or captured status opens the void screen instead of the
     * normal follow-up.
     */
    private boolean voidRequested = false;


    private MerchantPreferences merchantConfig;


    /**
     * The order of steps matters. The History fields are filled before the save and print steps
     * read them, and the layout is set before populateTransactionView and the findViewById calls.
     * Button visibility then depends on respCode, signatureRequired and the merchant settings read
     * at this point.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Its flags (printerEnabled, signatureEnabled, voidSupported, voidEnabled, fgsFlagFour)
        // control printing, the signing path, the void button and how amounts are prefixed
        // throughout the screen.
        merchantConfig = new MerchantPreferences(this);
        backToHistory = false;

        Intent intent = getIntent();
        history = new History();
        history.ccname = intent.getStringExtra("name");
        history.currency_code = intent.getStringExtra("currency");
        history.amount = intent.getStringExtra("amount");
        history.ccnum = intent.getStringExtra("ccnum");
        history.ccname = intent.getStringExtra("name");
        history.status = intent.getStringExtra("status");
        history.response_code = intent.getStringExtra("transaction_resp_code");
        history.response_msg = intent.getStringExtra("reason_msg");
        history.auth_code = intent.getStringExtra("auth_code");
        history.order_info = intent.getStringExtra("order_info");
        history.transaction_date = intent.getStringExtra("date");
        history.transaction_num = intent.getStringExtra("trans_num");
        history.type = intent.getStringExtra("type");
        history.signature = intent.getStringExtra("signature");
        history.transaction_ref = intent.getStringExtra("trans_ref");
        history.tsi = intent.getStringExtra("tsi");
        history.tvr = intent.getStringExtra("tvr");
        history.tc = intent.getStringExtra("tc");
        history.iad = intent.getStringExtra("iad");
        history.arqc = intent.getStringExtra("arqc");
        history.cvm_result = intent.getStringExtra("cvm_result");
        history.application_label = intent.getStringExtra("application_label");
        history.app_preferred_name = intent.getStringExtra("app_preferred_name");
        history.aid = intent.getStringExtra("aid");
        history.ref1_label = intent.getStringExtra("ref1_label");
        history.ref2_label = intent.getStringExtra("ref2_label");
        history.ref3_label = intent.getStringExtra("ref3_label");
        history.ref4_label = intent.getStringExtra("ref4_label");
        history.ref1_value = intent.getStringExtra("ref1_value");
        history.ref2_value = intent.getStringExtra("ref2_value");
        history.ref3_value = intent.getStringExtra("ref3_value");
        history.ref4_value = intent.getStringExtra("ref4_value");
        history.merchant_id = intent.getStringExtra("merchant_id");
        history.merchant_name = intent.getStringExtra("merchant_name");
        history.terminal_id = intent.getStringExtra("terminal_id");
        history.converted_amount = intent.getStringExtra("converted_amount");
        history.exchange_rate = intent.getStringExtra("exchange_rate");
        history.converted_initial_amount = intent
                .getStringExtra("converted_initial_amount");
        history.converted_tip = intent.getStringExtra("converted_tip");
        history.converted_cashback = intent
                .getStringExtra("converted_cashback");
        history.foreign_currency = intent.getStringExtra("foreign_currency");

        // Only a non-empty card_type replaces whatever default History already holds.
        if (!TextUtils.isEmpty(intent.getStringExtra("card_type")))
            history.card_type = intent.getStringExtra("card_type");

        history.tip = intent.getStringExtra("tip");
        history.cashback_amount = intent.getStringExtra("cashback_amount");
        history.initial_amount = intent.getStringExtra("initial_amount");
        // An absent extra becomes "" so that later string building and the equals call in
        // buildApproveMessage work on a non-null value.
        if (intent.hasExtra("cash_advance_amount"))
            history.cash_advance_amount = intent.getStringExtra("cash_advance_amount");
        else
            history.cash_advance_amount = "";

        history.installment_months = intent.getStringExtra("installment_months");
        history.installment_plan = intent.getStringExtra("installment_plan");
        if (intent.hasExtra("loyalty_json"))
            history.loyalty_json = intent.getStringExtra("loyalty_json");

        customerEmail = intent.getStringExtra("customer_email");
        customerMobile = intent.getStringExtra("customer_mobile");

        // Boolean.parseBoolean ignores case and returns false for anything except "true", so
        // "TRUE" turns the prompt on while "yes" or "1" leave it off.
        if (intent.hasExtra("fallbackPrompt"))
            fallbackPrompt = Boolean.parseBoolean(intent.getStringExtra("fallbackPrompt"));

        personalInfo = intent.getStringExtra("pii");

        // Any non-empty value other than "1" clears the flag, and an empty or absent extra keeps
        // the default.
        if (!TextUtils.isEmpty(intent.getStringExtra("require_signature")))
            signatureRequired = intent.getStringExtra("require_signature")
                    .equals("1");


        if (intent.hasExtra("loyalty_json"))
            history.loyalty_json = intent.getStringExtra("loyalty_json");

        // Only an approved result, response code "0", records the signature requirement against
        // the transaction reference and may print. Putting the literal first means a missing code
        // simply skips this block.
        if ("0".equals(history.response_code)) {
            History.saveReqSignature(DBModel.getInstance(getApplicationContext())
                    .getDatabase(true), history.transaction_ref,
                    signatureRequired);

            if (merchantConfig.printerEnabled) {
                History tranx = history;

                // Receipt object handed to the SDK printer. Its amount and tip lines join a prefix
                // from the boolean overload of formatAmount (false for the amount, fgsFlagFour for
                // the tip) to the formatted value.
                TransactionReceiptCardSuccess data = new TransactionReceiptCardSuccess();

                data.terminalId = tranx.terminal_id;
                data.referenceNumber = tranx.transaction_ref;
                data.orderInfo = tranx.order_info;
                data.authCode = tranx.auth_code;
                data.cardNumber = tranx.ccnum;
                data.cardName = tranx.ccname;
                data.cardType = PaymentUtils.cardBrandName(tranx.card_type);
                data.tvr = tranx.tvr;
                data.tsi = tranx.tsi;
                data.tc = tranx.tc;
                data.bankLogo = BitmapFactory.decodeResource(getResources(),
                        R.drawable.logo_receipt);
                data.amount = PaymentUtils.formatAmount(false, tranx.currency_code) + " " + PaymentUtils.formatAmount(tranx.amount, tranx.currency_code);
                data.tips = PaymentUtils.formatAmount(merchantConfig.fgsFlagFour, tranx.currency_code) + " " + PaymentUtils.formatAmount(tranx.tip, tranx.currency_code);
                data.merchantId = tranx.merchant_id;
                data.merchantName = tranx.merchant_name;
                data.address1 = MerchantPreferences.getAddress1();
                data.address2 = MerchantPreferences.getAddress2();

                data.transactionDate = PaymentUtils.parseTimestamp(tranx.transaction_date);
                data.transactionNumber = tranx.transaction_num;
                data.aid = tranx.aid;
                data.signature = PaymentUtils.base64ToBitmap(tranx.signature);
                data.appLabel = tranx.application_label;
                data.appPreferedName = tranx.app_preferred_name;

                // Chooses the slip's type label. "pay" and "payDCC" print as SALE, "authorization"
                // as PRE-AUTHORISATION and "authConfirm" as CAPTURE; any other type is
                // upper-cased, so "refund" prints as REFUND. Matching trims spaces and ignores
                // case.
                if (tranx.type.trim().equalsIgnoreCase("pay")
                        || tranx.type.trim().equalsIgnoreCase("payDCC")) {
                    data.tranxType = "SALE";
                } else if (tranx.type.trim().equalsIgnoreCase("authorization")) {
                    data.tranxType = "PRE-AUTHORISATION";
                } else if (tranx.type.trim().equalsIgnoreCase("authConfirm")) {
                    data.tranxType = "CAPTURE";
                } else
                    data.tranxType = tranx.type.toUpperCase();


                VelsafenInterface.getInstance().print(data);
            }
        }

        // The editable flag is read only when an inter-app email was supplied; otherwise it keeps
        // its default of true. The SMS block below follows the same rule for mobileEditable.
        if (!TextUtils.isEmpty(intent.getStringExtra("inter_app_email"))) {
            interAppEmail = intent.getStringExtra("inter_app_email");
            customerEmailEditable = intent.getBooleanExtra(
                    "customer_email_editable", true);
            intent.getStringExtra("inter_app_email");
        }

        if (!TextUtils.isEmpty(intent.getStringExtra("inter_app_sms"))) {
            interAppSms = intent.getStringExtra("inter_app_sms");
            mobileEditable = intent.getBooleanExtra("mobile_editable", true);
        }

        setContentView(R.layout.historyview_detail);

        // Initialize components
        PaymentUtils.populateTransactionView(history,
                findViewById(android.R.id.content), merchantConfig);

        // Register listeners
        String respCode = getIntent().getStringExtra("transaction_resp_code");

        // Reads the same extra that filled history.response_code. A null code, like any code other
        // than "0" or the -109 case, leaves only the OK button.
        if (respCode != null) {
            if (respCode.equals("0")) {
                // When a signature is both required for the transaction and enabled for the
                // merchant, only the sign button is offered. Otherwise the receipt button appears,
                // plus a skip button when none of the receipt, SMS or email options is MANDATORY.
                if (signatureRequired && merchantConfig.signatureEnabled) {
                    findViewById(R.id.sign).setVisibility(View.VISIBLE);
                    findViewById(R.id.sign).setOnClickListener(signListener);
                } else {
                    if (MerchantPreferences.getReceiptOption() != MerchantSettings.OPTION.MANDATORY
                            && MerchantPreferences.getSmsOption() != MerchantSettings.OPTION.MANDATORY
                            && MerchantPreferences.getEmailOption() != MerchantSettings.OPTION.MANDATORY) {
                        findViewById(R.id.skip_btn).setVisibility(View.VISIBLE);
                        findViewById(R.id.skip_btn).setOnClickListener(
                                skipListener);
                    }
                    findViewById(R.id.send_receipt).setVisibility(View.VISIBLE);
                    // Shares signListener with the sign button. This branch runs only when the
                    // signature condition is false, so with the condition as it stood here a click
                    // takes the listener's receipt-sending branch.
                    findViewById(R.id.send_receipt).setOnClickListener(
                            signListener);
                }

                if (history.type.equalsIgnoreCase("authConfirm")
                        || history.type.equalsIgnoreCase("void")
                        || history.type.equalsIgnoreCase("refund")) {
                    backToHistory = true;
                }

            } else if (respCode.equalsIgnoreCase("-109")
                    && history.type.equalsIgnoreCase("pay")) {
                // For code -109 on a "pay", the status and retry-later buttons are shown. The
                // void-retry button appears only when the merchant both supports and enables
                // voids.
                findViewById(R.id.get_status).setOnClickListener(statusListener);
                findViewById(R.id.retry_void_btn).setOnClickListener(
                        voidRetryListener);
                findViewById(R.id.retry_later_btn).setOnClickListener(
                        retryLaterListener);
                findViewById(R.id.get_status).setVisibility(View.VISIBLE);
                findViewById(R.id.retry_layout).setVisibility(View.VISIBLE);
                if (merchantConfig.voidSupported && merchantConfig.voidEnabled) {
                    findViewById(R.id.retry_void_btn).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.retry_void_btn).setVisibility(View.GONE);
                }

            } else {
                // Any other non-null code ends with the OK button; codes -843 and -846 also ask
                // the caller to return to history.
                findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);
                findViewById(R.id.ok_btn).setOnClickListener(okListener);

                if (respCode.equalsIgnoreCase("-843")
                        || respCode.equalsIgnoreCase("-846")) {
                    backToHistory = true;
                }
            }
        } else {
            findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.ok_btn).setOnClickListener(okListener);
        }

        // A response code of 65, or a true fallbackPrompt extra, triggers a declined alert. It is
        // posted with a 500 ms delay on a Handler created here, so it appears after onCreate has
        // returned and the receipt is laid out.
        if ((history.response_code != null && 65 == Integer
                .parseInt(history.response_code)) || fallbackPrompt) {

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    PaymentUtils
                            .showTitledAlert(
                                    PaymentReceiptA.this,
                                    getResources()
                                            .getString(
                                                    R.string.header_tranx_declined),
                                    getResources()
                                            .getString(
                                                    R.string.alert_tranx_not_possible2));

                }
            }, 500);
        }

    }

    /**
     * Phones, and any device older than Honeycomb, are locked to portrait. Honeycomb-or-later
     * devices whose is_tablet resource is true keep their default orientation handling. The lock
     * is requested before super.onResume runs.
     */
    @Override
    protected void onResume() {
        // Fix the screen orientation of mobile device
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB
                || !getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onResume();
    }

    /**
     * Ends the screen with RESULT_OK, returning backToHistory and the History record, which may
     * have been updated by status callbacks.
     */
    private OnClickListener okListener = new OnClickListener() {

        public void onClick(View arg0) {
            Intent data = new Intent();

            data.putExtra("backToHistory", backToHistory);
            data.putExtra("History", history);
            setResult(RESULT_OK, data);
            finish();
        }
    };

    /**
     * Opens SGVA for a result under signature_dialog_intent, passing the EMV values, contact
     * fields and display strings for amount, tip, cashback and cash advance. Each display string
     * starts with the currency symbol when fgsFlagFour is set, and with the raw code otherwise;
     * for example, currency "USD" and amount "10.00" give "USD 10.00" without the flag. A true
     * pendingSig adds pending_sig "true" so the returned result takes the pending branch in
     * onActivityResult.
     */
    private void launchSignatureDialog(boolean pendingSig) {
        Intent signIntent = new Intent(PaymentReceiptA.this,
                SGVA.class);
        signIntent.putExtra("amount", merchantConfig.fgsFlagFour ? PaymentUtils
                .currencySymbol(history.currency_code) + " " + history.amount
                : history.currency_code + " " + history.amount);
        signIntent.putExtra("ccname", history.ccname);
        signIntent.putExtra("ccnum", history.ccnum);
        signIntent.putExtra("transaction_ref", history.transaction_ref);
        signIntent.putExtra("TSI", history.tsi);
        signIntent.putExtra("TC", history.tc);
        signIntent.putExtra("TVR", history.tvr);
        signIntent.putExtra("IAD", history.iad);
        signIntent.putExtra("ARQC", history.arqc);

        signIntent.putExtra("email", receiptEmail);
        signIntent.putExtra("sms", receiptMobile);
        signIntent.putExtra("card_type", history.card_type);

        signIntent
                .putExtra(
                        "tip",
                        merchantConfig.fgsFlagFour ? PaymentUtils
                                .currencySymbol(history.currency_code) + " "
                                + history.tip : history.currency_code + " "
                                + history.tip);

        // Cashback is sent only when present, but cash advance is always sent. With an empty cash
        // advance, its value is just the prefix and a space, such as "USD ".
        if (!TextUtils.isEmpty(history.cashback_amount))
            signIntent
                    .putExtra(
                            "cashback_amount",
                            merchantConfig.fgsFlagFour ? PaymentUtils
                                    .currencySymbol(history.currency_code)
                                    + " " + history.cashback_amount
                                    : history.currency_code + " "
                                    + history.cashback_amount);
        signIntent
                .putExtra(
                        "cash_advance_amount",
                        merchantConfig.fgsFlagFour ? PaymentUtils
                                .currencySymbol(history.currency_code) + " "
                                + history.cash_advance_amount
                                : history.currency_code + " "
                                + history.cash_advance_amount);
        signIntent.putExtra("inter_app_email", interAppEmail);
        signIntent.putExtra("inter_app_sms", interAppSms);
        signIntent.putExtra("customer_email_editable", customerEmailEditable);
        signIntent.putExtra("mobile_editable", mobileEditable);
        signIntent.putExtra("customer_email", customerEmail);
        signIntent.putExtra("customer_mobile", customerMobile);
        signIntent.putExtra("pii", personalInfo);
        signIntent.putExtra("command", history.type);
        if (pendingSig) {
            signIntent.putExtra("pending_sig", "true");
        }

        startActivityForResult(signIntent,
                AppConstants.DialogIntent.signature_dialog_intent.ordinal());
    }

    /**
     * To launch the signature screen or the sending receipt activity
     */
    private OnClickListener signListener = new OnClickListener() {

        // Applies the same signature test as onCreate. When it holds, SGVA opens; otherwise
        // SendingReceiptActivity opens under receipt_dialog_intent with the same display strings
        // and contact fields, plus the stored signature and the transaction type as "command".
        public void onClick(View arg0) {
            if (signatureRequired && merchantConfig.signatureEnabled) {
                launchSignatureDialog(false);
            } else {
                Intent sendReceiptIntent = new Intent(PaymentReceiptA.this,
                        SendingReceiptActivity.class);
                sendReceiptIntent.putExtra("transaction_ref",
                        history.transaction_ref);
                sendReceiptIntent.putExtra("TSI", history.tsi);
                sendReceiptIntent.putExtra("TC", history.tc);
                sendReceiptIntent.putExtra("TVR", history.tvr);
                sendReceiptIntent.putExtra("IAD", history.iad);
                sendReceiptIntent.putExtra("ARQC", history.arqc);
                sendReceiptIntent.putExtra("currency", history.currency_code);
                sendReceiptIntent
                        .putExtra(
                                "amount",
                                merchantConfig.fgsFlagFour ? PaymentUtils
                                        .currencySymbol(history.currency_code)
                                        + " "
                                        + history.amount
                                        : history.currency_code + " "
                                        + history.amount);

                sendReceiptIntent
                        .putExtra(
                                "tip",
                                merchantConfig.fgsFlagFour ? PaymentUtils
                                        .currencySymbol(history.currency_code)
                                        + " "
                                        + history.tip
                                        : history.currency_code + " "
                                        + history.tip);

                if (!TextUtils.isEmpty(history.cashback_amount))
                    sendReceiptIntent
                            .putExtra(
                                    "cashback_amount",
                                    merchantConfig.fgsFlagFour ? PaymentUtils
                                            .currencySymbol(history.currency_code)
                                            + " " + history.cashback_amount
                                            : history.currency_code + " "
                                            + history.cashback_amount);
                sendReceiptIntent
                        .putExtra(
                                "cash_advance_amount",
                                merchantConfig.fgsFlagFour ? PaymentUtils
                                        .currencySymbol(history.currency_code)
                                        + " "
                                        + history.cash_advance_amount
                                        : history.currency_code + " "
                                        + history.cash_advance_amount);

                sendReceiptIntent.putExtra("inter_app_email", interAppEmail);
                sendReceiptIntent.putExtra("inter_app_sms", interAppSms);
                sendReceiptIntent.putExtra("customer_email_editable",
                        customerEmailEditable);
                sendReceiptIntent.putExtra("mobile_editable", mobileEditable);
                sendReceiptIntent.putExtra("customer_email", customerEmail);
                sendReceiptIntent.putExtra("customer_mobile", customerMobile);
                sendReceiptIntent.putExtra("signature", history.signature);
                sendReceiptIntent.putExtra("pii", personalInfo);
                sendReceiptIntent.putExtra("command", history.type);

                startActivityForResult(sendReceiptIntent, AppConstants.DialogIntent.receipt_dialog_intent.ordinal());
            }
        }
    };

    /**
     * Queries the transaction's status with the void flag cleared, so the answer leads to
     * acknowledgement, signing or the result dialog rather than a void.
     */
    private OnClickListener statusListener = new OnClickListener() {
        public void onClick(View view) {
            requestTransactionStatus(false);
        }
    };

    /**
     * Dialog-button version of okListener, used by the retry-later dialog and the failure alerts.
     * It dismisses the dialog and returns the same result extras before finishing.
     */
    private DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Intent data = new Intent();
            data.putExtra("backToHistory", backToHistory);
            data.putExtra("History", history);
            setResult(RESULT_OK, data);
            finish();
        }
    };

    /**
     * Queries status first with the void flag set. The void screen opens only after
     * onReceiveGetTransactionStatus has seen a pending, done or captured status for the first
     * entry.
     */
    private OnClickListener voidRetryListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            requestTransactionStatus(true);
        }
    };

    /**
     * Shows the retry dialog and passes finishListener, so confirming it closes this screen with
     * the usual result.
     */
    private OnClickListener retryLaterListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            PaymentUtils.showRetryDialog(PaymentReceiptA.this, true,
                    finishListener);
        }
    };


    /**
     * Click listener of skip button by pressing which users need not provide
     * their email address and mobile phone number to receive receipt
     */
    private OnClickListener skipListener = new OnClickListener() {

        // Both branches show progress, set the SDK's last transaction reference and send the
        // merchant id, reference, contact fields and whichever of TSI, TVR, TC, IAD and ARQC are
        // non-empty. With no stored signature, a charge slip is requested with the device id
        // added, and the answer arrives in onReceiveChargeSlipResult. With a signature, it is sent
        // and the answer arrives in onReceiveSendSignatureResult. Each of those callbacks hides
        // the progress indicator.
        public void onClick(View arg0) {
            if (TextUtils.isEmpty(history.signature)) {
                PaymentUtils.showProgress(PaymentReceiptA.this);
                MerchantPreferences config = new MerchantPreferences(
                        PaymentReceiptA.this);
                HashMap<String, String> hm = new HashMap<String, String>();

                hm.put("mid", config.merchantId);
                hm.put("transaction_ref", history.transaction_ref);
                hm.put("customer_email", receiptEmail);
                hm.put("mobile", receiptMobile);

                if (!TextUtils.isEmpty(history.tsi)) {
                    hm.put("TSI", history.tsi);
                }

                if (!TextUtils.isEmpty(history.tvr)) {
                    hm.put("TVR", history.tvr);
                }

                if (!TextUtils.isEmpty(history.tc)) {
                    hm.put("TC", history.tc);
                }

                if (!TextUtils.isEmpty(history.iad)) {
                    hm.put("IAD", history.iad);
                }

                if (!TextUtils.isEmpty(history.arqc)) {
                    hm.put("ARQC", history.arqc);
                }

                VelsafenInterface.getInstance().setLastTransactionRef(
                        history.transaction_ref);
                hm.put("device_id",
                        VelsafenInterface.getInstance().getDeviceId(
                                PaymentReceiptA.this));

                VelsafenInterface.getInstance().requestChargeSlip(
                        PaymentReceiptA.this, PaymentReceiptA.this,
                        hm, PaymentReceiptA.this);
            } else {
                PaymentUtils.showProgress(PaymentReceiptA.this);
                MerchantPreferences config = new MerchantPreferences(
                        PaymentReceiptA.this);
                HashMap<String, String> hm = new HashMap<String, String>();

                hm.put("mid", config.merchantId);
                hm.put("transaction_ref", history.transaction_ref);
                hm.put("customer_email", receiptEmail);
                hm.put("mobile", receiptMobile);
                hm.put("signature", history.signature);

                if (!TextUtils.isEmpty(history.tsi)) {
                    hm.put("TSI", history.tsi);
                }

                if (!TextUtils.isEmpty(history.tvr)) {
                    hm.put("TVR", history.tvr);
                }

                if (!TextUtils.isEmpty(history.tc)) {
                    hm.put("TC", history.tc);
                }

                if (!TextUtils.isEmpty(history.iad)) {
                    hm.put("IAD", history.iad);
                }

                if (!TextUtils.isEmpty(history.arqc)) {
                    hm.put("ARQC", history.arqc);
                }

                hm.toString();

                VelsafenInterface.getInstance().setLastTransactionRef(
                        history.transaction_ref);
                VelsafenInterface.getInstance().sendSignature(PaymentReceiptA.this,
                        PaymentReceiptA.this, PaymentReceiptA.this, hm);
            }

        }
    };

    /**
     * Get the return data from the launched dialogs and then finish current
     * activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // requestCode must be a DialogIntent ordinal, as each startActivityForResult here passes
        // one; indexing values() maps it back. Any result other than RESULT_OK leaves the screen
        // open.
        switch (AppConstants.DialogIntent.values()[requestCode]) {
            case void_dialog_intent:
                // A void closes this screen only when the void activity reports success as true.
                // The result then carries neither History nor backToHistory.
                if (resultCode == RESULT_OK
                        && data.getBooleanExtra("success", false)) {
                    setResult(RESULT_OK, new Intent());
                    finish();
                }
                break;
            case result_dialog_intent:
                if (resultCode == RESULT_OK) {
                    Intent backHome = new Intent();
                    backHome.putExtra("backToHistory", backToHistory);
                    backHome.putExtra("History", history);
                    backHome.putExtra("test", "test value");
                    setResult(RESULT_OK, backHome);
                    finish();
                }
                break;
            case receipt_dialog_intent:
                if (resultCode == RESULT_OK) {
                    Intent receiptIntent = new Intent();
                    receiptIntent.putExtra("backToHistory", backToHistory);
                    receiptIntent.putExtra("History", history);
                    receiptIntent.putExtra("test", "test value");
                    // The inter-app email returned by the receipt screen is passed up to the
                    // caller together with the usual extras.
                    receiptIntent.putExtra("inter_app_email",
                            data.getStringExtra("inter_app_email"));
                    setResult(RESULT_OK, receiptIntent);
                    finish();
                }
                break;

            case interapp_result_dialog_intent:
                if (resultCode == RESULT_OK) {
                    Intent interapp = new Intent();
                    interapp.putExtra("backToHistory", backToHistory);
                    interapp.putExtra("History", history);
                    interapp.putExtra("test", "test value");
                    interapp.putExtra("inter_app_email",
                            data.getStringExtra("inter_app_email"));
                    setResult(RESULT_OK, interapp);
                    finish();
                }
                break;
            case signature_dialog_intent:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // The pending flag set by launchSignatureDialog(true) comes back here.
                        // statusResult was filled just before that call in
                        // onReceiveGetTransactionStatus, so the branch for codes other than -109
                        // merges the returned code, message, status and signature into it.
                        String pendingSig = data.getStringExtra("pending_sig");

                        if (!TextUtils.isEmpty(pendingSig)
                                && pendingSig.equalsIgnoreCase("true")) {
                            String responseCode = data
                                    .getStringExtra("transaction_response_code");
                            HashMap<String, String> hm = new HashMap<String, String>();
                            // For -109, a fresh map with the retry-connection message and the
                            // transaction type is shown instead of the stored status entry.
                            if (responseCode.equalsIgnoreCase("-109")) {
                                hm.put("transaction_response_code", responseCode);
                                hm.put("transaction_message",
                                        getResources().getString(
                                                R.string.error_retry_connection));
                                hm.put("type", history.type);
                            } else {
                                statusResult.put("transaction_response_code",
                                        responseCode);
                                statusResult.put("transaction_message",
                                        data.getStringExtra("transaction_message"));
                                statusResult.put("status",
                                        data.getStringExtra("status"));
                                statusResult.put("signature",
                                        data.getStringExtra("signature"));
                                hm = statusResult;
                            }
                            showResultDialog(hm);
                        } else {
                            // Without the pending flag, a signature result closes the screen the
                            // same way as the receipt path, including the returned inter-app
                            // email.
                            Intent signIntent = new Intent();
                            signIntent.putExtra("backToHistory", backToHistory);
                            signIntent.putExtra("History", history);
                            signIntent.putExtra("test", "test value");
                            signIntent.putExtra("inter_app_email",
                                    data.getStringExtra("inter_app_email"));
                            setResult(RESULT_OK, signIntent);
                            finish();
                        }
                    }
                }

                break;

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the back key is consumed, so the screen closes through its buttons and dialogs. Other
     * keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Press "Back" to do nothing, so as to prevent user mistakenly quitting
        // the app
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the same display strings as the launch helpers. When the code is "0", it finishes
     * with an approval message. Otherwise it shows the charge_slip_failed text around the amount
     * and sign message, with an OK button wired to finishListener. An empty or missing code counts
     * as a failure.
     */
    @Override
    public void onReceiveChargeSlipResult(HashMap<String, String> map) {
        String resCode = map.get("transaction_response_code");
        String amount = merchantConfig.fgsFlagFour ? PaymentUtils.currencySymbol(history.currency_code) + " " + history.amount
                : history.currency_code + " " + history.amount;
        String tip = merchantConfig.fgsFlagFour ? PaymentUtils.currencySymbol(history.currency_code) + " " + history.tip
                : history.currency_code + " " + history.tip;
        String cashback = "";
        if (!TextUtils.isEmpty(history.cashback_amount))
            cashback = merchantConfig.fgsFlagFour ? PaymentUtils.currencySymbol(history.currency_code) + " "
                    + history.cashback_amount
                    : history.currency_code + " " + history.cashback_amount;
        String command = history.type;

        if (!TextUtils.isEmpty(resCode) && resCode.equals("0")) {
            finishWithMessage(getCompletionTitle(),
                    buildApproveMessage(amount, tip, cashback));
        } else {
            // In the failure path progress is hidden here; on success, finishWithMessage hides it.
            PaymentUtils.hideProgress();
            String slip_message = amount
                    + " "
                    + PaymentUtils.buildSignMessage(this, merchantConfig,
                    command, tip, cashback);
            String report_message = String.format(getResources().getString(
                            R.string.charge_slip_failed),
                    new Object[]{slip_message});
            PaymentUtils.showAlertDialogWithCancel(this, getCompletionTitle(),
                    report_message, null, finishListener, null,
                    getResources().getString(R.string.ok));
        }
    }

    /**
     * Hides progress, sets the result with backToHistory and History, then calls finish. The
     * titled alert is shown on this activity only after that.
     */
    private void finishWithMessage(String title, String message) {
        PaymentUtils.hideProgress();
        Intent data = new Intent();
        data.putExtra("backToHistory", backToHistory);
        data.putExtra("History", history);
        setResult(RESULT_OK, data);
        finish();
        PaymentUtils.showTitledAlert(PaymentReceiptA.this, title, message);
    }

    /**
     * Matching is exact and case-sensitive. "void" gets the void title, while "Void" or another
     * type such as "authConfirm" falls back to the generic completion title, the same one "pay"
     * uses.
     */
    private String getCompletionTitle() {
        String command = history.type;

        if (command.equals("pay")) {
            return getResources().getString(R.string.title_transaction_complete);
        } else if (command.equals("void")) {
            return getResources().getString(
                    R.string.title_void_transaction_complete);
        } else if (command.equals("refund")) {
            return getResources().getString(
                    R.string.title_refund_transaction_complete);
        }

        return getResources().getString(R.string.title_transaction_complete);
    }

    /**
     * The slip text is the amount, a space, and then the sign message, unless the raw cash advance
     * equals the raw amount. For example, amount "50.00" with cash advance "50.00" leaves just the
     * amount and a space, while an empty cash advance keeps the sign message. The command then
     * picks the pay, void or refund approval template, and any other type uses the pay template.
     */
    private String buildApproveMessage(String amount, String tip, String cashback) {
        String command = history.type;

        String slip_message = amount
                + " "
                + (history.cash_advance_amount.equals(history.amount) ? ""
                : PaymentUtils.buildSignMessage(this, merchantConfig,
                command, tip, cashback));

        String message;
        if (command.equals("pay")) {
            message = String.format(
                    getResources().getString(R.string.sign_approve_message),
                    slip_message);
        } else if (command.equals("void")) {
            message = String.format(
                    getResources().getString(R.string.sign_void_approve_message),
                    slip_message);

        } else if (command.equals("refund")) {
            message = String
                    .format(getResources().getString(
                                    R.string.sign_refund_approve_message),
                            slip_message);
        } else {
            message = String.format(
                    getResources().getString(R.string.sign_approve_message),
                    slip_message);
        }

        return message;
    }

    /**
     * Turns the server-check integer into a message with getSslErrorMessage and shows it with an
     * empty title, after hiding any progress indicator.
     */
    @Override
    public void onReceiveVerifyServerResponse(int v) {
        PaymentUtils.hideProgress();
        String message = PaymentUtils.getSslErrorMessage(this, v);
        PaymentUtils.showAlert(PaymentReceiptA.this, "", message);
    }

    /**
     * Mirrors onReceiveChargeSlipResult for the signature upload, except that progress is hidden
     * first on both outcomes.
     */
    @Override
    public void onReceiveSendSignatureResult(HashMap<String, String> hm) {
        PaymentUtils.hideProgress();
        String resCode = hm.get("transaction_response_code");
        hm.get("transaction_message");
        String amount = merchantConfig.fgsFlagFour ? PaymentUtils.currencySymbol(history.currency_code) + " " + history.amount
                : history.currency_code + " " + history.amount;
        String tip = merchantConfig.fgsFlagFour ? PaymentUtils.currencySymbol(history.currency_code) + " " + history.tip
                : history.currency_code + " " + history.tip;
        String cashback = "";
        if (!TextUtils.isEmpty(history.cashback_amount))
            cashback = merchantConfig.fgsFlagFour ? PaymentUtils.currencySymbol(history.currency_code) + " "
                    + history.cashback_amount
                    : history.currency_code + " " + history.cashback_amount;
        String command = history.type;

        if (!TextUtils.isEmpty(resCode) && resCode.equals("0")) {
            String slip_message = buildApproveMessage(amount, tip, cashback);
            finishWithMessage(getCompletionTitle(), slip_message);
        } else {
            String slip_message = amount
                    + " "
                    + PaymentUtils.buildSignMessage(this, merchantConfig,
                    command, tip, cashback);
            String report_message = String.format(getResources().getString(
                            R.string.charge_slip_failed),
                    new Object[]{slip_message});
            PaymentUtils.showAlertDialogWithCancel(this, getCompletionTitle(),
                    report_message, null, finishListener, null,
                    getResources().getString(R.string.ok));
        }

    }

    /**
     * Records the void intention for the callback, shows progress and asks for the status of this
     * one order, identified by order_info, with a fresh nonce from merchantConfig. The answer
     * arrives in onReceiveGetTransactionStatus.
     */
    private void requestTransactionStatus(boolean requestVoid) {
        voidRequested = requestVoid;
        PaymentUtils.showProgress(PaymentReceiptA.this);
        ArrayList<String> OrderInfos = new ArrayList<String>();
        OrderInfos.add(history.order_info);
        VelsafenInterface.getInstance().getTransactionStatus(
                PaymentReceiptA.this,
                PaymentReceiptA.this,
                String.valueOf(merchantConfig.nextNonce()),
                OrderInfos);

    }

    /**
     * Left empty; this screen takes no action on this callback.
     */
    @Override
    public void onReceiveGetSettledTransactionInfoByTransRef(String tranxJson, String masg, ArrayList<TransactionStatus> tranxStatus) {
    }

    /**
     * Left empty; this screen takes no action on this callback.
     */
    @Override
    public void onReceiveGetTransactionHistoryByTransRef(String masg, String tranxMsg, ArrayList<TransactionStatus> tranxStatuses) {
    }

    /**
     * Decides the follow-up from the first status entry. Possible outcomes are a retry dialog on
     * connection failure, the void screen, the pending signature screen, an acknowledgement
     * request or the result dialog.
     */
    @Override
    public void onReceiveGetTransactionStatus(String tranxJson, String errMsg, ArrayList<TransactionStatus> tranxStatuses) {

        // Connection failure is recognised by exact message text, ignoring case. The void flag is
        // cleared so the next attempt starts without one.
        if (!TextUtils.isEmpty(errMsg)
                && errMsg.equalsIgnoreCase("Unable to connect to the server")) {
            PaymentUtils.hideProgress();
            voidRequested = false;
            PaymentUtils.showRetryDialog(this, false, null);

        } else {
            if (tranxStatuses != null) {
                int i = 0;

                // Every entry with a response code is saved and copied into history, but only the
                // first entry (i == 0) decides what happens next. If the first entry has no code,
                // no later entry takes over, and the loop ends by hiding progress.
                for (TransactionStatus tranx : tranxStatuses) {
                    tranx.toHashMap().toString();
                    String transaction_response_code = tranx.transaction_response_code;
                    String status = tranx.status;

                    if (!TextUtils.isEmpty(transaction_response_code)) {

                        PaymentUtils
                                .saveTransactionResult(this, tranx.toHashMap());

                        history.ccname = tranx.cc_name;
                        history.ccnum = tranx.cc_number;
                        history.transaction_num = tranx.transaction_number;
                        history.transaction_ref = tranx.transaction_ref;
                        history.card_type = tranx.card_type;
                        history.tip = tranx.tip;
                        history.currency_code = tranx.currency;
                        history.cash_advance_amount = tranx.cash_advance_amount;
                    }

                    if (i == 0 && !TextUtils.isEmpty(transaction_response_code)) {
                        // contains is case-sensitive, so "pending" and "pendingSig" both enter
                        // this branch, while "Pending" does not.
                        if (status.contains("pending")) { // no response yet
                            if (voidRequested) {
                                PaymentUtils.hideProgress();
                                startVoidActivity();
                                return;
                            } else {
                                // Kept so that the acknowledgement or pending-signature result can
                                // be merged into it later.
                                statusResult = tranx.toHashMap();
                                if (history != null) {
                                    HashMap<String, String> hm = new HashMap<String, String>();

                                    // For "pendingSig" with no stored signature, the signature
                                    // screen opens in pending mode and the flow continues in
                                    // onActivityResult. With a stored signature, it is included in
                                    // the acknowledgement request.
                                    if (!TextUtils.isEmpty(status)
                                            && status.equalsIgnoreCase("pendingSig")) {
                                        if (TextUtils.isEmpty(history.signature)) {
                                            PaymentUtils.hideProgress();
                                            launchSignatureDialog(true);
                                            return;
                                        } else {
                                            hm.put("signature", history.signature);
                                        }
                                    }

                                    if (!TextUtils.isEmpty(history.merchant_id))
                                        hm.put("mid", history.merchant_id);

                                    if (!TextUtils
                                            .isEmpty(history.transaction_ref))
                                        hm.put("transaction_ref",
                                                history.transaction_ref);

                                    if (!TextUtils.isEmpty(history.tsi))
                                        hm.put("TSI", history.tsi);

                                    if (!TextUtils.isEmpty(history.tc))
                                        hm.put("TC", history.tc);

                                    // Progress stays visible here;
                                    // onReceiveSendAcknowledgementResult hides it when the answer
                                    // arrives.
                                    VelsafenInterface.getInstance().sendAcknowledge(
                                            PaymentReceiptA.this,
                                            PaymentReceiptA.this,
                                            PaymentReceiptA.this, hm);
                                    return;
                                } else {
                                    PaymentUtils.hideProgress();
                                    return;
                                }
                            }
                        } else {
                            PaymentUtils.hideProgress();
                            // A done or captured status with a void requested opens the void
                            // screen. Any other settled status shows the result dialog, after
                            // which the loop continues, so later entries are still saved.
                            if (voidRequested
                                    && (status.equalsIgnoreCase("done") || status
                                    .equalsIgnoreCase("captured"))) {
                                startVoidActivity();
                                return;
                            }
                            showResultDialog(tranx.toHashMap());
                        }
                    }

                    i += 1;
                }

                PaymentUtils.hideProgress();
                return;
            }

            PaymentUtils.hideProgress();
        }
    }

    /**
     * Adds the EMV and application values from history into the given map itself, so a passed
     * statusResult is changed too. It then opens the result screen under result_dialog_intent,
     * where OK closes this screen through onActivityResult.
     */
    private void showResultDialog(HashMap<String, String> tranx) {
        tranx.put("TSI", history.tsi);
        tranx.put("TVR", history.tvr);
        tranx.put("TC", history.tc);
        tranx.put("AID", history.aid);
        tranx.put("IAD", history.iad);
        tranx.put("application_label", history.application_label);
        tranx.put("app_preferred_name", history.app_preferred_name);
        Intent intent = PaymentUtils
                .buildResultIntent(this, tranx,
                        PaymentReceiptA.class,
                        history.type,
                        history.merchant_name);
        startActivityForResult(intent, AppConstants.DialogIntent.result_dialog_intent.ordinal());
    }

    /**
     * Clears the flag before launching, so a later status query starts without a pending void.
     * TranxVoidA receives the command "void" and the History record; its result is handled by the
     * void_dialog_intent case.
     */
    private void startVoidActivity() {
        voidRequested = false;
        // Launch void activity
        Intent historyDetailActivity = new Intent(PaymentReceiptA.this,
                TranxVoidA.class);
        historyDetailActivity.putExtra("command", "void");
        historyDetailActivity.putExtra("History", history);
        startActivityForResult(historyDetailActivity, AppConstants.DialogIntent.void_dialog_intent.ordinal());
    }

    /**
     * Hides progress; a null map changes nothing. A connection failure, matched by message text,
     * shows the retry dialog. Otherwise the returned reference, code, message and status replace
     * those in history and in the stored record. When a status entry was kept earlier, they are
     * merged into it and shown in the result dialog.
     */
    @Override
    public void onReceiveSendAcknowledgementResult(HashMap<String, String> tranx) {
        PaymentUtils.hideProgress();
        if (tranx != null) {
            tranx.toString();
            String transaction_message = tranx.get("transaction_message");

            if (!TextUtils.isEmpty(transaction_message)
                    && transaction_message
                    .equalsIgnoreCase("Unable to connect to the server")) {
                PaymentUtils.showRetryDialog(PaymentReceiptA.this, false, null);
            } else {
                String transaction_ref = tranx.get("transaction_ref");
                String transaction_response_code = tranx
                        .get("transaction_response_code");
                String status = tranx.get("status");

                history.response_code = transaction_response_code;
                history.response_msg = transaction_message;
                history.status = status;
                history.transaction_ref = transaction_ref;

                History.updateStatus(DBModel.getInstance(this).getDatabase(true), "", transaction_ref, status,
                        transaction_response_code, transaction_message);

                if (statusResult != null) {
                    statusResult.put("transaction_response_code",
                            transaction_response_code);
                    statusResult.put("transaction_message", transaction_message);
                    statusResult.put("status", status);
                    statusResult.put("transaction_ref", transaction_ref);

                    showResultDialog(statusResult);
                }
            }
        }
    }

}
