/*
 * Collects a customer email and mobile number after a card transaction and asks the SDK to deliver
 * the transaction slip to them, then reports the outcome to the caller. onCreate reads the
 * transaction data and merchant receipt options from the launching intent and preferences, and
 * configures the form from them. The skip and send listeners validate input and choose one of two
 * SDK calls: sendSignature when a signature was passed in, otherwise requestChargeSlip. The
 * matching callback hides the progress indicator, picks a title and message from the response
 * code, the command, the retry flag and whether the user skipped, and finishes with RESULT_OK
 * carrying the entered email.
 */
package com.lanmenex.swiffpay.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.c;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.velsafen.sdk.ChargeSlipInterfaceListener;
import com.velsafen.sdk.MerchantSettings.OPTION;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.VerifyServerInterfaceListener;
import com.velsafen.sdk.sendSignatureInterfaceListener;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Displays the post-transaction payment slip that allows the user to send their
 * payment slip via email/phone
 */
public class SendingReceiptActivity extends c implements
        ChargeSlipInterfaceListener, VerifyServerInterfaceListener, sendSignatureInterfaceListener {

    private EditText               emailField;
    private CompoundButton         piiCheckbox;
    private EditText               smsField;
    private RelativeLayout         smsSection;
    private LinearLayout           piiSection;
    private Button                 skipButton;
    private Button                 sendButton;
    /**
     * Built once in onCreate and reused when composing the sign message; the request builders
     * create their own instance to read merchantId.
     */
    private MerchantPreferences    merchantConfig;
    private String                  amount, tip, cashbackAmount;
    /**
     * Defaults to empty so buildSlipMessage can call equals on it when the intent carries no cash
     * advance extra.
     */
    private String                  cashAdvanceAmount = "";
    private String                  transactionRef;
    /**
     * When non-empty, both buttons route through sendSignature instead of requestChargeSlip, and
     * the result arrives in onReceiveSendSignatureResult.
     */
    private String                  signature;
    private String                  tsi;
    private String                  tc;
    private String                  tvr;
    private String                  iad;
    private String                  arqc;
    private String                  pii;
    /**
     * Expected to be "pay", "void" or "refund"; titleForCommand and buildSlipMessage compare it
     * with equals, and any other value gets the pay wording.
     */
    private String                  command;
    /**
     * Null until a button is clicked; each listener sets it before starting a request, so the SDK
     * callbacks can unbox it to choose between the sent and the skipped wording.
     */
    private Boolean                 skipped;

    /**
     * True when the screen is opened only to resend a slip; it hides the banner and skip button
     * and switches the callbacks to the generic receipt success and failure texts.
     */
    private boolean retry = false;
    // Handler used to show the keyboard for the email field after a delay
    final Handler handler=new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before setContentView because it decides whether the chained support-library call
        // on the next lines runs.
        retry = getIntent().getBooleanExtra("retry", false);
        if (!retry){
            e().a().f();
        }
        setContentView(R.layout.sendreceipt_page);
        emailField = (EditText) findViewById(R.id.email);
        smsField = (EditText) findViewById(R.id.sms);
        smsSection = (RelativeLayout) findViewById(R.id.sms_section);
        piiCheckbox = (CompoundButton) findViewById(R.id.pii_checkbox);
        piiSection = (LinearLayout) findViewById(R.id.pii_section);
        skipButton = (Button) findViewById(R.id.skip_btn);
        sendButton = (Button) findViewById(R.id.send_btn);
        skipButton.setOnClickListener(skipClickListener);
        sendButton.setOnClickListener(sendClickListener);
        merchantConfig = new MerchantPreferences(this);

        Intent intent = getIntent();
        amount = intent.getStringExtra("amount");
        tip = intent.getStringExtra("tip");
        cashbackAmount = intent.getStringExtra("cashback_amount");

        // Only overwrite the empty default when the extra exists, keeping the field non-null for
        // the later equals check.
        if(intent.hasExtra("cash_advance_amount")) {
        	cashAdvanceAmount = intent.getStringExtra("cash_advance_amount");
        } 

        // EMV tag values; each is forwarded to the SDK only when non-empty, so absent extras
        // simply drop out of the request maps.
        tsi = intent.getStringExtra("TSI");
        tc = intent.getStringExtra("TC");
        tvr = intent.getStringExtra("TVR");
        iad = intent.getStringExtra("IAD");
        arqc = intent.getStringExtra("ARQC");

        transactionRef = intent.getStringExtra("transaction_ref");
        signature = intent.getStringExtra("signature");
        command = intent.getStringExtra("command");

        // Prepare the PII email/mobile part
        if (!TextUtils.isEmpty(intent.getStringExtra("pii"))) {
            // The PII section is shown only when a pii string came in; the checkbox is pre-ticked
            // if a stored customer email or mobile is also present, and those values pre-fill the
            // fields.
            pii = intent.getStringExtra("pii");
            if (!TextUtils.isEmpty(intent.getStringExtra("customer_email"))) {
                piiCheckbox.setChecked(true);
                emailField.setText(intent.getStringExtra("customer_email"));
            }
            if (!TextUtils.isEmpty(intent.getStringExtra("customer_mobile"))) {
                piiCheckbox.setChecked(true);
                smsField.setText(intent.getStringExtra("customer_mobile"));
            }
            piiSection.setVisibility(View.VISIBLE);
        } else {
            piiSection.setVisibility(View.GONE);
        }
        
        // In retry mode the screen becomes a plain resend form with an action bar title, and
        // skipping is not offered because there is no slip to skip past.
        if (retry){
            RelativeLayout banner = (RelativeLayout) findViewById(R.id.banner);
            banner.setVisibility(View.GONE);
            
            // set the title in the actionbar
    		PaymentUtils.setupActionBar(this, getResources()
                    .getString(R.string.recp_send_title));
            skipButton.setVisibility(View.GONE);
        }

        // The email hint reflects whether the merchant setting makes email mandatory; the actual
        // enforcement happens in sendClickListener.
        if (MerchantPreferences.getEmailOption() == OPTION.MANDATORY) {
            emailField.setHint(getResources().getString(R.string.recp_email_hint_required));
        } else {
            emailField.setHint(getResources().getString(R.string.recp_email_hint_optional));
        }

        // With SMS off the whole SMS section is hidden; with OPTIONAL or MANDATORY the field stays
        // visible and its hint says which.
        if (MerchantPreferences.getSmsOption() == OPTION.OFF) {
            smsSection.setVisibility(View.GONE);
        } else {
            smsField.setVisibility(View.VISIBLE);
            if (MerchantPreferences.getSmsOption() == OPTION.OPTIONAL) {
                smsField.setHint(getResources().getString(R.string.recp_sms_hint_optional));
            } else if (MerchantPreferences.getSmsOption() == OPTION.MANDATORY) {
                smsField.setHint(getResources().getString(R.string.recp_sms_hint_required));
            }
        }

        // if sms or email is mandatory, skip button not allowed
        if (MerchantPreferences.getSmsOption() == OPTION.MANDATORY
                || MerchantPreferences.getEmailOption() == OPTION.MANDATORY
                || MerchantPreferences.getReceiptOption() == OPTION.MANDATORY) {
            // Any mandatory channel or a mandatory receipt removes the skip path, so the user can
            // only leave through a successful or failed send.
            skipButton.setVisibility(View.GONE);
        }
        
        // When the receipt is mandatory but neither channel is, one of the two is still needed, so
        // both fields get the neutral hints instead of the optional ones.
        if ((MerchantPreferences.getSmsOption() == OPTION.OPTIONAL || MerchantPreferences.getSmsOption() == OPTION.OFF)
                && MerchantPreferences.getEmailOption() == OPTION.OPTIONAL
                && MerchantPreferences.getReceiptOption() == OPTION.MANDATORY) {
            smsField.setHint(getResources().getString(R.string.recp_sms_hint));
            emailField.setHint(getResources().getString(R.string.recp_email_hint));
        }

        // Runs after the PII pre-fill, so an inter-app email replaces a stored customer email when
        // both are given.
        if (!TextUtils.isEmpty(intent.getStringExtra("inter_app_email"))) {
            emailField.setText(intent.getStringExtra("inter_app_email"));
            // Defaults to editable; only an explicit false locks the field by making it neither
            // clickable nor focusable, while the pre-filled text is still sent.
            if (!intent.getBooleanExtra("customer_email_editable", true)) {
                emailField.setClickable(false);
                emailField.setFocusable(false);
            }
        }

        // Same handling as the email above, with its own mobile_editable flag controlling whether
        // the number can be changed.
        if (!TextUtils.isEmpty(intent.getStringExtra("inter_app_sms"))) {
            smsField.setText(intent.getStringExtra("inter_app_sms"));
            if (!intent.getBooleanExtra("mobile_editable", true)) {
                smsField.setClickable(false);
                smsField.setFocusable(false);
            }
        }
    }
    
    /**
     * Handles the action bar home item by closing the screen without setting a result, since the
     * back key is swallowed in onKeyDown.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Validation method for email address
     * @param email input email string
     * @return true/false indicating valid email address
     */
    public static boolean isValidEmail(String email)
    {
        // A blank address counts as valid so that optional email fields pass; whether email is
        // required is checked separately in sendClickListener.
        if (TextUtils.isEmpty(email.trim())) return true;

        String regExpn = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";

        CharSequence inputStr = email;

        // CASE_INSENSITIVE lets the [A-Z] ending also match lower-case letters such as "com";
        // matches() requires the whole string to fit, not just a part.
        Pattern pattern = Pattern.compile(regExpn, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);

        return matcher.matches();
    }

    /**
     * Invokes the SDK's Charge Slip request
     * @param email the customer's email address
     * @param sms  the customer's sms number
     * @param pii the pii string
     */
    public final void requestReceipt(String email, String sms, String pii) {
        // Shows progress first; onReceiveChargeSlipResult hides it when the SDK answers.
        PaymentUtils.showProgress(this);

        MerchantPreferences config = new MerchantPreferences(this);
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("mid", config.merchantId);
        parameters.put("transaction_ref", transactionRef);
        // Email and mobile are always put, even as empty strings, unlike the signature path, which
        // leaves empty contacts out of its map.
        parameters.put("customer_email", email);
        parameters.put("mobile", sms);
        if (!TextUtils.isEmpty(tsi)) parameters.put("TSI", tsi);
        if (!TextUtils.isEmpty(tc)) parameters.put("TC", tc);
        if (!TextUtils.isEmpty(tvr)) parameters.put("TVR", tvr);
        if (!TextUtils.isEmpty(iad)) parameters.put("IAD", iad);
        if (!TextUtils.isEmpty(arqc)) parameters.put("ARQC", arqc);

        // The transaction reference is stored on the SDK singleton before the request in both
        // request paths.
        VelsafenInterface.getInstance().setLastTransactionRef(transactionRef);
        parameters.put("device_id", VelsafenInterface.getInstance().getDeviceId(this));

        if (!TextUtils.isEmpty(pii)) parameters.put("pii", pii);
        // The checkbox state is sent as "1" or "0" on every request, including when the PII
        // section is hidden.
        parameters.put("save_pii", piiCheckbox.isChecked() ? "1" : "0");
        // This activity is passed as the context and as the listener arguments, so the result
        // returns to onReceiveChargeSlipResult.
        VelsafenInterface.getInstance().requestChargeSlip(this, this, parameters, this);
    }

    /**
     * Skips the payment slip send
     */
    private View.OnClickListener skipClickListener = new View.OnClickListener() {
        public void onClick(View arg0) {
            // Marks the flow as skipped so the callbacks use the approval wording instead of the
            // receipt-sent wording.
            skipped = true;
            // With a signature the skip still uploads it, with no contact details, through
            // sendSignature; without one it requests the charge slip with empty email, mobile and
            // pii.
            if (!TextUtils.isEmpty(signature)) {
                String email2 = "";
                String sms2 = "";
                String pii2 = "";
                PaymentUtils.showProgress(SendingReceiptActivity.this);

                MerchantPreferences config2 = new MerchantPreferences(SendingReceiptActivity.this);

                HashMap<String, String> parameters2 = new HashMap<String, String>();
                // The map carries the signature, the merchant id, any non-empty EMV tags and the
                // save_pii flag.
                parameters2.put("signature", signature);
                parameters2.put("mid", config2.merchantId);
                if (!TextUtils.isEmpty(tsi)) parameters2.put("TSI", tsi);
                if (!TextUtils.isEmpty(tc)) parameters2.put("TC", tc);
                if (!TextUtils.isEmpty(tvr)) parameters2.put("TVR", tvr);
                if (!TextUtils.isEmpty(iad)) parameters2.put("IAD", iad);
                if (!TextUtils.isEmpty(arqc)) parameters2.put("ARQC", arqc);
                if (!email2.isEmpty()) parameters2.put("customer_email", email2);
                if (!sms2.isEmpty()) parameters2.put("mobile", sms2);
                if (!TextUtils.isEmpty(pii2)) parameters2.put("pii", pii2);
                parameters2.put("save_pii", (piiCheckbox.isChecked() ? "1" : "0"));
                parameters2.toString();

                VelsafenInterface.getInstance().setLastTransactionRef(transactionRef);
                // The activity is passed for the context and listener arguments, so the result
                // returns to onReceiveSendSignatureResult.
                VelsafenInterface.getInstance().sendSignature(SendingReceiptActivity.this, SendingReceiptActivity.this, SendingReceiptActivity.this, parameters2);
            } else {
                requestReceipt("", "", "");
            }
        }
    };

    /**
     * Triggers the payment slip be sent to the specified email/mobile
     */
    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        public void onClick(View arg0) {
            // Cleared so that a failure callback shows the receipt-failed dialog rather than the
            // approval texts.
            skipped = false;
            // Checks run in order: email format, mandatory email, mandatory SMS, then at least one
            // contact; the first failing check shows its alert and stops the send.
            if (!isValidEmail(emailField.getText().toString())) {
                PaymentUtils.showAlert(SendingReceiptActivity.this, "",
                        getResources().getString(R.string.error_email_invalid));
                return;
            }

            // validate input values
            if (emailField.getText().toString().trim().length() == 0
                    && MerchantPreferences.getEmailOption() == OPTION.MANDATORY) {
                PaymentUtils.showAlert(
                        SendingReceiptActivity.this,
                        getResources()
                                .getString(R.string.recp_cannot_send),
                        getResources().getString(
                                R.string.error_email_required));
                return;
            }

            if (smsField.getText().toString().trim().length() == 0
                    && MerchantPreferences.getSmsOption() == OPTION.MANDATORY) {
                PaymentUtils.showAlert(
                        SendingReceiptActivity.this,
                        getResources()
                                .getString(R.string.recp_cannot_send),
                        getResources().getString(
                                R.string.error_sms_required));
                return;
            }

            // at least an email or an sms number is required
            if (emailField.getText().toString().trim().length() == 0
                    && smsField.getText().toString().trim().length() == 0) {
                // This check applies whatever the merchant options are, so even with both channels
                // optional an empty form cannot be sent.
                PaymentUtils.showAlert(
                        SendingReceiptActivity.this,
                        getResources()
                                .getString(R.string.recp_cannot_send),
                        getResources().getString(
                                R.string.recp_no_contact));
                return;
            }

            // Same routing as the skip listener, but the entered email, mobile and stored pii are
            // sent; empty email or mobile values are left out of the map.
            if (!TextUtils.isEmpty(signature)) {
                String email2 = emailField.getText().toString();
                String sms2 = smsField.getText().toString();
                String pii2 = SendingReceiptActivity.this.pii;

                PaymentUtils.showProgress(SendingReceiptActivity.this);

                MerchantPreferences config2 = new MerchantPreferences(SendingReceiptActivity.this);

                HashMap<String, String> parameters2 = new HashMap<String, String>();
                parameters2.put("signature", signature);
                parameters2.put("mid", config2.merchantId);
                if (!TextUtils.isEmpty(SendingReceiptActivity.this.tsi)) parameters2.put("TSI", SendingReceiptActivity.this.tsi);
                if (!TextUtils.isEmpty(SendingReceiptActivity.this.tc)) parameters2.put("TC", SendingReceiptActivity.this.tc);
                if (!TextUtils.isEmpty(SendingReceiptActivity.this.tvr)) parameters2.put("TVR", SendingReceiptActivity.this.tvr);
                if (!TextUtils.isEmpty(SendingReceiptActivity.this.iad)) parameters2.put("IAD", SendingReceiptActivity.this.iad);
                if (!TextUtils.isEmpty(SendingReceiptActivity.this.arqc)) parameters2.put("ARQC", SendingReceiptActivity.this.arqc);
                if (!email2.isEmpty()) parameters2.put("customer_email", email2);
                if (!sms2.isEmpty()) parameters2.put("mobile", sms2);
                if (!TextUtils.isEmpty(pii2)) parameters2.put("pii", pii2);
                parameters2.put("save_pii", (piiCheckbox.isChecked() ? "1" : "0"));
                parameters2.toString();

                VelsafenInterface.getInstance().setLastTransactionRef(SendingReceiptActivity.this.transactionRef);
                VelsafenInterface.getInstance().sendSignature(SendingReceiptActivity.this, SendingReceiptActivity.this, SendingReceiptActivity.this, parameters2);
            } else {
                // Text is passed untrimmed; the earlier checks only trimmed it to test for
                // emptiness.
                requestReceipt(emailField.getText().toString(), smsField.getText().toString(), SendingReceiptActivity.this.pii);
            }
        }
    };

    /**
     * Dismiss the activity and return an intent to the calling activity
     */
    private DialogInterface.OnClickListener finishClickListener = new DialogInterface.OnClickListener() {
        // Used as the dialog action after a failed send: it hands back RESULT_OK with the entered
        // email whether or not the slip was delivered, then closes the screen.
        public void onClick(DialogInterface dialog, int arg1) {
            dialog.dismiss();
            Intent returnIntent = new Intent();
            returnIntent.putExtra("inter_app_email", emailField.getText().toString());
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    };

    /**
     * React to the SDK's result of the Charge Slip API call
     *
     * @param bundle a map of all the keys/values from the SDK for this transaction
     */
    @Override
    public void onReceiveChargeSlipResult(HashMap<String, String> bundle) {
        PaymentUtils.hideProgress();
        // A response code of "0" is treated as success; a missing or empty code falls to the
        // failure branches.
        String transactionResponseCode = bundle.get("transaction_response_code");

        // Retry mode uses fixed receipt success and failure texts and ignores the transaction
        // amount and command.
        if (retry) {
            if (!TextUtils.isEmpty(transactionResponseCode) && transactionResponseCode.equals("0")) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("inter_app_email", emailField.getText().toString());
                setResult(RESULT_OK, returnIntent);
                finish();
                PaymentUtils.showAlert(this,
                        getResources().getString(R.string.header_receipt_successful),
                        getResources().getString(R.string.alert_receipt_successful));
            } else {
                PaymentUtils.showAlertDialogWithCancel(this,
                        getResources().getString(R.string.header_receipt_failed),
                        getResources().getString(R.string.alert_receipt_failed),
                        null,
                        finishClickListener,
                        null,
                        getResources().getString(R.string.ok));
            }
        } else {
            // A first-time success builds the amount-based message and command-based title, then
            // returns through finishWithResult.
            if (!TextUtils.isEmpty(transactionResponseCode) && transactionResponseCode.equals("0")) {
                String message = buildSlipMessage(amount, tip, cashbackAmount);
                String title = titleForCommand();
                finishWithResult(title, message);
            } else {
                // on failure user can close or retry
                if (!skipped) {
                    // After a failed send the amount is formatted into the default sign message
                    // and shown under the receipt-failed header.
                    String message = String.format(getResources().getString(R.string.sign_default_message), amount);
                    PaymentUtils.showAlertDialogWithCancel(this,
                            getResources().getString(R.string.header_receipt_failed),
                            message,
                            null,
                            finishClickListener,
                            null,
                            getResources().getString(R.string.ok));
                } else {
                    // After a failed skip the title follows the command and the message combines
                    // the amount with the sign message built from command, tip and cashback.
                    String signMessage = PaymentUtils.buildSignMessage(this, merchantConfig, command, tip, cashbackAmount);
                    String amountMessage = amount + " " + signMessage;
                    String message = String.format(getResources().getString(R.string.charge_slip_failed), amountMessage);
                    PaymentUtils.showAlertDialogWithCancel(this,
                            titleForCommand(),
                            message,
                            null,
                            finishClickListener,
                            null,
                            getResources().getString(R.string.ok));
                }
            }
        }
    }

    @Override
    public void onReceiveSendSignatureResult(HashMap<String, String> bundle) {
        PaymentUtils.hideProgress();
        String transactionResponseCode = bundle.get("transaction_response_code");
        // The server's transaction_message is used as the failure text when present; on success it
        // is replaced by the built slip message.
        String message = bundle.get("transaction_message");

        // Success and failure are split on the same "0" response code as in
        // onReceiveChargeSlipResult.
        if (!TextUtils.isEmpty(transactionResponseCode) && transactionResponseCode.equals("0")) {
            if (retry) {
                finishWithResult(getResources().getString(R.string.header_receipt_successful),
                        getResources().getString(R.string.alert_receipt_successful));
            } else {
                message = SendingReceiptActivity.this.buildSlipMessage(amount, tip, cashbackAmount);
                String title = titleForCommand();
                finishWithResult(title, message);
            }
        } else {            // on failure user can close or retry
            if (retry) {
                PaymentUtils.showAlertDialogWithCancel(this,
                        getResources().getString(R.string.header_receipt_failed),
                        getResources().getString(R.string.alert_receipt_failed),
                        null,
                        finishClickListener,
                        null,
                        getResources().getString(R.string.ok));
            } else {
                if (!skipped) {
                    // Falls back to the default sign message formatted with the amount only when
                    // the server sent no message text.
                    if (TextUtils.isEmpty(message)) {
                        message = String.format(getResources().getString(R.string.sign_default_message), amount);
                    }
                    PaymentUtils.showAlertDialogWithCancel(this,
                            getResources().getString(R.string.header_receipt_failed),
                            message,
                            null,
                            finishClickListener,
                            null,
                            getResources().getString(R.string.ok));
                } else {
                    // Mirrors the skipped failure branch of onReceiveChargeSlipResult, so both
                    // paths show the same charge_slip_failed wording.
                    String signMessage = PaymentUtils.buildSignMessage(this, merchantConfig, command, tip, cashbackAmount);
                    String amountMessage = amount + " " + signMessage;
                    message = String.format(getResources().getString(R.string.charge_slip_failed), amountMessage);
                    PaymentUtils.showAlertDialogWithCancel(this,
                            titleForCommand(),
                            message,
                            null,
                            finishClickListener,
                            null,
                            getResources().getString(R.string.ok));
                }
            }
        }
    }

	/**
	 * Maps the command to a completion title; any command other than "void" or "refund" gets the
	 * general transaction title.
	 */
	private String titleForCommand() {
        String title;
		
		if (command.equals("pay")) {
			title = getResources().getString(R.string.title_transaction_complete);
		} else if (command.equals("void")) {
			title = getResources().getString(R.string.title_void_transaction_complete);
		} else if (command.equals("refund")) {
			title = getResources().getString(R.string.title_refund_transaction_complete);
		} else {
            title = getResources().getString(R.string.title_transaction_complete);
        }
		
		return title;
	}

    /**
     * Builds the message shown when the payment slip is sent successfully
     * @param amount amount message representation
     * @param tip tip message representation for the message
     * @param cashbackAmount cashback message representation for the message
     * @return the message for the transaction
     */
	private String buildSlipMessage(String amount, String tip, String cashbackAmount) {
        // Stays empty when no sign message is built, so the amount is followed by a single space.
        String signMessage = "";

		// no sign message when the amount equals the cash advance amount
		if(!cashAdvanceAmount.equals(SendingReceiptActivity.this.amount)) {
			// Skipped when the whole amount is a cash advance; for example amount "50.00" with
			// cash advance "50.00" gives "50.00 ", while amount "10.00" with the default empty
			// cash advance gets the sign message appended.
			signMessage = PaymentUtils.buildSignMessage(this, merchantConfig, command, tip, cashbackAmount);
		}
		// The method's own parameters are used here, while the cash advance comparison above reads
		// the activity's amount field.
		String amountMessage = amount + " " + signMessage;
		String message;

        // A send that was not skipped uses the receipt-sent wording; a skip uses the approval
        // wording chosen by command, with pay wording as the fallback.
        if (!skipped) {
			message = String.format(getResources().getString(R.string.sign_sent_receipt_message), amountMessage);
		} else {
			if (command.equals("pay")) {
				message = String.format(getResources().getString(R.string.sign_approve_message), amountMessage);
			} else if (command.equals("void")) {
				message = String.format(getResources().getString(R.string.sign_void_approve_message), amountMessage);
			} else if (command.equals("refund")) {
				message = String.format(getResources().getString(R.string.sign_refund_approve_message), amountMessage);
			} else {
                message = String.format(getResources().getString(R.string.sign_approve_message), amountMessage);
            }
		}

        return message;
    }

    /**
     * Shared success exit: returns RESULT_OK with the entered email so the caller can reuse it,
     * then closes the screen and shows the summary alert.
     */
    private void finishWithResult(String title, String message) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("inter_app_email", emailField.getText().toString());
        setResult(RESULT_OK, returnIntent);
        // finish only schedules the activity's teardown, so the alert is shown after the result
        // has been set.
        finish();
        PaymentUtils.showAlert(this,
                title,
                message);
    }

    /**
     * Returning true consumes the back key, so the user cannot leave without going through skip,
     * send or the action bar home item.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * Called by the SDK with a server verification response code, which is turned into an SSL
     * error message and shown in a close dialog.
     */
    @Override
    public void onReceiveVerifyServerResponse(int responseCode) {
        PaymentUtils.showCloseDialog(this,
                "",
                PaymentUtils.getSslErrorMessage(this, responseCode));
    }

    /**
     * Posted from onResume so the keyboard opens for the email field once the layout is showing.
     */
    Runnable mShowImeRunnable = new Runnable() {
        public void run() {
            PaymentUtils.showKeyboard(SendingReceiptActivity.this, emailField);
        }
    };

    @Override
    protected void onResume() {

        // lock to portrait unless the device is a tablet on API 11 or higher
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB
                || !getResources().getBoolean(R.bool.is_tablet)) {
            // Phones, and any device below API 11, are locked to portrait; tablets on API 11 or
            // higher keep their orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // show the keyboard for the email field after 100ms
        handler.postDelayed(mShowImeRunnable, 100);
        // Each resume posts the keyboard runnable again with a 100 ms delay before the superclass
        // resume runs.
        super.onResume();
    }
}
