/*
 * Collects the cardholder's signature for a card payment and passes it on. onCreate binds the
 * views, then loadIntentExtras reads the transaction data from the starting intent and fills in
 * the screen. The signature view calls refresh once it is drawn on, which enables Done and shows
 * Clear. On Done, a drawn path of length 10 or more goes one of two ways. If the signature is
 * pending, it is sent as an acknowledgement through VelsafenInterface and the reply is handled in
 * the listener callbacks. Otherwise it is forwarded with the transaction data to
 * SendingReceiptActivity, whose result returns in onActivityResult.
 */
package com.lanmenex.swiffpay.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PathMeasure;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.c;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.adapters.AppConstants.DialogIntent;
import com.lanmenex.swiffpay.contract.Refreshable;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.lanmenex.swiffpay.widgets.SignatureViewNew;
import com.velsafen.sdk.DBModel;
import com.velsafen.sdk.History;
import com.velsafen.sdk.SendAcknowledgementListener;
import com.velsafen.sdk.VelsafenInterface;
import com.velsafen.sdk.VerifyServerInterfaceListener;

import java.util.HashMap;

/**
 * Activity containing signature canvas for the payment and 'Clear' & 'Done'
 * button. It also displays the 'Card Holder' name and 'Card number' with
 * payment amount.
 * 
 */
