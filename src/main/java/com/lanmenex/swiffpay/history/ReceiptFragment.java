/*
 * Runs a payment screen launched by another app. When the launching intent carries a "source"
 * extra, the amount and reference fields are filled from an InterAppIntentHandler, and any field
 * the caller marks as not editable is locked. The receipt screen is started with
 * DialogIntent.interapp_result_dialog_intent's ordinal as request code. When it returns OK, the
 * chosen History record is packed into a result intent for the caller and the activity finishes.
 * In this class interAppHandler is assigned only in the inter-app branch of onLoadingChanged, and
 * buildReceiptIntent, getMerchantPartnerKey and the result handling read it.
 */
package com.lanmenex.swiffpay.history;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanmenex.swiffpay.activity.PaymentReceiptA;
import com.lanmenex.swiffpay.adapters.AppConstants;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.settings.InterAppIntentHandler;
import com.lanmenex.swiffpay.settings.MerchantPreferences;
import com.velsafen.sdk.History;

import java.util.HashMap;

public final class ReceiptFragment extends CashbackFlow {
	public InterAppIntentHandler interAppHandler;
	private History selectedHistory;
	
	@Override
	public final void onLoadingChanged(boolean isLoading) {
		// Reference fields are set up before the inter-app values are written into them.
		setupReferenceFields();
		final Intent invokerIntent = i().getIntent();
		// Only an intent with a non-empty "source" extra takes the inter-app path. Otherwise interAppMode
		// is set to false and no fields are changed.
		if(!TextUtils.isEmpty(invokerIntent.getStringExtra("source"))){
			final Bundle interAppExtra = invokerIntent.getExtras();
			command = invokerIntent.getStringExtra("command");
			// A missing or empty command defaults to "pay".
			if(TextUtils.isEmpty(command)){
				command = "pay";
			}
			interAppHandler = new InterAppIntentHandler(i(), interAppExtra, invokerIntent);
			// With multi-merchant support, the caller's merchant name is stored in settings and
			// shown.
			if(MerchantPreferences.isMultiMerchantSupported()){//change merchant
	     		settings.setMerchantName(interAppHandler.merchantName);
	     		merchantNameView.setText(interAppHandler.merchantName);
			}
			if (!TextUtils.isEmpty(interAppHandler.amount)) {
				// The caller's amount goes through PaymentUtils.toPlainAmount before display; when
				// amountOk is false, the total field and keypad are disabled so the amount cannot
				// be changed.
				amount = PaymentUtils.toPlainAmount(interAppHandler.amount);
				updateAmountDisplay();
				if(!interAppHandler.amountOk){
					totalAmountView.setFocusable(false);
					totalAmountView.setClickable(false);
					disableKeypad();
				}
			}
			// Each reference field is filled only when its enable setting is "1" or "2"; with any
			// other value the caller's reference is ignored.
			if (settings.ref1Enable.equals("1") || settings.ref1Enable.equals("2")) {
				ref1Input.setText(interAppHandler.ref1);
				if(!interAppHandler.ref1Ok){
					ref1Input.setFocusable(false);
					ref1Input.setClickable(false);
				}
			}
			if (settings.ref2Enable.equals("1") || settings.ref2Enable.equals("2")) {
					ref2Input.setText(interAppHandler.ref2);
					if(!interAppHandler.ref2Ok){
						ref2Input.setFocusable(false);
						ref2Input.setClickable(false);
					}
			}
			if (settings.ref3Enable.equals("1") || settings.ref3Enable.equals("2")) {
					ref3Input.setText(interAppHandler.ref3);
					if(!interAppHandler.ref3Ok){
						ref3Input.setFocusable(false);
						ref3Input.setClickable(false);
					}
			}
			if (settings.ref4Enable.equals("1") || settings.ref4Enable.equals("2")) {
					ref4Input.setText(interAppHandler.ref4);
					if(!interAppHandler.ref4Ok){
						ref4Input.setFocusable(false);
						ref4Input.setClickable(false);
					}
			}
			// interAppMode is a static flag in AppConstants, so it records which path the latest
			// load took for any code that reads it.
			AppConstants.interAppMode = true;
		}else{
			AppConstants.interAppMode = false;
		}
	}
	
