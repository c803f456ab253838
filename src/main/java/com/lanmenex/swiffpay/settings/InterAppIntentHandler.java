/*
 * Reads a payment request sent by another app through Intent extras into public fields and
 * validates it in the constructor. Each field takes the first non-empty of its accepted extra
 * names, and a fallback _ne source sets the matching Ok flag to false. If multi-merchant mode
 * lacks a merchant name or GUID, or validation fails, an alert is shown whose button sets the
 * result with response code -941 and finishes the activity. reset clears the request fields and
 * restores every Ok flag to true.
 */
package com.lanmenex.swiffpay.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanmenex.kazkom.emv.R;
import com.velsafen.sdk.History;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class InterAppIntentHandler {
	public String amount;
	public String ref1;
	public String ref2;
	public String ref3;
	public String ref4;

	public String merchantGuid;
	public String originalTransactionNumber;
	public String originalTransactionRef;
	/**
	 * Each Ok flag is true unless the value came from the _ne fallback; email and mobile are
	 * checked for format only when their flag is false.
	 */
	public boolean amountOk = true;
	public boolean ref1Ok = true;
	public boolean ref2Ok = true;
	public boolean ref3Ok = true;
	public boolean ref4Ok = true;
	public String extra;
	public String source;
	public String merchantName;
	public String email;
	public String mobile;
	public boolean emailOk = true;
	public boolean mobileOk = true;
	public History history;
	Activity activity;
	MerchantPreferences formatHelper;

	public InterAppIntentHandler(Activity activity, Bundle savedInstanceState, Intent intent) {
		this.activity = activity;
		extra = intent.getStringExtra("extra");
		source = intent.getStringExtra("source");

		formatHelper = new MerchantPreferences(this.activity);

		// In multi-merchant mode both merchant extras must be non-empty; otherwise the alert is
		// shown and the constructor returns before any other field is read, leaving those fields
		// null.
		if (MerchantPreferences.isMultiMerchantSupported()) {
			merchantGuid = intent.getStringExtra("Merchant_GUID_ne");
			merchantName = intent.getStringExtra("Merchant_Name_ne");
			if (TextUtils.isEmpty(merchantName) || TextUtils.isEmpty(merchantGuid)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
				String message = this.activity.getResources().getString(R.string.interapp_invalid_merchant_msg);
				builder.setMessage(message).setTitle(this.activity.getResources().getString(R.string.interapp_invalid_alert)).setCancelable(false).setNegativeButton(this.activity.getResources().getString(R.string.interapp_return), new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						Intent returnIntent = new Intent();
						InterAppIntentHandler.this.activity.setResult(Activity.RESULT_OK, returnIntent);
						returnIntent.putExtra("transaction_response_code", "-941");
						InterAppIntentHandler.this.activity.finish();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				return;
			}
		}

		// Fallback order: the plain amount extra if it is non-empty; else, when the saved state
		// contains amount_ne, the intent's amount_ne extra, with amountOk set to false.
		if (!TextUtils.isEmpty(intent.getStringExtra("amount"))) {
			amount = intent.getStringExtra("amount");
		} else if (savedInstanceState.containsKey("amount_ne")) {
			amount = intent.getStringExtra("amount_ne");
			amountOk = false;
		}

		// Whole amounts get two decimals appended, so 25 becomes 25.00, while 25.5 and 1,234.50
		// stay as they are because they already contain a dot.
		if (amount != null) {
			if (!amount.contains(".")) {
				amount = amount + ".00";
			}
		}

		// Email accepts email before customer_email, and mobile below accepts sms before mobile,
		// each with the same _ne fallback as amount.
		if (!TextUtils.isEmpty(intent.getStringExtra("email"))) {
			email = intent.getStringExtra("email");
		} else if (!TextUtils.isEmpty(intent.getStringExtra("customer_email"))) {
			email = intent.getStringExtra("customer_email");
		} else if (savedInstanceState.containsKey("customer_email_ne")) {
			email = intent.getStringExtra("customer_email_ne");
			emailOk = false;
		}

		if (!TextUtils.isEmpty(intent.getStringExtra("sms"))) {
			mobile = intent.getStringExtra("sms");
		} else if (!TextUtils.isEmpty(intent.getStringExtra("mobile"))) {
			mobile = intent.getStringExtra("mobile");
		} else if (savedInstanceState.containsKey("mobile_ne")) {
			mobile = intent.getStringExtra("mobile_ne");
			mobileOk = false;
		}

		// References fall back to the _ne extra whenever it is present, even if it is empty,
		// because that check is for null rather than emptiness.
		if (!TextUtils.isEmpty(intent.getStringExtra("ref1"))) {
			ref1 = intent.getStringExtra("ref1");
		} else if (!TextUtils.isEmpty(intent.getStringExtra("ref_1"))) {
			ref1 = intent.getStringExtra("ref_1");
		} else if (intent.getStringExtra("ref_1_ne") != null) {
			ref1 = intent.getStringExtra("ref_1_ne");
			ref1Ok = false;
		}
		if (!TextUtils.isEmpty(intent.getStringExtra("ref2"))) {
			ref2 = intent.getStringExtra("ref2");
		} else if (!TextUtils.isEmpty(intent.getStringExtra("ref_2"))) {
			ref2 = intent.getStringExtra("ref_2");
		} else if (intent.getStringExtra("ref_2_ne") != null) {
			ref2 = intent.getStringExtra("ref_2_ne");
			ref2Ok = false;
		}
		if (!TextUtils.isEmpty(intent.getStringExtra("ref3"))) {
			ref3 = intent.getStringExtra("ref3");
		} else if (!TextUtils.isEmpty(intent.getStringExtra("ref_3"))) {
			ref3 = intent.getStringExtra("ref_3");
		} else if (intent.getStringExtra("ref_3_ne") != null) {
			ref3 = intent.getStringExtra("ref_3_ne");
			ref3Ok = false;
		}
		if (!TextUtils.isEmpty(intent.getStringExtra("ref4"))) {
			ref4 = intent.getStringExtra("ref4");
		} else if (!TextUtils.isEmpty(intent.getStringExtra("ref_4"))) {
			ref4 = intent.getStringExtra("ref_4");
		} else if (intent.getStringExtra("ref_4_ne") != null) {
			ref4 = intent.getStringExtra("ref_4_ne");
			ref4Ok = false;
		}
		if (!TextUtils.isEmpty(intent.getStringExtra("original_transaction_number"))) {
			originalTransactionNumber = intent.getStringExtra("original_transaction_number");
		}
		if (!TextUtils.isEmpty(intent.getStringExtra("original_transaction_ref"))) {
			originalTransactionRef = intent.getStringExtra("original_transaction_ref");
		}

		intent.getStringExtra("command");
		// Amount is always validated, but email and mobile only count against the request when
		// they came from a fallback, so a malformed plain email extra passes here.
		boolean invalid = false;

		if (!isValidEmail(email) && !emailOk) {
			invalid = true;
		}

		if (!isValidAmount(amount)) {
			invalid = true;
		}

		if (!isNumeric(mobile) && !mobileOk) {
			invalid = true;
		}

		if (invalid) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.activity);
			String message = this.activity.getResources().getString(R.string.interapp_invalid_msg);
			// The amount line is added only when both original transaction fields are present and
			// the amount fails; a null or empty amount is then shown as <empty>.
			if (!TextUtils.isEmpty(originalTransactionNumber) && !TextUtils.isEmpty(originalTransactionRef) && !isValidAmount(amount)) {
				if (TextUtils.isEmpty(amount)) {
					amount = "<empty>";
				}
				message = message + "\n" + this.activity.getResources().getString(R.string.interapp_amount) + amount;
			}

			// Email and mobile lines are added whenever the value is malformed, regardless of
			// their Ok flags, so the message can list fields that did not make the request
			// invalid.
			if (!isValidEmail(email)) {
				message = message + "\n" + this.activity.getResources().getString(R.string.interapp_email) + email;
			}

			if (!isNumeric(mobile)) {
				message = message + "\n" + this.activity.getResources().getString(R.string.interapp_mobile) + mobile;
			}

			// Missing original transaction fields are replaced by <empty> in the fields themselves
			// as well as listed in the message.
			if (TextUtils.isEmpty(originalTransactionNumber)) {
				originalTransactionNumber = "<empty>";
				message = message + "\n" + this.activity.getResources().getString(R.string.interapp_transaction_number) + originalTransactionNumber;
			}

			if (TextUtils.isEmpty(originalTransactionRef)) {
				originalTransactionRef = "<empty>";
				message = message + "\n" + this.activity.getResources().getString(R.string.interapp_transaction_ref) + originalTransactionRef;
			}

			alertDialog.setMessage(message).setTitle(this.activity.getResources().getString(R.string.interapp_invalid_alert)).setCancelable(false).setNegativeButton(this.activity.getResources().getString(R.string.interapp_return), new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					// The result is built only when the request named a source; the returned
					// intent echoes the request's email, mobile, references and extra under both
					// accepted key spellings, with the transaction fields left empty.
					if (InterAppIntentHandler.this.source != null) {
						Intent returnIntent = new Intent();
						InterAppIntentHandler.this.activity.setResult(Activity.RESULT_OK, returnIntent);
						returnIntent.putExtra("amount", InterAppIntentHandler.this.amount);
						returnIntent.putExtra("transaction_response_code", "-941");
						returnIntent.putExtra("transaction_number", "");
						returnIntent.putExtra("transaction_ref", "");
						returnIntent.putExtra("order_info", "");
						returnIntent.putExtra("auth_code", "");
						returnIntent.putExtra("card_type", "");
						returnIntent.putExtra("cc_name", "");
						returnIntent.putExtra("cc_number", "");
						returnIntent.putExtra("currency", "");
						returnIntent.putExtra("TSI", "");
						returnIntent.putExtra("TVR", "");
						returnIntent.putExtra("CVMResult", "");
						returnIntent.putExtra("customer_email", InterAppIntentHandler.this.email);
						returnIntent.putExtra("email", InterAppIntentHandler.this.email);
						returnIntent.putExtra("sms", InterAppIntentHandler.this.mobile);
						returnIntent.putExtra("mobile", InterAppIntentHandler.this.mobile);
						returnIntent.putExtra("ref1", InterAppIntentHandler.this.ref1);
						returnIntent.putExtra("ref_1", InterAppIntentHandler.this.ref1);
						returnIntent.putExtra("ref2", InterAppIntentHandler.this.ref2);
						returnIntent.putExtra("ref_2", InterAppIntentHandler.this.ref2);
						returnIntent.putExtra("ref3", InterAppIntentHandler.this.ref3);
						returnIntent.putExtra("ref_3", InterAppIntentHandler.this.ref3);
						returnIntent.putExtra("ref4", InterAppIntentHandler.this.ref4);
						returnIntent.putExtra("ref_4", InterAppIntentHandler.this.ref4);
						returnIntent.putExtra("extra", InterAppIntentHandler.this.extra);
						InterAppIntentHandler.this.activity.finish();
					}
				}
			});

			AlertDialog alert = alertDialog.create();
			alert.show();
		}
	}

	/**
	 * Null or empty counts as numeric; otherwise every character must be a digit, so 0412345678
	 * passes while +61 or 041 234 fails.
	 */
	private static boolean isNumeric(String str) {
		if (TextUtils.isEmpty(str)) {
			return true;
		}
		if (!TextUtils.isEmpty(str)) {
			char[] chars = str.toCharArray();
			for (char c : chars) {
				if (!Character.isDigit(c)) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	private static boolean isValidEmail(String mail) {
		if (TextUtils.isEmpty(mail)) {
			return true;
		}
		String EMAIL_PATTERN = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		Pattern pattern = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(mail);
		return matcher.matches();
	}

	/**
	 * Strips commas, dots, spaces and apostrophes, then needs a positive long of at most 12
	 * digits: 1,234.50 gives 123450 and passes, 0.00 gives 000 and fails, and null or non-numeric
	 * text fails through the caught exception.
	 */
	private static boolean isValidAmount(String amount) {
		boolean valid = false;
		try {
			String temp = amount.replace(",", "");
			temp = temp.replace(".", "");
			temp = temp.replace(" ", "");
			temp = temp.replace("'", "");
			String.valueOf(temp.length());
			long tempLong = Long.parseLong(temp);
			if (tempLong > 0 && temp.length() <= 12) {
				valid = true;
			}
		} catch (Exception e) {
		}

		return valid;
	}

	/**
	 * Leaves merchantGuid, merchantName and the original transaction fields unchanged.
	 */
	public final void reset() {
		extra = null;
		amount = null;
		source = null;
		email = null;
		mobile = null;
		history = null;
		ref1 = null;
		ref2 = null;
		ref3 = null;
		ref4 = null;
		amountOk = true;
		ref1Ok = true;
		ref2Ok = true;
		ref3Ok = true;
		ref4Ok = true;
		emailOk = true;
		mobileOk = true;
	}

}