public class SGVA extends c implements
		Refreshable, SendAcknowledgementListener, VerifyServerInterfaceListener {

	protected TextView cardNameView, cardNumberView, amountView;
	protected TextView tipView, cardTypeView;
	protected ImageView cardTypeLogoView;
	protected SignatureViewNew signatureView;
	protected Button clearButton, doneButton;
	protected LinearLayout signatureHintLayout;

	/**
	 * Only cashAdvanceAmount is initialised here, to an empty string, so showTipOrCashbackMessage
	 * can call equals on it; amount, tip and cashbackAmount stay null until loadIntentExtras sets
	 * them.
	 */
	protected String amount, tip, cashbackAmount, cashAdvanceAmount = "";
	/**
	 * status, transactionResponseCode and transactionMessage start empty and are filled only by
	 * the acknowledgement reply; onActivityResult adds each to its result only when it is
	 * non-empty.
	 */
	protected String transactionRef, status = "", merchantId, transactionResponseCode = "", transactionMessage = "";
	protected String tsi, tc, iad, arqc;
	protected String customerEmail, customerMobile, pii;
	protected String command;
	protected String interAppEmail, interAppSms;
	/**
	 * pendingSignature decides between acknowledging the signature to the server and opening the
	 * receipt screen; retry also lets the back key through and skips the switch back to portrait.
	 */
	protected boolean retry = false, customerEmailEditable = true, mobileEditable = true, pendingSignature = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before the findViewById calls below, or they find nothing.
		setContentView(R.layout.signaturecanvas_new);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) // Force landscape orientation below API 9
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		signatureView = (SignatureViewNew) findViewById(R.id.draw_canvas);
		// Registers this activity as the Refreshable that the view calls when drawn on, which is
		// the only way Done becomes enabled.
		signatureView.setDrawListener(this);

		cardNameView = (TextView) findViewById(R.id.signature_cardname);
		cardNumberView = (TextView) findViewById(R.id.signature_cardnumber);
		amountView = (TextView) findViewById(R.id.amount_info);

		tipView = (TextView) findViewById(R.id.tip);
		cardTypeView = (TextView) findViewById(R.id.card_type);
		cardTypeLogoView = (ImageView) findViewById(R.id.card_type_logo);

		clearButton = (Button) findViewById(R.id.sign_pad_clear_btn);
		doneButton = (Button) findViewById(R.id.sign_pad_done_btn);
		signatureHintLayout = (LinearLayout) findViewById(R.id.signature_hint_layout);
		doneButton.setOnClickListener(doneClickListener);
		clearButton.setOnClickListener(clearClickListener);

		// Must run after the view lookups, since it writes card, amount and tip text into those
		// views and sets the initial button state.
		loadIntentExtras();

	}

	private OnClickListener doneClickListener = new OnClickListener() {
		public void onClick(View v) {
			Log.e("PATH IS_EMPTY", "" + new PathMeasure(signatureView.path, false).getLength());
			// A path shorter than 10 pixels counts as no signature
			if (new PathMeasure(signatureView.path, false).getLength() < 10.0F) {
				PaymentUtils.showAlert(
						SGVA.this,
						SGVA.this.getResources().getString(R.string.error_title),
						SGVA.this.getResources().getString(R.string.error_no_signature));
			} else {
				startReceiptActivity();
			}
		}
	};

	protected void startReceiptActivity() {

		// A pending signature is sent to the server here instead of opening the receipt screen;
		// the answer then arrives in onReceiveSendAcknowledgementResult or
		// onReceiveVerifyServerResponse.
		if (pendingSignature == true) {
			sendSignatureAcknowledge();
		} else {

			Intent intent = new Intent(this, SendingReceiptActivity.class);
			intent.putExtra("transaction_ref", transactionRef);	// Transaction Reference
			intent.putExtra("TSI", tsi);						// TSI
			intent.putExtra("TC", tc);							// TC
			intent.putExtra("IAD", iad);						// IAD
			intent.putExtra("ARQC", arqc);						// ARQC
			intent.putExtra("amount", amount);					// Transaction total amount
			intent.putExtra("tip", tip);						// Optional tip amount
			intent.putExtra("cashback_amount", cashbackAmount); // Cashback Amount
			intent.putExtra("cash_advance_amount", cashAdvanceAmount); // Cash_advance Amount
			intent.putExtra("inter_app_email", interAppEmail);	// if Inter App call then Email processing
			intent.putExtra("inter_app_sms", interAppSms);		// if Inter App call then SMS processing
			intent.putExtra("customer_email_editable", customerEmailEditable); //if Inter App call then Customer Email editable or not
			intent.putExtra("mobile_editable", mobileEditable);	// if Inter App call then Mobile_no editable or not
			// The signature travels as the string PaymentUtils.encodeSignature builds from the
			// view's current bitmap.
			intent.putExtra("signature", PaymentUtils.encodeSignature(signatureView.getBitmap())); //Signature bitmap
			intent.putExtra("command", command);				// pay / void / refund

			// Optional contact fields are added only when non-empty, so the receipt screen sees
			// them as absent rather than blank.
			if (!TextUtils.isEmpty(customerEmail)) {
				intent.putExtra("customer_email", customerEmail);	// If not blank, Customer Email
			}
			if (!TextUtils.isEmpty(customerMobile)) {
				intent.putExtra("customer_mobile", customerMobile); // If not blank, Customer Mobile No.
			}

			if (!TextUtils.isEmpty(pii)) {
				intent.putExtra("pii", pii);						// If not blank, Personally Identifying Information
			}

			// On retry the flag is passed on and the orientation is left alone; otherwise phones,
			// and any device below API 11, are switched to portrait 1000 ms after this call.
			if (retry) {
				intent.putExtra("retry", retry);
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !getResources().getBoolean(R.bool.is_tablet)) {
				// Switch non-tablets back to portrait after a short delay
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
				}, 1000);
			}

			// The enum ordinal serves as the request code, which onActivityResult turns back into
			// the DialogIntent value.
			startActivityForResult(intent, DialogIntent.receipt_dialog_intent.ordinal()); //Collect Receipt data and show sending receipt progress
		}
	}

	/**
	 * Reads the values passed in the starting intent
	 *  
	 */
	protected void loadIntentExtras() {

		Intent intent = getIntent();

		amount = intent.getStringExtra("amount");
		tip = intent.getStringExtra("tip");

		// cashbackAmount is set only from a non-empty extra and otherwise stays null, while
		// cash_advance_amount is taken whenever the key is present, even if empty.
		if (!TextUtils.isEmpty(getIntent().getStringExtra("cashback_amount"))) {
			cashbackAmount = intent.getStringExtra("cashback_amount");
		}

		if (intent.hasExtra("cash_advance_amount")) {
			cashAdvanceAmount = intent.getStringExtra("cash_advance_amount");
		}

		String cardName = "";
		// ccname takes precedence over name; if neither is present the name stays empty and the
		// name view keeps its layout text.
		if (intent.hasExtra("ccname")) {
			cardName = intent.getStringExtra("ccname");
		} else if (intent.hasExtra("name")) {
			cardName = intent.getStringExtra("name");
		}

		String cardNumber = intent.getStringExtra("ccnum");

		tsi = intent.getStringExtra("TSI");
		tc = intent.getStringExtra("TC");
		iad = intent.getStringExtra("IAD");
		arqc = intent.getStringExtra("ARQC");
		command = intent.getStringExtra("command");
		transactionRef = intent.getStringExtra("transaction_ref");
		merchantId = intent.getStringExtra("merchant_id");

		// The editable flags are read only alongside a non-empty inter-app email or SMS value;
		// otherwise they keep their default of true.
		if (!TextUtils.isEmpty(intent.getStringExtra("inter_app_email"))) {
			interAppEmail = intent.getStringExtra("inter_app_email");
			customerEmailEditable = intent.getBooleanExtra("customer_email_editable", true);
			intent.getStringExtra("inter_app_email");
		}

		if (!TextUtils.isEmpty(intent.getStringExtra("inter_app_sms"))) {
			interAppSms = intent.getStringExtra("inter_app_sms");
			mobileEditable = intent.getBooleanExtra("mobile_editable", true);
		}

		if (!TextUtils.isEmpty(intent.getStringExtra("customer_email"))) {
			customerEmail = intent.getStringExtra("customer_email");
		}

		if (!TextUtils.isEmpty(intent.getStringExtra("customer_mobile"))) {
			customerMobile = intent.getStringExtra("customer_mobile");
		}

		if (!TextUtils.isEmpty(intent.getStringExtra("pii"))) {
			pii = intent.getStringExtra("pii");
		}

		retry = intent.getBooleanExtra("retry", false);

		// Any non-empty value other than "true" (case-insensitive) clears the flag; an absent or
		// empty extra leaves it at false.
		if (!TextUtils.isEmpty(intent.getStringExtra("pending_sig"))) {
			String pendingSig = intent.getStringExtra("pending_sig");
			if (pendingSig.equalsIgnoreCase("true")) {
				pendingSignature = true;
			} else {
				pendingSignature = false;
			}
		}

		String cardType = intent.getStringExtra("card_type");
		PaymentUtils.setCardBrandIcon(cardTypeLogoView, cardType);

		/**
		 * Set Text data on screen
		 *  
		 */
		if (!TextUtils.isEmpty(cardName)) {
			cardName = String.format(
					getString(com.lanmenex.kazkom.emv.R.string.cardholder_agreement), cardName);
			cardNameView.setText(cardName);
		}

		cardNumberView.setText(cardNumber);
		amountView.setText(amount);

		showTipOrCashbackMessage(tip, cashbackAmount);

		// Starts in the no-signature state, the same state the clear button restores: Done
		// disabled, Clear hidden, hint shown until refresh is called.
		doneButton.setEnabled(false);
		clearButton.setVisibility(View.GONE);
		signatureHintLayout.setVisibility(View.VISIBLE);

		PaymentUtils.setupSignatureActionBar(this,
				getResources().getString(R.string.signature_page_label), retry);						// Signature Label
	}

	/**
	 * Show tip or cashback amount message
	 * @param tipAmount tip amount to show
	 * @param cashbackAmount cashback amount to show
	 */
	protected final void showTipOrCashbackMessage(String tipAmount, String cashbackAmount) {
		// check if full amount is not cashadvance amount
		if (cashAdvanceAmount.equals(amount)) {
			// When the whole amount is cash advance, for example both "50.00", neither a tip nor a
			// cashback line is shown.
			return;
		}

		String message = "";
		MerchantPreferences merchantPreferences = new MerchantPreferences(this);
		// The tip line takes precedence over the cashback line. command is compared only once a
		// tip is present and tips are supported, so in that case it must be non-null.
		if (!TextUtils.isEmpty(tipAmount)
				&& MerchantPreferences.isTipsSupported()
				&& (command.equals("pay")
				|| command.equals("void")
				|| command.equals("refund"))) {
			message = String.format(getResources().getString(R.string.sign_tip_message),
					tipAmount);
			tipView.setText(message);
		} else if (merchantPreferences.isCashbackAvailable() && !TextUtils.isEmpty(cashbackAmount)) {
			message = String.format(getResources().getString(R.string.sign_cashback_message),
					cashbackAmount);
			tipView.setText(message);
		}
	}

	/**
	 * Listener to be called by the signature View, when some data is written
	 * over it.
	 */
	@Override
	public final void refresh() {
		doneButton.setEnabled(true);
		clearButton.setVisibility(View.VISIBLE);
		signatureHintLayout.setVisibility(View.GONE);
	}

	private OnClickListener clearClickListener = new OnClickListener() {
		public void onClick(View v) {
			// Resetting the path makes the Done length check fail until a new stroke is drawn;
			// invalidate redraws the emptied canvas.
			signatureView.path.reset();
			signatureView.invalidate();
			doneButton.setEnabled(false);
			clearButton.setVisibility(View.GONE);
			signatureHintLayout.setVisibility(View.VISIBLE);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is blocked unless this is a retry
		switch (keyCode) {

			case KeyEvent.KEYCODE_BACK: {
				if (!retry) {
					return true;
				}
			}

			// During a retry a back press falls through from the case above to here and is handled
			// normally.
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The home button closes the screen without setting a result.
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		if (signatureView != null) {
			signatureView.setDrawingCacheEnabled(false);
		}
		super.onDestroy();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
								 final Intent data) {

		// Relies on the request code being a DialogIntent ordinal, as startReceiptActivity sends
		// it.
		switch (DialogIntent.values()[requestCode]) {

			case receipt_dialog_intent:
				// -1 is RESULT_OK; any other result code leaves this activity open with the
				// signature still on the canvas.
				if (resultCode  == -1) { // get Intent strings from the saved receipt form
					Intent intent = new Intent();
					intent.putExtra("inter_app_email", data.getStringExtra("inter_app_email")); // get Email - If original Inter App More Customer mail details.
					// The acknowledgement fields are forwarded only for a pending signature, and
					// each only when non-empty.
					if (pendingSignature) {
						if (!TextUtils.isEmpty(status)) {
						intent.putExtra("status", status);
						}
						if (!TextUtils.isEmpty(transactionResponseCode)) {
						intent.putExtra("transaction_response_code",
								transactionResponseCode);
						}
						if (!TextUtils.isEmpty(transactionMessage)) {
						intent.putExtra("transaction_message", transactionMessage);
						}
					}
					setResult(RESULT_OK, intent);
					finish();
				}
				break;
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public final void sendSignatureAcknowledge() {

		// Progress is shown here and hidden in whichever listener callback answers the request.
		PaymentUtils.showProgress(SGVA.this);
		HashMap<String, String> acknowledgeBundle = new HashMap<String, String>();
		String signature = PaymentUtils
				.encodeSignature(signatureView.getBitmap());
		acknowledgeBundle.put("signature", signature);

		// Without a transaction reference, the signature is neither stored in History nor tagged
		// with a reference in the request.
		if (!TextUtils.isEmpty(transactionRef)) {
			acknowledgeBundle.put("transaction_ref", transactionRef);

			DBModel dbModel = DBModel.getInstance(this);
			History.saveSignature(dbModel.getDatabase(true), transactionRef,
					signature);
			History.saveReqSignature(dbModel.getDatabase(true), transactionRef,
					true);
		}

		if (!TextUtils.isEmpty(merchantId)) {
			acknowledgeBundle.put("mid", merchantId);
		}

		if (!TextUtils.isEmpty(tsi)) {
			acknowledgeBundle.put("TSI", tsi);
		}

		if (!TextUtils.isEmpty(tc)) {
			acknowledgeBundle.put("TC", tc);
		}
		// The match flag is sent as "Yes" on every call.
		acknowledgeBundle.put("isSignatureMatch", "Yes");

		VelsafenInterface velsafenInterface = VelsafenInterface.getInstance();
		// This activity is passed as context and as both listeners, so the reply comes back to the
		// two callbacks below.
		velsafenInterface.sendAcknowledge(this, this, this,
				acknowledgeBundle);

	}

	@Override
	public void onReceiveVerifyServerResponse(int iError) {
		// On a server verification error, the alert shows the message mapped from iError and the
		// activity stays open for another try.
		PaymentUtils.hideProgress();
		String errorMessage = PaymentUtils.getSslErrorMessage(this, iError);
		PaymentUtils.showAlert(this, "", errorMessage);
	}

	@Override
	public void onReceiveSendAcknowledgementResult(HashMap<String, String> map) {
		PaymentUtils.hideProgress();

		Intent intent = new Intent();
		// A null map, or the message "Unable to connect to the server", counts as a failed send
		// and is returned with code -109. Otherwise the reply's status fields are written to
		// History and returned. A non-null map must contain transaction_message.
		if (map != null && !map.get("transaction_message").equalsIgnoreCase("Unable to connect to the server")) {
			map.toString();

			status = map.get("status");
			transactionResponseCode = map.get("transaction_response_code");
			transactionMessage = map.get("transaction_message");

			DBModel dbModel = DBModel.getInstance(this);
			History.updateStatus(dbModel.getDatabase(true), "", transactionRef, status, transactionResponseCode, transactionMessage);

			intent.putExtra("status", status);
			intent.putExtra("transaction_response_code", transactionResponseCode);
			intent.putExtra("transaction_message", transactionMessage);
		} else {
			intent.putExtra("transaction_response_code", "-109");
		}

		// pending_sig is returned as the string "true" or "false", the same form loadIntentExtras
		// reads.
		String pendingSig = "false";
		if(pendingSignature)
			pendingSig = "true";
		intent.putExtra("pending_sig", pendingSig);
		intent.putExtra("signature", PaymentUtils
						.encodeSignature(signatureView.getBitmap()));
		// Success and failure both return RESULT_OK, so the caller tells them apart by
		// transaction_response_code.
		setResult(RESULT_OK, intent);
		finish();

	}
}