	@Override
    public final void a(int requestCode, int resultCode, Intent data) {
    	// The request code is used as a DialogIntent ordinal, matching showReceipt; a code outside
    	// the enum's range throws ArrayIndexOutOfBoundsException.
    	switch (AppConstants.DialogIntent.values()[requestCode]) {
	    	case interapp_result_dialog_intent:
				if (resultCode == Activity.RESULT_OK) {
					String test=data.getStringExtra("test");
					// The receipt screen returns the History record, along with an email that
					// replaces the handler's value.
					selectedHistory = data.getParcelableExtra("History");
					Intent intent=new Intent();
					interAppHandler.email = data.getStringExtra("inter_app_email");
	
					// Transaction fields come from the History record, and contact and reference
					// values come from interAppHandler; several values are sent under two key
					// spellings.
					intent.putExtra("amount", selectedHistory.amount);
					intent.putExtra("transaction_response_code", selectedHistory.response_code);
					intent.putExtra("transaction_number", selectedHistory.transaction_num);
					intent.putExtra("transaction_ref", selectedHistory.transaction_ref);
					intent.putExtra("order_info", selectedHistory.order_info);
					intent.putExtra("auth_code", selectedHistory.auth_code);
					intent.putExtra("card_type", selectedHistory.card_type);
					intent.putExtra("cc_name", selectedHistory.ccname);
					intent.putExtra("cc_number", selectedHistory.ccnum);
					intent.putExtra("currency", settings.currencyCode);
					// EMV tags
					intent.putExtra("TSI", selectedHistory.tsi);
					intent.putExtra("TVR", selectedHistory.tvr);
					intent.putExtra("CVMResult", selectedHistory.cvm_result);
					intent.putExtra("customer_email", interAppHandler.email);
					intent.putExtra("email", interAppHandler.email);
					intent.putExtra("sms", interAppHandler.mobile);
					intent.putExtra("mobile", interAppHandler.mobile);
					intent.putExtra("ref1", interAppHandler.ref1);
					intent.putExtra("ref_1", interAppHandler.ref1);
					intent.putExtra("ref2", interAppHandler.ref2);
					intent.putExtra("ref_2", interAppHandler.ref2);
					intent.putExtra("ref3", interAppHandler.ref3);
					intent.putExtra("ref_3", interAppHandler.ref3);
					intent.putExtra("ref4", interAppHandler.ref4);
					intent.putExtra("ref_4", interAppHandler.ref4);
					intent.putExtra("extra", interAppHandler.extra);
																		
					if(MerchantPreferences.isMultiMerchantSupported()){
						intent.putExtra("Merchant_Name_ne", interAppHandler.merchantName);
					}
					
					// The result is set before reset() and finish(), so the caller receives these
					// extras.
					i().setResult(Activity.RESULT_OK, intent);
					interAppHandler.reset();
					i().finish();
				}
				break;
			default:
						break;
			}
			// The superclass handler runs for every request code, after the inter-app result has
			// been handled.
			super.a(requestCode, resultCode, data);
		}

	@Override
	protected final Intent buildReceiptIntent(HashMap<String, String> transactionResult, Class activityClass) {
		Intent receiptIntent = super.buildReceiptIntent(transactionResult, activityClass);
		// Adds the caller's email and mobile, and whether each may be edited on the receipt
		// screen.
		receiptIntent.putExtra("inter_app_email", interAppHandler.email);
		receiptIntent.putExtra("customer_email_editable", interAppHandler.emailOk);
		receiptIntent.putExtra("inter_app_sms", interAppHandler.mobile);
		receiptIntent.putExtra("mobile_editable", interAppHandler.mobileOk);
		return receiptIntent;
	}

	@Override
	public final String getMerchantPartnerKey() {		
		return interAppHandler.merchantGuid;
	}

	@Override
	public final void showReceipt(HashMap<String, String> transactionResult) {
		Intent receiptIntent= buildReceiptIntent(transactionResult, PaymentReceiptA.class);
		a(receiptIntent, AppConstants.DialogIntent.interapp_result_dialog_intent.ordinal());
	}
}
