/*
 * Signature screen built on SGVA that formats the amounts shown before a receipt and returns the
 * signature result to its caller. loadIntentExtras turns the intent's amount extras into display
 * strings, and the cancel listener asks for confirmation before ending with RESULT_CANCELED.
 * startReceiptActivity can ask the merchant to confirm before sendSignatureResult returns either
 * an acknowledgement or the encoded signature. An OK result from the receipt dialog is relayed
 * back together with the transaction status fields.
 */
package com.lanmenex.swiffpay.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lanmenex.kazkom.emv.R;
import com.lanmenex.swiffpay.adapters.AppConstants;
import com.lanmenex.swiffpay.adapters.PaymentUtils;
import com.lanmenex.swiffpay.settings.MerchantPreferences;

public class SignatureBeforeReceipt extends SGVA {


	
	/**
	 * cancelDialogListener is passed next to the yes label, so only confirming cancels the screen.
	 * The no choice has a null listener.
	 */
	View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PaymentUtils.showAlertDialogWithCancel(SignatureBeforeReceipt.this, "", getResources().getString(R.string.alert_signature_cancellation), null, cancelDialogListener, 
					getResources().getString(R.string.no), getResources().getString(R.string.yes));
		}
	};
	
	DialogInterface.OnClickListener cancelDialogListener = new DialogInterface.OnClickListener() {	
		@Override
		public void onClick(DialogInterface dialog, int which) {
			setResult(RESULT_CANCELED, new Intent());
			finish();
		}
	};
	

	
	@Override
	protected final void loadIntentExtras() {
		super.loadIntentExtras();
		

		// The superclass runs first, then the amount text is overwritten. When fgsFlagFour is set,
		// the prefix is PaymentUtils.currencySymbol(currencyCode); otherwise it is the raw
		// currencyCode. With code C and an amount extra of 12.50, the result is "C 12.50". Cash
		// advance is formatted only when its extra exists, and cashback only when it is non-empty.
		MerchantPreferences preference = new MerchantPreferences(SignatureBeforeReceipt.this);
		amount = (preference.fgsFlagFour) ? PaymentUtils.currencySymbol(preference.currencyCode) + " " + getIntent().getStringExtra("amount") : preference.currencyCode + " " + getIntent().getStringExtra("amount");
		tip = (preference.fgsFlagFour) ? PaymentUtils.currencySymbol(preference.currencyCode) + " " + getIntent().getStringExtra("tip") : preference.currencyCode + " " + getIntent().getStringExtra("tip");
		if(getIntent().hasExtra("cash_advance_amount")) {
			cashAdvanceAmount = (preference.fgsFlagFour) ? PaymentUtils.currencySymbol(preference.currencyCode) + " " + getIntent().getStringExtra("cash_advance_amount") : preference.currencyCode + " " + getIntent().getStringExtra("cash_advance_amount");
		}
		
		
		if(!TextUtils.isEmpty(getIntent().getStringExtra("cashback_amount"))) {
			cashbackAmount = (preference.fgsFlagFour) ? PaymentUtils.currencySymbol(preference.currencyCode) + " " + getIntent().getStringExtra("cashback_amount") : preference.currencyCode + " " + getIntent().getStringExtra("cashback_amount");
		}
		
		

		
		amountView.setText(amount);
		
		// Configure Additional View show/hide
		showTipOrCashbackMessage(tip, cashbackAmount);
		

	}
	
 
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		
	    return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is used as an index into DialogIntent.values(), so callers must start
		// dialogs with a code inside that enum's range. Only an OK result from the receipt dialog
		// finishes this screen. Status fields are forwarded only for a pending signature, and only
		// when they are non-empty.
		AppConstants.DialogIntent PROCESS_DIALOG_INTENTS[] = AppConstants.DialogIntent.values();
		switch(PROCESS_DIALOG_INTENTS[requestCode]) {
			case receipt_dialog_intent: 
				if (resultCode == RESULT_OK) {
					Intent intent = new Intent();
					intent.putExtra("inter_app_email", data.getStringExtra("inter_app_email"));
					if (pendingSignature) {
						if (!TextUtils.isEmpty(status))
							intent.putExtra("status", status);
						if (!TextUtils.isEmpty(transactionResponseCode))
							intent.putExtra("transaction_response_code", transactionResponseCode);
						if (!TextUtils.isEmpty(transactionMessage))
							intent.putExtra("transaction_message", transactionMessage);
					}
					setResult(RESULT_OK, intent);
					finish();					
				}
				break;	
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected final void startReceiptActivity() {
		// The new instance is discarded; the choice rests on the static isConfirmSignature. When
		// confirmation is on, yes sends the result and no ends the screen with RESULT_CANCELED.
		new MerchantPreferences(this);
		if (MerchantPreferences.isConfirmSignature()) 
			PaymentUtils.showAlertDialogWithCancel(SignatureBeforeReceipt.this, getResources().getString(R.string.sign_merchant_confirmation_header), getResources().getString(R.string.sign_merchant_confirmation_message),
					new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialog, int which) {
						sendSignatureResult();}},
					new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_CANCELED, new Intent());
						finish();}}, getResources().getString(R.string.yes), getResources().getString(R.string.no));
		else 
			sendSignatureResult();
	}

	private void sendSignatureResult ()
	{
		// A pending signature is acknowledged through the inherited sendSignatureAcknowledge
		// instead of returning an image. Otherwise PaymentUtils.encodeSignature encodes the
		// bitmap, which is returned under the signature extra with RESULT_OK.
		if (pendingSignature) {
			sendSignatureAcknowledge();
		}
		else {
			Intent intent = new Intent();
			String imageString = PaymentUtils.encodeSignature(signatureView.getBitmap());
			intent.putExtra("signature",imageString);
			setResult(RESULT_OK, intent);
			finish();
		}
	} 
}
